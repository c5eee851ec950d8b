package app.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that RecyclingImageView marks as it is shown (true) and replaced (false). The
 * bitmap stays in the fetcher's memory cache, so it is never recycled here.
 */
public class RecyclingDrawable extends BitmapDrawable {

    public boolean displayed;

    public RecyclingDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
