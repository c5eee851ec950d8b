/*
 * Robolectric UI tests of the library browser, run through the app that AppTestCase holds. Each
 * test chooses a server, clicks sort tabs, view buttons or folder rows by name, then compares the
 * title and the flattened text of every list cell with the expected library. shown reads whichever
 * list the current view mode uses and renders every adapter row through getView, so it checks the
 * adapter's content rather than only what is on screen. Preferences are written before the step
 * that reads them, and the server-folder checks go through waitFor rather than asserting at once.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.settings.SettingsListAdapter;
import streamplayer.AppTestCase;
import streamplayer.browse.TilingView;
import streamplayer.controller.UPnP_Manager;

public class LibraryBrowseTest extends AppTestCase {
    /**
     * Depth-first walk that joins, in child order, the text of every visible TextView with
     * non-empty text, using '/' between them; a cell with a title view and an artist view gives
     * "Harbor Lights/The Quiet Harbors". Invisible or GONE views and empty texts add nothing, so a
     * missing part means that field is hidden or empty.
     */
    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? "/" : "").append(((TextView) v).getText());
        }
        // Only each view's own visibility is tested, so a visible TextView inside a hidden group
        // still adds its text.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * The list is chosen by mode: the album grid for kAlbum, the header list for kHeaderView,
     * otherwise the all-songs list. Each position is rendered with a fresh getView(i, null, list),
     * so rows scrolled off screen are included and the result's size equals the adapter's count.
     */
    List<String> shown() {
        BrowseViewFragment b = app.browseViewController;
        AbsListView list = b.browseModel.getMode() == BrowseData.ViewMode.kAlbum ? b.albumFragment.gridView
                : b.browseModel.getMode() == BrowseData.ViewMode.kHeaderView ? b.headerFragment.getListView() : b.allSongFragment.getListView();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), sb);
            cells.add(sb.toString());
        }
        return cells;
    }

    /**
     * The title button is read while it is visible, otherwise the plain title view, so the result
     * is whichever title the screen currently offers.
     */
    String title() {
        TextView button = view("Browse_View_Title_Button");
        return (button.getVisibility() == View.VISIBLE ? button : (TextView) view("Browse_View_Title")).getText().toString();
    }

    /**
     * Takes pairs of setting id and value: setPrefs(4011, 1, 4013, 1) writes two ints under the
     * keys SettingsListAdapter derives from 4011 and 4013. An odd count throws an
     * ArrayIndexOutOfBoundsException on the missing value. commit writes synchronously, so the
     * value is stored before the next step reads it.
     */
    void setPrefs(int... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            app.getSharedPreferences("DeviceSettingTag", 0).edit().putInt(SettingsListAdapter.getPreferenceKey(keyValues[i]), keyValues[i + 1]).commit();
        }
    }

    /**
     * Sets the filter text and fires the search editor action as the keyboard's search key would,
     * then idles so the work it starts has run before the caller asserts.
     */
    void type(String text) {
        EditText field = view("Search_Filter");
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Clicks the tab whose id ends in name and checks the title; cells are compared only when some
     * are given, and then in both order and count.
     */
    void tab(String name, String title, String... cells) {
        click("Browse_View_Sort_By_" + name);
        assertEquals(title, title());
        if (cells.length > 0) assertEquals(List.of(cells), shown());
    }

    /** Browse by each sort tab: each groups the server's library its way; a new album order rebuilds the cached index. */
    @Test
    public void sortTabsShowTheLibrary() {
        // Both settings are written before the server is chosen; 4011 is later set to 0, which
        // turns the Artist tab's title from Song Artist to Album Artist.
        setPrefs(4011, 1, 4013, 1);
        chooseServer();
        assertEquals(View.VISIBLE, view("Browse_View_Sort_By_Composer").getVisibility());
        tab("Song", "Song: 12");
        assertEquals(12, shown().size());
        assertEquals("Blue Platform/4:28/Night Transit/Marco Velli Trio/2012-01-01/Jazz", shown().get(0));
        tab("Album", "Album: 4", "Harbor Lights/The Quiet Harbors", "Night Transit/Marco Velli Trio",
                "Preludes for Small Rooms/Ada Linden", "Salt and Cedar/The Quiet Harbors");
        // Three artists but five rows: Salt and Cedar is listed under both Ada Linden and The
        // Quiet Harbors.
        tab("Artist", "Song Artist: 3", "Preludes for Small Rooms/Ada Linden", "Salt and Cedar/Ada Linden",
                "Night Transit/Marco Velli Trio", "Harbor Lights/The Quiet Harbors", "Salt and Cedar/The Quiet Harbors");
        // Seven composers give nine rows; only the count and row 1 are checked.
        tab("Composer", "Composer: 7");
        assertEquals("Preludes for Small Rooms/Ada Linden/Frederic Chopin", shown().get(1));
        assertEquals(9, shown().size());
        tab("Genre", "Genre: 3", "Preludes for Small Rooms/Ada Linden/Classical", "Harbor Lights/The Quiet Harbors/Folk",
                "Salt and Cedar/The Quiet Harbors/Folk", "Night Transit/Marco Velli Trio/Jazz");
        // The title spans the oldest to the newest year, and each row shows a full date where one
        // is known and a bare year otherwise.
        tab("Year", "Year: 2012-2021", "Preludes for Small Rooms/Ada Linden/2021-09-03", "Salt and Cedar/The Quiet Harbors/2019-05-17",
                "Harbor Lights/The Quiet Harbors/2016", "Night Transit/Marco Velli Trio/2012");
        tab("Last_Mod", "Last Modified: 2023-2025", "Preludes for Small Rooms/Ada Linden/2025-01-08", "Harbor Lights/The Quiet Harbors/2024-03-02",
                "Salt and Cedar/The Quiet Harbors/2024-03-02", "Night Transit/Marco Velli Trio/2023-11-20");
        // With 4012 at 1 the artist order changes, and Salt and Cedar/Ada Linden moves to the top,
        // ahead of Preludes.
        setPrefs(4012, 1);
        tab("Artist", "Song Artist: 3");
        assertEquals("Salt and Cedar/Ada Linden", shown().get(0));
        setPrefs(4011, 0);
        tab("Artist", "Album Artist: 3", "Preludes for Small Rooms/Ada Linden", "Night Transit/Marco Velli Trio",
                "Harbor Lights/The Quiet Harbors", "Salt and Cedar/The Quiet Harbors");
    }

    /** The grid, song list and header list each show the tab's library; each tab keeps its view. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void viewButtonsSwitchGridSongAndHeaderList() {
        chooseServer();
        tab("Genre", "Genre: 3");
        // The header view groups by genre with album counts, so Folk reads 2 Albums.
        click("Browse_View_Switch_To_Header");
        assertEquals(List.of("Classical/1 Album", "Folk/2 Albums", "Jazz/1 Album"), shown());
        click("Browse_View_Switch_To_Song");
        // 16 rows are the 4 album header rows plus the 12 songs; row 0 is a header and row 1 is
        // its first track.
        assertEquals(16, shown().size());
        assertEquals("Classical - Preludes for Small Rooms/7:26", shown().get(0));
        assertEquals("1./Prelude in C/2021-09-03/Ada Linden/2:22", shown().get(1));
        click("Browse_View_Switch_To_Header");
        // The Album tab keeps its grid, with the album switch selected, while Genre returns to its
        // header list, so each tab remembers its own view.
        tab("Album", "Album: 4");
        assertEquals(4, shown().size());
        assertTrue(view("Browse_View_Switch_To_Album").isSelected());
        tab("Genre", "Genre: 3", "Classical/1 Album", "Folk/2 Albums", "Jazz/1 Album");
        click("Browse_View_Switch_To_Album");
        assertEquals("Preludes for Small Rooms/Ada Linden/Classical", shown().get(0));
        assertEquals(4, shown().size());
        // Spreading two fingers takes a column away, and the width of the new columns is kept.
        TilingView grid = app.browseViewController.albumFragment.gridView;
        // The pointers start 100 px apart and spread to 400 px, four times the span; the test
        // expects one column fewer and the new column width stored as Column_Width in the current
        // server's preferences.
        int columns = grid.getNumColumns();
        touch(grid, MotionEvent.ACTION_DOWN, 100);
        // The second finger's pointer index 1 is shifted into the action's index bits, as
        // MotionEvent requires for pointer actions.
        touch(grid, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100);
        touch(grid, MotionEvent.ACTION_MOVE, 400);
        touch(grid, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400);
        idle();
        assertEquals(columns - 1, grid.getNumColumns());
        assertEquals(grid.getColumnWidth(), app.getSharedPreferences(UPnP_Manager.CurrentServerData, 0).getInt("Column_Width", 0));
    }

    /** Two fingers on the grid, the given span apart; a down has the first alone. */
    static void touch(View grid, int action, float span) {
        // ACTION_DOWN carries one pointer and every other action carries two. Pointer i sits at x
        // = 200 + i * span and y = 200, so with span 400 the fingers are at x 200 and 600.
        int pointers = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + i * span;
            coords[i].y = 200;
        }
        // Down time and event time are both 0, and the source is the touchscreen; the event is
        // recycled after dispatch because obtain hands out pooled objects.
        MotionEvent event = MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Filter the library, find in it with next/prev, and cancel. */
    @Test
    public void filterAndFindInTheLibrary() {
        chooseServer();
        tab("Album", "Album: 4");
        // Filtering by "salt" leaves one album and marks the title as filtered; Cancel clears the
        // text and brings back all four.
        type("salt");
        assertEquals(List.of("Salt and Cedar/The Quiet Harbors"), shown());
        assertEquals("Album: 1 (filtered)", title());
        click("Search_Cancel_Button");
        assertEquals("", ((EditText) view("Search_Filter")).getText().toString());
        assertEquals("Album: 4", title());
        assertEquals(4, shown().size());

        // With 4015 at 1 the text is searched for rather than filtered: all four albums stay, and
        // matchIndex is the current hit. The hits here are rows 0 and 3, so Next goes 0 to 3,
        // wraps back to 0, and Prev wraps to 3.
        setPrefs(4015, 1);
        type("ar");
        BrowseAdapter grid = app.browseViewController.albumFragment.getAdapter();
        assertEquals(4, shown().size());
        assertEquals(0, grid.matchIndex);
        assertEquals(View.VISIBLE, view("Search_Next_Button").getVisibility());
        click("Search_Next_Button");
        assertEquals(3, grid.matchIndex);
        click("Search_Next_Button");
        assertEquals(0, grid.matchIndex);
        click("Search_Prev_Button");
        assertEquals(3, grid.matchIndex);
        // Text with no hit turns the field red and hides the Next button.
        type("zz");
        assertEquals(Color.RED, ((EditText) view("Search_Filter")).getCurrentTextColor());
        assertEquals(View.GONE, view("Search_Next_Button").getVisibility());
    }

    /**
     * Clicks a row through performItemClick with the adapter's own id: on the grid in album mode,
     * otherwise on the header list. The song list is never the target here.
     */
    void openRow(int position) {
        AbsListView list = app.browseViewController.browseModel.getMode() == BrowseData.ViewMode.kAlbum
                ? app.browseViewController.albumFragment.gridView : app.browseViewController.headerFragment.getListView();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Sends five events 10 ms apart: a down at step 0, an up at step 4 and moves between them,
     * with x moving a quarter of the way each time. swipe(600, 100) goes through x 600, 475, 350,
     * 225 and 100 at y 200.
     */
    void swipe(float fromX, float toX) {
        View list = app.browseViewController.browseModel.getMode() == BrowseData.ViewMode.kAlbum
                ? app.browseViewController.albumFragment.gridView : app.browseViewController.headerFragment.getListView();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, i * 10, action, fromX + (toX - fromX) * i / 4, 200, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    void waitForCells(String title, String... cells) {
        // Waits until the title and every cell match exactly and in order; title also names the
        // wait.
        waitFor(title, () -> title.equals(title()) && List.of(cells).equals(shown()));
    }

    /** Server folders: open folders, go back, jump with the path dialog, swipe back and forward. */
    @Test
    public void serverFoldersWithBackPathDialogAndSwipe() {
        chooseServer();
        // Folder mode starts at the server's root, which has no Back button.
        click("Browse_View_UPnP_Mode");
        waitForCells("Loopback Library", "Albums", "Artists", "Genres");
        assertEquals(View.GONE, view("Browse_View_Back_Button").getVisibility());
        openRow(0);
        waitForCells("Albums", "Harbor Lights/The Quiet Harbors", "Salt and Cedar/The Quiet Harbors",
                "Night Transit/Marco Velli Trio", "Preludes for Small Rooms/Ada Linden");
        assertEquals(View.VISIBLE, view("Browse_View_Back_Button").getVisibility());
        openRow(1);
        // Row 1 of Albums is Salt and Cedar; its folder shows three rows, and row 1 begins with a
        // track's title, number and duration.
        waitFor("album tracks", () -> "Salt and Cedar".equals(title()) && shown().size() == 3);
        assertTrue(shown().get(1).startsWith("Saltwater Hymn/2./Saltwater Hymn/3:18"));
        idle();
        // Reads the second on-screen child after idle so the row view exists, and requires its
        // title field to be both shown and non-empty rather than only present in the adapter.
        TextView trackTitle = app.browseViewController.headerFragment.getListView().getChildAt(1).findViewById(id("header_view_cell_song_title"));
        assertTrue("a track row shows its title", trackTitle.isShown() && trackTitle.getText().length() > 0);

        // The path dialog lists the current folder first and then its parents up to the server;
        // choosing row 1 jumps to Albums and leaves upnpListDialog null.
        click("Browse_View_Title_Button");
        UpnpListDialog path = BrowseViewFragment.upnpListDialog;
        assertEquals("Salt and Cedar|Albums|MinimServer", path.listView.getAdapter().getItem(0) + "|"
                + path.listView.getAdapter().getItem(1) + "|" + path.listView.getAdapter().getItem(2));
        path.listView.performItemClick(null, 1, 1);
        idle();
        waitFor("albums", () -> "Albums".equals(title()) && shown().size() == 4);
        assertEquals(null, BrowseViewFragment.upnpListDialog);

        // A right-to-left swipe goes forward to Salt and Cedar, which was left through the dialog
        // jump, and a left-to-right swipe goes back to Albums.
        swipe(600, 100);
        waitFor("swiped forward", () -> "Salt and Cedar".equals(title()) && shown().size() == 3);
        swipe(100, 600);
        waitFor("swiped back", () -> "Albums".equals(title()) && shown().size() == 4);
        click("Browse_View_Back_Button");
        waitForCells("Loopback Library", "Albums", "Artists", "Genres");
        assertEquals(View.GONE, view("Browse_View_Back_Button").getVisibility());
    }

    /** Server search from the folders tab: the server's matches show; back returns to the folder. */
    @Test
    public void serverSearch() {
        chooseServer();
        click("Browse_View_UPnP_Mode");
        waitForCells("Loopback Library", "Albums", "Artists", "Genres");
        // The hint reads Search in folder mode. The server's answer counts nine items: two albums,
        // then a row with the artist's name, then a fourth row starting with Low Tide.
        assertEquals("Search", ((EditText) view("Search_Filter")).getHint().toString());
        type("harbor");
        waitFor("search results", () -> "Search: harbor (9 items)".equals(title()));
        assertEquals(List.of("Harbor Lights/The Quiet Harbors", "Salt and Cedar/The Quiet Harbors", "The Quiet Harbors"), shown().subList(0, 3));
        assertTrue(shown().get(3).startsWith("Low Tide"));
        // Back leaves the results and returns to the root folder.
        click("Browse_View_Back_Button");
        waitForCells("Loopback Library", "Albums", "Artists", "Genres");
    }
}

