/*
 * Drives the browse views in a running app and checks what the stub renderer's queue holds after
 * taps, long presses and multi-select buttons. Rows are found by the text their views render and
 * pressed through the shown list's item-click or long-click paths. After each action the test
 * waits until the queue titles, the playing index and the play state all match. Tap behaviour
 * comes from two integer preferences that the tests switch between steps. Each expected queue
 * builds on the one the previous step left.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.settings.SettingsListAdapter;
import streamplayer.AppTestCase;
import stubs.nativelib.Renderer;

public class PlayFromBrowseTest extends AppTestCase {
    /**
     * Song titles shared by the local library and the UPnP album, so the same names match rows in
     * every view.
     */
    static final String LT = "Low Tide", LR = "Lantern Road", GD = "Gulls at Dawn";

    /**
     * Writes the two tap-behaviour settings straight into the shared preferences. `commit` writes
     * synchronously, so the next tap already reads the new values.
     */
    private void prefs(int tapChecks, int tapOnlyQueues) {
        app.getSharedPreferences("DeviceSettingTag", 0).edit().putInt(SettingsListAdapter.getPreferenceKey(4001), tapChecks)
                .putInt(SettingsListAdapter.getPreferenceKey(4002), tapOnlyQueues).commit();
    }

    private AbsListView list() {
        BrowseViewFragment b = app.browseViewController;
        // The list to act on follows the browse mode: the grid in album mode, the header list in
        // header mode, and the song list in any other mode.
        return b.browseModel.getMode() == BrowseData.ViewMode.kAlbum ? b.albumFragment.gridView
                : b.browseModel.getMode() == BrowseData.ViewMode.kHeaderView ? b.headerFragment.getListView() : b.allSongFragment.getListView();
    }

    /** The position of the shown row whose texts include the title. */
    private int row(String title) {
        AbsListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            LibraryBrowseTest.texts(list.getAdapter().getView(i, null, list), sb);
            // Wrapping both sides in slashes means the title must match a whole slash-bounded
            // segment of the collected text. A title that is only the start of a longer one is
            // therefore not matched.
            if (("/" + sb + "/").contains("/" + title + "/")) return i;
        }
        // Fails the test outright rather than returning a sentinel, so a missing row is reported
        // by the title that was sought.
        throw new AssertionError("no row " + title);
    }

    private void tap(String... titles) {
        for (String title : titles) {
            press(row(title));
            // Idling after each tap lets the click's work finish before the next row is looked up,
            // because a tap can change the shown list.
            idle();
        }
    }

    private void press(int i) {
        // `getChildAt` indexes only the attached children, so the adapter position is shifted by
        // the first visible position to reach the row's view.
        list().performItemClick(list().getChildAt(i - list().getFirstVisiblePosition()), i, list().getAdapter().getItemId(i));
    }

    private void longPress(String title) {
        AbsListView list = list();
        int i = row(title);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
        idle();
    }

    private static List<String> queue() {
        // Copies the titles while holding the Renderer class lock, giving a snapshot that later
        // queue changes do not alter.
        synchronized (Renderer.class) {
            List<String> titles = new ArrayList<>();
            for (MediaObject item : Renderer.queue) titles.add(item.getTitle());
            return titles;
        }
    }

    private void expect(int playing, String... titles) {
        // The message string is built once, when `expect` is called, so the "have" part shows the
        // queue as it stood before the wait began.
        waitFor("queue " + List.of(titles) + " playing " + playing + ", have " + queue() + " at " + Renderer.index,
                () -> queue().equals(List.of(titles)) && Renderer.index == playing && Renderer.state == Renderer.PLAYING);
    }

    private void open(String folder, int count) {
        TextView button = view("Browse_View_Title_Button");
        // The folder name is read from the title button when it is visible and from the plain
        // title otherwise. The row count must also match, so a stale list with the right title
        // does not pass.
        waitFor(folder, () -> folder.equals((button.getVisibility() == View.VISIBLE ? button : (TextView) view("Browse_View_Title")).getText().toString())
                && list().getAdapter().getCount() == count);
    }

    /**
     * Walks the UPnP tree from the server root through "Albums" into one album, checking the title
     * and row count at each level.
     */
    private void openUpnpAlbum() {
        click("Browse_View_UPnP_Mode");
        open("Loopback Library", 3);
        tap("Albums");
        open("Albums", 4);
        tap("Harbor Lights");
        open("Harbor Lights", 3);
    }

    /** Tap plays a song, or only queues it (4002); with tap-to-select (4001) a tap checks it and a double tap plays it. */
    @Test
    public void tapAndDoubleTapPlay() {
        chooseServer();
        click("Browse_View_Sort_By_Album");
        click("Browse_View_Switch_To_Song");
        // With both settings at their defaults (nothing has set them yet), a tap plays the song at
        // once, so the queue is just this song at index 0.
        tap(LT);
        expect(0, LT);
        // Setting the second preference to 1 makes a tap only queue: the song is appended and
        // index 0 keeps playing.
        prefs(0, 1);
        tap(LR);
        expect(0, LT, LR);
        // Setting the first preference to 1 turns a tap into a check. The multi-select frame
        // appears and the queue is left unchanged.
        prefs(1, 0);
        tap(GD);
        assertEquals(View.VISIBLE, view("Browse_View_MultiSel_Frame").getVisibility());
        assertEquals(List.of(LT, LR), queue());
        // Two presses with no idle between them count as a double tap, which plays the song. It is
        // appended as a third entry and becomes index 2.
        press(row(LR));
        press(row(LR));
        idle();
        expect(2, LT, LR, LR);
        // Both settings are reset before cancelling multi-select, so a plain tap in the UPnP album
        // plays again.
        prefs(0, 0);
        click("Browse_View_MultiSel_Cancel");
        openUpnpAlbum();
        // The tap appends to the existing queue, giving four entries with the new one at index 3.
        tap(GD);
        expect(3, LT, LR, LR, GD);
    }

    /** The item popup shows an album's year, and its play now, later, next and replace queue the album's tracks in the right place. */
    @Test
    public void itemPopupPlaysNowNextLaterReplace() {
        chooseServer();
        click("Browse_View_Sort_By_Album");
        click("Browse_View_Switch_To_Album");
        String[] popupButtons = {"PlayNow_button", "PlayLater_button", "PlayNext_button", "PlayReplace_button"};
        String[] albums = {"Harbor Lights", "Night Transit", "Preludes for Small Rooms", "Salt and Cedar"};
        // Expected queues after each step: play now fills the empty queue; play later appends six;
        // play next puts three after the playing first track; replace leaves only the last album's
        // tracks.
        String[][] expected = {{LT, LR, GD}, {LT, LR, GD, "Last Tram", "Blue Platform", "Signal Lamps"},
                {LT, "Prelude in C", "Window Seat", "Prelude in E Minor", LR, GD, "Last Tram", "Blue Platform", "Signal Lamps"},
                {"Cedar Smoke", "Saltwater Hymn", "Ferry Bell"}};
        for (int i = 0; i < 4; i++) {
            longPress(albums[i]);
            // The popup's text rows are read only for the first album, the one whose year is
            // checked.
            if (i == 0) {
                ListView rows = BrowseGridFragment.itemPopup.getView().findViewById(id("myFragmentHolder2"));
                StringBuilder sb = new StringBuilder();
                for (int r = 0; r < rows.getAdapter().getCount(); r++) LibraryBrowseTest.texts(rows.getAdapter().getView(r, null, rows), sb);
                assertTrue("album popup shows its year: " + sb, ("/" + sb + "/").contains("/2016/"));
            }
            // Album i uses button i, so each popup action runs on a different album in the order
            // now, later, next, replace.
            BrowseGridFragment.itemPopup.getView().findViewById(id(popupButtons[i])).performClick();
            idle();
            // The playing index stays 0 in every case. Replace restarts at the top, and the other
            // actions keep the first track playing.
            expect(0, expected[i]);
        }
    }

    /** Multi-select play now (1), next (2), later (3) and replace (4) queue the checked items in the right place, in grid, header list and song list. */
    @Test
    public void multiSelectQueuesInGridHeaderListAndSongList() {
        // Tap-to-select is on for this whole test, so every `tap` here checks rows rather than
        // playing them.
        prefs(1, 0);
        chooseServer();
        openUpnpAlbum();
        for (String view : new String[]{"Album", "Header", "Song"}) {
            // The song list is sorted by album first, so the three album tracks are the rows that
            // `row` searches.
            if (view.equals("Song")) click("Browse_View_Sort_By_Album");
            click("Browse_View_Switch_To_" + view);
            // Only the first pass seeds the queue with a replace. The header and song passes start
            // from the LT, LR queue that the previous pass ended with.
            if (view.equals("Album")) {
                tap(LT, LR);
                click("Browse_View_MultiSel_Replace");
                expect(0, LT, LR);
            }
            tap(GD);
            click("Browse_View_MultiSel_PlayNext");
            // Play next puts GD right after the playing entry at index 0, ahead of LR.
            expect(0, LT, GD, LR);
            tap(LT);
            click("Browse_View_MultiSel_PlayLater");
            expect(0, LT, GD, LR, LT);
            tap(LR);
            click("Browse_View_MultiSel_PlayNow");
            // Play now appends LR at the end and jumps to it. With five entries that is index 4.
            expect(4, LT, GD, LR, LT, LR);
            tap(LT, LR);
            click("Browse_View_MultiSel_Replace");
            expect(0, LT, LR);
        }
    }
}
