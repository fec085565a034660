/*
 * Holds a status code, -1 until set, and a message; AddAdViewV2 treats code 200 as a successful
 * media deletion.
 */
package app.briratec.datamodels;

/**
 * Result of deleting an ad or one of its media.
 */
public class ResultDeleteAdRequest {

	private int code = -1;
	private String message = "";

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
}
