/*
 * Works out where the Elasticsearch node, root CA and client certificate and key files live, then
 * checks, deletes, reads, validates or replaces them. The static block builds path strings and
 * File objects once. validateCertificates later rebuilds only the strings, so the DN readers
 * follow new paths but the existence check and deletes keep the paths from load time.
 * setupCertificatesFromParentProduct asks the parent product for a zip of certificates over
 * RestAPI, and extractCertificates writes its entries into the certificate folder.
 * getCommandsToGenerateCertificates builds the tokens that run the platform's certificate
 * generation script.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.CertificateUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;

public class ESSecurityUtil {

    public static final String        CERTIFICATE_TYPE_ROOT               = "ROOT";
    public static final String        CERTIFICATE_TYPE_NODE               = "NODE";
    public static final String        CERTIFICATE_TYPE_CLIENT             = "CLIENT";

    public static final String        ROOT_SIGNING_NAME                   = "SELFSIGNED";
    public static final String        CLIENT_CERT_NAME                    = "client.pem";                                                    // NO I18N
    public static final String        CLIENT_KEY_NAME                     = "client.key";                                                    // NO I18N
    public static final String        ROOT_CERT_NAME                      = "root_ca.pem";                                                   // NO I18N
    public static final String        ROOT_KEY_NAME                       = "root_ca.key";                                                   // NO I18N
    public static final String        NODE_CERT_NAME                      = "localnode.pem";                                                 // NO I18N
    public static final String        NODE_KEY_NAME                       = "localnode.key";                                                 // NO I18N

    /**
     * Copies the reference from ESUtils.esFolderPath at class load; extractCertificates reads
     * ESUtils.esFolderPath directly instead of this field.
     */
    public static String              esFolderPath                        = ESUtils.esFolderPath;
    /**
     * Absolute path strings under ESUtils.esConfigPath; the static block sets them and
     * validateCertificates overwrites them.
     */
    public static String              clientCertPath;
    public static String              clientKeyPath;
    public static String              rootCACertPath;
    public static String              rootCAKeyPath;
    public static String              nodeCertPath;
    public static String              nodeKeyPath;
    /**
     * Built once from the path strings at class load and never rebuilt, so certificateFilesExists
     * and deleteCertificates act on those first paths.
     */
    public static File                clientCertPathFile;
    public static File                clientKeyPathFile;
    public static File                rootCACertPathFile;
    public static File                rootCAKeyPathFile;
    public static File                nodeCertPathFile;
    public static File                nodeKeyPathFile;

    static {

        // Each property holds a path relative to the ES config folder. For example, the default
        // node certificate becomes esConfigPath + separator + "certificates" + separator +
        // "localnode.pem".
        Properties certificatePaths = getCertificatePaths();

        nodeCertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("NODE_CERT_PATH");         // NO I18N
        nodeKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("NODE_KEY_PATH");           // NO I18N
        rootCACertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("ROOT_CA_CERT_PATH");    // NO I18N
        rootCAKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("ROOT_CA_KEY_PATH");      // NO I18N
        clientCertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_CERT_PATH");     // NO I18N
        clientKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_KEY_PATH");       // NO I18N

        clientCertPathFile = new File(clientCertPath);
        clientKeyPathFile = new File(clientKeyPath);
        rootCACertPathFile = new File(rootCACertPath);
        rootCAKeyPathFile = new File(rootCAKeyPath);
        nodeCertPathFile = new File(nodeCertPath);
        nodeKeyPathFile = new File(nodeKeyPath);

    }

    private static Logger logger = Logger.getLogger("ESLogger");               // NO I18N

    /**
     * Reads ES properties on every call and maps the Search Guard transport PEM settings to the
     * node files, the trusted CAs setting to the root certificate and the HTTP settings to the
     * client files. When a setting is absent, its default file name under "certificates" is used.
     */
    public static Properties getCertificatePaths() {
        Properties certificatePaths = new Properties();
        certificatePaths.setProperty("NODE_CERT_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.transport.pemcert_filepath", "certificates" + File.separator + "localnode.pem"));       // NO I18N
        certificatePaths.setProperty("NODE_KEY_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.transport.pemkey_filepath", "certificates" + File.separator + "localnode.key"));        // NO I18N
        certificatePaths.setProperty("ROOT_CA_CERT_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.transport.pemtrustedcas_filepath", "certificates" + File.separator + "root_ca.pem"));//NO I18N
        certificatePaths.setProperty("ROOT_CA_KEY_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.root_ca.key", "certificates" + File.separator + "root_ca.key"));//NO I18N
        certificatePaths.setProperty("CLIENT_CERT_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.http.pemcert_filepath", "certificates" + File.separator + "client.pem"));//NO I18N
        certificatePaths.setProperty("CLIENT_KEY_PATH", ESUtils.getESProperties().getProperty("searchguard.ssl.http.pemkey_filepath", "certificates" + File.separator + "client.key"));//NO I18N
        return certificatePaths;
    }

    /**
     * Returns true if all certificates are there, otherwise false.
     */
    static boolean certificateFilesExists() {

        // The && chain stops at the first missing file, so the result is true only if all six
        // exist.
        return clientCertPathFile.exists() &&
                clientKeyPathFile.exists() &&
                rootCACertPathFile.exists() &&
                rootCAKeyPathFile.exists() &&
                nodeCertPathFile.exists() &&
                nodeKeyPathFile.exists();
    }

    public static boolean deleteCertificates() {

        // Every delete is attempted; if one delete fails, or a file is already missing, the
        // method returns false.
        return clientCertPathFile.delete() &
                clientKeyPathFile.delete() &
                rootCACertPathFile.delete() &
                rootCAKeyPathFile.delete() &
                nodeCertPathFile.delete() &
                nodeKeyPathFile.delete();
    }

    public static String getNodeCertificateDN() throws CertificateException {
        // A new File is built from the current string path, so this sees paths that
        // validateCertificates has re-resolved.
        X509Certificate nodeCert = CertificateUtil.readX509Certificate(new File(nodeCertPath));
        // The subject Principal's toString gives the DN text of the certificate.
        return getCertificateDN(nodeCert).toString();
    }

    public static String getHostCertificateDN() throws CertificateException {
        // The client certificate is the one read as the host certificate here.
        X509Certificate hostCert = CertificateUtil.readX509Certificate(new File(clientCertPath));
        return getCertificateDN(hostCert).toString();
    }

    private static Principal getCertificateDN(X509Certificate cert) {
        return cert.getSubjectDN();
    }

    /**
     * Re-reads the properties so validation uses the current configured paths rather than those
     * from class load. The result and any exception come straight from CertificateValidator.
     */
    static boolean validateCertificates() throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException, InvalidKeyException, SignatureException {

        Properties certificatePaths = getCertificatePaths();
        nodeCertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("NODE_CERT_PATH");         // NO I18N
        nodeKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("NODE_KEY_PATH");           // NO I18N
        rootCACertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("ROOT_CA_CERT_PATH");    // NO I18N
        rootCAKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("ROOT_CA_KEY_PATH");      // NO I18N
        clientCertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_CERT_PATH");     // NO I18N
        clientKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_KEY_PATH");       // NO I18N


        // The arguments go in the order root CA, client, then node certificate paths; the key
        // paths are resolved but not passed.
        return CertificateValidator.validateCertificates(rootCACertPath, clientCertPath, nodeCertPath);

    }

    /**
     * Returns false when the parent product has no ADSProductDetails row or when any step throws;
     * it returns true only after every zip entry has been written.
     */
    public static boolean setupCertificatesFromParentProduct() {
        Object parentProduct = null;
        try {
            parentProduct = ESClusterUtil.getParentProductSeqNumber();
            // Matches the ADSProductDetails row whose SEQUENCE_ID is the parent product's sequence
            // number.
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"),parentProduct, 0);
            DataObject dobj = CommonUtil.getPersistenceLite().get("ADSProductDetails",crit);
            if(dobj.isEmpty()){
                return false;
            }
            // These parameters name this product, its current sequence number and the
            // GET_ES_CERTIFICATES action for the parent product to answer.
            Properties params = new Properties();
            params.setProperty("PRODUCT_NAME",CommonUtil.getProductName()); // NO I18N
            params.setProperty("ACTION", "GET_ES_CERTIFICATES"); // NO I18N
            params.setProperty("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber()); // NO I18N


            RestAPI api = new RestAPI();
            // The PRODUCT_ID of the first matching row picks the parent product; the response
            // bytes are treated as a zip archive.
            byte[] connectionData = api.getConnectionData((Long) dobj.getFirstValue("ADSProductDetails","PRODUCT_ID"), "PRODUCT_INTEGRATION_INFO", params); // NO I18N

            extractCertificates(connectionData);

        }catch(Exception e){

            // Every failure, including lookup, REST and extraction errors, is logged and turned
            // into a false result.
            logger.log(Level.INFO, "Error while setupCertificatesFromParentProduct :  ",e);
            return false;

        }
        return true;

    }

    /**
     * Writes each entry of the zip into config/certificates under ESUtils.esFolderPath. That
     * folder is fixed here and does not come from the configured property paths.
     */
    private static void extractCertificates(byte[] response) throws Exception {

        // Old certificates are deleted first so createNewFile below can succeed. Every file is
        // attempted even when an earlier one is missing, and the returned result is ignored here.
        deleteCertificates();

        File certFolder = new File(ESUtils.esFolderPath + File.separator + "config" + File.separator + "certificates");
        if(!certFolder.exists()){
            // The mkdirs result is not checked; if the folder still cannot be made, createNewFile
            // below fails with an IOException.
            certFolder.mkdirs();
        }

        ZipSanitizerRule zipRule = getZipSanityRule();
        // The wrapper applies the sanitizer rule while entries are read, so entries outside its
        // limits raise an error before they are written.
        ZipInputStreamWrapper zipInputStream = new ZipInputStreamWrapper(new BufferedInputStream(new ByteArrayInputStream(response)), zipRule);
        ZSecZipEntry zipEntry = null;
        while((zipEntry = zipInputStream.getNextEntry()) != null){
            String destPath = (ESUtils.esFolderPath + File.separator + "config" + File.separator + "certificates");
            // The entry name is used as a path relative to the certificate folder and may contain
            // subfolders or ".." segments.
            File certificateFile = new File(destPath, zipEntry.getName());

            // Entries must resolve to a path inside the certificate folder itself
            String canonicalDestPath = new File(destPath).getCanonicalPath() + File.separator;
            // The trailing separator stops a sibling folder from passing the check. For example,
            // ".../certificates2/a.key" starts with ".../certificates" but not with
            // ".../certificates/". An entry like "../a.key" resolves outside the folder and aborts
            // the extraction, and entries already written are kept.
            if(!certificateFile.getCanonicalPath().startsWith(canonicalDestPath)){
                throw new Exception("Trying to create file outside of ES certificate folder");
            }

            // createNewFile returns false when the file already exists, so a duplicate entry name
            // or a file that deleteCertificates could not remove causes an IOException.
            if(!certificateFile.createNewFile()){
                throw new IOException("Can't create file");
            }

            try(BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(certificateFile))){

                // Reading from the zip stream returns bytes of the current entry only, and the
                // loop ends when that entry is used up.
                byte data[] = new byte[2048];
                int len = 0;
                while((len = zipInputStream.read(data,0, data.length)) > 0){
                    bufferedOutputStream.write(data,0, len);
                }
            }
        }
    }

    /**
     * Builds the command as a list of tokens. For example, on Windows with an ES path "C:\Program
     * Files\es", it returns start, /B, "", CALL, then the quoted .bat path, the product folder and
     * the quoted bin folder.
     */
    public static ArrayList getCommandsToGenerateCertificates() throws JSONException, IOException {
        ArrayList<String> list = new ArrayList<String>(); // NO I18N
        String filePath = ESUtils.getESPath() + File.separator + "bin" + File.separator + "generateCertificates.bat"; // NO I18N
        if (ESUtils.getIsWindows()) {
            // "start /B" with an empty quoted title runs the batch file without a new console
            // window.
            list.add("start"); // NO I18N
            list.add("/B");
            list.add("\"\""); // NO I18N
        } else {
            filePath = ESUtils.getESPath() + File.separator + "bin" + File.separator + "generateCertificates.sh"; // NO I18N
        }
        // Canonicalising resolves relative segments before the path is checked for spaces and
        // quoted.
        filePath = new File(filePath).getCanonicalPath().toString();
        if(filePath.contains(" ")){ // NO I18N
            filePath = "\"" + filePath + "\""; // NO I18N
            // CALL is added whenever the script path contains a space, whatever the platform.
            list.add("CALL");
        }
        list.add(filePath);

        // The product folder is used as it is, without being canonicalised, and is quoted only
        // when it contains a space.
        String productPath = ESUtils.PRODUCT_FOLDER_PATH;
        if(productPath.contains(" ")){ // NO I18N
            productPath = "\"" + ESUtils.PRODUCT_FOLDER_PATH + "\""; // NO I18N
        }
        list.add(productPath);

        String esPath = ESUtils.getESPath() + File.separator + "bin"; // NO I18N
        if(esPath.contains(" ")){ // NO I18N
            esPath = "\"" + esPath + "\""; // NO I18N
        }
        list.add(esPath);

        return list;
    }

    /**
     * Builds the rule named ESSecurityZipRule with action "error", 20000 as the maximum extraction
     * size, a nesting limit of 2 and at most 50 files. Only certificate, key and keystore
     * extensions and the listed content types are allowed; the two remaining rule arguments are
     * null.
     */
    private static ZipSanitizerRule getZipSanityRule(){

        String name = "ESSecurityZipRule";
        String action = "error";

        long max_extraction_size = 20000l;
        int max_level = 2;
        int max_files_count = 50;
        String[] extensions = {"cer", "key", "der", "crt", "pfx", "p12", "pem", "p7b", "jks", "keystore"} ;
        List<String> allowedExtensions = Arrays.asList(extensions);


        // The last alternative accepts x-x509-key with any format value, while the x-x509-cert
        // types are allowed only with format pem or der.
        Pattern allowedContentTypes = Pattern.compile("application/octet-stream|application/x-pkcs12|application/x-pkcs7-certificates|application/pkcs7-signature|application/x-java-keystore|application/x-x509-ca-cert|text/plain|application/x-x509-cert; format=pem|application/x-x509-cert; format=der|application/x-x509-key; format=.*");
        return new ZipSanitizerRule(name, action, max_extraction_size, max_level, max_files_count, allowedExtensions, null, allowedContentTypes, null);
    }

}
