/*
 * Shows the actions for the current media server inside a parent SettingsDialog, using a
 * ServerSettingsAdapter that it creates in onActivityCreated and listens to for name changes.
 * onListItemClick picks the action from the row id. Depending on the row, it asks the server to
 * rescan over HTTP on a background thread, starts a background database update, or confirms and
 * then wipes and reloads the local library. Other rows confirm and remove every local record of
 * the server, push an about page onto the parent's child fragment stack, or go back. The server
 * comes from LuminController, or from the device saved in UPnP_Manager.CurrentServerData when
 * browsing offline.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;
import com.velvenia.SQLService;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import app.browse.BrowseViewFragment;
import app.browse.LoadingDialog;
import app.browse.MediaLibraryDatabase;
import app.resources.StringResources;
import app.theme.ActionCallback;
import app.theme.ThemeResolver;
import app.theme.UiThreadRunner;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class ServerOptionsFragment extends ListFragment implements ServerSettingsAdapter.ValueListener
{
    /**
     * Assigned in onActivityCreated, so it is null before that callback has run; a new adapter
     * replaces it each time the activity is recreated.
     */
    public ServerSettingsAdapter adapter;

    /**
     * Called by the adapter through ValueListener. The reported value becomes the parent dialog's
     * title, so this fragment must be a child of a SettingsDialog or the cast throws.
     */
    @Override
    public void onValueChanged(String value){
        ((SettingsDialog)getParentFragment()).setTitle(value);
        LuminController.getInstance().getLuminServerName();
    }


    /**
     * Gives the 1-pixel divider and the list background the same theme colour, so rows are not set
     * apart by a visible line. It needs the list view, so it runs from onViewCreated.
     */
    public void applyListStyle(){
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(
                getContext(),ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(),ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The fragment registers itself as listener right after attaching the adapter, so later
        // name reports reach onValueChanged.
        adapter = new ServerSettingsAdapter(getActivity());
        setListAdapter(adapter);
        adapter.setListener(this);

        // In offline mode the controller has no live server, so the device stored in
        // UPnP_Manager.CurrentServerData is loaded instead; outside offline mode a null server is
        // kept as it is.
        DeviceData s = LuminController.getInstance().getCurrentServer();
        if(s == null && BrowseViewFragment.isOfflineMode){
            s = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
        }
        adapter.setLuminName(s.getFriendlyName());
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rescan acts only when the saved server's model name matches one fixed value ignoring
        // case and the search below returns at least one item. Otherwise nothing happens and the
        // dialog stays open.
        if (id == 73700) { //Library_Rescan
            DeviceData s = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
            if (s != null) {
                String modelName = s.getModelName();
                String objectId = "0";
                String searchCriteria = "(upnp:class derivedfrom \"object.item.audioItem\")";
                // Searches from root object "0" for anything derived from the audio item class,
                // with the arguments 0 and 1. Only the first returned item is used, and only to
                // learn the server's address.
                MediaObject[] audioItems = LuminController.getInstance().searchServer(objectId, searchCriteria, 0, 1);
                boolean isMinim = modelName.equalsIgnoreCase("MinimServer") && audioItems != null && audioItems.length > 0;
                if (isMinim) {
                    URL u = null;
                    try {
                        u = new URL(audioItems[0].getItemURI());
                        final URL u2 = new URL(u.getProtocol(), u.getHost(), u.getPort(), "");
                        // The request is sent from a new thread that nothing joins, so the UI does
                        // not wait on the network; any failure there is only printed.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                HttpURLConnection con = null;
                                try {
                                    con = (HttpURLConnection) u2.openConnection();
                                    con.setRequestMethod("POST");
                                    con.setRequestProperty("Content-Transfer-Encoding", "8bit");
                                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    String urlParameters = "sub=Rescan";
                                    // The length is the byte count of the form body in the default
                                    // charset; the ASCII body "sub=Rescan" gives 10.
                                    con.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
                                    con.setRequestProperty("Content-Language", "en-US");
                                    con.setDoOutput(true);

                                    // Closing the writer in finally releases the output stream
                                    // even when writing throws.
                                    DataOutputStream writer = new DataOutputStream(con.getOutputStream());
                                    try {
                                        writer.writeBytes(urlParameters);
                                        writer.flush();
                                    } finally {
                                        writer.close();
                                    }
                                    int response = con.getResponseCode(); // Need this here to actually cause the post to happen
                                    // Statuses of 400 and above carry their body on the error
                                    // stream, which may be null. Either stream is closed unread,
                                    // since only the request itself matters.
                                    InputStream in = response >= 400 ? con.getErrorStream() : con.getInputStream();
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs even after an exception, so the connection is always
                                    // released once it has been opened.
                                    if (con != null) {
                                        con.disconnect();
                                    }
                                }
                            }
                        });
                        t.start();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    ((SettingsDialog) getParentFragment()).dismiss();
                }
            }
        } else if (id == 73702) { //Library_Update
            // Dismissing the dialog and starting the update with true both run inside one callback
            // given to UiThreadRunner for the main window.
            new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback(){
                @Override
                public void onComplete(){
                    ((SettingsDialog)getParentFragment()).dismiss();
                    UPnP_Manager.BackGroundUpdateDB(true);
                }
            }).runOnUiThreadAndWait();
        } else if (id == 73701) { //Reload_Library
            // The confirmation belongs to the main window, so it stays up after the settings
            // dialog is dismissed right after show().
            AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);
            builder.setMessage(getString(StringResources.reload_music_library_q));
            builder.setCancelable(true);
            builder.setNegativeButton(StringResources.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(StringResources.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            // The saved server is read before anything is cleared, because its
                            // UUID is needed both to drop its table and to load it again
                            // afterward.
                            final DeviceData sda= UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
                            LuminController.getInstance().getLuminServerState();

                            final String uuid = sda.UUID;
                            // Replaces any open loading dialog with a non-cancellable one. It then
                            // closes the shared library database, deletes the browse cache and
                            // this server's table, and clears the last-server record.
                            new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    if(MainWindowController.mLoadDialog != null){
                                        MainWindowController.mLoadDialog.dismiss();
                                    }
                                    MainWindowController.mLoadDialog = new LoadingDialog();
                                    MainWindowController.mLoadDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                                    MainWindowController.mLoadDialog.setCancelable(false);
                                    MainWindowController.mLoadDialog.setMainText("Deleting Server DataBase...");
                                    MainWindowController.mLoadDialog.setVisible(0);
                                    FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
                                    MainWindowController.mLoadDialog.show(fm, "LoadingTag");
                                    if (MediaLibraryDatabase.getInstance(MainWindowController.mainWindow)!=null) {
                                        MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).close();
                                    }
                                    MainWindowController.mainWindow.browseViewController.browseModel.deleteServerCache();
                                    SQLService.getInstance().removeServerTable(uuid);
                                    UPnP_Manager.getInstance().ClearLastServer();
                                }
                            }).runOnUiThreadAndWait();
                            // Loading the same server by UUID comes only after the clean-up
                            // callback, so it starts from the cleared state.
                            UPnP_Manager.getInstance().LoadServer(sda.UUID);
                            dialog.cancel();
                        }
                    });
            builder.show();
            ((SettingsDialog)getParentFragment()).dismiss();
        } else if (id == 73703) { //Remove_Library
            // Follows the same confirm flow as reload, but the yes branch never loads the server
            // again.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);
            builder.setMessage(getString(StringResources.remove_music_library_q));
            builder.setCancelable(true);
            builder.setNegativeButton(StringResources.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setPositiveButton(StringResources.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            final DeviceData sda = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
                            // The table is dropped only if it exists; then the preference file
                            // named by the server's UUID is cleared and the browse views, sort,
                            // cache and tabs are reset.
                            if (SQLService.getInstance().serverDbExists(sda.UUID))
                                SQLService.getInstance().removeServerTable(sda.UUID);
                            MainWindowController.mainWindow.getSharedPreferences(sda.UUID, Context.MODE_PRIVATE).edit().clear().commit();
                            MainWindowController.mainWindow.browseViewController.resetSort();
                            MainWindowController.mainWindow.browseViewController.clearChildFragments();
                            MainWindowController.mainWindow.browseViewController.browseModel.deleteServerCache();
                            MainWindowController.mainWindow.browseViewController.browseModel.reset();
                            MainWindowController.mainWindow.browseViewController.updateTabVisibility();
                            UPnP_Manager.getInstance().ClearLastServer();
                            if (MediaLibraryDatabase.getInstance(MainWindowController.mainWindow)!=null)
                                MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).close();
                            dialog.cancel();
                        }
                    });
            builder.show();
            ((SettingsDialog)getParentFragment()).dismiss();
        } else if(id == 73705){
            // The version held by the list's adapter is passed into the notes fragment that shows
            // the about page.
            String extra = ((ServerSettingsAdapter)getListView().getAdapter()).getVersion();

            // The page is added to the parent's child stack under the about title, so Back returns
            // to this list. The holder's view id is looked up by name at runtime.
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id",MainWindowController.mainWindow.getPackageName()),
                    new L1NotesFragment(extra), "ServerAboutViewController");
            ft.addToBackStack(getString(StringResources.about));
            ft.commit();
        } else {
            // Any other row pops the parent's child back stack and acts as a back row.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
        // The name and about text are requested only when the controller reports its own kind of
        // server; the results are not read here.
        if (LuminController.getInstance().isLuminserver()) {
            LuminController.getInstance().getLuminServerName();
            LuminController.getInstance().getLuminServerAboutString(0);
        }

		// Lets focusable widgets inside rows take focus instead of the whole row.
		getListView().setItemsCanFocus(true);
        applyListStyle();
	}

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is looked up by name through the main window's resources and inflated without
        // attaching it. ListFragment needs it to contain a ListView with id android.R.id.list.
        return inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout",MainWindowController.mainWindow.getPackageName()), container, false);
    }
}
