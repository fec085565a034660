/*
 * On its first draw, text that lays out to more than lines_limit lines is switched once to a 12dp
 * size. A limit of 0 or -1 turns this off.
 */
package app.briratec.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CustomTextViewV3 extends TextView {

private boolean edit_lines=true;
private int lines_limit = 0;

	
	public CustomTextViewV3(Context context) {
		super(context);
	}
	
	public CustomTextViewV3(Context context, AttributeSet atts) {
		super(context,atts);
	}

	
	public void setLinesLimit(int lines_limit){
		this.lines_limit = lines_limit;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(edit_lines){
			// The flag is cleared before the layout check, so the check runs only on the first
			// draw, even when no layout exists yet or the text changes later.
			edit_lines = false;

			if(lines_limit != -1){
				Layout lay = this.getLayout();
				
				if(lay != null){
					
					int lines_count = lay.getLineCount();

					// shrink the text when it exceeds lines_limit lines
					if(lines_count > lines_limit && lines_limit != 0)
						this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
				}
			}
		}
	}
}
