/*
 * Checks app-wide options on the root Settings list. A radio row's choice must be written to the
 * DeviceSettingTag preferences. The theme row must swap the queue background between its light and
 * dark colours. A language picked through the About page must close Settings and show once the
 * page is opened again. Colours are compared as ints resolved from resource names, so the test
 * does not depend on their literal values.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;

import app.browse.BrowseViewFragment;

public class AppOptionsTest extends SettingsTestCase {
    private int queueBackground() {
        // The cast assumes the background is a plain ColorDrawable; any other drawable makes it
        // throw.
        return ((ColorDrawable) view("queue_view_main_view").getBackground()).getColor();
    }

    private int color(String name) {
        return app.getColor(app.getResources().getIdentifier(name, "color", app.getPackageName()));
    }

    /** Job: a radio row stores its choice, the theme row recolours the screen, the language page applies its language. */
    @Test
    public void radioRowThemeAndLanguageApply() {
        openSettings();
        ListFragment options = page("SettingViewController");
        choose(options, 4001, 1);
        assertEquals(1, app.getSharedPreferences("DeviceSettingTag", 0).getInt("DirectPlay", 0));
        assertEquals(1, checked(options, 4001));
        // The theme row has not been touched yet at this point, so the default theme must give the
        // light queue colour.
        assertEquals(color("LightQueueBackgroundColor"), queueBackground());
        choose(options, 4006, 1);
        assertEquals(color("DarkQueueBackgroundColor"), queueBackground());
        assertEquals(View.VISIBLE, view("dark_dots").getVisibility());
        choose(options, 4006, 0);
        assertEquals(color("LightQueueBackgroundColor"), queueBackground());
        clickRowWithId(options, 3004L);
        ListFragment about = page("AppAboutViewController");
        assertEquals("English", ((TextView) row(about, 27003).findViewById(500002)).getText().toString());
        clickRowWithId(about, 27003L);
        clickRowWithId(page("LanguageViewController"), 4L);
        // Choosing a language closes the settings dialog, so the About page has to be opened
        // afresh before its row can be read.
        waitFor("settings closed", () -> BrowseViewFragment.settingsDialog == null);
        // cur_lang is read through the activity's resources, which shows the locale change reached
        // resource lookup and not only the row label.
        assertEquals("Deutsch", app.getString(app.getResources().getIdentifier("cur_lang", "string", app.getPackageName())));
        ListFragment again = openPage(3004L, "AppAboutViewController");
        assertEquals("Deutsch", ((TextView) row(again, 27003).findViewById(500002)).getText().toString());
    }
}
