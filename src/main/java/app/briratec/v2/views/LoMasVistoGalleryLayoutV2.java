/*
 * Horizontal gallery of ads: a HorizontalScrollView inflated from a layout, whose inner container
 * receives one LoMasVistoGalleryRowV2 per ad. When a touch ends, the scroll snaps so that the row
 * under the middle of the view is centred. setData rebuilds the rows; when online it first deletes
 * the directory returned by getLMVDir and the rows load images from their remote files, while
 * offline rows use stored bitmaps. The listener is copied into each row at build time, so it must
 * be set before setData.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;

import java.io.File;
import java.util.List;

@SuppressLint("InflateParams")
public class LoMasVistoGalleryLayoutV2 extends LinearLayout {
	private LinearLayout.LayoutParams rowLP=null;
	private HorizontalScrollView galleryScroll;
	private LinearLayout galleryContainer;
	private ClasificadosSectionCallbacks listener;
	
	public LoMasVistoGalleryLayoutV2(Context context) {
		super(context);
		initView(context);
	}
	
	public LoMasVistoGalleryLayoutV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		// One wrap-content LayoutParams instance is shared by every row.
		rowLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		galleryScroll = (HorizontalScrollView) inflater.inflate(
				R.layout.horizontal_scroll_view, null);
		galleryContainer = (LinearLayout) galleryScroll
				.findViewById(R.id.hsv_mainContainer);
		galleryScroll.setSmoothScrollingEnabled(true);
		// On release, center the row lying under the middle of the scroll view
		galleryScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Worked case: scrollX 300 and width 400 give centre 500; a row with left 450 and
				// width 200 contains it, so the scroll moves by (100 + 450) - 500 = 50 and the
				// row's centre 550 ends up in the middle.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					int center = (galleryScroll.getScrollX() + (galleryScroll
							.getWidth() / 2));
					LinearLayout linearLayout = (LinearLayout) findViewById(R.id.hsv_mainContainer);
					int childrenNum = linearLayout.getChildCount();
					for (int i = 0; i < childrenNum; i++) {
						View v = linearLayout.getChildAt(i);
						// An exact class match skips any other kind of child in the container,
						// subclasses included.
						if (v.getClass() == LoMasVistoGalleryRowV2.class) {
							int viewLeft = v.getLeft();
							int viewWidth = v.getWidth();
							if (center >= viewLeft && center <= viewLeft + viewWidth) {
								galleryScroll.smoothScrollBy((viewWidth / 2 + viewLeft)
										- center, 0);
								break;
							}
						}
					}
				}
				// Returning false lets the scroll view still handle the event itself, so normal
				// scrolling and flinging keep working before the snap.
				return false;
			}
		});
		
		this.addView(galleryScroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setData(List<Anuncio> listAnunciosLMV) {
		boolean isInternetEnabled=AppUtils.isInternetEnabled(getContext());
		
		// Old rows are removed before the rebuild, so each call replaces the gallery.
		galleryContainer.removeAllViews();
		if(isInternetEnabled){
			try{
				File lmvDir=((I7C_mainV2)getContext()).getDataProvider().getLMVDir();
				// Any failure while clearing the directory is logged and does not stop the rows
				// from being built.
				AppUtils.deleteRecursiveDir(lmvDir);
			}catch (Exception e) {
				Log.e("i7c_mainv2","Error al limpiar directorio de lmv :: "+e.getMessage());
			}
		}
		
		for(Anuncio anuncio:listAnunciosLMV){
			LoMasVistoGalleryRowV2 row=new LoMasVistoGalleryRowV2(getContext());
			row.setRowData(anuncio);
			
			// The connectivity check made once at the start decides the image source for every row
			// in this rebuild.
			if(isInternetEnabled)
				row.setAdImage(anuncio.getArchivo());
			else
				row.setAdImageBitmap(anuncio.getArchivoBmp());
			
			row.setListener(listener);
			
			galleryContainer.addView(row, rowLP);
		}
	}

	public void setOnLMVItemClickedListener(ClasificadosSectionCallbacks listener){
		this.listener = listener;
	}
}
