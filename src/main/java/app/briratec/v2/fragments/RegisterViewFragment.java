/*
 * Keeps one RegisterViewV2 across onCreateView calls and runs cleanView on it each time it is
 * returned, so reopening the screen shows an empty form. Back presses go to the view.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.v2.views.RegisterViewV2;

public class RegisterViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_register_view";
    public static final int ID = 8;

    //VIEWS
    private RegisterViewV2 registerView;

    public RegisterViewFragment() {
        setIdView(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (registerView == null) {
            registerView = new RegisterViewV2(getActivity());
        } else {
            // On reuse, cleanView runs twice, here before detaching and again below; the second
            // call also covers a newly built view.
            registerView.cleanView();
            ViewGroup parent = (ViewGroup) registerView.getParent();
            parent.removeView(registerView);
        }

        registerView.cleanView();

        return registerView;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Consumed whenever a view exists.
        if (registerView != null) {
            registerView.onBackPressed();
            result = true;
        }

        return result;
    }
}
