package com.calvodex.ads.fw.common.security;

import org.json.JSONObject;

/**
 * Public-key encryption (ASYMMETRIC_ALGORITHM_IMPL_CLASS implementation): set up from a
 * specification (key length and the like), it makes a key pair and encrypts with a public key
 * what only the matching private key decrypts. Keys and texts are passed as encoded strings.
 */
public interface ADSAsymmetricEnDecrypt {

    /**
     * Takes the specification the other methods work under, so it is called before them.
     */
    void init(JSONObject specification) throws Exception;

    JSONObject createAsymmetricKeys();

    String encrypt(String publicKey, String plainText);

    /**
     * Takes the private key of the pair whose public key was given to encrypt.
     */
    String decrypt(String privateKey, String cipherText);
}
