/*
 * Lets the user pick one person from a list in an alert dialog and reports the choice to a
 * DialogListener, which reads it back as an id through getHumanId. setHumans supplies the list and
 * setDialogListener the receiver; both have to be set before the dialog is created.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class HumanSelectionDialogFragment extends DialogFragment {
	
	View dialogView;
	ListView lvHumans;
	ArrayList<Human> humans;
	DialogListener listener;
	/**
	 * Stays -1 until OK is pressed with a row checked; -1 is also stored when the checked row
	 * holds no person.
	 */
	long humanId = -1;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_human_dialog, null);
		
		lvHumans = (ListView) dialogView.findViewById(R.id.selectHumanListView);
		// The list is handed to the adapter here, so setHumans must be called before the dialog is
		// created. A dialog that the system recreates (after a rotation, say) gets no list and shows
		// an empty one.
		HumanSimpleArrayAdapter aa = new HumanSimpleArrayAdapter(getActivity(), R.layout.human_list_item,
				humans != null ? humans : new ArrayList<Human>());
		lvHumans.setAdapter(aa);
		
		builder.setView(dialogView)
		// Add action buttons
		.setMessage(R.string.select_owner_message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int ind = lvHumans.getCheckedItemPosition();
				// getCheckedItemPosition returns -1 when no row is checked; then the listener is
				// not called, humanId keeps its previous value, and the dialog still closes.
				if (ind >= 0) {
					HumanSimpleArrayAdapter aa = (HumanSimpleArrayAdapter)lvHumans.getAdapter();
					Human selhum = aa.getItem(ind);
					if (selhum != null) {
						HumanSelectionDialogFragment.this.humanId = selhum.getId();
					} else {
						HumanSelectionDialogFragment.this.humanId = -1;
					}
					if (HumanSelectionDialogFragment.this.listener != null) {
						HumanSelectionDialogFragment.this.listener.onDialogPositiveClick(HumanSelectionDialogFragment.this);
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener) {
		this.listener = _listener;
	}	
	
	public void setHumans(ArrayList<Human> _humans) {
		this.humans = _humans;
	}
	
	public long getHumanId() {
		return this.humanId;
	}
}
