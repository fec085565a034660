/*
 * Loads one Bitmap off the main thread and hands it to OnLoadImageCallback on the main thread. The
 * source is a drawable resource, a local path (decoded as an image or as a video thumbnail), or a
 * remote URL downloaded with a size limit. Each public load method sets its options, then calls
 * execute, so an AsyncTask instance serves a single load. If width and height were set, the result
 * is scaled to exactly that size, and a null result is reported as a failure.
 */
package app.briratec.v2.services;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import app.briratec.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class LoadImage extends AsyncTask<Void, Integer, Bitmap> {

    public static final String LOAD_IMAGE_TAG = "LoadImage";

    public interface OnLoadImageCallback{
        void OnImageLoaded(Bitmap bitmap);
        void OnImageDownloadFailed();
    }

    private Context context;
    private OnLoadImageCallback loadImageCallback;
    private String url_image;
    private ContentResolver contentResolver;
    private int width = 0;
    private int height = 0;
    private String type;
    /**
     * Markers passed to AppUtils.containsItemInArray to decide whether url_image is read locally
     * or downloaded.
     */
    private final String[] candidates_for_local_path = {"file://","content://","media","storage","sdcard"};
    private boolean flagFromResource = false;
    private int res;

    public LoadImage(Context context) {
        setContext(context);
    }

    public LoadImage(String url_image,Context context) {
        this.url_image = url_image;
        setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public OnLoadImageCallback getLoadImageCallback() {
        return loadImageCallback;
    }

    public void setLoadImageCallback(OnLoadImageCallback loadImageCallback) {
        this.loadImageCallback = loadImageCallback;
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void loadImage(){
        execute();
    }

    public void loadImageWithSize(int width, int height){
        this.width = width;
        this.height = height;
        // Both values must be non-zero for doInBackground to resize, and the decoded image is
        // stretched to exactly this size.
        execute();
    }

    public void loadThumbnailFromVideoFile(){
        // The type only matters for local paths; remote URLs ignore it.
        this.type = "type_video";
        execute();
    }

    public void loadBitmapFromResource(int res){
        flagFromResource = true;
        this.res = res;
        execute();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap img;
        if (flagFromResource){

            DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());
            // For example, densityDpi 160 gives 250, while 240 or 320 gives 450.
            int size = dm.densityDpi < 240 ? 250 : 450;

            img = AppUtils.getCorrectBitmapRes(getContext().getResources(),res,size);

        }else if (AppUtils.containsItemInArray(url_image, candidates_for_local_path, 0)){
            if ("type_video".equalsIgnoreCase(type)){
                img = AppUtils.getThumbnailFromVideo(url_image);
            }else {
                img = AppUtils.decodeScaledBitmapFromSdCard(url_image,473,356);
            }
        }else {
            img = getBitmapFromURL(url_image);
        }

        // The aspect ratio is not kept: an 800x600 image asked for at 200x200 comes out distorted.
        if (width != 0 && height != 0 && img != null && !isCancelled()){
            img = resize(img, width, height);
        }

        return img;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A null bitmap (failed decode, image over the size limit, or a failed resize) goes to
        // OnImageDownloadFailed.
        if (loadImageCallback != null && !isCancelled()){
            if (bitmap != null){
                loadImageCallback.OnImageLoaded(bitmap);
            }else {
                loadImageCallback.OnImageDownloadFailed();
            }
        }
    }

    private Bitmap resize(Bitmap toResize, int width, int height){
        Bitmap b = null;
        try {
            // On any exception b stays null, so the caller reports a failure.
            b = Bitmap.createScaledBitmap(toResize, width, height, true);
        }catch (Exception ex) {
            Log.e(LOAD_IMAGE_TAG, "error en resize -- " + ex);
        }
        return b;
    }

    public Bitmap getBitmapFromURL(String url_image){

        InputStream is = null;
        BufferedInputStream bis = null;
        BitmapFactory.Options options;
        Bitmap bmp = null;

        try {
            Exception mainE = null;
            OutOfMemoryError memError = null;

            try{
                URLConnection urlConnection = new URL(url_image).openConnection();
                urlConnection.connect();
                is = urlConnection.getInputStream();
                bis = new BufferedInputStream(is, 8192);

                options = new BitmapFactory.Options();
                // The bounds-only pass reads the header to fill outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bis, null, options);

                DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());
                // The limit scales with density: density 2.0 allows at most 2000 px on each side,
                // and 1.5 allows 1500. A larger image leaves bmp null.
                int limitH = (int)(1000.0f * dm.density);
                int limitW = (int)(1000.0f * dm.density);

                // images larger than the limit are not loaded
                if (options.outHeight <= limitH && options.outWidth <= limitW) {

                    // the bounds pass consumed the stream, so it is opened again
                    try {
                        bis.close();
                    }catch (Exception e) {Log.e(LOAD_IMAGE_TAG,"Error en getBitmapFromURL close bis :: " + e);}
                    is = null;
                    bis = null;

                    // A second connection fetches the same URL for the real decode.
                    URLConnection urlConn = new URL(url_image).openConnection();
                    urlConn.connect();
                    is = urlConn.getInputStream();
                    bis = new BufferedInputStream(is, 8192);

                    // The same options are reused without inSampleSize, so the image decodes at
                    // full size.
                    options.inJustDecodeBounds = false;
                    bmp = BitmapFactory.decodeStream(bis, null, options);
                }

            }catch (Exception e){
                // Both an Exception and an OutOfMemoryError are caught here and handled below,
                // where each is logged, bmp is set to null, and a garbage collection is requested.
                mainE = e;
            }catch (OutOfMemoryError ex){
                memError = ex;
            }

            if (mainE != null){
                Log.e(LOAD_IMAGE_TAG,"Error en getBitmapFromURL main :: " + mainE);
                bmp = null;
                System.gc();
            }else if (memError != null){
                Log.e(LOAD_IMAGE_TAG,"OutOfMemory, releasing memory => " + memError);
                bmp = null;
                System.gc();
            }
        }finally {
            // Closes whatever streams are still open, including those from the second connection.
            if (bis != null){
                try {
                    bis.close();
                }catch (Exception e) {Log.e(LOAD_IMAGE_TAG,"Error en getBitmapFromURL close bis :: " + e);}
            }
            if (is != null){
                try {
                    is.close();
                }catch (Exception e) {Log.e(LOAD_IMAGE_TAG,"Error en getBitmapFromURL close is :: " + e);}
            }
        }

        return bmp;
    }

    /**
     * Checks the response code on one connection, then fetches the content with url.getContent().
     * Any code other than 200, or any exception (including the InputStream cast), returns null.
     */
    public InputStream URLConnHandler(String url_image){

        InputStream is = null;

        try{
            URL url =  new URL(url_image);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            int respCode = urlc.getResponseCode();
            urlc.disconnect();

            is = null;

            if (respCode == HttpURLConnection.HTTP_OK){
                is = (InputStream) url.getContent();

           }
        }catch (Exception ex){
        }
        return is;
    }
}
