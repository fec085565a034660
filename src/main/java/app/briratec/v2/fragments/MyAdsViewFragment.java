/*
 * Manages one MyAdsView for adding ads and carries its in-progress data across activity
 * recreation. onSaveInstanceState copies the new ad, media file path, user, gallery list and
 * category out of the view into the Bundle. onViewStateRestored reads them back into fields and
 * sets fromSavedStateRestored. onActivityResult with a Context maps the request code to a media
 * type, pushes restored data into the view and resolves the media path. It then notifies the view
 * itself, or, when restoring, leaves that to onCreateView.
 */
package app.briratec.v2.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.briratec.I7CSectionFragment;
import app.briratec.I7C_mainV2;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.views.MyAdsView;

import java.util.ArrayList;

public class MyAdsViewFragment extends I7CSectionFragment {
    public static final String TAG = "tag_my_ads_view";
    public static final int ID = 4;

    /**
     * Set only when a saved Bundle was restored; it tells onCreateView and onActivityResult that
     * the media result belongs to a recreated screen, and onCreateView clears it after replaying.
     */
    private boolean fromSavedStateRestored = false;

    private UserV2 user;
    private boolean createNewAd = false;
    private Anuncio newAd = null;
    /**
     * Restored from the Bundle and held here until onActivityResult hands it to the view.
     */
    private String newMediaFilePath = "";
    private ArrayList<Media> itemsGallery = null;
    /**
     * "type_image", "type_video" or empty; set by onActivityResult and consumed by onCreateView on
     * the restore path.
     */
    private String typeRequest = "";
    private Categoria clasificacion = null;

    //VIEWS
    private MyAdsView myAdsView;

    public MyAdsViewFragment() {
        setIdView(ID);
    }

    public MyAdsViewFragment(UserV2 user) {
        setIdView(ID);

        setUser(user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(myAdsView == null) {
            myAdsView = new MyAdsView(getActivity());
        } else {
            ViewGroup parent = (ViewGroup) myAdsView.getParent();
            parent.removeView(myAdsView);
        }

        myAdsView.setUser(user);

        // Three exclusive outcomes, checked in order: a pending new-ad request opens the add form,
        // a restored state replays the media result, and otherwise a plain setup runs. createNewAd
        // wins even when a restore is pending, and fromSavedStateRestored then stays set.
        if(createNewAd) {
            createNewAd = false;

            myAdsView.showAddAdView();
        } else if (fromSavedStateRestored) {
            // The restore path passes the saved ad, while the non-restored path in
            // onActivityResult passes null.
            myAdsView.onNewMedia(typeRequest, newAd);
            typeRequest = "";

            fromSavedStateRestored = false;
        } else {
            myAdsView.setupView();
        }

        return myAdsView;
    }

    public UserV2 getUser() {
        return user;
    }

    public void setUser(UserV2 user) {
        this.user = user;
    }

    public boolean isCreateNewAd() {
        return createNewAd;
    }

    public void setCreateNewAd(boolean createNewAd) {
        this.createNewAd = createNewAd;
    }

    public Anuncio getNewAd() {
        return newAd;
    }

    public void setNewAd(Anuncio newAd) {
        this.newAd = newAd;
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        if(myAdsView != null) {
            myAdsView.onBackPressed();
            result = true;
        }

        return result;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Null on a first creation, so the fields keep their defaults.
        if (savedInstanceState != null) {
            fromSavedStateRestored = true;

            // Keys must match those written in onSaveInstanceState.
            newAd = savedInstanceState.getParcelable("newAd");
            newMediaFilePath = savedInstanceState.getString("newMediaFilePath");

            // Overwrites any user given to the constructor.
            user = savedInstanceState.getParcelable("user");

            itemsGallery = savedInstanceState.getParcelableArrayList("galleryMediaSource");

            clasificacion = savedInstanceState.getParcelable("clasificacion");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written if the view was never created.
        if(myAdsView != null) {
            Anuncio newAd = myAdsView.getNewAd();
            // An empty Anuncio is saved when the view has none, so a restore yields an empty ad
            // rather than null.
            if (newAd == null) {
                newAd = new Anuncio();
            }

            UserV2 user = myAdsView.getUser();

            ArrayList<Media> galleryMediaSource = myAdsView.getGalleryMediaSource();
            Categoria clasificacion = myAdsView.getClasificacion();

            outState.putParcelable("newAd", newAd);
            outState.putString("newMediaFilePath", myAdsView.getNewMediaFilePath());

            outState.putParcelable("user", user);

            outState.putParcelableArrayList("galleryMediaSource", galleryMediaSource);

            outState.putParcelable("clasificacion", clasificacion);
        }
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Example: CAMERA_PHOTO_CODE and SELECT_IMAGE_FILE_CODE both give "type_image", and any
        // unknown code clears typeRequest.
        switch (requestCode) {
            // image requests
            case I7C_mainV2.CAMERA_PHOTO_CODE:
            case I7C_mainV2.SELECT_IMAGE_FILE_CODE:
                typeRequest = "type_image";
                break;
            // video requests
            case I7C_mainV2.CAMERA_VIDEO_CODE:
            case I7C_mainV2.SELECT_VIDEO_FILE_CODE:
                typeRequest = "type_video";
                break;
            default:
                typeRequest = "";
                break;
        }

        if(myAdsView != null) {
            // Restored values fill only gaps in the view: the saved path is applied only when the
            // view's path is empty and the saved one is not, and gallery and category are applied
            // only when non-null.
            if(fromSavedStateRestored) {
                if(myAdsView.getNewMediaFilePath().equalsIgnoreCase("") &&
                        !newMediaFilePath.equalsIgnoreCase("")) {
                    myAdsView.setNewMediaFilePath(newMediaFilePath);
                }

                if(itemsGallery != null) {
                    myAdsView.setGalleryMediaSource(itemsGallery);
                }

                if(clasificacion != null) {
                    myAdsView.setClasificacion(clasificacion);
                }
            }

            // media picked from storage, or no file path known yet: resolve it from the returned URI
            if (requestCode == I7C_mainV2.SELECT_IMAGE_FILE_CODE || requestCode == I7C_mainV2.SELECT_VIDEO_FILE_CODE ||
                    myAdsView.getNewMediaFilePath().equalsIgnoreCase("")) {
                // Example: a CAMERA_PHOTO_CODE result whose path the view already holds skips this
                // lookup and keeps that path, while SELECT_IMAGE_FILE_CODE always replaces it with
                // the path resolved from data.
                String filePath = AppUtils.getRealPathFromURI(context, data.getData());
                myAdsView.setNewMediaFilePath(filePath);
            }

            // When restoring, the notification is left to onCreateView, which passes the restored
            // ad together with the typeRequest set above.
            if (!fromSavedStateRestored) {
                myAdsView.onNewMedia(typeRequest, null);
            }
        }
    }

    /**
     * No effect before the view exists.
     */
    public void onPublished() {
        if(myAdsView != null) {
            myAdsView.onPublished();
        }
    }

    /**
     * Only calls super; media results are processed by the overload that takes a Context.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
