/*
 * Resolves the launcher activity from the package manager's launch intent, loading its class by
 * name, and builds it through Robolectric's full lifecycle. It prints each ViewPager page title
 * with the current page marked, then finds the first list inside the current page's fragment and
 * prints every row's texts. findList and texts walk the view tree recursively. Finally it draws
 * the whole window into an ARGB bitmap for the screenshot.
 */
package com.cybevel.chiefnotesfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity in Robolectric as the launcher does, prints
 * what the main screen shows and writes a screenshot to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Launcher: " + launcher.getName());
		System.out.println("Title: " + activity.getTitle());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println((i == pager.getCurrentItem() ? "* tab " : "  tab ") + i + ": "
					+ pager.getAdapter().getPageTitle(i));
		}
		// The tag is the pager id plus the current position, the form FragmentPagerAdapter uses to
		// name its page fragments.
		Fragment tab = activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		AdapterView<?> list = findList(tab.getView());
		Adapter adapter = list.getAdapter();
		System.out.println("Rows of the visible tab: " + adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convert view makes the adapter build a fresh row for each
			// position.
			System.out.println("  " + texts(adapter.getView(i, null, list)));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the configured screen
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static AdapterView<?> findList(View v) {
		// Searches depth-first in child order and returns the first AdapterView, or null if there
		// is none.
		if (v instanceof AdapterView) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String texts(View v) {
		// Any TextView subclass, such as a Button, yields its own trimmed text, and its children
		// are not searched.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString().trim();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty()) {
					// Non-empty texts are joined with " | ", so a row holding "A" and "B" prints
					// "A | B".
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
