/*
 * Shows the title, artist, album, audio details and cover art of what is playing, using a phone
 * layout. refresh is the core: it picks the art URL and the text either from a one-shot
 * pendingMode request or from the current UPnP source. It then starts a background thread that
 * fetches the bitmap through loadCachedBitmap, which downloads through downloadBitmap into a disk
 * cache, and posts the result back to the UI thread. artUrl, artLoaded and loadedArtUrl are shared
 * between that thread and the UI thread and stop the same art being loaded twice. onViewCreated
 * binds the view fields, so it must run before refresh, applyTheme or clearDisplay can touch the
 * views.
 */
package app.nowplaying;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.SourceRef;

import app.browse.BrowseViewFragment;
import app.image.FileUtils;
import app.image.ImageFetcher;
import app.theme.ThemeResolver;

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

/**
 * Fragment that hosts the now playing display
 */
public class NowPlayingFragment extends Fragment {

    // UI Objects
    public RecyclingImageView albumArtView;
    /**
     * These stay null until onViewCreated looks them up by resource name; refresh, applyTheme and
     * the UI-thread runnables dereference them without checks.
     */
    public TextView titleView = null;
    public TextView artistView = null;
    public TextView albumView = null;
    public TextView detailsView = null;
    public LinearLayout controlsLayout;


    // art url to load
    public String artUrl = "";
    /**
     * Above zero, the next refresh treats artUrl as already set and only rewrites it by mode: 3
     * swaps in logoHost, 6 keeps it, any other goes through resolveUrl. It then loads the art with
     * no text update, hides controlsLayout and resets this to 0, so each request is used once.
     */
    public int pendingMode = 0;

    // Image cache helper object
    public ImageFetcher imageFetcher;

    // metadata values
    public String codecInfo = "";
    /**
     * These five strings are joined with single spaces into detailsView when refresh finds a song,
     * so empty ones leave doubled spaces; onActivityCreated resets them all to empty.
     */
    public String bitrateInfo = "";
    public String sampleRateInfo = "";
    public String channelInfo = "";
    public String formatInfo = "";
    /**
     * Together with loadedArtUrl, records the art URL last put into albumArtView, even when only
     * the blank cover was shown. The loader thread skips work when they match artUrl ignoring
     * case, and the album-art click needs loadedArtUrl non-empty.
     */
    public Boolean artLoaded = false;
    public String loadedArtUrl = "";

    // Logging information
    public final String logTag = NowPlayingFragment.class.getName();

    // logo host
    static public String logoHost = "cdn-radiotime-logos.tunein.com";

    /**
     * Returns early before the view exists, since the view fields would still be null. It clears
     * the art state too, so the next refresh reloads art even for an unchanged URL; posting to the
     * UI thread lets any thread call this.
     */
    public void clearDisplay(){
        if (getView() == null)
            return;

        (MainWindowController.mainWindow).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText("");
                artistView.setText("");
                albumView.setText("");
                detailsView.setText("");
                albumArtView.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_500x500));
                artLoaded = false;
                loadedArtUrl = "";
            }
        });
    }

    /**
     * In offline-available mode, the host and port come from a preferences file named after the
     * current server's UUID. The file falls back to UPnP_Manager.CurrentServerData when no server
     * is known, and the values default to "" and 0.
     */
    public final String resolveUrl(String artUrl){
        // get current device data and xlate url if needed
        DeviceData deviceData = LuminController.getInstance().getCurrentServer();
        // This check wins over the online branch, so isOfflineMode is not consulted when offline
        // data is available.
        if( BrowseViewFragment.isOfflineAvailable ) {
            String currentDIID = UPnP_Manager.CurrentServerData;  // default to view value
            if( deviceData != null )
                currentDIID = deviceData.getUUID();

            SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(currentDIID, 0);
            String host = settings.getString("REMOTE_SETTING_HOST", "");
            int port = settings.getInt("REMOTE_SETTING_PORT", 0);
            return UPnP_Manager.replaceHostAndPortInURL(artUrl, host, port);
        }
        else if ((!BrowseViewFragment.isOfflineMode) && deviceData != null ){
            URL url = null;
            String host = null;
            try {
                url = new URL(deviceData.getDeviceURL());
                host = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if( host != null )
                return UPnP_Manager.replaceHostInURL(artUrl, host);
        }
        return artUrl;
    }

    /**
     * Returns null for a null or empty URL. Otherwise the cache file is diskCacheDir/Image_Cache/
     * plus FileUtils.getCacheFileName(url), and parent folders are created on demand. This can
     * block on the network, which is why refresh calls it from its background thread.
     */
    public final Bitmap loadCachedBitmap(String url)
    {
        String writeDir, writeFile;
        Bitmap retBitmap = null;

        if( url == null )
            return retBitmap;

        if( url.isEmpty() )
            return retBitmap;

        // pull bitmap from local cache
        writeDir = (MainWindowController.cacheParams.diskCacheDir.toString() + File.separator );
        // Images folder path
        writeDir += "Image_Cache" + File.separator;

        // cache file path
        writeFile = writeDir +  FileUtils.getCacheFileName(url);

        File file = new File(writeFile);

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // if not in cache, try to download first
        synchronized (NowPlayingFragment.class) {
            // Checking and downloading under the class lock means two loader threads asking for
            // the same URL do not both write the one file; the second finds it present.
            if (!file.exists()) {
                if (!downloadBitmap(url, writeFile)) {
                    // A failed download can leave an empty or partial file, so it is removed;
                    // otherwise the next call would see it as cached and never retry.
                    file.delete();
                    return retBitmap;
                }
            }
        }

        // load bitmap
        retBitmap = BitmapFactory.decodeFile(writeFile);

        // If the Image_Cache file does not decode, the same file name is tried under
        // diskCacheDir/<CurrentServerData>/AlbumArt/; if that is missing or does not decode
        // either, null is returned.
        if (retBitmap == null) {
            // load from old location
            writeDir = (MainWindowController.cacheParams.diskCacheDir.toString() + File.separator );
            // Images folder path
            writeDir += UPnP_Manager.CurrentServerData + File.separator + "AlbumArt" + File.separator;

            // cache file path
            writeFile = writeDir +  FileUtils.getCacheFileName(url);

            if(new File(writeFile).exists()) {
                retBitmap = BitmapFactory.decodeFile(writeFile);
            }
        }

        return retBitmap;
    }

    /**
     * Helper function that downloads a URL to a file on disk
     * @param urlString the URL to download from
     * @param pathName the local filename to write to
     * @return true on success or false on error
     */
    public final boolean downloadBitmap(String urlString, String pathName){
        // The output file is opened and truncated before the connection is made, so any failure
        // after that leaves a file behind for the caller to delete. Bytes are copied one at a time
        // through two 8192-byte buffers.
        if((urlString == null) || (urlString.length() == 0))
            return false;

        FileOutputStream iStream;
        BufferedInputStream bufInStream = null;
        BufferedOutputStream bos = null;
        HttpURLConnection httpCon = null;

        try{
            File buttonBitmap = new File(pathName);
            iStream = new FileOutputStream(buttonBitmap);
            bos = new BufferedOutputStream(iStream, 8192);

            URL url = new URL(urlString);
            httpCon = (HttpURLConnection)url.openConnection();
            bufInStream = new BufferedInputStream(httpCon.getInputStream(),8192);
            int in = 0;
            while ((in = bufInStream.read()) != -1) {
                bos.write(in);
            }
        }
        catch(IOException e){
            // Any IOException from opening the file, connecting or reading ends here with false.
            Log.e(logTag, "Error in downloadBitmap - "+ e);
            return false;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // The finally block runs before the return below. Closing bos flushes its remaining
            // buffered bytes to the file, and errors while closing are ignored.
            if(httpCon != null)
                httpCon.disconnect();
            try {
                if (bos != null)
                    bos.close();
                if (bufInStream != null) {
                    bufInStream.close();
                }
            } catch (IOException e) {
            }
        }
        // Reached only when no exception escaped the try block.
        return true;
    }

    /**
     * Needs getView() non-null and the view fields bound, which is why onViewCreated calls it
     * last. The two decorative views are found by resource name at runtime, and colours come from
     * ThemeResolver keys.
     */
    public void applyTheme() {
        Resources res = getResources();
        int id = res.getIdentifier("npp_view_top_shadow", "id", MainWindowController.mainWindow.getPackageName());
        View v = getView().findViewById(id);
        int resId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_playlist_shadow);
        v.setBackgroundResource(resId);
        id = MainWindowController.mainWindow.getResources().getIdentifier("npp_view_top_view", "id", MainWindowController.mainWindow.getPackageName());
        v = getView().findViewById(id);
        int colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueTopBorderColor);
        v.setBackgroundColor(ContextCompat.getColor(getContext(),colorId));

        // set background colors
        colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor);
        int color = ContextCompat.getColor(getContext(),colorId);
        albumArtView.setBackgroundColor(color);
        titleView.setBackgroundColor(color);
        artistView.setBackgroundColor(color);
        albumView.setBackgroundColor(color);
        detailsView.setBackgroundColor(color);

        // set font colors
        colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowSongLabelFontColor);
        titleView.setTextColor(ContextCompat.getColor(getContext(),colorId));
        colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowArtistLabelFontColor);
        artistView.setTextColor(ContextCompat.getColor(getContext(),colorId));
        colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowAlbumLabelFontColor);
        albumView.setTextColor(ContextCompat.getColor(getContext(),colorId));
        colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor);
        detailsView.setTextColor(ContextCompat.getColor(getContext(),colorId));

        // apply font shadows if defined
        int[] textShadowOffsets = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowSongLabelFontShadowColor);
        // A shadow needs at least an x and y offset; for example offsets {1, 2} give radius 1
        // shifted 1 right and 2 down. A missing or short array clears the shadow, because radius 0
        // removes the shadow layer.
        if( (textShadowOffsets != null) && (textShadowOffsets.length > 1) ) {
            colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowSongLabelFontShadowColor);
            color = ContextCompat.getColor(getContext(),colorId);
            titleView.setShadowLayer(1, textShadowOffsets[0], textShadowOffsets[1], color);
        }
        else
            titleView.setShadowLayer(0,0,0,0);

        textShadowOffsets = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowArtistLabelFontShadowColor);
        if( (textShadowOffsets != null) && (textShadowOffsets.length > 1) ) {
            colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowArtistLabelFontShadowColor);
            color = ContextCompat.getColor(getContext(),colorId);
            artistView.setShadowLayer(1, textShadowOffsets[0], textShadowOffsets[1], color);
        }
        else
            artistView.setShadowLayer(0,0,0,0);

        textShadowOffsets = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowAlbumLabelFontShadowColor);
        if( (textShadowOffsets != null) && (textShadowOffsets.length > 1) ) {
            colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowAlbumLabelFontShadowColor);
            color = ContextCompat.getColor(getContext(),colorId);
            albumView.setShadowLayer(1, textShadowOffsets[0], textShadowOffsets[1], color);
        }
        else
            albumView.setShadowLayer(0,0,0,0);

        textShadowOffsets = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor);
        if( (textShadowOffsets != null) && (textShadowOffsets.length > 1) ) {
            colorId = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor);
            color = ContextCompat.getColor(getContext(),colorId);
            detailsView.setShadowLayer(1, textShadowOffsets[0], textShadowOffsets[1], color);
        }
        else
            detailsView.setShadowLayer(0,0,0,0);
    }

    /**
     * Like the four setters below, this calls refresh right away, so setting several details in a
     * row runs several refreshes. Each may start a loader thread that skips itself once the art is
     * already shown.
     */
    public void setFormatInfo(String formatInfo) {
        this.formatInfo = formatInfo;

        // refresh the display
        refresh();
    }

    public void setSampleRateInfo(String sampleRateInfo) {
        this.sampleRateInfo = sampleRateInfo;

        // refresh the display
        refresh();
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;

        // refresh the display
        refresh();
    }

    public void setCodecInfo(String codecInfo) {
        this.codecInfo = codecInfo;

        // refresh the display
        refresh();
    }

    public void setBitrateInfo(String bitrateInfo) {
        this.bitrateInfo = bitrateInfo;

        // refresh the display
        refresh();
    }

    /**
     * Clears details and art state left from an earlier instance, so stale codec text is not shown
     * and the art is loaded again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initialize local variables
        this.codecInfo = "";
        this.bitrateInfo = "";
        this.sampleRateInfo = "";
        this.channelInfo = "";
        this.formatInfo = "";
        artLoaded = false;
        loadedArtUrl = "";
    }

    /**
     * The layout is resolved by name from the activity package; attach is false because the
     * fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        int id = resources.getIdentifier("nowplaying_phone_view", "layout", MainWindowController.mainWindow.getPackageName());
        return inflater.inflate(id, container, false);
    }

    /**
     * Turns off the shared fetcher that onViewCreated turned on, and drops artUrl and any pending
     * request so they are not replayed later.
     */
    @Override
    public void onDestroy() {
        MainWindowController.mImageFetcher.setActive(false);
        artUrl = "";
        pendingMode = 0;
        super.onDestroy();
    }

    /**
     * Binds every view field before refresh and applyTheme use them. It also builds a separate
     * ImageFetcher sized 480 that is backed by the shared cache parameters.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MainWindowController.mImageFetcher.setActive(true);
        // set local variables
        Resources resources = getResources();
        controlsLayout = (LinearLayout) getView().findViewById(resources.getIdentifier("nppfullscreen_content_controls", "id", MainWindowController.mainWindow.getPackageName()));
        albumArtView = (RecyclingImageView) getView().findViewById(resources.getIdentifier("nppFullscrnAlbum", "id", MainWindowController.mainWindow.getPackageName()));
        titleView = (TextView) getView().findViewById(resources.getIdentifier("nppFullscrnSongTitle", "id", MainWindowController.mainWindow.getPackageName()));
        artistView = (TextView) getView().findViewById(resources.getIdentifier("nppFullscrnSongArtist", "id", MainWindowController.mainWindow.getPackageName()));
        albumView = (TextView) getView().findViewById(resources.getIdentifier("nppFullscrnSongAlbum", "id", MainWindowController.mainWindow.getPackageName()));
        detailsView = (TextView) getView().findViewById(resources.getIdentifier("nppFullscrnSongDetails", "id", MainWindowController.mainWindow.getPackageName()));

        // set typeface
        titleView.setTypeface(MainWindowController.luminTypeface);
        artistView.setTypeface(MainWindowController.luminTypeface);
        albumView.setTypeface(MainWindowController.luminTypeface);
        detailsView.setTypeface(MainWindowController.luminTypeface);

        // set callback for click
        albumArtView.setOnClickListener(new View.OnClickListener() {
            // Opens the album view only if a renderer is selected, a song id of zero or more is
            // current, and some art has actually been shown.
            @Override
            public void onClick(View v) {
                // if renderer not selected, return
                if (!LuminController.getInstance().isRendererSelected())
                    return;

                // if no song selected, return
                if (LuminController.getInstance().getCurrentSongId() < 0)
                    return;

                // if no art url set, return
                if (loadedArtUrl == null || loadedArtUrl.isEmpty())
                    return;

                // show album art
                MainWindowController.mainWindow.ShowAlbumMode();
            }
        });
        imageFetcher = new ImageFetcher(MainWindowController.mainWindow, 480);
        imageFetcher.addImageCache(MainWindowController.mainWindow.getSupportFragmentManager(), MainWindowController.cacheParams);

        // perform a refresh
        refresh();

        // apply theme colors and textures
        applyTheme();
    }

    /**
     * Builds the loader thread up front but starts it only on the paths that reach a start call.
     * Early returns leave the current display as it was.
     */
    public void refresh()
    {
        // create a thread to download the image
        final Thread bitmapthread = new Thread(new Runnable() {
            // Reads artUrl when it runs, not when it was built, so it loads whatever URL the
            // branch below stored just before starting it.
            @Override
            public void run() {
                // skip if this art is already shown
                if( artLoaded && loadedArtUrl.equalsIgnoreCase(artUrl))
                    return;

                // For source 8, refresh sets an input icon directly, and this keeps a pending-mode
                // load from painting over it.
                if(UPnP_Manager.CurrentSource == 8)
                    return;

                // load
                final String url = artUrl;
                final Bitmap bitmap = loadCachedBitmap(url);

                // set on the UI thread
                (MainWindowController.mainWindow).runOnUiThread(new Runnable() {
                    // Drops a result whose URL is no longer current. For example, if artUrl moved
                    // from A to B while A was downloading, A's bitmap is discarded and B's thread
                    // sets the image.
                    @Override
                    public void run() {
                        if (!TextUtils.equals(url, artUrl))
                            return;
                        // A missing bitmap shows the blank cover but still counts as loaded, so
                        // the same URL is not fetched again on every refresh.
                        if (bitmap == null) {
                            int iconResId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_500x500);
                            albumArtView.setImageResource(iconResId);
                        } else {
                            albumArtView.setImageBitmap(bitmap);
                        }

                        artLoaded = true;
                        loadedArtUrl = url;
                    }
                });
            }
        });

        // refresh the display
        if (pendingMode > 0) {
            // get metadata and url based on type of item
            switch (pendingMode) {
                // The port -1 is passed along with the fixed logoHost.
                case 3:
                    // replace host and port in url as defined
                    artUrl = UPnP_Manager.replaceHostAndPortInURL(artUrl, logoHost, -1);
                    break;
                case 6:
                    break;
                default:
                    artUrl = resolveUrl(artUrl);
            }

            // start the thread
            bitmapthread.start();

            // hide controls
            controlsLayout.setVisibility(View.GONE);
            // Reset only after the thread has started; the thread reads artUrl, not pendingMode.
            pendingMode = 0;
        }
        else {
            MediaObject song = null;
            // For source 5, the radio id is 1-based; id 3 reads row index 2, needs at least 3
            // rows, and takes the DIDL text from that row's third column.
            if (UPnP_Manager.CurrentSource == 5) {
                // get playlist id screen
                int currentItem = LuminController.getInstance().getCurrentRadioId();
                ArrayList<ArrayList<String>> playlistScreen = MainWindowController.mainWindow.browseViewController.browseModel.peekRadioChannels();

                // An id of zero or less, or no channel list yet, leaves everything unchanged.
                if ((currentItem <= 0) || (playlistScreen == null))
                    return;

                // get current item of the playlist and get bitmap
                if (playlistScreen.size() >= currentItem) {
                    song = MediaObject.getMediaObjectFromDIDL(playlistScreen.get(currentItem - 1).get(2));

                    if (song != null)
                        artUrl = song.getAlbumArt();
                }
            } else if (UPnP_Manager.CurrentSource == 7) {
                // return if current meta data empty
                if (NowPlayingFragment2.didlMetadata.equals(""))
                    return;

                // Sources 7 and 6 both parse the shared DIDL string held by NowPlayingFragment2,
                // and return early while it is empty.
                song = MediaObject.getMediaObjectFromDIDL(NowPlayingFragment2.didlMetadata);
                if (song != null)
                    artUrl = song.getAlbumArt();
            } else if (UPnP_Manager.CurrentSource == 6) {
                // return if current meta data empty
                if (NowPlayingFragment2.didlMetadata.equals(""))
                    return;

                song = MediaObject.getMediaObjectFromDIDL(NowPlayingFragment2.didlMetadata);
                if (song != null)
                    artUrl = song.getAlbumArt();
            } else if (UPnP_Manager.CurrentSource == 1) {
                song = LuminController.getInstance().getCurrentSongItem();
                if (song != null) {
                    // artUrl changes only when the song has art that differs ignoring case, so a
                    // song with null art keeps the previous URL.
                    if ((song.getAlbumArt() != null) && !artUrl.equalsIgnoreCase(song.getAlbumArt())) {
                        artUrl = song.getAlbumArt();
                    }
                }
            } else if (UPnP_Manager.CurrentSource == 8) {
                // For source 8, an input-type source shows its mapped icon, if one exists, and its
                // name as the title. song stays null, so the method returns below without starting
                // the loader or touching the other labels.
                SourceRef currentSourceRef = LuminController.getInstance().getSelectedSourceRef();
                if (currentSourceRef != null) {
                    if (UPnP_Manager.getInstance().sourceIsInputType(currentSourceRef.SourceType)) {
                        // lookup resource id
                        ThemeResolver.IconDrawableKey drawable = UPnP_Manager.inputIconMap.get(currentSourceRef.SourceType);
                        if( drawable != null ) {
                            int iconResId = ThemeResolver.getIconResourceId(drawable);
                            albumArtView.setImageResource(iconResId);
                        }
                        titleView.setText(currentSourceRef.getSourceName());
                    }
                }
            }

            // if audio metadata avail, update it
            if( song == null )
                return;

            // start the thread
            bitmapthread.start();

            titleView.setText(song.getTitle());
            // Multiple artists are joined with commas, so {"A", "B"} shows as "A, B".
            String artist = TextUtils.join(", ", song.getArtist());
            artistView.setText(artist);
            albumView.setText(song.getAlbum());
            // The details line is rebuilt from the five stored strings on each refresh that
            // reaches here, so the setters above take effect only through this line.
            detailsView.setText(codecInfo + " " + bitrateInfo + " " + sampleRateInfo + " " + channelInfo + " " + formatInfo);

        }
    }
}
