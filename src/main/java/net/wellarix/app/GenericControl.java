/*
 * Connects an Android activity to a set of static helper calls. One instance is built with the
 * activity and stored in sGenericControl, and each static method that needs the activity reaches
 * it through that field, returning 0, an empty string or nothing while the field is unset.
 * onCreate must run first. It passes any launch deep link to native code, starts crash reporting
 * unless the opt-out preference exists, stores the OS version and total memory in static fields,
 * and starts the background advertising ID lookup. The other helpers read device state or hand
 * text, mail and SMS content to other apps through intents, returning 1 on success and 0
 * otherwise.
 */
package net.wellarix.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GenericControl implements MurlAddon
{
    /**
     * Implemented in native code; it receives the raw data string of each hierarchical URI that
     * checkIntentForDeepLink accepts, both at startup and for later intents.
     */
    public static native void ResponseDeepLinkUrl(String deepLink);

    /**
     * Holds the most recent instance created with an activity; every static helper except
     * SetCrashlyticsUserId reads the activity through it.
     */
    public static GenericControl sGenericControl;

    /**
     * Static and filled only by onCreate, so they read 0 until then; mTotalMemory stays 0 below
     * JELLY_BEAN or when no ActivityManager is returned.
     */
    private static int     mOsVersion;
    private static long    mTotalMemory;
    /**
     * Stays empty until the background lookup finishes, and also when ad tracking is limited or
     * the lookup fails.
     */
    private        String  mAdvertisingIdentifier = "";
    /**
     * Filled the first time GetVendorIdentifier finds it empty, then reused.
     */
    private        String  mVendorIdentifier = "";

    private MurlActivityBase mActivity;

    private static String mPreferenceCrashlyticsOptOutKey = "preference_crashlytics_opt_out_key";

    /**
     * Leaves mActivity null and does not register the instance; onCreate dereferences mActivity,
     * so only the Activity constructor gives a usable instance.
     */
    public GenericControl() {}

    public GenericControl(Activity activity)
    {
        sGenericControl = this;
        // The cast needs an activity of type MurlActivityBase; any other Activity throws
        // ClassCastException here.
        mActivity = (MurlActivityBase) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MurlLog.log("Murl", "GenericControl::onCreate()");

        // Reset the VM policy so that file:// URIs (mail attachments) can be handed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // The launch intent is checked on every onCreate, so a link that started the app reaches
        // native code before any other setup.
        checkIntentForDeepLink(mActivity.getIntent());

        // The opt-out is read only here, so a change made through SetCrashlyticsOptOut takes
        // effect at the next onCreate.
        final boolean usesCrashlytics = !GetCrashlyticsOptOutInternal();
        if(usesCrashlytics)
        {
            Fabric.with(mActivity, new Crashlytics(), new CrashlyticsNdk());
        }

        mOsVersion = Build.VERSION.SDK_INT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            ActivityManager actManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            // Without an ActivityManager, memInfo keeps its default and the stored total stays 0.
            if(actManager != null) actManager.getMemoryInfo(memInfo);
            mTotalMemory = memInfo.totalMem;
        }
        // Runs after the constructor has set sGenericControl; otherwise the task would return
        // without starting.
        GetAdvertiserIDTask();
    }

    @Override
    public void onStart() {}
    @Override
    public void onStop() {}
    @Override
    public void onRestart() {}
    @Override
    public void onResume() {}
    @Override
    public void onPause() {}
    @Override
    public void onDestroy() {}
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    /**
     * Applies the same deep-link check as onCreate to intents that arrive while the activity
     * already exists.
     */
    public void onNewIntent(Intent intent)
    {
        MurlLog.log("Murl", "GenericControl::onNewIntent()");
        checkIntentForDeepLink(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MurlLog.log("Murl", "GenericControl::onActivityResult()");
    }

    private void checkIntentForDeepLink(Intent intent)
    {
        MurlLog.log("Murl", "GenericControl::checkIntentForDeepLink()");
        Uri deepLink = intent.getData();
        if (deepLink != null && deepLink.isHierarchical())
        {
            ResponseDeepLinkUrl(intent.getDataString());
        }
    }

    static int GetOsVersion()
    {
        return mOsVersion;
    }

    static long[] GetAvailableMemory()
    {
        // Holds the device's total memory in bytes, not the amount currently free.
        long result[] = new long[1];
        result[0] = mTotalMemory;
        return result;
    }

    static int IsNetworkAvailable()
    {
        if(sGenericControl == null) return 0;

        ConnectivityManager connectivityManager = (ConnectivityManager) sGenericControl.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if(connectivityManager != null) activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns 1 only when an active network exists and reports itself connected; a missing
        // service or no active network gives 0.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected()) ? 1 : 0;
    }

    static void GetAdvertiserIDTask()
    {
        if(sGenericControl == null) return;

        // getAdvertisingIdInfo blocks, so it runs in doInBackground; onPostExecute then stores the
        // result on the main thread, and readers see an empty string until then.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                AdvertisingIdClient.Info adInfo = null;
                try
                {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sGenericControl.mActivity.getApplicationContext());
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    e.printStackTrace();
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // A failed lookup leaves adInfo null, and limited ad tracking is treated like
                    // a failure, so both give an empty string.
                    if (adInfo == null || adInfo.isLimitAdTrackingEnabled() || adInfo.getId() == null) return "";
                    return adInfo.getId();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            protected void onPostExecute(final String id)
            {
                MurlLog.log("Murl", "sGenericControl.AdvertiserID: " + id);
                sGenericControl.mAdvertisingIdentifier = id;
            }
        }.execute();
    }

    static String GetAdvertisingIdentifier()
    {
        if(sGenericControl == null) return "";
        return sGenericControl.mAdvertisingIdentifier;
    }

    static String GetVendorIdentifier()
    {
        if(sGenericControl == null) return "";
        // Looks the ANDROID_ID setting up once and keeps the result for later calls.
        if (sGenericControl.mVendorIdentifier.isEmpty()) sGenericControl.mVendorIdentifier = Settings.Secure.getString(sGenericControl.mActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return sGenericControl.mVendorIdentifier;
    }

    static void SuspendApp()
    {
        // Passing true moves the whole task to the background even when this activity is not the
        // root of the task.
        if(sGenericControl != null) sGenericControl.mActivity.moveTaskToBack(true);
    }

    static int IsFacebookAppAvailable()
    {
        if(sGenericControl == null) return 0;
        // getPackageInfo throws NameNotFoundException when the package is absent; that path logs
        // and returns 0.
        final PackageManager packageManager = sGenericControl.mActivity.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.facebook.katana", 0);
            MurlLog.log("Murl", "GenericControl::IsFacebookAppAvailable() true");
            return 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MurlLog.logException("Murl", "GenericControl::IsFacebookAppAvailable() failed", e);
        }
        return 0;
    }

    static int IsFacebookMessengerAvailable()
    {
        if(sGenericControl == null) return 0;
        // Same installed-package probe as IsFacebookAppAvailable, for a different package name.
        final PackageManager packageManager = sGenericControl.mActivity.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.facebook.orca", 0);
            MurlLog.log("Murl", "GenericControl::IsFacebookMessengerAvailable() true");
            return 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MurlLog.logException("Murl", "GenericControl::IsFacebookMessengerAvailable() failed", e);
        }
        return 0;
    }

    static int IsFacebookMessengerLiteAvailable()
    {
        if(sGenericControl == null) return 0;
        // Same installed-package probe, for the package that SendFacebookMessengerLiteMessage
        // targets.
        final PackageManager packageManager = sGenericControl.mActivity.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.facebook.mlite", 0);
            MurlLog.log("Murl", "GenericControl::IsFacebookMessengerLiteAvailable() true");
            return 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MurlLog.logException("Murl", "GenericControl::IsFacebookMessengerLiteAvailable() failed", e);
        }
        return 0;
    }

    static int SendFacebookMessengerLiteMessage(String message)
    {
        if (sGenericControl == null) return 0;

        try
        {
            MurlLog.log("Murl", "GenericControl::SendFacebookMessengerLiteMessage() " + message);
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            // Setting the package sends the share straight to that app with no chooser; if it is
            // not installed, startActivity throws and the method returns 0. A return of 1 means
            // only that the activity was launched.
            shareIntent.setPackage("com.facebook.mlite");
            sGenericControl.mActivity.startActivity(shareIntent);
            return 1;
        }
        catch (Exception e)
        {
            MurlLog.logException("Murl", "GenericControl::SendFacebookMessengerLiteMessage() failed", e);
        }
        return 0;
    }

    static int DoSendMail(String subject, String content, byte attachment[], String attachmentName, String mailAdresses[], String ccMailAdresses[])
    {
        if (sGenericControl == null) return 0;

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The rfc2822 type limits the chooser to mail-capable apps.
        emailIntent.setType("message/rfc2822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailAdresses);
        emailIntent.putExtra(Intent.EXTRA_CC, ccMailAdresses);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // A trailing newline is added to the body only when attachment bytes are given.
        if(attachment.length > 0) content += "\n";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

        MurlActivityBase activity = sGenericControl.mActivity;

        // The file is written only when no file with that name exists yet, so an existing file
        // with the same name is attached unchanged.
        File attachmentFile = new File(activity.getExternalFilesDir(null), attachmentName);
        if (!attachmentFile.exists())
        {
            OutputStream os = null;
            try
            {
                os = new FileOutputStream(attachmentFile);
                os.write(attachment, 0, attachment.length);
            }
            catch (IOException e)
            {
                MurlLog.logException("Murl", "Failed to write asset file: " + attachmentName, e);
            }
            finally
            {
                if (os != null)
                {
                    try { os.close(); } catch (IOException e) {}
                }
            }
        }
        // Existence is checked again, so a failed write sends the mail without an attachment.
        if(attachmentFile.exists())
        {
            Uri uri = Uri.fromFile(attachmentFile);
            MurlLog.log("Murl", "GenericControl::SendEmail() attachment " + uri);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try
        {
            // Returns 1 once the chooser is launched, whether or not the user sends anything.
            activity.startActivity(Intent.createChooser(emailIntent, "Send eMail"));
            return 1;
        }
        catch (Exception e)
        {
            MurlLog.logException("Murl", "GenericControl::SendEmail() failed ", e);
        }
        return 0;
    }

    static int CanSendMessage()
    {
        if(sGenericControl == null) return 0;

        PackageManager pm = sGenericControl.mActivity.getPackageManager();

        // Devices without GSM or CDMA telephony are rejected before any intent is tried.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA))
        {
            MurlLog.log("Murl", "GenericControl::CanSendMessage() false");
            return 0;
        }

        Intent messageIntent;
        messageIntent = new Intent(Intent.ACTION_VIEW);
        // Three intents are tried in turn (VIEW sms:, SENDTO smsto:, VIEW with the mms-sms type),
        // and the first that some activity resolves gives 1.
        messageIntent.setData(Uri.parse("sms:"));
        if (messageIntent.resolveActivity(pm) != null)
        {
            MurlLog.log("Murl", "GenericControl::CanSendMessage('sms') true");
            return 1;
        }

        messageIntent = new Intent(Intent.ACTION_SENDTO);
        messageIntent.setData(Uri.parse("smsto:"));
        if (messageIntent.resolveActivity(pm) != null)
        {
            MurlLog.log("Murl", "GenericControl::CanSendMessage('smsto') true");
            return 1;
        }

        messageIntent = new Intent(Intent.ACTION_VIEW);
        messageIntent.setType("vnd.android-dir/mms-sms");
        if (messageIntent.resolveActivity(pm) != null)
        {
            MurlLog.log("Murl", "GenericControl::CanSendMessage('mms-sms') true");
            return 1;
        }
        return 0;
    }

    static int DoSendMessage(String recipient, String message)
    {
        if(sGenericControl == null) return 0;

        PackageManager pm = sGenericControl.mActivity.getPackageManager();

        // Uses the same three intents in the same order as CanSendMessage but skips the telephony
        // check. The recipient is appended as is, so "12345" gives "sms:12345".
        Intent messageIntent;
        messageIntent = new Intent(Intent.ACTION_VIEW);
        messageIntent.setData(Uri.parse("sms:" + recipient));
        if (messageIntent.resolveActivity(pm) != null)
        {
            messageIntent.putExtra("sms_body", message);
            sGenericControl.mActivity.startActivity(messageIntent);
            return 1;
        }

        messageIntent = new Intent(Intent.ACTION_SENDTO);
        messageIntent.setData(Uri.parse("smsto:" + recipient));
        if (messageIntent.resolveActivity(pm) != null)
        {
            messageIntent.putExtra("sms_body", message);
            sGenericControl.mActivity.startActivity(messageIntent);
            return 1;
        }

        // This last fallback has no data URI, so it carries only the body and not the recipient.
        messageIntent = new Intent(Intent.ACTION_VIEW);
        messageIntent.setType("vnd.android-dir/mms-sms");
        if (messageIntent.resolveActivity(pm) != null)
        {
            messageIntent.putExtra("sms_body", message);
            sGenericControl.mActivity.startActivity(messageIntent);
            return 1;
        }
        return 0;
    }

    static int IsWhatsAppAvailable()
    {
        if(sGenericControl == null) return 0;
        final PackageManager packageManager = sGenericControl.mActivity.getPackageManager();
        try
        {
            packageManager.getPackageInfo("com.whatsapp", 0);
            MurlLog.log("Murl", "GenericControl::IsWhatsAppAvailable() true");
            return 1;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MurlLog.logException("Murl", "GenericControl::IsWhatsAppAvailable() failed", e);
        }
        return 0;
    }

    static int SendWhatsAppMessage(String message)
    {
        if (sGenericControl == null) return 0;

        try
        {
            MurlLog.log("Murl", "GenericControl::SendWhatsAppMessage() " + message);
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
            // Like the other direct share, an absent target app makes startActivity throw, which
            // is logged and returns 0.
            shareIntent.setPackage("com.whatsapp");
            sGenericControl.mActivity.startActivity(shareIntent);
            return 1;
        }
        catch (Exception e)
        {
            MurlLog.logException("Murl", "GenericControl::SendWhatsAppMessage() failed", e);
        }
        return 0;
    }

    static void SetCrashlyticsUserId(String id)
    {
        // Unlike the other helpers, this does not check sGenericControl or the opt-out preference.
        Crashlytics.setUserIdentifier(id);
    }

    static void SetCrashlyticsOptOut(boolean optOut)
    {
        if(sGenericControl == null) return;
        try
        {
            // getPreferences is scoped to the activity class, and GetCrashlyticsOptOutInternal
            // reads the same activity's preferences.
            SharedPreferences.Editor editor = sGenericControl.mActivity.getPreferences(Context.MODE_PRIVATE).edit();
            if(optOut)
            {
                // Only whether the key exists is checked when reading, so the stored value itself
                // does not matter.
                editor.putString(mPreferenceCrashlyticsOptOutKey, "true");
            }
            else
            {
                editor.remove(mPreferenceCrashlyticsOptOutKey);
            }
            // apply writes in the background; the in-memory preferences already show the change to
            // later reads.
            editor.apply();
        }
        catch (Exception e)
        {
            MurlLog.logException("Murl", "GenericControl::SetCrashlyticsOptOut() failed", e);
        }
    }

    static int GetCrashlyticsOptOut()
    {
        if(sGenericControl == null) return 0;
        return (sGenericControl.GetCrashlyticsOptOutInternal()) ? 1 : 0;
    }

    private boolean GetCrashlyticsOptOutInternal()
    {
        try
        {
            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            // Any exception while reading counts as not opted out, so crash reporting starts.
            if(prefs.contains(mPreferenceCrashlyticsOptOutKey)) return true;
        }
        catch (Exception e)
        {
            MurlLog.logException("Murl", "GenericControl::GetCrashlyticsOptOutInternal() failed", e);
        }
        return false;
    }
}
