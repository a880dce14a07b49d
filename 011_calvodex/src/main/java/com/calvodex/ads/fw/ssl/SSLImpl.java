/*
 * Reads and writes the HTTPS keystore settings held in the server.xml connectors, and can switch a
 * server from plain HTTP to HTTPS. initalize fills the keystore file, pass, type and encryption
 * flag from its arguments or, for each null argument, from server.xml and system_properties.conf;
 * the write methods then use those fields. When encryption is on and the pass opens the keystore,
 * the pass is encrypted into a cluster or product parameter and server.xml gets a
 * ${tag.keystorePass} placeholder instead, which getKeystorePass later turns back into the
 * decrypted pass. Keystore settings written to the SSL connector are also written to each name
 * from getAdditionalSSLConnectors. Pass handling and the server.xml write methods catch
 * exceptions, log them at INFO and fall back to null or false instead of throwing.
 */
package com.calvodex.ads.fw.ssl;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.security.CipherUtil;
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

/**
 * This is the Implementation of SSLInterface.
 */
public class SSLImpl implements SSLInterface {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Directory holding server.xml and web.xml; timestamped backups of both are copied here before
     * they are changed.
     */
    protected String keystoreDir = SSLConstants.SERVER_HOME + File.separator + "conf";

    /**
     * Snapshot taken in initalize; setSSLConfiguration uses it to choose between updating an
     * existing SSL connector and creating one, and nothing in this class refreshes it afterwards.
     */
    protected boolean isSSLEnabled = false;
    protected String keystoreFile = null;
    protected String keystorePass = null;
    protected String keystoreType = null;
    protected boolean isKeystoreEncryptionEnabled = false;

    /**
     * Passing all nulls makes initalize read every keystore value from the current configuration.
     */
    public SSLImpl() {
        initalize(null, null, null, null);
    }

    @Override
    public void initalize(String keystoreFile, String keystorePass, String keystoreType, Boolean isEncryptEnabled) {
        // Check whether ssl enabled on startup or not
        isSSLEnabled = isSSLEnabled();

        // A null argument means "use what is configured now", so a caller can override only some
        // values, e.g. a new pass while keeping the file and type from server.xml.
        this.keystoreFile = keystoreFile != null ? keystoreFile : getKeystoreFile();
        this.keystorePass = keystorePass != null ? keystorePass : getKeystorePass();
        this.keystoreType = keystoreType != null ? keystoreType : getKeystoreType();
        // isEncryptEnabled is a Boolean so that null can mean "read product.keystorepass.encrypt"
        // rather than false.
        this.isKeystoreEncryptionEnabled = isEncryptEnabled != null ? isEncryptEnabled : isKeystoreEncryptionEnabled();
    }

    @Override
    public boolean isSSLEnabled(boolean... checkAdditionalSSLConnectors) {
        // optBoolean returns false when IS_SSL_ENABLED is missing, so absent connection details
        // count as SSL off.
        JSONObject connection = SSLHandler.getConnectionDetails();
        boolean isSSLEnabled = connection.optBoolean("IS_SSL_ENABLED");
        // Only the first vararg is looked at, and only when the main flag is false; a call with no
        // arguments, as in initalize, never checks the additional connectors.
        if (!isSSLEnabled && checkAdditionalSSLConnectors.length > 0 && checkAdditionalSSLConnectors[0]) {
            XMLHandler serverXML = new XMLHandler("server.xml");

            // Check if any additional connector is using SSL
            ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
            // Any additional connector that has a port attribute is enough to treat SSL as
            // enabled.
            for(String sslConnector : additionalSSLConnectors) {
                String https = serverXML.getConnectionSettings("name", sslConnector, "port");
                if (https != null) {
                    isSSLEnabled = true;
                    break;
                }
            }
        }
        return isSSLEnabled;
    }

    @Override
    public boolean isKeystoreEncryptionEnabled() {
        String keystoreProp = System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf";
        Properties keystorePro = StartupUtil.getProperties(keystoreProp);
        // Only the exact lowercase text "true" enables encryption; a missing property or "TRUE"
        // counts as disabled.
        return keystorePro.getProperty("product.keystorepass.encrypt", "false").equals("true");
    }

    @Override
    public String getKeystorePass() {
        String keystorePass = null;

        try {
            XMLHandler serverXML = new XMLHandler("server.xml");

            // The SSL connector is checked first; the additional connectors are only searched when
            // it has no keystorePass, and the first one that has a value wins.
            keystorePass = serverXML.getConnectionSettings("name", "SSL", "keystorePass");

            if (keystorePass == null) {
                // Now check whether here is using the additional SSL connector
                ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
                for(String sslConnector : additionalSSLConnectors) {
                    keystorePass = serverXML.getConnectionSettings("name", sslConnector, "keystorePass");
                    if (keystorePass != null) {
                        break;
                    }
                }
            }
            // A stored placeholder is replaced by the decrypted stored pass, so callers always get
            // a usable pass. A null pass fails this equals check and is returned as null.
            if(getMaskedKeystorePass().equals(keystorePass)){
                keystorePass = getEncryptedKeystorePass();
            }

        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getKeystorePass ", e);
        }

        return keystorePass;
    }

    @Override
    public String getHTTPSPortConnectionSettings() {
        return new XMLHandler("server.xml").getConnectionSettings("name", "ssl", "port");
    }

    @Override
    public String getEncryptedKeystorePass() {
        String keystorePass = null;
        try {
            ClusterAdapter clusterAdapter = ObjectFactory.getClusterAdapter();
            // With clustering on, each node keeps its own pass under a key that ends in the
            // current node name.
            if(clusterAdapter!=null && clusterAdapter.isClusteringEnabled()) {
                keystorePass = clusterAdapter.getClusterParam("KEYSTORE_PASSWORD_" + clusterAdapter.getCurrNodeName());
                // A missing cluster parameter falls back to a node-specific product parameter,
                // e.g. KEYSTORE_PASS_<node>.
                if(keystorePass == null) {
                    keystorePass = CommonUtil.getProductParamValue("KEYSTORE_PASS_" + clusterAdapter.getCurrNodeName());
                }
            } else {
                keystorePass = CommonUtil.getProductParamValue("KEYSTORE_PASS");
            }
            // Despite the method name, the value returned is the decrypted pass; a missing
            // parameter is returned as null without calling decrypt.
            if(keystorePass != null) {
                keystorePass = CipherUtil.decrypt(keystorePass);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getEncryptedKeystorePass ", e);
        }
        return keystorePass;
    }

    @Override
    public String getKeystoreType() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        String type = serverXML.getConnectionSettings("name", "SSL", "keystoreType");
        // A missing or empty keystoreType falls back to the JVM default type from
        // KeyStore.getDefaultType().
        return type!=null && !"".equalsIgnoreCase(type) ? type : KeyStore.getDefaultType();
    }

    @Override
    public String getKeystoreFile() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionSettings("name", "SSL", "keystoreFile");
    }

    @Override
    public String getMaskedKeystorePass() {
        // Builds the placeholder written into server.xml in place of the real pass; for a product
        // tag T the result is ${T.keystorePass}. getKeystorePass compares against this exact text.
        return "${" + CommonUtil.getProductTagName() + "." + "keystorePass" + "}";
    }

    @Override
    public void setSSLConfiguration() {
        try {
            // SSL already on means the connectors exist and only their keystore attributes need
            // rewriting; otherwise enableSSLConfiguration builds the HTTPS setup.
            if(isSSLEnabled) {
                try {
                    // The backup name carries day, month, year, hour and minute, so two runs
                    // within the same minute produce the same backup file name.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
                    String ts = formatter.format(new Date());
                    FileUtils.copyFile(new File(keystoreDir + File.separator + "server.xml"), new File(keystoreDir + File.separator + "server_backup_" + ts + ".xml"));
                } catch(IOException e){
                    out.log(Level.INFO, "Error occurred while taking backup of server.xml : " + e);
                }

                // The placeholder is written only when the pass actually opens the keystore;
                // otherwise the plain pass is written even if encryption was requested.
                boolean canMaskPass = false;
                if(isKeystoreEncryptionEnabled) {
                    if(verifyKeystorePass()){
                        canMaskPass = true;
                        // The encrypted pass must be stored before server.xml holds the
                        // placeholder, because getKeystorePass resolves the placeholder from that
                        // stored value.
                        setEncryptedKeystorePass();
                    }
                }

                XMLHandler serverXML = new XMLHandler("server.xml");
                serverXML.updateConnectionSettings("name", "ssl", "keystoreFile", keystoreFile);
                // Each keystore attribute is updated on the connector named "ssl" and then on
                // every additional connector, and the file is written once at the end.
                serverXML.updateConnectionSettings("name", "ssl", "keystorePass", canMaskPass ? getMaskedKeystorePass() : keystorePass);
                serverXML.updateConnectionSettings("name", "ssl", "keystoreType", keystoreType);

                // Update all additional SSL connectors
                ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
                for(String sslConnector : additionalSSLConnectors) {
                    serverXML.updateConnectionSettings("name", sslConnector, "keystoreFile", keystoreFile);
                    serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", canMaskPass ? getMaskedKeystorePass() : keystorePass);
                    serverXML.updateConnectionSettings("name", sslConnector, "keystoreType", keystoreType);
                }
                serverXML.writeToFile();
            } else {
                // Runs the full HTTPS setup, which applies the same encryption and placeholder
                // logic.
                enableSSLConfiguration();
            }
            // The requested encryption flag is saved in both branches, even when verification
            // failed and the plain pass went into server.xml.
            setKeystoreEncryptionStatus(isKeystoreEncryptionEnabled);
        } catch(Exception e){
            out.log(Level.INFO, "Exception in getKeystorePass ", e);
        }
    }


    @Override
    public void enableSSLConfiguration() {
        try {
            try {
                // Both server.xml and web.xml are backed up under one timestamp, since both are
                // changed below; a failed copy is only logged and the setup still continues.
                SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm");
                String ts = formatter.format(new Date());
                FileUtils.copyFile(new File(keystoreDir + File.separator + "server.xml"), new File(keystoreDir + File.separator + "server_backup_" + ts + ".xml"));
                FileUtils.copyFile(new File(keystoreDir + File.separator + "web.xml"), new File(keystoreDir + File.separator + "web_backup_" + ts + ".xml"));
            } catch(IOException e){
                out.log(Level.INFO, "Error occurred while taking backup of web.xml and server.xml : " + e);
            }

            boolean canMaskPass = false;
            if(isKeystoreEncryptionEnabled) {
                if(verifyKeystorePass()){
                    canMaskPass = true;
                    setEncryptedKeystorePass();
                }
            }

            XMLHandler serverXML = new XMLHandler("server.xml");
            // If the WebServer connector has no port, parseInt throws, the outer catch logs it,
            // and nothing below runs, so neither file is rewritten.
            int currentHTTPPort = Integer.parseInt(serverXML.getConnectionSettings("name", "WebServer", "port"));
            // Without an SSL_PORT system property, the HTTPS port is the HTTP port plus 363, e.g.
            // 8080 gives 8443.
            int sslPort = System.getProperty("SSL_PORT") != null ? Integer.parseInt(System.getProperty("SSL_PORT")) : currentHTTPPort + 363;
            // Steps up one port at a time until a free one is found or the port equals
            // SSLAPI.portNo, which is accepted even if in use. The post-increment logs the port
            // just rejected, e.g. 8443 busy logs 8443 and then tries 8444.
            while (!PersistenceUtil.isPortFree(sslPort, null) && sslPort != SSLAPI.portNo) {
                out.log(Level.INFO, "Checking Free port : " + sslPort++);
            }

            // Change HTTP redirection port to SSL port
            serverXML.updateConnectionSettings("name", "WebServer", "redirectPort", Integer.toString(sslPort));

            // Create HTTPS Connector
            serverXML.createSSLConnector(String.valueOf(sslPort), keystoreFile, canMaskPass ? getMaskedKeystorePass() : keystorePass, keystoreType);

            // Set <confidential> to true in web.xml
            XMLHandler webXML = new XMLHandler("web.xml");
            // Marks the web application as requiring a confidential transport, so plain HTTP
            // requests go to the redirectPort set above.
            webXML.updateConfidential(true);

            // Update all additional SSL connectors
            ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
            for(String sslConnector : additionalSSLConnectors) {
                serverXML.updateConnectionSettings("name", sslConnector, "keystoreFile", keystoreFile);
                serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", canMaskPass ? getMaskedKeystorePass() : keystorePass);
                serverXML.updateConnectionSettings("name", sslConnector, "keystoreType", keystoreType);
            }
            // Both notification flags are stored before server.xml is written, so a failure in
            // writeToFile still leaves them set.
            CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE", "true");
            CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "NOTIFY_CONNECTION_CHANGE_ON_STARTUP", "true");

            serverXML.writeToFile();

            // Called after the XML edits have been written.
            ServerHandler.resetRootElement();
        } catch(Exception e){
            out.log(Level.INFO, "Exception in enableSSLConfiguration ", e);
        }
    }

    @Override
    public boolean verifyKeystorePass() {
        boolean result = true;
        // Only the file-name part of keystoreFile is passed on, e.g. conf/server.keystore becomes
        // server.keystore. Any exception from loading counts as a wrong pass, including a missing
        // file.
        try {
            // Loading the keystore fails if the pass is not valid
            new SSLKeystore(FilenameUtils.getName(keystoreFile), keystorePass, keystoreType);
        } catch(Exception e){
            out.log(Level.INFO, "Exception in verifyKeystorePass ",e.getMessage());
            result = false;
        }
        return result;
    }

    @Override
    public boolean setKeystoreMacro() {
        boolean result = false;

        try {
            XMLHandler serverXML = new XMLHandler("server.xml");

            //Set masked pass in server.xml
            String maskedKeystorePass = getMaskedKeystorePass();

            // Each update overwrites result, so the value returned and the check before writing
            // reflect only the last connector updated.
            result = serverXML.updateConnectionSettings("name", "ssl", "keystorePass", maskedKeystorePass);
            //Update all additional SSL connectors
            ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
            for(String sslConnector : additionalSSLConnectors) {
                result = serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", maskedKeystorePass);
            }

            if(result) {
                serverXML.writeToFile();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in setKeystoreMacro", e);
        }
        return result;
    }

    @Override
    public boolean removeKeystoreMacro() {
        boolean result = false;

        try {
            XMLHandler serverXML = new XMLHandler("server.xml");

            //Set the actual keystore pass in server.xml
            String maskedKeystorePass = getKeystorePass();

            // getKeystorePass resolves a stored placeholder to the decrypted pass, so this writes
            // the real pass back into every SSL connector.
            result = serverXML.updateConnectionSettings("name", "ssl", "keystorePass", maskedKeystorePass);
            //Update all additional SSL connectors
            ArrayList<String> additionalSSLConnectors = getAdditionalSSLConnectors();
            for(String sslConnector : additionalSSLConnectors) {
                result = serverXML.updateConnectionSettings("name", sslConnector, "keystorePass", maskedKeystorePass);
            }

            if(result) {
                serverXML.writeToFile();
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in removeKeystoreMacro", e);
        }
        return result;
    }

    @Override
    public void setEncryptedKeystorePass() {
        try {
            ClusterAdapter clusterAdapter = ObjectFactory.getClusterAdapter();
            // Encrypts the keystorePass field set in initalize, not the value currently in
            // server.xml.
            String keyStoreEncryptedPass = CipherUtil.encrypt(keystorePass);
            // With clustering on, only the node-specific cluster parameter is written; the
            // product-parameter fallback that getEncryptedKeystorePass reads is not updated here.
            if(clusterAdapter!=null && clusterAdapter.isClusteringEnabled()) {
                clusterAdapter.setClusterParam("KEYSTORE_PASSWORD_" + clusterAdapter.getCurrNodeName(), keyStoreEncryptedPass);
            } else {
                CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "KEYSTORE_PASS", keyStoreEncryptedPass);
            }
        } catch(Exception e){
            out.log(Level.INFO, "Exception in setEncryptedKeystorePass ", e);
        }
    }

    @Override
    public void setKeystoreEncryptionStatus(boolean status) {
        Properties keystoreProp = new Properties();
        // The flag is stored as the text "true" or "false", the form isKeystoreEncryptionEnabled
        // checks for.
        keystoreProp.setProperty("product.keystorepass.encrypt", Boolean.toString(status));
        StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
    }

    @Override
    public boolean isKeystoreMacroRemoved() {
        String keystoreProp = System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf";
        Properties keystorePro = StartupUtil.getProperties(keystoreProp);
        // As with the encryption flag, only the exact text "true" counts, and a missing property
        // means the placeholder has not been removed.
        return keystorePro.getProperty("product.keystorepass.macro_removed", "false").equals("true");
    }

    @Override
    public void setKeystoreMacroRemoveStatus(boolean status) {
        Properties keystoreProp = new Properties();
        keystoreProp.setProperty("product.keystorepass.macro_removed", Boolean.toString(status));
        StartupUtil.storeProperties(keystoreProp, System.getProperty("server.home") + File.separator + "conf" + File.separator + "system_properties.conf");
    }

    @Override
    public ArrayList<String> getAdditionalSSLConnectors() {
        // Returns a fresh empty list, so with this class alone every loop over additional
        // connectors does nothing.
        return new ArrayList<>();
    }
}
