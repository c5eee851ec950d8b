/*
 * Checks the About page of Settings and one renderer options page, all by clicking views. The
 * version row must match the package manager's versionName, and the help row must load the app's
 * about URL into the web view. A language chosen from the About page must relabel the Settings
 * rows. A renderer options row must start an activity with a market link. Each test reaches its
 * page through openPage, which opens Settings with the setup button and clicks a row of the root
 * list.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;

import app.browse.BrowseViewFragment;

public class AboutTest extends SettingsTestCase {
    /** Job: About shows the version and opens its help page in the web view. */
    @Test
    public void aboutShowsVersionAndOpensHelp() throws Exception {
        ListFragment about = openPage(3004L, "AppAboutViewController");
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) row(about, 27000).findViewById(500002)).getText().toString());
        clickRowWithId(about, 27002L);
        // Clicking the help row closes the settings dialog and builds the web view later, so the
        // wait covers both. Reading any earlier could meet a null webViewController or webView.
        waitFor("help page", () -> BrowseViewFragment.settingsDialog == null && app.webViewController != null && app.webViewController.webView != null);
        assertEquals(app.getAboutURL(), shadowOf(app.webViewController.webView).getLastLoadedUrl());
    }

    /** Job: a language chosen on the About page turns the Settings rows into it; English turns them back. */
    @Test
    public void languageChoiceTranslatesSettings() {
        // Each entry is {language row id, expected label of root row 3004, expected text on About
        // row 27003}. French runs first and English last, so the loop leaves the app in English.
        String[][] choices = {{"5", "À propos", "Français"}, {"0", "About", "English"}};
        for (String[] choice : choices) {
            clickRowWithId(openPage(3004L, "AppAboutViewController"), 27003L);
            clickRowWithId(page("LanguageViewController"), Long.parseLong(choice[0]));
            ListFragment about = openPage(3004L, "AppAboutViewController");
            assertEquals(choice[2], ((TextView) row(about, 27003).findViewById(500002)).getText().toString());
            back();
            assertEquals(choice[1], ((TextView) row(page("SettingViewController"), 3004)).getText().toString());
        }
    }

    /** Job: the Spotify page of the renderer options offers to get Spotify. */
    @Test
    public void spotifyPageOffersTheApp() {
        clickRowWithId(openPage(3001L, "RendererOptionViewController"), 6034L);
        View page = settingsPage("SpotifyViewController").getView();
        assertTrue(((TextView) page.findViewById(id("spotify_text"))).getText().toString().contains(app.getAppName()));
        View get = page.findViewById(id("spotify_get_spotify"));
        assertEquals(View.VISIBLE, get.getVisibility());
        get.performClick();
        // The click starts an activity instead of changing a view, so the check reads the next
        // started intent from the Robolectric shadow of the activity.
        assertEquals("market://details?id=com.spotify.music", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
