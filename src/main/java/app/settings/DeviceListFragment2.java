/*
 * Shows DeviceListAdapter2 in a themed list inside the settings dialog. When a device other than
 * the current songcast sender is tapped, it switches the receiver to that device's sender. The
 * switch runs on a worker thread; a short delay later it starts playback and closes the parent
 * SettingsDialog, so this fragment must be hosted as a child of that dialog.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.theme.ThemeResolver;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import streamplayer.controller.MainWindowController;

public class DeviceListFragment2 extends ListFragment {

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  // The layout is looked up by name at runtime and is the same one SettingsListFragment
	  // inflates.
	  int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
      return inflater.inflate(id, container, false);
  }
  
  @Override public void onActivityCreated(Bundle savedInstanceState) {
  	super.onActivityCreated(savedInstanceState);

  	DeviceListAdapter2 adapter = new DeviceListAdapter2(getActivity());
	setListAdapter(adapter);
  }
  
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
	  super.onViewCreated(view, savedInstanceState);
	  applyListStyle();
  }
  
  public void applyListStyle() {
      // The 1 px divider uses the same colour as the list background, so rows are separated by a
      // thin strip of background.
      getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
      getListView().setDividerHeight(1);
      getListView().setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
  }
  
  @Override public void onListItemClick(final ListView l, View v, int position, long id) {
	  // The header row maps to null and is ignored.
	  DeviceData device = ((DeviceListAdapter2) getListAdapter()).getDeviceAt(position);
	  if(device != null) {
   			   
   	   final String UUID =  device.getUUID();

   	   final String devicesDidl = LuminController.getInstance().getSongcastMeta(UUID);
   	   final MediaObject senderMedia = MediaObject.getMediaObjectFromDIDL(devicesDidl);

   	   // Tapping the device that is already the active sender does nothing.
   	   if(!LuminController.getInstance().getSongcastSender().equalsIgnoreCase(senderMedia.getItemURI())) {
   		   
           new Thread(new Runnable() {
               public void run() {
        		   // This call runs off the UI thread; postDelayed on the list view then brings
        		   // the follow-up back to the UI thread after 100 ms, where starting playback and
        		   // dismissing the dialog happen.
        		   LuminController.getInstance().setReceiverSenderActions(senderMedia.getItemURI(), devicesDidl);
   					
        		   l.postDelayed(new Runnable() {
        			   @Override public void run() {
        				   LuminController.getInstance().receiverPlayActions();
           				   ((SettingsDialog)DeviceListFragment2.this.getParentFragment()).dismiss();	            			   
        			   }
        		   }, 100);
               }
           }).start();
   	   }
	   }
  }
}
