/*
 * Connects the app's browse screen to the Tidal web API. It builds request URLs, fetches JSON
 * pages, turns them into MediaItem lists and ResultList pages, and edits favorites and playlists
 * for the signed-in user. Login runs from refresh or saveCredentials to fetchUserId, whose tagged
 * reply comes back through onResult to parseUserInfo; that sets the user id, country code and
 * login state and rebuilds the browse view. Browsing goes through loadItems: root, search and
 * artist menus are built locally and handed to resultListener, while other paths are fetched on a
 * background executor and merged into currentPage by onDataLoaded. Cover lookup, track collection
 * and edits run their own HttpURLConnection requests inside Runnables given to requestWithRetry,
 * then read the outcome from a Response object. Most of these requests need both a stored token
 * and a known country code, so they return early until the user info reply has been parsed.
 */
package app.browse;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.auth.AuthManager;
import app.image.BackgroundTask;
import app.image.Logger;
import app.theme.HttpRequester;
import app.theme.HttpRequester.Response;

import com.velvenia.LuminController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import streamplayer.controller.MainWindowController;

/**
 * One instance is shared through getInstance. userId, mixCount and countryCodes are static, so
 * they outlive any single instance and are read by every method that builds user-specific URLs.
 */
public class TidalService2 extends TidalProvider {
    public final String logTag = TidalService2.class.getName();

    public static TidalService2 instance;

    /**
     * Creates the single instance on the first call. Construction reads SharedPreferences from
     * MainWindowController.mainWindow, so that window must already exist.
     */
    public static TidalService2 getInstance() {
        if (instance == null) {
            instance = new TidalService2();
        }
        return instance;
    }

    /**
     * Static accessor used by the anonymous Runnables below. It reads this instance's countryCode
     * field when the request runs, not a value captured earlier.
     */
    public static String getCountryCode(TidalService2 service) {
        return service.countryCode;
    }

    /**
     * -1 means no user id is known yet. refreshRootConfig waits for a non-negative value, and the
     * playlist and ownership methods need a value above 0. parseUserInfo sets it and logout resets
     * it.
     */
    public static int userId = -1;
    /**
     * Number of daily mixes in the last GetMixes reply. The root page shows "My Mix" only while it
     * is above 0. It returns to 0 when the user id changes or on logout.
     */
    public static int mixCount = 0;
    // Country code per access token
    public static Map<String, String> countryCodes = new HashMap<>();
    /**
     * Country code of the current accessToken, taken from the sessions reply. loadItems,
     * collectTrackUrls, playlist edits and the runnables use this field. isOwnPlaylist, addTrack,
     * play, createPlaylist and similar methods instead look the code up in countryCodes by the
     * stored token.
     */
    public String countryCode = null;
    /**
     * Login state posted through setState: -1 at start and after logout, 0 while a credential
     * login is requested, 1 once a token is found, 2 after user info is parsed, and -2 on a parse
     * failure or when no login can be tried.
     */
    public int loginState = -1;
    /**
     * Counts credential logins that refresh starts without a token. After 3 it gives state -2
     * until resetLoginRetries runs or a found token sets it back to 0.
     */
    public int loginRetries = 0;
    /**
     * setState writes here with postValue, so observers are notified on the main thread even when
     * the state changes on a background thread.
     */
    public MutableLiveData<Integer> stateLiveData = new MutableLiveData<>();

    /**
     * Entries from the remote or cached root config, or the built-in defaults. loadItems copies
     * them into each root page.
     */
    public ArrayList<MediaItem> rootItems = null;
    /**
     * Receives every finished page; set by fetchItems. It may be null, in which case pages are
     * built and stored but not delivered.
     */
    public ResultCallback resultListener = null;
    /**
     * The page now shown. onDataLoaded appends later pages to it, and findCoverUrl and getItem
     * search its items.
     */
    public ResultList currentPage;
    /**
     * Raw token last read from LuminController. fetchUserId and fetchMixes put it into their tags
     * so that replies for an older token can be recognised and dropped.
     */
    public String accessToken = null;

    public TidalService2() {
        super();
        rootItems = new ArrayList<>();
        // Loads the last saved root config at once, so the root page has entries before any
        // network reply arrives.
        loadRootCache();
    }

    /**
     * Looks for a cover URL for itemId. It first uses the "M" image resource of the matching item
     * in currentPage. Failing that, it requests the first child of the path (limit=1) up to four
     * times. Each time it either returns that child's "M" resource or a buildImageUrl result, or
     * descends into the child's itemId. It returns null when the token or country is missing,
     * nothing usable is found or an exception occurs, and an empty string when a request fails. A
     * found URL is also written to the cached item's imageUrl.
     */
    @Override
    public String findCoverUrl(String itemId) {
        if (itemId == null) {
            return null;
        }
        try {
            // Any daily mix path is cut back to the mix list path, so "mixes/daily/track/abc"
            // becomes "mixes/daily/track". It then matches the root "My Mix" entry, and parsePage
            // reads the reply as a mix array.
            if (itemId.startsWith("mixes/daily/track")) {
                itemId = "mixes/daily/track";
            }
            MediaItem cachedItem = null;
            if (currentPage != null && currentPage.items != null) {
                for (MediaItem item : currentPage.items) {
                    if (itemId.equals(item.itemId)) {
                        cachedItem = item;
                        break;
                    }
                }
            }
            // Only the "M" key is used. parsePage fills these keys from the mixImages names, so
            // items without such a key fall through to the network lookup.
            if (cachedItem != null && cachedItem.resources != null && !cachedItem.resources.isEmpty()) {
                MediaResource res = cachedItem.resources.get("M");
                if (res != null) {
                    cachedItem.imageUrl = res.url;
                    return res.url;
                }
            }
            // One Response serves all four attempts. The runnable reads the path to fetch from
            // response.tag, which the loop sets before each request.
            final Response response = new Response(AuthManager.withBearer(accessToken));
            // Each attempt goes one level deeper: if the first child of "X" is "X/a" and gives no
            // image, the next attempt requests "X/a". At most four levels are tried.
            for (int attempt = 0; attempt < 4; attempt++) {
                String token = LuminController.getInstance().getTidalToken();
                if (token == null || token.isEmpty() || countryCode == null || countryCode.isEmpty()) {
                    return null;
                }
                response.tag = itemId;
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection urlConnection = null;
                        try {
                            // Parameters are joined with "&" when the path already holds a "?", as
                            // search paths do, and with "?" otherwise.
                            String requestUrl = stripTrailingSlash("https://api.tidal.com/v1/" + response.tag);
                            requestUrl += TextUtils.indexOf(requestUrl, "?") >= 0 ? "&" : "?";
                            requestUrl += String.format("countryCode=%s", getCountryCode(TidalService2.this));
                            requestUrl += String.format("&offset=%d", 0);
                            requestUrl += String.format("&limit=%d", 1);
                            urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
                            // Connect timeout of 1000 ms, much shorter than the 10000 ms used by
                            // the playlist and favorite requests.
                            urlConnection.setConnectTimeout(1000);
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            StringBuilder result = new StringBuilder();
                            response.statusCode = urlConnection.getResponseCode();
                            InputStream in;
                            // On a non-200 status the error stream is read, so the server's error
                            // body is still passed to storeResponse.
                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            int total = 0;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                // Caps the body at about 1 MiB. When another chunk arrives after
                                // 1048576 bytes have been appended, the response is marked failed
                                // and reading stops.
                                if (total >= 1048576) {
                                    response.failed = true;
                                    return;
                                }
                                total += bytesRead;
                                result.append(new String(buffer, 0, bytesRead));
                            }
                            response.storeResponse(result.toString());
                        } catch (Exception e) {
                            response.failed = true;
                            e.printStackTrace();
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                });
                // A failed request ends the whole search with an empty string, unlike the null
                // returned when nothing is found.
                if (response.failed) {
                    return "";
                }
                // The current itemId is the parent, so the child is read with the kind rules of
                // the level being searched. If parsePage returns null, the exception this causes
                // is caught below and the method returns null.
                Iterator<MediaItem> iterator = parsePage(response.body, itemId).items.iterator();
                if (iterator.hasNext()) {
                    MediaItem first = iterator.next();
                    if (first.resources != null && !first.resources.isEmpty()) {
                        MediaResource res = first.resources.get("M");
                        if (res != null) {
                            if (cachedItem != null) {
                                cachedItem.imageUrl = res.url;
                            }
                            return res.url;
                        }
                    }
                    // A child without a type is a plain folder entry, such as a name/path entry
                    // without an image, so the search continues inside it.
                    if (first.type == null) {
                        itemId = first.itemId;
                    } else {
                        // Size 3 is passed to buildImageUrl. The URL is returned only if the image
                        // fetcher has not marked it unavailable; otherwise the search descends
                        // into the child.
                        String imageUrl = buildImageUrl(first.description, first.type, 3);
                        if (!MainWindowController.mImageFetcher.isUnavailable(imageUrl)) {
                            String coverUrl = buildImageUrl(first.description, first.type, 3);
                            if (cachedItem != null) {
                                cachedItem.imageUrl = coverUrl;
                            }
                            return coverUrl;
                        }
                        itemId = first.itemId;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached after four attempts without a usable image, or after any exception.
        return null;
    }

    /**
     * Collects a DIDL entry (via toDidl) for each playable track under itemId. It pages 30 at a
     * time and stops at 2000 entries. Albums, playlists, moods and genres get "/tracks", artists
     * get "/toptracks", and track lists or single tracks are used as given; other kinds return
     * null. Null is also returned without a token or country. A failed or unreadable page ends
     * collection with what was gathered so far.
     */
    @Override
    public String[] collectTrackUrls(String itemId) {
        if (itemId == null) {
            return null;
        }
        // "albums/5" is kTidalAlbum and becomes "albums/5/tracks". An id built by parseItem, such
        // as "albums/5/tracks", already ends in "tracks", so it is kTidalTrackList and is used
        // unchanged.
        MediaKind kind = getMediaKind(itemId);
        String endpoint;
        if (kind == MediaKind.kTidalAlbum) {
            endpoint = itemId + "/tracks";
        } else if (kind == MediaKind.kTidalPlaylist) {
            endpoint = itemId + "/tracks";
        } else if (kind == MediaKind.kTidalMood) {
            endpoint = itemId + "/tracks";
        } else if (kind == MediaKind.kTidalGenre) {
            endpoint = itemId + "/tracks";
        } else if (kind == MediaKind.kTidalArtist) {
            endpoint = itemId + "/toptracks";
        } else {
            if (kind != MediaKind.kTidalTrackList && kind != MediaKind.kTidalTrack) {
                return null;
            }
            endpoint = itemId;
        }
        ArrayList list = new ArrayList<>();
        // Refreshes the accessToken field from the stored token, and other methods then use that
        // field too.
        accessToken = LuminController.getInstance().getTidalToken();
        if (accessToken == null || accessToken.isEmpty()) {
            return null;
        }
        if (countryCode == null || countryCode.isEmpty()) {
            return null;
        }
        String baseUrl = "https://api.tidal.com/v1/" + appendOrderParams(stripTrailingSlash(endpoint));
        baseUrl += TextUtils.indexOf(baseUrl, "?") >= 0 ? "&" : "?";
        baseUrl += String.format("countryCode=%s", countryCode);
        final Response response = new Response(AuthManager.withBearer(accessToken));
        String url = baseUrl;
        int start = 0;
        while (url != null) {
            // The first page has no offset parameter; later pages add "&offset=" with the running
            // start.
            url = start > 0 ? baseUrl + String.format("&offset=%d", start) : baseUrl;
            url += String.format("&limit=%d", 30);
            // The full URL travels in response.tag, so the runnable created for each page reads
            // the current page's URL.
            response.tag = url;
            requestWithRetry(response, new Runnable() {
                @Override
                public void run() {
                    BufferedReader reader = null;
                    try {
                        StringBuilder result = new StringBuilder();
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(response.tag).openConnection();
                        urlConnection.setRequestProperty("Authorization", response.requestAuth);
                        response.statusCode = urlConnection.getResponseCode();
                        InputStream in;
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                        } else {
                            in = urlConnection.getErrorStream();
                        }
                        reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        response.storeResponse(result.toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        response.failed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        response.failed = true;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            });
            // A failed request is parsed as an empty string, which JSONTokener rejects. parsePage
            // then returns null and the loop ends below.
            ResultList resultList = parsePage(!response.failed ? response.body : "", itemId);
            if (resultList != null) {
                for (int i = 0; i < resultList.items.size(); i++) {
                    if (resultList.getItem(i).playable) {
                        list.add(resultList.getItem(i).toDidl());
                        if (list.size() >= 2000) {
                            break;
                        }
                    }
                }
                // resultList.offset holds the server's totalNumberOfItems (see parsePage). With 45
                // playable tracks the first page brings 30, the next request uses offset 30 and
                // returns 15, and 45 collected entries end the loop. An empty page also ends it.
                if (list.size() >= 2000 || resultList.items.size() <= 0 || list.size() >= resultList.offset) {
                    break;
                }
                // resultList.total is the number of entries in the page's items array, so start
                // grows by that count, or by the number of parsed items if that is larger.
                start += resultList.total > resultList.items.size() ? resultList.total : resultList.items.size();
                // Cleared before the next page, so each page request starts with the flag false.
                response.tokenRefreshed = false;
            } else {
                break;
            }
        }
        // Returns an empty array when pages were read but no playable track was found.
        String[] tracks = new String[list.size()];
        list.toArray(tracks);
        return tracks;
    }

    /**
     * Splits on "/" and drops empty segments. The first segment must start with "user" and the
     * third with "favorites", so "users/42/favorites/albums/" qualifies, and so does
     * "users/42/favorites".
     */
    @Override
    public boolean isFavoritePath(String path) {
        String[] splits = TextUtils.split(path, "/");
        ArrayList list = new ArrayList<>();
        for (String s : splits) {
            if (s != null && s.length() > 0) {
                list.add(s);
            }
        }
        splits = (String[]) list.toArray(new String[list.size()]);
        return splits.length > 2 && splits[0].startsWith("user") && splits[2].startsWith("favorites");
    }

    /**
     * Same test as isFavoritePath but needs exactly three segments. Only the favorites root, such
     * as "users/42/favorites/", counts as a folder; its sub-lists do not.
     */
    @Override
    public boolean isFolder(String path) {
        String[] splits = TextUtils.split(path, "/");
        ArrayList list = new ArrayList<>();
        for (String s : splits) {
            if (s != null && s.length() > 0) {
                list.add(s);
            }
        }
        splits = (String[]) list.toArray(new String[list.size()]);
        return splits.length == 3 && splits[0].startsWith("user") && splits[2].startsWith("favorites");
    }

    /**
     * Fetches the playlist and compares its creator id with userId. Needs userId above 0, a stored
     * token and a country recorded for that token. Any failure, a missing creator or a parse error
     * gives false.
     */
    @Override
    public boolean isOwnPlaylist(String playlistId) {
        try {
            if (userId <= 0) {
                return false;
            }
            String token = LuminController.getInstance().getTidalToken();
            // The country comes from countryCodes for the stored token, so it exists only after
            // parseUserInfo has handled that same token.
            String country = countryCodes.get(token);
            if (token == null || token.isEmpty()) {
                return false;
            }
            if (country == null || country.isEmpty()) {
                return false;
            }
            final String url = stripTrailingSlash("https://api.tidal.com/v1/playlists/" + playlistId)
                    + String.format("?countryCode=%s", country);
            final Response response = new Response(AuthManager.withBearer(token));
            int retry = 0;
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection urlConnection = null;
                        try {
                            URL rqstURL = new URL(url);
                            urlConnection = (HttpURLConnection) rqstURL.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            StringBuilder result = new StringBuilder();
                            response.statusCode = urlConnection.getResponseCode();
                            InputStream in;
                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            int total = 0;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                if (total >= 1048576) {
                                    response.failed = true;
                                    return;
                                }
                                total += bytesRead;
                                result.append(new String(buffer, 0, bytesRead));
                            }
                            response.storeResponse(result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            response.failed = true;
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                });
                // Repeats the request once when the status is 400 or above; any other status, or
                // the second pass, ends the loop. The Response object is reused, so the second
                // pass starts with whatever the first one stored.
                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }
            if (response.failed) {
                return false;
            }
            String jsonResult = response.body;
            Object rootResult = new JSONTokener(jsonResult).nextValue();
            if (rootResult instanceof JSONObject) {
                JSONObject rootObj = (JSONObject) rootResult;
                if (rootObj.has("creator")) {
                    // getString returns the creator object as JSON text, which is parsed again
                    // into a JSONObject before its id is compared.
                    Object creator = new JSONTokener(rootObj.getString("creator")).nextValue();
                    return creator instanceof JSONObject && ((JSONObject) creator).has("id")
                            && userId == ((JSONObject) creator).getInt("id");
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when there are at least three segments and they follow user…/<id>/playlists…, for
     * example "users/42/playlists/".
     */
    @Override
    public boolean isPlaylist(String path) {
        String[] splits = TextUtils.split(path, "/");
        ArrayList list = new ArrayList<>();
        for (String s : splits) {
            if (s != null && s.length() > 0) {
                list.add(s);
            }
        }
        splits = (String[]) list.toArray(new String[list.size()]);
        return splits.length > 2 && splits[0].startsWith("user") && splits[2].startsWith("playlists");
    }

    /**
     * Pushes a search entry built from searchText and kind onto the browse model, then asks the
     * browse view to rebuild through startTidalLogin. Returns true in every case, even when no
     * browse model exists.
     */
    @Override
    public boolean matchesKind(String searchText, MediaKind kind) {
        BrowseData libraryCache;
        try {
            // Any link in this chain may be null. The NullPointerException is caught and treated
            // as having no browse model.
            libraryCache = MainWindowController.mainWindow.browseViewController.browseModel;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            libraryCache = null;
        }
        if (libraryCache == null) {
            return true;
        }
        libraryCache.pushTidalItem(buildSearchUrl(searchText, kind), searchText + " - " + kind.toString());
        try {
            MainWindowController.mainWindow.browseViewController.startTidalLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fetches the remote root list only after a user id is known, and at most about once per 24
     * hours (86400 seconds since the stored update time). With no stored time the difference is
     * the whole epoch time, so the first call always fetches. The reply is handled under the tag
     * "GetRootStringConfig" in onResult.
     */
    public void refreshRootConfig() {
        if (TidalService2.userId < 0) {
            return;
        }

        // The stored time read here is written by onResult when a config reply arrives.
        SharedPreferences sharedPreferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        Date updateTime = new Date(System.currentTimeMillis());
        Date configUpdateTime = new Date(sharedPreferences.getLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", 0));

        long timeDifference = updateTime.getTime() - configUpdateTime.getTime();
        if (timeDifference / 1000 < 24 * 3600) {
            return;
        }
        new HttpRequester.FetchTask("GetRootStringConfig").executeOnExecutor(BackgroundTask.threadPoolExecutor, new String[]{"https://www.config-host.example/cfg/TidalRootList.cfg"});
    }

    /**
     * Requests the sessions endpoint with the current accessToken. The tag is "GetUserID" plus the
     * token, so onResult can hand that token to parseUserInfo, which ignores replies whose token
     * no longer matches accessToken.
     */
    public void fetchUserId() {
        if (accessToken == null || accessToken.length() == 0) {
            return;
        }
        Logger.log(logTag,"GetUserID");
        new HttpRequester.FetchTask("GetUserID" + accessToken, AuthManager.withBearer(accessToken)).executeOnExecutor(BackgroundTask.threadPoolExecutor, new String[]{"https://api.tidal.com/v1/sessions"});
    }

    /**
     * Loads the root config saved by onResult. An empty stored value fails to parse, and
     * parseRootConfig then falls back to the built-in entries.
     */
    public void loadRootCache() {
        SharedPreferences sharedPreferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
        String cachedRootString = sharedPreferences.getString("TIDAL_SERVICE_ROOT_STRING", "");
        parseRootConfig(cachedRootString);
    }

    /**
     * Reads userId and countryCode from the sessions reply. The values are kept only if token
     * equals the current accessToken. In that case the country is recorded for the token, the
     * state becomes 2, the browse view is rebuilt and the root config refresh is checked. A reply
     * missing either field sets state -2.
     */
    public void parseUserInfo(String response, String token) {
        try {
            JSONObject responseObject = new JSONObject(response);
            int id = responseObject.getInt("userId");
            String cc = responseObject.getString("countryCode");
            // Don't store if the response belongs to a previous token.
            if (token != null && token.equals(accessToken)) {
                countryCode = cc;
                // A different user makes the old mix count meaningless, so mixCount stays 0 until
                // fetchMixes reports again.
                if (userId != id) {
                    userId = id;
                    mixCount = 0;
                }
            } else {
                return;
            }
            // Recorded after the token check, so countryCodes only maps tokens that were current
            // when their reply arrived.
            countryCodes.put(token, countryCode);
            setState(2);
            try {
                MainWindowController.mainWindow.browseViewController.startTidalLogin();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Called after userId is set, because refreshRootConfig does nothing while userId is
            // negative.
            refreshRootConfig();
            Logger.log(logTag,"CountryCode: " + countryCode);
            Logger.log(logTag,"User ID: " + userId);
        } catch (JSONException e) {
            e.printStackTrace();
            setState(-2);
        }

    }

    /**
     * Handles the GetMixes reply. It stores the length of the returned array and rebuilds the
     * browse view only when the count moves between zero and non-zero, since only then does the
     * "My Mix" root entry appear or vanish. Replies for another token, or not shaped as an array,
     * are ignored.
     */
    public void updateMixesCount(String response, String token) {
        Logger.log(logTag,"UpdateMixesCount");
        if (token == null) {
            return;
        }
        try {
            if (!token.equals(accessToken)) {
                return;
            }
            JSONTokener tokener = new JSONTokener(response);
            Object rootResult = tokener.nextValue();
            if (!(rootResult instanceof JSONArray)) {
                return;
            }
            int oldCount = mixCount;
            TidalService2.mixCount = ((JSONArray) rootResult).length();
            // Refresh only when mixes appear or disappear.
            if (oldCount > 0 && TidalService2.mixCount > 0) {
                return;
            }
            // A change from 0 to 3 or from 3 to 0 rebuilds the view, while 3 to 5 and 0 to 0
            // return early.
            if (oldCount <= 0 && TidalService2.mixCount <= 0) {
                return;
            }
            try {
                MainWindowController.mainWindow.browseViewController.startTidalLogin();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of [title, itemId] arrays, such as [["Genres","genres/"]], and replaces
     * rootItems with them. Reading stops at the first element that is not an array, and a JSON
     * error keeps the entries already read. If nothing was read, five built-in entries are used.
     */
    public void parseRootConfig(String jsonObj) {
        rootItems.clear();
        try {
            JSONArray radioArray = new JSONArray(jsonObj);
            JSONArray radio = radioArray.optJSONArray(0);
            int i = 0;
            while (radio != null) {
                String title = radio.getString(0);
                String itemId = radio.getString(1);
                if (title != null && itemId != null) {
                    MediaItem item = new MediaItem();
                    item.title = title;
                    item.itemId = itemId;
                    rootItems.add(item);
                }
                // optJSONArray returns null past the end or for an element that is not an array,
                // which ends the loop.
                radio = radioArray.optJSONArray(++i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The defaults keep the root page usable when the cache is empty or the config cannot be
        // parsed.
        if (rootItems.isEmpty()) {
            MediaItem item = new MediaItem();
            item.title = "What's New";
            item.itemId = "featured/";
            rootItems.add(item);

            item = new MediaItem();
            item.title = "TIDAL Rising";
            item.itemId = "rising/";
            rootItems.add(item);

            item = new MediaItem();
            item.title = "Playlists";
            item.itemId = "moods/";
            rootItems.add(item);

            item = new MediaItem();
            item.title = "Genres";
            item.itemId = "genres/";
            rootItems.add(item);

            item = new MediaItem();
            item.title = "Masters";
            item.itemId = "master/recommended/";
            rootItems.add(item);

        }
    }

    /**
     * Clears the user id, mix count and country code and sets state -1. Later requests that need
     * countryCode return early, and the root page drops "My Music" and "My Mix".
     */
    public void logout() {
        TidalService2.userId = -1;
        TidalService2.mixCount = 0;
        countryCode = null;
        setState(-1);
    }

    /**
     * Builds or requests the page for currParent. Root, "SearchItem" and artist menu pages are
     * built locally, stored in currentPage and sent to resultListener, and the method returns
     * true. Any other path is requested in the background under the tag "GetData" plus currParent,
     * and the method returns false. It also returns false when the user name, token or country is
     * missing. globalSearch replaces the country with US, and start and len become offset and
     * limit only when above 0.
     */
    public boolean loadItems(String currParent, int start, int len, boolean globalSearch) {
        String username = LuminController.getInstance().getTidalUserName();
        if (username == null || username.length() == 0) {
            return false;
        }
        ResultList resultList = new ResultList();
        // An empty, null or "0" parent means the root page, whose cursor is "0".
        if (currParent == null || currParent.length() == 0 || currParent.equals("0")) {
            resultList.items.addAll(rootItems);
            if (userId > 0) {
                MediaItem item = new MediaItem();
                item.title = "My Music";
                item.itemId = String.format("%s%d/%s", "users/", userId, "favorites/");
                resultList.items.add(item);
            }
            if (mixCount > 0) {
                MediaItem item = new MediaItem();
                item.title = "My Mix";
                item.itemId = "mixes/daily/track";
                resultList.items.add(item);
            }
            if (userId > 0) {
                // Each root load also refreshes the mix count, which may later rebuild the view
                // through updateMixesCount.
                fetchMixes();
            }
            // offset is set to the item count, so onDataLoaded treats this page as complete and
            // never asks for more.
            resultList.offset = resultList.items.size();
            resultList.cursor = "0";
            currentPage = resultList;
            if (resultListener != null) {
                resultListener.onResult("0", resultList);
            }
            return true;
        }

        // Search pages are written as "SearchItem" plus the text. "SearchItemjazz" gives four
        // entries for artists, albums, playlists and tracks, for example
        // "search/tracks?query=jazz".
        if (currParent.startsWith("SearchItem")) {
            String searchStr = currParent.substring("SearchItem".length());
            MediaKind kindList[] = {MediaKind.kTidalArtist, MediaKind.kTidalAlbum, MediaKind.kTidalPlaylist, MediaKind.kTidalTrack};
            for (MediaKind kind : kindList) {
                MediaItem item = new MediaItem();
                item.title = searchStr + " - " + kind.toString();
                item.itemId = buildSearchUrl(searchStr, kind);
                // Only the track search counts as a track list, because its last segment
                // "tracks?query=jazz" starts with "track"; the other entries keep type null.
                if (getMediaKind(item.itemId) == MediaKind.kTidalTrackList) {
                    item.type = MediaKind.kTidalTrackList.toString();
                }
                resultList.items.add(item);
            }
            resultList.offset = resultList.items.size();
            resultList.cursor = currParent;
            currentPage = resultList;
            if (resultListener != null) {
                resultListener.onResult(currParent, resultList);
            }
            return true;
        }

        // An artist path gets a local menu only if its first segment starts with "artist".
        // "artists/7" gets the menu, while "search/artists?query=x*", also of kind kTidalArtist,
        // is requested from the server.
        if (getMediaKind(currParent) == MediaKind.kTidalArtist) {
            String[] splits = TextUtils.split(currParent, "/");
            ArrayList list = new ArrayList<>();
            for (String s : splits) {
                if (s != null && s.length() > 0) {
                    list.add(s);
                }
            }
            splits = (String[]) list.toArray(new String[list.size()]);
            if (splits.length > 0 && splits[0].startsWith("artist")) {
                MediaItem item = new MediaItem();
                item.title = "Album";
                // These child paths end in "albums…" or "toptracks", so getMediaKind sees them as
                // album lists or a track list and the menu is not built again for them.
                item.itemId = String.format("%s/%s", currParent, "albums");
                resultList.items.add(item);

                item = new MediaItem();
                item.title = "EP & Single";
                item.itemId = String.format("%s/%s?filter=%s", currParent, "albums", "EPSANDSINGLES");
                resultList.items.add(item);

                item = new MediaItem();
                item.title = "Compilation";
                item.itemId = String.format("%s/%s?filter=%s", currParent, "albums", "COMPILATIONS");
                resultList.items.add(item);

                item = new MediaItem();
                item.title = "Top Track";
                item.itemId = String.format("%s/%s", currParent, "toptracks");
                if (getMediaKind(item.itemId) == MediaKind.kTidalTrackList) {
                    item.type = MediaKind.kTidalTrackList.toString();
                }
                resultList.items.add(item);

                resultList.offset = resultList.items.size();
                resultList.cursor = currParent;
                currentPage = resultList;
                if (resultListener != null) {
                    resultListener.onResult(currParent, resultList);
                }
                return true;
            }
        }
        String newEndpoint = currParent;
        accessToken = LuminController.getInstance().getTidalToken();
        if (accessToken == null || accessToken.isEmpty()) {
            return false;
        }
        if (this.countryCode == null || this.countryCode.isEmpty()) {
            return false;
        }
        String url = "https://api.tidal.com/v1/";
        url += appendOrderParams(stripTrailingSlash(newEndpoint));
        // "artists/7/albums?filter=COMPILATIONS" already has a "?" and gets "&countryCode=", while
        // a plain path gets "?countryCode=".
        url += TextUtils.indexOf(url, "?") >= 0 ? "&" : "?" ;
        if (globalSearch) {
            // onDataLoaded sets this flag when it asks again after an empty reply for the IT
            // country code.
            url += String.format("countryCode=US");
        } else {
            url += String.format("countryCode=%s", this.countryCode);
        }
        if (start > 0) {
            url += String.format("&offset=%d",start);
        }
        if (len > 0) {
            url += String.format("&limit=%d", len);
        }
        // The reply comes back through onResult, which strips "GetData" and passes the parent path
        // to onDataLoaded.
        new HttpRequester.FetchTask("GetData" + currParent, AuthManager.withBearer(accessToken)).executeOnExecutor(BackgroundTask.threadPoolExecutor, new String[]{url});
        return false;
    }

    /**
     * Requests the daily mix list for the current token and country. The token is part of the tag,
     * so updateMixesCount can drop replies for an older token.
     */
    public void fetchMixes() {
        if (accessToken == null || accessToken.length() == 0) {
            return;
        }
        if (countryCode == null) {
            return;
        }
        Logger.log(logTag,"GetMixes");
        String url = "https://api.tidal.com/v1/";
        url += "mixes/daily/track";
        url += "?countryCode=" + countryCode;
        new HttpRequester.FetchTask("GetMixes" + accessToken, AuthManager.withBearer(accessToken)).executeOnExecutor(BackgroundTask.threadPoolExecutor, new String[]{url});
    }

    /**
     * Builds a search path for albums, artists, playlists or tracks, and an empty string for any
     * other kind. The text is lower-cased and URL-encoded, and every search except tracks gets a
     * trailing "*". "Blue Note" as an album search gives "search/albums?query=blue+note*".
     * inputValue must not be null.
     */
    public String buildSearchUrl(String inputValue, MediaKind kind) {
        String search = null;
        String endpoint = "search/";
        String key = "query";

        if (kind == MediaKind.kTidalAlbum) {
            endpoint += "albums";
        } else if (kind == MediaKind.kTidalArtist) {
            endpoint += "artists";
        } else if (kind == MediaKind.kTidalPlaylist) {
            endpoint += "playlists";
        }  else if (kind == MediaKind.kTidalTrack) {
            endpoint += "tracks";
        } else {
            return "";
        }

        String column = inputValue.toLowerCase(Locale.US);
        try {
            search = String.format("%s?%s=%s", endpoint, key, URLEncoder.encode(column, "UTF-8"));
            if (kind != MediaKind.kTidalTrack) {
                search += "*";
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return "";
        }
        return search;

    }

    /**
     * Merges a fetched page into currentPage, but only if itemId is still the Tidal id shown by
     * the browse model. Replies for pages the user has left are dropped.
     */
    public void onDataLoaded(String itemId, String response) {
        BrowseData libraryCache = null;
        try {
            libraryCache = MainWindowController.mainWindow.browseViewController.browseModel;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        if (libraryCache == null) {
            return;
        }
        if (itemId.equals(libraryCache.getTidalId())) {
            // An empty reply while the country code is IT is requested again from offset 0, with
            // 30 items and country US.
            if (response.length() == 0 && countryCode != null && countryCode.equalsIgnoreCase("IT")) {
                loadItems(itemId, 0, 30, true);
                return;
            }
            ResultList resultList = parsePage(response, libraryCache.getTidalId());
            if (resultList != null) {
                // count holds the server's offset (see parsePage), so a page with count 0 starts a
                // fresh currentPage.
                if (resultList.count == 0) {
                    currentPage = resultList;
                } else if (currentPage.cursor.equals(itemId)) {
                    if (resultList.count == Math.max(currentPage.items.size(), currentPage.total)) {
                        currentPage.items.addAll(resultList.items);
                        currentPage.total += resultList.total;
                    }
                } else {
                    // If currentPage belongs to another parent, the pages do not belong together,
                    // so loading restarts from offset 0.
                    loadRange(itemId, 0, 30);
                    return;
                }
                int total = currentPage.items.size();
                total = total > currentPage.total ? total : currentPage.total;

                // currentPage.offset is the server's totalNumberOfItems. While fewer items are
                // held and the last page was not empty, the next 30 are requested starting at the
                // held count.
                if (resultList.items.size() > 0 && total < currentPage.offset) {
                    loadRange(itemId, total, 30);
                }

                if (resultListener != null) {
                    // The listener gets the whole accumulated currentPage, under the cursor of the
                    // page just parsed.
                    resultListener.onResult(resultList.cursor, currentPage);
                }
            }
        }
    }

    /**
     * Routes finished FetchTask replies by tag. The root config is compared with the cached copy
     * and stored. The GetUserID, GetMixes and GetData prefixes are stripped, so the rest of the
     * tag (a token or a parent path) reaches the matching handler.
     */
    @Override
    public void onResult(String tag, String result) {
        String loggedTag = tag;
        if (tag != null && (tag.startsWith("GetUserID") || tag.startsWith("GetMixes"))) {
            // These tags end with the access token, which must not be logged.
            loggedTag = tag.startsWith("GetUserID") ? "GetUserID" : "GetMixes";
        }
        Logger.log(logTag,"HandleRetJSON:" + loggedTag);
        if (tag == null || tag.length() == 0) {
            return;
        }
        if (tag.equals("GetRootStringConfig")) {
            SharedPreferences sharedPreferences = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String cachedRootString = sharedPreferences.getString("TIDAL_SERVICE_ROOT_STRING", "");
            long configUpdateTime = sharedPreferences.getLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", 0);
            // The first fetch records the time even if the config turns out to equal the cache.
            if (configUpdateTime == 0) {
                Date updateTime = new Date(System.currentTimeMillis());
                editor.putLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", updateTime.getTime());
                editor.commit();
            }
            // An identical config is not parsed again and leaves the stored time as it was.
            if (cachedRootString != null && !cachedRootString.isEmpty() && cachedRootString.equalsIgnoreCase(result)) {
                return;
            }
            parseRootConfig(result);
            Date updateTime = new Date(System.currentTimeMillis());
            editor.putString("TIDAL_SERVICE_ROOT_STRING", result);
            editor.putLong("TIDAL_SERVICE_ROOT_STRING_UPDATE_TIME", updateTime.getTime());
            editor.commit();
        } else if (tag.startsWith("GetUserID")) {
            parseUserInfo(result, tag.substring("GetUserID".length()));
        } else if (tag.startsWith("GetMixes")) {
            updateMixesCount(result, tag.substring("GetMixes".length()));
        } else if (tag.startsWith("GetData")) {
            onDataLoaded(tag.substring("GetData".length()), result);
        }
    }

    /**
     * Builds a MediaItem from a JSON object. The kind of the parent path decides whether the
     * object is read as a playlist, an album, an artist or a track.
     *
     * @param itemObj The JSON object received from Tidal.
     * @param parentPath The path the object was listed under.
     * @return The MediaItem object rebuilt from the given JSON object.
     */
    public final MediaItem parseItem(JSONObject itemObj, String parentPath) {
        // Kinds with no branch here, such as a single track path, return an empty MediaItem. A
        // missing required field throws JSONException, which is caught, so the item keeps only the
        // fields set before it.
        MediaItem item = new MediaItem();
        try {
            MediaKind kind = getMediaKind(parentPath);
            if (kind == MediaKind.kTidalPlaylist) {
                item.trackId = itemObj.getString("uuid");
                item.title = itemObj.getString("title");
                item.type = "Playlist";
                // The item path already points at the track list, so opening it or passing it to
                // collectTrackUrls lists tracks directly.
                item.itemId = "playlists/" + itemObj.getString("uuid") + "/tracks";
                item.description = itemObj.getString("image");
            } else if (kind == MediaKind.kTidalAlbum) {
                item.trackId = itemObj.getString("id");
                item.title = itemObj.getString("title");
                item.type = "Album";
                item.itemId = "albums/" + itemObj.getString("id") + "/tracks";
                item.description = itemObj.getString("cover");
                if (itemObj.has("artist")) {
                    JSONObject subItem = itemObj.getJSONObject("artist");
                    ArtistRef ref = new ArtistRef();
                    ref.name = subItem.getString("name");
                    // The id value is not stored, but getString throws when it is missing, which
                    // ends parsing of this object.
                    subItem.getString("id");
                    item.artists.add(ref);
                }
                if (itemObj.has("releaseDate")) {
                    item.date = itemObj.getString("releaseDate");
                }
                // Only a HI_RES quality, in any letter case, sets resolution; a null or other
                // quality leaves it unset.
                if (itemObj.has("audioQuality") && !itemObj.isNull("audioQuality") && itemObj.getString("audioQuality").equalsIgnoreCase("HI_RES")) {
                    item.resolution = "MQA_HI_RES";
                }
            }  else if (kind == MediaKind.kTidalArtist) {
                item.trackId = itemObj.getString("id");
                item.type = "Artist";
                item.title = itemObj.getString("name");
                item.itemId = "artists/" + itemObj.getString("id");
                item.description = itemObj.getString("picture");
            } else if (kind == MediaKind.kTidalTrackList) {
                item.trackId = itemObj.getString("id");
                item.title = itemObj.getString("title");
                item.type = "Track";
                // An absent flag reads as false, so collectTrackUrls leaves such tracks out.
                item.playable = itemObj.optBoolean("allowStreaming");
                item.itemId = "tracks/" + itemObj.getString("id");
                if (itemObj.has("album")) {
                    JSONObject subItem = itemObj.getJSONObject("album");
                    item.album.albumId = subItem.getString("id");
                    item.album.title = subItem.getString("title");
                    item.album.artUrl = subItem.getString("cover");
                    item.description = subItem.getString("cover");
                }
                if (itemObj.has("artist")) {
                    JSONObject subItem = itemObj.getJSONObject("artist");
                    ArtistRef ref = new ArtistRef();
                    ref.name = subItem.getString("name");
                    subItem.getString("id");
                    item.artists.add(ref);
                }

                if (itemObj.has("trackNumber")) {
                    item.trackNumber = itemObj.getInt("trackNumber");
                }
                if (itemObj.has("duration")) {
                    item.durationSeconds = itemObj.getInt("duration");
                }
                if (itemObj.has("streamStartDate")) {
                    item.date = itemObj.getString("streamStartDate");
                }
                if (itemObj.has("audioQuality") && !itemObj.isNull("audioQuality") && itemObj.getString("audioQuality").equalsIgnoreCase("HI_RES")) {
                    item.resolution = "MQA_HI_RES";
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Turns one JSON reply into a ResultList whose cursor is currParent. Four shapes are handled:
     * an array of mixes under "mixes/daily/track", an array of name/path entries, an object with
     * an "items" page, and an object without items describing a favorites root or an entity's
     * sub-lists. It returns null when the JSON is malformed, when a required field is missing, or
     * on a NullPointerException such as a null currParent in the last branch.
     */
    public ResultList parsePage(String jsonStr, String currParent) {
        ResultList resultList = new ResultList();
        resultList.cursor = currParent;
        try {
            JSONTokener tokener = new JSONTokener(jsonStr);
            Object rootResult = tokener.nextValue();
            if (rootResult instanceof JSONArray) {
                if (currParent != null && currParent.startsWith("mixes/daily/track")) {
                    JSONArray jsonArray = (JSONArray)rootResult;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String title = jsonObject.getString("title");
                        MediaItem item = new MediaItem();
                        item.title = title;
                        item.trackId = jsonObject.getString("id");
                        item.type = "Mixes";
                        // Each mix opens as "mixes/<id>/items", which getMediaKind sees as a track
                        // list.
                        item.itemId = "mixes/" + item.trackId + "/items";
                        if (jsonObject.has("artists")) {
                            Object artisObj = jsonObject.get("artists");
                            if (artisObj instanceof JSONArray) {
                                JSONArray artistArray = (JSONArray)artisObj;
                                for (int j = 0; j < artistArray.length(); j++) {
                                    JSONObject subItem = artistArray.getJSONObject(j);
                                    ArtistRef ref = new ArtistRef();
                                    ref.name = subItem.getString("name");
                                    subItem.getString("id");
                                    item.artists.add(ref);
                                }
                            }
                        }
                        if (jsonObject.has("mixImages")) {
                            if (item.resources == null) {
                                item.resources = new HashMap<>();
                            } else {
                                item.resources.clear();
                            }
                            JSONObject mediaObj = jsonObject.getJSONObject("mixImages");
                            Iterator itor = mediaObj.keys();
                            String key;
                            while (itor.hasNext()) {
                                key = (String)itor.next();
                                // Width and height must be present or the whole page fails, but
                                // only the URL is kept. The keys of the map are used as size
                                // names, and "M" is the one read by findCoverUrl.
                                if (mediaObj.get(key) instanceof JSONObject) {
                                    JSONObject resource = (JSONObject) mediaObj.get(key);
                                    MediaResource res = new MediaResource();
                                    resource.getInt("width");
                                    resource.getInt("height");
                                    res.url = resource.getString("url");
                                    item.resources.put(key, res);
                                }
                            }
                        }
                        resultList.items.add(item);
                    }
                } else {
                    JSONArray jsonArray = (JSONArray)rootResult;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String title = jsonObject.getString("name");
                        String path = jsonObject.getString("path");
                        MediaItem item = new MediaItem();
                        item.title = title;
                        // Child paths are built by plain concatenation, so a parent "genres/" and
                        // path "pop" give "genres/pop"; the parent's trailing slash is what
                        // separates them.
                        item.itemId = currParent + path;
                        if (jsonObject.has("image") && jsonObject.getString("image") != "null") {
                            item.description = jsonObject.getString("image");
                            // type is set only for entries with an image, taken from the parent's
                            // kind. findCoverUrl descends into entries without a type.
                            item.type = getMediaKind(currParent).toString();
                        }
                        resultList.items.add(item);
                    }
                }
            } else if (rootResult instanceof JSONObject) {
                JSONObject rootObj = (JSONObject)rootResult;
                if (rootObj.has("items")) {
                    if (rootObj.has("totalNumberOfItems")) {
                        // offset receives the server's totalNumberOfItems and count receives its
                        // offset. loadItems, onDataLoaded and collectTrackUrls rely on this
                        // pairing.
                        resultList.offset = rootObj.getInt("totalNumberOfItems");
                    }
                    if (rootObj.has("offset")) {
                        resultList.count = rootObj.getInt("offset");
                    }

                    JSONArray array = rootObj.getJSONArray("items");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Wrapped entries such as {"type":"track","item":{...}} are unwrapped.
                        // Wrappers without a type are unwrapped too, while wrappers of any other
                        // declared type are skipped.
                        if (jsonObject.has("item")) {
                            String objtype = null;
                            if (jsonObject.has("type")) {
                                objtype = jsonObject.getString("type");
                            }
                            if (objtype != null && !objtype.equals("track")) {
                                continue;
                            }
                            jsonObject = jsonObject.getJSONObject("item");
                        }

                        MediaItem item = parseItem(jsonObject, currParent);
                        resultList.items.add(item);
                    }
                    // total counts every array entry, skipped wrappers included, so it can exceed
                    // items.size().
                    resultList.total += array.length();
                } else {
                    // Without "items" the object describes a container. Flags such as
                    // updatedFavoriteAlbums add favorites sub-lists under currParent, so
                    // "users/42/favorites/" gives "users/42/favorites/albums/".
                    String artImage = null;
                    if (rootObj.has("updatedFavoriteAlbums") && rootObj.get("updatedFavoriteAlbums") != null) {
                        MediaItem subItem = new MediaItem();
                        subItem.title = "Favorite Albums";
                        subItem.itemId = currParent + "albums/";
                        resultList.items.add(subItem);
                    }
                    if (rootObj.has("updatedFavoriteArtists") && rootObj.get("updatedFavoriteArtists") != null) {
                        MediaItem subItem = new MediaItem();
                        subItem.title = "Favorite Artists";
                        subItem.itemId = currParent + "artists/";

                        resultList.items.add(subItem);
                    }
                    if (rootObj.has("updatedFavoritePlaylists") && rootObj.get("updatedFavoritePlaylists") != null) {
                        MediaItem subItem = new MediaItem();
                        subItem.title = "Favorite Playlists";
                        subItem.itemId = currParent + "playlists/";

                        resultList.items.add(subItem);
                    }

                    if (rootObj.has("updatedFavoriteTracks") && rootObj.get("updatedFavoriteTracks") != null) {
                        MediaItem subItem = new MediaItem();
                        subItem.title = "Favorite Tracks";
                        subItem.itemId = currParent + "tracks/";
                        subItem.type = MediaKind.kTidalTrackList.toString();

                        resultList.items.add(subItem);
                    }
                    if (rootObj.has("updatedPlaylists") && rootObj.get("updatedPlaylists") != null) {
                        MediaItem subItem = new MediaItem();
                        subItem.title = "Playlists";
                        // The user's own playlists are listed under "users/<userId>/playlists/"
                        // instead of under currParent.
                        subItem.itemId = "users/" + userId + "/playlists/";
                        resultList.items.add(subItem);
                    }
                    // The image, or else the cover, becomes the artwork of every sub-list added
                    // below.
                    if (rootObj.has("image") && rootObj.getString("image") != "null") {
                        artImage = rootObj.getString("image");
                    }
                    if (artImage == null && rootObj.has("cover") && rootObj.getString("cover") != "null") {
                        artImage = rootObj.getString("cover");
                    }
                    // One trailing slash is removed, so "genres/pop/" and "genres/pop" both lead
                    // to "genres/pop/playlists".
                    String clipedStr = currParent;
                    if (clipedStr.substring(clipedStr.length() - 1).equalsIgnoreCase("/")) {
                        clipedStr = clipedStr.substring(0, clipedStr.length() - 1);
                    }

                    if (rootObj.has("hasPlaylists") && rootObj.getBoolean("hasPlaylists")) {
                        MediaItem item = new MediaItem();
                        item.title = "Playlists";
                        item.itemId = clipedStr + "/" + "playlists";
                        if (artImage != null) {
                            item.description = artImage;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        resultList.items.add(item);
                    }

                    if (rootObj.has("hasArtists") && rootObj.getBoolean("hasArtists")) {
                        MediaItem item = new MediaItem();
                        item.title = "Artists";
                        item.itemId = clipedStr + "/" + "artists";
                        if (artImage != null) {
                            item.description = artImage;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        resultList.items.add(item);
                    }

                    if (rootObj.has("hasAlbums") && rootObj.getBoolean("hasAlbums")) {
                        MediaItem item = new MediaItem();
                        item.title = "Albums";
                        item.itemId = clipedStr + "/" + "albums";
                        if (artImage != null) {
                            item.description = artImage;
                            item.type = getMediaKind(item.itemId).toString();
                        }
                        resultList.items.add(item);
                    }

                    if (rootObj.has("hasTracks") && rootObj.getBoolean("hasTracks")) {
                        MediaItem item = new MediaItem();
                        item.title = "Tracks";
                        item.itemId = clipedStr + "/" + "tracks";
                        if (artImage != null) {
                            item.description = artImage;
                            item.type = getMediaKind(item.itemId).toString();
                        } else if (getMediaKind(item.itemId) == MediaKind.kTidalTrackList) {
                            item.type = MediaKind.kTidalTrackList.toString();
                        }
                        resultList.items.add(item);
                    }
                    // The whole page arrives in one reply, so total and offset both equal the
                    // entry count and no further page is requested.
                    resultList.total = resultList.offset = resultList.items.size();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
        return resultList;
    }

    /**
     * Lets refresh try credential logins again after it has stopped at 3 attempts.
     */
    public void resetLoginRetries() {
        loginRetries = 0;
    }

    /**
     * Stores the state that getCount returns and posts it to stateLiveData. Because postValue
     * delivers later on the main thread, observers can miss intermediate values when states change
     * quickly.
     */
    public final void setState(int state) {
        loginState = state;
        stateLiveData.postValue(loginState);
    }

    /**
     * Returns the stored token in bearer form. When it differs from lastRefreshToken, that marker
     * is cleared, so a later expiry of the new token can again start one relogin in shouldRetry.
     */
    @Override
    public String getCurrentToken() {
        String token = LuminController.getInstance().getTidalToken();
        String tidalToken = AuthManager.withBearer(token);
        if (lastRefreshToken != null && !lastRefreshToken.equals(tidalToken)) {
            lastRefreshToken = null;
        }
        return tidalToken;
    }

    /**
     * Saves the new token and user name in LuminController and at once requests the user id. That
     * reply then sets the country code and login state.
     */
    public void saveCredentials(String token, String username) {
        cachedToken = token;
        accessToken = token;
        LuminController.getInstance().setTidalUserName(username);
        LuminController.getInstance().setTidalToken(token);
        fetchUserId();
    }

    /**
     * Bearer token for which shouldRetry has already started a relogin. It stops repeated expiry
     * replies for the same token from starting more relogins.
     */
    public String lastRefreshToken;

    /**
     * Decides from the error body whether a request should be repeated. Only the listed subStatus
     * values lead to a retry. If the stored token has changed since the request, retrying with the
     * new one is enough. If this token already triggered a relogin, it only retries. Otherwise it
     * starts one relogin through the credential service and remembers the token. A null token or
     * body, unparsable JSON or a body without subStatus gives false.
     */
    @Override
    public boolean shouldRetry(String token, int responseCode, String response) {
        if (response == null || token == null) {
            return false;
        }
        try {
            JSONObject responseObj = new JSONObject(response);
            int status = responseObj.getInt("subStatus");
            switch (status) {
                case 11001:
                case 11002:
                case 11003:
                case 6001:
                case 11101:
                    Logger.log(logTag,"Token need refresh");
                    String store = LuminController.getInstance().getTidalToken();
                    String tidalToken =  AuthManager.withBearer(store);
                    if (!token.equals(tidalToken)) {
                        return true;
                    }
                    if (token.equals(lastRefreshToken)) {
                        return true;
                    }
                    Logger.log(logTag, "CredentialServiceRelogin");
                    // The credential service gets the raw stored token, while lastRefreshToken
                    // keeps the bearer form that getCurrentToken and the checks above compare.
                    LuminController.getInstance().reloginCredentialService("tidal.oauth2", store);
                    lastRefreshToken = token;
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only the four types built by parseItem, with a trackId, qualify. addTrack and play
     * check this before sending anything.
     */
    @Override
    public boolean isPlayable(MediaItem item) {
        if (item != null && item.type != null && item.trackId != null) {
            switch (item.type) {
                case "Album":
                case "Track":
                case "Playlist":
                case "Artist":
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Adds the item to the user's favorites by POSTing a form body to
     * users/<userId>/favorites/<kind>. An Album with trackId 123 sends "albumId=123" to
     * ".../favorites/albums?countryCode=..", and playlists send "uuid=". It returns quietly when
     * the token, its country or a playable item is missing, and errors are only printed.
     */
    @Override
    public void addTrack(MediaItem item) {
        String token, country;
        token = LuminController.getInstance().getTidalToken();
        country = countryCodes.get(token);
        if (token == null || token.isEmpty()) {
            return;
        }
        if (country == null || country.isEmpty()) {
            return;
        }
        if (!isPlayable(item)) {
            return;
        }

        String base = "https://api.tidal.com/v1/";
        base += String.format("users/%d/%s/",userId ,"favorites");

        String idKey = null;
        String objectKey = null;
        if (item.type.equals("Album")) {
            objectKey = base + "albums";
            idKey = String.format("albumId=%s", item.trackId);
        } else if (item.type.equals("Artist")) {
            objectKey = base + "artists";
            idKey = String.format("artistId=%s", item.trackId);
        } else if (item.type.equals("Playlist")) {
            objectKey = base + "playlists";
            idKey = String.format("uuid=%s", item.trackId);
        } else if (item.type.equals("Track")) {
            objectKey = base + "tracks";
            idKey = String.format("trackId=%s", item.trackId);
        } else {
            return;
        }

        String url = stripTrailingSlash(objectKey);
        url += String.format("?countryCode=%s", country);

        try {
            String message = idKey;
            final byte[] messageData = message.toString().getBytes("UTF-8");
            final Response response = new Response(AuthManager.withBearer(token), url);
            int retry = 0;
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(response.tag);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Content-Length", String.valueOf(messageData.length));
                            urlConnection.setDoOutput(true);
                            // The form body is written before getResponseCode, which is what
                            // completes the request and reads the status.
                            urlConnection.getOutputStream().write(messageData);
                            response.statusCode = urlConnection.getResponseCode();
                            InputStream in;
                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            StringBuilder data = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                data.append(line);
                            }
                            response.storeResponse(data.toString());
                            reader.close();
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addToPlaylist(String tracks[], String playlistId) {
        addTracksToPlaylist(tracks, playlistId, -1);
    }

    /**
     * Adds track ids to a playlist in two requests. A GET of the playlist reads its Etag, then a
     * POST of "itemIds=..." to playlists/<id>/tracks carries that Etag in If-None-Match. An index
     * of -1, as addToPlaylist passes, leaves out toIndex; ["11","22"] with index 0 sends
     * "itemIds=11,22&toIndex=0". Needs userId above 0, a stored token and countryCode.
     */
    public void addTracksToPlaylist(String tracks[], String playlistId, int index) {
        if (userId <= 0) {
            return;
        }
        if (tracks.length < 0) {
            return;
        }
        String token = LuminController.getInstance().getTidalToken();

        if (token == null || token.isEmpty()) {
            return;
        }

        if (countryCode == null || countryCode.isEmpty()) {
            return;
        }
        String url = "https://api.tidal.com/v1/playlists/";
        url += playlistId;
        url = stripTrailingSlash(url);
        url += String.format("?countryCode=%s", countryCode);
        final Response response = new Response(AuthManager.withBearer(token), url);
        int retry = 0;
        while (true) {
            requestWithRetry(response, new Runnable() {
                @Override
                public void run() {
                    try {
                        String etag = null;
                        String url = response.tag;
                        URL urL = new URL(url);
                        HttpURLConnection urlConnection = (HttpURLConnection) urL.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setRequestProperty("Authorization", response.requestAuth);
                        response.statusCode = urlConnection.getResponseCode();
                        etag = urlConnection.getHeaderField("Etag");
                        // Without an Etag the POST is not attempted. A non-200 reply body is kept
                        // and the request is marked failed.
                        if (etag == null) {
                            if (response.statusCode != HttpURLConnection.HTTP_OK) {
                                StringBuilder res = new StringBuilder();
                                InputStream in;

                                in = urlConnection.getErrorStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                String l;
                                while ((l = reader.readLine()) != null) {
                                    res.append(l);
                                }
                                response.storeResponse(res.toString());
                                reader.close();
                            }
                            response.failed = true;
                            return;
                        }
                        String trackIds = "itemIds=";
                        boolean first = true;
                        for (String track: tracks) {
                            if (first) {
                                first = false;
                            } else {
                                trackIds += ",";
                            }
                            trackIds += track;
                        }
                        
                        if (index > -1) {
                            trackIds += String.format("&toIndex=%d", index);
                        }
                        
                        final byte[] messageData = trackIds.toString().getBytes("UTF-8");

                        url = "https://api.tidal.com/v1/playlists/";
                        url += playlistId + "/tracks";
                        url = stripTrailingSlash(url);
                        url += String.format("?countryCode=%s", getCountryCode(TidalService2.this));

                        urL = new URL(url);
                        urlConnection = (HttpURLConnection) urL.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setRequestProperty("If-None-Match", etag);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Authorization", response.requestAuth);
                        urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                        urlConnection.setRequestProperty("Content-Length", String.valueOf(messageData.length));
                        urlConnection.setDoOutput(true);
                        urlConnection.getOutputStream().write(messageData);
                        response.statusCode = urlConnection.getResponseCode();
                        StringBuilder res = new StringBuilder();
                        InputStream in;

                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                        } else {
                            in = urlConnection.getErrorStream();
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String l;
                        while ((l = reader.readLine()) != null) {
                            res.append(l);
                        }
                        response.storeResponse(res.toString());
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.failed = true;
                    }
                }
            }) ;
            // On a status of 400 or above, both the GET and the POST run once more.
            if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                break;
            }
        }
    }

    /**
     * Returns numberOfTracks of the playlist. It returns -1 for an empty id, a missing token or
     * country, a failed request, an unparsable reply or a reply without that field.
     */
    public int getPlaylistTrackCount(String playlistId) {
        if (playlistId == null || playlistId.length() == 0) {
            return -1;
        }
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);

        if (token == null || token.isEmpty()) {
            return -1;
        }

        if (country == null || country.isEmpty()) {
            return -1;
        }
        String baseUrl = "https://api.tidal.com/v1/";
        baseUrl += String.format("%s/%s", "playlists",playlistId);
        baseUrl = stripTrailingSlash(baseUrl);
        String urlSuffix = String.format("?countryCode=%s", country);
        baseUrl += urlSuffix;
        final String url = baseUrl;
        try {
            final Response response = new Response(AuthManager.withBearer(token));
            int retry = 0;
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL rqstURL = new URL(url);
                            HttpURLConnection urlConnection = (HttpURLConnection) rqstURL.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            response.statusCode = urlConnection.getResponseCode();
                            StringBuilder result = new StringBuilder();
                            InputStream in;

                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }

                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            int total = 0;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                if (total >= 1048576) {
                                    response.failed = true;
                                    return;
                                }
                                total += bytesRead;
                                result.append(new String(buffer, 0, bytesRead));
                            }
                            urlConnection.disconnect();
                            response.storeResponse(result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            response.failed = true;
                        }
                    }
                });

                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }
            if (response.failed) {
                return -1;
            }

            int totalCount = -1;
            String jsonResult = response.body;
            JSONTokener tokener = new JSONTokener(jsonResult);
            Object rootResult = tokener.nextValue();
            if (rootResult instanceof JSONObject) {
                JSONObject rootObj = (JSONObject)rootResult;
                if (rootObj.has("numberOfTracks")) {
                    totalCount = rootObj.getInt("numberOfTracks");
                }
            }
            return totalCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }


    /**
     * Deletes every track by index. A count of 3 builds the indices 0, 1 and 2 and passes them
     * with the playlist id to removeItems; a count of 0 or -1 does nothing.
     */
    @Override
    public void clearPlaylist(String playlistId) {
        if (playlistId == null || playlistId.length() == 0) {
            return;
        }
        int totalCount = getPlaylistTrackCount(playlistId);
        if (totalCount > 0) {
            // Remove every track of the playlist by its index
            int[] indicies = new int[totalCount];
            for (int i = 0; i < totalCount; i++) {
                indicies[i] = i;
            }
            removeItems(indicies, playlistId);
        }
    }

    /**
     * Creates a playlist under users/<userId>/playlists from a form body of the encoded title and
     * description, and returns the new uuid, or an empty string on any failure. "Road Trip" with
     * no description sends "title=Road%20Trip". With both the body is "title=...&description=...",
     * and with neither it is empty.
     */
    @Override
    public String createPlaylist(String title, String description) {
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);

        if (token == null || token.isEmpty()) {
            return "";
        }

        if (country == null || country.isEmpty()) {
            return "";
        }
        String url = "https://api.tidal.com/v1/users/";
        url += String.format("%d/%s",userId, "playlists");
        String newTitle = "";
        if (title != null && title.length() > 0) {
            newTitle = String.format("title=%s", Uri.encode(title));
        }
        String newDesc = "";
        if (description != null && description.length() > 0) {
            newDesc = String.format("description=%s", Uri.encode(description));
            if (newTitle.length() > 0) {
                newDesc = newTitle + String.format("&description=%s", Uri.encode(description));
            }
        } else {
            newDesc = newTitle;
        }
        url = stripTrailingSlash(url);
        url += String.format("?countryCode=%s", country);
        try {
            String message = newDesc;
            final byte[] messageData = message.toString().getBytes("UTF-8");
            final Response response = new Response(AuthManager.withBearer(token), url);
            int retry = 0;
            String uuid = "";
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(response.tag);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Content-Length", String.valueOf(messageData.length));
                            urlConnection.setDoOutput(true);
                            urlConnection.getOutputStream().write(messageData);
                            response.statusCode = urlConnection.getResponseCode();
                            StringBuilder result = new StringBuilder();
                            InputStream in;

                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }

                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            int total = 0;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                if (total >= 1048576) {
                                    response.failed = true;
                                }
                                total += bytesRead;
                                result.append(new String(buffer, 0, bytesRead));
                            }

                            urlConnection.disconnect();

                            response.storeResponse(result.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                            response.failed = true;
                        }
                    }
                });

                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }

            if (response.failed) {
                return "";
            }

            String jsonResult = response.body;
            JSONTokener tokener = new JSONTokener(jsonResult);
            Object rootResult = tokener.nextValue();
            if (rootResult instanceof JSONObject) {
                JSONObject rootObje = (JSONObject)rootResult;
                if (rootObje.has("uuid")) {
                    uuid = rootObje.getString("uuid");
                    return uuid;
                }
            }
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Pages through the user's playlists and returns the uuid of the first one whose title equals
     * title exactly. An empty string means no match or a failure. The server's offset, limit and
     * totalNumberOfItems steer paging: with 120 playlists, pages start at 0, 50 and 100, and 100
     * plus 20 entries reaches the total and stops.
     */
    @Override
    public String findPlaylistId(String title) {
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);

        if (token == null || token.isEmpty()) {
            return "";
        }

        if (country == null || country.isEmpty()) {
            return "";
        }

        String baseUrl = "https://api.tidal.com/v1/users/";
        baseUrl += String.format("%d/%s",userId, "playlists");
        baseUrl = stripTrailingSlash(baseUrl);
        String urlSuffix = String.format("?countryCode=%s", country);
        baseUrl += urlSuffix;
        int start = 0;
        int len = 50;
        int totalCount = 0;
        // totalCount starts at 0, so the first page is always requested.
        while (start <= totalCount) {
            try {
                String url = baseUrl;
                if (start > 0) {
                    url += String.format("&offset=%d",start);
                }
                url += String.format("&limit=%d", len);

                final String requestUrl = url;
                final Response response = new Response(AuthManager.withBearer(token), requestUrl);
                int retry = 0;
                while (true) {
                    requestWithRetry(response, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL rqstURL = new URL(response.tag);
                                HttpURLConnection urlConnection = (HttpURLConnection) rqstURL.openConnection();
                                urlConnection.setConnectTimeout(10000);
                                urlConnection.setRequestProperty("Authorization", response.requestAuth);
                                StringBuilder result = new StringBuilder();
                                InputStream in;
                                response.statusCode = urlConnection.getResponseCode();

                                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                    in = urlConnection.getInputStream();
                                } else {
                                    in = urlConnection.getErrorStream();
                                }

                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                int total = 0;
                                while ((bytesRead = in.read(buffer)) != -1) {
                                    if (total >= 1048576) {
                                        response.failed = true;
                                        return;
                                    }
                                    total += bytesRead;
                                    result.append(new String(buffer, 0, bytesRead));
                                }
                                urlConnection.disconnect();
                                response.storeResponse(result.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                response.failed = true;
                            }
                        }
                    });
                    if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                        break;
                    }
                }

                if (response.failed) {
                    return "";
                }

                String jsonResult = response.body;
                JSONTokener tokener = new JSONTokener(jsonResult);
                Object rootResult = tokener.nextValue();
                if (rootResult instanceof JSONObject) {
                    JSONObject rootObje = (JSONObject) rootResult;
                    if (rootObje.has("totalNumberOfItems")) {
                        totalCount = rootObje.getInt("totalNumberOfItems");
                    }
                    if (rootObje.has("offset")) {
                        start = rootObje.getInt("offset");
                    }
                    if (rootObje.has("limit")) {
                        len = rootObje.getInt("limit");
                    }

                    JSONArray array = rootObje.getJSONArray("items");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject.has("title") && jsonObject.getString("title").contentEquals(title)) {
                            if (jsonObject.has("uuid")) {
                                String url_ = jsonObject.getString("uuid");
                                return url_;
                            }
                        }
                    }
                    start = start + array.length();
                    if (start >= totalCount) {
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

        }

        return "";
    }

    /**
     * With a stored token it resets the retry count, sets state 1 and requests the user id.
     * Without one it starts a credential login (state 0) while a user name exists and fewer than 3
     * tries have been made; otherwise it sets state -2. The log records only whether a token is
     * set, never the token itself.
     */
    @Override
    public void refresh() {
        accessToken = LuminController.getInstance().getTidalToken();
        if (accessToken != null && !accessToken.isEmpty()) {
            loginRetries = 0;
            setState(1);
            fetchUserId();
        } else if (loginRetries < 3) {
            if (!TextUtils.isEmpty(LuminController.getInstance().getTidalUserName())) {
                loginRetries++;
                LuminController.getInstance().loginCredentialService("tidal.oauth2");
                setState(0);
            } else {
                setState(-2);
            }
        } else {
            setState(-2);
        }
        Logger.log(logTag, "accessToken: " + (TextUtils.isEmpty(accessToken) ? "none" : "set"));
    }

    /**
     * Sends DELETE to users/<userId>/favorites/<kind>/<trackId> for a playable item, for example
     * ".../favorites/tracks/99?countryCode=..". It uses the same type-to-path mapping as addTrack,
     * and errors are only printed.
     */
    @Override
    public void play(MediaItem item) {
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);
        if (token == null || token.isEmpty()) {
            return;
        }
        if (country == null || country.isEmpty()) {
            return;
        }
        if (!isPlayable(item)) {
            return;
        }

        String base = "https://api.tidal.com/v1/users/";
        base += String.format("%d/%s/", userId, "favorites");

        String objectKey = null;
        if (item.type.equals("Album")) {
            objectKey = base + "albums";
        } else if (item.type.equals("Artist")) {
            objectKey = base + "artists";
        } else if (item.type.equals("Playlist")) {
            objectKey = base + "playlists";
        } else if (item.type.equals("Track")) {
            objectKey = base + "tracks";
        } else {
            return;
        }

        String url = stripTrailingSlash(objectKey);
        url += String.format("/%s?countryCode=%s", item.trackId, country);
        final Response response = new Response(AuthManager.withBearer(token), url);
        int retry = 0;
        while (true) {
            requestWithRetry(response, new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(response.tag);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setRequestMethod("DELETE");
                        urlConnection.setRequestProperty("Authorization", response.requestAuth);
                        // The DELETE is sent without a body; the reply, or the error stream on a
                        // non-200 status, is read into the Response.
                        urlConnection.connect();
                        response.statusCode = urlConnection.getResponseCode();
                        InputStream in;
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                        } else {
                            in = urlConnection.getErrorStream();
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        StringBuilder data = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            data.append(line);
                        }
                        response.storeResponse(data.toString());
                        reader.close();
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                break;
            }
        }
    }

    /**
     * First calls play(item), then sends DELETE to playlists/<trackId> with the country recorded
     * for the token. It returns early without a token or country.
     */
    @Override
    public void queueItem(MediaItem item) {
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);
        if (token == null || token.isEmpty()) {
            return;
        }
        if (country == null || country.isEmpty()) {
            return;
        }
        play(item);
        String url = "https://api.tidal.com/v1/";
        url += String.format("%s/%s", "playlists", item.trackId);
        url = stripTrailingSlash(url);
        url += String.format("?countryCode=%s", country);
        final Response response = new Response(AuthManager.withBearer(token), url);
        int retry = 0;
        while (true) {
            requestWithRetry(response, new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(response.tag);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setRequestMethod("DELETE");
                        urlConnection.setRequestProperty("Authorization", response.requestAuth);
                        urlConnection.connect();
                        response.statusCode = urlConnection.getResponseCode();
                        InputStream in;
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            in = urlConnection.getInputStream();
                        } else {
                            in = urlConnection.getErrorStream();
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        StringBuilder data = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            data.append(line);
                        }
                        response.storeResponse(data.toString());
                        reader.close();
                        urlConnection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                break;
            }
        }
    }

    /**
     * The tracks argument is used as the playlist id. After a GET for the playlist's Etag, the
     * indices are joined into one DELETE path: indices 0, 1 and 2 on playlist "abc" give
     * "playlists/abc/tracks/0,1,2", sent with If-None-Match. Needs userId above 0, a stored token
     * and countryCode.
     */
    @Override
    public void removeItems(int[] indices, String tracks) {
        try {
            if (userId <= 0) {
                return;
            }
            String token = LuminController.getInstance().getTidalToken();

            if (token == null || token.isEmpty()) {
                return;
            }

            if (countryCode == null || countryCode.isEmpty()) {
                return;
            }
            String url = "https://api.tidal.com/v1/playlists/";
            url += tracks;
            url = stripTrailingSlash(url);
            url += String.format("?countryCode=%s", countryCode);
            final Response response = new Response(AuthManager.withBearer(token), url);
            int retry = 0;
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String etag = null;
                            String requestUrl = response.tag;
                            URL urL = new URL(requestUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) urL.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            response.statusCode = urlConnection.getResponseCode();
                            etag = urlConnection.getHeaderField("Etag");

                            if (etag == null) {
                                if (response.statusCode != HttpURLConnection.HTTP_OK) {
                                    StringBuilder res = new StringBuilder();
                                    InputStream in;

                                    in = urlConnection.getErrorStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                    String l;
                                    while ((l = reader.readLine()) != null) {
                                        res.append(l);
                                    }
                                    response.storeResponse(res.toString());
                                    reader.close();
                                }
                                response.failed = true;
                                return;
                            }

                            String newUrl = "https://api.tidal.com/v1/playlists/";
                            newUrl += tracks + "/tracks/";
                            boolean first = true;
                            for (int index : indices) {
                                if (first) {
                                    first = false;
                                } else {
                                    newUrl += ",";
                                }
                                // Indices are appended in the given order with commas and no
                                // spaces.
                                newUrl += index;
                            }
                            newUrl = stripTrailingSlash(newUrl);
                            newUrl += String.format("?countryCode=%s", getCountryCode(TidalService2.this));

                            urL = new URL(newUrl);
                            urlConnection = (HttpURLConnection) urL.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestProperty("If-None-Match", etag);
                            urlConnection.setRequestMethod("DELETE");
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            urlConnection.connect();
                            response.statusCode = urlConnection.getResponseCode();
                            StringBuilder res = new StringBuilder();
                            InputStream in;

                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            String l;
                            while ((l = reader.readLine()) != null) {
                                res.append(l);
                            }
                            response.storeResponse(res.toString());
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                            response.failed = true;
                        }
                    }
                });
                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Only registers the listener that later pages are delivered to; no request is made here.
     */
    @Override
    public void fetchItems(ResultCallback obj) {
        resultListener = obj;
    }

    /**
     * Posts the title and description to "playlists/<playlistId>".
     */
    @Override
    public void updatePlaylist(String playlistId, String title, String description) {
        // Returns quietly without a token or a country recorded for it. The form body follows the
        // same title and description rules as createPlaylist, and errors are only printed.
        String token = LuminController.getInstance().getTidalToken();
        String country = countryCodes.get(token);
        if (token == null || token.isEmpty()) {
            return;
        }

        if (country == null || country.isEmpty()) {
            return;
        }
        String url = "https://api.tidal.com/v1/";
        url += String.format("%s/%s","playlists", playlistId);
        url = stripTrailingSlash(url);
        url += String.format("?countryCode=%s", country);

        String newTitle = "";
        if (title != null && title.length() > 0) {
            newTitle = String.format("title=%s", Uri.encode(title));
        }
        String newDesc = "";
        if (description != null && description.length() > 0) {
            newDesc = String.format("description=%s", Uri.encode(description));
            if (newTitle.length() > 0) {
                newDesc = newTitle + String.format("&description=%s", Uri.encode(description));
            }
        } else {
            newDesc = newTitle;
        }
        try {
            String message = newDesc;
            final byte[] messageData = message.toString().getBytes("UTF-8");
            final Response response = new Response(AuthManager.withBearer(token), url);
            int retry = 0;
            while (true) {
                requestWithRetry(response, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(response.tag);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setRequestProperty("Authorization", response.requestAuth);
                            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Content-Length", String.valueOf(messageData.length));
                            urlConnection.setDoOutput(true);
                            urlConnection.getOutputStream().write(messageData);
                            response.statusCode = urlConnection.getResponseCode();
                            InputStream in;
                            if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                in = urlConnection.getInputStream();
                            } else {
                                in = urlConnection.getErrorStream();
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            StringBuilder data = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                data.append(line);
                            }
                            response.storeResponse(data.toString());
                            reader.close();
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                if (++retry >= 2 || isErrorCode(response.statusCode) == false) {
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up an item of currentPage by three fields: parent against itemId, itemId against
     * trackId, and type against type, where null matches only null. Returns the first match, or
     * null.
     */
    @Override
    public MediaItem getItem(String parent, String itemId, String type) {
        for (MediaItem tidalItem : currentPage.items) {
            if ((parent == null && tidalItem.itemId == null) || (parent != null && parent.equals(tidalItem.itemId))) {
                if ((itemId == null && tidalItem.trackId == null) || (itemId != null && itemId.equals(tidalItem.trackId))) {
                    if ((type == null && tidalItem.type == null) || (type != null && type.equals(tidalItem.type))) {
                        return tidalItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param parent The id of the parent item.
     * @param offset The offset at which to start the list.
     * @param range  The number of items to request.
     * @return true if the list was built locally and already handed to the listener,
     *         false if it is requested from the server or could not be requested.
     */
    @Override
    public boolean loadRange(String parent, int offset, int range) {
        // Always uses the account country, never the US override.
        return loadItems(parent, offset, range, false);
    }

    /**
     * Returns loginState as last set by setState.
     */
    @Override
    public int getCount() {
        return loginState;
    }

    /**
     * Classifies a path by its non-empty "/" segments. A first segment starting with "track" wins,
     * then the exact "mixes/daily/track". Next comes the last segment: album, artist, playlist,
     * then track, item or toptrack as a track list. Last comes the first segment: album, artist,
     * playlist, genre, mood or user. An empty path, or a path that matches nothing, gives
     * kTidalAlbum.
     */
    @Override
    public MediaKind getMediaKind(String url) {
        String[] splits = TextUtils.split(url, "/");
        ArrayList list = new ArrayList<>();
        for (String s : splits) {
            if (s != null && s.length() > 0) {
                list.add(s);
            }
        }
        splits = (String[]) list.toArray(new String[list.size()]);

        if (splits.length == 0) {
            return MediaKind.kTidalAlbum;
        }
        if (splits[0].startsWith("track")) {
            return MediaKind.kTidalTrack;
        }
        if (splits.length == 3 && splits[0].equals("mixes") && splits[1].equals("daily") && splits[2].equals("track")) {
            return MediaKind.kTidalMixes;
        }

        // The last segment is checked before the first, so "artists/7/albums" is an album list and
        // "playlists/abc/tracks" is a track list.
        if (splits[splits.length - 1].startsWith("album")) {
            return MediaKind.kTidalAlbum;
        }

        if (splits[splits.length - 1].startsWith("artist")) {
            return MediaKind.kTidalArtist;
        }

        if (splits[splits.length - 1].startsWith("playlist")) {
            return MediaKind.kTidalPlaylist;
        }

        if (splits[splits.length - 1].startsWith("track")) {
            return MediaKind.kTidalTrackList;
        }

        // Mix contents such as "mixes/abc/items" match here.
        if (splits[splits.length - 1].startsWith("item")) {
            return MediaKind.kTidalTrackList;
        }

        // "toptracks" does not start with "track", so artist top tracks need this separate test.
        if (splits[splits.length - 1].startsWith("toptrack")) {
            return MediaKind.kTidalTrackList;
        }

        if (splits[0].startsWith("album")) {
            return MediaKind.kTidalAlbum;
        }

        if (splits[0].startsWith("artist")) {
            return MediaKind.kTidalArtist;
        }

        if (splits[0].startsWith("playlist")) {
            return MediaKind.kTidalPlaylist;
        }

        if (splits[0].startsWith("genre")) {
            return MediaKind.kTidalGenre;
        }

        if (splits[0].startsWith("mood")) {
            return MediaKind.kTidalMood;
        }

        // "users/42/favorites/" ends in "favorites", matches no last-segment rule, and so is
        // classified by its first segment as kTidalUser.
        if (splits[0].startsWith("user")) {
            return MediaKind.kTidalUser;
        }
        // Root paths such as "featured/" or "rising/" match no rule and fall through to
        // kTidalAlbum.
        return MediaKind.kTidalAlbum;
    }

    /**
     * The same name that refresh and shouldRetry pass to the credential service.
     */
    @Override
    public String getRootId() {
        return "tidal.oauth2";
    }

    /**
     * Any HTTP status of 400 or above counts as an error and allows the single repeat in the edit
     * loops.
     */
    public final boolean isErrorCode(int code) {
        if (code >= 400) {
            return true;
        }
        return false;
    }
}
