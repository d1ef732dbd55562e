package com.seldezo.listanywhere;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The BroadcastLong action sets a single wakeup alarm that fires StartServiceReceiver 11 hours
 * later. Any other action cancels it. Request code 3 keeps this alarm apart from the other
 * schedule receivers.
 */
public class ScheduleReceiverLong extends BroadcastReceiver {
	/**
	 * 11 × 3600 × 1000 = 39600000 ms.
	 */
	private static final long INTERVAL = 39600000; // 11 hours 0 minutes

	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the state of the action and act accordingly
        String action = intent.getAction();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        // pending intent that invokes the startservice
        Intent i = new Intent(context, StartServiceReceiver.class);
        
        // creating pending intent object
        PendingIntent pending = PendingIntent.getBroadcast(context, 3, i, PendingIntent.FLAG_ONE_SHOT);
                        
        if(action.equals("com.seldezo.listanywhere.BroadcastLong"))
        	// Fire once, INTERVAL from now
        	alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, pending);
        else {
        	// Cancel the wakeup
    		alarmManager.cancel(pending);
    		pending.cancel();
        }
	}
}
