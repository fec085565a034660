/*
 * Holds one LoginViewV2 that is built with the UserSessionCallbacks present at that moment and
 * reused afterwards. Each onCreateView passes the current user to the view. A pending
 * showLoginWindow request opens the login window once and is then cleared. Callbacks must be set
 * before the first onCreateView; later changes are stored in the field but never reach the
 * existing view.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.datamodels.UserV2;
import app.briratec.v2.interfaces.UserSessionCallbacks;
import app.briratec.v2.views.LoginViewV2;

public class LoginViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_login_view";
    public static final int ID = 6;

    private UserSessionCallbacks userSessionCallbacks = null;
    private UserV2 user = null;
    private boolean showLoginWindow = false;

    //VIEWS
    private LoginViewV2 loginView;

    public LoginViewFragment() {
        setIdView(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (loginView == null) {
            // The callbacks are handed over only through this constructor.
            loginView = new LoginViewV2(getActivity(), userSessionCallbacks);
        } else {
            ViewGroup parent = (ViewGroup) loginView.getParent();
            parent.removeView(loginView);
        }

        // Refreshed on every creation, so a user set or cleared between creations is picked up; it
        // may be null.
        loginView.setUser(user);

        if(showLoginWindow) {
            // One-shot flag: cleared before opening so the window is not reopened on the next
            // creation.
            showLoginWindow = false;
            loginView.showLoginWindow();
        }

        return loginView;
    }

    public UserSessionCallbacks getUserSessionCallbacks() {
        return userSessionCallbacks;
    }

    public void setUserSessionCallbacks(UserSessionCallbacks userSessionCallbacks) {
        this.userSessionCallbacks = userSessionCallbacks;
    }

    public UserV2 getUser() {
        return user;
    }

    public void setUser(UserV2 user) {
        this.user = user;
    }

    public boolean isShowLoginWindow() {
        return showLoginWindow;
    }

    public void setShowLoginWindow(boolean showLoginWindow) {
        this.showLoginWindow = showLoginWindow;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Consumed whenever a view exists.
        if (loginView != null) {
            loginView.onBackPressed();
            result = true;
        }

        return result;
    }
}
