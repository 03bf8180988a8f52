/*
 * Dialog for picking a date and a 24-hour time, returned as a Date. setDate may come before the
 * view exists, since fillFields skips absent pickers and onCreateDialog calls it again once they
 * are found. OK builds the result on the current calendar with the picked fields and then notifies
 * the listener, which reads getDate.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogFragment extends DialogFragment {

	Date date = null;
	DialogListener listener;
	View dialogView;
	DatePicker datePicker;
	TimePicker timePicker;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
		timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);		
		timePicker.setIs24HourView(true);
		fillFields();
		builder.setView(dialogView)
		.setMessage(R.string.datetime_picker_message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The calendar starts at now, and seconds and milliseconds are never reset;
				// picking 14:30 at a moment with 42 seconds yields 14:30:42.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, datePicker.getYear());
				// DatePicker months are zero-based like Calendar's, so no conversion is needed.
				cal.set(Calendar.MONTH, datePicker.getMonth());
				cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());				
				date = new Date(cal.getTimeInMillis());
				if (listener != null) {
					listener.onDialogPositiveClick(DateTimePickerDialogFragment.this);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onDialogNegativeClick(DateTimePickerDialogFragment.this);
				}
			}
		});
		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener){
		listener = _listener;
	}
	
	public void setDate(Date _date){
		date = _date;
		fillFields();
	}
	
	void fillFields(){
		// With no date the pickers keep their defaults, the current date and time.
		if (date != null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if (datePicker != null) {
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), null);
			}
			if (timePicker != null){
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		}
	}	
	
	public Date getDate(){
		return date;
	}
}
