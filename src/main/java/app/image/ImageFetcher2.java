package app.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images into image views off the UI thread: each view shows the loading image until its
 * bitmap arrives, and a later load into the same view cancels the earlier one. A URL whose load
 * failed is not tried again.
 */
public abstract class ImageFetcher2 {

    /** The load running for each view; touched on the UI thread only. */
    public static final Map<ImageView, LoadTask> tasks = new WeakHashMap<ImageView, LoadTask>();

    public final Resources resources;
    public LruCache<String, Bitmap> memoryCache;
    public final Set<String> failedUrls = Collections.synchronizedSet(new HashSet<String>());
    public Bitmap loadingBitmap;
    public int loadingImage;
    public int imageSize;
    public volatile boolean exitTasksEarly;
    public boolean pauseWork;
    public final Object pauseLock = new Object();

    public ImageFetcher2(Context context, int imageSize) {
        resources = context.getResources();
        this.imageSize = imageSize;
    }

    /** Bitmap for data, decoded toward size pixels, or null; runs on a worker thread. */
    public abstract Bitmap processBitmap(String data, int type, int size);

    public void setLoadingImage(int resId) {
        loadingImage = resId;
        loadingBitmap = null;
    }

    public void setLoadingBitmap(Bitmap bitmap) {
        loadingBitmap = bitmap;
    }

    /** True once a load of url failed. */
    public boolean isUnavailable(String url) {
        return failedUrls.contains(url);
    }

    /** Workers wait while paused, for example during a fling. */
    public void setPauseWork(boolean pause) {
        synchronized (pauseLock) {
            pauseWork = pause;
            if (!pause) pauseLock.notifyAll();
        }
    }

    /** While set, loads that have not started yet end without loading. */
    public void setExitTasksEarly(boolean exitEarly) {
        exitTasksEarly = exitEarly;
        setPauseWork(false);
    }

    public static void cancelWork(ImageView imageView) {
        LoadTask task = tasks.remove(imageView);
        if (task != null) task.cancel(true);
    }

    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, 3);
    }

    /**
     * data: a URL string, a java.net.URL or, with type 5, a UPnP object id. The image is decoded
     * toward the view's size, or the fetcher's image size before the view is measured.
     */
    public void loadImage(Object data, ImageView imageView, int type) {
        if (data == null || imageView == null) return;
        String key = String.valueOf(data);
        Bitmap bitmap = memoryCache == null ? null : memoryCache.get(key);
        if (bitmap != null) {
            cancelWork(imageView);
            imageView.setImageDrawable(new RecyclingDrawable(resources, bitmap));
            return;
        }
        LoadTask running = tasks.get(imageView);
        if (running != null && running.data.equals(key)) return;
        cancelWork(imageView);
        if (loadingBitmap != null) imageView.setImageBitmap(loadingBitmap);
        else imageView.setImageResource(loadingImage);
        if (isUnavailable(key)) return;
        int size = Math.max(imageView.getWidth(), imageView.getHeight());
        LoadTask task = new LoadTask(key, type, size > 0 ? size : imageSize, imageView);
        tasks.put(imageView, task);
        task.executeOnExecutor(BackgroundTask.threadPoolExecutor);
    }

    public class LoadTask extends BackgroundTask<Void, Void, Bitmap> {
        public final String data;
        public final int type;
        public final int size;
        public final WeakReference<ImageView> view;

        public LoadTask(String data, int type, int size, ImageView imageView) {
            this.data = data;
            this.type = type;
            this.size = size;
            view = new WeakReference<ImageView>(imageView);
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (exitTasksEarly || isCancelled()) return null;
            Bitmap bitmap = processBitmap(data, type, size);
            if (bitmap == null) {
                if (!isCancelled()) failedUrls.add(data);
            } else if (memoryCache != null) {
                memoryCache.put(data, bitmap);
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            ImageView imageView = view.get();
            if (imageView == null || tasks.get(imageView) != this) return;
            tasks.remove(imageView);
            if (bitmap != null) imageView.setImageDrawable(new RecyclingDrawable(resources, bitmap));
        }
    }
}
