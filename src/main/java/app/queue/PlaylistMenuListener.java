/*
 * Opens a small Rename/Delete menu when a saved playlist row is long-pressed. The row index is
 * resolved through the owner's shownNames, so positions in a filtered list still map to the right
 * file name. The menu is built from a layout looked up by name, themed, and shown. Only then does
 * it get its two click listeners, because each listener needs the shown AlertDialog in order to
 * dismiss it.
 */
package app.queue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.theme.ThemeResolver;

import streamplayer.common.AutoResizeTextView;
import streamplayer.controller.MainWindowController;

public class PlaylistMenuListener implements AdapterView.OnItemLongClickListener {
    public final SavePlaylistDialog owner;

    public PlaylistMenuListener(SavePlaylistDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View arg1, int index, long arg3) {
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(MainWindowController.mainWindow);
        // index is a position in the adapter that the owner built alongside shownNames, so the two
        // lists must stay in step; refreshPlaylistList fills both in the same loop.
        final String playlistName = owner.shownNames.get(index);
        menuBuilder.setTitle(playlistName);

        View view = MainWindowController.mainWindow.getLayoutInflater().inflate(
                owner.getResources().getIdentifier("playlist_menu", "layout", MainWindowController.mainWindow.getPackageName()), null);
        TextView rename = (AutoResizeTextView) (view.findViewById(owner.getResources().getIdentifier("playlist_menu_rename", "id", MainWindowController.mainWindow.getPackageName())));
        TextView remove = (AutoResizeTextView) view.findViewById(owner.getResources().getIdentifier("playlist_menu_remove", "id",
                MainWindowController.mainWindow.getPackageName()));
        view.setBackgroundColor(ContextCompat.getColor(owner.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));
        rename.setTextColor(ContextCompat.getColor(owner.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
        remove.setTextColor(ContextCompat.getColor(owner.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));

        menuBuilder.setView(view);
        // show() returns the dialog instance that RenameClickListener and DeleteClickListener
        // later dismiss before doing their own work.
        final AlertDialog menuDlg = menuBuilder.show();

        rename.setOnClickListener(new RenameClickListener(this, menuDlg, playlistName));
        remove.setOnClickListener(new DeleteClickListener(this, menuDlg, playlistName));
        // Returning true consumes the long press, so the owner's onItemClick does not also copy
        // the name into the edit box.
        return true;
    }
}
