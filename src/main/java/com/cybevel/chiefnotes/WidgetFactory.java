/*
 * Supplies the rows of the widget's task list. The constructor records the widget id and opens a
 * database adapter, which stays open until onDestroy. onCreate starts an empty list, and
 * onDataSetChanged refills it with the undone tasks from the database. getViewAt renders one task
 * per row and attaches a fill-in intent that completes TasksWidget's click template.
 */
package com.cybevel.chiefnotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    
    /**
     * Rows in display order; getCount, getItemId and getViewAt all index into this one list.
     */
    ArrayList<Task> data;
    Context context;
    int widgetID;
    TasksDBAdapter dbAdapter;
    
    /**
     * The database opened here serves both the reloads and the owner lookups in getViewAt until
     * onDestroy closes it.
     */
    WidgetFactory(Context _context, Intent intent){
      context = _context;
      widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
      dbAdapter = new TasksDBAdapter(context);
      dbAdapter.open();
      
    }
    
	@Override
	public void onCreate() {
		 data = new ArrayList<Task>();		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).getId();
	}


	@Override
	public void onDataSetChanged() {
		data.clear();
		data.addAll(dbAdapter.getUndoneTasks());
	}

	@Override
	public void onDestroy() {
		dbAdapter.close();
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
	      // Создаем Remoteview для отображения 1 строки, используя
	      // layout из файла widget_list_item.xml
	      RemoteViews rView = new RemoteViews(context.getPackageName(),
	          R.layout.widget_list_item);
	      
	      // Expiry is shown as day-month-year and 24-hour time in the default locale; a task
	      // without an expiry date shows only the label.
	      SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
	      
	      Task t= data.get(position);
	      
	      // Присваиваем поле
	      rView.setTextViewText(R.id.contentTextView, t.getContent());
	      
	      
	      Date dExpires = t.getDateExpires();
	      String expires =(context.getString(R.string.expires))+"  ";
	      if (dExpires != null)
	      {		    	
	    	  expires+=df.format(dExpires);
	      }
	      rView.setTextViewText(R.id.expiresTextView, expires);
	    	      
	      long ownerId = t.getOwner();
	      String owner = (context.getString(R.string.owner))+"  ";
	      // A negative owner id means the current user. Otherwise the owner's full name is built
	      // surname first, with ??? when no record is found.
	      if(ownerId<0) owner+=context.getString(R.string.you);
	      else
	      {
	    	   Human ownerHuman = dbAdapter.getHuman(ownerId);   
	    	   if (ownerHuman != null) owner+=ownerHuman.getSurname()+" "+ownerHuman.getName()+" "+ownerHuman.getLastname();
	    	   else owner +="???";
	      }
	      rView.setTextViewText(R.id.ownerTextView, owner);

	      // Projects take their icon from getProjectIconResource and other tasks from
	      // getIconResource.
	      if (t.isProject())
	  		  rView.setImageViewResource(R.id.taskIcon, Utils.getProjectIconResource(t));
	      else
	    	  rView.setImageViewResource(R.id.taskIcon, Utils.getIconResource(t));
	      
	      
	      // Данные для шаблона нажатия, см. TasksWidget.setListClick
	      Intent clickIntent = new Intent();
	      // Merged into TasksWidget's ACTION_ON_CLICK template when the row is tapped, so these
	      // keys must match what onReceive reads.
	      clickIntent.putExtra(TasksWidget.TASK_OWNER, t.getOwner());
	      clickIntent.putExtra(TasksWidget.TASK_ID, t.getId());
	     
	      rView.setOnClickFillInIntent(R.id.mainWidgetLayout, clickIntent);
	      // Возвращаем Remoteview
	      return rView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Stable ids hold because getItemId returns each task's database id.
		return true;
	}

	}
