package com.calvodex.ads.fw.ssl;

import java.util.ArrayList;

/**
 * This interface consist the methods that handles the SSL related operations.
 */
public interface SSLInterface {

    /**
     * This checks whether the product is running SSL enabled or not.
     * @param checkAdditionalSSLConnectors - Check additional SSL connectors or not.
     * @return boolean
     */
    boolean isSSLEnabled(boolean... checkAdditionalSSLConnectors);

    /**
     * This checks whether the keystore encryption enabled or not.
     * @return boolean
     */
    boolean isKeystoreEncryptionEnabled();

    /**
     * This method will return Keystore file name used in server.xml
     * @return Keystore file name
     */
    String getKeystoreFile();

    /**
     * This method will return the keystore pass used in server.xml
     * If server.xml holds the masked pass, the stored pass is decrypted
     * and returned.
     * @return Keystore Pass
     */
    String getKeystorePass();

    /**
     * Gets Keystore type.
     * @return Keystore type
     */
    String getKeystoreType();

    /**
     * Gets Masked Keystore pass
     * @return Masked Keystore pass
     */
    String getMaskedKeystorePass();

    /**
     * Writes the keystore details into the SSL connectors of server.xml,
     * masking the keystore pass when keystore encryption is enabled.
     */
    void setSSLConfiguration();

    /**
     * Get HTTPS port from connection setting.
     * @return String - HTTPS port.
     */
    String getHTTPSPortConnectionSettings();

    /**
     * This method will enable ssl by enabling Https Connector tag in server.xml
     */
    void enableSSLConfiguration();

    /**
     * This method verifies whether the given keystore pass is valid or not
     * @return boolean
     */
    boolean verifyKeystorePass();

    /**
     * This method will set the masked keystore pass in server.xml file
     * @return boolean
     */
    boolean setKeystoreMacro();

    /**
     * This method will remove the masked keystore pass in server.xml file
     * @return boolean
     */
    boolean removeKeystoreMacro();

    /**
     * This will return the stored keystore pass after decrypting it.
     * @return String - Decrypted keystore pass.
     */
    String getEncryptedKeystorePass();

    /**
     * This will encrypt the keystore pass and store it as a cluster
     * parameter or product parameter.
     */
    void setEncryptedKeystorePass();

    /**
     * Set keystore encryption status to given status.
     * @param status
     */
    void setKeystoreEncryptionStatus(boolean status);

    /**
     * Check whether keystore macro is removed or not
     * @return boolean
     */
    boolean isKeystoreMacroRemoved();

    /**
     * Sets the keystore macro removal status to the given status
     * @param status
     */
    void setKeystoreMacroRemoveStatus(boolean status);

    /**
     * Initializes keystore details
     * @param keystoreFile - Keystore file name
     * @param keystorePass - Keystore pass
     * @param keystoreType - Keystore type
     * @param isEncryptEnabled - Whether keystore encryption is enabled
     */
    void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncryptEnabled);

    /**
     * This returns ArrayList containing all additional SSL Connectors.
     * @return ArrayList of additional SSL connector names
     */
    ArrayList<String> getAdditionalSSLConnectors();
}
