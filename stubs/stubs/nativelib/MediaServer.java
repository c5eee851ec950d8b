/*
 * Stand-in for the native platinum-jni library and the devices behind it: this file is the media
 * server (a UPnP content directory on 127.0.0.1) with its small music library. Its device URL,
 * album art and track URLs point at the web stand-in's loopback port (system property
 * stub.http.port), which serves the art and answers the library rescan.
 */
package stubs.nativelib;

import android.os.Handler;
import android.os.Looper;

import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaServer {
    public static final String UDN = "uuid:4c6f6f70-6261-636b-0000-00000000a001";
    /** The content directory root of the album containers, as _findRootByServerMatching answers. */
    public static final String ALBUM_ROOT = "0$albums";
    public static final DeviceData DEVICE = new DeviceData("Loopback Library", null, UDN, "MinimServer", null, "Loopback Audio Works");

    /** Album title, album artist, genre, date, last modified. */
    static final String[][] ALBUMS = {
            {"Harbor Lights", "The Quiet Harbors", "Folk", "2016-01-01", "2024-03-02"},
            {"Salt and Cedar", "The Quiet Harbors", "Folk", "2019-05-17", "2024-03-02"},
            {"Night Transit", "Marco Velli Trio", "Jazz", "2012-01-01", "2023-11-20"},
            {"Preludes for Small Rooms", "Ada Linden", "Classical", "2021-09-03", "2025-01-08"},
    };
    /** Per album: track title, artists and composers ('|' between several), seconds. */
    static final String[][][] TRACKS = {
            {{"Low Tide", "The Quiet Harbors", "Nell Brody", "201"},
                    {"Lantern Road", "The Quiet Harbors", "Tom Ashe", "187"},
                    {"Gulls at Dawn", "The Quiet Harbors", "Nell Brody|Tom Ashe", "243"}},
            {{"Cedar Smoke", "The Quiet Harbors", "Nell Brody", "215"},
                    {"Saltwater Hymn", "The Quiet Harbors|Ada Linden", "Tom Ashe", "198"},
                    {"Ferry Bell", "The Quiet Harbors", "Nell Brody", "176"}},
            {{"Last Tram", "Marco Velli Trio", "Marco Velli", "312"},
                    {"Blue Platform", "Marco Velli Trio", "Marco Velli", "268"},
                    {"Signal Lamps", "Marco Velli Trio", "Iris Okafor", "295"}},
            {{"Prelude in C", "Ada Linden", "Johann Sebastian Bach", "142"},
                    {"Window Seat", "Ada Linden", "Ada Linden", "176"},
                    {"Prelude in E Minor", "Ada Linden", "Frederic Chopin", "128"}},
    };

    /** One content directory object; album and track are indexes into the tables, or -1. */
    static final class Obj {
        final String id, parent, title, cls;
        final int album, track;
        final List<Obj> children = new ArrayList<>();

        Obj(String id, String parent, String title, String cls, int album, int track) {
            this.id = id;
            this.parent = parent;
            this.title = title;
            this.cls = cls;
            this.album = album;
            this.track = track;
            OBJECTS.put(id, this);
            if (OBJECTS.containsKey(parent)) OBJECTS.get(parent).children.add(this);
        }
    }

    static final Map<String, Obj> OBJECTS = new LinkedHashMap<>();

    static {
        new Obj("0", "-1", "Music", "object.container", -1, -1);
        new Obj(ALBUM_ROOT, "0", "Albums", "object.container", -1, -1);
        Obj artists = new Obj("0$artists", "0", "Artists", "object.container", -1, -1);
        Obj genres = new Obj("0$genres", "0", "Genres", "object.container", -1, -1);
        Map<String, Obj> byName = new LinkedHashMap<>();
        for (int a = 0; a < ALBUMS.length; a++) {
            Obj album = new Obj(ALBUM_ROOT + "$" + (a + 1), ALBUM_ROOT, ALBUMS[a][0], MediaObject.CLASS_AUDIO_ALBUM, a, -1);
            for (int t = 0; t < TRACKS[a].length; t++) {
                new Obj(album.id + "$" + (t + 1), album.id, TRACKS[a][t][0], MediaObject.CLASS_AUDIO_TRACK, a, t);
            }
            for (Obj group : new Obj[]{artists, genres}) {
                boolean isArtist = group == artists;
                String name = ALBUMS[a][isArtist ? 1 : 2];
                if (!byName.containsKey(group.id + name)) {
                    byName.put(group.id + name, new Obj(group.id + "$" + (group.children.size() + 1), group.id, name,
                            isArtist ? MediaObject.CLASS_ARTIST : MediaObject.CLASS_MUSICGENRE, -1, -1));
                }
                byName.get(group.id + name).children.add(album);
            }
        }
    }

    public static String base() {
        return "http://127.0.0.1:" + System.getProperty("stub.http.port", "18080");
    }

    /** The server as discovery reports it; the URLs follow the web stand-in's current port. */
    public static DeviceData device() {
        DEVICE.setDeviceURL(base() + "/server/description.xml");
        DEVICE.setIconUrl(base() + "/server/icon.png");
        return DEVICE;
    }

    static String artUrl(int album) {
        return base() + "/art/" + (album + 1) + ".jpg";
    }

    static String trackUrl(int album, int track) {
        return base() + "/music/" + (album + 1) + "-" + (track + 1) + ".flac";
    }

    static String[] artists(Obj o) {
        if (o.track >= 0) return TRACKS[o.album][o.track][1].split("\\|");
        return o.album >= 0 ? new String[]{ALBUMS[o.album][1]} : new String[0];
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void tag(StringBuilder sb, String name, String attrs, String value) {
        sb.append('<').append(name).append(attrs).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    public static String didlLite(String element) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + element + "</DIDL-Lite>";
    }

    static String didl(Obj o) {
        boolean item = o.track >= 0;
        StringBuilder sb = new StringBuilder(item ? "<item" : "<container");
        sb.append(" id=\"").append(esc(o.id)).append("\" parentID=\"").append(esc(o.parent)).append("\" restricted=\"1\"");
        if (!item) sb.append(" childCount=\"").append(o.children.size()).append('"');
        sb.append('>');
        tag(sb, "dc:title", "", o.title);
        if (o.album >= 0) {
            String[] a = ALBUMS[o.album];
            tag(sb, "upnp:album", "", a[0]);
            for (String artist : artists(o)) tag(sb, "upnp:artist", "", artist);
            tag(sb, "upnp:artist", " role=\"AlbumArtist\"", a[1]);
            tag(sb, "upnp:genre", "", a[2]);
            tag(sb, "dc:date", "", a[3]);
            tag(sb, "upnp:albumArtURI", "", artUrl(o.album));
        }
        if (item) {
            String[] t = TRACKS[o.album][o.track];
            for (String composer : t[2].split("\\|")) tag(sb, "upnp:author", " role=\"Composer\"", composer);
            tag(sb, "upnp:originalTrackNumber", "", String.valueOf(o.track + 1));
            int s = Integer.parseInt(t[3]);
            tag(sb, "res", String.format(" duration=\"%d:%02d:%02d.000\" protocolInfo=\"http-get:*:audio/x-flac:*\"", s / 3600, s / 60 % 60, s % 60),
                    trackUrl(o.album, o.track));
        }
        tag(sb, "upnp:class", "", o.cls);
        sb.append(item ? "</item>" : "</container>");
        return didlLite(sb.toString());
    }

    static MediaObject[] page(List<Obj> objs, int offset, int count) {
        int end = count <= 0 ? objs.size() : Math.min(objs.size(), offset + count);
        if (offset < 0 || offset >= end) return null;
        MediaObject[] result = new MediaObject[end - offset];
        for (int i = offset; i < end; i++) result[i - offset] = ShadowMediaObject.parse(didl(objs.get(i)));
        return result;
    }

    static List<Obj> children(String objectId) {
        Obj o = OBJECTS.get(objectId);
        return o == null ? new ArrayList<Obj>() : o.children;
    }

    /** Off the main thread, answers as a network server does: after the main thread's current work. */
    static void answerLater() {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static MediaObject[] browse(String objectId, int offset, int count) {
        answerLater();
        return page(children(objectId), offset, count);
    }

    /** Descendants of the container that meet a UPnP search criteria, each once. */
    static List<Obj> search(String containerId, String criteria) {
        Set<Obj> found = new LinkedHashSet<>();
        List<Obj> todo = new ArrayList<>(children(containerId));
        for (int i = 0; i < todo.size(); i++) {
            Obj o = todo.get(i);
            if (found.contains(o)) continue;
            if (criteria == null || criteria.trim().equals("*") || new Criteria(criteria).matches(o)) found.add(o);
            todo.addAll(o.children);
        }
        return new ArrayList<>(found);
    }

    public static MediaObject[] search(String containerId, String criteria, int offset, int count) {
        answerLater();
        return page(search(containerId, criteria), offset, count);
    }

    /** Evaluates criteria like ((upnp:class derivedfrom "x") and (dc:title contains "y" or ...)). */
    static final class Criteria {
        final List<String> tokens = new ArrayList<>();
        int pos;
        Obj obj;

        Criteria(String text) {
            Matcher m = Pattern.compile("\\(|\\)|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()\"]+").matcher(text);
            while (m.find()) tokens.add(m.group());
        }

        boolean matches(Obj o) {
            obj = o;
            pos = 0;
            return or();
        }

        boolean or() {
            boolean v = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                v = and() | v;
            }
            return v;
        }

        boolean and() {
            boolean v = factor();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                v = factor() & v;
            }
            return v;
        }

        boolean factor() {
            String prop = tokens.get(pos++);
            if (prop.equals("(")) {
                boolean v = or();
                pos++;
                return v;
            }
            String op = tokens.get(pos++).toLowerCase();
            String value = tokens.get(pos++).replaceAll("^\"|\"$", "").replace("\\\"", "\"").toLowerCase();
            List<String> values = new ArrayList<>();
            if (prop.equals("upnp:class")) values.add(obj.cls);
            else if (prop.equals("dc:title")) values.add(obj.title);
            else if (prop.equals("upnp:album") && obj.album >= 0) values.add(ALBUMS[obj.album][0]);
            else if (prop.equals("upnp:artist") || prop.equals("dc:creator")) {
                for (String a : artists(obj)) values.add(a);
                if (obj.cls.equals(MediaObject.CLASS_ARTIST)) values.add(obj.title);
            } else if (prop.equals("upnp:genre")) {
                if (obj.album >= 0) values.add(ALBUMS[obj.album][2]);
                if (obj.cls.equals(MediaObject.CLASS_MUSICGENRE)) values.add(obj.title);
            }
            for (String v : values) {
                v = v.toLowerCase();
                // Here exists ignores its true or false value, so exists false still matches every
                // object that has the property. In the UPnP ContentDirectory search grammar, false
                // asks for objects without the property. Here derivedfrom is a plain prefix test
                // rather than a match on whole class segments. Other operators of that grammar,
                // such as != or doesNotContain, match nothing here.
                if (op.equals("=") ? v.equals(value) : op.equals("contains") ? v.contains(value)
                        : op.equals("derivedfrom") ? v.startsWith(value) : op.equals("exists")) {
                    return true;
                }
            }
            return false;
        }
    }
}
