/*
 * Holds three public strings copied unchanged from the constructor; none is checked.
 */
package com.taldemex.op.model;

public class NotificationListModel {
    public String RefCode;
    public String Text;
    public String ProfileID;

    public NotificationListModel(String refCode, String text, String profileID) {
        RefCode = refCode;
        Text = text;
        ProfileID = profileID;
    }
}
