package app.briratec.v2.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.briratec.datamodels.SectionMenu;

/**
 * Vista para los items del menu
 */
public class MenuSDItemV2 extends LinearLayout {

	/* members */
	// objetos del menu
	private SectionMenu section;
	
	// icono asociado a la vista
	private ImageView itemIcon;
	
	// OnClickListener para icono
	private OnClickListener itemIconOCL = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are ignored until both the listener and the section are set.
			if (listener != null && section != null) {
				// This passes the item itself as the view, which MenuDrawerView casts back to
				// MenuSDItemV2.
				listener.onItemClicked(MenuSDItemV2.this.section, MenuSDItemV2.this);
			}
		}
	};
	
	// listener para el OnClick
	private MenuView.onMenuSDItemClickListener listener;
	
	/* constructor */
	public MenuSDItemV2(Context context, SectionMenu _section) {
		super(context);
		
		// setear seccion
		this.setSection(_section);
		
		this.itemIcon = new ImageView(context);
		// Only the icon receives clicks, not the surrounding LinearLayout.
		this.itemIcon.setOnClickListener(itemIconOCL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// agregar icono a la vista
		this.addView(this.itemIcon, params);
	}

	/* getters & setters */
	public SectionMenu getSection() {
		return section;
	}

	public void setSection(SectionMenu section) {
		this.section = section;
	}
	
	/**
	 * Establecer el recurso gráfico para el icono por su id de recurso
	 * @param itemIconResource
	 */
	public void setItemIcon(int itemIconResource) {
		this.itemIcon.setImageResource(itemIconResource);
	}

	/**
	 * Establecer el callback del evento onItemselected
	 * @param listener
	 */
	public void setOnMenuSDItemClickListener(MenuView.onMenuSDItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Cambiar la imagen del icono por una para item seleccionado o no
	 * @param selected
	 */
	@Override
	public void setSelected(boolean selected) {
		// This does not call super, so the view's own selected state is left unchanged and only
		// the icon is swapped. It requires a non-null section.
		if (selected) {
			this.setItemIcon(this.section.getIconResourceSelected());
		} else {
			this.setItemIcon(this.section.getIconResourceNormal());
		}
	}

}
