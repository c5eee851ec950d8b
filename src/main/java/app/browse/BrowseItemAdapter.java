/*
 * Builds the rows of a browse item popup for a local library track or album, a TidalProvider media
 * item, a QobuzService collection or a radio entry. Each add method appends rows through
 * addPlainItemAt with a numeric code: 98xxx for local data, 99xxx for TidalProvider and 100xxx for
 * QobuzService. getView reads the code back through getItemId to choose the icon and buttons. It
 * also uses the code to route a click to either a service call here or the ItemActionListener. The
 * fields currentItem, currentCollection and itemPosition carry state from the add methods to the
 * click handlers, so the add method must run before any row is clicked.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.image.Logger;
import app.resources.StringResources;
import app.settings.SettingsListAdapter;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;

import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;
import java.util.List;

import streamplayer.controller.MainWindowController;

/**
 * List adapter whose rows are built in code, not from a layout. The theme comes from
 * ThemeResolver. Row text and codes are kept by the inherited SettingsAdapter storage, which the
 * add methods fill through addPlainItemAt.
 */
public class BrowseItemAdapter extends SettingsAdapter {
    /**
     * Receives row clicks that are not handled here, plus the URLs built by the info and search
     * buttons. It is called without a null check, so it must be set through setListener first.
     */
    public ItemActionListener listener;
    /**
     * Set by addBrowseItems and read by the 99005 to 99008 click handlers, which pass it to
     * TidalProvider or read its title and trackId.
     */
    public TidalProvider.MediaItem currentItem = null;
    /**
     * Set by addCollectionItems and read by the 100007, 100008 and 100010 click handlers. The
     * 100010 handler skips the booklet lookup while this is still null.
     */
    public QobuzService.BrowseItem currentCollection = null;
    /**
     * Library id of the object being shown. setObjectState sets it, and addTrackItems uses it when
     * isSavedItem is true to fetch artists from the saved MediaLibraryDatabase copy.
     */
    public String objectId;
    /**
     * Row index of the TidalProvider item, stored by addBrowseItems. The "Remove Track" handler
     * sends it as the single position to remove.
     */
    public int itemPosition;
    /**
     * When true, addTrackItems takes artists from the saved library object for objectId instead of
     * from the MediaObject it was given.
     */
    public boolean isSavedItem = false;

    public BrowseItemAdapter(Activity context) {
        super(context);
    }

    //region UI ----
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A new row tree is built only when convertView is null, and the code
        // below then rebinds the content every time.
        View v = convertView;
        if (v == null) {
            // Pixels per density-independent pixel, used for every size below. At a density of
            // 2.0, the 35 dp row height becomes 70 px and the 20 dp icon becomes 40 px.
            final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

            AbsListView.LayoutParams linearParams = new AbsListView.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) (35 * scale));

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(linearParams);

            // On API 29 and above, the themed cell color goes on as a tint list over a white
            // background. Older versions set the color resource as the background directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                linearLayout.setBackgroundColor(Color.WHITE);
                linearLayout.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
            } else {
                linearLayout.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
            }

            // icon image
            ImageView btnImage = new ImageView(activity);
            // Fixed ids let the bind step below find these children in a recycled row with
            // findViewById. The ids 600001, 600002, 900001 and 900002 must stay unique within the
            // row.
            btnImage.setId(600001);

            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) (20 * scale), (int) (20 * scale));
            imageParams.setMargins((int) (5 * scale), (int) (7 * scale), (int) (5 * scale), (int) (7 * scale));

            btnImage.setLayoutParams(imageParams);

            // title
            TextView titleView = new TextView(activity);
            titleView.setId(600002);

            // With width MATCH_PARENT and weight 1, the title takes the space left between the
            // icon and the two fixed 25 dp buttons.
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams((int)LinearLayout.LayoutParams.MATCH_PARENT, (int)LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            titleView.setTypeface(MainWindowController.luminTypeface);

            titleView.setLayoutParams(titleParam);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding((int) (5 * scale), 0, (int) (10 * scale), 0);
            // The title is kept to one line and cut with an ellipsis at the end, so long names
            // never change the 35 dp row height.
            titleView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
            titleView.setTextSize(14.0f);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            // button info
            ImageButton infoButton = new ImageButton(activity);
            infoButton.setId(900001);
            LinearLayout.LayoutParams infoButtonParams = new LinearLayout.LayoutParams((int) (25 * scale), (int) (25 * scale));
            infoButtonParams.setMargins((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
            infoButton.setLayoutParams(infoButtonParams);
            infoButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.info_button));

            // button search
            ImageButton searchButton = new ImageButton(activity);
            searchButton.setId(900002);
            // The search button reuses the same LayoutParams object as the info button, so both
            // get the same 25 dp size and 5 dp margins.
            searchButton.setLayoutParams(infoButtonParams);
            infoButton.setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
            searchButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_search));

            // Child order sets the visual order from left to right: icon, title, info button,
            // search button.
            linearLayout.addView(btnImage);
            linearLayout.addView(titleView);
            linearLayout.addView(infoButton);
            linearLayout.addView(searchButton);

            v = linearLayout;
        }

        // The row's code, which the switch below compares with the codes the add methods pass to
        // addPlainItemAt.
        int type = (int) getItemId(position);
        ImageView btnImage = (ImageView) v.findViewById(600001);
        TextView titleView = (TextView) v.findViewById(600002);
        // This runs on every bind, so the bold typeface replaces the regular one set when the row
        // was created.
        titleView.setTypeface(MainWindowController.luminBoldTypeface);

        ImageButton infoButton = (ImageButton) v.findViewById(900001);
        ImageButton searchButton = (ImageButton) v.findViewById(900002);

        // local items use 98xxx, Tidal items 99xxx and Qobuz items 100xxx
        switch (type) {
            // Album rows of all three sources show the album icon. The visibility value 8 is
            // View.GONE and 0 is View.VISIBLE, so only the search button shows.
            case 98000:
            case 99000:
            case 100000:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_album));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(0);
                break;
            case 98001:
            case 99001:
            case 100001:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_song));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(0);
                break;
            case 98002:
            case 99002:
            case 100002:
                // Artist rows are the only ones that show the info button, and they also show the
                // search button.
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
                titleView.setText(getItem(position));
                infoButton.setVisibility(0);
                searchButton.setVisibility(0);
                break;
            // Composer, genre, year, latest-added and radio rows show only the icon and text, with
            // both buttons hidden.
            case 98003:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_composer));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;
            case 98004:
            case 99003:
            case 100003:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_genre));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;
            case 98005:
            case 99004:
            case 100004:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_year));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;
            case 98006:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_latest_added));

                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;
            case 98007:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_radio));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;

            // tidal
            case 99005:
            case 99006:
            case 99007:
            case 99008:
            case 99009:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_tidal));

                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;

            // qobuz
            case 100005:
            case 100006:
            case 100007:
            case 100008:
            case 100009:
            case 100010:
                btnImage.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_qobuz));
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
                break;
            // Any code not listed still shows its text, but with no icon change and both buttons
            // hidden.
            default:
                titleView.setText(getItem(position));
                infoButton.setVisibility(8);
                searchButton.setVisibility(8);
        }

        v.setMinimumHeight(40);

        // A new listener is set on every bind so that a recycled row captures its current position
        // rather than the one it was first built for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String item = (String) ((TextView) arg0.findViewById(600002)).getText();

                // The code is read again at click time from the captured position. Any code not
                // listed below reaches the default branch and is handed to the listener.
                int type = (int) getItemId(position);

                switch (type) {
                    // Closes the popup fragment first, then passes currentItem to
                    // TidalProvider.queueItem on a worker thread. startTidalLogin is posted back
                    // to the UI thread only after that call returns.
                    case 99005: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                TidalProvider.getProvider().queueItem(currentItem);
                                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainWindowController.mainWindow.browseViewController.startTidalLogin();
                                    }
                                });
                            }
                        }).start();
                    }
                    break;
                    case 99006: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        // Opens a text dialog prefilled with the item's title. Only OK sends the
                        // edited name, with the item's trackId and an empty third argument, to
                        // updatePlaylist on a worker thread. Cancel just closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);
                        builder.setTitle(getString2(StringResources.new_playlist_name) + " :");
                        final EditText nameInput = new EditText(MainWindowController.mainWindow);
                        nameInput.setText(currentItem.title);
                        builder.setView(nameInput);
                        builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        TidalProvider.getProvider().updatePlaylist(currentItem.trackId, nameInput.getText().toString(), "");
                                        MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                            public void run() {
                                                MainWindowController.mainWindow.browseViewController.startTidalLogin();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                        builder.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    break;
                    // Adds the item through TidalProvider.addTrack on a worker thread. Unlike the
                    // neighbouring cases, nothing is refreshed afterwards.
                    case 99007: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                TidalProvider.getProvider().addTrack(currentItem);
                            }
                        }).start();
                    }
                    break;
                    // Calls TidalProvider.play with currentItem off the UI thread, then reruns
                    // startTidalLogin on the UI thread.
                    case 99008: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                TidalProvider.getProvider().play(currentItem);
                                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainWindowController.mainWindow.browseViewController.startTidalLogin();
                                    }

                                });
                            }
                        }).start();
                    }
                    break;
                    case 99009: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                // The current TidalProvider browse path gives the playlist id. If
                                // the path is null, nothing is removed and no refresh happens.
                                String objectId = MainWindowController.mainWindow.browseViewController.browseModel.getTidalId();

                                if (objectId != null) {

                                    // Empty segments are dropped and the last one is removed, so
                                    // the new last segment is the playlist id. For example,
                                    // "a/b/c/" gives [a, b, c], then [a, b], and the id "b". This
                                    // needs at least two non-empty segments, or the array index
                                    // goes out of range.
                                    String[] array = TextUtils.split(objectId, "/");
                                    List<String> listOfString = new ArrayList<String>();

                                    for (String str : array) {
                                        if (str != null && str.length() > 0) {
                                            listOfString.add(str);
                                        }
                                    }

                                    listOfString.remove(listOfString.size() - 1);
                                    String[] parentIdString = (String[]) listOfString.toArray(new String[listOfString.size()]);
                                    String playlistId = parentIdString[parentIdString.length - 1];

                                    // Only the single row stored by addBrowseItems is sent for
                                    // removal.
                                    int[] positions = new int[]{itemPosition};

                                    TidalProvider.getProvider().removeItems(positions, playlistId);

                                    MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                        public void run() {
                                            MainWindowController.mainWindow.browseViewController.startTidalLogin();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    break;

                    //QOBUZ

                    case 100005: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                            }
                        }).start();
                    }
                    break;
                    case 100006: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                            }
                        }).start();
                    }
                    break;
                    case 100007: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                // Runs QobuzService.addToFavorites with the stored collection on a
                                // worker thread and does not refresh the view afterwards.
                                QobuzService.addToFavorites(currentCollection);
                            }
                        }).start();
                    }
                    break;
                    case 100008: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                                // After removing the favorite, the UI thread calls
                                // startQobuzLogin, which reloads the Qobuz browse view.
                                QobuzService.removeFromFavorites(currentCollection);
                                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MainWindowController.mainWindow.browseViewController.startQobuzLogin();
                                    }

                                });
                            }
                        }).start();
                    }
                    break;
                    case 100009: {
                        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("BrowseItemPopUp");
                        new Thread(new Runnable() {
                            public void run() {
                            }
                        }).start();
                    }
                    break;
                    case 100010: {
                        String name = getItem(position);

                        // Opens the first goodie whose URL ends in ".pdf", compared without case,
                        // through an ACTION_VIEW intent. It stops after that one. If there are no
                        // goodies or no PDF, nothing happens.
                        if (currentCollection != null) {
                            ArrayList<QobuzService.Goodie> documents = currentCollection.goodies;
                            if (documents != null && activity != null) {
                                for (QobuzService.Goodie document : documents) {

                                    if (document.url != null && document.url.toLowerCase().endsWith(".pdf")) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        intent.setData(Uri.parse(document.url));

                                        activity.startActivity(intent);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

                    default: {
                        // Passes the row text and the code minus 98000. For example, album 98000
                        // gives 0, artist 98002 gives 2, radio 98007 gives 7, TidalProvider artist
                        // 99002 gives 1002 and QobuzService year 100004 gives 2004.
                        listener.onListAction(item, type - 98000);
                    }
                    break;
                }
            }
        });

        // The info listener is attached only when this bind made the button visible, which happens
        // only for artist rows.
        if (infoButton.getVisibility() == 0) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The row text is URL-encoded and appended to a fixed music-site path before
                    // being handed to the listener.
                    String url = "http://www.last.fm/music/" + Uri.encode(getItem(position));
                    listener.onOpenUrl(url);
                }
            });
        }

        if (searchButton.getVisibility() == 0) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String url = "";

                    int type = (int) getItemId(position);

                    // Only local album, song and artist codes build a search URL. Visible search
                    // buttons on 99xxx or 100xxx rows fall into the default branch and return
                    // without calling the listener.
                    switch (type) {
                        case 98000: {
                            url = "http://www.allmusic.com/search/album/" + getItem(position);
                        }
                        break;

                        case 98001: {
                            url = "http://www.allmusic.com/search/songs/" + getItem(position);
                        }
                        break;

                        case 98002: {
                            url = "http://www.allmusic.com/search/artists/" + getItem(position);
                        }
                        break;

                        default:
                            return;
                    }

                    listener.onOpenUrl(url);
                }
            });
        }
        return v;
    }
    //endregion UI ---

    public void addTrackItems(MediaObject media_object, boolean allInfo) {
        // A null object, for example from an id lookup that found nothing, adds no rows and does
        // not notify.
        if (media_object == null)
            return;

        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        // The composer flag is read from the "DeviceSettingTag" preferences under the key for
        // setting 4013. The default of 0 means composer rows are left out.
        int show_composer = prefs.getInt(SettingsListAdapter.getPreferenceKey(4013), 0);

        // The track title is added under the album code 98000, so it gets the album icon and the
        // album search URL.
        if (media_object.getTitle() != null && !media_object.getTitle().isEmpty())
            addPlainItemAt(media_object.getTitle(), 98000);

        // With allInfo set, only the title row is shown, and the adapter is refreshed here.
        if (allInfo) {
            notifyDataSetChanged();
            return;
        }

        // Saved items take artists from the library copy for objectId, as set by setObjectState.
        // If that lookup returns null or has no artists, no artist row is added.
        if (isSavedItem) {
            MediaObject saved_object = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(objectId);

            if (saved_object != null) {
                String[] artist = saved_object.getArtist();

                if (artist != null && artist.length != 0) {
                    for (String s : artist)
                        addPlainItemAt(s, 98002);
                }
            }
        } else {
            // album artist
            String[] artist = media_object.getAlbumArtist();

            if (artist != null && artist.length != 0) {
                for (String s : artist) addPlainItemAt(s, 98002);
            } else {
                // track artist
                artist = media_object.getArtist();
                if (artist != null && artist.length != 0) {
                    for (String s : artist) addPlainItemAt(s, 98002);
                }
            }
        }
        if (show_composer != 0) {
            String[] composer_array = media_object.getComposer();

            if (composer_array != null) {
                for (String s : composer_array)
                    addPlainItemAt(s, 98003);
            }
        }

        String[] genre_array = media_object.getGenre();

        if (genre_array != null) {
            for (String s : genre_array)
                addPlainItemAt(s, 98004);
        }

        // The year is looked up with the flag true for this track's id. The latest-added value
        // uses the same id, whereas addAlbumItems uses the parent id.
        String year = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getYear(true, media_object.getObjectId());
        String last_added = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getLastModYearMonth(media_object.getObjectId());

        int value = 0;

        try {
            // Only values that parse to a positive int become rows. "1999" is added, "0" is
            // skipped, and "19x9" or a null string throws NumberFormatException, which is logged
            // and the row is skipped.
            value = Integer.parseInt(year);

            if (year != null && year.length() != 0 && value > 0)
                addPlainItemAt(year, 98005);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            // The same positive-int filter applies to the year-month text from
            // getLastModYearMonth. Its own try block means a bad year does not stop this row from
            // being added.
            value = Integer.parseInt(last_added);
            if (last_added != null && !last_added.isEmpty() && value > 0)
                addPlainItemAt(last_added, 98006);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * Looks up the MediaObject by id and shows all track rows. A missing object returns without
     * adding anything.
     */
    public void addTrackItemsById(String objectId) {
        addTrackItems(MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(objectId), false);
    }

    public void addCollectionItems(QobuzService.BrowseItem item, boolean album) {
        // Stored first so the click handlers can reach the collection and its goodies.
        currentCollection = item;
        // In album mode, the album title gets the album code and the item title gets the song
        // code. Otherwise the item title is shown as an album row unless the type is "Playlist" or
        // "Tracklist".
        if (album) {
            // item.album.title must be non-null whenever item.album is set, because isEmpty is
            // called on it.
            if (item.album != null && !item.album.title.isEmpty()) {
                addPlainItemAt(item.album.title, 100000);
            }

            if (item.itemTitle != null && !item.itemTitle.isEmpty()) {
                addPlainItemAt(item.itemTitle, 100001);
            }
        } else {
            if (item.type != null && !item.type.equals("Playlist") && !item.type.equals("Tracklist")) {
                if (item.itemTitle != null && !item.itemTitle.isEmpty()) {
                    addPlainItemAt(item.itemTitle, 100000);
                }
            }
        }

        // item.artists must be non-null. Each artist becomes its own 100002 row, which shows the
        // info and search buttons.
        if (item.artists.size() > 0) {
            for (QobuzService.ArtistRef qobuzArtist : item.artists) {

                addPlainItemAt(qobuzArtist.name, 100002);
            }
        }

        // Only the first four characters of the release date are kept. "2015-03-20" becomes
        // "2015", and a shorter value such as "99" is shown as it is.
        if (item.releaseDate != null && !item.releaseDate.isEmpty())
            addPlainItemAt(((4 < item.releaseDate.length()) ? item.releaseDate.substring(0, 4) : item.releaseDate), 100004);

        boolean isFav = false;

        // The favorite state and the playlist actions depend on the current QobuzService browse
        // path, not on the item. With a null path, only "Add To Favorite" is offered.
        String objectId = MainWindowController.mainWindow.browseViewController.browseModel.getQobuzId();

        if (objectId != null) {
            isFav = QobuzService.isFavoritePath(objectId);

            if (QobuzService.isUserPlaylistPath(objectId)) {
                addPlainItemAt("Remove Playlist", 100005);
                addPlainItemAt("Rename Playlist", 100006);
            }

            String[] array = TextUtils.split(objectId, "/");
            List<String> listOfString = new ArrayList<String>();

            for (String str : array) {
                if (str != null && str.length() > 0) {
                    listOfString.add(str);
                }
            }

            QobuzService.QobuzType type = QobuzService.parseTypeFromUrl(objectId);

            // For a track list, the parent path is rebuilt from the non-empty segments without the
            // last one. "a/b/c" gives "a/b". The rename row is added only when that parent is a
            // playlist whose last segment isOwnPlaylist accepts.
            if (type == QobuzService.QobuzType.kQobuzTrackList) {
                listOfString.remove(listOfString.size() - 1);
                String[] parentIdString = (String[]) listOfString.toArray(new String[listOfString.size()]);
                type = QobuzService.parseTypeFromUrl(TextUtils.join("/", parentIdString));

                if (type == QobuzService.QobuzType.kQobuzPlaylist && QobuzService.isOwnPlaylist(parentIdString[parentIdString.length - 1])) {
                    addPlainItemAt("Rename TRACK", 100009);
                }
            }
        }

        // Exactly one favorite toggle row is always added: remove when the path is a favorite,
        // otherwise add.
        if (isFav) {
            addPlainItemAt("Remove From Favorite", 100008);
        } else {
            addPlainItemAt("Add To Favorite", 100007);
        }

        if (activity != null) {

            // Goodies that are already loaded are checked right away, and at most one booklet row
            // is added for the first PDF found.
            if (item.goodies != null) {

                for (QobuzService.Goodie document : item.goodies) {
                    if (document.url != null && document.url.toLowerCase().endsWith(".pdf")) {
                        addPlainItemAt(activity.getString(app.resources.StringResources.pdf_booklet), 100010);
                        break;
                    }
                }
            } else if (item.type != null && item.type.equalsIgnoreCase(QobuzService.QobuzType.kQobuzAlbum.toString())) {

                // album documents are loaded in the background before the booklet entry can be shown
                new Thread(new Runnable() {
                    public void run() {
                        QobuzService.getInstance().fetchGoodies(item);

                        Activity pdfActivity = getActivity2();

                        if (pdfActivity != null) {
                            pdfActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if (item.goodies != null) {
                                            for (QobuzService.Goodie document : item.goodies) {
                                                if (document.url != null && document.url.toLowerCase().endsWith(".pdf")) {
                                                    addPlainItemAt(activity.getString(app.resources.StringResources.pdf_booklet), 100010);
                                                    break;
                                                }
                                            }
                                        }

                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        // Any exception while adding the booklet row is only
                                        // logged, so a failed fetch leaves the list without the
                                        // booklet entry.
                                        Logger.error("BrowseItemDialog Adapter", e.toString());
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A single radio row with code 98007. Clicking it reaches the default branch and sends the
     * listener the offset 7.
     */
    public void addRadioItem(String name) {
        addPlainItemAt(name, 98007);
        notifyDataSetChanged();
    }

    /**
     * Builds the rows for a local album entry: album name, title, track artists, optional
     * composers, genres, year and latest-added month, using the same codes as addTrackItems.
     */
    public void addAlbumItems(MediaObject media_object) {

        if (media_object == null)
            return;

        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        int show_composer = prefs.getInt(SettingsListAdapter.getPreferenceKey(4013), 0);

        if (media_object.getAlbum() != null && !media_object.getAlbum().isEmpty())
            addPlainItemAt(media_object.getAlbum(), 98000);

        if (media_object.getTitle() != null && !media_object.getTitle().isEmpty())
            addPlainItemAt(media_object.getTitle(), 98001);

        // track artist
        String[] artist = media_object.getArtist();
        // Only track artists are used here, with no album-artist fallback. An empty array adds
        // nothing.
        if (artist != null) {
            for (String s : artist)
                addPlainItemAt(s, 98002);
        }

        if (show_composer != 0) {
            String[] composer_array = media_object.getComposer();

            if (composer_array != null) {
                for (String s : composer_array)
                    addPlainItemAt(s, 98003);
            }
        }

        String[] genre_array = media_object.getGenre();

        if (genre_array != null) {
            for (String s : genre_array)
                addPlainItemAt(s, 98004);
        }

        // The flag false is passed to getYear here, and the latest-added month is looked up by the
        // parent id instead of the object id.
        String year = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getYear(false, media_object.getObjectId());
        String last_added = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getLastModYearMonth(media_object.getParentId());

        int value = 0;

        try {
            // Same positive-int filter as in addTrackItems. A null, non-numeric or zero value adds
            // no row, and a parse failure is only logged.
            value = Integer.parseInt(year);

            if (year != null && year.length() != 0 && value > 0)
                addPlainItemAt(year, 98005);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            value = Integer.parseInt(last_added);
            if (last_added != null && !last_added.isEmpty() && value > 0)
                addPlainItemAt(last_added, 98006);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * Looks up the object by id and builds the album rows. If the lookup returns null, nothing is
     * added.
     */
    public void addAlbumItemsById(String objectId) {
        addAlbumItems(MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(objectId));
    }

    /**
     * Adds rows for a 99xxx item and keeps the item and its position for the click actions. It
     * mirrors addCollectionItems but also hides the title for "Mixes", and it offers favorite rows
     * only when isPlayable allows.
     */
    public void addBrowseItems(TidalProvider.MediaItem item, boolean album, int position) {
        // Stored for the click handlers. itemPosition is the row index sent by "Remove Track", and
        // currentItem is passed to TidalProvider calls.
        itemPosition = position;
        currentItem = item;
        if (album) {
            // item.album.title must be non-null when item.album is set, since isEmpty is called on
            // it.
            if (item.album != null && !item.album.title.isEmpty()) {
                addPlainItemAt(item.album.title, 99000);
            }

            if (item.title != null && !item.title.isEmpty()) {
                addPlainItemAt(item.title, 99001);
            }
        } else {
            if (item.type != null && !item.type.equals("Playlist") && !item.type.equals("Mixes") && !item.type.equals("Tracklist")) {
                if (item.title != null && !item.title.isEmpty()) {
                    addPlainItemAt(item.title, 99000);
                }
            }
        }

        if (item.artists.size() > 0) {
            for (TidalProvider.ArtistRef itemTag : item.artists) {

                addPlainItemAt(itemTag.name, 99002);
            }
        }

        // The first four characters of the date are used, for example "2020-01-10" becomes "2020".
        // The row uses the 99004 year code.
        if (item.date != null && !item.date.isEmpty())
            addPlainItemAt(((4 < item.date.length()) ? item.date.substring(0, 4) : item.date), 99004);

        boolean isFav = false;

        // The favorite state and the playlist rows come from the current TidalProvider browse
        // path. With a null path, isFav stays false.
        String objectId = MainWindowController.mainWindow.browseViewController.browseModel.getTidalId();

        if (objectId != null) {
            isFav = TidalProvider.getProvider().isFavoritePath(objectId);

            if (TidalProvider.getProvider().isPlaylist(objectId)) {
                addPlainItemAt("Remove Playlist", 99005);
                addPlainItemAt("Rename Playlist", 99006);
            }

            String[] array = TextUtils.split(objectId, "/");
            List<String> listOfString = new ArrayList<String>();

            for (String str : array) {
                if (str != null && str.length() > 0) {
                    listOfString.add(str);
                }
            }

            TidalProvider.MediaKind type = TidalProvider.getProvider().getMediaKind(objectId);

            // For a track list, the parent path is the non-empty segments without the last one,
            // joined by "/". The last remaining segment is the playlist id that gets checked.
            if (type == TidalProvider.MediaKind.kTidalTrackList) {
                listOfString.remove(listOfString.size() - 1);
                String[] parentIdString = (String[]) listOfString.toArray(new String[listOfString.size()]);
                type = TidalProvider.getProvider().getMediaKind(TextUtils.join("/", parentIdString));

                // isOwnPlaylist runs on a worker thread, so "Remove Track" is added after the
                // first notify and appears a moment later.
                if (type == TidalProvider.MediaKind.kTidalPlaylist) {
                    String playlistId = parentIdString[parentIdString.length - 1];
                    new Thread(new Runnable() {
                        public void run() {
                            if (TidalProvider.getProvider().isOwnPlaylist(playlistId)) {
                                BrowseItemAdapter.this.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        BrowseItemAdapter.this.addPlainItemAt("Remove Track", 99009);
                                        BrowseItemAdapter.this.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }

        // Neither favorite row is added when isPlayable rejects the item.
        if (TidalProvider.getProvider().isPlayable(item)) {
            if (isFav) {
                addPlainItemAt("Remove From Favorite", 99008);
            } else {
                addPlainItemAt("Add To Favorite", 99007);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Must be called before addTrackItems for the saved-item branch there to look up the right
     * object.
     */
    public void setObjectState(String objectId, boolean saved) {
        this.objectId = objectId;
        isSavedItem = saved;
    }

    /**
     * Must be set before any row can be clicked, since the default click branch and both button
     * handlers call the listener directly.
     */
    public void setListener(ItemActionListener itemListener) {
        listener = itemListener;
    }

    /**
     * Callbacks for row actions not handled by the adapter itself.
     */
    public interface ItemActionListener {
        /**
         * txt is the row text. position is the row code minus 98000, not the list index.
         */
        void onListAction(String txt, int position);

        /**
         * Receives the full URL built by the info or search button.
         */
        void onOpenUrl(String url);
    }
}
