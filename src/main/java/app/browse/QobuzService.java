/*
 * Wraps the Qobuz JSON web API for a browse screen. It builds request URLs from endpoint paths,
 * the app id and the user token read from the controller singleton, and turns each reply into a
 * ResultPage of BrowseItem rows. Browsing is asynchronous. loadBrowsePage either hands a page it
 * built locally straight to the PageListener, or starts a FetchTask keyed "GetData" plus the
 * endpoint; onResult routes that reply to onData, which parses the page, appends it to currentPage
 * and requests the next batch. Login runs refreshLogin, fetchUserId, parseUserId and then
 * maybeRefreshRootList, and the root menu is cached in shared preferences. The static helpers for
 * favorites, playlists, track lists and cover images make blocking requests themselves.
 */
package app.browse;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.velvenia.LuminController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.image.Logger;
import app.theme.HttpRequester;
import streamplayer.controller.MainWindowController;

public class QobuzService extends HttpRequester
{	
	/**
	 * Shared instance, created on first use by getInstance. fetchGoodies and resolveImage read
	 * currentPage through it, so they see the page that the browse flow last delivered.
	 */
	public static QobuzService instance;
	public static QobuzService getInstance()
	{
		if(instance == null)
			instance = new QobuzService();
		return instance;
	}
	
	/**
	 * Common prefix for every request. It ends with a slash, so endpoint paths such as
	 * "album/get?album_id=..." are appended without a leading one.
	 */
	public static final String baseUrl = String.format("https://www.qobuz.com/api.%s/%s/", "json", "0.2");
	
	/**
	 * Copy of the token that refreshLogin reads. The request builders below read the token from
	 * the controller again each time rather than from this field.
	 */
	public String authToken = null;
	/**
	 * Stays -1 until parseUserId reads the id from the "user/update" reply. maybeRefreshRootList
	 * does nothing while it is negative, and isOwnPlaylist compares playlist owners against this
	 * field through MainWindowController.mQobuzManager.
	 */
	public int userId = -1;

	/**
	 * Values set in this class: -1 before any attempt, 0 when a credential login was started, -2
	 * when there is no stored username or the user reply could not be parsed, 1 when a token
	 * exists and the user id was requested, 2 once the user id is known.
	 */
	public int loginState = -1;
	/**
	 * Counts credential-login attempts made while no token is available. refreshLogin stops trying
	 * once it reaches three and resets it to 0 as soon as a token is found.
	 */
	public int loginRetries = 0;
	
	/**
	 * Receives every finished page. Pages built locally are delivered synchronously from
	 * loadBrowsePage; fetched pages arrive later from onData.
	 */
	public PageListener listener;
	/**
	 * Page most recently delivered. onData appends later batches of the same endpoint to it, and
	 * fetchGoodies and resolveImage search its items by endpoint.
	 */
	public ResultPage currentPage;
	
	public final String tag2=QobuzService.class.getName();
	
	/**
	 * Top-level menu rows filled by parseRootList. After any parse this list holds at least the
	 * four default rows, because defaults are added whenever parsing yields nothing.
	 */
	public ArrayList<BrowseItem> rootItems = new ArrayList<BrowseItem>();
	
	/**
	 * Kinds of page and item. The label returned by toString is what gets stored in
	 * BrowseItem.type, so type checks elsewhere compare strings such as "Album" or "Track" rather
	 * than enum values.
	 */
	public enum QobuzType {
		kQobuzAlbum("Album"),
		kQobuzArtist("Artist"),
		kQobuzFavorite("Favorite"),
		kQobuzPurchase("Purchase"),
		kQobuzFeatured("Featured"),
		kQobuzGenre("Genre"),
		kQobuzPlaylist("Playlist"),
		kQobuzTrackList("Tracklist"),
		kQobuzTrack("Track"),
		kQobuzAlbumList("AlbumList");
		
	    public final String label;
	    
	    private QobuzType(String label)
	    {
	    	this.label = label;
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return this.label;
	    }
	}
	
	/**
	 * Only the name is kept for each performer or album artist. toDidl writes one upnp:artist
	 * element per entry.
	 */
	public static class ArtistRef
	{
		public String name;
	}
	
	public static class AlbumRef
	{
		public String title;
	}
	
	/**
	 * Booklet or extra attached to an album. Only its URL is kept, although the parsers require
	 * the other fields to be present.
	 */
	public static class Goodie
	{
		public String url;
	}
	
	/**
	 * One row of a page. endpoint is the API path opened when the row is chosen, and also the key
	 * used to match rows across pages. type holds a QobuzType label, or null for plain menu rows.
	 */
	public static class BrowseItem
	{
		public String itemTitle;
		public String endpoint;
		public String imageUrl;
		/**
		 * Set only by resolveImage, on the matching row of the current page, when it finds a cover
		 * for that row.
		 */
		public String coverUrl;
		
		public String type;
		public String id;
		public String releaseDate;
		/**
		 * Either empty or "QOBUZ_HI_RES", as set by parseItem. When non-empty, toDidl writes it as
		 * the res resolution attribute.
		 */
		public String quality = "";
		/**
		 * collectTrackUrls keeps only rows where this is true. parseItem sets it only for track
		 * rows.
		 */
		public boolean streamable;

		public ArrayList<ArtistRef> artists = new ArrayList<ArtistRef>();
		public AlbumRef album = new AlbumRef();
		public ArrayList<String> genres = new ArrayList<String>();
		public int duration;
		public int trackNumber;
		/**
		 * Null until parsePage attaches the reply's goodies or fetchGoodies fills it in. An album
		 * without goodies still gets an empty list from fetchGoodies.
		 */
		public ArrayList<Goodie> goodies;
		
		/**
		 * Builds UPnP DIDL-Lite metadata for one track. Any other type, including null, yields an
		 * empty string, so callers can test for empty output. Track rows from parseItem always
		 * carry type "Track", which passes the case-insensitive check.
		 */
		public String toDidl()
		{
			if(this.type == null || !this.type.equalsIgnoreCase("track"))
				return "";
			
			StringBuilder metadata = new StringBuilder();
			metadata.append("<DIDL-Lite ");
			metadata.append("xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" ");
			metadata.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
			metadata.append("xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" ");
			metadata.append("xmlns:xbmc=\"urn:schemas-xbmc-org:metadata-1-0/\" ");
			metadata.append("xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">");
			// The item id attribute carries the endpoint, so the renderer gets back the same path
			// the browser used; without one the attribute is left empty.
			if(this.endpoint != null && this.endpoint.length() > 0)
				metadata.append(String.format("<item id=\"%s\"  parentID=\"\" restricted=\"1\">", this.endpoint));
			else
				metadata.append("<item id=\"\"  parentID=\"\" restricted=\"1\">");
			if(this.itemTitle != null && this.itemTitle.length() > 0)
				metadata.append(String.format("<dc:title>%s</dc:title>", TidalProvider.MediaItem.escapeXml(this.itemTitle)));
			// The creator element is always written as Unknown; performers go into the upnp:artist
			// elements instead.
			metadata.append("<dc:creator>Unknown</dc:creator>");
			if(this.releaseDate != null && this.releaseDate.length() > 0)
				metadata.append(String.format("<dc:date>%s</dc:date>", this.releaseDate));
			for(ArtistRef artist : this.artists)
				metadata.append(String.format("<upnp:artist>%s</upnp:artist>", TidalProvider.MediaItem.escapeXml(artist.name)));
			for(String genre : this.genres)
				metadata.append(String.format("<upnp:genre>%s</upnp:genre>", TidalProvider.MediaItem.escapeXml(genre)));
			if(this.album != null && this.album.title != null && this.album.title.length() > 0)
				metadata.append(String.format("<upnp:album>%s</upnp:album>", TidalProvider.MediaItem.escapeXml(this.album.title)));
			// Written even when no image is known, so every track element has an album art entry.
			metadata.append(String.format("<upnp:albumArtURI>%s</upnp:albumArtURI>", imageUrl));
			if(this.trackNumber > 0)
				metadata.append(String.format("<upnp:originalTrackNumber>%d</upnp:originalTrackNumber>", this.trackNumber));
			
			// Seconds are split into H:MM:SS. For duration 3725: hours = 1, minutes = (3725 %
			// 3600) / 60 = 2, seconds = 3725 % 60 = 5, giving "1:02:05.000". A zero or negative
			// duration gives "0:00:00.000".
			int hours=0, minutes=0, seconds=0;
			if(duration > 0)
			{
				hours = duration / 3600;
				minutes = (duration % 3600) / 60;
				seconds = (duration % 60);
			}
			
			metadata.append(String.format("<res duration=\"%d:%02d:%02d.000\"", hours, minutes, seconds));
			if(this.quality != null && this.quality.length() > 0)
				metadata.append(String.format(" resolution=\"%s\"", this.quality));
			metadata.append(String.format(" protocolInfo=\":::\">qobuz://track?version=2&amp;trackId=%s</res>", this.id));
			metadata.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>");
			
			// Turns every & that does not already start &amp;, &lt; or &gt; into &amp;. Bare
			// ampersands in unescaped values such as image URLs become valid XML, while the
			// pre-escaped one in the track URI is left alone.
			String result = metadata.toString().replaceAll("&(?!amp;|lt;|gt;)", "&amp;");
			
			return result;
		}
	}
	
	/**
	 * One page of results. total is the full count the server reports, offset is where this batch
	 * starts within it, and path is the endpoint that produced it, which onData uses to decide
	 * whether a later batch belongs here.
	 */
	public static class ResultPage
	{
		public int total;
		public int offset;
		public String path;
		public ArrayList<BrowseItem> items;
		
		public ResultPage()
		{
			this.total = 0;
			this.offset = 0;
			this.path = "";
			this.items = new ArrayList<BrowseItem>();
		}
		
		/**
		 * Resets items, total and path; offset keeps its old value.
		 */
		public void clear()
		{
			this.items.clear();
			this.total = 0;
			this.path = "";
		}
		
		/**
		 * Returns null for an index outside the list instead of throwing, so callers must check
		 * the result.
		 */
		public BrowseItem getItem(int index)
		{
			if(index >= 0 && index < items.size())
				return this.items.get(index);
			return null;
		}
	}
	
	/**
	 * Callback for finished pages. The endpoint passed with a page can differ from page.path only
	 * for the root page, where both are "0".
	 */
	public interface PageListener
	{
		void onPageLoaded(String endpoint, ResultPage page);
	}
	
	/**
	 * Loads the root menu from shared preferences at once, so MainWindowController.mainWindow must
	 * already exist when getInstance is first called.
	 */
	public QobuzService()
	{
		this.loadRootList();
	}
	
	public void setListener(PageListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Splits the endpoint on "/" and drops empty segments, so leading or doubled slashes do not
	 * matter. For example "playlist/getUserPlaylists?limit=30" gives segments "playlist" and
	 * "getUserPlaylists?limit=30", and both prefix checks pass. Fewer than two segments gives
	 * false.
	 */
	public static boolean isUserPlaylistPath(String endpoint) {
		String[] endpointParts = TextUtils.split(endpoint, "/");
		ArrayList<String> parts = new ArrayList<String>();
		for(String part : endpointParts) {
			if(part != null && part.length() > 0)
				parts.add(part);
		}
		
		endpointParts = (String[]) parts.toArray(new String[parts.size()]);
		
		if(endpointParts.length > 1) {
			if(endpointParts[0].startsWith("playlist") && endpointParts[1].startsWith("getUserPlaylists"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * True when the first non-empty segment starts with "favorite". For example
	 * "favorite/getUserFavorites?type=albums" matches, and so does "/favorite".
	 */
	public static boolean isFavoritePath(String endpoint) {
		String[] endpointParts = TextUtils.split(endpoint, "/");
		ArrayList<String> parts = new ArrayList<String>();
		for(String part : endpointParts) {
			if(part != null && part.length() > 0)
				parts.add(part);
		}
		
		endpointParts = (String[]) parts.toArray(new String[parts.size()]);
		
		if(endpointParts.length > 0) {
			if(endpointParts[0].startsWith("favorite"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Makes a blocking "playlist/get" request with the argument as the playlist_id value. It
	 * returns true only when the reply's owner.id equals the user id held by
	 * MainWindowController.mQobuzManager. Missing credentials, an oversized reply, a non-object
	 * reply or any exception all give false. On Android a call from the main thread also ends in
	 * the catch, because network access there throws.
	 */
	public static boolean isOwnPlaylist(String endpoint) {
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		String endpointBase = String.format("playlist/get?playlist_id=%s&", endpoint);
    		String completeUrl = baseUrl + endpointBase;
    		completeUrl += String.format("&app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    		
    		try {
    			URL url = new URL(completeUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		urlConnection.setConnectTimeout(10 * 1000);
        		StringBuilder response = new StringBuilder();

				// Reads in 8 KiB segments. If another segment arrives after at least 1 MiB
				// (1048576 bytes) has been read, the method gives up and returns false rather than
				// parsing a truncated reply.
				int MAX_PAGE_LENGTH = 1024 * 1024; 
				final int BUFFER = 8192;
				InputStream responseStream = urlConnection.getInputStream();
				byte[] segment = new byte[BUFFER];
				int read = -1;
				int totalRead = 0;

				while((read = responseStream.read(segment)) != -1) {
					if(totalRead >= MAX_PAGE_LENGTH)
						return false;
					totalRead += read;
					response.append(new String(segment, 0, read));
				}

    			urlConnection.disconnect();
    			String rawJson = response.toString();
    			
    	        // nextValue lets the reply be any JSON value. Only an object is inspected, so an
    	        // array or bare value falls through to false.
    	        Object json = new JSONTokener(rawJson).nextValue();
    	        if (json instanceof JSONObject)
    	        {
            	    JSONObject topReply = (JSONObject)json;
            	    
            	    if(topReply.has("owner")){
            	    	JSONObject owner = topReply.getJSONObject("owner");
            	    	if(owner.has("id") && owner.getInt("id") == MainWindowController.mQobuzManager.userId)
            	    		return true;
            	    }
    	        }
    		}catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
		
		return false;
	}
	
	/**
	 * Add item to favorites.
	 * @param item The album, artist or track to add; the kind is taken from the item's type.
	 */
	public static void addToFavorites(BrowseItem item) {
		// Makes a blocking request; nothing happens without both an app id and a token.
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		// The id parameter name depends on the item's type label: "Album" sends album_ids,
    		// "Artist" sends artist_ids, "Track" sends track_ids. Any other type returns before a
    		// request is made.
    		String endpointBase = String.format("favorite/create?");
    		String completeUrl = baseUrl + endpointBase;
    		
    		if(item.type.equals(QobuzType.kQobuzAlbum.toString()) || item.type.equals(QobuzType.kQobuzAlbum.toString()))
    			completeUrl += String.format("album_ids=%s", item.id);
    		else if(item.type.equals(QobuzType.kQobuzArtist.toString()))
    			completeUrl += String.format("artist_ids=%s", item.id);
    		else if(item.type.equals(QobuzType.kQobuzTrack.toString()))
    			completeUrl += String.format("track_ids=%s", item.id);
    		else
    			return;
    		
    		completeUrl += String.format("&app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    		
    		try {
    			URL url = new URL(completeUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		urlConnection.setConnectTimeout(10 * 1000);
        		urlConnection.connect();
				// Only the first chunk of the reply is read and then discarded. The read completes
				// the request, and there is no success check, so the caller is not told whether it
				// worked.
				byte[] response= new byte[8192];
				InputStream responseStream = urlConnection.getInputStream();
				responseStream.read(response);
    			urlConnection.disconnect();
		    }catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * Remove item from favorites.
	 * @param item The album, artist or track to remove; the kind is taken from the item's type.
	 */
	public static void removeFromFavorites(BrowseItem item) {
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		// Uses the same request shape and type rules as addToFavorites, but against
    		// "favorite/delete". A failure is only printed.
    		String endpointBase = String.format("favorite/delete?");
    		String completeUrl = baseUrl + endpointBase;
    		
    		if(item.type.equals(QobuzType.kQobuzAlbum.toString()) || item.type.equals(QobuzType.kQobuzAlbum.toString()))
    			completeUrl += String.format("album_ids=%s", item.id);
    		else if(item.type.equals(QobuzType.kQobuzArtist.toString()))
    			completeUrl += String.format("artist_ids=%s", item.id);
    		else if(item.type.equals(QobuzType.kQobuzTrack.toString()))
    			completeUrl += String.format("track_ids=%s", item.id);
    		else
    			return;
    		
    		completeUrl += String.format("&app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    		
    		try {
    			URL url = new URL(completeUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		urlConnection.setConnectTimeout(10 * 1000);
        		urlConnection.connect();
				byte[] response= new byte[8192];
				InputStream responseStream = urlConnection.getInputStream();
				responseStream.read(response);
    			urlConnection.disconnect();
		    }catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}

	/**
	 * Creates a playlist with a blocking request and returns nothing, not even the new id. name
	 * and description are URL-encoded, but tracks goes into track_ids unchanged, so it must
	 * already be URL-safe. A null name sends nothing; a missing description is simply left out.
	 */
	public static void createPlaylist(String name, String description, String tracks) {
		if(name == null)
			return;

		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();
		
		if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		String completeUrl = baseUrl + String.format("playlist/create?name=%s&track_ids=%s", Uri.encode(name), tracks);

    		if(description != null && ! description.isEmpty())
    			completeUrl += String.format("&description=%s", Uri.encode(description));

    		completeUrl += String.format("&app_id=%s&user_auth_token=%s", qobuzAppID, authToken);

    		try {
    			URL url = new URL(completeUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		urlConnection.setConnectTimeout(10 * 1000);
        		urlConnection.connect();
				byte[] response= new byte[8192];
				InputStream responseStream = urlConnection.getInputStream();
				responseStream.read(response);
    			urlConnection.disconnect();
		    }catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}

	/**
	 * Sends only the fields that are non-null and non-empty, so passing null keeps that property
	 * unchanged. A null id sends nothing. tracks is inserted unencoded, as in createPlaylist, and
	 * the reply is discarded.
	 */
	public static void updatePlaylist(String id, String name, String description, String tracks) {
		if(id == null)
			return;

		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();
		
		if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		String completeUrl =baseUrl + String.format("playlist/update?playlist_id=%s", id);

    		if(name != null && ! name.isEmpty())
    			completeUrl += String.format("&name=%s", Uri.encode(name));
    		if(description != null && ! description.isEmpty())
    			completeUrl += String.format("&description=%s", Uri.encode(description));
    		if(tracks != null && ! tracks.isEmpty())
    			completeUrl += String.format("&track_ids=%s", tracks);

    		completeUrl += String.format("&app_id=%s&user_auth_token=%s", qobuzAppID, authToken);

    		try {
    			URL url = new URL(completeUrl);
    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        		urlConnection.setConnectTimeout(10 * 1000);
        		urlConnection.connect();
				byte[] response= new byte[8192];
				InputStream responseStream = urlConnection.getInputStream();
				responseStream.read(response);
    			urlConnection.disconnect();
		    }catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}

	/**
	 * Pages through the user's playlists and returns the id of the first whose name matches
	 * exactly, case included. It returns "" when there is no match, the reply is oversized, or it
	 * lacks "playlists" or fails. It returns null for a null name or missing credentials. All
	 * requests are blocking.
	 */
	public static String findPlaylistId(String name) {
		if(name == null)
			return null;

		int total = 0,
			offset = 0,
			limit = 30;

		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();
		
		if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		String endpointBase = "playlist/getUserPlaylists";
    		String completeUrl = baseUrl + endpointBase;
    		completeUrl += String.format("?app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    		
    		// Starting with total 0 and offset 0 guarantees at least one request. Trace with 45
    		// playlists: the first reply sets total 45 and yields 30 items, so offset becomes 30
    		// and the loop continues. The second request carries offset=30, yields 15 items,
    		// offset reaches 45, and the method returns "".
    		while(offset <= total)
    		{
    			try {
	    			String batchUrl = completeUrl;
	
	    			if(offset > 0)
	    				batchUrl += String.format("&offset=%d", offset);
	    			batchUrl += String.format("&limit=%d", limit);

	    			URL url = new URL(batchUrl);
	    			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        		urlConnection.setConnectTimeout(10 * 1000);
	        		StringBuilder response = new StringBuilder();

					int MAX_PAGE_LENGTH = 1024 * 1024; 
					final int BUFFER = 8192;
					InputStream responseStream = urlConnection.getInputStream();
					byte[] segment = new byte[BUFFER];
					int read = -1;
					int totalRead = 0;

					while((read = responseStream.read(segment)) != -1) {
						if(totalRead >= MAX_PAGE_LENGTH)
							return "";
						totalRead += read;
						response.append(new String(segment, 0, read));
					}

	    			urlConnection.disconnect();
	    			String rawJson = response.toString();

    		        Object json = new JSONTokener(rawJson).nextValue();
    		        if (json instanceof JSONObject)
    		        {
    	        	    JSONObject topReply = (JSONObject)json;

    	        	    if(!topReply.has("playlists"))
    	        	    	return "";

    	        	    JSONObject playlists = topReply.getJSONObject("playlists");

    	        	    // total, offset and limit are taken from the reply when present, so the
    	        	    // next request follows the server's paging rather than the starting
    	        	    // values.
    	        	    if(playlists.has("total"))
    	        	    	total = playlists.getInt("total");

	        			if(playlists.has("offset"))
	        				offset = playlists.getInt("offset");

	        			if(playlists.has("limit"))
	        				limit = playlists.getInt("limit");

    	        	    JSONArray items = playlists.getJSONArray("items");
    	        	    JSONObject item;

    	        	    for(int i=0;i<items.length();i++) {
    	        	    	item = items.getJSONObject(i);
    	        	    	if(item.has("name") && item.getString("name").contentEquals(name) && item.has("id")) {
    	        	    		return item.getString("id");
    	        	    	}
    	        	    }

    	        	    // The offset advances by the count actually received. A short final batch
    	        	    // therefore ends the search as soon as the offset reaches total.
    	        	    offset += items.length();
    	        	    if(offset >= total)
    	        	    	return "";
    	        	}
    		        // Skips the break, so the loop condition decides whether another batch is
    		        // requested.
    		        continue;
	    		}catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
    			// a failed request ends the search
    			break;
    		}
    		return "";
    	}

    	return null;
	}
	
	/**
	 * Reads the Qobuz user auth token and requests the user id with it.
	 * Without a token a credential login is started, at most three times.
	 */
	public void refreshLogin() {
        this.authToken = LuminController.getInstance().getQobuzToken();
        
        // With no token, each call uses one of three attempts. After the third, further calls
        // return without changing loginState. The token is only picked up when refreshLogin runs
        // again.
        if(this.authToken == null || this.authToken.isEmpty()) {
        	if(this.loginRetries < 3) {
        		this.loginRetries ++;
        		// A credential login is started only when a username is stored; otherwise
        		// loginState -2 marks that there is nothing to log in with.
        		if(LuminController.getInstance().isQobuzHaveUsername()) {
        			LuminController.getInstance().loginCredentialService("qobuz.com");
        			this.loginState = 0;
        		}else
        			this.loginState = -2;
        	}
        	return;
        }
		
		// A token is present, so the retry count starts over and the user id is requested
		// asynchronously; parseUserId finishes the sequence.
		this.loginRetries = 0;
		this.loginState = 1;
		this.fetchUserId();
	}
	
	/**
	 * Refetches the root menu configuration at most once a day, and only after a user id is known.
	 * The stored time defaults to 0, so the first call after install always fetches. For example,
	 * a time stamped 3600 s ago gives interval 3600, below 86400, so nothing happens. The reply
	 * arrives in onResult under "GetRootStringConfig".
	 */
	public void maybeRefreshRootList()
	{
		if(this.userId < 0)
			return;
		
		SharedPreferences mPrivateSharedPreference = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
		Date nowDate = new Date(System.currentTimeMillis());
		Date lastUpdateDate = new Date(mPrivateSharedPreference.getLong("QOBUZ_SERVICE_ROOT_STRING_UPDATE_TIME", 0));
		
		long interval = (nowDate.getTime() - lastUpdateDate.getTime()) / 1000;
	    if(interval < (24 * 60 * 60))
	    	return;
	    
	    String requestURL = "http://www.musicconfig.example/cfg/QobuzRootList.cfg";
	    
		FetchTask fetchTask = new FetchTask("GetRootStringConfig");
		fetchTask.execute(requestURL);
	}
	
	/**
	 * Requests "user/update" only to learn the account id. The reply is routed by the "GetUserID"
	 * key to parseUserId. Without credentials no request is made and loginState stays as
	 * refreshLogin left it.
	 */
	public void fetchUserId() {
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
        String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID != null && ! qobuzAppID.isEmpty() &&
    			authToken != null && ! authToken.isEmpty())
    	{
    		String endpointBase = "user/update?";
    		String completeUrl = baseUrl + endpointBase;
    		completeUrl += String.format("app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    		
    		FetchTask fetchTask = new FetchTask("GetUserID");
        	fetchTask.execute(completeUrl);
    	}
	}
	
	public void loadRootList() {
		// "DeviceSettingTag" with mode 0 (private) is the same preference file that onResult
		// writes the fetched configuration to.
		SharedPreferences mPrivateSharedPreference = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0);
		String rootCfg = mPrivateSharedPreference.getString("QOBUZ_SERVICE_ROOT_STRING","");
	    // With nothing cached, parsing fails and the built-in default root list is used.
	    this.parseRootList(rootCfg);
	}
	
	/**
	 * Reads user.id from the reply and sets loginState to 2, then tells the browse view to begin
	 * its session; an error there is only logged. Finally it may refresh the root menu. If user or
	 * id is missing, loginState becomes -2 and userId keeps its old value.
	 */
	public void parseUserId(String rawJson) {
    	try {
    	    JSONObject topResponse = new JSONObject(rawJson);
    	    JSONObject userObject = topResponse.getJSONObject("user");
    	    this.userId = userObject.getInt("id");
			this.loginState = 2;
            try{
            	MainWindowController.mainWindow.browseViewController.startQobuzLogin();
            }catch(Exception e){
            	Logger.log(tag2, e.toString());
            }
    	    this.maybeRefreshRootList();
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    		this.loginState = -2;
			return;
    	}
	}

	
	/**
	 * Expects a JSON array of two-element arrays holding title and endpoint, for example
	 * [["Discover","album/getFeatured"],["Favorites","favorite/getUserFavorites"]], which gives
	 * two rows. Rows are read until optJSONArray finds no array at the next index, so a non-array
	 * element ends the list early. A JSONException part way through keeps the rows already added.
	 */
	public void parseRootList(String json) {
		this.rootItems.clear();
    	try {
    	    JSONArray topResponse = new JSONArray(json);
    	    JSONArray element = topResponse.optJSONArray(0);
    	    for(int i=0;element != null;i++)
    	    {
    	    	String itemTitle = element.getString(0);
    	    	String itemEndpoint = element.getString(1);
    	    	if(itemTitle != null && itemEndpoint != null)
    	    	{
	    			BrowseItem item = new BrowseItem();
    				item.itemTitle = itemTitle;
    				item.endpoint = itemEndpoint;
    				this.rootItems.add(item);
	    		}
    	    	element = topResponse.optJSONArray(i + 1);
    	    }
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	// The four default rows are used only when nothing was parsed, including for an empty or
    	// malformed cached string.
    	if (this.rootItems.isEmpty()){
	    	BrowseItem item = new BrowseItem();
			item.itemTitle = "Discover";
			item.endpoint = "album/getFeatured";
			this.rootItems.add(item);
			item = new BrowseItem();
	    	item.itemTitle = "Playlists";
			item.endpoint = "playlist/getUserPlaylists";
			this.rootItems.add(item);
			item = new BrowseItem();
	    	item.itemTitle = "Favorites";
			item.endpoint = "favorite/getUserFavorites";
			this.rootItems.add(item);
			item = new BrowseItem();
	    	item.itemTitle = "Purchases";
			item.endpoint = "purchase/getUserPurchases";
			this.rootItems.add(item);
		}
	}
	
	/**
	 * Returns true when the page was built locally and already handed to the listener. It returns
	 * false both when a request was started and when no username or credentials are available, so
	 * false does not mean failure. A null, empty or "0" endpoint gives the root menu.
	 */
	public boolean loadBrowsePage(String endpoint, int offset, int limit) {
		
		String userName = LuminController.getInstance().getQobuzUserName();
		if(userName == null || userName.length() == 0)
			return false;
		
		String requestURL;
		
		ResultPage resultPage = new ResultPage();
		if(endpoint == null || endpoint.length() == 0 || endpoint == "0") {
			resultPage.items.addAll(this.rootItems);
			
			resultPage.total = resultPage.items.size();
			resultPage.path = "0";
			this.currentPage = resultPage;
			if(this.listener != null)
				this.listener.onPageLoaded("0", resultPage);
			
			return true;
		} else if(endpoint.equals("album/getFeatured")) {
			requestURL = "genre/list";
		} else if(endpoint.equals(String.format("%s/ALL", "album/getFeatured"))) {
			BrowseItem item = new BrowseItem();
			item.itemTitle = "New Releases";
			item.endpoint = String.format("%s?type=%s", "album/getFeatured", "new-releases");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Qobuz Playlists";
			item.endpoint = String.format("%s?type=editor-picks", "playlist/getFeatured");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Select by Qobuz";
			item.endpoint = String.format("%s?type=%s", "album/getFeatured", "editor-picks");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Bestsellers";
			item.endpoint = String.format("%s?type=%s", "album/getFeatured", "best-sellers");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Most Streamed";
			item.endpoint = String.format("%s?type=%s", "album/getFeatured", "most-streamed");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Press Awards";
			item.endpoint = String.format("%s?type=%s", "album/getFeatured", "press-awards");
			resultPage.items.add(item);
			
			resultPage.total = resultPage.items.size();
			resultPage.path = endpoint;
			this.currentPage = resultPage;
			
			if(this.listener != null)
				this.listener.onPageLoaded(endpoint, resultPage);

			return true; 
		} else if(endpoint.startsWith("?genre_id=")) {
			// playlist/getFeatured takes "genre_ids" instead of "genre_id"
			StringBuffer new_endpoint = new StringBuffer(endpoint);
			// "?genre_id" is nine characters, so the "s" lands right after it. For example
			// "?genre_id=112" becomes "?genre_ids=112", which is used only for the playlist row.
			new_endpoint.insert(9, "s");

			BrowseItem item = new BrowseItem();
			item.itemTitle = "New Releases";
			// Genre rows from onData arrive as bare query strings, so each sub-list is formed by
			// prefixing the API path. For example "?genre_id=112" gives
			// "album/getFeatured?genre_id=112&type=new-releases".
			item.endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "new-releases");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Qobuz Playlists";
			item.endpoint = String.format("%s%s&type=editor-picks", "playlist/getFeatured", new_endpoint.toString());
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Select by Qobuz";
			item.endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "editor-picks");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Bestsellers";
			item.endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "best-sellers");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Most Streamed";
			item.endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "most-streamed");
			resultPage.items.add(item);
			
			item = new BrowseItem();
			item.itemTitle = "Press Awards";
			item.endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "press-awards");
			resultPage.items.add(item);
			
			resultPage.total = resultPage.items.size();
			resultPage.path = endpoint;
			this.currentPage = resultPage;
			
			if(this.listener != null)
				this.listener.onPageLoaded(endpoint, resultPage);

			return true; 
		} else {
			requestURL = endpoint;
		}
		
		// Search rows use the prefix "SearchItem" (10 characters) followed by the raw query. For
		// example "SearchItemjazz" yields four rows, one each for artist, album, playlist and
		// track search. Only the track search resolves to TrackList, so only that row is marked as
		// a track list.
		if(endpoint.startsWith("SearchItem"))
		{
			String search = endpoint.substring(10);
			QobuzType types[] = { QobuzType.kQobuzArtist, QobuzType.kQobuzAlbum, QobuzType.kQobuzPlaylist, QobuzType.kQobuzTrack };
			for(QobuzType type : types)
			{
				BrowseItem item = new BrowseItem();
				item.itemTitle = search + " - " + type.toString();
				item.endpoint = QobuzService.buildSearchUrl(search, type);
				if(QobuzService.parseTypeFromUrl(item.endpoint) == QobuzType.kQobuzTrackList)
					item.type = QobuzType.kQobuzTrackList.toString();
				resultPage.items.add(item);
			}
			
			resultPage.total = resultPage.items.size();
			resultPage.path = endpoint;
			this.currentPage = resultPage;
			
			if(this.listener != null)
				this.listener.onPageLoaded(endpoint, resultPage);
			
			return true;
		}
		
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
        String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID == null || qobuzAppID.isEmpty() ||
    			authToken == null || authToken.isEmpty())
    		return false;
    	
    	// The credentials are joined with "?" or "&" depending on whether the endpoint already
    	// carries a query.
    	String completeUrl = baseUrl + requestURL;
    	if(TextUtils.indexOf(completeUrl, "?") == -1)
    		completeUrl += "?";
    	else
    		completeUrl += "&";
    	
    	completeUrl += String.format("app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    	
    	// Zero values are left out, so the server's defaults apply to the first page.
    	if(offset > 0)
    		completeUrl += String.format("&offset=%d", offset);
    	if(limit > 0)
    		completeUrl += String.format("&limit=%d", limit);
    	
    	// The key carries the endpoint so that onResult can recover it by dropping the
    	// seven-character "GetData" prefix and pass it to onData.
    	FetchTask fetchTask = new FetchTask("GetData" + endpoint);
    	fetchTask.execute(completeUrl);
    	
    	return false;
	}
	
	/**
	 * Works out the page kind from the path and its query. Only the text before the first "?" and
	 * the parameters after it are used. Traces: "track/search?query=x" gives TrackList;
	 * "album/get?album_id=5" gives AlbumList; "album/getFeatured" gives Featured, but with type=
	 * it gives Album; "favorite/getUserFavorites?type=tracks" gives TrackList; "playlist/get?..."
	 * gives TrackList; "genre/list" gives Genre. An empty or unknown path gives Album.
	 */
	public static QobuzType parseTypeFromUrl(String endpoint) {
		// The separator is a regular expression, hence the escaped question mark. Empty pieces are
		// dropped, so "?genre_id=3" leaves the single chunk "genre_id=3", whose first segment
		// starts with "genre" and yields Genre.
		String[] parts = TextUtils.split(endpoint, "\\?");
		ArrayList<String> chunks = new ArrayList<String>();
		for(String chunk : parts) {
			if(chunk != null && chunk.length() > 0)
				chunks.add(chunk);
		}
		
		parts = (String[]) chunks.toArray(new String[chunks.size()]);
		
		ArrayList<String> params= new ArrayList<String>();
		if(parts.length > 1) {
			String[] rawParams = TextUtils.split(parts[1], "&");
			for(String chunk : rawParams) {
				if(chunk != null && chunk.length() > 0)
					params.add(chunk);
			}
		}
		
		if(chunks.size() == 0)
			return QobuzType.kQobuzAlbum;
		
		String[] endpointParts = TextUtils.split(chunks.get(0), "/");
		chunks.clear();
		for(String chunk : endpointParts) {
			if(chunk != null && chunk.length() > 0)
				chunks.add(chunk);
		}
		
		if(chunks.size() == 0)
			return QobuzType.kQobuzAlbum;

		// Prefix tests mean "tracks" or "albums" as a first segment match the same branches as
		// "track" and "album".
		if(chunks.get(0).startsWith("track")) {
			if(chunks.size() > 1 && chunks.get(1).equals("search"))
				return QobuzType.kQobuzTrackList;
			return QobuzType.kQobuzTrack;
		} else if(chunks.get(0).startsWith("album")) {
			if(chunks.size() > 1) {
				if(chunks.get(1).equals("getFeatured")) {
					if(params.size() > 0) {
						for(String param : params) { 
							if(param.startsWith("type="))
								return QobuzType.kQobuzAlbum;
						}
					}
					return QobuzType.kQobuzFeatured;
				} else if(chunks.get(1).equals("get")) {
					if(params.size() > 0) {
						for(String param : params) { 
							if(param.startsWith("album_id="))
								return QobuzType.kQobuzAlbumList;
						}
					}
				}
			}
			return QobuzType.kQobuzAlbum;
		} else if(chunks.get(0).startsWith("favorite")) {
			// For favorites and purchases the type= value chooses the list kind by its ending.
			// Without a recognised type the root kind is returned, and parsePage answers that with
			// a submenu.
			if(params.size() > 0) {
				for(String param : params) { 
					if(param.startsWith("type=")) {
						if(param.endsWith("albums"))
							return QobuzType.kQobuzAlbum;
						else if(param.endsWith("artists"))
							return QobuzType.kQobuzArtist;
						else if(param.endsWith("tracks"))
							return QobuzType.kQobuzTrackList;
					}
				}
			}
			return QobuzType.kQobuzFavorite;
		} else if(chunks.get(0).startsWith("purchase")) {
			if(params.size() > 0) {
				for(String param : params) { 
					if(param.startsWith("type=")) {
						if(param.endsWith("albums"))
							return QobuzType.kQobuzAlbum;
						else if(param.endsWith("tracks"))
							return QobuzType.kQobuzTrackList;
					}
				}
			}
			return QobuzType.kQobuzPurchase;
		} else if(chunks.get(0).startsWith("artist")) {
			if(params.size() > 0) {
				for(String param : params) { 
					// Only artist endpoints asking for extra=albums are listed as albums, which
					// matches the endpoints parseItem builds for artist rows.
					if(param.startsWith("extra=")) {
						if(param.endsWith("albums"))
							return QobuzType.kQobuzAlbum;
					}
				}
			}
			return QobuzType.kQobuzArtist;
		} else if(chunks.get(0).startsWith("playlist")) {
			if(chunks.size() > 1 && chunks.get(1).equals("get"))
				return QobuzType.kQobuzTrackList;
			return QobuzType.kQobuzPlaylist;
		} else if(chunks.get(0).startsWith("genre")) {
			return QobuzType.kQobuzGenre;
		} else
			return QobuzType.kQobuzAlbum;
	}
	
	/**
	 * Builds "<kind>/search?query=..." with the query lowercased using US rules and then
	 * URL-encoded as UTF-8. For example "Miles Davis" with Album gives
	 * "album/search?query=miles+davis". Kinds other than album, artist, playlist and track return
	 * null. A null query throws before encoding.
	 */
	public static String buildSearchUrl(String query, QobuzType type) {
		String endpoint = "";
		if(type == QobuzType.kQobuzAlbum)
			endpoint += "album";
		else if (type == QobuzType.kQobuzArtist)
			endpoint += "artist";
		else if (type == QobuzType.kQobuzPlaylist)
			endpoint += "playlist";
		else if (type == QobuzType.kQobuzTrack)
			endpoint += "track";
		else
			return null;
		
		endpoint += "/search";
		try {
			endpoint += String.format("?query=%s", URLEncoder.encode(query.toLowerCase(Locale.US), "UTF-8"));
		}catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch, which returns
			// an empty endpoint, is not expected to run.
			e.printStackTrace();
			endpoint = "";
		}
		
		return endpoint;
	}

	/**
	 * Blocking. Pages through an endpoint 30 items at a time and returns DIDL-Lite strings from
	 * toDidl, not plain URLs, for streamable rows only, stopping at 2000. A null endpoint or
	 * missing credentials gives null. A failed request leaves rawJson empty, parsePage then
	 * returns null, and the strings gathered so far are returned.
	 */
	public String[] collectTrackUrls(String endpoint) {
		if(endpoint == null)
			return null;
			
		ArrayList<String> urlList = new ArrayList<String>();
		
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID == null || qobuzAppID.isEmpty() ||
    			authToken == null || authToken.isEmpty())
    		return null;
    	
    	String batchUrl = baseUrl + endpoint;
    	if(TextUtils.indexOf(batchUrl, "?") == -1)
    		batchUrl += "?";
    	else
    		batchUrl += "&";
    	
    	batchUrl += String.format("app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    	
    	int limit = 30,
    		offset = 0;
    	
    	while(batchUrl != null)
    	{
    		String pagedUrl = batchUrl;
	    	if(offset > 0)
	    		pagedUrl += String.format("&offset=%d", offset);
	    	// The limit is fixed at 30 here, and the offset grows by the batch size actually
	    	// received rather than by any value in the reply.
	    	pagedUrl += String.format("&limit=%d", limit);

	    	URL url;
	    	String rawJson = "";
	    	StringBuilder output = new StringBuilder();
			BufferedReader reader = null;
			try {
				url = new URL(pagedUrl);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));

				String line;
				while((line = reader.readLine()) != null)
					output.append(line);
				rawJson = output.toString();

			} catch(MalformedURLException mue) {
				rawJson = "";
				mue.printStackTrace();
			} catch(IOException ioe) {
				rawJson = "";
				ioe.printStackTrace();
			} finally {
				if(reader != null) {
					try {
						reader.close();
					} catch(IOException ioe) {
						// closing errors are ignored
					}
				}
			}
			
			// parsePage picks the row kind from the endpoint, so the endpoint must be one that
			// parseTypeFromUrl maps to a track list for streamable tracks to appear.
			ResultPage page = this.parsePage(rawJson, endpoint);
			
			// The loop stops once the collected count reaches the reported total. Non-streamable
			// rows are not counted, so for example a total of 3 with one non-streamable track
			// leaves 2 < 3, and one more request is made; it returns an empty batch and ends the
			// loop.
			if(page != null)
			{
				for(int i=0;i<page.items.size();i++)
				{
					if(page.getItem(i).streamable)
					{
						String urlData = page.getItem(i).toDidl();
						urlList.add(urlData);
						
						// cap the max amount of returnable results
						if(urlList.size() >= 2000)
							break;
					}
				}
				
				// see if we need additional requests to reach the total count
				if(urlList.size() >= 2000)
					batchUrl = null;
				else if(page.items.size() > 0 && urlList.size() < page.total)
					offset += page.items.size();
				else
					batchUrl = null;
			} else
				batchUrl = null;
    	}
    	
    	
    	String[] urls = new String[urlList.size()];
    	urlList.toArray(urls);
    	return urls;
	}
	
	/**
	 * Opens a search result list directly. It uses the same endpoint and title as the "SearchItem"
	 * rows, pushes them onto the browse model, and then tells the browse view to begin its
	 * session. If the browse view is not set up, the NullPointerException is caught and nothing is
	 * opened.
	 */
	public void openBrowse(String search, QobuzType type)
	{
		BrowseData browseModel = null;
		try{
			browseModel = MainWindowController.mainWindow.browseViewController.browseModel;
		}catch(NullPointerException exc){
			exc.printStackTrace();
		}
		if(browseModel == null)
			return;
		
		String endpoint = buildSearchUrl(search, type);
		String title = search + " - " + type.toString();
		browseModel.pushQobuzItem(endpoint, title);

		try{
            MainWindowController.mainWindow.browseViewController.startQobuzLogin();
        }catch(Exception e){
        	Logger.log(tag2, e.toString());
        }
	}
	
	/**
	 * Blocking. Only album rows are handled. It fetches the album endpoint with limit 1 and
	 * collects the reply's goodies into item.goodies, which becomes an empty list when the reply
	 * has none. Missing credentials, an oversized reply or any failure leave the item unchanged.
	 */
	public void fetchGoodies(BrowseItem item) {
		if(item.type == null || !item.type.equalsIgnoreCase(QobuzType.kQobuzAlbum.toString()))
			return;
		
		String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		String authToken = LuminController.getInstance().getQobuzToken();

    	if(qobuzAppID == null || qobuzAppID.isEmpty() ||
    			authToken == null || authToken.isEmpty())
    		return;
    	
    	String endpoint = item.endpoint;
    	String batchUrl = baseUrl + endpoint;
    	if(TextUtils.indexOf(batchUrl, "?") == -1)
    		batchUrl += "?";
    	else
    		batchUrl += "&";
    	
    	batchUrl += String.format("app_id=%s&user_auth_token=%s", qobuzAppID, authToken);
    	batchUrl += String.format("&offset=%d", 0);
    	batchUrl += String.format("&limit=%d", 1);

		try {
			URL url = new URL(batchUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    		urlConnection.setConnectTimeout(10 * 1000);
    		urlConnection.connect();
    		StringBuilder output = new StringBuilder();

			int MAX_PAGE_LENGTH = 1024 * 1024; 
			final int BUFFER = 8192;
			InputStream responseStream = urlConnection.getInputStream();
			byte[] segment = new byte[BUFFER];
			int read = -1;
			int totalRead = 0;

			while((read = responseStream.read(segment)) != -1) {
				if(totalRead >= MAX_PAGE_LENGTH)
					return;
				totalRead += read;
				output.append(new String(segment, 0, read));
			}

			urlConnection.disconnect();
			String rawJson = output.toString();
	        Object json = new JSONTokener(rawJson).nextValue();
	        if (json instanceof JSONObject)
	        {
		    	JSONObject topReply = (JSONObject)json;
		    	
		    	ArrayList<Goodie> goodies = new ArrayList<Goodie>();

		    	if(topReply.has("goodies")) {
		    		JSONArray jsonArrayMailerList;
			    	try {
			    		jsonArrayMailerList = topReply.getJSONArray("goodies");
			    		// Each goodie must have name, description, id and url. The first one
			    		// lacking any of them throws out of the loop, keeping only the goodies
			    		// added before it.
			    		for(int i = 0; i < jsonArrayMailerList.length(); i++) {
			    			JSONObject goodieJson = jsonArrayMailerList.getJSONObject(i);
			    			Goodie goodie = new Goodie();
			    			// these fields must be present, only the url is kept
			    			goodieJson.getString("name");
			    			goodieJson.getString("description");
			    			goodieJson.getInt("id");
			    			goodie.url = goodieJson.getString("url");
			    			goodies.add(goodie);
			    		}
			    	} catch(Exception e) {
			    		Logger.log(tag2, e.toString());
			    	}
		    	}
		    	
		    	item.goodies = goodies;
		    	
		    	// If album item exists also in the current page set its goodies list too.
		    	ResultPage currentPage = QobuzService.getInstance().currentPage;
		    	// Copies the same list to the current-page row with the same endpoint, so the
		    	// visible page shows the goodies even when item is a separate copy. Reaching item
		    	// itself first stops the search, since it is already updated. A null currentPage
		    	// ends in the outer catch after item.goodies is set.
		    	for(BrowseItem listItem : currentPage.items) {
		    		if(item == listItem)
		    			break;
		    		if(item.endpoint.equals(listItem.endpoint)) {
		    			listItem.goodies = goodies;
		    			break;
		    		}
		    	}
	        }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns one JSON entry into a row according to the requested kind and builds the endpoint that
	 * opens it: playlists lead to their tracks, albums to "album/get", artists to their albums,
	 * and tracks to "track/get". If a required field such as id, name or title is missing, it
	 * returns null, which parsePage skips.
	 */
	public final BrowseItem parseItem(JSONObject obj, QobuzType type) {
		try {
			BrowseItem item = new BrowseItem();
			item.itemTitle = obj.optString("name");
			if(type == QobuzType.kQobuzPlaylist){
				// Playlist endpoints request extra=tracks, which parseTypeFromUrl maps to a track
				// list when the row is opened.
				item.endpoint = String.format("playlist/get?playlist_id=%s&extra=tracks", obj.getString("id"));
				JSONArray jsonArrayImages = obj.optJSONArray("images300");
		    	if(jsonArrayImages != null && jsonArrayImages.length() > 0) {
		    		item.imageUrl = jsonArrayImages.getString(0);
		    	}
		    	item.id = obj.optString("id");
		    	item.type = type.toString();
			}
			else if(type == QobuzType.kQobuzAlbum) {
				item.itemTitle = obj.optString("title");
				item.endpoint = String.format("album/get?album_id=%s", obj.getString("id"));
		    	item.id = obj.getString("id");
		    	JSONObject image = obj.optJSONObject("image");
		    	if(image != null && image.has("large"))
		    		item.imageUrl = image.getString("large");
		    	JSONObject artist = obj.optJSONObject("artist");
		    	if(artist != null && !artist.isNull("name")) {
		    		ArtistRef artistItem = new ArtistRef();
		    		artistItem.name = artist.getString("name");
		    		item.artists.add(artistItem);
		    	}
		    	item.type = type.toString();
		    	// hires counts only when present, non-null and true. Rows flagged this way carry
		    	// "QOBUZ_HI_RES" into the DIDL resolution attribute.
		    	if(obj.has("hires") && !obj.isNull("hires") && true == Boolean.valueOf(obj.getBoolean("hires")))
		    		item.quality = "QOBUZ_HI_RES";
			} else if(type == QobuzType.kQobuzArtist) {
				item.itemTitle = obj.getString("name");
				item.endpoint = String.format("artist/get?artist_id=%s&extra=albums", obj.getString("id"));
		    	// picture is the fallback, and it is replaced by image.large whenever that exists.
		    	item.imageUrl = obj.optString("picture");
		    	item.id = obj.getString("id");
		    	JSONObject image = obj.optJSONObject("image");
		    	if(image != null && image.has("large"))
		    		item.imageUrl = image.getString("large");
		    	item.type = type.toString();
			} else if(type == QobuzType.kQobuzTrackList || type == QobuzType.kQobuzAlbumList) {
				item.id = obj.optString("id");
				item.endpoint = String.format("track/get?track_id=%s", obj.getString("id"));
				item.itemTitle = obj.getString("title");
				JSONObject album = obj.optJSONObject("album");
				if(album != null) {
					JSONObject image = album.optJSONObject("image");
					if(image != null && image.has("large"))
						item.imageUrl = image.getString("large");
					// genres_list takes precedence. The single genre.name is used only when the
					// list is absent, and an empty name adds nothing.
					JSONArray jsonArrayGenres = album.optJSONArray("genres_list");
			    	if(jsonArrayGenres != null) {
			    		for(int i = 0; i < jsonArrayGenres.length(); i ++) {
			    			item.genres.add(jsonArrayGenres.getString(i));
			    		}
			    	} else {
			    		JSONObject genre = album.optJSONObject("genre");
			    		if(genre != null) {
			    			String genreName = genre.optString("name");
			    			if(genreName.length() > 0) {
			    				item.genres.add(genreName);
			    			}
			    		}
			    	}

					item.album.title = album.optString("title");
					// released_at is in seconds. Multiplying by 1000L makes the product a long so
					// it cannot overflow int, and the date is formatted in the device's default
					// time zone. A missing or zero value leaves releaseDate null, and toDidl then
					// omits the date.
					int epoch = album.optInt("released_at");
					if(epoch > 0)
						item.releaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epoch * 1000L));
				}
				JSONObject performer = obj.optJSONObject("performer");
				if(performer != null && !performer.isNull("name")) {
		    		ArtistRef artistItem = new ArtistRef();
		    		artistItem.name = performer.getString("name");
		    		item.artists.add(artistItem);
		    	}
				// Every track row is typed "Track", whatever kind it was parsed as, so toDidl and
				// favorite actions treat it as a single track.
				item.type = QobuzType.kQobuzTrack.toString();
				item.streamable = obj.optBoolean("streamable");
				item.duration = obj.optInt("duration");
				item.trackNumber = obj.optInt("track_number");
				if(obj.has("hires") && !obj.isNull("hires") && true == Boolean.valueOf(obj.getBoolean("hires")))
		    		item.quality = "QOBUZ_HI_RES";
			} else {
		    	item.endpoint = obj.getString("id");
			}
		    
			return item;
		}catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parses one reply for an endpoint. The kind derived from the endpoint chooses which JSON key
	 * holds the items, and page.total and page.offset come from that key. A reply that fails to
	 * parse, including an empty string, returns null. Kinds with no item key, such as Featured,
	 * Genre or Track, return an empty page.
	 */
	public final ResultPage parsePage(String rawJson, String endpoint) {
		if(endpoint == null)
			endpoint = "";
		QobuzType type = parseTypeFromUrl(endpoint);
    	
    	ResultPage page = new ResultPage();
    	page.path = endpoint;
    	
    	JSONObject reply;
    	try {
	        reply = (JSONObject) new JSONTokener(rawJson).nextValue();

	        // The favorites and purchases roots become a submenu with one row per non-null
	        // section. For example a favorites reply with albums and tracks gives "Albums" with
	        // "...?type=albums" and "Tracks" with "...?type=tracks". The total is just the row
	        // count.
	        if(type == QobuzType.kQobuzFavorite || type == QobuzType.kQobuzPurchase) {
	        	if(!reply.isNull("albums"))
	        	{
	        		BrowseItem item = new BrowseItem();
					item.itemTitle = "Albums";
					item.endpoint = String.format("%s?type=albums", endpoint);
					page.items.add(item);
	        	}
	        	if(!reply.isNull("artists"))
	        	{
					BrowseItem item = new BrowseItem();
					item.itemTitle = "Artists";
					item.endpoint = String.format("%s?type=artists", endpoint);
					page.items.add(item);
	        	}
	        	if(!reply.isNull("tracks"))
	        	{
					BrowseItem item = new BrowseItem();
					item.itemTitle = "Tracks";
					item.endpoint = String.format("%s?type=tracks", endpoint);
					item.type = QobuzType.kQobuzTrackList.toString();
					page.items.add(item);
	        	}
	        	
	        	page.total = page.items.size();
	        	return page;
	        }
	        
	        JSONArray jsonArrayGoodies;
	        ArrayList<Goodie> goodies = null;
	        // Album replies carry goodies at the top level. They are attached to every row of the
	        // page, and a bad goodie entry stops collection but keeps the earlier ones.
	        if(reply.has("goodies"))
	        	try {
        			jsonArrayGoodies = reply.getJSONArray("goodies");
        			for(int i = 0; i < jsonArrayGoodies.length(); i ++) {
        	        	JSONObject goodieJson = jsonArrayGoodies.getJSONObject(i);
        	        	if(goodies == null)
        	        		goodies = new ArrayList<Goodie>();
        	        	Goodie goodie = new Goodie();
        	        	// these fields must be present, only the url is kept
        	        	goodieJson.getString("name");
        	        	goodieJson.getString("description");
        	        	goodieJson.getInt("id");
        	        	goodie.url = goodieJson.getString("url");
        	        	goodies.add(goodie);
        	        }
        		} catch(Exception e) {
        			Logger.log(tag2, e.toString());
        		}
	        
	        String itemType = "albums";
	        if(type == QobuzType.kQobuzAlbum)
	        	itemType = "albums";
	        else if(type == QobuzType.kQobuzArtist)
	        	itemType = "artists";
	        else if(type == QobuzType.kQobuzPlaylist)
	        	itemType = "playlists";
	        else if(type == QobuzType.kQobuzTrackList || type == QobuzType.kQobuzAlbumList)
				itemType = "tracks";
			else
				return page;
	        
	    	// If the key is null or absent, an empty page with total 0 is returned. When the key
	    	// exists, total and offset are required, and lacking them makes the whole parse return
	    	// null.
	    	if(!reply.isNull(itemType))
	    	{
	    		JSONObject itemsobj = reply.getJSONObject(itemType);
	        	if(!itemsobj.isNull("items"))
	        	{
		        	JSONArray jsonArrayItems = itemsobj.getJSONArray("items");
			        for(int i=0;i<jsonArrayItems.length();i++)
		        	{
			        	JSONObject itemobj = jsonArrayItems.getJSONObject(i);
			        	BrowseItem item = null;
			        	// Entries wrapped in an "item" object are unwrapped first. For an album's
			        	// track list the whole album reply is stored as each track's "album", so
			        	// every track gets the album's title, image, genres and date.
			        	if(itemobj.has("item")) {
			        		JSONObject subItem = itemobj.optJSONObject("item");
			        		if(subItem != null) {
				        		if(type == QobuzType.kQobuzAlbumList) {
				        			subItem.put("album", reply);
				        			item = this.parseItem(subItem, QobuzType.kQobuzTrackList);
				        		} else
				        			item = this.parseItem(subItem, type);
			        		}
			        	} else if(type == QobuzType.kQobuzAlbumList) {
		        			itemobj.put("album", reply);
		        			item = this.parseItem(itemobj, QobuzType.kQobuzTrackList);
		        		} else
			        		item = this.parseItem(itemobj, type);
				        if(item != null)
				        {
				        	item.goodies = goodies;
				        	page.items.add(item);
				        }
		        	}
	        	}
	        	page.total = itemsobj.getInt("total");
	        	page.offset = itemsobj.getInt("offset");
	    	}
	        
	        return page;
	    }catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Dispatches on the key each FetchTask was started with: the root configuration, the user id,
	 * or browse data.
	 */
	@Override
	public void onResult(String key, String json)
	{
		if(key==null ||key.length() == 0)
			return;
		if(key.equals("GetRootStringConfig")){
			SharedPreferences mPrivateSharedPreference = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0); 
			SharedPreferences.Editor prefsEditor = mPrivateSharedPreference.edit();
		    String rootCfg = mPrivateSharedPreference.getString("QOBUZ_SERVICE_ROOT_STRING","");
		    
			long updateTime = mPrivateSharedPreference.getLong("QOBUZ_SERVICE_ROOT_STRING_UPDATE_TIME", 0);
			// The first configuration reply ever received stamps the time even if it matches the
			// cache, so the daily check in maybeRefreshRootList has a base.
			if(updateTime == 0)
			{
				Date nowDate = new Date(System.currentTimeMillis());
				updateTime = nowDate.getTime();
				prefsEditor.putLong("QOBUZ_SERVICE_ROOT_STRING_UPDATE_TIME", updateTime);
				prefsEditor.commit();
			}
		    
		    // A reply that differs from the cache, ignoring case, is parsed into rootItems, stored
		    // and restamped. An unchanged reply leaves the stored time as it was, so another fetch
		    // happens on the next check after a day.
		    if (rootCfg == null || rootCfg.isEmpty() || !rootCfg.equalsIgnoreCase(json)){
		    	this.parseRootList(json);
				Date refreshDate = new Date(System.currentTimeMillis());
				prefsEditor.putString("QOBUZ_SERVICE_ROOT_STRING", json);
				prefsEditor.putLong("QOBUZ_SERVICE_ROOT_STRING_UPDATE_TIME", refreshDate.getTime());
				prefsEditor.commit();
			}
		}else if(key.equals("GetUserID")){
			this.parseUserId(json);
		}else
		if(key.startsWith("GetData"))
			this.onData(key.substring(7), json);
	}

	
	/**
	 * Handles a fetched page. Replies whose endpoint is not what the browse model currently shows
	 * are dropped, so a late reply for a screen the user left is ignored. For the featured root
	 * the reply is a genre list and becomes a genre menu; any other reply is parsed and merged
	 * into currentPage, and the next batch is requested while rows remain.
	 */
	public final void onData(String endpoint, String json)
	{
		BrowseData browseModel = null;
		try{
			browseModel = MainWindowController.mainWindow.browseViewController.browseModel;
		}catch(NullPointerException exc){			
			exc.printStackTrace();
		}
		if(browseModel==null)
			return;
		if(endpoint.equals(browseModel.getQobuzId())) {
			if(endpoint.equals("album/getFeatured")) {
				JSONObject reply;
			    try{
			    	Object json_data = new JSONTokener(json).nextValue();
			        if (json_data != null && json_data instanceof JSONObject) {
			            reply = (JSONObject)json_data;
				    	JSONObject jsonArrayItems = reply.optJSONObject("genres");
				    	if(jsonArrayItems != null) {
					    	JSONArray genreslist = jsonArrayItems.optJSONArray("items");
					    	if(genreslist != null) {
					            ResultPage page = new ResultPage();
			        			// "All Genre" is added only to the first batch, and the reported
			        			// total is raised by one to count it. For example 20 genres give
			        			// total 21. Each genre row's endpoint is a bare "?genre_id=..."
			        			// query, which loadBrowsePage expands.
			        			if(jsonArrayItems.optInt("offset") == 0) {
			            			BrowseItem item = new BrowseItem();
			            			item.itemTitle = "All Genre";
			    					item.endpoint = String.format("%s/ALL", endpoint);
			            			page.items.add(item);
				        		}
			            		for(int i = 0; i < genreslist.length(); i ++) {
			            			JSONObject genres = genreslist.optJSONObject(i);
			            			if(genres != null) {
			            	        	BrowseItem item = new BrowseItem();
			            	        	item.itemTitle = genres.optString("name");
			            				item.endpoint = String.format("?genre_id=%s", genres.optString("id"));
			            				page.items.add(item);
					            	}
			            		}
			            		page.total = jsonArrayItems.optInt("total") + 1;
			            		page.offset = jsonArrayItems.optInt("offset");
			            		page.path = endpoint;
			        			this.currentPage = page;
			            		if(this.listener != null)
			            			this.listener.onPageLoaded(endpoint, page);
			            		return;
					    	}
				    	}
			        }
				}catch(JSONException e){
					e.printStackTrace();
					return;
				}
			}
			
			// The browse model's current id equals endpoint at this point, so it also picks the
			// kind used for parsing.
			ResultPage page = this.parsePage(json, browseModel.getQobuzId());
			if(page != null){
				// A first batch replaces the page. A later batch is appended only when the current
				// page has the same path and its offset equals the row count held, so a repeated
				// or out-of-order batch is dropped. A batch for another path restarts loading from
				// offset 0.
				if(page.offset == 0)
					currentPage = page;
				else{
					if(this.currentPage.path.equals(endpoint)) {
						if(page.offset == this.currentPage.items.size())
							this.currentPage.items.addAll(page.items);
					} else{
						this.loadBrowsePage(endpoint, 0, 30);
						return;
					}
				}
				
				// Chains requests until the total is reached or a batch comes back empty. With
				// total 70: the first 30 rows request offset 30, 60 rows request offset 60, and
				// after the last 10 the count is 70 and no request follows. The listener gets the
				// whole accumulated page each time.
				if(page.items.size() > 0 && this.currentPage.items.size() < this.currentPage.total)
					this.loadBrowsePage(endpoint, this.currentPage.items.size(), 30);
				if(this.listener != null)
					this.listener.onPageLoaded(page.path, this.currentPage);
			}
		}
	}
	
	/**
	 * Blocking. Finds a cover image for a row by following endpoints for up to five requests, with
	 * a 3 s connect timeout. Menu endpoints are first mapped to their new-releases list. If the
	 * first result has an image, that image is returned and also stored as coverUrl on the
	 * matching current-page row. If it has none, the loop follows that result's endpoint.
	 */
	public static String resolveImage(String endpoint) {
		BrowseItem foundItem = null;
		try {
			// The matching current-page row is looked up only to receive coverUrl. A missing page
			// is caught, and the lookup still runs without a row to update.
			for(BrowseItem i : QobuzService.getInstance().currentPage.items)
			{
				if(endpoint.equals(i.endpoint))
				{
					foundItem = i;
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			for(int i=0;i<5;i++) {
				// Trace for a genre row: "?genre_id=7" becomes
				// "album/getFeatured?genre_id=7&type=new-releases", and the first album's large
				// image is returned. For "favorite/getUserFavorites" the first request yields an
				// "Albums" row with no image, and the second round fetches "...?type=albums" and
				// returns its first album's image.
				if(endpoint.equals("album/getFeatured"))
					endpoint = String.format("%s?type=%s", "album/getFeatured", "new-releases");
				else if(endpoint.equals(String.format("%s/ALL", "album/getFeatured")))
					endpoint = String.format("%s?type=%s", "album/getFeatured", "new-releases");
				else if(endpoint.startsWith("?genre_id="))
					endpoint = String.format("%s%s&type=%s", "album/getFeatured", endpoint, "new-releases");

				String qobuzAppID = LuminController.getInstance().getQobuzAppId();
		        String authToken = LuminController.getInstance().getQobuzToken();

		    	// Missing credentials give null. An oversized reply gives an empty string instead.
		    	if(qobuzAppID == null || qobuzAppID.isEmpty() ||
		    			authToken == null || authToken.isEmpty())
		    		return null;

		    	String completeUrl = baseUrl + endpoint;
		    	if(TextUtils.indexOf(completeUrl, "?") == -1)
		    		completeUrl += "?";
		    	else
		    		completeUrl += "&";

		    	completeUrl += String.format("app_id=%s&user_auth_token=%s", qobuzAppID, authToken);

		    	int offset = 0;
		    	completeUrl += String.format("&offset=%d", offset);
		    	int limit = 1;
		    	completeUrl += String.format("&limit=%d", limit);

				URL url = new URL(completeUrl);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(3 * 1000);
				StringBuilder output = new StringBuilder();

				int MAX_PAGE_LENGTH = 1024 * 1024;
				final int BUFFER = 8192;
				InputStream responseStream = urlConnection.getInputStream();
				byte[] segment = new byte[BUFFER];
				int read = -1;
				int totalRead = 0;

				while((read = responseStream.read(segment)) != -1) {
					if(totalRead >= MAX_PAGE_LENGTH)
						return "";
					totalRead += read;
					output.append(new String(segment, 0, read));
				}

				String rawJson = output.toString();
				// A reply that does not parse makes page null, so the next access throws and the
				// catch below ends the search with null.
				ResultPage page = MainWindowController.mQobuzManager.parsePage(rawJson, endpoint);
				// only the first item is looked at; without an image its endpoint is followed
				if(!page.items.isEmpty()) {
					BrowseItem item = page.items.get(0);
					if(item.imageUrl == null || item.imageUrl.length() == 0) {
						endpoint = item.endpoint;
					} else {
						if(foundItem != null) {
							foundItem.coverUrl = item.imageUrl;
						}
						return item.imageUrl;
					}
				}
			}
		} catch(Exception e) {
			// a failed lookup yields no image
		}
		// Reached when five rounds pass without an image or the first result list comes back
		// empty, which leaves the endpoint unchanged for the remaining rounds.
		return null;
	}
}
