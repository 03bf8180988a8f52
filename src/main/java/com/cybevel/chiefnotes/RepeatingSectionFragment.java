/*
 * Shows the stored repeating-task templates in a list and lets the user add, edit and delete them.
 * onCreateView finds the views and calls initContent, which reads the templates and all people
 * from dbAdapter and wraps the content list in a new RepeatingTaskArrayAdapter. Add and edit open
 * RepeatingTaskEditDialogFragment with this fragment as listener. Its positive click inserts a
 * task whose id is below zero or updates an existing one, then restarts the main screen's timer
 * and rebuilds the list. Delete asks first, then removes the task from the database and from
 * content directly.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

/**
 * Lists the repeating tasks. Every change is stored at once and restarts the main screen's
 * timer, so the templates generate their tasks from the new state.
 */
public class RepeatingSectionFragment extends TabFragment implements DialogListener {

	/**
	 * The adapter is built over this very list, so removing a row from it and calling
	 * notifyDataSetChanged updates the screen without a reload.
	 */
	ArrayList<RepeatingTask> content = null;
	/**
	 * All people, read alongside content, so each row can turn its owner id into a full name.
	 */
	ArrayList<Human> humans = null;
	private ListView lv = null;
	private ArrayAdapter<RepeatingTask> aa = null;
	RepeatingTaskEditDialogFragment editDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.repeating_tasks, null);
		lv = (ListView) v.findViewById(R.id.myListView);
		ImageView addButton = (ImageView) v.findViewById(R.id.addButton);
		ImageView editButton = (ImageView) v.findViewById(R.id.editButton);
		ImageView deleteButton = (ImageView) v.findViewById(R.id.deleteButton);

		// Must follow the findViewById of lv, since initContent attaches its adapter only when lv
		// is set.
		initContent();

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank task has id -1, so Save on it goes to insertRepeatingTask.
				showEditDialog(new RepeatingTask());
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedItemPosition gives -1 when no row is checked, and the count check
				// covers an empty list; either way nothing opens.
				int ind = lv.getCheckedItemPosition();
				if (ind >= 0 && aa.getCount() != 0) {
					// The dialog writes into the task before Save and reports no Cancel, so it
					// edits a copy and the list keeps what is stored. The copy starts now, so the
					// edited template generates from the edit on, not the days before it.
					RepeatingTask rt = aa.getItem(ind);
					RepeatingTask copy = new RepeatingTask(rt.getId(), rt.getOwner(), rt.getMonths(),
							rt.getDaysOfMonth(), rt.getDaysOfWeek(), rt.getContent(), rt.isActive(),
							rt.getDifficulty(), rt.getAlertTime(), rt.getCreateTime(), System.currentTimeMillis());
					showEditDialog(copy);
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index and task are captured now, before the confirmation, and the Yes
				// handler removes exactly that position.
				final int ind = lv.getCheckedItemPosition();
				if (ind >= 0 && aa.getCount() != 0) {
					final RepeatingTask rt = aa.getItem(ind);
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete_task)
					.setMessage(R.string.task_delete_confirm_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dbAdapter.removeRepeatingTask(rt);
							content.remove(ind);
							// Clears the checked position, which would otherwise point at
							// whichever row slid into the removed one's place.
							lv.clearChoices();
							aa.notifyDataSetChanged();
							restartTimer();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				}
			}
		});

		return v;
	}

	private void showEditDialog(RepeatingTask rt) {
		editDialog = new RepeatingTaskEditDialogFragment();
		editDialog.setTask(rt);
		// Templates are owned by employees, as the task tabs offer.
		editDialog.setHumans(dbAdapter.getAllEmployees());
		editDialog.setDialogListener(this);
		editDialog.show(getFragmentManager(), "repeating_task_edit_dialog");
	}

	@Override
	public void setDBAdapter(TasksDBAdapter dba) {
		super.setDBAdapter(dba);
		// Reloads only once a list has been built; earlier, onCreateView's initContent reads
		// through the adapter set here.
		if (content != null && aa != null) {
			initContent();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		RepeatingTaskEditDialogFragment fragm;
		try {
			fragm = (RepeatingTaskEditDialogFragment) dialog;
		} catch (ClassCastException e) {
			throw new ClassCastException("DialogFragment must inherite RepeatingTaskEditDialogFragment");
		}
		RepeatingTask rt = fragm.getTask();
		// A null task from the dialog stores nothing and leaves the timer and list as they are.
		if (rt != null) {
			if (rt.getId() < 0) {
				dbAdapter.insertRepeatingTask(rt);
			} else {
				// The timer may have generated since the list was read, so the stored
				// last_generated is kept.
				for (RepeatingTask stored : dbAdapter.getRepeatingTasks()) {
					if (stored.getId() == rt.getId()) {
						rt.setLastGenerated(stored.getLastGenerated());
					}
				}
				dbAdapter.updateRepeatingTask(rt);
			}
			// Reloading from the database, not patching content, makes the rows show what was
			// actually stored.
			restartTimer();
			initContent();
		}
	}

	/**
	 * Nothing to undo: edits went into a copy or into an unstored blank task, and both are
	 * dropped.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) { }

	/**
	 * Only a MainActivity host has the timer; under any other host the call does nothing.
	 */
	private void restartTimer() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).restartInnerTimer();
		}
	}

	private void initContent() {
		// The adapter needs the activity as its context, so a detached fragment keeps its old
		// lists.
		if (getActivity() == null) return;
		if (dbAdapter != null) {
			content = dbAdapter.getRepeatingTasks();
			humans = dbAdapter.getAllHumans();
		} else {
			// Without a database the list shows empty rather than staying null.
			content = new ArrayList<RepeatingTask>();
			humans = new ArrayList<Human>();
		}
		aa = new RepeatingTaskArrayAdapter();
		// lv is null when refresh comes before onCreateView; the adapter is then built but not
		// shown.
		if (lv != null) {
			lv.setAdapter(aa);
		}
	}

	@Override
	public void refresh() {
		initContent();
	}

	/**
	 * One row a template: its state icon, content, owner, masks and times.
	 */
	private class RepeatingTaskArrayAdapter extends ArrayAdapter<RepeatingTask> {

		RepeatingTaskArrayAdapter() {
			super(getActivity(), R.layout.reptask_list_item, content);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one, and inflates a new one only
			// otherwise.
			View row = (convertView != null) ? convertView
					: View.inflate(getContext(), R.layout.reptask_list_item, null);
			RepeatingTask rt = getItem(position);
			// Even positions get odd_background and odd positions get even_background, so position
			// 0, the first row, takes odd_background.
			row.setBackgroundResource((position % 2 == 0) ? R.color.odd_background
					: R.color.even_background);
			((ImageView) row.findViewById(R.id.taskIcon)).setImageResource(
					rt.isActive() ? R.drawable.ic_repeating : R.drawable.ic_norepeating);
			// Owner ids with no matching person, such as -1 for the user, show the string for you.
			String owner = getString(R.string.you);
			for (Human h : humans) {
				if (h.getId() == rt.getOwner()) {
					// Name parts are joined in surname, name, lastname order with single spaces.
					owner = h.getSurname() + " " + h.getName() + " " + h.getLastname();
				}
			}
			setText(row, R.id.contentTextView, rt.getContent());
			setText(row, R.id.ownerTextView, getString(R.string.owner_) + " " + owner);
			setText(row, R.id.monthsTextView, getString(R.string.months_) + " "
					+ Utils.monthsBitsToNames(getContext(), rt.getMonths()).trim());
			setText(row, R.id.daysOfMonthTextView, getString(R.string.dates_) + " "
					+ Utils.daysOfMonthBitsToNames(getContext(), rt.getDaysOfMonth()));
			setText(row, R.id.daysOfWeekTextView, getString(R.string.week_) + " "
					+ Utils.daysOfWeekBitsToNames(getContext(), rt.getDaysOfWeek()));
			setText(row, R.id.createTimeTextView, getString(R.string.created_) + " "
					+ Utils.millisToDHM(getContext(), rt.getCreateTime()));
			setText(row, R.id.alertTimeTextView, getString(R.string.alert_) + " "
					+ Utils.millisToDHM(getContext(), rt.getAlertTime()));
			return row;
		}

		private void setText(View row, int id, String text) {
			((TextView) row.findViewById(id)).setText(text);
		}
	}
}
