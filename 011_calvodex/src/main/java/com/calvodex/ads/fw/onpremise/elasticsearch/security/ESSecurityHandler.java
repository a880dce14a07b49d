/*
 * Prepares Search Guard security for a locally managed Elasticsearch node and gives clients the
 * settings they need to connect to it. Before start-up, preStartElasticsearch makes sure PEM
 * certificates exist: it copies them from a parent product, or deletes them and runs generation
 * commands, then validates them and stores the node and host DNs on the ESConfiguration. After
 * start-up, the searchguard index is deleted when FIPS is on, and loadConfiguration pushes the
 * sgconfig folder with sgadmin on a background thread, retrying on cluster-state timeouts.
 * replaceInFile rewrites YAML lines under a file lock. The certificate paths shared by sgadmin,
 * the transport Settings and the SSLContext all come from ESSecurityUtil.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.common.ssl.PemReader;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESFileUtils;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.common.settings.Settings;

 public class ESSecurityHandler {
    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    private static final String NODE = "node";
    private static final String ADMIN = "admin";
    private static final String PASSWORD = "password";

    /**
     * Read once when the class loads and read again on each preStartElasticsearch call; a missing
     * property gives false because Boolean.valueOf(null) is false. isSecurityEnabled does not use
     * this field.
     */
    private static Boolean securityEnabled= Boolean.valueOf(ESStarter.getESProperties().getProperty("node.security.enabled"));
    /**
     * Comma-separated with no spaces, because getFIPSCiphers splits on "," alone and does not trim
     * the names.
     */
    private static final String DEFAULT_FIPS_CIPHERS="TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA";
    /**
     * Returns false only when the final validation fails or throws. It throws when certificate
     * generation fails or the files do not appear within 60 seconds. With use_custom_certificates
     * set to "true" (any case), the copy and regenerate steps are skipped and the existing files
     * are only validated. With security off it returns true at once, but the two system properties
     * are still set.
     */
    public static Boolean preStartElasticsearch(ESConfiguration configuration) throws Exception {
        LOGGER.info("ES Security PreStart Called");
        // Search Guard commandline banner
        System.setProperty("sg.display_lic_none", "true");
        // Use system property to reject client initiated renegotiation.
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation","true");
        // Reads the property again so a change made since class load takes effect for this start.
        securityEnabled= Boolean.valueOf(ESStarter.getESProperties().getProperty("node.security.enabled"));
        if (securityEnabled) {
            Properties esProps = ESStarter.getESProperties();
            String useCustomCert = esProps.getProperty("use_custom_certificates");
            if (useCustomCert == null || !useCustomCert.equalsIgnoreCase("true")){
                // Certificates come from the parent product only when ES is not bundled and the
                // configuration is integrated; a failed copy is only logged, and the validation
                // below still decides.
                if(!ESUtils.isBundled && configuration.isIntegrated()){
                    LOGGER.info("Getting the certificates from Parent product");
                    if(!ESSecurityUtil.setupCertificatesFromParentProduct()){
                        LOGGER.severe("ES Security: Failed to get the certificates from ParentProduct");
                    }
                }

                // Only an exception from validateCertificates leads to regeneration. A plain false
                // return falls through to the second validation, which then fails.
                try{
                    ESSecurityUtil.validateCertificates();
                } catch (Exception e) {

                    ESSecurityUtil.deleteCertificates();
                    // The retry count has no effect when sgadmin is false. On Windows the result
                    // is true once the process handler returns. Elsewhere the call waits for the
                    // process to finish.
                    if (!executeBatchFile(ESSecurityUtil.getCommandsToGenerateCertificates(), false, 2)) {
                        throw new Exception("Unable to generateCertificates");
                    }

                    // Polls the file check in a tight loop with no sleep until the files exist or
                    // 60000 ms pass; past the deadline it throws instead of returning false.
                    int timeout = 60000;
                    long endTimeMillis = System.currentTimeMillis() + timeout;
                    while (!ESSecurityUtil.certificateFilesExists())
                    {
                        if (System.currentTimeMillis() > endTimeMillis)
                        {
                            throw new Exception(
                                    "Unable to generate Certificates. Timeout while checking for certificates");
                        }
                    }
                }
            }
            try{
                // This second check also covers custom and parent-product certificates; the DNs
                // are recorded only when it passes.
                if(ESSecurityUtil.validateCertificates()){
                    LOGGER.info("Verification done");
                    configuration.setNodeDN(ESSecurityUtil.getNodeCertificateDN());
                    configuration.setHostDN(ESSecurityUtil.getHostCertificateDN());
                }else{
                    LOGGER.severe("Failed to validate Certificates ");
                    throw new Exception("Failed to validate Certificates ");
                }
            }catch (Exception e) {
                // Any exception here, including the one thrown just above, is logged and turned
                // into a false return.
                LOGGER.log(Level.SEVERE,"Certificate Validation Failed",e);
                return false;
            }
            LOGGER.info("preStartElasticsearch Process Completed.");
            return true;
        }
        return true;

    }

    public static Boolean postStartElasticsearch() {
        LOGGER.log(Level.INFO,"ES Security postStart Called");
        // Reads fips.enabled from the properties file each call, and always returns true whether
        // or not the index was deleted.
        if(isFIPSEnabled()){
            ESHandler.deleteIndex("searchguard");
        }
        return true;
    }

    /**
     * Returns right away. The sgadmin outcome is only logged by the thread and never reported
     * back, so callers cannot tell if the upload worked.
     */
    public static void loadConfiguration() {

        new Thread() {
            public void run() {
                super.run();
                LOGGER.info("Trying to load configuration");
                ArrayList<String> commandsTOLoad = getCommandsToLoad();
                // Starting at retry count 1 allows at most three sgadmin runs: 1, then 2, then 3,
                // after which retryCount < 3 stops further retries.
                if (!executeBatchFile(commandsTOLoad, true, 1)) {
                    LOGGER.severe("Configuration Failed to load");
                } else {
                    LOGGER.info("Configuration loaded");
                }
            }
        }.start();

    }

    @SuppressWarnings("unchecked")
    private static Boolean executeBatchFile(ArrayList commands, boolean sgadminExecution, int retryCount) {
        String[] cmd = new String[commands.size()];
        commands.toArray(cmd);
        try {
            LOGGER.info("executing bat file "+commands);
            if (System.getProperty("os.name").contains("Windows")) {
                ProcessResponse resp = new CreateProcessHandler(cmd, sgadminExecution).execute();
                if (sgadminExecution) {
                    // Matching relies on ProcessResponse.toString containing the tool's console
                    // output.
                    String responseOutput = resp.toString();
                    LOGGER.info(responseOutput);
                    if (responseOutput.contains("Done with success")) {
                        return true;
                    } else if (responseOutput.contains("Timed out while waiting for a green or yellow cluster state") && retryCount < 3) {
                        LOGGER.info("Going to retry sgAdmin configuration.");
                        return executeBatchFile(commands, sgadminExecution, retryCount + 1);
                    } else if (responseOutput.contains("cannot upload configuration") && responseOutput.contains("failed because of ClusterBlockException")) {
                        LOGGER.info("Error while uploading search guard config due to ClusterBlockException. Unblock searchguard to proceed further...");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            } else {
                Process process = Runtime.getRuntime().exec(cmd);
                process.waitFor();
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,e.getMessage(),e);
            return false;
        }
        return true;
    }

    /**
     * Builds the sgadmin argument list. Example on Windows with esFolderPath "C:\Program
     * Files\es": the list starts with "CALL", then the quoted path ending in sgadmin.bat, then -cd
     * and the quoted sgconfig folder. On other systems there is no CALL and no quoting. The host
     * and port are read from ESStartupHandler's current config when the list is built.
     */
    private static ArrayList<String> getCommandsToLoad() {
        ArrayList<String> list = new ArrayList<>();
        String esFolderPath = ESUtils.esFolderPath;
        String quotes = "";
        // Quotes are added only on Windows when the ES folder path contains a space. They wrap every path
        // argument, including the certificate paths, even if those paths have no space.
        if (esFolderPath.contains(" ") && System.getProperty("os.name").contains("Windows")) {
            quotes = "\"";
        }
        if (System.getProperty("os.name").contains("Windows")) {
            // The space check appears twice, so CALL is added only in the same case where quotes
            // are used.
            if (esFolderPath.contains(" ")) {
                list.add("CALL");
            }
            list.add(quotes + esFolderPath + File.separator +"plugins"+ File.separator + ESUtils.getESProperty("searchguard.path.name")  + File.separator +"tools" + File.separator + "sgadmin.bat" + quotes);
        } else {
            list.add(quotes + esFolderPath + File.separator +"plugins"+ File.separator + ESUtils.getESProperty("searchguard.path.name")+ File.separator +"tools" +File.separator + "sgadmin.sh" + quotes);
        }
        list.add("-cd");
        list.add(quotes + esFolderPath + File.separator +"plugins"+ File.separator + ESUtils.getESProperty("searchguard.path.name")+ File.separator +"sgconfig" + quotes);
        list.add("-icl");
        list.add("-nhnv");
        list.add("-cacert");
        list.add(quotes + ESSecurityUtil.rootCACertPath + quotes);
        list.add("-cert");
        list.add(quotes + ESSecurityUtil.clientCertPath + quotes);
        list.add("-key");
        list.add(quotes + ESSecurityUtil.clientKeyPath + quotes);
        list.add("-h");
        list.add(String.valueOf(ESStartupHandler.getESConfig().getHostIP()));
        list.add("-p");
        list.add(String.valueOf(ESStartupHandler.getESConfig().getTcpPort()));
        list.add("-ff");
        return list;
    }

    /**
     * Writes the DNs into elasticsearch.yml in NODE mode, below the nodes_dn and admin_dn keys.
     */
    private static Boolean updateYMLConfig(String hostDN, String nodeDN) throws IOException {
        String fileName = ESUtils.esFolderPath + File.separator + "config" + File.separator + "elasticsearch.yml";
        return replaceInFile(fileName, hostDN, nodeDN, NODE);
    }

    /**
     * In ADMIN mode every line of sg_internal_users.yml that contains "CN=" becomes hostDN.
     */
    private static Boolean updateUserInfoInFiles(String hostDN, String nodeDN) throws IOException {
        String fileName = ESUtils.esFolderPath+ File.separator +"plugins"+ File.separator + ESUtils.getESProperty("searchguard.path.name") + File.separator + "sgconfig" + File.separator + "sg_internal_users.yml";
        return replaceInFile(fileName, hostDN, nodeDN, ADMIN);
    }

    /**
     * Replaces only the first line of sg_internal_users.yml that contains "hash" with the value
     * passed as hostDN; nodeDN is passed on but not used in this mode.
     */
    public static Boolean updateUserInfoPasswordInFile(String hostDN, String nodeDN) throws IOException {
        String fileName = ESUtils.esFolderPath+ File.separator +"plugins"+ File.separator + ESUtils.getESProperty("searchguard.path.name") + File.separator + "sgconfig" + File.separator + "sg_internal_users.yml";
        return replaceInFile(fileName, hostDN, nodeDN, PASSWORD);
    }

    /**
     * Same ADMIN replacement, applied to sg_roles_mapping.yml.
     */
    private static Boolean uploadRolesAndMappingInFile(String hostDN, String nodeDN) throws IOException {
        String fileName = ESUtils.esFolderPath+ File.separator +"plugins" + File.separator + ESUtils.getESProperty("searchguard.path.name")  + File.separator + "sgconfig" + File.separator + "sg_roles_mapping.yml";
        return replaceInFile(fileName, hostDN, nodeDN, ADMIN);
    }

    /**
     * Reads the whole file under an exclusive lock, transforms it line by line according to type,
     * then truncates the file and writes the result back. Returns false if the lock is not
     * obtained or anything throws; otherwise true once the write completes, even if no line
     * matched. Every line ends up terminated with "\n". Reading uses the platform default charset,
     * while writing uses UTF-8.
     */
    public static Boolean replaceInFile(String fileName, String toReplace, String nodeDN, String type) {
        Boolean flag = false;
        FileLock lock = null;
        FileChannel channel = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            RandomAccessFile file = new RandomAccessFile(fileName, "rw");
            channel = file.getChannel();
            lock = FileUtil.getLockForFile(channel, fileName,false,true,60000L);
            if(lock==null)
            {
                LOGGER.severe("Failed to get lock on file. Not updating "+fileName);
                return false;
            }
            channel = channel.position(0);
            inputStream = Channels.newInputStream(channel);
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // The buffer is sized as the file length plus the lengths of both new values, then
            // cast to int.
            long capacity = channel.size();
            capacity += toReplace!=null? toReplace.length() : 0;
            capacity += nodeDN!=null? nodeDN.length() : 0;
            StringBuilder outputString = new StringBuilder((int) capacity);
            while ((line = bufferedReader.readLine()) != null) {
                switch (type) {
                    case ADMIN: {
                        // The whole line is swapped, indentation included. For example "  -
                        // CN=old,O=x" becomes exactly the toReplace string, so any indentation has
                        // to be part of toReplace.
                        if (line.contains("CN=")) {
                            line = toReplace;
                            flag = true;
                        }
                        break;
                    }
                    case NODE: {
                        // Keeps the key line, reads and drops the next line, and appends a new
                        // list entry. For example "searchguard.nodes_dn:" followed by "- CN=old"
                        // becomes "searchguard.nodes_dn:\n- CN=new". Only one following line is
                        // dropped, so any further list entries remain.
                        if (line.contains("searchguard.nodes_dn:")) {
                            line += "\n";
                            bufferedReader.readLine();
                            line += "- " + nodeDN;
                            flag = true;
                        }
                        // The combined text is tested too, so a nodes_dn line never also counts as
                        // admin_dn unless both keys are on that one line.
                        if (line.contains("searchguard.authcz.admin_dn:")) {
                            line += "\n";
                            bufferedReader.readLine();
                            line += "- " + toReplace;
                            flag = true;
                        }
                        break;
                    }
                    case PASSWORD: {
                        if (line.contains("hash")) {
                            // flag is shared across lines, so only the first "hash" line is
                            // replaced and later ones are kept.
                            if (!flag) {
                                line = toReplace;
                                flag = true;
                            }
                        }
                        break;
                    }
                }
                outputString.append(line).append("\n");
            }
            // Rewinds and truncates before writing, so shorter output leaves no stale bytes at the
            // end of the file.
            channel = channel.position(0);
            file.setLength(0);

            // use output stream and output stream writer with utf-8 encoding
            outputStream = Channels.newOutputStream(channel);
            outputStreamWriter = new OutputStreamWriter(outputStream,StandardCharsets.UTF_8);
            outputStreamWriter.write(outputString.toString());
            outputStreamWriter.flush();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
            LOGGER.severe("Replace failed for " + fileName +": ");
            return false;
        } finally {
            // The lock is released through FileUtil only while the channel is still open; the
            // streams are closed afterwards, each in its own try so one failure does not skip the
            // rest.
            if (channel != null && channel.isOpen()) {
                FileUtil.releaseLock(lock,channel,fileName);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
        }
        return true;
    }

    public static Settings getSettingsWithCertConfiguration() {
        // Cluster name and PEM paths are read on each call, so changes to the properties or to the
        // ESSecurityUtil paths are picked up.
        return getSettingsWithCertConfiguration(ESStarter.getESProperties().getProperty("node.transport.clustername"), ESSecurityUtil.rootCACertPath, ESSecurityUtil.clientCertPath, ESSecurityUtil.clientKeyPath);
    }

    private static Settings getSettingsWithCertConfiguration(String clusterName, String rootCACertPath, String clientCertPath, String clientKeyPath) {
        // Hostname resolution and verification are turned off, so the transport client is checked
        // against the root CA only.
        Settings settings = Settings.builder().put("cluster.name", clusterName)
                .put("searchguard.ssl.transport.pemcert_filepath", clientCertPath)
                .put("searchguard.ssl.transport.pemtrustedcas_filepath", rootCACertPath)
                .put("searchguard.ssl.transport.resolve_hostname", false)
                .put("searchguard.ssl.transport.enforce_hostname_verification", false)
                .put("searchguard.ssl.transport.pemkey_filepath", clientKeyPath)
                .build();
        return settings;
    }
    /**
     * Used when security is off: only cluster.name is set, with no transport TLS settings.
     */
    public static Settings getSettingsWithOutCertConfiguration() {
        return getSettingsWithOutCertConfiguration(ESStarter.getESProperties().getProperty("node.transport.clustername"));
    }
    public static Settings getSettingsWithOutCertConfiguration(String clusterName) {
        return Settings.builder().put("cluster.name", clusterName).build();
    }
    public static Boolean isSecurityEnabled() {
        // Reads the properties file through ESFileUtils with a default of false, not the static
        // securityEnabled field.
        return ESFileUtils.getESProperty("node.security.enabled", Boolean.class,false);
    }
    // Search Guard Security enable and disable
    public static Boolean setSecurityEnabled(Boolean securityEnabled) {
        // Only writes the flag through ESUtils; the static securityEnabled field is not changed
        // here.
        return ESUtils.setSecurityEnableDisableToFile(securityEnabled);
    }

    public static Boolean isFIPSEnabled() {
        return ESFileUtils.getESProperty("fips.enabled", Boolean.class,false);
    }

    public static String[] getFIPSCiphers() {
        // A fips.ciphers property replaces the whole default list; it is not merged with it.
        return ((String) ESFileUtils.getESProperty("fips.ciphers", String.class, DEFAULT_FIPS_CIPHERS)).split(",");
    }

    public static String[] getFIPS_TP() {
        // A new one-element array each call, so callers may change it freely.
        return new String[] { "TLSv1.2" };
    }

    public static SSLContext getSSLContext() throws IOException, GeneralSecurityException {
        // The key store is built from the client certificate and key, and the key is loaded with
        // an empty password. The trust store holds the root CA alone, and with a null trust
        // strategy the standard trust manager checks peers against it.
        SSLContext sslContextFromPem = SSLContexts.custom()
                .loadKeyMaterial(PemReader.loadKeyStore(new File(ESSecurityUtil.clientCertPath),
                        new File(ESSecurityUtil.clientKeyPath), null),
                        "".toCharArray())
                .loadTrustMaterial(PemReader.loadTrustStore(new File(ESSecurityUtil.rootCACertPath)),null).build();
        return sslContextFromPem;
    }
    public static boolean isHttpEnabled() {
        // Defaults to false when node.http.enabled is absent.
        return ESFileUtils.getESProperty("node.http.enabled",Boolean.class,false);
    }
}
