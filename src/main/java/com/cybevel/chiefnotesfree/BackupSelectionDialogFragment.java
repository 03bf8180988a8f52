/*
 * Dialog listing the backup file paths handed in through setBackups, each row shown as the date
 * and time taken from its file name. On OK the checked path is stored and the listener is told;
 * the listener reads the path back through getSelectedPath. With no row checked OK only closes the
 * dialog, and Cancel does nothing.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupSelectionDialogFragment extends DialogFragment {

	/**
	 * Stays null until a row is checked and OK is pressed.
	 */
	String backupPath = null;
	ArrayList<String> backups;
	DialogListener listener;
	View dialogView;
	ListView lvBackups;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_backup_dialog, null);
		lvBackups = (ListView) dialogView.findViewById(R.id.selectBackupListView);
		// setBackups must be called before the dialog is created. A dialog that the system
		// recreates (after a rotation, say) gets no list and shows an empty one.
		BackupArrayAdapter aa = new BackupArrayAdapter(getActivity(), R.layout.backup_list_item,
				backups != null ? backups : new ArrayList<String>());
		lvBackups.setAdapter(aa);
		builder.setView(dialogView).setMessage(R.string.select_backup_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// -1 when no row is checked, and then the listener is not called.
						int ind = lvBackups.getCheckedItemPosition();
						if (ind >= 0) {
							BackupArrayAdapter aa = (BackupArrayAdapter)lvBackups.getAdapter();
							backupPath = aa.getItem(ind);
							// /chiefnotes/backup<timestamp>.bak
							if (listener != null) {
								listener.onDialogPositiveClick(BackupSelectionDialogFragment.this);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//ignoring
					}
				});
		return builder.create();
	}

	public void setDialogListener(DialogListener _listener) {
		listener = _listener;
	}

	public void setBackups(ArrayList<String> _backups){
		backups = _backups;
	}	
	
	public String getSelectedPath(){
		return backupPath;
	}	
	
	private class BackupArrayAdapter extends ArrayAdapter<String> {

		int resource;

		public BackupArrayAdapter(Context context, int _resource,
				List<String> objects) {
			super(context, _resource, objects);
			resource = _resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//getting pos
			String s = getItem(position);
			// Expects a path like "/x/chiefnotes/backup1000.bak", as backupDatabase names the
			// files. The text between the last separator + "backup" and ".bak" must be epoch
			// milliseconds, here "1000". Another .bak name shows as it is.
			int startPos = s.lastIndexOf(File.separator + "backup") + 
					"backup".length() + 1;
			int endPos = s.lastIndexOf(".bak");			
			s = s.substring(startPos, endPos);
			
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			String backupName;
			try {
				// Parsed milliseconds are shown as day-month-year and 24-hour time in the device
				// locale; if the text is not a number, the bare file name is shown instead.
				backupName = df.format(new Date(Long.parseLong(s)));
			} catch (NumberFormatException e) {
				backupName = new File(getItem(position)).getName();
			}
			LinearLayout newView;
			// Reuses the recycled row view when the list offers one, and inflates a new one
			// otherwise.
			if (convertView == null) {
				newView = (LinearLayout) View.inflate(getContext(), resource, null);
			}  else {
				newView = (LinearLayout) convertView;
			}
			//initializing backup name
			TextView backupTextView = (TextView)  newView.findViewById(R.id.backupTextView);
			backupTextView.setText(backupName);
			return newView;
		}		
	}
}
