/*
 * Builds key pairs and X.509 material for the server's TLS setup: a PEM certificate request
 * written to the certificate directory, a self-signed certificate, or a two-level CA-plus-leaf
 * chain. Each path builds a subject name from a JSONObject of settings, signs certificates through
 * CertificateUtil and hands the private key and chain to SSLKeystore. The self-signed paths then
 * back up the current default store file under conf and copy the newly generated store over it.
 * The constructor initialises the certificate directory first, so every public method runs after
 * that setup.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

public class SSLGenerationTool {
    /**
     * Shared by all instances and writes to the logger named ADSLogger; the only message logged
     * here is the rejected CSR path.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Runs SSLCertificationTool.initCertDirectory before any generation method can be called, so
     * an IOException there prevents creating the tool at all.
     */
    public SSLGenerationTool() throws IOException {
        SSLCertificationTool.initCertDirectory();
    }

    /**
     * COMMON_NAME must be present because cn.replace is called on it directly, so a missing name
     * fails with NullPointerException before any key is generated. VALIDITY is read with getInt
     * and is therefore required too, while the other fields fall back to optString defaults.
     */
    public void createCSR(JSONObject sslSettings) throws Exception {
        String cn = sslSettings.optString("COMMON_NAME", null);
        // Wildcards are kept out of the file name by replacing '*' with '_'; for example,
        // COMMON_NAME "*.host.local" gives "_.host.local.csr" under
        // SERVER_HOME/DEFAULT_CERTIFICATE_DIR.
        String filePath = SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + cn.replace("*", "_") + ".csr";

        KeyPair keyPair = CertificateUtil.generateKeyPair(sslSettings.optString("SIGN_ALG", null), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Principal x500Principal = CertificateUtil.buildX500Principal(sslSettings.optString("COMMON_NAME", null),
                sslSettings.optString("OU", null),
                sslSettings.optString("ORGANIZATION", null),
                sslSettings.optString("LOCALITY", null),
                sslSettings.optString("STATE", null),
                sslSettings.optString("COUNTRY_CODE", null));

        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                x500Principal,
                keyPair.getPublic());
        // SAN_NAMES travels inside the pkcs-9 extensionRequest attribute, which is the PKCS#10 way
        // of asking the signer to copy extensions into the issued certificate.
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(CertificateUtil.getSANExtensions(sslSettings.optString("SAN_NAMES",null))));

        // The request is always signed with SHA256withRSA, whatever SIGN_ALG says, so the
        // generated key must be an RSA key for build() to succeed.
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(keyPair.getPrivate()));
        // The PEM file is written only when the path is accepted against SERVER_HOME. Otherwise
        // nothing is written, the rejection is logged and status 7434 is thrown, so the keystore
        // steps below are skipped.
        if (SecurityFileUtil.isFilePathMatched(filePath, SSLConstants.SERVER_HOME)) {
        	try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter( filePath ))) {
                PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
                pemWriter.writeObject(pemObject);
            }
        } else {
            logger.log(Level.INFO, "Invalid Directory Received in Scanning");
            throw BaseStatusCode.getBaseStatusCode(7434);
        }
        // Creating and Loading to keystore with Cerificate
        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        X509Certificate cert = new CertificateUtil().signCert(keyPair,x500Principal,x500Principal,sslSettings.getInt("VALIDITY"), new Extension[]{basicConstraints});
        // The entry alias is the raw COMMON_NAME, wildcard included, and setKeystoreMapping
        // records the same name with the same PASSWORD.
        new SSLKeystore().addEntry(sslSettings.optString("COMMON_NAME", null),keyPair.getPrivate(),new X509Certificate[]{cert},sslSettings.optString("PASSWORD",null));
        SSLKeystore.setKeystoreMapping(sslSettings.optString("COMMON_NAME",null),sslSettings.optString("PASSWORD", null));
    }

    public void generateSelfSignedCertificate(String hostName, String password) throws Exception {
        generateSelfSignedCertificate(hostName, password, false);
    }
    /**
     * createWithCA is unboxed in the if tests, so it must not be null. The settings are built
     * fresh: the host name is both the CN and the only SAN, and validity 365 and key length 2048
     * are stored as strings that optInt parses back to ints.
     */
    public void generateSelfSignedCertificate(String hostName, String password, Boolean createWithCA) throws Exception {

        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", hostName);
        sslSettings.put("SAN_NAMES", hostName);
        sslSettings.put("PASSWORD", password);
        sslSettings.put("VALIDITY", "365");
        sslSettings.put("KEY_LENGTH", "2048");
        if(createWithCA)
        {
            // The CA principal is built from the product name returned by CommonUtil.
            X500Principal CAPrincipal = CertificateUtil.constructX500CAPrincipal(CommonUtil.getProductName());
            applySelfSignedCertificateWithCA(sslSettings, CAPrincipal);
        }
        else
            applySelfSignedCertificate(sslSettings);
        // Both branches leave the new store in the file named by SSLAPI.generatedP12File under the
        // certificate directory.
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + SSLConstants.DEFAULT_STORE_FILE);
        // Only the non-CA branch backs up and replaces the default store here, because
        // applySelfSignedCertificateWithCA already does both itself. The old store is renamed to
        // server_cert_backup_ plus the current millis plus DEFAULT_STORE_FILE_EXT, for example
        // server_cert_backup_<millis>.p12 outside FIPS mode.
        if(!createWithCA && defaultP12File.exists() && defaultP12File.isFile()){
            defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis()+ SSLConstants.DEFAULT_STORE_FILE_EXT));
        }
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if the target
        // still exists, so the rename above must already have moved the old store away.
        if(!createWithCA)
            Files.copy(generatedFile.toPath(), defaultP12File.toPath());
        // The generated file is removed in both branches once its content has been copied to conf,
        // so only the default store copy remains.
        new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get()).delete();
    }

    public void applySelfSignedCertificate(JSONObject sslSettings) throws Exception {
        String password = sslSettings.optString("PASSWORD", null);
        // The defaults differ from createCSR: SIGN_ALG falls back to RSA, missing name parts
        // become empty strings, and VALIDITY falls back to 90 instead of being required.
        KeyPair keyPair = CertificateUtil.generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Principal x500Principal = CertificateUtil.buildX500Principal(
                sslSettings.optString("COMMON_NAME", null),
                sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""),
                sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""),
                sslSettings.optString("COUNTRY_CODE", ""));
        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        Extension sanName = CertificateUtil.getSANExtensions(sslSettings.optString("SAN_NAMES", null));
        // Issuer and subject are the same principal, and the certificate carries a critical
        // CA:true constraint plus the SAN extension. The chain passed on holds only this one
        // certificate.
        X509Certificate cert = new CertificateUtil().signCert(keyPair, x500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), new Extension[]{basicConstraints, sanName});
        ArrayList<X509Certificate> certList = new ArrayList<>(1);
        certList.add(cert);
        new SSLKeystore().applyCertificate(cert, certList, keyPair.getPrivate(), password);
    }

    /**
     * CertificateUtil returns its results in a map. The keys SSL_CERT, CERT_LIST and
     * SSL_CERT_KEY_PAIR must match what it puts there, and CERT_LIST is cast unchecked to
     * ArrayList, so any other list type fails with ClassCastException.
     */
    public void applySelfSignedCertificateWithCA(JSONObject sslSettings, X500Principal x500CAPrincipal) throws Exception {
        Map<String, Object> certDetails = CertificateUtil.generateSelfSignedCertificate(sslSettings, x500CAPrincipal);
        X509Certificate sslCert = (X509Certificate)certDetails.get("SSL_CERT");
        ArrayList<X509Certificate> certList = (ArrayList<X509Certificate>)certDetails.get("CERT_LIST");
        KeyPair sslCertKeyPair = (KeyPair)certDetails.get("SSL_CERT_KEY_PAIR");
        new SSLKeystore().applyCertificate(sslCert, certList, sslCertKeyPair.getPrivate(), sslSettings.optString("PASSWORD", null));

    // Copy the newly generated certificate as the default store file
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLHandler.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + SSLConstants.DEFAULT_STORE_FILE);
        // This is the same backup-then-copy sequence as generateSelfSignedCertificate: the old
        // default store is renamed with a millisecond timestamp so that the copy below finds no
        // existing target.
        if(defaultP12File.exists() && defaultP12File.isFile()){
            defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis()+ SSLConstants.DEFAULT_STORE_FILE_EXT));
        }
        Files.copy(generatedFile.toPath(), defaultP12File.toPath());
    }

    /**
     * Builds a two-level chain with fresh key pairs: a CA certificate self-issued under
     * x500CAPrincipal, then a leaf for COMMON_NAME issued by that CA. The result is stored in
     * keyStoreFileName inside the certificate directory, not in the default store. Both
     * certificates use the same VALIDITY, which defaults to 365.
     */
    public void generateSelfSignedCertChainMDM(JSONObject sslSettings, X500Principal x500CAPrincipal, String keyStoreFileName) throws Exception {
        String keyStorePassword = sslSettings.optString("PASSWORD", null);
        KeyPair caKeyPair = CertificateUtil.generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));

        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        // The CA certificate's SAN is a fixed name that does not depend on the settings.
        Extension sanName = CertificateUtil.getSANExtensions("CalvoDexCA");
        X509Certificate caCert = new CertificateUtil().signCert(caKeyPair, x500CAPrincipal, x500CAPrincipal, sslSettings.optInt("VALIDITY", 365), new Extension[]{basicConstraints, sanName});

        KeyPair sslCertKeyPair = CertificateUtil.generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Principal SSLPrincipal = CertificateUtil.buildX500Principal(
                sslSettings.optString("COMMON_NAME", null),
                sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""),
                sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""),
                sslSettings.optString("COUNTRY_CODE", ""));
        // Reassigned for the leaf: the constraint becomes CA:false, and SAN_NAMES from the
        // settings replaces the CA's SAN.
        basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded("DER"));
        sanName = CertificateUtil.getSANExtensions(sslSettings.optString("SAN_NAMES", null));
        // signCert takes a single KeyPair, so the leaf's public key is paired with the CA's
        // private key, and the CA principal is passed as issuer for the leaf.
        KeyPair sslSigningKeyPair = new KeyPair(sslCertKeyPair.getPublic(), caKeyPair.getPrivate());

        X509Certificate sslCert = new CertificateUtil().signCert(sslSigningKeyPair, x500CAPrincipal, SSLPrincipal, sslSettings.optInt("VALIDITY", 365), new Extension[]{basicConstraints, sanName});
        // The chain is ordered leaf first, then the CA certificate, running from end entity to
        // issuer.
        ArrayList<X509Certificate> certList = new ArrayList<>(2);
        certList.add(sslCert);
        certList.add(caCert);
        new SSLKeystore().applyCertificate(sslCert, certList,sslCertKeyPair.getPrivate(), keyStorePassword, keyStoreFileName, SSLHandler.DEFAULT_CERTIFICATE_DIR);
    }
}
