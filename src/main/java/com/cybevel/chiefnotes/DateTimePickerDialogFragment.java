/*
 * Lets the user pick a date and a time in one dialog and returns the result as a Date. setDate
 * stores a starting value, and fillFields copies it into the pickers. The pickers are created in
 * onCreateDialog, so fillFields skips any picker that is still null and is called again once they
 * exist; setDate therefore works before or after the dialog is built. OK rebuilds a Date from the
 * pickers and calls the listener's positive callback, and the listener reads it with getDate.
 * Cancel calls the negative callback and leaves the date unchanged.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.cybevel.chiefnotesfree.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialogFragment extends DialogFragment {
	DatePicker datePicker;
	TimePicker timePicker;
	View dialogView;
	DialogListener listener;
	Date date = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.datetime_dialog, null);
		datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
		//Set first day of week to Monday
		datePicker.getCalendarView().setFirstDayOfWeek(Calendar.MONDAY);
		timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
		// Hours run 0 to 23, matching the HOUR_OF_DAY field that the OK handler writes.
		timePicker.setIs24HourView(true);

		//Fill date and time in the dialog
		fillFields();

		builder.setView(dialogView)
			.setMessage(R.string.datetime_picker_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// The calendar starts from the current moment, so its seconds and milliseconds
					// stay in the result; only the year, month, day, hour and minute come from the
					// pickers.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, datePicker.getYear());
					// DatePicker months are zero-based like Calendar.MONTH, so the value passes
					// straight through.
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
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onDialogNegativeClick(DateTimePickerDialogFragment.this);
					}
				}
			});
			
		return builder.create();
	}
	
	public void setDialogListener(DialogListener listener) {
		this.listener = listener;
	}
	
	public void setDate(Date _date) {
		this.date = _date;
		fillFields();
	}
	
	void fillFields() {
		// With no date set, the pickers keep their own starting values.
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			if (datePicker != null) {
				// No change listener is passed; picker values are only read when OK is pressed.
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
			}
			
			if (timePicker != null) {
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		}
	}
	
	public Date getDate() {
		return date;
	}
}
