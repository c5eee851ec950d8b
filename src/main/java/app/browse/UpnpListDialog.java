/*
 * Shows the current UPnP server's browse path as a single-choice list and jumps to the level the
 * user picks. populateDevices adds the path titles from the deepest level upward and ends with the
 * server's model name. A click passes the row position to the browse model, redraws the browse
 * view in header or album mode and dismisses the dialog. It uses the same "upnp_dialog" layout as
 * TidalOrderDialog. onViewCreated checks the row given by getUpnpRemainingCount, and onDismiss
 * clears the static reference in BrowseViewFragment.
 */
package app.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import streamplayer.controller.MainWindowController;

public class UpnpListDialog extends DialogFragment {
    public Dialog dialog;
    public ListView listView;

    public class DeviceAdapter extends SettingsAdapter {
        public DeviceAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // Lists the browse path from the deepest level up to the server itself
        public void populateDevices() {
            // With no current server the list stays empty, even if browse items exist.
            DeviceData deviceData = LuminController.getInstance().getCurrentServer();
            if (deviceData != null) {
                BrowseData libraryCache = MainWindowController.mainWindow.browseViewController.browseModel;
                if (libraryCache.upnpItems != null) {
                    // The loop runs backwards and uses element 1 of each entry as the label. Path
                    // entries a, b, c become rows c, b, a, followed by the server name.
                    for (int index = libraryCache.upnpItems.size() - 1; index >= 0; index--) {
                        addPlainItem(libraryCache.upnpItems.get(index)[1]);
                    }
                }
                addPlainItem(deviceData.getModelName());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = createViewForType(getItemViewType(position));
            }
            float applyDimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, activity.getResources().getDisplayMetrics());
            // Each row gets new params: width -1 (MATCH_PARENT) and height 40 dp, for example 80
            // px at density 2.0.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, (int) (40.0f * applyDimension));
            // The cast requires the row view for a plain item to be a TextView itself.
            TextView textView = (TextView) view;
            textView.setLayoutParams(layoutParams);
            textView.setText(getItem(position));
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, giving 18 sp text.
            textView.setTextSize(2, 18.0f);
            // Same background rule as in TidalOrderDialog: the selection color for the checked
            // row, otherwise a white base that the tint colors on API 29 and later.
            if (((ListView) parent).isItemChecked(position)) {
                view.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
            } else if (Build.VERSION.SDK_INT >= 29) {
                view.setBackgroundColor(-1);
                view.setBackgroundTintList(ContextCompat.getColorStateList(UpnpListDialog.this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
            } else {
                view.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
            }
            return view;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog newDialog = new Dialog(getActivity());
        this.dialog = newDialog;
        // Feature 1 is Window.FEATURE_NO_TITLE, requested before the dialog's content is set.
        newDialog.getWindow().requestFeature(1);
        return this.dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        getDialog().getWindow().setAttributes(new WindowManager.LayoutParams());
        View inflate = layoutInflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("upnp_dialog", "layout", MainWindowController.mainWindow.getPackageName()), viewGroup, false);
        if (Build.VERSION.SDK_INT >= 29) {
            inflate.setBackgroundColor(-1);
            inflate.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
        } else {
            inflate.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
        }
        ListView list = (ListView) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpnpDialog_List", "id", MainWindowController.mainWindow.getPackageName()));
        this.listView = list;
        DeviceAdapter deviceAdapter = new DeviceAdapter(getActivity());
        this.listView.setAdapter(deviceAdapter);
        deviceAdapter.populateDevices();
        // Mode 1 is CHOICE_MODE_SINGLE, so only one row can be checked.
        this.listView.setChoiceMode(1);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BrowseData libraryCache = MainWindowController.mainWindow.browseViewController.browseModel;
                // The row position, counted from the deepest level, goes to getUpnpItemAt, and its
                // return value is not used. The view mode is then read for currentUpnpId.
                libraryCache.getUpnpItemAt(position);
                if (BrowseData.ViewMode.parseViewMode(libraryCache.upnpValues.getAsString(libraryCache.currentUpnpId)) == BrowseData.ViewMode.kHeaderView) {
                    MainWindowController.mainWindow.browseViewController.showHeaderView();
                } else {
                    MainWindowController.mainWindow.browseViewController.showAlbumView();
                }
                UpnpListDialog.this.dismiss();
            }
        });
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Clears the static handle BrowseViewFragment keeps to this dialog.
        BrowseViewFragment.upnpListDialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Checks the row at getUpnpRemainingCount(). This needs the listView that onCreateView
        // set.
        this.listView.setItemChecked(MainWindowController.mainWindow.browseViewController.browseModel.getUpnpRemainingCount(), true);
    }
}
