/*
 * Feeds an ExpandableListView in which each group row is one person and its child rows are that
 * person's tasks, both read from a list of HumanTaskPair. Group rows show the full name, the note,
 * a status icon queried from the TasksDBAdapter and a highlight for the selected group. Child rows
 * show a task's text, dates, difficulty and icon. The list, the database adapter and the selected
 * index can be swapped through setters, but none of these asks the list to redraw, so the caller
 * has to refresh it afterwards.
 */
package com.cybevel.chiefnotesfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HumanArrayAdapter extends BaseExpandableListAdapter {

	private Context context = null;
	private List<HumanTaskPair> content = null;
	/**
	 * Index of the highlighted group; starting at 0 means the first person is highlighted until
	 * setSelectedGroup is called.
	 */
	private int selectedGroup = 0;
	private TasksDBAdapter dbAdapter = null;
	
	public HumanArrayAdapter(Context _context, List<HumanTaskPair> objects, TasksDBAdapter _dbAdapter) {
		this.context = _context;
		this.content = objects;
		this.dbAdapter = _dbAdapter;
	}

	public int getGroupCount() {
		return content.size();
	}

	public int getChildrenCount(int groupPosition) {
		return content.get(groupPosition).getTasks().size();
	}

	public Object getGroup(int groupPosition) {
		return content.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return content.get(groupPosition).getTasks().get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids restart at 0 in every group, so the same id appears under different people.
		return childPosition;
	}

	public boolean hasStableIds() {
		// The ids above are positions, which change with the list, so they are not stable.
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {


		Human h = content.get(groupPosition).getHuman();
		String fio = h.getSurname() + " " + h.getName() + " " + h.getLastname();
		String note = h.getNote();
		
		LinearLayout newView;
		// Reuses a recycled row when the list offers one; that row is cast to LinearLayout and
		// expected to come from human_list_item.
		if (convertView == null) {
			newView = (LinearLayout)View.inflate(context, R.layout.human_list_item, null);
		} else {
			newView = (LinearLayout)convertView;
		}
		ImageView humanIcon = (ImageView)newView.findViewById(R.id.humanIcon);
		// Expired tasks win over near ones: a person with both gets the expired icon. With no
		// database adapter set, the icon is left as the inflated or recycled row already had it.
		if (this.dbAdapter != null) {
			if ( this.dbAdapter.hasExpiredTasks(h, System.currentTimeMillis())) {
				humanIcon.setImageResource(R.drawable.ic_human_expired);
			} else if (this.dbAdapter.hasNearestTasks(h, System.currentTimeMillis()) ) {
				humanIcon.setImageResource(R.drawable.ic_human_nearest);
			} else {
				humanIcon.setImageResource(R.drawable.ic_human_good);
			}
		}		
		TextView fioTextView = (TextView) newView.findViewById(R.id.fioTextView);
		fioTextView.setText(fio);
		TextView noteTextView = (TextView) newView.findViewById(R.id.noteTextView);
		noteTextView.setText(note);		
		
		// Both branches set the background, because a recycled row may still carry the highlight
		// of another group.
		if (groupPosition == this.selectedGroup) {
			newView.setBackgroundResource(R.color.background_selected);
		} else {
			newView.setBackgroundResource(R.color.background_default);
		}
		return newView;
	}

	public View getChildView(int groupPositon, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// Dates print as day-month-year followed by 24-hour hours and minutes.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		
		Task t = this.content.get(groupPositon).getTasks().get(childPosition);
		// Concatenating with an empty string turns a null content or comment into the text "null"
		// instead of passing null to setText.
		String content = "" + t.getContent();
		String comment = "" + t.getComment();
		Date dCreated = t.getDateCreated();
		// Each label keeps its two trailing spaces even when its date is null, so the row then
		// shows the label alone.
		String created = context.getString(R.string.created) + "  ";
		if (dCreated != null) {
			created = created + df.format(dCreated);
		}
		Date dExpires = t.getDateExpires();
		String expires = context.getString(R.string.expires) + "  ";
		if (dExpires != null) {
			expires = expires + df.format(dExpires);
		}
		Date dDone = t.getDateDone();
		String done = context.getString(R.string.done) + "  ";
		if (dDone != null) {
			done = done + df.format(dDone);
		}
		
		LinearLayout newView;
		if (convertView == null) {
			newView = (LinearLayout)View.inflate(context, R.layout.task_sublist_item, null);
		} else {
			newView = (LinearLayout)convertView;
		}

		TextView contentTextView = (TextView) newView.findViewById(R.id.contentTextView);
		contentTextView.setText(content);
		TextView commentTextView = (TextView) newView.findViewById(R.id.commentTextView);
		commentTextView.setText(comment);
		TextView createdTextView = (TextView) newView.findViewById(R.id.createdTextView);
		createdTextView.setText(created);
		TextView expiresTextView = (TextView) newView.findViewById(R.id.expiresTextView);
		expiresTextView.setText(expires);
		TextView doneTextView = (TextView) newView.findViewById(R.id.doneTextView);
		doneTextView.setText(done);		
		ImageView taskIcon = (ImageView)newView.findViewById(R.id.taskIcon);
		RatingBar rb = (RatingBar)newView.findViewById(R.id.difficultyRatingBar);
		rb.setRating(t.getDifficulty());
		
		// Project tasks take their icon from a separate Utils lookup from ordinary tasks.
		if (t.isProject()) {
			taskIcon.setImageResource(Utils.getProjectIconResource(t));
		} else {
			taskIcon.setImageResource(Utils.getIconResource(t));
		}
		return newView;
	}

	/**
	 * Returning false keeps task rows from being clicked or selected.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public void setSelectedGroup(int sg){
		this.selectedGroup = sg;
	}
	
	public int getSelectedGroup() {
		return this.selectedGroup;
	}
	
	public void setContent(List<HumanTaskPair> objects) {
		this.content = objects;
	}
	
	public void setDBAdapter(TasksDBAdapter _dbAdapter) {
		this.dbAdapter = _dbAdapter;
	}
	
 
}
