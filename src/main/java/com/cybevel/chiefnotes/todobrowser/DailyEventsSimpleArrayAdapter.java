/*
 * List adapter that shows each BrowserEvent as a single TextView holding its text, reusing the
 * recycled view when the list passes one in.
 */
package com.cybevel.chiefnotes.todobrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DailyEventsSimpleArrayAdapter extends ArrayAdapter<BrowserEvent>
{
    int resource;

    public DailyEventsSimpleArrayAdapter(Context context, int _resource, List<BrowserEvent> objects)
    {
        super(context, _resource, objects);
        resource = _resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BrowserEvent be = getItem(position);
        TextView newView;
        if (convertView == null)
        {
            // The layout resource must inflate to a bare TextView, or this cast fails with
            // ClassCastException.
            newView = (TextView) View.inflate(getContext(), resource, null);
        } else
        {
            newView = (TextView) convertView;
        }

        newView.setText(be.toString());
        return newView;
    }
}
