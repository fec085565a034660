/*
 * Shows the details of one of the user's own ads inside the main activity and wires its buttons to
 * mail, dial, web, share and edit/republish/delete actions. The host calls setView with an ad and
 * the category list, which fills the texts, the image gallery, the key-variable rows and the
 * contact data, then starts an asynchronous comments download. That download's listener checks
 * that the reply still belongs to the current ad before calling setComments. The shared anuncio
 * field is read by every click handler at click time, so the buttons always act on the ad set most
 * recently. New comments are typed in a lazily created dialog, validated, and posted through a
 * second request whose reply only raises a toast.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.WebViewLayoutMain;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Comentario;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.ImagenAnuncio;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.ResultCommentsRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.adapters.ImagesGalleryPA;
import app.briratec.v2.adapters.ListaComentariosAdapterV2;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;
import app.briratec.v2.interfaces.OnVPGalleryItemClickListener;
import app.briratec.v2.services.DataProviderV2;
import app.briratec.v2.services.I7C_RequestHandler;

import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout is inflated without a parent, so the XML root's layout params are dropped and
 * explicit MATCH_PARENT params are given when it is added.
 */
@SuppressLint("InflateParams")
public class IndividualMyAdViewV2 extends LinearLayout implements MainClassMethods{
	/**
	 * Passed with onEditAd and onRepublishAd so the callback receiver can tell which view the
	 * request came from.
	 */
	public static final int MAV_ID_VIEW = 1;
	/**
	 * Current ad: set through setAnuncio (setView calls it), read by all click handlers and by
	 * both request listeners.
	 */
	private Anuncio anuncio = null;
	private MyAdsSectionCallbacks actionsListener;
	/**
	 * The phone handler rejects a number when this pattern finds any match in it, for example a
	 * letter, a slash or a comma left after splitting.
	 */
	private Pattern patt = Pattern.compile("[/,a-zA-z]");
	/**
	 * Handed to each gallery adapter; taps on gallery pages are received here and do nothing.
	 */
	private OnVPGalleryItemClickListener imagesGalleryListener = new OnVPGalleryItemClickListener() {
		
		@Override
		public void OnItemClickListener(View v, int position) {
		}
	};
	
	/**
	 * Both constructors funnel into initView, so a view built from XML and one built in code end
	 * up with the same children and listeners.
	 */
	public IndividualMyAdViewV2(Context context) {
		super(context);
		
		initView(context);
	}
	public IndividualMyAdViewV2(Context context, AttributeSet attr) {
		super(context, attr);
		
		initView(context);
	}
	
	/**
	 * Builds the child hierarchy once and attaches every button listener; the listeners hold no ad
	 * data themselves and read the anuncio field when clicked.
	 */
	private void initView(Context context){
		View individual_ad_view = LayoutInflater.from(context).inflate(R.layout.individual_my_ad_view_v2, null);
		// The inflated root is added with explicit MATCH_PARENT params because inflating with a
		// null parent leaves it without usable layout params.
		super.addView(individual_ad_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		findViewById(R.id.imav_btnEditHeader).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(actionsListener!=null)
					actionsListener.onEditAd(anuncio, MAV_ID_VIEW);
			}
		});
		// Shares the ad by mail: subject is the title, and the HTML body carries a link made from
		// getLinkAnuncio and the title. Any failure, including a missing mail app, is only logged.
		findViewById(R.id.imavBtnMail).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					String link = anuncio.getLinkAnuncio();
					Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_SUBJECT, "Anuncio: "+anuncio.getTitulo());
					String a = "<a href='"+link+"'>"+anuncio.getTitulo()+"</a>";
					String p = "<p>Liga del anuncio: "+link+"</p>";
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Te comparto el siguiente anuncio: </p>"+
											a+p+"<small><p>Puedes encontrar mas de esto en "+
											"<a href='http://www.portal-anuncios.example/clasificados/'>Portal Clasificados</a>"+
											"<br>http://www.portal-anuncios.example/clasificados</p></small>"));
					// Wrapping in a chooser lets the user pick the sending app instead of failing
					// when there is no default.
					getContext().startActivity(Intent.createChooser(intent, "Enviar correo..."));
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error imavContactEmailContainerOCL :: "+e.getMessage());
				}
			}
		});
		// Dials the ad's phone. When the field holds several numbers separated by "/", only one is
		// kept: the first piece if it is non-blank or the only piece, otherwise the second if
		// non-blank. Example: "5551234 / 5559876" gives "5551234"; " / 5559876" gives "5559876".
		findViewById(R.id.imavContactPhoneContainer).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The literal text "null" is treated as no phone, matching how setView displays
				// the field.
				String telefonos = anuncio.getTelefonos();
				if(telefonos==null || telefonos.equalsIgnoreCase("null")) telefonos = ""; // como en setView
				if(telefonos.contains("/")){
					String[] telefonos_arr = telefonos.split("/");
					if(telefonos_arr.length>0){
						String telefono1 = telefonos_arr[0];
						telefono1 = telefono1.trim();
						// The length check keeps a lone first piece even when blank, so the second
						// index is read only when it exists.
						if(!telefono1.equalsIgnoreCase("") || telefonos_arr.length<=1){
							telefonos = telefono1;
						}else{
							String telefono2 = telefonos_arr[1];
							telefono2 = telefono2.trim();
							if(!telefono2.equalsIgnoreCase(""))
								telefonos = telefono2;
						}
					}
				}
				// Validation runs on the chosen piece. An empty result or any pattern match shows
				// the invalid-number toast and returns before any intent is built.
				Matcher mtc = patt.matcher(telefonos);
				
				if(telefonos.equalsIgnoreCase("") || mtc.find()){
					Toast.makeText(v.getContext(), R.string.imav_no_valid_number, Toast.LENGTH_LONG).show();
					return;
				}
				try{
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to start the call.
					callIntent.setData(Uri.parse("tel:"+telefonos));
					getContext().startActivity(callIntent);
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error imavContactPhoneContainerOCL :: "+e.getMessage());
				}
			}
		});
		
		// Opens a mail composer addressed to the ad's email. Nothing happens when the email is
		// empty or the text "null".
		findViewById(R.id.imavContactEmailContainer).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = anuncio.getEmail();
				if(email==null || email.equalsIgnoreCase("null")) email = ""; // como en setView
				if(!email.equalsIgnoreCase("")){
					try{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email} );
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anuncio: "+anuncio.getTitulo());
						getContext().startActivity(Intent.createChooser(intent, "Enviar correo... "));
					}catch(Exception e){
						Log.e("i7c_mainv2", "Error imavContactEmailContainerOCL :: "+e.getMessage());
					}
				}
			}
		});
		
		// Opens the ad's URL in the app's own WebViewLayoutMain activity, passing it in the "url"
		// extra. Empty or "null" URLs are ignored.
		findViewById(R.id.imavContactWebContainer).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = anuncio.getUrl();
				if(url==null || url.equalsIgnoreCase("null")) url = ""; // como en setView
				if(!url.equalsIgnoreCase("")){
					try{
						Intent intent = new Intent(getContext(), WebViewLayoutMain.class);
						Bundle extras = new Bundle();
						extras.putString("url",url);
						intent.putExtras(extras);
						getContext().startActivity(intent);
					}catch(Exception e){
						Log.e("i7c_mainv2", "Error imavContactWebContainerOCL :: "+e.getMessage());
					}
				}
			}
		});
		
		// Opens the new-comment dialog, which is reused across clicks; see onNewComment.
		findViewById(R.id.imav_btn_comment).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				onNewComment();
			}
		});
		
		findViewById(R.id.imav_btn_edit).setOnClickListener(new OnClickListener() {
	 	 	  
			  @Override
			  public void onClick(View v) {
				  if(actionsListener != null)
					  actionsListener.onEditAd(anuncio, MAV_ID_VIEW);
			  }
		});
		// Republish, edit and delete are forwarded to the callbacks only when a listener is set.
		// Without one, the buttons do nothing.
		findViewById(R.id.imav_btn_republish).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(actionsListener != null)
					actionsListener.onRepublishAd(anuncio, MAV_ID_VIEW);
			}
		});
		findViewById(R.id.imav_btn_delete).setOnClickListener(new OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  if(actionsListener != null)
					  actionsListener.onDeleteAd(anuncio);
			  }
		});
		// Sharing to WhatsApp, Facebook and Twitter is allowed only for status 1 or 2, the same
		// statuses for which setAnuncio shows the share container.
		findViewById(R.id.imavBtnWhatsapp).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(anuncio!=null){
					int status = anuncio.getStatus();
					if(status==1 || status==2){
						AppUtils.shareOnWhatsApp(getContext(), anuncio);
					}
				}
			}
		});
		
		findViewById(R.id.imavBtnFacebook).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(anuncio!=null){
					int status = anuncio.getStatus();
					if(status==1 || status==2){
						// getMainClass casts the context, so this button needs the view to live
						// inside I7C_mainV2.
						getMainClass().getFacebookService().postAnuncioOnWall(anuncio);
					}
				}
			}
		});
		
		findViewById(R.id.imavBtnTwitter).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(anuncio!=null){
					int status = anuncio.getStatus();
					if(status==1 || status ==2){
						String title = anuncio.getTitulo();
						String link = anuncio.getLinkAnuncio();
						String message = title+" "+link;
						// The tweet text is the title followed by a space and the ad link. The
						// title and the ad's archivo file are passed separately.
						getMainClass().getTwitterService().tweetingAd(message, title, anuncio.getArchivo());
					}
				}
			}
		});
		
		// Runs last because it needs every child that was just inflated.
		setStyle();
	}
	
	/**
	 * Applies the activity's shared typefaces: tfs[0] to body texts and button labels, tfs[1] to
	 * section labels. The array must hold at least two entries.
	 */
	private void setStyle(){
		Typeface[] tfs = this.getMainClass().tfs;

		// header
		((TextView)findViewById(R.id.imav_header_text)).setTypeface(null, Typeface.BOLD);
		((TextView)findViewById(R.id.imav_BtnBack)).setTypeface(tfs[0],Typeface.BOLD);
		((TextView)findViewById(R.id.imav_lblBtnEditHeader)).setTypeface(tfs[0], Typeface.BOLD);
		
		// texto info anuncio
		((TextView)findViewById(R.id.imavLabelSubcategory)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.imavLabelTitle)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.imavDate)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.imavID)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.imavNumVisitas)).setTypeface(tfs[0]);
		
		((TextView)findViewById(R.id.imavLabelDesc)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.imavDesc)).setTypeface(tfs[0]);
		
		// texto info contacto
		((TextView)findViewById(R.id.imavLabelContact)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactPhone)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactEmail)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactWeb)).setTypeface(tfs[1]);
		
		// texto de comentarios
		((TextView)findViewById(R.id.imavLabelComments)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.imavBtnCommentLbl)).setTypeface(tfs[0],Typeface.BOLD);
		((TextView)findViewById(R.id.imavBtnRepublishLbl)).setTypeface(tfs[0],Typeface.BOLD);
		((TextView)findViewById(R.id.imavBtnEditLbl)).setTypeface(tfs[0],Typeface.BOLD);
		((TextView)findViewById(R.id.imavBtnDeleteLbl)).setTypeface(tfs[0],Typeface.BOLD);	
	}
	
	public Anuncio getAnuncio(){
	  return this.anuncio;
	}

	/**
	 * Stores the ad and resets the visibility of status-dependent sections. Comment views are
	 * always hidden here; they are shown again only by setComments.
	 */
	public void setAnuncio(Anuncio val){
  	  this.anuncio = val;
  	  View socialShareContainer = findViewById(R.id.imavSocialShareContainer);
  	  View btnComment = findViewById(R.id.imav_btn_comment);
  	  View labelComments = findViewById(R.id.imavLabelComments);
  	  View commentsContainer = findViewById(R.id.commentsContainer);
  	  View btnRepublish = findViewById(R.id.imav_btn_republish);
  	  
  	  btnComment.setVisibility(View.GONE);
  	  labelComments.setVisibility(View.GONE);
  	  commentsContainer.setVisibility(View.GONE);
  	  if(val!=null){
  		  int status = val.getStatus();
  		  // Status 1 or 2 shows the share buttons. Status 7 alone shows republish. Any other
  		  // status hides both.
  		  socialShareContainer.setVisibility( status==1 || status==2? View.VISIBLE:View.GONE);
  		  btnRepublish.setVisibility( status==7? View.VISIBLE:View.GONE);
  	  }else{
  		  // A null ad hides every optional section, so no buttons from a previous ad stay visible.
  		  socialShareContainer.setVisibility(View.GONE);
  		  btnComment.setVisibility(View.GONE);
  		  labelComments.setVisibility(View.GONE);
  		  commentsContainer.setVisibility(View.GONE);
  		  btnRepublish.setVisibility(View.GONE);
  	  }
  	 
	}
	
	public MyAdsSectionCallbacks getActionsListener(){
	  return this.actionsListener;
	}
	
	public void setActionsListener(MyAdsSectionCallbacks listener){
	  this.actionsListener = listener;
	}
	
	/**
	 * Fills the whole view for one ad. val and categorias must be non-null, since both are
	 * dereferenced without checks. Each call also records a visit through AppUtils.addVisitToAd
	 * and triggers a fresh comments download.
	 */
	public void setView(Anuncio val, List<Categoria> categorias){
		// reset scrollview
		ScrollView scSV = (ScrollView)findViewById(R.id.imavSV);
		// Scrolls back to the top so a newly shown ad does not open at the previous ad's scroll
		// position.
		scSV.scrollTo(0, 0);
		// muestra info keyvars
		findViewById(R.id.keyvarsContainer).setVisibility(View.VISIBLE);
		
		// Must run before loadComments, because loadComments and its listeners read the anuncio
		// field.
		this.setAnuncio(val);
		
		final Context context = getContext();
		AppUtils.addVisitToAd(Integer.toString(val.getId()), context);
		
		TextView imavHeaderText = (TextView)findViewById(R.id.imav_header_text);
	  	TextView imavLabelSubcategory = (TextView)findViewById(R.id.imavLabelSubcategory);
  	  	TextView imavLabelTitle = (TextView)findViewById(R.id.imavLabelTitle);
  	  	TextView imavID = (TextView)findViewById(R.id.imavID);
  	  	TextView imavDate = (TextView)findViewById(R.id.imavDate);
  	  	TextView imavNumVisitas = (TextView)findViewById(R.id.imavNumVisitas);
  	  	TextView imavDesc = (TextView)findViewById(R.id.imavDesc);
  	  	
  	  	TextView textContactPhone = (TextView)findViewById(R.id.textContactPhone);
  	  	TextView textContactEmail = (TextView)findViewById(R.id.textContactEmail);
  	  	TextView textContactWeb = (TextView)findViewById(R.id.textContactWeb);
  	  
  	  	// variables pararellenar la info correcta
  	  	int idCategoria = val.getIdCategoria();
  	  	int idSubcategoria = val.getIdSubcategoria();
  	  	String nombreCategoria = "";
  	  	String nombreSubcategoria = "";
  	  	Categoria categoria = null;
  	  	
  	  	// Linear search for the ad's category by id. When none matches, both names stay empty
  	  	// strings and the header and subcategory texts are blanked.
  	  	int len = categorias.size();
  	  	for(int i=0; i<len;i++){
  	  		Categoria tmp_c = categorias.get(i);
  	  		if( tmp_c.getId() == idCategoria ){
  	  			categoria = tmp_c;
  	  			break;
  	  		}
  	  	}
  	  	if(categoria != null){
  	  		nombreCategoria = categoria.getNombre();
  	  		
  	  		List<Subcategoria> subcategorias = categoria.getSubcategorias();
  	  		Subcategoria subcategoria = null;
  	  		
  	  		// Subcategories are searched only inside the matched category, so an id found under
  	  		// another category is not used.
  	  		len = subcategorias.size();
  	  		for(int i=0;i<len;i++){
  	  			Subcategoria tmp_sc = subcategorias.get(i);
  	  			if(tmp_sc.getId() == idSubcategoria){
  	  				subcategoria = tmp_sc;
  	  				break;
  	  			}
  	  		}
  	  		if(subcategoria != null)
  	  			nombreSubcategoria = subcategoria.getNombre();
  	  	}
  	  	
  	  	// Category id 20 overrides whatever the lookup found: header becomes "Empleos" and the
  	  	// subcategory label is cleared.
  	  	if(val.getIdCategoria()==20){
  	  		nombreCategoria = "Empleos";
  	  		nombreSubcategoria = "";
  	  	}
  	  	
	  	// llena la info de este clasificado
	  	imavHeaderText.setText(nombreCategoria.toUpperCase());
	  	imavLabelSubcategory.setText(nombreSubcategoria);
	  	imavLabelTitle.setText(val.getTitulo());
	  	imavID.setText("ID: "+val.getId());
	  	imavDate.setText("Creado el "+val.getFechaCreacion());
	  	imavNumVisitas.setText("Visitas: "+val.getNumVisitas());
	  	imavDesc.setText(val.getDescripcion());
		
	  	// array con lista de fotos para galeria
	  	if( AppUtils.isInternetEnabled(context) ){
	  		// The gallery gets a copy of the ad's images. When offline, setImagenes(null) hides
	  		// the gallery instead of showing stale pictures.
	  		List<Media> images =  new ArrayList<Media>();
	
	  		if(val.getImages() != null)
	  			images.addAll(val.getImages());
	  		this.setImagenes(images);
	  	}else
	  		this.setImagenes(null); // sin internet: quita las fotos del anuncio anterior
	  	
		// lista de caracteristicas
  		List<Filtro> keyvars = val.getVariables();
  		// Shows key-variable rows only when the ad has at least one; an empty or null list hides
  		// the container that the top of this method made visible.
  		if(keyvars!=null && keyvars.size()>0){
			// agrega info keyvars
			setKeyvars(keyvars);
		}else{
			findViewById(R.id.keyvarsContainer).setVisibility(View.GONE);
		}
  			
  		// lista de comentarios
		loadComments(false, false);
  	  	
		// lista de datos de contacto
		String telefonos = val.getTelefonos();
		// The phone, email and URL fields map null and the literal "null" to empty text, the same
		// rule the click handlers apply.
		if(telefonos==null || telefonos.equalsIgnoreCase("null"))
			telefonos = "";
		if(!telefonos.equalsIgnoreCase("")){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(telefonos);
			// A URLSpan covering the whole number styles it like a link. The "#" target is never
			// opened here, because taps go to the contact container's listener.
			ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textContactPhone.setText(ssb, TextView.BufferType.SPANNABLE);
		}else
			textContactPhone.setText(telefonos);
			
		String email = val.getEmail();
		if(email==null || email.equalsIgnoreCase("null"))
			email = "";
		textContactEmail.setText(email);
		
		String url = val.getUrl();
		if(url==null || url.equalsIgnoreCase("null"))
			url="";
		textContactWeb.setText(url);
  	}
	
	
	/**
	 * Binds a list to the gallery pager and its circle indicator, or detaches both when the list
	 * is null or empty. Binding errors are logged, but container visibility is still set from the
	 * list afterwards.
	 */
	private void setImagenes(List<Media> images){
  	  	final ViewPager mediaVP = (ViewPager)findViewById(R.id.imavMediaVP);
		final CirclePageIndicator destacadosPI = (CirclePageIndicator)findViewById(R.id.imavMediaPI);
		try{
			// A fresh adapter is built each time, so pages from a previous ad are never reused.
			if(images != null && images.size()>0){
				mediaVP.setAdapter(new ImagesGalleryPA(getContext(), images, imagesGalleryListener));
				destacadosPI.setViewPager(mediaVP);
			}else{
				// Clearing the indicator as well keeps it from pointing at a pager with no
				// adapter.
				mediaVP.setAdapter(null);
				destacadosPI.setViewPager(null);
			}
		}catch(Exception e){
			Log.e("i7c_mainv2", "Error al asignar imagenes en galeria :: "+e.getMessage());
		}
		
		// visibilidad del container
		findViewById(R.id.imavMediaContainer).setVisibility( (images != null && images.size()>0)?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Rebuilds the key-variable rows: one inflated row per filter that has a keyvar, label "name:"
	 * in tfs[0] and value in tfs[1].
	 */
	private void setKeyvars(List<Filtro> filtros){
		// agrega info keyvars
		LinearLayout keyvarsContainer = (LinearLayout)findViewById(R.id.keyvarsContainer);
		// Padding is in raw pixels, not dp.
		keyvarsContainer.setPadding(0, 8, 0, 8);
		// Old rows are removed first so rows from a previous ad never accumulate.
		keyvarsContainer.removeAllViews();
		View keyvarLayout;
		TextView keyvarLabel, keyvarData;
		Filtro filtro;
		int length = filtros.size();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		int optBcgColor = getContext().getResources().getColor(R.color.bcg_opt_keyvar);
		Typeface[] tfs = this.getMainClass().tfs;
		for(int i=0; i<length;i++){
			try{
				filtro = filtros.get(i);
				// Filters without a selected keyvar are skipped; an exception on one filter is
				// logged and skips only that row.
				if(filtro.getKeyvar() == null)
					continue;
				keyvarLayout = inflater.inflate(R.layout.keyvar_layout, null);
				keyvarLabel = (TextView)keyvarLayout.findViewById(R.id.keyvarLabel);
				keyvarData = (TextView)keyvarLayout.findViewById(R.id.keyvarData);
				keyvarLabel.setTypeface(tfs[0]);
				keyvarData.setTypeface(tfs[1]);
				
				String name = filtro.getNombre();
				keyvarLabel.setText(name+":");
				keyvarData.setText(filtro.getKeyvar().getName());
				
				// agrega al layout general
				if(i%2==1)
					keyvarLayout.findViewById(R.id.keyvarRoot).setBackgroundColor(optBcgColor);
				// Odd source indices get the alternate background. The index counts skipped
				// filters too, so if filter 1 is skipped, rows from filters 0 and 2 sit next to
				// each other with the same background.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				keyvarsContainer.addView(keyvarLayout, params);
			}catch(Exception e){
				Log.e("i7c_mainv2", "Error al parsear keyvar :: "+e.getMessage());
			}
		}
		
		// The container ends visible only if at least one row was actually added.
		keyvarsContainer.setVisibility( keyvarsContainer.getChildCount()>0? View.VISIBLE:View.GONE );
	}
	
	/**
	 * Offline, it shows the comments already stored on the ad. Online, it shows the loading state
	 * (ViewAnimator child 0) and requests the ad's comments; the response is parsed on the
	 * handler's side and delivered to getClasificadoCommentsORCL. The two flags are passed
	 * straight to the request handler.
	 */
	private void loadComments(boolean showMessageDialog, boolean showMessageCancelable){
		if(!AppUtils.isInternetEnabled(getContext())){
			setComments(anuncio.getComentarios());
		}else{
			// muestra label y container de comentarios
			findViewById(R.id.commentsContainerVP).setVisibility(View.VISIBLE);
			
			// texto
			TextView imavLabelComments = (TextView)findViewById(R.id.imavLabelComments); 
			imavLabelComments.setText(R.string.comments_loading);
			
			// Removing the click listener keeps an earlier "more comments" tap target from working
			// while loading.
			findViewById(R.id.commentsContainer).setOnClickListener(null);
			((ViewAnimator)findViewById(R.id.commentsContainerVP)).setDisplayedChild(0);
			// Parses the reply into a ResultCommentsRequest. The returned object reaches
			// getClasificadoCommentsORCL through response.getResult().
			I7C_RequestHandler getClasificadoCommentsRH = new I7C_RequestHandler( getContext() ){
				@SuppressWarnings("unused")
				@Override
				public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response){
					ResultCommentsRequest rcr = new ResultCommentsRequest();
					
					int estatus;
					JSONObject respObj = response.getResponseJsonObj();
					try{
						// A reply without "estatus" counts as 200. An unparsable value becomes -1,
						// so comments are then not read.
						estatus = respObj.has("estatus")? Integer.parseInt(respObj.getString("estatus")):200;
					}catch(Exception e){
						Log.e("i7c_mainv2", "Error al parsear estatus :: "+e.getMessage());
						estatus = -1;
					}
					rcr.setEstatus(estatus);
					if(estatus==200){
						List<Comentario> comentarios = new ArrayList<Comentario>();
						try{
							JSONArray jaComentarios = respObj.getJSONArray("comentarios");
							for(int i=0,length=jaComentarios.length();i<length;i++){
								Comentario comentario;
								// Each comment is parsed on its own, so one malformed entry is
								// dropped without losing the rest. A missing "comentarios" array
								// yields an empty list with status 200.
								try{
									comentario = new Comentario( jaComentarios.getJSONObject(i) );
								}catch(Exception e){
									Log.e("i7c_mainv2","Error al parsear comentario :: "+e.getMessage());
									comentario = null;
								}
								
								if(comentario!=null)
									comentarios.add(comentario);
							}
						}catch(Exception e){
							Log.e("i7c_mainv2","Error parseando comentarios :: "+e.getMessage());
						}
						rcr.setComentarios(comentarios);
					}
					return rcr;
				}
			};
			// The listener must be set before the request starts so the result is not missed.
			getClasificadoCommentsRH.setOnRequestCompleteListener(getClasificadoCommentsORCL);
			getClasificadoCommentsRH.setShowMessageCancelable(showMessageCancelable);
			getClasificadoCommentsRH.setShowMessageDialog(showMessageDialog);
			// The ad id is sent as the request key; the listener compares it with the reply's
			// origin.
			getClasificadoCommentsRH.getClasificadoComments(anuncio.getId());
		}
	}
	
	/**
	 * Switches the animator to child 1 and lists up to three comments. A fourth slot, when there
	 * are more than three, is a "more comments" row that makes the whole container open a dialog.
	 * With no comments, it hides the comment button and the comments area and sets the header to a
	 * count of 0.
	 */
	private void setComments(List<Comentario> comentarios){
		((ViewAnimator)findViewById(R.id.commentsContainerVP)).setDisplayedChild(1);
		LinearLayout commentsContainer = (LinearLayout)findViewById(R.id.commentsContainer);
  	  	TextView imavLabelComments = (TextView)findViewById(R.id.imavLabelComments);
  	  	// borra los comentarios anteriores si hay
  	  	if(comentarios != null && comentarios.size()>0){
  	  		// Previous rows are cleared only when there is something new to draw.
  	  		commentsContainer.removeAllViews();
  	  		imavLabelComments.setVisibility(View.VISIBLE);
  	  		imavLabelComments.setText( getResources().getString(R.string.comments_header, comentarios.size()));
  	  		commentsContainer.setVisibility(View.VISIBLE);
  	  		// The area is re-shown here because an earlier ad with no comments may have hidden it.
  	  		findViewById(R.id.commentsContainerVP).setVisibility(View.VISIBLE); // un anuncio anterior pudo ocultarlo
  	  		
  	  		DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());
  	  		// The container's listener is cleared first and set again only when a "more" row is
  	  		// added, so fewer than four comments never leave a stale dialog handler.
  	  		commentsContainer.setOnClickListener(null);
  	  		
  	  		View comment_row;
  	  		LinearLayout divider;
  	  	  	TextView nombreCR, fechaCR, textoCR;
  	  	  
  	  		// muestra hasta 3 comentarios y una fila de "mas comentarios"
  	  		int length = comentarios.size()>3? 4:comentarios.size();
  	  		// Loop bound is 4 when there are more than three comments, otherwise the count.
  	  		// Example: 5 comments give rows 0–2 plus the "more" row at i == 3; 2 comments give
  	  		// rows 0–1 only.
  	  		int color_divider = getContext().getResources().getColor(R.color.comments_bcg_divider);
  	  		Typeface[] tfs = getMainClass().tfs;
  	  		for(int i=0;i<length;i++){
  	  			// Index 3 is only reached when there are more than three comments, so this branch
  	  			// adds the "more" row and never draws comment 3 itself.
  	  			if(i==3){
  	  				// The dialog reads anuncio's comments at tap time, not the local list.
  	  				commentsContainer.setOnClickListener(new View.OnClickListener() {
  	  					@Override
  	  					public void onClick(View v) {
  	  						showMoreCommentsDialog( anuncio.getComentarios() );
  	  					}
  	  				});
  	  				
  	  				TextView more_comments = new TextView(getContext());
  	  				more_comments.setTypeface(tfs[0]);
  	  				more_comments.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
  	  				more_comments.setGravity(Gravity.CENTER);
  	  				more_comments.setText(R.string.imav_label_more_comments);
  	  				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  	  				// Margins are given in dp by scaling with the display density. Example:
  	  				// density 2.0 gives 6-pixel side margins and 12-pixel vertical margins.
  	  				params.setMargins( (int)(3*dm.density), (int)(6*dm.density), (int)(3*dm.density), (int)(6*dm.density));
  	  				commentsContainer.addView(more_comments, params);
  	  			}else{
  	  				comment_row = LayoutInflater.from(getContext()).inflate(R.layout.comments_row, null);
	  				nombreCR = (TextView)comment_row.findViewById(R.id.nombreCR);
	  				fechaCR = (TextView)comment_row.findViewById(R.id.fechaCR);
	  				textoCR = (TextView)comment_row.findViewById(R.id.textoCR);
	  				
	  				nombreCR.setTypeface(tfs[1]);
	  				fechaCR.setTypeface(tfs[0]);
	  				textoCR.setTypeface(tfs[0]);
	  				
	  				Comentario comentario = comentarios.get(i);
	  				nombreCR.setText(comentario.getNombre());
	  				fechaCR.setText(comentario.getFecha());
	  				textoCR.setText(comentario.getTexto());
	  			
	  				commentsContainer.addView(comment_row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	  				// A 2 dp divider follows every drawn row except the last one in the loop. With
	  				// 3 comments, rows 0 and 1 get one; with 4 or more, rows 0–2 do, the last
	  				// separating row 2 from the "more" row.
	  				if(i<3 && i!=length-1){
	  					divider = new LinearLayout(getContext());
	  					divider.setBackgroundColor(color_divider);
	  					commentsContainer.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(2*dm.density)));
	  				}
  	  			}
  	  			
  	  		}
  	  	}else{
  	  		// The comment button and the whole animator are hidden, so the header text set next
  	  		// only matters if another path shows it again.
  	  		findViewById(R.id.imav_btn_comment).setVisibility(View.GONE);
  	  		findViewById(R.id.commentsContainerVP).setVisibility(View.GONE);
  	  		((TextView)findViewById(R.id.imavLabelComments)).setText( getResources().getString(R.string.comments_header, 0));
  	  	}
	}
	
	/**
	 * The argument only decides whether the dialog opens. The list inside it is always built from
	 * the current ad's full comment list.
	 */
	private void showMoreCommentsDialog(List<Comentario> comentarios){
  	  	if(comentarios!= null && comentarios.size()>0){
  	  		Dialog comments_dialog = new Dialog( getContext() );
  	  		comments_dialog.setTitle("Comentarios:");
  	  		((TextView)comments_dialog.getWindow().findViewById(android.R.id.title)).setTextSize(24);
  	  		comments_dialog.setContentView(R.layout.comments_dialog);
  	  	
  	  		ListView comments_list = (ListView)comments_dialog.findViewById(R.id.comments_list_CD);
  	  		comments_list.setAdapter( new ListaComentariosAdapterV2( getContext(), anuncio.getComentarios() ) );
  	  		comments_dialog.show();
  	  	}
	}
	
	/**
	 * Created on first use by onNewComment and reused afterwards. onSendNewComment and the cancel
	 * button both read this field, so they only work after onNewComment has run.
	 */
	private Dialog newCommentDialog;
	private void onNewComment(){
		// Lazily built once; later calls only reset its fields.
		if(newCommentDialog == null)
			newCommentDialog = createNewCommentDialog();
		// Each opening pre-fills name and email from the logged-in user (complete name and
		// username), or blanks them when there is none, and always clears the comment text.
		newCommentDialog.setCancelable(true);
		
		DataProviderV2 dp = getMainClass().getDataProvider();
		if(dp!=null && dp.getUser()!=null){
			UserV2 user = dp.getUser();
			
			EditText name = (EditText)newCommentDialog.findViewById(R.id.ncd_name);
			name.setText( user.getCompleteName() );
			EditText email = (EditText)newCommentDialog.findViewById(R.id.ncd_email);
			email.setText( user.getUsername() );
		}else{
			EditText name = (EditText)newCommentDialog.findViewById(R.id.ncd_name);
			name.setText( "" );
			EditText email = (EditText)newCommentDialog.findViewById(R.id.ncd_email);
			email.setText( "" );
		}
		
		EditText comment = (EditText)newCommentDialog.findViewById(R.id.ncd_comment);
		comment.setText( "" );
		
		newCommentDialog.show();
	}
	
	/**
	 * Builds the new-comment dialog. A touch outside does not close it, but back does; the cancel
	 * button dismisses it and send runs onSendNewComment.
	 */
	private Dialog createNewCommentDialog(){
		Dialog ret = new Dialog(getContext());
		ret.setTitle(R.string.ncd_title);
		ret.setContentView(R.layout.new_comment_dialog);
		ret.setCancelable(true);
		ret.setCanceledOnTouchOutside(false);
		
		View cancelBtn = ret.findViewById(R.id.ncd_cancelBtn);
		// The handler goes through the field rather than ret, which works because onNewComment
		// stores ret in newCommentDialog before any click can happen.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(newCommentDialog.isShowing())
					newCommentDialog.dismiss();
			}
		});
		
		View sendBtn = ret.findViewById(R.id.ncd_sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSendNewComment();
			}
		});
		
		return ret;
	}
	
	/**
	 * Validates the fields in order (name, then email, then comment) and stops at the first
	 * problem with a toast, leaving the dialog open for correction. When all pass, it posts the
	 * comment with the user's username, the ad id and a fixed client label.
	 */
	private void onSendNewComment(){
		HashMap<String, String> params = new HashMap<String, String>();
		
		EditText name = (EditText)newCommentDialog.findViewById(R.id.ncd_name);
		String nameStr = name.getText().toString();
		// Checks are exact: a name of only spaces is not empty and passes.
		if(nameStr.equalsIgnoreCase("")){
			Toast.makeText(getContext(), R.string.ncd_no_name, Toast.LENGTH_LONG).show();
			return;
		}
		params.put("nombre", nameStr);
		
		EditText email = (EditText)newCommentDialog.findViewById(R.id.ncd_email);
		String emailStr = email.getText().toString();
		if(emailStr.equalsIgnoreCase("")){
			Toast.makeText(getContext(), R.string.ncd_no_email, Toast.LENGTH_LONG).show();
			return;
		}else if(!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()){
			Toast.makeText(getContext(), R.string.ncd_invalid_email, Toast.LENGTH_LONG).show();
			return;
		}
		params.put("email", emailStr);
		
		EditText comment = (EditText)newCommentDialog.findViewById(R.id.ncd_comment);
		String commmentStr = comment.getText().toString();
		if(commmentStr.equalsIgnoreCase("")){
			Toast.makeText(getContext(), R.string.ncd_no_comment, Toast.LENGTH_LONG).show();
			return;
		}
		params.put("texto", commmentStr);
		
		// Reads the username from the data provider's current user, so sending assumes a user is
		// present.
		params.put("username", getMainClass().getDataProvider().getUser().getUsername());
		params.put("idClasificado", Integer.toString( anuncio.getId() ) );
		params.put("navegador", "PortalClasificados Android APP");
		
		// Only estatus and message are read from this reply; there is no comment list. Missing
		// "estatus" counts as 200 and a parse failure as -1; missing or unreadable "message"
		// becomes an empty string.
		I7C_RequestHandler guardaComentarioClasificadoRH = new I7C_RequestHandler( getContext() ){
			@SuppressWarnings("unused")
			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response){
				ResultCommentsRequest rcr = new ResultCommentsRequest();
				int estatus;
				String message = "";
				JSONObject respObj = response.getResponseJsonObj();
				try{
					estatus = respObj.has("estatus")?Integer.parseInt(respObj.getString("estatus")):200;
				}catch(Exception e){
					estatus = -1;
					Log.e("i7c_mainv2", "Error al parsear estatus :: "+e.getMessage());
				}
				rcr.setEstatus(estatus);
				
				try{
					message = respObj.has("message")? respObj.getString("message"):"";
				}catch(Exception e){
					message = "";
					Log.e("i7c_mainv2", "Error al parsear message :: "+e.getMessage());
				}
				rcr.setMessage(message);
				
				return rcr;
			}
		};
		// The outcome is reported only through guardaCommentarioClasificadoORCL toasts.
		guardaComentarioClasificadoRH.setShowMessageCancelable(true);
		guardaComentarioClasificadoRH.setOnRequestCompleteListener(guardaCommentarioClasificadoORCL);
		guardaComentarioClasificadoRH.guardaComentarioClasificado(params);
		
		// The dialog closes as soon as the request is issued, without waiting for the reply.
		if(newCommentDialog.isShowing())
			newCommentDialog.dismiss();
	}
	
	/*
	 * remove picture from current loaded ad
	 */
	public void deletePhotoFromAd(Media media){
		// Removes the first image whose archivo equals the media's archivo, ignoring case, then
		// rebuilds the gallery from what remains.
		if(anuncio == null)
			return;
		
		List<ImagenAnuncio> _items = anuncio.getImages();
		for(ImagenAnuncio item : _items){
			if(item.getArchivo().equalsIgnoreCase(media.getArchivo())){
				// The loop breaks right after removing because changing the list during a for-each
				// would make the next step throw ConcurrentModificationException.
				_items.remove(item);
				break;
			}
		}
		// The change is made on the list returned by getImages, so it is seen by the next caller
		// of that list, and the gallery is rebuilt from that list.
		List<Media> images =  new ArrayList<Media>();
  		if(_items != null)
  			images.addAll(_items);
  		this.setImagenes(images);
	}

	/**
	 * Casting the context ties this view to I7C_mainV2; setStyle and the share, comment and
	 * data-provider code all depend on it.
	 */
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2)this.getContext();
	}

	
	@Override
	public void onBackPressed(){
	}
	
	/**
	 * Reports the outcome of posting a comment with toasts. No-internet failures get their own
	 * message; other failures show the code.
	 */
	private I7C_RequestHandler.OnRequestCompleteListener guardaCommentarioClasificadoORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		
		@Override
		public void requestFailed(int errCode) {
			// 99: sin conexion a internet
			if(errCode == I7C_RequestHandler.RESULT_NO_INTERNET)
				Toast.makeText(getContext(), R.string.check_internet_connection, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getContext(), getResources().getString(R.string.request_failed_code_str,errCode), Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int requestCode, HashMap<String, String> requestOrigin, WeakReference<View> container) {
			// Results are ignored while the view is not on screen, so no toast appears after
			// leaving it.
			if(isShown()){
				ResultCommentsRequest rcr = (ResultCommentsRequest)response.getResult();
				try{
					String msg = rcr.getMessage();
					int estatus = rcr.getEstatus();
					// A non-empty server message wins over the status. Otherwise 200 shows success
					// and 400 shows an error, and any other status shows nothing.
					if(!msg.equalsIgnoreCase("")){
						Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
					}else if(estatus==200){
						Toast.makeText(getContext(), R.string.comments_ok, Toast.LENGTH_LONG).show();
					}else if(estatus==400){
						Toast.makeText(getContext(), R.string.comments_error, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Log.e("i7c_mainv2", "Error cargando comentarios :: "+e.getMessage());
				}
			}
		}
	};

	/**
	 * Receives the comments reply from loadComments. On success it stores the list on the ad and
	 * redraws. On a non-200 status or a failure it redraws from the comments already on the ad, so
	 * the loading state always ends.
	 */
	private I7C_RequestHandler.OnRequestCompleteListener getClasificadoCommentsORCL = new I7C_RequestHandler.OnRequestCompleteListener() {
		
		@SuppressWarnings("unused")
		@Override
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int requestCode, HashMap<String, String> requestOrigin, WeakReference<View> container) {
			ResultCommentsRequest rcr = (ResultCommentsRequest)response.getResult();
			int estatus = rcr.getEstatus();
			// The check below compares the request's "id" origin with the current ad's id and
			// drops the reply when they differ. A late answer for an ad shown earlier can then
			// neither overwrite this ad's comments nor redraw them.
			List<Comentario> comentarios = rcr.getComentarios();
			// respuesta tardia de un anuncio anterior
			if(!Integer.toString(anuncio.getId()).equals(requestOrigin.get("id")))
				return;
			// actualiza los comentarios en el ad actual
			if(estatus == 200){
				// Storing the list on the ad first lets the "more comments" dialog and later
				// offline loads use the fresh comments.
				anuncio.setComentarios(comentarios);
				// actualiza la info en view con comentarios
				setComments(comentarios);
			}else
				setComments(anuncio.getComentarios()); // los ultimos guardados
		}
		
		// Besides the toast, it falls back to the stored comments so the view leaves the loading
		// child.
		@Override
		public void requestFailed(int errCode) {
			// 99: sin conexion a internet
			if(errCode == I7C_RequestHandler.RESULT_NO_INTERNET)
				Toast.makeText(getContext(), R.string.check_internet_connection, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getContext(), getResources().getString(R.string.request_failed_code_str,errCode), Toast.LENGTH_LONG).show();
			setComments(anuncio.getComentarios()); // los ultimos guardados
		}
	};
}
