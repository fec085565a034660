/*
 * Declares five void callbacks; four take no arguments, and onFacebookGetUser receives a Facebook
 * SDK GraphUser.
 */
package app.briratec.v2.interfaces;

import com.facebook.model.GraphUser;

public interface FacebookCallbacks {
    public void onFacebookLogin();
    public void onFacebookLogout();
    public void onFacebookLoggedIn();
    public void onFacebookLoggedOut();
    public void onFacebookGetUser(GraphUser fbUser);
}
