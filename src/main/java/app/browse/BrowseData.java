package app.browse;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.image.FileUtils;
import app.image.Logger;
import app.settings.SettingsListAdapter;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.RadioChannel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Per-server browse state: the selected server and its index folder, the sort and view modes, the
 * current index, and one breadcrumb stack each for UPnP, Tidal and Qobuz navigation, plus the
 * radio channel list.
 */
public class BrowseData
{
    public final String logTag = BrowseData.class.getName();
    
    // SortMode enumeration
    public enum SortMode
    {
        kUnsorted,        // not defined
        kSortByName,      // title (sort by file name)
        kSortByAlbum,     // album title
        kSortByYear,      // album year
        kSortByGenre,     // genre
        kSortByArtist,    // artist
        kSortByAlbumArtist, // album artist
        kSortByTrack,   // track, fake item
        kSortByComposer,   // composer
        kSortByLastMod,   // last modified, date
        kSortUPNP,        // UPnP server
        kSortRadio,       // radio list
        kSortTidal,       // TIDAL core
        kSortQobuz,       // Qobuz core
        kSortInput;       //source input list
        
        /**
         * Parse from short code saved in preference
         * @param code short integer value
         * @return sort mode
         */
        public static SortMode sortModeFromCode(int code)
        {
            // These codes are persisted under "LAST_SORT_MODE", so each value must stay stable and
            // match sortModeToCode; -1 and any unknown code map to kUnsorted.
            SortMode mode = SortMode.kUnsorted;
            switch(code)
            {
                case 0: mode = SortMode.kSortByName; break;
                case 1: mode = SortMode.kSortByAlbum; break;
                case 2: mode = SortMode.kSortByYear; break;
                case 3: mode = SortMode.kSortByGenre; break;
                case 4: mode = SortMode.kSortByArtist; break;
                case 5: mode = SortMode.kSortByAlbumArtist; break;
                case 6: mode = SortMode.kSortByTrack; break;
                case 7: mode = SortMode.kSortByComposer; break;
                case 8: mode = SortMode.kSortByLastMod; break;
                    
                // Local library modes use 0-8; source modes use separate ranges (99-102, 200), so
                // new local modes can take 9 and up without a clash.
                case 99: mode = SortMode.kSortUPNP; break;
                case 100: mode = SortMode.kSortRadio; break;
                case 101: mode = SortMode.kSortTidal; break;
                case 102: mode = SortMode.kSortQobuz; break;
                    
                case 200: mode = SortMode.kSortInput; break;
                    
                case -1:
                default: mode = SortMode.kUnsorted; break;
            }
            return mode;
        }
        
        /**
         * convert sort mode to short code to be saved in preference
         * @param mode sort mode
         * @return short code
         */
        public static int sortModeToCode(SortMode mode)
        {
            // Inverse of sortModeFromCode: every mode survives a round trip through its code.
            int id = -1; // default to invalid
            switch(mode)
            {
                case kUnsorted: id = -1; break;
                case kSortByName: id = 0; break;
                case kSortByAlbum: id = 1; break;
                case kSortByYear: id = 2; break;
                case kSortByGenre: id = 3; break;
                case kSortByArtist: id = 4; break;
                case kSortByAlbumArtist: id = 5; break;
                case kSortByTrack: id = 6; break;
                case kSortByComposer: id = 7; break;
                case kSortByLastMod: id = 8; break;
                    
                case kSortUPNP: id = 99; break;
                case kSortRadio: id = 100; break;
                case kSortTidal: id = 101; break;
                case kSortQobuz: id = 102; break;
                    
                case kSortInput: id = 200; break;
                    
                default: id = -1; break;
                    
            }
            return id;
        }
    } // SortMode
    
    // View mode enumeration
    public enum ViewMode
    {
        kEmpty,
        kAlbum,
        kArtist,
        kSearch,
        kSetup,
        kAllSong,
        kHeaderView;
        
        /**
         * Parse from saved text
         * @param code saved text
         * @return view mode
         */
        public static ViewMode parseViewMode(String code)
        {
            // Only three view modes are persisted; kEmpty, kArtist, kSearch and kSetup are written
            // as "Unknown" and read back as kEmpty. Null text also gives kEmpty.
            ViewMode viewMode = ViewMode.kEmpty;
            if (code == null)
                return viewMode;
            
            if (code.equalsIgnoreCase("Album_Mode"))
            {
                viewMode = kAlbum;
            }
            else if (code.equalsIgnoreCase("AllSong_Mode"))
            {
                viewMode = kAllSong;
            }
            else if (code.equalsIgnoreCase("Header_Mode"))
            {
                viewMode = kHeaderView;
            }
            else
            {
                viewMode = ViewMode.kEmpty;
            }
            return viewMode;
        }
        
        /**
         * Get text as String to save
         * @param mode view mode
         * @return String Code to save
         */
        public static String viewModeToString(ViewMode mode)
        {
            String result;
            switch(mode)
            {
                case kAlbum:
                    result = "Album_Mode";
                    break;
                    
                case kAllSong:
                    result = "AllSong_Mode";
                    break;
                    
                case kHeaderView:
                    result = "Header_Mode";
                    break;
                    
                default:
                    result = "Unknown";
                    break;
            }
            return result;
        }
    } // ViewMode

	/************************************************************************************
	 * DATA MEMBERS
	 ***********************************************************************************/
    public String serverId = "";
    /**
     * Set by selectServer to ServerIndex/<serverId>; index files are loaded and saved relative to
     * it. An empty value means no server folder is available.
     */
    public String cacheDir = "";    // cache directory
    public boolean libraryShown = false;
    
    public ViewMode viewMode = ViewMode.kEmpty; // view mode
    public SortMode sortMode = SortMode.kUnsorted; // sort mode visible to the user
    public BrowseRows currentIndex = null; // current browse state
    public String currentUpnpId = null;
    /**
     * Maps a container id to its saved view-mode text, so returning to that container restores the
     * mode it was left in.
     */
    public ContentValues upnpValues = new ContentValues();
    /**
     * Breadcrumb of {id, friendly name} entries, oldest first; the last entry is the deepest
     * container. Ids are compared case-insensitively.
     */
    public ArrayList<String[]> upnpItems = null;
    
    public String tidalId = null;
    public ContentValues tidalValues = new ContentValues();
    public ArrayList<String[]> tidalItems = null;
    
    public String qobuzId = null;
    public ContentValues qobuzValues = new ContentValues();
    public ArrayList<String[]> qobuzItems = null;
    
    // radio list value:
    // [0] index
    // [1] URI
    // [2] Meta data
    public ArrayList<ArrayList<String>> radioChannels = null;
    /**
     * Initialize data structure
     */
    public BrowseData()
    {
    }
	
	/**
	 * Reset data
	 */
	public void reset()
    {
        sortMode = SortMode.kUnsorted;
        serverId = "";
        cacheDir = "";
        clearCurrentIndex();
	}
	
	/**
	 * Delete server cache when a server is deleted
	 */
	public void deleteServerCache()
	{
		// Nothing is deleted without a selected server. Paths are built from the UUID of
		// CurrentServerData, not from cacheDir. The file list mirrors getSortFileName, so a new
		// index file needs a delete here too; File.delete returns false for a missing file rather
		// than throwing.
		if (cacheDir.length() > 0)
		{
			DeviceData dev = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
			File direct = FileUtils.getDirectory(MainWindowController.mainWindow, "ServerIndex");
			String fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"album.plist";
			File file = new File(fileStr);
			file.delete();
			
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"song.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"album_artist.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"artist.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"composer.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"genre.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"year.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
			fileStr += File.separator+"last_mod.plist";
			file = new File(fileStr);
			file.delete();
			fileStr = direct.toString()+File.separator+dev.getUUID();
            fileStr += File.separator+"upnp.plist";
			file = new File(fileStr);
			file.delete();
            
            // try to delete the album art from server folder
            direct = FileUtils.getDirectory(MainWindowController.mainWindow, "/Server");
            if (direct != null && direct.isDirectory())
            {
                try
                {
                    String dirPath = dev.getUUID();
                    File folder = new File(direct, dirPath);
                    // File.delete only removes an empty directory and reports failure by returning
                    // false, so a folder that still holds files stays in place.
                    folder.delete();
                    
                }
                catch(Exception e)
                {
                    Logger.error(logTag, e.toString());
                }
            }
            
            // also delete album art information cached
            String path = String.format("%s/%s.db", dev.getUUID(), "AlbumArt");
            file = new File(FileUtils.rootDir, path);
            if (file.isDirectory())
            {
                File[] lists = file.listFiles();
                if (lists != null)
                {
                    for (File aFile : lists)
                    {
                        if (aFile.exists())
                        {
                            aFile.delete();
                        }
                    }
                }
                file.delete();
            }
		}
	}
    
    /**
     * @return the currentId
     */
    public BrowseRows getCurrentIndex()
    {
        return currentIndex;
    }
    
    /**
     * @return the mode
     */
    public ViewMode getMode()
    {
        return viewMode;
    }
    
    /**
     * @return the qobuzId
     */
    public String getQobuzId()
    {
        return qobuzId;
    }

	/**
	 * Get sorting visible to the user
	 * @return sort mode
	 */
	public SortMode getSortMode() 
	{
		return sortMode;
	}

    /**
     * @return the tidalId
     */
    public String getTidalId()
    {
        return tidalId;
    }
    
    /**
     * Get the current UPNP Id
     * @return current upnp ID
     */
    public String getCurrentUpnpId()
    {
        return currentUpnpId;
    }
    
    /**
     * Map sort mode to index file name
     * @param sortMode the current sort mode
     * @return file name
     */
    public String getSortFileName(SortMode sortMode)
    {
        // kUnsorted and kSortByTrack have no index file. kSortRadio, kSortTidal, kSortQobuz and
        // kSortInput match no case and also return null. A null name makes loadSortedIndex and
        // saveSortedIndex return without touching storage.
        String filename = null;
        switch(sortMode)
        {
            case kUnsorted:
            case kSortByTrack:
                filename = null;
                break;
    
            case kSortByName:
                filename = "song.plist";
                break;
        
            case kSortByAlbum:
                filename = "album.plist";
                break;
    
            case kSortByYear:
                filename = "year.plist";
                break;
        
            case kSortByGenre:
                filename = "genre.plist";
                break;
        
            case kSortByArtist:
                filename = "artist.plist";
                break;
        
            case kSortByAlbumArtist:
                filename = "album_artist.plist";
                break;
        
            case kSortByComposer:
                filename = "composer.plist";
                break;
                
            case kSortByLastMod:
                filename = "last_mod.plist";
                break;
                
            case kSortUPNP:
                filename = "upnp.plist";
                break;
        }
        return filename;
    }
    
    /**
     * Check if the server has a library: setHidden stores the reverse of its argument
     * @return true if not hidden
     */
    public boolean isLibraryShown()
    {
        return libraryShown;
    }

	/**
	 * Set the current server
	 * @return true if success, false if wrong UUID
	 */
	public boolean selectServer()
	{
		// no valid server 
        if (UPnP_Manager.CurrentServerData == null)
            return false;
    
		// Clears the breadcrumb and the database's current query, so container ids from the
		// previous server are never reused. This runs even if the folder cannot be created.
		clearUpnpItems();
		
		// this is to make sure the folder exist
		File direct = FileUtils.getDirectory(MainWindowController.mainWindow, "ServerIndex");
        // The folder is named by CurrentServerData, the same value stored in serverId. mkdirs also
        // creates missing parents. On failure reset() empties serverId, so applySortMode returns
        // early afterwards.
        File file = new File(direct, UPnP_Manager.CurrentServerData);
        boolean bValid = true;
        if (!file.exists())
            bValid = file.mkdirs();
    
        if (bValid)
        {
            serverId = UPnP_Manager.CurrentServerData;
            cacheDir = file.toString();
        }
        else
        {
            reset(); // error code
        }
        return bValid;
    }
    
    /**
     * Loading an index or create new one, if it is required,
     *
     * @param sortMode the sort mode to generate index for
     * @param isVisible if true, also set it as the current index when it matches the current sort mode
     */
    public void applySortMode(SortMode sortMode, boolean isVisible)
    {
        // no valid server selected
        if (serverId == null || serverId.length() == 0)
            return;
        
        // load index data
        BrowseRows browseState = loadSortedIndex(sortMode);
        
        // check validation of index, ensure index file is conform with locale setting
        switch (sortMode)
        {
            // sort by atrist name, compare it against lang setting mode
            case kSortByArtist:
            // These three indexes depend on preference 4012, which defaults to 0.
            // BrowseRows.getSortDirection holds the value the index was built with; a mismatch
            // discards the cached index so it is rebuilt.
            case kSortByAlbumArtist:
            case kSortByComposer:
                if (browseState != null)
                {
                    SharedPreferences preference;
                    preference = MainWindowController.mainWindow.getSharedPreferences(
                            "DeviceSettingTag",
                            Context.MODE_PRIVATE);
                    int langMode = preference.getInt(SettingsListAdapter.getPreferenceKey(4012), 0);
                    if (browseState.getSortDirection() != langMode)
                    {
                        browseState = null;
                    }
                }
                break;
            default:
                break;
        }
        
        // determine if the current loaded index can be reused
        if (browseState != null)
        {
            // cached index can be used
            if (isVisible)
            {
                // The index becomes current only when the requested mode is the visible one. This
                // lets callers build other modes in the background without replacing what is
                // shown.
                if (this.sortMode == sortMode)
                {
                    currentIndex = browseState;
                }
            }
        }
        else // no cached data, create new index
        {
            switch(sortMode)
            {
                case kSortByName:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryNameSort(null);
                    break;
                        
                case kSortByAlbum:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryAlbumSort(null);
                    break;
                    
                case kSortByYear:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryYearSort(null);
                    break;
                    
                case kSortByGenre:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryGenreSort(null);
                    break;
                    
                case kSortByArtist:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryArtistSort(null);
                    break;
                        
                case kSortByAlbumArtist:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryAlbumArtistSort(null);
                    break;
                        
                case kSortByComposer:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryComposerSort(null);
                    break;
                
                case kSortByLastMod:
                    browseState = MediaLibraryDatabase.getInstance(
                            MainWindowController.mainWindow).queryLastModSort(null);
                    break;

                // Leaves without saving and without changing the current index. This covers
                // kUnsorted, kSortByTrack and every source mode.
                default:
                    // no local index for the other modes
                    return;
            }
    
            // save index to internal flash
            if (browseState != null)
                saveSortedIndex(sortMode, browseState);
            
            // apply new index, when the queried mode is similar to the current mode
            if (isVisible)
            {
                if (this.sortMode == sortMode)
                {
                    this.currentIndex = browseState;
                }
            }
        }
    }
    
    /**
     * Set view mode without updating the controller
     * @param viewMode view mode
     */
    public void setMode(ViewMode viewMode)
    {
        // The view mode is remembered per container only for the active source, keyed by that
        // source's current id. Local sort modes store nothing.
        this.viewMode = viewMode;
        if (sortMode == SortMode.kSortTidal)
        {
            tidalValues.put(this.tidalId, ViewMode.viewModeToString(viewMode));
        }
        else if (sortMode == SortMode.kSortQobuz)
        {
            qobuzValues.put(qobuzId, ViewMode.viewModeToString(viewMode));
        }
        else if (sortMode == SortMode.kSortUPNP)
        {
            upnpValues.put(currentUpnpId, ViewMode.viewModeToString(viewMode));
        }
    }
    
    /**
     * Change sort mode, create new index if needed
     * @param sortMode the new sort mode
     */
	public void setSortMode(SortMode sortMode)
	{
		// Stored in a preferences file named after the current server, so each server keeps its
		// own last sort mode; commit writes synchronously.
		this.sortMode = sortMode;
		SharedPreferences preference = MainWindowController.mainWindow.getSharedPreferences(
				UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
		preference.edit().putInt("LAST_SORT_MODE", SortMode.sortModeToCode(sortMode)).commit();
        
        // always set current index to null
        clearCurrentIndex();
        
        // create new index if app uses local cached music indexes
        if (sortMode == SortMode.kSortUPNP ||
            sortMode == SortMode.kSortTidal ||
            sortMode == SortMode.kSortQobuz ||
            sortMode == SortMode.kSortInput ||
            sortMode == SortMode.kUnsorted)
        {
            if(sortMode == SortMode.kSortUPNP)
            {
                MediaLibraryDatabase db = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow);
                // Reload only when no query is active. getPreviousUpnpId moves currentUpnpId one
                // level up the breadcrumb, or to root "0", as a side effect.
                if (db.getCurrentQuery() == null)
                {
                    db.loadItems(this.getPreviousUpnpId());
                }
            }
            else if (sortMode == SortMode.kSortTidal)
            {
                // nothing right now
            }
            else if (sortMode == SortMode.kSortQobuz)
            {
                // nothing right now
            }
        }
        else
		{
			applySortMode(sortMode, true);
		}
	}
    
    /**
     * Clear the current index
     */
    public void clearCurrentIndex()
    {
        // first clear the current index before more data is load
        currentIndex = null;
    }

	public boolean containsTitle(String title)
	{
        // Case-sensitive substring match against the title decoded from each channel's metadata at
        // [2]. Channels whose metadata does not parse are skipped. radioChannels must be non-null,
        // which refreshRadioChannels ensures.
        for (ArrayList<String> list : radioChannels)
        {
            MediaObject item = MediaObject.getMediaObjectFromDIDL(list.get(2));
            if (item != null)
            {
                if (item.getTitle().contains(title))
                    return true;
            }
        }
        return false;
    }

	/**
	 * Rebuilds all eight local indexes from the downloaded database file, or from the default
	 * database when the path is empty (null is passed). Files are written to Cache first and moved
	 * into ServerIndex/<serverId> only after every query has run, so the old files stay readable
	 * until then.
	 */
	public void cacheIndexes(String serverId, String databasefile)
	{
		File tempDir = FileUtils.getDirectory(MainWindowController.mainWindow, "Cache");
		File cacheDir = new File(FileUtils.getDirectory(MainWindowController.mainWindow, "ServerIndex"), serverId);
		if (!tempDir.exists())
		{
			tempDir.mkdirs();
		}
		if (!cacheDir.exists())
		{
			cacheDir.mkdirs();
		}
        
        SQLiteDatabase mediaDb = null;
        
        // open down loaded database file if source is available
        if (databasefile != null && databasefile.length() != 0)
        {
            // Opened read-only. NO_LOCALIZED_COLLATORS skips the locale setup that needs an
            // android_metadata table, which a downloaded file may lack.
            mediaDb = SQLiteDatabase.openDatabase(databasefile,
                    null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        }
        
		// The count 8, the order and the file names must match the second loop below and
		// getSortFileName. A null result is still serialized; loadSortedIndex then reads null and
		// applySortMode rebuilds that index.
		for (int i = 0; i < 8; i++)
		{
            BrowseRows browseState = null;
            String filename = "";
			switch (i)
			{
				case 0:
					filename = "song.plist";
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryNameSort(mediaDb);
					break;

				case 1:
					filename = "album.plist";
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryAlbumSort(mediaDb);
					break;
	
				case 2:
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryYearSort(mediaDb);
					filename = "year.plist";
					break;
				
				case 3:
					filename = "genre.plist";
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryGenreSort(mediaDb);
					break;
				
				case 4:
					filename = "artist.plist";
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryArtistSort(mediaDb);
					break;
                    
                case 5:
                    filename = "album_artist.plist";
                    browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryAlbumArtistSort(mediaDb);
                    break;
						
				case 6:
					filename = "composer.plist";
					browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryComposerSort(mediaDb);
					break;
                        
                case 7:
                    filename = "last_mod.plist";
                    browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).queryLastModSort(mediaDb);
                    break;
			}
			FileOutputStream fileOut = null;
			try
			{
				File save = new File(tempDir, filename);
				if (save.exists())
				{
					save.delete();
				}
				fileOut = new FileOutputStream(save);
				ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(fileOut));
				out.writeObject(browseState);
				out.flush();
				out.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				closeQuietly(fileOut);
			}
		}
        
        // close the temp database file
        if (mediaDb != null)
        {
            // Closed only after all eight queries have used it.
            mediaDb.close();
        }
        
        // update the new index files from cache folder to server folder
        String filename = "";
		for (int i = 0; i < 8; i++)
		{
			switch (i)
			{
				case 0:
					filename = "song.plist";
					break;
					
				case 1:
					filename = "album.plist";
					break;
	
				case 2:
					filename = "year.plist";
					break;
				
				case 3:
					filename = "genre.plist";
					break;
					
				case 4:
					filename = "artist.plist";
					break;
                    
                case 5:
                    filename = "album_artist.plist";
                    break;
				
				case 6:
					filename = "composer.plist";
					break;
                    
                case 7:
                    filename = "last_mod.plist";
                    break;
			}
			File saveTemp = new File(tempDir, filename); //temp
			File saveCache = new File(cacheDir, filename); //cache
			if (saveCache.exists())
			{
				saveCache.delete();
			}
			// The old cache file is already gone at this point. If the temp file was never
			// written, that mode has no file and is rebuilt on the next applySortMode.
			saveTemp.renameTo(saveCache);
		}
        
        // rename the media db file to use the serverId
		File mediaDbFile = FileUtils.rootDir;
        // The downloaded database is expected at rootDir/update.db and replaces <serverId>.db. If
        // update.db is absent, the existing database is left untouched.
        File prev = new File(mediaDbFile, "update.db");
        File next = new File(mediaDbFile, serverId + ".db");
        if (prev.exists())
        {
            if (next.exists())
            {
                next.delete();
            }
            prev.renameTo(next);
        }
	}

	public String getQobuzName(String id)
	{
		// Linear, case-insensitive lookup returning "" when the id is absent. qobuzItems must be
		// non-null.
		for (String[] items : qobuzItems) 
		{
			if(id.equalsIgnoreCase(items[0]))
				return items[1];
		}
		return "";
	}
    
    /**
     * @return the radioChannels
     */
    public ArrayList<ArrayList<String>> peekRadioChannels()
    {
        // Returns the last fetched list without contacting the renderer. It is null before the
        // first refresh.
        return radioChannels;
    }
    
    /**
     * @return the radioChannels
     */
    public ArrayList<ArrayList<String>> getRadioChannels()
    {
        // refresh data from server before return
        // no point in saving the result.
        refreshRadioChannels();
        return radioChannels;
    }
    
	public String getTidalName(String id)
	{
		for (String[] items : tidalItems) 
		{
			if(id.equalsIgnoreCase(items[0]))
				return items[1];
		}
		return "";
	}
	
    /**
     * Get the friendly name of a UPNP container
     * @param id container ID
     * @return the friendly name
     */
	public String getUpnpName(String id)
	{
		for (String[] items : upnpItems) 
		{
			if(id.equalsIgnoreCase(items[0]))
				return items[1];
		}
		return "";
	}

	/**
	 * Check if this is a Minim/Lumin Server
	 * @return true if this is Minim/Lumin server
	 */
	public boolean isMinimOrLuminServer()
	{
        // must be Lumin Server SDK
        if (LuminController.getInstance().isLuminserver())
            return true;
        
        // at least select a server
        DeviceData dev = LuminController.getInstance().getCurrentServer();
        if (dev == null)
        {
            // With no current server, falls back to the last used one.
            dev = UPnP_Manager.LoadServerDevice(UPnP_Manager.getLastServer());
            if (dev == null)
                return false;
        }
        
		String modelName = dev.getModelName();
		if (modelName != null && modelName.length() != 0)
        {
            // minim
            if (modelName.equalsIgnoreCase("MinimServer"))
                return true;
            
            // Lumin L1 music server
            if (modelName.equalsIgnoreCase("LUMIN L1 Music Server"))
                return true;
        }
        return false;
	}
	
	public void setHidden(boolean hidden) 
	{
		this.libraryShown = !hidden;
	}

	public boolean hasServerId()
	{
		return this.serverId != null && !this.serverId.isEmpty();
	}
	
	private static void closeQuietly(Closeable stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve a cached sorted index
	 * @param sortMode sort mode
	 * @return Index data
	 */
	public BrowseRows loadSortedIndex(SortMode sortMode)
	{
        BrowseRows result;
        FileInputStream fileIn = null;
        
		// getSortFileName would also return null here; this check simply skips building the name.
		if (sortMode == SortMode.kUnsorted)
            return null;
        
		// load stored sorted index
		String fileName = getSortFileName(sortMode);
		if (fileName == null)
        {
            return null;
        }
		try
		{
            // cache directory
			File tempDir = new File(cacheDir);
            
            // index file
			File inputFile = new File(tempDir, fileName);
            // A missing file, or any read or class mismatch in the catch below, gives null, and
            // callers treat null as "build a new index".
            if (!inputFile.exists())
            {
                return null;
            }
            
            ObjectInputStream in;
			fileIn = new FileInputStream(inputFile);
			in = new ObjectInputStream(new GZIPInputStream(fileIn));
		    result = (BrowseRows)in.readObject();
            in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            closeQuietly(fileIn);
            result = null;
		}
        
        return result;
	}
    
    /**
     * refresh radioChannels from Lumin server
     * @return true if the radio list was loaded
     */
    public boolean refreshRadioChannels()
    {
        // allocate new data if required
        // otherwise, reset it content
        if (radioChannels == null)
        {
            // Cleared before the checks, so a failed refresh leaves an empty list instead of stale
            // channels. If a channel lookup fails partway, the list holds only the channels read
            // so far.
            radioChannels = new ArrayList<ArrayList<String>>();
        }
        else
        {
            radioChannels.clear();
        }
        
        // make sure a renderer is available
        if (!LuminController.getInstance().isRendererSelected())
            return false;

        // make sure the server supports radio
        if (!LuminController.getInstance().isRadioSupported())
        {
            return false;
        }
        
        // get the available channel ids
        int list[] = LuminController.getInstance().getCurrentRadioList();
        if (list == null)
        {
            return false;
        }
        
        // for each item, retrieve the URI and MetaData of the list
        for(int id : list)
        {
            RadioChannel channel = LuminController.getInstance().getRadioChannel(id);
            if (channel == null)
                return false;
            
            ArrayList<String> items = new ArrayList<String>();

            // The order must match the layout described at radioChannels: [0] id, [1] URI, [2]
            // metadata.
            items.add(Integer.toString(channel.Id));
            items.add(channel.Uri);
            items.add(channel.MetaData);
            
            radioChannels.add(items);
        }
        
        return true;
    }
	/**
	 * Query remaining Qobuz items
	 * @return number of remaining items
	 */
	public int countQobuzRemaining() 
	{
		// Counts the entries after the current id. With 5 entries and the current id at index 1,
		// this returns 5 - 2 = 3. When the id is absent, it returns the full size.
		if (qobuzItems != null && !qobuzItems.isEmpty())
        {
            boolean found = false;
			int total = qobuzItems.size();
			int i = 0;
			for (i = 0 ; i < qobuzItems.size(); i++)
			{
				String[] items = qobuzItems.get(i);
				if (qobuzId.equalsIgnoreCase(items[0]))
				{
                    found = true;
                    break;
				}
			}
            
            if (found)
            {
                return (total - (i + 1));
            }
            return total;
		}
        return 0;
	}

    /**
     * This method return true if the first Qobuz item
     * @return true if the first Qobuz item
     */
	public boolean isQobuzFirst() 
	{
		// True when the list is empty or the current id is not in it.
		if (qobuzItems != null && !qobuzItems.isEmpty())
        {
			for (String[] items : qobuzItems)
			{
				if (qobuzId.equalsIgnoreCase(items[0]))
					return false;
			}
		}
		return true;
	}

    /**
     * Get Qobuz item at the position
     * @param position item index
     * @return Qobuz item
     */
	public String[] getQobuzItemAt(int position) 
	{
		// Positions count from the deepest end: with 3 entries, position 0 is index 2 and position
		// 2 is index 0. Position 3 (== size) is the root, which resets the id to "0" with album
		// view.
		if (qobuzItems == null || qobuzItems.isEmpty() ||
			position == qobuzItems.size())
		{
			qobuzId = "0";
			qobuzValues.put("0", ViewMode.viewModeToString(ViewMode.kAlbum));
			return new String[] {qobuzId, "Qobuz"};
		}
		int index = qobuzItems.size()-1-position;
		qobuzId = qobuzItems.get(index)[0];
		return qobuzItems.get(index);
	}

    /**
     * Get previous Qobuz Id
     * @return previous Qobuz Id
     */
	public String getPreviousQobuzId() 
	{
		// An empty stack goes to root "0" and resets the search state. Otherwise the search runs
		// from the deepest entry and steps one level up. If the id is first or absent, the result
		// is "0" without a search state reset.
		if (qobuzItems == null || qobuzItems.isEmpty())
		{
			qobuzId = "0";
			MainWindowController.mainWindow.browseViewController.applySearchState(0);
			return qobuzId;
		}
		
		for (int i = qobuzItems.size() - 1 ; i >= 0 ; i--)
		{
			String[] items = qobuzItems.get(i);
			if (qobuzId.equalsIgnoreCase(items[0]))
			{
				if (i == 0) // Load from beginning
				{
					break;
				}
				
				items = qobuzItems.get(i-1);
				qobuzId = items[0];
				return qobuzId;
			}
		}
		qobuzId = "0";
		return qobuzId;
	}
	
	/**
	 * Save built in to storage device
	 * @param sortMode the sort mode to save
	 * @param browseState index data to save
	 * @return true if success
	 */
	public boolean saveSortedIndex(SortMode sortMode, BrowseRows browseState)
	{
		// An existing file is overwritten, because FileOutputStream truncates it.
		if (sortMode == SortMode.kUnsorted)
			return false;
        FileOutputStream fileOut = null;
        // get the file name of the sort mode
		String fileName = getSortFileName(sortMode);
        if (fileName == null)
            return false;
        
		try
		{
            // cache directory
			File tempDir = new File(cacheDir);
            
            // cached file location
			File save = new File(tempDir, fileName);
			
            // write the object out as compress file
			fileOut = new FileOutputStream(save);
			ObjectOutputStream out = new ObjectOutputStream(
                    new GZIPOutputStream(fileOut));
			out.writeObject(browseState);
			out.flush();
			out.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
            closeQuietly(fileOut);
            return false;
		}
        return true;
	}

    /**
     * Push qobuzId and username into list
     * @param newId item Id
     * @param userName friendly name
     */
	public void pushQobuzItem(String newId, String userName) 
	{
		if (qobuzItems == null)
			qobuzItems = new ArrayList<String[]>();
		
		// Trims entries deeper than the current id, starting from the deepest end, then appends.
		// With [a,b,c] and current b, pushing d gives [a,b,d]. If the current id is absent, the
		// whole list is emptied. qobuzId must be non-null when the list is non-empty.
		for (int i = qobuzItems.size() - 1; i >= 0 ; i--)
		{
			if (qobuzId.equalsIgnoreCase(qobuzItems.get(i)[0]))
				break; // found a match
			
			qobuzItems.remove(qobuzItems.remove(i));
		}
		
		String[] userData = {newId, userName};
		// The new id takes the view mode active at the moment of the push.
		qobuzValues.put(newId, ViewMode.viewModeToString(this.getMode()));
		qobuzItems.add(userData);
		qobuzId = newId;
	}

    /**
     * Push tidalId and userName into list
     * @param newId the current id
     * @param userName friendly name
     */
	public void pushTidalItem(String newId, String userName) 
	{
		if (tidalItems == null)
        {
			tidalItems = new ArrayList<String[]>();
        }
		
		// Same trim-and-append rule as pushQobuzItem, applied to tidalItems and tidalId.
		for (int i = tidalItems.size() - 1; i >= 0 ; i--)
		{
			if (tidalId.equalsIgnoreCase(tidalItems.get(i)[0]))
				break; // found a match
			
			tidalItems.remove(tidalItems.remove(i));
		}
		
		String[] userData = {newId, userName};
		tidalValues.put(newId, ViewMode.viewModeToString(this.getMode()));
		tidalItems.add(userData);
		tidalId = newId;
	}

    /**
     * Push upnpId and userName into list
     * @param newId the current id
     * @param userName friendly name
     */
	public void pushUpnpItem(String newId, String userName) 
	{
		if (upnpItems == null)
        {
			upnpItems = new ArrayList<String[]>();
        }
		
		// Same trim-and-append rule as pushQobuzItem, applied to upnpItems and currentUpnpId.
		for (int i = upnpItems.size() - 1; i >= 0 ; i--)
		{
			if (currentUpnpId.equalsIgnoreCase(upnpItems.get(i)[0]))
				break; // found a match
			
			upnpItems.remove(upnpItems.remove(i));
		}
        
		String[] userData = {newId, userName};
		upnpValues.put(newId, ViewMode.viewModeToString(this.getMode()));
		upnpItems.add(userData);
        currentUpnpId = newId;
	}

	/**
	 * Query the search results for the current sort mode and use them as the current index
	 * @return true if success
	 */
	public boolean loadSearchResults(String searchkey)
	{
        BrowseRows browseState;
        
		// Search runs only for local sort modes. Radio and UPnP report success without changing
		// the index; other modes fail.
		switch (sortMode)
		{
			case kSortByName:
				browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryNameSortFiltered(null, searchkey);
				break;

			case kSortByAlbum:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryAlbumSortFiltered(null, searchkey);
				break;
              
			case kSortByYear:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryYearSortFiltered(null, searchkey);
				break;
				
			case kSortByGenre:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryGenreSortFiltered(null, searchkey);
				break;
                
			case kSortByArtist:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryArtistSortFiltered(null, searchkey);
				break;
                
			case kSortByAlbumArtist:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryAlbumArtistSortFiltered(null, searchkey);
                break;

			case kSortByComposer:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryComposerSortFiltered(null, searchkey);
				break;
            case kSortByLastMod:
                browseState = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).
                    queryLastModSortFiltered(null, searchkey);
				break;

			case kSortRadio:
			case kSortUPNP: // do nothing for these cases
				return true;
            default:
                return false;
		}
        
        // return false if query returned nothing
        if (browseState == null || browseState.getAlbumRows().isEmpty())
        {
            return false;
        }
        else
        {
            this.currentIndex = browseState;
            return true;
        }
	}

	public void clearTidalItems() 
	{
		// Dropping the breadcrumb also ends both Tidal sessions.
		tidalId = null;
		if (tidalItems != null)
			tidalItems.clear();
		tidalItems = null;
		TidalService.getInstance().logout();
		TidalService2.getInstance().logout();
	}

	/**
	 * Check whether the item before the current TIDAL item is a folder
	 * @return true if a previous folder exists
	 */
	public boolean hasPreviousTidal() 
	{
		if (tidalItems == null || tidalItems.isEmpty())
			return false;
		
		String lastItem = null;
		// Looks at the entry just before the current id. The result is true only if the provider
		// says that id is a folder. If the current id is first or absent, the result is false.
		for (String[] items : tidalItems)
		{
			if (tidalId.equalsIgnoreCase(items[0]))
			{
				if (lastItem == null)
					return false;
				else
				{
					return TidalProvider.getProvider().isFolder(lastItem);
				}
			}
			
			lastItem = items[0];
		}
		return false;
	}

	/**
	 * Query remaining Tidal items
	 * @return number of remaining items
	 */
	public int countTidalRemaining() 
	{
		// Same counting as countQobuzRemaining: with 5 entries and the current id at index 1, the
		// result is 3.
		if (tidalItems != null && !tidalItems.isEmpty())
        {
            boolean bFound = false;
			int total = tidalItems.size();
			int i = 0;
			for (i = 0 ; i < tidalItems.size(); i++)
			{
				String[] items = tidalItems.get(i);
				if (tidalId.equalsIgnoreCase(items[0]))
				{
					bFound = true;
					break;
				}
			}
            if (bFound)
            {
                return (total - (i + 1));
            }
            return total;
		}
		return 0;
	}

	public boolean isTidalFirst() 
	{
		if (tidalItems != null && !tidalItems.isEmpty())
        {
			for (String[] items : tidalItems)
			{
				if (tidalId.equalsIgnoreCase(items[0]))
					return false;
			}
		}
		return true;
	}

    /**
     * Get TIDAL item at the position
     * @param position item index
     * @return TIDAL item
     */
	public String[] getTidalItemAt(int position) 
	{
		// Same position rule as getQobuzItemAt; position == size returns the root "0" labeled
		// "TIDAL".
		if (tidalItems == null || tidalItems.isEmpty() ||
			position == tidalItems.size())
		{
			tidalId = "0";
			tidalValues.put("0", ViewMode.viewModeToString(ViewMode.kAlbum));
			return new String[] {tidalId, "TIDAL"};
		}
		int index = tidalItems.size()-1-position;
		tidalId = tidalItems.get(index)[0];
		return tidalItems.get(index);
	}

    /**
     * Query previous TIDAL Id
     * @return previous TIDAL id
     */
	public String getPreviousTidalId() 
	{
		// Same stepping rule as getPreviousQobuzId.
		if (tidalItems == null || tidalItems.isEmpty())
		{
			tidalId = "0";
			MainWindowController.mainWindow.browseViewController.applySearchState(0);
			return tidalId;
		}
		
		for (int i = tidalItems.size() - 1 ; i >= 0 ; i--)
		{
			String[] items = tidalItems.get(i);
			if (tidalId.equalsIgnoreCase(items[0]))
			{
				if (i == 0) // Load from beginning
				{
					break;
				}
				
				items = tidalItems.get(i-1);
				tidalId = items[0];
				return tidalId;
			}
		}
		tidalId = "0";
		return tidalId;
	}
	
	/**
	 * Remove all cached container Ids and clear the current query
	 */
	public void clearUpnpItems()
	{
		// With the query cleared, setSortMode(kSortUPNP) reloads. Since upnpItems is null,
		// getPreviousUpnpId then resolves to root "0".
		currentUpnpId = null;
		if (upnpItems != null)
			upnpItems.clear();
		upnpItems = null;
		MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).clearCurrentQuery();
	}
    
    /**
     * Query the amount of item remaining from current index
     * @return amount of remaining items 
     */
	public int getUpnpRemainingCount()
	{
		// Same counting as countQobuzRemaining, applied to upnpItems.
		if (upnpItems != null && !upnpItems.isEmpty())
        {
            boolean bFound = false;
			int total = upnpItems.size();
			int i = 0;
			for (i = 0 ; i < upnpItems.size(); i++)
			{
				String[] items = upnpItems.get(i);
				if (currentUpnpId.equalsIgnoreCase(items[0]))
				{
					bFound = true;
					break;
				}
			}
            if (bFound)
            {
                return total - (i + 1);
            }
            return total;
		}
        return 0;
	}
	
    /**
     * Return true if the current id is not in the list
     * @return true if absent
     */
	public boolean isCurrentUpnpAbsent() 
	{
		if (upnpItems != null && !upnpItems.isEmpty())
        {
			for (String[] items : upnpItems)
			{
				if (currentUpnpId.equalsIgnoreCase(items[0]))
					return false;
			}
		}
		return true;
	}
	
    /**
     * Get UPNP item at the position
     * @param position item index
     * @return UPNP item
     */
	public String[] getUpnpItemAt(int position) 
	{
		// The root entry is labeled with the current server's model name, so a current server must
		// be selected.
		String name = LuminController.getInstance().getCurrentServer().getModelName();
		// Any position at or past the size returns the root "0" with album view.
		if (upnpItems == null || upnpItems.isEmpty() || position >= upnpItems.size())
		{
			currentUpnpId = "0";
			upnpValues.put("0", ViewMode.viewModeToString(ViewMode.kAlbum));
			return new String[] {currentUpnpId, name};
		}
		int index = upnpItems.size()-1-position;
		currentUpnpId = upnpItems.get(index)[0];
		return upnpItems.get(index);
	}
	
    /**
     * Query previous UPNP container Id
     * @return previous container Id
     */
	public String getPreviousUpnpId() 
	{
		// Same stepping rule as getPreviousQobuzId.
		if (upnpItems == null || upnpItems.isEmpty())
		{
			currentUpnpId = "0";
			MainWindowController.mainWindow.browseViewController.applySearchState(0);
			return currentUpnpId;
		}
		
		for (int i = upnpItems.size() - 1 ; i >= 0 ; i--)
		{
			String[] items = upnpItems.get(i);
			if (currentUpnpId.equalsIgnoreCase(items[0]))
			{
				if (i == 0) // Load from beginning
				{
					break;
				}
				
				items = upnpItems.get(i-1);
				currentUpnpId = items[0];
				return currentUpnpId;
			}
		}
		currentUpnpId = "0";
		return currentUpnpId;
	}
}
