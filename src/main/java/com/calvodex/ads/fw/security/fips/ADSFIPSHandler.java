/*
 * Prepares the server to run in FIPS mode, on top of the framework's default FIPS handler.
 * configureSecureConnection adds the jars under lib/fips to the system class loader, registers the
 * BouncyCastle provider, converts the SSL keystores to BCFKS and points the SSL connector in
 * server.xml at the new store before delegating to the parent. preHandle stops the process when
 * NTLM SSO is on or SSL is off. postHandle records the FIPS feature, switches LDAP SSL on for
 * domains and reconfigures the Elasticsearch install.
 */
package com.calvodex.ads.fw.security.fips;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ssl.SSLInterface;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.ads.startup.util.ServerHandler;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.fips.DefaultFIPSHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSFIPSHandler extends DefaultFIPSHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSFIPSHandler.class.getName());

    /**
     * Ends with a separator so keystore file names can be appended directly; if server.home is
     * unset the path starts with the text "null".
     */
    protected String keystoreFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator;

    /**
     * @inheritDoc
     */
    @Override
    public void init(boolean isColdStart) throws Exception {
        // The parent's initialisation always runs first; the cache repository is set up only when
        // this is not a cold start.
        super.init(isColdStart);
        if(isColdStart == false) {
            CommonUtil.intializeCacheRepository();
        }
    }

    @Override
    public void configureSecureConnection() {
        // Steps run in order: BCFKS keystores can be created only after the provider that supplies
        // that type is registered. Any exception is logged and swallowed, skipping the remaining
        // steps, including the parent's configuration.
        try {
            CommonUtil.setFIPSModeStatus(true);
            loadFIPSJars();
            Security.addProvider(CommonUtil.getBouncyCastleProvider(CommonUtil.isFIPSModeEnabled()));
            migrateCert();
            super.configureSecureConnection();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while configuring secure connection ", e);
        }
    }

    private void migrateCert() throws Exception {
        SSLInterface sslImpl = ADSObjectBuilder.getInstance().getSSLImpl();
        String cerPass = sslImpl.getKeystorePass();
        // server.p12 is opened with the keystore password, while ssl.jks is opened with a fixed
        // literal; both use the keystore password for their key entries. Each result is written
        // next to its source, e.g. conf/server.bcfks and conf/ssl.bcfks.
        migrateCert("server.p12", cerPass, cerPass, "PKCS12", "BCFKS");
        migrateCert("ssl.jks", "<ssl-keystore-password>", cerPass, "JKS", "BCFKS");
        Properties properties = new Properties();
        // Only server.bcfks is wired into the SSL connector, with the product's ciphers and
        // protocols.
        properties.setProperty("keystoreFile", "./conf/server.bcfks");
        properties.setProperty("keystoreType", "BCFKS");
        properties.setProperty("ciphers", XMLHandler.getProductCiphers());
        properties.setProperty("sslEnabledProtocols", XMLHandler.getProductProtocols());
        ServerHandler.updateValues("Connector", "name", "SSL", properties);

        //remove WebServer connector
        ServerHandler.remove("Connector", "name", "WebServer");
    }

    /**
     * Copies every entry of one keystore into a new keystore of another type, then renames the
     * source to a backup. Because the source is gone afterwards, a later call finds no file, logs
     * a warning and converts nothing.
     */
    private void migrateCert(final String certFileName, final String certFilePass,final String certKSPass,final String curKsType,final String destKsType) throws Exception {

        String certFileLocation = keystoreFilePath + certFileName;
        File curFile = new File(certFileLocation);

        if (!curFile.exists()) {
            LOGGER.log(Level.WARNING, "Certificate file doesn't exist: " + certFileLocation);
            return;
        }

        String curFilePath = curFile.getAbsolutePath();
        // Inserts "_old" before the last extension, e.g. /srv/conf/server.p12 becomes
        // /srv/conf/server_old.p12.
        String bkpFile = curFilePath.substring(0, curFilePath.lastIndexOf(".")) + "_old" + curFilePath.substring(curFilePath.lastIndexOf("."));

        try (FileInputStream inputStream = new FileInputStream(curFilePath)) {
            KeyStore sourceKeyStore = KeyStore.getInstance(curKsType);
            sourceKeyStore.load(inputStream,certFilePass.toCharArray());

            KeyStore destKeyStore = KeyStore.getInstance(destKsType);
            // Loading with null stream and password creates an empty keystore to fill.
            destKeyStore.load(null, null);

            Enumeration<String> aliases = sourceKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String aliasName = aliases.nextElement();
                // Trusted certificate entries carry no password, so null is passed; key entries
                // are read and rewritten under the same key password.
                KeyStore.ProtectionParameter protection = sourceKeyStore.isCertificateEntry(aliasName) ? null : new KeyStore.PasswordProtection(certKSPass.toCharArray());
                KeyStore.Entry entry = sourceKeyStore.getEntry(aliasName, protection);
                destKeyStore.setEntry(aliasName,entry,protection);
            }

            // Swaps the extension for .bcfks, e.g. /srv/conf/ssl.jks becomes /srv/conf/ssl.bcfks;
            // the store password is the same one used to open the source.
            certFileLocation = curFilePath.substring(0, curFilePath.lastIndexOf(".")) + ".bcfks";
            try (FileOutputStream outputStream = new FileOutputStream(certFileLocation)) {
                destKeyStore.store(outputStream,certFilePass.toCharArray());
                LOGGER.log(Level.INFO, "Converted certificate " + certFileName + " to " + destKsType);
            }
        } catch (Exception e) {
            // On any failure the method returns before the rename, so the original keystore stays
            // in place and is tried again on the next call.
            LOGGER.log(Level.INFO, "Error migrating certificate: "+e.getMessage(), e);
            return;
        }

        // A failed rename is not logged and leaves the source in place.
        boolean isRenamed = curFile.renameTo(new File(bkpFile));
        if(isRenamed){
            LOGGER.log(Level.INFO, "Successfully backed up old file to: "+bkpFile);
        }
    }

    private void loadFIPSJars() throws MalformedURLException, FileNotFoundException, InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Invokes the protected addURL of URLClassLoader through reflection so the FIPS jars join
        // the system class path at runtime.
        URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class < ? > urlClass = URLClassLoader.class;
        Method method = urlClass.getDeclaredMethod("addURL", new Class[] {
            URL.class
        });

        method.setAccessible(true);
        File folder = new File(System.getProperty("server.home") + File.separator + "lib" + File.separator + "fips");
        File[] jarFile = folder.listFiles();
        for (File file: jarFile) {
            // Any non-jar file in the folder aborts loading with an exception; jars added before
            // it stay on the class path.
            if (!file.getName().endsWith(".jar")) {
                throw new FileNotFoundException("FIPS dependent jar file doesn't exist ::: " + file);
            }
            method.invoke(urlClassLoader, new Object[] {
                file.toURI().toURL()
            });
        }
        LOGGER.log(Level.INFO, "FIPS dependent jars are successfully added to classpath");
    }

    public void preHandle() {
        try {
            // The adsf module is loaded before the resource bundle and SSO settings are read.
            PersistenceInitializer.loadModule("adsf");
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            if (NTLMSSOUtil.isSSOEnabled()) {
                ConsoleOut.println(MessageFormat.format(rb.getString("ads.fips.ntlm_enabled_restriction_exception"), CommonUtil.getProductDisplayName()));
                // Exits the JVM with status 1 after printing a localized message; the SSL check
                // below is then never reached.
                System.exit(1);
            }

            if (!isSSLEnabled()) {
                ConsoleOut.println(MessageFormat.format(rb.getString("ads.fips.http_exception"), CommonUtil.getProductDisplayName()));
                System.exit(1);
            }

        } catch (Exception e) {
            // Exceptions are logged only, so startup continues.
            LOGGER.log(Level.SEVERE, "Exception occurred in preHandle()", e);
        }
    }

    public void postHandle() {
        FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), "FIPS", true, null, true);
        // Runs after the feature flag is set: domains get LDAP SSL first, then Elasticsearch is
        // switched to FIPS.
        enableLDAPSSL();
        handleESFIPS();
    }

    public void enableLDAPSSL() {
        // Selects the domain rows by a criterion on IS_LDAP_SSL_ENABLED with value false; each
        // matching domain is updated to use LDAP SSL. A null iterator means no rows are processed.
        Criteria c = new Criteria(new Column("ADSDomainConfiguration", "IS_LDAP_SSL_ENABLED"), false, 0);
        Iterator it = DBUtil.getRows("ADSDomainConfiguration", c);
        Row row = null;
        while (it != null && it.hasNext()) {
            row = (Row) it.next();
            ADSDomainHandler.updateLDAPSSL(row.getString("DOMAIN_NAME"), true);
        }
    }

    public boolean isSSLEnabled() {
        XMLHandler serverXML = new XMLHandler("server.xml");
        return serverXML.getConnectionSettings().optBoolean("SSL");
    }

    public void handleESFIPS() {
        File adsESFoldersProperties = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "ADSESFolders.properties");
        // Elasticsearch is reconfigured only when conf/ADSESFolders.properties exists.
        if (adsESFoldersProperties.exists()) {
            boolean isBundled = Boolean.parseBoolean(CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_BUNDLED"));
            // A bundled install keeps Elasticsearch beside the server directory, under
            // ../elasticsearch/ES; otherwise it lives at server.home/ES.
            String esHome = isBundled ? System.getProperty("server.home") + File.separator + ".." + File.separator + "elasticsearch" + File.separator + "ES" :
                System.getProperty("server.home") + File.separator + "ES";
            updateProperties(esHome, "fips.enabled", "true");
            LOGGER.log(Level.INFO, "Fips enabled set to true");
            deleteESBouncyCastleJars(esHome);
        }
    }

    private void deleteESBouncyCastleJars(String esHome) {
        String anchorFilePath = esHome + File.separator + "temp" + File.separator + "eswrapper.anchor";
        // The log records deleting this anchor file as stopping Elasticsearch.
        FileUtils.deleteFile(new File(anchorFilePath));
        LOGGER.log(Level.INFO, "Stopping ES, by deleting anchor file");
        //delete bouncycastle jars from lib_certificates
        String libCert = esHome + File.separator + "lib_certificates";
        LOGGER.log(Level.INFO, "Deleting bc jars from location : {0}", libCert);
        File[] libCertFiles = new File(libCert).listFiles();
        if (libCertFiles != null) {
            for (File file : libCertFiles) {
                String fileName = file.getName();
                // Only names starting with "bc" and ending in ".jar" are removed; a missing folder
                // yields null and is skipped.
                if (fileName.startsWith("bc") && fileName.endsWith(".jar")) {
                    FileUtils.deleteFile(file);
                }
            }
        }

        //delete searchguard non fips jars
        String searchGuard = esHome + File.separator + "plugins" + File.separator + "search-guard-6";
        LOGGER.log(Level.INFO, "Deleting bc jars from location : {0}", searchGuard);
        // These two plugin jars are removed by exact file name.
        FileUtils.deleteFile(new File(searchGuard + File.separator + "bcpg-jdk15on-1.60.jar"));
        FileUtils.deleteFile(new File(searchGuard + File.separator + "bcprov-jdk15on-1.70.jar"));
    }

    private void updateProperties(String esHome, String key, String value) {
        try {
            String esPropertiesFile = esHome + File.separator + "config" + File.separator + "ADSFElasticSearch_custom.properties";
            Properties properties = new Properties();
            // Read-modify-write: a missing or unreadable file is caught below, so nothing is
            // written. Saving through Properties rewrites the whole file, dropping its original
            // comments and ordering.
            try (FileInputStream fis = new FileInputStream(new File(esPropertiesFile))) {
                properties.load(fis);
            }
            properties.setProperty(key, value);
            try (FileOutputStream fos = new FileOutputStream(esPropertiesFile)) {
                properties.store(fos, "");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update fips settings in config file", e);
        }
    }
}
