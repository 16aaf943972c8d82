// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only the member the
// project reads, the activity the engine runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** Set by UnityPlayerActivity when it is created, as the engine does. */
    public static Activity currentActivity;
}
