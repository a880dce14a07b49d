/*
 * Holds table and column name strings for the domain configuration table and the DC configuration
 * table. These names are used to build queries and to read and set row values, so each name is
 * spelled in one place.
 */
package com.calvodex.ads.fw.domain;

public class TableNameConstants {

    /**
     * Domain table; DomainControllerPriorityHandler reads only DOMAIN_ID and DOMAIN_NAME from it.
     */
    public static final class ADSDOMAINCONFIGURATION {
        public static final String TABLE = "ADSDomainConfiguration";

        public static final String DOMAIN_ID = "DOMAIN_ID";

        public static final String DOMAIN_NAME = "DOMAIN_NAME";

        public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";

        public static final String DOMAIN_FLAT_NAME = "DOMAIN_FLAT_NAME";

        public static final String DEFAULT_NAMING_CONTEXT = "DEFAULT_NAMING_CONTEXT";

        public static final String DOMAIN_DNS_ZONES = "DOMAIN_DNS_ZONES";

        public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";

        public static final String IS_DEFAULT_DOMAIN = "IS_DEFAULT_DOMAIN";

        public static final String DOMAIN_FUNCTIONAL_LEVEL = "DOMAIN_FUNCTIONAL_LEVEL";

        public static final String ADMIN_STATUS = "ADMIN_STATUS";

        public static final String STATUS_MESSAGE = "STATUS_MESSAGE";

        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";

        public static final String FOREST_ID = "FOREST_ID";

        public static final String IS_LDAP_SSL_ENABLED = "IS_LDAP_SSL_ENABLED";

        public static final String GUID = "GUID";

    }

    /**
     * DC table, whose rows are looked up by DOMAIN_ID plus DOMAIN_CONTROLLER_NAME when priorities
     * are written.
     */
    public static final class ADSDCCONFIGURATION {
        public static final String TABLE = "ADSDCConfiguration";

        public static final String DOMAIN_CONTROLLER_ID = "DOMAIN_CONTROLLER_ID";

        public static final String DOMAIN_CONTROLLER_NAME = "DOMAIN_CONTROLLER_NAME";

        public static final String DOMAIN_ID = "DOMAIN_ID";

        /**
         * Receives the rank starting at 1 from persistDCPriority, where a lower number means a
         * faster response at the last recalculation.
         */
        public static final String PRIORITY_ID = "PRIORITY_ID";

        public static final String MESSAGE = "MESSAGE";

    }
}
