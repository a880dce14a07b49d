package com.calvodex.ads.fw.common.adsync;

public class ADSADGroupGeneralDetails {

    /**
     * Column names below are the exact database column strings, so renaming one breaks existing
     * queries.
     */
    public static final String TABLE_NAME = "ADSADGroupGeneralDetails";
    /**
     * Securiy Identifer like the UNIQUE_ID attribute
     */
    public static final String SID_STRING = "SID_STRING";
    /**
     * Globally Unique Identifier
     */
    public static final String OBJECT_GUID = "OBJECT_GUID";
    /**
     * Unique identifier for this record
     */
    public static final String UNIQUE_ID = "UNIQUE_ID";
    /**
     * Group NAme
     */
    public static final String GROUP_NAME = "GROUP_NAME";
    /**
     * Group Description
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * Columns marking the owning domain, soft deletion and the object's full directory path.
     */
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
}
