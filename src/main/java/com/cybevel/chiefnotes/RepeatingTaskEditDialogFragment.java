/*
 * Edits a RepeatingTask in a dialog. The schedule bit masks, owner, alert time and create time
 * live in local fields and reach the task only through applyData, while fillFields pushes those
 * fields, plus the task's active flag and content, back into the views. onCreateDialog inflates
 * the layout, finds the views and wires the listeners. Per-item checkboxes change their mask
 * directly, while the owner, time and header controls call applyData, change a field, then call
 * fillFields. Save creates a task if none was set, applies the data and notifies the listener,
 * which can read the result through getTask.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class RepeatingTaskEditDialogFragment extends DialogFragment {
	
	/**
	 * Stays null until setTask is given one; the Save button creates a fresh RepeatingTask in that
	 * case so applyData has a target.
	 */
	RepeatingTask task = null;
	
	/**
	 * Schedule masks: checkbox index i in a group stands for the Utils.getBitValue(i) mask within
	 * that group's field, both when reading clicks and when refilling views.
	 */
	private int daysOfMonth;
	private int months;
	private int daysOfWeek;
	/**
	 * Durations in milliseconds; fillFields shows them as days, hours and minutes, and shows 0 as
	 * the "none" string.
	 */
	private long alertTime;
	private long createTime;
	/**
	 * Any negative value, as set by the clear button (-1), is shown as the "you" string instead of
	 * a looked-up human.
	 */
	private long ownerId;
	
	
	/**
	 * Used by the owner picker and by findHumanById; while it is null, fillFields leaves the owner
	 * text alone.
	 */
	private ArrayList<Human> allHumans;
	
	private CheckBox isActiveCheckBox;
	private TextView tvOwner;
	private TextView tvAlertTime;
	private TextView tvCreateTime;
	private EditText etContent;
	private ImageView datesExpandButton;
	private LinearLayout datesLayout;
	private ImageView monthsExpandButton;
	private LinearLayout monthsLayout;
	private ImageView dowsExpandButton;
	private LinearLayout dowsLayout;
	
	private ImageView clearButton;
	RelativeLayout rlOwner;
	
	/**
	 * Parallel to monthsViewsIds: the view at index i is found from the id at index i, and that
	 * index is also its bit position.
	 */
	private CheckBox[] monthsViews = new CheckBox[12];
	private int[] monthsViewsIds = new int[] {
			R.id.januaryCheckBox,
			R.id.februaryCheckBox,
			R.id.marchCheckBox,
			R.id.aprilCheckBox,
			R.id.mayCheckBox,
			R.id.juneCheckBox,
			R.id.julyCheckBox,
			R.id.augustCheckBox,
			R.id.septemberCheckBox,
			R.id.octoberCheckBox,
			R.id.novemberCheckBox,
			R.id.decemberCheckBox
	};
	
	/**
	 * Index i is day i + 1, so toggle_1 maps to bit index 0.
	 */
	private ToggleButton[] datesViews = new ToggleButton[31];
	private int[] datesViewsIds = new int[] {
			R.id.toggle_1,
			R.id.toggle_2,
			R.id.toggle_3,
			R.id.toggle_4,
			R.id.toggle_5,
			R.id.toggle_6,
			R.id.toggle_7,
			R.id.toggle_8,
			R.id.toggle_9,
			R.id.toggle_10,
			R.id.toggle_11,
			R.id.toggle_12,
			R.id.toggle_13,
			R.id.toggle_14,
			R.id.toggle_15,
			R.id.toggle_16,
			R.id.toggle_17,
			R.id.toggle_18,
			R.id.toggle_19,
			R.id.toggle_20,
			R.id.toggle_21,
			R.id.toggle_22,
			R.id.toggle_23,
			R.id.toggle_24,
			R.id.toggle_25,
			R.id.toggle_26,
			R.id.toggle_27,
			R.id.toggle_28,
			R.id.toggle_29,
			R.id.toggle_30,
			R.id.toggle_31
	};
	
	/**
	 * Index 0 is Monday and index 6 is Sunday, so bit order starts on Monday.
	 */
	private CheckBox[] dowsViews = new CheckBox[7];
	private int[] dowsViewsIds = new int[] {
			R.id.mondayCheckBox,
			R.id.tuesdayCheckBox,
			R.id.wednesdayCheckBox,
			R.id.thursdayCheckBox,
			R.id.fridayCheckBox,
			R.id.saturdayCheckBox,
			R.id.sundayCheckBox
	};
		
	/**
	 * Toggled by the expand buttons; every section starts collapsed because onCreateDialog sets
	 * height 0 and GONE.
	 */
	private boolean monthsExpanded = false;
	private boolean datesExpanded = false;
	private boolean dowsExpanded = false;
	
	/**
	 * Called only from the Save button, with this fragment as the argument.
	 */
	DialogListener listener;
	View dialogView;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		dialogView = getActivity().getLayoutInflater()
				.inflate(R.layout.edit_repeating_task_dialog, null);
		
		// Find views:
		isActiveCheckBox = (CheckBox) dialogView.findViewById(R.id.isActiveCheckBox);
		
		etContent = (EditText) dialogView.findViewById(R.id.contentTextEdit);
		
		tvOwner = (TextView) dialogView.findViewById(R.id.ownerTextView);
		tvAlertTime = (TextView) dialogView.findViewById(R.id.alertTimeTextView);
		tvCreateTime = (TextView) dialogView.findViewById(R.id.createTimeTextView);

		clearButton = (ImageView) dialogView.findViewById(R.id.clearOwnerButton);
		rlOwner = (RelativeLayout) dialogView.findViewById(R.id.ownerLayout);
		
		// Init local fields:
		if (task != null) {
			// Fields are copied again here so the views show the task's values even if setTask ran
			// before the dialog was built.
			ownerId   = task.getOwner();
			months    = task.getMonths();
			daysOfMonth = task.getDaysOfMonth();
			daysOfWeek   = task.getDaysOfWeek();
			alertTime = task.getAlertTime();
			createTime = task.getCreateTime();
		}
		
		OnClickListener ownerClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// fillFields rewrites the active checkbox and content from the task, so unsaved
				// edits in those views would be lost unless applied to the task first.
				applyData();
				HumanSelectionDialogFragment hsDialog = 
						new HumanSelectionDialogFragment();
				hsDialog.setHumans(allHumans);
				hsDialog.setDialogListener(new DialogListener() {

					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						HumanSelectionDialogFragment fragm;
						try {
							fragm = (HumanSelectionDialogFragment) dialog;
						} catch (ClassCastException e) {
							// A mismatched fragment still fails, but with a message naming the
							// expected type.
							throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
						}
						// The chosen id replaces the owner; fillFields then looks it up to refresh
						// the owner text.
						ownerId = fragm.getHumanId();
						fillFields();
					}

					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
						// Do nothing...
					}
				});
				hsDialog.show(getFragmentManager(), "human_selection_dialog");
			}
			
		};
		
		tvOwner.setOnClickListener(ownerClickListener);
		rlOwner.setOnClickListener(ownerClickListener);
		
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Apply current data to the task
				applyData();
				// Set ownerId = -1 and refill data.
				ownerId = -1;
				fillFields();
			}
			
		});
		
		OnClickListener alertTimeClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyData();
				final AlertTimePickerDialogFragment atDialog = 
						new AlertTimePickerDialogFragment();
				atDialog.setAlertTime(alertTime);
				atDialog.setDialogListener(new DialogListener() {
					
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						AlertTimePickerDialogFragment fragm;
						try {
							fragm = (AlertTimePickerDialogFragment) dialog;
						} catch (ClassCastException e) {
							throw new ClassCastException("DialogFragment must inherite AlertTimePickerDialogFragment");
						}
						alertTime = fragm.getAlertTime();
						fillFields();
					}
					
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
					}
				});
				atDialog.show(getFragmentManager(), "alerttime_selection_dialog");
			}
			
		};
		
		tvAlertTime.setOnClickListener(alertTimeClickListener);
		TextView tvAlertTimeTitle = (TextView) dialogView.findViewById(R.id.alertTimeTitle);
		tvAlertTimeTitle.setOnClickListener(alertTimeClickListener);
		
		OnClickListener createTimeClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyData();
				final AlertTimePickerDialogFragment atDialog = 
						new AlertTimePickerDialogFragment();
				// The create time reuses the same picker as the alert time; only the field it
				// seeds and writes back differs.
				atDialog.setAlertTime(createTime);
				atDialog.setDialogListener(new DialogListener() {
					
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						AlertTimePickerDialogFragment fragm;
						try {
							fragm = (AlertTimePickerDialogFragment) dialog;
						} catch (ClassCastException e) {
							throw new ClassCastException("DialogFragment must inherite AlertTimePickerDialogFragment");
						}
						createTime = fragm.getAlertTime();
						fillFields();
					}
					
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
					}
				});
				atDialog.show(getFragmentManager(), "createtime_selection_dialog");
			}
			
		};
		
		tvCreateTime.setOnClickListener(createTimeClickListener);
		TextView tvCreateTimeTitle = (TextView) dialogView.findViewById(R.id.createTitle);
		tvCreateTimeTitle.setOnClickListener(createTimeClickListener);
		
		OnClickListener monthsListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finds the index of the clicked box by id. The bit is cleared and then set only
				// when the box is now checked, so the mask follows the box's state after the click
				// whatever it was before.
				for (int i = 0; i < 12; i++) {
					if (monthsViewsIds[i] == v.getId()) {
						int bits = Utils.getBitValue(i);
						int nobits = ~bits;
						months = months & nobits; 
						if (((Checkable) v).isChecked()) {
							months = months | bits;
						}
					}
				}
			}
			
		};
		
		OnClickListener datesListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same clear-then-set step as for months, over the 31 day toggles.
				for (int i = 0; i < 31; i++) {
					if (datesViewsIds[i] == v.getId()) {
						int bits = Utils.getBitValue(i);
						int nobits = ~bits;
						daysOfMonth = daysOfMonth & nobits; 
						if (((Checkable) v).isChecked()) {
							daysOfMonth = daysOfMonth | bits;
						}
					}
				}
			}
			
		};
		
		OnClickListener dowsListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same clear-then-set step as for months, over the 7 weekday boxes.
				for (int i = 0; i < 7; i++) {
					if (dowsViewsIds[i] == v.getId()) {
						int bits = Utils.getBitValue(i);
						int nobits = ~bits;
						daysOfWeek = daysOfWeek & nobits; 
						if (((Checkable) v).isChecked()) {
							daysOfWeek = daysOfWeek | bits;
						}
					}
				}
			}
			
		};
		
		// Views are cached here so fillFields can set them; before this runs the arrays hold
		// nulls, which fillFields skips.
		for (int i = 0; i < 12; i++) {
			monthsViews[i] = (CheckBox) dialogView.findViewById(monthsViewsIds[i]);
			monthsViews[i].setOnClickListener(monthsListener);
		}
		
		for (int i = 0; i < 31; i++) {
			datesViews[i] = (ToggleButton) dialogView.findViewById(datesViewsIds[i]);
			datesViews[i].setOnClickListener(datesListener);
		}
		
		for (int i = 0; i < 7; i++) {
			dowsViews[i] = (CheckBox) dialogView.findViewById(dowsViewsIds[i]);
			dowsViews[i].setOnClickListener(dowsListener);
		}
		
		monthsLayout = (LinearLayout) dialogView.findViewById(R.id.monthsLayout);
		// Zero height plus GONE is the collapsed starting state that Utils.expand and
		// Utils.collapse switch between.
		monthsLayout.getLayoutParams().height = 0;
		monthsLayout.setVisibility(View.GONE);
		
		datesLayout = (LinearLayout) dialogView.findViewById(R.id.datesLayout);
		datesLayout.getLayoutParams().height = 0;
		datesLayout.setVisibility(View.GONE);
		
		dowsLayout = (LinearLayout) dialogView.findViewById(R.id.dowsLayout);
		dowsLayout.getLayoutParams().height = 0;
		dowsLayout.setVisibility(View.GONE);
		
		monthsExpandButton = (ImageView) dialogView.findViewById(R.id.monthsExpandButton);
		monthsExpandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				monthsExpanded = !monthsExpanded;
				if (monthsExpanded) {
					Utils.expand(monthsLayout);
				} else {
					Utils.collapse(monthsLayout);
				}
			}
			
		});
		
		CheckBox monthsHeader = (CheckBox) dialogView.findViewById(R.id.monthsHeaderCheckBox);
		monthsHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyData();
				// 4095 has the low 12 bits set and 0 has none; fillFields then checks each month
				// box whose mask overlaps the value.
				months = (((Checkable) v).isChecked()) ? 4095 : 0;
				fillFields();
			}
			
		});
		
		datesExpandButton = (ImageView) dialogView.findViewById(R.id.datesExpandButton);
		datesExpandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datesExpanded = !datesExpanded;
				if (datesExpanded) {
					Utils.expand(datesLayout);
				} else {
					Utils.collapse(datesLayout);
				}
			}
			
		});
		
		CheckBox datesHeader = (CheckBox) dialogView.findViewById(R.id.datesHeaderCheckBox);
		datesHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyData();
				// Integer.MAX_VALUE has the low 31 bits set, covering every day toggle.
				daysOfMonth = (((Checkable) v).isChecked()) ? Integer.MAX_VALUE : 0;
				fillFields();
			}
			
		});	
		
		dowsExpandButton = (ImageView) dialogView.findViewById(R.id.dowsExpandButton);
		dowsExpandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dowsExpanded = !dowsExpanded;
				if (dowsExpanded) {
					Utils.expand(dowsLayout);
				} else {
					Utils.collapse(dowsLayout);
				}
			}
			
		});
		
		CheckBox dowsHeader = (CheckBox) dialogView.findViewById(R.id.dowsHeaderCheckBox);
		dowsHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				applyData();
				// 127 has the low 7 bits set, one per weekday box.
				daysOfWeek = (((Checkable) v).isChecked()) ? 127 : 0;
				fillFields();
			}
			
		});	
		

		fillFields();
		
		builder.setView(dialogView)
			.setMessage(R.string.task_editor_message)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// With no task given, a new one is made so the edited values have somewhere to
					// go.
					if (task == null) {
						task = new RepeatingTask();
					}
					applyData();
					if (listener != null)
						listener.onDialogPositiveClick(RepeatingTaskEditDialogFragment.this);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		
		return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener) {
		listener = _listener;
	}
	
	/**
	 * May run before onCreateDialog; fillFields then only skips the views that are still null.
	 */
	public void setTask(RepeatingTask _task) {
		task = _task;
		if (task != null) {
			ownerId   = task.getOwner();
			months    = task.getMonths();
			daysOfMonth = task.getDaysOfMonth();
			daysOfWeek   = task.getDaysOfWeek();
			alertTime = task.getAlertTime();
			createTime = task.getCreateTime();
		}
		fillFields();
	}
	
	public void setHumans(ArrayList<Human> humans) {
		allHumans = humans;
	}
	
	public RepeatingTask getTask() {
		return task;
	}
	
	/**
	 * Every view access is null-checked, so this can run before the views exist; the owner text
	 * needs allHumans and the active flag and content need a task.
	 */
	public void fillFields() {
		
		for (int i = 0; i < 12; i++) {
			if (monthsViews[i] != null)
				monthsViews[i].setChecked(((Utils.getBitValue(i) & months) != 0));
		}
		for (int i = 0; i < 31; i++) {
			if (datesViews[i] != null)
				datesViews[i].setChecked(((Utils.getBitValue(i) & daysOfMonth) != 0));
		}
		for (int i = 0; i < 7; i++) {
			if (dowsViews[i] != null)
				dowsViews[i].setChecked(((Utils.getBitValue(i) & daysOfWeek) != 0));
		}
		
		
		if (isActiveCheckBox != null && task != null)
			isActiveCheckBox.setChecked(task.isActive());
		
		if (etContent != null && task != null)
			etContent.setText(task.getContent());
		
		if (tvOwner != null && allHumans != null) {
			if (ownerId >= 0) {
				Human hum = findHumanById(ownerId);
				// If no human has this id, the owner text keeps whatever it showed before.
				if (hum != null)
					tvOwner.setText(hum.getSurname() + " " + hum.getName() + " " + hum.getLastname());
			} else {
				tvOwner.setText(getString(R.string.you));
			}
		}
		
		if (tvAlertTime != null) {
			if (alertTime == 0) {
				tvAlertTime.setText(getString(R.string.none));
			} else {
				// Example: 90061000 ms gives 1 day, a remainder of 3661000 for 1 hour, and
				// 90061000 % 3600000 = 61000 for 1 minute.
				int days  = (int) (alertTime / 86400000);
				int hours = (int) (alertTime % 86400000)/3600000;
				int minutes = (int) (alertTime % 3600000);
				minutes = minutes / 60000;
				
				tvAlertTime.setText(" " + days + " " + getString(R.string.days_short) +
						" " + hours + " " + getString(R.string.hours_short) +
						" " + minutes + " " + getString(R.string.minutes_short));
			}
		}
		
		if (tvCreateTime != null) {
			if (createTime == 0) {
				tvCreateTime.setText(getString(R.string.none));
			} else {
				int days  = (int) (createTime / 86400000);
				int hours = (int) (createTime % 86400000)/3600000;
				int minutes = (int) (createTime % 3600000);
				minutes = minutes / 60000;
				
				tvCreateTime.setText(" " + days + " " + getString(R.string.days_short) +
						" " + hours + " " + getString(R.string.hours_short) +
						" " + minutes + " " + getString(R.string.minutes_short));
			}
		}
		
	}
	
	/**
	 * Linear scan that returns the first human with a matching id, or null; the caller makes sure
	 * allHumans is not null.
	 */
	private Human findHumanById(long id) {
		Human result = null;
		for (Human hum : allHumans) { 
			if (hum.getId() == id) {
				result = hum;
				break;
			}		
		}
		return result;
	}
	
	/**
	 * Does nothing without a task. It reads isActiveCheckBox and etContent directly, so it needs
	 * the views found in onCreateDialog.
	 */
	void applyData() {
		if (task != null) {			
			task.setMonths(months);
			task.setDaysOfMonth(daysOfMonth);
			task.setDaysOfWeek(daysOfWeek);
			task.setActive(isActiveCheckBox.isChecked());
			task.setContent(etContent.getText().toString());
			task.setOwner(ownerId);
			task.setAlertTime(alertTime);
			task.setCreateTime(createTime);
		}
	}
}
