/*
 * Command-line check that three certificates, a root CA, a client and a node, given as file paths
 * in that order, are each within their validity period and signed by the root CA's key. main logs
 * the paths and the outcome; validateCertificates reads each file and passes it to
 * verifyCertificate, stopping at the first exception.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import com.calvodex.ads.fw.ssl.CertificateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateValidator {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * At least three arguments are required; with fewer, the resulting
     * ArrayIndexOutOfBoundsException is caught and logged as a validation failure.
     */
    public static void main(String[] args) {
        try {

            logger.info("Root Certificate "+args[0]);
            logger.info("Client Certificate "+args[1]);
            logger.info("ESStarter Certificate "+args[2]);

            if(validateCertificates(args[0],args[1],args[2])){
                logger.info("Certificate Validation Done");
            }else{
                logger.severe("Failed to validate Certificates");
            }

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Failed to validate Certificates ", e);
        }
    }

    /**
     * The root file is read twice: once as the trust anchor and once as the subject, so the root
     * must verify against its own key, as a self-signed certificate does. Every failure surfaces
     * as an exception.
     */
    static boolean validateCertificates(String rootCACertPath,String clientCertPath,String nodeCertPath) throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException, InvalidKeyException, SignatureException {

        X509Certificate rootCert = CertificateUtil.readX509Certificate(new File(rootCACertPath));

        verifyCertificate(CertificateUtil.readX509Certificate(new File(rootCACertPath)),rootCert,"ROOT");
        verifyCertificate(CertificateUtil.readX509Certificate(new File(clientCertPath)),rootCert,"CLIENT");
        verifyCertificate(CertificateUtil.readX509Certificate(new File(nodeCertPath)),rootCert,"NODE");

        return true;
    }

    static void verifyCertificate(X509Certificate cert,X509Certificate rootCA,String type) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        // Throws when the current time is outside the certificate's not-before/not-after window.
        cert.checkValidity();

        // Throws SignatureException when the certificate was not signed with the root CA's private
        // key.
        cert.verify(rootCA.getPublicKey());

    }

}
