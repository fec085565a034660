/*
 * A list row view that inflates the addfilter_row layout and sets its label's typeface. It keeps
 * the element it shows, together with an integer type supplied by its adapter.
 */
package app.briratec.v2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.I7C_mainV2;
import app.briratec.R;

@SuppressLint("InflateParams")
public class FiltersListRowV2 extends LinearLayout {

    private Object data;
    private int type;

    public FiltersListRowV2(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vista_root = inflater.inflate(R.layout.addfilter_row, null);

        TextView labelRow = (TextView) vista_root.findViewById(R.id.labelAFR);
        // The context is cast to I7C_mainV2 to take its first typeface. The row can therefore only
        // be built with that activity as context; any other context throws ClassCastException.
        labelRow.setTypeface( ((I7C_mainV2) context).tfs[0] );

        addView(
                vista_root,
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setLabel(String label) {
        TextView labelRow = (TextView) findViewById ( R.id.labelAFR );
        labelRow.setText(label);
    }

    public int getType() {
        return type;
    }

    /**
     * The type is only stored here. FiltersListLAV2 sets it to the same 1, 2 or 3 code it uses to
     * read the row's label.
     */
    public void setType(int type) {
        this.type = type;
    }

}
