package app.browse;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.image.DeviceCapabilities;
import app.image.Logger;
import app.resources.StringResources;
import app.settings.SettingsDialog;
import app.settings.SettingsListAdapter;
import app.theme.ActionCallback;
import app.theme.InputSource;
import app.theme.ThemeResolver;
import app.theme.UiThreadRunner;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;

import streamplayer.browse.TilingView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class BrowseViewFragment extends Fragment {

    /**
     * Child fragments for the three view modes. Each show*View method replaces its field with a
     * new instance whenever it has to build one, so these references can point at fragments that
     * were already removed by a later transaction; they stay null until the matching view is first
     * shown, which is why most callers check them first.
     */
    public BrowseListFragment headerFragment = null;
    public AllSongListFragment allSongFragment = null;
    public BrowseGridFragment albumFragment = null;
    /**
     * Holds the sort mode, the current view mode and the navigation paths for folder, Tidal and
     * Qobuz browsing. runSearch, getPositionKey, saveViewPosition and saveViewModeToPrefs read the
     * sort mode through MainWindowController.mainWindow.browseViewController.browseModel instead
     * of this field, so their results match the rest of this class only when that controller is
     * this fragment.
     */
    public BrowseData browseModel = new BrowseData();
    /**
     * Set by the album, song and header switch buttons to the model's mode just before they
     * switch; the header button reads it to decide whose scroll position to save first.
     */
    public BrowseData.ViewMode viewMode;


    /**
     * Looper handler on handlerThread. The item-click methods post openMediaFromIndex calls here
     * so playback requests leave the UI thread; getHandler creates it on demand if onCreateView
     * has not run.
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    /**
     * Uptime, in milliseconds, of the last Tidal login prompt; -1 means no prompt yet. Together
     * with loginRetryInterval it keeps repeated tab switches from opening the login page more than
     * once per 2000 ms.
     */
    public long lastLoginTime = -1L;
    public long loginRetryInterval = 2000L;


    /**
     * Log tag passed to Logger.error through the static getTag accessor.
     */
    public final String tag = BrowseViewFragment.class.getName();

    /**
     * The plain title last written by setTitleText; updateTitleCount appends the selection count
     * to this instead of to the visible text, so repeated counts never pile up.
     */
    public String titleText = "";
    /**
     * Non-null while a startRadioLoad worker is running; startRadioLoad returns at once in that
     * case, so only one radio refresh is in flight. The Tidal and Qobuz threads below follow the
     * same rule.
     */
    public Thread headerThread = null;


    public Thread tidalThread = null;
    public Thread qobuzThread = null;


    /**
     * Written by setProgressVisible before its UI runnable runs, and read again in onCreateView so
     * a view built later shows the right progress state.
     */
    public boolean progressVisible = false;
    /**
     * Static, so it is shared by all instances. applySearchFilter sets it only after the model
     * accepts a filter; the title builders add the "filtered" tag only when it is non-empty and
     * searchState is 1.
     */
    public static String searchText = "";


    /**
     * The mode this fragment last applied. setSortMode returns early when asked for this same
     * mode, so resetSort moves it to kUnsorted to force a full re-apply.
     */
    public BrowseData.SortMode sortMode = BrowseData.SortMode.kUnsorted;
    public LinearLayout switchBar;
    public TextView titleView;
    public ImageButton backButton;
    public ImageButton maxButton;
    public ImageButton setupButton;

    public ImageButton songSortButton;
    public ImageButton albumSortButton;
    public ImageButton artistSortButton;
    public ImageButton composerButton;
    public ImageButton genreButton;
    public ImageButton yearButton;
    public ImageButton lastModButton;
    public ImageButton upnpModeButton;

    public ImageButton tidalModeButton;
    public ImageButton qobuzModeButton;
    public ImageButton spotifyModeButton;
    public ImageButton radioModeButton;

    public ImageButton songViewButton;
    public ImageButton albumViewButton;
    public ImageButton headerViewButton;
    public View sortDivider;
    public ImageButton inputButton;

    public TextView leftLabel;
    public TextView rightLabel;
    public FrameLayout multiSelFrame;

    public Button titleButton;

    public ImageView filterTypeIcon;
    public EditText searchField;
    public ImageView searchCancelIcon;
    public ImageView searchNextIcon;
    public ImageView searchPrevIcon;

    public ProgressBar titleProgress;
    public ImageButton orderButton;
    /**
     * Static search progress flag: 0 when no search is active, 1 after applySearchFilter succeeds,
     * 2 after searchNext or searchInList finds a match. setSortMode and every item-click method
     * reset it to 0.
     */
    public static int searchState = 0;
    public String searchQueryText = "";
    /**
     * Static single instances of the title, settings and order dialogs. The folder list and
     * settings dialogs open only while their field is null; the Tidal and Qobuz list dialogs and
     * the order dialog dismiss any previous instance and replace it.
     */
    public static UpnpDialog qobuzListDialog = null;
    public static TidalListDialog tidalListDialog = null;
    public static UpnpListDialog upnpListDialog = null;
    public static SettingsDialog settingsDialog = null;
    public static TidalOrderDialog tidalOrderDialog = null;
    public ImageButton playNowButton;
    public ImageButton playNextButton;
    public ImageButton playLaterButton;
    public ImageButton replaceButton;
    public ImageButton selectAllButton;
    public ImageButton selectNoneButton;

    /**
     * Last state reported by stateObserver, -1 before any report. The observer uses a stored 1 to
     * recognize that a Tidal session was active when a -2 or -99 arrives.
     */
    public int loadState = -1;
    /**
     * Static offline flags. When isOfflineMode is set and isOfflineAvailable is not, setTitleText
     * prefixes library and folder titles and greys them, and updateSearchUpnp does nothing at all.
     */
    public static boolean isOfflineMode = false;
    public static boolean isOfflineAvailable = false;

    /**
     * Normalizes a requested sort mode, stores it and restyles the tab bar. The checks run in
     * order: composer becomes album when preference 4013 reads 0, last-modified becomes album when
     * the server check fails, any library sort becomes folder mode when the library is hidden, and
     * library or folder modes need a last server or nothing happens. Input mode falls back to
     * kUnsorted when the renderer has no sources. A Tidal login check is scheduled before the
     * equality test, so tapping the Tidal tab again still re-checks the login.
     */
    public void setSortMode(BrowseData.SortMode sortMode_) {
        if (sortMode_ != BrowseData.SortMode.kUnsorted) {
            // Example: a composer tap with preference 4013 at 0 arrives here as kSortByComposer
            // and leaves as kSortByAlbum, so the album tab is the one selected below.
            if (MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4013), 0) == 0) {
                if (sortMode_ == BrowseData.SortMode.kSortByComposer)
                    sortMode_ = BrowseData.SortMode.kSortByAlbum;
            }
            // Last-modified sorting is kept only when the model's server-type check returns true;
            // otherwise the request is treated as an album request.
            if (!browseModel.isMinimOrLuminServer())
                if (sortMode_ == BrowseData.SortMode.kSortByLastMod)
                    sortMode_ = BrowseData.SortMode.kSortByAlbum;
            // With the library hidden, only the remote modes (radio, Tidal, Qobuz, folder, input)
            // are allowed; any library sort is turned into folder mode.
            if (!browseModel.isLibraryShown()) {
                if (sortMode_ != BrowseData.SortMode.kSortRadio &&
                        sortMode_ != BrowseData.SortMode.kSortTidal &&
                        sortMode_ != BrowseData.SortMode.kSortQobuz &&
                        sortMode_ != BrowseData.SortMode.kSortUPNP &&
                        sortMode_ != BrowseData.SortMode.kSortInput)
                    sortMode_ = BrowseData.SortMode.kSortUPNP;
            }
            // Library and folder modes need a last server name. Returning here leaves sortMode,
            // the model and the tabs exactly as they were, with no visual feedback.
            if (sortMode_ != BrowseData.SortMode.kSortRadio &&
                    sortMode_ != BrowseData.SortMode.kSortTidal &&
                    sortMode_ != BrowseData.SortMode.kSortQobuz &&
                    sortMode_ != BrowseData.SortMode.kSortInput) {
                if (UPnP_Manager.getLastServer() == null || UPnP_Manager.getLastServer().length() == 0) {
                    return;
                }
            }
        }
        // Input mode needs at least one renderer source in the LiveData value; with a null or
        // empty list the request becomes kUnsorted, which selects no tab and clears the title.
        if (sortMode_ == BrowseData.SortMode.kSortInput) {
            ArrayList<InputSource> targetList = UPnP_Manager.rendererSourceList.getValue();
            if (targetList == null || targetList.size() <= 0) {
                sortMode_ = BrowseData.SortMode.kUnsorted;
            }
        }

        // The login check is scheduled only when the Tidal provider reports a non-zero count.
        if (sortMode_ == BrowseData.SortMode.kSortTidal) {
            if (TidalProvider.getProvider().getCount() != 0) {
                // Ask for a TIDAL login shortly after switching, at most once per retry interval
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Without a selected renderer there is nothing to log in to, so the
                        // runnable falls back to album sorting through a recursive setSortMode
                        // call.
                        if (!LuminController.getInstance().isRendererSelected()) {
                            setSortMode(BrowseData.SortMode.kSortByAlbum);
                            return;
                        }
                        String tidalUser = LuminController.getInstance().getTidalUserName();
                        if (tidalUser == null || tidalUser.length() == 0) {
                            long curTime = SystemClock.uptimeMillis();
                            // Throttle example with the 2000 ms interval: a prompt at uptime 10000
                            // sets lastLoginTime; a check at 11500 is 1500 ms later and is
                            // skipped; a check at 12100 is 2100 ms later and prompts again.
                            if (lastLoginTime < 0 || curTime - lastLoginTime > loginRetryInterval) {
                                lastLoginTime = curTime;
                                // Devices reporting a version above 14 get the OAuth page; older
                                // ones get the login dialog. The tag lookup keeps a second dialog
                                // from stacking over one already shown.
                                if (LuminController.getInstance().getMagicAudioVersion() > 14) {
                                    MainWindowController.mainWindow.openOAuthLoginPage();
                                } else {
                                    FragmentManager fragmentManager = MainWindowController.mainWindow.getFragmentManager();
                                    if (fragmentManager.findFragmentByTag("TIDALLogin") == null) {
                                        try {
                                            // show() throws IllegalStateException when the
                                            // activity has already saved its state; the exception
                                            // is printed and the prompt is dropped.
                                            new TidalLoginDialog().show(fragmentManager, "TIDALLogin");
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, 100);

            }
        }
        // Past this point the mode really changes; a repeated request stops here after the Tidal
        // check above.
        if (sortMode == sortMode_)
            return;

        // Any find or filter state belongs to the previous mode, so it is cleared before the new
        // mode is stored.
        searchState = 0;

        sortMode = sortMode_;
        // The Qobuz check runs only on a real change and only when the manager's loginState is not
        // 0, and it waits 5000 ms instead of 100 ms before looking at the user name.
        if (sortMode_ == BrowseData.SortMode.kSortQobuz && MainWindowController.mQobuzManager.loginState != 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!LuminController.getInstance().isRendererSelected()) {
                        setSortMode(BrowseData.SortMode.kSortByAlbum);
                        return;
                    }
                    String qobuzUser = LuminController.getInstance().getQobuzUserName();
                    if (qobuzUser == null || qobuzUser.length() == 0) {
                        FragmentManager fragmentManager = MainWindowController.mainWindow.getFragmentManager();
                        if (fragmentManager.findFragmentByTag("QOBUZLogin") == null) {
                            try {
                                new QobuzLoginDialog().show(fragmentManager, "QOBUZLogin");
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 5000);
        }

        // The model is updated before any view work, because updateTitleForSort and
        // updateModeIcons below read the model's current index and mode.
        browseModel.setSortMode(sortMode_);
        // INVISIBLE rather than GONE keeps the switch bar's space in the layout while input
        // sources are shown.
        if (sortMode_ == BrowseData.SortMode.kSortInput) {
            switchBar.setVisibility(View.INVISIBLE);
        } else {
            switchBar.setVisibility(View.VISIBLE);
        }
        // Song sorting has no album grid, so the album view button leaves the bar; every other
        // mode puts it back at the front.
        if (sortMode_ == BrowseData.SortMode.kSortByName) {
            if (switchBar.findViewById(albumViewButton.getId()) != null) {
                switchBar.removeView(albumViewButton);
            }
        } else {
            if (switchBar.findViewById(albumViewButton.getId()) == null) {
                switchBar.addView(albumViewButton, 0);
            }
        }
        // Remote sources have no all-song list, so the song view button is removed. The album
        // button's background toggles between the centre and left-edge selector drawables
        // depending on whether the song button sits beside it.
        if (sortMode_ == BrowseData.SortMode.kSortUPNP ||
                sortMode_ == BrowseData.SortMode.kSortRadio ||
                sortMode_ == BrowseData.SortMode.kSortTidal ||
                sortMode_ == BrowseData.SortMode.kSortQobuz) {
            if (switchBar.findViewById(songViewButton.getId()) != null) {
                switchBar.removeView(songViewButton);
                albumViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
            }
        } else {
            if (switchBar.findViewById(songViewButton.getId()) == null) {
                // For song sorting the album button was just removed, so the song button goes to
                // position 0; otherwise it goes after the album button at position 1.
                if (sortMode_ == BrowseData.SortMode.kSortByName)
                    switchBar.addView(songViewButton, 0);
                else
                    switchBar.addView(songViewButton, 1);
                albumViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundLeft));
            }
        }

        // Every tab is cleared first so exactly one can be marked by the switch below; the Spotify
        // tab is cleared but no mode ever selects it.
        songSortButton.setSelected(false);
        albumSortButton.setSelected(false);
        artistSortButton.setSelected(false);
        composerButton.setSelected(false);
        genreButton.setSelected(false);
        yearButton.setSelected(false);
        lastModButton.setSelected(false);
        upnpModeButton.setSelected(false);

        radioModeButton.setSelected(false);
        spotifyModeButton.setSelected(false);
        qobuzModeButton.setSelected(false);
        tidalModeButton.setSelected(false);
        inputButton.setSelected(false);

        // Artist and album-artist modes share the artist tab; kUnsorted selects no tab.
        switch (sortMode_) {
            case kSortByName:
                songSortButton.setSelected(true);
                break;
            case kSortByAlbum:
                albumSortButton.setSelected(true);
                break;
            case kSortByYear:
                yearButton.setSelected(true);
                break;
            case kSortByGenre:
                genreButton.setSelected(true);
                break;
            case kSortByArtist:
            case kSortByAlbumArtist:
                artistSortButton.setSelected(true);
                break;
            case kSortByComposer:
                composerButton.setSelected(true);
                break;
            case kSortByLastMod:
                lastModButton.setSelected(true);
                break;
            case kSortUPNP:
                upnpModeButton.setSelected(true);
                break;
            case kSortRadio:
                radioModeButton.setSelected(true);
                break;
            case kSortInput:
                inputButton.setSelected(true);
                break;
            case kSortTidal:
                tidalModeButton.setSelected(true);
                break;
            case kSortQobuz:
                qobuzModeButton.setSelected(true);
                break;
            default:
                break;
        }
        // The title and search icon follow the new mode. Grey text removes any red left by a
        // failed search in the previous mode.
        updateTitleForSort(sortMode_);
        updateModeIcons(false);
        searchField.clearFocus();
        searchField.setTextColor(Color.GRAY);
    }

    /**
     * Appends the selection count to the stored plain title. Example: titleText "Album: 42" with
     * count 3 shows "Album: 42, <selected label>: 3"; a count of 0, or folder mode, restores the
     * plain title.
     */
    public void updateTitleCount(int count) {
        if (titleView == null) {
            return;
        }
        if (count != 0 && sortMode != BrowseData.SortMode.kSortUPNP) {
            String countLabel = String.format(", %s: %d", getString(StringResources.selected),
                    count);

            titleView.setText(titleText + countLabel);
        } else {
            titleView.setText(titleText);
        }
    }

    /**
     * The flag is written at once and read later on the UI thread, so when calls come quickly the
     * last one wins. Showing progress also keeps the screen on; hiding it hands that back to
     * ResetScreenON on the main window.
     */
    public void setProgressVisible(boolean v) {
        progressVisible = v;
        MainWindowController.mainWindow.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressVisible) {
                    titleProgress.setVisibility(View.VISIBLE);
                    MainWindowController.mainWindow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    titleProgress.setVisibility(View.GONE);
                    MainWindowController.mainWindow.ResetScreenON();
                }
            }
        });
    }

    /**
     * Reuses a live thread and handler; otherwise it starts a new HandlerThread and binds handler
     * to its looper. getLooper waits until the thread has prepared its looper, so the handler is
     * usable as soon as this returns.
     */
    public void startHandlerThread() {
        if (handlerThread != null && handlerThread.isAlive() && handler != null) {
            return;
        }
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Writes a title into either the plain titleView (library modes) or the tappable titleButton
     * (folder, Tidal, Qobuz), and sets the back button and order button to match. A null or empty
     * title reuses the text already in titleView. Every branch copies titleView's text into
     * titleText; in the button branches titleView keeps its earlier text, so titleText keeps that
     * earlier text too.
     */
    public void setTitleText(String title) {

        Context context = getContext();

        if (title == null || title.equals("")) {
            if (titleView != null)
                title = titleView.getText().toString();
        }
        // Offline marking applies to library and folder modes only. The startsWith check keeps the
        // prefix from doubling: passing "(Offline) Albums" back in leaves it as is, while "Albums"
        // becomes "(Offline) Albums", assuming that is the offline string.
        if (isOfflineMode && !isOfflineAvailable && sortMode != BrowseData.SortMode.kSortRadio && sortMode != BrowseData.SortMode.kSortTidal && sortMode != BrowseData.SortMode.kSortQobuz) {
            if (context != null) {
                String offlineStr = "(" + context.getString(StringResources.offline) + ") ";
                if (!title.startsWith(offlineStr))
                    title = offlineStr + title;
            }
            if (context != null && titleView != null)
                titleView.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontDisableColor)));
        } else {
            if (context != null && titleView != null)
                titleView.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
        }
        // Pixels per density-independent pixel. At a density of 2.0, the 5 dp horizontal padding
        // becomes 10 px and the 2 dp vertical padding becomes 4 px.
        final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());

        // The order button is hidden first and shown again only by the Tidal branch, so leaving
        // Tidal mode always removes it.
        if (orderButton != null)
            orderButton.setVisibility(View.GONE);
        if (titleButton != null && titleView != null && backButton != null) {

            if (sortMode == BrowseData.SortMode.kSortUPNP) {
                titleButton.setText(title);
                titleButton.setPadding((int) (5 * scale), (int) (2 * scale), (int) (5 * scale), (int) (2 * scale));
                titleButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                // The back button appears only when the model has a folder to go back to; at the
                // root it is hidden.
                if (browseModel.isCurrentUpnpAbsent() == false)
                    backButton.setVisibility(View.VISIBLE);
                else
                    backButton.setVisibility(View.GONE);
            } else if (sortMode == BrowseData.SortMode.kSortTidal) {
                titleButton.setText(title);
                titleButton.setPadding((int) (5 * scale), (int) (2 * scale), (int) (5 * scale), (int) (2 * scale));
                titleButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                if (browseModel.isTidalFirst() == false)
                    backButton.setVisibility(View.VISIBLE);
                else
                    backButton.setVisibility(View.GONE);


                // The order button appears only when there is an earlier Tidal path. Its icon
                // comes from the order stored for the current path, looked up in the provider's
                // tab maps; a failed lookup is printed and the previous icon stays.
                if (browseModel.hasPreviousTidal()) {

                    String tidalPath = browseModel.tidalId;
                    Object res = TidalProvider.getProvider().getStoredOrder(tidalPath);
                    try {
                        // One app target uses view drawables from tabTypes; every other target
                        // uses icon drawables from tabIcons.
                        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac) {
                            orderButton.setImageResource(ThemeResolver.getViewDrawableResourceId(TidalProvider.getProvider().tabTypes.get(res)));
                        } else {
                            orderButton.setImageResource(ThemeResolver.getIconResourceId(TidalProvider.getProvider().tabIcons.get(res)));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (orderButton != null)
                        orderButton.setVisibility(View.VISIBLE);
                }


            } else if (sortMode == BrowseData.SortMode.kSortQobuz) {
                titleButton.setText(title);
                titleButton.setPadding((int) (5 * scale), (int) (2 * scale), (int) (5 * scale), (int) (2 * scale));
                titleButton.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                if (browseModel.isQobuzFirst() == false)
                    backButton.setVisibility(View.VISIBLE);
                else
                    backButton.setVisibility(View.GONE);

            } else {
                // Library modes show plain text with no back button, because those lists have no
                // navigation stack here.
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                titleButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
            }
            titleText = titleView.getText().toString();
        }

    }


    /**
     * Shows a modal notice with a single OK button. setCancelable(false) means only that button
     * can close it.
     */
    public void showLibraryScanningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(StringResources.library_is_scanning_new_music_please_wait)
                .setCancelable(false)
                .setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs the removal of all three child fragments in one transaction, refreshing each adapter
     * just before removal. The fields keep their references afterwards. The title is emptied
     * first, so the setTitleText("") call that follows takes its text from the now-empty
     * titleView.
     */
    public void clearChildFragments() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (allSongFragment != null) {
            allSongFragment.refreshAdapter();
            fragmentTransaction.remove(allSongFragment);
        }
        if (albumFragment != null) {
            albumFragment.refreshAdapter();
            fragmentTransaction.remove(albumFragment);
        }
        if (headerFragment != null) {
            headerFragment.refreshAdapter();
            fragmentTransaction.remove(headerFragment);
        }
        fragmentTransaction.commit();
        titleView.setText("");
        setTitleText("");
    }

    /**
     * Re-checks the composer rule after a category change: with preference 4013 at 0, an active
     * composer sort moves to album sort. The tab visibility is then recomputed in every case.
     */
    public void onCategoryChanged() {
        if (MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4013), 0) == 0) {
            if (sortMode == BrowseData.SortMode.kSortByComposer)
                setSortMode(BrowseData.SortMode.kSortByAlbum);
        }
        updateTabVisibility();
    }

    /**
     * Preference 4011 at 0 means album-artist sorting with its own saved view mode; any other
     * value means track-artist sorting. The two keys let each sort keep its own album/song/header
     * choice.
     */
    public void onArtistClick() {
        if (MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4011), 0) == 0) {
            setSortMode(BrowseData.SortMode.kSortByAlbumArtist);
            applyViewMode("ALBUM_ARTIST_VIEW_MODE");
        } else {
            setSortMode(BrowseData.SortMode.kSortByArtist);
            applyViewMode("ARTIST_VIEW_MODE");
        }
    }

    /**
     * Forces a full re-apply of an artist-type sort. resetSort moves the field to kUnsorted, so
     * the following setSortMode(oldSort) no longer hits the equality early-return and rebuilds the
     * model state and tabs.
     */
    public void reapplyArtistSort() {
        if (sortMode == BrowseData.SortMode.kSortByAlbumArtist ||
                sortMode == BrowseData.SortMode.kSortByArtist ||
                sortMode == BrowseData.SortMode.kSortByComposer) {
            final BrowseData.SortMode oldSort = sortMode;
            resetSort();
            setSortMode(oldSort);
        }
    }

    /**
     * Re-runs the artist tab handler, so an artist or album-artist sort can switch to the other
     * after preference 4011 changes; a composer sort also ends up as one of the two artist sorts.
     */
    public void refreshArtistSort() {
        if (sortMode == BrowseData.SortMode.kSortByAlbumArtist ||
                sortMode == BrowseData.SortMode.kSortByArtist ||
                sortMode == BrowseData.SortMode.kSortByComposer) {
            onArtistClick();
        }
    }

    /**
     * Null-safe read of the shared filter text, so callers can test isEmpty() directly.
     */
    public static String getSearchText() {
        String text = searchText;
        return text == null ? "" : text;
    }

    /**
     * Sets the search field's icon and hint for the current sort mode. Preference 4015 chooses the
     * library behaviour (0 filter, 1 find), and the per-server SEARCH_ON_OFF_KEY, true when
     * absent, decides whether folder mode searches the server or only browses folders. With
     * forceUpdate, any filter is cleared and the field's text is searched again under the current
     * rules.
     */
    public void updateModeIcons(boolean forceUpdate) {
        int nPref = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4015), 0);
        boolean searchOnOff = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0).getBoolean("SEARCH_ON_OFF_KEY", true);

        // A null mode is treated as kUnsorted so the switch below cannot throw.
        if (sortMode == null)
            sortMode = BrowseData.SortMode.kUnsorted;

        switch (sortMode) {
            case kSortByName:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_song));
                break;
            case kSortByAlbum:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_album));
                break;
            case kSortByYear:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_year));
                break;
            case kSortByGenre:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_genre));
                break;
            case kSortByArtist:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
                break;
            case kSortByAlbumArtist:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
                break;
            case kSortByComposer:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_composer));
                break;
            case kSortByLastMod:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_latest_added));
                break;
            case kSortUPNP:
                if (searchOnOff) {
                    filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_search));
                } else {
                    filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_folder));
                }
                break;
            case kSortRadio:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_radio));
                break;
            case kSortTidal:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_tidal));
                break;
            case kSortQobuz:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_qobuz));
                break;
            default:
                filterTypeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_search));
                break;
        }
        // Remote searches always say "search". In library modes the hint follows preference 4015,
        // and a value other than 0 or 1 leaves the previous hint in place.
        if (sortMode == BrowseData.SortMode.kSortUPNP && searchOnOff) {
            searchField.setHint(StringResources.search);
        } else if (sortMode == BrowseData.SortMode.kSortTidal || sortMode == BrowseData.SortMode.kSortQobuz) {
            searchField.setHint(StringResources.search);
        } else if (nPref == 0) {
            searchField.setHint(StringResources.filter);
        } else if (nPref == 1) {
            searchField.setHint(StringResources.find);
        }
        if (forceUpdate) {
            // applySearchFilter(null) clears the old filter before runSearch applies the current
            // text, so a mode change does not keep results filtered with the wrong rules.
            applySearchFilter(null);
            runSearch(searchField.getText().toString());
        }
    }

    /**
     * Builds the Tidal title for the current path and asks the provider for its first page. An
     * empty path is treated as the root "0" and written back into the model, so later reads see
     * the same root.
     */
    public void updateTidalTitle() {
        String path = browseModel.getTidalId();
        if (path == null || path.length() == 0) {
            browseModel.tidalId = "0";
            path = "0";
        }
        // Paths created by searchTidal begin with "SearchItem", so a contained "SearchItem" marks
        // a search result. Its title becomes "<search label>: <name>".
        boolean isSearch = path.contains("SearchItem");
        if (isSearch) {
            setTitleText(String.format("%s: %s", getString(StringResources.search), browseModel.getTidalName(path)));
            TidalProvider.getProvider().loadRange(path, 0, 0);
        } else {
            TidalProvider.getProvider().loadRange(path, 0, 0);
            String name;
            // The root gets the service name; deeper paths use the name the model stored when the
            // path was pushed.
            if ("0".equals(path)) {
                name = "TIDAL";
            } else {
                name = browseModel.getTidalName(path);
            }
            String filter = BrowseViewFragment.getSearchText();
            // The "filtered" tag is added only while a filter is active: searchState 1 and
            // non-empty shared text.
            boolean filterMode = (BrowseViewFragment.getSearchState() == 1 && !(filter == null || filter.isEmpty()));
            if (filterMode) {
                String filterTag = " (" + getString(StringResources.filtered) + ")";
                name += filterTag;
            }
            setTitleText(name);
        }
    }

    /**
     * Moves the current child view to the next (dirDown true) or previous match for the active
     * find. A miss turns the text red but leaves searchState as it was; a hit sets it to 2.
     */
    public void searchNext(boolean dirDown) {
        boolean success = false;
        BrowseData.ViewMode mode = browseModel.getMode();
        switch (mode) {
            case kAllSong:
                if (allSongFragment != null) {
                    success = allSongFragment.jumpToSection(dirDown);
                }
                break;
            case kHeaderView:
                if (headerFragment != null) {
                    success = headerFragment.scrollToNext(dirDown);
                }
                break;
            case kAlbum:
                if (albumFragment != null) {
                    success = albumFragment.searchNext(dirDown);
                }
                break;
            default:
                break;
        }
        if (!success) {
            searchField.setTextColor(Color.RED);
        } else {
            searchState = 2;
        }
    }

    /**
     * Asks the current child view to scroll to the first item matching searchStr. A match stores
     * the text under the current mode's key so loadSearchInfo can restore it; with no child for
     * the mode, the result is false and the field turns red.
     */
    public boolean searchInList(String searchStr) {
        boolean match = false;
        BrowseData.ViewMode mode = browseModel.getMode();
        switch (mode) {
            case kAllSong:
                if (allSongFragment != null) {
                    match = allSongFragment.jumpToItem(searchStr);
                }
                break;
            case kHeaderView:
                if (headerFragment != null) {
                    match = headerFragment.scrollToMatch(searchStr);
                }
                break;
            case kAlbum:
                if (albumFragment != null) {
                    match = albumFragment.scrollToItem(searchStr);
                }
                break;
            default:
                break;
        }
        if (match) {
            saveSearchInfo(searchStr);
            searchState = 2;
        } else {
            searchField.setTextColor(Color.RED);
        }
        return match;
    }

    /**
     * Passes both paths to the model's index cache; does nothing when there is no model.
     */
    public void setBrowseFilter(String path, String filterPath) {
        if (browseModel != null) {
            browseModel.cacheIndexes(path, filterPath);
        }
    }

    /**
     * Restores the text stored for the current library sort into the search field and returns it.
     * Non-library modes clear the field and icons and return "" without reading preferences. The
     * text lives in the per-server preferences named by UPnP_Manager.CurrentServerData, so each
     * server keeps its own.
     */
    public String loadSearchInfo(boolean updateField) {
        String searchInfo;
        String key;
        switch (sortMode) {
            case kSortByName:
                key = "SONG_BROWSE_SEARCH_INFO";
                break;

            case kSortByAlbum:
                key = "ALBUM_BROWSE_SEARCH_INFO";
                break;

            case kSortByYear:
                key = "YEAR_BROWSE_SEARCH_INFO";
                break;

            case kSortByGenre:
                key = "GENRE_BROWSE_SEARCH_INFO";
                break;

            case kSortByArtist:
            case kSortByAlbumArtist:
                key = "ARTIST_BROWSE_SEARCH_INFO";
                break;

            case kSortByComposer:
                key = "COMPOSER_BROWSE_SEARCH_INFO";
                break;

            case kSortByLastMod:
                key = "LAST_MOD_BROWSE_SEARCH_INFO";
                break;
            default:
                // The default branch hides all three search icons and empties the field. setText
                // fires the text watcher, which hides the cancel icon and calls
                // saveSearchInfo(null); in these modes that call returns without changing
                // anything.
                if (searchCancelIcon != null)
                    searchCancelIcon.setVisibility(View.GONE);
                if (searchNextIcon != null)
                    searchNextIcon.setVisibility(View.GONE);
                if (searchPrevIcon != null)
                    searchPrevIcon.setVisibility(View.GONE);
                if (searchField != null) {
                    searchField.setText("");
                    searchField.setTextColor(Color.GRAY);
                }
                return "";
        }
        SharedPreferences searchPreferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        searchInfo = searchPreferences.getString(key, "");
        // The cancel icon follows whether stored text exists; next and previous stay hidden until
        // a new find succeeds.
        if (searchCancelIcon != null) {
            if (searchInfo.isEmpty())
                searchCancelIcon.setVisibility(View.GONE);
            else
                searchCancelIcon.setVisibility(View.VISIBLE);
        }
        if (searchNextIcon != null)
            searchNextIcon.setVisibility(View.GONE);
        if (searchPrevIcon != null)
            searchPrevIcon.setVisibility(View.GONE);
        if (searchField != null) {
            // setText fires the text watcher here as well, so an empty stored value also clears
            // the stored entry through saveSearchInfo(null).
            searchField.setText(searchInfo);
            searchField.setTextColor(Color.GRAY);
        }
        // With updateField, non-empty stored text is searched again at once, so a restored filter
        // or find takes effect.
        if (updateField && !searchInfo.isEmpty())
            runSearch(searchInfo);

        return searchInfo;
    }

    /**
     * Hides progress and sets the field to kUnsorted. The setSortMode call then meets an equal
     * field and returns at its equality check, so the model and tabs keep their old state; the
     * effect is that the next setSortMode call for any mode runs in full.
     */
    public void resetSort() {
        setProgressVisible(false);
        sortMode = BrowseData.SortMode.kUnsorted;
        setSortMode(sortMode);

    }

    /**
     * Routes a search by mode. Folder mode with server search on pushes a search path; Tidal and
     * Qobuz push one only for non-empty text; library modes filter when preference 4015 is 0 and
     * find otherwise. Each remote route hides the keyboard and the next/previous icons. The local
     * sortMode is read from the model through the main window and shadows the field.
     */
    public void runSearch(String searchStr) {
        BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();

        // Library and folder searches need a current server preferences name; without one nothing
        // happens. Radio, Tidal and Qobuz do not need one.
        if (sortMode != BrowseData.SortMode.kSortRadio &&
                sortMode != BrowseData.SortMode.kSortTidal &&
                sortMode != BrowseData.SortMode.kSortQobuz) {
            if (UPnP_Manager.CurrentServerData == null || UPnP_Manager.CurrentServerData.isEmpty())
                return;
        }
        boolean searchOnOff = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0).getBoolean("SEARCH_ON_OFF_KEY", true);
        if (sortMode == BrowseData.SortMode.kSortUPNP && searchOnOff) {
            searchNextIcon.setVisibility(View.GONE);
            searchPrevIcon.setVisibility(View.GONE);
            searchUpnp(searchStr);
            MainWindowController.mainWindow.KeyboardHide(searchField);
            return;
        }
        if (sortMode == BrowseData.SortMode.kSortTidal) {
            searchNextIcon.setVisibility(View.GONE);
            searchPrevIcon.setVisibility(View.GONE);
            if (searchStr.length() > 0) {
                searchTidal(searchStr);
            }
            MainWindowController.mainWindow.KeyboardHide(searchField);
            return;
        }
        if (sortMode == BrowseData.SortMode.kSortQobuz) {
            searchNextIcon.setVisibility(View.GONE);
            searchPrevIcon.setVisibility(View.GONE);
            if (searchStr.length() > 0) {
                searchQobuz(searchStr);
            }
            MainWindowController.mainWindow.KeyboardHide(searchField);
            return;
        }

        int nPref = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4015), 0);
        // Filter mode: empty text clears the filter through applySearchFilter(null); other text
        // applies it.
        if (nPref == 0) {
            searchNextIcon.setVisibility(View.GONE);
            searchPrevIcon.setVisibility(View.GONE);
            if (searchStr.length() <= 0) {
                applySearchFilter(null);
            } else {
                applySearchFilter(searchStr);
            }
            MainWindowController.mainWindow.KeyboardHide(searchField);
            searchField.clearFocus();
        } else {
            // Find mode: the next and previous arrows are shown only after a match, since
            // searchNext needs a starting hit.
            if (searchInList(searchStr)) {
                searchNextIcon.setVisibility(View.VISIBLE);
                searchPrevIcon.setVisibility(View.VISIBLE);
                searchField.clearFocus();
            } else {
                searchNextIcon.setVisibility(View.GONE);
                searchPrevIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the same one-button modal as the scanning notice, using the server-busy message.
     */
    public void showServerBusyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("");
        builder.setMessage(StringResources.server_busy)
                .setCancelable(false)
                .setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handles a tap on a Tidal entry. Non-track entries push their id and title onto the model's
     * Tidal path and return true so the caller reloads; tracks return false and may be sent to the
     * player.
     */
    public boolean onTidalItemClicked(final TidalProvider.MediaItem item) {
        searchState = 0;

        if (!TidalProvider.MediaKind.kTidalTrack.toString().equals(item.type)) {
            browseModel.pushTidalItem(item.itemId, item.title);
            return true;
        } else {
            SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            // Preference 4001 at 1 turns off playing on click. Otherwise preference 4002 at 1
            // only enqueues, and any other value enqueues and plays.
            int clickOption = preferences.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);
            if (clickOption != 1) {
                clickOption = preferences.getInt(SettingsListAdapter.getPreferenceKey(4002), 0);
                final boolean shouldPlay = (clickOption != 1);
                // The track's DIDL goes in as a one-element array with index -1. The call is
                // posted to the background handler and both values are final, so the runnable sees
                // them as they were at tap time.
                final String[] m = {item.toDidl()};


                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LuminController.getInstance().openMediaFromIndex(m, -1,  shouldPlay);
                    }
                });
            }
            return false;
        }
    }

    /**
     * Same flow as onTidalItemClicked, for Qobuz entries: non-tracks push their endpoint and
     * title, tracks honour preferences 4001 and 4002 and are posted to the background handler.
     */
    public boolean onQobuzItemClicked(final QobuzService.BrowseItem item) {
        searchState = 0;

        if (!QobuzService.QobuzType.kQobuzTrack.toString().equals(item.type)) {
            browseModel.pushQobuzItem(item.endpoint, item.itemTitle);
            return true;
        } else {
            SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            int clickOption = preferences.getInt(SettingsListAdapter.getPreferenceKey(4001), 0);
            if (clickOption != 1) {
                clickOption = preferences.getInt(SettingsListAdapter.getPreferenceKey(4002), 0);
                final boolean shouldPlay = (clickOption != 1);
                final String[] m = {item.toDidl()};


                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LuminController.getInstance().openMediaFromIndex(m, -1,  shouldPlay);
                    }
                });
            }
            return false;
        }
    }

    /**
     * Handles a tap on a folder-mode object. Containers push their id and title onto the folder
     * path and return true. Items are always sent to the player: only preference 4002 is read here
     * (1 enqueues without playing), and preference 4001 is not checked.
     */
    public boolean onUpnpItemClicked(MediaObject mediaObject) {
        searchState = 0;
        if (mediaObject.IsContainer()) {
            browseModel.pushUpnpItem(mediaObject.getObjectId(), mediaObject.getTitle());
            return true;
        }
        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        int clickOption = preferences.getInt(SettingsListAdapter.getPreferenceKey(4002), 0);
        final boolean shouldPlay = (clickOption != 1);
        // The DIDL goes through checkAndFixIP before it is handed to the player.
        final String[] m = {UPnP_Manager.checkAndFixIP(mediaObject.getDIDL())};


        getHandler().post(new Runnable() {
            @Override
            public void run() {
                LuminController.getInstance().openMediaFromIndex(m, -1,  shouldPlay);
            }
        });
        return false;
    }

    /**
     * Returns the preference key under which the current mode's scroll position is kept. Library
     * sorts use fixed names; folder, Tidal and Qobuz return the current path id, so each folder
     * has its own position; any other mode returns "".
     */
    public String getPositionKey() {
        String result = "";
        BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        if (BrowseData.SortMode.kSortByName == sortMode)
            result = "NAME_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByAlbum == sortMode)
            result = "ALBUM_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByArtist == sortMode)
            result = "ARTIST_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByAlbumArtist == sortMode)
            result = "ALBUM_ARTIST_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByComposer == sortMode)
            result = "COMPOSER_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByGenre == sortMode)
            result = "GENRE_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByYear == sortMode)
            result = "YEAR_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByLastMod == sortMode)
            result = "LAST_MOD_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortUPNP == sortMode)
            result = browseModel.currentUpnpId;
        else if (BrowseData.SortMode.kSortTidal == sortMode)
            result = browseModel.tidalId;
        else if (BrowseData.SortMode.kSortQobuz == sortMode)
            result = browseModel.qobuzId;
        return result;
    }

    /**
     * Stores a scroll index under the fixed key for the current library sort in the per-server
     * preferences, then switches to the all-song view. For modes outside that list the key stays
     * empty. commit() writes synchronously, so the value is on disk before the view switch starts.
     */
    public void saveViewPosition(int currentViewItemIndex) {
        BrowseData.SortMode sortMode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        String keyItemIndex = "";
        if (BrowseData.SortMode.kSortByName == sortMode)
            keyItemIndex = "NAME_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByAlbum == sortMode)
            keyItemIndex = "ALBUM_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByArtist == sortMode)
            keyItemIndex = "ARTIST_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByAlbumArtist == sortMode)
            keyItemIndex = "ALBUM_ARTIST_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByComposer == sortMode)
            keyItemIndex = "COMPOSER_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByGenre == sortMode)
            keyItemIndex = "GENRE_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByYear == sortMode)
            keyItemIndex = "YEAR_POSITION_INDEX";
        else if (BrowseData.SortMode.kSortByLastMod == sortMode)
            keyItemIndex = "LAST_MOD_POSITION_INDEX";

        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        SharedPreferences.Editor preferenceEditor = preferences.edit();

        preferenceEditor.putInt(keyItemIndex, currentViewItemIndex);
        preferenceEditor.commit();
        showAllSongView();
    }

    /**
     * setText fires the text watcher first; runSearch then runs immediately, without waiting for
     * its 500 ms delay.
     */
    public void setSearchFieldText(String text) {
        searchField.setText(text);
        runSearch(text);
    }

    /**
     * Forwards a multi-select command to whichever child is showing. onCreateView wires 1 play
     * now, 2 play next, 3 play later, 4 replace, 5 select all and 0 select none; the meaning of
     * each code is up to the child's handler.
     */
    public void onMultiSelectAction(int mode) {
        BrowseData.ViewMode viewmode = browseModel.getMode();
        switch (viewmode) {
            case kAllSong:
                if (allSongFragment != null)
                    allSongFragment.performBatchAction(mode);
                break;
            case kHeaderView:
                if (headerFragment != null)
                    headerFragment.applyBulkAction(mode);
                break;
            case kAlbum:
                if (albumFragment != null)
                    albumFragment.performAction(mode);
                break;
            default:
                break;
        }
    }

    /**
     * Re-applies theme resources to every view this fragment owns, then re-shows and reloads the
     * current child. Views are found by resource name through getIdentifier with the main window's
     * package, so a renamed layout id returns no view and the next call on it throws. getView()
     * must be non-null, which is why onViewCreated is the first caller.
     */
    public void refreshView() {
        updateTabVisibility();
        if (settingsDialog != null) {
            settingsDialog.applyTheme();
        }

        MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4006), 0);

        // A boolean resource named "isTablet" chooses between the tablet and phone styling below;
        // onCreateView uses the same flag to choose the layout.
        boolean isTabletLayout = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
        int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Nav_View", "id", MainWindowController.mainWindow.getPackageName());

        View layoutView = getView().findViewById(layoutResId);
        layoutView.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_nav_bar));

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
        layoutView = getView().findViewById(layoutResId);
        layoutView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.AllSongCellColor)));
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Title_Borderup", "id", MainWindowController.mainWindow.getPackageName());
        layoutView = getView().findViewById(layoutResId);
        layoutView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.BrowseTopBorderColor));

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Title_BorderDown", "id", MainWindowController.mainWindow.getPackageName());
        layoutView = getView().findViewById(layoutResId);
        layoutView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.BrowseTopBorderColor));

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Shadow", "id", MainWindowController.mainWindow.getPackageName());
        layoutView = getView().findViewById(layoutResId);
        layoutView.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_browse_shadow));

        maxButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        if (MainWindowController.mainWindow.IsFullBrowseMode())
            maxButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_contract));
        else
            maxButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_expand));
        setupButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        setupButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_settings));
        // The album view button gets the centre drawable when the song button is absent from the
        // switch bar and the left-edge drawable when it is present, matching what setSortMode
        // chose.
        if (switchBar.findViewById(songViewButton.getId()) == null)
            albumViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        else
            albumViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundLeft));

        albumViewButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_view_album));
        songViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        songViewButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_view_song));
        // On tablets the header button is the last of three adjacent buttons and takes the
        // right-edge drawable; on phones it uses the centre drawable.
        if (isTabletLayout)
            headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundRight));
        else
            headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        headerViewButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_view_header));

        // One app target uses tab view drawables; every other target uses tab icons. Backgrounds
        // below are the same for all targets.
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac) {
            inputButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabInput));
            songSortButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabSong));
            albumSortButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabAlbum));
            artistSortButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabArtist));
            composerButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabComposer));
            genreButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabGenre));
            yearButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabYear));
            lastModButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabLastAdd));
            upnpModeButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabFolder));
            tidalModeButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabTidal));
            qobuzModeButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabQobuz));
            radioModeButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabRadio));
            spotifyModeButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabSpotify));
        } else {
            inputButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_input));
            songSortButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_song));
            albumSortButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_album));
            artistSortButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_artist));
            composerButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_composer));
            genreButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_genre));
            yearButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_year));
            lastModButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_latest_added));
            upnpModeButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_folder));
            tidalModeButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_tidal));
            qobuzModeButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_qobuz));
            radioModeButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_radio));
            spotifyModeButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_spotify));
        }

        inputButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        songSortButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabSongBackground));
        albumSortButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        artistSortButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        composerButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        genreButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        yearButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        lastModButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        upnpModeButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        tidalModeButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        qobuzModeButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        radioModeButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));
        spotifyModeButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabBackground));

        playNowButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_now));
        playNowButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        playNextButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_next));
        playNextButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        playLaterButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_later));
        playLaterButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        replaceButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_play_replace));
        replaceButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        selectNoneButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_select_none));
        selectNoneButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        selectAllButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_select_all));
        selectAllButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        // Select-all is hidden on every refresh; nothing in this class shows it again.
        selectAllButton.setVisibility(View.GONE);
        titleButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        backButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        backButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_back));
        orderButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        {
            String tidalPath = browseModel.tidalId;
            Object res = TidalProvider.getProvider().getStoredOrder(tidalPath);
            try {
                if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac) {
                    orderButton.setImageResource(ThemeResolver.getViewDrawableResourceId(TidalProvider.getProvider().tabTypes.get(res)));
                } else {
                    orderButton.setImageResource(ThemeResolver.getIconResourceId(TidalProvider.getProvider().tabIcons.get(res)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        searchCancelIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.icon_cancel));
        searchNextIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_right));
        searchPrevIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_left));
        leftLabel.setTextColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.BrowseJumpViewShow)));
        rightLabel.setTextColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.BrowseJumpViewShow)));
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Vert_Sep", "id", MainWindowController.mainWindow.getPackageName());

        ImageView vertBar = (ImageView) getView().findViewById(layoutResId);
        vertBar.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_divider_vert));
        sortDivider.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.DividerColor)));
        // updateTabVisibility already set the divider at the top of this method; it is hidden
        // here, and the show*View call below, if one runs, sets it again through
        // updateTabVisibility.
        sortDivider.setVisibility(View.GONE);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_Bar", "id", MainWindowController.mainWindow.getPackageName());

        View sortBar = getView().findViewById(layoutResId);
        sortBar.setBackgroundColor(Color.TRANSPARENT);
        // Only the child that matches the model's mode and already exists is re-shown and then
        // reloaded; the others are left alone.
        BrowseData.ViewMode viewMode = browseModel.getMode();
        if (headerFragment != null && viewMode == BrowseData.ViewMode.kHeaderView) {
            showHeaderView();
            headerFragment.refreshAfterChange();
        }
        if (allSongFragment != null && viewMode == BrowseData.ViewMode.kAllSong) {
            showAllSongView();
            allSongFragment.resetAndReload();
        }
        if (albumFragment != null && viewMode == BrowseData.ViewMode.kAlbum) {
            showAlbumView();
            albumFragment.reload();
        }
        // Only library, folder and radio modes mark a tab here; Tidal, Qobuz and input tabs keep
        // whatever selection setSortMode gave them.
        BrowseData.SortMode sortMode = browseModel.getSortMode();
        switch (sortMode) {
            case kSortByName:
                songSortButton.setSelected(true);
                break;
            case kSortByAlbum:
                albumSortButton.setSelected(true);
                break;
            case kSortByYear:
                yearButton.setSelected(true);
                break;
            case kSortByGenre:
                genreButton.setSelected(true);
                break;
            case kSortByArtist:
            case kSortByAlbumArtist:
                artistSortButton.setSelected(true);
                break;
            case kSortByComposer:
                composerButton.setSelected(true);
                break;
            case kSortByLastMod:
                lastModButton.setSelected(true);
                break;
            case kSortUPNP:
                upnpModeButton.setSelected(true);
                break;
            case kSortRadio:
                radioModeButton.setSelected(true);
                break;
            default:
                break;
        }
        // Multi-select always starts hidden after a refresh, and the search icon and hint are
        // updated without re-running the search.
        multiSelFrame.setVisibility(View.GONE);
        updateModeIcons(false);

    }

    /**
     * Static accessors below read or write instance fields through an explicit fragment, so
     * anonymous listeners can reach them with BrowseViewFragment.this.
     */
    public static String getSearchQuery(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.searchQueryText;
    }

    public static int getSearchState() {
        return searchState;
    }

    /**
     * Writes the shared static flag and returns the value written. applySearchState below writes
     * the same static through an instance.
     */
    public static int setSearchState(int i) {
        searchState = i;
        return i;
    }

    public void applySearchState(int i) {
        searchState = i;
    }

    public static void saveSearchInfoFromField(BrowseViewFragment browseViewFragment, String s) {
        browseViewFragment.saveSearchInfo(s);
    }

    public static String setSearchText(String str) {
        searchText = str;
        return str;
    }

    /**
     * Saves view index position for the current sort mode through saveViewModeToPrefs: 0 album, 1
     * song, 2 header.
     */
    public static void setViewModeByIndex(BrowseViewFragment browseViewFragment, int position) {
        browseViewFragment.saveViewModeToPrefs(position);
    }

    public static String setSearchQuery(BrowseViewFragment browseViewFragment, String param) {
        browseViewFragment.searchQueryText = param;
        return param;
    }

    public String getSearchFieldText() {
        String res = searchField.getText().toString();
        return res;
    }

    /**
     * Handles back for the three remote modes: when the model is not at its root, it pops to the
     * previous path and shows the view mode stored for that path. If that kind of child is already
     * showing with an adapter, it resets the position and reloads in place; otherwise it builds
     * the child. Returns true when handled; at a root, for library modes, or for any other key it
     * returns false so the caller can act.
     */
    public boolean onKeyBack(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sortMode == BrowseData.SortMode.kSortUPNP) {
                if (browseModel.isCurrentUpnpAbsent() == false) {
                    browseModel.getPreviousUpnpId();
                    // The stored value for a path is its view mode as a string; parseViewMode
                    // turns it back into an enum, and anything other than header view leads to the
                    // album grid.
                    BrowseData.ViewMode backupMode = BrowseData.ViewMode.parseViewMode(browseModel.upnpValues.getAsString(browseModel.currentUpnpId));
                    BrowseData.ViewMode viewMode = browseModel.getMode();
                    if (backupMode == BrowseData.ViewMode.kHeaderView) {
                        if (backupMode == viewMode && headerFragment != null && headerFragment.getListAdapter() != null) {
                            headerFragment.resetPosition();
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        } else {
                            showHeaderView();
                        }
                    } else {
                        if (backupMode == viewMode && albumFragment != null && albumFragment.getAdapter() != null) {
                            albumFragment.resetPosition();
                            albumFragment.getAdapter().reload();
                        } else {
                            showAlbumView();
                        }
                    }
                    return true;
                }
            } else if (sortMode == BrowseData.SortMode.kSortTidal) {
                if (browseModel.isTidalFirst() == false) {
                    browseModel.getPreviousTidalId();
                    BrowseData.ViewMode backupMode = BrowseData.ViewMode.parseViewMode(browseModel.tidalValues.getAsString(browseModel.tidalId));
                    BrowseData.ViewMode viewMode = browseModel.getMode();
                    if (backupMode == BrowseData.ViewMode.kHeaderView) {
                        if (backupMode == viewMode && headerFragment != null && headerFragment.getListAdapter() != null) {
                            headerFragment.resetPosition();
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        } else {
                            showHeaderView();
                        }
                    } else {
                        if (backupMode == viewMode && albumFragment != null && albumFragment.getAdapter() != null) {
                            albumFragment.resetPosition();
                            albumFragment.getAdapter().reload();
                        } else {
                            showAlbumView();
                        }
                    }
                    return true;
                }
            } else if (sortMode == BrowseData.SortMode.kSortQobuz) {
                if (browseModel.isQobuzFirst() == false) {
                    browseModel.getPreviousQobuzId();
                    BrowseData.ViewMode backupMode = BrowseData.ViewMode.parseViewMode(browseModel.qobuzValues.getAsString(browseModel.qobuzId));
                    BrowseData.ViewMode viewMode = browseModel.getMode();
                    if (backupMode == BrowseData.ViewMode.kHeaderView) {
                        if (backupMode == viewMode && headerFragment != null && headerFragment.getListAdapter() != null) {
                            headerFragment.resetPosition();
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        } else {
                            showHeaderView();
                        }
                    } else {
                        if (backupMode == viewMode && albumFragment != null && albumFragment.getAdapter() != null) {
                            albumFragment.resetPosition();
                            albumFragment.getAdapter().reload();
                        } else {
                            showAlbumView();
                        }
                    }
                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Builds the view: starts the background handler, inflates the tablet or phone layout, finds
     * every control by resource name, attaches the listeners, and finally sets the switch bar from
     * the model's sort mode. Theming and child views follow in onViewCreated through refreshView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startHandlerThread();
        View view;
        final boolean isTabletLayout = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));

        if (isTabletLayout) {
            int tabletLayoutResId = MainWindowController.mainWindow.getResources().getIdentifier("browse_view", "layout", MainWindowController.mainWindow.getPackageName());
            view = inflater.inflate(tabletLayoutResId, container, false);
        } else {
            int phoneLayoutResId = MainWindowController.mainWindow.getResources().getIdentifier("browse_view_phone", "layout", MainWindowController.mainWindow.getPackageName());
            view = inflater.inflate(phoneLayoutResId, container, false);
        }

        int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Switch_Bar", "id", MainWindowController.mainWindow.getPackageName());
        switchBar = (LinearLayout) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Title", "id", MainWindowController.mainWindow.getPackageName());

        titleView = (TextView) view.findViewById(layoutResId);
        // luminBoldTypeface and luminTypeface are static fields on MainWindowController, read when
        // this view is built.
        titleView.setTypeface(MainWindowController.luminBoldTypeface);

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Title_Button", "id", MainWindowController.mainWindow.getPackageName());

        titleButton = (Button) view.findViewById(layoutResId);
        titleButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
        titleButton.setTypeface(MainWindowController.luminBoldTypeface);
        // The title button opens the list dialog for the current remote source: folder mode opens
        // one only while the static field is null, while Tidal and Qobuz dismiss any earlier
        // dialog and open a new one. Dismiss errors are logged and do not stop the new dialog.
        titleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSortMode(BrowseViewFragment.this) == BrowseData.SortMode.kSortUPNP) {
                    if (upnpListDialog == null) {
                        androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                        upnpListDialog = new UpnpListDialog();
                        upnpListDialog.show(fragmentManager, "UpnpListDialog");
                    }
                } else if (getSortMode(BrowseViewFragment.this) == BrowseData.SortMode.kSortTidal) {
                    if (tidalListDialog != null) {
                        try {
                            tidalListDialog.dismiss();
                        } catch (Exception ex) {
                            Logger.error(getTag(BrowseViewFragment.this), ex.toString());
                        }
                    }
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    tidalListDialog = new TidalListDialog();
                    tidalListDialog.show(fragmentManager, "TidalListDialog");
                } else if (getSortMode(BrowseViewFragment.this) == BrowseData.SortMode.kSortQobuz) {
                    if (qobuzListDialog != null) {
                        try {
                            qobuzListDialog.dismiss();
                        } catch (Exception ex) {
                            Logger.error(getTag(BrowseViewFragment.this), ex.toString());
                        }
                    }
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    qobuzListDialog = new UpnpDialog();
                    qobuzListDialog.show(fragmentManager, "QobuzListDialog");
                }
            }
        });
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Back_Button", "id", MainWindowController.mainWindow.getPackageName());

        backButton = (ImageButton) view.findViewById(layoutResId);
        backButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        backButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_back));
        // Reuses the back-key logic, so the on-screen button and the hardware key behave the same.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BrowseViewFragment.this.onKeyBack(KeyEvent.KEYCODE_BACK);

            }
        });
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Order_Button", "id", MainWindowController.mainWindow.getPackageName());

        orderButton = (ImageButton) view.findViewById(layoutResId);
        orderButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.Teac) {
            orderButton.setImageResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TabLastAdd));
        } else {
            orderButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_latest_added));
        }

        // The order icon is tinted black; the tint stays when setTitleText later swaps the image.
        orderButton.setColorFilter(Color.BLACK);
        // Only acts in Tidal mode. The dialog is shown with the current Tidal path as its fragment
        // tag, which ties it to the path it orders.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSortMode(BrowseViewFragment.this) == BrowseData.SortMode.kSortTidal) {
                    if (tidalOrderDialog != null)
                        tidalOrderDialog.dismiss();
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    tidalOrderDialog = new TidalOrderDialog();
                    tidalOrderDialog.show(fragmentManager, browseModel.tidalId);

                }

            }
        });
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Title_Progress", "id", MainWindowController.mainWindow.getPackageName());

        titleProgress = (ProgressBar) view.findViewById(layoutResId);
        // progressVisible may have been set before this view existed, so the bar starts in the
        // matching state.
        if (progressVisible) {
            titleProgress.setVisibility(View.VISIBLE);
        } else {
            titleProgress.setVisibility(View.GONE);
        }

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Search_Filter_Type_Icon", "id", MainWindowController.mainWindow.getPackageName());

        filterTypeIcon = (ImageView) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Search_Cancel_Button", "id", MainWindowController.mainWindow.getPackageName());

        searchCancelIcon = (ImageView) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Search_Next_Button", "id", MainWindowController.mainWindow.getPackageName());
        searchNextIcon = (ImageView) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Search_Prev_Button", "id", MainWindowController.mainWindow.getPackageName());
        searchPrevIcon = (ImageView) view.findViewById(layoutResId);

        // Cancel clears the search in this order: the field (whose text watcher hides the cancel
        // icon and drops the stored text), the shared state and text, the icons, the stored text
        // for the mode, and finally runSearch(""), which clears a library filter or handles the
        // remote empty case.
        searchCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                searchField.clearFocus();
                searchField.setTextColor(Color.GRAY);
                searchState = 0;
                searchText = "";
                searchCancelIcon.setVisibility(View.GONE);
                searchNextIcon.setVisibility(View.GONE);
                searchPrevIcon.setVisibility(View.GONE);
                saveSearchInfo(null);
                runSearch("");

            }
        });
        searchNextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNext(true);
            }
        });
        searchPrevIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchNext(false);
            }
        });
        searchCancelIcon.setVisibility(View.GONE);
        searchNextIcon.setVisibility(View.GONE);
        searchPrevIcon.setVisibility(View.GONE);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("search_filter_layout", "id", MainWindowController.mainWindow.getPackageName());

        // DeviceCapabilities adjusts the search row layout.
        DeviceCapabilities.adjustLayout(view.findViewById(layoutResId));
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Search_Filter", "id", MainWindowController.mainWindow.getPackageName());

        searchField = (EditText) view.findViewById(layoutResId);
        searchField.setTypeface(MainWindowController.luminTypeface);
        searchField.setBackgroundColor(Color.TRANSPARENT);

        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Text watcher with its own main-thread handler. filterRun reads searchQueryText when it
        // runs, not when it is posted, so a delayed run searches the latest text.
        searchField.addTextChangedListener(new TextWatcher() {

            public Handler handler = new Handler();
            public Runnable filterRun = new Runnable() {
                public void run() {
                    runSearch(getSearchQuery(BrowseViewFragment.this));
                }
            };

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit resets the red error colour. An empty field hides the cancel icon and
            // removes the stored text for the mode.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchField.setTextColor(Color.GRAY);
                String field = searchField.getText().toString();
                if (field.equals("")) {
                    searchCancelIcon.setVisibility(View.GONE);
                    saveSearchInfo(null);
                } else {
                    searchCancelIcon.setVisibility(View.VISIBLE);
                }

                String query = getSearchQuery(BrowseViewFragment.this);
                String texts = s.toString();
                // Work happens only when the text differs from the last query. Folder mode with
                // server search on does nothing while typing and waits for the search action.
                if (!query.equals(texts)) {
                    boolean searchOnOff = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0).getBoolean("SEARCH_ON_OFF_KEY", true);
                    if (sortMode == BrowseData.SortMode.kSortUPNP && searchOnOff) {
                        return;
                    }
                    // In find mode the search runs shortly after typing stops
                    if (sortMode != BrowseData.SortMode.kSortQobuz && sortMode != BrowseData.SortMode.kSortTidal
                            && MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4015), 0) == 1) {
                        String search = s.toString();
                        setSearchQuery(BrowseViewFragment.this, search);
                        // Only focused edits schedule a search, so programmatic setText calls from
                        // loadSearchInfo and others do not. removeCallbacks restarts the 500 ms
                        // wait: keys at 0 ms and 300 ms produce a single search at 800 ms.
                        if (searchField.isFocused()) {
                            handler.removeCallbacks(filterRun);
                            handler.postDelayed(filterRun, 500);
                        }
                    }
                }
            }
        });
        // The search action runs the field's text at once. Every action returns true, so the
        // keyboard's default handling never runs for this field.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchStr = v.getText().toString();
                    runSearch(searchStr);
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchField.clearFocus();
                    return true;
                } else
                    return true;
            }
        });

        int id = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Max_Button", "id", MainWindowController.mainWindow.getPackageName());

        maxButton = (ImageButton) view.findViewById(id);
        id = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Setup_Button", "id", MainWindowController.mainWindow.getPackageName());

        setupButton = (ImageButton) view.findViewById(id);

        id = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Switch_To_Album", "id", MainWindowController.mainWindow.getPackageName());

        albumViewButton = (ImageButton) view.findViewById(id);
        id = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Switch_To_Song", "id", MainWindowController.mainWindow.getPackageName());

        songViewButton = (ImageButton) view.findViewById(id);
        id = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Switch_To_Header", "id", MainWindowController.mainWindow.getPackageName());

        headerViewButton = (ImageButton) view.findViewById(id);
        // All three view-switch buttons start hidden; the first show*View call decides which ones
        // appear.
        songViewButton.setVisibility(View.GONE);
        albumViewButton.setVisibility(View.GONE);
        headerViewButton.setVisibility(View.GONE);
        // Phones have no maximize button and no vertical separator next to it.
        if (isTabletLayout == false) {
            maxButton.setVisibility(View.GONE);
            int layoutResId2 = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Vert_Sep", "id", MainWindowController.mainWindow.getPackageName());
            ImageView imageView = (ImageView) view.findViewById(layoutResId2);
            imageView.setVisibility(View.GONE);
        }

        int layoutResId3 = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_Vert", "id", MainWindowController.mainWindow.getPackageName());
        sortDivider = view.findViewById(layoutResId3);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("browse_view_input", "id", MainWindowController.mainWindow.getPackageName());

        inputButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Song", "id", MainWindowController.mainWindow.getPackageName());
        songSortButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Album", "id", MainWindowController.mainWindow.getPackageName());
        albumSortButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Artist", "id", MainWindowController.mainWindow.getPackageName());
        artistSortButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Composer", "id", MainWindowController.mainWindow.getPackageName());
        composerButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Genre", "id", MainWindowController.mainWindow.getPackageName());
        genreButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Year", "id", MainWindowController.mainWindow.getPackageName());
        yearButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_By_Last_Mod", "id", MainWindowController.mainWindow.getPackageName());
        lastModButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_UPnP_Mode", "id", MainWindowController.mainWindow.getPackageName());
        upnpModeButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Tidal_Mode", "id", MainWindowController.mainWindow.getPackageName());
        tidalModeButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Qobuz_Mode", "id", MainWindowController.mainWindow.getPackageName());
        qobuzModeButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Radio_Mode", "id", MainWindowController.mainWindow.getPackageName());
        radioModeButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Spotify_Mode", "id", MainWindowController.mainWindow.getPackageName());
        spotifyModeButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_LeftLabel", "id", MainWindowController.mainWindow.getPackageName());
        leftLabel = (TextView) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_RightLabel", "id", MainWindowController.mainWindow.getPackageName());
        rightLabel = (TextView) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_Frame", "id", MainWindowController.mainWindow.getPackageName());

        multiSelFrame = (FrameLayout) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_PlayNow", "id", MainWindowController.mainWindow.getPackageName());
        playNowButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_PlayNext", "id", MainWindowController.mainWindow.getPackageName());
        playNextButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_PlayLater", "id", MainWindowController.mainWindow.getPackageName());
        playLaterButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_Replace", "id", MainWindowController.mainWindow.getPackageName());
        replaceButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_SelAll", "id", MainWindowController.mainWindow.getPackageName());
        selectAllButton = (ImageButton) view.findViewById(layoutResId);
        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_MultiSel_Cancel", "id", MainWindowController.mainWindow.getPackageName());
        selectNoneButton = (ImageButton) view.findViewById(layoutResId);

        layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Sort_Bar", "id", MainWindowController.mainWindow.getPackageName());
        final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(layoutResId);
        // Show the left/right hints while the sort bar can scroll further in that direction
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollX = scrollView.getScrollX();
                if (scrollX > 0) {
                    getLeftLabel(BrowseViewFragment.this).setVisibility(View.VISIBLE);
                } else {
                    getLeftLabel(BrowseViewFragment.this).setVisibility(View.INVISIBLE);
                }
                // Example: with a 900 px content row in a 400 px bar, scroll offsets below 500
                // show the right hint, and at 500 (fully scrolled) it hides; the left hint shows
                // at any offset above 0.
                if (scrollX < (scrollView.getChildAt(0).getWidth() - scrollView.getWidth())) {
                    getRightLabel(BrowseViewFragment.this).setVisibility(View.VISIBLE);
                } else {
                    getRightLabel(BrowseViewFragment.this).setVisibility(View.INVISIBLE);
                }
            }
        });


        // Loads resampling info before the dialog reads it. The dialog opens only while the static
        // field is null.
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsDialog == null) {
                    UPnP_Manager.getInstance().loadResamplingInfo();
                    androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                    settingsDialog = new SettingsDialog();
                    settingsDialog.show(fragmentManager, "SettingPopUp");
                }

            }
        });
        maxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainWindowController.mainWindow.MaxBrowseClick();
            }
        });
        // Each switch button records the model's current mode in viewMode, saves the chosen index
        // for the current sort (0 album, 1 song, 2 header), and then builds or reloads that view.
        albumViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(BrowseViewFragment.this, browseModel.getMode());
                setViewModeByIndex(BrowseViewFragment.this, 0);
                showAlbumView();
            }
        });
        songViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(BrowseViewFragment.this, browseModel.getMode());
                setViewModeByIndex(BrowseViewFragment.this, 1);
                showAllSongView();
            }
        });

        // Before leaving, the current grid or song list saves its scroll position so coming back
        // can restore it. The album fragment's view is cast to TilingView here without a check.
        headerViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(BrowseViewFragment.this, browseModel.getMode());
                if (BrowseData.ViewMode.kAlbum == getViewMode(BrowseViewFragment.this)) {
                    ((TilingView) albumFragment.getView()).saveScrollPosition();
                }
                if (BrowseData.ViewMode.kAllSong == getViewMode(BrowseViewFragment.this)) {
                    allSongFragment.saveScrollPosition();
                }
                setViewModeByIndex(BrowseViewFragment.this, 2);
                showHeaderView();
            }
        });
        // Each sort tab calls setSortMode and then applyViewMode with its own preference key.
        // applyViewMode runs even when setSortMode returned early, so a refused tab can still
        // change the current child view.
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortInput);
                applyViewMode("INPUT_VIEW_MODE");
            }
        });
        songSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByName);
                applyViewMode("NAME_VIEW_MODE");
            }
        });
        albumSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByAlbum);
                applyViewMode("ALBUM_VIEW_MODE");
            }
        });
        // The artist tab goes through onArtistClick, which chooses between artist and album-artist
        // sorting by preference 4011.
        artistSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onArtistClick();
            }
        });

        composerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByComposer);
                applyViewMode("COMPOSER_VIEW_MODE");
            }
        });
        genreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByGenre);
                applyViewMode("GENRE_VIEW_MODE");
            }
        });
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByYear);
                applyViewMode("YEAR_VIEW_MODE");
            }
        });
        lastModButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortByLastMod);
                applyViewMode("LAST_MOD_VIEW_MODE");
            }
        });
        upnpModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortMode(BrowseData.SortMode.kSortUPNP);
                // This key matches none of the special cases in applyViewMode, so folder mode's
                // view choice comes from the per-server preferences.
                applyViewMode("UPNP__VIEW_MODE");
            }
        });

        tidalModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSortMode(BrowseData.SortMode.kSortTidal);
                applyViewMode("TIDAL_VIEW_MODE");
            }
        });
        qobuzModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSortMode(BrowseData.SortMode.kSortQobuz);
                applyViewMode("QOBUZ_VIEW_MODE");
            }
        });
        radioModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setSortMode(BrowseData.SortMode.kSortRadio);
                applyViewMode("RADIO_VIEW_MODE");
            }
        });

        // Opens the external Spotify app through a spotify: URI. The package check runs first; if
        // the package is missing, or the activity cannot be started, a "Not Installed" dialog is
        // shown. The referrer extra is added only where DeviceCapabilities says it is supported.
        // With no context, the tap does nothing.
        spotifyModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Runnable notInstalled = new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow.browseViewController.getActivity());
                        builder.setTitle("Spotify");
                        builder.setMessage("Not Installed").setCancelable(false).setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                };
                Context ctx = getContext();
                if (ctx != null) {
                    if (!DeviceCapabilities.isPackageInstalled(ctx, "com.spotify.music")) {
                        notInstalled.run();
                        return;
                    }
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("spotify:"));
                        if (DeviceCapabilities.supportsReferrer())
                            intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + BrowseViewFragment.this.getContext().getPackageName()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Logger.error(getTag(BrowseViewFragment.this), ex.toString());
                        notInstalled.run();
                    }
                }
            }
        });

        playNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(1);
            }
        });
        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(2);
            }
        });
        playLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(3);
            }
        });
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(4);
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(5);
            }
        });
        selectNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMultiSelectAction(0);
            }
        });
        // Sets the initial switch bar from the model's sort mode, since setSortMode may have run
        // before this view existed. Only folder and radio modes remove the song button here;
        // setSortMode also removes it for Tidal and Qobuz.
        BrowseData.SortMode sortMode = browseModel.getSortMode();

        if (sortMode == BrowseData.SortMode.kSortInput) {
            switchBar.setVisibility(View.INVISIBLE);
        } else {
            switchBar.setVisibility(View.VISIBLE);
        }
        if (sortMode == BrowseData.SortMode.kSortByName) {
            if (switchBar.findViewById(albumViewButton.getId()) != null)
                switchBar.removeView(albumViewButton);
        }
        if (sortMode == BrowseData.SortMode.kSortUPNP ||
                sortMode == BrowseData.SortMode.kSortRadio) {
            if (switchBar.findViewById(songViewButton.getId()) != null) {
                switchBar.removeView(songViewButton);
                albumViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
            }
        }
        return view;


    }


    /**
     * Observers are registered with the fragment as lifecycle owner, so LiveData delivers the
     * current value right away and stops delivering once the fragment stops. The same state
     * observer listens to both Tidal services.
     */
    @Override
    public void onResume() {
        super.onResume();
        searchField.clearFocus();


        TidalService.getInstance().stateLiveData.observe(this, stateObserver);
        TidalService2.getInstance().stateLiveData.observe(this, stateObserver);
        UPnP_Manager.rendererSourceList.observe(this, rendererListObserver);
    }

    /**
     * Removing the observers here pairs with their registration in onResume, so each resume adds
     * exactly one registration of each.
     */
    @Override
    public void onPause() {
        super.onPause();
        TidalService.getInstance().stateLiveData.removeObserver(stateObserver);
        TidalService2.getInstance().stateLiveData.removeObserver(stateObserver);
        UPnP_Manager.rendererSourceList.removeObserver(rendererListObserver);

    }

    /**
     * refreshView needs getView(), so it runs here rather than in onCreateView. Half a second
     * later the last server stored under "LAST_SERVER_TAG" is loaded, if there is one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String lastServer = MainWindowController.mainWindow.getSharedPreferences("ServerStoreDataTag", 0).getString("LAST_SERVER_TAG", "");
                if (!lastServer.isEmpty()) {
                    UPnP_Manager.getInstance().LoadServer(lastServer);
                }
            }
        }, 500);
    }


    /**
     * Tracks the Tidal service state. Any state other than -2 or -99 is recorded only when it
     * equals 1. For -2 or -99 after a recorded 1 while in Tidal mode: with no last server, the
     * Tidal path is cleared and the current child reloads; with a server, the view falls back to
     * album sorting. The new state is then recorded, so a repeated -2 does not trigger this again.
     */
    public Observer<Integer> stateObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer state) {
            if (state != -2 && state != -99) {
                if (state == 1) {
                    setLoadState(BrowseViewFragment.this, state);
                }
            } else {
                if (getLoadState(BrowseViewFragment.this) == 1 && browseModel.getSortMode() == BrowseData.SortMode.kSortTidal) {
                    if (UPnP_Manager.getLastServer() == null || UPnP_Manager.getLastServer().length() == 0) {
                        browseModel.clearTidalItems();
                        BrowseData.ViewMode viewMode = browseModel.getMode();
                        if (viewMode == BrowseData.ViewMode.kAlbum) {
                            if (albumFragment != null) {
                                albumFragment.resetPosition();
                                if (albumFragment.getAdapter() != null)
                                    albumFragment.getAdapter().reload();
                            }
                        } else if (viewMode == BrowseData.ViewMode.kHeaderView) {
                            if (headerFragment != null) {
                                headerFragment.resetPosition();
                                if (headerFragment.getListAdapter() != null)
                                    ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                            }
                        }
                    } else {
                        setSortMode(BrowseData.SortMode.kSortByAlbum);
                        applyViewMode("ALBUM_VIEW_MODE");
                    }
                }
                setLoadState(BrowseViewFragment.this, state);
            }
        }
    };

    /**
     * Keeps the input tab in step with the renderer's source list. A non-empty list shows the tab
     * and re-applies the input view when input mode is active. An empty list hides it; in input
     * mode with no last server the album grid reloads, otherwise the view falls back to album
     * sorting.
     */
    public Observer<ArrayList<InputSource>> rendererListObserver = new Observer<ArrayList<InputSource>>() {
        @Override
        public void onChanged(ArrayList<InputSource> data) {

            if (data != null && data.size() > 0) {
                getInputButton(BrowseViewFragment.this).setVisibility(View.VISIBLE);
                if (browseModel.getSortMode() == BrowseData.SortMode.kSortInput) {
                    applyViewMode("INPUT_VIEW_MODE");
                }
            } else {
                getInputButton(BrowseViewFragment.this).setVisibility(View.GONE);
                if (browseModel.getSortMode() == BrowseData.SortMode.kSortInput) {
                    if (UPnP_Manager.getLastServer() == null || UPnP_Manager.getLastServer().length() == 0) {
                        if (browseModel.getMode() == BrowseData.ViewMode.kAlbum) {
                            if (albumFragment != null) {
                                albumFragment.resetPosition();
                                if (albumFragment.getAdapter() != null)
                                    albumFragment.getAdapter().reload();
                            }
                        }
                    } else {
                        setSortMode(BrowseData.SortMode.kSortByAlbum);
                        applyViewMode("ALBUM_VIEW_MODE");
                    }
                }
            }
        }
    };

    /**
     * Removes a fragment by tag in its own transaction. Without a fragment manager nothing
     * happens, and a commit after the state was saved is caught and printed instead of being
     * thrown.
     */
    public void removeFragmentByTag(String tag) {
        if (getFragmentManager() == null)
            return;

        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Refreshes radio content. The thread exists only to block on runOnUiThreadAndWait while the
     * callback runs; afterwards it clears headerThread so the next call can start again. The
     * callback always updates tab visibility but refreshes channels and reloads the view only in
     * radio mode.
     */
    public void startRadioLoad() {
        if (headerThread != null) {

            return;
        }
        headerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                UiThreadRunner uiThreadRunner = new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {

                    @Override
                    public void onComplete() {

                        updateTabVisibility();
                        if (getSortMode(BrowseViewFragment.this) != BrowseData.SortMode.kSortRadio)
                            return;
                        browseModel.refreshRadioChannels();
                        BrowseData.ViewMode viewMode = browseModel.getMode();
                        if (viewMode == BrowseData.ViewMode.kAlbum) {
                            // With no album grid or adapter yet there is nothing to reload; the
                            // grid loads channels when it is created.
                            if (albumFragment == null || albumFragment.getAdapter() == null)
                                return;
                            albumFragment.getAdapter().reload();
                        } else if (viewMode == BrowseData.ViewMode.kHeaderView) {
                            if (headerFragment != null && headerFragment.getListAdapter() != null) {
                                ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();

                            }
                        }
                    }

                });
                uiThreadRunner.runOnUiThreadAndWait();
                setHeaderThread(BrowseViewFragment.this, null);
            }
        });
        headerThread.start();
    }


    /**
     * Runs after a Tidal login through the same wait-and-clear pattern as startRadioLoad. The
     * callback dismisses any open login dialog, updates the tabs, and in Tidal mode reloads the
     * view stored for the current path, creating it if it does not exist yet.
     */
    public void startTidalLogin() {
        if (tidalThread != null) {

            return;
        }
        tidalThread = new Thread(new Runnable() {
            @Override
            public void run() {

                UiThreadRunner uiThreadRunner = new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {

                    @Override
                    public void onComplete() {
                        {
                            android.app.Fragment fragment = MainWindowController.mainWindow.getFragmentManager().findFragmentByTag("TIDALLogin");
                            if (fragment != null) {
                                TidalLoginDialog tidalLoginDlg = (TidalLoginDialog) fragment;
                                tidalLoginDlg.dismiss();
                            }
                        }


                        updateTabVisibility();
                        if (getSortMode(BrowseViewFragment.this) != BrowseData.SortMode.kSortTidal)
                            return;

                        BrowseData.ViewMode updateMode = BrowseData.ViewMode.parseViewMode(browseModel.tidalValues.getAsString(browseModel.tidalId));
                        if (updateMode == BrowseData.ViewMode.kHeaderView) {
                            // Without a header list or adapter, showHeaderView builds one;
                            // otherwise the items reload and the saved scroll position is
                            // restored.
                            if (headerFragment == null || headerFragment.getListAdapter() == null) {

                                showHeaderView();
                            } else {
                                ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                                headerFragment.restoreScrollPosition();
                            }
                        } else {
                            if (albumFragment == null || albumFragment.getAdapter() == null) {
                                showAlbumView();
                            } else {
                                albumFragment.getAdapter().reload();
                                View tilingView = albumFragment.getView();
                                // The instanceof check means a grid whose view is not a TilingView
                                // is only reloaded, not initialized again.
                                if (tilingView instanceof TilingView)
                                    ((TilingView) tilingView).init();

                            }
                        }
                    }

                });
                uiThreadRunner.runOnUiThreadAndWait();
                setTidalThread(BrowseViewFragment.this, null);
            }
        });
        tidalThread.start();
    }

    /**
     * Qobuz version of startTidalLogin: dismisses the Qobuz login dialog and reloads the view
     * stored for the current Qobuz path. Unlike the Tidal version, the grid view is cast to
     * TilingView without a check.
     */
    public void startQobuzLogin() {
		if (qobuzThread != null) {
			return;
		}
		qobuzThread = new Thread(new Runnable() {
			@Override
            public void run() {

                UiThreadRunner uiThreadRunner = new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {

					@Override
					public void onComplete() {
						{
							android.app.Fragment fragment = MainWindowController.mainWindow.getFragmentManager().findFragmentByTag("QOBUZLogin");
							if (fragment != null) {
								QobuzLoginDialog qobuzLoginDlg = (QobuzLoginDialog) fragment;
								qobuzLoginDlg.dismiss();
							}
						}


						updateTabVisibility();
						if (getSortMode(BrowseViewFragment.this) != BrowseData.SortMode.kSortQobuz)
							return;

						BrowseData.ViewMode updateMode = BrowseData.ViewMode.parseViewMode(browseModel.qobuzValues.getAsString(browseModel.qobuzId));
						if (updateMode == BrowseData.ViewMode.kHeaderView) {
							if (headerFragment == null || headerFragment.getListAdapter() == null) {

								showHeaderView();
							} else {
								((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
								headerFragment.restoreScrollPosition();
							}
						} else {
							if (albumFragment == null || albumFragment.getAdapter() == null) {
								showAlbumView();
							} else {
								albumFragment.getAdapter().reload();
								((TilingView) albumFragment.getView()).init();

							}
						}
					}

				});
				uiThreadRunner.runOnUiThreadAndWait();
				setQobuzThread(BrowseViewFragment.this, null);
			}
		});
		qobuzThread.start();
	}

    /**
     * Same flow as updateTidalTitle, using the Qobuz path and manager.
     */
    public void updateQobuzTitle() {
		String path = browseModel.getQobuzId();
		if (path == null || path.length() == 0) {
			browseModel.qobuzId = "0";
			path = "0";
		}
		boolean isSearch = path.contains("SearchItem");
		if (isSearch) {
			setTitleText(String.format("%s: %s", getString(StringResources.search), browseModel.getQobuzName(path)));
			// Both branches ask the Qobuz manager for the first page of the path before the title
			// is written.
			MainWindowController.mQobuzManager.loadBrowsePage(path, 0, 0);

		} else {
			MainWindowController.mQobuzManager.loadBrowsePage(path, 0, 0);

			String name;
			if ("0".equals(path)) {
				name = "Qobuz";
			} else {
				name = browseModel.getQobuzName(path);
			}
			String filter = BrowseViewFragment.getSearchText();
			boolean filterMode = (BrowseViewFragment.getSearchState() == 1 && !(filter == null || filter.isEmpty()));
			if (filterMode) {
				String filterTag = " (" + getString(StringResources.filtered) + ")";
				name += filterTag;
			}
			setTitleText(name);
		}
	}

    /**
     * Chooses the child view for a sort tab and shows it. The default index is 1 for
     * NAME_VIEW_MODE and 0 for every other key; input is always 0, radio reads the renderer
     * preferences, Tidal and Qobuz use the mode stored for their current path, and everything else
     * reads the per-server preferences. Example: GENRE_VIEW_MODE stored as 2 shows the header
     * list; a stored 7 matches no case and leaves the current view as it is.
     */
    public void applyViewMode(String viewSettingsKey) {
        int mode = "NAME_VIEW_MODE".equals(viewSettingsKey) ? 1 : 0;
        if ("INPUT_VIEW_MODE".equals(viewSettingsKey)) {
            mode = 0;
        } else if (viewSettingsKey.equalsIgnoreCase("RADIO_VIEW_MODE")) {
            SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, 0);
            mode = preferences.getInt(viewSettingsKey, mode);
        } else if (viewSettingsKey.equalsIgnoreCase("TIDAL_VIEW_MODE")) {
            // A non-negative remaining count means a path exists. The item at that position is
            // fetched and the stored mode for tidalId is read; header view gives index 2, anything
            // else 0. With a negative count the default of 0 stays.
            if (browseModel.countTidalRemaining() >= 0) {
                browseModel.getTidalItemAt(browseModel.countTidalRemaining());
                BrowseData.ViewMode viewMode = BrowseData.ViewMode.parseViewMode(browseModel.tidalValues.getAsString(browseModel.tidalId));
                if (viewMode == BrowseData.ViewMode.kHeaderView) {
                    mode = 2;
                } else {
                    mode = 0;
                }
            }
        } else if (viewSettingsKey.equalsIgnoreCase("QOBUZ_VIEW_MODE")) {
			if (browseModel.countQobuzRemaining() >= 0) {
				browseModel.getQobuzItemAt(browseModel.countQobuzRemaining());
				BrowseData.ViewMode viewMode = BrowseData.ViewMode.parseViewMode(browseModel.qobuzValues.getAsString(browseModel.qobuzId));
				if (viewMode == BrowseData.ViewMode.kHeaderView) {
					mode = 2;
				} else {
					mode = 0;
				}
            }
        } else {
            SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
            mode = preferences.getInt(viewSettingsKey, mode);
        }
        switch (mode) {
            case 0:
                showAlbumView();
                break;

            case 1:
                showAllSongView();
                break;

            case 2:
                showHeaderView();
        }
    }

    /**
     * Returns the background handler, starting the thread first if onCreateView has not done so
     * yet.
     */
    public Handler getHandler() {
        if (handler == null) {
            startHandlerThread();
        }
        return handler;
    }

    /**
     * Stores or removes the search text for the current library sort in the per-server
     * preferences; null or empty removes the key. Remote and unsorted modes are ignored, so their
     * text is never restored. Artist and album-artist share one key.
     */
    public final void saveSearchInfo(String info) {
        String key;
        switch (sortMode) {
            case kSortByName:
                key = "SONG_BROWSE_SEARCH_INFO";
                break;

            case kSortByAlbum:
                key = "ALBUM_BROWSE_SEARCH_INFO";
                break;

            case kSortByYear:
                key = "YEAR_BROWSE_SEARCH_INFO";
                break;

            case kSortByGenre:
                key = "GENRE_BROWSE_SEARCH_INFO";
                break;

            case kSortByArtist:
            case kSortByAlbumArtist:
                key = "ARTIST_BROWSE_SEARCH_INFO";
                break;

            case kSortByComposer:
                key = "COMPOSER_BROWSE_SEARCH_INFO";
                break;

            case kSortByLastMod:
                key = "LAST_MOD_BROWSE_SEARCH_INFO";
                break;
            default:
                return;
        }
        SharedPreferences searchPreferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        if (info != null && !info.isEmpty()) {
            searchPreferences.edit().putString(key, info).commit();
        } else {
            searchPreferences.edit().remove(key).commit();
        }
    }

    /**
     * Applies a filter through the model and reloads the current child view. For folder, Tidal and
     * Qobuz modes the text must be non-empty and have a title match in MediaLibraryDatabase; for
     * radio, the model must contain a matching title. A rejection resets searchState, turns the
     * field red, reloads the view and returns false; radio also clears the shared text. Library
     * modes go straight to loadSearchResults, which also receives null when a filter is being
     * cleared.
     */
    public final boolean applySearchFilter(String info) {
        BrowseData.SortMode mode = sortMode;
        if (mode == BrowseData.SortMode.kSortUPNP) {
            if (info == null || info.isEmpty() || !MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).hasTitleMatch(info)) {

                searchState = 0;
                searchField.setTextColor(Color.RED);
                BrowseData.ViewMode viewMode = browseModel.getMode();
                switch (viewMode) {
                    case kHeaderView:
                        if (headerFragment.getListAdapter() != null)
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        break;

                    case kAlbum:
                        if (albumFragment.getAdapter() != null)
                            albumFragment.getAdapter().reload();
                        break;
                    default:
                        break;
                }
                return false;
            }
        } else if (mode == BrowseData.SortMode.kSortTidal) {
            if (info == null || info.isEmpty() || !MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).hasTitleMatch(info)) {

                searchState = 0;
                searchField.setTextColor(Color.RED);
                BrowseData.ViewMode viewMode = browseModel.getMode();
                switch (viewMode) {
                    case kHeaderView:
                        if (headerFragment.getListAdapter() != null)
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        break;

                    case kAlbum:
                        if (albumFragment.getAdapter() != null)
                            albumFragment.getAdapter().reload();
                        break;
                    default:
                        break;
                }
                return false;
            }
        } else if (mode == BrowseData.SortMode.kSortQobuz) {
            if (info == null || info.isEmpty() || !MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).hasTitleMatch(info)) {

                searchState = 0;
                searchField.setTextColor(Color.RED);
                BrowseData.ViewMode viewMode = browseModel.getMode();
                switch (viewMode) {
                    case kHeaderView:
                        if (headerFragment.getListAdapter() != null)
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        break;

                    case kAlbum:
                        if (albumFragment.getAdapter() != null)
                            albumFragment.getAdapter().reload();
                        break;
                    default:
                        break;
                }
                return false;
            }
        } else if (mode == BrowseData.SortMode.kSortRadio) {

            if (info == null || info.isEmpty() ||

                    !browseModel.containsTitle(info)) {

                searchState = 0;
                searchText = "";
                searchField.setTextColor(Color.RED);
                BrowseData.ViewMode viewMode = browseModel.getMode();

                switch (viewMode) {
                    case kHeaderView:
                        if (headerFragment.getListAdapter() != null)
                            ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                        break;

                    case kAlbum:
                        if (albumFragment.getAdapter() != null)
                            albumFragment.getAdapter().reload();
                        break;
                    default:
                        break;
                }
                return false;
            }
        }

        // On success the shared state and text are set before the reload, so adapters and title
        // builders already see the filter. refreshView then re-themes and reloads the current
        // child.
        if (browseModel.loadSearchResults(info)) {
            searchState = 1;
            searchText = info;
            BrowseData.ViewMode viewMode = browseModel.getMode();
            switch (viewMode) {
                case kAllSong:
                    if (allSongFragment.getListAdapter() != null)
                        ((SongListAdapter) allSongFragment.getListAdapter()).loadData();
                    break;

                case kHeaderView:
                    if (headerFragment.getListAdapter() != null)
                        ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
                    break;

                case kAlbum:
                    if (albumFragment.getAdapter() != null)
                        albumFragment.getAdapter().reload();
                    break;
                default:
                    break;
            }
            refreshView();
            // Library modes rebuild the count title, which now carries the "filtered" tag; remote
            // modes keep their path titles.
            if (sortMode != BrowseData.SortMode.kSortRadio &&
                    sortMode != BrowseData.SortMode.kSortUPNP &&
                    sortMode != BrowseData.SortMode.kSortTidal &&
                    sortMode != BrowseData.SortMode.kSortQobuz) {
                setTitleText(updateTitleForSort(sortMode));
            }
            // The accepted text is stored so loadSearchInfo can restore it for this mode and
            // server.
            saveSearchInfo(info);
            return true;
        }
        // When loadSearchResults rejects the text, the state goes back to 0 and the field turns red. The
        // saved text is left as it was.
        searchState = 0;
        searchField.setTextColor(Color.RED);
        return false;
    }

    /**
     * Loads the current folder path from MediaLibraryDatabase and titles it. Search paths run a
     * search on the stored name instead. The root uses the current server's friendly name and
     * stops without a title when there is no server. Offline mode returns before any of this.
     */
    public void updateSearchUpnp() {
        if (isOfflineMode) {
            return;
        }
        String path = browseModel.currentUpnpId;
        if (path == null || path.length() == 0) {
            path = "0";
        }
        // "SearchItem" paths come from searchUpnp; the name stored with them is the search text
        // that gets searched again.
        boolean isSearch = path.contains("SearchItem");
        if (isSearch) {
            Context context = getContext();
            if (context != null) {
                String searchLabel = context.getString(StringResources.search);
                setTitleText(String.format("%s: %s", searchLabel, browseModel.getUpnpName(path)));
            }
            MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).search(browseModel.getUpnpName(path));
        } else {
            MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).loadItems(path);
            String name;
            if ("0".equals(path)) {
                DeviceData serverData = LuminController.getInstance().getCurrentServer();
                if (serverData != null) {
                    name = serverData.getFriendlyName();
                } else {
                    return;
                }
            } else {
                name = browseModel.getUpnpName(path);
            }
            String filter = BrowseViewFragment.getSearchText();
            boolean filterMode = (BrowseViewFragment.getSearchState() == 1 && !(filter == null || filter.isEmpty()));
            if (filterMode) {
                Context ctx = getContext();
                if (ctx != null) {
                    String filterTag = " (" + ctx.getString(StringResources.filtered) + ")";
                    name += filterTag;
                }
            }
            setTitleText(name);
        }
    }

    public static TextView getLeftLabel(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.leftLabel;
    }

    public static ImageButton getInputButton(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.inputButton;
    }

    public static TextView getRightLabel(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.rightLabel;
    }

    public static BrowseData.SortMode getSortMode(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.sortMode;
    }

    public static BrowseData.ViewMode getViewMode(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.viewMode;
    }

    public static BrowseData.ViewMode setViewMode(BrowseViewFragment browseViewFragment, BrowseData.ViewMode viewMode) {
        browseViewFragment.viewMode = viewMode;
        return viewMode;
    }

    public static long getLastLoginTime(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.lastLoginTime;
    }

    public static long setLastLoginTime(BrowseViewFragment browseViewFragment, long value) {
        browseViewFragment.lastLoginTime = value;
        return value;
    }

    public static long getLoginRetryInterval(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.loginRetryInterval;
    }

    public static EditText getSearchField(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.searchField;
    }

    public static String getTag(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.tag;
    }

    public static ImageView getSearchCancelIcon(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.searchCancelIcon;
    }

    public static ImageView getSearchNextIcon(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.searchNextIcon;
    }

    public static ImageView getSearchPrevIcon(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.searchPrevIcon;
    }

    public static Thread setTidalThread(BrowseViewFragment browseViewFragment, Thread thread) {
        browseViewFragment.tidalThread = thread;
        return thread;
    }

    public static Thread setQobuzThread(BrowseViewFragment browseViewFragment, Thread thread) {
        browseViewFragment.qobuzThread = thread;
        return thread;
    }

    public static Thread setHeaderThread(BrowseViewFragment browseViewFragment, Thread thread) {
        browseViewFragment.headerThread = thread;
        return thread;
    }

    /**
     * loadState is written only by stateObserver, through setLoadState.
     */
    public static int getLoadState(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.loadState;
    }

    public static int setLoadState(BrowseViewFragment browseViewFragment, int state) {
        browseViewFragment.loadState = state;
        return state;
    }

    public static ProgressBar getProgressBar(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.titleProgress;
    }

    public static boolean isProgressVisible(BrowseViewFragment browseViewFragment) {
        return browseViewFragment.progressVisible;
    }

    /**
     * Shows or hides the multi-select button bar; every show*View call hides it.
     */
    public void showMultiSelectFrame(boolean visible) {
        if (visible) {
            multiSelFrame.setVisibility(View.VISIBLE);
        } else {
            multiSelFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the album grid. While the main window is paused it returns at once, because committing
     * a transaction then could throw. If the grid already shows with an adapter and a view, it is
     * rebound and its TilingView initialized again; otherwise a new grid is created, replacing the
     * previous child (and added to the back stack) when coming from song or header view, or added
     * to the empty container otherwise.
     */
    public void showAlbumView() {
		if (MainWindowController.mainWindow.IsPaused()) {
			return;
		}
        updateTabVisibility();
		BrowseData.ViewMode viewMode = browseModel.getMode();
		if (viewMode == BrowseData.ViewMode.kAlbum && (albumFragment != null) && (albumFragment.getAdapter() != null) && (albumFragment.getView() != null)) {
			albumFragment.bindAdapter();
			((TilingView) albumFragment.getView()).init();

		} else {
			// The model's mode is set before the transaction commits, so the new grid reads kAlbum
			// when it loads.
			browseModel.setMode(BrowseData.ViewMode.kAlbum);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			albumFragment = new BrowseGridFragment();

			if (viewMode == BrowseData.ViewMode.kAllSong) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, albumFragment);
				fragmentTransaction.addToBackStack("AlbumViewController");
			} else if (viewMode == BrowseData.ViewMode.kHeaderView) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, albumFragment);
				fragmentTransaction.addToBackStack("AlbumViewController");
			} else {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.add(layoutResId, albumFragment);

			}

			fragmentTransaction.commit();
		}
		boolean isTabletLayout = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));

		// Tablets show all three switch buttons and mark the album one. Phones hide the button for
		// the view already showing.
		if (isTabletLayout) {
			headerViewButton.setVisibility(View.VISIBLE);
			albumViewButton.setVisibility(View.VISIBLE);
			songViewButton.setVisibility(View.VISIBLE);
			headerViewButton.setSelected(false);
			albumViewButton.setSelected(true);
			songViewButton.setSelected(false);

		} else {
			headerViewButton.setVisibility(View.VISIBLE);
			albumViewButton.setVisibility(View.GONE);
            songViewButton.setVisibility(View.VISIBLE);
            // On phones, the header button takes the centre drawable in remote modes, where no
            // song button follows it, and the right-edge drawable otherwise.
            if(sortMode == BrowseData.SortMode.kSortRadio || sortMode == BrowseData.SortMode.kSortUPNP || sortMode == BrowseData.SortMode.kSortTidal || sortMode == BrowseData.SortMode.kSortQobuz)
                headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
            else
				headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundRight));
		}
		showMultiSelectFrame(false);
        // Remote modes keep the path titles set by their own title builders; library modes get the
        // count title.
        if(sortMode != BrowseData.SortMode.kSortRadio && sortMode != BrowseData.SortMode.kSortUPNP && sortMode != BrowseData.SortMode.kSortTidal && sortMode != BrowseData.SortMode.kSortQobuz)
            updateTitleForSort(sortMode);
	}

    /**
     * Header-list version of showAlbumView. An existing header list is reloaded with its scroll
     * position restored; otherwise a new list replaces the previous child or is added to the empty
     * container. headerFragment is not null-checked when the model already reports header view.
     */
    public void showHeaderView() {
		if (MainWindowController.mainWindow.IsPaused()) {
			return;
		}

        updateTabVisibility();
		BrowseData.ViewMode viewMode = browseModel.getMode();
		if (viewMode == BrowseData.ViewMode.kHeaderView && headerFragment.getListAdapter() != null && headerFragment.getView() != null) {
			headerFragment.reloadList();
			headerFragment.restoreScrollPosition();
		} else {
			browseModel.setMode(BrowseData.ViewMode.kHeaderView);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			headerFragment = new BrowseListFragment();
			if (viewMode == BrowseData.ViewMode.kAllSong) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, headerFragment);
				fragmentTransaction.addToBackStack("HeaderViewController");
			} else if (viewMode == BrowseData.ViewMode.kAlbum) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, headerFragment);
				fragmentTransaction.addToBackStack("HeaderViewController");
			} else {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.add(layoutResId, headerFragment);
			}

			fragmentTransaction.commit();
		}
        boolean isTabletLayout = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
        if(isTabletLayout) {
            headerViewButton.setVisibility(View.VISIBLE);
            albumViewButton.setVisibility(View.VISIBLE);
            songViewButton.setVisibility(View.VISIBLE);
            headerViewButton.setSelected(true);
            albumViewButton.setSelected(false);
            songViewButton.setSelected(false);
        }else{
            // On phones the header button is hidden while the header list is showing, leaving the
            // album and song buttons.
            headerViewButton.setVisibility(View.GONE);
            albumViewButton.setVisibility(View.VISIBLE);
            songViewButton.setVisibility(View.VISIBLE);
            headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        }
		showMultiSelectFrame(false);
		if(sortMode != BrowseData.SortMode.kSortRadio && sortMode != BrowseData.SortMode.kSortUPNP && sortMode != BrowseData.SortMode.kSortTidal && sortMode != BrowseData.SortMode.kSortQobuz)
			updateTitleForSort(sortMode);
    }

    /**
     * All-song version of showAlbumView. It first saves index 1 for the current sort, so opening
     * the song list from anywhere (saveViewPosition included) is remembered for that sort. Unlike
     * the other two, it updates the title for every mode.
     */
    public void showAllSongView() {
		if (MainWindowController.mainWindow.IsPaused()) {
			return;
		}
		saveViewModeToPrefs(1);

        updateTabVisibility();
		BrowseData.ViewMode viewMode = browseModel.getMode();
		if (viewMode == BrowseData.ViewMode.kAllSong && allSongFragment.getListAdapter() != null && allSongFragment.getView() != null) {
			allSongFragment.reloadList();
			allSongFragment.restoreScrollPosition();
		} else {
			browseModel.setMode(BrowseData.ViewMode.kAllSong);
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			allSongFragment = new AllSongListFragment();

			if (viewMode == BrowseData.ViewMode.kHeaderView) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, allSongFragment);
				fragmentTransaction.addToBackStack("AllSongViewController");
			} else if (viewMode == BrowseData.ViewMode.kAlbum) {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.replace(layoutResId, allSongFragment);
				fragmentTransaction.addToBackStack("AllSongViewController");
			} else {
				int layoutResId = MainWindowController.mainWindow.getResources().getIdentifier("Browse_View_Browse_View", "id", MainWindowController.mainWindow.getPackageName());
				fragmentTransaction.add(layoutResId, allSongFragment);

			}

			fragmentTransaction.commit();
		}

        boolean isTabletLayout = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
        if(isTabletLayout) {
            headerViewButton.setVisibility(View.VISIBLE);
            albumViewButton.setVisibility(View.VISIBLE);
            songViewButton.setVisibility(View.VISIBLE);
            headerViewButton.setSelected(false);
            albumViewButton.setSelected(false);
            songViewButton.setSelected(true);
        }else{
			headerViewButton.setVisibility(View.VISIBLE);
			albumViewButton.setVisibility(View.VISIBLE);
            songViewButton.setVisibility(View.GONE);
            headerViewButton.setBackgroundResource(ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.ViewSelectorBackgroundCenter));
        }
		showMultiSelectFrame(false);
        updateTitleForSort(sortMode);
    }

    /**
     * Saves view index viewType (0 album, 1 song, 2 header) for the current sort. Radio goes to
     * the renderer preferences so it follows the player; every other mode goes to the per-server
     * preferences, and modes without a case write under an empty key.
     */
    public final void saveViewModeToPrefs(int viewType) {
        SharedPreferences upnpPreferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        SharedPreferences radioPreferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, 0);

        String key;
        boolean isUpnp = true;
        BrowseData.SortMode mode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
        switch (mode) {
            case kSortByName:
                key = "NAME_VIEW_MODE";
                break;
            case kSortByAlbum:
                key = "ALBUM_VIEW_MODE";
                break;
            case kSortByYear:
                key = "YEAR_VIEW_MODE";
                break;
            case kSortByGenre:
                key = "GENRE_VIEW_MODE";
                break;
            case kSortByArtist:
                key = "ARTIST_VIEW_MODE";
                break;
            case kSortByAlbumArtist:
                key = "ALBUM_ARTIST_VIEW_MODE";
                break;
            case kSortByLastMod:
                key = "LAST_MOD_VIEW_MODE";
                break;
            case kSortByComposer:
                key = "COMPOSER_VIEW_MODE";
                break;
            case kSortRadio:
                key = "RADIO_VIEW_MODE";
                isUpnp = false;
                break;
            default:
                key = "";
                break;
        }

        if (isUpnp) {
            upnpPreferences.edit().putInt(key, viewType).commit();
        } else {
            radioPreferences.edit().putInt(key, viewType).commit();
        }
    }

    /**
     * Builds "<sort label>: <count or range>" for the current index, writes it with setTitleText
     * and returns it. Input and unsorted modes write their title directly and hide the title and
     * back buttons. When the model has no current index, only the label is returned and nothing is
     * written.
     */
    public final String updateTitleForSort(BrowseData.SortMode sortMode) {
        String retStr = null;
        Context ctx = getContext();
        if (titleView != null && ctx != null) {

            titleView.setTextColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowSongLabelFontColor)));
        }
        if (sortMode == null)
            return retStr;
        switch (sortMode) {
            case kSortByName:
                retStr = getString(StringResources.song) + ": ";
                break;

            case kSortByAlbum:
                retStr = getString(StringResources.album) + ": ";
                break;

            case kSortByYear:
                retStr = getString(StringResources.year) + ": ";
                break;

            case kSortByGenre:
                retStr = getString(StringResources.genre) + ": ";
                break;

            case kSortByArtist:
                retStr = getString(StringResources.song_artist) + ": ";
                break;

            case kSortByAlbumArtist:
                retStr = getString(StringResources.album_artist) + ": ";
                break;

            case kSortByComposer:
                retStr = getString(StringResources.composer) + ": ";
                break;

            case kSortByLastMod:
                retStr = getString(StringResources.last_modified) + ": ";
                break;
            case kSortUPNP:
                retStr = getString(StringResources.folder) + ": ";
                break;
            case kSortRadio:
                retStr = getString(StringResources.internet_radio) + ": ";
                break;
            case kSortTidal:
                retStr = "Tidal: ";
                break;
            case kSortQobuz:
                retStr = "Qobuz: ";
                break;
            case kSortInput:
                retStr = getString(StringResources.input);
                if(titleView != null)
                    titleView.setText(retStr);
                if(titleButton != null)
                    titleButton.setVisibility(View.GONE);
                if(backButton != null)
                    backButton.setVisibility(View.GONE);
                return retStr;
            default:
                if(titleView != null)
                    titleView.setText("");
                if(titleButton != null)
                    titleButton.setVisibility(View.GONE);
                if(backButton != null)
                    backButton.setVisibility(View.GONE);
                return "";
        }
        BrowseRows browseState = browseModel.getCurrentIndex();
        if (browseState != null) {
            // Year and last-modified sorts show a year range taken from the third column of the
            // track rows, using the first four characters of each value.
            if (sortMode == BrowseData.SortMode.kSortByYear || sortMode == BrowseData.SortMode.kSortByLastMod) {
                ArrayList<ArrayList<String>> lastSongList = browseState.getTrackRows();
                if (lastSongList != null && lastSongList.size() != 0) {
                    // Years run from the first to the last entry with a positive year value
                    int size = lastSongList.size();
                    int year2 = 0;
                    int in = 0;
                    // Scans forward for the first positive year, and the next loop scans backward
                    // for the last one. A value that fails to parse leaves the previous number in
                    // place. Example: years "", "2001", "1995" give 2001 from the front and 1995
                    // from the back, so the title ends in "1995-2001".
                    do {
                        ArrayList<String> buf = lastSongList.get(in++);
                        String year = buf.get(2);
                        if (year.length() > 4)
                            year = year.substring(0, 4);
                        try {
                            year2 = Integer.parseInt(year);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    } while (year2 <= 0 && size > in);
                    in = size - 1;
                    int year3 = 0;
                    do {
                        ArrayList<String> buf = lastSongList.get(in--);
                        String year = buf.get(2);
                        if (year.length() > 4)
                            year = year.substring(0, 4);
                        try {
                            year3 = Integer.parseInt(year);
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    } while (year3 <= 0 && in >= 0);
                    // Equal ends show a single year; both at 0, when no row parsed, show
                    // "Unknown".
                    if (year3 == year2) {
                        if (year2 == 0)
                            retStr = retStr + "Unknown";
                        else
                            retStr = retStr + Integer.toString(year2);
                    } else
                        retStr = retStr + Integer.toString(year3) + "-" + Integer.toString(year2);
                }
            } else {
                ArrayList indexList;
                // Artist, album artist, composer and genre count track rows; the other sorts count
                // album rows.
                if (sortMode == BrowseData.SortMode.kSortByAlbumArtist || sortMode == BrowseData.SortMode.kSortByArtist || sortMode == BrowseData.SortMode.kSortByComposer || sortMode == BrowseData.SortMode.kSortByGenre)
                    indexList = browseState.getTrackRows();
                else
                    indexList = browseState.getAlbumRows();
                if (indexList != null && indexList.size() > 0) {
                    // Song sort adds the first two numbers of the last index row instead of
                    // counting rows. Example: a last row starting "120", "8" gives a count of 128.
                    if (sortMode == BrowseData.SortMode.kSortByName) {
                        ArrayList lastIndexArray = (ArrayList) indexList.get(indexList.size() - 1);
                        String atoi_val = (String) lastIndexArray.get(0);
                        int count1 = Integer.parseInt(atoi_val);
                        atoi_val = (String) lastIndexArray.get(1);
                        int count2 = Integer.parseInt(atoi_val);
                        retStr = retStr + Integer.toString(count1 + count2);
                    } else
                        retStr = retStr + Integer.toString(indexList.size());
                } else {
                    retStr = retStr + "0";
                }
            }
            String filter = BrowseViewFragment.getSearchText();
            boolean filterMode = (BrowseViewFragment.getSearchState() == 1 && !(filter == null || filter.isEmpty()));
            if (filterMode)
                retStr += " (" + getString(StringResources.filtered) + ")";
            setTitleText(retStr);
        }
        return retStr;
    }

    /**
     * Recomputes which tabs are visible. Library sort tabs need the library shown and a server id;
     * composer also needs preference 4013 to be non-zero. Folder, radio, input, Tidal, Qobuz and
     * Spotify depend on the controller and the renderer's source list. The divider shows when any
     * tab is visible.
     */
    public void updateTabVisibility() {
		{
			int tabVisibility = View.GONE;
			if (browseModel.isLibraryShown() && browseModel.hasServerId())
				tabVisibility = View.VISIBLE;

			songSortButton.setVisibility(tabVisibility);
			albumSortButton.setVisibility(tabVisibility);
			artistSortButton.setVisibility(tabVisibility);
			int showComposer = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4013), 0);
			if (showComposer == 0) {
				composerButton.setVisibility(View.GONE);
			} else {
				composerButton.setVisibility(tabVisibility);
			}

			genreButton.setVisibility(tabVisibility);
			yearButton.setVisibility(tabVisibility);

            LuminController controller = LuminController.getInstance();
			upnpModeButton.setVisibility(controller.getCurrentServer() != null ?View.VISIBLE:View.GONE);
			// The last-modified tab needs the library shown and the same server-type check that
			// setSortMode uses for last-modified sorting.
			lastModButton.setVisibility((browseModel.isLibraryShown() && browseModel.isMinimOrLuminServer()) ? View.VISIBLE : View.GONE);


			radioModeButton.setVisibility(controller.isRadioSupported() ? View.VISIBLE : View.GONE);

			ArrayList<InputSource> targetList = UPnP_Manager.rendererSourceList.getValue();
			inputButton.setVisibility((targetList != null && targetList.size() > 0) ? View.VISIBLE : View.GONE);
			tidalModeButton.setVisibility((controller.isTidalSupported() && controller.isTidalEnabled()) ? View.VISIBLE : View.GONE);
			qobuzModeButton.setVisibility((controller.isQobuzSupported() && controller.isQobuzEnabled()) ? View.VISIBLE : View.GONE);
			spotifyModeButton.setVisibility(controller.isSpotifySupported() ? View.VISIBLE : View.GONE);
			sortDivider.setVisibility((tabVisibility == View.VISIBLE || inputButton.getVisibility() == View.VISIBLE || upnpModeButton.getVisibility() == View.VISIBLE || lastModButton.getVisibility() == View.VISIBLE || radioModeButton.getVisibility() == View.VISIBLE || tidalModeButton.getVisibility() == View.VISIBLE || qobuzModeButton.getVisibility() == View.VISIBLE|| spotifyModeButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Starts a Tidal search by pushing a "SearchItem"-prefixed path whose name is the search text;
     * updateTidalTitle recognizes that prefix. The current grid or header list resets to the top
     * and reloads to show results; the song list is not reloaded.
     */
    public void searchTidal(String info) {
        browseModel.pushTidalItem("SearchItem" + info, info);
        BrowseData.ViewMode viewMode = browseModel.getMode();
        if (viewMode == BrowseData.ViewMode.kAlbum) {
            if (albumFragment != null) {
                albumFragment.resetPosition();
                if (albumFragment.getAdapter() != null)
                    albumFragment.getAdapter().reload();
            }
        } else if (viewMode == BrowseData.ViewMode.kHeaderView) {
            if (headerFragment != null) {
                headerFragment.resetPosition();
                if (headerFragment.getListAdapter() != null)
                    ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
            }
        }
    }

    /**
     * Qobuz version of searchTidal: pushes a "SearchItem" path on the Qobuz stack, which
     * updateQobuzTitle recognizes, and reloads the current grid or header list from the top.
     */
    public void searchQobuz(String info) {
        browseModel.pushQobuzItem("SearchItem" + info, info);
        BrowseData.ViewMode viewMode = browseModel.getMode();
        if (viewMode == BrowseData.ViewMode.kAlbum) {
            if (albumFragment != null) {
                albumFragment.resetPosition();
                if (albumFragment.getAdapter() != null)
                    albumFragment.getAdapter().reload();
            }
        } else if (viewMode == BrowseData.ViewMode.kHeaderView) {
            if (headerFragment != null) {
                headerFragment.resetPosition();
                if (headerFragment.getListAdapter() != null)
                    ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
            }
        }

    }

    /**
     * Folder version of searchTidal: pushes a "SearchItem" path on the folder stack, which
     * updateSearchUpnp turns into a database search, and reloads the current grid or header list
     * from the top.
     */
    public void searchUpnp(String info) {
        browseModel.pushUpnpItem("SearchItem" + info, info);
        BrowseData.ViewMode viewMode = browseModel.getMode();
        if (viewMode == BrowseData.ViewMode.kAlbum) {
            if (albumFragment != null) {
                albumFragment.resetPosition();
                if (albumFragment.getAdapter() != null)
                    albumFragment.getAdapter().reload();
            }
        } else if (viewMode == BrowseData.ViewMode.kHeaderView) {
            if (headerFragment != null) {
                headerFragment.resetPosition();
                if (headerFragment.getListAdapter() != null)
                    ((BrowseListAdapter) headerFragment.getListAdapter()).reloadItems();
            }
        }
    }

}
