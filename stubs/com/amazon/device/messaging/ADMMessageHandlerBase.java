// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: the legacy service that gets
// registration results and messages.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
