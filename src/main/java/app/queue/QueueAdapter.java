/*
 * Keeps a list view in step with the controller's current playlist and draws one row per entry. In
 * the grouped layout a header row goes before each run of tracks that share an album title and
 * parent id; the flat layout has one plain row per playlist id. reloadItems rebuilds the rows and
 * itemInfo inside a UI-thread callback. getView then combines the row type, itemInfo and the
 * controller's media objects into themed cells, with edit-mode buttons, a playing marker, service
 * icons and cover art. Remove and move requests are posted to removeHandler, which calls the
 * controller on its own thread, and the rows are then rebuilt. Each row's CellHolder tag lets the
 * click, long-click and drag listeners turn a touched view back into a list position.
 */
package app.queue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import app.nowplaying.NowPlayingFragment2;
import app.image.FileUtils;
import app.image.ImageFetcher2;
import app.settings.SettingsListAdapter;
import app.theme.ActionCallback;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import app.theme.ThemeResolver.ColorKey;
import app.theme.ThemeResolver.IconDrawableKey;
import app.theme.UiThreadRunner;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * The row lists used here (itemIds, the view types, item ids and labels) come from
 * SettingsAdapter. Type 0 rows are drawn as song cells and type 2 rows as album header cells, and
 * the listeners below rely on that split.
 */
public class QueueAdapter extends SettingsAdapter {

	/**
	 * Created by startHandlerThread, which the constructor calls before anything else. Every
	 * remove and move Runnable is posted to removeHandler, so they run one at a time, in posting
	 * order, on this single looper thread instead of the UI thread.
	 */
	public HandlerThread handlerThread = null;
    public Handler removeHandler = null;
    /**
     * Static, so the value is shared by every instance. reloadItems sets it to 0 at the start of
     * each rebuild and then to the playlist length, so in grouped mode it counts tracks and not
     * header rows.
     */
    public static int itemCount = 0;

    /**
     * Keyed by the decimal string of an item id, for example "42". The value is {header title,
     * header artist}, or {"Unknown", ""} for items without an album title. getView reads it to
     * fill header rows and to decide whether a song row needs an artist line.
     */
    public HashMap<String, String[]> itemInfo;
    /**
     * -1 means nothing is marked as playing. getView compares it with each row's id to choose the
     * playing icon over the index, and getPlayingPosition searches the rows for it.
     */
    public int playingId = -1;
    /**
     * Stays -1 until the first reloadItems reads the stored preference. The value 1 selects the
     * flat one-row-per-track layout in both getView and getPlayingPosition; any other value
     * selects the grouped layout.
     */
    public int queueMode = -1;

	/**
	 * Kept as the tag of each row view. getView reuses a recycled view only if its layoutId
	 * matches the layout it needs and dirty is false. The listeners use position to find the list
	 * entry for a touched row.
	 */
	public static class CellHolder{
		public AutoResizeTextView titleView;
		public AutoResizeTextView artistView;
		public FrameLayout mainFrame;
		public FrameLayout subFrame;
		public ImageView removeButton;
		public ImageView dragButton;
		public RecyclingImageView coverArtView;
		public FrameLayout detailFrame;
		
		/**
		 * Written at the end of getView on each full bind. It can be stale after a rebuild, which
		 * is why the delete listener checks it against itemIds.size().
		 */
		public int position = -1;
		/**
		 * -1 for holders built around base-adapter views. Such a holder never equals a real layout
		 * id, so those views are always inflated again rather than reused.
		 */
		public int layoutId = -1;
		/**
		 * Set by dragStartListener and cleared on drop or drag end. While it is true, getView
		 * inflates a fresh row instead of rebinding the dragged view.
		 */
		public boolean dirty = false;
	}
	
	/**
	 * Holder for flat-mode rows built from the playlistcell layout.
	 */
	public static class PlaylistCellHolder extends CellHolder{
		public ImageView playingIcon;
		public FrameLayout indexFrame;
		public AutoResizeTextView durationView;
	}
	
	/**
	 * Holder for grouped-mode track rows. artistView stays null when the songcell layout without
	 * an artist line is used.
	 */
	public static class SongCellHolder extends CellHolder{
		public FrameLayout indexFrame;
		public AutoResizeTextView trackView;
		public ImageView dividerView;
		public AutoResizeTextView durationView;
	}
	
	/**
	 * The order matters here. removeHandler must exist before any listener posts to it. itemInfo
	 * must exist before reload, because reloadItems clears it first.
	 */
	public QueueAdapter(Activity a) {
        super(a);
        startHandlerThread();

        playingId = LuminController.getInstance().getCurrentSongId();
		itemInfo = new HashMap<String, String[]>();
		reload();
	}
	
	/**
	 * The delete button sits two levels below the row view, so getParent().getParent() reaches the
	 * view whose tag holds the CellHolder. A position at or beyond itemIds.size() comes from a row
	 * drawn before the last rebuild, and the click is ignored.
	 */
	public View.OnClickListener deleteClickListener = new View.OnClickListener () {
		@Override
		public void onClick(View b) {
			int position = ((CellHolder)((View)b.getParent().getParent()).getTag()).position;
			if (position >= itemIds.size()) {
				return;
			}
			// A header shares its id with the first track of its group, because reloadItems adds
			// both with the same id. A type 2 click therefore removes that group's tracks.
			// Example: rows [H, a, b, H, c] with a click on row 0 collect ids a and b, stopping at
			// the second header.
			final int itemId = (Integer) itemIds.get(position);
			
			// Remove the item(s) on the handler thread
			if (QueueAdapter.this.getItemViewType(position) == 0) {
                // A type 0 row removes just its own id. Rows of any other type fall through
                // without posting anything, but reload still runs.
                removeHandler.post(new Runnable() {
                    public void run () {
                        LuminController.getInstance().removeMedia(itemId);
                    }
                });
			} else if (2 == QueueAdapter.this.getItemViewType(position)) {
				final ArrayList<Integer> list = new ArrayList<Integer>();
				
				// The scan stops at the first row that is not type 0, which is the next header, or
				// at the end of itemIds.
				for (int pos = position + 1; pos < itemIds.size(); pos++) {
					if (QueueAdapter.this.getItemViewType(pos) != 0)
						break;

					list.add((Integer) itemIds.get(pos));
				}
				removeHandler.post(new Runnable() {
					public void run () {
						for (int i = 0; i < list.size(); i++) {
							LuminController.getInstance().removeMedia(list.get(i));
						}
					}
				});
			}
			
			((QueueAdapter)QueueAdapter.this).reload();
		}
	};
	
	/**
	 * The drag payload is an empty ClipData because the row view itself travels as the local state
	 * that dragListener reads. The row is faded to alpha 50 of 255, shown as the drag shadow, and
	 * then hidden with GONE. dirty keeps getView from rebinding it. Returning false does not mark
	 * the long click as consumed.
	 */
	public View.OnLongClickListener dragStartListener = new View.OnLongClickListener () {
		@Override
		public boolean onLongClick(View b) {
			View row = (View)b.getParent().getParent();
			ClipData dragData = ClipData.newPlainText("", "");
			row.getBackground().setAlpha(50);
			row.startDrag(dragData, new View.DragShadowBuilder(row), row, 0);
			row.setVisibility(View.GONE);	// hide original row
			CellHolder holder = (CellHolder)row.getTag();
			holder.dirty = true;			// don't reuse this row view while dragging
			
			return false;
		}
	};
	
	/**
	 * Every row gets this listener at the end of getView, so v is the row under the finger and its
	 * parent is taken to be the ListView. Both positions are read from the CellHolder tags before
	 * the action is examined.
	 */
	public View.OnDragListener dragListener = new View.OnDragListener () {
		@Override
		public boolean onDrag(View v, DragEvent evt) {
			float density = MainWindowController.mainWindow.getResources().getDisplayMetrics().density;
			
			View srcRow = (View)evt.getLocalState();
			int srcPosition = ((CellHolder)srcRow.getTag()).position;
			int dstPosition = ((CellHolder)v.getTag()).position;
			ListView listView = (ListView)(v.getParent());
			
			switch(evt.getAction()) {
				case DragEvent.ACTION_DRAG_LOCATION:
					// eventY is relative to row v, so adding v.getTop() gives a vertical position
					// to compare with the list edges. With density 2 the edge zone is 144 px and
					// each step scrolls 96 px over 100 ms. Toggling visibility to GONE and back
					// requests a new layout and redraw of the edge rows.
					float eventY = evt.getY();
					float rowY = v.getTop();
					int listBottom = listView.getBottom();
					int listTop = listView.getTop();
					if (eventY + rowY  > listBottom - Math.round(72 * density)) {
						listView.smoothScrollBy(Math.round(48 * density), 100);
						View lastRow = listView.getChildAt(listView.getChildCount() - 1);
						v.setVisibility(View.GONE);
						v.setVisibility(View.VISIBLE);
						lastRow.setVisibility(View.GONE);
						lastRow.setVisibility(View.VISIBLE);
					} else if (eventY + rowY  < listTop + Math.round(72 * density)) {
						listView.smoothScrollBy(Math.round(-48 * density), 100);
						View firstRow = listView.getChildAt(0);
						firstRow.setVisibility(View.GONE);
						firstRow.setVisibility(View.VISIBLE);
						v.setVisibility(View.GONE);
						v.setVisibility(View.VISIBLE);
					}
					break;
				case DragEvent.ACTION_DROP:
					// The source row is made visible again before the move. The drop target's id
					// is the anchor that moveItem and moveItems hand to the controller as
					// targetItemId.
					srcRow.setVisibility(View.GONE);
					srcRow.setVisibility(View.VISIBLE);
					
					// A type 0 source moves a single track. A type 2 source moves the whole group:
					// it collects the following type 0 rows as the delete listener does. The rows
					// are rebuilt only when the move call returns true.
					final int itemId = (Integer) itemIds.get(dstPosition);
					// Move a single or group of musics in a Drag Handler Thread
					if (QueueAdapter.this.getItemViewType(srcPosition) == 0) {
						final int movingId = (Integer) itemIds.get(srcPosition);
						if (true == moveItem(movingId, itemId))
							QueueAdapter.this.reload();
					} else if (2 == QueueAdapter.this.getItemViewType(srcPosition)) {
						final ArrayList<Integer> list = new ArrayList<Integer>();
			
						for (int pos = srcPosition + 1; pos < itemIds.size(); pos++) {
							if (QueueAdapter.this.getItemViewType(pos) != 0)
								break;
							
							list.add((Integer) itemIds.get(pos));
						}
                        if (true == moveItems(list, itemId))
							QueueAdapter.this.reload();
					}
					// Clearing dirty lets getView reuse the source row again. Returning true
					// reports the drop as handled.
					CellHolder holder= (CellHolder)srcRow.getTag();		
					holder.dirty = false;
					
					return true;
				case DragEvent.ACTION_DRAG_ENDED:
					// The drag-ended event also clears dirty, which covers drags that end without
					// a drop. notifyDataSetChanged then rebinds the rows, and getView sets each
					// bound row back to VISIBLE.
					CellHolder holder2= (CellHolder)srcRow.getTag();		
					holder2.dirty = false;
					QueueAdapter.this.notifyDataSetChanged();				
					break;
				default:
					break;
			}
			
			return true;
		}
	};

    /**
     * Moves one item by removing it and reopening its DIDL with targetItemId as the anchor,
     * passing whether it was the current song when the call was made. Both controller calls run in
     * sequence on the handler thread. An id the controller cannot resolve returns false and posts
     * nothing. Otherwise the result is the controller's renderer-selected flag, not the outcome of
     * the posted work.
     */
    public boolean moveItem(final int itemId, final int targetItemId) {
        final boolean isCurrent = LuminController.getInstance().getCurrentSongId() == itemId;
        final MediaObject movingItem = LuminController.getInstance().getPlaylistItem(itemId);
        if (movingItem == null) {
            return false;
        }
        final String[] didl = {movingItem.getDIDL()};

        removeHandler.post(new Runnable() {
            public void run () {
                LuminController.getInstance().removeMedia(itemId);
                LuminController.getInstance().openMediaInBatch(didl, targetItemId, isCurrent);
            }
        });

        return LuminController.getInstance().isRendererSelected();
    }

    /**
     * Goes from the last item to the first, so for [a, b, c] the moves are posted as c, b, a, each
     * with the same target id. `&=` does not short-circuit, so every item is still posted after a
     * false result, and the method returns true only if every moveItem did.
     */
    public boolean moveItems(ArrayList<Integer> items, final int targetItemId) {
        int count = items.size();
        boolean returnValue = true;

        for (int i = count - 1; i >= 0; i--) {
            returnValue &= moveItem(items.get(i).intValue(), targetItemId);
        }

        return returnValue;
    }

    /**
     * Picks a single display name for header rows. It uses the first album artist if there is one;
     * otherwise it takes the first artist and cuts it at the first ", ". For example "A, B"
     * becomes "A". It returns "" when the album-artist array is empty or null and the artist array
     * is empty.
     */
    public String getDisplayArtist(MediaObject mediaObject) {
        String artistStr = "";
        String[] temp = mediaObject.getAlbumArtist();
        if (temp != null && temp.length > 0) {
            artistStr = temp[0];
        } else {
            temp = mediaObject.getArtist();
            if (temp.length > 0 && (temp.length > 0)) {
                artistStr = temp[0];
                if (artistStr.contains(", ")) {
                    temp = artistStr.split(", ");
                    artistStr = temp[0];
                }
            }
        }

        return artistStr;
    }

    /**
     * In flat mode rows match playlist entries one to one, so the controller's current index
     * serves directly as the row position. In grouped mode the rows are searched for playingId.
     * Either path returns -1 when nothing is found.
     */
    public int getPlayingPosition() {
        int splIdx = -1;

        if (this.queueMode == 1) {
            splIdx = LuminController.getInstance().getCurrentSongIndex();

            if (splIdx > -1) {
                return splIdx;
            }
        } else if (this.playingId > -1) {
            splIdx = findItemIndex(this.playingId, 0);

            if (splIdx > -1) {
                return splIdx;
            }
        }

        return -1;
    }

    /**
     * Returns the static count set by reloadItems, not the number of rows, which also includes
     * headers.
     */
    public int getItemCount() {
        return itemCount;
    }

 	/**
 	 * Full rebuild; reloadItems(true) only empties the rows.
 	 */
 	public void reload() {
        reloadItems(false);
    }

    /**
     * All list mutation happens inside the callback passed to UiThreadRunner. The rows, itemInfo
     * and itemCount are cleared first. With fastReload true, or when the controller has no
     * playlist, the list is left empty and the view is told to refresh.
     */
    public void reloadItems(final boolean fastReload) {
        UiThreadRunner runner = new UiThreadRunner(
                MainWindowController.mainWindow,
                new ActionCallback() {
                    @Override
                    public void onComplete() {
                        clearItems();
                        itemInfo.clear();
                        itemCount = 0;

                        if (fastReload) {
                            QueueAdapter.this.notifyDataSetChanged();
                            return;
                        }

                        LuminController controller = LuminController.getInstance();
                        int[] items = controller.getCurrentPlaylist();

                        if (items == null) {
                            QueueAdapter.this.notifyDataSetChanged();
                            return;
                        }

                        int count = items.length;
                        int index = 0;
                        String currentAlbum = "";
                        String lastAlbum = "";
                        int numUnknownItems = 0;
                        itemCount = count;

                        String title = "";
                        String artists = "";
                        String lastTitle = "";

                        MediaObject mediaItem = null;

                        // The layout preference is read again on every rebuild, and queueMode
                        // changes here only. getView picks its branch from the value stored by the
                        // latest rebuild.
                        SharedPreferences mPrefs = activity.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
                        queueMode = mPrefs.getInt(SettingsListAdapter.getPreferenceKey(4009), 0);
                        // Flat mode adds only plain rows, each labelled "0", and never fills
                        // itemInfo, since flat rows take their text from the media objects.
                        if (queueMode == 1) {
                            for (int id : items) {
                                addPlainItemAt(String.format("%d", 0), id);
                            }
                        } else {
                            // index counts tracks from 1 and skips headers. A header is added
                            // before a track, with the same id, whenever its album title or parent
                            // id differs from the previous track. Example: X/p, X/p, Y/q gives
                            // rows H"X", 1, 2, H"Y", 3.
                            for (int id : items) {
                                index++;
                                mediaItem = controller.getPlaylistItem(id);
                                if (mediaItem == null) {
                                    String unknown = "Unknown";
                                    // Consecutive unresolved items share one "Unknown" header.
                                    // Example: two null items in a row give H"Unknown", 1, 2.
                                    if (!lastTitle.equals(unknown)) {
                                        addTitleItemAt(unknown, id);
                                        itemInfo.put(String.format("%d", id), new String[]{unknown, ""});
                                        lastTitle = unknown;
                                    }
                                    addPlainItemAt(String.format("%d", index), id);
                                    // Show the Unknown only once
                                    numUnknownItems++;
                                } else {
                                    // getDisplayArtist supplies the header's artist text, stored
                                    // as the second element of each itemInfo entry.
                                    title = mediaItem.getAlbum();
                                    artists = getDisplayArtist(mediaItem);
                                    currentAlbum = mediaItem.getParentId();

                                    // lastTitle is empty only before the first track is handled,
                                    // because every branch below sets it to a non-empty value.
                                    if (lastTitle.isEmpty()) {
                                        if (title != null && !title.isEmpty()) {
                                            addTitleItemAt(title, id);
                                            itemInfo.put(String.format("%d", id), new String[]{title, artists});
                                            lastTitle = title;
                                        } else {
                                            lastTitle = "Unknown";
                                            addTitleItemAt(lastTitle, id);
                                            itemInfo.put(String.format("%d", id), new String[]{lastTitle, ""});
                                        }
                                        addPlainItemAt(String.format("%d", index), id);
                                    } else {
                                        boolean matched = false;
                                        // Both the album title and the parent id must match. Two
                                        // albums with the same title but different parents get
                                        // separate headers. A null title never matches here and
                                        // goes on to the "Unknown" handling.
                                        if (lastTitle.equals(title) && lastAlbum.equals(currentAlbum)) {
                                            matched = true;
                                            addPlainItemAt(String.format("%d", index), id);
                                            // Matched tracks also get an itemInfo entry, so
                                            // getView can compare each track's artists with its
                                            // header's artist line.
                                            itemInfo.put(String.format("%d", id), new String[]{title, artists});
                                        }
                                        if (!matched) {
                                            if (title != null && !title.isEmpty()) {
                                                addTitleItemAt(title, id);
                                                itemInfo.put(String.format("%d", id), new String[]{title, artists});
                                                addPlainItemAt(String.format("%d", index), id);

                                                lastTitle = title;
                                            } else {
                                                // A track without an album title joins an "Unknown"
                                                // header that is already open. Otherwise it starts a
                                                // new one.
                                                if (!lastTitle.equals("Unknown")) {
                                                    lastTitle = "Unknown";
                                                    addTitleItemAt(lastTitle, id);
                                                    itemInfo.put(String.format("%d", id), new String[]{lastTitle, ""});
                                                }
                                                addPlainItemAt(String.format("%d", index), id);
                                                lastTitle = "Unknown";
                                            }
                                        }
                                    }

                                    // Updated only for resolved items. After an unresolved item,
                                    // the next comparison still uses the parent id of the last
                                    // resolved one.
                                    lastAlbum = currentAlbum;
                                }
                            }

                            // When any item could not be resolved, a plain thread waits 500 ms and
                            // then asks the queue view controller for a silent reload. Flat mode
                            // never schedules this.
                            if (numUnknownItems != 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Trigger another queue refresh after 0.5 seconds.
                                        try {
                                            Thread.sleep(500);
                                            MainWindowController.mainWindow.queueViewController.reloadQueueSilently();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                        // Tells the list to redraw once the rows and itemInfo are complete.
                        notifyDataSetChanged();
                    }
                }
        );

        // The rebuild runs only through this call; constructing the runner alone does nothing to
        // the rows.
        runner.runOnUiThreadAndWait();
    }

    public void setPlayingId(int id) {
        this.playingId = id;
    }

    /**
     * Creates the single worker thread behind removeHandler. Handler(getLooper()) binds the
     * handler to that thread's message queue, so posted Runnables run there.
     */
    public void startHandlerThread() {
        handlerThread = new HandlerThread("removeItemHandler");
        handlerThread.start();
        removeHandler = new Handler(handlerThread.getLooper());
    }

	/**
	 * Recycled views are rebound, not inflated again, unless the layout id differs or the holder
	 * is dirty. Flat mode builds every row from the playlistcell layout and its media object.
	 * Grouped mode chooses by row type, then applies the shared edit-mode tail. Both end with the
	 * cover art load and the per-row bookkeeping. The NewApi suppression covers setBackground,
	 * which is guarded by an SDK check below.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		
		// Used to convert dp sizes into pixels. For example, 40 dp at density 2 is 80 px.
		float density = MainWindowController.mainWindow.getResources().getDisplayMetrics().density;
		
		int type = getItemViewType(position);
		// In grouped mode a header row and the first track of its group return the same id here.
		int id = (int)getItemId(position);
        SharedPreferences mPrefs = activity.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);

        String[] info = null;
        MediaObject mediaItem = null;
        String albumArtUri = null;

        if (queueMode == 1) {

            int layoutId = MainWindowController.mainWindow.getResources().getIdentifier("playlistcell", "layout", MainWindowController.mainWindow.getPackageName());
            // A holder from a base-adapter row has layoutId -1 and never matches, so such views
            // are replaced with a fresh inflation.
            if (convertView == null || layoutId != ((CellHolder)convertView.getTag()).layoutId || ((CellHolder)convertView.getTag()).dirty) {
                row = LayoutInflater.from(activity).inflate(layoutId, parent, false);

                PlaylistCellHolder holder = new PlaylistCellHolder();
                holder.layoutId = layoutId;
                holder.removeButton = (ImageView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_remove", "id", MainWindowController.mainWindow.getPackageName()));
                holder.dragButton = (ImageView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_drag", "id", MainWindowController.mainWindow.getPackageName()));
                holder.mainFrame = (FrameLayout)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_main_frame", "id", MainWindowController.mainWindow.getPackageName()));
                holder.subFrame = (FrameLayout)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_sub_frame", "id", MainWindowController.mainWindow.getPackageName()));
                holder.indexFrame = (FrameLayout)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_index_frame", "id", MainWindowController.mainWindow.getPackageName()));
                holder.detailFrame = (FrameLayout)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_detail_frame", "id", MainWindowController.mainWindow.getPackageName()));
                holder.playingIcon = (ImageView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_playing", "id", MainWindowController.mainWindow.getPackageName()));
                holder.titleView = (AutoResizeTextView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));
                holder.artistView = (AutoResizeTextView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_song_artist", "id", MainWindowController.mainWindow.getPackageName()));
                holder.durationView = (AutoResizeTextView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_duration", "id", MainWindowController.mainWindow.getPackageName()));
                holder.coverArtView = (RecyclingImageView)row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_cover_art", "id", MainWindowController.mainWindow.getPackageName()));

                row.setTag(holder);
            } else {
                PlaylistCellHolder holder = (PlaylistCellHolder) convertView.getTag();
                // A reused row has its cover resized to a 40 dp square, for example 120 px at
                // density 3. Fresh inflations keep the size from the layout file.
                int metric = (int) Math.round(40 * density);
                holder.coverArtView.setLayoutParams(new RelativeLayout.LayoutParams(metric, metric));
            }

            PlaylistCellHolder holder = (PlaylistCellHolder) row.getTag();

            // Theme colours, icons and listeners are applied on every bind, not only at inflation,
            // so recycled rows show the current theme.
            holder.mainFrame.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueBackgroundColor)));
            holder.removeButton.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.button_icon_delete));
            holder.removeButton.setOnClickListener(deleteClickListener);
            holder.dragButton.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.button_icon_move));
            holder.dragButton.setOnLongClickListener(dragStartListener);

            FrameLayout.LayoutParams lpDetail = (FrameLayout.LayoutParams) holder.detailFrame.getLayoutParams();
            FrameLayout.LayoutParams lpSub = (FrameLayout.LayoutParams) holder.subFrame.getLayoutParams();
            // In edit mode the delete and drag buttons show and the sub frame gets 45 dp margins
            // on both sides. Otherwise the buttons are INVISIBLE and the margins drop to 0.
            if (MainWindowController.mainWindow.queueViewController.isEditMode()) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.dragButton.setVisibility(View.VISIBLE);
                lpSub.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, MainWindowController.mainWindow.getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, MainWindowController.mainWindow.getResources().getDisplayMetrics()), 0);
            } else {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.dragButton.setVisibility(View.INVISIBLE);
                lpSub.setMargins(0, 0, 0, 0);
            }
            holder.subFrame.setLayoutParams(lpSub);

            // Show Playing Indicator instead of index
            if (playingId == id) {
                // The playing row shows its index frame with the playing icon, and the detail
                // frame moves 25 dp to the right. Other rows hide the frame and reset the margin.
                holder.indexFrame.setVisibility(View.VISIBLE);
                holder.playingIcon.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.playlist_icon_currently_playing));
                lpDetail.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, MainWindowController.mainWindow.getResources().getDisplayMetrics()), 0, 0, 0);
            } else {
                holder.indexFrame.setVisibility(View.INVISIBLE);
                lpDetail.setMargins(0, 0, 0, 0);
            }
            holder.detailFrame.setLayoutParams(lpDetail);

            holder.titleView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTitleColor)));
            // A shadow needs at least two offsets (x and y). Otherwise the shadow is cleared
            // explicitly, so a recycled row does not keep the last one.
            int[] shadowOffsets = ThemeResolver.getShadowOffsets(ColorKey.QueueViewTitleShadowColor);
            if (shadowOffsets != null && shadowOffsets.length > 1)
                holder.titleView.setShadowLayer(1, shadowOffsets[0], shadowOffsets[1], ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTitleShadowColor)));
            else
                holder.titleView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
            holder.titleView.setTypeface(MainWindowController.luminBoldTypeface);
            holder.titleView.setMaxTextSize(18.0f);

            holder.artistView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewArtistColor)));
            holder.artistView.setTypeface(MainWindowController.luminTypeface);
            holder.artistView.setMaxTextSize(15.0f);

            holder.durationView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTimeColor)));
            holder.durationView.setTypeface(MainWindowController.luminTypeface);
            holder.durationView.setMaxTextSize(15.0f);

            mediaItem = LuminController.getInstance().getPlaylistItem(id);
            // An unresolved id gets blank texts. The early return skips cover art, the position
            // update and the drag listener, so this row's holder keeps its old position on this
            // pass.
            if (mediaItem == null) {
                holder.titleView.setText("");
                holder.artistView.setText("");
                holder.durationView.setText("");

                return row;
            }

            holder.titleView.setText(mediaItem.getTitle());
            holder.titleView.resetTextSize();
            holder.artistView.setText(TextUtils.join(", ", mediaItem.getArtist()));
            holder.artistView.resetTextSize();

            holder.durationView.setText(NowPlayingFragment2.formatTime(mediaItem.getDuration()));
            holder.durationView.resetTextSize();

            // With the stored value 2 no service icon is shown. With 1 the icon goes into the
            // separate icon view. Any other value puts it as a drawable at the start of the title.
            // Both icon spots are reset first so a recycled row loses its previous icon.
            int mqaSetting = mPrefs.getInt(SettingsListAdapter.getPreferenceKey(4017), 0);
            if (mqaSetting != 2) {
                ImageView mqaIcon = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName()));
                if (mqaIcon != null) {
                    mqaIcon.setVisibility(View.INVISIBLE);
                    holder.titleView.setCompoundDrawables(null, null, null, null);
                    holder.titleView.resetTextSize();
                    int iconDrawable = 0;

                    // The URI prefix picks one of two services. A resolution string equal to that
                    // service's hi-res constant (case-insensitive) picks the hi-res icon; anything
                    // else picks the service's tab icon. Any other prefix leaves iconDrawable at 0
                    // and no icon is shown.
                    String uriString = mediaItem.getItemURI();
                    if (uriString.startsWith("tidal://")) {
                        if (mediaItem.getResolution().equalsIgnoreCase("MQA_HI_RES")) {
                            iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.MQAIcon);
                        } else {
                            iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.tab_icon_tidal);
                        }
                    } else if (uriString.startsWith("qobuz://")) {
                        if (mediaItem.getResolution().equalsIgnoreCase("QOBUZ_HI_RES")) {
                            iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.HiResIcon);
                        } else {
                            iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.tab_icon_qobuz);
                        }
                    }
                    if (iconDrawable != 0) {
                        if(mqaSetting == 1){
                            mqaIcon.setVisibility(View.VISIBLE);
                            mqaIcon.setImageResource(iconDrawable);
                        }
                        else{
                            Drawable mqa = ContextCompat.getDrawable(activity, iconDrawable);
                            // setCompoundDrawables draws using the drawable's own bounds, so the
                            // bounds must be set first. 20 dp at density 2 is 40 px.
                            int iconSize = (int)(20*density);
                            mqa.setBounds(0,0,iconSize,iconSize);  //Set bounds width & height
                            holder.titleView.setCompoundDrawables(mqa, null, null, null);
                            holder.titleView.setCompoundDrawablePadding(2);
                            holder.titleView.resetTextSize();
                        }
                    }
                }
            }

            // Saved for the shared cover art load at the end. Song rows in grouped mode never set
            // this, so only flat rows and headers load art.
            albumArtUri = mediaItem.getAlbumArt();
        } else {
            // Either header text or, for track rows, the group's header artist. It can be null for
            // ids that reloadItems did not record, and each use checks the length.
            info = itemInfo.get(String.format("%d", id));

            switch(type) {
                case 0: {
                    String title;
                    String albums = "";
                    String artists;
                    int layoutId;

                    mediaItem = LuminController.getInstance().getPlaylistItem(id);
                    // A track the controller cannot resolve is drawn with the base adapter's view,
                    // cast to TextView and left blank, with a bare CellHolder. It returns before
                    // the shared tail, which needs the removeButton and dragButton that this
                    // holder does not have.
                    if (mediaItem == null) {
                        if (convertView == null || !(convertView instanceof TextView)) {
                            row = super.getView(position, null, parent);
                            ((TextView) row).setText("");
                            CellHolder holder = new CellHolder();
                            row.setTag(holder);
                        } else {
                            ((TextView) convertView).setText("");
                            CellHolder holder = new CellHolder();
                            convertView.setTag(holder);
                            return convertView;
                        }

                        return row;
                    } else {
                        title = mediaItem.getTitle();
                    }

                    if ((info != null) && (info.length > 1))
                        albums = info[1];
                    artists = TextUtils.join(", ", mediaItem.getArtist());


                    // The artist line appears only when the track's joined artists differ
                    // (ignoring case) from the header's artist. Header "A" with track "A, B" gets
                    // the songartistcell layout. Header "A" with track "a", or with no track
                    // artists, gets plain songcell.
                    boolean artistDifferent = false;
                    if (!artists.isEmpty()) {
                        if (!artists.equalsIgnoreCase(albums))
                            artistDifferent = true;
                    }

                    if (artistDifferent) // Song cell with artist line
                    {
                        layoutId = MainWindowController.mainWindow.getResources().getIdentifier("songartistcell", "layout", MainWindowController.mainWindow.getPackageName());
                    } else // Song cell
                    {
                        layoutId = MainWindowController.mainWindow.getResources().getIdentifier("songcell", "layout", MainWindowController.mainWindow.getPackageName());
                    }

                    SongCellHolder holder;
                    // A layout switch between songcell and songartistcell counts as a different
                    // layout id, so a view inflated without an artist line is never reused for a
                    // row that needs one.
                    if (convertView == null || layoutId != ((CellHolder) convertView.getTag()).layoutId || ((CellHolder) convertView.getTag()).dirty) {
                        holder = new SongCellHolder();
                        holder.layoutId = layoutId;

                        if (artistDifferent) {
                            row = LayoutInflater.from(activity).inflate(layoutId, parent, false);
                            holder.artistView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_song_artist", "id", MainWindowController.mainWindow.getPackageName()));
                        } else {
                            row = LayoutInflater.from(activity).inflate(layoutId, parent, false);
                            holder.artistView = null;
                        }

                        holder.removeButton = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_remove", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.dragButton = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_drag", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.mainFrame = (FrameLayout) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_main_frame", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.subFrame = (FrameLayout) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_sub_frame", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.indexFrame = (FrameLayout) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_index_frame", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.titleView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_song_title", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.durationView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_duration", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.trackView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_track", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.dividerView = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_group_divider", "id", MainWindowController.mainWindow.getPackageName()));

                        row.setTag(holder);
                    } else {
                        holder = (SongCellHolder) convertView.getTag();
                    }

                    // The in-group divider shows only when the next row is another track. In rows
                    // H, 1, 2, H, 3, track 1 shows it, while 2 and 3 do not.
                    boolean showDivider = false;
                    if ((position + 1 < getCount()) && (getItemViewType(position + 1) == 0)) {
                        showDivider = true;
                    }
                    if (showDivider) {

                        // setBackground exists from API 16. Older versions fall back to
                        // setBackgroundDrawable with the same themed divider.
                        if (Build.VERSION.SDK_INT >= 16) {
                            holder.dividerView.setBackground(
                                    ContextCompat.getDrawable(activity, ThemeResolver.getIconResourceId(IconDrawableKey.playlist_divider_in_group))
                            );
                        } else {
                            holder.dividerView.setBackgroundDrawable(
                                    ContextCompat.getDrawable(activity, ThemeResolver.getIconResourceId(IconDrawableKey.playlist_divider_in_group))
                            );
                        }
                        holder.dividerView.setVisibility(View.VISIBLE);
                    } else {
                        holder.dividerView.setVisibility(View.INVISIBLE);
                    }

                    holder.mainFrame.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueBackgroundColor)));
                    holder.indexFrame.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueGroupColor)));

                    int titleColor = ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTitleColor));
                    holder.titleView.setTextColor(titleColor);
                    int[] shadowOffsets = ThemeResolver.getShadowOffsets(ColorKey.QueueViewTitleShadowColor);
                    if (shadowOffsets != null && shadowOffsets.length > 1)
                        holder.titleView.setShadowLayer(1, shadowOffsets[0], shadowOffsets[1], ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTitleShadowColor)));
                    else
                        holder.titleView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
                    holder.titleView.setTypeface(MainWindowController.luminBoldTypeface);
                    holder.titleView.setMaxTextSize(17.0f);
                    holder.titleView.setText(title);

                    if (artistDifferent) {
                        holder.artistView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewArtistColor)));
                        holder.artistView.setTypeface(MainWindowController.luminTypeface);
                        holder.artistView.setMaxTextSize(15.0f);
                        holder.artistView.setText(artists);
                    }

                    holder.durationView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewTimeColor)));
                    holder.durationView.setTypeface(MainWindowController.luminTypeface);
                    holder.durationView.setMaxTextSize(15.0f);
                    holder.durationView.setText(NowPlayingFragment2.formatTime(mediaItem.getDuration()));
                    holder.durationView.resetTextSize();

                    // Show Playing Indicator instead of index
                    ImageView playIcon = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_playing", "id", MainWindowController.mainWindow.getPackageName()));
                    // The playing icon is looked up on each bind rather than kept in the holder.
                    // It replaces the track label for the row whose id equals playingId.
                    if (playingId == id) {
                        holder.trackView.setVisibility(View.INVISIBLE);
                        playIcon.setVisibility(View.VISIBLE);
                        playIcon.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.playlist_icon_currently_playing));
                    } else {
                        holder.trackView.setVisibility(View.VISIBLE);
                        playIcon.setVisibility(View.INVISIBLE);

                        // By default the label is the row's base-adapter item followed by a dot.
                        // When this preference is 1, the media object's track number is used
                        // instead, so track 7 shows "7." with US formatting.
                        int trackNumbering = mPrefs.getInt(SettingsListAdapter.getPreferenceKey(4010), 0);
                        String indexStr = getItem(position) + ".";
                        if (trackNumbering == 1) {
                            indexStr = String.format(Locale.US, "%d.", mediaItem.getTrack());
                        }
                        holder.trackView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewIndexColor)));
                        holder.trackView.setTypeface(MainWindowController.luminTypeface);
                        holder.trackView.setMaxTextSize(16.0f);
                        holder.trackView.setText(indexStr);
                        holder.trackView.resetTextSize();
                    }

                    break;
                }

                case 2: {
                    // Header rows use albumcell. A reused header gets its cover reset to 43 dp
                    // wide with wrap-content height; fresh inflations keep the layout's size.
                    int layoutId = MainWindowController.mainWindow.getResources().getIdentifier("albumcell", "layout", MainWindowController.mainWindow.getPackageName());

                    if (convertView == null || layoutId != ((CellHolder) convertView.getTag()).layoutId || ((CellHolder) convertView.getTag()).dirty) {
                        row = LayoutInflater.from(activity).inflate(layoutId, parent, false);
                        CellHolder holder = new CellHolder();
                        holder.layoutId = layoutId;

                        holder.removeButton = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_remove", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.dragButton = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_drag", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.mainFrame = (FrameLayout) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_main_frame", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.subFrame = (FrameLayout) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_sub_frame", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.titleView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_album_title", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.artistView = (AutoResizeTextView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_album_artist", "id", MainWindowController.mainWindow.getPackageName()));
                        holder.coverArtView = (RecyclingImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_cover_art", "id", MainWindowController.mainWindow.getPackageName()));

                        row.setTag(holder);
                    } else {
                        CellHolder holder = (CellHolder) convertView.getTag();
                        int metric = (int) Math.round(43 * density);
                        holder.coverArtView.setLayoutParams(new RelativeLayout.LayoutParams(metric, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    CellHolder holder3 = (CellHolder) row.getTag();

                    holder3.mainFrame.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueGroupColor)));
                    holder3.titleView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewAlbumTitleColor)));
                    int[] shadowOffsets = ThemeResolver.getShadowOffsets(ColorKey.QueueViewAlbumTitleShadowColor);
                    if (shadowOffsets != null && shadowOffsets.length > 1)
                        holder3.titleView.setShadowLayer(1, shadowOffsets[0], shadowOffsets[1], ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewAlbumTitleShadowColor)));
                    else
                        holder3.titleView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
                    holder3.titleView.setTypeface(MainWindowController.luminBoldTypeface);
                    holder3.titleView.setMaxTextSize(17.0f);

                    holder3.artistView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ColorKey.QueueViewAlbumArtistColor)));
                    holder3.artistView.setTypeface(MainWindowController.luminTypeface);
                    holder3.artistView.setMaxTextSize(15.0f);
                    // The header text comes from the itemInfo entry written by reloadItems.
                    // Without an entry both lines are blanked so a recycled row shows no stale
                    // text.
                    if (info != null && info.length > 1) {
                        holder3.titleView.setText(info[0]);
                        holder3.titleView.resetTextSize();

                        holder3.artistView.setText(info[1]);
                        holder3.artistView.resetTextSize();
                    } else {
                        holder3.titleView.setText("");
                        holder3.artistView.setText("");
                    }

                    // The header's id is also the first track's id, so this media object supplies
                    // the group's cover art and starts the icon scan.
                    mediaItem = LuminController.getInstance().getPlaylistItem(id);
                    if (mediaItem != null) {
                        albumArtUri = mediaItem.getAlbumArt();

                        int mqaSetting = mPrefs.getInt(SettingsListAdapter.getPreferenceKey(4017), 0);
                        if (mqaSetting != 2) {
                            ImageView mqaIcon = (ImageView) row.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName()));
                            // Without an icon view, break leaves the switch, skipping the scan but
                            // still running the shared tail.
                            if (mqaIcon == null) break;
                            mqaIcon.setVisibility(View.INVISIBLE);
                            holder3.titleView.setCompoundDrawables(null, null, null, null);
                            holder3.titleView.resetTextSize();

                            // The scan walks the group from the first track. The first service
                            // icon found is shown, later tracks replace it only with a hi-res
                            // icon, and the loop stops at the first hi-res track. A track with
                            // neither prefix ends the scan. Example: [standard, hi-res] shows the
                            // standard icon, then swaps to hi-res and stops.
                            Boolean showHiResAtStart = Boolean.FALSE;
                            int offset = position;
                            // Scan the group's tracks until a hi-res one is found
                            while (null != mediaItem) {
                                String uriString = mediaItem.getItemURI();
                                int iconDrawable = 0;
                                Boolean isHiRes = Boolean.FALSE;
                                if (uriString.startsWith("tidal://")) {
                                    if (mediaItem.getResolution().equalsIgnoreCase("MQA_HI_RES")) {
                                        iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.MQAIcon);
                                        isHiRes = Boolean.TRUE;
                                    } else {
                                        iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.tab_icon_tidal);
                                    }
                                } else if (uriString.startsWith("qobuz://")) {
                                    if (mediaItem.getResolution().equalsIgnoreCase("QOBUZ_HI_RES")) {
                                        iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.HiResIcon);
                                        isHiRes = Boolean.TRUE;
                                    } else {
                                        iconDrawable = ThemeResolver.getIconResourceId(IconDrawableKey.tab_icon_qobuz);
                                    }
                                } else {
                                    break;
                                }

                                if (0 != iconDrawable) {
                                    if (!showHiResAtStart || isHiRes) {
                                        if(mqaSetting == 1){
                                            mqaIcon.setVisibility(View.VISIBLE);
                                            mqaIcon.setImageResource(iconDrawable);
                                        }
                                        else{
                                            Drawable mqa = ContextCompat.getDrawable(activity, iconDrawable);
                                            int iconSize = (int)(20*density);
                                            mqa.setBounds(0,0,iconSize,iconSize);  //Set bounds width & height
                                            holder3.titleView.setCompoundDrawables(mqa, null, null, null);
                                            holder3.titleView.setCompoundDrawablePadding(2);
                                            holder3.titleView.resetTextSize();
                                        }
                                        showHiResAtStart = Boolean.TRUE;

                                        if (isHiRes)
                                            break;
                                    }
                                }

                                // Stops at the next type 2 row, which is the start of the next
                                // group; otherwise it loads the media object of the next track
                                // row.
                                offset++;
                                if (getItemViewType(offset) == 2) {
                                    break;
                                }
                                mediaItem = LuminController.getInstance().getPlaylistItem((int)getItemId(offset));
                            }
                        }
                    }

                    break;
                }

                // Other row types use the base adapter's view with an empty holder, and the shared
                // tail below then runs on it.
                default: {
                    row = super.getView(position, convertView, parent);
                    row.setTag(new CellHolder());
                    break;
                }
            }

            // The shared tail for grouped mode wires the delete and drag buttons and the edit-mode
            // margins on each bind.
            CellHolder holder = (CellHolder)row.getTag();
        
            holder.removeButton.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.button_icon_delete));
            holder.removeButton.setOnClickListener(deleteClickListener);

            holder.dragButton.setImageResource(ThemeResolver.getIconResourceId(IconDrawableKey.button_icon_move));
            holder.dragButton.setOnLongClickListener(dragStartListener);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)holder.subFrame.getLayoutParams();
            
            if (MainWindowController.mainWindow.queueViewController.isEditMode()) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.dragButton.setVisibility(View.VISIBLE);
                // Track rows get 45 dp on both sides in edit mode. Album header rows keep the 45
                // dp left margin but get 0 on the right.
                int subframe_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, MainWindowController.mainWindow.getResources().getDisplayMetrics());
                int albumCellLayoutId = MainWindowController.mainWindow.getResources().getIdentifier("albumcell", "layout", MainWindowController.mainWindow.getPackageName());
                if (albumCellLayoutId == holder.layoutId)
                    subframe_margin = 0;
                lp.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, MainWindowController.mainWindow.getResources().getDisplayMetrics()), 0, subframe_margin, 0);
            } else {
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.dragButton.setVisibility(View.INVISIBLE);
                lp.setMargins(0, 0, 0, 0);
            }
            holder.subFrame.setLayoutParams(lp);
        }

        // coverArtView is set only in playlistcell and albumcell holders, so grouped track rows
        // skip this block. Empty or missing art URIs skip it too.
        RecyclingImageView coverImage = ((CellHolder) row.getTag()).coverArtView;
        if (albumArtUri != null && !albumArtUri.isEmpty() && coverImage != null) {
            Bitmap bitmap = null;

            String thumbCachePath = MainWindowController.cacheParams.diskCacheDir.toString() + File.separator;
            String imageCacheDir = thumbCachePath + "Image_Cache" + File.separator;

            // The first lookup uses the Image_Cache folder under the disk cache, named by
            // FileUtils.getCacheFileName of the art URI. A missing or undecodable file leaves
            // bitmap null.
            String thumbFileName = imageCacheDir + FileUtils.getCacheFileName(albumArtUri);
            File attachmentFile = new File(thumbFileName);
            if (attachmentFile.exists()) {
                bitmap = BitmapFactory.decodeFile(thumbFileName);
            }

            if (bitmap == null) {
                // The second lookup uses a per-server AlbumArt folder, named after
                // UPnP_Manager.CurrentServerData, under the same disk cache root.
                String serverName = UPnP_Manager.CurrentServerData;
                thumbCachePath = MainWindowController.cacheParams.diskCacheDir.toString() + File.separator;
                imageCacheDir = thumbCachePath + serverName + File.separator + "AlbumArt" + File.separator;

                thumbFileName = imageCacheDir + FileUtils.getCacheFileName(albumArtUri);
                attachmentFile = new File(thumbFileName);
                if (attachmentFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(thumbFileName);
                }
            }

            URL resURL = null;
            try {
                if (coverImage != null) {
                    // When this preference is 1, the cover has no background or padding. Otherwise
                    // the dropshadow drawable is applied with 5 dp padding on the right and
                    // bottom, for example 10 px at density 2.
                    if (mPrefs.getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1) {
                        coverImage.setBackgroundResource(0);
                        coverImage.setPadding(0, 0, 0, 0);
                    } else {
                        int greyBorderInDp = (int) (5 * density);
                        coverImage.setBackgroundResource(MainWindowController.mainWindow.getResources().getIdentifier("dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
                        coverImage.setPadding(0, 0, greyBorderInDp, greyBorderInDp);
                    }
                }
                // A URI that does not parse as a URL is only logged, and no image request is made.
                // The background and padding set above stay in place.
                resURL = new URL(albumArtUri);
                ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
                // A cached bitmap found on disk serves as the placeholder while the fetcher loads
                // the URL into the cover view. Otherwise the blank cover icon is used.
                if (bitmap != null) {
                    mImageFetcher.setLoadingBitmap(bitmap);
                } else {
                    mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(IconDrawableKey.cover_art_blank_40x40));
                }

                mImageFetcher.loadImage(resURL, coverImage);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        ((CellHolder) row.getTag()).position = position;
    	// The drag listener is attached to every fully bound row so any row can be a drop target.
    	// VISIBLE undoes the GONE that dragStartListener applied if this view was the dragged row.
    	row.setOnDragListener(dragListener);
    	row.setVisibility(View.VISIBLE);
    	return row;
    }
}
