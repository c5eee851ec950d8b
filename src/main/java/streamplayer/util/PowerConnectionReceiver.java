/*
 * Reads the battery status from each broadcast it receives, records whether the device is charging
 * or full, and, when the saved device setting for key 4005 equals 2, passes that state to the main
 * window's SetAlwaysON.
 */
package streamplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import app.settings.SettingsListAdapter;

import streamplayer.controller.MainWindowController;

public class PowerConnectionReceiver extends BroadcastReceiver {

    public boolean charging = false;

    public boolean getCharging()
    {
        return charging;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default -1 matches neither status, so a missing extra leaves charging false.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);

        // A missing preference reads as 0, so the screen setting is left alone until mode 2 has
        // been saved.
        if(prefs.getInt(SettingsListAdapter.getPreferenceKey(4005), 0) == 2)
            MainWindowController.mainWindow.SetAlwaysON(charging);
    }
}
