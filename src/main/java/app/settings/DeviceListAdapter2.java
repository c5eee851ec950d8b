/*
 * Lists songcast devices from LuminController as rows of a settings list and highlights the row
 * whose sender matches the current songcast sender. loadDevices fills the shared devices array,
 * then adds one untitled header row and one image row per device, with each row's id set to its
 * array index. getDeviceAt maps a row back to its device through that id, and getView uses it to
 * load the device icon and choose the row background. The constructor loads the list once, so
 * loadDevices must be called again to pick up changes.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.ImageFetcher2;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import java.net.MalformedURLException;
import java.net.URL;

import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;

public class DeviceListAdapter2 extends SettingsAdapter {
	
	/**
	 * Rebuilt by each loadDevices call; null when the controller returns no list, in which case
	 * the adapter holds no rows.
	 */
	public DeviceData[] devices;

	public DeviceListAdapter2(Activity activity) {
    	super(activity);
    	
    	loadDevices();
	}
	
	public DeviceData getDeviceAt(int position) {
		// The header row carries id -1, so it fails the bounds check and yields null; a device row
		// added with index i yields devices[i].
		int index = (int) getItemId(position);
		if(index > -1 && index < devices.length) {
			return devices[index];
		}
		else {
			return null;
		}
	}
	
	public void loadDevices() {
		clearItems();
		devices = LuminController.getInstance().getSongcastList();
		
		// The rows were already cleared above, so notifying here makes the list show empty instead
		// of keeping the old rows.
		if(devices == null) {
			notifyDataSetChanged();
			return;
		}
		
		addTitleItemAt("", -1);
		
		for(int i = 0, size = devices.length; i < size; i++) {
			addImageItemAt(devices[i].getFriendlyName(), i);
		}
		notifyDataSetChanged();
	}
    
    @Override public View getView(int position, View convertView, ViewGroup parent) {
    	View view = super.getView(position, convertView, parent);
    	int itemType = getItemViewType(position);
    	// device rows of view type 6 hold an icon view with id 600001
    	if(itemType == 6) {
    		View v = (View) view;
    		RecyclingImageView imageView = (RecyclingImageView) v.findViewById(600001);
    		DeviceData device = getDeviceAt(position);
    		if(device != null) {
    			String path = device.getIconUrl();
    			if(path != null) {
    				try {
						URL fetchURL = new URL(path);
						ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
						// The loading image is set before each load, so the blank device icon
						// shows until the fetch finishes.
						mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
						mImageFetcher.loadImage(fetchURL, (AppCompatImageView) imageView, 1);
					} catch (MalformedURLException e) {
						// An icon URL that cannot be parsed falls back to the same blank icon, set
						// directly.
						imageView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
						e.printStackTrace();
					}
    			}
 			   
        	   String UUID =  device.getUUID();

			   String devicesDidl = LuminController.getInstance().getSongcastMeta(UUID);
			   MediaObject senderMedia = MediaObject.getMediaObjectFromDIDL(devicesDidl);
			   // The selected colour is used when this device's sender URI equals the current
			   // sender, ignoring case; the plain cell colour is set otherwise, on every bind,
			   // because a reused convertView may still carry the other colour.
			   if(LuminController.getInstance().getSongcastSender().equalsIgnoreCase(senderMedia.getItemURI())) {
				   view.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
			   } else {
				   view.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
			   }
    		}
    	}
		return view;
    }
}
