/*
 * Shows each person of the adapter's list as one row built from the layout resource passed in,
 * filling only the text view with id fioTextView with surname, name and last name separated by
 * spaces. Offered rows are reused rather than inflated again.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HumanSimpleArrayAdapter extends ArrayAdapter<Human> {

	int resource;
		
	public HumanSimpleArrayAdapter(Context context, int _resource, List<Human> objects) {
		super(context, _resource, objects);
		this.resource = _resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Human h = getItem(position);
		String fio = h.getSurname() + " " + h.getName() + " " + h.getLastname();
		
		LinearLayout newView;
		// The resource's root has to be a LinearLayout holding fioTextView, or the cast or setText
		// fails.
		if (convertView == null) {
			newView = (LinearLayout)View.inflate(getContext(), this.resource, null);
		} else {
			newView = (LinearLayout)convertView;
		}
		
		TextView fioTextView = (TextView) newView.findViewById(R.id.fioTextView);
		fioTextView.setText(fio);		
		
		return newView;
	}	
}
