/*
 * Loads the OAuth redirection private keys once, when the class is initialised, from
 * OAuthRedirectionPrivateKey.properties under server.home/conf. The v1 and v2 keys come from
 * encryption.key.v1 and encryption.key.v2 and are served through static getters. A missing or
 * unreadable file is only logged, leaving both keys null for the life of the class.
 */
package com.calvodex.ads.fw.common.sso.oauth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthUtil {
    private static final Logger LOGGER = Logger.getLogger(OAuthUtil.class.getName());
    /**
     * Resolved at class load. If server.home is unset, string concatenation gives a path beginning
     * with "null".
     */
    private static final String OAUTH_REDIRECTION_PRIVATE_KEY_PATH = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OAuthRedirectionPrivateKey.properties";
    private static String oauthRedirectionPrivateKey = null;
    private static String oauthRedirectionV2PrivateKey = null;

    static {
        LOGGER.log(Level.INFO,"Loading OAuth redirection Private key from {0}",OAUTH_REDIRECTION_PRIVATE_KEY_PATH);
        Properties keyProps;
        File keyFile = new File(OAUTH_REDIRECTION_PRIVATE_KEY_PATH);
        if(keyFile.exists()){
            keyProps = new Properties();
            try(InputStream input = new FileInputStream(keyFile)) {
                keyProps.load(input);
                oauthRedirectionPrivateKey = keyProps.getProperty("encryption.key.v1");
                oauthRedirectionV2PrivateKey = keyProps.getProperty("encryption.key.v2");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "OAuth redirection Private key is not found in {0}", OAUTH_REDIRECTION_PRIVATE_KEY_PATH);
            }
        }else{
            LOGGER.log(Level.SEVERE, "OAuth redirection Private key file is not found in {0}", OAUTH_REDIRECTION_PRIVATE_KEY_PATH);
        }
    }

    @Deprecated
    public static String getOAuthRedirectionPrivateKey() {
        return oauthRedirectionPrivateKey;
    }

    public static String getOAuthV2RedirectionPrivateKey() {
        return oauthRedirectionV2PrivateKey;
    }
}
