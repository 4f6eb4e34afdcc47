package com.taldemex.op.model;

/**
 * Plain holder for a site name and address.
 */
public class SiteListModel {

    public String SiteName;
    public String SiteAddress;

    public SiteListModel(String site_name,String site_address){
        SiteName = site_name;
        SiteAddress = site_address;
    }
}
