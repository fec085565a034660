/*
 * Declares seven void callbacks; most pass an Anuncio, some with an extra int index or operation,
 * while onMediaDeleted takes a Media, onCreateNewAd only an index, and onPublishing nothing.
 */
package app.briratec.v2.interfaces;

import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Media;

public interface MyAdsSectionCallbacks {
    public void onMediaDeleted(Media item);
    public void onPublishing();
    public void onDeleteAd(Anuncio anuncio);
    public void onRepublishAd(Anuncio anuncio, int operation);
    public void onEditAd(Anuncio anuncio,int index);
    public void onCreateNewAd(int index);
    public void onAnuncioSelected(Anuncio anuncio, int index);
}
