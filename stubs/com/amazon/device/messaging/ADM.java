// Stand-in for Amazon Device Messaging's ADM client (a device service, not rebuilt here): it
// registers this install itself and, as the device service does, later delivers the result to the
// app's ADM receiver as a REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.amazon.device.messaging";
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    /** The registration id of this install, or null before registration. */
    public String getRegistrationId() {
        return preferences().getString(EXTRA_REGISTRATION_ID, null);
    }

    /** Registration completes on the main thread, after the caller has returned. */
    public void startRegister() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String registrationId = UUID.randomUUID().toString();
            preferences().edit().putString(EXTRA_REGISTRATION_ID, registrationId).apply();
            deliver(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
        });
    }

    public void startUnregister() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String registrationId = getRegistrationId();
            if (registrationId == null) return;
            preferences().edit().remove(EXTRA_REGISTRATION_ID).apply();
            deliver(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, registrationId));
        });
    }

    private void deliver(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
