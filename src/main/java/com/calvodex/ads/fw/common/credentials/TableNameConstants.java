/*
 * Holds the table and column names used for credential storage, with one nested class per table,
 * so that queries share these strings. ADSAuthCredentialTypes rows give each credential type's
 * handler class, config table and name. ADSAuthCredentials rows tie a credential id to its type
 * through AUTH_TYPE_ID. The remaining classes name per-type tables, most keyed by
 * AUTH_CREDENTIAL_ID, and ADSCredentials keyed by CREDENTIAL_ID.
 */
package com.calvodex.ads.fw.common.credentials;

public class TableNameConstants {
    /**
     * CredentialHandler.getInstanceFromId reads this table to build a CredentialType.
     */
    public final static class ADSAuthCredentialTypes {
        public final static String TABLE = "ADSAuthCredentialTypes";
        public final static String AUTH_TYPE_ID = "AUTH_TYPE_ID";
        /**
         * The stored value is passed to Class.forName, so it must be a loadable class name whose
         * class declares a static getInstance(CredentialType).
         */
        public final static String HANDLER_CLASS = "HANDLER_CLASS";
        public final static String CONFIG_TABLE_NAME = "CONFIG_TABLE_NAME";
        public final static String AUTH_TYPE_NAME = "AUTH_TYPE_NAME";
    }

    public final static class ADSAuthCredentials {
        public final static String TABLE = "ADSAuthCredentials";
        public final static String AUTH_TYPE_ID = "AUTH_TYPE_ID";
        /**
         * The column that getInstanceFromId filters on to find a credential's type.
         */
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
    }

    /**
     * Carries both an AUTH_CREDENTIAL_ID and a CREDENTIAL_ID column; CREDENTIAL_ID is also the key
     * column name of ADSCredentials.
     */
    public final static class ADSDomainAuthCredentials {
        public final static String TABLE = "ADSDomainAuthCredentials";
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public final static String CREDENTIAL_ID = "CREDENTIAL_ID";
    }

    public final static class ADSKeyBasedAuthCredentials {
        public final static String TABLE = "ADSKeyBasedAuthCredentials";
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public final static String AUTH_TOKEN = "AUTH_TOKEN";
    }

    public final static class ADSOAuth2AuthCredentials {
        public final static String TABLE = "ADSOAuth2AuthCredentials";
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public final static String CLIENT_KEY = "CLIENT_KEY";
        public final static String SECRET_KEY = "SECRET_KEY";
    }

    public final static class ADSGoogleCertAuthCredentials {
        public final static String TABLE = "ADSGoogleCertAuthCredentials";
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public final static String PRIVATE_KEY_ID = "PRIVATE_KEY_ID";
        public final static String PRIVATE_KEY = "PRIVATE_KEY";
        public final static String CLIENT_EMAIL = "CLIENT_EMAIL";
        public final static String CLIENT_ID = "CLIENT_ID";
    }

    public final static class ADSCredentials {
        public final static String TABLE = "ADSCredentials";
        public final static String CREDENTIAL_ID = "CREDENTIAL_ID";
        public final static String USER_NAME = "USER_NAME";
        public final static String PASSWORD = "PASSWORD";
        public final static String DOMAIN_NAME = "DOMAIN_NAME";
    }

    public final static class ADSSSHAuthCredentials {
        public final static String TABLE = "ADSSSHAuthCredentials";
        public final static String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        /**
         * TYPE_PASSWORD and TYPE_PRIVATE_KEY below are named as values of this TYPE column, not as
         * further column names.
         */
        public final static String TYPE = "TYPE";
        public final static String TYPE_PASSWORD = "PASSWORD";
        public final static String TYPE_PRIVATE_KEY = "PRIVATE_KEY";
        public final static String AUTH_CHALLENGE = "AUTH_CHALLENGE";
        public final static String PASSPHRASE = "PASSPHRASE";
        public final static String PORT = "PORT";
        public final static String USERNAME = "USERNAME";
    }
}
