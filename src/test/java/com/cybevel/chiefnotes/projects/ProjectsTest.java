/*
 * Drives the projects screen through its UI and then checks both the rendered list and what the
 * database adapter stored. The screen is opened from the main menu, a tap toggles a row's
 * subtasks, a long press opens a popup menu to add a subtask, edit or delete, and the edit dialog
 * saves the result. rows, tap and menu each lay the list out at a fixed size first, so that child
 * views exist and child index equals adapter position. tasks reads every stored project task
 * depth-first from the roots, and stored1 asserts that exactly one task matches a given content.
 */
package com.cybevel.chiefnotes.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cybevel.chiefnotes.MainActivity;
import com.cybevel.chiefnotes.Screens;
import com.cybevel.chiefnotes.Task;
import com.cybevel.chiefnotes.TasksDBAdapter;
import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

	/** Opens the projects screen from the main screen's menu. */
	static ProjectActivity open() {
		MainActivity a = Screens.startApp();
		shadowOf(a).clickMenuItem(R.id.menu_projects);
		Intent i = Screens.nextStarted(a);
		assertEquals(ProjectActivity.class.getName(), i.getComponent().getClassName());
		// Screens.idle runs pending work, so the list has loaded by the time a test reads it.
		ProjectActivity p = Robolectric.buildActivity(ProjectActivity.class, i).setup().get();
		Screens.idle();
		return p;
	}

	static ListView list(ProjectActivity p) {
		ListView lv = (ListView) p.findViewById(R.id.lvProject);
		// A ListView has no child views until it is measured and laid out; the 4000 px height lets
		// every row in these tests be realized.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv;
	}

	/** The rows shown, as "[level]content". */
	static String rows(ProjectActivity p) {
		ListView lv = list(p);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			sb.append(((TextView) v.findViewById(R.id.tvLevel)).getText())
					.append(((TextView) v.findViewById(R.id.contentTextView)).getText()).append(i + 1 < lv.getChildCount() ? "," : "");
		}
		return sb.toString();
	}

	static void tap(ProjectActivity p, int pos) {
		ListView lv = list(p);
		// The row position is also passed as its id.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		Screens.idle();
	}

	/** Long-presses row pos and chooses item (1 add subtask, 2 edit, 3 delete) of its menu. */
	static void menu(ProjectActivity p, int pos, int item) {
		ListView lv = list(p);
		// Calls the long-click listener directly with the row view, so the popup menu is anchored
		// on that row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
		// The most recently shown popup is the one this long press just opened.
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(item));
		Screens.idle();
	}

	static AlertDialog editor(ProjectActivity p) {
		DialogFragment d = Screens.dialog(p, "project_task_edit_dialog");
		return (AlertDialog) d.getDialog();
	}

	/** Types the content into the open editor and saves. */
	static void save(ProjectActivity p, String content) {
		AlertDialog dlg = editor(p);
		// null keeps whatever the editor loaded, which lets a test save only a change to the done
		// state.
		if (content != null) {
			((EditText) dlg.findViewById(R.id.contentTextEdit)).setText(content);
		}
		Screens.press(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	/** Ticks the editor's done box, confirms and takes the date picker's date. */
	static void markDone(ProjectActivity p) {
		// Ticking done shows a confirmation, and accepting it opens the date-time picker, whose
		// preset date is then accepted as shown.
		editor(p).findViewById(R.id.doneCheckBox).performClick();
		Screens.idle();
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		DialogFragment picker = Screens.dialog(p, "datetime_picker_dialog");
		Screens.press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static TasksDBAdapter db() {
		return new TasksDBAdapter(Screens.context()).open();
	}

	static ArrayList<Task> tasks(String content) {
		ArrayList<Task> r = new ArrayList<Task>();
		// Parent -1 yields the root projects, and collect appends each task before its subtasks.
		collect(db(), -1, r);
		if (content != null) {
			// Walking backwards lets remove(i) shift only entries that have already been checked.
			for (int i = r.size() - 1; i >= 0; i--) {
				if (!r.get(i).getContent().equals(content)) r.remove(i);
			}
		}
		return r;
	}

	private static void collect(TasksDBAdapter db, long parent, ArrayList<Task> r) {
		for (Task t : db.getProjectTasksByParent(parent)) {
			r.add(t);
			collect(db, t.getId(), r);
		}
	}

	static Task stored1(String content) {
		ArrayList<Task> r = tasks(content);
		// The content is the failure message, so a miss names the task that was not found exactly
		// once.
		assertEquals(content, 1, r.size());
		return r.get(0);
	}

	@Test
	public void addProjectsAndSubtasksEditMarkDoneUndoneAndDelete() {
		ProjectActivity p = open();
		Screens.click(p.getWindow().getDecorView(), R.id.addButton);
		save(p, "Alpha");
		Screens.click(p.getWindow().getDecorView(), R.id.addButton);
		save(p, "Beta");
		assertEquals("[0]Alpha,[0]Beta", rows(p));
		Task alpha = stored1("Alpha");
		assertTrue(alpha.isRootProject());
		assertEquals(alpha.getId(), alpha.getProjectId());

		// Item 1 on row 0 adds a subtask to Alpha, and that subtask is then saved as "A1".
		menu(p, 0, 1);
		save(p, "A1");
		menu(p, 0, 1);
		save(p, "A2");
		// Alpha is still collapsed, so Beta is at row 1.
		menu(p, 1, 1);
		save(p, "B1");
		tap(p, 0);
		// After Alpha is expanded the rows are Alpha, A1, A2 and Beta, so Beta has moved to row 3.
		tap(p, 3);
		assertEquals("[0]Alpha,[1]A1,[1]A2,[0]Beta,[1]B1", rows(p));
		Task a1 = stored1("A1");
		assertEquals(alpha.getId(), a1.getParentTaskId());
		assertEquals(alpha.getId(), a1.getProjectId());
		assertEquals(stored1("Beta").getId(), stored1("B1").getParentTaskId());

		// Edit acts on the row pressed, not on the row tapped (checked) before
		tap(p, 4);
		// Row 1 is A1, the row that is long-pressed, while B1 at row 4 was the last row tapped.
		menu(p, 1, 2);
		assertEquals("A1", ((EditText) editor(p).findViewById(R.id.contentTextEdit)).getText().toString());
		save(p, "A1 edited");
		assertEquals("[0]Alpha,[1]A1 edited,[1]A2,[0]Beta,[1]B1", rows(p));
		stored1("A1 edited");
		stored1("B1");

		// done on a project spreads to its subtasks, and is saved for each
		menu(p, 0, 2);
		markDone(p);
		// The content stays as loaded, and only the done state is saved.
		save(p, null);
		menu(p, 3, 2);
		markDone(p);
		save(p, null);
		for (String s : new String[] { "Alpha", "A1 edited", "A2", "Beta", "B1" }) {
			assertNotNull(s, stored1(s).getDateDone());
		}

		// undone on a subtask, or a new subtask, clears its project, and is saved for each
		p = open();
		tap(p, 0);
		menu(p, 1, 2);
		// Unticking done goes straight to save here, with no confirmation or picker.
		editor(p).findViewById(R.id.doneCheckBox).performClick();
		save(p, null);
		assertNull(stored1("Alpha").getDateDone());
		assertNull(stored1("A1 edited").getDateDone());
		assertNotNull(stored1("A2").getDateDone());
		// With Alpha expanded, row 3 is Beta.
		menu(p, 3, 1);
		save(p, "B2");
		assertNull(stored1("Beta").getDateDone());
		assertNotNull(stored1("B1").getDateDone());

		// siblings load in the projects' order: undone before done
		p = open();
		tap(p, 0);
		tap(p, 3);
		assertEquals("[0]Alpha,[1]A1 edited,[1]A2,[0]Beta,[1]B2,[1]B1", rows(p));

		// delete, pressed on Alpha while Beta is checked, removes Alpha with its subtasks
		menu(p, 0, 3);
		// The negative button cancels, so all six tasks remain.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(6, tasks(null).size());
		menu(p, 0, 3);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[0]Beta,[1]B2,[1]B1", rows(p));
		// Counts raw rows in the database table itself: 3 is Beta, B2 and B1, so Alpha's subtasks
		// were removed from storage and not just hidden.
		assertEquals(3, DatabaseUtils.queryNumEntries(
				Screens.context().openOrCreateDatabase("tasks.db", 0, null), "tasksTable"));
	}

	@Test
	public void subtaskRowsAreIndentedAndAnOwnerMissingFromThePeopleOpensTheEditor() {
		TasksDBAdapter db = db();
		Task gamma = new Task();
		gamma.setContent("Gamma");
		gamma.setOwner(42); // no such person, as after a contact was deleted
		db.insertRootProjectTask(gamma);
		// The adapter is closed before the activity opens its own connection.
		db.close();
		ProjectActivity p = open();
		menu(p, 0, 1);
		save(p, "G1");
		tap(p, 0);
		assertEquals("[0]Gamma,[1]G1", rows(p));
		ListView lv = list(p);
		// The icon size in pixels; a subtask row is indented by half of it, for example 24 px at
		// density 1.0.
		int icon = Math.round(48 * p.getResources().getDisplayMetrics().density);
		assertEquals(icon / 2, lv.getAdapter().getView(1, null, lv).getPaddingLeft());

		menu(p, 0, 2);
		assertEquals("Gamma", ((EditText) editor(p).findViewById(R.id.contentTextEdit)).getText().toString());
		save(p, "Gamma edited");
		// The owner id that matches no person survives the edit unchanged.
		assertEquals(42, stored1("Gamma edited").getOwner());
	}

	@Test
	public void aStartAfterTheDeadlineIsTakenAsTheDeadline() {
		ProjectActivity p = open();
		Screens.click(p.getWindow().getDecorView(), R.id.addButton);
		AlertDialog dlg = editor(p);
		TextView start = (TextView) dlg.findViewById(R.id.startDateTextView);
		start.performClick();
		DialogFragment picker = Screens.dialog(p, "datetime_picker_dialog");
		Calendar c = Calendar.getInstance();
		// A start ten days ahead; the assertions after it require the deadline field to then show
		// the same text as the start field.
		c.add(Calendar.DAY_OF_MONTH, 10);
		((DatePicker) picker.getDialog().findViewById(R.id.datePicker))
				.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		Screens.press(picker.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(((TextView) dlg.findViewById(R.id.expiresDateTextView)).getText().toString(), start.getText().toString());
		save(p, "Late start");
		Task t = stored1("Late start");
		// The stored start time equals the deadline in milliseconds.
		assertEquals(t.getDateExpires().getTime(), t.getStartTime());
	}
}
