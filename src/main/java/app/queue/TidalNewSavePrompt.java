/*
 * Posted to the main looper by TidalSaveTask when no TIDAL playlist with the chosen name exists,
 * so the confirmation dialog is built on the UI thread. OK hands off to
 * TidalNewSaveConfirmListener. Cancel only closes the alert and leaves the load/save dialog open.
 */
package app.queue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.resources.StringResources;

import streamplayer.controller.MainWindowController;

public class TidalNewSavePrompt implements Runnable {
    public final TidalSaveTask saveTask;

    public TidalNewSavePrompt(TidalSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);
        alert.setTitle("Save TIDAL");
        alert.setMessage("Save the current playlist to TIDAL as \"" + saveTask.playlistName + "\"?");
        alert.setCancelable(true);
        alert.setPositiveButton(StringResources.ok, new TidalNewSaveConfirmListener(this));
        alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }
}
