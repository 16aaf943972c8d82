/*
 * Connects Android activity callbacks to a MurlPlatform. onCreate builds the platform and
 * registers this activity with it in both roles, and the later lifecycle, configuration, back,
 * dialog and result callbacks are forwarded to the matching platform methods. It also keeps the
 * window fullscreen and sets the system UI visibility from the platform's config, moving that call
 * onto the UI thread when needed. Subclasses supply getContentView and startRendering; the other
 * interface getters return fixed defaults.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class MurlActivityBase extends Activity implements MurlActivity
{
    protected MurlPlatform platform;

    public MurlPlatform getPlatform() {
        return platform;
    }

    @Override
    public MurlRenderer createRenderer(MurlGLView murlGLView) {
        // Needs platform, so this is only valid after onCreate has created it.
        return new MurlGLRenderer(platform, murlGLView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // Android requires window features to be requested before any content is added to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The activity is registered with the platform before onCreate2 runs. Every other callback
        // here except onActivityResult uses platform without a null check, so they rely on this
        // having completed.
        platform = new MurlPlatform();
        platform.setMurlActivity(this);
        platform.setActivity(this);
        platform.onCreate2(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        platform.onDestroy2();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        platform.onRestart2();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        platform.onStart2();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        platform.onStop2();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        platform.onPause2();
    }

    @Override
    protected void onResume()
    {
        // Fullscreen is set again on every resume, before super.onResume, so coming back to the
        // activity restores it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onResume();
        platform.onResume2();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The platform writes its state into outState before super saves the view hierarchy state
        // into the same bundle.
        platform.onSaveInstanceState2(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Navigation bar flags are reapplied each time focus is gained; losing focus changes
        // nothing.
        if(hasFocus) {
            applyNavigationBarFlags();
        }
    }

    @Override
    public void applyNavigationBarFlags(){
        // On API 19 or later with immersive sticky enabled, the navigation bar and status bar are
        // hidden. With it disabled, control falls to the next branch, because those versions also
        // pass the API 14 check, and low profile or visible is chosen there. Below API 14 no flags
        // are set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && platform.getConfig().mHideNavigationBarImmersiveStickyEnabled) {
            postSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(platform.getConfig().mLowProfileNavigationBarEnabled){
    		    postSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }else{
                postSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    void postSystemUiVisibility(final int flags) {

        // Views may only be changed on the UI thread, so a call from another thread is posted with
        // runOnUiThread and takes effect later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setSystemUiVisibility(flags);
        } else {
            runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    setSystemUiVisibility(flags);
                }
            });
        }
    }

    void setSystemUiVisibility(int flags){
        View view = getWindow().getDecorView();
   		try {
               // invoked via reflection, any failure is ignored
               Method setSystemUiVisibility = view.getClass().getMethod("setSystemUiVisibility", int.class);
               setSystemUiVisibility.invoke(view, flags);
    		} catch (Throwable ignored) {
    		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        platform.onConfigurationChanged2(newConfig);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back behaviour of finishing the activity happens
        // only if the platform does it.
        platform.onBackPressed2();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return platform.onCreateDialog2(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // platform is null until onCreate has run.
        if (platform != null) {
            platform.onActivityResult2(requestCode, resultCode, data);
        }
    }

    @Override
    public View getSplashView() {
        return null;
    }

    @Override
    public String getLaunchArgument() {
        return "none"; // default is "none"
    }

    @Override
    public String[] getCommandLineArgs() {
        return null; // default is null
    }

    @Override
    public String[] getExtensionFiles() {
        return null; // default is null
    }

    @Override
    public String[] getAssetDirs() {
        return null; // default is null
    }
}
