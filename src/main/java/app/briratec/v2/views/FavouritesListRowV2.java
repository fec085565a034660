/*
 * One favourites row inflated from a layout, showing title, price, date and image and forwarding
 * taps on its info area and its remove area to a FavouritesSectionCallbacks listener. setRowData
 * sets the status: any status other than 1, 2 or no data marks the row invalid and shows an
 * overlay, which blocks selection but not removal. setImageAd with a string starts a LoadImage
 * sized from dimension resources and gets the result through OnImageLoaded or
 * OnImageDownloadFailed. A loaded image is shown and also written in the background to the
 * app-private favourites directory under the ad's id. The context must be an I7C_mainV2, because
 * setStyle casts it.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.FavouritesSectionCallbacks;
import app.briratec.v2.services.LoadImage;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("InflateParams")
public class FavouritesListRowV2 extends LinearLayout implements LoadImage.OnLoadImageCallback {
	private FavouritesSectionCallbacks rowListener;
	private int position=0;
	private Anuncio row_data;
	private int imgWidth=0;
	private int imgHeight=0;
	/**
	 * Starts true and is only ever set to false, by handleStatus, so once a row is marked invalid
	 * it stays unselectable.
	 */
	boolean valid=true;
	
	public FavouritesListRowV2(Context context) {
        super(context);
        
        View vista_root = LayoutInflater.from(context).inflate(R.layout.favourites_list_row_v2, null);
        this.addView(vista_root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        this.findViewById(R.id.infoContainerFLR).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection needs both a listener and a valid status.
				if(rowListener!=null && valid){
					rowListener.onAnuncioSelected(row_data, position);
				}
			}});
        
        this.findViewById(R.id.removeContainerFLR).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removal checks only the listener, so rows with an unselectable status can still
				// be deleted.
				if(rowListener!=null)
					rowListener.onDeleteAnuncio(row_data);
			}});
        
        Resources res=context.getResources();
        // Target size in pixels that is passed to loadImageWithSize for the downloaded image.
        imgWidth=(int)res.getDimension(R.dimen.flrImageWidth);
        imgHeight=(int)res.getDimension(R.dimen.flrImageHeight);
        
        setStyle();
    }
	
	private void setStyle() {
		// Index 0 is used for title and date and index 1 for price, so the host's tfs array needs
		// at least two entries.
		Typeface[] tfs = ((I7C_mainV2) getContext()).tfs;
		((TextView)this.findViewById(R.id.titleFLR)).setTypeface(tfs[0]);
		((TextView)this.findViewById(R.id.priceFLR)).setTypeface(tfs[1]);
		((TextView)this.findViewById(R.id.dateFLR)).setTypeface(tfs[0]);
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public FavouritesSectionCallbacks getRowListener() {
		return rowListener;
	}

	public void setRowListener(FavouritesSectionCallbacks rowListener) {
		this.rowListener = rowListener;
	}

	public void setRowData(Anuncio row_data) {
		this.row_data = row_data;
		
		// -1 stands for a missing ad and is treated by handleStatus like a selectable status.
		int status=-1;
		if(row_data!=null)
			status=row_data.getStatus();
		
		handleStatus(status);
	}

	public Anuncio getRowData() {
		return row_data;
	}
	
	public void setImageAd(String icon) {
		ImageView iv=(ImageView)findViewById(R.id.imageFLR);
		// The loading placeholder stays until one of the LoadImage callbacks replaces it.
		iv.setImageResource(R.drawable.cargando_fotos);
		LoadImage li=new LoadImage(icon,getContext());
		li.setLoadImageCallback(this);
		li.loadImageWithSize(imgWidth,imgHeight);
	}
	
	public void setTitle(String title){
		CustomTextViewV2 titleRow = (CustomTextViewV2)findViewById(R.id.titleFLR);
		titleRow.setLinesLimit(2);
		titleRow.setText(title);
	}
	
	public void setPrice(String price){
		TextView priceRow = (TextView)findViewById(R.id.priceFLR);
		priceRow.setText(price);
	}
	
	public void setDate(String date){
		TextView dateRow = (TextView)findViewById(R.id.dateFLR);
		// A null date is shown as empty text.
		dateRow.setText(date!=null?date:"");
	}
	
	public void handleStatus(int status) {
		View statusDownContainer = findViewById(R.id.statusDownContainerFLR);
		
		// Statuses 1 and 2, or no data (-1), keep the row selectable
		if(status==1
				|| status==2
				|| status==-1)
			return;
		
		valid=false;
		
		// Nothing here hides the overlay again, so it stays visible once shown.
		statusDownContainer.setVisibility(View.VISIBLE);
	}
	
	public void setImageAd(Bitmap bmp) {
		ImageView iconRow = (ImageView)findViewById(R.id.imageFLR);
		// A null bitmap, for example an offline ad with no stored image, falls back to the camera
		// icon.
		if(bmp!=null)
			iconRow.setImageBitmap(bmp);
		else
			removeImageAd();
	}
	
	public void removeImageAd() {
		ImageView iconRow = (ImageView)findViewById(R.id.imageFLR);
		iconRow.setImageResource(R.drawable.camera_icon);
	}
	@Override
	public void OnImageLoaded(Bitmap image) {
		setImageAd(image);
		// The image is shown first; saving then runs on a background task so the UI thread is not
		// blocked by file writes.
		storeAdImage(image);
	}

	@Override
	public void OnImageDownloadFailed() {
		removeImageAd();
	}
	
	private void storeAdImage(Bitmap image) {
		AsyncTask<Bitmap, Integer, Boolean> task=new AsyncTask<Bitmap, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Bitmap... params) {
				Bitmap data=params[0];
				boolean ret=false;
				try{
					File favouritesDir=getContext().getDir("favourites", Context.MODE_PRIVATE);
			    	
			    	if(!favouritesDir.exists())
			    		favouritesDir.mkdir();
			    	
			    	// The file name is built from the ad id, and any earlier file with that name
			    	// is deleted so the new image replaces it.
			    	File imageFile=new File(favouritesDir,"fav_img_"+row_data.getId()+".jpg");
			    	if(imageFile.exists())
			    		imageFile.delete();
					
					FileOutputStream fOut = new FileOutputStream(imageFile);
					// The bitmap is compressed at quality 100 directly into the file stream.
					data.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					ret=true;
				}catch (Exception e) {
					// Any error is logged and the task returns false, leaving the on-screen image
					// unchanged.
					Log.e("i7c_mainv2","Error guardando imagen favorito :: "+e.getMessage());
				}
				return ret;
			}
			
			
		};
		
		task.execute(image);
	}
}
