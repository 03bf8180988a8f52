/*
 * Tab listing archived tasks, with a delete button and a button that moves the checked task back
 * out of the archive, each after a yes/no confirmation. The data comes from the database adapter
 * held by TabFragment; setDBAdapter reloads the list in place once the view exists, and refresh
 * rebuilds the adapter. Each confirmed action updates the database first, then removes the row
 * from content and notifies aa so the screen matches storage.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class ArchiveSectionFragment extends TabFragment {

	ImageView deleteButton;
	ImageView archiveButton;
	/**
	 * Shared with aa as its backing list; setDBAdapter changes it in place so the adapter sees the
	 * new rows.
	 */
	ArrayList<Task> content = null;	
	private ListView lv = null;
	private ArrayAdapter<Task> aa = null;	

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.archive_tasks, null);
		lv = (ListView) v.findViewById(R.id.myListView);
		deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
		archiveButton = (ImageView) v.findViewById(R.id.archiveButton);
		initContent();
		deleteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// ListView returns -1 when no item is checked, and the guard then ignores the
				// click.
				final int ind = lv.getCheckedItemPosition();
				if (ind >= 0) {
					final Task seltsk = 	aa.getItem(ind);
					if (seltsk != null){
						new AlertDialog.Builder(getActivity())
			            .setIcon(android.R.drawable.ic_dialog_alert)
			            .setTitle(R.string.delete_task)
			            .setMessage(R.string.task_delete_confirm_message)
			            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	//deleting task
			    				dbAdapter.removeTask(seltsk); 		
			    				content.remove(ind);
			    				aa.notifyDataSetChanged();
			                }
			            })
			            .setNegativeButton(R.string.no, null)
			            .show();
					}
				}
			}
		});
		archiveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final int ind = lv.getCheckedItemPosition();
				if (ind >= 0) {
					final Task seltsk = 	aa.getItem(ind);
					if (seltsk != null){
						new AlertDialog.Builder(getActivity())
			            .setIcon(android.R.drawable.ic_dialog_alert)
			            .setTitle(R.string.archive)
			            .setMessage(R.string.move_task_from_archive)
			            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	//moving task from archive
			    				seltsk.setArchive(false);
			    				dbAdapter.updateTask(seltsk);
			    				content.remove(ind);
			    				aa.notifyDataSetChanged();
			                }
			            })
			            .setNegativeButton(R.string.no, null)
			            .show();
					}
				}
			}
		});		
		return v;		
	}	

	@Override
	public void setDBAdapter(TasksDBAdapter _dba) {
		super.setDBAdapter(_dba);
		// Before onCreateView runs, content and aa are null, so only the adapter is stored and
		// initContent loads from it later.
		if ((content != null) && (aa != null)){
			content.clear();
			content.addAll(dbAdapter.getArchiveTasks());
			aa.notifyDataSetChanged();
		}		
	}
	
	private void initContent() {
		// Without an attached activity nothing is built. Without a database adapter, empty task
		// and human lists still let the list view be shown.
		if (getActivity() != null) {
			if (dbAdapter != null) {
				content = dbAdapter.getArchiveTasks();
			} else {
				content = new ArrayList<Task>();
			}
			aa = new TaskArrayAdapter(getActivity(), R.layout.task_list_item,
					content, dbAdapter != null ? dbAdapter
							.getAllHumans() : new ArrayList<Human>(), dbAdapter);
			if (lv != null) {
				lv.setAdapter(aa);
			}
			aa.notifyDataSetChanged();
		}
	}
	
	public void refresh(){
		initContent();
	}
}
