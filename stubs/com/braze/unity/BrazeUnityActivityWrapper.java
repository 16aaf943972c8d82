// Stand-in for Braze's Unity bridge (the Unity plug-in is not served): sessions and the content
// cards screen go to the real Braze SDK; the in-app message calls have no Unity side to reach.
package com.braze.unity;

import android.app.Activity;
import android.content.Intent;

import com.braze.Braze;

public class BrazeUnityActivityWrapper {

    public void onCreateCalled(Activity activity) {
    }

    public void onStartCalled(Activity activity) {
        Braze.getInstance(activity).openSession(activity);
    }

    public void onResumeCalled(Activity activity) {
    }

    public void onPauseCalled(Activity activity) {
    }

    public void onStopCalled(Activity activity) {
        Braze.getInstance(activity).closeSession(activity);
    }

    public void onNewIntentCalled(Intent intent, Activity activity) {
    }

    public void onNewUnityInAppMessageManagerAction(int actionEnumValue) {
    }

    public void setInAppMessageListener() {
    }

    public void launchContentCardsActivity(Activity activity) {
        // by name: the activity's class needs androidx.fragment, which only its own screen loads
        activity.startActivity(new Intent().setClassName(activity, "com.braze.ui.activities.ContentCardsActivity"));
    }
}
