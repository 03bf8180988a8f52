/*
 * Base for tab pages: subclasses implement refresh and share a TasksDBAdapter set through
 * setDBAdapter.
 */
package com.cybevel.chiefnotesfree;

import android.support.v4.app.Fragment;

public abstract class TabFragment extends Fragment {

	protected TasksDBAdapter dbAdapter = null;

	public abstract void refresh();
	public void setDBAdapter(TasksDBAdapter dba) {
		dbAdapter = dba;
	}

}
