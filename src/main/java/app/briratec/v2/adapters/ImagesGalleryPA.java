/*
 * A pager adapter that shows one ImagesGalleryView per Media element. It starts loading each
 * view's image when the pager creates the page, and cancels a load that is still running when the
 * page is destroyed. Clicks on all pages go through one shared listener, which reports the page
 * position to the supplied callback.
 */
package app.briratec.v2.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.datamodels.Media;
import app.briratec.v2.interfaces.OnVPGalleryItemClickListener;

import java.util.List;

public class ImagesGalleryPA extends PagerAdapter {

	List<Media> mediaSource = null;
	Context context;
	private OnVPGalleryItemClickListener listener;

	public ImagesGalleryPA(Context context, List<Media> source, OnVPGalleryItemClickListener listener) {
		this.context = context;
		mediaSource = source;
		this.listener = listener;
	}

	private View.OnClickListener itemOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view's stored position is passed only when the clicked view's class is exactly
			// ImagesGalleryView; any other view reports -1. When the listener is null, clicks are
			// ignored.
			if (listener!=null && v.getClass().equals(ImagesGalleryView.class))
				listener.OnItemClickListener(v, ((ImagesGalleryView)v).getPosition());
			else if (listener!=null)
				listener.OnItemClickListener(v, -1);
		}
	};

	@Override
	public int getCount() {
		// A null source counts as an empty pager.
		return mediaSource == null? 0 : mediaSource.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Media item = mediaSource.get(position);

		ImagesGalleryView igv = new ImagesGalleryView(context);
		igv.setOnClickListener(itemOCL);

		igv.setData(item);
		igv.setPosition(position);

		String url = item.getUrl();
		igv.setImage(url, item.getType(), item.isInternetFile() );

		container.addView(igv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return igv;
	}
	
	@Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so a page matches only its own
        // view.
        return view == o;
    }

	@Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
		if (object instanceof ImagesGalleryView) {
			((ImagesGalleryView) object).clearLoaders();
		}

		container.removeView((ViewGroup) object);
    }

}
