/*
 * Shows each Human in a list as one row holding its surname, name and last name joined by single
 * spaces. It reuses a recycled row when the list offers one.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.util.List;

public class HumanSimpleArrayAdapter extends ArrayAdapter<Human> {

	int resource;
	
	public HumanSimpleArrayAdapter(Context context, int _resource,
			List<Human> objects) {
		super(context, _resource, objects);
		resource = _resource;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Human h = getItem(position);
		// For example, surname "Ivanov", name "Ivan" and last name "Ivanovich" give "Ivanov Ivan
		// Ivanovich", and a null part appears as the text "null".
		String fio = h.getSurname() + " " + h.getName() + " " + h.getLastname();
		LinearLayout newView;
        if (convertView == null) {
        	// The row layout given to the constructor must have a LinearLayout as its root and
        	// contain fioTextView, or the cast or the setText call fails.
        	newView = (LinearLayout) View.inflate(getContext(), resource, null);
        } else {
        	newView = (LinearLayout)convertView;
        }
        
        TextView fioTextView = (TextView)newView.findViewById(R.id.fioTextView);
        fioTextView.setText(fio);
        return newView;
	}
}
