/*
 * Hosts the user's own-ads screens in one ViewFlipper that switches between a home list, a
 * single-ad detail and an add/edit form, and is the callback target for all three. The child views
 * report actions here (select, create, edit, delete, republish, media changes). This class then
 * picks which flipper child to show, checks connectivity, and sends delete or republish requests.
 * The parsed results of those requests come back through two listener fields that toast the
 * outcome and reload the list. The user must be set with setUser before setupView or the request
 * paths, which read it. Back navigation depends on the displayed child and on the parent view the
 * add form reports.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.ResultDeleteAdRequest;
import app.briratec.datamodels.ResultRepublishAdRequest;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
public class MyAdsView extends RelativeLayout
        implements MainClassMethods, MyAdsSectionCallbacks {

    // Parent id meaning there is no flipper child to return to. showAddAdView passes it to
    // onCreateNewAd, so backing out of that form reaches the last branch in onBackPressed and
    // leaves through showParentFragment instead of calling setDisplayedChild(-1).
    public static final int MAV_ID_VIEW = -1;

    private UserV2 user = null;
    // Set when onNewMedia gets a non-null ad, and cleared by onBackPressed the first time it is
    // used. A form rebuilt from saved state therefore returns to a reloaded home list rather than
    // flipping to another child.
    private boolean fromSavedState = false;

    // Its child indexes are the MAV_ID_VIEW constants of MyAdsHomeView, IndividualMyAdViewV2 and
    // AddAdViewV2, which every setDisplayedChild call and the onBackPressed switch rely on.
    private ViewFlipper mainContainer = null;

    public MyAdsView(Context context) {
        super(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's own params are not applied and the project
        // root params given to addView are used instead.
        View root_view = li.inflate(R.layout.my_ads_view, null);

        addView(root_view, ProjectUtils.getProjectRootLP(context));

        // findViewById searches this view's children, so this lookup only works after root_view
        // has been added.
        mainContainer = (ViewFlipper) findViewById(R.id.mav_vfContainer);

        // Registers this view as the action listener of all three children, which are found in the
        // same inflated tree; this must follow addView.
        getMyAdsHomeView().setActionsListener(this);
        getIndividualMyAdView().setActionsListener(this);
        getAddAdView().setActionsListener(this);

        // Both header back buttons route to onBackPressed, so they follow the same navigation rule
        // as the system back key.
        findViewById(R.id.imav_BtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.aav_BtnBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setStyle();
    }

    public void setStyle() {
    }

    // Looked up on every call rather than cached; findViewById returns null if the id is absent,
    // which the form delegates below check for.
    private MyAdsHomeView getMyAdsHomeView() {
        return (MyAdsHomeView) findViewById(R.id.mav_myAdsHomeView);
    }

    private IndividualMyAdViewV2 getIndividualMyAdView() {
        return (IndividualMyAdViewV2) findViewById(R.id.mav_individualMyAdView);
    }

    private AddAdViewV2 getAddAdView() {
        return (AddAdViewV2) findViewById(R.id.mav_addAdView);
    }

    public void showAddAdView() {
        // Opens the form with MAV_ID_VIEW as its parent, so backing out of it leaves the whole
        // section.
        if (checkUser()) onCreateNewAd(MAV_ID_VIEW);
    }

    // Loads the home list for the current user and shows it; delete, republish and some back
    // actions also use it as their reload step.
    public void setupView() {
        if (checkUser()) {
            getMyAdsHomeView().initLayout(user);
            mainContainer.setDisplayedChild(MyAdsHomeView.MAV_ID_VIEW);
        }
    }

    // Returns false only when no user is set and the device is online, after switching to the
    // classifieds fragment; offline with no user it returns true.
    private boolean checkUser() {
        boolean ok = true;
        if (user == null && AppUtils.isInternetEnabled(getContext())) {
            getMainClass().showClasificadosViewFragment(true);
            ok = false;
        }
        return ok;
    }

    public UserV2 getUser() {
        return user;
    }

    public void setUser(UserV2 user) {
        this.user = user;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showAnuncioCanceladoDialog(final Anuncio anuncio) {
        // Full-screen dialog without a title for a cancelled ad, holding a delete button and a
        // WebView that shows the cancellation notice.
        final Dialog acDialog = new Dialog(getContext());
        acDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        acDialog.setContentView(R.layout.anuncio_cancelado);
        acDialog.getWindow().getDecorView().setBackgroundColor(getContext()
                .getResources().getColor(R.color.info7_bcg_color));

        Button acBtnDelete = (Button) acDialog.findViewById(R.id.ac_deleteAd);
        acBtnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete goes through the same confirmation flow as from the list; this dialog
                // closes as soon as that confirmation is raised.
                onDeleteAd(anuncio);
                acDialog.dismiss();
            }
        });

        WebView acWV = (WebView) acDialog.findViewById(R.id.ac_WV);
        acWV.getSettings().setJavaScriptEnabled(true);

        acWV.setHorizontalScrollBarEnabled(false);
        acWV.setVerticalScrollBarEnabled(false);
        // Every link tap is handled here and returns true, so the WebView never follows a link on
        // its own. The first matched address opens a mail to the classifieds, and the second is
        // loaded into this WebView explicitly. Any other address goes to an external ACTION_VIEW
        // activity.
        acWV.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equalsIgnoreCase("http://portal.example/urlFicticio_error404inminente_movil")) {
                    AppUtils.sendMailToClasificados(getContext());
                } else if (url.equalsIgnoreCase("http://portal.example/clasificados/anuncios_prohibidos.php")) {
                    view.loadUrl(url);
                } else {
                    Intent otherWV = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(otherWV);
                }
                return true;
            }
        });

        acDialog.setCancelable(true);
        acDialog.setCanceledOnTouchOutside(true);

        // Applied after setContentView so the dialog window stretches to the whole screen.
        acDialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);

        // An exception from loadUrl is only logged, and the dialog is still shown afterwards.
        try {
            acWV.loadUrl("http://portal.example/html/aviso_cancelacion_movil.php");
        } catch (Exception e) {
            Log.e("i7c_mainv2", "Error loading anuncio cancelado:: " + e);
        }

        acDialog.show();
    }

    // Used for a cancelled ad when there is no connection: a title and message with no actions, in
    // place of the WebView dialog.
    private void showAnuncioCanceladoAlert() {
        AlertDialog acAlertDialog = new AlertDialog.Builder(getContext()).create();
        acAlertDialog.setMessage(getContext().getResources()
                .getText(R.string.canceled_ad_dialog_msg));
        acAlertDialog.setTitle(R.string.canceled_ad_dialog_title);
        acAlertDialog.show();
    }

    /* BEGIN AddAdView */
    public Anuncio getNewAd() {
        // These form accessors forward the draft state (ad, media file path, gallery, category) to
        // and from AddAdViewV2. When the form view is absent, each falls back to null, an empty
        // string or an empty list.
        Anuncio ret = null;
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) ret = addAdView.getNewAd();
        return ret;
    }

    public void setNewAd(Anuncio newAd) {
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) addAdView.setNewAd(newAd);
    }

    public String getNewMediaFilePath() {
        String ret = "";
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) ret = addAdView.getNewMediaFilePath();
        return ret;
    }

    public void setNewMediaFilePath(String newMediaFilePath) {
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) addAdView.setNewMediaFilePath(newMediaFilePath);
    }

    public ArrayList<Media> getGalleryMediaSource() {
        ArrayList<Media> ret = new ArrayList<>();
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) ret = addAdView.getGalleryMediaSource();
        return ret;
    }

    public void setGalleryMediaSource(ArrayList<Media> galleryMediaSource) {
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) addAdView.setGalleryMediaSource(galleryMediaSource);
    }

    public Categoria getClasificacion() {
        Categoria ret = null;
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) ret = addAdView.getClasificacion();
        return ret;
    }

    public void setClasificacion(Categoria clasificacion) {
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) addAdView.setClasificacion(clasificacion);
    }

    /* END AddAdView */

    public void onNewMedia(String type, Anuncio anuncio) {
        // A non-null ad means the form is being rebuilt from saved state, so a later back press
        // reloads the home list.
        if (anuncio != null) fromSavedState = true;
        AddAdViewV2 addAdView = getAddAdView();
        if (addAdView != null) {
            // The form gets the current user before it handles the saved media. The flipper
            // switches to the form even if the form view was not found.
            addAdView.setUser(user);
            addAdView.OnMediaSaved(type, anuncio);
        }
        mainContainer.setDisplayedChild(AddAdViewV2.MAV_ID_VIEW);
    }

    @Override
    public I7C_mainV2 getMainClass() {
        // Requires the hosting context to be an I7C_mainV2; any other context throws
        // ClassCastException here.
        return (I7C_mainV2) getContext();
    }

    @Override
    public void onBackPressed() {
        if (mainContainer != null) {
            switch (mainContainer.getDisplayedChild()) {
                case IndividualMyAdViewV2.MAV_ID_VIEW:
                    // Detail view returns home, and reloads through setupView only when the main
                    // class flags the list for an update.
                    if (getMainClass().isFlagUpdateMyAds()) {
                        setupView();
                    } else {
                        mainContainer.setDisplayedChild(MyAdsHomeView.MAV_ID_VIEW);
                    }
                    break;
                case AddAdViewV2.MAV_ID_VIEW:
                    // A section above 0 means the form has an inner step to go back to, so the
                    // form handles the press itself.
                    if (getAddAdView().getDisplayedSection() > 0) {
                        getAddAdView().onBackPressed();
                    } else {
                        // Chooses by the parent id the form reports. With fromSavedState true and
                        // a parent equal to the form's own id, the flag is cleared and home is
                        // reloaded. A parent of MyAdsHomeView.MAV_ID_VIEW just flips back to home.
                        // MAV_ID_VIEW (-1) leaves the section.
                        int parentMAVIdView = getAddAdView().getParentMAVIdView();

                        if (parentMAVIdView == AddAdViewV2.MAV_ID_VIEW && fromSavedState) {
                            fromSavedState = false;
                            setupView();
                        } else if (parentMAVIdView != MAV_ID_VIEW) {
                            mainContainer.setDisplayedChild(parentMAVIdView);
                        } else {
                            getMainClass().showParentFragment();
                        }
                    }
                    break;
                // The home list, or any other child, leaves the section.
                default:
                    getMainClass().showParentFragment();
                    break;
            }
        } else {
            getMainClass().showParentFragment();
        }
    }

    /* BEGIN MyAds Actions Listener */
    @Override
    public void onAnuncioSelected(Anuncio anuncio, int position) {
        // status 99 marks a cancelled ad
        if (anuncio.getStatus() != 99) {
            // Ads that are not cancelled open in the detail view with the full category list from
            // the data provider. Cancelled ads get the WebView dialog when online and the plain
            // alert when offline.
            List<Categoria> categorias = getMainClass().getDataProvider().getListCategorias();
            getIndividualMyAdView().setView(anuncio, categorias);
            mainContainer.setDisplayedChild(IndividualMyAdViewV2.MAV_ID_VIEW);
        } else if (AppUtils.isInternetEnabled(getContext())) {
            showAnuncioCanceladoDialog(anuncio);
        } else {
            showAnuncioCanceladoAlert();
        }

    }

    @Override
    public void onCreateNewAd(int mavIdView) {
        // When offline this does nothing and shows no message, unlike edit and delete, which toast
        // a connection error.
        if (AppUtils.isInternetEnabled(getContext())) {
            // A null ad starts an empty form, and mavIdView is kept as the view to return to on
            // back.
            getAddAdView().initLayout(user, null, mavIdView);
            mainContainer.setDisplayedChild(AddAdViewV2.MAV_ID_VIEW);
        }
    }

    @Override
    public void onEditAd(Anuncio anuncio, int mavIdView) {
        // ads in category 20 can't be edited
        if (anuncio.getIdCategoria() == 20) {
            AlertDialog.Builder abBadCategory = new AlertDialog.Builder(getContext());
            abBadCategory.setTitle(R.string.mav_edit_ad_title);
            abBadCategory.setMessage(R.string.mav_bad_category);
            abBadCategory.setNeutralButton(R.string.answerOk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            abBadCategory.show();
        } else if (!AppUtils.isInternetEnabled(getContext())) {
            Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
        } else {
            // Same form as for a new ad, loaded with the existing ad so it can be edited.
            getAddAdView().initLayout(user, anuncio, mavIdView);
            mainContainer.setDisplayedChild(AddAdViewV2.MAV_ID_VIEW);
        }
    }

    @Override
    public void onDeleteAd(final Anuncio anuncio) {
        if (!AppUtils.isInternetEnabled(getContext())) {
            Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
        } else if (anuncio != null && anuncio.getId() > 0) {
            AlertDialog.Builder deleteAlertBuilder = new AlertDialog.Builder(getContext());
            // The title goes into the confirmation text with a leading space and quotes, or
            // nothing when it is empty. A title Bici gives a space followed by "Bici", and an
            // empty title leaves the message without a name.
            String s = anuncio.getTitulo().equalsIgnoreCase("") ?
                    "" : " \"" + anuncio.getTitulo() + "\"";
            deleteAlertBuilder.setMessage(getResources().getString(R.string.mav_ask_delete_ad, s));
            deleteAlertBuilder.setNegativeButton(R.string.answerNo,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
            deleteAlertBuilder.setPositiveButton(R.string.answerYes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Parameters carry the user's name and password plus the ad id, so
                            // user must be set when the confirmation is accepted.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("movil", "1");
                            params.put("movil_username", user.getUsername());
                            params.put("movil_password", user.getPassword());
                            params.put("idAnuncio", Integer.toString(anuncio.getId()));

                            I7C_RequestHandler deleteAdRH = new I7C_RequestHandler(getContext()) {
                                @Override
                                public Object resultAsyncHandler(ResponseRequestHandler response) {
                                    // Builds the result object for the listener. code stays -1
                                    // when there is no JSON body or parsing fails. message is read
                                    // only for estatus 200, so any other code reaches the listener
                                    // with an empty message.
                                    JSONObject respObj = response.getResponseJsonObj();

                                    int code = -1;
                                    String message = "";

                                    if (respObj != null) {
                                        try {
                                            code = Integer.parseInt(respObj.getString("estatus"));

                                            if (code == 200) {
                                                message = respObj.getString("message");
                                            }
                                        } catch (Exception e) {
                                            code = -1;
                                            message = "";

                                            Log.e("i7c_mainv2", "Error al parsear result al eliminar media :: "
                                                    + e.getMessage());
                                        }
                                    }

                                    ResultDeleteAdRequest rdar = new ResultDeleteAdRequest();
                                    rdar.setCode(code);
                                    rdar.setMessage(message);

                                    return rdar;
                                }
                            };
                            // The result goes to deleteAdORCL, with a message dialog shown that is
                            // set not to be cancelable.
                            deleteAdRH.setOnRequestCompleteListener(deleteAdORCL);
                            deleteAdRH.setShowMessageCancelable(false);
                            deleteAdRH.setShowMessageDialog(true);
                            deleteAdRH.deleteAd(params);
                            dialogInterface.dismiss();
                        }
                    });
            deleteAlertBuilder.create().show();
        }
    }

    // Shared listener for every delete request. A code of 200 toasts the server message, or a
    // default success text when that message is empty. Any other code, including -1 from a failed
    // parse, goes to requestFailed; for example, estatus 500 shows the delete error formatted with
    // 500.
    private I7C_RequestHandler.OnRequestCompleteListener deleteAdORCL
            = new I7C_RequestHandler.OnRequestCompleteListener() {
        @Override
        public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int code,
                                     HashMap<String, String> params, WeakReference<View> viewRef) {
            ResultDeleteAdRequest rdar = (ResultDeleteAdRequest) response.getResult();

            int resCode = rdar.getCode();
            if (resCode == 200) {
                String message = rdar.getMessage();

                if (!message.equalsIgnoreCase("")) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.mav_ad_deleted_successful,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                requestFailed(resCode);
            }

            // Runs after both success and failure, so the home list is rebuilt after every
            // completed delete request.
            setupView();
        }

        @Override
        public void requestFailed(int code) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.mav_ad_deleted_error, code),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onPublishing() {
        // While an ad is being published the flipper returns to the home list, and onPublished
        // refreshes it later.
        mainContainer.setDisplayedChild(MyAdsHomeView.MAV_ID_VIEW);
    }

    public void onPublished() {

        // Refreshes only when the home list is the visible child, so a publish that finishes while
        // another child is shown does not rebuild that screen.
        if (mainContainer != null && mainContainer.getDisplayedChild() == MyAdsHomeView.MAV_ID_VIEW) {
            getMyAdsHomeView().initLayout(user);
        }
    }

    @Override
    public void onMediaDeleted(Media media) {
        // Removes the media from both the list and the detail view so neither keeps the deleted
        // photo; each step is skipped if its view is not found.
        MyAdsHomeView mahv = getMyAdsHomeView();

        if (mahv != null) {
            mahv.deletePhotoFromAd(media);
        }

        IndividualMyAdViewV2 imav = getIndividualMyAdView();

        if (imav != null) {
            imav.deletePhotoFromAd(media);
        }
    }

    @Override
    public void onRepublishAd(Anuncio anuncio, int mavIdView) {
        int adStatus = anuncio.getStatus();

        // only ads with status 7 can be republished
        if (adStatus != 7) {
            Toast.makeText(getContext(), R.string.mav_no_valid_republish,
                    Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isInternetEnabled(getContext())) {
            Toast.makeText(getContext(), R.string.error_connection, Toast.LENGTH_LONG).show();
        } else {
            // Same credentials and ad id as the delete request, sent through republishAd.
            HashMap<String, String> params = new HashMap<>();
            params.put("movil_username", user.getUsername());
            params.put("movil_password", user.getPassword());
            params.put("movil", "1");
            params.put("idAnuncio", Integer.toString(anuncio.getId()));

            I7C_RequestHandler republishRH = new I7C_RequestHandler(getContext()) {
                @Override
                public Object resultAsyncHandler(ResponseRequestHandler response) {
                    // Unlike delete, all three fields are read whatever the code is. If any one is
                    // missing, the catch resets all of them and code becomes -1.
                    JSONObject respObj = response.getResponseJsonObj();

                    int code = -1;
                    String message = "";
                    String republicado = "";

                    if (respObj != null) {
                        try {
                            code = Integer.parseInt(respObj.getString("estatus"));
                            message = respObj.getString("message");
                            republicado = respObj.getString("republicado");
                        } catch (Exception e) {
                            code = -1;
                            message = "";
                            republicado = "";

                            Log.e("i7c_mainv2", "Error al parsear result al eliminar media :: "
                                    + e.getMessage());
                        }
                    }

                    ResultRepublishAdRequest rrar = new ResultRepublishAdRequest();
                    rrar.setCode(code);
                    rrar.setMessage(message);
                    rrar.setRepublicado(republicado);

                    return rrar;
                }
            };
            // No cancelable setting is made here, unlike the delete request.
            republishRH.setOnRequestCompleteListener(republishAdORCL);
            republishRH.setShowMessageDialog(true);
            republishRH.republishAd(params);
        }
    }

    // Same outcome handling as deleteAdORCL, with republish texts; the republicado value is
    // carried in the result but not read here.
    private I7C_RequestHandler.OnRequestCompleteListener republishAdORCL
            = new I7C_RequestHandler.OnRequestCompleteListener() {
        @Override
        public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int code,
                                     HashMap<String, String> params, WeakReference<View> viewRef) {
            ResultRepublishAdRequest rrar = (ResultRepublishAdRequest) response.getResult();

            int resCode = rrar.getCode();
            if (resCode == 200) {
                String message = rrar.getMessage();

                if (!message.equalsIgnoreCase("")) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.mav_republish_successful,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                requestFailed(resCode);
            }
            // Runs after both success and failure, so the home list is rebuilt after every
            // completed republish request.
            setupView();
        }

        @Override
        public void requestFailed(int code) {
            Toast.makeText(getContext(),
                    getResources().getString(R.string.mav_ad_republish_error, code),
                    Toast.LENGTH_LONG).show();
        }
    };
    /* END MyAds Actions Listener */
}
