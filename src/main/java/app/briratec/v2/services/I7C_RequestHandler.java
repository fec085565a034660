/*
 * Runs one HTTP GET, HTTP POST or local-file read on a background thread, turns the text it gets
 * into a JSON object, JSON array, string or integer, and reports the outcome to a listener on the
 * UI thread. Each public request method fills the shared fields (dialog message, path, parameters,
 * request and response type) and then calls execute(). An instance therefore serves exactly one
 * request, because AsyncTask rejects a second execute(). doInBackground dispatches to postData,
 * getData or getLocalFile, parses the text into a ResponseRequestHandler and passes it to the
 * subclass's resultAsyncHandler. onPostExecute then closes the progress dialog and calls
 * requestSucceeded or requestFailed, so the listener must be set before the request method runs.
 */
package app.briratec.v2.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.briratec.R;
import app.briratec.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses implement only resultAsyncHandler; the listener and the view reference are optional
 * and come back unchanged on success.
 */
public abstract class I7C_RequestHandler extends AsyncTask<Void, Integer, I7C_RequestHandler.ResponseRequestHandler>{
	
	/**
	 * Result codes are stored in ResponseRequestHandler and passed to the listener.
	 * RESULT_NO_INTERNET comes only from the request methods before any task runs, never from
	 * doInBackground.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NULL = 1;
	public static final int RESULT_ERROR_PARSING = 2;
	public static final int RESULT_ERROR_REQUEST = 3;
	public static final int RESULT_UNKNOWN_TYPE = 4;
	public static final int RESULT_NO_INTERNET = 99;
	
	/**
	 * Values for errorRequest. onPostExecute treats both the same way: it shows a toast and turns
	 * the failed result into RESULT_ERROR_REQUEST.
	 */
	public static final int ERROR_REQUEST_SOCKET = 1;
	public static final int ERROR_REQUEST_CONNECT = 2;

	/**
	 * Values for type_response; they pick which parser doInBackground applies and which slot of
	 * ResponseRequestHandler gets filled.
	 */
	public static final int TYPE_JSON_OBJECT = 1;
	public static final int TYPE_JSON_ARRAY = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_INTEGER = 4;

	public static final String TAG_I7CRH = "I7C_RequestHandler";

	/**
	 * When the i7c.server system property is set, it replaces this default. BASE_URL and
	 * BASE_URL_EH read the same property, so all three then point at one host.
	 */
	private final String BASE_URL_CIT = System.getProperty("i7c.server", "http://vendor-services.example/");
	private final String PATH_I7_SERVICES = "i7_services/";
	
	private final String BASE_URL = System.getProperty("i7c.server", "http://classifieds.example/");
	private final String PATH_SERVICES = "services/appClasificados/";
	private final String PATH_CLASIFICADOS = "clasificados/php/";
	private final String PATH_ADMIN = "admin/clasificados/services/";
	private final String PATH_PHP = "php/";
	
	/**
	 * Endpoint URLs are built once per instance by plain concatenation, so each piece must carry
	 * its own slashes.
	 */
	private final String PATH_I7C_HOME = BASE_URL + PATH_SERVICES + "home.php";
	private final String PATH_I7C_HOME_JSON = BASE_URL + PATH_SERVICES + "home.json";
	private final String PATH_VALIDA_CORREO = BASE_URL +"/services/validaEmailRegistrado.php";
	private final String PATH_GEN_CAPTCHA = BASE_URL + "services/appClasificados/genera_captchaid.php";

	private final String BASE_URL_EH = System.getProperty("i7c.server", "http://partner-news.example/");
	private final String PATH_SERVICES_EH = "services/mobileServices/android/";

	private final String PATH_EH_FILTERS = BASE_URL_EH + PATH_SERVICES_EH + "last_ed_i7c_filters.txt";

	
	/**
	 * Used for the progress dialog, the toasts and the connectivity check, and held for the whole
	 * life of the task.
	 */
	private Context context;
	/**
	 * Shown in the progress dialog; each request method sets it before execute() because
	 * onPreExecute reads it.
	 */
	private String message = "";
	private String pathRequest = "";
	private File fileRequest = null;
	/**
	 * Empty until a request method runs. If it matches none of the TYPE_* strings, doInBackground
	 * reads nothing and the result becomes RESULT_NULL.
	 */
	private String type_request = "";
	private HashMap<String, String> params;
	/**
	 * Values for type_request, compared with equals in doInBackground.
	 */
	public static final String TYPE_LOCAL_FILE = "local_file";
	public static final String TYPE_GET = "get";
	public static final String TYPE_POST = "post";
	/**
	 * -1 matches no TYPE_* constant and would fall to the RESULT_UNKNOWN_TYPE branch of
	 * doInBackground.
	 */
	private int type_response = -1;
	// Set by the HTTP helpers on timeouts and refused connections; checked in onPostExecute to warn the user
	private int errorRequest = -1;
	/**
	 * Both default to true. Request methods that don't set them, such as appLogin, inherit
	 * whatever the caller or an earlier setter left.
	 */
	private boolean showMessageDialog = true;
	private boolean showMessageCancelable = true;
	/**
	 * Handed back untouched to requestSucceeded; because the reference is weak, the view can be
	 * collected during the request, so the listener may get null from get().
	 */
	private WeakReference<View> viewRef = null;

	/**
	 * Created only when showMessageDialog is true at onPreExecute time, which is why onPostExecute
	 * checks it for null.
	 */
	private ProgressDialog prog;


	/**
	 * Only stores the context; nothing runs until one of the request methods is called.
	 */
	public I7C_RequestHandler(Context context){
		this.context = context;
	}


	public boolean isShowMessageDialog() {
		return showMessageDialog;
	}

	public void setShowMessageDialog(boolean showMessageDialog) {
		this.showMessageDialog = showMessageDialog;
	}

	public boolean isShowMessageCancelable(){
		return showMessageCancelable;
	}

	public void setShowMessageCancelable(boolean showMessageCancelable){
		this.showMessageCancelable = showMessageCancelable;
	}

	/**
	 * Called on the background thread for every non-empty response, even when parsing failed.
	 * Implementations must therefore check getResultCode() and must not touch views. The return
	 * value is stored with setResult.
	 */
	public abstract Object resultAsyncHandler(ResponseRequestHandler responseRequestHandler);

	/**
	 * Receives the outcome on the UI thread. When it is null, results and failures, including the
	 * no-internet case, are dropped silently.
	 */
	private OnRequestCompleteListener ORCL;

	public void setOnRequestCompleteListener(OnRequestCompleteListener ORCL){
		this.ORCL = ORCL;
	}

	public WeakReference<View> getViewRef() {
		return viewRef;
	}

	public void setViewRef(WeakReference<View> viewRef) {
		this.viewRef = viewRef;
	}

	/**
	 * Runs on the UI thread before doInBackground. The dialog is indeterminate, and its cancel
	 * listener turns a back-press into cancel(true). AsyncTask then routes completion to
	 * onCancelled instead of onPostExecute, so the listener hears nothing.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(isShowMessageDialog()) {
			prog = ProgressDialog.show(context, "", message, true, true);
			prog.setCancelable(showMessageCancelable);
			prog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
	}

	@Override
	protected ResponseRequestHandler doInBackground(Void... params) {
		// The response type is copied in when the holder is created; the result code starts at -1
		// and is always overwritten below.
		ResponseRequestHandler ret = new ResponseRequestHandler(type_response);
		
		String responseHttpRequest = "";

		// The helpers catch their own exceptions and return an empty string, so this catch only
		// sees what escapes them.
		try {
			if (type_request.equals(TYPE_POST)) {
				responseHttpRequest = postData(pathRequest, this.params);
			}
			else if (type_request.equals(TYPE_GET)) {
				responseHttpRequest = getData(pathRequest, this.params);
			}else if(type_request.equals(TYPE_LOCAL_FILE) && fileRequest != null){
				responseHttpRequest = getLocalFile(fileRequest);
			}
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "error doInBackground :: "+e);
			ret.setResultCode(RESULT_ERROR_REQUEST);
		}

		// Empty text, a thrown error or cancellation skip both parsing and the subclass callback.
		// RESULT_ERROR_REQUEST is kept; anything else becomes RESULT_NULL. For example, a connect
		// timeout makes getData return an empty string, which gives RESULT_NULL here.
		if(responseHttpRequest.equalsIgnoreCase("") || ret.getResultCode() == RESULT_ERROR_REQUEST || isCancelled()){
			if(RESULT_ERROR_REQUEST != ret.getResultCode()){
				ret.setResultCode(RESULT_NULL);
			}
		}
		else {
			// Exactly one slot of the holder is filled, the one matching type_response; the others
			// keep their defaults of null, empty string or 0.
			switch (type_response) {
				case TYPE_JSON_OBJECT:
					
					try {
						JSONObject joResp = new JSONObject(responseHttpRequest);
						ret.setResponse(joResp);
						ret.setResultCode(RESULT_OK);
					}
					catch (Exception e) {
						Log.e(TAG_I7CRH, "Error al parsear jsonObject :: "+e);
						ret.setResultCode(RESULT_ERROR_PARSING);
					}
					
					break;
					
				case TYPE_JSON_ARRAY:
					JSONArray jaResp;
					try{
						jaResp = new JSONArray(responseHttpRequest);
						ret.setResponse(jaResp);
						ret.setResultCode(RESULT_OK);
					}
					catch(Exception e){
						Log.e(TAG_I7CRH, "Error al parsear jsonArray :: "+e);
						ret.setResultCode(RESULT_ERROR_PARSING);
					}

					break;

				case TYPE_STRING:
					ret.setResponse(responseHttpRequest);
					ret.setResultCode(RESULT_OK);
					break;

				case TYPE_INTEGER:
					try{
						// Integer.parseInt rejects surrounding whitespace, so a body of 42
						// followed by a newline yields RESULT_ERROR_PARSING rather than 42.
						ret.setResponse(Integer.parseInt(responseHttpRequest));
						ret.setResultCode(RESULT_OK);
					}
					catch(Exception e){
						Log.e(TAG_I7CRH, "Error al parsear integer :: "+e);
						ret.setResultCode(RESULT_ERROR_PARSING);
					}
					break;

				default:
					ret.setResultCode(RESULT_UNKNOWN_TYPE);
					break;
			}

			// Runs even when the code is RESULT_ERROR_PARSING or RESULT_UNKNOWN_TYPE, and still on
			// the worker thread.
			ret.setResult(resultAsyncHandler(ret));
		}
		
		return ret;
	}

	@Override
	protected void onPostExecute(I7C_RequestHandler.ResponseRequestHandler result) {
		super.onPostExecute(result);
		
		// Reads the setting again here, so the dialog is dismissed only if it is still enabled and
		// actually showing.
		if(isShowMessageDialog() && prog != null && prog.isShowing()){
			prog.dismiss();
		}
		
		if(!isCancelled()) {
			if(ORCL != null && result.getResultCode() == RESULT_OK) {
				ORCL.requestSucceeded(result, result.getResultCode(), params, viewRef);
			}
			else if(ORCL != null){
				// errorRequest is set only by the HTTP helpers. For a timeout or a refused
				// connection, the code sent to requestFailed becomes RESULT_ERROR_REQUEST (3)
				// instead of RESULT_NULL (1), and a toast appears. Other failures pass their code
				// through unchanged.
				switch (errorRequest) {
					case ERROR_REQUEST_SOCKET:
						Toast.makeText(context, R.string.error_request_msg, Toast.LENGTH_LONG).show();
						result.setResultCode(RESULT_ERROR_REQUEST);
						break;

					case ERROR_REQUEST_CONNECT:
						Toast.makeText(context, R.string.error_request_msg, Toast.LENGTH_LONG).show();
						result.setResultCode(RESULT_ERROR_REQUEST);
						break;

					default:
						break;
				}

				ORCL.requestFailed(result.getResultCode());
			}
		}

	}

	/**
	 * Sends params as a form-encoded POST body and returns the response text, or an empty string
	 * on any failure. Timeouts and refused connections are recorded in errorRequest for
	 * onPostExecute.
	 */
	private String postData(String path, HashMap<String, String> params) {

		HttpPost httppost = new HttpPost(path);
		HttpResponse response = null;
		
		try {
			// The capacity of 2 is only a starting size; the list grows with the map, and a null
			// or empty map posts an empty body.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			if (params != null && params.size() != 0) {
				for (String key : params.keySet()) {
					String value = params.get(key);
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}
			}
			
			// The UTF-8 argument makes non-ASCII values go out as UTF-8 percent escapes.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpParams httpParams = new BasicHttpParams();  
			// 20000 ms applies both to opening the connection and to the wait between reads. A new
			// client is built for every call, so no connection is reused.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);      
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			
			response = httpclient.execute(httppost);
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "Error postData RequestHandler ::  || "+e);
			if(e instanceof ConnectTimeoutException || e instanceof ConnectException){
				errorRequest = ERROR_REQUEST_CONNECT;
			}else if(e instanceof SocketTimeoutException){
				errorRequest = ERROR_REQUEST_SOCKET;
			}
		}

		String ret = "";
		// A null response means execute threw above. Reading the body can still time out, and that
		// is recorded too.
		if(response != null){
			try {
					ret = _getResponseBody(response.getEntity());
				}
				catch (Exception e) {
					if(e instanceof SocketTimeoutException){
						errorRequest =  ERROR_REQUEST_SOCKET;
					}
					Log.e(TAG_I7CRH, "Error postData :: " + e.getMessage());
					ret = "";
				}
		}
		
		return ret;
	}

	/**
	 * Same contract as postData, but params go into the query string. Uri.Builder percent-encodes
	 * each key and value, and because the map is a HashMap their order is not fixed. For example,
	 * the home URL with exec=72 becomes home.php?exec=72.
	 */
	private String getData(String url, HashMap<String, String> params) {
		HttpResponse response = null;
		try {
			Uri.Builder builder = Uri.parse(url).buildUpon();

			if(params != null && params.size() > 0){
				for(String key : params.keySet()){
					builder.appendQueryParameter(key, params.get(key));
				}
			}
			
			HttpGet httpget = new HttpGet(builder.build().toString());
			HttpParams httpParams = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);      
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			response = httpclient.execute(httpget);
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "Error getData RequestHandler ::  || "+e);
			if(e instanceof ConnectTimeoutException || e instanceof ConnectException){
				errorRequest = ERROR_REQUEST_CONNECT;
			}else if(e instanceof SocketTimeoutException){
				errorRequest = ERROR_REQUEST_SOCKET;
			}
		}

		String ret = "";
		if(response != null){
			try {
				ret = _getResponseBody(response.getEntity());
			}
			catch (Exception e) {
				if(e instanceof SocketTimeoutException){
					errorRequest = ERROR_REQUEST_SOCKET;
				}
				Log.e(TAG_I7CRH, "Error getData :: " + e.getMessage());
				ret = "";
			}
		}

		return ret;
	}
	
	/**
	 * Reads the whole file as UTF-8 text. A missing file makes FileInputStream throw, which gives
	 * an empty string and then RESULT_NULL in doInBackground.
	 */
	private String getLocalFile(File localFile){
		String ret = "";
		try {
			InputStream inputStream = new FileInputStream(localFile);
			ret = getStringFromStream(inputStream);
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "Error getLocalFile :: "+e);
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Decodes the entity as UTF-8, 1024 chars at a time, until end of stream. An unknown length is
	 * reported as -1 and passes the size check. Closing the reader also closes the entity stream.
	 */
	public String _getResponseBody(final HttpEntity entity) throws IllegalStateException, IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        String charset = "UTF-8";
        Reader reader = new InputStreamReader(instream, charset);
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
	
	/**
	 * Does the same chunked UTF-8 read as _getResponseBody but never throws. A null stream gives
	 * an empty string, and a read error after some chunks returns the text read so far.
	 */
	public String getStringFromStream(InputStream stream){
		if(stream == null){
			return "";
		}
		String charset = "UTF-8";
		Reader reader = null;
		StringBuilder buffer = null;
		try {
			 reader = new InputStreamReader(stream, charset);
	        buffer = new StringBuilder();
	        char[] tmp = new char[1024];
	        int l;
	        while ((l = reader.read(tmp)) != -1) {
	            buffer.append(tmp, 0, l);
	        }
	        
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "Error parsing string from stream"+e);
		} finally {
			// Closing the reader also closes the underlying stream, so callers need not close it
			// themselves.
			try {
				reader.close();
			}
			catch (Exception e) {
				Log.e(TAG_I7CRH, "Error closing reader :: "+e);
			}
		}
		
		return buffer != null ? buffer.toString() : "";
	}

	/**
	 * Result holder built in doInBackground and handed to both resultAsyncHandler and the
	 * listener. As a non-static inner class, it keeps a reference to its task.
	 */
	public class ResponseRequestHandler{
		
		/**
		 * Holds whatever resultAsyncHandler returned, or null when parsing was skipped.
		 */
		private Object result;
		private int _typeResponse = -1;
		private JSONObject joResponse = null;
		private JSONArray jaResponse = null;
		private String sResponse = "";
		private int iResponse = 0;
		/**
		 * Stays -1 until doInBackground sets a RESULT_* code; onPostExecute may later overwrite it
		 * with RESULT_ERROR_REQUEST.
		 */
		private int resultCode = -1;
		
		public ResponseRequestHandler(int typeResponse){
			_typeResponse = typeResponse;
		}
		
		public void setResponse(JSONObject response){
			joResponse = response;
		}
		
		public void setResponse(JSONArray response){
			jaResponse = response;
		}

		public void setResponse(String response){
			sResponse = response;
		}

		public void setResponse(int response){
			iResponse = response;
		}

		public JSONObject getResponseJsonObj(){
			return joResponse;
		}
		
		public JSONArray getResponseJsonArr(){
			return jaResponse;
		}

		public String getResponseString(){
			return sResponse;
		}

		public int getResponseInt(){
			return iResponse;
		}

		public void setTypeResponse(int typeResponse){
			_typeResponse = typeResponse;
		}

		public int getTypeResponse(){
			return _typeResponse;
		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public Object getResult() {
			return result;
		}

		public void setResult(Object result) {
			this.result = result;
		}

	}
	
	/**
	 * Callbacks come from onPostExecute on the UI thread. The exception is requestFailed with
	 * RESULT_NO_INTERNET, which runs on whatever thread called the request method.
	 */
	public interface OnRequestCompleteListener{
		void requestSucceeded(ResponseRequestHandler response, int resultCode, HashMap<String, String> params, WeakReference<View> viewRef);
		void requestFailed(int resultCode);
	}

	/**
	 * Fetches the home JSON with no parameters and no dialog. When offline, it reports
	 * RESULT_NO_INTERNET at once and never executes.
	 */
	public void getHomeJSON(){
		message = "Obteniendo datos de inicio...";

		this.params = null;
		pathRequest = PATH_I7C_HOME_JSON;
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;

		setShowMessageDialog(false);
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * File variants skip the connectivity check and always execute; an unreadable file ends as
	 * RESULT_NULL.
	 */
	public void getHomeDataFromFile(File fileRequest){
		message = "Obteniendo datos de inicio...";
		
		this.params = null;
		// The path is cleared because doInBackground ignores it for file requests.
		pathRequest = "";
		this.fileRequest = fileRequest;
		type_request = TYPE_LOCAL_FILE;
		type_response = TYPE_JSON_OBJECT;
		
		setShowMessageDialog(false);
		this.execute();
	}

	/**
	 * Fetches a text file and keeps its content as a plain string, with no dialog.
	 */
	public void getFiltersVersion(){
		message = "Obteniendo datos de inicio...";

		this.params = null;
		pathRequest = PATH_EH_FILTERS;
		type_request = TYPE_GET;
		type_response = TYPE_STRING;

		setShowMessageDialog(false);
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Sends only exec=72 to the home endpoint; the map is built fresh and replaces any earlier
	 * params.
	 */
	public void getFiltersData(){
		message = "Obteniendo datos de los filtros...";

		pathRequest = PATH_I7C_HOME;
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("exec", "72");
		this.params = params;

		setShowMessageDialog(false);
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	public void getFiltersDataFromFile(File fileRequest){
		message = "Obteniendo datos de los filtros...";

		this.params = null;
		pathRequest = "";
		this.fileRequest = fileRequest;
		type_request = TYPE_LOCAL_FILE;
		type_response = TYPE_JSON_OBJECT;

		setShowMessageDialog(false);
		this.execute();
	}

	/**
	 * The three wrappers differ only in the dialog text; all hit the home endpoint with the
	 * caller's params.
	 */
	public void orderAnuncios(HashMap<String, String> params){
		getAnuncios(params, "Ordenando Anuncios...");
	}

	public void getAnuncios(HashMap<String, String> params){
		getAnuncios(params, "Cargando Anuncios...");
	}

	public void searchAnuncios(HashMap<String, String> params){
		getAnuncios(params, "Buscando Anuncios...");
	}

	/**
	 * Turns the dialog on and makes it cancelable, so a back-press cancels the request and no
	 * listener callback follows.
	 */
	public void getAnuncios(final HashMap<String, String> params, String message){
		this.message = message;

		this.params = params;
		pathRequest = PATH_I7C_HOME;
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;

		setShowMessageDialog(true);
		setShowMessageCancelable(true);
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Shows no dialog and keeps the response as a plain string.
	 */
	public void addVisitas(HashMap<String, String> params){
		message = "Agregando visita al anuncio...";

		this.params = params;
		pathRequest = BASE_URL + PATH_CLASIFICADOS + "add_numvisitas.php";
		type_request = TYPE_GET;
		type_response = TYPE_STRING;

		setShowMessageDialog(false);
		setShowMessageCancelable(true);

		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Leaves the dialog settings as they are, so by default a cancelable dialog appears. params
	 * are posted as a form body.
	 */
	public void appLogin(HashMap<String, String> params){
		message = "Autentificando...";

		this.params = params;
		pathRequest = BASE_URL + PATH_SERVICES + "login.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	public void forgetPassword(HashMap<String, String> params){
		message = "Enviando datos...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_PHP + "recuperaPasswd.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		setShowMessageDialog(true);
		setShowMessageCancelable(true);
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}

	}

	/**
	 * Like appLogin, this inherits the current dialog settings.
	 */
	public void getMisAnuncios(HashMap<String, String> params){
		message = "Obteniendo anuncios...";

		this.params = params;
		pathRequest = BASE_URL + PATH_SERVICES + "misAnuncios.php";
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Unlike the other file variants, this leaves showMessageDialog unchanged, so by default a
	 * dialog with this message appears.
	 */
	public void getMisAnunciosFromFile(File fileRequest){
		message = "Obteniendo datos de mis anuncios...";
		
		this.params = null;
		pathRequest = "";
		this.fileRequest = fileRequest;
		type_request = TYPE_LOCAL_FILE;
		type_response = TYPE_JSON_OBJECT;

		this.execute();
	}

	public void guardaComentarioClasificado(HashMap<String, String> params){
		message = "Guardando pregunta...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_SERVICES + "guardaComentarioClasificado.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;
		if(this.checkInternet()) {
			this.execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Builds its own params map, so nothing from a caller is carried over; the id is sent as
	 * decimal text.
	 */
	public void getClasificadoComments(int idAnuncio){
		message = "Obteniendo comentarios...";
		
		pathRequest = BASE_URL + PATH_SERVICES + "getClasificadoComments.php";
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;

		HashMap<String, String> params = new HashMap<>();

		// Random four-digit value so the request is not served from a cache
		Random random = new Random();
		int randomNum = random.nextInt(9000) + 1000;

		params.put("rnd", Integer.toString(randomNum));
		params.put("id", Integer.toString(idAnuncio));
		this.params = params;

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	public void deleteMedia(HashMap<String, String> params){
		message = "Eliminando imagen...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_ADMIN + "deleteMedia.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	public void deleteAd(HashMap<String, String> params){
		message = "Eliminando anuncio...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_CLASIFICADOS + "eliminarAnuncio.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;
		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Skips the connectivity check like the other file variants, but keeps the current dialog
	 * settings.
	 */
	public void getFavouritesFromFile(File fileRequest){
		message = "Cargando datos de anuncios favoritos...";
		
		this.params = null;
		pathRequest = "";
		this.fileRequest = fileRequest;
		type_request = TYPE_LOCAL_FILE;
		type_response = TYPE_JSON_OBJECT;

		execute();
	}
	
	/**
	 * Builds a new map holding the email and an rnd value. nextInt(9000) gives 0 to 8999, and
	 * adding 1000 keeps it between 1000 and 9999.
	 */
	public void validaCorreo(String email){
		message = "Verificando correo...";

		params =  new HashMap<String, String>();
		pathRequest = PATH_VALIDA_CORREO;
		type_request = TYPE_GET;
		type_response = TYPE_JSON_OBJECT;

		Random random = new Random();
		int randomNum = random.nextInt(9000) + 1000;

		params.put("rnd", Integer.toString(randomNum));
		params.put("email", email);

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	public void registroUsuario(HashMap<String, String> params){
		message = "Registrando usuario...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_PHP + "datosUsuario_movil.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * The response is kept as a raw string. params carry movil=true and the same 1000 to 9999 rnd
	 * value.
	 */
	public void getCaptcha(){
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("movil", "true");

		Random random = new Random();
		int randomNum = random.nextInt(9000) + 1000;
		params.put("rnd", Integer.toString(randomNum));

		this.message = "Obteniendo Captcha...";
		this.params = params;
		pathRequest = PATH_GEN_CAPTCHA;
		type_request = TYPE_GET;
		type_response = TYPE_STRING;
		
		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Adds accion to the caller's map in place, so the map must not be null and stays changed
	 * after the call.
	 */
	public void addFavourite(HashMap<String, String> params){
		params.put("accion", "agregar");
		favouritesRequest(params, "Agregando anuncio a favoritos...");
	}

	public void deleteFavourite(HashMap<String, String> params){
		params.put("accion", "eliminar");
		favouritesRequest(params, "Borrando anuncio de favoritos...");
	}

	public void getFavourites(HashMap<String, String> params) {
		params.put("accion", "obtener");
		favouritesRequest(params, "Cargando datos de anuncios favoritos...");
	}

	/**
	 * Shared POST to the favourites endpoint. The three wrappers differ only by the accion value
	 * they put in the map.
	 */
	public void favouritesRequest(HashMap<String, String> params, String message){
		this.message = message;

		this.params = params;
		pathRequest = BASE_URL + PATH_SERVICES+"favoritos.php";
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}

	/**
	 * Posts the caller's params and expects a JSON object back, with the current dialog settings.
	 */
	public void republishAd(HashMap<String, String> params){
		message = "Republicando el anuncio...";
		
		this.params = params;
		pathRequest = BASE_URL + PATH_CLASIFICADOS + "republicarAnuncio.php";;
		type_request = TYPE_POST;
		type_response = TYPE_JSON_OBJECT;

		if(this.checkInternet()) {
			execute();
		}
		else if(ORCL != null){
			ORCL.requestFailed(RESULT_NO_INTERNET);
		}
	}


	/**
	 * Called before execute(). Its answer decides between running the task and reporting
	 * RESULT_NO_INTERNET synchronously.
	 */
	private boolean checkInternet(){
		return AppUtils.isInternetEnabled(context);
	}

	/**
	 * Returns the MD5 digest as a 32-character lowercase hex string (16 bytes, two hex digits
	 * each). If anything throws, including a null input, it returns an empty string.
	 */
	public static String md5(String stringToDigest){
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			
			Charset cs = Charset.forName("UTF8");
			
			// String.getBytes(Charset) exists only from API level 9, so older devices pass the
			// charset name instead; both produce the same UTF-8 bytes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				digest.update(stringToDigest.getBytes(cs.name()));
			}
			else {
				digest.update(stringToDigest.getBytes(cs));
			}
			
			byte[] messageDigest = digest.digest();
			return new String(Hex.encodeHex(messageDigest));
		} catch (Exception e) {
			Log.e(TAG_I7CRH, "Error RequestHandler :: md5 || "+e);
			return "";
		}
	}




}
