package app.queue;

import app.browse.TidalProvider;

public class TidalOverwriteUploadTask implements Runnable {
    public final TidalOverwriteConfirmListener confirm;

    public TidalOverwriteUploadTask(TidalOverwriteConfirmListener confirm) {
        this.confirm = confirm;
    }

    /**
     * clearPlaylist empties the playlist, which stays, before addToPlaylist fills it; both run on
     * this worker thread and with the same id.
     */
    public void run() {
        TidalProvider.getProvider().clearPlaylist(confirm.prompt.existingId);
        TidalProvider.getProvider().addToPlaylist(confirm.prompt.saveTask.tracks, confirm.prompt.existingId);
    }
}
