/*
 * Holds the status code, message and republicado text of a republish request; code starts at -1
 * and both texts empty.
 */
package app.briratec.datamodels;

/**
 * Result of republishing an ad.
 */
public class ResultRepublishAdRequest {

	private int code = -1;
	private String message = "";
	private String republicado = "";

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public void setRepublicado(String republicado) {
		this.republicado = republicado;
	}
}
