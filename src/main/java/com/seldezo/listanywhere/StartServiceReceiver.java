/*
 * Starts GetLocationService each time any broadcast reaches this receiver; the incoming intent's
 * action and extras are not read.
 */
package com.seldezo.listanywhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent locationChecker = new Intent(context, GetLocationService.class);
        context.startService(locationChecker );
    }

}
