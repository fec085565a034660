/*
 * Reuses one FavouritesViewV2 across onCreateView calls and gives it the current FavouritesHandler
 * on every call, so a handler set between creations takes effect the next time. Calling
 * setRestartView(true) before creation makes the next onCreateView run setupView(true) once.
 * Without that call, a reused view keeps its previous content.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.v2.services.FavouritesHandler;
import app.briratec.v2.views.FavouritesViewV2;

public class FavouritesViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_favourites_view";
    public static final int ID = 3;

    private FavouritesHandler favouritesHandler = null;
    private boolean restartView = false;

    //VIEWS
    private FavouritesViewV2 favouritesView;

    public FavouritesViewFragment() {
        setIdView(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the categories fragment, a first creation does not force a setup; a new view is
        // set up only if restartView was set.
        if (favouritesView == null) {
            favouritesView = new FavouritesViewV2(getActivity());
        } else {
            ViewGroup parent = (ViewGroup) favouritesView.getParent();
            parent.removeView(favouritesView);
        }

        // Applied on every creation and before any setup, so setup works with the latest handler,
        // which stays null if never set.
        favouritesView.setFavouritesHandler(favouritesHandler);

        if (restartView) {
            // One-shot: cleared before setup so later creations reuse the content.
            restartView = false;

            favouritesView.setupView(true);
        }

        return favouritesView;
    }

    public FavouritesHandler getFavouritesHandler() {
        return favouritesHandler;
    }

    public void setFavouritesHandler(FavouritesHandler favouritesHandler) {
        this.favouritesHandler = favouritesHandler;
    }

    public boolean isRestartView() {
        return restartView;
    }

    public void setRestartView(boolean restartView) {
        this.restartView = restartView;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Consumed whenever a view exists.
        if (favouritesView != null) {
            favouritesView.onBackPressed();
            result = true;
        }

        return result;
    }
}
