/*
 * Keeps one ClasificadosView across onCreateView calls and gives it the category list and the
 * listAnunciosLMV list only when it is first built. restartView decides whether setupView runs
 * during onCreateView. It is forced true on first creation, otherwise becomes true only when a
 * caller sets it, and is cleared once used. Lists set after the view exists are stored here but
 * not passed to the existing view.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.v2.views.ClasificadosView;

import java.util.List;

public class ClasificadosViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_clasificados_view";
    public static final int ID = 1;

    private List<Categoria> listCategorias = null;
    private List<Anuncio> listAnunciosLMV = null;
    private boolean restartView = false;

    //VIEWS
    private ClasificadosView clasificadosView;

    public ClasificadosViewFragment() {
        setIdView(ID);
    }

    /**
     * The lists are only held in fields here; they reach the view in onCreateView.
     */
    public ClasificadosViewFragment(List<Categoria> listCategorias, List<Anuncio> listAnunciosLMV) {
        setIdView(ID);

        setListCategorias(listCategorias);
        setListAnunciosLMV(listAnunciosLMV);
    }

    public List<Categoria> getListCategorias() {
        return listCategorias;
    }

    public void setListCategorias(List<Categoria> listCategorias) {
        this.listCategorias = listCategorias;
    }

    public List<Anuncio> getListAnunciosLMV() {
        return listAnunciosLMV;
    }

    public void setListAnunciosLMV(List<Anuncio> listAnunciosLMV) {
        this.listAnunciosLMV = listAnunciosLMV;
    }

    public boolean isRestartView() {
        return restartView;
    }

    public void setRestartView(boolean restartView) {
        this.restartView = restartView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (clasificadosView == null) {
            clasificadosView = new ClasificadosView(getActivity());
            clasificadosView.setListCategorias(listCategorias);
            clasificadosView.setListAnunciosLMV(listAnunciosLMV);
            // A view built just now has never been set up, so a setup below is forced.
            restartView = true;
        } else {
            // Reused view: detach it from its old container before returning it again.
            ViewGroup parent = (ViewGroup) clasificadosView.getParent();
            parent.removeView(clasificadosView);
        }

        if (restartView) {
            // Cleared before the setup so one request produces exactly one setup.
            restartView = false;

            clasificadosView.setupView();
        }

        return clasificadosView;
    }

    /**
     * Re-runs setup on the existing view without rebuilding it; does nothing before the first
     * onCreateView.
     */
    public void setupView() {
        if (clasificadosView != null) {
            clasificadosView.setupView();
        }
    }

    public int getMainContainerDisplayedChild() {
        // Stays -1 when no view exists yet; otherwise it is whatever the view reports.
        int result = -1;

        if (clasificadosView != null) {
            result = clasificadosView.getMainContainerDisplayedChild();
        }

        return result;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Counts as consumed whenever a view exists.
        if (clasificadosView != null) {
            clasificadosView.onBackPressed();
            result = true;
        }

        return result;
    }
}
