// Stand-in for Amazon Device Messaging's ADM client (a device service, not rebuilt here).
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    /** The registration id of this install, or null before registration. */
    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
    }

    public void startUnregister() {
    }
}
