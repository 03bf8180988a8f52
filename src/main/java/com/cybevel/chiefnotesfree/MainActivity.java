/*
 * Hosts the six task tabs in a ViewPager and keeps their shared TasksDBAdapter, which is opened in
 * onCreate and closed in onDestroy. Each time the screen comes forward it stops the alarm through
 * AlarmController and clears all notifications; onPause and onDestroy start the alarm again. While
 * the activity is shown, startInnerTimer turns due repeating tasks into ordinary tasks and stores
 * them. It then schedules a Timer for the nearest alert. timerMethod runs on the Timer thread and
 * prepares new tasks under fLock, and storeGenTasks inserts them on the UI thread, refreshes the
 * tabs and schedules the next run. The intent extras task_id and task_owner choose the opening tab
 * and the task it scrolls to.
 */
package com.cybevel.chiefnotesfree;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.cybevel.chiefnotesfree.projects.ProjectActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Главная активность. Содержит несколько фрагментов для
 * просмотра задач (собственно, активность-контейнер)
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Адаптер страниц
	 */
    PagerAdapter pagerAdapter;
    
    /**
     * Наружный контейнер видов 
     */
    ViewPager pager;
    
    /**
     * Адаптер для получения задач
     */
    TasksDBAdapter dbAdapter;
    
    /**
     * Объект для синхронизации добавления задач во внутренний список
     */
    private Object fLock = new Object();
    
    /**
     * Внутренний список для задач, генерируемых регулярными задачами
     */
    private ArrayList<Task> genTasks = null;
    
    /**
     * Задача для добавления регулярных задач по таймеру 
     */
    private Timer innerTimer = new Timer();
    
    /**
     * Массив фрагментов для обновления содержимого при переключении вкладок
     */ 
    private TabFragment[] fragments = new TabFragment[6];
    
    /**
     * Page index 1 is MyTasksSectionFragment and index 2 is PeopleTasksSectionFragment, as laid
     * out in MainFragmentPagerAdapter.getItem.
     */
    int startPage = 1;
    /**
     * A value of -1 means no task to scroll to; getItem hands it to the first of pages 1 or 2 it
     * builds and then resets it.
     */
    long startTaskId = -1L;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = this.getIntent();
    	if (intent != null) {
    		// Example: task_id=15 with task_owner=3 opens page 2 and scrolls to task 15;
    		// task_id=15 without an owner stays on page 1.
    		startTaskId = intent.getLongExtra("task_id", -1L);
    		if (startTaskId >= 0) {
    			long owner = intent.getLongExtra("task_owner", -1L);
    			if (owner >= 0) {
    				startPage = 2;
    			}
    		}
    	}
    	
    	// Всё, что нужно сделать при включении приложения, -- остановить
    	// будильник и удалить уведомления
        AlarmController.stopAlarm(this);
        // Notifications shown while the app was closed are cleared at once, matching the alarm
        // being stopped just above.
        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        
       	// The adapter must be open before startInnerTimer, which reads and writes repeating tasks
       	// through it.
       	dbAdapter = new TasksDBAdapter(this);
        dbAdapter.open();        
                
    	// Here pager is still null, so refreshTabs inside startInnerTimer returns early, and the
    	// pager built below loads the stored tasks itself.
    	startInnerTimer();
    	
        setContentView(R.layout.activity_main);
       	        
        pager = (ViewPager)  findViewById(R.id.pager);
        pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Passing false jumps to the start page without the scroll animation.
        pager.setCurrentItem(startPage, false);
        
        // The selected fragment is refreshed only if getItem has already built it and recorded it
        // in fragments.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Фрагменты могут не переписать данные при переключении, 
				// заставляем их обновиться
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
        
    }
    
    @Override
    protected void onStart() {
        AlarmController.stopAlarm(this);
        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    	// Each of onStart, onResume and onRestart also stores any repeating tasks that have become
    	// due and arms the Timer again.
    	startInnerTimer();
        super.onStart();
    }
    
    @Override
    protected void onPause() {
    	// The Timer runs only while the activity is in front; after that, the system alarm from
    	// AlarmController takes over the alerts.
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
    	stopInnerTimer();
        AlarmController.startAlarm(this);
        // Opened in onCreate; the tabs share this adapter and go with the activity.
        if (dbAdapter != null) {
        	dbAdapter.close();
        }
        super.onDestroy();
    }  
    
    @Override
    protected void onResume() {
        AlarmController.stopAlarm(this);
        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    	startInnerTimer();
    	super.onResume();
    }
    
    @Override
    protected void onRestart() {
        AlarmController.stopAlarm(this);
        NotificationManager mNotificationManager = 
        		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    	startInnerTimer();
    	super.onRestart();
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	
    }
    
    /**
     * With no call to super, neither the activity nor its fragment manager saves state here, so
     * after recreation onCreate rebuilds the tabs from the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    }
 
    /**
     * Адаптер для страниц
     */
    private class MainFragmentPagerAdapter extends FragmentPagerAdapter {
 
        public MainFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int pos) {
        	// FragmentPagerAdapter calls this only for a page whose fragment it does not already
        	// hold; each new fragment is stored in fragments[pos] so onPageSelected can refresh
        	// it.
        	TabFragment tf = null;
        	switch (pos) {
	        	case 0:
	        		tf = new TodoBrowserSectionFragment();
	        		break;
	        	case 1:
	        		tf = new MyTasksSectionFragment();
	        		((MyTasksSectionFragment) tf).setInitTaskId(startTaskId);
	        		// Если установлено в каком-то фрагменте, сбрасываем, иначе
	        		// в следующих вкладках будет формироваться неверное положение списка
	        		startTaskId = -1L;
	        		break;
	        	case 2:
	        		tf = new PeopleTasksSectionFragment();
	        		((PeopleTasksSectionFragment) tf).setInitTaskId(startTaskId);
	        		// Если установлено в каком-то фрагменте, сбрасываем, иначе
	        		// в следующих вкладках будет формироваться неверное положение списка
	        		startTaskId = -1L;
	        		break;
	        	case 3:
	        		tf = new PeopleSectionFragment();
	        		break;
	        	case 4:
	        		tf = new ArchiveSectionFragment();
	        		break;
	        	case 5:
	        		tf = new RepeatingSectionFragment();
	            	break;
        	}
        	if (tf != null) {
        		// Every tab works on the activity's single adapter and does not open its own.
        		tf.setDBAdapter(dbAdapter);
        	}
        	fragments[pos] = tf;
        	return tf;
        }
        
        @Override
        public int getCount() {
            // This must match the length of fragments and the six cases in getItem, or
            // fragments[pos] would go out of range.
            return 6;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
        	String title;
        	switch (position) {
	        	case 0:                            
	        		title = getString(R.string.title_todo_browser);
	        		break;
	        	case 1:
	        		title = getString(R.string.title_section1);
	        		break;
	        	case 2:
	        		title = getString(R.string.title_section2);
	        		break;
	        	case 3:                            
	        		title = getString(R.string.title_section3);
	        		break;
	        	case 4:                            
	        		title = getString(R.string.title_section4);
	        		break;
	        	case 5:
	        		title = getString(R.string.title_section5);
	            	break;
            	default:
            		title = "Unknown";
            		break;
        	}
        	return title;
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu comes from the runtime package name, so the same code gives the menu with the
		// buy item in the package ending in "free".
		if (this.getClass().getPackage().getName().endsWith("free")) {
			getMenuInflater().inflate(R.menu.activity_main_free, menu);
		} else {
			getMenuInflater().inflate(R.menu.activity_main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean res = true;
		switch (mi.getItemId()) {
			case R.id.menu_backup_create:
				if (dbAdapter != null) { 
					try {
						// On failure the BackupException message is shown as a short toast, and no
						// backup is made.
						dbAdapter.backupDatabase();
					} catch(BackupException be) {
						// The message is already the localized reason.
						Toast.makeText(this, be.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.menu_backup_restore:
				if (dbAdapter != null) {
					// This list holds full paths of the .bak files; an empty list still opens the
					// dialog.
					final ArrayList<String> backups = getBackupFileNames();
					BackupSelectionDialogFragment fr = new BackupSelectionDialogFragment();
					fr.setBackups(backups);
					fr.setDialogListener(new DialogListener() {
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							BackupSelectionDialogFragment fragm;
							try {
								fragm = (BackupSelectionDialogFragment) dialog;
							} catch (ClassCastException cce) {
								throw new ClassCastException("DialogFragment must inherite BackupSelectionDialogFragment");
							}
							String fileName = fragm.getSelectedPath();
							// A null path skips the restore.
							if (fileName != null) {
								try {
									// refreshTabs runs only after a restore succeeds, so every tab
									// reloads from the restored database.
									dbAdapter.restoreDatabase(fileName);
									// Обновить все вкладки!
									refreshTabs();
								} catch (BackupException be) {
									Toast.makeText(MainActivity.this, be.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
							
						}
					});
					fr.show(getSupportFragmentManager(), "backups_list_dialog");
				}
				break;
			case R.id.menu_projects:
				startActivity(new Intent(this, ProjectActivity.class));
				break;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.menu_buy:
				// This opens the store page of the other package through a market: URI.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.cybevel.chiefnotes"));
				startActivity(intent);
				break;
			default:
				// Items not handled here go to the framework, and its result is returned.
				res = super.onOptionsItemSelected(mi);
				break;
		}
		
		return res;
	}
	
	/**
	 * Создание списка бэкапов, которые можно восстановить
	 */
	private ArrayList<String> getBackupFileNames() {
		// The search looks in the chiefnotes folder on external storage and keeps names ending in
		// .bak. The list is empty when the folder is missing or cannot be read.
		ArrayList<String> result = new ArrayList<String>();
		
		File backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ File.separator + "chiefnotes");
		if (backupDir.exists()) {
			String[] files = backupDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".bak");
				}
			});
			// list() возвращает null, если каталог недоступен для чтения
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Example: a file a.bak is listed as the folder's absolute path plus the
					// separator plus a.bak.
					result.add(backupDir + File.separator + files[i]);
				}
			}
		}
		return result;
	}
	
	private void refreshTabs() {
		// onCreate runs startInnerTimer before setContentView; the pager made there reads the
		// stored tasks anyway.
		if (pager == null) {
			return;
		}
		// setAdapter moves the pager back to the first page, so the current index is kept here and
		// set again afterwards.
		int currentItem = pager.getCurrentItem();
		// Существует костыль для перерисовки страниц
		pagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentItem, false);
	}
	
	private void startInnerTimer() {		
		// Long.MAX_VALUE means no active repeating task was found, and then no TimerTask is
		// scheduled.
		long nearestAlarmTime = Long.MAX_VALUE;
		// genTasks is shared with timerMethod on the Timer thread, so it is used under fLock here
		// too.
		synchronized (fLock) {
			if (genTasks == null) {
				genTasks = new ArrayList<Task>();
			}
			ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
			final long nowMillis = System.currentTimeMillis();
			// Inactive repeating tasks produce no tasks and take no part in picking the alarm
			// time.
			for (RepeatingTask rt: rtasks) {
				if (rt.isActive()) {
					genTasks.addAll(rt.generateTasks(nowMillis));
					// Example: active alerts at 09:30 and 10:00 leave nearestAlarmTime at 09:30.
					if (rt.getNextAlertTime() < nearestAlarmTime) {
						nearestAlarmTime = rt.getNextAlertTime();
					}
				}
			}
			// Можно сразу сохранить обновлённые повторяющиеся задачи
			dbAdapter.updateRepeatingTasks(rtasks);	
			// Сразу же сохранить сгенерированные задачи, пусть они отобразятся сразу
			if (genTasks.size() > 0) {
				// The generated tasks are written here, and genTasks is set to null so that the
				// next call starts a fresh list.
				dbAdapter.insertTasks(genTasks);
				genTasks.clear();
				genTasks = null;
				refreshTabs();
			}
		}
		if (nearestAlarmTime < Long.MAX_VALUE) {
			// If the chosen time has already passed, java.util.Timer runs the task at once.
			innerTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, new Date(nearestAlarmTime));
		}
	}
	
	private void stopInnerTimer() {
		// A cancelled Timer drops all its scheduled tasks and cannot take new ones, so a fresh
		// Timer replaces it.
		innerTimer.cancel();
		innerTimer = new Timer();
	}
	
	public void restartInnerTimer() {
		stopInnerTimer();
		startInnerTimer();
	}
    
    /**
     * This runs on the Timer thread. It only builds tasks and saves the updated repeating tasks,
     * and the insert is left to storeGenTasks.
     */
    private void timerMethod() {
        synchronized(fLock) {
        	if (genTasks == null) {
        		genTasks = new ArrayList<Task>();
        	}
        	ArrayList<RepeatingTask> rtasks = dbAdapter.getRepeatingTasks();
    		final long nowMillis = System.currentTimeMillis();
    		for (RepeatingTask rt: rtasks) {
    			if (rt.isActive()) {
    				genTasks.addAll(rt.generateTasks(nowMillis));
    			}
    		}
    		dbAdapter.updateRepeatingTasks(rtasks);
        }
    	// Сохранение должно проходить в основном потоке
    	runOnUiThread(storeGenTasks);
    }
    
    /**
     * restartInnerTimer takes fLock again while storeGenTasks holds it, which Java's reentrant
     * intrinsic locks allow on the same thread. Cancelling the Timer here is done from the UI
     * thread, not from inside the Timer's own task.
     */
    private Runnable storeGenTasks = 
    		new Runnable() {
    			public void run() {
    				synchronized(fLock) {
		    			// Можно сохранить данные
		    			if (genTasks != null) {
		    				dbAdapter.insertTasks(genTasks);
		    				genTasks.clear();
		    				genTasks = null;
		    			}
		    			refreshTabs();
		            	// В случае каких-то изменений в базе, установить таймер заново
		            	// для регулярных задач
		    			restartInnerTimer();
	    			}
	    		}
    };
}
