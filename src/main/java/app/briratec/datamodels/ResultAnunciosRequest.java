/*
 * Carries the outcome of an ad listing request: the ads returned, the total and next-block counts,
 * and a result code. It also keeps the parameters the request was made with and the subcategory it
 * was for. It only stores values that callers set and read through the paired accessors.
 */
package app.briratec.datamodels;

import java.util.HashMap;
import java.util.List;

public class ResultAnunciosRequest {
	
	private List<Anuncio> anuncios = null;
	private int totalCount = 0;
	private int nextBlockCount = 0;
	/**
	 * Stays -1 until a caller sets a result.
	 */
	private int resultCode = -1;
	private HashMap<String, String> requestParams = null;
	private Subcategoria subcategoria = null;

	public List<Anuncio> getAnuncios() {
		return anuncios;
	}

	public void setAnuncios(List<Anuncio> anuncios) {
		this.anuncios = anuncios;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getNextBlockCount() {
		return nextBlockCount;
	}

	public void setNextBlockCount(int nextBlockCount) {
		this.nextBlockCount = nextBlockCount;
	}

	public HashMap<String, String> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(HashMap<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public Subcategoria getSubcategoria() {
		return subcategoria;
	}

	public void setSubcategoria(Subcategoria subcategoria) {
		this.subcategoria = subcategoria;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}


}
