/*
 * Pairs a captcha id with its decoded image; id starts empty and captcha null until a request
 * fills them.
 */
package app.briratec.datamodels;

import android.graphics.Bitmap;

/**
 * A captcha id and its image.
 */
public class ResultCaptchaRequest {

	private String id = "";
	private Bitmap captcha = null;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public Bitmap getCaptcha() {
		return captcha;
	}
	public void setCaptcha(Bitmap captcha) {
		this.captcha = captcha;
	}
}
