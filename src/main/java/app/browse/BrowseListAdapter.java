/*
 * Feeds a ListView on the browse screen from several sources: a local library index grouped by
 * name, album, artist, year and similar keys, UPnP results from the media database, Tidal and
 * Qobuz result pages, and internet radio channels. reloadItems is the entry point. It reads the
 * current browse model, clears all state, loads index rows and builds the fast-scroll sections.
 * Then, per sort mode, it leaves rows empty so the asynchronous callbacks can append to it. Column
 * 0 of a row often holds its index into mediaObjects, tidalResults or qobuzResults, so those lists
 * must grow in step with rows, and getView reads the columns by sort mode.
 */
package app.browse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.image.ImageFetcher2;
import app.image.Logger;
import app.resources.StringResources;
import app.settings.SettingsListAdapter;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;

/**
 * Listens to the media database, the Tidal provider and the Qobuz service. Each callback first
 * checks the current sort mode, so only the active source changes the rows.
 */
public class BrowseListAdapter extends SettingsAdapter
        implements SectionIndexer, MediaLibraryDatabase.ResultListener, TidalProvider.ResultCallback, QobuzService.PageListener {
    /**
     * Browse model re-read from the controller on every reloadItems. Its sort mode selects the
     * source, the column layout and the cell style used by the other methods. It is null until the
     * first reload, and the database callback returns early while it is.
     */
    public BrowseData browseSource = null;
    /**
     * Rows currently shown. This is null after clearItems until reloadItems assigns index rows or
     * a reset method creates an empty list, and the callbacks drop their results while it is null.
     * For UPnP, Tidal and Qobuz rows the columns are [own index, title, image URL]. For radio
     * rows, column 0 is parsed as an integer and column 2 holds DIDL text.
     */
    public ArrayList<ArrayList<String>> rows;
    /**
     * Album rows kept next to track rows from the current index. In the grouped sort modes getView
     * parses column 1 of a row as an index into this list to find a cover. Set only when the index
     * has track rows.
     */
    public ArrayList<ArrayList<String>> albumRows;
    /**
     * UPnP objects in the order their rows were appended, so the number in a UPnP row's column 0
     * indexes this list. Created once, then only cleared.
     */
    public ArrayList<MediaObject> mediaObjects;
    /**
     * Tidal items shown so far, plus the cursor of the listing they belong to. An empty cursor
     * marks a listing that has received no result yet.
     */
    public TidalProvider.ResultList tidalResults;
    /**
     * Qobuz items shown so far, plus the path of the listing they belong to. An empty path marks a
     * listing that has received no page yet.
     */
    public QobuzService.ResultPage qobuzResults;
    public ArrayList<MediaObject> radioObjects;  // only contains filtered radio items

    /**
     * Fast-scroll section labels, rebuilt at the end of reloadItems in the order they first appear
     * in rows. Each label is a key of sectionPositions.
     */
    public String[] sectionTitles;
    /**
     * Maps each section label to the first row position that carries it. It is a LinkedHashMap, so
     * key order follows first appearance, and positions therefore rise with section index as
     * getSectionForPosition expects.
     */
    public HashMap<String, Integer> sectionPositions;
    /**
     * Set once UPnP results contain more than one object type, compared ignoring case. getView
     * then shows a type icon on each UPnP row. It is reset on each reload together with
     * firstObjectType.
     */
    public boolean mixedTypes = false;
    /**
     * Object type of the first UPnP result accepted since the last reload; later results are
     * compared against it.
     */
    public String firstObjectType = null;

    public final String logTag = BrowseListAdapter.class.getName();

    /**
     * Registers as listener with the database and the Qobuz service, and passes itself to the
     * Tidal provider, before the first reloadItems. The list is therefore built with every
     * callback already in place. The database is looked up with the main window, not with the
     * passed activity.
     */
    public BrowseListAdapter(Activity activity)
    {
        super(activity);

        MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).setListener(this);
        TidalProvider.getProvider().fetchItems(this);
        QobuzService.getInstance().setListener(this);
        reloadItems();
    }

    /**
     * In the library sort modes this returns column 1 of the row as an integer, and in album mode
     * the position itself. Every other mode returns 0. A null row, or a null sort mode in the
     * switch, raises NullPointerException, which is printed and also yields 0.
     */
    public int getNumericSortKey(int position) {
        BrowseData.SortMode sortMode = browseSource.getSortMode();
        try {
            switch (sortMode) {
                case kSortByName:
                case kSortByArtist:
                case kSortByAlbumArtist:
                case kSortByComposer:
                case kSortByGenre:
                case kSortByYear:
                case kSortByLastMod:
                    return Integer.parseInt(getRow(position).get(1));
                case kSortByAlbum:
                    return position;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Works only in radio mode. Each shown row carries its station id as item id, so a filtered
     * list still maps right; any failure returns -1.
     */
    public int getRadioId(int position) {
        if (browseSource.getSortMode() == BrowseData.SortMode.kSortRadio) {
            try {
                Integer id = (int) getItemId(position);
                return id;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Resolves the row through column 0, which holds the item's index in qobuzResults, and reports
     * its streamable flag. Any failure along the way is printed and gives false: no row, a
     * non-numeric column, or an index out of range.
     */
    public boolean isQobuzStreamable(int position) {
        boolean bPlayable = false;
        try {
            QobuzService.BrowseItem item = qobuzResults.getItem(Integer.parseInt(getRow(position).get(0)));
            if (item.streamable) {
                bPlayable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bPlayable;
    }

    /**
     * Same lookup as isQobuzStreamable. It is true only when the item's type equals "Track"
     * exactly, case-sensitive. A null type or a failed lookup gives false.
     */
    public boolean isQobuzTrack(int position) {
        boolean bQobuzTrack = false;
        try {
            QobuzService.BrowseItem item = qobuzResults.getItem(Integer.parseInt(getRow(position).get(0)));
            if (item.type != null) {
                if (item.type.equals("Track")) {
                    bQobuzTrack = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bQobuzTrack;
    }

    /**
     * Tidal counterpart of isQobuzStreamable: column 0 of the row indexes tidalResults and the
     * item's playable flag is returned. Failures are printed and give false.
     */
    public boolean isTidalPlayable(int position) {
        boolean bPlayable = false;
        try {
            TidalProvider.MediaItem item = tidalResults.getItem(Integer.parseInt(getRow(position).get(0)));
            if (item.playable) {
                bPlayable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bPlayable;
    }

    /**
     * True only for a Tidal item whose type equals "Track" exactly. A null type or a failed lookup
     * gives false, as in isQobuzTrack.
     */
    public boolean isTidalTrack(int position) {
        boolean bTidalTrack = false;
        try {
            TidalProvider.MediaItem item = tidalResults.getItem(Integer.parseInt(getRow(position).get(0)));
            if (item.type != null) {
                if (item.type.equals("Track")) {
                    bTidalTrack = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bTidalTrack;
    }

    /**
     * For UPnP rows, column 0 indexes mediaObjects, and an object that is not a container counts
     * as a leaf. A failed lookup returns false, so that row reads as a container.
     */
    public boolean isLeafItem(int position) {
        boolean bLeafItem = false;
        try {
            MediaObject obj = mediaObjects.get(Integer.parseInt(getRow(position).get(0)));
            bLeafItem = !obj.IsContainer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bLeafItem;
    }

    /**
     * Unlike the is* checks, position is used directly as an index into qobuzResults, not through
     * getRow. The list is rebuilt only when the controller's click handler returns true.
     */
    public void refreshQobuzItem(int position) {
        QobuzService.BrowseItem item = qobuzResults.getItem(position);
        if (MainWindowController.mainWindow.browseViewController.onQobuzItemClicked(item)) {
            reloadItems();
        }
    }

    /**
     * Tidal counterpart of refreshQobuzItem: position indexes tidalResults directly, and
     * reloadItems runs only when the controller's handler returns true.
     */
    public void refreshTidalItem(int position) {
        TidalProvider.MediaItem item = tidalResults.getItem(position);
        if (MainWindowController.mainWindow.browseViewController.onTidalItemClicked(item)) {
            reloadItems();
        }
    }

    /**
     * Resolves the object through the row's column 0, as isLeafItem does, and reloads when the
     * controller's handler returns true. Lookup or handler failures are printed and leave the list
     * as it is.
     */
    public void refreshUpnpItem(int position) {
        try {
            MediaObject obj = mediaObjects.get(Integer.parseInt(getRow(position).get(0)));
            if (MainWindowController.mainWindow.browseViewController.onUpnpItemClicked(obj)) {
                reloadItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensures rows is a non-null empty list before onPageLoaded appends to it, since that callback
     * ignores pages while rows is null. Afterwards the controller updates the Qobuz title.
     */
    public final void resetQobuzList() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.clear();
        MainWindowController.mainWindow.browseViewController.updateQobuzTitle();
    }

    /**
     * Same as resetQobuzList for Tidal. The Tidal callback also needs a non-null rows list before
     * it appends anything.
     */
    public final void resetTidalList() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.clear();
        MainWindowController.mainWindow.browseViewController.updateTidalTitle();
    }

    /**
     * Same as the other reset methods, for UPnP results from the database. Afterwards the
     * controller's UPnP search update runs.
     */
    public final void resetUpnpList() {
        if (rows == null) {
            rows = new ArrayList<>();
        }
        rows.clear();
        MainWindowController.mainWindow.browseViewController.updateSearchUpnp();
    }
    /*****************************************************************************************
     * getRow
     * Input: position
     * Output: ArrayList of data, result, column text of 0..n
     *****************************************************************************************/
    public ArrayList<String> getRow(int position) {
        // getItemId is inherited and maps the adapter position to a row index. An index outside
        // rows, or a null rows list, yields null instead of an exception, so callers must handle
        // null.
        int i = (int) getItemId(position);
        if (rows != null && i > -1 && i < rows.size()) {
            return rows.get(i);
        }
        return null;
    }

    /**
     * Indexes mediaObjects directly by position, not through getRow. Positions at or past the end
     * give null; the method expects a non-negative position.
     */
    public MediaObject getMediaObject(int position) {
        if (position < mediaObjects.size()) {
            return mediaObjects.get(position);
        }
        return null;
    }

    /*****************************************************************************************
     * onResult
     * Handles the result response from Database
     *****************************************************************************************/

    @Override
    public void onResult(final String key, ArrayList<MediaObject> results)
    {
        // Without a browse model reloadItems has not run yet, so there is no current folder to
        // match results against.
        if (browseSource == null) {
            return;
        }

        // Database results only feed the library and UPnP listings. In Tidal, Qobuz and radio
        // modes the rows belong to another source, so these results are dropped.
        BrowseData.SortMode sortMode = browseSource.getSortMode();
        switch (sortMode) {
            case kSortTidal:
            case kSortQobuz:
            case kSortRadio:
                return;
            default:
            break;
        }
        // A shallow copy is taken before the work moves to the UI thread, so later changes to the
        // caller's list cannot alter what gets appended. The MediaObjects themselves are shared.
        final ArrayList<MediaObject> copy = (ArrayList<MediaObject>) results.clone();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check it's for the current directory. Silently ignore if no longer browsing the queried folder
                if (!key.equalsIgnoreCase(browseSource.getCurrentUpnpId()))
                    return;

                // rows is null between clearItems and resetUpnpList, and results arriving then
                // have no list to go into.
                if (rows == null) {
                    return;
                }

                // New rows are numbered from the current end, and each object is appended to
                // mediaObjects in the same step. Column 0 therefore stays equal to the object's
                // index there, as long as both lists start at the same length. Example: with 3
                // rows shown and 2 accepted objects, the rows get ids "3" and "4" and the objects
                // land at mediaObjects[3] and [4].
                int lastPosition = rows.size();
                int position = lastPosition;

                if (copy != null && !copy.isEmpty()) {
                    // Filter results containing the search term
                    boolean enableFilter = false;
                    String filter = BrowseViewFragment.getSearchText();
                    // Filtering applies only when the search state is 1 and the search text is
                    // non-empty. The match is a case-sensitive substring test on the title.
                    if (BrowseViewFragment.getSearchState() == 1 && filter != null && !filter.isEmpty()) {
                        enableFilter = true;
                    }
                    for (MediaObject object : copy) {
                        if (object != null) {
                            if (!enableFilter || object.getTitle().contains(filter)) {
                                // The first accepted object sets the reference type. The first
                                // later object of another type sets mixedTypes once and asks the
                                // header list for a delayed refresh, so rows already drawn get
                                // their type icons. Once the list is mixed, the test is skipped.
                                if (!mixedTypes) {
                                    if (firstObjectType == null) {
                                        firstObjectType = object.getObjectType();
                                    } else if (!firstObjectType.equalsIgnoreCase(object.getObjectType())) {
                                        mixedTypes = true;
                                        BrowseListFragment fragment = MainWindowController.mainWindow.browseViewController.headerFragment;
                                        if (fragment != null) {
                                            fragment.refreshListDelayed();
                                        }
                                    }
                                }
                                ArrayList<String> list = new ArrayList<String>();
                                list.add(Integer.toString(position));
                                list.add(object.getTitle());
                                list.add(object.getAlbumArt());
                                rows.add(list);
                                // Passes the title and the row's index to the inherited
                                // addImageItemAt, keeping that index the same as column 0.
                                addImageItemAt(object.getTitle(), position);
                                position++;
                                mediaObjects.add(object);
                            }
                        }
                    }
                }
                // Notifies even when nothing was accepted, so an empty result still redraws the
                // list.
                notifyDataSetChanged();

                // Keys containing "SearchItem" are search queries. The title shows the query's
                // name and the running total in mediaObjects, not just this batch: 40 earlier
                // objects plus 10 new ones gives "(50 ...)".
                if (key.contains("SearchItem")) {
                    MainWindowController.mainWindow.browseViewController.setTitleText(
                            String.format("%s: %s (%d %s)", getString2(StringResources.search),
                            browseSource.getUpnpName(key),
                            mediaObjects.size(), getString2(StringResources.items))
                    );
                }
            }
        });
    }

    public QobuzService.BrowseItem getQobuzItem(int position) {
        // Checks only the upper bound; position indexes qobuzResults directly.
        if (position < qobuzResults.items.size()) {
            return qobuzResults.getItem(position);
        }
        return null;
    }

    @Override
    public void onPageLoaded(final String id, final QobuzService.ResultPage result) {
        // Pages are ignored unless Qobuz is the active source and resetQobuzList has created rows.
        if (browseSource.getSortMode() != BrowseData.SortMode.kSortQobuz) {
            return;
        }
        if (rows == null) {
            return;
        }
        // A null or empty page skips all merging but still reaches the redraw below. A page whose
        // id is not the model's current Qobuz id belongs to an earlier listing, and it returns
        // without redrawing.
        if (result != null && !result.items.isEmpty()) {
            if (!id.equals(MainWindowController.mainWindow.browseViewController.browseModel.getQobuzId())) {
                // Non-matching path, stale request, ignore
                return;
            }
            // An empty stored path means this is the first page of a new listing. The id becomes
            // the path, and every item is appended with column 0 numbered from the end of rows, so
            // that number indexes qobuzResults.items.
            if (qobuzResults.path.length() == 0) {
                qobuzResults.path = id;
                int position = rows.size();
                for (QobuzService.BrowseItem item: result.items) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(Integer.toString(position)); // keeps index of itself
                    list.add(item.itemTitle);
                    list.add(item.imageUrl);
                    rows.add(list);
                    addImageItemAt(item.itemTitle, position);
                    position++;
                    qobuzResults.items.add(item);
                }
            } else {
                // The stored path equals the page's own path, so the page is treated as
                // cumulative: the earlier items, then new ones. Only the tail from index
                // rows.size() is appended, which relies on rows and the stored items having equal
                // length. Example: with 50 stored, a page of 100 items appends items 50 to 99 with
                // ids "50" to "99"; a page of 50 or fewer adds nothing.
                if (qobuzResults.path.length() != 0 && qobuzResults.path.equals(result.path)) {
                    if (qobuzResults.items.size() < result.items.size()) {
                        int position = rows.size();
                        int newPosition = position;
                        for (int i = position; i < result.items.size(); i++) {
                            QobuzService.BrowseItem item = result.getItem(i);
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(Integer.toString(newPosition)); // keeps index of itself
                            list.add(item.itemTitle);
                            list.add(item.imageUrl);
                            rows.add(list);
                            addImageItemAt(item.itemTitle, newPosition);
                            newPosition++;
                            qobuzResults.items.add(result.getItem(i));
                        }
                    }
                } else {
                    // The path differs, so the listing changed. Rows and stored items are cleared.
                    // The page is loaded, starting from position 0, only when the stored offset
                    // reads 0 after clear().
                    rows.clear();
                    qobuzResults.clear();
                    if (qobuzResults.offset == 0) {
                        int position = rows.size();
                        for (QobuzService.BrowseItem item: result.items) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(Integer.toString(position)); // keeps index of itself
                            list.add(item.itemTitle);
                            list.add(item.imageUrl);
                            rows.add(list);
                            addImageItemAt(item.itemTitle, position);
                            position++;
                            qobuzResults.items.add(item);
                        }
                    }
                }
            }
        }
        // The change is announced on the UI thread, and the header list, if present, is then asked
        // to restore its saved scroll position.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                BrowseListFragment headerFragment = MainWindowController.mainWindow.browseViewController.headerFragment;
                if (headerFragment != null) {
                    headerFragment.restoreScrollPosition();
                }
            }
        });
    }

    public TidalProvider.MediaItem getTidalItem(int position) {
        if (position < tidalResults.items.size()) {
            return tidalResults.getItem(position);
        }
        return null;
    }

    @Override
    public void onResult(final String id, final TidalProvider.ResultList result) {
        // Tidal counterpart of onPageLoaded. The stored cursor plays the role of the Qobuz path
        // and count that of offset, and the same three merge cases follow.
        if (browseSource.getSortMode() != BrowseData.SortMode.kSortTidal) {
            return;
        }
        if (rows == null) {
            return;
        }
        if (result != null && !result.items.isEmpty()) {
            // A result for an id other than the model's current Tidal id is dropped without a
            // redraw.
            if (!id.equals(MainWindowController.mainWindow.browseViewController.browseModel.getTidalId())) {
                // Non-matching path, stale request, ignore
                return;
            }
            // First result of a listing: the id becomes the cursor, and all items are appended
            // with column 0 numbered from the end of rows.
            if (tidalResults.cursor.length() == 0) {
                tidalResults.cursor = id;
                int position = rows.size();
                for (TidalProvider.MediaItem item: result.items) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(Integer.toString(position)); // keeps index of itself
                    list.add(item.title);
                    // The image column is built by buildImageUrl with the same arguments getView
                    // uses for its cover.
                    list.add(TidalProvider.buildImageUrl(item.description, item.type, 3));
                    rows.add(list);
                    addImageItemAt(item.title, position);
                    position++;
                    tidalResults.items.add(item);
                }
            } else {
                // Same cursor: the result is treated as cumulative and appended from index
                // rows.size(). For example, 20 stored and a result of 40 adds items 20 to 39.
                if (tidalResults.cursor.length() != 0 && tidalResults.cursor.equals(result.cursor)) {
                    if (tidalResults.items.size() < result.items.size()) {
                        int position = rows.size();
                        int newPosition = position;
                        for (int i = position; i < result.items.size(); i++) {
                            TidalProvider.MediaItem item = result.getItem(i);
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(Integer.toString(newPosition)); // keeps index of itself
                            list.add(item.title);
                            list.add(TidalProvider.buildImageUrl(item.description, item.type, 3));
                            rows.add(list);
                            addImageItemAt(item.title, newPosition);
                            newPosition++;
                            tidalResults.items.add(result.getItem(i));
                        }
                    }
                } else {
                    // Cursor changed: rows and items are cleared. The result is loaded from
                    // position 0 only when the stored count reads 0 after clear().
                    rows.clear();
                    tidalResults.clear();
                    if (tidalResults.count == 0) {
                        int position = rows.size();
                        for (TidalProvider.MediaItem item: result.items) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(Integer.toString(position)); // keeps index of itself
                            list.add(item.title);
                            list.add(TidalProvider.buildImageUrl(item.description, item.type, 3));
                            rows.add(list);
                            addImageItemAt(item.title, position);
                            position++;
                            tidalResults.items.add(item);
                        }
                    }
                }
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                BrowseListFragment headerFragment = MainWindowController.mainWindow.browseViewController.headerFragment;
                if (headerFragment != null) {
                    headerFragment.restoreScrollPosition();
                }
            }
        });
    }

    /*****************************************************************************************
     * reloadItems
     * Call to refresh the ListView display after making changes
     *****************************************************************************************/
    public void reloadItems() {
        // All steps share one try block. An exception anywhere is only logged, and the steps after
        // it are skipped, including the final notifyDataSetChanged.
        try {
            browseSource = MainWindowController.mainWindow.browseViewController.browseModel;
            // clearItems nulls rows, albumRows and sectionTitles and empties the source lists in
            // place. The lazy creation below covers the first reload, when those lists do not
            // exist yet.
            clearItems();

            // Mixed-type detection starts over for each listing.
            mixedTypes = false;
            firstObjectType = null;

            if (mediaObjects == null) {
                mediaObjects = new ArrayList<>();
            }
            if (tidalResults == null) {
                tidalResults = new TidalProvider.ResultList();
            }
            if (qobuzResults == null) {
                qobuzResults = new QobuzService.ResultPage();
            }
            if (sectionPositions == null) {
                sectionPositions = new LinkedHashMap<>();
            }

            BrowseData.SortMode sortMode = browseSource.getSortMode();

            // Track rows win over album rows. albumRows is kept only in that case, for the cover
            // lookups in getView.
            BrowseRows index = browseSource.getCurrentIndex();
            if (index != null) {
                if (index.getTrackRows() != null) {
                    rows = index.getTrackRows();
                    albumRows = index.getAlbumRows();
                } else if (index.getAlbumRows() != null) {
                    rows = index.getAlbumRows();
                }

                if (rows != null) {
                    // groupItem is the row's position and advances for every row, including rows
                    // that get no section label. Each row's column 2 text is registered as the
                    // image item at that position.
                    int groupItem = 0;

                    // Load sparse item array
                    for (ArrayList<String> row : rows) {
                        addImageItemAt(row.get(2), groupItem);

                        String label = "";
                        // Alphabetic modes use the upper-cased first character of column 2 as the
                        // label. Letters A to Z, '#' and '!' stay as they are. Any other character
                        // below 'A', such as a digit, becomes "!", and anything above 'Z' becomes
                        // "#". Examples: "abba" gives "A", "3 Doors" gives "!", "[Live]" gives
                        // "#". Empty text gets no label.
                        if (sortMode != BrowseData.SortMode.kSortByYear &&
                                sortMode != BrowseData.SortMode.kSortByLastMod) {
                            if (!row.get(2).isEmpty()) {
                                label = row.get(2).substring(0, 1).toUpperCase(Locale.US);
                                if (label.charAt(0) == '#' || label.charAt(0) == '!' || (label.charAt(0) >= 'A' && label.charAt(0) <= 'Z')) {
                                } else if (label.charAt(0) < 'A'){
                                    label = "!";
                                } else {
                                    label = "#";
                                }
                                // Keeps the smaller of the stored and current position. Because
                                // groupItem only rises, the first row with a label wins, and
                                // putting an existing key again keeps its place in the
                                // LinkedHashMap.
                                int itemIndex = groupItem;
                                if (sectionPositions.containsKey(label)) {
                                    if (sectionPositions.get(label) < groupItem) {
                                        itemIndex = sectionPositions.get(label);
                                    }
                                }
                                sectionPositions.put(label, itemIndex);
                            }
                        } else if (sortMode == BrowseData.SortMode.kSortByYear ||
                                sortMode == BrowseData.SortMode.kSortByLastMod) {
                            // Year and last-modified modes use the first four characters as the
                            // label, e.g. "1998-03-01" gives "1998". Text of three characters or
                            // fewer gets no label. Text not starting with a digit, such as
                            // "Unknown", is skipped, and that path advances groupItem itself
                            // because continue bypasses the increment at the loop end.
                            if (row.get(2).length() > 3) {
                                label = row.get(2).substring(0, 4);
                                if (label.charAt(0) < '0' || label.charAt(0) > '9') {
                                    groupItem++;
                                    continue;
                                }
                                int itemIndex = groupItem;
                                if (sectionPositions.containsKey(label)) {
                                    if (sectionPositions.get(label) < groupItem) {
                                        itemIndex = sectionPositions.get(label);
                                    }
                                }
                                sectionPositions.put(label, itemIndex);
                            }
                        }
                        groupItem++;
                    }
                }
            }

            // UPnP, Tidal and Qobuz listings start empty here and are filled by their callbacks.
            // The reset calls also update the controller's title or search.
            if (sortMode == BrowseData.SortMode.kSortUPNP) {
                resetUpnpList();
            } else if (sortMode == BrowseData.SortMode.kSortTidal) {
                resetTidalList();
            } else if (sortMode == BrowseData.SortMode.kSortQobuz) {
                resetQobuzList();
            } else if (sortMode == BrowseData.SortMode.kSortRadio) {
                // radioObjects is rebuilt on every reload and holds only stations that pass the
                // filter, in row order.
                if (radioObjects == null) {
                    radioObjects = new ArrayList<>();
                }
                radioObjects.clear();
                // The peeked channel list is used when it has entries; otherwise getRadioChannels
                // supplies them.
                rows = browseSource.peekRadioChannels();
                if (rows == null || rows.isEmpty()) {
                    rows = browseSource.getRadioChannels();
                }
                String filter = "";
                boolean enableFilter = false;
                filter = BrowseViewFragment.getSearchText();
                // Same filter rule as for UPnP results: search state 1 with non-empty text, and a
                // case-sensitive title match.
                if (BrowseViewFragment.getSearchState() == 1 && filter != null && !filter.isEmpty()) {
                    enableFilter = true;
                }
                for (ArrayList<String> row: rows) {
                    // Column 2 carries the station as DIDL. A row that parses to null is left out
                    // of radioObjects but stays in rows.
                    MediaObject obj = MediaObject.getMediaObjectFromDIDL(row.get(2));
                    if (obj != null) {
                        if (!enableFilter || obj.getTitle().contains(filter)) {
                            radioObjects.add(obj);
                            // The image item is keyed by the number in column 0, not by the loop
                            // position.
                            addImageItemAt(obj.getTitle(), Integer.parseInt(row.get(0)));
                        }
                    }
                }

                // Locale.US keeps the count in ASCII digits. For example, 120 matching stations
                // with an active filter gives the station label, ": 120", then the filtered label
                // in parentheses.
                String title = String.format(Locale.US, "%s: %d",
                        getString2(StringResources.internet_radio_station),
                        radioObjects.size());
                if (enableFilter) {
                    title += " (" + getString2(StringResources.filtered) + ")";
                }
                MainWindowController.mainWindow.browseViewController.setTitleText(title);
            }

            // Preference key 4014 holds the fast-scroll mode, default 0. It is pushed to the
            // header list on every reload and read again by getSections.
            int fastScrollMode = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).
                    getInt(SettingsListAdapter.getPreferenceKey(4014), 0);
            if (MainWindowController.mainWindow.browseViewController.headerFragment != null) {
                MainWindowController.mainWindow.browseViewController.headerFragment.applyFastScrollMode(fastScrollMode);
            }

            // Titles are copied in the map's insertion order, which is the order labels first
            // occur in rows. Section indices therefore map to rising row positions.
            Object[] keys =  sectionPositions.keySet().toArray();

            sectionTitles = new String[keys.length];
            int i = 0;
            for (Object key: keys) {
                sectionTitles[i++] = (String) key;
            }


            notifyDataSetChanged();
        } catch (Exception e) {
            Logger.error(logTag, e.toString());
        }
    }

    /**
     * Linear search for an exact, case-sensitive match on column 2. It returns 0 for a match in
     * the first row, for no match, and when rows is null.
     */
    public int findPositionOfTitle(String title) {
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (title.equals(rows.get(i).get(2))) {
                    return i;
                }
            }
        }
        return 0;
    }
    /*****************************************************************************************
     * getPositionForSection
     * SectionIndex interface
     *****************************************************************************************/
    @Override
    public int getPositionForSection(int i) {
        // With no sections the first row is returned. An index past the end is clamped to the last
        // section: 5 sections and i = 9 uses section 4.
        if (sectionTitles.length == 0) {
            return 0;
        }
        int position;
        if (i >= sectionTitles.length){
            i = sectionTitles.length - 1;
        }
        position = sectionPositions.get(sectionTitles[i]);
        return position;
    }

    /*****************************************************************************************
     * getSectionForPosition
     * SectionIndex interface
     *****************************************************************************************/
    @Override
    public int getSectionForPosition(int i) {
        // Scans from the last section down and returns the first one whose start is at or before
        // the position; section 0 is the fallback. Example: starts A=0, B=5, C=12 and position 7.
        // C fails because 7 < 12, B matches, so 1 is returned.
        int j = sectionTitles.length - 1;

        while (j > 0) {
            if (i >= sectionPositions.get(sectionTitles[j])) {
                return j;
            }
            j--;
        }

        return 0;
    }

    /*****************************************************************************************
     * getSections
     * SectionIndex interface
     *****************************************************************************************/
    @Override
    public Object[] getSections() {
        // Reads the fast-scroll mode on every call. Mode 1 returns null, so no section labels are
        // offered; any other mode returns the titles built in reloadItems.
        SharedPreferences sharedPreferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        int fastScrollingMode = sharedPreferences.getInt(SettingsListAdapter.getPreferenceKey(4014), 0);

        if (fastScrollingMode == 1) {
            return null;
        }
        return sectionTitles;
    }
    /*****************************************************************************************
     * getView
     *****************************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Rows that are checked in the ListView, or that equal the inherited matchIndex, use the
        // selected-cell color. The chosen background is applied on both exit paths of this method.
        int styleId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor);
        if (((ListView)parent).isItemChecked(position) || matchIndex == position) {
            styleId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor);
        }

        if (convertView == null) {
            // Layouts and view ids are resolved by name through getIdentifier with the main
            // window's package at run time.
            int layoutId = MainWindowController.mainWindow.getResources().getIdentifier(
                    "header_view_cell", "layout", MainWindowController.mainWindow.getPackageName());

            view = LayoutInflater.from(activity).inflate(
                    layoutId, parent, false);
        } else {
            view = convertView;
        }

        MediaObject object;
        BrowseData.SortMode sortMode;
        sortMode = browseSource.getSortMode();

        int viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_upnp_type", "id", MainWindowController.mainWindow.getPackageName());
        ImageView typeIcon = (ImageView) view.findViewById(viewId);
        // The type icon appears only for UPnP listings that mix object types, as detected in
        // onResult.
        if (sortMode == BrowseData.SortMode.kSortUPNP && mixedTypes) {
            typeIcon.setVisibility(View.VISIBLE);
        } else {
            typeIcon.setVisibility(View.GONE);
        }

        ArrayList<String> rs = getRow(position);
        // Shortcut for recycled views: the view's tag holds column 1 of the row it last showed.
        // When the same non-empty key comes back, only the background is refreshed, and all text
        // and image work is skipped.
        if (rs != null) {
            String key = rs.get(1);
            if (!key.isEmpty() && key.equals(view.getTag())) {
                view.setBackgroundResource(styleId);
                return view;
            }
            view.setTag(key);
        }

        String imageUrl = null;
        int imageType;
        String quality = "";

        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_icon", "id", MainWindowController.mainWindow.getPackageName());
        RecyclingImageView imageView = (RecyclingImageView) view.findViewById(viewId);

        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_icon_shadow", "id", MainWindowController.mainWindow.getPackageName());
        final View shadow = view.findViewById(viewId);
        // The shadow starts hidden. It is shown later, once a loaded image or the blank cover is
        // in place.
        shadow.setVisibility(View.GONE);

        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_detail_frame", "id", MainWindowController.mainWindow.getPackageName());
        final FrameLayout detailFrame = (FrameLayout) view.findViewById(viewId);

        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_head", "id", MainWindowController.mainWindow.getPackageName());

        TextView headView = (TextView) view.findViewById(viewId);
        headView.setTypeface(MainWindowController.luminBoldTypeface);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_detail", "id", MainWindowController.mainWindow.getPackageName());
        TextView detailView = (TextView) view.findViewById(viewId);
        detailView.setTypeface(MainWindowController.luminTypeface);

        headView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));
        detailView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_layout", "id", MainWindowController.mainWindow.getPackageName());
        final LinearLayout songLayout = (LinearLayout) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_index", "id", MainWindowController.mainWindow.getPackageName());
        TextView indexView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_title", "id", MainWindowController.mainWindow.getPackageName());
        TextView titleView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_duration", "id", MainWindowController.mainWindow.getPackageName());
        TextView durationView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_album", "id", MainWindowController.mainWindow.getPackageName());
        TextView albumView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_artist", "id", MainWindowController.mainWindow.getPackageName());
        TextView artistView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_year", "id", MainWindowController.mainWindow.getPackageName());
        TextView yearView = (TextView) view.findViewById(viewId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "header_view_cell_song_genre", "id", MainWindowController.mainWindow.getPackageName());
        TextView genreView = (TextView) view.findViewById(viewId);

        indexView.setTypeface(MainWindowController.luminTypeface);
        titleView.setTypeface(MainWindowController.luminTypeface);
        durationView.setTypeface(MainWindowController.luminTypeface);
        albumView.setTypeface(MainWindowController.luminTypeface);
        artistView.setTypeface(MainWindowController.luminTypeface);
        yearView.setTypeface(MainWindowController.luminTypeface);
        genreView.setTypeface(MainWindowController.luminTypeface);

        // The song layout is hidden by default because a recycled view may still show it. Only
        // track rows in the UPnP, Tidal and Qobuz branches switch it back on.
        songLayout.setVisibility(View.GONE);

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("DeviceSettingTag", 0);
        // Preference 4008 equal to 1 removes the shadow drawable and the image padding. Otherwise
        // the shadow drawable is set and the image gets 5 dp of right and bottom padding, which is
        // 10 px at density 2.0.
        if (sharedPreferences.getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1) {
            shadow.setBackgroundResource(0);
            imageView.setPadding(0, 0, 0, 0);
        } else {

            int padding = (int) (5 * activity.getResources().getDisplayMetrics().density);
            shadow.setBackgroundResource(MainWindowController.mainWindow.getResources().getIdentifier(
                    "dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
            imageView.setPadding(0, 0, padding, padding);
        }

        MediaLibraryDatabase database = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow);
        switch (sortMode) {
            // Name mode: column 0 is the song count, with the plural suffix unless it is exactly
            // "1". Column 4 holds object ids separated by '|', and the first one supplies the
            // cover. split with limit -1 keeps empty fields, so "12|45|" gives ["12", "45", ""]
            // and the id "12".
            case kSortByName:
                headView.setText(rs.get(2));
                detailView.setText(rs.get(0) + " " + getString2(StringResources.song) +
                        (rs.get(0).equals("1") ? "" : getString2(StringResources.plural)));
                String[] allIds = rs.get(4).split("\\|",-1);
                if (allIds != null) {
                    object = database.getMediaObject(allIds[0]);
                    imageUrl = object != null ? object.getAlbumArt() : null;
                }
                imageType = 3;

                // Force AutoResizeTextView to resize its text
                ((AutoResizeTextView) headView).resizeText();
                break;

            // Album mode: column 3 is an object id looked up in the database. Its first album
            // artist fills the detail line and its art becomes the cover.
            case kSortByAlbum:
                object = database.getMediaObject(rs.get(3));
                headView.setText(rs.get(2));
                if (object != null) {
                    String[] artist = object.getAlbumArtist();
                    if (artist != null && artist.length != 0) {
                        detailView.setText(artist[0]);
                    }
                    imageUrl = object.getAlbumArt();
                }
                imageType = 3;
                ((AutoResizeTextView) headView).resizeText();
                break;

            // Grouped modes: column 0 is the album count. Column 1, parsed as an integer, indexes
            // albumRows, whose column 3 names the object whose art becomes the cover. A year of
            // "0" is shown as "Unknown". A failed lookup is logged and leaves the cover URL null.
            case kSortByYear:
            case kSortByArtist:
            case kSortByGenre:
            case kSortByLastMod:
            case kSortByAlbumArtist:
            case kSortByComposer:
                headView.setText(rs.get(2));
                if (sortMode == BrowseData.SortMode.kSortByYear && rs.get(2).equalsIgnoreCase("0")) {
                    headView.setText("Unknown");
                }
                detailView.setText(String.format("%s %s%s", rs.get(0), getString2(StringResources.album),
                        (rs.get(0).equals("1") ? "" : getString2(StringResources.plural))));
                if (albumRows != null) {
                    try {
                        object = database.getMediaObject(albumRows.get(Integer.parseInt(rs.get(1))).get(3));
                        imageUrl = object.getAlbumArt();
                    } catch (Exception e) {
                        Logger.error(logTag, e.toString());
                    }
                }
                imageType = 3;
                ((AutoResizeTextView)headView).resizeText();
                break;

            case kSortRadio:
                // Radio indexes radioObjects by the adapter position, not through the row.
                object = radioObjects.get(position);
                headView.setText(object.getTitle());
                detailView.setText("");
                imageUrl = object.getAlbumArt();
                imageType = 2;
                break;

            case kSortUPNP:
                // UPnP rows index mediaObjects through column 0. The class tests run in order, so
                // album, person and genre containers match before the exact test for a plain
                // "object.container". Any other class clears the icon.
                object = mediaObjects.get(Integer.parseInt(rs.get(0)));
                headView.setText(object.getTitle());
                String objectType = object.getObjectType();

                if (objectType.contains("object.item.audioItem")) // Track
                    typeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_song));
                else if (objectType.contains("object.container.album"))
                    typeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_album));
                else if (objectType.contains("object.container.person"))
                    typeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
                else if (objectType.contains("object.container.genre"))
                    typeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_genre));
                else if (objectType.equalsIgnoreCase("object.container"))
                    typeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_folder));
                else
                    typeIcon.setImageResource(0);

                // Tracks swap the one-line detail frame for the multi-column song layout.
                if (objectType.contains("musicTrack")) {
                    detailFrame.setVisibility(View.GONE);
                    songLayout.setVisibility(View.VISIBLE);
                }
                else {
                    detailFrame.setVisibility(View.VISIBLE);
                    songLayout.setVisibility(View.GONE);
                }

                // Albums show their first album artist and artists their first artist; other
                // objects get an empty detail line. The album test writes the detail first, so an
                // artist match afterwards overrides the blank.
                if (objectType.contains("musicAlbum") && object.getAlbumArtist().length > 0)
                    detailView.setText(object.getAlbumArtist()[0]);
                else
                    detailView.setText("");

                if (objectType.contains("musicArtist") && object.getArtist().length > 0)
                    detailView.setText(object.getArtist()[0]);

                if (objectType.contains("musicTrack")) {
                    if (object.getTrack() > 0)
                        indexView.setText(object.getTrack() + ".");
                    else
                        indexView.setText("");
                    indexView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    titleView.setText(object.getTitle());
                    titleView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    // Seconds are shown as m:ss, with a zero pad below 10. For example, 245 gives
                    // "4:05" and 600 gives "10:00".
                    int duration = object.getDuration();
                    int ss = duration % 60;

                    durationView.setText(Integer.toString(duration/60) +
                            ":" + (9 < ss? "" : "0") +
                            ss);
                    durationView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    albumView.setText(object.getAlbum());
                    albumView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    ((AutoResizeTextView) indexView).setMaxTextSize(17);
                    ((AutoResizeTextView) titleView).setMaxTextSize(17);
                    ((AutoResizeTextView) durationView).setMaxTextSize(17);
                    ((AutoResizeTextView) albumView).setMaxTextSize(17);
                    ((AutoResizeTextView) artistView).setMaxTextSize(17);
                    ((AutoResizeTextView) yearView).setMaxTextSize(17);
                    ((AutoResizeTextView) genreView).setMaxTextSize(17);

                    artistView.setText(object.getArtist().length > 0 ? TextUtils.join(", ", object.getArtist()) :
                            (object.getAlbumArtist().length > 0 ? TextUtils.join(", ", object.getAlbumArtist()) : ""));
                    artistView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    // Dates longer than ten characters are cut to the first ten, so
                    // "2001-05-17T00:00:00" gives "2001-05-17".
                    String date = object.getDate();
                    if (date != null && 10 < date.length()) {
                        date = date.substring(0, 10);
                    }
                    yearView.setText(date);
                    yearView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    genreView.setText(object.getGenre().length > 0 ? TextUtils.join(", ", object.getGenre()) : "");
                    genreView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));
                }

                // An object with album art loads that URL with type 4; otherwise the object id
                // goes to the fetcher with type 5.
                if (object.getAlbumArt() != null && !object.getAlbumArt().isEmpty()) {
                    imageUrl = object.getAlbumArt();
                    imageType = 4;
                } else {
                    imageUrl = object.getObjectId();  // cache based on object id
                    imageType = 5;
                }
                break;

            case kSortTidal:
                // Tidal rows index tidalResults through column 0. Items that are not playable draw
                // their song-layout text in the disabled color; the head and detail lines keep
                // their default color.
                TidalProvider.MediaItem item = tidalResults.getItem(Integer.parseInt(rs.get(0)));
                int textColor = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor));
                if (!item.playable) {
                    textColor = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontDisableColor));
                }
                headView.setText(item.title);
                // The detail line lists every artist name joined by ", ", or stays empty when the
                // item has no artists.
                if (item.artists.size() > 0) {
                    String[] artists = new String[item.artists.size()];
                    int i = 0;
                    for (TidalProvider.ArtistRef ref: item.artists) {
                        artists[i++] = ref.name;
                    }
                    detailView.setText(TextUtils.join(", ", artists));
                } else {
                    detailView.setText("");
                }

                // Only items whose type equals "Track" exactly get the song layout; every other
                // Tidal item keeps the detail frame.
                if (item.type != null && item.type.equals("Track")) {
                    detailFrame.setVisibility(View.GONE);
                    songLayout.setVisibility(View.VISIBLE);

                    if (item.trackNumber > 0)
                        indexView.setText(item.trackNumber + ".");
                    else
                        indexView.setText("");
                    indexView.setTextColor(textColor);

                    titleView.setText(item.title);
                    titleView.setTextColor(textColor);

                    // Same m:ss format as UPnP tracks, from the item's duration in seconds.
                    int duration = item.durationSeconds;
                    int ss = duration % 60;

                    durationView.setText(Integer.toString(item.durationSeconds/60) +
                            ":" + (9 < ss? "" : "0") +
                            ss);
                    durationView.setTextColor(textColor);

                    albumView.setText(item.album.title);
                    albumView.setTextColor(textColor);

                    ((AutoResizeTextView) indexView).setMaxTextSize(17);
                    ((AutoResizeTextView) titleView).setMaxTextSize(17);
                    ((AutoResizeTextView) durationView).setMaxTextSize(17);
                    ((AutoResizeTextView) albumView).setMaxTextSize(17);
                    ((AutoResizeTextView) artistView).setMaxTextSize(17);
                    ((AutoResizeTextView) yearView).setMaxTextSize(17);
                    ((AutoResizeTextView) genreView).setMaxTextSize(17);

                    String str = "";
                    if (item.artists.size() > 0) {
                        String[] artists = new String[item.artists.size()];
                        int i = 0;
                        for (TidalProvider.ArtistRef ref: item.artists) {
                            artists[i++] = ref.name;
                        }
                        str = TextUtils.join(", ", artists);
                    }
                    artistView.setText(str);
                    artistView.setTextColor(textColor);

                    String date = item.date;
                    if (date != null && 10 < date.length()) {
                        date = date.substring(0, 10);
                    }
                    yearView.setText(date);
                    yearView.setTextColor(textColor);
                } else {
                    detailFrame.setVisibility(View.VISIBLE);
                    songLayout.setVisibility(View.GONE);
                }

                // The resolution is kept for the badge logic after the switch. With a type and a
                // description, the cover URL is built as in onResult; otherwise the item id is
                // passed with type 6.
                quality = item.resolution;
                if (item.type != null && item.description != null) {
                    imageUrl = TidalProvider.buildImageUrl(item.description, item.type, 3);
                    imageType = 4;
                } else {
                    imageUrl = item.itemId;
                    imageType = 6;
                }
                break;

            case kSortQobuz:
                // Qobuz rows index qobuzResults through column 0. Non-streamable tracks get the
                // disabled color in the song layout only.
                QobuzService.BrowseItem qobuzItem = qobuzResults.getItem(Integer.parseInt(rs.get(0)));
                headView.setText(qobuzItem.itemTitle);
                if (qobuzItem.artists.size() > 0) {
                    String[] artists = new String[qobuzItem.artists.size()];
                    int i = 0;
                    for (QobuzService.ArtistRef ref: qobuzItem.artists) {
                        artists[i++] = ref.name;
                    }
                    detailView.setText(TextUtils.join(", ", artists));
                } else {
                    detailView.setText("");
                }

                if (qobuzItem.type != null && qobuzItem.type.equals("Track")) {
                    detailFrame.setVisibility(View.GONE);
                    songLayout.setVisibility(View.VISIBLE);

                    if (qobuzItem.trackNumber > 0) {
                        indexView.setText(qobuzItem.trackNumber + ".");
                    } else {
                        indexView.setText("");
                    }
                    int color = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor));
                    if (!qobuzItem.streamable) {
                        color =
                                ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontDisableColor));
                    }
                    indexView.setTextColor(color);
                    titleView.setText(qobuzItem.itemTitle);
                    titleView.setTextColor(color);

                    int duration = qobuzItem.duration;
                    int ss = duration % 60;

                    durationView.setText(Integer.toString(qobuzItem.duration / 60) +
                            ":" + (9 < ss ? "" : "0") +
                            ss);
                    durationView.setTextColor(color);

                    albumView.setText(qobuzItem.album.title);
                    albumView.setTextColor(color);

                    ((AutoResizeTextView) indexView).setMaxTextSize(17);
                    ((AutoResizeTextView) titleView).setMaxTextSize(17);
                    ((AutoResizeTextView) durationView).setMaxTextSize(17);
                    ((AutoResizeTextView) albumView).setMaxTextSize(17);
                    ((AutoResizeTextView) artistView).setMaxTextSize(17);
                    ((AutoResizeTextView) yearView).setMaxTextSize(17);
                    ((AutoResizeTextView) genreView).setMaxTextSize(17);

                    String str = "";
                    if (qobuzItem.artists.size() > 0) {
                        String[] artists = new String[qobuzItem.artists.size()];
                        int i = 0;
                        for (QobuzService.ArtistRef ref : qobuzItem.artists) {
                            artists[i++] = ref.name;
                        }
                        str = TextUtils.join(", ", artists);
                    }
                    artistView.setText(str);
                    artistView.setTextColor(color);
                    String date = qobuzItem.releaseDate;
                    if (date != null && 10 < date.length()) {
                        date = date.substring(0, 10);
                    }
                    yearView.setText(date);
                    yearView.setTextColor(color);

                    str = "";
                    // Genres are joined with ", " and left empty when the item has none.
                    if (qobuzItem.genres.size() > 0) {
                        str = TextUtils.join(", ", qobuzItem.genres);
                    }
                    genreView.setText(str);
                    genreView.setTextColor(color);
                } else {
                    detailFrame.setVisibility(View.VISIBLE);
                    songLayout.setVisibility(View.GONE);
                }

                // Quality feeds the badge logic below. Without a type or an image URL, the item's
                // endpoint is passed to the fetcher with type 7.
                quality = qobuzItem.quality;
                if (qobuzItem.type != null && qobuzItem.imageUrl != null) {
                    imageUrl = qobuzItem.imageUrl;
                    imageType = 4;
                } else {
                    imageUrl = qobuzItem.endpoint;
                    imageType = 7;
                }
                break;

            default:
                // Other modes only set the head text. imageUrl stays null, so the blank cover is
                // shown.
                if (rs != null) {
                    headView.setText(rs.get(2));
                }
                imageType = 3;
                break;
        }

        ImageView mqaView;
        // Badge handling for the remote sources. The badge view is hidden and any drawable on the
        // text is cleared first, because a recycled view may carry the previous row's badge.
        if (sortMode == BrowseData.SortMode.kSortTidal || sortMode == BrowseData.SortMode.kSortQobuz) {
            viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                    "cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName());
            mqaView = view.findViewById(viewId);
            if (mqaView != null) {
                mqaView.setVisibility(View.INVISIBLE);

                // The badge goes on the title when the song layout is showing, and on the head
                // line otherwise.
                AutoResizeTextView textView = songLayout.getVisibility() == View.VISIBLE ? (AutoResizeTextView) titleView : (AutoResizeTextView) headView;
                textView.setCompoundDrawables(null, null, null, null);

                // Preference 4017: 2 shows no badge, 1 shows it in the separate icon view, and any
                // other value (default 0) draws it at the start of the text. Tidal "MQA_HI_RES"
                // maps to the MQA icon and Qobuz "QOBUZ_HI_RES" to the hi-res icon, both compared
                // ignoring case.
                int mqaMode = sharedPreferences.getInt(SettingsListAdapter.getPreferenceKey(4017), 0);
                if (mqaMode != 2) {
                    int iconResourceId = 0;
                    if (mqaMode == 1) {
                        if (sortMode == BrowseData.SortMode.kSortTidal) {
                            if (quality.equalsIgnoreCase("MQA_HI_RES")) {
                                iconResourceId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.MQAIcon);
                            }
                        } else if (sortMode == BrowseData.SortMode.kSortQobuz) {
                            if (quality.equalsIgnoreCase("QOBUZ_HI_RES"))
                                iconResourceId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.HiResIcon);
                        }
                        if (iconResourceId != 0) {
                            mqaView.setVisibility(View.VISIBLE);
                            mqaView.setImageResource(iconResourceId);
                        }
                    } else {
                        if (sortMode == BrowseData.SortMode.kSortTidal) {
                            if (quality.equalsIgnoreCase("MQA_HI_RES")) {
                                iconResourceId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.MQAIcon);
                            }
                        } else if (sortMode == BrowseData.SortMode.kSortQobuz) {
                            if (quality.equalsIgnoreCase("QOBUZ_HI_RES"))
                                iconResourceId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.HiResIcon);
                        }
                        if (iconResourceId != 0) {
                            Drawable drawable = ContextCompat.getDrawable(activity, iconResourceId);
                            // The inline icon is scaled to 20 dp square, which is 60 px at density
                            // 3.0, with 2 px between the icon and the text.
                            int size = (int) (MainWindowController.mainWindow.getResources().getDisplayMetrics().density * 20);
                            drawable.setBounds(0, 0, size, size);
                            textView.setCompoundDrawables(drawable, null, null, null);
                            textView.setCompoundDrawablePadding(2);
                        }
                    }
                }
                textView.resizeText();
            }
        }

        // AlbumArt Setting
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // The image view is reset to fill its parent on every bind. The listener below acts only
        // after either dimension has changed from MATCH_PARENT.
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(lp);

        final RecyclingImageView imageViewFinal = imageView;
        final int position_final = position;
        final ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;

        final String imageUrl_final = imageUrl;
        final int imageType_final = imageType;

        // The shadow's tag records the position this view was last bound to. The listener compares
        // it with its captured position to tell whether the view now shows another row.
        shadow.setTag(position);
        if (imageUrl != null) {
            shadow.setVisibility(View.GONE);
            ViewTreeObserver vto = imageView.getViewTreeObserver();
            // Runs on every global layout of the view. While the view still shows this position
            // and its size params have changed, it acts on the image: with no drawable yet, the
            // params go back to MATCH_PARENT and the image is requested again; with a drawable,
            // the shadow is shown. The listener stays registered while the position matches and
            // removes itself once the view shows another position.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int position = -1;
                        Object object = shadow.getTag();
                        if (object instanceof Integer) {
                            position = (int) object;
                        }
                        if (position == position_final) {
                            if (imageViewFinal.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT ||
                                    imageViewFinal.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT) {
                                if (imageViewFinal.getDrawable() == null) { // if nothing was set yet
                                    Logger.log(logTag, "No Image!!!, position:" + position_final);
                                    imageViewFinal.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    imageViewFinal.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    imageViewFinal.setLayoutParams(imageViewFinal.getLayoutParams());


                                    MainWindowController.mImageFetcher.loadImage(imageUrl_final, imageViewFinal, imageType_final);
                                } else {
                                    shadow.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            imageViewFinal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The fetcher is a shared static instance, so the blank placeholder is set again right
            // before every load.
            mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
            mImageFetcher.loadImage(imageUrl, imageViewFinal, imageType);
        } else {
            // Without a URL, the blank cover is set directly and the shadow is shown at once.
            mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
            imageViewFinal.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
            shadow.setVisibility(View.VISIBLE);
        }

        // Background and the themed top divider are applied last, after all content is bound.
        view.setBackgroundResource(styleId);
        viewId = MainWindowController.mainWindow.getResources().getIdentifier(
                "cell_group_divider", "id", MainWindowController.mainWindow.getPackageName());
        ImageView topView = (ImageView) view.findViewById(viewId);
        topView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellTopLineColor));

        return view;
    }

    @Override
    public void clearItems() {
        // Drops the references to rows, albumRows and sectionTitles but empties the other
        // containers in place, so the same list objects survive across reloads. Checked items in
        // the header list are cleared as well, since their positions no longer refer to the same
        // rows.
        super.clearItems();
        rows = null;
        albumRows = null;
        sectionTitles = null;
        if (mediaObjects != null) {
            mediaObjects.clear();
        }
        if (tidalResults != null) {
            tidalResults.clear();
        }
        if (qobuzResults != null) {
            qobuzResults.clear();
        }
        if (sectionPositions != null)  sectionPositions.clear();
        if (MainWindowController.mainWindow.browseViewController.headerFragment != null) {
            MainWindowController.mainWindow.browseViewController.headerFragment.clearChecked();
        }
    }
}
