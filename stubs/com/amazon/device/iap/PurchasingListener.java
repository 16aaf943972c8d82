// Stand-in for Amazon's in-app purchasing PurchasingListener (Amazon's store is not served here):
// the type PurchasingService takes; the store stand-in sends it nothing, as nothing is ever bought.
package com.amazon.device.iap;

public interface PurchasingListener {
}
