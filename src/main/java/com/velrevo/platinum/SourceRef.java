/*
 * Holds a source's type, name and visibility flag. Both string-taking constructors and the string
 * setter turn text into the flag the same way.
 */
package com.velrevo.platinum;

public class SourceRef {
    public boolean IsVisible;
    public String SourceName;
    public String SourceType;

    public boolean SourceIsVisible() {
        return this.IsVisible;
    }

    public String getSourceName() {
        return this.SourceName;
    }

    public String getSourceType() {
        return this.SourceType;
    }

    public void setSourceName(String SourceName) {
        this.SourceName = SourceName;
    }

    public void setSourceType(String SourceType) {
        this.SourceType = SourceType;
    }

    public void setVisible(boolean visible) {
        this.IsVisible = visible;
    }

    public SourceRef() {
    }

    /**
     * Visibility is true for any value except exactly "false", so null, "False" or "0" all give
     * true.
     */
    public SourceRef(String SourceType, String SourceName, String IsVisible) {
        this.SourceType = SourceType;
        this.SourceName = SourceName;
        this.IsVisible = !"false".equals(IsVisible);
    }

    /**
     * Reads type, name and visibility from the first three elements; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public SourceRef(String[] values) {
        this.SourceType = values[0];
        this.SourceName = values[1];
        this.IsVisible = !"false".equals(values[2]);
    }

    public void setVisible(String visible) {
        this.IsVisible = !"false".equals(visible);
    }
}
