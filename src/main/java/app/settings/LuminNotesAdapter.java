/*
 * Builds the about list for a renderer and hosts a press-and-hold factory reset. The constructor
 * adds one row per line of text. After any line starting with Release date it adds a Release note
 * row with id 1553 when the app target is LUMIN. When the reported version is 12 or more, it adds
 * a reset row with id 1554 below a blank title. getView attaches a touch listener only to the
 * reset row; holding past holdThreshold opens a confirmation dialog whose yes button starts the
 * reset.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velvenia.LuminController;

import app.browse.BrowseViewFragment;
import app.resources.StringResources;
import app.theme.SettingsAdapter;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class LuminNotesAdapter extends SettingsAdapter {
    /**
     * Time of the latest ACTION_DOWN on the reset row; every listener this adapter creates shares
     * this value.
     */
    public long pressStartTime = System.currentTimeMillis();
    public long holdThreshold = 15000; // Minimum hold duration in milliseconds, 15 seconds
    /**
     * Set when the dialog opens during a hold, so later move events in the same press cannot open
     * a second dialog. Cleared on the next press.
     */
    public boolean resetTriggered = false;
    public LuminNotesAdapter(Activity context, String text) {
        super(context);

        addTitleItemAt("", -1);
        String[] lines = text.split("\n");
        for(String line : lines) {
            addPairItem(line);
            // A Release note row follows each matching line, so two Release date lines would give
            // two rows with id 1553.
            if (line.startsWith("Release date")) {
                if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
                    addPairItemAt("Release note", 1553);
                }
            }
        }
        if (LuminController.getInstance().getMagicAudioVersion() >= 12) {
            addTitleItemAt("", -1);
            addPlainItemAt(getString2(StringResources.press_and_hold_to_factory_reset), 1554);
        }
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        // A recycled view may still carry the reset listener from an earlier bind, so the listener
        // is removed on every other row.
        if ((int)getItemId(position) != 1554) {
            convertView.setOnTouchListener(null);
        } else {
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            pressStartTime = System.currentTimeMillis();
                            v.setPressed(true);
                            resetTriggered = false;
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // The elapsed time is checked only when a move event arrives; e.g. a
                            // press at 0 ms opens the dialog on the first move that comes after
                            // 15000 ms.
                            if (!resetTriggered && (System.currentTimeMillis() - pressStartTime > holdThreshold)) {
                                resetTriggered = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);
                                builder.setTitle(getString2(StringResources.warning));
                                builder.setMessage(getString2(StringResources.reset_instruction));
                                builder.setCancelable(true);
                                builder.setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                                builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // After the reset command, the settings dialog is
                                        // dismissed and, 2000 ms later, the renderer is unloaded
                                        // on the UI thread.
                                        LuminController.getInstance().magicAudio_FirmwareFactoryReset(0);
                                        BrowseViewFragment.settingsDialog.dismiss();
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UPnP_Manager.getInstance().unloadRenderer();
                                                    }
                                                });
                                            }
                                        }, 2000);
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            return true;

                        // Returning true for down, move, up and cancel keeps the whole gesture on
                        // this row, which the hold timing depends on.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.setPressed(false);
                            return true;

                        default:
                            return false;
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the Release note row and the reset row respond to input.
        return (((int)(getItemId(position)) == 1553) || ((int)(getItemId(position)) == 1554));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
