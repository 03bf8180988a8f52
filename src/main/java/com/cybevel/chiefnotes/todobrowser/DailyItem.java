/*
 * Groups BrowserEvents under one hour value; DailyAdapter shows a negative hour as all-day.
 */
package com.cybevel.chiefnotes.todobrowser;

import java.util.ArrayList;

public class DailyItem {
    private int time = 0;
    private ArrayList<BrowserEvent> events = new ArrayList<BrowserEvent>();

    public DailyItem(int _time) {
        time = _time;
    }

    public void setTime(int _time) {
        time = _time;
    }

    public void addEvent(BrowserEvent _event) {
        events.add(_event);
    }

    public String getTimeString() {
        // Pads single digits, so 9 gives "09:00" and 14 gives "14:00".
        String s = (time < 10 ? "0" + time : "" + time);
        return s + ":00";
    }

    public int getTime() {
        return time;
    }

    public BrowserEvent getEvent(int index) {
        // An out-of-range index returns a placeholder event with task id -1 instead of throwing.
        return (index >= 0 && index < events.size()) ? events.get(index) : new BrowserEvent("error", -1, false);
    }

    public ArrayList<BrowserEvent> getEvents() {
        return events;
    }

    public int getEventCount() {
        return events.size();
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their hours match, whatever events they hold.
        return (o instanceof DailyItem) && (o != null) ? ((DailyItem) o).getTime() == time : false;
    }


}
