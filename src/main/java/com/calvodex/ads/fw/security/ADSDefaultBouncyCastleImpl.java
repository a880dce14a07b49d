/*
 * Builds SP 800-90A DRBG SecureRandom instances from BouncyCastle, seeded by a platform
 * SecureRandom.
 */
package com.calvodex.ads.fw.security;

import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class ADSDefaultBouncyCastleImpl implements BouncyCastleAdapter {

    @Override
    public SecureRandom getDRBGSecureRandom(SecureRandomDRBGType drbgType) {
        SecureRandom defaultRandom = new SecureRandom();

        // The platform generator supplies 256-bit entropy with prediction resistance and a 32-byte
        // nonce.
        SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(defaultRandom, true).setEntropyBitsRequired(256);
        byte[] nonce = defaultRandom.generateSeed(32);

        // Hash and HMAC use SHA-256 with prediction resistance on. Any other type gets an AES CTR
        // DRBG with 256-bit strength and prediction resistance off.
        switch (drbgType) {
            case HASH_DRBG : return builder.buildHash(new SHA256Digest(), nonce, true);
            case HMAC_DRBG : return builder.buildHMAC(new HMac(new SHA256Digest()), nonce, true);
            default :
                BlockCipher cipher = new AESEngine();
                // Use AES (CTR DRBG)
                return builder.buildCTR(cipher, 256, nonce, false);
        }
    }
}
