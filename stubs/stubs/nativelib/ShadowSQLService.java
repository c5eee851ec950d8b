/*
 * Stand-in for the native platinum-jni library and the devices behind it: SQLService's natives,
 * which copy the media server's library into <dir>/<udn>.db with the tables the app's
 * MediaLibraryDatabase reads. Every load reports its scan through UPnP_Manager, as the library does.
 */
package stubs.nativelib;

import android.database.sqlite.SQLiteDatabase;

import com.velvenia.SQLService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import stubs.nativelib.MediaServer.Obj;

@Implements(value = SQLService.class, isInAndroidSdk = false)
public class ShadowSQLService {
    static String dir = "";

    static final String[] TABLES = {
            "SONG (OBJECTID TEXT, TITLE TEXT, SORTGROUP TEXT)",
            "ALBUM (OBJECTID TEXT, TITLE TEXT, SORTGROUP TEXT)",
            "SONG_ALBUM (OBJECTID TEXT, PARENTID TEXT, ALBUM TEXT, SORTORDER INTEGER)",
            "ALBUM_ARTIST (OBJECTID TEXT, ARTIST TEXT)",
            "ARTIST (OBJECTID TEXT, ARTIST TEXT)",
            "COMPOSER (OBJECTID TEXT, COMPOSER TEXT)",
            "GENRE (OBJECTID TEXT, GENRE TEXT)",
            "ALBUM_YEAR (OBJECTID TEXT, YEAR TEXT, DATE TEXT)",
            "YEAR_DATE (OBJECTID TEXT, YEAR TEXT, DATE TEXT)",
            "ALBUM_LAST_MOD (OBJECTID TEXT, YEAR_MONTH TEXT, DATE TEXT)",
            "DIDL (OBJECTID TEXT, DIDL TEXT)",
            "UPDATE_VERSION (VERSION_COUNT INTEGER)",
    };

    static File dbFile(String udn) {
        return new File(dir, udn + ".db");
    }

    static String group(String title) {
        return title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
    }

    /** Builds the database file of the media server; false for any other device. */
    static synchronized boolean build(String udn) {
        if (!MediaServer.UDN.equals(udn)) return false;
        File file = dbFile(udn);
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            db.beginTransaction();
            for (String table : TABLES) db.execSQL("CREATE TABLE " + table);
            db.execSQL("INSERT INTO UPDATE_VERSION VALUES (?)", new Object[]{1});
            for (Obj o : MediaServer.OBJECTS.values()) {
                if (o.album < 0) continue;
                String[] a = MediaServer.ALBUMS[o.album];
                String year = a[3].substring(0, 4);
                db.execSQL("INSERT INTO DIDL VALUES (?,?)", new Object[]{o.id, MediaServer.didl(o)});
                if (o.track < 0) {
                    db.execSQL("INSERT INTO ALBUM VALUES (?,?,?)", new Object[]{o.id, o.title, group(o.title)});
                    db.execSQL("INSERT INTO ALBUM_ARTIST VALUES (?,?)", new Object[]{o.id, a[1]});
                    db.execSQL("INSERT INTO ALBUM_YEAR VALUES (?,?,?)", new Object[]{o.id, year, a[3]});
                    db.execSQL("INSERT INTO ALBUM_LAST_MOD VALUES (?,?,?)", new Object[]{o.id, a[4].substring(0, 7), a[4]});
                    continue;
                }
                String[] t = MediaServer.TRACKS[o.album][o.track];
                db.execSQL("INSERT INTO SONG VALUES (?,?,?)", new Object[]{o.id, o.title, group(o.title)});
                db.execSQL("INSERT INTO SONG_ALBUM VALUES (?,?,?,?)", new Object[]{o.id, o.parent, a[0], o.track + 1});
                db.execSQL("INSERT INTO GENRE VALUES (?,?)", new Object[]{o.id, a[2]});
                db.execSQL("INSERT INTO YEAR_DATE VALUES (?,?,?)", new Object[]{o.id, year, a[3]});
                for (String artist : t[1].split("\\|")) db.execSQL("INSERT INTO ARTIST VALUES (?,?)", new Object[]{o.id, artist});
                for (String composer : t[2].split("\\|")) db.execSQL("INSERT INTO COMPOSER VALUES (?,?)", new Object[]{o.id, composer});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /** Scan states of a load by browsing the server (analysing, loading albums) and by its database (deleting, downloading, extracting). */
    static final int[] BROWSE = {0, 4}, DOWNLOAD = {1, 2, 3};

    /**
     * Builds the file while the event thread reports each state of the scan, then its end (5),
     * after the main thread's current work (a dialog that the app shows for the load is up by
     * then); a load in the background also tells the app the new file first.
     */
    static boolean scan(String udn, boolean background, int... states) {
        for (int state : states) Renderer.post(m -> m.ScanStateCallback(state));
        if (!build(udn)) return false;
        if (background) Renderer.post(m -> m.PlistUpdateCallback(udn, dbFile(udn).getPath()));
        Renderer.post(m -> {
            MediaServer.answerLater();
            m.ScanStateCallback(5);
        });
        return true;
    }

    static void buildInBackground(final String udn, final int... states) {
        Renderer.EVENTS.execute(() -> scan(udn, true, states));
    }

    @Implementation
    protected static void _initSQLDBPath(String path) {
        dir = path;
    }

    @Implementation
    protected static boolean _serverDBExist(String udn) {
        return dbFile(udn).exists();
    }

    @Implementation
    protected static void _removeServerTable(String udn) {
        dbFile(udn).delete();
    }

    /** -1 for an unknown device; 0 for a server browsed for its root (not one serving its own database). */
    @Implementation
    protected static int _luminServerHandle(String udn) {
        return MediaServer.UDN.equals(udn) ? 0 : -1;
    }

    @Implementation
    protected static String _findRootByServerMatching(String udn) {
        return MediaServer.UDN.equals(udn) ? MediaServer.ALBUM_ROOT : "";
    }

    @Implementation
    protected static String _findRootofUPNPClass(String udn, String upnpClass, int depth) {
        return _findRootByServerMatching(udn);
    }

    @Implementation
    protected static String _findRootByBrowse(String udn) {
        return _findRootByServerMatching(udn);
    }

    @Implementation
    protected static String _findRootByBrowseString(String udn) {
        return _findRootByServerMatching(udn);
    }

    @Implementation
    protected static boolean _loadAllMedia(String root, String udn) {
        return scan(udn, false, BROWSE);
    }

    @Implementation
    protected static boolean _downloadAndProcessDatabaseFromDevice(String udn) {
        return scan(udn, false, DOWNLOAD);
    }

    @Implementation
    protected static void _backGroundloadAllMedia(String root, String udn, boolean reindex) {
        buildInBackground(udn, BROWSE);
    }

    @Implementation
    protected static boolean _backGroundDownloadAndProcessDatabaseFromDevice(String udn, boolean reindex) {
        buildInBackground(udn, DOWNLOAD);
        return true;
    }
}
