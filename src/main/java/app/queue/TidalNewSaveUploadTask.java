package app.queue;

import app.browse.TidalProvider;

public class TidalNewSaveUploadTask implements Runnable {
    public final TidalNewSaveConfirmListener confirm;

    public TidalNewSaveUploadTask(TidalNewSaveConfirmListener confirm) {
        this.confirm = confirm;
    }

    public void run() {
        // The value createPlaylist returns for the name is the target passed to addToPlaylist.
        String playlistUrl = TidalProvider.getProvider().createPlaylist(confirm.prompt.saveTask.playlistName, "");
        TidalProvider.getProvider().addToPlaylist(confirm.prompt.saveTask.tracks, playlistUrl);
    }
}
