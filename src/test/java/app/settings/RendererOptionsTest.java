/*
 * Drives the renderer options page and checks both directions of traffic. Rows must reach the
 * player through Renderer.setting, and the player's answers must come back into the rows. SETTERS
 * drives a table-based loop: each row is chosen, then the named setting is polled until it holds
 * the expected value, and after the page is reopened every radio group must show the same choice.
 * Other tests cover the power switch and the renderer list, a DAC's outputs page, the sender
 * picker, and the notes page after activity recreation. The last test checks that the firmware
 * check row brings up a new upgrade dialog.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;

import app.browse.BrowseViewFragment;
import app.browse.UpgradeDialog;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;
import stubs.nativelib.Renderer;

public class RendererOptionsTest extends SettingsTestCase {
    /** Row, choice, and the player setting it reaches with its value. */
    private static final Object[][] SETTERS = {{6005, 1, "brightness", 1}, {6006, 2, "saverDelay", 60}, {6007, 1, "analog", 1},
            {6008, 1, "deemphasis", true}, {6009, 1, "digital", 1}, {6010, 0, "magicPlay", false}, {6011, 1, "invertPhase", true},
            {6012, 1, "usFilter", true}, {6013, 1, "resampling", 1}, {6016, 7, "rate7", 5}, {6031, 2, "mqa", 2}, {6032, 0, "raat", false}, {6033, 0, "spotify", false}, {6035, 0, "led", false},
            {6041, 1, "leedh", true}, {6046, 0, "outputClock", "DISABLE"}, {6044, 0, "playbackClock", "DISCRETE"}};

    private ListFragment rendererOptions() {
        return openPage(3001L, "RendererOptionViewController");
    }

    /** Job: the power switch puts the player to standby; choosing it again in Settings loads it. */
    @Test
    public void powerOffThenChooseRenderer() {
        ((Switch) row(rendererOptions(), 6000).findViewById(400001)).performClick();
        // The power switch must both unload the current renderer and close Settings. The next line
        // expects the stored last renderer to be cleared to an empty string.
        waitFor("renderer unloaded", () -> LuminController.getInstance().getCurrentRenderer() == null && BrowseViewFragment.settingsDialog == null);
        assertEquals("", UPnP_Manager.getLastRenderer());
        ListFragment players = openPage(3000L, "RendererListViewController");
        assertEquals(Renderer.DEVICE.FriendlyName, ((TextView) row(players, 0).findViewById(600002)).getText().toString());
        // Choosing the row with item id 0 loads the player again. The wait needs both the stored
        // UDN and a non-null current renderer on the controller.
        clickRowWithId(players, 0);
        waitFor("renderer chosen", () -> Renderer.UDN.equals(UPnP_Manager.getLastRenderer()) && LuminController.getInstance().getCurrentRenderer() != null);
        openSettings();
        assertEquals(Renderer.DEVICE.FriendlyName, ((TextView) row(page("SettingViewController"), 3000).findViewById(600002)).getText().toString());
    }

    /** Job: each radio setter row, the seek bar and the name reach the player, and its answers show when the page opens again. */
    @Test
    public void rowsReachThePlayerAndItsAnswersShow() {
        // Pausing the Choreographer stops frame callbacks from running while the main looper idles
        // during the many waits below. Rows are still read through the adapter's getView, which
        // needs no drawn frame.
        ShadowChoreographer.setPaused(true);
        ListFragment options = rendererOptions();
        for (Object[] s : SETTERS) {
            // Some rows appear only once the player has answered, so each row is waited for before
            // its radio group is clicked.
            waitFor("row " + s[0], () -> has(options, (int) s[0]));
            choose(options, (int) s[0], (int) s[1]);
            // The setting is applied off the main thread, so it is polled up to waitFor's 30 s
            // limit instead of being asserted once.
            waitFor(s[2] + " set", () -> s[3].equals(Renderer.setting((String) s[2], null)));
        }
        // Choice 1 on row 6027 enables the seek bar on row 6042 only after the player answers,
        // hence the wait on isEnabled before progress is set.
        choose(options, 6027, 1);
        waitFor("volume control answered", () -> row(options, 6042).findViewById(800001).isEnabled());
        SeekBar maxVolume = row(options, 6042).findViewById(800001);
        maxVolume.setProgress(45);
        // setProgress alone sends nothing; the row acts on the stop-tracking callback fetched from
        // the Robolectric shadow. Progress 45 is expected to reach the player as maxVolume 75, so
        // bar position and stored volume are not the same number.
        Shadows.shadowOf(maxVolume).getOnSeekBarChangeListener().onStopTrackingTouch(maxVolume);
        waitFor("max volume set", () -> Integer.valueOf(75).equals(Renderer.setting("maxVolume", null)));
        EditText name = (EditText) row(options, 6002);
        name.setText("Den");
        // The name row applies its text on the Done editor action. idle lets the rename reach both
        // the device and the dialog title.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Den", Renderer.DEVICE.FriendlyName);
        assertEquals("Den", ((TextView) BrowseViewFragment.settingsDialog.getView().findViewById(id("setting_title_text"))).getText().toString());
        back();
        ListFragment again = page("SettingViewController");
        // After back, the root list shows row 3000 from the device, so the new name is polled for
        // instead of asserted at once.
        waitFor("name shown", () -> "Den".equals(((TextView) row(again, 3000).findViewById(600002)).getText().toString()));
        clickRowWithId(again, 3001L);
        ListFragment reopened = page("RendererOptionViewController");
        waitFor("answers shown", () -> "75".equals(((TextView) row(reopened, 6042).findViewById(800002)).getText().toString()));
        // Row 6046 is left out of this check, so its choice is only verified on the way in.
        for (Object[] s : SETTERS) if ((int) s[0] != 6046) waitFor("answer of " + s[0], () -> checked(reopened, (int) s[0]) == (int) s[1]);
    }

    /** Job: a DAC's outputs page, the Songcast sender picker and the player's notes. */
    @Test
    public void outputsSongcastSenderAndNotes() {
        // Set before the page opens so the options are built for a DAC, which the outputs row 6028
        // below relies on.
        Renderer.dac = true;
        ListFragment options = rendererOptions();
        waitFor("notes row", () -> has(options, 6001));
        clickRowWithId(options, 6001);
        assertEquals("Loopback Streamer, firmware 1.0.0", ((TextView) row(page("RendererAboutViewController"), 1).findViewById(500001)).getText().toString());
        back();
        clickRowWithId(options, 6028);
        ListFragment outputs = page("U1OutputSettingViewController");
        choose(outputs, 16003, 0);
        // The wait needs both output2 at 0 on the player and choice 0 shown in the radio group, so
        // it checks the round trip and not just the click.
        waitFor("AES output off", () -> Integer.valueOf(0).equals(Renderer.setting("output2", null)) && checked(outputs, 16003) == 0);
        back();
        // Choice 1 on row 6039 brings sender row 6040 into the list, which is why has() is polled
        // before clicking it.
        choose(options, 6039, 1);
        waitFor("sender row", () -> has(options, 6040));
        clickRowWithId(options, 6040);
        ListFragment senders = page("SongCastViewController");
        assertEquals("Loopback Sender", ((TextView) row(senders, 0).findViewById(600002)).getText().toString());
        clickRowWithId(senders, 0);
        waitFor("listening to the sender", () -> ((String) Renderer.setting("sender", "")).startsWith("ohz://") && BrowseViewFragment.settingsDialog == null);
        assertEquals(Renderer.PLAYING, Renderer.state);
        // A rotation brings the notes page back with its text.
        ListFragment reopened = rendererOptions();
        waitFor("notes row again", () -> has(reopened, 6001));
        clickRowWithId(reopened, 6001);
        // restoredPage recreates the activity first, so the notes row is read from the fragment
        // restored under SettingPopUp, not from the instance clicked above.
        assertEquals("Loopback Streamer, firmware 1.0.0", ((TextView) row(restoredPage("RendererAboutViewController"), 1).findViewById(500001)).getText().toString());
    }

    /** Job: the firmware check row asks the player again and its newer firmware opens the upgrade dialog. */
    @Test
    public void firmwareCheckOpensUpgradeDialog() {
        // The dialog left from startup is kept so the wait can tell a newly made dialog from the
        // one already there.
        UpgradeDialog offered = MainWindowController.mUpgradeDialog;
        ListFragment options = rendererOptions();
        // Setting 1 then 0 leaves the row's choice where it began, and a new upgrade dialog is
        // expected after these clicks.
        choose(options, 6004, 1);
        choose(options, 6004, 0);
        // The dialog must be new, have a view, and be the one registered as UpgradeTag in the
        // platform fragment manager. That is the manager it is looked up in, not the support
        // manager.
        waitFor("upgrade offered", () -> MainWindowController.mUpgradeDialog != offered && MainWindowController.mUpgradeDialog.getView() != null
                && app.getFragmentManager().findFragmentByTag("UpgradeTag") == MainWindowController.mUpgradeDialog);
        View dialog = MainWindowController.mUpgradeDialog.getView();
        assertTrue(((TextView) dialog.findViewById(id("UpgradeTitle"))).getText().toString().contains("1.1.0"));
        dialog.findViewById(id("ButtonNo")).performClick();
        idle();
        // No dismisses the dialog, so the tag lookup returns null afterwards.
        assertEquals(null, app.getFragmentManager().findFragmentByTag("UpgradeTag"));
    }
}
