/*
 * Checks how repeating templates turn into dated tasks. Saved templates generate today's task into
 * My tasks or Tasks for people according to their owner, and an inactive one generates nothing. A
 * template switched on again generates only today's task, and neither restarts, the inner timer
 * nor the alarm's receiver create a task twice. A second test lets the inner timer create
 * tomorrow's task when its moment comes. The database adapter is opened before and closed after
 * each test; day builds the moments used for templates and for expected due times.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GenerationTest {

	/**
	 * Opened before each test and closed after it; both tests read through it while the app writes
	 * its own tasks.
	 */
	private TasksDBAdapter db;

	@Before
	public void openDatabase() {
		db = new TasksDBAdapter(Screens.context()).open();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	@Test
	public void savedTemplatesGenerateIntoTheirTabsOnceAndOnlyWhileActive() throws Exception {
		db.insertHuman(new Human(-1, "Ivan", "Petrov", "Sergeevich"));
		// Switched off three days ago, after its task of that day.
		RepeatingTask old = new RepeatingTask(-1, -1, 4095, Integer.MAX_VALUE, 127, "water the plants",
				false, 0, 0, 0, day(-10, 0));
		// The last generation at 23:59 three days ago matches the due minute a generated daily
		// task gets. Once the template is resumed, the days in between must stay empty.
		old.setLastGenerated(day(-3, 23 * 60 + 59));
		db.insertRepeatingTask(old);
		// The controller is kept so the activity can be paused and resumed later in the test.
		ActivityController<? extends FragmentActivity> c = Screens.launch(Screens.launchIntent());
		MainActivity activity = (MainActivity) c.get();
		// The inactive old template must not generate anything at launch.
		assertEquals(0, db.getMyTasks().size());
		View tab = Screens.<RepeatingSectionFragment>showTab(activity, 4).getView();
		ListView templates = (ListView) tab.findViewById(R.id.myListView);

		// Every day, for Ivan; then every day for me; then an inactive one.
		Dialog d = everyDay(activity, tab, "weekly report");
		// Choosing the owner opens the human selection dialog; checking row 0 picks Ivan, the only
		// person, so this template's task goes to Tasks for people.
		Screens.click(d.findViewById(R.id.ownerLayout), R.id.ownerTextView);
		Dialog who = Screens.dialog(activity, "human_selection_dialog").getDialog();
		Screens.check((ListView) who.findViewById(R.id.selectHumanListView), 0);
		Screens.press(who, DialogInterface.BUTTON_POSITIVE);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		Screens.press(everyDay(activity, tab, "read the mail"), DialogInterface.BUTTON_POSITIVE);
		d = everyDay(activity, tab, "never");
		// Toggling the active box saves this template switched off, so it must generate nothing.
		Screens.click(d.getWindow().getDecorView(), R.id.isActiveCheckBox);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, db.getPeopleTasks().size());
		assertEquals("weekly report", db.getPeopleTasks().get(0).getContent());
		assertEquals(1, db.getMyTasks().size());
		Task mail = db.getMyTasks().get(0);
		assertEquals("read the mail", mail.getContent());
		// A daily task falls due at 23:59 of its day: 23 * 60 + 59 = 1439 minutes after midnight,
		// i.e. day(0, 1439).
		assertEquals(day(0, 23 * 60 + 59), mail.getDateExpires().getTime());

		// Switched on again, the old template generates today's task only.
		for (int i = 0; i < templates.getCount(); i++) {
			// Templates are matched by content, not by their position in the list.
			if (((RepeatingTask) templates.getItemAtPosition(i)).getContent().equals("water the plants")) {
				Screens.check(templates, i);
			}
		}
		Screens.click(tab, R.id.editButton);
		d = Screens.dialog(activity, "repeating_task_edit_dialog").getDialog();
		Screens.click(d.getWindow().getDecorView(), R.id.isActiveCheckBox);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		// Two tasks now: read the mail and today's water the plants, with none for the three days
		// the template was off.
		assertEquals(2, db.getMyTasks().size());

		// The tabs show them; restarts generate nothing twice.
		View people = Screens.showTab(activity, 2).getView();
		assertEquals(1, ((ListView) people.findViewById(R.id.myListView)).getCount());
		View mine = Screens.showTab(activity, 1).getView();
		assertEquals(2, ((ListView) mine.findViewById(R.id.myListView)).getCount());
		// Restarting the timer and a pause/resume cycle both give generation another chance; the
		// count must stay at 2.
		activity.restartInnerTimer();
		c.pause().resume();
		assertEquals(2, db.getMyTasks().size());

		// With the screen away, the alarm's AlertReceiver generates nothing twice either.
		c.pause();
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's operation is sent directly, and idling lets its receiver
		// finish before the counts are read.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		Screens.idle();
		assertEquals(2, db.getMyTasks().size());
		assertEquals(1, db.getPeopleTasks().size());
	}

	@Test
	public void timerGeneratesTheNextOccurrenceWhenItsMomentComes() throws Exception {
		MainActivity activity = Screens.startApp();
		ListView mine = (ListView) Screens.showTab(activity, 1).getView().findViewById(R.id.myListView);
		// Today's task is generated at once, tomorrow's in 1.5 s.
		long lead = day(1, 0) - System.currentTimeMillis() - 1500;
		db.insertRepeatingTask(new RepeatingTask(-1, -1, 4095, Integer.MAX_VALUE, 127, "stand-up",
				true, 0, 0, lead, System.currentTimeMillis()));
		activity.restartInnerTimer();
		assertEquals(1, mine.getCount());

		// Sleeping 2.5 s leaves a second of slack past the 1.5 s mark; idling then lets pending
		// main-thread work finish before the counts are read.
		Thread.sleep(2500);
		Screens.idle();
		assertEquals(2, db.getMyTasks().size());
		// The second task is tomorrow's, due at day(1, 1439), i.e. 23:59 tomorrow.
		assertEquals(day(1, 23 * 60 + 59), db.getMyTasks().get(1).getDateExpires().getTime());
		assertEquals(2, mine.getCount());
	}

	/**
	 * Opens a new template dialog, sets its text and toggles the month, date and weekday header
	 * boxes, which the test treats as every day. The dialog is returned unsaved so callers can
	 * change more before pressing OK.
	 */
	private static Dialog everyDay(FragmentActivity activity, View tab, String content) {
		Screens.click(tab, R.id.addButton);
		Dialog d = Screens.dialog(activity, "repeating_task_edit_dialog").getDialog();
		((EditText) d.findViewById(R.id.contentTextEdit)).setText(content);
		Screens.click(d.getWindow().getDecorView(), R.id.monthsHeaderCheckBox);
		Screens.click(d.getWindow().getDecorView(), R.id.datesHeaderCheckBox);
		Screens.click(d.getWindow().getDecorView(), R.id.dowsHeaderCheckBox);
		return d;
	}

	/** The given minute of the day that is days from today. */
	private static long day(int days, int minute) {
		// Calendar is lenient, so setting MINUTE to 1439 with the hour at 0 rolls over to 23:59 of
		// the same day. Days are added last, so day(-3, 1439) is 23:59 three days back.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}
}
