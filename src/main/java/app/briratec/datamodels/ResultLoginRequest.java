/*
 * Pairs a login response code, -1 until set, with the UserV2 returned, which stays null until set.
 */
package app.briratec.datamodels;

public class ResultLoginRequest {

	private int responseCode = -1;
	private UserV2 user = null;
	
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public UserV2 getUser() {
		return user;
	}
	public void setUser(UserV2 user) {
		this.user = user;
	}
	
}
