/*
 * On each alarm broadcast it expands active repeating tasks into concrete tasks and saves them. It
 * then posts a notification for each near or expired task whose owner category has alerts enabled,
 * sets the alarm again for the earliest upcoming alert moment, and asks the task widgets to
 * refresh. The database is opened once at the start and closed before the rescheduling loop, which
 * works only on the undone tasks already loaded. The next alarm time starts at Long.MAX_VALUE and
 * is lowered by repeating tasks' next alert times and by undone tasks' future alert moments.
 */
package com.cybevel.chiefnotesfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class AlertReceiver extends BroadcastReceiver{

	//will be set at first call
	private TasksDBAdapter dbAdapter = null;
	
	@Override
	public void onReceive(Context _context, Intent _intent) {
		boolean myAlerts = SettingsManager.isMyTasksAlertEnabled(_context);
		boolean peopleAlerts = SettingsManager.isPeopleTasksAlertEnabled(_context);		
		// Sentinel for "no alarm needed"; if nothing lowers it, the check before startAlarm skips
		// rescheduling.
		long nearestAlarmTime = Long.MAX_VALUE;
		if (dbAdapter == null){
			dbAdapter = new TasksDBAdapter(_context);
		}
		dbAdapter.open();
		//generating and saving tasks from repeating tasks
		ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
		ArrayList<Task> genTasks = new ArrayList<Task>();
		long nowMillis = System.currentTimeMillis();
		for(RepeatingTask rt: rtasks){
			if (rt.isActive()){
				// Every repeating task is expanded against the same nowMillis instant, and its
				// next alert time is read only after generation.
				genTasks.addAll(rt.generateTasks(nowMillis));
				if (rt.getNextAlertTime() < nearestAlarmTime){
					nearestAlarmTime = rt.getNextAlertTime();
				}
			}
		}
		//saving changes
		dbAdapter.insertTasks(genTasks);
		// Every repeating task is written back, the inactive ones included, after generation has
		// run on the active ones.
		dbAdapter.updateRepeatingTasks(rtasks);
		//checking nearest tasks
		ArrayList<Task> nearestTasks = dbAdapter.getNearestTasks(System.currentTimeMillis());
		//checking expired tasks
		ArrayList<Task> expiredTasks = dbAdapter.getExpiredTasks(System.currentTimeMillis());
		//processing near
		for(Task t: nearestTasks){			
			// Tasks with a negative owner are gated by myAlerts and those with an owner of zero or
			// above by peopleAlerts; the expired loop below uses the same rule.
			if ((t.getOwner()<0 && myAlerts)||
				(t.getOwner()>=0 && peopleAlerts)){
				int iconRes = 0;
				// Root project is tested first, so a task for which both checks hold gets the
				// project icon, not the project-task icon.
				if (t.isRootProject()){
					iconRes = R.drawable.ic_nearest_project;
				} else if (t.isProject()){
					iconRes = R.drawable.ic_nearest_project_task;
				} else {
					iconRes = R.drawable.ic_nearest;
				}
				// The task id, cast to int, is the notification id, so a later alert for the same
				// task replaces its earlier notification instead of adding another.
				showNotification(_context, _context.getResources().getString(R.string.nearest_notification_title), 
						t.getContent(), iconRes, (int)t.getId());
			}
		}
		//processing expired
		for(Task t: expiredTasks){
			if ((t.getOwner()<0 && myAlerts)||
				(t.getOwner()>=0 && peopleAlerts)){
				int iconRes = 0;
				if (t.isRootProject()){
					iconRes = R.drawable.ic_expired_project;
				} else if (t.isProject()){
					iconRes = R.drawable.ic_expired_project_task;
				} else {
					iconRes = R.drawable.ic_expired;
				}			
				showNotification(_context, _context.getResources().getString(R.string.expired_notification_title), 
						t.getContent(), iconRes, (int)t.getId());
			}
		}
		//finding nearest alert time for setting alarm
		ArrayList<Task> undoneTasks = dbAdapter.getUndoneTasks();
		dbAdapter.close();
		long now = System.currentTimeMillis();
		for(Task t: undoneTasks){
			// Alert moment is expiry minus the alert lead time; for example, expiry at 10:00 with
			// an alert time of 900,000 ms gives 9:45. Only moments still in the future can become
			// the next alarm.
			long expires = t.getDateExpires().getTime() - t.getAlertTime();
			if ((expires > now) && (expires < nearestAlarmTime)){
				nearestAlarmTime = expires;
			}
		}
		if (nearestAlarmTime < Long.MAX_VALUE){
			AlarmController.startAlarm(_context, nearestAlarmTime);
		}
		// Widgets are refreshed after the database changes above, so they show the newly generated
		// tasks.
		updateWidgets(_context);
	}	
	
	private void showNotification(Context _context, String _title, String _text, int _icon, int _id){
        Intent resultIntent = new Intent(_context, MainActivity.class);
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(_context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification mNotification = new Notification.Builder(_context)
			.setSmallIcon(_icon)
			.setContentTitle(_title)
			.setContentText(_text)
			.setContentIntent(resultPendingIntent).getNotification();	
		mNotification.defaults |= Notification.DEFAULT_SOUND;		
		NotificationManager mNotificationManager =
			    (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(_id, mNotification);
	}
	
	private void updateWidgets(Context _context){
		ComponentName cn = new ComponentName(_context, TasksWidget.class);
		AppWidgetManager awm = AppWidgetManager.getInstance(_context);
		int[] ids = awm.getAppWidgetIds(cn);
		Intent intent = new Intent();
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setClass(_context, TasksWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		_context.sendBroadcast(intent);
	}
}
