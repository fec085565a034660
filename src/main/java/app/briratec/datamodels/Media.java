/*
 * Holds one gallery entry of an ad and carries it between components as a Parcelable, for example
 * in the upload list AddAdViewV2 hands to PublishAdService. writeToParcel and readFromParcel must
 * keep the same field order and types, with the two booleans packed as 1 or 0 ints, or every later
 * field is read shifted. Fields are plain state behind setters, and only the text form of setOrden
 * checks its input.
 */
package app.briratec.datamodels;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video of an ad. type is "type_image", "type_video", or "" for the gallery's
 * "add new" slot. url is the remote URL, or the absolute local path of new media, which then
 * has internetFile false. The thumbnail is a cache only and is never parceled.
 */
public class Media implements Parcelable {

	private String type = "";
	/**
	 * Set by AddAdViewV2.publish to the item's index in the gallery list just before a local file
	 * is queued for upload.
	 */
	private int position = 0;
	private String idAnuncio = "";
	private String folder = "";
	private String archivo = "";
	private int orden = 0;
	private String texto = "";
	private String url = "";
	private boolean portada = false;
	private boolean internetFile = true;
	private Bitmap thumbnail;

	public Media() {
	}

	protected Media(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so a new field has to be added at the same
	 * place in both methods.
	 */
	protected void readFromParcel(Parcel in) {
		type = in.readString();
		position = in.readInt();
		idAnuncio = in.readString();
		folder = in.readString();
		archivo = in.readString();
		orden = in.readInt();
		texto = in.readString();
		url = in.readString();
		portada = in.readInt() == 1;
		internetFile = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeInt(position);
		dest.writeString(idAnuncio);
		dest.writeString(folder);
		dest.writeString(archivo);
		dest.writeInt(orden);
		dest.writeString(texto);
		dest.writeString(url);
		dest.writeInt(portada ? 1 : 0);
		dest.writeInt(internetFile ? 1 : 0);
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}

	public String getIdAnuncio() {
		return idAnuncio;
	}
	public void setIdAnuncio(String idAnuncio) {
		this.idAnuncio = idAnuncio;
	}

	public String getFolder() {
		return folder;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getArchivo() {
		return archivo;
	}
	public void setArchivo(String archivo) {
		this.archivo = archivo;
	}

	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public void setOrden(String orden) {
		// Empty text becomes 0; any other text must be a decimal int or Integer.parseInt throws
		// NumberFormatException, and null throws NullPointerException before parsing.
		this.orden = Integer.parseInt(orden.equalsIgnoreCase("")?"0":orden);
	}

	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isPortada() {
		return portada;
	}
	public void setPortada(boolean portada) {
		this.portada = portada;
	}

	public boolean isInternetFile() {
		return internetFile;
	}
	public void setInternetFile(boolean internetFile) {
		this.internetFile = internetFile;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Required by the Parcelable contract; createFromParcel goes through the protected
	 * constructor, so a rebuilt Media always has a null thumbnail.
	 */
	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media[] newArray(int size) {
			return new Media[size];
		}

		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}
	};
}
