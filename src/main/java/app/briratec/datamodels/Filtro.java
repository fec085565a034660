/*
 * Parcelable model of a search filter whose option set depends on its data type. The JSON
 * constructor maps the "tipo_dato" text to one of three type constants and then builds keyvar from
 * the "diccionario" object. Select filters get option objects sorted by name, text filters get
 * sorted strings, and numeric filters get a stepped list of numbers. filterKeyvar is carried
 * alongside keyvar through the parcel methods.
 */
package app.briratec.datamodels;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.briratec.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Filtro implements Parcelable{
	
	public static final int TYPE_SELECT = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_NUMERIC = 3;
	private int id = 0;
	private String nombre = "";
	private Integer orden = 0;
	/**
	 * Stays 0 when tipo_dato matches none of the three names; setKeyvar then leaves keyvar as an
	 * empty Keyvar.
	 */
	private int tipoDato = 0;
	private int parentId = 0;
	private Keyvar keyvar = null;		//Opciones de filtro
	private Keyvar filterKeyvar;
	
	public Filtro() {}
	
	public Filtro(Parcel in){
		readFromParcel(in);
	}
	
	/**
	 * tipoDato is set before setKeyvar because setKeyvar switches on it; an unknown tipo_dato
	 * keeps 0. A missing key, or a non-numeric id or parent_id, throws out of the constructor.
	 */
	public Filtro(JSONObject filterObj,Context context) throws Exception{
		this.setId(Integer.parseInt(filterObj.getString("id")));
		this.setNombre(filterObj.getString("nombre"));
		this.setOrden(filterObj.getInt("orden"));
		String tipo_dato = filterObj.getString("tipo_dato");
		if (tipo_dato.equalsIgnoreCase("select")){
			this.setTipoDato(TYPE_SELECT);
		}else if(tipo_dato.equalsIgnoreCase("text")){
			this.setTipoDato(TYPE_TEXT);
		}else if(tipo_dato.equalsIgnoreCase("numeric")){
			this.setTipoDato(TYPE_NUMERIC);
		}
		this.setParentId(Integer.parseInt(filterObj.getString("parent_id")));
		this.setKeyvar(filterObj.getJSONObject("diccionario"),context);
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setId(String id) {
		// An empty string becomes 0, so "" gives 0 and "12" gives 12; other non-numeric text still
		// throws NumberFormatException.
		this.id = Integer.parseInt(id.equalsIgnoreCase("")?"0":id);
	}
	
	public String getNombre() {
		return nombre;
	}
	
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public Integer getOrden() {
		return orden;
	}

	public void setOrden(Integer orden) {
		this.orden = orden;
	}
	
	public void setOrden(String orden) {
		this.orden = Integer.parseInt(orden.equalsIgnoreCase("")?"0":orden);
	}

	public int getTipoDato() {
		return tipoDato;
	}

	public void setTipoDato(int tipoDato) {
		this.tipoDato = tipoDato;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public Keyvar getKeyvar() {
		return keyvar;
	}

	public void setKeyvar(JSONObject keyvarObj,Context context) {
		// keyvar is replaced with a fresh Keyvar before filling, so a failed fill leaves an empty
		// one rather than old options. Numeric errors are caught as Throwable because
		// setKeyvarTypeNumeric declares it.
		this.keyvar = new Keyvar();
		switch (tipoDato) {
			case TYPE_SELECT:
				setKeyvarTypeSelect(keyvarObj,context);
				break;
			case TYPE_TEXT:
				setKeyvarTypeText(keyvarObj);
				break;
			case TYPE_NUMERIC:
                try {
                    setKeyvarTypeNumeric(keyvarObj, context);
                }catch (Throwable t){
                    Log.e("Filtro", "Error setKeyvar :: " + t);
                }
                break;
		default:
			break;
		}
	}
	
	public void setKeyvar(Keyvar keyvar) {
		this.keyvar = keyvar;
	}
	
	/**
	 * Opciones de filtro tipo select.
	 * @param keyvarObj
	 * @param context 
	 */
	private void setKeyvarTypeSelect(JSONObject keyvarObj, Context context){
		
		List<Keyvar> optsSelect = new ArrayList<Keyvar>();		
	    
	    try{
			// Each entry is parsed into its own Keyvar; if one fails, options already added are
			// kept and still sorted, since the sort sits outside the try.
			Iterator<?> keys = keyvarObj.keys();
		    while (keys.hasNext()) {
		        Keyvar opt = new Keyvar();
		    	String key = (String) keys.next();
		        JSONObject keyvar_obj = keyvarObj.getJSONObject(key);
		        opt.setSelectObj(keyvar_obj, context);
		        optsSelect.add(opt);
		    }
	    }catch (Exception e) {
    		Log.e("Filtro", "Error en setSubcategorias JSON :: " + e);
    	}
		
	    Collections.sort(optsSelect, new Comparator<Keyvar>() {
			@Override
			public int compare(Keyvar kv, Keyvar kv2) {
				String s = kv.getName();
				String s2 = kv2.getName();
				// Case-insensitive order with a case-sensitive tie-break: "apple" and "Apple"
				// first compare equal, then "Apple" comes first, giving a fixed order for names
				// that differ only in case.
				int res = String.CASE_INSENSITIVE_ORDER.compare(s, s2);
				if (res == 0) 
					res = s.compareTo(s2);
				return res;
			}
		});

	    keyvar.setOptsSelect(optsSelect);
	}
	/**
	 * Caja de texto.
	 * @param keyvarObj
	 */
	private void setKeyvarTypeText(JSONObject keyvarObj){
		JSONArray text_data = null;
		try {
			// valores holds a JSON array encoded as a string; if it cannot be parsed the list
			// stays empty, and single unreadable items are skipped.
			text_data = new JSONArray(keyvarObj.getString("valores"));
		} catch (Exception e) {
			Log.e("Filtro", "error en setKeyvarTypeText :: " + e);
		}
		List<String> text_opts = new ArrayList<String>();
		if (text_data != null){
			for(int i=0; i<text_data.length(); i++){
				try {
					text_opts.add(text_data.getString(i));
				} catch (Exception e) {
					Log.e("Filtro", "error en setKeyvarTypeText :: " + e);
				}	    						   	    						    
			}
		}
		
		Collections.sort(text_opts, new Comparator<String>() {
			@Override
			public int compare(String s, String s2) {
				int res = String.CASE_INSENSITIVE_ORDER.compare(s, s2);
				if (res == 0) 
					res = s.compareTo(s2);
				return res;
			}
		});
		
		keyvar.setValores(text_opts);
	}

    /**
     * Campo numérico
     * @param keyvarObj
     * @param context
     */
	private void setKeyvarTypeNumeric(JSONObject keyvarObj, Context context) throws Throwable{

        // Both values are read through toString, so JSON numbers and numeric strings both parse; a
        // missing key or non-numeric text throws, and setKeyvar catches it.
        Long max_block = Long.parseLong(keyvarObj.get("max_block").toString());
        Long valor_max = Long.parseLong(keyvarObj.get("valor_max").toString());
        List<Integer> listNumeric = new ArrayList<Integer>();

        if (valor_max != null){

            Resources res = context.getResources();
            int i = 0;
            // When nombre equals the R.string.toshi_str resource, ignoring case, the list starts
            // at 1950 instead of 0.
            if(nombre.equalsIgnoreCase(res.getString(R.string.toshi_str))){
                i = 1950;
            }

            // Adds the start and each step below valor_max, plus the first value reaching or
            // passing it; the long step is narrowed to int by +=. With start 0, max_block 10 and
            // valor_max 25 the list is 0, 10, 20, 30; if valor_max is not above the start the list
            // is empty.
            for(;i<valor_max; ){
                listNumeric.add(i);
                i += max_block;
                if(i>=valor_max)
                    listNumeric.add(i);
            }
        }
        keyvar.setOptsNumeric(listNumeric);
    }

	public Keyvar getFilterKeyvar() {
		return filterKeyvar;
	}

	public void setFilterKeyvar(Keyvar filterKeyvar) {
		this.filterKeyvar = filterKeyvar;
	}
	
	public int describeContents() {
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nombre);
        dest.writeInt(orden);
        dest.writeInt(tipoDato);
        dest.writeInt(parentId);
        // Both Keyvar fields are written as Parcelables and may be null; readFromParcel reads them
        // back in the same order.
        dest.writeParcelable(keyvar, flags);
        dest.writeParcelable(filterKeyvar, flags);
    }
    
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        nombre = in.readString();
        orden = in.readInt();
        tipoDato = in.readInt();
        parentId = in.readInt();
        keyvar = in.readParcelable(getClass().getClassLoader());
        filterKeyvar = in.readParcelable(getClass().getClassLoader());
	 }
    
	public static final Parcelable.Creator<Filtro> CREATOR = new Parcelable.Creator<Filtro>() { 
        public Filtro[] newArray(int size) {
            return new Filtro[size];
        }

        public Filtro createFromParcel(Parcel in) {
            return new Filtro(in);
        }
    };
}
