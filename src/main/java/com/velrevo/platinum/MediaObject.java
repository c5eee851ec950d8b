/*
 * Represents one media item or container described in DIDL form, either returned by a native
 * parser or built through the constructors. Every constructor passes the four multi-valued arrays
 * through their setters, so a non-empty array passed in is stored without nulls or repeats.
 * ObjType holds a class string such as the CLASS_ constants, and IsContainer tests it by
 * substring.
 */
package com.velrevo.platinum;

import java.util.LinkedHashSet;

public class MediaObject {
    /**
     * Class strings in the dotted UPnP object-class form; a more specific class extends a shorter
     * prefix, and IsContainer relies on that.
     */
    public static final String CLASS_ARTIST = "object.container.person.musicArtist";
    public static final String CLASS_AUDIO_ALBUM = "object.container.album.musicAlbum";
    public static final String CLASS_AUDIO_ALBUM_O = "object.container.album";
    public static final String CLASS_AUDIO_ITEM = "object.item.audioItem";
    public static final String CLASS_AUDIO_TRACK = "object.item.audioItem.musicTrack";
    public static final String CLASS_CONTAINER = "object.container";
    public static final String CLASS_GENRE = "object.container.genre";
    public static final String CLASS_MUSICGENRE = "object.container.genre.musicGenre";
    public static final String CLASS_PERSON = "object.container.person";
    /**
     * Multi-valued tags are kept as arrays; set through the setters they carry no null or repeated
     * entries, but writing these public fields directly bypasses that filtering.
     */
    public String[] AlbumArtist;
    public String[] Artist;
    public String[] Composer;
    public int Duration;
    public String[] Genre;
    public String Title;
    public String ObjectId;
    public String ParentId;
    public String Album;
    public int Track;
    public String Date;
    public String AlbumArt;
    public String RadioNPAlbumArt;
    public String DIDL;
    /**
     * Object class string compared against the CLASS_ constants; IsContainer dereferences it, so
     * it has to be set before that call.
     */
    public String ObjType;
    public String ItemUri;
    public String Resolution;

    /**
     * Implemented in native code; this class loads no library itself, so a library providing it
     * must already be loaded or the call throws UnsatisfiedLinkError.
     */
    public static native MediaObject _getMediaItemFromDIDL(String str);

    /**
     * Parses one DIDL string into a MediaObject through the native method; the result is returned
     * exactly as native code produced it.
     */
    public static MediaObject getMediaObjectFromDIDL(String DIDL) {
        return _getMediaItemFromDIDL(DIDL);
    }

    public MediaObject() {
    }

    /**
     * Track comes before Duration and both are int, so swapping them still compiles. This form
     * sets ItemUri but leaves RadioNPAlbumArt and Resolution null.
     */
    public MediaObject(String ObjectId, String ParentId, String Title, String Album, String[] AlbumArtist, String[] Artist, String[] Composer, String[] Genre, int Track, int Duration, String Date, String AlbumArt, String DIDL, String ObjType, String ItemUri) {
        this.ObjectId = ObjectId;
        this.ParentId = ParentId;
        this.Title = Title;
        this.Album = Album;
        setAlbumArtist(AlbumArtist);
        setArtist(Artist);
        setComposer(Composer);
        setGenre(Genre);
        this.Track = Track;
        this.Duration = Duration;
        this.Date = Date;
        this.AlbumArt = AlbumArt;
        this.DIDL = DIDL;
        this.ObjType = ObjType;
        this.ItemUri = ItemUri;
    }

    /**
     * The fullest form: it adds RadioNPAlbumArt between AlbumArt and DIDL, and Resolution at the
     * end.
     */
    public MediaObject(String ObjectId, String ParentId, String Title, String Album, String[] AlbumArtist, String[] Artist, String[] Composer, String[] Genre, int Track, int Duration, String Date, String AlbumArt, String RadioNPAlbumArt, String DIDL, String ObjType, String ItemUri, String Resolution) {
        this.ObjectId = ObjectId;
        this.ParentId = ParentId;
        this.Title = Title;
        this.Album = Album;
        setAlbumArtist(AlbumArtist);
        setArtist(Artist);
        setComposer(Composer);
        setGenre(Genre);
        this.Track = Track;
        this.Duration = Duration;
        this.Date = Date;
        this.AlbumArt = AlbumArt;
        this.RadioNPAlbumArt = RadioNPAlbumArt;
        this.DIDL = DIDL;
        this.ObjType = ObjType;
        this.ItemUri = ItemUri;
        this.Resolution = Resolution;
    }

    /**
     * Like the fifteen-argument form but without ItemUri, which stays null.
     */
    public MediaObject(String ObjectId, String ParentId, String Title, String Album, String[] AlbumArtist, String[] Artist, String[] Composer, String[] Genre, int Track, int Duration, String Date, String AlbumArt, String DIDL, String ObjType) {
        this.ObjectId = ObjectId;
        this.ParentId = ParentId;
        this.Title = Title;
        this.Album = Album;
        setAlbumArtist(AlbumArtist);
        setArtist(Artist);
        setComposer(Composer);
        setGenre(Genre);
        this.Track = Track;
        this.Duration = Duration;
        this.Date = Date;
        this.AlbumArt = AlbumArt;
        this.DIDL = DIDL;
        this.ObjType = ObjType;
    }

    /**
     * Substring match, so album, genre and person containers all count:
     * "object.container.album.musicAlbum" gives true, and "object.item.audioItem.musicTrack" gives
     * false.
     */
    public boolean IsContainer() {
        return this.ObjType.contains(CLASS_CONTAINER);
    }

    public String getAlbum() {
        return this.Album;
    }

    public String getAlbumArt() {
        return this.AlbumArt;
    }

    public String[] getAlbumArtist() {
        return this.AlbumArtist;
    }

    public String[] getArtist() {
        return this.Artist;
    }

    public String[] getComposer() {
        return this.Composer;
    }

    public String getDIDL() {
        return this.DIDL;
    }

    public String getDate() {
        return this.Date;
    }

    public int getDuration() {
        return this.Duration;
    }

    public String[] getGenre() {
        return this.Genre;
    }

    public String getItemURI() {
        return this.ItemUri;
    }

    public String getObjectId() {
        return this.ObjectId;
    }

    public String getObjectType() {
        return this.ObjType;
    }

    public String getParentId() {
        return this.ParentId;
    }

    public String getRadioNPAlbumArt() {
        return this.RadioNPAlbumArt;
    }

    public String getResolution() {
        return this.Resolution;
    }

    public String getTitle() {
        return this.Title;
    }

    public int getTrack() {
        return this.Track;
    }

    public void setAlbum(String Album) {
        this.Album = Album;
    }

    public void setAlbumArt(String AlbumArt) {
        this.AlbumArt = AlbumArt;
    }

    /**
     * A null or empty input is stored as given, keeping the same reference. Otherwise null entries
     * are dropped and repeats are removed by exact, case-sensitive equality, keeping first-seen
     * order in a new array. For example, {"A", null, "B", "A"} becomes {"A", "B"}, and an array
     * holding only nulls becomes an empty array, not null.
     */
    public void setAlbumArtist(String[] AlbumArtist) {
        if (AlbumArtist == null || AlbumArtist.length == 0) {
            this.AlbumArtist = AlbumArtist;
            return;
        }
        // LinkedHashSet handles both the removal of repeats and the preservation of insertion
        // order.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int idx = 0; idx < AlbumArtist.length; idx++) {
            if (AlbumArtist[idx] != null) {
                set.add(AlbumArtist[idx]);
            }
        }
        // Passing a zero-length String[] makes toArray allocate a new array of the right size and
        // type.
        this.AlbumArtist = (String[]) set.toArray(new String[0]);
    }

    /**
     * Same filtering as setAlbumArtist.
     */
    public void setArtist(String[] Artist) {
        if (Artist == null || Artist.length == 0) {
            this.Artist = Artist;
            return;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int idx = 0; idx < Artist.length; idx++) {
            if (Artist[idx] != null) {
                set.add(Artist[idx]);
            }
        }
        this.Artist = (String[]) set.toArray(new String[0]);
    }

    /**
     * Same filtering as setAlbumArtist.
     */
    public void setComposer(String[] Composer) {
        if (Composer == null || Composer.length == 0) {
            this.Composer = Composer;
            return;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int idx = 0; idx < Composer.length; idx++) {
            if (Composer[idx] != null) {
                set.add(Composer[idx]);
            }
        }
        this.Composer = (String[]) set.toArray(new String[0]);
    }

    public void setDIDL(String DIDL) {
        this.DIDL = DIDL;
    }

    public void setDate(String date) {
        this.Date = date;
    }

    public void setDuration(int Duration) {
        this.Duration = Duration;
    }

    /**
     * Same filtering as setAlbumArtist.
     */
    public void setGenre(String[] Genre) {
        if (Genre == null || Genre.length == 0) {
            this.Genre = Genre;
            return;
        }
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int idx = 0; idx < Genre.length; idx++) {
            if (Genre[idx] != null) {
                set.add(Genre[idx]);
            }
        }
        this.Genre = (String[]) set.toArray(new String[0]);
    }

    public void setObjectId(String objectId) {
        this.ObjectId = objectId;
    }

    public void setParentId(String parentId) {
        this.ParentId = parentId;
    }

    public void setRadioNPAlbumArt(String RadioNPAlbArt) {
        this.RadioNPAlbumArt = RadioNPAlbArt;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public void setTrack(int Track) {
        this.Track = Track;
    }
}
