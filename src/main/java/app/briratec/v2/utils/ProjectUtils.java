/*
 * Builds full-size RelativeLayout parameters whose bottom margin equals the menu handler height
 * dimension, leaving that much room at the bottom.
 */
package app.briratec.v2.utils;

import android.content.Context;
import android.widget.RelativeLayout;

import app.briratec.R;

public class ProjectUtils {
	
	public static RelativeLayout.LayoutParams getProjectRootLP( Context context ){
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
		lp.bottomMargin = (int)context.getResources().getDimension(R.dimen.height_MenuHandler);
		
		return lp;
	}
}
