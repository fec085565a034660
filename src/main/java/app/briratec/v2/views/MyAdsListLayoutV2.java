/*
 * Builds a vertical list of ad rows, one per Anuncio, with a thin colored divider between
 * neighbouring rows but none after the last. Row and divider heights are read from dimension
 * resources once, at construction. setData clears every existing child before rebuilding, so each
 * call replaces the list rather than appending to it. Each row receives the listener when it is
 * created, so setRowItemListener must be called before setData for the rows to report clicks.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;

import java.util.List;

public class MyAdsListLayoutV2 extends CustomListLayoutV2{

    private List<Anuncio> data;
    private MyAdsSectionCallbacks rowItemListener;
    private int rowHeight=0;
    private int dividerHeight=0;
    /**
     * Built once in initView and shared by every row added in setViews.
     */
    private LinearLayout.LayoutParams lp_row=null;

    public MyAdsListLayoutV2(Context context) {
        super(context);
        initView(context);
    }

    public MyAdsListLayoutV2(Context context, AttributeSet attr){
        super(context,attr);
        initView(context);
    }

    private void initView(Context context){
        Resources res = context.getResources();
        rowHeight = (int)res.getDimension(R.dimen.malrRowHeight);
        dividerHeight = (int)res.getDimension(R.dimen.malrDividerHeight);
        lp_row = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
    }

    public void setData(List<Anuncio> data){
        removeItemsFromList();
        this.data = data;
        setOrientation(VERTICAL);

        // A null or empty list leaves the layout empty, but it is still stored and returned by
        // getData.
        if(data!=null && data.size()>0) {
            setViews(data);
        }
    }

    private void setViews(List<Anuncio> data){
        int size = data.size();
        int lastPos = size - 1;
        // Resolved once per rebuild and reused for every divider.
        int color = getContext().getResources().getColor(R.color.malrDivider);

        for(int position=0; position < size; position++){
            // The row's constructor needs a context it can cast to I7C_mainV2.
            MyAdsListRowV2 row_view = new MyAdsListRowV2(getContext());
            row_view.setPosition(position);

            Anuncio anuncio = data.get(position);
            row_view.setRowData(anuncio);
            row_view.setTitle( anuncio.getTitulo());
            row_view.setDate(anuncio.getFechaCreacion());
            row_view.setStatus(anuncio.getStatus());
            row_view.setImageAd(anuncio.getArchivo());
            row_view.setRowListener(rowItemListener);

            addView(row_view, lp_row);

            // Dividers go only between rows: three ads give three rows and two dividers, five
            // children in all.
            if(position < lastPos) {
                LinearLayout divider = new LinearLayout(getContext());
                divider.setBackgroundColor(color);

                addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
            }
        }
    }

    public void setRowItemListener(MyAdsSectionCallbacks rowItemListener) {
        this.rowItemListener = rowItemListener;
    }

    public List<Anuncio> getData() {
        return data;
    }

    public void removeItemsFromList() {
        this.removeAllViews();
    }
}
