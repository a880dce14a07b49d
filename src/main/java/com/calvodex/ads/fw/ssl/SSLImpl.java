/*
 * Reads and writes the HTTPS keystore settings of the server. Keystore file, password and type
 * live on the SSL connector in server.xml, the SSL-on flag comes from SSLHandler connection
 * details, and the encryption and macro-removed flags live in system_properties.conf. The
 * constructor fills the fields from those sources. setSSLConfiguration then either rewrites the
 * existing connector or, through enableSSLConfiguration, creates one on a free port. When
 * encryption is on and the password opens the keystore, the password is encrypted into a product
 * parameter and server.xml gets a placeholder, which getKeystorePass resolves by decrypting that
 * parameter.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SSLImpl implements SSLInterface {

    /**
     * Directory holding server.xml and web.xml and their timestamped backups.
     */
    protected String keystoreDir = SSLConstants.SERVER_HOME + File.separator + "conf";
    /**
     * Working values filled by initalize and written out by setSSLConfiguration or
     * enableSSLConfiguration; they are not re-read afterwards, so later edits to server.xml are
     * seen only after a new instance or another initalize call.
     */
    protected boolean isSSLEnabled = false;
    protected String keystoreFile = null;
    protected String keystorePass = null;
    protected String keystoreType = null;
    protected boolean isKeystoreEncryptionEnabled = false;

    private static Logger out = Logger.getLogger("ADSLogger");

    public SSLImpl() {
        // Passing null for every argument makes initalize read each value from the configuration
        // sources.
        initalize(null, null, null, null);
    }

    /**
     * Each non-null argument overrides the configured value and each null falls back to the
     * matching getter, e.g. initalize("new.keystore", null, null, true) keeps the stored password
     * and type. The SSL flag is always re-read and never taken from an argument.
     */
    public void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncryptEnabled) {
        isSSLEnabled = isSSLEnabled();
        this.keystoreFile = (keystoreFile != null ? keystoreFile : getKeystoreFile());
        this.keystorePass = (keystorePass != null ? keystorePass : getKeystorePass());
        this.keystoreType = (keystoreType != null ? keystoreType : getKeystoreType());
        isKeystoreEncryptionEnabled = (isEncryptEnabled != null ? isEncryptEnabled : isKeystoreEncryptionEnabled());
    }

    /**
     * This method reads the ssl enabled status from the connection details.
     *
     * @return status for ssl enabled
     */
    public boolean isSSLEnabled() {
        org.json.JSONObject connection = SSLHandler.getConnectionDetails();
        // optBoolean yields false when the key is absent.
        return connection.optBoolean("IS_SSL_ENABLED");
    }

    /**
     * As isSSLEnabled(), and when the caller passes true, an additional SSL connector in
     * server.xml that has a port also counts as SSL enabled.
     */
    @Override
    public boolean isSSLEnabled(boolean... checkAdditionalSSLConnectors) {
        boolean isSSLEnabled = isSSLEnabled();
        // Additional connectors are checked only when SSL is off and the first vararg is true;
        // with no argument this behaves like isSSLEnabled(). The first connector found with a port
        // ends the search.
        if (!isSSLEnabled && checkAdditionalSSLConnectors.length > 0 && checkAdditionalSSLConnectors[0]) {
            XMLHandler serverXML = new XMLHandler("server.xml");
            for (String sslConnector : getAdditionalSSLConnectors()) {
                if (serverXML.getConnectionSettings("name", sslConnector, "port") != null) {
                    isSSLEnabled = true;
                    break;
                }
            }
        }
        return isSSLEnabled;
    }

    /**
     * This method verifies the product.keystorepass.encrypt property in
     * system_properties.conf for encryption status
     *
     * @return status for keystore password encryption
     */
    public boolean isKeystoreEncryptionEnabled() {
        // Only the exact string "true" counts: a missing property defaults to "false", and "TRUE"
        // also reads as off.
        return StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf").getProperty("product.keystorepass.encrypt", "false").equals("true");
    }

    /**
     * This method retrieves the keystrore password from server.xml
     *
     * @return keystore password
     */
    public String getKeystorePass() {
        String keystorePass = null;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            keystorePass = serverXML.getConnectionSettings("name", "SSL", "keystorePass");
            // When server.xml holds the placeholder rather than a literal password, the real one
            // is decrypted from the stored product parameter. Any failure is logged and null is
            // returned.
            if (getMaskedKeystorePass().equals(keystorePass)) {
                keystorePass = getEncryptedKeystorePass();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getKeystorePass ", e);
        }
        return keystorePass;
    }


    /**
     * This method retrieves the HTTPS port connection details from server.xml
     *
     * @return https port number
     */
    public String getHTTPSPortConnectionSettings() {
        return (new XMLHandler("server.xml")).getConnectionSettings("name", "ssl", "port");
    }

    /**
     * This method will retrieve and decrypt the stored encrypted key store pass.
     *
     * @return decrypted keystore password
     */
    public String getEncryptedKeystorePass() {
        String keystorePass = null;
        try {
            ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
            // In a cluster the parameter name carries the node name, so each node keeps its own
            // password: node n1 reads KEYSTORE_PASS_n1, while a standalone server reads
            // KEYSTORE_PASS. setEncryptedKeystorePass builds the same name.
            String nodeName = ((clusterAdapter != null && !StringUtil.isNullOrEmpty(clusterAdapter.getCurrNodeName())) ? "_" + clusterAdapter.getCurrNodeName() : "");
            keystorePass = CipherUtil.decrypt(com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("KEYSTORE_PASS" + nodeName));
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getEncryptedKeystorePass ", e);
        }
        return keystorePass;
    }

    /**
     * This method retrieves the keystore type from server.xml
     *
     * @return keystoretype
     */
    public String getKeystoreType() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        String type = serverXML.getConnectionSettings("name", "SSL", "keystoreType");
        // A missing or empty keystoreType attribute falls back to the JVM's default keystore type.
        if (type == null || "".equalsIgnoreCase(type)) {
            type = KeyStore.getDefaultType();
        }
        return type;
    }

    /**
     * This method retrieves the keystore file from server.xml
     *
     * @return keystorefile
     */
    public String getKeystoreFile() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionSettings("name", "SSL", "keystoreFile");
    }

    public String getMaskedKeystorePass() {
            // Placeholder written into server.xml in place of the password, built from the product
            // tag name; getKeystorePass compares against this exact string.
            return "${" + CommonUtil.getProductTagName() + ".keystorePass}";
    }

    /**
     * This method is to configure SSL setting in server.xml
     */
    public void setSSLConfiguration() {
        try {
            // The flag captured at initalize chooses the path: an existing connector is rewritten
            // in place, otherwise enableSSLConfiguration adds one.
            if (this.isSSLEnabled) {
                // Take backup of server.xml
                try {
                    // Backups are named by the minute, so a second run within the same minute
                    // overwrites the earlier copy. A failed backup is logged and the update
                    // continues.
                    String ts = new SimpleDateFormat("dd_MM_yyyy_HH_mm").format(new Date());
                    FileUtils.copyFile(new File((keystoreDir + File.separator + "server.xml")), new File(keystoreDir + File.separator + "server_backup_" + ts + ".xml"));
                } catch (IOException e) {
                    out.log(Level.INFO, "Error occurred while taking backup of server.xml : " + e);
                }
                boolean canMaskPass = false;
                // The placeholder is used only if encryption is requested and the keystore really
                // opens with this password. The encrypted copy is stored first, so the placeholder
                // can be resolved once server.xml is written. Otherwise the plain password is
                // written.
                if (isKeystoreEncryptionEnabled && verifyKeystorePass()) {
                    canMaskPass = true;
                    this.setEncryptedKeystorePass();
                }
                XMLHandler serverXML = new XMLHandler("server.xml");
                serverXML.updateConnectionSettings("name", "ssl", "keystoreFile", this.keystoreFile);
                serverXML.updateConnectionSettings("name", "ssl", "keystorePass", (canMaskPass ? getMaskedKeystorePass() : this.keystorePass));
                serverXML.updateConnectionSettings("name", "ssl", "keystoreType", this.keystoreType);
                ArrayList<String> additionalSSLConnectors = this.getAdditionalSSLConnectors();
                // Additional connectors get the same file, password and type as the main one.
                for (String sslConnector : additionalSSLConnectors) {
                    serverXML.updateConnectionSettings("name", sslConnector, "keystoreFile", this.keystoreFile);
                    serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", (canMaskPass ? this.getMaskedKeystorePass() : this.keystorePass));
                    serverXML.updateConnectionSettings("name", sslConnector, "keystoreType", this.keystoreType);
                }
                // All connector changes reach disk in this single write.
                serverXML.writeToFile();
            } else {
                this.enableSSLConfiguration();
            }
            // Runs on both paths, and records the requested encryption flag even when masking was
            // skipped because verification failed.
            this.setKeystoreEncryptionStatus(this.isKeystoreEncryptionEnabled);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getKeystorePass ", e);
        }
    }

    /**
     * This method is to enable SSL setting in server.xml
     */
    public void enableSSLConfiguration() {
        try {
            try {
                String ts = new SimpleDateFormat("dd_MM_yyyy_HH_mm").format(new Date());
                FileUtils.copyFile(new File((keystoreDir + File.separator + "server.xml")), new File(keystoreDir + File.separator + "server_backup_" + ts + ".xml"));
                FileUtils.copyFile(new File((keystoreDir + File.separator + "web.xml")), new File(keystoreDir + File.separator + "web_backup_" + ts + ".xml"));
            } catch (IOException e) {
                out.log(Level.INFO, "Error occurred while taking backup of web.xml and server.xml : " + e);
            }
            boolean canMaskPass = false;
            if (isKeystoreEncryptionEnabled && verifyKeystorePass()) {
                canMaskPass = true;
                this.setEncryptedKeystorePass();
            }
            XMLHandler serverXML = new XMLHandler("server.xml");
            // A missing or non-numeric WebServer port throws here; the outer catch logs it and
            // nothing is written.
            int currentHTTPPort = Integer.parseInt(serverXML.getConnectionSettings("name", "WebServer", "port"));
            // The SSL_PORT system property wins. Otherwise the search starts at the HTTP port plus
            // 363, e.g. 8080 gives 8443.
            int sslPort = System.getProperty("SSL_PORT") != null  ? Integer.parseInt(System.getProperty("SSL_PORT")):(currentHTTPPort + 363);
            // Steps up one port at a time until a free port is found or the port equals
            // SSLAPI.portNo, which is accepted even when in use; e.g. if 8443 and 8444 are taken,
            // 8445 is chosen.
            while (!PersistenceUtil.isPortFree(sslPort, null) && sslPort != SSLAPI.portNo) {
                out.log(Level.INFO, "Checking Free port : " + sslPort++);
            }
            // The HTTP connector's redirectPort is pointed at the chosen port before the SSL
            // connector is created with that same number.
            serverXML.updateConnectionSettings("name", "WebServer", "redirectPort", Integer.toString(sslPort));
            serverXML.createSSLConnector(String.valueOf(sslPort), this.keystoreFile, (canMaskPass ? getMaskedKeystorePass() : this.keystorePass), this.keystoreType);
            (new XMLHandler("web.xml")).updateConfidential(true);
            ArrayList<String> additionalSSLConnectors = this.getAdditionalSSLConnectors();
            for (String sslConnector : additionalSSLConnectors) {
                serverXML.updateConnectionSettings("name", sslConnector, "keystoreFile", this.keystoreFile);
                serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", (canMaskPass ? this.getMaskedKeystorePass() : this.keystorePass));
                serverXML.updateConnectionSettings("name", sslConnector, "keystoreType", this.keystoreType);
            }
            serverXML.writeToFile();
            // Both notification flags are set only after server.xml has been written, and
            // ServerHandler.resetRootElement is called last.
            CommonUtil.setProductParamValue(String.valueOf(com.calvodex.ads.fw.util.CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE", "true");
            CommonUtil.setProductParamValue(String.valueOf(com.calvodex.ads.fw.util.CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE_ON_STARTUP", "true");
            ServerHandler.resetRootElement();
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in enableSSLConfiguration ", e);
        }
    }

    /**
     *
     * This method checks that the keystore can be loaded with the configured
     * password and type
     *
     * @return True/False
     */
    public boolean verifyKeystorePass() {
        boolean result = true;
        try {
            // Only the file name is passed, so a path like /opt/conf/server.keystore becomes
            // server.keystore. Any exception while loading means the password or type does not
            // fit, and the method returns false.
            new SSLKeystore(FilenameUtils.getName(keystoreFile), keystorePass, keystoreType);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in verifyKeystorePass ", e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     *
     * This method will update the server.xml with the mask variable instead of
     * the plane text password
     *
     * @return True/False
     */
    public boolean setKeystoreMacro() {
        boolean result = false;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            String maskedKeystorePass = this.getMaskedKeystorePass();
            // The result reflects only the main ssl connector; failures on additional connectors
            // do not change it, and server.xml is saved only when the main update succeeded.
            result = serverXML.updateConnectionSettings("name", "ssl", "keystorePass", maskedKeystorePass);
            ArrayList<String> additionalSSLConnectors = this.getAdditionalSSLConnectors();
            for (String sslConnector : additionalSSLConnectors) {
                serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", maskedKeystorePass);
            }
            if (result) {
                serverXML.writeToFile();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in setKeystoreMacro", e);
        }
        return result;
    }

    /**
     *
     * This method will update the server.xml with the actual keystore password
     * instead of the mask variable
     *
     * @return True/False
     */
    public boolean removeKeystoreMacro() {
        boolean result = false;
        try {
            XMLHandler serverXML = new XMLHandler("server.xml");
            // getKeystorePass resolves the placeholder, so this variable holds the real, decrypted
            // password, which replaces the macro in plain text.
            String maskedKeystorePass = this.getKeystorePass();
            result = serverXML.updateConnectionSettings("name", "ssl", "keystorePass", maskedKeystorePass);
            ArrayList<String> additionalSSLConnectors = this.getAdditionalSSLConnectors();
            for (String sslConnector : additionalSSLConnectors) {
                serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", maskedKeystorePass);
            }
            if (result) {
                serverXML.writeToFile();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in removeKeystoreMacro", e);
        }
        return result;
    }

    /**
     * This method will encypt the keystore password and store it as KEYSTORE_PASS in db.
     */
    public void setEncryptedKeystorePass() {
        try {
            ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
            String nodeName = ((clusterAdapter != null && !StringUtil.isNullOrEmpty(clusterAdapter.getCurrNodeName())) ? "_" + clusterAdapter.getCurrNodeName() : "");
            // Encrypts the field value set at initalize, not what server.xml currently holds.
            // Failures are only logged, so callers cannot tell whether the value was stored.
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS" + nodeName, CipherUtil.encrypt(keystorePass));
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in setEncryptedKeystorePass ", e);
        }
    }

    /**
     * This method will store the keystore password encryption status in
     * system_properties.conf
     *
     * @param status
     */
    public void setKeystoreEncryptionStatus(boolean status) {
        Properties keystoreProp = new Properties();
        // Stored as "true" or "false", the form that isKeystoreEncryptionEnabled compares against.
        keystoreProp.setProperty("product.keystorepass.encrypt", Boolean.toString(status));
        StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
    }

    /**
     * This method will check in system_properties.conf whether the macro tag
     * was removed from server.xml
     *
     * @return True/False
     */
    public boolean isKeystoreMacroRemoved() {
        // As with the encryption flag, only the exact string "true" counts and a missing property
        // means false.
        return StartupUtil.getProperties(System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf").getProperty("product.keystorepass.macro_removed", "false").equals("true");
    }

    /**
     * This method will update the .conf file with the removal status of the
     * macro tag in server.xml
     *
     * @param status
     */
    public void setKeystoreMacroRemoveStatus(boolean status) {
        Properties keystoreProp = new Properties();
        keystoreProp.setProperty("product.keystorepass.macro_removed", Boolean.toString(status));
        StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
    }

    public ArrayList<String> getAdditionalSSLConnectors() {
        // Returns a new empty list, so every additional-connector loop in this class does nothing
        // unless a subclass overrides this method.
        ArrayList<String> additionalSSLConnectors = new ArrayList<>();
        return additionalSSLConnectors;
    }
}
