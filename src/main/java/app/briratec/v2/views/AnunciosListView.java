/*
 * Hosts the ad screens in a ViewFlipper: child 0 shows the ads list and child 1 shows a single ad.
 * The set methods switch the flipper first, and they fill the chosen child and keep the value in a
 * field only when the request or ad is non-null. When an ad is picked in the list,
 * onAnuncioSelected opens it with this list's fragment ID as its parent and sends an analytics
 * event. The back buttons and onBackPressed use that parent ID to choose between returning to the
 * list and asking the main class for the parent fragment.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.v2.fragments.AnunciosListViewFragment;
import app.briratec.v2.interfaces.AnunciosListSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.utils.ProjectUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class AnunciosListView extends RelativeLayout implements MainClassMethods,AnunciosListSectionCallbacks {
	
	private ViewFlipper mainContainer;
	public static final int TYPE_UNDEFINED_VIEW = 0;
	public static final int TYPE_LIST_VIEW = 1;
	public static final int TYPE_INDIVIDUAL_VIEW = 2;
	public static final int TYPE_FROM_SEARCH = 3;
	private ResultAnunciosRequest resultAnunciosRequest = null;
	private Anuncio anuncio = null; //anuncio que se mostrará en la vista individual
	
	public AnunciosListView(Context context) {
		super(context);
		
		initView(context);
	}
	
	@Override
	public I7C_mainV2 getMainClass() {
		// The cast requires this view to be created with an I7C_mainV2 context; any other context
		// throws ClassCastException here and in every caller.
		return (I7C_mainV2)getContext();
	}
	
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, so that addView can give it the project's root layout params
		// on the next step.
		View root_view = inflater.inflate(R.layout.anuncios_list_view, this, false);
		
		this.addView(root_view, ProjectUtils.getProjectRootLP(context));
		
		mainContainer = (ViewFlipper) this.findViewById(R.id.alv_vfContainer);
		
		AdsViewV2 adsView = getAdsView();
		
		// Registers this view for the list's section callbacks, which is how onAnuncioSelected
		// gets called.
		adsView.setActionsListener(this);
		
		View iavBtnBack = this.findViewById(R.id.iavBtnBack);
		
		iavBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		View avBtnBack = this.findViewById(R.id.avBtnBack);
		
		avBtnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		View avBtnFilter = this.findViewById(R.id.avBtnFilter);
		
		avBtnFilter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Filter opens the search view for the subcategory the list view currently holds.
				getMainClass().showSearchViewFragment(getAdsView().getSubcategoria(),true);
			}
		});
		
		setStyles();
	}
	
	private void setStyles() {
		
	}
	
	public ResultAnunciosRequest getResultAnunciosRequest() {
		return resultAnunciosRequest;
	}
	
	public void setResultAnunciosRequest(ResultAnunciosRequest resultAnunciosRequest) {
		this.resultAnunciosRequest = resultAnunciosRequest;
	}
	
	public Anuncio getAnuncio() {
		return anuncio;
	}
	
	public void setAnuncio(Anuncio anuncio) {
		this.anuncio = anuncio;
	}
	
	private AdsViewV2 getAdsView() {
		return (AdsViewV2)this.findViewById(R.id.alv_adsView);
	}
	
	private IndividualAdViewV2 getIndividualAdView() {
		return (IndividualAdViewV2)this.findViewById(R.id.alv_individualAdView);
	}
	
	public void setAdsViewFromSearch(ResultAnunciosRequest resultAnunciosRequest) {
		// Flips to the list even when the request is null, in which case the list keeps whatever
		// it showed before.
		mainContainer.setDisplayedChild(0);
		if(resultAnunciosRequest != null) {
			this.setResultAnunciosRequest(resultAnunciosRequest);
			
			AdsViewV2 adView = getAdsView();
			
			adView.setViewFromSearch(resultAnunciosRequest,true);
		}
	}
	
	public void setAdsView(ResultAnunciosRequest resultAnunciosRequest) {
		mainContainer.setDisplayedChild(0);
		if(resultAnunciosRequest != null) {
			this.setResultAnunciosRequest(resultAnunciosRequest);
			
			AdsViewV2 adView = getAdsView();
			
			adView.setView(resultAnunciosRequest,true);	
		}
	}
	
	public void setIndividualAdView(Anuncio anuncio,int idParentView) {
		mainContainer.setDisplayedChild(1);
		if(anuncio != null) {
			this.setAnuncio(anuncio);
			// Categories are read from the main class's data provider and passed to the individual
			// view with the ad.
			List<Categoria> categorias = getMainClass().getDataProvider().getListCategorias();
			
			IndividualAdViewV2 individualView = getIndividualAdView();
			individualView.setView(anuncio, categorias,idParentView);	
		}
	}
	
	private void trackAdd(String idAdd) {
		// Get tracker.
		try {
			Tracker tracker =   getMainClass().analyticsTracker;
			// An empty ID or a missing tracker skips sending, and any exception is logged instead
			// of thrown.
			if (!idAdd.equalsIgnoreCase("") && tracker != null) {
				// Build and send an Event.
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("visit_ad")
				.setAction("visit_action")
				.setLabel(idAdd)
				.build());
			}
		}
		catch(Exception e) {
			Log.e("i7c_mainv2","no se pudo enviar el track a google analytics :: "+e);
		}
	}
	
	@Override
	public void onAnuncioSelected(Anuncio anuncio,int position) {
		// For example, picking the ad with id 42 opens it with parent AnunciosListViewFragment.ID
		// and sends label "42".
		setIndividualAdView(anuncio,AnunciosListViewFragment.ID);
		trackAdd(Integer.toString(anuncio.getId()));
	}
	
	@Override
	public void onBackPressed() {
		if(mainContainer != null) {
			// Child 1 is the individual ad and child 0 is the ads list, matching setAdsView and
			// setIndividualAdView.
			if(mainContainer.getDisplayedChild() == 1) {
				
				// That parent ID means the ad was opened from this list, so back returns to child
				// 0; an ad opened from anywhere else leaves through showParentFragment.
				if( getIndividualAdView().getIdParentView() == AnunciosListViewFragment.ID) {
					mainContainer.setDisplayedChild(0);	
				}
				else {
					getMainClass().showParentFragment();
				}
			}
			else {
				getMainClass().showParentFragment();
			}
		}
	}
	
}
