/*
 * Handles the Rename menu entry: it closes the long-press menu, then opens a prompt whose text
 * field starts with the current playlist name. Confirming passes this listener and the field to
 * RenameConfirmListener, which reads the typed name only at that moment. Cancel does nothing
 * beyond the dialog closing itself.
 */
package app.queue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.resources.StringResources;

import streamplayer.controller.MainWindowController;

public class RenameClickListener implements View.OnClickListener {
    public final PlaylistMenuListener menuListener;
    public final AlertDialog dialog;
    public final String playlistName;

    public RenameClickListener(PlaylistMenuListener menuListener, AlertDialog dialog, String playlistName) {
        this.menuListener = menuListener;
        this.dialog = dialog;
        this.playlistName = playlistName;
    }

    @Override
    public void onClick(View arg0) {
        dialog.dismiss();
        AlertDialog.Builder renameDlgBuilder = new AlertDialog.Builder(MainWindowController.mainWindow);
        renameDlgBuilder.setTitle(menuListener.owner.getString(StringResources.new_playlist_name) + " :");
        final EditText name = new EditText(MainWindowController.mainWindow);
        name.setText(playlistName);
        renameDlgBuilder.setView(name);
        renameDlgBuilder.setPositiveButton(StringResources.ok, new RenameConfirmListener(this, name));
        // An empty handler is enough here, because AlertDialog buttons close the dialog after
        // their listener runs.
        renameDlgBuilder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        renameDlgBuilder.show();
    }
}
