/*
 * Holds six public strings copied unchanged from the constructor; no value is checked, so any may
 * be null.
 */
package com.taldemex.op.model;

public class ComputersListModel {
    
    public String GivenName;
    public String CompName;
    public String CompID;
    public String ProfileID;
    public String OS;
    public String ProfileName;
    
    public ComputersListModel(String givenName, String compName, String compID, String profileID, String OS, String profileName) {
        GivenName = givenName;
        CompName = compName;
        CompID = compID;
        ProfileID = profileID;
        // The parameter shares the field's name, so this. is required.
        this.OS = OS;
        ProfileName = profileName;
    }
    
}
