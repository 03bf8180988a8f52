/*
 * Full-screen alarm that can show over the lock screen. It lists the tasks whose expired or
 * nearest alarm has not yet sounded, marks each one as alarmed in the database, and plays a
 * looping sound for twenty seconds. The sound ends on the sound-off button, when the timer fires,
 * or when the activity is destroyed, whichever comes first.
 */
package com.cybevel.chiefnotes;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class AlarmActivity extends Activity {

	ListView lv;
	TasksDBAdapter dbAdapter;
	MediaPlayer mp;
	Handler mHandler;
	boolean mediaPlayerPlaying = false;
	boolean mediaPlayerStoppedByUser = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, since window features cannot be requested once content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The mask equals the flags, so these four bits are turned on and no others change;
		// together they wake the screen and show the alarm over the keyguard.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				);
		
		setContentView(R.layout.activity_alarm);

		ImageView bSoundOff = (ImageView) findViewById(R.id.soundOffButton);
		bSoundOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				stopSound();
			}
		});

		lv = (ListView) findViewById(R.id.alarmTasksListView);
		if (dbAdapter == null)
    		dbAdapter = new TasksDBAdapter(this);
    	dbAdapter.open();
    	
    	long now = System.currentTimeMillis();
    	// AlertReceiver passes the time it read as the "now" extra, so both query with the same
    	// instant; without the extra the current time is used.
    	Intent alarmIntent = getIntent();
    	if (alarmIntent != null){
    		now = alarmIntent.getLongExtra("now", System.currentTimeMillis());
    	}
		
		ArrayList<Task> nearestTasks = dbAdapter.getNearestTasks(now);
    	ArrayList<Task> expiredTasks = dbAdapter.getExpiredTasks(now);
    	ArrayList<Task> tasksForAdapter = new ArrayList<Task>();
    	// Expired tasks go first in the list. Each one is flagged and written back at once, so the
    	// next AlertReceiver pass sees the flag and does not start this activity for it again.
    	for (Task t : expiredTasks)
    		if (t.isAlarmNeededAndExpiredNotAlarmed()){
    			t.setExpiredAlarmed(true);
    			tasksForAdapter.add(t);
    			dbAdapter.updateTask(t);
    		}
    	for (Task t : nearestTasks)
    		if (t.isAlarmNeededAndNearestNotAlarmed()){    	
    			t.setNearestAlarmed(true);
    			tasksForAdapter.add(t);
    			dbAdapter.updateTask(t);
    		}
		TaskArrayAdapter aa = new TaskArrayAdapter(this, 
					R.layout.task_list_item, 
					tasksForAdapter,
					dbAdapter != null ? dbAdapter.getAllHumans() : new ArrayList<Human>(),
					dbAdapter);
    	if (lv != null)
    		lv.setAdapter(aa);

		String soundPath = SettingsManager.getAlarmSound(this);
		// An empty setting means no sound was chosen, so the bundled raw resource is addressed by
		// an android.resource URI.
		if (soundPath.length() == 0)
			soundPath = "android.resource://" + this.getPackageName() + "/" + R.raw.alarm;
		
		if (!mediaPlayerStoppedByUser)
			playSoundForXSeconds(Uri.parse(soundPath), 20);
	}
	
	/**
	 * Starts a looping player on the alarm stream and posts stopSound after the given seconds,
	 * e.g. 20 gives 20000 ms. A URI that fails to play is retried once with the bundled bell; the
	 * outer call then returns, so only one timer is posted.
	 */
	private void playSoundForXSeconds (Uri soundUri, final int seconds) {
		
		if (soundUri != null){
			try {
				mp = new MediaPlayer();
				mp.setDataSource(this, soundUri);
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				mp.setLooping(true);
				mp.setWakeMode(this.getApplicationContext(), PowerManager.FULL_WAKE_LOCK);
				mp.prepare();
				mp.start();
				mediaPlayerPlaying = true;
			} catch (Exception e) {
				e.printStackTrace();
				// A chosen sound that is gone or unreadable gives way to the bundled bell.
				mp.release();
				Uri bell = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
				// Comparing with the bell ends the recursion when the bell itself fails; the timer
				// is still posted, but stopSound then finds nothing playing.
				if (!bell.equals(soundUri)) {
					playSoundForXSeconds(bell, seconds);
					return;
				}
			}
			
			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					try{
						stopSound();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}, seconds * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		stopSound();
		dbAdapter.close();
		super.onDestroy();
	}

	private void stopSound(){
		// The flag keeps a released player from being touched again, since the button, the timer
		// and onDestroy can each reach this method.
		if (mp != null && mediaPlayerPlaying){
			mp.stop();
			mp.release();
			mediaPlayerPlaying = false;
			mediaPlayerStoppedByUser = true;
		}
	}
}
