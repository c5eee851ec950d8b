/*
 * Drives the Qobuz path end to end against the stub web catalogue and stub renderer: login from
 * settings and from the browse tab, category and album browsing, paging, search, favourites,
 * playlist playback, saving the queue, and logout. Browsing works through whichever of the header
 * list or album grid is current. Rows are located by matching the adapter item with the title
 * string, and clicked or long-pressed through the view's listeners. The catalogue's static
 * favourites and playlists are checked after each change to confirm the app's requests landed.
 * Each test assumes the state its earlier steps produced, such as a logged-in manager before
 * opening the tab.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.queue.SavePlaylistDialog;
import app.theme.SettingsAdapter;
import streamplayer.AppTestCase;
import streamplayer.controller.MainWindowController;
import stubs.nativelib.Renderer;
import stubs.web.Catalogue;

public class QobuzTest extends AppTestCase {
    /**
     * The login dialog lives in the platform fragment manager, found by the tag its opener used.
     * Tags differ between the settings path and the browse tab.
     */
    private void login(String tag, String password) {
        QobuzLoginDialog dialog = (QobuzLoginDialog) app.getFragmentManager().findFragmentByTag(tag);
        dialog.usernameField.setText("listener");
        dialog.passwordField.setText(password);
        dialog.loginButton.performClick();
        idle();
    }

    /**
     * Reaches the Qobuz settings page through two levels of settings rows, picked by their row
     * ids.
     */
    private ListFragment qobuzSettings() {
        openSettings();
        clickRowWithId((ListFragment) settingsPage("SettingViewController"), 3001L);
        clickRowWithId((ListFragment) settingsPage("RendererOptionViewController"), 6026L);
        return (ListFragment) settingsPage("QobuzSettingViewController");
    }

    private void loginInSettings(String password) {
        clickRowWithId(qobuzSettings(), 2L);
        login("QobuzLogin", password);
    }

    private void loginAndOpenQobuz() {
        loginInSettings("secret");
        // The tab is opened only once the manager's login state has reached 2, the value that ends
        // the wait for a logged-in user.
        waitFor("qobuz user", () -> MainWindowController.mQobuzManager.loginState == 2);
        click("Browse_View_Qobuz_Mode");
    }

    private BrowseViewFragment browse() {
        return MainWindowController.mainWindow.browseViewController;
    }

    private AdapterView<?> shown() {
        // In header mode the header fragment's list is used. Otherwise the album fragment's root
        // view is itself the adapter view. Either gives null while its fragment has no view.
        boolean header = browse().browseModel.getMode() == BrowseData.ViewMode.kHeaderView;
        if (header) return browse().headerFragment.getView() == null ? null : browse().headerFragment.getListView();
        return browse().albumFragment.getView() == null ? null : (AdapterView<?>) browse().albumFragment.getView();
    }

    private int row(String title) {
        AdapterView<?> v = shown();
        for (int i = 0; v != null && v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            // Rows are matched by the adapter item itself, so the items here compare equal to
            // their title strings. A missing view, adapter or match gives -1.
            if (title.equals(v.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private int count() {
        // Counts as zero while nothing is shown, so waits on a count keep polling instead of
        // failing.
        return shown() == null || shown().getAdapter() == null ? 0 : shown().getAdapter().getCount();
    }

    private void open(String title) {
        // The shown view and position are re-read after the wait, because the list can be replaced
        // while it loads.
        waitFor(title, () -> row(title) >= 0);
        AdapterView<?> v = shown();
        int i = row(title);
        v.performItemClick(v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
        idle();
    }

    private ItemPopupDialog longPress(String title) {
        waitFor(title, () -> row(title) >= 0);
        AdapterView<?> v = shown();
        int i = row(title);
        v.getOnItemLongClickListener().onItemLongClick(v, v.getAdapter().getView(i, null, v), i, v.getAdapter().getItemId(i));
        idle();
        // The list fragment's popup is preferred when set. Otherwise the grid's popup is the one
        // the long press opened.
        return BrowseListFragment.popupDialog != null ? BrowseListFragment.popupDialog : BrowseGridFragment.itemPopup;
    }

    private void popup(String title, int action) {
        ListView rows = longPress(title).listView;
        SettingsAdapter a = (SettingsAdapter) rows.getAdapter();
        // Popup rows are matched by item id against the requested action, and the matching row's
        // view is clicked.
        for (int p = 0; p < a.getCount(); p++) if (a.getItemId(p) == action) a.getView(p, null, rows).performClick();
        idle();
    }

    private void back() {
        // A back key press goes through the activity's `onKeyDown`, the same route a hardware back
        // takes.
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void saveQueueToQobuz(String name) {
        click("queue_view_load_save");
        SavePlaylistDialog save = (SavePlaylistDialog) app.getSupportFragmentManager().findFragmentByTag("loadSavePopUp");
        SavePlaylistDialog.getNameEditText(save).setText(name);
        // The current latest dialog is captured first, so the wait below only passes once a new
        // confirmation dialog is showing.
        Dialog before = ShadowDialog.getLatestDialog();
        save.getView().findViewById(id("load_save_playlist_qobuz")).performClick();
        waitFor("confirm", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Qobuz login (error, then the tab's prompt), browse root, a category, an album's tracks, paging; play a track and a playlist.
    @Test
    public void loginBrowsePagesAndPlay() {
        // An empty password must fail. The error dialog is dismissed, and the user name stays
        // empty.
        loginInSettings("");
        waitFor("login error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", LuminController.getInstance().getQobuzUserName());
        click("Browse_View_Qobuz_Mode");
        // Opening the tab while logged out shows its own prompt under a different tag from the
        // settings one.
        waitFor("login prompt", () -> app.getFragmentManager().findFragmentByTag("QOBUZLogin") != null);
        login("QOBUZLogin", "secret");
        open("Discover");
        open("Jazz");
        open("New Releases");
        open("Brass and Smoke");
        // The album's six tracks are listed before one is opened to play.
        waitFor("album tracks", () -> count() == 6);
        open("Wild Lights");
        waitFor("queued", () -> Renderer.queue.size() == 1);
        // The queued entry carries a Qobuz track URI, not a plain web address.
        assertTrue(Renderer.queue.get(0).getItemURI().startsWith("qobuz://track"));
        // Waits for all five root items to load before backing out four levels to the root.
        waitFor("root list fetched", () -> MainWindowController.mQobuzManager.rootItems.size() == 5);
        for (int i = 0; i < 4; i++) back();
        open("Featured Playlists");
        longPress("Everything").getView().findViewById(id("PlayNow_button")).performClick();
        // Play now on the playlist adds every catalogue track after the one already queued.
        waitFor("playlist queued", () -> Renderer.queue.size() == 1 + Catalogue.tracks.size());
        open("Everything");
        // Opening the playlist must page in every track, so the shown count reaches the
        // catalogue's full size.
        waitFor("all pages", () -> count() == Catalogue.tracks.size());
        // A track that comes without its album still gives its metadata.
        QobuzService.BrowseItem bare = MainWindowController.mQobuzManager.parseItem(new JSONObject(Map.of("id", "9", "title", "Bare")), QobuzService.QobuzType.kQobuzTrackList);
        assertTrue(bare.toDidl().contains("<dc:title>Bare</dc:title>"));
    }

    // Qobuz search; a favourite added and removed.
    @Test
    public void searchAndFavourites() {
        loginAndOpenQobuz();
        browse().searchField.setText("orbit");
        browse().searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        open("orbit - Track");
        waitFor("found", () -> count() == 6);
        // Clicking the popup row with id 100007 is expected to put this track's id into the
        // catalogue's track favourites.
        popup("Amber Orbit", 100007);
        waitFor("favourite added", () -> Catalogue.favorites("qobuz/tracks").containsKey("10076"));
        // Two backs leave the search results and return to the root list that holds "Favorites".
        back();
        back();
        open("Favorites");
        open("Tracks");
        waitFor("favourites", () -> count() == 3);
        // The row with id 100008 must remove the favourite, and the list must refresh to two rows.
        popup("Amber Orbit", 100008);
        waitFor("favourite removed", () -> !Catalogue.favorites("qobuz/tracks").containsKey("10076") && count() == 2);
    }

    // The queue saved to Qobuz as a new playlist and over an existing one; log out.
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void saveQueueToQobuzAndLogOut() {
        loginAndOpenQobuz();
        open("Playlists");
        open("Weekend");
        waitFor("tracks", () -> count() == 5);
        open("Silver Orbit");
        open("Quiet Tide");
        waitFor("queued", () -> Renderer.queue.size() == 2);
        saveQueueToQobuz("Mix & Match");
        waitFor("saved", () -> Catalogue.playlists.stream().anyMatch(p -> p.title.equals("Mix & Match") && p.tracks.size() == 2));
        // Saving under an existing name overwrites it. Only one "Weekend" playlist remains, and it
        // holds the two queued tracks.
        saveQueueToQobuz("Weekend");
        waitFor("overwritten", () -> Catalogue.playlists.stream().filter(p -> p.title.equals("Weekend")).allMatch(p -> p.tracks.size() == 2));
        assertEquals(1, Catalogue.playlists.stream().filter(p -> p.title.equals("Weekend")).count());

        // Settings row 3 logs out, which clears the stored user name. Row 2 then opens the login
        // dialog again.
        clickRowWithId(qobuzSettings(), 3L);
        assertEquals("", LuminController.getInstance().getQobuzUserName());
        clickRowWithId(qobuzSettings(), 2L);
        assertTrue(app.getFragmentManager().findFragmentByTag("QobuzLogin").isAdded());
    }
}
