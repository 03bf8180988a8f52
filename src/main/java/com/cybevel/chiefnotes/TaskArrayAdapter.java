/*
 * Builds one list row per Task for an ArrayAdapter. The constructor splits the given humans into
 * customers and employees once, for id lookups, and reads four field-visibility settings once.
 * getView fills a new or recycled row with the task's content, owner, customer, comment, dates,
 * priority and icon, and removes the views of disabled fields. Because rows are reused, every
 * shown value and the owner and customer text colours are reset on each call.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskArrayAdapter extends ArrayAdapter<Task> {

	/**
	 * Owners are looked up only here and customers only in the next list.
	 */
	List<Human> employees;
	List<Human> customers;
	TasksDBAdapter dbAdapter;
	int resource;
	/**
	 * These defaults hold only until the constructor overwrites them from the settings.
	 */
	boolean isTaskFieldCustomerEnabled = true;
	boolean isTaskFieldCreatedEnabled = true;
	boolean isTaskFieldPriorityEnabled = true;
	boolean isTaskFieldCommentEnabled = true;

	public TaskArrayAdapter(Context context, int _resource,
			List<Task> objects, List<Human> _humans, TasksDBAdapter _dbAdapter) {
		super(context, _resource, objects);
		this.resource = _resource;
		this.employees = new ArrayList<Human>();
		this.customers = new ArrayList<Human>();
		for (Human h : _humans) {
			if (h.isCustomer()) {
				this.customers.add(h);
			} else {
				this.employees.add(h);
			}
		}
		this.dbAdapter = _dbAdapter;
		isTaskFieldCustomerEnabled = SettingsManager.isTaskFieldEnabled(context,
				SettingsManager.TASK_FIELD_CUSTOMER);
		isTaskFieldPriorityEnabled = SettingsManager.isTaskFieldEnabled(context,
				SettingsManager.TASK_FIELD_PRIORITY);
		isTaskFieldCreatedEnabled = SettingsManager.isTaskFieldEnabled(context,
				SettingsManager.TASK_FIELD_CREATED);
		isTaskFieldCommentEnabled = SettingsManager.isTaskFieldEnabled(context,
				SettingsManager.TASK_FIELD_COMMENT);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Day-month-year with a 24-hour time; a new formatter is made on each call.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			
		Task t = this.getItem(position);
		
		// Concatenating with "" gives the text "null" instead of throwing when the field is null.
		String content = "" + t.getContent();
		String comment = "" + t.getComment();
		String owner = this.getContext().getString(R.string.owner)+ "  ";
		String customer = this.getContext().getString(R.string.role_customer)+ "  ";
		
		Date dCreated = t.getDateCreated();
		String created = this.getContext().getString(R.string.created) + "  ";
		if (dCreated != null)
		{
			created += df.format(dCreated);
		}

		Date dExpires = t.getDateExpires();
		String expires = this.getContext().getString(R.string.expires) + "  ";
		if (dExpires != null)
		{
			expires += df.format(dExpires);
		}

		Date dDone = t.getDateDone();
		String done = this.getContext().getString(R.string.done) + "  ";
		if (dDone != null) 
		{
			done += df.format(dDone);
		} else {
			// A row for an open task shows the "no" string after the label.
			done += this.getContext().getString(R.string.no);
		}

		LinearLayout newView = null;
		
		// A recycled row keeps its old texts and colours, so each field below is set again.
		if (convertView == null)
		{
			
			newView = (LinearLayout)View.inflate(this.getContext(), resource, null);
			
		} else {
			newView = (LinearLayout)convertView;
		}
		
		// Views of disabled fields are removed from this container.
		LinearLayout llTaskView = (LinearLayout)newView.findViewById(R.id.llTaskView);

		// Alternate the row background colors
		newView.setBackgroundResource(
	                (position % 2 == 0) ? R.color.odd_background
	                        : R.color.even_background);

		TextView tv = (TextView)newView.findViewById(R.id.contentTextView);
		tv.setText(content);
		
		// The owner view is fetched here and filled after the priority block, which does not use
		// tv.
		tv = (TextView)newView.findViewById(R.id.ownerTextView);
		
		if (isTaskFieldPriorityEnabled) {
			RatingBar rb = (RatingBar)newView.findViewById(R.id.difficultyRatingBar);
			rb.setRating(t.getDifficulty());
		} else {
			View ratingView = newView.findViewById(R.id.difficultyRatingBar);
			llTaskView.removeView(ratingView);
		}
		
		long ownerId = t.getOwner();
		// A negative owner id is shown as the current user.
		if (ownerId < 0)
		{
			owner += this.getContext().getString(R.string.you);
			// A recycled row may still be red from a missing owner
			setDefaultColor(tv);
		} else {
			// Only employees are searched, so an id that matches only a customer is shown in red
			// as none.
			Human taskOwner = Utils.findHumanById(this.employees, ownerId);
			if (taskOwner != null) {
				owner += taskOwner.getSurname() + " " + taskOwner.getName() + " " + taskOwner.getLastname();
				setDefaultColor(tv);
			} else {
				owner += this.getContext().getString(R.string.none);
				tv.setTextColor(Color.RED);
			}
		}
		tv.setText(owner);
		
		if (isTaskFieldCustomerEnabled) {
			tv = (TextView)newView.findViewById(R.id.customerTextView);
			
			long customerId = t.getCustomerId();
			// A negative customer id is shown as none in the normal colour; an id that is not
			// found is shown in red.
			if (customerId < 0) {
				customer += this.getContext().getString(R.string.none);
				// A recycled row may still be red from a missing customer
				setDefaultColor(tv);
			} else {
				Human taskCustomer = Utils.findHumanById(this.customers, customerId);
				if (taskCustomer != null) {
					customer += taskCustomer.toString();
					setDefaultColor(tv);
				} else {
					customer += this.getContext().getString(R.string.none);
					tv.setTextColor(Color.RED);
				}
			}		
			tv.setText(customer);
		} else {
			View customerView = newView.findViewById(R.id.customerTextView); 
			llTaskView.removeView(customerView);
		}
		
		if (isTaskFieldCommentEnabled) {
			tv = (TextView)newView.findViewById(R.id.commentTextView);
			
			tv.setText(comment);
		} else {
			View commentView = newView.findViewById(R.id.commentTextView);
			llTaskView.removeView(commentView);
		}
		
		if (isTaskFieldCreatedEnabled) {
			tv = (TextView)newView.findViewById(R.id.createdTextView);
			tv.setText(created);
		} else {
			View createdView = newView.findViewById(R.id.createdTextView); 
			llTaskView.removeView(createdView);
		}
		
		tv = (TextView)newView.findViewById(R.id.expiresTextView);
		tv.setText(expires);
		
		tv = (TextView)newView.findViewById(R.id.doneTextView);
		tv.setText(done);
		
		ImageView iv = (ImageView)newView.findViewById(R.id.taskIcon);
		// Projects and plain tasks take their icons from different Utils lookups.
		if (t.isProject()) {
			iv.setImageResource(Utils.getProjectIconResource(t));
			
		} else {
			iv.setImageResource(Utils.getIconResource(t));
		}
		
		return newView;
	}

	/**
	 * Sets the theme's secondary text colour, which a row loses once it has shown a missing owner
	 * or customer in red.
	 */
	private void setDefaultColor(TextView tv) {
		int[] attrs = new int [] {android.R.attr.textColorSecondary};
		// The colour is resolved from AppBaseTheme, with white as the fallback, and the TypedArray
		// is recycled after use.
		TypedArray a = this.getContext().getTheme().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		tv.setTextColor(a.getColor(0, Color.WHITE));
		a.recycle();
	}
}
