/*
 * Checks the free build's main screen and manifest. The launcher opens the MainActivityFree
 * subclass on the My tasks page, which is one of five titled tabs, with six options-menu items.
 * Every activity in the manifest must build and set up. An explicit intent for MainActivity must
 * resolve to an alias that targets the free launcher.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherShowsFiveTabsAndTheFreeMenu() {
		MainActivity activity = Screens.startApp();
		assertEquals("com.cybevel.chiefnotesfree.MainActivityFree", activity.getClass().getName());
		assertFalse(Utils.isPaid);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 1, My tasks, is the page shown at start, not page 0.
		assertEquals(1, pager.getCurrentItem());
		String[] titles = { "Calendar", "My tasks", "Tasks for people", "People", "Repeating tasks" };
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
		}

		// A PopupMenu supplies an empty Menu that onCreateOptionsMenu can fill, so its items can
		// be counted without an action bar.
		Menu menu = new PopupMenu(activity, pager).getMenu();
		activity.onCreateOptionsMenu(menu);
		int[] items = { R.id.menu_projects, R.id.menu_settings, R.id.menu_archive,
				R.id.menu_backup_create, R.id.menu_backup_restore, R.id.menu_buy };
		assertEquals(items.length, menu.size());
		for (int id : items) {
			assertNotNull(menu.findItem(id));
		}
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		PackageManager pm = Screens.context().getPackageManager();
		ActivityInfo[] activities = pm.getPackageInfo(Screens.context().getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// The lower bound of 8 makes the loop below check a real list of activities rather than an
		// empty one.
		assertTrue(activities.length >= 8);
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			Intent intent = new Intent(Screens.context(), cls);
			// setup runs create through resume and the first layout, so a throw in any of those
			// steps fails the test; idle then runs what they posted.
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			Screens.idle();
			assertNotNull(info.name, a.getWindow().getDecorView());
		}
	}

	@Test
	public void startsOfTheMainScreenByClassRunTheFreeLauncher() {
		Intent byClass = new Intent(Screens.context(), MainActivity.class);
		ActivityInfo target = byClass.resolveActivityInfo(Screens.context().getPackageManager(), 0);
		// targetActivity is set only on an activity alias, so MainActivity's name resolves to an
		// alias that points at the free launcher.
		assertEquals("com.cybevel.chiefnotesfree.MainActivityFree", target.targetActivity);
	}
}
