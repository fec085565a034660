/*
 * Image kind of Media that can also hold a decoded Bitmap, with a Parcelable creator and a copy
 * constructor.
 */
package app.briratec.datamodels;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImagenAnuncio extends Media implements Parcelable{
	
	/**
	 * Only held in memory: no code in this class writes it to a parcel, and the copy constructor
	 * does not copy it.
	 */
	private Bitmap imagen;
	
	public ImagenAnuncio() {
		this.setType("type_image");
	}
	
	public ImagenAnuncio(Parcel in){
		readFromParcel(in);
    }

	/**
	 * Copies the listed Media fields from image one by one and leaves the bitmap null.
	 */
	public ImagenAnuncio(ImagenAnuncio image) {
		this.setIdAnuncio(image.getIdAnuncio());
		this.setFolder(image.getFolder());
		this.setArchivo(image.getArchivo());
		this.setOrden(image.getOrden());
		this.setTexto(image.getTexto());
		this.setUrl(image.getUrl());
		this.setPortada(image.isPortada());
	}

	public Bitmap getImagen() {
		return imagen;
	}

	public void setImagen(Bitmap imagen) {
		this.imagen = imagen;
	}
    
	public static final Parcelable.Creator<ImagenAnuncio> CREATOR = new Parcelable.Creator<ImagenAnuncio>() { 
        public ImagenAnuncio[] newArray(int size) {
            return new ImagenAnuncio[size];
        }

        public ImagenAnuncio createFromParcel(Parcel in) {
            return new ImagenAnuncio(in);
        }
    };
}
