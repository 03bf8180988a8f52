/*
 * Drives the My tasks tab through its add and edit dialogs, its buttons and its long-press popup,
 * then checks both the rows and the database. A second test stores root project tasks for me and
 * for a person, and checks that edit and delete refuse them with a toast in both task tabs. A
 * third removes the bottom row of four lists and presses every button, so nothing may act on a
 * selection that no longer exists. The static helpers open the database, read row texts, find
 * tasks, fill dialogs and answer popups and confirmations.
 */
package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * My tasks tab: add, edit, done and undone, clone, delete, archive; the helpers serve the other
 * task tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTasksTest {

	@Test
	public void addEditMarkCloneDeleteAndArchiveMyTasks() {
		MainActivity a = Screens.startApp();
		MyTasksSectionFragment tab = Screens.showTab(a, 1);
		ListView lv = (ListView) tab.getView().findViewById(R.id.myListView);
		// Tomorrow at 9:30 keeps the due date in the future. The current seconds stay in due,
		// which is why the check below compares whole minutes.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 1);
		due.set(Calendar.HOUR_OF_DAY, 9);
		due.set(Calendar.MINUTE, 30);

		Screens.click(tab.getView(), R.id.addButton);
		fillTask(a, "call the bank", due, 90);
		Screens.click(tab.getView(), R.id.addButton);
		fillTask(a, "buy paper", null, 0);
		assertEquals(asList("buy paper", "call the bank"), rows(lv));
		TasksDBAdapter db = db();
		Task bank = find(db.getMyTasks(), "call the bank");
		// Dividing by 60000 compares whole minutes: 9:30:41.250 and 9:30:00 give the same count,
		// since the time picker sets only hour and minute.
		assertEquals(due.getTimeInMillis() / 60000, bank.getDateExpires().getTime() / 60000);
		// The 90 alert minutes, given to the pickers as 1 h and 30 min, are stored as 90 * 60000 =
		// 5,400,000 ms.
		assertEquals(90 * 60000L, bank.getAlertTime());

		// Nothing selected: edit, delete and archive do nothing.
		Screens.click(tab.getView(), R.id.editButton);
		Screens.click(tab.getView(), R.id.deleteButton);
		Screens.click(tab.getView(), R.id.archiveButton);
		// No edit fragment and no showing alert show that the three buttons acted on nothing.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("my_task_edit_dialog"));
		assertNull(shownAlert());

		// Edit the second row and tick done in the dialog, through the picker.
		Screens.check(lv, 1);
		Screens.click(tab.getView(), R.id.editButton);
		TaskEditDialogFragment edit = Screens.dialog(a, "my_task_edit_dialog");
		((EditText) view(edit).findViewById(R.id.contentTextEdit)).setText("call the bank at 10");
		// Ticking done opens the date-time picker, whose OK is pressed next to accept its preset
		// moment.
		Screens.click(view(edit), R.id.doneCheckBox);
		pressOk(Screens.dialog(a, "datetime_picker_dialog"));
		pressOk(edit);
		bank = db.getTask(bank.getId());
		assertEquals("call the bank at 10", bank.getContent());
		assertTrue(bank.isDone());
		assertEquals(asList("buy paper", "call the bank at 10"), rows(lv));

		// Cancel drops what was typed, even after a picker took it into the dialog's task.
		Screens.check(lv, 0);
		Screens.click(tab.getView(), R.id.editButton);
		edit = Screens.dialog(a, "my_task_edit_dialog");
		((EditText) view(edit).findViewById(R.id.contentTextEdit)).setText("buy pens");
		// The picker is opened and cancelled, then the edit dialog is cancelled; the stored task
		// and the rows must stay as they were.
		Screens.click(view(edit), R.id.expiresDateTextView);
		Screens.press(Screens.dialog(a, "datetime_picker_dialog").getDialog(), DialogInterface.BUTTON_NEGATIVE);
		Screens.press(edit.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(asList("buy paper", "call the bank at 10"), rows(lv));

		// Long-press menu: done, undone, clone.
		popup(lv, 0, 2);
		assertTrue(find(db.getMyTasks(), "buy paper").isDone());
		popup(lv, 0, 3);
		assertFalse(find(db.getMyTasks(), "buy paper").isDone());
		popup(lv, 0, 1);
		// The clone keeps the same content, so two buy paper rows appear.
		assertEquals(asList("buy paper", "buy paper", "call the bank at 10"), rows(lv));
		assertEquals(3, db.getMyTasks().size());

		// Delete the clone after the confirmation.
		Screens.check(lv, 0);
		Screens.click(tab.getView(), R.id.deleteButton);
		confirm();
		assertEquals(asList("buy paper", "call the bank at 10"), rows(lv));
		assertEquals(2, db.getMyTasks().size());

		// Archive: an undone task is not offered, a done one moves after the confirmation.
		Screens.check(lv, 0);
		Screens.click(tab.getView(), R.id.archiveButton);
		assertNull(shownAlert());
		Screens.check(lv, 1);
		Screens.click(tab.getView(), R.id.archiveButton);
		confirm();
		assertEquals(asList("buy paper"), rows(lv));
		assertEquals(1, db.getArchiveTasks().size());
		assertTrue(db.getTask(bank.getId()).isArchive());
		db.close();
	}

	@Test
	public void projectTasksAreRefusedWithTheirToastsInBothTabs() {
		TasksDBAdapter db = db();
		Task mine = new Task();
		mine.setContent("new office");
		// Stored as a project's root task with no owner; his is stored the same way, but owned by
		// the new person's id.
		db.insertRootProjectTask(mine);
		Task his = new Task();
		his.setContent("new site");
		his.setOwner(db.insertHuman(new Human(-1, "Petr", "Petrov", "")));
		db.insertRootProjectTask(his);
		db.close();
		MainActivity a = Screens.startApp();
		String[] tags = { "my_task_edit_dialog", "people_task_edit_dialog" };
		// Tab 1 is My tasks and tab 2 Tasks for people; tags[tab - 1] is the edit dialog tag each
		// tab would use.
		for (int tab = 1; tab <= 2; tab++) {
			View root = Screens.showTab(a, tab).getView();
			ListView lv = (ListView) root.findViewById(R.id.myListView);
			assertEquals(asList(tab == 1 ? "new office" : "new site"), rows(lv));
			Screens.check(lv, 0);
			Screens.click(root, R.id.editButton);
			assertEquals(a.getString(R.string.edit_use_projects_toast), ShadowToast.getTextOfLatestToast());
			// Only the toast appears; no edit dialog fragment is added.
			assertNull(a.getSupportFragmentManager().findFragmentByTag(tags[tab - 1]));
			Screens.click(root, R.id.deleteButton);
			assertEquals(a.getString(R.string.delete_use_projects_toast), ShadowToast.getTextOfLatestToast());
			assertNull(shownAlert());
		}
	}

	@Test
	public void afterTheBottomRowIsRemovedTheButtonsFindNoRowChecked() {
		TasksDBAdapter db = db();
		long ivan = db.insertHuman(new Human(-1, "Ivan", "Petrov", ""));
		Date now = new Date();
		// For each content this stores a task of mine, one of Ivan's, a third differing only in
		// its last flag, and a repeating template, so each checked list starts with two rows.
		for (String content : new String[] { "first", "second" }) {
			db.insertTask(new Task(-1, -1, now, now, now, content, "", 0, -1, 0, false));
			db.insertTask(new Task(-1, ivan, now, now, now, content, "", 0, -1, 0, false));
			db.insertTask(new Task(-1, -1, now, now, now, content, "", 0, -1, 0, true));
			db.insertRepeatingTask(new RepeatingTask(-1, -1, 0, 0, 0, content, false, 0, 0, 0, 0));
		}
		db.close();
		MainActivity a = Screens.startApp();
		// My tasks removes its bottom row by archiving, and the other lists remove theirs by
		// deleting.
		removeBottomRowThenPressEveryButton(Screens.showTab(a, 1).getView(), R.id.archiveButton);
		removeBottomRowThenPressEveryButton(Screens.showTab(a, 2).getView(), R.id.deleteButton);
		removeBottomRowThenPressEveryButton(Screens.showTab(a, 4).getView(), R.id.deleteButton);
		// The archive screen is built directly; page 1 of its pager holds the list under test.
		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		Screens.idle();
		removeBottomRowThenPressEveryButton(
				Screens.fragment(archive, R.id.pager_archive, 1).getView(), R.id.deleteButton);
	}

	/**
	 * Checks the bottom row, removes it with removeButton and confirms, then clicks every button
	 * the screen has. With a check left pointing past the shortened list, none of them may open an
	 * alert. Buttons the screen lacks are skipped by the null test.
	 */
	private static void removeBottomRowThenPressEveryButton(View root, int removeButton) {
		ListView lv = (ListView) root.findViewById(R.id.myListView);
		int count = lv.getCount();
		Screens.check(lv, count - 1);
		Screens.click(root, removeButton);
		confirm();
		// The list must be one row shorter once the confirmation is accepted.
		assertEquals(count - 1, lv.getCount());
		for (int id : new int[] { R.id.editButton, R.id.deleteButton, R.id.archiveButton }) {
			if (root.findViewById(id) != null) {
				Screens.click(root, id);
			}
		}
		assertNull(shownAlert());
	}

	// ---- helpers shared with the other task tests ----

	static TasksDBAdapter db() {
		// Each call opens a new adapter, which the caller then owns.
		return new TasksDBAdapter(Screens.context()).open();
	}

	/** The content text that each row of a task list shows. */
	static List<String> rows(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built by the adapter with no recycled view, so rows off screen are read
			// too.
			View row = lv.getAdapter().getView(i, null, lv);
			l.add(((TextView) row.findViewById(R.id.contentTextView)).getText().toString());
		}
		return l;
	}

	static Task find(List<Task> tasks, String content) {
		for (Task t : tasks) {
			if (content.equals(t.getContent())) {
				return t;
			}
		}
		// Fails the test, reporting the list size, when no task has exactly that content; when
		// several match, the first is returned.
		throw new AssertionError("no task " + content + " in " + tasks.size());
	}

	static View view(DialogFragment d) {
		// The dialog's decor view is the root from which its fields and buttons are found.
		return d.getDialog().getWindow().getDecorView();
	}

	static void pressOk(DialogFragment d) {
		Screens.press(d.getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Fills the shown task dialog: content, due date through the picker, alert minutes; saves. */
	private static void fillTask(FragmentActivity a, String content, Calendar due, int alertMinutes) {
		TaskEditDialogFragment d = Screens.dialog(a, "my_task_edit_dialog");
		((EditText) view(d).findViewById(R.id.contentTextEdit)).setText(content);
		// A null due leaves the task without a due date, as for buy paper.
		if (due != null) {
			Screens.click(view(d), R.id.expiresDateTextView);
			DialogFragment p = Screens.dialog(a, "datetime_picker_dialog");
			((DatePicker) view(p).findViewById(R.id.datePicker)).updateDate(due.get(Calendar.YEAR),
					due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
			TimePicker tp = (TimePicker) view(p).findViewById(R.id.timePicker);
			tp.setCurrentHour(due.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(due.get(Calendar.MINUTE));
			pressOk(p);
		}
		// alertMinutes is split between the two pickers: 90 gives 1 hour and 30 minutes. A value
		// of 0 leaves the alert unset.
		if (alertMinutes > 0) {
			Screens.click(view(d), R.id.alertTimeTextView);
			DialogFragment p = Screens.dialog(a, "alerttime_selection_dialog");
			((NumberPicker) view(p).findViewById(R.id.hoursPicker)).setValue(alertMinutes / 60);
			((NumberPicker) view(p).findViewById(R.id.minutesPicker)).setValue(alertMinutes % 60);
			pressOk(p);
		}
		pressOk(d);
	}

	/** Long-presses the row and chooses the popup menu item. */
	static void popup(ListView lv, int position, int itemId) {
		View row = lv.getAdapter().getView(position, null, lv);
		// The long-click listener is called directly with a freshly built row, using the position
		// as both position and id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, position);
		menu(itemId);
	}

	/** Chooses the item of the popup menu just shown. */
	static void menu(int itemId) {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// A missing item fails here as an assertion, before a null could reach the listener.
		assertNotNull(pm.getMenu().findItem(itemId));
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(itemId));
		// Idling lets the item's action finish before callers read the list or the database.
		Screens.idle();
	}

	/** Answers yes to the latest confirmation. */
	static void confirm() {
		AlertDialog d = shownAlert();
		// Fails the test when no alert is showing.
		assertNotNull(d);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static AlertDialog shownAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert counts only while it is showing, so one already dismissed reads as
		// none.
		return d != null && d.isShowing() ? d : null;
	}

}
