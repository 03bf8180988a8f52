/*
 * Seeds project tasks straight through the database adapter, opens the plan screen from the
 * projects screen's plan button, and checks the month header and the day table as the left and
 * right buttons step between months. Every timestamp is built by day relative to the current
 * month, so the expected rows do not depend on when the test runs. table flattens the table into a
 * "content:first-last" string, and assertMonth checks that string together with the header text
 * and the number of day columns.
 */
package com.cybevel.chiefnotes.projects;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cybevel.chiefnotes.Screens;
import com.cybevel.chiefnotes.Task;
import com.cybevel.chiefnotes.TasksDBAdapter;
import com.cybevel.chiefnotes.Utils;
import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {

	/** A day of the month that is 'months' away from now, at the given hour. */
	private static long day(int months, int day, int hour) {
		// Only the day and hour are set, so the minutes, seconds and milliseconds stay those of
		// the current moment.
		Calendar c = Calendar.getInstance();
		// Starting from the 1st keeps the month arithmetic that follows independent of today's day
		// of month.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		return c.getTimeInMillis();
	}

	private static Task project(TasksDBAdapter db, Task parent, String content, long start, long expires) {
		// A root gets -1 as its parent id, and a child copies its parent's id and project id, so a
		// parent must already have been inserted before its children are created.
		Task t = new Task(-1, -1, new Date(start), new Date(expires), null, content, "", 1,
				parent == null ? -1 : parent.getId(), 0, start, false, parent == null ? -1 : parent.getProjectId());
		if (parent == null) {
			db.insertRootProjectTask(t);
		} else {
			db.insertTask(t);
		}
		// The same object that was inserted is returned, and callers use it as a parent, which
		// relies on the insert having filled in its ids.
		return t;
	}

	/** The table's rows as "content:first day-last day" of the marked cells, "-" for a delimiter. */
	private static String table(PlanActivity plan) {
		TableLayout table = (TableLayout) plan.findViewById(R.id.table);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			View v = table.getChildAt(i);
			// A child that is not a TableRow is a delimiter between projects, written as "-".
			if (!(v instanceof TableRow)) {
				sb.append("- ");
				continue;
			}
			TableRow tr = (TableRow) v;
			sb.append(((TextView) tr.getChildAt(0)).getText()).append(':');
			int first = 0, last = 0;
			// Column 0 is the label, and column d stands for day d of the month.
			for (int d = 1; d < tr.getChildCount(); d++) {
				String s = ((TextView) tr.getChildAt(d)).getText().toString();
				if (!s.isEmpty()) {
					// Each marked cell must show its own day number, so "Alpha:1-3" means that
					// only cells 1 to 3 carry text; a row with no marked cell gives "0-0".
					assertEquals(d, Integer.parseInt(s.trim()));
					first = first == 0 ? d : first;
					last = d;
				}
			}
			sb.append(first).append('-').append(last).append(' ');
		}
		// Trimming drops the trailing space, and a table with no children gives "".
		return sb.toString().trim();
	}

	private static void assertMonth(PlanActivity plan, int months, String rows) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		assertEquals(Utils.monthsName(plan, c.get(Calendar.MONTH)) + " " + c.get(Calendar.YEAR),
				((TextView) plan.findViewById(R.id.monthView)).getText().toString());
		assertEquals(rows, table(plan));
		TableLayout table = (TableLayout) plan.findViewById(R.id.table);
		if (table.getChildCount() > 0) {
			// One label column plus one column per day, for example 32 children in a 31-day month;
			// the check is skipped when the table is empty.
			assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH) + 1, ((TableRow) table.getChildAt(0)).getChildCount());
		}
	}

	@Test
	public void planShowsTheMonthsProjectTasksAndStepsBetweenMonths() {
		TasksDBAdapter db = new TasksDBAdapter(Screens.context()).open();
		Task alpha = project(db, null, "Alpha", day(0, 1, 10), day(0, 3, 10));
		project(db, alpha, "A1", day(0, 2, 9), day(0, 2, 18));
		// Gamma crosses the month boundary, so it shows from day 20 to the last day of this month
		// and from 1 to 5 in the next month.
		project(db, null, "Gamma", day(0, 20, 10), day(1, 5, 10));
		project(db, null, "Beta", day(1, 10, 10), day(1, 12, 10));
		int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

		ProjectActivity p = ProjectsTest.open();
		Screens.click(p.getWindow().getDecorView(), R.id.planButton);
		Intent i = Screens.nextStarted(p);
		PlanActivity plan = Robolectric.buildActivity(PlanActivity.class, i).setup().get();
		// A1 shares Alpha's group, and a delimiter separates that group from Gamma.
		assertMonth(plan, 0, "Alpha:1-3 A1:2-2 - Gamma:20-" + days);

		Screens.click(plan.getWindow().getDecorView(), R.id.rightButton);
		assertMonth(plan, 1, "Gamma:1-5 - Beta:10-12");
		Screens.click(plan.getWindow().getDecorView(), R.id.leftButton);
		// Two presses from month +1 land on month -1, which holds no tasks, so the expected rows
		// are "".
		Screens.click(plan.getWindow().getDecorView(), R.id.leftButton);
		assertMonth(plan, -1, "");
	}
}
