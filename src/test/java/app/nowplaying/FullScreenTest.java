/*
 * Drives the app's full-screen modes through the AppTestCase helpers: album art opened from the
 * now-playing strip, the phone's full now-playing pager page, and full-screen browse. Before the
 * full-screen views are checked, each playback test queues the stub server's first album through
 * the controller and waits for the strip to show its first track. Two tests use landscape 1280 by
 * 800 dp qualifiers, where the queue and now-playing windows exist as separate views that the
 * modes hide and show again.
 */
package app.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velrevo.platinum.MediaObject;
import com.velvenia.LuminController;

import org.junit.Test;
import org.robolectric.annotation.Config;

import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;

public class FullScreenTest extends AppTestCase {

    private void playAlbum() {
        // Browsing the album's container returns its tracks as media objects, and their DIDL
        // strings are what the controller opens.
        MediaObject[] tracks = MediaServer.browse(MediaServer.ALBUM_ROOT + "$1", 0, 0);
        String[] didls = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) didls[i] = tracks[i].getDIDL();
        LuminController.getInstance().openMediaFromIndex(didls, -1, true);
        waitFor("strip shows the track", () -> text("now_playing_song_text").equals("Low Tide"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private int shown(String name) {
        return view(name).getVisibility();
    }

    /** The strip's cover opens full-screen album art with the playing track; a tap on it closes it. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void albumArtOpensFromTheStripAndCloses() {
        playAlbum();
        click("now_playing_coverart_icon");
        waitFor("album art shown", () -> app.IsAlbumArtViewMode() && text("FullscrnSongTitle").equals("Low Tide"));
        assertEquals("The Quiet Harbors", text("FullscrnSongArtist"));
        assertEquals("Harbor Lights", text("FullscrnSongAlbum"));
        assertEquals(View.GONE, shown("queueViewWindow"));
        ImageView art = view("FullscrnAlbum");
        // The cover loads asynchronously. The wait only passes for a bitmap 64 pixels wide, so a
        // placeholder drawable does not satisfy it.
        waitFor("cover art shown", () -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 64);

        // A down and an up at the same point 50 ms apart form a tap. They are dispatched to the
        // scaling view so its own touch handling is what closes the art.
        long t = SystemClock.uptimeMillis();
        view("scaling_view").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view("scaling_view").dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertFalse(app.IsAlbumArtViewMode());
        assertEquals(View.VISIBLE, shown("queueViewWindow"));
        assertEquals(View.VISIBLE, shown("nowPlayingViewWindow"));
    }

    /** The phone's full now-playing page shows the playing track and its codec. */
    @Test
    public void phoneFullNowPlayingPageShowsThePlayingTrack() {
        playAlbum();
        ((ViewPager) view("pager")).setCurrentItem(0);
        // Page 0 of the pager holds the full now-playing page in the phone layout.
        waitFor("full page shows the track", () -> text("nppFullscrnSongTitle").equals("Low Tide"));
        assertEquals("The Quiet Harbors", text("nppFullscrnSongArtist"));
        assertEquals("Harbor Lights", text("nppFullscrnSongAlbum"));
        // The details line only has to contain the codec name, not match a full string.
        assertTrue(text("nppFullscrnSongDetails").contains("FLAC"));
    }

    /** The max button puts browse full screen and back. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void maxButtonTogglesFullScreenBrowse() {
        click("Browse_View_Max_Button");
        assertTrue(app.IsFullBrowseMode());
        assertEquals(View.GONE, shown("queueViewWindow"));
        assertEquals(View.GONE, shown("nowPlayingViewWindow"));
        // The button must stay reachable in both modes: under Browse_content while full screen,
        // and under browseViewWindow after the second click.
        assertTrue(view("Browse_content").findViewById(id("Browse_View_Max_Button")) != null);

        click("Browse_View_Max_Button");
        assertFalse(app.IsFullBrowseMode());
        assertEquals(View.VISIBLE, shown("queueViewWindow"));
        assertTrue(view("browseViewWindow").findViewById(id("Browse_View_Max_Button")) != null);
    }
}
