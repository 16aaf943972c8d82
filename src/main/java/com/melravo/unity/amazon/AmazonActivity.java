/*
 * Registers the shared Amazon in-app purchasing listener with this activity when it is created,
 * after the composite base class has run its own setup.
 */
package com.melravo.unity.amazon;

import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.melravo.unity.plugincomposition.CompositeActivity;
import com.melravo.unity.purchasing.amazon.AmazonPurchasingListener;

public class AmazonActivity extends CompositeActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchasingService.registerListener(this, AmazonPurchasingListener.getInstance());
    }
}
