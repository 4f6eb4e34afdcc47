package com.taldemex.op.model;

/**
 * ImageRes holds an int resource identifier; the other values are text copied as given.
 */
public class SettingListModel {

    public int ImageRes;
    public String SettingID;
    public String SettingText;

    public SettingListModel(int imageRes, String settingID, String settingText) {
        ImageRes = imageRes;
        SettingID = settingID;
        SettingText = settingText;
    }
}
