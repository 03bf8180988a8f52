/*
 * Hosts the settings screen as a preference fragment and keeps alarms quiet while the screen is
 * shown. onCreate, onStart, onRestart and onResume each call AlarmController.stopAlarm and cancel
 * this app's notifications, and onPause calls startAlarm on the way out.
 */
package com.cybevel.chiefnotes;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views created afterwards use the
		// light or dark style.
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);	
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
        // Replaces the whole content area with the settings fragment.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, new SettingsFragment()).commit();
	}
	
	@Override
	protected void onResume() {	
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// This is the counterpart of the stop calls in the other callbacks, so leaving the screen
		// even briefly runs startAlarm again.
		AlarmController.startAlarm(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onRestart();
	}
}
