/*
 * Stand-in for the Qobuz web API (www.qobuz.com/api.json/0.2 with app_id and user_auth_token):
 * user, genres, featured albums and playlists, the user's playlists with create and update,
 * favourites with create and delete, purchases, album and artist pages and search, in the JSON
 * shapes QobuzService reads, computed from the Catalogue.
 */
package stubs.web;

import static stubs.web.Catalogue.*;
import static stubs.web.WebStandIn.json;
import static stubs.web.WebStandIn.obj;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.nativelib.Renderer;

/**
 * Answers one Qobuz-style request. It first checks app_id and then user_auth_token against the
 * values Renderer holds, answering 400 or 401 JSON errors when they differ, and only then
 * dispatches on the endpoint path. Reads and writes go straight to Catalogue's shared lists and
 * favourites: Tidal users' playlists are left out of lookup and search, and only the Qobuz user's
 * own playlists can be updated. Lists are wrapped by paged into offset, limit, total and items,
 * with a default limit of 50, and item turns catalogue objects into JSON. Unknown endpoints, and
 * playlist, album or artist ids that are not found, get a 404 error body.
 */
final class QobuzApi {
    static void handle(HttpExchange x, String endpoint, Map<String, String> q) throws Exception {
        if (!Renderer.qobuzAppId().equals(q.get("app_id"))) {
            json(x, 400, obj("status", "error", "code", 400, "message", "Invalid or missing app_id parameter"));
            return;
        }
        if (!Renderer.qobuzToken().equals(q.get("user_auth_token"))) {
            json(x, 401, obj("status", "error", "code", 401, "message", "User authentication is required."));
            return;
        }
        String kind = endpoint.split("/")[0] + "s", genre = q.getOrDefault("genre_id", q.get("genre_ids"));
        Playlist playlist = find(playlists, p -> String.valueOf(p.id).equals(q.get("playlist_id")) && p.owner != TIDAL_USER);
        switch (endpoint) {
            case "user/update":
                json(x, 200, obj("user", obj("id", QOBUZ_USER, "login", "listener", "display_name", "Listener")));
                break;
            case "genre/list":
                List<JSONObject> genres = new ArrayList<>();
                for (int g = 0; g < GENRES.length; g++) genres.add(obj("id", g + 1, "name", GENRES[g], "slug", GENRES[g].toLowerCase()));
                json(x, 200, obj("genres", paged(genres, q)));
                break;
            case "album/getFeatured": {
                List<Album> list = filter(albums, a -> genre == null || a.artist.genre + 1 == Integer.parseInt(genre));
                if ("new-releases".equals(q.get("type"))) list.sort(Comparator.comparing((Album a) -> a.date).reversed());
                if ("editor-picks".equals(q.get("type"))) list = filter(list, a -> a.hires);
                json(x, 200, obj("albums", paged(list, q)));
                break;
            }
            case "playlist/getFeatured":
                json(x, 200, obj("playlists", paged(filter(playlists, p -> p.owner == 0
                        && (genre == null || p.tracks.stream().anyMatch(t -> t.album.artist.genre + 1 == Integer.parseInt(genre)))), q)));
                break;
            case "playlist/getUserPlaylists":
                json(x, 200, obj("user", obj("id", QOBUZ_USER, "login", "listener"), "playlists", paged(filter(playlists, p -> p.owner == QOBUZ_USER), q)));
                break;
            case "playlist/get":
                if (playlist == null) notFound(x);
                else json(x, 200, item(playlist).put("tracks", paged(playlist.tracks, q)));
                break;
            case "playlist/create":
                playlist = addPlaylist(q.getOrDefault("name", ""), QOBUZ_USER, Catalogue.tracks(q.getOrDefault("track_ids", "")));
                playlist.description = q.getOrDefault("description", "");
                json(x, 200, item(playlist));
                break;
            case "playlist/update":
                if (playlist == null || playlist.owner != QOBUZ_USER) {
                    notFound(x);
                    break;
                }
                playlist.title = q.getOrDefault("name", playlist.title);
                playlist.description = q.getOrDefault("description", playlist.description);
                if (q.containsKey("track_ids")) playlist.tracks = Catalogue.tracks(q.get("track_ids"));
                playlist.updated = clock += 60000;
                json(x, 200, item(playlist));
                break;
            case "favorite/getUserFavorites":
            case "purchase/getUserPurchases": {
                String prefix = kind.equals("favorites") ? "qobuz/" : "qobuz/purchases/";
                JSONObject reply = new JSONObject();
                for (String type : kind.equals("favorites") ? new String[]{"albums", "artists", "tracks"} : new String[]{"albums", "tracks"}) {
                    if (!q.containsKey("type") || type.equals(q.get("type"))) reply.put(type, paged(byIds(type, favorites(prefix + type).keySet()), q));
                }
                json(x, 200, reply);
                break;
            }
            case "favorite/create":
            case "favorite/delete":
                for (String type : new String[]{"albums", "artists", "tracks"}) {
                    String ids = q.get(type.substring(0, type.length() - 1) + "_ids");
                    for (Object item : ids == null ? List.of() : byIds(type, Arrays.asList(ids.split(",")))) {
                        if (endpoint.endsWith("create")) favorites("qobuz/" + type).put(id(item), clock += 60000);
                        else favorites("qobuz/" + type).remove(id(item));
                    }
                }
                json(x, 200, obj("status", "success"));
                break;
            case "album/get": {
                Album album = find(albums, a -> String.valueOf(a.id).equals(q.get("album_id")));
                if (album == null) notFound(x);
                else json(x, 200, item(album).put("tracks", paged(album.tracks, q)));
                break;
            }
            case "artist/get": {
                Artist artist = find(artists, a -> String.valueOf(a.id).equals(q.get("artist_id")));
                if (artist == null) notFound(x);
                else json(x, 200, item(artist).put("albums", paged(filter(albums, a -> a.artist == artist), q)));
                break;
            }
            case "album/search":
            case "artist/search":
            case "playlist/search":
            case "track/search":
                List<?> all = kind.equals("albums") ? albums : kind.equals("artists") ? artists : kind.equals("tracks") ? tracks
                        : filter(playlists, p -> p.owner != TIDAL_USER);
                json(x, 200, obj("query", q.get("query"), kind, paged(search(all, q.get("query")), q)));
                break;
            default:
                notFound(x);
        }
    }

    static void notFound(HttpExchange x) throws Exception {
        json(x, 404, obj("status", "error", "code", 404, "message", "No result matching given argument"));
    }

    static JSONObject paged(List<?> list, Map<String, String> q) {
        JSONArray items = new JSONArray();
        for (Object o : page(list, q, 50)) items.put(o instanceof JSONObject ? o : item(o));
        return obj("offset", Integer.parseInt(q.getOrDefault("offset", "0")), "limit", Integer.parseInt(q.getOrDefault("limit", "50")),
                "total", list.size(), "items", items);
    }

    static JSONObject item(Object o) {
        if (o instanceof Artist) {
            Artist a = (Artist) o;
            String image = image("artist", a.id);
            return obj("id", a.id, "name", a.name, "picture", image, "image", obj("small", image, "medium", image, "large", image),
                    "albums_count", filter(albums, al -> al.artist == a).size());
        } else if (o instanceof Album) {
            Album a = (Album) o;
            String image = image("album", a.id);
            return obj("id", String.valueOf(a.id), "title", a.title, "artist", obj("id", a.artist.id, "name", a.artist.name),
                    "image", obj("small", image, "thumbnail", image, "large", image), "hires", a.hires,
                    "genre", obj("id", a.artist.genre + 1, "name", GENRES[a.artist.genre]),
                    "released_at", LocalDate.parse(a.date).toEpochDay() * 86400, "tracks_count", a.tracks.size());
        } else if (o instanceof Track) {
            Track t = (Track) o;
            return obj("id", t.id, "title", t.title, "track_number", t.number, "duration", t.duration, "streamable", true,
                    "hires", t.album.hires, "performer", obj("id", t.album.artist.id, "name", t.album.artist.name), "album", item(t.album));
        }
        Playlist p = (Playlist) o;
        return obj("id", p.id, "name", p.title, "description", p.description, "owner", obj("id", p.owner, "name", p.owner == 0 ? "Editors" : "listener"),
                "tracks_count", p.tracks.size(), "images300", new JSONArray().put(image("playlist", p.id)), "is_public", true);
    }
}
