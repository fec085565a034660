/*
 * Holds one classified ad and moves it between three forms: a JSON object from the server, an
 * Android Parcel for passing between components, and a flat string map for an add or update
 * request. The JSON constructor fills fields through the setters, which normalize input: numeric
 * strings become ints with "" read as 0, the text "null" becomes "", image URLs get size suffixes,
 * and the creation timestamp is reformatted. Images, keyvars, variables and comments each have a
 * setter that builds its list from a JSON array, logging and skipping entries that fail. Before
 * sending, createNewAd or editAd sets the credentials and action, and getAnuncioParams reads them
 * together with the editable fields and the type flags that the image setters switch on.
 */
package app.briratec.datamodels;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.briratec.utils.AnunciosUtils;
import app.briratec.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Parcelable so an ad can travel in an Intent or Bundle; the field order shared by
 * writeToParcel and readFromParcel is the format of that data.
 */
public class Anuncio implements Parcelable {

    /**
     * Shown in place of a price when the JSON constructor finds no price key, or finds one with an
     * empty value.
     */
    public static final String EMPTY_PRICE = "Contacte al vendedor";
    /**
     * Values for accion: createNewAd sets ACTION_CREATE, while editAd and the field default use
     * ACTION_UPDATE.
     */
    public static final String ACTION_CREATE = "crear";
    public static final String ACTION_UPDATE = "actualizar";

    /**
     * setFechaCreacion parses server timestamps with this pattern and rewrites them with
     * FORMAT_FECHA_HORA_FINAL, which puts the day first and drops the seconds.
     */
    public static final String FORMAT_FECHA_HORA_SOURCE = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_FECHA_HORA_FINAL = "dd-MM-yyyy HH:mm";

    /**
     * Log tag used by every parse error this class logs.
     */
    public static final String ANUNCIO_TAG = "anuncio";

    /**
     * Sent as the navegador request parameter by getAnuncioParams.
     */
    public static final String NAVEGADOR = "ReporteCiudadano Android APP";
    /**
     * getLinkAnuncio appends the numeric id to this prefix to build the sharing link.
     */
    private static final String ANUNCIO_BASE_URL = "http://clasificados.example/clasificados/anuncio.php?id=";

    /**
     * Raw text of the JSON object the ad was built from; it is not written to the Parcel, so a
     * parcelled copy has it empty.
     */
    private String jsonData = "";
    private int idCategoria = 0;
    private int idSubcategoria = 0;
    private int id = 0;
    private String titulo = "";
    private String descripcion = "";
    private String username = "";
    private String precio = "";
    /**
     * -1 marks an ad with no status yet; createNewAd resets status to this value.
     */
    private int status = -1;
    private int subStatus = -1;
    private String archivo = "";
    /**
     * Decoded image held only in memory; neither the copy constructor nor the Parcel carries it.
     */
    private Bitmap archivoBmp = null;
    /**
     * images, comentarios and variables may be null; their getters replace null with a new empty
     * list on first read, but getKeyvars returns its field as it is.
     */
    private List<ImagenAnuncio> images = null;
    private String fechaRepublicacion = "";
    private String fechaModif = "";
    private String fechaCreacion = "";
    private String fechaCancelacion = "";
    private String url = "";
    private String telefonos = "";
    private String telefonos2 = "";
    private String email = "";
    private int numSharedFacebook = 0;
    private int numSharedEmail = 0;
    private int numVisitas = 0;
    private List<Comentario> comentarios = null;
    /**
     * keyvars and variables can end up as the same list object, because setVariables(JSONArray)
     * assigns its result to both.
     */
    private List<Filtro> keyvars = null;
    private List<Filtro> variables = null;

    // Campos especiales en agregar anuncio //
    private String pseudo = "";
    /**
     * These request fields go out unchanged in getAnuncioParams (android_2 under the key android),
     * and the Parcel carries every one of them.
     */
    private String android_2 = "1";
    private String accion = ACTION_UPDATE;
    private String movil = "1";
    private String movil_username = "";
    private String movil_password = "";
    /**
     * tipoTxt and tipoImg form the first two digits of getTipo; text starts on, and images switch
     * on once a non-empty image list is set.
     */
    private boolean tipoTxt = true;
    private boolean tipoImg = false;
    private String lastId = "0";
    private String format = "texto";
    private String vbitrate = "1200";


    /**
     * EMPTY CONSTRUCTOR
     */
    public Anuncio() {
    }

    /**
     * Used only by CREATOR; fields start at their declared defaults before readFromParcel
     * overwrites the parcelled ones.
     */
    private Anuncio(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies the id, text, price, status, date and contact fields through the setters, so dates
     * equal to "null" are blanked as usual; username, counters, comments, jsonData and the request
     * fields keep their defaults. The image, keyvar and variable lists are shared by reference,
     * not copied.
     */
    public Anuncio(Anuncio anuncioObj) {

        setIdCategoria(anuncioObj.getIdCategoria());
        setIdSubcategoria(anuncioObj.getIdSubcategoria());

        setId(anuncioObj.getId());
        setTitulo(anuncioObj.getTitulo());
        setDescripcion(anuncioObj.getDescripcion());

        setPrecio(anuncioObj.getPrecio());
        setStatus(anuncioObj.getStatus());
        setSubStatus(anuncioObj.getSubStatus());

        // Assigned directly instead of through setArchivo, so the value is kept as it is, with no
        // null check and no _tiny rewrite.
        this.archivo = anuncioObj.getArchivo();
        // setImages also turns tipoImg on when the shared list has entries.
        setImages(anuncioObj.getImages());
        setFechaRepublicacion(anuncioObj.getFechaRepublicacion());
        setFechaModif(anuncioObj.getFechaModif());
        setFechaCreacion(anuncioObj.getFechaCreacion());
        setFechaCancelacion(anuncioObj.getFechaCancelacion());

        setUrl(anuncioObj.getUrl());
        setTelefonos(anuncioObj.getTelefonos());
        setTelefonos2(anuncioObj.getTelefonos2());
        setEmail(anuncioObj.getEmail());

        setKeyvars(anuncioObj.getKeyvars());
        setVariables(anuncioObj.getVariables());


    }

    /**
     * ANUNCIO A PARTIR DE UN JSON OBJECT
     *
     * @param anuncioObj
     * @throws Exception
     */
    public Anuncio(JSONObject anuncioObj) throws Exception {

        if (anuncioObj != null) {
            setJsonData(anuncioObj.toString());
        }

        // These five keys are read with getString, so a missing key throws JSONException and a
        // non-numeric id throws NumberFormatException, both out of the constructor.
        setIdCategoria(anuncioObj.getString("idCategoria"));
        setIdSubcategoria(anuncioObj.getString("idSubCategoria"));

        setId(anuncioObj.getString("id"));
        setTitulo(anuncioObj.getString("titulo"));
        setDescripcion(anuncioObj.getString("descripcion"));

        // campos opcionales, solo se asignan si vienen en el json //
        if (anuncioObj.has("username")) {
            setUsername(anuncioObj.getString("username"));
        }
        // The lower-case key wins when both spellings are present.
        if (anuncioObj.has("precio")) {
            setPrecio(anuncioObj.getString("precio"));
        } else if (anuncioObj.has("Precio")) {
            setPrecio(anuncioObj.getString("Precio"));
        }
        // Also covers the case where neither price key exists, since precio starts as "".
        if (this.precio.equalsIgnoreCase("")) {
            this.precio = EMPTY_PRICE;
        }

        // Without a status key the ad keeps -1, while an empty status value is stored as 0.
        if (anuncioObj.has("status")) {
            setStatus(anuncioObj.getString("status"));
        }
        if (anuncioObj.has("subStatus")) {
            setSubStatus(anuncioObj.getString("subStatus"));
        }

        // archivo must be set before the image arrays are read, because setImagesObject only picks
        // a cover image while archivo is still empty.
        if (anuncioObj.has("archivo")) {
            setArchivo(anuncioObj.getString("archivo"));
        }
        // A plain array of URL strings under images is preferred over the object array under
        // imagenes; only one of the two is read.
        if (anuncioObj.has("images")) {
            setImagesStrings(anuncioObj.getJSONArray("images"));
        } else if (anuncioObj.has("imagenes")) {
            setImagesObject(anuncioObj.getJSONArray("imagenes"));
        }

        if (anuncioObj.has("fechaRepublicacion")) {
            setFechaRepublicacion(anuncioObj.getString("fechaRepublicacion"));
        }
        if (anuncioObj.has("fechaModif")) {
            setFechaModif(anuncioObj.getString("fechaModif"));
        }
        if (anuncioObj.has("fechaCreacion")) {
            setFechaCreacion(anuncioObj.getString("fechaCreacion"));
        }
        if (anuncioObj.has("fechaCancelacion")) {
            setFechaCancelacion(anuncioObj.getString("fechaCancelacion"));
        }

        // The incoming key is upper-case URL, while getAnuncioParams sends the same field as url.
        if (anuncioObj.has("URL")) {
            setUrl(anuncioObj.getString("URL"));
        }
        if (anuncioObj.has("telefonos")) {
            setTelefonos(anuncioObj.getString("telefonos"));
        }
        if (anuncioObj.has("email")) {
            setEmail(anuncioObj.getString("email"));
        }

        if (anuncioObj.has("num_shared_facebook")) {
            setNumSharedFacebook(anuncioObj.getString("num_shared_facebook"));
        }
        if (anuncioObj.has("num_shared_email")) {
            setNumSharedEmail(anuncioObj.getString("num_shared_email"));
        }

        if (anuncioObj.has("num_visitas")) {
            setNumVisitas(anuncioObj.getString("num_visitas"));
        }

        if (anuncioObj.has("comentarios")) {
            setComentarios(anuncioObj.getJSONArray("comentarios"));
        }

        // Without a keyvars key the list is set empty rather than left null.
        if (anuncioObj.has("keyvars")) {
            setKeyvars(anuncioObj.getJSONArray("keyvars"), anuncioObj);
        } else {
            setKeyvars(new ArrayList<Filtro>());
        }

        // Because this runs after the keyvars step, a non-empty variables array replaces keyvars
        // with the variables list; an empty array sets variables to null and leaves keyvars as
        // built above.
        if (anuncioObj.has("variables")) {
            setVariables(anuncioObj.getJSONArray("variables"));
        }else {
            setVariables(new ArrayList<Filtro>());
        }

    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(int idCategoria) {
        this.idCategoria = idCategoria;
    }
    /**
     * Empty text becomes 0, so "" gives 0 and "12" gives 12; any other non-digit text, including
     * "null", throws NumberFormatException. The other String overloads for numbers below follow
     * the same rule.
     */
    public void setIdCategoria(String idCategoria) {
        this.idCategoria = Integer.parseInt( idCategoria.equalsIgnoreCase("") ? "0" : idCategoria );
    }

    public int getIdSubcategoria() {
        return idSubcategoria;
    }

    public void setIdSubcategoria(int idSubcategoria) {
        this.idSubcategoria = idSubcategoria;
    }
    public void setIdSubcategoria(String idSubcategoria) {
        this.idSubcategoria = Integer.parseInt( idSubcategoria.equalsIgnoreCase("") ? "0" : idSubcategoria );
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public void setId(String id) {
        this.id = Integer.parseInt( id.equalsIgnoreCase("") ? "0" : id );
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPrecio() {
        return precio;
    }

    public void setPrecio(String precio) {
        this.precio = precio;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public void setStatus(String status) {
        this.status = Integer.parseInt( status.equalsIgnoreCase("") ? "0" : status );
    }

    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }
    public void setSubStatus(String subStatus) {
        this.subStatus = Integer.parseInt( subStatus.equalsIgnoreCase("") ? "0" : subStatus );
    }

    public String getArchivo() {
        return archivo;
    }

    public void setArchivo(String archivo) {
        // Null or the text "null" becomes empty, so this setter never stores null.
        if (archivo == null || archivo.equalsIgnoreCase("null")) {
            archivo = "";
        }
        // The contains check stops a second suffix when a value passes through here twice:
        // "foto.jpg" becomes "foto_tiny.jpg", and "foto_tiny.jpg" stays as it is.
        this.archivo = !archivo.contains("_tiny") ? archivo.replaceAll(".jpg", "_tiny.jpg") : archivo;
    }

    public Bitmap getArchivoBmp() {
        return archivoBmp;
    }

    public void setArchivoBmp(Bitmap archivoBmp) {
        this.archivoBmp = archivoBmp;
    }

    public List<ImagenAnuncio> getImages() {
        // The new list is stored, so the result is never null and later reads return the same
        // list.
        if (images == null) {
            images = new ArrayList<>();
        }
        return images;
    }

    public void setImages(List<ImagenAnuncio> images) {
        // Stores the list by reference; tipoImg is turned on if it has entries, and a null or
        // empty list leaves the flag as it was.
        this.images = images;
        setTipoImg();
    }
    /**
     * Treats each entry as an image URL; position and orden both take the array index, so the
     * third string gets 2 for both.
     */
    public void setImagesStrings(JSONArray imagesArr) {
        // A null or empty array clears images to null and returns before setTipoImg, so tipoImg is
        // not changed.
        if (imagesArr == null || imagesArr.length() == 0) {
            this.images = null;
            return;
        }
        int len = imagesArr.length();
        // The list is built locally and assigned after the loop, so the field is replaced in one
        // step.
        List<ImagenAnuncio> images = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            try {
                String urlImg = imagesArr.getString(i);
                // Inserts _web before the extension unless it is already present, so "a.jpg"
                // becomes "a_web.jpg".
                if (!urlImg.contains("_web")) {
                    urlImg = urlImg.replaceAll(".jpg", "_web.jpg");
                }
                ImagenAnuncio image = new ImagenAnuncio();
                image.setPosition(i);
                image.setOrden(i);
                image.setUrl(urlImg);
                images.add(image);
            } catch (Exception e) {
                Log.e(ANUNCIO_TAG, "Error al parsear imagen anuncio :: " + e.getMessage());
            }
        }
        this.images = images;
        setTipoImg();
    }
    /**
     * Builds images from objects with idAnuncio, folder, archivo, orden, texto and url keys; a
     * missing key makes getString throw, and only that entry is logged and dropped.
     */
    public void setImagesObject(JSONArray imagesArr) {
        if (imagesArr == null || imagesArr.length() == 0) {
            this.images = null;
            return;
        }
        int len = imagesArr.length();
        List<ImagenAnuncio> images = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject imagen = imagesArr.getJSONObject(i);

                ImagenAnuncio image = new ImagenAnuncio();
                image.setPosition(i);
                image.setIdAnuncio(imagen.getString("idAnuncio"));
                image.setFolder(imagen.getString("folder"));
                image.setArchivo(imagen.getString("archivo"));
                image.setOrden(imagen.getString("orden"));
                image.setTexto(imagen.getString("texto"));

                // si trae _huge reemplazamos por _web //
                String url = imagen.getString("url").replace("_huge", "_web");
                image.setUrl(url);

                // la imagen con orden 1 se usa como portada si no hay archivo //
                int orden = image.getOrden();
                // Only the first image with orden 1 becomes the cover, because archivo is
                // non-empty afterwards; its URL is stored directly, so it gets no _tiny suffix. If
                // archivo already came from the JSON, no image is marked portada.
                if (this.archivo.equalsIgnoreCase("") && orden == 1) {
                    this.archivo = image.getUrl();
                    image.setPortada(true);
                }

                images.add(image);

            } catch (Exception e) {
                Log.e(ANUNCIO_TAG, "Error al parsear imagen anuncio :: " + e.getMessage());
            }
        }
        this.images = images;
        setTipoImg();
    }

    public String getFechaRepublicacion() {
        return fechaRepublicacion;
    }

    public void setFechaRepublicacion(String fechaRepublicacion) {
        // Null and the text "null" become empty; other values are stored unchanged, with no date
        // reformatting.
        this.fechaRepublicacion = (fechaRepublicacion == null || fechaRepublicacion.equalsIgnoreCase("null")) ? "" : fechaRepublicacion;
    }

    public String getFechaModif() {
        return fechaModif;
    }

    public void setFechaModif(String fechaModif) {
        this.fechaModif = (fechaModif == null || fechaModif.equalsIgnoreCase("null")) ? "" : fechaModif;
    }

    public String getFechaCreacion() {
        return fechaCreacion;
    }

    public void setFechaCreacion(String fechaCreacion) {
        if (fechaCreacion == null || fechaCreacion.equalsIgnoreCase("null")) {
            fechaCreacion = "";
        }
        if (!fechaCreacion.equalsIgnoreCase("")) {
            // Only values longer than 11 characters, a date with a time part, are reformatted;
            // shorter date-only values are stored unchanged.
            if (fechaCreacion.length() > 11) {
                SimpleDateFormat sdf_source = new SimpleDateFormat(FORMAT_FECHA_HORA_SOURCE);
                SimpleDateFormat sdf_final = new SimpleDateFormat(FORMAT_FECHA_HORA_FINAL);
                try {
                    Date date_fechaCreacion = sdf_source.parse(fechaCreacion);
                    fechaCreacion = sdf_final.format(date_fechaCreacion);
                } catch (Exception e) {
                    Log.e(ANUNCIO_TAG, "Error al parsear fecha :: " + e.getMessage());
                }
            }
        }
        this.fechaCreacion = fechaCreacion;
    }

    public String getFechaCancelacion() {
        return fechaCancelacion;
    }

    public void setFechaCancelacion(String fechaCancelacion) {
        this.fechaCancelacion = (fechaCancelacion == null || fechaCancelacion.equalsIgnoreCase("null")) ? "" : fechaCancelacion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTelefonos() {
        return telefonos;
    }

    public void setTelefonos(String telefonos) {
        this.telefonos = telefonos;
    }

    public String getTelefonos2() {
        return telefonos2;
    }

    public void setTelefonos2(String telefonos2) {
        this.telefonos2 = telefonos2;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getNumSharedFacebook() {
        return numSharedFacebook;
    }

    public void setNumSharedFacebook(int numSharedFacebook) {
        this.numSharedFacebook = numSharedFacebook;
    }
    public void setNumSharedFacebook(String numSharedFacebook) {
        this.numSharedFacebook = Integer.parseInt( numSharedFacebook.equalsIgnoreCase("") ? "0" : numSharedFacebook );
    }


    public int getNumSharedEmail() {
        return numSharedEmail;
    }

    public void setNumSharedEmail(int numSharedEmail) {
        this.numSharedEmail = numSharedEmail;
    }
    public void setNumSharedEmail(String numSharedEmail) {
        this.numSharedEmail = Integer.parseInt( numSharedEmail.equalsIgnoreCase("") ? "0" : numSharedEmail );
    }

    public int getNumVisitas() {
        return numVisitas;
    }

    public void setNumVisitas(int numVisitas) {
        this.numVisitas = numVisitas;
    }
    public void setNumVisitas(String numVisitas) {
        this.numVisitas = Integer.parseInt( numVisitas.equalsIgnoreCase("") ? "0" : numVisitas );
    }

    public List<Comentario> getComentarios() {
        if (comentarios == null) {
            comentarios = new ArrayList<>();
        }
        return comentarios;
    }

    public void setComentarios(List<Comentario> comentarios) {
        this.comentarios = comentarios;
    }
    public void setComentarios(JSONArray comentariosArr) {
        // Null or empty arrays set comentarios to null, and getComentarios then returns a fresh
        // empty list.
        if (comentariosArr == null || comentariosArr.length() == 0) {
            this.comentarios = null;
            return;
        }
        int len = comentariosArr.length();
        List<Comentario> comentarios = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject comentarioObj = comentariosArr.getJSONObject(i);
                // Each entry goes to Comentario's JSON constructor; if that throws, only this
                // comment is logged and dropped.
                Comentario comentario = new Comentario(comentarioObj);
                comentarios.add(comentario);
            } catch (Exception e) {
                Log.e(ANUNCIO_TAG, "Error al parsear comentario :: " + e.getMessage());
            }
        }
        this.comentarios = comentarios;
    }

    public List<Filtro> getKeyvars() {
        return keyvars;
    }

    public void setKeyvars(List<Filtro> keyvars) {
        this.keyvars = keyvars;
    }

    /**
     * Each array entry is a key name whose value is looked up in the ad object itself: for a
     * listed key "color", the filter's nombre is "color" and the keyvar's name and raw value both
     * hold the value stored under "color".
     */
    public void setKeyvars(JSONArray keyvarsArr, JSONObject anuncioObj) {
        if (keyvarsArr == null || anuncioObj == null || keyvarsArr.length() == 0) {
            this.keyvars = null;
            return;
        }
        List<Filtro> keyvars = new ArrayList<>();
        int len = keyvarsArr.length();
        for (int i = 0; i < len; i++) {
            try {

                String name = keyvarsArr.getString(i);
                // A key listed in keyvars but absent from the ad makes getString throw, so that
                // entry is logged and skipped.
                String value = anuncioObj.getString(name);

                Filtro filtro = new Filtro();
                Keyvar keyvar = new Keyvar();

                filtro.setNombre(name);

                keyvar.setName(value);
                keyvar.setRawValue(value);
                filtro.setKeyvar(keyvar);

                keyvars.add(filtro);

            } catch (Exception e) {
                Log.e(ANUNCIO_TAG, "Error al parsear keyvar :: " + e.getMessage());
            }
        }
        this.keyvars = keyvars;
    }

    public List<Filtro> getVariables() {
        if (variables == null) {
            variables = new ArrayList<>();
        }
        return variables;
    }

    public void setVariables(List<Filtro> variables) {
        this.variables = variables;
    }

    /**
     * Each entry must carry nombre, valor, tipo_dato, id_variable and orden; a missing one throws
     * and drops that entry only.
     */
    public void setVariables(JSONArray variablesArr) {
        if (variablesArr == null || variablesArr.length() == 0) {
            this.variables = null;
            return;
        }
        List<Filtro> variables = new ArrayList<>();
        int len = variablesArr.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject variable = variablesArr.getJSONObject(i);
                String nombre = variable.getString("nombre");
                String valor = variable.getString("valor");
                String tipoDato = variable.getString("tipo_dato");
                Filtro filtro = new Filtro();
                filtro.setId(variable.getString("id_variable"));
                filtro.setOrden(variable.getString("orden"));
                filtro.setNombre(nombre);
                // tipos de dato: 1 = select, 2 = texto, 3 = numerico //
                if (tipoDato.equalsIgnoreCase("numeric")) {
                    filtro.setTipoDato(Filtro.TYPE_NUMERIC);
                } else if (tipoDato.equalsIgnoreCase("select")) {
                    filtro.setTipoDato(Filtro.TYPE_SELECT);
                } else if (tipoDato.equalsIgnoreCase("text")) {
                    filtro.setTipoDato(Filtro.TYPE_TEXT);
                }
                Keyvar keyvar = new Keyvar();
                // Select types have no case here, so their keyvar only gets the name and raw value
                // set after the switch.
                switch (filtro.getTipoDato()) {
                    case Filtro.TYPE_TEXT :
                        // codigo para tipo de dato texto //
                        keyvar.setTextInput(valor);
                        break;
                    case Filtro.TYPE_NUMERIC :
                        // codigo para tipo de dato numerico //
                        keyvar.setNumericInput(valor);
                        if (nombre.equalsIgnoreCase("precio")) {
                            valor = AppUtils.formatPrice(valor);
                        } else if (nombre.equalsIgnoreCase("kilometraje")) {
                            valor = AppUtils.formatCantAnuncios(valor);
                        }
                        break;
                }
                keyvar.setName(valor);
                keyvar.setRawValue(valor);
                filtro.setKeyvar(keyvar);
                // The same Keyvar object serves as both keyvar and filterKeyvar.
                filtro.setFilterKeyvar(keyvar);
                variables.add(filtro);
            } catch (Exception e) {
                Log.e(ANUNCIO_TAG, "Error al parsear keyvar :: " + e.getMessage());
            }
        }
        this.variables = variables;
        // keyvars now refers to the same list, so a change made through one field shows through
        // the other.
        this.keyvars = variables;
    }

    /**
     * Returns the raw value of the first filter whose keyvar name equals key, ignoring case, or ""
     * when none does. In both JSON builders the keyvar name holds the value itself, so key is
     * compared with values, not filter names.
     */
    public String getKeyvarValue(String key) {
        String ret = "";
        for (Filtro filtro : keyvars) {
            if (filtro.getKeyvar() != null && filtro.getKeyvar().getName().equalsIgnoreCase(key)) {
                ret = filtro.getKeyvar().getRawValue();
                break;
            }
        }
        return ret;
    }


    /**
     * Generate sharing url for current ad
     *
     * @return
     */
    public String getLinkAnuncio() {
        // The numeric id is appended as it is, so an ad without an id gets a link ending in 0.
        return ANUNCIO_BASE_URL + id;
    }


    /**
     * Builds the form fields for the add or update request from the current state; createNewAd or
     * editAd sets the credentials and accion these fields read.
     */
    public HashMap<String, String> getAnuncioParams() {

        HashMap<String, String> params = new HashMap<>();
        params.put("pseudo", pseudo);
        params.put("android", android_2);
        params.put("movil", movil);
        params.put("movil_username", movil_username);
        params.put("movil_password", movil_password);
        params.put("accion", accion);
        params.put("navegador", Anuncio.NAVEGADOR);
        params.put("format", format);
        params.put("vbitrate", vbitrate);
        params.put("lastId", lastId);
        params.put("tipoTxt", tipoTxt ? "1" : "0");
        params.put("tipoImg", tipoImg ? "1" : "0");
        // The video type is always sent empty, matching the fixed third digit 0 of getTipo.
        params.put("tipoVideo", "");
        params.put("tipo", getTipo());
        // accion was already put above with the same value; this put just replaces it in the
        // HashMap.
        params.put("accion", getAccion());


        // datos editables del anuncio //
        params.put("idAnuncio", Integer.toString(id));
        params.put("titulo", titulo);
        params.put("descripcion", descripcion);
        params.put("categoria", Integer.toString(idCategoria));
        params.put("subCategoria", Integer.toString(idSubcategoria));
        params.put("url", url);
        params.put("telefonos", telefonos);
        params.put("telefonos2", telefonos2);
        params.put("email", email);
        params.put("status", Integer.toString(status));
        params.put("subStatus", Integer.toString(subStatus));

        return params;

    }

    public void initUserInfo(UserV2 user) {
        // A null user leaves the current credentials unchanged.
        if (user != null) {
            setMovilUsername(user.getUsername());
            setMovilPassword(user.getPassword());
        }
    }

    // Agregar Anuncio //
    public void createNewAd(UserV2 user) {
        initUserInfo(user);
        // Resets status to -1 so getAnuncioParams sends the no-status value for a new ad.
        setStatus(-1);
        setAccion(ACTION_CREATE);
    }

    // Actualizar Anuncio //
    public void editAd(UserV2 user) {
        initUserInfo(user);
        // Unlike createNewAd, status is kept as loaded.
        setAccion(ACTION_UPDATE);
    }

    public void initPseudo() {
        // Uses the AnunciosUtils helper, not the static getPseudoAddAd of this class.
        this.pseudo = AnunciosUtils.getPseudoAddAd();
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = accion;
    }

    public String getMovilUsername() {
        return movil_username;
    }

    public void setMovilUsername(String movil_username) {
        this.movil_username = movil_username;
    }

    public String getMovilPassword() {
        return movil_password;
    }

    public void setMovilPassword(String movil_password) {
        this.movil_password = movil_password;
    }

    public String getTipo() {
        // Three-digit code of text flag, image flag and a fixed 0: with text and images on it is
        // "110", with text only "100".
        return new StringBuilder(tipoTxt ? "1" : "0")
                .append(tipoImg ? "1" : "0")
                .append("0")
                .toString();
    }
    public void setTipo(String tipo) {
        // Only three-character codes are accepted, and only their first two digits are read; any
        // other length changes nothing.
        if (tipo.length() == 3) {
            setTipoTxt(tipo.charAt(0) == '1');
            setTipoImg(tipo.charAt(1) == '1');
        }
    }

    public boolean isTipoTxt() {
        return tipoTxt;
    }

    public void setTipoTxt(boolean tipoTxt) {
        this.tipoTxt = tipoTxt;
    }

    public boolean isTipoImg() {
        return tipoImg;
    }

    public void setTipoImg() {
        // Only ever switches the flag on; an empty or null list leaves it as it was.
        if (this.images != null && images.size() > 0) {
            setTipoImg(true);
        }
    }

    public void setTipoImg(boolean tipoImg) {
        this.tipoImg = tipoImg;
    }

    public static String getPseudoAddAd() {
        // Builds a token from today's date as yyyyMMdd, then the current Unix time in seconds,
        // then a random number from 1000 to 9999: nextInt(9000) gives 0 to 8999 and adding 1000
        // shifts that range.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String token_year = sdf.format(cal.getTime());
        Random rand = new Random();
        int randomNum =  rand.nextInt((9999 - 1000) + 1) + 1000;
        return new StringBuilder(token_year)
                .append(System.currentTimeMillis() / 1000)
                .append(Integer.toString(randomNum))
                .toString();
    }

    public boolean evalNoPublish() {
        // Returns false only when title, description, both phone fields, url and email are all
        // empty and idCategoria is 0; filling any one of them makes it true.
        boolean eval = (
            this.titulo.equalsIgnoreCase("") &&
            this.descripcion.equalsIgnoreCase("") &&

            this.telefonos.equalsIgnoreCase("") &&
            this.telefonos2.equalsIgnoreCase("") &&

            this.url.equalsIgnoreCase("") &&
            this.email.equalsIgnoreCase("") &&

            this.idCategoria == 0
        ) ? true : false;
        return !eval ? true : false;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order of readFromParcel; adding, removing or moving a field
        // in one without the other shifts every later value.
        dest.writeInt(this.idCategoria);
        dest.writeInt(this.idSubcategoria);

        dest.writeInt(this.id);
        dest.writeString(this.titulo);
        dest.writeString(this.descripcion);
        dest.writeString(this.username);
        dest.writeString(this.precio);

        dest.writeInt(this.status);
        dest.writeInt(this.subStatus);

        dest.writeString(this.archivo);
        dest.writeString(this.fechaRepublicacion);
        dest.writeString(this.fechaModif);
        dest.writeString(this.fechaCreacion);
        dest.writeString(this.fechaCancelacion);

        dest.writeString(this.url);
        dest.writeString(this.telefonos);
        dest.writeString(this.telefonos2);
        dest.writeString(this.email);

        // The request fields, stored credentials included, travel with the ad.
        dest.writeString(this.pseudo);
        dest.writeString(this.android_2);
        dest.writeString(this.accion);
        dest.writeString(this.movil);
        dest.writeString(this.movil_username);
        dest.writeString(this.movil_password);
        // Booleans go as ints 1 or 0 and are read back by comparing with 0.
        dest.writeInt(this.tipoTxt ? 1 : 0);
        dest.writeInt(this.tipoImg ? 1 : 0);
        dest.writeString(this.lastId);
        dest.writeString(this.format);
        dest.writeString(this.vbitrate);



        // The lists go last; readFromParcel reads them in the same order with the element types'
        // CREATORs.
        dest.writeTypedList(this.images);
        dest.writeTypedList(this.keyvars);
        dest.writeTypedList(this.variables);

    }

    /**
     * Fields not in the Parcel, namely jsonData, archivoBmp, comentarios and the three counters,
     * keep their declared defaults in the new object.
     */
    private void readFromParcel(Parcel in) {

        this.idCategoria = in.readInt();
        this.idSubcategoria = in.readInt();

        this.id = in.readInt();
        this.titulo = in.readString();
        this.descripcion = in.readString();
        this.username = in.readString();
        this.precio = in.readString();

        this.status = in.readInt();
        this.subStatus = in.readInt();

        this.archivo = in.readString();
        this.fechaRepublicacion = in.readString();
        this.fechaModif = in.readString();
        this.fechaCreacion = in.readString();
        this.fechaCancelacion = in.readString();

        this.url = in.readString();
        this.telefonos = in.readString();
        this.telefonos2 = in.readString();
        this.email = in.readString();


        this.pseudo = in.readString();
        this.android_2 = in.readString();
        this.accion = in.readString();
        this.movil = in.readString();
        this.movil_username = in.readString();
        this.movil_password = in.readString();

        this.tipoTxt = in.readInt() == 0 ? false : true;
        this.tipoImg = in.readInt() == 0 ? false : true;

        this.lastId = in.readString();
        this.format = in.readString();
        this.vbitrate = in.readString();

        // A fresh list is created before each readTypedList, so after unparcelling these three
        // lists are not null.
        this.images = new ArrayList<ImagenAnuncio>();
        in.readTypedList(images, ImagenAnuncio.CREATOR);

        this.keyvars = new ArrayList<Filtro>();
        in.readTypedList(this.keyvars, Filtro.CREATOR);

        this.variables = new ArrayList<Filtro>();
        in.readTypedList(this.variables, Filtro.CREATOR);
    }

    /**
     * Android uses this CREATOR to rebuild ads from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<Anuncio> CREATOR = new Parcelable.Creator<Anuncio>() {

        @Override
        public Anuncio createFromParcel(Parcel in) {
            return new Anuncio(in);
        }

        @Override
        public Anuncio[] newArray(int size) {
            return new Anuncio[size];
        }
    };



}
