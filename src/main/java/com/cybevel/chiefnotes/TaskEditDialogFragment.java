/*
 * Shows a dialog that creates or edits a Task: its content, comment, done, created and expiry
 * dates, owner, customer, alert offset, alarm flag and difficulty rating. Callers pass in the task
 * and the owner and customer lists through the setters, then show the dialog; onCreateDialog
 * builds the view, drops the fields turned off in SettingsManager and wires click handlers that
 * open picker dialogs. Picked values stay in this fragment's fields until applyData copies them,
 * with the edit texts and the rating, into the task; fillFields redraws the views from the task
 * and those fields. On Save, a missing task is created with defaults, then the listener is told
 * and can read getTask().
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TaskEditDialogFragment extends DialogFragment {

	/**
	 * Told on Save and on Cancel; when null, the buttons still apply the data and close the
	 * dialog, but nobody is notified.
	 */
	DialogListener listener;
	View dialogView;
	
	LinearLayout llTaskEditDialog;
	EditText etContent;
	EditText etComment;
	CheckBox cbDone;
	CheckBox cbAlarmNeeded;
	RatingBar rb;
	
	/**
	 * Null means a new task: the views stay blank and a Task is only built when Save is pressed.
	 */
	Task task = null;
    ArrayList<Human> allHumans;
    ArrayList<Human> allCustomers;
	/**
	 * Working copies of the task's dates: the pickers write here, fillFields formats them and
	 * applyData copies them back into the task.
	 */
	Date dateCreated;
	Date dateExpires;
	Date dateDone;
	TextView tvCreated;
	TextView tvExpires;
	TextView tvDone;
	TextView tvOwner;
	TextView tvCustomer;
	TextView tvAlertTime;
	ImageView bClear;
	ImageView bClearCustomer;
	ImageView bDone;
	/**
	 * -1 means no owner was picked, and fillFields shows it as R.string.you; a value of 0 or more
	 * is looked up in allHumans.
	 */
	long ownerId = -1;
	/**
	 * -1 means no customer; it is shown as R.string.none, as is an id not found in allCustomers.
	 */
	long customerId = -1;
	/**
	 * Alert offset in milliseconds, where 0 is shown as none; setTask does not load it, only
	 * onCreateDialog or the alert picker set it.
	 */
	long alertTime;
	RelativeLayout rlOwner;
	RelativeLayout rlCustomer;
	/**
	 * Written to the task by applyData; it changes only when the alarm checkbox is clicked or
	 * onCreateDialog reads it from the task.
	 */
	boolean alarmNeeded = false;
	
	/**
	 * These start true and are replaced in onCreateDialog. A false flag means the matching views
	 * are removed and their references nulled, so later code checks the flag or for null before
	 * using them.
	 */
	boolean isTaskFieldCustomerEnabled = true;
	boolean isTaskFieldPriorityEnabled = true;
	boolean isTaskFieldCreatedEnabled = true;
	boolean isTaskFieldCommentEnabled = true;	
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
 		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated with no parent because the AlertDialog builder supplies the container through
	    // setView.
	    dialogView = inflater.inflate(R.layout.edit_task_dialog, null);
	    
	    llTaskEditDialog = (LinearLayout)dialogView.findViewById(R.id.llTaskEditDialog);
	    
	    //проверяем какие из полей задачи отображать, удаляем лишние
	    
	    isTaskFieldCustomerEnabled = SettingsManager.isTaskFieldEnabled(getActivity(), SettingsManager.TASK_FIELD_CUSTOMER);
	    isTaskFieldPriorityEnabled = SettingsManager.isTaskFieldEnabled(getActivity(), SettingsManager.TASK_FIELD_PRIORITY);
	    isTaskFieldCreatedEnabled = SettingsManager.isTaskFieldEnabled(getActivity(), SettingsManager.TASK_FIELD_CREATED);
	    isTaskFieldCommentEnabled = SettingsManager.isTaskFieldEnabled(getActivity(), SettingsManager.TASK_FIELD_COMMENT);
	    
		etContent = (EditText)dialogView.findViewById(R.id.contentTextEdit);
	    // With more than one line the content box becomes multi-line and scrolls inside its
	    // height; otherwise it keeps the layout's input type.
	    int contentLinesCount=SettingsManager.getContentLinesCount(getActivity());
	    if (contentLinesCount>1)
	    {
	        etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	        etContent.setMaxLines(contentLinesCount);
	        etContent.setScroller(new Scroller(getActivity()));
	        etContent.setVerticalScrollBarEnabled(true);
	        etContent.setMovementMethod(new ScrollingMovementMethod());
	    }		
	    
		etComment = (EditText)dialogView.findViewById(R.id.commentTextEdit);
	    
	    // A hidden comment loses its title and delimiter too; etComment becomes null, so applyData
	    // and fillFields leave the task's comment untouched.
	    if(!isTaskFieldCommentEnabled)
		{
	    	llTaskEditDialog.removeView(etComment);
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.commentTitle));
	    	llTaskEditDialog.removeView(dialogView.findViewById(R.id.commentDelimiter));
	    	etComment = null;
		}
	    
		cbDone = (CheckBox)dialogView.findViewById(R.id.doneCheckBox);
		if(cbDone != null){
		    cbDone.setChecked(dateDone != null);
		}
	    
		cbAlarmNeeded = (CheckBox)dialogView.findViewById(R.id.alarmNeededCheckBox);
	    // The assignment inside the call also seeds the alarmNeeded field, so applyData later
	    // writes back the same flag unless the box is clicked; with no task it stays false.
	    if(cbAlarmNeeded != null && task != null){
		    cbAlarmNeeded.setChecked(alarmNeeded = task.isAlarmNeeded());
	    }
		
		tvCreated = (TextView)dialogView.findViewById(R.id.createdDateTextView);
		if(!isTaskFieldCreatedEnabled)
		{
			llTaskEditDialog.removeView(tvCreated);
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.createdTitle));
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.createdDelimiter));
			tvCreated = null;
		}
		
		tvExpires = (TextView)dialogView.findViewById(R.id.expiresDateTextView);
		tvDone = (TextView)dialogView.findViewById(R.id.doneDateTextView);
		tvOwner = (TextView)dialogView.findViewById(R.id.ownerTextView);
		
		// When customers are disabled their views are never looked up, so tvCustomer,
		// bClearCustomer and rlCustomer stay null, which is why their listeners are guarded below.
		if(!isTaskFieldCustomerEnabled)
		{
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.customerLayout));
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.customerTitle));
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.customerDelimiter));
			tvCustomer = null;
		}
		else
		{
			tvCustomer = (TextView)dialogView.findViewById(R.id.customerTextView);
			bClearCustomer = (ImageView)dialogView.findViewById(R.id.clearCustomerButton);
			rlCustomer =  (RelativeLayout)dialogView.findViewById(R.id.customerLayout);
		}
		
		tvAlertTime = (TextView)dialogView.findViewById(R.id.alertTimeTextView);
		bClear = (ImageView)dialogView.findViewById(R.id.clearOwnerButton);
		bDone = (ImageView)dialogView.findViewById(R.id.changeDoneDateButton);
		rlOwner =  (RelativeLayout)dialogView.findViewById(R.id.ownerLayout);
				
		rb = (RatingBar)dialogView.findViewById(R.id.difficultyRatingBar);
		if(!isTaskFieldPriorityEnabled)
		{
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyScrollView));
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyTitle));
			llTaskEditDialog.removeView(dialogView.findViewById(R.id.difficultyDelimiter));
			rb = null;
		}
		
		// Reloads the dates and also the alert time, which setTask does not copy.
		if (task!=null)
		{
			dateCreated = task.getDateCreated();
			dateExpires = task.getDateExpires();
			dateDone = task.getDateDone();
			alertTime = task.getAlertTime();
		}		
		
		OnClickListener ownerListener = new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Copies typed content, comment and rating into the task first, because fillFields
				// later rewrites etContent and etComment from the task; without this step the
				// typing would be lost when the picker returns.
				applyData();
				
		    	HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment();
		    	hsDialog.setHumans(allHumans);		    	
		    	hsDialog.setDialogListener(new DialogListener()
				{
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						HumanSelectionDialogFragment fragm;
		    			try 
		    			{
		    				fragm = (HumanSelectionDialogFragment)dialog;
		    		    } 
		    			catch (ClassCastException e) 
		    		    {
		    		        // Re-thrown with a message naming the expected type, since the
		    		        // listener can only read the picked id from a
		    		        // HumanSelectionDialogFragment.
		    		        throw new ClassCastException("DialogFragment must inherite HumanSelectionDialogFragment");
		    		    }
		    			// Only the field changes here; the task gets the new owner on the next
		    			// applyData, for example when Save is pressed.
		    			ownerId = fragm.getHumanId(); 
		    			
		    			fillFields();
					}

					@Override
					public void onDialogNegativeClick(
							DialogFragment dialog) {
					}
				});
		    	
		    	hsDialog.show(getFragmentManager(), "human_selection_dialog");		
			}
		};
		
		tvOwner.setOnClickListener(ownerListener);
		rlOwner.setOnClickListener(ownerListener);
		
		if(isTaskFieldCustomerEnabled)//проверяем перед присвоением листенеров
		{
			OnClickListener customerListener = new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					applyData();					
					
			    	HumanSelectionDialogFragment hsDialog = new HumanSelectionDialogFragment();
			    	// Same picker as for owners, switched to customer mode and given the customer
			    	// list.
			    	hsDialog.setType(HumanSelectionDialogFragment.TYPE_CUSTOMER);
			    	hsDialog.setHumans(allCustomers);
			    	hsDialog.setDialogListener(new DialogListener()
					{
						@Override
						public void onDialogPositiveClick(
								DialogFragment dialog) {
							
							HumanSelectionDialogFragment fragm;
			    			try 
			    			{
			    				fragm = (HumanSelectionDialogFragment)dialog;
			    		    } 
			    			catch (ClassCastException e) 
			    		    {
			    		        throw new ClassCastException("Customer selection: DialogFragment must inherite HumanSelectionDialogFragment");
			    		    }
			    			customerId = fragm.getHumanId(); 
			    			
			    			fillFields();
						}
	
						@Override
						public void onDialogNegativeClick(
								DialogFragment dialog) {
						}
					});
			    	
			    	hsDialog.show(getFragmentManager(), "customer_selection_dialog");		
					
				}
				
			};
			
			tvCustomer.setOnClickListener(customerListener);
			rlCustomer.setOnClickListener(customerListener);
		}//isTaskFieldCustomerEnabled
		
		OnClickListener alertTimeListener =  new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				applyData();
				AlertTimePickerDialogFragment atDialog =  new AlertTimePickerDialogFragment();
				// The picker starts from the current offset, so reopening it shows the last
				// choice.
				atDialog.setAlertTime(alertTime);
				atDialog.setDialogListener(new DialogListener()
				{
					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						AlertTimePickerDialogFragment fragm;
		    			try 
		    			{
		    				fragm = (AlertTimePickerDialogFragment)dialog;
		    		    } 
		    			catch (ClassCastException e) 
		    		    {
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
		
		tvAlertTime.setOnClickListener(alertTimeListener);
		TextView tvAlertTimeTitle = (TextView)dialogView.findViewById(R.id.alertTimeTitle);
		tvAlertTimeTitle.setOnClickListener(alertTimeListener);
		
		if(isTaskFieldCreatedEnabled)// Проверяем перед присвоением листенеров
		{
			OnClickListener createdListener = new OnClickListener()
			{
	
				@Override
				public void onClick(View v) {
					
					applyData();
					DateTimePickerDialogFragment dtpDialog =  new DateTimePickerDialogFragment();
			    	// Starts from the task's stored created date, or from now when there is no
			    	// task; the result is only kept when a task exists.
			    	dtpDialog.setDate( task!=null?task.getDateCreated():new Date());
			    	dtpDialog.setDialogListener(new DialogListener()
					{
	
						@Override
						public void onDialogPositiveClick(DialogFragment dialog) {
							if(task!=null)
							{
								DateTimePickerDialogFragment fragm;
				    			try 
				    			{
				    				fragm = (DateTimePickerDialogFragment)dialog;
				    		    } 
				    			catch (ClassCastException e) 
				    		    {
				    		        throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
				    		    }
				    								
				    			Date d = fragm.getDate();
				    			// A null result from the picker leaves the previous date in place.
				    			if (d!=null)
				    			{
				    				dateCreated = d;
				    				fillFields();
				    			}
							}
							
						}
	
						@Override
						public void onDialogNegativeClick(DialogFragment dialog) {
						}
					});		    	    	
			    	
			    	dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");	
					
				}
				
			};
			
			tvCreated.setOnClickListener(createdListener);
			
			TextView tvCreatedTitle = (TextView) dialogView.findViewById(R.id.createdTitle);
			tvCreatedTitle.setOnClickListener(createdListener);
		}//isTaskFieldCreatedEnabled		
    		    	
		OnClickListener expiresListener = new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				applyData();
				DateTimePickerDialogFragment dtpDialog =  new DateTimePickerDialogFragment();
		    	// Reads the expiry date from the task rather than the working field; both match
		    	// after the applyData call above.
		    	dtpDialog.setDate( task!=null?task.getDateExpires():new Date());
		    	dtpDialog.setDialogListener(new DialogListener()
				{

					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						if(task!=null)
						{
							DateTimePickerDialogFragment fragm;
			    			try 
			    			{
			    				fragm = (DateTimePickerDialogFragment)dialog;
			    		    } 
			    			catch (ClassCastException e) 
			    		    {
			    		        throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
			    		    }
			    								
			    			Date d = fragm.getDate();
			    			if (d!=null)
			    			{
			    				dateExpires = d;
			    				fillFields();
			    			}
						}
					}

					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
					}
					
				});		    	
		    	
		    	dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");	
				
			}
			
		};
		
		tvExpires.setOnClickListener(expiresListener);
		TextView tvExpiresTitle = (TextView)dialogView.findViewById(R.id.expiresTitle);
		tvExpiresTitle.setOnClickListener(expiresListener);
		

		bDone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				applyData();
				DateTimePickerDialogFragment dtpDialog =  new DateTimePickerDialogFragment();
		    	// Starts from the current done date, or from now when it is unset.
		    	dtpDialog.setDate(dateDone==null?new Date():dateDone);
		    	dtpDialog.setDialogListener(new DialogListener()
				{

					@Override
					public void onDialogPositiveClick(DialogFragment dialog) {
						if(task!=null)
						{
							DateTimePickerDialogFragment fragm;
			    			try 
			    			{
			    				fragm = (DateTimePickerDialogFragment)dialog;
			    		    } 
			    			catch (ClassCastException e) 
			    		    {
			    		        throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
			    		    }
			    								
			    			Date d = fragm.getDate();
			    			if (d!=null)
			    			{
			    				dateDone = d;
			    				fillFields();
			    			}
						}
					}

					@Override
					public void onDialogNegativeClick(DialogFragment dialog) {
					}					
				});		    	    	
		    	dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");					
			}
			
		});			
		
		bClear.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) {
				applyData();				
				// Resetting to -1 makes fillFields show the owner as R.string.you.
				ownerId = -1;
				fillFields();				
			}
			
		});
		
		if(isTaskFieldCustomerEnabled)//проверяем перед присвоением листенеров
		{
			bClearCustomer.setOnClickListener(new OnClickListener()
			{
	
				@Override
				public void onClick(View v) {
					applyData();				
					// Resetting to -1 makes fillFields show the customer as R.string.none.
					customerId = -1;
					fillFields();				
				}
				
			});
		}//isTaskFieldCustomerEnabled
		
		OnClickListener doneClickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
				applyData();
				
				// A click on the checkbox toggles it before this listener runs; clicks on the date
				// text or title do not, so the box is toggled here to bring both paths to the same
				// state.
				if(view.getId()!=cbDone.getId()) cbDone.toggle();//если кликнули на дату то проставится и галка
				
                if (cbDone.isChecked())
                {
        		    // A date picker opens only for an existing task, preset to the current time
        		    // rather than to an older done date.
        		    if(task!=null)
        		    {
        		    	DateTimePickerDialogFragment dtpDialog =  new DateTimePickerDialogFragment();
            			dtpDialog.setDate(new Date());
            	    	dtpDialog.setDialogListener(new DialogListener()
            			{
            				@Override
            				public void onDialogPositiveClick(DialogFragment dialog) {
            					if(task!=null)
            				    {
            						DateTimePickerDialogFragment fragm;
            	    				try 
            	    				{
            	    					fragm = (DateTimePickerDialogFragment)dialog;
            	    			    } 
            	    				catch (ClassCastException e) 
            	    			    {
            	    			        throw new ClassCastException("DialogFragment must inherite DateTimePickerDialogFragment");
            	    			    }
            	    									
            	    				Date d = fragm.getDate();
            	    				if (d!=null)
            	    				{
            	    					dateDone = d;
            	    					fillFields();
            	    				}
            					}
            				}

            				@Override
            				public void onDialogNegativeClick(DialogFragment dialog) {	
            					// Cancelling the picker unchecks the box again, so it goes back to
            					// matching the unset dateDone.
            					cbDone.setChecked(false);
            				}
            			});		    	    	
            			    	
            			dtpDialog.show(getFragmentManager(), "datetime_picker_dialog");
        		    }
                }//if cbDone.isChecked()
                else{
                	// Unchecking clears the done date at once, without a picker.
                	dateDone = null;
                	fillFields();
                }
			}
		};
		
		cbDone.setOnClickListener(doneClickListener);
		tvDone.setOnClickListener(doneClickListener);
		TextView tvDoneTitle = (TextView) dialogView.findViewById(R.id.doneTitle);
		tvDoneTitle.setOnClickListener(doneClickListener);
		
		cbAlarmNeeded.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				applyData();
				// applyData runs first and so writes the previous flag; the new value reaches the
				// task on the next applyData, such as when Save is pressed.
				alarmNeeded = cbAlarmNeeded.isChecked();
			}
			
		});		
		
	    // Initial render; with no task this leaves every view as the layout defines it.
	    fillFields();
		
	    builder.setView(dialogView)
	    // Add action buttons
	           .setMessage(R.string.task_editor_message)
	           .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   if (task==null)
	            	   {
	            		   Date defExpires =  new Date();
	            		   // 86,400,000 ms is 24 hours, so a new task by default expires one day
	            		   // after it is created.
	            		   defExpires.setTime(defExpires.getTime()+86400000);
	            		   task = new Task(-1,-1,new Date(),defExpires,null,"","",0,-1,0,false);
	            		   // applyData() copies the dates from the fields, so they take the new task's.
	            		   dateCreated = task.getDateCreated();
	            		   dateExpires = defExpires;
	            	   }
	            	   // For an existing task this copies every edited value; for a new one it
	            	   // also applies any owner, customer or alert time picked before Save.
	            	   applyData();
	            	   if(listener!=null) listener.onDialogPositiveClick(TaskEditDialogFragment.this);
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   // User cancelled the dialog
	            	   if(listener!=null) listener.onDialogNegativeClick(TaskEditDialogFragment.this);
	               }
	           });	      
	           

	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	
	public void setDialogListener(DialogListener _listener)
	{
		listener = _listener;
	}
	
	/**
	 * Copies the dates and the owner and customer ids; the alert time and alarm flag are read
	 * later in onCreateDialog. Called before the dialog is built, fillFields changes nothing,
	 * because every view reference is still null.
	 */
	public void setTask(Task _task)
	{
		task = _task;		
		if(task!=null)
		{
			dateCreated = task.getDateCreated();
			dateExpires = task.getDateExpires();
			dateDone =  task.getDateDone();
			ownerId = task.getOwner();
			customerId = task.getCustomerId();
		}
		
		fillFields();
	}
	
	/**
	 * Stored as given; while null, fillFields leaves the owner text unchanged.
	 */
	public void setHumans(ArrayList<Human> humans)
	{
		allHumans = humans;
	}
	

	public void setCustomers(ArrayList<Human> customers)
	{
		allCustomers = customers;
	}	
	
	
	/**
	 * After Save this is either the task passed to setTask, now updated, or the one Save just
	 * built.
	 */
	public Task getTask()
	{
		return task;
	}
	
	/**
	 * Does nothing without a task. Every view is null-checked, because fields can be removed by
	 * settings or not yet created.
	 */
	public void fillFields()
	{
		if(task!=null)
		{
		    if (etContent != null) etContent.setText(task.getContent());
		    if (etComment != null) etComment.setText(task.getComment());
		    
		    if (cbDone != null){
		    	boolean checked = cbDone.isChecked();
		    	// The exclusive-or is true only when the box and the date disagree; for example, a
		    	// set dateDone with an unchecked box makes the box checked.
		    	if (((dateDone!=null) ^ checked))
		    	{
		    		cbDone.setChecked(dateDone!=null);
		    	}
		    }

		    if (cbAlarmNeeded != null){
		    	cbAlarmNeeded.setChecked(task.isAlarmNeeded());
		    }
		    
			// Day-month-year with a 24-hour clock, in the device's default locale.
			SimpleDateFormat df =  new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
			if(tvCreated!=null) {				
				String s = (dateCreated!=null)?df.format(dateCreated):getString(R.string.none);
				tvCreated.setText(s);
			}
			if(tvExpires!=null){
				String s = (dateExpires!=null)?df.format(dateExpires):getString(R.string.none);
				tvExpires.setText(s);
			}
			if(tvDone!=null){
				String s = (dateDone!=null)?df.format(dateDone):getString(R.string.none);
				tvDone.setText(s);
			}
			// The owner is shown as surname, name and last name joined by spaces; the customer
			// text below uses Human.toString().
			if(tvOwner!=null && allHumans!=null)
			{
				if (ownerId>=0)
				{
					Human hum = findHumanById(allHumans, ownerId);
					if (hum!=null)
					{
						tvOwner.setText(hum.getSurname()+" "+hum.getName()+" "+hum.getLastname());
					}
					else{
						tvOwner.setText(getString(R.string.none));
					}
				}
				else
				{
					tvOwner.setText(getString(R.string.you));
				}
			}
			
			if(tvCustomer!=null && allCustomers!=null)
			{
				if (customerId>=0)
				{
					Human hum = findHumanById(allCustomers, customerId);
					if (hum!=null)
					{
						tvCustomer.setText(hum.toString());
					}
					else{
						tvCustomer.setText(getString(R.string.none));
					}
				}
				else
				{
					tvCustomer.setText(getString(R.string.none));
				}
			}			
			
			if(tvAlertTime!=null){
				if(alertTime == 0){	
					tvAlertTime.setText(getString(R.string.none));
				} else {
					
					// Splits the offset into whole days, hours and minutes. For example,
					// 90,060,000 ms gives 1 day; the remainder of 3,660,000 gives 1 hour;
					// 90,060,000 mod 3,600,000 = 60,000 gives 1 minute.
					int days = (int)(alertTime/86400000);
					int hours = (int)(alertTime%86400000)/3600000;
					int minutes = (int)(alertTime%3600000)/60000;
					
					
					tvAlertTime.setText(" "+days+" "+getString(R.string.days_short)+
							" "+hours+" "+getString(R.string.hours_short)+
							" "+minutes+" "+getString(R.string.minutes_short));
				}
			}
			
			if (rb!=null)
			{
				rb.setRating(task.getDifficulty());
			}
		}
	}
	
	/**
	 * Linear scan that returns the first Human with the given id, or null when none matches; the
	 * list must not be null, which fillFields checks before calling.
	 */
	private Human findHumanById(ArrayList<Human> where, long id)
	{
		Human result = null;
		for(Human hum:where)
		{
			if (hum.getId()==id) 
			{
				result = hum;
				break;
			}
		}
		return result;
	}
	
	/**
	 * With a task set this needs onCreateDialog to have run, since etContent is used without a
	 * null check; without a task it does nothing.
	 */
	public void applyData()
	{
		if(task!=null)
		{
			task.setContent(etContent.getText().toString());
			if(etComment!=null) task.setComment(etComment.getText().toString());
			
			task.setDateCreated(dateCreated);
			task.setDateExpires(dateExpires);
			task.setDateDone(dateDone);
			task.setOwner(ownerId);
			task.setAlertTime(alertTime);
			
			// The cast drops any fraction, so a rating of 2.5 is stored as 2; a hidden rating bar
			// leaves the task's difficulty unchanged.
			if(rb!=null) task.setDifficulty((int)rb.getRating());
			task.setCustomer(customerId);
			task.setAlarmNeeded(alarmNeeded);
		}		
	}	
}
