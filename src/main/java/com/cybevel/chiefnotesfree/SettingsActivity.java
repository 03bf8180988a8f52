/*
 * Hosts the settings screen by putting a SettingsFragment in the activity's content area. Whenever
 * the screen is created, started, restarted or resumed, it stops the app's alarm through
 * AlarmController and cancels all notifications this app has posted. onPause starts the alarm
 * again, so the alarm is stopped only while this screen is in front.
 */
package com.cybevel.chiefnotesfree;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The same stop-and-cancel pair repeats in onStart, onRestart and onResume, so each way
		// back onto the screen clears alarm and notifications.
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        
	    getFragmentManager().beginTransaction().replace(android.R.id.content,
	            new SettingsFragment()).commit();		
	}
	
	@Override
	protected void onResume()
	{
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Restarts the alarm on every pause, after any preferences were changed here.
		AlarmController.startAlarm(this);
		super.onPause();
	} 
	@Override
	protected void onStart()
	{	
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onRestart()
	{
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
		super.onRestart();
	}
	
	

}
