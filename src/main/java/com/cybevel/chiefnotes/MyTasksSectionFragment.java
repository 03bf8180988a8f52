/*
 * Lists the tasks returned by dbAdapter.getMyTasks in a ListView, sorted by a TaskComparator whose
 * key sequence is saved and loaded through SettingsManager. The ArrayList content backs the
 * TaskArrayAdapter, so each change updates the database, changes content or the adapter, and then
 * calls notifyDataSetChanged. The add and edit buttons open TaskEditDialogFragment with this
 * fragment as its DialogListener, whose callbacks save or revert the task. The delete and archive
 * buttons ask for confirmation before changing the database and dropping the row, and the sort
 * button edits the comparator sequence. A long press opens a popup to clone a task or toggle
 * whether it is done. setDBAdapter and refresh reload the list, and initTaskId makes initContent
 * scroll to one task.
 */
package com.cybevel.chiefnotes;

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

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MyTasksSectionFragment extends TabFragment implements DialogListener {

    /**
     * Backing list of aa. initContent replaces it, while setDBAdapter refills it in place so the
     * current adapter keeps seeing it.
     */
    ArrayList<Task> content = null;
    private ListView lv = null;
    private ArrayAdapter<Task> aa = null;
    /**
     * -1 means no task to scroll to; initContent acts only on values >= 0.
     */
    private long initTaskId = -1;
    TaskEditDialogFragment taskEditDialog = null;
    ImageView addButton, editButton, deleteButton, archiveButton, sortButton;
    /**
     * Created by whichever of setDBAdapter or initContent first runs with a dbAdapter, and later
     * only updated.
     */
    TaskComparator comparator;
    
    public MyTasksSectionFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_tasks, null);
        lv = (ListView)v.findViewById(R.id.myListView);
        addButton = (ImageView)v.findViewById(R.id.addButton);
        editButton = (ImageView)v.findViewById(R.id.editButton);
        deleteButton = (ImageView)v.findViewById(R.id.deleteButton);
        archiveButton = (ImageView)v.findViewById(R.id.archiveButton);
        sortButton = (ImageView)v.findViewById(R.id.sortButton);
        
        // Runs after the views are found so lv is non-null and gets the adapter.
        initContent();
        
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Task is passed in, and onDialogPositiveClick treats it as new when its
                // id is negative. Employee and customer choices are loaded only when a dbAdapter
                // is set.
                taskEditDialog = new TaskEditDialogFragment();
                taskEditDialog.setTask(new Task());
                if (dbAdapter != null) {
                    taskEditDialog.setHumans(dbAdapter.getAllEmployees());
                    taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
                }
                taskEditDialog.setDialogListener(MyTasksSectionFragment.this);
                taskEditDialog.show(getFragmentManager(), "my_task_edit_dialog");
            }
        });
        
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedItemPosition returns -1 when nothing is checked, which the ind >= 0
                // test rejects.
                int ind = lv.getCheckedItemPosition();
                if (ind >= 0) {
                    if (aa.getCount() != 0) {
                        final Task seltsk = aa.getItem(ind);
                        if (seltsk != null) {
                            // Project tasks get a toast instead of the editor.
                            if (seltsk.isProject()) {
                                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().
                                        getString(R.string.edit_use_projects_toast), Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                taskEditDialog = new TaskEditDialogFragment();
                                taskEditDialog.setTask(seltsk);
                                if (dbAdapter != null) {
                                    taskEditDialog.setHumans(dbAdapter.getAllEmployees());
                                    taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
                                }
                                taskEditDialog.setDialogListener(MyTasksSectionFragment.this);
                                taskEditDialog.show(getFragmentManager(), "my_task_edit_dialog");
                            }
                        }
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position and task are captured now and used later by the confirmation
                // callback.
                final int ind = lv.getCheckedItemPosition();
                if (ind >= 0) {
                    if (aa.getCount() != 0) {
                        final Task seltsk = aa.getItem(ind);
                        if (seltsk != null) {
                            if (seltsk.isProject()) {
                                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().
                                        getString(R.string.delete_use_projects_toast), Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.delete_task)
                                .setMessage(R.string.task_delete_confirm_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The task is removed from the database, then its row by
                                        // position. Clearing choices stops the checked position
                                        // from landing on the task that slides into this slot, and
                                        // the list is then redrawn.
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
            }
        });
        
        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int ind = lv.getCheckedItemPosition();
                if (ind >= 0) {
                    if (aa.getCount() != 0) {
                        final Task seltsk = aa.getItem(ind);
                        // Archiving goes ahead only for done, non-project tasks; for any other
                        // task the button does nothing.
                        if (seltsk.isDone()) {
                            if (seltsk != null && !seltsk.isProject()) {
                            new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.archive)
                            .setMessage(R.string.move_task_to_archive)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The archive flag is saved with updateTask, and the row is
                                    // dropped from this list.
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
                }               
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the current sequence. On OK the new sequence is saved,
                // set on the comparator and applied by re-sorting content in place; Cancel changes
                // nothing.
                SelectSortModesDialogFragment smdf = new SelectSortModesDialogFragment ();
                smdf.setModes(comparator.getCompareSequence());
                smdf.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        SelectSortModesDialogFragment fragm;
                        try {
                            fragm = (SelectSortModesDialogFragment)dialog;
                        }
                        catch (ClassCastException e){
                            throw new ClassCastException("DialogFragment must inherite SelectSortModesDialogFragment");
                        }
    
                        int [] newModes = fragm.getModes();
                        SettingsManager.saveCompareSequenceForMyTasks(getActivity(), newModes);
                        comparator.setCompareSequence(newModes);
                        Collections.sort(content, comparator);
                        aa.notifyDataSetChanged();
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        
                    }});
                smdf.show(getFragmentManager(), "select_sort_sequence_dialog");
            }
        });

        // A long press on a row opens the clone/done popup anchored to that row.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                showPopup(position, view);
                
                return false;
            }
        });
        
        return v;
    }

    /**
     * Item ids: 1 clone, 2 make done, 3 make undone. Only one of 2 or 3 is added, chosen by the
     * task's current isDone.
     */
    private void showPopup (final int pos, View anchor) {
        final Task task = aa.getItem(pos);
        PopupMenu pm = new PopupMenu(getActivity(), anchor);
        
        Menu m = pm.getMenu();
        m.add(1, 1, 0, R.string.clone);
        if (task.isDone()) {
            m.add(1, 3, 0, R.string.make_undone);
        } else {
            m.add(1, 2, 0, R.string.make_done);
        }
        
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                case 1:
                    // The clone gets its id from insertTask and is inserted at the same position,
                    // directly above the original, which moves down one row.
                    Task newTask = (Task) task.clone();
                    newTask.setId(dbAdapter.insertTask(newTask));
                    aa.insert(newTask, pos);
                    break;
                case 2:
                    // Marking done stamps the current time as the done date, and undoing clears
                    // it. Both changes are saved with updateTask.
                    task.setDateDone(new Date());
                    dbAdapter.updateTask(task);
                    break;
                case 3:
                    task.setDateDone(null);
                    dbAdapter.updateTask(task);
                    
                    break;
                }
                // Each case redraws the list without re-sorting, so a changed task keeps its
                // place.
                aa.notifyDataSetChanged();
                
                return false;
            }
        });
        pm.show();
    }
    
    @Override
    public void setDBAdapter(TasksDBAdapter dba) {
        super.setDBAdapter(dba);
        if (comparator == null) {
            comparator = new TaskComparator(SettingsManager.getCompareSequenceForMyTasks(dba.getContext()), 
                    dba.getAllEmployees(), dba.getAllCustomers());
        } else {
            comparator.setCompareSequence(SettingsManager.getCompareSequenceForMyTasks(dba.getContext()));
            comparator.setEmployees(dba.getAllEmployees());
            comparator.setCustomers(dba.getAllCustomers());
        }
        if (content != null && aa != null) {
            content.clear();
            content.addAll(dbAdapter.getMyTasks());
            Collections.sort(content, comparator);
            aa.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        TaskEditDialogFragment fragm;
        try {
            fragm = (TaskEditDialogFragment)dialog;
        }
        catch (ClassCastException e){
            throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
        }
        fragm.applyData();
        Task t = fragm.getTask();
        if (t != null) {
            t.setExpiredAlarmed(false);
            t.setNearestAlarmed(false);
            if (t.getId() < 0) {
                content.add(0, t);
                dbAdapter.insertTask(t);
            } else {
                dbAdapter.updateTask(t);
            }
            aa.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        TaskEditDialogFragment fragm;
        try {
            fragm = (TaskEditDialogFragment)dialog;
        }
        catch (ClassCastException e){
            throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
        }
        Task t = fragm.getTask();
        if (t != null) {
            if (t.getId() >= 0) {
                content.set(content.indexOf(t), dbAdapter.getTask(t.getId()));
                aa.notifyDataSetChanged();
            }
        }
    }
    /**
     * Returns early while the fragment has no activity. With a dbAdapter it syncs the comparator,
     * then loads and sorts the tasks; without one it uses an empty list. A new adapter is always
     * built.
     */
    private void initContent () {
        if (getActivity() == null) return;
        if (dbAdapter !=null) {
            if (comparator == null) {
                comparator = new TaskComparator(SettingsManager.getCompareSequenceForMyTasks(getActivity()), 
                        dbAdapter.getAllEmployees(), dbAdapter.getAllCustomers());
            } else {
                comparator.setCompareSequence(SettingsManager.getCompareSequenceForMyTasks(getActivity()));
                comparator.setEmployees(dbAdapter.getAllEmployees());
                comparator.setCustomers(dbAdapter.getAllCustomers());
            }
            content = dbAdapter.getMyTasks();
            Collections.sort(content, comparator);
        } else {
            content = new ArrayList<Task>();
        }
        // The adapter also gets every human, or an empty list when there is no database.
        aa=new TaskArrayAdapter(getActivity(), R.layout.task_list_item, content,
                dbAdapter!=null?dbAdapter.getAllHumans():new ArrayList<Human>(), dbAdapter);
        if (lv != null) {
            lv.setAdapter(aa);
            aa.notifyDataSetChanged();
            // Linear search for the task's index. For example, if initTaskId matches the third
            // task, initPosition becomes 2 and the list scrolls there; if no task matches, it
            // stays -1 and nothing scrolls.
            if (initTaskId >= 0) {
                int initPosition = -1;
                int currentPosition = 0;
                for (Task t:content) {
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
    
    @Override
    public void refresh() {
        initContent();
    }

    public void setInitTaskId(long _taskId) {
        initTaskId = _taskId;
    }
}
