package app.briratec.datamodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Categoria implements Parcelable{
	public static final String CAT_TAG = "categoria";
	private int id = 0;
	private Integer orden = 0;
	private String nombre = "";
	private int cantAnuncios = -1;
	private String icono = "";
	/**
	 * Not written to the parcel, so a category rebuilt from a Parcel has a null bitmap.
	 */
	private Bitmap iconoBmp = null;
	private List<Subcategoria> subcategorias = null;
	private Subcategoria subcategoriaClasificacion;
	
	public Categoria() {}
	
    public Categoria(Parcel in){
		readFromParcel(in);
    }
    
    public Categoria(JSONObject catObj, Context context) throws JSONException{
    	// Numeric values are read as strings and parsed, so non-numeric text throws
    	// NumberFormatException and a missing key throws JSONException. The subcategories arrive
    	// as a JSON string. setSubcategorias runs last because it reads id and nombre, which must
    	// already be set.
    	this.setId(Integer.parseInt(catObj.getString("id")));
    	this.setOrden(Integer.parseInt(catObj.getString("orden")));
    	this.setNombre(catObj.getString("nombre"));
    	this.setCantAnuncios(Integer.parseInt(catObj.getString("cantAnuncios")));
    	this.setIcono(catObj.getString("icono"));
    	this.setSubcategorias(new JSONObject(catObj.getString("subcategorias")), context);
    }
    
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Integer getOrden() {
		return orden;
	}
	public void setOrden(Integer orden) {
		this.orden = orden;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public int getCantAnuncios() {
		return cantAnuncios;
	}
	public void setCantAnuncios(int cantAnuncios) {
		this.cantAnuncios = cantAnuncios;
	}
	public String getIcono() {
		return icono;
	}
	public void setIcono(String icono) {
		this.icono = icono;
	}
	
	public Bitmap getIconoBmp() {
		return iconoBmp;
	}
	public void setIconoBmp(Bitmap iconoBmp) {
		this.iconoBmp = iconoBmp;
	}
	public List<Subcategoria> getSubcategorias() {
		return subcategorias;
	}
	public void setSubcategorias(List<Subcategoria> subcategorias) {
		this.subcategorias = subcategorias;
	}
	
	
	public void setSubcategorias(JSONObject subcatObj, Context context) {    	
    	    	
    	subcategorias = new ArrayList<Subcategoria>();		//Ordered data
    	if (!nombre.equalsIgnoreCase("")){
    		Subcategoria subcategoria = new Subcategoria(id,nombre);
    		subcategoria.setNombre("Todo de " + nombre);
    		subcategorias.add(subcategoria);
    	}
    	
    	try{
			// Each value under subcatObj is one subcategory object; its key is not used, and order
			// comes only from the sort below.
			Iterator<?> keys = subcatObj.keys();
		    while (keys.hasNext()) {
		        String key = (String) keys.next();
		        JSONObject subCatObj = subcatObj.getJSONObject(key);
		        Subcategoria subcategoria = new Subcategoria(id, nombre, subCatObj, context);
		        subcategorias.add(subcategoria);
		    }
		    Collections.sort(subcategorias, new Comparator<Subcategoria>() {
				@Override
				public int compare(Subcategoria lsubc, Subcategoria rsubc) {
					return lsubc.getOrden().compareTo(rsubc.getOrden());
				}
    		});
    	}catch (Exception e) {
    		Log.e(CAT_TAG, "Error en setSubcategorias JSON :: " + e);
    	}
    }
	
	
	/**
	 * Linear search returning the first subcategory with the given id, or null when none matches;
	 * subcategorias must be set first, since the default constructor leaves it null.
	 */
	public Subcategoria getSubcategoriaById(int id){
		Iterator<Subcategoria> iterator = subcategorias.iterator();
		Subcategoria ret = null; 
	    while (iterator.hasNext()){
	    	Subcategoria subcategoria = iterator.next();
	    	if (subcategoria.getId() == id){
	    		ret = subcategoria;
	    		break;
	    	}
	    }
	    return ret;
	}

	public int describeContents() {
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // orden is unboxed here and reboxed on read; readFromParcel must mirror this write order
        // field by field.
        dest.writeInt(orden);
        dest.writeString(nombre);
        dest.writeInt(cantAnuncios);
        dest.writeString(icono);
        dest.writeParcelable(subcategoriaClasificacion, flags);
        dest.writeTypedList(subcategorias);
    }
    
    private void readFromParcel(Parcel in) {
        id = in.readInt();
        orden = in.readInt();
        nombre = in.readString();
        cantAnuncios = in.readInt();
        icono = in.readString();
        subcategoriaClasificacion = in.readParcelable(getClass().getClassLoader());
        // The list is created before reading because readTypedList fills an existing list.
        subcategorias = new ArrayList<Subcategoria>();
		in.readTypedList(subcategorias, Subcategoria.CREATOR);
	 }
    
	public static final Parcelable.Creator<Categoria> CREATOR = new Parcelable.Creator<Categoria>() { 
        public Categoria[] newArray(int size) {
            return new Categoria[size];
        }

        public Categoria createFromParcel(Parcel in) {
            return new Categoria(in);
        }
    };

	public Subcategoria getSubcategoriaClasificacion() {
		return subcategoriaClasificacion;
	}

	public void setSubcategoriaClasificacion(Subcategoria subcategoriaClasificacion) {
		this.subcategoriaClasificacion = subcategoriaClasificacion;
	}
}
