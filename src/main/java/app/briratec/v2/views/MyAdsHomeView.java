/*
 * Shows the signed-in user's ads with a welcome name and an ad count, loading them from the web
 * service when online or from a stored file when offline. initLayout sets the name and calls
 * getMyAds, which builds a request handler; its resultAsyncHandler parses the JSON into a
 * ResultMyAdsHome sorted newest first. getMyAdsORCL then fills the list through setHomeList,
 * updates the name, ends any pull-to-refresh and stores the raw response for offline use. The
 * _fromRefresh flag is shared by the refresh listener and both completion callbacks. The hosting
 * Context must be an I7C_mainV2, which supplies the fonts, the data provider and the update flag.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.ImagenAnuncio;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.ResultMyAdsHome;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;
import app.briratec.v2.services.I7C_RequestHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * vista principal del CRUD para "Mis Anuncios"
 */
@SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
public class MyAdsHomeView extends RelativeLayout implements MainClassMethods {

	/* members */
	public static final int MAV_ID_VIEW = 0;
	
	// usuario local
	private UserV2 user;

	// lista de anuncios que puede tener el usuario
	private List<Anuncio> misAnuncios;
	
	// callbacks para mis anuncios
	private MyAdsSectionCallbacks actionsListener;
	
	// flag para indicar si es refresh por pull_to_refresh
	private boolean _fromRefresh = false;

	/* OnRequestCompleteListener */
	private I7C_RequestHandler.OnRequestCompleteListener getMyAdsORCL = new I7C_RequestHandler.OnRequestCompleteListener() {

		// On failure the error code is shown in a long toast, and the list keeps whatever it
		// showed before.
		@Override
		public void requestFailed(int errorType) {
			Toast.makeText(MyAdsHomeView.this.getContext(), MyAdsHomeView.this.getResources().getString(R.string.codigo_error_request_failed, errorType), Toast.LENGTH_LONG).show();

			// The flag is cleared before the spinner is stopped, so a later load that did not come
			// from a pull does not call onRefreshComplete.
			if (_fromRefresh) {
				_fromRefresh = false;

				PullToRefreshScrollView hmvSC = (PullToRefreshScrollView) MyAdsHomeView.this.findViewById(R.id.mahv_SV);
				hmvSC.onRefreshComplete();
			}
		}

		@Override
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int idReq, HashMap<String, String> params, WeakReference<View> viewRef) {
			// The cast holds because resultAsyncHandler in getMyAds always returns a
			// ResultMyAdsHome.
			ResultMyAdsHome result = (ResultMyAdsHome) response.getResult();
			int estatus = result.getEstatus();

			// Only a 200 status replaces the list. Any other status leaves the current list, and
			// the server message is shown only when it is non-empty.
			if (estatus == 200) {
				List<Anuncio> misAnuncios = result.getMisAnuncios();
				setHomeList(misAnuncios);
			} else {
				String message = result.getMessage();
				if (message != null && !message.equalsIgnoreCase("")) {
					Toast.makeText(MyAdsHomeView.this.getContext(), message, Toast.LENGTH_LONG).show();
				}
			}

			// The username is null when the response had no username key, because
			// resultAsyncHandler sets it only when the key exists. In that case the label keeps
			// its current text.
			String username = result.getUsername();
			if (username != null) {
				if (username.equalsIgnoreCase("")) {
					username = "Usuario";
				}
				((TextView) MyAdsHomeView.this.findViewById(R.id.mahv_welcomeUsername)).setText(username);
			}
			
			// This is the same refresh ending as in requestFailed, so the spinner stops whether or
			// not the status was 200.
			if (_fromRefresh) {
				_fromRefresh = false;

				PullToRefreshScrollView hmvSC = (PullToRefreshScrollView) MyAdsHomeView.this.findViewById(R.id.mahv_SV);
				hmvSC.onRefreshComplete();
			}
			
			// guardar los anuncios en disco para las proximas veces
			JSONObject respObj = response.getResponseJsonObj();
			// The response is stored only when it is a 200 answer and the device is online. Data
			// loaded from the file while offline is therefore never written back.
			if (estatus == 200 && respObj != null && respObj.length() > 0) {
				if (AppUtils.isInternetEnabled(MyAdsHomeView.this.getContext())) {
					try{
						// The current user's name is written into the JSON, replacing any username
						// the server sent. When the file is read back offline, resultAsyncHandler
						// picks it up as the username.
						respObj.put("username", user.getUsername());
						
						// A failure while storing is only logged; the list already on screen is
						// not affected.
						getMainClass().getDataProvider().storeMyAdsData(respObj.toString());
					}catch (Exception e) {
						Log.e("i7c_mainv2", "Error al guardar myAds :: "+ e.getMessage());
					}
				}
			}
		}
	};

	/* constructors */
	public MyAdsHomeView(Context context) {
		// Every constructor runs initView. Because initView reaches getMainClass through setStyle,
		// a Context that is not an I7C_mainV2 fails with a ClassCastException here.
		super(context);

		// iniciar vista
		this.initView(context);
	}

	public MyAdsHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// iniciar vista
		this.initView(context);
	}

	public MyAdsHomeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// iniciar vista
		this.initView(context);
	}

	/**
	 * Iniciar la vista
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		// obtener vista de HomeView
		View root_view = LayoutInflater.from(context).inflate(R.layout.my_ads_home_view, this, false);

		// agregar vista hija
		this.addView(root_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// ajustar OnClickListener para boton de crear nuevo Anuncio
		this.findViewById(R.id.mahv_btnAddNewAd).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// With no listener set, the button does nothing. MAV_ID_VIEW (0) tells the
				// listener which view asked to create an ad.
				if (actionsListener != null) {
					actionsListener.onCreateNewAd(MAV_ID_VIEW);
				}
			}
		});
		
		// ajustar listener del boton de ayuda
		this.findViewById(R.id.mahv_btnHelp).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A title-less dialog shows one full-size help image. It closes on back or on a
				// touch outside it.
				final Dialog helpDialog = new Dialog(getContext());
				helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				helpDialog.setCancelable(true);
				helpDialog.setCanceledOnTouchOutside(true);
				
				ImageView imageView = new ImageView(getContext());
				imageView.setImageResource(R.drawable.help_list);
				
				helpDialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				helpDialog.show();
			}
		});
		
		// ajustar listener for refresh in list
		PullToRefreshScrollView mahvSV = (PullToRefreshScrollView) this.findViewById(R.id.mahv_SV);
		// A pull reloads the list without the message dialog, using the user stored by the last
		// getMyAds call.
		mahvSV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The flag must be set before the request starts, so that whichever callback runs
				// can tell this load came from a pull and stop the spinner.
				_fromRefresh = true;
				
				getMyAds(getUser(), false);
			}
		});

		// asignar estilo
		this.setStyle();

		// ajustar texto contacto
		this.setContacto();
	}

	/**
	 * Inicia estilo y responsive de la vista
	 */
	private void setStyle() {
		// obtener fonts
		Typeface[] tfs = this.getMainClass().tfs;

		// asignar estilo a views
		((TextView) this.findViewById(R.id.mahv_welcomeLabel)).setTypeface(tfs[1]);
		((TextView) this.findViewById(R.id.mahv_welcomeUsername)).setTypeface(tfs[0]);
		((TextView) this.findViewById(R.id.mahv_lblCantAnuncios)).setTypeface(tfs[1]);
		((TextView) this.findViewById(R.id.mahv_btnAddNewAd)).setTypeface(tfs[1]);
		((TextView) this.findViewById(R.id.mahv_linkContacto)).setTypeface(tfs[0]);
	}

	/**
	 * Ajustar contenido del contacto
	 */
	private void setContacto(){
		// obtener el TextView del contacto
		TextView linkContacto = (TextView) this.findViewById(R.id.mahv_linkContacto);
		
		// setear contenido
		linkContacto.setText(Html.fromHtml(this.getContext().getResources().getString(R.string.mahv_contacto)));
		
		// listener para el contacto por correo
		linkContacto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A tap on the contact text hands off to AppUtils to send a mail.
				AppUtils.sendMailToClasificados(getContext());
			}
		});
		
		// ajustar tamano por resolucion
		DisplayMetrics dm = AppUtils.getDisplayMetrics(this.getContext());
		// Screens 320 px wide or narrower get text size 13 times the density. For example, a
		// density of 1.5 gives 19.5.
		if (dm.widthPixels <= 320) {
			linkContacto.setTextSize(13.0f * dm.density);
		}
	}
	
	/* getters & setters */
	public UserV2 getUser() {
		return user;
	}

	public void setUser(UserV2 user) {
		this.user = user;
	}

	public List<Anuncio> getMisAnuncios() {
		return misAnuncios;
	}

	public void setMisAnuncios(List<Anuncio> misAnuncios) {
		this.misAnuncios = misAnuncios;
	}
	
	public MyAdsSectionCallbacks getActionsListener() {
		return actionsListener;
	}

	public void setActionsListener(MyAdsSectionCallbacks actionsListener) {
		this.actionsListener = actionsListener;
	}

	/**
	 * Iniciar el layout y obtener
	 * la lista de anuncios del WS
	 */
	public void initLayout(UserV2 user){
		//Ajustar nombre del usuario
		if (user != null) {
			String name = user.getUsername();

			// An empty username falls back to "Usuario", as in requestSucceeded.
			if (name.equalsIgnoreCase("")) {
				name = "Usuario";
			}
			
			((TextView)this.findViewById(R.id.mahv_welcomeUsername)).setText(name);
		}
		
		//obtener anuncios del usuario
		this.getMyAds(user, true);
	}
	
	/**
	 * Obtiene lista de anuncios del usuario, del WS o desde disco sin internet
	 * @param user
	 */
	private void getMyAds(final UserV2 user, boolean showMessageDialog) {
		// zetear flag
		if (this.getMainClass().isFlagUpdateMyAds()) {
			// Each load clears the main class's update flag, so a pending request to refresh the
			// ads counts as served.
			this.getMainClass().setFlagUpdateMyAds(false);
		}

		// obtener estado del internet
		boolean internetEnabled = AppUtils.isInternetEnabled(this.getContext());

		// With a user the request goes out. Offline, it runs even with a null user, because the
		// file path does not need a username. Online with a null user, nothing happens.
		if (user != null || !internetEnabled) {
			this.setUser(user);

			// resultAsyncHandler turns the raw response, from the network or from the file, into
			// the ResultMyAdsHome that requestSucceeded reads.
			I7C_RequestHandler getMyAdsRH = new I7C_RequestHandler(this.getContext()) {

				@Override
				public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {
					ResultMyAdsHome rmah = new ResultMyAdsHome();

					int estatus;
					String message = "";
					List<Anuncio> misAnuncios = new ArrayList<Anuncio>();

					JSONObject respObj = response.getResponseJsonObj();

					// parsear estatus
					try {
						// The status is read as a string and parsed. A missing key, a non-numeric
						// value or a null response object gives -1, which later counts as a
						// non-200 status.
						estatus = Integer.parseInt(respObj.getString("estatus"));
					} catch (Exception e) {
						estatus = -1;
						Log.e("i7c_mainv2", "Error al parsear estatus :: " + e.getMessage());
					}
					rmah.setEstatus(estatus);
					
					// parsear username
					try {
						if (respObj.has("username")) {
							rmah.setUsername(respObj.getString("username"));
						}
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error al parsear username :: " + e.getMessage());
					}

					// segun estatus, manejar la respuesta
					if (estatus == 200) {
						// parsear anuncios
						try {
							// If the array cannot be read, the list is reset to empty, dropping
							// any ads parsed so far. A single bad entry is only logged and skipped
							// in the inner loop.
							JSONArray anuncios_RA = respObj.getJSONArray("misanuncios");

							if (anuncios_RA != null) {
								int len = anuncios_RA.length();

								for (int i = 0; i < len; i++) {
									Anuncio anuncio = null;
									
									try {
										JSONObject anuncioObj = anuncios_RA.getJSONObject(i);
										anuncio = new Anuncio(anuncioObj);
									} catch (Exception e) {
										Log.e("i7c_mainv2", "Error al parsear anuncio :: " + e.getMessage());
									}

									if (anuncio != null) {
										misAnuncios.add(anuncio);
									}
								}
							}
						} catch (Exception e) {
							misAnuncios = new ArrayList<Anuncio>();
							Log.e("i7c_mainv2", "Error al parsear anuncios :: " + e.getMessage());
						}

						// Ordenar por fecha descendente
						if (misAnuncios != null && misAnuncios.size() > 0) {
							Collections.sort(misAnuncios, new Comparator<Anuncio>() {
								@Override
								public int compare(Anuncio anuncio, Anuncio anuncio2) {
									int ret = 0;
									SimpleDateFormat format = new SimpleDateFormat(Anuncio.FORMAT_FECHA_HORA_FINAL);

									try {
										Date date1 = format.parse(anuncio.getFechaCreacion());
										Date date2 = format.parse(anuncio2.getFechaCreacion());
										ret = date1.compareTo(date2);

										if (ret > 0) {
											ret = -1;
										} else if (ret != 0) {
											ret = 1;
										}
									} catch (Exception e) {
										Log.e("i7c_mainv2", "Error al ordenar anuncios en fechas :: " + e);
									}

									return ret;
								}
							});
						}
					} else {
						// obtener mensaje del servidor
						try {
							// The message is read only for a non-200 status. If the key is
							// missing, message stays "", which requestSucceeded does not show.
							message = respObj.getString("message");
						} catch (Exception e) {
							Log.e("i7c_mainv2", "Error showing result default :: " + e);
						}
					}

					rmah.setMessage(message);
					rmah.setMisAnuncios(misAnuncios);

					return rmah;
				}
			};
			// The completion listener is shared by both sources, so file data goes through the
			// same handling as network data.
			getMyAdsRH.setOnRequestCompleteListener(this.getMyAdsORCL);
			getMyAdsRH.setShowMessageDialog(showMessageDialog);
			
			if (internetEnabled) {
				// parametros a enviar al WS
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", user.getUsername());
				// Besides the username, the request sends the value from AppUtils.getRandom(6)
				// under the key rnd.
				params.put("rnd", Integer.toString(AppUtils.getRandom(6)));
				
				getMyAdsRH.getMisAnuncios(params);
			} else {
				// obtener anuncios desde disco y cargar lista
				File file = this.getMainClass().getDataProvider().getMyAdsDataFile(); 
				// Offline, the ads come from the file stored after the last successful online
				// load.
				getMyAdsRH.getMisAnunciosFromFile(file);
			}
		}
	}

	/**
	 * Setea la información en la lista y muestra
	 * la cantidad de anuncios del usuario
	 * 
	 * @param misAnuncios
	 */
	public void setHomeList(List<Anuncio> misAnuncios) {
		// setear variable de instancia
		this.setMisAnuncios(misAnuncios);
		
		//mostrar disponibilidad de anuncios
		TextView lblCantAnuncios = (TextView) this.findViewById(R.id.mahv_lblCantAnuncios);

		// A non-empty list scrolls to the top and shows a count with singular or plural. For
		// example, 1 gives "Tienes 1 anuncio en tu cuenta" and 3 gives "Tienes 3 anuncios en tu
		// cuenta".
		if (misAnuncios != null && misAnuncios.size() > 0) {
			PullToRefreshScrollView scSV = (PullToRefreshScrollView) this.findViewById(R.id.mahv_SV);
			scSV.getRefreshableView().scrollTo(0, 0);

			lblCantAnuncios.setText("Tienes "+ misAnuncios.size()+ (misAnuncios.size() == 1 ? " anuncio" : " anuncios") +" en tu cuenta");

			MyAdsListLayoutV2 mahvList = (MyAdsListLayoutV2) this.findViewById(R.id.mahv_list);
			// The row listener is set before the data, so the rows are created with the current
			// actionsListener.
			mahvList.setRowItemListener(this.actionsListener);
			mahvList.setData(misAnuncios);

			// llamar a GC
			System.gc();
		} else {
			// A null or empty list shows the no-ads text, and the list view still receives that
			// same value.
			lblCantAnuncios.setText(R.string.mahv_no_ads);
			((MyAdsListLayoutV2) this.findViewById(R.id.mahv_list)).setData(misAnuncios);
		}
	}

	/**
	 * Busca en todas las imagenes donde se encuentre la imagen para eliminarla
	 * de la lista
	 * 
	 * @param media
	 */
	public void deletePhotoFromAd(Media media) {
		// Only the first image whose archivo matches, ignoring case, is removed, from the first ad
		// that holds it. Breaking out of both loops right after remove also keeps the for-each
		// from going on over the changed list.
		if (misAnuncios != null) {
			boolean item_reached = false;
			for (Anuncio anuncio_test : misAnuncios) {
				List<ImagenAnuncio> _items = anuncio_test.getImages();

				for (ImagenAnuncio item : _items) {
					if (item.getArchivo().equalsIgnoreCase(media.getArchivo())) {
						_items.remove(item);
						item_reached = true;
						break;
					}
				}

				if (item_reached) {
					break;
				}
			}
		}
	}

	/*****************************/
	/* implements MainClassMethods */
	@Override
	public void onBackPressed() {}

	@Override
	public I7C_mainV2 getMainClass() {
		// The cast requires the hosting Context to be I7C_mainV2. setStyle and getMyAds depend on
		// it for the fonts, the data provider and the update flag.
		return ((I7C_mainV2) this.getContext());
	}

}
