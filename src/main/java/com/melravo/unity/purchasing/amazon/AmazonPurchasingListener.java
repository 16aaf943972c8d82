/*
 * Eager singleton: the one listener is created when the class loads, the private constructor
 * prevents any other, and getInstance always returns that same object.
 */
package com.melravo.unity.purchasing.amazon;

import com.amazon.device.iap.PurchasingListener;

/**
 * The one listener AmazonActivity registers with Amazon's PurchasingService.
 */
public class AmazonPurchasingListener implements PurchasingListener {

    private static final AmazonPurchasingListener instance = new AmazonPurchasingListener();

    private AmazonPurchasingListener() {
    }

    public static AmazonPurchasingListener getInstance() {
        return instance;
    }
}
