/*
 * Holds the shared string names of the smart-card feature: data-set and field keys, the default
 * and offered attribute mappings, and alert message keys.
 */
package com.calvodex.ads.fw.authentication.smartcard;

/**
 * Only constants are declared here, so a class that implements the interface can use the names
 * unqualified.
 */
public interface SmartCardConstants {

    public static final String SMART_CARD_DETAILS = "ADSSmartCardDetails";
    public static final String SMART_CARD_VS_DOMAIN_DETAILS = "ADSSmartCardVsDomain";
    public static final String SMARTCARD_ID = "SMARTCARD_ID";
    public static final String CERTIFICATE_NAME = "CERTIFICATE_NAME";
    public static final String CERTIFICATE_FILE_NAME = "CERTIFICATE_FILE_NAME";
    public static final String ALIAS_NAME = "ALIAS_NAME";
    /**
     * The constant name and its value differ: CA_NAME holds CA_DN.
     */
    public static final String CA_NAME = "CA_DN";
    public static final String EXPIRES_ON = "EXPIRES_ON";
    public static final String CRETIFICATE_MAPPING_ATTRIBUTE = "CRETIFICATE_MAPPING_ATTRIBUTE";
    public static final String AD_MAPPING_ATTRIBUTE = "AD_MAPPING_ATTRIBUTE";
    public static final String OCSP_SERVER_NAME = "OCSP_SERVER_NAME";
    public static final String OCSP_SERVER_PORT = "OCSP_SERVER_PORT";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String LINKED_DOMAINS = "LINKED_DOMAINS";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
    public static final String IS_PARENT_PRODUCT = "IS_PARENT_PRODUCT";
    public static final String SMARTCARD_PRODUCTS = "SMARTCARD_PRODUCTS";
    public static final String EXPIRES_ON_TIME = " EXPIRES_ON_TIME";
    
    /**
     * Each default equals the first entry of the matching option array below.
     */
    public static final String DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE = "SAN.OtherName";
    public static final String DEFAULT_MAPPING_ATTIBIUTES_IN_AD = "userPrincipalName";
    public static final String FEATURE_NAME = "SMARTCARD_AUTHENTICATION";
    /**
     * Eight certificate fields are offered for mapping: five Subject Alternative Name kinds, the
     * email address, the whole DN and the common name.
     */
    public static final String[] MAPPING_ATTIBIUTES_IN_CERTIFICATE = {"SAN.OtherName" , "SAN.RFC822Name" , "SAN.DNSName" , "SAN.DirName", "SAN.URI" , "emailaddress" , "DN" , "CommonName"};
    /**
     * Thirteen Active Directory attributes are offered on the directory side, from names such as
     * sAMAccountName to identifiers such as objectGUID and objectSid.
     */
    public static final String[] MAPPING_ATTIBIUTES_IN_AD = {"userPrincipalName","sAMAccountName","distinguishedName","mail","mobile","name","displayName","givenName","objectGUID","objectSid","cn","employeeID","employeeNumber"};
    /**
     * Ten alert message keys for the admin screens. Unlike the dotted login keys in the
     * authenticator, these use underscores.
     */
    public static final String[] SMART_CARD_ALERTS={"ads_admin_smartcard_please_import_root_ca_certificate","ads_admin_smartcard_please_select_a_valid_certificate","ads_admin_smartcard_please_enter_certificate_mapping_attribute","ads_admin_smartcard_please_enter_ad_mapping_attribute","ads_admin_smartcard_please_alert_are_you_sure_want_to_delete_ca","ads_admin_smartcard_please_select_linked_domains","ads_admin_smartcard_please_enter_ocspServerName","ads_admin_smartcard_please_enter_ocspServerPort","ads_admin_smartcard_please_enter_valid_port","ads_smartcard_disabling_tohttp_will_disable_smart_card_logon_also"};
}
