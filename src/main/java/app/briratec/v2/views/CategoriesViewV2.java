package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.WebViewLayoutMain;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.ResultHomeClasificados;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.DataProviderV2;
import app.briratec.v2.services.I7C_RequestHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//main view for Categorias section
@SuppressLint("InflateParams")
public class CategoriesViewV2 extends LinearLayout implements MainClassMethods {
	
	private ClasificadosSectionCallbacks actionsListener;
	private boolean _fromRefresh = false;
	
	public CategoriesViewV2(Context context) {
		super(context);
		
		initView(context);
	}
	
	public CategoriesViewV2(Context context,AttributeSet attr) {
		super(context,attr);
		
		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View categories_view = inflater.inflate(R.layout.categories_view_v2, this, false);
		
		this.addView(categories_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		PullToRefreshScrollView mainSV = (PullToRefreshScrollView)this.findViewById(R.id.hv_mainSV);
		
		mainSV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// This flag tells the request listener to end the pull-to-refresh animation. Both
				// the success path and the failure path reset it.
				CategoriesViewV2.this._fromRefresh = true;
				setupView();
			}
		});
	
		setStyle();
	}
	
	private void setStyle() {
		I7C_mainV2 main = getMainClass();
		
		Typeface[] tfs = main.tfs;
		
		TextView lbl = (TextView) findViewById(R.id.cvLMVLbl);
		// tfs must hold at least two typefaces.
		lbl.setTypeface(tfs[1]);
	}
	
	public ClasificadosSectionCallbacks getActionsListener() {
		return actionsListener;
	}
	
	public void setActionsListener(ClasificadosSectionCallbacks actionsListener) {
		this.actionsListener = actionsListener;
	}
	
	//Recibe el resultado de la consulta al servidor de category_view y lo asigna a la lista de categorias
	//Despues de que los datos regresan del servicio de consulta se debe de llamar a este metodo
	public void setCategoriesList(List<Categoria> listCategorias) {
		
		CategoriesListLayoutV2 cvList = (CategoriesListLayoutV2) this.findViewById(R.id.cvCategoriesList);
		// The listener has to be set before setData, because rows copy it when they are created.
		cvList.setRowItemListener(this.actionsListener);
		cvList.setData(listCategorias);
	}
	
	
	//recibe el resultado de los LO MAS VISTO obtenidos desde el servidor y asigna los datos a la gallery
	public void setLoMasVistoGallery(List<Anuncio> listLMVAnuncios) {
		ViewFlipper cvLMVGalleryContainer = (ViewFlipper)this.findViewById(R.id.cvLMVGalleryContainer);
				
		// A null or empty list leaves the flipper on whatever child it currently shows.
		if(listLMVAnuncios != null && listLMVAnuncios.size() > 0) {
			cvLMVGalleryContainer.setDisplayedChild(0);
			
			LoMasVistoGalleryLayoutV2 cvGallery = (LoMasVistoGalleryLayoutV2)this.findViewById(R.id.cvLMVGallery);
			cvGallery.setOnLMVItemClickedListener(actionsListener);
			cvGallery.setData(listLMVAnuncios);			
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setPublicidadWV() {
		ViewFlipper publicidadContainer = (ViewFlipper)findViewById(R.id.publicidadContainer);
		
		// Offline, no banner is added and the container keeps whatever it shows.
		if(AppUtils.isInternetEnabled(this.getContext())) {
			final FrameLayout publicidadwv_container = (FrameLayout) LayoutInflater.from(getContext())
					.inflate(R.layout.publicidadwv_container, null);
			
			WebView publicidadWV = (WebView) publicidadwv_container.findViewById(R.id.publicidadWV);
			
			publicidadWV.getSettings().setJavaScriptEnabled(true);
			publicidadWV.setHorizontalScrollBarEnabled(false);
			publicidadWV.setVerticalScrollBarEnabled(false);
			publicidadWV.setBackgroundColor(0xffdedddd);
			
			publicidadWV.setWebChromeClient(new WebChromeClient(){
				public void onProgressChanged(WebView view, int newProgress)
				{               
					// The loading indicator is hidden only when progress reaches 100.
					if(newProgress == 100){
						publicidadwv_container.findViewById(R.id.loadingPublicidadWV).setVisibility(View.GONE);
					}           
					super.onProgressChanged(view, newProgress);
				}
			});
			
			publicidadWV.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent i = new Intent(getContext(), WebViewLayoutMain.class);
					
					Bundle extras = new Bundle();
					extras.putString("url", url);
					i.putExtras(extras); 
					
					getContext().startActivity(i);
					
					return true;
				}    
			});
			
			// Each call inserts a new container at index 0 and shows it, in place of the banner of
			// the call before, whose web view is destroyed.
			if(publicidadContainer.getChildCount() > 1) {
				WebView oldWV = (WebView)publicidadContainer.getChildAt(0).findViewById(R.id.publicidadWV);
				publicidadContainer.removeViewAt(0);
				oldWV.destroy();
			}
			publicidadContainer.addView(publicidadwv_container,0,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			publicidadContainer.setDisplayedChild(0);
			
			try {
				publicidadWV.loadUrl("http://www.clasificados.example/html/emarketing/AppClasificados/696x140.html");
			}
			catch(Exception e) {
				Log.e("i7c_mainv2","error loading banner :: "+e);
			}
		}
	}
	
	private I7C_RequestHandler.OnRequestCompleteListener getHomeDataORCL = new I7C_RequestHandler.OnRequestCompleteListener() {

		@Override
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response,
				int requestCode, HashMap<String, String> params,
				WeakReference<View> viewRef) {
			
			// Either list may be null if its section failed to parse. setCategoriesList then
			// clears the rows, and setLoMasVistoGallery leaves the gallery unchanged.
			ResultHomeClasificados rhc = (ResultHomeClasificados)response.getResult();
			List<Categoria> listCategorias = rhc.getListCategorias();
			List<Anuncio> listAnunciosLMV = rhc.getListAnunciosLMV();
			
			DataProviderV2 dataProvider = getMainClass().getDataProvider();
			
			dataProvider.setListCategorias(listCategorias);
			dataProvider.setListAnunciosLMV(listAnunciosLMV);
			
			setCategoriesList(listCategorias);
			setLoMasVistoGallery(listAnunciosLMV);
			
			//////////////////////////////////////////////////
			//to see if the filters data has to be re-obtained
			//from the web service
			//////////////////////////////////////////////////
			dataProvider.checkFiltersDataVersion(getContext());
			
			JSONObject respObj = response.getResponseJsonObj();
			
			boolean internetEnabled = AppUtils.isInternetEnabled(getContext());
			
			// Only a non-empty response received online is stored, so data read back from the disk
			// file is never written over itself.
			if(internetEnabled && respObj != null && respObj.length() > 0) {
				//guarda los datos del resultado del servicio en el archivo donde se consultan
				dataProvider.storeHomeData(respObj.toString());	
			}
			
			if(!internetEnabled) {
				// Offline, the data came from the disk file. The cached content is rendered first,
				// and then code 99 shows the check-connection message.
				this.requestFailed(I7C_RequestHandler.RESULT_NO_INTERNET);
			}	
			
			//si se llamo al refresh hay que hacer un refresh complete despues de recibir
			//los datos obtenidos
			if(_fromRefresh) {
				_fromRefresh = false;
				
				PullToRefreshScrollView hmvSC = (PullToRefreshScrollView)findViewById(R.id.hv_mainSV);
				hmvSC.onRefreshComplete();
			}
			
			// The banner is set up again after every successful load, including each refresh.
			setPublicidadWV();
		}

		@Override
		public void requestFailed(int errorCode) {
			
			// 99 is the code this listener treats as no connection. Any other code is formatted
			// into error_code_str.
			if(errorCode == I7C_RequestHandler.RESULT_NO_INTERNET) {
				Toast.makeText(getContext(),R.string.check_internet_connection,Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(getContext(), getResources().getString(R.string.error_code_str, errorCode), Toast.LENGTH_LONG).show();	
			}
			
			if(_fromRefresh) {
				_fromRefresh = false;
				
				PullToRefreshScrollView hmvSC = (PullToRefreshScrollView)findViewById(R.id.hv_mainSV);
				hmvSC.onRefreshComplete();
			}
		}
		
	};
	
	//si no hay conexion, carga los datos desde el archivo
	//de datos. Carga los datos del servidor y los almacena en el archivo en disco
	private void setupView() {
		
		//Obtiene el json que contiene  las categorias y los anuncios lo mas visto de los clasificados
		I7C_RequestHandler rh = new I7C_RequestHandler(getContext()) {
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler response) {
				
				JSONObject respObj = response.getResponseJsonObj();
				
				ResultHomeClasificados rhc = new ResultHomeClasificados();
				
				try {
					
					// Each section is parsed in its own try block, so bad categories don't stop
					// the most-viewed ads from loading, and bad ads don't stop the categories. A
					// failed section leaves its list unset in rhc.
					JSONObject categories_response = respObj.getJSONObject("categorias");
					List<Categoria> listCategorias = DataProviderV2.parseCategoriasFromResponse(getContext(),categories_response);
					rhc.setListCategorias(listCategorias);
					
				}
				catch(Exception ecat) {
					Log.e("i7c_mainv2","Error al parsear CATEGORIAS:: "+ecat.getMessage());
				}
				
				try {
					
					JSONArray images_RA = respObj.getJSONArray("file"); //_RA, means a json array
					JSONArray idAds_RA = respObj.getJSONArray("idAd");
					JSONObject ads_RO = respObj.getJSONObject("anuncios");
					
					if(images_RA == null || idAds_RA == null || ads_RO == null) {
						return rhc;
					}
					List<Anuncio> listAnunciosLMV = new ArrayList<Anuncio>();
					
					// file and idAd are parallel arrays read by the same index, and their length
					// comes from idAd. A shorter file array, or an id missing from anuncios,
					// throws and drops the whole most-viewed list.
					int len = idAds_RA.length();
					
					for(int i = 0;i<len;i++) {
						String idAd = idAds_RA.getString(i);
						String image = images_RA.getString(i);
						
						JSONObject anuncioObj = ads_RO.getJSONObject(idAd);
						Anuncio anuncio = new Anuncio(anuncioObj);
						anuncio.setArchivo(image);
						
						//if there is not data connexion, get the icon image to store in the Anuncio object
						if(!AppUtils.isInternetEnabled(getContext())) {
							
							Bitmap bmp = null;
							
							try {
								bmp = getMainClass().getDataProvider().getBitmapFromLMV(idAd);
							}
							catch(Exception e) {
								Log.e("i7c_mainv2","Error al cargar LMV image desde local :: "+e.getMessage());
							}
							
							anuncio.setArchivoBmp(bmp);
						}
						
						listAnunciosLMV.add(anuncio);
					}
					
					rhc.setListAnunciosLMV(listAnunciosLMV);
					
				}
				catch(Exception elmv) {
					Log.e("i7c_mainv2","Error al parsear ANUNCIOS LO MAS VISTO :: "+elmv.getMessage());
				}
				
				return rhc;
			}
		};
		rh.setOnRequestCompleteListener(this.getHomeDataORCL);
		
		DataProviderV2 dataProvider = getMainClass().getDataProvider();
		
		//primero se obtienen los datos desde el servicio web
		//en caso de falla en la conexión los datos se obtienen desde el archivo en disco
		if(AppUtils.isInternetEnabled(getContext())) {
			rh.getHomeJSON();
		}
		else if(dataProvider != null && dataProvider.getHomeDataFileExists()) {
			File file = dataProvider.getHomeDataFile();
			rh.getHomeDataFromFile(file);
		}
		else {
			Toast.makeText(getContext(), R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2)getContext();
	}
	
	@Override
	public void onBackPressed() {
	
	}
	
	
}
