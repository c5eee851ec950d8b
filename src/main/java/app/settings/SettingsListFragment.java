/*
 * Root list of SettingsDialog: shows SettingsListAdapter and, on a tap, pushes the matching
 * settings panel into the dialog's "myFragmentHolder" container on the dialog's child back stack.
 * The back stack name of each push is what SettingsDialog shows as the title, and the tag
 * "RendererOptionViewController" is the one its width logic looks for. refreshList applies the
 * theme colours again while keeping the scroll position, and it narrows the dialog; reloadList
 * rebuilds the adapter's items first.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.browse.BrowseViewFragment;
import app.resources.StringResources;
import app.theme.ThemeResolver;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class SettingsListFragment extends ListFragment {

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
      return inflater.inflate(id, container, false);
  }
  
  @Override public void onActivityCreated(Bundle savedInstanceState) {
  	super.onActivityCreated(savedInstanceState);

  	// onActivityCreated follows onViewCreated, so the first refreshList runs before this adapter
  	// exists; later refreshes see it.
  	SettingsListAdapter adapter = new SettingsListAdapter(getActivity());
	setListAdapter(adapter);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
  	super.onViewCreated(view, savedInstanceState);
  	
  	refreshList();
  }
  
  public void reloadList() {
      SettingsListAdapter adapter = (SettingsListAdapter) getListAdapter();
      // buildItems regenerates the rows before the refresh sets the adapter again.
      adapter.buildItems();
      refreshList();
  }
  
  public void refreshList() {
	  // Returns early unless the fragment is attached, because the list view and parent fragment
	  // used below need it.
	  if (getActivity() == null || !isAdded()) {
	        return; // Fragment is detached, do nothing
	    }
	  try {
      SettingsListAdapter adapter = (SettingsListAdapter) getListAdapter();
      // Setting the adapter again resets the scroll position, so the list state is saved here and
      // restored after the call.
      Parcelable listState = this.getListView().onSaveInstanceState();
      this.getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
      this.getListView().setDividerHeight(1);
      this.getListView().setBackgroundColor(ContextCompat.getColor(getActivity(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
      // Setting the same adapter again makes the rows rebind with the current theme colours.
      setListAdapter(adapter);
      this.getListView().onRestoreInstanceState(listState);
      
      // Reset width when returning to main settings list
      Fragment parentFrag = getParentFragment();
      // Every root refresh narrows the dialog, for example after a theme change or a delayed
      // reload from setTitle; on phones updateWidth keeps the window full screen.
      if (parentFrag instanceof SettingsDialog) {
          ((SettingsDialog) parentFrag).updateWidth(false);
      }
	  }
      catch (IllegalStateException e) {
    	  // An IllegalStateException is logged and ignored, for example when the list view is not
    	  // available.
    	  e.printStackTrace();
      }
  }
  
  @Override public void onListItemClick(ListView l, View v, int position, long id) {
	  //the item id tells which settings section was picked
	  if(id == 3000L) { 
		  // Panels are added on top of the root rather than replacing it, so popping the back
		  // stack reveals the root list again.
		  FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
	      int fragmentHolderId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
	      Fragment fragment = new DeviceListFragment();
	      fragmentTransaction.add(fragmentHolderId, fragment, "RendererListViewController");
	      // The back stack name, and so the dialog title, depends on the app target.
	      if(MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
	    	  fragmentTransaction.addToBackStack("Brightwave");
	      }
	      else {
	    	  fragmentTransaction.addToBackStack("Music Player");
	      }
	      fragmentTransaction.commit();		
	  }
	  else if(id == 3001L) { 		  
		  FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
	      int fragmentHolderId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
	      Fragment fragment = new RendererSettingsFragment();
	      fragmentTransaction.add(fragmentHolderId, fragment, "RendererOptionViewController");
	      // The renderer panel is titled with the current room name, and its tag is the one
	      // SettingsDialog checks before widening.
	      fragmentTransaction.addToBackStack(LuminController.getInstance().getCurrentProductRoom());
	      fragmentTransaction.commit();
	  }
	  else if(id == 3002L) { 		  
		  FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
	      int fragmentHolderId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
	      Fragment fragment = new ServerSelectFragment();
	      fragmentTransaction.add(fragmentHolderId, fragment, "ServerListViewController");
	      // getString turns the resource id into the title text.
	      fragmentTransaction.addToBackStack(getString(StringResources.music_library));
	      fragmentTransaction.commit();
	  }
	  else if(id == 3003L) { 
		  FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
	      int fragmentHolderId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
	      Fragment fragment = new ServerOptionsFragment();
	      fragmentTransaction.add(fragmentHolderId, fragment, "ServerOptionViewController");
	      DeviceData server = LuminController.getInstance().getCurrentServer();
	      // With no current server, offline mode falls back to the server saved under
	      // CurrentServerData.
	      if(server == null) {
	    	  if(BrowseViewFragment.isOfflineMode) {
		    	  server = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
	    	  }
	      }
	      // If there is still no server, the method returns before committing, so the panel is not
	      // shown.
	      if(server == null) {
	    	  return;
	      }
	      fragmentTransaction.addToBackStack(server.getFriendlyName());
	      fragmentTransaction.commit();
	  }
	  else if(id == 3004L) { 
		  FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
	      int fragmentHolderId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
	      Fragment fragment = new AboutFragment();
	      // The about panel is titled from the about string resource.
	      fragmentTransaction.add(fragmentHolderId, fragment, "AppAboutViewController");
	      fragmentTransaction.addToBackStack(getString(StringResources.about));
	      fragmentTransaction.commit();		
	  }
  }
}
