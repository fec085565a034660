/*
 * Wraps one comment object parsed from server JSON: nombre and texto must be present or the
 * constructor throws JSONException, while a missing fecha becomes an empty string through
 * optString.
 */
package app.briratec.datamodels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment (question) on an ad, as the server lists them under "comentarios".
 */
public class Comentario {

	private String nombre = "";
	private String fecha = "";
	private String texto = "";

	public Comentario(JSONObject comentarioObj) throws JSONException {
		this.nombre = comentarioObj.getString("nombre");
		this.fecha = comentarioObj.optString("fecha");
		this.texto = comentarioObj.getString("texto");
	}

	public String getNombre() {
		return nombre;
	}

	public String getFecha() {
		return fecha;
	}

	public String getTexto() {
		return texto;
	}
}
