/*
 * Holds the shared names used for smart card settings: two top-level detail names, keys for
 * certificate and domain fields, and the default and allowed attributes for matching a certificate
 * to a directory user. It also holds message keys for alerts. Classes that implement the
 * interface, such as SmartCardAction, see these by simple name.
 */
package com.calvodex.ads.fw.authentication.smartcard;

public interface SmartCardConstants
{	
	String SMART_CARD_DETAILS 						= "ADSSmartCardDetails";
	String SMART_CARD_VS_DOMAIN_DETAILS 			= "ADSSmartCardVsDomain";
	
	String SMARTCARD_ID 							= "SMARTCARD_ID";
	String CERTIFICATE_NAME 						= "CERTIFICATE_NAME";
	String CERTIFICATE_FILE_NAME 					= "CERTIFICATE_FILE_NAME";
	String ALIAS_NAME 								= "ALIAS_NAME";
	/**
	 * Constant name and value differ: CA_NAME stands for the key "CA_DN", so anything looking up
	 * by key must use the value, not the name.
	 */
	String CA_NAME 									= "CA_DN";
	String EXPIRES_ON 								= "EXPIRES_ON";
	/**
	 * The value is spelled like the constant, and any stored key or request field must use this
	 * exact spelling.
	 */
	String CRETIFICATE_MAPPING_ATTRIBUTE			= "CRETIFICATE_MAPPING_ATTRIBUTE";
	String AD_MAPPING_ATTRIBUTE 					= "AD_MAPPING_ATTRIBUTE";
	String OCSP_SERVER_NAME 						= "OCSP_SERVER_NAME";
	String OCSP_SERVER_PORT 						= "OCSP_SERVER_PORT";
	String IS_ENABLED 								= "IS_ENABLED";
	String LINKED_DOMAINS 							= "LINKED_DOMAINS";
	String DOMAIN_NAME 								= "DOMAIN_NAME";
	String DOMAIN_DNS_NAME 							= "DOMAIN_DNS_NAME";
	String IS_PARENT_PRODUCT 						= "IS_PARENT_PRODUCT";
	String SMARTCARD_PRODUCTS 						= "SMARTCARD_PRODUCTS";
	String EXPIRES_ON_TIME							= "EXPIRES_ON_TIME";
	
	
	/**
	 * Each default equals the first entry of its matching allowed list below, the certificate list
	 * for this one and the directory list for the next.
	 */
	String DEFAULT_MAPPING_ATTIBIUTES_IN_CERTIFICATE = "SAN.OtherName";
	String DEFAULT_MAPPING_ATTIBIUTES_IN_AD 		= "userPrincipalName";
	String FEATURE_NAME								= "SMARTCARD_AUTHENTICATION";
	
	
	String[] MAPPING_ATTIBIUTES_IN_CERTIFICATE = {   "SAN.OtherName", "SAN.RFC822Name", "SAN.DNSName", "SAN.DirName", "SAN.URI", "emailaddress", "DN", "CommonName" };
	
	String[] MAPPING_ATTIBIUTES_IN_AD = {	"userPrincipalName", "sAMAccountName", "distinguishedName","mail", "mobile", "name", "displayName", "givenName", "objectGUID", "objectSid", "cn",
			"employeeID" , "employeeNumber"};
	
   
    /**
     * Ten keys in a fixed order; reordering changes which key sits at each index.
     */
    String[] SMART_CARD_ALERTS		= {	"ads_admin_smartcard_please_import_root_ca_certificate",
										"ads_admin_smartcard_please_select_a_valid_certificate",
										"ads_admin_smartcard_please_enter_certificate_mapping_attribute",
										"ads_admin_smartcard_please_enter_ad_mapping_attribute",
										"ads_admin_smartcard_please_alert_are_you_sure_want_to_delete_ca",
										"ads_admin_smartcard_please_select_linked_domains",
										"ads_admin_smartcard_please_enter_ocspServerName",
										"ads_admin_smartcard_please_enter_ocspServerPort",
										"ads_admin_smartcard_please_enter_valid_port",
										"ads_smartcard_disabling_tohttp_will_disable_smart_card_logon_also"
			};
}
