/*
 * Holds string constants for smart card authentication: two named stores, keys for certificate and
 * domain records, the attribute names a certificate can be matched on against a directory entry,
 * and alert identifiers.
 */
package com.calvodex.ads.fw.authentication.smartcard;

/**
 * Declares only constant fields, so any class implementing this interface can use them without
 * qualifying them.
 */
public interface SmartCardConstants 
{
    public static final String SMART_CARD_DETAILS = "ADSSmartCardDetails";
    public static final String SMART_CARD_VS_DOMAIN_DETAILS = "ADSSmartCardVsDomain";
    
    public static final String SMARTCARD_ID = "SMARTCARD_ID";
    public static final String CERTIFICATE_NAME = "CERTIFICATE_NAME";
    public static final String CERTIFICATE_FILE_NAME = "CERTIFICATE_FILE_NAME";
    public static final String ALIAS_NAME = "ALIAS_NAME";
    /**
     * The name and the value differ: lookups through CA_NAME use the string CA_DN.
     */
    public static final String CA_NAME = "CA_DN";
    public static final String EXPIRES_ON = "EXPIRES_ON";
    
    /**
     * The value repeats the constant's spelling exactly, so any key written or read through it
     * must match that spelling.
     */
    public static final String CRETIFICATE_MAPPING_ATTRIBUTE = "CRETIFICATE_MAPPING_ATTRIBUTE";
    public static final String AD_MAPPING_ATTRIBUTE = "AD_MAPPING_ATTRIBUTE";
    public static final String OCSP_SERVER_NAME = "OCSP_SERVER_NAME";
    public static final String OCSP_SERVER_PORT = "OCSP_SERVER_PORT";
    public static final String IS_ENABLED = "IS_ENABLED";
    public static final String LINKED_DOMAINS = "LINKED_DOMAINS";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    
    /**
     * Certificate-side choices: the SAN. entries name subject alternative name types, and the rest
     * name subject fields.
     */
    public static final String[] MAPPING_ATTIBIUTES_IN_CERTIFICATE =  new String[] { "SAN.OtherName", "SAN.RFC822Name", "SAN.DNSName", "SAN.DirName", "SAN.URI", "emailaddress", "DN", "CommonName", "Subject" };
    /**
     * Directory-side choices, all Active Directory attribute names such as userPrincipalName and
     * sAMAccountName.
     */
    public static final String[] MAPPING_ATTIBIUTES_IN_AD = new String[] { "userPrincipalName", "sAMAccountName", "distinguishedName", "mail", "mobile", "name", "displayName", "givenName", "objectGUID", "objectSid", "cn", "employeeID", "employeeNumber" };

    // Smart Card Response Alerts
    
    public static final String[] SMART_CARD_ALERTS = { "ads_admin_smartcard_please_import_root_ca_certificate", "ads_admin_smartcard_please_select_a_valid_certificate", "ads_admin_smartcard_please_enter_certificate_mapping_attribute", "ads_admin_smartcard_please_enter_ad_mapping_attribute", "ads_admin_smartcard_please_alert_are_you_sure_want_to_delete_ca", "ads_admin_smartcard_please_select_linked_domains", "ads_admin_smartcard_please_enter_ocspServerName", "ads_admin_smartcard_please_enter_ocspServerPort", "ads_admin_smartcard_please_enter_valid_port", "ads_smartcard_disabling_tohttp_will_disable_smart_card_logon_also" };
}
