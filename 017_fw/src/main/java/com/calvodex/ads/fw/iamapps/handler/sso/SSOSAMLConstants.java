/*
 * Central constants for the SAML single sign-on handler: the JSON keys it reads and writes, a
 * shared UTC timestamp format, and the relative locations of the SAML key, certificate and
 * response-template files under conf and of the bundled openssl tool and its files under lib.
 */
package com.calvodex.ads.fw.iamapps.handler.sso;

import java.io.File;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SSOSAMLConstants {

    public static final String CONSUMER_SERVICE_URL = "AssertionConsumerServiceURL";
    public static final String PROVIDER_NAME = "ProviderName";
    public static final String EMAIL_ID = "EMAIL_ID";
    public static final String RANDOM_ID = "ID";
    /**
     * SimpleDateFormat keeps mutable parsing state, so overriding the two core format and parse
     * methods as synchronized serializes every caller of this one static instance, including the
     * convenience overloads that route through them.
     */
    public static final DateFormat SAML_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String source, ParsePosition pos) {
            return super.parse(source, pos);
        }
    };

    static {
        // The trailing 'Z' in the pattern is only a literal character, so the zone must be UTC
        // here; otherwise local time would be printed with a Z suffix.
        SAML_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public final static String SAML_KEY_ALGORITHM = "RSA";
    /**
     * These paths are relative; the handler prefixes them with the server.home system property and
     * a separator before use.
     */
    public final static String SAML_RESPONSE_TEMPLATE_PATH = "conf" + File.separator + "SAMLResponse.xml";
    public final static String PUBLIC_KEY_PATH = "conf" + File.separator + "samlpublic.key";
    public final static String PRIVATE_KEY_PATH = "conf" + File.separator + "samlprivate.key";
    public final static String X509_CERT_PATH = "conf" + File.separator + "rsacert.pem";
    public final static String OPENSSL_EXE_PATH = "lib" + File.separator + "openssl" + File.separator + "openssl.exe";
    public final static String OPENSSL_CNF_PATH = "lib" + File.separator + "openssl" + File.separator + "openssl.cnf";
    public final static String SAML_PRIVATE_CERT = "lib" + File.separator + "openssl" + File.separator + "rsaprivkey.pem";
    public final static String SAML_PUBLIC_KEY = "conf" + File.separator + "samlpublic.key";
    public final static String SAML_PRIVATE_KEY = "conf" + File.separator + "samlprivate.key";
    public final static String SAML_PUBLIC_CERT = "conf" + File.separator + "rsacert.pem";
}
