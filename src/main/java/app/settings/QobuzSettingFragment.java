/*
 * Settings page for the Qobuz account, opened from the renderer settings. onActivityCreated
 * attaches a QobuzSettingsAdapter, and row taps are dispatched by item id: 3 clears the stored
 * credential, 2 opens the login dialog, and 4 toggles whether the credential is enabled. When a
 * credential is cleared or disabled while the browse view is sorted by Qobuz and a last server is
 * known, the browse view goes back to album sorting and album view mode.
 */
package app.settings;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;

import app.browse.BrowseData;
import app.browse.QobuzLoginDialog;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class QobuzSettingFragment extends ListFragment {

    /**
     * Null until onActivityCreated runs.
     */
    public QobuzSettingsAdapter adapter;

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
        adapter = new QobuzSettingsAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
        View view = inflater.inflate(layout_id, container, false);
        return view;
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // Each branch first dismisses the enclosing SettingsDialog, so the action runs after
        // the settings UI is gone.
        if (id == 3) {
            ((SettingsDialog)getParentFragment()).dismiss();

            // Clearing removes the credential, whereas id 4 only changes its enabled flag.
            LuminController.getInstance().clearCredential("qobuz.com");
            // clean ui after user logout
            if (MainWindowController.mainWindow.browseViewController.browseModel.getSortMode() == BrowseData.SortMode.kSortQobuz) {
                String lastServer = UPnP_Manager.getLastServer();
                // With no last server the method returns before touching the sort mode, so the
                // browse view stays as it was.
                if (lastServer == null || lastServer.length() == 0) {
                    return;
                }
                MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
                MainWindowController.mainWindow.browseViewController.applyViewMode("ALBUM_VIEW_MODE");
            }
        }
        else if (id == 2) {
            // An IllegalStateException from dismissing or showing is printed, and the tap is
            // otherwise dropped.
            try {
                ((SettingsDialog) getParentFragment()).dismiss();
                QobuzLoginDialog dialog = new QobuzLoginDialog();
                dialog.show(MainWindowController.mainWindow.getFragmentManager(), "QobuzLogin");
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        else if (id == 4) {
            ((SettingsDialog)getParentFragment()).dismiss();

            // The current enabled state decides the direction, so each tap flips it.
            boolean bEnable = LuminController.getInstance().isQobuzEnabled();
            if (bEnable) {
                LuminController.getInstance().setCredentialEnabled("qobuz.com", false);
                // clean ui after user logout
                if (MainWindowController.mainWindow.browseViewController.browseModel.getSortMode() == BrowseData.SortMode.kSortQobuz) {
                    String lastServer = UPnP_Manager.getLastServer();
                    // This is the same reset as for id 3, but written as a nested check rather
                    // than an early return, so the stored key below is still removed when no last
                    // server is known.
                    if (lastServer != null && lastServer.length() != 0) {
                        MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
                        MainWindowController.mainWindow.browseViewController.applyViewMode("ALBUM_VIEW_MODE");
                    }
                }

                SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
                SharedPreferences.Editor editor = preferences.edit();
                // commit writes synchronously, so the key is gone before this tap handler returns.
                editor.remove("QOBUZ_SERVICE_ROOT_STRING_UPDATE_TIME"); // reset qobuz browse update
                editor.commit();
            }
            else {
                // Enabling only sets the flag; the sort mode and the stored key are left
                // untouched.
                LuminController.getInstance().setCredentialEnabled("qobuz.com", true);
            }
        }
    }
}
