package app.briratec.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

public class ExifUtil
{
	public static final String TAG = "ExifUtil";

	/**
	 * Rota una imagen si cuando fue tomada con la camara el dispositivo se encontraba
	 * en un orientacion diferente al default
	 * @param photoPath La ruta donde se encuentra la imagen real
	 * @param bitmap El objeto bitmap de la imagen
	 * @return La imagen rotada luego de aplicar los cambios de orientacion
	 */
	public static Bitmap rotateBitmap(String photoPath, Bitmap bitmap)
	{
        try
        {
            int orientation = getExifOrientation(photoPath);

            // Orientation 1 is the normal EXIF orientation, so the bitmap is returned unchanged
            // and no copy is allocated.
            if (orientation == ExifInterface.ORIENTATION_NORMAL)
            	  return bitmap;

            Matrix matrix = new Matrix();

            // Values 2 to 8 follow the EXIF orientation tag: a mirror, a rotation by a multiple of
            // 90 degrees, or both. Any other value returns the bitmap untouched.
            switch (orientation)
            {
            	  case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            		    matrix.setScale(-1, 1);
            		    break;
              	case ExifInterface.ORIENTATION_ROTATE_180:
              		  matrix.setRotate(180);
              		  break;
              	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
              		  matrix.setRotate(180);
              		  // postScale applies the mirror after the rotation; swapping the order would
              		  // mirror on the other axis.
              		  matrix.postScale(-1, 1);
              		  break;
              	case ExifInterface.ORIENTATION_TRANSPOSE:
              		  matrix.setRotate(90);
              		  matrix.postScale(-1, 1);
              		  break;
              	case ExifInterface.ORIENTATION_ROTATE_90:
              		  matrix.setRotate(90);
              		  break;
              	case ExifInterface.ORIENTATION_TRANSVERSE:
              		  matrix.setRotate(-90);
              		  matrix.postScale(-1, 1);
              		  break;
              	case ExifInterface.ORIENTATION_ROTATE_270:
              		  matrix.setRotate(-90);
              		  break;
              	default:
              		  return bitmap;
            }
            
            try
            {            
                // On success the source bitmap is recycled, so callers must use only the returned
                // bitmap. If memory runs out, the source is returned intact.
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, 
                                    bitmap.getWidth(), bitmap.getHeight(), 
                                    matrix, true);
                
                bitmap.recycle();
                
                return oriented;
            } catch (OutOfMemoryError ex){
                Log.e(TAG, "rotateBitmap => Out of mem :: " + ex.getMessage());
            }
			
		} catch (Throwable e) {
		    Log.e(TAG, "Error en rotateBitmap :: " + e.getMessage() );
		}
		
		return bitmap;
	}

	/**
     * Lee el valor de la orientacion obtenida por la camara de la imagen almacenada
     * @param photoPath la ruta donde se encuentra la imagen
     * @return El valor de la orientacion
     */
    public static int getExifOrientation(String photoPath)
    {
        // Defaults to 1 when the file can't be read or has no orientation tag, so rotateBitmap
        // leaves the image as is.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
          try {
                ExifInterface exif = new ExifInterface(photoPath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Throwable e) {
                Log.e(TAG, "Error getExifOrientation :: " + e.getMessage() );
            }
        return orientation;
    }

    /**
      *  Valida si una imagen esta en orientacion de portrait o landscape
      * @param orientation El valor de la orientacion de la imagen
      * @param filePath La ruta del archivo que se desea validar
      * @return True si esta en portrait , de lo contrario False
      */
      public static Boolean isPortrait(int orientation, String filePath)
      {
            Boolean ret = false;
			
			// Orientations 5 to 8 count as portrait and 3 and 4 as landscape without reading the
			// file; 2, a mirror only, keeps the file's own width and height.
			switch(orientation)
			{
				  case ExifInterface.ORIENTATION_TRANSPOSE:
				  case ExifInterface.ORIENTATION_ROTATE_90:   case ExifInterface.ORIENTATION_TRANSVERSE:	
				  case ExifInterface.ORIENTATION_ROTATE_270:
				  	   ret = true;
				  	   break;
				  case ExifInterface.ORIENTATION_ROTATE_180:
				  case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				  	   ret = false;
				  	   break;
				  case ExifInterface.ORIENTATION_NORMAL:	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				  default:
					    //************* Sin orientacion de exif ****************** 
					    
					    BitmapFactory.Options options = new BitmapFactory.Options();
					 	// Only the bounds are decoded: decodeFile returns no pixels and just fills
					 	// outWidth and outHeight. A square image counts as landscape.
					 	options.inJustDecodeBounds = true;
					 	@SuppressWarnings("unused")
						Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
				
						if(options.outHeight > options.outWidth)
							ret = true;
					      
			}
			
            return ret;
      }

}
