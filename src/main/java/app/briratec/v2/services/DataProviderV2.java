/*
 * Keeps the app's shared client state: the side-menu sections, the category list, the login
 * session and the filter data, plus JSON caches in a private app directory. The constructor runs
 * init, which builds the menu, reads the remembered-login flag and loads the sort-order arrays.
 * Categories must be set through setCategoriasFromObj before checkFiltersDataVersion runs, because
 * the filter parser attaches filters to the subcategories of that list. Login and filter loading
 * run through I7C_RequestHandler subclasses: each overrides resultAsyncHandler to parse the
 * response, and a listener then updates the LOADING_USER or LOADING_FILTERS flags and shows a
 * Toast when a request fails.
 */
package app.briratec.v2.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.ResultLoginRequest;
import app.briratec.datamodels.SectionMenu;
import app.briratec.datamodels.Subcategoria;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.UserSessionCallbacks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DataProviderV2 {

	/**
	 * Used for every getDir, SharedPreferences, resource and Toast call in this class, so it must
	 * be set before init runs, as the constructor does.
	 */
	private Context context;

	public static final String URL_REGISTER = "http://classifieds.example/html/registro_movil.php";
	public static final String URL_ANUNCIO_CANCELADO = "http://classifieds.example/html/aviso_cancelacion_movil.php";
	public static final String URL_AVISO_PRIVACIDAD = "http://classifieds.example/html/aviso_privacidad_simplificado_movil.php";

	public static final String PATH_LOCAL_DIR = "/INFO7/mis_anuncios/";

	//DATA FILES
	public static final String DATA_DIR = "offline_files";
	/**
	 * The cache files below are resolved inside the private DATA_DIR directory; the MY_ADS and LMV
	 * names are subdirectories that the getters create on demand.
	 */
	public static final String HOME_DATA_FILE = "homeData.json";
	public static final String FILTERS_DATA_FILE = "filtersData.json";
	public static final String MY_ADS_DIR = "my_ads_offline";
	public static final String MY_ADS_DATA_FILE = "myAdsData.json";
	public static final String LMV_DIR = "lmv_files";


	/**
	 * SharedPreferences file and key that hold the last filter version seen from the server; a
	 * stored 0 or a missing key forces a download.
	 */
	public static final String PREFS_FILTERS = "prefs_filters";
	public static final String PREF_FILTERS_VERSION = "filters_version";

	/**
	 * Filled from string-array resources in init; they stay null until init has run.
	 */
	public String[] orderArrayData = null;
	public String[] orderArrayLabel = null;

	private List<Categoria> listCategorias = null;

	private List<Anuncio> listAnunciosLMV = null;

	private List<SectionMenu> sectionsMenu = null;

	/**
	 * LOADING_FILTERS is set when a filter request starts and cleared by either listener callback;
	 * FILTERS_LOADED only ever becomes true, on a successful filter load.
	 */
	public boolean LOADING_FILTERS = false;
	public boolean FILTERS_LOADED = false;

	/**
	 * Read from the "user_logged" preference in init and cleared by setUser(null); setting a
	 * non-null user does not set it back to true.
	 */
	private boolean isUserLogged = false;
	//user data
	private UserV2 user;
	/**
	 * True from the start of loadUser until loginORCL reports success or failure.
	 */
	public boolean LOADING_USER = false;

	//callbacks
	private UserSessionCallbacks userCallback;

	//PREFS
	public static final String PREFS_FIRST_TIME_APP = "prefs_first_time_app";
	public static final String PREF_IS_FIRST_TIME = "is_first_time";

	public DataProviderV2(Context ctx) {
		this.setContext(ctx);
		this.init();
	}

	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Order matters: the menu is built first, and the data directory is ensured before any cache
	 * getter uses it. Android's getDir already creates the directory when needed, so the mkdir
	 * branch is only a fallback.
	 */
	public void init(){
		this.initListSectionsMenu();
		//create DATA dirs
		File f = this.context.getDir(DataProviderV2.DATA_DIR, Context.MODE_PRIVATE);
		if (!f.exists()){
			f.mkdir();
		}
		//check if the user has an opened session (remember me)
		SharedPreferences spUser = this.getContext().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install starts logged out and loadUserFromPrefs will clear
		// the user.
		this.isUserLogged = spUser.getBoolean("user_logged", false);
		//set order options arrays
		this.orderArrayData = this.context.getResources().getStringArray(R.array.order_array_data);
		this.orderArrayLabel = this.context.getResources().getStringArray(R.array.order_array_label);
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

	public List<SectionMenu> getSectionsMenu() {
		return sectionsMenu;
	}

	public void setSectionsMenu(List<SectionMenu> menuSections) {
		this.sectionsMenu = menuSections;
	}

	public UserV2 getUser() {
		return user;
	}

	/**
	 * Passing null also resets LOADING_USER and isUserLogged, so a cleared user always reads as
	 * logged out; a non-null user leaves both flags unchanged.
	 */
	public void setUser(UserV2 user) {
		this.user = user;
		if(user == null){
			this.LOADING_USER = false;
			this.isUserLogged = false;
		}
	}

	public UserSessionCallbacks getUserCallback() {
		return userCallback;
	}

	public void setUserCallback(UserSessionCallbacks userCallback) {
		this.userCallback = userCallback;
	}

	public boolean isUserLogged() {
		return isUserLogged;
	}

	public void setUserLogged(boolean isUserLogged) {
		this.isUserLogged = isUserLogged;
	}

	/**
	 * Builds five fixed sections with ids 1 to 5; order++ is a post-increment, so they get orders
	 * 0 to 4 in insertion order. Only the first section starts selected.
	 */
	private void initListSectionsMenu(){
		//inicializar secciones del menu
		this.sectionsMenu = new ArrayList<SectionMenu>();
		int order = 0;

		SectionMenu section = new SectionMenu();
		section.setIdSectionMenu(1);
		section.setSectionName("CLASIFICADOS");
		section.setIconResourceNormal(R.drawable.icon_home);
		section.setIconResourceSelected(R.drawable.icon_home_s);
		section.setSelected(true);
		section.setOrder(order++);
		this.sectionsMenu.add(section);

		SectionMenu section0 = new SectionMenu();
		section0.setIdSectionMenu(2);
		section0.setSectionName("SEARCH");
		section0.setIconResourceNormal(R.drawable.icon_search);
		section0.setIconResourceSelected(R.drawable.icon_search_s);
		section0.setOrder(order++);
		this.sectionsMenu.add(section0);

		SectionMenu section1 = new SectionMenu();
		section1.setIdSectionMenu(3);
		section1.setSectionName("FAVOURITES");
		section1.setIconResourceNormal(R.drawable.icon_favourites);
		section1.setIconResourceSelected(R.drawable.icon_favourites_s);
		section1.setOrder(order++);
		this.sectionsMenu.add(section1);

		SectionMenu section2 = new SectionMenu();
		section2.setIdSectionMenu(4);
		section2.setSectionName("MY_ADS");
		section2.setIconResourceNormal(R.drawable.icon_mis_anuncios);
		section2.setIconResourceSelected(R.drawable.icon_mis_anuncios_s);
		section2.setOrder(order++);
		this.sectionsMenu.add(section2);

		SectionMenu section3 = new SectionMenu();
		section3.setIdSectionMenu(5);
		section3.setSectionName("CONFIGURACION");
		section3.setIconResourceNormal(R.drawable.icon_configuration);
		section3.setIconResourceSelected(R.drawable.icon_configuration_s);
		section3.setOrder(order++);
		this.sectionsMenu.add(section3);
	}

	/**
	 * Turns each top-level key of the response into a Categoria, then sorts the list by getOrden.
	 * When there is no connection, each category's icon is read from "icon_cat_<id>.jpg" in
	 * DATA_DIR; a missing or unreadable file leaves the icon null. Any exception in the loop or in
	 * the sort is caught once outside it, so the list returned holds the categories parsed before
	 * the failure, possibly unsorted; it is never null.
	 */
	public static List<Categoria> parseCategoriasFromResponse(Context context, JSONObject categories_response){

		List<Categoria> categoriasList = new ArrayList<Categoria>();
		//start parsing response
		try {

			Iterator<?> keys = categories_response.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject catObj = categories_response.getJSONObject(key);
				Categoria categoria = new Categoria(catObj,context);
				//if internet connection is off, load categorie data from files
				if(!AppUtils.isInternetEnabled(context)){
					//cargar icono
					Bitmap bmp = null;
					try {
						File f = context.getDir(DataProviderV2.DATA_DIR, Context.MODE_PRIVATE);
						File imgFile = new File(f,"icon_cat_"+categoria.getId()+".jpg");
						if(imgFile.exists()){
							FileInputStream fis = new FileInputStream(imgFile);
							bmp = BitmapFactory.decodeStream(fis);
							fis.close();
						}
					} catch (Exception e) {
						Log.e("i7c_mainv2","Error al cargar icono de categoria desde local :: "+e.getMessage());
						bmp = null;
					}
					categoria.setIconoBmp(bmp);
				}
				categoriasList.add(categoria);
			}
			//ordenar categorias
			Collections.sort(categoriasList,new Comparator<Categoria>(){
				@Override
				public int compare(Categoria lcat, Categoria rcat) {
					// Ascending order by getOrden's own compareTo; a null orden throws here and is
					// caught by the outer catch.
					return lcat.getOrden().compareTo(rcat.getOrden());
				}
			});
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error initCategoriasData :: "+e);
		}
		
		return categoriasList;
	}

	/**
	 * Replaces the whole category list; earlier Categoria objects, and any filters already set on
	 * their subcategories, are dropped.
	 */
	public void setCategoriasFromObj(JSONObject categories_response){
		this.setListCategorias(DataProviderV2.parseCategoriasFromResponse(this.getContext(), categories_response));
	}

	/**
	 * Linear scan that returns the first category with a matching id, or null when the list is
	 * unset or has no match.
	 */
	public Categoria getCategoriaById(int idCategoria){
		Categoria categoria = null;
		//find categoria in list
		if(this.listCategorias != null){
			int length = this.listCategorias.size();
			for (int i = 0; i < length; i++) {
				Categoria test = this.listCategorias.get(i);
				if(test.getId() == idCategoria){
					categoria = test;
					break;
				}
			}
		}
		return categoria;
	}

	/**
	 * Logs in again with the username and password saved under "pref_user_logged"; missing keys
	 * come back as empty strings and are still sent. When no session was remembered, it clears the
	 * user and the login flags.
	 */
	public void loadUserFromPrefs(boolean showDialog){
		if(this.isUserLogged){
			SharedPreferences sp = this.getContext().getSharedPreferences("pref_user_logged", Context.MODE_PRIVATE);
			String username = sp.getString("user_username","");
			String password = sp.getString("user_passwd","");
			//login user
			loadUser(username,password,showDialog);
		}else{
			//set to null
			this.setUser(null);
		}
	}


	/**
	 * Shared listener for every login request. A server code of 400 only shows the server's
	 * "message" text and leaves the user unchanged; a missing user goes through requestFailed;
	 * otherwise the user is stored and the UserSessionCallbacks are told.
	 */
	private I7C_RequestHandler.OnRequestCompleteListener loginORCL = new I7C_RequestHandler.OnRequestCompleteListener() {

		@Override
		public void requestFailed(int result_code) {
			//response failed with ERROR
			DataProviderV2.this.LOADING_USER = false;
			// No-internet failures get a fixed message; every other code is shown through the
			// error_code_str format with the numeric code.
			if(result_code == I7C_RequestHandler.RESULT_NO_INTERNET){
				Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.error_code_str,result_code), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void requestSucceeded(
			I7C_RequestHandler.ResponseRequestHandler response, int resultCode,
			HashMap<String,String> dataValues, WeakReference<View> invokeReference) {
			//OPERATION SUCCCEED
			DataProviderV2.this.LOADING_USER = false;
			// The cast relies on loadUser's resultAsyncHandler returning a ResultLoginRequest.
			ResultLoginRequest resultLoginRequest = (ResultLoginRequest)response.getResult();
			UserV2 user = resultLoginRequest.getUser();
			//un 400 no trae usuario: se muestra el mensaje del servidor
			int code = resultLoginRequest.getResponseCode();
			if(400 == code){
				try {
					JSONObject respObj = response.getResponseJsonObj();
					Toast.makeText(DataProviderV2.this.getContext(), respObj.getString("message"), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("i7c_mainv2","Error showing result 400 :: "+e);
				}
			}else if(user == null){
				// Reuses the failure path so LOADING_USER is cleared and a Toast is shown with
				// code 4.
				requestFailed(4);
			}else{
				//SET USER DATA
				user.setUsername(dataValues.get("username"));
				// Username and password are copied from the request's dataValues entries, because
				// the parsed response only carries the name and last name.
				user.setPassword(dataValues.get("password"));
				// The user is stored before the callback fires, so onUserLoggedIn handlers can
				// already read getUser().
				DataProviderV2.this.setUser(user);
				UserSessionCallbacks uc = DataProviderV2.this.getUserCallback();

				if(uc != null){
					//callback with user data loaded
					uc.onUserLoggedIn(user);
				}
			}
		}
	};

	/**
	 * Builds a time-based token and sends it with the credentials. If the clock reads 14:05:09,
	 * token_time is "140509" and the token is md5(usr + psswd + "140509") followed by "140509".
	 * The hour field is 24-hour and there is no date, so the same credentials give the same token
	 * for a whole second on any day.
	 */
	public void loadUser(String usr,String psswd,boolean showDialog){
		//set loading flag
		this.LOADING_USER = true;
		//INVOKE LOGIN SERVICE
		String token = "";
		//obtener hora del sistema
		Calendar cal = Calendar.getInstance();
		//formatear la hora para el token
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		String token_time = sdf.format(cal.getTime());
		//md5 de usuario, password y hora
		token += I7C_RequestHandler.md5(usr+psswd+token_time);
		//concatenar con la hora formateada
		token += token_time;

		// The keys "username" and "password" are what loginORCL later reads back from dataValues.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("username",usr);
		params.put("password",psswd);
		params.put("token",token);
		//RUN API REQUEST FOR USER LOGIN
		I7C_RequestHandler loginRH = new I7C_RequestHandler(this.getContext()){
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler response) {
				UserV2 user = null;
				//parse response
				ResultLoginRequest rlr = null;
				final int result_code = response.getResultCode();
				// Only a RESULT_OK response builds a ResultLoginRequest; for any other result code
				// this handler returns null.
				if(result_code == RESULT_OK){
					//response with code 0
					rlr = new ResultLoginRequest();
					int code = -1;
					JSONObject respObj = response.getResponseJsonObj();
					try{
						// "estatus" wins over "status"; when neither key exists the code parses as
						// 0, and a non-numeric value or a null body leaves it at -1.
						String estatus = "0";
						if(respObj.has("estatus")){
							estatus = respObj.getString("estatus");
						}else if(respObj.has("status")){
							estatus = respObj.getString("status");
						}
						code = Integer.parseInt(estatus);
					}catch(Exception e){
						Log.e("i7c_mainv2","Response in I7C_RequestHandler not in JSON :: "+e);
					}
					//return result with code
					rlr.setResponseCode(code);
					if(respObj != null){	
						//try to parse response JSON
						switch(code){
							case 200://user authenticated exitosamente

								try {
									user = new UserV2();
									user.setName(respObj.getString("nombre"));
									user.setLastName(respObj.getString("apellido"));
								} catch (Exception e) {
									user = null;
									Log.e("i7c_mainv2","Error showing result 200 :: "+e.getMessage());
								}
								break;
						}
					}
					rlr.setUser(user);
				}
				//response returned with code
				return rlr;
			}
		};
		//run api request for user login
		loginRH.setOnRequestCompleteListener(this.loginORCL);
		// Controls whether the request handler shows its own message dialog while it runs.
		loginRH.setShowMessageDialog(showDialog);
		loginRH.appLogin(params);
	}

	/**
	 * FILTERS
	 */
	
	public File getFiltersDataFile() {
		// Only builds the path; the file itself may not exist yet, and callers check exists() and
		// length().
		File ret = null;
		try {
			File dataDir = this.context.getDir(DataProviderV2.DATA_DIR,Context.MODE_PRIVATE);
			ret = new File(dataDir,DataProviderV2.FILTERS_DATA_FILE);
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error en getMyAdsDataFile :: "+e.getMessage());
		}
		return ret;
	}


	/**
	 * Decides whether filters come from the server or from the cached file. The handler returns
	 * true (download) when no version is stored, when the remote number differs, when the local
	 * file is missing or empty, or when parsing fails. For example, stored 3 and remote "4\n"
	 * trims to 4, stores 4 and downloads; stored 4, remote 4 and a non-empty file load from the
	 * cache. The parameter c is not read.
	 */
	public void checkFiltersDataVersion(Context c){

		I7C_RequestHandler filtersVersionRH = new I7C_RequestHandler(getContext()){
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler response) {
				boolean ret = false;
				try {
					//compare versions (stored local vs remote response)
					SharedPreferences prefs = DataProviderV2.this.getContext().getSharedPreferences(DataProviderV2.PREFS_FILTERS, Context.MODE_PRIVATE);
					int version_prefs = prefs.getInt(DataProviderV2.PREF_FILTERS_VERSION, 0);
					int response_int = Integer.parseInt(response.getResponseString().trim());
					// The new version is saved before the download finishes; initFiltersData's
					// requestFailed removes it again if the download fails.
					if(version_prefs == 0 || version_prefs != response_int){
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(DataProviderV2.PREF_FILTERS_VERSION, response_int);
						editor.commit();
						ret = true;
					}else{
						//update if the local data file is missing or empty
						File file = DataProviderV2.this.getFiltersDataFile();
						if(file == null || !file.exists() || file.length() == 0){
							ret = true;
						}
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2","Error al parsear response de version de filtros :: "+e.getMessage());
					ret = true;
				}
				return ret;
			}
		};
		filtersVersionRH.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {

			@Override
			public void requestFailed(int result_code) {
				//response failed with ERROR
				if(result_code == I7C_RequestHandler.RESULT_NO_INTERNET){
					Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.error_code_str,result_code), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void requestSucceeded(
				I7C_RequestHandler.ResponseRequestHandler response, int resultCode,
				HashMap<String, String> data, WeakReference<View> invokeReference) {

				//get parsed response
				Boolean result = (Boolean)response.getResult();
				//parse remote filter data
				DataProviderV2.this.initFiltersData(result.booleanValue());
			}
		});
		//run api request for filters
		if(AppUtils.isInternetEnabled(this.getContext())){
			// Offline, the version check is skipped and the cached file is used directly.
			filtersVersionRH.getFiltersVersion();
		}else{
			this.initFiltersData(false);
		}
	}


	/**
	 * Loads filter JSON from the server when update is true, or from the cached file otherwise,
	 * and attaches it to subcategories. The expected shape is {catId: {"diccionario": {subcatId:
	 * {"diccionario": {...}}}}}. If no category list is set, or the response has no JSON, nothing
	 * is attached.
	 */
	private void initFiltersData(final boolean update){
		//filtersHandler
		I7C_RequestHandler filtersDataRH = new I7C_RequestHandler(this.getContext()){
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler response) {
				//asigan filtros a sus respectivas subcategorías
				String diccKeyword = "diccionario";
				List<Categoria> categorias = DataProviderV2.this.getListCategorias();
				JSONObject respObj = response.getResponseJsonObj();
				if(categorias == null || respObj == null){
					return null;
				}
				//parse remote response for filters data
				int lengthCat = categorias.size();
				for (int i = 0; i < lengthCat; i++) {
					// Each category and each subcategory has its own try, so one malformed entry
					// is logged and skipped without stopping the rest.
					try {
						Categoria cat = categorias.get(i);
						String catId = Integer.toString(cat.getId());
						if(respObj.has(catId)){
							JSONObject subcatDicc = respObj.getJSONObject(catId).getJSONObject(diccKeyword);
							//recorrer filtros por subcategoria
							List<Subcategoria> subcategorias = cat.getSubcategorias();
							int lengthSubcat = subcategorias.size();
							for (int j = 0; j < lengthSubcat; j++) {
								try {
									Subcategoria subcat = subcategorias.get(j);
									String subcatId = Integer.toString(subcat.getId());
									if(subcatDicc.has(subcatId)){
										//asignar filtros a subcat
										JSONObject subcatObj = subcatDicc.getJSONObject(subcatId);
										// The inner "diccionario" object is handed to
										// Subcategoria.setFiltros, which mutates the shared
										// category list in place.
										subcat.setFiltros(subcatObj.getJSONObject(diccKeyword),DataProviderV2.this.getContext());
									}
								} catch (Exception e2) {
									Log.e("i7c_mainv2","Error al parsear filtros desde subcategoria :: "+e2.getMessage());
								}
							}
						}
					} catch (Exception e1) {
						Log.e("i7c_mainv2","Error al parsear filtros desde categoria :: "+e1.getMessage());
					}
				}
				return null;
			}
		};
		filtersDataRH.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
			
			@Override
			public void requestSucceeded(
				I7C_RequestHandler.ResponseRequestHandler response, int resultCode,
				HashMap<String, String> data, WeakReference<View> invokeReference) {
				
				DataProviderV2.this.LOADING_FILTERS = false;
				// FILTERS_LOADED is set even when the parser returned early and attached nothing.
				DataProviderV2.this.FILTERS_LOADED = true;
				JSONObject respObj = response.getResponseJsonObj();
				// The successful JSON is written back to the cache, including when it was just
				// read from that file, but only when the data map is not null.
				if(data != null && respObj != null){
					//store locally filters data
					DataProviderV2.this.storeFiltersData(respObj.toString());
				}
			}

			@Override
			public void requestFailed(int result_code) {
				//response failed with ERROR
				DataProviderV2.this.LOADING_FILTERS = false;
				//sin los datos nuevos se olvida la version, para descargarlos en la siguiente revision
				if(update){
					// Removing the version makes the next checkFiltersDataVersion read 0 and
					// download again instead of trusting a cache that was never refreshed.
					DataProviderV2.this.getContext().getSharedPreferences(DataProviderV2.PREFS_FILTERS, Context.MODE_PRIVATE).edit().remove(DataProviderV2.PREF_FILTERS_VERSION).commit();
				}
				if(result_code == I7C_RequestHandler.RESULT_NO_INTERNET){
					Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.check_internet_connection), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(DataProviderV2.this.getContext(),DataProviderV2.this.getContext().getResources().getString(R.string.error_code_str,result_code), Toast.LENGTH_LONG).show();
				}
			}
		});
		if(update){
			//get from remote source
			filtersDataRH.getFiltersData();
		}else{
			//init with local data
			try {
				File file = getFiltersDataFile();
				// If reading the file throws here, the code falls back to a network download.
				filtersDataRH.getFiltersDataFromFile(file);
			} catch (Exception e) {
				Log.e("i7c_mainv2","Error al cargar archivo de filtros :: "+e.getMessage());
				filtersDataRH.getFiltersData();
			}
		}
		//set loading flag
		this.LOADING_FILTERS = true;
	}

	/**
	 * Writes on an AsyncTask background thread. FileOutputStream without append replaces the whole
	 * file, and OutputStreamWriter uses the platform default charset. The Boolean result has no
	 * onPostExecute, so a failed write is only logged.
	 */
	private void storeFiltersData(String json_data){

		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				String data = params[0];
				boolean ret = false;
				//store data
				try{
					File file = getFiltersDataFile();
					//los flujos se cierran tambien si la escritura falla
					try(FileOutputStream fOut = new FileOutputStream(file); OutputStreamWriter osw = new OutputStreamWriter(fOut)){
						osw.write(data);
					}
					ret = true;
				}catch(Exception e){
					Log.e("i7c_mainv2","Error guardando storeFiltersData:: "+e);
				}
				return ret;
			}
			
		}.execute(json_data);
		
	}

	/**
	 * END FILTERS METHODS
	 */

	/**
	 * HOME DATA
	 */
	public File getHomeDataFile() {
		File ret = null;
		try {
			File dataDir = this.context.getDir(DataProviderV2.DATA_DIR,Context.MODE_PRIVATE);
			ret = new File(dataDir,DataProviderV2.HOME_DATA_FILE);
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error en getHomeDataFile :: "+e.getMessage());
		}
		return ret;
	}

	public File getLMVDir(){
		File ret = null;
		try {
			File dataDir = this.context.getDir(DataProviderV2.DATA_DIR,Context.MODE_PRIVATE);
			ret = new File(dataDir,DataProviderV2.LMV_DIR);
			if(!ret.exists()){
				ret.mkdir();
			}
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error en getHomeDataFile :: "+e.getMessage());
		}
		return ret;
	}

	/**
	 * Checks only that the file exists; an empty file still counts as present.
	 */
	public boolean getHomeDataFileExists(){
		boolean ret = false;
		try {
			File dataDir = this.context.getDir(DataProviderV2.DATA_DIR,Context.MODE_PRIVATE);
			File file = new File(dataDir,DataProviderV2.HOME_DATA_FILE);
			ret = file.exists();
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error en getHomeDataFileExists :: "+e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Same background overwrite as storeFiltersData, aimed at the home cache file; failures are
	 * only logged.
	 */
	public void storeHomeData(String json_data){

		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				String data = params[0];
				boolean ret = false;
				//store data
				try{
					File file = getHomeDataFile();
					//los flujos se cierran tambien si la escritura falla
					try(FileOutputStream fOut = new FileOutputStream(file); OutputStreamWriter osw = new OutputStreamWriter(fOut)){
						osw.write(data);
					}
					ret = true;
				}catch(Exception e){
					Log.e("i7c_mainv2","Error guardando storeHomeData:: "+e);
				}
				return ret;
			}
			
		}.execute(json_data);
		
	}

	/**
	 * Returns null for a null or empty id, a missing "LMV_img_<id>.jpg" file or any read error.
	 * getLMVDir creates the LMV directory on first use.
	 */
	public Bitmap getBitmapFromLMV(String idAd){
		Bitmap bitmap = null;
		if(idAd == null || idAd.equalsIgnoreCase("")){
			return bitmap;
		}
		try {
			//temp load de image
			File f = this.getLMVDir();
			File imgFile = new File(f,"LMV_img_"+idAd+".jpg");
			if(imgFile.exists()){
				// The stream is closed only on the success path; an exception from decodeStream
				// skips the close and goes to the catch.
				FileInputStream fis = new FileInputStream(imgFile);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error obteniendo imagen de LMV :: "+e);
		}
		return bitmap;
	}

	//MY ADS DATA
	public File getMyAdsDataFile() {
		// Unlike the filter and home files, this one lives in the MY_ADS_DIR subdirectory, which
		// is created here before the path is built.
		File ret = null;
		try {
			File dataDir = this.context.getDir(DataProviderV2.DATA_DIR,Context.MODE_PRIVATE);
			//cree el sub dir para my ads offline
			File myAdsDir = new File(dataDir,DataProviderV2.MY_ADS_DIR);
			if(!myAdsDir.exists()){
				myAdsDir.mkdir();
			}
			ret = new File(myAdsDir,DataProviderV2.MY_ADS_DATA_FILE);
		} catch (Exception e) {
			Log.e("i7c_mainv2","Error en getMyAdsDataFile :: "+e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Background overwrite of the my-ads cache, built the same way as storeHomeData.
	 */
	public void storeMyAdsData(String json_data){

		new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				String data = params[0];
				boolean ret = false;
				//store data
				try{
					File file = getMyAdsDataFile();
					//los flujos se cierran tambien si la escritura falla
					try(FileOutputStream fOut = new FileOutputStream(file); OutputStreamWriter osw = new OutputStreamWriter(fOut)){
						osw.write(data);
					}
					ret = true;
				}catch(Exception e){
					Log.e("i7c_mainv2","Error guardando storeHomeData:: "+e);
				}
				return ret;
			}
			
		}.execute(json_data);
		
	}

	/**
	 * Returns true only on the first call ever: the preference defaults to true and is set to
	 * false at once, so every later call, even in the same run, returns false. Callers must read
	 * it once and keep the value.
	 */
	public boolean isFirtTimeApp(){
		//chequear si es la primera vez que se inicia la app
		SharedPreferences sp = this.context.getSharedPreferences(DataProviderV2.PREFS_FIRST_TIME_APP, Context.MODE_PRIVATE);
		boolean ret = sp.getBoolean(DataProviderV2.PREF_IS_FIRST_TIME, true);
		if(ret){//store false value
			sp.edit().putBoolean(DataProviderV2.PREF_IS_FIRST_TIME, false).commit();
		}
		return ret;
	}
}
