/*
 * Every back press goes through back(), which sends a key down and then a key up to whichever
 * window is on top, then runs idle() so each assertion sees the settled state. Pages are opened by
 * clicking settings rows by adapter id, and web history is faked through the Robolectric shadow,
 * so each assertion depends on an exact count of presses.
 */
package streamplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.browse.BrowseViewFragment;
import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;

@Config(qualifiers = "w1280dp-h800dp-land")
public class BackKeyTest extends AppTestCase {
    private void back() {
        // Read once before both events, so the up event goes to the same target even if the down
        // event changes what is showing. A showing dialog takes the key before the activity does.
        Dialog top = ShadowDialog.getLatestDialog();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (top != null && top.isShowing()) top.dispatchKeyEvent(key);
            else app.dispatchKeyEvent(key);
        }
        idle();
    }

    // The back key closes the web view, steps back through settings pages and server folders, then leaves the app.
    @Test
    public void backKeyClosesWebViewThenStepsBackThroughSettingsAndFolders() {
        chooseServer();
        openSettings();
        clickRowWithId((ListFragment) settingsPage("SettingViewController"), 3004L);
        clickRowWithId((ListFragment) settingsPage("AppAboutViewController"), 27002L);
        waitFor("web view shown", () -> app.webViewController != null && app.webViewController.getDialog() != null && app.webViewController.getDialog().isShowing());
        WebView web = app.webViewController.webView;
        // The two history entries give the web view a page to go back to. The first press returns
        // to the about URL with the dialog still open, and the second press closes it.
        shadowOf(web).pushEntryToHistory(app.getAboutURL());
        shadowOf(web).pushEntryToHistory(MediaServer.base() + "/help/next.html");
        back();
        assertEquals(app.getAboutURL(), web.getUrl());
        assertTrue(app.webViewController.getDialog().isShowing());
        back();
        assertNull(app.getSupportFragmentManager().findFragmentByTag(MainWindowController.WebViewTag));

        openSettings();
        clickRowWithId((ListFragment) settingsPage("SettingViewController"), 3002L);
        settingsPage("ServerListViewController");
        back();
        // One press pops the server list page, which leaves one entry on the dialog's child back
        // stack. The next press closes the dialog and clears the static field.
        assertEquals(1, BrowseViewFragment.settingsDialog.getChildFragmentManager().getBackStackEntryCount());
        back();
        assertNull(BrowseViewFragment.settingsDialog);

        click("Browse_View_UPnP_Mode");
        AdapterView<?> grid = app.browseViewController.albumFragment.getView().findViewById(id("album_view_gridview"));
        // The media server's root holds three containers (Albums, Artists, Genres), and its Albums
        // folder holds four albums; these are the counts waited for.
        waitFor("server root", () -> grid.getCount() == 3);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        waitFor("albums folder", () -> grid.getCount() == 4);
        back();
        waitFor("back at the root", () -> grid.getCount() == 3);
        assertFalse(app.isFinishing());
        back();
        assertTrue(app.isFinishing());
    }
}
