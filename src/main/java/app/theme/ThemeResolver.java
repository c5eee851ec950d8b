/*
 * Maps theme keys to Android resource ids by building a resource name as a string at run time and
 * resolving it through Resources.getIdentifier. Each lookup first reads the stored theme choice
 * from shared preferences, where 0 means light and any other value dark. It then writes a light or
 * dark prefix and appends a per-key name chosen in a switch. A few keys clear the buffer and use a
 * complete name of their own, and some playback-control icons switch to theme-independent names
 * when the app target is Teac. getShadowOffsets uses the same theme value to pick a text shadow
 * offset, and every method needs the static MainWindowController.mainWindow to be set before it is
 * called.
 */
package app.theme;

import app.settings.SettingsListAdapter;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.MainWindowController.AppTarget;

/**
 * Holds only static lookups and no fields. Nothing is cached, so a theme change written to
 * preferences takes effect on the very next call to any method here.
 */
public class ThemeResolver {
	
	/**
	 * Keys resolved by getViewDrawableResourceId. The resource name comes from the string literal
	 * in that method's switch, not from the constant's name. Renaming a constant therefore does
	 * not change which drawable is found, but adding a constant needs a matching case there.
	 */
	public enum ViewDrawableKey { TimeProgressBar, VolProgressBar, ViewSelectorBackgroundLeft, ViewSelectorBackgroundCenter, ViewSelectorBackgroundRight, TabBackground, TabSongBackground, TabInput, 
		TabSong, TabAlbum, TabArtist, TabComposer, TabGenre, TabYear, TabLastAdd, TabFolder,TabTidal ,TabQobuz , TabRadio, TabSpotify,tabDotColor }
	
	/**
	 * Keys resolved by getIconResourceId. Several constants map to names that differ from their
	 * own: MQAIcon looks up mqa_logo, icon_cancel looks up the same name as icon_exit, and
	 * playlist_divider_in_group looks up view_playlist_group_divider.
	 */
	public enum IconDrawableKey { bg_3d_browse_shadow, bg_3d_nav_bar, bg_3d_now_playing, bg_3d_playlist, bg_3d_playlist_album_group, bg_3d_playlist_nav, bg_3d_playlist_shadow, 
		button_bg, button_bg_dropdown, button_bg_tab_active_center, button_bg_tab_active_left, button_bg_tab_active_right, button_bg_tab_center, button_bg_tab_left, button_bg_tab_right, 
		button_icon_browser, button_icon_clear, button_icon_contract, button_icon_currently_playing, button_icon_edit, button_icon_exit, button_icon_expand, button_icon_fast_forward, 
		button_icon_load, button_icon_load_save, button_icon_mute, button_icon_mute_cancel, button_icon_play, button_icon_play_later, button_icon_play_next, button_icon_play_now, 
		button_icon_play_replace, button_icon_replay, button_icon_rewind, button_icon_save, button_icon_search, button_icon_search_rev, button_icon_select_all, button_icon_select_none, 
		button_icon_settings, button_icon_view_album, button_icon_view_header, button_icon_view_song, button_icon_vol_down, button_icon_vol_up, button_icon_delete, button_icon_move, controls_circle_display, controls_divider_horiz, 
		controls_divider_vert, controls_icon_pause, controls_icon_pause_disabled, controls_icon_play, controls_icon_play_disabled, controls_icon_repeat_off, 
		controls_icon_repeat_on, controls_icon_shuffle_off, controls_icon_shuffle_on, controls_icon_skip_next, controls_icon_skip_next_disabled, controls_icon_skip_prev, 
		controls_icon_skip_prev_disabled, controls_icon_volume, controls_icon_volume_muted, controls_title_divider, cover_art_blank_150x150, cover_art_blank_40x40, 
		cover_art_blank_500x500, cover_art_folder_150x150, cover_art_folder_40x40, cover_art_folder_500x500, cover_art_netaux_150x150, cover_art_netaux_500x500, 
		cover_art_now_playing_blank, cover_art_radio_150x150, cover_art_radio_40x40, cover_art_radio_500x500, device_blank_35x35, icon_exit, info_button, launch_logo_all, 
		launch_logo_background, launch_logo_circle, launch_logo_lumin, nav_icon_back, nav_icon_down, nav_icon_home, nav_icon_left, nav_icon_right, nav_icon_right_new, nav_icon_up, playlist_divider, 
		playlist_divider_in_group, playlist_icon_currently_playing, slider_tap, tab_bg_active,tab_bg_active_song_view,tab_bg_up,tab_icon_album,tab_icon_artist, 
		tab_icon_composer, tab_icon_folder, tab_icon_genre, tab_icon_latest_added, tab_icon_radio ,tab_icon_spotify, tab_icon_search, tab_icon_input,tab_icon_song,tab_icon_year, tab_icon_tidal, tab_icon_qobuz, tab_icon_tidal_rev, tab_icon_qobuz_rev, radio_divider,icon_cancel,
			MQAIcon,HiResIcon, 
		 input_analog_balanced, input_analog_rca_disabled,input_analog_rca,
		 input_digital_aes, input_digital_bnc,  input_digital_hdmi1, input_digital_hdmi2,input_digital_hdmi3, input_digital_hdmi4, input_digital_optical,
		input_digital_rca,
		
		input_digital_usb, input_hdmi_arc }
	

	
	/**
	 * Keys for themed colors, used by getColorResourceId and by getShadowOffsets. Most map to the
	 * theme word glued directly to the CamelCase key text, with no separator.
	 */
	public enum ColorKey { ActivityIndicatorColor, AlbumViewAlbumLabelColor, AlbumViewAlbumLabelShadowColor, AlbumViewOtherLabelColor, AlbumViewOtherLabelShadowColor, 
		AlertDialogFontColor, AlertDialogFontShadowColor, AllSongCellBottomLineColor, AllSongCellColor, AllSongCellColorSelector, AllSongCellFontFontColor, AllSongCellFontFontShadowColor, 
		AllSongCellTopLineColor, AllSongHeaderColor, AllSongHeaderFontColor, AllSongHeaderFontShadowColor, ArtDisplayViewBannerColor, ArtDisplayViewBannerFontColor, 
		ArtDisplayViewBannerFontShadowColor, ArtWorkShadowColor, BrowseBottomBorderColor, BrowseFilterLabelFontColor, BrowseFilterLabelFontDisableColor, 
		BrowseFilterLabelFontShadowColor, BrowseJumpViewBackground, BrowseJumpViewHide, BrowseJumpViewShow, BrowseTopBorderColor, ControlBarColor, DividerColor, IndexBarBackground, 
		MainWindowAlbumLabelFontColor, MainWindowAlbumLabelFontShadowColor, MainWindowArtistLabelFontColor, MainWindowArtistLabelFontShadowColor, MainWindowCodecLabelFontColor, 
		MainWindowCodecLabelFontShadowColor, MainWindowSongLabelFontColor, MainWindowSongLabelFontShadowColor, MediaLoadingFontColor, MediaLoadingFontShadowColor, NowPlayingTextFontColor, 
		NowPlayingTextFontDisableColor, PopupBackgroundColor, QueueBackgroundColor, QueueBottomBorderColor, QueueGroupColor, QueueTopBorderColor, QueueViewAlbumArtistColor, 
		QueueViewAlbumTitleColor, QueueViewAlbumTitleShadowColor, QueueViewArtistColor, QueueViewIndexColor, QueueViewIndexShadowColor, QueueViewJumpToFontColor, QueueViewTimeColor, 
		QueueViewTimeShadowColor, QueueViewTitleColor, QueueViewTitleShadowColor, SearchBackgroundColor, SelectedCellColor, SettingBackgroundColor, SettingCellColor, 
		SettingCellTextFontColor, SettingCellTextFontDisableColor, SettingCellTextFontShadowColor, SettingSectionTitleFontColor, SettingSectionTitleFontShadowColor, StandardTextFontColor, 
		StandardTextFontDisableColor ,RadioCellColor,RadioCellTextColor, ItemCellColor }

	public enum ShadowOpacityKey { ArtWorkShadowOpacity, TileShadowOpacity, ThumbnailShadowOpacity }
	
	/**
	 * Returns the id of a color resource named "Light" or "Dark" followed by the key's text, or a
	 * snake_case name for the four keys that build their own. Returns 0 when no color resource has
	 * the built name.
	 */
	public static int getColorResourceId(ColorKey colorKey) {
		StringBuilder sb = new StringBuilder();
		// Opens the "DeviceSettingTag" preferences in mode 0 (private) and reads the int stored
		// under the key that SettingsListAdapter gives for setting 4006. An unset value defaults
		// to 0, so a fresh install resolves light resources.
		int themeSelection = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4006), 0);
        // Only an exact 0 selects light. Any other stored int, including negatives or values above
        // 1, takes the dark branch.
        if (themeSelection == 0) { // light
            sb.append("").append("Light");
        } else { // dark
            sb.append("").append("Dark");
        }

		// There is no default case. A constant with no case leaves only "Light" or "Dark" in the
		// buffer, and that name would be looked up as it stands. A null key throws
		// NullPointerException here, because Java switches on an enum call ordinal() on it.
		switch(colorKey) {
		case ActivityIndicatorColor:
			// Example: in the dark theme this key builds "DarkActivityIndicatorColor".
			sb.append("ActivityIndicatorColor");
			break;
		case AlbumViewAlbumLabelColor:
			sb.append("AlbumViewAlbumLabelColor");
			break;
		case AlbumViewAlbumLabelShadowColor:
			sb.append("AlbumViewAlbumLabelShadowColor");
			break;
		case AlbumViewOtherLabelColor:
			sb.append("AlbumViewOtherLabelColor");
			break;
		case AlbumViewOtherLabelShadowColor:
			sb.append("AlbumViewOtherLabelShadowColor");
			break;
		case AlertDialogFontColor:
			sb.append("AlertDialogFontColor");
			break;
		case AlertDialogFontShadowColor:
			sb.append("AlertDialogFontShadowColor");
			break;
		case AllSongCellBottomLineColor:
			sb.append("AllSongCellBottomLineColor");
			break;
		case AllSongCellColor:
			sb.append("AllSongCellColor");
			break;
		case AllSongCellColorSelector:
			// full resource name, without the theme prefix
			sb.setLength(0);
			// Unlike the CamelCase keys, this name uses a lower-case theme word with underscores.
			// In the light theme it gives "light_theme_allsong_selector".
			if (themeSelection==0) {
				sb.append ("light_theme_allsong_selector");
			}
			else {
				sb.append ("dark_theme_allsong_selector");
			}
            break;
		// Example: in the light theme this gives "LightAllSongCellFontFontColor". The doubled
		// "Font" is part of the literal and has to match the resource name exactly.
		case AllSongCellFontFontColor:
			sb.append("AllSongCellFontFontColor");
			break;
		case AllSongCellFontFontShadowColor:
			sb.append("AllSongCellFontFontShadowColor");
			break;
		case AllSongCellTopLineColor:
			sb.append("AllSongCellTopLineColor");
			break;
		case AllSongHeaderColor:
			sb.append("AllSongHeaderColor");
			break;
		case AllSongHeaderFontColor:
			sb.append("AllSongHeaderFontColor");
			break;
		case AllSongHeaderFontShadowColor:
			sb.append("AllSongHeaderFontShadowColor");
			break;
		case ArtDisplayViewBannerColor:
			sb.append("ArtDisplayViewBannerColor");
			break;
		case ArtDisplayViewBannerFontColor:
			sb.append("ArtDisplayViewBannerFontColor");
			break;
		case ArtDisplayViewBannerFontShadowColor:
			sb.append("ArtDisplayViewBannerFontShadowColor");
			break;
		case ArtWorkShadowColor:
			sb.append("ArtWorkShadowColor");
			break;
		case BrowseBottomBorderColor:
			sb.append("BrowseBottomBorderColor");
			break;
		case BrowseFilterLabelFontColor:
			sb.append("BrowseFilterLabelFontColor");
			break;
		case BrowseFilterLabelFontDisableColor:
			sb.append("BrowseFilterLabelFontDisableColor");
			break;
		case BrowseFilterLabelFontShadowColor:
			sb.append("BrowseFilterLabelFontShadowColor");
			break;
		case BrowseJumpViewBackground:
			sb.append("BrowseJumpViewBackground");
			break;
		case BrowseJumpViewHide:
			// BrowseJumpViewHide and BrowseJumpViewShow are looked up as colors like every other
			// key in this switch, for example "DarkBrowseJumpViewShow".
			sb.append("BrowseJumpViewHide");
			break;
		case BrowseJumpViewShow:
			sb.append("BrowseJumpViewShow");
			break;
		case BrowseTopBorderColor:
			sb.append("BrowseTopBorderColor");
			break;
		case ControlBarColor:
			sb.append("ControlBarColor");
			break;
		case DividerColor:
			sb.append("DividerColor");
			break;
		case IndexBarBackground:
			sb.append("IndexBarBackground");
			break;
		case MainWindowAlbumLabelFontColor:
			sb.append("MainWindowAlbumLabelFontColor");
			break;
		case MainWindowAlbumLabelFontShadowColor:
			sb.append("MainWindowAlbumLabelFontShadowColor");
			break;
		case MainWindowArtistLabelFontColor:
			sb.append("MainWindowArtistLabelFontColor");
			break;
		case MainWindowArtistLabelFontShadowColor:
			sb.append("MainWindowArtistLabelFontShadowColor");
			break;
		case MainWindowCodecLabelFontColor:
			sb.append("MainWindowCodecLabelFontColor");
			break;
		case MainWindowCodecLabelFontShadowColor:
			sb.append("MainWindowCodecLabelFontShadowColor");
			break;
		case MainWindowSongLabelFontColor:
			sb.append("MainWindowSongLabelFontColor");
			break;
		case MainWindowSongLabelFontShadowColor:
			sb.append("MainWindowSongLabelFontShadowColor");
			break;
		case MediaLoadingFontColor:
			sb.append("MediaLoadingFontColor");
			break;
		case MediaLoadingFontShadowColor:
			sb.append("MediaLoadingFontShadowColor");
			break;
		case NowPlayingTextFontColor:
			sb.append("NowPlayingTextFontColor");
			break;
		case NowPlayingTextFontDisableColor:
			sb.append("NowPlayingTextFontDisableColor");
			break;
		case PopupBackgroundColor:
			sb.append("PopupBackgroundColor");
			break;
		case QueueBackgroundColor:
			sb.append("QueueBackgroundColor");
			break;
		case QueueBottomBorderColor:
			sb.append("QueueBottomBorderColor");
			break;
		case QueueGroupColor:
			sb.append("QueueGroupColor");
			break;
		case QueueTopBorderColor:
			sb.append("QueueTopBorderColor");
			break;
		case QueueViewAlbumArtistColor:
			sb.append("QueueViewAlbumArtistColor");
			break;
		case QueueViewAlbumTitleColor:
			sb.append("QueueViewAlbumTitleColor");
			break;
		case QueueViewAlbumTitleShadowColor:
			sb.append("QueueViewAlbumTitleShadowColor");
			break;
		case QueueViewArtistColor:
			sb.append("QueueViewArtistColor");
			break;
		case QueueViewIndexColor:
			sb.append("QueueViewIndexColor");
			break;
		case QueueViewIndexShadowColor:
			sb.append("QueueViewIndexShadowColor");
			break;
		case QueueViewJumpToFontColor:
			sb.append("QueueViewJumpToFontColor");
			break;
		case QueueViewTimeColor:
			sb.append("QueueViewTimeColor");
			break;
		case QueueViewTimeShadowColor:
			sb.append("QueueViewTimeShadowColor");
			break;
		case QueueViewTitleColor:
			sb.append("QueueViewTitleColor");
			break;
		case QueueViewTitleShadowColor:
			sb.append("QueueViewTitleShadowColor");
			break;
		case SearchBackgroundColor:
			sb.append("SearchBackgroundColor");
			break;
		case SelectedCellColor:
			sb.append("SelectedCellColor");
			break;
		case SettingBackgroundColor:
			sb.append("SettingBackgroundColor");
			break;
		case SettingCellColor:
			sb.append("SettingCellColor");
			break;
		case SettingCellTextFontColor:
			sb.append("SettingCellTextFontColor");
			break;
		case SettingCellTextFontDisableColor:
			sb.append("SettingCellTextFontDisableColor");
			break;
		case SettingCellTextFontShadowColor:
			sb.append("SettingCellTextFontShadowColor");
			break;
		case SettingSectionTitleFontColor:
			sb.append("SettingSectionTitleFontColor");
			break;
		case SettingSectionTitleFontShadowColor:
			sb.append("SettingSectionTitleFontShadowColor");
			break;
		case StandardTextFontColor:
			sb.append("StandardTextFontColor");
			break;
		case StandardTextFontDisableColor:
			sb.append("StandardTextFontDisableColor");
			break;
		case RadioCellColor:
			// Clearing the buffer drops the "Light" or "Dark" already written. Without it the name
			// would become "Lightlight_theme_radio_cell_color", which is not the name looked up
			// here.
			sb.setLength(0);
			if (themeSelection==0) {
				sb.append ("light_theme_radio_cell_color");
			}
			else {
				sb.append ("dark_theme_radio_cell_color");
			}
			break;
		case RadioCellTextColor:
			// Same reset-and-rebuild pattern as RadioCellColor. In the dark theme this gives
			// "dark_theme_radio_cell_text_color".
			sb.setLength(0);
			if (themeSelection==0) {
				sb.append ("light_theme_radio_cell_text_color");
			}
			else {
				sb.append ("dark_theme_radio_cell_text_color");
			}
			break;

		case ItemCellColor:
			// Same pattern again, so the CamelCase prefix never reaches the final name. In the
			// light theme this gives "light_theme_item_cell_color".
			sb.setLength(0);
                                    if(themeSelection == 0) {
                                        sb.append("light_theme_item_cell_color");
                                    }
                                    else{
                                        sb.append("dark_theme_item_cell_color");
                                    }
					break;
		}
		// The lookup is by name and type "color", so a drawable with the same name is not matched.
		// getIdentifier returns 0 rather than throwing when nothing matches, so callers must be
		// ready for 0.
		int resourceId = MainWindowController.mainWindow.getResources().getIdentifier(sb.toString(), "color", MainWindowController.mainWindow.getPackageName());
		return resourceId;
	}
	
	/**
	 * Returns the id of a drawable named "light_" or "dark_" plus the key's snake_case text, for
	 * example "dark_view_selector_tab_album" for TabAlbum. Returns 0 when no such drawable exists.
	 */
	public static int getViewDrawableResourceId(ViewDrawableKey viewKey) {
		StringBuilder sb = new StringBuilder();
		// The theme is read the same way as in getColorResourceId, including the default of 0,
		// which means light.
		int themeSelection = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4006), 0);
        if (themeSelection == 0) { // light
            // Here the prefix ends with an underscore. The appended names then follow directly, as
            // in "light_theme_time_progress_bar" for TimeProgressBar in the light theme.
            sb.append("").append("light_");
        } else { // dark
            sb.append("").append("dark_");
        }
		
		switch(viewKey) {
		case TimeProgressBar:
			sb.append("theme_time_progress_bar");
			break;
		case VolProgressBar:
			sb.append("theme_vol_progress_bar");
			break;
		case ViewSelectorBackgroundLeft:
			sb.append("view_selector_left_background");
			break;
		// The enum lists Center before Right, but the order of cases has no effect because each
		// case ends in break.
		case ViewSelectorBackgroundRight:
			sb.append("view_selector_right_background");
			break;
		case ViewSelectorBackgroundCenter:
			sb.append("view_selector_center_background");
			break;
		case TabBackground:
			sb.append("view_selector_tab_background");
			break;
		case TabInput:
			sb.append("view_selector_tab_input");
			break;
		case TabSongBackground:
			sb.append("view_selector_tab_song_background");
			break;
		case TabSong:
			sb.append("view_selector_tab_song");
			break;
		case TabAlbum:
			sb.append("view_selector_tab_album");
			break;
		case TabArtist:
			sb.append("view_selector_tab_artist");
			break;
		case TabComposer:
			sb.append("view_selector_tab_composer");
			break;
		case TabGenre:
			sb.append("view_selector_tab_genre");
			break;
		case TabYear:
			sb.append("view_selector_tab_year");
			break;
		case TabLastAdd:
			sb.append("view_selector_tab_lastadd");
			break;
		case TabFolder:
			sb.append("view_selector_tab_folder");
			break;
		// Example: TabTidal in the dark theme builds "dark_view_selector_tab_tidal".
		case TabTidal:
			sb.append("view_selector_tab_tidal");
			break;
		case TabQobuz:
			sb.append("view_selector_tab_qobuz");
			break;
		case TabRadio:
			sb.append("view_selector_tab_radio");
			break;
		case TabSpotify:
			sb.append("view_selector_tab_spotify");
			break;
		case tabDotColor:
			// tabDotColor clears the prefix and writes a full name, so the light theme gives
			// "light_theme_dot_selector" rather than "light_light_theme_dot_selector".
			sb.setLength(0);
			if (themeSelection==0) {
				sb.append ("light_theme_dot_selector");
			}
			else {
				sb.append ("dark_theme_dot_selector");
			}
			break;
		}

		// The lookup uses type "drawable" and the main window's package name, and it returns 0 if
		// the built name is missing.
		int resourceId = MainWindowController.mainWindow.getResources().getIdentifier(sb.toString(), "drawable", MainWindowController.mainWindow.getPackageName());
		
		return resourceId;
	}
	
	/**
	 * Returns the id of a themed icon drawable, usually "light_" or "dark_" plus the icon name.
	 * Some playback controls use a "teac_" name for the Teac target, and a few keys use names with
	 * no theme prefix. Returns 0 if nothing matches.
	 */
	public static int getIconResourceId(IconDrawableKey iconKey) {
		// The app target is read once per call. The only value compared against is AppTarget.Teac,
		// and every other target takes the themed path.
		AppTarget appTarget = MainWindowController.mainWindow.getAppTarget();
		StringBuilder sb = new StringBuilder();
		int themeSelection = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4006), 0);
        // The prefix is written before the switch. Any case that needs a theme-free name has to
        // call setLength(0) first.
        if (themeSelection == 0) { // light
            sb.append("").append("light_");
        } else { // dark
            sb.append("").append("dark_");
        }

		switch(iconKey) {
		case bg_3d_browse_shadow:
				// Example: in the dark theme this builds "dark_bg_3d_browse_shadow".
				sb.append("bg_3d_browse_shadow");
			break;
		case bg_3d_nav_bar:
				sb.append("bg_3d_nav_bar");
			break;

		case bg_3d_now_playing:
				sb.append("bg_3d_now_playing");
			break;
		case bg_3d_playlist:
				sb.append("bg_3d_playlist");
			break;
		case bg_3d_playlist_album_group:
				sb.append("bg_3d_playlist_album_group");
			break;
		case bg_3d_playlist_nav:
				sb.append("bg_3d_playlist_nav");
			break;
		case bg_3d_playlist_shadow:
				sb.append("bg_3d_playlist_shadow");
			break;
		case button_bg:
			sb.append("button_bg");
			break;
		case button_bg_dropdown:
			sb.append("button_bg_dropdown");
			break;
		case button_bg_tab_active_center:
			sb.append("button_bg_tab_active_center");
			break;

		case button_bg_tab_active_left:
			sb.append("button_bg_tab_active_left");
			break;
		case button_bg_tab_active_right:
			sb.append("button_bg_tab_active_right");
			break;
		case button_bg_tab_center:
			sb.append("button_bg_tab_center");
			break;
		case button_bg_tab_left:
			sb.append("button_bg_tab_left");
			break;
		case button_bg_tab_right:
			sb.append("button_bg_tab_right");
			break;
		case button_icon_browser:
			sb.append("button_icon_browser");
			break;
		case button_icon_clear:
			sb.append("button_icon_clear");
			break;
		case button_icon_contract:
			sb.append("button_icon_contract");
			break;
		case button_icon_currently_playing:
			sb.append("button_icon_currently_playing");
			break;
		case button_icon_edit:
			sb.append("button_icon_edit");
			break;
		case button_icon_exit:
			sb.append("button_icon_exit");
			break;
		case button_icon_expand:
			sb.append("button_icon_expand");
			break;
		case button_icon_fast_forward:
			sb.append("button_icon_fast_forward");
			break;
		case button_icon_load:
			sb.append("button_icon_load");
			break;
		case button_icon_load_save:
			sb.append("button_icon_load_save");
			break;
		case button_icon_mute:
			sb.append("button_icon_mute");
			break;
		case button_icon_mute_cancel:
			sb.append("button_icon_mute_cancel");
			break;
		case button_icon_play:
			sb.append("button_icon_play");
			break;
		case button_icon_play_later:
			sb.append("button_icon_play_later");
			break;
		case button_icon_play_next:
			sb.append("button_icon_play_next");
			break;

		case button_icon_play_now:
			sb.append("button_icon_play_now");
			break;
		case button_icon_play_replace:
			sb.append("button_icon_play_replace");
			break;
		case button_icon_replay:
			sb.append("button_icon_replay");
			break;
		case button_icon_rewind:
			sb.append("button_icon_rewind");
			break;
		case button_icon_save:
			sb.append("button_icon_save");
			break;
		case button_icon_search:
			sb.append("button_icon_search");
			break;
		case button_icon_search_rev:
			sb.append("button_icon_search_rev");
			break;
		case button_icon_select_all:
			sb.append("button_icon_select_all");
			break;
		case button_icon_select_none:
			sb.append("button_icon_select_none");
			break;
		case button_icon_settings:
			sb.append("button_icon_settings");
			break;
		case button_icon_view_album:
			sb.append("button_icon_view_album");
			break;
		case button_icon_view_header:
			sb.append("button_icon_view_header");
			break;

		case button_icon_view_song:
			sb.append("button_icon_view_song");
			break;
		case button_icon_vol_down:
			sb.append("button_icon_vol_down");
			break;
		case button_icon_vol_up:
			sb.append("button_icon_vol_up");
			break;
		case controls_circle_display:
			sb.append("controls_circle_display");
			break;
		case controls_divider_horiz:
			sb.append("controls_divider_horiz");
			break;
		case controls_divider_vert:
			sb.append("controls_divider_vert");
			break;
		case controls_icon_pause:
			// Teac icons are theme independent
			if(appTarget == AppTarget.Teac) {
				// The themed prefix is dropped so that Teac gets "teac_controls_icon_pause" in
				// both themes. Other targets in the dark theme get "dark_controls_icon_pause".
				sb.setLength(0);
				sb.append("teac_controls_icon_pause");
			}
			else
				sb.append("controls_icon_pause");
			break;
		// This key has no Teac branch, so Teac still gets the themed
		// "light_controls_icon_pause_disabled" or "dark_controls_icon_pause_disabled".
		case controls_icon_pause_disabled:
				sb.append("controls_icon_pause_disabled");
			break;

		case controls_icon_play:
			// Same Teac handling as the pause icon. Teac gets "teac_controls_icon_play", and other
			// targets get a themed "controls_icon_play".
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_play");
			}
			else
				sb.append("controls_icon_play");
			break;
		case controls_icon_play_disabled:
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_play_disabled");
			}
			else
				sb.append("controls_icon_play_disabled");
			break;
		case controls_icon_repeat_off:
			sb.append("controls_icon_repeat_off");
			break;
		case controls_icon_repeat_on:
			sb.append("controls_icon_repeat_on");
			break;
		case controls_icon_shuffle_off:
			sb.append("controls_icon_shuffle_off");
			break;
		case controls_icon_shuffle_on:
			sb.append("controls_icon_shuffle_on");
			break;
		case controls_icon_skip_next:
			// The skip-next and skip-prev icons, in both enabled and disabled forms, follow the
			// same Teac rule. The repeat, shuffle and volume icons have no Teac branch.
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_skip_next");
			}
			else
				sb.append("controls_icon_skip_next");
			break;
		case controls_icon_skip_next_disabled:
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_skip_next_disabled");
			}
			else
				sb.append("controls_icon_skip_next_disabled");
			break;
		case controls_icon_skip_prev:
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_skip_prev");
			}
			else
				sb.append("controls_icon_skip_prev");
			break;
		case controls_icon_skip_prev_disabled:
			if(appTarget == AppTarget.Teac) {
				sb.setLength(0);
				sb.append("teac_controls_icon_skip_prev_disabled");
			}
			else
				sb.append("controls_icon_skip_prev_disabled");
			break;
		case controls_icon_volume:
			sb.append("controls_icon_volume");
			break;
		case controls_icon_volume_muted:
			sb.append("controls_icon_volume_muted");
			break;
		case controls_title_divider:
			sb.append("controls_title_divider");
			break;
		case cover_art_blank_150x150:
				// Example: in the light theme this builds "light_cover_art_blank_150x150". The
				// size is part of the name, so each size needs its own themed drawable.
				sb.append("cover_art_blank_150x150");
			break;
		case cover_art_blank_40x40:
				sb.append("cover_art_blank_40x40");
			break;
		case cover_art_blank_500x500:
				sb.append("cover_art_blank_500x500");
			break;
		case cover_art_folder_150x150:
				sb.append("cover_art_folder_150x150");
			break;
		case cover_art_folder_40x40:
				sb.append("cover_art_folder_40x40");
			break;
		case cover_art_folder_500x500:
				sb.append("cover_art_folder_500x500");
			break;
		case cover_art_netaux_150x150:
				sb.append("cover_art_netaux_150x150");
			break;
		case cover_art_netaux_500x500:
				sb.append("cover_art_netaux_500x500");
			break;
		case cover_art_now_playing_blank:
				sb.append("cover_art_now_playing_blank");
			break;
		case cover_art_radio_150x150:
				sb.append("cover_art_radio_150x150");
			break;
		case cover_art_radio_40x40:
				sb.append("cover_art_radio_40x40");
			break;
		case cover_art_radio_500x500:
				sb.append("cover_art_radio_500x500");
			break;
		case device_blank_35x35:
				sb.append("device_blank_35x35");
			break;
		case icon_exit:
			sb.append("icon_exit");
			break;
		case info_button:
			sb.append("info_button");
			break;
		case launch_logo_all:
			sb.append("launch_logo_all");
			break;
		case launch_logo_background:
			sb.append("launch_logo_background");
			break;
		case launch_logo_circle:
			sb.append("launch_logo_circle");
			break;
		case launch_logo_lumin:
			sb.append("launch_logo_lumin");
			break;
		case nav_icon_back:
			sb.append("nav_icon_back");
			break;

		case nav_icon_down:
			sb.append("nav_icon_down");
			break;
		case nav_icon_home:
			sb.append("nav_icon_home");
			break;
		case nav_icon_left:
			sb.append("nav_icon_left");
			break;
		case nav_icon_right:
			sb.append("nav_icon_right");
			break;
		case nav_icon_right_new:
			sb.append("nav_icon_right_new");
			break;
		case nav_icon_up:
			sb.append("nav_icon_up");
			break;
		case playlist_divider:
			sb.append("playlist_divider");
			break;
		case playlist_divider_in_group:
				// The key name and the resource name differ. This builds
				// "light_view_playlist_group_divider" or "dark_view_playlist_group_divider".
				sb.append("view_playlist_group_divider");
			break;
		case playlist_icon_currently_playing:
			sb.append("playlist_icon_currently_playing");
			break;
		case slider_tap:
			sb.append("slider_tap");
			break;
		case tab_bg_active:
			sb.append("tab_bg_active");
			break;
		case tab_bg_active_song_view:
				sb.append("tab_bg_active_song_view");
			break;
		case tab_bg_up:
			sb.append("tab_bg_up");
			break;
		case tab_icon_album:
			sb.append("tab_icon_album");
			break;
		case tab_icon_artist:
			sb.append("tab_icon_artist");
			break;

		case tab_icon_composer:
			sb.append("tab_icon_composer");
			break;
		case tab_icon_folder:
			sb.append("tab_icon_folder");
			break;
		case tab_icon_genre:
			sb.append("tab_icon_genre");
			break;
		case tab_icon_latest_added:
			sb.append("tab_icon_latest_added");
			break;
		case tab_icon_radio:
			sb.append("tab_icon_radio");
			break;

		case tab_icon_spotify:
			sb.append("tab_icon_spotify");
			break;
		case tab_icon_search:
			sb.append("tab_icon_search");
			break;
		case tab_icon_input:
			sb.append("tab_icon_input");
			break;
		case tab_icon_song:
			sb.append("tab_icon_song");
			break;
		case tab_icon_year:
			sb.append("tab_icon_year");
			break;

		case tab_icon_tidal:
			 // Example: in the dark theme this builds "dark_tab_icon_tidal". The _rev variants
			 // below get the same prefix.
			 sb.append("tab_icon_tidal");
			break;
		case tab_icon_qobuz:
			 sb.append("tab_icon_qobuz");
			break;
		case tab_icon_tidal_rev:
			 sb.append("tab_icon_tidal_rev");
			break;
		case tab_icon_qobuz_rev:
			 sb.append("tab_icon_qobuz_rev");
			break;

		case radio_divider:
			sb.append("radio_divider");
			break;
		case button_icon_delete:
			// Clearing the buffer makes this icon theme-independent, so both themes resolve the
			// plain name "button_icon_delete".
			sb.setLength(0);
			sb.append("button_icon_delete");
			break;
		case button_icon_move:
				// Unlike button_icon_delete just above, this name keeps the theme prefix, for
				// example "light_button_icon_move".
				sb.append("button_icon_move");
				break;
			case icon_cancel:
				// This resolves the same themed "icon_exit" name as the icon_exit key, so both
				// keys return the same id.
				sb.append("icon_exit");
				break;
		case MQAIcon:
			// This builds a themed "mqa_logo" name, for example "dark_mqa_logo".
			sb.append("mqa_logo");
			break;
		case HiResIcon:
			// This is theme-independent: the prefix is cleared, so both themes resolve
			// "hi_res_audio".
			sb.setLength(0);
			sb.append("hi_res_audio");
			break;
		case input_analog_balanced:
			sb.append("input_analog_balanced");
			break;
		case input_analog_rca_disabled: //disabled analog rca icon
			sb.append("input_analog_rca_disabled");
			break;
			case input_analog_rca: //ordinary analog rca icon
				sb.append("input_analog_rca");
				break;
		case input_digital_aes:
			sb.append("input_digital_aes");
			break;
		case input_digital_bnc:
			sb.append("input_digital_bnc");
			break;
		case input_digital_hdmi1:
			// Each HDMI number has its own themed drawable, for example "dark_input_digital_hdmi1"
			// for this key.
			sb.append("input_digital_hdmi1");
			break;
		case input_digital_hdmi2:
			sb.append("input_digital_hdmi2");
			break;
		case input_digital_hdmi3:
			sb.append("input_digital_hdmi3");
			break;
		case input_digital_hdmi4:
			sb.append("input_digital_hdmi4");
			break;
		case input_digital_optical:
			sb.append("input_digital_optical");
			break;
                case input_digital_rca:
                        sb.append("input_digital_rca");
                        break;
		case input_digital_usb:
			sb.append("input_digital_usb");
			break;
		case input_hdmi_arc:
			sb.append("input_hdmi_arc");
			break;
		}
		// The name is resolved as a drawable in the main window's package, and getIdentifier
		// returns 0 when it is not found.
		int resourceId = MainWindowController.mainWindow.getResources().getIdentifier(sb.toString(), "drawable", MainWindowController.mainWindow.getPackageName());
		
		return resourceId;
	}

	/**
	 * Returns a two-element offset array for the text-shadow color keys listed below, and null for
	 * every other ColorKey. The first element is 0 and the second flips sign with the theme.
	 */
	public static int[] getShadowOffsets(ColorKey colorKey) {
		// The theme is read the same way as in the other methods, so an unset preference counts as
		// light.
		int themeSelection = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4006), 0);
		switch(colorKey) {
		case AlbumViewAlbumLabelShadowColor:
		case AlbumViewOtherLabelShadowColor:
		case AlertDialogFontShadowColor:
		case AllSongCellFontFontShadowColor:
		case AllSongHeaderFontShadowColor:
		case ArtDisplayViewBannerFontShadowColor:
		case BrowseFilterLabelFontShadowColor:
		case MainWindowAlbumLabelFontShadowColor:
		case MainWindowArtistLabelFontShadowColor:
		case MainWindowCodecLabelFontShadowColor:
		case MainWindowSongLabelFontShadowColor:
		case MediaLoadingFontShadowColor:
		case QueueViewAlbumTitleShadowColor:
		case QueueViewIndexShadowColor:
		case QueueViewTimeShadowColor:
		case QueueViewTitleShadowColor:
		case SettingCellTextFontShadowColor:
		case SettingSectionTitleFontShadowColor:
			// Example: in the dark theme any listed key returns {0, -1}. A new array is built on
			// every call, so a caller that changes it does not affect later results.
			if(themeSelection == 0)
				return new int[] { 0, 1 };
			else
				return new int[] { 0, -1 };
		// Any key not listed lands here and returns null, including ArtWorkShadowColor and all
		// non-shadow colors. Callers must check for null before reading an element.
		default:
			return null;
		}
	}

}
