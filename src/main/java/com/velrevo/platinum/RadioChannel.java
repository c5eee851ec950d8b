/*
 * Holds one radio entry as an integer id, a URI and a metadata string, with plain accessors.
 */
package com.velrevo.platinum;

public class RadioChannel {
    public int Id;
    public String MetaData;
    public String Uri;

    /**
     * Starts Id at -1 instead of the int default 0.
     */
    public RadioChannel() {
        this.Id = -1;
    }

    public int GetRadioID() {
        return this.Id;
    }

    public String GetRadioMetaData() {
        return this.MetaData;
    }

    public String GetRadioURI() {
        return this.Uri;
    }

    public void SetRadioID(int id) {
        this.Id = id;
    }

    public void SetRadioMetaData(String MetaData) {
        this.MetaData = MetaData;
    }

    public void SetRadioURI(String URI) {
        this.Uri = URI;
    }

    public RadioChannel(String radioID, String radioURI, String radioMetaData) {
        this.Id = Integer.parseInt(radioID);
        this.Uri = radioURI;
        this.MetaData = radioMetaData;
    }

    /**
     * Only a three-element array (id, URI, metadata) fills the fields, and the id goes through
     * Integer.parseInt. Any other length leaves Id at 0, not -1.
     */
    public RadioChannel(String[] values) {
        if (values.length == 3) {
            this.Id = Integer.parseInt(values[0]);
            this.Uri = values[1];
            this.MetaData = values[2];
        }
    }
}
