/*
 * Shared base for TIDAL browse providers. It holds the abstract operations a provider implements,
 * the sort-order enums with their wire strings, the item and result types, and static helpers.
 * getProvider chooses between TidalService and TidalService2 from the controller's state.
 * getStoredOrder and appendOrderParams read sort choices for users/ paths from the
 * "DeviceSettingTag" preferences, fall back to DATE and then to orderDirectionDefaults, and
 * appendOrderParams turns them into order and orderDirection query parameters. MediaItem.toDidl
 * builds a DIDL-Lite document for a track.
 */
package app.browse;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvenia.LuminController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.theme.HttpRequester;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;

/**
 * Abstract base class for all TIDAL data-source implementations.
 * Provides the common interface for browsing, paging, ordering,
 * playlist management and stream resolution.
 */
public abstract class TidalProvider extends HttpRequester {
    /**
     * Read and cleared by getProvider. It selects TidalService2 only while it equals the current
     * Tidal token.
     */
    public static String cachedToken = null;

    /**
     * Taken from getClass per instance, so an object of a subclass gets the subclass name.
     */
    private final String TAG = getClass().getName();

    // -----------------------------------------------------------------------
    // Enums
    // -----------------------------------------------------------------------

    public enum PlaylistOrder {
        /**
         * Orders for a user's own playlists; orderDirectionDefaults gives DATE descending and NAME
         * ascending.
         */
        TIDAL_PLAYLISTS_ORDER_DATE("DATE"),
        TIDAL_PLAYLISTS_ORDER_NAME("NAME");

        /**
         * getValue and toString both return this string, which is the form sent as the order query
         * parameter and stored in preferences.
         */
        public String value;

        PlaylistOrder(String value) {
            this.value = value;
        }

        /**
         * The match ignores case, so "date" and "DATE" both map to the DATE entry. A null or
         * unknown value returns null, which callers use to apply their own default.
         */
        public static PlaylistOrder fromValue(String value) {
            // A linear scan. equalsIgnoreCase returns false for a null argument, so null runs
            // through every constant and reaches the null return.
            PlaylistOrder[] values = PlaylistOrder.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                PlaylistOrder playlistOrder = values[index];
                if (playlistOrder.getValue().equalsIgnoreCase(value)) {
                    return playlistOrder;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            // The wire value replaces the constant name, so formatting a constant gives DATE
            // instead of TIDAL_PLAYLISTS_ORDER_DATE.
            return getValue();
        }
    }

    public enum FavoritePlaylistOrder {
        /**
         * Same strings as PlaylistOrder but a separate type, so the Object-keyed maps hold
         * separate entries for favorite playlists and own playlists.
         */
        TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE("DATE"),
        TIDAL_FAVORITES_PLAYLISTS_ORDER_NAME("NAME");

        public String value;

        FavoritePlaylistOrder(String value) {
            this.value = value;
        }

        /**
         * Ignores case. Returns null for null or unmatched input, so callers can substitute DATE.
         */
        public static FavoritePlaylistOrder fromValue(String value) {
            // Same scan as PlaylistOrder.fromValue; a stored "NAME" from either list maps to this
            // enum's own constant.
            FavoritePlaylistOrder[] values = FavoritePlaylistOrder.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                FavoritePlaylistOrder favoritePlaylistOrder = values[index];
                if (favoritePlaylistOrder.getValue().equalsIgnoreCase(value)) {
                    return favoritePlaylistOrder;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public enum FavoriteArtistOrder {
        /**
         * Only DATE and NAME; a stored "ARTIST" here returns null, and getStoredOrder then uses
         * DATE.
         */
        TIDAL_FAVORITES_ARTISTS_ORDER_DATE("DATE"),
        TIDAL_FAVORITES_ARTISTS_ORDER_NAME("NAME");

        public String value;

        FavoriteArtistOrder(String value) {
            this.value = value;
        }

        /**
         * Ignores case. Returns null for null or unmatched input.
         */
        public static FavoriteArtistOrder fromValue(String value) {
            // Same case-insensitive scan over the two constants.
            FavoriteArtistOrder[] values = FavoriteArtistOrder.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                FavoriteArtistOrder favoriteArtistOrder = values[index];
                if (favoriteArtistOrder.getValue().equalsIgnoreCase(value)) {
                    return favoriteArtistOrder;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public enum FavoriteAlbumOrder {
        /**
         * Four album orders. The RELEASE_DATE string contains an underscore and must match the
         * stored value exactly apart from case.
         */
        TIDAL_FAVORITES_ALBUMS_ORDER_DATE("DATE"),
        TIDAL_FAVORITES_ALBUMS_ORDER_NAME("NAME"),
        TIDAL_FAVORITES_ALBUMS_ORDER_ARTIST("ARTIST"),
        TIDAL_FAVORITES_ALBUMS_ORDER_RELEASE_DATE("RELEASE_DATE");

        public String value;

        FavoriteAlbumOrder(String value) {
            this.value = value;
        }

        /**
         * Ignores case. Returns null for null or unmatched input, including values valid in other
         * order enums such as "LENGTH".
         */
        public static FavoriteAlbumOrder fromValue(String value) {
            // Same scan, now over four constants.
            FavoriteAlbumOrder[] values = FavoriteAlbumOrder.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                FavoriteAlbumOrder favoriteAlbumOrder = values[index];
                if (favoriteAlbumOrder.getValue().equalsIgnoreCase(value)) {
                    return favoriteAlbumOrder;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public enum MediaKind {
        /**
         * Browse kinds, printed through toString as their labels. The Album, Artist, User, Mood,
         * Genre, Category and Playlist labels equal the coverType strings that buildImageUrl
         * compares, while Mixes, Tracklist and Track fall to its 320x320 default.
         */
        kTidalAlbum("Album"),
        kTidalArtist("Artist"),
        kTidalUser("User"),
        kTidalMixes("Mixes"),
        kTidalMood("Mood"),
        kTidalGenre("Genre"),
        kTidalCategory("Category"),
        kTidalPlaylist("Playlist"),
        kTidalTrackList("Tracklist"),
        kTidalTrack("Track");

        /**
         * Final, unlike the value fields of the order enums.
         */
        public final String label;

        MediaKind(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum OrderDirection {
        /**
         * The direction sent as orderDirection. It is shared by every order enum, and each order's
         * default is in orderDirectionDefaults.
         */
        TIDAL_FAVORITES_ORDER_ASC("ASC"),
        TIDAL_FAVORITES_ORDER_DESC("DESC");

        public String value;

        OrderDirection(String value) {
            this.value = value;
        }

        /**
         * Accepts "asc" or "desc" in any case. Anything else, including null, returns null, so the
         * caller falls back to the per-order default.
         */
        public static OrderDirection fromValue(String value) {
            // Same scan; "Asc" and "ASC" both give the ASC constant.
            OrderDirection[] values = OrderDirection.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                OrderDirection orderDirection = values[index];
                if (orderDirection.getValue().equalsIgnoreCase(value)) {
                    return orderDirection;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    public enum TrackOrder {
        /**
         * Five favorite-track orders. LENGTH defaults to descending, and tabTypes and tabIcons
         * give it the year tab and icon.
         */
        TIDAL_FAVORITES_TRACKS_ORDER_DATE("DATE"),
        TIDAL_FAVORITES_TRACKS_ORDER_NAME("NAME"),
        TIDAL_FAVORITES_TRACKS_ORDER_ALBUM("ALBUM"),
        TIDAL_FAVORITES_TRACKS_ORDER_ARTIST("ARTIST"),
        TIDAL_FAVORITES_TRACKS_ORDER_LENGTH("LENGTH");

        public String value;

        TrackOrder(String value) {
            this.value = value;
        }

        /**
         * Ignores case. Returns null for null or unmatched input.
         */
        public static TrackOrder fromValue(String value) {
            // Same scan over five constants; "length" maps to the LENGTH constant.
            TrackOrder[] values = TrackOrder.values();
            int length = values.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    return null;
                }
                TrackOrder trackOrder = values[index];
                if (trackOrder.getValue().equalsIgnoreCase(value)) {
                    return trackOrder;
                }
                index++;
            }
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    // -----------------------------------------------------------------------
    // Data classes
    // -----------------------------------------------------------------------

    public static class MediaResource {
        /**
         * Left null unless a provider sets it.
         */
        public String url;
    }

    public static class AlbumInfo {
        public String title;
        /**
         * Passed to buildImageUrl as the id path, so it holds a dashed image id rather than a full
         * URL, as toDidl shows.
         */
        public String artUrl;
        public String albumId;
    }

    public static class ArtistRef {
        public String name;
    }

    /**
     * One browse entry. toDidl reads type, itemId, title, date, artists, album, trackNumber,
     * durationSeconds, resolution and trackId.
     */
    public static class MediaItem {
        public String type;
        public String title;
        public String description;
        public boolean playable;
        public String itemId;
        public String trackId;
        public String imageUrl;
        /**
         * Whole seconds, written by toDidl as h:mm:ss.000.
         */
        public int durationSeconds;
        public int trackNumber;
        /**
         * Defaults to empty so toDidl leaves out the resolution attribute unless one is set.
         */
        public String resolution = "";
        /**
         * Starts empty rather than null; toDidl walks it without a null check, so setting it to
         * null makes toDidl throw.
         */
        public ArrayList<ArtistRef> artists = new ArrayList<>();
        /**
         * Starts as an empty AlbumInfo, and toDidl still checks for null before reading it.
         */
        public AlbumInfo album = new AlbumInfo();
        /**
         * Starts null, unlike the other collections here.
         */
        public HashMap<String, MediaResource> resources;
        public String date;

        /**
         * Escapes only < and >; ampersands are escaped by the final pass in toDidl, which leaves
         * the &lt; and &gt; made here alone.
         */
        static String escapeXml(String text) {
            if (text == null) {
                return null;
            }
            return text.replace("<", "&lt;").replace(">", "&gt;");
        }

        public String toDidl() {
            String result = "";
            // Only items whose type is "track", in any case, produce DIDL. Everything else,
            // including a null type, yields an empty string.
            if (type == null || !type.equalsIgnoreCase("track")) {
                return result;
            }
            int seconds;
            int minutes;
            int hours;
            StringBuilder didlBuilder = new StringBuilder();
            didlBuilder.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:xbmc=\"urn:schemas-xbmc-org:metadata-1-0/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
            // The item element gets an empty id when itemId is empty. Title, date, album title,
            // art, track number and resolution are omitted when empty or not positive.
            if (itemId != null && itemId.length() > 0) {
                didlBuilder.append(String.format("<item id=\"%s\"  parentID=\"\" restricted=\"1\">", itemId));
            } else {
                didlBuilder.append("<item id=\"\"  parentID=\"\" restricted=\"1\">");
            }
            if (title != null && title.length() > 0) {
                didlBuilder.append(String.format("<dc:title>%s</dc:title>", escapeXml(title)));
            }
            // The creator is always written as "Unknown". Artists go in the separate upnp:artist
            // elements below.
            didlBuilder.append("<dc:creator>Unknown</dc:creator>");
            if (date != null && date.length() > 0) {
                didlBuilder.append(String.format("<dc:date>%s</dc:date>", date));
            }
            Iterator<ArtistRef> it = artists.iterator();
            while (it.hasNext()) {
                ArtistRef next = it.next();
                // One element per artist, in list order. A null name prints as "null", because
                // escapeXml returns null and %s prints it that way.
                didlBuilder.append(String.format("<upnp:artist>%s</upnp:artist>", escapeXml(next.name)));
            }
            if (album != null) {
                if (!TextUtils.isEmpty(album.title)) {
                    didlBuilder.append(String.format("<upnp:album>%s</upnp:album>", escapeXml(album.title)));
                }
                if (!TextUtils.isEmpty(album.artUrl)) {
                    // Size index 4 falls to the default case, the largest album image, 1280x1280.
                    String imageUrl = TidalProvider.buildImageUrl(album.artUrl, "Album", 4);
                    didlBuilder.append(String.format("<upnp:albumArtURI>%s</upnp:albumArtURI>", imageUrl));
                }
            }
            if (trackNumber > 0) {
                didlBuilder.append(String.format("<upnp:originalTrackNumber>%d</upnp:originalTrackNumber>", Integer.valueOf(trackNumber)));
            }
            if (durationSeconds > 0) {
                // Splits the duration for the h:mm:ss field. Example: 3725 seconds gives
                // 1:02:05.000. Zero or negative durations are written as 0:00:00.000.
                hours = durationSeconds / 3600;
                minutes = (durationSeconds % 3600) / 60;
                seconds = durationSeconds % 60;
            } else {
                hours = 0;
                minutes = 0;
                seconds = 0;
            }
            // The res start tag stays open so the optional resolution attribute can come before
            // protocolInfo closes it.
            didlBuilder.append(String.format("<res duration=\"%d:%02d:%02d.000\"", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)));
            if (resolution != null && resolution.length() > 0) {
                didlBuilder.append(String.format(" resolution=\"%s\"", resolution));
            }
            // The & between the track URL's query parameters is escaped by the final pass; a null
            // trackId prints as "null".
            didlBuilder.append(String.format(" protocolInfo=\":::\">tidal://track?version=1&trackId=%s</res>", trackId));
            didlBuilder.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>");

            // Escapes each & that does not already start &amp;, &lt; or &gt;. Example: "Rock &
            // Roll" becomes "Rock &amp; Roll", and an existing &amp; is left as it is.
            return didlBuilder.toString().replaceAll("&(?!amp;|lt;|gt;)", "&amp;");
        }
    }

    public static class ResultList {
        /**
         * Not set by clear, unlike offset and cursor.
         */
        public int total;
        public int offset = 0;
        public int count = 0;
        /**
         * Starts empty, and clear sets it back to empty rather than null.
         */
        public String cursor = "";
        /**
         * Starts empty and never null, so getItem can check its size directly.
         */
        public ArrayList<MediaItem> items = new ArrayList<>();

        /**
         * Resets items, offset and cursor only. total and count keep their previous values until
         * the next load sets them.
         */
        public void clear() {
            // The list is emptied in place, so a caller holding a reference to items sees it
            // become empty.
            this.items.clear();
            this.offset = 0;
            this.cursor = "";
        }

        /**
         * Returns null for any out-of-range index instead of throwing, so an empty list is safe to
         * probe.
         */
        public MediaItem getItem(int index) {
            if (index < 0 || index >= this.items.size()) {
                return null;
            }
            return this.items.get(index);
        }
    }

    // -----------------------------------------------------------------------
    // Callback interface
    // -----------------------------------------------------------------------

    public interface ResultCallback {
        void onResult(String path, ResultList results);
    }

    // -----------------------------------------------------------------------
    // Order defaults maps
    // -----------------------------------------------------------------------

    public final Map<Object, OrderDirection> orderDirectionDefaults = new HashMap<Object, OrderDirection>() {
        {
            // The keys are constants of five enum types, so the map is typed by Object. Date,
            // RELEASE_DATE and LENGTH orders default to DESC, and name, artist and album orders
            // default to ASC. The double-brace initializer builds an anonymous HashMap subclass
            // for each provider instance.
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_NAME, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_ARTIST, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_RELEASE_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_NAME, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_NAME, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_NAME, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ALBUM, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ARTIST, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_LENGTH, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            // Own playlists follow the favorite-playlist defaults: DATE descending, NAME
            // ascending.
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE, OrderDirection.TIDAL_FAVORITES_ORDER_DESC);
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_NAME, OrderDirection.TIDAL_FAVORITES_ORDER_ASC);
        }
    };

    // Tab shown for each sort order
    public final Map<Object, ThemeResolver.ViewDrawableKey> tabTypes = new HashMap<Object, ThemeResolver.ViewDrawableKey>() {
        {
            // Pairs each of the fifteen order constants with a tab drawable key; tabIcons below
            // lists the same fifteen keys.
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE, ThemeResolver.ViewDrawableKey.TabLastAdd);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_NAME, ThemeResolver.ViewDrawableKey.TabAlbum);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_ARTIST, ThemeResolver.ViewDrawableKey.TabArtist);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_RELEASE_DATE, ThemeResolver.ViewDrawableKey.TabYear);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE, ThemeResolver.ViewDrawableKey.TabLastAdd);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_NAME, ThemeResolver.ViewDrawableKey.TabArtist);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE, ThemeResolver.ViewDrawableKey.TabLastAdd);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_NAME, ThemeResolver.ViewDrawableKey.TabSong);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE, ThemeResolver.ViewDrawableKey.TabLastAdd);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_NAME, ThemeResolver.ViewDrawableKey.TabSong);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ALBUM, ThemeResolver.ViewDrawableKey.TabAlbum);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ARTIST, ThemeResolver.ViewDrawableKey.TabArtist);
            // LENGTH has no tab of its own and uses the year tab, as RELEASE_DATE does.
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_LENGTH, ThemeResolver.ViewDrawableKey.TabYear);
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE, ThemeResolver.ViewDrawableKey.TabLastAdd);
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_NAME, ThemeResolver.ViewDrawableKey.TabSong);
        }
    };

    // Tab icon shown for each sort order
    public final Map<Object, ThemeResolver.IconDrawableKey> tabIcons = new HashMap<Object, ThemeResolver.IconDrawableKey>() {
        {
            // Same keys as tabTypes, with the icon that matches each tab.
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE, ThemeResolver.IconDrawableKey.tab_icon_latest_added);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_NAME, ThemeResolver.IconDrawableKey.tab_icon_album);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_ARTIST, ThemeResolver.IconDrawableKey.tab_icon_artist);
            put(FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_RELEASE_DATE, ThemeResolver.IconDrawableKey.tab_icon_year);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE, ThemeResolver.IconDrawableKey.tab_icon_latest_added);
            put(FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_NAME, ThemeResolver.IconDrawableKey.tab_icon_artist);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE, ThemeResolver.IconDrawableKey.tab_icon_latest_added);
            put(FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_NAME, ThemeResolver.IconDrawableKey.tab_icon_song);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE, ThemeResolver.IconDrawableKey.tab_icon_latest_added);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_NAME, ThemeResolver.IconDrawableKey.tab_icon_song);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ALBUM, ThemeResolver.IconDrawableKey.tab_icon_album);
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_ARTIST, ThemeResolver.IconDrawableKey.tab_icon_artist);
            // LENGTH shows the year icon, matching its tab in tabTypes.
            put(TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_LENGTH, ThemeResolver.IconDrawableKey.tab_icon_year);
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE, ThemeResolver.IconDrawableKey.tab_icon_latest_added);
            put(PlaylistOrder.TIDAL_PLAYLISTS_ORDER_NAME, ThemeResolver.IconDrawableKey.tab_icon_song);
        }
    };

    // -----------------------------------------------------------------------
    // Abstract methods
    // -----------------------------------------------------------------------

    public abstract int getCount();

    /**
     * Providers returned by getProvider implement these operations; no code in this class calls
     * any of them.
     */
    public abstract void fetchItems(ResultCallback callback);

    public abstract boolean loadRange(String path, int fromOffset, int toEndOffset);

    public abstract String[] collectTrackUrls(String path);

    public abstract boolean isOwnPlaylist(String playlistId);

    public abstract boolean isPlaylist(String path);

    public abstract void play(MediaItem item);

    public abstract void queueItem(MediaItem item);

    public abstract void clearPlaylist(String playlistId);

    public abstract void removeItems(int[] indices, String playlistId);

    public abstract void addToPlaylist(String[] trackIds, String playlistId);

    public abstract void addTrack(MediaItem item);

    public abstract String findCoverUrl(String itemId);

    public abstract void refresh();

    public abstract boolean isPlayable(MediaItem item);

    public abstract boolean isFolder(String path);

    public abstract boolean matchesKind(String path, MediaKind mediaKind);

    public abstract MediaKind getMediaKind(String path);

    public abstract boolean isFavoritePath(String path);

    public abstract void updatePlaylist(String playlistId, String title, String description);

    public abstract MediaItem getItem(String parentId, String path, String itemType);

    public abstract String createPlaylist(String title, String description);

    public abstract String findPlaylistId(String title);

    public abstract String getRootId();

    public abstract void logout();

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    public static String stripTrailingSlash(String url) {
        // Removes only one trailing slash, so "a//" becomes "a/". A null url throws.
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String buildImageUrl(String uuidPath, String coverType, int sizeIndex) {
        if (uuidPath == null || uuidPath.length() == 0) {
            return null;
        }
        // Each '-' in the id becomes a path separator, e.g. "ab-cd" gives ".../images/ab/cd/". A
        // null or empty id returns null before this point. coverType must not be null.
        String base = "https://resources.tidal.com/images/" + uuidPath.replace('-', '/');
        // The coverType strings equal the MediaKind labels "Playlist", "Album", "Artist", "User",
        // "Mood", "Genre" and "Category". Size indexes 1 to 3 pick smaller images, and any other
        // value, 0 and negatives included, picks the largest.
        if (coverType.equals("Playlist")) {
            // Example: id "ab-cd" with Playlist and index 2 gives a URL ending in
            // ab/cd/320x214.jpg.
            switch (sizeIndex) {
                case 1:
                    return base + "/160x107.jpg";
                case 2:
                    return base + "/320x214.jpg";
                case 3:
                    return base + "/640x428.jpg";
                default:
                    return base + "/1080x720.jpg";
            }
        } else if (coverType.equals("Album")) {
            // Example: index 1 gives the smallest album size, 80x80, and index 4, as toDidl passes
            // it, gives 1280x1280.
            switch (sizeIndex) {
                case 1:
                    return base + "/80x80.jpg";
                case 2:
                    return base + "/320x320.jpg";
                case 3:
                    return base + "/640x640.jpg";
                default:
                    return base + "/1280x1280.jpg";
            }
        } else if (coverType.equals("Artist")) {
            switch (sizeIndex) {
                case 1:
                    return base + "/160x160.jpg";
                case 2:
                    return base + "/320x320.jpg";
                case 3:
                    return base + "/640x428.jpg";
                default:
                    return base + "/750x750.jpg";
            }
        } else if (coverType.equals("User")) {
            // User has three sizes: index 3 and every other index give 600x600.
            if (sizeIndex == 1) {
                return base + "/100x100.jpg";
            }
            if (sizeIndex == 2) {
                return base + "/210x210.jpg";
            }
            return base + "/600x600.jpg";
        } else {
            // Mood has only two sizes: indexes 1 and 2 give 320x320, anything else gives 684x684.
            if (coverType.equals("Mood")) {
                return (sizeIndex == 1 || sizeIndex == 2) ? base + "/320x320.jpg" : base + "/684x684.jpg";
            }
            if (coverType.equals("Genre")) {
                // Indexes 1 and 2 return the same 320x320 image.
                switch (sizeIndex) {
                    case 1:
                        return base + "/320x320.jpg";
                    case 2:
                        return base + "/320x320.jpg";
                    case 3:
                        return base + "/640x426.jpg";
                    default:
                        return base + "/1600x800.jpg";
                }
            } else if (coverType.equals("Category")) {
                // Category ignores sizeIndex and always gives 140x140.
                return base + "/140x140.jpg";
            } else {
                // Any other coverType, such as the Mixes, Tracklist or Track labels, gets 320x320
                // whatever the size.
                return base + "/320x320.jpg";
            }
        }
    }

    // -----------------------------------------------------------------------
    // TidalProvider factory
    // -----------------------------------------------------------------------

    public static TidalProvider getProvider() {
        // TidalService2 is used only when the reported version is above 14. Otherwise TidalService
        // is always returned.
        if (LuminController.getInstance().getMagicAudioVersion() > 14) {
            // When the controller reports OAuth use, TidalService2 is returned without looking at
            // cachedToken.
            if (LuminController.getInstance().isUsingTidalOAuth()) {
                return TidalService2.getInstance();
            }
            // cachedToken is compared with the current Tidal token. On a mismatch it is cleared,
            // so later calls skip this check until it is set again.
            if (cachedToken != null) {
                String currentToken = LuminController.getInstance().getTidalToken();
                // Called on cachedToken, which is known not to be null here, so a null current
                // token counts as a mismatch.
                if (cachedToken.equals(currentToken)) {
                    return TidalService2.getInstance();
                }
                cachedToken = null;
                return TidalService.getInstance();
            }
            return TidalService.getInstance();
        }
        return TidalService.getInstance();
    }

    // -----------------------------------------------------------------------
    // Persisted order helpers (shared across implementations)
    // -----------------------------------------------------------------------

    public Object getStoredOrder(String str) {
        // Returns a constant of whichever order enum matches the path, so callers must check its
        // type. The same constant is a key in tabTypes, tabIcons and orderDirectionDefaults.
        String strippedUrl = null;
        // Only paths starting with "users/" or "/users/", in any case, have a stored order. Any
        // other path, including null, returns null.
        if (str != null && (str.toLowerCase().startsWith("users/") || str.toLowerCase().startsWith("/users/"))) {
            String saveUrl = str;
            int queryIndex = saveUrl.lastIndexOf("?");
            // Cuts from the last '?', and only when it is not the first character. Only one
            // trailing slash is removed after that.
            if (queryIndex >= 1) {
                // Example: "/users/7/favorites/tracks/?limit=10" loses "?limit=10" here and the
                // trailing slash just below, leaving "/users/7/favorites/tracks".
                saveUrl = saveUrl.substring(0, queryIndex);
            }
            if (saveUrl.endsWith("/")) {
                saveUrl = saveUrl.substring(0, saveUrl.length() - 1);
            }
            strippedUrl = saveUrl;
            // Reads the same "DeviceSettingTag" preferences that appendOrderParams uses, so both
            // methods see the same stored order.
            SharedPreferences deviceSettings = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            // The suffix tests go from the most specific to the least, because
            // "/favorites/playlists" also ends with "/playlists" and must be caught first.
            if (strippedUrl.toLowerCase().endsWith("/favorites/albums")) {
                // The preference key is the path suffix, not the full path, so one setting applies
                // to every user id. An unknown or missing stored value falls back to DATE.
                FavoriteAlbumOrder result = FavoriteAlbumOrder.fromValue(deviceSettings.getString("/favorites/albums", null));
                return result != null ? result : FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE;
            } else if (strippedUrl.toLowerCase().endsWith("/favorites/artists")) {
                FavoriteArtistOrder result2 = FavoriteArtistOrder.fromValue(deviceSettings.getString("/favorites/artists", null));
                return result2 != null ? result2 : FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE;
            } else if (strippedUrl.toLowerCase().endsWith("/favorites/playlists")) {
                FavoritePlaylistOrder result3 = FavoritePlaylistOrder.fromValue(deviceSettings.getString("/favorites/playlists", null));
                return result3 != null ? result3 : FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE;
            } else if (strippedUrl.toLowerCase().endsWith("/favorites/tracks")) {
                TrackOrder result4 = TrackOrder.fromValue(deviceSettings.getString("/favorites/tracks", null));
                return result4 != null ? result4 : TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE;
            } else if (strippedUrl.toLowerCase().endsWith("/playlists")) {
                PlaylistOrder result5 = PlaylistOrder.fromValue(deviceSettings.getString("/playlists", null));
                return result5 != null ? result5 : PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE;
            } else {
                // A users path with no known list suffix has no sort order.
                return null;
            }
        }
        return null;
    }

    /**
     * Handles the same users/ lists that getStoredOrder recognizes. A null path, a path outside
     * users/, or a users path with no known suffix is returned unchanged.
     */
    public String appendOrderParams(String str) {
        String strippedStr = null;
        if (str != null && (str.toLowerCase().startsWith("users/") || str.toLowerCase().startsWith("/users/"))) {
            strippedStr = str;
            int queryIndex = strippedStr.lastIndexOf("?");
            // A '?' at index 0 is not treated as a query start. The same test later picks '&' over
            // '?', so both uses must agree.
            if (queryIndex >= 1) {
                strippedStr = strippedStr.substring(0, queryIndex);
            }
            if (strippedStr.endsWith("/")) {
                strippedStr = strippedStr.substring(0, strippedStr.length() - 1);
            }
            // Order and direction are stored under separate keys: the path suffix, and the same
            // suffix with an "OrderDirection:" prefix.
            SharedPreferences deviceSettings = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            String separator = "?";
            // The branches follow getStoredOrder's order, so both methods match a given path to
            // the same list and key.
            if (strippedStr.toLowerCase().endsWith("/favorites/albums")) {
                FavoriteAlbumOrder result = FavoriteAlbumOrder.fromValue(deviceSettings.getString("/favorites/albums", null));
                if (result == null) {
                    result = FavoriteAlbumOrder.TIDAL_FAVORITES_ALBUMS_ORDER_DATE;
                }
                // The direction falls back in three steps: the stored value, then the default for
                // the chosen order, then ASC. The defaults map covers every order value, so ASC is
                // reached only if an entry is removed from it.
                OrderDirection result2 = OrderDirection.fromValue(deviceSettings.getString("OrderDirection:/favorites/albums", null));
                if (result2 == null) {
                    result2 = orderDirectionDefaults.get(result);
                    if (result2 == null) {
                        result2 = OrderDirection.TIDAL_FAVORITES_ORDER_ASC;
                    }
                }
                if (queryIndex >= 1) {
                    separator = "&";
                }
                // Appends to the caller's original string, not the stripped one, so any query and
                // trailing slash are kept. Example: "users/5/favorites/albums" with nothing stored
                // becomes "users/5/favorites/albums?order=DATE&orderDirection=DESC". With an
                // existing "?limit=50" the separator is '&' instead.
                return String.format("%s%sorder=%s&orderDirection=%s", new Object[]{str, separator, result.getValue(), result2.getValue()});
            } else if (strippedStr.toLowerCase().endsWith("/favorites/artists")) {
                // Same three-step fallback as the albums branch; with nothing stored, artists get
                // DATE with DESC.
                FavoriteArtistOrder result3 = FavoriteArtistOrder.fromValue(deviceSettings.getString("/favorites/artists", null));
                if (result3 == null) {
                    result3 = FavoriteArtistOrder.TIDAL_FAVORITES_ARTISTS_ORDER_DATE;
                }
                OrderDirection result4 = OrderDirection.fromValue(deviceSettings.getString("OrderDirection:/favorites/artists", null));
                if (result4 == null) {
                    result4 = orderDirectionDefaults.get(result3);
                    if (result4 == null) {
                        result4 = OrderDirection.TIDAL_FAVORITES_ORDER_ASC;
                    }
                }
                if (queryIndex >= 1) {
                    separator = "&";
                }
                return String.format("%s%sorder=%s&orderDirection=%s", new Object[]{str, separator, result3.getValue(), result4.getValue()});
            } else if (strippedStr.toLowerCase().endsWith("/favorites/playlists")) {
                // Example: a stored "name" and no stored direction give
                // order=NAME&orderDirection=ASC.
                FavoritePlaylistOrder result5 = FavoritePlaylistOrder.fromValue(deviceSettings.getString("/favorites/playlists", null));
                if (result5 == null) {
                    result5 = FavoritePlaylistOrder.TIDAL_FAVORITES_PLAYLISTS_ORDER_DATE;
                }
                OrderDirection result6 = OrderDirection.fromValue(deviceSettings.getString("OrderDirection:/favorites/playlists", null));
                if (result6 == null) {
                    result6 = orderDirectionDefaults.get(result5);
                    if (result6 == null) {
                        result6 = OrderDirection.TIDAL_FAVORITES_ORDER_ASC;
                    }
                }
                if (queryIndex >= 1) {
                    separator = "&";
                }
                return String.format("%s%sorder=%s&orderDirection=%s", new Object[]{str, separator, result5.getValue(), result6.getValue()});
            } else if (strippedStr.toLowerCase().endsWith("/favorites/tracks")) {
                // A stored direction overrides the default: LENGTH with a stored "asc" sends ASC,
                // not DESC.
                TrackOrder result7 = TrackOrder.fromValue(deviceSettings.getString("/favorites/tracks", null));
                if (result7 == null) {
                    result7 = TrackOrder.TIDAL_FAVORITES_TRACKS_ORDER_DATE;
                }
                OrderDirection result8 = OrderDirection.fromValue(deviceSettings.getString("OrderDirection:/favorites/tracks", null));
                if (result8 == null) {
                    result8 = orderDirectionDefaults.get(result7);
                    if (result8 == null) {
                        result8 = OrderDirection.TIDAL_FAVORITES_ORDER_ASC;
                    }
                }
                if (queryIndex >= 1) {
                    separator = "&";
                }
                return String.format("%s%sorder=%s&orderDirection=%s", new Object[]{str, separator, result7.getValue(), result8.getValue()});
            } else if (strippedStr.toLowerCase().endsWith("/playlists")) {
                // Own playlists keep their settings under "/playlists", apart from the favorite
                // playlists under "/favorites/playlists".
                PlaylistOrder result9 = PlaylistOrder.fromValue(deviceSettings.getString("/playlists", null));
                if (result9 == null) {
                    result9 = PlaylistOrder.TIDAL_PLAYLISTS_ORDER_DATE;
                }
                OrderDirection result10 = OrderDirection.fromValue(deviceSettings.getString("OrderDirection:/playlists", null));
                if (result10 == null) {
                    result10 = orderDirectionDefaults.get(result9);
                    if (result10 == null) {
                        result10 = OrderDirection.TIDAL_FAVORITES_ORDER_ASC;
                    }
                }
                if (queryIndex >= 1) {
                    separator = "&";
                }
                return String.format("%s%sorder=%s&orderDirection=%s", new Object[]{str, separator, result9.getValue(), result10.getValue()});
            }
        }
        // Every path that matched no branch comes back as given, with no order parameters.
        return str;
    }
}
