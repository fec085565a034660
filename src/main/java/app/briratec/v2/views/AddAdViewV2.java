package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.UserV2;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;

import java.util.ArrayList;

/**
 * vista para crear o editar un anuncio
 */
@SuppressLint("InflateParams")
public class AddAdViewV2 extends RelativeLayout implements MainClassMethods {

	/* members */
	public static final int MAV_ID_VIEW = 2;

	private UserV2 user;
	private Anuncio newAd;
	private String newMediaFilePath = "";
	private ArrayList<Media> galleryMediaSource = new ArrayList<Media>();
	private Categoria clasificacion;
	private MyAdsSectionCallbacks actionsListener;
	private int parentMAVIdView = -1;
	private int displayedSection = 0;

	public AddAdViewV2(Context context) {
		super(context);
		initView(context);
	}

	public AddAdViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.add_ad_view_v2, this, true);
	}

	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2) getContext();
	}

	public void initLayout(UserV2 user, Anuncio anuncio, int parentMAVIdView) {
		this.user = user;
		this.parentMAVIdView = parentMAVIdView;
		this.newAd = anuncio;
	}

	public void OnMediaSaved(String type, Anuncio anuncio) {
	}

	public void onBackPressed() {
		displayedSection = 0;
	}

	public int getDisplayedSection() {
		return displayedSection;
	}

	public int getParentMAVIdView() {
		return parentMAVIdView;
	}

	public void setActionsListener(MyAdsSectionCallbacks actionsListener) {
		this.actionsListener = actionsListener;
	}

	public void setUser(UserV2 user) {
		this.user = user;
	}

	public Anuncio getNewAd() {
		return newAd;
	}
	public void setNewAd(Anuncio newAd) {
		this.newAd = newAd;
	}

	public String getNewMediaFilePath() {
		return newMediaFilePath;
	}
	public void setNewMediaFilePath(String newMediaFilePath) {
		this.newMediaFilePath = newMediaFilePath;
	}

	public ArrayList<Media> getGalleryMediaSource() {
		return galleryMediaSource;
	}
	public void setGalleryMediaSource(ArrayList<Media> galleryMediaSource) {
		this.galleryMediaSource = galleryMediaSource;
	}

	public Categoria getClasificacion() {
		return clasificacion;
	}
	public void setClasificacion(Categoria clasificacion) {
		this.clasificacion = clasificacion;
	}
}
