package app.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Platform version checks and small device helpers.
 */
public class DeviceCapabilities {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** Intent.EXTRA_REFERRER exists from API 22. */
    public static boolean supportsReferrer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Before Honeycomb image loading is paused during a fling. */
    public static boolean canLoadWhileFlinging() {
        return hasHoneycomb();
    }

    /** setFastScrollAlwaysVisible exists from Honeycomb. */
    public static boolean alwaysShowFastScroll() {
        return hasHoneycomb();
    }

    /** Before API 18 adjustViewBounds does not scale an image up, so RecyclingImageView measures it. */
    public static boolean useCustomImageMeasure() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Devices without an action bar (before Honeycomb) get the fullscreen theme. */
    public static boolean shouldUseFullscreenTheme() {
        return !hasHoneycomb();
    }

    /** True before Lollipop; from Lollipop on BitmapFactory ignores inPurgeable. */
    public static boolean isPurgeableSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** The search and name field frames need no change on the versions this build runs on. */
    public static void adjustLayout(View view) {
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** An RSA public key from its X.509 encoding. */
    public static PublicKey toPublicKey(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }
}
