/*
 * Builds a sectioned list of album header items and song items from the main window's current
 * browse state, draws each with a sort-dependent cell layout, and searches that list for a text
 * query. loadData clears the list, reads the sort mode and album rows, then appends headers and
 * song ids through the superclass item list while recording their positions and section keys.
 * getView, getItemViewType and the SectionIndexer methods read those positions and keys.
 * searchFrom and findAdjacentMatch share searchQuery, matchIndex and lastMatchIndex with getView,
 * which paints the current match as selected.
 */
package app.browse;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrevo.platinum.MediaObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import app.image.ImageFetcher2;
import app.resources.ViewIds;
import app.settings.SettingsListAdapter;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;

//
//	SongListAdapter -  This is the song view adapter and also the song search service
public class SongListAdapter extends SettingsAdapter implements SectionIndexer {

    /**
     * Holder for the three child views of an album header cell, kept as the cell's tag so a
     * recycled header skips the resource lookups in getView.
     */
    public static class CellViews {
        public RecyclingImageView albumIcon;
        public AutoResizeTextView titleView;
        public AutoResizeTextView timeView;
    }

    /**
     * Album rows as loaded by loadData, null before that and after clearItems. The code reads
     * index 1 as the integer offset where a row starts, index 2 as its display text, index 3 as an
     * id for its media object and index 4 as pipe-separated song ids.
     */
    public ArrayList<ArrayList<String>> songRows;

    /**
     * Section keys in the map's insertion order, that is the order in which keys were first put,
     * not sorted; rebuilt at the end of loadData and null after clearItems.
     */
    public String[] sectionTitles;
    /**
     * Section key to first list position. The LinkedHashMap is created once and only cleared
     * afterwards, so its iteration order is what sectionTitles follows.
     */
    public HashMap<String, Integer> sectionPositions;
    /**
     * List positions holding song items; getItemViewType returns 2 for these.
     */
    public TreeSet<Integer> songPositions = new TreeSet<Integer>();
    /**
     * List positions holding album header items; getItemViewType returns 1 for these and getView
     * draws them with the header layout.
     */
    public TreeSet<Integer> albumHeaderPositions = new TreeSet<Integer>();
    /**
     * Sort mode captured at the start of loadData; it decides section keys, whether headers are
     * added, the search strategy and the cell layout.
     */
    public BrowseData.SortMode sortMode = null;
    /**
     * Titles from the library title search in name sort, refetched when the query changes and
     * stepped through in order by both search methods.
     */
    public ArrayList<String> nameIndex = null;

    /**
     * Loading in the constructor means the main window's browse view controller and its model must
     * already exist when the adapter is created.
     */
    public SongListAdapter(Activity _activity) {
        super(_activity);
        loadData();
    }

    /**
     * The new item is taken to be the last in the list, so its position is items.size() - 1; this
     * only holds while items are appended in order, as loadData does.
     */
    public final void addAlbumHeader(String display, int rowNum) {
        addPlainItemAt(display, rowNum); // Adds to row
        albumHeaderPositions.add((items.size() - 1));

        // Name sort builds no header keys here; loadData puts each row's text into the section map
        // directly instead.
        if (sortMode != BrowseData.SortMode.kSortByName)
            updateSectionIndex(display, (items.size() - 1));
    }

    /**
     * Adds one song item tagged with its album row and records its position, the last index, so
     * getItemViewType can tell it from a header.
     */
    public final void addSong(String display, String album, int rowNum) {
        addPlainItemAt(display, rowNum); // Adds to row
        songPositions.add((items.size() - 1));
    }

    /**
     * Adds the index key for a given position the list
     *
     * @param position of item in list
     */
    public final void updateSectionIndex(String item, int position) {
        // Null or empty items add no key. A position replaces an existing key's position only when
        // it is lower.
        String key;

        if (item != null && item.length() >= 1) {
            // Year and last-modified modes key by the first four characters, e.g. "1997 - Title"
            // gives "1997", and skip items not starting with a digit.
            if (sortMode == BrowseData.SortMode.kSortByYear || sortMode == BrowseData.SortMode.kSortByLastMod) {

                // Items of three or fewer characters would make substring(0, 4) throw, so they add
                // no section.
                if (!(sortMode == BrowseData.SortMode.kSortByYear || sortMode == BrowseData.SortMode.kSortByLastMod)
                        || item.length() <= 3)
                    return;

                key = item.substring(0, 4);

                // Check if first key is numbers 0~9
                if ((key.charAt(0) < '0' || key.charAt(0) > '9'))
                    return;

            } else {
                // Locale.US keeps upper-casing independent of the device language, so 'i' becomes
                // 'I' even under a Turkish locale.
                key = item.substring(0, 1).toUpperCase(Locale.US);

                // Characters outside A to Z, other than '#' and '!', fall into two buckets by code
                // value: below 'A' becomes "!", above 'Z' becomes "#". For example "3 Doors" gives
                // "!" while "[Live]" and "Émile" give "#".
                if ((key.charAt(0) != '#' && key.charAt(0) != '!')
                        && (key.charAt(0) < 'A' || key.charAt(0) > 'Z')) {
                    //special character
                    if (key.charAt(0) < 'A')
                        key = "!";
                    else
                        key = "#";
                }
            }

            // If key already exists, store position with lowest number
            int lowestPosition = position;
            // Example: headers "Abbey" at 0 and "Aja" at 12 both key "A"; the second call finds 0
            // < 12 and keeps 0.
            if (sectionPositions.containsKey(key)) {
                if (sectionPositions.get(key) < position) {
                    lowestPosition = sectionPositions.get(key);
                }
            }

            sectionPositions.put(key, lowestPosition);
        }
    }

    /**
     * Converts density-independent pixels for the activity's display and truncates toward zero,
     * e.g. 3 dp at density 2.75 is 8.25 and becomes 8.
     */
    public int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    /**
     * Find the correct song rows row from a requested linear index
     *
     * @return index of the row the offset falls in
     */
    public int findRowForOffset(int offset, boolean hasHeaderLine) {

        // With no rows loaded every offset maps to row 0.
        if (songRows == null)
            return 0;
        else {
            int albumNumb = 0; // Number of albums to date

            // Scans rows in order and returns the row before the first one whose start minus one
            // is at or past the offset. Example without header lines and starts 0, 3, 7: offset 5
            // passes rows 0 and 1 and stops at row 2 since 6 >= 5, returning 1; offset 2 stops at
            // row 1 since 2 >= 2, returning 0.
            for (ArrayList<String> sArray : songRows) {

                // parseInt throws NumberFormatException if index 1 of a row is not a plain
                // integer.
                int aValue = Integer.parseInt(sArray.get(1));

                if ((aValue - 1) >= offset) {
                    return albumNumb - 1;
                }

                // With header lines each row passed also consumes one offset for its header, so
                // the remaining offset shifts down once per row.
                if (hasHeaderLine) {
                    offset--;          // Skip one header line per album
                }

                // A negative offset right after removing a header means the offset fell on that
                // row's header, e.g. offset 0 with header lines returns row 0 at once.
                if (offset < 0)
                    return albumNumb;
                else
                    albumNumb++;
            }

            // No later row ended the scan, so the offset falls inside the last row.
            if (albumNumb > 0)
                return albumNumb - 1;
        }

        // Reached only when songRows is empty; a non-empty list either returns inside the loop or
        // from the check after it.
        return 0;
    }

    /**
     * Loads the songRows by getting a dataset from the library depending on sort mode.
     */
    public void loadData() {
        // Clearing first empties the items and both position sets, so positions derived from
        // items.size() start again at 0.
        this.clearItems();

        // The mode is read once per load; a later change in the browse model takes effect only on
        // the next loadData call.
        sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        // Created only once; clearItems empties it without replacing it.
        if (sectionPositions == null)
            sectionPositions = new LinkedHashMap<String, Integer>();

        BrowseRows bs = MainWindowController.mainWindow.browseViewController.browseModel.getCurrentIndex();

        // Without a browse state or its album rows, songRows stays null and the sections come out
        // empty.
        if (bs != null && bs.getAlbumRows() != null) {
            int rowNum = 0;
            songRows = bs.getAlbumRows();

            // Each row adds its header, except in name sort, followed by its songs, so list
            // positions run header, songs, next header and so on.
            for (ArrayList<String> sArray : songRows) {
                if (sortMode != BrowseData.SortMode.kSortByName) {
                    addAlbumHeader(sArray.get(2), rowNum);
                } else {
                    // In name sort each row's text becomes a section key pointing at its index 1
                    // value. A repeated text keeps its first place in key order but takes the
                    // later row's value, because LinkedHashMap.put replaces a value without
                    // reordering.
                    sectionPositions.put(sArray.get(2), Integer.parseInt(sArray.get(1)));
                }

                // Rows with fewer than five entries contribute a header and no songs.
                if (sArray.size() > 4) {
                    // The -1 limit keeps trailing empty strings, so "a|b|" yields three items, the
                    // last empty, and an empty field yields one empty item.
                    for (String song : sArray.get(4).split("\\|", -1)) {
                        addSong(song, sArray.get(2), rowNum);
                    }
                }
                rowNum++;
            }

        }

        // Section titles follow the map's key order, the order in which keys were first put.
        Set<String> keys = sectionPositions.keySet();
        ArrayList<String> keysList = new ArrayList<String>(keys);
        sectionTitles = new String[keysList.size()];
        keysList.toArray(sectionTitles);

        notifyDataSetChanged();
    }

    /**
     * Get the next or previous item from search results
     */
    @Override
    public int findAdjacentMatch(boolean read_next) {

        // A failed searchFrom leaves matchIndex at -1 but has saved the previous match in
        // lastMatchIndex, so stepping again continues from the last hit instead of restarting.
        if (matchIndex == -1)
            matchIndex = lastMatchIndex;

        // With no query yet, the text is read from the browse view and the search begins without a
        // current match.
        if (searchQuery == null) {
            searchQuery = MainWindowController.mainWindow.browseViewController.getSearchText();
            matchIndex = -1;
        }

        // Forward steps go through searchFrom, which sets matchIndex itself; when it finds nothing
        // the search is retried from -1, wrapping to the first match.
        if (read_next) {
            // In name sort searchFrom moves to the title after the one at startIndex in nameIndex,
            // so the current match itself is passed.
            if (sortMode == BrowseData.SortMode.kSortByName) {
                int newMatch = searchFrom(searchQuery, matchIndex);

                // A found match is already in matchIndex, which is returned at the end of the
                // method.
                if (newMatch == -1)
                    return searchFrom(searchQuery, -1);

            } else {

                // Starting one past the match makes searchFrom begin at the next album row: with
                // the current header at 17 on row 2, position 18 is a song of row 2, so the scan
                // starts at row 3.
                int newMatch = searchFrom(searchQuery, (matchIndex + 1));

                if (newMatch == -1)
                    return searchFrom(searchQuery, -1);
            }

        } else {
            // A backward step in name sort walks nameIndex one title back, wrapping from the first
            // title to the last.
            if (sortMode == BrowseData.SortMode.kSortByName) {

                if (nameIndex == null) {
                    matchIndex = -1;
                    return matchIndex;
                }

                // When there is no current match or its item is not among the titles, the last
                // title is chosen. items.indexOf gives the first position holding that title, or
                // -1 when absent.
                if ((matchIndex != -1) && (nameIndex.indexOf(items.get(matchIndex)) != -1)) {
                    String subElement = null;
                    // The first title, or a title not found at index 0 or above, wraps to the last
                    // one.
                    if (nameIndex.indexOf(items.get(matchIndex)) <= 0)
                        subElement = nameIndex.get(nameIndex.size() - 1);
                    else
                        subElement = nameIndex.get(nameIndex.indexOf(items.get(matchIndex)) - 1);

                    matchIndex = items.indexOf(subElement);

                } else {
                    matchIndex = items.indexOf(nameIndex.get(nameIndex.size() - 1));
                }

            } else {

                // The item id is the songRows row of the item at that position. With no current
                // match the scan starts past the last row, so every row is tested.
                int startIndex = songRows.size();
                if (matchIndex != -1) {
                    startIndex = (int) getItemId(matchIndex);
                }
                // An item id of -1 becomes 0, so the first loop tests nothing and the second tests
                // every row above row 0.
                if (startIndex == -1 && startIndex < songRows.size())
                    startIndex = 0;

                // Scans backward from the row before the current one down to row 0, comparing row
                // text case-insensitively. The position returned is the row start plus the row
                // number, which counts the headers before it; e.g. row 2 starting at 15 gives 17.
                for (int x = startIndex - 1; x >= 0; x--) {
                    if (songRows.get(x).get(2).toLowerCase().contains(searchQuery.toLowerCase())) {
                        return matchIndex = (Integer.parseInt(songRows.get(x).get(1)) + x);
                    }
                }

                // Then wraps from the last row down to, but not including, the current row.
                for (int x = songRows.size() - 1; x > startIndex; x--) {
                    if (songRows.get(x).get(2).toLowerCase().contains(searchQuery.toLowerCase())) {
                        return matchIndex = (Integer.parseInt(songRows.get(x).get(1)) + x);
                    }
                }

                // No row text contains the query.
                matchIndex = -1;
            }
        }

        return matchIndex;
    }

    /**
     * Search from the startIndex from song title name
     *
     * @param query      , the name of the song to search
     * @param startIndex , the index to start the search
     * @return the index of the searched (if find the song). Else return -1
     */
    @Override
    public int searchFrom(String query, int startIndex) {

        // Saves the previous match before clearing it; findAdjacentMatch restores it from here
        // when a search fails.
        lastMatchIndex = matchIndex;
        matchIndex = -1;

        // A null or empty query returns -1 without touching searchQuery or nameIndex.
        if (query == null || query.isEmpty()) {
            return matchIndex;
        }

        // In name sort matches come from the library title search rather than from the loaded
        // rows.
        if (sortMode == BrowseData.SortMode.kSortByName) {
            // The title list is fetched only for a new query, so repeated steps with the same
            // query reuse it; the comparison ignores case, so "abba" after "ABBA" does not
            // refetch.
            if (nameIndex == null || !searchQuery.equalsIgnoreCase(query)) {
                nameIndex = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).searchTitles(false, query);
                searchQuery = query;
            }

            if (nameIndex != null) {
                // When startIndex holds a listed title, the next title is taken, wrapping from
                // last to first; otherwise the first title. With titles X, Y, Z, a start on Y
                // gives Z and a start on Z gives X.
                if (startIndex != -1 && nameIndex.indexOf(items.get(startIndex)) != -1) {
                    int item = nameIndex.indexOf(items.get(startIndex));
                    String subElement = null;
                    if (nameIndex.size() == item + 1) {
                        subElement = nameIndex.get(0);
                    } else {
                        subElement = nameIndex.get(item + 1);
                    }
                    // items.indexOf resolves duplicate titles to their first list position and
                    // gives -1 for a title not in the list.
                    matchIndex = items.indexOf(subElement);
                } else {
                    matchIndex = items.indexOf(nameIndex.get(0));
                }
            }
        }else {

            // Other modes match the query against album row text, one row at a time.
            searchQuery = query;

            // Start positions outside the item range restart at position 0.
            if (startIndex < 0 || startIndex > itemIds.size())
                startIndex = 0;

            // The item id is the row of the item. A start on a song moves on to the next row so
            // its own album is not matched again, while a start on a header includes that header's
            // row.
            int rowIndex = (int)getItemId(startIndex);

            if (getItemViewType(startIndex) != 1)
                rowIndex++;


            // Query the song data for title
            if (rowIndex < songRows.size()){

                // Searches forward only, up to the last row; wrapping is left to the caller, which
                // retries from -1. The result is the header position, row start plus row number.
                for (int x = rowIndex; x < songRows.size(); x++) {
                    if (songRows.get(x).get(2).toLowerCase().contains(query.toLowerCase())) {
                        return matchIndex = (Integer.parseInt(songRows.get(x).get(1)) + x);
                    }
                }

            }

        }

        return matchIndex;
    }

    @Override
    public int getViewTypeCount() {
        // Reports three kinds of rows: headers, songs and any other item.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // Header positions are checked first, so a position found in both sets counts as a header.
        if (albumHeaderPositions.contains(position)) {
            return 1;    // Album header view type
        } else if (songPositions.contains(position)) {
            return 2;    // Song item view type
        } else {
            return 3;    // Other item view type
        }
    }

    @Override
    public int getPositionForSection(int section) {

        // With no sections every section maps to position 0.
        if (sectionTitles.length == 0) {
            return 0;
        }

        // Section numbers past the end clamp to the last section.
        if (section >= sectionTitles.length) {
            section = sectionTitles.length - 1;
        }
        return sectionPositions.get(sectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int position) {

        // Returns the last section whose start lies at or before position. Positions before the
        // first start give section 0.
        for (int i = sectionTitles.length - 1; i >= 0; i--) {
            // Example: starts A at 0, B at 12, C at 30 and position 20: C fails since 20 < 30, B
            // passes, so section 1 is returned.
            if (position >= sectionPositions.get(sectionTitles[i])) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", android.content.Context.MODE_PRIVATE);

        // When the device setting stored under the key built from 4014 equals 1, null is returned
        // in place of sectionTitles.
        if (prefs.getInt(SettingsListAdapter.getPreferenceKey(4014), 0) == 1) {
            return null;
        } else {
            return sectionTitles;
        }
    }

    public ArrayList<String> getRow(int position) {

        // Maps a list position to its album row through the item id; ids outside the row range,
        // including -1, give null.
        int searchIndex = (int) getItemId(position);

        if (searchIndex > -1 && searchIndex < songRows.size()) {
            return songRows.get(searchIndex);
        } else
            return null;
    }

    public ArrayList<String> getRowOrNull(int offset) {
        // Looks a row up by row number directly, not by list position; null when no rows are
        // loaded or the number is out of range.
        if (songRows == null)
            return null;
        else if (offset > -1 && offset < songRows.size()) {
            return songRows.get(offset);
        } else
            return null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View cellView = null;
        RecyclingImageView albumArtView = null;

        MediaLibraryDatabase db = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow);

        MediaObject mediaObject;
        CellViews cells;
        String albumArt = null;

        // Album row of this position; for a song item it is the album the song was added under.
        ArrayList<String> rowArray = getRow(position);

        int viewType = getItemViewType(position);

        // A recycled view is kept by default; the branches below reinflate when it holds the wrong
        // layout.
        if (view != null)
            cellView = view;

        if (viewType == 1) {

            // loadData adds no header items in name sort, so here the recycled view is returned as
            // it is.
            if (sortMode == BrowseData.SortMode.kSortByName) {
                return view;
            }

            int cellLayoutId;

            // Without a recycled view the header layout is inflated by resource name and its three
            // child views cached in a CellViews tag. A recycled header is read back through that
            // tag, since the list hands back views of the same type.
            if (view == null) {
                cells = new CellViews();

                // Setup the cell view
                cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_album", "layout", MainWindowController.mainWindow.getPackageName());

                cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);

                cells.albumIcon = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_album_icon", "id", MainWindowController.mainWindow.getPackageName()));

                cells.titleView = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_album_text", "id", MainWindowController.mainWindow.getPackageName()));

                cells.timeView = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_album_time", "id", MainWindowController.mainWindow.getPackageName()));

                cellView.setTag(cells);

            } else {
                cells = (CellViews) view.getTag();
            }

            // Fonts, sizes and colours are set on every bind because a recycled cell may have been
            // styled for another row.
            cells.titleView.setTypeface(MainWindowController.luminBoldTypeface);
            cells.timeView.setTypeface(MainWindowController.luminTypeface);

            // Set icon size constraints
            albumArtView = cells.albumIcon;
            // Header art is fixed at 44 dp square.
            albumArtView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, MainWindowController.mainWindow.getResources().getDisplayMetrics());
            albumArtView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, MainWindowController.mainWindow.getResources().getDisplayMetrics());

            // Index 3 of the row names the media object whose title and art the header shows.
            mediaObject = db.getMediaObject(rowArray.get(3));

            // Get the album art URI and determine the length
            AutoResizeTextView textView = cells.titleView;


            String layoutTitle = "";

            // Outside album sort the header pairs the row text with that object's title, e.g.
            // "1997 - Title", or shows "1997 -" when the object is not found.
            if (sortMode != BrowseData.SortMode.kSortByAlbum) {
                if (mediaObject != null)
                    layoutTitle += String.format("%s - %s", rowArray.get(2), mediaObject.getTitle());
                else
                    layoutTitle += String.format("%s -", rowArray.get(2));
            } else
                layoutTitle += rowArray.get(2);

            // The text is set before resizeText so fitting uses the new string, capped at size 26.
            textView.setText(layoutTitle);
            textView.setMaxTextSize(26.0f);
            textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongHeaderFontColor)));
            textView.resizeText();

            if (mediaObject != null)
                albumArt = mediaObject.getAlbumArt();

            //get time total
            int totalDuration = 0;
            // Header duration is the sum of each song's duration looked up by id; ids with no
            // object add nothing.
            String[] info = rowArray.get(4).split("\\|", -1);

            for (String idString : info) {
                MediaObject mo = db.getMediaObject(idString);
                if (mo != null) {
                    totalDuration += mo.getDuration();
                }
            }

            // Durations are shown as minutes and two-digit seconds: 245 gives "4:05" and 3725
            // gives "62:05", since hours are not split out.
            cells.timeView.setText(String.format("%d:%02d", (totalDuration / 60), (totalDuration % 60)));

            cells.timeView.setMaxTextSize(22.0f);
            cells.timeView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongHeaderFontColor)));

            // A shadow is drawn only when the theme gives at least two offsets; otherwise it is
            // cleared explicitly so a recycled cell does not keep an earlier one.
            int[] shadow = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.AllSongHeaderFontShadowColor);
            if (shadow != null && shadow.length > 1) {
                cells.titleView.setShadowLayer((float) 3, shadow[0], shadow[1], ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongHeaderFontShadowColor)));
                cells.timeView.setShadowLayer((float) 3, shadow[0], shadow[1], ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongHeaderFontShadowColor)));
            } else {
                cells.titleView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
                cells.timeView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            }

            // The current search match is painted with the selection colour.
            if (matchIndex == position) {
                cellView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
            } else {
                cellView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongHeaderColor));
            }

        } else if (viewType == 2) {

            // Song items hold a song id looked up in the library; an unknown id returns the
            // recycled view or an empty FrameLayout without binding.
            String songId = getItem(position);
            mediaObject = db.getMediaObject(songId);

            if (mediaObject == null)
                return (cellView == null) ? new FrameLayout(activity) : cellView;

            // Zero width with weight 1 gives every field using these parameters an equal share of
            // the width left in the row.
            LinearLayout.LayoutParams textLefthalf = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            textLefthalf.setMargins(dpToPx(3), 0, dpToPx(3), 0);

            int cellLayoutId;

            // Each sort mode fills the same song layout with a different set of fields, except
            // name sort, which uses the icon layout.
            switch (sortMode) {
                case kSortByAlbum:
                case kSortByYear:
                case kSortByLastMod: {
                    // Setup the cell view
                    if (view == null || view.findViewById(ViewIds.song_view_cell_song_track) == null) {
                        cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_song", "layout", MainWindowController.mainWindow.getPackageName());

                        cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);

                    }

                    TextView trackField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_track", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView songField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField1 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info1", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField2 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info2", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField3 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info3", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField4 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info4", "id", MainWindowController.mainWindow.getPackageName()));

                    trackField.setTypeface(MainWindowController.luminTypeface);

                    songField.setTypeface(MainWindowController.luminTypeface);

                    minorField1.setTypeface(MainWindowController.luminTypeface);

                    minorField3.setTypeface(MainWindowController.luminTypeface);

                    minorField2.setTypeface(MainWindowController.luminTypeface);

                    minorField4.setTypeface(MainWindowController.luminTypeface);

                    trackField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    songField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField1.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField2.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField4.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    // The duration field is fixed at 35 by 38 dp with small side margins, and the
                    // other info fields share the remaining width.
                    minorField4.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), dpToPx(38)));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) minorField4.getLayoutParams();
                    params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                    minorField4.setGravity(8388629);
                    minorField3.setLayoutParams(textLefthalf);
                    minorField3.setMaxWidth(dpToPx(120));
                    minorField3.setMaxLines(2);
                    minorField3.setEllipsize(TextUtils.TruncateAt.END);
                    minorField2.setLayoutParams(textLefthalf);
                    minorField2.setMaxWidth(dpToPx(100));
                    minorField2.setMaxLines(2);
                    minorField2.setEllipsize(TextUtils.TruncateAt.END);
                    minorField1.setLayoutParams(textLefthalf);
                    minorField1.setMaxWidth(dpToPx(100));
                    minorField1.setMaxLines(2);
                    minorField1.setEllipsize(TextUtils.TruncateAt.END);

                    // Both fields are made visible again first, since a recycled cell may have had
                    // them hidden by another sort mode.
                    minorField2.setVisibility(View.VISIBLE);
                    minorField3.setVisibility(View.VISIBLE);
                    // Year and last-modified sorts drop the date column and give the info area
                    // weight 0.8.
                    if (BrowseData.SortMode.kSortByAlbum != sortMode) {
                        minorField2.setVisibility(View.GONE);

                        LinearLayout layout_parent = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info_layout", "id", MainWindowController.mainWindow.getPackageName()));
                        LinearLayout.LayoutParams lppart1 = (LinearLayout.LayoutParams) layout_parent.getLayoutParams();
                        lppart1.weight = (float) 0.8;
                    }

                    // Track numbers are shown with a trailing period, e.g. 7 gives "7.".
                    trackField.setText(String.format("%d.", mediaObject.getTrack()));

                    songField.setText(mediaObject.getTitle());

                    // add genre
                    minorField1.setText(TextUtils.join(", ", mediaObject.getGenre()));

                    // add year
                    if (sortMode == BrowseData.SortMode.kSortByAlbum) {
                        // Dates longer than ten characters are cut to their first ten, e.g.
                        // "2003-05-14T10:00:00" shows "2003-05-14".
                        if (mediaObject.getDate().length() > 10)
                            minorField2.setText(mediaObject.getDate().substring(0, 10));
                        else
                            minorField2.setText(mediaObject.getDate());
                    }
                    // Several artists, like several genres, are joined with ", ".
                    minorField3.setText(TextUtils.join(", ", mediaObject.getArtist()));
                    minorField4.setText(String.format("%d:%02d", (mediaObject.getDuration() / 60), (mediaObject.getDuration() % 60)));

                    break;
                }

                // Genre sort shows the date in info1, artists in info2 and duration in info3, with
                // info area weight 0.7; info4 is not set in this branch.
                case kSortByGenre: {

                    if (view == null || view.findViewById(ViewIds.song_view_cell_song_track) == null) {
                        cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_song", "layout", MainWindowController.mainWindow.getPackageName());

                        cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);
                    }

                    TextView trackField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_track", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView songField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField1 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info1", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField2 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info2", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField3 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info3", "id", MainWindowController.mainWindow.getPackageName()));

                    trackField.setTypeface(MainWindowController.luminTypeface);

                    songField.setTypeface(MainWindowController.luminTypeface);

                    minorField1.setTypeface(MainWindowController.luminTypeface);

                    minorField3.setTypeface(MainWindowController.luminTypeface);

                    minorField2.setTypeface(MainWindowController.luminTypeface);

                    trackField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    songField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField1.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField2.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), dpToPx(38)));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) minorField3.getLayoutParams();
                    params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                    minorField3.setGravity(8388629);
                    minorField2.setLayoutParams(textLefthalf);
                    minorField2.setMaxWidth(dpToPx(120));
                    minorField2.setMaxLines(2);
                    minorField2.setEllipsize(TextUtils.TruncateAt.END);
                    minorField1.setLayoutParams(textLefthalf);
                    minorField1.setMaxWidth(dpToPx(100));
                    minorField1.setMaxLines(2);
                    minorField1.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout layout_parent = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info_layout", "id", MainWindowController.mainWindow.getPackageName()));
                    LinearLayout.LayoutParams lppart1 = (LinearLayout.LayoutParams) layout_parent.getLayoutParams();
                    lppart1.weight = (float) 0.7;
                    minorField2.setVisibility(View.VISIBLE);
                    minorField3.setVisibility(View.VISIBLE);

                    trackField.setText(String.format("%d.", mediaObject.getTrack()));
                    songField.setText(mediaObject.getTitle());
                    if (mediaObject.getDate().length() > 10)
                        minorField1.setText(mediaObject.getDate().substring(0, 10));
                    else
                        minorField1.setText(mediaObject.getDate());
                    minorField2.setText(TextUtils.join(", ", mediaObject.getArtist()));
                    minorField3.setText(String.format("%d:%02d", (mediaObject.getDuration() / 60), (mediaObject.getDuration() % 60)));
                    break;
                }
                // In artist sorts the names cross over: minorField3 is the info4 view and holds
                // the duration, while minorField4 is the info3 view and is hidden. Genre goes in
                // info1 and date in info2, with info area weight 0.67.
                case kSortByArtist:
                case kSortByAlbumArtist: {

                    if (view == null || view.findViewById(ViewIds.song_view_cell_song_track) == null) {
                        cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_song", "layout", MainWindowController.mainWindow.getPackageName());

                        cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);
                    }

                    TextView trackField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_track", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView songField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField1 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info1", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField2 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info2", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField3 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info4", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField4 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info3", "id", MainWindowController.mainWindow.getPackageName()));

                    trackField.setTypeface(MainWindowController.luminTypeface);

                    songField.setTypeface(MainWindowController.luminTypeface);

                    minorField1.setTypeface(MainWindowController.luminTypeface);

                    minorField2.setTypeface(MainWindowController.luminTypeface);

                    minorField3.setTypeface(MainWindowController.luminTypeface);

                    trackField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    songField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField1.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField2.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), dpToPx(38)));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) minorField3.getLayoutParams();
                    params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                    minorField3.setGravity(8388629);
                    minorField2.setLayoutParams(textLefthalf);
                    minorField2.setMaxWidth(dpToPx(100));
                    minorField2.setMaxLines(2);
                    minorField2.setEllipsize(TextUtils.TruncateAt.END);
                    minorField1.setLayoutParams(textLefthalf);
                    minorField1.setMaxWidth((int) dpToPx(100));
                    minorField1.setMaxLines(2);
                    minorField1.setEllipsize(TextUtils.TruncateAt.END);
                    minorField4.setVisibility(View.GONE);
                    LinearLayout layout_parent1 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info_layout", "id", MainWindowController.mainWindow.getPackageName()));
                    LinearLayout.LayoutParams lppart2 = (LinearLayout.LayoutParams) layout_parent1.getLayoutParams();
                    lppart2.weight = (float) 0.67;
                    minorField2.setVisibility(View.VISIBLE);
                    trackField.setText(String.format("%d.", mediaObject.getTrack()));
                    songField.setText(mediaObject.getTitle());
                    minorField1.setText(TextUtils.join(", ", mediaObject.getGenre()));
                    if (mediaObject.getDate().length() > 10)
                        minorField2.setText(mediaObject.getDate().substring(0, 10));
                    else
                        minorField2.setText(mediaObject.getDate());
                    minorField3.setText(String.format("%d:%02d", (mediaObject.getDuration() / 60), (mediaObject.getDuration() % 60)));
                    break;
                }

                // Composer sort shows genre, date, duration in info3 and artists in info4; this
                // branch does not set the info area weight.
                case kSortByComposer: {

                    if (view == null || view.findViewById(ViewIds.song_view_cell_song_track) == null) {
                        cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_song", "layout", MainWindowController.mainWindow.getPackageName());

                        cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);
                    }

                    TextView trackField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_track", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView songField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField1 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info1", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField2 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info2", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField3 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info3", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView minorField4 = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_song_info4", "id", MainWindowController.mainWindow.getPackageName()));

                    trackField.setTypeface(MainWindowController.luminTypeface);

                    songField.setTypeface(MainWindowController.luminTypeface);

                    minorField1.setTypeface(MainWindowController.luminTypeface);

                    minorField2.setTypeface(MainWindowController.luminTypeface);

                    minorField3.setTypeface(MainWindowController.luminTypeface);

                    minorField4.setTypeface(MainWindowController.luminTypeface);

                    trackField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    songField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField1.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField2.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField4.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    minorField3.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(35), dpToPx(38)));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) minorField3.getLayoutParams();
                    params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
                    minorField3.setGravity(8388629);
                    minorField4.setLayoutParams(textLefthalf);
                    minorField4.setMaxWidth(dpToPx(120));
                    minorField4.setMaxLines(2);
                    minorField4.setEllipsize(TextUtils.TruncateAt.END);
                    minorField2.setLayoutParams(textLefthalf);
                    minorField2.setMaxWidth(dpToPx(100));
                    minorField2.setMaxLines(2);
                    minorField2.setEllipsize(TextUtils.TruncateAt.END);
                    minorField1.setLayoutParams(textLefthalf);
                    minorField1.setMaxWidth(dpToPx(100));
                    minorField1.setMaxLines(2);
                    minorField1.setEllipsize(TextUtils.TruncateAt.END);
                    trackField.setText(String.format("%d.", mediaObject.getTrack()));
                    songField.setText(mediaObject.getTitle());
                    minorField1.setText(TextUtils.join(", ", mediaObject.getGenre()));
                    if (mediaObject.getDate().length() > 10)
                        minorField2.setText(mediaObject.getDate().substring(0, 10));
                    else
                        minorField2.setText(mediaObject.getDate());
                    minorField3.setText(String.format("%d:%02d", (mediaObject.getDuration() / 60), (mediaObject.getDuration() % 60)));
                    minorField4.setText(TextUtils.join(", ", mediaObject.getArtist()));
                    minorField2.setVisibility(View.VISIBLE);
                    minorField3.setVisibility(View.VISIBLE);
                    break;
                }
                // Name sort uses the icon layout, reinflated when a recycled cell lacks the icon
                // view.
                case kSortByName: {

                    if (view == null || view.findViewById(ViewIds.song_view_cell_iconsong_icon) == null) {
                        cellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("songview_cell_iconsong", "layout", MainWindowController.mainWindow.getPackageName());

                        cellView = LayoutInflater.from(activity).inflate(cellLayoutId, parent, false);
                    }

                    albumArtView = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_icon", "id", MainWindowController.mainWindow.getPackageName()));

                    // Name-sort art is 56 dp square, larger than the 44 dp header art.
                    albumArtView.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, MainWindowController.mainWindow.getResources().getDisplayMetrics());
                    albumArtView.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, MainWindowController.mainWindow.getResources().getDisplayMetrics());


                    TextView textField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_title", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView timeField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_duration", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView albumField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_album", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView altField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_artist", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView yearField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_year", "id", MainWindowController.mainWindow.getPackageName()));

                    TextView genreField = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("song_view_cell_iconsong_genre", "id", MainWindowController.mainWindow.getPackageName()));

                    textField.setTypeface(MainWindowController.luminTypeface);

                    timeField.setTypeface(MainWindowController.luminTypeface);

                    albumField.setTypeface(MainWindowController.luminTypeface);

                    altField.setTypeface(MainWindowController.luminTypeface);

                    yearField.setTypeface(MainWindowController.luminTypeface);

                    genreField.setTypeface(MainWindowController.luminTypeface);

                    textField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    timeField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    albumField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    altField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    yearField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    genreField.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellFontFontColor)));

                    // The art URL is kept for the fetch that follows the switch.
                    albumArt = mediaObject.getAlbumArt();

                    textField.setText(mediaObject.getTitle());

                    timeField.setText(String.format("%d:%02d", (mediaObject.getDuration() / 60), (mediaObject.getDuration() % 60)));

                    albumField.setText(mediaObject.getAlbum());
                    altField.setText(TextUtils.join(", ", mediaObject.getArtist()));

                    if (mediaObject.getDate().length() > 10)
                        yearField.setText(mediaObject.getDate().substring(0, 10));
                    else
                        yearField.setText(mediaObject.getDate());

                    genreField.setText(TextUtils.join(", ", mediaObject.getGenre()));
                    break;
                }
            }

            // Configure resources for selection state
            if (cellView != null) {
                // parent is cast to ListView, so song cells can only be bound inside one. Checked
                // items and the current search match share the selection colour.
                ListView listView = (ListView) parent;

                if (listView.isItemChecked(position) || matchIndex == position) {
                    cellView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
                } else {
                    cellView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor));
                }

                // Both divider lookups are used without a null check, so each song layout above is
                // expected to contain these views.
                ImageView divider = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_group_divider", "id", MainWindowController.mainWindow.getPackageName()));
                divider.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellBottomLineColor));

                divider = cellView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_group_dividerheader", "id", MainWindowController.mainWindow.getPackageName()));
                divider.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellTopLineColor));
            }
        }

        // Fetch album art if available else reset the image
        if (albumArtView != null) {
            // Applies to header art and name-sort art. When the setting under the key built from
            // 4008 equals 1, the drop shadow background and padding are removed; otherwise a 5 dp
            // shadow is padded on the right and bottom, e.g. 10 px at density 2.
            if (activity.getSharedPreferences("DeviceSettingTag", android.content.Context.MODE_PRIVATE).getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1) {

                albumArtView.setBackgroundResource(0);
                albumArtView.setPadding(0, 0, 0, 0);
            } else {
                int pixelDropshadow = (int) (5 * activity.getResources().getDisplayMetrics().density);

                albumArtView.setBackgroundResource(MainWindowController.mainWindow.getResources().getIdentifier("dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
                albumArtView.setPadding(0, 0, pixelDropshadow, pixelDropshadow);
            }

            // With no art URL the blank cover is shown.
            if (albumArt == null) {
                albumArtView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
            } else {
                URL url = null;
                try {
                    // The blank cover is registered as the loading image before the fetch is
                    // started.
                    url = new URL(albumArt);
                    ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
                    mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));

                    mImageFetcher.loadImage(url, albumArtView, 3);

                } catch (MalformedURLException e) {
                    // A URL that does not parse falls back to the blank cover.
                    e.printStackTrace();
                    albumArtView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
                }
            }

        }

        // Rows of the third type, and name-sort headers with no recycled view, get an empty
        // FrameLayout.
        return (cellView == null) ? new FrameLayout(activity) : cellView;
    }

    @Override
    public void clearItems() {
        // The sectionPositions map object is kept so loadData reuses it, while songRows and
        // sectionTitles return to null until the next load.
        super.clearItems();

        songPositions.clear();
        albumHeaderPositions.clear();

        songRows = null;
        sectionTitles = null;

        if (sectionPositions != null)
            sectionPositions.clear();
    }
}
