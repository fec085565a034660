/*
 * Screen for the user's favourite ads: a pull-to-refresh scroll view holding a
 * FavouritesListLayoutV2, inside a ViewFlipper whose second child is an empty-state message.
 * setupView asks the FavouritesHandler taken from the host activity to load favourites for the
 * current user and passes getFavouritesORCL as the listener. A successful response fills the list,
 * updates the handler's list and LOADING_FAVOURITES flag and, when online, stores the raw JSON. As
 * the row callback target it opens a tapped ad, asks for confirmation before a removal, and
 * reloads through setupView(true) after any add or delete. _fromRefresh records a pending pull
 * gesture so that each completion path ends the refresh indicator.
 */
package app.briratec.v2.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.briratec.I7C_mainV2;
import app.briratec.R;
import app.briratec.datamodels.Anuncio;
import app.briratec.datamodels.ResultFavouritesRequest;
import app.briratec.datamodels.UserV2;
import app.briratec.utils.AppUtils;
import app.briratec.v2.interfaces.FavouritesSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;
import app.briratec.v2.services.FavouritesHandler;
import app.briratec.v2.services.I7C_RequestHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FavouritesViewV2 extends RelativeLayout implements MainClassMethods,FavouritesSectionCallbacks{
	
	private FavouritesHandler favouritesHandler=null;
	
	/**
	 * Set only by the pull gesture and cleared by whichever path finishes the load, so
	 * onRefreshComplete runs once per pull.
	 */
	private boolean _fromRefresh=false;
	
	public FavouritesViewV2(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		View root_view = LayoutInflater.from(context).inflate(R.layout.favourites_view_v2, this, false);
		
		this.addView(root_view,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Taken from the host activity; if it is null, setupView returns without loading anything.
		favouritesHandler=getMainClass().getFavouritesHandler();
		
		PullToRefreshScrollView fvSV=(PullToRefreshScrollView)this.findViewById(R.id.fv_SV);
		fvSV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				_fromRefresh=true;
				// A pull refresh passes false for showMessageDialog, while add and delete reloads
				// pass true.
				setupView(false);
			}
		});
		
		this.findViewById(R.id.favBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});
		
		setStyle();
	}
		
	public void setStyle() {
		Typeface[] tfs=getMainClass().tfs;
		((TextView)this.findViewById(R.id.favHeaderText)).setTypeface(null,Typeface.BOLD);
		((TextView)this.findViewById(R.id.favBtnBack)).setTypeface(tfs[0],Typeface.BOLD);
		
		((TextView)this.findViewById(R.id.fvLabelFavourites)).setTypeface(tfs[0]);
		
		((TextView)this.findViewById(R.id.fv_no_fav_msg1)).setTypeface(tfs[1]);
		((TextView)this.findViewById(R.id.fv_no_fav_msg2)).setTypeface(tfs[1]);
	}
	
	@Override
	public I7C_mainV2 getMainClass() {
		return (I7C_mainV2)getContext();
	}
	
	public FavouritesHandler getFavouritesHandler() {
		return favouritesHandler;
	}

	public void setFavouritesHandler(FavouritesHandler favouritesHandler) {
		this.favouritesHandler = favouritesHandler;
	}

	private I7C_RequestHandler.OnRequestCompleteListener getFavouritesORCL=new I7C_RequestHandler.OnRequestCompleteListener() {
		@Override
		public void requestFailed(int request_code) {
			Toast.makeText(getContext(), 
					getResources().getString(R.string.codigo_error_request_failed, request_code), Toast.LENGTH_LONG).show();
			// The loading flag is cleared on failure just as on success, and a pending pull
			// refresh is also ended here.
			favouritesHandler.LOADING_FAVOURITES=false;
			if(_fromRefresh){
				_fromRefresh=false;
				PullToRefreshScrollView hmvSC=(PullToRefreshScrollView)findViewById(R.id.fv_SV);
				hmvSC.onRefreshComplete();
			}
		}
		
		@Override
		public void requestSucceeded(I7C_RequestHandler.ResponseRequestHandler response,
				int request_code, HashMap<String, String> request_data, WeakReference<View> view) {
			
			// The cast assumes the handler delivers a ResultFavouritesRequest for this listener.
			ResultFavouritesRequest result=(ResultFavouritesRequest)response.getResult();
			List<Anuncio> favoritos=result.getAnuncios();
			
			// The list is shown before the handler's copy is updated and before the raw JSON is
			// saved.
			setFavouritesList(favoritos);
			
			if(_fromRefresh){
				_fromRefresh=false;
				PullToRefreshScrollView hmvSC=(PullToRefreshScrollView)findViewById(R.id.fv_SV);
				hmvSC.onRefreshComplete();
			}
			
			favouritesHandler.setFavoritos(favoritos);
			
			favouritesHandler.LOADING_FAVOURITES=false;
			
			JSONObject respObj=response.getResponseJsonObj();
			
			// The raw JSON is stored only when it is non-empty, the handler exists and the device
			// is online; a save error is logged and does not affect the screen.
			if(respObj!=null && respObj.length()>0 && 
					favouritesHandler!=null && 
					AppUtils.isInternetEnabled(getContext())){
				try {
					favouritesHandler.storeFavouritesData(respObj.toString());
				} catch (Exception e) {
					Log.e("i7c_mainv2", "Error al guardar favoritos :: "+e.getMessage());
				}
			}
		}
	};
	
	private UserV2 getUser(){
		return getMainClass().getDataProvider().getUser();
	}
	
	public void setupView(boolean showMessageDialog) {
		if(favouritesHandler==null)
			return ;
		
		UserV2 user=getUser();
		boolean retInit=favouritesHandler.initFavoritos(showMessageDialog,getFavouritesORCL, user);
		
		// A false return means no request was sent, so no listener callback will arrive: the empty
		// state is shown and any pull refresh is ended here.
		if(!retInit){
			List<Anuncio> anuncios=new ArrayList<Anuncio>();
			setFavouritesList(anuncios);
			// Sin solicitud no llega respuesta que detenga el refresh
			if(_fromRefresh){
				_fromRefresh=false;
				((PullToRefreshScrollView)findViewById(R.id.fv_SV)).onRefreshComplete();
			}
		}
	}
	
	private void setFavouritesList(List<Anuncio> favoritos) {
		ViewFlipper fvContainer=(ViewFlipper)findViewById(R.id.fvContainer);
		
		TextView lblFavourites=(TextView)findViewById(R.id.fvLabelFavourites);
		
		// Null or empty input switches the flipper to child 1 with the no-ads text and leaves the
		// list untouched.
		if(favoritos==null || favoritos.size()<=0){
			lblFavourites.setText(R.string.fv_no_ads);
			fvContainer.setDisplayedChild(1);
			return ;
		}
		
		fvContainer.setDisplayedChild(0);
		
		PullToRefreshScrollView fvSV=(PullToRefreshScrollView)this.findViewById(R.id.fv_SV);
		// Scrolls back to the top so a rebuilt list starts at its first row.
		fvSV.getRefreshableView().scrollTo(0,0);
		
		// The count picks singular or plural: one ad gives "Mis Favoritos - 1 anuncio", three give
		// "Mis Favoritos - 3 anuncios".
		lblFavourites.setText("Mis Favoritos - "+favoritos.size()+(favoritos.size()==1?" anuncio":" anuncios"));
		
		FavouritesListLayoutV2 fvList=(FavouritesListLayoutV2)findViewById(R.id.fv_list);
		// The listener is set before setData because the list copies it into each row as it builds
		// them.
		fvList.setRowItemListener(FavouritesViewV2.this);
		
		fvList.setData(favoritos);
		
		System.gc();
	}
	
	private void showOnDeleteDialog(final Anuncio anuncio){
		final AlertDialog onDeleteDialog=new AlertDialog.Builder(getContext()).create();
		
		onDeleteDialog.setMessage("¿Desea eliminar el anuncio \""+anuncio.getTitulo()+"\"?");
		onDeleteDialog.setTitle("Eliminar anuncio");
		onDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserV2 user=getUser();
				// Removal goes through the host's handler and passes this view, which implements
				// the section callbacks.
				getMainClass().getFavouritesHandler().removeFavourite(FavouritesViewV2.this,anuncio,user);
			}
		});
		onDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteDialog.cancel();
			}
		});
		
		onDeleteDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		getMainClass().showParentFragment();
	}

	@Override
	public void onAnuncioSelected(Anuncio anuncio, int position) {
		getMainClass().showIndividualAdView(anuncio);
	}

	@Override
	public void onDeleteAnuncio(Anuncio anuncio) {
		showOnDeleteDialog(anuncio);
	}

	@Override
	public void onDeletedAnuncio(int type_action) {
		setupView(true);
	}

	@Override
	public void onAddedAnuncio(int type_action) {
		setupView(true);
	}
}
