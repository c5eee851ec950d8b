package app.browse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder for album and track rows. Both lists are null until set and are stored by
 * reference.
 */
public class BrowseRows implements Serializable {

    /**
     * Stays -1 until setSortMode is called.
     */
    private int sortMode = -1;
    private ArrayList<ArrayList<String>> albumRows = null;
    private ArrayList<ArrayList<String>> trackRows = null;

    public int getSortMode() {
        return sortMode;
    }

    public ArrayList<ArrayList<String>> getAlbumRows() {
        return albumRows;
    }

    public ArrayList<ArrayList<String>> getTrackRows() {
        return trackRows;
    }

    public void setHeaders(ArrayList<String> headers) {
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void setSortOrder(LibraryCache.SortMode mode) {
    }

    public void setAlbumRows(ArrayList<ArrayList<String>> albreturn) {
        albumRows = albreturn;
    }

    public void setTrackRows(ArrayList<ArrayList<String>> trkreturn) {
        trackRows = trkreturn;
    }

    public void setSelectedIndices(ArrayList<Integer> selectedIndices) {

    }
}
