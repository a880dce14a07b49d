/*
 * Manages the JVM trust store file and the SSL sockets built on it. The store's path and password
 * come from the standard javax.net.ssl system properties with fixed fallbacks, and getKeyStore,
 * installCertificateToTrustStore and the keytool methods all work on that file. Certificates enter
 * the store by copying from another store, by capturing a live server's handshake chain and
 * writing it with KeyStore, or by importing and deleting through a keytool process run by
 * executeTrustStoreCommand. A trust manager and socket factory built from the store are cached in
 * static fields on first use, so later changes to the file do not reach them.
 */
package com.calvodex.ads.fw.ssl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class TrustStoreUtil {
    /**
     * Built on the first call to getADSTrustManager and kept for the life of the class; later
     * calls return it and ignore the key store they are given.
     */
    private static ADSTrustManager adsTrustManager = null;
    /**
     * Cached only when it is built without error; a failed build is retried on the next call.
     */
    private static SSLSocketFactory adsSSLSocketFactory = null;
    private static Logger logger = Logger.getLogger("ADSLogger");

    private static File getTrustStore() {
        // Relative path, so without the system property it is resolved against the process working
        // directory.
        String trustStore = "../jre/lib/security/cacerts";
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            trustStore = System.getProperty("javax.net.ssl.trustStore");
        }
        return new File(trustStore);
    }

    private static String getTrustStorePwd() {

        // Get keystore password
        String trustStorePwd = "changeit";
        // The system property wins over the fixed default, matching how the JVM itself opens the
        // store.
        if (System.getProperty("javax.net.ssl.trustStorePassword") != null) {
            trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        return trustStorePwd;
    }

    /**
     * Reads the file again on every call, so each caller gets a fresh KeyStore that reflects the
     * file as it stands now.
     */
    public static KeyStore getKeyStore() throws Exception {

        File trustStore = getTrustStore();
        InputStream in = new FileInputStream(trustStore);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(in, getTrustStorePwd().toCharArray());
        in.close();
        return keyStore;
    }

    /**
     * Copies the certificates of the source trust store that the destination store lacks into it,
     * under their own alias. A certificate already there, or whose alias is there as it is or with
     * appendToAliasName added (the alias form of the newer JRE), is skipped.
     */
    public static void copyCacertsCertificate(File sourceFile, File destinationFile, String appendToAliasName) throws IOException {
        // Source and destination are both opened with the same trust store password.
        char[] password = getTrustStorePwd().toCharArray();
        try {
            KeyStore source = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(sourceFile)) {
                source.load(in, password);
            }
            KeyStore destination = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(destinationFile)) {
                destination.load(in, password);
            }
            int copied = 0;
            for (String alias : java.util.Collections.list(source.aliases())) {
                Certificate certificate = source.getCertificate(alias);
                // Skips null entries, aliases already taken, aliases taken with the suffix added
                // (for example "root" is skipped when "root" + appendToAliasName exists) and
                // certificates already stored under any alias, so running this twice copies
                // nothing the second time.
                if (certificate == null || destination.containsAlias(alias) || destination.containsAlias(alias + appendToAliasName)
                        || destination.getCertificateAlias(certificate) != null) {
                    continue;
                }
                destination.setCertificateEntry(alias, certificate);
                copied++;
            }
            // The destination file is rewritten even when nothing was copied.
            try (OutputStream out = new FileOutputStream(destinationFile)) {
                destination.store(out, password);
            }
            logger.log(Level.INFO, "Copied {0} certificates from {1} to {2}", new Object[]{copied, sourceFile, destinationFile});
        } catch (java.security.GeneralSecurityException e) {
            // Key store and certificate errors are turned into IOException, so callers handle a
            // single checked type.
            throw new IOException(e);
        }
    }

    public static X509TrustManager getDefaultTrustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Uses the first trust manager the factory returns; for the default PKIX algorithm that is
        // the X509TrustManager backed by the given key store.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        return defaultTrustManager;
    }

    public static ADSTrustManager getADSTrustManager(KeyStore keyStore) throws Exception {
        if (adsTrustManager == null) {
            adsTrustManager = new ADSTrustManager(getDefaultTrustManager(keyStore));
        }
        return adsTrustManager;
    }

    public static SSLSocketFactory getSSLSocketFactory(String type, TrustManager tm) throws Exception {
        SSLContext context = SSLContext.getInstance(type);
        // No key managers, so the socket presents no client certificate; a null SecureRandom lets
        // the platform pick its default source.
        context.init(null, new TrustManager[]{tm}, null);
        return context.getSocketFactory();
    }

    public static SSLSocketFactory getADSSSLSocketFactory() {
        if (adsSSLSocketFactory == null) {
            try {
                ADSTrustManager adsTrustManager = getADSTrustManager(getKeyStore());
                adsSSLSocketFactory = getSSLSocketFactory("SSL", adsTrustManager);
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception while getting ADS SSL SocketFactory : " + e.getMessage());
                // Falls back to the platform's default HTTPS factory without caching it, so a
                // later call tries to build the custom one again.
                return HttpsURLConnection.getDefaultSSLSocketFactory();
            }
        }
        return adsSSLSocketFactory;
    }

    public static void installCertificateToTrustStore(String hostname, int port) {
        OutputStream out = null;
        try {
            File trustStore = getTrustStore();
            KeyStore keyStore = getKeyStore();
            final X509TrustManager defaultTrustManager = getDefaultTrustManager(keyStore);
            final X509Certificate[][] serverChain = new X509Certificate[1][];
            // Records the chain the server sends before delegating, so the chain is kept even when
            // the default check rejects an untrusted certificate and the handshake fails.
            X509TrustManager savingTrustManager = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }

                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    serverChain[0] = certs;
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
            };
            SSLSocketFactory factory = getSSLSocketFactory("TLS", savingTrustManager);
            try {
                logger.log(Level.FINE, "Trying to Connect to Server");
                SSLSocket socket = (SSLSocket) factory.createSocket(hostname, port);
                // A 10-second read timeout keeps an unresponsive server from holding the handshake
                // open indefinitely.
                socket.setSoTimeout(10000);
                socket.startHandshake();
                socket.close();
                logger.log(Level.FINE, "No Error Server Already Trusted");
            } catch (Exception e) {
                // A failed handshake is expected for a server not yet trusted; only the chain
                // captured above matters from here on.
                logger.log(Level.FINE, "SSL Handshake Failed :" + e.getMessage());
            }
            X509Certificate[] chain = serverChain[0];
            // A null chain means the handshake never reached the certificate check (for example,
            // the connection was refused); the exception thrown here is caught below and only
            // logged, so the method never throws.
            if (chain == null) {
                logger.log(Level.FINE, "Unable to obtain Certificate Chain");
                throw new Exception("no_certificate_installed");
            }
            logger.log(Level.FINE, "Server sent " + chain.length + " certificate(s)");
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                // Each certificate gets its own alias by position; port 636 and a chain of two
                // give "host-636-1" and "host-636-2", and a repeat run replaces entries under the
                // same aliases.
                String alias = hostname + "-" + port + "-" + (i + 1);
                keyStore.setCertificateEntry(alias, cert);
                // The whole store is written back after each entry, so the file always holds every
                // certificate added so far.
                out = new FileOutputStream(trustStore.getPath());
                keyStore.store(out, getTrustStorePwd().toCharArray());
                logger.log(Level.FINE, "Added certificate to keystore " + trustStore.getPath() + " using alias '"
                        + alias + "'");
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Error while installing certificate : " + e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONObject getCertificateDetails(String urlString) throws Exception {

        JSONObject certDetails = new JSONObject();
        // ADSURLConnection supplies the connection; only HTTPS URLs go on, and any other protocol
        // ends in the exception at the bottom.
        URLConnection connection = ADSURLConnection.openADSURLConnection(urlString);

        if (connection.getURL().getProtocol().equalsIgnoreCase("HTTPS")) {
            connection.connect();
            Certificate[] certs = ((HttpsURLConnection) connection).getServerCertificates();

            // Only the first certificate, the server's own, is reported; the rest of the chain is
            // ignored.
            if (certs[0] instanceof X509Certificate) {

                certDetails.put("DN", ((X509Certificate) certs[0]).getSubjectDN().getName());

                LdapName ldapName = new LdapName(((X509Certificate) certs[0]).getSubjectDN().getName());

                // Each part of the subject DN becomes its own key, for example "CN" mapped to the
                // host name; a repeated type keeps the last value, since put replaces.
                for (Rdn rdn : ldapName.getRdns()) {
                    certDetails.put(rdn.getType(), (String) rdn.getValue());
                }

                certDetails.put("VALID_FROM", ((X509Certificate) certs[0]).getNotBefore().toString());
                certDetails.put("VALID_TO", ((X509Certificate) certs[0]).getNotAfter().toString());
                certDetails.put("TYPE", ((X509Certificate) certs[0]).getType());
                certDetails.put("VERSION", ((X509Certificate) certs[0]).getVersion() + "");
                certDetails.put("ISSUER", ((X509Certificate) certs[0]).getIssuerDN());

                try {

                    ((X509Certificate) certs[0]).checkValidity();
                } catch (CertificateExpiredException e) {
                    certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_got_expired");
                } catch (CertificateNotYetValidException e) {
                    certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_not_yet_valid");
                }
            }

            return certDetails;
        } else {
            throw new Exception("Not a valid HTTPS Connection. Trying to access a HTTP connection");
        }

    }

    public static void trustProductURL(String urlString) {

        try {
            URL url = new URL(urlString);

            if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
                // A URL without an explicit port uses the protocol default, 443 for HTTPS; HTTP
                // URLs are left alone and errors are only logged.
                installCertificateToTrustStore(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Unable to trust the cerificate. Exception has occured : " + e);
        }

    }

    public static String addCertificateToTrustedStore(File certificateFile, String aliasName) {
        String result = "";
        try {
            String homeDir = System.getProperty("server.dir");
            File trustStoreFile = getTrustStore();
            String truststorePass = getTrustStorePwd();
            String quotes = "\"";
            // Runs the keytool of the JRE under the server.dir directory, not the one on the PATH.
            String executionCommand = homeDir + File.separator + "jre" + File.separator + "bin" + File.separator + "keytool";
            // File paths are quoted so spaces survive; the alias is passed as given. The trust
            // store password serves as both key and store password.
            String executionParams = "-import -v -alias " + aliasName + " -file " + quotes + certificateFile + quotes + " -keystore " + quotes + trustStoreFile + quotes + " -keypass " + truststorePass + " -storepass " + truststorePass + " -noprompt";
            String command = String.format("\"%s\" %s", executionCommand, executionParams);
            // Returns keytool's output, or an empty string when building or running the command
            // throws.
            result = executeTrustStoreCommand(command);
            logger.log(Level.INFO, "add Certificate To Trusted Store result:" + result);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return result;
    }

    public static void removeCertificateFromTrustedStore(String aliasName) {
        try {
            String homeDir = System.getProperty("server.dir");
            File trustStoreFile = getTrustStore();
            String truststorePass = getTrustStorePwd();
            String quotes = "\"";
            String executionCommand = homeDir + File.separator + "jre" + File.separator + "bin" + File.separator + "keytool";
            // Same command layout as the import, with -delete and no key password; the result is
            // only logged.
            String executionParams = "-delete -alias " + aliasName + " -keystore " + quotes + trustStoreFile + quotes + " -storepass " + truststorePass + " -noprompt";
            String command = String.format("\"%s\" %s", executionCommand, executionParams);
            String result = executeTrustStoreCommand(command);
            logger.log(Level.INFO, "removeCertificate From Trusted Store result:" + result);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

    }

    /**
     * synchronized so only one keytool process at a time runs through this method, keeping two
     * writes to the store file from overlapping.
     */
    public static synchronized String executeTrustStoreCommand(String command) {
        BufferedReader br = null;
        BufferedReader br1 = null;
        String result = "";
        try {
            // Keep the trust store password out of the log
            String truststorePass = getTrustStorePwd();
            // The empty-password check matters because replacing an empty string would insert the
            // mask between every character of the logged command.
            String loggedCommand = truststorePass.isEmpty() ? command : command.replace(truststorePass, "******");
            logger.log(Level.INFO, "Command : " + loggedCommand);
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(command);
            String str;
            String line;
            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            br1 = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            // Waits for keytool to exit before reading its output, so the result is complete once
            // the loops finish.
            proc.waitFor();
            // Standard-output lines each end with a newline; error-stream lines below are appended
            // with no separator.
            for (str = br.readLine(); str != null; str = br.readLine()) {
                result += str + "\n";
            }
            for (line = br1.readLine(); line != null; line = br1.readLine()) {
                result += line;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return result;
    }
}
