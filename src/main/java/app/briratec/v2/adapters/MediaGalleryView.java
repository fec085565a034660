/*
 * A gallery page that shows one Media element's image, plus a label that configPortada shows or
 * hides. setImage reuses the Media's cached thumbnail when there is one, and otherwise starts a
 * LoadImage task that calls back into this view. On success the bitmap is shown and saved as the
 * Media's thumbnail. On failure the no-image view replaces the loading indicator. setData must be
 * called before setImage, which reads the thumbnail from the data.
 */
package app.briratec.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.Media;
import app.briratec.v2.services.LoadImage;

@SuppressLint("InflateParams")
public class MediaGalleryView extends LinearLayout implements LoadImage.OnLoadImageCallback {

	private Media data;
	private int position;
	
	private LoadImage loadImage = null;

	public MediaGalleryView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View vista_root = inflater.inflate(R.layout.media_gallery_view, null);
	    
	    addView(
				vista_root,
				new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)getResources().getDimension(R.dimen.igv_height)
	    ) );
	}

	public Media getData() {
		return data;
	}

	public void setData(Media data) {
		this.data = data;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {		
		this.position = position;
	}
	
	public void setImage(String url_image, String type, boolean internetFile )
	{
		if( data.getThumbnail() != null )
		{
			// Calling OnImageLoaded here runs the same view updates as a finished load, so the
			// cached path and the loaded path end in the same visible state.
			OnImageLoaded(data.getThumbnail());
		}
		else{
			loadImage = new LoadImage(url_image, getContext());
			loadImage.setLoadImageCallback(this);

			// Only a video that is not an internet file takes its thumbnail from the local file
			// through the content resolver. Internet videos and all other types load from the URL.
			if( "type_video".equals(type) && !internetFile ){
				loadImage.setContentResolver(getContext().getContentResolver());
				loadImage.loadThumbnailFromVideoFile();
			} else {
				loadImage.loadImage();
			}
		}
	}
	
	public void showNoImage(){
		View image = findViewById(R.id.mgv_image);
		View loadingImage = findViewById(R.id.mgv_loading_image);
		View noImage = findViewById(R.id.mgv_no_image);
		
		loadingImage.setVisibility(GONE);
		image.setVisibility(GONE);
	    noImage.setVisibility(VISIBLE);
	}
	
	public void showImage(){
		View loadingImage = findViewById(R.id.mgv_loading_image);
		View noImage = findViewById(R.id.mgv_no_image);
		findViewById(R.id.mgv_image).setVisibility(VISIBLE);
		
		noImage.setVisibility(GONE);
		loadingImage.setVisibility(GONE);
	}

	@Override
	public void OnImageLoaded(Bitmap image) {
		((ImageView)findViewById(R.id.mgv_image)).setImageBitmap(image);
		data.setThumbnail(image);
		showImage();
	}

	public void configPortada(boolean isPortada){
		findViewById(R.id.mgv_lbl_portada).setVisibility(isPortada ? VISIBLE: GONE);
	}

	@Override
	public void OnImageDownloadFailed() {
		showNoImage();
	}
	
	public Bitmap getThumbnail(){
		return ((BitmapDrawable)((ImageView)findViewById(R.id.mgv_image)).getDrawable()).getBitmap();
	}

	public void clearLoaders(){
		// cancel(true) is sent only to a task that is still running, so a finished task, or one
		// never started because the thumbnail was cached, is left alone.
		if(loadImage!=null && loadImage.getStatus() == AsyncTask.Status.RUNNING){
			loadImage.cancel(true);
		}
	}
}
