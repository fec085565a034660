/*
 * Builds a vertical list of category rows, one CategoriesListRowV2 per Categoria, with thin
 * colored dividers between them. Row and divider heights are read from dimension resources once,
 * at construction. setData clears the old children and rebuilds the list, attaching to each row
 * the listener that setRowItemListener stored.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Categoria;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;

import java.util.List;

public class CategoriesListLayoutV2 extends CustomListLayoutV2 {
	
	private ClasificadosSectionCallbacks rowItemListener;
	
	public CategoriesListLayoutV2(Context context) {
		super(context);
		
		initView(context);
	}
	
	public CategoriesListLayoutV2(Context context,AttributeSet attr) {
		super(context,attr);
		
		initView(context);
	}
	
	private int rowHeight = 0;
	private int dividerHeight = 0;
	LinearLayout.LayoutParams lp_row = null;
	
	private void initView(Context context) {
		Resources res = context.getResources();
		
		rowHeight = (int)res.getDimension(R.dimen.clrRowHeight);
		dividerHeight = (int)res.getDimension(R.dimen.clrDividerHeight);
		
		// Shared by every row; dividers get their own params with the divider height.
		lp_row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
	}
	
	public void setData(List<Categoria> data) {
		// Old rows are cleared first, so a null or empty list leaves the layout empty.
		removeAllViews();
		this.setOrientation(LinearLayout.VERTICAL);
		
		if(data != null && data.size() > 0) {
			setViews(data);	
		}
	}
	
	private void setViews(List<Categoria> data) {
		int size = data.size();
		int lastPos = size - 1;
		
		int color = getContext().getResources()
				.getColor(R.color.clrDivider);
		
		for(int i = 0;i<size;i++) {
			
			CategoriesListRowV2 row_view = new CategoriesListRowV2(getContext());
		
			row_view.setPosition(i);
			
			Categoria categoria = data.get(i);
			row_view.setRowData(categoria);
			row_view.setLabel(categoria.getNombre());
			
			// When online, a row loads its icon from the category's icon string; when offline, it
			// uses the category's stored bitmap.
			if(AppUtils.isInternetEnabled(getContext())) {
				row_view.setIcon(categoria.getIcono());	
			}
			else {
				row_view.setIcon(categoria.getIconoBmp());
			}
			
			String cantAnuncios = AppUtils.formatCantAnuncios(Integer.toString(categoria.getCantAnuncios()));
			
			row_view.setCantAnuncios(cantAnuncios);
			// The listener is read while rows are built, so setRowItemListener must be called
			// before setData for the rows to receive it.
			row_view.setRowListener(rowItemListener);
			
			this.addView(row_view,lp_row);
			
			// Dividers go only between rows, so three categories give row, divider, row, divider,
			// row.
			if(i < lastPos) {
				LinearLayout divider = new LinearLayout(getContext());
				divider.setBackgroundColor(color);
				this.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dividerHeight));			
			}
		}
	}
	
	public void setRowItemListener(ClasificadosSectionCallbacks rowItemListener) {
		this.rowItemListener = rowItemListener;
	}
}
