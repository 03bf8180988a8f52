/*
 * Runs on each alarm broadcast. It turns active repeating tasks into task rows and posts a
 * notification for each nearest and expired task that the alert settings allow. It then
 * reschedules the alarm to the earliest future moment among the repeating tasks' next alert and
 * the undone tasks' alert times. Finally it asks the task widgets to redraw and, if some task
 * still needs an audible alarm, starts AlarmActivity once.
 */
package com.cybevel.chiefnotes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class AlertReceiver extends BroadcastReceiver {
	
	private TasksDBAdapter dbAdapter = null;
	
    @Override
    public void onReceive(Context _context, Intent _intent) {

    	boolean myAlerts = SettingsManager.isMyTasksAlertEnabled(_context);
    	boolean peopleAlerts = SettingsManager.isPeopleTasksAlertEnabled(_context);
    	
    	if (dbAdapter == null)
    		dbAdapter = new TasksDBAdapter(_context);
    	dbAdapter.open();

    	// Long.MAX_VALUE stands for no alarm; the alarm is rescheduled only if something lowers
    	// it.
    	long nearestAlarmTime = Long.MAX_VALUE;
    	ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
    	ArrayList<Task> genTasks = new ArrayList<Task>();
    	long nowMillis = System.currentTimeMillis();
    	for (RepeatingTask rt : rtasks)
    		if (rt.isActive()){
    			genTasks.addAll(rt.generateTasks(nowMillis));
    			if (rt.getNextAlertTime() < nearestAlarmTime)
    				nearestAlarmTime = rt.getNextAlertTime();
    		}
    	// Generated rows are stored first, then the repeating tasks are written back after
    	// generation.
    	dbAdapter.insertTasks(genTasks);
    	dbAdapter.updateRepeatingTasks(rtasks);
    	
    	ArrayList<Task> nearestTasks = dbAdapter.getNearestTasks(System.currentTimeMillis());
    	ArrayList<Task> expiredTasks = dbAdapter.getExpiredTasks(System.currentTimeMillis());
    	
    	for (Task t : nearestTasks)
    		if ( (t.getOwner() < 0 && myAlerts) || (t.getOwner() >= 0 && peopleAlerts) ){
    			int iconRes;
    			// Icon by kind: root project, task inside a project, or plain task.
    			if (t.isRootProject()){
    				iconRes = R.drawable.ic_nearest_project;
    			} else if (t.isProject()){
    				iconRes = R.drawable.ic_nearest_project_task;
    			} else {
    				iconRes = R.drawable.ic_nearest;
    			}
        		showNotification(_context, 
        						_context.getResources().getString(R.string.nearest_notification_title), 
        						t, iconRes);
    		}
    	for (Task t : expiredTasks)
    		if ( (t.getOwner() < 0 && myAlerts) || (t.getOwner() >= 0 && peopleAlerts) ){
    			int iconRes;
    			if (t.isRootProject()){
    				iconRes = R.drawable.ic_expired_project;
    			} else if (t.isProject()){
    				iconRes = R.drawable.ic_expired_project_task;
    			} else {
    				iconRes = R.drawable.ic_expired;
    			}
        		showNotification(_context, 
            					_context.getResources().getString(R.string.expired_notification_title), 
            					t, iconRes);
    		}
    	
    	ArrayList<Task> undoneTasks = dbAdapter.getUndoneTasks();
    	dbAdapter.close();
    	
    	long now = System.currentTimeMillis();
    	for (Task t : undoneTasks){
    		// The alert moment is the expiry minus the task's lead: a task expiring at 18:00 with
    		// alertTime 3,600,000 ms gives 17:00. Only moments still ahead can lower the next
    		// alarm.
    		long expires = t.getDateExpires().getTime() - t.getAlertTime();
    		if ((expires > now) && (expires < nearestAlarmTime))
    			nearestAlarmTime = expires;
    	}
    	
    	// Replaces any pending alarm, because AlarmController reuses one PendingIntent.
    	if (nearestAlarmTime < Long.MAX_VALUE)
    		AlarmController.startAlarm(_context, nearestAlarmTime);
    	
    	updateWidgets(_context);

    	ArrayList<Task> expiredAndNearestTasks = new ArrayList<Task>();
    	expiredAndNearestTasks.addAll(expiredTasks);
    	expiredAndNearestTasks.addAll(nearestTasks);
    	// Expired tasks are checked first, each list by its own alarmed bit, as AlarmActivity marks
    	// them. At most one AlarmActivity is started, and it loads its own list using this same "now".
    	for (int i = 0; i < expiredAndNearestTasks.size(); i++){
    		Task task = expiredAndNearestTasks.get(i);
    		// With 2 expired and 3 nearest tasks, indexes 0 and 1 use the expired check and 2 to 4
    		// use the nearest check.
    		if (i < expiredTasks.size() ? !task.isAlarmNeededAndExpiredNotAlarmed()
    				: !task.isAlarmNeededAndNearestNotAlarmed())
            	continue;
            
    		Intent alarmIntent = new Intent(_context, AlarmActivity.class);
    		// Needed to start an activity from a receiver's context, which has no task of its own.
    		alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		alarmIntent.putExtra("now", now);
        	_context.startActivity(alarmIntent);
    		break;
    	}    	
    }
    
	/**
	 * The task id is both the request code and the notification id, so each task keeps its own
	 * notification and a later alert for the same task replaces it. The extras let MainActivity
	 * open that task.
	 */
	private void showNotification(Context _context, String _title, Task _task, int _icon) {
		
		Intent resultIntent = new Intent(_context, MainActivity.class);
		resultIntent.putExtra("task_owner", _task.getOwner());
		resultIntent.putExtra("task_id", _task.getId());
		PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, (int)_task.getId(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		  
		Notification mNotification = new Notification.Builder(_context)
			.setSmallIcon(_icon)
			.setContentTitle(_title)
			.setContentText(_task.getContent())
			.setContentIntent(resultPendingIntent)
			.getNotification();
	
		// Adds the default sound to the built notification.
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		
		NotificationManager mNotificationManager =
				(NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify((int)_task.getId(), mNotification);
	}
	
	/**
	 * Sends the same update broadcast the system uses, carrying every placed TasksWidget id, so
	 * all of them redraw.
	 */
	public static void updateWidgets(Context _context) {
		
		ComponentName cn = new ComponentName(_context, TasksWidget.class);
		AppWidgetManager awm = AppWidgetManager.getInstance(_context);
		int[] ids = awm.getAppWidgetIds(cn);
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setClass (_context, TasksWidget.class); 
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		_context.sendBroadcast(intent);
	}
}
