/*
 * Shows one category row with a label, an ad count and an icon, and reports clicks to a listener
 * along with the stored category and position. The string form of setIcon shows a loading
 * placeholder and asks LoadImage for an image sized by a dimension resource. The result comes back
 * to OnImageLoaded, which shows it and writes it to the app's private offline_files directory on a
 * background task, or to OnImageDownloadFailed, which hides the icon. The bitmap form of setIcon
 * shows the bitmap directly and hides the icon when it is null.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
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
import app.briratec.datamodels.Categoria;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;
import app.briratec.v2.services.LoadImage;

import java.io.File;
import java.io.FileOutputStream;

@SuppressLint("InflateParams")
public class CategoriesListRowV2 extends LinearLayout implements View.OnClickListener,LoadImage.OnLoadImageCallback {
	
	private int position = 0;
	private ClasificadosSectionCallbacks rowListener; //listener de click por cada fila
	private Categoria row_data;
	
	private int imgSize = 0;
	
	public CategoriesListRowV2(Context context) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout's own root params are dropped and replaced by
		// MATCH_PARENT ones below; the click listener sits on this inner root.
		View vista_root = inflater.inflate(R.layout.categories_list_row_v2,null);
		vista_root.setOnClickListener(this);
		
		this.addView(vista_root,new LayoutParams(LayoutParams.MATCH_PARENT, 
												LayoutParams.MATCH_PARENT));
		
		imgSize = (int)context.getResources().getDimension(R.dimen.clrImgSize);
		
		setStyle();
	}
	
	private void setStyle() {
		// Requires an I7C_mainV2 context whose tfs array holds at least one typeface.
		I7C_mainV2 main = (I7C_mainV2)getContext();
		
		Typeface[] tfs = main.tfs;
		
		TextView labelRow = (TextView)findViewById(R.id.labelCLR);
		labelRow.setTypeface(tfs[0]);
		
		TextView cantAnuncios = (TextView)findViewById(R.id.cantAnunciosCLR);
		cantAnuncios.setTypeface(tfs[0]);
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public ClasificadosSectionCallbacks getRowListener() {
		return rowListener;
	}
	
	public void setRowListener(ClasificadosSectionCallbacks rowlistener) {
		this.rowListener = rowlistener;
	}
	
	public void setRowData(Categoria row_data) {
		this.row_data = row_data;
	}
	
	public Categoria getRowData() {
		return row_data;
	}
	
	public void setIcon(String icon) {
		
		ImageView iconRow = (ImageView)findViewById(R.id.iconCLR);
		// The placeholder stays until one of the load callbacks replaces it or hides the icon.
		iconRow.setImageResource(R.drawable.cargando_fotos);

		LoadImage li = new LoadImage(icon,getContext()); 
		li.setLoadImageCallback(this);
		li.loadImageWithSize(imgSize, imgSize);
	}
	
	public void setLabel(String label) {
		TextView labelRow = (TextView)findViewById(R.id.labelCLR);
		labelRow.setText(label);
	}
	
	public void setCantAnuncios(String cantAnuncios) {
		TextView cantAnunciosRow = (TextView)findViewById(R.id.cantAnunciosCLR);
		// Wraps the count in parentheses, so "12" shows as (12).
		cantAnunciosRow.setText("("+cantAnuncios+")");
	}
	
	public void setIcon(Bitmap bmp) {
		ImageView iconRow = (ImageView)findViewById(R.id.iconCLR);
		
		if(bmp != null) {
			iconRow.setImageBitmap(bmp);
		}
		else {
			removeIcon();
		}
	}
	
	public void removeIcon() {
		ImageView iconRow = (ImageView)findViewById(R.id.iconCLR);
		// GONE also removes the icon's space from the row.
		iconRow.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		
		if(rowListener != null) {
			// Passes whatever setRowData and setPosition last stored, even a null category.
			this.rowListener.onCategoriaSelected(row_data,this.position);	
		}
	}
	@Override
	public void OnImageLoaded(Bitmap image) {
		this.setIcon(image);
		// Every loaded image is also written to disk, after it is shown.
		storeIconImage(image);
	}
	
	@Override
	public void OnImageDownloadFailed() {
		removeIcon();
	}
	
	private void storeIconImage(final Bitmap image) {
		new AsyncTask<Bitmap, Integer, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Bitmap... params) {
				
				Bitmap data = params[0];
				boolean ret = false;
				
				try {
					File dataDir = getContext().getDir("offline_files", Context.MODE_PRIVATE);
					
					if(!dataDir.exists()) {
						dataDir.mkdir();
					}
					
					// There is one file per category id, for example id 7 gives icon_cat_7.jpg. A
					// file that already exists is kept and not overwritten.
					File imageFile = new File(dataDir,"icon_cat_"+row_data.getId()+".jpg");
					
					if(!imageFile.exists()) {
						FileOutputStream fOut = new FileOutputStream(imageFile);
						
						data.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.close();						
					}
					// The result is true both when the file was written and when it already
					// existed.
					ret = true;
				}
				catch(Exception e) {
					// Failures are only logged and the result stays false, so the row still shows
					// the image.
					Log.e("i7c_mainv2","Error guardando icon image categoria :: "+e.getMessage());
				}
				
				return ret;
			}
		}.execute(image);
	}
	
}
