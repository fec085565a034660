package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.briratec.R;
import app.briratec.datamodels.SectionMenu;

/**
 * Vista para el menu que se insertara en el Drawer
 */
public class MenuView extends LinearLayout {
	
	/* members */
	// scroll view del menu
	private HorizontalScrollView menuScroll;

	// designacion de la vista para el escroll
	private LinearLayout menuContainer;

	/* constructors */
	public MenuView(Context context) {
		// This constructor inflates nothing, so menuScroll and menuContainer stay null.
		// setMenuScrollOTL then does nothing, and addItemToMenu returns false.
		super(context);
	}

	@SuppressLint("InflateParams")
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// obtener vista del menu
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the XML root's layout params; explicit MATCH_PARENT
		// params are supplied when the view is added below.
		this.menuScroll = (HorizontalScrollView) inflater.inflate(R.layout.menu_scroll_view,null);
		
		// obtener layout linear de la vista del escroll
		this.menuContainer = (LinearLayout) this.menuScroll.findViewById(R.id.mainContainer);
		
		this.addView(menuScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/* getters & setters */
	public LinearLayout getMenuContainer() {
		return menuContainer;
	}

	public void setMenuContainer(LinearLayout menuContainer) {
		this.menuContainer = menuContainer;
	}

	public HorizontalScrollView getMenuScroll() {
		return menuScroll;
	}
	
	/**
	 * set listener de touch event para el scroll del menu.<br>
	 * usado para animar las flechas de direccion del menu cuando se desplaza
	 * @param menuScrollOTL
	 */
	public void setMenuScrollOTL(OnTouchListener menuScrollOTL) {
		if (menuScroll != null) {
			menuScroll.setOnTouchListener(menuScrollOTL);
		}
	}
	
	/**
	 * Agregar un item a la vista del menu
	 * @param section = objeto de la seccion a agregar
	 * @param itemOMICL = listener para el evento onClick del item del menu
	 * @return boolean
	 */
	public boolean addItemToMenu(SectionMenu section, onMenuSDItemClickListener itemOMICL){
		// Any exception, such as a null container or a null section, is logged and reported as
		// false, and no item is added.
		boolean ret = true;
		
		try{
			// preparar item
			MenuSDItemV2 menuItem = new MenuSDItemV2(this.getContext(), section);
			// The initial icon comes from the model's selected flag.
			menuItem.setSelected(section.isSelected());
			menuItem.setOnMenuSDItemClickListener(itemOMICL);
			
			LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// agregar item
			this.menuContainer.addView(menuItem, menuParams);

		}catch (Exception e) {
			Log.e("i7c_mainv2", "error en addItemToMenu :: " + e);
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Establece una seccion del menu como seleccionada para mostrar el alto brillo en su icono 
	 * @param selIdSectionMenu
	 */
	public void setItemSelected(int selIdSectionMenu) {
		int idSectionMenu = -1;
		int child_count = this.menuContainer.getChildCount();
		
		for (int i = 0; i < child_count; i++) {
			// Every child must be a MenuSDItemV2. The first child that fails the cast or has no
			// section stops the loop, leaving later items untouched.
			try{
				// obtener item
				MenuSDItemV2 item = (MenuSDItemV2) this.menuContainer.getChildAt(i);

				idSectionMenu = item.getSection().getIdSectionMenu();
				item.setSelected(idSectionMenu == selIdSectionMenu);
				// The model flag is kept in step with the icon, so items rebuilt through
				// addItemToMenu show the same selection. An id that matches no item deselects all
				// items.
				item.getSection().setSelected(idSectionMenu == selIdSectionMenu);
			}catch (Exception e) {
				Log.e("i7c_mainv2","Error en setItemSelected :: "+ e.getMessage());
				break;
			}
		}
	}

	/* callbacks */
	public static interface onMenuSDItemClickListener {

		// se da el objeto seleccionado como callback y su vista
		public void onItemClicked(SectionMenu section, View v);
		
		// evento click
		public void onItemClicked();
	}
}
