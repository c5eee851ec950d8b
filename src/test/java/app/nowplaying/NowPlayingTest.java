/*
 * Tests the now-playing strip and its time and volume popups against the stub renderer, whose
 * static fields (state, index, elapsed, volume, mute, repeat, shuffle) show what reached the
 * player. Each step clicks or presses a control, then waits until both the renderer field and the
 * strip's text or icon agree, so a change that reaches only one side fails. Icons are checked by
 * the resource id their drawable was created from, matched against the theme resolver's id for an
 * icon key. The popups are reached through static fields on NowPlayingFragment2 once their views
 * exist.
 */
package app.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrevo.platinum.MediaObject;
import com.velvenia.LuminController;

import org.junit.Test;

import app.theme.ThemeResolver;
import app.theme.ThemeResolver.IconDrawableKey;
import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;

public class NowPlayingTest extends AppTestCase {
    /** The player holds the first album's three tracks, as another controller left it. */
    private void queueAlbum() {
        // The DIDLs are opened on the stub renderer directly, not through the controller, so the
        // app has to learn the queue from the player.
        MediaObject[] tracks = MediaServer.browse(MediaServer.ALBUM_ROOT + "$1", 0, 0);
        String[] didls = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) didls[i] = tracks[i].getDIDL();
        Renderer.open(didls, -1, false);
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    /**
     * Robolectric's shadow remembers which resource a drawable was created from. This compares
     * that resource with the theme's id for the icon, not pixels.
     */
    private boolean shows(String name, IconDrawableKey icon) {
        return shadowOf(view(name).getBackground()).getCreatedFromResId() == ThemeResolver.getIconResourceId(icon);
    }

    /**
     * Sends a down and an up 50 ms apart at (1,1) instead of calling performClick, so buttons that
     * act on touch events are exercised too.
     */
    private void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * setProgress alone reports a change that did not come from the user. Wrapping it in the
     * listener's start and stop tracking calls stands in for a finger drag.
     */
    private void drag(SeekBar bar, int to) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(to);
        l.onStopTrackingTouch(bar);
    }

    /** Play/pause, next/previous, repeat and shuffle reach the player; the strip shows its answer and the codec line. */
    @Test
    public void transportReachesPlayerAndStripShowsIt() {
        queueAlbum();
        click("now_playing_play_button");
        waitFor("playing first track", () -> Renderer.state == Renderer.PLAYING && text("now_playing_song_text").equals("Low Tide"));
        waitFor("pause icon", () -> shows("now_playing_play_button", IconDrawableKey.controls_icon_pause));
        assertEquals("The Quiet Harbors", text("now_playing_artist_text"));
        assertEquals("Harbor Lights", text("now_playing_album_text"));
        // The four fields are joined with | so one wait checks them together. 44,100 × 16 × 2
        // channels = 1,411,200 bit/s, which matches the 1.411 Mbps shown.
        waitFor("codec line", () -> (text("now_playing_codec_text") + "|" + text("now_playing_sample_rate_text") + "|" + text("now_playing_bit_depth_text")
                + "|" + text("now_playing_bit_rate_text")).equals("FLAC|44.1 kHz|16 bit|1.411 Mbps"));
        click("now_playing_next_button");
        waitFor("next track", () -> Renderer.index == 1 && text("now_playing_song_text").equals("Lantern Road"));
        click("now_playing_prev_button");
        waitFor("previous track", () -> Renderer.index == 0 && text("now_playing_song_text").equals("Low Tide"));
        // A second click on the same button pauses, and the icon turns back to play.
        click("now_playing_play_button");
        waitFor("paused", () -> Renderer.state == Renderer.PAUSED && shows("now_playing_play_button", IconDrawableKey.controls_icon_play));
        assertEquals("Low Tide", text("now_playing_song_text"));
        click("now_playing_repeat_button");
        waitFor("repeat on", () -> Renderer.repeat && shows("now_playing_repeat_button", IconDrawableKey.controls_icon_repeat_on));
        click("now_playing_shuffle_button");
        waitFor("shuffle on", () -> Renderer.shuffle && shows("now_playing_shuffle_button", IconDrawableKey.controls_icon_shuffle_on));
        click("now_playing_repeat_button");
        waitFor("repeat off", () -> !Renderer.repeat && shows("now_playing_repeat_button", IconDrawableKey.controls_icon_repeat_off));
    }

    /** The time popup's slider and back/forward buttons seek the player; the strip shows the new time. */
    @Test
    public void timePopupSeeks() {
        queueAlbum();
        click("now_playing_play_button");
        // Playing once lets the strip learn the 3:21 length. Pausing next means the exact elapsed
        // checks below see only the seeks moving the position.
        waitFor("playing", () -> Renderer.state == Renderer.PLAYING && text("now_playing_total_time").equals("/ 3:21"));
        click("now_playing_play_button");
        waitFor("paused", () -> Renderer.state == Renderer.PAUSED);
        click("now_playing_time_circle");
        waitFor("time popup", () -> NowPlayingFragment2.timePopup != null && NowPlayingFragment2.timePopup.getView() != null);
        View popup = NowPlayingFragment2.timePopup.getView();
        drag(popup.findViewById(id("time_bar_seek_bar")), 100);
        // 100 seconds is shown as 1:40.
        waitFor("seeked", () -> Renderer.elapsed == 100 && text("now_playing_current_time").equals("1:40"));
        press(popup.findViewById(id("time_bar_forward_button")));
        // One forward press moves 2 seconds here, 100 to 102 (1:42); the back press returns to
        // 100.
        waitFor("forward", () -> Renderer.elapsed == 102 && text("now_playing_current_time").equals("1:42"));
        press(popup.findViewById(id("time_bar_back_button")));
        waitFor("back", () -> Renderer.elapsed == 100 && text("now_playing_current_time").equals("1:40"));
    }

    /** The volume popup's up/down, slider and mute set the player's volume and mute; the strip shows them. A step after a change from elsewhere starts from the player's new level. */
    @Test
    public void volumePopupSetsVolumeAndMute() {
        // The popup needs the player's current level, so the test waits until the fragment reports
        // the volume as known.
        waitFor("volume known", () -> NowPlayingFragment2.volumeAvailable);
        click("now_playing_vol_circle");
        waitFor("volume popup", () -> NowPlayingFragment2.volumePopup != null && NowPlayingFragment2.volumePopup.getView() != null);
        View popup = NowPlayingFragment2.volumePopup.getView();
        press(popup.findViewById(id("vol_bar_vol_up_button")));
        // The stub starts at 30, so one step up gives 31 on the player and in the strip.
        waitFor("up", () -> Renderer.volume == 31 && text("now_playing_current_vol").equals("31"));
        press(popup.findViewById(id("vol_bar_vol_down_button")));
        waitFor("down", () -> Renderer.volume == 30 && text("now_playing_current_vol").equals("30"));
        // Setting the volume through the controller stands in for another controller changing it.
        // The next up step must then go from 70 to 71, not from the popup's last 30 to 31.
        LuminController.getInstance().setVolume(70);
        waitFor("changed elsewhere", () -> text("now_playing_current_vol").equals("70"));
        press(popup.findViewById(id("vol_bar_vol_up_button")));
        waitFor("up from 70", () -> Renderer.volume == 71 && text("now_playing_current_vol").equals("71"));
        drag(popup.findViewById(id("vol_bar_seek_bar")), 55);
        waitFor("slider", () -> Renderer.volume == 55 && text("now_playing_current_vol").equals("55"));
        // Mute is clicked directly, and muting is checked by the resource of the strip's volume
        // icon.
        popup.findViewById(id("vol_bar_mute_button")).performClick();
        waitFor("muted", () -> Renderer.mute && shadowOf(((android.widget.ImageView) view("now_playing_vol_icon")).getDrawable()).getCreatedFromResId()
                == ThemeResolver.getIconResourceId(IconDrawableKey.controls_icon_volume_muted));
        popup.findViewById(id("vol_bar_mute_button")).performClick();
        // Unmuting must clear both the player's flag and the fragment's own muted state, and the
        // level text must stay visible.
        waitFor("unmuted", () -> !Renderer.mute && !NowPlayingFragment2.isMutedState());
        assertTrue(view("now_playing_current_vol").getVisibility() == View.VISIBLE);
    }
}
