/*
 * Edits one project task in a dialog: the task's dates, owner, alert time, done state, content,
 * comment and difficulty are copied into fields of the fragment, shown by fillFields and written
 * back to the node's task by applyData. setNode and setHumans supply the data, and
 * setDialogListener supplies the receiver of the save. onCreateDialog inflates the layout, drops
 * fields disabled in settings and wires each field to a picker dialog. Each picker handler first
 * calls applyData so typed text survives, then updates one working field and calls fillFields to
 * redraw. Save calls applyData and then notifies the listener, which can read the result with
 * getNode.
 */
package com.cybevel.chiefnotes.projects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cybevel.chiefnotes.AlertTimePickerDialogFragment;
import com.cybevel.chiefnotes.DateTimePickerDialogFragment;
import com.cybevel.chiefnotes.DialogListener;
import com.cybevel.chiefnotes.Human;
import com.cybevel.chiefnotes.HumanSelectionDialogFragment;
import com.cybevel.chiefnotes.SettingsManager;
import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a working copy of the task's dates, owner and alert time, while text and rating are read
 * straight from the views; the node's task itself is only changed by applyData.
 */
public class ProjectTaskEditDialogFragment extends DialogFragment {
	/* listener notified when the task is saved */
	DialogListener listener;
	
	/* view elements */
	View dialogView;
	/**
	 * View references set in onCreateDialog; those of fields disabled in settings are nulled after
	 * removal, which is why fillFields and applyData test them before use.
	 */
	TextView tvCreated;
	TextView tvStart;
	TextView tvExpires;
	TextView tvDone;
	CheckBox cbDone;
	TextView tvOwner;
	TextView tvAlertTime;
	EditText etContent;
	EditText etComment;
	ImageView bDone;
	ImageView bClear;
	LinearLayout llTaskEditDialog;
	RelativeLayout rlOwner;
	RatingBar rb;
	
	/* task data */
	Node node = null;
	/**
	 * Working dates, read from the task in setNode and again in onCreateDialog, changed by the
	 * pickers and written to the task in applyData; a null date is drawn as the none string.
	 */
	Date dateCreated;
	Date dateStart;
	Date dateExpires;
	Date dateDone;
	/**
	 * Owner id: -1, set by the clear button, is drawn as you, while zero or more is looked up in
	 * allHumans; only setNode reads it from the task.
	 */
	long ownerId;
	/**
	 * A duration in milliseconds, drawn as days, hours and minutes; 0 is drawn as none.
	 */
	long alertTime;
	
	/* list of all humans */
	ArrayList<Human> allHumans;
	/* set when the user confirmed marking the task done */
	boolean subTasksDoneMustBeSet = false;
	
	// control of visible elements
	boolean isTaskFieldPriorityEnabled = true;
	boolean isTaskFieldCreatedEnabled = true;
	boolean isTaskFieldCommentEnabled = true;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated with no parent because the AlertDialog builder hosts the view through setView.
	    dialogView = inflater.inflate(R.layout.edit_project_task_dialog, null);
	    
	    // outer layout
	    llTaskEditDialog = (LinearLayout)dialogView.findViewById(R.id.llTaskEditDialog);
	    
	    // check if some fields are enabled
	    isTaskFieldPriorityEnabled = SettingsManager.isTaskFieldEnabled(
	    	getActivity(), SettingsManager.TASK_FIELD_PRIORITY);
	    isTaskFieldCreatedEnabled = SettingsManager.isTaskFieldEnabled(
		    	getActivity(), SettingsManager.TASK_FIELD_CREATED);
	    isTaskFieldCommentEnabled = SettingsManager.isTaskFieldEnabled(
		    	getActivity(), SettingsManager.TASK_FIELD_COMMENT);
	    
	    // multiline content
	    etContent = (EditText)dialogView.findViewById(R.id.contentTextEdit);
	    int contentLinesCount = SettingsManager.getContentLinesCount(getActivity());
	    // With one line or fewer the layout's own input settings stay; above that the editor
	    // becomes multiline, capped at the set count, and scrolls vertically past it.
	    if(contentLinesCount > 1) {
		    etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		    etContent.setMaxLines(contentLinesCount);
		    etContent.setScroller(new Scroller( getActivity()));
		    etContent.setVerticalScrollBarEnabled( true);
		    etContent.setMovementMethod( new ScrollingMovementMethod());
	    }
	    
	    // comment
	    etComment = (EditText)dialogView.findViewById(R.id.commentTextEdit);
	    // A disabled field's editor, title and delimiter leave the outer layout and the reference
	    // is nulled, so the comment is then neither drawn nor written back.
	    if(!isTaskFieldCommentEnabled) {
	    	llTaskEditDialog.removeView(etComment);
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.commentTitle));
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.commentDelimiter));
	    	etComment = null;
	    }
	    
	    // done
	    cbDone = (CheckBox)dialogView.findViewById(R.id.doneCheckBox);
	    // Reflects a done date already copied in by setNode; fillFields keeps the box in sync
	    // afterwards.
	    if(cbDone != null) cbDone.setChecked(dateDone != null);
	    
	    // created time
	    tvCreated = (TextView)dialogView.findViewById(R.id.createdDateTextView);
	    if(!isTaskFieldCreatedEnabled) {
	    	llTaskEditDialog.removeView(tvCreated);
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.createdTitle));
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.createdDelimiter));
	    	tvCreated = null;
	    }
	    // start expires & done time
	    tvStart = (TextView)dialogView.findViewById(R.id.startDateTextView);
	    tvExpires = (TextView)dialogView.findViewById(R.id.expiresDateTextView);
	    tvDone = (TextView)dialogView.findViewById(R.id.doneDateTextView);
	    tvOwner = (TextView)dialogView.findViewById(R.id.ownerTextView);
	    tvAlertTime = (TextView)dialogView.findViewById(R.id.alertTimeTextView);
	    bDone = (ImageView)dialogView.findViewById(R.id.changeDoneDateButton);
	    bClear = (ImageView)dialogView.findViewById(R.id.clearOwnerButton);
	    rlOwner = (RelativeLayout)dialogView.findViewById(R.id.ownerLayout);
	    rb = (RatingBar)dialogView.findViewById(R.id.difficultyRatingBar);
	    
	    // Without priority the rating bar is dropped and rb nulled, so applyData leaves the task's
	    // difficulty as it was.
	    if(!isTaskFieldPriorityEnabled) {
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyScrollView));
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyTitle));
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyDelimiter));
	    	rb = null;
	    }
	    
	    // Rereads the dates from the task; unlike setNode, a start time of 0 or less becomes the
	    // current time instead of null, and ownerId is not reread here.
	    if(node != null && node.getTask() != null) {
	    	dateCreated = node.getTask().getDateCreated();
	    	dateStart = node.getTask().getStartTime() > 0 ? new Date(node.getTask().getStartTime()) : new Date();
		    dateExpires = node.getTask().getDateExpires();
		    dateDone = node.getTask().getDateDone();
		    
		    alertTime = node.getTask().getAlertTime();
	    }
	    
	    // set click listener to owner textview
	    View.OnClickListener ownerListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				// applyData runs first because fillFields, called when the picker returns, resets
				// the content and comment editors from the task and would discard unsaved typing.
				applyData();
				HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment();
				hsDialog.setHumans(allHumans);
				hsDialog.setDialogListener(new DialogListener() {
					public void onDialogPositiveClick( DialogFragment dialog) {
						HumanSelectionDialogFragment fragm; 
						try {
							// The cast only fails if this listener is attached to another dialog
							// type, and the exception is then rethrown with a message.
							fragm = (HumanSelectionDialogFragment)dialog;
						} catch(ClassCastException e) {
				            throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
						}
						
						ownerId = fragm.getHumanId();
						
						fillFields();
					}

					public void onDialogNegativeClick(DialogFragment dialog) { }
				});
				hsDialog.show(getFragmentManager(), "human_selection_dialog");
			}
		};
	    // Both the owner text and the layout around it open the same selection.
	    tvOwner.setOnClickListener(ownerListener);
	    rlOwner.setOnClickListener(ownerListener);
	    
	    // set click listener to alert time textview
	    View.OnClickListener alertTimeClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				applyData();
				AlertTimePickerDialogFragment atDialog = new AlertTimePickerDialogFragment();
				// The picker opens at the current working alert time.
				atDialog.setAlertTime(alertTime);
				atDialog.setDialogListener(new DialogListener() {
					public void onDialogPositiveClick( DialogFragment dialog) {
						AlertTimePickerDialogFragment fragm; 
						try {
							fragm = (AlertTimePickerDialogFragment)dialog;
						} catch(ClassCastException e) {
				            throw new ClassCastException("DialogFragment must inherite AlertTimePickerDialogFragment");
						}
						
						alertTime = fragm.getAlertTime();
						
						fillFields();
					}

					public void onDialogNegativeClick(DialogFragment dialog) { }
				});
				atDialog.show(getFragmentManager(), "alerttime_selection_dialog");
			}
		};
	    tvAlertTime.setOnClickListener(alertTimeClickListener);
	    TextView tvAlertTimeTitle = (TextView)dialogView.findViewById(R.id.alertTimeTitle);
	    tvAlertTimeTitle.setOnClickListener(alertTimeClickListener);
	    
	    // set click listener to created date time textview
	    if(isTaskFieldCreatedEnabled) {
		    View.OnClickListener createdTimeClickListener = new View.OnClickListener() {
				
				public void onClick(View v) {
					// save text from edittext to node with current date to not lose values
					applyData();
					DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
					// The task's created date was just set from dateCreated by applyData, so the
					// picker opens at the working value.
					dtpDialog.setDate(node != null && node.getTask() != null 
							? node.getTask().getDateCreated() : new Date());
					dtpDialog.setDialogListener(new DialogListener() {
						public void onDialogPositiveClick( DialogFragment dialog) {
							// A picked date is ignored when there is no task to edit.
							if(node != null && node.getTask() != null) {
								DateTimePickerDialogFragment fragm; 
								try {
									fragm = (DateTimePickerDialogFragment)dialog;
								} catch(ClassCastException e) {
						            throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
								}
								
								Date d = fragm.getDate();
								if(d != null) {
									dateCreated = d;
									fillFields();
								}
							}
						}
		
						public void onDialogNegativeClick(DialogFragment dialog) { }
					});
					dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
				}
			};
		    tvCreated.setOnClickListener(createdTimeClickListener);
		    TextView tvCreatedTimeTitle = (TextView)dialogView.findViewById(R.id.createdTitle);
		    tvCreatedTimeTitle.setOnClickListener(createdTimeClickListener);
	    }
	    
	    // set click listener to start date time textview
	    View.OnClickListener startClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				// save text from edittext to node with current date to not lose values
				applyData();
				DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
				// Same start rule as onCreateDialog: a stored start of 0 or less opens the picker
				// at the current time.
				dtpDialog.setDate(node != null && node.getTask() != null 
						&& node.getTask().getStartTime() > 0 
						? new Date(node.getTask().getStartTime()) : new Date());
				dtpDialog.setDialogListener(new DialogListener() {
					public void onDialogPositiveClick( DialogFragment dialog) {
						if(node != null && node.getTask() != null) {
							DateTimePickerDialogFragment fragm; 
							try {
								fragm = (DateTimePickerDialogFragment)dialog;
							} catch(ClassCastException e) {
					            throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
							}
							
							Date d = fragm.getDate();
							if(d != null) {
								// control the start time does not exceed expires time
								if(dateExpires == null || d.getTime() <= dateExpires.getTime()) {
									dateStart = d;
								} else {
									dateStart = new Date(dateExpires.getTime());
								}
								fillFields();
							}
						}
					}
	
					public void onDialogNegativeClick(DialogFragment dialog) { }
				});
				dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
			}
		};
	    tvStart.setOnClickListener(startClickListener);
	    TextView tvStartTitle = (TextView)dialogView.findViewById(R.id.startTitle);
	    tvStartTitle.setOnClickListener(startClickListener);
	    
	    // set click listener to expires date time textview
	    View.OnClickListener expiresTimeClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				// save text from edittext to node with current date to not lose values
				applyData();
				DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
				// Unlike the start picker there is no fallback to the current time; a task without
				// an expiry passes null.
				dtpDialog.setDate(node != null && node.getTask() != null 
						? node.getTask().getDateExpires() : new Date());
				dtpDialog.setDialogListener(new DialogListener() {
					public void onDialogPositiveClick( DialogFragment dialog) {
						if(node != null && node.getTask() != null) {
							DateTimePickerDialogFragment fragm; 
							try {
								fragm = (DateTimePickerDialogFragment)dialog;
							} catch(ClassCastException e) {
					            throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
							}
							
							Date d = fragm.getDate();
							if(d != null) {
								// The expiry is not checked against the start; only the start
								// picker clamps.
								dateExpires = d;
								fillFields();
							}
						}
					}
	
					public void onDialogNegativeClick(DialogFragment dialog) { }
				});
				dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
			}
		};
	    tvExpires.setOnClickListener(expiresTimeClickListener);
	    TextView tvExpiresTimeTitle = (TextView)dialogView.findViewById(R.id.expiresTitle);
	    tvExpiresTimeTitle.setOnClickListener(expiresTimeClickListener);
	    
	    // done date time change button
	    bDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				applyData();
				// The button only acts while no done date is set; marking done passes through a
				// confirmation and then a picker.
				if(dateDone == null) {
					new AlertDialog.Builder(getActivity())
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle(R.string.make_task_done)
		            .setMessage(R.string.project_task_done_confirm_message)
		            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Set on confirmation, before the date is chosen, so applyData passes
							// dateDone to node.setDateDone even when the picker is cancelled and
							// dateDone is still null.
							subTasksDoneMustBeSet = true;
							// done date time
							DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
							dtpDialog.setDate(dateDone == null ? new Date() : dateDone);
							dtpDialog.setDialogListener(new DialogListener() {
								public void onDialogPositiveClick( DialogFragment dialog) {
									if(node != null && node.getTask() != null) {
										DateTimePickerDialogFragment fragm; 
										try {
											fragm = (DateTimePickerDialogFragment)dialog;
										} catch(ClassCastException e) {
								            throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
										}
										
										Date d = fragm.getDate();
										if(d != null) {
											dateDone = d;
											fillFields();
										}
									}
								}
				
								public void onDialogNegativeClick(DialogFragment dialog) { }
							});
							dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
						}
					})
		            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							subTasksDoneMustBeSet = false;
						}
					})
		            .show();
		        }
			}
		});
	    bClear.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				applyData();
				// -1 marks that no human is chosen, which fillFields draws as you.
				ownerId = -1;
				fillFields();
			}
		});
	    
	    // done label & checkbox click listener
	    View.OnClickListener doneClickListener = new View.OnClickListener() {
			
			public void onClick(View view) {
				applyData();
				// The checkbox toggles itself when clicked, so only a click on the label toggles
				// it by hand before its state is read.
				if(view.getId() == tvDone.getId()) cbDone.toggle();
				// Checking asks for confirmation, and answering no or cancelling the picker
				// unchecks the box again; with no task the box stays checked and no dialog
				// appears.
				if(cbDone.isChecked()) {
					if(node != null && node.getTask() != null) {
						new AlertDialog.Builder(getActivity())
				            .setIcon(android.R.drawable.ic_dialog_alert)
				            .setTitle(R.string.make_task_done)
				            .setMessage(R.string.project_task_done_confirm_message)
				            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									subTasksDoneMustBeSet = true;
									// done date time
									DateTimePickerDialogFragment dtpDialog = new DateTimePickerDialogFragment();
									dtpDialog.setDate(new Date());
									dtpDialog.setDialogListener(new DialogListener() {
										public void onDialogPositiveClick( DialogFragment dialog) {
											if(node != null && node.getTask() != null) {
												DateTimePickerDialogFragment fragm; 
												try {
													fragm = (DateTimePickerDialogFragment)dialog;
												} catch(ClassCastException e) {
										            throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
												}
												
												Date d = fragm.getDate();
												if(d != null) {
													dateDone = d;
													fillFields();
												}
											}
										}
						
										// Cancelling the picker undoes the check, but
										// subTasksDoneMustBeSet stays true from the confirmation.
										public void onDialogNegativeClick(DialogFragment dialog) { 
											cbDone.setChecked(false);
										}
									});
									dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
								}
							})
				            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									subTasksDoneMustBeSet = false;
									cbDone.setChecked(false);
								}
							})
				            .show();
				    }
				} else {
					// Unchecking clears the done date at once; applyData then calls node.setUndone
					// unless a done confirmation is still flagged.
					dateDone = null;
        			fillFields();
				}
			}
		};
	    cbDone.setOnClickListener(doneClickListener);
	    tvDone.setOnClickListener(doneClickListener);
	    
	    // First draw of all fields, after the dates were reread and the listeners wired.
	    fillFields();
	    
	    builder.setView(dialogView)
    	.setMessage(R.string.task_editor_message)
        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
           		// applyData runs before the listener so the listener sees the edited task through
           		// getNode.
           		applyData();
				
				if(ProjectTaskEditDialogFragment.this.listener != null) {
					ProjectTaskEditDialogFragment.this.listener.onDialogPositiveClick(ProjectTaskEditDialogFragment.this);
				}
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           // Cancel writes nothing itself, though values applied when pickers were opened stay on
           // the node.
           public void onClick(DialogInterface dialog, int id) {
           }
        });
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener) {
		listener = _listener;
	}
	
	/**
	 * Copies the task's dates and owner into the working fields, with a stored start of 0 or less
	 * becoming null; before the views exist fillFields finds every view null and draws nothing.
	 */
	public void setNode(Node _node) {
		node = _node;
		if(node != null && node.getTask() != null) {
	    	dateCreated = node.getTask().getDateCreated();
	    	dateStart = node.getTask().getStartTime() > 0 ? new Date(node.getTask().getStartTime()) : null;
	    	dateExpires = node.getTask().getDateExpires();
	    	dateDone = node.getTask().getDateDone();
	    	ownerId = node.getTask().getOwner();
	    }
		fillFields();
	}
	
	public void setHumans(ArrayList<Human> humans) {
		// Kept as given, for the owner picker and for findHumanById.
		allHumans = humans;
	}
	
	public Node getNode() {
		return node;
	}
	
	/**
	 * Redraws each shown field from the task and the working values, and does nothing when there
	 * is no task.
	 */
	public void fillFields() {
		if(node != null && node.getTask() != null) {
		    if(etContent != null) etContent.setText(node.getTask().getContent());
		    if(etComment != null) etComment.setText(node.getTask().getComment());
		    
		    if(cbDone != null) {
				// The box is reset only when its state disagrees with whether a done date exists,
				// the exclusive or of the two.
				boolean checked = cbDone.isChecked();
				// keep the flag in sync with the done date
				if(dateDone != null ^ checked) 
					cbDone.setChecked(dateDone != null);
		    }
		    
		    // Dates are drawn as day-month-year with 24-hour hours and minutes in the default
		    // locale.
		    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
		    if(tvCreated != null) {
		    	String s = dateCreated != null ? df.format(dateCreated) : getString(R.string.none);
		    	tvCreated.setText(s);
		    }
		    if(tvStart != null) {
		    	String s = dateStart != null ? df.format(dateStart) : getString(R.string.none);
		    	tvStart.setText(s);
		    }
		    if(tvExpires != null) {
		    	String s = dateExpires != null ? df.format(dateExpires) : getString(R.string.none);
		    	tvExpires.setText(s);
		    }
		    if(tvDone != null) {
		    	String s = dateDone != null ? df.format(dateDone) : getString(R.string.none);
		    	tvDone.setText(s);
		    }
		    // The owner is drawn only once humans are set; an id with no matching human leaves the
		    // previous text.
		    if(tvOwner != null && allHumans != null) {
		    	if(ownerId >= 0) {
		    		Human hum = findHumanById(ownerId);
		    		if(hum != null)
		    			tvOwner.setText(hum.getSurname() + " "+hum.getName() + " " +hum.getLastname());
		    	} else
		    		tvOwner.setText(getString(R.string.you));
		    }
		    
		    if(tvAlertTime != null) {
		    	if(alertTime == 0) {
		    		tvAlertTime.setText(getString(R.string.none));
		    	} else {
			    	// For 90,000,000 ms: 90,000,000 / 86,400,000 gives 1 day, the remainder
			    	// 3,600,000 / 3,600,000 gives 1 hour, and 90,000,000 % 3,600,000 = 0 gives 0
			    	// minutes; seconds are dropped.
			    	int days = (int)(alertTime / (24 * 60 * 60 * 1000));
			    	int hours = (int)(alertTime % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			    	int minutes = (int)(alertTime % (60 * 60 * 1000)) / (60 * 1000);
			    	tvAlertTime.setText(" "+days + " "+ getString(R.string.days_short) +" "+ 
			    			hours + " "+ getString(R.string.hours_short) + " " + 
			    			minutes + " " + getString(R.string.minutes_short));
		    	}
		    }
		    if(rb != null) {
		    	// The rating bar shows the stored difficulty directly.
		    	rb.setRating(node.getTask().getDifficulty());
		    }
		}
	}
	
	/**
	 * Linear scan returning the first human with the id, or null; allHumans must not be null,
	 * which fillFields checks before calling.
	 */
	private Human findHumanById(long id) {
		Human result = null;
		for(Human hum: allHumans) {
			if(hum.getId() == id) {
				result = hum;
				break;
			}
		}
		return result;
	}
	
	public void applyData() {
		if(node != null && node.getTask() != null) {
	    	// The content editor is read without a null test since it is never removed from the
	    	// layout.
	    	node.getTask().setContent(etContent.getText().toString());
	    	if(etComment != null) node.getTask().setComment(etComment.getText().toString());
	    	
	    	node.getTask().setDateCreated(dateCreated);
	    	// dateStart must not be null here; onCreateDialog sets it to the current time when the
	    	// task has no start.
	    	node.getTask().setStartTime(dateStart.getTime());
	    	node.getTask().setDateExpires(dateExpires);
		    // done was confirmed: set the done date on the node
		    if(subTasksDoneMustBeSet) 
			    node.setDateDone(dateDone);
			// done flag cleared: mark the node undone
		    else if(dateDone == null) node.setUndone();
		    
		    node.getTask().setOwner(ownerId);
		    node.getTask().setAlertTime(alertTime);
		    if(rb != null) {
			    // The rating is truncated to an int, so a half star such as 2.5 stores 2.
			    node.getTask().setDifficulty((int) rb.getRating());
		    }
	    }
	}
}
