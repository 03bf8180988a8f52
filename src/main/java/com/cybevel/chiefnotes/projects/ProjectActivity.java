/*
 * Shows project tasks as a tree of nodes in a ListView and lets the user add root tasks, add
 * subtasks, edit tasks and delete them. A NodeManager built over the open TasksDBAdapter supplies
 * the flat list of rows to show, and after every change the adapter is cleared and refilled from
 * nm.nodeListForView(). Adding and editing go through ProjectTaskEditDialogFragment, whose
 * positive click calls applyData() and then either inserts or updates the node's task. The alarm
 * is stopped and all notifications cancelled in onStart, onRestart and onResume, and the alarm is
 * started again in onPause.
 */
package com.cybevel.chiefnotes.projects;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cybevel.chiefnotes.AlarmController;
import com.cybevel.chiefnotes.DialogListener;
import com.cybevel.chiefnotes.Human;
import com.cybevel.chiefnotes.SettingsManager;
import com.cybevel.chiefnotes.Task;
import com.cybevel.chiefnotes.TasksDBAdapter;
import com.cybevel.chiefnotes.Utils;
import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the DialogListener for root-task creation and for edits; subtask creation uses its own
 * listener so it can attach the node to its parent.
 */
public class ProjectActivity extends FragmentActivity implements DialogListener {
	private ListView lv;
	private TasksDBAdapter dbAdapter;
	/**
	 * Replaced by a fresh NodeManager after a root task is inserted; otherwise the same instance
	 * is changed through updateNode and removeNode, so the list always reflects this object.
	 */
	private NodeManager nm;

	private ImageView addButton;
	private ImageView planButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it.
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);

		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		setContentView(R.layout.activity_project);

		// Opened once here and closed in onDestroy; every handler below assumes the connection is
		// open.
		dbAdapter = new TasksDBAdapter(this);
		dbAdapter.open();

		nm = new NodeManager(dbAdapter);

		addButton = (ImageView) findViewById(R.id.addButton);
		planButton = (ImageView) findViewById(R.id.planButton);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectTaskEditDialogFragment taskEditDialog = new ProjectTaskEditDialogFragment();
				Date defExpires = new Date();
				// Default deadline: one day from now
				defExpires.setTime(defExpires.getTime() + 86400000L);
				// An id of -1 marks the task as not yet stored, which is what
				// onDialogPositiveClick checks to choose insert over update; a null parent and
				// level 0 make it a root node.
				Task newTask = new Task(-1L, -1L, new Date(), defExpires, null,
						"", "", 0, -1L, 0L, false);
				taskEditDialog.setNode(new Node(newTask, null, 0));
				if (dbAdapter != null) {
					taskEditDialog.setHumans(dbAdapter.getAllHumans());
				}
				taskEditDialog.setDialogListener(ProjectActivity.this);
				taskEditDialog.show(getSupportFragmentManager(), "project_task_edit_dialog");
			}
		});

		planButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ProjectActivity.this,PlanActivity.class));
			}
		});

		lv = (ListView) findViewById(R.id.lvProject);
		final NodeAdapter adapter = new NodeAdapter(this, R.layout.task_project_item,
				nm.nodeListForView(), dbAdapter.getAllHumans(), dbAdapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The node's state changes, so the whole list is rebuilt from nm rather than
				// patched in place.
				Node n = (Node) parent.getItemAtPosition(position);
				n.toggle();

				adapter.clear();
				adapter.addAll(nm.nodeListForView());
				adapter.notifyDataSetChanged();
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showPopup(position, view);
				// The long click is consumed, so no item click toggles the node and rebuilds the list.
				return true;
			}
		});
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		ProjectTaskEditDialogFragment fragm;

		try {
			// The cast fails fast with a clearer message if a different fragment type reports
			// back.
			fragm = (ProjectTaskEditDialogFragment) dialog;
		} catch (ClassCastException e) {
			throw new ClassCastException("DialogFragment must inherite ProjectTaskEditDialogFragment");
		}

		// Called before the node is read, so the task holds what the user entered in the dialog.
		fragm.applyData();

		Node n = fragm.getNode();
		if (n != null) {
			// A root node has no parent to hang on, so after inserting it the manager is rebuilt
			// from the database to pick it up.
			if (n.getTask().getId() < 0) {
				// If new task added to data base
				dbAdapter.insertRootProjectTask(n.getTask());
				nm = new NodeManager(dbAdapter);
			} else {
				// Existing tasks are kept in the current manager and only updated.
				nm.updateNode(n);
			}

			NodeAdapter adapter = (NodeAdapter) lv.getAdapter();
			adapter.clear();
			adapter.addAll(nm.nodeListForView());
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	/**
	 * position is captured when the popup opens and used when an item is chosen; all three menu
	 * items share group 1 with ids 1 to 3, matched by the switch below.
	 */
	private void showPopup(final int position, View anchor) {
		PopupMenu pm = new PopupMenu(this, anchor);
		Menu menu = pm.getMenu();

		menu.add(1, 1, 0, R.string.add_subtask);
		menu.add(1, 2, 0, R.string.edit_this_task);
		menu.add(1, 3, 0, R.string.delete_task_and_subtasks);



		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
				case 1:	// New subtask
					final NodeAdapter adapter = (NodeAdapter) lv.getAdapter();
					// The long-pressed row becomes the parent of the new subtask.
					final Node parentNode = adapter.getItem(position);
					final ProjectTaskEditDialogFragment taskEditDialog = new ProjectTaskEditDialogFragment();
					Date defExpires = new Date();
					defExpires.setTime(defExpires.getTime() + 86400000L);
					// The default constructor is used and only the deadline is set, one day ahead
					// as for root tasks.
					Task newTask = new Task();
					newTask.setDateExpires(defExpires);
					// The child sits one level below its parent, e.g. a parent at level 2 gives a
					// subtask at level 3.
					Node newNode = new Node(newTask, parentNode, parentNode.getLevel() + 1);
					taskEditDialog.setNode(newNode);
					if (dbAdapter != null) {
						taskEditDialog.setHumans(dbAdapter.getAllHumans());
					}
					// A separate listener is used because the parent node must be known here to
					// attach the new child.
					taskEditDialog.setDialogListener(new DialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							ProjectTaskEditDialogFragment fragm;
							try {
								fragm = (ProjectTaskEditDialogFragment) dialog;
							} catch (ClassCastException e) {
								throw new ClassCastException("DialogFragment must inherite ProjectTaskEditDialogFragment");
							}

							fragm.applyData();
							Node n = fragm.getNode();
							if (n != null) {
								if (n.getTask().getId() < 0) {
									// If new task added to data base
									parentNode.addChild(n);
									dbAdapter.insertTask(n.getTask());
								}
								// saves also the ancestors that a new undone subtask makes undone
								nm.updateNode(n);
								adapter.clear();
								adapter.addAll(nm.nodeListForView());
								adapter.notifyDataSetChanged();
							}
						}
						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {}
					});
					taskEditDialog.show(getSupportFragmentManager(), "project_task_edit_dialog");
					break;
				case 2:	// Edit task
					// Edit and delete act on the long-pressed row, as case 1 does.
					int checkedPos = position;
					// Guards against a negative position and an empty list before reading the row.
					if (checkedPos >= 0 && lv.getAdapter().getCount() != 0) {
						Node editedNode = (Node) lv.getAdapter().getItem(checkedPos);
						if (editedNode != null) {
							ProjectTaskEditDialogFragment editDialog = new ProjectTaskEditDialogFragment();
							editDialog.setNode(editedNode);
							if (dbAdapter != null) {
								editDialog.setHumans(dbAdapter.getAllHumans());
							}
							editDialog.setDialogListener(ProjectActivity.this);
							editDialog.show(getSupportFragmentManager(), "project_task_edit_dialog");
						}
					}
					break;
				case 3:	// Delete task
					checkedPos = position;
					if (checkedPos >= 0 && lv.getAdapter().getCount() != 0) {
						final Node remNode = (Node) lv.getAdapter().getItem(checkedPos);
						if (remNode != null) {
							// Removal only happens after the user confirms in this alert; choosing
							// no closes it without changes.
							new AlertDialog.Builder(ProjectActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.delete_task)
							.setMessage(R.string.task_delete_confirm_message)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									nm.removeNode(remNode);
									NodeAdapter adapter = (NodeAdapter) lv.getAdapter();
									adapter.clear();
									adapter.addAll(nm.nodeListForView());
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.no, null).show();
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		pm.show();
	}

	// Adapter for ListView of nodes
	private class NodeAdapter extends ArrayAdapter<Node> {
		private int resource;
		private List<Human> humans;

		/**
		 * These defaults are replaced in the constructor from the settings, read once, so a
		 * settings change shows only in a newly built adapter.
		 */
		boolean	isTaskFieldCreatedEnabled 	= true;
		boolean	isTaskFieldPriorityEnabled 	= true;
		boolean isTaskFieldCommentEnabled 	= true;

		public NodeAdapter(Context context, int textViewResourceId, List<Node> objects, 
				List<Human> _humans, TasksDBAdapter _dbAdapter) {
			super(context, textViewResourceId, objects);
			resource = textViewResourceId;
			humans = _humans;

			isTaskFieldPriorityEnabled 	= SettingsManager.isTaskFieldEnabled(context, SettingsManager.TASK_FIELD_PRIORITY);
			isTaskFieldCreatedEnabled 	= SettingsManager.isTaskFieldEnabled(context, SettingsManager.TASK_FIELD_CREATED);
			isTaskFieldCommentEnabled 	= SettingsManager.isTaskFieldEnabled(context, SettingsManager.TASK_FIELD_COMMENT);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String		content;
			String		comment;
			Human		ownerHuman;
			String		owner;
			String		created;
			String		begins;
			String		expires;
			String		done;
			int			bgRes;
			Date		dCreated;
			Date		dBegins;
			Date		dExpires;
			Date		dDone;

			// Formats dates as day-month-year with 24-hour time in the device locale.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

			Node n = getItem(position);
			Task t = n.getTask();

			// Concatenating with an empty string turns a null content or comment into the text
			// "null".
			content = "" + t.getContent();
			comment = "" + t.getComment();

			owner = "" + getContext().getString(R.string.owner) + "  ";

			dCreated = t.getDateCreated();
			created = "" + getContext().getString(R.string.created) + "  ";
			if (dCreated != null) {
				created += df.format(dCreated);
			}

			// The start time is a millisecond count wrapped in a Date, so a value of 0 formats as
			// the epoch in the default time zone.
			dBegins = new Date(t.getStartTime());
			begins = "" + getContext().getString(R.string.start_date) + "  ";
			if (dBegins != null) {
				begins += df.format(dBegins);
			}

			dExpires = t.getDateExpires();
			expires = "" + getContext().getString(R.string.expires) + "  ";
			if (dExpires != null) {
				expires += df.format(dExpires);
			}

			dDone = t.getDateDone();
			done = "" + getContext().getString(R.string.done) + "  ";
			// A task with no done date shows the "no" string instead.
			if (dDone != null) {
				done += df.format(dDone);
			} else {
				done += getContext().getString(R.string.no);
			}

			LinearLayout newView;

			// A recycled row is reused as is; only a missing one is inflated.
			if (convertView == null) {
				// Set view layout from resource
				newView = (LinearLayout) View.inflate(getContext(), resource, null);
			} else {
				newView = (LinearLayout) convertView;
			}

			// Rows alternate colours: position 0 takes odd_background, position 1 even_background,
			// and so on.
			if (position % 2 == 0) {
				bgRes = R.color.odd_background;
			} else {
				bgRes = R.color.even_background;
			}
			newView.setBackgroundResource(bgRes);

			LinearLayout llProjectTaskContent = (LinearLayout) newView.findViewById(R.id.llProjectTaskContent);

			// Set content of task to TextView widget
			// and task properties to other TextViews
			TextView contentTextView = (TextView) newView
					.findViewById(R.id.contentTextView);
			contentTextView.setText(content);

			TextView ownerTextView = (TextView) newView.findViewById(R.id.ownerTextView);
			RatingBar rb = (RatingBar) newView.findViewById(R.id.difficultyRatingBar);
			// A disabled field's view is removed from the row layout rather than hidden.
			if (isTaskFieldPriorityEnabled) {
				rb.setRating(t.getDifficulty());
			} else {
				llProjectTaskContent.removeView(rb);
			}
			long ownerId = t.getOwner();
			// A negative owner id means the task belongs to the user; otherwise the name is looked
			// up, and an unknown id leaves only the label.
			if (ownerId < 0) {
				owner += getContext().getString(R.string.you);
			} else {
				ownerHuman = findHumanById(ownerId);
				if (ownerHuman != null) {
					// Shown as surname, name, lastname separated by spaces.
					owner += ownerHuman.getSurname() + " " + ownerHuman.getName() + " " + ownerHuman.getLastname();
				}
			}
			ownerTextView.setText(owner);
			
			TextView commentTextView = (TextView) newView.findViewById(R.id.commentTextView);
			if (isTaskFieldCommentEnabled) {
				commentTextView.setText(comment);
			} else {
				llProjectTaskContent.removeView(commentTextView);
			}

			TextView createdTextView = (TextView) newView.findViewById(R.id.createdTextView);
			if (isTaskFieldCreatedEnabled) {
				createdTextView.setText(created);
			} else {
				llProjectTaskContent.removeView(createdTextView);
			}

			TextView beginsTextView = (TextView) newView.findViewById(R.id.beginsTextView);
			beginsTextView.setText(begins);
			
			TextView expiresTextView = (TextView) newView.findViewById(R.id.expiresTextView);
			expiresTextView.setText(expires);
			
			TextView doneTextView = (TextView) newView.findViewById(R.id.doneTextView);
			doneTextView.setText(done);
			
			// Show nesting level of the node
			TextView levelTextView = (TextView) newView.findViewById(R.id.tvLevel);
			levelTextView.setText("["+n.getLevel()+"]");

			ImageView iv = (ImageView) newView.findViewById(R.id.taskIcon);

			// Indent the row according to the nesting level
			int pTop = newView.getPaddingTop();
			int pBottom = newView.getPaddingBottom();
			int pRight = newView.getPaddingRight();
			// Left padding is half the icon width per nesting level, with integer division first.
			// A 48 px icon at level 2 gives 48 / 2 * 2 = 96 px, and a 47 px icon gives 23 * 2 = 46
			// px. The width comes from the icon's layout, as a row not yet measured has width 0.
			newView.setPadding(iv.getLayoutParams().width / 2 * n.getLevel(), pTop, pRight, pBottom);

			iv.setImageResource(Utils.getIconResource(n));

			return newView;
		}

		/**
		 * Linear search over the humans list captured when the adapter was built; returns the
		 * first match, or null when none has the id.
		 */
		private Human findHumanById(long id) {
			Human result = null;
			for (Human hum : humans) {
				if (hum.getId() == id) {
					result = hum;
					break;
				}
			}
			return result;
		}
	}

	@Override
	protected void onResume() {
		// Alarm is stopped and notifications cleared each time the screen comes back to the front.
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The alarm is restarted when the screen leaves the foreground, so reminders can fire
		// while it is not shown.
		AlarmController.startAlarm(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the connection opened in onCreate; the adapter must not be used after this.
		dbAdapter.close();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onRestart();
	}
}
