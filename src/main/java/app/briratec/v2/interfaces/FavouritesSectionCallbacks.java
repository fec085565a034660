/*
 * Declares four callbacks; two pass an Anuncio, one of them with a position, and two pass only an
 * int position.
 */
package app.briratec.v2.interfaces;

import app.briratec.datamodels.Anuncio;

public interface FavouritesSectionCallbacks {
    void onAnuncioSelected(Anuncio anuncio, int position);
    void onDeleteAnuncio(Anuncio anuncio);
    void onAddedAnuncio(int position);
    void onDeletedAnuncio(int position);
}
