/*
 * Holds the JSON keys, request attribute names, date format and file locations shared by the SAML
 * single sign-on code. Paths are relative and built with File.separator; the handler prefixes them
 * with the server.home system property.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SSOSAMLConstants {

    public static final String CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
    public static final String AUDIENCE_RESTRICTION = "Audience";
    public static final String PROVIDER_NAME = "ProviderName";
    public static final String EMAIL_ID = "EMAIL_ID";
    public static final String RANDOM_ID = "ID";
    public static final String SERVICE_URL = "SERVICE_URL";
    public static final String SAML_RESPONSE = "SAML_RESPONSE";
    public static final String RELAY_STATE = "RELAY_STATE";
    public static final String SAML_RESPONSE_ISSUER = "SAML_RESPONSE_ISSUER";
    /**
     * Formats instants with milliseconds and a literal Z suffix; the literal is only correct
     * because the static block below pins the zone to UTC. The single instance is shared by all
     * callers.
     */
    public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    public static final String SAML_KEY_ALGORITHM = "RSA";
    /**
     * SAML_PUBLIC_KEY, SAML_PRIVATE_KEY and SAML_PUBLIC_CERT below resolve to the same three paths
     * as these constants.
     */
    public static final String SAML_RESPONSE_TEMPLATE_PATH = "conf" + File.separator + "SAMLResponse.xml";
    public static final String PUBLIC_KEY_PATH = "conf" + File.separator + "samlpublic.key";
    public static final String PRIVATE_KEY_PATH = "conf" + File.separator + "samlprivate.key";
    public static final String X509_CERT_PATH = "conf" + File.separator + "rsacert.pem";
    public static final String OPENSSL_EXE_PATH = "lib" + File.separator + "openssl" + File.separator + "openssl.exe";
    public static final String OPENSSL_CNF_PATH = "lib" + File.separator + "openssl" + File.separator + "openssl.cnf";
    /**
     * Scratch PEM private key that generateSAMLCertificates writes with genrsa and then converts
     * into the DER key files under conf.
     */
    public static final String SAML_PRIVATE_CERT = "lib" + File.separator + "openssl" + File.separator + "rsaprivkey.pem";
    public static final String SAML_PUBLIC_KEY = "conf" + File.separator + "samlpublic.key";
    public static final String SAML_PRIVATE_KEY = "conf" + File.separator + "samlprivate.key";
    public static final String SAML_PUBLIC_CERT = "conf" + File.separator + "rsacert.pem";
    /**
     * Second key set, created with the -sha256 digest argument, kept beside the first so both
     * fingerprints can be shown.
     */
    public static final String SAML_PUBLIC_KEY256 = "conf" + File.separator + "samlpublic256.key";
    public static final String SAML_PRIVATE_KEY256 = "conf" + File.separator + "samlprivate256.key";
    public static final String SAML_PUBLIC_CERT256 = "conf" + File.separator + "rsacert256.pem";
    public static final String SP_SAML_ENC_PRIV_PEM = "conf" + File.separator + "samlencprivkey.pem";
    public static final String SP_SAML_ENC_PUB_PEM = "conf" + File.separator + "samlencpubkey.pem";

    static {
        SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

}
