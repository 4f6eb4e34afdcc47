/*
 * Holds four strings and a boolean copied unchanged from the constructor, with no checks.
 */
package com.taldemex.op.model;

public class DeviceListModel {

    public String DeviceName;
    public String DeviceDate;
    public String DeviceID;
    public String ProfileID;
    public boolean ISOver;


    public DeviceListModel(String deviceName, String deviceDate,String DeviceID,String ProfileID,boolean isOver) {
        DeviceName = deviceName;
        DeviceDate = deviceDate;
        // These parameters share the field names, so this. picks the fields.
        this.DeviceID = DeviceID;
        this.ProfileID = ProfileID;
        this.ISOver = isOver;

    }
}
