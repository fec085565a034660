/*
 * Builds a vertical list of subcategory rows inside a CustomListLayoutV2, one
 * SubcategoriesListRowV2 per item, separated by thin colored dividers. Row and divider heights
 * come from dimension resources read once at construction. setData rebuilds every child from
 * scratch and wires each row to the listener set beforehand.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Subcategoria;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;

import java.util.List;

public class SubcategoriesListLayoutV2 extends CustomListLayoutV2
{
	/**
	 * Handed to each row when it is built, so it must be set before setData; changing it later
	 * does not reach rows already built.
	 */
	private ClasificadosSectionCallbacks rowItemListener;
	
	private int rowHeight = 0;
	private int dividerHeight = 0;

    /**
     * One params instance, full width with the fixed row height, reused for every row.
     */
    LinearLayout.LayoutParams lp_row = null;
	
	public SubcategoriesListLayoutV2(Context context) {
		super(context);
		initView(context);
	}
	
	 public SubcategoriesListLayoutV2(Context context, AttributeSet attr)
	 {
		super(context, attr);
		initView(context);
	 }

	private void initView(Context context)
	{
		Resources res = context.getResources();
		
		rowHeight =  (int)res.getDimension(R.dimen.clrRowHeight);
		dividerHeight =  (int)res.getDimension(R.dimen.clrDividerHeight);

        lp_row = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
	}
	
	public void setData(List<Subcategoria> data)
	{
		// Old children are always removed first, so a null or empty list leaves the layout empty.
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		
		if ( data != null )
		{
			 if ( data.size() > 0 )
			 {
				 setViews(data);
			 }
		}
	}
	
	private void setViews(List<Subcategoria> data)
	{
		int size = data.size();
		// Dividers go only between rows: 3 items give 3 rows and 2 dividers, with none after the
		// last row.
		int lastPos = size - 1;

		int color = getContext().getResources().getColor(R.color.clrDivider);

		LinearLayout divider;
		
		SubcategoriesListRowV2 row_view;
		Subcategoria subcategoria;
		
		for ( int i = 0; i < size; i++ )
		{
			row_view = new SubcategoriesListRowV2(getContext());

            row_view.setPosition(i);

            subcategoria = data.get(i);
			row_view.setRowData(subcategoria);

			row_view.setLabel(subcategoria.getNombre());

			// The first row shows no ad count; every later row shows its count formatted by
			// AppUtils.
			if ( i > 0 )
			{
				String cantAnuncios = AppUtils.formatCantAnuncios(
                        Integer.toString(subcategoria.getCantAnuncios()));
				row_view.setCantAnuncios(cantAnuncios);
			}
			
			row_view.setRowListener(rowItemListener);
			
			this.addView(row_view, lp_row);
			
			if ( i < lastPos )
			{
				divider = new LinearLayout(getContext());
                divider.setBackgroundColor(color);
				this.addView(divider,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
			}
		}
	}
	
	public void setRowItemListener(
			ClasificadosSectionCallbacks rowItemListener) {
		this.rowItemListener = rowItemListener;
	}
}
