package com.cybevel.chiefnotes;

import android.support.v4.app.DialogFragment;

//Simple interface with positive and negative click event listener for
//returning dialog result.
public interface DialogListener {
	/**
	 * Receivers read the result through the fragment's getters, such as getDate.
	 */
	public void onDialogPositiveClick(DialogFragment dialog);
	public void onDialogNegativeClick(DialogFragment dialog);
}
