/*
 * Builds and drives the main settings list. buildItems fills the inherited item lists with
 * headers, renderer and server rows, and radio rows for playback and appearance, each tagged with
 * a numeric id. getView adds device icons to image rows and fills radio rows with their choices,
 * restoring the saved choice from the "DeviceSettingTag" preferences. onCheckedChanged saves a new
 * choice under the key from getPreferenceKey, finding the row through its view id, and then
 * applies it to the main window's browse list, queue or theme. All four methods share these ids,
 * which tie each row to its stored setting.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import java.net.MalformedURLException;
import java.net.URL;

import app.browse.BrowseViewFragment;
import app.image.Logger;
import app.queue.QueueAdapter;
import app.resources.StringResources;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class SettingsListAdapter extends SettingsAdapter implements RadioGroup.OnCheckedChangeListener {

    /**
     * Text of the server row (id 3002). setServerName can set it, and buildItems keeps it across
     * rebuilds while the same server stays selected.
     */
    public String serverName = "";
    /**
     * Friendly name of the server that buildItems last saw, compared on each rebuild to notice
     * that a different server has been selected.
     */
    private String serverFriendlyName = null;
    public final String tag = SettingsListAdapter.class.getName();

    /**
     * Rebuilds the whole list from the current state and notifies observers, in display order. Ids
     * 3000 to 3004 are navigation rows, 4001 to 4017 radio rows, and -1 is a blank trailing title.
     */
    public void buildItems()
    {
        // Always Remember to clear all content before building
        clearItems();

        // Add Header
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
            addHeader("LUMIN");
        } else {
            addHeader("Music Player");
        }
        // Without a selected renderer only the selection item is shown
        if (!LuminController.getInstance().isRendererSelected()) {
            if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
                addPlainItemAt(getString2(StringResources.select_a_lumin), 3000);
            } else {
                addPlainItemAt(getString2(StringResources.select_a_player), 3000);
            }
        } else {
            // With a renderer selected, its room name is shown as image row 3000, whose icon
            // getView loads.
            addImageItemAt(LuminController.getInstance().getCurrentProductRoom(), 3000);
            addPlainItemAt(getString2(StringResources.option), 3001);
        }

        // Add Header
        addHeader(getString2(StringResources.music_library));
        DeviceData s = LuminController.getInstance().getCurrentServer();
        // Same offline fallback as in getView: the stored server is used when the controller has
        // none.
        if(s == null && BrowseViewFragment.isOfflineMode){
            s = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
        }
        if (s == null) {
            addPlainItemAt(getString2(StringResources.select_a_music_library), 3002);
        } else {
            // A name already set through setServerName wins while the same server stays selected.
            // The friendly name is used when none is set or the server has changed.
            String friendlyName = s.getFriendlyName();
            // For example, after setServerName("Den") a rebuild with the same server still shows
            // "Den"; once a server with a different friendly name is selected, both fields take
            // that new name.
            if (null==serverName || serverName.isEmpty() || !TextUtils.equals(friendlyName, serverFriendlyName)) {
                serverName = friendlyName;
                serverFriendlyName = friendlyName;
            }
            if (serverName!=null && !serverName.isEmpty()) {
                addImageItemAt(serverName, 3002);

                    // Options row 3003 is left out only for three fixed model and manufacturer
                    // pairs, compared ignoring case; every other server gets it.
                    if (!((s.ModelName.equalsIgnoreCase("LUMIN USB Server") && (s.ManufacturerName.equalsIgnoreCase("Pixel Magic Systems Ltd."))) ||
                            (s.ModelName.equalsIgnoreCase("TEAC USB Server") && (s.ManufacturerName.equalsIgnoreCase("TEAC Corporation"))) ||
                            (s.ModelName.equalsIgnoreCase("ESOTERIC USB Server") && (s.ManufacturerName.equalsIgnoreCase("ESOTERIC COMPANY")))))

                        addPlainItemAt(getString2(StringResources.option), 3003);
            } else {
                addPlainItemAt(getString2(StringResources.select_a_music_library), 3002);
            }
        }

        // Add Operation
        addHeader(getString2(StringResources.operation));
        addTitleItem(getString2(StringResources.tap_on_song_list));
        // Each radio row follows its title. Ids are not in display order: 4016 sits between 4004
        // and 4005, and 4017 between 4008 and 4009.
        addRadioItem("Tap", 4001);
        addRadioItem("Play", 4002);
        addTitleItem(getString2(StringResources.tap_to_play_in_playlist));
        addRadioItem("tap", 4003);
        addTitleItem(getString2(StringResources.confirm_when_clear_playlist));
        addRadioItem("check", 4004);
        addTitleItem(getString2(StringResources.follow_now_playing));
        addRadioItem("follow", 4016);
        addTitleItem(getString2(StringResources.disable_auto_lock));
        addRadioItem("mode", 4005);

        // Add Appearance
        addHeader(getString2(StringResources.appearance));
        // The theme choice appears only for one app target; getView and onCheckedChanged still
        // handle id 4006 when the row is absent.
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
            addTitleItem(getString2(StringResources.theme));
            addRadioItem("theme", 4006);
        }

        addTitleItem(getString2(StringResources.artwork_description_alignment));
        addRadioItem("artwork", 4007);
        addTitleItem(getString2(StringResources.artwork_shadow));
        addRadioItem("shadow", 4008);
        addTitleItem(getString2(StringResources.stream_icon_location));
        addRadioItem("StreamIcon", 4017);
        addTitleItem(getString2(StringResources.group_by_album_in_playlist));
        addRadioItem("playlistGroup", 4009);
        addTitleItem(getString2(StringResources.playlist_numbering));
        addRadioItem("numbering", 4010);
        addTitleItem(getString2(StringResources.group_album_by));
        addRadioItem("groupAlbumBy", 4011);
        addTitleItem(getString2(StringResources.artist_or_composer_sorted_by));
        addRadioItem("sortby", 4012);
        addTitleItem(getString2(StringResources.composer_tab));
        addRadioItem("composer", 4013);
        addTitleItem(getString2(StringResources.a_z_index_bar));
        addRadioItem("Index Bar",4014);
        addTitleItem(getString2(StringResources.search_mode));
        addRadioItem("search", 4015);

        // About
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
            // String.format puts the app name into the s_app pattern to form the title of the
            // about section.
            addTitleItem(String.format(getString2(StringResources.s_app), getString2(StringResources.app_name)));
        } else {
            addTitleItem(getString2(StringResources.app));
        }
        addPlainItemAt(getString2(StringResources.about), 3004);
        // A blank title with id -1 closes the list.
        addTitleItemAt("", -1);

        notifyDataSetChanged();
    }

    /**
     * The list is built in the constructor, so the adapter has its full item set as soon as it
     * exists.
     */
    public SettingsListAdapter(Activity activity)
    {
        super(activity);

        buildItems();
    }

    /**
     * Changes only the 3002 row in place instead of rebuilding the list; an equal name or null
     * leaves everything unchanged. Every branch of buildItems adds a row with id 3002, so indexOf
     * finds it once buildItems has run.
     */
    public void setServerName(String name)
    {
        if (null!=serverName && serverName.equals(name)) {
            return;
        }

        if (null != name) {
            serverName = name;
            int itemIndex = itemIds.indexOf(3002);
            items.set(itemIndex, serverName);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // The base adapter makes or reuses the row view; only the parts that depend on live device
        // state or preferences are added here.
        View v = super.getView(i, view, viewGroup);

        int type = getItemViewType(i);
        int id = (int) getItemId(i);

        // Image rows hold a view with id 600001. Only ids 3000 and 3002 get an icon, and only when
        // the device and its icon URL are present.
        if (type == 6) {			// Image item

            RecyclingImageView deviceImageView = (RecyclingImageView) v.findViewById(600001);

            if (id == 3000) {
                DeviceData dd = LuminController.getInstance().getCurrentRenderer();
                if(dd != null){
                    String deviceIcon = dd.getIconUrl();
                    if (null != deviceIcon) {
                        URL imageUri = null;
                        try {
                            imageUri = new URL(deviceIcon);
                            // The shared image fetcher gets its placeholder set before each load,
                            // so the blank device icon shows until the image arrives.
                            MainWindowController.mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
                            MainWindowController.mImageFetcher.loadImage(imageUri, deviceImageView, 1);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (id==3002) {
                DeviceData d = LuminController.getInstance().getCurrentServer();

                if(d == null && BrowseViewFragment.isOfflineMode){
                    d = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
                }
                if (d != null) {

                    String deviceIcon = d.getIconUrl();
                    if (null != deviceIcon) {
                        URL imageUri = null;
                        try {
                            imageUri = new URL(deviceIcon);
                            MainWindowController.mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.device_blank_35x35));
                            MainWindowController.mImageFetcher.loadImage(imageUri, deviceImageView, 1);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (type == 3) 	// Radio item - load items and tag control
        {
            // Radio rows hold a RadioGroup with id 300001; a row without one is returned as it is.
            RadioGroup rg = (RadioGroup) v.findViewById(300001);

            if (rg == null) {
                return v;
            }

            SharedPreferences prefs = activity.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
            // The stored value is the checked button id that onCheckedChanged saved, and it goes
            // back to rg.check unchanged. When nothing is stored, 0 is used.
            int position = prefs.getInt(getPreferenceKey(id),0);

            // Use view's id to save options and restore options
            v.setId(id);

            // The row id picks the choice labels; a radio id not listed here returns before any
            // check or listener is applied.
            if (id == 4001) {		// Tap on song menu
                String[] items = {getString2(StringResources.single_tap), getString2(StringResources.double_tap)};
                populateRadioGroup(rg, items);
            } else if (id == 4002) {// Play BehaviorMenu
                String[] items = {getString2(StringResources.play_now), getString2(StringResources.play_later)};
                populateRadioGroup(rg, items);
            } else if (id == 4003) { // 3rd radio, tap to play
                String[] items = {getString2(StringResources.single_tap), getString2(StringResources.double_tap)};
                populateRadioGroup(rg, items);
            } else if (id == 4004) { // 4th radio, confirm when clear playlist
                String[] items = {getString2(StringResources.off), getString2(StringResources.on)};
                populateRadioGroup(rg, items);
                // Confirm-clear reads its stored value again with a default of 1 instead of 0.
                position = prefs.getInt(getPreferenceKey(id),1);
            } else if(id == 4016) {
                String[] items = {getString2(StringResources.off), getString2(StringResources.on)};
                populateRadioGroup(rg, items);
            } else if (id == 4005) { // 5th radio, Auto-Lock Screen
                String[] items = {getString2(StringResources.off), getString2(StringResources.playing), getString2(StringResources.charging)};
                populateRadioGroup(rg, items);
            } else if (id == 4006) { // 6th radio, Color Theme
                String[] items = {getString2(StringResources.light), getString2(StringResources.dark)};
                populateRadioGroup(rg, items);
            } else if (id == 4007) { // Artwork alignment
                String[] items = {getString2(StringResources.center), getString2(StringResources.edge)};
                populateRadioGroup(rg, items);
            } else if (id == 4008) { // Artwork shadow
                String[] items = {getString2(StringResources.on), getString2(StringResources.off)};
                populateRadioGroup(rg, items);
            } else if (id == 4017) { // Stream Icon location
                String[] items = {getString2(StringResources.title_label), getString2(StringResources.cover_art), getString2(StringResources.off)};
                populateRadioGroup(rg, items);
            } else if (id == 4009) { // group by album in playlist
                String[] items = {getString2(StringResources.on), getString2(StringResources.off)};
                populateRadioGroup(rg, items);
            } else if (id == 4010) { // playlist numbering
                String[] items = {getString2(StringResources.playlist_index), getString2(StringResources.track_number)};
                populateRadioGroup(rg, items);
            } else if (id == 4011) {
                String[] items = {getString2(StringResources.album_artist), getString2(StringResources.song_artist)};
                populateRadioGroup(rg, items);
            } else if (id == 4012) {
                String[] items = {getString2(StringResources.album_name), getString2(StringResources.album_year)};
                populateRadioGroup(rg, items);
            } else if (id == 4013) {
                String[] items = {getString2(StringResources.off), getString2(StringResources.on)};
                populateRadioGroup(rg, items);
            } else if (id == 4014) {
                String[] items = {getString2(StringResources.on), getString2(StringResources.off), getString2(StringResources.auto)};
                populateRadioGroup(rg, items);
            } else if (id == 4015) {
                String[] items = {getString2(StringResources.filter), getString2(StringResources.find)};
                populateRadioGroup(rg, items);
            } else {
                return v;
            }

            // The saved choice is checked before the listener is attached, so on a group without a
            // listener the restore does not write back.
            rg.check(position);
            rg.setOnCheckedChangeListener(this);
        }

        return v;
    }

    /**
     * The setting id comes from the group's parent view, which getView tagged with the row id.
     * Without a View parent, or with id -1, nothing is saved.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int radioId) {
        ViewParent p = radioGroup.getParent();
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac || MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Esoteric) {
        }

        int id = -1;
        if (p instanceof View) {
            View v = (View) p;
            id = v.getId();
        }

        if (id == -1)
            return;
        SharedPreferences prefs = activity.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Put value in the editor
        editor.putInt(getPreferenceKey(id), radioId);

        // commit() writes at once, so any later read of DeviceSettingTag, including those made by
        // the handlers below, sees the new value.
        editor.commit();

        switch (id) {
            // Auto-lock: 0 turns keep-awake off. 1 keeps the screen on unless
            // UPnP_Manager.CurrentState is 1 or 2. 2 follows whether the device is charging at
            // that moment. Other values change nothing.
            case 4005:
                if (radioId==0)
                    MainWindowController.mainWindow.SetAlwaysON(false);
                else if(radioId==1) {
                    int state = UPnP_Manager.CurrentState;
                    if (state == 2 ||
                            state == 1) {
                        MainWindowController.mainWindow.SetAlwaysON(false);
                    }else{
                        MainWindowController.mainWindow.SetAlwaysON(true);
                    }
                }else if(radioId==2){
                    MainWindowController.mainWindow.SetAlwaysON(MainWindowController.mainWindow.IsDeviceCharging());
                }
                break;
            // These four settings change how things are drawn, so the whole theme is reloaded on
            // the UI thread.
            case 4006:
            case 4007:
            case 4008:
            case 4017:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainWindowController.mainWindow.LoadTheme();
                    }
                });
                break;
            case 4015:
                MainWindowController.mainWindow.browseViewController.updateModeIcons(true);
                break;
            case 4016:
                // Only a switch to 1 acts at once by scrolling the queue; 0 changes nothing here.
                if(1 == radioId){
                    //Force Following Now playing
                    MainWindowController.mainWindow.queueViewController.scrollToNowPlaying();
                }
                break;
            case 4009:
                // A value of 1 gives the queue a themed divider 2 high, and any other value hides
                // dividers. A new QueueAdapter then replaces the old one, with the scroll state
                // saved before and restored after so the position survives.
                if(radioId==1){
                    MainWindowController.mainWindow.queueViewController.getListView().setDividerHeight(2);
                    MainWindowController.mainWindow.queueViewController.getListView().setDivider(ContextCompat.getDrawable(activity,
                            ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.playlist_divider)));
                }else{
                    MainWindowController.mainWindow.queueViewController.getListView().setDividerHeight(0);
                }
                QueueAdapter qa = new QueueAdapter(activity);
                Parcelable state = MainWindowController.mainWindow.queueViewController.getListView().onSaveInstanceState();
                qa.reload();
                MainWindowController.mainWindow.queueViewController.setListAdapter(qa);
                MainWindowController.mainWindow.queueViewController.getListView().onRestoreInstanceState(state);
                break;
            case 4010:
                try {
                    // Numbering only changes row text, so the visible queue rows are redrawn; any
                    // failure is logged, not thrown.
                    MainWindowController.mainWindow.queueViewController.getListView().invalidateViews();
                } catch (Exception e) {
                    Logger.error(tag,e.toString());
                }
                break;
            case 4011:
                // The remaining cases pass the change to the browse controller, so the browse
                // lists show the new grouping, sort, composer tab or index bar.
                MainWindowController.mainWindow.browseViewController.refreshArtistSort();
                break;
            case 4012:
                MainWindowController.mainWindow.browseViewController.reapplyArtistSort();
                break;
            case 4013:
                MainWindowController.mainWindow.browseViewController.onCategoryChanged();
                break;
            case 4014:
                MainWindowController.mainWindow.browseViewController.refreshView();
                break;
        }
    }

    /**
     * Maps a radio row id to its preference key; any id with no mapping, such as -1 or 3002,
     * returns an empty string. Being static, it can be called without an adapter instance.
     */
    public static String getPreferenceKey(int id){
        String pref = "";
        if (id == 4001) {// single tap to play
            pref = "DirectPlay";
        } else if (id == 4002) {
            pref = "PlayNowOrLater";
        } else if (id == 4003) {// single tap to play
            pref = "PlaySongDirect";
        } else if (id == 4004) {
            pref = "ConfirmClear";
        } else if (id == 4005) {
            pref = "AutoLockScreen";
        } else if (id == 4006) {
            pref = "ColorTheme";
        } else if (id == 4007) {
            pref = "ArtworkAlignment";
        } else if (id == 4008) {
            pref = "ArtworkShadow";
        } else if (id == 4009) {
            pref = "GroupByAlbumInPlaylist";
        } else if (id == 4010) {
            pref = "PlaylistNumbering";
        } else if (id == 4011) {
            pref = "GroupAlbumByArtistType";
        } else if (id == 4012) {
            pref = "ArtistSecondarySort";
        } else if (id == 4013) {
            pref = "ComposerTab";
        } else if (id == 4014) {
            pref = "IndexBar";
        } else if (id == 4015) {
            pref = "SearchMode";
        } else if (id == 4016) {
            pref = "FollowNowPlaying";
        } else if (id == 4017){
            pref = "StreamIcon";
        }
        return pref;
    }
}
