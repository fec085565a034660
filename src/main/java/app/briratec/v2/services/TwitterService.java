/*
 * Manages a Twitter session for an Android app through a three-legged OAuth flow and posts status
 * updates with optional images. initTwitter either rebuilds a twitter4j client from the token and
 * secret stored in the "LOGIN_DETAILS" preferences, or starts InitTwitterAT, which fetches a
 * request token and opens the authorization page in a browser. The intent that comes back at
 * CALLBACKURL is handed to doOnNewIntent, which swaps the verifier for an access token, stores it
 * and calls initTwitter again. The signpost consumer and provider fields carry the request token
 * between those steps, so the same instance must handle both. Publishing runs on AsyncTasks
 * guarded by inPublish, reports through toasts, and login and logout reach callers through
 * TwitterCallbacks.
 */
package app.briratec.v2.services;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.R;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.TwitterCallbacks;

import java.io.InputStream;
import java.net.URL;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterService {
	
	/**
	 * Used for preferences, toasts, inflating the publish dialog and starting the browser
	 * activity.
	 */
	private Context context;
	
	private static final String  TAG_TS       = "twitter_service";
	
	private static final String  consumerKey  = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String  consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * Passed as the OAuth callback when the request token is fetched; the intent returning here
	 * should carry an oauth_verifier query parameter.
	 */
	public  static final String  CALLBACKURL  = "myapp://twitt";

	private SharedPreferences preferences ; 
	
	/**
	 * Set in doInBackground before publishing and cleared in onPostExecute only when the result is
	 * non-null, so an overlapping publish returns null and leaves the flag to the task already
	 * running.
	 */
	private boolean inPublish = false;
	/**
	 * Blocks overlapping initTwitter calls; cleared when the client is rebuilt or when
	 * InitTwitterAT finishes.
	 */
	private boolean inConnect = false;

	/**
	 * Non-null means a session is open; set only by the stored-token branch of initTwitter and
	 * cleared by removeTwitterSession.
	 */
	private Twitter twitter;
	/**
	 * Recreated on every initTwitter call that is not blocked by inConnect, so a new call discards
	 * any pending request token.
	 */
	private CommonsHttpOAuthConsumer httpOauthConsumer;
	private OAuthProvider httpOauthprovider;
	private String verifier;
	
	
	// Callbacks to notify to whom use this service
	private TwitterCallbacks twitterCallbacks;
	
	
	public TwitterService(Context context) {
		this.context     = context;
		// These preferences hold the keys "verifier", "twitter_token" and "twitter_secret".
		this.preferences = context.getSharedPreferences("LOGIN_DETAILS", Context.MODE_PRIVATE);
	}
	
	/**
	 * Check if session is open or not
	 * 
	 */
	public boolean isSessionOpened() {
		// Only checks that a client object exists; no request is made, so a revoked token still
		// counts as open until a call fails.
		return this.twitter != null;
	}


	/**
	 * Getter for twitter token for the session
	 */
	public String getTwitterToken() {
		// Null until doOnNewIntent has stored a token, and again after removeTwitterSession.
		return this.preferences.getString("twitter_token", null);
	}


	/**
	 * Get Screen Name of twitter session 
	 */
	public String getScreenName() {
		String sName;
		
		// Any exception, including the NullPointerException raised when no session exists, yields
		// an empty name.
		try {
			sName = twitter.getScreenName();	
		}
		catch (Exception e) {
			sName = "";
			Log.e(TAG_TS, "Dentro de getScreenName error :: " + e);
		}
		return sName;
	}
	
	
	/**
	 * Initialize twitter session
	 */
	public void initTwitter() {
		// While a connection is in progress the call does nothing.
		if (! this.inConnect) {
			this.inConnect = true;
			try {
				httpOauthConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
				httpOauthprovider = new DefaultOAuthProvider(System.getProperty("i7c.twitter", "https://twitter.com/") + "oauth/request_token", System.getProperty("i7c.twitter", "https://twitter.com/") + "oauth/access_token", System.getProperty("i7c.twitter", "https://twitter.com/") + "oauth/authorize");
				
				// No stored token, so authorization starts; inConnect stays true until
				// InitTwitterAT's onPostExecute.
				if (this.preferences.getString("twitter_token", null) == null) { // NO HEMOS OBTENIDO PERMISO EN TWITTER
					InitTwitterAT at = new InitTwitterAT();
					at.execute();
				} 
				else { // YA HEMOS OBTENIDO PERMISOS
					// The stored token and secret are enough to rebuild the client; no network
					// request is made here.
					ConfigurationBuilder cb = new ConfigurationBuilder();
					cb.setOAuthConsumerKey(consumerKey);
					cb.setOAuthConsumerSecret(consumerSecret);
					cb.setOAuthAccessToken(this.preferences.getString("twitter_token", null));
					cb.setOAuthAccessTokenSecret(this.preferences.getString("twitter_secret", null));
		
					// reinstate twitter4j object
					TwitterFactory tf = new TwitterFactory(cb.build());
					this.twitter = tf.getInstance();
					
					// Cleared before the callback so later calls can connect again.
					this.inConnect = false;
					
					// Twitter Session Started
					if (this.twitterCallbacks != null)
						this.twitterCallbacks.onTwitterLoggedIn();
				}
			}
			catch (Exception e) {
				Log.e(TAG_TS, "error en initTwitter -- " + e);
			}
		}
	}
	
	
	/**
	 *  Al recibir una nueva intención => Guardamos verifier + tokens
	 */
	public void doOnNewIntent(Intent intent) {
		// Proceeds only when the intent and its data URI are both non-null.
		if ( (intent!=null && (intent == null || intent.getData()!=null)) ) {
			verifier = intent.getData().getQueryParameter("oauth_verifier");
	
			// The token exchange does network work, so it runs off the main thread; preferences
			// and initTwitter run in onPostExecute once the exchange succeeds.
			new AsyncTask<Void, Integer, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						// Signs the exchange with the consumer's pending request token and fills
						// the consumer with the access token and secret.
						httpOauthprovider.retrieveAccessToken(httpOauthConsumer, verifier);
						return httpOauthConsumer.getToken();
					} catch (Exception e) {
						Log.e(TAG_TS, "Error en doOnNewIntent -- " + e.toString());
					}
					return null;
				}
	
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					
					// Sin token de acceso (acceso denegado o sin verificador) no se guarda la sesión
					if (result == null) {
						Toast.makeText(context, R.string.sharing_not_init_service, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Guardar preferencias para conexiones sucesivas
					SharedPreferences.Editor editor = preferences.edit();
					// The values come from the consumer filled by retrieveAccessToken, so the
					// following initTwitter takes the stored-token branch.
					editor.putString("verifier", verifier);
					editor.putString("twitter_token", httpOauthConsumer.getToken());
					editor.putString("twitter_secret", httpOauthConsumer.getTokenSecret());
					editor.commit();
	
					// New twitter Session, initilize again.
					initTwitter();
				}
			}.execute();
		}
	}
	
	
	/**
	 * Publishing Ads on Twitter
	 * 
	 */
	@SuppressLint("InflateParams")
	public void tweetingAd(final String message, final String title, final String url_bmp) {
		
		// Controlamos si existe el objeto twitter4j o no
		if (!this.isSessionOpened())
			this.initTwitter();
		
		// Without internet nothing is shown, though initTwitter above may already have started
		// connecting.
		if (!AppUtils.isInternetEnabled(context))
			return;
		
		// Capture interesting widgets on the dialog.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View alertLayout = inflater.inflate(R.layout.dialog_template_mobile, null);
		final RelativeLayout statusContainer = (RelativeLayout) alertLayout.findViewById(R.id.statusContainer);
		final TextView statusCount = (TextView) alertLayout.findViewById(R.id.statusCount);
		final EditText statusEditText = (EditText) alertLayout.findViewById(R.id.statusEditText);
		TextView statusTitle = (TextView) alertLayout.findViewById(R.id.statusTitle);
		Button buttonPublish = (Button) alertLayout.findViewById(R.id.buttonPublish);
		Button buttonCancel = (Button) alertLayout.findViewById(R.id.buttonCancel);
		
		
		
		// Setting text format to be modified when the edit text has text
	    statusEditText.addTextChangedListener(new TextWatcher() {
	    	 public void afterTextChanged(Editable s) {
	             // Counts down from 140; for example 150 characters give -10 in red, 135 give 5 in
	             // yellow and 100 give 40 in white. The count does not limit or block publishing.
	             int charactersLeft = 140 - statusEditText.length();
	             statusCount.setText("Quedan " +Integer.toString(charactersLeft) + " caracteres.");
	             statusCount.setTextColor(Color.WHITE);

	             if (charactersLeft < 0) {
	                 statusCount.setTextColor(Color.RED);
	             }
	             else if (charactersLeft < 10) {
	                 statusCount.setTextColor(Color.YELLOW);
	             }
	         }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {	}
	     }); 

	    
	    // Set after the listener is attached so afterTextChanged fills the counter for the initial
	    // message.
	    statusEditText.setText(message);
	    
    	statusContainer.setBackgroundResource(R.drawable.bcg_publicar_en);
		
	    final Dialog tweetingDialog = new Dialog(context);
	    Window window = tweetingDialog.getWindow();
	    // A window feature must be requested before setContentView is called.
	    window.requestFeature(Window.FEATURE_NO_TITLE);
	    
	    statusTitle.setText("Publicar en Twitter");
	    statusTitle.setTextSize(25);
	    
	    tweetingDialog.setContentView(alertLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    window.getDecorView().setBackgroundColor(0xffffff);
	    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


	    buttonCancel.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View v) {
	           tweetingDialog.dismiss();
	       }
	    });


	    buttonPublish.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	         
	            new AsyncTask<Void, Integer, Integer>() {
	    			@Override
	    			protected Integer doInBackground(Void... params) {
	    				Integer result;
	    				
	    				try {
	    					// Checked on the background thread; a null result means another
	    					// publish was already running.
	    					if (!inPublish) {
	    						inPublish = true;
		    					if (isSessionOpened()) {
		    						// Reads the edited text, so the user's changes are what gets
		    						// posted, not the original message.
		    						String txt_tweet = statusEditText.getText().toString();
		    						
		    						StatusUpdate su = new StatusUpdate(txt_tweet);
		    							
		    			        	// An empty url_bmp posts text only; otherwise the URL content
		    			        	// is downloaded and attached under the title as its name.
		    			        	if (!url_bmp.equalsIgnoreCase("")) {
		    	      					URL url = new URL(url_bmp);
		    	      	        		InputStream istream = (InputStream) url.getContent();
		    	      	        		su.media(title, istream);
		    	      	        	}
		    			        	
		    			        	twitter.updateStatus(su);
		    		        		result = 1;
		    					} else {
		    						result = 0;
		    					}
	    					} else {
	    						// En proceso de publicar, no duplicar publicación
	    						result = null;
	    					}
	    				}
	    				catch (Exception e) {
	    					// Any failure in the download or in updateStatus is reported as code
	    					// 2.
	    					result = 2;
	    					Log.e(TAG_TS, "error en tweetingNew -- " + e.toString());
	    				}
	    				return result;
	    			}
	
	    			@Override
	    			protected void onPostExecute(Integer result) {
	    				super.onPostExecute(result);
	    				
	    				// Code 1 means posted, 0 means no session (after which a reconnect is
	    				// started) and 2 means an error; null skips everything, including clearing
	    				// inPublish.
	    				if (result != null) {
	    					if (result.intValue() == 1) {
	    						Toast.makeText(context, R.string.sharing_ok, Toast.LENGTH_LONG).show();
	    					} 
	    					else if (result.intValue() == 0) {
	    						Toast.makeText(context, R.string.sharing_no_valid_session, Toast.LENGTH_LONG).show();
	    				        initTwitter();
	    					} 
	    					else if (result.intValue() == 2) {
	    						Toast.makeText(context, R.string.sharing_error, Toast.LENGTH_LONG).show();
	    					}
	    					
	    					inPublish = false;
	    				}
	    			}
	            }.execute();

                // The dialog closes as soon as the task starts, without waiting for the result.
                if (tweetingDialog.isShowing()) {
             	   tweetingDialog.dismiss();
                }
              
	        }
	    });

	    
	    tweetingDialog.setCanceledOnTouchOutside(true);
	    tweetingDialog.show();
	}
	
	/**
	 * Publicar Imagen en Twitter
	 */
	public void tweetingImage(final String title, final int pos, final String url_bmp) {
		
		// Follows the same inPublish and result-code protocol as the dialog's publish button, but
		// without a dialog: the title is the status text and the media is named after pos, for
		// example pos 3 gives "img_3".
		new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				Integer result;
				
				try {
					if (!inPublish) {
						inPublish = true;
						if (isSessionOpened()) {
							StatusUpdate su = new StatusUpdate(title);
							
				        	if (!url_bmp.equalsIgnoreCase("")) {
      	        				URL url = new URL(url_bmp);
      	        		        InputStream istream = (InputStream) url.getContent();
      	        		        su.setMedia("img_"+Integer.toString(pos), istream);
				        	}
		        	
				        	twitter.updateStatus(su);
		        			result = 1;
						} else {
							result = 0;
						}
						
					} else {
						// En proceso de publicar, no duplicar publicación
						result = null;
					}
				}
				catch (Exception e) {
					result = 2;
					Log.e(TAG_TS, "error en tweetingImage -- " + e.toString());
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if (result != null) {
					if (result.intValue() == 1) {
						Toast.makeText(context, R.string.sharing_image_ok, Toast.LENGTH_LONG).show();
					} else if (result.intValue() == 0) {
						Toast.makeText(context, R.string.sharing_no_valid_session, Toast.LENGTH_LONG).show();
						initTwitter();
					} else if (result.intValue() == 2) {
						Toast.makeText(context, R.string.sharing_image_error, Toast.LENGTH_LONG).show();
					}
					inPublish = false;
				}
			}
		}.execute();
	}
	
	
	/**
	 * Get Twitter user profile (name, followers, ...)
	 */
	public User getUserProfile() {
		// Makes network requests for the account's own id and then its profile; returns null with
		// no session or on any failure.
		User user;
		
		if (twitter == null) {
			user = null;
		} else {
			try {
				user = twitter.showUser(twitter.getId());
			} catch (Exception e) {
				user = null;
				Log.e(TAG_TS, "Error en getUserProfile");	
			}
		}
		
		return user;
	}
	
	/**
	 * Remove Twitter Session
	 */
	public void removeTwitterSession() {
		// Clearing the client and the stored keys makes the next initTwitter start authorization
		// again.
		twitter = null;
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("verifier");
		editor.remove("twitter_token");
		editor.remove("twitter_secret");
		editor.commit();
		
		if (twitterCallbacks != null)
			twitterCallbacks.onTwitterLoggedOut();
	}
	
	/**
	 * Getters and Setters 
	 * 
	 */
	public TwitterCallbacks getTwitterCallbacks() {
		return twitterCallbacks;
	}
	public void setTwitterCallbacks(TwitterCallbacks twitterCallbacks) {
		this.twitterCallbacks = twitterCallbacks;
	}
	
	
	/**
	 * Async Task AccesToken.
	 * 
	 */
	private class InitTwitterAT extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			// On an exception the empty string is returned rather than null, so the result still
			// passes the null check in onPostExecute.
			String authURL = "";
			try {
				authURL = httpOauthprovider.retrieveRequestToken(httpOauthConsumer, CALLBACKURL);
			} catch (Exception e) {
				Log.e(TAG_TS, "error en InitTwitterAT -- " + e);
			}
			return authURL;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Cleared whatever the outcome so a later initTwitter can retry.
			inConnect = false;
			
			if (!AppUtils.isInternetEnabled(context))
				Toast.makeText(context, R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
			else {
				String msg = "";
				
				if (result != null) {
					try {
						 // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
						 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
						 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						 context.startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG_TS, "Error al iniciar servicio :: " + e.getMessage());
						msg = context.getResources().getString(R.string.sharing_not_init_service);
					}
				} else {
					Log.e(TAG_TS, "Error en InitTwitterAT onPostExcecute");
					msg = context.getResources().getString(R.string.sharing_not_init_service);
				}
				
				// msg stays empty when the browser opened, so a toast appears only on failure.
				if (!msg.equalsIgnoreCase("")) {
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
}
