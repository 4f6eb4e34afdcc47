/*
 * Converts a SOAP object into a list of ExpiredDevices, one per child property in order; each
 * child must itself be a SoapObject.
 */
package com.taldemex.op.model;

import com.taldemex.op.ui.devices.ExpiredDevices;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class DeviceList {

    public ArrayList<ExpiredDevices> Devices;


    public DeviceList(SoapObject DevList){
        Devices = new ArrayList<>();
        for(int i = 0;i<DevList.getPropertyCount();i++){
            ExpiredDevices dev = new ExpiredDevices();
            SoapObject child = (SoapObject)DevList.getProperty(i);
            dev.DeviceID = child.getProperty("DeviceID").toString();
            dev.DeviceInfo = child.getProperty("DeviceInfo").toString();
            // Any value containing "any" is stored as an empty string.
            dev.ExpireDate = child.getProperty("ExpireDate").toString().contains("any")?"":child.getProperty("ExpireDate").toString();
            // parseBoolean gives false for anything but "true", ignoring case.
            dev.isOver = Boolean.parseBoolean(child.getProperty("isOver").toString());

            Devices.add(dev);
        }
    }

}
