/*
 * Shows the playback queue as a list, with buttons to edit the queue, clear it, load or save a
 * playlist, and jump to the playing track. Queue contents reach the list through QueueAdapter.
 * loadQueue reloads that adapter on a worker thread, then switches to the UI thread to refresh the
 * button row, the now-playing highlight and the position counter. Controller commands such as play
 * and clear run on short-lived threads so the UI thread does not wait on them. The touch position
 * is kept from each press so the long-press popup can open near the finger. Edit mode turns off
 * row taps, long presses and jumping to the playing track.
 */
package app.queue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import app.browse.ItemPopupDialog;
import app.image.Logger;
import app.nowplaying.NowPlayingFragment2;
import app.resources.StringResources;
import app.settings.SettingsListAdapter;
import app.theme.ActionCallback;
import app.theme.ThemeResolver;
import app.theme.UiThreadRunner;

import streamplayer.controller.MainWindowController;

public class QueueFragment extends ListFragment implements View.OnTouchListener {

    /**
     * Index of the playing track as last read from the controller, or -1 for none.
     * updateNowPlaying compares against it so rows are redrawn only when the track changes, and it
     * sets the number shown in the position counter.
     */
    private int playingIndex = -1;
    /**
     * Coordinates of the most recent ACTION_DOWN on the list, taken from the list's own touch
     * listener. The long-press popup is placed from them.
     */
    private float touchX;
    private float touchY;
    private boolean listEnabled = true;
    private boolean editMode = false;

    /**
     * Non-null only while a queue reload thread is running. It is read and cleared under this
     * fragment's monitor, so at most one loader runs at a time.
     */
    private Thread loadThread = null;
    public SavePlaylistDialog loadSaveDialog = null;
    public ItemPopupDialog itemPopUp = null;

    /**
     * State for the optional double-tap-to-play mode. It holds the time of the first tap and its
     * row, and 0 and -1 mean no tap is waiting for a second one.
     */
    private long lastClickTime = 0;
    private int pendingPosition = -1;

    public final String logTag = QueueFragment.class.getName();

    /**
     * Set when a visible reload is asked for while a loader is already running. The running loader
     * consumes it and reloads once more, so the request is not lost.
     */
    private boolean refreshPending = false;

    /**
     * Long press opens the item popup, but not in edit mode. The popup's row comes from the
     * CellHolder tag, and that row's item id is used as the playlist index. In edit mode, returning
     * false leaves the long press unconsumed.
     */
    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The fragment manager is read before the edit-mode check. If the fragment is detached
            // it is null, and the popup is then built but not shown.
            FragmentManager fm = getFragmentManager();
            if(editMode)
                return false;
            // The popup opens 180 dp below the touch point. For example, on a density-2.0 screen a
            // press at y=300 px places it at y=660 px. Each new ACTION_DOWN resets touchY, so the
            // offset does not pile up across presses.
            float scrn_den = getResources().getDisplayMetrics().density;
            touchY += 180 *scrn_den;
            itemPopUp = new ItemPopupDialog(touchX, touchY);

            if(getListAdapter() instanceof QueueAdapter) {
                // The row index comes from the cell's holder rather than from the callback's
                // position argument. The adapter's item id for that row then serves as the
                // controller's playlist index.
                int holderPosition = ((QueueAdapter.CellHolder) view.getTag()).position;
                long positionId = ((QueueAdapter) getListAdapter()).getItemId(holderPosition);
                MediaObject item = LuminController.getInstance().getPlaylistItem((int) positionId);
                itemPopUp.setMediaObject(item, 6);
            }
            if(fm != null) {
                itemPopUp.show(fm, "BrowseItemPopUp");
            }
            return true;
        }
    };

    public void reloadQueue() {
        loadQueue(true);
    }

    public boolean isEditMode(){
        return editMode;
    }

    public void reloadQueueSilently() {loadQueue(false);}


    /**
     * A silent request (showLoading false) made while a loader runs is dropped. A visible request
     * instead sets refreshPending, so the running thread reloads again later.
     */
    public synchronized void loadQueue(final boolean showLoading) {
        if (loadThread != null) {
            if(showLoading) {
                refreshPending = true;
            }
            return;
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                QueueAdapter adapter = (QueueAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.reloadItems(showLoading);
                }
                // A visible request that came in during a silent reload gets one more reload, this
                // time with loading shown. If the first pass was already visible, the flag is
                // simply cleared.
                boolean pending;
                synchronized (QueueFragment.this) {
                    pending = refreshPending;
                    refreshPending = false;
                }
                if (pending) {
                    if(!showLoading && adapter != null) {
                        adapter.reloadItems(true);
                    }
                }
                // The UI-thread work must finish before loadThread is cleared, so a follow-up
                // loader cannot start while these view updates are still running.
                new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        // The button row and the now-playing panel are refreshed only outside edit
                        // mode. An empty queue resets playingIndex to -1, so the counter shows 0.
                        if (!editMode) {
                            if(((QueueAdapter) getListAdapter()).getItemCount() == 0) {
                                playingIndex = -1;
                            }
                            NowPlayingFragment2 nowPlayingFragment = MainWindowController.mainWindow.nowPlayingViewController;
                            if (nowPlayingFragment != null) {
                                nowPlayingFragment.updateVisibility();
                            }
                            updateButtonVisibility();
                        }
                        updateNowPlaying();
                        updateNowPlayingText();
                    }
                }).runOnUiThreadAndWait();
                // A visible request that came in during the UI phase is still pending here. It
                // starts a fresh loader through loadQueue, which works because loadThread has just
                // been set back to null.
                boolean rerun;
                synchronized (QueueFragment.this) {
                    loadThread = null;
                    rerun = refreshPending;
                    refreshPending = false;
                }
                if (rerun) {
                    loadQueue(true);
                }
            }
        });
        loadThread.start();
    }

    public void updateNowPlaying() {
        // Nothing happens unless the controller's index differs from playingIndex. In that case
        // the adapter gets the current song id so it can mark the playing row, and the visible
        // rows are redrawn.
        int cur = LuminController.getInstance().getCurrentSongIndex();
        if (cur != playingIndex) {
            playingIndex = cur;
            if (getListAdapter() instanceof QueueAdapter) {
                ((QueueAdapter) getListAdapter()).setPlayingId(LuminController.getInstance().getCurrentSongId());
            }
            updateNowPlayingText();

            // ListFragment.getListView throws IllegalStateException when the content view does not
            // exist yet. The change is then only logged, and playingIndex keeps the new value.
            try {
                getListView().invalidateViews();
            }catch (IllegalStateException e){
                Logger.error(logTag, e.toString());
            }


        }
    }

    public void updateNowPlayingText() {
        View v = getView();
        if (null == v) return;
        if (getListAdapter() instanceof QueueAdapter) {
            int count = ((QueueAdapter) getListAdapter()).getItemCount();
            // The 0-based index is shown 1-based. For example, playingIndex 4 with 12 items shows
            // "5/12", and -1 shows "0/12". An index past the end is shown as 0, so index 12 with
            // 12 items gives "0/12".
            int pos = playingIndex + 1;
            if (pos > count) pos = 0;
            Button nowPlayingButton = (Button) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_now_playing", "id", MainWindowController.mainWindow.getPackageName()));

            String count_s = "/" + count;
            String pos_s = "" + pos;
            Spannable sb = new SpannableString(pos_s + count_s);
            Resources r = MainWindowController.mainWindow.getResources();
            // Only the position digits get a 20 dp absolute size. The "/count" part keeps the
            // button's own text size, which applyTheme sets to 15.
            int fontSize_int = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
            AbsoluteSizeSpan ss1 = new AbsoluteSizeSpan(fontSize_int);
            sb.setSpan(ss1, 0, pos_s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nowPlayingButton.setText(sb);
        }
    }

    public void clearQueue() {
        // The controller call runs on its own thread, so the UI thread does not block. The list is
        // not reloaded here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LuminController.getInstance().removeAllMusics();
            }
        }).start();
    }

    public void playItem(final long itemId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The controller seeks by the adapter's item id, passed as a decimal string.
                LuminController.getInstance().seekId(Long.toString(itemId));
            }
        }).start();
    }

    public void scrollToNowPlaying() {
        if (editMode) return;
        if (getListAdapter() instanceof QueueAdapter) {
            int pos = ((QueueAdapter) getListAdapter()).getPlayingPosition();
            // getPlayingPosition returns a negative value when no row is playing, and the list is
            // then left where it is.
            if (pos > -1) {
                getListView().setSelection(pos);
            }
        }

    }

    public void showLoadSaveDialog() {
        // While the field holds a dialog, further calls do nothing. DialogFragment.show adds the
        // dialog itself, separately from the transaction begun here.
        if (loadSaveDialog == null) {
            FragmentManager fm = this.getFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                loadSaveDialog = new SavePlaylistDialog();
                loadSaveDialog.show(fm, "loadSavePopUp");
                ft.commit();
            }
        }
    }

    public void updateButtonVisibility() {
        View v = getView();
        if (null == v) return;
        // Each of the four buttons is hidden first, and then only the ones the current state
        // allows are shown again. With no renderer selected, all four stay hidden.
        View loadSaveButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_load_save", "id", MainWindowController.mainWindow.getPackageName()));
        loadSaveButton.setVisibility(View.GONE);
        View nowPlayingButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_now_playing", "id", MainWindowController.mainWindow.getPackageName()));
        nowPlayingButton.setVisibility(View.GONE);
        View editButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_edit", "id", MainWindowController.mainWindow.getPackageName()));
        editButton.setVisibility(View.GONE);
        View clearButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_clear", "id", MainWindowController.mainWindow.getPackageName()));
        clearButton.setVisibility(View.GONE);

        if (LuminController.getInstance().isRendererSelected()) {
            if (getListAdapter() instanceof QueueAdapter) {
                int count = ((QueueAdapter) getListAdapter()).getItemCount();
                // If the count is zero, the adapter gets one reload() on this thread and the count
                // is read again before the queue is treated as empty.
                if (count == 0) {
                    ((QueueAdapter) getListAdapter()).reload();
                    count = ((QueueAdapter) getListAdapter()).getItemCount();
                }
                // With an empty queue, only the load/save button is offered and the now-playing
                // controller is asked to update its source. With a non-empty queue, all four
                // buttons are shown.
                if (count == 0) {
                    MainWindowController.mainWindow.nowPlayingViewController.updateSource();
                    loadSaveButton.setVisibility(View.VISIBLE);
                } else {
                    nowPlayingButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    loadSaveButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void toggleEditMode() {
        View v = getView();
        if (null == v) return;

        final ImageButton clearButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_clear", "id", MainWindowController.mainWindow.getPackageName()));
        final ImageButton loadSaveButton = v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_load_save", "id", MainWindowController.mainWindow.getPackageName()));
        final ListView list = getListView();
        editMode = !(editMode);
        // Only rows currently attached to the ListView are changed here. Cells without a
        // CellHolder tag, or without the sub-frame, remove or drag views, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View listCell = list.getChildAt(i);
            if (!(listCell.getTag() instanceof QueueAdapter.CellHolder)) continue;
            QueueAdapter.CellHolder cellHolder = (QueueAdapter.CellHolder) listCell.getTag();
            if (cellHolder.subFrame == null || cellHolder.removeButton == null || cellHolder.dragButton == null)
                continue;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cellHolder.subFrame.getLayoutParams();
            if (editMode) {
                cellHolder.removeButton.setVisibility(View.VISIBLE);
                cellHolder.dragButton.setVisibility(View.VISIBLE);
                Resources r = MainWindowController.mainWindow.getResources();
                // In edit mode the row content is inset by 45 dp on the left for the extra
                // controls. It is also inset by 45 dp on the right unless the cell uses the
                // albumcell layout. On a density-2.0 screen that is 90 px.
                int fontSize_int = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
                int rightMargin = 0;
                if (MainWindowController.mainWindow.getResources().getIdentifier("albumcell", "layout", MainWindowController.mainWindow.getPackageName()) != cellHolder.layoutId ) {
                    rightMargin = fontSize_int;
                }
                params.setMargins(fontSize_int, 0, rightMargin, 0);
            }
            else {
                cellHolder.removeButton.setVisibility(View.INVISIBLE);
                cellHolder.dragButton.setVisibility(View.INVISIBLE);
                params.setMargins(0, 0, 0, 0);
            }
            cellHolder.subFrame.setLayoutParams(params);
        }

        // These two buttons are set from edit mode alone. Leaving edit mode therefore makes them
        // visible whatever updateButtonVisibility last decided.
        if(editMode) {
            clearButton.setVisibility(View.INVISIBLE);
            loadSaveButton.setVisibility(View.INVISIBLE);
        }
        else {
            clearButton.setVisibility(View.VISIBLE);
            loadSaveButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, and every view id below, is looked up by resource name through getIdentifier
        // instead of through compile-time R constants.
        View v = inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("queue_view", "layout", MainWindowController.mainWindow.getPackageName()), container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here. The fragment lifecycle calls this after onViewCreated, so
        // the applyTheme call made from onViewCreated runs before this adapter exists.
        QueueAdapter adapter = new QueueAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the list to rebind its rows on each resume. The queue itself is not reloaded.
        if (getListAdapter() instanceof QueueAdapter) {
            ((QueueAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final ListView list = getListView();
        list.setDividerHeight(0);
        // Only ACTION_DOWN coordinates are recorded. Returning false lets the ListView still
        // scroll and dispatch clicks and long presses.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    }
                }
                return false;
            }
        });

        list.setOnItemLongClickListener(itemLongClickListener);
        applyTheme();

        final ImageButton editButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_edit", "id", MainWindowController.mainWindow.getPackageName()));
        final ImageButton clearButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_clear", "id", MainWindowController.mainWindow.getPackageName()));
        final ImageButton loadSaveButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_load_save", "id", MainWindowController.mainWindow.getPackageName()));

        // The fragment's own onTouch darkens these buttons while they are pressed. Their click
        // listeners below still fire, because onTouch returns false.
        editButton.setOnTouchListener(this);
        clearButton.setOnTouchListener(this);
        loadSaveButton.setOnTouchListener(this);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preference 4004 defaults to 1, which means asking for confirmation before
                // clearing. Any other value clears at once.
                SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
                if (prefs.getInt(SettingsListAdapter.getPreferenceKey(4004), 1) == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);

                    builder.setMessage(StringResources.clear_playlist_q);
                    builder.setCancelable(true);
                    builder.setNegativeButton(StringResources.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            clearQueue();
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    clearQueue();
                }
            }
        });
        loadSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadSaveDialog();
            }
        });

        Button nowPlayingButton = (Button) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_now_playing", "id", MainWindowController.mainWindow.getPackageName()));
        nowPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToNowPlaying();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        final int action = motion.getAction();
        // Only Button and ImageButton backgrounds are tinted. ACTION_DOWN applies the filter
        // colour, and up, cancel or outside replaces it with a zero-alpha colour. Returning false
        // leaves click handling to the view.
        if (view instanceof ImageButton || view instanceof Button) {
            if (action == MotionEvent.ACTION_DOWN) {
                view.getBackground().setColorFilter(0xAA000000, PorterDuff.Mode.OVERLAY);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                view.getBackground().setColorFilter(0x00FFFFFF, PorterDuff.Mode.OVERLAY);
            }
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, final long id) {
        // Taps are ignored in edit mode. When preference 4003 is anything but 1, a single tap
        // plays the row's item id at once.
        if (editMode) return;

        super.onListItemClick(l, v, position, id);
        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        if (prefs.getInt(SettingsListAdapter.getPreferenceKey(4003), 0) != 1) {
            playItem(id);
        } else {
            // Play only on a second tap of the same row within 200 ms
            synchronized (this) {
                long currentTime = SystemClock.elapsedRealtime();
                // Example: a tap on row 3 at t=1000 ms waits. A second tap on row 3 at t=1150 ms
                // plays it, because 150 < 200. A second tap on row 5 at t=1100 ms restarts the
                // clock but clears the waiting row, so the next tap cannot play until the state is
                // reset.
                if (lastClickTime == 0) {
                    lastClickTime = currentTime;
                    pendingPosition = position;
                } else {
                    long elapsed = currentTime - lastClickTime;
                    if (elapsed < 200 && pendingPosition == position) {
                        playItem(id);
                        lastClickTime = 0;
                        pendingPosition = -1;
                        return;
                    }
                    lastClickTime = currentTime;
                    pendingPosition = -1;
                }
                // The delayed task resets the state only if no later tap has moved lastClickTime.
                // A first tap with no second tap therefore expires 200 ms after it was recorded.
                final long tapTime = lastClickTime;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lastClickTime == tapTime) {
                            lastClickTime = 0;
                            pendingPosition = -1;
                        }
                    }
                }, 200);
            }
        }
    }

    public void applyTheme() {
        View v = getView();
        FragmentActivity parent = getActivity();
        // Theming needs both the fragment view and its activity, and it does nothing if either is
        // missing. It can be called again to restyle an existing view.
        if (null == v || null == parent) return;

        // Queue Main view
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_main_view", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueBackgroundColor)));

        // Queue top buttons view
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_button_group", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_playlist_nav));

        // Queue divider view
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_Border", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.DividerColor));

        final ImageButton editButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_edit", "id", MainWindowController.mainWindow.getPackageName()));
        final ImageButton clearButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_clear", "id", MainWindowController.mainWindow.getPackageName()));
        final ImageButton loadSaveButton = (ImageButton) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_load_save", "id", MainWindowController.mainWindow.getPackageName()));
        final Button nowPlayingButton = (Button) v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_now_playing", "id", MainWindowController.mainWindow.getPackageName()));

        // Queue top view buttons
        editButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        editButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_edit));
        clearButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        clearButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_clear));
        loadSaveButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        loadSaveButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_load));

        nowPlayingButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        nowPlayingButton.setTypeface(MainWindowController.luminTypeface);
        nowPlayingButton.setTextColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueViewJumpToFontColor)));
        nowPlayingButton.setShadowLayer(20, 0, 0, 0xff444444);
        nowPlayingButton.setTextSize(15f);

        Resources r = MainWindowController.mainWindow.getResources();
        // Spacing is built from one dp in pixels. For example, at density 3.0 the icon gap and the
        // vertical padding are 6 px and the horizontal padding is 15 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        Drawable mNowPlayingIcon = ContextCompat.getDrawable(this.getContext(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_currently_playing));
        if (mNowPlayingIcon != null) {
            // show the now playing icon at its intrinsic size
            int h = mNowPlayingIcon.getIntrinsicHeight();
            int w = mNowPlayingIcon.getIntrinsicWidth();
            // A drawable given to setCompoundDrawables is drawn only inside its bounds, so they
            // are set to the intrinsic size first.
            mNowPlayingIcon.setBounds(0, 0, w, h);
            nowPlayingButton.setCompoundDrawables(mNowPlayingIcon, null, null, null);
        }
        nowPlayingButton.setCompoundDrawablePadding((int) (px * 2));
        int padding = (int) (5 * px);
        nowPlayingButton.setPadding(padding, (int) (px * 2), padding, (int) (px * 2));


        // Queue top shadow bar
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_top_shadow", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_playlist_shadow));

        // Queue top lighter color border view
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_top_view", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueTopBorderColor)));

        // Queue bottom border view
        v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("queue_view_bottom_view", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueBottomBorderColor)));

        // Queue list items divider
        SharedPreferences prefs = parent.getSharedPreferences("DeviceSettingTag", 0);
        // Preference 4009 set to 1 turns on 2 px themed dividers between rows. Otherwise the
        // divider height is 0, as it is in onViewCreated.
        if (prefs.getInt(SettingsListAdapter.getPreferenceKey(4009), 0) == 1) {
            getListView().setDividerHeight(2);
            getListView().setDivider(ContextCompat.getDrawable(this.getContext(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.playlist_divider)));
        } else {
            getListView().setDividerHeight(0);
        }

        // Re-set the adapter so list cells pick up the theme, keeping the scroll position
        QueueAdapter adapter = (QueueAdapter) getListAdapter();
        // Setting the adapter again rebuilds every row in the current theme. The list state saved
        // first is then restored, so the scroll position is kept.
        Parcelable listState = getListView().onSaveInstanceState();
        getListView().setBackgroundColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueBackgroundColor)));
        setListAdapter(adapter);
        getListView().onRestoreInstanceState(listState);

        // An open item popup is restyled as well, so it matches the new theme.
        if (itemPopUp != null) {
            itemPopUp.applyButtonStyles();
        }
    }

}
