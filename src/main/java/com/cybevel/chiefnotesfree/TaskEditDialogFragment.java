/*
 * Edits a Task in a dialog by keeping working copies of its dates, owner and alert time in fields,
 * showing them with fillFields and writing them and the text and rating views back into the task
 * with applyData. Each sub-dialog launcher (owner, alert time, created, expires, done) first calls
 * applyData, then changes one working copy on confirm and calls fillFields. Because fillFields
 * reloads the text boxes from the task, calling applyData first keeps typed text from being lost.
 * Save builds a task when none was given, applies the views and notifies the listener, which reads
 * the result through getTask.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Call setTask and setHumans before the dialog is shown, so that onCreateDialog finds the task
 * data and the owner list.
 */
public class TaskEditDialogFragment extends DialogFragment {
	EditText etContent, etComment;
	CheckBox cbDone;
	TextView tvCreated, tvExpires, tvDone, tvOwner, tvAlertTime;
	ImageView bCreated, bExpires, bDone, bClear, bAlertTime;
	RelativeLayout rlCreated, rlExpires, rlAlertTime;
	RatingBar rb;
	View dialogView;
    DialogListener listener;
    ArrayList<Human> allHumans;
    /**
     * Null means a new task; most handlers then do nothing until Save creates one.
     */
    Task task = null;
    /**
     * A negative id means no chosen owner and is displayed as "you"; -1 is also what the clear
     * button sets.
     */
    long ownerId = -1;
    /**
     * Working copies that applyData writes back into the task; fillFields displays them instead of
     * the task's own values.
     */
    Date dateCreated, dateExpires, dateDone;
    /**
     * Alert offset in milliseconds; zero is displayed as none.
     */
    long alertTime;

       
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        dialogView = inflater.inflate(R.layout.edit_task_dialog, null); 

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        etContent = (EditText)dialogView.findViewById(R.id.contentTextEdit);
        etComment = (EditText)dialogView.findViewById(R.id.commentTextEdit);
        cbDone = (CheckBox)dialogView.findViewById(R.id.doneCheckBox);
        // Uses dateDone as set by setTask; the fillFields call near the end syncs the box again
        // anyway.
        if (cbDone != null) cbDone.setChecked(dateDone != null);
        tvCreated = (TextView)dialogView.findViewById(R.id.createdDateTextView);
        tvExpires = (TextView)dialogView.findViewById(R.id.expiresDateTextView);
        tvDone = (TextView)dialogView.findViewById(R.id.doneDateTextView);
        tvOwner = (TextView)dialogView.findViewById(R.id.ownerTextView);
        tvAlertTime = (TextView)dialogView.findViewById(R.id.alertTimeTextView);
        bCreated = (ImageView)dialogView.findViewById(R.id.changeCreatedDateButton);
        bExpires = (ImageView)dialogView.findViewById(R.id.changeExpiresDateButton);
        bDone = (ImageView)dialogView.findViewById(R.id.changeDoneDateButton);
        bClear = (ImageView)dialogView.findViewById(R.id.clearOwnerButton);
        bAlertTime = (ImageView)dialogView.findViewById(R.id.changeAlertTimeButton);
        rlCreated = (RelativeLayout)dialogView.findViewById(R.id.createdLayout);
        rlExpires = (RelativeLayout)dialogView.findViewById(R.id.expiresLayout);
        rlAlertTime = (RelativeLayout)dialogView.findViewById(R.id.alertTimeLayout);
        rb = (RatingBar)dialogView.findViewById(R.id.difficultyRatingBar);
        
        // copy task parameters to separate objects
        if (task != null) {
            dateCreated = task.getDateCreated();
            dateExpires = task.getDateExpires();
            dateDone = task.getDateDone();
            // setTask does not copy the alert time, so this is the only place it is read from the
            // task.
            alertTime = task.getAlertTime();
        }

        tvOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores current edits first, because fillFields after the selection reloads the
                // text fields from the task.
                applyData();
                HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment(); // Create an instance of the dialog fragment and show it
                hsDialog.setHumans(allHumans);
                hsDialog.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                    	HumanSelectionDialogFragment fragm;
                		try {
                			fragm = (HumanSelectionDialogFragment)dialog;
                		} catch (ClassCastException e) {
            				throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
            			}
                		// An id that no entry in allHumans matches is shown as none by fillFields.
                		ownerId = fragm.getHumanId();
                        fillFields();
                    }

					@Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                hsDialog.show(getFragmentManager(), "human_selection_dialog");            	
            	 
            }           	
        });

        // Shared by the button and its whole row, so either one opens the same picker.
        View.OnClickListener alertTimeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	applyData();
                AlertTimePickerDialogFragment atDialog = new AlertTimePickerDialogFragment();
                atDialog.setAlertTime(alertTime);
                
                atDialog.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                    	AlertTimePickerDialogFragment fragm;
                		try {
                			fragm = (AlertTimePickerDialogFragment)dialog;
                		} catch (ClassCastException e) {
            				throw new ClassCastException("DialogFragment must inherite AlertTimePickerDialogFragment");
            			}
                		// The picker's value replaces the working copy and is written to the task
                		// only by a later applyData.
                		alertTime = fragm.getAlertTime();
                        fillFields();
                    }

					@Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                atDialog.show(getFragmentManager(), "alerttime_selection_dialog");
            };
            
        };
        
        bAlertTime.setOnClickListener(alertTimeListener);
        rlAlertTime.setOnClickListener(alertTimeListener);
        
        View.OnClickListener createdListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	applyData();
                DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
                Date d = new Date();
                // The applyData call above has just copied dateCreated into the task, so this
                // starts the picker at the working value; without a task it starts at now.
                if (task != null)
                	d = task.getDateCreated();
        		dtpDialog.setDate(d);
                
                dtpDialog.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // While no task exists the picked date is dropped, so a new task keeps the
                        // creation date Save assigns.
                        if (task == null) return;
                    	DateTimePickerDialogFragment fragm;
                		try {
                			fragm = (DateTimePickerDialogFragment)dialog;
                		} catch (ClassCastException e) {
            				throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
            			}
                		Date d = fragm.getDate();
                		if (d != null) {
                			dateCreated = d;
                			fillFields();
                		}
                    }

					@Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
            };
            
        };
        
        bCreated.setOnClickListener(createdListener);
        rlCreated.setOnClickListener(createdListener);
        
        View.OnClickListener expiresListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	applyData();
                DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
                Date d = new Date();
                if (task != null)
                	d = task.getDateExpires();
        		dtpDialog.setDate(d);
                
                dtpDialog.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        if (task == null) return;
                    	DateTimePickerDialogFragment fragm;
                		try {
                			fragm = (DateTimePickerDialogFragment)dialog;
                		} catch (ClassCastException e) {
            				throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
            			}
                		Date d = fragm.getDate();
                		if (d != null) {
                			// Only a non-null pick replaces the working copy; a null result leaves
                			// the expiry as it was.
                			dateExpires = d;
                			fillFields();
                		}
                    }

					@Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
            };
        };

        bExpires.setOnClickListener(expiresListener);
        rlExpires.setOnClickListener(expiresListener);
        
        bDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 	
            	applyData();
                DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
                Date d = new Date();
                // Starts the picker at the recorded done date, or at now when the task has none.
                d = dateDone==null?d:dateDone;
        		dtpDialog.setDate(d);                
                dtpDialog.setDialogListener(new DialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        if (task == null) return;
                    	DateTimePickerDialogFragment fragm;
                		try {
                			fragm = (DateTimePickerDialogFragment)dialog;
                		} catch (ClassCastException e) {
            				throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
            			}
                		Date d = fragm.getDate();
                		if (d != null) {
                			dateDone = d;
                			fillFields();
                		}
                    }

					@Override
                    public void onDialogNegativeClick(DialogFragment dialog) {}
                });
                dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");

            };
        });
        
        bClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	applyData();
            	// Resets to the no-owner value, which fillFields shows as "you".
            	ownerId = -1;
            	fillFields();
            };
            
        });
        
        // Shared by the checkbox and the done-date label, so both go through one toggle-and-pick
        // path.
        View.OnClickListener doneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	applyData();
            	// A checkbox has already toggled itself before its click listener runs, so only a
            	// click on the label needs a manual toggle; after this, isChecked is the state the
            	// user asked for.
            	if (view.getId() == tvDone.getId()) {
                	cbDone.toggle();
            	} 
               	if (cbDone.isChecked()) {
                	// check box checked
                    if (task == null) return;
                    DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
                    // A newly done task is offered the current moment, unlike the done button,
                    // which starts from the existing done date.
                    dtpDialog.setDate(new Date());  
                    dtpDialog.setDialogListener(new DialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            if (task == null) return;
                        	DateTimePickerDialogFragment fragm;
                    		try {
                    			fragm = (DateTimePickerDialogFragment)dialog;
                    		} catch (ClassCastException e) {
                				throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
                			}
                    		Date d = fragm.getDate();
                    		if (d != null) {
                    			dateDone = d;
                    			fillFields();
                    		}
                        }

    					@Override
                        public void onDialogNegativeClick(DialogFragment dialog) {
    						cbDone.setChecked(false); // cancel
    					}
                    });
                    dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
                	
                } else {
                	// check box is unchecked
                	dateDone = null;
                	fillFields();
                }
            }
        };
        
        cbDone.setOnClickListener(doneClickListener);
        tvDone.setOnClickListener(doneClickListener);
        
        // Fills the views from the task and working copies; with no task it returns at once, so a
        // new task shows the layout's defaults.
        fillFields();
        
        builder.setView(dialogView)
         // Add action buttons
        			.setMessage(R.string.task_editor_message)
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   // create invalid task while "task" is null 
                   if (task == null) {
                	   // Creation time is now and expiry is 3600*24*1000 = 86,400,000 ms (one day)
                	   // later.
                	   task = new Task(-1, -1, new Date(), new Date((new Date()).getTime()+3600*24*1000), null, "", "", 0, -1, 0, false);
                	   // The date pickers ignore their result while there is no task, so the fields
                	   // hold no dates yet and take the new task's.
                	   dateCreated = task.getDateCreated();
                	   dateExpires = task.getDateExpires();
                   }
                   // Writes the views and working copies into the task just created or given, so
                   // the listener sees the final values.
                   applyData();
                   // Without a listener the task is still updated but no one is told.
                   if (listener != null) 
                	   listener.onDialogPositiveClick(TaskEditDialogFragment.this);
                  }
                })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel rolls nothing back: every sub-dialog opened earlier already ran
                   // applyData, so the task can already hold those edits.
                   public void onClick(DialogInterface dialog, int id) {
                        // empty handler
                   }
               	});      
        return builder.create();
    }

    public void setDialogListener(DialogListener _listener) {
    	this.listener = _listener;
    }
    
    /**
     * Copies dates and owner into the working fields, but not the alert time, which onCreateDialog
     * reads; the fillFields call here only reaches views once they are inflated.
     */
    public void setTask(Task _task) {
    	this.task = _task;
    	if (task != null) {
        	dateCreated = task.getDateCreated();
        	dateExpires = task.getDateExpires();
        	dateDone = task.getDateDone();
        	ownerId = task.getOwner();
    	}
    	fillFields();
    }
    
    /**
     * Stores the list itself, so later changes to it show up in owner lookups.
     */
    public void setHumans(ArrayList<Human> humans) {
    	this.allHumans = humans;
    }
    
    public Task getTask() {
    	return task;
    }
    
    /**
     * Every view is null-checked so the method is harmless before onCreateDialog; the owner label
     * is only updated when the human list is set.
     */
    public void fillFields() {
    	if (task == null) return;
    	if (etContent != null) {
    		etContent.setText(task.getContent());
    	}
		if (etComment != null)
			etComment.setText(task.getComment());
		if (cbDone != null) {
			// Calls setChecked only when the box disagrees with dateDone, e.g. checked with no
			// done date becomes unchecked.
			if (cbDone.isChecked() ^ (dateDone != null))
				cbDone.setChecked(dateDone != null);
		}
		// Day-month-year with a 24-hour clock, in the device locale.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		String s;
		
		if (tvCreated != null) {
			s = ( (dateCreated != null) ? df.format(dateCreated) : getString(R.string.none) );
			tvCreated.setText(s);
		}
		
		if (tvExpires != null) {
			s = ( (dateExpires != null) ? df.format(dateExpires) : getString(R.string.none) );
			tvExpires.setText(s);
		}
		
		if (tvDone != null) {
			s = ( (dateDone != null) ? df.format(dateDone) : getString(R.string.none) );
			tvDone.setText(s);
		}
		
		if ( (tvOwner != null) && (allHumans != null) ) {
			// Negative ids mean "you"; a non-negative id with no matching entry falls through to
			// none.
			if ( ownerId >= 0) {
				Human hum = findHumanById(ownerId);
				if (hum != null) {
					// Joins surname, name and last name with single spaces.
					tvOwner.setText(hum.getSurname()+" "+hum.getName()+" "+hum.getLastname());
				} else {
					tvOwner.setText(getString(R.string.none));
				}
			} else {
				tvOwner.setText(getString(R.string.you));
			}
		}
		
		if (tvAlertTime != null) {
			// Only exactly zero means no alert; any other value is split into parts.
			if (alertTime == 0) {
				tvAlertTime.setText(getString(R.string.none));
			} else {
				// Splits milliseconds into days, hours and minutes; e.g. 90,000,000 ms gives 1
				// day, remainder 3,600,000 gives 1 hour, and 0 minutes. Seconds are dropped.
				int days = (int)(alertTime / (1000*3600*24));
				// The remainder is under 86,400,000, so the int cast cannot overflow.
				int hours = (int)(alertTime % (1000*3600*24)) / (1000*3600);
				int minutes = (int)(alertTime % (1000*3600)) / (1000*60);
				tvAlertTime.setText(" "+days+" "+getString(R.string.days_short)+" "+hours+
								" "+getString(R.string.hours_short)+" "+minutes+" "+getString(R.string.minutes_short));
			}
		}
		
		if (rb != null) {
			rb.setRating(task.getDifficulty());
		}
    }
    
    /**
     * Linear scan that returns the first human with the id, or null when none matches; the caller
     * ensures allHumans is set.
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
     * Does nothing without a task; otherwise needs the views from onCreateDialog, so it is only
     * called from their handlers.
     */
    public void applyData() {
    	if (task == null) return;
    	task.setContent(etContent.getText().toString());
		task.setComment(etComment.getText().toString());
		task.setDateCreated(dateCreated);
		task.setDateExpires(dateExpires);
		task.setDateDone(dateDone);
		task.setOwner(ownerId);
		task.setAlertTime(alertTime);
		// The rating is truncated to an int, e.g. 2.5 stars is stored as 2.
		task.setDifficulty((int)rb.getRating());
    }
}
