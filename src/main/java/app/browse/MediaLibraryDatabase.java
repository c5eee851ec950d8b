/*
 * Serves a music library in two ways: browse tables are read from a read-only SQLite file, and
 * live search results are paged in from a media server through LuminController on background
 * threads. reopen opens the file named by dbFileName under FileUtils.rootDir, caches its version
 * and album count in static fields, and clears the search cache, so setDbFileName and reopen must
 * run before any database method returns real data. Each query*SortFiltered method runs one
 * grouped query and, for most sorts, a second summary query, then packs the results into a
 * BrowseRows of string rows, section rows, headers and header-to-row indices. loadItems and search
 * share one result list and one currentQuery token: a new query clears the list, and older threads
 * stop when they see the token change. One shared instance lives in the static instance field,
 * made by getInstance and dropped by reset.
 */
package app.browse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.image.FileUtils;
import app.settings.SettingsListAdapter;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import streamplayer.controller.MainWindowController;

public class MediaLibraryDatabase extends SQLiteOpenHelper {
    /**
     * The shared instance: getInstance creates it on first use and reset closes it and sets it
     * back to null.
     */
    public static MediaLibraryDatabase instance = null;
    /**
     * Twenty-eight section labels, in this order: "!" for printable ASCII that is not a letter,
     * "A" to "Z", and the full-width "＃" for everything else. getSectionLabel returns only these
     * strings (or null), so indexOf on this list gives the header slot for a name.
     */
    public final List<String> sectionLabels = Arrays.asList(
            "!", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "＃");
    /**
     * The query whose results mediaItems holds, or null when nothing is cached. Background fetch
     * threads compare it against their own query before each append and exit once it has changed.
     */
    public String currentQuery = null;
    /**
     * Results gathered for currentQuery. The list also serves as the lock that guards currentQuery
     * and the list together.
     */
    public ArrayList<MediaObject> mediaItems = new ArrayList<>();
    /**
     * Receives every fetched page and every replay of cached results; null means no callbacks are
     * made.
     */
    public ResultListener listener;
    /**
     * Highest VERSION_COUNT, cached by reopen; -1 after reset or when no database is open.
     */
    public static int version;
    /**
     * Album count cached by reopen from countAlbums; -1 after reset, and 0 after a reopen with no
     * usable database.
     */
    public static int albumCount;
    /**
     * File name, relative to FileUtils.rootDir, that canOpenDatabase and reopen open. It is empty
     * after reset.
     */
    public static String dbFileName;
    /**
     * Read-only handle opened by reopen, or null before that. The single-row and count queries
     * check it and return their fallback value when it is null.
     */
    public SQLiteDatabase database;

    // Drops the shared instance and the cached state
    public static void reset() {
        // -1 marks version and album count as not loaded. getVersion and getAlbumCount return
        // these sentinels until reopen runs again.
        version = -1;
        albumCount = -1;
        dbFileName = "";
        if (instance != null) {
            // Calls this class's close, which shuts the raw library handle and then the helper
            // itself.
            instance.close();
        }
        instance = null;
    }

    /**
     * Returns the value cached by the last reopen or reset; it does not query the database.
     */
    public static int getAlbumCount() {
        return albumCount;
    }

    /**
     * Returns the value cached by the last reopen or reset; it does not query the database.
     */
    public static int getVersion() {
        return version;
    }

    /**
     * A null name makes SQLiteOpenHelper use an in-memory database. The library file is opened
     * separately in reopen, which is why onCreate and onUpgrade have nothing to do.
     */
    public MediaLibraryDatabase(Context context) {
        super(context, null, null, 1);
    }

    /**
     * Convert a date string to something presentable
     *
     * @param date      the date string. e.g. "2018-02-01".
     * @param isWeekday if true, "----" is returned for a missing or unparsable date, otherwise ""
     * @return the year alone when month and day are 1 or absent (e.g. "2018-01-01" -> "2018"),
     * otherwise the date cut to 10 characters
     */
    public static String formatDate(String date, boolean isWeekday) {
        String fakeDateString = isWeekday ? "----" : "";
        // "-1" is treated like a missing date, matching the -1 year used for unknown years in
        // queryYearSortFiltered.
        if (date == null || date.length() == 0 || date.equalsIgnoreCase("-1")) {
            return fakeDateString;
        }

        // Trim our date to 10 characters
        if (date.length() > 10) {
            // Anything after the tenth character is dropped, so "2018-02-01T10:00" becomes
            // "2018-02-01" before parsing.
            date = date.substring(0, 10);
        }

        // Get year month day
        int year, month, day;
        try {
            // A 10-character date is read at fixed positions 0-3, 5-6 and 8-9. The separators at 4
            // and 7 are never checked, so "2018/03/05" parses the same way as "2018-03-05".
            if (date.length() == 10) {
                year = Integer.parseInt(date.substring(0, 4));
                month = Integer.parseInt(date.substring(5, 7));
                day = Integer.parseInt(date.substring(8, 10));
            } else if (date.length() > 4) {
                year = Integer.parseInt(date.substring(0, 4));
                month = 1;
                day = 1;
            } else if (date.length() == 4) {
                year = Integer.parseInt(date);
                month = 1;
                day = 1;
            } else {
                year = -1;
                month = 1;
                day = 1;
            }
        } catch (NumberFormatException e) {
            // A non-digit anywhere in the parsed slots, as in "20a8-01-02", lands here and yields
            // the fallback string rather than an exception.
            e.printStackTrace();
            return fakeDateString;
        }
        if (year == -1) {
            return fakeDateString;
        }
        if (day == 1 && month == 1) {
            return String.format(Locale.US, "%d", year);
        }

        // The trimmed input is returned unchanged, not rebuilt from the parsed numbers;
        // "2018-02-01T10:00" gives "2018-02-01".
        return date;
    }


    /**
     * The context is used only when the instance is first built. Later calls ignore it and return
     * the same object until reset clears it.
     */
    public static MediaLibraryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLibraryDatabase(context);
        }
        return instance;
    }

    public static String getSectionLabel(String name) {
        // Callers pass the result to sectionLabels.indexOf, so a null here becomes -1 and the row
        // is left out of the header mapping.
        if (name == null || name.length() == 0) {
            return null;
        }

        char firstChar = name.charAt(0);
        // Only 7-bit ASCII characters get a letter or "!". For example, "Élan" starts with a
        // Latin-1 Supplement character and falls through to "＃".
        if (Character.UnicodeBlock.of(firstChar) == Character.UnicodeBlock.BASIC_LATIN) {
            if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z')) {
                // Lowercase is folded, so "beatles" and "Beatles" both map to "B".
                return String.format(Locale.US, "%s", firstChar).toUpperCase(Locale.US);
            } else if (firstChar >= '!' && firstChar <= '~') {
                return "!";
            }
        }

        // Full-width number sign, the last entry of sectionLabels, used for every non-ASCII and
        // non-printable first character.
        return "＃";
    }

    /**
     * Only stores the name. The file is not opened until canOpenDatabase or reopen runs, and both
     * resolve the name against FileUtils.rootDir.
     */
    public static void setDbFileName(String dbFileName) {
        MediaLibraryDatabase.dbFileName = dbFileName;
    }

    public void loadItems(final String query) {
        // The cache match ignores case, so "Jazz" after "jazz" replays the cached list instead of
        // fetching again. A null currentQuery never matches, so the first call always fetches.
        // query itself must not be null.
        if (!query.equalsIgnoreCase(currentQuery)) {
            synchronized (mediaItems) {
                // Changing the token under the lock is what stops an older fetch thread: it
                // rechecks currentQuery under the same lock before each append.
                currentQuery = query;
                // Items from an earlier query are dropped at once, so a replay never hands them out
                // under the new query.
                mediaItems.clear();
            }
            // Fetching runs off the calling thread. Results reach the caller only through
            // listener.onResult, on this background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaObject> onePageItems = new ArrayList<>();
                    // The server's total match count bounds the paging loop; a total of 0 or less
                    // means no page is requested.
                    int total = LuminController.getInstance().totalMatch(query);
                    int index = 0;
                    int returned = 0;
                    // Pages advance by the number of items actually returned. With total 75: index
                    // 0 gets 30, index 30 gets 30, index 60 gets 15, and index reaches 75 so the
                    // loop ends.
                    while (index < total) {
                        try {
                            onePageItems.clear();
                            try {
                                // Requests up to 30 items starting at index.
                                MediaObject[] newItems = LuminController.getInstance().browseServer(query, index, 30);
                                if (newItems != null) {
                                    returned = newItems.length;
                                    onePageItems.addAll(Arrays.asList(newItems));
                                    synchronized (mediaItems) {
                                        // The comparison uses equals, so the thread exits as soon
                                        // as a different query or clearCurrentQuery has replaced
                                        // the token, and this page is never added.
                                        if (!query.equals(currentQuery)) {
                                            return;
                                        }
                                        mediaItems.addAll(onePageItems);
                                    }
                                    // The same onePageItems list is handed over for every page and
                                    // cleared before the next fetch, so a listener that keeps the
                                    // list will see its contents replaced.
                                    if (listener != null) {
                                        listener.onResult(query, onePageItems);
                                    }
                                    // Pauses 50 ms between pages. An interrupt during the pause
                                    // ends the fetch through the outer catch.
                                    Thread.sleep(50);
                                } else {
                                    // A null page stops fetching for this query; items already
                                    // gathered stay in mediaItems.
                                    break;
                                }
                            } catch (NullPointerException e) {
                                // The failed page is skipped. On the first page returned is still
                                // 0, so the loop ends; on a later page index moves forward by the
                                // previous page's size.
                                e.printStackTrace();
                            }
                            // An empty page ends the loop. Without this check index would not move
                            // and the same request would repeat until the total was reached.
                            if (returned == 0) {
                                break;
                            }
                            index += returned;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }).start();
        } else {
            if (listener != null) {
                // The replay passes the live mediaItems list itself, not a page copy.
                listener.onResult(query, mediaItems);
            }
        }
    }

    /**
     * Scans only the results already loaded into mediaItems. The match is a case-sensitive
     * substring test, and an empty list gives false.
     */
    public boolean hasTitleMatch(String keyword) {
        for (MediaObject mediaObject : mediaItems) {
            if (mediaObject.getTitle().contains(keyword))
                return true;
        }
        return false;
    }

    /**
     * Count albums
     *
     * @return the number of albums
     */
    public int countAlbums() {
        // 0 is also returned when no database is open or the query throws, so callers cannot tell
        // an empty library from a missing one.
        int count = 0;
        try {
            if (database == null) {
                return count;
            }
            // Counts distinct PARENTID values in SONG_ALBUM, the same key that the browse queries
            // group songs under.
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT PARENTID) FROM SONG_ALBUM", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns every OBJECTID in ALBUM, in table order. The list is empty when the table has no
     * rows, and null when no database is open or the query throws.
     */
    public List<String> getAlbumIds() {
        try {
            if (database == null) {
                return null;
            }
            Cursor cursor = database.rawQuery("SELECT OBJECTID FROM ALBUM", null);
            List<String> ids = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return ids;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getDbVersion() {
        // -1 is returned when no database is open or the query throws. reopen stores the result in
        // the static version field.
        int ver = -1;
        try {
            if (database == null) {
                return ver;
            }
            Cursor cursor = database.rawQuery("SELECT max(VERSION_COUNT) FROM UPDATE_VERSION", null);
            if (cursor.moveToFirst()) {
                ver = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Returns YEAR_MONTH from the first ALBUM_LAST_MOD row for objectId, bound as a parameter. It
     * is null when there is no such row, no database, or an error.
     */
    public String getLastModYearMonth(String objectId) {
        String lastModYM = null;
        try {
            if (database == null) {
                return lastModYM;
            }
            Cursor cursor = database.rawQuery(
                    "SELECT YEAR_MONTH FROM ALBUM_LAST_MOD WHERE OBJECTID=?", new String[]{objectId});
            if (cursor.moveToFirst()) {
                lastModYM = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastModYM;
    }

    /**
     * Parses the stored DIDL text of one object into a MediaObject. The result is null when no
     * database is open, no row matches, or reading or parsing throws.
     */
    public MediaObject getMediaObject(String objId){
        MediaObject mediaObject;
        try {
            if (database == null) {
                return null;
            }
            Cursor cursor = database.rawQuery(
                    "SELECT DIDL FROM DIDL WHERE OBJECTID=?", new String[]{objId});
            if (cursor.moveToFirst()) {
                mediaObject = MediaObject.getMediaObjectFromDIDL(cursor.getString(0));
            }else{
                mediaObject = null;
            }
            cursor.close();
        } catch (Exception e) {
            mediaObject = null;
            e.printStackTrace();
        }
        return mediaObject;
    }

    /**
     * Count songs
     *
     * @return the number of songs
     */
    public int countSongs() {
        int count = 0;
        try {
            if (database == null) {
                return count;
            }
            // Counts distinct song object ids; 0 doubles as the no-database and error result, as
            // in countAlbums.
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT OBJECTID) FROM SONG", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * No schema is created here: the tables queried in this class come from the library file
     * opened in reopen.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * The helper version is fixed at 1 in the constructor, so no upgrade step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * isAlbum chooses the table: ALBUM_YEAR for an album id, YEAR_DATE otherwise. YEAR is returned
     * as text from the first matching row, or null when there is none.
     */
    public String getYear(boolean isAlbum, String objectId) {
        String year = null;
        try {
            if (database == null) {
                return null;
            }
            String query = isAlbum ?
                    "SELECT YEAR FROM ALBUM_YEAR WHERE OBJECTID=?" :
                    "SELECT YEAR FROM YEAR_DATE WHERE OBJECTID=?";
            Cursor cursor = database.rawQuery(query, new String[]{objectId});
            if (cursor.moveToFirst()) {
                year = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return year;
    }

    /**
     * Drops the token and the results together under the lock. Running fetch threads then exit
     * before their next append, and the next loadItems or search with any query starts a fresh
     * fetch.
     */
    public void clearCurrentQuery() {
        synchronized (mediaItems) {
            currentQuery = null;
            mediaItems.clear();
        }
    }

    /**
     * Only the table name is put in with String.format, picked from two fixed names. The search
     * text is bound to ?, and '%%' becomes a literal % on each side, so "love" matches "Lovely
     * Day". % or _ typed by the user act as LIKE wildcards. The outer ORDER BY TITLE decides the
     * final order. The result is an empty list when nothing matches, and null when no database is
     * open or on error.
     */
    public ArrayList<String> searchTitles(boolean isAlbum, String query) {
        try {
            if (database == null) {
                return null;
            }
            String sqlQuery = String.format(
                    "SELECT OBJECTID FROM (SELECT * FROM %s ORDER BY SORTGROUP, TITLE COLLATE NOCASE) where TITLE like '%%' || ? || '%%' ORDER BY TITLE COLLATE NOCASE",
                    isAlbum ? "ALBUM" : "SONG");
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{query});
            ArrayList<String> objIds = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    objIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return objIds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same cache token as loadItems: the same query in any case replays mediaItems, and
     * any other query clears it and starts a fetch thread. Results are reported under "SearchItem"
     * plus the query so the listener can tell them from loadItems results.
     */
    public void search(final String query) {
        if (query.equalsIgnoreCase(currentQuery)) {
            if (listener != null) {
                listener.onResult("SearchItem" + query, mediaItems);
            }
        } else {
            synchronized (mediaItems) {
                currentQuery = query;
                mediaItems.clear();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaObject> onePageItems = new ArrayList<>();
                    String upnpQuery;
                    // Backslashes are escaped before double quotes. The reverse order would double
                    // the backslash just added for each quote. For example, say "hi" becomes say
                    // \"hi\" inside the quoted criteria below.
                    String q = query.replace("\\", "\\\\").replace("\"", "\\\"");
                    // Five search criteria run one after another: music albums by title or artist,
                    // music albums by genre, music artists by name, genre containers by title or
                    // genre, and audio items by title or artist. All results pile into the one
                    // mediaItems list in that order.
                    String s1 = "((upnp:class = \"object.container.album.musicAlbum\") and (dc:title contains \"%s\" or upnp:artist contains \"%s\"))";
                    ArrayList<String> queryList = new ArrayList<>();
                    queryList.add(String.format(s1, q, q));

                    upnpQuery = String.format(
                            "((upnp:class = \"object.container.album.musicAlbum\") and upnp:genre contains \"%s\")", q);
                    queryList.add(upnpQuery);

                    upnpQuery = String.format(
                            "((upnp:class = \"object.container.person.musicArtist\") and dc:title contains \"%s\")", q);
                    queryList.add(upnpQuery);

                    upnpQuery = String.format("((upnp:class derivedfrom \"object.container.genre\") " +
                            "and (dc:title contains \"%s\" or upnp:genre contains \"%s\"))", q, q);
                    queryList.add(upnpQuery);

                    upnpQuery = String.format("((upnp:class derivedfrom \"object.item.audioItem\") " +
                            "and (dc:title contains \"%s\" or upnp:artist contains \"%s\"))", q, q);
                    queryList.add(upnpQuery);

                    int index;
                    int total;
                    for (String item : queryList) {
                        // Each criterion gets its own total from the server, searching under
                        // container id "0", and its own paging from index 0.
                        total = LuminController.getInstance().searchTotalMatch("0", item);
                        index = 0;
                        int returned = 0;
                        // Paging matches loadItems: steps of up to 30 items, advancing by the
                        // count returned. A null or empty page ends only the current criterion,
                        // and the next one still runs.
                        while (index < total) {
                            try {
                                onePageItems.clear();
                                MediaObject[] newItems = LuminController.getInstance().searchServer("0", item, index, 30);
                                if (newItems != null) {
                                    returned = newItems.length;
                                    onePageItems.addAll(Arrays.asList(newItems));
                                    synchronized (mediaItems) {
                                        // Stops the whole thread, skipping the remaining criteria,
                                        // once currentQuery no longer refers to the query string
                                        // this call started with.
                                        if (query != currentQuery) {
                                            return;
                                        }
                                        mediaItems.addAll(onePageItems);
                                    }
                                    if (listener != null) {
                                        listener.onResult("SearchItem" + query, onePageItems);
                                    }
                                    Thread.sleep(50);
                                } else {
                                    break;
                                }
                                if (returned == 0) {
                                    break;
                                }
                                index += returned;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                        mediaItems.isEmpty();
                    }
                }
            }).start();
        }
    }

    /**
     * One listener at a time; a new one replaces the old. Fetch threads read the field for each
     * page, so the change reaches running fetches on their next page.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * query is the loadItems query as given, or "SearchItem" plus the search query. results is
     * either one fetched page or the whole cached list.
     */
    public interface ResultListener {
        void onResult(String query, ArrayList<MediaObject> results);
    }

    /**
     * Check if we can open our database file
     */
    public final boolean canOpenDatabase() {
        // This local variable shadows the field, so the trial open never touches the handle used
        // by the query methods.
        SQLiteDatabase database = null;
        try {
            File dbFile = new File(FileUtils.rootDir, MediaLibraryDatabase.dbFileName);
            if (!dbFile.exists()) {
                // A missing file returns false before any open is tried, so no exception is raised
                // for it.
                return false;
            }
            // The flags match those in reopen, so a successful trial here means reopen's own open
            // should succeed.
            database = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (database != null) {
            database.close();
        }
        // The reference stays non-null after close, so this reports whether the open itself
        // succeeded.
        return database != null;
    }

    public BrowseRows queryAlbumArtistSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every album artist.
        return queryAlbumArtistSortFiltered(db, null);
    }

    public BrowseRows queryAlbumArtistSortFiltered(SQLiteDatabase db, String filter) {
        try {
            if (db == null) {
                // A null db falls back to the handle from reopen. If that is null too, rawQuery
                // throws a NullPointerException, which the catch below turns into a null result.
                db = this.database;
            }
            // Each row holds five strings: song count, starting song offset, album artist, album
            // parent id, and the album's song object ids joined with '|'.
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();
            // Sort option from settings
            SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Activity.MODE_PRIVATE);
            // 0 (the default when the key is missing) means albums by name within each artist; any
            // other value means albums by date.
            int sortDirection = settings.getInt(SettingsListAdapter.getPreferenceKey(4012), 0);
            String queryString;
            // Each filtered SQL string has exactly one ?, so a single bound argument serves both
            // queries of this method.
            String[] selectionArgs = filter == null ? null : new String[]{filter};
            if (sortDirection == 0) {
                // albums of an artist ordered by name
                if (filter == null) {
                    // Album artists are joined to songs through the album's PARENTID. The inner
                    // query orders songs by artist, album, parent and SORTORDER. The outer GROUP
                    // BY gives one row per artist, album and parent, with a distinct song count
                    // and the '|'-joined song ids.
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID," +
                            "GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID," +
                            "SONG_ALBUM.ALBUM from ALBUM_ARTIST,SONG_ALBUM " +
                            "WHERE ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID " +
                            "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID," +
                            "GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST," +
                            "SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM from ALBUM_ARTIST,SONG_ALBUM " +
                            "WHERE ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID AND ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%' " +
                            "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE," +
                            "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE";
                }
            } else {
                // albums of an artist ordered by date
                if (filter == null) {
                    // The date order adds an inner join with ALBUM_YEAR, so albums without an
                    // ALBUM_YEAR row are left out. Within an artist, groups are ordered by their
                    // earliest DATE and then by album name.
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID," +
                            "GROUP_CONCAT(OBJECTID,'|') FROM ( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST," +
                            "SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM,ALBUM_YEAR.DATE from ALBUM_ARTIST,ALBUM_YEAR," +
                            "SONG_ALBUM WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND " +
                            "ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID " +
                            "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE," +
                            "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST COLLATE NOCASE, PARENTID," +
                            "GROUP_CONCAT(OBJECTID,'|') FROM " +
                            "( select SONG_ALBUM.OBJECTID,ALBUM_ARTIST.ARTIST,SONG_ALBUM.PARENTID," +
                            "SONG_ALBUM.ALBUM,ALBUM_YEAR.DATE from ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM " +
                            "WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND " +
                            "ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID AND " +
                            "ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%'" +
                            "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE," +
                            "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE";
                }
            }

            // row is the running song offset, rowIndex the index of the group being read, and
            // currentIndex the next sectionLabels slot still waiting for a row.
            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;
            Cursor cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    // Column 0 is read as text and parsed, so a non-numeric value throws and the
                    // method returns null.
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String artist = cursor.getString(1);
                    String parentid = cursor.getString(2);
                    String objId = cursor.getString(3);

                    // Each label from currentIndex up to this group's label gets this group's
                    // rowIndex. For example, if the first group is under "B" (slot 2), then "!",
                    // "A" and "B" all point at row 0. If the next new label is "D" at row 4, then
                    // "C" and "D" point at 4. Labels after the last group get no entry.
                    int index = sectionLabels.indexOf(getSectionLabel(artist));
                    // A group whose label is null or whose slot was already passed adds nothing,
                    // so each slot gets at most one index.
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    // Offsets count songs, not groups: groups of 12 and 9 songs get starting
                    // offsets "0" and "12", and the next group starts at "21".
                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(artist);
                    objects.add(parentid);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The second query gives one section row per album artist: the distinct album count,
            // the starting offset, and the artist. The offset moves by album counts, so artists
            // with 3 and 2 albums start at 0 and 3.
            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();
            if (filter == null) {
                queryString = "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ," +
                        "ALBUM_ARTIST.ARTIST COLLATE NOCASE " +
                        "FROM ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM " +
                        "WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID " +
                        "GROUP BY ALBUM_ARTIST.ARTIST " +
                        "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE," +
                        "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE";
            } else {
                queryString = "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from " +
                        "(SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_ARTIST.ARTIST COLLATE NOCASE " +
                        "FROM ALBUM_ARTIST,ALBUM_YEAR,SONG_ALBUM " +
                        "WHERE ALBUM_ARTIST.OBJECTID=ALBUM_YEAR.OBJECTID  " +
                        "AND ALBUM_ARTIST.ARTIST LIKE '%' || ? || '%' " +
                        "AND ALBUM_ARTIST.OBJECTID=SONG_ALBUM.PARENTID " +
                        "GROUP BY ALBUM_ARTIST.ARTIST " +
                        "ORDER BY ALBUM_ARTIST.ARTIST COLLATE NOCASE,ALBUM_YEAR.DATE," +
                        "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE";
            }

            // The summary SQL also has exactly one ? when filtered, so it reuses the same
            // arguments.
            cursor = db.rawQuery(queryString, selectionArgs);
            currentIndex = 0;
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String artist = cursor.getString(1);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", currentIndex));
                    albums.add(artist);
                    sectionRows.add(albums);
                    currentIndex += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            // headers is left empty for this sort; selectedIndices is indexed by sectionLabels
            // position.
            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByAlbumArtist);
            browseRows.setSortDirection(sortDirection);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            // Any failure, including a closed or missing database or a bad number, makes the
            // method return null rather than a partial BrowseRows.
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryArtistSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every artist.
        return queryArtistSortFiltered(db, null);
    }

    /**
     * Same layout and header mapping as queryAlbumArtistSortFiltered, but the artist comes from
     * the ARTIST table, joined per song on SONG_ALBUM.OBJECTID instead of per album. An album with
     * songs by several artists shows up once under each of them.
     */
    public BrowseRows queryArtistSortFiltered(SQLiteDatabase db, String filter) {

        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();
            String queryString;
            String[] selectionArgs = filter == null ? null : new String[]{filter};

            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;


            // Sort option from settings
            SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Activity.MODE_PRIVATE);
            // Read from the same preference key as the other artist and composer sorts: 0 or
            // missing means name order, anything else means date order.
            int sort_direction = settings.getInt(SettingsListAdapter.getPreferenceKey(4012), 0);

            if (sort_direction == 0) {
                // albums of an artist ordered by name
                if (filter == null) {
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM" +
                            " FROM ARTIST,SONG_ALBUM " +
                            "WHERE ARTIST.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM" +
                            " FROM ARTIST,SONG_ALBUM " +
                            "WHERE ARTIST.OBJECTID=SONG_ALBUM.OBJECTID AND ARTIST.ARTIST LIKE '%' || ? || '%' " +
                            "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,ALBUM COLLATE NOCASE";
                }
            } else {
                // albums of an artist ordered by date
                if (filter == null) {
                    // The date order joins YEAR_DATE per song, so only songs with a YEAR_DATE row
                    // are counted. Groups within an artist are ordered by the earliest song DATE.
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM" +
                            " FROM ARTIST,YEAR_DATE,SONG_ALBUM " +
                            "WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),ARTIST,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT ARTIST.ARTIST,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM" +
                            " FROM ARTIST,YEAR_DATE,SONG_ALBUM " +
                            "WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID " +
                            " AND ARTIST.ARTIST LIKE '%' || ? || '%' " +
                            "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY ARTIST,ALBUM,PARENTID ORDER BY ARTIST COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE";
                }
            }


            // Each row is [song count, song offset, artist, parent id, '|'-joined song ids]. Only
            // the first five columns of the query are read.
            Cursor cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String artist = cursor.getString(1);
                    String parentid = cursor.getString(2);
                    String objId = cursor.getString(3);

                    // Same label-to-row mapping as in the album-artist sort; names starting with a
                    // non-ASCII character all go to the last slot, "＃".
                    int index = sectionLabels.indexOf(getSectionLabel(artist));
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(artist);
                    objects.add(parentid);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();


            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();
            if (filter == null) {
                // Per artist, the summary counts distinct album parents among songs that also have
                // a YEAR_DATE row, in both sort orders.
                queryString = "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from (" +
                        "SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ARTIST.ARTIST COLLATE NOCASE " +
                        "FROM ARTIST,YEAR_DATE,SONG_ALBUM " +
                        "WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "GROUP BY ARTIST.ARTIST " +
                        "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE";

            } else {
                queryString = "SELECT sum(total),albumSortResult.ARTIST COLLATE NOCASE from " +
                        "(SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,ARTIST.ARTIST COLLATE NOCASE " +
                        "FROM ARTIST,YEAR_DATE,SONG_ALBUM " +
                        "WHERE ARTIST.OBJECTID=YEAR_DATE.OBJECTID AND ARTIST.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "AND ARTIST.ARTIST LIKE '%' || ? || '%' " +
                        "GROUP BY ARTIST.ARTIST " +
                        "ORDER BY ARTIST.ARTIST COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.ARTIST ORDER BY albumSortResult.ARTIST COLLATE NOCASE";

            }
            // Section offsets start again at 0 and move by album counts, not by song counts.
            cursor = db.rawQuery(queryString, selectionArgs);
            currentIndex = 0;
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String artist = cursor.getString(1);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", currentIndex));
                    albums.add(artist);
                    sectionRows.add(albums);
                    currentIndex += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByArtist);
            browseRows.setSortDirection(sort_direction);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public BrowseRows queryComposerSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every composer.
        return queryComposerSortFiltered(db, null);
    }

    /**
     * Groups songs by composer and album in the same five-string row layout as the artist sorts,
     * with a per-composer summary and a header mapping keyed on the composer's first character.
     */
    public BrowseRows queryComposerSortFiltered(SQLiteDatabase db, String filter) {

        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();
            String queryString;
            String[] selectionArgs = filter == null ? null : new String[]{filter};

            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;

            // Sort option from settings
            SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Activity.MODE_PRIVATE);
            int sort_direction = settings.getInt(SettingsListAdapter.getPreferenceKey(4012), 0);

            if (sort_direction == 0) {
                // albums of a composer ordered by name
                if (filter == null) {
                    // SELECT DISTINCT drops duplicate composer and song pairs before counting. The
                    // extra PARENTID in the ORDER BY keeps same-named albums of one composer in a
                    // stable order.
                    queryString = "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM" +
                            " FROM COMPOSER,SONG_ALBUM " +
                            "WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,ALBUM COLLATE NOCASE,PARENTID";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,SONG_ALBUM.ALBUM" +
                            " FROM COMPOSER,SONG_ALBUM " +
                            "WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "AND COMPOSER.COMPOSER LIKE '%' || ? || '%' " +
                            "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,ALBUM COLLATE NOCASE,PARENTID";
                }
            } else {
                // albums of a composer ordered by date
                if (filter == null) {
                    // The date order joins YEAR_DATE per song, so songs without a date row are
                    // left out. Groups are ordered by their earliest DATE within each composer.
                    queryString = "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM" +
                            " FROM COMPOSER,SONG_ALBUM,YEAR_DATE " +
                            "WHERE COMPOSER.OBJECTID=YEAR_DATE.OBJECTID AND COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE,PARENTID";
                } else {
                    queryString = "SELECT count(DISTINCT OBJECTID),COMPOSER,PARENTID,GROUP_CONCAT(OBJECTID,'|') COLLATE NOCASE" +
                            " FROM( SELECT DISTINCT COMPOSER.COMPOSER,SONG_ALBUM.PARENTID,SONG_ALBUM.OBJECTID,YEAR_DATE.DATE,SONG_ALBUM.ALBUM" +
                            " FROM COMPOSER,SONG_ALBUM,YEAR_DATE " +
                            "WHERE COMPOSER.OBJECTID=YEAR_DATE.OBJECTID AND COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                            "AND COMPOSER.COMPOSER LIKE '%' || ? || '%' " +
                            "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                            "GROUP BY COMPOSER,ALBUM,PARENTID ORDER BY COMPOSER COLLATE NOCASE,MIN(DATE),ALBUM COLLATE NOCASE,PARENTID";
                }
            }


            Cursor cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String composer = cursor.getString(1);
                    String parentid = cursor.getString(2);
                    String objId = cursor.getString(3);

                    // A composer whose name is empty gives a null label, so that group adds no
                    // header index.
                    int index = sectionLabels.indexOf(getSectionLabel(composer));
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(composer);
                    objects.add(parentid);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();
            if (filter == null) {
                // This summary joins only COMPOSER and SONG_ALBUM, so it counts every album parent
                // of the composer's songs, whatever the sort order.
                queryString = "SELECT sum(total),albumSortResult.COMPOSER COLLATE NOCASE from (SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,COMPOSER.COMPOSER COLLATE NOCASE " +
                        "FROM COMPOSER,SONG_ALBUM " +
                        "WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "GROUP BY COMPOSER.COMPOSER " +
                        "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.COMPOSER ORDER BY albumSortResult.COMPOSER COLLATE NOCASE";

            } else {
                queryString = "SELECT sum(total),albumSortResult.COMPOSER COLLATE NOCASE from " +
                        "(SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,COMPOSER.COMPOSER COLLATE NOCASE " +
                        "FROM COMPOSER,SONG_ALBUM " +
                        "WHERE COMPOSER.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "AND COMPOSER.COMPOSER LIKE '%' || ? || '%' " +
                        "GROUP BY COMPOSER.COMPOSER " +
                        "ORDER BY COMPOSER.COMPOSER COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.COMPOSER ORDER BY albumSortResult.COMPOSER COLLATE NOCASE";

            }
            cursor = db.rawQuery(queryString, selectionArgs);
            currentIndex = 0;
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String composer = cursor.getString(1);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", currentIndex));
                    albums.add(composer);
                    sectionRows.add(albums);
                    currentIndex += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByComposer);
            browseRows.setSortDirection(sort_direction);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryGenreSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every genre.
        return queryGenreSortFiltered(db, null);
    }

    /**
     * Genre browsing reads no sort preference: groups always run by genre and then album name, and
     * no sort direction is stored in the result.
     */
    public BrowseRows queryGenreSortFiltered(SQLiteDatabase db, String filter) {

        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();
            String queryString;
            String[] selectionArgs = filter == null ? null : new String[]{filter};

            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;
            if (filter == null) {
                // Genres join per song on OBJECTID. The inner order has no PARENTID, so same-named
                // albums under different parents only keep the order the database returns.
                queryString = "SELECT count(DISTINCT OBJECTID),GENRE,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM " +
                        "(SELECT SONG_ALBUM.OBJECTID,GENRE.GENRE,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM " +
                        "FROM GENRE,SONG_ALBUM " +
                        "WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) " +
                        "GROUP BY GENRE, ALBUM,PARENTID ORDER BY GENRE COLLATE NOCASE,ALBUM COLLATE NOCASE";
            } else {
                queryString = "SELECT count(DISTINCT OBJECTID),GENRE,PARENTID,GROUP_CONCAT(OBJECTID,'|') FROM " +
                        "(SELECT SONG_ALBUM.OBJECTID,GENRE.GENRE,SONG_ALBUM.PARENTID,SONG_ALBUM.ALBUM " +
                        "FROM GENRE,SONG_ALBUM " +
                        "WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "AND GENRE.GENRE LIKE '%' || ? || '%' " +
                        "ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) " +
                        "GROUP BY GENRE, ALBUM,PARENTID ORDER BY GENRE COLLATE NOCASE,ALBUM COLLATE NOCASE";
            }

            Cursor cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String genre = cursor.getString(1);
                    String parentid = cursor.getString(2);
                    String objId = cursor.getString(3);

                    // Genre names go through the same first-character label mapping as artists;
                    // "80s Pop" falls under "!".
                    int index = sectionLabels.indexOf(getSectionLabel(genre));
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(genre);
                    objects.add(parentid);
                    objects.add(objId);
                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();
            if (filter == null) {
                // One summary row per genre, holding its distinct album parents; offsets move by
                // those counts.
                queryString = "SELECT sum(total),albumSortResult.GENRE from " +
                        "(SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,GENRE.GENRE " +
                        "FROM GENRE,SONG_ALBUM " +
                        "WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "GROUP BY GENRE.GENRE " +
                        "ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.GENRE ORDER BY albumSortResult.GENRE COLLATE NOCASE";
            } else {
                queryString = "SELECT sum(total),albumSortResult.GENRE from " +
                        "(SELECT (count(DISTINCT SONG_ALBUM.PARENTID)) total ,GENRE.GENRE " +
                        "FROM GENRE,SONG_ALBUM " +
                        "WHERE GENRE.OBJECTID=SONG_ALBUM.OBJECTID " +
                        "AND GENRE.GENRE LIKE '%' || ? || '%' " +
                        "GROUP BY GENRE.GENRE " +
                        "ORDER BY GENRE.GENRE COLLATE NOCASE,SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER) " +
                        "albumSortResult GROUP BY albumSortResult.GENRE ORDER BY albumSortResult.GENRE COLLATE NOCASE";
            }
            cursor = db.rawQuery(queryString, selectionArgs);
            currentIndex = 0;
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String artist = cursor.getString(1);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", currentIndex));
                    albums.add(artist);
                    sectionRows.add(albums);
                    currentIndex += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByGenre);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryLastModSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every album with a last-modified
        // row.
        return queryLastModSortFiltered(db, null);
    }

    /**
     * Lists albums newest first by last-modified YEAR_MONTH and then DATE. The DATE text takes the
     * label slot of each row, and section rows summarise each YEAR_MONTH. No headers or header
     * indices are built for this sort.
     */
    public BrowseRows queryLastModSortFiltered(SQLiteDatabase db, String filter) {
        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            String queryString;
            String[] selectionArgs = filter == null ? null : new String[]{filter};

            int row = 0, albumCount;

            if (filter != null) {
                queryString = "SELECT count(DISTINCT OBJECTID),PARENTID," +
                        "GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT " +
                        "SONG_ALBUM.OBJECTID,ALBUM_LAST_MOD.YEAR_MONTH,SONG_ALBUM.PARENTID," +
                        "ALBUM_LAST_MOD.DATE,SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID " +
                        "FROM ALBUM_LAST_MOD,SONG_ALBUM " +
                        "WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ";
                // Appended before the ORDER BY added below, so the date filter ends up inside the
                // inner WHERE. It matches any DATE text that contains the filter.
                queryString += "AND ALBUM_LAST_MOD.DATE LIKE '%' || ? || '%' ";
            } else {
                queryString = "SELECT count(DISTINCT OBJECTID),PARENTID," +
                        "GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT " +
                        "SONG_ALBUM.OBJECTID,ALBUM_LAST_MOD.YEAR_MONTH,SONG_ALBUM.PARENTID," +
                        "ALBUM_LAST_MOD.DATE,SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID " +
                        "FROM ALBUM_LAST_MOD,SONG_ALBUM " +
                        "WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ";
            }
            // The same ORDER BY and GROUP BY tail is used for both branches. The outer query
            // repeats the order because grouping may reorder rows.
            queryString += "ORDER BY ALBUM_LAST_MOD.YEAR_MONTH DESC,ALBUM_LAST_MOD.DATE DESC," +
                    "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER ) " +
                    "GROUP BY YEAR_MONTH,DATE,ALBUM,PARENTID " +
                    "ORDER BY YEAR_MONTH DESC,DATE DESC,ALBUM COLLATE NOCASE";

            Cursor cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String parentid = cursor.getString(1);
                    String objId = cursor.getString(2);
                    String date = cursor.getString(3);

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    // The third slot holds the raw DATE text, not an album or artist name.
                    objects.add(date);
                    objects.add(parentid);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();

            if (filter != null) {
                queryString = "SELECT sum(total),albumSortResult.YEAR_MONTH FROM ( SELECT " +
                        "(count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_LAST_MOD.YEAR_MONTH " +
                        "FROM ALBUM_LAST_MOD,SONG_ALBUM " +
                        "WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ";
                queryString += "AND ALBUM_LAST_MOD.DATE LIKE '%' || ? || '%' ";
            } else {
                queryString = "SELECT sum(total),albumSortResult.YEAR_MONTH FROM ( SELECT " +
                        "(count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_LAST_MOD.YEAR_MONTH " +
                        "FROM ALBUM_LAST_MOD,SONG_ALBUM " +
                        "WHERE ALBUM_LAST_MOD.OBJECTID=SONG_ALBUM.PARENTID ";
            }

            // The inner query counts albums per YEAR_MONTH and DATE, and the outer one adds them
            // up per YEAR_MONTH. Months with 4 and 2 albums give section offsets 0 and 4.
            queryString += ("GROUP BY ALBUM_LAST_MOD.YEAR_MONTH,ALBUM_LAST_MOD.DATE " +
                    "ORDER BY ALBUM_LAST_MOD.YEAR_MONTH DESC, ALBUM_LAST_MOD.DATE DESC," +
                    "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID " +
                    ") albumSortResult GROUP BY albumSortResult.YEAR_MONTH ORDER BY albumSortResult.YEAR_MONTH DESC");

            cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                // The song offset is reset here so that section offsets count albums from 0.
                row = 0;
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String title = cursor.getString(1);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", row));
                    albums.add(title);
                    sectionRows.add(albums);
                    row += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByLastMod);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            return browseRows;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryNameSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every song group.
        return queryNameSortFiltered(db, null);
    }

    /**
     * Groups songs, not albums, by SORTGROUP. Each row carries the group's song count, its song
     * offset, the SORTGROUP value, an empty parent id and the song ids joined in title order.
     */
    public BrowseRows queryNameSortFiltered(SQLiteDatabase db, String filter) {
        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            String queryString;
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();

            // Headers copy all 28 section labels, so a header's position equals the sectionLabels
            // index used for selectedIndices below.
            headers.addAll(sectionLabels);

            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;
            // The filtered SQL has two ? marks, one in each subquery, so the filter is bound
            // twice.
            String[] selectionArgs = filter == null ? null : new String[]{filter, filter};

            if (filter == null) {
                // Subquery A counts distinct songs per SORTGROUP and subquery B joins their ids in
                // title order. Joining the two on SORTGROUP gives one row per group.
                queryString = "SELECT TOTAL, A.SORTGROUP, JOIN_OBJID FROM "
                        + "(SELECT count(DISTINCT OBJECTID) AS TOTAL,SORTGROUP FROM SONG "
                        + "GROUP BY SORTGROUP ORDER BY TITLE) A JOIN "
                        + "(SELECT SORTGROUP, GROUP_CONCAT(OBJECTID,'|') AS JOIN_OBJID FROM "
                        + "(SELECT SORTGROUP, OBJECTID FROM SONG ORDER BY SORTGROUP, TITLE COLLATE NOCASE) "
                        + "GROUP BY SORTGROUP) B ON A.SORTGROUP=B.SORTGROUP";
            } else {
                queryString = "SELECT TOTAL, A.SORTGROUP, JOIN_OBJID FROM "
                        + "(SELECT count(DISTINCT OBJECTID) AS TOTAL,SORTGROUP FROM SONG WHERE TITLE LIKE '%' || ? || '%' "
                        + "GROUP BY SORTGROUP ORDER BY TITLE) A JOIN "
                        + "(SELECT SORTGROUP, GROUP_CONCAT(OBJECTID,'|') AS JOIN_OBJID FROM "
                        + "(SELECT SORTGROUP, OBJECTID FROM SONG WHERE TITLE LIKE '%' || ? || '%' ORDER BY SORTGROUP, TITLE COLLATE NOCASE) "
                        + "GROUP BY SORTGROUP) B ON A.SORTGROUP=B.SORTGROUP";
            }

            Cursor cursor = db.rawQuery(queryString, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String sortGroup = cursor.getString(1);
                    String objId = cursor.getString(2);

                    int index = sectionLabels.indexOf(getSectionLabel(sortGroup));
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(sortGroup);
                    // Song groups have no parent container, so this slot is an empty string to
                    // keep the five-string row layout.
                    objects.add("");
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByName);
            browseRows.setRows(rows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryAlbumSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every album.
        return queryAlbumSortFiltered(db, null);
    }

    /**
     * One row per album in name order, with the album title as the label and the full section
     * label list as headers. No section rows are built.
     */
    public BrowseRows queryAlbumSortFiltered(SQLiteDatabase db, String filter) {
        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            String queryString;
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();

            headers.addAll(sectionLabels);

            int row = 0, rowIndex = 0, currentIndex = 0, albumCount;
            String[] selectionArgs = filter == null ? null : new String[]{filter};

            if (filter == null) {
                // Grouping is by album name without case and by PARENTID. "Abbey Road" and "abbey
                // road" under one parent merge into one group, while the same title under two
                // parents stays as two groups ordered by PARENTID.
                queryString = "SELECT count(DISTINCT OBJECTID),ALBUM,PARENTID,GROUP_CONCAT(OBJECTID,'|') " +
                        "FROM (SELECT OBJECTID,ALBUM,PARENTID " +
                        "FROM SONG_ALBUM " +
                        "ORDER BY ALBUM COLLATE NOCASE,PARENTID,SORTORDER) " +
                        "GROUP BY ALBUM COLLATE NOCASE,PARENTID ORDER BY ALBUM COLLATE NOCASE,PARENTID";
            } else {
                queryString = "SELECT count(DISTINCT OBJECTID),ALBUM,PARENTID,GROUP_CONCAT(OBJECTID,'|') " +
                        "FROM (SELECT OBJECTID,ALBUM,PARENTID " +
                        "FROM SONG_ALBUM " +
                        "WHERE SONG_ALBUM.ALBUM LIKE '%' || ? || '%' " +
                        "ORDER BY ALBUM COLLATE NOCASE,PARENTID,SORTORDER) " +
                        "GROUP BY ALBUM COLLATE NOCASE,PARENTID ORDER BY ALBUM COLLATE NOCASE,PARENTID";
            }

            Cursor cursor = db.rawQuery(queryString, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    String album = cursor.getString(1);
                    String parentId = cursor.getString(2);
                    String objId = cursor.getString(3);

                    // Album titles map to header slots by first character, as in the other sorts;
                    // an empty title adds no index.
                    int index = sectionLabels.indexOf(getSectionLabel(album));
                    if (index != -1 && currentIndex <= index) {
                        for (int i = currentIndex; i <= index; i++) {
                            selectedIndices.add(rowIndex);
                        }
                        currentIndex = index + 1;
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(album);
                    objects.add(parentId);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByAlbum);
            browseRows.setRows(rows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public BrowseRows queryYearSort(SQLiteDatabase db) {
        // A null filter selects the unfiltered SQL, which lists every album with a year row.
        return queryYearSortFiltered(db, null);
    }

    /**
     * Lists albums newest year first. Headers are built from the newest year: 27 year labels and
     * then "+". Rows with year -1 are labelled "Unknown", and every header past the last year
     * reached points at the first unknown row.
     */
    public BrowseRows queryYearSortFiltered(SQLiteDatabase db, String filter) {
        try {
            if (db == null) {
                db = this.database;
            }
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            String queryString;
            String[] selectionArgs = null;
            ArrayList<Integer> selectedIndices = new ArrayList<>();
            ArrayList<String> headers = new ArrayList<>();

            int row = 0, rowIndex = 0, currentIndex = 0, unknownIndex = 0, albumCount;

            if (filter != null) {
                queryString = "SELECT count(DISTINCT OBJECTID),YEAR,PARENTID,GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT " +
                        "SONG_ALBUM.OBJECTID,ALBUM_YEAR.YEAR,SONG_ALBUM.PARENTID,ALBUM_YEAR.DATE," +
                        "SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID " +
                        "FROM ALBUM_YEAR,SONG_ALBUM " +
                        "WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ";
                queryString += "AND ALBUM_YEAR.DATE LIKE '%' || ? || '%' ";
                // The filter is trimmed before binding, so " 2019 " matches DATE values that
                // contain "2019".
                selectionArgs = new String[]{filter.trim()};
            } else {
                queryString = "SELECT count(DISTINCT OBJECTID),YEAR,PARENTID,GROUP_CONCAT(OBJECTID,'|'),DATE FROM ( SELECT SONG_ALBUM.OBJECTID,ALBUM_YEAR.YEAR,SONG_ALBUM.PARENTID,ALBUM_YEAR.DATE,SONG_ALBUM.ALBUM,SONG_ALBUM.PARENTID FROM ALBUM_YEAR,SONG_ALBUM WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ";
            }

            queryString += "ORDER BY ALBUM_YEAR.YEAR DESC,ALBUM_YEAR.DATE DESC," +
                    "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.SORTORDER " +
                    ") GROUP BY YEAR,DATE,ALBUM,PARENTID " +
                    "ORDER BY YEAR DESC,DATE DESC,ALBUM COLLATE NOCASE";

            Cursor cursor = db.rawQuery(queryString, selectionArgs);

            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> objects = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    // YEAR is parsed as an int; a non-numeric value throws and the whole method
                    // returns null.
                    int year = Integer.parseInt(cursor.getString(1));

                    // the first row builds the year headers
                    if (rowIndex == 0) {
                        // With a newest year of 2020, the headers are "2020" down to "1994" and
                        // then "+", 28 entries in all. If the first row has year -1, only "+" is
                        // added.
                        if (year != -1) {
                            for (int i = 0; i < 27; i++) {
                                headers.add(String.format(Locale.US, "%d", year - i));
                            }
                        }
                        headers.add("+");
                    }

                    String parentid = cursor.getString(2);
                    String objId = cursor.getString(3);
                    String date = cursor.getString(4);

                    if (year == -1) {
                        date = "Unknown";
                        // Remembers the first unknown-year row. A value of 0 also means none seen
                        // yet, so an unknown row at index 0 is not remembered here.
                        if (unknownIndex == 0) {
                            unknownIndex = rowIndex;
                        }
                    } else {
                        date = formatDate(date, false);
                        // Years older than the 27-year window get -1 and add nothing here; their
                        // headers are filled by the tail loop below.
                        int index = headers.indexOf(String.format(Locale.US, "%d", year));
                        if (index != -1 && currentIndex <= index) {
                            for (int i = currentIndex; i <= index; i++) {
                                selectedIndices.add(rowIndex);
                            }
                            currentIndex = index + 1;
                        }
                    }

                    objects.add(String.format(Locale.US, "%d", albumCount));
                    objects.add(String.format(Locale.US, "%d", row));
                    objects.add(date);
                    objects.add(parentid);
                    objects.add(objId);

                    rows.add(objects);
                    row += albumCount;
                    rowIndex++;

                } while (cursor.moveToNext());
            }
            cursor.close();


            // With no unknown rows the tail headers point at the last row; with no rows at all
            // this gives -1.
            if (unknownIndex == 0) {
                unknownIndex = rowIndex - 1;
            }

            // Remaining headers point at the first unknown-year row, or the last row
            for (int i = currentIndex; i < headers.size(); i++) {
                selectedIndices.add(unknownIndex);
            }

            ArrayList<ArrayList<String>> sectionRows = new ArrayList<>();
            if (filter != null) {
                queryString = "SELECT sum(total),albumSortResult.YEAR FROM ( SELECT " +
                        "(count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_YEAR.YEAR " +
                        "FROM ALBUM_YEAR,SONG_ALBUM " +
                        "WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ";
                queryString += "AND ALBUM_YEAR.DATE LIKE '%' || ? || '%' ";
                // The summary query binds the same trimmed filter to its one ?.
                selectionArgs = new String[]{filter.trim()};
            } else {
                queryString = "SELECT sum(total),albumSortResult.YEAR FROM ( SELECT " +
                        "(count(DISTINCT SONG_ALBUM.PARENTID)) total ,ALBUM_YEAR.YEAR " +
                        "FROM ALBUM_YEAR,SONG_ALBUM " +
                        "WHERE ALBUM_YEAR.OBJECTID=SONG_ALBUM.PARENTID ";
            }

            // Counts albums per YEAR and DATE and adds them up per YEAR, newest first. A year of
            // -1 is titled "Unknown" below.
            queryString += "GROUP BY ALBUM_YEAR.YEAR,ALBUM_YEAR.DATE " +
                    "ORDER BY ALBUM_YEAR.YEAR DESC, ALBUM_YEAR.DATE DESC," +
                    "SONG_ALBUM.ALBUM COLLATE NOCASE,SONG_ALBUM.PARENTID " +
                    ") albumSortResult GROUP BY albumSortResult.YEAR ORDER BY albumSortResult.YEAR DESC ";

            cursor = db.rawQuery(queryString, selectionArgs);
            if (cursor.moveToFirst()) {
                // The song offset is reset so section offsets count albums from 0.
                row = 0;
                do {
                    ArrayList<String> albums = new ArrayList<>();
                    albumCount = Integer.parseInt(cursor.getString(0));
                    int year = Integer.parseInt(cursor.getString(1));
                    String title = year == -1 ? "Unknown" : String.format(Locale.US, "%d", year);
                    albums.add(String.format(Locale.US, "%d", albumCount));
                    albums.add(String.format(Locale.US, "%d", row));
                    albums.add(title);
                    sectionRows.add(albums);
                    row += albumCount;
                } while (cursor.moveToNext());
            }
            cursor.close();

            BrowseRows browseRows = new BrowseRows();
            browseRows.setSortMode(BrowseData.SortMode.kSortByYear);
            browseRows.setRows(rows);
            browseRows.setSectionRows(sectionRows);
            browseRows.setHeaders(headers);
            browseRows.setSelectedIndices(selectedIndices);
            return browseRows;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when no database is open, there are no songs, or the picked DIDL does not parse.
     */
    public String getRandomItemUri() {
        String uri = null;
        try {
            if (database == null) {
                return uri;
            }
            // Rows come back in random order and LIMIT 1 takes the first, so each song is equally
            // likely. With zero songs no row exists and null is returned.
            String rndQuery = "SELECT DISTINCT SONG.OBJECTID,DIDL.DIDL FROM DIDL,SONG WHERE SONG.OBJECTID=DIDL.OBJECTID ORDER BY random() LIMIT 1";
            Cursor cursor = database.rawQuery(rndQuery, null);
            if (cursor.moveToFirst()) {
                // Column 1 is the DIDL text; column 0 only pairs with it in the DISTINCT.
                MediaObject mediaObject = MediaObject.getMediaObjectFromDIDL(cursor.getString(1));
                if (mediaObject != null) {
                    uri = mediaObject.getItemURI();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns the query whose results are cached, or null after clearCurrentQuery or reopen.
     */
    public String getCurrentQuery() {
        return currentQuery;
    }

    public void reopen() {
        // A failed trial open leaves the current handle, if any, in place and open.
        if (canOpenDatabase()) {
            String databaseStr = new File(FileUtils.rootDir, dbFileName).toString();
            if (database != null) {
                // The old handle is closed before the field is replaced, so it is not left open.
                database.close();
                database = null;
            }
            // Read-only, without localized collators, the same flags as the trial in
            // canOpenDatabase.
            database = SQLiteDatabase.openDatabase(databaseStr, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
        // version and albumCount are refreshed from whichever handle is now set: -1 and 0 when
        // there is none.
        version = getDbVersion();
        albumCount = countAlbums();
        // Server results cached for an earlier query are dropped, and running fetch threads stop
        // before their next append.
        clearCurrentQuery();
    }
}
