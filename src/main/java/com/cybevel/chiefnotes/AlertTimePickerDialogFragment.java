/*
 * Dialog for picking an alert lead time in days, hours and minutes, kept in milliseconds in
 * pickedTime. Save converts the pickers into pickedTime before calling the listener, so the caller
 * can read getAlertTime there; cancel only tells the listener. setAlertTime may be called before
 * the dialog exists, because initPickers skips pickers not yet created and onCreateDialog calls it
 * again.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.cybevel.chiefnotesfree.R;

public class AlertTimePickerDialogFragment extends DialogFragment {

	DialogListener listener;
	View dialogView;
	long pickedTime = 0; 
	
	NumberPicker daysPicker;
	NumberPicker hoursPicker;
	NumberPicker minutesPicker;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.alert_time_dialog, null);
        daysPicker = (NumberPicker) dialogView.findViewById(R.id.daysPicker);
        hoursPicker = (NumberPicker) dialogView.findViewById(R.id.hoursPicker);
        minutesPicker = (NumberPicker) dialogView.findViewById(R.id.minutesPicker);

        // Ranges are set before initPickers because NumberPicker clamps setValue to its current
        // min and max.
        daysPicker.setMaxValue(99);
        daysPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
	    
        initPickers();
	    
		builder.setView(dialogView)
				.setMessage(R.string.alerttime_message)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int id) {
						    	  // 1 day, 2 hours and 30 minutes gives 86,400,000 + 7,200,000 +
						    	  // 1,800,000 = 95,400,000 ms. The long literals keep the sum from
						    	  // overflowing int.
						    	  pickedTime = daysPicker.getValue()*24l*60l*60l*1000l
						    			+ hoursPicker.getValue()*60l*60l*1000l
						    			+ minutesPicker.getValue()*60l*1000l;
						    	  
						    	  if (listener != null)
						    		  listener.onDialogPositiveClick(AlertTimePickerDialogFragment.this);
					       }
					   }
				).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							   if (listener != null)
								   listener.onDialogNegativeClick(AlertTimePickerDialogFragment.this);
						}
					}
				);
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener){
		listener = _listener;
	}

	public void setAlertTime(long alertTime) {
		pickedTime = alertTime;
		initPickers();
	}
	
	void initPickers(){
		if (daysPicker != null)
			daysPicker.setValue(getDays());
		if (hoursPicker != null)
			hoursPicker.setValue(getHours());
		if (minutesPicker != null)
			minutesPicker.setValue(getMinutes());
	}
	
	public long getAlertTime(){
		return pickedTime;
	}
	
	public int getDays(){
		// Whole days; 95,400,000 ms gives 1.
		return (int)(pickedTime / (24l*60l*60l*1000l));
	}
	public int getHours(){
		// Hours left after whole days; the remainder is below one day, so it fits in an int.
		// 95,400,000 ms leaves 9,000,000, which gives 2.
		return (int)(pickedTime % (24l*60l*60l*1000l)) / (60*60*1000);
	}
	public int getMinutes(){
		// Minutes left after whole hours, with seconds dropped: 95,400,000 ms leaves 1,800,000,
		// which gives 30.
		return (int)(pickedTime % (60l*60l*1000l)) / (60*1000);
	}

}
