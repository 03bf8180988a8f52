/*
 * Robolectric tests of the repeating-template tab, page 4 of MainActivity. The editor turns its
 * month, date and weekday controls into bit masks and its time pickers into milliseconds, then
 * saves a RepeatingTask, and the list renders these back as text and an icon. The first test goes
 * through adding, a cancelled edit, edits, switching a template off and deleting. The others check
 * that saving an edited template makes only the current task, that the owner picker offers
 * employees only, and that a template owned by a customer still opens. Each test sets activity and
 * lv, which openEditor, position and row read, so those helpers only work after the tab is shown.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTabTest {

	private MainActivity activity;
	private ListView lv;

	@Test
	public void addEditSwitchOffAndDeleteTemplates() {
		TasksDBAdapter db = new TasksDBAdapter(Screens.context()).open();
		// Stored with name "Ivan", surname "Petrov" and third part "Sergeevich", and shown below
		// as "Petrov Ivan Sergeevich".
		long ivan = db.insertHuman(new Human(-1, "Ivan", "Petrov", "Sergeevich"));
		activity = Screens.startApp();
		View tab = Screens.<RepeatingSectionFragment>showTab(activity, 4).getView();
		lv = (ListView) tab.findViewById(R.id.myListView);

		// A template for Ivan: every month, on the 1st and the 15th, any weekday.
		Dialog d = openEditor(tab, R.id.addButton);
		type(d, "weekly report");
		// The owner picker opens from ownerTextView inside ownerLayout; row 0 is Ivan, the only
		// person stored.
		Screens.click(d.findViewById(R.id.ownerLayout), R.id.ownerTextView);
		Dialog who = Screens.dialog(activity, "human_selection_dialog").getDialog();
		Screens.check((ListView) who.findViewById(R.id.selectHumanListView), 0);
		Screens.press(who, DialogInterface.BUTTON_POSITIVE);
		assertEquals("weekly report", text(d, R.id.contentTextEdit));
		// The months header ticks all twelve months, bits 0 to 11: the 4095 checked below.
		Screens.click(d.getWindow().getDecorView(), R.id.monthsHeaderCheckBox);
		// Date toggles 1 and 15 set bits 0 and 14, stored as 1 | 1 << 14, which is 16385.
		Screens.click(d.getWindow().getDecorView(), R.id.toggle_1);
		Screens.click(d.getWindow().getDecorView(), R.id.toggle_15);
		// The weekday header ticks all seven days: 127.
		Screens.click(d.getWindow().getDecorView(), R.id.dowsHeaderCheckBox);
		// 0 d 2 h 30 min is 2 × 3,600,000 + 30 × 60,000 = 9,000,000 ms; the create time of 1 d is
		// 86,400,000 ms.
		pickTime(d, R.id.alertTimeTextView, "alerttime_selection_dialog", 0, 2, 30);
		pickTime(d, R.id.createTimeTextView, "createtime_selection_dialog", 1, 0, 0);
		assertEquals("Petrov Ivan Sergeevich", text(d, R.id.ownerTextView));
		assertEquals(" 0 d 2 h 30 min", text(d, R.id.alertTimeTextView));
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);

		// A template of my own: January and March, any date, Mondays.
		d = openEditor(tab, R.id.addButton);
		type(d, "pay the rent");
		// The expand button shows the single month boxes; January and March are bits 0 and 2, so 1
		// | 4 = 5.
		Screens.click(d.getWindow().getDecorView(), R.id.monthsExpandButton);
		Screens.click(d.getWindow().getDecorView(), R.id.januaryCheckBox);
		Screens.click(d.getWindow().getDecorView(), R.id.marchCheckBox);
		// The dates header means any date, stored as Integer.MAX_VALUE; Monday alone is 1.
		Screens.click(d.getWindow().getDecorView(), R.id.datesHeaderCheckBox);
		Screens.click(d.getWindow().getDecorView(), R.id.mondayCheckBox);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);

		ArrayList<RepeatingTask> stored = db.getRepeatingTasks();
		assertEquals(2, stored.size());
		RepeatingTask report = find(stored, "weekly report");
		assertEquals(ivan, report.getOwner());
		assertEquals(4095, report.getMonths());
		assertEquals(1 | 1 << 14, report.getDaysOfMonth());
		assertEquals(127, report.getDaysOfWeek());
		assertEquals(9000000L, report.getAlertTime());
		assertEquals(86400000L, report.getCreateTime());
		assertTrue(report.isActive());
		RepeatingTask rent = find(stored, "pay the rent");
		// No owner was chosen, which stores -1 and shows "You".
		assertEquals(-1, rent.getOwner());
		assertEquals(1 | 4, rent.getMonths());
		assertEquals(Integer.MAX_VALUE, rent.getDaysOfMonth());
		assertEquals(1, rent.getDaysOfWeek());
		assertEquals(2, lv.getCount());

		View row = row("weekly report");
		assertEquals("Owner: Petrov Ivan Sergeevich", text(row, R.id.ownerTextView));
		// All twelve months are listed, so only the start of the text is compared.
		assertTrue(text(row, R.id.monthsTextView).startsWith("Months: January February"));
		assertEquals("Days of month: 1 15", text(row, R.id.daysOfMonthTextView));
		assertEquals("Days of week: Mo Tu We Th Fr Sa Su", text(row, R.id.daysOfWeekTextView));
		assertEquals("Created: 1 d 0 h 0 min", text(row, R.id.createTimeTextView));
		assertEquals("Alert: 0 d 2 h 30 min", text(row, R.id.alertTimeTextView));
		assertEquals(R.drawable.ic_repeating, icon(row));
		row = row("pay the rent");
		assertEquals("Owner: You", text(row, R.id.ownerTextView));
		assertEquals("Months: January March", text(row, R.id.monthsTextView));
		assertEquals("Days of week: Mo", text(row, R.id.daysOfWeekTextView));
		// No create time was picked for this template, and it is shown as "None".
		assertEquals("Created: None", text(row, R.id.createTimeTextView));

		// With no row checked, edit and delete do nothing.
		Screens.click(tab, R.id.editButton);
		Screens.click(tab, R.id.deleteButton);
		// Screens.dialog gives null because no editor fragment was added.
		assertEquals(null, Screens.dialog(activity, "repeating_task_edit_dialog"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A cancelled edit keeps the template, though the dialog wrote into its task.
		Screens.check(lv, position("pay the rent"));
		d = openEditor(tab, R.id.editButton);
		type(d, "pay the bills");
		// the weekdays select-all box keeps the typed text
		Screens.click(d.getWindow().getDecorView(), R.id.dowsHeaderCheckBox);
		assertEquals("pay the bills", text(d, R.id.contentTextEdit));
		Screens.click(d.getWindow().getDecorView(), R.id.datesHeaderCheckBox);
		// Cancel follows changes to the text and the date mask; the checks below show that neither
		// reached the database or the row.
		Screens.press(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Integer.MAX_VALUE, find(db.getRepeatingTasks(), "pay the rent").getDaysOfMonth());
		assertEquals("pay the rent", text(row("pay the rent"), R.id.contentTextView));

		// Edit: the dialog shows what is stored; the owner is cleared and the text changed.
		Screens.check(lv, position("weekly report"));
		d = openEditor(tab, R.id.editButton);
		// The toggles reflect the stored mask 1 | 1 << 14: 15 is on and 2 is off.
		assertTrue(((ToggleButton) d.findViewById(R.id.toggle_15)).isChecked());
		assertFalse(((ToggleButton) d.findViewById(R.id.toggle_2)).isChecked());
		// Clearing the owner shows "You" at once and stores -1 on OK.
		Screens.click(d.getWindow().getDecorView(), R.id.clearOwnerButton);
		assertEquals("You", text(d, R.id.ownerTextView));
		type(d, "monthly report");
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		report = find(db.getRepeatingTasks(), "monthly report");
		assertEquals(-1, report.getOwner());
		// The day mask is kept through the edit.
		assertEquals(1 | 1 << 14, report.getDaysOfMonth());
		assertEquals("Owner: You", text(row("monthly report"), R.id.ownerTextView));

		// Switch it off.
		Screens.check(lv, position("monthly report"));
		d = openEditor(tab, R.id.editButton);
		// Unticking isActive saves the template as inactive, which the row shows with the
		// ic_norepeating icon.
		Screens.click(d.getWindow().getDecorView(), R.id.isActiveCheckBox);
		// the months select-all box keeps the unticked active box
		Screens.click(d.getWindow().getDecorView(), R.id.monthsHeaderCheckBox);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(find(db.getRepeatingTasks(), "monthly report").isActive());
		assertEquals(R.drawable.ic_norepeating, icon(row("monthly report")));

		// Delete it, once refused and once confirmed.
		Screens.check(lv, position("monthly report"));
		Screens.click(tab, R.id.deleteButton);
		// Refusing the confirmation keeps both templates.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, db.getRepeatingTasks().size());
		Screens.click(tab, R.id.deleteButton);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this task?", shadowOf(confirm).getMessage().toString());
		Screens.press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db.getRepeatingTasks().size());
		assertEquals("pay the rent", db.getRepeatingTasks().get(0).getContent());
		// The list drops the row as well.
		assertEquals(1, lv.getCount());
		db.close();
	}

	@Test
	public void anEditedTemplateGeneratesFromTheEditOnAndOffersEmployeesOnly() {
		// Stores the employee Petrov and the customer Acme; the instance is used for nothing else.
		new PeopleTasksTest().people();
		// Sixteen days ago at 23:59; its day of month gives the template's only date bit, day d
		// being bit d - 1.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DATE, -16);
		past.set(Calendar.HOUR_OF_DAY, 23);
		past.set(Calendar.MINUTE, 59);
		// Owner -1, every month (0xFFF) and every weekday (0x7F); the last argument is thirty days
		// before that date.
		RepeatingTask plants = new RepeatingTask(-1, -1, 0xFFF, 1 << (past.get(Calendar.DAY_OF_MONTH) - 1),
				0x7F, "water the plants", true, 0, 0, 0, past.getTimeInMillis() - 30 * 86400000L);
		// lastGenerated is sixteen days back, so the days since then have not been generated.
		plants.setLastGenerated(past.getTimeInMillis());
		TasksDBAdapter db = MyTasksTest.db();
		db.insertRepeatingTask(plants);
		activity = Screens.startApp();
		View tab = Screens.<RepeatingSectionFragment>showTab(activity, 4).getView();
		lv = (ListView) tab.findViewById(R.id.myListView);
		Screens.check(lv, 0);
		Dialog d = openEditor(tab, R.id.editButton);
		Screens.click(d.findViewById(R.id.ownerLayout), R.id.ownerTextView);
		Dialog who = Screens.dialog(activity, "human_selection_dialog").getDialog();
		// Only Petrov is listed: the customer Acme is left out of the owner picker.
		assertEquals(1, ((ListView) who.findViewById(R.id.selectHumanListView)).getCount());
		// Cancel keeps the owner at -1.
		Screens.press(who, DialogInterface.BUTTON_NEGATIVE);
		// The dates header ticks every date, so each of the past sixteen days now matches too.
		Screens.click(d.getWindow().getDecorView(), R.id.datesHeaderCheckBox);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		// Every date is ticked now, but only today's task is made: none of the 16 days before.
		ArrayList<Task> made = db.getMyTasks();
		assertEquals(1, made.size());
		// The one task expires after now, so it is today's task and not a back-dated one.
		assertTrue(made.get(0).getDateExpires().getTime() > System.currentTimeMillis());
		db.close();
	}

	@Test
	public void aTemplateOfSomeoneNotAmongTheEmployeesOpensInTheEditor() {
		new PeopleTasksTest().people();
		TasksDBAdapter db = MyTasksTest.db();
		// The first customer is Acme, and the template is owned by him, though the owner picker
		// lists employees only.
		long customer = db.getAllCustomers().get(0).getId();
		// Empty masks; the editor must still open for this template.
		db.insertRepeatingTask(new RepeatingTask(-1, customer, 0, 0, 0, "visit", true, 0, 0, 0, 0));
		db.close();
		activity = Screens.startApp();
		View tab = Screens.<RepeatingSectionFragment>showTab(activity, 4).getView();
		lv = (ListView) tab.findViewById(R.id.myListView);
		Screens.check(lv, 0);
		assertEquals("visit", text(openEditor(tab, R.id.editButton), R.id.contentTextEdit));
	}

	private Dialog openEditor(View tab, int button) {
		Screens.click(tab, button);
		// Returns the Dialog of the editor fragment that the button opened.
		DialogFragment f = Screens.dialog(activity, "repeating_task_edit_dialog");
		return f.getDialog();
	}

	/**
	 * Opens the picker for the field, sets the days, hours and minutes, and confirms with OK.
	 */
	private void pickTime(Dialog d, int field, String tag, int days, int hours, int minutes) {
		Screens.click(d.getWindow().getDecorView(), field);
		Dialog picker = Screens.dialog(activity, tag).getDialog();
		((NumberPicker) picker.findViewById(R.id.daysPicker)).setValue(days);
		((NumberPicker) picker.findViewById(R.id.hoursPicker)).setValue(hours);
		((NumberPicker) picker.findViewById(R.id.minutesPicker)).setValue(minutes);
		Screens.press(picker, DialogInterface.BUTTON_POSITIVE);
	}

	private static void type(Dialog d, String s) {
		((EditText) d.findViewById(R.id.contentTextEdit)).setText(s);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.taskIcon)).getDrawable()).getCreatedFromResId();
	}

	private static RepeatingTask find(ArrayList<RepeatingTask> all, String content) {
		for (RepeatingTask rt : all) {
			// Matches content exactly; a missing template fails the test with its name.
			if (rt.getContent().equals(content)) return rt;
		}
		throw new AssertionError("no template " + content);
	}

	private int position(String content) {
		for (int i = 0; i < lv.getCount(); i++) {
			// The adapter's items are RepeatingTask objects, compared by content.
			if (((RepeatingTask) lv.getItemAtPosition(i)).getContent().equals(content)) return i;
		}
		throw new AssertionError("no row " + content);
	}

	private View row(String content) {
		// A null convertView makes a fresh row on each call, so the row always reflects the
		// current data.
		return lv.getAdapter().getView(position(content), null, lv);
	}
}
