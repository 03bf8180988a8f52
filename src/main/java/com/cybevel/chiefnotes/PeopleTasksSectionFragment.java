/*
 * Lists the tasks returned by the database adapter's getPeopleTasks, sorted by a TaskComparator
 * whose sort sequence is read from SettingsManager, with buttons to add, edit, delete, archive and
 * re-sort them and a long-press menu to clone a task or mark it done or undone. The content list
 * backs a TaskArrayAdapter; each action changes the database and content and then calls
 * notifyDataSetChanged, and the ListView's checked position picks the task. Add and edit open a
 * TaskEditDialogFragment with this fragment as listener, whose callbacks save or reload the task.
 * initContent and setDBAdapter both rebuild the comparator before sorting.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PeopleTasksSectionFragment extends TabFragment implements DialogListener {
	
    ArrayList<Task>	content = null;
	
	private ListView lv = null;
	private ArrayAdapter<Task> aa = null;
	
	ImageView addButton;
	ImageView editButton;
	ImageView deleteButton;
	ImageView archiveButton;
	ImageView sortButton;
	
	/**
	 * Id of a task to scroll to when the list is built; -1 means none.
	 */
	private long initTaskId = -1l;
	
	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.people_tasks, null);
        
        lv = (ListView) v.findViewById(R.id.myListView);
        
        addButton = (ImageView) v.findViewById(R.id.addButton);
        editButton = (ImageView) v.findViewById(R.id.editButton);
        deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
        archiveButton = (ImageView) v.findViewById(R.id.archiveButton);
        sortButton = (ImageView) v.findViewById(R.id.sortButton);
        
        initContent();
        
        addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onDialogPositiveClick inserts this task if its id is negative and updates it
				// otherwise.
				taskEditDialog = new TaskEditDialogFragment();
				taskEditDialog.setTask(new Task());
				if(dbAdapter!=null) {
					taskEditDialog.setHumans(dbAdapter.getAllEmployees());
					taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
				}
				taskEditDialog.setDialogListener(PeopleTasksSectionFragment.this);
				taskEditDialog.show(getFragmentManager(), "people_task_edit_dialog");
			}
		});
        
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int ind =  lv.getCheckedItemPosition();
				if (ind >= 0 && aa.getCount() != 0) {
					final Task seltsk = aa.getItem(ind);
			        if(seltsk != null) {
			        		// Tasks flagged as projects are not opened for editing here; only a
			        		// toast is shown.
			        		if(seltsk.isProject()) {
					        	Resources res = getActivity().getResources();
					        	Toast toast = Toast.makeText(
					        			getActivity(), 
					        			res.getString(R.string.edit_use_projects_toast),
										Toast.LENGTH_SHORT);
					        	toast.show();
				        	}
			        		else {
					        	taskEditDialog = new TaskEditDialogFragment();
					        	taskEditDialog.setTask(seltsk);
					        	if(dbAdapter!=null) {
							        taskEditDialog.setHumans(dbAdapter.getAllEmployees());
							        taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
					        	}
					        	taskEditDialog.setDialogListener(PeopleTasksSectionFragment.this);
					        	taskEditDialog.show(getFragmentManager(), "people_task_edit_dialog");
			        		}
			        	}	
				}
			}
		});
		
        deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int ind =  lv.getCheckedItemPosition();
				if (ind >= 0 && aa.getCount() != 0) {
					final Task seltsk = aa.getItem(ind);
			        if(seltsk != null) {
			        	if(seltsk.isProject()) {
				        	Resources res = getActivity().getResources();
				        	Toast toast = Toast.makeText(
				        			getActivity(), 
				        			res.getString(R.string.delete_use_projects_toast),
									Toast.LENGTH_SHORT);
				        	toast.show();
			        	}
			        	else {
				        	new AlertDialog.Builder(getActivity())
					        .setIcon(android.R.drawable.ic_dialog_alert)
					        .setTitle(R.string.delete_task)
					        .setMessage(R.string.task_delete_confirm_message)
					        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					            	// The index and task are captured when the button is pressed,
					            	// so the confirmation acts on that row; clearChoices drops the
					            	// checked position, which would otherwise land on whichever
					            	// task moves into that row.
					            	dbAdapter.removeTask(seltsk);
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
			}
		});
		
        archiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int ind =  lv.getCheckedItemPosition();
				if (ind >= 0 && aa.getCount() != 0) {
					final Task seltsk = aa.getItem(ind);
			        // Only done tasks that are not projects can be archived; confirming sets the
			        // archive flag, saves the task and removes it from this list at once, without
			        // reloading.
			        if(seltsk.isDone() && seltsk != null && !seltsk.isProject()) {
			        	new AlertDialog.Builder(getActivity())
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(R.string.archive)
				        .setMessage(R.string.move_task_to_archive)
				        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
							    	seltsk.setArchive(true);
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
        
        sortButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sort dialog starts from the comparator's current sequence; on OK the new
				// sequence is saved for this tab through SettingsManager, set on the comparator
				// and used to re-sort content in place.
				SelectSortModesDialogFragment smdf = new SelectSortModesDialogFragment();
				smdf.setModes(comparator.getCompareSequence());
				smdf.setDialogListener(new DialogListener() {
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						SelectSortModesDialogFragment fragm;
						try {
							fragm = (SelectSortModesDialogFragment) dialog;
						} catch(ClassCastException e) {
							throw new ClassCastException("DialogFragment must inherite SelectSortModesDialogFragment");
						}
						int[] newModes = fragm.getModes();
						SettingsManager.saveCompareSequenceForPeopleTasks(getActivity(), newModes);
						
						comparator.setCompareSequence(newModes);
						Collections.sort(content, comparator);
						aa.notifyDataSetChanged();
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) { }
				});
				smdf.show(getFragmentManager(), "select_sort_sequence_dialog");
			}
		});
        
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showPopup(position, view);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
        
        return v;
    }
    
    /**
     * Builds a popup for the long-pressed row with clone plus either make undone or make done,
     * chosen by task.isDone. Item ids: 1 clones, 2 marks done, 3 marks undone.
     */
    private void showPopup(final int pos, View anchor) {
       	
    	final Task task = aa.getItem(pos);
    	
    	PopupMenu pm = new PopupMenu(getActivity(), anchor);
    	Menu m = pm.getMenu();
    	
		m.add(1,1,0,R.string.clone);
    	
    	if(task.isDone())
    		m.add(1,3,0,R.string.make_undone);
    	else 
    		m.add(1,2,0,R.string.make_done);
    	
    	pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 1:
					// The clone is inserted into the database, takes the returned id, and is
					// placed at the pressed position, so the copy appears where the original was.
					Task newTask = (Task) task.clone();
					newTask.setId(dbAdapter.insertTask(newTask));
					aa.insert(newTask, pos);
					break;
				case 2:
					// Marking done sets the completion date to now and marking undone sets it to
					// null; either way the task is then saved.
					task.setDateDone(new Date());
					dbAdapter.updateTask(task);
					break;
				case 3:
					task.setDateDone(null);
					dbAdapter.updateTask(task);
					break;
				default:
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
		
		// The comparator is created once and afterwards only updated, so its sort sequence and its
		// employee and customer lists follow the new database.
		if(comparator==null) {
			comparator = new TaskComparator(
					SettingsManager.getCompareSequenceForPeopleTasks(dba.getContext()),
					dba.getAllEmployees(),
					dba.getAllCustomers());
		}
		else {
			comparator.setCompareSequence(SettingsManager.getCompareSequenceForPeopleTasks(dba.getContext()));
			comparator.setEmployees(dba.getAllEmployees());
			comparator.setCustomers(dba.getAllCustomers());
		}
		
		// If the view already exists, content is cleared, refilled in place and sorted, keeping
		// the list object handed to the adapter.
		if(content!=null && aa!=null) {
			content.clear();
			content.addAll(dbAdapter.getPeopleTasks());
			Collections.sort(content, comparator);
			aa.notifyDataSetChanged();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		TaskEditDialogFragment fragm;
		try {
			fragm = (TaskEditDialogFragment) dialog;
		} catch (ClassCastException e) {
			throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
		}
		fragm.applyData();
		Task t = fragm.getTask();
		if(t != null) {
			// Both alarm flags are reset on every save, new or edited.
			t.setExpiredAlarmed(false);
	        t.setNearestAlarmed(false);

			// A negative id marks a new task: it goes to the top of content and is inserted into
			// the database; otherwise the stored row is updated.
			if(t.getId() < 0) {
				content.add(0, t);
				dbAdapter.insertTask(t);
			} else 
				dbAdapter.updateTask(t);	

			aa.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		TaskEditDialogFragment fragm;
		try {
			fragm = (TaskEditDialogFragment) dialog;
		} catch (ClassCastException e) {
			throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
		}
		
		// For an existing task, indexOf finds the edited object in content and it is swapped for a
		// fresh copy read by id, so its position is kept and any change made to the object is
		// dropped; a task with a negative id is left alone.
		Task t = fragm.getTask();
		if(t != null && t.getId()>=0) {
			//restore old state
			content.set(content.indexOf(t),dbAdapter.getTask(t.getId()));
			aa.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rebuilds content and a new TaskArrayAdapter; with no activity nothing happens, and with no
	 * database adapter the list starts empty and the adapter gets an empty people list.
	 */
	private void initContent() {
		if(getActivity()!=null) {
			if(dbAdapter != null) {
				
				if(comparator==null) {
					comparator = new TaskComparator(
							SettingsManager.getCompareSequenceForPeopleTasks(dbAdapter.getContext()),
							dbAdapter.getAllEmployees(),
							dbAdapter.getAllCustomers());
				}else {
					comparator.setCompareSequence(SettingsManager.getCompareSequenceForPeopleTasks(dbAdapter.getContext()));
					comparator.setEmployees(dbAdapter.getAllEmployees());
					comparator.setCustomers(dbAdapter.getAllCustomers());
				}
				
				content = dbAdapter.getPeopleTasks();
				Collections.sort(content, comparator);
			}
			else
				content = new ArrayList<Task>();
			
			aa = new TaskArrayAdapter(getActivity(), R.layout.task_list_item, content, 
					(dbAdapter!=null)?dbAdapter.getAllHumans():new ArrayList<Human>(),
					dbAdapter);
			
			if(lv != null) {
				lv.setAdapter(aa);
				
				// When an initial task id is set, a linear scan of the sorted content finds its
				// position and the list scrolls there; for example, if it is the third task,
				// initPosition is 2. An id not in the list leaves initPosition at -1, so there is
				// no scroll.
				if(initTaskId>=0){
					int initPosition = -1;
					int currentPosition = 0;
					for (Task t : content) {
						if(t.getId() == initTaskId) {
							initPosition = currentPosition;
							break;
						}
						currentPosition++;
					}
					
					if(initPosition>=0)
						lv.smoothScrollToPosition(initPosition);
				}
			}
		}
	}

	@Override
	public void refresh() {
		initContent();
	}
	
	/**
	 * Shared by initContent, setDBAdapter and the sort dialog, so all three sort content the same
	 * way.
	 */
	TaskComparator comparator;
	TaskEditDialogFragment taskEditDialog = null;

	/**
	 * Takes effect only if set before initContent runs, since only initContent reads it.
	 */
	public void setInitTaskId(long _taskId) {
		initTaskId = _taskId;
	}
}
