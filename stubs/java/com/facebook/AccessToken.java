/*
 * Stand-in for the Facebook SDK 3 AccessToken, for tests and for running under Robolectric; it is
 * not the real SDK. It only carries a stored token and its expiration back into a Session.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

	private final String token;
	private final Date expires;

	private AccessToken(String token, Date expires){
		this.token = token;
		this.expires = expires;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions){
		// Keeps only the token and expiry; the SDK also keeps the permissions.
		return new AccessToken(accessToken, expirationTime);
	}

	String getToken(){
		return token;
	}

	Date getExpires(){
		return expires;
	}
}
