/*
 * Shows the renderer list inside the settings dialog and switches renderers on a tap. The layout
 * is looked up by name in onCreateView, styled in onViewCreated, and given its adapter in
 * onActivityCreated. A tap asks the adapter for the device, closes the parent SettingsDialog, and
 * loads that renderer on a new thread.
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

import com.velrevo.platinum.DeviceData;

import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class DeviceListFragment extends ListFragment {
    /**
     * The settings background colour is used for both the one-pixel divider and the list
     * background, so the dividers match the background.
     */
    public void applyListStyle() {
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); 
        applyListStyle();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new DeviceListAdapter(getActivity()));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
        View view = inflater.inflate(layout_id, container, false);
        return view;
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        DeviceData device = ((DeviceListAdapter)(getListAdapter())).getDevice(position);
        // Taps on rows that have no device, such as the title row, do nothing.
        if (device != null) {
            ((SettingsDialog)getParentFragment()).dismiss();
            // The renderer is loaded off the UI thread, and the dialog is already dismissed when
            // the load starts.
            new Thread(new Runnable() {
                public void run() {
                    UPnP_Manager.getInstance().LoadRenderer(device.getUUID());
                }
            }).start();
        }
    }
}
