package com.melravo.unity.plugincomposition;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A plug-in's share of the activity lifecycle; CompositeActivityObserver loads the implementations
 * named in the manifest and calls each after the activity has handled the callback itself.
 */
public interface IActivityObserver {

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
