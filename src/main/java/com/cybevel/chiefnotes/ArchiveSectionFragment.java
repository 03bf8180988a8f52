/*
 * Lists archived tasks and acts on the checked row: one button deletes it and the other takes it
 * out of the archive, each after a yes/no dialog. Both handlers change the database first, then
 * drop the row from content and notify the adapter. The list is loaded in onCreateView, reloaded
 * by setDBAdapter once the view exists, and rebuilt by refresh.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class ArchiveSectionFragment extends TabFragment {

    ArrayList<Task> content = null;
	private ListView lv = null;
	private ArrayAdapter<Task> aa = null;
	ImageView deleteButton, archiveButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.archive_tasks, null);
        
        lv = (ListView) v.findViewById(R.id.myListView);
        deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
        archiveButton = (ImageView) v.findViewById(R.id.archiveButton);
        
        initContent();
        
        deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ListView returns -1 when no row is checked, so nothing happens then.
				final int ind = lv.getCheckedItemPosition();
				if (ind >= 0){
					final Task seltsk = aa.getItem(ind);
					if (seltsk != null){
						new AlertDialog.Builder(ArchiveSectionFragment.this.getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.delete_task)
							.setMessage(R.string.task_delete_confirm_message)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
							   public void onClick(DialogInterface dialog, int which) {
								   dbAdapter.removeTask(seltsk);
								   // ind was captured when the button was pressed. Clearing
								   // choices keeps the check from landing on the row that moves
								   // up.
								   content.remove(ind);
								   lv.clearChoices();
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
			public void onClick(View view) {
				final int ind = lv.getCheckedItemPosition();
				if (ind >= 0){
					final Task seltsk = aa.getItem(ind);
					if (seltsk != null){
						new AlertDialog.Builder(ArchiveSectionFragment.this.getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.archive)
							.setMessage(R.string.move_task_from_archive)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
							{
							   public void onClick(DialogInterface dialog, int which) {
								   // Once unarchived, the task no longer belongs in this list, so
								   // its row is removed too.
								   seltsk.setArchive(false);
								   dbAdapter.updateTask(seltsk);
								   content.remove(ind);
								   lv.clearChoices();
								   aa.notifyDataSetChanged();
							   }
							})
							.setNegativeButton(R.string.no, null)
							.show();
					}
				}
			}
		});
        
        return(v);
	}

	@Override
	public void setDBAdapter(TasksDBAdapter dba){
		super.setDBAdapter(dba);
		// Before onCreateView has run there is nothing to reload; initContent will load through
		// the new adapter then.
		if (content != null && aa != null){
			content.clear();
			content.addAll(dbAdapter.getArchiveTasks());
			aa.notifyDataSetChanged();
		}
	}
	
	/**
	 * Needs an attached activity; with no database adapter it shows an empty list. Each call makes
	 * a new list and adapter, so refresh reflects the database as it is now.
	 */
	private void initContent(){
		
    	if (getActivity() != null){
    		if (dbAdapter != null){
    			content = dbAdapter.getArchiveTasks();
    		} else {
    			content = new ArrayList<Task>();
    		}
	        aa = new TaskArrayAdapter(getActivity(), 
		            R.layout.task_list_item, 
		            content,
		            dbAdapter != null ? dbAdapter.getAllHumans() : new ArrayList<Human>(),
		            dbAdapter);
    		if (lv != null)
    			lv.setAdapter(aa);
    		aa.notifyDataSetChanged();
    	}
        	
	}
	@Override
	public void refresh() {
		initContent();
	}

	
}
