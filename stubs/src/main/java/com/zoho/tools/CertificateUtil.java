// Stand-in for the maker's update tools: adds a certificate (e.g. the patch signer's) as a trusted
// entry to the installation's keystore <conf>/calvodex.keystore (PKCS12), creating it if needed.
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateUtil {

    private CertificateUtil() {
    }

    public static void importCertificate(String certFile, String confDir, String keyStorePassword) throws Exception {
        Certificate cert;
        try (InputStream in = new FileInputStream(certFile)) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        File keystoreFile = new File(confDir, "calvodex.keystore");
        char[] password = keyStorePassword == null ? new char[0] : keyStorePassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (keystoreFile.isFile()) {
            try (InputStream in = new FileInputStream(keystoreFile)) {
                keyStore.load(in, password);
            }
        } else {
            keyStore.load(null, password);
        }
        String alias = cert instanceof X509Certificate
                ? ((X509Certificate) cert).getSubjectX500Principal().getName().toLowerCase()
                : new File(certFile).getName();
        keyStore.setCertificateEntry(alias, cert);
        try (OutputStream out = new FileOutputStream(keystoreFile)) {
            keyStore.store(out, password);
        }
    }
}
