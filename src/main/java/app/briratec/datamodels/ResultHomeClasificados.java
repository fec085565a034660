/*
 * Bundles the two lists the home screen needs, the categories and the ads under listAnunciosLMV,
 * so one request can return both; callers must check each list for null.
 */
package app.briratec.datamodels;

import java.util.List;

/**
 * Home data: categories and most viewed ads. Either list may stay null.
 */
public class ResultHomeClasificados {

	private List<Categoria> listCategorias = null;
	private List<Anuncio> listAnunciosLMV = null;

	public List<Categoria> getListCategorias() {
		return listCategorias;
	}
	public void setListCategorias(List<Categoria> listCategorias) {
		this.listCategorias = listCategorias;
	}

	public List<Anuncio> getListAnunciosLMV() {
		return listAnunciosLMV;
	}
	public void setListAnunciosLMV(List<Anuncio> listAnunciosLMV) {
		this.listAnunciosLMV = listAnunciosLMV;
	}
}
