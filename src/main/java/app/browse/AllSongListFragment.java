/*
 * Shows the browse screen's song list as a multiple-choice ListView backed by a SongListAdapter,
 * and turns taps, long presses and scrolling into playback, popup, selection and scroll-position
 * actions. Item clicks either play at once or, when the multi-select setting is on, pass through a
 * 200 ms click timer that tells a double click from a single one and expands a tap on a section
 * header over the rows below it. The scroll position and a header string are saved to
 * SharedPreferences under the browse controller's position key when scrolling starts or stops, and
 * are restored once the view is created. Playback, queue and batch requests are posted to the
 * browse controller's handler and sent to LuminController as arrays of DIDL strings. Most methods
 * read shared state through MainWindowController.mainWindow, so they assume it and its
 * browseViewController already exist.
 */
package app.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.image.DeviceCapabilities;
import app.image.Logger;
import app.settings.SettingsListAdapter;
import app.theme.ThemeResolver;
import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class AllSongListFragment extends ListFragment {
    /**
     * Static, so one popup is shared by every instance; resetAndReload re-applies its button
     * styles whenever the list reloads.
     */
    public static ItemPopupDialog itemPopup;

    /**
     * Set in onCreateView and used directly by onViewCreated; the other methods reach the same
     * view through getListView().
     */
    public ListView listView;
    public Runnable restoreSelectionRunnable;
    public Runnable refreshRunnable;
    /**
     * Position read from preferences by restoreScrollPosition; restoreSelectionRunnable uses it
     * both as a row index and as an extra offset.
     */
    public int sectionOffset;
    /**
     * Last ACTION_DOWN coordinates, recorded by the touch listener and later shifted by
     * showItemPopup to place the popup.
     */
    public float touchX;
    public float touchY;
    /**
     * Armed by a first click and cleared by a double click, so the delayed runnable in
     * onListItemClick knows whether to treat the click as a single one.
     */
    public boolean rangeSelectPending;
    /**
     * Last fast-scroll mode that was applied; -1 means none yet, so the first applyFastScrollMode
     * call is never skipped by its equality check.
     */
    public int fastScrollMode;
    public Runnable fastScrollRunnable;
    /**
     * Zero means no click is waiting to be paired with a second one.
     */
    public long lastClickTime = 0;
    public int lastClickPosition = -1;
    public final String tag = AllSongListFragment.class.getName();

    public AllSongListFragment() {
        // The first click in onListItemClick arms this again anyway, so the starting value has no
        // effect on the click logic.
        rangeSelectPending = true;
        fastScrollMode = -1;
        restoreSelectionRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable is posted and may run after the view has been destroyed, when
                // getListView() would throw.
                if (getView() == null || getActivity() == null)
                    return;
                ListView listView = getListView();
                int firstVisible = 0;
                // Keeps the pixel offset of the top child so the restored row lands at the same
                // height instead of snapping flush to the top.
                View first = listView.getChildAt(0);
                if (first != null) {
                    firstVisible = first.getTop();
                }
                ArrayList<String> row = ((SongListAdapter) AllSongListFragment.this.getListAdapter())
                        .getRowOrNull(sectionOffset);
                if (row == null)
                    return;
                // Field 1 of the row holds the list position to restore. Example: sectionOffset 3
                // and field 1 "10" select position 10 in name sort and 13 in any other sort.
                int realPosition = Integer.parseInt(row.get(1));
                BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController
                        .browseModel.getSortMode();
                if (BrowseData.SortMode.kSortByName != sort) {
                    realPosition += sectionOffset;
                }
                getListView().setSelectionFromTop(realPosition, firstVisible);
            }
        };
        // Scheduled 3 s after a jump; it calls searchFrom with a null target and then redraws the
        // list.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ListAdapter list = AllSongListFragment.this.getListAdapter();
                    if (list instanceof SongListAdapter) {
                        SongListAdapter adapter = (SongListAdapter) list;
                        adapter.searchFrom(null, -1);
                    }
                    getListView().invalidate();
                    if (list instanceof BaseAdapter) {
                        ((BaseAdapter) list).notifyDataSetChanged();
                    }
                } catch (IllegalStateException ise) {
                    // getListView() throws IllegalStateException when the fragment has no content
                    // view, which can happen when this runs late.
                    ise.printStackTrace();
                }
            }
        };
        // Run 5 s after scrolling stops in mode 2: it drops the fast-scroll thumb and shows the
        // plain, non-fading scrollbar until the next touch scroll.
        fastScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (getView() == null)
                    return;
                if (fastScrollMode == 2) {
                    getListView().setFastScrollEnabled(false);
                    getListView().setFastScrollAlwaysVisible(false);
                    getListView().setVerticalScrollBarEnabled(true);
                    getListView().setScrollbarFadingEnabled(false);
                }
            }
        };
    }

    public void restoreScrollPosition() {
        BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController.browseModel
                .getSortMode();
        // Radio, UPnP and unsorted lists keep no saved position, matching the same exclusion in
        // saveScrollPosition.
        if (sort != BrowseData.SortMode.kSortRadio
                && sort != BrowseData.SortMode.kSortUPNP
                && sort != BrowseData.SortMode.kUnsorted) {
            // Positions are stored per server in the preference file named by CurrentServerData,
            // keyed by the controller's position key.
            SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
            int position = prefs.getInt(MainWindowController.mainWindow
                    .browseViewController.getPositionKey(), 0);
            setSectionOffset(position);
            getListView().post(restoreSelectionRunnable);

            // In name sort the saved value is a plain list position, so it is also applied
            // directly 100 ms later, after the posted restore has run.
            if (BrowseData.SortMode.kSortByName == sort) {
                getListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSelection(position);
                    }
                }, 100);
            }
        }
    }

    public boolean showItemPopup(View view, int i, long l) {
        FragmentManager fragmentManager = getFragmentManager();

        // Offsets are given in dp and scaled to pixels. Example: density 2 gives 160 px down in
        // full browse mode, or 520 px right and 360 px down otherwise.
        float density = getResources().getDisplayMetrics().density;
        float offsetY = 80.0f * density;
        float offsetX = 0.0f;
        if (!MainWindowController.mainWindow.IsFullBrowseMode()) {
            offsetX += 260.0f * density;
            offsetY += 100.0f * density;
        }

        touchX += offsetX;
        touchY += offsetY;

        itemPopup = new ItemPopupDialog(touchX, touchY);
        String selectedId = ((SongListAdapter) this.getListAdapter()).getItem(i);
        // A row whose id resolves to a media object is a single song; any other row is a group
        // described by its title (field 3) and its field 4.
        MediaObject media = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId);

        if (media != null) {
            itemPopup.setSelectedId(selectedId, 1);
        } else {
            SongListAdapter adapter = (SongListAdapter) this.getListAdapter();
            String title = adapter.getRowOrNull((int) l)
                    .get(3);
            String section = adapter.getRowOrNull((int) l)
                    .get(4);
            BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

            if (BrowseData.SortMode.kSortByArtist == sort) {
                // Only artist sort lets the group popup offer multi-select.
                itemPopup.enableMultiSelect();
            }

            itemPopup.setSelection(title, section);
        }

        itemPopup.show(fragmentManager, "BrowseItemPopUp");
        return true;
    }

    public void reloadList() {
        if (this.getView() == null)
            return;
        // Dropping all checks first and refreshing the selection state hides the multi-select
        // frame before the data changes.
        ListView listView = this.getListView();
        listView.clearChoices();
        this.updateSelectionState();
        ListAdapter list = this.getListAdapter();
        if (list != null) {
            SongListAdapter adapter = (SongListAdapter) this.getListAdapter();
            // Re-attach the adapter.
            this.setListAdapter(adapter);
            adapter.loadData();
            MainWindowController.mainWindow.browseViewController.setTitleText("");

            // Search info is reloaded only when BrowseViewFragment reports search state 0.
            if (BrowseViewFragment.getSearchState() == 0) {
                MainWindowController.mainWindow.browseViewController.loadSearchInfo(true);
            }
        }

        MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        SharedPreferences prefs = MainWindowController.mainWindow
                .getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        // Fast-scroll mode comes from setting 4014 in the device settings file, 0 when unset.
        int savedMode = prefs.getInt(SettingsListAdapter.getPreferenceKey(4014), 0);

        if (getListView() != null)
            applyFastScrollMode(savedMode);
        else
            applyFastScrollMode(1);
    }

    /**
     * Called on every scroll start and stop, so the stored value tracks the last place the user
     * scrolled to.
     */
    public void saveScrollPosition() {
        BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController.browseModel
                .getSortMode();

        if (sort == BrowseData.SortMode.kSortRadio
                || sort == BrowseData.SortMode.kSortUPNP
                || sort == BrowseData.SortMode.kUnsorted) {
            return;
        }

        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
        String posKey = MainWindowController.mainWindow.browseViewController.getPositionKey();

        int savedPosition = 0;
        if (BrowseData.SortMode.kSortByName == sort) {
            // Name sort stores the first visible position as is; other sorts store the row that
            // findRowForOffset gives for that position.
            savedPosition = getListView().getFirstVisiblePosition();
        } else {
            savedPosition = ((SongListAdapter) this.getListAdapter()).findRowForOffset(
                    getListView().getFirstVisiblePosition(), true);
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(posKey, savedPosition);

        // Album sort stores the numeric position again as its header value; other sorts store a
        // header string taken from field 2 of the first visible row.
        if (BrowseData.SortMode.kSortByAlbum == sort) {
            edit.putInt(posKey + "_HEADER", savedPosition);
        } else if (this.getListAdapter().getCount() > 0) {
            ArrayList<String> row = ((SongListAdapter) this.getListAdapter()).getRow(
                    getListView().getFirstVisiblePosition());
            String header = row.get(2);
            // Year headers keep their first 4 characters and last-modified headers their first 7;
            // for example, a 10-character last-modified header is saved as its first 7 characters.
            if ((BrowseData.SortMode.kSortByYear == sort) && (header.length() > 4)) {
                header = header.substring(0, 4);
            } else if ((BrowseData.SortMode.kSortByLastMod == sort) && (header.length() > 7)) {
                header = header.substring(0, 7);
            }

            edit.putString(posKey + "_HEADER", header);
        }
        // commit() writes synchronously, so the value is on disk before the next scroll event
        // reads or overwrites it.
        edit.commit();
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // Posted so it runs after the first layout, when child views exist and the adapter can be
        // queried.
        getListView().post(restoreSelectionRunnable);
        getListView().setDrawSelectorOnTop(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by name at run time; its root must be a ListView or the cast
        // throws.
        int layoutId = MainWindowController.mainWindow.getResources().getIdentifier(
                "all_song_view", "layout",
                MainWindowController.mainWindow.getPackageName());
        ListView listView = (ListView) inflater.inflate(layoutId, container, false);
        this.listView = listView;
        listView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));
        // 2 is ListView.CHOICE_MODE_MULTIPLE, so each tap toggles a row's checked state; the
        // multi-select logic and batch actions depend on this.
        listView.setChoiceMode(2);
        setListAdapter(new SongListAdapter(getActivity()));
        return listView;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // If multi selection is enabled, treat click as a check/uncheck setting
        SharedPreferences prefs = MainWindowController.mainWindow
                .getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        // Setting 4001 equal to 1 turns taps into selection; any other value plays the tapped row
        // at once.
        boolean multiSel = 1 == prefs.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);

        if (multiSel) {
            /* handle multiple selection:
                - a double click on the same item plays it
                - automatically expand selection to the section when a section header is clicked
             */
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                if (lastClickTime == 0) {
                    // first click
                    lastClickTime = now;
                    rangeSelectPending = true;
                    lastClickPosition = position;
                } else {
                    // A second click counts as a double click only on the same position and under
                    // 200 ms after the first. Any other second click restarts the timer with no
                    // position, so it cannot pair with a third click.
                    if ((now - lastClickTime < 200) && (lastClickPosition == position)) {
                        // double click
                        playItemAt(position, id);
                        lastClickTime = 0;
                        rangeSelectPending = false;
                        // Returning here skips the delayed runnable, but the one posted by the
                        // first click still runs; with rangeSelectPending false it only resets the
                        // click fields.
                        return;
                    } else {
                        // reset
                        lastClickTime = now;
                        lastClickPosition = -1;
                    }
                }
            }

            // Waiting 200 ms leaves room for a second click before the tap is treated as a single
            // one.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AllSongListFragment.this.rangeSelectPending) {

                        ListView listView = getListView();
                        SongListAdapter adapter = (SongListAdapter)listView.getAdapter();
                        // View type 1 marks a section header. Example: a header at 5 whose field 0
                        // is "3" covers positions 6 to 8; they are all checked unless all three
                        // already were, in which case all are unchecked.
                        if (adapter.getItemViewType(position) == 1) {
                            // Section header: select all songs in section, or unselect them if all are selected
                            listView.setItemChecked(position, false);
                            ArrayList<String> fields = adapter.getRow(position);
                            // number of items is the 1st field
                            int count = Integer.parseInt(fields.get(0));
                            boolean doSelect = false;
                            for (int idx = 1; idx <= count; ++idx) {
                                if (!listView.isItemChecked(position + idx)) {
                                    doSelect = true;
                                    break;
                                }
                            }
                            for (int idx = 1; idx <= count; ++idx) {
                                listView.setItemChecked(position + idx, doSelect);
                            }
                        }
                        updateSelectionState();
                    }
                    // reset
                    lastClickTime = 0;
                    rangeSelectPending = false;
                    lastClickPosition = -1;
                }
            }, 200);
        } else {
            playItemAt(position, id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // force a check of the fast scroll option
        int currentMode = this.fastScrollMode;
        this.fastScrollMode = -1;
        applyFastScrollMode(currentMode);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // The scrollbar overlays the rows and never fades, so it stays visible when fast scroll is
        // turned off.
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);

        // Runs before resetAndReload, which clears checks and reloads the adapter.
        restoreScrollPosition();
        listView.setDividerHeight(0);
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 0 is MotionEvent.ACTION_DOWN. Returning false in every case leaves click,
                // long-click and scroll handling to the ListView.
                if (event.getAction() == 0) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                } else {
                    return false;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return showItemPopup(view, i, l);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // 0 is SCROLL_STATE_IDLE: the position is saved and, in mode 2, the thumb is
                // scheduled to hide after 5 s.
                if (scrollState == 0) {
                    saveScrollPosition();
                    if (fastScrollMode == 2) {
                        listView.postDelayed(fastScrollRunnable, 5000);
                    }
                }

                // 1 is SCROLL_STATE_TOUCH_SCROLL: outside mode 1 the fast-scroll thumb is forced
                // visible again, and any pending hide is cancelled.
                if (scrollState == 1) {
                    saveScrollPosition();
                    if (fastScrollMode != 1) {
                        listView.setFastScrollEnabled(true);
                        listView.setFastScrollAlwaysVisible(true);
                    }
                    listView.removeCallbacks(fastScrollRunnable);
                }
            }

            public void onScroll(AbsListView absListView, int i, int j, int k) {
            }
        });

        resetAndReload();
    }

    /**
     * Modes 0 and 1 always show the thumb; mode 2 shows it only if DeviceCapabilities says so.
     * Other values leave the current fast-scroll settings as they are.
     */
    public final void applyFastScrollMode(int mode) {
        if (getView() == null)
            return;

        if (this.fastScrollMode == mode)
            return;

        ListView listView = this.getListView();
        // Stored before the view is changed, so the scroll listener and fastScrollRunnable see the
        // new mode straight away.
        this.fastScrollMode = mode;
        if ((mode == 0 || mode == 1)) {
            listView.setFastScrollEnabled(true);
            listView.setFastScrollAlwaysVisible(true);
        } else if (mode == 2) {
            listView.setFastScrollEnabled(true);
            listView.setFastScrollAlwaysVisible(DeviceCapabilities.alwaysShowFastScroll());
        }
    }

    public final void playItemAt(int i, final long l) {
        ListAdapter adapter = this.getListAdapter();
        String selectedId = ((SongListAdapter) adapter).getItem(i);
        MediaObject obj = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId);

        boolean autoPlay = false;
        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag",
                Context.MODE_PRIVATE);
        // Play starts on open unless setting 4002 equals 1, in which case the media is opened
        // without playing.
        if (1 != prefs.getInt(SettingsListAdapter.getPreferenceKey(4002), 0)) {
            autoPlay = true;
        }

        if (obj == null) {
            SongListAdapter songListAdapter = (SongListAdapter) this.getListAdapter();
            ArrayList<String> list = songListAdapter.getRowOrNull((int) l);
            String idsString = list.get(4);
            // Field 4 of a group row is a list of ids split on '|'; limit -1 keeps trailing empty
            // parts, which then find no media object and are skipped.
            final String[] itemIds = idsString.split("\\|", -1);
            final boolean shouldPlay = autoPlay;

            ArrayList<String> ids = new ArrayList<String>();
            for (String id : itemIds) {
                MediaObject curObj = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(id);
                if (curObj != null) {
                    ids.add(UPnP_Manager.checkAndFixIP(curObj.getDIDL()));
                }
            }
            final String[] idArray = new String[ids.size()];
            ids.toArray(idArray);

            // Playback requests are posted to the browse controller's handler instead of being
            // called from the click callback.
            MainWindowController.mainWindow.browseViewController.getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // play the songs listed in the row
                            LuminController.getInstance().openMediaFromIndex(idArray, -1, shouldPlay);
                        }
                    });

        } else {
            final String[] items = { UPnP_Manager.checkAndFixIP(obj.getDIDL()) };
            final boolean shouldPlay = autoPlay;
            MainWindowController.mainWindow.browseViewController.getHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // play a single song
                            LuminController.getInstance().openMediaFromIndex(items, -1, shouldPlay);
                        }
                    });
        }
        // The click has toggled the row to checked in multiple-choice mode; unchecking it keeps a
        // play tap from looking like a selection.
        getListView().setItemChecked(i, false);
    }

    public boolean jumpToSection(boolean searchNext) {
        if (this.getListAdapter() == null) {
            return false;
        }

        // A negative result means no adjacent match, so nothing is scheduled and false is
        // returned.
        final int matchPosition = ((SongListAdapter) this.getListAdapter())
                .findAdjacentMatch(searchNext);
        if (matchPosition >= 0) {
            final AllSongListFragment list = this;
            // The jump runs 50 ms later, so true means a jump is scheduled, not that it has
            // happened.
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancels any earlier pending refresh so that only the newest jump's 3 s timer
                    // stays active.
                    getListView().removeCallbacks(refreshRunnable);
                    getListView().invalidate();
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    list.setSelection(matchPosition);
                    getListView().postDelayed(refreshRunnable, 3000);
                }
            }, 50);

            return true;
        } else {
            return false;
        }
    }

    public boolean jumpToItem(String target) {
        // A hidden list returns false without searching.
        if (!this.isVisible())
            return false;

        final int matchPosition = ((SongListAdapter) this.getListAdapter())
                .searchFrom(target, -1);
        if (matchPosition >= 0) {
            final AllSongListFragment list = this;
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().removeCallbacks(refreshRunnable);
                    getListView().invalidate();
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    list.setSelection(matchPosition);
                    getListView().postDelayed(refreshRunnable, 3000);
                }
            }, 50);

            return true;
        } else {
            return false;
        }
    }

    public void resetAndReload() {
        if (getView() != null) {
            // Checks are cleared only when a view exists; reloadList then returns early when there
            // is none.
            getListView().clearChoices();
        }
        if (itemPopup != null) {
            itemPopup.applyButtonStyles();
        }
        this.reloadList();
    }

    /**
     * Action 1 appends and plays, 2 inserts after the current item, 3 appends, 4 replaces the
     * playlist and plays, and 5 extends the selection.
     */
    public void performBatchAction(final int action) {
        if (getListView() == null) {
            return;
        }

        BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        final ArrayList<String> ids = new ArrayList<String>();

        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        if (checked != null) {
            for (int i = 0; i < checked.size(); ++i) {
                if (checked.valueAt(i)) {
                    int key = checked.keyAt(i);
                    String selectedId = ((SongListAdapter) this.getListAdapter()).getItem(key);
                    MediaObject obj = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId);
                    // Tidal and Qobuz items send their DIDL as is; every other sort passes it
                    // through checkAndFixIP first.
                    if(sort == BrowseData.SortMode.kSortTidal) {
                        if (obj != null) {
                            ids.add(obj.getDIDL());
                        }
                    } else if(sort == BrowseData.SortMode.kSortQobuz) {
                        if (obj != null) {
                            ids.add(obj.getDIDL());
                        }
                    } else {
                        if (obj != null) {
                            ids.add(UPnP_Manager.checkAndFixIP(obj.getDIDL()));
                        }
                    }
                }
            }
        }

        // When no checked row resolves to a media object, no action runs, not even 5, and the
        // selection is cleared below.
        if (!ids.isEmpty()) {
            final String[] idArray = new String[ids.size()];
            ids.toArray(idArray);

            switch (action) {
                case 1:
                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LuminController.getInstance().appendAndPlayMedia(idArray);
                        }
                    });
                    break;
                case 2:
                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LuminController.getInstance().insertMediaAfterCurrent(idArray);
                        }
                    });
                    break;
                case 3:
                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LuminController.getInstance().appendMedia(idArray);
                        }
                    });
                    break;
                case 4:
                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LuminController.getInstance().replacePlaylistAndPlay(idArray);
                        }
                    });
                    break;
                case 5:
                    selectRange();
                    updateSelectionState();
                    // The range action returns here so its checks stay in place; every other path
                    // clears all checks.
                    return;
            }
        }

        getListView().clearChoices();
        this.updateSelectionState();
    }

    public void selectRange() {
        if (getListView() == null) {
            return;
        }
        SongListAdapter adapter = (SongListAdapter) this.getListAdapter();
        if (getListView() == null || adapter == null)
            return;

        BrowseData.SortMode sort = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        int key = -1;
        // Only the first checked position in the array's key order is used as the anchor.
        for (int i = 0; i < checked.size(); ++i) {
            if (checked.valueAt(i)) {
                key = checked.keyAt(i);
                break;
            }
        }

        int currentId = (int) getListView().getItemIdAtPosition(key);

        // In name sort the anchor's item id picks a row whose field 1 is the start position and
        // field 0 the count. Example: "4" and "20" check positions 20 to 23.
        if (sort == BrowseData.SortMode.kSortByName) {
            ArrayList<String> fields = adapter.getRowOrNull(currentId);
            try {
                int startIx = Integer.parseInt(fields.get(1));
                int count = Integer.parseInt(fields.get(0));
                for (int i = 0; i < count; ++i) {
                    if (!getListView().isItemChecked(startIx + i)) {
                        getListView().setItemChecked(startIx + i, true);
                    }
                }
            } catch (NumberFormatException e) {
                // A row with non-numeric fields checks nothing.
                e.printStackTrace();
            }
            return;
        } else {
            // Other sorts walk back and then forward from the anchor, checking rows while their
            // item id equals the anchor's and stopping at the first header. Example: anchor 7 with
            // ids equal at 5 to 9 and a header at 4 checks 5 to 9.
            int curIdx = key;
            while (true) {
                if (!getListView().isItemChecked(curIdx)) {
                    getListView().setItemChecked(curIdx, true);
                }
                if (adapter.getItemViewType(curIdx) == 1) {
                    // headers should always be deselected when selecting a range
                    getListView().setItemChecked(curIdx, false);
                }
                --curIdx;
                if ((getListView().getItemIdAtPosition(curIdx) != currentId) ||
                        (adapter.getItemViewType(curIdx) == 1)) {
                    break;
                }
            }
            curIdx = key;
            while (true) {
                if (!getListView().isItemChecked(curIdx)) {
                    getListView().setItemChecked(curIdx, true);
                }
                if (adapter.getItemViewType(curIdx) == 1) {
                    // headers should always be deselected when selecting a range
                    getListView().setItemChecked(curIdx, false);
                }
                ++curIdx;
                if ((getListView().getItemIdAtPosition(curIdx) != currentId) ||
                        (adapter.getItemViewType(curIdx) == 1)) {
                    break;
                }
            }
        }
    }

    public void setSectionOffset(int offset) {
        this.sectionOffset = offset;
    }

    /**
     * Empties the adapter and redraws at once; data reappears only after a later load.
     */
    public void refreshAdapter() {
        ((SongListAdapter) this.getListAdapter()).clearItems();
        ((SongListAdapter) this.getListAdapter()).notifyDataSetChanged();
    }

    public final void updateSelectionState() {
        // The parent must be a BrowseViewFragment; the cast fails for any other parent.
        BrowseViewFragment browseFragment = (BrowseViewFragment) getParentFragment();
        int selectCount = getListView().getCheckedItemCount();

        // The multi-select frame is shown only while at least one row is checked.
        if (selectCount != 0) {
            browseFragment.showMultiSelectFrame(true);
        } else {
            browseFragment.showMultiSelectFrame(false);
        }
        try {
            if (getListView() != null)
                getListView().invalidateViews();
            MainWindowController.mainWindow.browseViewController.updateTitleCount(selectCount);
        } catch (IllegalStateException ise) {
            Logger.log(tag, ise.toString());
        }
    }
}
