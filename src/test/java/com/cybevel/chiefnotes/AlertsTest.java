/*
 * Checks the notifications AlertReceiver posts for due-soon and overdue tasks, split into the
 * user's and other people's tasks. Pausing the main screen schedules an immediate alarm. Firing it
 * posts one notification per qualifying task, keyed by task id, schedules one next alarm at the
 * nearest alert moment still ahead, and broadcasts a widget update. Tapping a notification opens
 * the main screen on the people tab and clears all notifications, and each of the two settings
 * switches one group off.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private static final long HOUR = 3600000L;
	private final long now = System.currentTimeMillis();
	private TasksDBAdapter db;

	@Test
	public void alarmNotifiesDueAndOverdueTasksAsTheSettingsAllowAndAimsTheNextAlarm() throws Exception {
		Context context = Screens.context();
		db = new TasksDBAdapter(context).open();
		long ivan = db.insertHuman(new Human(-1, "Ivan", "Petrov", "Sergeevich"));
		// Thirty minutes left with a one-hour alert: due soon.
		long soon = task(-1, "call the bank", now + HOUR / 2, HOUR, null, false);
		long late = task(-1, "buy bread", now - HOUR, 0, null, false);
		long ivans = task(ivan, "send the offer", now - 2 * HOUR, 0, null, false);
		// Five hours left with a one-hour alert: not yet due, and its alert moment is now + 4 h.
		task(ivan, "prepare the slides", now + 5 * HOUR, HOUR, null, false);
		// Done and archived tasks are skipped even though they are overdue.
		task(-1, "done already", now - HOUR, 0, new Date(now - 2 * HOUR), false);
		task(-1, "archived", now - HOUR, 0, null, true);
		// Its alert moment, now + 29 h, is later than the slides' one, so it is not the next
		// alarm.
		task(-1, "far away", now + 30 * HOUR, HOUR, null, false);

		// The main screen going away hands over to the alarm, which fires.
		Screens.launch(Screens.launchIntent()).pause();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The trigger is at most a second ahead, so the alarm is due at once.
		assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 1000);
		alarm.operation.send();
		Screens.idle();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager snm = shadowOf(nm);
		// Three: call the bank, buy bread and send the offer; notification ids are the task ids
		// cast to int.
		assertEquals(3, snm.size());
		assertNotification(snm.getNotification((int) soon), "Task due soon", "call the bank");
		assertNotification(snm.getNotification((int) late), "Task overdue", "buy bread");
		assertNotification(snm.getNotification((int) ivans), "Task overdue", "send the offer");
		assertEquals(R.drawable.ic_expired, snm.getNotification((int) late).getSmallIcon().getResId());
		assertEquals(R.drawable.ic_nearest, snm.getNotification((int) soon).getSmallIcon().getResId());
		// The next alarm comes at the nearest alert moment still ahead.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// The 5 h deadline minus the 1 h alert gives now + 4 h, the only alarm left scheduled.
		assertEquals(now + 4 * HOUR, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The widget update is the last broadcast the alarm sends.
		Intent widget = sent.get(sent.size() - 1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget.getAction());
		assertEquals(TasksWidget.class.getName(), widget.getComponent().getClassName());

		// Tapping Ivan's notification opens the main screen on people's tasks.
		snm.getNotification((int) ivans).contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The notification's intent carries the task id in the task_id extra.
		assertEquals(ivans, open.getLongExtra("task_id", -1));
		FragmentActivity main = Screens.launch(open).get();
		assertEquals(Screens.launchIntent().getComponent().getClassName(), main.getClass().getName());
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		ListView people = (ListView) Screens.fragment(main, R.id.pager, 2).getView().findViewById(R.id.myListView);
		// Ivan's two tasks: send the offer and prepare the slides.
		assertEquals(2, people.getCount());
		assertEquals(0, snm.size());

		// People's alerts off: only mine; then mine off too: none.
		SettingsManager.setPeopleTasksAlertEnabled(context, false);
		new AlertReceiver().onReceive(context, new Intent(context, AlertReceiver.class));
		// Only the user's two: call the bank and buy bread.
		assertEquals(2, snm.size());
		assertTrue(snm.getNotification((int) ivans) == null);
		// Cleared so the next count shows only what the last run posted.
		nm.cancelAll();
		SettingsManager.setMyTasksAlertEnabled(context, false);
		new AlertReceiver().onReceive(context, new Intent(context, AlertReceiver.class));
		assertEquals(0, snm.size());
		db.close();
	}

	/**
	 * Every task is created a day ago; done and archive set its state at insert.
	 */
	private long task(long owner, String content, long expires, long alertTime, Date done, boolean archive) {
		return db.insertTask(new Task(-1, owner, new Date(now - 24 * HOUR), new Date(expires), done,
				content, "", 0, -1, alertTime, now - 24 * HOUR, archive, -1));
	}

	private static void assertNotification(Notification n, String title, String text) {
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals(text, shadowOf(n).getContentText().toString());
	}
}
