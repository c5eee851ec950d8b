/*
 * Connects the browse screen to a remote music REST API, where slash-separated path strings serve
 * as both item ids and API paths relative to the base URL, and getMediaKind classifies each one.
 * The browse flow runs in stages. refresh reads the login token and calls fetchUserId. Each
 * asynchronous request goes out as a FetchTask with a tag, and onResult dispatches on those same
 * tags ("GetUserID", "GetMixes…", "GetData…", "GetRootStringConfig") to the handlers that update
 * the static userId and mixCount. onDataResponse merges API pages into currentPage and passes them
 * to listener. The playlist, favourites and track-collection methods block on their HTTP calls and
 * read the token and country code fresh on each call.
 */
package app.browse;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.velvenia.LuminController;

import app.image.BackgroundTask;
import app.image.Logger;
import app.theme.HttpRequester.FetchTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import streamplayer.controller.MainWindowController;

public class TidalService extends TidalProvider {

    /**
     * Shared instance made on the first getInstance call. Making it runs the constructor, which
     * loads the cached root list.
     */
    public static TidalService instance;

    public final String logTag = TidalService.class.getName();

    /**
     * Set by refresh, collectTrackUrls and browse. onMixesResponse and onUserIdResponse compare
     * reply data against it so that replies from an earlier login are ignored. Most other methods
     * read the token into a local of the same name instead.
     */
    public String sessionId = null;
    public String countryCode = null;

    /**
     * Stays -1 until onUserIdResponse adopts a value, and logout sets it back to -1. Checks of
     * userId > 0 or userId <= 0 turn features on or off: My Music, the mix fetch, playlist edits
     * and ownership checks. Methods that only format it into "users/%d/..." paths use it
     * unchecked.
     */
    public static int userId = -1;
    /**
     * Number of entries in the last daily-mix reply. While it is above zero the root page has a
     * "My Mix" entry. A change across zero makes onMixesResponse rebuild the browse view.
     */
    public static int mixCount;

    /**
     * Filled only by parseRootConfig and copied to the top of every root page that browse builds.
     */
    public ArrayList<MediaItem> rootItems = new ArrayList<>();
    /**
     * Last value given to setState. getCount returns it.
     */
    public int state = -1;
    /**
     * Upper bound on how many track entries collectTrackUrls returns, checked after each playable
     * track is added.
     */
    private static final int QUERY_LIMIT = 2000;
    /**
     * Page size for collectTrackUrls and for the follow-up requests in onDataResponse.
     */
    private static final int QUERY_PAGE_SIZE = 30;
    /**
     * Written with postValue, so setState may be called from background threads.
     */
    public MutableLiveData<Integer> stateLiveData = new MutableLiveData<>();
    /**
     * Counts login attempts made by refresh while no token is present. After 3 attempts refresh
     * gives up until resetRetry sets it back to 0.
     */
    public int retryCount;
    /**
     * Set by fetchItems. Receives the synchronous pages built by browse and each merged page from
     * onDataResponse.
     */
    public ResultCallback listener;
    /**
     * The page most recently built or merged. findCoverUrl and getItem search it, and
     * onDataResponse appends to it. getItem requires it to be non-null.
     */
    public ResultList currentPage;

    public TidalService() {
        // Needs MainWindowController.mainWindow already set, because the cached root list is read
        // from its SharedPreferences.
        loadCachedRoot();
    }

    /**
     * Lazily creates the single instance. Every later call returns the same object.
     */
    static public TidalService getInstance() {
        if (instance == null) {
            instance = new TidalService();
        }

        return instance;
    }

    // Resolves an image for a path: a cached "M" mix image, or the first entry's image, following sub-paths up to 4 times
    @Override
    public String findCoverUrl(String path) {
        // A null path gives null without any lookup or request.
        if (path == null) return null;

        try {
            // Any daily-mix sub-path is reduced to the mix list path, so both the cache lookup and
            // the request go to the list itself. For example "mixes/daily/track?x" becomes
            // "mixes/daily/track".
            if (path.startsWith("mixes/daily/track")) {
                path = "mixes/daily/track";
            }

            // Looks for an entry with this exact itemId on the page now shown, so an image already
            // parsed from the mix list can be used without a request.
            MediaItem cachedItem = null;
            if (currentPage != null && currentPage.items != null) {
                for (MediaItem item : currentPage.items) {
                    if (path.equals(item.itemId)) {
                        cachedItem = item;
                        break;
                    }
                }
            }

            // Only mix entries carry resources (see parseItems). When the "M" image exists, its
            // URL is also stored on the cached entry so later drawing can use imageUrl directly.
            if (cachedItem != null && cachedItem.resources != null && !cachedItem.resources.isEmpty()) {
                MediaResource resource = cachedItem.resources.get("M");
                if (resource != null) {
                    cachedItem.imageUrl = resource.url;
                    return resource.url;
                }
            }

            // Each round asks for one entry (offset 0, limit 1). If that entry gives no usable
            // image, path moves to the entry's itemId, and the next round looks one level deeper,
            // for example from a genre list to its first album. After 4 rounds the method gives
            // up.
            for (int attempt = 0; attempt < 4; ++attempt) {
                // Token and country code are read again each round. If either is missing, the
                // method returns null, even in a later round.
                String sessionId = LuminController.getInstance().getTidalToken();
                String countryCode = LuminController.getInstance().getTidalCountryCode();

                if (sessionId == null || sessionId.isEmpty()) return null;
                if (countryCode == null || countryCode.isEmpty()) return null;

                String urlString = "https://api.tidalhifi.com/v1/" + path;
                // Paths such as search paths already carry a query, so the parameters are joined
                // with "&"; otherwise "?" starts the query.
                if (TextUtils.indexOf(urlString, "?") >= 0) urlString += "&";
                else urlString += "?";
                urlString += String.format("sessionId=%s&countryCode=%s", sessionId, countryCode);
                urlString += String.format("&offset=%d", 0);
                urlString += String.format("&limit=%d", 1);

                final URLConnection urlConnection = new URL(urlString).openConnection();
                // Only a 1 s connect timeout is set here, shorter than the 10 s used elsewhere in
                // this class. No read timeout is set.
                urlConnection.setConnectTimeout(1000);

                int count = 0;
                StringBuilder strBuffer = new StringBuilder();
                final int bufSize = 8 * 1024;
                final int maxSize = 1024 * 1024;
                byte[] buf = new byte[bufSize];

                InputStream inpStr = urlConnection.getInputStream();
                try {
                    while (true) {
                        int len = inpStr.read(buf);
                        // The size check runs after a chunk has been read but before it is added.
                        // So once 1 MiB (1048576 bytes) is buffered, the next non-empty chunk
                        // makes the method return "" rather than null.
                        if (len == -1) break;
                        else if (count >= maxSize) return "";
                        count += len;
                        strBuffer.append(new String(buf, 0, len));
                    }
                } finally {
                    inpStr.close();
                }

                // The path is passed as the cursor, so its media kind decides how fields are
                // mapped. A reply that is not JSON makes parseItems return null; reading .items
                // then throws, and the outer catch ends in null.
                Iterator<MediaItem> iterator = parseItems(strBuffer.toString(), path).items.iterator();
                if (iterator.hasNext()) {
                    MediaItem item = iterator.next();
                    if (item.resources != null && !item.resources.isEmpty()) {
                        MediaResource resource = item.resources.get("M");
                        if (resource != null) {
                            if (cachedItem != null) cachedItem.imageUrl = resource.url;
                            return resource.url;
                        }
                    }

                    // Entries without a type (list entries whose JSON had no image) carry no image
                    // id, so the search moves into them instead.
                    if (item.type == null) {
                        path = item.itemId;
                    } else {
                        // Builds the URL at size 3 from the entry's image id (its description) and
                        // type. The URL is returned only if the image fetcher has not marked it
                        // unavailable; otherwise the search descends into the entry.
                        String imageUrl = buildImageUrl(item.description, item.type, 3);
                        if (!MainWindowController.mImageFetcher.isUnavailable(imageUrl)) {
                            String resolvedUrl = buildImageUrl(item.description, item.type, 3);
                            if (cachedItem != null) cachedItem.imageUrl = resolvedUrl;
                            return resolvedUrl;
                        }
                        path = item.itemId;
                    }
                }
            }
        } catch (Exception e) {
        }

        // Reached when 4 rounds end without an image, when the reply has no entries, or when any
        // exception (network, parse, null) was caught above.
        return null;
    }

    // Collects the streamable tracks below a path, page by page
    @Override
    public String[] collectTrackUrls(String path) {
        // Null input gives null, as do the unsupported kinds below.
        if (path == null) return null;

        // Chooses the endpoint that lists tracks for this kind. Albums, playlists, moods and
        // genres add "/tracks", artists add "/toptracks", and track paths are used as they are.
        // For example "albums/42" (Album by its first part) becomes "albums/42/tracks", while user
        // and mix paths return null.
        final MediaKind kind = getMediaKind(path);
        String tracksPath;
        if (kind == MediaKind.kTidalAlbum || kind == MediaKind.kTidalPlaylist
                || kind == MediaKind.kTidalMood || kind == MediaKind.kTidalGenre) {
            tracksPath = path + "/tracks";
        } else if (kind == MediaKind.kTidalArtist) {
            tracksPath = path + "/toptracks";
        } else if (kind == MediaKind.kTidalTrackList || kind == MediaKind.kTidalTrack) {
            tracksPath = path;
        } else {
            return null;
        }

        ArrayList<String> tracks = new ArrayList<>();

        // These assign the instance fields, not locals, so they also replace the values browse and
        // onMixesResponse later read.
        sessionId = LuminController.getInstance().getTidalToken();
        countryCode = LuminController.getInstance().getTidalCountryCode();

        if (sessionId == null || sessionId.isEmpty()) return null;
        if (countryCode == null || countryCode.isEmpty()) return null;

        // stripTrailingSlash and appendOrderParams from the parent class are applied to the path
        // before the base URL is put in front. The separator rule is the same as in findCoverUrl.
        String urlString = "https://api.tidalhifi.com/v1/" + appendOrderParams(stripTrailingSlash(tracksPath));
        if (TextUtils.indexOf(urlString, "?") >= 0) urlString += "&";
        else urlString += "?";
        urlString += String.format("sessionId=%s&countryCode=%s", sessionId, countryCode);

        // The first request leaves offset out. Later requests add the running offset worked out at
        // the bottom of the loop.
        int offset = 0;
        while (true) {
            String pageUrl = urlString;
            if (offset > 0) pageUrl += String.format("&offset=%d", offset);
            pageUrl += String.format("&limit=%d", QUERY_PAGE_SIZE);

            StringBuilder strBuffer = new StringBuilder();
            BufferedReader reader = null;
            String data;
            try {
                // Lines are joined without separators, which is enough for JSON. An IOException
                // leaves data empty; parseItems cannot parse that and returns null, which ends the
                // loop with the tracks gathered so far.
                reader = new BufferedReader(new InputStreamReader(new URL(pageUrl).openStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    strBuffer.append(line);
                }
                data = strBuffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                data = "";
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            ResultList page = parseItems(data, tracksPath);
            // A null page means the reply was not valid JSON. Tracks from earlier pages are still
            // returned.
            if (page == null) break;

            for (int i = 0; i < page.items.size(); ++i) {
                // Only entries whose playable flag came from allowStreaming are kept, each turned
                // into a DIDL string by toDidl. The inner break stops at QUERY_LIMIT even in the
                // middle of a page.
                if (page.getItem(i).playable) {
                    tracks.add(page.getItem(i).toDidl());
                    if (tracks.size() >= QUERY_LIMIT) break;
                }
            }

            // page.offset holds the server's totalNumberOfItems (see parseItems). For a total of
            // 45 with all tracks playable, the 30 from page one are below 45, so the loop
            // continues; the next 15 bring the count to 45 and it stops. Skipped tracks leave the
            // count short, so the loop then ends on an empty page instead.
            if (tracks.size() >= QUERY_LIMIT || page.items.size() <= 0 || tracks.size() >= page.offset) break;

            // page.total counts every array entry in the reply, including wrapped entries
            // parseItems skipped, so it can exceed items.size(). The larger of the two is added,
            // for example 30 after a full first page.
            offset += page.total > page.items.size() ? page.total : page.items.size();
        }

        return tracks.toArray(new String[tracks.size()]);
    }

    /**
     * Pages through users/<userId>/playlists and returns the uuid of the first playlist whose
     * title equals the argument exactly (case-sensitive). Returns "" when there is no token or
     * country code, nothing matches, or a request fails.
     */
    @Override
    public String findPlaylistId(String title) {

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return "";
        if(countryCode == null || countryCode.isEmpty()) return "";

        // userId is formatted as it stands, so before login this becomes "users/-1/playlists".
        String urlString = "https://api.tidalhifi.com/v1/" + String.format("users/%d/%s", userId, "playlists");
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        int limit = 50;
        int offset = 0;
        int total = 0;

        // total starts at 0, so the first request always runs. Later rounds continue only while
        // the server's total is still ahead of the offset.
        while(offset <= total)
        {
            try {
                String currentUrl = urlString;
                if (offset > 0)
                    currentUrl = currentUrl + String.format("&offset=%d", offset);

                currentUrl = currentUrl + String.format("&limit=%d", limit);

                final URL url = new URL(currentUrl);
                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                InputStream inpStr = urlConnection.getInputStream();

                int count = 0;
                StringBuilder strBuffer = new StringBuilder();
                final int bufSize = 8 * 1024;
                final int maxSize = 1024 * 1024;
                byte[] buf = new byte[bufSize];
                while (true) {
                    int len = inpStr.read(buf);
                    if (len == -1) break;
                    else if (count >= maxSize) return "";
                    count += len;
                    strBuffer.append(new String(buf, 0, len));
                }

                urlConnection.disconnect();

                String jsonString = strBuffer.toString();

                JSONTokener tokener = new JSONTokener(jsonString);
                Object object = tokener.nextValue();
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    // The offset, limit and total from the reply replace the local counters, so
                    // the next request uses the server's page size.
                    if (jsonObject.has("totalNumberOfItems")) {
                        total = jsonObject.getInt("totalNumberOfItems");
                    }

                    if (jsonObject.has("offset")) {
                        offset = jsonObject.getInt("offset");
                    }

                    if (jsonObject.has("limit")) {
                        limit = jsonObject.getInt("limit");
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonItem = jsonArray.getJSONObject(i);

                        // A null title makes contentEquals throw. The catch below then ends the
                        // search with "".
                        if (jsonItem.has("title") && jsonItem.getString("title").contentEquals(title)) {
                            if (jsonItem.has("uuid")) {
                                String uuid = jsonItem.getString("uuid");
                                return uuid;
                            }
                        }
                    }

                    // Moves past the entries just read. For example, with total 120 and limit 50
                    // the offsets go 0, 50, 100, and the loop ends once 120 is reached.
                    offset += jsonArray.length();
                    if (offset >= total) break;
                }
            } catch (Exception e) {
                // Any failure stops the paging; the method then returns "".
                e.printStackTrace();
                break;
            }
        }

        return "";
    }

    /**
     * Posts a new playlist for the user with the given title and description.
     * Returns the uuid from the reply, or "" on any failure.
     */
    @Override
    public String createPlaylist(String title, String description) {

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return "";
        if(countryCode == null || countryCode.isEmpty()) return "";

        String urlString = "https://api.tidalhifi.com/v1/" + String.format("users/%d/%s", userId, "playlists");

        String strParams = "";
        // Each field is added only when non-empty and is encoded with Uri.encode, with "&" only
        // between the two. For example title "A B" and description "x" give
        // "title=A%20B&description=x".
        if(title != null && title.length() > 0) {
            strParams = String.format("title=%s", Uri.encode(title));
        }

        if(description != null && description.length() > 0) {
            if(strParams.length() > 0) {
                strParams = strParams + String.format("&description=%s", Uri.encode(description));
            }
            else
                strParams = String.format("description=%s", Uri.encode(description));
        }

        // The login values go in the query string; only title and description go in the form body.
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        try {
            byte[] bytes = strParams.toString().getBytes("UTF-8");
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setRequestMethod("POST");
            // Content-Length is the byte count of the UTF-8 body. setDoOutput must be called
            // before getOutputStream so the body can be sent with the POST.
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            os.write(bytes);

            int count = 0;
            StringBuilder strBuffer = new StringBuilder();
            final int bufSize = 8 * 1024;
            final int maxSize = 1024 * 1024;
            byte[] buf = new byte[bufSize];

            // Reading the input stream finishes the request. An HTTP error status makes it throw,
            // so the catch returns "".
            InputStream inpStr = con.getInputStream();
            while (true) {
                int len = inpStr.read(buf);
                if (len == -1) break;
                else if (count >= maxSize) return "";
                count += len;
                strBuffer.append(new String(buf, 0, len));
            }

            con.disconnect();

            String jsonString = strBuffer.toString();

            JSONTokener tokener = new JSONTokener(jsonString);
            Object object = tokener.nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;

                // Only a JSON object carrying "uuid" counts as success; any other reply falls
                // through to "".
                if (jsonObject.has("uuid")) {
                    String uuid = jsonObject.getString("uuid");
                    return uuid;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends an HTTP DELETE to users/<userId>/favorites/<collection>/<trackId>, with the collection
     * chosen by the item's type. Returns nothing; the reply is read once and thrown away, and
     * errors are only printed.
     */
    @Override
    public void play(MediaItem dataObject) {
        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return;
        if(countryCode == null || countryCode.isEmpty()) return;
        // isPlayable requires a non-null type and trackId, so the type comparisons below cannot
        // throw on null.
        if(!isPlayable(dataObject)) return;

        String urlString = "https://api.tidalhifi.com/v1/" + String.format("users/%d/%s/", userId, "favorites");

        if(dataObject.type.equals("Album"))
            urlString = urlString + "albums";
        else if(dataObject.type.equals("Artist"))
            urlString = urlString + "artists";
        else if(dataObject.type.equals("Playlist"))
            urlString = urlString + "playlists";
        else if(dataObject.type.equals("Track"))
            urlString = urlString + "tracks";
        else
            return;

        // The item's trackId (a uuid for playlists) is placed in the path without encoding.
        urlString = urlString + String.format("/%s?sessionId=%s&countryCode=%s", dataObject.trackId, sessionId, countryCode);

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setRequestMethod("DELETE");
            // connect and getInputStream make the request run. The single read takes at most 8
            // KiB, and its content is not used.
            con.connect();

            InputStream inpStr = con.getInputStream();
            byte[] buf = new byte[8 * 1024];
            inpStr.read(buf);

            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls play first, which sends the favourites DELETE for this item. It then sends a second
     * DELETE to playlists/<trackId>. The two requests run one after the other on the calling
     * thread.
     */
    @Override
    public void queueItem(MediaItem trackInfo) {

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return;
        if(countryCode == null || countryCode.isEmpty()) return;

        // play checks the token and playability again on its own; when it returns early, the
        // playlist request below is still sent.
        play(trackInfo);

        String urlString = "https://api.tidalhifi.com/v1/" + String.format("%s/%s", "playlists", trackInfo.trackId);
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setRequestMethod("DELETE");
            con.connect();

            InputStream inpStr = con.getInputStream();
            byte[] buf = new byte[8 * 1024];
            inpStr.read(buf);

            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the title and description to "playlists/<playlistId>". Empty values are left out of
     * the form.
     */
    @Override
    public void updatePlaylist(String playlistId, String title, String description) {

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return;
        if(countryCode == null || countryCode.isEmpty()) return;

        // playlistId is added to the path unencoded, so it must already be safe for a URL path.
        String urlString = "https://api.tidalhifi.com/v1/" + String.format("%s/%s", "playlists", playlistId);
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        // Same form rules as createPlaylist. If both values are empty, the POST goes out with an
        // empty body.
        String strParams = "";
        if(title != null && title.length() > 0) {
            strParams = String.format("title=%s", Uri.encode(title));
        }

        if(description != null && description.length() > 0) {
            if(strParams.length() > 0) {
                strParams = strParams + String.format("&description=%s", Uri.encode(description));
            }
            else
                strParams = String.format("description=%s", Uri.encode(description));
        }

        try {
            byte[] bytes = strParams.toString().getBytes("UTF-8");
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            os.write(bytes);

            // The reply is read once and ignored. An error status throws and is only printed, so
            // callers cannot tell whether it worked.
            InputStream inpStr = con.getInputStream();
            byte[] buf = new byte[8 * 1024];
            inpStr.read(buf);

            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Remove specific track(s) from playlist
    @Override
    public void removeItems(int[] tracks, String playlistId) {

        try {
            // Edits need a known user. Before onUserIdResponse has run, nothing is sent.
            if (userId <= 0) return;

            String sessionId = LuminController.getInstance().getTidalToken();
            String countryCode = LuminController.getInstance().getTidalCountryCode();

            if(sessionId == null || sessionId.isEmpty()) return;
            if(countryCode == null || countryCode.isEmpty()) return;

            String getUrlString = "https://api.tidalhifi.com/v1/" + "playlists/%s/tracks";
            getUrlString = String.format(getUrlString, playlistId) + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

            String etag;

            // This first request is made only to read the playlist's Etag header, and
            // getHeaderField is what makes it run. Without an Etag, nothing is deleted.
            URL currentUrl = new URL(getUrlString);
            HttpURLConnection con1 = (HttpURLConnection) currentUrl.openConnection();
            con1.setConnectTimeout(10000);
            etag = con1.getHeaderField("Etag");
            con1.disconnect();

            if (etag == null) return;

            String deleteUrlString = "https://api.tidalhifi.com/v1/" + "playlists/%s/tracks/";
            deleteUrlString = String.format(deleteUrlString, playlistId);
            // Joins the indices with commas into the path. For example [0, 2, 5] gives
            // "playlists/<id>/tracks/0,2,5". An empty array leaves the path ending in "tracks/".
            boolean firstIndex = true;
            for (int index : tracks) {
                if (firstIndex) {
                    firstIndex = false;
                } else {
                    deleteUrlString = deleteUrlString + ",";
                }
                deleteUrlString = deleteUrlString + index;
            }
            deleteUrlString = deleteUrlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

            URL url = new URL(deleteUrlString);
            HttpURLConnection con2 = (HttpURLConnection) url.openConnection();
            con2.setConnectTimeout(10000);
            // The Etag from the first request is sent as If-None-Match with the DELETE.
            con2.setRequestProperty("If-None-Match", etag);
            con2.setRequestMethod("DELETE");
            con2.connect();
            // getResponseCode makes the DELETE complete; the code itself is not checked.
            con2.getResponseCode();
            con2.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Gets the track count and deletes every index from 0 to count−1 in a single request; for
     * example 3 tracks give [0, 1, 2]. A count of -1 (failure) or 0 sends nothing, as does a null
     * or empty id.
     */
    @Override
    public void clearPlaylist(String playlistId)
    {
        if(playlistId != null && playlistId.length() != 0) {
            int playlistSize = getPlaylistTrackCount(playlistId);
            if (playlistSize > 0) {
                int[] removeIndex = new int[playlistSize];
                for (int i = 0; i < playlistSize; ++i) removeIndex[i] = i;
                removeItems(removeIndex, playlistId);
            }
        }
    }

    /**
     * Only stores the callback. Pages reach it later from browse and onDataResponse.
     */
    @Override
    public void fetchItems(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Without a token, each of the first 3 calls asks the controller to log in when a username is
     * stored, and sets state 0; with no username, or once retries are used up, it sets state -2.
     * With a token it sets state 1 and starts the asynchronous user-id lookup, whose reply sets
     * state 2 or -2.
     */
    @Override
    public void refresh()
    {
        sessionId = LuminController.getInstance().getTidalToken();
        if(sessionId == null || sessionId.isEmpty()) {
            if(retryCount < 3) {
                retryCount++;
                if (LuminController.getInstance().isTidalHaveUsername()) {
                    LuminController.getInstance().loginCredentialService("tidalhifi.com");
                    setState(0);
                } else {
                    setState(-2);
                }
            } else {
                setState(-2);
            }
            return;
        }

        setState(1);
        fetchUserId();
    }

    public void resetRetry()
    {
        retryCount = 0;
    }

    /**
     * The field changes at once. Observers get the value later on the main thread, and a burst of
     * posts may reach them only as the last value.
     */
    public final void setState(int newState)
    {
        state = newState;
        stateLiveData.postValue(newState);
    }

    /**
     * If the stored text does not parse as a list with entries, parseRootConfig puts in its
     * built-in defaults, so the root page is never left without root entries.
     */
    public void loadCachedRoot() {
        parseRootConfig(MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getString("TIDAL_SERVICE_ROOT_STRING", ""));
    }

    // Fetches the root list configuration at most once a day
    public void refreshRootConfig() {
        // The list is only fetched once a user id is known.
        if(userId < 0)
            return;

        SharedPreferences deviceSetting = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        Date date = new Date(System.currentTimeMillis());
        Date updateTime = new Date(deviceSetting.getLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", 0));
        // Seconds since the stored update time. A stored time of 0 gives a very large difference,
        // so the first call always fetches. Calls within 86400 s (24 h) do nothing.
        long diff = (date.getTime() - updateTime.getTime()) / 1000;
        if(diff < 86400)
            return;

        // The reply is handled in onResult under the same "GetRootStringConfig" tag.
        FetchTask task = new FetchTask("GetRootStringConfig");
        task.execute(new String[]{"https://config.example/cfg/TidalRootList.cfg"});
    }

    /**
     * Sends an asynchronous request for sessions/<sessionId>, tagged "GetUserID" so the reply goes
     * to onUserIdResponse. Needs sessionId to have been set, normally by refresh.
     */
    public void fetchUserId() {
        if(sessionId == null || sessionId.length() == 0)
            return;

        String strUrl = "https://api.tidalhifi.com/v1/" + "sessions/" + sessionId;
        FetchTask task = new FetchTask("GetUserID");
        task.execute(new String[]{strUrl});
    }

    public void fetchMixes() {
        // Skipped until a token has been stored in the sessionId field.
        if (sessionId == null || sessionId.length() == 0) return;
        Logger.log(logTag, "GetMixes");
        String countryCode = LuminController.getInstance().getTidalCountryCode();
        String strUrl = "https://api.tidalhifi.com/v1/" + "mixes/daily/track" + "?sessionId=" + sessionId + "&countryCode=" + countryCode;
        // The current sessionId is part of the tag. onMixesResponse gets it back by removing the
        // 8-character "GetMixes" prefix and ignores replies from an earlier session.
        FetchTask task = new FetchTask("GetMixes" + sessionId);
        task.executeOnExecutor(BackgroundTask.threadPoolExecutor, strUrl);
    }

    /**
     * Reads numberOfTracks from the playlist record at playlists/<id>. Returns -1 for a null or
     * empty id, a missing token or country code, a reply over 1 MiB, a reply without that field,
     * or any exception.
     */
    public int getPlaylistTrackCount(String playlistId) {

        if(playlistId == null || playlistId.length() == 0) return -1;

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return -1;
        if(countryCode == null || countryCode.isEmpty()) return -1;

        String urlString = "https://api.tidalhifi.com/v1/" + String.format("%s/%s", "playlists", playlistId);
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        try {
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);

            int count = 0;
            StringBuilder strBuffer = new StringBuilder();
            final int bufSize = 8 * 1024;
            final int maxSize = 1024 * 1024;
            byte[] buf = new byte[bufSize];

            InputStream inpStr = con.getInputStream();
            while (true) {
                int len = inpStr.read(buf);
                if (len == -1) break;
                else if (count >= maxSize) return -1;
                count += len;
                strBuffer.append(new String(buf, 0, len));
            }

            con.disconnect();

            String jsonString = strBuffer.toString();

            JSONTokener tokener = new JSONTokener(jsonString);
            Object object = tokener.nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;

                if (jsonObject.has("numberOfTracks")) {
                    return jsonObject.getInt("numberOfTracks");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the first entry on currentPage whose itemId, trackId and type all match; two nulls
     * count as a match. Returns null when nothing matches.
     */
    @Override
    public MediaItem getItem(String itemId, String trackId, String type) {
        for(MediaItem item: currentPage.items) {
            if((itemId == null && item.itemId == null) || (itemId != null && itemId.equals(item.itemId))) {
                if((trackId == null && item.trackId == null) || (trackId != null && trackId.equals(item.trackId))) {
                    if((type == null && item.type == null) || (type != null && type.equals(item.type))) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns true when the page was built locally and already given to the listener. Returns
     * false when a request was sent, whose page arrives later through onDataResponse, and also
     * when no username, token or country code is set.
     */
    public boolean browse(String cursor, int from, int size, boolean forceOverseas) {
        final String username = LuminController.getInstance().getTidalUserName();
        if(username == null || username.length() == 0) return false;
        ResultList resultList = new ResultList();

        // Root page: rootItems, then "My Music" once the user id is known, then "My Mix" while
        // mixes exist. Building it also starts a mix count fetch, whose reply may rebuild the view
        // when the count crosses zero.
        if (cursor == null || cursor.length() == 0 || cursor == "0") {
            resultList.items.addAll(rootItems);
            if (userId > 0) {
                MediaItem item = new MediaItem();
                item.title = "My Music";
                // With userId 7 this gives "users/7/favorites/". parseItems turns that hub's reply
                // into the favourite child entries.
                item.itemId = String.format("%s%d/%s", "users/", userId, "favorites/");
                resultList.items.add(item);
            }
            if (mixCount > 0) {
                MediaItem item = new MediaItem();
                item.title = "My Mix";
                item.itemId = "mixes/daily/track";
                resultList.items.add(item);
            }
            if (userId > 0) fetchMixes();
            // offset is set to the entry count, the same way summary pages from parseItems are
            // built, so onDataResponse sees nothing more to load.
            resultList.offset = resultList.items.size();
            resultList.cursor = "0";
            currentPage = resultList;
            if (listener != null) listener.onResult("0", resultList);
            return true;
        } else if (cursor.startsWith("SearchItem")) {
            // Removes the 10-character "SearchItem" prefix. For example "SearchItemabba" gives
            // four entries titled "abba - " followed by each kind's toString, and their ids come
            // from buildSearchPath.
            String search = cursor.substring(10);
            final MediaKind[] kinds = {
                    MediaKind.kTidalArtist, MediaKind.kTidalAlbum,
                    MediaKind.kTidalPlaylist, MediaKind.kTidalTrack
            };
            for (MediaKind kind: kinds) {
                MediaItem item = new MediaItem();
                item.title = search + " - " + kind.toString();
                item.itemId = buildSearchPath(search, kind);
                resultList.items.add(item);
            }
            resultList.offset = resultList.items.size();
            resultList.cursor = cursor;
            currentPage = resultList;
            if (listener != null) listener.onResult(cursor, resultList);
            return true;
        } else if (getMediaKind(cursor) == MediaKind.kTidalArtist) {
            final String[] strings = TextUtils.split(cursor, "/");
            ArrayList<String> ary = new ArrayList<>();
            for (final String s: strings) {
                if (s != null && s.length() > 0) ary.add(s);
            }
            final String[] components = ary.toArray(new String[ary.size()]);
            // Only paths that start with an artist part, such as "artists/5", get the four local
            // child entries. Artist-kind paths like "users/7/favorites/artists" fall through to a
            // network request.
            if (components.length > 0 && components[0].startsWith("artist")) {
                {
                    MediaItem item = new MediaItem();
                    item.title = "Album";
                    item.itemId = String.format("%s/%s", cursor, "albums");
                    resultList.items.add(item);
                }
                {
                    MediaItem item = new MediaItem();
                    item.title = "EP & Single";
                    item.itemId = String.format("%s/%s?filter=%s", cursor, "albums", "EPSANDSINGLES");
                    resultList.items.add(item);
                }
                {
                    MediaItem item = new MediaItem();
                    item.title = "Compilation";
                    item.itemId = String.format("%s/%s?filter=%s", cursor, "albums", "COMPILATIONS");
                    resultList.items.add(item);
                }
                {
                    MediaItem item = new MediaItem();
                    item.title = "Top Track";
                    item.itemId = String.format("%s/%s", cursor, "toptracks");
                    // "artists/5/toptracks" ends in a "toptrack" part, so it is classed as a track
                    // list and typed that way.
                    if (getMediaKind(item.itemId) == MediaKind.kTidalTrackList) {
                        item.type = MediaKind.kTidalTrackList.toString();
                    }
                    resultList.items.add(item);
                }
                resultList.offset = resultList.items.size();
                resultList.cursor = cursor;
                currentPage = resultList;
                if (listener != null) listener.onResult(cursor, resultList);
                return true;
            }
        }

        // Network case: these update the instance fields and end the call when either is missing.
        sessionId = LuminController.getInstance().getTidalToken();
        countryCode = LuminController.getInstance().getTidalCountryCode();

        if (sessionId == null || sessionId.isEmpty()) return false;
        if (countryCode == null || countryCode.isEmpty()) return false;

        String techMatch = appendOrderParams(stripTrailingSlash(cursor));
        String urlString = "https://api.tidalhifi.com/v1/" + techMatch;
        if (TextUtils.indexOf(urlString, "?") >= 0) urlString += "&";
        else urlString += "?";

        // forceOverseas swaps in the fixed country "US". onDataResponse uses it to retry an empty
        // reply.
        if (forceOverseas) urlString += String.format("sessionId=%s&countryCode=%s", sessionId, "US");
        else urlString += String.format("sessionId=%s&countryCode=%s", sessionId, countryCode);

        // offset and limit are only sent when positive, so 0 leaves the server defaults.
        if (from > 0) urlString += String.format("&offset=%d", from);
        if (size > 0) urlString += String.format("&limit=%d", size);

        // The tag is "GetData" plus the cursor. onResult removes the 7-character prefix, and
        // onDataResponse drops the reply if the user has moved on to another cursor.
        FetchTask task = new FetchTask("GetData" + cursor);
        task.execute(new String[] {urlString});
        return false;
    }

    @Override
    public boolean loadRange(String cursor, int offset, int limit) {
        // Always sends the user's own country code; only onDataResponse asks for the "US" retry.
        return browse(cursor, offset, limit, false);
    }

    @Override
    public boolean isPlayable(MediaItem item) {
        // Checks type and trackId only, so it differs from the playable field set from
        // allowStreaming. Items whose type is one of the four kinds below and that have a trackId
        // count as playable.
        if (item == null || item.type == null || item.trackId == null) return false;
        switch (item.type) {
            case "Playlist":
            case "Track":
            case "Album":
            case "Artist":
                return true;
        }

        return false;
    }

    @Override
    public int getCount() {
        // Returns the last state passed to setState, not a number of entries.
        return state;
    }

    @Override
    public MediaKind getMediaKind(String cursor) {
        // Empty parts are dropped, so leading, doubled or trailing slashes do not matter. An empty
        // cursor gives no parts and is treated as an album.
        final String[] strings = TextUtils.split(cursor, "/");
        ArrayList<String> ary = new ArrayList<String>();
        for (final String s: strings) {
            if (s != null && s.length() > 0) ary.add(s);
        }
        final String[] components = ary.toArray(new String[ary.size()]);
        if (components.length == 0) return MediaKind.kTidalAlbum;
        // The order of these tests decides the result. A first part starting "track" means a
        // single track. Then the last part is tested, then the first. For example
        // "albums/42/tracks" is a track list, "playlists/abc" a playlist,
        // "users/7/favorites/albums/" an album list, "mixes/9/items" a track list, and
        // "users/7/favorites/" a user path. A query stays on the last part, so
        // "search/albums?query=x*" is still an album.
        if (components[0].startsWith("track")) return MediaKind.kTidalTrack;
        if (components.length == 3 && components[0].equals("mixes") && components[1].equals("daily") && components[2].equals("track")) return MediaKind.kTidalMixes;
        final String lastCommponent = components[components.length - 1];
        if (lastCommponent.startsWith("album")) return MediaKind.kTidalAlbum;
        if (lastCommponent.startsWith("artist")) return MediaKind.kTidalArtist;
        if (lastCommponent.startsWith("playlist")) return MediaKind.kTidalPlaylist;
        if (lastCommponent.startsWith("track")) return MediaKind.kTidalTrackList;
        if (lastCommponent.startsWith("item")) return MediaKind.kTidalTrackList;
        if (lastCommponent.startsWith("toptrack")) return MediaKind.kTidalTrackList;
        if (components[0].startsWith("album")) return MediaKind.kTidalAlbum;
        if (components[0].startsWith("artist")) return MediaKind.kTidalArtist;
        if (components[0].startsWith("playlist")) return MediaKind.kTidalPlaylist;
        if (components[0].startsWith("genre")) return MediaKind.kTidalGenre;
        if (components[0].startsWith("mood")) return MediaKind.kTidalMood;
        if (components[0].startsWith("user")) return MediaKind.kTidalUser;
        return MediaKind.kTidalAlbum;
    }


    @Override
    public String getRootId() {
        // Fixed id for this provider's root, unrelated to the user or the session.
        return "tidalhifi.com";
    }

    @Override
    public void onResult(String cursor, String data) {
        if (cursor == null || cursor.length() == 0) return;

        // When no update time was stored, the current time is written first. The list is parsed
        // and stored, with a new time, only when nothing was cached or the reply differs from the
        // cached text, ignoring case. An unchanged reply leaves the stored time as it was.
        if (cursor.equals("GetRootStringConfig")) {
            SharedPreferences deviceSetting = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            SharedPreferences.Editor editor = deviceSetting.edit();
            String originData = deviceSetting.getString("TIDAL_SERVICE_ROOT_STRING", "");
            long tmpTime = deviceSetting.getLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME",0);
            if(tmpTime == 0) {
                editor.putLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", new Date(System.currentTimeMillis()).getTime());
                editor.commit();
            }
            if(originData == null || originData.isEmpty() || !originData.equalsIgnoreCase(data)) {
                parseRootConfig(data);
                Date date = new Date(System.currentTimeMillis());
                editor.putString("TIDAL_SERVICE_ROOT_STRING", data);
                editor.putLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", date.getTime());
                editor.commit();
            }
        } else if (cursor.equals("GetUserID")) {
            onUserIdResponse(data);
        } else if (cursor.startsWith("GetMixes")) {
            // Removes the 8-character "GetMixes" prefix, which leaves the session id the request
            // was made with.
            onMixesResponse(data, cursor.substring(8));
        } else if (cursor.startsWith("GetData")) {
            // Removes the 7-character "GetData" prefix, which leaves the browse cursor.
            onDataResponse(cursor.substring(7), data);
        }
    }

    /**
     * Uses the reply only when it was made under the current session and is a JSON array. mixCount
     * then becomes the array length. A change across zero, such as 0 to 3 or 3 to 0, rebuilds the
     * browse view so the root page adds or drops "My Mix"; 3 to 5 changes nothing visible.
     */
    public void onMixesResponse(String data, String sessionId) {
        Logger.log(logTag, "UpdateMixesCount");
        if(sessionId != null) {
            try {
                if (!sessionId.equals(this.sessionId)) return;

                Object jsonObject = new JSONTokener(data).nextValue();

                if (!(jsonObject instanceof JSONArray)) return;

                final int origMixCount = mixCount;
                mixCount = ((JSONArray) jsonObject).length();
                if ((origMixCount > 0 && mixCount <= 0) || (origMixCount <= 0 && mixCount > 0)) {
                    Logger.log(logTag, "UpdateMixesCount reload" + " (" + origMixCount + ") -> (" + mixCount + ")");
                    try {
                        MainWindowController.mainWindow.browseViewController.startTidalLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onUserIdResponse(String data) {
        try {
            JSONObject JsonObj = new JSONObject(data);

            String new_sessionId = JsonObj.getString("sessionId");
            int new_id = JsonObj.getInt("userId");

            // The new user id is adopted only when the reply's session matches the current one. A
            // different user also clears mixCount, so the new account's mixes are fetched before
            // "My Mix" shows. State 2 is set either way.
            if(sessionId.equals(new_sessionId)) {
                if(new_id != userId) {
                    userId = new_id;
                    mixCount = 0;
                }
            }

            setState(2);
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be parsed sets state -2 and returns before the view reload and
            // the root config refresh.
            setState(-2);
            return;
        }

        // Refresh the browse view
        try {
            MainWindowController.mainWindow.browseViewController.startTidalLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs only after a successful parse, because userId must be known for refreshRootConfig
        // to fetch anything.
        refreshRootConfig();
    }

    public void onDataResponse(String cursor, String data) {
        BrowseData cache = null;
        try {
            cache = MainWindowController.mainWindow.browseViewController.browseModel;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Replies are dropped when the browse model is missing or now shows a different cursor, so
        // a late reply cannot replace the page the user is looking at.
        if(cache == null) return;
        if(!cursor.equals(cache.getTidalId()))
            return;


        if(data.length() == 0)
        {
            // An empty reply for the "IT" country code is asked for again once with country "US".
            // For other countries the empty text fails to parse and is ignored.
            if(LuminController.getInstance().getTidalCountryCode().equalsIgnoreCase("IT"))
            {
                browse(cursor, 0, QUERY_PAGE_SIZE, true);
                return;
            }
        }

        ResultList partialResult = parseItems(data, cache.getTidalId());

        if(partialResult != null) {

            // count holds the server offset, so 0 means a first page or a summary page, and it
            // replaces currentPage.
            if(partialResult.count == 0) {
                currentPage = partialResult;
            }
            else {
                // A later page that does not belong to the current page starts the cursor again
                // from offset 0.
                if(!currentPage.cursor.equals(cursor))
                {
                    loadRange(cursor, 0, QUERY_PAGE_SIZE);
                    return;
                }

                // A page is appended only when it starts exactly where the loaded entries end, the
                // larger of the items kept and the entries read, as requested below. For example,
                // with 60 loaded only a reply at offset 60 is added; any other reply leaves
                // currentPage unchanged.
                if(partialResult.count == Math.max(currentPage.items.size(), currentPage.total)) {
                    currentPage.items.addAll(partialResult.items);
                    currentPage.total += partialResult.total;
                }
            }

            int currentSize = currentPage.items.size();
            int currentTotal = (currentPage.total > currentSize)? currentPage.total: currentSize;

            // Keeps asking for pages while the last reply had entries and fewer than the server
            // total (kept in offset) are loaded. For a total of 70: after 30 it asks from 30,
            // after 60 it asks from 60, and at 70 it stops.
            if(partialResult.items.size() > 0 && currentTotal < currentPage.offset) {
                loadRange(cursor, currentTotal, QUERY_PAGE_SIZE);
            }

            // The listener gets the whole merged page after every reply, including replies that
            // were not appended.
            if(listener != null) listener.onResult(partialResult.cursor, currentPage);

        }
    }

    /**
     * Maps one JSON object to an entry according to the kind of the cursor. A missing required
     * field throws; the catch keeps whatever was filled in before it. Kinds with no branch, such
     * as users or single tracks, give an empty entry.
     */
    public final MediaItem parseItem(JSONObject object, String cursor) {
        MediaItem mediaItem = new MediaItem();
        try {

        final MediaKind kind = getMediaKind(cursor);

        if (kind == MediaKind.kTidalPlaylist) {
            mediaItem.trackId = object.getString("uuid");
            mediaItem.title = object.getString("title");
            mediaItem.type = "Playlist";
            // Playlists are keyed by uuid. Their itemId goes straight to the track listing, and
            // description holds the image id that buildImageUrl uses.
            mediaItem.itemId = "playlists/" + object.getString("uuid") + "/tracks";
            mediaItem.description = object.getString("image");
        } else if (kind == MediaKind.kTidalAlbum) {
            mediaItem.trackId = object.getString("id");
            mediaItem.title = object.getString("title");
            mediaItem.type = "Album";
            mediaItem.itemId = "albums/" + object.getString("id") + "/tracks";
            mediaItem.description = object.getString("cover");

            if(object.has("artist")) {
                JSONObject child_object = object.getJSONObject("artist");
                ArtistRef artist = new ArtistRef();
                artist.name = child_object.getString("name");
                child_object.getString("id");
                mediaItem.artists.add(artist);
            }

            if(object.has("releaseDate")) {
                mediaItem.date = object.getString("releaseDate");
            }

            if(object.has("audioQuality") && !object.isNull("audioQuality")) {
                String quality = object.getString("audioQuality");
                if(quality.equalsIgnoreCase("HI_RES")) {
                    // Only the "HI_RES" value, matched ignoring case, sets a resolution; others
                    // leave it unset.
                    mediaItem.resolution = "MQA_HI_RES";
                }
            }
        }
        else if (kind == MediaKind.kTidalArtist) {
            mediaItem.trackId = object.getString("id");
            mediaItem.type = "Artist";
            mediaItem.title = object.getString("name");
            mediaItem.itemId = "artists/" + object.getString("id");
            mediaItem.description = object.getString("picture");
        }
        else if (kind == MediaKind.kTidalTrackList) {
            mediaItem.trackId = object.getString("id");
            mediaItem.title = object.getString("title");
            mediaItem.type = "Track";
            // optBoolean gives false when allowStreaming is absent, so such tracks are left out by
            // collectTrackUrls.
            mediaItem.playable = object.optBoolean("allowStreaming");
            mediaItem.itemId = "tracks/" + object.getString("id");

            if(object.has("album")) {
                JSONObject child_object = object.getJSONObject("album");
                mediaItem.album.albumId = child_object.getString("id");
                mediaItem.album.title = child_object.getString("title");
                mediaItem.album.artUrl = child_object.getString("cover");
                // Tracks take the album cover as their image id, so they show the album art.
                mediaItem.description = child_object.getString("cover");
            }

            if(object.has("artist")) {
                JSONObject child_object = object.getJSONObject("artist");
                ArtistRef artist = new ArtistRef();
                artist.name = child_object.getString("name");
                child_object.getString("id");
                mediaItem.artists.add(artist);
            }

            if(object.has("trackNumber")) {
                mediaItem.trackNumber = object.getInt("trackNumber");
            }

            if(object.has("duration")) {
                mediaItem.durationSeconds = object.getInt("duration");
            }

            if(object.has("streamStartDate")) {
                mediaItem.date = object.getString("streamStartDate");

            }

            if(object.has("audioQuality") && !object.isNull("audioQuality")) {
                String quality = object.getString("audioQuality");
                if(quality.equalsIgnoreCase("HI_RES")) {
                    mediaItem.resolution = "MQA_HI_RES";
                }
            }
        }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaItem;
    }

    /**
     * Handles four reply shapes: a JSON array of mixes, any other JSON array of {name, path}
     * entries, a paged object with "items", or a summary object with child flags. Returns null
     * only when the text is not valid JSON.
     */
    public ResultList parseItems(String data, String cursor) {
        ResultList partialResult = new ResultList();
        partialResult.cursor = cursor;
        try {
            Object jsonObject = new JSONTokener(data).nextValue();

            if(jsonObject instanceof JSONArray) {
                if (cursor != null && cursor.startsWith("mixes/daily/track")) {
                    JSONArray array = (JSONArray) jsonObject;
                    for (int arrayIndex = 0; arrayIndex < array.length(); ++arrayIndex) {
                        JSONObject jsonItem = array.getJSONObject(arrayIndex);
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = jsonItem.getString("title");
                        mediaItem.trackId = jsonItem.getString("id");
                        mediaItem.type = "Mixes";
                        // The itemId "mixes/<id>/items" is classed as a track list, so opening a
                        // mix lists its tracks.
                        mediaItem.itemId = "mixes/" + mediaItem.trackId + "/items";

                        if (jsonItem.has("artists")) {
                            Object tmpArtist = jsonItem.get("artists");
                            if (tmpArtist instanceof JSONArray) {
                                JSONArray artistArray = (JSONArray) tmpArtist;
                                for (int i = 0; i < artistArray.length(); ++i) {
                                    JSONObject child_object = artistArray.getJSONObject(i);
                                    ArtistRef artist = new ArtistRef();
                                    artist.name = child_object.getString("name");
                                    child_object.getString("id");
                                    mediaItem.artists.add(artist);
                                }
                            }
                        }

                        // Resources are keyed by the names in mixImages. findCoverUrl looks up the
                        // "M" entry.
                        if (jsonItem.has("mixImages")) {
                            if (mediaItem.resources == null)
                                mediaItem.resources = new HashMap<>();
                            else
                                mediaItem.resources.clear();

                            JSONObject jsonResource = jsonItem.getJSONObject("mixImages");
                            Iterator<String> iterator = jsonResource.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (jsonResource.get(key) instanceof JSONObject) {
                                    JSONObject value = (JSONObject) jsonResource.get(key);
                                    MediaResource resource = new MediaResource();
                                    value.getInt("width");
                                    value.getInt("height");
                                    resource.url = value.getString("url");
                                    mediaItem.resources.put(key, resource);
                                }
                            }
                        }

                        partialResult.items.add(mediaItem);
                    }
                } else {
                    JSONArray array = (JSONArray) jsonObject;
                    for (int arrayIndex = 0; arrayIndex < array.length(); ++arrayIndex) {
                        JSONObject jsonItem = array.getJSONObject(arrayIndex);
                        final String name = jsonItem.getString("name");
                        final String path = jsonItem.getString("path");

                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = name;
                        // The entry's path is appended to the cursor as it is. A type is set only
                        // when an image id is present, and findCoverUrl descends into untyped
                        // entries.
                        mediaItem.itemId = cursor + path;
                        if (jsonItem.has("image") && jsonItem.getString("image") != "null") {
                            mediaItem.description = jsonItem.getString("image");
                            mediaItem.type = getMediaKind(cursor).toString();
                        }
                        partialResult.items.add(mediaItem);
                    }
                }
            } else if (jsonObject instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) jsonObject;
                if (jsonObj.has("items")) {
                    // In paged results the server's totalNumberOfItems is stored in offset and its
                    // offset is stored in count. collectTrackUrls and onDataResponse read the two fields
                    // with these meanings.
                    if(jsonObj.has("totalNumberOfItems")) {
                        partialResult.offset = jsonObj.getInt("totalNumberOfItems");
                    }
                    if(jsonObj.has("offset")) {
                        partialResult.count = jsonObj.getInt("offset");
                    }
                    JSONArray array = jsonObj.getJSONArray("items");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jsonItemObj = array.getJSONObject(i);
                        // Entries wrapped in "item" are kept only when their type is absent or
                        // "track". Skipped entries still count in total, which is why
                        // collectTrackUrls and onDataResponse advance by the larger of total and
                        // items.size().
                        if(jsonItemObj.has("item"))
                        {
                            String type = null;
                            if(jsonItemObj.has("type")) {
                                type = jsonItemObj.getString("type");
                            }
                            if(type == null || type.equals("track")) {
                                MediaItem item = parseItem(jsonItemObj.getJSONObject("item"), cursor);
                                partialResult.items.add(item);
                            }
                            else {
                                Logger.log(logTag, "skip type:" + type);
                            }
                        }
                        else {
                            MediaItem item = parseItem(jsonItemObj, cursor);
                            partialResult.items.add(item);
                        }
                    }
                    // Uses +=, but each ResultList is new here, so it equals the array length for
                    // this reply.
                    partialResult.total += array.length();
                } else {
                    // Favourites hub: each "updatedFavorite…" key adds a child path under the
                    // cursor. The user's own playlists use users/<userId>/playlists/ instead.
                    if(jsonObj.has("updatedFavoriteAlbums") && jsonObj.get("updatedFavoriteAlbums") != null) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = "Favorite Albums";
                        mediaItem.itemId = cursor + "albums/";
                        partialResult.items.add(mediaItem);
                    }
                    if(jsonObj.has("updatedFavoriteArtists") && jsonObj.get("updatedFavoriteArtists") != null) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = "Favorite Artists";
                        mediaItem.itemId = cursor + "artists/";
                        partialResult.items.add(mediaItem);
                    }
                    if(jsonObj.has("updatedFavoritePlaylists") && jsonObj.get("updatedFavoritePlaylists") != null) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = "Favorite Playlists";
                        mediaItem.itemId = cursor + "playlists/";
                        partialResult.items.add(mediaItem);
                    }
                    if(jsonObj.has("updatedFavoriteTracks") && jsonObj.get("updatedFavoriteTracks") != null) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = "Favorite Tracks";
                        mediaItem.itemId = cursor + "tracks/";
                        mediaItem.type = MediaKind.kTidalTrackList.toString();
                        partialResult.items.add(mediaItem);
                    }
                    if(jsonObj.has("updatedPlaylists") && jsonObj.get("updatedPlaylists") != null) {
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.title = "Playlists";
                        mediaItem.itemId = "users/" + userId + "/playlists/";
                        partialResult.items.add(mediaItem);
                    }
                    String imageUrl = null;
                    // The image is preferred over the cover, and either becomes the image id of
                    // every child built below.
                    if(jsonObj.has("image") && jsonObj.getString("image") != "null") {
                        imageUrl = jsonObj.getString("image");
                    }

                    if(imageUrl == null && jsonObj.has("cover") && jsonObj.getString("cover") != "null") {
                        imageUrl = jsonObj.getString("cover");
                    }

                    String urlWithSlash = cursor;

                    // Removes one trailing slash so the children join cleanly:
                    // "users/7/favorites/" becomes "users/7/favorites/playlists" rather than
                    // ".../favorites//playlists".
                    if(cursor.substring(cursor.length() - 1).equalsIgnoreCase("/"))
                            urlWithSlash = cursor.substring(0, cursor.length() - 1);

                    if (jsonObj.has("hasPlaylists") && jsonObj.getBoolean("hasPlaylists") == true) {
                        MediaItem item = new MediaItem();
                        item.title = "Playlists";
                        item.itemId = urlWithSlash + "/playlists";
                        if(imageUrl != null) {
                            item.description = imageUrl;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        partialResult.items.add(item);
                    }

                    if (jsonObj.has("hasArtists") && jsonObj.getBoolean("hasArtists") == true) {
                        MediaItem item = new MediaItem();
                        item.title = "Artists";
                        item.itemId = urlWithSlash + "/artists";
                        if(imageUrl != null) {
                            item.description = imageUrl;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        partialResult.items.add(item);
                    }

                    if (jsonObj.has("hasAlbums") && jsonObj.getBoolean("hasAlbums") == true) {
                        MediaItem item = new MediaItem();
                        item.title = "Albums";
                        item.itemId = urlWithSlash + "/albums";
                        if(imageUrl != null) {
                            item.description = imageUrl;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        partialResult.items.add(item);
                    }

                    if (jsonObj.has("hasTracks") && jsonObj.getBoolean("hasTracks") == true) {
                        MediaItem item = new MediaItem();
                        item.title = "Tracks";
                        item.itemId = urlWithSlash + "/tracks";
                        if(imageUrl != null) {
                            item.description = imageUrl;
                            // Tracks get a type even without an image when their path is a track
                            // list, so they can be treated as a playable list.
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        else if(getMediaKind(item.itemId) == MediaKind.kTidalTrackList) {
                            item.type = MediaKind.kTidalTrackList.toString();
                        }
                        partialResult.items.add(item);
                    }

                    // Summary children form one complete first page: total and offset equal the
                    // number of entries built, and count (the server offset) stays 0.
                    partialResult.total = partialResult.offset = partialResult.items.size();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return partialResult;

    }

    /**
     * Maps the kind to a search endpoint; other kinds give "". The query is lower-cased with
     * Locale.US and URL-encoded, and "*" is added for every kind except tracks. For example ("Abba
     * Gold", artist) gives "search/artists?query=abba+gold*".
     */
    public String buildSearchPath(String match, MediaKind kind)
    {
        String sramPath = "";
        if (kind == MediaKind.kTidalAlbum) {
            sramPath = "search/" + "albums";
        } else if (kind == MediaKind.kTidalArtist) {
            sramPath = "search/" + "artists";
        } else if (kind == MediaKind.kTidalPlaylist) {
            sramPath = "search/" + "playlists";
        } else if (kind == MediaKind.kTidalTrack) {
            sramPath = "search/" + "tracks";
        } else {
            return "";
        }

        match = match.toLowerCase(Locale.US);
        try {
            sramPath += String.format("?query=%s", URLEncoder.encode(match, "UTF-8"));
            if (kind != MediaKind.kTidalTrack) {
                sramPath += "*";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return sramPath;
    }

    /**
     * Adds a search entry to the browse model and restarts the browse view. The return value is
     * true on every path that completes, including when there is no browse model.
     */
    @Override
    public boolean matchesKind(String match, MediaKind kind) {
        BrowseData cache = null;
        try {
            cache = MainWindowController.mainWindow.browseViewController.browseModel;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        if(cache == null) return true;

        cache.pushTidalItem(buildSearchPath(match, kind), match + " - " + kind.toString());

        try {
            MainWindowController.mainWindow.browseViewController.startTidalLogin();
        } catch (Exception e) {
                e.printStackTrace();
        }
        return true;
    }

    /**
     * Adds the item to the user's favourites with a POST to the collection for its type. The form
     * field names the id, for example an Album with trackId 42 posts "albumId=42" to
     * .../favorites/albums. The reply is ignored, and errors are only printed.
     */
    @Override
    public void addTrack(MediaItem item)
    {
        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return;
        if(countryCode == null || countryCode.isEmpty()) return;
        if(!isPlayable(item)) return;

        String urlString = "https://api.tidalhifi.com/v1/" + String.format("users/%d/%s/", userId, "favorites");

        String strData = "";
        if(item.type.equals("Album")) {
            urlString = urlString + "albums";
            strData = String.format("albumId=%s", item.trackId);
        }
        else if(item.type.equals("Artist")) {
            urlString = urlString + "artists";
            strData = String.format("artistId=%s", item.trackId);
        }
        else if(item.type.equals("Playlist")) {
            urlString = urlString + "playlists";
            strData = String.format("uuid=%s", item.trackId);
        }
        else if(item.type.equals("Track")){
            urlString = urlString + "tracks";
            strData = String.format("trackId=%s", item.trackId);
        }
        else
            return;

        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        try {
            byte[] bytes = strData.toString().getBytes("UTF-8");
            final URL url = new URL(urlString);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            os.write(bytes);

            InputStream inpStr = con.getInputStream();
            byte[] buf = new byte[8 * 1024];
            inpStr.read(buf);

            con.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addToPlaylist(String[] tracks, String playlistId) {
        // -1 leaves toIndex out of the request.
        addTracksToPlaylist(tracks, playlistId, -1);
    }

    /**
     * True for paths with at least three non-empty parts that start with a "user…" part and have
     * "favorites…" as the third part, such as "users/7/favorites/albums".
     */
    @Override
    public boolean isFavoritePath(String url) {
        final String[] strings = TextUtils.split(url, "/");
        ArrayList<String> ary = new ArrayList<String>();
        for (final String s: strings) {
            if (s != null && s.length() > 0) ary.add(s);
        }
        final String[] components = ary.toArray(new String[ary.size()]);
        return components.length > 2 && components[0].startsWith("user") && components[2].startsWith("favorites");
    }

    /**
     * True when the third part starts with "playlists", such as "users/7/playlists/". The slash
     * rules are the same as in isFavoritePath.
     */
    @Override
    public boolean isPlaylist(String url) {
        final String[] strings = TextUtils.split(url, "/");
        ArrayList<String> ary = new ArrayList<String>();
        for (final String s: strings) {
            if (s != null && s.length() > 0) ary.add(s);
        }
        final String[] components = ary.toArray(new String[ary.size()]);
        return components.length > 2 && components[0].startsWith("user") && components[2].startsWith("playlists");
    }

    /**
     * Needs exactly three parts, so "users/7/favorites/" is a folder but
     * "users/7/favorites/albums" is not.
     */
    @Override
    public boolean isFolder(String url) {
        final String[] strings = TextUtils.split(url, "/");
        ArrayList<String> ary = new ArrayList<String>();
        for (final String s: strings) {
            if (s != null && s.length() > 0) ary.add(s);
        }
        final String[] components = ary.toArray(new String[ary.size()]);
        return components.length == 3 && components[0].startsWith("user") && components[2].startsWith("favorites");
    }

    // True when the playlist was created by the logged-in user
    @Override
    public boolean isOwnPlaylist(String url) {
        try {
            if (userId <= 0) return false;

            String sessionId = LuminController.getInstance().getTidalToken();
            String countryCode = LuminController.getInstance().getTidalCountryCode();

            if (sessionId == null || sessionId.isEmpty()) return false;
            if (countryCode == null || countryCode.isEmpty()) return false;

            // The argument is used as the playlist id after "playlists/".
            String urlString = "https://api.tidalhifi.com/v1/" + "playlists/" + url;
            urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

            final URL currentUrl = new URL(urlString);
            final URLConnection urlConnection = currentUrl.openConnection();
            urlConnection.setConnectTimeout(10000);

            int count = 0;
            StringBuilder strBuffer = new StringBuilder();
            final int bufSize = 8 * 1024;
            final int maxSize = 1024 * 1024;
            byte[] buf = new byte[bufSize];

            InputStream inpStr = urlConnection.getInputStream();
            while (true) {
                int len = inpStr.read(buf);
                if (len == -1) break;
                else if (count >= maxSize) return false;
                count += len;
                strBuffer.append(new String(buf, 0, len));
            }

            String jsonString = strBuffer.toString();

            JSONTokener tokener = new JSONTokener(jsonString);
            Object object = tokener.nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                if (jsonObject.has("creator")) {
                    // getString returns the creator object's JSON text, which is parsed again so
                    // its id can be compared with userId.
                    object = new JSONTokener(jsonObject.getString("creator")).nextValue();
                    return object instanceof JSONObject && ((JSONObject) object).has("id") && (userId == ((JSONObject) object).getInt("id"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds tracks to a playlist in two steps, like removeItems. A GET reads the Etag, then a POST
     * sends "trackIds" as a comma list with that Etag as If-None-Match. For example ["11","12"]
     * with toIndex 0 sends "trackIds=11,12&toIndex=0". Needs a known user and a token; track ids
     * are sent unencoded.
     */
    public void addTracksToPlaylist(String[] tracks, String playlistId, int toIndex) {
        if (userId <= 0) return;
        if(tracks.length < 0) return;

        String sessionId = LuminController.getInstance().getTidalToken();
        String countryCode = LuminController.getInstance().getTidalCountryCode();

        if(sessionId == null || sessionId.isEmpty()) return;
        if(countryCode == null || countryCode.isEmpty()) return;

        String urlString = "https://api.tidalhifi.com/v1/" + "playlists/" + playlistId + "/tracks";
        urlString = urlString + String.format("?sessionId=%s&countryCode=%s", sessionId, countryCode);

        try {

            URL url = new URL(urlString);
            HttpURLConnection con1 = (HttpURLConnection) url.openConnection();
            con1.setConnectTimeout(10000);
            // getHeaderField is what makes the first request run. Without an Etag, nothing is
            // posted.
            String etag = con1.getHeaderField("Etag");

            if(etag == null) return;

            String strParams = "trackIds=";
            boolean firstIndex = true;
            for(String trackItem: tracks) {

                if(firstIndex) {
                    firstIndex = false;
                }
                else {
                    strParams += ",";
                }

                strParams += trackItem;
            }

            if(toIndex > -1)
                strParams += String.format("&toIndex=%d", toIndex);

            byte[] bytes = strParams.toString().getBytes("UTF-8");

            url = new URL(urlString);
            HttpURLConnection con2 = (HttpURLConnection) url.openConnection();
            con2.setConnectTimeout(10000);
            con2.setRequestProperty("If-None-Match", etag);
            con2.setRequestMethod("POST");
            con2.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            con2.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            con2.setDoOutput(true);

            OutputStream os = con2.getOutputStream();
            os.write(bytes);

            InputStream inpStr = con2.getInputStream();
            byte[] buf = new byte[8 * 1024];
            inpStr.read(buf);
            con2.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of [title, path] pairs and reads until the first element that is not an
     * array. Pairs read before a parse error are kept. When none were read, five built-in root
     * entries are added, so rootItems is never left empty.
     */
    public void parseRootConfig(String Data) {
        rootItems.clear();
        try
        {
            JSONArray array = new JSONArray(Data);
            JSONArray subArray = array.optJSONArray(0);
            int index = 0;
            while (subArray != null)
            {
                String title = subArray.getString(0);
                String value = subArray.getString(1);
                if (title != null && value != null) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.title = title;
                    mediaItem.itemId = value;
                    rootItems.add(mediaItem);
                }
                subArray = array.optJSONArray(++index);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        if(rootItems.isEmpty()) {
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.title = "What's New";
                mediaItem.itemId = "featured/";
                rootItems.add(mediaItem);
            }
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.title = "TIDAL Rising";
                mediaItem.itemId = "rising/";
                rootItems.add(mediaItem);
            }
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.title = "Playlists";
                mediaItem.itemId = "moods/";
                rootItems.add(mediaItem);
            }
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.title = "Genres";
                mediaItem.itemId = "genres/";
                rootItems.add(mediaItem);
            }
            {
                MediaItem mediaItem = new MediaItem();
                mediaItem.title = "Masters";
                mediaItem.itemId = "master/recommended/";
                rootItems.add(mediaItem);
            }
        }
    }

    public void logout() {
        // Clears the static user and mix state and sets state -1. The sessionId field and
        // currentPage are left as they are.
        userId = -1;
        mixCount = 0;
        setState(-1);
    }
}
