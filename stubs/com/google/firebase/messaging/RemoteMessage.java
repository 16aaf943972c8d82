// Stand-in for Firebase's RemoteMessage: the data payload of one incoming message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** Every string extra of the delivered intent is one data entry. */
    public RemoteMessage(Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
