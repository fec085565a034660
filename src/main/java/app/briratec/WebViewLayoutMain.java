/*
 * Full-screen activity that loads the page named by the "url" intent extra into a WebView and
 * steers where it navigates. A WebChromeClient hides the loading indicator when a page finishes.
 * It also clears the page's username field after certain alert messages. A WebViewClient
 * intercepts every link: one notice page opens in a dialog with its own WebView, a message URL
 * becomes a native alert that closes the activity, and anything else reloads in the same view. The
 * back key walks the WebView history before finishing.
 */
package app.briratec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class WebViewLayoutMain extends Activity{
	
	private WebView wvl_main;
	/**
	 * Substrings searched for in JavaScript alert messages; a match on either one triggers
	 * clearing the username field.
	 */
	private final String pista_registro = "registrado con el usuario";	
	private final String pista_registro2 = "correo previamente para validar";
		
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.webviewlayout_main);
		// An absent extras bundle or a missing "url" key leaves url empty, so the WebView is never
		// configured and wvl_main stays null, which onKeyDown checks for.
		Bundle extras = getIntent().getExtras();
		String url = "";
		if (extras != null && extras.getString("url") != null) url = extras.getString("url");
		if (!url.equalsIgnoreCase("")){
			TextView wvlHeaderText = (TextView) findViewById(R.id.wvlHeaderText); 
			// Only this exact address, compared ignoring case, gets the custom header text and
			// bold font; other pages keep the layout's header.
			if (url.equalsIgnoreCase("http://portal.example/html/registro_movil.php")){
				wvlHeaderText.setText("REGISTRO");
				wvlHeaderText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.otf"));
			}
			wvl_main = (WebView) findViewById(R.id.wvl_main);
			wvl_main.canGoBackOrForward(20);
			wvl_main.getSettings().setJavaScriptEnabled(true);//JavaScript
			wvl_main.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				wvl_main.setWebChromeClient(new WebChromeClient() {			
					@Override
				    public void onProgressChanged(WebView view, int newProgress) {
				         // The indicator is only hidden here and never shown again, so later
				         // navigations run without it.
				         if (newProgress == 100) findViewById(R.id.loadingWVLMain).setVisibility(View.GONE); //Hide the progress bar
				         super.onProgressChanged(view, newProgress);
				    }
					@Override  
			        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {  
			            // Clear the username field when the page reports an already registered user
			            if (message.contains(pista_registro) || message.contains(pista_registro2)){
			            	// A javascript: URL runs the snippet inside the current page instead
			            	// of navigating, so the form stays loaded with an empty username.
			            	String js = "javascript: document.getElementById(\"username\").value = \"\";";
			            	view.loadUrl(js);
			            }
			            // Confirming the JsResult lets the page's alert call return before the
			            // default handling runs.
			            result.confirm();  
			            return super.onJsAlert(view, url, message, result);  
			        } 
					@Override
					public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			            if (message.contains(pista_registro)){
			            }else if (message.contains(pista_registro2)){
			            }
			            return super.onJsConfirm(view, url, message, result);
			        }
			    });
				wvl_main.setWebViewClient(new WebViewClient(){
					@Override  
				    public boolean shouldOverrideUrlLoading(WebView view, String url) { 
						if (url.equalsIgnoreCase("http://portal.example/html/aviso_privacidad_simplificado_movil.php")){										
							// The notice page is shown in a full-screen, cancellable dialog over
							// the current page rather than replacing it; the Continue button only
							// dismisses the dialog.
							final Dialog dialogWV = new Dialog(WebViewLayoutMain.this);
							dialogWV.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialogWV.setContentView(R.layout.dialog_webview);
							dialogWV.getWindow().getDecorView().setBackgroundColor(0xFF234293);
							Button dwvBtnContinue = (Button) dialogWV.findViewById(R.id.dwv_btnContinue);
							dwvBtnContinue.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									dialogWV.dismiss();
								}
							});
							WebView acWV = (WebView) dialogWV.findViewById(R.id.dwv_WV);
						    acWV.getSettings().setJavaScriptEnabled(true);
							acWV.setHorizontalScrollBarEnabled(false);
		           	 		acWV.setVerticalScrollBarEnabled(false);
		           	 		// Links tapped inside the dialog load in the main WebView behind it,
		           	 		// and the dialog stays open until dismissed.
		           	 		acWV.setWebViewClient(new WebViewClient(){
								@Override  
							    public boolean shouldOverrideUrlLoading(WebView view, String url) {
									wvl_main.loadUrl(url);
							        return true;
								}
							});
		           	 		dialogWV.setCancelable(true);
		           	 		dialogWV.setCanceledOnTouchOutside(true);
							dialogWV.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
           	 		
							// A load failure is only logged, and the dialog is still shown.
							try {  
			           	 		acWV.loadUrl(url);  
			           	 	} catch (Exception e){
			           	 		Log.e("i7c_mainv2", "error loading banner :: " + e);
			           	 	}
							dialogWV.show();
						}else{
							// Matched with contains, so a query string may follow. The first "msg"
							// parameter is URL-decoded as UTF-8; a query
							// x=1&msg=Gracias%20por%20registrarte gives "Gracias por registrarte".
							// An empty or absent msg shows nothing and the page stays put, because
							// true is returned either way.
							if (url.contains("http://portal.example/html/msg.php")){
								List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
							    String msg_val = "";
							    for (NameValuePair param : params) {
							        if (param.getName().equalsIgnoreCase("msg")){
							    		msg_val =  param.getValue();
							    		break;
							    	}
							    }
						    	if (msg_val != null && !msg_val.equalsIgnoreCase("")){
						    		AlertDialog.Builder builder = new AlertDialog.Builder(WebViewLayoutMain.this);
						    		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialogInterface, int i) {
							                dialogInterface.dismiss();
							                finish();
							            } 
						    		});
						    		builder.setMessage(msg_val);
						    		builder.setTitle("Registro exitoso");
						    		AlertDialog dialog = builder.create();
						    		// Neither back nor an outside touch closes this alert, so Ok
						    		// is the only way out, and it also finishes the activity.
						    		dialog.setCancelable(false);						    		
						    		dialog.setCanceledOnTouchOutside(false);
						    		dialog.show();
						    	}
						    	return true;
							}	   
							view.loadUrl(url); 
						}
				        return true;
				    }
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
				if (!url.contains("http"))
					url = "http://" + url;
				wvl_main.loadUrl(url);
		}
		TextView wvlBackBtn = (TextView) findViewById(R.id.wvlBtnBack); 
		// wvlBackBtnOCL is built by a field initializer, so it already exists when onCreate runs;
		// the header button finishes the activity without walking WebView history.
		wvlBackBtn.setOnClickListener(wvlBackBtnOCL);
		setStyle();
	}
	
		private void setStyle(){
			TextView wvlBackBtn = (TextView) findViewById(R.id.wvlBtnBack);
			wvlBackBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Light.ttf"),Typeface.BOLD);
		}
	
	 @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	  }
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; with no history, or no WebView set up, the
		// activity finishes and the event still goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvl_main!=null && wvl_main.canGoBack()) {
	        wvl_main.goBack();
	        return true;
	    }
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	        finish();
	    }	
	    return super.onKeyDown(keyCode, event);
	}
	
	private OnClickListener wvlBackBtnOCL = new OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	}; 
}
