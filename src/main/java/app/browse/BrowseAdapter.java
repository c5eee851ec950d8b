/*
 * Feeds a tile grid with rows drawn from several browse sources: cached library rows with letter
 * or year sections, UPnP result pages, Tidal and Qobuz pages, internet radio stations and the
 * renderer's inputs. reload() reads the sort mode from the controller's browse model, clears every
 * per-source list and rebuilds the rows for that mode, along with the section index used for fast
 * scrolling. The result callbacks then append pages to the same rows list and to the matching
 * per-source list. Column 0 of a row is the index into that list, which lets the selection helpers
 * and getView find the backing object. getView styles and fills each tile by mode. Rows and lists
 * are changed on the UI thread, and background UPnP pages are re-posted there.
 */
package app.browse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.SourceRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import app.browse.BrowseData.SortMode;
import app.image.Logger;
import app.resources.StringResources;
import app.settings.SettingsListAdapter;
import app.theme.InputSource;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.browse.TileView;
import streamplayer.browse.TilingView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Grid adapter and listener in one object: it implements the fast-scroll section interface and
 * receives results from the library database, Tidal and Qobuz. It is registered with all three, so
 * their callbacks land on this instance and write into the shared rows list.
 */
public class BrowseAdapter extends SettingsAdapter implements SectionIndexer, MediaLibraryDatabase.ResultListener, TidalProvider.ResultCallback, QobuzService.PageListener {

    /**
     * Log tag for the exceptions that reload catches and logs.
     */
    public final String tag = BrowseAdapter.class.getName();
    /**
     * Refreshed from the controller's browse model on each reload. It stays null until a reload
     * finds the controller; getView and getRadioId read its sort mode and expect it to be set.
     */
    public BrowseData browseSource;

    /* section header interface */
    public String[] sections;
    /**
     * Maps a section header to the first row index it starts at. Because it is a LinkedHashMap,
     * re-putting a key keeps its original place, so the sections array follows first-seen order
     * rather than alphabetical order.
     */
    public HashMap<String, Integer> sectionIndex;

    /**
     * Row layout depends on the mode. UPnP, Tidal and Qobuz rows are [index, title, art url].
     * Radio rows come from the browse model and carry the station id in column 0 and a DIDL string
     * in column 2. Input rows are [index, type, name, visible]. Library rows use column 2 as the
     * label and column 3 as the media object key.
     */
    public ArrayList<ArrayList<String>> rows;
    /**
     * UPnP objects in arrival order; column 0 of a UPnP row holds the index into this list.
     */
    public ArrayList<MediaObject>mediaObjects;

    /* radio support */
    public ArrayList<MediaObject>radioObjects;

    /* upnp types icon support */
    public boolean mixedTypes; /* mixed types indicator */
    /**
     * Type of the first UPnP object seen since the last reload; later objects are compared against
     * it to detect mixed types.
     */
    public String firstType; /* first object type indicator */

    /* tidal items support */
    public TidalProvider.ResultList tidalTrackList;

    /* qobuz items support */
    public QobuzService.ResultPage qobuzTrackList;

    /**
     * Fields start empty, then the adapter registers as the library listener before the first
     * reload. Registering first means results that arrive while that reload runs still reach this
     * adapter.
     */
    public BrowseAdapter(Activity activity) {
        super(activity);
        browseSource = null;
        mixedTypes = false;
        firstType = null;

        // The main window is used as the context here, so the database instance is obtained even
        // if this activity is a different one.
        MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).setListener(this);
        // May return early and leave every list null if the main window or its browse controller
        // does not exist yet; a later reload fills them.
        reload();
    }

    /**
     * Only radio mode has a radio id: the station id of the shown tile. Every other mode and a
     * missing row list give -1.
     */
    public int getRadioId(int position) {
        // In any other mode the method answers -1 before touching rows or item ids.
        if (browseSource.getSortMode() == SortMode.kSortRadio) {
            if (rows == null) return -1;
            /* radio tiles carry the station id as item id, so a filtered grid still maps right */
            try {
                return (int) getItemId(position);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Marks the playing radio station, or with fromMediaSource the renderer's selected input, as
     * the match and returns its position, or -1.
     */
    public int highlightCurrent(boolean fromMediaSource) {
        // Both cases use indexOf, so a missing source or a missing station id gives -1 and no tile
        // is highlighted. Example: if the selected source's name is the label of the fourth tile,
        // matchIndex becomes 3 and getView paints tile 3 with the selected cell color.
        if (fromMediaSource) {
            // A null source reference short-circuits to -1 instead of searching for a null name.
            SourceRef source = LuminController.getInstance().getSelectedSourceRef();
            matchIndex = (source == null) ? -1 : items.indexOf(source.getSourceName());
        } else {
            matchIndex = itemIds.indexOf(LuminController.getInstance().getCurrentRadioId());
        }
        // Stored as well as returned, because getView compares each position with matchIndex when
        // it chooses the background.
        return matchIndex;
    }

    /**
     * Column 2 of the row, the grouping label; "" without a row.
     */
    public String getSectionHeader(int position) {
        // getRow gives null when rows is missing, the position is past its end, or the item id is
        // negative.
        ArrayList<String> row = getRow(position);
        return (row == null) ? "" : row.get(2);
    }

    /**
     * Column 0 of the row maps the grid position to an index in qobuzTrackList. Example: row ["4",
     * title, url] reads item 4. Any failure along the way, such as a null row, a non-numeric index
     * or a null list, is caught and answered with false.
     */
    public boolean isQobuzStreamable(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            QobuzService.BrowseItem track = qobuzTrackList.getItem(idx);
            return track.streamable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The type check is case-sensitive: only the exact string "Track" counts, and a null type
     * gives false.
     */
    public boolean isQobuzTrack(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            QobuzService.BrowseItem track = qobuzTrackList.getItem(idx);
            return track.type != null && track.type.equals("Track");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same lookup as the Qobuz check, but against tidalTrackList and its playable flag; any
     * exception yields false.
     */
    public boolean isTidalPlayable(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            TidalProvider.MediaItem track = tidalTrackList.getItem(idx);
            return track.playable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only an exact, case-sensitive "Track" type counts; a null type or any exception gives false.
     */
    public boolean isTidalTrack(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            TidalProvider.MediaItem track = tidalTrackList.getItem(idx);
            return track.type != null && track.type.equals("Track");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A UPnP row is a leaf when its media object is not a container; a failed lookup reports
     * false, so the item is treated as a container.
     */
    public boolean isLeafItem(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            MediaObject obj = mediaObjects.get(idx);
            return !obj.IsContainer();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike the checks above, the position indexes qobuzTrackList directly. This matches column 0
     * because Qobuz rows are numbered from the current row count, which makes a row's index equal
     * to its position.
     */
    public void onQobuzItemSelected(int position) {
        QobuzService.BrowseItem obj = qobuzTrackList.getItem(position);

        // Nothing changes unless the browse controller accepts the click and returns true.
        if (MainWindowController.mainWindow.browseViewController.onQobuzItemClicked(obj)) {
            // The kind of list is read from the item's endpoint. Album and track lists switch to
            // the header view without a reload; every other kind rebuilds the grid for the new
            // location.
            QobuzService.QobuzType type = QobuzService.parseTypeFromUrl(obj.endpoint);
            switch (type) {
                case kQobuzAlbumList:
                case kQobuzTrackList: {
                    /* move to tiles */
                    MainWindowController.mainWindow.browseViewController.showHeaderView();
                    break;
                }
                default: {
                    reload();
                    break;
                }
            }
        }
    }

    /**
     * The position indexes tidalTrackList directly; Tidal rows are numbered from the current row
     * count, so position and column 0 agree.
     */
    public void onTidalItemSelected(int position) {
        TidalProvider.MediaItem obj = tidalTrackList.getItem(position);
        
        if (MainWindowController.mainWindow.browseViewController.onTidalItemClicked(obj)) {
            // The kind comes from the provider's lookup by item id. Only track lists move to the
            // header view; every other kind triggers a reload.
            TidalProvider.MediaKind kind = TidalProvider.getProvider().getMediaKind(obj.itemId);
            switch (kind) {
                case kTidalTrackList: {
                    /* move to tiles */
                    MainWindowController.mainWindow.browseViewController.showHeaderView();
                    break;
                }
                default: {
                    reload();
                    break;
                }
            }
        }
    }

    /**
     * Column 0 of the row selects the media object. Any failure, including a null row, is printed
     * and the click is ignored.
     */
    public void onUpnpItemSelected(int position) {
        try {
            /* get row index of selected container */
            int idx = Integer.parseInt(getRow(position).get(0));
            MediaObject obj = mediaObjects.get(idx);

            if (MainWindowController.mainWindow.browseViewController.onUpnpItemClicked(obj)) {
                // Matched by substring, so any object type containing "musicAlbum" opens the
                // header view before reloading; both branches reload.
                if (obj.getObjectType().contains("musicAlbum")) {
                    /* move to tiles */
                    MainWindowController.mainWindow.browseViewController.showHeaderView();
                    reload();
                } else {
                    reload();
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives Qobuz mode an empty, non-null rows list for later pages to append to, then refreshes
     * the Qobuz title.
     */
    public final void resetQobuzRows() {
        if (rows == null) {
            rows = new ArrayList<ArrayList<String>>();
        } else {
            rows.clear();
        }
        MainWindowController.mainWindow.browseViewController.updateQobuzTitle();
    }

    /**
     * Same reset for Tidal mode, followed by a refresh of the Tidal title.
     */
    public final void resetTidalRows() {
        if (rows == null) {
            rows = new ArrayList<ArrayList<String>>();
        } else {
            rows.clear();
        }
        MainWindowController.mainWindow.browseViewController.updateTidalTitle();
    }

    /**
     * Same reset for UPnP mode, followed by the controller's UPnP search refresh.
     */
    public final void resetUpnpRows() {
        if (rows == null) {
            rows = new ArrayList<ArrayList<String>>();
        } else {
            rows.clear();
        }
        MainWindowController.mainWindow.browseViewController.updateSearchUpnp();
    }

    /**
     * Three conditions give null: no rows, a negative item id for the position, or a position at
     * or past the row count. Otherwise the row at that position is returned.
     */
    public ArrayList<String> getRow(int position) {
        int id = (int)(getItemId(position));

        if (rows == null) return null;

        if ((id > -1) && (position < rows.size())) {
            return rows.get(position);
        }

        return null;
    }

    /**
     * The position indexes mediaObjects directly, not through column 0 of a row; positions past
     * the end give null.
     */
    public MediaObject getMediaObject(int position) {

        if (position < mediaObjects.size()) {
            return mediaObjects.get(position);
        }

        return null;
    }

    /**
     * Reads the item list directly by position and returns null past its end.
     */
    public QobuzService.BrowseItem getQobuzTrack(int position) {
        if (position < qobuzTrackList.items.size()) {
            return qobuzTrackList.items.get(position);
        }

        return null;
    }

    /**
     * Reads the Tidal item list directly by position and returns null past its end.
     */
    public TidalProvider.MediaItem getTidalTrack(int position) {
        if (position < tidalTrackList.items.size()) {
            return tidalTrackList.items.get(position);
        }

        return null;
    }

    /**
     * Order matters here. The adapter first re-registers with the Tidal and Qobuz services, then
     * stops if the controller is missing. Next it clears every list and index, rebuilds rows for
     * the current mode, applies the fast-scroll setting, and only then fixes the sections array
     * and notifies the grid. A null pointer, illegal state or index error is logged and ends the
     * rebuild where it stands.
     */
    public void reload() {

        try {
            /* register with tidal singleton */
            TidalProvider.getProvider().fetchItems(this);
            /* register with qobuz singleton */
            QobuzService.getInstance().setListener(this);

            // Without a controller there is no browse model, and the adapter keeps whatever it
            // showed before.
            if ((MainWindowController.mainWindow == null) || (MainWindowController.mainWindow.browseViewController == null)) {
                return;
            }

            browseSource = MainWindowController.mainWindow.browseViewController.browseModel;

            /* reset adapter */
            clearItems();

            /* reset selections */
            if (MainWindowController.mainWindow.browseViewController.albumFragment != null) {
                // Checked grid items refer to positions in the old rows, so they are cleared along
                // with them.
                MainWindowController.mainWindow.browseViewController.albumFragment.clearGridChoices();
            }

            /* reset mixed types */
            mixedTypes = false;
            firstType = null;

            /* reset media items */
            if (mediaObjects == null) {
                mediaObjects = new ArrayList<>();
            } else {
                mediaObjects.clear();
            }

            /* reset tidal items */
            if (tidalTrackList == null) {
                tidalTrackList = new TidalProvider.ResultList();
            } else {
                tidalTrackList.clear();
            }

            /* reset qobuz items */
            if (qobuzTrackList == null) {
                qobuzTrackList = new QobuzService.ResultPage();
            } else {
                qobuzTrackList.clear();
            }

            /* reset row items */
            rows = null;

            /* reset section headers */
            sections = null;

            if (sectionIndex == null) {
                // A LinkedHashMap, so the sections array built below follows the order in which
                // headers first appear.
                sectionIndex = new LinkedHashMap<>();
            } else {
                sectionIndex.clear();
            }

            if (browseSource == null) {
                // The grid is told it is now empty before the method returns without a source.
                notifyDataSetChanged();
                /* no browse source set */
                return;
            }

            /* retrieve the browse state */
            BrowseRows backState = browseSource.getCurrentIndex();
            SortMode mode = browseSource.getSortMode();

            // A cached back state holds library rows that can be shown at once without a new
            // query.
            if (backState != null) {
                /* check cached indices */
                ArrayList<ArrayList<String>> albums = rows;

                // Adopts the cached list itself as rows, so appending to rows later also grows the
                // cached list.
                if (backState.getAlbumRows() != null) {
                    albums = backState.getAlbumRows();
                    rows = albums;
                }

                /* for each cached album populate display and section */
                if (albums != null) {
                    int i = 0;
                    for (ArrayList<String> album : albums) {
                        addImageItemAt(album.get(2), i);

                        // Name sorts get one-letter sections. Example: "beatles" gives "B", "3
                        // Doors" gives "!" because '3' is below 'A', and a label whose first
                        // letter uppercases past 'Z', such as an accented E, gives "#". Empty
                        // labels get no section.
                        if ((mode != SortMode.kSortByYear) && (mode != SortMode.kSortByLastMod) && (album.get(2).length() > 0)) {

                            // Locale.US keeps the uppercase mapping the same on every device
                            // language.
                            String cHeader = album.get(2).substring(0, 1).toUpperCase(Locale.US);
                            /* map special characters to special buckets */
                            if (((cHeader.charAt(0) == '#') || (cHeader.charAt(0) == '!')) ||
                                    ((cHeader.charAt(0) >= 'A') && (cHeader.charAt(0) <= 'Z'))) {

                            } else if (cHeader.charAt(0) < 'A') {
                                cHeader = "!";
                            } else {
                                cHeader = "#";
                            }

                            /* keep lowest index for section in case more than one */
                            int index = i;
                            if (sectionIndex.containsKey(cHeader) &&
                                    (sectionIndex.get(cHeader) < i)) {
                                index = sectionIndex.get(cHeader);
                            }
                            sectionIndex.put(cHeader, index);
                        } else if (((mode == SortMode.kSortByYear) || (mode == SortMode.kSortByLastMod)) && (album.get(2).length() > 3)) {
                            String cHeader = album.get(2).substring(0, 4);

                            /* only numbers get a section here */
                            if ((cHeader.charAt(0) >= '0') && (cHeader.charAt(0) <= '9')) {
                                /* keep lowest index for section in case more than one */
                                int index = i;
                                if (sectionIndex.containsKey(cHeader) &&
                                        (sectionIndex.get(cHeader) < i)) {
                                    index = sectionIndex.get(cHeader);
                                }
                                sectionIndex.put(cHeader, index);
                            }
                        }
                        // i is the row position, so each header records the first row that carries
                        // it.
                        i++;
                    }
                }
            }

            // The streaming and UPnP modes start from an empty rows list; their rows arrive later
            // through the result callbacks.
            if (mode == SortMode.kSortUPNP) {
                /* switch to upnp tile view */
                resetUpnpRows();
            } else if (mode == SortMode.kSortTidal) {
                /* switch to tidal tile view */
                resetTidalRows();
            } else if (mode == SortMode.kSortQobuz) {
                /* switch to qobuz tile view */
                resetQobuzRows();
            } else if (mode == SortMode.kSortRadio) {

                // The list is reused across reloads, so it is created once and then cleared.
                if (radioObjects == null) {
                    radioObjects = new ArrayList<>();
                }
                radioObjects.clear();

                // Prefers the browse model's already loaded channels and asks for them again only
                // when they are null or empty.
                this.rows = browseSource.peekRadioChannels();

                if (this.rows == null || this.rows.isEmpty()) {
                    this.rows = browseSource.getRadioChannels();
                }

                boolean filtered = false;
                String searchText = BrowseViewFragment.getSearchText();

                // Filtering applies only in search state 1 with a non-empty text. The title match
                // is case-sensitive contains.
                if ((BrowseViewFragment.getSearchState() == 1) &&
                     (searchText != null) && !searchText.isEmpty()) {
                    filtered = true;
                }

                for (ArrayList<String> station : this.rows) {
                    // Column 2 holds the station's DIDL metadata; a station that cannot be parsed
                    // is skipped and gets no tile.
                    MediaObject mediaItem = MediaObject.getMediaObjectFromDIDL(station.get(2));
                    if (mediaItem == null) continue;
                    if (filtered && !mediaItem.getTitle().contains(searchText)) continue;
                    radioObjects.add(mediaItem);
                    /* index by station id */
                    addImageItemAt(mediaItem.getTitle(), Integer.parseInt(station.get(0)));
                }

                // The tile count is the station count after filtering. Example: 12 matching
                // stations give the station label followed by ": 12", and a filtered list also
                // gets the filtered label in parentheses.
                String title = String.format(Locale.US, "%s: %d", getString2(StringResources.internet_radio_station), radioObjects.size());

                if (filtered) {
                    title += " (" + getString2(StringResources.filtered) + ")";
                }

                MainWindowController.mainWindow.browseViewController.setTitleText(title);
            } else if (mode == SortMode.kSortInput) {
                // A fresh rows list is built on every reload from the renderer's current source
                // list; a null or empty list leaves the grid with no tiles.
                ArrayList<InputSource> targets = UPnP_Manager.rendererSourceList.getValue();
                int i = 0;
                this.rows = new ArrayList<ArrayList<String>>();

                if (targets != null && targets.size() > 0) {

                    for (InputSource target: targets) {
                        ArrayList<String> item = new ArrayList<String>();

                        // Row layout: index, type, name, and the visible flag stored as "true" or
                        // "false". getView shows column 2 as the label and uses column 1 as the
                        // icon key.
                        item.add(String.valueOf(target.index));
                        item.add(target.type);
                        item.add(target.name);
                        item.add(String.valueOf(target.visible));

                        this.rows.add(item);
                        // The item id is the position in the input list, not target.index, which
                        // is stored in column 0.
                        addImageItemAt(target.name, i);

                        i++;
                    }
                }
            }

            SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
            // Preference 4014 is the grid's fast-scroll mode. getSections reads the same key to hide
            // the section indicator when it is 1.
            int fastScrollMode = prefs.getInt(SettingsListAdapter.getPreferenceKey(4014), 0);

            // The grid fragment may not exist yet, and then the scroll setting is simply not
            // passed on.
            if (MainWindowController.mainWindow.browseViewController.albumFragment != null) {
                /* pass the scroll indicator setting to the grid */
                MainWindowController.mainWindow.browseViewController.albumFragment.applyFastScrollMode(fastScrollMode);
            }

            /* update section headers */
            Set<String> headers = sectionIndex.keySet();

            /* retrieve the array */
            ArrayList<String> headerList = new ArrayList<String>(headers);

            // The header keys are copied into the array the fast-scroll interface returns; the
            // callbacks never add sections later.
            sections = new String[headerList.size()];
            headerList.toArray(sections);

            // Reached only when the whole rebuild succeeded; an exception caught below skips it.
            notifyDataSetChanged();

        } catch (NullPointerException ne) {
            Logger.error(tag, ne.toString());
        } catch (IllegalStateException ie) {
            Logger.error(tag, ie.toString());
        } catch (IndexOutOfBoundsException ie) {
            Logger.error(tag, ie.toString());
        }
    }

    /* UPnP result handler */
    @Override
    public void onResult(final String id, ArrayList<MediaObject> metas) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            /* rows and media objects are only changed on the UI thread; the loader reuses its list */
            final ArrayList<MediaObject> page = new ArrayList<>(metas);
            // The copied page is checked against mediaObjects on the UI thread, and it is
            // re-delivered only if none of its objects is already there, so a page is not added
            // twice.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    /* a reload in between has replayed the cached items, this page among them */
                    if (Collections.disjoint(mediaObjects, page)) {
                        // Runs the same method again on the UI thread, which passes the thread
                        // check this time.
                        onResult(id, page);
                    }
                }
            });
            return;
        }

        if (browseSource == null) {
            return;
        }

        SortMode mode = browseSource.getSortMode();

        /* skip in radio, tidal and qobuz modes */
        switch (mode) {
            // These modes fill rows from their own callbacks, so UPnP pages arriving then are
            // dropped.
            case kSortRadio:
            case kSortTidal:
            case kSortQobuz:{
                return;
            }
        }

        /* use the current view id */
        final String currId = browseSource.getCurrentUpnpId();

        // The comparison ignores case; pages for a container the user has already left are
        // discarded.
        if (!id.equalsIgnoreCase(currId)) {
            /* not for us - ignore */
            return;
        }

        ArrayList<ArrayList<String>> albums = rows;

        // A page arriving after reload nulled rows starts a new list.
        if (albums == null) {
            albums = new ArrayList<ArrayList<String>>();
            rows = albums;
        }

        // Numbering continues from the current row count, so rows and mediaObjects grow in step.
        // Example: with 50 rows present, the next object gets index "50" and becomes
        // mediaObjects[50]. Objects filtered out by search use no index.
        int index = albums.size();

        /* skip empty results */
        if ((metas == null) || metas.isEmpty()) {
        } else {
            /* reload the records */
            boolean filtered = false;
            String searchText = BrowseViewFragment.getSearchText();

            // Same search filter as radio: state 1 with non-empty text, case-sensitive contains on
            // the title.
            if ((BrowseViewFragment.getSearchState() == 1) &&
                    (searchText != null) && !searchText.isEmpty()) {
                filtered = true;
            }

            for (final MediaObject o : metas) {

                if (filtered && !o.getTitle().contains(searchText)) {
                    continue;
                }

                // Detection stops once mixed types is set, so the grid is invalidated once per
                // reload at most.
                if (!mixedTypes) {
                    if (firstType == null) {
                        firstType = o.getObjectType();
                    } else {
                        if (!firstType.equalsIgnoreCase(o.getObjectType())) {
                            mixedTypes = true;
                            /* need to update items */
                            BrowseGridFragment gridFrag = MainWindowController.mainWindow.browseViewController.albumFragment;
                            if (gridFrag != null) {
                                // The grid is redrawn later so tiles drawn before the type icon
                                // was turned on gain it.
                                gridFrag.invalidateGridLater();
                            }
                        }
                    }
                }
                // UPnP row layout: [index, title, album art url].
                ArrayList<String> values = new ArrayList<String>();

                values.add(Integer.toString(index));
                values.add(o.getTitle());
                values.add(o.getAlbumArt());

                albums.add(values);
                addImageItemAt(o.getTitle(), index);
                index++;
                mediaObjects.add(o);
            }
        }

        // Activity.runOnUiThread runs at once when already on the UI thread, so the notify follows
        // the row changes directly.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();

                /* if search type, update label to have media count integrated */
                if (currId.contains("SearchItem")) {
                    MainWindowController.mainWindow.browseViewController.setTitleText(String.format("%s: %s (%d %s)",
                            getString2(StringResources.search),
                            browseSource.getUpnpName(currId),
                            mediaObjects.size(),
                            getString2(StringResources.items)));
                }

                ArrayList<ArrayList<String>> albums = rows;
                if (albums == null) return;

                /* open a single result directly */
                if (albums.size() == 1) {
                    onUpnpItemSelected(0);
                }
            }
        });
    }

    /* Qobuz result handler */
    @Override
    public void onPageLoaded(final String id, final QobuzService.ResultPage result) {

        // Pages from a mode the user has left are ignored before any row is touched.
        if ((browseSource == null) || (browseSource.getSortMode() != SortMode.kSortQobuz)) {
            return;
        }

        // An empty page changes no rows but still falls through to the notify and scroll restore
        // below.
        if ((result == null) || result.items.isEmpty()) {

        } else {
            /* check pagination */
            if (!id.equals(MainWindowController.mainWindow.browseViewController.browseModel.getQobuzId())) {
                return;
            }

            // An empty path marks the first page since reload cleared the list. The page id
            // becomes the path, and every item is appended.
            if (qobuzTrackList.path.length() == 0) {
                qobuzTrackList.path = id;

                ArrayList<ArrayList<String>> trackList = rows;

                if (trackList == null) {
                    trackList = new ArrayList<ArrayList<String>>();
                    rows = trackList;
                }
                // Numbering starts at the current row count, so column 0 equals the row's position
                // and its index in the item list.
                int idx = trackList.size();

                for (QobuzService.BrowseItem track: result.items) {

                    ArrayList<String> item = new ArrayList<String>();

                    /* map Qobuz item to display row */
                    item.add(Integer.toString(idx));
                    item.add(track.itemTitle);
                    item.add(track.imageUrl);

                    trackList.add(item);
                    addImageItemAt(track.itemTitle, idx);
                    idx++;
                    qobuzTrackList.items.add(track);
                }
            } else {

                // The path is non-empty in this branch, so this return is not taken here.
                if (qobuzTrackList.path.length() == 0) return;

                // A repeated path is treated as the same page grown larger. Only items past the
                // current row count are added. Example: 50 rows and a result of 80 items add items
                // 50 to 79 as rows "50" to "79".
                if (qobuzTrackList.path.equals(result.path)) {
                    /* handle incremental update */
                    if (qobuzTrackList.items.size() < result.items.size()) {

                        ArrayList<ArrayList<String>> trackList = rows;

                        if (trackList == null) {
                            trackList = new ArrayList<ArrayList<String>>();
                            rows = trackList;
                        }
                        int idx = trackList.size();

                        // j starts at the current row count, which assumes rows and the item list
                        // hold the same number of entries.
                        for (int j=idx; j<result.items.size(); j++) {
                            QobuzService.BrowseItem track = result.getItem(j);
                            ArrayList<String> item = new ArrayList<String>();

                            /* map Qobuz item to display row */
                            item.add(Integer.toString(idx));
                            item.add(track.itemTitle);
                            item.add(track.imageUrl);

                            trackList.add(item);
                            addImageItemAt(track.itemTitle, idx);
                            idx++;
                            qobuzTrackList.items.add(result.getItem(j));
                        }
                    }
                } else {
                    /* completely replacing list */
                    ArrayList<ArrayList<String>> trackList = rows;

                    if (trackList == null) {
                        trackList = new ArrayList<ArrayList<String>>();
                        rows = trackList;
                    } else {
                        trackList.clear();
                    }
                    qobuzTrackList.clear();

                    // Items are copied only when the cleared list's offset is 0; otherwise the
                    // grid stays empty for this page.
                    if (qobuzTrackList.offset == 0) {
                        int idx = trackList.size();

                        for (QobuzService.BrowseItem track: result.items) {
                            ArrayList<String> item = new ArrayList<String>();

                            /* map Qobuz item to display row */
                            item.add(Integer.toString(idx));
                            item.add(track.itemTitle);
                            item.add(track.imageUrl);

                            trackList.add(item);
                            addImageItemAt(track.itemTitle, idx);
                            idx++;
                            qobuzTrackList.items.add(track);
                        }
                    }
                }
            }
        }

        // After the rows change, the grid is refreshed and its scroll position restored from the
        // fragment's root view, which is expected to be a TilingView.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BrowseAdapter.this.notifyDataSetChanged();
                Fragment f = MainWindowController.mainWindow.browseViewController.albumFragment;

                if (f != null) {
                    if (f.getView() != null) {
                        TilingView gridView = (TilingView)f.getView();
                        gridView.restoreScrollPosition();
                    }
                }
            }
        });
    }

    /* Tidal result handler */
    @Override
    public void onResult(final String id, final TidalProvider.ResultList result) {
        if ((browseSource == null) || (browseSource.getSortMode() != SortMode.kSortTidal)) {
            /* not in tidal mode */
            return;
        }

        // An empty result adds nothing but still notifies the grid and restores scrolling.
        if ((result == null) || result.items.isEmpty()) {

        } else {
            /* check pagination */
            if (!id.equals(MainWindowController.mainWindow.browseViewController.browseModel.getTidalId())) {
                return;
            }

            // An empty cursor means the list was cleared by reload, so this page is the first one
            // and its id is recorded as the cursor.
            if (tidalTrackList.cursor.length() == 0) {
                tidalTrackList.cursor = id;

                ArrayList<ArrayList<String>> trackList = rows;

                if (trackList == null) {
                    trackList = new ArrayList<ArrayList<String>>();
                    rows = trackList;
                }
                int idx = trackList.size();

                for (TidalProvider.MediaItem track: result.items) {

                    ArrayList<String> item = new ArrayList<String>();

                    /* map Tidal item to display row */
                    item.add(Integer.toString(idx));
                    item.add(track.title);
                    /* convert to string url */
                    item.add(TidalProvider.buildImageUrl(track.description, track.type, 3));

                    trackList.add(item);
                    addImageItemAt(track.title, idx);
                    idx++;
                    tidalTrackList.items.add(track);
                }
            } else {

                if (tidalTrackList.cursor.length() == 0) return;

                // A matching cursor means the same list has grown. Rows are added from the current
                // row count up to the result size. Example: 20 rows and 45 items add rows "20" to
                // "44".
                if (tidalTrackList.cursor.equals(result.cursor)) {
                    /* handle incremental update */
                    if (tidalTrackList.items.size() < result.items.size()) {

                        ArrayList<ArrayList<String>> trackList = rows;

                        if (trackList == null) {
                            trackList = new ArrayList<ArrayList<String>>();
                            rows = trackList;
                        }
                        int idx = trackList.size();

                        for (int j=idx; j<result.items.size(); j++) {
                            TidalProvider.MediaItem track = result.getItem(j);
                            ArrayList<String> item = new ArrayList<String>();

                            /* map Tidal item to display row */
                            item.add(Integer.toString(idx));
                            item.add(track.title);
                            /* convert to string url */
                            item.add(TidalProvider.buildImageUrl(track.description, track.type, 3));

                            trackList.add(item);
                            addImageItemAt(track.title, idx);
                            idx++;
                            tidalTrackList.items.add(result.getItem(j));
                        }
                    }
                } else {
                    /* completely replacing list */
                    ArrayList<ArrayList<String>> trackList = rows;

                    if (trackList == null) {
                        trackList = new ArrayList<ArrayList<String>>();
                        rows = trackList;
                    } else {
                        trackList.clear();
                    }
                    tidalTrackList.clear();

                    // The new items are copied only when the cleared list's offset is 0.
                    if (tidalTrackList.offset == 0) {
                        int idx = trackList.size();

                        for (TidalProvider.MediaItem track: result.items) {
                            ArrayList<String> item = new ArrayList<String>();

                            /* map Tidal item to display row */
                            item.add(Integer.toString(idx));
                            item.add(track.title);
                            /* convert to string url */
                            item.add(TidalProvider.buildImageUrl(track.description, track.type, 3));

                            trackList.add(item);
                            addImageItemAt(track.title, idx);
                            idx++;
                            tidalTrackList.items.add(track);
                        }
                    }
                }
            }
        }

        // The grid is refreshed on the UI thread, and its scroll position is restored when the
        // fragment has a view.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                BrowseAdapter.this.notifyDataSetChanged();
                Fragment f = MainWindowController.mainWindow.browseViewController.albumFragment;

                if (f != null) {
                    if (f.getView() != null) {
                        TilingView gridView = (TilingView)f.getView();
                        gridView.restoreScrollPosition();
                    }
                }
            }
        });
    }

    /**
     * With no sections the answer is 0. A section equal to the count is stepped back by one.
     * Example: sections ["A","B","C"] and a request for 3 look up "C" and return the row where C
     * starts.
     */
    @Override
    public int getPositionForSection(int section) {

        if (sections.length == 0) return 0;

        if (section >= sections.length) {
            section--;
        }
        return sectionIndex.get(sections[section]);
    }

    /**
     * Returns the last section whose start row is at or below i. If none is, it returns 0.
     */
    @Override
    public int getSectionForPosition(int i) {
        // Scans from the last section down, so the closest start at or before i wins. Example: A
        // at 0, B at 10 and C at 25 give section 1 for row 12.
        int j;

        for (j=sections.length-1;j>=0;j--) {
            if (i >= sectionIndex.get(sections[j])) {
                return j;
            }
        }

        return 0;
    }

    /**
     * The preference is read on every call, so changing setting 4014 hides or shows the indicator
     * without a reload.
     */
    @Override
    public Object[] getSections() {
        SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        /* setting 1 hides the section indicator */
        int fastScrollMode = sharedPref.getInt(SettingsListAdapter.getPreferenceKey(4014), 0);

        if (fastScrollMode == 1) {
            // A null section list makes the fast scroller show no section labels.
            return null;
        } else {
            return sections;
        }
    }

    /* handle grid item population and preference */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The default background; checked tiles and the tile at matchIndex use the selected color
        // instead.
        int rowId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor);

        if (((TilingView)parent).isItemChecked(position) ||
                (matchIndex == position)){
            rowId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor);
        }

        SortMode mode = browseSource.getSortMode();
        TileView ircv = null;

        // Reused tiles keep state from their last row, so padding and icons are reset before they
        // are filled again.
        if (convertView == null) {
            ircv = new TileView(activity);
        } else {
            ircv = (TileView)convertView;
            ircv.primaryLabel.setPadding(0, 0, 0, 0); /* clear last MQA icon padding */
        }

        // The type icon is shown only for UPnP pages that hold more than one object type.
        if ((mode == SortMode.kSortUPNP) && mixedTypes) {
            ircv.upnpTypeIcon.setVisibility(View.VISIBLE);
        } else {
            ircv.upnpTypeIcon.setVisibility(View.GONE);
        }

        SharedPreferences sharedPref = activity.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        int titleColor = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AlbumViewAlbumLabelColor));
        int labelColor = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AlbumViewOtherLabelColor));

        // Each mode decides which label is bold and which carries the title color. Library modes
        // not listed here show all three labels, with the third in bold title color.
        switch (mode) {
            case kSortByArtist:
            case kSortByAlbumArtist: {
                ircv.primaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.secondaryLabel.setTypeface(MainWindowController.luminBoldTypeface);
                ircv.tertiaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setVisibility(View.GONE);
                ircv.primaryLabel.setTextColor(labelColor);
                ircv.secondaryLabel.setTextColor(titleColor);
                break;
            }
            case kSortByAlbum: {
                ircv.primaryLabel.setTypeface(MainWindowController.luminBoldTypeface);
                ircv.secondaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setVisibility(View.GONE);
                ircv.primaryLabel.setTextColor(titleColor);
                ircv.secondaryLabel.setTextColor(labelColor);
                break;
            }
            case kSortRadio:
            case kSortTidal:
            case kSortQobuz:
            case kSortUPNP: {
                ircv.primaryLabel.setTypeface(MainWindowController.luminBoldTypeface);
                ircv.secondaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setVisibility(View.GONE);
                ircv.primaryLabel.setTextColor(titleColor);
                ircv.secondaryLabel.setTextColor(labelColor);
                break;
            }
            case kSortInput: {
                ircv.primaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.secondaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setVisibility(View.GONE);
                ircv.primaryLabel.setTextColor(titleColor);
                ircv.secondaryLabel.setTextColor(labelColor);
                break;
            }
            default: {
                ircv.primaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.secondaryLabel.setTypeface(MainWindowController.luminTypeface);
                ircv.tertiaryLabel.setTypeface(MainWindowController.luminBoldTypeface);
                ircv.tertiaryLabel.setVisibility(View.VISIBLE);
                ircv.primaryLabel.setTextColor(labelColor);
                ircv.secondaryLabel.setTextColor(labelColor);
                ircv.tertiaryLabel.setTextColor(titleColor);
                break;
            }
        }

        // Setting 4007 with value 1 starts the primary and tertiary labels at the leading edge and
        // puts the secondary at the bottom end; any other value centers them.
        int labelAlignment = sharedPref.getInt(SettingsListAdapter.getPreferenceKey(4007), 0);

        if (labelAlignment == 1) {
            /* align left */
            ircv.primaryLabel.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            ircv.secondaryLabel.setGravity(Gravity.END|Gravity.BOTTOM);
            ircv.tertiaryLabel.setGravity(Gravity.START|Gravity.BOTTOM);
        } else {
            ircv.primaryLabel.setGravity(Gravity.CENTER);
            ircv.secondaryLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            ircv.tertiaryLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        }

        ircv.setBackgroundResource(rowId);

        ArrayList<String> row = getRow(position);

        if (row != null) {
            // The tag holds column 0, the row's index into its source list.
            ircv.setTag(row.get(0));
            String rendition = "";
            /* tile implementation for UPNP */
            if ((mode == SortMode.kSortUPNP)) {
                ircv.primaryLabel.setText(row.get(1));

                if ((mediaObjects != null) && !mediaObjects.isEmpty() &&
                        (getRow(position) != null) && !getRow(position).isEmpty()) {
                    // Column 0 must be within mediaObjects. A row whose object has not arrived yet
                    // returns a tile with only its title set.
                    if (mediaObjects.size() > Integer.parseInt(getRow(position).get(0))) {
                        MediaObject obj = mediaObjects.get(Integer.parseInt(getRow(position).get(0)));
                        // Setting 4011 with value 1 shows the track artists; any other value shows
                        // the album artists.
                        if (sharedPref.getInt(SettingsListAdapter.getPreferenceKey(4011), 0) == 1) {
                            ircv.secondaryLabel.setText(TextUtils.join(", ", obj.getArtist()));
                        } else {
                            ircv.secondaryLabel.setText(TextUtils.join(", ", obj.getAlbumArtist()));
                        }

                        int defaultResId;
                        // The placeholder is a folder for containers and a blank cover for items,
                        // and it is used until art loads.
                        if (obj.IsContainer()) {
                            defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_folder_150x150);
                        } else {
                            defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
                        }

                        /* check if we have client supplied artwork available */
                        if ((obj.getAlbumArt() != null) && !obj.getAlbumArt().isEmpty()) {
                            // Uses the server's art URL when there is one. Otherwise the object id
                            // is passed with the flag set to true.
                            ircv.loadArtFromUrl(obj.getAlbumArt(), defaultResId, false);
                        } else {
                            /* use the object id for artwork */
                            ircv.loadArtFromUrl(obj.getObjectId(), defaultResId, true);
                        }

                        /* upnp class identifier - upnp_audiotype icon */
                        String mType = obj.getObjectType();

                        // Matched by substring in this order, so for example
                        // "object.container.album.musicAlbum" gets the album icon. Only a plain
                        // "object.container" gets the folder icon, and unknown types clear it.
                        if (mType.contains("object.item.audioItem")) {
                            ircv.upnpTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_song));
                        } else if (mType.contains("object.container.album")) {
                            ircv.upnpTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_album));
                        } else if (mType.contains("object.container.person")) {
                            ircv.upnpTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
                        } else if (mType.contains("object.container.genre")) {
                            ircv.upnpTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_genre));
                        } else if (mType.equalsIgnoreCase("object.container")) {
                            ircv.upnpTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_folder));
                        } else {
                            ircv.upnpTypeIcon.setImageResource(0);
                        }
                    } else {
                        return ircv;
                    }
                } else {
                    return ircv;
                }

                /* refresh the labels */
                ircv.primaryLabel.resizeText();
                ircv.secondaryLabel.resizeText();
            } else if (mode == SortMode.kSortRadio) {
                /*
                 * radio station guide
                 */
                if ((radioObjects == null) || (radioObjects.size() <= position)) {
                    return ircv;
                }

                MediaObject obj = radioObjects.get(position);
                if (obj == null) { return ircv; }

                ircv.primaryLabel.setText(obj.getTitle());
                ircv.secondaryLabel.setText("");

                int defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_radio_150x150);

                // A radio placeholder is shown until the station art loads.
                ircv.loadArt(obj.getAlbumArt(), defaultResId, true);

                ircv.primaryLabel.resizeText();
                ircv.secondaryLabel.resizeText();
            } else if (mode == SortMode.kSortTidal) {
                /* use api to load tidal art assets */
                TidalProvider.MediaItem obj = tidalTrackList.getItem(position);

                if (obj != null) {
                    ircv.primaryLabel.setText(obj.title);
                    // Artist names are joined with commas; with no artists the secondary label is
                    // blanked, which also clears text left from reuse.
                    if (obj.artists.size() > 0) {
                        String[] names = new String[obj.artists.size()];
                        int i = 0;
                        for (TidalProvider.ArtistRef artist : obj.artists) {
                            names[i++] = artist.name;
                        }
                        ircv.secondaryLabel.setText(TextUtils.join(", ", names));
                    } else {
                        ircv.secondaryLabel.setText("");
                    }

                    int defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
                    ircv.loadArtFromMix(obj, defaultResId, true);

                    /* keep the quality for the icon check below */
                    rendition = obj.resolution;

                    ircv.primaryLabel.resizeText();
                    ircv.secondaryLabel.resizeText();
                }
            } else if (mode == SortMode.kSortQobuz) {
                /* use api to load qobuz art assets */
                QobuzService.BrowseItem obj = qobuzTrackList.getItem(position);

                if (obj != null) {
                    ircv.primaryLabel.setText(obj.itemTitle);
                    if (obj.artists.size() > 0) {
                        String[] names = new String[obj.artists.size()];
                        int i = 0;
                        for (QobuzService.ArtistRef artist : obj.artists) {
                            names[i++] = artist.name;
                        }
                        ircv.secondaryLabel.setText(TextUtils.join(", ", names));
                    } else {
                        ircv.secondaryLabel.setText("");
                    }

                    int defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
                    ircv.loadArtFromItem(obj, defaultResId, true);

                    /* keep the quality for the icon check below */
                    rendition = obj.quality;

                    ircv.primaryLabel.resizeText();
                    ircv.secondaryLabel.resizeText();
                }
            } else if (mode == SortMode.kSortInput) {
                // Input tiles show the name from column 2 and choose their icon by the type in
                // column 1.
                ircv.primaryLabel.setText(row.get(2));
                ircv.primaryLabel.resizeText();
                String dId = row.get(1);

                if (dId == null) {
                    /* no key or artwork */
                    return ircv;
                } else if (dId.equals("Analog")) {
                    /* use enabled state to pick the icon */
                    String enabled = row.get(3);
                    int iconId;
                    if ("true".equals(enabled)) {
                        iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.input_analog_rca);
                    } else {
                        iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.input_analog_rca_disabled);
                    }
                    ircv.setArtImageRes(iconId);
                } else {
                    // Other types use the input icon map; a type with no entry keeps whatever art
                    // the tile already had.
                    ThemeResolver.IconDrawableKey iconId = UPnP_Manager.inputIconMap.get(dId);
                    if (iconId != null) {
                        ircv.setArtImageRes(ThemeResolver.getIconResourceId(iconId));
                    }
                }
            } else {
                /* look up the media object for the row */
                if (row.size() > 3) {
                    // Library rows with more than three columns take their media object from the
                    // database by the key in column 3; a missing object returns the tile unfilled.
                    MediaObject obj = MediaLibraryDatabase.getInstance(activity).getMediaObject(row.get(3));

                    if (obj == null) {
                        return ircv;
                    }
                    ircv.primaryLabel.setText(obj.getTitle());

                    int defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
                    ircv.loadArt(obj.getAlbumArt(), defaultResId, false);
                    ircv.tertiaryLabel.setText(row.get(2));

                    switch (mode) {
                        case kSortByAlbum:
                        case kSortByComposer:
                        case kSortByGenre:
                        case kSortByLastMod:
                        case kSortByYear: {
                            // Album-based sorts show the album artists, or the track artists when
                            // the album artist list is empty.
                            if (obj.getAlbumArtist().length == 0) {
                                ircv.secondaryLabel.setText(TextUtils.join(", ", obj.getArtist()));
                            } else {
                                ircv.secondaryLabel.setText(TextUtils.join(", ", obj.getAlbumArtist()));
                            }
                            defaultResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
                            ircv.loadArt(obj.getAlbumArt(), defaultResId, false);
                            break;
                        }
                        default:
                            // Other library sorts, artist sort included, show column 2 in the
                            // secondary label unless album artists exist outside artist mode.
                            if (obj.getAlbumArtist().length == 0 || mode == SortMode.kSortByArtist) {
                                ircv.secondaryLabel.setText(row.get(2));
                            } else {
                                ircv.secondaryLabel.setText(TextUtils.join(", ", obj.getAlbumArtist()));
                            }
                            /* keyed off artist name as grouping title */
                            break;
                    }
                    ircv.primaryLabel.resizeText();
                    ircv.secondaryLabel.resizeText();
                    ircv.tertiaryLabel.resizeText();
                } else {
                    // Three-column rows with no object key show column 2 as their only label.
                    if (row.size() == 3) {
                        ircv.primaryLabel.setText(row.get(2));
                        ircv.primaryLabel.resizeText();
                    }
                }
            }
            /* tidal/qobuz show mqa/hires icon logic here */
            if ((mode == SortMode.kSortTidal) || (mode == SortMode.kSortQobuz)) {
                /* visibility by preference */
                int id = MainWindowController.mainWindow.getResources().getIdentifier("cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName());
                ImageView cellmqaIcon = (ImageView) ircv.findViewById(id);

                /* only cells that have an mqa icon view */
                if (cellmqaIcon != null) {
                    // The icon and any leftover compound drawable are cleared first, so a reused
                    // tile does not keep the last row's icon.
                    cellmqaIcon.setVisibility(View.INVISIBLE);
                    ircv.primaryLabel.setPadding(0, 0, 0, 0); /* clear last MQA icon padding */
                    ircv.primaryLabel.setCompoundDrawables(null, null, null, null);
                    ircv.primaryLabel.resizeText();

                    // Setting 4017 selects the icon style: 2 hides it, 1 uses the separate image
                    // view, and other values draw it inside the primary label.
                    int mqaIconId = sharedPref.getInt(SettingsListAdapter.getPreferenceKey(4017), 0);

                    if (mqaIconId != 2) {

                        int highRes = 0;

                        if (mode == SortMode.kSortTidal) {
                            /* check for the qualifiers in the description */
                            if (rendition.equalsIgnoreCase("MQA_HI_RES")) {
                                highRes = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.MQAIcon);
                            }
                        } else {
                            /* Qobuz */
                            if (rendition.equalsIgnoreCase("QOBUZ_HI_RES")) {
                                highRes = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.HiResIcon);
                            }

                        }

                        if (highRes != 0) {
                            if (mqaIconId == 1) {
                                cellmqaIcon.setVisibility(View.VISIBLE);
                                cellmqaIcon.setImageResource(highRes);
                            } else {
                                /* draw the icon at the start of primaryLabel */
                                Drawable mqa = ContextCompat.getDrawable(activity, highRes);
                                // The icon is 20 dp converted to pixels. Example: a density of 2.0
                                // gives 40, so the drawable is 40 by 40 pixels.
                                int scaledSize = (int) (20 * MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
                                mqa.setBounds(0, 0, scaledSize, scaledSize);

                                /* v17 supports start side relative drawables */
                                if (Build.VERSION.SDK_INT >= 17) {
                                    // Start-relative drawables put the icon on the leading side in
                                    // right-to-left layouts as well. On older platforms the icon
                                    // is not set.
                                    ircv.primaryLabel.setCompoundDrawablesRelative(mqa, null, null, null);
                                }
                                ircv.primaryLabel.resizeText();
                                ircv.primaryLabel.applyDrawables();
                            }
                        }
                    }
                }
            }
        }

        // Every path that returns here or earlier returns the same tile view, whether it was newly
        // created or reused.
        return ircv;
    }

}
