/*
 * Stand-in for the GCM client library's receiver: hands GCM's broadcasts (a registration, a push
 * message) to the app's service, <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
