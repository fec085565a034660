/*
 * Runs the app's single-screen navigation: a sliding-up menu drawer above one content container,
 * into which section fragments (home classifieds, ad lists, search, favourites, user ads, login,
 * register, configuration) are swapped by replace transactions. onCreate builds the shared
 * services and shows a loading view. After a three-second delay, init() fetches home data from the
 * service or a stored file, then unlocks the menu and picks the first section. Each fragment
 * reports back through onSectionAttached, which records the parent section so showParentFragment
 * can walk back up, and selIdSectionMenu carries the menu item to highlight from a show method to
 * that callback. The login, logout and ad-publish callbacks keep the preferences, the data
 * provider and the cached fragments in step.
 */
package app.briratec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.datamodels.ResultHomeClasificados;
import app.briratec.datamodels.Subcategoria;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.fragments.AnunciosListViewFragment;
import app.briratec.v2.fragments.ClasificadosViewFragment;
import app.briratec.v2.fragments.ConfigurationViewFragment;
import app.briratec.v2.fragments.FavouritesViewFragment;
import app.briratec.v2.fragments.LoginViewFragment;
import app.briratec.v2.fragments.MyAdsViewFragment;
import app.briratec.v2.fragments.RegisterViewFragment;
import app.briratec.v2.fragments.SearchViewFragment;
import app.briratec.v2.interfaces.AdEventsHandler;
import app.briratec.v2.interfaces.MenuDrawerCallbacks;
import app.briratec.v2.interfaces.UserSessionCallbacks;
import app.briratec.v2.services.DataProviderV2;
import app.briratec.v2.services.FacebookService;
import app.briratec.v2.services.FavouritesHandler;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.services.TwitterService;
import app.briratec.v2.views.MenuDrawerView;
import app.briratec.v2.views.MenuSDItemV2;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class I7C_mainV2 extends FragmentActivity implements MenuDrawerCallbacks,UserSessionCallbacks,AdEventsHandler {
	
	/**
	 * Log tag used by every Log.e call in this class.
	 */
	public static final String LT = "i7c_mainv2";
	public static final String APP_NAVIGATOR = "BriraTec Android APP";
	
	/**
	 * Request codes for activity results. onActivityResult forwards the four media codes to the
	 * user-ads fragment, and GPS_SERVICE_CODE is passed to the Play services error dialog in
	 * onResume.
	 */
	public static final int CAMERA_PHOTO_CODE=84;
	public static final int CAMERA_VIDEO_CODE=85;
	public static final int SELECT_IMAGE_FILE_CODE=86;
	public static final int SELECT_VIDEO_FILE_CODE=87;
	public static final int GPS_SERVICE_CODE=88;
	
	//Custom TTF fonts
	private String[] fonts = new String[] {"fonts/HelveticaNeue-Light.ttf", "fonts/HelveticaNeue-Bold.otf","fonts/CinzelDecorative-Black.ttf"};
	/**
	 * Filled in onCreate in the same order as fonts, so tfs[i] is the typeface loaded from
	 * fonts[i].
	 */
	public Typeface[] tfs;
	
	//application data provider
	private DataProviderV2 dataProvider=null;
	//favourites handler
	private FavouritesHandler favouritesHandler=null;
	
	//Social Networking
	private FacebookService facebookService=null;
	private TwitterService twitterService=null;
	
	//activity main fragments
	private ClasificadosViewFragment clasificadosViewFragment;
	/**
	 * Cached section fragments. Home, ad list, user ads and login are reused between navigations,
	 * while search, configuration and register are rebuilt on every show call.
	 */
	private SearchViewFragment searchViewFragment;
	private FavouritesViewFragment favouritesViewFragment;
	private MyAdsViewFragment myAdsViewFragment;
	private ConfigurationViewFragment configurationViewFragment;
	private AnunciosListViewFragment anunciosListViewFragment;
	private LoginViewFragment loginViewFragment;
	private RegisterViewFragment registerViewFragment;
	
	//menu drawer
	private MenuDrawerView menuDrawerView=null;
	//current selected menu section
	private int selIdSectionMenu=-1;
	//parent of login view
	public int idParentToLoginView=ClasificadosViewFragment.ID;
	//current active fragment
	private I7CSectionFragment currentSectionFragment=null;
	
	//state flags
	private boolean restartApp=false;
	/**
	 * One-shot flag set on logout; the next showFavouritesViewFragment forces a view restart and
	 * clears it.
	 */
	private boolean restartFav=false;
	/**
	 * Set when an ad is published; outside the accessors it is only written here.
	 */
	private boolean flagUpdateMyAds=false;
	/**
	 * Set when the activity was opened from a published-ad notification; onUserLoggedIn consumes
	 * it to open the user ads once a user is known.
	 */
	private boolean flagShowMyAds=false;
	/**
	 * True between onStop and onStart, so the delayed init in onCreate can cancel a request it
	 * starts while the activity is hidden.
	 */
	private boolean stopped=false;
	/**
	 * Stays null whenever Play services are unavailable or fail in onResume, and trackApp then
	 * sends nothing.
	 */
	public Tracker analyticsTracker=null;
	/**
	 * Lets the home request's success handler tell a fresh launch, which picks the first section,
	 * from a recreation, which restores.
	 */
	private Bundle lastInstanceState=null;
	
	//content receivers
	private I7C_Receiver i7cReceiver;
    /**
     * Matches only the broadcast action named by R.string.ACTION_FINISHED_AD, and is registered
     * together with i7cReceiver.
     */
    private IntentFilter i7cIntentFilter;
    
    //http call
    private I7C_RequestHandler rh=null;

	@SuppressLint({"InflateParams","InlinedApi"}) 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//save instance
		lastInstanceState=savedInstanceState;
		//opened from a published ad notification
		Bundle extras=getIntent().getExtras();
		// Only the presence of the extra matters, not its value.
		if(extras!=null && extras.containsKey("fromPublishedAdNotif")){
			flagShowMyAds=true;
		}
        tfs=new Typeface[fonts.length];
        for(int i=0;i<tfs.length;i++){
        	tfs[i]=Typeface.createFromAsset(getAssets(), fonts[i]);
        }
        //set app data provider
        DataProviderV2 dp=new DataProviderV2(this);
        // The provider must exist before initMenuDrawer, which reads the sections menu from it.
        setDataProvider(dp);
        //set favourites handler
        FavouritesHandler fh=new FavouritesHandler(this);
        setFavouritesHandler(fh);
        //Set activity view
		setContentView(R.layout.main_i7c_v2);
		//initialize menu drawer
		initMenuDrawer();
		//initialize i7CReceiver
		i7cReceiver = new I7C_Receiver(this);
		//initialize intent filter
		i7cIntentFilter=new IntentFilter(getResources().getString(R.string.ACTION_FINISHED_AD));
		//register receiver
		registerReceiver(i7cReceiver, i7cIntentFilter);
		
		//initialize FacebookService
		setFacebookService(new FacebookService(this));
		//initialize TwitterService
		setTwitterService(new TwitterService(this));
		//layout initialized controls
        getSlidingLayout().setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

	        @Override
	        public void onPanelSlide(View panel, float slideOffset) {}

	        @Override
	        public void onPanelExpanded(View panel) {
	        	if(menuDrawerView!=null){
	        		menuDrawerView.setIconMenuClose();
	        	}
	        }

	        @Override
	        public void onPanelCollapsed(View panel) {
	        	if(menuDrawerView!=null){
	        		menuDrawerView.setIconMenuOpen();
	        	}
	        }

	        @Override
	        public void onPanelAnchored(View panel) {

	        }

	        @Override
	        public void onPanelHidden(View panel) {

	        }
    	});
        
        //show loading view
        View init_layout=LayoutInflater.from(this).inflate(R.layout.init_loading_view, null);
        DisplayMetrics dm=AppUtils.getDisplayMetrics(this);
        // On screens wider than 480 pixels the splash image is stretched with FIT_XY; narrower
        // screens keep the layout's own scale type.
        if(dm.widthPixels>480){
        	ImageView iv=(ImageView)init_layout.findViewById(R.id.ilv_loadingIV);
        	iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        ((ViewGroup)findViewById(R.id.container)).addView(init_layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// On recreation the loading view just added is removed again. If user ads were open, the
		// fragment stored by onSaveInstanceState is fetched and the saved user is applied again
		// through onUserLoggedIn, which also rewrites the login preferences.
		if(savedInstanceState!=null){
			//app restart
			restartApp=true;
			//check if my ads view is initialized
			boolean initMyAds=savedInstanceState.getBoolean("initMyAds");
			FrameLayout container=(FrameLayout)findViewById(R.id.container);
			container.removeAllViews();
			if(initMyAds){
				FragmentManager fm=getSupportFragmentManager();
				if(fm!=null){
					myAdsViewFragment=(MyAdsViewFragment)fm.getFragment(savedInstanceState, "myAdsViewFragment");
					UserV2 user=savedInstanceState.getParcelable("user");
					this.onUserLoggedIn(user);
				}
			}
		}
		// The menu handle stays hidden and sliding disabled until home data arrive; the request's
		// success handler reverses both.
		menuDrawerView.occultMenuHandler();
		lockMenu();
		//keep the loading view visible before loading home data
		Handler h=new Handler();
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The posted Runnable is not removed when the activity goes away, so init can
				// still run later; the success handler guards its UI work with isFinishing.
				init();
				//left during the splash: onStart loads it again
				if(stopped)
					rh.cancel(true);
			}
		}, 3000);
	}
	
	/**
	 * Loads home data (categories and most viewed ads) from the service or from the local file
	 */
	private void init(){
		// Keeps one home request at a time: a running task is cancelled before the field is
		// overwritten.
		if(rh!=null && rh.getStatus()==AsyncTask.Status.RUNNING)
			rh.cancel(true);
		//instance new request handler
		rh=new I7C_RequestHandler(this){
			@SuppressWarnings("deprecation")
			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				//response result
				JSONObject respObj=response.getResponseJsonObj();
				ResultHomeClasificados rhc=new ResultHomeClasificados();
				//first parse categories and subcategories
				//parse categories
		        try{
		        	JSONObject categories_response=respObj.getJSONObject("categorias");
		        	List<Categoria> listCategorias=DataProviderV2.parseCategoriasFromResponse(I7C_mainV2.this, categories_response);
			        //set list categorias
					rhc.setListCategorias(listCategorias);
		        }catch(Exception ecat){
		        	Log.e(I7C_mainV2.LT, "Error al parsear CATEGORIAS:: "+ecat.getMessage());
		        }
				//second parse ads
				try{
			        // The three blocks run in parallel: file[i] and idAd[i] describe the same ad,
			        // and anuncios is keyed by that id. For example, idAd[0]="12" reads
			        // anuncios["12"] and gives it the image file[0]. The loop length comes from
			        // idAd, so a shorter file array throws and drops the whole ads list.
			        JSONArray images_RA=respObj.getJSONArray("file");
			        JSONArray idAds_RA=respObj.getJSONArray("idAd");
			        JSONObject ads_RO=respObj.getJSONObject("anuncios");
			        if(images_RA!=null && idAds_RA!=null && ads_RO!=null){
			        	List<Anuncio> listAnunciosLMV=new ArrayList<Anuncio>();
			        	int len=idAds_RA.length();
			        	for(int i=0;i<len;i++){
			        		String idAd=idAds_RA.getString(i);//idAD
			        		String image=images_RA.getString(i);//image
			        		//MAPS FROM RETURN OBJECT
				        	JSONObject anuncioObj=ads_RO.getJSONObject(idAd);
			        		//anuncio data
				        	Anuncio anuncio=new Anuncio(anuncioObj);
				        	anuncio.setArchivo(image);
			        		// Offline, each ad gets its locally stored bitmap instead. If that
			        		// load fails the bitmap stays null, and the ad is still listed.
			        		if(!AppUtils.isInternetEnabled(I7C_mainV2.this)){
			        			Bitmap bmp=null;
			        			try{
			        				bmp=I7C_mainV2.this.getDataProvider().getBitmapFromLMV(idAd);
				        		}catch(Exception ebp){
				        			Log.e(I7C_mainV2.LT, "Error al cargar LMV image desde local :: "+ebp.getMessage());
				        		}
			        			anuncio.setArchivoBmp(bmp);
			        		}
			        		listAnunciosLMV.add(anuncio);
			        	}
			        	//add contained in response
						rhc.setListAnunciosLMV(listAnunciosLMV);
					}
				}catch(Exception elmv){
		        	Log.e(I7C_mainV2.LT, "Error al parsear ANUNCIOS LO MAS VISTO :: "+elmv.getMessage());
		        }
				return rhc;
			}
		};
		//ON REQUEST COMPLETE OBSERVER
		rh.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response,
					int code, HashMap<String, String> params,
					WeakReference<View> view) {
				// When the activity is already finishing the response is ignored, so no fragment
				// transaction is attempted.
				if(!I7C_mainV2.this.isFinishing()){
					//cast result
					ResultHomeClasificados rhc=(ResultHomeClasificados)response.getResult();
		        	//get list of categories
		        	List<Categoria> listCategorias=rhc.getListCategorias();
		        	//get list anuncios lmv
		        	List<Anuncio> listAnunciosLMV=rhc.getListAnunciosLMV();
		        	//set list categories and ads lmv
					dataProvider.setListCategorias(listCategorias);
					dataProvider.setListAnunciosLMV(listAnunciosLMV);
		        	//show menu
		        	menuDrawerView.showMenuHandler();
		        	//unlock menu
		        	unlockMenu();
		        	//add view to layout
		        	if(lastInstanceState==null){
		        		FrameLayout container=(FrameLayout)findViewById(R.id.container);
				        container.removeAllViews();
				        //check if first application time
				        boolean isFirstTimeApp=dataProvider.isFirtTimeApp();
				        if(isFirstTimeApp){
				        	// Login's parent is set to home, so backing out of the first-run login
				        	// lands on home.
				        	idParentToLoginView=ClasificadosViewFragment.ID;
				        	showLoginViewFragment(false);
				        }else{
				        	//call set user callback and load user from preferences
				        	dataProvider.setUserCallback(I7C_mainV2.this);
				        	dataProvider.loadUserFromPrefs(false);
				        	//show clasificados view
				        	showClasificadosViewFragment(true);
				        }
		        	}else{
		        		boolean initMyAds=lastInstanceState.getBoolean("initMyAds");
		        		if(!initMyAds && clasificadosViewFragment==null){
		        			showClasificadosViewFragment(true);
		        		}else if(!initMyAds){
		        			clasificadosViewFragment.setupView();
		        		}
		        	}
		        	//check data version
		        	dataProvider.checkFiltersDataVersion(I7C_mainV2.this);
		        	//get response obj
		        	JSONObject respObj=response.getResponseJsonObj();
		        	//check internet connection
		        	boolean internetEnabled=AppUtils.isInternetEnabled(I7C_mainV2.this);
		        	// Only a response fetched online is written as the home data file, so one
		        	// loaded from that file is never stored again. Offline, the view is still
		        	// built from the file, and the no-internet toast tells the user why.
		        	if(internetEnabled){
		        		//store response
			        	if(respObj!=null && respObj.length()>0){
			        		dataProvider.storeHomeData(respObj.toString());
			        	}
		        	}
		        	//track app
		        	trackApp();
		        	if(!internetEnabled)
			           	requestFailed(I7C_RequestHandler.RESULT_NO_INTERNET);
				}
			}
			
			@Override
			public void requestFailed(int code) {
				// RESULT_NO_INTERNET gets a connection hint; any other code is shown inside the
				// error_code_str message.
				if(code==I7C_RequestHandler.RESULT_NO_INTERNET){
					Toast.makeText(I7C_mainV2.this, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
				}else{
		        	Toast.makeText(I7C_mainV2.this, getResources().getString(R.string.error_code_str, code), Toast.LENGTH_LONG).show();
				}
			}
		});
		//call to app home data service
        if(AppUtils.isInternetEnabled(this)){
        	// Online the service is called; offline the last stored home file is read. With
        	// neither, only a toast appears, and the splash stays up with the menu locked.
        	rh.getHomeJSON();
        }else{
        	//check if internet not active but file with home data exits
        	if(dataProvider!=null && dataProvider.getHomeDataFileExists()){
        		//get file
        		File file=dataProvider.getHomeDataFile();
        		rh.getHomeDataFromFile(file);
        	}else{
        		Toast.makeText(this, R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
        	}
        }
	}
	
	public DataProviderV2 getDataProvider() {
		return dataProvider;
	}
	
	public void setDataProvider(DataProviderV2 dataProvider) {
		this.dataProvider = dataProvider;
	}
	
	public FavouritesHandler getFavouritesHandler() {
		return favouritesHandler;
	}
	
	public void setFavouritesHandler(FavouritesHandler favouritesHandler) {
		this.favouritesHandler = favouritesHandler;
	}
	
	public FacebookService getFacebookService() {
		return facebookService;
	}
	
	public void setFacebookService(FacebookService facebookService) {
		this.facebookService = facebookService;
	}
	
	public TwitterService getTwitterService() {
		return twitterService;
	}
	
	public void setTwitterService(TwitterService twitterService) {
		this.twitterService = twitterService;
	}
	
	public I7C_Receiver getI7CReceiver() {
		return i7cReceiver;
	}

	public void setI7CReceiver(I7C_Receiver i7cReceiver) {
		this.i7cReceiver = i7cReceiver;
	}

	public IntentFilter getI7CIntentFilter() {
		return i7cIntentFilter;
	}

	public void setI7CIntentFilter(IntentFilter i7cIntentFilter) {
		this.i7cIntentFilter = i7cIntentFilter;
	}
	
	public I7CSectionFragment getCurrentSectionFragment() {
		return currentSectionFragment;
	}

	public void setCurrentSectionFragment(I7CSectionFragment currentSectionFragment) {
		this.currentSectionFragment = currentSectionFragment;
	}

	public boolean isFlagUpdateMyAds() {
		return flagUpdateMyAds;
	}

	public void setFlagUpdateMyAds(boolean flagUpdateMyAds) {
		this.flagUpdateMyAds = flagUpdateMyAds;
	}

	private void initMenuDrawer(){
		// The drawer is only wired when the layout contains it; otherwise menuDrawerView stays
		// null, which the panel listener and onSectionAttached check for.
		if(findViewById(R.id.menuDrawerView)!=null){
			menuDrawerView=(MenuDrawerView)findViewById(R.id.menuDrawerView);
			menuDrawerView.setMenuListener(this);
			//set menu data provider
			menuDrawerView.setMenu(getDataProvider().getSectionsMenu());
		}
	}
	
	private void lockMenu(){
		// Disabling sliding stops the menu being opened while home data are still loading.
		getSlidingLayout().setSlidingEnabled(false);
	}
	
	private void unlockMenu(){
		getSlidingLayout().setSlidingEnabled(true);
	}
	
	/**
	 * Gettter for the sliding panel layout
	 * @return
	 */
	private SlidingUpPanelLayout getSlidingLayout() {
		// Looked up on every call rather than cached in a field.
		return (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
	}
	
	public void showClasificadosViewFragment(boolean restartView) {
		
		// When home is already current and its main container shows child 1, the call acts as a
		// back step inside home instead of replacing the fragment.
		if(clasificadosViewFragment!=null && 
				currentSectionFragment.getIdView()==ClasificadosViewFragment.ID &&
				clasificadosViewFragment.getMainContainerDisplayedChild()==1){
				clasificadosViewFragment.onBackPressed();
		}else{
			//update section menu
			selIdSectionMenu=1;
			// restartApp is set only on recreation and not cleared here, so after a recreation
			// every call builds a new home fragment from the provider's current lists.
			if(restartApp){
				clasificadosViewFragment=null;
			}
			if(clasificadosViewFragment==null){
				DataProviderV2 dp=getDataProvider();
				//view not initialized
				clasificadosViewFragment=new ClasificadosViewFragment(dp.getListCategorias(),dp.getListAnunciosLMV());
				clasificadosViewFragment.setRetainInstance(true);
			}
			clasificadosViewFragment.setRestartView(restartView);
			getSupportFragmentManager()
	         .beginTransaction()
	         .replace(R.id.container, clasificadosViewFragment,"tag_clasificados_view")
	         .commit();
		}
	}
	
	/**
	 * invoked from search fragment ad results
	 */
	public void showAdsFromSearch(ResultAnunciosRequest resultAnunciosRequest){
		// typeView codes passed to the list fragment: 3 for search results, 1 for request results,
		// 2 for a single ad, and showParentFragment passes 0 with no data.
		showAnunciosListViewFragment(3, resultAnunciosRequest, null);
	}
	
	
	/**
	 * shows the ads of a request result
	 */
	public void showAdsView(ResultAnunciosRequest resultAnunciosRequest){
		showAnunciosListViewFragment(1, resultAnunciosRequest, null);
	}
	
	/**
	 * shows the detailed view of a single ad
	 */
	public void showIndividualAdView(Anuncio anuncio){
		showAnunciosListViewFragment(2, null, anuncio);
	}

	/**
	 * show vairable component with list of ads or detailed view of an ad
	 * @param typeView
	 * @param resultAnunciosRequest
	 * @param anuncio
	 */
	public void showAnunciosListViewFragment(int typeView,ResultAnunciosRequest resultAnunciosRequest,Anuncio anuncio) {
		//update section menu
		selIdSectionMenu=1;
		//init ads list fragment
		if(anunciosListViewFragment==null){
			anunciosListViewFragment=new AnunciosListViewFragment();
			anunciosListViewFragment.setRetainInstance(true);
		}
		// All three setters run on every call, so whatever is not passed is reset to null; for
		// example, showIndividualAdView clears an earlier resultAnunciosRequest.
		anunciosListViewFragment.setTypeView(typeView);
		anunciosListViewFragment.setResultAnunciosRequest(resultAnunciosRequest);
		anunciosListViewFragment.setAnuncio(anuncio);
		getSupportFragmentManager()
         .beginTransaction()
         .replace(R.id.container, anunciosListViewFragment,"tag_anuncios_list_view")
         .commit();
	}
	
	/**
	 * 
	 * @param filterData
	 * @param initView
	 */
	public void showSearchViewFragment(Subcategoria filterData,boolean initView) {
		//update section menu
		selIdSectionMenu=2;
		//FILTERS
		Subcategoria subCatData=filterData;
		String searchStr="";
		// initView false means returning to search. The previous fragment's filter and search text
		// are copied into the new fragment, the caller's filterData is ignored, and a previous
		// search fragment must exist.
		if(!initView){
			initView=true;
			subCatData=searchViewFragment.getSubcatData();
			searchStr=searchViewFragment.getSearchStr();
		}
		searchViewFragment=new SearchViewFragment();
		searchViewFragment.setInitView(initView);
		searchViewFragment.setFilterData(subCatData);
		searchViewFragment.setSearchStr(searchStr);
		getSupportFragmentManager()
         .beginTransaction()
         .replace(R.id.container, searchViewFragment,"tag_search_view")
         .commit();
	}
	
	public void showFavouritesViewFragment(){
		showFavouritesViewFragment(false);
	}
	
	public void showFavouritesViewFragment(boolean restartView) {
		//update section in menu
		selIdSectionMenu=3;
		//check processing favourites
		if(!getFavouritesHandler().LOADING_FAVOURITES){
			if(favouritesViewFragment==null){
				favouritesViewFragment=new FavouritesViewFragment();
			}
			if(restartFav){
				restartView=true;
				restartFav=false;
			}
			// The handler and restart flag are pushed on every show, because the fragment instance
			// is reused.
			favouritesViewFragment.setFavouritesHandler(favouritesHandler);
			favouritesViewFragment.setRestartView(restartView);
			getSupportFragmentManager()
	         .beginTransaction()
	         .replace(R.id.container, favouritesViewFragment,"tag_favourites_view")
	         .commit();
		}else
			Toast.makeText(this, "Cargando datos, espere por favor. ", Toast.LENGTH_LONG).show();
	}
	
	public void showMyAdsViewFragment() {
		showMyAdsViewFragment(false);
	}
	
	public void showMyAdsViewFragment(boolean createNewAd) {
		//update section menu
		selIdSectionMenu=4;
		// The same wait-toast guard applies, here while the data provider is loading the user.
		if(!getDataProvider().LOADING_USER){
			//get user
			UserV2 user=getDataProvider().getUser();
			// With no user in memory and the network up, a user still marked as logged is reloaded
			// from preferences, and an unknown user gets the login/register dialog; both return
			// early. Offline, the code falls through and shows user ads with a null user.
			if(user==null){
				//check if user is logged
				boolean isUserLogged=getDataProvider().isUserLogged();
				if(AppUtils.isInternetEnabled(this)){
					if(isUserLogged){//it means login service is being loaded
						getDataProvider().loadUserFromPrefs(true);
						return;
					}else{
						//no user available
						showNoUserDialog();
						return;
					}
				}
			}
			// The fragment is reused and only its user swapped when the reference differs;
			// onUserLoggedIn and onUserLoggedOut drop it so that it is rebuilt.
			if(myAdsViewFragment==null){
				myAdsViewFragment=new MyAdsViewFragment(user);
				myAdsViewFragment.setRetainInstance(true);
			}else if(user!=myAdsViewFragment.getUser()){
				//set new reference
				myAdsViewFragment.setUser(user);
			}
			//set if a new ad will be created
			myAdsViewFragment.setCreateNewAd(createNewAd);
			getSupportFragmentManager()
	         .beginTransaction()
	         .replace(R.id.container, myAdsViewFragment,"tag_my_ads_view")
	         .commit();
		}else
			Toast.makeText(this, "Cargando datos, espere por favor. ", Toast.LENGTH_LONG).show();
	}
	
	public void showLoginViewFragment(boolean showLoginWindow){
		if(loginViewFragment==null){
			loginViewFragment=new LoginViewFragment();
			loginViewFragment.setRetainInstance(true);
		}
		//update section menu
		selIdSectionMenu=5;
		loginViewFragment.setUserSessionCallbacks(this);
		// The current user may be null here, for example on first run.
		loginViewFragment.setUser(getDataProvider().getUser());
		loginViewFragment.setShowLoginWindow(showLoginWindow);
		getSupportFragmentManager()
         .beginTransaction()
         .replace(R.id.container, loginViewFragment,"tag_login_view")
         .commit();
	}
	
	/**
	 * show configuration view
	 */
	public void showConfigurationViewFragment() {
		//update section menu
		selIdSectionMenu=5;
		configurationViewFragment=new ConfigurationViewFragment();
		getSupportFragmentManager()
         .beginTransaction()
         .replace(R.id.container, configurationViewFragment,"tag_configuration_view")
         .commit();
	}
	
	/**
	 * show fragment to register user
	 */
	public void showRegisterViewFragment(){
		//update section menu
		selIdSectionMenu=5;
		registerViewFragment=new RegisterViewFragment();
		registerViewFragment.setRetainInstance(true);
		getSupportFragmentManager()
         	.beginTransaction()
         	.replace(R.id.container, registerViewFragment,"tag_register_view")
         	.commit();
	}

	
	/**
	 * shows the parent view of the current section, or the exit dialog if there is none
	 */
	public void showParentFragment(){
		// The parent id was recorded by onSectionAttached, and -1 means none was recorded.
		// Favourites and configuration always go back to home, with restartView true.
		int idParentView=-1;
		//get parent section from current section fragment
		if(currentSectionFragment!=null)
			idParentView=currentSectionFragment.getIdParentView();
		boolean inSpecialView=false;
		//get current view
		int idCurrentView=currentSectionFragment.getIdView();
		//special views will return to clasificados
		inSpecialView=(idCurrentView==FavouritesViewFragment.ID ||
				idCurrentView==ConfigurationViewFragment.ID);
		if(inSpecialView){
			idParentView=ClasificadosViewFragment.ID;
		}
		switch (idParentView) {
		case-1:
			showExitAlertDialog();
			break;
		case AnunciosListViewFragment.ID:
			// Type 0 with null data reshows the ad list as its setters leave it.
			showAnunciosListViewFragment(0, null, null);
			break;
		case ClasificadosViewFragment.ID:
			showClasificadosViewFragment(inSpecialView);
			break;
		case SearchViewFragment.ID:
			showSearchViewFragment(null,false);
			break;
		case FavouritesViewFragment.ID:
			showFavouritesViewFragment();
			break;
		case MyAdsViewFragment.ID:
			// Leaving an ad list whose recorded parent is user ads goes to home instead of user
			// ads.
			if(currentSectionFragment.getIdView()==AnunciosListViewFragment.ID)
				showClasificadosViewFragment(false);
			else
				showMyAdsViewFragment();
			break;
		case LoginViewFragment.ID:
			showLoginViewFragment(false);
			break;
		default:
			showExitAlertDialog();
			break;
		}
	}
	
	public void showExitAlertDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setMessage(R.string.exit_app_msg)
		        .setCancelable(false)
		        .setPositiveButton(R.string.answerYes, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
				        	   // If finish throws, the process is ended with System.exit as a
				        	   // fallback.
				        	   try{finish();}catch(Exception e){System.exit(0);}
		        			}
		        })
		        .setNegativeButton(R.string.answerNo, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
			           }
		        });
		 AlertDialog alert = builder.create();
		 alert.show();
	}
	
	/**
	 * shows dialog with options for an user not logged
	 */
	private void showNoUserDialog(){
		AlertDialog.Builder noUserBuilder=new AlertDialog.Builder(this);
		noUserBuilder.setTitle(R.string.opts_msg_no_user_logged);
		noUserBuilder.setItems(R.array.opts_no_user_logged, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens login with its window shown and user ads as the parent to return
				// to; item 1 opens registration; any other index does nothing.
				switch (which) {
				case 0:
					idParentToLoginView=MyAdsViewFragment.ID;
					showLoginViewFragment(true);
					break;
				case 1:
					showRegisterViewFragment();
					break;
				default:
					break;
				}
				
			}
		});
		//create dialog
		AlertDialog noUserDialog=noUserBuilder.create();
		//show dialog
		noUserDialog.show();
	}
	
	/*
	 * SECTION AND MENU DRAWER CALLBACKS
	 */
	public void onSectionAttached(I7CSectionFragment section) {
		// The first fragment attached becomes current without any parent, so backing out of it
		// shows the exit dialog.
		if(currentSectionFragment==null){
			//first fragment attached
			currentSectionFragment=section;
			selIdSectionMenu=1;
		}else{
			//set current section parent
			int idSection=section.getIdView();
			int idCurrentSection=currentSectionFragment.getIdView();
			//special treatment for some views
			if(idSection==FavouritesViewFragment.ID){
				if(idCurrentSection!=AnunciosListViewFragment.ID){
					section.setIdParentView(currentSectionFragment.getIdView());
				}
			}else if(idSection==LoginViewFragment.ID){
				if(idCurrentSection!=RegisterViewFragment.ID)
					section.setIdParentView(currentSectionFragment.getIdView());
			}else if(idSection==MyAdsViewFragment.ID && idCurrentSection==LoginViewFragment.ID){
				//keep the parent of the current view
				section.setIdParentView(currentSectionFragment.getIdParentView());
			}
			else
				section.setIdParentView(currentSectionFragment.getIdView());
			//update session section
			currentSectionFragment=section;
			//update selected section menu
			if(selIdSectionMenu!=-1 && menuDrawerView!=null){
				menuDrawerView.getMenuView().setItemSelected(selIdSectionMenu);
				selIdSectionMenu=-1;
			}
		}
	}

	@Override
	public void onMenuSectionSelected(int idSection, MenuSDItemV2 selItemMenu) {
		//update navigation section
		selIdSectionMenu=selItemMenu.getSection().getIdSectionMenu();
		switch (idSection) {
		case 1:
			showClasificadosViewFragment(true);
			break;
		case 2:
			showSearchViewFragment(null,true);
			break;
		case 3:
			showFavouritesViewFragment(true);
			break;
		case 4:
			showMyAdsViewFragment();
			break;
		case 5:
			showConfigurationViewFragment();
			break;
		default:
			break;
		}
		getSlidingLayout().collapsePanel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Backspace is the only key reported as handled. Other keys return false.
		boolean keyDown=false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_DEL: //Backspace
	        	keyDown=true;
	            break;
	        case KeyEvent.KEYCODE_BACK:
	        	// For back, the current section's onBackPressed is tried first. A false result
	        	// means it had nothing to step back to, and the exit dialog appears.
	        	if(currentSectionFragment==null){
	        		showExitAlertDialog();
	        	}else if(!currentSectionFragment.onBackPressed())
		        	showExitAlertDialog();
	        	break;
        }
        return keyDown;
	}

	
	/*
	 * USER SESSION CALLBACKS
	 */
	@Override
	public void onUserLogin(boolean showLoginWindow) {
		showLoginViewFragment(showLoginWindow);
	}
	
	@Override
	public void onUserLogout() {
		//clear stored user credentials
		SharedPreferences sp=getSharedPreferences("pref_user_logged", MODE_PRIVATE);
		// The same preference keys that onUserLoggedIn writes are emptied here. The steps run in
		// order: preferences, provider user, favourites, restartFav so favourites rebuild, then
		// the shared logged-out handling.
		sp.edit()
		.putBoolean("user_logged", false)
		.putString("user_username", "")
		.putString("user_passwd", "")
		.commit();
		//remove user from data provider
		getDataProvider().setUser(null);
		//remove favourites from handler
		getFavouritesHandler().onUserLoggedOut();
		//set flag true in order to reload favs
		restartFav=true;
		//call method for user not longer logged
		onUserLoggedOut();
	}
	
    
	@Override
	public void onUserLoggedIn(UserV2 user) {
		// A null user is ignored entirely, and preferences and provider are left as they were.
		if(user!=null){
			//get preferences
			SharedPreferences sp=getSharedPreferences("pref_user_logged", MODE_PRIVATE);
			// Username and password are stored in private preferences under the keys that
			// onUserLogout clears.
			sp.edit()
			.putBoolean("user_logged", true)
			.putString("user_username", user.getUsername())
			.putString("user_passwd", user.getPassword())
			.commit();
		
			//set user data provider
			if(dataProvider!=null){
					dataProvider.setUser(user);
			}
			if(myAdsViewFragment!=null){
				// The cached user-ads fragment is dropped so that the next show builds one for
				// this user.
				myAdsViewFragment=null;
			}
			// A pending request from a published-ad notification is honoured once and then
			// cleared.
			if(flagShowMyAds){
				flagShowMyAds=false;
				showMyAdsViewFragment();
			}
		}
	}

	
	@Override
	public void onUserLoggedOut() {
		//if current view is configuration view then notify it
		if(currentSectionFragment!=null && 
				currentSectionFragment.getIdView()==ConfigurationViewFragment.ID){
			// configurationViewFragment is set by showConfigurationViewFragment before its
			// transaction, so it exists whenever configuration is the current section.
			configurationViewFragment.getConfigurationView().onUserLoggedOut();
		}
		//set my ads view null
		if(myAdsViewFragment!=null)
			myAdsViewFragment=null;
	}
	
	/**
	 * returns the section fragment for the given view id
	 */
	private I7CSectionFragment getSectionFragmentFromId(int id){
		// Maps a view id to its cached fragment field, which is null if that section was never
		// shown. Configuration and register ids are not mapped and give null.
		try{
			switch (id) {
			case ClasificadosViewFragment.ID:
				return clasificadosViewFragment;
			case SearchViewFragment.ID:
				return searchViewFragment;
			case FavouritesViewFragment.ID:
				return favouritesViewFragment;
			case MyAdsViewFragment.ID:
				return myAdsViewFragment;
			case AnunciosListViewFragment.ID:
				return anunciosListViewFragment;
			case LoginViewFragment.ID:
				return loginViewFragment;
			default:
				return null;
			}
		}catch(Exception e){
			Log.e(LT, "Error on getIdParentViewFromId() :: "+e);
		}
		return null;
	}
	
	/*
	 * AD EVENTS CALLBACKS
	 */
	@Override
	public void onAdPublished(String msg) {
		// Records that user ads need refreshing, for the case where the view is not visible now.
		flagUpdateMyAds=true;
		//notify with vibration
		Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		if(vibrator!=null){
			// The pattern starts with a pause: wait 200 ms, vibrate 300 ms, wait 200 ms, vibrate
			// 300 ms. Repeat index -1 plays it once.
			vibrator.vibrate(new long[]{200, 300, 200, 300}, -1);
		}
		//update my ads view
		if(myAdsViewFragment!=null && currentSectionFragment.getIdView()==MyAdsViewFragment.ID){
			myAdsViewFragment.onPublished();
		}
		// The dialog is only shown while a receiver is set.
		if(i7cReceiver!=null){
			AlertDialog alert=new AlertDialog.Builder(this).create();
			alert.setCancelable(true);
			alert.setTitle(R.string.aehd_title);
			// An empty message is replaced by the generic aehd_error text; msg itself must not be
			// null.
			alert.setMessage(msg.equalsIgnoreCase("") ? getResources().getString(R.string.aehd_error) : msg);
			alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}
	
	/*
	 * ACTIVITY OVERRIDE METHODS
	 */
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null  && intent.getScheme() != null && "myapp://twitt".contains(intent.getScheme())){
			if(twitterService==null)
				setTwitterService(new TwitterService(this));
			twitterService.doOnNewIntent(intent);
		}else if(intent!=null){
			Bundle extras=intent.getExtras();
			if(extras!=null){
				// A published-ad notification refreshes user ads if they are showing, and
				// otherwise navigates to them.
				if(extras.containsKey("fromPublishedAdNotif")){
					if(myAdsViewFragment!=null && currentSectionFragment.getIdView()==MyAdsViewFragment.ID){
						//update my ads view
						myAdsViewFragment.onPublished();
					}else
						//go another time
						showMyAdsViewFragment();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		//facebook authorization result
		if (requestCode == 64206)
	    {
			// The Facebook service is recreated if it is null, so the result is never lost.
			if(getFacebookService()==null)
				setFacebookService(new FacebookService(this));
			getFacebookService().onActivityResult(requestCode, resultCode, data);	    	
	    }else if(resultCode == RESULT_OK && (requestCode == CAMERA_PHOTO_CODE ||
	    		requestCode == CAMERA_VIDEO_CODE || requestCode == SELECT_IMAGE_FILE_CODE || 
	    		requestCode == SELECT_VIDEO_FILE_CODE)){
	    	//update my ads view
	    	if(myAdsViewFragment!=null){
		    	myAdsViewFragment.onActivityResult(this, requestCode, resultCode, data);
	    	}else{
	    		// If the field is null, for example after recreation, the fragment is looked up by
	    		// the tag used in its replace transaction.
	    		FragmentManager fragmentManager=getSupportFragmentManager();
	    		if(fragmentManager!=null){
	    			myAdsViewFragment=(MyAdsViewFragment)fragmentManager.findFragmentByTag("tag_my_ads_view");
	    			if(myAdsViewFragment!=null)
	    				myAdsViewFragment.onActivityResult(this, requestCode, resultCode, data);
	    		}
	    	}
	    	// User ads are shown afterwards, even when no fragment took the result.
	    	showMyAdsViewFragment();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			//check if google play services are available
			int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);         
			// Showing status
			if(statusCode != ConnectionResult.SUCCESS){
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode,this, I7C_mainV2.GPS_SERVICE_CODE);        
				errorDialog.show();
				analyticsTracker=null;
			}else{
				analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
				analyticsTracker.setEncoding("UTF-8");
			}
		}catch(Exception e){
			Log.e(LT, "Error al iniciar GPS :: "+e.getMessage());
			analyticsTracker=null;
		}
	}
	
	/**
	 * Method to track app in google analytics
	 */
	private void trackApp(){
		try{
			// Sends one event per successful home load; any failure is only logged.
			if(analyticsTracker!=null){
				analyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("visit_app")
				.setAction("visit_action")
				.setLabel("visit home")
				.build());
			}
		}catch(Exception e){
			Log.e(LT, "no se pudo enviar el track a google analytics :: "+e);
		}
	}	

	@Override
	protected void onStart() {
		//get instance of google analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
		// A home request cancelled by onStop, onSaveInstanceState or the delayed init is
		// restarted; a request that completed is not.
		stopped=false;
		//home data request cancelled on stop: load it again
		if(rh!=null && rh.isCancelled())
			init();
	}

	@Override
	protected void onStop() {
		// stopped is set before cancelling, so an init posted from onCreate that fires afterwards
		// also cancels its request.
		stopped=true;
		if(rh!=null && rh.getStatus()==AsyncTask.Status.RUNNING)
			rh.cancel(true);
		//stop google analytics report
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	/**
	 * onsave instance state
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// initMyAds is always written, because onCreate and the home success handler both read it.
		// The fragment and the user are saved only when a user-ads fragment exists.
		if(myAdsViewFragment!=null){
			//store view
			try{
				getSupportFragmentManager().putFragment(outState, "myAdsViewFragment", myAdsViewFragment);
			}catch(Exception e){
				Log.e(LT, "Error al guardar el fragmento :: "+e.getMessage());
			}
			//store user
			outState.putParcelable("user", getDataProvider().getUser());
			outState.putBoolean("initMyAds", true);
		}else
			outState.putBoolean("initMyAds", false);
		//check if task is running
		if(rh!=null && rh.getStatus()==AsyncTask.Status.RUNNING)
			rh.cancel(true);
	}

	/**
	 * on restore instance state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only delegates to the superclass; restoring happens in onCreate and the home success
		// handler.
		super.onRestoreInstanceState(savedInstanceState);
	}
}
