// Stand-in for Amazon's in-app purchasing PurchasingService: keeps the registered listener; there
// is no store behind it, so the app stays unpaid.
package com.amazon.device.iap;

import android.content.Context;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** The listener registered last, or null. */
    public static PurchasingListener getListener() {
        return listener;
    }
}
