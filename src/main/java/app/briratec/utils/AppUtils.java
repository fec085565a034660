/*
 * Static Android helpers shared across screens: a connectivity check, file deletion, display
 * metrics, email and WhatsApp share intents, visit reporting through I7C_RequestHandler, number
 * formatting, and bitmap loading from resources, files, URLs and videos. Images from disk go
 * through decodeScaledBitmapFromSdCard, which uses calculateInSampleSize for a bounds-only pass
 * and then a subsampled decode, rotates the result through ExifUtil, and finally scales it while
 * keeping the aspect ratio. Many methods catch their own exceptions, log them, and return null, an
 * empty string or a zero string, so callers must check the results.
 */
package app.briratec.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.v2.services.I7C_RequestHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AppUtils 
{

	public AppUtils()
	{
		
	}
	
	public static boolean isInternetEnabled( Context con ) 
	{
		ConnectivityManager connection = ( ConnectivityManager )con.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo netinfo = connection.getActiveNetworkInfo();

		// A null active network means no connection at all. A network that exists but is still
		// connecting also reports false.
		if (netinfo != null && netinfo.isConnected()) 
			return true;
		else 
			return false;
    }
	
	/**
	 * Deletes depth-first because a directory can only be deleted once it is empty. The result
	 * reflects only the delete of f itself; a failed child delete shows up only as the parent
	 * delete returning false.
	 */
	public static boolean deleteRecursiveDir(File f)
	{
		boolean success = false;
		if ( f != null && f.exists() ) 
		{
			if ( f.isDirectory() ) 
			{
				for (File child : f.listFiles()) 
				{
					deleteRecursiveDir(child);
				}
			}
			success = f.delete();
		}

		return success;
	}
	
	public static DisplayMetrics getDisplayMetrics( Context con )
	{
		WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// Fills a fresh DisplayMetrics object from the default display of the window service.
		wm.getDefaultDisplay().getMetrics(dm);
		
		return dm;
	}
	
	public static void sendMailToClasificados( Context context )
	{
		Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);         
		// The message/rfc822 type narrows the chooser to apps that handle email.
		sendMail.setType("message/rfc822");
		
		String text = "";
		try 
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String manufacturer = Build.MANUFACTURER.toUpperCase();
		    String model = Build.MODEL.toUpperCase();
		    String release = Build.VERSION.RELEASE;
		    String sdk_int = Integer.toString(Build.VERSION.SDK_INT);
		    String version_app = Integer.toString(pInfo.versionCode);
		    
		    // The string resource receives five values in order: manufacturer, model, OS release,
		    // SDK level and app versionCode.
		    text = context.getResources().getString( R.string.send_mail_str , manufacturer,model,release,sdk_int,version_app );
				
		} 
		catch (Exception e) 
		{
			Log.e("i7c_mainv2", "Error al preparar correo :: " + e.getMessage() );
		}
		
		// If the package lookup or the resource formatting threw, the text stays empty and the
		// user sees an error toast instead of an empty email.
		if( ! text.equalsIgnoreCase("") )
		{
			sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "soporte@mail.example" });
			sendMail.putExtra(android.content.Intent.EXTRA_TEXT, text );
			sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contacto" );
			
			context.startActivity(Intent.createChooser(sendMail, "Enviar correo..."));
		}
		else
		{
			Toast.makeText(context, R.string.send_mail_error, Toast.LENGTH_LONG ).show();
		}
	}
	
	public static void addVisitToAd( String idAnuncio, Context context )
	{
		// An empty ad id sends nothing; a null id throws.
		if( ! idAnuncio.equalsIgnoreCase("") )
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("idanuncio", idAnuncio );
			params.put("movil", Boolean.toString(true) );
			params.put("movil", "1" );
			// getRandom(3) gives a three-digit value from 100 to 999, sent as the "r" parameter.
			params.put("r", Integer.toString( AppUtils.getRandom(3) ) );
			
			I7C_RequestHandler rh = new I7C_RequestHandler( context ) 
			{
				@Override
				public Object resultAsyncHandler( I7C_RequestHandler.ResponseRequestHandler response ) 
				{
					// The response is ignored; the visit is reported without waiting for or
					// checking the server reply.
					return 1;
				}
			};
			
			rh.addVisitas(params);
		}
	}
	
	// Random number with exactly num_digits digits.
	public static int getRandom( int num_digits )
	{
		Random r = new Random();
		
		// For num_digits 3, left_limit is 100 and right_limit is 900, so nextInt(900) + 100 covers
		// 100 to 999. num_digits must be at least 1, because 0 makes both limits 0 and nextInt(0)
		// throws.
		int left_limit = (int) Math.pow( 10, num_digits - 1 );
		
		int right_limit = (left_limit * 9);
	 
		return r.nextInt(right_limit) + left_limit;
	}
	
	/**
	 * Parses the count as int, then long, then double, and formats it with grouping and no
	 * decimals; for example "1234567" becomes "1,234,567". Text that cannot be parsed yields "0".
	 */
	public static String formatCantAnuncios( String cantAnuncios )
	{
		if( cantAnuncios.equalsIgnoreCase("") ) cantAnuncios = "0";
		cantAnuncios = cantAnuncios.trim();
		
		boolean error3, error2, error1;
		error1 = error2 = error3 = false;
		
		int cantAnuncios1 = 0;
		long cantAnuncios2 = 0;
		double cantAnuncios3 = 0.0;
		try
        {
			cantAnuncios1 = Integer.parseInt(cantAnuncios);  
        }
        catch(Exception ex)
        {
            error1 = true;
            Log.e( "AnuncioUtils", "Error parsing int :: " + ex );
        }
		
		if( error1 )
		{
			try
	        {
				cantAnuncios2 = Long.parseLong(cantAnuncios);   
	        }
	        catch(Exception ex)
	        {
	            error2 = true;
	            Log.e( "AnuncioUtils", "Error parsing long :: " + ex );
	        }
		}
		
		if( error2 )
		{
			try
	        {
				cantAnuncios3 = Double.parseDouble(cantAnuncios);                  
	        }
	        catch(Exception ex)
	        {
	            error3 = true;
	            Log.e( "AnuncioUtils", "Error parsing double :: " + ex );
	        }
		}
			
		
		DecimalFormatSymbols fmts = new DecimalFormatSymbols();
		fmts.setDecimalSeparator('.');
		fmts.setGroupingSeparator(',');
		
		DecimalFormat fmt = new DecimalFormat( "###,###,##0" );
		fmt.setDecimalFormatSymbols(fmts);
		
		String ret = "";
		if( ! error1 )
			ret = fmt.format(cantAnuncios1);
		else if( ! error2 )
			ret = fmt.format(cantAnuncios2);
		else if( ! error3 )
			ret = fmt.format(cantAnuncios3);
		else
			ret = "0";
		
		return ret;
	}
	
	/**
	 * Parses the price as a long, falling back to a double, and adds a literal "$ " prefix; for
	 * example "12.5" becomes "$ 12" through half-even rounding. Text that cannot be parsed yields
	 * "$ 0".
	 */
	public static String formatPrice( String price )
	{
		if( price.equalsIgnoreCase("") ) price = "0";
		price = price.trim();
		
		boolean error2, error1;
		error1 = error2 = false;
		
		long price_int = 0;
		double price_double = 0.0;
		try
        {
			price_int = Long.parseLong(price);        
        }
        catch(Exception ex)
        {
            error1 = true;
            Log.e( "AnuncioUtils", "Error parsing long :: " + ex );
        }
		
		if( error1 )
		{
			try
	        {
				price_double = Double.parseDouble(price);                      
	        }
	        catch(Exception ex)
	        {
	            error2 = true;
	            Log.e( "AnuncioUtils", "Error parsing double :: " + ex );
	        }
		}
		
		DecimalFormatSymbols fmts = new DecimalFormatSymbols();
		fmts.setDecimalSeparator('.');
		fmts.setGroupingSeparator(',');
		
		fmts.setCurrencySymbol("$ ");
		DecimalFormat fmt = new DecimalFormat( "$ ###,###,###,##0" );
		fmt.setDecimalFormatSymbols(fmts);
		
		String ret = "";
		if( ! error1 )
			ret = fmt.format(price_int);
		else if( ! error2 )
			ret = fmt.format(price_double);
		else
			ret = "$ 0";
		
		return ret;
	}
	
	
	public static Bitmap getCorrectBitmapRes( Resources r, int res, int size )
	{
		Bitmap ret = null;
		
		// Decodificar el tamaño del bitmap sin importar el tipo.
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first decode reads only the dimensions into o.outWidth and o.outHeight and allocates
        // no pixels.
        o.inJustDecodeBounds = true;
        o.inDither=false;
        try
        {
        	BitmapFactory.decodeResource( r, res, o);
        }
        catch( Exception e )
        {
        	Log.e("i7c_mainv2", "Error al decodificar Resource => " + e);
        }
               
        //The new size we want to scale to
        final int REQUIRED_SIZE = size;

        //Shrink both dimensions by 1.5 until the height gets close to the required size.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // Both dimensions shrink by 1.5 until one more step would push the height below size, and
        // each compound division truncates to int. For example, with a height of 1200 and size 300
        // the height goes 1200 → 800 → 533 → 355, then stops because 355/1.5 is about 236.7. A
        // size of 0 or less keeps this loop running forever.
        while(true){
            if(height_tmp/1.5 < REQUIRED_SIZE){
                break;
            }
            width_tmp /= 1.5;
            height_tmp /= 1.5;
        }

        try
    	{
    		// The full-size bitmap is decoded and then scaled to the computed size. Running out of
    		// memory returns null and requests garbage collection, so callers must handle a null
    		// bitmap.
    		Bitmap ori = BitmapFactory.decodeResource( r, res, null );
    		ret = Bitmap.createScaledBitmap(ori, width_tmp, height_tmp, true );
    	}
    	catch( OutOfMemoryError e )
    	{
    		Log.e("i7c_mainv2", "Dentro de getCorrectBitmapRes OutOfMemoryError => " + e);
    		ret = null;
    		System.gc();
    	}
        catch( Exception e )
        {
        	Log.e("i7c_mainv2", "Dentro de getCorrectBitmapRes OutOfMemoryError => " + e);
        	ret = null;
        }
		
		return ret;
	} 
	
	public static Bitmap getThumbnailFromVideo(String url_file) 
	{
		Bitmap ret = null;
		try
		{
			// Tries the larger MINI_KIND thumbnail first and falls back to MICRO_KIND only if that
			// returns null. Any exception leaves the result null.
			ret = ThumbnailUtils.createVideoThumbnail(url_file, MediaStore.Video.Thumbnails.MINI_KIND);
			if( ret == null )
				ret = ThumbnailUtils.createVideoThumbnail(url_file, MediaStore.Video.Thumbnails.MICRO_KIND);
		}
		catch( Exception e )
		{
			Log.e("i7c_mainv2","Error on getThumbnailFromVideo :: " + e );
		}
		
		return ret;
	}
	
	/**
	 * Returns true if data contains candidates[i] as a substring for any i from position to the
	 * end, checking one index per recursive call. A position outside the array, or an empty array,
	 * gives false.
	 */
	public static boolean containsItemInArray( String data, String[] candidates,int position )
	{
		boolean found = false;
		
		if( position < candidates.length && position >=0 )
		{
			if( data.contains( candidates[position] ) )
			{
				found = true;	
			}
			else
			{
				if( position < candidates.length )
					found = containsItemInArray( data, candidates, position + 1 );
				else
					found = false;
			}
		}
		
		return found;
	}
	
	public static boolean isValidPhoneForVideo()
	{
		boolean ret = true;
		String model = Build.MODEL;
		
		// Video is reported unsupported when Build.MODEL contains any entry of this list as a
		// substring.
		List<String> invalid_phones_videos = Arrays.asList(
				"GT-"
		);
		int length = invalid_phones_videos.size();
		
		for( int i = 0 ; i < length ; i++ )
		{
			if( model.contains( invalid_phones_videos.get(i) ) )
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	
	public static Bitmap decodeScaledBitmapFromSdCard(String filePath, int reqWidth, int reqHeight) 
	{
		Bitmap ret = null;
		// portrait comes from the EXIF orientation and is used both for the sample size and for
		// deciding which dimension is capped. It is a boxed Boolean, so a null from ExifUtil would
		// throw when it is unboxed.
		Boolean portrait = ExifUtil.isPortrait(ExifUtil.getExifOrientation(filePath), filePath);  

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, portrait );

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// The second decode uses the sample size and returns a bitmap reduced by roughly that
		// factor, which is then rotated upright before the exact resize.
		Bitmap df = BitmapFactory.decodeFile(filePath, options);

		Bitmap df_fix = ExifUtil.rotateBitmap(filePath, df );

		if( df_fix != null )
		{
			int new_width, new_height;
			// Portrait images cap the height and landscape images cap the width, keeping the
			// aspect ratio. For example, a portrait 1000x2000 image with reqHeight 800 becomes
			// 400x800. An image already within the limit keeps its size.
			if( portrait && (df_fix.getHeight() > reqHeight) )
			{
				new_height = reqHeight;
				new_width = (reqHeight * df_fix.getWidth())/df_fix.getHeight();
			}
			else if( ! portrait && df_fix.getWidth() > reqWidth )
			{
				new_width = reqWidth;
				new_height = (reqWidth * df_fix.getHeight())/df_fix.getWidth();
			}
			else
			{
				new_width = df_fix.getWidth();
				new_height = df_fix.getHeight();
			}

			try
			{
				// If either computed dimension rounds to zero, the image is copied unscaled as a
				// mutable bitmap instead of being scaled. Any Throwable, including
				// OutOfMemoryError, yields null.
				if( new_width != 0 && new_height != 0 )
					ret = Bitmap.createScaledBitmap(df_fix, new_width, new_height, true);
				else
					ret = df_fix.copy(df_fix.getConfig(), true);
			}
			catch (Throwable t)
			{
				Log.e("i7c_mainv2", "Error resizing image :: " + t);
				ret = null;
			}
		}

		return ret;
	}

	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight, Boolean portrait ) 
	{
		// Raw height and width of image
		final int height = portrait ? options.outWidth : options.outHeight;
		final int width = portrait ? options.outHeight : options.outWidth;
		int inSampleSize = 1;

		// Only the capped dimension is kept as requested; the other is recomputed from the image's
		// aspect ratio. For example, a landscape 4000x3000 image with reqWidth 800 gets reqHeight
		// 800*3000/4000 = 600, so both ratios are 5 and inSampleSize is 5.
		if( portrait && (height > reqHeight) )
		{
			reqWidth = (reqHeight * width)/height;
		}
		else if( ! portrait && width > reqWidth )
		{
			reqHeight = (reqWidth * height)/width;
		}

		// An image no larger than the request keeps inSampleSize 1, which means no subsampling.
		if (height > reqHeight || width > reqWidth) 
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = Math.min(heightRatio, widthRatio);
		}

		return inSampleSize;
	}

	/**
	 * Rotates by rotation degrees around the origin. createBitmap with the matrix produces the
	 * rotated bitmap, so a 90-degree turn swaps the width and the height.
	 */
	public static Bitmap convertBitmapToCorrectOrientation(Bitmap photo, int rotation)
	{
		int width = photo.getWidth();
		int height = photo.getHeight();

		// setup matrix for rotation
		Matrix matrix = new Matrix();

		// rotate the Bitmap
		matrix.preRotate(rotation);

		// recreate the new Bitmap and set it back
		return Bitmap.createBitmap(photo, 0, 0, width,height, matrix, false);
	}

	public static String getRealPathFromURI( Context context,  Uri contentUri ) 
	{
		Cursor cursor = null;
		// Null arguments are only logged here; the query below then fails inside the try, and the
		// method returns "".
		if( context == null )
			Log.e("i7c_mainv2", "getRealPathFromURI Context null? :: " + (context == null) );
		
		if( contentUri == null )
			Log.e("i7c_mainv2", "getRealPathFromURI Uri null? :: " + (contentUri == null) );
		
		try 
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			// A cursor with no rows makes moveToFirst return false and getString throw, so that
			// case also returns "". The finally block closes the cursor even after the return in
			// the try block.
			return cursor.getString(column_index);
		} 
		catch (Exception e) 
		{
			Log.e("i7c_mainv2", "Error al parsear DATA :: " + e );
			return "";
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
	}
	
	public static Bitmap getBitmapFromURL(String urlImagen)
	{
		URL url;
		Bitmap bmp = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		
		try 
		{
			url = new URL(urlImagen);
			URLConnection conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is, 8192);
			// decodeStream returns null for data it cannot decode, and any connection or read
			// error also leaves bmp null. The 8192-byte buffer wraps the raw connection stream.
			bmp = BitmapFactory.decodeStream(bis);
		} 
		catch (Exception e) 
		{
			Log.e("i7c_mainv2", "Error en getBitmapFromURL main :: " + e );
		}
		finally
		{
			// The buffered stream and the raw stream are closed separately, each in its own try,
			// so a failure closing one still lets the other close.
			if( bis != null)
			{
				try
				{
					bis.close();
				} 
				catch (Exception e) 
				{
					Log.e("i7c_mainv2", "Error en getBitmapFromURL close bis :: " + e );
				}
			}
			
			if( is != null)
			{
				try 
				{
					is.close();
				} 
				catch (Exception e) 
				{
					Log.e("i7c_mainv2", "Error en getBitmapFromURL close is :: " + e );
				}
			}
		}
		
	    return bmp;
	}
	
	public static void shareOnWhatsApp( Context context, Anuncio anuncio )
	{
		try
		{
			String text = "";
			text += "Te comparto el siguiente anuncio: " + anuncio.getTitulo() + "\n\n";
			text += anuncio.getLinkAnuncio();
			
			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			sendIntent.putExtra(Intent.EXTRA_TEXT, text );
			
			// Lists every activity that can handle a plain-text ACTION_SEND and picks the first
			// one whose package name starts with com.whatsapp.
			List<ResolveInfo> matches = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);
			boolean hasWhatsApp = false;
		    for (ResolveInfo info : matches) 
		    {
		        if (info.activityInfo.packageName.startsWith("com.whatsapp")) 
		        {
		        	ComponentName name=new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
		        	sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        	// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as
		        	// the application context.
		        	sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		        	
		        	// Send the intent straight to WhatsApp instead of showing a chooser
		        	sendIntent.setComponent( name );
		        	hasWhatsApp = true;
		        	break;
		        }
		    }
		    
		    if( hasWhatsApp )
		    {
		    	context.startActivity( sendIntent );
		    }
		    else
		    {
		    	Toast.makeText( context, "Instala WhatsApp antes de continuar.", Toast.LENGTH_SHORT ).show();
		    	// Without WhatsApp, the store page opens through the market: scheme. If no app
		    	// handles that URI, startActivity throws and the catch block shows the error
		    	// toast.
		    	Uri uri = Uri.parse("market://details?id=com.whatsapp");
		    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    	context.startActivity(goToMarket);
		    }
		}
		catch( Exception e )
		{
			Log.e("i7c_mainv2", "Error al compartir el anuncio en WhatsApp :: " + e.getMessage() );
			Toast.makeText( context, "Error al compartir el anuncio.", Toast.LENGTH_LONG ).show();
		}
	}
	

}
