package app.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's folders and the names of cached image files.
 */
public class FileUtils {

    /**
     * The database folder: the native library and MediaLibraryDatabase keep <udn>.db here, and the
     * image cache lives here too (Image_Cache/ and <udn>/AlbumArt/). Set by CacheParams, which
     * makes the folder first.
     */
    public static File rootDir;

    public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    public static class CacheParams {
        public final File diskCacheDir;
        public float memCacheSizePercent = 0.1f;

        /** uniqueName: callers pass null; the cache shares the database folder. */
        public CacheParams(Context context, String uniqueName) {
            diskCacheDir = rootDir = getDirectory(context, "Database");
        }

        /** Share of the app's maximum memory given to the memory cache, 0.01 to 0.8. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = Math.max(0.01f, Math.min(percent, 0.8f));
        }
    }

    /** The named folder in the app's files folder, made when missing. */
    public static File getDirectory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Cache file name of a URL (or object id): the hex MD5 of its text. */
    public static String getCacheFileName(String url) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
