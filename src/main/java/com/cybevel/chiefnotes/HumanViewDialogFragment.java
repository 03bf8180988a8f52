/*
 * Shows one person read-only: the full name, the note and one section for each kind of metadata
 * the person has. setHuman may be called before or after the views exist, because fillFields
 * writes only to views that are already inflated, and onCreateDialog calls it again once they are.
 * Each call to fillFields rebuilds the metadata sections, so setting a new person replaces the old
 * sections instead of adding to them.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class HumanViewDialogFragment extends DialogFragment {
	Human human = null;
	LinearLayout dialogView;
	TextView tvFIO;
	TextView tvNote;
    View contentView;
    TasksDBAdapter dbAdapter = null;
    
    /**
     * Maps each metadata type to the section built for it; a later fill replaces the entry for the
     * same type.
     */
    Hashtable<Integer, MetaDataLayout> metaLayoutsTable;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	metaLayoutsTable = new Hashtable<Integer, MetaDataLayout>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        contentView = getActivity().getLayoutInflater().inflate(R.layout.view_human_dialog, null);
        dialogView = (LinearLayout)contentView.findViewById(R.id.llHumanView);
        tvFIO = (TextView)contentView.findViewById(R.id.fioView);
        tvNote = (TextView)contentView.findViewById(R.id.noteTextView);
        
        fillFields();
        
        builder.setView(contentView).setMessage(R.string.human_viewer_message)
               .setPositiveButton(R.string.ok, null);
        return builder.create();
    }
    
    public void setHuman(Human _human) {
    	human = _human;
    	fillFields();
    }
    
    public void setDBAdapter(TasksDBAdapter _dbAdapter) {
    	dbAdapter = _dbAdapter;
    }
    
    void fillFields() {
    	if (human != null) {
	    	if (tvFIO != null) {
	    		tvFIO.setText(human.toString());
	    	}
	    	if (tvNote != null) {
	    		tvNote.setText(human.getNote());
	    	}
	    	if (dialogView != null) {
	    		// clean layout from meta data elements
	    		if (dialogView.getChildCount() > 8) {
	    			// The layout's first 8 children are fixed; any child past them was added by an
	    			// earlier fill. With 11 children, for example, the 3 from index 8 on are
	    			// removed before new sections are added.
	    			dialogView.removeViews(8, dialogView.getChildCount() - 8);
	    		}
	    		if (metaLayoutsTable == null) {
	    			metaLayoutsTable = new Hashtable<Integer, MetaDataLayout>();
	    		}
	    		// Utils.metaTypes and Utils.metaStrings are read with the same index, so the type
	    		// at position i gets the title at position i.
	    		for (int i = 0; i < Utils.metaTypes.length; i++) {
	    			ArrayList<Human.MetaDataElement> elements = human.getMetaData(Utils.metaTypes[i]);
	    			// A type with no element list gets no section at all.
	    			if (elements != null) {
	    				MetaDataLayout mdl = new MetaDataLayout(this.getActivity(), 
	    						Utils.metaStrings[i], human, elements, false, dbAdapter);
	    				metaLayoutsTable.put(Utils.metaTypes[i], mdl);
	    				dialogView.addView(mdl);
	    			}
	    		}
	    	}
    	}
    }
}
