/*
 * Static helpers that read and write two alert switches and a theme switch in the app's default
 * SharedPreferences, so callers need only a Context.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {
	
	/**
	 * Preference keys; each getter below treats a key that was never stored as true, so alerts and
	 * the dark theme start enabled.
	 */
	public static String MY_TASKS_ALERT_KEY = "pref_my_tasks_alert";
    public static String PEOPLE_TASKS_ALERT_KEY = "pref_people_tasks_alert";
    public static String DARK_THEME_KEY = "pref_dark_theme";
	
	public static boolean isMyTasksAlertEnabled(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
    	return sp.getBoolean(MY_TASKS_ALERT_KEY, true);
	}
	public static boolean isPeopleTasksAlertEnabled(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
    	return sp.getBoolean(PEOPLE_TASKS_ALERT_KEY, true);
	}
	
	public static void setMyTasksAlertEnabled(Context _context, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(MY_TASKS_ALERT_KEY, value);
		// commit writes synchronously before returning; its success result is ignored.
		editor.commit();
	}
	public static void setPeopleTasksAlertEnabled(Context _context, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(PEOPLE_TASKS_ALERT_KEY, value);
		editor.commit();
	}
	
	/**
	 * True when either alert type is enabled; false only when both are off.
	 */
	public static boolean isAlertEnabled(Context _context) {
		 return isMyTasksAlertEnabled(_context) || isPeopleTasksAlertEnabled(_context);
	}
	
	/**
	 * No setter exists in this class; an unset value means the dark theme.
	 */
	public static boolean isDarkTheme(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
    	return sp.getBoolean(DARK_THEME_KEY, true);
	}

}
