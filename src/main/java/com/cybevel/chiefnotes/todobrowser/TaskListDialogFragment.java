/*
 * Dialog that lists BrowserEvents and lets the user pick one to edit or several to delete, then
 * reports the choice to a DialogListener. Callers set the event list, mode and listener before the
 * dialog is created, because onCreateDialog reads them. On OK the selection is stored as task ids,
 * and the listener receives this fragment, from which it reads getTaskId or getTaskIds.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.cybevel.chiefnotes.DialogListener;
import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class TaskListDialogFragment extends DialogFragment {
    /**
     * Mode values for setMode. The mode picks the layouts, the message, the list's choice mode and
     * how OK collects the result.
     */
    public final static int EDIT_MODE = 0;
    public final static int DELETE_MODE = 1;
    // Use this instance of the interface to deliver action events
    DialogListener listener;
    ArrayList<BrowserEvent> events;
    ListView lvEvents;
    /**
     * Edit result: the chosen event's task id, or -1 when none was resolved.
     */
    long taskId = -1;
    /**
     * Delete result: task ids of the checked events in ascending position order, or null when none
     * is checked.
     */
    long[] taskIds = null;
    private int mode = EDIT_MODE;

    View dialogView;

    /**
     * Builds the dialog from the current mode. Any mode other than EDIT_MODE picks the delete
     * layouts, and the list given to setEventList becomes the adapter's data.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = inflater.inflate(mode == EDIT_MODE ? R.layout.select_daily_event_edit_dialog : R.layout
                .select_daily_event_delete_dialog, null);

        lvEvents = (ListView) dialogView.findViewById(R.id.selectDailyEventListView);
        // Auxiliary array adapter
        DailyEventsSimpleArrayAdapter aa = new DailyEventsSimpleArrayAdapter(getActivity(), mode == EDIT_MODE ? R.layout
                .daily_event_list_item_edit : R.layout.daily_event_list_item_delete, events);
        lvEvents.setAdapter(aa);

        int messageId = R.string.edit_daily_item_message;
        // Edit allows one checked row and delete allows many. Any other mode keeps the edit
        // message and the list's default choice mode.
        switch (mode) {
            case EDIT_MODE:
                messageId = R.string.edit_daily_item_message;
                lvEvents.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                break;
            case DELETE_MODE:
                messageId = R.string.delete_daily_item_message;
                lvEvents.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                lvEvents.setItemsCanFocus(true);
                break;
        }

        builder
                .setView(dialogView)
                .setMessage(messageId)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // return selected task
                        switch (mode) {
                            case EDIT_MODE:
                                // This is -1 when no row is checked, and the dialog then closes
                                // without notifying the listener.
                                int ind = lvEvents.getCheckedItemPosition();
                                if (ind >= 0) {
                                    DailyEventsSimpleArrayAdapter aa = (DailyEventsSimpleArrayAdapter) lvEvents
                                            .getAdapter();
                                    BrowserEvent selevt = aa.getItem(ind);
                                    if (selevt != null) {
                                        taskId = selevt.getTaskId();
                                    } else {
                                        taskId = -1;
                                    }
                                } else {
                                    return;
                                }
                                break;
                            case DELETE_MODE:
                                // Unchecking a row can leave its position mapped to false, so only
                                // true entries count. For example {0: true, 2: false, 3: true}
                                // yields the task ids of rows 0 and 3.
                                SparseBooleanArray sba = lvEvents.getCheckedItemPositions();
                                ArrayList<Long> ids = new ArrayList<Long>();
                                for (int i = 0; i < sba.size(); i++) {
                                    if (sba.valueAt(i)) {
                                        BrowserEvent curselevt = (BrowserEvent) lvEvents.getAdapter()
                                                .getItem(sba.keyAt(i));
                                        ids.add(curselevt.getTaskId());
                                    }
                                }
                                // With nothing checked, taskIds becomes null but the listener is
                                // still notified.
                                if (ids.size() > 0) {
                                    taskIds = new long[ids.size()];
                                    int j = 0;
                                    for (Long l : ids) {
                                        taskIds[j++] = l;
                                    }
                                } else {
                                    taskIds = null;
                                }
                                break;
                        }

                        // Runs after the result fields are set, so the listener can read them from
                        // the fragment.
                        if (listener != null) {
                            listener.onDialogPositiveClick(TaskListDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; no result is stored or reported.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();

    }

    public void setDialogListener(DialogListener _listener) {
        this.listener = _listener;
    }


    /**
     * The list is handed to the adapter built in onCreateDialog, so set it before the dialog is
     * shown.
     */
    public void setEventList(ArrayList<BrowserEvent> _events) {
        events = _events;
    }

    /**
     * onCreateDialog reads the mode when building the dialog, and the OK handler reads it again
     * when clicked.
     */
    public void setMode(int _mode) {
        mode = _mode;
    }

    public long getTaskId() {
        return taskId;
    }

    public long[] getTaskIds() {
        return taskIds;
    }
}
