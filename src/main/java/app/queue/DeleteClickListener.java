/*
 * Handles the Delete entry of a saved playlist's long-press menu. It closes the menu first, then
 * asks the owning dialog to delete the file. The list is refreshed only when the deletion reports
 * success, so a failed delete leaves the shown list unchanged.
 */
package app.queue;

import android.app.AlertDialog;
import android.view.View;

public class DeleteClickListener implements View.OnClickListener {
    public final PlaylistMenuListener menuListener;
    public final AlertDialog dialog;
    public final String playlistName;

    public DeleteClickListener(PlaylistMenuListener menuListener, AlertDialog dialog, String playlistName) {
        this.menuListener = menuListener;
        this.dialog = dialog;
        this.playlistName = playlistName;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (menuListener.owner.deletePlaylist(playlistName)) {
            menuListener.owner.refreshPlaylistList();
        }
    }
}
