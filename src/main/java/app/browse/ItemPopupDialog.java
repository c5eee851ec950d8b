/*
 * Shows a small dialog placed at a screen point for one browse item: a library album or track, a
 * radio channel, a TidalProvider item or a QobuzService item. It offers a cover image, a list of
 * the item's rows and four queue buttons. A caller builds it with a position and calls one setter
 * (setSelection, setSelectedId, setMediaObject, setTrackList, showTrackList, setSource or
 * setPlaylistItem) to choose the mode and the item before the view is created. onViewCreated then
 * starts a private handler thread, styles the buttons, and fills the list and loads the cover for
 * that mode. Button taps post addToQueue to that thread, which builds an array of DIDL strings for
 * the mode and hands it to LuminController through the browse controller's handler.
 */
package app.browse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import app.settings.SettingsListAdapter;
import app.theme.ThemeResolver;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Implements the adapter's ItemActionListener, so actions on the list rows reach onListAction and
 * onOpenUrl; every layout and view id is looked up by name through getIdentifier.
 */
@SuppressLint("ResourceType")
public class ItemPopupDialog extends DialogFragment implements BrowseItemAdapter.ItemActionListener {

    ListView listView;
    /**
     * In album and track modes this is a library object id; in radio mode it is a decimal row
     * index into the radio channel table, read with Integer.parseInt.
     */
    String selectedId = null;
    MediaObject mediaObject;
    ArrayList<String> trackIds;
    String albumArtUrl;
    /**
     * A '|'-separated list of library ids, read only in track mode; it must be non-null there,
     * because addToQueue splits it without a check.
     */
    String selectedIds = null;
    /**
     * Set only by enableMultiSelect; in track mode it makes loadAlbumArt mark the first id of
     * selectedIds as selected in the adapter.
     */
    boolean multiSelect = false;

    /**
     * Stays 0 until a setter runs; 0 matches no mode constant, so loadAlbumArt takes its default
     * branch and addToQueue leaves the DIDL array null and sends nothing.
     */
    private int mode = 0;

    // Content modes of the popup
    private static final int albummode = 1;
    private static final int trackmode = 2;
    private static final int radiomode = 3;
    private static final int albumnextmode = 4;
    private static final int tracknextmode = 5;
    private static final int albumtrackmode = 6;
    private static final int albumnexttrackmode = 7;
    /**
     * Modes 8 and 9 read sourceItem and position, 10 and 11 read playlistItem, and the others read
     * selectedId, selectedIds, mediaObject or trackIds.
     */
    private static final int tidalnextmode = 8;
    private static final int favorites_mode = 9;
    private static final int qobuznextmode = 10;
    private static final int qobuztrackmode = 11;

    private ImageButton playNowButton;
    private ImageButton playNextButton;
    private ImageButton playLaterButton;
    private ImageButton playReplaceButton;
    private RecyclingImageView coverArtView = null;
    private Dialog dialog;
    /**
     * These are window offsets in pixels from the top-start corner, rounded in onCreateView; both
     * are 0 when the no-argument constructor is used.
     */
    private float posX;
    private float posY;
    /**
     * Created in onViewCreated and quit in onDestroyView; the queue work posted by the buttons
     * runs on its looper rather than on the UI thread.
     */
    private HandlerThread handlerThread;
    /**
     * Null until startPlaybackThread runs from onViewCreated.
     */
    private Handler handler = null;
    private TidalProvider.MediaItem sourceItem;
    private QobuzService.BrowseItem playlistItem;

    /**
     * Passed with sourceItem to the adapter's addBrowseItems in modes 8 and 9.
     */
    private int position;

    /**
     * Selects which LuminController call addToQueue posts: append and play, insert after the
     * current item, append, or replace the playlist and play.
     */
    public enum AddMode {
        AddSongPlayNow,
        AddSongPlayNext,
        AddSongPlayLater,
        AddSongPlayReplace
    }

    /**
     * The framework restores the popup through this one, without the item it was opened for.
     */
    public ItemPopupDialog() {
        // Places the popup at offset 0,0 with mode 0.
        this(0, 0);
    }

    /**
     * The only constructor that sets the position; handlerThread starts null and is created later,
     * once the view exists.
     */
    @SuppressLint("ValidFragment")
    public ItemPopupDialog(float posX, float posY) {
        super();
        handlerThread = null;
        this.posX = posX;
        this.posY = posY;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored popup has lost its item and mode, so it closes, as on a configuration change.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain dialog with no title bar; requestFeature has to run before any content is added
        // to the window, so it comes right after construction.
        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With TOP|START gravity, x and y are offsets from the start corner; for example, a posX
        // of 120.6 becomes x = 121 after rounding.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = Math.round(posX);
        layoutParams.y = Math.round(posY);

        getDialog().getWindow().setAttributes(layoutParams);
        // Sets wrap-content size after setAttributes, because the fresh params passed there carry
        // their own default width and height.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // A name that is not found resolves to id 0, so a renamed layout or id would break the
        // inflation or the view lookups that follow.
        View rootView = inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("browseitem_dialog", "layout", MainWindowController.mainWindow.getPackageName()), container, false);

        // From Android Q on, the background is white tinted with the theme's cell colour; older
        // versions use the colour resource itself as the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rootView.setBackgroundColor(Color.WHITE);
            rootView.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
        } else {
            rootView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
        }

        coverArtView = (RecyclingImageView) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_BrowsePopup_cover_art", "id", MainWindowController.mainWindow.getPackageName()));
        playNowButton = (ImageButton) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("PlayNow_button", "id", MainWindowController.mainWindow.getPackageName()));

        playNextButton = (ImageButton) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("PlayNext_button", "id", MainWindowController.mainWindow.getPackageName()));
        playLaterButton = (ImageButton) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("PlayLater_button", "id", MainWindowController.mainWindow.getPackageName()));
        playReplaceButton = (ImageButton) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("PlayReplace_button", "id", MainWindowController.mainWindow.getPackageName()));



        // A tap closes the popup and opens album mode with the stored art URL and the current
        // mode; with no URL stored, the tap does nothing.
        coverArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getAlbumArtUrl() != null && !getAlbumArtUrl().isEmpty()) {
                    dismiss();
                    MainWindowController.mainWindow.ShowAlbumMode(getAlbumArtUrl(), getMode());
                }
            }
        });



        // Each button posts addToQueue to this popup's handler thread and then dismisses at once,
        // so the queue work runs after the dialog closes, using the fields that were already set.
        playNowButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View v){
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addToQueue(AddMode.AddSongPlayNow);
                    }
                });
                dismiss();
            }
    });

        playNextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View v){
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addToQueue(AddMode.AddSongPlayNext);
                    }
                });
                dismiss();
            }
        });

        playLaterButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View v){
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addToQueue(AddMode.AddSongPlayLater);
                    }
                });
                dismiss();
            }
        });

        playReplaceButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View v){
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addToQueue(AddMode.AddSongPlayReplace);
                    }
                });
                dismiss();
            }
        });


        // The adapter starts empty; loadAlbumArt fills it for the current mode once onViewCreated
        // runs.
        listView = (ListView) rootView.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder2", "id", MainWindowController.mainWindow.getPackageName()));



        BrowseItemAdapter adapter = new BrowseItemAdapter(getActivity());
        listView.setAdapter(adapter);
        // Registers this popup so the row actions come back to onListAction and onOpenUrl.
        adapter.setListener(this);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        // Removes the fragment by its tag and clears the static popup references held by the song
        // list, grid, list and queue views.
        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
        AllSongListFragment.itemPopup = null;
        BrowseGridFragment.itemPopup = null;
        BrowseListFragment.popupDialog = null;
        MainWindowController.mainWindow.queueViewController.itemPopUp = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The thread is started first, so a handler exists before any tap. loadAlbumArt runs after
        // onCreateView has set the listeners, because in radio mode it replaces the play-now
        // listener installed there.
        startPlaybackThread();
        applyButtonStyles();
        loadAlbumArt();
    }

    public void applyButtonStyles() {
        // Returns without doing anything when called before the view exists.
        if(getView() == null)
            return;
        getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder2", "id", MainWindowController.mainWindow.getPackageName()))
                .setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));

        int textColor = ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor));
        // Tinted copy of the back icon in the text colour
        Bitmap bm = BitmapFactory.decodeResource(getResources(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_back));
        // Each pixel keeps the source alpha and takes the text colour's RGB; for example, a source
        // pixel with alpha 0x80 and text colour 0xFF336699 becomes 0x80336699.
        Bitmap mutable = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        int height = bm.getHeight();
        int width = bm.getWidth();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int o = bm.getPixel(x, y);
                int R = Color.red(textColor);
                int G = Color.green(textColor);
                int B = Color.blue(textColor);
                mutable.setPixel(x, y, Color.argb(Color.alpha(o), R, G, B));
            }
        }

        // Only the play-now icon depends on the mode (plain play in radio mode); all four buttons
        // get the same centre selector background.
        if(getMode() == radiomode){
            playNowButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
            playNowButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play));

        }
        else {
            playNowButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
            playNowButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_now));

        }

        playNextButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        playNextButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_next));

        playLaterButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        playLaterButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_later));

        playReplaceButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        playReplaceButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_replace));
    }

    private void loadAlbumArt() {
        // A size hint passed unchanged to the image fetcher. It stays 4 for modes 8, 9 and 10, is
        // set to 2 in radio mode and to 3 in the other branches.
        int size = 4;
        String uri = null;

        // Each branch fills the adapter from the item its mode holds and picks the cover URI for
        // it.
        switch (mode) {
            case tidalnextmode: {
                BrowseItemAdapter adapter = (BrowseItemAdapter) listView.getAdapter();
                adapter.addBrowseItems(sourceItem, true, position);
                uri = TidalProvider.buildImageUrl(sourceItem.description, sourceItem.type, 3);
                break;
            }

            case albummode: {
                ((BrowseItemAdapter) listView.getAdapter()).addAlbumItemsById(selectedId);
                // A missing album object leaves uri null, so no image is loaded and cover taps do
                // nothing.
                MediaObject albumObject = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId);
                if (albumObject != null)
                    uri = albumObject.getAlbumArt();
                size = 3;
                break;
            }

            case trackmode:
                if(multiSelect) {
                    // With limit -1 the trailing empty pieces are kept, so "a|b|" gives a, b and
                    // an empty string; only element 0 is marked, and only when it is non-empty.
                    String[] selectedAlbum = selectedIds.split("\\|", -1);
                    if (selectedAlbum.length != 0) {
                        if (selectedAlbum[0] != null && !selectedAlbum[0].isEmpty()) {
                            ((BrowseItemAdapter) listView.getAdapter()).setObjectState(selectedAlbum[0], true);
                        }
                    }
                }
                ((BrowseItemAdapter) listView.getAdapter()).addTrackItemsById(selectedId);
                uri = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId).getAlbumArt();
                size = 3;
                break;

            case tracknextmode:
                ((BrowseItemAdapter) listView.getAdapter()).addTrackItems(mediaObject, false);
                uri = mediaObject.getAlbumArt();
                size = 3;
                break;

            case radiomode: {
                // selectedId is parsed as a row index into the radio channel rows, and column 2 of
                // that row is parsed as DIDL to get the cover and the title.
                String didl = MainWindowController.mainWindow.browseViewController.browseModel.peekRadioChannels().get(Integer.parseInt(selectedId)).get(2);
                MediaObject mediaObject = MediaObject.getMediaObjectFromDIDL(didl);
                uri = mediaObject.getAlbumArt();
                size = 2;

                ((BrowseItemAdapter) listView.getAdapter()).addRadioItem(mediaObject.getTitle());
                // Radio mode offers only play-now, so the other three buttons are hidden.
                if(playNextButton != null)
                    playNextButton.setVisibility(View.GONE);
                if(playLaterButton != null)
                    playLaterButton.setVisibility(View.GONE);
                if(playReplaceButton != null)
                    playReplaceButton.setVisibility(View.GONE);
                if(playNowButton != null) {
                    playNowButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
                    playNowButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play));
                    playNowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Column 0 of the same row is the index passed to
                            // changeRadioChannel. This listener replaces the queueing one, so
                            // radio plays directly and never calls addToQueue.
                            int index = Integer.parseInt(MainWindowController.mainWindow.browseViewController.browseModel.peekRadioChannels().get(Integer.parseInt(getSelectedId())).get(0));
                            LuminController.getInstance().changeRadioChannel(index);
                            dismiss();
                        }
                    });
                }

                break;
            }

            case favorites_mode:
                ((BrowseItemAdapter) listView.getAdapter()).addBrowseItems(sourceItem, false, position);
                // With no description, the URI comes from the item's imageUrl, or else from the
                // provider's cached item with the same ids. With a description, it is built the
                // same way as in mode 8.
                if (TextUtils.isEmpty(sourceItem.description)) {
                    uri = sourceItem.imageUrl;
                    if (uri == null) {
                        TidalProvider provider = TidalProvider.getProvider();
                        TidalProvider.MediaItem cachedItem = provider.getItem(sourceItem.itemId, sourceItem.trackId, sourceItem.type);
                        if (cachedItem != null) {
                            uri = cachedItem.imageUrl;
                        }
                    }
                    break;
                }
                uri = TidalProvider.buildImageUrl(sourceItem.description, sourceItem.type, 3);
                break;

            case albumnextmode:
                ((BrowseItemAdapter) listView.getAdapter()).addAlbumItems(mediaObject);
                uri = mediaObject.getAlbumArt();
                size = 3;
                break;

            case albumtrackmode:
                ((BrowseItemAdapter) listView.getAdapter()).addAlbumItems(mediaObject);
                uri = mediaObject.getAlbumArt();
                size = 3;
                break;

            // No URI is set here, so albumArtUrl ends up null and cover taps do nothing.
            case albumnexttrackmode:
                ((BrowseItemAdapter) listView.getAdapter()).addTrackItems(mediaObject, true);
                size = 3;
                break;

            case qobuznextmode:
                ((BrowseItemAdapter) listView.getAdapter()).addCollectionItems(playlistItem, true);
                uri = playlistItem.imageUrl;
                break;

            case qobuztrackmode:
                ((BrowseItemAdapter) listView.getAdapter()).addCollectionItems(playlistItem, false);
                uri = playlistItem.imageUrl;
                // The fallbacks go from imageUrl to coverUrl, then to the coverUrl of the current
                // page item with the same endpoint; any exception during that scan is printed and
                // uri stays null.
                if(uri == null) {
                    uri = playlistItem.coverUrl;
                    if(uri == null) {
                        try {
                            QobuzService service = QobuzService.getInstance();
                            for (QobuzService.BrowseItem item : service.currentPage.items) {
                                if(playlistItem.endpoint.equals(item.endpoint)) {
                                    uri = item.coverUrl;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            // qobuztrackmode has no break and falls through to here, so its size becomes 3.
            default:
                size = 3;
                break;
        }
        // Stored before the load is tried, so the cover tap reuses it even when building the URL
        // fails.
        albumArtUrl = uri;

        if ((uri != null) && (uri != "")) {
            try {
                // A malformed URI is printed and skipped, leaving the cover view as it was.
                URL aURL = new URL(uri);

                // The fetcher shows the blank cover placeholder until the image arrives.
                MainWindowController.mImageFetcher.setLoadingImage(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_40x40));
                MainWindowController.mImageFetcher.loadImage(aURL, coverArtView, size);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A shorthand for tracknextmode; the entries of trackids are later sent to LuminController
     * exactly as given.
     */
    public void showTrackList(MediaObject mo, ArrayList<String> trackids) {
        setTrackList(mo, trackids, tracknextmode);
    }

    public void setTrackList(MediaObject mo, ArrayList<String> trackids, int m) {
        mode = m;
        mediaObject = mo;
        trackIds = trackids;
    }

    /**
     * This always selects track mode, and selectedIds must be non-null because it is split later.
     */
    public void setSelection(String selectedId, String selectedIds) {
        mode = trackmode;
        this.selectedId = selectedId;
        this.selectedIds = selectedIds;
    }

    public void setMediaObject(MediaObject mo, int m) {
        mediaObject = mo;
        mode = m;
    }

    public void setSelectedId(String id, int m) {
        selectedId = id;
        mode = m;
    }

    public void setPlaylistItem(QobuzService.BrowseItem item, int m) {
        playlistItem = item;
        mode = m;
    }

    /**
     * Runs on the popup's handler thread. It builds the DIDL array from whatever the current mode
     * holds, then posts the LuminController call chosen by addMode; a mode with no usable data
     * leaves the array null and sends nothing.
     */
    public void addToQueue(final AddMode addMode) {
        String[] didlList = null;
        if(mode == trackmode) {
            // Every piece is looked up, empty ones included, and ids the database does not return
            // are skipped; for example, "a|gone|b" queues two entries.
            String[] selected = selectedIds.split("\\|", -1);
            ArrayList<String> list = new ArrayList<>();
            for(String selection: selected) {
                MediaObject mo = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selection);
                if(mo != null) {
                    list.add(UPnP_Manager.checkAndFixIP(mo.getDIDL()));
                }
            }
            didlList = new String[list.size()];
            list.toArray(didlList);
        }

        if(mode == albummode) {
            MediaObject mo = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(selectedId);
            if(mo != null) {
                didlList = new String[1];
                didlList[0] = UPnP_Manager.checkAndFixIP(mo.getDIDL());
            }
        }

        if (mode == albumnextmode) {
            didlList = new String[1];
            didlList[0] = UPnP_Manager.checkAndFixIP(mediaObject.getDIDL());
        }

        // The track ids are copied as they stand, without checkAndFixIP, unlike in the library
        // modes.
        if (mode == tracknextmode) {
            didlList = new String[trackIds.size()];
            trackIds.toArray(didlList);

        }

        if (mode == albumnexttrackmode) {
            didlList = new String[trackIds.size()];
            trackIds.toArray(didlList);

        }

        if (mode == albumtrackmode) {
            didlList = new String[1];
            didlList[0] = UPnP_Manager.checkAndFixIP(mediaObject.getDIDL());
        }
        if (mode == tidalnextmode) {
            // An item that is not playable leaves didlList null, so nothing is queued.
            if(sourceItem.playable) {
                didlList = new String[1];
                didlList[0] = sourceItem.toDidl();
            }
        }
        if (mode == favorites_mode) {
            TidalProvider provider = TidalProvider.getProvider();
            // Asks the provider for the track list of this item id; a null result sends nothing.
            didlList = provider.collectTrackUrls(sourceItem.itemId);
        }
        if (mode == qobuznextmode) {
            if(playlistItem.streamable) {
                didlList = new String[1];
                didlList[0] = playlistItem.toDidl();
            }
        }
        if (mode == qobuztrackmode) {
            QobuzService service = QobuzService.getInstance();
            didlList = service.collectTrackUrls(playlistItem.endpoint);
        }

        if(didlList != null) {

            // At most 2000 entries are sent at once
            if (didlList.length >= 2000) {

                // Lists of 2000 or more entries keep only the first 2000; for example, 2500
                // entries become indices 0 to 1999.
                String[] truncatedDidlList = new String[2000];

                System.arraycopy(didlList, 0, truncatedDidlList, 0, 2000);

                didlList = truncatedDidlList;

            }

            // The runnables capture this final copy; it is shallow, so it shares the same strings.
            final String[] finalDidlList = didlList.clone();

            // Each case posts to the browse controller's handler, so the LuminController call runs
            // there and not on this popup's thread.
            switch (addMode) {

                case AddSongPlayNow: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        @Override

                        public void run() {

                            LuminController.getInstance().appendAndPlayMedia(finalDidlList);

                        }

                    });


                    break;

                }

                case AddSongPlayNext: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        @Override

                        public void run() {

                            LuminController.getInstance().insertMediaAfterCurrent(finalDidlList);

                        }

                    });
                    break;

                }

                case AddSongPlayLater: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        @Override

                        public void run() {

                            LuminController.getInstance().appendMedia(finalDidlList);

                        }

                    });

                    break;

                }

                case AddSongPlayReplace: {

                    MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {

                        @Override

                        public void run() {

                            LuminController.getInstance().replacePlaylistAndPlay(finalDidlList);

                        }

                    });

                    break;

                }

                default:

                    break;

            }
        }
    }

    private int getMode(){ return mode;}

    private String getSelectedId(){return selectedId;}

    private String getAlbumArtUrl(){return albumArtUrl;}

    private Handler getHandler(){return handler;}

    /**
     * Used for modes 8 and 9; position is forwarded to the adapter in loadAlbumArt.
     */
    public void setSource(TidalProvider.MediaItem sourceItem, int m, int position) {
        this.sourceItem = sourceItem;
        mode = m;
        this.position = position;
    }

    /**
     * Must be called before the view is created to affect the selection marking in track mode.
     */
    public void enableMultiSelect() {
        multiSelect = true;
    }

    @Override
    public void onListAction(String identifier, int action) {
        // Maps the action code to a sort mode and a view-mode name. Codes 1000 and above instead
        // remove the popup, open the identifier in TidalProvider or the Qobuz manager, and return
        // early.
        BrowseData.SortMode mode = BrowseData.SortMode.kUnsorted;
        String viewMode = "";

        // 0-6: library views, 1000-1002: Tidal, 2000-2002: Qobuz
        switch(action){
            case 0: {
                mode = BrowseData.SortMode.kSortByAlbum;
                viewMode = "ALBUM_VIEW_MODE";
                break;
            }
            case 1: {
                mode = BrowseData.SortMode.kSortByName;
                viewMode = "NAME_VIEW_MODE";
                break;
            }
            case 2: {
                mode = BrowseData.SortMode.kSortByArtist;
                viewMode = "ARTIST_VIEW_MODE";
                // Preference 4011 at 0, which is also its default when unset, switches the artist
                // view to sorting by album artist.
                if(MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4011), 0) == 0)
                    mode = BrowseData.SortMode.kSortByAlbumArtist;
                break;
            }

            case 4: {
                mode = BrowseData.SortMode.kSortByGenre;
                viewMode = "GENRE_VIEW_MODE";
                break;
            }
            // Code 3 is composer and code 4 is genre, even though the labels appear in the other
            // order.
            case 3:
                mode =BrowseData.SortMode.kSortByComposer;
                viewMode = "COMPOSER_VIEW_MODE";
                break;
            case 5:
                mode = BrowseData.SortMode.kSortByYear;
                viewMode = "YEAR_VIEW_MODE";
                break;
            case 6:
                mode = BrowseData.SortMode.kSortByLastMod;
                viewMode = "LAST_MOD_VIEW_MODE";
                break;
            case 1000: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                TidalProvider provider = TidalProvider.getProvider();
                provider.matchesKind(identifier, TidalProvider.MediaKind.kTidalAlbum);
                return;
            }
            case 1001: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                TidalProvider provider = TidalProvider.getProvider();
                provider.matchesKind(identifier, TidalProvider.MediaKind.kTidalTrack);
                return;
            }
            case 1002: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                TidalProvider provider = TidalProvider.getProvider();
                provider.matchesKind(identifier, TidalProvider.MediaKind.kTidalArtist);
                return;
            }

            case 2000: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                MainWindowController.mQobuzManager.openBrowse(identifier, QobuzService.QobuzType.kQobuzAlbum);
                return;

            }
            case 2001: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                MainWindowController.mQobuzManager.openBrowse(identifier, QobuzService.QobuzType.kQobuzTrack);
                return;
            }

            case 2002: {
                MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                MainWindowController.mQobuzManager.openBrowse(identifier, QobuzService.QobuzType.kQobuzArtist);
                return;

            }
        }
        // Any other code keeps kUnsorted with an empty view mode; after dismissing, the method
        // stops when no last server is known.
        dismiss();

        try {
            if(UPnP_Manager.getLastServer() == null || UPnP_Manager.getLastServer().length() == 0)
                return;
            MainWindowController.mainWindow.browseViewController.setSortMode(mode);
            MainWindowController.mainWindow.browseViewController.applyViewMode(viewMode);
            // This blocks the calling thread for 200 ms between setting the modes and opening the
            // item. An interrupt skips setSearchFieldText.
            Thread.sleep(200);
            MainWindowController.mainWindow.browseViewController.setSearchFieldText(identifier);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpenUrl(String url) {
        // Closes the popup before opening the URL in the main window's web view.
        dismiss();
        MainWindowController.mainWindow.startWebView(url);
    }

    @Override
    public void onDestroyView() {
        // quitSafely still delivers messages that are already due, such as an addToQueue posted by
        // the tap that dismissed the popup; the field is then nulled, so a second call does
        // nothing.
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        super.onDestroyView();
    }

    public void startPlaybackThread(){

        // getLooper blocks until the started thread has made its looper, so the handler is ready
        // when this returns.
        handlerThread = new HandlerThread("playbackHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());


    }
}
