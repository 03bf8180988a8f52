/*
 * Schedules and cancels a single wake-up alarm that broadcasts to AlertReceiver. Both methods
 * build an equal PendingIntent (same target, request code 0), so scheduling again replaces the
 * pending alarm and stopAlarm cancels whichever one is set.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmController {
	
	/**
	 * Starts alarm with paricular time
	 * @param _nextTime time when alarm should be called
	 */
	public static void startAlarm(Context _context, long _nextTime){
	    AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(_context, AlertReceiver.class);
	    PendingIntent pi = PendingIntent.getBroadcast(_context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
	    // RTC_WAKEUP reads _nextTime as wall-clock epoch milliseconds and wakes the device if it
	    // is asleep.
	    am.set(AlarmManager.RTC_WAKEUP, _nextTime, pi);
	}
	
	/**
	 * Starts alarm in one second
	 */
	public static void startAlarm(Context _context){
		startAlarm(_context, System.currentTimeMillis() + 1000);
	}
	
	/**
	 * Cancels alarm
	 */
	public static void stopAlarm(Context _context){
	    AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(_context, AlertReceiver.class);
	    PendingIntent pi = PendingIntent.getBroadcast(_context, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
	    am.cancel(pi);
	}
}
