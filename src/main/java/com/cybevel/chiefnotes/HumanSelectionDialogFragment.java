/*
 * Shows a list of people in a dialog and lets the user pick one, as an owner or as a customer
 * depending on the type. The caller calls setHumans, setType and setDialogListener before the
 * dialog is shown, because onCreateDialog builds the adapter and the message from those fields. On
 * OK, the checked row's id goes into humanId and the listener is told, so the caller then reads
 * getHumanId.
 */
package com.cybevel.chiefnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.cybevel.chiefnotesfree.R;

import java.util.ArrayList;

public class HumanSelectionDialogFragment extends DialogFragment {
	
    /**
     * The type only chooses the prompt text; the list and the result are handled the same way for
     * both types.
     */
    public final static int TYPE_EMPLOYEE = 0;
    public final static int TYPE_CUSTOMER = 1;
    
	View dialogView;
    ListView lvHumans;
    DialogListener listener;
    ArrayList<Human> humans;
    /**
     * -1 means no person was picked; it keeps its last value if OK is pressed with no row checked.
     */
    long humanId = -1;
    private int type = TYPE_EMPLOYEE;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.select_human_dialog, null);
        
        lvHumans = (ListView) dialogView.findViewById(R.id.selectHumanListView);
        
        // humans must already be set through setHumans, since the adapter wraps that list as it is
        // when the dialog is built.
        HumanSimpleArrayAdapter aa = new HumanSimpleArrayAdapter(getActivity(), R.layout.human_list_item, humans);
        lvHumans.setAdapter(aa);
        int messageId = R.string.select_owner_message; 
        // Any type other than the two constants keeps the owner message set just above.
        switch (type) {
                case TYPE_EMPLOYEE:
                	messageId = R.string.select_owner_message;
                    break;
                case TYPE_CUSTOMER:
                	messageId = R.string.select_customer_message;
                    break;
        }
        builder.setView(dialogView).setMessage(messageId)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // A position below 0 means no row is checked, so neither humanId nor the
                	   // listener is touched in that case.
                	   int ind = lvHumans.getCheckedItemPosition();
                	   if (ind >= 0) {
                		   HumanSimpleArrayAdapter aa = (HumanSimpleArrayAdapter) lvHumans.getAdapter();
                		   Human selhum = aa.getItem(ind);
                		   if (selhum != null) {
                			   humanId = selhum.getId();
                		   } else {
                			   humanId = -1;
                		   }
                		   if (listener != null) {
                			   listener.onDialogPositiveClick(HumanSelectionDialogFragment.this);
                		   }
                	   }
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Cancel only closes the dialog, and the listener's negative callback is never
                   // called from here.
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        
        return builder.create();
    }
    
    public void setDialogListener(DialogListener _listener) {
    	listener = _listener;
    }
    
    public void setHumans(ArrayList<Human> _humans) {
    	humans = _humans;
    }
    
    public void setType(int _type) {
    	type = _type;
    }
    
    public long getHumanId() {
    	return humanId;
    }
}
