/*
 * Stand-in for the catalogues of the Tidal and Qobuz web services: a small music catalogue in
 * memory (artists, albums, tracks, editorial and user playlists, genres) with each service user's
 * favourites and own playlists, which the two API stand-ins answer from and write to.
 */
package stubs.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Builds a fixed catalogue once, in its static initializer: 5 artists, 16 albums and 79 tracks
 * with sequential ids from 100, 1000 and 10000, four editorial playlists (owner 0), one playlist
 * of each service user, and seeded favourites and purchases. The lists, the favourites map and the
 * clock are shared mutable static state, so a playlist or favourite written while answering one
 * request is seen by later requests of either service. Each added playlist and each seeded
 * favourite advances the clock by one minute. The helpers look items up by id, match a search
 * query as a substring of an item's name together with its artist's name, and cut a page from a
 * request's offset and limit.
 */
public final class Catalogue {
    static final int TIDAL_USER = 1001, QOBUZ_USER = 2002;
    static final String[] GENRES = {"Pop", "Rock", "Jazz", "Classical"};

    static final class Artist {
        int id, genre;
        String name;
    }

    static final class Album {
        int id;
        String title, type, date;
        Artist artist;
        boolean hires;
        final List<Track> tracks = new ArrayList<>();
    }

    static final class Track {
        int id, number, duration;
        String title;
        Album album;
    }

    public static final class Playlist {
        public String uuid, title, description = "";
        int id, owner, version;
        long updated;
        public List<Track> tracks;
    }

    static final List<Artist> artists = new ArrayList<>();
    static final List<Album> albums = new ArrayList<>();
    public static final List<Track> tracks = new ArrayList<>();
    public static final List<Playlist> playlists = new ArrayList<>();
    /** Per service and kind, e.g. "tidal/albums" or "qobuz/tracks": item id to the time it was added. */
    static final Map<String, Map<String, Long>> favorites = new HashMap<>();
    static long clock = 1700000000000L;
    static int playlistCount;

    static {
        String[] names = {"Northern Static", "Juno Park", "Okon Ensemble", "Mira Castell", "The Paper Moons"};
        int[] genres = {1, 0, 2, 3, 0};
        String[] titles = {"First Light", "Open Water", "Tin Roof", "Collected", "Small Hours", "Glass Coast",
                "Two Rivers", "Late Set", "Brass and Smoke", "Side Street", "Nocturnes", "Etudes in Blue", "Three Movements",
                "Paper Planes", "Orbit", "Postcards"};
        String[] adjectives = {"Silver", "Quiet", "Electric", "Hollow", "Golden", "Distant", "Velvet", "Wild", "Northern", "Midnight", "Amber"};
        String[] nouns = {"River", "Lights", "Signal", "Garden", "Echo", "Harbor", "Static", "Letters", "Engine", "Season", "Window", "Orbit", "Tide"};
        for (int a = 0; a < names.length; a++) {
            Artist artist = new Artist();
            artist.id = 100 + a;
            artist.name = names[a];
            artist.genre = genres[a];
            artists.add(artist);
            for (String type : a == 0 ? new String[]{"ALBUM", "ALBUM", "EP", "COMPILATION"} : new String[]{"ALBUM", "ALBUM", "EP"}) {
                Album album = new Album();
                int n = albums.size();
                album.id = 1000 + n;
                album.title = titles[n];
                album.type = type;
                album.date = String.format("%d-%02d-15", 2012 + n % 12, 1 + n % 12);
                album.artist = artist;
                album.hires = n % 2 == 0;
                albums.add(album);
                for (int t = 0; t < (type.equals("EP") ? 3 : type.equals("COMPILATION") ? 4 : 6); t++) {
                    Track track = new Track();
                    int i = tracks.size();
                    track.id = 10000 + i;
                    track.title = adjectives[i % adjectives.length] + " " + nouns[i % nouns.length];
                    track.number = t + 1;
                    track.duration = 150 + i * 37 % 200;
                    track.album = album;
                    album.tracks.add(track);
                    tracks.add(track);
                }
            }
        }
        addPlaylist("Fresh Picks", 0, albums.stream().map(al -> al.tracks.get(0)).collect(Collectors.toList()));
        addPlaylist("Late Night Jazz", 0, inGenre(2));
        addPlaylist("Quiet Hours", 0, inGenre(3));
        addPlaylist("Everything", 0, tracks);
        addPlaylist("Road Trip", TIDAL_USER, tracks.subList(0, 5));
        addPlaylist("Weekend", QOBUZ_USER, tracks.subList(10, 15));
        for (Object[] favorite : new Object[][]{{"tidal/albums", 1000, 1003}, {"tidal/artists", 101}, {"tidal/tracks", 10000, 10007, 10020},
                {"tidal/playlists", playlists.get(0).uuid}, {"qobuz/albums", 1001}, {"qobuz/artists", 102}, {"qobuz/tracks", 10003, 10009},
                {"qobuz/purchases/albums", 1002, 1005}, {"qobuz/purchases/tracks", 10030, 10031}}) {
            for (int i = 1; i < favorite.length; i++) favorites((String) favorite[0]).put(String.valueOf(favorite[i]), clock += 60000);
        }
    }

    public static Map<String, Long> favorites(String kind) {
        return favorites.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    static Playlist addPlaylist(String title, int owner, List<Track> list) {
        Playlist playlist = new Playlist();
        int n = playlistCount++;
        playlist.uuid = String.format("5eed%04x-0000-4000-8000-%012x", n, n);
        playlist.id = 5000 + n;
        playlist.title = title;
        playlist.owner = owner;
        playlist.tracks = new ArrayList<>(list);
        playlist.updated = clock += 60000;
        playlists.add(playlist);
        return playlist;
    }

    static List<Track> inGenre(int genre) {
        return filter(tracks, t -> t.album.artist.genre == genre);
    }

    static <T> List<T> filter(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).collect(Collectors.toList());
    }

    static <T> T find(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    /** Tracks, albums, artists or playlists by the ids kept in favourites or sent by the app. */
    static List<Object> byIds(String kind, Iterable<String> ids) {
        List<Object> found = new ArrayList<>();
        for (String id : ids) {
            Object item = kind.endsWith("tracks") ? find(tracks, t -> String.valueOf(t.id).equals(id))
                    : kind.endsWith("albums") ? find(albums, a -> String.valueOf(a.id).equals(id))
                    : kind.endsWith("artists") ? find(artists, a -> String.valueOf(a.id).equals(id))
                    : find(playlists, p -> p.uuid.equals(id) || String.valueOf(p.id).equals(id));
            if (item != null) found.add(item);
        }
        return found;
    }

    static List<Track> tracks(String ids) {
        List<Track> found = new ArrayList<>();
        for (Object track : byIds("tracks", Arrays.asList(ids.split(",")))) found.add((Track) track);
        return found;
    }

    static String id(Object item) {
        return item instanceof Playlist ? ((Playlist) item).uuid : String.valueOf(item instanceof Artist ? ((Artist) item).id
                : item instanceof Album ? ((Album) item).id : ((Track) item).id);
    }

    static String name(Object item) {
        return item instanceof Artist ? ((Artist) item).name : item instanceof Album ? ((Album) item).title
                : item instanceof Track ? ((Track) item).title : ((Playlist) item).title;
    }

    static Artist artist(Object item) {
        return item instanceof Artist ? (Artist) item : item instanceof Album ? ((Album) item).artist
                : item instanceof Track ? ((Track) item).album.artist : null;
    }

    /** Search: the query (lower case, a trailing '*' dropped) as a substring of the name or the artist's name. */
    static <T> List<T> search(List<T> list, String query) {
        String match = query == null ? "" : query.toLowerCase().replace("*", "");
        return filter(list, item -> (name(item) + " " + (artist(item) == null ? "" : artist(item).name)).toLowerCase().contains(match));
    }

    /** The offset and limit of a request applied to a list. */
    static <T> List<T> page(List<T> list, Map<String, String> params, int limit) {
        int offset = Math.min(list.size(), Integer.parseInt(params.getOrDefault("offset", "0")));
        limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(limit)));
        return list.subList(offset, Math.min(list.size(), offset + limit));
    }

    /** The segments of a path, empty ones dropped. */
    static List<String> split(String path) {
        return filter(Arrays.asList(path.split("/")), s -> !s.isEmpty());
    }

    static String image(String kind, int id) {
        return WebStandIn.base() + "/images/" + kind + "/" + id + ".jpg";
    }

    static String uuid(int id) {
        return String.format("%08x-0000-4000-8000-%012x", id, id);
    }
}
