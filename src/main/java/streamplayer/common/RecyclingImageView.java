/*
 * Shows an image while tracking whether RecyclingDrawables are on screen: each drawable set on the
 * view is flagged displayed and the one it replaces is flagged not displayed, including every
 * layer of a LayerDrawable. Detaching sets the drawable to null, so the last image is unflagged
 * too. onMeasure can size the view from the drawable's aspect ratio when adjustViewBounds is on
 * and DeviceCapabilities enables it. The remaining fields hold an image type, URL and loaded flag
 * for callers.
 */
package streamplayer.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.DeviceCapabilities;
import app.image.RecyclingDrawable;

public class RecyclingImageView extends AppCompatImageView
{
	
	public int imageType;
	public String imageURL;
	public boolean loadedArt;
	
	/**
	 * True if any ViewGroup ancestor delays its children's pressed state, as scrolling containers
	 * do; onMeasure then lets the aspect-derived size exceed the measure spec.
	 */
	public final boolean shouldDelayPressedState()
	{
		ViewParent parent = getParent();
		while ((parent != null) && (parent instanceof ViewGroup))
		{
			if (((ViewGroup) parent).shouldDelayChildPressedState())
			{
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	// Whenever the drawable is changed ensure that its displayed flag is set appropriately.
	public static void setDrawableDisplayed(Drawable drawable, boolean displayed)
	{
		// Drawables that are neither RecyclingDrawable nor LayerDrawable, and null, are left
		// untouched; layers are handled by recursion, so nested LayerDrawables work too.
		if (drawable instanceof RecyclingDrawable)
		{
			((RecyclingDrawable) drawable).setDisplayed(displayed);
		}
		else if (drawable instanceof LayerDrawable)
		{
			LayerDrawable layerDrawable = ((LayerDrawable) drawable);
			int numDrawables = layerDrawable.getNumberOfLayers();
			for (int i = 0; i < numDrawables; i++)
			{
				setDrawableDisplayed(layerDrawable.getDrawable(i), displayed);
			}
		}
	}

    public RecyclingImageView(Context context) {
        super(context);
    }
 
    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getImageType()
    {
    	return imageType;
    }

    public String getImageURL()
    {
    	return imageURL;
    }

    public boolean getLoadedArt()
    {
    	return loadedArt;
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Release the current drawable.
        setImageDrawable(null);
    	
    	// Clearing the URL lets a reused view tell that it no longer shows the image it loaded
    	// before.
    	imageURL = null;
    	
    	super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	Drawable d = getDrawable();
        
    	if ((null == d) || (!DeviceCapabilities.useCustomImageMeasure() || !getAdjustViewBounds()))
    	{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
    	}

        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();

        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        
        if (hSpecMode == MeasureSpec.EXACTLY && wSpecMode != MeasureSpec.EXACTLY)
        {
        	// Size is dependent on height
    		int desiredWidth = dw * heightSize / dh;
        	
    		if (shouldDelayPressedState())
    		{
    			setMeasuredDimension(desiredWidth, heightSize);
    		}
    		else
    		{
    			// Outside a delaying container the width is capped by the width spec.
    			setMeasuredDimension(Math.min(desiredWidth, widthSize), Math.min(heightSize, heightSize));
    		}
        }
        else if (wSpecMode == MeasureSpec.EXACTLY && hSpecMode != MeasureSpec.EXACTLY)
        {
        	// Size is dependant on width
            int desiredHeight = dh * widthSize / dw;
    		if (shouldDelayPressedState())
    		{
    			setMeasuredDimension(widthSize, desiredHeight);
    		}
    		else
    		{
    			setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(desiredHeight, heightSize));
    		}
        }
        else
        {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
    	// Read before the super call replaces it, so the outgoing drawable can still be unflagged.
    	Drawable oldDrawable = getDrawable();

    	super.setImageDrawable(drawable);

    	// Mark the newly attached Drawable displayed (or each Drawable in a LayerDrawable).
        setDrawableDisplayed(drawable, true);
        
        // Clean up oldDrawable if no longer in use
        setDrawableDisplayed(oldDrawable, false);
    }

    public void setImageType(int pos)
    {
    	imageType = pos;
    }
    
    public void setImageURL(String uri)
    {
    	imageURL = uri;
    }
    
    public void setLoadedArt(boolean b)
    {
    	loadedArt = b;
    }
    

}
