/*
 * Reports true only when the launching intent's "enable-performance-monitoring" string extra
 * contains "fps"; a missing extra gives false.
 */
package com.wellarix.solitaire;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class SghPerformanceUtils {
	
	public static boolean isFrameRateControllerEnabledByIntent()
	{
		Intent intent = UnityPlayer.currentActivity.getIntent();
		String extra = intent.getStringExtra("enable-performance-monitoring");
		if(extra != null && extra.contains("fps"))
			return true;
		else
			return false;
	}
}
