/*
 * Logs a user into Facebook with read permissions, saves the access token in private
 * SharedPreferences, and posts an Anuncio through a feed dialog. A post asked for while no session
 * is open first stores the anuncio and sets inPublish, then opens a session. sessionCallback
 * receives the opened session, saves it, and calls postAnuncioOnWall again, which now shows the
 * dialog. The context must be an Activity for login and the dialog, and the hosting Activity (cast
 * to I7C_mainV2) must forward its onActivityResult here for a login to finish.
 */
package app.briratec.v2.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.interfaces.FacebookCallbacks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FacebookService {

    private static final String TAG_FS = "facebook_service";

    private Context context;
    private Anuncio anuncio;

    private Session facebookSession;
    private SharedPreferences preferences;
    private FacebookCallbacks facebookCallbacks;
    //NOTE: solo lectura : basic_info,user_about_me

    private List<String> read_permissions = Arrays.asList("basic_info", "user_about_me");
    /**
     * True while a post waits for a login to finish. postAnuncioOnWall sets it, and the dialog
     * listener or a failed login clears it. While it is true, an opened session triggers the post
     * instead of onFacebookLoggedIn.
     */
    private boolean inPublish = false;


    public FacebookService(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("FACEBOOK_LOGIN_DETAILS",Context.MODE_PRIVATE);
    }

    public void openSession(){
        // The flag is written by storeSession, so a saved token is reused without showing the
        // login screen again.
        if (preferences.getBoolean("facebook_registered",false)){
            openSessionFromStored(preferences);
        }else {
            // OpenRequest takes an Activity, so a non-Activity context throws ClassCastException
            // here.
            Session.OpenRequest openRequest = new Session.OpenRequest((Activity) context);
            openRequest.setPermissions(read_permissions);
            openRequest.setCallback(sessionCallback);
            facebookSession = new Session(context);
            // The session is made active before it opens because onActivityResult and the feed
            // dialog read Session.getActiveSession() rather than facebookSession.
            Session.setActiveSession(facebookSession);
            facebookSession.openForRead(openRequest);
        }
    }

    private void openSessionFromStored(SharedPreferences prefs){
        String token = prefs.getString("facebook_token", "");
        // The expiry is kept as a string of epoch milliseconds, written by storeSession, and
        // parsed back here.
        long exp_time = Long.parseLong(prefs.getString("facebook_expiration_time", "0"));

        AccessToken accessToken = AccessToken.createFromExistingAccessToken(
                token,
                new Date(exp_time),
                null,
                AccessTokenSource.CLIENT_TOKEN,
                read_permissions);

        // facebookSession is not assigned here; it stays as it was until sessionCallback receives
        // the opened session.
        Session.openActiveSessionWithAccessToken(getContext(), accessToken, sessionCallback);

    }

    private void storeSession(Session session, SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("facebook_registered",true);
        editor.putString("facebook_token", session.getAccessToken());
        // Saved as text so openSessionFromStored can read it with getString and Long.parseLong.
        editor.putString("facebook_expiration_time", Long.toString(session.getExpirationDate().getTime()));
        editor.commit();
    }

    public void postAnuncioOnWall(Anuncio anuncio){

        this.anuncio = anuncio;
        inPublish = true;

        // There are three cases: no session, a session that is no longer open (dropped and
        // reopened), or an open session (dialog shown). In the first two, the post resumes from
        // sessionCallback because anuncio and inPublish are already set.
        if (facebookSession == null){
            openSession();
        }else if (!facebookSession.isOpened()){
            facebookSession = null;
            openSession();
        }else {


            Bundle params = new Bundle();
            params.putString("name", "Anuncio: " + anuncio.getTitulo());
            params.putString("link", anuncio.getLinkAnuncio());
            params.putString("description", "Anuncio #" + anuncio.getId());
            String picture = anuncio.getArchivo();
            params.putString("picture", picture);
            // The caption gets the same archivo value as the picture.
            params.putString("caption", picture);

            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
                    Session.getActiveSession(),
                    params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle bundle, FacebookException e) {

                            // Only a non-null post_id counts as published. A bundle without one,
                            // when the exception is null, shows no toast.
                            if (bundle != null && bundle.containsKey("post_id") && bundle.get("post_id")!=null) {
                                Toast.makeText(getContext(), "Anuncio publicado", Toast.LENGTH_LONG).show();
                            } else if (e != null) {
                                Toast.makeText(getContext(), "Error al publicar anuncio.", Toast.LENGTH_LONG).show();
                                Log.e(TAG_FS,"Error al publicar anuncio :: " + e);
                            }

                            // Cleared on every outcome, so a later session callback does not post
                            // the same anuncio again.
                            inPublish = false;
                        }
                    }).build();

            feedDialog.show();
        }
    }


    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {


        @Override
        public void call(Session session, SessionState sessionState, Exception e) {

            if (session != null && session.isOpened()){
                facebookSession = session;
                storeSession(session,preferences);

                // This re-enters postAnuncioOnWall, which now finds facebookSession open and shows
                // the feed dialog.
                if (inPublish && anuncio != null){
                    postAnuncioOnWall(anuncio);
                }

                // A login started by a post does not report onFacebookLoggedIn; only a plain
                // openSession does.
                if (!inPublish && facebookCallbacks != null){
                    facebookCallbacks.onFacebookLoggedIn();
                }

            }else if (e != null){
                // A login that fails or is cancelled drops the pending post.
                inPublish = false;
                Log.e(TAG_FS,"FacebookService exception :: " + e);
            }
        }
    };

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Activity getActivity(){
        return  (Activity)context;
    }

    public Session getFacebookSession() {
        return facebookSession;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Needs an active session, which openSession sets, and a context that is an I7C_mainV2.
        Session.getActiveSession().onActivityResult((I7C_mainV2)getContext(), requestCode, resultCode, data);
    }

    public FacebookCallbacks getFacebookCallbacks() {
        return facebookCallbacks;
    }

    public void setFacebookCallbacks(FacebookCallbacks facebookCallbacks) {
        this.facebookCallbacks = facebookCallbacks;
    }

    public void getUserData(){
        // Uses facebookSession, so call it after a login has opened one. The GraphUser arrives
        // asynchronously through onFacebookGetUser, and the Response carries any error.
        Request.newMeRequest(facebookSession, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser graphUser, Response response) {
                if (facebookCallbacks != null){
                    facebookCallbacks.onFacebookGetUser(graphUser);
                }
            }
        }).executeAsync();
    }

    public void removeSessionFacebook(){
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing the flag makes the next openSession show the login screen instead of reusing a
        // token.
        editor.putBoolean("facebook_registered",false);
        editor.remove("facebook_token");
        editor.remove("facebook_expiration_time");
        editor.commit();
        // With a stored login no session may have been opened yet in this instance.
        if (facebookSession != null){
            facebookSession.closeAndClearTokenInformation();
        }
        facebookSession = null;

        if (facebookCallbacks != null){
            facebookCallbacks.onFacebookLoggedOut();
        }
    }

    /**
     * Reports only the stored flag, not whether a session is open right now.
     */
    public boolean hasSessionStored(){
        return preferences.getBoolean("facebook_registered",false);
    }

}
