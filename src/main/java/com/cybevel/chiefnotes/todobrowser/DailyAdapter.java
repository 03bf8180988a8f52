/*
 * Binds DailyItem rows into a list. Each row shows the hour, or an all-day label, in llDates and
 * one text line per BrowserEvent in llEvents. getView reuses a recycled row when it gets one and
 * clears both containers. It then rebuilds their children from the item and shades rows
 * alternately by position.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.util.List;

public class DailyAdapter extends ArrayAdapter<DailyItem> {
    int resource;

    public DailyAdapter(Context context, int _resource, List<DailyItem> objects) {
        super(context, _resource, objects);
        resource = _resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout newView;
        // Both branches cast to LinearLayout, so the inflated resource must have a LinearLayout
        // root.
        if (convertView == null) {

            newView = (LinearLayout) View.inflate(getContext(), resource, null);

        } else {
            newView = (LinearLayout) convertView;
        }


        // Recycled rows still hold the previous item's children, and without clearing them lines
        // from other hours would pile up in this row.
        LinearLayout ll = (LinearLayout) newView.findViewById(R.id.llEvents);
        ll.removeAllViews();

        LinearLayout llDates = (LinearLayout) newView.findViewById(R.id.llDates);
        llDates.removeAllViews();

        TextView tvTime = new TextView(getContext());
        tvTime.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                .WRAP_CONTENT));
        llDates.addView(tvTime);

        // Rows alternate between two background colors by position parity, so neighbouring rows
        // differ.
        if (position % 2 == 0) {
            //even
            newView.setBackgroundResource(R.color.odd_background);
        } else {
            newView.setBackgroundResource(R.color.even_background);
        }

        DailyItem di = getItem(position);

        for (BrowserEvent d : di.getEvents()) {
            TextView tvItem = new TextView(getContext());
            tvItem.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tvItem.setText(d.getContent());
            if (d.isDone()) tvItem.setTextColor(Color.GREEN);// colorize completed item
            ll.addView(tvItem);
        }

        // A negative time marks the all-day group. Otherwise getTimeString formats the hour, so 7
        // becomes "07:00".
        tvTime.setText(di.getTime() >= 0 ? di.getTimeString() : getContext().getString(R.string.all_day));

        return newView;
    }

}
