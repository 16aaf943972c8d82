/*
 * Full-screen dialog that hosts a WebView with a tintable close button and gives the game control
 * of the browser through IBrowserDialog. BrowserActivity constructs it. initializeBrowserDialog
 * must then inflate the layout and create both WebView clients before any method that touches the
 * views or clients is called, since those fields stay null until then. Listeners are either routed
 * to the two clients or kept here for close events, and JavaScript results come back through
 * listener callbacks on a new thread. Dim, bounds and activation color are kept in fields, so the
 * getters return the last value stored.
 */
package com.melravo.unity.browser;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melravo.unity.browser.clients.CustomWebChromeClient;
import com.melravo.unity.browser.clients.CustomWebViewClient;
import com.melravo.unity.browser.clients.JavaScriptEventInterface;
import com.melravo.unity.browser.interfaces.IBrowserDialog;
import com.melravo.unity.browser.internal.StopNavigationListener;
import com.melravo.unity.browser.listeners.CloseBrowserListener;
import com.melravo.unity.browser.listeners.JavaScriptEventListener;
import com.melravo.unity.browser.listeners.JavaScriptExecutionListener;
import com.melravo.unity.browser.listeners.JavaScriptListener;
import com.melravo.unity.browser.listeners.JsObjectFrameListener;
import com.melravo.unity.browser.listeners.PageNavigationListener;
import com.melravo.unity.browser.models.Rectangle;
import com.melravo.unity.browser.models.Size;
import com.melravo.unity.browser.utils.LoadImageFromUrlAsync;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class BrowserDialog extends Dialog implements IBrowserDialog, StopNavigationListener {
    private static final String TAG = "BrowserDialog";
    /**
     * Request code attached to the storage permission request made in the constructor.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;
    private CustomWebViewClient customWebViewClient;
    private CustomWebChromeClient customWebChromeClient;
    private RelativeLayout relativeLayoutRootBrowserDialog;
    private ImageView imageViewCloseBrowserDialog;
    private WebView webViewBrowser;
    /**
     * True until the first openUrl, which is when the bounds are first applied to the WebView.
     */
    private boolean firstLoad = true;
    /**
     * Updated only after setActivationBackgroundColor has parsed the new value, so it never holds
     * a string that failed to parse.
     */
    private String activationBackgroundColor = "#FFFFFF"; // set white as default
    /**
     * Last value given to setDim, stored as given even when the applied alpha was clamped.
     */
    private float dim = 0.5f;
    /**
     * Zero margins with MATCH_PARENT (-1) width and height, so until setBounds is called the
     * WebView fills its parent once handleScreenSize runs.
     */
    private Rectangle bounds = new Rectangle(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * When null, the close button closes without asking and no closed notification is sent.
     */
    private CloseBrowserListener closeBrowserListener = null;


    /**
     * On API 23 and above it asks for storage read and write access. requestPermissions returns
     * before the user answers, so the logged check shows the grant state at the moment of the
     * call.
     */
    public BrowserDialog(Activity activity) {
        super(activity, R.style.FullScreenTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_STORAGE_PERMISSION);
            boolean permission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "Permission granted" + permission);
        }
    }

    /**
     * Inflates the layout and wires the views and clients; the methods that use the WebView, the
     * close button or either client depend on this having run.
     */
    @Override
    public void initializeBrowserDialog() {
        Log.d(TAG, "------> initializeBrowserDialog");
        setContentView(R.layout.dialog_browser);
        // The back key does not dismiss the dialog; only closeBrowser, reached directly or through
        // the close button, ends it.
        setCancelable(false);

        relativeLayoutRootBrowserDialog = findViewById(R.id.relativeLayoutRootBrowserDialog);

        imageViewCloseBrowserDialog = findViewById(R.id.imageViewCloseBrowserDialog);
        // Clicks go to the listener at the end of the class, which first consults
        // closeBrowserListener.
        imageViewCloseBrowserDialog.setOnClickListener(imageViewCloseBrowserDialogListener);

        // Setup WebView
        webViewBrowser = findViewById(R.id.webViewBrowserDialog);
        customWebChromeClient = new CustomWebChromeClient();
        webViewBrowser.setWebChromeClient(customWebChromeClient);
        // The client receives this dialog, as its StopNavigationListener, along with the WebView.
        customWebViewClient = new CustomWebViewClient(this, webViewBrowser);
        webViewBrowser.setWebViewClient(customWebViewClient);

        // Each session starts with no back history and no cache; passing true also deletes the
        // disk-cached files.
        webViewBrowser.clearCache(true);
        webViewBrowser.clearHistory();
        // JavaScript is required for executeJavaScript, the JavaScript interfaces and
        // setPageBackgroundColor; DOM storage lets pages use localStorage.
        webViewBrowser.getSettings().setJavaScriptEnabled(true);
        webViewBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewBrowser.getSettings().setDomStorageEnabled(true);

        // Hide the navigation bar (sticky immersive), keep the window focusable, transparent background
        Window window = getWindow();
        if (window != null) {
            // Sticky immersive mode hides the navigation bar; a swipe reveals it briefly, and it
            // then hides again.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Clearing FLAG_NOT_FOCUSABLE lets the dialog take input focus, so the soft keyboard
            // can reach web forms.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // With a transparent window background, the root layout color set by setDim shows
            // around the WebView.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    /**
     * html must not be null, since getBytes is called on it; the bytes are UTF-8, matching the
     * charset declared in the MIME type.
     */
    @Override
    public void loadHtml(final String html) {
        // Base64, so that '#' and '%' in the HTML are not read as parts of a data URL.
        webViewBrowser.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    }

    @Override
    public void openUrl(final String url) {
        webViewBrowser.loadUrl(url);
        // Bounds are applied only on the first openUrl; later changes go through setBounds, which
        // reapplies them itself.
        if (firstLoad) {
            handleScreenSize();
            firstLoad = false;
        }
    }

    @Override
    public void setInitialUrl(String url) {
        Log.i(TAG, "setInitialUrl get called, url: " + url);
        // Loads only while the WebView has no URL or a blank one, so a page already loaded is
        // never replaced; before initialization the null check makes this a no-op.
        if (webViewBrowser != null && (webViewBrowser.getUrl() == null || webViewBrowser.getUrl().trim().equals(""))) {
            webViewBrowser.loadUrl(url);
        }
    }

    @Override
    public String getUrl() {
        Log.i(TAG, "getUrl get called");
        // Returns null while nothing has been loaded.
        return webViewBrowser.getUrl();
    }

    @Override
    public void stopCurrentNavigation() {
        Log.i(TAG, "stopCurrentNavigation get called");
        webViewBrowser.stopLoading();
    }

    /**
     * Reached through the StopNavigationListener interface; it has the same effect as
     * stopCurrentNavigation.
     */
    @Override
    public void stopNavigation() {
        Log.i(TAG, "stopNavigation get called");
        stopCurrentNavigation();
    }

    @Override
    public void setCloseButtonColorRgb(int r, int g, int b) {
        Log.i(TAG, "setCloseButtonColorRgb get called, r: " + r + " g: " + g + " b: " + b);
        // Alpha is fixed at 255, and Color.argb packs the components with shifts, so values
        // outside 0–255 are not clamped. Example: (255, 128, 0) gives 0xFFFF8000.
        imageViewCloseBrowserDialog.setColorFilter(Color.argb(255, r, g, b));
    }

    @Override
    public void setCloseButtonColorHex(String colorHex) {
        try {
            Log.i(TAG, "setCloseButtonColorHex get called, colorHex: " + colorHex);
            // parseColor accepts forms such as #RRGGBB and #AARRGGBB; a string it cannot parse
            // throws, the error is printed, and the current tint stays.
            int color = Color.parseColor(colorHex);
            imageViewCloseBrowserDialog.setColorFilter(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCloseButtonDrawable(int drawableId) {
        Log.i(TAG, "setCloseButtonDrawable get called, drawableId: " + drawableId);

        // A fully transparent filter color leaves the pixels unchanged, removing the tint so the
        // drawable shows in its own colors.
        imageViewCloseBrowserDialog.setColorFilter(Color.argb(0, 0, 0, 0));
        imageViewCloseBrowserDialog.setImageResource(drawableId);
    }

    @Override
    public void setCloseBrowserListener(CloseBrowserListener closeBrowserListener) {
        Log.i(TAG, "setCloseBrowserListener get called");
        this.closeBrowserListener = closeBrowserListener;
    }

    @Override
    public void setPageNavigationListener(PageNavigationListener pageNavigationListener) {
        Log.i(TAG, "setPageNavigationListener get called");
        // This and the next setter forward to the web view client, so initializeBrowserDialog must
        // have created it.
        customWebViewClient.setPageNavigationListener(pageNavigationListener);
    }

    @Override
    public void setJsObjectFrameListener(JsObjectFrameListener jsObjectFrameListener) {
        Log.i(TAG, "setJsObjectFrameListener get called");
        customWebViewClient.setJsObjectFrameListener(jsObjectFrameListener);
    }

    @Override
    public void setJavaScriptListener(JavaScriptListener javaScriptListener) {
        Log.i(TAG, "setJavaScriptListener get called");
        customWebChromeClient.setJavaScriptListener(javaScriptListener);
    }

    @Override
    public void setJavaScriptEventListener(JavaScriptEventListener listener, String gameObjectName) {
        Log.i(TAG, "setJavaScriptEventListener get called");
        // The bridge object becomes a page global named after gameObjectName, visible to pages
        // loaded after this call.
        webViewBrowser.addJavascriptInterface(new JavaScriptEventInterface(listener), gameObjectName);
    }

    @Override
    public void addJavaScriptInterface(Object object, String interfaceName) {
        Log.i(TAG, "addJavaScriptInterface get called");
        webViewBrowser.addJavascriptInterface(object, interfaceName);
    }

    @Override
    public void executeJavaScript(String script, JavaScriptExecutionListener javaScriptExecutionListener) {
        Log.i(TAG, "executeJavaScript get called, script: " + script);
        // The wrapper turns a thrown exception into a string result. Example: with foo undefined,
        // the script "foo()" evaluates to "JS Error: ReferenceError: foo is not defined".
        String javaScriptCode = "try{" + script + ";}catch(e){'JS Error: '+e;}";

        webViewBrowser.evaluateJavascript(javaScriptCode, value -> {
            if (javaScriptExecutionListener != null) {
                // The callback runs on a newly started thread, not on the UI thread that delivered
                // the result; with a null listener the result is dropped.
                new Thread() {
                    @Override
                    public void run() {
                        // evaluateJavascript returns the result JSON-encoded, so a string result
                        // begins with a double quote, which the prefix includes. Any other result,
                        // including "null" for undefined, counts as success.
                        if (!value.startsWith("\"JS Error: ")) {
                            Log.i(TAG, "JavaScript executed, script: " + script);
                            javaScriptExecutionListener.onExecuted();
                        } else {
                            Log.e(TAG, "JavaScript execution failed, script: " + script + "; error: " + value);
                            javaScriptExecutionListener.onError(value);
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    public void setWebContentsDebuggingEnabled(Boolean enabled) {
        Log.i(TAG, "setWebContentsDebuggingEnabled get called, enabled: " + enabled);
        // This is a static WebView setting, so it affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    @Override
    public void setActivationBackgroundColor(String hex) {
        try {
            Log.i(TAG, "setActivationBackgroundColor get called, hex: " + hex);
            int color = Color.parseColor(hex);
            webViewBrowser.setBackgroundColor(color);
            activationBackgroundColor = hex;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActivationBackgroundColor() {
        Log.i(TAG, "getActivationBackgroundColor get called");
        return activationBackgroundColor;
    }

    @Override
    public void setPageBackgroundColor(String hex) {
        try {
            Log.i(TAG, "setPageBackgroundColor get called, hex: " + hex);
            // Parsing checks the string before it is pasted into script source; an invalid color
            // throws and no script runs.
            Color.parseColor(hex);
            // Inside executeJavaScript's try block, the "javascript:" prefix parses as a statement
            // label, so the property assignment still runs.
            String javaScriptCode = "javascript:document.body.style.setProperty(\"background-color\", \"" + hex + "\");";
            executeJavaScript(javaScriptCode, null);
        } catch (Exception e) {
            Log.e(TAG, "setPageBackgroundColor error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void setDim(float dim) {
        Log.i(TAG, "setDim get called, dim: " + dim);
        this.dim = dim;

        // Dim becomes the alpha of a black root background: above 1 it is opaque, below 0
        // transparent, and otherwise 255×dim truncated, so 0.5 gives 127. NaN fails both
        // comparisons and truncates to 0, which is transparent.
        if (dim > 1.f) {
            relativeLayoutRootBrowserDialog.setBackgroundColor(Color.argb(255, 0, 0, 0));
        } else if (dim < 0.f) {
            relativeLayoutRootBrowserDialog.setBackgroundColor(Color.argb(0, 0, 0, 0));
        } else {
            int alpha = (int) (255 * dim);
            relativeLayoutRootBrowserDialog.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    @Override
    public float getDim() {
        Log.i(TAG, "getDim get called");
        return dim;
    }

    @Override
    public void setBounds(Rectangle bounds) {
        Log.i(TAG, "setBounds get called, bounds left: " + bounds.getLeft() +
                ", top: " + bounds.getTop() +
                ", width: " + bounds.getWidth() +
                ", height: " + bounds.getHeight());
        // Stores the caller's object itself, which getBounds later returns, and applies the layout
        // at once.
        this.bounds = bounds;
        handleScreenSize();
    }

    @Override
    public Rectangle getBounds() {
        Log.i(TAG, "getBounds get called");
        return bounds;
    }

    @Override
    public void showBrowser() {
        Log.i(TAG, "showBrowser get called");
        // Calls made while the dialog is already showing have no further effect.
        if (!isShowing()) {
            show();
        }
    }

    @Override
    public void closeBrowser() {
        Log.i(TAG, "closeBrowser get called");
        if (isShowing()) {
            Log.i(TAG, "close browser");
            // Dismisses the dialog, then finishes the hosting BrowserActivity through its static
            // Instance; does nothing when the dialog isn't showing.
            cancel();
            BrowserActivity.Instance.finish();
        }
    }

    @Override
    public void clearBrowserView() {
        Log.i(TAG, "clearBrowserView get called");
        // about:blank empties the page but keeps the WebView, its settings and its interfaces for
        // reuse.
        webViewBrowser.loadUrl("about:blank");
    }

    @Override
    public void showCloseButton() {
        Log.i(TAG, "showCloseButton get called");
        imageViewCloseBrowserDialog.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCloseButton() {
        Log.i(TAG, "hideCloseButton get called");
        // GONE also gives up the button's layout space, unlike INVISIBLE.
        imageViewCloseBrowserDialog.setVisibility(View.GONE);
    }

    @Override
    public void setCloseButtonSize(Size size) {
        Log.i(TAG, "setCloseButtonSize get called, size width: " + size.getWidth() + ", height: " + size.getHeight());
        // The width and height are pixels, as LayoutParams uses them; setLayoutParams requests a
        // new layout at the new size.
        ViewGroup.LayoutParams layoutParams = imageViewCloseBrowserDialog.getLayoutParams();
        layoutParams.width = size.getWidth();
        layoutParams.height = size.getHeight();

        imageViewCloseBrowserDialog.setLayoutParams(layoutParams);
    }

    @Override
    public void setCloseButtonImageFromUrl(String url) {
        Log.i(TAG, "setCloseButtonImageFromUrl get called, url: " + url);
        // The loader is given the close-button view and the URL, and this method returns without
        // waiting for the image.
        LoadImageFromUrlAsync loadImageFromUrlAsync = new LoadImageFromUrlAsync(imageViewCloseBrowserDialog);
        loadImageFromUrlAsync.execute(url);
    }

    @Override
    public void setCloseButtonImageFromLocalStorage(String path) {
        Log.i(TAG, "setCloseButtonImageFromLocalStorage get called, dim: " + path);
        Bitmap bitmap;

        try {
            // decodeFile returns null for a missing or undecodable file, and the button then keeps
            // its current image and tint.
            bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            if (bitmap != null) {
                imageViewCloseBrowserDialog.setColorFilter(Color.argb(0, 0, 0, 0));
                imageViewCloseBrowserDialog.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies bounds as margins and size, but only when the WebView has RelativeLayout params;
     * otherwise the bounds are ignored. Example: bounds (10, 20, 800, 600) place the WebView 10 px
     * from the left and 20 px from the top, 800×600 in size.
     */
    private void handleScreenSize() {
        if (webViewBrowser.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) webViewBrowser.getLayoutParams();
            relativeLayoutParams.leftMargin = bounds.getLeft();
            relativeLayoutParams.topMargin = bounds.getTop();
            relativeLayoutParams.width = bounds.getWidth();
            relativeLayoutParams.height = bounds.getHeight();
            webViewBrowser.setLayoutParams(relativeLayoutParams);
        }
    }

    // The listener may veto closing; without a listener the dialog always closes
    private final View.OnClickListener imageViewCloseBrowserDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (closeBrowserListener != null) {
                if (closeBrowserListener.onClosingBrowser()) {
                    closeBrowser();
                }
            } else {
                closeBrowser();
            }
        }
    };

    /**
     * Runs when the dialog's window is removed, such as after the cancel() in closeBrowser; this
     * is where the listener learns that the browser has closed.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (closeBrowserListener != null) {
            closeBrowserListener.onBrowserClosed();
        }
    }
}
