package streamplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.time.Duration;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import app.browse.BrowseViewFragment;
import app.browse.MediaLibraryDatabase;
import app.settings.ServerListAdapter;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;
import stubs.web.WebStandIn;

/**
 * Starts the app as its launcher does, in Robolectric, with the stand-ins for the native library,
 * the devices and the web services, and drives it as a user does: by clicks on its views.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {
    protected ActivityController<MainWindowController> controller;
    protected MainWindowController app;

    @Before
    public void startApp() {
        WebStandIn.start();
        Renderer.reset();
        UPnP_Manager.RendererIsLoaded = UPnP_Manager.RandomThreadRunning = false;
        controller = Robolectric.buildActivity(MainWindowController.class).setup();
        app = controller.get();
        waitFor("renderer loaded", () -> Renderer.UDN.equals(UPnP_Manager.getLastRenderer()));
        dismissUpgradeOffer();
    }

    @After
    public void stopApp() {
        if (BrowseViewFragment.settingsDialog != null) BrowseViewFragment.settingsDialog.dismissAllowingStateLoss();
        idle();
        controller.pause().stop().destroy();
        // The player stops, and an event handler that still waits for the main looper, which the
        // next test resets, gets its answer.
        Renderer.reset();
        Future<?> delivered = Renderer.EVENTS.submit(() -> { });
        waitFor("library events delivered", delivered::isDone);
    }

    /** Runs the main looper and lets the library's background thread answer. */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            sleep(25);
        }
        assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Recreates the activity, as a rotation does, and goes on with the new one. */
    protected void recreate() {
        controller.recreate();
        app = controller.get();
        idle();
    }

    protected int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String name) {
        T v = (T) app.findViewById(id(name));
        if (v == null) throw new AssertionError("no view " + name);
        return v;
    }

    protected void click(String name) {
        view(name).performClick();
        idle();
    }

    /** The first start offers the stand-in player's newer firmware once, when the check has stored it: a user says no. */
    protected void dismissUpgradeOffer() {
        waitFor("firmware checked", () -> app.getSharedPreferences(UPnP_Manager.RendererData, 0).getInt(UPnP_Manager.NEW_FIRMWARE, -1) > 0);
        idle();
        android.app.Fragment upgrade = app.getFragmentManager().findFragmentByTag("UpgradeTag");
        if (upgrade != null && upgrade.getView() != null) {
            upgrade.getView().findViewById(id("ButtonNo")).performClick();
            idle();
        }
    }

    /** Clicks the row of a list fragment whose item id is the given one. */
    protected void clickRowWithId(ListFragment page, long itemId) {
        ListView list = page.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                list.performItemClick(list.getChildAt(i), i, itemId);
                idle();
                return;
            }
        }
        throw new AssertionError("no row with id " + itemId);
    }

    protected Fragment settingsPage(String tag) {
        waitFor("settings page " + tag, () -> BrowseViewFragment.settingsDialog != null
                && BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag(tag) != null);
        return BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Recreates the activity, as a rotation does, and returns the settings page that it restores under the tag. */
    protected ListFragment restoredPage(String tag) {
        recreate();
        return (ListFragment) app.getSupportFragmentManager().findFragmentByTag("SettingPopUp").getChildFragmentManager().findFragmentByTag(tag);
    }

    protected void openSettings() {
        click("Browse_View_Setup_Button");
        waitFor("settings open", () -> BrowseViewFragment.settingsDialog != null
                && BrowseViewFragment.settingsDialog.getView() != null);
    }

    /** Chooses the stand-in media server in Settings, as a user does on the first start, and waits for its library. */
    protected void chooseServer() {
        openSettings();
        ListFragment list = (ListFragment) settingsPage("SettingViewController");
        clickRowWithId(list, 3002L);
        ListFragment servers = (ListFragment) settingsPage("ServerListViewController");
        waitFor("server listed", () -> serverRow(servers) >= 0);
        int row = serverRow(servers);
        servers.getListView().performItemClick(servers.getListView().getChildAt(row), row, servers.getListAdapter().getItemId(row));
        waitFor("library loaded", () -> MediaLibraryDatabase.getAlbumCount() > 0 && MediaServer.UDN.equals(UPnP_Manager.getLastServer()));
        waitFor("loading dialog closed", () -> !loadingShown());
        idle();
    }

    protected boolean loadingShown() {
        return app.getFragmentManager().findFragmentByTag("LoadingTag") != null;
    }

    private static int serverRow(ListFragment servers) {
        ServerListAdapter adapter = (ServerListAdapter) servers.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getDeviceAt(i) != null && MediaServer.UDN.equals(adapter.getDeviceAt(i).getUUID())) return i;
        }
        return -1;
    }
}
