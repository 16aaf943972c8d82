// Stand-in for Amazon Device Messaging's ADMMessageReceiver: the app's receiver for ADM's
// REGISTRATION and RECEIVE intents; it hands each to the job handler where one is registered, else
// to the legacy handler service.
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
        if (jobServiceClass != null) {
            try {
                ((ADMMessageHandlerJobBase) jobServiceClass.getConstructor().newInstance()).onHandleWork(context, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create " + jobServiceClass, e);
            }
        } else {
            context.startService(new Intent(intent).setClass(context, handlerClass));
        }
    }
}
