/*
 * Stand-in for the GCM client library's base service: turns GCM's intents into the callbacks the
 * app's GCMIntentService implements.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes each GCM intent to onMessage, onRegistered or onUnregistered by its action or extra,
 * dropping any other; the sender ids are ignored, unlike in the GCM library, which keeps them.
 */
public abstract class GCMBaseIntentService extends IntentService {

    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (intent.hasExtra("registration_id")) {
            onRegistered(this, intent.getStringExtra("registration_id"));
        } else if (intent.hasExtra("unregistered")) {
            onUnregistered(this, intent.getStringExtra("unregistered"));
        }
    }
}
