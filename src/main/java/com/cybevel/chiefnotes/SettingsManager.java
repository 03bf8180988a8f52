/*
 * Static accessors over the app's default SharedPreferences for alert switches, theme, language,
 * tab names, line and autoremove counts, sort sequences, task field switches, a password hash and
 * widget colors. Each getter reads with its own default, so a key never written yields that
 * default. Each setter saves through commit, which writes synchronously and returns success. Sort
 * sequences are stored as a size key plus one int key per level, and the password is kept only as
 * the value Utils.sha1Hash returns.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybevel.chiefnotesfree.R;

public class SettingsManager {
	/**
	 * Keys shared with the preference screen, which looks entries up by these names.
	 */
	public static String MY_TASKS_ALERT_KEY = "pref_my_tasks_alert";
	public static String PEOPLE_TASKS_ALERT_KEY = "pref_people_tasks_alert";
	public static String CONTENT_LINES_NUMBER_KEY = "pref_content_lines_number";
	public static String DARK_THEME_KEY = "pref_dark_theme";
	public static String LANGUAGE_KEY = "pref_language";
	public static String TODO_TAB_NAME_KEY = "pref_todo_tab_name";
	public static String MYTASKS_TAB_NAME_KEY = "pref_mytasks_tab_name";
	public static String TASKS_TAB_NAME_KEY = "pref_tasks_tab_name";
	public static String PEOPLE_TAB_NAME_KEY = "pref_people_tab_name";
	public static String ARCHIVE_TAB_NAME_KEY = "pref_archive_tab_name";
	public static String GENERATOR_TAB_NAME_KEY = "pref_generator_tab_name";
	public static String SHOW_DONE_TASKS_IN_TODO_BROWSER_KEY = "pref_show_done_tasks_in_browser";
	public static String ALARM_SOUND_KEY = "pref_alarm_sound";
	public static String AUTOREMOVE_DAYS = "pref_autoremove";
	public static String PASSWORD = "pref_password";
	public static String TASK_FIELD_CUSTOMER = "pref_task_field_customer";
	public static String TASK_FIELD_PRIORITY = "pref_task_field_priority";
	public static String TASK_FIELD_CREATED = "pref_task_field_created";
	public static String TASK_FIELD_COMMENT = "pref_task_field_comment";
	
	
	public static boolean isMyTasksAlertEnabled(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Alerts count as on until the user changes the setting.
		return sp.getBoolean(SettingsManager.MY_TASKS_ALERT_KEY, true);		
	}
	
	public static boolean isPeopleTasksAlertEnabled(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		return sp.getBoolean(SettingsManager.PEOPLE_TASKS_ALERT_KEY, true);		
	}
	
	public static boolean showDoneTasksInTodoBrowser(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		return sp.getBoolean(SettingsManager.SHOW_DONE_TASKS_IN_TODO_BROWSER_KEY, false);
	}
	
	public static void setMyTasksAlertEnabled(Context _context, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SettingsManager.MY_TASKS_ALERT_KEY, value);
		// commit writes before returning; its boolean result is dropped here.
		editor.commit();	
	}
	
	public static void setPeopleTasksAlertEnabled(Context _context, boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SettingsManager.PEOPLE_TASKS_ALERT_KEY, value);
		editor.commit();	
	}
	
	public static void setAlarmSound(Context _context, String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SettingsManager.ALARM_SOUND_KEY, value);
		editor.commit();	
	}
	
	public static boolean isAlertEnabled(Context _context) {
		// True when either alert kind is on; both default to on, so this is true when neither key
		// has been written.
		return (isMyTasksAlertEnabled(_context) ||
				isPeopleTasksAlertEnabled(_context));
	}
	
	public static boolean isDarkTheme(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Dark is the default theme.
		return sp.getBoolean(SettingsManager.DARK_THEME_KEY, true);			
	}
	
	/** The style that the dark-theme setting selects; each activity sets it before its views. */
	public static int getThemeStyle(Context _context) {
		return isDarkTheme(_context) ? R.style.AppThemeDark : R.style.AppThemeLight;
	}

	public static int getContentLinesCount(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// The count is stored as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		String res = sp.getString(SettingsManager.CONTENT_LINES_NUMBER_KEY, "1");
		return Integer.parseInt(res);
	}
	
	public static String getAlarmSound(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Returns an empty string, not null, when no sound was chosen.
		return sp.getString(SettingsManager.ALARM_SOUND_KEY, "");
	}
	
	public static String getSettingsLanguage(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		String res = sp.getString(SettingsManager.LANGUAGE_KEY, "default");
		return res;
	}
	
	public static String getTabName(Context _context, String key, 
			String defaultName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		String res = sp.getString(key, defaultName);
		// An empty or whitespace-only stored name falls back to defaultName; for example, "  "
		// gives the default.
		if("".equals(res.trim())) res = defaultName;
		return res;
	}
	
	public static int getAutoremoveDaysCount(Context _context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
		// Stored as a string and parsed like the line count; 0 is returned when the setting is
		// unset.
		String res = sp.getString(SettingsManager.AUTOREMOVE_DAYS, "0");
		return Integer.parseInt(res);		
	}
	
	public static String getTodoTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.TODO_TAB_NAME_KEY, 
				defaultName);
	}
	
	public static String getMyTasksTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.MYTASKS_TAB_NAME_KEY, 
				defaultName);	
	}
	
	public static String getTasksTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.TASKS_TAB_NAME_KEY, 
				defaultName);	
	}
	
	public static String getPeopleTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.PEOPLE_TAB_NAME_KEY, 
				defaultName);	
	}
	
	public static String getArchiveTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.ARCHIVE_TAB_NAME_KEY, 
				defaultName);	
	}
	
	public static String getGeneratorTabName(Context _context, 
			String defaultName) {
		return getTabName(_context, SettingsManager.GENERATOR_TAB_NAME_KEY, 
				defaultName);	
	}
	
	/**
	 * With nothing saved, every level reads as MODE_NONE.
	 */
	public static int[] getCompareSequenceForMyTasks(Context _context) {
		return getCompareSequence(_context, "compare_sequence_for_my_tasks", 
				TaskComparator.MODE_NONE);
	}
	
	public static int[] getCompareSequenceForPeopleTasks(Context _context) {
		return getCompareSequence(_context, "compare_sequence_for_people_tasks", 
				TaskComparator.MODE_NONE);
	}
	
	public static int[] getCompareSequence(Context _context, String sequenceName,
			int defaultValue) {
		int[] result = new int[TaskComparator.SORTING_DEPTH];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// The stored size decides how many levels are read. With no size stored, all SORTING_DEPTH
		// levels are read. Levels past a smaller stored size stay 0, the int default, not
		// defaultValue. Example: a stored size of 3 reads keys name_0 to name_2.
		int size = prefs.getInt(sequenceName+"_size", 
				TaskComparator.SORTING_DEPTH);
		for(int i=0;i<size;++i) {
			result[i] = prefs.getInt(sequenceName+"_"+i, defaultValue);
		}
		return result;
	}
	
	public static boolean isTaskFieldEnabled(Context _context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		return prefs.getBoolean(key, true);
	}
	
	public static boolean saveCompareSequenceForMyTasks(Context _context, 
			int[] values) {
		return saveCompareSequence(_context, 
				"compare_sequence_for_my_tasks", values);
	}
	
	public static boolean saveCompareSequenceForPeopleTasks(Context _context, 
			int[] values) {
		return saveCompareSequence(_context, 
				"compare_sequence_for_people_tasks", values);
	}
	
	public static boolean saveCompareSequence(Context _context, 
			String sequenceName, int[] values) {
		boolean result = false;
		if(values != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			SharedPreferences.Editor editor = prefs.edit();
			// The length is written first so getCompareSequence knows how many level keys to read
			// back; for example, compare_sequence_for_my_tasks_size, then
			// compare_sequence_for_my_tasks_0 and onward.
			editor.putInt(sequenceName+"_size", values.length);
			for(int i=0;i<values.length;++i) {
				editor.putInt(sequenceName+"_"+i, values[i]);
			}
			// A null array writes nothing and returns false; otherwise the result is whether
			// commit succeeded.
			result = editor.commit();
		}
		return result;
	}
	
	public static boolean setPassword(Context _context, String _password) {
		// A null password is treated as the empty string, and only its hash is stored.
		String password = _password==null ? "" : _password;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PASSWORD, Utils.sha1Hash(password));
		return editor.commit();
	}
	
	public static boolean checkPassword(Context _context, String _password) {
		String password = _password==null ? "" : _password;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// Hashes the candidate the same way setPassword does and compares the result with the
		// stored string, which reads as empty when no password was set.
		return prefs.getString(PASSWORD, "").equals(Utils.sha1Hash(password));
	}
	
	public static boolean isPasswordSet(Context _context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// Any non-empty stored value counts as a set password.
		return !prefs.getString(PASSWORD, "").equals("");
	}
	
	public static int[] getWidgetColors(Context _context) {
		// Colors are returned in the order start, center, end; a color never saved reads as 0.
		int[] result = new int[3];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		result[0] = prefs.getInt("pref_widget_start_color", 0);
		result[1] = prefs.getInt("pref_widget_center_color", 0);
		result[2] = prefs.getInt("pref_widget_end_color", 0);
		return result;
	}
}
