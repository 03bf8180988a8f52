/*
 * Callbacks that the dialog fragments invoke, passing themselves, when their positive or negative
 * button is pressed.
 */
package com.cybevel.chiefnotesfree;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogNegativeClick(DialogFragment dialog);
}
