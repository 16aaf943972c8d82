/*
 * An ImageView shown at startup that takes whatever size its layout spec gives. Once a
 * MurlConfiguration is attached through setConfig, it reports its laid-out width, height and last
 * known window focus to that configuration on each layout. Focus changes are recorded when they
 * happen but reach the configuration only at the next layout.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MurlStartupView extends ImageView
{
    public MurlStartupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MurlStartupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    
    // Called by the Android framework as we should prepare the view size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and the suggested minimum
        // for UNSPECIFIED, so the image's own size plays no part; an AT_MOST width of 1080
        // measures 1080.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        
        setMeasuredDimension(w, h);
    }
    
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        
        MurlLog.debug("Murl", "MurlStartupView::onLayout(): v="+isShown()+" c="+changed+" l="+left+" r="+right+" t="+top+" b="+bottom);
        
        if(this.config != null)
        {
            MurlLog.debug("Murl", "MurlStartupView::onLayout(): Have config");
            
            // Size comes from the layout bounds, e.g. left 0 and right 720 give width 720. Focus
            // is the value stored by onWindowFocusChanged, which is false until that method is
            // first called.
            this.config.SetViewSize(right - left, bottom - top);
            this.config.WindowFocusChanged(this.windowFocused);
            
            if(this.windowFocused)
            {
                MurlLog.debug("Murl", "MurlStartupView::onLayout(): Have focus");
            }
            else
            {
                MurlLog.debug("Murl", "MurlStartupView::onLayout(): No focus");
            }
        }
        else
        {
            MurlLog.debug("Murl", "MurlStartupView::onLayout(): No config");
        }
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        MurlLog.debug("Murl", "MurlStartupView::onWindowFocusChanged(): focus="+hasWindowFocus);
        
        super.onWindowFocusChanged(hasWindowFocus);
        
        // Only stored here; the config learns of it at the next onLayout.
        this.windowFocused = hasWindowFocus;
    }
    
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        MurlLog.debug("Murl", "MurlStartupView::onDraw()");
        
        super.onDraw(canvas);
    }
    
    
    // Set the configuration that receives view size and focus updates on layout
    public void setConfig(MurlConfiguration config)
    {
        MurlLog.debug("Murl", "MurlStartupView::onLayout(): Config set");
        this.config = config;
    }
    
    
    private MurlConfiguration config;
    
    // Is changed in onWindowFocusChanged(), depending on focus
    private boolean windowFocused;
}
