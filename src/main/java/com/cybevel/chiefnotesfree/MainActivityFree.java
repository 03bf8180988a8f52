/*
 * Starts the shared main activity with the global paid flag cleared first.
 */
package com.cybevel.chiefnotesfree;

import android.os.Bundle;

import com.cybevel.chiefnotes.Utils;

public class MainActivityFree extends com.cybevel.chiefnotes.MainActivity {
    protected void onCreate( Bundle savedInstanceState ) {
        // Cleared before super.onCreate, so the flag already holds false while the base setup
        // runs.
        Utils.isPaid = false;
        super.onCreate( savedInstanceState );
    }
}
