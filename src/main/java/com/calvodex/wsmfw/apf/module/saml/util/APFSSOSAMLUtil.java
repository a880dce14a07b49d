/*
 * Helpers for SAML single sign-on: parsing SAML XML, decoding Base64 and raw-deflated requests,
 * loading RSA keys and X.509 certificates, building unsigned enveloped XML signatures, and
 * preparing self-signed certificate generators. All methods are static and keep no state except
 * the shared logger. Most of them catch their own exceptions, log them and return null, so callers
 * must null-check results. getSignature relies on get509Cert, and getSAMLFingerPrint chains
 * digesting, byteArrayToHexString and getFormattedFingerPrint.
 */
package com.calvodex.wsmfw.apf.module.saml.util;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Misc. utility functions
 *
 */
public class APFSSOSAMLUtil extends APFSAMLConstants {

    /**
     * Shared by every method here for reporting caught exceptions.
     */
    private static final Logger LOGGER = Logger.getLogger(APFSSOSAMLUtil.class.getName());

    /**
     * <p>Returns a parsed XML document of the given SAML string.</p>
     *
     * @param samlString the SAML in <code>String</code>
     * @return parsed <code>Document</code> of the given string representation of SAML
     */
    public static Document getStringAsDocument(String samlString) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // DTDs are rejected so that no external entities get resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Namespace awareness is needed so that elements can be matched by namespace URI, as
            // SAML and XML signature processing do.
            dbf.setNamespaceAware(true);
            // getBytes() uses the platform default charset, so non-ASCII input parses correctly
            // only when that charset matches the string's XML encoding.
            Document samlDocument = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(samlString.getBytes()));
            return samlDocument;
        } catch (SAXException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(APFSSOSAMLUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached after any parse or configuration failure, so a null result means the input was
        // not usable XML.
        return null;
    }

    /**
     * <p>Decode SAMLRequest</p>
     *
     * @param encodedString String encode string to decode
     * @return <code>String</code> decoded string
     */
    public static String decode(String encodedString) {
        try {
            // The input is Base64 text whose bytes are expected to be raw DEFLATE data, as in a
            // redirect-bound SAMLRequest.
            byte[] decoded = base64Decode(encodedString);
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
                // nowrap=true expects raw DEFLATE with no zlib header or checksum; zlib-wrapped
                // input fails here and takes the fallback below.
                Inflater inf = new Inflater(true);
                inf.setInput(decoded);
                byte[] message = new byte[1024];
                // Inflates in 1024-byte chunks until the end of the stream is reached, so output
                // of any size is collected.
                while (!inf.finished()) {
                    int resultLength = inf.inflate(message);
                    // No output while the inflater still wants input or a dictionary means the
                    // data stopped before its end marker; without this check the loop would spin
                    // forever on truncated input.
                    if (resultLength == 0 && (inf.needsInput() || inf.needsDictionary())) {
                        inf.end();
                        throw new DataFormatException("Incomplete deflated data");
                    }
                    outputStream.write(message, 0, resultLength);
                }


                outputStream.flush();
                outputStream.close();

                inf.end();

                // The inflated bytes are read as UTF-8 text.
                return outputStream.toString("UTF-8");
            } catch (DataFormatException dfe) {
                LOGGER.log(Level.SEVERE, "The SAMLRequest was not deflated. Hence returning the Base64Decoded string. due to an exception :: ", dfe.getMessage());
                // Fallback for input that was only Base64-encoded and never deflated; these bytes
                // are read in the platform default charset, not UTF-8.
                return new String(decoded);
            }

        } catch (Exception e) {
            // Any other failure is rethrown unchecked, unlike most helpers here, which return
            // null.
            throw new RuntimeException(e);
        }
    }

    /**
     * <p>Base64 encodes a string content.</p>
     *
     * @param content content to base64 encode
     * @return <code>String</code> base64 encoded string
     */
    public static String base64Encode(String content) {
        try {
            // Uses the platform default charset; a null content raises an exception that is
            // logged, and null is returned.
            return Base64.encodeBase64String(content.getBytes());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    /**
     * <p>Base64 decodes a string content.</p>
     *
     * @param encodedString base64 encoded string
     * @return decoded bytes, or <code>null</code> on failure
     */
    public static byte[] base64Decode(String encodedString) {
        try {
            // A failure is logged and turned into a null return, which callers such as
            // getPublicKey then pass on to key parsing.
            return Base64.decodeBase64(encodedString);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }

        return null;
    }

    /**
     * Returns the UUID's 16 bytes with the first three fields in little-endian order and the last
     * eight bytes in big-endian order.
     */
    public static byte[] asByteArray(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Writes the high 64 bits most significant byte first: for i=0 the shift is 56, for
            // i=7 it is 0.
            buffer[i] = (byte) (msb >>> 8 * (7 - i));
        }

        // Reverses bytes 0–3, then swaps 4–5 and 6–7, making the 4-, 2- and 2-byte leading fields
        // little-endian.
        byte temp = buffer[0];
        buffer[0] = buffer[3];
        buffer[3] = temp;
        temp = buffer[1];
        buffer[1] = buffer[2];
        buffer[2] = temp;
        temp = buffer[4];
        buffer[4] = buffer[5];
        buffer[5] = temp;
        temp = buffer[6];
        buffer[6] = buffer[7];
        buffer[7] = temp;
        // Here 8*(7-i) is negative, but Java uses only the low six bits of a long shift count, so
        // i=8 gives -8, which acts as 56, and i=15 gives -64, which acts as 0; the low half is
        // therefore written big-endian.
        for (int i = 8; i < 16; i++) {
            buffer[i] = (byte) (lsb >>> 8 * (7 - i));
        }
        return buffer;
    }

    public static String getSAMLFingerPrint(X509Certificate cert, String shaMethod) {
        try {
            // shaMethod must be a MessageDigest algorithm name such as "SHA-256"; an unknown name
            // is logged, and null is returned.
            MessageDigest md = MessageDigest.getInstance(shaMethod);
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            // The digest covers the certificate's DER encoding; for example, digest bytes {0x0a,
            // 0xff} become "0aff" and then "0a:ff".
            String fingerPrint = byteArrayToHexString(digest);
            fingerPrint = getFormattedFingerPrint(fingerPrint);
            return fingerPrint;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    /**
     * Lowercase, two hex digits per byte; negative bytes print as unsigned, so (byte)-1 gives
     * "ff".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        final Formatter formatter = new Formatter(sb);
        for (final byte b : bytes) {
            formatter.format("%02x", b);
        }

        formatter.close();
        return sb.toString();
    }

    public static String getFormattedFingerPrint(String fingerPrint) {
        String formattedFingerPrint = "";
        try {
            // Input shorter than two characters throws here, is caught, and yields an empty
            // string.
            formattedFingerPrint = fingerPrint.substring(0, 2);
            for (int i = 2; i < fingerPrint.length(); i += 2) {
                formattedFingerPrint += ":" + fingerPrint.substring(i, i + 2);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return formattedFingerPrint;
    }

    public static PublicKey getPublicKey(String publicKeyString) {
        try {
            // The key must be Base64 of a DER SubjectPublicKeyInfo; only RSA is accepted, and any
            // failure returns null.
            byte[] keyBytes = base64Decode(publicKeyString);
            String algorithm = "RSA";
            X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return factory.generatePublic(pubSpec);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    public static PrivateKey getPrivateKey(String privateKeyString) {
        try {
            byte[] keyBytes = base64Decode(privateKeyString);
            String algorithm = "RSA";
            // Expects Base64 of an unencrypted PKCS#8 RSA private key; any failure returns null.
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return factory.generatePrivate(privSpec);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    /**
     * Builds but does not sign an enveloped signature over the element whose ID is uniqueId; the
     * caller must sign it with the private key that matches certificate. Only an expired
     * certificate is thrown; other failures return null.
     */
    public static XMLSignature getSignature(String uniqueId, String shaMethod, String cnMethod, String certificate) throws CertificateExpiredException {
        // Create a DOM XMLSignatureFactory that will be used to
        // generate the enveloped signature
        XMLSignature signature = null;
        try {
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
            X509Certificate cert = get509Cert(certificate);
            Date sysDate = new Date();
            Date certNotAfter = cert.getNotAfter();
            // Only the notAfter bound is checked; a certificate whose notBefore lies in the future
            // still passes.
            if (sysDate.compareTo(certNotAfter) > 0) {
                LOGGER.log(Level.INFO, "sysDate is after certNotAfter");
                throw new CertificateExpiredException("Expired X-509 Certificate");
            } else {
                // Create a Reference to the enveloped document
                ArrayList transforms = new ArrayList();
                // The enveloped transform must come first so that the Signature element is removed
                // before canonicalization with cnMethod, which also canonicalizes SignedInfo.
                transforms.add(sigFactory.newTransform(
                        CanonicalizationMethod.ENVELOPED,
                        (TransformParameterSpec) null));
                transforms.add(sigFactory.newTransform(
                        cnMethod,
                        (TransformParameterSpec) null));
                String SHA = "http://www.w3.org/2000/09/xmldsig#sha1";
                String RSA_SHA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                // Only the exact string "SHA256" selects RSA-SHA256; any other value, including
                // "SHA-256", keeps SHA-1.
                if (shaMethod.equals("SHA256")) {
                    SHA = "http://www.w3.org/2001/04/xmlenc#sha256";
                    RSA_SHA = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                }
                // The "#" prefix makes the reference a same-document URI to the element carrying
                // that ID.
                Reference ref = sigFactory.newReference("#" + uniqueId,
                        sigFactory.newDigestMethod(SHA, null),
                        transforms,
                        null,
                        null);


                // Create the SignedInfo
                SignatureMethod signatureMethod = sigFactory.newSignatureMethod(
                        RSA_SHA, null);

                CanonicalizationMethod canonicalizationMethod = sigFactory.newCanonicalizationMethod(
                        cnMethod,
                        (C14NMethodParameterSpec) null);

                SignedInfo signedInfo = sigFactory.newSignedInfo(
                        canonicalizationMethod,
                        signatureMethod,
                        Collections.singletonList(ref));

                KeyInfoFactory keyInfoFactory = sigFactory.getKeyInfoFactory();

                // Embeds the full certificate in KeyInfo so that a verifier can take the public
                // key from the signature itself.
                X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));

                List keyInfoItems = new ArrayList();
                keyInfoItems.add(x509Data);
                //Adding the X509Data to the KeyInfo

                KeyInfo keyInfo = keyInfoFactory.newKeyInfo(keyInfoItems);

                // Create the XMLSignature (but don't sign it yet)
                signature = sigFactory.newXMLSignature(
                        signedInfo, keyInfo);
            }
        } catch (CertificateExpiredException ce) {
            // Rethrown so that the expiry reaches the caller instead of being swallowed by the
            // generic catch below.
            throw new CertificateExpiredException("Expired X-509 Certificate");
        } catch (Exception e) {
            // Covers unparsable certificates too: get509Cert returns null, cert.getNotAfter() then
            // fails, and null is returned.
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return signature;
    }

    /**
     * Same as the three-argument form with no properties, so the validity period comes from the
     * integration default.
     */
    public static X509V3CertificateGenerator getX509Cert(RSAPublicKey publickKey, String rsaShaAlgorithm) {
        return getX509Cert(publickKey, rsaShaAlgorithm, null);
    }

    /**
     * Returns a generator set up for a self-signed certificate; the caller still has to generate
     * the certificate with the matching private key.
     */
    public static X509V3CertificateGenerator getX509Cert(RSAPublicKey publickKey, String rsaShaAlgorithm, JSONObject certificateProps) {
        X509V3CertificateGenerator x509Cert = new X509V3CertificateGenerator();
        try {
            Hashtable attrs = new Hashtable();
            Vector ordering = new Vector();

            // The Vector fixes the RDN order of the distinguished name, and the Hashtable supplies
            // each value.
            ordering.add(X509Name.CN);
            ordering.add(X509Name.OU);
            ordering.add(X509Name.O);
            ordering.add(X509Name.L);
            ordering.add(X509Name.ST);
            ordering.add(X509Name.C);

            attrs.put(X509Name.CN, CommonUtil.getProductName());
            attrs.put(X509Name.OU, "SSO");
            attrs.put(X509Name.O, "ExampleOrg");
            attrs.put(X509Name.L, "Sampletown");
            attrs.put(X509Name.ST, "ST");
            attrs.put(X509Name.C, "IN");

            // Issuer and subject are identical, which makes the certificate self-signed.
            X509Name issuerDN = new X509Name(ordering, attrs);
            X509Name subjectDN = new X509Name(ordering, attrs);

            Date validFrom = new Date();
            // Backdating notBefore lets a peer whose clock is slightly behind accept the
            // certificate at once.
            validFrom.setTime(validFrom.getTime() - (10 * 60 * 1000)); // ten minutes before now


            Calendar cal = Calendar.getInstance();

            // Resolved on every call, even when the properties supply the validity period.
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS", new boolean[0]);

            int years;
            // The value under CERTIFICATE_EXPIRY_DATE is read as a number of years, not a date.
            if (certificateProps != null && certificateProps.has("CERTIFICATE_EXPIRY_DATE")) {
                years = certificateProps.getInt("CERTIFICATE_EXPIRY_DATE");
            } else {
                years = integrationImpl.getDefaultSamlCertVal();
            }
            // Counted from now rather than from validFrom: with years=2, notAfter is two years
            // from now and notBefore is ten minutes ago.
            cal.add(Calendar.YEAR, years);

            Date validTo = new Date();
            validTo.setTime(cal.getTime().getTime());

            x509Cert.setSignatureAlgorithm(rsaShaAlgorithm);
            x509Cert.setIssuerDN(issuerDN);
            x509Cert.setSubjectDN(subjectDN);
            x509Cert.setPublicKey(publickKey);
            x509Cert.setNotBefore(validFrom);
            x509Cert.setNotAfter(validTo);
            // Random 128-bit positive serial, so certificates from repeated calls differ.
            x509Cert.setSerialNumber(new java.math.BigInteger(128, new java.security.SecureRandom()));


        } catch (Exception e) {
            // A failure leaves the generator partly configured, and it is still returned.
            LOGGER.log(Level.INFO, "Exception : {0}", e.getMessage());
        }
        return x509Cert;
    }

    public static X509Certificate get509Cert(String certificateString) {
        InputStream input = null;
        try {
            // The string must hold the certificate text, normally PEM with BEGIN/END CERTIFICATE
            // lines.
            input = new ByteArrayInputStream(certificateString.getBytes(Charset.forName("UTF-8")));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(input);
            return (X509Certificate) cert;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, "Exception :: ", ioe);
            }
        }
        // Any parse failure leads here, and callers such as getSignature must handle the null.
        return null;
    }
}
