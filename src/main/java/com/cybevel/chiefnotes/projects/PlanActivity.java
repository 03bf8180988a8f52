/*
 * Shows a month planner with one table row per task that starts or expires in the displayed month.
 * Each row has a cell per day, highlighted when the task covers that date and shaded differently
 * on weekends. onCreate opens the database adapter, loads the task tree once through NodeManager
 * and builds the table; the arrow buttons shift curDate by a month and rebuild the table from the
 * same tree. Alarms are stopped and notifications cleared whenever the screen starts, restarts or
 * resumes, and the alarm is started again on pause.
 */
package com.cybevel.chiefnotes.projects;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cybevel.chiefnotes.AlarmController;
import com.cybevel.chiefnotes.TasksDBAdapter;
import com.cybevel.chiefnotes.Utils;
import com.cybevel.chiefnotes.SettingsManager;
import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PlanActivity extends FragmentActivity {

	/**
	 * Any day in the displayed month; initTable derives curMonth, curYear and monthDaysCount from
	 * it.
	 */
	private Calendar curDate;

	private TableLayout table;

	private NodeManager nm;

	private TasksDBAdapter dbAdapter;
	
	private int curMonth;
	private int curYear;
	private int monthDaysCount;

	private ImageView leftArrow, rightArrow;
	private TextView monthView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(SettingsManager.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		AlarmController.stopAlarm(this);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		setContentView(R.layout.activity_plan);
		
		leftArrow = (ImageView) findViewById(R.id.leftButton);
		rightArrow = (ImageView) findViewById(R.id.rightButton);
		monthView = (TextView) findViewById(R.id.monthView);
		
		// The click handlers use table, which is assigned at the end of onCreate, before any click
		// can arrive.
		leftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				curDate.add(Calendar.MONTH, -1);
				initTable(table);
				table.invalidate();
			}
		});
		
		rightArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				curDate.add(Calendar.MONTH, 1);
				initTable(table);
				table.invalidate();
			}
		});
		dbAdapter = new TasksDBAdapter(this);
		dbAdapter.open();
		
		curDate = Calendar.getInstance();
		nm = new NodeManager(dbAdapter);
		
		initTable(table = (TableLayout) findViewById(R.id.table));
	}

	private void initTable(TableLayout table) {
		curMonth = curDate.get(Calendar.MONTH);
		curYear = curDate.get(Calendar.YEAR);
		monthView.setText(Utils.monthsName(this, curMonth) + " " + curYear);
		monthDaysCount = curDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		table.removeAllViews();
		
		// Every node is expanded, so tasks under collapsed parents also get rows.
		ArrayList<Node> nodes = nm.expandedNodeListForView();
		
		// keep only tasks that start or expire in the shown month
		for (int i = nodes.size()-1; i >= 0; i--) {
			boolean mustSave = false;
			Node nextNode = nodes.get(i);
			
			Calendar c = Calendar.getInstance();
			c.setTime(nextNode.getTask().getDateExpires());
			
			mustSave |= c.get(Calendar.MONTH) == curMonth && c.get(Calendar.YEAR) == curYear;
			
			c.setTimeInMillis(nextNode.getTask().getStartTime());
			
			mustSave |= c.get(Calendar.MONTH) == curMonth && c.get(Calendar.YEAR) == curYear;
			
			// The loop runs from the end, so removing index i never shifts a node not yet visited.
			// Only the start and expiry months are tested, so a task running from March to May
			// shows in March and May but not in April.
			if (!mustSave) {
				nodes.remove(i);
			}
		}
		
		for (Node n : nodes) {
			addRow(table, n);
		}
	}

	private void addRow(TableLayout table, Node node) {
				
		// A delimiter goes before each top-level project row unless the table is still empty, so
		// the first project gets none.
		if (node.getTask().isRootProject() && table.getChildCount() > 0) {
			View delimiterView = new View(this);
			delimiterView.setLayoutParams(new TableLayout.LayoutParams(
						TableLayout.LayoutParams.MATCH_PARENT, 5
					));
			delimiterView.setPadding(0, 5, 0, 5);
			delimiterView.setBackgroundResource(R.drawable.delimiter);
			table.addView(delimiterView);
		}
		
		TableRow tr = new TableRow(this);

		TextView tvContent = new TextView(this);
		tvContent.setText(node.getTask().getContent());
		tvContent.setMaxWidth(200);
		tvContent.setPadding(5,10,20,10);

		tr.addView(tvContent);
		
		Calendar cal = Calendar.getInstance();
		// Clearing zeroes the time fields, so each tested date is midnight of day i in the shown
		// month.
		cal.clear();
		
		cal.set(Calendar.MONTH, curMonth);
		cal.set(Calendar.YEAR, curYear);

		for (int i = 1; i <= monthDaysCount; i++) {

			cal.set(Calendar.DAY_OF_MONTH, i);

			TextView tvNextCell = new TextView(this);
			tvNextCell.setPadding(5, 5, 5, 5);
			tvNextCell.setMinimumWidth(40);
			
			if (node.getTask().isDateInProject(cal.getTime())) {
				// Day numbers under 10 get a leading space, for example " 7", to keep cell widths
				// even.
				tvNextCell.setText((i < 10 ? " " : "")  + i);
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
						|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					tvNextCell.setBackgroundResource(R.drawable.plan_freeday_cell_active_shape);
				} else {
					tvNextCell.setBackgroundResource(R.drawable.plan_workday_cell_active_shape);
				}
			} else {
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
						|| cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					tvNextCell.setBackgroundResource(R.drawable.plan_freeday_cell_inactive_shape);
				} else {
					tvNextCell.setBackgroundResource(R.drawable.plan_workday_cell_inactive_shape);
				}

			}
			tr.addView(tvNextCell);
		}

		table.addView(tr);
	}

	@Override
	protected void onResume() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onResume();
	}

	@Override
	protected void onPause() {
		AlarmController.startAlarm(this);
		super.onPause();
	}

	@Override
	protected void onStart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the adapter opened in onCreate, which the NodeManager also uses.
		dbAdapter.close();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		AlarmController.stopAlarm(this);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		super.onRestart();
	}
}
