/*
 * Activity observer that acts only on new intents: a non-null intent is handed, together with the
 * activity, to the AppsFlyer library's deep-linking handler. All other lifecycle and permission
 * callbacks have empty bodies, so registering this observer has no effect on them.
 */
package com.melravo.unity.appsflyer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.melravo.unity.plugincomposition.IActivityObserver;

public class AppsFlyerFixActivityObserver implements IActivityObserver {
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // A null intent is skipped rather than passed on to the library.
        if (intent != null) {
            AppsFlyerLib.getInstance().performOnDeepLinking(intent, activity);
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }
}
