/*
 * Home-screen widget provider whose list is bound to WidgetService and whose row taps open
 * MainActivity. onUpdate, and any broadcast carrying widget ids, runs updateWidget for each id.
 * updateWidget paints a gradient background, binds the list, installs a click template and then
 * tells the manager the list data changed. Taps come back here as ACTION_ON_CLICK broadcasts,
 * carrying the task id and owner that WidgetFactory filled in for that row.
 */
package com.cybevel.chiefnotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.RemoteViews;

import com.cybevel.chiefnotesfree.R;

public class TasksWidget extends AppWidgetProvider {
	
	/**
	 * Action of the click template; onReceive compares it case-insensitively to tell row taps from
	 * other broadcasts.
	 */
	final String ACTION_ON_CLICK = "com.cybevel.chiefnotes.actiononclick";
	/**
	 * Extra keys shared with WidgetFactory's fill-in intents and MainActivity's launch intent, so
	 * all of them must use these same strings.
	 */
	final static String TASK_ID = "task_id";
	final static String TASK_OWNER = "task_owner";

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int appWidgetId : appWidgetIds) updateWidget(context,appWidgetManager, appWidgetId);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast with a widget id array is treated as an update whatever its action, and it
		// is not passed to the superclass.
		if(intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
			int[] ids = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);	        
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, ids);

		}
		else
		{
			if (intent.getAction().equalsIgnoreCase(ACTION_ON_CLICK))
			{
				// A tap that arrives without these extras reads them as -1.
				long taskOwner = intent.getLongExtra(TASK_OWNER, -1);
				long taskId = intent.getLongExtra(TASK_ID, -1);

				Intent newIntent = new Intent(context,MainActivity.class);
				newIntent.putExtra(TASK_ID, taskId);
				newIntent.putExtra(TASK_OWNER, taskOwner);
				// Required because startActivity is called from a receiver context rather than an
				// activity.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(newIntent);
			}
			// Reached for every broadcast without widget ids, the click included, so the base
			// class still dispatches enable, delete and disable events.
			super.onReceive(context, intent);
		}
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}
	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}
	
    void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
    	 
        // Составим, что и в каком порядке будет отображено
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
            R.layout.widget);
    
        // Background is a fixed 400x400 px bitmap: a left-to-right gradient over the configured
        // widget colors with 7 px rounded corners. A null positions array spreads the colors
        // evenly, and CLAMP repeats the edge colors.
        Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
    	
        LinearGradient lg = new LinearGradient(0, 0, 400, 0, SettingsManager.getWidgetColors(context), null, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(lg);
        canvas.drawRoundRect(new RectF(0, 0, 400, 400), 7, 7, paint);
        widgetView.setBitmap(R.id.widgetBG, "setImageBitmap", bmp);
        
        // Adapter and click template must be set on widgetView before updateAppWidget sends it, or
        // the pushed views lack them.
        setList(widgetView, context, appWidgetId);
        setListClick(widgetView, context, appWidgetId);
    
        // Обновляем виджет
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
        
        // Уведомляем адаптер, что данные изменились
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
            R.id.widgetListView);
    }
    
	void setList(RemoteViews widgetView, Context context, int appWidgetId) {
	      // Создаем интент для запуска сервиса
	      Intent adapter = new Intent(context, WidgetService.class);
	      // передаем ID виджета
	      adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	      // Устанавливаем адаптер
	      widgetView.setRemoteAdapter(appWidgetId, R.id.widgetListView, adapter);
	  }	
	  void setListClick(RemoteViews widgetView, Context context, int appWidgetId) {
		    // Шаблон нажатия на элемент списка: широковещательное сообщение этому виджету
		    Intent listClickIntent = new Intent(context, TasksWidget.class);
		    listClickIntent.setAction(ACTION_ON_CLICK);
		    // Request code 0 and no flags, so one shared template serves the whole list; each
		    // row's fill-in intent merges in its own task id and owner.
		    PendingIntent listClickPIntent = PendingIntent.getBroadcast(context, 0,
		        listClickIntent, 0);
		    widgetView.setPendingIntentTemplate(R.id.widgetListView,
		        listClickPIntent);
		}	

}
