/*
 * A plain holder for one device entry that DevicesViewModel reads from DeviceList's Devices list.
 */
package com.taldemex.op.ui.devices;

public class ExpiredDevices {

    public String DeviceInfo;
    public String ExpireDate;
    public String DeviceID;
    public boolean isOver;
}
