/*
 * Holds the status code, -1 until set, and the message of a registration request for its caller.
 */
package app.briratec.datamodels;

/**
 * Result of registering a user.
 */
public class ResultRegisterRequest {

	private int estatus = -1;
	private String message = "";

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
}
