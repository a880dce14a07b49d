/*
 * Mutable holder for a back-link object's GUID, numeric id and type id, filled through setters and
 * read back through getters. All three fields start as null and stay null until their setter is
 * called, so readers must handle unset values.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

public class APFBackLinkObjectDTO {

    private String backLinkObjectGUID = null;
    private Long backLinkObjectID = null;
    private Long backLinkObjectTypeID = null;

    public void setBackLinkObjectID ( Long backLinkObjectID ){
        this.backLinkObjectID = backLinkObjectID;
    }
    public void setBackLinkObjectGUID ( String backLinkObjectGUID ){
        this.backLinkObjectGUID = backLinkObjectGUID;
    }
    public void setBackLinkObjectTypeID ( Long backLinkObjectTypeID ){
        this.backLinkObjectTypeID = backLinkObjectTypeID;
    }

    public Long getBackLinkObjectID (  ){
        return this.backLinkObjectID ;
    }
    public Long getBackLinkObjectTypeID (  ){
        return this.backLinkObjectTypeID;
    }
    public String getBackLinkObjectGUID (  ){
        return this.backLinkObjectGUID ;
    }
}
