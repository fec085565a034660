/*
 * Shows one ad as a clickable gallery tile. The constructor inflates the item layout and reads the
 * target image size from dimension resources. setAdImage shows a loading drawable and starts
 * LoadImage at that size. The callbacks either display the bitmap and then write it as a JPEG into
 * the main activity's LMV directory on a background task, or hide the image. setRowData must be
 * called before the image arrives, because both the click callback and the stored file name read
 * row_data.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;
import app.briratec.v2.services.LoadImage;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("InflateParams")
public class LoMasVistoGalleryRowV2 extends LinearLayout implements LoadImage.OnLoadImageCallback, View.OnClickListener{
	
	private int imgWidth = 0;
	private int imgHeight = 0;
	private Anuncio row_data;
	private ClasificadosSectionCallbacks listener;
	
	public LoMasVistoGalleryRowV2(Context context){
		super(context);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row_lmv = li.inflate(R.layout.lo_mas_visto_gallery_item, null);
		row_lmv.setOnClickListener(this);
		// The row is inflated with a null parent, so these layout params alone decide its size
		// inside this layout.
		this.addView(row_lmv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Resources res = context.getResources();
		// Dimensions come back in pixels as floats and are truncated, for example 120.6 becomes
		// 120.
		imgWidth = (int)res.getDimension(R.dimen.lmvImgWidth);
		imgHeight = (int)res.getDimension(R.dimen.lmvImgHeight);
	}

	public Anuncio getRowData() {
		return row_data;
	}

	public void setRowData(Anuncio row_data) {
		this.row_data = row_data;
	}

	public ClasificadosSectionCallbacks getListener() {
		return listener;
	}

	public void setListener(ClasificadosSectionCallbacks listener) {
		this.listener = listener;
	}

	public void setAdImage(String ad_image){
		((ImageView)this.findViewById(R.id.lmv_image)).setImageResource(R.drawable.cargando_fotos);
		LoadImage li = new LoadImage(ad_image, getContext());
		li.setLoadImageCallback(this);
		li.loadImageWithSize(imgWidth, imgHeight);
	}
	
	public void setAdImageBitmap(Bitmap bmp){
		ImageView imagen = (ImageView)this.findViewById(R.id.lmv_image);
		// A null bitmap is handled like a failed download, which hides the image instead of
		// leaving the loading drawable on screen.
		if(bmp!=null)
			imagen.setImageBitmap(bmp);
		else
			OnImageDownloadFailed();
	}
	
	@Override
	public void OnImageLoaded(Bitmap image) {
		setAdImageBitmap(image);
		// The image is shown before the save starts, so the write in storeAdImage never delays
		// what the user sees.
		storeAdImage(image);
	}

	@Override
	public void OnImageDownloadFailed() {
		ImageView imagen = (ImageView)this.findViewById(R.id.lmv_image);
		imagen.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(listener!=null)
			listener.onLMVGalleryItemClicked(row_data);
	}
	
	private void storeAdImage(final Bitmap image){
		
		new AsyncTask<Bitmap, Integer, Boolean>(){
			@Override
			protected Boolean doInBackground(Bitmap... params) {
				Bitmap data = params[0];
				boolean ret;
				try{
					
					// The context must be an I7C_mainV2. Any other context throws a
					// ClassCastException, which is caught below and logged, so the image is simply
					// not saved.
					I7C_mainV2 mainClass = ((I7C_mainV2)getContext());
					File lmvDir = mainClass.getDataProvider().getLMVDir();
					
					// There is one file per ad id, so loading the same ad again overwrites the
					// earlier file.
					File imageFile = new File(lmvDir, "LMV_img_" + row_data.getId()+".jpg");
					FileOutputStream fOut = new FileOutputStream(imageFile);
					data.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.close();
					ret = true;
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error guardando imagen LMV :: "+e.getMessage());
					ret = false;
				}
				return ret;
			}
		}.execute(image);
		
	}
	
}
