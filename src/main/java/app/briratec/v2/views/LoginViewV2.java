/*
 * Shows the login section's session panel, with login, register, home, change-user and logout
 * buttons and a banner WebView. Login goes through a dialog that is built the first time it is
 * needed. Its access button sends the trimmed username, an MD5 of the password and a time-based
 * token through I7C_RequestHandler. resultAsyncHandler turns the JSON reply into a
 * ResultLoginRequest. ORCL then shows the server message, reports error 4, or stores the user with
 * setUser and notifies UserSessionCallbacks. setUser is the one place that switches the buttons
 * between the logged-in and logged-out layouts.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.ResultLoginRequest;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.fragments.ClasificadosViewFragment;
import app.briratec.v2.fragments.ConfigurationViewFragment;
import app.briratec.v2.fragments.MyAdsViewFragment;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.UserSessionCallbacks;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class LoginViewV2 extends RelativeLayout implements MainClassMethods{
	
	private UserSessionCallbacks userSessionCallbacks = null;
	
	/**
	 * A value of -1 means no section has been set. The value is only stored and returned here.
	 */
	private int idSectionView = -1; 
	
	/**
	 * Built on the first showLoginWindow call and reused afterwards, so its listeners are attached
	 * only once.
	 */
	private Dialog loginDialog = null;
	
	public LoginViewV2(Context context, UserSessionCallbacks userSessionCallbacks) {
		super(context);
		this.userSessionCallbacks = userSessionCallbacks;
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root_view = li.inflate(R.layout.login_view_v2, null);
		this.addView(root_view, ProjectUtils.getProjectRootLP(context));
		
		View btnLogin = root_view.findViewById(R.id.lv_btnLogin);
		btnLogin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				showLoginWindow();
			}
		});
		
		View btnRegister = root_view.findViewById(R.id.lv_btnRegister);
		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showRegisterView();
			}
		});
		
		View btnHome = root_view.findViewById(R.id.lv_btnHome);
		btnHome.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// idParentToLoginView, held by the main activity, tells which section opened this
				// view. Unknown values fall back to Clasificados, the same as the default case.
				int idParentToLoginView = getMainClass().idParentToLoginView;
				switch(idParentToLoginView){
					case ClasificadosViewFragment.ID: //Es la sección Clasificados
						getMainClass().showClasificadosViewFragment(true);
						break;
					case MyAdsViewFragment.ID: //Es la sección Mis Anuncios
						getMainClass().showMyAdsViewFragment();
						break;
					case ConfigurationViewFragment.ID: //Es la sección Configuración
						getMainClass().showConfigurationViewFragment();
						break;
						
					default:
						getMainClass().showClasificadosViewFragment(true);
						break;
				}
			}
		});
		
		View btnChangeUser = root_view.findViewById(R.id.lv_btnChangeUser);
		btnChangeUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoginWindow();
			}
		});
		
		View btnCloseSession = root_view.findViewById(R.id.lv_btnCloseSession);
		btnCloseSession.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(R.string.lv_close_session);
				// This reads the user field. The button is visible only after setupView received a
				// non-null user.
				String name = user.getUsername();
				String comp  = "";
				// A blank username leaves comp empty, so the question is shown without a quoted
				// name.
				if(!name.trim().equalsIgnoreCase(""))
					comp  = "\""+name+"\"";
				builder.setMessage(getResources().getString(R.string.lv_ask_close_session, comp));
				builder.setNegativeButton(R.string.answerNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.answerYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The view is reset to the logged-out layout first, and then the main
						// activity handles the logout.
						setUser(null);
						getMainClass().onUserLogout();						
					}
				});
				builder.create().show();
			}
		});
		
		// Both calls run after inflation, because they look up views inside root_view.
		setStyle();
		setPublicidadWV();
	}
	
	private UserV2 user = null;
	/**
	 * setupView runs on every call, so passing null brings back the logged-out buttons.
	 */
	public void setUser(UserV2 user){
		this.user = user;
		setupView(user);
	}
	public UserV2 getUser(){
		return user;
	}
	
	public int getIdSectionView() {
		return idSectionView;
	}

	public void setIdSectionView(int idSectionView) {
		this.idSectionView = idSectionView;
	}

	public void setupView(UserV2 user){
		
		
		View btnLogin = this.findViewById(R.id.lv_btnLogin);
		View btnRegister = this.findViewById(R.id.lv_btnRegister);
		View btnChangeUser = this.findViewById(R.id.lv_btnChangeUser);
		View btnCloseSession = this.findViewById(R.id.lv_btnCloseSession);
		View welcomeContainer = this.findViewById(R.id.lv_welcome_container);
		TextView wcName = (TextView)findViewById(R.id.lv_welcome_name);
		
		if(user!=null){
			btnLogin.setVisibility(View.GONE);
			btnRegister.setVisibility(View.GONE);
			btnChangeUser.setVisibility(View.VISIBLE);
			btnCloseSession.setVisibility(View.VISIBLE);
			welcomeContainer.setVisibility(View.VISIBLE);
			String name = user.getUsername();
			// A blank username is displayed as "Usuario".
			if(name.trim().equalsIgnoreCase(""))
				name = "Usuario";
			wcName.setText(name);
		}else{
			btnLogin.setVisibility(View.VISIBLE);
			btnRegister.setVisibility(View.VISIBLE);
			btnChangeUser.setVisibility(View.GONE);
			btnCloseSession.setVisibility(View.GONE);
			welcomeContainer.setVisibility(View.GONE);
			wcName.setText("");
		}
		
	}
	
	private void setStyle(){
	}
	
	private void initLoginPopup(){
		
		loginDialog = new Dialog(getContext());
		loginDialog.setCancelable(true);
		loginDialog.setCanceledOnTouchOutside(true);
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loginDialog.setContentView(R.layout.login_dialog);
		// The decor background is made transparent, so only the dialog layout's own drawing is
		// visible.
		loginDialog.getWindow().getDecorView().setBackgroundColor(0x00ffffff);
		
		EditText usernameET = (EditText)loginDialog.findViewById(R.id.usernameET);
		EditText passwordET = (EditText)loginDialog.findViewById(R.id.passwordET);
		
		// On API 10 and older, both fields get black text; on newer versions the layout's text
		// color is kept.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
			usernameET.setTextColor(Color.BLACK);
			passwordET.setTextColor(Color.BLACK);
		}
			
		passwordET.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int key, KeyEvent keyEvent) {
				// Pressing Enter in the password field triggers the same path as tapping Access.
				// Only ACTION_DOWN counts, so one key press fires once. Returning false lets the
				// key continue through default handling.
				if(key==KeyEvent.KEYCODE_ENTER && keyEvent.getAction()==KeyEvent.ACTION_DOWN){
					TextView btnAccess = (TextView)loginDialog.findViewById(R.id.lv_ld_btnAccess);
					btnAccess.performClick();
				}
				return false;
			}
		});
		
		TextView btnAccess = (TextView)loginDialog.findViewById(R.id.lv_ld_btnAccess);
		btnAccess.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginAccess();
			}
		});
		btnAccess.setTypeface(getMainClass().tfs[1]);
		
		TextView btnForgetPass = (TextView)loginDialog.findViewById(R.id.lv_ld_btnForgetPass);
		btnForgetPass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgetPassword();
			}
		});
		btnForgetPass.setTypeface(getMainClass().tfs[1]);
		
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	public void setPublicidadWV(){
		ViewFlipper publicidadContainer = (ViewFlipper)this.findViewById(R.id.lv_publicidadContainer);
		LinearLayout publicidadWVCont = (LinearLayout)findViewById(R.id.lv_publicidadWVCont);
		// Connectivity is checked only once, during construction. Flipper child 0 shows the banner
		// and child 1 is shown when there is no connection.
		boolean internet_enabled = AppUtils.isInternetEnabled(getContext());
		if(internet_enabled){

			final FrameLayout publicidadwv_container = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.publicidadwv_container, null);
			WebView publicidadWV = (WebView)publicidadwv_container.findViewById(R.id.publicidadWV);
			publicidadWV.getSettings().setJavaScriptEnabled(true);
			publicidadWV.setHorizontalScrollBarEnabled(false);
			publicidadWV.setVerticalScrollBarEnabled(true);
			publicidadWV.setBackgroundColor(0xffdedddd);
			ViewGroup.LayoutParams params = publicidadWV.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			publicidadWV.setLayoutParams(params);
			publicidadWV.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					
					// The loading indicator is hidden only at progress 100. The layout params are
					// reset to wrap_content on every progress step, so the WebView sizes itself to
					// its content.
					if(newProgress==100){
						publicidadwv_container.findViewById(R.id.loadingPublicidadWV).setVisibility(View.GONE);
					}
					
					ViewGroup.LayoutParams params = view.getLayoutParams();
					params.width = LayoutParams.WRAP_CONTENT;
					params.height = LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(params);
					super.onProgressChanged(view, newProgress);
				}
			});
			publicidadWV.setWebViewClient(new WebViewClient(){
				// Links load inside the same WebView. Returning true tells the WebView that the
				// app handled the URL itself.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						view.loadUrl(url);
					}catch(Exception e){
						Log.e("i7c_mainv2", "error loading banner :: "+e);
					}
					return true;
				}
			});
			
			DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());
			// A fixed width of 320 dp is converted to pixels; for example, density 2.0 gives 640
			// px.
			LinearLayout.LayoutParams publicidadwvLP = new LinearLayout.LayoutParams((int)(320*dm.density), LinearLayout.LayoutParams.MATCH_PARENT);
			
			publicidadWVCont.addView(publicidadwv_container, publicidadwvLP);
			publicidadContainer.setDisplayedChild(0);
			
			try{
				publicidadWV.loadUrl("http://www.ads.example/openx/www/delivery/avw.php?zoneid=608&amp;cb=1");
			}catch(Exception e){
				Log.e("i7c_mainv2", "error loading banner :: "+e);
			}
			
		}else if(!internet_enabled){
			publicidadContainer.setDisplayedChild(1);
		}
	}
	
	private void showRegisterView(){
		getMainClass().showRegisterViewFragment();
	}
	
	public void showLoginWindow(){
		
		// The first call builds the dialog with empty fields. Later calls clear both fields, so
		// earlier credentials are never shown again.
		if(loginDialog==null)
			initLoginPopup();
		else{
			EditText passwordET = (EditText)loginDialog.findViewById(R.id.passwordET);
			EditText usernameET = (EditText)loginDialog.findViewById(R.id.usernameET);
			passwordET.setText("");
			usernameET.setText("");
		}
		
		loginDialog.show();
		
	}
	
	private void loginAccess(){
		if(loginDialog!=null){
			String username = ((EditText)loginDialog.findViewById(R.id.usernameET)).getText().toString();
			String password = ((EditText)loginDialog.findViewById(R.id.passwordET)).getText().toString();
			// Both fields must be non-empty. The check uses the raw text, before trimming.
			if(!username.equalsIgnoreCase("") && !password.equalsIgnoreCase("")){
				
				username = username.trim();
				password = password.trim();
				// The password sent, and later stored on the user, is the MD5 hash of the trimmed
				// text.
				password = I7C_RequestHandler.md5(password);
				
				String token = "";
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
				String token_time = sdf.format(cal.getTime());
				// The token is md5(username + hashed password + HHmmss) followed by the same six
				// digits. For example, at 09:05:07 the token ends with "090507".
				token += I7C_RequestHandler.md5(username+password+token_time)+token_time;
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				params.put("token", token);
				
				I7C_RequestHandler loginRH = new I7C_RequestHandler(getContext()){
					@Override
					public Object resultAsyncHandler(ResponseRequestHandler response) {
						int result_code = response.getResultCode();
						ResultLoginRequest rlr;
						// A ResultLoginRequest is built only for RESULT_OK; every other result
						// code returns null.
						if(result_code==I7C_RequestHandler.RESULT_OK){
							rlr = new ResultLoginRequest();
							JSONObject respObj = response.getResponseJsonObj();
							int code;
							try{
								String estatus = "0";
								// "estatus" takes priority over "status". With neither key present
								// the code stays 0. An unparsable value, or a null respObj (its
								// NullPointerException is caught), gives -1.
								if(respObj.has("estatus")){
									estatus = respObj.getString("estatus");
								}else if(respObj.has("status")){
									estatus = respObj.getString("status");
								}
								
								code = Integer.parseInt(estatus);
							}catch(Exception e){
								Log.e("i7c_mainv2", "Response in I7C_RequestHandler not in JSON :: "+e);
								code = -1;
							}
							
							rlr.setResponseCode(code);
							
							UserV2 user = null;
							if(respObj!=null){
								// Only code 200 builds a user, filled from "nombre" and
								// "apellido". A missing key, or any other code, leaves the user
								// null.
								switch(code){
									case 200:
										try{
											user = new UserV2();
											user.setName(respObj.getString("nombre"));
											user.setLastName(respObj.getString("apellido"));
										}catch(Exception e){
											Log.e("i7c_mainv2", "Error showing result 200 :: "+e.getMessage());
											user = null;
										}
										break;
										
								}
							}
							
							rlr.setUser(user);
						}else{
							rlr = null;
						}
						return rlr;
					}
				};
				// ORCL receives the value returned by resultAsyncHandler through
				// response.getResult().
				loginRH.setOnRequestCompleteListener(ORCL);
				loginRH.setShowMessageCancelable(true);
				loginRH.appLogin(params);
			}else{
				Toast.makeText(getContext(), R.string.ld_error_null, Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	private void forgetPassword(){
		// The login dialog is closed first, so only the forgot-password dialog stays on screen.
		if(loginDialog!=null && loginDialog.isShowing())
			loginDialog.dismiss();
		
		final View root_dialog_forgetPassw = LayoutInflater.from(getContext()).inflate(R.layout.login_forget_pass, null);
		new AlertDialog.Builder(getContext()).setView(root_dialog_forgetPassw)
		.setPositiveButton(R.string.lfp_lblOk, new DialogInterface.OnClickListener() {
    		
            public void onClick(DialogInterface dialog, int whichButton) {
                
            	EditText input = (EditText)root_dialog_forgetPassw.findViewById(R.id.lv_lfp_email);
            	String value = input.getText().toString();
            	// An empty email shows a toast and sends no request.
            	if(!value.equalsIgnoreCase("")){
            		HashMap<String, String> params = new HashMap<String, String>();
            		params.put("movil", "1");
            		params.put("email", value);
            		I7C_RequestHandler forgetPassHandler = new I7C_RequestHandler(getContext()){
            			@Override
            			public Object resultAsyncHandler(
            					ResponseRequestHandler response) {
            				
            				// The server's "message" becomes the result. A null JSON object gives
            				// an empty string, and a missing key gives "Error".
            				JSONObject respObj = response.getResponseJsonObj();
            				
            				String msg= "";
            				if(respObj!=null){
            					try{
            						msg = respObj.getString("message");
            					}catch(Exception e){
            						Log.e("i7c_mainv2", "Error :: "+e);
            						msg = "Error";
            					}
            				}
            				return msg;
            			}
            		};
            		// forgetPassORCL shows whatever string was returned above in a dialog.
            		forgetPassHandler.setOnRequestCompleteListener(forgetPassORCL);
            		forgetPassHandler.forgetPassword(params);
            		dialog.dismiss();
            	}else{
            		Toast.makeText(getContext(), R.string.lv_email_null, Toast.LENGTH_LONG).show();
            	}
            }
    	})
    	.setNegativeButton(R.string.lfp_lblCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
        .show();
	}
	
	private I7C_RequestHandler.OnRequestCompleteListener ORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		
		@Override
		public void requestFailed(int error_code) {
			Toast.makeText(getContext(), getResources().getString(R.string.codigo_error_request_failed, error_code), Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void requestSucceeded(
				I7C_RequestHandler.ResponseRequestHandler response, int response_code,
				HashMap<String, String> params, WeakReference<View> viewRef) {
			
			ResultLoginRequest resultLoginRequest = (ResultLoginRequest)response.getResult();
			UserV2 user = resultLoginRequest.getUser();
			
			int responseCode = resultLoginRequest.getResponseCode();
			
			// This 400 is the parsed status field from the JSON, not the HTTP status. The server
			// message is shown, and a failure to read it is only logged.
			if(HttpURLConnection.HTTP_BAD_REQUEST==responseCode){
				try{
					String message = response.getResponseJsonObj().getString("message");
					AlertDialog.Builder abBadResponse = new AlertDialog.Builder(getContext());
					abBadResponse.setTitle(R.string.lv_bad_response_title);
					abBadResponse.setMessage(message);
					abBadResponse.setNeutralButton(R.string.answerOk, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					abBadResponse.show();
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error showing result 400 :: "+e);
				}
			}else if(user==null){
				// Any other code without a user, such as -1 or 0, is reported as error code 4
				// through the same toast used for request failures.
				requestFailed(4);
			}else{
				// The username and hashed password are copied from the request params, because the
				// reply carries only first and last names.
				user.setUsername(params.get("username"));
				user.setPassword(params.get("password"));
				setUser(user); //Se setea el usuario en la vista
				if(userSessionCallbacks!=null)
					userSessionCallbacks.onUserLoggedIn(user);
				// The dialog is closed only after a successful login, so on failure the user can
				// edit the fields and retry.
				if(loginDialog!=null && loginDialog.isShowing())
					loginDialog.dismiss();
			}
		}
	};
	
	private I7C_RequestHandler.OnRequestCompleteListener forgetPassORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		
		@Override
		public void requestSucceeded(
				I7C_RequestHandler.ResponseRequestHandler response, int response_code,
				HashMap<String, String> params, WeakReference<View> viewRef) {
			String message = (String)response.getResult();
			AlertDialog.Builder abResponse = new AlertDialog.Builder(getContext());
			abResponse.setTitle(R.string.lv_bad_response_title);
			abResponse.setMessage(message);
			abResponse.setNeutralButton(R.string.answerOk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			abResponse.show();
		}
		
		@Override
		public void requestFailed(int error_code) {
			Toast.makeText(getContext(), getResources().getString(R.string.codigo_error_request_failed, error_code), Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Only the password is cleared; the username stays in the dialog.
	 */
	public void onEndSession(){
		if(loginDialog!=null){
			((EditText)loginDialog.findViewById(R.id.passwordET)).setText("");
		}
	}

	@Override
	public I7C_mainV2 getMainClass() {
		return ((I7C_mainV2)getContext());
	}

	@Override
	public void onBackPressed() {
		// Back returns to Configuration only when Configuration opened this view; every other
		// origin goes to Clasificados.
		if(getMainClass().idParentToLoginView==ConfigurationViewFragment.ID){
			getMainClass().showConfigurationViewFragment();
		}else{
			getMainClass().showClasificadosViewFragment(true);
		}
	}
	
}
