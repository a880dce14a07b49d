/*
 * Holds the shared string keys, database table and column names, and relative file paths used by
 * the SAML single sign-on handlers, plus one shared UTC date formatter. Most values are literals.
 * The file paths and the formatter's time zone are set in the static initializer, which Java runs
 * when the class is first loaded, so every path is filled in before any other class can read it.
 * Each path is relative, joined with the platform separator, and carries no server-home prefix.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SSOSAMLConstants {

    /**
     * Keys in this group name the parameters and attributes under which SSO values are passed.
     * They are compared as exact strings, so spelling and case matter.
     */
    public static final String CUSTOM_SAML                = "Custom SAML";
    public static final String CONSUMER_SERVICE_URL       = "AssertionConsumerServiceURL";
    public static final String AUDIENCE_RESTRICTION       = "Audience";
    public static final String PROVIDER_NAME              = "ProviderName";
    public static final String EMAIL_ID                   = "EMAIL_ID";
    public static final String RANDOM_ID                  = "ID";
    public static final String SERVICE_URL                = "SERVICE_URL";
    public static final String SAML_RESPONSE              = "SAML_RESPONSE";
    public static final String SAML_REQUEST               = "SAML_REQUEST";
    public static final String RELAY_STATE                = "RELAY_STATE";
    public static final String SAML_SSO_LOGIN             = "SAML_SSO_LOGIN";
    public static final String SAML_RESPONSE_ISSUER       = "SAML_RESPONSE_ISSUER";
    /**
     * RelayState and SAMLRequest are the parameter names fixed by the SAML HTTP bindings, so they
     * keep that exact mixed case, unlike the upper-case keys above.
     */
    public static final String RELAYSTATE                 = "RelayState";
    public static final String SAMLREQUEST                = "SAMLRequest";
    /**
     * Read once at class load from the server.home system property. It is null if the property is
     * not set by then, and later changes to the property are not seen.
     */
    public static final String SERVER_HOME                 = System.getProperty( "server.home" );
    /**
     * Relative folder for provider logo images; it ends with a slash so a file name can be
     * appended directly.
     */
    public static final String LOGO_LOCATION               = "images/saml_logos/";

    /**
     * The pattern writes milliseconds and a literal Z. That Z is only accurate because the static
     * block below sets the formatter's zone to UTC; without it, local time would be printed with a
     * Z suffix.
     */
    public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );

    /**
     * Java algorithm names for the key type and for the two digest strengths.
     */
    public static final String SAML_KEY_ALGORITHM                 = "RSA";
    public static final String SHA_ALGO_1                         = "SHA1";
    public static final String SHA_ALGO_256                       = "SHA256";

    /**
     * Blank finals: declared without a value here and assigned exactly once in the static block,
     * which the compiler enforces.
     */
    public static final String  SAML_RESPONSE_TEMPLATE_PATH       ;
    public static final String  PUBLIC_KEY_PATH                   ;
    public static final String  PRIVATE_KEY_PATH                  ;
    public static final String X509_CERT_PATH                     ;

    /**
     * Paths to an OpenSSL executable, its config file and a private key PEM, all under lib rather
     * than conf.
     */
    public static final String OPENSSL_EXE_PATH                   ;
    public static final String OPENSSL_CNF_PATH                   ;
    public static final String SAML_PRIVATE_CERT                  ;

    /**
     * These hold the same relative paths as PUBLIC_KEY_PATH, PRIVATE_KEY_PATH and X509_CERT_PATH,
     * so both sets of names lead to the same files.
     */
    public static final String SAML_PUBLIC_KEY                    ;
    public static final String SAML_PRIVATE_KEY                   ;
    public static final String SAML_PUBLIC_CERT                   ;


    /**
     * A separate key and certificate set with a 256 suffix in the file names, kept apart from the
     * set above.
     */
    public static final String SAML_PUBLIC_KEY256                    ;
    public static final String SAML_PRIVATE_KEY256                   ;
    public static final String SAML_PUBLIC_CERT256                   ;




    /**
     * Database table names for identity provider authentication types, authenticators, configs,
     * config parameters, SAML request entries and mapping attributes.
     */
    public static final String IDP_AUTH_TYPE_TABLE                = "ADSIAMIDPAuthType";
    public static final String IDP_AUTHENTICATORS_TABLE           = "ADSIAMIDPAuthenticators";
    public static final String IDP_AUTH_CONFIG_TABLE              = "ADSIAMIDPAuthConfig";
    public static final String IDP_AUTH_CONFIG_PARAMS_TABLE       = "ADSIAMIDPAuthConfigParams";
    public static final String IDP_SAML_REQ_ENTRIES_TABLE         = "ADSIAMIDPSAMLReqEntries";
    public static final String IDP_MAPPING_ATTRIBUTES_TABLE       = "ADSIAMIDPMappingAttributes";


    public static final String AUTH_TYPE_ID                       = "AUTH_TYPE_ID";
    public static final String AUTH_TYPE                          = "AUTH_TYPE";
    public static final String AUTH_LOGIN_URL                     = "AUTH_LOGIN_URL";
    public static final String AUTH_LOGOUT_URL                    = "AUTH_LOGOUT_URL";
    public static final String AUTH_CLASS_NAME                    = "AUTH_CLASS_NAME";
    public static final String AUTH_RULE                          = "AUTH_RULE";

    public static final String IDP_AUTHENTICATOR_ID               = "IDP_AUTHENTICATOR_ID";
    public static final String IDP_AUTHENTICATOR                  = "IDP_AUTHENTICATOR";
    public static final String ICON_STYLE                         = "ICON_STYLE";


    public static final String AUTH_CONFIG_ID                     = "AUTH_CONFIG_ID";
    public static final String URL_CONFIG_ID                      = "URL_CONFIG_ID";
    public static final String AUTH_MODE_BIT                      = "AUTH_MODE_BIT";


    public static final String PARAM_NAME                         =   "PARAM_NAME";
    public static final String PARAM_VALUE                        =   "PARAM_VALUE";

    public static final String REQUEST_ID                         = "REQUEST_ID";
    public static final String IS_ENABLED                         = "IS_ENABLED";

    public static final String MAPPING_ATTRIBUTE_NAME             = "MAPPING_ATTRIBUTE_NAME";
    public static final String UNIQUE_ID                          = "UNIQUE_ID";

    public static final String ISSUER_URL                         = "ISSUER_URL";
    public static final String LOGIN_URL                          = "LOGIN_URL";
    public static final String LOGOUT_URL                         = "LOGOUT_URL";
    public static final String PUBLIC_KEY                         = "PUBLIC_KEY";
    public static final String CLASS_LOCATION                     = "CLASS_LOCATION";
    public static final String METHOD_CALL                        = "METHOD_CALL";
    public static final String AUTH_MODE_NAME                     = "AUTH_MODE_NAME";

    public static final String IDP_PROVIDER_NAME                  = "IDP_PROVIDER_NAME";
    public static final String IDP_PROVIDER_LOGO                  = "IDP_PROVIDER_LOGO";
    public static final String IDP_PROVIDER_LOGO_NAME             = "IDP_PROVIDER_LOGO_NAME";
    public static final String IDP_PROVIDER_LOGO_PATH             = "IDP_PROVIDER_LOGO_PATH";


    public static final String SAML_MFA_CLASS_LOCATION            =  "SAML_MFA_CLASS_LOCATION";
    public static final String SAML_MFA_METHOD_CALL               =  "SAML_MFA_METHOD_CALL";
    public static final String IS_RELAY_STATE_MAND                =  "IS_RELAY_STATE_MAND";

    public static final String SAML_LOGOUT_CLASS_LOCATION         =  "SAML_LOGOUT_CLASS_LOCATION";
    public static final String SAML_LOGOUT_METHOD_CALL            =  "SAML_LOGOUT_METHOD_CALL";

    public static final String IS_ASSERTION_SIGNED_FORCED         =  "IS_ASSERTION_SIGNED_FORCED";
    public static final String ACS_URL         =  "ACS_URL";
    public static final String SP_ISSUER_URL         =  "SP_ISSUER_URL";

    public static final String ENTITY_ID         =  "ENTITY_ID";

    public static final String URL_CONFIG_ID_GEN         =  "URL_CONFIG_ID_GEN";
    public static final String SAML_IDP_AUTH_DETAILS     = "SAMLIDPAuthDetails";
    public static final String SAML_IDP_CONF_DETAILS     = "SAMLIDPConfigDetails";
    public static final String SAML_AUTH_TYPE            = "SAML_AUTH";
    public static final String IDP_SAML_LOGIN_REQUEST    = "IDP_SAML_LOGIN_REQUEST";
    public static final String IDP_SAML_LOGOUT_REQUEST   = "IDP_SAML_LOGOUT_REQUEST";
    public static final String IDP_SAML_LOGOUT_RESPONSE  = "IDP_SAML_LOGOUT_RESPONSE";


    public static final String SAML_LOGOUT_URL          = "SAML_LOGOUT_URL";
    public static final String SAML_SESSION_INDEX       = "SAML_SESSION_INDEX";
    public static final String SAML_SUBJECT             = "SAML_SUBJECT";
    public static final String SAML_NAMEID_FORMAT       = "SAML_NAMEID_FORMAT";
    public static final String SAML_LOGOUT_REQUEST_ID   = "SAML_LOGOUT_REQUEST_ID";

    public static final String IS_SIGNED_SAML_LOGOUT    = "IS_SIGNED_SAML_LOGOUT";
    public static final String SAML_LOGOUT_REQ_SIGNED   = "SAML_LOGOUT_REQ_SIGNED";
    public static final String SAML_LOGOUT_RES_SIGNED   = "SAML_LOGOUT_RES_SIGNED";

    public static final String SAML_AUTH_CLASS          = "SAML_AUTH_CLASS";
    public static final String IS_SAML_LOGOUT_DISABLED = "IS_SAML_LOGOUT_DISABLED";

    public static final String FEATURE_NAME = "SAML_AUTHENTICATION";


    public static final String MAP_PARAM_NAME = "MAP_PARAM_NAME";
    public static final String MAP_PARAM_DOMAIN_NAME = "MAP_PARAM_DOMAIN_NAME";

    static{
        // SAML_DATE_FORMAT already exists here because static field initializers and static blocks
        // run in textual order, and its initializer comes first. Each path joins segments with
        // File.separator, so the response template resolves to conf/SAMLResponse.xml on Unix-like
        // systems and conf\SAMLResponse.xml on Windows.
        SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        SAML_RESPONSE_TEMPLATE_PATH     = "conf"+File.separator+"SAMLResponse.xml";
        PUBLIC_KEY_PATH                 = "conf"+File.separator+"samlpublic.key";
        PRIVATE_KEY_PATH                = "conf"+File.separator+"samlprivate.key";
        X509_CERT_PATH                  = "conf"+File.separator+"rsacert.pem";

        // The executable name ends in .exe on every platform; only the separator changes.
        OPENSSL_EXE_PATH                = "lib"+File.separator+"openssl"+File.separator+"openssl.exe";
        OPENSSL_CNF_PATH                = "lib"+File.separator+"openssl"+File.separator+"openssl.cnf";
        SAML_PRIVATE_CERT               = "lib"+File.separator+"openssl"+File.separator+"rsaprivkey.pem";

        SAML_PUBLIC_KEY                    = "conf"+File.separator+"samlpublic.key";
        SAML_PRIVATE_KEY                   = "conf"+File.separator+"samlprivate.key";
        SAML_PUBLIC_CERT                   = "conf"+File.separator+"rsacert.pem";

        SAML_PUBLIC_KEY256                    = "conf"+File.separator+"samlpublic256.key";
        SAML_PRIVATE_KEY256                   = "conf"+File.separator+"samlprivate256.key";
        SAML_PUBLIC_CERT256                   = "conf"+File.separator+"rsacert256.pem";

    }
}
