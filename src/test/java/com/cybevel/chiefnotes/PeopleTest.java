/*
 * Robolectric tests of the People tab, page 3 of MainActivity's pager. They cover adding people
 * with contact fields up to the free edition's limit of five, editing and deleting the selected
 * person, keeping the selection when a person is added, and the icon each row shows for the state
 * of that person's tasks. addPerson drives the editor and its contact-type picker, and list lays
 * out the ExpandableListView so its rows exist as child views. row reads a laid-out child, while
 * db and task write fixtures that a restarted activity then shows.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * One hour in milliseconds, used for task times relative to now.
	 */
	static final long HOUR = 3600000L;

	/** Adds a person through the People tab's add button and its editor, with a field of the metaRadio type a value; metaRadio 0 adds no contact. */
	static void addPerson(MainActivity a, String surname, String name, boolean customer, int metaRadio, String... values) {
		PeopleSectionFragment f = Screens.fragment(a, R.id.pager, 3);
		Screens.click(f.getView(), R.id.addButton);
		DialogFragment d = Screens.dialog(a, "human_edit_dialog");
		// The text fields get the given surname and name, a fixed "L" as the third part and "note
		// " plus the name; index 1 of the role spinner means customer.
		AlertDialog dlg = (AlertDialog) d.getDialog();
		((EditText) dlg.findViewById(R.id.surnameTextEdit)).setText(surname);
		((EditText) dlg.findViewById(R.id.nameTextEdit)).setText(name);
		((EditText) dlg.findViewById(R.id.lastnameTextEdit)).setText("L");
		((EditText) dlg.findViewById(R.id.noteTextEdit)).setText("note " + name);
		((Spinner) dlg.findViewById(R.id.roleSpinner)).setSelection(customer ? 1 : 0);
		// metaRadio 0 skips the loop, which is why callers can pass a null values array.
		if (metaRadio != 0) {
			LinearLayout ll = (LinearLayout) dlg.findViewById(R.id.llHumanEdit);
			// The last child of llHumanEdit is taken as the button that adds a contact field.
			View plus = ll.getChildAt(ll.getChildCount() - 1);
			for (int i = 0; i < values.length; i++) {
				plus.performClick();
				Screens.idle();
				// The type picker is a child fragment of the editor, so it is looked up in the
				// editor's child fragment manager.
				DialogFragment md = (DialogFragment) d.getChildFragmentManager().findFragmentByTag("meta_select_dialog");
				((RadioButton) md.getDialog().findViewById(metaRadio)).setChecked(true);
				Screens.press(md.getDialog(), DialogInterface.BUTTON_POSITIVE);
				// The block for the chosen type is then the last child of the layout; values of
				// one type share it, so value i goes into its child i + 1.
				MetaDataLayout block = (MetaDataLayout) ll.getChildAt(ll.getChildCount() - 1);
				((EditText) block.getChildAt(i + 1)).setText(values[i]);
			}
		}
		// OK saves; nothing is asserted here, and callers check the database or the list.
		Screens.press(dlg, DialogInterface.BUTTON_POSITIVE);
	}

	static ExpandableListView list(MainActivity a) {
		PeopleSectionFragment f = Screens.fragment(a, R.id.pager, 3);
		ExpandableListView lv = (ExpandableListView) f.getView().findViewById(R.id.myListView);
		// Without measure and layout the list has no child views, so getChildAt in row() and in
		// the tests would return null; 480 by 2000 pixels is room for every row these tests add.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	static String row(ExpandableListView lv, int pos) {
		// pos is a child index of the laid-out list, so this only works after list().
		return ((TextView) lv.getChildAt(pos).findViewById(R.id.fioTextView)).getText().toString();
	}

	static TasksDBAdapter db() {
		// Opens a new adapter on each call.
		return new TasksDBAdapter(Screens.context()).open();
	}

	static Task task(long owner, String content, long expiresIn, Date done) {
		long now = System.currentTimeMillis();
		// The task was created an hour ago and expires expiresIn from now; a negative expiresIn
		// makes it overdue, and a null done leaves it open.
		return new Task(-1, owner, new Date(now - HOUR), new Date(now + expiresIn), done, content, "", 1, -1, 0, false);
	}

	@Test
	public void addPeopleWithContactsUntilTheFreeLimit() {
		MainActivity a = Screens.startApp();
		Screens.showTab(a, 3);
		addPerson(a, "Brown", "Bob", false, R.id.metaWorkEmail, "bob@example.com");
		addPerson(a, "Adams", "Ann", true, R.id.metaMobileTel, "555-1234");

		ExpandableListView lv = list(a);
		assertEquals(2, lv.getCount());
		ArrayList<Human> people = db().getAllHumans();
		assertEquals(2, people.size());
		// getAllHumans returns Ann before Bob, though Bob was added first.
		Human ann = people.get(0), bob = people.get(1);
		// toString joins the surname, the name and the "L" that addPerson types.
		assertEquals("Adams Ann L", ann.toString());
		assertEquals("note Ann", ann.getNote());
		assertTrue(ann.isCustomer());
		assertEquals("555-1234", ann.getMetaData(Human.DATATYPE_MOBILE_TEL).get(0).getStrValue());
		assertEquals("Brown Bob L", bob.toString());
		assertFalse(bob.isCustomer());
		assertEquals("bob@example.com", bob.getMetaData(Human.DATATYPE_WORK_EMAIL).get(0).getStrValue());
		// a contact field left empty is not stored
		addPerson(a, "Clark", "Cid", false, R.id.metaHomeTel, "  ");
		// A type with no stored field gives null, not an empty list.
		assertNull(db().getHumansList(TasksDBAdapter.PEOPLE_KEY_SURNAME + "='Clark'").get(0)
				.getMetaData(Human.DATATYPE_HOME_TEL));

		// of two new fields of one type, the filled one is stored and the empty one dropped
		addPerson(a, "Dean", "Dan", false, R.id.metaHomeTel, "555-0001", "  ");
		ArrayList<Human.MetaDataElement> tel = db().getHumansList(TasksDBAdapter.PEOPLE_KEY_SURNAME + "='Dean'").get(0)
				.getMetaData(Human.DATATYPE_HOME_TEL);
		assertEquals(1, tel.size());
		assertEquals("555-0001", tel.get(0).getStrValue());
		// metaRadio 0 with a null array adds a person with no contacts; five people are now
		// stored.
		addPerson(a, "Evans", "Eve", false, 0, null);
		assertEquals(5, db().getAllHumans().size());

		// the free edition refuses a sixth person: a toast, and no editor
		PeopleSectionFragment f = Screens.fragment(a, R.id.pager, 3);
		Screens.click(f.getView(), R.id.addButton);
		// No editor fragment was added, so dialog() returns null.
		assertNull(Screens.dialog(a, "human_edit_dialog"));
		assertEquals(a.getString(R.string.free_version_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(5, db().getAllHumans().size());
		assertEquals(5, list(a).getCount());
	}

	@Test
	public void editAndDeleteTheSelectedPerson() {
		MainActivity a = Screens.startApp();
		PeopleSectionFragment f = Screens.showTab(a, 3);
		// with no people, edit and delete open nothing
		Screens.click(f.getView(), R.id.editButton);
		Screens.click(f.getView(), R.id.deleteButton);
		assertNull(Screens.dialog(a, "human_edit_dialog"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		addPerson(a, "Adams", "Ann", false, R.id.metaMobileTel, "555-1234");
		addPerson(a, "Brown", "Bob", false, 0, null);
		// A new activity reads the stored people back and lists Adams at row 0 and Brown at row 1.
		a = Screens.startApp();
		f = Screens.showTab(a, 3);
		ExpandableListView lv = list(a);
		assertEquals("Adams Ann L", row(lv, 0));
		assertEquals("Brown Bob L", row(lv, 1));
		Human bob = db().getAllHumans().get(1);
		// Bob gets a task due in 48 hours, so the effect of deleting him on his tasks can be
		// checked.
		long bobsTask = db().insertTask(task(bob.getId(), "Report", 48 * HOUR, null));

		// edit Ann: the editor shows her fields
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Screens.click(f.getView(), R.id.editButton);
		AlertDialog dlg = (AlertDialog) Screens.<DialogFragment>dialog(a, "human_edit_dialog").getDialog();
		EditText name = (EditText) dlg.findViewById(R.id.nameTextEdit);
		assertEquals("Ann", name.getText().toString());
		name.setText("Anna");
		Screens.press(dlg, DialogInterface.BUTTON_POSITIVE);
		Human ann = db().getAllHumans().get(0);
		assertEquals("Adams Anna L", ann.toString());
		// Her mobile number survives the edit of her name.
		assertEquals("555-1234", ann.getMetaData(Human.DATATYPE_MOBILE_TEL).get(0).getStrValue());
		assertEquals("Adams Anna L", row(list(a), 0));

		// delete Bob after the confirmation: his task passes to "you"
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Screens.click(f.getView(), R.id.deleteButton);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the confirmation keeps both people.
		Screens.press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, db().getAllHumans().size());
		Screens.click(f.getView(), R.id.deleteButton);
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ArrayList<Human> people = db().getAllHumans();
		assertEquals(1, people.size());
		assertEquals("Adams Anna L", people.get(0).toString());
		assertEquals(1, list(a).getCount());
		// Bob's task is kept, with its owner set to -1.
		assertEquals(-1, db().getTask(bobsTask).getOwner());
		// Bob was the bottom row: no one is selected now, so edit and delete open nothing.
		Screens.click(f.getView(), R.id.editButton);
		Screens.click(f.getView(), R.id.deleteButton);
		assertNull(Screens.dialog(a, "human_edit_dialog"));
		// The latest alert dialog is still Bob's dismissed confirmation, so no new one was shown.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aPersonAddedOnTopLeavesTheSelectionOnTheSelectedPerson() {
		MainActivity a = Screens.startApp();
		PeopleSectionFragment f = Screens.showTab(a, 3);
		addPerson(a, "Adams", "Ann", false, 0, null);
		addPerson(a, "Brown", "Bob", false, 0, null);
		ExpandableListView lv = list(a);
		// Right after the two additions, Adams is row 1, under Brown.
		assertEquals("Adams Ann L", row(lv, 1));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// Clark is added while Ann is selected; the editor opened next must still show Ann, not
		// whoever now sits at her old row index.
		addPerson(a, "Clark", "Cid", false, 0, null);
		Screens.click(f.getView(), R.id.editButton);
		AlertDialog dlg = (AlertDialog) Screens.<DialogFragment>dialog(a, "human_edit_dialog").getDialog();
		assertEquals("Ann", ((EditText) dlg.findViewById(R.id.nameTextEdit)).getText().toString());
	}

	@Test
	public void iconsShowTheStateOfEachPersonsTasks() {
		MainActivity a = Screens.startApp();
		Screens.showTab(a, 3);
		addPerson(a, "A", "Idle", false, 0, null);
		addPerson(a, "B", "Good", false, 0, null);
		addPerson(a, "C", "Near", false, 0, null);
		addPerson(a, "D", "Late", false, 0, null);
		addPerson(a, "E", "Client", true, 0, null);
		// The tasks below are tied to people by index in p, A to E, the same order the rows are
		// checked in.
		ArrayList<Human> p = db().getAllHumans();
		TasksDBAdapter db = db();
		// B's only task is due in 48 hours with no alert time: the good icon.
		db.insertTask(task(p.get(1).getId(), "later", 48 * HOUR, null));
		// C's task is due in one hour with a two-hour alert time, so it falls inside its alert
		// window: the nearest icon.
		Task near = task(p.get(2).getId(), "soon", HOUR, null);
		near.setAlertTime(2 * HOUR);
		db.insertTask(near);
		// D has an overdue open task; the overdue task already done beside it does not stop the
		// expired icon.
		db.insertTask(task(p.get(3).getId(), "late", -HOUR, null));
		db.insertTask(task(p.get(3).getId(), "done late", -2 * HOUR, new Date()));
		// E owns no task but is the customer of an overdue one owned by -1: the customer-expired
		// icon. A has no tasks: idle.
		Task order = task(-1, "ordered", -HOUR, null);
		order.setCustomer(p.get(4).getId());
		db.insertTask(order);

		// A restarted activity shows the tasks that were written straight to the database.
		a = Screens.startApp();
		Screens.showTab(a, 3);
		ExpandableListView lv = list(a);
		int[] icons = { R.drawable.ic_human_idle, R.drawable.ic_human_good, R.drawable.ic_human_nearest,
				R.drawable.ic_human_expired, R.drawable.ic_customer_expired };
		for (int i = 0; i < icons.length; i++) {
			ImageView iv = (ImageView) lv.getChildAt(i).findViewById(R.id.humanIcon);
			assertNotNull(iv.getDrawable());
			// Each drawable is compared by the resource id it was created from, and "row i" names
			// the failing row.
			assertEquals("row " + i, icons[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
	}
}
