/*
 * Holds one day of a week view with its BrowserEvents, and formats the weekday label and date text
 * that WeekDayAdapter shows.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.content.Context;

import com.cybevel.chiefnotes.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeekDayItem {
    private Context context;
    private Calendar calendar;
    private ArrayList<BrowserEvent> events = new ArrayList<BrowserEvent>();

    /**
     * The calendar is stored as passed, so later changes the caller makes to that object show
     * through here.
     */
    public WeekDayItem(Context _context, Calendar _calendar) {
        context = _context;
        calendar = _calendar;
    }

    public void setDay(Calendar _calendar) {
        calendar = _calendar;
    }


    public void addEvent(BrowserEvent _event) {
        events.add(_event);
    }

    public String getDayOfWeekShortString() {
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        // Converts Calendar's Sunday 1 to Saturday 7 into a Monday-first index from 0 to 6.
        // Tuesday 3 gives 1, and Sunday 1 wraps from -1 to 6.
        dow -= 2;
        if (dow < 0) dow = 6;
        return Utils.getDayOfWeekShortName(context, dow);
    }

    public String getDateString() {
        // Two-digit day, month and year with hyphens, in the default locale; a new formatter is
        // built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public Calendar getDay() {
        return calendar;
    }

    public BrowserEvent getEvent(int index) {
        // A bad index yields a placeholder with task id -1 rather than an exception.
        return (index >= 0 && index < events.size()) ? events.get(index) : new BrowserEvent("error", -1, false);
    }

    public ArrayList<BrowserEvent> getEvents() {
        return events;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows Calendar.equals, which also compares time of day and time zone, not
        // just the date.
        return (o instanceof WeekDayItem) && (o != null) ? ((WeekDayItem) o).getDay().equals(calendar) : false;
    }

}
