/*
 * Checks the media server page of Settings. It covers updating, reloading and removing the music
 * library, remote access host and port, renaming, and the server's own firmware offer. confirm
 * asserts the message of the latest AlertDialog and clicks its positive button, so each library
 * action is answered just as a user would. The database file's modified time is reset to 0 so that
 * a later value above 0 proves the library was rewritten. Renderer.serverAway is reset after every
 * test so later tests find the server again.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.browse.BrowseViewFragment;
import app.browse.MediaLibraryDatabase;
import app.browse.UpgradeDialog;
import app.image.FileUtils;
import app.resources.StringResources;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;

public class ServerOptionsTest extends SettingsTestCase {
    @After
    public void serverBack() {
        Renderer.serverAway = false;
    }

    private ListFragment serverOptions() {
        return openPage(3003L, "ServerOptionViewController");
    }

    private void confirm(String question) {
        // This relies on the confirmation being the most recently shown AlertDialog; any dialog
        // shown after it would be read instead.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Job: update and reload the music library, and remove the library of a server gone off the network, after their confirmations. */
    @Test
    public void updateReloadAndRemoveLibrary() {
        chooseServer();
        File db = new File(FileUtils.rootDir, MediaLibraryDatabase.dbFileName);
        db.setLastModified(0);
        clickRowWithId(serverOptions(), 73702L);
        // The update asks for no confirmation. It counts as done once the file is touched,
        // Settings is closed and the loading dialog is gone.
        waitFor("library updated", () -> db.lastModified() > 0 && BrowseViewFragment.settingsDialog == null && !loadingShown());
        db.setLastModified(0);
        clickRowWithId(serverOptions(), 73701L);
        confirm(app.getString(StringResources.reload_music_library_q));
        waitFor("library reloaded", () -> db.lastModified() > 0 && MediaServer.UDN.equals(UPnP_Manager.getLastServer()) && MediaLibraryDatabase.getAlbumCount() > 0 && !loadingShown());
        // With the server marked away, the activity is destroyed and built anew so the app starts
        // without the server. app must be reassigned because the old instance is gone.
        Renderer.serverAway = true;
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainWindowController.class).setup();
        app = controller.get();
        // Offline mode must still keep the last server's UDN, so the library is there for the
        // remove row to act on.
        waitFor("library kept offline", () -> BrowseViewFragment.isOfflineMode && MediaServer.UDN.equals(UPnP_Manager.getLastServer()));
        clickRowWithId(serverOptions(), 73703L);
        confirm(app.getString(StringResources.remove_music_library_q));
        assertEquals("", UPnP_Manager.getLastServer());
        assertFalse(db.exists());
    }

    /** Job: remote access shows and stores host and port; the name row renames the server. */
    @Test
    public void remoteAccessAndName() {
        chooseServer();
        // Set after chooseServer and before the page opens, so the page is built for this kind of
        // server with its remote access rows.
        Renderer.luminServer = true;
        ListFragment options = serverOptions();
        ((Switch) row(options, 73708).findViewById(400001)).performClick();
        // idle lets the switch's change settle before the host and port rows are taken from the
        // adapter.
        idle();
        EditText host = (EditText) row(options, 73709), port = (EditText) row(options, 73710);
        host.setText("127.0.0.1");
        host.onEditorAction(EditorInfo.IME_ACTION_DONE);
        port.setText("9790");
        port.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Host is stored as a string and port as an int, each written on its own Done action.
        android.content.SharedPreferences prefs = app.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        assertEquals("127.0.0.1", prefs.getString("REMOTE_SETTING_HOST", ""));
        assertEquals(9790, prefs.getInt("REMOTE_SETTING_PORT", 0));
        EditText name = (EditText) row(options, 73706);
        name.setText("Attic");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Attic", MediaServer.DEVICE.FriendlyName);
        back();
        waitFor("name shown", () -> "Attic".equals(((TextView) row(page("SettingViewController"), 3002).findViewById(600002)).getText().toString()));
    }

    /** Job: a server with firmware of its own offers its upgrade once loaded; its check row offers it again, and Yes upgrades it and brings its library back. */
    @Test
    public void serverFirmwareOfferDeclinedThenUpgraded() {
        // Set before chooseServer so the server counts as having firmware of its own from the
        // start, which makes the first offer follow the library load.
        Renderer.luminServer = true;
        chooseServer();
        UpgradeDialog declined = null;
        // The loop runs two passes. On pass 0, the offer that follows loading is declined with No.
        // On pass 1, the server's check row is set to 1 and back to 0, and the new offer is
        // accepted with Yes.
        for (int offer = 0; offer < 2; offer++) {
            if (offer == 1) {
                ListFragment options = serverOptions();
                choose(options, 73707, 1);
                choose(options, 73707, 0);
            }
            // The lambda needs an effectively final copy of the last pass's dialog. Null on the
            // first pass lets any new server-mode dialog count.
            UpgradeDialog before = declined;
            waitFor("server upgrade offered", () -> MainWindowController.mUpgradeDialog != before && MainWindowController.mUpgradeDialog.serverMode
                    && MainWindowController.mUpgradeDialog.getView() != null);
            declined = MainWindowController.mUpgradeDialog;
            assertTrue(declined.messageView.getText().toString().contains("1.1.0"));
            (offer == 0 ? declined.noButton : declined.yesButton).performClick();
            idle();
        }
        // Yes must close the dialog, report version 1.1.0 and keep the same server chosen.
        waitFor("server upgraded", () -> app.getFragmentManager().findFragmentByTag("UpgradeTag") == null
                && "1.1.0".equals(UPnP_Manager.ServerVerInfo.versionName) && MediaServer.UDN.equals(UPnP_Manager.getLastServer()));
        // The browse title shows the album count only once the library is back after the upgrade.
        waitFor("library shown again", () -> ((TextView) view("Browse_View_Title")).getText().toString().equals("Album: 4"));
    }
}
