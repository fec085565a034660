/*
 * Builds a fresh ConfigurationView on every onCreateView and calls setView on it before returning
 * it, so no view state carries over between creations. Back presses go to whichever view was built
 * most recently.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.v2.views.ConfigurationView;

public class ConfigurationViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_configuration_view";
    public static final int ID = 7;

    //VIEWS
    private ConfigurationView configurationView;

    public ConfigurationViewFragment() {
        setIdView(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        configurationView = new ConfigurationView(getActivity());

        configurationView.setView();

        return configurationView;
    }

    public ConfigurationView getConfigurationView() {
        return configurationView;
    }

    /**
     * Replaces the held view, but the next onCreateView overwrites it with a new one.
     */
    public void setConfigurationView(ConfigurationView configurationView) {
        this.configurationView = configurationView;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Consumed whenever a view exists; false before the first creation.
        if (configurationView != null) {
            configurationView.onBackPressed();
            result = true;
        }

        return result;
    }
}
