/*
 * A list row view that inflates the filters_list_row layout into itself, holds one arbitrary data
 * object for its caller, and exposes setters that write a label and a name into the layout's two
 * text views.
 */
package app.briratec.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.briratec.R;

public class ClasificationListRow extends LinearLayout {

    private Object data;

    public int level = 0;

    public ClasificationListRow(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vista_root = inflater.inflate(R.layout.filters_list_row, null);

        // The inflated layout is added as the row's only child, filling it. setLabel and setName
        // find their text views through this child, so they only work after the constructor has
        // run.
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
        TextView labelFCLR = (TextView) findViewById ( R.id.labelFCLR );
        labelFCLR.setText(label);
    }

    public void setName(String name) {
        TextView filterDataFCLR = (TextView) findViewById ( R.id.filterDataFCLR );
        filterDataFCLR.setText(name);
    }

}
