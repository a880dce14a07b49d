/*
 * Table and column names for the connection-security schema, grouped by table in nested classes so
 * ConnectionHandler's queries refer to them as constants.
 */
package com.calvodex.ads.fw.productsettings;

public class TableNameConstants {
	/**
	 * NAME is matched against "TLS" to find the parent row for the version list.
	 */
	public final class ADSConnectionSecurity {
	    public static final String TABLE  = "ADSConnectionSecurity";
	    public static final String CONNECTION_SECURITY_ID = "CONNECTION_SECURITY_ID";
	    public static final String NAME = "NAME";
	}

	public final class ADSConnectionSecurityVersions {
	    public static final String TABLE  = "ADSConnectionSecurityVersions";
	    public static final String CONNECTION_SECURITY_ID = "CONNECTION_SECURITY_ID";
	    public static final String VERSION_NAME = "VERSION_NAME";
	    public static final String VERSION_ID = "VERSION_ID";
	}

	/**
	 * Links ciphers to versions, one row per pair, so a cipher supporting two versions has two
	 * rows.
	 */
	public final class ADSConnectionSecurityVersionVsCipher {
	    public static final String TABLE  = "ADSConnectionSecurityVersionVsCipher";
	    public static final String CIPHER_ID = "CIPHER_ID";
	    public static final String VERSION_ID = "VERSION_ID";
	}

	public final class ADSCipherSuites {
	    public static final String TABLE  = "ADSCipherSuites";
	    public static final String CIPHER_ID = "CIPHER_ID";
	    public static final String CIPHER_NAME = "CIPHER_NAME";
	}
}
