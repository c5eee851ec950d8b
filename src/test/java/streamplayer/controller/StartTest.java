package streamplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.browse.MediaLibraryDatabase;
import streamplayer.AppTestCase;
import stubs.nativelib.MediaServer;
import stubs.nativelib.Renderer;

public class StartTest extends AppTestCase {
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletStartsFindsRendererAndLoadsChosenServer() {
        assertEquals(Renderer.UDN, UPnP_Manager.getLastRenderer());
        chooseServer();
        assertTrue(MediaLibraryDatabase.getAlbumCount() > 0);
        assertEquals(MediaServer.UDN, UPnP_Manager.getLastServer());
    }
}
