/*
 * Holds the descriptive fields of one discovered device as plain public strings, with getters and
 * setters that read and write them directly and do no checking. Implementing Serializable lets an
 * instance go through standard Java serialization, and every field is a String, so nothing else
 * has to be serializable.
 */
package com.velrevo.platinum;

import java.io.Serializable;

public class DeviceData implements Serializable {
    public String DeviceURL;
    public String FriendlyName;
    public String IconUrl;
    public String ManufacturerName;
    public String ModelName;
    public String UUID;

    public DeviceData() {
    }

    /**
     * Parameters come in a different order from the field declarations (UUID third, DeviceURL
     * last), and ManufacturerName is left null.
     */
    public DeviceData(String FriendlyName, String IconUrl, String UUID, String ModelName, String DeviceURL) {
        this.FriendlyName = FriendlyName;
        this.IconUrl = IconUrl;
        this.UUID = UUID;
        this.ModelName = ModelName;
        this.DeviceURL = DeviceURL;
    }

    /**
     * Same parameter order as the five-argument form, with ManufacturerName added at the end.
     */
    public DeviceData(String FriendlyName, String IconUrl, String UUID, String ModelName, String DeviceURL, String ManufacturerName) {
        this.FriendlyName = FriendlyName;
        this.IconUrl = IconUrl;
        this.UUID = UUID;
        this.ModelName = ModelName;
        this.DeviceURL = DeviceURL;
        this.ManufacturerName = ManufacturerName;
    }

    public String getDeviceURL() {
        return this.DeviceURL;
    }

    public String getFriendlyName() {
        return this.FriendlyName;
    }

    public String getIconUrl() {
        return this.IconUrl;
    }

    public String getManufacturerName() {
        return this.ManufacturerName;
    }

    public String getModelName() {
        return this.ModelName;
    }

    public String getUUID() {
        return this.UUID;
    }

    public void setDeviceURL(String DeviceURL) {
        this.DeviceURL = DeviceURL;
    }

    public void setFriendlyName(String FriendlyName) {
        this.FriendlyName = FriendlyName;
    }

    public void setIconUrl(String IconUrl) {
        this.IconUrl = IconUrl;
    }

    public void setManufacturerName(String ManufacturerName) {
        this.ManufacturerName = ManufacturerName;
    }

    public void setModelName(String ModelName) {
        this.ModelName = ModelName;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }
}
