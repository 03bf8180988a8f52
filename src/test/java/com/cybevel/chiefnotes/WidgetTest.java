/*
 * Checks the home screen widget from end to end: its background colours, its task list and what a
 * tap on a row opens. A widget is made through the shadow widget manager, then its start and end
 * colours are set with the colour dialogs in Settings, and the redrawn background's edge pixels
 * are read. The widget service's factory builds the rows, which a plain adapter applies into the
 * widget's list, as a host would, and a laid-out row is tapped to check the intent it starts and
 * the main screen that intent opens.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/**
 * Native graphics mode draws real pixels, which the background colour checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/** Sets a widget colour through its ColorPreference dialog's four sliders. */
	private static void colour(PreferenceScreen colours, String key, int r, int g, int b) {
		// Tapping a colour preference opens its dialog, whose sliders carry the colour parts.
		Dialog d = ((DialogPreference) SettingsTest.tap(colours, key)).getDialog();
		int[] bars = { R.id.sbRed, R.id.sbGreen, R.id.sbBlue, R.id.sbOpacity };
		// Opacity 255 makes the colour fully opaque, so the edge pixels show the pure colour.
		int[] values = { r, g, b, 255 };
		for (int i = 0; i < 4; i++) {
			((SeekBar) d.findViewById(bars[i])).setProgress(values[i]);
		}
		Screens.press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Marks a row as a collection item, as the widget host's adapter does, so it keeps its fill-in intent. */
	private static RemoteViews item(RemoteViews row) {
		ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
				ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
		return row;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetListsUndoneTasksOnTheChosenColoursAndOpensTheTappedOne() {
		TasksDBAdapter db = new TasksDBAdapter(Screens.context()).open();
		long ann = db.insertHuman(new Human(-1, "Ann", "Lee", ""));
		long now = System.currentTimeMillis();
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now + 3600000), null, "mine", "", 0, -1, 0, false));
		long hers = db.insertTask(new Task(-1, ann, new Date(now), new Date(now + 7200000), null, "hers", "", 0, -1, 0, false));
		// A task with a done time, so the widget leaves it out and counts two rows.
		db.insertTask(new Task(-1, -1, new Date(now), new Date(now), new Date(now), "done", "", 0, -1, 0, false));
		db.close();
		MainActivity main = Screens.startApp();
		AppWidgetManager awm = AppWidgetManager.getInstance(main);
		int id = shadowOf(awm).createWidget(TasksWidget.class, R.layout.widget);

		// Widget colours: the start red and the end blue, through Settings; the widget redraws.
		PreferenceScreen view = (PreferenceScreen) SettingsTest.tap(SettingsTest.openSettings(main).getPreferenceScreen(), "pref_change_view_screen");
		PreferenceScreen colours = (PreferenceScreen) SettingsTest.tap(view, "pref_colors_screen");
		colour(colours, "pref_widget_start_color", 255, 0, 0);
		colour(colours, "pref_widget_end_color", 0, 0, 255);
		// Read after both colour changes, so it is the widget as redrawn by Settings.
		View widget = shadowOf(awm).getViewFor(id);
		Bitmap bg = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetBG)).getDrawable()).getBitmap();
		// Points one pixel in from each edge of a 400-pixel-wide area, halfway down; the 240 and
		// 15 limits leave room for the blend starting at the edges.
		int left = bg.getPixel(1, 200), right = bg.getPixel(398, 200);
		assertTrue(Integer.toHexString(left), Color.red(left) > 240 && Color.blue(left) < 15);
		assertTrue(Integer.toHexString(right), Color.blue(right) > 240 && Color.red(right) < 15);

		// The list: the undone tasks, through the widget's service and factory.
		final RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(
				new Intent(main, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The factory must be created and loaded, in that order, before its count and rows are
		// read.
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(2, rows.getCount());
		ListView list = (ListView) widget.findViewById(R.id.widgetListView);
		// The home screen's part: an adapter over the factory's rows, as the widget host has.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return rows.getCount(); }
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return rows.getItemId(p); }
			// Applying each row's RemoteViews inflates a real view into the list.
			public View getView(int p, View v, ViewGroup parent) { return item(rows.getViewAt(p)).apply(Screens.context(), parent); }
		});
		// Without measure and layout the list makes no child views, and getChildAt would return
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
		// Rows follow expiry: mine, due in one hour, comes before hers, due in two.
		View row = list.getChildAt(1);
		assertEquals("hers", text(row, R.id.contentTextView));
		// The owner is shown surname first.
		assertTrue(text(row, R.id.ownerTextView).contains("Lee Ann"));
		assertTrue(text(row, R.id.expiresTextView).startsWith(main.getString(R.string.expires)));
		assertTrue(text(list.getChildAt(0), R.id.ownerTextView).contains(main.getString(R.string.you)));

		// A tap on her row opens the main screen, through the free launcher, on People's tasks.
		list.performItemClick(row, 1, hers);
		Screens.idle();
		// The start is recorded on the application, since the widget's intent is not sent through
		// the main screen.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(hers, open.getLongExtra("task_id", -1));
		assertEquals(ann, open.getLongExtra("task_owner", -1));
		MainActivity opened = (MainActivity) Screens.launch(open).get();
		assertEquals("com.cybevel.chiefnotesfree.MainActivityFree", opened.getClass().getName());
		// Page 2, the people's tasks page, is shown for a task that someone else owns.
		assertEquals(2, ((ViewPager) opened.findViewById(R.id.pager)).getCurrentItem());
		// Releases the factory once its rows are no longer read.
		rows.onDestroy();
	}
}
