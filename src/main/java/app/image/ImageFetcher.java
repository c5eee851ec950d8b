package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

import com.velvenia.LuminController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images over HTTP into the disk cache that other views read directly:
 * diskCacheDir/Image_Cache/key, and the covers UPnP_Manager saves in diskCacheDir/udn/AlbumArt/key,
 * where key is FileUtils.getCacheFileName of the URL (or object id).
 */
public class ImageFetcher extends ImageFetcher2 {

    public FileUtils.CacheParams cacheParams;
    public String udn = "";
    public String deviceUrl;

    public ImageFetcher(Context context, int size) {
        super(context, size);
    }

    public void addImageCache(FragmentManager fragmentManager, FileUtils.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        memoryCache = new LruCache<String, Bitmap>((int) (cacheParams.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /** deviceUrl: the current server's description URL, against which relative image URLs resolve. */
    public void setServerInfo(String udn, String deviceUrl) {
        this.udn = udn;
        this.deviceUrl = deviceUrl;
    }

    /** Object ids belong to one server, so the memory cache is emptied. */
    public void onServerChanged(String udn) {
        this.udn = udn;
        if (memoryCache != null) memoryCache.evictAll();
    }

    public void setImageSize(int size) {
        imageSize = size;
    }

    /** An inactive fetcher lets loads that have not started end without loading. */
    public void setActive(boolean active) {
        setExitTasksEarly(!active);
    }

    /** Disk files are written whole as each image arrives, so nothing is pending. */
    public void flushCache() {
    }

    public void closeCache() {
        if (memoryCache != null) memoryCache.evictAll();
    }

    public void destroy() {
        for (LoadTask task : tasks.values()) task.cancel(true);
        tasks.clear();
        closeCache();
    }

    @Override
    public Bitmap processBitmap(String data, int type, int size) {
        String key = FileUtils.getCacheFileName(data);
        File file = new File(cacheParams.diskCacheDir, udn + File.separator + "AlbumArt" + File.separator + key);
        // Type 5 passes an object id, whose art URL the server gives; some callers pass a URL.
        boolean objectId = type == 5 && !data.contains("://");
        if (!file.exists()) {
            // An object id belongs to its server, so its art stays in the server's folder.
            if (!objectId) file = new File(cacheParams.diskCacheDir, "Image_Cache" + File.separator + key);
            if (!file.exists()) {
                String url = objectId ? LuminController.getInstance().getAlbumArt(data) : data;
                if (!download(url, file)) return null;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = size > 0 ? ImageUtils.calculateInSampleSize(options, size, size) : 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public boolean download(String url, File file) {
        if (url == null || url.isEmpty()) return false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(deviceUrl == null ? null : new URL(deviceUrl), url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            file.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
