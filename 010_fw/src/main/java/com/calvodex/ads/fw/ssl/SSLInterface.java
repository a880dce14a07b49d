/*
 * Contract for reading a server's HTTPS keystore settings, writing them into the server
 * configuration, and switching the stored password between plain text and an encrypted,
 * placeholder-masked form.
 */
package com.calvodex.ads.fw.ssl;

import java.util.ArrayList;

public interface SSLInterface {

    void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncryptEnabled);

    boolean isSSLEnabled();

    boolean isKeystoreEncryptionEnabled();

    String getKeystoreFile();

    String getKeystorePass();

    String getKeystoreType();

    String getMaskedKeystorePass();

    void setSSLConfiguration();

    String getHTTPSPortConnectionSettings();

    void enableSSLConfiguration();

    boolean verifyKeystorePass();

    boolean setKeystoreMacro();

    boolean removeKeystoreMacro();

    String getEncryptedKeystorePass();

    void setEncryptedKeystorePass();

    void setKeystoreEncryptionStatus(boolean status);

    boolean isKeystoreMacroRemoved();

    void setKeystoreMacroRemoveStatus(boolean status);

    /**
     * Connectors beyond the main SSL one that receive the same keystore settings.
     */
    public ArrayList<String> getAdditionalSSLConnectors();

}
