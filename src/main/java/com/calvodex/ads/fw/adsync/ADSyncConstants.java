package com.calvodex.ads.fw.adsync;

/**
 * Marked-delete states are stored in the IS_DELETED column.
 */
public interface ADSyncConstants {

	String ADSYNC_TABLENAME = "ADSADSyncTables";

	String OBJECT_TYPE = "OBJECT_TYPE";

	String TABLE_NAME = "TABLE_NAME";

	String DOMAINCONFIG_TABLENAME = "ADSDomainConfiguration";

	String ADSYNC_COLUMNS_TABLENAME = "ADSADSyncTableColumns";

	String COLUMN_NAME = "COLUMN_NAME";
	
	String LDAP_NAME = "LDAP_NAME";
	
	String IS_UNIQUE = "IS_UNIQUE";
	
	String DOMAIN_NAME = "DOMAIN_NAME";
	
	public String IS_DELETED = "IS_DELETED";
	
	/**
	 * A sync moves rows NOT_DELETED to UNKNOWN, back to NOT_DELETED when they are seen, and to
	 * DELETED when they are not.
	 */
	public static Integer DELETED= 1;	//for objects that are deleted in EC DB but modified in LDAP 
    public static Integer NOT_DELETED=0;	//for objects that are in LDAP and EC DB table
	public static Integer UNKNOWN=2;	//for objects during adsync that are to be updated from 1 to 0(if modifed in ldap)
}
