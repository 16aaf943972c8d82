package at.ixrelix.murl;

import android.os.SystemClock;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;

/**
 * <p>
 * This class handles communication between the JAVA and the native part of the
 * Murl framework. It connects native platform handles with their
 * {@link MurlPlatform} counterparts.
 * </p>
 * <p>
 * Each bridge holds a specific set of class paths for JNI.
 * </p>
 * <p>
 * Use {@link MurlPlatform} to manage Murl platforms and engines.
 * </p>
 */
public class MurlJniBridge {

	/**
	 * Class paths used by this JNI bridge. The first one points to the bridge
	 * itself.
	 */
	private String[] classPaths;

	/**
	 * Corresponding java platform of the native platform
	 */
	private MurlPlatform javaPlatform = null;

	/**
	 * Native platform handle
	 */
	private long nativePlatform = 0;

	/**
	 * The following code is used to identify native platforms and connect them
	 * to their java counterparts. We need this map because each native JNI
	 * function can be called with the native platform handle.
	 */
	private static HashMap<Long, MurlPlatform> javaPlatforms = new HashMap<>();
	/**
	 * This map is the inverse of javaPlatforms. The two are changed only together through
	 * AddPlatform and RemovePlatform.
	 */
	private static HashMap<MurlPlatform, Long> nativePlatforms = new HashMap<>();

	/**
	 * The MurlPlatform argument is the Java platform object and the long is the native handle.
	 * Both maps are updated under the class lock so each lookup direction sees the same pairing.
	 * Registering a platform again with a new handle overwrites its handle entry but leaves the
	 * old handle still mapped to it.
	 */
	private static synchronized void AddPlatform(MurlPlatform platform, long nativePlatformHandle)
	{
		javaPlatforms.put(nativePlatformHandle, platform);
		nativePlatforms.put(platform, nativePlatformHandle);
	}

	private static synchronized void RemovePlatform(MurlPlatform platform, long nativePlatformHandle)
	{
		javaPlatforms.remove(nativePlatformHandle);
		nativePlatforms.remove(platform);
	}

	/**
	 * Returns the corresponding java platform for a native handle.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 */
	public static synchronized MurlPlatform GetJavaPlatform(long nativePlatformHandle) {
		// Returns null for a handle that was never registered or was already removed. The static
		// callbacks below dereference the result directly, so native code may call them only
		// between Init and DeInit.
		return javaPlatforms.get(nativePlatformHandle);
	}

	/**
	 * Returns a native platform handle for a java platform.
	 *
	 * @param platform
	 * 			Java platform
	 */
	public static synchronized long GetNativePlatform(MurlPlatform platform) {
		// Only valid for a registered platform. The stored Long is unboxed, so an unknown platform
		// raises NullPointerException instead of returning 0.
		return nativePlatforms.get(platform);
	}

	/**
	 * Initializes a JNI bridge with only its own class path.
	 */
	public MurlJniBridge() {
		this(null);
	}

	/**
	 * Initializes a JNI bridge for the native default platform.
	 */
	public boolean Init(MurlPlatform platform)
	{
		// Set before native creation, so it stays set even when Init returns false.
		javaPlatform = platform;

		// Both constructors set classPaths; the bridge's own class always comes first.
		for(int i = 0; i < classPaths.length; i++)
		{
			MurlLog.log("Murl", "MurlJniBridge::Init(): Using class '" + classPaths[i] + "'");
		}

		// A result of 0 means creation failed. No registration happens then, and every native
		// method expects a nonzero handle from here.
		nativePlatform = CreateNativePlatform(classPaths);
		if(nativePlatform == 0)
			return false;

		// Register only after a nonzero handle exists, so the maps never hold 0.
		AddPlatform(javaPlatform, nativePlatform);

		return true;
	}

	/**
	 * De-initializes the JNI bridge and destroys the native platform.
	 */
	public boolean DeInit()
	{
		// Unregister before destroying, so the handle no longer resolves to this platform once the
		// native side is gone. Removing keys that are absent, such as after a failed Init, leaves
		// the maps unchanged.
		RemovePlatform(javaPlatform, nativePlatform);

		DestroyNativePlatform(nativePlatform);
		// Reset so GetNativePlatform() reports 0 after de-initialization, the same as before Init.
		nativePlatform = 0;

		javaPlatform = null;

		return true;
	}

	/**
	 * Initializes a JNI bridge for a specific set of platform classes.
	 */
	public MurlJniBridge(String[] classPaths) {
		// By default the JNI bridge is part of the class set. Its class path
		// should be the first entry.
		if (classPaths == null) {
			// A null array yields only the bridge entry. An empty array yields the same single
			// entry through the other branch.
			this.classPaths = new String[] { "at/ixrelix/murl/MurlJniBridge" };
		} else {
			this.classPaths = new String[classPaths.length + 1];
			// The bridge class always comes first, followed by the caller's paths in order. For
			// example, {"a/B"} becomes {"at/ixrelix/murl/MurlJniBridge", "a/B"}.
			this.classPaths[0] = "at/ixrelix/murl/MurlJniBridge";
			for (int i = 0; i < classPaths.length; i++) {
				this.classPaths[i + 1] = classPaths[i];
			}
		}
	}

	/**
	 * Returns the associated java platform.
	 */
	public MurlPlatform GetJavaPlatform()
	{
		// Null before Init and after DeInit.
		return javaPlatform;
	}

	/**
	 * Returns the associated native platform handle.
	 */
	public long GetNativePlatform()
	{
		// 0 before Init, after a failed Init and after DeInit.
		return nativePlatform;
	}

	/**
	 * Native JNI functions each implemented in native code.
	 */
	public static native long CreateNativePlatform(String[] classPaths);
	/**
	 * Every native method below takes a handle returned by CreateNativePlatform.
	 */
	public static native int InitNativePlatform(long nativePlatformHandle, MurlConfiguration defaultConfig);
	public static native int DeInitNativePlatform(long nativePlatformHandle);
	public static native void DestroyNativePlatform(long nativePlatformHandle);
	public static native int CreateEngine(long nativePlatformHandle, int width, int height);
	public static native int DestroyEngine(long nativePlatformHandle);
	public static native int Resize(long nativePlatformHandle, int width, int height);
	public static native int InitEngine(long nativePlatformHandle);
	public static native int DeInitEngine(long nativePlatformHandle);
	public static native int SuspendEngine(long nativePlatformHandle);
	public static native int ResumeEngine(long nativePlatformHandle);
	public static native int StartEngine(long nativePlatformHandle);
	public static native int StopEngine(long nativePlatformHandle);
	public static native int PauseEngine(long nativePlatformHandle);
	public static native int ContinueEngine(long nativePlatformHandle);
	public static native int GetNativePlatformConfig(long nativePlatformHandle, MurlConfiguration config);
	public static native int SetNativePlatformConfig(long nativePlatformHandle, MurlConfiguration config);
	public static native int SetNativeBackBufferConfig(long nativePlatformHandle, MurlConfiguration config);
	public static native boolean IsAccelerometerRequested(long nativePlatformHandle);
	public static native boolean IsHeadingRequested(long nativePlatformHandle);
	public static native boolean IsLocationRequested(long nativePlatformHandle);
	public static native boolean IsGyroscopeRequested(long nativePlatformHandle);
	public static native int GetDisplaySurfaceWidth(long nativePlatformHandle);
	public static native int GetDisplaySurfaceHeight(long nativePlatformHandle);
	public static native float GetRequestedLocationDistanceFilter(long nativePlatformHandle);
	public static native float GetRequestedLocationAccuracy(long nativePlatformHandle);
	public static native int BeginFrame(long nativePlatformHandle);
	public static native int EndFrame(long nativePlatformHandle);
	public static native void LocationChanged(long nativePlatformHandle, double lat, double lon, double alt, float horizontalAccuracy, float verticalAccuracy, float speed);
	public static native void LocationStatusChanged(long nativePlatformHandle, int status);
	public static native void HeadingChanged(long nativePlatformHandle, float x, float y, float z, float angle, float accuracy);
	public static native void AccelerometerChanged(long nativePlatformHandle, float x, float y, float z);
	public static native void GyroscopeChanged(long nativePlatformHandle, float x, float y, float z);
	public static native void OrientationChanged(long nativePlatformHandle, int oldOrientation, int newOrientation);
	public static native void SetAccelerometerAvailable(long nativePlatformHandle, boolean available);
	public static native void SetHeadingAvailable(long nativePlatformHandle, boolean available);
	public static native void SetLocationAvailable(long nativePlatformHandle, boolean available);
	public static native void SetGyroscopeAvailable(long nativePlatformHandle, boolean available);
	public static native void KeyboardInputStr(long nativePlatformHandle, String utf8);
	public static native void KeyboardInputCode(long nativePlatformHandle, int code);
	public static native int GetGlEsVersion(long nativePlatformHandle);
	public static native void TouchDown(long nativePlatformHandle, int pointerId, float x, float y);
	public static native void TouchUp(long nativePlatformHandle, int pointerId, float x, float y);
	public static native void TouchCancel(long nativePlatformHandle, int pointerId);
	public static native void TouchMove(long nativePlatformHandle, int pointerId, float x, float y);
	public static native int GetNumberOfAntialiasSamples(long nativePlatformHandle);
	public static native void StartedShaking(long nativePlatformHandle);
	public static native void StoppedShaking(long nativePlatformHandle);
	public static native void RawButtonDown(long nativePlatformHandle, int raw);
	public static native void RawButtonUp(long nativePlatformHandle, int raw);
	public static native void SetMemoryWarning(long nativePlatformHandle, boolean lowOnMem);
	public static native void UrlRequestFinished(long nativePlatformHandle, long jUrlHandle);
	public static native void UrlRequestRejected(long nativePlatformHandle, long jUrlHandle);
	public static native void UrlRequestNotifyResponseData(long nativePlatformHandle, long jUrlHandle, byte[] buffer, long bufferLength);
	public static native void SystemDialogClosed(long nativePlatformHandle, int id, int result);
	public static native void AppStoreError(long nativePlatformHandle, String errorDesc);
	public static native void AppStoreConnected(long nativePlatformHandle);
	public static native void AppStoreProductUpdate(long nativePlatformHandle, String id, String title, String desc, String price, String currencyCode, String priceLocale, int type, byte[] receipt, byte[] signature);
	public static native void AppStoreProductUpdateStatus(long nativePlatformHandle, String id, int status);
	public static native void AppStoreProductUpdateStatusReceipt(long nativePlatformHandle, String id, int status, byte[] receipt, byte[] signature);
	public static native void AppStoreProductInvalid(long nativePlatformHandle, String id);
	public static native void AppStoreProductPurchaseError(long nativePlatformHandle, String id, String error);

	/**
	 * Java JNI functions called by JNI wrapper. They identify the calling
	 * platform handle and run the associated java methods inside the platform.
	 */

	/**
	 * Get the boot time of the device in seconds since the epoch.
	 */
	public static String GetBootTimeSeconds()
	{
		// Boot time is the wall clock minus the time elapsed since boot, truncated to whole
		// seconds. For example, 10,000,500 ms minus 2,000,000 ms gives 8,000,500 ms and returns
		// "8000". Changing the wall clock shifts the result.
		return Long.toString((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000);
	}

	/**
	 * Set flags for the navigation bar.
	 */
	public static void SetNavigationBarFlags(long nativePlatformHandle, int flags) {
		// Like most callbacks here, this fails with NullPointerException if the handle is not
		// registered.
		GetJavaPlatform(nativePlatformHandle).applySystemUiFlags(flags);
	}

	/**
	 * Retrieves a handle for a file located in the APK.
	 *
	 * @param nativePlatformHandle
	 *            Nativ platform handle
	 * @param filePath
	 *            Resource location e.g. "/index.html"
	 * @return Returns the file handle data.
	 */
	public static long[] GetResourceFileHandle(long nativePlatformHandle, String filePath) {
		return GetJavaPlatform(nativePlatformHandle).getResourceFileHandle(filePath);
	}

	/**
	 * Closes a file handle.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param fileHandle
	 *            Former file handle.
	 * @return Returns the result of the release.
	 */
	public static int ReleaseResourceFileHandle(long nativePlatformHandle, String fileHandle) {
		return GetJavaPlatform(nativePlatformHandle).releaseResourceFileHandle(fileHandle);
	}

	/**
	 * Retrieves the absolute path for a category.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param category
	 *            The category
	 * @return Returns an absolute path for the requested category.
	 */
	public static String GetCategoryPath(long nativePlatformHandle, String category) {
		return GetJavaPlatform(nativePlatformHandle).getFileCategoryPath(category);
	}

	/**
	 * Maps a file to a byte array.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param filePath
	 *            Path to the file.
	 * @param category
	 *            The category
	 * @return Returns a byte array filled with the file data.
	 */

	public static byte[] MapFileOldVersion(long nativePlatformHandle, String filePath, String category) {
		return GetJavaPlatform(nativePlatformHandle).mapFile(filePath, category);
	}

	/**
	 * Checks if a file (absolute path) is available on the device.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param filePath
	 *            Absolute file path e.g. /sdcard/logo.png
	 * @return Returns an integer != 0 as the file was found or 0 if not.
	 */
	public static int FileExists(long nativePlatformHandle, String filePath) {
		// Uses only the static MurlPlatform helper. The handle is not looked up, so this works
		// even when no platform is registered.
		return MurlPlatform.isRegularFile(filePath);
	}

	/**
	 * Checks if a folder (absolute path) is available on the device.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param folderPath
	 *            Absolute folder path e.g. /sdcard/logo/
	 * @return Returns an integer != 0 as the folder was found or 0 if not.
	 */
	public static int FolderExists(long nativePlatformHandle, String folderPath) {
		// Like FileExists, this does not depend on the handle being registered.
		return MurlPlatform.isDirectory(folderPath);
	}

	/**
	 * Tries to create the given folder.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param folderPath
	 *            Absolute folder path e.g. /sdcard/logo/
	 * @return Returns an integer != 0 on success or 0 if failed.
	 */
	public static int CreateFolder(long nativePlatformHandle, String folderPath) {
		// Like FileExists, this does not depend on the handle being registered.
		return MurlPlatform.createDirectory(folderPath);
	}

	/**
	 * Starts the process of requesting the content of a url.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param jNativeUrlID
	 *            Native URL ID handle provided by the native engine code
	 * @param urlStr
	 *            URL encoded as UTF-8 string
	 * @param timeout
	 *            Timeout in seconds as floating point number.
	 */
	public static void SendGetUrlRequest(long nativePlatformHandle, long jNativeUrlID, String urlStr,
			float timeout) {
		GetJavaPlatform(nativePlatformHandle).sendGetUrlRequest(jNativeUrlID, urlStr, timeout);
	}

	/**
	 * Starts the process of requesting the content of a URL via POST.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param jNativeUrlID
	 *            Native URL ID handle provided by the native engine code
	 * @param urlStr
	 *            URL encoded as UTF-8 string
	 * @param postData
	 *            Post string data
	 * @param mimetype
	 *            Mimetype of post data
	 * @param timeout
	 *            Timeout in seconds as floating point number.
	 */
	public static void SendPostUrlRequest(long nativePlatformHandle, long jNativeUrlID, String urlStr,
			byte[] postData, String mimetype, float timeout) {
		GetJavaPlatform(nativePlatformHandle).sendPostUrlRequest(jNativeUrlID, urlStr, postData, mimetype, timeout);
	}

	/**
	 * Opens an URL in the system default browser outside the
	 * app.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param urlStr
	 *            URL encoded as UTF-8 string
	 */
	public static void OpenUrlInSystemBrowser(long nativePlatformHandle, String urlStr) {
		GetJavaPlatform(nativePlatformHandle).openUrlInSystemBrowser(urlStr);
	}

	/**
	 * Opens the system email creator with given target, subject and message
	 * body.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param subject
	 *            Subject of the mail
	 * @param body
	 *            Body of the mail
	 * @param toAddresses
	 *            Primary receipients
	 * @param ccAddresses
	 *            Mail receipients in cc
	 * @param bccAddresses
	 *            Mail receipients in bcc
	 * @return Returns the result of the request.
	 */
	public static int SendEmail(long nativePlatformHandle, String subject, String body, String toAddresses[],
			String ccAddresses[], String bccAddresses[]) {
		return GetJavaPlatform(nativePlatformHandle).sendEmail(subject, body, toAddresses, ccAddresses, bccAddresses);
	}

	/**
	 * Shows or hides the keyboard.
	 *
	 * @param nativePlatform
	 *            Native platform handle
	 * @param show
	 *            If != 0 the keyboard will be open.
	 */
	public static void PostKeyboardRequest(long nativePlatform, int show) {
		MurlPlatform jPlatform = GetJavaPlatform(nativePlatform);
		// Any nonzero value shows the keyboard, and only 0 hides it.
		if (show != 0) // Show keyboard
		{
			jPlatform.showKeyboard();
		} else {
			jPlatform.hideKeyboard();
		}
	}

	/**
	 * Configures the software keyboard.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param type
	 *            Keyboard type: 0 = Input type and 1 = Ime options
	 * @param value
	 *            Value of keyboard config field. Possible values:
	 * 
	 *            Type: 1 = URL, 2 = E-Mail address, 4 = Numbers, 5 = Phone
	 *            number, any other value = Default text without suggestions
	 * 
	 *            Ime options: 1 = Go, 3 = Next, 5 = Search, 6 = Send, 7 =
	 *            Done, any other value = Unspecified
	 */
	public static void SetKeyboardConfig(long nativePlatformHandle, int type, int value) {
		// Requires the surface view to be a MurlGLView, otherwise the cast throws
		// ClassCastException.
		MurlGLView mrlGLView = (MurlGLView) GetJavaPlatform(nativePlatformHandle).getSurfaceProvider().getSurfaceView();

		// A type other than 0 or 1 is ignored and changes nothing.
		switch (type) {
		case 0: {
			// Default for any value without a case below, including 0 and 3: plain text without
			// suggestions.
			int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

			switch (value) {
			case 1:
				// Each case replaces the whole value, so the no-suggestions flag from the default
				// is not kept here or for e-mail.
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			case 2:
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case 4:
				inputType = InputType.TYPE_CLASS_NUMBER;
				break;
			case 5:
				inputType = InputType.TYPE_CLASS_PHONE;
				break;
			}

			mrlGLView.setKeyboardInputType(inputType);
		}
		break;

		case 1: {
			// Values other than 1, 3, 5, 6 and 7 leave the action unspecified.
			int imeOptions = EditorInfo.IME_ACTION_UNSPECIFIED;

			switch (value) {
			case 1:
				imeOptions = EditorInfo.IME_ACTION_GO;
				break;
			case 3:
				imeOptions = EditorInfo.IME_ACTION_NEXT;
				break;
			case 5:
				imeOptions = EditorInfo.IME_ACTION_SEARCH;
				break;
			case 6:
				imeOptions = EditorInfo.IME_ACTION_SEND;
				break;
			case 7:
				imeOptions = EditorInfo.IME_ACTION_DONE;
				break;
			}

			mrlGLView.setKeyboardImeAction(imeOptions);
		}
			break;
		}
	}

	/**
	 * Posts an terminate app request.
	 * 
	 * @param nativePlatform
	 *            Native platform handle
	 */
	public static void PostTerminateRequest(long nativePlatform) {
		GetJavaPlatform(nativePlatform).terminate();
	}

	/**
	 * Rumble device for a given duration.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param durationMs
	 *            Duration in milliseconds
	 */
	public static void Rumble(long nativePlatformHandle, long durationMs) {
		GetJavaPlatform(nativePlatformHandle).rumble(durationMs);
	}

	/**
	 * Creates a system dialog.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param title
	 *            Title of the dialog window
	 * @param content
	 *            Content text of the dialog window
	 * @return System dialog unique ID
	 */
	public static int CreateSystemDialog(long nativePlatformHandle, String title, String content) {
		// The returned ID is the key for the later add-button, open, close and destroy calls.
		return GetJavaPlatform(nativePlatformHandle).getDialogHandler().createDialog(title, content);
	}

	/**
	 * Destroys a system dialog.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param dialogID
	 *            Unique ID of the dialog
	 */
	public static void DestroySystemDialog(long nativePlatformHandle, int dialogID) {
		GetJavaPlatform(nativePlatformHandle).getDialogHandler().destroyDialog(dialogID);
	}

	/**
	 * Adds a button to a dialog.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param dialogId
	 *            Unique ID of the dialog
	 * @param caption
	 *            Caption of the button
	 */
	public static void AddSystemDialogButton(long nativePlatformHandle, int dialogId, String caption) {
		GetJavaPlatform(nativePlatformHandle).getDialogHandler().addButton(dialogId, caption);
	}

	/**
	 * Opens a system dialog.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param dialogId
	 *            Unique ID of the dialog
	 * @return Result of the open request.
	 */
	public static int OpenSystemDialog(long nativePlatformHandle, int dialogId) {
		return GetJavaPlatform(nativePlatformHandle).getDialogHandler().openDialog(dialogId);
	}

	/**
	 * Close a system dialog.
	 * 
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param dialogID
	 *            Unique ID of the dialog
	 * @return Result of the close request.
	 */
	public static int CloseSystemDialog(long nativePlatformHandle, int dialogID) {
		return GetJavaPlatform(nativePlatformHandle).getDialogHandler().closeDialog(dialogID);
	}

	/**
	 * Creates a font canvas on the fly.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param width
	 *            Initial width of the font canvas
	 * @param height
	 *            Initial height of the font canvas
	 * @return Unique canvas ID
	 */
	public static int CreateSystemFontCanvas(long nativePlatformHandle, int width, int height) {
		// The returned ID is the canvasID expected by the other font canvas calls.
		return GetJavaPlatform(nativePlatformHandle).getSystemFontManager().createCanvas(width, height);
	}

	/**
	 * Destroys a font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param canvasID
	 *            Canvas unique ID
	 */
	public static void DestroySystemFontCanvas(long nativePlatformHandle, int canvasID) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().destroyCanvas(canvasID);
	}

	/**
	 * Get font canvas bitmap.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @return Android bitmap object
	 */
	public static Object GetSystemFontBitmap(long nativePlatformHandle) {
		return GetJavaPlatform(nativePlatformHandle).getSystemFontManager().getBitmap();
	}

	/**
	 * Set colors of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param fontColor
	 *            Color value of font
	 * @param outlineColor
	 *            Color value to be drawn around the font
	 */
	public static void SetSystemFontCanvasColors(long nativePlatformHandle, int canvasID, int fontColor,
			int outlineColor) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setColors(canvasID, fontColor, outlineColor);
	}

	/**
	 * Set text alignment of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param halign
	 *            Horizontal alignment
	 * @param valign
	 *            Vertical alignment
	 */
	public static void SetSystemFontCanvasAlignment(long nativePlatformHandle, int canvasID, int halign,
			int valign) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setAlignment(canvasID, halign, valign);
	}

	/**
	 * Set text style of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param fontFamily
	 *            Font family string
	 * @param fontSize
	 *            Font size
	 * @param scaleX
	 *            Scale factor of the font in its x axis
	 */
	public static void SetSystemFontCanvasStyle(long nativePlatformHandle, int canvasID, String fontFamily,
			float fontSize, float scaleX) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setStyle(canvasID, fontFamily, fontSize, scaleX);
	}

	/**
	 * Set text metric values of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param ascent
	 *            Ascent value
	 * @param descent
	 *            Descent value
	 * @param lineSpacingExtra
	 *            Line spacing extra value
	 */
	public static void SetSystemFontCanvasMetrics(long nativePlatformHandle, int canvasID, float ascent,
			float descent, float lineSpacingExtra) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setMetrics(canvasID, ascent, descent, lineSpacingExtra);
	}

	/**
	 * Set position of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param px
	 *            Desired x position
	 * @param py
	 *            Desired y position
	 */
	public static void SetSystemFontCanvasPosition(long nativePlatformHandle, int canvasID, float px, float py) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setPosition(canvasID, px, py);
	}

	/**
	 * Set size of font canvas.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param width
	 *            Desired width
	 * @param height
	 *            Desired height
	 */
	public static void SetSystemFontCanvasSize(long nativePlatformHandle, int canvasID, float width, float height) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().setSize(canvasID, width, height);
	}

	/**
	 * Render UTF-8 text with a font canvas. Call
	 * GetSystemFontBitmap(long) to retrieve the bitmap containing the
	 * rendered glyphs.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param canvasID
	 *            Canvas ID
	 * @param text
	 *            UTF8 formatted text
	 * @param bufferedWidth
	 *            Width of the buffered text
	 * @param bufferedHeight
	 *            Height of the buffered text
	 */
	public static void RenderSystemFontCanvasText(long nativePlatformHandle, int canvasID, String text,
			int bufferedWidth, int bufferedHeight) {
		GetJavaPlatform(nativePlatformHandle).getSystemFontManager().renderText(canvasID, text, bufferedWidth, bufferedHeight);
	}

	/**
	 * Measures the size of the given text.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param canvasID
	 *            Canvas ID
	 * @param text
	 *            Text to measure
	 * @param textLen
	 *            Text length
	 * @return Array with the measured values
	 */
	public static float[] QuerySystemFontCanvasTextSize(long nativePlatformHandle, int canvasID, String text,
			int textLen) {
		return GetJavaPlatform(nativePlatformHandle).getSystemFontManager().queryTextSize(canvasID, text, textLen);
	}

	/**
	 * Checks if app store product purchasing is possible.
	 *
	 * @return Billing setup state
	 */
	public static int CanPurchaseAppStoreProducts(long nativePlatformHandle) {
		return GetJavaPlatform(nativePlatformHandle).canPurchaseAppStoreProducts();
	}

	/**
	 * Register a product for later use.
	 *
	 * @param productId Product ID
	 */
	public static void RegisterAppStoreProduct(long nativePlatformHandle, String productId) {
		GetJavaPlatform(nativePlatformHandle).registerAppStoreProduct(productId);
	}

	/**
	 * Connect to store.
	 *
	 * @return Result of the connect request.
	 */
	public static int ConnectToAppStore(long nativePlatformHandle)
	{
		return GetJavaPlatform(nativePlatformHandle).connectToAppStore();
	}

	/**
	 * Disconnect from store.
	 *
	 * @return Result of the disconnect request.
	 */
	public static int DisconnectFromAppStore(long nativePlatformHandle)
	{
		return GetJavaPlatform(nativePlatformHandle).disconnectFromAppStore();
	}

	/**
	 * Start a purchase request.
	 *
	 * @param productId Product ID
	 */
	public static void PurchaseAppStoreProduct(long nativePlatformHandle, String productId) {
		GetJavaPlatform(nativePlatformHandle).purchaseAppStoreProduct(productId);
	}

	/**
	 * Consume purchased product.
	 *
	 * @param productId Product ID
	 */
	public static int ConsumeAppStoreProduct(long nativePlatformHandle, String productId) {
		return GetJavaPlatform(nativePlatformHandle).consumeAppStoreProduct(productId);
	}

	/**
	 * Confirms that the product has been consumed.
	 *
	 * @param productId Product ID
	 */
	public static int ConfirmConsumedAppStoreProduct(long nativePlatformHandle, String productId) {
		return GetJavaPlatform(nativePlatformHandle).confirmConsumedAppStoreProduct(productId);
	}

	/**
	 * Sends a request to restore all purchases made before.
	 *
	 * @return Always 1.
	 */
	public static int RestoreAppStoreTransactions(long nativePlatformHandle) {
        // The result of the restore request is not checked, so the caller cannot tell a failure
        // from success.
        GetJavaPlatform(nativePlatformHandle).restoreAppStoreTransactions();
		return 1;
	}

	/**
	 * Checks if given key exists.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param key
	 *            Preference key
	 * @return Preference value found?
	 */
	public static int PreferenceExists(long nativePlatformHandle, String key) {
		return GetJavaPlatform(nativePlatformHandle).preferenceExists(key);
	}

	/**
	 * Query value of given key.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param key
	 *            Preference key
	 * @return Preference value
	 */
	public static String GetPreferenceValue(long nativePlatformHandle, String key) {
		return GetJavaPlatform(nativePlatformHandle).getPreferenceValue(key);
	}

	/**
	 * Stores a new key-value pair into the preferences.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param key
	 *            Preference key
	 * @param value
	 *            Preference value
	 * @return Successfully stored?
	 */
	public static int SetPreferenceValue(long nativePlatformHandle, String key, String value) {
		return GetJavaPlatform(nativePlatformHandle).setPreferenceValue(key, value);
	}

	/**
	 * Remove a key value pair from the preferences.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param key
	 *            Preference key
	 * @return Successfully removed?
	 */
	public static int PreferenceRemove(long nativePlatformHandle, String key) {
		return GetJavaPlatform(nativePlatformHandle).removePreference(key);
	}

	/**
	 * Get the name of the carrier.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @return Carrier name
	 */
	public static String GetTelephonyCarrierName(long nativePlatformHandle) {
		return GetJavaPlatform(nativePlatformHandle).getTelephonyCarrierName();
	}

	/**
	 * Get the telephony country code.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @return Country code
	 */
	public static String GetTelephonyCountryCode(long nativePlatformHandle) {
		return GetJavaPlatform(nativePlatformHandle).getTelephonyCountryCode();
	}

	/**
	 * Get the telephony network code.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @return Network code
	 */
	public static String GetTelephonyNetworkCode(long nativePlatformHandle) {
		return GetJavaPlatform(nativePlatformHandle).getTelephonyNetworkCode();
	}

	/**
	 * Enables or disables the use of the orientation.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param isActive
	 *            Indicates if orientation will be used
	 */
	public static void SetOrientationActive(long nativePlatformHandle, boolean isActive) {
		GetJavaPlatform(nativePlatformHandle).setOrientationActive(isActive);
	}

	/**
	 * Sets the current display surface orientation.
	 *
	 * @param nativePlatformHandle
	 *            Native platform handle
	 * @param display
	 *            Display rotation value
	 */
	public static void SetDisplaySurfaceOrientation(long nativePlatformHandle, int display) {
		GetJavaPlatform(nativePlatformHandle).setDisplaySurfaceOrientation(display);
	}
}
