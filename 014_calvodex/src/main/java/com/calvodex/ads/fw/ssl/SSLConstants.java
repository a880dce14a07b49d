package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.security.KeyStore;

/**
 * Holds single entry of SSL Constants.
 */
public final  class SSLConstants {
	/**
	 * Holds constants only and cannot be instantiated. The values are fixed when the class loads.
	 * SERVER_HOME is null when the server.home property is unset, and DEFAULT_CERTIFICATE_DIR
	 * passes "certificates" as the default product parameter.
	 */
	private SSLConstants() {}
	/**
	 * Contains the default key store type.
	 */
	static final String DEFAULT_KEYSTORE_TYPE = KeyStore.getDefaultType();

	/**
	 * Contains the default key store file name.
	 */
	static final String DEFAULT_KEYSTORE_FILE = "ssl" + SSLConstants.JKS_EXT;

	/**
	 * File name of the PKCS12 store, matching PFX_STORE_TYPE.
	 */
	public static final String DEFAULT_PFX_STORE_FILE = "server.p12";

	/**
	 * Contains the default key store password.
	 */
	public static final String DEFAULT_KEYSTORE_PASSWORD = "adventnet";

	/**
	 * Contains the directory where key store will get saved.
	 */
	public static final String DEFAULT_KEYSTORE_DIR           = "conf";

	/**
	 * Certificate store directory
	 */
	public static final String DEFAULT_CERTIFICATE_DIR 		  = CommonUtil.getProductParamValue("CERTIFICATE_DIR", "certificates");

	/**
	 * Contains key pass constant.
	 */
	
	static final String KEY_PASS	= "KEY_PASS";

	/**
	 * Contains alias constants.
	 */
	static final String ALIAS		= "ALIAS";

	/**
	 * Contains the table name for key store entry.
	 */
	static final String KEYSTORE_ENTRY_TABLE = "ADSKeystoreEntry";

	/**
	 * Contains the server home directory.
	 */
	public static final String SERVER_HOME		= System.getProperty("server.home");

	/**
	 * OpenSSL cipher name for triple DES in CBC mode, used when a private key is written out
	 * encrypted.
	 */
	static final String DEFAULT_PRIVATE_KEY_ALGORITHM = "DES-EDE3-CBC";
	
	/**
	 * Store type name as accepted by java.security.KeyStore for .p12 and .pfx files.
	 */
	public static final String PFX_STORE_TYPE = "PKCS12";

	/**
	 * Contains the default certificate path algorithm.
	 */
	static final String DEFAULT_CERTIFICATE_PATH_ALGORITHM = "PKIX";

	/**
	 * Contains the default key pair algorithm.
	 */
	static final String DEFAULT_KEY_PAIR_ALGORITHM = "RSA";

	/**
	 * Contains the DER file extension.
	 */
	static final String DER_EXT = ".der";

	/**
	 * Contains the certificate file extension.
	 */
	static final String CER_EXT = ".cer";

	/**
	 * Contains the CRT file extension.
	 */
	static final String CRT_EXT = ".crt";

	/**
	 * Contains the pfx file extension
	 */
	static final String PFX_EXT = ".pfx";

	/**
	 * Contains the p12 file extension
	 */
	static final String P12_EXT = ".pfx";

	/**
	 * Contains the p7b file extension.
	 */
	static final String P7B_EXT = ".p7b";

	/**
	 * Contains the PEM file extension.
	 */
	static final String PEM_EXT = ".pem";

	/**
	 * Contains the CSR file extension.
	 */
	static final String CSR_EXT = ".csr";

	/**
	 * Contains the Java key store file extension.
	 */
	static final String JKS_EXT = ".jks";
}
