/*
 * Creates key pairs and X.509 material for the server's TLS setup, then hands it to SSLKeystore
 * for storage. createCSR writes a PEM certificate request into the certificate directory and
 * stores a matching self-signed certificate under the common name. The self-signed paths either
 * issue one certificate that signs itself or issue a CA certificate plus a leaf signed by that CA,
 * passing the chain to SSLKeystore.applyCertificate. Two of these paths then back up
 * conf/server.p12 and copy the generated PKCS#12 file over it. generateKeyPair and
 * getSANExtensions are the shared helpers every path calls.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

/**
 * Each method builds fresh key pairs, so two calls never share a key; instances hold no fields.
 */
public class SSLGenerationTool {

    /**
     * Runs the certificate-directory initialization on construction, so it happens before any
     * method below writes files there.
     */
    public SSLGenerationTool() throws IOException {
        SSLCertificationTool.initCertDirectory();
    }

    /**
     * Method to generate CSR (Certificate Sign Request) and store the CSR into
     * the location SSLConstants.SERVER_HOME / SSLConstants.DEFAULT_CERTIFICATE_DIR.
     * A self-signed certificate for the generated key pair is then added to the keystore.
     *
     * @param sslSettings JSONObject to hold the SSL certificate details.
     * @throws Exception if key generation, signing, file writing or keystore update fails.
     */
    public void createCSR(JSONObject sslSettings) throws Exception {
        // Kept separately because the common name also becomes the CSR file name and the keystore
        // alias.
        String cn = sslSettings.optString("COMMON_NAME", null);
        //the generateKeyPair method return key pair object.So it can return public and private keys.
        KeyPair keyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", null), sslSettings.optInt("KEY_LENGTH", 2048));
        // The six fields map to CN, OU, O, L, ST and C in that order; missing optional keys are
        // passed as null here, unlike the self-signed methods, which default them to empty
        // strings.
        X500Name x500Name = new X500Name(sslSettings.optString("COMMON_NAME", null), sslSettings.optString("OU", null),
                sslSettings.optString("ORGANIZATION", null), sslSettings.optString("LOCALITY", null),
                sslSettings.optString("STATE", null), sslSettings.optString("COUNTRY_CODE", null));
        // Converts through the distinguished-name string so the JDK principal type can be handed
        // to the Bouncy Castle builders.
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Principal, keyPair.getPublic());
        // The SAN extension is wrapped in a PKCS#9 extensionRequest attribute so a signing
        // authority can copy it into the issued certificate.
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(getSANExtensions(sslSettings.optString("SAN_NAMES", null))));
        // The signer is fixed to SHA256withRSA whatever SIGN_ALG says, so the generated key must
        // be an RSA key for the build to succeed.
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(keyPair.getPrivate()));
        // the csr is saved into the certificate directory, named after the common name.
        File certDir = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR);
        // A wildcard name becomes a safe file name, e.g. "*.example.com" gives
        // "_.example.com.csr".
        File csrFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + cn.replace("*", "_") + ".csr");
        // Canonical paths resolve "..", so a common name such as "../x" lands outside the
        // certificate directory and is rejected before anything is written.
        if (!csrFile.getCanonicalPath().startsWith(certDir.getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException("Invalid common name for CSR file: " + cn);
        }
        // Try-with-resources closes the writer, which flushes the PEM text to disk.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(csrFile))) {
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded()); //Building pemObject...
            pemWriter.writeObject(pemObject); //writing the CSR certificate request.

        }

        //Generate self-signed public certificate
        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        // Subject and issuer are the same principal, so the certificate is self-signed; unlike the
        // other paths, no SAN extension is added here.
        CertificateUtil certUtility = new CertificateUtil();
        // getInt throws if VALIDITY is absent or not numeric, whereas the other methods fall back
        // to a default.
        X509Certificate cert = certUtility.signCert(keyPair, x500Principal, x500Principal, sslSettings.getInt("VALIDITY"), basicConstraints);

        SSLKeystore sslKeystore = new SSLKeystore();
        // The private key and one-element chain are stored under the common name as alias,
        // protected by PASSWORD.
        sslKeystore.addEntry(sslSettings.optString("COMMON_NAME", null), keyPair.getPrivate(), new X509Certificate[]{cert}, sslSettings.optString("PASSWORD", null));
        SSLKeystore.setKeystoreMapping(sslSettings.optString("COMMON_NAME", null), sslSettings.optString("PASSWORD", null));
    }

    /**
     * Delegates with createWithCA set to false, giving a single self-signed certificate.
     */
    public void generateSelfSignedCertificate(String hostName, String password) throws Exception {
        generateSelfSignedCertificate(hostName, password, false);
    }

    /**
     * createWithCA is unboxed at the if, so it must not be null. VALIDITY and KEY_LENGTH are
     * stored as strings; optInt parses them, so the apply methods read 365 and 2048.
     */
    public void generateSelfSignedCertificate(String hostName, String password, Boolean createWithCA) throws Exception {
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", hostName);
        sslSettings.put("SAN_NAMES", hostName);
        sslSettings.put("PASSWORD", password);
        sslSettings.put("VALIDITY", "365");
        sslSettings.put("KEY_LENGTH", "2048");

        if (createWithCA) {
            // The CA subject uses the product name as CN with fixed OU, O, L, ST and C values.
            X500Name x500NameCA = new X500Name(CommonUtil.getProductName(), "ExampleRootCA", "Example Corporation", "Exampleville", "CA", "US");
            X500Principal CAPrincipal = new X500Principal(x500NameCA.getName());
            applySelfSignedCertificateWithCA(sslSettings, CAPrincipal);
        } else {
            applySelfSignedCertificate(sslSettings);
        }

        // Points at the PKCS#12 file named by SSLAPI.generatedP12File inside the certificate
        // directory.
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
        // Whatever sits at server.p12 is first renamed to a timestamped backup, because Files.copy
        // without REPLACE_EXISTING fails if the target already exists.
        defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + "." + "pfx"));
        Files.copy(generatedFile.toPath(),defaultP12File.toPath());
        // Removes the generated file once its contents live at server.p12.
        new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get()).delete();

    }

    /**
     * Issues one self-signed certificate that is marked as a CA and carries the SAN list, then
     * applies it with a one-element chain.
     */
    public void applySelfSignedCertificate(JSONObject sslSettings) throws Exception {
        String password = sslSettings.optString("PASSWORD", null);
        // SIGN_ALG defaults to RSA here, so a settings object with only a common name, SAN names
        // and password is enough.
        KeyPair keyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500Name = new X500Name(sslSettings.optString("COMMON_NAME", null), sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""), sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""), sslSettings.optString("COUNTRY_CODE", ""));
        X500Principal x500Principal = new X500Principal(x500Name.getName());

        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        Extension sanName = getSANExtensions(sslSettings.optString("SAN_NAMES", null));
        CertificateUtil certUtility = new CertificateUtil();
        // VALIDITY defaults to 90 when absent; subject and issuer are the same principal.
        X509Certificate cert = certUtility.signCert(keyPair, x500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), basicConstraints, sanName);
        ArrayList<X509Certificate> certList = new ArrayList<>(1);
        certList.add(cert);
        SSLKeystore sslKeystore = new SSLKeystore();
        sslKeystore.applyCertificate(cert, certList, keyPair.getPrivate(), password);
    }

    /**
     * Builds a two-level chain: a new CA certificate, then a leaf signed by the CA's private key,
     * applied with the chain ordered leaf first.
     */
    public void applySelfSignedCertificateWithCA(JSONObject sslSettings, X500Principal x500CAPrincipal) throws Exception {

        String keyStorePassword = sslSettings.optString("PASSWORD", null);
        KeyPair caKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));

        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        // The SAN list comes from the CA's RFC 2253 name, which is split on commas, so "CN=A,OU=B"
        // yields two DNS entries, "CN=A" and "OU=B".
        Extension sanName = getSANExtensions(x500CAPrincipal.getName());
        CertificateUtil certUtility = new CertificateUtil();
        // The CA certificate signs itself and is marked with BasicConstraints true.
        X509Certificate caCert = certUtility.signCert(caKeyPair, x500CAPrincipal, x500CAPrincipal, sslSettings.optInt("VALIDITY", 365), basicConstraints, sanName);

        // The leaf gets a separate key pair, so its private key differs from the CA key that signs
        // it.
        KeyPair sslCertKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500NameSSL = new X500Name(sslSettings.optString("COMMON_NAME", null), sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""), sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""), sslSettings.optString("COUNTRY_CODE", ""));
        X500Principal SSLPrincipal = new X500Principal(x500NameSSL.getName());

        // The leaf is marked as not a CA.
        basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded(ASN1Encoding.DER));

        sanName = getSANExtensions(sslSettings.optString("SAN_NAMES", null));
        // the SSL certificate carries its own public key but is signed with the CA private key
        KeyPair sslSigningKeyPair = new KeyPair(sslCertKeyPair.getPublic(), caKeyPair.getPrivate());
        // Issuer is the CA principal and subject is the leaf principal, matching the mixed key
        // pair built just above.
        X509Certificate sslCert = new CertificateUtil().signCert(sslSigningKeyPair, x500CAPrincipal, SSLPrincipal, sslSettings.optInt("VALIDITY", 365), basicConstraints, sanName);

        // Order matters for the chain: leaf at index 0, its issuer after it.
        ArrayList<X509Certificate> certList = new ArrayList<>(2);
        certList.add(sslCert);
        certList.add(caCert);

        SSLKeystore sslKeystore = new SSLKeystore();
        // The leaf's own private key is the one stored, not the CA key.
        sslKeystore.applyCertificate(sslCert, certList, sslCertKeyPair.getPrivate(), keyStorePassword);

        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + SSLConstants.DEFAULT_CERTIFICATE_DIR + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
        defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + "." + "pfx"));
        // Puts the generated file at server.p12 after backing up the previous one.
        Files.copy(generatedFile.toPath(),defaultP12File.toPath());
    }


    /**
     * Same chain construction as applySelfSignedCertificateWithCA, but the CA SAN is the fixed
     * name "ExampleRootCA". The result goes to the caller's keystore file name and server.p12 is
     * left untouched.
     */
    public void generateSelfSignedCertChainMDM(JSONObject sslSettings, X500Principal x500CAPrincipal, String keyStoreFileName) throws Exception {

        String keyStorePassword = sslSettings.optString("PASSWORD", null);
        KeyPair caKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));

        Extension basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        Extension sanName = getSANExtensions("ExampleRootCA");
        CertificateUtil certUtility = new CertificateUtil();
        // The CA certificate is self-signed with the caller-supplied CA principal as both subject
        // and issuer.
        X509Certificate caCert = certUtility.signCert(caKeyPair, x500CAPrincipal, x500CAPrincipal, sslSettings.optInt("VALIDITY", 365), basicConstraints, sanName);

        KeyPair sslCertKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500NameSSL = new X500Name(sslSettings.optString("COMMON_NAME", null), sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""), sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""), sslSettings.optString("COUNTRY_CODE", ""));
        X500Principal SSLPrincipal = new X500Principal(x500NameSSL.getName());

        basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded(ASN1Encoding.DER));

        sanName = getSANExtensions(sslSettings.optString("SAN_NAMES", null));
        // the SSL certificate carries its own public key but is signed with the CA private key
        KeyPair sslSigningKeyPair = new KeyPair(sslCertKeyPair.getPublic(), caKeyPair.getPrivate());
        // Signed with the CA private key and carrying the leaf public key, as in the non-MDM chain
        // method.
        X509Certificate sslCert = new CertificateUtil().signCert(sslSigningKeyPair, x500CAPrincipal, SSLPrincipal, sslSettings.optInt("VALIDITY", 365), basicConstraints, sanName);

        ArrayList<X509Certificate> certList = new ArrayList<>(2);
        certList.add(sslCert);
        certList.add(caCert);

        SSLKeystore sslKeystore = new SSLKeystore();
        // Passes keyStoreFileName so the chain is stored in that file instead of the default
        // generated one.
        sslKeystore.applyCertificate(sslCert, certList, sslCertKeyPair.getPrivate(), keyStorePassword, keyStoreFileName);

    }

    /**
     * this method is responsible for generate keyPair and returns the keyPair object.
     *
     * @param alg
     * @param keySize
     * @return
     * @throws NoSuchAlgorithmException
     */
    public KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException {
        // RSA sizes of 1024 bits or less are refused, so 2048 passes and 1024 throws; other
        // algorithms are not size-checked.
        if (alg.equals("RSA") && keySize <= 1024) {
            throw new IllegalArgumentException();
        }
        // Throws NoSuchAlgorithmException for an algorithm name the installed providers do not
        // support.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
        // A fresh SecureRandom seeds each generation, so repeated calls with the same arguments
        // give different keys.
        keyPairGenerator.initialize(keySize, new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * this is method is responsible for convert the comma separated sanNames
     * string value into a subject alternative name extension object. Each
     * name is wrapped into a DNS GeneralName and all of them are combined
     * into a GeneralNames object.
     *
     * @param sanNames
     * @return
     * @throws IOException
     */
    public Extension getSANExtensions(String sanNames) throws IOException {

        // Names are split on commas without trimming, so "a.com, b.com" gives "a.com" and " b.com"
        // with its leading space.
        String sanName[] = sanNames.split(",");
        GeneralName subjectAltNames[] = new GeneralName[sanName.length];
        int i = sanName.length - 1;
        // Fills the array from the last index down to zero, so names keep their input order in the
        // extension.
        while (i >= 0) {
            subjectAltNames[i] = new GeneralName(GeneralName.dNSName, sanName[i]);
            i--;
        }

        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // Marked non-critical, and every entry is typed as a DNS name even if it holds an IP
        // address or a distinguished name.
        extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
        // Generating through ExtensionsGenerator yields the DER-encoded Extension object the
        // certificate and CSR builders accept.
        return extGen.generate().getExtension(Extension.subjectAlternativeName);
    }

}
