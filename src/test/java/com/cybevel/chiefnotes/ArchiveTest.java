/*
 * Walks through the archive screen opened from the main menu. Two archived, done tasks and one
 * current task are stored. The archive activity is recreated and must rebuild its tabs and open on
 * the list tab. Its browser tab must show the archived tasks without a popup menu. Its list tab
 * must delete a task or move it back to My tasks, each after a confirmation.
 */
package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static com.cybevel.chiefnotes.MyTasksTest.confirm;
import static com.cybevel.chiefnotes.MyTasksTest.rows;
import static com.cybevel.chiefnotes.MyTasksTest.shownAlert;
import static com.cybevel.chiefnotes.TodoBrowserTest.events;
import static com.cybevel.chiefnotes.TodoBrowserTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	@Test
	public void archiveBrowserAndListMoveBackAndDelete() {
		Calendar due = Calendar.getInstance();
		// Deadline today at 14:00, which the browser shows as the (14:00) prefix.
		due.set(Calendar.HOUR_OF_DAY, 14);
		due.set(Calendar.MINUTE, 0);
		Date done = new Date(System.currentTimeMillis() - 86400000L);
		TasksDBAdapter db = MyTasksTest.db();
		for (String content : new String[] { "old report", "old invoice" }) {
			// The last argument, true, stores both tasks as archived.
			db.insertTask(new Task(-1, -1, done, due.getTime(), done, content, "", 0, -1, 0, true));
		}
		db.insertTask(new Task(-1, -1, done, due.getTime(), null, "current", "", 0, -1, 0, false));

		MainActivity a = Screens.startApp();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_archive));
		Intent i = Screens.nextStarted(a);
		assertEquals(ArchiveActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<ArchiveActivity> screen = Robolectric.buildActivity(ArchiveActivity.class, i).setup();
		// Re-created, as on rotation, the tabs are built anew with the database and the archive flag.
		ArchiveActivity archive = screen.recreate().get();
		Screens.idle();
		ViewPager pager = (ViewPager) archive.findViewById(R.id.pager_archive);
		// Opens on page 1, the list; page 0 is the day browser.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(a.getString(R.string.title_archive_browser), pager.getAdapter().getPageTitle(0));

		// The browser shows the archived tasks of the day, and offers no menu on them.
		pager.setCurrentItem(0, false);
		Screens.idle();
		View browser = Screens.fragment(archive, R.id.pager_archive, 0).getView();
		ListView days = (ListView) browser.findViewById(R.id.dailyList);
		assertEquals(asList("(14:00) old report", "(14:00) old invoice"), events(days, 14));
		tap(days, 14);
		assertNull(ShadowPopupMenu.getLatestPopupMenu());

		pager.setCurrentItem(1, false);
		Screens.idle();
		Fragment listTab = Screens.fragment(archive, R.id.pager_archive, 1);
		ListView lv = (ListView) listTab.getView().findViewById(R.id.myListView);
		// Only the two archived tasks; current stays out of the archive list.
		assertEquals(asList("old report", "old invoice"), rows(lv));
		// With no row checked, delete and move-back show no confirmation.
		Screens.click(listTab.getView(), R.id.deleteButton);
		Screens.click(listTab.getView(), R.id.archiveButton);
		assertNull(shownAlert());

		// Row 0 is checked before each action so the button has a target.
		Screens.check(lv, 0);
		Screens.click(listTab.getView(), R.id.deleteButton);
		// Yes in the confirmation deletes old report.
		confirm();
		assertEquals(asList("old invoice"), rows(lv));
		Screens.check(lv, 0);
		Screens.click(listTab.getView(), R.id.archiveButton);
		confirm();
		assertTrue(rows(lv).isEmpty());
		// Moved back, the task leaves the archive and joins current in My tasks, two in all.
		assertTrue(db.getArchiveTasks().isEmpty());
		assertEquals(2, db.getMyTasks().size());
		assertFalse(MyTasksTest.find(db.getMyTasks(), "old invoice").isArchive());
		db.close();

		// Back on the main screen the task is in My tasks again once the tab is shown anew.
		archive.finish();
		// Showing the people tab first makes the return to tab 1 show My tasks anew.
		Screens.showTab(a, 2);
		MyTasksSectionFragment mine = Screens.showTab(a, 1);
		assertTrue(rows((ListView) mine.getView().findViewById(R.id.myListView)).contains("old invoice"));
	}
}
