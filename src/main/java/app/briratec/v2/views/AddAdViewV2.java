/*
 * Shows a form for creating a new ad or editing an existing one and hands the result to
 * PublishAdService. initLayout resets all per-ad state, then fillForm copies the ad into the
 * inputs, draws the classification rows and builds the media gallery. Category, subcategory and
 * filter values are chosen in dialogs and held in clasificacion, a private copy of the
 * DataProviderV2 objects. Camera and gallery picks start through the main activity and return
 * through OnMediaSaved, with newMediaFilePath shared between the two steps. publish reads the form
 * back, splits the gallery into kept server images and local uploads, and starts the service.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.view.ViewPager;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.Categoria;
import app.briratec.datamodels.Filtro;
import app.briratec.datamodels.ImagenAnuncio;
import app.briratec.datamodels.Keyvar;
import app.briratec.datamodels.Media;
import app.briratec.datamodels.ResultDeleteAdRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.datamodels.UserV2;
import app.briratec.v2.adapters.ClasificationListRow;
import app.briratec.v2.adapters.FiltersListLAV2;
import app.briratec.v2.adapters.FiltersListRowV2;
import app.briratec.v2.adapters.MediaGalleryPA;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.interfaces.MyAdsSectionCallbacks;
import app.briratec.v2.interfaces.OnVPGalleryItemClickListener;
import app.briratec.v2.services.DataProviderV2;
import app.briratec.v2.services.I7C_RequestHandler;
import app.briratec.v2.services.PublishAdService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * vista para crear o editar un anuncio
 */
@SuppressLint("InflateParams")
public class AddAdViewV2 extends RelativeLayout implements MainClassMethods, OnVPGalleryItemClickListener {

	/* members */
	public static final int MAV_ID_VIEW = 2;

	/**
	 * Gives the e-mail prefilled on new ads and the credentials deleteMedia sends, which needs it
	 * non-null.
	 */
	private UserV2 user;
	/**
	 * Ad the form edits; readForm writes the inputs into it and publish sends it to the service.
	 */
	private Anuncio newAd;
	/**
	 * Absolute path a camera photo will be written to, set by startMediaRequest and consumed then
	 * cleared by OnMediaSaved; empty means no file is known.
	 */
	private String newMediaFilePath = "";
	/**
	 * After setupGallery its last element is always a Media with type "", the add slot; server
	 * images are ImagenAnuncio items with internetFile true, local picks have it false.
	 */
	private ArrayList<Media> galleryMediaSource = new ArrayList<Media>();
	/**
	 * Private copy of the chosen category holding a copied subcategory whose filters carry the
	 * chosen values; null until a category is picked or found for an edited ad.
	 */
	private Categoria clasificacion;
	private MyAdsSectionCallbacks actionsListener;
	/**
	 * -1 until initLayout takes it from the caller; OnMediaSaved sets MAV_ID_VIEW when it restores
	 * an ad.
	 */
	private int parentMAVIdView = -1;
	/**
	 * Only ever set to 0 in this class, by its initializer and onBackPressed.
	 */
	private int displayedSection = 0;

	public AddAdViewV2(Context context) {
		super(context);
		initView(context);
	}

	public AddAdViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Inflates with attachToRoot true so findViewById on this view reaches the form; both buttons
	 * go through publish and differ only in the type passed to the service.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.add_ad_view_v2, this, true);

		findViewById(R.id.aav_BtnSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				publish(PublishAdService.TYPE_SAVE);
			}
		});
		findViewById(R.id.aav_BtnPublish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				publish(PublishAdService.TYPE_PUBLISH);
			}
		});
		((TextView) findViewById(R.id.aav_BtnBack)).setTypeface(getMainClass().tfs[0], Typeface.BOLD);
	}

	/**
	 * The view must be created with an I7C_mainV2 as context; any other context makes this cast
	 * throw ClassCastException, already during initView.
	 */
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2) getContext();
	}

	/**
	 * Resets path, gallery and classification before building the ad, so a reused view keeps
	 * nothing from the previous ad.
	 */
	public void initLayout(UserV2 user, Anuncio anuncio, int parentMAVIdView) {
		this.user = user;
		this.parentMAVIdView = parentMAVIdView;
		newMediaFilePath = "";
		galleryMediaSource = new ArrayList<Media>();
		clasificacion = null;

		// Create path: a fresh ad whose e-mail is prefilled from the user's username, which holds
		// the e-mail address.
		if (anuncio == null) {
			newAd = new Anuncio();
			newAd.createNewAd(user);
			if (user != null) {
				newAd.setEmail(user.getUsername());
			}
		} else {
			newAd = new Anuncio(anuncio);
			newAd.editAd(user);
			// las imagenes del servidor: la copia no trae tipo ni origen
			for (ImagenAnuncio img : anuncio.getImages()) {
				ImagenAnuncio copy = new ImagenAnuncio(img);
				// A non-empty type keeps publish from skipping the image as the add slot, and
				// internetFile true puts it in the ad's image list rather than the uploads.
				copy.setType("type_image");
				copy.setInternetFile(true);
				galleryMediaSource.add(copy);
			}
			setClasificacionFromAd(anuncio);
		}
		newAd.initPseudo();
		fillForm();
	}

	/** categoria, subcategoria y variables del anuncio que se edita */
	private void setClasificacionFromAd(Anuncio anuncio) {
		// Leaves clasificacion null unless both the category and subcategory ids of the ad are
		// found in the data provider, so the user picks them again. Each ad variable is matched by
		// id to a filter of the copied subcategory, and variables with no matching filter or no
		// value are dropped.
		Categoria cat = getMainClass().getDataProvider().getCategoriaById(anuncio.getIdCategoria());
		Subcategoria subc = cat == null ? null : cat.getSubcategoriaById(anuncio.getIdSubcategoria());
		if (subc == null) {
			return;
		}
		clasificacion = copyCategoria(cat);
		subc = copySubcategoria(subc);
		clasificacion.setSubcategoriaClasificacion(subc);
		for (Filtro var : anuncio.getVariables()) {
			Filtro filtro = subc.getFiltroById(var.getId());
			Keyvar value = var.getKeyvar();
			if (filtro == null || value == null) {
				continue;
			}
			if (filtro.getTipoDato() == Filtro.TYPE_SELECT) {
				// el servidor manda el nombre de la opcion: se busca su id
				Keyvar opt = null;
				// Matching ignores case and the last equal option wins; a dependent filter sees
				// its parent's value only if the parent variable came earlier in this loop.
				for (Keyvar test : selectOptions(subc, filtro)) {
					if (value.getName().equalsIgnoreCase(test.getName())) {
						opt = test;
					}
				}
				// No matching option leaves value null, so the variable is not restored.
				value = opt;
			}
			if (value != null) {
				filtro.setFilterKeyvar(value);
				subc.addFiltroClasificacion(filtro);
			}
		}
	}

	/** copia sin las subcategorias, para no tocar los objetos compartidos del DataProviderV2 */
	private Categoria copyCategoria(Categoria cat) {
		// showClasifDialog reads the subcategories from the data provider by this id instead.
		Categoria copy = new Categoria();
		copy.setId(cat.getId());
		copy.setOrden(cat.getOrden());
		copy.setNombre(cat.getNombre());
		return copy;
	}

	/** copia con filtros propios (la eleccion va en filterKeyvar); las opciones se comparten */
	private Subcategoria copySubcategoria(Subcategoria subc) {
		// filterKeyvar is not copied, so every filter of a newly picked subcategory starts without
		// a value.
		Subcategoria copy = new Subcategoria(subc.getIdCategoria(), subc.getNombreCategoria());
		copy.setId(subc.getId());
		copy.setOrden(subc.getOrden());
		copy.setNombre(subc.getNombre());
		List<Filtro> filtros = new ArrayList<Filtro>();
		for (Filtro filtro : subc.getFiltros()) {
			Filtro f = new Filtro();
			f.setId(filtro.getId());
			f.setNombre(filtro.getNombre());
			f.setOrden(filtro.getOrden());
			f.setTipoDato(filtro.getTipoDato());
			f.setParentId(filtro.getParentId());
			f.setKeyvar(filtro.getKeyvar());
			filtros.add(f);
		}
		copy.setFiltros(filtros);
		return copy;
	}

	private void fillForm() {
		// Draws newAd into the inputs and rebuilds the classification rows and the gallery; the
		// scroll reset puts the form back at its top for each new ad.
		setText(R.id.aav_titulo, newAd.getTitulo());
		setText(R.id.aav_descripcion, newAd.getDescripcion());
		setText(R.id.aav_telefonos, newAd.getTelefonos());
		setText(R.id.aav_telefonos2, newAd.getTelefonos2());
		setText(R.id.aav_email, newAd.getEmail());
		setText(R.id.aav_url, newAd.getUrl());
		showClasificacion();
		setupGallery();
		findViewById(R.id.aav_SV).scrollTo(0, 0);
	}

	private void setText(int id, String text) {
		((EditText) findViewById(id)).setText(text);
	}

	private String getText(int id) {
		// Trimmed, so input of only spaces is stored as an empty string.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/** pasa los valores del formulario al anuncio */
	private void readForm() {
		newAd.setTitulo(getText(R.id.aav_titulo));
		newAd.setDescripcion(getText(R.id.aav_descripcion));
		newAd.setTelefonos(getText(R.id.aav_telefonos));
		newAd.setTelefonos2(getText(R.id.aav_telefonos2));
		newAd.setEmail(getText(R.id.aav_email));
		newAd.setUrl(getText(R.id.aav_url));
		// Ids are 0 while nothing is chosen; checkForm then stops publish, but getNewAd still
		// returns the ad with these zeros.
		Subcategoria subc = clasificacion == null ? null : clasificacion.getSubcategoriaClasificacion();
		newAd.setIdCategoria(clasificacion == null ? 0 : clasificacion.getId());
		newAd.setIdSubcategoria(subc == null ? 0 : subc.getId());
	}

	/* BEGIN clasificacion */
	private void showClasificacion() {
		// Rebuilt from scratch after every change: the category row always, the subcategory row
		// once a category exists, and one row per filter of the chosen subcategory showing its
		// value or an empty name.
		LinearLayout container = (LinearLayout) findViewById(R.id.aav_clasifContainer);
		container.removeAllViews();
		addClasifRow(container, 1, null, getResources().getString(R.string.category_str),
				clasificacion == null ? "" : clasificacion.getNombre());
		Subcategoria subc = clasificacion == null ? null : clasificacion.getSubcategoriaClasificacion();
		if (clasificacion != null) {
			addClasifRow(container, 2, null, getResources().getString(R.string.subcategory_str),
					subc == null ? "" : subc.getNombre());
		}
		if (subc != null) {
			for (Filtro filtro : subc.getFiltros()) {
				Keyvar value = filtro.getFilterKeyvar();
				addClasifRow(container, 3, filtro, filtro.getNombre(), value == null ? "" : value.getName());
			}
		}
	}

	private void addClasifRow(LinearLayout container, int level, Object data, String label, String name) {
		// level picks the click action: 1 and 2 open the list dialog, 3 opens the value dialog for
		// the Filtro kept as row data.
		final ClasificationListRow row = new ClasificationListRow(getContext());
		row.level = level;
		row.setData(data);
		row.setLabel(label);
		row.setName(name);
		row.findViewById(R.id.removeContainerFCLR).setVisibility(GONE);
		row.findViewById(R.id.infoContainerFCLR).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (row.level < 3) {
					showClasifDialog(row.level);
				} else {
					showValueDialog((Filtro) row.getData());
				}
			}
		});
		container.addView(row);
	}

	/** lista de categorias (nivel 1) o de subcategorias (nivel 2) */
	private void showClasifDialog(final int level) {
		List<Object> data = new ArrayList<Object>();
		if (level == 1) {
			List<Categoria> categorias = getMainClass().getDataProvider().getListCategorias();
			if (categorias != null) {
				data.addAll(categorias);
			}
		} else {
			// clasificacion is non-null here because the level-2 row is drawn only when it exists;
			// with five provider entries the dialog lists four, and the list must hold at least
			// the first one.
			List<Subcategoria> subcategorias = getMainClass().getDataProvider()
					.getCategoriaById(clasificacion.getId()).getSubcategorias();
			// la primera es "Todo de ...": un anuncio necesita una subcategoria real
			data.addAll(subcategorias.subList(1, subcategorias.size()));
		}
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.addfilter_dialog);
		ListView list = (ListView) dialog.findViewById(R.id.addFilterDialogList);
		list.setAdapter(new FiltersListLAV2(getContext(), data, level));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// Picking a category replaces the whole copy and drops the subcategory and its
				// values; picking a subcategory replaces only that copy and drops the filter
				// values.
				Object item = ((FiltersListRowV2) v).getData();
				if (level == 1) {
					clasificacion = copyCategoria((Categoria) item);
				} else {
					clasificacion.setSubcategoriaClasificacion(copySubcategoria((Subcategoria) item));
				}
				showClasificacion();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** opciones de un select; las de un filtro dependiente vienen de la opcion elegida en su padre */
	private List<Keyvar> selectOptions(Subcategoria subc, Filtro filtro) {
		Filtro parent = filtro.getParentId() != 0 ? subc.getFiltroById(filtro.getParentId()) : null;
		Keyvar parentValue = parent == null ? null : parent.getFilterKeyvar();
		// When the parent's chosen option carries a parent filter, the child lists that filter's
		// options instead of its own; with no parent or no parent value it uses its own options,
		// or an empty list if it has none.
		if (parentValue != null && parentValue.getParentFilter() != null) {
			return parentValue.getParentFilter().getKeyvar().getOptsSelect();
		}
		List<Keyvar> opts = filtro.getKeyvar() == null ? null : filtro.getKeyvar().getOptsSelect();
		return opts == null ? new ArrayList<Keyvar>() : opts;
	}

	/** elige el valor de una variable: lista para select, texto o numero para las demas */
	private void showValueDialog(final Filtro filtro) {
		final Subcategoria subc = clasificacion.getSubcategoriaClasificacion();
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(filtro.getNombre());
		if (filtro.getTipoDato() == Filtro.TYPE_SELECT) {
			// A tap stores the option at once, taken from opts by the index of the tapped name.
			final List<Keyvar> opts = selectOptions(subc, filtro);
			String[] names = new String[opts.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = opts.get(i).getName();
			}
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setFilterValue(subc, filtro, opts.get(which));
				}
			});
		} else {
			final EditText input = new EditText(getContext());
			// Numeric filters get a number keyboard, but the typed text is still stored as a
			// string in numericInput.
			if (filtro.getTipoDato() == Filtro.TYPE_NUMERIC) {
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			Keyvar current = filtro.getFilterKeyvar();
			if (current != null) {
				input.setText(filtro.getTipoDato() == Filtro.TYPE_NUMERIC ? current.getNumericInput() : current.getTextInput());
			}
			builder.setView(input);
			builder.setPositiveButton(R.string.answerOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString().trim();
					Keyvar value = null;
					// Clearing the text stores null, which makes setFilterValue take the filter
					// out of the classification list.
					if (!text.equals("")) {
						value = new Keyvar();
						value.setName(text);
						value.setRawValue(text);
						if (filtro.getTipoDato() == Filtro.TYPE_NUMERIC) {
							value.setNumericInput(text);
						} else {
							value.setTextInput(text);
						}
					}
					setFilterValue(subc, filtro, value);
				}
			});
			builder.setNegativeButton(R.string.answerClose, null);
		}
		builder.show();
	}

	private void setFilterValue(Subcategoria subc, Filtro filtro, Keyvar value) {
		// Keeps the subcategory's classification list equal to the filters that have a value,
		// which publish relies on when it reads each value without a null check.
		filtro.setFilterKeyvar(value);
		if (value != null) {
			subc.addFiltroClasificacion(filtro);
		} else {
			subc.removeFiltroClasificacion(filtro);
		}
		// al cambiar el padre, el valor de sus dependientes ya no vale
		for (Filtro child : subc.getFiltros()) {
			if (child.getParentId() == filtro.getId() && child.getFilterKeyvar() != null) {
				child.setFilterKeyvar(null);
				subc.removeFiltroClasificacion(child);
			}
		}
		showClasificacion();
	}
	/* END clasificacion */

	/* BEGIN galeria */
	private void setupGallery() {
		// Appends the add slot only when it is missing: an empty list becomes [slot], [photo]
		// becomes [photo, slot], and [photo, slot] is left alone. A new adapter is set each time,
		// so callers must call this after every change to the list.
		int size = galleryMediaSource.size();
		if (size == 0 || !galleryMediaSource.get(size - 1).getType().equals("")) {
			// hueco para agregar fotos o videos
			galleryMediaSource.add(new Media());
		}
		ViewPager vp = (ViewPager) findViewById(R.id.aav_galleryVP);
		vp.setAdapter(new MediaGalleryPA(getContext(), galleryMediaSource, this));
	}

	@Override
	public void OnItemClickListener(View view, final int position) {
		// A negative position opens the add options; otherwise option 0 makes the item the cover
		// and the others remove it, through the server for published items or only from the list
		// for local ones.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (position < 0) {
			builder.setItems(R.array.aav_media_opts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMediaRequest(which);
				}
			});
		} else {
			builder.setItems(R.array.aav_item_opts, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Media item = galleryMediaSource.get(position);
					if (which == 0) {
						// Leaves exactly one cover, compared by reference.
						for (Media media : galleryMediaSource) {
							media.setPortada(media == item);
						}
						setupGallery();
					} else if (item.isInternetFile()) {
						deleteMedia(item);
					} else {
						galleryMediaSource.remove(item);
						setupGallery();
					}
				}
			});
		}
		builder.show();
	}

	/** 0 foto, 1 video con la camara; 2 imagen, 3 video de la galeria */
	private void startMediaRequest(int option) {
		// Only the camera photo option creates a target file, img_<millis>.jpg under
		// DataProviderV2.PATH_LOCAL_DIR on external storage, and records its path. The request
		// code tells the main activity which kind of result comes back, and a failure to start the
		// intent is only logged.
		Intent intent;
		int code;
		// Cleared first so a path from an earlier request is never paired with this one.
		newMediaFilePath = "";
		switch (option) {
			case 0:
				File dir = new File(Environment.getExternalStorageDirectory(), DataProviderV2.PATH_LOCAL_DIR);
				dir.mkdirs();
				File file = new File(dir, "img_" + System.currentTimeMillis() + ".jpg");
				newMediaFilePath = file.getAbsolutePath();
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				code = I7C_mainV2.CAMERA_PHOTO_CODE;
				break;
			case 1:
				intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				code = I7C_mainV2.CAMERA_VIDEO_CODE;
				break;
			case 2:
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				code = I7C_mainV2.SELECT_IMAGE_FILE_CODE;
				break;
			default:
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				code = I7C_mainV2.SELECT_VIDEO_FILE_CODE;
				break;
		}
		try {
			getMainClass().startActivityForResult(intent, code);
		} catch (Exception e) {
			Log.e("i7c_mainv2", "Error startMediaRequest :: " + e);
		}
	}

	/**
	 * llega el archivo de la camara o la galeria (type "" si no hay); con anuncio, el estado
	 * guardado se restaura antes
	 */
	public void OnMediaSaved(String type, Anuncio anuncio) {
		// Restoring replaces newAd and marks the parent as MAV_ID_VIEW; a never-saved ad, id 0,
		// with no movil username is set up again for the current user.
		if (anuncio != null) {
			parentMAVIdView = MAV_ID_VIEW;
			newAd = anuncio;
			if (newAd.getId() == 0 && newAd.getMovilUsername().equals("")) {
				newAd.createNewAd(user);
				newAd.initPseudo();
			}
			fillForm();
		}
		if (!type.equals("")) {
			// An empty path, as after the video or gallery options unless setNewMediaFilePath was
			// called, only shows a toast.
			if (newMediaFilePath.equals("")) {
				Toast.makeText(getContext(), R.string.aav_no_file, Toast.LENGTH_LONG).show();
			} else {
				Media media = new Media();
				media.setType(type);
				media.setUrl(newMediaFilePath);
				media.setArchivo(new File(newMediaFilePath).getName());
				media.setInternetFile(false);
				// antes del hueco para agregar
				galleryMediaSource.add(Math.max(0, galleryMediaSource.size() - 1), media);
			}
		}
		// Cleared on every call so the next result cannot reuse this file.
		newMediaFilePath = "";
		setupGallery();
		ViewPager vp = (ViewPager) findViewById(R.id.aav_galleryVP);
		// With [photo, new, slot] the pager opens at index 1, the new item; Math.max keeps the
		// index at 0 for a list too short.
		vp.setCurrentItem(Math.max(0, galleryMediaSource.size() - 2));
	}

	/** borra del servidor una imagen ya publicada */
	private void deleteMedia(final Media media) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("movil", "1");
		params.put("movil_username", user.getUsername());
		params.put("movil_password", user.getPassword());
		params.put("idAnuncio", Integer.toString(newAd.getId()));
		params.put("archivo", media.getArchivo());
		params.put("folder", media.getFolder());
		params.put("orden", Integer.toString(media.getOrden()));

		// The parser turns the string estatus into code, and a missing body or non-numeric estatus
		// leaves code -1 and message empty. Only code 200 removes the item and tells
		// actionsListener; any message is shown whatever the code, and a failed request shows its
		// code.
		I7C_RequestHandler deleteMediaRH = new I7C_RequestHandler(getContext()) {
			@Override
			public Object resultAsyncHandler(ResponseRequestHandler response) {
				JSONObject respObj = response.getResponseJsonObj();
				ResultDeleteAdRequest rdar = new ResultDeleteAdRequest();
				rdar.setCode(-1);
				rdar.setMessage("");
				if (respObj != null) {
					try {
						rdar.setCode(Integer.parseInt(respObj.getString("estatus")));
						rdar.setMessage(respObj.optString("message"));
					} catch (Exception e) {
						Log.e("i7c_mainv2", "Error al parsear result al eliminar media :: " + e.getMessage());
					}
				}
				return rdar;
			}
		};
		deleteMediaRH.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {
			@Override
			public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response, int code,
										 HashMap<String, String> params, WeakReference<View> viewRef) {
				ResultDeleteAdRequest rdar = (ResultDeleteAdRequest) response.getResult();
				if (rdar.getCode() == 200) {
					galleryMediaSource.remove(media);
					setupGallery();
					if (actionsListener != null) {
						actionsListener.onMediaDeleted(media);
					}
				}
				if (!rdar.getMessage().equals("")) {
					Toast.makeText(getContext(), rdar.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void requestFailed(int code) {
				Toast.makeText(getContext(), getResources().getString(R.string.error_code_str, code), Toast.LENGTH_LONG).show();
			}
		});
		deleteMediaRH.setShowMessageDialog(true);
		deleteMediaRH.deleteMedia(params);
	}
	/* END galeria */

	/** mensaje si falta la subcategoria, que publish necesita, o 0 */
	private int checkForm() {
		Subcategoria subc = clasificacion == null ? null : clasificacion.getSubcategoriaClasificacion();
		if (subc == null) {
			return R.string.aav_no_clasif;
		}
		return 0;
	}

	/** guarda o publica el anuncio con PublishAdService */
	private void publish(String type) {
		// readForm runs first so both checkForm and the ad sent carry the current inputs.
		readForm();
		int error = checkForm();
		if (error != 0) {
			Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
			return;
		}
		ArrayList<Media> uploads = new ArrayList<Media>();
		List<ImagenAnuncio> images = new ArrayList<ImagenAnuncio>();
		Media portada = null;
		// Example: [server image, local photo, slot] gives images [server image] and one upload
		// with position 1; the cover may be either kind, or null when none is marked.
		for (int i = 0; i < galleryMediaSource.size(); i++) {
			Media media = galleryMediaSource.get(i);
			if (media.getType().equals("")) {
				continue;
			}
			if (media.isInternetFile()) {
				if (media instanceof ImagenAnuncio) {
					images.add((ImagenAnuncio) media);
				}
			} else {
				// el servicio sube el archivo como img_<posicion>.jpg
				media.setPosition(i);
				uploads.add(media);
			}
			if (media.isPortada()) {
				portada = media;
			}
		}
		// Replaces the ad's image list with the published images still in the gallery, so removed
		// ones are not sent back.
		newAd.setImages(images);

		HashMap<String, String> vars = new HashMap<String, String>();
		// clasificacion and its subcategory are non-null because checkForm passed, and every
		// listed filter has a value because setFilterValue and setClasificacionFromAd add only
		// filters with one.
		List<Filtro> filtros = clasificacion.getSubcategoriaClasificacion().getFiltrosClasificacion();
		if (filtros != null) {
			for (Filtro filtro : filtros) {
				Keyvar value = filtro.getFilterKeyvar();
				switch (filtro.getTipoDato()) {
					case Filtro.TYPE_SELECT:
						// Keys are "_" plus the filter id: select filter 12 with option id 5 gives
						// "_12" = "5"; text filters send textInput, all other types numericInput.
						vars.put("_" + filtro.getId(), Integer.toString(value.getId()));
						break;
					case Filtro.TYPE_TEXT:
						vars.put("_" + filtro.getId(), value.getTextInput());
						break;
					default:
						vars.put("_" + filtro.getId(), value.getNumericInput());
						break;
				}
			}
		}

		Intent intent = new Intent(getContext(), PublishAdService.class);
		intent.putExtra(PublishAdService.EXTRA_ANUNCIO, newAd);
		intent.putExtra(PublishAdService.EXTRA_TYPE, type);
		// Media is parceled without thumbnails; portada may be null when no item is the cover.
		intent.putParcelableArrayListExtra(PublishAdService.EXTRA_MEDIA, uploads);
		intent.putExtra(PublishAdService.EXTRA_PORTADA, portada);
		intent.putExtra(PublishAdService.EXTRA_VARS, vars);
		// Saving or publishing runs in the service; this view only reports onPublishing to its
		// listener.
		getContext().startService(intent);

		if (actionsListener != null) {
			actionsListener.onPublishing();
		}
	}

	public void onBackPressed() {
		displayedSection = 0;
	}

	public int getDisplayedSection() {
		return displayedSection;
	}

	public int getParentMAVIdView() {
		return parentMAVIdView;
	}

	public void setActionsListener(MyAdsSectionCallbacks actionsListener) {
		this.actionsListener = actionsListener;
	}

	public void setUser(UserV2 user) {
		this.user = user;
	}

	public Anuncio getNewAd() {
		// Syncs the inputs into newAd before returning it, so the ad holds what is typed at that
		// moment.
		if (newAd != null) {
			readForm();
		}
		return newAd;
	}
	public void setNewAd(Anuncio newAd) {
		this.newAd = newAd;
	}

	public String getNewMediaFilePath() {
		return newMediaFilePath;
	}
	public void setNewMediaFilePath(String newMediaFilePath) {
		this.newMediaFilePath = newMediaFilePath;
	}

	/**
	 * Returns the live list; setGalleryMediaSource does not rebuild the pager, which shows the old
	 * list until setupGallery runs.
	 */
	public ArrayList<Media> getGalleryMediaSource() {
		return galleryMediaSource;
	}
	public void setGalleryMediaSource(ArrayList<Media> galleryMediaSource) {
		this.galleryMediaSource = galleryMediaSource;
	}

	public Categoria getClasificacion() {
		return clasificacion;
	}
	public void setClasificacion(Categoria clasificacion) {
		this.clasificacion = clasificacion;
	}
}
