package com.calvodex.ads.fw.common.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Builds in-memory key stores from PEM files: a certificate chain with its PKCS#8 private key
 * ("PRIVATE KEY" or "ENCRYPTED PRIVATE KEY" block), or the CA certificates to trust.
 * The key store entries have an empty password.
 */
public final class PemReader {

    /**
     * Any text between BEGIN and CERTIFICATE is allowed, in any case. Group 1 is the Base64 body
     * with its line breaks.
     */
    private static final Pattern CERT_PATTERN = Pattern.compile(
            "-+BEGIN\\s+.*CERTIFICATE[^-]*-+(?:\\s|\\r|\\n)+([a-z0-9+/=\\r\\n]+)-+END\\s+.*CERTIFICATE[^-]*-+",
            Pattern.CASE_INSENSITIVE);

    /**
     * The text allowed before PRIVATE KEY lets both the "PRIVATE KEY" and the "ENCRYPTED PRIVATE
     * KEY" blocks match.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile(
            "-+BEGIN\\s+.*PRIVATE\\s+KEY[^-]*-+(?:\\s|\\r|\\n)+([a-z0-9+/=\\r\\n]+)-+END\\s+.*PRIVATE\\s+KEY[^-]*-+",
            Pattern.CASE_INSENSITIVE);

    private PemReader() {
    }

    /**
     * Trust store holding every certificate of the file, under the aliases "0", "1", ...
     */
    public static KeyStore loadTrustStore(File certificateChainFile) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // load(null, null) makes the store empty and usable; no entry can be added before it.
        keyStore.load(null, null);
        List<X509Certificate> certificateChain = readCertificateChain(certificateChainFile);
        // A file with no certificates gives an empty trust store, not an error.
        for (int i = 0; i < certificateChain.size(); i++) {
            keyStore.setCertificateEntry(String.valueOf(i), certificateChain.get(i));
        }
        return keyStore;
    }

    /**
     * Key store with one entry "key": the private key of privateKeyFile and the certificate
     * chain of certificateChainFile, protected by an empty password.
     * @param keyPassword password of an encrypted private key; null when the key is not encrypted
     */
    public static KeyStore loadKeyStore(File certificateChainFile, File privateKeyFile, String keyPassword) throws IOException, GeneralSecurityException {
        PKCS8EncodedKeySpec encodedKeySpec = readPrivateKey(privateKeyFile, keyPassword);
        PrivateKey key;
        try {
            // RSA is tried first. A key that is not RSA is retried as EC, and any other algorithm
            // fails there.
            key = KeyFactory.getInstance("RSA").generatePrivate(encodedKeySpec);
        } catch (InvalidKeySpecException ignore) {
            key = KeyFactory.getInstance("EC").generatePrivate(encodedKeySpec);
        }

        List<X509Certificate> certificateChain = readCertificateChain(certificateChainFile);
        // A private key entry needs at least one certificate.
        if (certificateChain.isEmpty()) {
            throw new CertificateException("Certificate file does not contain any certificates: " + certificateChainFile);
        }

        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        // The file's order is kept, so its first certificate has to be the one for this key.
        keyStore.setKeyEntry("key", key, new char[0], certificateChain.toArray(new Certificate[0]));
        return keyStore;
    }

    private static List<X509Certificate> readCertificateChain(File certificateChainFile) throws IOException, GeneralSecurityException {
        String contents = readFile(certificateChainFile);
        Matcher matcher = CERT_PATTERN.matcher(contents);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certificates = new ArrayList<>();
        int start = 0;
        // Each search starts where the last block ended; text between blocks is skipped.
        while (matcher.find(start)) {
            byte[] buffer = base64Decode(matcher.group(1));
            certificates.add((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(buffer)));
            start = matcher.end();
        }
        return certificates;
    }

    private static PKCS8EncodedKeySpec readPrivateKey(File keyFile, String keyPassword) throws IOException, GeneralSecurityException {
        String content = readFile(keyFile);
        Matcher matcher = KEY_PATTERN.matcher(content);
        // Only the first key block of the file is used.
        if (!matcher.find()) {
            throw new KeyStoreException("Found no private key in " + keyFile);
        }
        byte[] encodedKey = base64Decode(matcher.group(1));

        // Without a password the block is read as plain PKCS#8; with one, it must be an encrypted
        // block.
        if (keyPassword == null) {
            return new PKCS8EncodedKeySpec(encodedKey);
        }

        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(encodedKey);
        // The algorithm named inside the block chooses both the secret key factory and the cipher.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptedPrivateKeyInfo.getAlgName());
        SecretKey secretKey = keyFactory.generateSecret(new PBEKeySpec(keyPassword.toCharArray()));
        Cipher cipher = Cipher.getInstance(encryptedPrivateKeyInfo.getAlgName());
        cipher.init(Cipher.DECRYPT_MODE, secretKey, encryptedPrivateKeyInfo.getAlgParameters());
        return encryptedPrivateKeyInfo.getKeySpec(cipher);
    }

    private static byte[] base64Decode(String base64) {
        // The MIME decoder skips the line breaks that the captured body keeps.
        return Base64.getMimeDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }
}
