/*
 * Reads and writes string values in the activity's private SharedPreferences file "solitaire".
 * Each method catches every exception: a failure gives 0, or "" from GetValue, instead of
 * throwing. Exists returns 1 or 0 for presence, and the writers return 1 after their commit.
 */
package net.wellarix.solitaire;

import android.app.Activity;
import android.content.SharedPreferences;

public class PlistProvider {
	
	private static final String PrefsName = "solitaire";
	private Activity _activity;

	public PlistProvider(Activity activity)
	{
		_activity = activity;
	}

	public int Exists(String key)
	{
		try
		{
			SharedPreferences prefs = _activity.getSharedPreferences(PrefsName, Activity.MODE_PRIVATE);
			return prefs.contains(key) ? 1 : 0;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public String GetValue(String key)
	{
		try
		{
			SharedPreferences prefs = _activity.getSharedPreferences(PrefsName, Activity.MODE_PRIVATE);
			// A missing key also yields "", so only Exists can tell it apart from a stored empty
			// string.
			String value = prefs.getString(key, "");
			return value;
		}
		catch(Exception e)
		{
			return "";
		}
	}

	public int SetValue(String key, String value)
	{
		try
		{
			SharedPreferences prefs = _activity.getSharedPreferences(PrefsName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// A null value removes the key, as SharedPreferences treats it.
			editor.putString(key, value);
			// Writes synchronously, so a GetValue call after this returns the new value.
			editor.commit();
			return 1;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public int Remove(String key)
	{
		try
		{
			SharedPreferences prefs = _activity.getSharedPreferences(PrefsName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Removing a key that isn't stored still returns 1.
			editor.remove(key);
			editor.commit();
			return 1;
		}
		catch(Exception e)
		{
			return 0;
		}
	}
}
