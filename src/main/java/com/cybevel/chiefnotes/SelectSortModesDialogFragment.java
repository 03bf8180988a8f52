/*
 * Shows a dialog with a row of spinners for building a multi-level task sort order, one sort mode
 * per level. The modes array holds the chosen mode for each level. setModes may fill it before the
 * dialog exists, the shared spinner listener writes to it as the user picks, and enableSpinners
 * writes it back into the spinners and disables every level whose previous level is none. OK and
 * Cancel pass the fragment to the DialogListener, which reads the result through getModes.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cybevel.chiefnotesfree.R;

import java.util.Arrays;

public class SelectSortModesDialogFragment extends DialogFragment {
	/**
	 * Chosen mode per sort level, with index 0 as the first level; it stays null until setModes or
	 * onCreateDialog allocates it.
	 */
	int[] modes;
	/**
	 * Position i is sort level i, and the listener's switch must map each id to the same position.
	 */
	int[] spinnerIds = {R.id.sortSpinner1, R.id.sortSpinner2, R.id.sortSpinner3,
			R.id.sortSpinner4, R.id.sortSpinner5, R.id.sortSpinner6};
	/**
	 * Filled by index over spinnerIds, so SORTING_DEPTH must be at least six; enableSpinners skips
	 * null slots.
	 */
	Spinner[] spinners = new Spinner[TaskComparator.SORTING_DEPTH];
	/**
	 * Adapter positions are indexes into this array. binarySearch finds a mode's position only if
	 * the array is sorted ascending and holds that mode.
	 */
	int[] possibleModes = TaskComparator.getPossibleModes();
	View dialogView;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = inflater.inflate(R.layout.select_sort_modes_dialog, null);
        int i;
        // Skipped when setModes ran first, so preset levels survive; otherwise every level starts
        // as none.
        if(modes==null) {
        	modes = new int[TaskComparator.SORTING_DEPTH];        	
        	for(i=0;i<modes.length;++i) modes[i] = TaskComparator.MODE_NONE;
        }
        
        // Labels follow the order of possibleModes, so a spinner position maps straight back to a
        // mode.
        String[] possibleModesNames = new String[possibleModes.length];
        for(int ii=0;ii<possibleModesNames.length;++ii) 
        	possibleModesNames[ii] = getString(getCompareModeNameId(possibleModes[ii]));
        
        // One listener serves all six spinners and tells them apart by view id.
        OnItemSelectedListener spinnerListener = new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				int spinnerNum = -1;
				switch(parent.getId()) {
					case R.id.sortSpinner1: spinnerNum = 0; break;
					case R.id.sortSpinner2: spinnerNum = 1; break;
					case R.id.sortSpinner3: spinnerNum = 2; break;
					case R.id.sortSpinner4: spinnerNum = 3; break;
					case R.id.sortSpinner5: spinnerNum = 4; break;
					case R.id.sortSpinner6: spinnerNum = 5; break;
				}
				if(spinnerNum>=0) {
					modes[spinnerNum] = possibleModes[pos];
					// choosing "none" clears all following sort levels
					if(possibleModes[pos]==TaskComparator.MODE_NONE) {
						// Example: picking none on the second spinner (spinnerNum 1) sets modes[1]
						// through modes[5] to none.
						for(int i=spinnerNum+1;i<modes.length;++i) {
							modes[i] = TaskComparator.MODE_NONE;
						}
					}
					// Re-syncs every spinner, so cleared levels show none and their enabled states
					// follow the new modes.
					enableSpinners();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        };
        
        for(i=0;i<spinnerIds.length;++i) {
        	spinners[i] = (Spinner) dialogView.findViewById(spinnerIds[i]);  

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
            		getActivity(), R.layout.sort_spinner_item, R.id.modeName, possibleModesNames);
            spinners[i].setAdapter(adapter);
            spinners[i].setSelection(Arrays.binarySearch(possibleModes, modes[i]));
            spinners[i].setOnItemSelectedListener(spinnerListener);
        }
        // Applies the enabled rule before the dialog is shown, so any level after a none level
        // starts disabled.
        enableSpinners();

        builder.setView(dialogView)
        // Add action buttons
               .setMessage(R.string.sort_dialog_message)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Passes the fragment itself so the listener can read the edited levels
                	   // through getModes; with no listener set, the button only closes the
                	   // dialog.
                	   if(listener!=null) listener.onDialogPositiveClick(SelectSortModesDialogFragment.this);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   if(listener!=null) listener.onDialogNegativeClick(SelectSortModesDialogFragment.this);
                   }
               });      
        return builder.create();
    }
	
	DialogListener listener;
	public void setDialogListener(DialogListener _listener) {
		listener = _listener;
	}
	
	/**
	 * Can run before onCreateDialog to preset the spinners. A null argument is ignored, and levels
	 * past the given array's length keep their earlier values.
	 */
	public void setModes(int[] _modes) {
		if(_modes != null) {
			int i;
			if(modes==null) {
	        	modes = new int[TaskComparator.SORTING_DEPTH];        	
	        	for(i=0;i<modes.length;++i) 
	        		modes[i] = TaskComparator.MODE_NONE;
	        }
			// Copies only as many levels as both arrays hold, so a longer input is cut to
			// SORTING_DEPTH.
			int minLen = Math.min(modes.length, _modes.length);
			for(i=0;i<minLen;++i) {
				if(i<_modes.length) {
					modes[i] = _modes[i];
				} else {
					modes[i] = TaskComparator.MODE_NONE;
				}
			}
			if(spinners!=null) enableSpinners();
		}
	}
	
	// Syncs spinner selections with modes; a spinner is enabled only if the previous level is set
	void enableSpinners() {
		// Example: with modes[0] set to a real mode and modes[1] through modes[5] none, spinners
		// one and two are enabled and spinners three to six are disabled.
		for(int i=0;i<spinners.length;++i) {
			if(spinners[i]!=null) {
				spinners[i].setSelection(Arrays.binarySearch(
						possibleModes, modes[i]));
				if(i>0) {
					if(modes[i-1]==TaskComparator.MODE_NONE) {
						spinners[i].setEnabled(false);
					} else {
						spinners[i].setEnabled(true);
					}
				} else {
					spinners[i].setEnabled(true);	
				}
				
			}
		}
	}
	
	/**
	 * Returns the same array the spinners edit, not a copy.
	 */
	public int[] getModes() {
		return modes;
	}
	
	/**
	 * Any mode without a case here, including none, gets the none label.
	 */
	private int getCompareModeNameId(int mode) {
		int result = R.string.sort_mode_none;
		switch(mode) {
			case TaskComparator.MODE_CREATED_ASC: 
				result = R.string.sort_mode_created_asc; 
				break;
			case TaskComparator.MODE_CREATED_DESC: 
				result = R.string.sort_mode_created_desc; 
				break;
			case TaskComparator.MODE_EXPIRES_ASC: 
				result = R.string.sort_mode_expires_asc; 
				break;
			case TaskComparator.MODE_EXPIRES_DESC: 
				result = R.string.sort_mode_expires_desc; 
				break;
			case TaskComparator.MODE_DONE_ASC: 
				result = R.string.sort_mode_done_asc; 
				break;
			case TaskComparator.MODE_DONE_DESC: 
				result = R.string.sort_mode_done_desc; 
				break;
			case TaskComparator.MODE_OWNER_ASC: 
				result = R.string.sort_mode_owner_asc; 
				break;
			case TaskComparator.MODE_OWNER_DESC: 
				result = R.string.sort_mode_owner_desc; 
				break;
			case TaskComparator.MODE_CUSTOMER_ASC: 
				result = R.string.sort_mode_customer_asc; 
				break;
			case TaskComparator.MODE_CUSTOMER_DESC: 
				result = R.string.sort_mode_customer_desc; 
				break;
			case TaskComparator.MODE_DIFFICULTY_ASC: 
				result = R.string.sort_mode_difficulty_asc; 
				break;
			case TaskComparator.MODE_DIFFICULTY_DESC: 
				result = R.string.sort_mode_difficulty_desc; 
				break;
		}
		return result;
	}
}
