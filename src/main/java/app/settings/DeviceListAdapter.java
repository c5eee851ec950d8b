/*
 * Builds a settings list of the renderers that LuminController reports and draws each renderer row
 * with a selection colour and an icon. loadDevices fills the rows: first a blank title row with id
 * -1, then one image row per renderer whose item id is that renderer's index in devices. getDevice
 * relies on those ids to map a list position back to the array. getView uses that mapping to
 * highlight the renderer whose UUID matches the last chosen one and to start an icon load through
 * the shared image fetcher.
 */
package app.settings;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import java.net.MalformedURLException;
import java.net.URL;

import app.image.ImageFetcher2;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class DeviceListAdapter extends SettingsAdapter {
    /**
     * Renderers in list order; row item ids index into this array, so the array and the rows must
     * be replaced together, as loadDevices does.
     */
    public DeviceData[] devices;

    public DeviceListAdapter(Activity context) {
        super(context);
        loadDevices();
    }

    public DeviceData getDevice(int position) {
        // Rows whose id falls outside the array give null; e.g. the title row has id -1 and yields
        // null, while the row with id 0 yields devices[0].
        int i = (int)getItemId(position);
        if (i > -1 && i < devices.length) {
            return devices[i];
        }
        return null;
    }

    public void loadDevices() {
        // Old rows are removed first so a reload never mixes rows of an earlier array with ids
        // into the new one.
        clearItems();
        
        devices = LuminController.getInstance().getRendererList();
        // With no renderer list the adapter stays empty, without even the title row, and the view
        // is still told to refresh.
        if (devices == null) {
            notifyDataSetChanged();
            return;
        }
        
        addTitleItemAt("", -1);

        int i = 0;
        for (DeviceData device : devices) {
            // Each row shows the room name looked up by UUID, and its id is the running index, so
            // the third renderer gets id 2.
            addImageItemAt(LuminController.getInstance().getProductRoom(device.getUUID()), i++);
        }
        
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);

        int itemType = getItemViewType(position);

        if (itemType == 6) {
            RecyclingImageView imageView = (RecyclingImageView) rowView.findViewById(600001);
            DeviceData device = getDevice(position);
            if (device != null) {
                View selectionView = rowView.findViewById(9876789);
                if (selectionView != null) {
                    // The comparison with the stored last renderer UUID ignores case. Every row
                    // sets its colour in one branch or the other, which also resets a recycled
                    // view that was highlighted before.
                    if (device.getUUID().equalsIgnoreCase(UPnP_Manager.getLastRenderer())) {
                        // From API 29 the selection is shown through the background tint. The
                        // selected row clears the tint, so the background shows untinted, and
                        // other rows are tinted with the item cell colour.
                        if (Build.VERSION.SDK_INT >= 29) {
                            selectionView.setBackgroundTintList(null);
                        } else {
                            selectionView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
                        }
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= 29) {
                            selectionView.setBackgroundTintList(ContextCompat.getColorStateList(activity,
                                    ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                        } else {
                            selectionView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                        }
                    }
                }
                // A missing icon URL skips the load; a URL that does not parse is printed and
                // skipped as well.
                String uri = device.getIconUrl();
                if (uri != null) {
                    try {
                        URL url = new URL(uri);
                        ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
                        // The placeholder is set on the shared fetcher just before each load, so
                        // it applies to this request.
                        mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
                        mImageFetcher.loadImage(url, imageView, 1);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return rowView;
    }
}
