/*
 * A screen view that inflates the subcategory layout, styles its header and back button, and fills
 * a nested list with one category's subcategories. setSubcategoriesList stores the category,
 * scrolls to the top, shows the category name in uppercase, and hands the current actions listener
 * to the list. Call setActionsListener before it, because the listener is passed to the list only
 * at that moment.
 */
package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.briratec.R;
import app.briratec.datamodels.Categoria;
import app.briratec.v2.interfaces.ClasificadosSectionCallbacks;
import app.briratec.v2.interfaces.MainClassMethods;

public class SubcategoriesViewV2 extends LinearLayout implements MainClassMethods {


	/**
	 * Stays null until setSubcategoriesList or setLoadedCategory runs.
	 */
	private Categoria loadedCategory=null;
	private ClasificadosSectionCallbacks actionsListener;

	public SubcategoriesViewV2(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	}	
	
	public SubcategoriesViewV2(Context context) {
        super(context);
        initView(context);
	}

    public Categoria getLoadedCategory() {
        return loadedCategory;
    }

    public void setLoadedCategory(Categoria loadedCategory) {
        this.loadedCategory = loadedCategory;
    }

    public ClasificadosSectionCallbacks getActionsListener() {
        return actionsListener;
    }

    public void setActionsListener(ClasificadosSectionCallbacks actionsListener) {
        this.actionsListener = actionsListener;
    }

    @SuppressLint("InflateParams")
	private void initView(Context context) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout root's own params are dropped and addView
        // supplies match-parent params instead.
        View subcategories_view = mLayoutInflater.inflate(R.layout.subcategories_view_v2,null);
        this.addView(subcategories_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs during construction, so the context must already be the main activity and its tfs
        // array must hold at least one typeface.
        setStyle();
	}

    private void setStyle() {
        Typeface[] tfs=getMainClass().tfs;
        ((TextView)this.findViewById(R.id.scHeaderText)).setTypeface(null,Typeface.BOLD);
        ((TextView)this.findViewById(R.id.scBtnBack)).setTypeface(tfs[0],Typeface.BOLD);
    }

    public void onBackPressed(){
	}
	
	public void setSubcategoriesList(Categoria categoria){
		setLoadedCategory(categoria);
		ScrollView scSV=((ScrollView)this.findViewById(R.id.scSV));
		scSV.scrollTo(0, 0);
		TextView scHeaderText=((TextView)this.findViewById(R.id.scHeaderText));
		// Fails if the category or its name is null; toUpperCase uses the default locale.
		scHeaderText.setText(categoria.getNombre().toUpperCase());
		SubcategoriesListLayoutV2 scList=((SubcategoriesListLayoutV2)this.findViewById(R.id.scList));
		scList.setRowItemListener(actionsListener);
		scList.setData(categoria.getSubcategorias());
		System.gc();
    }

    @Override
    public app.briratec.I7C_mainV2 getMainClass() {
        // Throws ClassCastException whenever the view's context is not the main activity itself.
        return (app.briratec.I7C_mainV2)this.getContext();
    }

}
