/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves.
 * Google's push servers are not rebuilt: this keeps the registration state on the device only.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("onServer", flag).commit();
    }

    public static void unregister(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
