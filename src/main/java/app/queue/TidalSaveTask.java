/*
 * Runs on the worker thread started by saveTidalPlaylist and looks up a TIDAL playlist by name. A
 * non-empty result leads to the overwrite prompt and an empty one to the new-playlist prompt. Both
 * prompts are posted to the main looper because dialogs must be shown on the UI thread.
 */
package app.queue;

import android.os.Handler;
import android.os.Looper;

import app.browse.TidalProvider;

public class TidalSaveTask implements Runnable {
    public final SavePlaylistDialog owner;
    public final String playlistName;
    public final String[] tracks;

    public TidalSaveTask(SavePlaylistDialog owner, String playlistName, String[] tracks) {
        this.owner = owner;
        this.playlistName = playlistName;
        this.tracks = tracks;
    }

    public void run() {
        String url = TidalProvider.getProvider().findPlaylistId(playlistName);
        if (url.length() > 0) {
            new Handler(Looper.getMainLooper()).post(new TidalOverwritePrompt(this, url));
        } else {
            new Handler(Looper.getMainLooper()).post(new TidalNewSavePrompt(this));
        }
    }
}
