/*
 * Describes one side menu entry: its id and display name, and icon resource ids for normal and
 * selected state. It also holds a selection flag, a position and the MenuView click listener that
 * handles it. The ID_SM_ constants give fixed ids for the menu sections. The class only stores
 * what callers set.
 */
package app.briratec.datamodels;

import app.briratec.v2.views.MenuView;

public class SectionMenu {

	/**
	 * Fixed section ids numbered 1 to 6; idSectionMenu defaults to 0, which matches none of them.
	 */
	public final static int ID_SM_CLASIFICADOS = 1;
	public final static int ID_SM_SEARCH = 2;
	public final static int ID_SM_FAVOURITES = 3;
	public final static int ID_SM_MY_ADS = 4;
	public final static int ID_SM_CONFIGURATION = 5;
	public final static int ID_SM_USER_PANEL = 6;

	private int idSectionMenu = 0;
	private String sectionName = "";
	private int iconResourceNormal = 0;
	private int iconResourceSelected = 0;
	private boolean selected = false;
	/**
	 * -1 until an order is assigned.
	 */
	private int order = -1;
	private MenuView.onMenuSDItemClickListener itemListener = null;

	public int getIdSectionMenu() {
		return idSectionMenu;
	}

	public void setIdSectionMenu(int idSectionMenu) {
		this.idSectionMenu = idSectionMenu;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public int getIconResourceNormal() {
		return iconResourceNormal;
	}

	public void setIconResourceNormal(int iconResourceNormal) {
		this.iconResourceNormal = iconResourceNormal;
	}

	public int getIconResourceSelected() {
		return iconResourceSelected;
	}

	public void setIconResourceSelected(int iconResourceSelected) {
		this.iconResourceSelected = iconResourceSelected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public MenuView.onMenuSDItemClickListener getItemListener() {
		return itemListener;
	}

	public void setItemListener(MenuView.onMenuSDItemClickListener itemListener) {
		this.itemListener = itemListener;
	}
}
