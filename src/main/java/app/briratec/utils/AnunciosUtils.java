/*
 * Static helpers that turn numeric strings into display text and build a time-based token. Each
 * formatter trims its input, tries wider parsers in a fixed order, and formats whichever parse
 * succeeded using explicit '.' and ',' symbols, so the output does not depend on the device
 * locale. When every parser fails, it returns a zero string instead of throwing.
 */
package app.briratec.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class AnunciosUtils 
{

	public AnunciosUtils()
	{
	}

	public static String formatPrice( String price )
	{
		// An empty string becomes "0". A blank one like "  " only becomes empty after the trim, so
		// it fails both parsers and ends as "$ 0". A null price throws here.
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
		
		// The double parse runs only after the long parse fails, so "12.5" reaches it. The pattern
		// has no fraction digits, so 12.5 prints as "$ 12", because DecimalFormat rounds
		// half-even.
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
		// The "$ " prefix is literal pattern text; for example "1234567" formats as "$ 1,234,567".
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
		
		// Long is tried after int so that counts above Integer.MAX_VALUE still format exactly:
		// "3000000000" fails as an int and prints as "3,000,000,000".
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
	
	public static String getPseudoAddAd()
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String token_year = sdf.format(cal.getTime());
		
		Random random = new Random();
		// nextInt(9000) + 1000 yields 1000 to 9999, so the suffix always has four digits.
		int randomNum = random.nextInt(9000) + 1000;
		
		// The result joins the eight-digit date, the epoch seconds and the random suffix as plain
		// text, with no separators.
		return token_year + (System.currentTimeMillis()/1000) + "" + Integer.toString(randomNum);
	}
}
