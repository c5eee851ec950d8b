/*
 * Applies a rename once the prompt is confirmed, taking the old name from the RenameClickListener
 * and the new one from the text field as it reads at click time. renamePlaylist may add a numeric
 * suffix, and the list is refreshed only when the rename succeeds.
 */
package app.queue;

import android.content.DialogInterface;
import android.widget.EditText;

public class RenameConfirmListener implements DialogInterface.OnClickListener {
    public final RenameClickListener renameClick;
    public final EditText nameInput;

    public RenameConfirmListener(RenameClickListener renameClick, EditText nameInput) {
        this.renameClick = renameClick;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (renameClick.menuListener.owner.renamePlaylist(renameClick.playlistName, nameInput.getText().toString())) {
            renameClick.menuListener.owner.refreshPlaylistList();
        }
    }
}
