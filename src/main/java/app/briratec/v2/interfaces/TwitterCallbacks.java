/*
 * Declares four void callbacks that take no arguments, for Twitter login and logout.
 */
package app.briratec.v2.interfaces;

public interface TwitterCallbacks {
    public void onTwitterLogin();
    public void onTwitterLogout();
    public void onTwitterLoggedIn();
    public void onTwitterLoggedOut();
}
