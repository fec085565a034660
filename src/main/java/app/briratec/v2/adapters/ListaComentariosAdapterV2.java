/*
 * A list adapter that builds one comments_row view per Comentario, filling in the name, date and
 * text. Each row is cached by position, so it is inflated only once.
 */
package app.briratec.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.briratec.R;
import app.briratec.datamodels.Comentario;

import java.util.ArrayList;
import java.util.List;

public class ListaComentariosAdapterV2 extends SimpleAdapter{
	private List<Comentario> data;
	private LayoutInflater inflater;
	/**
	 * count is fixed from data.size() at construction. getCount and the row cache both depend on
	 * it, so items added to or removed from the list afterwards are not reflected.
	 */
	private int count = 0;
	
	private ArrayList<View> vistas;
	
	public ListaComentariosAdapterV2(Context context, List<Comentario> data) {
		super(context, null, 0, null, null);
		this.data = data;
		count = data.size();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		vistas = new ArrayList<View>(count);
		
		for( int i=0; i < count; i++ )
			vistas.add(null);
		
		vistas.ensureCapacity(count);
	}
	
	@Override
	public int getCount() {
		return this.count;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored. The cached row for a position is created on its first request
		// and returned unchanged afterwards.
		if( vistas.get(position) == null ){
			vistas.set( position, crearVista(position) );
		}
		
		return vistas.get(position);
	}
	
	@SuppressLint("InflateParams")
	private View crearVista (int position)
	{		
		View list_row = inflater.inflate(R.layout.comments_row, null);
		
		TextView rowNombre = (TextView) list_row.findViewById( R.id.nombreCR );
		TextView rowFecha = (TextView) list_row.findViewById( R.id.fechaCR );
		TextView rowTexto = (TextView) list_row.findViewById( R.id.textoCR );
		
		Comentario row_data = data.get(position);
		
		rowNombre.setText( row_data.getNombre() );
		rowFecha.setText( row_data.getFecha() );
		rowTexto.setText( row_data.getTexto() );
		
		return list_row;
	}
	
}
