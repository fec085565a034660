/*
 * Keeps one AnunciosListView, builds it on the first onCreateView and reuses it afterwards. What
 * the view shows depends on typeView and on the data stored beforehand through
 * setResultAnunciosRequest or setAnuncio. Callers therefore set the data and the mode before the
 * view is created, or call showView afterwards to apply them. Back presses are passed on to the
 * view.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.v2.views.AnunciosListView;

public class AnunciosListViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_anuncios_list_view";
    public static final int ID = 5;

    private ResultAnunciosRequest resultAnunciosRequest = null;
    private Anuncio anuncio = null;
    private int typeView = 0; //0: no setting view yet, 1: ads view, 2: individual ad view, 3: ads view from search

    //VIEWS
    private AnunciosListView anunciosListView;

    public AnunciosListViewFragment() {
        setIdView(ID);
    }

    public ResultAnunciosRequest getResultAnunciosRequest() {
        return resultAnunciosRequest;
    }

    public void setResultAnunciosRequest(ResultAnunciosRequest resultAnunciosRequest) {
        this.resultAnunciosRequest = resultAnunciosRequest;
    }

    public Anuncio getAnuncio() {
        return anuncio;
    }

    public void setAnuncio(Anuncio anuncio) {
        this.anuncio = anuncio;
    }

    public int getTypeView() {
        return typeView;
    }

    public void setTypeView(int typeView) {
        this.typeView = typeView;
    }

    public boolean isFromSearch() {
        return fromSearch;
    }

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }

    /**
     * Only stored and read through its accessors; showView picks the search layout from typeView
     * 3, not from this flag.
     */
    private boolean fromSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view instance outlives each onCreateView so its state is kept; a reused view is
        // still attached to the previous container and has to be removed from it before it can be
        // returned and attached again.
        if (anunciosListView == null) {
            anunciosListView = new AnunciosListView(getActivity());
        } else {
            ViewGroup parent = (ViewGroup) anunciosListView.getParent();
            parent.removeView(anunciosListView);
        }

        // Runs on every creation, so the current typeView and data are applied to the reused view
        // each time it is shown.
        showView();

        return anunciosListView;
    }

    public void showView() {
        // A typeView of 0, or any value outside 1 to 3, matches no case, and the view keeps
        // whatever content it had. Example: typeView 2 calls setIndividualAdView with anuncio and
        // getIdParentView().
        switch (typeView) {
            case 1:
                showAdsView();
                break;
            case 2:
                showInvidiualAdView();
                break;
            case 3:
                showAdsViewFromSearch();
                break;
        }
    }

    private void showAdsView() {
        if (anunciosListView != null) {
            anunciosListView.setAdsView(resultAnunciosRequest);
        }
    }

    private void showAdsViewFromSearch() {
        if (anunciosListView != null) {
            anunciosListView.setAdsViewFromSearch(resultAnunciosRequest);
        }
    }

    private void showInvidiualAdView() {
        if (anunciosListView != null) {
            anunciosListView.setIndividualAdView(anuncio, getIdParentView());
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Reports the press as consumed whenever the view exists, whatever the view does with it;
        // false only before the first onCreateView.
        if (anunciosListView != null) {
            anunciosListView.onBackPressed();
            result = true;
        }

        return result;
    }
}
