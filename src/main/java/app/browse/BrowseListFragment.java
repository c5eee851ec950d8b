/*
 * Shows a browse list as a multiple-choice ListView and routes touches, clicks and long presses
 * according to the browse model's current sort mode. A long press builds an ItemPopupDialog at the
 * last touch-down point; for containers, the track list is gathered page by page on a worker
 * thread and handed back to the main thread. In the kSortUPNP, kSortTidal and kSortQobuz modes,
 * clicks manage checked rows through a 200 ms delayed step that a second click on the same row
 * cancels. applyBulkAction turns the checked rows into DIDL strings for LuminController playback
 * calls. Scroll position is written to preferences whenever scrolling starts or stops, and
 * restored through a delayed setSelection after the view is created.
 */
package app.browse;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;

import app.browse.BrowseData.SortMode;
import app.image.DeviceCapabilities;
import app.image.Logger;
import app.settings.SettingsListAdapter;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class BrowseListFragment extends ListFragment {

    /**
     * Static, so one dialog reference is shared by every instance; each long press replaces it,
     * and refreshAfterChange restyles whichever dialog is current.
     */
    public static ItemPopupDialog popupDialog;
    
    /**
     * Click-timing state for onListItemClick: lastClickTime of 0 means no click is pending,
     * lastClickPosition of -1 means no row can pair into a double click, and clickEnabled tells
     * the delayed runnable whether it should still act.
     */
    private boolean clickEnabled = true;
    private long lastClickTime = 0;
    private int lastClickPosition = -1;
    
    /**
     * Posted 3000 ms after scrollToMatch or scrollToNext jumps to a row; both remove it before
     * reposting, so the highlight always lasts 3 s from the latest jump.
     */
    private Runnable clearHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            // Clear all highlights when the timer expires
            ((BrowseListAdapter)getListAdapter()).searchFrom(null, -1);
            if (getView() != null) {
                getView().invalidate();
            }
            ((BrowseListAdapter)getListAdapter()).notifyDataSetChanged();
        }
    };
    /**
     * Log tag used by the Logger.error calls in the catch blocks.
     */
    private final String tag = BrowseListFragment.class.getName();

    /**
     * Mode last applied by applyFastScrollMode; -1 means none yet, so the first call with any of
     * the three mode constants gets through the unchanged-mode check.
     */
    private int fastScrollMode = -1;
    
    // Hides the fast scroller again in "arrow only" mode
    private Runnable fastScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a view there is no list to change, so the hide is dropped.
            if (getView() == null) return;
            // Posted 5000 ms after scrolling goes idle and removed when a new touch scroll starts,
            // so the scroller hides only after 5 s without touch scrolling; the plain scrollbar is
            // kept on and non-fading in its place.
            if (fastScrollMode == FAST_SCROLL_ARROW_ONLY) {
                getListView().setFastScrollEnabled(false);
                getListView().setFastScrollAlwaysVisible(false);
                getListView().setVerticalScrollBarEnabled(true);
                getListView().setScrollbarFadingEnabled(false);
            }
        }
    };
    
    /**
     * Row that restoreSelectionRunnable scrolls to; restoreScrollPosition sets it from preferences
     * and resetPosition sets it to 0.
     */
    private int pendingSelection = 0;
    

    
    // Touch coordinates of the last touch down
    private float touchX;
    /**
     * showItemPopup overwrites both fields with the adjusted popup position, and they keep that
     * value until the next ACTION_DOWN.
     */
    private float touchY;

    /**
     * Retries every 100 ms while the view exists but no activity is attached, and stops once the
     * view is gone.
     */
    private Runnable restoreSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null && getActivity() != null) {
                setSelection(pendingSelection);
            } else if (getView() != null) {
                // If we still don't have a valid activity, try again
                getView().postDelayed(restoreSelectionRunnable, 100);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A new adapter is installed on every view creation, before the list itself is inflated,
    	// so rows from an earlier view are not carried over.
    	setListAdapter(new BrowseListAdapter(getActivity()));
        
        // The layout is resolved by name at run time from the main window's resources, and its
        // root must be a ListView because of the cast below.
        int resid = MainWindowController.mainWindow.getResources().getIdentifier("header_view", "layout", MainWindowController.mainWindow.getPackageName());
        ListView view = (ListView)inflater.inflate(resid, container, false);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));
        
        // Multiple choice lets checked rows feed applyBulkAction; the click handlers un-check rows
        // that must not be selected.
        view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        return view;
    }
    
    /**
     * Clear any checked items in the list view
     */
    public void clearChecked() {
        // getListView needs the content view, so nothing is cleared before the view exists or
        // after it is destroyed.
        if (getView() == null || getListView() == null) return;
        
        ListView listView = getListView();
        listView.clearChoices();
    }
    
    /**
     * Helper method to fetch all DIDL entries for a container using limited-range browsing
     * @param containerId The container ID to fetch entries from
     * @return ArrayList of DIDL strings, or null if interrupted
     */
    private ArrayList<String> fetchDidlList(String containerId) {
        // Pages through the container in requests of 30 until totalMatch is reached. For example,
        // a total of 70 takes requests at 0, 30 and 60, with a 50 ms pause after each batch that
        // comes back. A null or empty batch still advances by 30, so that range is skipped rather than
        // retried. The call blocks the calling thread, and an interrupt returns null instead of a
        // partial list.
        ArrayList<String> didlList = new ArrayList<String>();
        final int increment = 30; // Default increment size
        // totalMatch is read once at the start; a total of 0 or less skips the loop and returns an
        // empty list.
        int totalSize = LuminController.getInstance().totalMatch(containerId);
        int startIndex = 0;
        
        while (startIndex < totalSize) {
            try {
                MediaObject[] items = LuminController.getInstance().browseServer(containerId, startIndex, increment);
                if (items != null && items.length > 0) {
                    for (int i = 0; i < items.length; i++) {
                        didlList.add(items[i].getDIDL());
                    }
                    // Advances by the count actually returned, so a batch of 20 from start 0 makes
                    // the next request begin at 20, not 30.
                    startIndex += items.length;
                    
                    // Small delay between requests
                    Thread.sleep(50);
                } else {
                    startIndex += increment;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interrupt the rows gathered so far are discarded.
                return null;
            }
        }
        
        return didlList;
    }

    /**
     * Gathers a container's tracks on a worker thread, then shows the popup on the main thread.
     */
    private void showContainerPopup(final MediaObject mediaObject, final FragmentManager fm, final boolean album) {
        // The coordinates are copied now, because a new touch-down can change touchX and touchY
        // before the worker thread finishes.
        final float popupX = touchX;
        final float popupY = touchY;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because fetchDidlList blocks, with a 50 ms sleep per
                // batch.
                final ArrayList<String> didlList = fetchDidlList(mediaObject.getObjectId());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Showing a DialogFragment after the fragment manager has saved its state
                        // raises IllegalStateException, so in that case the popup is dropped.
                        if (fm.isStateSaved())
                            return;
                        popupDialog = new ItemPopupDialog(popupX, popupY);
                        // Albums go through showTrackList; any other container uses setTrackList
                        // with type 7.
                        if (album)
                            popupDialog.showTrackList(mediaObject, didlList);
                        else
                            popupDialog.setTrackList(mediaObject, didlList, 7);
                        popupDialog.show(fm, "BrowseItemPopUp");
                    }
                });
            }
        }).start();
    }
    
    public void restoreScrollPosition() {
        // The preference file is named after the current server, so each server keeps its own
        // positions under the same keys that saveScrollPosition writes.
        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        SortMode nSortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        // Radio and unsorted lists store no position, so nothing is restored for them.
        if (nSortMode == SortMode.kSortRadio || nSortMode == SortMode.kUnsorted)
            return;
        
        String key = MainWindowController.mainWindow.browseViewController.getPositionKey() + "_HEADER";
        // Name sort always starts at the top, whatever was saved.
        if (SortMode.kSortByName == nSortMode) {
            pendingSelection = 0;
        }
        else if (SortMode.kSortByAlbum == nSortMode || nSortMode == SortMode.kSortUPNP
                || nSortMode == SortMode.kSortTidal || nSortMode == SortMode.kSortQobuz) {
            // Index-based modes read back the first visible index stored by saveScrollPosition;
            // for example, a stored 42 makes row 42 the first visible row.
            pendingSelection = preferences.getInt(key, 0);
        }
        else {
            String firstVisibleString = preferences.getString(key, "");
            BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
            // Other sorts saved the first visible row's title, which is looked up in the adapter's
            // current rows to find its position.
            pendingSelection = adapter.findPositionOfTitle(firstVisibleString);
        }
        
        // The 100 ms delay lets the list lay out first; if there is no view, no scroll is
        // scheduled.
        if(getView() != null)
        	getView().postDelayed(restoreSelectionRunnable, 100);
    }

    /**
     * Scrolls to the top and forgets the saved position, for a new browse level.
     */
    public void resetPosition() {
        // Clears pendingSelection as well, so a restore runnable that is still pending scrolls to
        // the top instead of to the old row.
        pendingSelection = 0;
        if (getView() != null)
            setSelection(0);
    }
    
    public boolean showItemPopup(View view, int position, long id) {
    	int tempPosition = position;
    	// Popup position example: with density 2 in full browse mode, itemHeight is 160 and offset
    	// 0, so a touch at (100, 300) becomes (100, 460); outside full browse mode, offset is 520
    	// and itemHeight 360, giving (620, 660).
    	float density = getResources().getDisplayMetrics().density;
        float itemHeight = 80 * density;
        
    	// Adjust the popup coordinates based on layout
        boolean isHorizontalLayout = MainWindowController.mainWindow.IsFullBrowseMode();
        float offset = 0;
        if (!isHorizontalLayout) {
            offset = 260 * density;
            itemHeight += 100 * density;
        }
        float adjustedX = touchX + offset;
        float adjustedY = touchY + itemHeight;
        
        // The adjusted point is written back to the fields because showContainerPopup and the
        // dialog constructors read touchX and touchY.
        touchX = adjustedX;
        touchY = adjustedY;
        
        SortMode nSortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        FragmentManager fm = MainWindowController.mainWindow.browseViewController.getFragmentManager();

        if (nSortMode == SortMode.kSortUPNP) {
            MediaObject mediaObject = ((BrowseListAdapter)getListAdapter()).getMediaObject(tempPosition);
            // The object type is matched by substring: tracks get a single-item dialog, albums and
            // other containers get a gathered track list.
            if (mediaObject.getObjectType().contains("musicTrack")) {
                // Single track: show track dialog without gathering the full album list
                popupDialog = new ItemPopupDialog(touchX, touchY);
                popupDialog.setMediaObject(mediaObject, 4);
                popupDialog.show(fm, "BrowseItemPopUp");
            } else if (mediaObject.getObjectType().contains("musicAlbum")) {
                // Album: gather all album tracks and show the album dialog
                showContainerPopup(mediaObject, fm, true);
            } else {
                // Other containers: gather all their tracks
                showContainerPopup(mediaObject, fm, false);
            }
            // Returning true consumes the long press, so the ListView does not also run a click
            // for this row.
            return true;
        }
        else if (nSortMode == SortMode.kSortTidal) {
            BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
            TidalProvider.MediaItem tItem = adapter.getTidalItem(tempPosition);
            // Rows with a null type, or of type Genre or Mood, get no popup, but the long press is
            // still consumed.
            if (tItem.type != null && !tItem.type.equals("Genre") && !tItem.type.equals("Mood")) {
                // A Playlist or Album row with no trackId opens nothing.
                if (TextUtils.isEmpty(tItem.trackId) && (tItem.type.equals("Playlist") || tItem.type.equals("Album")))
                    return true;

                // Determine item type for dialog
                int itemType;
                // Track rows use dialog type 8; every other type that gets this far uses 9.
                if (tItem.type.equals("Track")) {
                    itemType = 8;
                } else {
                    itemType = 9;
                }

                // Create new dialog instance
                popupDialog = new ItemPopupDialog(touchX, touchY);
                popupDialog.setSource(tItem, itemType, tempPosition);
                popupDialog.show(fm, "BrowseItemPopUp");
            }
            return true;
        }
        else if (nSortMode == SortMode.kSortQobuz) {
            BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
            QobuzService.BrowseItem qItem = adapter.getQobuzItem(tempPosition);
            // A row without a type gets no popup.
            if (qItem.type == null) return true;

            // Track rows use type 10 and all other rows use type 11; both go through
            // setPlaylistItem.
            if (qItem.type.equals("Track")) {
                popupDialog = new ItemPopupDialog(touchX, touchY);
                popupDialog.setPlaylistItem(qItem, 10);
                popupDialog.show(fm, "BrowseItemPopUp");
            } else {
                popupDialog = new ItemPopupDialog(touchX, touchY);
                popupDialog.setPlaylistItem(qItem, 11);
                popupDialog.show(fm, "BrowseItemPopUp");
            }
            return true;
        }
        else if (nSortMode == SortMode.kSortRadio) {
            popupDialog = new ItemPopupDialog(touchX, touchY);
            // Radio rows pass their list position, as a string, as the selected id with type 3.
            popupDialog.setSelectedId(Integer.toString(tempPosition), 3);
            popupDialog.show(fm, "BrowseItemPopUp");
            return true;
        }
        else if (nSortMode == SortMode.kSortByAlbum) {
        	popupDialog = new ItemPopupDialog(touchX, touchY);
        	BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
        	// Here the row is looked up by the item id, not by position; column 3 holds a name and
        	// column 4 a uri.
        	String name = (String) adapter.getRow((int) id).get(3);
        	String uri = (String) ((BrowseListAdapter)getListAdapter()).getRow((int) id).get(4);


        	// With a name, the dialog gets name and uri; with an empty name, it gets only the uri
        	// as an id with type 1.
        	if(!name.equals("")) {
        		popupDialog.setSelection(name, uri);
        	}
        	else 
        		popupDialog.setSelectedId(uri, 1);
        	popupDialog.show(fm, "BrowseItemPopUp");
        }

        // Sort modes not matched above show no popup but still consume the long press.
        return true;
    }

    public void reloadList() {
    	if (getView() == null)
    		return;

        ListView list = getListView();
        // Choices are cleared before the rows reload, so checked positions from the old rows are
        // not carried onto the new ones.
        list.clearChoices();
        updateCheckedCount();

        BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
        if (adapter == null) return;

        // The same adapter is set again on the ListFragment before its items are reloaded.
        setListAdapter(adapter);

        adapter.reloadItems();
        // Search info is reloaded only when the parent reports search state 0.
        if (BrowseViewFragment.getSearchState() == 0)
            MainWindowController.mainWindow.browseViewController.loadSearchInfo(true);
        SortMode nSortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        // Reads the user's fast-scroll setting; the default of 0 is FAST_SCROLL_NORMAL.
        int scrollMode = preferences.getInt(SettingsListAdapter.getPreferenceKey(4014), 0);

        // An empty list always uses FAST_SCROLL_FAST_SCROLL, whatever the setting.
        if(adapter.isEmpty()){
            scrollMode = FAST_SCROLL_FAST_SCROLL;
        }
        // The title is cleared for every mode except kSortUPNP, kSortTidal and kSortQobuz.
        if (nSortMode != SortMode.kSortUPNP && nSortMode != SortMode.kSortTidal && nSortMode != SortMode.kSortQobuz)
            MainWindowController.mainWindow.browseViewController.setTitleText("");
        // Has no effect when the mode matches the one already applied.
        applyFastScrollMode(scrollMode);
    }

	public void saveScrollPosition() {
		SortMode nSortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        // Matches restoreScrollPosition: radio and unsorted lists store nothing.
        if (nSortMode == SortMode.kSortRadio || nSortMode == SortMode.kUnsorted)
            return;
		SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
		String key = MainWindowController.mainWindow.browseViewController.getPositionKey() + "_HEADER";

		SharedPreferences.Editor editor = preferences.edit();
		// Two entries are written: the bare position key gets the first visible row's numeric sort
		// key, and the "_HEADER" key gets either an index or a title.
		int firstVisibleIndex = getListView().getFirstVisiblePosition();

		int nSortKey = ((BrowseListAdapter)getListAdapter()).getNumericSortKey(firstVisibleIndex);
        
        editor.putInt(MainWindowController.mainWindow.browseViewController.getPositionKey(), nSortKey);

		if (SortMode.kSortByAlbum == nSortMode || nSortMode == SortMode.kSortUPNP
                || nSortMode == SortMode.kSortTidal || nSortMode == SortMode.kSortQobuz)
			editor.putInt(key, firstVisibleIndex);
		else {
			String firstString;
			ListView list = getListView();
			BrowseListAdapter adapter = (BrowseListAdapter)list.getAdapter();
			// If the adapter has no row there, no title is written and the earlier saved title
			// stays.
			ArrayList<String> row = adapter.getRow(firstVisibleIndex);
			if (null != row) {
				// Column 2 is the title that restoreScrollPosition later passes to
				// findPositionOfTitle.
				firstString = row.get(2);
    			editor.putString(key, firstString);
			}
		}
		
		// commit writes synchronously on the calling thread, which is the UI thread when called
		// from the scroll listener.
		editor.commit();
	}
	
	public void applyFastScrollMode(int mode) {
		// Without a view nothing is applied, and fastScrollMode is left unchanged, so a later call
		// with the same mode still goes through.
		if (getView() == null || fastScrollMode == mode)
			return;
		ListView list = getListView();
        // The mode is recorded before the switch, so an unknown value such as -1 is stored but
        // changes nothing on the list.
        fastScrollMode = mode;

		switch (fastScrollMode) {
        // NORMAL and FAST_SCROLL set the list up the same way here; they differ only in the scroll
        // listener, which forces the scroller visible on touch scroll in NORMAL but not in
        // FAST_SCROLL.
        case FAST_SCROLL_NORMAL:
        case FAST_SCROLL_FAST_SCROLL:
            list.setFastScrollEnabled(true);
            list.setFastScrollAlwaysVisible(true);
            break;

        case FAST_SCROLL_ARROW_ONLY:
            list.setFastScrollEnabled(true);
            // In arrow-only mode, whether the scroller starts always visible depends on the
            // device; fastScrollRunnable hides it after scrolling stops.
            list.setFastScrollAlwaysVisible(DeviceCapabilities.alwaysShowFastScroll());
            break;

        default:
        	break;
		}
	}
	
	public boolean scrollToNext(boolean next) {
		if (getListAdapter() == null)
			return false;
	
		// The adapter picks the next or previous match; a negative result means none, and then
		// nothing is scheduled.
		final int position = ((BrowseListAdapter)getListAdapter()).findAdjacentMatch(next);
        final ListView listView = getListView();

		if (position >= 0) {
            // Allow view to update
			listView.postDelayed(	new Runnable() {
				
				@Override
				public void run() {							    		        		
		    		// Cancels any earlier clear timer so the new highlight gets its full 3 s.
		    		listView.removeCallbacks(clearHighlightRunnable);
		    		
		    		// Redraw with the new highlight and scroll to it
		    		listView.invalidate();
		    		getListView().invalidate();
		    		((BaseAdapter)getListAdapter()).notifyDataSetChanged();

                    // The selection is set after notifyDataSetChanged, so the jump lands on the
                    // redrawn rows.
                    listView.setSelection(position);	
		    		
		    		// Schedule to clear highlight after 3 seconds
		    		listView.postDelayed(clearHighlightRunnable, 3000);
				}
			}, 50);
			
			return true;
		}
		
		return false;
	}
	

	
	public boolean scrollToMatch(final String match) {
		// Searching is done only while the fragment is visible.
		if (!isVisible())
            return false;
        
        // The search starts from row 0, so the first match in the list is chosen.
        final int position = ((BrowseListAdapter)getListAdapter()).searchFrom(match, 0);
        final ListView listView = getListView();

        if(position >= 0) {
            // Allow view to update
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Remove any existing highlight timer
                    listView.removeCallbacks(clearHighlightRunnable);

                    // Apply new highlight
                    listView.invalidate();
                    getListView().invalidate();
                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                    // Same sequence as scrollToNext: cancel the old clear timer, redraw, jump, and
                    // schedule a new clear.
                    listView.setSelection(position);
                    // Schedule to clear highlight after 3 seconds
                    listView.postDelayed(clearHighlightRunnable, 3000);
                }
            }, 50);
            return true;
        }

        return false;
    }
	

	
	/**
	 * Refresh the list after an item change (like adding to playlist).
	 */
	public void refreshAfterChange() {

        // The open dialog, if any, is restyled before the list reloads.
        if (popupDialog != null) {
            popupDialog.applyButtonStyles();
        }

		reloadList();
	}
	
	public void applyBulkAction(final int actionId) {
		if (getListView() == null)
			return;

        SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        boolean isTidal = (sortMode == SortMode.kSortTidal);
        boolean isQobuz = (sortMode == SortMode.kSortQobuz);

        final ArrayList<String> didlList = new ArrayList<String>();
        if (isTidal) {
            // getCheckedItemPositions can also hold positions that were un-checked, with a false
            // value, so each entry's value is tested before use.
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            if (checkedItems != null) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
                        TidalProvider.MediaItem item = adapter.getTidalItem(checkedItems.keyAt(i));
                        if (item != null) {
                            didlList.add(item.toDidl());
                        }
                    }
                }
            }
        } else if (isQobuz) {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            if (checkedItems != null) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
                        QobuzService.BrowseItem item = adapter.getQobuzItem(checkedItems.keyAt(i));
                        if (item != null) {
                            didlList.add(item.toDidl());
                        }
                    }
                }
            }
        } else {
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            if (checkedItems != null) {
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
                        MediaObject obj = adapter.getMediaObject(checkedItems.keyAt(i));
                        if (obj != null) {
                            // Only DIDL strings from UPnP objects pass through checkAndFixIP.
                            didlList.add(UPnP_Manager.checkAndFixIP(obj.getDIDL()));
                        }
                    }
                }
            }
        }

        // With no checked rows, no action runs, not even select-all, and the selection is simply
        // cleared.
        if (!didlList.isEmpty()) {
            final String[] didlArray = new String[didlList.size()];
            didlList.toArray(didlArray);

			// Action ids map as follows: 1 appends and plays, 2 inserts after the current item, 3
			// appends, 4 replaces the playlist and plays, 5 selects all UPnP leaf rows.
			switch (actionId) {
			case 1:
	            // Controller calls are posted to the browse view controller's handler instead of
	            // running inline.
	            MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() { public void run() {
                    LuminController.getInstance().appendAndPlayMedia(didlArray);
	            }});
				break;
			case 2:
                MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() { public void run() {
                    LuminController.getInstance().insertMediaAfterCurrent(didlArray);
                }});
				break;
			case 5:
                selectAllUpnpItems();
                updateCheckedCount();
				// Select-all returns early so that clearAndUpdate below does not undo the
				// selection it just made.
				return;
			case 3: {
	            MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() { public void run() {
                    LuminController.getInstance().appendMedia(didlArray);
	            }});
				break;
			}
			case 4: {
	            MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() { public void run() {
                    LuminController.getInstance().replacePlaylistAndPlay(didlArray);
	            }});
				break;
			}
			}
		}
        // Every playback action ends by clearing all checks and hiding the multi-select frame.
        clearAndUpdate();
	}
	
	public void clearAndUpdate() {
		clearChecked();
		updateCheckedCount();
	}
	
	public void selectAllUpnpItems() {
		// Only works for UPnP
		if (MainWindowController.mainWindow.browseViewController.browseModel.getSortMode() != SortMode.kSortUPNP)
			return;
		
		ListView list = getListView();
		BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
		if (getListView() == null || adapter == null)
			return;
		
		// Select all leaf items, but not containers
		for (int i = 0; i < list.getCount(); i++) {
			// Only leaf rows are checked; container rows are left as they are.
			if (adapter.isLeafItem(i)) {
                if (!list.isItemChecked(i))
                    list.setItemChecked(i, true);
            }
		}
	}

	/**
	 * Rebuilds the adapter rows and refreshes the list
	 */
	public void refreshAdapter(){
		BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
		// Items are cleared and the list redrawn empty; nothing is reloaded here.
		adapter.clearItems();
		adapter.notifyDataSetChanged();
	}

    private void updateCheckedCount() {
        // Any exception in this block, including one from a missing parent, is logged rather than
        // thrown.
        BrowseViewFragment parent = (BrowseViewFragment) this.getParentFragment();
        try {
        	int nCountChecked = 0;
        	if (getListView() != null) {
        		nCountChecked = getListView().getCheckedItemCount();
        		// invalidateViews redraws the visible rows so their checked look matches the new
        		// state.
        		getListView().invalidateViews();
        	}

        	// The multi-select frame shows whenever at least one row is checked, and the title
        	// shows the count.
        	parent.showMultiSelectFrame(nCountChecked != 0);
        	MainWindowController.mainWindow.browseViewController.updateTitleCount(nCountChecked);        	
        }
        catch(Exception e) {
        	Logger.error(tag, e.toString());
        }
    }
	
	/**
     * Updates the list after some post delay
	 */
	public void refreshListDelayed() {
		if (getView() == null)
			return;
		
		// Redraws the rows after 200 ms; an IllegalStateException from getListView is logged
		// instead of thrown.
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
		    	try {		    												
					ListView list = getListView();
					if (list != null)
						list.invalidateViews();
				} catch (IllegalStateException ise) {
					Logger.error(tag, ise.toString());				
				}
			}
		}, 200);
	}
	

	  
	/**
	 * These values are the ones stored under preference key 4014 and read in reloadList.
	 */
	private static final int FAST_SCROLL_NORMAL = 0;
	private static final int FAST_SCROLL_FAST_SCROLL = 1;
	private static final int FAST_SCROLL_ARROW_ONLY = 2;
	
    @Override
    public void onResume() {
        super.onResume();
        
        // fastScrollMode is reset to -1 so that applyFastScrollMode does not skip the call as
        // unchanged; for example, a saved mode of 2 is re-applied to the list on every resume.
        int modeToApply = fastScrollMode;
        fastScrollMode = -1;
        applyFastScrollMode(modeToApply);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView list = getListView();
		
		// Keep the scrollbar visible, overlaid inside the content
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        list.setVerticalScrollBarEnabled(true);
        list.setScrollbarFadingEnabled(false);
        
        // Restore scroll position after view is created
        restoreScrollPosition();
        
		// Ensure there are no dividers
		list.setDividerHeight(0);
		
	    // Every touch event on the list is also passed to this detector.
	    final GestureDetector gestureDetector = new GestureDetector(this.getActivity(), new SwipeGestureListener());

	    list.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	// Only touch-down is recorded, so the popup is anchored where the press began.
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        		// Store the touch coordinates when a touch starts
	        		touchX = event.getX();
	        		touchY = event.getY();
                }

	            // When the detector reports the event as handled, the ListView's own touch
	            // handling is skipped.
	            return gestureDetector.onTouchEvent(event);
	        }
	    });

        AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    return showItemPopup(view, position, id);
                }
            };
        list.setOnItemLongClickListener(longClickListener);

		list.setOnScrollListener(new AbsListView.OnScrollListener() {  
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                // When scrolling stops, the position is saved and, in arrow-only mode, the
                // scroller is hidden again after 5 s.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                	saveScrollPosition();
                	if (fastScrollMode == FAST_SCROLL_ARROW_ONLY)
                		view.postDelayed(fastScrollRunnable, 5000);
                }
                // When a touch scroll starts, the position is saved, any pending hide is
                // cancelled, and the scroller is forced visible in every mode except FAST_SCROLL.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {  
                    // User touched the list, show the fast scroller for all modes except FAST_SCROLL
                	saveScrollPosition();
                	if (fastScrollMode != FAST_SCROLL_FAST_SCROLL) {
                		view.setFastScrollEnabled(true);
                        view.setFastScrollAlwaysVisible(true);
                   	}
                    view.removeCallbacks(fastScrollRunnable);
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No action needed
            }
        });
        
		// Reloads the rows and applies the fast-scroll setting now that the listeners are
		// attached.
		refreshAfterChange();
    }
    
    @Override
    public void onListItemClick(ListView l, final View v, final int position, final long id) {        
    	// In multiple-choice mode the ListView has already toggled the row's checked state before
    	// this method runs, so each branch either keeps that toggle or forces the row back to
    	// unchecked.
    	SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

		if (sortMode == SortMode.kSortUPNP) {
            BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
			ListView list = getListView();

            // For non-leaf items (containers), don't enable selection and return
            if (!adapter.isLeafItem(position)) {
                list.setItemChecked(position, false);
                adapter.refreshUpnpItem(position);
                return;
            }

			SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);

			// Setting 4001 equal to 1 keeps the toggle after a 200 ms delay; any other value
			// forces every click back to unchecked.
			int configureMode = preferences.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);
			if (configureMode == 1) {
				synchronized(this) {

					// Act after a short delay; a second click on the same item
					// within 200 ms cancels the pending selection change.
					long currentTime = SystemClock.elapsedRealtime();

					// Example: a click on row 5 at 1000 ms records time 1000 and row 5 and posts
					// the delayed step for 1200 ms; a second click on row 5 at 1150 ms is 150 ms
					// later, so it unchecks the row and clears clickEnabled, and the pending step
					// then only resets the state.
					if (lastClickTime == 0) {
						lastClickTime = currentTime;
						clickEnabled = true;
						lastClickPosition = position;
					} else {
						if (currentTime - lastClickTime < 200 && lastClickPosition == position) {
							//doubleclick
							list.setItemChecked(position, false);
							adapter.refreshUpnpItem(position);
							lastClickTime = 0; 
							clickEnabled = false;
							return;
						}
						else {
							// A slow second click, or one on another row, restarts the timer but
							// sets the row to -1, so it cannot begin a new double click.
							lastClickTime = currentTime;
							lastClickPosition = -1;
						}
					}

					// Execute after delay
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(clickEnabled) {
								BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
								ListView list = getListView();

								if (!adapter.isLeafItem(position)) {
									// toggle this item unchecked...
									list.setItemChecked(position, false);

									// and then check all its children
									ArrayList<String> row = adapter.getRow(position);
									// Column 0 holds the number of child rows that follow; if any
									// child is unchecked they are all checked, otherwise all are
									// cleared. For example, with 3 children all checked, rows p+1
									// to p+3 are all cleared.
									int rowCount = Integer.parseInt(row.get(0));
									boolean unsetAll = false;

									// search to see if they are all already checked
									for (int i = 1; i <= rowCount; i++) {
										if (!list.isItemChecked(position + i))
											unsetAll = true;
									}

									// and then based on the search, either check or clear all its children
									for (int i = 1; i <= rowCount; i++) {
										list.setItemChecked(position + i, unsetAll);
									}
								}

								// Updates the frame and title count for the click that has now
								// been kept.
								updateCheckedCount();
							}                    		
							// The state is reset whether or not the step acted, so the next click
							// starts fresh.
							lastClickTime = 0; 
							clickEnabled = false;
							lastClickPosition = -1;
						}
					}, 200);
				}//end of synchronized

			}
			else {
				// In fixed mode, force falses
				list.setItemChecked(position, false);
				adapter.refreshUpnpItem(position);

				return;
			}
		}
		else if (sortMode == SortMode.kSortTidal) {
			BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
			ListView list = getListView();

			// For non-selectable items, don't enable selection
			if (!adapter.isTidalTrack(position)) {
				list.setItemChecked(position, false);
				adapter.refreshTidalItem(position);
				return;
			}

			// For unavailable items, don't enable selection
			if (!adapter.isTidalPlayable(position)) {
				list.setItemChecked(position, false);
				return;
			}

			// Handle selection based on configuration mode
			SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
			int configureMode = preferences.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);
			// Same 200 ms double-click timing as the UPnP branch, using the same shared fields.
			if (configureMode == 1) {
				synchronized(this) {
					long currentTime = SystemClock.elapsedRealtime();

					if (lastClickTime == 0) {
						lastClickTime = currentTime;
						clickEnabled = true;
						lastClickPosition = position;
					} else {
						if (currentTime - lastClickTime < 200 && lastClickPosition == position) {
							// Double click - cancel selection
							list.setItemChecked(position, false);
							adapter.refreshTidalItem(position);
							lastClickTime = 0;
							clickEnabled = false;
							return;
						}
						else {
							lastClickTime = currentTime;
							lastClickPosition = -1;
						}
					}

					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							// getListView throws IllegalStateException once the view is gone, and
							// here that is logged.
							try {
								if(clickEnabled) {
									BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
									ListView list = getListView();

									if(!adapter.isTidalTrack(position)) {
										list.setItemChecked(position, false);
										ArrayList<String> row = adapter.getRow(position);
										int rowCount = Integer.parseInt(row.get(0));
										boolean unsetAll = false;

										for (int i = 1; i <= rowCount; i++) {
											if (!list.isItemChecked(position + i))
												unsetAll = true;
										}

										for (int i = 1; i <= rowCount; i++) {
											list.setItemChecked(position + i, unsetAll);
										}
									}

									updateCheckedCount();
								}
								lastClickTime = 0;
								clickEnabled = false;
								lastClickPosition = -1;
							} catch (IllegalStateException ise) {
								Logger.error(tag, ise.toString());
							}
						}
					}, 200);
				}
			}
			else {
				list.setItemChecked(position, false);
				adapter.refreshTidalItem(position);
				return;
			}
		}
		else if (sortMode == SortMode.kSortQobuz) {
			BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
			ListView list = getListView();

			// For non-selectable items, don't enable selection
			if (!adapter.isQobuzTrack(position)) {
				list.setItemChecked(position, false);
				adapter.refreshQobuzItem(position);
				return;
			}

			// For non-streamable items, don't enable selection
			if (!adapter.isQobuzStreamable(position)) {
				list.setItemChecked(position, false);
				return;
			}

			// Handle selection based on configuration mode
			SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
			int configureMode = preferences.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);
			// Same 200 ms double-click timing as the other branches, but without the
			// IllegalStateException catch inside the delayed step.
			if (configureMode == 1) {
				synchronized(this) {
					long currentTime = SystemClock.elapsedRealtime();

					if (lastClickTime == 0) {
						lastClickTime = currentTime;
						clickEnabled = true;
						lastClickPosition = position;
					} else {
						if (currentTime - lastClickTime < 200 && lastClickPosition == position) {
							// Double click - cancel selection
							list.setItemChecked(position, false);
							adapter.refreshQobuzItem(position);
							lastClickTime = 0;
							clickEnabled = false;
							return;
						}
						else {
							lastClickTime = currentTime;
							lastClickPosition = -1;
						}
					}

					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(clickEnabled) {
								BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
								ListView list = getListView();

								if(!adapter.isQobuzTrack(position)) {
									list.setItemChecked(position, false);
									ArrayList<String> row = adapter.getRow(position);
									int rowCount = Integer.parseInt(row.get(0));
									boolean unsetAll = false;

									for (int i = 1; i <= rowCount; i++) {
										if (!list.isItemChecked(position + i))
											unsetAll = true;
									}

									for (int i = 1; i <= rowCount; i++) {
										list.setItemChecked(position + i, unsetAll);
									}
								}

								updateCheckedCount();
							}
							lastClickTime = 0;
							clickEnabled = false;
							lastClickPosition = -1;
						}
					}, 200);
				}
			}
			else {
				list.setItemChecked(position, false);
				adapter.refreshQobuzItem(position);
				return;
			}
		}
		else if (sortMode == SortMode.kSortRadio) {
            // The radio id comes from the adapter, and the channel changes 1000 ms after the click
            // through a Handler on the current thread's looper.
            int selectionId = ((BrowseListAdapter)getListAdapter()).getRadioId(position);
            final int channel = selectionId;
            new Handler().postDelayed(new Runnable() {
    			public void run() {
    				LuminController.getInstance().changeRadioChannel(channel);
    			}
    		}, 1000);		 
    		
            return;
        }
        else {
            BrowseViewFragment frag = (BrowseViewFragment)getParentFragment();
            BrowseListAdapter adapter = (BrowseListAdapter)getListAdapter();
            // All other sorts hand the clicked row's numeric sort key to the parent fragment to
            // save.
            int nSortKey = adapter.getNumericSortKey(position);
        	frag.saveViewPosition(nSortKey);
        	return;
        }
    }

    
} // End of class
