/*
 * Base for section fragments that hold a parent-view id and a view id, starting at -1 and -2, and
 * on attach report themselves to the host activity, which must be an I7C_mainV2.
 */
package app.briratec;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class I7CSectionFragment extends Fragment {
    private int idParentView = -1;
    private int idView = -2;

    public int getIdParentView() {
        return idParentView;
    }

    public void setIdParentView(int idParentView) {
        this.idParentView = idParentView;
    }

    public int getIdView() {
        return idView;
    }

    public void setIdView(int idView) {
        this.idView = idView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((I7C_mainV2) activity).onSectionAttached(this);
    }

    public abstract boolean onBackPressed();
}
