/*
 * Creates a three-level certificate set for an Elasticsearch deployment and writes each
 * certificate and private key to PEM files. generateAllCertificates builds the output paths, then
 * calls generateCertHelper for the root CA, client and node in that order, checking each result
 * with CertificateValidator against the root certificate. For each certificate, generateCertHelper
 * makes an RSA key pair, picks the extensions for the type with getExtentions, signs with
 * signCertificate and signCert, then writes both files with createFileCertificate. The root
 * certificate and key pair returned by the first call are passed to the later two, so the root
 * must be generated first.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

/**
 * This class is used to generate the Root CA, Client and Node certificates
 */
public class GenerateCertificates
{

    /**
     * Shared by every static method here for progress and failure messages; all of them are logged
     * at INFO level, failures included.
     */
    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Folder under config that is used for all six files when no Properties are supplied.
     */
    private static String defaultCertificateFolder = "certificates";

    /**
     * Takes the script directory as the first argument and generates with the default file layout;
     * the Boolean result is discarded, so failures show only in the log.
     */
    public static void main(String[] args)
    {
        String scriptDirectory = args.length > 0 ? args[0] : null;
        if(scriptDirectory==null)
        {
            logger.info("Error Generating Certificates. Passed Script Directory as null");
            return;
        }
        logger.info("scriptDirectory " + scriptDirectory);
        generateAllCertificates(scriptDirectory, null);
    }

    /**
     * Returns true only if all three certificates were generated, written and verified. Any
     * exception is logged and turns into false, and files already written by earlier steps are
     * left in place. Each path is scriptDirectory/../config/ plus either the property value or the
     * default name, e.g. "/opt/app/bin" gives "/opt/app/bin/../config/certificates/client.pem".
     */
    public static Boolean generateAllCertificates(String scriptDirectory, Properties esCertificatePaths)
    {
        /**
         * Constructing all the Certificate Paths based on User Input
         */
        String clientCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("CLIENT_CERT_PATH") : defaultCertificateFolder + File.separator + "client.pem");
        String clientKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("CLIENT_KEY_PATH") : defaultCertificateFolder + File.separator + "client.key");
        String rootCACertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("ROOT_CA_CERT_PATH") : defaultCertificateFolder + File.separator + "root_ca.pem");
        String rootCAKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("ROOT_CA_KEY_PATH") : defaultCertificateFolder + File.separator + "root_ca.key");
        String nodeCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("NODE_CERT_PATH") : defaultCertificateFolder + File.separator + "localnode.pem");
        String nodeKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + (esCertificatePaths != null ? esCertificatePaths.getProperty("NODE_KEY_PATH") : defaultCertificateFolder + File.separator + "localnode.key");

        try
        {
            /**
             * Root CA Certificate Generation and Verification
             */
            JSONObject rootCADetails = generateCertHelper("ROOT", "SELFSIGNED", "2048", rootCACertPath, rootCAKeyPath, null, null);
            // The root is self-signed, so it is checked against itself as its own issuer.
            CertificateValidator.verifyCertificate((X509Certificate) rootCADetails.get("CERTIFICATE"), (X509Certificate) rootCADetails.get("CERTIFICATE"), "ROOT");

            /**
             * Client Certificate Generation and Verification
             */
            JSONObject certAdmin = generateCertHelper("CLIENT", "ADMIN", "2048", clientCertPath, clientKeyPath, (X509Certificate) rootCADetails.get("CERTIFICATE"), (KeyPair) rootCADetails.get("KEYPAIR"));
            // Client and node certificates are checked against the root certificate that signed
            // them.
            CertificateValidator.verifyCertificate((X509Certificate) certAdmin.get("CERTIFICATE"), (X509Certificate) rootCADetails.get("CERTIFICATE"), "CLIENT");

            /**
             * Node Certificate Generation and Verification
             */
            JSONObject certNode = generateCertHelper("NODE", "NODE_CERTIFICATE.node", "2048", nodeCertPath, nodeKeyPath, (X509Certificate) rootCADetails.get("CERTIFICATE"), (KeyPair) rootCADetails.get("KEYPAIR"));
            // The node common name and the validity below are fixed here, not taken from
            // esCertificatePaths.
            CertificateValidator.verifyCertificate((X509Certificate) certNode.get("CERTIFICATE"), (X509Certificate) rootCADetails.get("CERTIFICATE"), "NODE");

            logger.info("Done with success");

            return true;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Error while generating ES certificates : ", e);
            return false;
        }
    }

    /**
     * This function returns the required Certificates based on the certificate Helpers [ROOT,CLIENT,NODE]
     */
    private static JSONObject generateCertHelper(String type, String commnName, String keyLength, String pemFilePath, String keyFilePath, X509Certificate rootCert, KeyPair rootCAKeyPAir) throws Exception
    {


        // Settings are held as strings and read back with optInt, which parses numeric strings:
        // "3650" becomes 3650 days of validity and "2048" becomes the key size. A non-numeric
        // keyLength falls back to 2048.
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", commnName);
        sslSettings.put("SAN_NAMES", commnName);
        sslSettings.put("VALIDITY", "3650");
        sslSettings.put("KEY_LENGTH", keyLength);

        /**
         * Generating the Key Pair
         */
        KeyPair keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048));

        /**
         * Generating Certifcates
         */
        X509Certificate cert = signCertificate(sslSettings, (rootCert == null ? null : rootCert.getSubjectX500Principal()), getExtentions(type, keyPair, rootCert), keyPair, (rootCAKeyPAir));

        /**
         * Creating the Cert and Key File
         */
        createFileCertificate(cert, keyPair, pemFilePath, keyFilePath);

        // Returns the live certificate and key pair objects inside the JSON so the caller can cast
        // them back and use the root pair to sign later certificates.
        JSONObject response = new JSONObject();
        response.put("CERTIFICATE", cert);
        response.put("KEYPAIR",keyPair);

        return response;
    }

    /**
     * This method is used to Generate Key Pair
     */
    private static KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException
    {
        // Rejects RSA sizes of 1024 bits or less with an IllegalArgumentException, so 2048 passes
        // and 1024 fails; other algorithms are not size-checked here.
        if (alg.equals("RSA") && keySize <= 1024)
        {
            throw new IllegalArgumentException();
        }

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
        keyPairGenerator.initialize(keySize, new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * This method is used to Generate Certificate
     */
    private static X509Certificate signCertificate(JSONObject sslSettings, X500Principal rootx500Principal, Extension[] extns, KeyPair keyPair, KeyPair rootKP) throws Exception {

        // Only COMMON_NAME is set by generateCertHelper, so OU, organization and locality fall
        // back to "none" and state and country to "US".
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", "none"), sslSettings.optString("ORGANIZATION", "none"), sslSettings.optString("LOCALITY", "none"), sslSettings.optString("STATE", "US"), sslSettings.optString("COUNTRY_CODE", "US"));
        X500Principal x500Principal = new X500Principal(x500Name.getName());
        // For a CA-signed certificate the pair mixes the new public key with the root private key:
        // the certificate carries the subject's public key but is signed by the root. With no root
        // key pair, the certificate is self-signed.
        KeyPair finalkeyPair = (rootKP == null ? keyPair : new KeyPair(keyPair.getPublic(), rootKP.getPrivate()));

        // The issuer is the root's subject name when a root is given, otherwise the certificate's
        // own subject name, which makes the root self-issued.
        X509Certificate cert = signCert(finalkeyPair, (rootx500Principal == null ? x500Principal : rootx500Principal), x500Principal, sslSettings.optInt("VALIDITY", 90), extns);

        JSONObject response = new JSONObject();
        response.put("keyPair", keyPair);
        response.put("certificate", cert);

        return cert;
    }

    /**
     * This method is used to sign the X.509 Certificate.
     */
    private static X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subjectPrincipal, int validity, Extension[] extensions) throws OperatorCreationException, CertIOException, CertificateException, OperatorCreationException {
        // One millisecond timestamp supplies both the start date and the serial number, so two
        // certificates built in the same millisecond get the same serial.
        long now = System.currentTimeMillis();
        Date startDate = new Date(now);
        BigInteger certSerialNumber = new BigInteger(Long.toString(now));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The end date is the start plus validity calendar days; with 3650 it lands about ten
        // years later. optInt's default of 90 applies only if VALIDITY is missing.
        calendar.add(Calendar.DATE, validity);
        Date endDate = calendar.getTime();

        String signatureAlgorithm = "SHA256WithRSA";
        // The signer uses the private half of the given pair, which is the root key for client and
        // node certificates; the public half becomes the certificate's subject key.
        ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, startDate, endDate, subjectPrincipal, keyPair.getPublic());

        /**
         *  Adding Extentions
         */
        for (int i = (extensions != null ? extensions.length - 1 : -1); i >= 0; i--)
        {
            // Extensions are added from the last array slot to the first; a null array, as
            // returned for unknown types, starts the index at -1 and adds none.
            certBuilder.addExtension(extensions[i]);
        }

        /**
         * Building the certificate.
         */
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certBuilder.build(contentSigner));
    }

    /**
     * This method is used to create the PEM File.
     */
    private static void createFileCertificate(X509Certificate cert, KeyPair keyPair, String pemFilePath, String keyFilePath) throws Exception
    {

        JcaPEMWriter writer=null;
        try
        {

            // The path ends in "..", so it names the folder above the PEM file; that folder is
            // created when absent so the writers below can open files in it.
            File certFolder= new File(pemFilePath+File.separator+".." );
            if (!certFolder.exists())
            {
                certFolder.mkdirs();
            }

            writer = new JcaPEMWriter(new FileWriter(new File(pemFilePath)));
            writer.writeObject(cert);
            writer.flush();
            // The first writer is closed here because the variable is reused; only the key-file
            // writer is closed in the finally block.
            writer.close();

            // Generating Private Key file
            writer = new JcaPEMWriter(new FileWriter(new File(keyFilePath)));
            // getEncoded on the private key gives its standard encoded form, which is written
            // under a "PRIVATE KEY" PEM header.
            PemObject obj = new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded());
            writer.writeObject(obj);
            writer.flush();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error while create file certificates", e);
            // The exception is rethrown after logging so generateAllCertificates can report false.
            throw e;
        }
        finally {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * This method is used to create the required extensions for the required certificates
     */
    private static Extension[] getExtentions(String certType, KeyPair keyPair, X509Certificate rootCert) throws IOException {

        // Builds the extension array for one certificate type: "ROOT" gets four entries, "CLIENT"
        // five, "NODE" six, and any other type gets null. CLIENT and NODE read rootCert, so they
        // need a non-null root certificate; ROOT ignores it.
        SubjectPublicKeyInfo keyInfo = null;
        Extension authorityKeyIdentifier = null;
        Extension keyusage = null;
        Extension subKey = null;
        ByteArrayInputStream input = null;
        Extension basicConstraints = null;
        Extension extendedKeyUsages = null;

        switch (certType) {
            case "ROOT":
                Extension extns[] = new Extension[4];

                //Basic Constraints
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded());
                extns[0] = basicConstraints;

                // Authority Key Identifier
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                // The encoded public key is parsed back into SubjectPublicKeyInfo because the key
                // identifier classes take that form.
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier,
                        false,
                        new AuthorityKeyIdentifier(keyInfo).toASN1Primitive().getEncoded());
                extns[1] = authorityKeyIdentifier;

                //KeyUsage
                keyusage = new Extension(Extension.keyUsage, true,
                                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign | KeyUsage.cRLSign
                                ).toASN1Primitive().getEncoded());
                extns[2] = keyusage;

                //Subject Key Identifier
                subKey = new Extension(Extension.subjectKeyIdentifier, false,
                        new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo)
                                .getKeyIdentifier()).toASN1Primitive().getEncoded());
                // The subject key identifier is taken from the same identifier as the authority
                // key identifier above, so for the root both hold the same value.
                extns[3] = subKey;

                return extns;

            case "CLIENT":
                Extension extns2[] = new Extension[5];

                //Basic Constraints
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
                extns2[0] = basicConstraints;

                // Authority Key Identifier
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false,
                        new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber())
                                .toASN1Primitive().getEncoded());
                extns2[1] = authorityKeyIdentifier;

                //KeyUsage
                keyusage = new Extension(Extension.keyUsage, true,
                                new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                                ).toASN1Primitive().getEncoded());
                extns2[2] = keyusage;

                //Subject Key identifier
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false,
                        new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier())
                                .toASN1Primitive().getEncoded());
                extns2[3] = subKey;

                // Critical extended key usage limits the client certificate to TLS client
                // authentication.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true,
                        new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth
                        )
                                .toASN1Primitive().getEncoded());
                extns2[4] = extendedKeyUsages;
                return extns2;

            case "NODE":
                Extension extns3[] = new Extension[6];

                //Basic Constraints
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
                extns3[0] = basicConstraints;

                //Authority Key identifier
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false,
                        new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber())
                                .toASN1Primitive().getEncoded());
                extns3[1] = authorityKeyIdentifier;

                //KeyUsage
                keyusage = new Extension(Extension.keyUsage, true,
                                new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                                ).toASN1Primitive().getEncoded());
                extns3[2] = keyusage;

                //Subject Key Identifier
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false,
                        new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier())
                                .toASN1Primitive().getEncoded());
                extns3[3] = subKey;

                // The subject alternative names come from the machine's host name at generation
                // time, so the files are tied to the host where this runs.
                Extension subAlterName = getSANExtensions(getLocalHostName());
                extns3[4] = subAlterName;

                // Node certificates allow both client and server authentication, so a node can
                // accept connections and open them to other nodes.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true,
                        new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth,
                                KeyPurposeId.id_kp_serverAuth
                        })
                                .toASN1Primitive().getEncoded());
                extns3[5] = extendedKeyUsages;

                return extns3;

            default:
                return null;
        }
    }

    /**
     * Returns the local host name, or an empty string after logging when it cannot be resolved.
     */
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            logger.log(Level.INFO,"",e);
        }
        return "";
    }

    /**
     * This method is used to create the SAN names
     */
    private static Extension getSANExtensions(String sanNames) throws IOException {

        // Accepts a comma-separated list: each entry becomes a DNS name, and one registeredID
        // entry is appended in the extra last slot. For example, "host1,host2" gives an array of
        // three, with the two DNS names first.
        String arr[] = sanNames.split(",");
        GeneralName dnsName[] = new GeneralName[arr.length + 1];
        for (int i = arr.length - 1; i >= 0; i--)
            dnsName[i] = new GeneralName(GeneralName.dNSName, arr[i]);

        dnsName[arr.length] = new GeneralName(GeneralName.registeredID, "1.2.3.4.5.5");
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        extGen.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(dnsName));

        // The generator builds a non-critical subjectAlternativeName extension, which is taken
        // back out as a single Extension for the array.
        return extGen.generate().getExtension(Extension.subjectAlternativeName);
    }

}
