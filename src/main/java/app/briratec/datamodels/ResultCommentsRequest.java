/*
 * Carries the outcome of a comments request from the parsing code to its caller: a status code, a
 * message that starts empty, and the parsed comments, which callers must be ready to find null.
 */
package app.briratec.datamodels;

import java.util.List;

/**
 * Result of loading or posting comments. estatus stays -1 and comentarios null until set.
 */
public class ResultCommentsRequest {

	private int estatus = -1;
	private String message = "";
	private List<Comentario> comentarios = null;

	public int getEstatus() {
		return estatus;
	}
	public void setEstatus(int estatus) {
		this.estatus = estatus;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public List<Comentario> getComentarios() {
		return comentarios;
	}
	public void setComentarios(List<Comentario> comentarios) {
		this.comentarios = comentarios;
	}
}
