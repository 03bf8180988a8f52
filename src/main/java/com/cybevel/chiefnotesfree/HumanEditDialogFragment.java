/*
 * Shows an alert dialog with four text fields for creating or editing a person and reports Save to
 * a DialogListener, which then reads the result through getHuman. setHuman may be called before or
 * after the dialog is built: fillFields copies the person into whichever fields already exist, and
 * onCreateDialog calls it again once they do.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

public class HumanEditDialogFragment extends DialogFragment {

	View dialogView;
	EditText etSurname;
	EditText etName;
	EditText etLastname;
	EditText etNote;
	DialogListener listener;
	/**
	 * Null means Save creates a new person; otherwise Save writes the fields into this same
	 * object.
	 */
	Human human = null;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_human_dialog, null);
		
		etSurname = (EditText) dialogView.findViewById(R.id.surnameTextEdit);
		etName = (EditText) dialogView.findViewById(R.id.nameTextEdit);
		etLastname = (EditText) dialogView.findViewById(R.id.lastnameTextEdit);
		etNote = (EditText) dialogView.findViewById(R.id.noteTextEdit);
		
		fillFields(); 
		
		builder.setView(dialogView)
		// Add action buttons
		.setMessage(R.string.human_editor_message)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (human != null) {
					human.setSurname(etSurname.getText().toString());
					human.setName(etName.getText().toString());
					human.setLastname(etLastname.getText().toString());
					human.setNote(etNote.getText().toString());
					if (listener != null) {
						listener.onDialogPositiveClick(HumanEditDialogFragment.this);
					}
				} else {
					// The new person gets id -1; the constructor takes the name before the
					// surname, unlike the setter order in the branch above.
					human = new Human(-1L, etName.getText().toString(), etSurname.getText().toString(),
							etLastname.getText().toString(), etNote.getText().toString());
					if (listener != null) {
						listener.onDialogPositiveClick(HumanEditDialogFragment.this);
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; the listener is not told.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener) {
		this.listener = _listener;
	}
	
	public void setHuman(Human _human) {
		this.human = _human;
		fillFields();
	}
	
	void fillFields() {
		// The field checks matter because setHuman can run before onCreateDialog has found the
		// views.
		if (this.human != null) {
			if (etSurname != null) {
				etSurname.setText(this.human.getSurname());
			}
			if (etName != null) {
				etName.setText(this.human.getName());
			}
			if (etLastname != null) {
				etLastname.setText(this.human.getLastname());
			}
			if (etNote != null) {
				etNote.setText(this.human.getNote());
			}			
		}
	}
	
	public Human getHuman() {
		return this.human;
	}

}
