/*
 * Shows one classified ad inside the main activity. setView fills in the header, title,
 * description, image gallery, attribute rows, contact fields and comments from an Anuncio, and
 * keeps that ad in a field. The button listeners wired in initView read that field when clicked.
 * Contact and share buttons pass the ad to the dialer, mail, web, social-share and favourites
 * handlers. Comments go through two request handlers: loadComments fetches them and setComments
 * draws them, while the new-comment dialog checks the input, posts it and then reloads the list.
 * The hosting Context must be I7C_mainV2, because fonts and services are reached by casting it.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.WebViewLayoutMain;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Comentario;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.ResultCommentsRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.adapters.ImagesGalleryPA;
import app.briratec.v2.adapters.ListaComentariosAdapterV2;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.OnVPGalleryItemClickListener;
import app.briratec.v2.services.DataProviderV2;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.services.I7C_RequestHandler.OnRequestCompleteListener;
import app.briratec.v2.services.I7C_RequestHandler.ResponseRequestHandler;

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
 * A LinearLayout that wraps the inflated ad layout. InflateParams is suppressed because every
 * inflate here passes a null root and sizes the child through explicit LayoutParams when it is
 * added.
 */
@SuppressLint("InflateParams")
public class IndividualAdViewV2 extends LinearLayout implements MainClassMethods{

	/**
	 * The ad now on display. It stays null until setView or setAnuncio runs, and the listeners
	 * read it at click time, so a click always acts on the ad shown last.
	 */
	private Anuncio anuncio = null;
	/**
	 * Used with find(), so one matching character anywhere in a phone entry rejects it. The class
	 * covers slash, comma and the ASCII range from 'A' to 'z'.
	 */
	private Pattern patt = Pattern.compile("[/,a-zA-z]");
	/**
	 * Created lazily by onNewComment and reused. onSendNewComment and the dialog's cancel handler
	 * both read this field, so both expect onNewComment to have run first.
	 */
	private Dialog newCommentDialog;
	/**
	 * Id of the view to go back to, stored by setView. It is -1 until set, and this class only
	 * keeps it and exposes it.
	 */
	private int idParentView = -1;

	/* --------------- Listeners	---------------------- */
	private OnVPGalleryItemClickListener imagesGalleryListener = new OnVPGalleryItemClickListener() {

		// Taps on gallery images do nothing. The listener exists only because ImagesGalleryPA is
		// built with one.
		@Override
		public void OnItemClickListener(View v, int position) {

			// Do nothing...

		}
	};

	/**
	 * Both constructors end in initView, which requires the context to be I7C_mainV2 because
	 * setStyle casts it.
	 */
	public IndividualAdViewV2(Context context)
	{
		super(context);
		initView(context);
	}

	public IndividualAdViewV2(Context context, AttributeSet attr)
	{
		super(context, attr);
		initView(context);
	}

	/**
	 * Inflates the ad layout with no root and attaches it to fill this view. It then wires every
	 * button and applies fonts last. The listeners capture only this view and not an ad, so they
	 * keep working for each later setView.
	 */
	private void initView(Context context)
	{
		// View
		View individual_ad_view = LayoutInflater.from(context).inflate(R.layout.individual_ad_view_v2, null);
		addView(individual_ad_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Shares the ad's title and link by mail as HTML text built with Html.fromHtml. Any
		// exception, including one from starting the chooser, is only logged.
		findViewById(R.id.iavBtnMail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try
				{
					String link = anuncio.getLinkAnuncio();
					Intent iSend = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

					// Intent.setType clears the data URI given in the constructor, so the intent
					// that reaches the chooser is typed text/html and carries no mailto data.
					iSend.setType("text/html");
					iSend.putExtra(Intent.EXTRA_SUBJECT, "Anuncio: " + anuncio.getTitulo());
					String s = "<a href='"+link+"'>"+anuncio.getTitulo()+"</a>";
					String s1 = "<p>Liga del anuncio: "+link+"</p>";
					iSend.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Te comparto el siguiente anuncio: </p>"+s+s1+"<small><p>Puedes encontrar mas de esto en <a href='http://www.anuncios-demo.example/anuncios/'>Anuncios Demo</a><br>http://www.anuncios-demo.example/anuncios</p></small>"));
					getContext().startActivity(Intent.createChooser(iSend, "Enviar correo..."));
				}
				catch (Exception e)
				{
					Log.e("i7c_mainv2", "Error iavContactEmailContainerOCL :: "+e.getMessage());
				}
			}
		});

		// Turns the ad's telephone text into a chooser of numbers. Pieces are split on '/',
		// trimmed, and blanks are dropped: ' 55 1234 / 55 5678 /' gives ['55 1234', '55 5678'] and
		// a plural title. Text with no '/' counts as one number if it is not blank.
		findViewById(R.id.iavContactPhoneContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String telefonos = anuncio.getTelefonos();
				if(telefonos == null || telefonos.equalsIgnoreCase("null")) telefonos = ""; // como en setView
				String[] telefonos_arr = null, telefonosArr = null;
				List<String> telefonosList = new ArrayList<String>();

				if(telefonos.contains("/"))
				{
					// String.split drops trailing empty pieces, and text made only of slashes
					// gives an empty array, which ends in the no-valid-number toast.
					telefonos_arr = telefonos.split("/");

					if(telefonos_arr.length > 0)
					{
						for(String tel : telefonos_arr)
						{
							tel = tel.trim();

							if(!tel.equalsIgnoreCase(""))
								telefonosList.add(tel);
						}
					}
				}
				else if(!telefonos.trim().equalsIgnoreCase(""))
				{
					// Un solo numero
					telefonosList.add(telefonos.trim());
				}


				if(telefonosList.size() > 0)
				{

					telefonosArr = new String[telefonosList.size()];
					telefonosList.toArray(telefonosArr);
				}


				if(telefonosArr == null || telefonosArr.length <= 0)
				{
					// No hay numeros por lo que solo se mandara alerta
					Toast.makeText(v.getContext(), R.string.iav_no_valid_number, Toast.LENGTH_LONG).show();
				}
				else
				{
					// Generar alert con lista de opciones...

					AlertDialog.Builder telefonosBuilder = new AlertDialog.Builder(getContext());
					String tel_str = getResources().getString(R.string.iav_telephone_str);

					// Adds 's' to the localized label when more than one number is listed.
					telefonosBuilder.setTitle(tel_str + (telefonosArr.length > 1 ? "s" : ""));
					telefonosBuilder.setItems(telefonosArr, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Reads the chosen entry back from the dialog's list, then screens it
							// with patt. Only entries that are neither empty nor matched go to the
							// dialer.
							String telefono = ((AlertDialog)dialog).getListView().getItemAtPosition(which).toString();
							Matcher mtc = patt.matcher(telefono);

							if(telefono.equalsIgnoreCase("") || mtc.find()) // Evaluar telefono...
							{
								Toast.makeText(getContext(), R.string.iav_no_valid_number, Toast.LENGTH_LONG).show();
							}
							else
							{
								try
								{
									Intent callIntent = new Intent(Intent.ACTION_DIAL);
									// ACTION_DIAL only opens the dialer with the tel: number
									// filled in; the user still has to place the call.
									callIntent.setData(Uri.parse("tel:"+telefono));
									getContext().startActivity(callIntent);
								}
								catch (Exception e)
								{
									Log.e("i7c_mainv2", "Error iavContactPhoneContainerOCL :: "+e.getMessage());
								}
							}
						}
					});

					AlertDialog telefonosDialog = telefonosBuilder.create();
					telefonosDialog.show();
				}
			}
		});

		// Opens a mail chooser addressed to the ad's contact email, with the ad title as subject.
		// Nothing happens when the email is null, empty or the text 'null'.
		findViewById(R.id.iavContactEmailContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String email = anuncio.getEmail();
				if(email == null || email.equalsIgnoreCase("null")) email = ""; // como en setView

				if(!email.equalsIgnoreCase(""))
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("plain/text");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
						i.putExtra(Intent.EXTRA_SUBJECT, "Anuncio: " + anuncio.getTitulo());

						getContext().startActivity(Intent.createChooser(i, "Enviar correo... "));
					}
					catch (Exception e)
					{
						Log.e("i7c_mainv2", "Error iavContactEmailContainerOCL :: "+e.getMessage());
					}
				}
			}
		});

		// Opens the ad's URL inside the app's WebViewLayoutMain activity, passed through the 'url'
		// extra. A blank or 'null' URL does nothing.
		findViewById(R.id.iavContactWebContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = anuncio.getUrl();
				if(url == null || url.equalsIgnoreCase("null")) url = ""; // como en setView

				if(!url.equalsIgnoreCase(""))
				{
					try
					{
						Intent intent = new Intent(getContext(), WebViewLayoutMain.class);
						Bundle extras = new Bundle();
						extras.putString("url", url);
						intent.putExtras(extras);
						getContext().startActivity(intent);
					}
					catch (Exception e)
					{
						Log.e("i7c_mainv2", "Error iavContactWebContainerOCL :: "+e.getMessage());
					}
				}
			}
		});

		// A connection is checked before the comment dialog opens; offline, only a toast is shown.
		findViewById(R.id.iav_btn_comment).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isInternetEnabled = AppUtils.isInternetEnabled(getContext());

				if(isInternetEnabled)
				{
					onNewComment();
				}
				else
				{
					Toast.makeText(getContext(), R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
				}
			}
		});

		// The share buttons below do nothing until an ad is set; the main activity supplies the
		// share services.
		findViewById(R.id.iavBtnWhatsapp).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(anuncio != null)
					AppUtils.shareOnWhatsApp(getContext(), anuncio);
			}
		});

		findViewById(R.id.iavBtnFacebook).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(anuncio != null)
					getMainClass().getFacebookService().postAnuncioOnWall(anuncio);
			}
		});

		findViewById(R.id.iavBtnTwitter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(anuncio != null)
				{
					String title = anuncio.getTitulo();
					String link = anuncio.getLinkAnuncio();
					// The tweet text is the title and the link joined by one space; the ad's file
					// goes along as a separate argument.
					String message = title + " " + link;
					getMainClass().getTwitterService().tweetingAd(message, title, anuncio.getArchivo());
				}
			}
		});

		// Online with an ad set, adds it to favourites for whatever user the data provider holds.
		// Offline, only the toast is shown, so no favourite is attempted.
		findViewById(R.id.iavBtnFavourite).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isInternetEnabled = AppUtils.isInternetEnabled(getContext());

				if(anuncio != null && isInternetEnabled)
				{
					DataProviderV2 dp = getMainClass().getDataProvider();

					UserV2 user = dp.getUser();
					getMainClass().getFavouritesHandler().addFavourite(null, anuncio, user);
				}

				if(!isInternetEnabled)
				{
					Toast.makeText(getContext(), R.string.error_no_internet_2, Toast.LENGTH_LONG).show();
				}
			}
		});

		// Runs after all listeners are set, once every view of the inflated layout exists.
		setStyle();
	}

	/**
	 * Uses tfs[0] for body text and tfs[1] for labels and contact values, so the activity's tfs
	 * array must hold at least two typefaces. The header keeps the default face in bold.
	 */
	private void setStyle()
	{
		Typeface[] tfs = getMainClass().tfs;

		((TextView)findViewById(R.id.iavHeaderText)).setTypeface(null, Typeface.BOLD);

		((TextView)findViewById(R.id.iavBtnBack)).setTypeface(tfs[0], Typeface.BOLD);
		((TextView)findViewById(R.id.iavLabelSubcategory)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.iavLabelTitle)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.iavDate)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.iavID)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.iavNumVisitas)).setTypeface(tfs[0]);
		((TextView)findViewById(R.id.iavLabelDesc)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.iavDesc)).setTypeface(tfs[0]);

		((TextView)findViewById(R.id.iavLabelContact)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactPhone)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactEmail)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.textContactWeb)).setTypeface(tfs[1]);

		((TextView)findViewById(R.id.iavLabelComments)).setTypeface(tfs[1]);
		((TextView)findViewById(R.id.iavBtnCommentsLbl)).setTypeface(tfs[0], Typeface.BOLD);
	}

	/**
	 * A plain cast of the hosting context; a context of any other type throws ClassCastException
	 * on first use.
	 */
	@Override
	public I7C_mainV2 getMainClass()
	{
		return (I7C_mainV2)getContext();
	}

	/**
	 * Back presses need no handling in this view.
	 */
	@Override
	public void onBackPressed() {}

	public Anuncio getAnuncio() {
		return anuncio;
	}

	public void setAnuncio(Anuncio anuncio) {
		this.anuncio = anuncio;
	}

	public int getIdParentView() {
		return idParentView;
	}

	public void setIdParentView(int idParentView) {
		this.idParentView = idParentView;
	}

	/**
	 * Entry point for showing an ad. The ad is stored before anything reads it. The attribute
	 * container is made visible again because a previous ad may have hidden it. Comments load only
	 * after the field points to the new ad, so late replies can be matched by id.
	 */
	public void setView(final Anuncio anuncio, List<Categoria> categorias, int idParentView)
	{

		ScrollView scSV = (ScrollView)findViewById(R.id.iavSV);
		// Scrolls back to the top so a reused view starts there for the new ad.
		scSV.scrollTo(0, 0);

		setIdParentView(idParentView);

		findViewById(R.id.keyvarsContainer).setVisibility(LinearLayout.VISIBLE);
		setAnuncio(anuncio);
		// Called on every setView, so showing the same ad again calls it again.
		AppUtils.addVisitToAd(Integer.toString(anuncio.getId()), getContext());

		TextView iavHeaderText = (TextView)findViewById(R.id.iavHeaderText);
		TextView iavLabelSubcategory = (TextView)findViewById(R.id.iavLabelSubcategory);
		TextView iavLabelTitle = (TextView)findViewById(R.id.iavLabelTitle);
		TextView iavID = (TextView)findViewById(R.id.iavID);
		TextView iavDate = (TextView)findViewById(R.id.iavDate);
		TextView iavNumVisitas = (TextView)findViewById(R.id.iavNumVisitas);
		TextView iavDesc = (TextView)findViewById(R.id.iavDesc);

		TextView textContactPhone = (TextView)findViewById(R.id.textContactPhone);
		TextView textContactEmail = (TextView)findViewById(R.id.textContactEmail);
		TextView textContactWeb = (TextView)findViewById(R.id.textContactWeb);

		// Buscar nombres de categoria y subcategoria
		Categoria categoria = null;
		int i, len, idCategoria = anuncio.getIdCategoria(), idSubcategoria = anuncio.getIdSubcategoria();
		String nombreCategoria = "", nombreSubcategoria = "";

		// Linear search for the ad's category. The loop breaks with i on the match, so i reaching
		// len means no match. With ids [3,7] and idCategoria 9, i ends at 2 == len and categoria,
		// left on the last element, is reset to null. An empty list gives len 0 and null too.
		for(i = 0, len = categorias.size(); i < len; i++)
		{
			categoria = categorias.get(i);
			if(categoria.getId() == idCategoria)
				break;
		}
		if(i == len) categoria = null; // no esta en la lista

		if(categoria != null)
		{
			nombreCategoria = categoria.getNombre();

			Subcategoria subcategoria = null;
			List<Subcategoria> subcategorias = categoria.getSubcategorias();

			// Same search among the category's subcategories. With no match, the subcategory label
			// stays empty while the category name is still shown.
			for(i = 0, len = subcategorias.size(); i < len; i++)
			{
				subcategoria = subcategorias.get(i);
				if(subcategoria.getId() == idSubcategoria)
					break;
			}
			if(i == len) subcategoria = null; // no esta en la lista

			if(subcategoria != null)
				nombreSubcategoria = subcategoria.getNombre();
		}

		// The header shows the category name in upper case; an unknown category leaves it blank.
		iavHeaderText.setText(nombreCategoria.toUpperCase());
		iavLabelSubcategory.setText(nombreSubcategoria);
		iavLabelTitle.setText(anuncio.getTitulo());
		iavID.setText("ID: " + anuncio.getId());
		iavDate.setText("Publicado el " + anuncio.getFechaCreacion());
		iavNumVisitas.setText("Visitas: " + anuncio.getNumVisitas());
		iavDesc.setText(anuncio.getDescripcion());

		ViewFlipper mediaVF = (ViewFlipper)findViewById(R.id.iavMediaVF);

		boolean isInternetEnabled = AppUtils.isInternetEnabled(getContext());
		// Child 0 of the flipper shows the gallery and child 1 is shown when offline. Images are
		// bound only when online.
		int currentChild = (isInternetEnabled ? 0 : 1);
		mediaVF.setDisplayedChild(currentChild);

		if(isInternetEnabled)
		{
			// Copied into a new list so that a null image list becomes empty, which hides the
			// media container in setImagenes.
			List<Media> images = new ArrayList<Media>();

			if(anuncio.getImages() != null)
				images.addAll(anuncio.getImages());
			setImagenes(images);
		}

		List<Filtro> keyvars = anuncio.getKeyvars();

		if(keyvars != null && keyvars.size() > 0)
			setKeyvars(keyvars);
		else
			findViewById(R.id.keyvarsContainer).setVisibility(LinearLayout.GONE);

		// Loads without a message dialog. Offline, this draws the comments already stored on the
		// ad.
		loadComments(false, false);

		String telefonos = anuncio.getTelefonos();
		if(telefonos == null || telefonos.equalsIgnoreCase("null")) telefonos = "";

		if(!telefonos.equalsIgnoreCase(""))
		{
			SpannableStringBuilder ssb = new SpannableStringBuilder();

			ssb.append(telefonos);
			// The whole phone text is styled as one link with a placeholder target. Choosing a
			// number is done by the phone container's listener.
			ssb.setSpan(new URLSpan("#"), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			textContactPhone.setText(ssb, TextView.BufferType.SPANNABLE);
		}
		else
			textContactPhone.setText(telefonos);

		String email = anuncio.getEmail();
		if(email == null || email.equalsIgnoreCase("null")) email = "";
		textContactEmail.setText(email);

		String url = anuncio.getUrl();
		if(url == null || url.equalsIgnoreCase("null")) url = "";
		textContactWeb.setText(url);
	}

	/**
	 * For a non-empty list, binds a new gallery adapter and attaches the page indicator; otherwise
	 * it unbinds both. The media container is shown only when there is at least one image, even if
	 * binding threw.
	 */
	private void setImagenes(List<Media> images)
	{
		ViewPager mediaVP = (ViewPager)findViewById(R.id.iavMediaVP);
		CirclePageIndicator destacadosPI = (CirclePageIndicator)findViewById(R.id.iavMediaPI);

		try
		{
			if(images != null && images.size() > 0)
			{
				mediaVP.setAdapter(new ImagesGalleryPA(getContext(), images, imagesGalleryListener));
				destacadosPI.setViewPager(mediaVP);
			}
			else
			{
				// Si no hay imagenes limpiar elementos...
				mediaVP.setAdapter(null);
				destacadosPI.setViewPager(null);
			}
		}
		catch (Exception e)
		{
			Log.e("i7c_mainv2", "Error al asignar imagenes en galeria :: "+e.getMessage());
		}

		findViewById(R.id.iavMediaContainer).setVisibility((images != null && images.size() > 0 ? LinearLayout.VISIBLE : LinearLayout.GONE));
	}

	/**
	 * Rebuilds the attribute rows from scratch: one row per Filtro whose keyvar is set, showing
	 * 'name:' and the keyvar's name. Shading follows the list index, not the rows drawn: with
	 * entries 0, 1 and 2 where 1 has no keyvar, neither drawn row is shaded. A row that throws is
	 * logged and skipped.
	 */
	private void setKeyvars(List<Filtro> filtros)
	{
		LinearLayout keyvarsContainer = (LinearLayout)findViewById(R.id.keyvarsContainer);

		// setPadding takes raw pixels, not dp.
		keyvarsContainer.setPadding(0, 8, 0, 8);
		keyvarsContainer.removeAllViews();

		int i=0,length = filtros.size();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		int optBcgColor = getContext().getResources().getColor(R.color.bcg_opt_keyvar);
		Typeface[] tfs = getMainClass().tfs;

		for(;i<length; i++)
		{
			try
			{
				Filtro filtro = filtros.get(i);

				if(filtro.getKeyvar() != null)
				{
					View keyvarLayout = inflater.inflate(R.layout.keyvar_layout, null);

					TextView keyvarLabel = (TextView)keyvarLayout.findViewById(R.id.keyvarLabel);
					TextView keyvarData = (TextView)keyvarLayout.findViewById(R.id.keyvarData);

					keyvarLabel.setTypeface(tfs[0]);
					keyvarData.setTypeface(tfs[1]);

					String name = filtro.getNombre();
					keyvarLabel.setText(name + (":"));
					keyvarData.setText(filtro.getKeyvar().getName());

					if(i%2 == 1)
						keyvarLayout.findViewById(R.id.keyvarRoot).setBackgroundColor(optBcgColor);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					keyvarsContainer.addView(keyvarLayout, params);
				}
			}
			catch (Exception e)
			{
				Log.e("i7c_mainv2", "Error al parsear keyvar :: "+e.getMessage());
			}
		}

		// Hidden when no filter produced a row, for example when every keyvar is null.
		keyvarsContainer.setVisibility((keyvarsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE));
	}

	// Comentarios...
	private OnRequestCompleteListener guardaCommentarioClasificadoORCL = new OnRequestCompleteListener() {

		// Runs after a comment is posted and does nothing if this view is no longer shown. A
		// non-empty server message is shown as it is. Otherwise status 200 and 400 map to stock
		// strings and any other status shows nothing. Comments are then reloaded behind a message
		// dialog that cannot be cancelled.
		@Override
		public void requestSucceeded(ResponseRequestHandler response, int requestCode,
				HashMap<String, String> parameters, WeakReference<View> weakRef)
		{
			if(isShown())
			{
				ResultCommentsRequest rcr = (ResultCommentsRequest)response.getResult();
				String message = "";
				int estatus;

				try
				{
					message = rcr.getMessage();
					estatus = rcr.getEstatus();

					if(!message.equalsIgnoreCase(""))
						Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
					else
					{
						if(estatus == 200) // ok
							Toast.makeText(getContext(), R.string.comments_ok, Toast.LENGTH_LONG).show();
						else if(estatus == 400) // error
							Toast.makeText(getContext(), R.string.comments_error, Toast.LENGTH_LONG).show();
					}

					loadComments(true, false); // Recargar comentarios...
				}
				catch (Exception e)
				{
					Log.e("i7c_mainv2", "Error cargando comentarios :: " + e.getMessage());
				}
			}
		}

		// RESULT_NO_INTERNET gets its own hint; any other code is formatted into a generic failure
		// string.
		@Override
		public void requestFailed(int requestCode) {

			if(requestCode == I7C_RequestHandler.RESULT_NO_INTERNET) // sin conexion
				Toast.makeText(getContext(), R.string.check_internet_connection,
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getContext(),
						getResources().getString(R.string.request_failed_code_str, requestCode),
						Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Builds the comment form. It closes with back but not by touching outside. The cancel handler
	 * dismisses through the newCommentDialog field, which onNewComment sets to this same dialog.
	 */
	private Dialog createNewCommentDialog()
	{
		Dialog ret = new Dialog(getContext());

		ret.setTitle(R.string.ncd_title);
		ret.setContentView(R.layout.new_comment_dialog);
		ret.setCancelable(true);
		ret.setCanceledOnTouchOutside(false);

		View cancelBtn = ret.findViewById(R.id.ncd_cancelBtn);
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
	 * Checks the fields in order: name, a non-empty email, the email format, then the text. It
	 * stops at the first failure with a toast and leaves the dialog open so the user can correct
	 * it.
	 */
	private void onSendNewComment()
	{
		HashMap<String,String> params = new HashMap<String, String>();

		// Parametros (obligatorios: nombre, email, texto (mensaje), idClasificado || Opcionales: navegador, username
		EditText name = (EditText)newCommentDialog.findViewById(R.id.ncd_name);
		String nameStr = name.getText().toString();
		if(nameStr.equalsIgnoreCase(""))
			Toast.makeText(getContext(), R.string.ncd_no_name, Toast.LENGTH_LONG).show();
		else
		{
			params.put("nombre", nameStr);

			EditText email = (EditText)newCommentDialog.findViewById(R.id.ncd_email);
			String emailStr = email.getText().toString();

			if(emailStr.equalsIgnoreCase(""))
				Toast.makeText(getContext(), R.string.ncd_no_email, Toast.LENGTH_LONG).show();
			else
			{
				// Verificar formato de correo
				if(Patterns.EMAIL_ADDRESS.matcher(emailStr).matches())
				{
					params.put("email", emailStr);

					EditText comment = (EditText)newCommentDialog.findViewById(R.id.ncd_comment);
					String commentStr = comment.getText().toString();

					if(commentStr.equalsIgnoreCase(""))
						Toast.makeText(getContext(), R.string.ncd_no_comment, Toast.LENGTH_LONG).show();
					else
					{
						params.put("texto", commentStr);

						DataProviderV2 dp = getMainClass().getDataProvider();

						// username is filled only when a logged-in user exists and the typed email
						// equals that username, ignoring case. Typing a different email posts with
						// an empty username.
						if(dp != null && dp.getUser() != null &&
								dp.getUser().getUsername().equalsIgnoreCase(emailStr))
							params.put("username", dp.getUser().getUsername());
						else
							params.put("username", "");

						params.put("idClasificado", Integer.toString(anuncio.getId()));
						params.put("navegador", "AnunciosDemo Android APP");

						// The parser turns the JSON reply into a ResultCommentsRequest. A missing
						// 'estatus' counts as 200, an unparseable one becomes -1, and 'message'
						// defaults to empty.
						I7C_RequestHandler guardaComentarioClasificadoRH = new I7C_RequestHandler(
								getContext()) {

							@Override
							public Object resultAsyncHandler(ResponseRequestHandler response) {

								ResultCommentsRequest rcr = new ResultCommentsRequest();
								JSONObject respObj = response.getResponseJsonObj();
								String message = "";
								int estatus;

								// Estatus // Obtener respuesta de request...
								try
								{
									if(respObj.has("estatus"))
										estatus = Integer.parseInt(respObj.getString("estatus"));
									else
										estatus = 200;
								}
								catch (Exception e)
								{
									Log.e("i7c_mainv2", "Error al parsear estatus :: "+e.getMessage());
									estatus = -1;
								}

								rcr.setEstatus(estatus);

								// Message
								try
								{
									if(respObj.has("message"))
										message = respObj.getString("message");
								}
								catch (Exception e)
								{
									Log.e("i7c_mainv2", "Error al parsear message :: "+e.getMessage());
									message = "";
								}

								rcr.setMessage(message);

								return rcr;
							}
						};
						// The progress message can be cancelled; the listener then reports the
						// outcome and reloads the comments.
						guardaComentarioClasificadoRH.setShowMessageCancelable(true);
						guardaComentarioClasificadoRH.setOnRequestCompleteListener(guardaCommentarioClasificadoORCL);
						guardaComentarioClasificadoRH.guardaComentarioClasificado(params);

						// The form closes as soon as the request starts, without waiting for its
						// result. onNewComment resets its fields the next time it opens.
						if(newCommentDialog.isShowing())
							newCommentDialog.dismiss();
					}
				}
				else
					Toast.makeText(getContext(), R.string.ncd_invalid_email, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receives the results of loadComments. The ResultCommentsRequest is built by the parser
	 * defined in loadComments.
	 */
	private OnRequestCompleteListener getClasificadoCommentsORCL = new OnRequestCompleteListener() {

		@Override
		public void requestSucceeded(ResponseRequestHandler response, int requestCode,
				HashMap<String, String> parameters, WeakReference<View> weakRef) {

			ResultCommentsRequest rcr = (ResultCommentsRequest)response.getResult();

			int estatus = rcr.getEstatus();
			List<Comentario> comentarios = rcr.getComentarios();

			// A late answer for an ad shown before is dropped.
			if(!Integer.toString(anuncio.getId()).equals(parameters.get("id")))
				return;

			// Only a 200 result replaces the comments stored on the ad. That stored list is what
			// is shown when offline and in the "more" dialog, and on any other result.
			if(estatus == 200)
			{
				anuncio.setComentarios(comentarios); // Cargar comentarios al anuncio...
				setComments(comentarios);
			}
			else
				setComments(anuncio.getComentarios());
		}

		@Override
		public void requestFailed(int requestCode) {

			// Same failure handling as for saving a comment; the stored comments replace the
			// loading view.
			if(requestCode == I7C_RequestHandler.RESULT_NO_INTERNET) // sin conexion
				Toast.makeText(getContext(), R.string.check_internet_connection,
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getContext(),
						getResources().getString(R.string.request_failed_code_str, requestCode),
						Toast.LENGTH_LONG).show();
			setComments(anuncio.getComentarios());
		}
	};

	/**
	 * Online, switches the comments animator to its loading child and removes the container's
	 * click listener so the 'more' dialog can't open during the load, then requests this ad's
	 * comments. The two flags only control the request handler's message dialog. Offline, it draws
	 * the ad's stored comments directly.
	 */
	private void loadComments(boolean showMessageDialog, boolean showMessageCancelable)
	{
		boolean isInternetEnabled = AppUtils.isInternetEnabled(getContext());

		if(isInternetEnabled)
		{
			findViewById(R.id.commentsContainerVP).setVisibility(LinearLayout.VISIBLE);
			((TextView)findViewById(R.id.iavLabelComments)).setText(R.string.comments_loading);
			findViewById(R.id.commentsContainer).setOnClickListener(null);
			((ViewAnimator)findViewById(R.id.commentsContainerVP)).setDisplayedChild(0);

			// A missing 'estatus' counts as 200 and an unparseable one as -1. Comments are read
			// only on 200. A malformed entry is logged and skipped. A missing or broken
			// 'comentarios' array still yields the entries parsed so far, possibly an empty list,
			// which then replaces the stored comments.
			I7C_RequestHandler getClasificadoCommentsRH = new I7C_RequestHandler(getContext()) {

				@Override
				public Object resultAsyncHandler(ResponseRequestHandler response) {

					int estatus;
					ResultCommentsRequest rcr = new ResultCommentsRequest();
					List<Comentario> comentarios = new ArrayList<Comentario>();
					JSONObject respObj = response.getResponseJsonObj();

					// Estatus
					try
					{
						if(respObj.has("estatus"))
							estatus = Integer.parseInt(respObj.getString("estatus"));
						else
							estatus = 200;
					}
					catch (Exception e)
					{
						Log.e("i7c_mainv2", "Error al parsear estatus :: "+e.getMessage());
						estatus = -1;
					}

					rcr.setEstatus(estatus);

					if(estatus == 200)
					{
						// Parsear comentarios
						try
						{
							JSONArray jaComentarios = respObj.getJSONArray("comentarios");
							Comentario comentario;

							for(int i=0,length=jaComentarios.length();i<length;i++)
							{
								try
								{
									comentario = new Comentario(jaComentarios.getJSONObject(i));
								}
								catch (Exception e)
								{
									Log.e("i7c_mainv2", "Error al parsear comentario :: "+e.getMessage());
									comentario = null;
								}

								if(comentario != null)
									comentarios.add(comentario);
							}
						}
						catch (Exception e)
						{
							Log.e("i7c_mainv2", "Error parseando comentarios :: "+e.getMessage());
						}

						rcr.setComentarios(comentarios); // Cargar comentarios..
					}

					return rcr;
				}
			};

			getClasificadoCommentsRH.setOnRequestCompleteListener(getClasificadoCommentsORCL);
			getClasificadoCommentsRH.setShowMessageCancelable(showMessageCancelable);
			getClasificadoCommentsRH.setShowMessageDialog(showMessageDialog);
			getClasificadoCommentsRH.getClasificadoComments(anuncio.getId());
		}
		else // sin internet...
		{
			setComments(anuncio.getComentarios());
		}
	}

	/**
	 * Switches the animator to its content child and draws at most three comment rows, with a
	 * tappable 'more' row standing for the rest. Five comments give length 4: rows 0 to 2, a
	 * divider after each (since 2 != length-1), then the 'more' row. Three comments give length 3,
	 * with dividers only after rows 0 and 1. Null or empty shows a zero count and hides the
	 * animator.
	 */
	private void setComments(List<Comentario> comentarios)
	{
		((ViewAnimator)findViewById(R.id.commentsContainerVP)).setDisplayedChild(1);
		LinearLayout commentsContainer = (LinearLayout)findViewById(R.id.commentsContainer);
		TextView iavLabelComments = (TextView)findViewById(R.id.iavLabelComments);

		if(comentarios != null && comentarios.size() > 0)
		{
			commentsContainer.removeAllViews();
			iavLabelComments.setVisibility(LinearLayout.VISIBLE);
			iavLabelComments.setText(getResources().getString(R.string.comments_header, comentarios.size()));
			commentsContainer.setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.commentsContainerVP).setVisibility(LinearLayout.VISIBLE); // un anuncio anterior pudo ocultarlo

			DisplayMetrics dm = AppUtils.getDisplayMetrics(getContext());
			commentsContainer.setOnClickListener(null);
			int length;

			// Se muestran hasta 3 comentarios y una fila de "ver mas"
			if(comentarios.size() > 3)	length = 4;
			else 						length = comentarios.size();

			int i, color_divider = getContext().getResources().getColor(R.color.comments_bcg_divider);
			Typeface[] tfs = getMainClass().tfs;

			for(i=0; i<length; i++)
			{
				if(i == 3)
				{
					// The whole container becomes the tap target for the full list only when a
					// fourth comment exists. It was cleared just above, so a shorter list leaves
					// no handler.
					commentsContainer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Dialog ver mas comentarios.
							showMoreCommentsDialog(anuncio.getComentarios());
						}
					});

					TextView more_comments = new TextView(getContext());

					more_comments.setTypeface(tfs[0]);
					more_comments.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f);
					more_comments.setGravity(Gravity.CENTER);
					more_comments.setText(R.string.iav_label_more_comments);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Margins of 3dp at the sides and 6dp above and below, scaled by density; at
					// density 2.0 that is 6px and 12px.
					params.setMargins((int)(3.0f*dm.density), (int)(6.0f*dm.density), (int)(3.0f*dm.density), (int)(6.0f*dm.density));
					commentsContainer.addView(more_comments, params);
				}
				else
				{
					View comment_row = LayoutInflater.from(getContext()).inflate(R.layout.comments_row, null);

					TextView nombreCR = (TextView)comment_row.findViewById(R.id.nombreCR);
					TextView fechaCR = (TextView)comment_row.findViewById(R.id.fechaCR);
					TextView textoCR = (TextView)comment_row.findViewById(R.id.textoCR);

					nombreCR.setTypeface(tfs[1]);
					fechaCR.setTypeface(tfs[0]);
					textoCR.setTypeface(tfs[0]);

					Comentario comentario = comentarios.get(i);

					nombreCR.setText(comentario.getNombre());
					fechaCR.setText(comentario.getFecha());
					textoCR.setText(comentario.getTexto());

					commentsContainer.addView(comment_row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					if(i < 3 && i != (length - 1))
					{
						LinearLayout divider = new LinearLayout(getContext());
						divider.setBackgroundColor(color_divider);
						// A 2dp high divider, scaled to pixels by the screen density.
						commentsContainer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(2.0f*dm.density)));
					}
				}
			}
		}
		else
		{
			((TextView)findViewById(R.id.iavLabelComments)).setText(getResources().getString(R.string.comments_header, 0));
			findViewById(R.id.commentsContainerVP).setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Lists every stored comment of the current ad in a dialog. The argument is used only for the
	 * empty check, while the adapter reads anuncio.getComentarios(), the same list the only caller
	 * passes.
	 */
	private void showMoreCommentsDialog(List<Comentario> comentarios)
	{
		if(comentarios != null && comentarios.size() > 0)
		{
			Dialog comments_dialog = new Dialog(getContext());

			comments_dialog.setTitle("Comentarios:");
			((TextView)comments_dialog.getWindow().findViewById(android.R.id.title)).setTextSize(24.0f);
			comments_dialog.setContentView(R.layout.comments_dialog);
			ListView comments_list = (ListView)comments_dialog.findViewById(R.id.comments_list_CD);

			comments_list.setAdapter(new ListaComentariosAdapterV2(getContext(), anuncio.getComentarios()));

			comments_dialog.show();
		}
	}

	/**
	 * Reuses one dialog across ads and clears the comment text each time. Name and email are
	 * filled from the logged-in user, so the username match in onSendNewComment holds unless the
	 * email is edited. With no user, both fields are blanked.
	 */
	private void onNewComment()
	{
		if(newCommentDialog == null)
			newCommentDialog = createNewCommentDialog();

		newCommentDialog.setCancelable(true);

		DataProviderV2 dp = getMainClass().getDataProvider();

		if(dp != null && dp.getUser() != null)
		{
			UserV2 user = dp.getUser();

			((EditText)newCommentDialog.findViewById(R.id.ncd_name)).setText(user.getCompleteName());
			((EditText)newCommentDialog.findViewById(R.id.ncd_email)).setText(user.getUsername());
		}
		else
		{
			((EditText)newCommentDialog.findViewById(R.id.ncd_name)).setText("");
			((EditText)newCommentDialog.findViewById(R.id.ncd_email)).setText("");
		}
		((EditText)newCommentDialog.findViewById(R.id.ncd_comment)).setText("");
		newCommentDialog.show();
	}
}
