package com.calvodex.ads.fw.common.credentials.types;

/**
 * A Google service account key: the account's e-mail (the JWT issuer), client id, and the
 * private key (PKCS#8, PEM) with its id, used to sign the JWT-bearer token requests.
 */
public class GoogleCertAuthCredential extends Oauth2Credentials {

    /**
     * PEM text of a PKCS#8 private key that signs the JWT-bearer token requests; privateKeyId
     * names that key.
     */
    private String privateKey;
    private String privateKeyId;
    /**
     * The service account e-mail, used as the JWT issuer.
     */
    private String clientEmail;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPrivateKeyId() {
        return privateKeyId;
    }

    public void setPrivateKeyId(String privateKeyId) {
        this.privateKeyId = privateKeyId;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public void setClientEmail(String clientEmail) {
        this.clientEmail = clientEmail;
    }
}
