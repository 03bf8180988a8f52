/*
 * Lets the user edit one task held by a Node: content, comment, created, start, expiry and done
 * dates, owner, alert time and difficulty. Edits live in this fragment's fields until applyData
 * writes them into the task, and fillFields redraws the views from those fields and the task.
 * setNode loads the fields and should be called before the dialog is shown, since onCreateDialog
 * reads them. Each button that opens a picker first calls applyData, then stores the picked value
 * and calls fillFields. Save calls applyData and then hands this fragment to the DialogListener.
 */
package com.cybevel.chiefnotesfree.projects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.AlertTimePickerDialogFragment;
import com.cybevel.chiefnotesfree.DateTimePickerDialogFragment;
import com.cybevel.chiefnotesfree.DialogListener;
import com.cybevel.chiefnotesfree.Human;
import com.cybevel.chiefnotesfree.HumanSelectionDialogFragment;
import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This dialog is used for editing a project task.
 */
public class ProjectTaskEditDialogFragment extends DialogFragment {
	/**
	 * Root of the inflated layout; all the view fields below are looked up from it in
	 * onCreateDialog and stay null until then.
	 */
	View dialogView;
	CheckBox cbDone;
	EditText etContent;
	EditText etComment;
	TextView tvCreated;
	TextView tvExpires;
	TextView tvStart;
	TextView tvDone;
	TextView tvOwner;
	TextView tvAlertTime;
	ImageView bCreated;
	ImageView bExpires;
	ImageView bStart;
	ImageView bDone;
	ImageView bClear;
	ImageView bAlertTime;
	RatingBar rb;

	/**
	 * Task being edited; every load, redraw and write is skipped while this or its task is null.
	 */
	Node node = null;
	/**
	 * Set to true when the user confirms marking the task done and false when they decline; it
	 * decides whether applyData writes the done date through the node.
	 */
	boolean subTasksDoneMustBeSet = false;
	Date dateCreated;
	Date dateStart;
	Date dateExpires;
	Date dateDone;
	/**
	 * Candidates for the owner picker and for findHumanById; while it is null, fillFields leaves
	 * the owner text unchanged.
	 */
	ArrayList<Human> allHumans;
	/**
	 * Owner id: a negative value shows the "you" string, and the clear button sets it to -1. It is
	 * loaded only in setNode.
	 */
	long ownerId;
	/**
	 * Alert offset in milliseconds; 0 means no alert.
	 */
	long alertTime;
	DialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_project_task_dialog,null);
		etContent=(EditText)dialogView.findViewById(R.id.contentTextEdit);
		etComment=(EditText)dialogView.findViewById(R.id.commentTextEdit);
    	cbDone=(CheckBox)dialogView.findViewById(R.id.doneCheckBox);
    	// Uses the dateDone loaded by setNode; fillFields re-syncs the box after the dates below
    	// are reloaded.
    	if(cbDone!=null)
    		cbDone.setChecked(dateDone!=null);
    	tvCreated = (TextView)dialogView.findViewById(R.id.createdDateTextView);
    	tvStart = (TextView)dialogView.findViewById(R.id.startDateTextView);
    	tvExpires = (TextView)dialogView.findViewById(R.id.expiresDateTextView);
    	tvDone = (TextView)dialogView.findViewById(R.id.doneDateTextView);
    	tvOwner = (TextView)dialogView.findViewById(R.id.ownerTextView);
    	tvAlertTime = (TextView)dialogView.findViewById(R.id.alertTimeTextView);
    	bCreated = (ImageView)dialogView.findViewById(R.id.changeCreatedDateButton);
		bStart = (ImageView)dialogView.findViewById(R.id.changeStartDateButton);
    	bExpires = (ImageView)dialogView.findViewById(R.id.changeExpiresDateButton);
    	bDone = (ImageView)dialogView.findViewById(R.id.changeDoneDateButton);
    	bClear = (ImageView)dialogView.findViewById(R.id.clearOwnerButton);
    	bAlertTime = (ImageView)dialogView.findViewById(R.id.changeAlertTimeButton);
    	rb = (RatingBar)dialogView.findViewById(R.id.difficultyRatingBar);
		
		// Reloads the dates and alert time from the task on every dialog creation. Unlike setNode,
		// a missing start time (0) becomes now here, so dateStart is never null once the dialog
		// exists.
		if (node!=null&&node.getTask()!=null) {
			dateCreated = node.getTask().getDateCreated();
			dateStart = node.getTask().getStartTime()>0 ? new Date(node.getTask().getStartTime()) : new Date();
			dateExpires = node.getTask().getDateExpires();
			dateDone = node.getTask().getDateDone();
			alertTime = node.getTask().getAlertTime();
		}
		
		tvOwner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes pending edits first because fillFields, run after the pick, resets the
				// content and comment boxes from the task, and unsaved typing would otherwise be
				// lost.
				applyData();
				HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment();
				hsDialog.setHumans(allHumans);
				hsDialog.setDialogListener(new DialogListener(){
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						HumanSelectionDialogFragment fragm=null;
						try{
							// The callback is shared code, so a wrong fragment type is rethrown
							// with a clearer message instead of being ignored.
							fragm=(HumanSelectionDialogFragment) dialog;
						} catch(ClassCastException cce) {
							throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
						}
						ProjectTaskEditDialogFragment.this.ownerId = fragm.getHumanId();
						ProjectTaskEditDialogFragment.this.fillFields();
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {}
				});
				hsDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "human_selection_dialog");
			}
		});
		
		bAlertTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				AlertTimePickerDialogFragment atDialog = new AlertTimePickerDialogFragment();
				atDialog.setAlertTime(alertTime);
				atDialog.setDialogListener(new DialogListener(){
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						AlertTimePickerDialogFragment fragm=null;
						try{
							fragm=(AlertTimePickerDialogFragment) dialog;
						} catch(ClassCastException cce) {
							throw new ClassCastException("DialogFragment must inherite AlertTimePickerDialogFragment");
						}
						ProjectTaskEditDialogFragment.this.alertTime = fragm.getAlertTime();
						ProjectTaskEditDialogFragment.this.fillFields();
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {}
				});
				atDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "alerttime_selection_dialog");
			}
		});
		
		bCreated.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
				// Seeds the picker from the task's stored created date, which applyData has just
				// set to dateCreated.
				dtpDialog.setDate(node!=null && node.getTask()!=null ? node.getTask().getDateCreated() : new Date());
				dtpDialog.setDialogListener(new DialogListener(){
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						if (node!=null && node.getTask()!=null) {
							DateTimePickerDialogFragment fragm = null;
							try{
								fragm=(DateTimePickerDialogFragment) dialog;
							} catch(ClassCastException cce) {
								throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
							}
							Date d=fragm.getDate();
							if (d!=null) {
								dateCreated = d;
								ProjectTaskEditDialogFragment.this.fillFields();
							}
						}
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {}
				});
				dtpDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "datetime_picker_dialog");
			}
		});
    	
    	bStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
				// Seeds the picker from the task's start time, or from now when it is 0.
				dtpDialog.setDate(node!=null && node.getTask()!=null && node.getTask().getStartTime()>0 ? new Date(node.getTask().getStartTime()) : new Date());
				dtpDialog.setDialogListener(new DialogListener(){
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						if (node!=null && node.getTask()!=null) {
							DateTimePickerDialogFragment fragm = null;
							try{
								fragm=(DateTimePickerDialogFragment) dialog;
							} catch(ClassCastException cce) {
								throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
							}
							Date d=fragm.getDate();
							// A null result from the picker changes nothing.
							if (d!=null) {
								// check that start time not exceeds expiration time; with no
								// expiration date there is no bound
								if (dateExpires==null || d.getTime()<=dateExpires.getTime())
									dateStart = d;
								else
									dateStart = new Date(dateExpires.getTime());
								// Example: expires 09:00 and picked start 10:00 gives start 09:00;
								// picked start 08:00 is kept as is.
								ProjectTaskEditDialogFragment.this.fillFields();
							}
						}
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {}
				});
				dtpDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "datetime_picker_dialog");
			}
		});
    	
    	bExpires.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
				// Seeds the picker from the task's expiry date, which may be null.
				dtpDialog.setDate(node!=null && node.getTask()!=null ? node.getTask().getDateExpires() : new Date());
				dtpDialog.setDialogListener(new DialogListener(){
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						if (node!=null && node.getTask()!=null) {
							DateTimePickerDialogFragment fragm = null;
							try{
								fragm=(DateTimePickerDialogFragment) dialog;
							} catch(ClassCastException cce) {
								throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
							}
							Date d=fragm.getDate();
							if (d!=null) {
								dateExpires = d;
								ProjectTaskEditDialogFragment.this.fillFields();
							}
						}
					}
					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {}
				});
				dtpDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "datetime_picker_dialog");
			}
		});
    	
    	bDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				// Acts only when the task is not yet done; with a done date already set, this
				// button does nothing.
				if(dateDone==null)
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.make_task_done)
					.setMessage(R.string.project_task_done_confirm_message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {

							// Set before the date is picked, so even if the picker is cancelled
							// the flag stays true and dateDone stays as it was.
							subTasksDoneMustBeSet = true;
							DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
							dtpDialog.setDate(dateDone==null ? new Date() : dateDone);
							dtpDialog.setDialogListener(new DialogListener(){
								@Override
								public void onDialogPositiveClick(DialogFragment dialog) {
									if (node!=null && node.getTask()!=null) {
										DateTimePickerDialogFragment fragm = null;
										try{
											fragm=(DateTimePickerDialogFragment) dialog;
										} catch(ClassCastException cce) {
											throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
										}
										Date d=fragm.getDate();
										if (d!=null) {
											dateDone = d;
											ProjectTaskEditDialogFragment.this.fillFields();
										}
									}
								}
								@Override
								public void onDialogNegativeClick(DialogFragment dialog) {}
							});
							dtpDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "datetime_picker_dialog");
					    }

					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	// The user declined to mark the task done, so applyData only clears
				        	// done state when dateDone is null.
				        	subTasksDoneMustBeSet = false;
				        }

					}).show();
			}
		});
    	
    	bClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyData();
				// A negative id makes fillFields show the "you" string instead of a person.
				ownerId = -1L;
				ProjectTaskEditDialogFragment.this.fillFields();
			}
		});
    	
    	// Shared by the checkbox and its date label. Clicking the box toggles it before onClick
    	// runs, while the label toggles it by hand, so both reach the same checked state.
    	View.OnClickListener doneClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				applyData();
				if (view.getId()==tvDone.getId())
					cbDone.toggle();
				if(cbDone.isChecked()) {
					// With no task there is no confirmation, and the box stays checked without
					// setting a date.
					if (node!=null && node.getTask()!=null)
						new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.make_task_done)
						.setMessage(R.string.project_task_done_confirm_message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	subTasksDoneMustBeSet = true;
								DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
								dtpDialog.setDate(new Date());
								dtpDialog.setDialogListener(new DialogListener(){
									@Override
									public void onDialogPositiveClick(DialogFragment dialog) {
										if (node!=null && node.getTask()!=null) {
											DateTimePickerDialogFragment fragm = null;
											try{
												fragm=(DateTimePickerDialogFragment) dialog;
											} catch(ClassCastException cce) {
												throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
											}
											Date d=fragm.getDate();
											if (d!=null) {
												dateDone = d;
												ProjectTaskEditDialogFragment.this.fillFields();
											}
										}
									}
									@Override
									public void onDialogNegativeClick(DialogFragment dialog) {
										// Cancelling the date picker undoes the check, but
										// subTasksDoneMustBeSet stays true from the confirmation.
										cbDone.setChecked(false);
									}
								});
								dtpDialog.show(ProjectTaskEditDialogFragment.this.getFragmentManager(), "datetime_picker_dialog");
						    }

						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	subTasksDoneMustBeSet = false;
					        	cbDone.setChecked(false);
					        }

						}).show();
				} else {
					// Unchecking clears the done date at once. applyData writes it on the next
					// call, through setDateDone if the flag is still set, otherwise through
					// setUndone.
					dateDone = null;
    				ProjectTaskEditDialogFragment.this.fillFields();
				}
			}
		};
		
		cbDone.setOnClickListener(doneClickListener);
		tvDone.setOnClickListener(doneClickListener);
    	
    	// Fills the views only after they are all found and wired, so the first draw shows the
    	// loaded state.
    	fillFields();
        builder.setView(dialogView)
            // Add action buttons
               .setMessage(R.string.task_editor_message)
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // Commits the final edits before the listener runs, so the listener can
                	   // read the updated task through getNode.
                	   applyData();
                	   if (listener!=null)
                		   listener.onDialogPositiveClick(ProjectTaskEditDialogFragment.this);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	   // Cancel only closes the dialog; changes already written to the task by earlier
            	   // applyData calls remain.
            	   @Override
                   public void onClick(DialogInterface dialog, int id) {
            	   }
               });      
        Dialog dlg = builder.create();
        return dlg;
    }
    
    public void setDialogListener(DialogListener dialogListener) {
    	listener = dialogListener;
    }
    
    /**
     * Copies the task's values into the editing fields. A start time of 0 becomes a null dateStart
     * here, and onCreateDialog later replaces it with now.
     */
    public void setNode(Node newNode) {
    	node = newNode;
    	if (node!=null && node.getTask()!=null) {
			dateCreated = node.getTask().getDateCreated();
			dateStart = node.getTask().getStartTime()>0 ? new Date(node.getTask().getStartTime()) : null;
			dateExpires = node.getTask().getDateExpires();
			dateDone = node.getTask().getDateDone();
			ownerId = node.getTask().getOwner();
		}
    	// Safe to call before the dialog exists: fillFields skips any view that is still null.
    	this.fillFields();
    }
    
    public void setHumans(ArrayList<Human> humans) {
    	allHumans = humans;
    }
    
    public Node getNode() {
    	return node;
    }
    
    /**
     * Content, comment and difficulty are read from the task itself, while dates, owner and alert
     * time come from the editing fields. So any typing must be applied first, or it is
     * overwritten.
     */
    public void fillFields() {
    	if (node!=null && node.getTask()!=null) {
			if (etContent!=null)
				etContent.setText(node.getTask().getContent());
			if (etComment!=null)
				etComment.setText(node.getTask().getComment());
			if (cbDone!=null) {
				boolean checked = cbDone.isChecked();
				// XOR is true only when the box disagrees with dateDone, so the box is changed
				// only when needed.
				if(dateDone!=null ^ checked)
					cbDone.setChecked(dateDone!=null);
			}
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			if (tvCreated!=null) {
				String s = dateCreated!=null ? df.format(dateCreated) : getString(R.string.none);
				tvCreated.setText(s);
			}
			if (tvStart!=null) {
				String s = dateStart!=null ? df.format(dateStart) : getString(R.string.none);
				tvStart.setText(s);
			}
			if (tvExpires!=null) {
				String s = dateExpires!=null ? df.format(dateExpires) : getString(R.string.none);
				tvExpires.setText(s);
			}
			if (tvDone!=null) {
				String s = dateDone!=null ? df.format(dateDone) : getString(R.string.none);
				tvDone.setText(s);
			}
			// Example: ownerId 5 with a matching Human shows surname, name and last name; ownerId
			// 5 with no match shows the "none" string; -1 shows "you".
			if (tvOwner!=null && allHumans!=null) {
				if (ownerId>=0) {
					Human hum = findHumanById(ownerId);
					if (hum!=null) {
						tvOwner.setText(hum.getSurname()+" "+hum.getName()+" "+hum.getLastname());
					} else {
						tvOwner.setText(getString(R.string.none));
					}
				} else {
					tvOwner.setText(getString(R.string.you));
				}
			}
			if (tvAlertTime!=null) {
				if (alertTime==0) {
					tvAlertTime.setText(getString(R.string.none));
				} else {
					// Splits milliseconds into days, hours and minutes, e.g. 90061000 gives 1 day,
					// then 3661000 left gives 1 hour, and 61000 gives 1 minute; leftover seconds
					// are dropped.
					int days = (int)(alertTime/86400000); 
					int hours = (int)(alertTime%86400000)/3600000; 
					int minutes = (int)(alertTime%3600000)/60000;
					tvAlertTime.setText(" "+days+" "+getString(R.string.days_short)+" "+hours+" "+getString(R.string.hours_short)+" "+minutes+" "+getString(R.string.minutes_short));
				}
			}
			if (rb!=null) {
				// The rating bar shows the task's stored difficulty, not a local copy.
				rb.setRating(node.getTask().getDifficulty());
			}
		}
    }
    /**
     * Linear scan that returns the first Human with the id, or null if none matches. The caller
     * must ensure allHumans is not null.
     */
    private Human findHumanById(long id) {
    	Human result=null;
		for (Human hum : allHumans) {
			if (hum.getId()==id) {
				result = hum;
				break;
			}
		}
		return result;
	}
    /**
     * Needs the views from onCreateDialog, because etContent, etComment and rb are used without
     * null checks. It also needs dateStart to be non-null, which onCreateDialog ensures.
     */
    public void applyData() {
		// apply immediately, don't waiting for final saving button
		if (this.node!=null && this.node.getTask()!=null) {
			this.node.getTask().setContent(etContent.getText().toString());
	    	this.node.getTask().setComment(etComment.getText().toString());
	    	this.node.getTask().setDateCreated(dateCreated);
	    	this.node.getTask().setStartTime(dateStart.getTime());
	    	this.node.getTask().setDateExpires(dateExpires);
	    	// When the flag is set, the done date goes through the node rather than the task.
	    	// Otherwise only a cleared date is written, through setUndone, and a non-null dateDone
	    	// is left untouched.
	    	if (this.subTasksDoneMustBeSet)
	    		this.node.setDateDone(dateDone);
	    	else if (dateDone==null) {
	    		this.node.setUndone();
	    	}
	    	this.node.getTask().setOwner(ownerId);
	    	this.node.getTask().setAlertTime(alertTime);
	    	// The cast truncates a fractional rating, so 2.5 stars is stored as 2.
	    	this.node.getTask().setDifficulty((int)this.rb.getRating());
		}
    }
}
