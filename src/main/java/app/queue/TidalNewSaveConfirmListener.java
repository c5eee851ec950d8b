/*
 * Confirms saving to a new TIDAL playlist. It starts the create-and-add upload on its own thread,
 * then closes the load/save fragment and this alert without waiting for the upload.
 */
package app.queue;

import android.content.DialogInterface;

public class TidalNewSaveConfirmListener implements DialogInterface.OnClickListener {
    public final TidalNewSavePrompt prompt;

    public TidalNewSaveConfirmListener(TidalNewSavePrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Thread(new TidalNewSaveUploadTask(this)).start();
        prompt.saveTask.owner.dismiss();
        dialog.cancel();
    }
}
