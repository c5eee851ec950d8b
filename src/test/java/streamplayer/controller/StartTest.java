/*
 * Holds three independent start-up checks. The tablet run finds the renderer and loads the chosen
 * server's library. The phone run checks the pager layout and its tab dots. The restart check
 * destroys the activity through Robolectric's controller and starts it again within the same test,
 * to confirm that the server choice is remembered.
 */
package streamplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.browse.BrowseViewFragment;
import app.browse.MediaLibraryDatabase;
import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;

public class StartTest extends AppTestCase {
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletStartsFindsRendererAndLoadsChosenServer() {
        // Checked before chooseServer, so the renderer must already be known from start-up alone.
        assertEquals(Renderer.UDN, UPnP_Manager.getLastRenderer());
        chooseServer();
        assertTrue(MediaLibraryDatabase.getAlbumCount() > 0);
        assertEquals(MediaServer.UDN, UPnP_Manager.getLastServer());
    }

    // The phone layout opens with its three pager pages, on the browse page.
    @Test
    public void phoneOpensOnTheBrowsePageOfThreePages() {
        ViewPager pager = view("pager");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Also compares the scroll position, so the pager must actually have moved to page two,
        // not only set its index.
        assertEquals(view("page_two").getLeft(), pager.getScrollX());
        // Each controller's view sits two levels below its page container.
        assertSame(view("page_zero"), app.nowPlayingFullViewController.getView().getParent().getParent());
        assertSame(view("page_one"), app.queueViewController.getView().getParent().getParent());
        assertSame(view("page_two"), app.browseViewController.getView().getParent().getParent());
        TabLayout dots = view("light_dots");
        assertEquals(3, dots.getTabCount());
        dots.getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    // A server chosen once loads its library again on the next start, without Settings.
    @Test
    public void rememberedServerLoadsOnTheNextStart() {
        chooseServer();
        controller.pause().stop().destroy();
        startApp();
        waitFor("remembered library", () -> MediaServer.UDN.equals(UPnP_Manager.getLastServer()) && MediaLibraryDatabase.getAlbumCount() > 0);
        // Four is the number of albums in the media server's library.
        waitFor("albums shown", () -> ((TextView) view("Browse_View_Title")).getText().toString().equals("Album: 4"));
        assertNull(BrowseViewFragment.settingsDialog);
    }
}
