/*
 * Gathers device, locale, screen, file path and identity facts into public fields, and lets one
 * thread wait for the view size. Init fills the fields in a fixed order: IDs, language and
 * country, target and screen data, then built-in defaults, then file paths, and last the overrides
 * from a manifest meta-data entry, before logging everything. Another thread can block in
 * WaitForViewSize until SetViewSize records the surface size; the flag and the size share this
 * object's monitor. Install and device IDs are kept in shared preferences so they carry over to
 * later starts.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

public class MurlConfiguration
{
    public String mAppProductName;
    public String mAppVersionName;
    public String mTargetProductName;
    public String mTargetManufacturerName;
    public String mTargetDeviceName;
    public String mTargetModelName;
    public String mDecimalSeparator;
    public String mGroupingSeparator;
    public String mCurrencySymbol;
    public String mCurrencyCode;
    public String mLanguage;
    public String mCountryCode;
    public String mUniqueInstallId;
    public String mUniqueDeviceId;
    public String mSystemVersionName;
    public String mTargetClass;
    public String mTargetDevice;
    public String mOperatingSystem;
    public String mGpu;
    public String mScreenSize;
    /**
     * Taken from the activity's launch argument, which is "none" unless a subclass overrides it.
     */
    public String mAppStoreName;

    public String mAudioApi;
    public String mVideoApi;
    public String mDeactivatedAppRunState;
    public boolean mMultiTouchActive;
    public boolean mAccelerometerActive;
    public int mAccelerometerFrequency;
    public boolean mGyroscopeActive;
    public int mGyroscopeFrequency;
    public String mWindowTitle;
    /**
     * Starts as the display metrics size from InitScreen and is replaced by whatever SetViewSize
     * later reports.
     */
    public int mDisplaySurfaceWidth;
    public int mDisplaySurfaceHeight;
    public int mDisplaySurfaceRedBits;
    public int mDisplaySurfaceGreenBits;
    public int mDisplaySurfaceBlueBits;
    public int mDisplaySurfaceAlphaBits;
    public int mDisplaySurfaceDepthBits;
    public int mDisplaySurfaceStencilBits;
    public int mNumberOfAntialiasSamples;
    /**
     * The physical sizes are float strings in millimetres, computed in InitScreen.
     */
    public String mPhysicalScreenWidth;
    public String mPhysicalScreenHeight;
    public String mPhysicalPixelWidth;
    public String mPhysicalPixelHeight;
    public boolean mAsyncLoadingEnabled;
    public boolean mFullscreenEnabled;
    public boolean mSyncToVBlankEnabled;
    public String mFileCategoryPathRoot;
    public String mFileCategoryPathApplication;
    public String mFileCategoryPathCurrent;
    public String mFileCategoryPathResource;
    public String mFileCategoryPathShared;
    public String mFileCategoryPathPrivate;
    public String mFileCategoryPathCache;
    public String mFileCategoryPathTemporary;
    public String mFileCategoryPathLibrary;

    /**
     * Both stay false unless the manifest config data sets them by field name.
     */
    public boolean mLowProfileNavigationBarEnabled = false;
    public boolean mHideNavigationBarImmersiveStickyEnabled = false;

    /**
     * Guarded by this object's monitor: set by the constructor, then read and written only in
     * synchronized code. It is never reset to false.
     */
    private boolean mViewSizeSet;
    /**
     * True when the device's unrotated orientation is wider than tall; see InitScreen.
     */
    public boolean mIsLandscapeNatural;
    private Context mContext;
    private Configuration mConfiguration;
    private DisplayMetrics mDisplayMetrics;
    private Display mDefaultDisplay;

    /**
     * This blocks until SetViewSize has run and notified it. An
     * interrupt ends the wait early and is swallowed. If viewSizeSet was true at construction, it
     * does not wait at all.
     */
    public void WaitForViewSize()
    {
	  	// wait for view size events
		synchronized(this) {
            try {
		        // The loop rechecks the flag after each wake-up, so a notify from
		        // WindowFocusChanged or a spurious wake-up only leaves once the size is set; an
		        // interrupt leaves at once.
		        while(!mViewSizeSet)
			        wait();
            }
            catch(InterruptedException e) {
        		// suppress exception
    		}
	    }
		
		try {
			// This sleep runs on every call after the monitor is released, including when the flag
			// was already set or the wait was interrupted.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// suppress exception
		}		
    }

    /**
     * Synchronized, so the waiting thread sees the size and the flag together. This wakes the
     * waiter, whether or not the window already has focus.
     */
    public synchronized void SetViewSize(int w, int h)
    {
		mDisplaySurfaceWidth  = w;
		mDisplaySurfaceHeight = h;
		
		// The flag only goes from false to true; later calls just update the size and wake waiters
		// again.
		if (!mViewSizeSet)
			mViewSizeSet = true;
		notifyAll();
    }

    public synchronized void WindowFocusChanged(boolean hasFocus)
    {
    	// Notifies only once a size is recorded; a waiter woken here still leaves only through the
    	// flag check in WaitForViewSize.
    	if (hasFocus && mViewSizeSet)
    		notifyAll();
    }

    public boolean Init(Activity activity, MurlPlatform platform)
    {
    	// The application context is kept instead of the activity. Configuration and metrics are
    	// captured once here and not refreshed by this class.
    	mContext = activity.getApplicationContext();
    	mConfiguration = mContext.getResources().getConfiguration();
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	mDefaultDisplay = display;
    	mDisplayMetrics = new DisplayMetrics();
    	display.getMetrics(mDisplayMetrics);

        mAppStoreName = platform.getMurlActivity().getLaunchArgument();

    	// Order matters: these steps read mContext, mConfiguration and the display set above, and
    	// the fixed defaults below are set before GetManifestConfigParam so manifest entries can
    	// replace them.
    	InitUniqueIds();
    	InitLanguageAndCountryCode();
    	InitTarget();
    	InitOperatingSystem();
    	InitScreen();
    	
    	mAudioApi = "AL11";
    	mVideoApi = "DEFAULT";
    	mDeactivatedAppRunState = "DEFAULT";
    	mMultiTouchActive = true;
    	mAccelerometerActive = false;
    	mAccelerometerFrequency = 1;
    	mGyroscopeActive = false;
    	mGyroscopeFrequency = 1;
    	mWindowTitle = "Murl";
    	mAsyncLoadingEnabled = false;
    	mFullscreenEnabled = true;
    	mSyncToVBlankEnabled = true;
    	mNumberOfAntialiasSamples = 0;

    	InitFileCategories();

        // Because it runs last, it can replace any field filled above, not only the defaults, and
        // the dumps after it show the final values.
        GetManifestConfigParam(platform); // override config parameters with AndroidManifest.xml settings, if specified

        DumpOsInfo();
    	DumpConfig();

    	// Returns true whenever it completes; there is no false path.
    	return true;
    }

    public void DumpConfig()
    {
    	MurlLog.info("Murl", "MurlConfiguration::DumpConfig()");
    	DumpLine("Unique DeviceID", mUniqueDeviceId);
    	DumpLine("Unique InstallID", mUniqueInstallId);
        DumpLine("Country Code", mCountryCode);
        DumpLine("Language", mLanguage);
        DumpLine("Currency Symbol", mCurrencySymbol);
        DumpLine("Currency Code", mCurrencyCode);
        DumpLine("Decimal Separator", mDecimalSeparator);
        DumpLine("Grouping Separator", mGroupingSeparator);
        DumpLine("Target Manufacturer Name", mTargetManufacturerName);
        DumpLine("Target Device Name", mTargetDeviceName);
        DumpLine("Target Model Name", mTargetModelName);
        DumpLine("Target Product Name", mTargetProductName);
        DumpLine("System Version Name", mSystemVersionName);
        DumpLine("App Product Name", mAppProductName);
        DumpLine("App Version Name", mAppVersionName);
        DumpLine("LP Navigation Bar Enabled", mLowProfileNavigationBarEnabled);
        DumpLine("Hide Navigation Bar Enabled", mHideNavigationBarImmersiveStickyEnabled);
        DumpLine("App Store Identifier", mAppStoreName);

    	DumpLine("Target Class", mTargetClass);
    	DumpLine("Target Device", mTargetDevice);
    	DumpLine("Operating System", mOperatingSystem);
    	DumpLine("GPU", mGpu);
    	DumpLine("Screen Size", mScreenSize);

    	DumpLine("Audio API", mAudioApi); 
    	DumpLine("Video API", mVideoApi); 
    	DumpLine("Deactivated run state", mDeactivatedAppRunState);
    	DumpLine("Multi Touch Active", mMultiTouchActive); 
    	DumpLine("Accelerometer Active", mAccelerometerActive); 
    	DumpLine("Accelerometer Frequency", mAccelerometerFrequency); 
    	DumpLine("Gyroscope Active", mGyroscopeActive); 
    	DumpLine("Gyroscope Frequency", mGyroscopeFrequency); 
    	DumpLine("Window Title", mWindowTitle); 
    	DumpLine("Display Surface Width", mDisplaySurfaceWidth); 
    	DumpLine("Display Surface Height", mDisplaySurfaceHeight); 
    	DumpLine("Physical Screen Width", mPhysicalScreenWidth); 
    	DumpLine("Physical Screen Height", mPhysicalScreenHeight); 
    	DumpLine("Physical Pixel Width", mPhysicalPixelWidth); 
    	DumpLine("Physical Pixel Height", mPhysicalPixelHeight); 
    	DumpLine("Async Loading Enabled", mAsyncLoadingEnabled);
    	DumpLine("Fullscreen Enabled", mFullscreenEnabled);
    	DumpLine("Sync To VBlank Enabled", mSyncToVBlankEnabled);
    	
    	DumpLine("Root Path", mFileCategoryPathRoot);
    	DumpLine("Application Path", mFileCategoryPathApplication);
    	DumpLine("Current Path", mFileCategoryPathCurrent);
    	DumpLine("Resource Path", mFileCategoryPathResource);
    	DumpLine("Shared Path", mFileCategoryPathShared);
    	DumpLine("Private Path", mFileCategoryPathPrivate);
    	DumpLine("Cache Path", mFileCategoryPathCache);
    	DumpLine("Temp Path", mFileCategoryPathTemporary);
    	DumpLine("Library Path", mFileCategoryPathLibrary);
    }

    public void DumpOsInfo()
    {
        MurlLog.info("Murl", "MurlConfiguration::DumpOsInfo()");
    	DumpLine("BRAND", android.os.Build.BRAND);
    	DumpLine("CPU_ABI", android.os.Build.CPU_ABI);
    	DumpLine("CPU_ABI2", android.os.Build.CPU_ABI2);
    	DumpLine("DEVICE", android.os.Build.DEVICE);
    	DumpLine("DISPLAY", android.os.Build.DISPLAY);
    	DumpLine("FINGERPRINT", android.os.Build.FINGERPRINT);
    	DumpLine("HARDWARE", android.os.Build.HARDWARE);
    	DumpLine("HOST", android.os.Build.HOST);
    	DumpLine("ID", android.os.Build.ID);
    	DumpLine("MANUFACTURER", android.os.Build.MANUFACTURER);
    	DumpLine("MODEL", android.os.Build.MODEL);
    	DumpLine("PRODUCT", android.os.Build.PRODUCT);
    	// Printed as eight hex digits, e.g. 0x12 becomes 00000012.
    	DumpLine("SCREEN LAYOUT", String.format("%08x", mConfiguration.screenLayout));
    	// Any long-mask value other than LONG_NO, including undefined, prints Yes.
    	DumpLine("ORIENTATION LONG", ((mConfiguration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO) ? "No" : "Yes");
    	DumpLine("DISPLAY ROTATION", Integer.toString(mDefaultDisplay.getRotation()));
    	DumpLine("DISPLAY WIDTH", Integer.toString(mDisplayMetrics.widthPixels));
    	DumpLine("DISPLAY HEIGHT", Integer.toString(mDisplayMetrics.heightPixels));
    	DumpLine("DISPLAY XDPI", Float.toString(mDisplayMetrics.xdpi));
    	DumpLine("DISPLAY YDPI", Float.toString(mDisplayMetrics.ydpi));
    }

    private void GetManifestConfigParam(MurlPlatform platform)
    {
        try {
            ApplicationInfo ai = platform.getActivity().getPackageManager().getApplicationInfo(
                    platform.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            String configData;
            // The value is read with toString, so a non-string meta-data value also works. With no
            // meta-data at all, containsKey is called on null and the outer catch ends the method
            // silently.
            if(metaData.containsKey("murl.configdata")) {
                configData = metaData.get("murl.configdata").toString();
            }else{
                return;
            }

            // Pairs are split on ';' and then '=': "mWindowTitle=Demo;mGyroscopeActive=true" sets
            // mWindowTitle to "Demo" and mGyroscopeActive to true. Pieces without exactly two
            // parts, such as "mAudioApi=" or "a=b=c", are skipped without a log.
            String register[] = configData.split(";");
            for (String reg : register) {
                String subs[] = reg.split("=");
                if (subs.length == 2) {
                    try {
                        // The name must match a field declared in the runtime class exactly,
                        // including the m prefix; an unknown name throws, is logged, and the next
                        // pair is tried.
                        Field field = this.getClass().getDeclaredField(subs[0]);
                        // Types are matched by the text of Class.toString. A field of any other
                        // type is left unchanged but is still logged as found.
                        String type = field.getType().toString();
                        if ("class java.lang.String".equals(type)) {
                            field.set(this, subs[1]);
                        } else if ("boolean".equals(type)) {
                            // Boolean.parseBoolean gives false for anything other than "true" in
                            // any case, so a misspelt value turns a flag off without an error;
                            // only the int and float parsers throw, and those errors are logged.
                            field.setBoolean(this, Boolean.parseBoolean(subs[1]));
                        } else if ("int".equals(type)) {
                            field.setInt(this, Integer.parseInt(subs[1]));
                        } else if ("float".equals(type)) {
                            field.setFloat(this, Float.parseFloat(subs[1]));
                        }
                        MurlLog.info("Murl", "MurlConfiguration::GetManifestConfigParam() Found " + subs[0] + " = " + subs[1]);
                    } catch (Throwable e) {
                        MurlLog.error("Murl", "MurlConfiguration::GetManifestConfigParam() Error" + e.getMessage());
                    }
                }
            }
        }catch (Exception e){
            //do nothing
        }
    }

    private void InitLanguageAndCountryCode()
    {
        // Any language not matched below stays ENGLISH.
        String strLanguage = "ENGLISH";
        // get the current locale
        Locale locale = Locale.getDefault();

        // may be overwritten by the country code detected from SIM card
        try {
            TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country is tried first, then the locale's country, then "US"; a value is
            // kept only if it has exactly two characters.
            mCountryCode = tMgr.getSimCountryIso();
        }
        catch(Throwable e) {
            // suppress any error, we recheck below and fall back to default locale
        }

        try {
            if (mCountryCode == null || mCountryCode.length() != 2)
                mCountryCode = locale.getCountry();
        }
        catch(Throwable e) {
            // suppress any exception, we recheck below and fall back to US
        }

        if (mCountryCode == null || mCountryCode.length() != 2)
            mCountryCode = "US"; // default fallback
        // Uppercased with a fixed locale so the result does not vary with the device locale, e.g.
        // "at" becomes "AT".
        mCountryCode = mCountryCode.toUpperCase( Locale.US );

        // get the current currency symbol and currency code
        Currency currency;
        try {
            // Currency.getInstance throws for a locale whose country has no supported currency,
            // such as a language-only locale. The fallback replaces locale itself with US, so the
            // symbol, separators and language below all come from US English: ENGLISH, "." and
            // ",".
            currency = Currency.getInstance( locale );
        }
        catch(Exception e) {
            locale   = Locale.US;
            currency = Currency.getInstance( locale );
        }
        mCurrencySymbol = currency.getSymbol( locale );
        mCurrencyCode = currency.getCurrencyCode();

        // get the decimal and grouping separator
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance( locale );

        // get the current application language
        String language    = locale.getLanguage();

        // Only the language part is compared, so regional variants share a result, e.g. Portuguese
        // from any region gives PORTUGUESE.
        if (language.compareTo("de") == 0)
            strLanguage = "GERMAN";
        else if (language.compareTo("fr") == 0)
            strLanguage = "FRENCH";
        else if (language.compareTo("es") == 0)
            strLanguage = "SPANISH";
        else if (language.compareTo("it") == 0)
            strLanguage = "ITALIAN";
        else if (language.compareTo("zh") == 0)
            strLanguage = "CHINESE";
        else if (language.compareTo("ko") == 0)
            strLanguage = "KOREAN";
        else if (language.compareTo("ja") == 0)
            strLanguage = "JAPANESE";
        else if (language.compareTo("pt") == 0)
            strLanguage = "PORTUGUESE";
        else  if (language.compareTo("ru") == 0)
            strLanguage = "RUSSIAN";

        mLanguage = strLanguage;
        // Each separator is stored as a one-character string.
        mDecimalSeparator  = new String( new char[] { symbols.getDecimalSeparator() } );
        mGroupingSeparator = new String( new char[] { symbols.getGroupingSeparator() } );
    }

    private void InitTarget()
    {
        // Only the size bits of screenLayout are used. UNDEFINED is treated like NORMAL, and the
        // default branch takes XLARGE and any other value, so an unknown size is classed as a
        // tablet.
        switch (mConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
        	mScreenSize = "SMALL";
        	mTargetClass = "HANDHELD_SMARTPHONE";
            break;
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
        case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
        	mScreenSize = "MEDIUM";
        	mTargetClass = "HANDHELD_SMARTPHONE";
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
        	mScreenSize = "LARGE";
        	mTargetClass = "HANDHELD_TABLET";
            break;
        default:
        	mScreenSize = "XLARGE";
        	mTargetClass = "HANDHELD_TABLET";
            break;
        }

        mTargetManufacturerName = android.os.Build.MANUFACTURER;
        mTargetDeviceName = android.os.Build.DEVICE;
        mTargetModelName = android.os.Build.MODEL;
    	mTargetProductName = android.os.Build.PRODUCT;
        mSystemVersionName = android.os.Build.VERSION.RELEASE;
        try {
            // If a lookup fails, mAppProductName or mAppVersionName stays null, and DumpConfig
            // prints "null".
            mAppProductName = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 ).applicationInfo.loadLabel( mContext.getPackageManager() ).toString();
        }
        catch (Exception ignored ) {
        }
        try {
            mAppVersionName = mContext.getPackageManager().getPackageInfo( mContext.getPackageName(), 0 ).versionName;
        }
        catch (Exception ignored ) {
        }

    	mTargetDevice = "DEFAULT";
        mGpu = "GENERIC";
    }

    private void InitOperatingSystem()
    {
    	// E.g. API level 28 gives "ANDROID_API_28".
    	mOperatingSystem = "ANDROID_API_" + Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    private void InitScreen()
    {
    	// At rotation 0 or 180 the current shape is the natural one; at 90 or 270 it is the
    	// opposite. E.g. rotation 90 with 1920 by 1080 pixels gives false, a naturally portrait
    	// device. Equal sides count as portrait at 0 or 180 and as landscape at 90 or 270.
    	if (mDefaultDisplay.getRotation() == Surface.ROTATION_0 || mDefaultDisplay.getRotation() == Surface.ROTATION_180) {
    	    if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
    		    mIsLandscapeNatural = true;
    	    else
    		    mIsLandscapeNatural = false;
    	}
    	else {
    	    if (mDisplayMetrics.widthPixels > mDisplayMetrics.heightPixels)
    		    mIsLandscapeNatural = false;
    	    else
    		    mIsLandscapeNatural = true;
    	}
    	
        MurlLog.info("Murl", "MurlConfiguration::InitScreen() mIsLandscapeNatural: " + mIsLandscapeNatural);
    	
    	mDisplaySurfaceWidth = mDisplayMetrics.widthPixels;
    	mDisplaySurfaceHeight = mDisplayMetrics.heightPixels;
    	
    	// size of one pixel in millimetres
    	float pixelWidth  = 1.0f / (mDisplayMetrics.xdpi / 25.4f);
    	// 25.4 converts inches to millimetres: 320 dpi gives about 0.079 mm per pixel, so 1080
    	// pixels is about 85.7 mm. A dpi of zero would give Infinity.
    	float pixelHeight = 1.0f / (mDisplayMetrics.ydpi / 25.4f);
    	
    	float screenWidth  = mDisplayMetrics.widthPixels * pixelWidth;
    	float screenHeight = mDisplayMetrics.heightPixels * pixelHeight;
    	
    	mPhysicalPixelWidth   = Float.toString(pixelWidth);
    	mPhysicalPixelHeight  = Float.toString(pixelHeight);
    	mPhysicalScreenWidth  = Float.toString(screenWidth);
    	mPhysicalScreenHeight = Float.toString(screenHeight);
    }

    private void InitFileCategories()
    {
        mFileCategoryPathRoot = "/";
        // Starts as the parent of the files directory and is replaced below by dataDir when the
        // package lookup succeeds.
        mFileCategoryPathApplication = mContext.getFilesDir().getParent();
        mFileCategoryPathCurrent = "";
        mFileCategoryPathResource = "";
        mFileCategoryPathShared = Environment.getExternalStorageDirectory().getPath();
        mFileCategoryPathPrivate = mContext.getFilesDir().getPath();
        mFileCategoryPathCache = mContext.getCacheDir().getPath();
        // Cache and temporary share one directory.
        mFileCategoryPathTemporary = mContext.getCacheDir().getPath();
        mFileCategoryPathLibrary = mContext.getApplicationInfo().nativeLibraryDir;

        // overwrite with more exact info
        try {
        	PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo( mContext.getPackageName(),0 );
            ApplicationInfo ai = pi.applicationInfo; 
        	mFileCategoryPathApplication = ai.dataDir;
        } catch( Exception ignored) {
        }
    }

    private String GetDeviceId()
    {
        String str = "";

        // Try to get the "physical" device id
        try {
            // String concatenation turns a null device ID into the text "null"; an exception
            // leaves str unchanged.
            str += ((TelephonyManager)mContext.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
        }
        catch(Exception e) {
        	MurlLog.info("Murl","MurlConfiguration::GetDeviceId() exception from TelephonyManager (android.permission.READ_PHONE_STATE probably missing): " + e.getMessage());
        }

        // Try to get the serial number of the device
        try {
            Class<?> systemProperties = Class.forName( "android.os.SystemProperties" );
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // System properties are reached by reflection; if the property is unset, "unknown" is
            // appended.
            String serialno =(String) (get.invoke(systemProperties, "ro.serialno", "unknown"));
            str += ":" + serialno;
        }
        catch(Exception e){
        	MurlLog.info("Murl","MurlConfiguration::GetDeviceId() exception reading SystemProperties ro.serialno: " + e.getMessage());
        }

        // Append the Android id
        str += ":" + Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
        MurlLog.info("Murl","MurlConfiguration::GetDeviceId() identifier hash source string: " + str);

        // Hash string with MD5
        try {
            // getBytes uses the default charset. Each of the 16 MD5 bytes becomes two lowercase
            // hex digits, so the result is 32 characters: byte 0x0A gives "a", padded to "0a", and
            // byte -1 masks to 255, giving "ff".
            byte[] hash = MessageDigest.getInstance( "MD5" ).digest( str.getBytes() );
            StringBuffer hexHash = new StringBuffer();
            for( int i = 0; i < hash.length; i++ ) {
                String hex = Integer.toHexString( 0xFF & hash[i] );
                while( hex.length() < 2 ) {
                    hex = "0" + hex;
                }
                hexHash.append( hex );
            }
            return hexHash.toString();
        }
        catch(Exception e) {
        	MurlLog.info("Murl","MurlConfiguration::GetDeviceId() exception creating device identifier: " + e.getMessage());
            // Empty only when hashing fails; InitUniqueIds treats that as having no device ID.
            return "";
        }
    }

    private void InitUniqueIds()
    {
        String app = "murlUUID";
        // Both IDs live in the private preferences file "murlUUID" under the keys "install" and
        // "device".
        SharedPreferences settings = mContext.getSharedPreferences( app, Context.MODE_PRIVATE );
        mUniqueInstallId = settings.getString( "install", null );
        if( mUniqueInstallId == null ) { // no install id stored yet
            mUniqueInstallId = java.util.UUID.randomUUID().toString();  // create a new UUID and store it in the local preferences
            SharedPreferences.Editor editor = settings.edit();
            editor.putString( "install", mUniqueInstallId );
            // commit writes synchronously, so the new ID is stored before Init continues.
            editor.commit();
        }

        // compute the unique device id
        mUniqueDeviceId = GetDeviceId();
        // The device ID is recomputed and stored again on each start. The stored value is read
        // back only when hashing fails, and if none was ever stored the install ID is used.
        if( mUniqueDeviceId.isEmpty() ) {
            // retrieve the unique device id from the preference storage
            mUniqueDeviceId = settings.getString( "device", null );
            if( mUniqueDeviceId == null ) {
                // use the installation id as a fallback
                mUniqueDeviceId = mUniqueInstallId;
            }
        }
        else { // now, we have a real ID
            // store the unique device id into the preference storage
            SharedPreferences.Editor editor = settings.edit();
            editor.putString( "device", mUniqueDeviceId );
            editor.commit();
        }
    }

    private void DumpLine(String label, String value)
    {
    	// Labels are left-aligned and padded to 28 characters, e.g. "GPU" plus 25 spaces, so
    	// values line up in the log.
    	MurlLog.info("Murl","MurlConfiguration: " + String.format("%-28s", label) + ": " + value);;
    }

    private void DumpLine(String label, boolean value)
    {
    	DumpLine(label, Boolean.toString(value));
    }

    private void DumpLine(String label, int value)
    {
    	DumpLine(label, Integer.toString(value));
    }

    public MurlConfiguration(boolean viewSizeSet)
    {
    	// Passing true makes WaitForViewSize skip its wait loop, though it still sleeps.
    	mViewSizeSet = viewSizeSet;
    }
}
