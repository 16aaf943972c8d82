/*
 * Connects an Android activity to the native side reached through MurlJniBridge. The activity
 * forwards its lifecycle callbacks to the methods ending in 2. During onCreate2 this class builds
 * the configuration, GL view, JNI bridge, store object, dialog handler and helpers in a fixed
 * order. Later callbacks go out to the GL view and to add-on objects that were loaded by class
 * name. The remaining methods are services that forward to those components, several returning int
 * 1 or 0 instead of boolean. setActivity and setMurlActivity must be called before onCreate2, and
 * most services need onCreate2 to have run.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Main helper class, controls everything else.
public class MurlPlatform
{
    //////////////////////////
    // Methods from the activity
    //////////////////////////
    public void setMurlActivity(MurlActivity activity)
    {
        this.murlActivity = activity;
    }
    
    
    public MurlActivity getMurlActivity()
    {
        return this.murlActivity;
    }
    
    
    /**
     * The activity set here is used for assets, system services, dialogs, storage and the helpers,
     * so it must be set before onCreate2.
     */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
    
    
    public Activity getActivity()
    {
        return this.activity;
    }
    
    
    /**
     * Components are built in dependency order. startupView must be read before createConfig, and
     * the config must exist before glView.start. glView is then handed to the store object and the
     * dialog handler, so reordering these steps passes null or an unfinished config. Add-ons are
     * instantiated early by loadCustomAddons, but their onCreate runs last, after every platform
     * component exists.
     */
    public void onCreate2(Bundle savedInstanceState)
    {
        MurlLog.debug("Murl", "MurlPlatform::onCreate() ...");
        
        // Set base view
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Set content view");
        this.murlActivity.startRendering();
        
        // Get startup view with config
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Get startup view");
        // A splash view that is not a MurlStartupView makes this cast throw ClassCastException; a
        // null view leaves startupView null and sends createConfig down its other branch.
        this.startupView = (MurlStartupView)this.murlActivity.getSplashView();

        // Create config
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Create config");
        this.createConfig();

        // Get all custom extension class names
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Get custom addon class names");
        this.loadCustomAddons();

        // Get all custom JNI class names
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Get custom JNI class names");
        String[] jniClassNames = this.murlActivity.getAssetDirs();

        // Create JNI bridge
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Init JNI bridge");
        this.jniBridge = new MurlJniBridge(jniClassNames);
        this.jniBridge.Init(this);
        
        // Get GL-View
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Get GL View");
        this.glView = (MurlGLView)this.murlActivity.getContentView();
        
        // Only a non-null view is made focusable and started with the configuration built above.
        if(this.glView != null)
        {
            this.glView.setFocusable(true);
            this.glView.setFocusableInTouchMode(true);
            
            this.glView.start(this, this.config);
        }

        // Create purchase controller
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Create purchase controller");
        // The object from createRenderer is kept as appStore and serves every store method below
        // as well as onActivityResult2.
        this.appStore = this.murlActivity.createRenderer(this.glView);
        this.appStore.init();

        // Create dialog handler
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Create dialog handler");
        this.dialogHandler = new MurlDialogHandler(this.activity, this, this.glView);
        this.dialogHandler.init();
        
        // Create font handler
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Create font handler");
        this.systemFontManager = new MurlTelephonyInfo();
        this.systemFontManager.init();
        
        this.storage = new MurlStorage(this.activity);
        
        // Create telephony helper
        this.activityHelper = new MurlActivityHelper(this.activity);
        
        // Let custom controls do some stuff
        MurlLog.debug("Murl", "MurlPlatform::onCreate(): Initializing custom controls");
        // HashMap iteration has no defined order, so add-ons receive this and every later
        // lifecycle callback in no particular order relative to each other.
        for(MurlAddon addon: addons.values())
        {
            addon.onCreate(savedInstanceState);
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onCreate() done");
    }
    
    
    /**
     * Add-ons get onDestroy before any platform component is de-initialised. Each component field
     * is then nulled, so a service call that reaches one of them afterwards throws
     * NullPointerException.
     */
    public void onDestroy2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onDestroy() ...");
        
        // Let custom controls do some stuff
        for(MurlAddon addon: addons.values())
        {
            addon.onDestroy();
        }
        
        // Destroy renderer
        this.glView.onDestroy();
        
        // Destroy font handler
        this.systemFontManager.deInit();
        this.systemFontManager = null;
        
        // Destroy dialog handler
        this.dialogHandler.deInit();
        this.dialogHandler = null;
        
        // Destroy purchase controller
        this.appStore.deInit();
        this.appStore = null;
        
        // Destroy JNI bridge
        this.jniBridge.DeInit();
        this.jniBridge = null;
        
        // Clean up
        for(AssetFileDescriptor ad: this.assetDescriptors.values())
        {
            try
            {
                ad.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Clearing after closing keeps getResourceFileHandle from handing out a closed descriptor
        // from the cache.
        this.assetDescriptors.clear();
        
        MurlLog.debug("Murl", "MurlPlatform::onDestroy() done");
    }
    
    
    public void onRestart2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onRestart() ...");
        
        // The GL view gets onStart both here and in onStart2.
        this.glView.onStart();
        
        // Let custom controls do some stuff
        for(MurlAddon addon: this.addons.values())
        {
            addon.onRestart();
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onRestart() done");
    }
    
    
    public void onStart2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onStart() ...");
        
        this.glView.onStart();
        
        // Let custom controls do some stuff
        for(MurlAddon addon: addons.values())
        {
            addon.onStart();
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onStart() done");
    }
    
    
    /**
     * Stop and pause notify add-ons before the GL view, while start and resume notify the GL view
     * first, so the GL view is first to come up and last to go down.
     */
    public void onStop2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onStop() ...");
        
        // Let custom controls do some stuff
        for(MurlAddon addon: addons.values())
        {
            addon.onStop();
        }
        
        // Destroy renderer
        this.glView.onStop();

        MurlLog.debug("Murl", "MurlPlatform::onStop() done");
    }
    
    
    public void onPause2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onPause() ...");
        
        // Let custom controls do some stuff
        for(MurlAddon addon: this.addons.values())
        {
            addon.onPause();
        }
        
        // Pause GL view
        this.glView.onPause();

        MurlLog.debug("Murl", "MurlPlatform::onPause() done");
    }
    
    public void onResume2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onResume() ...");
        
        // Resume GL view
        this.glView.onResume();
        
        // Let custom controls do some stuff
        for(MurlAddon addon: this.addons.values())
        {
            addon.onResume();
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onResume() done");
    }
    
    public void onSaveInstanceState2(Bundle outState)
    {
        MurlLog.debug("Murl", "MurlPlatform::onSaveInstanceState() ...");
        
        // Let custom controls do some stuff
        for(MurlAddon addon: this.addons.values())
        {
            addon.onSaveInstanceState(outState);
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onSaveInstanceState() done");
    }
    
    /**
     * The store object sees every activity result before the add-ons, and each add-on receives the
     * same codes whoever started the request.
     */
    public void onActivityResult2(int requestCode, int resultCode, Intent data)
    {
        MurlLog.debug("Murl", "MurlPlatform::onActivityResult(): req="+requestCode+" res="+resultCode);
        
        // Inform purchase control
        this.appStore.onActivityResult(requestCode, resultCode, data);
        
        // Let custom controls handle this
        for(MurlAddon addon: this.addons.values())
        {
            addon.onActivityResult(requestCode, resultCode, data);
        }
        
        MurlLog.debug("Murl", "MurlPlatform::onActivityResult() done");
    }
    
    
    public void onConfigurationChanged2(Configuration newConfig)
    {
        MurlLog.debug("Murl", "MurlPlatform::onConfigurationChanged(): newConfig="+newConfig.toString());
    }
    
    
    public void onBackPressed2()
    {
        MurlLog.debug("Murl", "MurlPlatform::onBackPressed()");
        
        // Back presses go only to the GL view; add-ons are not told.
        this.glView.onBackPressed();
    }
    
    public Dialog onCreateDialog2(int id)
    {
        MurlLog.debug("Murl", "MurlPlatform::onCreateDialog(): id="+id);
        // Returns whatever MurlDialogHandler builds for this id.
        return this.dialogHandler.createDialog(id);
    }
    
    
    //////////////////////////
    // Setters
    //////////////////////////
    public void setRequestedOrientation(int requestedOrientation)
    {
        // The value goes straight to Activity.setRequestedOrientation, so it must be one of
        // Android's screen orientation constants.
        this.activity.setRequestedOrientation(requestedOrientation);
    }
    
    
    //////////////////////////
    // Private
    //////////////////////////
    // Read all custom extension class names and create objects in it
    private void loadCustomAddons()
    {
        // Replaces the map created at field initialisation, so a second call would drop add-ons
        // created by the first.
        this.addons = new HashMap<String, MurlAddon>();
        
        // Command-line entries come first, then extension files. A name listed in both is
        // instantiated twice, and the later instance replaces the earlier one under the same key.
        ArrayList<String> addonClassNames = new ArrayList<String>();
        
        String[] clArgs = this.murlActivity.getCommandLineArgs();
        if(clArgs != null)
        {
            Collections.addAll(addonClassNames, clArgs);
        }
        
        String[] extensionFiles = this.murlActivity.getExtensionFiles();
        if(extensionFiles != null)
        {
            Collections.addAll(addonClassNames, extensionFiles);
        }
        
        for(String name: addonClassNames)
        {
            // Slash-separated names become dotted class names for Class.forName, e.g. "a/b/Plugin"
            // becomes "a.b.Plugin", which is also the map key.
            name = name.replace('/', '.');
            try
            {
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Create custom addon class "+name);
                Class<?> addonClass = Class.forName(name);
                // Each add-on class needs a public constructor taking exactly one Activity, and
                // murlActivity is passed as that argument.
                Constructor<?> cons = addonClass.getConstructor(new Class[] { Activity.class });
                Object newAddonObject = cons.newInstance(new Object[] { this.murlActivity });
                
                this.addons.put(name, (MurlAddon)newAddonObject);
            }
            catch(ClassNotFoundException ex)
            {
                // Each reflection failure is only logged, so a bad name leaves just that add-on
                // out while the rest still load.
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class "+name+", class not found");
            }
            catch(NoSuchMethodException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class "+name+", no such method");
            }
            catch(InstantiationException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class "+name+", instantiation exception");
            }
            catch(IllegalAccessException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class "+name+", illegal access");
            }
            catch(InvocationTargetException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::onCreate(): Failed to create custom addon class "+name+", invocation target exception");
            }
        }
    }
    
    
    /**
     * With a startup view, the config is built with false and handed to the view, which feeds it
     * view size and focus on each layout; without one it is built with true. Init runs in both
     * cases, and glView.start later receives this config.
     */
    private void createConfig()
    {
        if(this.startupView != null)
        {
            MurlLog.debug("Murl", "MurlPlatform::CreateConfig(): Have startup view");
            this.config = new MurlConfiguration(false);
            this.startupView.setConfig(this.config);
        }
        else
        {
            MurlLog.debug("Murl", "MurlPlatform::CreateConfig(): no startup view");
            this.config = new MurlConfiguration(true);
        }
        
        this.config.Init(this.activity, this);
        
        MurlLog.debug("Murl", "MurlPlatform::CreateConfig(): w="+this.config.mDisplaySurfaceWidth+", h="+this.config.mDisplaySurfaceHeight);
    }
    
    
    //////////////////////////
    // Getters
    //////////////////////////
    public MurlJniBridge getJniBridge()
    {
        return this.jniBridge;
    }
    
    
    //////////////////////////
    // Platform services
    //////////////////////////
    public long[] getResourceFileHandle(String filename)
    {
        // Returns {descriptor number, start offset, length} for an asset, or null when the asset
        // cannot be opened as a descriptor or its number cannot be read. Descriptors are cached by
        // file name and stay open until releaseResourceFileHandle or onDestroy2 closes them, so
        // repeated calls for one name share one descriptor.
        MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle("+filename+")");
        
        AssetFileDescriptor ad = null;
        
        // Reuse existing asset descriptor
        if(this.assetDescriptors.containsKey(filename))
        {
            ad = this.assetDescriptors.get(filename);
            
            MurlLog.verbose("Murl", "GetResourceFileHandle() reuse "+ad);
        }
        // Create new asset descriptor
        else
        {
            try
            {
                // openFd throws FileNotFoundException for assets stored compressed in the package,
                // which leads to a null result without caching.
                ad = this.activity.getAssets().openFd(filename);
            }
            catch(FileNotFoundException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle(), FileNotFoundException");
                ad = null;
            }
            catch(IOException ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle(), I/O exception");
                ad = null;
            }
            
            // Only descriptors that opened are cached, so a name that failed is tried again on the
            // next call.
            if(ad == null)
            {
                return null;
            }
            
            this.assetDescriptors.put(filename, ad);
            
            MurlLog.verbose("Murl", "GetResourceFileHandle() add "+ad);
        }
        
        // The descriptor can belong to a larger file that holds the asset; offset and length
        // locate it, e.g. offset 4096 and length 1000 mean bytes 4096 to 5095.
        long offset = ad.getStartOffset();
        long length = ad.getLength();
        
        FileDescriptor fd = ad.getFileDescriptor();
        
        Field field = null;
        Integer fid = null;
        
        try
        {
            // The int descriptor number is read from FileDescriptor's private field "descriptor"
            // through reflection; any of the three failures below is logged and yields null.
            field = fd.getClass().getDeclaredField("descriptor");
            field.setAccessible(true);
            
            fid = (Integer)field.get(fd);
        }
        catch(NoSuchFieldException ex)
        {
            MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle(), NoSuchFieldException exception");
            fid = null;
        }
        catch(IllegalArgumentException ex)
        {
            MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle(), IllegalArgumentException exception");
            fid = null;
        }
        catch(IllegalAccessException ex)
        {
            MurlLog.debug("Murl", "MurlPlatform::GetResourceFileHandle(), IllegalAccessException exception");
            fid = null;
        }
        
        if(fid == null)
        {
            return null;
        }
        
        // The int number is widened to long so all three values fit in one long array.
        return new long[] { fid.longValue(), offset, length };
    }
    
    
    /**
     * Returns 1 when the name was cached and has been removed, even if closing it failed. Returns
     * 0 for an unknown name, including a second release of the same name.
     */
    public int releaseResourceFileHandle(String filename)
    {
        MurlLog.debug("Murl", "MurlPlatform::ReleaseResourceFileHandle("+filename+")");

        if(this.assetDescriptors.containsKey(filename))
        {
            AssetFileDescriptor ad = this.assetDescriptors.remove(filename);
            
            try
            {
                ad.close();
            }
            catch(Exception ex)
            {
                MurlLog.debug("Murl", "MurlPlatform::ReleaseResourceFileHandle(), failed to close asset file descriptor");
            }
            
            return 1;
        }

        return 0;
    }

    
    /**
     * Reads a whole file into memory. Category "RESOURCE" opens an asset; any other category
     * resolves filename under getFileCategoryPath(category). Returns the bytes, or null on an
     * IOException such as a missing file. A null category throws NullPointerException.
     */
    public byte[] mapFile(String filename, String category)
    {
        InputStream is = null;
        try
        {
            MurlLog.debug("Murl", "MurlPlatform::MapFile("+filename+", "+category+")");
            
            if(category.compareTo("RESOURCE") == 0)
            {
                MurlLog.debug("Murl", "MurlPlatform::MapFile(), open asset stream");
                is = this.activity.getAssets().open(filename);
            }
            else
            {
                String p = this.getFileCategoryPath(category);
                File file = new File(p, filename);
                MurlLog.debug("Murl", "MurlPlatform::MapFile(), open file stream from '"+file.getAbsolutePath()+"'");
                is = new FileInputStream(file);
            }
            
            if(is == null)
            {
                MurlLog.debug("Murl", "MurlPlatform::MapFile(), no stream");
                return null;
            }
            
            MurlLog.debug("Murl", "MurlPlatform::MapFile(), get bytes");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies in 8192-byte chunks until read returns -1; with full reads, a 20000-byte file
            // takes reads of 8192, 8192 and 3616 bytes.
            byte[] chunk = new byte[8192];
            for (int n; (n = is.read(chunk)) != -1; )
                bytes.write(chunk, 0, n);
            is.close();
            byte[] b = bytes.toByteArray();
            MurlLog.debug("Murl", "MurlPlatform::MapFile(), get bytes done");
            
            return b;
        }
        catch(IOException ex)
        {
            MurlLog.debug("Murl", "MurlPlatform::MapFile(), I/O exception");
            if(is != null)
            {
                try { is.close(); } catch(IOException closeEx) { /* already failing */ }
            }
        }
        
        return null;
    }

    
    /**
     * Returns 1 only for an existing regular file, and 0 for a missing path or anything else such
     * as a directory.
     */
    public static int isRegularFile(String path)
    {
        File file = new File(path);
        
        if(!file.exists())
        {
            return 0;
        }
        
        if(file.isFile())
        {
            return 1;
        }
        
        return 0;
    }
    
    
    /**
     * Returns 1 only for an existing directory, and 0 for a missing path or a regular file.
     */
    public static int isDirectory(String path)
    {
        File file = new File(path);
        
        if(!file.exists())
        {
            return 0;
        }
        
        if(file.isDirectory())
        {
            return 1;
        }
        
        return 0;
    }

    
    /**
     * Returns 1 when the directory already exists or mkdirs creates it along with any missing
     * parents. Returns 0 when mkdirs fails, as it does for a path naming an existing regular file.
     */
    public static int createDirectory(String path)
    {
        if(isDirectory(path) != 0)
        {
            return 1;
        }
        
        File file = new File(path);
        
        if(file.mkdirs())
        {
            return 1;
        }
        
        return 0;
    }
    
    
    public void terminate()
    {
        MurlLog.debug("Murl", "MurlPlatform::Terminate()");
        
        this.activity.finish();
    }
    
    public void rumble(long duration)
    {
        MurlLog.debug("Murl", "MurlPlatform::Rumble(), d="+duration);
        
        Vibrator vibrator = (Vibrator)this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        
        if(vibrator != null)
        {
            // Vibrator patterns alternate wait and vibrate times in milliseconds, so {0, duration}
            // vibrates at once for duration ms, and repeat index -1 plays it only once.
            long pattern[] = new long[2];
            pattern[0] = 0;
            pattern[1] = duration;
            
            vibrator.vibrate(pattern, -1);
        }
    }
    
    // Open the default system browser and navigate to the given URL.
    public void openUrlInSystemBrowser(String url)
    {
        try
        {
            // Uri.parse accepts any string; if no app can handle the intent, startActivity throws
            // and the failure is only logged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }
        catch(Exception ex)
        {
            MurlLog.debug("Murl", "MurlPlatform::OpenUrlInSystemBrowser(), Exception: " + ex.toString());
        }
    }
    
    // Send an eMail via the system chooser
    public int sendEmail(String subject, String body, String[] to, String[] cc, String[] bcc)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc2822");
        
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
        emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        
        // Allowing to start the eMail client from OUTSIDE the current activity: add FLAG_ACTIVITY_NEW_TASK to the intent
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        int success = 1;
        
        try
        {
            // Returns 1 unless starting the chooser throws; it says nothing about whether a
            // message was actually sent.
            activity.startActivity(Intent.createChooser(emailIntent, "eMail"));
        }
        catch(Exception ex)
        {
            // Something went wrong, store the error and return 0 later
            MurlLog.debug("Murl", "MurlPlatform::SendEmail(), Exception: " + ex.toString());
            success = 0;
        }
        
        return success;
    }

    
    public void sendGetUrlRequest(long callbackId, String urlString, float timeoutSeconds)
    {
        MurlLog.debug("Murl", "MurlPlatform::SendGetUrlRequest(), id="+Long.toString(callbackId)+", url="+urlString);
        // A new MurlUrlRequest is built per call, carrying the GL view and the caller's callbackId
        // unchanged.
        MurlUrlRequest urlRequest = new MurlUrlRequest(this.glView, callbackId, urlString, timeoutSeconds);
        urlRequest.sendGetRequest();
    }
    
    
    public void sendPostUrlRequest(long callbackId, String urlString, byte[] postData, String contentType, float timeoutSeconds)
    {
        MurlLog.debug("Murl", "MurlPlatform::SendPostUrlRequest(), id="+Long.toString(callbackId)+", url="+urlString);
        // Same as the GET path, plus the body bytes and content type.
        MurlUrlRequest urlRequest = new MurlUrlRequest(this.glView, callbackId, urlString, timeoutSeconds);
        urlRequest.sendPostRequest(postData, contentType);
    }

    
    // Show the software keyboard
    public void showKeyboard()
    {
        MurlLog.debug("Murl", "MurlPlatform::ShowKeyboard()");
        
        glView.showKeyboard();
    }
    
    // Hide the software keyboard
    public void hideKeyboard()
    {
        MurlLog.debug("Murl", "MurlPlatform::HideKeyboard()");
        
        glView.hideKeyboard();
    }
    
    //////////////////////////
    // Helpers
    //////////////////////////
    public String getFileCategoryPath(String cat)
    {
        // Return path for category constant
        if(cat.compareTo("ROOT") == 0)
        {
            // Matching is exact and case-sensitive. An unknown category returns the empty string,
            // and a null category throws NullPointerException. mapFile uses this for every
            // category except RESOURCE.
            return this.config.mFileCategoryPathRoot;
        }
        else if(cat.compareTo("APPLICATION") == 0)
        {
            return this.config.mFileCategoryPathApplication;
        }
        else if(cat.compareTo("CURRENT") == 0)
        {
            return this.config.mFileCategoryPathCurrent;
        }
        else if(cat.compareTo("RESOURCE") == 0)
        {
            return this.config.mFileCategoryPathResource;
        }
        else if(cat.compareTo("SHARED") == 0)
        {
            return this.config.mFileCategoryPathShared;
        }
        else if(cat.compareTo("PRIVATE") == 0)
        {
            return this.config.mFileCategoryPathPrivate;
        }
        else if(cat.compareTo("CACHE") == 0)
        {
            return this.config.mFileCategoryPathCache;
        }
        else if(cat.compareTo("TEMPORARY") == 0)
        {
            return this.config.mFileCategoryPathTemporary;
        }
        else if(cat.compareTo("LIBRARY") == 0)
        {
            return this.config.mFileCategoryPathLibrary;
        }
        else
        {
            return "";
        }
    }
    
    // Show a system dialog
    public void showDialog(final int dialogId)
    {
        // View.post runs the Runnable on the view's UI thread, so this may be called from any
        // thread; the dialog appears later, not before this method returns.
        this.glView.post(new Runnable()
                    {
                        public void run()
                        {
                            MurlPlatform.this.activity.showDialog(dialogId);
                        }
                    });
    }
    
    // Hide a system dialog
    public void dismissDialog(final int dialogId)
    {
        // Dismissal is queued the same way, so a dismiss posted after a show runs after it.
        this.glView.post(new Runnable()
                         {
                             public void run()
                             {
                                 MurlPlatform.this.activity.dismissDialog(dialogId);
                             }
                         });
    }
    
    public MurlDialogHandler getDialogHandler()
    {
        return this.dialogHandler;
    }
    
    // Get the font handler
    public MurlTelephonyInfo getSystemFontManager()
    {
        return this.systemFontManager;
    }
    
    // Is an IAP store available ?
    public int isAppStoreAvailable()
    {
        // Store booleans are turned into 1 or 0 here and in connect and disconnect, while consume,
        // confirm and restore pass the store's int through unchanged.
        if(this.appStore.isAvailable()) return 1;
        return 0;
    }
    
    // Set the app store key
    public void setAppStoreKey(String key)
    {
        this.appStore.setKey(key);
    }
    
    // Connect to the app store
    public int connectToAppStore()
    {
        MurlLog.debug("Murl", "MurlPlatform::ConnectToAppStore()");
        if(this.appStore.connect()) return 1;
        return 0;
    }
    
    // Disconnect from the app store
    public int disconnectFromAppStore()
    {
        MurlLog.debug("Murl", "MurlPlatform::DisconnectFromAppStore()");
        if(this.appStore.disconnect()) return 1;
        return 0;
    }
    
    // Purchase an item via the AppStore
    public void purchaseAppStoreProduct(String itemId)
    {
        MurlLog.debug("Murl", "MurlPlatform::PurchaseAppStoreProduct(): id="+itemId);
        this.appStore.purchaseProduct(itemId);
    }
    
    // Consume a purchased item
    public int consumeAppStoreProduct(String itemId)
    {
        MurlLog.debug("Murl", "MurlPlatform::ConsumeAppStoreProduct(): id="+itemId);
        return this.appStore.consumeProduct(itemId);
    }
    
    // Confirm a consumed item
    public int confirmConsumedAppStoreProduct(String itemId)
    {
        MurlLog.debug("Murl", "MurlPlatform::ConfirmConsumedAppStoreProduct(): id="+itemId);
        return this.appStore.confirmConsumedProduct(itemId);
    }
    
    // Restore previous purchases
    public int restoreAppStoreTransactions()
    {
        MurlLog.debug("Murl", "MurlPlatform::RestoreAppStoreTransactions()");
        return this.appStore.restoreTransactions();
    }
    
    // Get a storage value by key as int
    public int getStorageInt(String key)
    {
        return this.storage.getInt(key);
    }
    
    // Get a storage value by key as string
    public String getStorageString(String key)
    {
        return this.storage.getString(key);
    }
    
    // Set a storage value by key
    public int setStorageInt(String key, String value)
    {
        return this.storage.setValue(key, value);
    }
    
    // Remove a storage entry
    public int removeStorage(String key)
    {
        return this.storage.remove(key);
    }

    // Get the name of the current network provider
    public String getTelephonyCarrierName()
    {
        String carrierName = this.activityHelper.getCarrierName();
        MurlLog.debug("Murl", "MurlPlatform::GetTelephonyCarrierName(): "+carrierName);
        return carrierName;
    }

    // Get the country code of the current network
    public String getTelephonyCountryCode()
    {
        String countryCode = this.activityHelper.getCountryCode();
        MurlLog.debug("Murl", "MurlPlatform::GetTelephonyCountryCode(): "+countryCode);
        return countryCode;
    }

    // Get the network code of the current network
    public String getTelephonyNetworkCode()
    {
        String networkCode = this.activityHelper.getNetworkCode();
        MurlLog.debug("Murl", "MurlPlatform::GetTelephonyNetworkCode(): "+networkCode);
        return networkCode;
    }

    // Turn the orientation listener on or off
    public void setOrientationActive(boolean active)
    {
        this.glView.setOrientationActive(active);
    }

    // Set the display surface orientation
    public void setDisplaySurfaceOrientation(int orientation)
    {
        this.glView.setDisplaySurfaceOrientation(orientation);
    }

    public void applySystemUiFlags(int flags)
    {
        boolean useLowProfile = false;
        boolean useImmersiveSticky = false;

        boolean recreateUi = false;

        // Bit 0x01 requests low profile and bit 0x02 immersive sticky; other bits are ignored.
        if((flags & 0x01) != 0) useLowProfile = true;
        if((flags & 0x02) != 0) useImmersiveSticky = true;


        // A change is stored only when the value differs and the SDK level is high enough: 14 for
        // low profile, 19 for immersive sticky. For example, flags = 3 on SDK 16 updates only the
        // low profile setting.
        if(useLowProfile != this.config.mLowProfileNavigationBarEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            this.config.mLowProfileNavigationBarEnabled = useLowProfile;
            recreateUi = true;
        }

        if(useImmersiveSticky != this.config.mHideNavigationBarImmersiveStickyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            this.config.mHideNavigationBarImmersiveStickyEnabled = useImmersiveSticky;
            recreateUi = true;
        }

        // Navigation bar flags are reapplied only when a stored setting actually changed, and only
        // if murlActivity was set.
        if(recreateUi && this.murlActivity != null)
        {
            this.murlActivity.applyNavigationBarFlags();
        }
    }

    public MurlConfiguration getConfig()
    {
        return this.config;
    }
    

    //////////////////////////
    // Members
    //////////////////////////
    MurlAppStore appStore;

    // Parent activity
    private Activity activity;
    private MurlActivity murlActivity;
    
    // JNI bridge
    private MurlJniBridge jniBridge;
    
    // Assets
    private Map<String, AssetFileDescriptor> assetDescriptors = new HashMap<String, AssetFileDescriptor>();
    
    // Main OpenGL view
    private MurlGLView glView;
    
    // Startup view
    private MurlStartupView startupView;
    
    // Config based on startup view and activity parameters
    private MurlConfiguration config;
    
    // System dialog handler
    private MurlDialogHandler dialogHandler;
    
    // Font handler
    private MurlTelephonyInfo systemFontManager;
    
    // Storage access
    private MurlStorage storage;
    
    // Telephony helper
    private MurlActivityHelper activityHelper;
    
    // Map from class name to instantiated objects of custom extension classes
    private HashMap<String, MurlAddon> addons = new HashMap<String, MurlAddon>();
}
