/*
 * Builds a vertical stack of favourite-ad rows from a list, one FavouritesListRowV2 per entry with
 * a coloured divider between neighbouring rows. setData clears every child before rebuilding, so
 * repeated calls replace the list instead of appending to it. Row and divider heights are read
 * once from dimension resources at construction. The row listener is copied into each row as it is
 * created, so setRowItemListener must run before setData for the rows to report taps.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.FavouritesSectionCallbacks;

import java.util.List;

public class FavouritesListLayoutV2 extends CustomListLayoutV2 {
	private int rowHeight=0;
	private int dividerHeight=0;
	/**
	 * A single LayoutParams instance is reused for every row, so all rows share the full width and
	 * the same resource height.
	 */
	private LinearLayout.LayoutParams lp_row=null;
	private FavouritesSectionCallbacks rowItemListener;
	
	/**
	 * Holds the last list passed to setData, null included, so getData returns exactly what is
	 * shown.
	 */
	private List<Anuncio> data=null;
	
	public FavouritesListLayoutV2(Context context) {
		super(context);
		initView(context);
	}
	public FavouritesListLayoutV2(Context context, AttributeSet attr) {
		super(context,attr);
		initView(context);
	}
	
	private void initView(Context context) {
		Resources res=context.getResources();
		rowHeight=(int)res.getDimension(R.dimen.flrRowHeight);
		dividerHeight=(int)res.getDimension(R.dimen.flrDividerHeight);
		lp_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				rowHeight);
	}
	
	public void setData(List<Anuncio> data){
		// Children are removed before the empty check, so null or empty input leaves the layout
		// blank instead of keeping old rows.
		this.removeAllViews();
		this.data=data;
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		if(data==null || data.size()<=0)
			return ;
		
		setViews(data, 0);
	}
	
	private void setViews(List<Anuncio> data,int startIndex) {
		int size=data.size();
		// Used to skip the divider after the final row: three ads give rows 0, 1 and 2 with
		// dividers after 0 and 1, five children in all.
		int lastPos=size-1;
		
		int color=getContext().getResources().getColor(R.color.flrDivider);
		
		// Connectivity is checked once per rebuild, so every row uses the same image source: the
		// remote file when online, the stored bitmap when offline.
		boolean isInternetEnabled=AppUtils.isInternetEnabled(getContext());
		
		for(int position=startIndex;position<size;position++){
			FavouritesListRowV2 row_view=new FavouritesListRowV2(getContext());
			// The index into data is kept on the row and returned in its selection callback.
			row_view.setPosition(position);
			
			Anuncio anuncio=data.get(position);
			
			row_view.setRowData(anuncio);
			
			row_view.setTitle(anuncio.getTitulo());
			
			String price=anuncio.getPrecio();
			// An empty price is replaced by a fixed message so the price field is never blank.
			if(!price.equalsIgnoreCase(""))
				row_view.setPrice(price);
			else
				row_view.setPrice("Contacte al vendedor");
			
			String date;
			// The republication date wins whenever it is non-empty; otherwise the creation date is
			// shown.
			if(!anuncio.getFechaRepublicacion().equalsIgnoreCase(""))
				date=anuncio.getFechaRepublicacion();
			else
				date=anuncio.getFechaCreacion();
			row_view.setDate(date);
			
			if(isInternetEnabled){
				row_view.setImageAd(anuncio.getArchivo());
			}else{
				row_view.setImageAd(anuncio.getArchivoBmp());
			}
			
			row_view.setRowListener(rowItemListener);
			
			this.addView(row_view,lp_row);
			
			if(position<lastPos){
				LinearLayout divider=new LinearLayout(getContext());
				divider.setBackgroundColor(color);
				this.addView(divider,new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						dividerHeight));
			}
		}
	}

	public void setRowItemListener(FavouritesSectionCallbacks rowListener) {
		this.rowItemListener=rowListener;
	}

	public List<Anuncio> getData() {
		return data;
	}
}
