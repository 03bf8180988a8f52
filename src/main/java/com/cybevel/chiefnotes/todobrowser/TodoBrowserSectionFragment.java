/*
 * Shows the to-do browser: one list that lists a single day by hour, a Monday-to-Sunday week, or a
 * calendar month, with back and forward buttons and a mode selector under it. Every view is
 * rebuilt by initContent, which picks a header builder and a list builder from the mode field and
 * reads tasks through the inherited dbAdapter. Header builders also rewire both buttons, so the
 * buttons always step by the unit of the current mode. Tapping a week or month row sets currentDay
 * to that date and switches to day mode. In day mode an hour row opens a popup to add, edit or
 * delete tasks, and each change to the database ends by calling initContent again.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybevel.chiefnotes.DialogListener;
import com.cybevel.chiefnotes.Human;
import com.cybevel.chiefnotes.SettingsManager;
import com.cybevel.chiefnotes.TabFragment;
import com.cybevel.chiefnotes.Task;
import com.cybevel.chiefnotes.TaskEditDialogFragment;
import com.cybevel.chiefnotes.TasksDBAdapter;
import com.cybevel.chiefnotes.Utils;
import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TodoBrowserSectionFragment extends TabFragment {
	
	private Button beforeButton;
	private Button afterButton;
	/**
	 * Mode constants are 0, 1 and 2, in the same order as the labels passed to ModeSelector, so a
	 * selector mode compares straight against them.
	 */
	private final int DAY_MODE = 0;
	private final int WEEK_MODE = 1;
	private final int MONTH_MODE = 2;
	/**
	 * Copy of the selector's mode that initContent switches on; the mode-change listener updates
	 * it before each rebuild.
	 */
	private int mode = DAY_MODE;
	private ModeSelector modeSelector;
	private ListView lv = null;
	private TextView tvDate = null;
	/**
	 * Anchor date for all three views: the shown day, a day inside the shown week, or a day inside
	 * the shown month.
	 */
	private Date currentDay = new Date();
	
	/**
	 * Read only when content is rebuilt, so a change made with setShowArchive takes effect on the
	 * next initContent or refresh.
	 */
	private boolean showArchive = false;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.todo_browser, null);

		lv = (ListView) v.findViewById(R.id.dailyList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Week and month rows hold their own calendar day; currentDay is set before the
				// switch to day mode so the day view opens on the tapped date.
				if (modeSelector.getMode() == MONTH_MODE){
					currentDay = ((MonthDayItem)lv.getAdapter().getItem(position)).getDay().getTime();
					modeSelector.setMode(DAY_MODE);
				} else
				if (modeSelector.getMode() == WEEK_MODE){
					currentDay = ((WeekDayItem)lv.getAdapter().getItem(position)).getDay().getTime();
					modeSelector.setMode(DAY_MODE);
				} else
				if (!showArchive && modeSelector.getMode() == DAY_MODE && position <= 23){
					showDayModePopup(view, position);
				}
			}
			
			private void showDayModePopup(final View anchor, final int position){
				// In day mode the row position is the hour, because getDailyContent adds the rows
				// for hours 0 to 23 in order.
				final int hour = position;
				final DailyItem currentDI = (DailyItem)lv.getAdapter().getItem(position);
				PopupMenu pm = new PopupMenu(getActivity(), anchor);
				Menu m = pm.getMenu();
				// Menu ids 1, 2 and 3 are the cases of the switch below; edit and delete are added
				// only when the hour already holds at least one event.
				m.add(1, 1, 0, R.string.add);
				if (currentDI.getEventCount() > 0){
					m.add(1, 2, 0, R.string.edit);
					m.add(1, 3, 0, R.string.delete);
				}
				pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

					public boolean onMenuItemClick(final MenuItem item) {
						switch(item.getItemId()){
						case 1:
							// New task expires on the shown day at the tapped hour exactly, e.g. a
							// tap on row 14 gives 14:00:00.000.
							Calendar expiresCal = Calendar.getInstance();
							expiresCal.setTime(currentDay);
							expiresCal.set(Calendar.HOUR_OF_DAY, hour);
							expiresCal.set(Calendar.MINUTE, 0);
							expiresCal.set(Calendar.SECOND, 0);
							expiresCal.set(Calendar.MILLISECOND, 0);
							Task newTask = new Task();
							newTask.setDateExpires(expiresCal.getTime());
							TaskEditDialogFragment taskEditDialog = new TaskEditDialogFragment();
							taskEditDialog.setTask(newTask);
							// Without a database adapter the dialog still opens, but with no
							// employee or customer lists.
							if (dbAdapter != null){
								taskEditDialog.setHumans(dbAdapter.getAllEmployees());
								taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
							}
							taskEditDialog.setDialogListener(new DialogListener(){
								public void onDialogPositiveClick(final DialogFragment dialog) {
									TaskEditDialogFragment fragm;
									try{
										 fragm = (TaskEditDialogFragment)dialog;
									}	catch (ClassCastException e){
										throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
									}
									// applyData is called before getTask so the task read back
									// carries the values typed into the dialog.
									fragm.applyData();
									Task t = fragm.getTask();
									if (t != null){
										dbAdapter.insertTask(t);
										initContent();
									} 			
								}
								public void onDialogNegativeClick(final DialogFragment dialog) {					
								}			
							});
							taskEditDialog.show(getFragmentManager(), "browser_task_add_dialog");
							break;
						case 2:
							if (currentDI.getEventCount() > 1){
								TaskListDialogFragment taskListDialog = new TaskListDialogFragment();
								taskListDialog.setEventList(currentDI.getEvents());
								// Edit mode picks one task. The listener then reads a single id,
								// and a negative id means nothing was picked.
								taskListDialog.setMode(TaskListDialogFragment.EDIT_MODE); // pick a single task
								taskListDialog.setDialogListener(new DialogListener(){
									public void onDialogPositiveClick(final DialogFragment dialog) {
										TaskListDialogFragment fragm;
										try{
											 fragm = (TaskListDialogFragment)dialog;
										}	catch (ClassCastException e){
											throw new ClassCastException("DialogFragment must inherite TaskListDialogFragment");
										}
										long tId = fragm.getTaskId();
										if (tId >=0 ){
											Task t = dbAdapter.getTask(tId);
											editTask(t);
										} 			
									}
									public void onDialogNegativeClick(final DialogFragment dialog) {					
									}			
								});
								taskListDialog.show(getFragmentManager(), "browser_task_list_dialog");
							} else { //Only one task for editing
								// With exactly one event in the hour there is nothing to choose,
								// so that task is loaded by id and opened for editing directly.
								Task t = dbAdapter.getTask(currentDI.getEvent(0).getTaskId());
								editTask(t);
							}
							break;
						case 3:
							if (currentDI.getEventCount() > 1){
								TaskListDialogFragment taskListDialog = new TaskListDialogFragment();
								taskListDialog.setEventList(currentDI.getEvents());
								// Delete mode picks several tasks. A null id array means nothing
								// is removed and the list is not rebuilt.
								taskListDialog.setMode(TaskListDialogFragment.DELETE_MODE); // pick several tasks to delete
								taskListDialog.setDialogListener(new DialogListener(){
									public void onDialogPositiveClick(final DialogFragment dialog) {
										TaskListDialogFragment fragm;
										try{
											fragm = (TaskListDialogFragment)dialog;
										}	catch (ClassCastException e){
											throw new ClassCastException("DialogFragment must inherite TaskListDialogFragment");
										}
										long[] tIds = fragm.getTaskIds();
										if (tIds != null){
											dbAdapter.removeTasks(tIds);
											initContent();
										} 			
									}
									public void onDialogNegativeClick(final DialogFragment dialog) {		
										
									}			
								});
								taskListDialog.show(getFragmentManager(), "browser_task_list_dialog");
							} else { //Only one task for deletion
								// A single event is removed at once with no list dialog, and the
								// list is rebuilt so the empty hour shows.
								dbAdapter.removeTask(currentDI.getEvent(0).getTaskId());
								initContent();
							}
							break;
							default:
								break;
						}
						// Returning false from the menu click leaves the event unconsumed for the
						// popup menu.
						return false;
					}				
				});
				pm.show();
			}
			
			// Opens the edit dialog on an existing task; a positive click writes it back with
			// updateTask and rebuilds the view, a negative click changes nothing.
			private void editTask(final Task t){
				TaskEditDialogFragment taskEditDialog = new TaskEditDialogFragment();
				taskEditDialog.setTask(t);
				if (dbAdapter != null){
					taskEditDialog.setHumans(dbAdapter.getAllEmployees());
					taskEditDialog.setCustomers(dbAdapter.getAllCustomers());
				}
				taskEditDialog.setDialogListener(new DialogListener(){
					public void onDialogPositiveClick(final DialogFragment dialog) {
						TaskEditDialogFragment fragm;
						try{
							 fragm = (TaskEditDialogFragment)dialog;
						}	catch (ClassCastException e){
							throw new ClassCastException("DialogFragment must inherite TaskEditDialogFragment");
						}
						fragm.applyData();
						Task t_edited = fragm.getTask();
						if (t_edited != null){
							dbAdapter.updateTask(t_edited);
							initContent();
						} 			
					}
					public void onDialogNegativeClick(final DialogFragment dialog) {					
					}			
				});
				taskEditDialog.show(getFragmentManager(), "browser_task_add_dialog");
			}

		});
		
		tvDate = (TextView) v.findViewById(R.id.tvDate);
		beforeButton = (Button) v.findViewById(R.id.beforeButton);
		afterButton = (Button) v.findViewById(R.id.afterButton);	
		RelativeLayout llMain = (RelativeLayout) v.findViewById(R.id.llMain);

		// Selector starts in DAY_MODE, matching the initial value of the mode field.
		modeSelector = new ModeSelector(getActivity(), new int[]{R.string.day, R.string.week, R.string.month}, DAY_MODE);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Places the selector centred at the bottom of the layout with a 15 pixel bottom margin.
		lp.setMargins(0, 0, 0, 15);
		modeSelector.setLayoutParams(lp);
		modeSelector.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		modeSelector.setBackgroundResource(R.drawable.browser_button_shape);
		modeSelector.setPadding(15, 5, 15, 5);
		modeSelector.setModeChangeListener(new ModeSelector.ModeChangeListener(){
			public void modeChanged(final int newMode) {			
				// Mode is stored before initContent runs, because initContent picks its builders
				// from this field.
				mode = newMode;				
				initContent();
			}		
		});
		
		llMain.addView(modeSelector);
		
		// First build uses the default day mode and today's date.
		initContent();		
		return v;
	}
	
	/**
	 * Each branch sets the header first, which also rebinds the back and forward buttons, then
	 * replaces the list adapter.
	 */
	private void initContent(){
		switch (mode){
		case DAY_MODE:
			initHeaderForDay();
			initListViewForDay();
			break;
		case WEEK_MODE:
			initHeaderForWeek();
			initListViewForWeek();
			break;
		case MONTH_MODE:
			initHeaderForMonth();
			initListViewForMonth();
			break;	
		}
	}
	
	public void setShowArchive(final boolean _showArchive){
		showArchive = _showArchive;
	}
	
	/**
	 * Formatter is final so the two button listeners below can reuse it.
	 */
	private void initHeaderForDay(){		
		final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		Calendar c = Calendar.getInstance();
		c.setTime(currentDay);
		int dow = c.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; subtracting 2 and mapping -1 to 6
		// gives a Monday-first index, e.g. Monday 2 → 0, Saturday 7 → 5, Sunday 1 → 6.
		dow = dow - 2;
		if (dow < 0){
			dow = 6;
		}	
		tvDate.setText(df.format(currentDay) + " [" + Utils.getDayOfWeekLongName(getActivity(), dow) + "]");
		
		beforeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				// One calendar day, so a 23- or 25-hour day at a DST change is stepped whole.
				Calendar step = Calendar.getInstance();
				step.setTime(currentDay);
				step.add(Calendar.DATE, -1);
				currentDay = step.getTime();
				// Only the list and date text are refreshed; the button listeners stay, since they
				// are already the day-step ones.
				initListViewForDay();	
				Calendar c = Calendar.getInstance();
				c.setTime(currentDay);
				int dow = c.get(Calendar.DAY_OF_WEEK);
				dow = dow - 2;
				if (dow < 0){
					dow = 6;
				}	
				tvDate.setText(df.format(currentDay) + " [" + Utils.getDayOfWeekLongName(getActivity(), dow) + "]");
			}				
		});
		
		afterButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Calendar step = Calendar.getInstance();
				step.setTime(currentDay);
				// Moves forward one calendar day, the same way the back button moves one day back.
				step.add(Calendar.DATE, 1);
				currentDay = step.getTime();
				initListViewForDay();
				Calendar c = Calendar.getInstance();
				c.setTime(currentDay);
				int dow = c.get(Calendar.DAY_OF_WEEK);
				dow = dow - 2;
				if (dow < 0){
					dow = 6;
				}					
				tvDate.setText(df.format(currentDay) + " [" + Utils.getDayOfWeekLongName(getActivity(), dow) + "]");
			}				
		});	
	}
	
	private void initListViewForDay(){	
		lv.setAdapter(new DailyAdapter(getActivity(), R.layout.daily_item, getDailyContent(currentDay)));
	}
	
	private void initHeaderForWeek(){
		setHeaderOfWeekDate();
		beforeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDay);
				// A week step moves seven days and keeps the weekday, so the shown week is still
				// found by going back to its Monday.
				cal.add(Calendar.WEEK_OF_YEAR, -1);
				currentDay = cal.getTime();
				initListViewForWeek();				
				setHeaderOfWeekDate();
			}				
		});
		
		afterButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDay);
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				currentDay = cal.getTime();
				initListViewForWeek();
				setHeaderOfWeekDate();
			}				
		});	
	}

	private void initHeaderForMonth(){
		setHeaderOfMonthDate();
		beforeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDay);
				// Day of month goes to 1 before the month step, so a short month cannot clamp it,
				// e.g. the 31st of March becomes the 1st of March, then the 1st of February; after
				// any month step currentDay is the 1st.
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.MONTH, -1);
				currentDay = cal.getTime();
				initListViewForMonth();
				setHeaderOfMonthDate();
			}				
		});
		
		afterButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDay);
				cal.set(Calendar.DATE, 1);
				cal.add(Calendar.MONTH, 1);
				currentDay = cal.getTime();
				initListViewForMonth();
				setHeaderOfMonthDate();
			}				
		});			
	}

	/**
	 * Header text is "[week number] Monday/Sunday" with dd-MM-yyyy dates.
	 */
	private void setHeaderOfWeekDate(){
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDay);
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		dow = dow - 2;
		if (dow < 0){
			dow = 6;
		}						
		// Steps back by the Monday-first index to reach the week's Monday, then forward 6 days to
		// its Sunday; e.g. a Wednesday has index 2, so Monday is two days earlier.
		cal.add(Calendar.DATE, -dow);
		String sMonday = df.format(cal.getTime());
		cal.add(Calendar.DATE, 6);
		String sSunday = df.format(cal.getTime());
		// Week number is read after the step to Sunday, so it is the week of year of that Sunday
		// as the default calendar counts it.
		String weekNumber = "[" + cal.get(Calendar.WEEK_OF_YEAR) + "]";
		tvDate.setText(weekNumber + " " + sMonday + "/" + sSunday);
	}
	
	private void setHeaderOfMonthDate(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDay);
		int m = cal.get(Calendar.MONTH);
		int y = cal.get(Calendar.YEAR);
		tvDate.setText(Utils.monthsName(getActivity(), m) + " " + y);
	}
	
	private void initListViewForWeek(){
		lv.setAdapter(new WeekDayAdapter(getActivity(), R.layout.daily_item,
				getWeeklyContent(currentDay)));
	}
	
	private void initListViewForMonth(){
		lv.setAdapter(new MonthDayAdapter(getActivity(), R.layout.daily_item, 
				getMonthlyContent(currentDay)));		
	}
	
	/**
	 * Only passes the adapter to TabFragment, which holds the dbAdapter field used throughout this
	 * class.
	 */
	public void setDBAdapter(final TasksDBAdapter dba){
		super.setDBAdapter(dba);
	}
	
	/**
	 * Builds 25 rows: hours 0 to 23 then one all-day row; with no database adapter it returns an
	 * empty list.
	 */
	private ArrayList<DailyItem> getDailyContent(final Date _curDay){
		ArrayList<DailyItem> result = new ArrayList<DailyItem>();
		ArrayList<Human> humans = new ArrayList<Human>();
		if (dbAdapter != null){			
			humans.addAll(dbAdapter.getAllHumans());
			ArrayList<Task> tasks = dbAdapter.getTasksForDate(_curDay, showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
			// Timed entries merge three queries, dated tasks and project start and end days, all
			// filtered by the archive flag and the done-task setting.
			tasks.addAll(dbAdapter.getProjectsBegins(_curDay, showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
			tasks.addAll(dbAdapter.getProjectsEnds(_curDay, showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
			Collections.sort(tasks, new Comparator<Task>(){				
				public int compare(final Task arg0, final Task arg1) {
					// Orders by expiry time, earliest first; signum turns the millisecond
					// difference into -1, 0 or 1.
					return Long.signum(arg0.getDateExpires().getTime() - arg1.getDateExpires().getTime());
				}			
			});
			Calendar cal = GregorianCalendar.getInstance();
			for (int i = 0; i < 24; i++){
				result.add(new DailyItem(i));
			}
			DailyItem allDayItem = new DailyItem(-1);
			result.add(allDayItem);
			
			for (Task t: tasks){
				// Bucket index is the expiry hour, 0 to 23, which is also that hour's position in
				// the list.
				cal.setTimeInMillis(t.getDateExpires().getTime());
				int hours = cal.get(Calendar.HOUR_OF_DAY);
				StringBuffer textToShow = new StringBuffer();
				SimpleDateFormat dfhm = new SimpleDateFormat("HH:mm", Locale.getDefault());
				textToShow.append("(").append(dfhm.format(cal.getTime()));
				// A negative owner id means no owner; an owner id not found among the humans also
				// leaves the name out, giving "(HH:mm) content".
				if (t.getOwner() >= 0){
					Human h = Utils.findHumanById(humans, t.getOwner());
					if (h != null) {
						textToShow.append(", ").append(h.toString());
					}
				}
				textToShow.append(") ").append(t.getContent());
				result.get(hours).addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
			}
			
			// All-day projects go only into the last row, and their text has no time, just
			// "(owner) content" or the content alone.
			ArrayList<Task> allDayProjects = dbAdapter.getProjectsForAllDay(_curDay, showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
			for (Task t: allDayProjects){
				StringBuffer textToShow = new StringBuffer();
				if (t.getOwner() >= 0){
					Human h = Utils.findHumanById(humans, t.getOwner());
					if (h != null) {
						textToShow.append("(").append(h.toString()).append(") ");
					}
				}
				textToShow.append(t.getContent());
				allDayItem.addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
			}
		}
		return result;
	}
	
	/**
	 * Makes seven rows, Monday to Sunday, around the given date, with the same queries repeated
	 * for each day; timed events come first in time order, then the all-day projects.
	 */
	private ArrayList<WeekDayItem> getWeeklyContent(final Date _curDay){
		ArrayList<WeekDayItem> result = new ArrayList<WeekDayItem>();
		ArrayList<Human> humans = new ArrayList<Human>();
		if (dbAdapter != null){			
			humans.addAll(dbAdapter.getAllHumans());			
			Calendar cal = Calendar.getInstance();
			cal.setTime(_curDay);
			int dow = cal.get(Calendar.DAY_OF_WEEK);
			dow = dow - 2;
			if (dow < 0){
				dow = 6;
			}
			cal.add(Calendar.DATE, - dow);
			for (int i = 0; i <  7; i++){
				// Each row gets its own clone because cal keeps moving forward, and is later
				// reused to read task times.
				result.add(new WeekDayItem(getActivity(), (Calendar) cal.clone()));
				cal.add(Calendar.DATE, 1);
			}
			
			for (WeekDayItem wdi: result){
				ArrayList<Task> tasks = dbAdapter.getTasksForDate(wdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
				tasks.addAll(dbAdapter.getProjectsBegins(wdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
				tasks.addAll(dbAdapter.getProjectsEnds(wdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
				ArrayList<Task> projectsAllDay = dbAdapter.getProjectsForAllDay(wdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
				Collections.sort(tasks, new Comparator<Task>(){				
					public int compare(final Task arg0, final Task arg1) {
						return Long.signum(arg0.getDateExpires().getTime() - arg1.getDateExpires().getTime());
					}			
				});
				for (Task t: tasks){
					cal.setTimeInMillis(t.getDateExpires().getTime());
					StringBuffer textToShow = new StringBuffer();
					SimpleDateFormat dfhm = new SimpleDateFormat("HH:mm", Locale.getDefault());
					textToShow.append("(").append(dfhm.format(cal.getTime()));
					if (t.getOwner() >= 0){
						Human h = Utils.findHumanById(humans, t.getOwner());
						if (h != null) {
							textToShow.append(", ").append(h.toString());
						}
					}
					textToShow.append(") ").append(t.getContent());
					wdi.addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
				}

				for (Task t: projectsAllDay){
					StringBuffer textToShow = new StringBuffer();
					if (t.getOwner() >= 0){
						Human h = Utils.findHumanById(humans, t.getOwner());
						if (h != null) {
							textToShow.append("(").append(h.toString()).append(") ");
						}
					}
					textToShow.append(t.getContent());
					wdi.addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
				}
			}
		}
		return result;
	}
	
	/**
	 * One row per day of the given month from the 1st, with events built as in the week view.
	 */
	private ArrayList<MonthDayItem> getMonthlyContent(final Date _curDay){
		ArrayList<MonthDayItem> result = new ArrayList<MonthDayItem>();
		ArrayList<Human> humans = new ArrayList<Human>();
		if (dbAdapter != null){			
			humans.addAll(dbAdapter.getAllHumans());			
			Calendar cal = Calendar.getInstance();
			cal.setTime(_curDay);
			cal.set(Calendar.DATE, 1);
			// Number of days in this month, e.g. 30 for April, 29 for February in a leap year.
			int maxDate = cal.getActualMaximum(Calendar.DATE);
			
			for (int i = 0; i <  maxDate; i++){
				result.add(new MonthDayItem(getActivity(), (Calendar) cal.clone()));
				cal.add(Calendar.DATE, 1);
			}
			
			for (MonthDayItem mdi: result){
				ArrayList<Task> tasks = dbAdapter.getTasksForDate(mdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
				tasks.addAll(dbAdapter.getProjectsBegins(mdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
				tasks.addAll(dbAdapter.getProjectsEnds(mdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity())));
				ArrayList<Task> projectsAllDay = dbAdapter.getProjectsForAllDay(mdi.getDay().getTime(), showArchive, SettingsManager.showDoneTasksInTodoBrowser(getActivity()));
				
				Collections.sort(tasks, new Comparator<Task>(){				
					public int compare(final Task arg0, final Task arg1) {
						return Long.signum(arg0.getDateExpires().getTime() - arg1.getDateExpires().getTime());
					}			
				});
				for (Task t: tasks){
					cal.setTimeInMillis(t.getDateExpires().getTime());
					StringBuffer textToShow = new StringBuffer();
					SimpleDateFormat dfhm = new SimpleDateFormat("HH:mm", Locale.getDefault());
					textToShow.append("(").append(dfhm.format(cal.getTime()));
					if (t.getOwner() >= 0){
						Human h = Utils.findHumanById(humans, t.getOwner());
						if (h != null) {
							textToShow.append(", ").append(h.toString());
						}
					}
					textToShow.append(") ").append(t.getContent());
					mdi.addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
				}
				for (Task t: projectsAllDay){
					StringBuffer textToShow = new StringBuffer();
					if (t.getOwner() >= 0){
						Human h = Utils.findHumanById(humans, t.getOwner());
						if (h != null) {
							textToShow.append("(").append(h.toString()).append(") ");
						}
					}
					textToShow.append(t.getContent());
					mdi.addEvent(new BrowserEvent(textToShow.toString(), t.getId(), t.isDone()));				
				}
			}
		}
		return result;		
	}
	
	@Override
	public void refresh() {
		initContent();		
	}	
}
