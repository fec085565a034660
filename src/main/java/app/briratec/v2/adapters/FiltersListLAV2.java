/*
 * A list adapter that builds one FiltersListRowV2 per element of the given list and caches each
 * row by position, so each row is built at most once. The integer type given at construction
 * decides how each element is cast to read its name: 1 as Categoria, 2 as Subcategoria, 3 as
 * Filtro. Any other value leaves the label empty.
 */
package app.briratec.v2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.Subcategoria;

import java.util.ArrayList;
import java.util.List;

public class FiltersListLAV2 extends SimpleAdapter {

    private Context context;
    private List<Object> data;

    private ArrayList<View> vistas;
    private int type_array;

    public FiltersListLAV2(Context context, List<Object> data, int type_array) {

        // The parent's mapping arguments are all null. getCount and getView are overridden here,
        // so the parent's own binding is not relied on.
        super(context, null, 0, null, null);
        this.setContext(context);
        this.data = data;
        this.type_array = type_array;

        // One null slot is filled in per element, so getView can test and set by position. The
        // cache is sized from data.size() at this point, so it matches the data only as it stood
        // at construction.
        vistas = new ArrayList<View>(data.size());

        for ( int i = 0; i < data.size(); i++ )
            vistas.add(null);

        vistas.ensureCapacity( data.size() );
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // convertView is ignored. The row for a position is built on its first request, and the
        // same view object is returned on every later request.
        if ( vistas.get(position) == null ){
            vistas.set( position, crearVista(position) );
        }

        return vistas.get(position);
    }

    private View crearVista(int position) {
        FiltersListRowV2 row_view = new FiltersListRowV2(getContext());
        Object data_obj = data.get(position);

        row_view.setData(data_obj);

        row_view.setType ( type_array );

        String label = "";

        // 1 = categoria, 2 = subcategoria, 3 = filtro
        switch (type_array) {
            case 1:
                label = ((Categoria) data_obj).getNombre();
                break;
            case 2:
                label = ((Subcategoria) data_obj).getNombre();
                break;
            case 3:
                label = ((Filtro) data_obj).getNombre();
                break;
        }

        row_view.setLabel(label);

        return row_view;
    }

}
