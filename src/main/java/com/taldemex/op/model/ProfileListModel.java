package com.taldemex.op.model;

/**
 * Plain holder pairing a profile name with its ID.
 */
public class ProfileListModel {

    public String ProfileName;
    public String ProfileID;

    public ProfileListModel(String profileName, String profileID) {
        ProfileName = profileName;
        ProfileID = profileID;
    }
}
