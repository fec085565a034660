/*
 * Screen section that lists ads for a subcategory or a search, with a sort selector and a
 * load-more button. Results arrive as ResultAnunciosRequest objects through setView for a category
 * listing or setViewFromSearch for a search. Each of these records which one rendered in
 * idParentView and keeps the request params. Block 1 replaces the list and later blocks append to
 * it. The load-more button and the order dialog copy the stored params, change bloque or orden,
 * and fire a new request. The request's handler parses the JSON into a ResultAnunciosRequest and
 * routes it back to whichever renderer last ran.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.ResultAnunciosRequest;
import app.briratec.datamodels.Subcategoria;
import app.briratec.utils.AppUtils;
import app.briratec.v2.fragments.AnunciosListViewFragment;
import app.briratec.v2.fragments.SearchViewFragment;
import app.briratec.v2.interfaces.AnunciosListSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.I7C_RequestHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AdsViewV2 extends LinearLayout implements MainClassMethods {

	/**
	 * Passed to the list as its row listener whenever block 1 is rendered, so it must be set
	 * before the first result arrives.
	 */
	private AnunciosListSectionCallbacks actionsListener;
	/**
	 * Params of the last rendered result; load-more and sort copy and modify them.
	 */
	private HashMap<String, String> requestParams;
	/**
	 * Rebuilt on each load-more or sort action.
	 */
	private I7C_RequestHandler anunciosRequestHandler = null;
	private Subcategoria subcategoria = null;
	/**
	 * Chooses which render method a successful response goes to; set by whichever of setView or
	 * setViewFromSearch last rendered a result.
	 */
	private int idParentView = AnunciosListViewFragment.ID;

	/**
	 * Parallel arrays: orderArrayData holds the orden values put into request params, and
	 * orderArrayLabel holds the text shown for the same index.
	 */
	private String[] orderArrayData = null;
	private String[] orderArrayLabel = null;

	public AdsViewV2(Context context) {
		super(context);
		initView(context);
	}

	public AdsViewV2(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	@SuppressLint("InflateParams")
	private void initView(Context context) {

		View ads_view = LayoutInflater.from(context).inflate(
				R.layout.ads_view_v2, null);
		this.addView(ads_view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View orderByContainer = this.findViewById(R.id.orderByContainer);
		orderByContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderByDialog();
			}
		});

		View avBtnFilter = this.findViewById(R.id.avBtnFilter);
		avBtnFilter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		setStyle();
		// Both arrays must have the same length, since an index found in one is used to read the
		// other.
		orderArrayData = context.getResources().getStringArray(
				R.array.order_array_data);
		orderArrayLabel = context.getResources().getStringArray(
				R.array.order_array_label);

	}

	private void setStyle() {

		// Needs the context to be the main activity, with tfs[0] and tfs[1] present.
		Typeface[] tfs = getMainClass().tfs;
		TextView label;

		label = (TextView) this.findViewById(R.id.avHeaderText);
		label.setTypeface(null, Typeface.BOLD);

		label = (TextView) this.findViewById(R.id.avBtnBack);
		label.setTypeface(tfs[0], Typeface.BOLD);

		// Filtros
		label = (TextView) this.findViewById(R.id.avBtnFilter);
		label.setTypeface(tfs[0], Typeface.BOLD);

		// Nombre de la subcategoria
		label = (TextView) this.findViewById(R.id.avLabelSubcategory);
		label.setTypeface(tfs[1]);

		// Label: Ordenado por ...
		label = (TextView) this.findViewById(R.id.orderByLabel);
		label.setTypeface(tfs[0]);
		// Opcion seleccionada por el cual se proceso el ordenamiento
		label = (TextView) this.findViewById(R.id.orderByData);
		label.setTypeface(tfs[0]);

		// Cargar mas anuncios ...
		label = (TextView) this.findViewById(R.id.moreAdsBtn);
		label.setTypeface(tfs[0]);

	}

	/**
	 * Creates a new handler on each call, so each request gets its own completion listener. The
	 * parse step reads totalCount, nextBlockCount and the anuncios array separately. A field that
	 * fails to parse is logged and not set on the result, and the other fields are still filled
	 * in.
	 */
	private void initAnunciosRequestHandler() {

		anunciosRequestHandler = new I7C_RequestHandler(getContext()) {

			@Override
			public Object resultAsyncHandler(I7C_RequestHandler.ResponseRequestHandler response) {

				ResultAnunciosRequest rar = new ResultAnunciosRequest();

				JSONObject respObj = response.getResponseJsonObj();

				// - *******************************************************
				// - ** obtiene cantidad total de anuncios encontrados
				// - *******************************************************
				try {
					String totalCount = respObj.getString("totalCount");
					rar.setTotalCount(Integer.parseInt(totalCount));
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear totalCount:: "
							+ e.getMessage());
				}

				// - *******************************************************
				// - ** obtiene el siguiente bloque de cantidad de anuncios a
				// procesar
				// - *******************************************************
				try {

					String nextBlockCount = respObj
							.getString("nextBlockCount");
					rar.setNextBlockCount(Integer.parseInt(nextBlockCount));

				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al parsear nextBlockCount:: "
							+ e.getMessage());
				}

				// - *******************************************************
				// - ** parsed
				// *******************************************************
				try {

					JSONArray anuncios_RA = respObj.getJSONArray("anuncios");

					if (anuncios_RA != null) {

						List<Anuncio> anuncios = new ArrayList<Anuncio>();
						int len = anuncios_RA.length();
						// If any element fails to parse, setAnuncios is never called and the
						// result carries no ads. Rendering block 1 then shows an empty list, and a
						// later block adds nothing.
						for (int i = 0; i < len; i++) {
							JSONObject anuncioObj = anuncios_RA.getJSONObject(i);
							Anuncio anuncio = new Anuncio(anuncioObj);
							anuncios.add(anuncio);
						}

						rar.setAnuncios(anuncios);

					} // end if

				} catch (Exception e) {
					Log.e("i7c_mainv2",
							"Error al parsear anuncios :: " + e.getMessage());
				}

				return rar;

			}

		};

		anunciosRequestHandler
				.setOnRequestCompleteListener(new I7C_RequestHandler.OnRequestCompleteListener() {

					@Override
					public void requestSucceeded(
							I7C_RequestHandler.ResponseRequestHandler response, int code,
							HashMap<String, String> params,
							WeakReference<View> viewRef) {

						// params are the ones this request was sent with, so the rendered block
						// and order come from the request. The stored subcategory is reattached so
						// the labels stay the same after paging or sorting.
						ResultAnunciosRequest rar = (ResultAnunciosRequest) response
								.getResult();
						rar.setRequestParams(params);
						rar.setSubcategoria(subcategoria);
						rar.setResultCode(code);

						// Routes to the renderer that produced the list on screen, so search and
						// category headers stay consistent.
						if (idParentView == AnunciosListViewFragment.ID) {
							setView(rar, false);
						} else if (idParentView == SearchViewFragment.ID) {
							setViewFromSearch(rar, false);
						}

					}

					@Override
					public void requestFailed(int code) {

						// Failures only show a toast; requestParams and the list are left as they
						// were.
						if (code == I7C_RequestHandler.RESULT_NO_INTERNET) {// error de coneccion
							Toast.makeText(getContext(),
									R.string.error_no_internet_2,
									Toast.LENGTH_LONG).show();
						} else { // error diferente a de coneccion
							Toast.makeText(
									getContext(),
									getResources().getString(
											R.string.error_code_str, code),
									Toast.LENGTH_LONG).show();
						}

					}

				});

	}

	public AnunciosListSectionCallbacks getActionsListener() {
		return actionsListener;
	}

	public void setActionsListener(AnunciosListSectionCallbacks actionsListener) {
		this.actionsListener = actionsListener;
	}

	public HashMap<String, String> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(HashMap<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public Subcategoria getSubcategoria() {
		return subcategoria;
	}

	public void setSubcategoria(Subcategoria subcategoria) {
		this.subcategoria = subcategoria;
	}

	/**
	 * Renders a search result and does nothing unless the result code is RESULT_OK. Unlike
	 * setView, it shows the searched text from the strb param. It also tolerates a null
	 * subcategory, which leaves both header labels blank.
	 */
	public void setViewFromSearch(final ResultAnunciosRequest resultAnunciosRequest, boolean restartScroll){
		
		
		if ( resultAnunciosRequest.getResultCode() == I7C_RequestHandler.RESULT_OK ){
			
			idParentView = SearchViewFragment.ID;
			
			final HashMap<String, String> params = resultAnunciosRequest
					.getRequestParams();
			this.setRequestParams(params);
			
			if ( restartScroll ) {
				// reset scroll
				ScrollView scSV = (ScrollView) this.findViewById(R.id.adsSV);
				// Responses from this view's own requests pass false, so the scroll position is
				// kept when a page is appended or a new order arrives.
				scSV.scrollTo(0, 0);
			}
			
			// Actualizar: Mostrando resultados de
			String strb = params.get("strb");
			
			LinearLayout avContainerShowResults = (LinearLayout) this
					.findViewById(R.id.avContainerShowResults);
			
			// The strb param must be present; an empty value hides the results banner.
			if ( !strb.equalsIgnoreCase("") ){
				
				avContainerShowResults.setVisibility(View.VISIBLE);
				
				TextView avLabelShowResults = (TextView) this
						.findViewById(R.id.avLabelShowResults);
				
				avLabelShowResults.setText( "Mostrando resultados de \"" + strb + "\"");
				
			}else{
				avContainerShowResults.setVisibility(View.GONE);
			}
			
			AdsListLayoutV2 adsList = null;
			int bloque;
			List<Anuncio> anuncios;
			
			adsList = (AdsListLayoutV2) this.findViewById(R.id.adsList);
			// bloque 1 marks a fresh query, such as a new search or a new order, so the list is
			// replaced and the order label refreshed; higher blocks append.
			bloque = Integer.parseInt(params.get("bloque"));
			
			anuncios = resultAnunciosRequest.getAnuncios();
			if (bloque == 1) {
				// Set before setData, because rows copy the listener as they are built.
				adsList.setRowItemListener(actionsListener);
				adsList.setData(anuncios);

				// Settear el tipo de Operacion en el label de Ordenado por ...
				Object orden = params.get("orden");
				// An orden value not found in orderArrayData leaves the label showing its previous
				// text.
				int indexOrderOp = findInArray(orderArrayData, orden);
				if (indexOrderOp != -1) {
					TextView orderByData = (TextView) this
							.findViewById(R.id.orderByData);
					orderByData.setText(orderArrayLabel[indexOrderOp]);
				}

			} else {
				adsList.setMoreData(anuncios);
			}

			TextView moreAdsBtn = (TextView) this.findViewById(R.id.moreAdsBtn);
			// Made visible on every successful render; it is hidden only when the counter step
			// throws.
			moreAdsBtn.setVisibility(View.VISIBLE);
			

			// The counter uses the list's accumulated size, not this batch's size. Example: 20
			// shown of 57 gives "(20/57)", with each number passed through
			// AppUtils.formatCantAnuncios.
			String sizeData = Integer.toString( adsList.getData().size() );
			String totalCount = Integer.toString( resultAnunciosRequest
					.getTotalCount() );
			String cantAnuncios = "("
					+ AppUtils.formatCantAnuncios( sizeData )
					+ "/"
					+ AppUtils.formatCantAnuncios( totalCount )
					+ ")";
			
			
			
			try {
				
				// While fewer ads are shown than totalCount, the button offers to load more. Once
				// the shown count reaches or passes totalCount, it shows only the counter and
				// stops responding to taps.
				boolean moreAds = resultAnunciosRequest.getTotalCount() > adsList
						.getData().size();
				
				if ( moreAds ) {
					moreAdsBtn.setText(this.getResources().getString(
							R.string.more_ads, cantAnuncios));
					moreAdsBtn.setOnClickListener(moreAdsBtnOCL);
				} else {
					moreAdsBtn.setText( cantAnuncios );
					moreAdsBtn.setOnClickListener(null);
				}

			} catch (Exception e) {
				Log.e("i7c_mainv2",
						"Error al ajustar boton de mas anuncios :: "
								+ e.getMessage());

				// On failure the button is cleared and hidden rather than left with stale text.
				moreAdsBtn.setText("");
				moreAdsBtn.setOnClickListener(null);
				moreAdsBtn.setVisibility(View.GONE);
			}

			// - ***********************************************
			// - * Setting labels
			// - ***********************************************
			Subcategoria subcategoria = resultAnunciosRequest.getSubcategoria();
			this.setSubcategoria(subcategoria);

			String catName = "";
			String subcatName = "";
			
			if (subcategoria != null) {
				catName = subcategoria.getNombreCategoria();
				subcatName = subcategoria.getNombre();
			}

			TextView avHeaderText = (TextView) this
					.findViewById(R.id.avHeaderText);
			TextView avLabelSubcategory = (TextView) this
					.findViewById(R.id.avLabelSubcategory);

			avHeaderText.setText(catName);
			avLabelSubcategory.setText(subcatName);
			
			
		}

	}
	
	/**
	 * Renders a category listing when the result code is RESULT_OK and otherwise does nothing. It
	 * hides the search banner and needs a non-null subcategory for its labels.
	 */
	public void setView( final ResultAnunciosRequest resultAnunciosRequest, boolean restartScroll ) {

		if (resultAnunciosRequest.getResultCode() == I7C_RequestHandler.RESULT_OK) {
            idParentView = AnunciosListViewFragment.ID;
            final HashMap<String, String> params = resultAnunciosRequest.getRequestParams();

            this.setRequestParams( params );
			// - ***********************************************
			// - * Reset scroll to (0,0)
			// - ***********************************************
			if (restartScroll) {
				ScrollView scSV = (ScrollView) this.findViewById(R.id.adsSV);
				scSV.scrollTo(0, 0);
			}

			
			// quitar: Mostrando resultados de
			this.findViewById(R.id.avContainerShowResults).setVisibility(View.GONE);
			

			AdsListLayoutV2 adsList = (AdsListLayoutV2) this.findViewById(R.id.adsList);
			int bloque = Integer.parseInt(params.get("bloque"));
			List<Anuncio> anuncios = resultAnunciosRequest.getAnuncios();
			if (bloque == 1) {
				adsList.setRowItemListener(actionsListener);
				adsList.setData(anuncios);

				// Settear el tipo de Operacion en el label de Ordenado por ...
				Object orden = params.get("orden");
				int indexOrderOp = findInArray(orderArrayData, orden);
				// Needs an orden param here, since its toString is logged.
				Log.v("i7c_mainv2", "orden = " + orden.toString()
						+ "|| indexOrderOp = " + indexOrderOp);
				if (indexOrderOp != -1) {
					TextView orderByData = (TextView) this
							.findViewById(R.id.orderByData);
					orderByData.setText(orderArrayLabel[indexOrderOp]);
				}

			} else {
				adsList.setMoreData(anuncios);
			}

			TextView moreAdsBtn = (TextView) this.findViewById(R.id.moreAdsBtn);
			moreAdsBtn.setVisibility(View.VISIBLE);

			String sizeData = Integer.toString(adsList.getData().size());
			String totalCount = Integer.toString(resultAnunciosRequest
					.getTotalCount());
			String cantAnuncios = "("
					+ AppUtils.formatCantAnuncios( sizeData )
					+ "/"
					+ AppUtils.formatCantAnuncios( totalCount )
					+ ")";
			
			try {
				boolean moreAds = resultAnunciosRequest.getTotalCount() > adsList
						.getData().size();
				
				if (moreAds) {
					moreAdsBtn.setText( this.getResources().getString(
									R.string.more_ads, cantAnuncios));
					moreAdsBtn.setOnClickListener(moreAdsBtnOCL);
				} else {
					moreAdsBtn.setText( cantAnuncios );
					moreAdsBtn.setOnClickListener(null);
				}

			} catch (Exception e) {
				Log.e("i7c_mainv2",
						"Error al ajustar boton de mas anuncios :: "
								+ e.getMessage());

				moreAdsBtn.setText("");
				moreAdsBtn.setOnClickListener(null);
				moreAdsBtn.setVisibility(View.GONE);
			}

			// - ***********************************************
			// - * Setting labels
			// - ***********************************************
			Subcategoria subcategoria = resultAnunciosRequest.getSubcategoria();
			this.setSubcategoria(subcategoria);

			TextView avHeaderText = (TextView) this
					.findViewById(R.id.avHeaderText);
			TextView avLabelSubcategory = (TextView) this
					.findViewById(R.id.avLabelSubcategory);

			avHeaderText.setText(subcategoria.getNombreCategoria());

			// Example: subcategory id 0 with 20 of 57 loaded shows only "(20/57)"; any other id
			// shows its name followed by that counter.
			if ( subcategoria.getId() == 0 )
				avLabelSubcategory.setText( cantAnuncios );
			else
				avLabelSubcategory.setText( subcategoria.getNombre() +" "+ cantAnuncios);
			

		} //end if

	}

	/**
	 * Bumps bloque in a copy of requestParams, so the request and the next render see the new
	 * value while a failed request leaves the shown block in requestParams. Example: bloque 2
	 * becomes 3.
	 */
	private OnClickListener moreAdsBtnOCL = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Cargar mas anuncios ...
			HashMap<String, String> params = new HashMap<String, String>(getRequestParams());
			int bloque = Integer.parseInt(params.get("bloque"));

			params.put("bloque", Integer.toString(bloque + 1));
			// A new handler for each tap. The response reaches the renderer named by idParentView,
			// which appends because the new bloque is not 1.
			initAnunciosRequestHandler();
			anunciosRequestHandler.getAnuncios(params);

		}
	};

	// - ************************************************
	// - ** Diaolog stiff ( Muestra el dialogo
	// para sort la lista de anuncios )
	// - ************************************************
	private void showOrderByDialog() {

		// Choosing an option updates the label immediately, before the request completes. It then
		// requests block 1 with the chosen orden, so the result replaces the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(orderArrayLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				TextView orderByData = (TextView) AdsViewV2.this
						.findViewById(R.id.orderByData);
				orderByData.setText(orderArrayLabel[which]);

				// Obteniendo parametros de la pantalla actual (una copia: si falla, quedan los
				// de la lista mostrada)
				HashMap<String, String> params = new HashMap<String, String>(AdsViewV2.this
						.getRequestParams());
				params.put("orden", orderArrayData[which]);
				params.put("bloque", "1");

				// Llamar al request para ordenar
				AdsViewV2.this.initAnunciosRequestHandler();
				AdsViewV2.this.anunciosRequestHandler.orderAnuncios(params);

			}
		});
		// Cerrar closes the dialog without changing the order.
		builder.setNegativeButton("Cerrar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Linear search by equals that returns the first matching index, or -1. value may be null, but
	 * every element of source must be non-null.
	 */
	private int findInArray(Object[] source, Object value) {
		int ret = -1;
		int lenght = source.length;

		for (int i = 0; i < lenght; i++) {
			if (source[i].equals(value)) {
				ret = i;
				break;
			}

		}

		return ret;
	}


	/**
	 * Assumes the view's context is the main activity; setStyle relies on this during
	 * construction.
	 */
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2)this.getContext();
	}

	@Override
	public void onBackPressed() {
		
		
	}

}
