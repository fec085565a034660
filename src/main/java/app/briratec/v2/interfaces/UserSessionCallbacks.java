/*
 * Declares four void callbacks; onUserLogin receives a boolean, onUserLoggedIn a UserV2, and the
 * other two take nothing.
 */
package app.briratec.v2.interfaces;

import app.briratec.datamodels.UserV2;

public interface UserSessionCallbacks {
    public void onUserLogin(boolean userLoggedIn);
    public void onUserLogout();
    public void onUserLoggedIn(UserV2 user);
    public void onUserLoggedOut();
}
