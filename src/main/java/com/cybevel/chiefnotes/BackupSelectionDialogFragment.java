/*
 * Shows a list of backup file paths in a dialog and reports the one the user checks. The caller
 * passes the paths in with setBackups, registers a DialogListener, then shows the fragment.
 * onCreateDialog builds a BackupArrayAdapter over that list, and the adapter labels each row with
 * the date encoded in the file name. When OK is pressed with a row checked, the path is stored and
 * the listener's positive callback runs. The listener then reads the path back through
 * getSelectedPath.
 */
package com.cybevel.chiefnotes;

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

import com.cybevel.chiefnotesfree.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupSelectionDialogFragment extends DialogFragment {
	View dialogView;
	ListView lvBackups;
	DialogListener listener;
	/**
	 * Paths handed in by setBackups; the adapter is built over this list in onCreateDialog, so it
	 * must be set before the dialog is created.
	 */
	ArrayList<String> backups;
	/**
	 * Stays null until OK is pressed with a row checked, and it is what getSelectedPath returns.
	 */
	String backupPath = null;
	
	//Override method for creating dialog. This method only create dialog and 
	//set callback methods.
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_backup_dialog, null);
		lvBackups = (ListView) dialogView.findViewById(R.id.selectBackupListView);
		
		//Create list adapter and set it
		BackupArrayAdapter aa = new BackupArrayAdapter(getActivity(), R.layout.backup_list_item, backups);
		lvBackups.setAdapter(aa);
		
		builder.setView(dialogView)
			.setMessage(R.string.select_backup_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// getCheckedItemPosition is negative when no row is checked; then OK only
					// closes the dialog, and the listener is not called.
					int ind = lvBackups.getCheckedItemPosition();
					if (ind >= 0) {
						BackupArrayAdapter aa = (BackupArrayAdapter) lvBackups.getAdapter();
						// The adapter item is the full path, not the date label shown in the row.
						backupPath = aa.getItem(ind);
						
						if(listener != null) {
							listener.onDialogPositiveClick(BackupSelectionDialogFragment.this); 
						}
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancel just closes the dialog; no negative callback is sent to the listener.
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		
		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener) {
		this.listener = _listener;
	}
	
	public void setBackups(ArrayList<String> _backups) {
		this.backups = _backups;
	}
	
	public String getSelectedPath() {
		return this.backupPath;
	}
	
	//List adapter for list of backups
	private class BackupArrayAdapter extends ArrayAdapter<String> {
		int resource;
		
		public BackupArrayAdapter(Context context, int _resource, List<String> objects) {
			super(context, _resource, objects);
			
			resource = _resource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			//Get string with path to backup file
			String s = getItem(position);
			//Get file name
			int startPos = s.lastIndexOf(File.separator + "backup") + "backup".length() + 1;
			// startPos is the index just past "backup" in the last path segment, and endPos is
			// where ".bak" starts; for "/x/backup1400000000000.bak" the cut is "1400000000000",
			// which is read as epoch milliseconds.
			int endPos = s.lastIndexOf(".bak");
			s = s.substring(startPos, endPos);
			
			//Get date for backup 
			SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			String backupName;
			// A numeric cut is shown as day-month-year hour:minute in the default locale; any
			// other text ends up in the catch.
			try {
				backupName = df1.format(new Date(Long.parseLong(s)));
			} catch (NumberFormatException e) {
				// A .bak file that this app did not name, say a copy "backup1 (1).bak", shows its
				// file name.
				backupName = new File(getItem(position)).getName();
			}
			
			LinearLayout newView;
			// A recycled row is reused as it is, and only its text is replaced.
			if (convertView == null) {
				newView = (LinearLayout) View.inflate(getContext(), resource, null);
			} else {
				newView = (LinearLayout) convertView;
			}
			
			TextView backupTextView = (TextView) newView.findViewById(R.id.backupTextView); 
			backupTextView.setText(backupName);
			
			return newView;
		}
	}
}
