/*
 * Wraps native database and media-loading calls behind one shared instance. Loading the class
 * loads the platinum-jni library, the first getInstance call runs both native init routines, and
 * the instance methods forward to the native functions. loadServerMedia chooses how to fill a
 * server's media: it tries a device database download first when the handle allows it, and
 * otherwise finds a root container through findRootForServer.
 */
package com.velvenia;

import com.velrevo.platinum.MediaObject;

public class SQLService {
    public static SQLService instance;

    static {
        System.loadLibrary("platinum-jni");
    }

    public static native boolean _backGroundDownloadAndProcessDatabaseFromDevice(String str, boolean z);

    public static native void _backGroundloadAllMedia(String str, String str2, boolean z);

    public static native boolean _downloadAndProcessDatabaseFromDevice(String str);

    public static native String _findRootByBrowse(String str);

    public static native String _findRootByBrowseString(String str);

    public static native String _findRootByServerMatching(String str);

    public static native String _findRootofUPNPClass(String str, String str2, int i);

    public static native long _init();

    public static native long _initLuminCtrller();

    public static native void _initSQLDBPath(String str);

    public static native boolean _loadAllMedia(String str, String str2);

    public static native int _luminServerHandle(String str);

    public static native void _removeServerTable(String str);

    public static native boolean _serverDBExist(String str);

    public static native void _stopConversion();

    /**
     * The results of both init calls are discarded, so a failed init is not reported here.
     */
    public SQLService() {
        _init();
        _initLuminCtrller();
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static SQLService getInstance() {
        if (instance == null) {
            instance = new SQLService();
        }
        return instance;
    }

    /**
     * Returns -1 when the native handle is -1, -2 when no root container is found, and 0
     * otherwise, whatever the load calls return. For example, handle 1 uses the fixed root, tries
     * the download, and falls back to _loadAllMedia only when the download returns false.
     */
    public int loadServerMedia(String server) {
        int handle = _luminServerHandle(server);
        if (handle == -1) {
            return -1;
        }
        String ContainerId;
        // Handle 1 marks a server that exposes its own database root
        if (handle == 1) {
            ContainerId = "lumindb://2/";
        } else {
            ContainerId = findRootForServer(server);
        }
        if (!ContainerId.isEmpty()) {
            if (handle == 1) {
                boolean loaded = _downloadAndProcessDatabaseFromDevice(server);
                if (!loaded) {
                    _loadAllMedia(ContainerId, server);
                }
            } else {
                _loadAllMedia(ContainerId, server);
            }
            return 0;
        }
        return -2;
    }

    public void processDatabaseInBackground(String uuid) {
        _backGroundDownloadAndProcessDatabaseFromDevice(uuid, true);
    }

    /**
     * An empty root returns -2 without starting the background load.
     */
    public int loadMediaInBackground(String uuid, String root) {
        if (!root.isEmpty()) {
            _backGroundloadAllMedia(root, uuid, true);
            return 0;
        }
        return -2;
    }

    /**
     * Tries five lookups in turn and keeps the first non-empty result. If all of them come back
     * empty, the empty string is returned, which loadServerMedia turns into -2.
     */
    public String findRootForServer(String server) {
        String root = _findRootByServerMatching(server);
        if (root.isEmpty()) {
            root = _findRootofUPNPClass(server, MediaObject.CLASS_AUDIO_ALBUM, 30);
        }
        if (root.isEmpty()) {
            root = _findRootofUPNPClass(server, MediaObject.CLASS_AUDIO_ALBUM_O, 30);
        }
        if (root.isEmpty()) {
            root = _findRootByBrowse(server);
        }
        if (root.isEmpty()) {
            root = _findRootByBrowseString(server);
        }
        return root;
    }

    public void initSqlDbPath(String path) {
        _initSQLDBPath(path);
    }

    public boolean serverDbExists(String uuid) {
        boolean serverExist = _serverDBExist(uuid);
        return serverExist;
    }

    public void removeServerTable(String uuid) {
        _removeServerTable(uuid);
    }

    public void stopConversion() {
        _stopConversion();
    }
}
