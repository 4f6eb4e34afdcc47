/*
 * Loads the expired devices of a profile from the notification SOAP service, once per ViewModel,
 * and exposes them as DeviceListModel rows through LiveData. The service call runs synchronously
 * inside the first getDevices call.
 */
package com.taldemex.op.ui.devices;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.DeviceList;
import com.taldemex.op.model.DeviceListModel;
import com.taldemex.op.security.Aes256;

import database.models.Profile;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class DevicesViewModel extends ViewModel {

    private MutableLiveData<List<DeviceListModel>> devices;

    /**
     * Only the first call loads. Later calls return the cached LiveData, whatever profile is
     * passed.
     */
    public MutableLiveData<List<DeviceListModel>> getDevices(Profile pro) {
        if (devices == null) {
            devices = new MutableLiveData<List<DeviceListModel>>();
            loadDeviceList(pro);
        }
        return devices;
    }

    private void loadDeviceList(Profile profile) {
        List<DeviceListModel> devList = new ArrayList<DeviceListModel>();

        try {
            // The service URL is set before the call because it comes from each profile.
            NotificationService.SetURL(profile.NotifServiceAddress);
            // The profile's DownID is sent encrypted with Aes256.
            SoapObject deviceObjTemp = (SoapObject) NotificationService.GetExpiredDevices(Aes256.encrypt(profile.DownID,Standarts.StandartPass));

            DeviceList deviceList = new DeviceList(deviceObjTemp);

            for (int i = 0; i < deviceList.Devices.size(); i++) {
                ExpiredDevices dev = deviceList.Devices.get(i);
                devList.add(new DeviceListModel(dev.DeviceInfo, dev.ExpireDate, dev.DeviceID, profile.ProfileId, dev.isOver));
            }

        } catch (Exception ex) {
            // Any failure, including a failed call or cast, is only logged. Rows added before it
            // stay in the list.
            ex.printStackTrace();
        }
        // This runs after the try, so the LiveData always gets a value, which is an empty list
        // when nothing loaded.
        devices.setValue(devList);
    }
}
