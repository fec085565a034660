/*
 * Bundles the status, message and parsed ads of a favourites request; estatus starts at -1 and msg
 * empty, so an unfilled result still has non-null text.
 */
package app.briratec.datamodels;

import java.util.List;

/**
 * Result of a favourites request. anuncios stays null until set.
 */
public class ResultFavouritesRequest {

	private int estatus = -1;
	private String msg = "";
	private List<Anuncio> anuncios = null;

	public int getEstatus() {
		return estatus;
	}
	public void setEstatus(int estatus) {
		this.estatus = estatus;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<Anuncio> getAnuncios() {
		return anuncios;
	}
	public void setAnuncios(List<Anuncio> anuncios) {
		this.anuncios = anuncios;
	}
}
