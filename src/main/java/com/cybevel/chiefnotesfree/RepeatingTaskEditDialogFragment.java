/*
 * Edits one repeating task in a dialog. The month, day-of-month and day-of-week schedules are held
 * as three int bit masks, next to an owner id, an alert time and a create time, all copied out of
 * the task by setTask or onCreateDialog. Clicks change these working fields, and fillFields
 * redraws every widget from them, while applyData writes them, plus the active box and the content
 * text, back into the task. Owner and times are picked in child dialogs whose positive callback
 * stores the result and calls fillFields. Save creates a task if none was set, applies the data
 * and notifies the listener, which reads the result through getTask.
 */
package com.cybevel.chiefnotesfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class RepeatingTaskEditDialogFragment extends DialogFragment {
	
	/**
	 * The task being edited; while null, Save creates a fresh RepeatingTask to hold the result.
	 */
	RepeatingTask task = null;
    /**
     * Called only on Save and may be null; Cancel never reaches it.
     */
    DialogListener listener;
    
    /**
     * Inflated root; it and every view field below stay null until onCreateDialog runs, which is
     * why fillFields null-checks each view.
     */
    View dialogView;
	private CheckBox isActiveCheckBox;
	private EditText etContent;
	private ImageView clearButton;
	private TextView tvOwner;
	private TextView tvAlertTime;
	private TextView tvCreateTime;
	private ImageView alertTimeButton;
	private ImageView createTimeButton;
	
	/**
	 * -1 means no owner, shown as "you"; a task with no owner picked keeps it.
	 */
	private long ownerId = -1;
	/**
	 * Both times are millisecond counts that fillFields shows as days, hours and minutes; 0 is
	 * shown as none.
	 */
	private long alertTime;
	private long createTime;
    /**
     * Candidates for the owner picker and for naming the owner; while null, the owner label is not
     * updated.
     */
    private ArrayList<Human> allHumans;
    
    /**
     * Each view array is filled from the id array beside it, index for index, so view i, id i and
     * bit Utils.getBitValue(i) of the matching mask all refer to the same month, date or weekday.
     */
    private CheckBox[] monthsViews = new CheckBox[12];
    private int []  monthsViewsIds = { R.id.januaryCheckBox, R.id.februaryCheckBox, 
    		R.id.marchCheckBox, R.id.aprilCheckBox, R.id.mayCheckBox, R.id.juneCheckBox, R.id.julyCheckBox, R.id.augustCheckBox,
    		R.id.septemberCheckBox, R.id.octoberCheckBox, R.id.novemberCheckBox, R.id.decemberCheckBox };
    private ToggleButton[] datesViews = new ToggleButton[31];
    private int []  datesViewsIds = { R.id.toggle_1, R.id.toggle_2, R.id.toggle_3, R.id.toggle_4, R.id.toggle_5, 
    		R.id.toggle_6, R.id.toggle_7, R.id.toggle_8, R.id.toggle_9, R.id.toggle_10, 
    		R.id.toggle_11, R.id.toggle_12, R.id.toggle_13, R.id.toggle_14, R.id.toggle_15, 
    		R.id.toggle_16, R.id.toggle_17, R.id.toggle_18, R.id.toggle_19, R.id.toggle_20, 
    		R.id.toggle_21, R.id.toggle_22, R.id.toggle_23, R.id.toggle_24, R.id.toggle_25, 
    		R.id.toggle_26, R.id.toggle_27, R.id.toggle_28, R.id.toggle_29, R.id.toggle_30, R.id.toggle_31 };
    private CheckBox[] dowsViews = new CheckBox[7];
    private int []  dowsViewsIds = { R.id.mondayCheckBox, R.id.tuesdayCheckBox, 
    		R.id.wednesdayCheckBox, R.id.thursdayCheckBox, R.id.fridayCheckBox, R.id.saturdayCheckBox, R.id.sundayCheckBox };
    
    /**
     * Collapsible sections for the three groups; each expanded flag starts false to match the
     * collapsed state set in onCreateDialog.
     */
    private LinearLayout monthsLayout;
    private LinearLayout datesLayout;
    private LinearLayout dowsLayout;
    private ImageView monthsExpandButton;
    private ImageView datesExpandButton;
    private ImageView dowsExpandButton;
    private boolean monthsExpanded = false;
    private boolean datesExpanded = false;
    private boolean dowsExpanded = false;
    
    /**
     * Working schedule masks, changed by the box listeners and copied into the task only by
     * applyData.
     */
    private int months;
    private int daysOfMonth;
    private int daysOfWeek;
    
      
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
    	// Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated with no parent because AlertDialog.Builder.setView attaches it to the dialog.
	    dialogView = inflater.inflate(R.layout.edit_repeating_task_dialog, null);
	    
	    isActiveCheckBox = (CheckBox)dialogView.findViewById(R.id.isActiveCheckBox);
	    etContent = (EditText)dialogView.findViewById(R.id.contentTextEdit);
	    tvOwner = (TextView)dialogView.findViewById(R.id.ownerTextView);
	    tvAlertTime = (TextView)dialogView.findViewById(R.id.alertTimeTextView);
	    tvCreateTime = (TextView)dialogView.findViewById(R.id.createTimeTextView);
	    clearButton = (ImageView)dialogView.findViewById(R.id.clearOwnerButton);
	    alertTimeButton = (ImageView)dialogView.findViewById(R.id.changeAlertTimeButton);
	    createTimeButton = (ImageView)dialogView.findViewById(R.id.changeCreateTimeButton);
	       
        // Reloads the working fields from the task as it is when the dialog is built; with no task
        // they keep their defaults, owner -1 and masks and times 0.
        if ( task != null) {
    	    ownerId = task.getOwner();
    	    months = task.getMonths();
    	    daysOfMonth = task.getDaysOfMonth();
    	    daysOfWeek = task.getDaysOfWeek();
    	    alertTime = task.getAlertTime();
    	    createTime = task.getCreateTime();
    	    
        }
        
        tvOwner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // applyData first stores the typed content and active state in the task, because
                // fillFields later resets those two widgets from the task and would otherwise drop
                // these unsaved edits.
                applyData();
                
                HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment();
               	hsDialog.setHumans(allHumans);
            	// On OK the chosen id becomes the owner and the view is redrawn; on cancel ownerId
            	// keeps its value.
            	hsDialog.setDialogListener(new DialogListener(){

    				@Override
    				public void onDialogPositiveClick(DialogFragment dialog) {
    					
    					HumanSelectionDialogFragment fragm = null;
    					// A failed cast is rethrown with a message naming the expected picker
    					// type.
    					try {
                    		fragm = (HumanSelectionDialogFragment)dialog;
                    	} catch (ClassCastException e) {
                    		throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
                    	}
    					
    					ownerId = fragm.getHumanId();
    					
    	    		    fillFields();
    				}

    				@Override
    				public void onDialogNegativeClick(DialogFragment dialog) {
    					
    				}
            		
            	});
            	hsDialog.show(getFragmentManager(), "human_selection_dialog");
            }
        });    
        
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyData();
                // -1 restores the no-owner state, which fillFields shows as "you".
                ownerId = -1;
		        fillFields();
            }
        });
        
        alertTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyData();
                AlertTimePickerDialogFragment atDialog = new AlertTimePickerDialogFragment();
                // The picker starts at the current alert time; its result replaces alertTime only
                // on OK.
                atDialog.setAlertTime(alertTime);
                atDialog.setDialogListener(new DialogListener(){

    				@Override
    				public void onDialogPositiveClick(DialogFragment dialog) {
    					
    					AlertTimePickerDialogFragment fragm = null;
    					try {
                    		fragm = (AlertTimePickerDialogFragment)dialog;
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
        });  
        
        createTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyData();
                // The alert time picker is reused for the create time; only the value passed in,
                // the field written back and the fragment tag differ.
                AlertTimePickerDialogFragment atDialog = new AlertTimePickerDialogFragment();
                atDialog.setAlertTime(createTime);
                atDialog.setDialogListener(new DialogListener(){

    				@Override
    				public void onDialogPositiveClick(DialogFragment dialog) {
    					
    					AlertTimePickerDialogFragment fragm = null;
    					try {
                    		fragm = (AlertTimePickerDialogFragment)dialog;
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
        });   
        
        // Shared by all twelve month boxes: it finds the index whose id matches the clicked view,
        // clears that bit and sets it again only if the box is now checked, so the mask follows
        // the box whichever way it toggled. Only the mask changes here, not the task.
        View.OnClickListener monthsListener = new View.OnClickListener() {
            public void onClick(View v) {
            	
            	for (int i = 0; i < 12; i++) {
            		if ( monthsViewsIds[i] == v.getId()) {
            			
            			int bits = Utils.getBitValue(i);
            			int nobits = ~bits;
            			months = months & nobits;
            			if ( ((Checkable)v).isChecked() ) {
            				months = months | bits;
            			}
            		}
            	}
            }
        };
        
        // Same scheme over the 31 date toggles and the daysOfMonth mask.
        View.OnClickListener datesListener = new View.OnClickListener() {
            public void onClick(View v) {
            	
            	for (int i = 0; i < 31; i++) {
            		if ( datesViewsIds[i] == v.getId()) {
            			
            			int bits = Utils.getBitValue(i);
            			int nobits = ~bits;
            			daysOfMonth = daysOfMonth & nobits;
            			if ( ((Checkable)v).isChecked() ) {
            				daysOfMonth = daysOfMonth | bits;
            			}
            		}
            	}
            }
        };
        
        // Same scheme over the seven weekday boxes, Monday at index 0, and the daysOfWeek mask.
        View.OnClickListener dowsListener = new View.OnClickListener() {
            public void onClick(View v) {
            	
            	for (int i = 0; i < 7; i++) {
            		if ( dowsViewsIds[i] == v.getId()) {
            			
            			int bits = Utils.getBitValue(i);
            			int nobits = ~bits;
            			daysOfWeek = daysOfWeek & nobits;
            			if ( ((Checkable)v).isChecked() ) {
            				daysOfWeek = daysOfWeek | bits;
            			}
            		}
            	}
            }
        };
        
        // All three groups must be bound before fillFields runs below, or their boxes would not
        // reflect the loaded masks.
        for (int i = 0; i < 12; i++) {
        	monthsViews[i] = (CheckBox)dialogView.findViewById(monthsViewsIds[i]);	
        	monthsViews[i].setOnClickListener(monthsListener);
        }
        
        for (int i = 0; i < 31; i++) {
        	datesViews[i] = (ToggleButton)dialogView.findViewById(datesViewsIds[i]);	
        	datesViews[i].setOnClickListener(datesListener);
        }
        
        for (int i = 0; i < 7; i++) {
        	dowsViews[i] = (CheckBox)dialogView.findViewById(dowsViewsIds[i]);	
        	dowsViews[i].setOnClickListener(dowsListener);
        }
        
        monthsLayout = (LinearLayout)dialogView.findViewById(R.id.monthsLayout);	
        // Height 0 plus GONE starts every section collapsed; the expand buttons then call
        // Utils.expand or Utils.collapse according to their flag.
        monthsLayout.getLayoutParams().height = 0;
        monthsLayout.setVisibility(View.GONE);
        datesLayout = (LinearLayout)dialogView.findViewById(R.id.datesLayout);	
        datesLayout.getLayoutParams().height = 0;
        datesLayout.setVisibility(View.GONE);
        dowsLayout = (LinearLayout)dialogView.findViewById(R.id.dowsLayout);	
        dowsLayout.getLayoutParams().height = 0;
        dowsLayout.setVisibility(View.GONE);
        
        monthsExpandButton = (ImageView)dialogView.findViewById(R.id.monthsExpandButton);
        monthsExpandButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is flipped before the branch, so the first click expands.
                monthsExpanded = !monthsExpanded;
            	if ( monthsExpanded ) {
            		Utils.expand(monthsLayout);
            	}
            	else {
            		Utils.collapse(monthsLayout);
            	}
            }
        });
        
        CheckBox monthsCheckBox = (CheckBox)dialogView.findViewById(R.id.monthsHeaderCheckBox);
        // The header box checks or clears all months: 0xFFF is the low 12 bits. applyData first
        // keeps the typed text and active box, which fillFields then redraws with the boxes.
        monthsCheckBox.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	applyData();
            	months = ((Checkable)v).isChecked() ? 0xFFF : 0;
                fillFields();
            }
        });
        
        datesExpandButton = (ImageView)dialogView.findViewById(R.id.datesExpandButton);
        datesExpandButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                datesExpanded = !datesExpanded;
            	if ( datesExpanded ) {
            		Utils.expand(datesLayout);
            	}
            	else {
            		Utils.collapse(datesLayout);
            	}
            }
        });
        
        CheckBox datesCheckBox = (CheckBox)dialogView.findViewById(R.id.datesHeaderCheckBox);
        datesCheckBox.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	applyData();
            	// 0x7FFFFFFF has the low 31 bits set, as many as there are date toggles; an
            	// unchecked header clears the mask.
            	daysOfMonth = ((Checkable)v).isChecked() ? 0x7FFFFFFF : 0;
                fillFields();
            }
        });
        
        dowsExpandButton = (ImageView)dialogView.findViewById(R.id.dowsExpandButton);
        dowsExpandButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                dowsExpanded = !dowsExpanded;
            	if ( dowsExpanded ) {
            		Utils.expand(dowsLayout);
            	}
            	else {
            		Utils.collapse(dowsLayout);
            	}
            }
        });
        
        CheckBox dowsCheckBox = (CheckBox)dialogView.findViewById(R.id.dowsHeaderCheckBox);
        dowsCheckBox.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	applyData();
            	// 0x7F sets the low seven bits, one per weekday box by count, or clears them all.
            	daysOfWeek = ((Checkable)v).isChecked() ? 0x7F : 0;
                fillFields();
            }
        });
    	
		// First redraw, after every view is bound, showing the values loaded above.
		fillFields();
	    builder.setView(dialogView)
	           .setMessage(R.string.task_editor_message)
	    	   .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
	               // With no task set, one is created here so applyData has a target and the
	               // listener can fetch it through getTask.
	               if ( task == null ) {
	            	   task = new RepeatingTask();
	               }
	               
	               applyData();
	           	   if ( listener != null ) {
	           		   listener.onDialogPositiveClick(RepeatingTaskEditDialogFragment.this);
	           	   }
		           }
		       })
		       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           // Nothing to do: the dialog closes and the listener is not called.
		           public void onClick(DialogInterface dialog, int id) {

		           }
		       });
		  AlertDialog dlg = builder.create();
		  return dlg;
    }
    
	public void setDialogListener(DialogListener _listener)
	{
		listener = _listener;
	}
	
	/**
	 * Copies the task's values into the working fields and redraws; it may run before the dialog
	 * exists, since fillFields skips unbound views. Passing null keeps the previous working
	 * values.
	 */
	public void setTask(RepeatingTask _task)
	{
		task = _task;
	    if ( task != null) {
    	    ownerId = task.getOwner();
    	    months = task.getMonths();
    	    daysOfMonth = task.getDaysOfMonth();
    	    daysOfWeek = task.getDaysOfWeek();
    	    alertTime = task.getAlertTime();
    	    createTime = task.getCreateTime();
        }
	    fillFields();
	}
	
	/**
	 * fillFields leaves the owner label untouched while this list is null, and the owner picker
	 * receives it as given.
	 */
	public void setHumans(ArrayList<Human> humans) {	
		allHumans = humans;
	}
	
	public RepeatingTask getTask()
	{
		return task;
	}
	
	/**
	 * Pushes the working state into every widget; box i is checked when Utils.getBitValue(i)
	 * shares a bit with its mask.
	 */
	public void fillFields() {
		
		for (int i = 0; i < 12; i++) {
        	if (monthsViews[i] != null ) { 

            	monthsViews[i].setChecked( (Utils.getBitValue(i) & months) != 0 );
        	}
        }
        
        for (int i = 0; i < 31; i++) {
        	if (datesViews[i] != null ) { 
        		datesViews[i].setChecked( (Utils.getBitValue(i) & daysOfMonth) != 0 );
        	}
        }
        
        for (int i = 0; i < 7; i++) {
        	if (dowsViews[i] != null ) {	
        		dowsViews[i].setChecked( (Utils.getBitValue(i) & daysOfWeek) != 0 );
        	}
        }
		
        // Active state and content come from the task itself, not from working fields, and stay
        // untouched without a task.
        if ( isActiveCheckBox != null && task != null) {
		    isActiveCheckBox.setChecked(task.isActive());
        }
        if( etContent != null && task != null) {
		    etContent.setText(task.getContent());
        }

		
		if ( (tvOwner != null) && (allHumans != null) ) {

			Human hum;
			// Any negative id shows "you"; an id with no matching human shows "none".
			if (ownerId >= 0 ) {
			    hum = findHumanById(ownerId);	
			    if (hum != null) {
			    	tvOwner.setText(hum.getSurname()+" "+hum.getName()+" "+hum.getLastname());
			    } else {
			    	tvOwner.setText(getString(R.string.none));
			    }
			} else {
				tvOwner.setText(getString(R.string.you));
			}

		}
		
		if( tvAlertTime != null) {
			if (alertTime == 0) {
				tvAlertTime.setText(getString(R.string.none));
			}
			else {
				// Example: 90,060,000 ms gives 1 day; the remainder 3,660,000 gives 1 hour;
				// 90,060,000 mod 3,600,000 is 60,000, giving 1 minute.
				int days = (int)(alertTime/86400000);
				int hours = ( (int)(alertTime % 86400000 ) ) / 3600000;
				int minutes = (int)(alertTime % 3600000);
				minutes /= 60000;
				tvAlertTime.setText(
						" "+days+ " "+getString(R.string.days_short)+ 
						" "+hours+ " "+getString(R.string.hours_short)+
						" "+minutes+ " "+getString(R.string.minutes_short));
			}
		}
		
		if( tvCreateTime != null) {
			if (createTime == 0) {
				tvCreateTime.setText(getString(R.string.none));
			}
			else {
				// Same formatting as the alert time above.
				int days = (int)(createTime/86400000);
				int hours = ( (int)(createTime % 86400000 ) ) / 3600000;
				int minutes = (int)(createTime % 3600000);
				minutes /= 60000;
				tvCreateTime.setText(
						" "+days+ " "+getString(R.string.days_short)+ 
						" "+hours+ " "+getString(R.string.hours_short)+
						" "+minutes+ " "+getString(R.string.minutes_short));
			}
		}
	}
	
	/**
	 * Linear search that returns the first human with this id, or null; only called while
	 * allHumans is non-null.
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
	 * Writes every working field plus the active box and content text into the task, and does
	 * nothing without one. It reads both widgets, so it needs onCreateDialog to have bound them
	 * first.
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
