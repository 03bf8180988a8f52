/*
 * Checks that only the boot-completed broadcast makes the boot receiver schedule a wakeup alarm,
 * and that firing that alarm posts a notification. A task with two dates in the past is stored
 * first, so something is due. A time-changed intent is handed straight to OnBootReceiver and must
 * leave no alarm. Then a real boot broadcast is sent, and the alarm's PendingIntent is fired to
 * run AlertReceiver.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootSetsTheAlarmThatAlertsAndOtherActionsDoNothing() throws Exception {
		Context context = Screens.context();
		long now = System.currentTimeMillis();
		TasksDBAdapter db = new TasksDBAdapter(context).open();
		// Both dates lie in the past, 2 h and 1 h ago, so the alarm is expected almost at once
		// rather than later.
		db.insertTask(new Task(-1, -1, new Date(now - 7200000), new Date(now - 3600000), null,
				"buy bread", "", 0, -1, 0, false));
		db.close();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		new OnBootReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
		assertNull(shadowOf(am).getNextScheduledAlarm());

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs pending main-thread work so the broadcast reaches its receiver before the alarm is
		// read.
		Screens.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger must fall after the test's start and at most one second past the present.
		// For example, now = 1000 allows triggers in (1000, current + 1000].
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		assertEquals(AlertReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the PendingIntent delivers its saved intent to AlertReceiver; idling lets it post
		// the notification counted below.
		alarm.operation.send();
		Screens.idle();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}
}
