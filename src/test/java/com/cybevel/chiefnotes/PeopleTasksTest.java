/*
 * Robolectric tests of the people-tasks tab, shown as tab 2 of MainActivity, and of how its rows
 * and the archive's rows show a task's owner and customer. Each test first calls people(), which
 * writes an employee and a customer straight into the database and keeps their ids in petrov and
 * acme. The tests then drive the add and edit dialogs through the Screens helpers and the static
 * helpers of MyTasksTest. They check both what TasksDBAdapter stores and what the list adapter
 * renders. RepeatingTabTest also calls people() on a fresh instance, only for the two stored
 * people.
 */
package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static com.cybevel.chiefnotes.MyTasksTest.confirm;
import static com.cybevel.chiefnotes.MyTasksTest.find;
import static com.cybevel.chiefnotes.MyTasksTest.popup;
import static com.cybevel.chiefnotes.MyTasksTest.pressOk;
import static com.cybevel.chiefnotes.MyTasksTest.rows;
import static com.cybevel.chiefnotes.MyTasksTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PeopleTasksTest {

	/**
	 * Ids returned by insertHuman in people(); they stay zero until people() has run, so each test
	 * calls it first.
	 */
	private long petrov, acme;

	/** An employee, Petrov, and a customer, Acme. */
	void people() {
		TasksDBAdapter db = MyTasksTest.db();
		petrov = db.insertHuman(new Human(-1, "Petr", "Petrov", "P."));
		Human customer = new Human(-1, "Ltd", "Acme", "");
		// The role element set to DATA_ROLE_CUSTOMER is all that marks Acme as a customer; Petrov
		// gets none, so row 0 of the owner picker is Petrov and row 0 of the customer picker is
		// Acme.
		Human.MetaDataElement role = new Human.MetaDataElement(Human.DATATYPE_ROLE);
		role.setNumValue(Human.DATA_ROLE_CUSTOMER);
		ArrayList<Human.MetaDataElement> meta = new ArrayList<Human.MetaDataElement>();
		meta.add(role);
		customer.setMetaData(meta);
		acme = db.insertHuman(customer);
		// The adapter is closed here; the tests open their own through MyTasksTest.db() when they
		// read back.
		db.close();
	}

	/** Chooses the person at row in the selection dialog opened by a click on the view id. */
	private static void choose(MainActivity a, DialogFragment edit, int id, String tag, int row) {
		Screens.click(view(edit), id);
		DialogFragment hs = Screens.dialog(a, tag);
		// A negative row checks nothing, so OK is pressed with no selection.
		if (row >= 0) {
			Screens.check((ListView) view(hs).findViewById(R.id.selectHumanListView), row);
		}
		pressOk(hs);
	}

	@Test
	public void giveTasksToAPersonWithACustomerEditMarkCloneDeleteArchive() {
		people();
		MainActivity a = Screens.startApp();
		PeopleTasksSectionFragment tab = Screens.showTab(a, 2);
		ListView lv = (ListView) tab.getView().findViewById(R.id.myListView);

		// Both tasks get the same owner and customer and differ only in content, which find() and
		// rows() use to tell them apart.
		for (String content : new String[] { "report", "invoice" }) {
			Screens.click(tab.getView(), R.id.addButton);
			TaskEditDialogFragment d = Screens.dialog(a, "people_task_edit_dialog");
			((EditText) view(d).findViewById(R.id.contentTextEdit)).setText(content);
			// OK with nobody selected leaves the owner as it was.
			choose(a, d, R.id.ownerTextView, "human_selection_dialog", -1);
			assertEquals(a.getString(R.string.you), text(view(d), R.id.ownerTextView));
			choose(a, d, R.id.ownerTextView, "human_selection_dialog", 0);
			// Human(-1, "Petr", "Petrov", "P.") is shown surname first: "Petrov Petr P.".
			assertEquals("Petrov Petr P.", text(view(d), R.id.ownerTextView));
			choose(a, d, R.id.customerTextView, "customer_selection_dialog", 0);
			// Acme's third name part is empty, which leaves the trailing space in "Acme Ltd ".
			assertEquals("Acme Ltd ", text(view(d), R.id.customerTextView));
			pressOk(d);
		}
		TasksDBAdapter db = MyTasksTest.db();
		// Tasks owned by someone other than the user land in the people tasks, and none land in my
		// tasks.
		assertEquals(2, db.getPeopleTasks().size());
		assertTrue(db.getMyTasks().isEmpty());
		Task report = find(db.getPeopleTasks(), "report");
		assertEquals(petrov, report.getOwner());
		assertEquals(acme, report.getCustomerId());
		// The list shows "invoice" above "report", so "report" is row 1 in the steps below.
		assertEquals(asList("invoice", "report"), rows(lv));
		View row = lv.getAdapter().getView(1, null, lv);
		// Each row puts the owner label and two spaces before the name.
		assertEquals(a.getString(R.string.owner) + "  Petrov Petr P.", text(row, R.id.ownerTextView));
		assertEquals(a.getString(R.string.role_customer) + "  Acme Ltd ", text(row, R.id.customerTextView));

		// Edit: the customer is cleared.
		Screens.check(lv, 1);
		Screens.click(tab.getView(), R.id.editButton);
		TaskEditDialogFragment d = Screens.dialog(a, "people_task_edit_dialog");
		((EditText) view(d).findViewById(R.id.contentTextEdit)).setText("monthly report");
		// Clearing the customer stores -1, checked below alongside the unchanged owner.
		Screens.click(view(d), R.id.clearCustomerButton);
		pressOk(d);
		report = db.getTask(report.getId());
		assertEquals("monthly report", report.getContent());
		assertEquals(-1, report.getCustomerId());
		assertEquals(petrov, report.getOwner());

		// As the assertion after it shows, item 2 of row 1's popup marks "monthly report" done.
		popup(lv, 1, 2);
		assertTrue(db.getTask(report.getId()).isDone());
		// Item 1 of row 0's popup clones "invoice": three rows, two of them "invoice".
		popup(lv, 0, 1);
		assertEquals(asList("invoice", "invoice", "monthly report"), rows(lv));
		assertEquals(3, db.getPeopleTasks().size());
		// Deleting row 0 removes one "invoice" and leaves ["invoice", "monthly report"], so row 1
		// is the report that is archived next.
		Screens.check(lv, 0);
		Screens.click(tab.getView(), R.id.deleteButton);
		confirm();
		Screens.check(lv, 1);
		Screens.click(tab.getView(), R.id.archiveButton);
		confirm();
		assertEquals(asList("invoice"), rows(lv));
		// The archived report drops out of the people tasks but is still stored, flagged as
		// archive.
		assertEquals(1, db.getPeopleTasks().size());
		assertTrue(db.getTask(report.getId()).isArchive());
		db.close();
	}

	@Test
	public void hiddenCustomerFieldIsLeftOutOfTheDialogAndTheRows() {
		people();
		// The hidden customer field is written to the default preferences before the app starts.
		PreferenceManager.getDefaultSharedPreferences(Screens.context()).edit()
				.putBoolean(SettingsManager.TASK_FIELD_CUSTOMER, false).commit();
		MainActivity a = Screens.startApp();
		PeopleTasksSectionFragment tab = Screens.showTab(a, 2);
		Screens.click(tab.getView(), R.id.addButton);
		TaskEditDialogFragment d = Screens.dialog(a, "people_task_edit_dialog");
		// With the field hidden, the customer layout is absent from the dialog, not just empty.
		assertNull(view(d).findViewById(R.id.customerLayout));
		((EditText) view(d).findViewById(R.id.contentTextEdit)).setText("contract");
		// Here the owner picker is opened from ownerLayout rather than from ownerTextView.
		choose(a, d, R.id.ownerLayout, "human_selection_dialog", 0);
		pressOk(d);
		ListView lv = (ListView) tab.getView().findViewById(R.id.myListView);
		assertEquals(asList("contract"), rows(lv));
		assertNull(lv.getAdapter().getView(0, null, lv).findViewById(R.id.customerTextView));
		TasksDBAdapter db = MyTasksTest.db();
		assertEquals(petrov, find(db.getPeopleTasks(), "contract").getOwner());
		// No customer was chosen, so the stored id stays -1.
		assertEquals(-1, find(db.getPeopleTasks(), "contract").getCustomerId());
		db.close();
	}

	@Test
	public void aReusedRowDropsTheRedOfAMissingOwnerOrCustomer() {
		people();
		TasksDBAdapter db = MyTasksTest.db();
		Date now = new Date();
		// Acme is no employee and Petrov no customer, so that row shows both as a red "none".
		Task lost = new Task(-1, acme, now, now, now, "lost", "", 0, -1, 0, true);
		// The "lost" task is owned by Acme, with Petrov as its customer; "mine" below has owner -1
		// and no customer.
		lost.setCustomer(petrov);
		db.insertTask(lost);
		db.insertTask(new Task(-1, -1, now, now, now, "mine", "", 0, -1, 0, true));
		db.close();
		// The archive screen is built directly; page 1 of its pager lists both inserted tasks.
		ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
		Screens.idle();
		ListView lv = (ListView) Screens.fragment(archive, R.id.pager_archive, 1).getView().findViewById(R.id.myListView);
		int lostRow = rows(lv).indexOf("lost"), mineRow = rows(lv).indexOf("mine");
		int[] ids = { R.id.ownerTextView, R.id.customerTextView };
		// A null convertView makes the adapter inflate a fresh row, which shows both fields in
		// red.
		View row = lv.getAdapter().getView(lostRow, null, lv);
		for (int id : ids) {
			assertEquals(Color.RED, ((TextView) row.findViewById(id)).getCurrentTextColor());
		}
		// fresh is the reference look of the "mine" row; the lost row's view is then passed back
		// as convertView, so the colours only match if the adapter resets them on a reused view.
		View fresh = lv.getAdapter().getView(mineRow, null, lv);
		row = lv.getAdapter().getView(mineRow, row, lv);
		for (int id : ids) {
			assertEquals(((TextView) fresh.findViewById(id)).getCurrentTextColor(),
					((TextView) row.findViewById(id)).getCurrentTextColor());
		}
	}

	/**
	 * Reads the text of the TextView with this id under root.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
