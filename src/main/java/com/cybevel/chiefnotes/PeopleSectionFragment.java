/*
 * Shows people with their tasks as an expandable list, each group a HumanTaskPair, with buttons to
 * add, edit and delete a person. The content list is given to HumanArrayAdapter, and every change
 * edits content and then calls notifyDataSetChanged; the adapter's selected group, set on a group
 * click, picks the person for edit and delete. Add and edit open a HumanEditDialogFragment with
 * this fragment as listener, and onDialogPositiveClick writes the result to the database.
 * initContent and setDBAdapter both reload content from the database adapter.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class PeopleSectionFragment extends TabFragment implements DialogListener {
	ArrayList<HumanTaskPair>	content = null;
	HumanEditDialogFragment humanEditDialog = null;
	
	private ExpandableListView lv = null;
	private HumanArrayAdapter aa = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.people, null);
        
        lv = (ExpandableListView) v.findViewById(R.id.myListView);
        
        // A group click toggles expansion itself and also marks the group as selected; returning
        // true tells the list the click is handled, so its own expand handling does not run as
        // well.
        lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
              public boolean onGroupClick(ExpandableListView parent, View v,
            		int groupPosition, long id) {
            	if(parent.isGroupExpanded(groupPosition)) 
            		parent.collapseGroup(groupPosition);
            	else
            		parent.expandGroup(groupPosition);
            	((HumanArrayAdapter) parent.getExpandableListAdapter()).setSelectedGroup(groupPosition);
                return true;
              }
            });
        
        ImageView addButton = (ImageView) v.findViewById(R.id.addButton);
        ImageView editButton = (ImageView) v.findViewById(R.id.editButton);
        ImageView deleteButton = (ImageView) v.findViewById(R.id.deleteButton);
        
        initContent();
        
        addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without Utils.isPaid, adding is allowed only while fewer than five people are
				// listed; with five or more a toast is shown instead.
				if(Utils.isPaid || (!Utils.isPaid && content.size()<5)) {
					humanEditDialog = new HumanEditDialogFragment();
					humanEditDialog.setHuman(new Human());
					humanEditDialog.setDialogListener(PeopleSectionFragment.this);
					humanEditDialog.show(getFragmentManager(), "human_edit_dialog");
					
				} else {
					Resources res = getActivity().getResources();
			        Toast toast = Toast.makeText(getActivity(), 
			        		res.getString(R.string.free_version_toast), 
							Toast.LENGTH_SHORT);
			        toast.show();
				}
				
			}
		});
        
        editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int ind =  aa.getSelectedGroup();
				// Acts only when a group is selected (index not negative) and the list is not
				// empty.
				if (ind >= 0 && aa.getGroupCount() != 0) {
					Human selhum = ((HumanTaskPair) aa.getGroup(ind)).getHuman();
			        if(selhum != null) {
			        	humanEditDialog = new HumanEditDialogFragment();
						humanEditDialog.setHuman(selhum);
						humanEditDialog.setDialogListener(PeopleSectionFragment.this);
						
						humanEditDialog.show(getFragmentManager(), "human_edit_dialog");
			        }	
				}
			}
		});
        
        deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final int ind =  aa.getSelectedGroup();
				if (ind >= 0 && aa.getGroupCount() != 0) {
					final Human selhum = ((HumanTaskPair) aa.getGroup(ind)).getHuman();
			        if(selhum != null) {
			        	new AlertDialog.Builder(getActivity())
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(R.string.delete_human)
				        .setMessage(R.string.human_delete_confirm_message)
				        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	// The person goes from the database and from content at the
				            	// captured index, then the selection is reset to -1, since the old
				            	// index would now point at the next person.
				            	dbAdapter.removeHuman(selhum);
								content.remove(ind);
								aa.setSelectedGroup(-1);
								
								aa.notifyDataSetChanged();
				            }
				        })
				        .setNegativeButton(R.string.no, null)
				        .show();
			        }	
				}
			}
		});
        
        return v;
    }
	
	@Override
	public void setDBAdapter(TasksDBAdapter dba) {
		super.setDBAdapter(dba);
		// When the view exists, content is cleared and refilled in place, keeping the same list
		// object that initContent handed to the adapter.
		if(content!=null && aa!=null) {
			content.clear();
			content.addAll(dbAdapter.getHumanTaskPairs());
			aa.setDBAdapter(dba);
			aa.notifyDataSetChanged();
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		try {
			HumanEditDialogFragment fragm = (HumanEditDialogFragment) dialog;
			Human h = fragm.getHuman();
			if(h != null) {
				// A negative id marks a person not stored yet. The new pair goes to the top of the
				// list with an empty task list, and the selection moves down with its person.
				if(h.getId()<0) {
					content.add(0, new HumanTaskPair(h, new ArrayList<Task>()));
					if(aa.getSelectedGroup() >= 0) aa.setSelectedGroup(aa.getSelectedGroup() + 1);
					dbAdapter.insertHuman(h);
				}
				else
					dbAdapter.updateHuman(h);
				
				aa.notifyDataSetChanged();
			}	
		} catch(ClassCastException e) {
			// A dialog of another type is reported as a ClassCastException with a clearer message.
			throw new ClassCastException("DialogFragment must inherite HumanEditDialogFragment");
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) { }
	
	private void initContent() {
		// Without an activity nothing is built; without a database adapter the list starts empty.
		// A new adapter is made on each call, so refresh rebuilds the whole list from the
		// database.
		if(getActivity() != null) {
			if(dbAdapter != null)
				content = dbAdapter.getHumanTaskPairs();
			else
				content = new ArrayList<HumanTaskPair>();
			
			aa = new HumanArrayAdapter(getActivity(), content, dbAdapter, this);
			
			if(lv != null)
				lv.setAdapter(aa);
			
			aa.notifyDataSetChanged();
		}
	}

	@Override
	public void refresh() {
		initContent();
	}
}
