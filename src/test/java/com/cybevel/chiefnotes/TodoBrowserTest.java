/*
 * Drives the to-do browser on the main screen's first tab through its day, week and month views.
 * Each test first moves the JVM's default time zone to one where the local hour is 15, and puts it
 * back afterwards, so the dates and hours checked do not depend on when the test runs. Tasks are
 * added, edited and removed through a row tap and the menu it opens, then checked both as the
 * event texts of a freshly built row and in the database. The mode selector cycles day, week,
 * month, and tapping a week or month row goes back to that day's day view.
 */
package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static com.cybevel.chiefnotes.MyTasksTest.find;
import static com.cybevel.chiefnotes.MyTasksTest.pressOk;
import static com.cybevel.chiefnotes.MyTasksTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.chiefnotes.todobrowser.ModeSelector;
import com.cybevel.chiefnotes.todobrowser.TodoBrowserSectionFragment;
import com.cybevel.chiefnotesfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TodoBrowserTest {

	/**
	 * Holds the default zone found before the test, so restoreZone can reset the JVM-wide setting.
	 */
	private TimeZone zone;

	/** A zone without daylight saving where it is now 15:xx, so the day's window is the afternoon case. */
	@Before
	public void afternoon() {
		zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks the whole-hour offset that makes local time 15:xx, in the range -12 to +11; the
		// +36 keeps the operand of % positive. For UTC hour 10: (15-10+36)%24-12 = 5, giving
		// GMT+05:00; for UTC hour 20: 31%24-12 = -5, giving GMT-05:00.
		int offset = ((15 - utcHour + 36) % 24) - 12;
		// %+03d always writes the sign and two digits, as in GMT+05:00 or GMT-05:00, a form that
		// TimeZone reads as a fixed offset.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The event texts that the browser row at position shows. */
	static List<String> events(ListView lv, int position) {
		// Builds a new row view with no view to reuse, so it shows the adapter's current data even
		// when the row is off screen; each child of llEvents is one event's text.
		ViewGroup ll = (ViewGroup) lv.getAdapter().getView(position, null, lv).findViewById(R.id.llEvents);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < ll.getChildCount(); i++) {
			l.add(((TextView) ll.getChildAt(i)).getText().toString());
		}
		return l;
	}

	static void tap(ListView lv, int position) {
		// Passes a newly built view for the row, and uses its position as the id too.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Screens.idle();
	}

	private static void choose(ListView lv, int row, int item) {
		tap(lv, row);
		// In the tests, item 1 opens the add dialog, 2 the edit path and 3 the delete path for the
		// tapped hour.
		MyTasksTest.menu(item);
	}

	private static ModeSelector modeSelector(View root) {
		// The selector is searched among llMain's direct children only, not deeper.
		ViewGroup main = (ViewGroup) root.findViewById(R.id.llMain);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof ModeSelector) {
				return (ModeSelector) main.getChildAt(i);
			}
		}
		throw new AssertionError("no mode selector");
	}

	private static String header(View root) {
		return ((TextView) root.findViewById(R.id.tvDate)).getText().toString();
	}

	private static String day(Calendar c, int days) {
		// Works on a clone, so the caller's calendar stays on today.
		Calendar d = (Calendar) c.clone();
		d.add(Calendar.DATE, days);
		// The day-month-year form that the header starts with, in the default locale.
		return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(d.getTime());
	}

	@Test
	public void dayViewAddsEditsAndDeletesAndTheMorningStaysAfterNoon() {
		MainActivity a = Screens.startApp();
		TodoBrowserSectionFragment tab = Screens.showTab(a, 0);
		View root = tab.getView();
		ListView lv = (ListView) root.findViewById(R.id.dailyList);
		// At 15:xx the day view has 25 rows, and rows 8 and 20 hold the 08:00 and 20:00 events, as
		// the checks below show.
		assertEquals(25, lv.getAdapter().getCount());
		Calendar now = Calendar.getInstance();
		assertTrue(header(root).startsWith(day(now, 0)));

		for (String content : new String[] { "standup", "coffee" }) {
			choose(lv, 8, 1);
			TaskEditDialogFragment d = Screens.dialog(a, "browser_task_add_dialog");
			((EditText) view(d).findViewById(R.id.contentTextEdit)).setText(content);
			pressOk(d);
		}
		choose(lv, 20, 1);
		TaskEditDialogFragment d = Screens.dialog(a, "browser_task_add_dialog");
		((EditText) view(d).findViewById(R.id.contentTextEdit)).setText("dinner");
		pressOk(d);
		assertEquals(asList("(08:00) standup", "(08:00) coffee"), events(lv, 8));
		assertEquals(asList("(20:00) dinner"), events(lv, 20));
		TasksDBAdapter db = MyTasksTest.db();
		Calendar due = Calendar.getInstance();
		// The event added at row 8 is stored as due at 08:00 today.
		due.setTime(find(db.getMyTasks(), "standup").getDateExpires());
		assertEquals(8, due.get(Calendar.HOUR_OF_DAY));
		assertEquals(now.get(Calendar.DATE), due.get(Calendar.DATE));

		// Edit with two tasks in the hour: OK with none picked does nothing, then the first one.
		choose(lv, 8, 2);
		DialogFragment pick = Screens.dialog(a, "browser_task_list_dialog");
		pressOk(pick);
		// No add dialog opened, so an OK with no row picked edits nothing.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("browser_task_add_dialog"));
		choose(lv, 8, 2);
		pick = Screens.dialog(a, "browser_task_list_dialog");
		// Row 0 of the pick list is the first task of the hour, standup.
		Screens.check((ListView) view(pick).findViewById(R.id.selectDailyEventListView), 0);
		pressOk(pick);
		d = Screens.dialog(a, "browser_task_add_dialog");
		((EditText) view(d).findViewById(R.id.contentTextEdit)).setText("daily standup");
		pressOk(d);
		assertEquals(asList("(08:00) daily standup", "(08:00) coffee"), events(lv, 8));

		// Delete: several in the hour through the list (none picked removes none), one at once.
		choose(lv, 8, 3);
		pressOk(Screens.dialog(a, "browser_task_list_dialog"));
		// Both tasks are still there after an OK with nothing picked.
		assertEquals(2, events(lv, 8).size());
		choose(lv, 8, 3);
		pick = Screens.dialog(a, "browser_task_list_dialog");
		// Row 1 is coffee, the only one removed.
		Screens.check((ListView) view(pick).findViewById(R.id.selectDailyEventListView), 1);
		pressOk(pick);
		assertEquals(asList("(08:00) daily standup"), events(lv, 8));
		choose(lv, 20, 3);
		// With a single event in the hour, delete removes it with no pick list.
		assertTrue(events(lv, 20).isEmpty());
		assertEquals(1, db.getMyTasks().size());
		assertEquals("daily standup", db.getMyTasks().get(0).getContent());
		db.close();

		// Stepping back and forth.
		Screens.click(root, R.id.afterButton);
		assertTrue(header(root).startsWith(day(now, 1)));
		// The next day has no 08:00 event, so the shown day really changed.
		assertTrue(events(lv, 8).isEmpty());
		Screens.click(root, R.id.beforeButton);
		assertTrue(header(root).startsWith(day(now, 0)));
		assertEquals(asList("(08:00) daily standup"), events(lv, 8));
	}

	@Test
	public void weekAndMonthViewsStepAndOpenADay() {
		Calendar now = Calendar.getInstance();
		Calendar morning = (Calendar) now.clone();
		morning.set(Calendar.HOUR_OF_DAY, 9);
		morning.set(Calendar.MINUTE, 15);
		TasksDBAdapter db = MyTasksTest.db();
		db.insertTask(new Task(-1, -1, now.getTime(), morning.getTime(), null, "review", "", 0, -1, 0, false));
		db.close();
		MainActivity a = Screens.startApp();
		View root = Screens.showTab(a, 0).getView();
		ListView lv = (ListView) root.findViewById(R.id.dailyList);
		ModeSelector mode = modeSelector(root);

		mode.performClick();
		Screens.idle();
		assertEquals(a.getString(R.string.week), mode.getText().toString());
		assertEquals(7, lv.getAdapter().getCount());
		// Monday is 0 and Sunday 6: DAY_OF_WEEK 2 gives (2+5)%7 = 0, and Wednesday, 4, gives 2, so
		// the week shown runs from two days back to four days ahead.
		int dow = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertTrue(header(root), header(root).contains(day(now, -dow) + "/" + day(now, 6 - dow)));
		assertEquals(asList("(09:15) review"), events(lv, dow));
		Screens.click(root, R.id.afterButton);
		// The next week starts 7 - dow days from today, and today's row there is empty.
		assertTrue(header(root).contains(day(now, 7 - dow) + "/"));
		assertTrue(events(lv, dow).isEmpty());
		Screens.click(root, R.id.beforeButton);
		// Tapping today's week row switches to the day view on today, where the 09:15 task sits in
		// row 9.
		tap(lv, dow);
		assertEquals(a.getString(R.string.day), mode.getText().toString());
		assertTrue(header(root).startsWith(day(now, 0)));
		assertEquals(asList("(09:15) review"), events(lv, 9));

		mode.performClick();
		// Two clicks go from day through week to month.
		mode.performClick();
		Screens.idle();
		assertEquals(a.getString(R.string.month), mode.getText().toString());
		assertEquals(now.getActualMaximum(Calendar.DATE), lv.getAdapter().getCount());
		// Month rows are the days of the month, so day d sits at row d - 1.
		int today = now.get(Calendar.DATE) - 1;
		assertEquals(asList("(09:15) review"), events(lv, today));
		Screens.click(root, R.id.afterButton);
		Calendar next = (Calendar) now.clone();
		// Setting day 1 first keeps the added month from being cut to a shorter month's last day,
		// so next is always in the following month.
		next.set(Calendar.DATE, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(next.getActualMaximum(Calendar.DATE), lv.getAdapter().getCount());
		// The next month may be shorter; on 31 January today's row 30 is replaced by row 27,
		// February's last.
		assertTrue(events(lv, Math.min(today, lv.getAdapter().getCount() - 1)).isEmpty());
		Screens.click(root, R.id.beforeButton);
		tap(lv, today);
		assertEquals(a.getString(R.string.day), mode.getText().toString());
		assertEquals(asList("(09:15) review"), events(lv, 9));
	}
}
