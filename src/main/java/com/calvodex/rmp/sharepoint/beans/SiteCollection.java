package com.calvodex.rmp.sharepoint.beans;

//Objects of this class represent a SharePoint site collection (a row of RMPSPSiteCollections).
public class SiteCollection {
    public Long siteCollectionUvh;
    public String guid;
    public boolean isDeleted;

    public SiteCollection(Long siteCollectionUvh, String guid, Boolean isDeleted) {
        this.siteCollectionUvh = siteCollectionUvh;
        this.guid = guid;
        // A null IS_DELETED counts as false; unboxing null would throw NullPointerException.
        this.isDeleted = isDeleted != null && isDeleted;
    }
}
