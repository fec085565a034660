/*
 * A date picker dialog that opens at the given Calendar's year, month and day and closes when the
 * user touches outside it.
 */
package app.briratec.v2.views;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

public class CustomCalendar extends DatePickerDialog{

	
	
	@SuppressWarnings("deprecation")
	public CustomCalendar(Context context, OnDateSetListener callBack, Calendar calendar) {
		super(context, callBack, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
		
		setCanceledOnTouchOutside(true);
	}

	
	
	
	
	
	
	
}
