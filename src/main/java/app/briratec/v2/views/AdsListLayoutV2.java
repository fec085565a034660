/*
 * Shows a vertical list of ads as stacked row views separated by thin divider strips, building
 * every row at once with no recycling. setData clears the views and starts a fresh list.
 * setMoreData appends a batch to that same list and renders only the new positions, so position
 * numbering continues. Row and divider heights come from dimension resources read at construction,
 * and all rows share one layout-params object. Set the row listener before setData or setMoreData,
 * because each row copies it when it is built.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.AnunciosListSectionCallbacks;

import java.util.ArrayList;
import java.util.List;

public class AdsListLayoutV2 extends CustomListLayoutV2 {

	
	private AnunciosListSectionCallbacks rowItemListener;
	
	private int rowHeight = 0;
	private int dividerHeight = 0;
	
	/**
	 * One LayoutParams instance reused for every row: MATCH_PARENT wide and rowHeight tall.
	 */
	private LinearLayout.LayoutParams lp_row = null;
	
	/**
	 * Null until setData runs; setMoreData dereferences it, so setData must be called first.
	 */
	private List<Anuncio> data = null;
	
	
	public AdsListLayoutV2(Context context) {
		super(context);
		initView( context );
	}
	
	public AdsListLayoutV2(Context context, AttributeSet attr){
		super(context, attr);
		initView( context );
	}
	
	private void initView( Context context ){
		
		Resources res = context.getResources();
		
		rowHeight = (int) res.getDimension( R.dimen.alrRowHeight );
		dividerHeight = (int) res.getDimension( R.dimen.alrDividerHeight );
		
		lp_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight );
		
	}

	
	
	/**
	 * Replaces the whole list; null or empty data leaves it with no rows. The list is kept by
	 * reference (null as a new empty list), and setMoreData later appends into that same list.
	 */
	public void setData(List<Anuncio> data) {
		
		this.removeAllViews();
		
		this.data = data != null ? data : new ArrayList<Anuncio>();
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		if (  data != null && data.size() > 0 ){
			setViews( data, 0 );
		}
		
		
	}
	
	public void setMoreData( List<Anuncio> moreData ){
		
		// Sin anuncios nuevos no se agrega nada
		if ( moreData == null || moreData.size() == 0 )
			return;
		
		// The last row of the previous batch got no trailing divider, so one is added here before
		// the new rows; an empty list has no last row.
		if ( data.size() > 0 ) {
			LinearLayout divider = new LinearLayout( getContext() );
			divider.setBackgroundColor(getContext().getResources().getColor(R.color.alrDivider));
			addView(divider, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight ));
		}
		
		int prevSize = data.size();
		data.addAll(moreData);
		
		this.setOrientation(LinearLayout.VERTICAL);

		if (  moreData != null && moreData.size() > 0 ){
			setViews( data, prevSize );
		}
		
	}
	
	/**
	 * Renders positions startIndex to size-1 and adds a divider after each row except the last one
	 * overall. Example: 3 ads from start 0 give row, divider, row, divider, row. Appending 2 more
	 * then calls this with start 3 and size 5.
	 */
	private void setViews( List<Anuncio> data, int startIndex ){
		
		int size = data.size();
		int lastPos = size - 1;
		
		AdsListRowV2 row_view = null;
		Anuncio anuncio = null;
		LinearLayout divider = null;
		String price = "";
		int color = getContext().getResources().getColor(R.color.alrDivider);
		
		for (int position = startIndex; position < size; position++) {
			
			row_view = new AdsListRowV2(getContext());
			row_view.setPosition( position );
			
			anuncio = data.get(position);
			row_view.setRowData(anuncio);
			
			row_view.setTitle( anuncio.getTitulo() );
			price = anuncio.getPrecio();
			// An empty price string shows a contact-the-seller text instead of a blank price.
			if ( !price.equalsIgnoreCase("") ){
				row_view.setPrice( price );
			}else{
				row_view.setPrice( "Contacte al vendedor" );
			}
			// The republication date is used when non-empty; otherwise the creation date is shown.
			row_view.setDate(!anuncio.getFechaRepublicacion().equalsIgnoreCase("") ? anuncio
					.getFechaRepublicacion() : anuncio.getFechaCreacion());
			row_view.setImageAd(anuncio.getArchivo());
			
			row_view.setRowListener( rowItemListener );
			
			addView(row_view, lp_row);
			
			if (position < lastPos) {
				divider = new LinearLayout(getContext());
				divider.setBackgroundColor(color);
				addView(divider, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
			}
			
			
			
		}
		
		
	}
	
	public void setRowItemListener(AnunciosListSectionCallbacks rowItemListener) {
		this.rowItemListener = rowItemListener;
	}

	public List<Anuncio> getData() {
		return data;
	}
	
	
	
	
}
