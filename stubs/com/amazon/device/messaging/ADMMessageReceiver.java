// Stand-in for Amazon Device Messaging's ADMMessageReceiver: the app's receiver for ADM intents.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handlerClass;
    private Class<?> jobServiceClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    public void registerJobServiceClass(Class<?> jobServiceClass, int jobId) {
        this.jobServiceClass = jobServiceClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
