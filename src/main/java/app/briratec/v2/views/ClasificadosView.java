/*
 * Shows a ViewFlipper that switches between a category list (child 0) and a subcategory list
 * (child 1), and this view receives the selection callbacks from both lists. Callers fill
 * listCategorias and listAnunciosLMV through the setters and then call setupView, which passes
 * both lists to the categories view and shows child 0. Picking a category fills the subcategory
 * list and shows child 1. Picking a subcategory requests the first block of its ads and, on
 * success, hands the parsed result to the host activity. Each selection also sends an analytics
 * event; the host Context must be an I7C_mainV2, since getMainClass casts to it.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.utils.ProjectUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClasificadosView extends RelativeLayout implements MainClassMethods,
		ClasificadosSectionCallbacks {

	/**
	 * Child 0 is shown at setup and on back, and child 1 after a category is picked; onBackPressed
	 * and getMainContainerDisplayedChild depend on these indexes.
	 */
	private ViewFlipper mainContainer;
	/**
	 * Stays null until setListCategorias is called; setupView passes it on as it is, including
	 * null.
	 */
	private List<Categoria> listCategorias = null;
	private List<Anuncio> listAnunciosLMV = null;
	
	
	public ClasificadosView(Context context) {
		super(context);
		
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without attaching so that addView can apply the project's root
		// layout params instead of the inflated ones.
		View root_view = li.inflate(R.layout.clasificados_view, this, false);
		addView(root_view, ProjectUtils.getProjectRootLP(context));
		
		
		// Looked up only after addView, because the flipper is part of the inflated layout.
		mainContainer = (ViewFlipper) findViewById(R.id.cv_vfContainer);
		
		
		// set actions listener to callbacks
		getCategoriesView().setActionsListener(this);
		// Both lists report to this view, so their selections reach onCategoriaSelected,
		// onSubcategoriaSelected and onLMVGalleryItemClicked.
		getSubcategoriesView().setActionsListener(this);
		
		
		// The search field takes no input here; a tap asks the host to open its search fragment.
		findViewById(R.id.cvSearchET).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainClass().showSearchViewFragment(null, true);
				
			}
		});
		
		// Returns to the category list without reloading anything; the subcategory list keeps its
		// content.
		findViewById(R.id.scBtnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainContainer.setDisplayedChild(0);
				
			}
		});
	}

	
	private void setStyle(){
		
	}
	
	/**
	 * Throws ClassCastException if the view was built with a Context that is not I7C_mainV2.
	 */
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2) getContext();
	}

	
	
	
	public List<Categoria> getListCategorias() {
		return listCategorias;
	}

	public void setListCategorias(List<Categoria> listCategorias) {
		this.listCategorias = listCategorias;
	}
	
	public List<Anuncio> getListAnunciosLMV() {
		return listAnunciosLMV;
	}

	public void setListAnunciosLMV(List<Anuncio> listAnunciosLMV) {
		this.listAnunciosLMV = listAnunciosLMV;
	}

	/**
	 * Looked up on every call rather than cached, so it returns whatever view carries this id in
	 * the current hierarchy.
	 */
	public CategoriesViewV2 getCategoriesView(){
		return (CategoriesViewV2) findViewById(R.id.cv_categoriesView);
	}
	
	public SubcategoriesViewV2 getSubcategoriesView(){
		return (SubcategoriesViewV2) findViewById(R.id.cv_subcategoriesView);
	}

	/**
	 * Sends a "visit_category" event labelled with the category name. Nothing is sent when the
	 * name is empty or the host has no tracker. Any exception, including the NullPointerException
	 * from a null name, is logged and swallowed, so navigation is never interrupted by tracking.
	 */
	private void trackCategory(String categoriaName){
		
		try {
			I7C_mainV2 mainClass = getMainClass();
			Tracker mTracker = mainClass.analyticsTracker;
			if(!categoriaName.equalsIgnoreCase("") && mTracker != null){
				mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("visit_category")
			    .setAction("visit_action")
			    .setLabel(categoriaName)
			    .build());
			}
		} 
		catch (Exception e) {
			Log.e("i7c_mainv2","no se pudo enviar el track a google analytics :: "+e);
		}
	}
	
	/**
	 * Follows the same rules as trackCategory, under the "visit_subcategory" event category.
	 */
	private void trackSubcategory(String subcategoriaName){
		
		try {
			I7C_mainV2 mainClass = getMainClass();
			Tracker mTracker = mainClass.analyticsTracker;
			if(!subcategoriaName.equalsIgnoreCase("") && mTracker != null){
				mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("visit_subcategory")
			    .setAction("visit_action")
			    .setLabel(subcategoriaName)
			    .build());
			}
		} 
		catch (Exception e) {
			Log.e("i7c_mainv2","no se pudo enviar el track a google analytics :: "+e);
		}
	}
	
	/**
	 * Follows the same rules as trackCategory, under "visit_ad"; the label is the ad id as text.
	 */
	private void trackAdd(String idAdd){
		
		try {
			I7C_mainV2 mainClass = getMainClass();
			Tracker mTracker = mainClass.analyticsTracker;
			if(!idAdd.equalsIgnoreCase("") && mTracker != null){
				mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("visit_ad")
			    .setAction("visit_action")
			    .setLabel(idAdd)
			    .build());
			}
		} 
		catch (Exception e) {
			Log.e("i7c_mainv2","no se pudo enviar el track a google analytics :: "+e);
		}
	}
	
	
	/**
	 * Must run after both setters, because it reads the fields at call time; it also resets the
	 * flipper to the category list.
	 */
	public void setupView() {
		CategoriesViewV2 categoriesV = getCategoriesView();
		categoriesV.setCategoriesList(listCategorias);
		categoriesV.setLoMasVistoGallery(listAnunciosLMV);
		categoriesV.setPublicidadWV();
		
		mainContainer.setDisplayedChild(0);
	}
	
	
	/**
	 * The subcategory list is filled from the chosen category before the flipper switches, so
	 * child 1 never appears with stale content.
	 */
	public void showSubcategoryView(Categoria categoria){
		SubcategoriesViewV2 subcategoryV = getSubcategoriesView();
		subcategoryV.setSubcategoriesList(categoria);
		
		mainContainer.setDisplayedChild(1);
	}
	
	
	
	
	
	
	/**
	 * Builds the request for block 1 of the subcategory's ads, sorted by the first order option.
	 * The response is parsed in resultAsyncHandler, and the listener then either forwards the
	 * result to the host or shows a toast.
	 */
	private void getAdsFromSubcategory(final Subcategoria subcategoria){

		// The first entry is used as the default order, so this array must have at least one
		// element.
		String[] orderArrayData = getMainClass().getDataProvider().orderArrayData; 
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("exec", "53");
		params.put("catId", Integer.toString(subcategoria.getIdCategoria()));
		params.put("subcatId", Integer.toString(subcategoria.getId()));
		params.put("orden", orderArrayData[0]);
		params.put("bloque", "1");
		
		// requestSucceeded casts response.getResult() to ResultAnunciosRequest, which is the type
		// built and returned here.
		I7C_RequestHandler rh = new I7C_RequestHandler(getContext()){
			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				ResultAnunciosRequest rar = new ResultAnunciosRequest();
				JSONObject respObj = response.getResponseJsonObj();
				
				List<Anuncio> anuncios = new ArrayList<Anuncio>();
				
				int totalCount = 0;
				int nextBlockCount = 0;
				// A missing or non-numeric totalCount is logged and leaves 0. For example, "25"
				// gives 25, while "abc" gives 0. nextBlockCount below follows the same rule.
				try {
					totalCount = Integer.parseInt(respObj.getString("totalCount"));
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear totalCount:: "+e.getMessage());
				}
				
				rar.setTotalCount(totalCount);
				
				
				try {
					nextBlockCount = Integer.parseInt(respObj.getString("nextBlockCount"));
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear nextBlockCount:: "+e.getMessage());
				}
				rar.setNextBlockCount(nextBlockCount);
				
				
				
				// Each ad is parsed on its own, so a malformed entry is skipped: 10 entries with
				// one bad entry give 9 ads. A missing "anuncios" array throws from getJSONArray
				// and lands in the outer catch.
				try {
					JSONArray anuncios_RA = respObj.getJSONArray("anuncios");
					
					if(anuncios_RA != null){
						int len = anuncios_RA.length();
						
						for(int i = 0; i < len; i++){
							Anuncio anuncio = null;
							
							try {
								JSONObject anuncioObj = anuncios_RA.getJSONObject(i);
								anuncio = new Anuncio(anuncioObj);
							} catch (Exception e) {
								Log.e("i7c_mainv2", "Error al parsear anuncio :: "+e.getMessage());
							}
							
							if(anuncio != null){
								anuncios.add(anuncio);
							}
						}
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear anuncios :: "+e.getMessage());
					// Reset to a fresh empty list, so any failure in the outer block yields an
					// empty result.
					anuncios = new ArrayList<Anuncio>();
				}
				
				rar.setAnuncios(anuncios);	
			
				return rar;
			}
		};
		
		rh.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {

			@Override
			public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response,
					int resultCode, HashMap<String, String> requestParams, WeakReference<View> viewReference) {
				
				// The request params, subcategory and result code are attached before the result
				// is passed to showAdsView.
				ResultAnunciosRequest rar = (ResultAnunciosRequest) response.getResult();
				rar.setRequestParams(requestParams);
				rar.setSubcategoria(subcategoria);
				rar.setResultCode(resultCode);
				
				getMainClass().showAdsView(rar);
			}

			// The no-internet code gets its own message; any other code is shown inside a generic
			// error text.
			@Override
			public void requestFailed(int resultCode) {
				// 99: no internet connection available
				if(resultCode == I7C_RequestHandler.RESULT_NO_INTERNET){
					Toast.makeText(getContext(), R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getContext(), getResources().getString(R.string.error_code_str,resultCode), Toast.LENGTH_LONG).show();
				}
			}
		});
		rh.getAnuncios(params);
	}
	
	
	/** métodos para devolver el estado actual de ciertos objetos o vistas */
	
	public int getMainContainerDisplayedChild(){
		// Returns -1 when the flipper is missing.
		return (mainContainer != null)? mainContainer.getDisplayedChild(): -1;
	}
	
	/** interfaces callbacks */
	
	@Override
	public void onCategoriaSelected(Categoria categoria, int position) {
		// The category must be non-null, because its name is read for tracking after the view
		// switches.
		showSubcategoryView(categoria);
		trackCategory(categoria.getNombre());
	}

	@Override
	public void onLMVGalleryItemClicked(Anuncio anuncio) {
		getMainClass().showIndividualAdView(anuncio);
		// The ad id is tracked as its decimal string, for example 123 becomes "123".
		trackAdd(Integer.toString(anuncio.getId()));
	}
	
	@Override
	public void onSubcategoriaSelected(Subcategoria subcategoria, int position) {
		// The ads request is asynchronous, so the subcategory event is sent before any result
		// arrives, whether the request succeeds or fails.
		getAdsFromSubcategory(subcategoria);
		trackSubcategory(subcategoria.getNombre());
	}


	
	@Override
	public void onBackPressed() {
		// From child 1 this goes back to the category list; from any other child it asks whether
		// to exit. When the flipper is null, nothing happens.
		if(mainContainer != null){
			if(mainContainer.getDisplayedChild() == 1)
				mainContainer.setDisplayedChild(0);
			else
				getMainClass().showExitAlertDialog();
		}
	}




}
