/*
 * Builds a new SearchViewV2 on every onCreateView and gives it the parent view id and the stored
 * search text. When setInitView(true) was called beforehand, it also runs initView with filterData
 * once. getSearchStr and getSubcatData query the live view rather than the fields, so they reflect
 * what the user changed since creation.
 */
package app.briratec.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.datamodels.Subcategoria;
import app.briratec.v2.views.SearchViewV2;

public class SearchViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_search_view";
    public static final int ID = 2;

    private Subcategoria filterData = null;
    private boolean initView = false;
    private String searchStr = "";


    //VIEWS
    private SearchViewV2 searchView;

    public SearchViewFragment() {
        setIdView(ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view each time, so anything not passed in here is lost between creations.
        searchView = new SearchViewV2(getActivity());
        searchView.setIdParentView(getIdParentView());
        searchView.setSearchStr(searchStr);

        // One-shot: cleared so later creations skip initView unless it is requested again.
        if (initView) {
            initView = false;
            searchView.initView(filterData);
        }

        return searchView;
    }

    public Subcategoria getFilterData() {
        return filterData;
    }

    public void setFilterData(Subcategoria filterData) {
        this.filterData = filterData;
    }

    public Subcategoria getSubcatData() {
        Subcategoria result = null;

        // Null before the first creation.
        if (searchView != null) {
            result = searchView.getSubcatData();
        }

        return result;
    }

    public String getSearchStr() {
        // Returns "" before the first creation rather than the value given to setSearchStr, which
        // only feeds the next view.
        String result = "";

        if (searchView != null) {
            result = searchView.getSearchStr();
        }

        return result;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public boolean isInitView() {
        return initView;
    }

    public void setInitView(boolean initView) {
        this.initView = initView;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Consumed whenever a view exists.
        if (searchView != null) {
            searchView.onBackPressed();
            result = true;
        }

        return result;
    }
}
