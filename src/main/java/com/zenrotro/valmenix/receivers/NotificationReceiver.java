/*
 * Stops AvrcpService whenever it is broadcast; AvrcpService uses it as its notification's close
 * action.
 */
package com.zenrotro.valmenix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrotro.valmenix.services.AvrcpService;

public class NotificationReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, AvrcpService.class));
    }
}
