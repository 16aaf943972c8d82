/*
 * Sends two kinds of WebView page events outside the WebView. JavaScript alerts go to the
 * JavaScriptListener Unity set, if there is one. A page's file input starts
 * InvisibleFileChooserActivity, and a one-shot receiver listens for that activity's response
 * broadcast and answers the page. The receiver is registered on the application context before the
 * activity is started, and it unregisters itself when the first response arrives.
 */
package com.melravo.unity.browser.clients;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melravo.unity.browser.InvisibleFileChooserActivity;
import com.melravo.unity.browser.listeners.JavaScriptListener;

import java.util.ArrayList;

public class CustomWebChromeClient extends WebChromeClient {
    private static final String TAG = "CustomWebChromeClient";
    private static final String FILE_CHOOSE_RESPONSE_ACTION = "com.melravo.unity.browser.FILE_CHOOSE_RESPONSE_ACTION";
    /**
     * Stays null until setJavaScriptListener is called, and setting it back to null gives alerts
     * to the WebView again.
     */
    private JavaScriptListener javaScriptListener = null;

    public void setJavaScriptListener(JavaScriptListener javaScriptListener) {
        this.javaScriptListener = javaScriptListener;
    }

    // Without a listener the WebView handles the alert itself.
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.i(TAG, "onJsAlert, url: " + url + "; message: " + message);
        if (javaScriptListener == null) {
            return super.onJsAlert(view, url, message, result);
        }
        javaScriptListener.onJsAlert(url, message);
        // Confirming the result lets the page's alert() call return. Returning true tells the
        // WebView the alert was handled, so it shows no dialog of its own.
        result.confirm();
        return true;
    }

    /**
     * A page's file input: InvisibleFileChooserActivity picks the files and broadcasts them (an
     * empty list on cancel), and the broadcast answers the page.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.i(TAG, "onShowFileChooser get called");
        Context context = webView.getContext();
        // The receiver is registered on the application context rather than on the WebView's
        // context, and it must be unregistered on that same context, which onReceive does.
        Context appContext = context.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The receiver removes itself before it answers, so a later response broadcast
                // cannot call this filePathCallback a second time.
                appContext.unregisterReceiver(this);
                ArrayList<Uri> filesChosen = intent.getParcelableArrayListExtra("fileChooseResponseKey");
                // Passing toArray a zero-length array makes it allocate an array of the list's
                // size. For example, a list of two URIs gives a Uri[] of length 2.
                filePathCallback.onReceiveValue(filesChosen.toArray(new Uri[0]));
            }
        };
        IntentFilter filter = new IntentFilter(FILE_CHOOSE_RESPONSE_ACTION);
        // The broadcast is sent to this package only, so the receiver needs no export.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        // createIntent() turns the page's file chooser parameters into an intent, and the
        // invisible activity gets it as an extra to launch.
        context.startActivity(new Intent(context, InvisibleFileChooserActivity.class)
                .putExtra("fileChooserIntent", fileChooserParams.createIntent()));
        // Returning true claims the request, so the WebView waits for filePathCallback to be
        // answered.
        return true;
    }
}
