/*
 * Builds an OAuth state string from a reply URL and a parameter and encrypts it with an RSA public
 * key read from the server's conf directory. toEncryptedState needs replyUrl set, which only the
 * two-argument constructor does. When the product parameter USE_OAUTH_V2_ENCRYPTION is "true", the
 * v2 key from OAuthPublicKey.properties is used with RSAOAEPWithSHA256EnDecryptImpl. Otherwise the
 * X.509 key in OAuthPublicKey.crt is used with the JDK "RSA" cipher and URL-safe Base64 output.
 */
package com.calvodex.ads.fw.common.sso.oauth;

import com.calvodex.ads.fw.common.security.ADSAsymmetricEnDecrypt;
import com.calvodex.ads.fw.common.security.RSAOAEPWithSHA256EnDecryptImpl;
import com.calvodex.ads.fw.common.util.AssertionUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class OAuthState {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    protected String param;

    protected String replyUrl;

    public OAuthState() {
        this.param = null;
        this.replyUrl = null;
    }

    public OAuthState(String param) {
        this.param = param;
        this.replyUrl = null;
    }
    public OAuthState(String param, String replyUrl) {
        this.param = param;
        this.replyUrl = replyUrl;
    }

    /**
     * No splitting or decryption happens here: the whole input becomes param and replyUrl stays
     * null.
     */
    public static OAuthState parse(String state) {
        return new OAuthState(state);
    }

    public String getParam() {
        return this.param;
    }

    public String toEncryptedState() throws Exception {

        AssertionUtil.isNotNull(this.replyUrl);

        // Reply URL and parameter are joined by a single space, e.g. "R" and "P" give "R P".
        String state = this.replyUrl + " " + this.param;

        if (CommonUtil.getProductParamValue("USE_OAUTH_V2_ENCRYPTION", "false").equalsIgnoreCase("true")) {
            String oauthV2PublicKey = this.getV2PublicKey();
            // A missing v2 key is an error here rather than a fall back to the certificate path.
            if(oauthV2PublicKey != null) {
                ADSAsymmetricEnDecrypt asymmetricEnDecrypt = new RSAOAEPWithSHA256EnDecryptImpl();
                return asymmetricEnDecrypt.encrypt(oauthV2PublicKey, state);
            }else {
                LOGGER.log(Level.SEVERE, "OAuth v2 Public key is not found in OAuthPublicKey.properties file.");
                throw new Exception("OAuth v2 Public key is not found in OAuthPublicKey.properties file.");
            }
        }
        // Reached when the flag is absent (default "false") or set to anything other than "true",
        // ignoring case.
        PublicKey pair = getPublicKey("OAuthPublicKey.crt");
        return encrypt(state, pair);
    }

    /**
     * Failures are logged, not thrown, and null is returned, so toEncryptedState can return null
     * on this path.
     */
    protected static String encrypt(String plainText, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeBase64URLSafeString(cipher.doFinal(plainText.getBytes("UTF-8")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in RSA Encryption: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads server.home/conf/fileName as DER-encoded X.509 public key bytes. The stream is closed
     * in finally even if key parsing throws.
     */
    protected PublicKey getPublicKey(String fileName) throws Exception{
        FileInputStream inputStream = null;
        PublicKey publicKey = null;
        try{
            String keyFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator+fileName;
            inputStream = new FileInputStream(keyFilePath);
            byte[] encodedPublicKey = new byte[inputStream.available()];
            inputStream.read(encodedPublicKey);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            publicKey = kf.generatePublic(x509KeySpec);
        }finally{
            if(inputStream != null)
                inputStream.close();
        }
        return publicKey;
    }

    /**
     * Returns null when the properties file is missing, cannot be read, or has no
     * encryption.key.v2 entry.
     */
    private String getV2PublicKey() {
        Properties keyProps;
        String oauthV2PublicKey = null;
        String OauthPublicKeyProperties = System.getProperty("server.home") + File.separator + "conf" + File.separator+ "OAuthPublicKey.properties";
        File keyFile = new File(OauthPublicKeyProperties);
        if (keyFile.exists()) {
            keyProps = new Properties();
            try (InputStream input = new FileInputStream(keyFile)) {
                keyProps.load(input);
                oauthV2PublicKey = keyProps.getProperty("encryption.key.v2");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "OAuth Public key is not found in {0}", OauthPublicKeyProperties);
            }
        }

        return oauthV2PublicKey;
    }
}
