/*
 * Offers a preference dialog for changing the app password: onCreateDialogView keeps the three
 * text fields of the inflated layout, and onDialogClosed reads them when OK is pressed, checks the
 * old password through SettingsManager and stores the new one only if it equals its repetition,
 * showing a toast otherwise.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cybevel.chiefnotesfree.R;

public class PasswordPreference extends DialogPreference {
	private EditText etOldPsw;
	private EditText etNewPsw;
	private EditText etRepeatPsw;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.set_password_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	protected void onDialogClosed(boolean isOkPressed) {
		if (isOkPressed) {
			if (SettingsManager.checkPassword(getContext(), etOldPsw.getText().toString())) {
				String new_pwsd = etNewPsw.getText().toString();
				String repeat_pwsd = etRepeatPsw.getText().toString();
				
				new_pwsd = (new_pwsd==null)?"":new_pwsd;
				repeat_pwsd = (repeat_pwsd==null)?"":repeat_pwsd;
				
				if(!new_pwsd.equals(repeat_pwsd)) {
						Resources res = getContext().getResources();
				        Toast toast = Toast.makeText(
								getContext(),
								res.getString(R.string.new_password_not_matches_confirmation),
								Toast.LENGTH_SHORT);
				        toast.show();
				} else
					SettingsManager.setPassword(getContext(), new_pwsd);
			} else {
				Resources res = getContext().getResources();
				Toast toast = Toast.makeText(
						getContext(), 
						res.getString(R.string.wrong_old_password),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();
		
		etOldPsw = (EditText) result.findViewById(R.id.oldPasswordTextEdit);
		etNewPsw = (EditText) result.findViewById(R.id.newPasswordTextEdit);
		etRepeatPsw = (EditText) result.findViewById(R.id.repeatPasswordTextEdit);
		
		return result; 
	}

}
