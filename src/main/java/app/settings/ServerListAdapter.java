/*
 * Builds the server picker list by merging the servers LuminController currently reports with
 * server descriptions saved as files in the local Server directory. A saved entry is dropped when
 * its UUID, compared ignoring case, is already in the list. The devices list backs the rows: one
 * untitled title row, then one image row per device whose item id is its index in devices, and
 * getDeviceAt maps that id back to a device. Saved-only entries also go into uuids, which getView
 * uses to grey their titles; getView also highlights the last chosen server and starts an icon
 * download for each device row.
 */
package app.settings;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import app.image.FileUtils;
import app.image.ImageFetcher2;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class ServerListAdapter extends SettingsAdapter {
    // Row type of the device items.
    private static final int ICON_ITEM = 6;
    /**
     * View ids looked up inside a row built by the base adapter: the avatar image, the title text
     * and the background cell of a device row.
     */
    private static final int AVATAR_ID = 600001;
    private static final int TITLE_ID = 600002;
    private static final int SERVER_CELL_ID = 9876789;

    /**
     * Network servers come first, then saved-only servers; an entry's position here is the item id
     * given to its image row.
     */
    public ArrayList<DeviceData> devices = null;
    /**
     * UUIDs of saved servers that were appended to devices because no listed server shared their
     * UUID; getView greys rows whose UUID is in here.
     */
    public ArrayList<String>     uuids   = null;
    public DeviceData getDeviceAt(int index) {
        DeviceData dev = null;
        // The row's item id is the devices index, so the title row, added with id -1, yields null,
        // and callers must allow for that.
        int pos = (int) getItemId(index);
        if (pos > -1 && pos < devices.size()) {
            dev = devices.get(pos);
        }
        return dev;
    }
    public ServerListAdapter(Activity act) {
        super(act);
        reloadDevices();
    }

    public void reloadDevices() {
        clearItems();
        if (devices == null) devices = new ArrayList<>();
        if (uuids   == null) uuids   = new ArrayList<>();

        devices.clear();
        uuids.clear();

        LuminController controller = LuminController.getInstance();
        DeviceData[] serverList = controller.getServerList();
        if (serverList != null) devices.addAll(Arrays.asList(serverList));

        // Servers saved locally; the ones not found on the network are shown disabled.
        File localFile = FileUtils.getDirectory(MainWindowController.mainWindow, "/Server");
        if (localFile.exists()) {
            // Each saved entry is loaded by name, and entries that fail to load or lack a UUID are
            // skipped. Accepted entries join devices, so a second file with the same UUID also
            // counts as a duplicate.
            for (String file : localFile.list()) {
                DeviceData dev = UPnP_Manager.LoadServerDevice(file);
                if (dev != null && dev.getUUID() != null) {
                    boolean isDuplicate = false;
                    for (DeviceData device : devices)   {
                        if (dev.getUUID().equalsIgnoreCase(device.getUUID())) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (!isDuplicate) {
                        devices.add(dev);
                        uuids.add(dev.getUUID());
                    }
                }
            }
        }
        // With no devices the adapter stays empty, without even the title row.
        if (devices.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        addTitleItemAt("", -1);

        // Example: two network servers and one saved-only server give item ids 0, 1 and 2.
        for (int pos = 0; pos < devices.size(); pos++) {
            addImageItemAt(devices.get(pos).getFriendlyName(), pos);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = super.getView(position, convertView, parent);
        int type = getItemViewType(position);
        if (type != ICON_ITEM) return rowView;

        RecyclingImageView avatar = (RecyclingImageView) rowView.findViewById(AVATAR_ID);
        TextView title  = (TextView) rowView.findViewById(TITLE_ID);
        DeviceData device = getDeviceAt(position);
        if (device != null) {
            if (uuids.contains(device.getUUID())) {
                title.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontDisableColor)));
            } else {
                title.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
            }
            // Highlight the last selected server.
            View cell = rowView.findViewById(SERVER_CELL_ID);
            if (cell != null) {
                String uuid = UPnP_Manager.getLastServer();
                if (device.getUUID().equalsIgnoreCase(uuid)) {
                   // From Android Q the selected row drops its tint so the cell's own background
                   // shows, while other rows are tinted with the item color; older versions swap
                   // the background resource instead. Every branch sets a value, so a recycled row
                   // never keeps another server's highlight.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                       cell.setBackgroundTintList(null);
                   }
                   else {
                       cell.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
                   }
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cell.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                    }
                    else {
                        cell.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                    }
                }
            }
            String iconUrl = device.getIconUrl();
            // A missing or empty URL skips the fetch entirely.
            if (iconUrl != null && iconUrl.length() != 0) {
                try {
                    URL url = new URL(iconUrl);
                    ImageFetcher2 imageFetcher = MainWindowController.mImageFetcher;
                    imageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
                    // The placeholder is set on the shared fetcher right before each request; an
                    // unparsable URL only logs the exception and leaves the avatar as it was.
                    imageFetcher.loadImage(url, avatar, 1);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return rowView;
    }
}
