/*
 * Builds a vertical block of rows for a list of MetaDataElement objects: a title TextView at child
 * index 0, then one row per element in list order. The editable flag, fixed at construction,
 * decides whether rows are EditMetaData boxes or read-only, clickable ViewMetaData labels. The
 * layout keeps the caller's list itself, so addField appends to it, and applyData writes edited
 * text back into its elements in place. fillFields does the reverse and reloads every row from its
 * element. Read-only rows open the dialer for phone types, or an e-mail chooser whose body can
 * list the owner's undone tasks from the dbAdapter.
 */
package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cybevel.chiefnotes.Human.MetaDataElement;
import com.cybevel.chiefnotesfree.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MetaDataLayout extends LinearLayout{
    /**
     * Edit box bound to one element. Its text is copied in from the element by init and written
     * back only when applyData is called, so typing alone never changes the element.
     */
    static class EditMetaData extends EditText{
        private MetaDataElement metaDataElement;
        
        public EditMetaData(Context context, MetaDataElement _metaDataElement) {
            super(context);
            metaDataElement = _metaDataElement;
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            init();
        }

        /**
         * Overwrites whatever the box shows with the element's string value. For types outside the
         * listed cases the text is left unchanged. This runs from the constructor and again from
         * MetaDataLayout.fillFields.
         */
        public void init () {
            // element types that carry a string value
            switch (metaDataElement.getType()) {
            case Human.DATATYPE_MOBILE_TEL:
            case Human.DATATYPE_HOME_TEL:
            case Human.DATATYPE_WORK_TEL:
            case Human.DATATYPE_HOME_EMAIL:
            case Human.DATATYPE_WORK_EMAIL:
            case Human.DATATYPE_HOME_FAX:
            case Human.DATATYPE_WORK_FAX:
            case Human.DATATYPE_HOME_ADDRESS:
            case Human.DATATYPE_WORK_ADDRESS:
            case Human.DATATYPE_FUNCTION:
            case Human.DATATYPE_RANK:
                setText(metaDataElement.getStrValue());
                break;
            }
        }
        
        /**
         * Mirror of init over the same eleven types. The two case lists must stay in step, or a
         * type would be shown but never saved, or saved but never shown.
         */
        public void applyData () {
            switch (metaDataElement.getType()) {
            case Human.DATATYPE_MOBILE_TEL:
            case Human.DATATYPE_HOME_TEL:
            case Human.DATATYPE_WORK_TEL:
            case Human.DATATYPE_HOME_EMAIL:
            case Human.DATATYPE_WORK_EMAIL:
            case Human.DATATYPE_HOME_FAX:
            case Human.DATATYPE_WORK_FAX:
            case Human.DATATYPE_HOME_ADDRESS:
            case Human.DATATYPE_WORK_ADDRESS:
            case Human.DATATYPE_FUNCTION:
            case Human.DATATYPE_RANK:
                metaDataElement.setStrValue(getText().toString());
                break;
            }            
        }
    }
    
    /**
     * Read-only row that acts on its value when tapped. Owner and dbAdapter are held only so the
     * e-mail popup can list the owner's undone tasks.
     */
    static class ViewMetaData extends TextView implements OnClickListener{
        MetaDataElement metaDataElement;
        Human owner;
        TasksDBAdapter dbAdapter;
        Context context;
        
        public ViewMetaData(Context _context, MetaDataElement _metaDataElement, Human _owner, TasksDBAdapter _dbAdapter) {
            super(_context);
            context = _context;
            owner = _owner;
            dbAdapter = _dbAdapter;
            metaDataElement = _metaDataElement;
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Ten dp above and below, converted to pixels by Utils.dpToPx, give each row a larger
            // tap target. setTextSize(float) takes scaled pixels.
            setPadding(0, Utils.dpToPx(context, 10), 0, Utils.dpToPx(context, 10));
            setTextSize(20);
            // The row is its own listener, and onClick dispatches on the element type.
            setOnClickListener(this);
            init();
        }

        /**
         * Same type list as EditMetaData.init, so a read-only row shows exactly what an editable
         * row would.
         */
        public void init () {
            switch (metaDataElement.getType()) {
            case Human.DATATYPE_MOBILE_TEL:
            case Human.DATATYPE_HOME_TEL:
            case Human.DATATYPE_WORK_TEL:
            case Human.DATATYPE_HOME_EMAIL:
            case Human.DATATYPE_WORK_EMAIL:
            case Human.DATATYPE_HOME_FAX:
            case Human.DATATYPE_WORK_FAX:
            case Human.DATATYPE_HOME_ADDRESS:
            case Human.DATATYPE_WORK_ADDRESS:
            case Human.DATATYPE_FUNCTION:
            case Human.DATATYPE_RANK:
                setText(metaDataElement.getStrValue());
                break;
            }
        }

        @Override
        public void onClick(View v) {
            // types 1-3 open the dialer, types 4-5 offer the e-mail popup
            switch (metaDataElement.getType()) {
            case Human.DATATYPE_MOBILE_TEL:
            case Human.DATATYPE_HOME_TEL:
            case Human.DATATYPE_WORK_TEL:
                // The raw value is appended to "tel:", and ACTION_DIAL only opens the dialer with
                // it filled in. Fax, address, function and rank rows fall through the switch, so
                // tapping them does nothing.
                Uri telURI = Uri.parse("tel:"+metaDataElement.getStrValue());
                context.startActivity(new Intent(Intent.ACTION_DIAL, telURI));
                break;
            case Human.DATATYPE_HOME_EMAIL:
            case Human.DATATYPE_WORK_EMAIL:
                showEmailPopup();
                break;
            }            
        }


        /**
         * Two items, id 1 for a plain e-mail and id 2 for an e-mail listing tasks. Both build the
         * same ACTION_SEND intent with the element's value as the only recipient and differ only
         * in the body text.
         */
        private void showEmailPopup() {
            PopupMenu pm = new PopupMenu(context, this);
            
            Menu m = pm.getMenu();
            m.add(1, 1, 0, R.string.send_email);
            m.add(1, 2, 0, R.string.send_tasks_to_email);
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    String[] addresses = { metaDataElement.getStrValue() };
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
                    StringBuffer text = new StringBuffer();
                    // The body is filled only for item 2 and only when a dbAdapter was supplied.
                    // Otherwise EXTRA_TEXT is an empty string.
                    if (item.getItemId() == 2 && dbAdapter != null) {
                        ArrayList<Task> tasks = dbAdapter.getUndoneTasksForHuman(owner);
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                        for (Task t: tasks) {
                            // Each task adds one line of the form "content (<expires label>
                            // dd-MM-yyyy HH:mm)" ending in a newline, with the date formatted in
                            // the device's default locale.
                            text.append (t.getContent()).append(" (").append(context.getString(R.string.expires)).
                            append(" ").append(df.format(t.getDateExpires())).append(")\n");
                        }
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text.toString());
                    // A chooser titled "E-Mail" lets the user pick which app receives the intent.
                    context.startActivity(Intent.createChooser(emailIntent, "E-Mail"));
                    
                    return false;
                }
            });
            pm.show();
        }
    }

    /**
     * The very list passed to the constructor, not a copy. addField appends to it and getData
     * returns it, so row i+1 always pairs with element i.
     */
    private  ArrayList<MetaDataElement> metaData;
    private int titleResource;
    private Context context;
    private boolean editable = true;
    private Human owner;
    private TasksDBAdapter dbAdapter;
    
    public MetaDataLayout (Context _context, int _titleResource, Human  _owner,  ArrayList<MetaDataElement> _metaData, 
            boolean _editable, TasksDBAdapter _dbAdapter) {
        super(_context);
        metaData = _metaData;
        context = _context;
        titleResource = _titleResource;
        editable = _editable;
        owner = _owner;
        dbAdapter = _dbAdapter;
        
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The vertical orientation and the call order matter: initTitle must run first so the
        // title is child 0, because applyData and fillFields start their loops at index 1.
        setOrientation(VERTICAL);
        initTitle();
        initContent();        
    }
    
    /**
     * Convenience form that builds editable rows with no dbAdapter.
     */
    public MetaDataLayout (Context _context, int _titleResource, Human owner, ArrayList<MetaDataElement> _metaData) {
        this(_context, _titleResource, owner, _metaData, true, null);
    }
    
    /**
     * Pushes the text of every EditMetaData row into its element, skipping the title and any
     * ViewMetaData rows. With only the title present (count 1) nothing happens. Callers must run
     * this before getData if they want the edits to be included.
     */
    public void applyData() {
        int viewCount = getChildCount();
        if (viewCount > 1) {
            for (int i=1; i< viewCount;i++) {
                View nextChild = getChildAt(i);
                if (nextChild instanceof EditMetaData) {
                    EditMetaData nextElement = (EditMetaData)nextChild;
                    nextElement.applyData();
                }
            }
        }
    }
    
    public ArrayList<MetaDataElement> getData() {
        return metaData;
    }
    
    /**
     * Reloads every row from its element, which discards any unsaved typing in edit rows.
     */
    public void fillFields() {
        int viewCount = getChildCount();
        if (viewCount > 1) {
            for (int i=1; i< viewCount;i++) {
                View nextChild = getChildAt(i);
                if (nextChild instanceof EditMetaData) {
                    EditMetaData nextElement = (EditMetaData)nextChild;
                    nextElement.init();
                } else if (nextChild instanceof ViewMetaData) {
                    ViewMetaData nextElement = (ViewMetaData)nextChild;
                    nextElement.init();
                }
            }
        }        
    }
    
    /**
     * Creates an empty element of the given type and adds its row, then appends the element to
     * metaData. This keeps the rows and the list in the same order.
     */
    public void addField (int type) {
        Human.MetaDataElement el = new Human.MetaDataElement(type);
        if (editable) { 
            EditMetaData etElement = new EditMetaData(context, el);
            addView(etElement);
        } else {
            ViewMetaData etElement = new ViewMetaData(context, el, owner, dbAdapter);
            addView(etElement);
        }
        metaData.add(el);
    }
    
    /**
     * One row per existing element, with the row kind chosen by editable exactly as addField
     * chooses it.
     */
    private void initContent() {
        for(MetaDataElement el:metaData) {
            if (editable) { 
                EditMetaData etElement = new EditMetaData(context, el);
                addView(etElement);
            } else {
                ViewMetaData etElement = new ViewMetaData(context, el, owner, dbAdapter);
                addView(etElement);
            }
        }
    }
    
    private void initTitle () {
        TextView tvTitle = new TextView(context);
        tvTitle.setText(context.getString(titleResource));
        // These padding values are raw pixels, unlike the dp-converted padding of ViewMetaData.
        tvTitle.setPadding(5, 10, 0, 3);
        addView(tvTitle);
    }
}
