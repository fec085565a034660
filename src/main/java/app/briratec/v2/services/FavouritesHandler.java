/*
 * Keeps the user's favourite ads, loading them either from the server (online with a user) or from
 * a JSON file in a private app directory, and adds or removes them either through server requests
 * or by rewriting that file on an AsyncTask. initFavoritos picks the source and parses the
 * response into a ResultFavouritesRequest, fetching live ad statuses when online. Add and remove
 * report back through the FavouritesSectionCallbacks stored by their latest call, tagged with
 * TYPE_ACTION_LOCAL or TYPE_ACTION_INTERNET. The local file always has the shape {"estatus":
 * "200", "favoritos": {id: adJson, ...}}, the same shape the load parser reads. LOADING_FAVOURITES
 * is set by initFavoritos and blocks add and remove; it is public, and this class clears it only
 * in the branch where nothing is loaded.
 */
package app.briratec.v2.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.ResultFavouritesRequest;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.FavouritesSectionCallbacks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavouritesHandler {
	
	/**
	 * Used for getDir, connectivity checks and toasts, so every method here needs it set first.
	 */
	private Context context = null;
	/**
	 * Created on demand by getFavoritos, and reset to an empty list on logout and when
	 * initFavoritos has no source.
	 */
	private List<Anuncio> favoritos = null;
	/**
	 * While true, addFavourite and removeFavourite only show a "loading" toast and do nothing
	 * else.
	 */
	public boolean LOADING_FAVOURITES = false;
	
	/**
	 * Overwritten by every addFavourite and removeFavourite call, so only the most recent caller
	 * is notified.
	 */
	private FavouritesSectionCallbacks callbacks = null;
	
	/**
	 * getDir maps this name to a private app directory that holds the data file and the
	 * fav_img_<id>.jpg images.
	 */
	public static final String FAVOURITES_DIR = "favourites";
	public static final String FAVOURITES_DATA_FILE = "favouritesData.json";
	
	/**
	 * Passed to the callbacks to say whether the file path or the server path handled the action.
	 */
	public static final int TYPE_ACTION_LOCAL = 1;
	public static final int TYPE_ACTION_INTERNET = 2;
	
	public static final String FAVOURITE_PARAM_ACTION = "accion";
	public static final String FAVOURITE_ACTION_ADD = "agregar";
	public static final String FAVOURITE_ACTION_DELETE = "eliminar";
	public static final String FAVOURITE_ACTION_GET = "obtener";
	
	/**
	 * The context is set before init because init calls getDir on it.
	 */
	public FavouritesHandler(Context context){
		setContext(context);
		init();
	}
	
	private void init(){
		// getDir returns the directory even if this object was just cleared by onUserLoggedOut,
		// and the exists check creates it when missing.
		File favouritesDir = context.getDir(FAVOURITES_DIR, Context.MODE_PRIVATE);
		if(!favouritesDir.exists()) favouritesDir.mkdir();
	}
	
	//GETTERS AND SETTERS
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public List<Anuncio> getFavoritos() {
		if(favoritos == null)
			favoritos = new ArrayList<Anuncio>();
		return favoritos;
	}
	public void setFavoritos(List<Anuncio> favoritos) {
		this.favoritos = favoritos;
	}
	
	public FavouritesSectionCallbacks getCallbacks() {
		return callbacks;
	}
	public void setCallbacks(FavouritesSectionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Returns true when a load was started through the request handler and false when there was
	 * nothing to load. Results reach orcl, not this method.
	 */
	public boolean initFavoritos(boolean showMessageDialog, I7C_RequestHandler.OnRequestCompleteListener orcl, UserV2 user){
		LOADING_FAVOURITES = true;
		// The anonymous subclass only overrides how the response is turned into a
		// ResultFavouritesRequest and how the body is read.
		I7C_RequestHandler favouritesRH = new I7C_RequestHandler(getContext()){

			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				ResultFavouritesRequest rfr = new ResultFavouritesRequest();
				
				//PARSE RESPONSE
				JSONObject respObj = response.getResponseJsonObj();
				List<Anuncio> anuncios = new ArrayList<Anuncio>();
				// Stays -1 when "estatus" is present but not numeric, e.g. "abc" makes parseInt
				// throw; a missing key counts as 200.
				int estatus = -1;
				try {
					//Estatus
					if(respObj.has("estatus")){
						String val_estatus = respObj.getString("estatus");
						estatus = Integer.parseInt(val_estatus);
					}else{
						estatus = 200;
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear estatus :: " + e.getMessage());
				}
				rfr.setEstatus(estatus);
				
				try {
					//Anuncios
					String ids = "";
					// Throws when "favoritos" is missing or not an object; the outer catch then
					// returns an empty list.
					JSONObject anunciosObj = respObj.getJSONObject("favoritos");
					JSONArray names = anunciosObj.names();
					// names() is null for an empty object, which leaves the list empty and makes
					// no status request.
					if(names != null){
						int len = names.length();
						for(int i=0; i < len; i++){
							String key = names.getString(i);
							Anuncio anuncio = null;
							try {
								JSONObject anuncioObj = anunciosObj.getJSONObject(key);
								anuncio = new Anuncio(anuncioObj);
								
								// Offline there is no live status, so the ad gets the image saved
								// locally for it, or null when the image is missing or unreadable.
								if(!AppUtils.isInternetEnabled(FavouritesHandler.this.getContext())){
									Bitmap favBmp = null;
									try { 
										favBmp = getBitmapFromFavourite(anuncio.getId());
									} catch (Exception e) { 
										favBmp = null;
										Log.e("i7c_mainv2", "Error al cargar favourite image desde local :: " + e.getMessage());
									}
								    
								    anuncio.setArchivoBmp(favBmp);
								}
							} catch (Exception e) {
								Log.e("i7c_mainv2", "Error al parsear anuncio :: " + e.getMessage());
								anuncio = null;
							}
							// Only ads that parsed take part. Keys 12 and 34 give "12_34_", and
							// the trim below makes it "12_34".
							if(anuncio != null){
								ids += key + "_";
								anuncios.add(anuncio);
							}
						}
						
						// The check stops substring(0, -1) from running when no ad parsed.
						if(!ids.equalsIgnoreCase("")){
							ids = ids.substring(0, ids.length()-1);
						}
						
						// Online, a second request fetches statuses for all ids at once. An ad
						// whose id is not in the map gets a null status, because HashMap.get
						// returns null.
						if(AppUtils.isInternetEnabled(FavouritesHandler.this.context)){
							HashMap<String, String> adsStatus = getAdsStatus(ids);
							if(adsStatus != null){
								for (Anuncio adx : anuncios) { 
									try {
										String status = adsStatus.get(Integer.toString(adx.getId()));
										adx.setStatus(status);
									} 
									catch (Exception e) {
										Log.e("i7c_mainv2", "Error al asignar status al anuncio favorito :: " + e.getMessage());
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear anuncios :: " + e.getMessage());
					// Any failure at this level throws away the ads collected so far, so callers
					// get either a full parse or an empty list.
					anuncios = new ArrayList<Anuncio>();
				}
				rfr.setAnuncios(anuncios);
				return rfr;
			}

			// Sends exec=1 and the joined ids to a base URL taken from the "i7c.server" system
			// property or its default. Returns an id-to-status map, or null when the response is
			// empty, is not JSON or has no keys. A failure partway through the loop returns the
			// entries read before it.
			private HashMap<String, String> getAdsStatus(String ids) {
				HashMap<String, String> ret = null;
				String path = System.getProperty("i7c.server", "http://classifieds.example/") + "services/app/home.php";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("exec", "1");
				params.put("ids", ids);
				
				String resp = "";
				try {
					resp = getData(path, params);
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al obtener status de los anuncios favoritos :: " + e.getMessage());
				}
				if(!resp.equalsIgnoreCase("")){
					try {
						JSONObject respObj = new JSONObject(resp);
						JSONArray names = respObj.names();
						if(names != null){
							ret = new HashMap<String, String>();
							int l = names.length();
							for(int i=0; i < l; i++){
								String id = names.getString(i);
								// get(...).toString() turns numeric statuses into strings as well.
								ret.put(id, respObj.getJSONObject(id).get("status").toString());
							}
						}
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error al parsear status de los anuncios favoritos :: " + e.getMessage());
					}
				}
				
				return ret;
			}
			
			// Each param is appended as a query parameter, so Uri.Builder encodes the values.
			// Connect and read time out after 10000 ms each. Any failure, including a null entity,
			// ends as "" and never as an exception.
			private String getData(String path, HashMap<String, String> params){
				HttpResponse response = null;
				try{
					Uri.Builder builder = Uri.parse(path).buildUpon();
					if(params != null && params.size() > 0)
						for(String key : params.keySet())
							builder.appendQueryParameter(key, params.get(key));
				   		
					HttpGet httpget = new HttpGet(builder.build().toString());
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					response = httpclient.execute(httpget);
					
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error getData RequestHandler ::  || "+e);
				}
				
				String ret = "";
				
				if(response != null){
					try {
						ret = _getResponseBody(response.getEntity());
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error getData :: " + e.getMessage());
						ret = "";
					}
				}
				return ret;
			}

			@Override
			public String _getResponseBody(final HttpEntity entity) throws IllegalStateException, IOException {

			    if (entity==null) {
			        throw new IllegalArgumentException("HTTP entity may not be null");
			    }

			    InputStream instream = entity.getContent();
			    
			    if (instream==null) {
			        return "";
			    }

			    // getContentLength is negative when the length is unknown, so chunked bodies pass
			    // this check.
			    if (entity.getContentLength() > Integer.MAX_VALUE) {
			        throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
			    }

			    String charset = "UTF-8";

			    Reader reader = new InputStreamReader(instream,charset);
			    StringBuilder buffer = new StringBuilder();

			    try {
			        char[] tmp = new char[1024];
			        int l;
			        while ((l = reader.read(tmp)) != -1) {
			            buffer.append(tmp, 0, l);
			        }
			    } finally {
			    	reader.close();
			    }

			    return buffer.toString();
			}
			
			
		};
		// The listener and the dialog flag are set before either load call starts the request.
		favouritesRH.setOnRequestCompleteListener(orcl);
		favouritesRH.setShowMessageDialog(showMessageDialog);
		
		boolean internetEnabled = AppUtils.isInternetEnabled(getContext());
		boolean canLoad = false;
		if(internetEnabled && user != null){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("username", user.getUsername());
			params.put("password", user.getPassword());
			// The credentials travel as request params, and the parser above handles the reply.
			favouritesRH.getFavourites(params);
			canLoad = true;
		}else if(getFavouritesDataFileExists()){
			File favouritesDataFile = getFavouritesDataFile();
			favouritesRH.getFavouritesFromFile(favouritesDataFile);
			canLoad = true;
		}else{
			// No request will finish in this branch, so the flag is cleared here or add and remove
			// would stay blocked.
			favoritos = new ArrayList<Anuncio>();
			LOADING_FAVOURITES = false;
		}
		
		return canLoad;
	}
	
	/**
	 * The callbacks are replaced first, even when the call is then rejected because a load is
	 * running.
	 */
	public void addFavourite(FavouritesSectionCallbacks cbk, Anuncio anuncio, UserV2 user){
		callbacks = cbk;
		if(!LOADING_FAVOURITES){
			//Check internet connection
			boolean internetEnabled = AppUtils.isInternetEnabled(getContext());
			if(internetEnabled && user != null){
				addFavouriteInternet(anuncio, user);
			}else{
				addFavouriteLocal(anuncio);
			}
		}else{
			Toast.makeText(getContext(), "Cargando datos, espere por favor.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends the credentials and the ad id. The listener below shows the outcome and always
	 * notifies the callbacks on success.
	 */
	private void addFavouriteInternet(Anuncio anuncio, UserV2 user){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", user.getUsername());
		params.put("password", user.getPassword());
		params.put("idAnuncio", Integer.toString(anuncio.getId()));
		
		I7C_RequestHandler addFavouriteRH = new I7C_RequestHandler(getContext()){

			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				ResultFavouritesRequest rfr = new ResultFavouritesRequest();
				JSONObject respObj = response.getResponseJsonObj();
				String msg = "";
				int estatus = -1;
				try {
					if(respObj.has("estatus")){
						String val_estatus = respObj.getString("estatus");
						estatus = Integer.parseInt(val_estatus);
					}else{
						estatus = 200;
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear estatus :: " + e.getMessage());
				}
				rfr.setEstatus(estatus);
				
				// "msg" is optional; when the server sends it, it replaces the status-based toast.
				try {
					if(respObj.has("msg")){
						msg = respObj.getString("msg");
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear message (msg) :: " + e.getMessage());
					msg = "";
				}
				rfr.setMsg(msg);
				return rfr;
			}
			
		};
		addFavouriteRH.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
			
			@Override
			public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int resultCode,
					HashMap<String, String> params, WeakReference<View> weakV) {
				
				ResultFavouritesRequest rfr = (ResultFavouritesRequest) response.getResult();
				int estatus = rfr.getEstatus();
				String msg = rfr.getMsg();
				
				// Priority: the server text, then 200 for the added message, then 400 for the
				// error message; any other status shows no toast.
				if(!msg.equalsIgnoreCase("")){
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				}else{
					if(estatus == 200){
						Toast.makeText(getContext(), R.string.fv_add_ad, Toast.LENGTH_LONG).show();
					}else if(estatus == 400){
						Toast.makeText(getContext(), R.string.fv_add_ad_error, Toast.LENGTH_LONG).show();
					}
				}
				
				if(callbacks != null){
					callbacks.onAddedAnuncio(TYPE_ACTION_INTERNET);
				}
			}
			
			@Override
			public void requestFailed(int code) {
				// A failed request shows only the code and does not notify the callbacks.
				Toast.makeText(getContext(), "Error code (" + code + ")", Toast.LENGTH_LONG).show();
			}
		});
		addFavouriteRH.setShowMessageDialog(true);
		addFavouriteRH.addFavourite(params);
	}
	
	/**
	 * Reads, changes and writes the whole data file on a background thread. The result is a string
	 * resource id that onPostExecute shows on the UI thread.
	 */
	private void addFavouriteLocal(Anuncio anuncio){
		new AsyncTask<Anuncio, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Anuncio... params) {
				int msg = 0;
				Anuncio anuncioFav = params[0];
				JSONObject favourites_data = null;
				try {
					File dataFavouritesFile = getFavouritesDataFile();
					// A duplicate id leaves the content unchanged, but favourites_data is still
					// non-null, so the file is rewritten as it was.
					if(dataFavouritesFile != null && dataFavouritesFile.exists()){
						String dataAnunciosFavoritos = getFavouritesSource();
						favourites_data = new JSONObject(dataAnunciosFavoritos);
						JSONObject anuncios = favourites_data.getJSONObject("favoritos");
						String key = Integer.toString(anuncioFav.getId());
						
						if(!anuncios.has(key)){
							JSONObject anuncioObj = new JSONObject(anuncioFav.getJsonData());
							anuncios.put(key, anuncioObj);
							favourites_data.put("favoritos", anuncios);			
							msg = R.string.fv_add_ad;
						}else{
							msg = R.string.fv_add_ad_duplicate;
						}
					}else{
						// With no file yet, a new document is built in the shape initFavoritos
						// expects, with "estatus" set to "200".
						JSONObject anuncios = new JSONObject();
						JSONObject anuncioObj = new JSONObject(anuncioFav.getJsonData());
						anuncios.put(Integer.toString(anuncioFav.getId()), anuncioObj);
						
						favourites_data = new JSONObject();
						favourites_data.put("estatus", "200");
						favourites_data.put("favoritos", anuncios);
						msg = R.string.fv_add_ad;
					}
				} catch (Exception e) {
					// This is reached when the file is empty or unreadable (getFavouritesSource
					// gives "", which JSONObject rejects). The error message is shown and nothing
					// is written.
					Log.e("i7c_mainv2", "Error al guardar favorito :: " + e.getMessage());
					msg = R.string.fv_add_ad_error;
					favourites_data = null;
				}
					
				//store file
				if(favourites_data != null)
					storeFavouritesFile(favourites_data.toString());
				
				return msg;
			}

			@Override
			protected void onPostExecute(Integer resource) {
				super.onPostExecute(resource);
				
				// A value of 0 means no message was chosen; every path above sets a resource.
				if(resource != 0)
					Toast.makeText(getContext(),resource, Toast.LENGTH_LONG).show();
				// The callbacks run whether the save succeeded, was a duplicate or failed.
				if(callbacks != null)
					callbacks.onAddedAnuncio(TYPE_ACTION_LOCAL);
			}
			
		}.execute(anuncio);
	}
	
	/**
	 * Same gating as addFavourite: the callbacks are replaced, a running load blocks the call, and
	 * connectivity plus a user picks the path.
	 */
	public void removeFavourite(FavouritesSectionCallbacks cbk, Anuncio anuncio, UserV2 user){
		callbacks = cbk;
		if(!LOADING_FAVOURITES){
			//Check internet connection
			boolean internetEnabled = AppUtils.isInternetEnabled(getContext());
			if(internetEnabled && user != null){
				removeFavouriteInternet(anuncio, user);
			}else{
				removeFavouriteLocal(anuncio);
			}
		}else{
			Toast.makeText(getContext(), "Cargando datos, espere por favor.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Works like addFavouriteInternet but calls deleteFavourite and shows the delete messages.
	 */
	private void removeFavouriteInternet(Anuncio anuncio, UserV2 user){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", user.getUsername());
		params.put("password", user.getPassword());
		params.put("idAnuncio", Integer.toString(anuncio.getId()));
		
		I7C_RequestHandler removeFavourite = new I7C_RequestHandler(getContext()){

			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
				ResultFavouritesRequest rfr = new ResultFavouritesRequest();
				JSONObject respObj = response.getResponseJsonObj();
				String msg = "";
				int estatus = -1;
				try {
					if(respObj.has("estatus")){
						String val_estatus = respObj.getString("estatus");
						estatus = Integer.parseInt(val_estatus);
					}else{
						estatus = 200;
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear estatus :: " + e.getMessage());
				}
				rfr.setEstatus(estatus);
				
				try {
					if(respObj.has("msg")){
						msg = respObj.getString("msg");
					}
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear message (msg) :: " + e.getMessage());
					msg = "";
				}
				rfr.setMsg(msg);
				return rfr;
			}
			
		};
		removeFavourite.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
			
			@Override
			public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int resultCode,
					HashMap<String, String> params, WeakReference<View> weakV) {
				
				ResultFavouritesRequest rfr = (ResultFavouritesRequest) response.getResult();
				int estatus = rfr.getEstatus();
				String msg = rfr.getMsg();
				
				if(!msg.equalsIgnoreCase("")){
					Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
				}else{
					if(estatus == 200){
						Toast.makeText(getContext(), R.string.fv_delete_ad, Toast.LENGTH_LONG).show();
					}else if(estatus == 400){
						Toast.makeText(getContext(), R.string.fv_delete_ad_error, Toast.LENGTH_LONG).show();
					}
				}
				
				if(callbacks != null){
					callbacks.onDeletedAnuncio(TYPE_ACTION_INTERNET);
				}
			}
			
			@Override
			public void requestFailed(int code) {
				Toast.makeText(getContext(), "Error code (" + code + ")", Toast.LENGTH_LONG).show();
			}
		});
		removeFavourite.setShowMessageDialog(true);
		removeFavourite.deleteFavourite(params);
	}
		
	/**
	 * Starts from the error message. The file is rewritten only when the id was present and
	 * removed, so a missing file or unknown id leaves the disk untouched.
	 */
	private void removeFavouriteLocal(Anuncio anuncio){
		new AsyncTask<Anuncio, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Anuncio... params) {
				int msg = R.string.fv_delete_ad_error;
				Anuncio anuncioFav = params[0];
				JSONObject favourites_data = null;
				File dataFavouritesFile = getFavouritesDataFile();
				if(dataFavouritesFile != null){
					try {
						if(dataFavouritesFile.exists()){
							String dataAnunciosFavoritos = getFavouritesSource();
							favourites_data = new JSONObject(dataAnunciosFavoritos);
							JSONObject anuncios = favourites_data.getJSONObject("favoritos");
							String key = Integer.toString(anuncioFav.getId());
							
							if(anuncios.has(key)){
								anuncios.remove(key);
								favourites_data.put("favoritos", anuncios);
								msg = R.string.fv_delete_ad;
							}else{
								msg = R.string.fv_delete_ad_error;
								// Clearing the document skips the write, since nothing changed.
								favourites_data = null;
							}
						}else{
							msg = R.string.fv_delete_ad_error;
						}
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error al guardar favorito :: " + e.getMessage());
						msg = R.string.fv_delete_ad_error;
						favourites_data = null;
					}
				}
				
				//store file
				if(favourites_data != null)
					storeFavouritesFile(favourites_data.toString());
						
				return msg;
			}

			@Override
			protected void onPostExecute(Integer resource) {
				super.onPostExecute(resource);
				
				if(resource != 0)
					Toast.makeText(getContext(),resource, Toast.LENGTH_LONG).show();
				// The callbacks run even when nothing was removed.
				if(callbacks != null)
					callbacks.onDeletedAnuncio(TYPE_ACTION_LOCAL);
			}
			
		}.execute(anuncio);
	}
	
	/**
	 * Serialises the in-memory list into the same file shape, which can then go to
	 * storeFavouritesData. An ad whose JSON fails to parse is logged and left out, and a repeated
	 * id keeps the later ad.
	 */
	public String getJsonStringFromFavourites() throws Exception{
		JSONObject favourites_data = new JSONObject();	
		JSONObject anuncios = new JSONObject();
		
		int lenght = favoritos.size();
		for(int i=0; i < lenght; i++){
			Anuncio anuncioFav = favoritos.get(i);
			JSONObject anuncioObj = null;
			
			try {
				anuncioObj = new JSONObject(anuncioFav.getJsonData());
				anuncios.put(Integer.toString(anuncioFav.getId()), anuncioObj);
			} catch (Exception e) {
				Log.e("i7c_mainv2", "Error al parsear favorito :: " + e.getMessage());
			}
		}
		
		favourites_data.put("estatus", "200");
		favourites_data.put("favoritos", anuncios);
		
		return favourites_data.toString();
	}
	
	/**
	 * Deletes the whole favourites directory, images included, but only when the data file exists.
	 * The in-memory list is emptied in every case.
	 */
	public void onUserLoggedOut(){
		try {
			if(getFavouritesDataFileExists()){
				File favouritesDir = context.getDir(FAVOURITES_DIR, Context.MODE_PRIVATE);
				AppUtils.deleteRecursiveDir(favouritesDir);
			}
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error al eliminar archivos de favoritos :: " + e.getMessage());
		}
		favoritos = new ArrayList<Anuncio>();
	}
	
	/**
	 * Any error reads as false, which makes initFavoritos treat the file as absent.
	 */
	public boolean getFavouritesDataFileExists(){
		boolean ret = false;
		try {
			File favouritesDir = context.getDir(FAVOURITES_DIR, Context.MODE_PRIVATE);
			File favouritesFile = new File(favouritesDir, FAVOURITES_DATA_FILE);
			ret = favouritesFile.exists();
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error en getHomeDataFileExists :: " + e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Returns the path whether or not the file exists; the result is null only if getDir throws.
	 */
	public File getFavouritesDataFile(){
		File file = null;
		try {
			File favouritesDir = context.getDir(FAVOURITES_DIR, Context.MODE_PRIVATE);
			file = new File(favouritesDir, FAVOURITES_DATA_FILE);
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error en getFavouritesDataFile :: " + e.getMessage());
		}
		return file;
	}
	
	/**
	 * Returns "" when the file is missing or unreadable, so callers that parse the result must
	 * expect a JSONException. The stream is closed by getStringFromStream.
	 */
	public String getFavouritesSource(){
		String favouritesSource = "";
		try{
			FileInputStream fIn = new FileInputStream(getFavouritesDataFile());
			favouritesSource = getStringFromStream(fIn);
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error getFavouritesSource :: " + e.getMessage());
		}
		return favouritesSource;
	}
	
	/**
	 * Writes in the background without reporting back: the boolean from storeFavouritesFile is
	 * dropped because there is no onPostExecute.
	 */
	public void storeFavouritesData(String json_data){
		new AsyncTask<String, Integer, Boolean>(){

			@Override
			protected Boolean doInBackground(String... params) {
				String data = params[0];
				return storeFavouritesFile(data);
			}
			
		}.execute(json_data);
	}
	
	/**
	 * Replaces the whole file. OutputStreamWriter uses the default charset, which is UTF-8 on
	 * Android and matches the reader in getStringFromStream.
	 */
	private boolean storeFavouritesFile(String data){
		boolean ret = false;
		try{
			File fileToWrite = getFavouritesDataFile();
			FileOutputStream fOut = new FileOutputStream(fileToWrite);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			osw.write(data);
			osw.close();
			fOut.close();
			ret = true;
		}catch(Exception e){
			Log.e("i7c_mainv2", "Error guardando storeFavouritesFile:: " + e);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Id 0 returns null without touching the disk. Otherwise the result is null when
	 * fav_img_<id>.jpg is missing or decodeStream cannot decode it.
	 */
	public Bitmap getBitmapFromFavourite(int idAd){
		Bitmap bitmap = null;
		if(idAd == 0){
			return null;
		}else{
			try{
				File favouritesDir = context.getDir(FAVOURITES_DIR, Context.MODE_PRIVATE);
				File file = new File(favouritesDir, "fav_img_"+idAd+".jpg");
				if(file.exists()){
					FileInputStream fis = new FileInputStream(file);
				    bitmap = BitmapFactory.decodeStream(fis);
				    fis.close();
			    }
			}catch(Exception e){
				Log.e("i7c_mainv2", "Error obteniendo imagen de LMV :: " + e);
				bitmap = null;
			}
			return bitmap;
		}
	}
	
	/**
	 * Returns "" for a null stream. A read failure partway through returns the characters read so
	 * far. Closing the reader also closes the stream passed in.
	 */
	public String getStringFromStream(InputStream stream){
		   
		if (stream == null) {
			return "";
		}

	    Reader streamReader = null;
	    StringBuilder buffer = null;
	    try {
	    	String charset = "UTF-8";
	    	streamReader = new InputStreamReader(stream, charset);
	    	buffer = new StringBuilder();
	        char[] tmp = new char[1024];
	        int l;
	        while ((l = streamReader.read(tmp)) != -1) {
	            buffer.append(tmp, 0, l);
	        }
	    }catch(Exception e){
	    	Log.e("i7c_mainv2", "Error parsing string from stream" + e );
	    }finally {
	    	try {
	    		streamReader.close();
	    	}catch(Exception e){
	    		Log.e("i7c_mainv2", "Error closing reader :: " + e );
	    	}
	    }

	    return (buffer != null) ? buffer.toString() : "";
	}
}
