/*
 * Shows a browsable to-do view inside a tab, either as one day split into 24 hour rows plus an
 * all-day row, or as one Monday-to-Sunday week of seven rows. The shared state is currentDay, the
 * date being shown, together with mode; initContent picks the header and list builders for the
 * mode. Those builders rebind the before and after buttons each time, so the buttons step by a day
 * or by a week. Content is read from the inherited dbAdapter and turned into display strings held
 * by DailyItem or WeekDayItem, which the two ArrayAdapters draw. Tapping a week row opens that
 * day, and tapping an hour row opens a dialog that adds a task due at that hour.
 */
package com.cybevel.chiefnotesfree;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Tab page whose list, header text and navigation buttons are all rebuilt from currentDay and
 * mode; the database access comes through dbAdapter, which this class uses but does not declare.
 */
public class TodoBrowserSectionFragment extends TabFragment {
  /**
   * Mode values match positions in the selector's label array built in onCreateView: 0 is the day
   * label and 1 is the week label.
   */
  final private int DAY_MODE = 0;
  final private int WEEK_MODE = 1;
  @SuppressWarnings("unused")
  final private int MONTH_MODE = 2;
  
  /**
   * Read by initContent to choose what to draw; only the selector's change listener updates it,
   * while the item-click handler reads the selector directly.
   */
  private int mode = DAY_MODE;
  private ListView lv = null;
  private TextView tvDate = null;
  private Button beforeButton = null, afterButton = null;
  private ModeSelector modeSelector;
  
  /**
   * Starts at the current moment, time of day included; day steps keep that time, and the week
   * view works out its Monday from this date.
   */
  private Date currentDay = new Date();
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.todo_browser, null);
    lv = (ListView) v.findViewById(R.id.dailyList);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In week mode a tap opens the tapped day: its date becomes currentDay before the selector
        // is switched, so the day view shows that day.
        if (modeSelector.getMode() == WEEK_MODE) {
          currentDay = ((WeekDayItem)lv.getAdapter().getItem(position)).getDay().getTime();
          modeSelector.setMode(DAY_MODE);
        } else if (modeSelector.getMode() == DAY_MODE) {
          // При щелчке на нужном разделе добавляем элемент
          if (position <= 23) {
            // The new task is due at the start of the tapped hour on the shown day; for example, a
            // tap on row 14 gives 14:00:00.000 of currentDay.
            Calendar expiresCal = Calendar.getInstance();
            expiresCal.setTime(currentDay);
            expiresCal.set(Calendar.HOUR_OF_DAY, position);
            expiresCal.set(Calendar.MINUTE, 0);
            expiresCal.set(Calendar.SECOND, 0);
            expiresCal.set(Calendar.MILLISECOND, 0);
            Task newTask = new Task();
            newTask.setDateExpires(expiresCal.getTime());
            TaskEditDialogFragment taskEditDialog = new TaskEditDialogFragment();
            taskEditDialog.setTask(newTask);
            // The owner choices are filled only when a database adapter is present.
            if (dbAdapter != null) taskEditDialog.setHumans(dbAdapter.getAllHumans());
            taskEditDialog.setDialogListener(new DialogListener() {
              @Override
              public void onDialogPositiveClick(DialogFragment dialog) {
                TaskEditDialogFragment fragm;
                // Any dialog other than a TaskEditDialogFragment is reported as a
                // ClassCastException with its own message.
                try {
                  fragm = (TaskEditDialogFragment)dialog;
                } catch (ClassCastException e) {
                  throw new ClassCastException("DialogFragment must inherite " +
                    "TaskEditDialogFragment");
                }
                fragm.applyData();
                Task t = fragm.getTask();
                // A null task from the dialog leads to no insert and no redraw; otherwise the
                // redraw makes the new task appear in its hour row.
                if (t != null) {
                  dbAdapter.insertTask(t);
                  initContent();
                }
              }
              @Override
              public void onDialogNegativeClick(DialogFragment dialog) {
                // Nothing do
              }
            });
            taskEditDialog.show(getFragmentManager(), "browser_task_add_dialog");
          }
        }
      }
    });
    tvDate = (TextView) v.findViewById(R.id.tvDate);
    beforeButton = (Button) v.findViewById(R.id.beforeButton);
    afterButton = (Button) v.findViewById(R.id.afterButton);
    RelativeLayout llMain = (RelativeLayout) v.findViewById(R.id.llMain);
    // Labels are given in index order so that the selector's index matches DAY_MODE and WEEK_MODE,
    // and it starts on DAY_MODE to agree with the initial value of mode.
    modeSelector = new ModeSelector(getActivity(), new int[]{
        R.string.day, R.string.week
    }, DAY_MODE);
    // Pinned to the bottom centre of the main layout; the margin and padding are raw pixels, and
    // the text size is in dip.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lp.setMargins(0, 0, 0, 15);
    modeSelector.setLayoutParams(lp);
    modeSelector.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    modeSelector.setBackgroundResource(R.drawable.browser_button_shape);
    modeSelector.setPadding(15, 5, 15, 5);
    modeSelector.setModeChangeListener(new ModeSelector.ModeChangeListener() {
      @Override
      public void modeChanged(int newMode) {
        // The field is set before initContent because initContent switches on it.
        mode = newMode;
        initContent();
      }
    });
    llMain.addView(modeSelector);
    // First draw, in day mode for currentDay.
    initContent();
    
    return v;
  }
  
  /**
   * Each call rebuilds the header text, rebinds both buttons and builds a fresh list adapter; a
   * mode value other than day or week leaves the view unchanged.
   */
  private void initContent() {
    switch (mode) {
    case DAY_MODE:
      initHeaderForDay();
      initListViewForDay();
      break;
    case WEEK_MODE:
      initHeaderForWeek();
      initListViewForWeek();
      break;
    }
  }

  /**
   * Sets the day header, in the form "dd-MM-yyyy [weekday]", and binds day-stepping listeners that
   * replace any week listeners left from before.
   */
  private void initHeaderForDay() {
    
    
    // Declared final so the button listeners below can capture and reuse it.
    final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Calendar c = Calendar.getInstance();
    c.setTime(currentDay);
    int dow = c.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
    // Changes Calendar numbering to Monday 0 through Sunday 6, the index Utils expects: Monday 2
    // becomes 0, Saturday 7 becomes 5, and Sunday 1 becomes -1, which is set to 6.
    dow -= 2;
    if (dow < 0) dow = 6;
    tvDate.setText(df.format(currentDay) + " [" +
      Utils.getDayOfWeekLongName(getActivity(), dow) + "]");
    beforeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Steps back one calendar day, so a 23- or 25-hour day at a DST change is stepped whole.
        // Only the list and the header text are redrawn; the listeners stay as they are.
        Calendar step = Calendar.getInstance();
        step.setTime(currentDay);
        step.add(Calendar.DATE, -1);
        currentDay = step.getTime();
        initListViewForDay();
        
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
        dow -= 2;
        if (dow < 0) dow = 6;
        tvDate.setText(df.format(currentDay) + " [" +
          Utils.getDayOfWeekLongName(getActivity(), dow)+ "]");
      }
    });
    // Same as the back button but one calendar day forward; the header weekday is recomputed
    // because currentDay has changed.
    afterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar step = Calendar.getInstance();
        step.setTime(currentDay);
        step.add(Calendar.DATE, 1);
        currentDay = step.getTime();
        initListViewForDay();
        
        Calendar c = Calendar.getInstance();
        c.setTime(currentDay);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
        dow -= 2;
        if (dow < 0) dow = 6;
        tvDate.setText(df.format(currentDay) + " [" +
            Utils.getDayOfWeekLongName(getActivity(), dow)+ "]");
      }
    });
  }

  /**
   * Rebuilds the day list from the database for currentDay each time, always with 25 rows when a
   * database adapter is present.
   */
  private void initListViewForDay() {
    DailyAdapter da = new DailyAdapter(getActivity(), R.layout.daily_item, getDailyContent(currentDay));
    lv.setAdapter(da);    
  }
  
  /**
   * Week navigation moves currentDay by one whole week and keeps its weekday; both the header and
   * the list then recompute Monday from it.
   */
  private void initHeaderForWeek() {
    setHeaderOfWeekDate();
    beforeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDay);
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        currentDay = cal.getTime();
        initListViewForWeek();
        setHeaderOfWeekDate();
      }
    });
    afterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDay);
        cal.add(Calendar.WEEK_OF_YEAR, 1);
        currentDay = cal.getTime();
        initListViewForWeek();
        setHeaderOfWeekDate();
      }
    });
  }
    
  /**
   * Example: if currentDay is a Wednesday, dow is 2, so the calendar moves back two days to Monday
   * and then forward six days to Sunday; the header becomes "[n] Monday/Sunday", with both dates
   * as dd-MM-yyyy.
   */
  private void setHeaderOfWeekDate() {
    final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    Calendar cal = Calendar.getInstance();
    cal.setTime(currentDay);
    int dow = cal.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
    dow -= 2;
    if (dow < 0) dow = 6;
    cal.add(Calendar.DAY_OF_MONTH, -dow);
    String sMonday = df.format(cal.getTime());
    cal.add(Calendar.DAY_OF_MONTH, 6);
    String sSunday = df.format(cal.getTime());
    // The week number is read after the move to Sunday, using the default Calendar's week rules.
    String weekNumber = "[" + cal.get(Calendar.WEEK_OF_YEAR) + "]";
    tvDate.setText(weekNumber + " " + sMonday + "/" + sSunday);
  }
  
  private void initListViewForWeek() {
    WeekDayAdapter wda = new WeekDayAdapter(getActivity(), R.layout.daily_item, 
        getWeeklyContent(currentDay)); 
    lv.setAdapter(wda);
  }
  
  /**
   * Builds seven WeekDayItems from Monday to Sunday for the week containing the given date, each
   * filled with its day's entries; with no database adapter the list is empty.
   */
  private ArrayList<WeekDayItem> getWeeklyContent(Date _curDay) {
    ArrayList<WeekDayItem> result = new ArrayList<WeekDayItem>();
    ArrayList<Human> humans = new ArrayList<Human>();
    if (dbAdapter != null) {
      humans.addAll(dbAdapter.getAllHumans());
      Calendar cal = Calendar.getInstance();
      cal.setTime(_curDay);
      int dow = cal.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
      dow -= 2;
      if (dow < 0) dow = 6;
      cal.add(Calendar.DAY_OF_MONTH, -dow);
      for (int i = 0; i < 7; i++) {
        // Each item gets a clone because cal keeps moving forward and is reused below; without the
        // clone all seven items would share one changing calendar.
        result.add(new WeekDayItem(getActivity(), (Calendar) cal.clone()));
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }
      for (WeekDayItem wdi : result) {
        // Timed tasks, project begin entries and project end entries are merged into one list,
        // while all-day projects are fetched separately and added after the timed entries.
        ArrayList<Task> tasks = dbAdapter.getTasksForDate(wdi.getDay().getTime());
        tasks.addAll(dbAdapter.getProjectsBegins(wdi.getDay().getTime()));
        tasks.addAll(dbAdapter.getProjectsEnds(wdi.getDay().getTime()));
        ArrayList<Task> projectsAllDay = dbAdapter.getProjectsForAllDay(wdi.getDay().getTime());
        // Sorts by due time with the later time first, because the comparator subtracts arg0's
        // time from arg1's.
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task arg0, Task arg1) {
              return (int) (arg1.getDateExpires().getTime() - arg0.getDateExpires().getTime());
            }
        });
        for (Task t : tasks) {
          // Reusing cal here does not change the items' days, since each item holds its own clone.
          cal.setTimeInMillis(t.getDateExpires().getTime());
          StringBuffer textToShow = new StringBuffer();
          SimpleDateFormat dfhm = new SimpleDateFormat("HH:mm", Locale.getDefault());
          textToShow.append("(").append(dfhm.format(cal.getTime()));
          // Timed entry format: "(HH:mm, owner) content", or "(HH:mm) content" when the owner id
          // is negative or matches no person.
          if (t.getOwner() >= 0) {
            Human h = findHumanById(t.getOwner(), humans);
            if (h != null) {
              textToShow.append(", ").append(h.toString());   
            }
          }
          textToShow.append(") ").append(t.getContent());
          wdi.addEvent(textToShow.toString());
        }
        for (Task t : projectsAllDay) {
          StringBuffer textToShow = new StringBuffer();
          // All-day entries have no time, for example "(owner) content", or just the content when
          // the owner id is negative.
          if (t.getOwner() >= 0) {
            textToShow.append("(");
            Human h = findHumanById(t.getOwner(), humans);
            if (h != null) {
              textToShow.append(h.toString()).append(") ");
            }
          }
          textToShow.append(t.getContent());
          wdi.addEvent(textToShow.toString());
        }
      }
    }
    
    return result;
  }
  
  @Override
  public void setDBAdapter(TasksDBAdapter dba) {
    super.setDBAdapter(dba);
  }
  
  /**
   * Returns 25 DailyItems: index i holds hour i for i from 0 to 23, and index 24 holds the all-day
   * row with time -1. Without a database adapter the list is empty.
   */
  private ArrayList<DailyItem> getDailyContent(Date _curDay) {
    ArrayList<DailyItem> result = new ArrayList<DailyItem>();
    ArrayList<Human> humans = new ArrayList<Human>();
    if (dbAdapter != null) {
      humans.addAll(dbAdapter.getAllHumans());
      ArrayList<Task> tasks = dbAdapter.getTasksForDate(_curDay);
      tasks.addAll(dbAdapter.getProjectsBegins(_curDay));
      tasks.addAll(dbAdapter.getProjectsEnds(_curDay));
      Collections.sort(tasks, new Comparator<Task>() {
          @Override
          public int compare(Task arg0, Task arg1) {
            return (int) (arg1.getDateExpires().getTime() - arg0.getDateExpires().getTime());
          }
      });
      // GregorianCalendar.getInstance is the static Calendar.getInstance, so this is a
      // default-zone calendar for reading each task's hour.
      Calendar cal = GregorianCalendar.getInstance();
      for (int i = 0; i < 24; i++) {
        result.add(new DailyItem(i));
      }
      DailyItem allDayItem = new DailyItem(-1);
      result.add(allDayItem);
      for (Task t : tasks) {
        cal.setTimeInMillis(t.getDateExpires().getTime());
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        StringBuffer textToShow = new StringBuffer();
        SimpleDateFormat dfhm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        textToShow.append("(").append(dfhm.format(cal.getTime()));
        if (t.getOwner() >= 0) {
          Human h = findHumanById(t.getOwner(), humans);
          if (h != null) {
            textToShow.append(", ").append(h.toString());   
          }
        }
        textToShow.append(") ").append(t.getContent());
        // The row index is the hour because the rows were added in hour order; for example, a task
        // due at 14:30 lands in row 14 as "(14:30) content".
        result.get(hours).addEvent(textToShow.toString());
      }
      // All-day projects go only into the last row, after the timed tasks have been placed.
      ArrayList<Task> allDayProjects = dbAdapter.getProjectsForAllDay(_curDay);
      for (Task t : allDayProjects) {
        StringBuffer textToShow = new StringBuffer();
        if (t.getOwner() >= 0) {
          textToShow.append("(");
          Human h = findHumanById(t.getOwner(), humans);
          if (h != null) {
            textToShow.append(h.toString()).append(") ");
          }
        }
        textToShow.append(t.getContent());
        allDayItem.addEvent(textToShow.toString());
      }
    }
    return result;
  }
  
  // Ищем в списке нужного нам человека, если не нашли, возвращаем нул
  private Human findHumanById(long id, ArrayList<Human> humans) {
    Human result = null;
    for (Human hum : humans) {
      if (hum.getId() == id) {
        result = hum;
        break;
      }
    }
    return result;
  }
  
  @Override
  public void refresh() {
    initContent();
  }
  
  /**
   * Draws one hour row: a time label on the left and one text line per event. Recycled views are
   * cleared first so that rows do not keep children from earlier binds.
   */
  class DailyAdapter extends ArrayAdapter<DailyItem> {
    int resource;
    
    public DailyAdapter(Context context, int _resource, List<DailyItem> objects) {
      super(context, _resource, objects);
      resource = _resource;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout newView;
      // The row layout's root must be a LinearLayout, because both branches cast to it.
      if (convertView == null) {
        newView = (LinearLayout)View.inflate(getContext(), resource, null);
      } else {
        newView = (LinearLayout)convertView;
      }
      LinearLayout ll = (LinearLayout)newView.findViewById(R.id.llEvents);
      ll.removeAllViews();
      LinearLayout llDates = (LinearLayout)newView.findViewById(R.id.llDates);
      llDates.removeAllViews(); // Не забыть удалить
      TextView tvTime = new TextView(getContext());
      tvTime.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, 
          ActionBar.LayoutParams.WRAP_CONTENT));
      llDates.addView(tvTime);
      int bgRes;
      // Row backgrounds alternate by position parity.
      if (position % 2 == 0) bgRes = R.color.odd_background; 
      else bgRes = R.color.even_background;
      newView.setBackgroundResource(bgRes);
      DailyItem di = getItem(position);
      for (String d : di.getEvents()) {
        TextView tvItem = new TextView(getContext());
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT, 
            ActionBar.LayoutParams.WRAP_CONTENT);
        tvItem.setLayoutParams(lp);
        tvItem.setText(d);
        ll.addView(tvItem);
      }
      // The all-day row, which has time -1, shows the localized all-day string instead of "HH:00".
      tvTime.setText((di.getTime() >= 0) ? di.getTimeString() 
          : getString(R.string.all_day));
      return newView;
    }
  }
  
  /**
   * Draws one week row with the short weekday name above the dd-MM-yy date and the day's events
   * beside them.
   */
  class WeekDayAdapter extends ArrayAdapter<WeekDayItem> {
    int resource;
    
    public WeekDayAdapter(Context context, int _resource, List<WeekDayItem> objects) {
      super(context, _resource, objects);
      resource = _resource;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout newView;
      if (convertView == null) {
        newView = (LinearLayout)View.inflate(getContext(), resource, null);
      } else {
        newView = (LinearLayout)convertView;
      }
      LinearLayout ll = (LinearLayout)newView.findViewById(R.id.llEvents);
      ll.removeAllViews();
      LinearLayout llDates = (LinearLayout)newView.findViewById(R.id.llDates);
      llDates.removeAllViews(); // Не забыть удалить
      // Both labels are created fresh on each bind, so the weekend colour set below cannot carry
      // over into a recycled weekday row.
      TextView tvTime = new TextView(getContext());
      tvTime.setLayoutParams(new ActionBar.LayoutParams(
          ActionBar.LayoutParams.WRAP_CONTENT, 
          ActionBar.LayoutParams.WRAP_CONTENT));
      tvTime.setGravity(Gravity.CENTER_HORIZONTAL);
      TextView tvDOW = new TextView(getContext());
      tvDOW.setLayoutParams(new ActionBar.LayoutParams(
          ActionBar.LayoutParams.WRAP_CONTENT, 
          ActionBar.LayoutParams.WRAP_CONTENT));
      tvDOW.setGravity(Gravity.CENTER_HORIZONTAL);
      llDates.addView(tvDOW);
      llDates.addView(tvTime);
      int bgRes;
      if (position % 2 == 0) bgRes = R.color.odd_background; 
      else bgRes = R.color.even_background;
      newView.setBackgroundResource(bgRes);
      WeekDayItem wdi = getItem(position);
      int dow = wdi.getDay().get(Calendar.DAY_OF_WEEK);
      // Saturday and Sunday rows get the fixed ARGB colour on both labels.
      if ((dow == Calendar.SUNDAY) || (dow == Calendar.SATURDAY)) {
        tvTime.setTextColor(0xFF8F0F0F);
        tvDOW.setTextColor(0xFF8F0F0F);
      }
      for (String d : wdi.getEvents()) {
        TextView tvItem = new TextView(getContext());
        ActionBar.LayoutParams lp2 = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.WRAP_CONTENT, 
            ActionBar.LayoutParams.WRAP_CONTENT);
        tvItem.setLayoutParams(lp2);
        tvItem.setText(d);
        ll.addView(tvItem);
      }
      tvDOW.setText(wdi.getDayOfWeekShortString());
      tvTime.setText(wdi.getDateString());
      return newView;
    }
  }
    
  /**
   * One row of the day view; time is an hour from 0 to 23, or -1 for the all-day row.
   */
  class DailyItem {
    private int time = 0;
    private ArrayList<String> events = new ArrayList<String>();
    
    public DailyItem(int _time) {
      time = _time;
    }
    
    public void setTime(int _time) {
      time = _time;
    }
    
    public void addEvent(String _event) {
      events.add(_event);
    }
    
    /**
     * Pads to two digits: 7 gives "07:00" and 14 gives "14:00".
     */
    public String getTimeString() {
      String s = (time < 10) ? "0" + time : "" + time;
      return s + ":00";
    }
    
    public int getTime() {
      return time;
    }
    
    /**
     * An index outside the list returns the literal "error" instead of throwing.
     */
    public String getEvent(int index) {
      return ((index >= 0) && (index < events.size())) 
          ? events.get(index) : "error"; 
    }
    
    public ArrayList<String> getEvents() {
      return events;
    }
    
    @Override
    public boolean equals(Object o) {
      return (o instanceof DailyItem) && (o != null) 
          ? ((DailyItem)o).getTime() == time : false;
    }
  }
  
  /**
   * One row of the week view; the context is kept for looking up the localized short weekday name.
   */
  class WeekDayItem {
    private ArrayList<String> events = new ArrayList<String>();
    private Context context;
    private Calendar calendar;
    
    public WeekDayItem(Context _context, Calendar _calendar) {
      context = _context;
      calendar = _calendar;
    }
    
    public void setDay(Calendar _calendar) {
      calendar = _calendar;
    }
    
    public void addEvent(String _event) {
      events.add(_event);
    }
    
    /**
     * Uses the same Monday-0 to Sunday-6 mapping as the headers, so Sunday becomes 6.
     */
    public String getDayOfWeekShortString() {
      int dow = calendar.get(Calendar.DAY_OF_WEEK); // 1 - sunday, 2 - monday, 7 - satuday
      dow -= 2;
      if (dow < 0) dow = 6;
      return Utils.getDayOfWeekShortName(context, dow);
    }
    
    /**
     * Uses a two-digit year, unlike the header's dd-MM-yyyy.
     */
    public String getDateString() {
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
      return sdf.format(calendar.getTime());
    }
    
    public Calendar getDay() {
      return calendar;
    }
    
    public String getEvent(int index) {
      return ((index >= 0) && (index < events.size())) 
          ? events.get(index) : "error"; 
    }
    
    public ArrayList<String> getEvents() {
      return events;
    }
    
    @Override
    public boolean equals(Object o) {
      return (o instanceof WeekDayItem) && (o != null) 
          ? ((WeekDayItem)o).getDay().equals(calendar) : false;
    }
  }
}
