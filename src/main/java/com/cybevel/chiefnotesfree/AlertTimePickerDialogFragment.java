/*
 * Dialog for choosing an alert lead time as days, hours and minutes, kept as one millisecond count
 * in pickedTime. setAlertTime may be called before or after the dialog is built, because
 * initPickers skips pickers that do not exist yet and onCreateDialog calls it once the pickers are
 * found. Pressing save rebuilds pickedTime from the pickers and then notifies the listener, which
 * reads the result through getAlertTime.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

public class AlertTimePickerDialogFragment extends DialogFragment {

	long pickedTime = 0;
	DialogListener listener;
	View dialogView;
	NumberPicker daysPicker;
	NumberPicker hoursPicker;
	NumberPicker minutesPicker;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_time_dialog, null);
		daysPicker = (NumberPicker) dialogView.findViewById(R.id.daysPicker);
		hoursPicker = (NumberPicker) dialogView.findViewById(R.id.hoursPicker);
		minutesPicker = (NumberPicker) dialogView.findViewById(R.id.minutesPicker);
		//initializing
		daysPicker.setMaxValue(99);
		daysPicker.setMinValue(0);
		hoursPicker.setMaxValue(23);
		hoursPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setMinValue(0);		
		// Runs after the ranges are set, because NumberPicker clamps setValue to its current range
		// and would otherwise lose the stored value.
		initPickers();		
		builder.setView(dialogView)
		.setMessage(R.string.alerttime_message)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The long casts keep the sum out of int overflow, since 99 days is about 8.5
				// billion ms; for example, 1 day 2 h 30 min gives 86,400,000 + 7,200,000 +
				// 1,800,000 = 95,400,000.
				pickedTime = ((long)daysPicker.getValue() * 24 * 60 * 60 * 1000) +
							 ((long)hoursPicker.getValue() * 60 * 60 * 1000) +
							 ((long)minutesPicker.getValue() * 60 * 1000);
				if (listener != null){
					listener.onDialogPositiveClick(AlertTimePickerDialogFragment.this);
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null){
					listener.onDialogNegativeClick(AlertTimePickerDialogFragment.this);
				}
			}
		});  
		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener){
		listener = _listener;
	}
	
	public void setAlertTime(long alertTime){
		pickedTime = alertTime;
		initPickers();
	}
	
	void initPickers(){
		if(daysPicker != null)	daysPicker.setValue(getDays());
		if(hoursPicker != null) hoursPicker.setValue(getHours());
		if(minutesPicker != null) minutesPicker.setValue(getMinutes());
	}
	
	public long getAlertTime(){
		return pickedTime;
	}
	
	public int getDays(){
		// For 95,400,000 ms this gives 95,400,000 / 86,400,000 = 1 day.
		return (int)(pickedTime / (24*60*60*1000));
	}
	
	public int getHours(){
		// The cast applies to the remainder before dividing; 95,400,000 % 86,400,000 = 9,000,000,
		// and 9,000,000 / 3,600,000 = 2 hours.
		return (int)(pickedTime % (24*60*60*1000)) / (60*60*1000);
	}
	
	public int getMinutes(){
		// 95,400,000 % 3,600,000 = 1,800,000, which gives 30 minutes; leftover seconds are
		// dropped.
		return (int)(pickedTime % (60*60*1000)) / (60*1000);
	}
}
