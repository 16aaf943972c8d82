/*
 * Drives the in-app browser end to end under Robolectric: the game's activity starts
 * BrowserActivity, which hands over a BrowserDialog whose WebView, close button and listeners are
 * then exercised through shadows. startBrowser opens every test except the recreation one, and its
 * steps must run in order: set the proxy listener, start the activity from the game, build
 * BrowserActivity from the recorded intent, then initialize and show the dialog. All listeners
 * write into one event queue, so tests can assert both what was heard and in what order.
 */
package com.melravo.unity.browser

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.melravo.unity.browser.clients.JavaScriptEventInterface
import com.melravo.unity.browser.listeners.BrowserProxyListener
import com.melravo.unity.browser.listeners.CloseBrowserListener
import com.melravo.unity.browser.listeners.JavaScriptEventListener
import com.melravo.unity.browser.listeners.JavaScriptExecutionListener
import com.melravo.unity.browser.listeners.JavaScriptListener
import com.melravo.unity.browser.listeners.JsObjectFrameListener
import com.melravo.unity.browser.listeners.PageNavigationListener
import com.melravo.unity.browser.models.Rectangle
import com.melravo.unity.browser.models.Size
import com.melravo.unity.plugincomposition.CompositeActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * JUnit creates a new instance for each test, so this queue starts empty every time.
     */
    private val events = LinkedBlockingQueue<String>()

    /** Unity's part: start the browser from the game's activity, then initialize and show the dialog. */
    private fun startBrowser(): BrowserDialog {
        val unityActivity = Robolectric.buildActivity(CompositeActivity::class.java).setup().get()
        // The proxy listener is set on BrowserActivity itself, so it must be in place before that
        // activity is built.
        BrowserActivity.setBrowserProxyListener(BrowserProxyListener { events += "started" })
        BrowserActivity.startBrowserActivity(unityActivity)
        // Building BrowserActivity from the intent the game activity started is what fires the
        // proxy listener, as the next assertion checks.
        Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(unityActivity).nextStartedActivity).setup()
        assertEquals("started", events.poll())
        // initializeBrowserDialog comes before showBrowser; the dialog is only reachable through
        // this static getter.
        val dialog = BrowserActivity.getBrowserDialog().apply { initializeBrowserDialog(); showBrowser() }
        shadowOf(Looper.getMainLooper()).idle() // attaches the dialog's window
        return dialog
    }

    /**
     * requireViewById throws when the id is missing, so a layout change fails these tests at the
     * lookup.
     */
    private val BrowserDialog.webView get() = requireViewById<WebView>(R.id.webViewBrowserDialog)
    private val BrowserDialog.closeButton get() = requireViewById<ImageView>(R.id.imageViewCloseBrowserDialog)

    /**
     * A blank square of the given side, PNG-encoded; the side is the only value read back later, 7
     * from a file and 9 from the server.
     */
    private fun png(size: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Does not assert; callers check the condition themselves after the 10 s budget.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun opensPagesAndTheCloseButtonClosesDialogAndActivityUnlessVetoed() {
        val dialog = startBrowser()
        assertTrue(dialog.isShowing)

        // setInitialUrl takes effect here because the WebView has no URL yet.
        dialog.setInitialUrl("https://first.test/")
        assertEquals("https://first.test/", dialog.url)
        dialog.openUrl("https://second.test/")
        dialog.setInitialUrl("https://ignored.test/") // only while the WebView has no URL yet
        assertEquals("https://second.test/", dialog.url)
        val html = "<p style=\"color:#ff0000\">100% Grün</p>"
        dialog.loadHtml(html)
        // loadHtml sends the markup Base64-encoded; decoding the last load data must give back the
        // exact string, percent sign and umlaut included.
        assertEquals(html, String(Base64.decode(shadowOf(dialog.webView).lastLoadData.data, Base64.DEFAULT)))

        // onClosingBrowser's return value decides whether a close goes ahead; it records "closing"
        // either way.
        var mayClose = false
        dialog.setCloseBrowserListener(object : CloseBrowserListener {
            override fun onClosingBrowser() = mayClose.also { events += "closing" }
            override fun onBrowserClosed() { events += "closed" }
        })
        // Vetoed click: "closing" is recorded but the dialog stays open and onBrowserClosed is not
        // called.
        dialog.closeButton.performClick()
        assertTrue(dialog.isShowing)
        mayClose = true
        dialog.closeButton.performClick()
        // Idles the main looper so work left queued by the allowed close has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(BrowserActivity.Instance.isFinishing)
        assertEquals(listOf("closing", "closing", "closed"), events.toList())
    }

    @Test
    fun aBrowserThatTheSystemRecreatesWithoutTheGameFinishes() {
        // A null proxy listener stands for a BrowserActivity created without the game; create
        // alone must already finish it.
        BrowserActivity.setBrowserProxyListener(null)
        assertTrue(Robolectric.buildActivity(BrowserActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun javaScriptRunsAndItsListenersHearThePage() {
        val dialog = startBrowser()
        val shadowWebView = shadowOf(dialog.webView)
        val execution = object : JavaScriptExecutionListener {
            override fun onExecuted() { events += "executed" }
            override fun onError(error: String) { events += "error $error" }
        }

        dialog.executeJavaScript("foo()", execution)
        // The script is wrapped so that an exception becomes a string result beginning with 'JS
        // Error: ' instead of escaping.
        assertEquals("try{foo();}catch(e){'JS Error: '+e;}", shadowWebView.lastEvaluatedJavascript)
        // A plain result such as "2" counts as success; the quoted 'JS Error:' string goes to
        // onError with its quotes kept.
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals("executed", events.poll(5, TimeUnit.SECONDS))
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("\"JS Error: ReferenceError\"")
        assertEquals("error \"JS Error: ReferenceError\"", events.poll(5, TimeUnit.SECONDS))

        dialog.setPageBackgroundColor("#00FF00")
        // A valid colour produces a script setting background-color to the given value.
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("\"background-color\", \"#00FF00\""))
        dialog.setPageBackgroundColor("green!") // not a colour: no script runs
        // The last evaluated script is still the green one, proving the invalid colour ran
        // nothing.
        assertTrue(shadowWebView.lastEvaluatedJavascript.contains("#00FF00"))

        // The listener's interface is registered on the WebView under the given object name, and
        // postMessage from the page reaches it.
        dialog.setJavaScriptEventListener(JavaScriptEventListener { events += "event $it" }, "GameObject")
        (shadowWebView.getJavascriptInterface("GameObject") as JavaScriptEventInterface).postMessage("hello")
        dialog.setJavaScriptListener(JavaScriptListener { url, message -> events += "alert $url $message" })
        var confirmed = false
        val result = JsResult(object : JsResult.ResultReceiver {
            override fun onJsResultComplete(result: JsResult) { confirmed = true }
        })
        // onJsAlert returns true and completes the JsResult, so the page's alert is answered as
        // well as reported.
        assertTrue(shadowWebView.webChromeClient.onJsAlert(dialog.webView, "https://page.test/", "hi", result))
        assertTrue(confirmed)
        assertEquals(listOf("event hello", "alert https://page.test/ hi"), events.toList())
    }

    @Test
    fun navigationEventsReachTheListeners() {
        val dialog = startBrowser()
        dialog.setPageNavigationListener(object : PageNavigationListener {
            override fun onPageStarted(url: String) = true.also { events += "started $url" }
            override fun onPageFinished(url: String) { events += "finished $url" }
            override fun onPageError(url: String, error: String) { events += "error $url $error" }
        })
        dialog.setJsObjectFrameListener(JsObjectFrameListener { events += "frame $it" })
        // Makes the shadow WebView call the client's page-started and page-finished callbacks for
        // each load.
        shadowOf(dialog.webView).performSuccessfulPageLoadClientCallbacks()

        // Expected sequence for one load: started, finished, then the frame listener with the same
        // URL.
        dialog.openUrl("https://page.test/")
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("DEPRECATION")
        shadowOf(dialog.webView).webViewClient.onReceivedError(dialog.webView, -2, "offline", "https://gone.test/")

        assertEquals(
            listOf("started https://page.test/", "finished https://page.test/", "frame https://page.test/", "error https://gone.test/ offline"),
            events.toList()
        )
    }

    @Test
    fun closeButtonDimBoundsAndColoursChangeTheViews() {
        val dialog = startBrowser()
        val button = dialog.closeButton

        dialog.setCloseButtonColorRgb(1, 2, 3)
        // Both colour setters apply a SRC_ATOP filter, so the button's shape keeps its alpha while
        // its colour is replaced.
        assertEquals(PorterDuffColorFilter(Color.rgb(1, 2, 3), PorterDuff.Mode.SRC_ATOP), button.colorFilter)
        dialog.setCloseButtonColorHex("#FF0000")
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), button.colorFilter)
        dialog.setCloseButtonDrawable(android.R.drawable.ic_delete)
        // The shadow drawable records which resource it was created from.
        assertEquals(android.R.drawable.ic_delete, shadowOf(button.drawable).createdFromResId)
        dialog.setCloseButtonSize(Size(30, 40))
        // Size values go straight into the layout params as width and height, with no conversion.
        assertEquals(30 to 40, button.layoutParams.width to button.layoutParams.height)
        dialog.hideCloseButton()
        assertEquals(View.GONE, button.visibility)
        dialog.showCloseButton()
        assertEquals(View.VISIBLE, button.visibility)

        val file = File.createTempFile("close", ".png").apply { writeBytes(png(7)); deleteOnExit() }
        // Asserted without idling, so the local file is decoded synchronously.
        dialog.setCloseButtonImageFromLocalStorage(file.path)
        assertEquals(7, (button.drawable as BitmapDrawable).bitmap.width)

        // Port 0 lets the system pick a free port; server.address.port reads it back for the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/close.png") { exchange ->
            val body = png(9)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            dialog.setCloseButtonImageFromUrl("http://127.0.0.1:${server.address.port}/close.png")
            // The download finishes later, so the looper is idled until the 9-pixel bitmap
            // replaces the 7-pixel one.
            idleUntil { (button.drawable as BitmapDrawable).bitmap.width == 9 }
            assertEquals(9, (button.drawable as BitmapDrawable).bitmap.width)
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0)
        }

        dialog.setDim(0.5f)
        // Dim 0.5 becomes a black root background with alpha 127: 0.5 × 255 = 127.5, truncated.
        assertEquals(Color.argb(127, 0, 0, 0), (dialog.requireViewById<View>(R.id.relativeLayoutRootBrowserDialog).background as ColorDrawable).color)
        // Rectangle(10, 20, 300, 200) maps to left margin, top margin, width and height of the
        // WebView.
        dialog.setBounds(Rectangle(10, 20, 300, 200))
        val params = dialog.webView.layoutParams as RelativeLayout.LayoutParams
        assertEquals(listOf(10, 20, 300, 200), listOf(params.leftMargin, params.topMargin, params.width, params.height))

        dialog.setActivationBackgroundColor("#112233")
        // An unparsable colour is ignored: both the stored string and the WebView background keep
        // the earlier value.
        dialog.setActivationBackgroundColor("nope") // not a colour: nothing changes
        assertEquals("#112233", dialog.activationBackgroundColor)
        assertEquals(Color.parseColor("#112233"), shadowOf(dialog.webView).backgroundColor)
    }

    @Test
    fun fileInputGetsTheChosenFilesOrAnEmptyAnswerOnCancel() {
        val dialog = startBrowser()
        // Stub parameters for a single image pick; createIntent is supplied but the picker checked
        // below uses ACTION_OPEN_DOCUMENT.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }

        /** The page's file input, then the user's answer in the document picker. */
        fun choose(resultCode: Int, result: Intent?): List<Array<Uri>> {
            val answers = mutableListOf<Array<Uri>>()
            // The receiver adds whatever array it is given, so an answer shows up as one entry in
            // answers.
            shadowOf(dialog.webView).webChromeClient.onShowFileChooser(dialog.webView, { answers += it }, params)
            val chooserIntent = shadowOf(BrowserActivity.Instance).nextStartedActivity
            val chooser = Robolectric.buildActivity(InvisibleFileChooserActivity::class.java, chooserIntent).setup().get()
            val picker = shadowOf(chooser).nextStartedActivity
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(chooser).receiveResult(picker, resultCode, result)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(chooser.isFinishing)
            return answers
        }

        val picked = Uri.parse("content://documents/photo.png")
        val first = choose(Activity.RESULT_OK, Intent().setData(picked))
        val cancelled = choose(Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(picked), first.single()) // single: the first receiver is gone by the second answer
        // A cancelled pick answers with an empty array rather than no answer at all.
        assertEquals(0, cancelled.single().size)
    }
}
