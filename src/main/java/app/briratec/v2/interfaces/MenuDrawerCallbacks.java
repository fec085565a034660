/*
 * Declares one callback that passes an int category id and its MenuSDItemV2.
 */
package app.briratec.v2.interfaces;

import app.briratec.v2.views.MenuSDItemV2;

public interface MenuDrawerCallbacks {
    public void onMenuSectionSelected(int dbCategoryId, MenuSDItemV2 item);
}
