/*
 * Base for tab pages that share a database adapter given through setDBAdapter and redraw on
 * refresh.
 */
package com.cybevel.chiefnotes;

import android.support.v4.app.Fragment;

public abstract class TabFragment extends Fragment {
	protected TasksDBAdapter dbAdapter = null;
	
	public void setDBAdapter(TasksDBAdapter dba) {
		dbAdapter = dba;
	}
	public abstract void refresh();
}
