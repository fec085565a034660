/*
 * Builds a search form as a view where the user types text and can narrow it by a category, one
 * subcategory and that subcategory's filters, then sends the search and hands any results to the
 * hosting activity. The chosen state lives in filterParams: the Categoria carries the chosen
 * Subcategoria, which carries the chosen Filtro list, and each Filtro holds its picked Keyvar.
 * That state is mirrored by rows in sv_filtersContainer. Index 0 is the category row, index 1 the
 * subcategory row, and index 2 onward the filter rows, and most handlers rely on that layout.
 * Picker dialogs add or change rows, and onSearch reads filterParams to build the request
 * parameters.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.Keyvar;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.v2.adapters.ClasificationListRow;
import app.briratec.v2.adapters.FiltersListLAV2;
import app.briratec.v2.adapters.FiltersListRowV2;
import app.briratec.v2.fragments.AnunciosListViewFragment;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.utils.ProjectUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation silences the lint warning for inflating with a null parent, which
 * modifyClasifHandler does for the filters list layout.
 */
@SuppressLint("InflateParams")
public class SearchViewV2 extends RelativeLayout implements MainClassMethods {

    /**
     * The chosen category, or null when none is chosen. Its getSubcategoriaClasificacion() is the
     * chosen subcategory, and that subcategory's getFiltrosClasificacion() holds the chosen
     * filters, so this one reference is the whole filter state that onSearch reads.
     */
    private Categoria filterParams = null;
    /**
     * Subcategory attached to the results of the last search. onSearch sets it, and the completion
     * listener reads this field when the response arrives, not a copy taken when the request was
     * sent.
     */
    private Subcategoria subcatData = null;
    /**
     * Id of the view that opened the search, compared with AnunciosListViewFragment.ID in
     * onBackPressed. Stays 0 until setIdParentView is called.
     */
    private int idParentView = 0;
    /**
     * The latest list picker dialog, made by modifyClasifHandler for a category or subcategory, or
     * by LoadClasifDialogAT for any level. It is kept here so both item listeners can dismiss it
     * after a pick.
     */
    private Dialog addClasif_dialog;

    /**
     * Handles a pick in the dialog from modifyClasifHandler, which replaces an existing category
     * or subcategory row rather than adding one. The clicked view's type tells which level was
     * picked.
     */
    private AdapterView.OnItemClickListener modifyClasifDialogListOICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {

            FiltersListRowV2 row = (FiltersListRowV2) v;
            int type = row.getType();
            cleanKept(type, row.getData());

            LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
            ClasificationListRow cl_row = null;
            String name = "";

            switch (type) {
                case 1:
                    // Case 1: row 0 is the category row, so its data and filterParams both switch
                    // to the new category.
                    cl_row = (ClasificationListRow) clasifContainer.getChildAt(0);
                    cl_row.setData(row.getData());
                    filterParams = (Categoria) row.getData();
                    name = filterParams.getNombre();

                    // Rows after the category belong to the old category and are all dropped.
                    // Example: with 5 rows, removeViews(1, 4) leaves only row 0.
                    if (clasifContainer.getChildCount() > 1) {
                        clasifContainer.removeViews(1, clasifContainer.getChildCount() - 1);
                    }
                    // An empty subcategory row waits for the next choice. Because it is level 2
                    // with null data, it also sets the category's subcategory to null.
                    addClasifContainerRow(2, null, false, true);
                    break;

                case 2:
                    // Case 2: row 1 holds the subcategory, and the previous subcategory's filter
                    // rows, from index 2 onward, are removed below.
                    cl_row = (ClasificationListRow) clasifContainer.getChildAt(1);
                    Subcategoria subc = (Subcategoria) row.getData();
                    cl_row.setData(subc);
                    filterParams.setSubcategoriaClasificacion(subc);
                    name = subc.getNombre();

                    if (clasifContainer.getChildCount() > 2) {
                        clasifContainer.removeViews(2, clasifContainer.getChildCount() - 2);
                    }
                    List<Filtro> filtros = subc.getFiltros();
                    // A subcategory without filters leaves the add button as it is. Otherwise
                    // every one of its filters gets a row, and the button is hidden because none
                    // are left to add.
                    if (filtros == null || filtros.size() == 0) {
                        //No contiene filtros
                    } else {
                        for (Filtro data_filtro : filtros) {
                            addClasifContainerRow(3, data_filtro, false, false);
                        }
                        LinearLayout addClasif = (LinearLayout) findViewById(R.id.sv_addFilter);
                        addClasif.setVisibility(GONE);
                    }
                    break;
                default:
                    break;
            }
            // cl_row stays null for any other type, so no row name changes.
            if (cl_row != null) {
                cl_row.setName(name);
            }

            if (addClasif_dialog != null && addClasif_dialog.isShowing()) {
                addClasif_dialog.dismiss();
            }
        }

    };



    /**
     * Inflates search_view_v2 without attaching it, then adds it with the project's root layout
     * params and wires the back, add-filter and search buttons. setStyles runs last, once the
     * inflated views exist.
     */
    public SearchViewV2(Context context) {
        super(context);
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = mLayoutInflater.inflate(R.layout.search_view_v2, this, false);

        addView(rootView, ProjectUtils.getProjectRootLP(context));

        findViewById(R.id.searchBtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.sv_addFilter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add level follows the chosen state. No category gives 1, a category without
                // a subcategory gives 2, and a chosen subcategory gives 3, which lists filters.
                int level;
                if (filterParams == null) {
                    level = 1;
                } else {
                    if (filterParams.getSubcategoriaClasificacion() == null) {
                        level = 2;
                    } else {
                        level = 3;
                    }
                }
                LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
                // When only the category row and an empty subcategory row exist, row 1 is edited
                // in place so no second subcategory row appears. Every other case first builds its
                // list in an AsyncTask background step.
                if (level == 2 && clasifContainer.getChildCount() == 2) {
                    ClasificationListRow row = (ClasificationListRow) clasifContainer.getChildAt(1);
                    modifyClasifHandler(row);
                } else {
                    LoadClasifDialogAT loadClasifDialogAT = new LoadClasifDialogAT(level);
                    loadClasifDialogAT.execute();
                }
            }
        });
        findViewById(R.id.sv_btnSearch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearch();
            }
        });
        setStyles();
    }

    /**
     * Applies the host's first typeface, tfs[0], in bold to the header and the search button. The
     * back label keeps the default typeface and is only made bold.
     */
    private void setStyles() {
        Typeface[] tfs = getMainClass().tfs;
        TextView mainLabel = (TextView) findViewById(R.id.searchBtnBack);
        mainLabel.setTypeface(null, Typeface.BOLD);
        mainLabel = (TextView) findViewById(R.id.searchHeaderText);
        mainLabel.setTypeface(tfs[0], Typeface.BOLD);

        mainLabel = (TextView) findViewById(R.id.sv_btnSearch);
        mainLabel.setTypeface(tfs[0], Typeface.BOLD);
    }

    public int getIdParentView() {
        return idParentView;
    }

    public void setIdParentView(int idParentView) {
        this.idParentView = idParentView;
    }

    public Subcategoria getSubcatData() {
        return subcatData;
    }

    public void setSubcatData(Subcategoria subcatData) {
        this.subcatData = subcatData;
    }

    public String getSearchStr() {
        return ((EditText) findViewById(R.id.sv_searchET)).getText().toString();
    }

    public void setSearchStr(String searchStr) {
        ((EditText) findViewById(R.id.sv_searchET)).setText(searchStr);
    }

    /**
     * Resets the form to no category. It removes every row, hides the filters block, drops what
     * the current category kept, and shows and enables the add button so a new category can be
     * picked.
     */
    private void cleanFilters() {
        LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
        if (clasifContainer.getChildCount() > 0) {
            clasifContainer.removeAllViews();
        }
        findViewById(R.id.sv_filtersMainContainer).setVisibility(GONE);
        // Clears the kept subcategory and filter picks on the category object itself; nulling the
        // reference alone would leave them on that object.
        if (filterParams != null) {
            cleanKept(1, filterParams);
        }
        filterParams = null;

        LinearLayout addClasif = (LinearLayout) findViewById(R.id.sv_addFilter);
        addClasif.setEnabled(true);
        addClasif.setVisibility(VISIBLE);
    }

    /**
     * A category (type 1) or subcategory (type 2) drops what it kept from an earlier search: the
     * form calls this when one is picked and cleanFilters for the current category, so that the
     * rows shown and the search sent agree.
     */
    private void cleanKept(int type, Object data) {
        // Type 1 reaches the subcategory kept on the category, and type 2 is the subcategory
        // itself. Any other type yields null and changes nothing.
        Subcategoria subcat = type == 1 ? ((Categoria) data).getSubcategoriaClasificacion() : type == 2 ? (Subcategoria) data : null;
        if (subcat != null && subcat.getFiltrosClasificacion() != null) {
            // Each chosen filter loses its picked value before the chosen list is dropped, so
            // those Filtro objects carry no old selection when shown again.
            for (Filtro filter : subcat.getFiltrosClasificacion()) {
                filter.setFilterKeyvar(null);
            }
            subcat.setFiltrosClasificacion(null);
        }
        if (type == 1) {
            ((Categoria) data).setSubcategoriaClasificacion(null);
        }
    }

    /**
     * Resets the form, then refills it from filtersData: the category row, then the subcategory
     * row unless its id is 0, every filter row, and the earlier picks on those rows. Null leaves
     * no rows and hides the filters block.
     */
    public void initView(Subcategoria filtersData) {
        TextView headerLabel = (TextView) findViewById(R.id.searchHeaderText);
        headerLabel.setText("BUSCAR");

        cleanFilters();

        Categoria catData = null;
        if (filtersData != null) {
            // The category is looked up in the data provider by the subcategory's category id. An
            // id of 0 on filtersData attaches no subcategory, so only the category row appears.
            catData = getMainClass().getDataProvider().getCategoriaById(filtersData.getIdCategoria());
            if (filtersData.getId() != 0) {
                catData.setSubcategoriaClasificacion(filtersData);
            } else {
                catData.setSubcategoriaClasificacion(null);
            }
        }
        if (catData != null) {
            filterParams = catData;
            findViewById(R.id.sv_filtersMainContainer).setVisibility(VISIBLE);
            // addNextRow is false, so no empty subcategory row is added; the real one, when there
            // is one, is added below.
            addClasifContainerRow(1, filterParams, false, false);
            Subcategoria subcat = filterParams.getSubcategoriaClasificacion();
            // The subcategory row is built with addNextRow true. That also adds a row for each
            // filter from getFiltros and hides the add button, so the restored picks below have
            // rows to match.
            if (subcat != null) {
                LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
                //Agregar el container row para subcategoria
                addClasifContainerRow(2, subcat, true, false);
                List<Filtro> filtros = subcat.getFiltrosClasificacion();
                if (filtros != null) {
                    // Counted after the subcategory row has added all filter rows. Each chosen
                    // filter is matched to its row by id and shown with its getFilterKeyvar() as
                    // the selection. A copy is walked, as setSelectedFilter re-adds to the list.
                    int child_count = clasifContainer.getChildCount();
                    for (Filtro filtro : new ArrayList<Filtro>(filtros)) {
                        // Matching starts at index 2, past the category and subcategory rows.
                        for (int i = 2; i < child_count; i++) {
                            ClasificationListRow clr = (ClasificationListRow) clasifContainer.getChildAt(i);
                            Filtro row_data = (Filtro) clr.getData();
                            if (row_data.getId() == filtro.getId()) {
                                setSelectedFilter(clr, filtro.getFilterKeyvar());
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            findViewById(R.id.sv_filtersMainContainer).setVisibility(GONE);
        }
    }

    /**
     * Checks that there is something to search, builds the request parameters from the text and
     * filterParams, sends the request, and records the search for analytics. Results arrive
     * through the two callbacks set below.
     */
    private void onSearch() {
        EditText searchET = (EditText) findViewById(R.id.sv_searchET);
        String search_text = searchET.getText().toString();
        // Text alone or a category alone is enough. Only when both are missing is the user told
        // the search is not valid, and nothing is sent.
        if (filterParams == null && search_text.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), R.string.msg_search_no_valid, Toast.LENGTH_LONG).show();
        } else {
            String catId = "";
            String subcatId = "";
            String strvars = "";

            if (filterParams != null) {
                catId = Integer.toString(filterParams.getId());
                // subcatData is set on every branch below and read again when the request
                // completes, to go with the results.
                subcatData = filterParams.getSubcategoriaClasificacion();
                if (subcatData != null) {
                    subcatId = Integer.toString(subcatData.getId());
                    List<Filtro> filtros = subcatData.getFiltrosClasificacion();
                    if (filtros != null && filtros.size() > 0) {

                        Keyvar keyvar;
                        int tipoDato;
                        // Each chosen filter whose picked name is not empty adds a key of "_" plus
                        // its id, a colon and a value, appended with no separator between pairs.
                        // Example: select filter 7 with option id 3 gives "_7:3"; numeric filter 9
                        // with range 100 to 500 then appends "_9:100_9:500", making
                        // "_7:3_9:100_9:500".
                        for (Filtro filtro : filtros) {
                            keyvar = filtro.getFilterKeyvar();
                            if (!keyvar.getName().equalsIgnoreCase("")) {
                                tipoDato = filtro.getTipoDato();
                                String key = "_" + filtro.getId();
                                String value;
                                // Select sends the option id and text sends the raw value. Numeric
                                // writes its key twice, once with the minimum and once with the
                                // maximum.
                                switch (tipoDato) {
                                    case Filtro.TYPE_SELECT:
                                        //Select
                                        value = Integer.toString(keyvar.getId());
                                        strvars += key + ":" + value;
                                        break;

                                    case Filtro.TYPE_TEXT:
                                        //Text
                                        value = keyvar.getRawValue();
                                        strvars += key + ":" + value;
                                        break;

                                    case Filtro.TYPE_NUMERIC:
                                        //Numeric
                                        value = Integer.toString(keyvar.getMin());
                                        strvars += key + ":" + value;
                                        value = Integer.toString(keyvar.getMax());
                                        strvars += key + ":" + value;
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    String nombre = filterParams.getNombre();
                    subcatData = new Subcategoria(filterParams.getId(), nombre);
                    subcatData.setNombre("Todo de " + nombre);

                }
            } else {
                subcatData = null;
            }
            // exec and bloque are fixed. catId, subcatId and strvars stay empty strings when
            // nothing was chosen for them. Text searches are ordered by score and all others by
            // fechaCreacion.
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("exec", "63");
            params.put("catId", catId);
            params.put("subcatId", subcatId);
            params.put("strb", search_text);
            params.put("orden", !search_text.equalsIgnoreCase("") ? "score" : "fechaCreacion");
            params.put("bloque", "1");
            params.put("strvars", strvars);

            // Turns the JSON response into a ResultAnunciosRequest; requestSucceeded later casts
            // response.getResult() back to that type.
            I7C_RequestHandler rh = new I7C_RequestHandler(getContext()) {
                @Override
                public Object resultAsyncHandler(ResponseRequestHandler response) {
                    ResultAnunciosRequest rar = new ResultAnunciosRequest();
                    JSONObject respObj = response.getResponseJsonObj();
                    List<Anuncio> anuncios = new ArrayList<Anuncio>();
                    int totalCount, nextBlockCount;
                    // Both counts are read as strings and parsed. A missing or non-numeric value
                    // is logged and becomes 0, and a totalCount of 0 makes requestSucceeded report
                    // no results.
                    try {
                        totalCount = Integer.parseInt(respObj.getString("totalCount"));
                    } catch (Exception e) {
                        Log.e("i7c_mainv2", "Error al parsear totalCount:: " + e.getMessage());
                        totalCount = 0;
                    }
                    rar.setTotalCount(totalCount);
                    try {
                        nextBlockCount = Integer.parseInt(respObj.getString("nextBlockCount"));
                    } catch (Exception e) {
                        Log.e("i7c_mainv2", "Error al parsear nextBlockCount:: " + e.getMessage());
                        nextBlockCount = 0;
                    }
                    rar.setNextBlockCount(nextBlockCount);
                    try {
                        JSONArray anuncios_RA = respObj.getJSONArray("anuncios");
                        if (anuncios_RA != null) {
                            Anuncio anuncio;
                            int len = anuncios_RA.length();
                            for (int i = 0; i < len; i++) {
                                // Each ad is parsed on its own, so one bad entry is logged and
                                // skipped while the rest are kept.
                                try {
                                    JSONObject anuncioObj = anuncios_RA.getJSONObject(i);
                                    anuncio = new Anuncio(anuncioObj);
                                } catch (Exception e) {
                                    Log.e("i7c_mainv2", "Error al parsear anuncio :: " + e.getMessage());
                                    anuncio = null;
                                }
                                if (anuncio != null) {
                                    anuncios.add(anuncio);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A missing or unreadable anuncios array gives an empty list, discarding
                        // any ads already parsed.
                        Log.e("i7c_mainv2", "Error al parsear anuncios :: " + e.getMessage());
                        anuncios = new ArrayList<Anuncio>();
                    }

                    rar.setAnuncios(anuncios);
                    return rar;
                }
            };
            rh.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
                @Override
                public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int code, HashMap<String, String> params, WeakReference<View> viewRef) {
                    // Empty results only show a toast. Otherwise the result gets the params passed
                    // to this callback, which shadow the local map of the same name, along with
                    // subcatData as it is now and the response code, and the host then shows it.
                    ResultAnunciosRequest rar = (ResultAnunciosRequest) response.getResult();

                    final int totalCount = rar.getTotalCount();
                    List<Anuncio> anuncios = rar.getAnuncios();
                    if (totalCount == 0 || anuncios == null || anuncios.size() == 0) {
                        Toast.makeText(getContext(), R.string.msg_search_no_results, Toast.LENGTH_LONG).show();
                    } else {
                        rar.setRequestParams(params);
                        rar.setSubcategoria(subcatData);
                        rar.setResultCode(code);
                        getMainClass().showAdsFromSearch(rar);
                    }

                }

                @Override
                public void requestFailed(int code) {
                    // A missing connection has its own message. Any other code is shown inside
                    // error_code_str.
                    if (code == I7C_RequestHandler.RESULT_NO_INTERNET) {
                        Toast.makeText(getContext(), R.string.check_internet_connection, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.error_code_str, code), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Tracking runs after the request is sent, and trackSearch catches every exception, so
            // an analytics failure cannot stop the search.
            rh.searchAnuncios(params);
            trackSearch(search_text);
        }
    }

    /**
     * Sends two events when the host has a tracker: a fixed search_view event, and a search_text
     * event labelled with the text, or "empty_search" for a category-only search. A null tracker
     * sends nothing, and any exception is logged and swallowed.
     */
    private void trackSearch(String searchText){
        try {
            Tracker tracker = getMainClass().analyticsTracker;

            String s = !searchText.equalsIgnoreCase("") ? searchText : "empty_search";
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("search_view")
                        .setAction("search_action")
                        .setLabel("busqueda")
                        .build());
                // Build and send a search
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("search_text")
                        .setAction("search_action")
                        .setLabel(s)
                        .build());
            }
        } catch (Exception e) {
            Log.e("i7c_mainv2", "no se pudo enviar el track a google analytics :: " + e);
        }
    }

    /**
     * Appends one row at the given level (1 category, 2 subcategory, 3 filter) and records its
     * data in filterParams. Null data adds nothing unless isEmptyRow asks for a blank row waiting
     * for a pick. addNextRow chains the next step: an empty subcategory row, all filter rows, or
     * the value dialog of a new filter.
     */
    private void addClasifContainerRow(int level, Object data, boolean addNextRow, boolean isEmptyRow) {
        if (data != null || isEmptyRow) {
            LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);

            ClasificationListRow cl_row = new ClasificationListRow(getContext());
            cl_row.level = level;
            if (!isEmptyRow) {
                cl_row.setData(data);
            }

            String label;
            // Levels 1 and 2 get fixed resource labels. Any other level takes its label from the
            // Filtro's name, so it needs non-null Filtro data.
            switch (level) {
                case 1:
                    label = getResources().getString(R.string.category_str);
                    break;
                case 2:
                    label = getResources().getString(R.string.subcategory_str);
                    break;
                default:
                    label = ((Filtro) data).getNombre();
                    break;
            }
            cl_row.setLabel(label);

            // Only filled category and subcategory rows get a name here. Filter rows get theirs
            // later from setSelectedFilter.
            if (level < 3 && level > 0 && !isEmptyRow) {
                String nombre = "";
                switch (level) {
                    case 1:
                        nombre = ((Categoria) data).getNombre();
                        break;
                    case 2:
                        nombre = ((Subcategoria) data).getNombre();
                        break;
                    default:
                        break;
                }
                cl_row.setName(nombre);
            }

            LinearLayout infoContainerFCLR = (LinearLayout) cl_row.findViewById(R.id.infoContainerFCLR);
            LinearLayout removeContainerFCLR = (LinearLayout) cl_row.findViewById(R.id.removeContainerFCLR);
            // Both handlers are shared fields, and each finds its row by walking up from the
            // clicked view.
            infoContainerFCLR.setOnClickListener(infoContainerFCLROCL);
            removeContainerFCLR.setOnClickListener(removeContainerFCLROCL);
            clasifContainer.addView(cl_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Case 1 makes the new category current and, with addNextRow, adds an empty
            // subcategory row only when the category has a subcategory list. Case 2 stores data as
            // the chosen subcategory, which is null for an empty row.
            switch (level) {
                case 1:
                    Categoria cat = (Categoria) data;
                    filterParams = cat;
                    if (addNextRow && cat.getSubcategorias() != null) {
                        addClasifContainerRow(2, null, false, true);
                    }
                    break;
                case 2:
                    Subcategoria subc = (Subcategoria) data;
                    filterParams.setSubcategoriaClasificacion(subc);
                    // With addNextRow, every filter of the subcategory gets a row and the add
                    // button is hidden, since nothing is left to add.
                    if (addNextRow) {
                        List<Filtro> filtros = subc.getFiltros();
                        for (Filtro data_filtro : filtros) {
                            addClasifContainerRow(3, data_filtro, false, false);
                        }
                        LinearLayout addClasif = (LinearLayout) findViewById(R.id.sv_addFilter);
                        addClasif.setVisibility(GONE);
                    }
                    break;
                case 3:
                    // A newly added filter row opens its value dialog at once. A failure there is
                    // only logged, so the row stays.
                    if (addNextRow) {
                        try {
                            modifyClasifHandler(cl_row);
                        } catch (Exception e) {
                            Log.e("i7c_mainv2", "error modifyFilterHandler :: " + e);
                        }
                    }
                    break;
            }

            // The filters block is made visible whenever a row is added.
            LinearLayout clasifMainContainer = (LinearLayout) findViewById(R.id.sv_filtersMainContainer);
            if (!clasifMainContainer.isShown()) {
                clasifMainContainer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Opens the editor for the tapped row. The row is taken as the third parent above the tapped
     * container, so this depends on how ClasificationListRow nests infoContainerFCLR.
     */
    private OnClickListener infoContainerFCLROCL = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ClasificationListRow row = (ClasificationListRow) v.getParent().getParent().getParent();
            modifyClasifHandler(row);
        }
    };

    /**
     * Levels 1 and 2 open a list dialog to replace the category or subcategory, and
     * modifyClasifDialogListOICL handles the pick. Filter rows open a value dialog: a searchable
     * list for select and text filters, or a multi-choice list for numeric ones that becomes a
     * range.
     */
    private void modifyClasifHandler(final ClasificationListRow cl_row) {
        int level = cl_row.level;
        if (level < 3) {
            addClasif_dialog = new Dialog(getContext());
            addClasif_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            addClasif_dialog.setContentView(R.layout.addfilter_dialog);

            List<Object> data_array_clasifications = new ArrayList<Object>();
            if (level == 1) {
                List<Categoria> categorias = getMainClass().getDataProvider().getListCategorias();
                data_array_clasifications.addAll(categorias);
            } else {
                // Level 2 lists the current category's subcategories, leaving out the first one.
                List<Subcategoria> subcategorias = filterParams.getSubcategorias();
                data_array_clasifications.addAll(subcategorias);
                data_array_clasifications.remove(0);
            }
            ListView addFilterDialogList = (ListView) addClasif_dialog.findViewById(R.id.addFilterDialogList);
            addFilterDialogList.setAdapter(new FiltersListLAV2(getContext(), data_array_clasifications, level));
            addFilterDialogList.setOnItemClickListener(modifyClasifDialogListOICL);
            addClasif_dialog.show();
        } else {
            Filtro filtro = (Filtro) cl_row.getData();
            int tipoDato = filtro.getTipoDato();
            String[] list_data = null;
            final Keyvar keyvarFiltro = filtro.getKeyvar();
            List<Keyvar> select_data = null;
            List<String> text_data = null;
            List<Integer> numeric_data = null;

            // sparentId stays -1 unless the filter has a parent id. In that case the parent's row
            // is found among rows 2 onward. If its picked value carries a parent filter, that
            // value's id becomes sparentId, and the options come from that parent filter's keyvar
            // instead of this filter's own.
            int sparentId = -1;
            if (filtro.getParentId() != 0) {
                LinearLayout filtersContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
                int parent_id = filtro.getParentId();
                int fcLength = filtersContainer.getChildCount();
                for (int i = 2; i < fcLength; i++) {
                    ClasificationListRow test_row = (ClasificationListRow) filtersContainer.getChildAt(i);
                    Filtro test_filtro = (Filtro) test_row.getData();
                    if (test_filtro.getId() == parent_id) {
                        Keyvar filter_keyvar = test_filtro.getFilterKeyvar();
                        if (filter_keyvar != null && filter_keyvar.getParentFilter() != null) {
                            sparentId = filter_keyvar.getId();
                            Filtro parent_filter = filter_keyvar.getParentFilter();
                            Keyvar parent_keyvar = parent_filter.getKeyvar();

                            switch (parent_filter.getTipoDato()) {
                                case Filtro.TYPE_SELECT:
                                    //Select
                                    select_data = parent_keyvar.getOptsSelect();
                                    break;

                                case Filtro.TYPE_TEXT:
                                    //Text
                                    text_data = parent_keyvar.getValores();
                                    break;

                                case Filtro.TYPE_NUMERIC:
                                    //Numeric
                                    numeric_data = parent_keyvar.getOptsNumeric();
                                    break;
                            }
                        }
                        // The search stops at the first row with the parent id, whether or not its
                        // value supplied options.
                        break;
                    }
                }
            }

            final int sparentIdFinal = sparentId;

            // Each type turns its options into display strings. A list the parent step left null
            // falls back to the filter's own keyvar. Example: numeric options 100, 300, 500 show
            // as "100", "300", "500".
            int lengthData;
            switch (tipoDato) {
                case Filtro.TYPE_SELECT:
                    //Select
                    if (select_data == null) {
                        select_data = keyvarFiltro.getOptsSelect();
                    }
                    lengthData = select_data.size();
                    list_data = new String[lengthData];
                    for (int i = 0; i < lengthData; i++) {
                        list_data[i] = select_data.get(i).getName();
                    }
                    break;

                case Filtro.TYPE_TEXT:
                    //Text
                    if (text_data == null) {
                        text_data = keyvarFiltro.getValores();
                    }
                    lengthData = text_data.size();
                    list_data = new String[lengthData];
                    for (int i = 0; i < lengthData; i++) {
                        list_data[i] = text_data.get(i);
                    }
                    break;

                case Filtro.TYPE_NUMERIC:
                    //Numeric - AlertDialog (multiselectable)
                    if (numeric_data == null) {
                        numeric_data = keyvarFiltro.getOptsNumeric();
                    }
                    lengthData = numeric_data.size();
                    list_data = new String[lengthData];
                    for (int i = 0; i < lengthData; i++) {
                        list_data[i] = Integer.toString(numeric_data.get(i));
                    }
                    break;
            }
            // list_data stays null only for a tipoDato outside the three types, and then no dialog
            // is shown.
            if (list_data == null) {

            } else {
                LinearLayout builder_content = null;
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // Select and text use the inflated list layout with a search field. Numeric uses
                // the builder's own multi-choice list with OK and close buttons.
                if (tipoDato != Filtro.TYPE_NUMERIC) {
                    builder_content = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.filters_list_layout, null);
                    builder.setView(builder_content);
                } else {
                    // Indexes the values shown, which for a dependent filter are the parent pick's.
                    final List<Integer> optsNumeric = numeric_data;
                    // Positions index optsNumeric. opt is an Integer, so remove(Object) drops that
                    // value rather than the item at that position.
                    final List<Integer> numeric_selection = new ArrayList<Integer>();
                    builder.setMultiChoiceItems(list_data, null, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            Integer opt = optsNumeric.get(which);
                            if (isChecked) {
                                numeric_selection.add(opt);
                            } else if (numeric_selection.contains(opt)) {
                                numeric_selection.remove(opt);
                            }
                        }
                    });

                    // Set the action buttons
                    builder.setPositiveButton(R.string.answerOk, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Sorting puts the smallest pick first, so the range runs from the
                            // lowest to the highest pick whatever the tap order.
                            Collections.sort(numeric_selection, new Comparator<Integer>() {
                                @Override
                                public int compare(Integer lhs, Integer rhs) {
                                    return lhs.compareTo(rhs);
                                }
                            });
                            Keyvar numericKv = new Keyvar();
                            int lengthOpts = numeric_selection.size();
                            int min_value, max_value;
                            // No pick gives 0 - 0. One pick gives 0 up to it, or 0 - 0 when it is
                            // 0. Two or more give lowest to highest, and middle picks are ignored.
                            // Example: picks 500, 100, 300 sort to 100, 300, 500 and yield min
                            // 100, max 500, name "100 - 500".
                            switch (lengthOpts) {
                                case 0:
                                    //No selection
                                    numericKv.setMin(0);
                                    numericKv.setMax(0);
                                    numericKv.setName("0 - 0");
                                    break;
                                case 1:
                                    max_value = numeric_selection.get(0);
                                    if (numeric_selection.get(0) == 0) {
                                        numericKv.setMin(0);
                                        numericKv.setMax(0);
                                        numericKv.setName("0 - 0");
                                    } else {
                                        numericKv.setMin(0);
                                        numericKv.setMax(max_value);
                                        numericKv.setName("0 - " + max_value);
                                    }
                                    break;
                                case 2:
                                    min_value = numeric_selection.get(0);
                                    max_value = numeric_selection.get(1);
                                    numericKv.setMin(min_value);
                                    numericKv.setMax(max_value);
                                    numericKv.setName(min_value + " - " + max_value);
                                    break;
                                default:
                                    min_value = numeric_selection.get(0);
                                    max_value = numeric_selection.get(lengthOpts - 1);
                                    numericKv.setMin(min_value);
                                    numericKv.setMax(max_value);
                                    numericKv.setName(min_value + " - " + max_value);
                                    break;
                            }
                            // Unlike a list pick, this range gets no parentId or sparentId.
                            setSelectedFilter(cl_row, numericKv);
                        }
                    });
                    builder.setNegativeButton(R.string.answerClose, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                }

                final AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                if (tipoDato != Filtro.TYPE_NUMERIC && builder_content != null) {
                    ListView fll_lv = (ListView) builder_content.findViewById(R.id.fll_lv);
                    final EditText fll_et = (EditText) builder_content.findViewById(R.id.fll_et);

                    // The adapter holds list_data. Text typed in fll_et filters it through
                    // adapter.getFilter().
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list_data);
                    fll_lv.setAdapter(adapter);

                    fll_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                            // The item is read from the adapter rather than list_data, because
                            // typing filters the list and positions then no longer match
                            // list_data.
                            ListAdapter adapter = (ListAdapter) av.getAdapter();

                            String s = adapter.getItem(position).toString();
                            Keyvar data = null;
                            Filtro filtroData = (Filtro) cl_row.getData();

                            int tipo_dato = filtroData.getTipoDato();
                            // Select picks are matched by name, ignoring case, against this
                            // filter's own getKeyvar().getOptsSelect(); no match leaves data null
                            // and selects nothing. Text picks become a new Keyvar whose name and
                            // raw value are both the shown string.
                            if (tipo_dato == Filtro.TYPE_SELECT) {
                                List<Keyvar> optsSelect = filtroData.getKeyvar().getOptsSelect();
                                for (Keyvar opt : optsSelect) {

                                    if (s.equalsIgnoreCase(opt.getName())) {
                                        data = opt;
                                        break;
                                    }
                                }
                            } else if (tipo_dato == Filtro.TYPE_TEXT) {
                                data = new Keyvar();
                                data.setName(s);
                                data.setRawValue(s);
                            }
                            // A picked value records the filter's parentId, when it has one, and
                            // the sparentId found when the dialog opened.
                            if (data != null) {
                                if (filtroData.getParentId() != 0) {
                                    data.setParentId(filtroData.getParentId());
                                }
                                data.setSparentId(sparentIdFinal);
                                setSelectedFilter(cl_row, data);
                            }
                            // The keyboard is hidden whether or not a value was picked.
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(fll_et.getWindowToken(), 0);

                            // Finds the first row whose selected value was chosen under this
                            // filter, meaning its parentId equals this filter's id. If a value was
                            // picked and that row's value belongs to a different parent option, its
                            // selection, its place in the search and its shown name are cleared.
                            // Only that first dependent row is checked.
                            LinearLayout filtersContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
                            int fcLength = filtersContainer.getChildCount();
                            for (int i = 2; i < fcLength; i++) {
                                ClasificationListRow test_row = (ClasificationListRow) filtersContainer.getChildAt(i);
                                Filtro test_filtro = (Filtro) test_row.getData();
                                Keyvar test_keyvar = test_filtro.getFilterKeyvar();
                                if (test_keyvar != null && filtroData.getId() == test_keyvar.getParentId()) {
                                    if (data != null && test_keyvar.getSparentId() != data.getId()) {
                                        test_filtro.setFilterKeyvar(null);
                                        filterParams.getSubcategoriaClasificacion().removeFiltroClasificacion(test_filtro);
                                        test_row.setData(test_filtro);
                                        test_row.setName("");
                                    }
                                    break;
                                }
                            }
                            // The dialog closes after every tap, even when no value matched.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    fll_et.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            adapter.getFilter().filter(s);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    // The close button also hides the keyboard opened for fll_et.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cerrar", new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(fll_et.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();

            }
        }
    }

    /**
     * Removes the tapped row and what it stands for. The row is taken as the third parent up, as
     * in infoContainerFCLROCL.
     */
    private OnClickListener removeContainerFCLROCL = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ClasificationListRow row = (ClasificationListRow) v.getParent().getParent().getParent();
            removeFilterHandler(row);
        }
    };

    /**
     * Removing the category clears its subcategory and all rows. Removing the subcategory clears
     * its chosen filters and every row after the category. Removing a filter drops it from the
     * chosen list and removes only its row. The add button is then shown again, and the filters
     * block is hidden once no rows remain.
     */
    private void removeFilterHandler(ClasificationListRow row) {

        int level = row.level;
        LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
        switch (level) {
            case 1:

                filterParams.setSubcategoriaClasificacion(null);
                filterParams = null;
                clasifContainer.removeAllViews();
                break;

            case 2:

                if (filterParams.getSubcategoriaClasificacion() != null) {
                    filterParams.getSubcategoriaClasificacion().setFiltrosClasificacion(null);
                }
                filterParams.setSubcategoriaClasificacion(null);
                clasifContainer.removeViews(1, clasifContainer.getChildCount() - 1);

                break;

            default:

                if (filterParams.getSubcategoriaClasificacion() != null) {
                    filterParams.getSubcategoriaClasificacion().removeFiltroClasificacion((Filtro) row.getData());
                }
                clasifContainer.removeView(row);

                break;
        }
        LinearLayout addClasif = (LinearLayout) findViewById(R.id.sv_addFilter);
        addClasif.setVisibility(VISIBLE);

        if (clasifContainer.getChildCount() == 0) {
            findViewById(R.id.sv_filtersMainContainer).setVisibility(GONE);
        }
    }

    //Clasificaciones
    private class LoadClasifDialogAT extends AsyncTask<Void, Integer, Integer> {
        /**
         * Level of items to list: 1 for categories, 2 for subcategories of filterParams, 3 for
         * filters of the chosen subcategory.
         */
        private int level;
        /**
         * Progress dialog shown from onPreExecute until onPostExecute finishes.
         */
        private ProgressDialog prog;
        /**
         * Built in doInBackground and read in onPostExecute.
         */
        private List<Object> data_array_clasifications;

        public LoadClasifDialogAT(int level) {
            this.level = level;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.loading_info));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns 1 when the list is built, 2 when building it throws, and 3 when no
            // categories are loaded or level is not positive; only 1 opens the dialog. Levels 2
            // and 3 also need the category list to be non-null.
            List<Categoria> categorias = getMainClass().getDataProvider().getListCategorias();
            if (categorias == null || level <= 0) {
                return 3;
            } else {
                try {
                    data_array_clasifications = new ArrayList<Object>();
                    switch (level) {
                        case 1:
                            for (Categoria cat : categorias) {
                                data_array_clasifications.add(cat);
                            }
                            break;

                        case 2:
                            List<Subcategoria> subcategorias = filterParams.getSubcategorias();

                            for (Subcategoria subcat : subcategorias) {
                                data_array_clasifications.add(subcat);
                            }
                            break;
                        case 3:
                            // Level 3 lists every filter of the chosen subcategory. Ones that
                            // already have a row are removed in onPostExecute.
                            List<Filtro> filtros = filterParams.getSubcategoriaClasificacion().getFiltros();
                            for (Filtro filtro : filtros) {
                                data_array_clasifications.add(filtro);
                            }
                            break;
                    }
                    return 1;
                } catch (Exception e) {
                    Log.e("i7c_mainv2", "error LoadJSONFilterAT doInBackground:: " + e);
                    return 2;
                }
            }
        }

        /**
         * On success, a new picker dialog replaces addClasif_dialog, and its picks go to
         * addClasificationDialogListOICL, which adds rows. The progress dialog is dismissed in
         * both outcomes, after the picker or the toast is shown.
         */
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 1) {
                addClasif_dialog = new Dialog(getContext());
                addClasif_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                addClasif_dialog.setContentView(R.layout.addfilter_dialog);
                if (level == 3) {
                    // Filters that already have a row, at index 2 onward, are taken out of the
                    // list so a shown filter is not offered again.
                    LinearLayout clasifContainer = (LinearLayout) findViewById(R.id.sv_filtersContainer);
                    for (int i = 2; i < clasifContainer.getChildCount(); i++) {
                        ClasificationListRow test_row = (ClasificationListRow) clasifContainer.getChildAt(i);
                        Filtro filtro = (Filtro) test_row.getData();
                        if (filtro != null) {
                            data_array_clasifications.remove(filtro);
                        }
                    }
                }
                ListView addFilterDialogList = (ListView) addClasif_dialog.findViewById(R.id.addFilterDialogList);
                addFilterDialogList.setAdapter(new FiltersListLAV2(getContext(), data_array_clasifications, level));
                addFilterDialogList.setOnItemClickListener(addClasificationDialogListOICL);

                addClasif_dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.msg_error_load_data, Toast.LENGTH_LONG).show();
            }
            if (prog != null && prog.isShowing()) {
                prog.dismiss();
            }
        }
    }

    /**
     * Handles a pick in the add dialog. It clears what the picked item kept, adds its row with
     * addNextRow so the next step follows, then sets the add button for that level.
     */
    private AdapterView.OnItemClickListener addClasificationDialogListOICL = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            FiltersListRowV2 row = (FiltersListRowV2) v;
            LinearLayout addClasif = (LinearLayout) findViewById(R.id.sv_addFilter);
            cleanKept(row.getType(), row.getData());
            addClasifContainerRow(row.getType(), row.getData(), true, false);
            int type = row.getType();
            // A category leaves the button shown for choosing a subcategory. A subcategory hides
            // it, as all its filters now have rows. A filter hides it only when it was the last
            // item listed.
            switch (type) {
                case 1:
                    addClasif.setVisibility(VISIBLE);
                    break;

                case 2:
                    addClasif.setVisibility(GONE);
                    break;

                case 3:
                    if (av.getCount() == 1) {
                        addClasif.setVisibility(GONE);
                    }
                    break;
            }
            if (addClasif_dialog != null && addClasif_dialog.isShowing()) {
                addClasif_dialog.dismiss();
            }
        }
    };

    /**
     * Stores the picked value on the row's filter, shows its name, and adds the filter to the
     * chosen subcategory's list, which onSearch reads. A subcategory must already be set on
     * filterParams.
     */
    private void setSelectedFilter(final ClasificationListRow cl_row, Keyvar filter_data) {
        Filtro filter = (Filtro) cl_row.getData();
        filter.setFilterKeyvar(filter_data);
        cl_row.setName(filter_data.getName());
        filterParams.getSubcategoriaClasificacion().addFiltroClasificacion(filter);
    }

    /**
     * Casts the context, so the view must be created with an I7C_mainV2; the constructor already
     * needs this through setStyles.
     */
    @Override
    public I7C_mainV2 getMainClass() {
        return (I7C_mainV2) getContext();
    }

    /**
     * Calls showClasificadosViewFragment(false) when the search was opened from
     * AnunciosListViewFragment, and showParentFragment otherwise.
     */
    @Override
    public void onBackPressed() {
        if (idParentView == AnunciosListViewFragment.ID) {
            getMainClass().showClasificadosViewFragment(false);
        } else {
            getMainClass().showParentFragment();
        }
    }
}
