/*
 * Tests the image fetcher and its caches against a local HTTP server that counts every request.
 * Setup builds cache parameters and a fetcher, renders a 20 by 20 PNG and serves it only at
 * /cover.png. Each test starts loads and polls until the URL reaches the memory cache or is marked
 * unavailable. The request counter shows when the network was not used, either because a cover was
 * already on disk or because a failed URL is remembered.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    Context context;
    FileUtils.CacheParams params;
    ImageFetcher fetcher;
    HttpServer server;
    String base;
    final AtomicInteger hits = new AtomicInteger();
    byte[] png;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        params = new FileUtils.CacheParams(context, null);
        fetcher = new ImageFetcher(context, 100);
        fetcher.addImageCache(null, params);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        png = bytes.toByteArray();
        // Loopback stand-in for an image host: /cover.png answers the image, anything else 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request, found or not, increments hits before it is answered.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 sends the 404 with no body, so only the 200 answer writes the PNG
            // bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // Binding to port 0 lets the system choose a free port, which is read back here to build
        // the base URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls at most 100 times at 50 ms, about five seconds, and returns early once the URL is in
     * memory or marked unavailable. It never fails on timeout; the assertions that follow report
     * that.
     */
    void await(String url) throws InterruptedException {
        for (int i = 0; i < 100 && fetcher.memoryCache.get(url) == null && !fetcher.isUnavailable(url); i++) Thread.sleep(50);
    }

    @Test
    public void readersAndWriterShareKeyAndFolders() throws Exception {
        // The disk cache root must equal the Database directory so that downloads and readers of
        // saved art use the same folders.
        assertEquals(FileUtils.getDirectory(context, "Database"), FileUtils.rootDir);
        assertEquals(FileUtils.rootDir, params.diskCacheDir);

        // A download lands where QueueAdapter, NowPlayingFragment and AlbumArtFragment look.
        String url = base + "/cover.png";
        fetcher.loadImage(url, new ImageView(context));
        await(url);
        assertNotNull(fetcher.memoryCache.get(url));
        assertTrue(new File(params.diskCacheDir + File.separator + "Image_Cache" + File.separator + FileUtils.getCacheFileName(url)).exists());

        // A cover saved the way UPnP_Manager saves it is found without the network.
        String cover = base + "/gone.png";
        // Builds rootDir/uuid:server/AlbumArt/ followed by the cache file name of the URL, the
        // same key the download path uses under Image_Cache.
        File saved = new File(String.format("%s/%s/AlbumArt/", FileUtils.rootDir.toString(), "uuid:server") + FileUtils.getCacheFileName(cover));
        saved.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(saved);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(FileUtils.compressFormat, 70, out);
        out.close();
        // After this call the fetcher finds the cover under that server's AlbumArt folder, as the
        // zero hit count below shows.
        fetcher.onServerChanged("uuid:server");
        // Resetting the counter means a final count of zero proves the cover came from disk alone.
        hits.set(0);
        fetcher.loadImage(cover, new ImageView(context));
        await(cover);
        assertNotNull(fetcher.memoryCache.get(cover));
        assertEquals(0, hits.get());
    }

    @Test
    public void failedUrlIsNotTriedAgain() throws Exception {
        String url = base + "/missing.png";
        fetcher.loadImage(url, new ImageView(context));
        await(url);
        assertTrue(fetcher.isUnavailable(url));
        assertEquals(1, hits.get());

        ImageView view = new ImageView(context);
        fetcher.loadImage(url, view);
        // No task is registered for the view, so the second load of a failed URL never starts a
        // download.
        assertNull(ImageFetcher2.tasks.get(view));
        assertEquals(1, hits.get());
        // The unavailable mark is kept per URL; another path on the same host is not affected.
        assertFalse(fetcher.isUnavailable(base + "/cover.png"));
    }
}
