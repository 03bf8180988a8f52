/*
 * Drives AlertReceiver directly against a real database and checks the AlarmActivity it starts.
 * Tasks with the alarm flag that are overdue, or within their alert time of the deadline, are
 * listed, marked in the database as expired-alarmed or nearest-alarmed, and rung on the alarm
 * stream. A marked task does not ring again until it moves from due soon to overdue. The chosen
 * sound is used when it can be played, and the bundled bell otherwise.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {

	private static final long HOUR = 3600000L;
	/**
	 * Captured once, so every deadline here is relative to the same moment.
	 */
	private final long now = System.currentTimeMillis();
	private final Context context = RuntimeEnvironment.getApplication();
	private TasksDBAdapter db;

	@Test
	public void alarmScreenListsAndMarksTheTasksAndPlaysUntilSoundOff() {
		Uri bell = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm);
		Uri chosen = Uri.parse("/sdcard/Music/bell.mp3");
		// Only the bell and the chosen file are given media info, each with a 5000 ms length; the
		// gone file used later has none.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, bell), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, chosen), new ShadowMediaPlayer.MediaInfo(5000, 0));
		db = new TasksDBAdapter(context).open();
		long ivan = db.insertHuman(new Human(-1, "Ivan", "Petrov", "Sergeevich"));
		// Overdue but without the alarm flag, so it is never listed.
		task(-1, "no alarm", now - HOUR, 0, false);
		long late = task(-1, "buy bread", now - HOUR, 0, true);
		// Due in half an hour with a one-hour alert time, so already inside its alert window: due
		// soon, not overdue.
		long soon = task(ivan, "send the offer", now + HOUR / 2, HOUR, true);

		Intent start = receive();
		assertEquals(AlarmActivity.class.getName(), start.getComponent().getClassName());
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, start).setup().get();

		ListView lv = (ListView) alarm.findViewById(R.id.alarmTasksListView);
		// Two rows: the overdue task first, then the due-soon one.
		assertEquals(2, lv.getCount());
		assertEquals("buy bread", content(lv, 0));
		assertEquals("send the offer", content(lv, 1));
		assertTrue(db.getTask(late).isExpiredAlarmed());
		assertTrue(db.getTask(soon).isNearestAlarmed());
		assertFalse(db.getTask(soon).isExpiredAlarmed());

		ShadowMediaPlayer player = shadowOf(alarm.mp);
		assertEquals(State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(context, bell), player.getDataSource());
		assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
		Screens.click(alarm.getWindow().getDecorView(), R.id.soundOffButton);
		// Sound off stops and releases the player, leaving it in END.
		assertEquals(State.END, player.getState());

		// Alarmed tasks ring no more; once overdue, the due-soon one rings again, with the chosen sound.
		assertNull(receive());
		Task t = db.getTask(soon);
		// Moving the deadline into the past turns the nearest-alarmed task into an overdue one
		// that is not yet expired-alarmed.
		t.setDateExpires(new Date(now - 1000));
		db.updateTask(t);
		SettingsManager.setAlarmSound(context, chosen.toString());
		start = receive();
		assertEquals(AlarmActivity.class.getName(), start.getComponent().getClassName());
		alarm = Robolectric.buildActivity(AlarmActivity.class, start).setup().get();
		lv = (ListView) alarm.findViewById(R.id.alarmTasksListView);
		assertEquals(1, lv.getCount());
		assertEquals("send the offer", content(lv, 0));
		player = shadowOf(alarm.mp);
		assertEquals(DataSource.toDataSource(context, chosen), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		// Twenty seconds outlast the 5000 ms sound, so playback completes and the player ends by
		// itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(State.END, player.getState());

		// A chosen sound that is gone gives way to the bell.
		SettingsManager.setAlarmSound(context, "/sdcard/Music/gone.mp3");
		// Same intent, new activity: the sound setting is read anew.
		alarm = Robolectric.buildActivity(AlarmActivity.class, start).setup().get();
		player = shadowOf(alarm.mp);
		assertEquals(DataSource.toDataSource(context, bell), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		db.close();
	}

	/**
	 * Runs the receiver synchronously and returns the activity it started, or null when it started
	 * none.
	 */
	private Intent receive() {
		new AlertReceiver().onReceive(context, new Intent(context, AlertReceiver.class));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Each task is created a day earlier, and the alarm flag is set before the insert so that it
	 * is stored.
	 */
	private long task(long owner, String content, long expires, long alertTime, boolean alarm) {
		Task t = new Task(-1, owner, new Date(now - 24 * HOUR), new Date(expires), null,
				content, "", 0, -1, alertTime, now - 24 * HOUR, false, -1);
		t.setAlarmNeeded(alarm);
		return db.insertTask(t);
	}

	private static String content(ListView lv, int position) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.contentTextView))
				.getText().toString();
	}
}
