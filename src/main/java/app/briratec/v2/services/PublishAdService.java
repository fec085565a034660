/*
 * Saves or publishes a classified ad in the background and keeps one notification (id 0) updated
 * through every stage. onHandleIntent reads the ad, new media, cover and extra variables from the
 * intent, then builds the form fields. guardaReporte uploads local images one by one through
 * uploadPhoto, then posts the fields with postData and turns the JSON reply into a user message.
 * The notification builder, notification and manager are fields shared by all these methods, so
 * onHandleIntent must set them before the others run. The result message updates the notification
 * and is broadcast with the finished-ad action.
 */
package app.briratec.v2.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Media;
import app.briratec.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * As an IntentService, onHandleIntent runs on a worker thread one intent at a time, so the
 * blocking HTTP calls below are allowed here.
 */
public class PublishAdService extends IntentService {
	
	public static final String TAG_PAS = "PublishAdService";
	
	/**
	 * Value of EXTRA_TYPE; an intent without that extra is treated as a save.
	 */
	public static final String TYPE_SAVE	= "type_save";
	public static final String TYPE_PUBLISH = "type_publish";
	
	public static final String EXTRA_ANUNCIO	= "extra_anuncio";
	public static final String EXTRA_PORTADA	= "extra_portada";
	public static final String EXTRA_MEDIA		= "extra_media";
	public static final String EXTRA_VARS		= "extra_vars";
	public static final String EXTRA_TYPE		= "extra_type";
	
	/**
	 * The server root comes from the i7c.server system property, with a fixed default, and is
	 * concatenated with the paths below when the service is created.
	 */
	private final String BASE_URL			= System.getProperty("i7c.server", "http://ads-portal.example/");
	private final String PATH_DEFAULT		= "clasificados/php/";
	private final String PATH_PERL			= "cgi-bin/clasificados/";
	private final String PATH_SUBE_ARCHIVO	= BASE_URL+ PATH_PERL +"subeArchivo.pl";
	private final String PATH_REQUEST		= BASE_URL+ PATH_DEFAULT +"guardaAnuncio.php";
	
	/**
	 * Shared notification state: created in onHandleIntent and then mutated by guardaReporte,
	 * uploadPhoto callers and uploadVideo's progress stream, which all assume it is already set.
	 */
	NotificationCompat.Builder mNotifBuilder = null;
	Notification notif						= null;
	NotificationManager nmanager			= null;

	public PublishAdService() {
		super(null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String type	= intent.getStringExtra(EXTRA_TYPE);
		String valType = "";
		
		if(type == null) {
			type = TYPE_SAVE;
		}
		
		Anuncio anuncio = (Anuncio) intent.getParcelableExtra(EXTRA_ANUNCIO);
		
		// The label is "Guardando" for a save or for an ad whose status is -1, otherwise
		// "Publicando"; e.g. a publish of an ad with status 8 shows "Publicando anuncio".
		if(type.equals(TYPE_SAVE) || anuncio.getStatus() == -1) {
			valType = "Guardando";
		} else {
			valType = "Publicando";
		}
		
		boolean internet_enabled	= AppUtils.isInternetEnabled(getApplicationContext());
		Intent notifIntent			= new Intent(getApplicationContext(), I7C_mainV2.class);
		
		// añade datos extra para saber que fuimos llamados desde una publicacion
		Bundle extrasNotif	= new Bundle();
		// Marker extra so the main activity can tell it was opened from this notification.
		extrasNotif.putInt("fromPublishedAdNotif", 1);
		notifIntent.putExtras(extrasNotif);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means a later run reuses the same pending intent
		// and replaces its extras.
		PendingIntent pi	= PendingIntent.getActivity(getApplicationContext(), 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// si tenemos conexion a internet, mostramos el mensaje adecuado con el tipo (guardando/publicando)
		String text = "";
		
		// When offline, only the check-connection notice is shown: nothing is sent, the
		// notification keeps no progress bar and no broadcast is made.
		if(internet_enabled) { 
			text = valType + " el anuncio, espere un momento por favor."; 
		} else {
			text = getResources().getString(R.string.check_internet_connection);
		}
		
		String titleNotif = valType +" anuncio";
		
		mNotifBuilder = new NotificationCompat.Builder(getApplicationContext())
				.setContentTitle(titleNotif)
				.setContentText(text)
				.setSmallIcon(R.drawable.icono_app_android)
				.setContentIntent(pi);
		
		// si tenemos conexion, mostrar circulo de carga
		if(internet_enabled) {
			// Zero max with indeterminate true shows a spinning bar instead of a percentage.
			mNotifBuilder.setProgress(0, 0, true);
		}
		
		nmanager	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notif		= mNotifBuilder.build(); 
		// Every notify in this service uses id 0, so each call replaces the same notification
		// instead of adding a new one.
		nmanager.notify(0, notif);
		
		if(internet_enabled) {
			ArrayList<Media> mediaUploads	= intent.getParcelableArrayListExtra(EXTRA_MEDIA);
			HashMap<String, String> vars	= (HashMap<String, String>) intent.getSerializableExtra(EXTRA_VARS);
			Media portada					= (Media) intent.getParcelableExtra(EXTRA_PORTADA);
			
			if(vars == null) {
				vars = new HashMap<String, String>();
			}
		
			HashMap<String, String> anuncioParams = anuncio.getAnuncioParams();
			String status = anuncioParams.get("status");
		
			// A status of -1 is sent to the server as an empty value.
			if(status != null && status.equalsIgnoreCase("-1")) {
				status = "";
			}
			
			// Publishing an ad whose status is "8" resets it to "0"; other statuses pass through
			// unchanged.
			if(type.equalsIgnoreCase(TYPE_PUBLISH) && status.equalsIgnoreCase("8")) {
				status = "0";
			}
			
			// && binds tighter than ||, so tipoImg is "1" when there are new uploads or the ad
			// already has images; e.g. no uploads but 2 stored images gives "1".
			String tipoImg = (mediaUploads != null && mediaUploads.size() > 0 || anuncio.getImages().size() > 0) ? "1" : "0";
			anuncio.setTipoImg((Integer.parseInt(tipoImg) != 0));
			
			String tipo = anuncio.getTipo();
			
			anuncioParams.put("tipoImg", tipoImg);
			anuncioParams.put("tipo", tipo);
			anuncioParams.put("status", status);
			// Unlike tipoImg, subio_media counts only newly attached media.
			anuncioParams.put("subio_media", (mediaUploads != null && mediaUploads.size() > 0) ? "1" : "0");
		
			// se obtiene el pseudo antes de enviar los otros parametros
			String pseudo = anuncioParams.get("pseudo");
		
			// se configura el nombre de la portada
			if(portada == null) {
				// Cover name: empty when none; a local cover becomes pseudo + "_img_" + position +
				// ".jpg", the same position used by uploadPhoto for its file part (pseudo "abc",
				// position 2 gives "abc_img_2.jpg"); an online cover becomes pseudo + "_" + its
				// stored file name.
				anuncioParams.put("portada", "");
			} else if(!portada.isInternetFile()) { // si no es archivo de internet
				anuncioParams.put("portada", pseudo +"_img_"+ portada.getPosition() +".jpg");
			} else if(portada.isInternetFile()) { // si es archivo de internet
				anuncioParams.put("portada", pseudo +"_"+ portada.getArchivo());
			}
		
			// se colocan las vars adicionales
			if(vars != null) {
				// Added last, so any extra variable with the same key overrides a computed value
				// such as status or portada.
				anuncioParams.putAll(vars);
			}
		
			String msg					= guardaReporte(anuncioParams, mediaUploads, titleNotif);
		
			// se diparan los eventos para desactivar la notificacion y activar la vista otra vez
			mNotifBuilder.setContentText(msg);
			mNotifBuilder.setProgress(0, 0, false);
			notif = mNotifBuilder.build();
			// Assigning flags replaces any others; auto-cancel lets a tap on the result dismiss
			// it.
			notif.flags = Notification.FLAG_AUTO_CANCEL;
        	nmanager.notify(0, notif);
		
			Intent i = new Intent();
			i.setAction(getResources().getString(R.string.ACTION_FINISHED_AD));
		
			Bundle extras = new Bundle();
			// Receivers of the finished-ad action get type 2 and the same message shown in the
			// notification.
			extras.putInt("type", 2);
			extras.putString("message", msg);
		
			i.putExtras(extras);
			sendBroadcast(i);
		}
	}

	/**
	 * Uploads attached media first, then posts the ad fields and returns a message for the user;
	 * connectivity is checked again because it may have changed since onHandleIntent.
	 */
	private String guardaReporte(HashMap<String, String> _params, List<Media> media_items, String titleNotif) {
		
		boolean internet_enabled = AppUtils.isInternetEnabled(getApplicationContext());
		
		if(media_items != null && media_items.size() > 0 && internet_enabled) {
		// si existen archivos para subir, se suben antes de guardar el anuncio
			mNotifBuilder.setContentText("Subiendo archivos...");
			mNotifBuilder.setProgress(100, 0, false);
			notif = mNotifBuilder.build();
			nmanager.notify(0, notif);
			
			String pseudo = _params.get("pseudo");
			
			HashMap<String, String> uploadMediaParams = new HashMap<String, String>();
			
			uploadMediaParams.put("pseudo", pseudo);
			uploadMediaParams.put("caller",	"");
			uploadMediaParams.put("movil",	"1");
			uploadMediaParams.put("imgVideo",	"");
			uploadMediaParams.put("convert",	"yes");
			uploadMediaParams.put("ext_val", "true");
			// These fixed fields are shared by every item; textoImg is overwritten per item, and
			// tipo is set only for images and then keeps its value.
			uploadMediaParams.put("bitrate",  "512");
			
			int images_size = media_items.size();
			// Integer division: with 3 items each step adds 33, so the bar ends at 99 rather than
			// 100. Non-image items are not uploaded here but still advance the bar.
			int progressUpdate = 100/images_size;
			int update_progress = 0;
			
			for(Media item : media_items) {
			
				String type				= item.getType();
				
				uploadMediaParams.put("textoImg", item.getTexto());
				
				if("type_image".equals(type)) { 
					uploadMediaParams.put("tipo", "img");
					
					// sube la imagen; si no se sube, el anuncio no se guarda sin ella
					if(!uploadPhoto(uploadMediaParams, item)) {
						// The first image that fails stops the loop: later items are not uploaded
						// and the ad fields are never posted.
						return getResources().getString(R.string.pad_ad_process_fail);
					}
				}
				
				update_progress += progressUpdate;
				
				// se actualiza el estado de la notificacion
				mNotifBuilder.setProgress(100, update_progress, false);
				notif = mNotifBuilder.build();
				nmanager.notify(0, notif);
				
			}
		}
		
		// actualiza el texto de la notificacion con el msg del titulo
		mNotifBuilder.setContentText(titleNotif);
		// Back to an indeterminate bar while the ad fields are posted.
		mNotifBuilder.setProgress(0, 0, true);
		notif = mNotifBuilder.build();
		nmanager.notify(0, notif);
		
		// MODIFICAR AQUI EL PHP DEL GUARDADO DE LA INFORMACION
		String response		= postData(PATH_REQUEST, _params);
		JSONObject respObj	= null;
		
		try {
			// postData returns "" when the request or reading fails; parsing "" throws, so respObj
			// stays null and the failure message below is returned.
			respObj = new JSONObject(response);
		} catch (Exception e) {
			Log.e(TAG_PAS, "Error parsing response :: "+ e);
		}
		
		// sin respuesta (red caida o tiempo agotado) el anuncio no se guardo
		String ret = getResources().getString(R.string.pad_ad_process_fail);
		
		if(respObj != null) {
			try {
				// estatus is read as a string and parsed; a present message field wins over the
				// code. E.g. {"estatus":"200"} gives the stored-ok text,
				// {"estatus":"500","message":"x"} gives "x".
				int code	= Integer.parseInt(respObj.getString("estatus"));
				
				if(respObj.has("message")) {
					ret		= respObj.getString("message");
				} else {
					if(code == 200) {
						ret = getResources().getString(R.string.pad_ad_stored_ok);
					} else {
						ret	= getResources().getString(R.string.pad_ad_process_fail);
					}
				}
			} catch (Exception e) {
				Log.e(TAG_PAS, "Error parsing message on response :: "+ e);
				// A missing or non-numeric estatus ends here with this fixed text.
				ret = "Error al procesar el anuncio.";
			}
		}
		
		return ret;
	}
	
	/**
	 * Sends every map entry as a UTF-8 form field with 20-second connect and read timeouts and
	 * returns the reply body, or "" if the request or the read fails.
	 */
	private String postData(String path, HashMap<String, String> params) {
		
		HttpPost httppost       = new HttpPost(path);
		HttpResponse response   = null;
		
		try {
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);        
		    // An empty map still sends a POST, with an empty form body.
		    if(params.size() != 0)
		    {
		          for(String key : params.keySet()) {
		                String value=params.get(key);
		                nameValuePairs.add(new BasicNameValuePair(key,value));
		          }
		    }
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    
		    HttpParams httpParams	 = new BasicHttpParams();
		    
		    HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		    HttpConnectionParams.setSoTimeout(httpParams, 20000);
	        
		    HttpClient httpclient    = new DefaultHttpClient(httpParams);
		    response                 = httpclient.execute(httppost);
		    
		} catch (Exception e) {
		    Log.e(TAG_PAS, "Error RequestHandler ::  || "+e);
		}

		String ret = "";
		
		if(response != null) 
	    {
	        try {
	            ret = _getResponseBody(response.getEntity());
	        } catch(Exception e) {
	            Log.e(TAG_PAS, "Error postData :: "+e);
	        }
	    }

	    return ret;
	}
	
	/**
	 * Returns true at once for files already online; otherwise scales the image to fit 473x356,
	 * sends it as JPEG quality 90 in the "archivo" part named img_<position>.jpg with each
	 * parameter as a text part, and succeeds only on HTTP 200. This client uses default
	 * parameters, not postData's timeouts.
	 */
	public boolean uploadPhoto(HashMap<String, String> uploadPhotoParams, Media photo) {
		
		// si el archivo ya esta en internet, no lo sube
		if(photo.isInternetFile()) {
			return true;
		}
		
	    HttpClient httpclient	= new DefaultHttpClient();
	    HttpPost httppost		= new HttpPost(PATH_SUBE_ARCHIVO);
	    
	    HttpResponse response   = null;
	    
	    try {
            
            Bitmap img = AppUtils.decodeScaledBitmapFromSdCard(photo.getUrl(), 473, 356);
            
    		//agregamos la imagen al Body
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		
    		img.compress(Bitmap.CompressFormat.JPEG, 90, baos); //100-best quality
    		
    		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
    		
		    meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    		meb.addPart("archivo",new ByteArrayBody(baos.toByteArray(), "img_"+ photo.getPosition() +".jpg"));
                
    		if(uploadPhotoParams.size() != 0) {
                for(String key : uploadPhotoParams.keySet()) {
                    String value = uploadPhotoParams.get(key);
                    meb.addPart(key, new StringBody(value, ContentType.DEFAULT_TEXT));
            	}
            }
                
            httppost.setEntity(meb.build());
            response = httpclient.execute(httppost);
        } catch(Exception e) {
            // Any exception leaves response null, so the method returns false.
            Log.e(TAG_PAS, "error en uploadPhoto handler :: "+e);
        }
                
        if(response != null) {
            try {
                // The body is read and discarded only so the response content is consumed before
                // the status is checked.
                _getResponseBody(response.getEntity());
                return response.getStatusLine().getStatusCode() == 200;
            } catch(Exception e) {
                Log.e(TAG_PAS, "Error postData :: "+e);
            }
        }
        return false;
	}
	
	/**
	 * Streams a local video as a multipart upload while moving the shared bar from
	 * currUpdateProgress by up to progressUpdateAmount points. Online files are skipped, and the
	 * outcome is only logged, never returned.
	 */
	public void uploadVideo(HashMap<String, String> uploadVideoParams, Media video, final int progressUpdateAmount, final int currUpdateProgress) {
		
		// si el archivo ya esta en internet, no lo sube
		if(video.isInternetFile()) {
			return;
		}
		
	    HttpClient httpclient	= new DefaultHttpClient();
	    HttpPost httppost		= new HttpPost(PATH_SUBE_ARCHIVO);
	    
	    HttpResponse response   = null;
	    
	    try {
	        MultipartEntityBuilder meb = null;
	        
	        meb = MultipartEntityBuilder.create();
    		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    		
    		// File length is the denominator for the percentage reported while streaming.
    		final long video_length = new File(video.getUrl()).length();
    		
    		String archivo = video.getArchivo();
    		
    		// Only the file name given to the server changes from .3gp to .mp4; the bytes sent are
    		// the file's own.
    		if(archivo.contains(".3gp")) {
    			archivo = archivo.replace(".3gp", ".mp4");
    		}
	        
            meb.addPart("archivo", new FileBody(new File(video.getUrl()), ContentType.APPLICATION_OCTET_STREAM, archivo));
            
    		if(uploadVideoParams.size() != 0) {
                for(String key : uploadVideoParams.keySet()) {
                    String value = uploadVideoParams.get(key);
                    meb.addPart(key, new StringBody(value, ContentType.DEFAULT_TEXT));
            	}
            }
                
    		final HttpEntity mebEntity	= meb.build();
    		
    		// entidad que delega en la del multipart y reporta el progreso de envio
    		class ProgressiveEntity implements HttpEntity {

    	        @Override
    	        public void consumeContent() throws IOException {
    	        	mebEntity.consumeContent();
    	        }

    	        @Override
    	        public InputStream getContent() throws IOException, IllegalStateException {
    	        	return mebEntity.getContent();
    	        }

    	        @Override
    	        public Header getContentEncoding() {
    	        	return mebEntity.getContentEncoding();
    	        }

    	        @Override
    	        public long getContentLength() {
    	        	return mebEntity.getContentLength();
    	        }

    	        @Override
    	        public Header getContentType() {
    	        	return mebEntity.getContentType();
    	        }

    	        @Override
    	        public boolean isChunked() {
    	        	return mebEntity.isChunked();
    	        }

    	        @Override
    	        public boolean isRepeatable() {
    	        	return mebEntity.isRepeatable();
    	        }

    	        @Override
    	        public boolean isStreaming() {
    	        	return mebEntity.isStreaming();
    	        }
    	        
    	        @Override
    	        public void writeTo(OutputStream outstream) throws IOException {
    	        	
    	        	// FilterOutputStream's own three-argument write sends one byte at a time;
    	        	// these overrides forward whole arrays straight to the wrapped stream.
    	        	class ProxyOutputStream extends FilterOutputStream {
    	        		
    	        		public ProxyOutputStream(OutputStream proxy) {
    	        			super(proxy);
    	        		}
    	        		
    	        		@Override
    	        	    public void write(int b) throws IOException {
    	        	    	out.write(b);
    	        	    }

    	        	    @Override
    	        	    public void write(byte[] bts) throws IOException {
    	        	        out.write(bts);
    	        	    }

    	        	    @Override
    	        	    public void write(byte[] bts, int off, int len) throws IOException {
    	        	        out.write(bts, off, len);
    	        	    }

    	        	    @Override
    	        	    public void flush() throws IOException {
    	        	        out.flush();
    	        	    }

    	        	    @Override
    	        	    public void close() throws IOException {
    	        	        out.close();
    	        	    }		
    	        	}
    	        	
    	        	// Only the three-argument write is counted; bytes written through write(int)
    	        	// or write(byte[]) pass through uncounted.
    	        	class ProgressiveOutputStream extends ProxyOutputStream {
    	        		long totalSent		 = 0;
    	        		
    	        		public ProgressiveOutputStream(OutputStream proxy) {
    	        			super(proxy);
    	        		}
    	        		
    	        		@Override
    	        		public void write(byte[] bts, int off, int len) throws IOException {
    	        			
    	        			totalSent += len;
    	        			
    	        			// Float division avoids truncating to zero; e.g. half the file sent
    	        			// with progressUpdateAmount 50 and currUpdateProgress 25 gives
    	        			// percSent 50, percTot 25, and the bar at 50.
    	        			int percSent		= (int)((((float) totalSent) / video_length)*100);
    	        			int percTot			= (progressUpdateAmount * percSent) / 100;
    	        			
    	        			// aqui se debe de actualizar el estado de progreso
    	        			mNotifBuilder.setProgress(100, (currUpdateProgress + percTot), false);
    	        			notif = mNotifBuilder.build();
    	        			nmanager.notify(0, notif);
    	        			
    	        			out.write(bts, off, len);
    	        		}
    	        		
    	        	}
    	        	
    	            mebEntity.writeTo(new ProgressiveOutputStream(outstream));
    	        }
    	    }
            
            ProgressiveEntity myEntity	= new ProgressiveEntity();
            
            httppost.setEntity(myEntity);
            response = httpclient.execute(httppost);
        } catch(Exception e) {
            Log.e(TAG_PAS, "error en uploadVideo handler :: "+e);
        }
                
        if(response != null) {
            try {
                _getResponseBody(response.getEntity());
            } catch(Exception e) {
                Log.e(TAG_PAS, "Error postData :: "+e);
            }
        }
	}
	
	/**
	 * Reads the entire body as UTF-8 whatever charset the response declares. A null entity throws,
	 * null content gives "", and a declared length above Integer.MAX_VALUE throws; an unknown
	 * length (-1) is allowed.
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
		
		String charset		 = "UTF-8";
		
		Reader reader		 = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		
		try {
			
			char[] tmp = new char[1024];
			int l;
			
			while((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			// Closing the reader also closes the entity's stream, even when a read fails.
			reader.close();
		}
		
		return buffer.toString();
	}
	
}
