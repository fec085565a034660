/*
 * One ad row: it inflates the row layout, styles its three text views from the hosting activity's
 * typeface array, and shows title, price, date and a thumbnail. The thumbnail starts as a loading
 * placeholder while LoadImage fetches it at the row's image dimensions. This row is the load
 * callback, so it swaps in the bitmap, or a camera icon when the result is null or the download
 * fails. Clicking the inflated content reports the stored ad and its list position to the row
 * listener, if one is set.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.AnunciosListSectionCallbacks;
import app.briratec.v2.services.LoadImage;

@SuppressLint("InflateParams")
public class AdsListRowV2 extends LinearLayout implements View.OnClickListener,
		LoadImage.OnLoadImageCallback {

	/**
	 * Index of this row's ad in the list's data, set by the list as the row is built and reported
	 * back on click.
	 */
	private int position = 0;
	private AnunciosListSectionCallbacks rowListener;

	private Anuncio row_data;

	private int imgWidth = 0;
	private int imgHeight = 0;

	public AdsListRowV2(Context context) {
		super(context);

		// Inflated with no parent, then added as the single child filling this row; the click
		// listener sits on that child, so taps anywhere in the row reach onClick.
		View vista_root = LayoutInflater.from(context).inflate(
				R.layout.ads_list_row_v2, null);

		vista_root.setOnClickListener(this);

		this.addView(vista_root, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		Resources res = context.getResources();

		imgWidth = (int) res.getDimension(R.dimen.alrImageWidth);
		imgHeight = (int) res.getDimension(R.dimen.alrImageHeight);

		setStyle();

	}

	private void setStyle() {

		// The cast requires the context to be the main activity. Index 0 styles the title and
		// date, index 1 the price.
		Typeface[] tfs = ((I7C_mainV2) getContext()).tfs;

		TextView titleRow = (TextView) this.findViewById(R.id.titleALR);
		titleRow.setTypeface(tfs[0]);

		TextView priceRow = (TextView) this.findViewById(R.id.priceALR);
		priceRow.setTypeface(tfs[1]);

		TextView dateRow = (TextView) this.findViewById(R.id.dateALR);
		dateRow.setTypeface(tfs[0]);

	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public AnunciosListSectionCallbacks getRowListener() {
		return rowListener;
	}

	public void setRowListener(AnunciosListSectionCallbacks rowlistener) {
		this.rowListener = rowlistener;
	}

	public void setRowData(Anuncio row_data) {
		this.row_data = row_data;
	}

	public Anuncio getRowData() {
		return row_data;
	}

	/**
	 * Each call starts a new LoadImage, and the placeholder stays until one of the callbacks below
	 * replaces it.
	 */
	public void setImageAd(String icon) {

		ImageView iconRow = (ImageView) this.findViewById(R.id.imageALR);

		iconRow.setImageResource(R.drawable.cargando_fotos);

		// Obteniendo el icono del ad mediante su direccion
		LoadImage li = new LoadImage(icon, this.getContext());
		li.setLoadImageCallback(this);
		li.loadImageWithSize(imgWidth, imgHeight);
	}

	public void setTitle(String title) {
		CustomTextViewV2 titleRow = (CustomTextViewV2) this
				.findViewById(R.id.titleALR);
		titleRow.setLinesLimit(2);
		titleRow.setText(title);
	}

	public void setPrice(String price) {
		String s = price == null ? "" : price;
		CustomTextViewV3 priceRow = (CustomTextViewV3) this
				.findViewById(R.id.priceALR);
		priceRow.setLinesLimit(1);
		priceRow.setText(s);
	}

	public void setDate(String date) {

		TextView dateRow = (TextView) this.findViewById(R.id.dateALR);
		dateRow.setText(date == null ? "" : date);
	}

	public void setImageAd(Bitmap bmp) {

		ImageView iconRow = (ImageView) this.findViewById(R.id.imageALR);
		iconRow.setImageBitmap(bmp);
	}

	public void removeImageAd() {
		ImageView iconRow = (ImageView) this.findViewById(R.id.imageALR);
		iconRow.setImageResource(R.drawable.camera_icon);
	}

	@Override
	public void OnImageLoaded(Bitmap image) {

		if (image != null) {
			setImageAd(image);
		} else {
			removeImageAd();
		}

	}

	@Override
	public void OnImageDownloadFailed() {

		removeImageAd();
	}

	@Override
	public void onClick(View v) {

		if (rowListener != null)
			rowListener.onAnuncioSelected(row_data, position);

	}

}
