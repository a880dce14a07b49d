/*
 * Holds the fixed names, file extensions, store types, cipher lists and protocol lists used by the
 * SSL code. Several of them switch between a BCFKS set and a JKS/PKCS12 set depending on whether
 * FIPS mode is on. That flag is read once when the class loads, and every dependent constant is
 * computed from it at that moment.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.CommonUtil;

public final class SSLConstants {
    /**
     * Private so the holder is never instantiated.
     */
    private SSLConstants() {
    }
    
    /**
     * This field is not final, but the constants below copy its value during class initialisation,
     * so changing it later does not change them. Static fields initialise in textual order, so it
     * must stay declared above every constant that reads it, or those constants would see false.
     */
    public  static boolean isFIPSModeEnabled = CommonUtil.isFIPSModeEnabled();

    public static final String DEFAULT_KEYSTORE_PASSWORD    = "adventnet";                  //No I18N
    public static final String DEFAULT_KEYSTORE_DIR         = "conf";                       //No I18N
    public static final String DEFAULT_JKS_KEYSTORE_FILE    = "ssl.jks";                        //No I18N
    static final String DEFAULT_BCFKS_KEYSTORE_FILE = "ssl.bcfks";                      //No I18N
    /**
     * Resolves to ssl.bcfks in FIPS mode and ssl.jks otherwise. DEFAULT_STORE_FILE,
     * DEFAULT_KEYSTORE_TYPE and DEFAULT_STORE_FILE_EXT follow the same switch; outside FIPS mode
     * they give server.p12, PKCS12 and .p12.
     */
    public static final String DEFAULT_KEYSTORE_FILE        = isFIPSModeEnabled ? DEFAULT_BCFKS_KEYSTORE_FILE : DEFAULT_JKS_KEYSTORE_FILE;
    public static final String DEFAULT_PFX_STORE_FILE       = "server.p12";                 //No I18N
    public static final String DEFAULT_BCFKS_STORE_FILE    = "server.bcfks";                //No I18N
    public static final String DEFAULT_STORE_FILE           = isFIPSModeEnabled ? DEFAULT_BCFKS_STORE_FILE : DEFAULT_PFX_STORE_FILE;


    static final String KEY_PASS            = "KEY_PASS";                                   //No I18N
    static final String ALIAS               = "ALIAS";                                      //No I18N
 
    static final String KEYSTORE_ENTRY_TABLE = "ADSKeystoreEntry";                          //No I18N
    /**
     * Read from the server.home system property at class load. If the property is unset the value
     * is null, and string concatenation then produces paths that start with "null".
     */
    public static final String SERVER_HOME          = System.getProperty("server.home");    //No I18N
    static final String DEFAULT_PRIVATE_KEY_ALGORITHM      = "DES-EDE3-CBC";                //No I18N
    static final String DEFAULT_CERTIFICATE_PATH_ALGORITHM = "PKIX";                        //No I18N

    public static final String PFX_STORE_TYPE = "PKCS12";             //No I18N
    public static final String BCFKS_STORE_TYPE = "BCFKS";             //No I18N
    public static final String DEFAULT_KEYSTORE_TYPE = isFIPSModeEnabled ? BCFKS_STORE_TYPE : PFX_STORE_TYPE;  //No I18N

    
    static final String DEFAULT_KEY_PAIR_ALGORITHM = "RSA";     //No I18N
    public static final String DEFAULT_CIPHERS = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"
            + ",TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";                  //No I18N
    
    /**
     * The same list as DEFAULT_CIPHERS minus TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, so seven
     * suites instead of eight, comma-separated without spaces.
     */
    public static final String DEFAULT_FIPS_CIPHERS = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"  //No I18N
            + ",TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";      //No I18N
    
    static final String DER_EXT = ".der";           //No I18N
    static final String CER_EXT = ".cer";           //No I18N
    static final String CRT_EXT = ".crt";           //No I18N
    static final String PFX_EXT = ".pfx";           //No I18N
    static final String P12_EXT = ".p12";            //No I18N
    static final String P7B_EXT = ".p7b";           //No I18N
    static final String PEM_EXT = ".pem";           //No I18N
    
    /**
     * These extensions keep the leading dot, unlike the bare names in ALLOWED_CERTIFICATE_TYPES.
     */
    public static final String CSR_EXT = ".csr";           //No I18N

    static final String JKS_EXT     = ".jks";       //No I18N
    static final String BCFKS_EXT = ".bcfks";   // No I18N

    static final String DEFAULT_STORE_FILE_EXT = isFIPSModeEnabled ? BCFKS_EXT : P12_EXT;

    /**
     * The standard extended key usage identifier for TLS server authentication.
     */
    public static final String SERVER_AUTHENTICATION_OID = "1.3.6.1.5.5.7.3.1"; //No I18N
    
    /**
     * FIPS mode drops pfx, p12 and jks, leaving six of the nine types.
     */
    public static final String[] ALLOWED_CERTIFICATE_TYPES = isFIPSModeEnabled 

    		// jks, pfx and p12 are not allowed in FIPS mode
    		                                                        ? new String[]{"cer", "crt", "p7b", "pem", "der", "keystore"}
    		                                                        : new String[]{"cer", "crt", "p7b", "pfx", "pem", "p12", "der", "jks", "keystore"};
    
    /**
     * Minimum store password length: 14 under FIPS and 0 otherwise.
     */
    public static final int REQUIRED_PASSWORD_LENGTH = isFIPSModeEnabled ? 14 : 0;
    /**
     * A comma-separated list; DEFAULT_FIPS_PROTOCOLS below lists only TLSv1.2.
     */
    public static final String DEFAULT_PROTOCOLS = "TLSv1,TLSv1.1,TLSv1.2";
    public static final String DEFAULT_FIPS_PROTOCOLS = "TLSv1.2";
}
