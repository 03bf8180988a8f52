/*
 * Sets the autoremove days preference and starts the main screen, which then deletes done tasks
 * whose done date is older than that many days. This holds for the user's and other people's tasks
 * alike, while archived tasks stay.
 */
package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static com.cybevel.chiefnotes.MyTasksTest.rows;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AutoremoveTest {

	/**
	 * A negative doneDaysAgo stores an open task; every task is created and due 20 days back.
	 */
	private static void task(TasksDBAdapter db, String content, long owner, int doneDaysAgo, boolean archive) {
		Date created = new Date(System.currentTimeMillis() - 20 * 86400000L);
		Date done = doneDaysAgo < 0 ? null : new Date(System.currentTimeMillis() - doneDaysAgo * 86400000L);
		db.insertTask(new Task(-1, owner, created, created, done, content, "", 0, -1, 0, archive));
	}

	private static void autoremove(String days) {
		// commit writes at once, so the next startApp reads the value.
		PreferenceManager.getDefaultSharedPreferences(Screens.context()).edit()
				.putString(SettingsManager.AUTOREMOVE_DAYS, days).commit();
	}

	private static ListView lv(MainActivity a, int tab) {
		return (ListView) Screens.showTab(a, tab).getView().findViewById(R.id.myListView);
	}

	@Test
	public void doneTasksOlderThanTheSetDaysGoWhenTheMainScreenStarts() {
		TasksDBAdapter db = MyTasksTest.db();
		long ivanov = db.insertHuman(new Human(-1, "Ivan", "Ivanov", ""));
		task(db, "done long ago", -1, 10, false);
		task(db, "done lately", -1, 2, false);
		task(db, "open", -1, -1, false);
		task(db, "his, done long ago", ivanov, 10, false);
		task(db, "archived long ago", -1, 40, true);

		// "Never" (0) removes nothing.
		autoremove("0");
		MainActivity a = Screens.startApp();
		// My tasks shows the user's three; Ivanov's task is on the people tab.
		assertEquals(3, rows(lv(a, 1)).size());
		assertEquals(5, db.getMyTasks().size() + db.getPeopleTasks().size() + db.getArchiveTasks().size());

		// With 7 days, both tasks done 10 days ago go, the one done 2 days ago stays and the
		// archived one is kept.
		autoremove("7");
		a = Screens.startApp();
		assertEquals(asList("open", "done lately"), rows(lv(a, 1)));
		assertEquals(0, rows(lv(a, 2)).size());
		assertEquals(2, db.getMyTasks().size());
		assertEquals(0, db.getPeopleTasks().size());
		assertEquals("archived long ago", db.getArchiveTasks().get(0).getContent());
		db.close();
	}
}
