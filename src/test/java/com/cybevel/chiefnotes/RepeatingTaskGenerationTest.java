/*
 * Robolectric tests of task generation from RepeatingTask templates. AlertReceiver.onReceive,
 * given an empty Intent, generates due tasks from the stored templates, while generateTasks and
 * getNextAlertTime are also called directly. setUp opens a TasksDBAdapter on the Robolectric
 * application for each test, and tearDown closes it.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTaskGenerationTest {

	private Context context;
	private TasksDBAdapter db;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = new TasksDBAdapter(context).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void templateGeneratesTodaysTaskIntoMyTasksOnce() {
		// Every month, any date and every weekday, so today always matches.
		RepeatingTask rt = new RepeatingTask();
		rt.setContent("water the plants");
		rt.setMonths(4095);
		rt.setDaysOfMonth(Integer.MAX_VALUE);
		rt.setDaysOfWeek(127);
		db.insertRepeatingTask(rt);

		// Two broadcasts yet one task: the second finds today already generated.
		new AlertReceiver().onReceive(context, new Intent());
		new AlertReceiver().onReceive(context, new Intent());

		ArrayList<Task> mine = db.getMyTasks();
		assertEquals(1, mine.size());
		assertEquals("water the plants", mine.get(0).getContent());
		RepeatingTask stored = db.getRepeatingTasks().get(0);
		// lastGenerated is set to the generated task's expiry time.
		assertEquals(mine.get(0).getDateExpires().getTime(), stored.getLastGenerated());
		assertTrue(stored.generateTasks(System.currentTimeMillis()).isEmpty());
		// The next alert is pushed past now.
		assertTrue(stored.getNextAlertTime() > System.currentTimeMillis());
	}

	@Test
	public void templateMatchingNoDayGeneratesNothing() {
		// Days of month are never set, so no day matches and Long.MAX_VALUE comes back as the next
		// alert time.
		RepeatingTask rt = new RepeatingTask();
		rt.setMonths(4095);
		rt.setDaysOfWeek(127);
		assertTrue(rt.generateTasks(System.currentTimeMillis()).isEmpty());
		assertEquals(Long.MAX_VALUE, rt.getNextAlertTime());
	}
}
