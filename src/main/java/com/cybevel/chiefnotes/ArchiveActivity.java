/*
 * Shows archived work in a two-tab pager. Tab 0 is the task browser in archive mode and tab 1 is
 * the archive list; both get the one TasksDBAdapter opened in onCreate and closed in onDestroy.
 * While the screen is shown, the pending alarm is cancelled and all notifications are cleared on
 * create, start, restart and resume. onPause schedules an alarm one second ahead so AlertReceiver
 * works out the next one, and choosing a page refreshes that tab.
 */
package com.cybevel.chiefnotes;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.cybevel.chiefnotes.todobrowser.TodoBrowserSectionFragment;
import com.cybevel.chiefnotesfree.R;

public class ArchiveActivity extends FragmentActivity {

	ViewPager pager;
	PagerAdapter pagerAdapter;
	private TasksDBAdapter dbAdapter;
	/**
	 * Filled by getItem at the tab's position; an entry stays null until the pager has asked for
	 * that tab.
	 */
	private TabFragment[] fragments = new TabFragment[2];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);
				
    	// Same stop-and-clear as in onStart, onRestart and onResume.
    	AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancelAll();
		
		setContentView(R.layout.activity_archive);
		
        dbAdapter = new TasksDBAdapter(this);
        dbAdapter.open();
		
        pager = (ViewPager) findViewById(R.id.pager_archive);
        pagerAdapter = new ArchiveFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Opens on the archive list without a scroll animation.
        pager.setCurrentItem(1, false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Refreshing on selection makes a change made on the other tab show up here.
				if (fragments[pos] != null)
					fragments[pos].refresh();
			}
        	
        });
	}
	
	@Override
	protected void onResume() {
    	AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancelAll();

		super.onResume();
	}

	@Override
	protected void onPause() {
    	// Leaving the screen hands scheduling back to AlertReceiver one second later.
    	AlarmController.startAlarm(this);
		super.onPause();
	}


	@Override
	protected void onStart() {
    	AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancelAll();

    	super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
	}

	/**
	 * Does not call super, as MainActivity: no fragment state is saved, so after re-creation the
	 * pager builds its tabs through getItem, with the database adapter and the archive flag.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	
	@Override
	protected void onRestart() {
    	AlarmController.stopAlarm(this);
    	NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancelAll();
		super.onRestart();
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only for a tab whose fragment the manager does not
	 * already hold, so fragments[] is set at that moment.
	 */
	private class ArchiveFragmentPagerAdapter extends FragmentPagerAdapter{

		public ArchiveFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			switch (position) {
			case 0:
				title = getString(R.string.title_archive_browser);
				break;
			case 1:
				// The tab name comes from settings, falling back to the default string.
				title = SettingsManager.getArchiveTabName(ArchiveActivity.this, getString(R.string.title_section4));
				break;
			default:
				title = "Unknown";
				break;
			}
			return title;
		}

		@Override
		public Fragment getItem(int position) {
			TabFragment tf = null;
            switch (position) {
            case 0:
            	tf = new TodoBrowserSectionFragment();
            	((TodoBrowserSectionFragment)tf).setShowArchive(true);
                break;
            case 1:
            	tf = new ArchiveSectionFragment();
            	break;
            }
            // Each created tab gets the shared adapter before the pager attaches it.
            if (tf != null)
            	tf.setDBAdapter(dbAdapter);
            
            fragments[position] = tf;
            
            return tf;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}
