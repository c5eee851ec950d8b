/*
 * Tests the queue pane against the stub renderer and the controller: rows grouped by album,
 * tapping and finding the playing row, long-press popups, edit-mode deletes and drags, clearing,
 * and saved playlists. fillQueue opens a number of albums, cycling through four stub albums of
 * three tracks each. It then waits until the adapter, the ListView and the "position/total"
 * counter all agree. Track order is read back from the controller, so each check covers both the
 * player's list and what the list shows. Drag and drop is fed to the list as DragEvents built by
 * the test.
 */
package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.velrevo.platinum.MediaObject;
import com.velvenia.LuminController;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;

/**
 * Every test here runs in this 1280 by 800 dp landscape configuration, where the queue fragment is
 * on screen.
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class QueueTest extends AppTestCase {

    /**
     * Album a uses stub album a % 4 + 1, so 8 albums repeat albums 1 to 4 twice. With three tracks
     * each, the adapter holds 3 × albums tracks and the grouped list holds 4 × albums rows, one
     * header per album. The counter reads 0/total because nothing plays yet.
     */
    private void fillQueue(int albums) {
        List<String> didls = new ArrayList<>();
        for (int a = 0; a < albums; a++)
            for (MediaObject track : MediaServer.browse(MediaServer.ALBUM_ROOT + "$" + (a % 4 + 1), 0, 0)) didls.add(track.getDIDL());
        LuminController.getInstance().openMediaFromIndex(didls.toArray(new String[0]), -1, false);
        waitFor("queue shown", () -> adapter().getItemCount() == 3 * albums && list().getCount() == 4 * albums && list().getChildCount() > 0
                && ((TextView) view("queue_view_now_playing")).getText().toString().equals("0/" + 3 * albums));
        idle();
    }

    private QueueFragment queue() {
        return app.queueViewController;
    }

    private QueueAdapter adapter() {
        return (QueueAdapter) queue().getListAdapter();
    }

    private ListView list() {
        return queue().getListView();
    }

    /**
     * ListView keeps children only for visible rows, so a list position becomes a child index by
     * subtracting the first visible position. A row that is off screen gives null.
     */
    private View row(int position) {
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /**
     * Builds a drag event at x 10 and the given y with the dragged row attached, and hands it to
     * the list directly.
     */
    private void drag(int action, float y, View dragged) {
        list().dispatchDragEvent(DragEvent.obtain(action, 10, y, 0, 0, 0, dragged, null, null, null, null, true));
    }

    /**
     * Reads the order from the controller's current playlist ids, not from the screen.
     */
    private List<String> playerTitles() {
        List<String> titles = new ArrayList<>();
        for (int id : LuminController.getInstance().getCurrentPlaylist()) titles.add(LuminController.getInstance().getPlaylistItem(id).getTitle());
        return titles;
    }

    private String text(int position, String viewName) {
        return ((TextView) row(position).findViewById(id(viewName))).getText().toString();
    }

    /** The queue shows the player's list grouped by album, and flat once the setting says so. */
    @Test
    public void showsTheRenderersQueueGroupedByAlbumAndFlat() {
        // With two albums the grouped rows are header 0, tracks 1 to 3, header 4 and tracks 5 to
        // 7, so row 4 holds the second album's title.
        fillQueue(2);
        assertEquals("Harbor Lights", text(0, "cell_album_title"));
        assertEquals("Low Tide", text(1, "cell_song_title"));
        assertEquals("Salt and Cedar", text(4, "cell_album_title"));
        assertEquals("0/6", ((TextView) view("queue_view_now_playing")).getText().toString());

        openSettings();
        ListFragment settings = (ListFragment) settingsPage("SettingViewController");
        ListAdapter rows = settings.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only the settings row with item id 4009 is changed, by clicking the second radio
            // button in its group. That choice turns the queue flat.
            if (rows.getItemId(i) != 4009) continue;
            RadioGroup group = rows.getView(i, null, settings.getListView()).findViewById(300001);
            ((RadioButton) group.getChildAt(1)).performClick();
        }
        idle();
        // Flat means six track rows and no headers, so row 3 is the second album's first track.
        waitFor("flat queue", () -> list().getCount() == 6 && list().getChildCount() == 6);
        assertEquals("Low Tide", text(0, "cell_song_title"));
        assertEquals("Cedar Smoke", text(3, "cell_song_title"));
    }

    /** A tap plays the row; the now-playing button shows the position and scrolls to the playing row. */
    @Test
    public void tapPlaysARowAndNowPlayingJumpsToIt() {
        // Eight albums give 24 tracks in 32 grouped rows, more than fit on screen, which the
        // scrolling check needs.
        fillQueue(8);
        clickRowWithId(queue(), 2);
        waitFor("second track playing", () -> LuminController.getInstance().getCurrentSongId() == 2);
        waitFor("position shown", () -> ((TextView) view("queue_view_now_playing")).getText().toString().equals("2/24"));

        clickRowWithId(queue(), 23);
        waitFor("track 23 playing", () -> ((TextView) view("queue_view_now_playing")).getText().toString().equals("23/24"));
        list().setSelection(0);
        idle();
        // With the list scrolled to the top, row 30 must be off screen, so the later check proves
        // that the button scrolled.
        assertTrue(list().getLastVisiblePosition() < 30);
        click("queue_view_now_playing");
        int row = adapter().getPlayingPosition();
        // Track 23 is in album 8, whose header is row 28. With 1-based tracks, row = 4 × ((23 − 1)
        // / 3) + (23 − 1) % 3 + 1 = 28 + 1 + 1 = 30.
        assertEquals(30, row);
        assertTrue(list().getFirstVisiblePosition() <= row && row <= list().getLastVisiblePosition());
    }

    /** A long press on a row opens its popup and leaves the player as it was. */
    @Test
    public void longPressOpensThePopupWithoutPlaying() {
        fillQueue(1);
        View second = row(2);
        float y = second.getTop() + second.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The main looper runs past the long-press timeout, plus 200 ms of margin, so the long
        // press fires before the up arrives.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, y, 0));
        idle();
        assertTrue(queue().itemPopUp != null && queue().itemPopUp.isAdded());
        // The player is still stopped, so the long press was not also taken as a tap.
        assertEquals(Renderer.STOPPED, Renderer.state);
        // A rotation restores no popup that has lost its track.
        recreate();
        assertEquals(null, app.getSupportFragmentManager().findFragmentByTag("BrowseItemPopUp"));
    }

    /** In edit mode a row is deleted and dragged to another place, on the player and on screen. */
    @Test
    public void editModeDeletesAndDragsRows() {
        fillQueue(2);
        click("queue_view_edit");
        assertEquals(View.VISIBLE, row(1).findViewById(id("cell_remove")).getVisibility());
        // Before the delete the rows are header 0, Low Tide, Lantern Road, Gulls at Dawn, header
        // 4, then the second album. Row 2's remove button drops Lantern Road, leaving 5 tracks in
        // 7 rows.
        row(2).findViewById(id("cell_remove")).performClick();
        waitFor("row deleted", () -> adapter().getItemCount() == 5 && list().getCount() == 7);
        assertEquals(Arrays.asList("Low Tide", "Gulls at Dawn", "Cedar Smoke", "Saltwater Hymn", "Ferry Bell"), playerTitles());

        View dragged = row(1);
        // A long click on the drag handle starts the drag; the test then sends the started, drop
        // and ended events itself.
        dragged.findViewById(id("cell_drag")).performLongClick();
        drag(DragEvent.ACTION_DRAG_STARTED, 0, dragged);
        // Row 5 is now Saltwater Hymn. Dropping just inside its top puts Low Tide after it, as the
        // expected order shows.
        drag(DragEvent.ACTION_DROP, row(5).getTop() + 5, dragged);
        drag(DragEvent.ACTION_DRAG_ENDED, 0, dragged);
        // Headers follow runs of the same album, not whole albums. Gulls | Cedar, Saltwater | Low
        // Tide | Ferry gives four headers plus five tracks, 9 rows, with Low Tide at row 6.
        waitFor("row moved", () -> list().getCount() == 9 && list().getChildCount() == 9);
        assertEquals(Arrays.asList("Gulls at Dawn", "Cedar Smoke", "Saltwater Hymn", "Low Tide", "Ferry Bell"), playerTitles());
        assertEquals("Low Tide", text(6, "cell_song_title"));
    }

    /** Clear asks first (no keeps the queue, yes empties it), and clears at once with the confirmation off. */
    @Test
    public void clearAsksThenEmptiesTheQueue() {
        fillQueue(2);
        click("queue_view_clear");
        // The negative button keeps all six tracks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(6, LuminController.getInstance().getCurrentPlaylist().length);
        click("queue_view_clear");
        confirm();
        waitFor("queue cleared", () -> list().getCount() == 0 && LuminController.getInstance().getCurrentPlaylist().length == 0);
        // An empty queue hides the clear button and shows 0/0.
        assertEquals(View.GONE, view("queue_view_clear").getVisibility());
        assertEquals("0/0", ((TextView) view("queue_view_now_playing")).getText().toString());

        // ConfirmClear set to 0 in DeviceSettingTag turns the question off. The last dialog is
        // remembered so the final check can prove that no new dialog appeared.
        app.getSharedPreferences("DeviceSettingTag", 0).edit().putInt("ConfirmClear", 0).commit();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        fillQueue(1);
        click("queue_view_clear");
        waitFor("cleared without asking", () -> list().getCount() == 0);
        assertTrue(asked == ShadowAlertDialog.getLatestAlertDialog());
    }

    /** An album header drags and deletes all of its tracks. */
    @Test
    public void albumHeaderMovesAndDeletesTheWholeAlbum() {
        fillQueue(3);
        click("queue_view_edit");
        // With three albums the headers are rows 0, 4 and 8, so row 8 heads the third album: Last
        // Tram, Blue Platform, Signal Lamps.
        View header = row(8);
        header.findViewById(id("cell_drag")).performLongClick();
        drag(DragEvent.ACTION_DRAG_STARTED, 0, header);
        // Dropping on row 1, Low Tide, moves all three tracks right after it and splits the first
        // album. That gives 4 headers plus 9 tracks, 13 rows.
        drag(DragEvent.ACTION_DROP, row(1).getTop() + 5, header);
        drag(DragEvent.ACTION_DRAG_ENDED, 0, header);
        waitFor("album moved", () -> list().getCount() == 13 && "Last Tram".equals(playerTitles().get(1)));
        assertEquals(Arrays.asList("Low Tide", "Last Tram", "Blue Platform", "Signal Lamps", "Lantern Road", "Gulls at Dawn",
                "Cedar Smoke", "Saltwater Hymn", "Ferry Bell"), playerTitles());

        // Row 2 is now the moved album's header, and its remove button deletes all three tracks.
        // The two runs of album one then form one group, so 6 tracks show in 8 rows.
        row(2).findViewById(id("cell_remove")).performClick();
        waitFor("album deleted", () -> adapter().getItemCount() == 6 && list().getCount() == 8);
        assertEquals(Arrays.asList("Low Tide", "Lantern Road", "Gulls at Dawn", "Cedar Smoke", "Saltwater Hymn", "Ferry Bell"), playerTitles());
    }

    /**
     * The dialog's view exists only once the fragment has been created, so the test waits for it
     * before reading any widget.
     */
    private SavePlaylistDialog openPlaylists() {
        click("queue_view_load_save");
        SavePlaylistDialog dialog = queue().loadSaveDialog;
        waitFor("playlist dialog", () -> dialog.getView() != null);
        return dialog;
    }

    private View in(SavePlaylistDialog dialog, String name) {
        return dialog.getView().findViewById(id(name));
    }

    private List<String> names(SavePlaylistDialog dialog) {
        ListAdapter rows = ((ListView) in(dialog, "load_save_playlist_file_list")).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) names.add((String) rows.getItem(i));
        return names;
    }

    /**
     * Accepts whichever alert dialog was shown last and lets the UI settle.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Saves the queue (with an item the player cannot describe) as a playlist, reopens the dialog and loads it back. */
    @Test
    public void savesTheQueueAsAPlaylistAndLoadsItBack() {
        fillQueue(2);
        // Blanking the stub queue's second entry leaves the player unable to describe Lantern
        // Road. The saved playlist therefore loads back without it, 5 tracks in 7 rows.
        Renderer.queue.set(1, null);
        SavePlaylistDialog dialog = openPlaylists();
        ((EditText) in(dialog, "load_save_playlist_name")).setText("Evening");
        in(dialog, "load_save_playlist_save").performClick();
        confirm();

        SavePlaylistDialog reopened = openPlaylists();
        assertEquals(Arrays.asList("Evening"), names(reopened));
        ListView files = (ListView) in(reopened, "load_save_playlist_file_list");
        // Selecting the first file before pressing Load tells the dialog which playlist to open.
        files.performItemClick(files.getChildAt(0), 0, 0);
        in(reopened, "load_save_playlist_load").performClick();
        confirm();
        waitFor("playlist loaded", () -> list().getCount() == 7 && adapter().getItemCount() == 5);
        assertEquals(Arrays.asList("Low Tide", "Gulls at Dawn", "Cedar Smoke", "Saltwater Hymn", "Ferry Bell"), playerTitles());
    }

    /** Renames and removes saved playlists from their menu and filters the list by search. */
    @Test
    public void renamesDeletesAndFiltersPlaylists() {
        fillQueue(1);
        SavePlaylistDialog dialog = openPlaylists();
        // Saving through the dialog's methods skips the UI; refreshPlaylistList then reloads the
        // file list.
        dialog.savePlaylist("Morning Mix");
        dialog.savePlaylist("Evening");
        dialog.refreshPlaylistList();
        ListView files = (ListView) in(dialog, "load_save_playlist_file_list");

        // Row 0 is Evening here, because renaming it to Night Mix leaves Morning Mix in place.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id("playlist_menu_rename")).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Night Mix");
        confirm();
        assertEquals(Arrays.asList("Morning Mix", "Night Mix"), names(dialog));

        // Search filters the list by the text in the name field, and the header marks the list as
        // filtered.
        in(dialog, "load_save_playlist_search").performClick();
        ((EditText) in(dialog, "load_save_playlist_name")).setText("Night");
        assertEquals(Arrays.asList("Night Mix"), names(dialog));
        assertEquals("Saved Playlist: (Filtered)", ((TextView) in(dialog, "load_save_playlist_header")).getText().toString());

        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id("playlist_menu_remove")).performClick();
        idle();
        // Removing the only match leaves the filtered list empty, shown as No Result. The second
        // search click drops the filter and shows Morning Mix again.
        assertEquals("No Result", ((TextView) in(dialog, "load_save_playlist_header")).getText().toString());
        in(dialog, "load_save_playlist_search").performClick();
        assertEquals(Arrays.asList("Morning Mix"), names(dialog));
    }

    /** Saving without a name and loading an unknown name are refused and leave the queue alone. */
    @Test
    public void playlistDialogRefusesEmptyAndUnknownNames() {
        fillQueue(1);
        SavePlaylistDialog dialog = openPlaylists();
        in(dialog, "load_save_playlist_save").performClick();
        // Save with an empty name field shows a message instead of saving.
        assertEquals("Please enter Playlist Name!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) in(dialog, "load_save_playlist_name")).setText("Nowhere");
        in(dialog, "load_save_playlist_load").performClick();
        assertEquals("Playlist Not Found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused load leaves the queue at its three tracks.
        assertEquals(3, LuminController.getInstance().getCurrentPlaylist().length);
    }
}
