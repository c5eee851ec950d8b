/*
 * Shows the server picker as a list fragment. The layout named setting_view is resolved at
 * runtime, a ServerListAdapter fills the list once the activity is created, and the list is styled
 * once the view exists. Tapping a device row loads that server on a new thread, dismisses the
 * enclosing SettingsDialog and asks the browse view to refresh.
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

public class ServerSelectFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by resource name; getIdentifier returns 0 when no layout of that
        // name exists in the package.
        View view = inflater.inflate(MainWindowController.mainWindow.getResources()
                .getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName()), container, false);
        return view;
    }
    public void styleListView() {
        // Divider and background share one color, so the 1-pixel dividers blend into the
        // background.
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
    }
    // OnActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ServerListAdapter(getActivity()));
    }
    // OnViewCreated
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        styleListView();
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ServerListAdapter adapter = (ServerListAdapter) getListAdapter();
        // Null for the title row, so tapping it does nothing.
        DeviceData dev = adapter.getDeviceAt(position);
        if (dev != null) {
            String uuid = dev.getUUID();
            // The thread is not joined, so the dialog closes and refreshView runs while LoadServer
            // may still be working.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    UPnP_Manager.getInstance().LoadServer(uuid);
                }
            });
            thread.start();

            // This assumes the fragment is hosted in a SettingsDialog; any other parent makes
            // the cast fail.
            SettingsDialog dialog = (SettingsDialog) getParentFragment();
            dialog.dismiss();
            MainWindowController.mainWindow.browseViewController.refreshView();
        }
    }

}
