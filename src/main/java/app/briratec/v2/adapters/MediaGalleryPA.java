/*
 * A pager adapter over a list of Media. An element with a non-empty type is shown as a
 * MediaGalleryView, and an element with an empty type as a page inflated from new_file_multimedia.
 * Both kinds of page share one click listener, which passes the page position for gallery views
 * and -1 for the other page. Gallery pages have any running image load cancelled when the pager
 * destroys them.
 */
package app.briratec.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.R;
import app.briratec.datamodels.Media;
import app.briratec.v2.interfaces.OnVPGalleryItemClickListener;

import java.util.List;

public class MediaGalleryPA extends PagerAdapter {

	List<Media> mediaSource = null;
	Context context;
	private OnVPGalleryItemClickListener listener;

	public MediaGalleryPA(Context context, List<Media> source, OnVPGalleryItemClickListener listener) {
		this.context = context;
		mediaSource = source;
		this.listener = listener;
	}

	private View.OnClickListener itemOCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener!=null && v.getClass().equals(MediaGalleryView.class))
				listener.OnItemClickListener(v, ((MediaGalleryView)v).getPosition());
			else if (listener!=null)
				listener.OnItemClickListener(v, -1);
		}
	};

	@Override
	public int getCount() {
		return mediaSource == null? 0 : mediaSource.size();
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Media item = mediaSource.get(position);

		View root_view;

		// equalsIgnoreCase against "" matches only the empty string, so any non-empty type,
		// whatever its case, gets a gallery view.
		if(!item.getType().equalsIgnoreCase("")) {
			MediaGalleryView igv = new MediaGalleryView(context);
			root_view = igv;
			igv.setOnClickListener(itemOCL);

			igv.setData(item);
			igv.setPosition(position);

			String url = item.getUrl();
			igv.setImage(url, item.getType(), item.isInternetFile());
			// The portada label is shown only when the element is marked as portada, and hidden
			// otherwise.
			igv.configPortada(item.isPortada());

			container.addView(root_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}else{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root_view = inflater.inflate(R.layout.new_file_multimedia, null);

			root_view.setOnClickListener(itemOCL);

			container.addView(root_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		return root_view;
	}
	
	@Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

	@Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
		if (object instanceof MediaGalleryView) {
			((MediaGalleryView) object).clearLoaders();
		}

		// The cast to ViewGroup holds for both kinds of page as long as the root of
		// new_file_multimedia is a ViewGroup.
		container.removeView((ViewGroup) object);
    }

}
