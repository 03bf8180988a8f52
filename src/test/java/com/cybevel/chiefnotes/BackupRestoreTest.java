/*
 * Exercises backup and restore from the main menu against a real database and mounted external
 * storage. A backup writes a backup<digits>.bak file into the chiefnotes folder. Restore lists
 * such files in a dialog and, on OK with a row checked, replaces the database with the chosen one
 * and refreshes the shown lists. The first case checks that people, tasks and templates round-trip
 * with all their columns. The second checks each refusal: no folder, a file in its place, no
 * storage, too many people for the free edition, an older version 3 file and an unreadable file.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	private TasksDBAdapter db;
	/**
	 * Backups live in this folder at the root of external storage.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "chiefnotes");

	@Before
	public void mount() {
		// Storage is mounted before each case, since the second one unmounts it for a while.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db = new TasksDBAdapter(Screens.context()).open();
	}

	private static ListView myTasks(MainActivity main) {
		return (ListView) Screens.fragment(main, R.id.pager, 1).getView().findViewById(R.id.myListView);
	}

	/** Menu Restore: the dialog's list of backups. */
	private static AlertDialog restoreDialog(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_backup_restore);
		BackupSelectionDialogFragment f = Screens.dialog(main, "backups_list_dialog");
		return (AlertDialog) f.getDialog();
	}

	/** Menu Restore, the first backup listed, OK. */
	private static void restoreTheFirst(MainActivity main) {
		AlertDialog d = restoreDialog(main);
		Screens.check(backups(d), 0);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static ListView backups(AlertDialog d) {
		return (ListView) d.findViewById(R.id.selectBackupListView);
	}

	@Test
	public void backupKeepsEveryColumnAndRestoreShowsItAtOnce() {
		Human lee = new Human(-1, "Ann", "Lee", "", "boss", 1985);
		ArrayList<Human.MetaDataElement> meta = new ArrayList<Human.MetaDataElement>();
		// A 2×2 bitmap image is stored so the restore can be checked to bring back binary
		// metadata.
		meta.add(new Human.MetaDataElement(-1, Human.DATATYPE_IMAGE, 0, null,
				new BitmapDrawable(null, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))));
		lee.setMetaData(meta);
		long ann = db.insertHuman(lee);
		db.insertHuman(new Human(-1, "Bob", "Ray", "", "", 1990));
		long now = System.currentTimeMillis();
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now + 3600000), null, "mine", "", 2, -1, 0, false));
		db.insertTask(new Task(-1, ann, new Date(now), new Date(now + 7200000), null, "hers", "", 1, -1, 0, false));
		// Months 4095 sets all twelve month bits and 127 sets all seven weekday bits; the template
		// is inactive, with createTime 3600000 and startTime 1234567, both checked after restore.
		db.insertRepeatingTask(new RepeatingTask(-1, ann, 4095, 0, 127, "weekly", false, 0, 0, 3600000, 1234567L));
		MainActivity main = Screens.startApp();

		shadowOf(main).clickMenuItem(R.id.menu_backup_create);
		assertEquals(main.getString(R.string.backup_complete), ShadowToast.getTextOfLatestToast());
		String[] files = folder.list();
		assertEquals(1, files.length);
		assertTrue(files[0].matches("backup\\d+\\.bak"));

		// After the backup: one more task, a person (her task becomes mine) and the template gone.
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), null, "later", "", 0, -1, 0, false));
		db.removeHuman(db.getHuman(ann));
		db.removeRepeatingTask(db.getRepeatingTasks().get(0));
		main = Screens.startApp();
		// Three in My tasks: mine, later, and hers, which became the user's when Ann was removed.
		assertEquals(3, myTasks(main).getCount());

		AlertDialog d = restoreDialog(main);
		assertEquals(1, backups(d).getCount());
		// Drops the 6 letters of backup and the 4 of .bak, leaving the digits, which the dialog
		// shows as the dd-MM-yyyy HH:mm date of those milliseconds.
		String stamp = files[0].substring(6, files[0].length() - 4);
		TextView row = (TextView) backups(d).getAdapter().getView(0, null, backups(d)).findViewById(R.id.backupTextView);
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(stamp))),
				row.getText().toString());
		Screens.check(backups(d), 0);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());

		// The restore drops later and returns hers to Ann, leaving mine alone in My tasks.
		assertEquals(1, myTasks(main).getCount());
		assertEquals("[mine]", SettingsTest.contents(db.getMyTasks()));
		assertEquals("[hers]", SettingsTest.contents(db.getPeopleTasks()));
		Human restored = db.getHuman(ann);
		assertEquals("boss", restored.getNote());
		assertEquals(1985, restored.getBirthday());
		assertNotNull(restored.getMetaData(Human.DATATYPE_IMAGE).get(0).getImage());
		// Ann and Bob again, two people.
		assertEquals(2, db.getAllHumans().size());
		assertEquals(1234567L, db.getRepeatingTasks().get(0).getStartTime());
		assertEquals(3600000L, db.getRepeatingTasks().get(0).getCreateTime());
	}

	@Test
	public void restoreRefusesWhatTheCodeChecks() throws Exception {
		long now = System.currentTimeMillis();
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), null, "kept", "", 0, -1, 0, false));
		MainActivity main = Screens.startApp();
		// No backup folder yet: the list is empty and OK restores nothing.
		AlertDialog d = restoreDialog(main);
		assertEquals(0, backups(d).getCount());
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
		assertNull(ShadowToast.getTextOfLatestToast());

		// A plain file where the folder goes lists no backups, and a backup says why it fails.
		folder.getParentFile().mkdirs();
		// A plain file takes the folder's name, so the folder cannot be created.
		assertTrue(folder.createNewFile());
		assertEquals(0, backups(restoreDialog(main)).getCount());
		shadowOf(main).clickMenuItem(R.id.menu_backup_create);
		assertEquals(main.getString(R.string.backup_mkdir_error), ShadowToast.getTextOfLatestToast());
		// Removed so the next backup can create the folder.
		folder.delete();

		// Without external storage the backup writes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(main).clickMenuItem(R.id.menu_backup_create);
		assertFalse(folder.exists());
		assertEquals(main.getString(R.string.backup_storage_error), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The free edition refuses a backup with more than 5 people and keeps the data.
		for (int i = 0; i < 6; i++) {
			db.insertHuman(new Human(-1, "P" + i, "S", ""));
		}
		shadowOf(main).clickMenuItem(R.id.menu_backup_create);
		// Changes made after that backup, which the refused restore must leave in place.
		for (Human h : db.getAllHumans()) {
			db.removeHuman(h);
		}
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), null, "new", "", 0, -1, 0, false));
		restoreTheFirst(main);
		assertEquals(main.getString(R.string.free_version_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getAllHumans().size());
		assertEquals("[kept, new]", SettingsTest.contents(db.getMyTasks()));

		// A version 3 backup without the project column restores its tasks as ordinary ones.
		for (File f : folder.listFiles()) {
			f.delete();
		}
		// This backup holds no people, only the tasks kept and new.
		shadowOf(main).clickMenuItem(R.id.menu_backup_create);
		File bak = folder.listFiles()[0];
		SQLiteDatabase v3 = SQLiteDatabase.openDatabase(bak.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Drops the project column and marks the file as version 3, so restore must read an older
		// layout.
		v3.execSQL("ALTER TABLE tasksTable DROP COLUMN " + TasksDBAdapter.TASKS_KEY_PROJECT_ID);
		v3.setVersion(3);
		v3.close();
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), null, "after", "", 0, -1, 0, false));
		restoreTheFirst(main);
		assertEquals(main.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
		// Restored: the task after, added later, is gone again.
		assertEquals("[kept, new]", SettingsTest.contents(db.getMyTasks()));

		// A file that is no database is reported and changes nothing.
		Files.write(bak.toPath(), "not a database".getBytes());
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), null, "after", "", 0, -1, 0, false));
		restoreTheFirst(main);
		assertEquals(main.getString(R.string.backup_readfile_error), ShadowToast.getTextOfLatestToast());
		// The failed restore leaves the second after in place.
		assertEquals("[kept, new, after]", SettingsTest.contents(db.getMyTasks()));

		// A .bak file that the app did not name is listed by its file name.
		assertTrue(bak.renameTo(new File(folder, "backup1 (1).bak")));
		d = restoreDialog(main);
		TextView row = (TextView) backups(d).getAdapter().getView(0, null, backups(d)).findViewById(R.id.backupTextView);
		assertEquals("backup1 (1).bak", row.getText().toString());
	}
}
