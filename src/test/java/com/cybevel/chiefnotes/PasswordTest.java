/*
 * Checks setting the password and the lock it puts on the main screen. change fills the settings
 * password dialog and presses OK. enter expects the main screen to finish and start
 * PasswordActivity, types a password there, and launches the main screen that this starts. The
 * first test sets, refuses and changes the password, then checks that an outdated password leads
 * back to the password screen. The second starts cold with language ru and a notification's
 * extras, and checks that the app restarts once with those extras before asking for the password.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cybevel.chiefnotesfree.MainActivityFree;
import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	/** Fills the password dialog's three fields and presses OK. */
	private static void change(PreferenceFragment f, String old, String typed, String repeated) {
		// SettingsTest.tap clicks the preference; its dialog is then read from the
		// DialogPreference.
		Preference p = SettingsTest.tap(f.getPreferenceScreen(), SettingsManager.PASSWORD);
		Dialog d = ((android.preference.DialogPreference) p).getDialog();
		((EditText) d.findViewById(R.id.oldPasswordTextEdit)).setText(old);
		((EditText) d.findViewById(R.id.newPasswordTextEdit)).setText(typed);
		((EditText) d.findViewById(R.id.repeatPasswordTextEdit)).setText(repeated);
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Types into the password screen that main asked for and returns the main screen it opens. */
	private static MainActivity enter(MainActivity main, String password) {
		// A locked main screen finishes at once and starts the password screen.
		assertTrue(main.isFinishing());
		Intent ask = Screens.nextStarted(main);
		assertEquals(PasswordActivity.class.getName(), ask.getComponent().getClassName());
		PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class, ask).setup().get();
		((EditText) screen.findViewById(R.id.passwordTextEdit)).setText(password);
		Screens.click(screen.getWindow().getDecorView(), R.id.passwordButton);
		assertTrue(screen.isFinishing());
		// The password screen finishes and starts the next screen, which is launched here and
		// returned as the main screen.
		return (MainActivity) Screens.launch(Screens.nextStarted(screen)).get();
	}

	@Test
	public void passwordIsSetChangedAndLocksTheMainScreen() {
		MainActivity main = Screens.startApp();
		PreferenceFragment f = SettingsTest.openSettings(main);
		// An empty old field is accepted while no password is set.
		change(f, "", "abc", "abc");
		assertTrue(SettingsManager.checkPassword(main, "abc"));
		change(f, "wrong", "xyz", "xyz");
		assertEquals(main.getString(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
		change(f, "abc", "xyz", "xy");
		assertEquals(main.getString(R.string.new_password_not_matches_confirmation), ShadowToast.getTextOfLatestToast());
		// The wrong old password and the mismatched repeat were both refused, so abc is still the
		// password.
		assertTrue(SettingsManager.checkPassword(main, "abc"));
		change(f, "abc", "xyz", "xyz");
		assertTrue(SettingsManager.checkPassword(main, "xyz"));

		// The outdated password abc opens a main screen that finishes and asks again; the second
		// enter checks this and unlocks with xyz.
		main = enter(Screens.startApp(), "abc");
		main = enter(main, "xyz");
		assertFalse(main.isFinishing());
		// Once the right password is entered, nothing more is started.
		assertNull(Screens.nextStarted(main));
	}

	@Test
	public void aColdStartInAnotherLanguageRestartsWithItsExtrasAndAsksOnce() {
		SettingsManager.setPassword(Screens.context(), "xyz");
		// With language ru stored, creating the launcher restarts MainActivity, as asserted below.
		PreferenceManager.getDefaultSharedPreferences(Screens.context()).edit()
				.putString(SettingsManager.LANGUAGE_KEY, "ru").commit();
		Intent fromNotification = Screens.launchIntent().putExtra("task_id", 7L).putExtra("task_owner", 3L);
		// create alone is enough here, because the launcher finishes during it.
		MainActivity first = Robolectric.buildActivity(MainActivityFree.class, fromNotification).create().get();
		assertTrue(first.isFinishing());
		Intent restart = Screens.nextStarted(first);
		// Only the restart is started; the password is asked for only after it.
		assertNull(Screens.nextStarted(first));
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(7L, restart.getLongExtra("task_id", -1));
		assertEquals(3L, restart.getLongExtra("task_owner", -1));
		// The restarted screen asks for the password once; after it is entered, nothing more is
		// started.
		MainActivity main = enter(Robolectric.buildActivity(MainActivityFree.class, restart).create().get(), "xyz");
		assertNull(Screens.nextStarted(main));
	}
}
