/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves.
 * Google's push servers are not rebuilt: a registration id is made on the device and handed to the
 * app's service through GCMBroadcastReceiver, as GCM would deliver it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /** The registration id of this device, or "" when it has none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Registers the device: the new id reaches the app's GCMIntentService.onRegistered. */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString("regId", regId).commit();
        deliver(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra("registration_id", regId));
    }

    /** Unregisters the device: the old id reaches the app's GCMIntentService.onUnregistered. */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().clear().commit();
        deliver(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra("unregistered", regId));
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    static void deliver(Context context, Intent intent) {
        context.sendBroadcast(intent.addCategory(context.getPackageName()).setPackage(context.getPackageName()));
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
