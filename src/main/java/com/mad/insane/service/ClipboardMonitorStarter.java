/*
 * Starts InstaService whenever this receiver gets any broadcast it is registered for; the intent's
 * action is not checked.
 */
package com.mad.insane.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClipboardMonitorStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //starting clipboard monitoring service
        context.startService(new Intent(context, InstaService.class));
    }
}
