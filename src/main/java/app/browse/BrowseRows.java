/*
 * Keeps the album rows, the track rows and a sort direction of a browse result as one serializable
 * object, read and written through plain accessors. The setters store the lists they are given,
 * not copies, so later changes to a passed list show through the getters.
 */
package app.browse;

import java.io.Serializable;
import java.util.ArrayList;

public class BrowseRows implements Serializable {

    /**
     * Stays -1 until setSortDirection is called.
     */
    private int sortDirection = -1;
    /**
     * Each inner list is one row of string cells; both row tables stay null until setRows or
     * setSectionRows is called.
     */
    private ArrayList<ArrayList<String>> albumRows = null;
    private ArrayList<ArrayList<String>> trackRows = null;

    public int getSortDirection() {
        return sortDirection;
    }

    public ArrayList<ArrayList<String>> getAlbumRows() {
        return albumRows;
    }

    public ArrayList<ArrayList<String>> getTrackRows() {
        return trackRows;
    }

    public void setHeaders(ArrayList<String> headers) {
    }

    public void setSortDirection(int sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setSortMode(BrowseData.SortMode mode) {
    }

    public void setRows(ArrayList<ArrayList<String>> albreturn) {
        albumRows = albreturn;
    }

    public void setSectionRows(ArrayList<ArrayList<String>> trkreturn) {
        trackRows = trkreturn;
    }

    public void setSelectedIndices(ArrayList<Integer> selectedIndices) {

    }
}
