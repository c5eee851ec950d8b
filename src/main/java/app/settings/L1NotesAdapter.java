/*
 * Turns release-note text into one row per line under a blank title. For the LUMIN app target it
 * also adds a Release note row with id 1041, and isEnabled reports only that row as enabled.
 */
package app.settings;

import android.app.Activity;

import app.theme.SettingsAdapter;
import streamplayer.controller.MainWindowController;

public class L1NotesAdapter extends SettingsAdapter {
    public L1NotesAdapter(Activity context, String text) {
        super(context);

        addTitleItemAt("", -1);
        String[] lines = text.split("\n");
        for(String line : lines) {
            addPairItem(line);
        }
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
            addPairItemAt("Release note", 1041);
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        return (int)(getItemId(position)) == 1041 ;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
