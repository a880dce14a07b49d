/*
 * Creates RSA-style key pairs and X.509 certificates from a JSON settings object, and installs
 * them as the server's PKCS12 keystore. There are three paths. The CSR path writes a PEM request
 * under the certificates directory and stores a self-signed entry through SSLKeystore. The
 * self-signed path and the CA-signed path each hand the new certificate chain to
 * SSLKeystore.applyCertificate. They then back up conf/server.p12 and copy the generated keystore
 * file over it. All paths share generateKeyPair for keys and getSANExtensions for DNS alternative
 * names. The public generate methods also delete the generated file from the certificates
 * directory once it has been copied.
 */
package com.calvodex.ads.fw.ssl;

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

public class SSLGenerationTool
{
    /**
     * Calls initCertDirectory before any generation method can run. Its IOException propagates, so
     * no tool object exists if that step fails.
     */
    public SSLGenerationTool() throws IOException
    {
        SSLCertificationTool.initCertDirectory();
    }

    /**
     * Reads COMMON_NAME, SIGN_ALG, OU, ORGANIZATION, LOCALITY, STATE, COUNTRY_CODE, SAN_NAMES,
     * VALIDITY and PASSWORD with getString or getInt, so any missing key throws JSONException.
     * KEY_LENGTH alone has a default, 2048.
     */
    void createCSR(JSONObject sslSettings) throws Exception
    {
        String cn = sslSettings.getString("COMMON_NAME");
        KeyPair keyPair = generateKeyPair(sslSettings.getString("SIGN_ALG"), sslSettings.optInt("KEY_LENGTH", 2048));
        // The sun X500Name constructor takes its arguments in the order CN, OU, O, L, ST, C. Its
        // getName DN string then becomes the subject principal.
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"),
                sslSettings.getString("OU"),
                sslSettings.getString("ORGANIZATION"),
                sslSettings.getString("LOCALITY"),
                sslSettings.getString("STATE"),
                sslSettings.getString("COUNTRY_CODE"));
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                x500Principal, keyPair.getPublic());
        // The SAN names go into the request as a PKCS#9 extension-request attribute, so a CA can
        // copy them into the issued certificate.
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(getSANExtensions(sslSettings.getString("SAN_NAMES"))));
        // The signature algorithm is fixed at SHA256withRSA, whatever SIGN_ALG names.
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(keyPair.getPrivate()));
        // Wildcards are replaced in the file name, so "*.example.com" is written as
        // "_.example.com.csr". getCertificateFile rejects any name that resolves outside the
        // certificates directory.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(getCertificateFile(cn.replace("*", "_") + ".csr"))))
        {
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
            pemWriter.writeObject(pemObject);
        }

        Extension basicConstraints = new Extension(Extension.basicConstraints, true,
                new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        // A self-signed certificate marked as a CA, with no SAN extension, is stored under
        // COMMON_NAME together with the new private key. The keystore mapping for that name is
        // then recorded with the same password.
        X509Certificate cert = new CertificateUtil().signCert(keyPair, x500Principal, x500Principal, sslSettings.getInt("VALIDITY"), new Extension[]{basicConstraints});
        new SSLKeystore().addEntry(sslSettings.getString("COMMON_NAME"), keyPair.getPrivate(), new X509Certificate[]{cert}, sslSettings.getString("PASSWORD"));
        SSLKeystore.setKeystoreMapping(sslSettings.getString("COMMON_NAME"), sslSettings.getString("PASSWORD"));
    }

    /**
     * Uses the host name as both COMMON_NAME and the single SAN entry. VALIDITY and KEY_LENGTH are
     * strings here, and org.json optInt parses them, so they become 365 and 2048.
     */
    public void generateSelfSignedCertificate(String hostName, String password) throws Exception
    {
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", hostName);
        sslSettings.put("SAN_NAMES", hostName);
        sslSettings.put("PASSWORD", password);
        sslSettings.put("VALIDITY", "365");
        sslSettings.put("KEY_LENGTH", "2048");
        applySelfSignedCertificate(sslSettings);
        // Runs only after applySelfSignedCertificate has copied the generated keystore into
        // conf/server.p12. Only the copy left in the certificates directory is removed.
        new File(SSLConstants.SERVER_HOME + File.separator + "certificates" + File.separator + SSLAPI.generatedP12File.get()).delete();
    }

    /**
     * As generateSelfSignedCertificate(hostName, password); with createWithCA the certificate is
     * issued by a root CA certificate made for the product instead of by itself.
     */
    public void generateSelfSignedCertificate(String hostName, String password, Boolean createWithCA) throws Exception
    {
        // Both null and false take the plain self-signed path.
        if (!Boolean.TRUE.equals(createWithCA))
        {
            generateSelfSignedCertificate(hostName, password);
            return;
        }
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", hostName);
        sslSettings.put("SAN_NAMES", hostName);
        sslSettings.put("PASSWORD", password);
        sslSettings.put("VALIDITY", "365");
        sslSettings.put("KEY_LENGTH", "2048");
        // The CA subject takes its CN from the product name, and every other field is fixed.
        X500Name x500NameCA = new X500Name(com.calvodex.ads.fw.common.util.CommonUtil.getProductName(), "ExampleRootCA", "Example Corporation", "Exampleville", "CA", "US");
        applySelfSignedCertificateWithCA(sslSettings, new X500Principal(x500NameCA.getName()));
        new File(SSLConstants.SERVER_HOME + File.separator + "certificates" + File.separator + SSLAPI.generatedP12File.get()).delete();
    }

    /**
     * Makes a root CA certificate for the CA principal and a certificate for COMMON_NAME (with
     * SAN_NAMES) signed by it, and applies the second with the chain of both as the server's
     * certificate, as applySelfSignedCertificate does.
     */
    void applySelfSignedCertificateWithCA(JSONObject sslSettings, X500Principal x500CAPrincipal) throws Exception
    {
        String password = sslSettings.getString("PASSWORD");
        // Validity defaults to 365 days here, while applySelfSignedCertificate defaults to 90.
        int validity = sslSettings.optInt("VALIDITY", 365);
        KeyPair caKeyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        Extension caConstraints = new Extension(Extension.basicConstraints, true,
                new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        X509Certificate caCert = new CertificateUtil().signCert(caKeyPair, x500CAPrincipal, x500CAPrincipal, validity, new Extension[]{caConstraints});

        // The server key pair is separate from the CA key pair. Only the CA private key signs, and
        // only the server private key goes into the keystore.
        KeyPair keyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"),
                sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""),
                sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""),
                sslSettings.optString("COUNTRY_CODE", ""));
        // The server certificate is marked as not a CA, unlike the root above and the plain
        // self-signed certificate.
        Extension basicConstraints = new Extension(Extension.basicConstraints, true,
                new BasicConstraints(false).toASN1Primitive().getEncoded("DER"));
        Extension sanName = getSANExtensions(sslSettings.getString("SAN_NAMES"));
        // The certificate holds its own public key and is signed with the CA's private key.
        X509Certificate cert = new CertificateUtil().signCert(new KeyPair(keyPair.getPublic(), caKeyPair.getPrivate()), x500CAPrincipal,
                new X500Principal(x500Name.getName()), validity, new Extension[]{basicConstraints, sanName});
        // The chain runs leaf first and root second, the order in which TLS chains present
        // certificates.
        ArrayList<X509Certificate> certList = new ArrayList<>(2);
        certList.add(cert);
        certList.add(caCert);
        new SSLKeystore().applyCertificate(cert, certList, keyPair.getPrivate(), password);
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + "certificates" + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
        // Moving server.p12 aside is needed because Files.copy is called without REPLACE_EXISTING.
        // If renameTo fails, its false result is ignored, and the copy then throws
        // FileAlreadyExistsException.
        defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + ".pfx"));
        Files.copy(generatedFile.toPath(), defaultP12File.toPath());
    }

    /**
     * Needs PASSWORD, COMMON_NAME and SAN_NAMES. The DN parts default to empty, SIGN_ALG defaults
     * to RSA, and VALIDITY defaults to 90 days.
     */
    void applySelfSignedCertificate(JSONObject sslSettings) throws Exception
    {
        String password = sslSettings.getString("PASSWORD");
        KeyPair keyPair = generateKeyPair(sslSettings.optString("SIGN_ALG", "RSA"), sslSettings.optInt("KEY_LENGTH", 2048));
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"),
                sslSettings.optString("OU", ""),
                sslSettings.optString("ORGANIZATION", ""),
                sslSettings.optString("LOCALITY", ""),
                sslSettings.optString("STATE", ""),
                sslSettings.optString("COUNTRY_CODE", ""));
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        Extension basicConstraints = new Extension(Extension.basicConstraints, true,
                new BasicConstraints(true).toASN1Primitive().getEncoded("DER"));
        Extension sanName = getSANExtensions(sslSettings.getString("SAN_NAMES"));
        // The same key pair and principal serve as both issuer and subject, which makes the
        // certificate self-signed. It carries a CA basic constraint and the SAN list.
        X509Certificate cert = new CertificateUtil().signCert(keyPair, x500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), new Extension[]{basicConstraints, sanName});
        ArrayList<X509Certificate> certList = new ArrayList<>(1);
        certList.add(cert);
        new SSLKeystore().applyCertificate(cert, certList, keyPair.getPrivate(), password);
        File generatedFile = new File(SSLConstants.SERVER_HOME + File.separator + "certificates" + File.separator + SSLAPI.generatedP12File.get());
        File defaultP12File = new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server.p12");
        // Keep the current keystore as a timestamped backup before replacing it
        defaultP12File.renameTo(new File(SSLConstants.SERVER_HOME + File.separator + "conf" + File.separator + "server_cert_backup_" + System.currentTimeMillis() + "." + ".pfx"));
        // The copy fails if server.p12 is still present, which is why the rename above must
        // succeed first.
        Files.copy(generatedFile.toPath(), defaultP12File.toPath());
    }

    /**
     * Canonicalizing both paths resolves ".." segments and symbolic links before the prefix check.
     * A name like "../conf/x" therefore ends outside the certificates directory and throws
     * IllegalArgumentException.
     */
    private static File getCertificateFile(String fileName) throws IOException
    {
        File certDir = new File(SSLConstants.SERVER_HOME + File.separator + "certificates");
        File file = new File(certDir, fileName);
        if (!file.getCanonicalFile().toPath().startsWith(certDir.getCanonicalFile().toPath()))
            throw new IllegalArgumentException();
        return file;
    }

    public KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException
    {
        // RSA keys of 1024 bits or fewer are refused, so 1024 throws and 2048 passes. Other
        // algorithms have no size check. A null alg throws NullPointerException, and an unknown
        // name makes getInstance throw NoSuchAlgorithmException.
        if (alg.equals("RSA") && keySize <= 1024)
            throw new IllegalArgumentException();
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
        keyPairGenerator.initialize(keySize, new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Builds one non-critical subjectAlternativeName extension holding a dNSName for each
     * comma-separated entry.
     */
    public Extension getSANExtensions(String sanNames) throws IOException
    {
        // Entries are not trimmed, so "a.com, b.com" yields "a.com" and " b.com" with a leading
        // space.
        String[] sanName = sanNames.split(",");
        GeneralName[] subjectAltNames = new GeneralName[sanName.length];
        // Walking backwards still writes each name to its own index, so the input order is kept.
        for (int i = sanName.length - 1; i >= 0; i--)
        {
            subjectAltNames[i] = new GeneralName(GeneralName.dNSName, sanName[i]);
        }
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
        // The generated Extensions object holds only this one extension, so fetching it by OID
        // returns exactly what was added.
        return extGen.generate().getExtension(Extension.subjectAlternativeName);
    }
}
