package com.cybevel.chiefnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: start the app as the launcher does and drive its screens and dialogs.
 */
public final class Screens {

	private Screens() { }

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher's intent for this app, as the manifest declares it (MainActivityFree). */
	public static Intent launchIntent() {
		return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
	}

	/** Starts the launcher activity with the given intent through create, start, resume. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends FragmentActivity> launch(Intent intent) {
		try {
			Class<? extends FragmentActivity> cls = (Class<? extends FragmentActivity>)
					Class.forName(launchIntent().getComponent().getClassName());
			ActivityController<? extends FragmentActivity> c = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from the launcher and returns its main screen. */
	public static MainActivity startApp() {
		return (MainActivity) launch(launchIntent()).get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the main screen's tab at position and returns its fragment. */
	public static <T extends Fragment> T showTab(FragmentActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		idle();
		return fragment(activity, R.id.pager, position);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T fragment(FragmentActivity activity, int pagerId, int position) {
		return (T) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
	}

	/** The dialog fragment shown under tag. */
	@SuppressWarnings("unchecked")
	public static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
		idle();
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of an AlertDialog. */
	public static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** Checks the row at position, as a tap on it does. */
	public static void check(ListView lv, int position) {
		lv.setItemChecked(position, true);
		idle();
	}

	/** The activity that the given activity started last, or null. */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
