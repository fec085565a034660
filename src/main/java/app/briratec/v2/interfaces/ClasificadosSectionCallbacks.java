/*
 * Declares three callbacks: two pass a selected Categoria or Subcategoria with its int position,
 * and the third passes a clicked Anuncio.
 */
package app.briratec.v2.interfaces;

import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Subcategoria;

public interface ClasificadosSectionCallbacks {
    void onCategoriaSelected(Categoria categoria, int position);
    void onSubcategoriaSelected(Subcategoria subcategoria, int position);
    void onLMVGalleryItemClicked(Anuncio anuncio);
}
