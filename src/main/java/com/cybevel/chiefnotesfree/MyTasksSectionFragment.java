/*
 * Shows the user's own tasks from dbAdapter.getMyTasks in a ListView through TaskArrayAdapter. The
 * add, edit, delete and archive buttons act on the checked row, and a long press offers clone and
 * done/undone. Adding and editing go through TaskEditDialogFragment with this fragment as its
 * listener; every change is written to the database and to content, the list given to the adapter,
 * and then aa is notified. Project tasks are sent to the projects screen instead of being edited
 * or deleted here. initTaskId scrolls the list to one task when the content loads.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class MyTasksSectionFragment extends TabFragment implements
                                                           DialogListener{
	
	ImageView addButton;
	ImageView editButton;
	ImageView deleteButton;
	ImageView archiveButton;
	
	ArrayList<Task> content = null;
	
	private ListView lv = null;
	
	private ArrayAdapter<Task> aa = null;
	
	/**
	 * A value of -1 means the list is not scrolled to a task on load.
	 */
	private long initTaskId = -1L;
	
	TaskEditDialogFragment taskEditDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_tasks, null);
		lv = (ListView) v.findViewById(R.id.myListView);
		
		addButton = (ImageView) v.findViewById(R.id.addButton);
		editButton = (ImageView) v.findViewById(R.id.editButton);
		deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
		archiveButton = (ImageView) v.findViewById(R.id.archiveButton);
		
		// lv must already be assigned, because initContent attaches the adapter to it and scrolls
		// it.
		initContent();
		
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onDialogPositiveClick treats a returned task with getId() below zero as new and
				// inserts it.
				taskEditDialog = new TaskEditDialogFragment();
				taskEditDialog.setTask(new Task());
				if (dbAdapter != null) {
					taskEditDialog.setHumans(dbAdapter.getAllHumans());
				}
				taskEditDialog.setDialogListener(MyTasksSectionFragment.this);
				taskEditDialog.show(getFragmentManager(), "my_task_edit_dialog");
			}
			
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no checked row this returns ListView.INVALID_POSITION (-1), and the click
				// does nothing.
				final int ind = lv.getCheckedItemPosition();
				if ((ind >= 0) && (aa.getCount() != 0)) {
				
					final Task seltsk = aa.getItem(ind);
	
					if (seltsk != null) {
						if (seltsk.isProject()) {
							Toast toast = Toast.makeText(getActivity(),
									getActivity().getResources().getString(R.string.edit_use_projects_toast),
									Toast.LENGTH_SHORT);
							toast.show();
						} else {
							taskEditDialog = new TaskEditDialogFragment();
							taskEditDialog.setTask(seltsk);
							if (dbAdapter != null) {
								taskEditDialog.setHumans(dbAdapter.getAllHumans());
							}
							taskEditDialog.setDialogListener(MyTasksSectionFragment.this);
							taskEditDialog.show(getFragmentManager(), "my_task_edit_dialog");
						}
						
					}
				}
			}
			
			
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int ind = lv.getCheckedItemPosition();
				if ((ind >= 0) && (aa.getCount() != 0)) {
					final Task seltsk = aa.getItem(ind);
					
					if (seltsk != null) {
						if (seltsk.isProject()) {
							Toast toast = Toast.makeText(getActivity(),
									getActivity().getResources().getString(R.string.delete_use_projects_toast),
									Toast.LENGTH_SHORT);
							toast.show();
						} else {
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
						    .setTitle(R.string.delete_task)
						    .setMessage(R.string.task_delete_confirm_message)
						    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) { 
						            // The database row is removed first, then the same index from
						            // content, which is the list handed to the adapter in
						            // initContent.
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
			}
			
			
		});
		
		archiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final int ind = lv.getCheckedItemPosition();
				if ((ind >= 0) && (aa.getCount() != 0)) {
					final Task seltsk = aa.getItem(ind);
					
					// Only tasks that are done and are not projects can be archived; other clicks
					// are ignored.
					if (seltsk.isDone() && (seltsk != null) && !seltsk.isProject()) {
						new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle(R.string.archive)
					    .setMessage(R.string.move_task_to_archive)
					    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					            // An archived task stays in the database with its archive flag
					            // set, but leaves this list.
					            seltsk.setArchive(true);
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
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showPopup(position, view);
				// Returning false reports the long click as not consumed.
				return false;
			}
			});
		
		return v;
	}
	
	private void showPopup(final int pos, View anchor) {
		final Task task = aa.getItem(pos);
		PopupMenu pm = new PopupMenu(getActivity(), anchor);
		
		Menu m = pm.getMenu();
		// Item ids: 1 clones, 2 marks done and 3 marks undone. Only one of 2 or 3 is added,
		// depending on isDone.
		m.add(1, 1, 0, R.string.clone);
		if (task.isDone()) {
			m.add(1, 3, 0, R.string.make_undone);
		} else {
			m.add(1, 2, 0, R.string.make_done);
		}
		
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				switch (id) {
					case 1:
						Task newTask = (Task)task.clone();
						// The clone gets its id from insertTask and is placed at pos, which puts
						// it just above the original.
						newTask.setId(dbAdapter.insertTask(newTask));
						aa.insert(newTask, pos);
						break;
					case 2:
						// A task counts as done by having a done date; clearing the date with null
						// makes it undone.
						task.setDateDone(new Date());
						dbAdapter.updateTask(task);
						break;
					case 3:
						task.setDateDone(null);
						dbAdapter.updateTask(task);
						break;
				}
				aa.notifyDataSetChanged();
				return false;
			}
			
		});
		pm.show();
	}
	
	@Override
	public void setDBAdapter(TasksDBAdapter dba) {
		super.setDBAdapter(dba);
		// Before onCreateView, content and aa are null, and initContent will load the tasks later
		// through the new adapter.
		if ((content != null) && (aa != null)) {
			content.clear();
        	content.addAll(dbAdapter.getMyTasks());
        	aa.notifyDataSetChanged();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		TaskEditDialogFragment fragm;
		try {
			fragm = (TaskEditDialogFragment) dialog;
		} catch (ClassCastException cce) {
			throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
		}
		// applyData copies the dialog's fields into its task before the task is read.
		fragm.applyData();
		Task t = fragm.getTask();
		if (t != null) {
			if (t.getId() < 0) {
				// Новая задача
				content.add(0, t);
				dbAdapter.insertTask(t);
			} else {
				// Обновление существующей
				dbAdapter.updateTask(t);
			}
			aa.notifyDataSetChanged();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
	}
	
	private void initContent() {
		// When the fragment is not attached, nothing is built and content keeps its previous
		// value.
		if (getActivity() != null) {
			if (dbAdapter != null) {
				content = dbAdapter.getMyTasks();
			} else {
				content = new ArrayList<Task>();
			}
			// A new adapter is made on each call, so refresh also reloads the list of people used
			// for display.
			aa = new TaskArrayAdapter(
	                getActivity(), 
	                R.layout.task_list_item,
	                content, 
	                dbAdapter != null ? dbAdapter.getAllHumans() : new ArrayList<Human>(),
	                dbAdapter);
			if (lv != null) {
				lv.setAdapter(aa);
				aa.notifyDataSetChanged();
				if (initTaskId >= 0) {
					int initPosition = -1;
					int currentPosition = 0;
					// Example: content ids 7, 15, 3 with initTaskId 15 give initPosition 1; an id
					// that is missing leaves the scroll unchanged.
					for (Task t: content) {
						if (t.getId() == initTaskId) {
							initPosition = currentPosition;
							break;
						}
						currentPosition++;
					}
					if (initPosition >= 0) {
						lv.smoothScrollToPosition(initPosition);
					}
				}
			}
		}
	}

	@Override
	public void refresh() {
		// The activity calls this when the tab is selected, so the list reloads from the database.
		initContent();
	}
	
	/**
	 * This is set by the pager adapter before the view exists, so the first initContent in
	 * onCreateView sees it.
	 */
	public void setInitTaskId(long _taskId) {
		initTaskId = _taskId;
	}
}
