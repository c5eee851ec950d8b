/*
 * Drives the browse grid for internet radio and input sources against the stub renderer, and edits
 * the TuneIn name on the radio settings page. A grid row is tapped through its item-click path.
 * The test then waits for the now-playing strip text to change and checks the value the renderer
 * stub recorded. The settings part also checks that a recreated page still shows the saved name.
 */
package app.browse;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;

import org.junit.Test;

import streamplayer.AppTestCase;
import streamplayer.controller.MainWindowController;
import stubs.nativelib.Renderer;

public class RadioAndInputTest extends AppTestCase {
    /**
     * Null while no album fragment exists, so polling waits can check for it before reading the
     * adapter.
     */
    private GridView grid() {
        BrowseGridFragment grid = MainWindowController.mainWindow.browseViewController.albumFragment;
        return grid == null ? null : (GridView) grid.getView();
    }

    private void tap(int position) {
        GridView grid = grid();
        // A fresh row view from the adapter is passed to the click, because the row need not be
        // laid out on screen.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        idle();
    }

    private String nowPlaying() {
        return ((TextView) view("now_playing_song_text")).getText().toString();
    }

    // Internet radio: the channel list, a channel played and shown on the strip, the TuneIn page.
    @Test
    public void radioChannelsPlayAndTuneIn() {
        click("Browse_View_Radio_Mode");
        // Three channels must load. Row 1 is the channel tapped below, and the renderer records
        // its id as 2.
        waitFor("channels", () -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == 3);
        assertEquals("Harbor Radio", grid().getAdapter().getItem(1));
        tap(1);
        waitFor("channel on strip", () -> "Harbor Radio".equals(nowPlaying()));
        assertEquals(2, Renderer.radioId);

        openSettings();
        clickRowWithId((ListFragment) settingsPage("SettingViewController"), 3001L);
        clickRowWithId((ListFragment) settingsPage("RendererOptionViewController"), 6003L);
        // Radio settings are reached through the same two levels of settings rows as the streaming
        // services, via row 6003.
        ListView rows = ((ListFragment) settingsPage("IRSettingViewController")).getListView();
        // Row 1 of this page is itself the editable name field.
        EditText name = (EditText) rows.getAdapter().getView(1, null, rows);
        name.setText("radiofan");
        // The name is committed by the IME done action, not by typing alone.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("radiofan", LuminController.getInstance().getTuneInId());
        // A rotation keeps the page with the name it shows.
        ListFragment restored = restoredPage("IRSettingViewController");
        assertEquals("radiofan", ((EditText) restored.getListAdapter().getView(1, null, restored.getListView())).getText().toString());
        // Row 2 closes settings. The wait confirms that the settings popup fragment is gone.
        clickRowWithId(restored, 2L);
        waitFor("settings closed", () -> app.getSupportFragmentManager().findFragmentByTag("SettingPopUp") == null);
    }

    // Input sources: the player's inputs in the grid; the chosen one reaches the player and the strip.
    @Test
    public void chooseInput() {
        waitFor("input tab", () -> view("browse_view_input").isShown());
        click("browse_view_input");
        // The stub player offers one input. Choosing it sets the renderer's source to 2 and shows
        // its name on the strip.
        waitFor("inputs", () -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() == 1);
        tap(0);
        waitFor("input on strip", () -> "Analog In".equals(nowPlaying()));
        assertEquals(2, Renderer.source);
    }
}
