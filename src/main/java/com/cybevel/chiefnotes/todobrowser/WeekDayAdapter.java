/*
 * Binds WeekDayItem rows for a week list. Each row gets a weekday label and the date in llDates
 * and one text line per BrowserEvent in llEvents. A recycled row is reused and emptied, then
 * refilled with fresh TextViews. Weekend dates and completed events are colored, and row
 * backgrounds alternate by position.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.util.Calendar;
import java.util.List;

/**
 * Same row logic as the month view.
 */
public class WeekDayAdapter extends ArrayAdapter<WeekDayItem> {
    int resource;

    public WeekDayAdapter(Context context, int _resource, List<WeekDayItem> objects) {
        super(context, _resource, objects);
        resource = _resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout newView;
        // Both branches cast to LinearLayout, so the resource's root view must be one and must
        // contain llEvents and llDates.
        if (convertView == null) {

            newView = (LinearLayout) View.inflate(getContext(), resource, null);

        } else {
            newView = (LinearLayout) convertView;
        }


        // A recycled row keeps the text views added for an earlier day. Without removing them,
        // events from several days would stack in one row.
        LinearLayout ll = (LinearLayout) newView.findViewById(R.id.llEvents);
        ll.removeAllViews();

        LinearLayout llDates = (LinearLayout) newView.findViewById(R.id.llDates);
        llDates.removeAllViews();

        // The date and weekday views are created anew on every call instead of being kept in the
        // recycled row.
        TextView tvDate = new TextView(getContext());
        tvDate.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT));
        tvDate.setGravity(Gravity.CENTER_HORIZONTAL);


        TextView tvDOW = new TextView(getContext());
        tvDOW.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT));
        tvDOW.setGravity(Gravity.CENTER_HORIZONTAL);
        // The weekday label is added first, so it comes before the date.
        llDates.addView(tvDOW);
        llDates.addView(tvDate);

        // Backgrounds alternate by position parity.
        if (position % 2 == 0) {
            //even
            newView.setBackgroundResource(R.color.odd_background);
        } else {
            newView.setBackgroundResource(R.color.even_background);
        }

        WeekDayItem wdi = getItem(position);

        // Weekend means Saturday or Sunday here. The color is only set, never reset, which is
        // enough because these text views are new on every call.
        int dow = wdi.getDay().get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SUNDAY || dow == Calendar.SATURDAY) {
            //weekend
            tvDate.setTextColor(0xff8f0f0f);
            tvDOW.setTextColor(0xff8f0f0f);
        }

        // One wrap-content text line per event, in the item's order.
        for (BrowserEvent d : wdi.getEvents()) {
            TextView tvItem = new TextView(getContext());
            tvItem.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams
                    .WRAP_CONTENT));
            tvItem.setText(d.getContent());
            if (d.isDone()) tvItem.setTextColor(Color.GREEN);// colorize completed item
            ll.addView(tvItem);
        }

        // Texts come from WeekDayItem, which maps the weekday to a Monday-first index before
        // looking up its short name.
        tvDOW.setText(wdi.getDayOfWeekShortString());
        tvDate.setText(wdi.getDateString());
        return newView;
    }

}
