/*
 * Models a subcategory with its parent category's id and name, its own id, order, name and ad
 * count. It also keeps the filters that apply to it and a separate list of classification filters
 * chosen for it. The JSON constructor reads the fields and, when a "diccionario" object is
 * present, builds the filter list from it in descending order. Filters can be looked up by id, and
 * adding a classification filter replaces one with the same id. Both lists travel in a Parcel
 * through Filtro.CREATOR.
 */
package app.briratec.datamodels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Subcategoria implements Parcelable {

	//////////////// VARIABLES //////////////////
	
	private int idCategoria = 0;
	private String nombreCategoria = "";
	
	private int id = 0;
	private Integer orden = 0;
	private String nombre = "";
	/**
	 * -1 marks an ad count that was not supplied or could not be parsed.
	 */
	private int cantAnuncios = -1;
	private List<Filtro> filtros = null;
	private List<Filtro> filtrosClasificacion = null;
	
	////////////// CONSTRUCTORS //////////////

	public Subcategoria(int catId, String catName){
		idCategoria = catId;
		nombreCategoria = catName;
	}
	
	/**
	 * A missing or non-numeric "id" or "orden", or a missing "nombre", throws out of the
	 * constructor. A bad "cantAnuncios" is only logged and leaves the count at -1.
	 */
	public Subcategoria(int catId, String catName, JSONObject subCatObj, Context ctx) throws Exception{ // this is the subcat's data json object
		idCategoria = catId;
		nombreCategoria = catName;
		
		setId( Integer.parseInt( subCatObj.getString("id") ) );
		setOrden( Integer.parseInt( subCatObj.getString("orden") ) );
		setNombre( subCatObj.getString("nombre") );

		try{
			setCantAnuncios( Integer.parseInt( subCatObj.getString("cantAnuncios") ) );
		}catch(Exception e){
			Log.e("categoria", "Error setSubcategoria :: " + e.getMessage());	
		}
		if( subCatObj.has("diccionario") ){
			setFiltros(subCatObj.getJSONObject("diccionario"), ctx);
		}
	}

	public Subcategoria(Parcel in){
		readFromParcel(in);
	}

	////////////// METHODS //////////////

	public int getIdCategoria() {
		return idCategoria;
	}

	public void setIdCategoria(int id_categoria) {
		this.idCategoria = id_categoria;
	}

	public String getNombreCategoria() {
		return nombreCategoria;
	}

	public void setNombreCategoria(String nombre_categoria) {
		this.nombreCategoria = nombre_categoria;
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
	public List<Filtro> getFiltros() {
		if(filtros == null){
			filtros = new ArrayList<Filtro>();
		}
		return filtros;
	}
	public void setFiltros(List<Filtro> filtros) {
		this.filtros = filtros;
	}
	/**
	 * Replaces the filter list with one Filtro per key, built from that key's object. Sorting by
	 * getOrden ascending and then reversing leaves the list descending, so orders 1, 3, 2 end as
	 * 3, 2, 1. An error on any key is logged and stops reading, keeping the filters added so far,
	 * unsorted.
	 */
	public void setFiltros(JSONObject filterObj, Context ctx){ // this is the subcat's filter list json object
		filtros = new ArrayList<Filtro>();
		try{	 
			@SuppressWarnings("unchecked")
			Iterator<String> keys = filterObj.keys();

			while( keys.hasNext() ){
				String key = keys.next();
				JSONObject filterData = filterObj.getJSONObject(key);

				Filtro filtro = new Filtro(filterData, ctx);
				filtros.add(filtro);
			}
			
			// order by orden ascendente
			Collections.sort(filtros, new Comparator<Filtro>(){
				@Override
				public int compare(Filtro f1, Filtro f2) {
					return f1.getOrden().compareTo(f2.getOrden());
				} 	
			});
			
			Collections.reverse(filtros);
		
		}catch(Exception e){
			Log.e("categoria", "Error en setSubcategorias JSON :: " + e);	
		}
	}

	/**
	 * Returns the first filter with the given id, or null; getFiltros makes sure the list exists.
	 */
	public Filtro getFiltroById(int id){
		Filtro ret = null;
		for(Filtro filtro : getFiltros()){
			if( filtro.getId() == id ){
				ret = filtro;
				break;
			}
		}

		return ret;
	}
	
	public List<Filtro> getFiltrosClasificacion() {
		return filtrosClasificacion;
	}

	public void setFiltrosClasificacion(List<Filtro> filtrosClasificacion) {
		this.filtrosClasificacion = filtrosClasificacion;
	}

	/**
	 * A filter whose id is already listed has its old entry removed and the new one appended, so
	 * adding the same id twice leaves one entry, now last.
	 */
	public void addFiltroClasificacion(Filtro filtro){
		if( filtrosClasificacion == null ){
			filtrosClasificacion = new ArrayList<Filtro>();
		}
		
		int filter_in_list = checkFiltroById(filtro); // check if it's in the list already
		if( filter_in_list != -1 ){
			filtrosClasificacion.remove(filter_in_list); // request to remove by index
		}
		
		filtrosClasificacion.add(filtro);
	}
	
	/**
	 * Uses List.remove(Object), so matching follows Filtro's equals rather than its id. Returns
	 * false when the list was never created or holds no match.
	 */
	public boolean removeFiltroClasificacion(Filtro filtro){
		boolean ret = false;
		
		if(filtrosClasificacion != null){
			ret = filtrosClasificacion.remove(filtro);
		}
		
		return ret;
	}
	
	/**
	 * Gives the index of the first entry with the same id as the given filter, or -1; the list
	 * must already be non-null.
	 */
	private int checkFiltroById(Filtro _filtro){
		int ret = -1;
		for(Filtro filtro : filtrosClasificacion){
			if( filtro.getId() == _filtro.getId() ){
				ret = filtrosClasificacion.indexOf(filtro);
				break;
			}
		}

		return ret;
	}

	/////////// PARCELABLE ////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		// Written in the order readFromParcel reads them back, with both filter lists parceled
		// through Filtro.CREATOR.
		dest.writeInt(idCategoria);
		dest.writeString(nombreCategoria);
		dest.writeInt(id);
		dest.writeInt(orden);
		dest.writeString(nombre);
		dest.writeInt(cantAnuncios);
		dest.writeTypedList(filtros);
		dest.writeTypedList(filtrosClasificacion);
	}

	private void readFromParcel(Parcel in){
		idCategoria = in.readInt();
		nombreCategoria = in.readString();
		id = in.readInt();
		orden = in.readInt();
		nombre = in.readString();
		cantAnuncios = in.readInt();
		filtros = new ArrayList<Filtro>();
		in.readTypedList(filtros, Filtro.CREATOR);
		filtrosClasificacion = new ArrayList<Filtro>();
		in.readTypedList(filtrosClasificacion, Filtro.CREATOR);
	}

	public static final Parcelable.Creator<Subcategoria> CREATOR = 
			new Parcelable.Creator<Subcategoria>() {

		@Override
		public Subcategoria[] newArray(int size) {
			return new Subcategoria[size];
		}

		// creación del objeto desde un Parcel
		@Override
		public Subcategoria createFromParcel(Parcel source) {
			return new Subcategoria(source);
		}
	};

}
