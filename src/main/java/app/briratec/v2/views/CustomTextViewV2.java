package app.briratec.v2.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewV2 extends TextView {

private boolean edit_lines=true;
private int lines_limit = 0;

	
	public CustomTextViewV2(Context context) {
		super(context);
	}
	
	public CustomTextViewV2(Context context, AttributeSet atts) {
		super(context,atts);
	}

	
	public void setLinesLimit(int lines_limit){
		this.lines_limit = lines_limit;
	}
	
	/**
	 * Trimming is tried only on the first draw. edit_lines is cleared even when no layout exists
	 * yet, so later text changes are never trimmed. A limit of 0 or -1 disables it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(edit_lines){
			edit_lines = false;

			if(lines_limit != -1){
				Layout lay = this.getLayout();
				
				if(lay != null){
					
					int lines_count = lay.getLineCount();

					// truncate the text to lines_limit lines, ending with "..."
					if(lines_count > lines_limit && lines_limit != 0){
						int start = lay.getLineStart(0);
						int end = lay.getLineEnd(lines_limit-1);
						String disp = lay.getText().toString().substring(start, end);
						// The last three characters of the kept lines are replaced with "...". For
						// example, 40 kept characters become the first 37 plus "..."; 2 become "...".
						disp = disp.substring(0,Math.max(0,disp.length()-3));
						disp+="...";
						this.setText(disp);
					}
				}
			}
		}
	}
}
