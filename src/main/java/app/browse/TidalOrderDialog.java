/*
 * Shows a single-choice list of sort orders for one provider category and saves the chosen order
 * and its direction in shared preferences. The fragment's tag, with one trailing slash trimmed,
 * picks the category by its suffix. populateOrders, findOrderOption and findCategory test the same
 * suffixes in the same order, so list row i always matches the i-th constant of that category's
 * order array. A click writes the preferences, redraws the browse view in header or album mode and
 * dismisses the dialog. onDismiss then clears the static reference that BrowseViewFragment keeps
 * to the dialog.
 */
package app.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import app.resources.StringResources;
import streamplayer.controller.MainWindowController;

public class TidalOrderDialog extends DialogFragment {
    /**
     * Set in onCreateDialog and returned to the fragment as its dialog.
     */
    public Dialog dialog;
    /**
     * Assigned in onCreateView, which must run before onViewCreated reads it to check the current
     * row.
     */
    public ListView listView;

    /**
     * Inner adapter, so it can read the enclosing fragment's tag and its findOrderOption mapping;
     * rows are the items added through addImageItem.
     */
    public class OrderAdapter extends SettingsAdapter {
        public OrderAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // Fills the list with the sort options that fit the category named by the dialog's tag
        public void populateOrders() {
            // Only one trailing slash is removed, so "x/favorites/albums/" becomes
            // "x/favorites/albums". Each branch adds labels in the same order as the enum array in
            // findOrderOption.
            String tag = TidalOrderDialog.this.getTag();
            if (tag.endsWith("/")) {
                tag = tag.substring(0, tag.length() - 1);
            }
            // "/playlists" is tested last because it is also a suffix of "/favorites/playlists";
            // tested first, it would catch favorite playlists as well. A tag that matches no
            // suffix leaves the list empty.
            if (tag.endsWith("/favorites/albums")) {
                addImageItem(getString2(StringResources.order_date_added));
                addImageItem(getString2(StringResources.order_title));
                addImageItem(getString2(StringResources.order_artist));
                addImageItem(getString2(StringResources.order_release_date));
            } else if (tag.endsWith("/favorites/artists")) {
                addImageItem(getString2(StringResources.order_date_added));
                addImageItem(getString2(StringResources.order_name));
            } else if (tag.endsWith("/favorites/playlists")) {
                addImageItem(getString2(StringResources.order_date_added));
                addImageItem(getString2(StringResources.order_title));
            } else if (tag.endsWith("/favorites/tracks")) {
                addImageItem(getString2(StringResources.order_date_added));
                addImageItem(getString2(StringResources.order_title));
                addImageItem(getString2(StringResources.order_album));
                addImageItem(getString2(StringResources.order_artist));
                addImageItem(getString2(StringResources.order_track_length));
            } else if (tag.endsWith("/playlists")) {
                addImageItem(getString2(StringResources.order_date_added));
                addImageItem(getString2(StringResources.order_title));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
                cell = createViewForType(getItemViewType(position));
            }
            // Pixels per dp, so the row height below is 40 dp. For example, a density of 2.0 gives
            // 80 px.
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, activity.getResources().getDisplayMetrics());
            TextView textView = (TextView) cell.findViewById(600002);
            textView.setText(getItem(position));
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 18 sp and follows the user's
            // font scale.
            textView.setTextSize(2, 18.0f);
            if (textView.getLayoutParams() != null) {
                ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                // -1 is MATCH_PARENT. The width and height are only applied when the text view
                // already has layout params.
                layoutParams.width = -1;
                layoutParams.height = (int) (40.0f * density);
                textView.setLayoutParams(layoutParams);
            }
            ImageView imageView = (ImageView) cell.findViewById(600001);
            try {
                // The icon is looked up by the enum constant for this row. Any exception thrown
                // during the lookup is caught and printed, so the row still shows its text.
                Object order = findOrderOption(position);
                // One app target takes a view drawable from the provider's tabTypes map; every
                // other target takes an icon from tabIcons.
                if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac) {
                    imageView.setImageResource(ThemeResolver.getViewDrawableResourceId(TidalProvider.getProvider().tabTypes.get(order)));
                } else {
                    imageView.setImageResource(ThemeResolver.getIconResourceId(TidalProvider.getProvider().tabIcons.get(order)));
                }
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Tints the icon with the theme's setting-cell text color so it matches the label.
                imageView.setColorFilter(ContextCompat.getColor(this.activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The checked row gets the selection color. On API 29 and later, other rows get an
            // opaque white base (-1) that the theme's tint list then colors. Older versions set
            // the color resource directly.
            if (((ListView) parent).isItemChecked(position)) {
                cell.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
            } else if (Build.VERSION.SDK_INT >= 29) {
                cell.setBackgroundColor(-1);
                cell.setBackgroundTintList(ContextCompat.getColorStateList(TidalOrderDialog.this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
            } else {
                cell.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
            }
            return cell;
        }
    }

    /**
     * Returns the category suffix that serves as the preference key for the stored order. For
     * example, a tag ending "/favorites/tracks/" gives "/favorites/tracks". It returns null when
     * no suffix matches.
     */
    public final String findCategory() {
        String tag = getTag();
        if (tag.endsWith("/")) {
            tag = tag.substring(0, tag.length() - 1);
        }
        String category = null;
        if (tag.endsWith("/favorites/albums")) {
            category = "/favorites/albums";
        } else if (tag.endsWith("/favorites/artists")) {
            category = "/favorites/artists";
        } else if (tag.endsWith("/favorites/playlists")) {
            category = "/favorites/playlists";
        } else if (tag.endsWith("/favorites/tracks")) {
            category = "/favorites/tracks";
        } else if (tag.endsWith("/playlists")) {
            category = "/playlists";
        }
        return category;
    }

    /**
     * Maps a list row to its order constant, using arrays in the same order as the labels in
     * populateOrders. For example, under "/favorites/tracks" index 2 gives
     * TIDAL_FAVORITES_TRACKS_ORDER_ALBUM, the row labelled order_album. An index past the array
     * throws ArrayIndexOutOfBoundsException, and an unmatched tag returns null.
     */
    public final Object findOrderOption(int index) {
        String tag = getTag();
        if (tag.endsWith("/")) {
            tag = tag.substring(0, tag.length() - 1);
        }
        Enum findOrder = null;
        if (tag.endsWith("/favorites/albums")) {
            findOrder = (new TidalProvider.FavoriteAlbumOrder[]{TidalProvider.FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE, TidalProvider.FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_NAME, TidalProvider.FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_ARTIST, TidalProvider.FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_RELEASE_DATE})[index];
        } else if (tag.endsWith("/favorites/artists")) {
            findOrder = (new TidalProvider.FavoriteArtistOrder[]{TidalProvider.FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE, TidalProvider.FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_NAME})[index];
        } else if (tag.endsWith("/favorites/playlists")) {
            findOrder = (new TidalProvider.FavoritePlaylistOrder[]{TidalProvider.FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE, TidalProvider.FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_NAME})[index];
        } else if (tag.endsWith("/favorites/tracks")) {
            findOrder = (new TidalProvider.TrackOrder[]{TidalProvider.TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE, TidalProvider.TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_NAME, TidalProvider.TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ALBUM, TidalProvider.TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ARTIST, TidalProvider.TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_LENGTH})[index];
        } else if (tag.endsWith("/playlists")) {
            findOrder = (new TidalProvider.PlaylistOrder[]{TidalProvider.PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE, TidalProvider.PlaylistOrder.TIDAL_PLAYLISTS_ORDER_NAME})[index];
        }
        return findOrder;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog newDialog = new Dialog(getActivity());
        this.dialog = newDialog;
        // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before the dialog's content
        // is set.
        newDialog.getWindow().requestFeature(1);
        return this.dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Replaces the window attributes with fresh default LayoutParams.
        getDialog().getWindow().setAttributes(new WindowManager.LayoutParams());
        // The layout and list ids are resolved by name at run time through getIdentifier. This is
        // the same "upnp_dialog" layout that UpnpListDialog uses.
        View inflate = layoutInflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("upnp_dialog", "layout", MainWindowController.mainWindow.getPackageName()), viewGroup, false);
        if (Build.VERSION.SDK_INT >= 29) {
            inflate.setBackgroundColor(-1);
            inflate.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
        } else {
            inflate.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
        }
        ListView list = (ListView) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpnpDialog_List", "id", MainWindowController.mainWindow.getPackageName()));
        this.listView = list;
        OrderAdapter orderAdapter = new OrderAdapter(getActivity());
        this.listView.setAdapter(orderAdapter);
        orderAdapter.populateOrders();
        // Mode 1 is CHOICE_MODE_SINGLE, so isItemChecked in getView is true for one row at most.
        this.listView.setChoiceMode(1);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String direction;
                try {
                    String tag = TidalOrderDialog.this.getTag();
                    // The stored order is compared with == to the row's constant. That works
                    // because both are enum constants.
                    Object storedOrder = TidalProvider.getProvider().getStoredOrder(tag);
                    Object order = findOrderOption(position);
                    String category = findCategory();
                    if (order != null) {
                        // Preference file "DeviceSettingTag" is opened with mode 0 (MODE_PRIVATE).
                        // The order is stored under the category key and its direction under
                        // "OrderDirection:" plus the category.
                        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
                        if (order == storedOrder) {
                            // Picking the current order again flips its direction
                            String storedDirection = preferences.getString("OrderDirection:" + category, null);
                            // With no saved direction, the order's default from
                            // orderDirectionDefaults is used as the value to flip.
                            if (storedDirection == null) {
                                storedDirection = TidalProvider.getProvider().orderDirectionDefaults.get(order).toString();
                            }
                            // A stored ascending value becomes descending. Anything else,
                            // including descending, becomes ascending.
                            if (storedDirection.equals(TidalProvider.OrderDirection.TIDAL_FAVORITES_ORDER_ASC.getValue())) {
                                direction = TidalProvider.OrderDirection.TIDAL_FAVORITES_ORDER_DESC.getValue();
                            } else {
                                direction = TidalProvider.OrderDirection.TIDAL_FAVORITES_ORDER_ASC.getValue();
                            }
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("OrderDirection:" + category, direction);
                            editor.apply();
                        } else {
                            // A new order starts with its default direction
                            String orderValue = order.toString();
                            String directionValue = TidalProvider.getProvider().orderDirectionDefaults.get(order).toString();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString(category, orderValue);
                            editor.putString("OrderDirection:" + category, directionValue);
                            editor.apply();
                        }
                        // Redraws the browse view in the mode recorded for the current id in
                        // tidalValues, which shows the list under the new order.
                        BrowseData libraryCache = MainWindowController.mainWindow.browseViewController.browseModel;
                        if (BrowseData.ViewMode.parseViewMode(libraryCache.tidalValues.getAsString(libraryCache.tidalId)) == BrowseData.ViewMode.kHeaderView) {
                            MainWindowController.mainWindow.browseViewController.showHeaderView();
                        } else {
                            MainWindowController.mainWindow.browseViewController.showAlbumView();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whether or not the handler threw, so the dialog always closes after a
                // click.
                TidalOrderDialog.this.dismiss();
            }
        });
        return inflate;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Clears the static handle BrowseViewFragment keeps to this dialog.
        BrowseViewFragment.tidalOrderDialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Checks the row whose index is countTidalRemaining(). This relies on onCreateView having
        // already assigned listView.
        this.listView.setItemChecked(MainWindowController.mainWindow.browseViewController.browseModel.countTidalRemaining(), true);
    }
}
