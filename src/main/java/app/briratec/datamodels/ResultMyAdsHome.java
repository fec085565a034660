/*
 * Bundles the status, message, optional username and the user's ads from one request. estatus
 * starts at -1, message empty and misAnuncios null, so callers must handle an unset list as well
 * as a missing username.
 */
package app.briratec.datamodels;

import java.util.List;

/**
 * The user's ads. username stays null unless the server sends it.
 */
public class ResultMyAdsHome {

	private int estatus = -1;
	private String username = null;
	private String message = "";
	private List<Anuncio> misAnuncios = null;

	public int getEstatus() {
		return estatus;
	}
	public void setEstatus(int estatus) {
		this.estatus = estatus;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public List<Anuncio> getMisAnuncios() {
		return misAnuncios;
	}
	public void setMisAnuncios(List<Anuncio> misAnuncios) {
		this.misAnuncios = misAnuncios;
	}
}
