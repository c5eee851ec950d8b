/*
 * Tests MediaLibraryDatabase's album and year queries against a three-song SQLite library in a
 * temporary folder, and BrowseData's save and load of a sorted index. setUp builds a fresh
 * database before each test, so neither test sees the other's rows or files.
 */
package app.browse;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LibraryIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    SQLiteDatabase db;
    MediaLibraryDatabase library;

    @Before
    public void setUp() throws Exception {
        db = SQLiteDatabase.openOrCreateDatabase(new File(tmp.getRoot(), "lib.db"), null);
        db.execSQL("CREATE TABLE SONG_ALBUM (OBJECTID TEXT, PARENTID TEXT, ALBUM TEXT, SORTORDER INTEGER)");
        db.execSQL("CREATE TABLE ALBUM_YEAR (OBJECTID TEXT, YEAR TEXT, DATE TEXT)");
        // s2 is inserted before s1 but has the higher SORTORDER, and 'abbey' is lowercase against
        // 'Blue'; both cases are checked below.
        db.execSQL("INSERT INTO SONG_ALBUM VALUES ('s2','a1','Blue',2),('s1','a1','Blue',1),('s3','a2','abbey',1)");
        db.execSQL("INSERT INTO ALBUM_YEAR VALUES ('a1','1971','1971-06-22'),('a2','1969','1969-09-26')");
        library = new MediaLibraryDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void browsesByAlbumAndByYear() {
        BrowseRows albums = library.queryAlbumSort(db);
        // Rows are ordered abbey before Blue regardless of case. Each row holds the song count,
        // the offset of its first song, the album, its id and the songs in SORTORDER joined by
        // '|'; Blue starts at offset 1, after abbey's one song.
        assertEquals(Arrays.asList(Arrays.asList("1", "0", "abbey", "a2", "s3"), Arrays.asList("2", "1", "Blue", "a1", "s1|s2")), albums.getAlbumRows());

        BrowseRows years = library.queryYearSort(db);
        // The year sort is newest first: a1 starts at offset 0 and a2 at offset 2, after a1's two
        // songs. Each year row counts one album, starting at album 0 and album 1.
        assertEquals(Arrays.asList(Arrays.asList("2", "0", "1971-06-22", "a1", "s1|s2"), Arrays.asList("1", "2", "1969-09-26", "a2", "s3")), years.getAlbumRows());
        assertEquals(Arrays.asList(Arrays.asList("1", "0", "1971"), Arrays.asList("1", "1", "1969")), years.getTrackRows());
    }

    @Test
    public void indexCacheRoundTrip() {
        BrowseRows years = library.queryYearSort(db);
        // The direction is changed so that the final assertion covers it as well as the rows.
        years.setSortDirection(1);
        BrowseData browseData = new BrowseData();
        // Points cacheDir at the temporary folder so the saved index file is written there.
        browseData.cacheDir = tmp.getRoot().getPath();

        assertEquals(true, browseData.saveSortedIndex(BrowseData.SortMode.kSortByYear, years));
        BrowseRows loaded = browseData.loadSortedIndex(BrowseData.SortMode.kSortByYear);
        assertEquals(years.getAlbumRows(), loaded.getAlbumRows());
        assertEquals(years.getTrackRows(), loaded.getTrackRows());
        assertEquals(1, loaded.getSortDirection());
    }
}
