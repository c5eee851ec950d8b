/*
 * Shows browse results in a multi-choice TilingView grid and turns taps, long presses and menu
 * actions into check changes, popups and playback commands. onCreateView builds the BrowseAdapter
 * and the grid and wires the click, long-click and touch listeners. The touch listener records the
 * press point, which showItemPopup offsets to place ItemPopupDialog. Each handler branches on the
 * sort mode read from browseViewController.browseModel, so kSortUPNP, kSortTidal, kSortQobuz,
 * radio, input and the remaining modes act differently. Checked rows feed performAction, which
 * sends their DIDL strings to LuminController, and updateCheckState mirrors the checked count into
 * the multi-select frame and the title. lastClickTime, lastClickPosition and clickEnabled are
 * shared between a tap and its 200 ms follow-up runnable so single and double taps can be told
 * apart.
 */
package app.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;

import app.image.DeviceCapabilities;
import app.image.Logger;
import app.settings.SettingsListAdapter;
import app.theme.InputSource;
import app.theme.ThemeResolver;
import app.browse.QobuzService.BrowseItem;
import streamplayer.browse.TilingView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;
import app.browse.TidalProvider.MediaItem;

/**
 * Also an AbsListView.OnScrollListener, whose scroll-state callback pauses or resumes the shared
 * image fetcher.
 */
public class BrowseGridFragment extends Fragment implements AbsListView.OnScrollListener {

    /**
     * Used as the log tag when showItemPopup logs a row lookup that is out of range.
     */
    public final String tag = BrowseGridFragment.class.getName();
    /**
     * Replaced with a new BrowseAdapter on every onCreateView; most methods assume it is non-null
     * after that.
     */
    public BrowseAdapter adapter;

    /**
     * The same object onCreateView returns, so getView() is this grid once the view exists; null
     * before then.
     */
    public TilingView gridView;
    /**
     * Static, so one popup reference is shared by every instance; each long press overwrites it
     * and reload restyles it.
     */
    public static ItemPopupDialog itemPopup;

    /**
     * Set from the ACTION_DOWN point; showItemPopup adds its offsets to these fields in place, and
     * the next touch-down overwrites them.
     */
    public float touchX, touchY;

    /**
     * Cleared when a double tap is handled, so the pending single-tap runnable then only resets
     * state.
     */
    public boolean clickEnabled = true;
    /**
     * Zero means no first tap is waiting; any other value is the elapsedRealtime of the first tap.
     */
    public long lastClickTime = 0;
    /**
     * The row of the waiting first tap, or -1 when there is none.
     */
    public int lastClickPosition = -1;

    /**
     * Calls searchFrom with a null title and -1, then redraws; selectLater posts it 3 s after each
     * delayed selection.
     */
    public Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            getAdapter(BrowseGridFragment.this).searchFrom(null, -1);

            // Invalidates first and then notifies the adapter, so rows are rebound with the
            // adapter's new state.
            getGridView(BrowseGridFragment.this).invalidate();
            getAdapter(BrowseGridFragment.this).notifyDataSetChanged();
        }
    };

    /**
     * Unchecks every row. The grid is found by the resource name album_view_gridview at run time;
     * getResources() throws IllegalStateException when the fragment is not attached, and that is
     * caught and printed.
     */
    public void clearGridChoices() {

        try {

            // Both the root view and the looked-up grid must be non-null before clearChoices is
            // called.
            if ((getView() != null) && (((TilingView) getView().findViewById(getResources()
                    .getIdentifier("album_view_gridview", "id", MainWindowController.mainWindow.getPackageName()))) != null)) {
                ((TilingView) getView().findViewById(getResources()
                        .getIdentifier("album_view_gridview", "id",
                                MainWindowController.mainWindow.getPackageName()))).clearChoices();
            }
        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }
    }

    /**
     * Blocking call that pages through a server container and returns each child's DIDL string. A
     * totalMatch of zero or less skips the loop and returns an empty list. showContainerPopup runs
     * it on a worker thread.
     */
    public final ArrayList<String> collectDidlList(String objectId) {

        ArrayList<String> didlList = new ArrayList<>();

        // The server-reported total sets the loop bound; pages may return fewer items than that.
        int totalMatch = LuminController.getInstance().totalMatch(objectId);
        int count = 0;

        // Fetches pages of 30 starting at offset i, and i advances by the number actually
        // returned, so short pages work. For example, totalMatch 75 gives requests at 0, 30 and
        // 60, with a 50 ms pause after each. A null or empty page stops early and keeps what was
        // gathered.
        // An interrupt returns null.
        for (int i = 0; i < totalMatch; ) {

            try {

                // Requests one page: offset i, up to 30 items.
                MediaObject[] mediaObjects = LuminController.getInstance().browseServer(objectId, i, 30);

                if ((mediaObjects == null) || (mediaObjects.length == 0)) break;

                // Kept outside the inner loop because the outer loop advances i by it after the
                // pause.
                count = mediaObjects.length;
                MediaObject d;

                for (int j = 0; j < count; j++) {

                    d = mediaObjects[j];
                    didlList.add(d.getDIDL());
                }

                Thread.sleep(50);

            } catch (InterruptedException e) {

                e.printStackTrace();

                return null; // failed
            }

            i += count;
        }

        return didlList;
    }

    /**
     * Gathers a container's tracks on a worker thread, then shows the popup on the main thread.
     */
    private void showContainerPopup(final MediaObject mediaObject, final FragmentManager mgr, final boolean album) {

        // Copied now because the fetch may take a while, and a later touch-down would change
        // touchX and touchY before the popup opens.
        final float popupX = touchX;
        final float popupY = touchY;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs off the main thread so the paging and its 50 ms pauses do not block the UI.
                final ArrayList<String> didlList = collectDidlList(mediaObject.getObjectId());

                // The dialog is created and shown on the UI thread.
                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Once the manager has saved its state, committing the dialog's show would
                        // throw IllegalStateException, so the popup is dropped instead.
                        if (mgr.isStateSaved()) return;

                        itemPopup = new ItemPopupDialog(popupX, popupY);

                        // Albums go to showTrackList; any other container goes to setTrackList
                        // with mode 7.
                        if (album) itemPopup.showTrackList(mediaObject, didlList);
                        else itemPopup.setTrackList(mediaObject, didlList, 7);

                        itemPopup.show(mgr, "BrowseItemPopUp");
                    }
                });
            }
        }).start();
    }

    public BrowseAdapter getAdapter() {

        return adapter;
    }

    /**
     * Reads column 2 of the adapter row. Any exception, such as a bad position, or a null value
     * gives "".
     */
    public String getItemTitle(int position) {

        String itemName = null;

        try {

            itemName = (String) getAdapter().getRow(position).get(2);

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (itemName == null) itemName = "";
        return itemName;
    }

    /**
     * Opens the long-press popup for the row at position. It always returns true, so the long
     * press counts as consumed even when no popup is shown.
     */
    public boolean showItemPopup(View view, int position, long id) {

        // Offsets are in dp scaled by density. Example: density 2 outside full browse mode gives
        // xOffset 520 and yOffset 160 + 200 = 360 pixels; in full browse mode only the y offset of
        // 160 applies.
        float density = getResources().getDisplayMetrics().density;
        float xOffset = 0.f;
        float yOffset = density * 80.f;

        if (!MainWindowController.mainWindow.IsFullBrowseMode()) {

            xOffset += density * 260.f;
            yOffset += density * 100.f;
        }

        // Added to the fields rather than kept local, so the shifted point stays in touchX and
        // touchY until the next touch-down.
        touchX += xOffset;
        touchY += yOffset;

        BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        // Without a fragment manager no popup can be shown, and the method still returns true.
        FragmentManager mgr = MainWindowController.mainWindow.browseViewController.getFragmentManager();

        if (mgr != null) {

            // kSortUPNP rows pick their popup by substring tests on the object type, with
            // "musicTrack" tested before "musicAlbum". Objects with a null type get no popup.
            if (sortMode == BrowseData.SortMode.kSortUPNP) {

                MediaObject mediaObject = getAdapter().getMediaObject(position);

                if ((mediaObject != null) && (mediaObject.getObjectType() != null)) {

                    if (mediaObject.getObjectType().contains("musicTrack")) {  // track

                        itemPopup = new ItemPopupDialog(touchX, touchY);

                        itemPopup.setMediaObject(mediaObject, 4);
                        itemPopup.show(mgr, "BrowseItemPopUp");

                    } else if (mediaObject.getObjectType().contains("musicAlbum")) {  // album

                        // Containers fetch their children on a worker thread, and the popup opens
                        // once they are in. If the fetch was interrupted, the list passed on is null.
                        showContainerPopup(mediaObject, mgr, true);

                    } else {

                        // Any other container type, such as a folder, also fetches its children
                        // but goes through setTrackList.
                        showContainerPopup(mediaObject, mgr, false);
                    }
                }

            } else if (sortMode == BrowseData.SortMode.kSortTidal) {

                MediaItem item = getAdapter().getTidalTrack(position);

                if (item != null) {

                    // Rows with a null type, or of type Genre or Mood, get no popup.
                    if ((item.type != null) && !item.type.equals("Genre") && !item.type.equals("Mood")) {

                        // A Playlist or Album row with an empty trackId returns with no popup.
                        if (TextUtils.isEmpty(item.trackId) && (item.type.equals("Playlist") || item.type.equals("Album"))) {

                            return true;
                        }

                        // Tracks and other types differ only in the mode passed to setSource: 8
                        // for tracks, 9 otherwise.
                        if (item.type.equals("Track")) {

                            itemPopup = new ItemPopupDialog(touchX, touchY);

                            itemPopup.setSource(item, 8, position);
                            itemPopup.show(mgr, "BrowseItemPopUp");

                        } else {

                            itemPopup = new ItemPopupDialog(touchX, touchY);

                            itemPopup.setSource(item, 9, position);
                            itemPopup.show(mgr, "BrowseItemPopUp");
                        }
                    }
                }
            } else if (sortMode == BrowseData.SortMode.kSortQobuz) {

                BrowseItem item = getAdapter().getQobuzTrack(position);

                if (item != null) {

                    if (item.type != null) {

                        // Track rows use mode 10 and every other non-null type uses mode 11.
                        if (item.type.equals("Track")) {

                            itemPopup = new ItemPopupDialog(touchX, touchY);

                            itemPopup.setPlaylistItem(item, 10);
                            itemPopup.show(mgr, "BrowseItemPopUp");

                        } else {

                            itemPopup = new ItemPopupDialog(touchX, touchY);

                            itemPopup.setPlaylistItem(item, 11);
                            itemPopup.show(mgr, "BrowseItemPopUp");
                        }
                    }
                }
            } else if (sortMode == BrowseData.SortMode.kSortInput) {

                // do nothing
            } else if (sortMode == BrowseData.SortMode.kSortRadio) {

                // Radio rows pass their position as a string, with mode 3.
                itemPopup = new ItemPopupDialog(touchX, touchY);

                itemPopup.setSelectedId(Integer.toString(position), 3);
                itemPopup.show(mgr, "BrowseItemPopUp");

            } else {

                // Remaining modes look the row up by the id cast to int, not by position, and read
                // columns 3 and 4.
                itemPopup = new ItemPopupDialog(touchX, touchY);

                try {

                    String selName = (String) getAdapter().getRow((int) id).get(3);
                    String selValue = (String) getAdapter().getRow((int) id).get(4);

                    // A non-empty column 3 makes a name/value selection, and kSortByArtist also
                    // enables multi-select first. An empty name falls back to setSelectedId with
                    // the column 4 value and mode 1.
                    if (!selName.equals("")) {

                        if (sortMode == BrowseData.SortMode.kSortByArtist) {

                            itemPopup.enableMultiSelect();
                        }
                        itemPopup.setSelection(selName, selValue);

                    } else {

                        itemPopup.setSelectedId(selValue, 1);
                    }

                    itemPopup.show(mgr, "BrowseItemPopUp");

                } catch (IndexOutOfBoundsException e) {

                    // A row index out of range is logged and the popup is not shown.
                    Logger.error(tag, e.toString());
                }
            }
        }

        return true;
    }

    /**
     * Casts the root view to TilingView and hands the mode to setScrollState; nothing happens
     * before the view exists.
     */
    public void applyFastScrollMode(int mode) {

        if (getView() != null) {

            ((TilingView) getView()).setScrollState(mode);
        }
    }

    /**
     * Returns true only when the adapter reports a highlighted index of 0 or more and the root
     * view is a TilingView. The views are redrawn at once, and the selection follows 100 ms later.
     */
    public boolean scrollToCurrent(boolean fromMediaSource) {

        if (adapter == null) return false;

        final int current = adapter.highlightCurrent(fromMediaSource);

        if (getView() instanceof TilingView) {

            final TilingView tilingView = ((TilingView) getView());

            tilingView.invalidateViews();

            if (current >= 0) {

                selectLater(tilingView, current);

                return true;
            }
        }

        return false;
    }

    /**
     * Selects index 100 ms later. Any pending refreshTask is removed and posted again for 3 s
     * later, so the highlight clears 3 s after the latest scroll and not early because of an
     * earlier call.
     */
    private void selectLater(final TilingView tilingView, final int index) {

        tilingView.postDelayed(new Runnable() {

            @Override
            public void run() {

                tilingView.setSavedPosition(index);

                tilingView.removeCallbacks(getRefreshTask(BrowseGridFragment.this));
                tilingView.setSelection(index);

                tilingView.postDelayed(getRefreshTask(BrowseGridFragment.this), 3 * 1000);
            }
        }, 100);
    }

    /**
     * Only acts while the fragment is visible. The adapter is not null-checked here, so a visible
     * fragment is assumed to have created it. searchFrom(title, 0) gives the row to select, or a
     * negative value when there is no match.
     */
    public boolean scrollToItem(String title) {

        if (!isVisible()) return false;

        final int index = adapter.searchFrom(title, 0);

        if (getView() instanceof TilingView) {

            final TilingView tilingView = ((TilingView) getView());

            if (index >= 0) {

                selectLater(tilingView, index);

                return true;
            }
        }

        return false;
    }

    /**
     * Moves the highlight to the next or previous match of the last search, wrapping at the ends.
     */
    public boolean searchNext(boolean next) {

        if (adapter == null) return false;

        // A negative result means there is no match, and the method returns false.
        final int index = adapter.findAdjacentMatch(next);

        if ((index >= 0) && (getView() instanceof TilingView)) {

            final TilingView tilingView = ((TilingView) getView());

            selectLater(tilingView, index);

            return true;
        }

        return false;
    }

    /**
     * Scrolls to the top and forgets the saved position, for a new browse level.
     */
    public void resetPosition() {

        // Null before onCreateView, in which case nothing happens.
        if (gridView != null) {

            gridView.savedPosition = 0;
            gridView.setSelection(0);
        }
    }

    /**
     * Runs from onViewCreated and can also be called from outside. It restyles the shared popup,
     * rebinds the adapter, then applies the fast-scroll mode before the grid's init().
     */
    public void reload() {

        if (itemPopup != null) {

            itemPopup.applyButtonStyles();
        }

        if ((getView() != null) && (getAdapter() != null)) {

            bindAdapter();

            int fastScrollMode = 0;

            MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

            // Private preferences file named "DeviceSettingTag".
            SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);

            // The saved fast-scroll mode comes from device settings, with 0 as the default. An empty
            // adapter forces 1. The mode is applied before init() runs.
            fastScrollMode = prefs.getInt(SettingsListAdapter.getPreferenceKey(4014), fastScrollMode);

            if (getAdapter().isEmpty()) {

                fastScrollMode = 1;
            }

            applyFastScrollMode(fastScrollMode);
            ((TilingView) getView()).init();
        }
    }

    /**
     * Acts on the checked rows. Menu ids 1 to 4 post a LuminController call with the rows' DIDL
     * strings: append and play, insert after current, append, or replace the playlist and play. Id
     * 5 checks every row and keeps the selection. Any other id, or a selection that yields no
     * strings, just clears the checks.
     */
    public void performAction(final int menuId) {

        TilingView gridView = null;

        try {

            if (getView() != null) {

                gridView = ((TilingView) getView().findViewById(getResources()
                        .getIdentifier("album_view_gridview", "id",
                                MainWindowController.mainWindow.getPackageName())));
            }

        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }

        // Without the grid the method returns before clearAndUpdate, so the checks and the count
        // are left as they were.
        if (gridView == null) return;

        final BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        MediaObject item;
        final ArrayList<String> itemList = new ArrayList<>();

        // Only entries whose value is true count. SparseBooleanArray keeps its keys in ascending
        // order, so the items follow grid order.
        SparseBooleanArray checked = gridView.getCheckedItemPositions();

        if (checked != null) {

            for (int i = 0; i < checked.size(); i++) {

                if (checked.valueAt(i)) {

                    if (sortMode == BrowseData.SortMode.kSortTidal) {

                        MediaItem mediaItem = adapter.getTidalTrack(checked.keyAt(i));
                        // Rows whose item lookup returns null are skipped silently, here and in
                        // the other two branches.
                        if (mediaItem != null) itemList.add(mediaItem.toDidl());

                    } else if (sortMode == BrowseData.SortMode.kSortQobuz) {

                        BrowseItem mediaItem = adapter.getQobuzTrack(checked.keyAt(i));
                        if (mediaItem != null) itemList.add(mediaItem.toDidl());

                    } else {

                        item = adapter.getMediaObject(checked.keyAt(i));
                        // Server and local rows have their DIDL passed through
                        // UPnP_Manager.checkAndFixIP before they are queued.
                        if (item != null) itemList.add(UPnP_Manager.checkAndFixIP(item.getDIDL()));
                    }
                }
            }
        }

        if (!itemList.isEmpty()) {

            // Copied into a final array so the posted runnables can capture it.
            final String[] items = new String[itemList.size()];
            itemList.toArray(items);

            switch (menuId) {

                case 1: {

                    // The playback calls are posted to the browse controller's handler rather than
                    // run on this stack.
                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        public void run() {

                            LuminController.getInstance().appendAndPlayMedia(items);
                        }
                    });

                    break;
                }
                case 2: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        public void run() {

                            LuminController.getInstance().insertMediaAfterCurrent(items);
                        }
                    });
                    break;
                }
                case 3: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        public void run() {

                            LuminController.getInstance().appendMedia(items);
                        }
                    });
                    break;
                }
                case 4: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        public void run() {

                            LuminController.getInstance().replacePlaylistAndPlay(items);
                        }
                    });
                    break;
                }

                // Reached only when at least one checked row produced a DIDL string. It returns
                // before clearAndUpdate so the new full selection stays.
                case 5: {

                    selectAll();
                    updateCheckState();
                    return;
                }
            }
        }

        // Reached after cases 1 to 4, after an unknown id, or when no strings were gathered: the
        // checks are cleared and the frame and count refreshed.
        clearAndUpdate();
    }

    /**
     * Reloads the adapter data and sets it on the grid again while keeping the scroll position. It
     * needs the view, the adapter and the activity; otherwise nothing happens.
     */
    public void bindAdapter() {

        try {

            if ((getView() != null) && (getAdapter() != null) && (getActivity() != null)) {

                BrowseAdapter adapter = getAdapter();
                adapter.reload();

                GridView gridView = (GridView) getView().findViewById(getResources()
                        .getIdentifier("album_view_gridview", "id",
                                MainWindowController.mainWindow.getPackageName()));

                // Saved before setAdapter, which resets the grid's position, and restored right
                // after it.
                Parcelable state = gridView.onSaveInstanceState(); // save state

                // The background is reapplied from the theme on every rebind, as in onCreateView.
                gridView.setBackgroundColor(ContextCompat.getColor(getActivity(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));
                gridView.setAdapter(adapter);

                gridView.onRestoreInstanceState(state); //restore state

                // When the parent's search state is 0, the controller reloads its search info.
                if (BrowseViewFragment.getSearchState() == 0) {

                    MainWindowController.mainWindow.browseViewController.loadSearchInfo(true);
                }
            }

        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }
    }

    /**
     * Unchecks every row, then hides the multi-select frame and resets the title count through
     * updateCheckState.
     */
    public void clearAndUpdate() {

        clearGridChoices();
        updateCheckState();
    }

    /**
     * Checks rows that are not yet checked. It needs the view and the grid, and catches
     * IllegalStateException when detached.
     */
    public void selectAll() {

        try {

            if (getView() != null) {

                TilingView gridView = ((TilingView) getView().findViewById(getResources()
                        .getIdentifier("album_view_gridview", "id",
                                MainWindowController.mainWindow.getPackageName())));

                if (gridView != null) {

                    BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

                    BrowseAdapter adapter = getAdapter();

                    if (sortMode == BrowseData.SortMode.kSortUPNP) {

                        // In kSortUPNP only isLeafItem rows are checked, so header rows stay
                        // unchecked. Other modes check every row.
                        for (int i = 0; i < gridView.getCount(); i++) {

                            if (adapter.isLeafItem(i) && !gridView.isItemChecked(i)) {

                                gridView.setItemChecked(i, true);
                            }
                        }

                    } else {

                        for (int i = 0; i < gridView.getCount(); i++) {

                            if (!gridView.isItemChecked(i)) {

                                gridView.setItemChecked(i, true);
                            }
                        }
                    }
                }
            }

        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }
    }

    /**
     * Only forwards to the base class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a new adapter and grid on each view creation and wires all listeners; the grid
     * returned here becomes getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        adapter = new BrowseAdapter(this.getActivity());

        // The layout is looked up by resource name at run time.
        int layout_id = getResources().getIdentifier("album_view", "layout", MainWindowController.mainWindow.getPackageName());

        gridView = (TilingView) inflater.inflate(layout_id, container, false);
        gridView.setBackgroundColor(ContextCompat.getColor(getActivity(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));

        // In multiple-choice mode the grid toggles a row's checked state before onItemClick runs,
        // so handlers that call setItemChecked(position, false) undo that toggle for rows that
        // should not stay checked.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        gridView.setScrollbarFadingEnabled(false);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                try {

                    // The sort mode is read again on every tap, so a mode change takes effect at
                    // once.
                    BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

                    final TilingView gridView = ((TilingView) getView().findViewById(getResources()
                            .getIdentifier("album_view_gridview", "id",
                                    MainWindowController.mainWindow.getPackageName())));

                    SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);

                    if (sortMode == BrowseData.SortMode.kSortUPNP) {

                        // Non-leaf rows never stay checked; they are handed to onUpnpItemSelected.
                        if (!getAdapter().isLeafItem(position)) {

                            gridView.setItemChecked(position, false);
                            getAdapter().onUpnpItemSelected(position);

                            return;
                        }

                        // When the preference behind getPreferenceKey(4001) is 1, leaf taps go
                        // through the double-tap check below; any other value unchecks and selects
                        // at once, as in the else branch.
                        int value = prefs.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);

                        if (value == 1) {

                            synchronized (BrowseGridFragment.this) {

                                long curTime = SystemClock.elapsedRealtime();

                                // A zero time means this is the first tap: record its time and row
                                // and arm clickEnabled for the delayed runnable.
                                if (getLastClickTime(BrowseGridFragment.this) == 0) {

                                    setLastClickTime(BrowseGridFragment.this, curTime);
                                    setClickEnabled(BrowseGridFragment.this, true);

                                    setLastClickPosition(BrowseGridFragment.this, position);

                                } else {

                                    long delayTime = curTime - getLastClickTime(BrowseGridFragment.this);

                                    // A second tap on the same row within 200 ms is a double tap.
                                    // Example: first tap at 1000 ms and second at 1150 ms gives
                                    // 150 < 200, so the row is unchecked and selected, and
                                    // clearing clickEnabled turns the pending runnable into a
                                    // reset only.
                                    if ((delayTime < 200) && (getLastClickPosition(BrowseGridFragment.this) == position)) {

                                        gridView.setItemChecked(position, false);
                                        getAdapter().onUpnpItemSelected(position);

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        return;

                                    } else {

                                        // A quick tap on a different row restarts the timer with
                                        // no remembered row; the first tap's runnable still runs
                                        // its single-tap logic, and the one posted for this tap
                                        // only resets.
                                        setLastClickTime(BrowseGridFragment.this, curTime);
                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }
                                }

                                // Fires after the same 200 ms window. Whatever happens, it ends by
                                // clearing the time, the flag and the row, so the next tap starts
                                // fresh.
                                view.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (isClickEnabled(BrowseGridFragment.this)) {

                                            boolean select = false;

                                            try {

                                                TilingView gridView = ((TilingView) getView().findViewById(getResources()
                                                        .getIdentifier("album_view_gridview", "id",
                                                                MainWindowController.mainWindow.getPackageName())));

                                                // For a non-leaf row, column 0 holds its child
                                                // count. The childNum rows after it are all checked
                                                // if any is unchecked, and all unchecked if every
                                                // one was already checked. Example: childNum 3 with
                                                // rows p+1 and p+2 checked and p+3 unchecked sets
                                                // select true and checks all three.
                                                if (!getAdapter().isLeafItem(position)) {

                                                    gridView.setItemChecked(position, false);

                                                    int childNum = Integer.parseInt((String) (getAdapter().getRow(position)).get(0));
                                                    int i, j;

                                                    for (i = 1; i <= childNum; i++) {

                                                        if (!gridView.isItemChecked(position + i)) {

                                                            select = true;
                                                            break;
                                                        }
                                                    }

                                                    for (j = 1; j <= childNum; j++) {

                                                        int index = position + j;
                                                        gridView.setItemChecked(index, select);
                                                    }
                                                }

                                            } catch (IllegalStateException ie) {

                                                ie.printStackTrace();
                                            }

                                            // Updates the multi-select frame and title count after
                                            // a single tap.
                                            refreshCheckState(BrowseGridFragment.this);
                                        }

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }

                                }, 200);
                            }

                        } else {

                            gridView.setItemChecked(position, false);
                            getAdapter().onUpnpItemSelected(position);
                        }

                    } else if (sortMode == BrowseData.SortMode.kSortTidal) {

                        BrowseAdapter adapter = getAdapter();

                        // Non-track rows are unchecked and handed to onTidalItemSelected; tracks
                        // that are not playable are unchecked and otherwise ignored.
                        if (!adapter.isTidalTrack(position)) {

                            gridView.setItemChecked(position, false);
                            adapter.onTidalItemSelected(position);
                            return;

                        } else if (!adapter.isTidalPlayable(position)) {

                            gridView.setItemChecked(position, false);
                            return;
                        }

                        // The same preference-gated double-tap scheme as the kSortUPNP branch,
                        // with onTidalItemSelected acting on a double tap.
                        int value = prefs.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);

                        if (value == 1) {

                            synchronized (BrowseGridFragment.this) {

                                long curTime = SystemClock.elapsedRealtime();

                                if (getLastClickTime(BrowseGridFragment.this) == 0) {

                                    setLastClickTime(BrowseGridFragment.this, curTime);
                                    setClickEnabled(BrowseGridFragment.this, true);

                                    setLastClickPosition(BrowseGridFragment.this, position);

                                } else {

                                    long delayTime = curTime - getLastClickTime(BrowseGridFragment.this);

                                    if ((delayTime < 200) && (getLastClickPosition(BrowseGridFragment.this) == position)) {

                                        gridView.setItemChecked(position, false);
                                        adapter.onTidalItemSelected(position);

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        return;

                                    } else {

                                        setLastClickTime(BrowseGridFragment.this, curTime);
                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }
                                }

                                view.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (isClickEnabled(BrowseGridFragment.this)) {

                                            try {

                                                TilingView gridView = ((TilingView) getView().findViewById(getResources()
                                                        .getIdentifier("album_view_gridview", "id",
                                                                MainWindowController.mainWindow.getPackageName())));

                                                BrowseAdapter adapter = getAdapter();

                                                if (!adapter.isTidalTrack(position)) {

                                                    gridView.setItemChecked(position, false);

                                                    int childNum = Integer.parseInt((String) (adapter.getRow(position)).get(0));
                                                    int j;

                                                    for (j = 1; j <= childNum; j++) {

                                                        if (!gridView.isItemChecked(position + j)) {

                                                            break;
                                                        }
                                                    }

                                                    for (j = 1; j <= childNum; j++) {

                                                        gridView.setItemChecked(position, false);
                                                    }
                                                }

                                            } catch (IllegalStateException ie) {

                                                ie.printStackTrace();
                                            }

                                            // The frame and count are refreshed once the single
                                            // tap is settled.
                                            refreshCheckState(BrowseGridFragment.this);
                                        }

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }

                                }, 200);
                            }

                        } else {

                            gridView.setItemChecked(position, false);
                            adapter.onTidalItemSelected(position);
                        }

                    } else if (sortMode == BrowseData.SortMode.kSortQobuz) {

                        BrowseAdapter adapter = getAdapter();

                        // Non-track rows are unchecked and handed to onQobuzItemSelected; tracks
                        // that are not streamable are unchecked and otherwise ignored.
                        if (!adapter.isQobuzTrack(position)) {

                            gridView.setItemChecked(position, false);
                            adapter.onQobuzItemSelected(position);
                            return;

                        } else if (!adapter.isQobuzStreamable(position)) {

                            gridView.setItemChecked(position, false);
                            return;
                        }

                        // Double-tap handling here follows the same steps as in the other two
                        // branches, ending in onQobuzItemSelected.
                        int value = prefs.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);

                        if (value == 1) {

                            synchronized (BrowseGridFragment.this) {

                                long curTime = SystemClock.elapsedRealtime();

                                if (getLastClickTime(BrowseGridFragment.this) == 0) {

                                    setLastClickTime(BrowseGridFragment.this, curTime);
                                    setClickEnabled(BrowseGridFragment.this, true);

                                    setLastClickPosition(BrowseGridFragment.this, position);

                                } else {

                                    long delayTime = curTime - getLastClickTime(BrowseGridFragment.this);

                                    if ((delayTime < 200) && (getLastClickPosition(BrowseGridFragment.this) == position)) {

                                        gridView.setItemChecked(position, false);
                                        adapter.onQobuzItemSelected(position);

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        return;

                                    } else {

                                        setLastClickTime(BrowseGridFragment.this, curTime);
                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }
                                }

                                view.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (isClickEnabled(BrowseGridFragment.this)) {

                                            try {

                                                TilingView gridView = ((TilingView) getView().findViewById(getResources()
                                                        .getIdentifier("album_view_gridview", "id",
                                                                MainWindowController.mainWindow.getPackageName())));

                                                BrowseAdapter adapter = getAdapter();

                                                if (!adapter.isQobuzTrack(position)) {

                                                    gridView.setItemChecked(position, false);

                                                    int childNum = Integer.parseInt((String) (adapter.getRow(position)).get(0));
                                                    int j;

                                                    for (j = 1; j <= childNum; j++) {

                                                        if (!gridView.isItemChecked(position + j)) {

                                                            break;
                                                        }
                                                    }

                                                    for (j = 1; j <= childNum; j++) {

                                                        gridView.setItemChecked(position, false);
                                                    }
                                                }

                                            } catch (IllegalStateException ie) {

                                                ie.printStackTrace();
                                            }

                                            // Refreshes the frame and count after the single tap.
                                            refreshCheckState(BrowseGridFragment.this);
                                        }

                                        setLastClickTime(BrowseGridFragment.this, 0);
                                        setClickEnabled(BrowseGridFragment.this, false);

                                        setLastClickPosition(BrowseGridFragment.this, -1);
                                    }

                                }, 200);
                            }

                        } else {

                            gridView.setItemChecked(position, false);
                            adapter.onQobuzItemSelected(position);
                        }

                    } else if (sortMode == BrowseData.SortMode.kSortRadio) {

                        // Radio taps switch the channel at once, with no double-tap check.
                        int channel = getAdapter().getRadioId(position);
                        LuminController.getInstance().changeRadioChannel(channel);

                    } else if (sortMode == BrowseData.SortMode.kSortInput) {

                        // The position indexes the renderer's source list and must be below its
                        // size; otherwise the tap does nothing.
                        ArrayList<InputSource> resources = UPnP_Manager.rendererSourceList.getValue();

                        if ((resources != null) && (resources.size() > position)) {

                            InputSource src = resources.get(position);

                            // A source named "Analog" is used only when it is visible; sources
                            // with any other name are always used.
                            if (!"Analog".equals(src.name) || src.visible) {

                                final int index = src.index;

                                // setIndex runs on AsyncTask's thread pool, not on the UI thread.
                                AsyncTask.execute(new Runnable() {

                                    @Override
                                    public void run() {

                                        LuminController.getInstance().setIndex(index);
                                    }
                                });
                            }
                        }

                    } else {

                        // In the remaining modes the parent browse fragment saves the tapped
                        // position.
                        BrowseViewFragment browseView = (BrowseViewFragment) getParentFragment();

                        if (browseView != null) {

                            browseView.saveViewPosition(position);
                        }
                    }

                } catch (IllegalStateException ie) {

                    // Covers lookups made while the fragment is detached.
                    ie.printStackTrace();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Returning false leaves the long press unconsumed, so no popup opens during a
                // zoom.
                if (((TilingView) parent).isZooming()) {

                    return false; // no popup while zooming
                }

                return showItemPopup(view, position, id);
            }
        });

        // One detector per view creation, shared by all touch events on this grid.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());

        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Only the down event records the point, so the popup is placed where the press
                // began.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    touchX = event.getX();
                    touchY = event.getY();
                }

                // If the detector reports the event handled, the grid's own touch handling does
                // not receive it.
                return gestureDetector.onTouchEvent(event);
            }
        });

        return gridView;
    }

    /**
     * Static wrapper so the anonymous runnables can call updateCheckState on a given fragment.
     */
    public static void refreshCheckState(BrowseGridFragment parent) {

        parent.updateCheckState();
    }

    /**
     * Rebinds rows on return so they reflect any changes while paused, and resets the grid's
     * scroll state.
     */
    @Override
    public void onResume() {

        super.onResume();

        adapter.notifyDataSetChanged();

        if (getView() != null) {

            ((TilingView) getView()).resetScrollState();
        }
    }

    /**
     * Not used; only scroll-state changes matter here.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {

    }

    /**
     * Empties the adapter and redraws the grid.
     */
    public void refreshAdapter() {

        adapter.clearItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the multi-select frame whenever at least one row is checked and hides it at zero. The
     * title count is updated even when the view is gone, with a count of 0 then.
     */
    public final void updateCheckState() {

        try {

            int count = 0;

            BrowseViewFragment browseView = (BrowseViewFragment) getParentFragment();

            GridView gridView = ((getView() == null) ? null :
                    (TilingView) getView().findViewById(getResources()
                            .getIdentifier("album_view_gridview", "id",
                                    MainWindowController.mainWindow.getPackageName())));

            if (gridView != null) {

                count = gridView.getCheckedItemCount();
            }

            if (browseView != null) {

                if (count != 0) {

                    browseView.showMultiSelectFrame(true);

                } else {

                    browseView.showMultiSelectFrame(false);
                }
            }

            if (gridView != null) {

                gridView.invalidateViews();
            }

            MainWindowController.mainWindow.browseViewController.updateTitleCount(count);

        } catch (IllegalStateException ie) {

            ie.printStackTrace();
        }
    }

    /**
     * Flinging pauses the shared image fetcher only on devices that cannot load while flinging.
     * Every other scroll state resumes it.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

            if (!DeviceCapabilities.canLoadWhileFlinging()) {

                MainWindowController.mImageFetcher.setPauseWork(true);
            }

        } else {

            MainWindowController.mImageFetcher.setPauseWork(false);
        }
    }

    /**
     * reload runs here because it needs getView(), which is set only after onCreateView returns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        reload();
    }

    /**
     * Redraws the grid 200 ms later, if the view exists when this is called.
     */
    public void invalidateGridLater() {

        if (getView() != null) {

            getView().postDelayed(new Runnable() {

                @Override
                public void run() {

                    GridView gridView = ((TilingView) getView());
                    if (gridView != null) gridView.invalidateViews();
                }

            }, 200);
        }
    }

    /**
     * Static setters and getters for the fragment's fields, used by the inner runnables; each
     * setter returns the value it stored.
     */
    public static float setTouchX(BrowseGridFragment x0, float x1) {
        x0.touchX = x1;
        return x1;
    }

    public static float setTouchY(BrowseGridFragment x0, float x1) {
        x0.touchY = x1;
        return x1;
    }

    public static Runnable getRefreshTask(BrowseGridFragment x0) {
        return x0.refreshTask;
    }

    public static BrowseAdapter getAdapter(BrowseGridFragment x0) {
        return x0.adapter;
    }

    public static TilingView getGridView(BrowseGridFragment x0) {
        return x0.gridView;
    }

    public static long getLastClickTime(BrowseGridFragment x0) {
        return x0.lastClickTime;
    }

    public static long setLastClickTime(BrowseGridFragment x0, long x1) {
        x0.lastClickTime = x1;
        return x1;
    }

    public static boolean isClickEnabled(BrowseGridFragment x0) {
        return x0.clickEnabled;
    }

    public static boolean setClickEnabled(BrowseGridFragment x0, boolean x1) {
        x0.clickEnabled = x1;
        return x1;
    }

    public static int getLastClickPosition(BrowseGridFragment x0) {
        return x0.lastClickPosition;
    }

    public static int setLastClickPosition(BrowseGridFragment x0, int x1) {
        x0.lastClickPosition = x1;
        return x1;
    }
}
