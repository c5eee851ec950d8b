/*
 * Stand-in for the Tidal web API (api.tidalhifi.com/v1 with sessionId, api.tidal.com/v1 with a
 * Bearer token): sessions, browse categories, albums, artists, playlists, mixes, search, the user's
 * favourites and own playlists with their writes, in the JSON shapes TidalService and TidalService2
 * read, computed from the Catalogue.
 */
package stubs.web;

import static stubs.web.Catalogue.*;
import static stubs.web.WebStandIn.json;
import static stubs.web.WebStandIn.obj;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.nativelib.Renderer;

final class TidalApi {
    /** Browse categories by path; each lists albums, playlists, tracks and artists. */
    static final Map<String, List<?>[]> categories = new LinkedHashMap<>();

    static {
        List<Playlist> editorial = filter(playlists, p -> p.owner == 0);
        List<Album> byDate = new ArrayList<>(albums);
        byDate.sort(Comparator.comparing((Album a) -> a.date).reversed());
        categories.put("featured/new", new List<?>[]{byDate, editorial, tracks, List.of()});
        categories.put("featured/recommended", new List<?>[]{filter(albums, a -> a.hires), editorial.subList(0, 2), List.of(), List.of()});
        categories.put("rising/new", new List<?>[]{filter(albums, a -> a.type.equals("EP")), List.of(), List.of(), artists});
        categories.put("moods/relax", new List<?>[]{List.of(), editorial.subList(1, 3), List.of(), List.of()});
        categories.put("moods/energy", new List<?>[]{List.of(), List.of(editorial.get(0), editorial.get(3)), List.of(), List.of()});
        for (int g = 0; g < GENRES.length; g++) {
            final int genre = g;
            categories.put("genres/" + GENRES[g].toLowerCase(), new List<?>[]{filter(albums, a -> a.artist.genre == genre), List.of(), inGenre(g), List.of()});
        }
        categories.put("master/recommended", new List<?>[]{filter(albums, a -> a.hires), List.of(), List.of(), List.of()});
    }

    static final String[] KINDS = {"albums", "playlists", "tracks", "artists"};

    static void handle(HttpExchange x, List<String> p, Map<String, String> q) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = q.containsKey("sessionId") ? q.get("sessionId") : auth != null ? auth.replaceFirst("^Bearer ", "")
                : p.size() == 2 && p.get(0).equals("sessions") ? p.get(1) : null;
        // Only the single token from Renderer.tidalToken passes, whether it comes as sessionId, as
        // a Bearer header or in a sessions path; the live service issues its own token for each
        // sign-in.
        if (!Renderer.tidalToken().equals(token)) {
            json(x, 401, obj("status", 401, "subStatus", 11002, "userMessage", "The token is not valid"));
            return;
        }
        String method = x.getRequestMethod(), path = String.join("/", p), first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        if (first.equals("sessions")) {
            // Every session gets the same TIDAL_USER id and the country code US; the live service
            // returns the signed-in account's own user id and country.
            json(x, 200, obj("sessionId", token, "userId", TIDAL_USER, "countryCode", "US"));
        } else if (first.equals("users")) {
            users(x, p, q, method);
        } else if (first.equals("playlists") && n > 1) {
            playlist(x, p, q, method);
        } else if (first.equals("albums") && n > 1) {
            Album album = find(albums, a -> String.valueOf(a.id).equals(p.get(1)));
            if (album == null) notFound(x);
            else json(x, 200, n == 2 ? item(album) : paged(album.tracks, q, TidalApi::item));
        } else if (first.equals("artists") && n > 2) {
            List<Album> own = filter(albums, a -> String.valueOf(a.artist.id).equals(p.get(1)));
            String filter = q.getOrDefault("filter", "ALBUMS");
            json(x, 200, p.get(2).equals("toptracks") ? paged(filter(tracks, t -> own.contains(t.album)), q, TidalApi::item)
                    : paged(filter(own, a -> filter.contains(a.type)), q, TidalApi::item));
        } else if (path.equals("mixes/daily/track")) {
            JSONArray mixes = new JSONArray();
            for (int g = 0; g < GENRES.length; g += 2) {
                String image = "https://resources.tidal.com/images/" + uuid(900 + g).replace('-', '/') + "/640x640.jpg";
                JSONObject size = obj("width", 640, "height", 640, "url", image);
                mixes.put(obj("id", "mix" + g, "title", "My Mix " + (g / 2 + 1), "artists", new JSONArray().put(obj("id", artists.get(g).id, "name", artists.get(g).name)),
                        "mixImages", obj("S", size, "M", size, "L", size)));
            }
            json(x, 200, mixes);
        } else if (first.equals("mixes") && n == 3) {
            int g = Integer.parseInt(p.get(1).substring(3));
            json(x, 200, paged(filter(tracks, t -> t.album.artist.genre / 2 == g / 2), q, t -> obj("item", item(t), "type", "track")));
        } else if (first.equals("search") && n == 2) {
            List<?> all = p.get(1).equals("artists") ? artists : p.get(1).equals("albums") ? albums : p.get(1).equals("tracks") ? tracks
                    : filter(playlists, pl -> pl.owner != QOBUZ_USER);
            json(x, 200, paged(search(all, q.get("query")), q, TidalApi::item));
        } else if (categories.containsKey(path)) {
            List<?>[] lists = categories.get(path);
            json(x, 200, obj("hasAlbums", !lists[0].isEmpty(), "hasPlaylists", !lists[1].isEmpty(), "hasTracks", !lists[2].isEmpty(), "hasArtists", !lists[3].isEmpty()));
        } else if (n > 1 && categories.containsKey(path.substring(0, path.lastIndexOf('/')))) {
            List<?>[] lists = categories.get(path.substring(0, path.lastIndexOf('/')));
            String kind = p.get(n - 1);
            List<Object> list = new ArrayList<>();
            for (int k = 0; k < KINDS.length; k++) if (kind.equals(KINDS[k])) list.addAll(lists[k]);
            // Tracks of a category without its own track list: those of its playlists and albums.
            if (kind.equals("tracks") && list.isEmpty()) {
                for (Object pl : lists[1]) list.addAll(((Playlist) pl).tracks);
                for (Object a : lists[0]) list.addAll(((Album) a).tracks);
            }
            json(x, 200, paged(list, q, TidalApi::item));
        } else if (n == 1 && categories.keySet().stream().anyMatch(c -> c.startsWith(path + "/"))) {
            JSONArray list = new JSONArray();
            for (String c : categories.keySet()) {
                if (c.startsWith(path + "/")) {
                    String name = c.substring(path.length() + 1);
                    list.put(obj("name", name.substring(0, 1).toUpperCase() + name.substring(1), "path", name, "image", uuid(800 + list.length())));
                }
            }
            json(x, 200, list);
        } else {
            notFound(x);
        }
    }

    /** users/<id>/favorites[/<kind>[/<id>]] and users/<id>/playlists. */
    static void users(HttpExchange x, List<String> p, Map<String, String> q, String method) throws Exception {
        int n = p.size();
        if (n < 3 || !p.get(1).equals(String.valueOf(TIDAL_USER))) {
            json(x, 403, obj("status", 403, "subStatus", 4005, "userMessage", "Not allowed for this user"));
        } else if (p.get(2).equals("playlists") && method.equals("POST")) {
            Playlist playlist = addPlaylist(q.getOrDefault("title", ""), TIDAL_USER, List.of());
            playlist.description = q.getOrDefault("description", "");
            json(x, 200, item(playlist));
        } else if (p.get(2).equals("playlists")) {
            json(x, 200, paged(ordered(filter(playlists, pl -> pl.owner == TIDAL_USER), q, pl -> ((Playlist) pl).updated), q, TidalApi::item));
        } else if (n == 3) {
            // All five update times are the shared clock's current value, so they match each other
            // and move only when the clock does; the live service reports when each favourites
            // list or playlist set last changed.
            String time = iso(clock);
            json(x, 200, obj("updatedFavoriteAlbums", time, "updatedFavoriteArtists", time, "updatedFavoritePlaylists", time,
                    "updatedFavoriteTracks", time, "updatedPlaylists", time));
        } else {
            Map<String, Long> favorites = favorites("tidal/" + p.get(3));
            if (method.equals("DELETE") && n == 5) {
                if (favorites.remove(p.get(4)) == null) notFound(x);
                else json(x, 200, "");
            } else if (method.equals("POST") && n == 4) {
                String id = q.getOrDefault("albumId", q.getOrDefault("artistId", q.getOrDefault("uuid", q.get("trackId"))));
                if (id == null || byIds(p.get(3), List.of(id)).isEmpty()) notFound(x);
                else {
                    favorites.put(id, clock += 60000);
                    json(x, 200, "");
                }
            } else if (n != 4) {
                notFound(x);
            } else {
                List<Object> items = byIds(p.get(3), favorites.keySet());
                json(x, 200, paged(ordered(items, q, o -> favorites.get(id(o))), q, o -> obj("created", iso(favorites.get(id(o))), "item", item(o))));
            }
        }
    }

    /** playlists/<uuid>[/tracks[/<indexes>]]: reads with an ETag, writes guarded by If-None-Match. */
    static void playlist(HttpExchange x, List<String> p, Map<String, String> q, String method) throws Exception {
        Playlist playlist = find(playlists, pl -> pl.uuid.equals(p.get(1)));
        String etag = playlist == null ? null : "\"" + playlist.version + "\"";
        if (playlist == null || playlist.owner == QOBUZ_USER) {
            notFound(x);
        } else if (method.equals("GET")) {
            x.getResponseHeaders().set("ETag", etag);
            json(x, 200, p.size() == 2 ? item(playlist) : paged(playlist.tracks, q, TidalApi::item));
        } else if (playlist.owner != TIDAL_USER) {
            json(x, 403, obj("status", 403, "subStatus", 4005, "userMessage", "Not the playlist's owner"));
        } else if (p.size() == 2 && method.equals("DELETE")) {
            playlists.remove(playlist);
            json(x, 200, "");
        } else if (p.size() == 2) {
            playlist.title = q.getOrDefault("title", playlist.title);
            playlist.description = q.getOrDefault("description", playlist.description);
            changed(x, playlist);
        } else if (!etag.equals(x.getRequestHeaders().getFirst("If-None-Match"))) {
            json(x, 412, obj("status", 412, "subStatus", 6002, "userMessage", "The playlist has changed"));
        } else if (method.equals("POST")) {
            List<Track> added = Catalogue.tracks(q.getOrDefault("trackIds", q.getOrDefault("itemIds", "")));
            int to = Integer.parseInt(q.getOrDefault("toIndex", String.valueOf(playlist.tracks.size())));
            playlist.tracks.addAll(Math.min(to, playlist.tracks.size()), added);
            changed(x, playlist);
        } else if (method.equals("DELETE") && p.size() == 4) {
            List<Track> removed = new ArrayList<>();
            for (String index : p.get(3).split(",")) removed.add(playlist.tracks.get(Integer.parseInt(index)));
            for (Track track : removed) playlist.tracks.remove(track);
            changed(x, playlist);
        } else {
            notFound(x);
        }
    }

    static void changed(HttpExchange x, Playlist playlist) throws Exception {
        playlist.version++;
        playlist.updated = clock += 60000;
        x.getResponseHeaders().set("ETag", "\"" + playlist.version + "\"");
        json(x, 200, item(playlist));
    }

    static void notFound(HttpExchange x) throws Exception {
        json(x, 404, obj("status", 404, "subStatus", 2001, "userMessage", "The resource could not be found"));
    }

    /** order (DATE, NAME, ARTIST, RELEASE_DATE, ALBUM, LENGTH) and orderDirection of a request. */
    static List<Object> ordered(List<?> list, Map<String, String> q, Function<Object, Long> date) {
        Comparator<Object> order;
        switch (q.getOrDefault("order", "DATE")) {
            case "NAME": order = Comparator.comparing(Catalogue::name); break;
            case "ARTIST": order = Comparator.comparing(o -> artist(o).name); break;
            case "RELEASE_DATE": order = Comparator.comparing(o -> ((Album) o).date); break;
            case "ALBUM": order = Comparator.comparing(o -> ((Track) o).album.title); break;
            case "LENGTH": order = Comparator.comparing(o -> ((Track) o).duration); break;
            default: order = Comparator.comparing(date);
        }
        List<Object> sorted = new ArrayList<>(list);
        sorted.sort("DESC".equals(q.get("orderDirection")) ? order.reversed() : order);
        return sorted;
    }

    static JSONObject paged(List<?> list, Map<String, String> q, Function<Object, Object> json) throws Exception {
        JSONArray items = new JSONArray();
        for (Object o : page(list, q, 10)) items.put(json.apply(o));
        return obj("limit", Integer.parseInt(q.getOrDefault("limit", "10")), "offset", Integer.parseInt(q.getOrDefault("offset", "0")),
                "totalNumberOfItems", list.size(), "items", items);
    }

    static String iso(long time) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date(time));
    }

    static JSONObject item(Object o) {
        if (o instanceof Artist) {
            Artist a = (Artist) o;
            return obj("id", a.id, "name", a.name, "picture", uuid(a.id), "type", "MAIN");
        } else if (o instanceof Album) {
            Album a = (Album) o;
            return obj("id", a.id, "title", a.title, "cover", uuid(a.id), "type", a.type, "releaseDate", a.date, "numberOfTracks", a.tracks.size(),
                    "audioQuality", a.hires ? "HI_RES" : "LOSSLESS", "artist", obj("id", a.artist.id, "name", a.artist.name, "type", "MAIN"));
        } else if (o instanceof Track) {
            Track t = (Track) o;
            // Every track claims allowStreaming true and a stream start date equal to its album's
            // release date; the live service sets these per track from its streaming rights.
            return obj("id", t.id, "title", t.title, "duration", t.duration, "trackNumber", t.number, "allowStreaming", true,
                    "streamStartDate", t.album.date + "T00:00:00.000+0000", "audioQuality", t.album.hires ? "HI_RES" : "LOSSLESS",
                    "artist", obj("id", t.album.artist.id, "name", t.album.artist.name, "type", "MAIN"),
                    "album", obj("id", t.album.id, "title", t.album.title, "cover", uuid(t.album.id)));
        }
        Playlist p = (Playlist) o;
        return obj("uuid", p.uuid, "title", p.title, "description", p.description, "image", p.uuid, "numberOfTracks", p.tracks.size(),
                "creator", obj("id", p.owner), "type", p.owner == 0 ? "EDITORIAL" : "USER", "lastUpdated", iso(p.updated));
    }
}
