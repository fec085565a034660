/*
 * Bundles, in the Application object, helpers for loading images over HTTP, formatting counts and
 * prices with comma grouping, wrapping and measuring text with a Paint, converting between
 * newlines and <br> tags, and running a background search. setContext must come before the dialog
 * and resource helpers, which build on the stored context. The Paint-based text helpers split on
 * whitespace and add words while the measured width stays below a limit, turning the packed lines
 * into a string or a height. BuscarHandlerAT posts a query, fills the static result_array from the
 * JSON reply, and reports a status code and the encoded query to a Handler.
 */
package app.briratec;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class I7C_App  extends Application {
    /**
     * Set through setContext; showExitAlertDialog, showTransparentDialog and resizeFromSource
     * build on it, so it has to be set before those are called.
     */
    private Context context;
    
	private String TAG_APP = "classifiedsapp_mainApp_";
	/**
	 * Created together with transparentDialog as its content view and reused for every later text.
	 */
	TextView textv;
    private Dialog transparentDialog; 
    
    /**
     * Static, so shared by all instances; BuscarHandlerAT replaces it with a new list only when a
     * search reports a nonzero numFound, so other outcomes leave the previous results in place.
     */
    public static ArrayList<HashMap<String, String>> result_array;	
    
    public I7C_App(){}

    @Override
    public void onCreate() {
       super.onCreate();
    }
    
    public void setContext(Context context) {
        this.context = context;
    }

    public void loadingPreferences(){}

    /**
     * Returns the dialog without showing it. Yes ends the whole process through System.exit(0), No
     * just cancels the dialog, and setCancelable(false) keeps back presses from closing it.
     */
    public AlertDialog showExitAlertDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setMessage(R.string.exit_app_msg).setCancelable(false)
        .setPositiveButton(R.string.answerYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                System.exit(0);
            }
        })
        .setNegativeButton(R.string.answerNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert=builder.create();
        return alert;
    }

    //getBitMap from url:
    public Bitmap getBitmapFromURL(String urlImagen){
        // Gives null when the fetch fails. A FileNotFoundException on a nonempty URL triggers one
        // retry with each path segment URL-encoded; any other exception is only logged.
        Bitmap bitmap = null;
        InputStream src;
        try{
            src = (InputStream) new URL(urlImagen).getContent();
            bitmap = BitmapFactory.decodeStream(src);
            src.close();
        }catch (Exception e){
            Log.e("i7c_main", "error en getScaledBitmapFromURL -- "+e);
            if(e.getClass() == FileNotFoundException.class && !urlImagen.equalsIgnoreCase("")){
                try {
                    URL url = new URL(urlImagen);
                    // Example: path /img/my photo.jpg splits into "", img and my photo.jpg, giving
                    // /img/my+photo.jpg; the empty leading segment adds no slash, so the path does
                    // not start with a doubled one.
                    String[] urlSplit = url.getPath().split("/");
                    String newPath = "/";
                    for(int i=0;i<urlSplit.length;i++){
                        newPath += URLEncoder.encode(urlSplit[i], "UTF-8");
                        if((i+1)<urlSplit.length && !urlSplit[i].equalsIgnoreCase("") ) newPath += "/";
                    }
                    String urlFinal = "";
                    // Rebuilds the URL from protocol, user info, host and port around the encoded
                    // path; the port is added only when explicit, since getPort returns -1
                    // otherwise, and the query is not carried over.
                    urlFinal += url.getProtocol()!=null?url.getProtocol()+"://":"";
                    urlFinal += url.getUserInfo()!=null?url.getUserInfo():"";
                    urlFinal += url.getHost()!=null?url.getHost():"";
                    urlFinal += url.getPort()!=-1?":"+url.getPort():"";
                    urlFinal += newPath;
                    src = (InputStream) new URL(urlFinal).getContent();
                    bitmap = BitmapFactory.decodeStream(src);
                    src.close();
                }catch (Exception e2){
                    Log.e("i7c_main", "error en getScaledBitmapFromURL 2 -- "+e2);
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

	//scaled BitMap from url:
	public Bitmap getScaledBitmapFromURL(String urlImagen){    	
        Bitmap bitmap = null;
		try{
			// Any failure, including a null drawable from getDrawableFromURL, is logged and gives
			// null.
			Drawable imagen = getDrawableFromURL(urlImagen);
            ScaleDrawable resourceScaled = new ScaleDrawable(imagen, Gravity.CENTER, 0.3f, 0.3f);
            // The scale gives the wrapped image smaller bounds at the level; its bitmap is
            // resized to them.
            resourceScaled.setBounds(0, 0, imagen.getIntrinsicWidth(), imagen.getIntrinsicHeight());
		    // At level 1 of 10000 almost the full 0.3 reduction applies, so a 100-pixel side ends
		    // up about 70 pixels.
		    resourceScaled.setLevel(1);
		    Drawable d = resourceScaled.getDrawable();
	        // The cast requires a BitmapDrawable; any other drawable type throws and is caught
	        // below.
	        bitmap = Bitmap.createScaledBitmap(((BitmapDrawable)d).getBitmap(), d.getBounds().width(), d.getBounds().height(), true);
        }catch (Exception e){
        	Log.e(TAG_APP, "error en getScaledBitmapFromURL -- "+e);
    	}
        return bitmap;
    }
	
	//Drawable from url
	public Drawable getDrawableFromURL(String urlImagen){    	
		// Returns null on any failure or when the stream cannot be decoded; bounds are set to the
		// intrinsic size so callers such as getScaledBitmapFromURL can read them.
		Drawable d = null;
		try{
			InputStream src = (InputStream) new URL(urlImagen).getContent();
			d = Drawable.createFromStream(src, "src");
			src.close();
			if(d!=null)
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}catch (Exception e){
        	Log.e(TAG_APP, "error en getDrawableFromURL -- "+e);    		
    	}
		return d;
	}

    /**
     * One dialog serves the instance for its lifetime, so later calls only change the text and
     * show it again; a context passed to setContext after the first call is not used for it.
     */
    public void showTransparentDialog(String text) {
        // Built on first use over the Context given to setContext: textv on a transparent window.
        if(transparentDialog == null){
            transparentDialog = new Dialog(context);
            transparentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            textv = new TextView(context);
            transparentDialog.setContentView(textv);
            transparentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        textv.setText(text);
        transparentDialog.show();
    }
    
   /**
    * Does nothing before the first showTransparentDialog; the dialog is only hidden and kept for
    * reuse.
    */
   public void dismissTransparentDialog(){
    	if(transparentDialog != null) transparentDialog.dismiss();
    }
   
   /**
    * Grouping is fixed to commas regardless of locale, e.g. "1234567" gives "1,234,567". Only the
    * exact empty string counts as 0; blank or non-numeric text, or a value outside int range,
    * throws NumberFormatException.
    */
   public String formatCantAnuncios(String cantAnuncios){
	    int cantAnuncios_int =  Integer.parseInt(cantAnuncios.equalsIgnoreCase("")?"0":cantAnuncios.trim());
	    DecimalFormatSymbols fmts = new DecimalFormatSymbols();
	    fmts.setDecimalSeparator('.');
	    fmts.setGroupingSeparator(',');
	    DecimalFormat fmt = new DecimalFormat("###,###,##0");
	    fmt.setDecimalFormatSymbols(fmts);
		return fmt.format(cantAnuncios_int);
	}
   
   /**
    * Same rules as formatCantAnuncios over the long range, with the pattern's literal "$ " in
    * front, e.g. "2500000" gives "$ 2,500,000".
    */
   public String formatPrice(String price){
	    long price_int =  Long.parseLong(price.equalsIgnoreCase("")?"0":price.trim());
	    DecimalFormatSymbols fmts = new DecimalFormatSymbols();
	    fmts.setDecimalSeparator('.');
	    fmts.setGroupingSeparator(',');
	    fmts.setCurrencySymbol("$ ");
	    DecimalFormat fmt = new DecimalFormat("$ ###,###,###,##0");
	    fmt.setDecimalFormatSymbols(fmts);
		return fmt.format(price_int);
	}
   
   /**
    * A zero width or height means no resizing and returns the same bitmap; otherwise a scaling
    * failure, such as a negative size or a null source, is logged and gives null.
    */
   public Bitmap resizeFromBitmap(Bitmap toResize, int width, int height){  
      Bitmap resized = null;
      if(width != 0 && height != 0){
         try {  
            resized = Bitmap.createScaledBitmap(toResize,width,height,true);  
         } catch(Exception e) {  
             Log.e(TAG_APP, "error en resizeFromBitmap-- "+e);
         }  
     }else{  
         resized = toResize;  
     }  
     return resized;  
   }
   
   /**
    * Decodes the resource through the stored context before scaling; any failure on the way is
    * logged and gives null.
    */
   public Bitmap resizeFromSource(int resource, int width, int height) {  
       Bitmap bmpMod = null;  
       try {  
           Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),resource);  
           bmpMod = Bitmap.createScaledBitmap(bmp, width, height, true);  
       } catch(Exception e) {             

           Log.e(TAG_APP, "error en resizeFromSource -- "+e);
       }  
       return bmpMod;  
   }  
 
   //lengthRow2 = 0 uses lengthRow1 for every row
   public ArrayList<String> getRowsByLength(String text, int lengthRow1, int lengthRow2, int orientation){ 
       
       // Cuts text into rows of the chosen character counts, then extends each row through the
       // next run of word characters so a word cut in half stays on one row. Example with
       // lengthRow1 8 and lengthRow2 0: "hello world foo" is cut to "hello wo", extended with
       // "rld" to "hello world", and the rest gives " foo", keeping its leading space.
       int startSplitt = 0;
       int end = 0;
       int counter = 0;
       int counter2 = 0;
       ArrayList<String> rows_cont = new ArrayList<String>();
       
       while(startSplitt < text.length()){
           String text_splitted = "";
           int lenght_of_row = 0;
           
           // Orientation 1 uses lengthRow1 for the first two rows and lengthRow2 after;
           // orientation 2 starts with one lengthRow2 row, then two lengthRow1 rows, then
           // lengthRow2 again.
           if(lengthRow2 != 0){
                if(orientation == 1){
                      if(counter < 2){
                           lenght_of_row = lengthRow1;
                           counter++;
                      }else{
                           lenght_of_row = lengthRow2;
                      }
                }else if(orientation == 2){                        
                      if(counter2 == 0){
                           lenght_of_row = lengthRow2;
                           counter2++;
                      }else{
                           if(counter < 2){
                                lenght_of_row = lengthRow1;
                                counter++;
                           }else{
                                lenght_of_row = lengthRow2;
                           }            
                      }                      
                }
           }else{
                  lenght_of_row = lengthRow1;
           }
           
           // end builds on the previous row's end, including any word extension, so each row's
           // count starts where the last row stopped.
           end = end + lenght_of_row;
           
           if(text.substring(startSplitt).length() > lenght_of_row){
                text_splitted = text.substring(startSplitt,end);                     
                startSplitt = end;
           }else{
                text_splitted = text.substring(startSplitt);
                // Pushed past the length so the extension step is skipped and the loop ends after
                // this row.
                startSplitt = text.length()+1;
           }
           
           
           if(startSplitt < text.length()){
                 // Search in a String of word-characters. 
                 // The pattern \w+ matches corresponding string of word-characters.
                 Pattern word = Pattern.compile("\\w+");  
                 Matcher matcher = word.matcher(text.substring(startSplitt));
                 int coincidence;
                 // find searches forward, so if the cut falls on a space the row takes the space
                 // and the following word. When that word runs to the end of the text (hitEnd),
                 // the row is not extended and the word starts the next row.
                 if (matcher.find() && !matcher.hitEnd())
                 {
                      coincidence = matcher.end() + startSplitt;
                 }else{
                      coincidence = startSplitt;
                 }
                 end = coincidence;
                 text_splitted += text.substring(startSplitt,coincidence);
                 startSplitt = end;          
           }            
           rows_cont.add(text_splitted);
       }
    
       return rows_cont; 
   }
 
   /**
    * Packs whole words into at most number_lines lines whose measured pixel width stays below
    * des_width and concatenates them into one string, each word followed by a space, without line
    * breaks.
    */
   public String getTextByLines(String text, int des_width, int number_lines, Typeface tf, int text_size) {
       Rect bounds = new Rect();
       String complete_line = "";
       Paint paint = new Paint ();
       String[] words = text.split("\\s+");

       paint.setTypeface(tf);
       paint.setTextSize(text_size);

       int counter_words_in_test = 0;

       for (int i = 0;i<number_lines;i++){
                String text_for_test = "";
                String line = "";
                int text_width = 0;

                while((text_width < des_width)&&(counter_words_in_test < words.length)){
                     if(text_width < des_width){ 
                         text_for_test += words[counter_words_in_test] + " ";
                         paint.getTextBounds(text_for_test,0 ,text_for_test.length(),bounds);
                         text_width = bounds.width();
                         // A word that brings the line to des_width or more is not consumed, so it
                         // opens the next line.
                         if(text_width < des_width){
                             line = text_for_test;
                         }else{
                                  break;
                         }
                         counter_words_in_test++; 

                     }else{
                          break;
                     }
                }
                complete_line += line;
                
        }
        try{
        // Compares character counts only: when every word fits, the result gains a trailing space
        // and is at least as long as single-spaced input, so "a b" returns "a b " with no
        // ellipsis.
        if(complete_line.length()<text.length()) complete_line += "...";
        }catch (Exception e){
        	Log.e("i7c_main","error getTextByLines :: "+e);
        	complete_line += "...";
        }
        return complete_line;
   }
   
   /**
    * Adds "<br>" after each newline while keeping the newline itself, so "a\nb" becomes
    * "a\n<br>b".
    */
   public String addBR(String text){	   
       String new_text = "";
       int startSplitt = 0;
       Pattern whitespace = Pattern.compile("\\n");  
       Matcher matcher = whitespace.matcher(text);

       while (matcher.find() && !matcher.hitEnd())
       {            
           int coincidence = matcher.end();
           new_text += text.substring(startSplitt, coincidence)+"<br>";
           startSplitt = coincidence;
       }
       return new_text+text.substring(startSplitt);
   }
   
   /**
    * Replaces each "<br>" with a newline; coincidence-4 drops the four tag characters, so "a<br>b"
    * becomes "a\nb".
    */
   public String addNL(String text){	   
       String new_text = "";
       int startSplitt = 0;
       Pattern br = Pattern.compile("<br>");  
       Matcher matcher = br.matcher(text);

       while (matcher.find() && !matcher.hitEnd())
       {            
           int coincidence = matcher.end();
           new_text += text.substring(startSplitt, coincidence-4)+"\n";
           startSplitt = coincidence;
       }
       return new_text+text.substring(startSplitt);
   }

   /**
    * pattern is a regular expression, not literal text, and matches are counted without overlap,
    * so ("aaaa", "aa") gives 2; a malformed pattern throws PatternSyntaxException.
    */
   public int getNumberMatches(String text, String pattern){
	   int count = 0;
	   Pattern string_to_find = Pattern.compile(pattern);
	   Matcher matcher = string_to_find.matcher(text);

	    while (matcher.find()) count++;

	    return count;
   }
   
   /**
    * Wraps words greedily by measured width, as getTextByLines does, and returns text_size times
    * the line count, e.g. three lines at size 20 give 60. Empty text still splits into one empty
    * word and counts as one line.
    */
   public int heightTextInTV (String text, int width_tv, Typeface tf, int text_size) {
       Rect bounds = new Rect();
       Paint paint = new Paint ();
       String[] words = text.split("\\s+");
       paint.setTypeface(tf);
       paint.setTextSize(text_size);

       int counter_words_in_test = 0;
       int counter_columns = 0;

       while(counter_words_in_test < words.length){
                int text_width = 0;
                String text_for_test = "";
                int first_word = counter_words_in_test;

                while((text_width < width_tv)&&(counter_words_in_test < words.length)){
                     if(text_width < width_tv){ 
                         text_for_test += words[counter_words_in_test] + " ";
                         paint.getTextBounds(text_for_test,0 ,text_for_test.length(),bounds);
                         text_width = bounds.width();
                         if(text_width < width_tv){
                             
                         }else{
                                  break;
                         }
                         counter_words_in_test++;
                     }else break;
                }
                // a word wider than the view still takes a line of its own
                if(counter_words_in_test == first_word) counter_words_in_test++;
                counter_columns++;
        }
        return text_size*counter_columns;
    }
   
   /**
    * Same wrapping as heightTextInTV, but stops once the height reaches height_tv and returns
    * {words consumed, height}. The line that crosses the limit is still counted: with size 20 and
    * height_tv 50, lines end at 20, 40 and 60.
    */
   public int[] heightTextInTVAdsListRow (String text, int width_tv, int height_tv, Typeface tf, int text_size) {
       Rect bounds = new Rect();
       Paint paint = new Paint ();
       String[] words = text.split("\\s+");
       paint.setTypeface(tf);
       paint.setTextSize(text_size);

       int counter_words_in_test = 0;
       int counter_columns = 0;
       int height_text = 0;
       
       while(counter_words_in_test < words.length && height_text <height_tv){
                int text_width = 0;
                String text_for_test = "";

                while((text_width < width_tv)&&(counter_words_in_test < words.length)){
                     if(text_width < width_tv){ 
                         text_for_test += words[counter_words_in_test] + " ";
                         paint.getTextBounds(text_for_test,0 ,text_for_test.length(),bounds);
                         text_width = bounds.width();
                         if(text_width < width_tv){
                             
                         }else{
                                  break;
                         }
                         counter_words_in_test++;
                     }else break;
                }
                counter_columns++;
                height_text = text_size*counter_columns;                
        }
        return new int[]{counter_words_in_test,height_text};
    }
   
   /**
    * Returns the first num_hcols greedily wrapped lines joined together, with no ellipsis; lines
    * past the last word add nothing.
    */
   public String getNumHorizontalCols(String text, int width_tv, Typeface tf, int text_size, int num_hcols) {
       String ret = "";
       Rect bounds = new Rect();
       Paint paint = new Paint ();
       String[] words = text.split("\\s+");
       paint.setTypeface(tf);
       paint.setTextSize(text_size);

       int counter_words_in_test = 0;
       String line;

       for(int i=0;i<num_hcols;i++){
                int text_width = 0;
                String text_for_test = "";
                line = "";
                while((text_width < width_tv)&&(counter_words_in_test < words.length)){
                     if(text_width < width_tv){ 
                         text_for_test += words[counter_words_in_test] + " ";
                         paint.getTextBounds(text_for_test,0 ,text_for_test.length(),bounds);
                         text_width = bounds.width();
                         if(text_width < width_tv){
                             line = text_for_test;
                         }else{
                                  break;
                         }
                         counter_words_in_test++;
                     }else break;
                }
                ret += line;
        }
        return ret;        
   }
   
   /**
    * Copies raw pixels, height times row bytes, e.g. 20000 bytes for a 100x50 ARGB_8888 bitmap;
    * the stream has no image header or compression.
    */
   public InputStream bitmapToInputStream(Bitmap bitmap) {
	    int size = bitmap.getHeight() * bitmap.getRowBytes();
	    ByteBuffer buffer = ByteBuffer.allocate(size);
	    bitmap.copyPixelsToBuffer(buffer);
	    return new ByteArrayInputStream(buffer.array());
	}
    
    //*****************************
    // Buscador Handler AT
    //*****************************
      public static class BuscarHandlerAT extends AsyncTask<Void, Integer, Integer> { 

          /**
           * The server base comes from the i7c.server system property, with a built-in default;
           * the encoded query goes between this and url_buscar_2.
           */
          private String url_buscar_1 = System.getProperty("i7c.server", "http://news-portal.example/") + "buscar/apple_search.php?q="; 
          private String url_buscar_2 = "&limit=20&orden=DESC&fechaIni=2007-01-01&fechaFin=2020-01-01&tipoNota=&reportero=no&offset=0";
          private String texto_buscar = "";
          private Handler func_handler;

          /**
           * func_handler receives one message with the outcome when doInBackground finishes.
           */
          public BuscarHandlerAT(Handler func_handler, String texto_buscar){
              this.func_handler = func_handler;
              this.texto_buscar = texto_buscar;
          }

          /**
           * Runs on the background thread and posts its result itself: arg1 is 1 for parsed
           * results, 3 when numFound is "0", 2 when no response body was read, and 0 when parsing
           * throws; obj carries the encoded query.
           */
          protected Integer doInBackground(Void... params) {                  
              try{
                  // If encoding fails the raw text is used, both in the URL and in the message.
                  texto_buscar = URLEncoder.encode(texto_buscar, "UTF-8");
              }catch (Exception e){}
              String url_buscar = url_buscar_1+texto_buscar+url_buscar_2;

              HttpClient client = new DefaultHttpClient();
              HttpPost post = new HttpPost(url_buscar);
              String responseBody = "";
              try {
                   HttpResponse response = client.execute(post);
                   if( response != null ){
                       responseBody = EntityUtils.toString(response.getEntity());
                   }else{
                       responseBody = "";
                   }
              }catch (Exception e){

              }
              // Request errors are swallowed above, so the client is shut down on every path.
              client.getConnectionManager().shutdown();
          int ret = 0;
          // A failed request leaves responseBody as the initial empty literal, which selects code
          // 2.
          if( responseBody != null  && responseBody != ""){
              try {
                  JSONObject jObject = new JSONObject(responseBody);
                  JSONObject response = jObject.getJSONObject("response");
                  JSONObject highlighting = jObject.getJSONObject("highlighting");

                  String numFound = response.getString("numFound");
                  if( !numFound.equalsIgnoreCase("0") ){
                      result_array = new ArrayList<HashMap<String, String>>();	
                      //Getting Array of result
                      JSONArray docs = response.getJSONArray("docs");

                      // looping through All Results
                      for(int i = 0; i < docs.length(); i++){
                          HashMap<String, String> item = new HashMap<String, String>();
                          JSONObject result = docs.getJSONObject(i);
                          // Ids take the form type_number and only type N is kept. An id without
                          // an underscore throws, which ends parsing with code 0 and leaves
                          // result_array partly filled.
                          String[] tipo_id = result.getString("id").split("_");
                          String tipo = tipo_id[0];
                          String id = tipo_id[1];
                          if( tipo.equalsIgnoreCase("N") ){

                              item.put("encabezado",result.getString("encabezado"));
                              item.put("fechaHora", result.getString("fechaHora"));
                              item.put("id", id);
                              item.put("url", result.getString("url"));

                              //Add url XML for loading detail
                              String folder = "";
                              // Groups ids by their leading digits: "123456" gives folder 120000
                              // and "12345" gives 10000; other lengths leave the folder empty.
                              if( id.length() == 6 ){
                                  folder = id.substring(0, 2)+"0000";
                              }else if ( id.length() == 5 ){
                                  folder = id.substring(0, 1)+"0000";
                              }
                              String url_xml = "http://news-portal.example/static/xml_apple/noticias/"+folder+"/"+id+".xml";
                              item.put("url_xml", url_xml);

                              try{
                                  // Snippets are keyed by the full id; the first bodytext entry is
                                  // used, and a missing one stores an empty string.
                                  JSONObject h_result = highlighting.getJSONObject( result.getString("id") );
                                  JSONArray h_texto = h_result.getJSONArray("bodytext");

                                  item.put("texto_coincidencia", h_texto.getString(0));

                              }catch (Exception e){
                                  item.put("texto_coincidencia", "");
                              }

                              result_array.add(item);
                          }
                      }
                      // Set even when no document has type N, so result_array can be empty with
                      // code 1.
                      ret = 1;

                  }else{ //no_results_found					        	
                      ret = 3;
                  }
              }catch (Exception e) {}
          }else{ //error_api
              ret = 2;
          }        		
          Message msg = func_handler.obtainMessage();
          msg.obj = texto_buscar;
          msg.arg1 = ret;
          func_handler.sendMessage(msg);
          return ret;
        } 
      }      
}
