/*
 * Feeds an expandable list in which each group row is a person and each child row is one of that
 * person's tasks, all read from a shared list of person–task pairs. Group rows ask the database
 * adapter about expired, nearest or any work to pick an icon, show the full name and note, and
 * highlight the group at the stored selected index. Tapping a group icon opens a contact-card
 * dialog through the fragment's manager. Child rows format task dates, show either the owner or
 * the customer depending on the group's person, and pick a task icon. The setters only replace
 * state and never notify the list, so callers must trigger a redraw themselves.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Класс, осуществляющий функции адаптера для раскрывающегося списка людей
 */
public class HumanArrayAdapter extends BaseExpandableListAdapter {
	/** Данные списка */
	private List <HumanTaskPair> content;
	/** Дополнительный идентификатор позиции для подсветки */
	private int selectedGroup;
	/** Контекст приложения, передаваемый конструктору */
	private Context context;
	/** Метод, обеспечивающий необходимые соединения с БД */
	private TasksDBAdapter dbAdapter;
	
	/** Текущий фрагмент для обеспечения связи с фрагментом редактора */
	private Fragment fragment = null;
	
	/** 
	 * Конструктор адаптера
	 * @param _context Контекст приложения
	 * @param objects Данные списка
	 * @param _dbAdapter Метод, обеспечивающий связь с базой данных
	 * @param _fragment Текущий фрагмент 
	 */
	public HumanArrayAdapter(Context _context, List<HumanTaskPair> objects, TasksDBAdapter _dbAdapter, Fragment _fragment) {
		// References are stored as given, so later changes to the caller's list show up here on
		// the next redraw.
		context = _context;
		content = objects;
		dbAdapter = _dbAdapter;
		fragment = _fragment;
	}

	///////////////////////////////////////////////////////////////////////////////
	// верхняя группа списка
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public int getGroupCount() {
		return content.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each position must be a valid index into content, and each child index must be valid for
		// that pair's task list.
		return content.get(groupPosition).getTasks().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return content.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return content.get(groupPosition).getTasks().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The person's id, so the list keeps a group expanded on its person when rows move.
		return content.get(groupPosition).getHuman().getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions inside a group, so they are unique only together with the group
		// id.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		final Human h = content.get(groupPosition).getHuman();
		// String.valueOf turns a missing part into the text "null", so surname Ivanov, name Ivan
		// and no patronymic gives "Ivanov Ivan null".
		String fio = String.valueOf(h.getSurname()) + " " + String.valueOf(h.getName()) + " " + String.valueOf(h.getLastname());
		String note = h.getNote();
		
		LinearLayout newView;
		// A recycled row is reused as is, which is why every field and the background are set
		// again below.
		if (convertView==null) newView = (LinearLayout)View.inflate(context, R.layout.human_list_item, null);
		else newView = (LinearLayout)convertView;

		// отображение иконки
        ImageView humanIcon = (ImageView)newView.findViewById(R.id.humanIcon);
        // Without a database adapter the icon is left untouched, so a recycled row keeps the
        // previous person's icon.
        if (dbAdapter != null) {
        	// The checks run in order of urgency, so a person with both expired and upcoming work
        	// gets the expired icon. Only employees have an idle icon, used when the task count is
        	// zero.
        	if (h.isCustomer()) {
        		// это заказчик
        		if (dbAdapter.hasExpiredOrders(h, System.currentTimeMillis()))
        			humanIcon.setImageResource(R.drawable.ic_customer_expired);
        		else if (dbAdapter.hasNearestOrders(h, System.currentTimeMillis()))
        			humanIcon.setImageResource(R.drawable.ic_customer_nearest);
        		else
        			humanIcon.setImageResource(R.drawable.ic_customer_good);
        	} else {
        		// это подчиненный
        		if (dbAdapter.hasExpiredTasks(h, System.currentTimeMillis()))
        			humanIcon.setImageResource(R.drawable.ic_human_expired);
        		else if (dbAdapter.hasNearestTasks(h, System.currentTimeMillis()))
        			humanIcon.setImageResource(R.drawable.ic_human_nearest);
        		else if (dbAdapter.getTasksCountForHuman(h) > 0)
        			humanIcon.setImageResource(R.drawable.ic_human_good);
        		else
        			humanIcon.setImageResource(R.drawable.ic_human_idle);        		
        	}
        }
        // показать vcard
        humanIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The person is captured per row, and a new dialog is built on each tap. The
				// fragment passed to the constructor must be non-null and attached for its manager
				// to be available.
				HumanViewDialogFragment fragm = new HumanViewDialogFragment();
				fragm.setHuman(h);
				fragm.setDBAdapter(dbAdapter);		        
		        fragm.show(fragment.getFragmentManager(), "show_vcard_dialog");
			}
		});
		
        TextView fioTextView = (TextView)newView.findViewById(R.id.fioTextView);
        fioTextView.setText(fio);
        TextView noteTextView = (TextView)newView.findViewById(R.id.noteTextView);
        noteTextView.setText(note);
        
        // selectedGroup starts at 0, so the first group is highlighted until a caller sets another
        // index.
        if (groupPosition == selectedGroup) newView.setBackgroundResource(R.color.background_selected);
        else newView.setBackgroundResource(R.color.background_default);
		
        return newView;
	}

	///////////////////////////////////////////////////////////////////////////////
	// вложенный список
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public View getChildView(int groupPositon, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Dates print as day-month-year and 24-hour time, e.g. 5 March 14:07 in 2024 gives
		// "05-03-2024 14:07".
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		
		Task t = content.get(groupPositon).getTasks().get(childPosition);
		
		// Concatenating with an empty string turns null content or a null comment into the text
		// "null".
		String task_content = ""+t.getContent();
		String comment = ""+t.getComment();
		Date dCreated = t.getDateCreated();
		// Each label gets two spaces and then the date only when the date exists, so a missing
		// date leaves just the label.
		String created = context.getString(R.string.created)+"  ";
		if (dCreated != null) created += df.format(dCreated);
		Date dExpires = t.getDateExpires();
		String expires = context.getString(R.string.expires)+"  ";
		if (dExpires != null) expires += df.format(dExpires);
		Date dDone = t.getDateDone();
		String done = context.getString(R.string.done)+"  ";
		if (dDone != null) done += df.format(dDone);

		LinearLayout newView;
		// A fresh row is inflated every time and convertView is ignored, because one of the two
		// text views is removed below and a reused row would lack it.
		newView = (LinearLayout)View.inflate(context, R.layout.task_sublist_item, null);

		TextView contentTextView = (TextView)newView.findViewById(R.id.contentTextView);
        contentTextView.setText(task_content);
        
        // разруливаем владельца/заказчика согласно жолжности
        LinearLayout taskContent = (LinearLayout)newView.findViewById(R.id.llTaskContent);
        TextView ownerTextView = (TextView)newView.findViewById(R.id.ownerTextView);
        TextView customerTextView = (TextView)newView.findViewById(R.id.customerTextView);
        // A customer's tasks show who owns them, and an employee's tasks show whose order they
        // are.
        if (content.get(groupPositon).getHuman().isCustomer()) {
        	// выводим владельца, удаляя заказчика
        	taskContent.removeView(customerTextView);
        	long ownerId = t.getOwner();
        	String ownerString = context.getString(R.string.owner)+"  ";
        	// A negative owner id means the task belongs to the user.
        	if (ownerId < 0) ownerString += context.getString(R.string.you);
        	else {
        		Human ownerHuman = dbAdapter.getHuman(ownerId);
        		if (ownerHuman != null) {
        			ownerString += ownerHuman.toString();
        			// получаем цвет темы для перекрашивания 
        			int attrs[] = {android.R.attr.textColorSecondary};
        			// The text colour comes from the theme's secondary text colour, with white as
        			// the fallback. The array is recycled right after use. A red "none" marks an
        			// id with no matching person.
        			TypedArray a = context.getTheme().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
        			ownerTextView.setTextColor(a.getColor(0, Color.WHITE));
        			a.recycle();
        		} else {
        			ownerString += context.getString(R.string.none);
        			ownerTextView.setTextColor(Color.RED);
        		}
        				
        	}
        	ownerTextView.setText(ownerString);
        } else {
        	// выводим заказчика
        	taskContent.removeView(ownerTextView);
        	long customerId = t.getCustomerId();
        	String customerString = context.getString(R.string.role_customer)+"  ";
        	// A negative customer id means no customer, and the text colour is left as in the
        	// layout.
        	if (customerId < 0) customerString += context.getString(R.string.none);
        	else {
        		Human customerHuman = dbAdapter.getHuman(customerId);
        		if (customerHuman != null) {
        			customerString += customerHuman.toString();
        			// получаем цвет темы для перекрашивания 
        			int attrs[] = {android.R.attr.textColorSecondary};
        			TypedArray a = context.getTheme().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
        			customerTextView.setTextColor(a.getColor(0, Color.WHITE));
        			a.recycle();        			
        		} else {
        			customerString += context.getString(R.string.none);
        			customerTextView.setTextColor(Color.RED);
        		}
        	}
        	customerTextView.setText(customerString);
        }
        
        TextView commentTextView = (TextView)newView.findViewById(R.id.commentTextView);
        commentTextView.setText(comment);

        TextView createdTextView = (TextView)newView.findViewById(R.id.createdTextView);
        createdTextView.setText(created);
        TextView expiresTextView = (TextView)newView.findViewById(R.id.expiresTextView);
        expiresTextView.setText(expires);
        TextView doneTextView = (TextView)newView.findViewById(R.id.doneTextView);
        doneTextView.setText(done);
        ImageView taskIcon = (ImageView)newView.findViewById(R.id.taskIcon);

        RatingBar rb = (RatingBar)newView.findViewById(R.id.difficultyRatingBar);
        // The task's difficulty is shown directly as the number of rating stars.
        rb.setRating(t.getDifficulty());
        
        // установка соответствующей иконки
        if (t.isProject()) taskIcon.setImageResource(Utils.getProjectIconResource(t));
        else taskIcon.setImageResource(Utils.getIconResource(t));
        
        return newView;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Task rows cannot be selected. Only group rows carry the highlight.
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// методы установки данных селектора и подсветки
	///////////////////////////////////////////////////////////////////////////////
	public void setSelectedGroup(int sg) {
		// This only stores the index. The highlight appears after the list redraws its group
		// views.
		selectedGroup = sg;
	}
	
	public int getSelectedGroup() {
		return selectedGroup;
	}
	
	public void setContent(List<HumanTaskPair> objects) {
		// Only the reference is replaced. The list shows the new data only after the caller asks
		// it to refresh.
		content = objects;
	}
	
	public void setDBAdapter(TasksDBAdapter _dbAdapter) {
		dbAdapter = _dbAdapter;
	}	
}
