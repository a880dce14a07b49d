package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.ssl.CertificateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command-line check that the CA, client and node certificates are within their validity period
 * and chain to the given CA.
 */
public class CertificateValidator {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Expects four arguments: CA certificate path, client certificate path, node certificate path
     * and the ES config folder. The result is only logged; the process exit status does not
     * change.
     */
    public static void main(String[] args) {
        try {
            logger.info("Root Certificate " + args[0]);
            logger.info("Client Certificate " + args[1]);
            logger.info("ESStarter Certificate " + args[2]);
            logger.info("ES Config folder " + args[3]);
            if (validateCertificates(args[0], args[1], args[2], args[3])){
                logger.info("Certificate Validation Done");
            } else {
                logger.severe("Failed to validate Certificates");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to validate Certificates ", e);
        }
    }


    /**
     * Verifies that the node and client certificates are valid and signed by the root CA.
     * If the CA is an intermediate CA, only its own expiration dates are checked.
     * Then performs certificate specific validations.
     */
    static boolean validateCertificates(String rootCACertPath,String clientCertPath,String nodeCertPath, String esConfigPath) throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException, InvalidKeyException, SignatureException {

        X509Certificate rootCert = CertificateUtil.readX509Certificate(new File(rootCACertPath));

        // The CA is treated as a root only when its subject equals its issuer, which makes it
        // self-signed. An intermediate cannot verify its own signature, so only its dates are
        // checked.
        verifyCertificate(rootCert, rootCert,rootCert.getSubjectDN().equals(rootCert.getIssuerDN())?"ROOT":"INTERMEDIATE", esConfigPath);

        X509Certificate clientCert = CertificateUtil.readX509Certificate(new File(clientCertPath));
        verifyCertificate(clientCert, rootCert,"CLIENT", esConfigPath);

        X509Certificate nodeCert = CertificateUtil.readX509Certificate(new File(nodeCertPath));
        verifyCertificate(nodeCert, rootCert,"NODE", esConfigPath);

        return true;
    }



    /**
     * Validate the certificate by checking if it is not expired and signed by Root CA
     *
     * @param type CLIENT, NODE, INTERMEDIATE, ROOT
     */
    static void verifyCertificate(X509Certificate cert, X509Certificate rootCA,String type, String esConfigPath) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Check certificate expiration
        cert.checkValidity();
        //Check if it is signed by RootCA
        if(!"INTERMEDIATE".equals(type)) {
            // Client and node certificates must be signed directly by this CA's key; a longer
            // chain fails here.
            cert.verify(rootCA.getPublicKey());
        }
        if(isFIPSEnabled(esConfigPath) && type.equalsIgnoreCase("NODE")){
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans == null) {
                sans = Collections.emptyList();
            }
            for(List<?> san:sans){
                // General-name tag 8 is a registeredID entry in the subject alternative names.
                // getSubjectAlternativeNames returns null when the extension is absent, which
                // is treated above as an empty collection.
                if(8==Integer.parseInt(san.get(0).toString())){
                    String msg = "Fips Enabled but found tag 8 . This means that certificates were generated in non fips mode or certificates are received from parent product and parent product is not fips compliant.";
                    logger.severe(msg);
                    throw new CertificateException(msg);
                }
            }
        }
    }

    /**
     * The custom properties file wins over the default when it exists. If reading fails, FIPS
     * counts as disabled.
     */
    private static Boolean isFIPSEnabled(String esConfigPath) {
        Properties properties = new Properties();
        try {
            String customConfFile = esConfigPath + File.separator + "ADSFElasticSearch_custom.properties";
            String defaultConfFile = esConfigPath + File.separator + "ADSFElasticSearch.properties";
            String confFile = new File(customConfFile).exists() ? customConfFile : defaultConfFile;
            properties.load(Files.newInputStream(Paths.get(confFile)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed reading fips status from conf file ", e);
        }
        return Boolean.valueOf(properties.getProperty("fips.enabled", "false"));
    }

}
