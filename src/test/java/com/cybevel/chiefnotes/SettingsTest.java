/*
 * Drives the Settings screen the way a user does and checks that each change reaches the main
 * screen, the database, the alarm and the notifications. openSettings builds SettingsActivity from
 * the intent that the main screen's menu started, and keeps it in static fields that choose, type,
 * back and the tests then act on, so every visit must begin with it. tap finds a preference's row
 * in a screen and clicks it, choose answers the list dialog that the last tap opened, and back
 * hands the Settings result to the main screen and relaunches that screen from the intent it
 * starts in reply.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cybevel.chiefnotes.filechooser.FileChooserActivity;
import com.cybevel.chiefnotes.todobrowser.DailyItem;
import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Static and overwritten by each openSettings call, so it always holds the latest Settings
	 * visit; a test keeps it to pause, stop and destroy a visit it has left.
	 */
	private static ActivityController<SettingsActivity> controller;
	private static Activity settings;

	/** Opens Settings from the main screen's menu and returns its preference fragment. */
	static PreferenceFragment openSettings(MainActivity main) {
		// The menu click only records the intent the main screen starts; nextStarted takes that
		// intent, so Settings is built exactly as the main screen asked for it.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		controller = Robolectric.buildActivity(SettingsActivity.class, Screens.nextStarted(main)).setup();
		settings = controller.get();
		Screens.idle();
		// PreferenceFragment is a platform fragment, so it is looked up in the platform fragment
		// manager rather than the support one used elsewhere.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the row of the preference under key in screen; returns that preference. */
	static Preference tap(PreferenceScreen screen, String key) {
		// The root adapter lists the screen's rows in order; the instanceof check skips any row
		// item that is not a Preference.
		ListAdapter a = screen.getRootAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				// Passing the row's position to the screen's own click handler does what a tap
				// does: it opens a nested screen, a dialog, or toggles a check box.
				screen.onItemClick(null, null, i, 0);
				Screens.idle();
				return (Preference) a.getItem(i);
			}
		}
		// A key that sits in a nested screen not yet opened is not in this adapter, so it ends up
		// here.
		throw new AssertionError(key);
	}

	/** Chooses the entry at position in the list dialog that a ListPreference opened. */
	private static void choose(int position) {
		// Acts on the newest alert dialog, so it must follow the tap on its ListPreference with no
		// other dialog opened in between.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		Screens.idle();
	}

	/**
	 * Opening the dialog, setting its text and pressing the positive button is what commits the
	 * value; text left without the press is not saved.
	 */
	private static void type(PreferenceScreen screen, String key, String text) {
		EditTextPreference p = (EditTextPreference) tap(screen, key);
		p.getEditText().setText(text);
		Screens.press(p.getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Hands the settings screen's result back to the main screen and runs the restart it asks. */
	private static MainActivity back(MainActivity main) {
		// Settings must already be finishing, since its result is only read here and nothing else
		// closes it.
		assertTrue(settings.isFinishing());
		// The main screen answers the Settings result by finishing and starting itself again; that
		// started intent is relaunched to get the new main screen.
		shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class),
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(main.isFinishing());
		return (MainActivity) Screens.launch(Screens.nextStarted(main)).get();
	}

	/**
	 * Reads the secondary text colour that AppBaseTheme resolves to on this activity's theme, 0 if
	 * unresolved; the theme test compares it before and after the dark theme is switched off.
	 */
	private static int secondaryColour(Activity a) {
		TypedArray t = a.getTheme().obtainStyledAttributes(R.style.AppBaseTheme,
				new int[] { android.R.attr.textColorSecondary });
		int c = t.getColor(0, 0);
		t.recycle();
		return c;
	}

	@Test
	public void appearanceSettingsTakeEffect() {
		MainActivity main = Screens.startApp();
		int darkSecondary = secondaryColour(main);
		PreferenceFragment f = openSettings(main);
		// Nested preference screens must be tapped open first, as their rows only exist in their
		// own adapter.
		PreferenceScreen view = (PreferenceScreen) tap(f.getPreferenceScreen(), "pref_change_view_screen");
		PreferenceScreen names = (PreferenceScreen) tap(view, "pref_tab_names_screen");
		type(names, SettingsManager.MYTASKS_TAB_NAME_KEY, "Mine");
		type(names, SettingsManager.PEOPLE_TAB_NAME_KEY, "Staff");
		// A blank name gives back the default title, as the check on page 2 shows.
		type(names, SettingsManager.TASKS_TAB_NAME_KEY, "  ");
		PreferenceScreen fields = (PreferenceScreen) tap(view, "pref_tasks_fields_screen");
		tap(fields, SettingsManager.TASK_FIELD_COMMENT);
		tap(fields, SettingsManager.TASK_FIELD_PRIORITY);
		tap(view, SettingsManager.CONTENT_LINES_NUMBER_KEY);
		choose(2);
		// None of the changes so far closes Settings; only the theme switch below makes back's
		// finishing check hold.
		assertFalse(settings.isFinishing());
		// The dark theme is on by default; switching it off restarts the main screen light.
		tap(view, SettingsManager.DARK_THEME_KEY);
		main = back(main);

		assertNotEquals(darkSecondary, secondaryColour(main));
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Pages 1 to 3 carry the my-tasks, tasks and people titles, so the tasks tab keeps its
		// default name after the blank entry.
		assertEquals("Mine", pager.getAdapter().getPageTitle(1));
		assertEquals("Tasks for people", pager.getAdapter().getPageTitle(2));
		assertEquals("Staff", pager.getAdapter().getPageTitle(3));

		MyTasksSectionFragment tab = Screens.showTab(main, 1);
		Screens.click(tab.getView(), R.id.addButton);
		TaskEditDialogFragment d = Screens.dialog(main, "my_task_edit_dialog");
		AlertDialog dialog = (AlertDialog) d.getDialog();
		// Tapping the comment and priority field check boxes took those fields out of the edit
		// dialog, while the created date stays.
		assertNull(dialog.findViewById(R.id.commentTextEdit));
		assertNull(dialog.findViewById(R.id.difficultyRatingBar));
		assertNotNull(dialog.findViewById(R.id.createdDateTextView));
		// choose(2) picked the third entry of the line count list, which gives the content box
		// three lines.
		assertEquals(3, ((EditText) dialog.findViewById(R.id.contentTextEdit)).getMaxLines());
	}

	private static Task task(String content, long owner, long expires, Long done) {
		// Created and expiry dates are both the given time; a null done time leaves the task
		// undone.
		return new Task(-1, owner, new Date(expires), new Date(expires), done == null ? null : new Date(done),
				content, "", 0, -1, 0, false);
	}

	static String contents(java.util.List<Task> tasks) {
		java.util.List<String> c = new java.util.ArrayList<String>();
		for (Task t : tasks) {
			c.add(t.getContent());
		}
		// List.toString gives the form "[a, b]" that the tests compare against.
		return c.toString();
	}

	private static int doneInBrowser(MainActivity main) {
		// Brings tab 0 to the front first, so its view exists, then sums the done events over
		// every row of its list.
		ListView lv = (ListView) Screens.showTab(main, 0).getView().findViewById(R.id.dailyList);
		int done = 0;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			DailyItem item = (DailyItem) lv.getAdapter().getItem(i);
			for (int e = 0; e < item.getEventCount(); e++) {
				done += item.getEvent(e).isDone() ? 1 : 0;
			}
		}
		return done;
	}

	@Test
	public void languageRestartsTheMainScreenAndTheOtherSettingsFollow() {
		// day is 86,400,000 milliseconds; the two done tasks are 10 and 2 days old, either side of
		// the one-week cutoff.
		long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
		TasksDBAdapter db = new TasksDBAdapter(Screens.context()).open();
		long person = db.insertHuman(new Human(-1, "Ann", "Lee", ""));
		db.insertTask(task("old done", -1, now, now - 10 * day));
		db.insertTask(task("recent done", -1, now, now - 2 * day));
		db.insertTask(task("my late", -1, now - 1000, null));
		db.insertTask(task("her late", person, now - 1000, null));
		MainActivity main = Screens.startApp();
		assertEquals(0, doneInBrowser(main));
		// A first visit to Settings, left with Back: its screen is gone and hears no more changes.
		openSettings(main);
		settings.onBackPressed();
		controller.pause().stop().destroy();

		PreferenceFragment f = openSettings(main);
		tap(f.getPreferenceScreen(), SettingsManager.PEOPLE_TASKS_ALERT_KEY);
		tap(f.getPreferenceScreen(), SettingsManager.AUTOREMOVE_DAYS);
		// The second entry of the auto-remove list is the one-week choice that the check below
		// relies on.
		choose(1);
		PreferenceScreen view = (PreferenceScreen) tap(f.getPreferenceScreen(), "pref_change_view_screen");
		tap(view, SettingsManager.SHOW_DONE_TASKS_IN_TODO_BROWSER_KEY);
		assertFalse(settings.isFinishing());
		tap(view, SettingsManager.LANGUAGE_KEY);
		choose(2);
		main = back(main);

		assertEquals("ru", main.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Мои задачи", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		assertFalse(main.isFinishing());
		// Done tasks older than a week went at the start; the recent one shows in the browser.
		assertEquals("[recent done, my late]", contents(db.getMyTasks()));
		assertEquals(1, doneInBrowser(main));
		// Alerts: my late task notifies, hers does not.
		new AlertReceiver().onReceive(Screens.context(), new Intent());
		NotificationManager nm = (NotificationManager) Screens.context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		db.close();
	}

	@Test
	public void alarmSoundIsChosenThroughTheFileChooser() throws Exception {
		// Mounted external storage lets the file chooser list the folder made below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "music");
		music.mkdirs();
		File song = new File(music, "song.mp3");
		song.createNewFile();
		new File(music, "note.txt").createNewFile();
		MainActivity main = Screens.startApp();
		PreferenceFragment f = openSettings(main);
		tap(f.getPreferenceScreen(), SettingsManager.ALARM_SOUND_KEY);
		Intent chooserIntent = Screens.nextStarted(settings);
		assertEquals(FileChooserActivity.FILETYPES_SOUNDS, chooserIntent.getIntExtra(FileChooserActivity.FILETYPES, -1));
		// Built from the very intent Settings started, so it keeps the sound-only filter checked
		// above.
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.fileList);
		tapFile(files, "music");
		assertEquals(2, files.getAdapter().getCount()); // the parent folder and song.mp3, not note.txt
		tapFile(files, "song.mp3");
		assertTrue(chooser.isFinishing());
		// The request intent passed back is the one Settings started, so its result handler treats
		// this as the sound choice.
		shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(song.getAbsolutePath(), f.findPreference(SettingsManager.ALARM_SOUND_KEY).getSummary());
		DataSource sound = DataSource.toDataSource(song.getAbsolutePath());
		// The media player shadow only accepts a data source it has info for; this one lasts 1000
		// ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// The alarm screen reads the saved path from the preference and gives it to its player.
		assertEquals(sound, shadowOf(alarm.mp).getDataSource());
	}

	private static void tapFile(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((File) lv.getAdapter().getItem(i)).getName().equals(name)) {
				// The view is null and the row id equals its position; only the position picks the
				// file.
				lv.performItemClick(null, i, i);
				return;
			}
		}
		// Fails with the missing name, for example when the chooser filtered the file out.
		throw new AssertionError(name);
	}
}
