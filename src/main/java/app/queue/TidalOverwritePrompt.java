/*
 * Posted to the main looper by TidalSaveTask when a TIDAL playlist with the chosen name already
 * exists. existingId holds the value the lookup returned, and the overwrite upload uses it to
 * clear and refill that playlist. OK goes to TidalOverwriteConfirmListener; Cancel only closes the
 * alert.
 */
package app.queue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.resources.StringResources;

import streamplayer.controller.MainWindowController;

public class TidalOverwritePrompt implements Runnable {
    public final TidalSaveTask saveTask;
    public final String existingId;

    public TidalOverwritePrompt(TidalSaveTask saveTask, String existingId) {
        this.saveTask = saveTask;
        this.existingId = existingId;
    }

    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);
        alert.setTitle("Save TIDAL");
        alert.setMessage("Save as \"" + saveTask.playlistName + "\" (overwrite existing)?");
        alert.setCancelable(true);
        alert.setPositiveButton(StringResources.ok, new TidalOverwriteConfirmListener(this));
        alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }
}
