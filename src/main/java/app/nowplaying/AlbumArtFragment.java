/*
 * Shows full-screen album art with title, artist, album and a details line for the track now
 * playing, and lets a tap hand control back to the album view. refreshAlbumArt is the central
 * path: it picks the track and art URL from the current source or from a pending action, fills the
 * text views on the calling thread, and starts a worker thread that loads the bitmap through a
 * disk cache (downloading it if needed) and posts the result back to the UI thread. The
 * imageLoaded and loadedAlbumArtUrl flags are shared between that worker and the UI runnables, and
 * they stop the same URL from being decoded twice. The views must be bound in onViewCreated before
 * any refresh or reset reaches them.
 */
package app.nowplaying;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import app.theme.ThemeResolver;
import app.image.FileUtils;
import app.image.ImageFetcher;
import app.image.Logger;
import app.browse.BrowseViewFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;
import streamplayer.util.ScalingView;

public class AlbumArtFragment extends Fragment {

    /**
     * URL of the art to show next; refreshAlbumArt overwrites it from the track or rewrites its
     * host before the worker thread reads it.
     */
    public String albumArtUrl = "";
    /**
     * Set on the UI thread once a bitmap or the blank placeholder has been applied; together with
     * loadedAlbumArtUrl it lets the worker skip a reload of the same URL.
     */
    public Boolean imageLoaded = false;
    /**
     * The URL that was last applied to the image view, compared case-insensitively with
     * albumArtUrl to skip a repeated load.
     */
    public String loadedAlbumArtUrl = "";
    /**
     * Zero means no pending action; a positive value is consumed by the next refreshAlbumArt in
     * album art view mode, which then sets it back to zero.
     */
    public int pendingAction = 0;

    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }

    public void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    /**
     * Text, image and load flags are reset on the UI thread. Clearing imageLoaded makes the next
     * refresh reload even the same URL. This does nothing outside album art view mode.
     */
    public void resetAlbumArt() {
        try {
            // Outside album art view mode the views are left untouched, so the previous art stays
            // until the next reset in that mode.
            if(MainWindowController.mainWindow.IsAlbumArtViewMode()) {

                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                    public void run() {
                        //Reset the album view controls
                        songTitleView.setText("");
                        artistView.setText("");
                        albumView.setText("");
                        detailsView.setText("");
                        scalingView.setScale(1f);
                        albumArtView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_500x500));
                        AlbumArtFragment.this.imageLoaded = false;
                        AlbumArtFragment.this.loadedAlbumArtUrl = "";
                    }
                });
            }

        } catch(Exception exp) {
            Logger.error(logTag, exp.toString());
        }
    }

    //Fullscreen album art view
    public RecyclingImageView albumArtView;
    public ScalingView scalingView;
    public TextView songTitleView;
    public TextView artistView;
    public TextView albumView;
    public TextView detailsView;
    public LinearLayout controlsView;
    /**
     * Created when the fragment is constructed, so it posts to the looper of the thread that built
     * the fragment.
     */
    public Handler handler = new Handler();
    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // The fade leaves alpha at 0 before the view goes GONE, which is why showControls sets
            // alpha back to 1 before showing it again.
            controlsView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsView.setVisibility(View.GONE);
                        }
                    });
        }
    };
    public String detailThird;
    public String detailFourth;
    public String detailFifth;
    public String detailFirst;
    public String detailSecond;

    /**
     * Host swapped into albumArtUrl when pendingAction is 3.
     */
    public static String cdnHost = "cdn-radiotime-logos.tunein.com";
    public ImageFetcher imageFetcher;
    public final String logTag = AlbumArtFragment.class.getName();

    /**
     * Returns null for a null or empty URL, and also when the file is not cached and the download
     * fails, in which case the server album art folder is not tried.
     */
    public final Bitmap loadCachedBitmap(String imageURL) {
        if (imageURL != null && !imageURL.isEmpty()){
            // Primary cache path: diskCacheDir/Image_Cache/ followed by the URL mapped through
            // FileUtils.getCacheFileName.
            String dir = MainWindowController.cacheParams.diskCacheDir.toString() + File.separator + "Image_Cache" + File.separator;
            // The same URL always maps to the same file name, so a file written by one call is
            // found by later ones.
            String fileName = dir + FileUtils.getCacheFileName(imageURL);
            Bitmap iconBitmap;
            File file = new File(fileName);
            //create directories if necessary
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            //download if not in cache
            synchronized (AlbumArtFragment.class) {
                // The existence check and the download run under one class-wide lock, so two
                // fragments or threads cannot write the same cache file at once, and downloads run
                // one at a time.
                if (!file.exists() && !downloadBitmap(imageURL, fileName)) {
                    return null;
                }
            }
            // A decode can still return null if the cached file is not a readable image; only then
            // is the second folder, named after the current server data, checked.
            iconBitmap = BitmapFactory.decodeFile(fileName);
            if(iconBitmap == null) {
                //Not found in the image cache, try the album art cache of the current server
                dir = MainWindowController.cacheParams.diskCacheDir.toString() + File.separator + UPnP_Manager.CurrentServerData + File.separator + "AlbumArt" + File.separator;
                fileName = dir + FileUtils.getCacheFileName(imageURL);
                if(new File(fileName).exists()) {
                    iconBitmap = BitmapFactory.decodeFile(fileName);
                }
            }
            return iconBitmap;
        }
        return null;
    }

    //Fetches a remote bitmap over HTTP and saves it locally
    public final boolean downloadBitmap(String url, String file) {
        if (url == null || url.length() == 0)
            return false;
        HttpURLConnection connection = null;
        BufferedOutputStream bos = null;
        BufferedInputStream
                bis = null;
        try {
            // The output file is opened before the connection, so a bad URL still leaves an empty
            // file, which the delete at the end removes.
            File f = new File(file);
            FileOutputStream out = new FileOutputStream(f);
            bos = new BufferedOutputStream(out, 8192);
            //connect
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();

            bis = new BufferedInputStream(connection.getInputStream(), 8192);
            // Bytes are read and written one at a time, and the 8192-byte buffers on both streams
            // keep this from turning into one system call per byte.
            int byte1;
            //save bytes to file
            while ((byte1 = bis.read()) != -1)
                bos.write(byte1);
            // Closing bos here flushes the last buffered bytes to the file before the caller
            // decodes it, and a failed flush counts as a failed download.
            bos.close();
            return true;
        } catch (IOException e) {
            Log.e(logTag, "Error in downloadBitmap - " + e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            //clean up connections
            if (connection != null)
                connection.disconnect();
            try {
                if (bos != null) {
                    bos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached only on failure, because the success path returned from inside the try.
        new File(file).delete();
        return false;
    }

    public void showControls() {
        controlsView.setVisibility(View.VISIBLE);
        controlsView.setAlpha(1f);
        // Removing the pending hide first restarts the five-second countdown, so calls 2 seconds
        // apart keep the controls visible until 5 seconds after the last call.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000);
    }

    /**
     * Each detail setter stores its value and refreshes at once, so setting all five in a row runs
     * five refreshes, each of which may start its own loader thread.
     */
    public void setDetailThird(String thirdDetail) {
        detailThird = thirdDetail;
        refreshAlbumArt();
    }

    public void setDetailFifth(String fifthDetail) {
        detailFifth = fifthDetail;
        refreshAlbumArt();
    }

    public void setDetailFourth(String fourthDetail) {
        detailFourth = fourthDetail;
        refreshAlbumArt();
    }

    public void setDetailFirst(String firstDetail) {
        detailFirst = firstDetail;
        refreshAlbumArt();
    }

    public void setDetailSecond(String secondDetail) {
        detailSecond = secondDetail;
        refreshAlbumArt();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Empty strings rather than null, so the details line built in refreshAlbumArt never
        // prints the word null; empty details still leave their separating spaces, for example
        // first "a", third "c" and the rest empty gives "a  c  ".
        detailFirst = "";
        detailSecond = "";
        detailThird = "";
        detailFourth = "";
        detailFifth = "";
        imageLoaded = false;
        loadedAlbumArtUrl = "";
    }

    /**
     * The layout id is looked up by name at runtime, so renaming the layout resource makes
     * getIdentifier return 0 and inflation fails.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                getResources().getIdentifier("fullscreen_albumview", "layout", MainWindowController.mainWindow.getPackageName()),
                container, false);

    }

    /**
     * Switches off the shared image fetcher that onViewCreated switched on and clears the URL and
     * pending action so a new instance starts empty.
     */
    @Override
    public void onDestroy() {
        //Disable the image fetcher and clean up
        MainWindowController.mImageFetcher.setActive(false);
        albumArtUrl = "";
        pendingAction = 0;
        super.onDestroy();
    }

    /**
     * getView() is non-null here because onCreateView has returned the inflated layout; each view
     * is found by a resource name resolved at runtime.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Enable the image fetcher since the album view is active
        MainWindowController.mImageFetcher.setActive(true);
        controlsView = (LinearLayout) getView().findViewById(getResources().getIdentifier("fullscreen_content_controls", "id", MainWindowController.mainWindow.getPackageName()));
        albumArtView = (RecyclingImageView) getView().findViewById(getResources().getIdentifier("FullscrnAlbum", "id", MainWindowController.mainWindow.getPackageName()));
        scalingView = (ScalingView) getView().findViewById(getResources().getIdentifier("scaling_view", "id", MainWindowController.mainWindow.getPackageName()));
        songTitleView = (TextView) getView().findViewById(getResources().getIdentifier("FullscrnSongTitle", "id", MainWindowController.mainWindow.getPackageName()));
        artistView = (TextView) getView().findViewById(getResources().getIdentifier("FullscrnSongArtist", "id", MainWindowController.mainWindow.getPackageName()));
        albumView = (TextView) getView().findViewById(getResources().getIdentifier("FullscrnSongAlbum", "id", MainWindowController.mainWindow.getPackageName()));
        detailsView = (TextView) getView().findViewById(getResources().getIdentifier("FullscrnSongDetails", "id", MainWindowController.mainWindow.getPackageName()));

        songTitleView.setTypeface(MainWindowController.luminTypeface);
        artistView.setTypeface(MainWindowController.luminTypeface);
        albumView.setTypeface(MainWindowController.luminTypeface);
        detailsView.setTypeface(MainWindowController.luminTypeface);

        //The text size needs to be changed based on the size of the screen
        if(!getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()))) {
            // Phones get these fixed sizes; on tablets the sizes from the layout stay.
            songTitleView.setTextSize(20f);
            artistView.setTextSize(16f);
            albumView.setTextSize(16f);
            detailsView.setTextSize(10f);
        }

        scalingView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainWindowController.mainWindow.ShowAlbumMode();
            }
        });
        imageFetcher = new ImageFetcher(MainWindowController.mainWindow, 480);
        imageFetcher.addImageCache(MainWindowController.mainWindow.getSupportFragmentManager(),
                MainWindowController.cacheParams);
        // The first refresh runs only after every view is bound, since both refresh branches touch
        // controlsView or the text views.
        refreshAlbumArt();
    }

    public void refreshAlbumArt() {
        if(!MainWindowController.mainWindow.IsAlbumArtViewMode()) {
            return;
        }
        // The worker reads albumArtUrl when it runs, not when it is created, so the assignments
        // made below before start() decide which URL it loads; on any early return it is never
        // started.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //Don't reload an image that was already loaded
                if(imageLoaded && loadedAlbumArtUrl != null && loadedAlbumArtUrl.equalsIgnoreCase(albumArtUrl)) {
                    return;
                }
                // Disk and network work stays on this worker; only the view updates below are
                // posted to the UI thread.
                final Bitmap art = loadCachedBitmap(albumArtUrl);
                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                    public void run() {
                        if (art == null) {
                            scalingView.setScale(1f);
                            albumArtView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_500x500));
                        } else {
                            scalingView.setScale(1f);
                            albumArtView.setImageBitmap(art);
                        }
                        // A missing bitmap still counts as loaded, so a URL that failed is not
                        // retried until resetAlbumArt clears the flags.
                        imageLoaded = true;
                        loadedAlbumArtUrl = albumArtUrl;
                    }
                });
            }
        });

        // With a pending action the art is reloaded but the text views are not changed, and the
        // controls are hidden instead of shown.
        if(pendingAction > 0) {
            // Example: 6 keeps the URL, 3 swaps in cdnHost with port -1, 9 fails both 8 > 9 and 11
            // < 9 and keeps the URL, and 12 or 2 pass it through resolveArtUrl.
            if(6 != pendingAction) {
                if(3 == pendingAction) {
                    //Replace the host with the CDN
                    albumArtUrl = UPnP_Manager.replaceHostAndPortInURL(albumArtUrl, cdnHost, -1);
                } else if (8 > pendingAction || 11 < pendingAction) {
                    //Reset the album art url based on the device host
                    albumArtUrl = resolveArtUrl(albumArtUrl);
                }
            }
            thread.start();

            //Hide the controls
            controlsView.setVisibility(View.GONE);
            // Cleared after the worker has started, so the next refresh takes the track-based
            // branch.
            pendingAction = 0;
        } else {

            MediaObject track = null;
            // Sources 1, 5, 6 and 7 each get the track their own way; any other value leaves track
            // null and the method returns without loading or updating anything.
            if(UPnP_Manager.CurrentSource == 5) {
                //Get the album art for the currently selected radio
                int currentRadioId = LuminController.getInstance().getCurrentRadioId();
                ArrayList<ArrayList<String>> curentRadio = MainWindowController.mainWindow.browseViewController.browseModel.peekRadioChannels();
                // Radio ids start at 1, so id 3 reads list entry 2, and column 2 of that entry
                // holds the DIDL metadata the track is parsed from; an id above the list size
                // returns early.
                if(currentRadioId <= 0 || curentRadio == null || curentRadio.size() < currentRadioId) {
                    return;
                } else {
                    //album art from the current radio entry
                    track = MediaObject.getMediaObjectFromDIDL(curentRadio.get(currentRadioId - 1).get(2));
                    if(track == null) {
                        return;
                    }
                    albumArtUrl = track.getAlbumArt();
                }
            } else if (UPnP_Manager.CurrentSource == 7) {
                //No metadata available yet
                if (NowPlayingFragment2.didlMetadata.equals("")) {
                    return;
                }

                // An empty metadata string returns before parsing; a string that does not parse to
                // a track also returns.
                track = MediaObject.getMediaObjectFromDIDL(NowPlayingFragment2.didlMetadata);
                if(track == null) {
                    return;
                }
                albumArtUrl = track.getAlbumArt();

            } else if (UPnP_Manager.CurrentSource == 6) {
                //No metadata available yet
                if (NowPlayingFragment2.didlMetadata.equals("")) {
                    return;
                }

                track = MediaObject.getMediaObjectFromDIDL(NowPlayingFragment2.didlMetadata);
                if(track == null) {
                    return;
                }
                albumArtUrl = track.getAlbumArt();

            } else if (UPnP_Manager.CurrentSource == 1) {
                // If this track has no art URL, albumArtUrl keeps its previous value, so the last
                // art stays on screen.
                track = LuminController.getInstance().getCurrentSongItem();
                if(track == null) {
                    return;
                }

                String newAlbumArtUrl;
                if(track.getAlbumArt() != null ) {
                    if(albumArtUrl.equalsIgnoreCase(track.getAlbumArt())) {
                        newAlbumArtUrl = albumArtUrl;
                    } else {
                        newAlbumArtUrl = track.getAlbumArt();
                    }
                    albumArtUrl = newAlbumArtUrl;
                }
            }

            // Reached with a track only from the four handled sources; the worker starts before
            // the text is set, but its image update is posted later to the UI thread.
            if(track == null) {
                return;
            } else {
                thread.start();
                //Show the controls that overlay the album art view when a new song starts
                showControls();
                //Update the view for the current song
                songTitleView.setText(track.getTitle());
                // When the artist list joins to an empty string, the album artist list is used
                // instead.
                String artist = TextUtils.join(", ", track.getArtist());
                if(artist.length() == 0) {
                    artist = TextUtils.join(", ", track.getAlbumArtist());
                }
                artistView.setText(artist);
                albumView.setText(track.getAlbum());
                // Shows the five detail strings in first-to-fifth order, each followed by one
                // space except the last.
                detailsView.setText(detailFirst + " " + detailSecond + " " + detailThird + " " + detailFourth + " " + detailFifth);
            }
        }

    }

    /**
     * Three cases in order: with remote access available the host and port come from saved
     * settings; in offline mode or with no current server the URL is returned unchanged; otherwise
     * only the host is replaced with the current server's host.
     */
    public final String resolveArtUrl(String objAlbumArt) {
        String albumArt = objAlbumArt;
        String albumArtHost = null;
        DeviceData serverDevice = LuminController.getInstance().getCurrentServer();
        // This check comes before the offline-mode check, so when both flags are set the remote
        // settings win.
        if(BrowseViewFragment.isOfflineAvailable) {
            //The remote access settings are stored by UUID in shared preference
            String deviceId = UPnP_Manager.CurrentServerData;
            if(serverDevice != null) {
                deviceId = serverDevice.getUUID();
            }
            // The settings file is named after the server UUID, or after the current server data
            // when no server object is available.
            SharedPreferences pref = MainWindowController.mainWindow.getSharedPreferences(deviceId, 0); // 0 - for private mode
            //replace album art url host and port with remote url host and port
            String remoteHost = pref.getString("REMOTE_SETTING_HOST", "");
            // If no settings are saved, an empty host and port 0 are passed to the replace call.
            int remotePort = pref.getInt("REMOTE_SETTING_PORT", 0);
            return UPnP_Manager.replaceHostAndPortInURL(albumArt, remoteHost, remotePort);
        } else if(BrowseViewFragment.isOfflineMode || serverDevice == null) {
            return albumArt;
        } else {
            //Album art needs to be changed to replace the host name
            try {
                // A malformed device URL leaves albumArtHost null, so the URL is returned
                // unchanged.
                URL url = new URL ( serverDevice.getDeviceURL() );
                albumArtHost = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if(albumArtHost != null)  {
                return UPnP_Manager.replaceHostInURL(albumArt, albumArtHost);
            } else {
                return albumArt;
            }
        }
    }
}
