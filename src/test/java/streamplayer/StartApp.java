/*
 * Runs one scenario through show() under two sets of Robolectric qualifiers: landscape tablet and
 * portrait xhdpi phone. The name argument only labels the printed lines and the PNG file. Order
 * matters here: the server is chosen and any settings dialog is dismissed before the album grid is
 * read, and nothing is printed until both the player state and the queue show playback. Native
 * graphics mode lets the decor view draw real pixels into the bitmap.
 */
package streamplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvenia.LuminController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.browse.BrowseViewFragment;
import app.queue.QueueAdapter;
import streamplayer.controller.UPnP_Manager;

/**
 * The README's start command: starts the app with the stand-ins, chooses the stand-in server as a user
 * does on the first start, plays the first album from its popup, prints what the window shows and
 * draws the window into target/start-tablet.png and target/start-phone.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tablet() throws Exception {
        show("tablet");
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp-port-xhdpi")
    public void phone() throws Exception {
        show("phone");
    }

    private void show(String name) throws Exception {
        chooseServer();
        // settingsDialog is a static field that may already be null. dismissAllowingStateLoss does
        // not throw if the activity state has already been saved.
        if (BrowseViewFragment.settingsDialog != null) BrowseViewFragment.settingsDialog.dismissAllowingStateLoss();
        idle();
        AdapterView<?> grid = app.browseViewController.albumFragment.getView().findViewById(id("album_view_gridview"));
        // Calls the grid's long-click listener directly for position 0 rather than simulating a
        // touch, so the grid must already have a first child laid out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        idle();
        ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("BrowseItemPopUp")).getView()
                .findViewById(id("PlayNow_button")).performClick();
        // Both conditions are needed because the play state and the queue contents are updated
        // separately, and the queue count is printed below.
        waitFor("playing", () -> UPnP_Manager.CurrentState == UPnP_Manager.LUMIN_PLAYING && app.queueViewController.getListAdapter().getCount() > 0);
        TextView song = view("now_playing_song_text");
        // Indexed by UPnP_Manager.CurrentState, so a state outside 0 to 4 would throw
        // ArrayIndexOutOfBoundsException.
        String[] states = {"playing", "paused", "stopped", "buffering", "starting"};
        List<String> items = new ArrayList<>();
        texts(view("Browse_View_Browse_View"), items);
        System.out.println("[" + name + "] renderer: " + LuminController.getInstance().getCurrentProductRoom());
        System.out.println("[" + name + "] now playing: '" + song.getText() + "', " + states[UPnP_Manager.CurrentState]);
        System.out.println("[" + name + "] queue: " + ((QueueAdapter) app.queueViewController.getListAdapter()).getItemCount() + " tracks");
        // Math.min keeps subList in range when fewer than six texts were collected; for example,
        // four texts give subList(0, 4).
        System.out.println("[" + name + "] browse: " + ((TextView) view("Browse_View_Title")).getText() + " " + items.subList(0, Math.min(6, items.size())));
        View root = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] wrote target/start-" + name + ".png");
    }

    /**
     * Collects non-empty TextView texts depth-first, in child order. An invisible or gone view is
     * skipped together with its whole subtree, because the recursion stops at that view.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
