/*
 * Declares one callback that receives the selected Anuncio together with a separate int id.
 */
package app.briratec.v2.interfaces;

import app.briratec.datamodels.Anuncio;

public interface AnunciosListSectionCallbacks {
    public void onAnuncioSelected(Anuncio anuncio, int anuncioDBid);
}
