/*
 * Gives the list layouts a LinearLayout base with the two constructors Android uses, one for
 * creation from code and one for XML inflation with attributes.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the list layouts: a LinearLayout to which each subclass adds its rows as children.
 */
public class CustomListLayoutV2 extends LinearLayout {

	public CustomListLayoutV2(Context context) {
		super(context);
	}

	public CustomListLayoutV2(Context context, AttributeSet attr) {
		super(context, attr);
	}
}
