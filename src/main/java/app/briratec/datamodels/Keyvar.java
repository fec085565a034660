/*
 * Holds one dictionary entry: id, name, raw value, user text and numeric input, bounds, and option
 * lists. It can be filled from a JSON object through setSelectObj and passed between Android
 * components as a Parcelable. writeToParcel and readFromParcel must keep the same field order.
 * Options in optsSelect are themselves Keyvar objects, parceled recursively through CREATOR.
 * parentId, sparentId and parentFilter are not parceled, so a copy rebuilt from a Parcel holds
 * their defaults.
 */
package app.briratec.datamodels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Keyvar implements Parcelable {

	//////////////////////// VARIABLES ///////////////////////
	private int id = 0;
	private int parentId = 0;
	/**
	 * Defaults to -1 while parentId defaults to 0.
	 */
	private int sparentId = -1;
	private String name = "";
	private String rawValue = "";
	private int maxBlock = 0;
	private int valorMax = 0;
	
	private List<String> valores = null;
	private List<Keyvar> optsSelect = null; // se usa en selects (opts de select)
	private List<Integer> optsNumeric = null;
	
	private String textInput = "";
	private String numericInput = "";
	private int min = 0;
	private int max = 0;
	
	private Filtro parentFilter= null; // parent's filter, read in setSelectObj
	
	//////////////////////////////
	
	
	public Keyvar(){}
	
	public Keyvar(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Walks every key of the object. "id" in any case is parsed as an int, and "nombre" in any
	 * case becomes the name. Every other key's string value is parsed as a JSON object into a new
	 * Filtro, so with several such keys the last one read wins. A failure on one key is logged and
	 * the loop moves on, keeping values already set.
	 */
	public void setSelectObj(JSONObject keyvarObj, Context ctx){
		JSONArray names_arr = keyvarObj.names();
		
		// names() gives null for an object with no keys, in which case nothing changes.
		if(names_arr != null){
			for(int i=0, len = names_arr.length(); i<len; ++i){
				try {
					String key = names_arr.getString(i);
					String val = keyvarObj.getString(key);
					
					if( key.equalsIgnoreCase("id") ){
						// A non-numeric id throws here; the catch logs it and id keeps its
						// previous value.
						setId(Integer.parseInt(val));
					} else if(key.equalsIgnoreCase("nombre")) {
						setName(val);
					} else {
						// seguramente sea el filtro padre
						parentFilter = new Filtro(new JSONObject(val), ctx);
					}
					
				} catch (Exception e) {
					Log.e("Keyvar", "Error parse name = " + e.getMessage());
				}
			}
		}
	}

	//////////////////////////////
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	public int getSparentId() {
		return sparentId;
	}
	public void setSparentId(int sparentId) {
		this.sparentId = sparentId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRawValue() {
		return rawValue;
	}
	public void setRawValue(String rawValue) {
		this.rawValue = rawValue;
	}
	public int getMaxBlock() {
		return maxBlock;
	}
	public void setMaxBlock(int maxBlock) {
		this.maxBlock = maxBlock;
	}
	public int getValorMax() {
		return valorMax;
	}
	public void setValorMax(int valorMax) {
		this.valorMax = valorMax;
	}
	public List<String> getValores() {
		return valores;
	}
	public void setValores(List<String> valores) {
		this.valores = valores;
	}
	public List<Keyvar> getOptsSelect() {
		return optsSelect;
	}
	public void setOptsSelect(List<Keyvar> optsSelect) {
		this.optsSelect = optsSelect;
	}
	public List<Integer> getOptsNumeric() {
		// Created lazily so callers can add to it without a null check; the other list getters may
		// return null.
		if(optsNumeric == null){
			optsNumeric = new ArrayList<Integer>();
		}
		return optsNumeric;
	}
	public void setOptsNumeric(List<Integer> optsNumeric) {
		this.optsNumeric = optsNumeric;
	}
	public int getMin() {
		return min;
	}
	public void setMin(int min) {
		this.min = min;
	}
	public int getMax() {
		return max;
	}
	public void setMax(int max) {
		this.max = max;
	}
	public String getTextInput() {
		return textInput;
	}
	public void setTextInput(String textInput) {
		this.textInput = textInput;
	}
	public String getNumericInput() {
		return numericInput;
	}
	public void setNumericInput(String numericInput) {
		this.numericInput = numericInput;
	}
	public Filtro getParentFilter() {
		return parentFilter;
	}
	public void setParentFilter(Filtro parentFilter) {
		this.parentFilter = parentFilter;
	}
	
	///////////////////////////PARCELABLE////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is exactly the order readFromParcel reads back; a new field goes at the same
		// position in both.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(rawValue);
		dest.writeString(textInput);
		dest.writeString(numericInput);
		dest.writeInt(maxBlock);
		dest.writeInt(valorMax);
		dest.writeInt(min);
		dest.writeInt(max);
		
		dest.writeStringList(valores);
		dest.writeList(optsNumeric);
		dest.writeTypedList(optsSelect);
	} 
	
	private void readFromParcel(Parcel in){		
		id = in.readInt();
		name = in.readString();
		rawValue = in.readString();
		textInput = in.readString();
		numericInput = in.readString();
		maxBlock = in.readInt();
		valorMax = in.readInt();
		min = in.readInt();
		max = in.readInt();
		
		// Each list is replaced by a new ArrayList before reading, so the rebuilt object has
		// non-null lists of its own.
		valores = new ArrayList<String>();
		in.readStringList(valores);
		optsNumeric = new ArrayList<Integer>();
		in.readList(optsNumeric, getClass().getClassLoader());
		optsSelect = new ArrayList<Keyvar>();
		// Nested option entries are rebuilt through this same CREATOR, one Keyvar per element.
		in.readTypedList(optsSelect, CREATOR);
    }
	
	/**
	 * Required by the Parcelable contract so Android can create Keyvar instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Keyvar> CREATOR =
			new Parcelable.Creator<Keyvar>() {

				@Override
				public Keyvar createFromParcel(Parcel source) {
					return new Keyvar(source);
				}

				@Override
				public Keyvar[] newArray(int size) {
					return new Keyvar[size];
				}
	
	};
}
