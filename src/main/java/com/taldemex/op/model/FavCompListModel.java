/*
 * Holds four public strings copied unchanged from the constructor; none is checked, so nulls pass
 * through.
 */
package com.taldemex.op.model;

public class FavCompListModel {

    public String GivenName;
    public String OS;
    public String ProfileID;
    public String ProfileName;

    public FavCompListModel(String givenName, String os, String profileID, String profileName) {
        GivenName = givenName;
        OS = os;
        ProfileID = profileID;
        ProfileName = profileName;
    }
}
