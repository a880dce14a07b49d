/*
 * Holds the table and column names of the connection-security, cipher, response-header,
 * mail-settings link and access-URL tables as string constants, one nested class per table. Each
 * nested class pairs a TABLE constant with its column names. The same column name, such as
 * VERSION_ID or IS_FIPS_COMPLIANT, appears in several classes whose tables share that column.
 */
package com.calvodex.ads.fw.productsettings;

/**
 * The nested classes are non-static inner classes, but their fields are compile-time constants.
 * Code can therefore read them as TableNameConstants.ADSCipherSuites.TABLE without creating any
 * instance.
 */
public class TableNameConstants {

    /**
     * Link table whose rows pair a MAIL_SETTINGS_ID with a VERSION_ID, under their own UNIQUE_ID.
     */
    public final class ADSMailSettingsVsConnectionSecurityVersions {

        public static final String TABLE = "ADSMailSettingsVsConnectionSecurityVersions";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String MAIL_SETTINGS_ID = "MAIL_SETTINGS_ID";
        public static final String VERSION_ID = "VERSION_ID";

    }

    public final class ADSConnectionSecurity {

        public static final String TABLE = "ADSConnectionSecurity";
        public static final String CONNECTION_SECURITY_ID = "CONNECTION_SECURITY_ID";
        public static final String NAME = "NAME";
        public static final String IS_FIPS_COMPLIANT = "IS_FIPS_COMPLIANT";

    }

    /**
     * Each version row belongs to one CONNECTION_SECURITY_ID and carries its own PRIORITY and FIPS
     * flag.
     */
    public final class ADSConnectionSecurityVersions {

        public static final String TABLE = "ADSConnectionSecurityVersions";
        public static final String CONNECTION_SECURITY_ID = "CONNECTION_SECURITY_ID";
        public static final String VERSION_NAME = "VERSION_NAME";
        public static final String VERSION_ID = "VERSION_ID";
        public static final String PRIORITY = "PRIORITY";
        public static final String IS_FIPS_COMPLIANT = "IS_FIPS_COMPLIANT";

    }

    /**
     * Link table between versions and cipher suites, keyed by VERSION_ID and CIPHER_ID.
     */
    public final class ADSConnectionSecurityVersionVsCipher {

        public static final String TABLE = "ADSConnectionSecurityVersionVsCipher";
        public static final String CIPHER_ID = "CIPHER_ID";
        public static final String VERSION_ID = "VERSION_ID";

    }

    public final class ADSCipherSuites {

        public static final String TABLE = "ADSCipherSuites";
        public static final String CIPHER_ID = "CIPHER_ID";
        public static final String CIPHER_NAME = "CIPHER_NAME";
        public static final String IS_FIPS_COMPLIANT = "IS_FIPS_COMPLIANT";

    }

    public final class ADSSecurityResponseHeaders {

        public static final String TABLE = "ADSSecurityResponseHeaders";
        public static final String HEADER_NAME = "HEADER_NAME";
        public static final String HEADER_DISPLAY_NAME = "HEADER_DISPLAY_NAME";
        public static final String HEADER_FORMAT = "HEADER_FORMAT";
        public static final String IS_DEFAULT_HEADER = "IS_DEFAULT_HEADER";
        public static final String DEFAULT_VALUE = "DEFAULT_VALUE";

    }

    /**
     * Column names for a stored access URL split into protocol, server name, context and port, per
     * PRODUCT_ID.
     */
    public final class ADSProductAccessURL {

        public static final String TABLE = "ADSProductAccessURL";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String PROTOCOL = "PROTOCOL";
        public static final String SERVER_NAME = "SERVER_NAME";
        public static final String CONTEXT = "CONTEXT";
        public static final String PORT = "PORT";

    }

}
