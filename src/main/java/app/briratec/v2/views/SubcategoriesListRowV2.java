/*
 * Single clickable row for a subcategory. It inflates its layout, applies the host activity's
 * first typeface to both labels, and holds the subcategory with its list index. A tap on the row
 * passes that data and index to the listener, if one is set.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Subcategoria;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;

@SuppressLint("InflateParams")
public class SubcategoriesListRowV2 extends LinearLayout implements View.OnClickListener
{ 
	/**
	 * Index in the parent list, set by SubcategoriesListLayoutV2 and sent back unchanged on click.
	 */
	private int position = 0;
	
	private Subcategoria row_data;
	private ClasificadosSectionCallbacks rowListener;
	
	public SubcategoriesListRowV2(Context context)
	{
		super(context);
		
		LayoutInflater li = LayoutInflater.from(context);
        View vista_root = li.inflate(R.layout.subcategories_list_row_v2, null);
        
        // The click listener is on the inflated root, which fills this row, so the whole row area
        // responds.
        vista_root.setOnClickListener(this);
        
        this.addView(vista_root, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        setStyle();
	}
	
	private void setStyle()
	{
		// Requires the context to be an I7C_mainV2 whose tfs array holds at least one typeface.
		Typeface[] tfs = ((I7C_mainV2)getContext()).tfs;
		
		TextView labelRow = (TextView)findViewById(R.id.labelSCLR);
		labelRow.setTypeface(tfs[0]);
		
		TextView cantAnunciosRow = (TextView)findViewById(R.id.cantAnunciosSCLR);
		cantAnunciosRow.setTypeface(tfs[0]);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public ClasificadosSectionCallbacks getRowListener() {
		return rowListener;
	}

	public void setRowListener(ClasificadosSectionCallbacks rowlistener) {
		this.rowListener = rowlistener;
	}

	public void setRowData(Subcategoria row_data) {
		this.row_data = row_data;
	}

	public Subcategoria getRowData() {
		return row_data;
	}

	public void setLabel(String label)
	{
		TextView labelRow = (TextView)findViewById(R.id.labelSCLR);
		labelRow.setText(label);
	}
	
	public void setCantAnuncios(String cantAnuncios)
	{
		TextView cantAnunciosRow = (TextView)findViewById(R.id.cantAnunciosSCLR);
		// Wrapped in parentheses, so a count string 12 shows as (12).
		cantAnunciosRow.setText("(" + cantAnuncios + ")");
	}
	
	@Override
	public void onClick(View v)
	{
        // Without a listener the tap is ignored; row_data is null if setRowData was never called.
        if ( rowListener != null )
        {
            rowListener.onSubcategoriaSelected(row_data, position);
        }
	}
}
