/*
 * Settings screen that shows the connection state of three accounts (the app user, Facebook and
 * Twitter), each with a checkbox that logs in or out. setView refreshes all three sections. Logins
 * and logouts go through the host's services, and this view registers itself as the callback
 * target beforehand. When a callback arrives, the view clears that registration and reruns the
 * matching check method to redraw its section. The Twitter profile is loaded in an AsyncTask, and
 * the Facebook user data arrives through onFacebookGetUser. The host Context must be an
 * I7C_mainV2.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.fragments.ConfigurationViewFragment;
import app.briratec.v2.interfaces.FacebookCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.TwitterCallbacks;
import app.briratec.v2.interfaces.UserSessionCallbacks;
import app.briratec.v2.services.FacebookService;
import app.briratec.v2.services.TwitterService;
import app.briratec.v2.utils.ProjectUtils;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;

import twitter4j.User;

public class ConfigurationView extends RelativeLayout implements MainClassMethods, UserSessionCallbacks,
		TwitterCallbacks, FacebookCallbacks{

	
	

	/**
	 * setStyle runs inside initView and reads the host's typefaces, so the Context must already be
	 * a fully set-up I7C_mainV2 when the view is built.
	 */
	public ConfigurationView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		LayoutInflater li = LayoutInflater.from(context);
		View root_view = li.inflate(R.layout.configuration_view, this, false);
		addView(root_view, ProjectUtils.getProjectRootLP(context));

		
		// The back button uses the same path as the hardware back key, showParentFragment.
		findViewById(R.id.cnfvBtnBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		setStyle();
	}

	
	private void setStyle(){
		// Assumes the host's typeface array has at least one entry.
		Typeface[] tfs = getMainClass().tfs;
		
		TextView header = (TextView) findViewById(R.id.cnfvHeaderText);
		// The header keeps the default family in bold, while the back button uses the host's first
		// typeface in bold.
		header.setTypeface(null, Typeface.BOLD);
		
		TextView btnBack = (TextView) findViewById(R.id.cnfvBtnBack);
		btnBack.setTypeface(tfs[0], Typeface.BOLD);
	}
	

	
	/**
	 * Redraws the app-user, Facebook and Twitter sections in that order; it can be called again to
	 * refresh the whole screen.
	 */
	public void setView(){
		
		
		/** user data */
		UserV2 user = getMainClass().getDataProvider().getUser();
		
		/** user INFO7 */
			checkUserInfo7(user);
		
		/** user facebook */
			checkUserFacebook();
			
		
		/** user twitter */
			checkUserTwitter();
		
	}
	
	
	
	/**
	 * A null user means not connected: the name shows the not-connected label and the box is
	 * unchecked.
	 */
	private void checkUserInfo7(final UserV2 user){
		TextView userName = (TextView) findViewById(R.id.cnfv_info7_name);
		userName.setText((user != null)? "Usuario: "+user.getUsername(): getResources().getString(R.string.cnfv_not_connectet_lbl) );
		
		CheckBox cb_info7 = (CheckBox) findViewById(R.id.cnfv_info7_account); 
		// The listener is removed before setChecked and attached again afterwards, so setting the
		// state from code does not trigger a login or logout. The same pattern is used for the
		// Twitter and Facebook boxes.
		cb_info7.setOnCheckedChangeListener(null);
		cb_info7.setChecked((user != null));
		cb_info7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box opens the login window through onUserLogin(true). The label is
				// redrawn later, when the host calls onUserLoggedIn or onUserLoggedOut.
				if(isChecked){
					onUserLogin(true);
				}
				else{
					onUserLogout();
				}
				
			}
		});
		
	}
	
	
	
	

	
	
	
	/**
	 * A session that is not open but has a stored non-empty token is restarted with initTwitter,
	 * and the session state is read again. The final value of logged decides both the section
	 * content and the box state.
	 */
	private void checkUserTwitter(){
		
		TwitterService tService = getMainClass().getTwitterService();
		boolean logged = tService.isSessionOpened();
		
		if(!logged){
			String token = tService.getTwitterToken();
			if (token != null && !token.equalsIgnoreCase("")) {
				tService.initTwitter();
				logged = tService.isSessionOpened();
			}
		}
		
		
		if(logged){
			
			// Shows the spinner, fetches the profile and the larger avatar off the main thread,
			// and then shows the name and picture. Any failure leaves the name blank and the
			// picture empty.
			new AsyncTask<Void, Integer, String>() {
				// Written in doInBackground and read in onPostExecute, which runs after it on the
				// main thread.
				Bitmap imageUser = null;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					findViewById(R.id.cnfv_twitter_loading).setVisibility(View.VISIBLE);
					findViewById(R.id.cnfv_twitter_user_cont).setVisibility(View.GONE);
				}
				
				@Override
				protected String doInBackground(Void... arg0) {
					String ret = "";
					
					try {
						TwitterService tService = getMainClass().getTwitterService();	
						User twitterUser = tService.getUserProfile();
						
						String profileImageURL = twitterUser.getBiggerProfileImageURL();						
						imageUser = AppUtils.getBitmapFromURL(profileImageURL);
						
						ret = tService.getScreenName();
						
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error en CheckUserTwitter :: "+e.getMessage());
					}
					return ret;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					
					findViewById(R.id.cnfv_twitter_loading).setVisibility(View.GONE);
					findViewById(R.id.cnfv_twitter_user_cont).setVisibility(View.VISIBLE);
					
					
					TextView t_name = (TextView) findViewById(R.id.cnfv_twitter_name);
					// An empty screen name shows nothing; for example, "abc" becomes "Usuario:
					// @abc".
					t_name.setText((result.equalsIgnoreCase(""))? "": "Usuario: @"+result );
					
					ImageView profilePicture = (ImageView) findViewById(R.id.cnfv_twitter_profile_picture);
					profilePicture.setImageBitmap(imageUser);
					
				}
				
			}.execute();
			
			
		}
		else{
			// When not logged in, the section shows the not-connected label with no picture and no
			// spinner.
			TextView t_name = (TextView) findViewById(R.id.cnfv_twitter_name);
			t_name.setText(getResources().getString(R.string.cnfv_not_connectet_lbl) );
			
			ImageView profilePicture = (ImageView) findViewById(R.id.cnfv_twitter_profile_picture);
			profilePicture.setImageBitmap(null);
			
			findViewById(R.id.cnfv_twitter_loading).setVisibility(View.GONE);
			findViewById(R.id.cnfv_twitter_user_cont).setVisibility(View.VISIBLE);
		}
		
		
		CheckBox cb_twitter = (CheckBox) findViewById(R.id.cnfv_twitter_account); 
		cb_twitter.setOnCheckedChangeListener(null);
		cb_twitter.setChecked(logged);
		cb_twitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without internet, only a toast appears and the service is not called.
				if(!AppUtils.isInternetEnabled(getContext())){
					Toast.makeText(getContext(), R.string.error_no_internet, Toast.LENGTH_LONG).show();
				}
				else if(isChecked){
					onTwitterLogin();
				}
				else{
					onTwitterLogout();
				}
				
			}
		});
		
	}
	
	
	/**
	 * Handles three cases. An open session fetches the user data, which arrives in
	 * onFacebookGetUser. A stored session is reopened through onFacebookLogin, and
	 * onFacebookLoggedIn then reruns this method. Otherwise the section shows the not-connected
	 * label and hides the picture.
	 */
	private void checkUserFacebook(){
		
		FacebookService fService = getMainClass().getFacebookService();
		Session fSession = fService.getFacebookSession();
		
		
		if(fSession != null && fSession.isOpened()){
			findViewById(R.id.cnfv_facebook_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.cnfv_facebook_user_cont).setVisibility(View.GONE);
			
			fService.setFacebookCallbacks(this);
			fService.getUserData();
		}
		else if(fService.hasSessionStored()){
			findViewById(R.id.cnfv_facebook_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.cnfv_facebook_user_cont).setVisibility(View.GONE);
			
			fService.setFacebookCallbacks(this);
			onFacebookLogin();
		}
		else{
			findViewById(R.id.cnfv_facebook_loading).setVisibility(View.GONE);
			findViewById(R.id.cnfv_facebook_user_cont).setVisibility(View.VISIBLE);
			
			TextView t_name = (TextView) findViewById(R.id.cnfv_facebook_name);
			t_name.setText(getResources().getString(R.string.cnfv_not_connectet_lbl) );
			
			ProfilePictureView profilePicture = (ProfilePictureView) findViewById(R.id.cnfv_facebook_profile_picture);
			profilePicture.setVisibility(View.GONE);
			profilePicture.setProfileId("");
		}
		
		CheckBox cb_facebook = (CheckBox) findViewById(R.id.cnfv_facebook_account); 
		cb_facebook.setOnCheckedChangeListener(null);
		// The box is checked only when a session is open right now, so a stored session shows an
		// unchecked box while it is being reopened.
		cb_facebook.setChecked((fSession != null && fSession.isOpened()));
		cb_facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!AppUtils.isInternetEnabled(getContext())){
					Toast.makeText(getContext(), R.string.error_no_internet, Toast.LENGTH_LONG).show();
				}
				else if(isChecked){
					onFacebookLogin();
				}
				else{
					onFacebookLogout();
				}
				
			}
		});
		
	}
	

	
	
	/** interface methods */
	
	@Override
	public I7C_mainV2 getMainClass() {
		// Throws ClassCastException if the Context is not I7C_mainV2.
		return (I7C_mainV2) getContext();
	}

	/**
	 * This screen's fragment ID is recorded as the login view's parent before the call is passed
	 * to the host.
	 */
	@Override
	public void onUserLogin(boolean showLoginWindow) {
		// 7: configuration view as parent of the login view
		getMainClass().idParentToLoginView = ConfigurationViewFragment.ID;
		getMainClass().onUserLogin(showLoginWindow);
	}
	
	@Override
	public void onUserLogout() {
		getMainClass().onUserLogout();
	}


	@Override
	public void onUserLoggedIn(UserV2 user) {
		checkUserInfo7(user);		
	}

	@Override
	public void onUserLoggedOut() {
		checkUserInfo7(null);
	}



	/**
	 * Callbacks are registered before initTwitter so that the result reaches onTwitterLoggedIn;
	 * the spinner stays visible until then.
	 */
	@Override
	public void onTwitterLogin() {
		getMainClass().getTwitterService().setTwitterCallbacks(this);
		getMainClass().getTwitterService().initTwitter();
		
		findViewById(R.id.cnfv_twitter_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.cnfv_twitter_user_cont).setVisibility(View.GONE);
	}

	@Override
	public void onTwitterLoggedIn() {
		// The registration is cleared before redrawing. checkUserTwitter then reads the session
		// state again instead of relying on this callback.
		getMainClass().getTwitterService().setTwitterCallbacks(null);
		
		checkUserTwitter();	
		
	}

	@Override
	public void onTwitterLogout() {
		// This view registers first so that the removal is reported to onTwitterLoggedOut.
		getMainClass().getTwitterService().setTwitterCallbacks(this);
		getMainClass().getTwitterService().removeTwitterSession();
	}

	@Override
	public void onTwitterLoggedOut() {
		getMainClass().getTwitterService().setTwitterCallbacks(null);
		
		checkUserTwitter();
	}
	
	

	
	
	@Override
	public void onFacebookLogin() {
		// This view registers before opening the session, so onFacebookLoggedIn or
		// onFacebookGetUser comes back here.
		getMainClass().getFacebookService().setFacebookCallbacks(this);
		getMainClass().getFacebookService().openSession();		
	}

	@Override
	public void onFacebookLogout() {
		getMainClass().getFacebookService().setFacebookCallbacks(this);
		getMainClass().getFacebookService().removeSessionFacebook();
	}

	@Override
	public void onFacebookLoggedIn() {
		getMainClass().getFacebookService().setFacebookCallbacks(null);
		
		checkUserFacebook();
	}

	@Override
	public void onFacebookLoggedOut() {
		getMainClass().getFacebookService().setFacebookCallbacks(null);
		
		checkUserFacebook();
	}

	@Override
	public void onFacebookGetUser(GraphUser user) {
		// A null user shows the not-connected label and hides the picture; otherwise the section
		// shows the first name and loads the picture by profile id.
		getMainClass().getFacebookService().setFacebookCallbacks(null);
		
		findViewById(R.id.cnfv_facebook_loading).setVisibility(View.GONE);
		findViewById(R.id.cnfv_facebook_user_cont).setVisibility(View.VISIBLE);
		
		TextView t_name = (TextView) findViewById(R.id.cnfv_facebook_name);
		t_name.setText((user == null)? getResources().getString(R.string.cnfv_not_connectet_lbl): "Usuario: "+user.getFirstName() );
		
		ProfilePictureView profilePicture = (ProfilePictureView) findViewById(R.id.cnfv_facebook_profile_picture);
		if(user != null){
			profilePicture.setVisibility(View.VISIBLE);
			profilePicture.setProfileId(user.getId());
		}
		else{
			profilePicture.setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Leaves this screen through the host, which shows the parent fragment.
		getMainClass().showParentFragment();
	}

}
