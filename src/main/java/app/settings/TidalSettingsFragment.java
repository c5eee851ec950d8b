/*
 * Hosts the Tidal account list and acts on its rows: 2 logs in, 3 logs out and 4 toggles the
 * service. Each action first closes the parent SettingsDialog. Logout and disable also move the
 * browse view from the Tidal sort mode to album view when a last server is known. Login uses the
 * main window's OAuth page or a TidalLoginDialog, depending on the version the controller reports.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.browse.BrowseData;
import app.browse.TidalLoginDialog;
import app.browse.TidalProvider;
import app.theme.ThemeResolver;

import com.velvenia.LuminController;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Tidal account actions shown inside SettingsDialog. Row ids 2, 3 and 4 pick the action.
 */
public class TidalSettingsFragment extends ListFragment {
    public TidalAccountAdapter adapter;

    public void applyListStyle() {

        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyListStyle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new TidalAccountAdapter(getActivity());
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String packageName = MainWindowController.mainWindow.getPackageName();
        // Unlike the other settings pages, the resources come from this fragment, though the
        // package name still comes from the main window.
        int id = getResources().getIdentifier("setting_view", "layout", packageName);
        return inflater.inflate(id, container, false);
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position, final long id) {

        // Each branch casts the parent to SettingsDialog, so this fragment must be its child
        // or a ClassCastException follows.
        if (3 == id) {
            ((SettingsDialog) getParentFragment()).dismiss();

            // Logging out of the provider and clearing its credential run on a worker thread. The view
            // switch below doesn't wait for them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread: the provider logout, then clearing the credential
                    // for its root id, in that order.
                    TidalProvider provider = TidalProvider.getProvider();
                    provider.logout();

                    LuminController.getInstance().clearCredential(provider.getRootId());

                }

            }).start();


            // if Tidal is browsed, switch view
            if (MainWindowController.mainWindow.browseViewController.browseModel.getSortMode() == BrowseData.SortMode.kSortTidal) {
                // With no last server recorded the method returns here, leaving the Tidal sort
                // mode in place.
                if (UPnP_Manager.getLastServer() == null || UPnP_Manager.getLastServer().length() == 0)
                    return;
                MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
                MainWindowController.mainWindow.browseViewController.applyViewMode("ALBUM_VIEW_MODE");
            }

        } else if (2 == id) {

            try {
                ((SettingsDialog) getParentFragment()).dismiss();
                // Versions above 14 log in through the main window's OAuth page; 14 and below use
                // the in-app TidalLoginDialog.
                if (LuminController.getInstance().getMagicAudioVersion() > 14) {
                    MainWindowController.mainWindow.openOAuthLoginPage();

                } else {
                    TidalLoginDialog dialog = new TidalLoginDialog();
                    // Shown on the main window's fragment manager, not this fragment's, under the
                    // tag TIDALLogin.
                    dialog.show(MainWindowController.mainWindow.getFragmentManager(), "TIDALLogin");
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from dismissing or showing is printed, and the click
                // ends with nothing else done.
                e.printStackTrace();
            }

        } else if (4 == id) {

            ((SettingsDialog) getParentFragment()).dismiss();

            // if Tidal is enable and switch to disable
            if(LuminController.getInstance().isTidalEnabled()) {
                // Disabling calls setCredentialEnabled(false) for the provider's root id instead
                // of clearing the credential as logout does.
                LuminController.getInstance().setCredentialEnabled(TidalProvider.getProvider().getRootId(), false);

                if (MainWindowController.mainWindow.browseViewController.browseModel.getSortMode() == BrowseData.SortMode.kSortTidal) {
                    if (UPnP_Manager.getLastServer() != null && UPnP_Manager.getLastServer().length() != 0) {
                        MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
                        MainWindowController.mainWindow.browseViewController.applyViewMode("ALBUM_VIEW_MODE");
                    }
                }
                // The update-time key is removed whether or not the view was switched.
                SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME");
                editor.commit();

            }else{
                // Enabling only flips the flag; no view switch or preference change follows.
                LuminController.getInstance().setCredentialEnabled(TidalProvider.getProvider().getRootId(), true);
            }
        }
    }
}
