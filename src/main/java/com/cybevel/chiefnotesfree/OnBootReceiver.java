package com.cybevel.chiefnotesfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Приёмник, получающий сигнал о загрузке и включающий
 * собственный будильник
 */
public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context _context, Intent _intent) {
		// Only BOOT_COMPLETED starts the alarm; other actions are ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(_intent.getAction())) {
			AlarmController.startAlarm(_context);
		}
	}

}
