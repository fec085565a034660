/*
 * A gallery page that shows one Media element's image. It uses the element's cached thumbnail when
 * there is one, and otherwise starts a LoadImage task. The task calls back into this view, which
 * puts the bitmap into the image view, saves it on the Media as its thumbnail, and swaps the
 * loading indicator for the image. On failure it shows the no-image view instead. setData must be
 * called before setImage, because setImage reads the thumbnail from the data.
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
public class ImagesGalleryView extends LinearLayout implements LoadImage.OnLoadImageCallback {

	private Media data;
	private int position;
	
	private LoadImage loadImage = null;

	public ImagesGalleryView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View vista_root = inflater.inflate(R.layout.images_gallery_view, null);
	    
	    addView(
				vista_root,
				new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)getResources().getDimension(R.dimen.igv_height)
	    ) );
	}
	/**
	 * @return the data
	 */
	public Media getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(Media data) {
		this.data = data;
	}
	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}
	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {		
		this.position = position;
	}
	
	/**
	 * The cached path calls OnImageLoaded directly, which stores the same bitmap back on the
	 * Media. A local video, meaning type "type_video" and not an internet file, gets a thumbnail
	 * read from the video through the content resolver. Everything else, internet videos included,
	 * loads from the URL.
	 */
	public void setImage(String url_image, String type, boolean internetFile )
	{
		if( data.getThumbnail() != null )
		{
			OnImageLoaded(data.getThumbnail());
		}
		else{
			loadImage = new LoadImage(url_image, getContext());
			loadImage.setLoadImageCallback(this);

			if( "type_video".equals(type) && !internetFile ){
				loadImage.setContentResolver(getContext().getContentResolver());
				loadImage.loadThumbnailFromVideoFile();
			} else {
				loadImage.loadImage();
			}
		}
	}
	
	public void showNoImage(){
		View image = findViewById(R.id.igv_image);
		View loadingImage = findViewById(R.id.igv_loading_image);
		View noImage = findViewById(R.id.igv_no_image);
		
		loadingImage.setVisibility(GONE);
		image.setVisibility(GONE);
	    noImage.setVisibility(VISIBLE);
	}
	
	public void showImage(){
		View loadingImage = findViewById(R.id.igv_loading_image);
		View noImage = findViewById(R.id.igv_no_image);
		findViewById(R.id.igv_image).setVisibility(VISIBLE);
		
		noImage.setVisibility(GONE);
		loadingImage.setVisibility(GONE);
	}

	@Override
	public void OnImageLoaded(Bitmap image) {
		((ImageView)findViewById(R.id.igv_image)).setImageBitmap(image);
		data.setThumbnail(image);
		showImage();
	}

	@Override
	public void OnImageDownloadFailed() {
		showNoImage();
	}
	
	public Bitmap getThumbnail(){
		return ((BitmapDrawable)((ImageView)findViewById(R.id.igv_image)).getDrawable()).getBitmap();
	}

	public void clearLoaders(){
		// Only a task that is still running is cancelled, with interruption. A finished task, or
		// one that was never started because the thumbnail was cached, is left as it is.
		if(loadImage!=null && loadImage.getStatus() == AsyncTask.Status.RUNNING){
			loadImage.cancel(true);
		}
	}
}
