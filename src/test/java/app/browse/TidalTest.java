/*
 * Drives the Tidal path against the stub web catalogue and stub renderer: sign-in by web redirect
 * and by login dialog, token renewal, browsing with paging, search, playback, ordering, the path
 * dialog, favourites, playlist edits, saving the queue, logout and enabling. Titles come from
 * column 1 of each row in whichever of the album grid or header list is attached, shown and has an
 * adapter. Navigation waits for a title, then clicks its position. Most tests call `signIn` first,
 * which needs the redirect of the login page the web view loads. Results are checked both on
 * screen and in the catalogue's static playlists and favourites.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import streamplayer.AppTestCase;
import stubs.nativelib.Renderer;
import stubs.web.Catalogue;

public class TidalTest extends AppTestCase {
    private BrowseViewFragment browse() {
        return app.browseViewController;
    }

    /**
     * Returns null unless the grid fragment has a view that is shown and an adapter. Callers use
     * this to tell which view is current.
     */
    private BrowseGridFragment grid() {
        BrowseGridFragment g = browse().albumFragment;
        return g != null && g.getView() != null && g.getView().isShown() && g.getAdapter() != null ? g : null;
    }

    private BrowseListFragment list() {
        BrowseListFragment l = browse().headerFragment;
        return l != null && l.getView() != null && l.getView().isShown() && l.getListAdapter() != null ? l : null;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Each title is column 1 of the adapter row. The grid is read when current, otherwise the
        // header list, and the result is empty when neither is shown.
        if (grid() != null) for (int i = 0; i < grid().getAdapter().getCount(); i++) out.add(grid().getAdapter().getRow(i).get(1));
        else if (list() != null) for (int i = 0; i < list().getListAdapter().getCount(); i++) out.add(((BrowseListAdapter) list().getListAdapter()).getRow(i).get(1));
        return out;
    }

    private AbsListView shownList() {
        // The click target for the grid is its inner grid view, found by id inside the fragment.
        // For the header list it is the fragment's list view.
        return grid() != null ? (AbsListView) grid().getView().findViewById(id("album_view_gridview")) : list().getListView();
    }

    private void tap(String title) {
        int i = titles().indexOf(title);
        assertTrue("no row " + title + " in " + titles(), i >= 0);
        // The click passes a null view and uses the position as the item id, so only the position
        // drives the handler.
        shownList().performItemClick(null, i, i);
        idle();
    }

    private void open(String... path) {
        for (String title : path) {
            try {
                waitFor(title, () -> titles().contains(title));
            } catch (AssertionError e) {
                // The timeout is rethrown with the titles currently shown, which names where
                // navigation went astray.
                throw new AssertionError(title + " not in " + titles());
            }
            tap(title);
        }
    }

    private void longPress(String title) {
        int i = titles().indexOf(title);
        AbsListView v = shownList();
        // The long-press listener receives the child at the title's index and the position as its
        // id.
        v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(i), i, i);
        idle();
    }

    private void popup(String title, String action) {
        longPress(title);
        // The list popup is used when set, otherwise the grid's item popup.
        ListView rows = BrowseListFragment.popupDialog != null ? BrowseListFragment.popupDialog.listView : BrowseGridFragment.itemPopup.listView;
        // The popup's rows can load after it opens, so the action's row is awaited before its view
        // is clicked.
        waitFor(action, () -> {
            for (int r = 0; r < rows.getAdapter().getCount(); r++) if (action.equals(rows.getAdapter().getItem(r))) return true;
            return false;
        });
        for (int r = 0; r < rows.getAdapter().getCount(); r++) {
            if (action.equals(rows.getAdapter().getItem(r))) rows.getAdapter().getView(r, null, rows).performClick();
        }
        idle();
    }

    private void playNow(String title) {
        longPress(title);
        BrowseGridFragment.itemPopup.getView().findViewById(id("PlayNow_button")).performClick();
        idle();
    }

    /**
     * Opens the queue's load/save dialog, names the playlist and picks Tidal. The confirmation
     * prompt is returned so callers can check its message before accepting.
     */
    private AlertDialog saveQueueToTidal(String name) {
        app.queueViewController.getView().findViewById(id("queue_view_load_save")).performClick();
        idle();
        app.queueViewController.loadSaveDialog.nameEdit.setText(name);
        app.queueViewController.loadSaveDialog.getView().findViewById(id("load_save_playlist_tidal")).performClick();
        waitFor("prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void rename(String title, String name) {
        popup(title, "Rename Playlist");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void backToRoot() {
        click("Browse_View_Title_Button");
        ListView path = BrowseViewFragment.tidalListDialog.tidalList;
        // The path dialog lists the deepest level first, so its last entry is the root. With My
        // Music > Favorite Tracks open it has 3 entries: 0 is the current list, 1 is My Music and
        // 2 is the root.
        path.performItemClick(null, path.getAdapter().getCount() - 1, 0);
    }

    private void tidalSettingsRow(long id) {
        openSettings();
        clickRowWithId((ListFragment) settingsPage("SettingViewController"), 3001L);
        clickRowWithId((ListFragment) settingsPage("RendererOptionViewController"), 6025L);
        clickRowWithId((ListFragment) settingsPage("TidalSettingViewController"), id);
    }

    private String loginRedirect(String previous) throws Exception {
        // Waits until the web view controller holds a page URL that differs from `previous`, so an
        // earlier page is not reused.
        waitFor("login page", () -> app.webViewController != null && app.webViewController.url != null && !app.webViewController.url.equals(previous));
        HttpURLConnection page = (HttpURLConnection) new URL(app.webViewController.url).openConnection();
        // Redirects are not followed, so the 302's Location header, the sign-in callback, can be
        // returned.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        return page.getHeaderField("Location");
    }

    private void signIn() throws Exception {
        click("Browse_View_Tidal_Mode");
        // The redirect is delivered to the activity as a VIEW intent, as a browser would return
        // it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(loginRedirect(null))));
        waitFor("signed in", () -> "listener@example.com".equals(LuminController.getInstance().getTidalUserName()));
        waitFor("root", () -> titles().contains("My Music"));
    }

    private void signInOnOlderPlayer() {
        // Setting the stub player's version to 14 sends sign-in through the user-name and password
        // dialog instead of the web page.
        Renderer.magicAudioVersion = 14;
        tidalSettingsRow(2L);
        TidalLoginDialog dialog = (TidalLoginDialog) app.getFragmentManager().findFragmentByTag("TIDALLogin");
        dialog.usernameField.setText("listener");
        dialog.passwordField.setText("secret");
        dialog.loginButton.performClick();
        waitFor("signed in", () -> "listener".equals(LuminController.getInstance().getTidalUserName()));
        click("Browse_View_Tidal_Mode");
    }

    private Catalogue.Playlist playlist(String title) {
        // Null when the catalogue holds no playlist with that title.
        return Catalogue.playlists.stream().filter(p -> p.title.equals(title)).findFirst().orElse(null);
    }

    /** Sign-in (1): the page the Tidal tab opened is stale once Settings opened a new one; the new page's redirect in the web view signs in. */
    @Test
    public void signsInByWebRedirect() throws Exception {
        click("Browse_View_Tidal_Mode");
        // The first page's redirect is kept. Once settings opens a newer page, this redirect is
        // stale.
        String stale = loginRedirect(null), first = app.webViewController.url;
        tidalSettingsRow(2L);
        String current = loginRedirect(first);
        // The stale redirect must not sign in, so the user name stays blank.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(stale)));
        idle();
        assertEquals("", LuminController.getInstance().getTidalUserName().trim());
        WebView web = app.webViewController.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page must be reported finished before the redirect. Handling of the current page's
        // callback URL must then be taken over by the client.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, current));
        waitFor("signed in", () -> "listener@example.com".equals(LuminController.getInstance().getTidalUserName()));
        // After sign-in the web view fragment is removed, the app holds the renderer's token, and
        // OAuth mode is on.
        assertFalse(app.webViewController.isAdded());
        assertEquals(Renderer.tidalToken(), LuminController.getInstance().getTidalToken());
        assertTrue(LuminController.getInstance().isUsingTidalOAuth());
        waitFor("root", () -> titles().equals(List.of("What's New", "Rising", "Playlists", "Genres", "Masters", "My Music", "My Mix")));
    }

    /** Sign-in (2): an older player asks for user name and password in the login dialog; its service pages a long playlist. */
    @Test
    public void signsInByLoginDialog() {
        signInOnOlderPlayer();
        assertFalse(LuminController.getInstance().isUsingTidalOAuth());
        open("What's New", "New", "Playlists", "Everything");
        // 79 titles, all distinct, show that every page arrived once and none repeated.
        waitFor("all pages", () -> titles().size() == 79);
        assertEquals(79, new HashSet<>(titles()).size());
    }

    /** A token the service no longer takes: the app has the player sign in again and retries with the new one. */
    @Test
    public void renewsExpiredToken() throws Exception {
        signIn();
        // The property is cleared in `finally`, so later tests in the same JVM do not see it even
        // if an assertion fails.
        System.setProperty("stub.tidal.token", "renewed-tidal-token");
        try {
            open("What's New");
            waitFor("categories", () -> titles().equals(List.of("New", "Recommended")));
            // Opening the category must end with the app holding the renewed token.
            assertEquals("renewed-tidal-token", LuminController.getInstance().getTidalToken());
        } finally {
            System.clearProperty("stub.tidal.token");
        }
    }

    /** Browse: a category, an album's tracks, and a playlist of 79 tracks paged in past 60. */
    @Test
    public void browsesCategoriesAlbumsAndLongPlaylists() throws Exception {
        signIn();
        open("What's New", "New", "Albums");
        waitFor("albums", () -> titles().size() == 16);
        open("Open Water");
        waitFor("album tracks", () -> list() != null && titles().size() == 6);
        assertEquals("Velvet Static", titles().get(0));
        // Two backs from the album's tracks return to the "New" level, which also lists
        // "Playlists".
        click("Browse_View_Back_Button");
        click("Browse_View_Back_Button");
        open("Playlists", "Everything");
        waitFor("all pages", () -> titles().size() == 79);
        assertEquals(79, new HashSet<>(titles()).size());
    }

    /** Search: the query's matches by kind. */
    @Test
    public void searchesTheCatalogue() throws Exception {
        signIn();
        browse().searchField.setText("orbit");
        browse().searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // A search lists one entry per kind of match, in this order.
        assertEquals(List.of("orbit - Artist", "orbit - Album", "orbit - Playlist", "orbit - Track"), titles());
        open("orbit - Track");
        waitFor("tracks", () -> titles().containsAll(List.of("Silver Orbit", "Amber Orbit")));
    }

    /** Play: a playlist of 79 tracks and an album from their popups, then a track by a tap, reach the player's queue. */
    @Test
    public void playsPlaylistAlbumAndTrack() throws Exception {
        signIn();
        open("What's New", "New", "Playlists");
        waitFor("playlists", () -> titles().contains("Everything"));
        playNow("Everything");
        waitFor("playlist queued", () -> Renderer.queue.size() == 79);
        click("Browse_View_Back_Button");
        open("Albums");
        waitFor("albums", () -> titles().contains("Open Water"));
        playNow("Open Water");
        // Play now on the album appends its six tracks after the 79 already queued. Tapping one
        // track then adds one more, for 86.
        waitFor("album queued", () -> Renderer.queue.size() == 79 + 6);
        open("Open Water");
        waitFor("album tracks", () -> list() != null && titles().size() == 6);
        tap(titles().get(2));
        waitFor("track queued", () -> Renderer.queue.size() == 79 + 7);
    }

    /** Order dialog on favourite tracks (a new order, then the same one flips its direction); the path dialog back a level. */
    @Test
    public void ordersFavouritesAndJumpsByPath() throws Exception {
        signIn();
        open("My Music", "Favorite Tracks");
        waitFor("by date added", () -> titles().equals(List.of("Midnight Letters", "Wild Letters", "Silver River")));
        // Row 1 of the order dialog is chosen twice. The first time sorts by title A to Z, and
        // choosing the same order again reverses it.
        for (List<String> expected : List.of(List.of("Midnight Letters", "Silver River", "Wild Letters"), List.of("Wild Letters", "Silver River", "Midnight Letters"))) {
            click("Browse_View_Order_Button");
            BrowseViewFragment.tidalOrderDialog.listView.performItemClick(null, 1, 1);
            waitFor("by title " + expected, () -> titles().equals(expected));
        }
        click("Browse_View_Title_Button");
        ListView path = BrowseViewFragment.tidalListDialog.tidalList;
        // The path holds three entries here: the current list, My Music and the root. Entry 1 goes
        // back to My Music.
        assertEquals(3, path.getAdapter().getCount());
        path.performItemClick(null, 1, 1);
        waitFor("My Music", () -> titles().equals(List.of("Favorite Albums", "Favorite Artists", "Favorite Playlists", "Favorite Tracks", "Playlists")));
    }

    /** Favourites: a track added from its popup shows under My Music and is removed there. */
    @Test
    public void addsAndRemovesFavourite() throws Exception {
        signIn();
        open("What's New", "New", "Playlists", "Everything");
        waitFor("tracks", () -> titles().contains("Quiet River"));
        popup("Quiet River", "Add To Favorite");
        waitFor("added", () -> Catalogue.favorites("tidal/tracks").containsKey("10078"));
        // The root is reached through the path dialog, because the favourite was added three
        // levels down.
        backToRoot();
        open("My Music", "Favorite Tracks");
        waitFor("favourite shown", () -> titles().contains("Quiet River"));
        popup("Quiet River", "Remove From Favorite");
        waitFor("removed", () -> !Catalogue.favorites("tidal/tracks").containsKey("10078"));
        waitFor("list refreshed", () -> !titles().contains("Quiet River"));
    }

    /** Playlist edits on the user's own playlist from the item popup: rename, remove a track, delete. */
    @Test
    public void editsOwnPlaylist() throws Exception {
        signIn();
        open("My Music", "Playlists");
        waitFor("own playlists", () -> titles().contains("Road Trip"));
        // The catalogue object is kept so the checks see the rename and track removal applied to
        // that same playlist.
        Catalogue.Playlist roadTrip = playlist("Road Trip");
        rename("Road Trip", "Trips & Tours");
        waitFor("renamed", () -> roadTrip.title.equals("Trips & Tours") && titles().contains("Trips & Tours"));
        open("Trips & Tours");
        waitFor("its tracks", () -> titles().size() == 5);
        // The second track is removed so the check can confirm that a specific track left, not
        // just that the count fell.
        String second = titles().get(1);
        popup(second, "Remove Track");
        waitFor("track removed", () -> roadTrip.tracks.size() == 4 && titles().size() == 4 && !titles().contains(second));
        click("Browse_View_Back_Button");
        // Deleting from the parent list removes that object from the catalogue and its row from
        // the screen.
        popup("Trips & Tours", "Remove Playlist");
        waitFor("deleted", () -> !Catalogue.playlists.contains(roadTrip) && !titles().contains("Trips & Tours"));
    }

    /** Save the queue to Tidal as a new playlist, then again over it. */
    @Test
    public void savesQueueAsNewAndOverExistingPlaylist() throws Exception {
        signIn();
        open("What's New", "New", "Albums");
        waitFor("albums", () -> titles().contains("Open Water"));
        playNow("Open Water");
        waitFor("album queued", () -> Renderer.queue.size() == 6);
        for (int round = 0; round < 2; round++) {
            AlertDialog prompt = saveQueueToTidal("Open & Shut");
            // Only the second save, over the playlist the first made, asks to overwrite existing.
            assertEquals(round == 1, shadowOf(prompt).getMessage().toString().contains("overwrite existing"));
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The size is taken after confirming: 6 on the first round and 7 on the second, after
            // a track is tapped into the queue.
            int size = Renderer.queue.size();
            waitFor("saved", () -> playlist("Open & Shut") != null && playlist("Open & Shut").tracks.size() == size);
            if (round == 0) {
                open("Open Water");
                waitFor("album tracks", () -> list() != null && titles().size() == 6);
                tap(titles().get(0));
                waitFor("track queued", () -> Renderer.queue.size() == 7);
            }
        }
        // Overwriting keeps a single playlist of that name rather than adding a second.
        assertEquals(1, Catalogue.playlists.stream().filter(p -> p.title.equals("Open & Shut")).count());
    }

    /** The older player's service: save the queue as a new playlist, rename it and delete it. */
    @Test
    public void olderPlayerSavesRenamesAndDeletesPlaylist() {
        signInOnOlderPlayer();
        open("What's New", "New", "Albums");
        waitFor("albums", () -> titles().contains("Open Water"));
        playNow("Open Water");
        waitFor("album queued", () -> Renderer.queue.size() == 6);
        // On the older player the prompt is accepted directly, and the playlist must hold the
        // album's six tracks.
        saveQueueToTidal("Older & Wiser").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> playlist("Older & Wiser") != null && playlist("Older & Wiser").tracks.size() == 6);
        // The saved object is kept so the rename can be checked on it and its removal from the
        // catalogue confirmed.
        Catalogue.Playlist saved = playlist("Older & Wiser");
        backToRoot();
        open("My Music", "Playlists");
        waitFor("listed", () -> titles().contains("Older & Wiser"));
        rename("Older & Wiser", "Wiser & Older");
        waitFor("renamed", () -> saved.title.equals("Wiser & Older") && titles().contains("Wiser & Older"));
        popup("Wiser & Older", "Remove Playlist");
        waitFor("deleted", () -> !Catalogue.playlists.contains(saved) && !titles().contains("Wiser & Older"));
    }

    /** Log out (the Tidal tab asks to sign in again), then disable and enable Tidal, from the Tidal settings page. */
    @Test
    public void logsOutAndDisables() throws Exception {
        signIn();
        // Settings row 3 logs out. The page URL is then kept so the tab's new sign-in page can be
        // told apart from it.
        tidalSettingsRow(3L);
        waitFor("logged out", () -> LuminController.getInstance().getTidalUserName().isEmpty());
        String page = app.webViewController.url;
        click("Browse_View_Tidal_Mode");
        loginRedirect(page);
        // Row 4 toggles Tidal: the first press disables it and hides the tab, and the second shows
        // the tab again.
        tidalSettingsRow(4L);
        assertFalse(LuminController.getInstance().isTidalEnabled());
        waitFor("tab hidden", () -> view("Browse_View_Tidal_Mode").getVisibility() != View.VISIBLE);
        tidalSettingsRow(4L);
        waitFor("tab shown", () -> view("Browse_View_Tidal_Mode").getVisibility() == View.VISIBLE);
    }
}
