/*
 * Schedules or cancels one wake-up broadcast to AlertReceiver through AlarmManager.
 */
package com.cybevel.chiefnotes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmController {

	public static void startAlarm(Context _context, long _nextTime) {
		
    	AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
    	Intent intent = new Intent(_context, AlertReceiver.class);
    	// Same intent and request code every time, so a new schedule replaces the pending one.
    	PendingIntent pi = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    	am.set(AlarmManager.RTC_WAKEUP, _nextTime, pi);
	}

	public static void startAlarm(Context _context) {
		
		// Fires one second from now, letting AlertReceiver work out the real next time.
		startAlarm(_context, System.currentTimeMillis() + 1000);
	}
	
	public static void stopAlarm(Context _context) {
		
    	AlarmManager am = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
    	Intent intent = new Intent(_context, AlertReceiver.class);
    	// Built exactly as in startAlarm so AlarmManager matches and cancels it.
    	PendingIntent pi = PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	am.cancel(pi);
	}
	
}
