package app.briratec.v2.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.briratec.R;
import app.briratec.datamodels.SectionMenu;
import app.briratec.v2.interfaces.MenuDrawerCallbacks;

import java.util.List;

public class MenuDrawerView extends RelativeLayout implements MenuView.onMenuSDItemClickListener{

	/* members */
	// listener de seleccion de items del menu
	private MenuDrawerCallbacks menuListener = null;

	/**
	 * touchListener para el deslizamiento del menu
	 */
	private OnTouchListener menuScrollOTL = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The views are looked up again on every touch event rather than cached.
			MenuView _menu = (MenuView) MenuDrawerView.this.findViewById(R.id.menuContent);
			HorizontalScrollView _menu_scroll = _menu.getMenuScroll();
			
			if (_menu_scroll != null) {
				
				ImageView _menu_tabs_left_arrow = (ImageView) MenuDrawerView.this.findViewById(R.id.menuTabsLA); 
				ImageView _menu_tabs_right_arrow = (ImageView) MenuDrawerView.this.findViewById(R.id.menuTabsRA);
				
				int _scroll_x = _menu_scroll.getScrollX();
				// This is the furthest scrollX can reach: content width minus viewport width. For
				// example, 900 px of items in a 480 px viewport gives a limit of 420, and scrollX
				// == 420 means the scroll is at the right end. Items narrower than the viewport
				// give a negative limit, and scrollX stays 0, past it.
				int _scroll_limit = _menu_scroll.getChildAt(0).getMeasuredWidth() - _menu_scroll.getMeasuredWidth();
				
				// The left arrow shows whenever the scroll has moved off the left edge. The right
				// arrow is cleared (resource 0) only when the scroll sits at or past the limit.
				if (_scroll_x > 0) {
					// checar desplazamiento
					_menu_tabs_left_arrow.setImageResource(R.drawable.flecha_busqueda_left);

					if (_scroll_x >= _scroll_limit) {
						_menu_tabs_right_arrow.setImageResource(0);
					} else {
						_menu_tabs_right_arrow.setImageResource(R.drawable.flecha_busqueda);
					}					
				} else {
					_menu_tabs_left_arrow.setImageResource(0);

					if (_scroll_x >= _scroll_limit) {
						_menu_tabs_right_arrow.setImageResource(0);
					} else {
						_menu_tabs_right_arrow.setImageResource(R.drawable.flecha_busqueda);
					}
				}
			}
			
			// Returning false only observes the touch, so the HorizontalScrollView still receives
			// it and scrolls. The listener runs before the scroll view handles the event, so the
			// arrows reflect the position before this event is applied.
			return false;
		}
	};
	
	/* constructors */
	public MenuDrawerView(Context context) {
		super(context);

		// iniciar vista
		this.initView();
	}

	public MenuDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// iniciar vista
		this.initView();
	}

	public MenuDrawerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// iniciar vista
		this.initView();
	}

	/* views methods */
	@SuppressLint("InflateParams")
	private void initView(){
		// obtener vista
		View root_view = LayoutInflater.from(this.getContext()).inflate(R.layout.menu_drawer_view, null);
		
		// agregar view
		this.addView(root_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// ajustar listeners
		MenuView _menu_content = (MenuView) this.findViewById(R.id.menuContent);
		// This must run after addView, because findViewById searches only attached children and
		// menuContent comes from the inflated layout.
		_menu_content.setMenuScrollOTL(this.menuScrollOTL);
	}

	/**
	 * Iniciar el menu en el drawer
	 */
	public void setMenu(List<SectionMenu> _sections_menu) {
		MenuView _menu = (MenuView) MenuDrawerView.this.findViewById(R.id.menuContent);

		// Each call appends to the menu without clearing earlier items, in list order. Section 4
		// is added only on FROYO or newer; every other section is always added.
		for (SectionMenu _section : _sections_menu) {
			// la seccion 4 solo se agrega a partir de FROYO
			if (_section.getIdSectionMenu() == 4) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					_menu.addItemToMenu(_section, this);
				}
			} else {
				_menu.addItemToMenu(_section, this);
			}
		}
	}

	/* getters & setters */
	public MenuDrawerCallbacks getMenuListener() {
		return menuListener;
	}

	public void setMenuListener(MenuDrawerCallbacks menuListener) {
		this.menuListener = menuListener;
	}

	
	/**
	 * Muestra el boton para abrir el menu cuando esta cerrado
	 */
	public void showMenuHandler(){
		
		// obteneter la vista
		this.getMenuHandler().setVisibility(MenuDrawerView.VISIBLE);
	}
	
	/**
	 * Oculta el boton del menu
	 */
	public void occultMenuHandler(){
		
		// obteneter la vista
		this.getMenuHandler().setVisibility(MenuDrawerView.INVISIBLE);
	}
	
	/**
	 * Obtener la vista del handler del menu
	 * @return View
	 */
	public View getMenuHandler() {
		return this.findViewById(R.id.menuHandler);
	}
	
	/**
	 * Colocar icono para menu abierto
	 */
	public void setIconMenuOpen(){
		((ImageView) this.getMenuHandler()).setImageResource(R.drawable.icon_barra_menu_open);
	}
	
	/**
	 * Colocar icono para menu cerrado
	 */
	public void setIconMenuClose(){
		((ImageView) this.getMenuHandler()).setImageResource(R.drawable.icon_barra_menu_close);
	}
	
	/**
	 * Obtener View para el menu de aplicacion
	 * @return MenuView 
	 */
	public MenuView getMenuView(){
		return (MenuView) this.findViewById(R.id.menuContent);
	}
	
	/*********************************/
	/** implement: MenuSDItemClick **/
	@Override
	public void onItemClicked() {}

	@Override
	public void onItemClicked(SectionMenu section, View v) {
		if (this.menuListener != null) {
			// The view can be cast because MenuSDItemV2 passes itself as v. When no listener is
			// set, clicks are dropped.
			this.menuListener.onMenuSectionSelected(section.getIdSectionMenu(), (MenuSDItemV2) v);
		}
	}

}
