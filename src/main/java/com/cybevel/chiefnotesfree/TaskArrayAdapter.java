/*
 * Builds each list row for a Task by filling a LinearLayout from the given layout resource with
 * content, owner, comment, the creation, expiry and done dates, a difficulty rating and an icon
 * chosen by project status. Recycled rows are reused, and every field is set on each call, so no
 * old values remain. Owner names are looked up by id in the humans list given at construction.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskArrayAdapter extends ArrayAdapter<Task> {

	int resource;
	List<Human> humans;
	TasksDBAdapter dbAdapter;


	public TaskArrayAdapter(Context context, int _resource, List<Task> objects, List<Human> _humans, TasksDBAdapter _dbAdapter) {
		super(context, _resource, objects);

		resource = _resource;
		humans = _humans;
		dbAdapter = _dbAdapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Dates show as day-month-year with 24-hour time; a null date leaves only its label.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		Task t = getItem(position);

		// Concatenation makes these non-null strings; a null content or comment shows as the word
		// null.
		String content = ""+t.getContent();
		String comment = ""+t.getComment();
		String owner = getContext().getString(R.string.owner)+"  ";
		Date dCreated = t.getDateCreated();
		String created = getContext().getString(R.string.created)+"  ";
		if (dCreated!=null) {
			created+=df.format(dCreated);
		}
		Date dExpires = t.getDateExpires();
		String expires = getContext().getString(R.string.expires)+"  ";
		if(dExpires!=null) {
			expires+=df.format(dExpires);
		}
		Date dDone = t.getDateDone();
		String done = getContext().getString(R.string.done)+"  ";
		if(dDone!=null) {
			done+=df.format(dDone);
		}
		else {
			// An open task shows the localized "no" string after the label.
			done+=getContext().getString(R.string.no);
		}

		LinearLayout newView;

		if(convertView==null) {
			// The row layout's root must be a LinearLayout, or this cast fails.
			newView = (LinearLayout)View.inflate(getContext(), resource, null);	
		}
		else {
			newView = (LinearLayout)convertView;
		}
		// Positions 0, 2, 4 get R.color.odd_background and 1, 3, 5 get R.color.even_background.
		int bgRes=(position%2==0)?R.color.odd_background:R.color.even_background;
		newView.setBackgroundResource(bgRes);

		TextView contentTextView = (TextView)newView.findViewById(R.id.contentTextView);
		contentTextView.setText(content);
		TextView ownerTextView = (TextView)newView.findViewById(R.id.ownerTextView);
		
		RatingBar rb = (RatingBar)newView.findViewById(R.id.difficultyRatingBar);
		rb.setRating(t.getDifficulty());
		
		long ownerId = t.getOwner();
		// A negative owner id means the current user; an id with no match in the list leaves only
		// the label.
		if (ownerId<0) {
			owner+=getContext().getString(R.string.you);
		}
		else {
			Human ownerHuman = findHumanById(ownerId);
			if (ownerHuman!=null) owner+=ownerHuman.getSurname()+" "+ownerHuman.getName()+" "+ownerHuman.getLastname();
		}
		ownerTextView.setText(owner);
		TextView commentTextView = (TextView)newView.findViewById(R.id.commentTextView);
		commentTextView.setText(comment);
		TextView createdTextView = (TextView)newView.findViewById(R.id.createdTextView);
		createdTextView.setText(created);
		TextView expiresTextView = (TextView)newView.findViewById(R.id.expiresTextView);
		expiresTextView.setText(expires);
		TextView doneTextView = (TextView)newView.findViewById(R.id.doneTextView);
		doneTextView.setText(done);

		ImageView taskIcon = (ImageView)newView.findViewById(R.id.taskIcon);
		if (t.isProject()) {
			taskIcon.setImageResource(Utils.getProjectIconResource(t));
		} else {
			taskIcon.setImageResource(Utils.getIconResource(t));
		}


		return newView;

	}

	/**
	 * Linear scan returning the first Human whose id matches, or null when none does; it runs once
	 * per drawn row with a non-negative owner.
	 */
	private Human findHumanById (long id) {
		Human result = null;
		for(Human hum : humans) {
			if (id == hum.getId()) {
				result = hum;
				break;
			}
		}
		return result;
	}

}
