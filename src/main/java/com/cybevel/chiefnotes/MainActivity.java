/*
 * Hosts the app's five swipeable tabs over one shared TasksDBAdapter and, while in the foreground,
 * turns repeating tasks into concrete tasks. onCreate applies the chosen language, checks the
 * launch password, clears alarms and notifications, removes old completed tasks and builds the
 * pager. Each tab gets the database adapter when it is created and is kept in fragments, so
 * refreshTabs and page selection can reload it. startInnerTimer makes the tasks that are due at
 * once and schedules a one-shot Timer for the nearest next alert. When the timer fires,
 * timerMethod works on the Timer thread and storeGenTasks finishes on the UI thread. onPause stops
 * the timer and turns the system alarm back on.
 */
package com.cybevel.chiefnotes;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.cybevel.chiefnotes.projects.ProjectActivity;
import com.cybevel.chiefnotes.todobrowser.TodoBrowserSectionFragment;
import com.cybevel.chiefnotesfree.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
	
	final static int REQUEST_CODE_SETTINGS = 1;
	
	ViewPager pager;
	PagerAdapter pagerAdapter;
	TasksDBAdapter dbAdapter = null;
	/**
	 * Guards genTasks, which both the Timer thread (timerMethod) and the UI thread (startInnerTimer,
	 * storeGenTasks) write.
	 */
	private Object fLock = new Object();
	private ArrayList<Task> genTasks = null;
	private Timer innerTimer = new Timer();
	/**
	 * Indexed by page position and filled by the pager adapter as it builds each tab; a slot stays
	 * null until its tab is built.
	 */
	private TabFragment[] fragments = new TabFragment[5];
	/**
	 * Page 1 is the default; a launch that names a task together with its owner opens page 2
	 * instead.
	 */
	int startPage = 1;
	/**
	 * Read from the launch intent and handed to the first task tab that is built, then reset to
	 * -1.
	 */
	long startTaskId = -1;
	/**
	 * Makes repeated start calls from onCreate, onStart, onRestart and onResume do nothing until
	 * stopInnerTimer clears it.
	 */
	private boolean innerTimerAlreadyStarted = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views built later use it.
        setTheme(SettingsManager.getThemeStyle(this));
        super.onCreate(savedInstanceState);
        
        Resources res = getResources();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        Configuration conf = res.getConfiguration();
        String settingsLang = SettingsManager.getSettingsLanguage(this);
        // "default" keeps the system locale. Any other language that differs from the current one
        // updates the resource locale and starts a fresh instance with the same extras, so every
        // string is reloaded; this instance stops here.
        if (!"default".equals(settingsLang)) {
        	if (!settingsLang.equals(conf.locale.getLanguage())) {
        		conf.locale = new Locale(settingsLang);
        		DisplayMetrics dm = res.getDisplayMetrics();
        		res.updateConfiguration(conf, dm);
        		Intent refresh = new Intent(this, MainActivity.class);
        		refresh.putExtras(getIntent());
        		finish();
        		startActivity(refresh);
        		return;
        	}
        }
        
        Intent intent = this.getIntent();
        if (intent != null) {
        	// When a password is set, the launch intent must carry the matching "password" extra;
        	// otherwise the password screen is started and this instance is finished.
        	if (SettingsManager.isPasswordSet(this)) {
	        	String psw = intent.getStringExtra("password");
	        	if (!SettingsManager.checkPassword(this, psw)) {
	        		Intent pswActivity = new Intent(this, PasswordActivity.class);
	        		this.finish();
	        		this.startActivity(pswActivity);
	        	}
        	}
        	startTaskId = intent.getLongExtra("task_id", -1);
        	long task_owner = intent.getLongExtra("task_owner", -1);
        	if (startTaskId >= 0 && task_owner >= 0) {
        		startPage = 2;
        	}
        }        
        
        // The foreground activity does its own checks through the inner timer, so the background
        // alarm is stopped and shown notifications are cleared; onPause turns the alarm back on.
        AlarmController.stopAlarm(this);
        
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        
        if (dbAdapter == null) {
        	dbAdapter = new TasksDBAdapter(this);
        	dbAdapter.open();
        }
        
        // Runs before the pager exists, so the tabs load data that is already trimmed.
        autoremoveTasks();
        
        setContentView(R.layout.activity_main);
        
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(startPage, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Reloads a tab each time it is selected, so it shows changes made on other tabs;
				// a page whose fragment has not been built yet is skipped.
				if (fragments[position] != null) {
					fragments[position].refresh();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {			
			}
		});
        
        startInnerTimer();
    }
    
    @Override
    protected void onStart() {		
    	// onStart, onResume and onRestart each repeat this stop-and-clear step and start the
    	// timer; startInnerTimer ignores the extra calls.
    	AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancelAll();
    	startInnerTimer();
    	super.onStart();
	}

	@Override
	protected void onPause() {
		// The timer is stopped first, so no generation runs while the activity is in the
		// background and the system alarm takes over.
		stopInnerTimer();
		AlarmController.startAlarm(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The database adapter is closed last, after the timer that uses it has been cancelled.
		stopInnerTimer();
		AlarmController.startAlarm(this);
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancelAll();
    	startInnerTimer();
		super.onResume();
	}            

	@Override
	protected void onRestart() {
		AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancelAll();
    	startInnerTimer();
		super.onRestart();
	}

	/**
	 * Without a call to super, the framework's own saving and restoring of the activity's view and
	 * fragment state does not happen.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The free build loads a different menu, which holds the entry handled by menu_buy.
        if (!Utils.isPaid){
            this.getMenuInflater().inflate(R.menu.activity_main_free, menu);
        } else {
            this.getMenuInflater().inflate(R.menu.activity_main, menu);
        }
		return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
        	case R.id.menu_projects:
        		Intent pintent = new Intent(this, ProjectActivity.class);
        		this.startActivity(pintent);
        		return true;
        	case R.id.menu_settings:
        		Intent intent = new Intent(this, SettingsActivity.class);
        		// Started for a result so that onActivityResult can rebuild the activity when
        		// settings change.
        		this.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        		return true;
        	case R.id.menu_archive:
        		intent = new Intent(this, ArchiveActivity.class);
        		this.startActivity(intent);
       			return true;
        	case R.id.menu_backup_create:
				if (dbAdapter != null) {
					try {
						// A failed backup is reported only as a short toast, and the menu action
						// still counts as handled.
						dbAdapter.backupDatabase();
					} catch (BackupException e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			return true;
        	case R.id.menu_backup_restore:
				if (dbAdapter != null) {
					// The restore dialog lists the full paths of the backup files; after a
					// restore, every tab that has a view reloads from the restored database.
					ArrayList<String> backupFileNames = getBackupFileNames();
					BackupSelectionDialogFragment fr = new BackupSelectionDialogFragment();
					fr.setBackups(backupFileNames);
					fr.setDialogListener(new DialogListener() {
						
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							BackupSelectionDialogFragment fragm;
							try {
								fragm = (BackupSelectionDialogFragment)dialog;
							} catch (ClassCastException e) {
								// The listener is only ever given to a
								// BackupSelectionDialogFragment, so any other dialog type fails
								// with this message.
								throw new ClassCastException("DialogFragment must inherite BackupSelectionDialogFragment");
							}
							String fileName = fragm.getSelectedPath();
							if (fileName != null) {
								try {
									dbAdapter.restoreDatabase(fileName);
									refreshTabs();
								} catch (BackupException e) {
									Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						}
						
						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
							
						}
					});
					fr.show(getSupportFragmentManager(),
							   "backups_list_dialog");
				}
				return true;
			case R.id.menu_buy:
				// Opens the store page of the paid app.
				Intent i = new Intent(android.content.Intent.ACTION_VIEW,    
		        Uri.parse("market://details?id=com.cybevel.chiefnotes"));
				this.startActivity(i);
				return true;
        }

        return super.onOptionsItemSelected(mi);
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the settings screen that carry a resultType of 0 or more cause a
		// restart, so a new theme, language or tab names take effect.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SETTINGS) {
			int resultType = data.getIntExtra("resultType", -1);
			if (resultType >= 0) {
				// easiest way
				Intent refresh = new Intent(this, MainActivity.class);
        		this.finish();
        		this.startActivity(refresh);
			}
		}
	}
		
	private void autoremoveTasks() {
		int autoremoveDays = SettingsManager.getAutoremoveDaysCount(this);
		if (autoremoveDays > 0) {
			if (dbAdapter != null) {
				// The long literals keep the math from overflowing an int. With 30 days it is 30 ×
				// 86,400,000 = 2,592,000,000 ms, which is more than the int limit of
				// 2,147,483,647. Tasks completed more than that long ago are removed.
				dbAdapter.removeTasksCompleteBefore(System.currentTimeMillis() - autoremoveDays * 24L * 60L * 60L * 1000L);
			}
		}
	}
	
	private ArrayList<String> getBackupFileNames() {
		ArrayList<String> result = new ArrayList<String>();
		// Backups are the ".bak" files in a "chiefnotes" folder on external storage. Full paths
		// are returned, and the list is empty if the folder does not exist or cannot be listed.
		File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "chiefnotes");
		if (backupDir.exists()) {
			String[] files = backupDir.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".bak");
				}
			});
			// list returns null when the folder cannot be read, which leaves the result empty.
			for (int i = 0; files != null && i < files.length; i++) {
				result.add(backupDir + File.separator + files[i]);
			}
		}
		return result;
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only for pages whose fragment is not already held by the
	 * fragment manager, so the fragments array is filled once for each built page.
	 */
	private class MainFragmentPagerAdapter extends FragmentPagerAdapter {

		public MainFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			TabFragment tf = null;
			switch (position) {
				case 0:
					tf = new TodoBrowserSectionFragment();
					break;
				case 1:
					tf = new MyTasksSectionFragment();
					((MyTasksSectionFragment)tf).setInitTaskId(startTaskId);
					startTaskId = -1;
					break;
				case 2:
					tf = new PeopleTasksSectionFragment();
					((PeopleTasksSectionFragment)tf).setInitTaskId(startTaskId);
					startTaskId = -1;
					break;
				case 3:
					tf = new PeopleSectionFragment();
					break;
				case 4:
					tf = new RepeatingSectionFragment();
					break;
			}
			if (tf != null) {
				tf.setDBAdapter(dbAdapter);
			}
			fragments[position] = tf;
			return tf;
		}

		@Override
		public int getCount() {
			return 5;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// "Unknown" is returned only for a position outside 0 to 4; each tab name comes from
			// settings, with the resource string as the fallback.
			String tabName = "Unknown";
			switch (position) {
				case 0:
					tabName = SettingsManager.getTodoTabName(MainActivity.this, getString(R.string.title_todo_browser));
					break;
				case 1:
					tabName = SettingsManager.getMyTasksTabName(MainActivity.this, getString(R.string.title_section1));
					break;
				case 2:
					tabName = SettingsManager.getTasksTabName(MainActivity.this, getString(R.string.title_section2));
					break;
				case 3:
					tabName = SettingsManager.getPeopleTabName(MainActivity.this, getString(R.string.title_section3));
					break;
				case 4:
					tabName = SettingsManager.getGeneratorTabName(MainActivity.this, getString(R.string.title_section5));
					break;
			}
			return tabName;
		}
	}
	
	/**
	 * Makes tasks from every active repeating task for the current time, saves the repeating
	 * tasks' new state, stores the generated tasks and schedules a single timer for the earliest
	 * next alert.
	 */
	private void startInnerTimer() {
		if (!innerTimerAlreadyStarted) {
			innerTimerAlreadyStarted = true;
			long nearestAlarmTime = Long.MAX_VALUE;
			synchronized(fLock) {
				if (genTasks == null) {
					genTasks = new ArrayList<Task>();
				}
				ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
				long nowMillis = System.currentTimeMillis();
				for (RepeatingTask rt : rtasks) {
					if (rt.isActive()) {
						genTasks.addAll(rt.generateTasks(nowMillis));
						// The next alert time is read after generateTasks, so it already reflects
						// the occurrences that were just produced.
						if (rt.getNextAlertTime() < nearestAlarmTime) {
							nearestAlarmTime = rt.getNextAlertTime();
						}
					}
				}
				dbAdapter.updateRepeatingTasks(rtasks);
				if (genTasks.size() > 0) {
					dbAdapter.insertTasks(genTasks);
					genTasks.clear();
					// genTasks is set to null once it has been stored; timerMethod and
					// storeGenTasks both treat null as nothing pending.
					genTasks = null;
					refreshTabs();
				}
			}
			// Long.MAX_VALUE is left only when no repeating task is active, and then no timer is
			// scheduled.
			if (nearestAlarmTime < Long.MAX_VALUE) {
				innerTimer.schedule(new TimerTask() {
					public void run() {
						timerMethod();
					}
				}, new Date(nearestAlarmTime));
			}
		}
	}
	
	private void stopInnerTimer() {
		// A cancelled Timer cannot schedule new work, so a new one replaces it for the next
		// startInnerTimer.
		innerTimer.cancel();
		innerTimer = new Timer();
		innerTimerAlreadyStarted = false;
	}
	
	public void restartInnerTimer() {
		stopInnerTimer();
		startInnerTimer();
	}
	
	/**
	 * Runs on the Timer thread: it generates tasks into genTasks under fLock but leaves the insert
	 * to storeGenTasks on the UI thread.
	 */
	private void timerMethod() {
		synchronized(fLock) {
			if (genTasks == null) {
				genTasks = new ArrayList<Task>();
			}
			ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
			long nowMillis = System.currentTimeMillis();
			for (RepeatingTask rt : rtasks) {
				if (rt.isActive()) {
					genTasks.addAll(rt.generateTasks(nowMillis));
				}
			}
			dbAdapter.updateRepeatingTasks(rtasks);
		}		
		// The storing, the tab refresh and the rescheduling of the next alert all run on the UI
		// thread through storeGenTasks.
		runOnUiThread(storeGenTasks);
	}
	
	private void refreshTabs() {
		pagerAdapter.notifyDataSetChanged();
		// notifyDataSetChanged rebuilds no tab of a FragmentPagerAdapter, so the built tabs
		// that have a view reload their data themselves; the others load it when they are shown.
		for (TabFragment tf : fragments) {
			// Only tabs whose view exists are refreshed, since a tab without a view has nothing to
			// redraw.
			if (tf != null && tf.getView() != null) {
				tf.refresh();
			}
		}
    }
    
    /**
     * Stores whatever timerMethod produced, refreshes the tabs, then restarts the timer; the
     * restart generates again and schedules the following alert.
     */
    private Runnable storeGenTasks = new Runnable() {
        public void run() {
        	synchronized(fLock) {
            	if (genTasks != null) {
                    dbAdapter.insertTasks(genTasks);
                    genTasks.clear();
                    genTasks = null;
            	}
            	refreshTabs();
            	restartInnerTimer();
            }
        }
    };
}
