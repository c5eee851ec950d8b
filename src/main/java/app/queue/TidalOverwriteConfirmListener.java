/*
 * Confirms overwriting an existing TIDAL playlist. It starts the clear-and-refill upload on its
 * own thread, then closes the load/save fragment and this alert without waiting for the upload.
 */
package app.queue;

import android.content.DialogInterface;

public class TidalOverwriteConfirmListener implements DialogInterface.OnClickListener {
    public final TidalOverwritePrompt prompt;

    public TidalOverwriteConfirmListener(TidalOverwritePrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new Thread(new TidalOverwriteUploadTask(this)).start();
        prompt.saveTask.owner.dismiss();
        dialog.cancel();
    }
}
