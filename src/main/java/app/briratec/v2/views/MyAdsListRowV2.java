/*
 * Shows one ad as a clickable row with title, date, colored status label and image, and forwards
 * clicks with the stored ad and its list position to the row listener. The image slot first shows
 * a loading drawable, then asks LoadImage for a bitmap sized from dimension resources. The result
 * arrives through OnImageLoaded or OnImageDownloadFailed: a bitmap replaces the placeholder, and a
 * null bitmap or a failure shows a camera icon instead. The constructor casts the context to
 * I7C_mainV2 to get its typefaces, so the row can only be built with that context.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;
import app.briratec.v2.services.LoadImage;

@SuppressLint("InflateParams")
public class MyAdsListRowV2 extends LinearLayout implements View.OnClickListener, LoadImage.OnLoadImageCallback{

    private Anuncio row_data=null;
    private int position=0;
    private MyAdsSectionCallbacks rowListener;
    /**
     * Target size in pixels passed to loadImageWithSize.
     */
    private int imgWidth=0, imgHeight=0;


    public MyAdsListRowV2(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent, so the root's own layout params are replaced by the
        // MATCH_PARENT params given to addView below.
        View vista_root = inflater.inflate(R.layout.my_ads_list_row, null);
        // The listener sits on the inflated child, which fills the row, so taps on the row reach
        // onClick.
        vista_root.setOnClickListener(this);
        addView(vista_root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Resources res = context.getResources();
        imgWidth = (int)res.getDimension(R.dimen.malrImageWidth);
        imgHeight = (int)res.getDimension(R.dimen.malrImageHeight);
        setStyle();
    }

    private void setStyle(){
        // Throws ClassCastException if the context is not an I7C_mainV2; only the first typeface
        // is used, for both title and date.
        Typeface[] tfs = ((I7C_mainV2) getContext()).tfs;
        ((TextView)findViewById(R.id.titleMALR)).setTypeface(tfs[0]);
        ((TextView)findViewById(R.id.dateMALR)).setTypeface(tfs[0]);
    }

    public void setRowData(Anuncio row_data){
        this.row_data = row_data;
    }

    public Anuncio getRowData() {
        return row_data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public MyAdsSectionCallbacks getRowListener() {
        return rowListener;
    }

    public void setRowListener(MyAdsSectionCallbacks rowlistener) {
        this.rowListener = rowlistener;
    }

    public void setImageAd(String icon){
        ImageView iconRow = (ImageView) findViewById(R.id.imageMALR);
        // The loading drawable stays visible until one of the LoadImage callbacks replaces it.
        iconRow.setImageResource(R.drawable.cargando_fotos);

        LoadImage li = new LoadImage(icon, this.getContext());
        li.setLoadImageCallback(this);
        li.loadImageWithSize(imgWidth, imgHeight);
    }

    public void setDate(String date){
        TextView dateRow = (TextView)findViewById(R.id.dateMALR);
        dateRow.setText(date);
    }

    public void setTitle(String title){
        CustomTextViewV2 titleRow = (CustomTextViewV2) findViewById(R.id.titleMALR);
        titleRow.setLinesLimit(2);
        titleRow.setText(title);
    }

    public void setStatus(int status) {
        CustomTextViewV3 statusLblMALR = (CustomTextViewV3) findViewById(R.id.statusLblMALR);
        statusLblMALR.setLinesLimit(1);

        // The -1 and 0 defaults cover unknown codes: status 5, for example, leaves the label text
        // unchanged and sets a fully transparent background.
        int text = -1;
        int color = 0;

        switch (status){
            case -1:// borrador
                text = R.string.malr_status_not_published;
                color = 0xfff7931a;
                break;
            case 0:// En revision
                text = R.string.malr_status_review;
                color = 0xffcbcb30;
                break;
            case 1:// activo
                text = R.string.malr_status_published;
                color = 0xff055e30;
                break;
            case 2:// Republicado
                text = R.string.malr_status_republished;
                color = 0xff243875;
                break;
            // Code 8 shares the not-published label and color with -1.
            case 8:
                text = R.string.malr_status_not_published;
                color = 0xfff7931a;
                break;
            case 7:// Suspendido
                text = R.string.malr_status_suspended;
                color = 0xff4f4f4f;
                break;
            case 99:// Cancelado
                text = R.string.malr_status_cancelled;
                color = 0xffe7252c;
                break;
        }

        if( text!=-1 ) {
            statusLblMALR.setText(text);
        }

        statusLblMALR.setBackgroundColor(color);

        DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());

        // Only screens 320 pixels wide or narrower get this size; the value scales with density,
        // so density 2.0 passes 28.
        if(dm.widthPixels <= 320) {
            statusLblMALR.setTextSize(14 * dm.density);
        }
    }

    public void setImageAd(Bitmap bmp){
        ImageView iconRow = (ImageView) findViewById(R.id.imageMALR);
        iconRow.setImageBitmap(bmp);
    }

    public void removeImageAd(){
        ImageView iconRow = (ImageView) findViewById(R.id.imageMALR);
        iconRow.setImageResource(R.drawable.camera_icon);
    }

    @Override
    public void OnImageLoaded(Bitmap image) {
        // A null bitmap is handled like a failed download.
        if(image!=null) {
            setImageAd(image);
        }else{
            removeImageAd();
        }
    }

    @Override
    public void OnImageDownloadFailed() {
        removeImageAd();
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks are ignored; row_data is null if setRowData was never called.
        if(rowListener!=null)
            rowListener.onAnuncioSelected(row_data,position);
    }
}
