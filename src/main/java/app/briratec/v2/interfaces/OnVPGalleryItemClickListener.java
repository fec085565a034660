/*
 * Declares one click callback that receives an Android View and its int position.
 */
package app.briratec.v2.interfaces;

import android.view.View;

public interface OnVPGalleryItemClickListener {
    public abstract void OnItemClickListener(View view, int position);
}
