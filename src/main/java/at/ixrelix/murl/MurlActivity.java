package at.ixrelix.murl;

import android.view.View;

/**
 * Callbacks the platform layer makes into the hosting activity. MurlActivityBase supplies the
 * defaults noted on the optional getters below.
 */
public interface MurlActivity {

    MurlRenderer createRenderer(MurlGLView murlGLView);

    void startRendering();

    View getContentView();
    View getSplashView();                   // default is null
    String getLaunchArgument();             // default is "none"
    String[] getCommandLineArgs();          // default is null
    String[] getExtensionFiles();           // default is null
    String[] getAssetDirs();                // default is null

    public void applyNavigationBarFlags();
}
