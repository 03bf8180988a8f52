/*
 * After the device finishes booting, this calls AlarmController.startAlarm to set the app's alarms
 * again; other broadcast actions are ignored.
 */
package com.cybevel.chiefnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context _context, Intent _intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(_intent.getAction())) {
            AlarmController.startAlarm(_context);
        }
    }
}
