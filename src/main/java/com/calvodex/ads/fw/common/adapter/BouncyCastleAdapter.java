package com.calvodex.ads.fw.common.adapter;

import java.security.SecureRandom;

/**
 * Gives deterministic random bit generators (NIST SP 800-90A) from the Bouncy Castle provider in
 * use, the regular or the FIPS one.
 */
public interface BouncyCastleAdapter {

    /** The SP 800-90A generator kinds: hash, HMAC or AES counter mode based. */
    enum SecureRandomDRBGType {
        HASH_DRBG, HMAC_DRBG, CTR_DRBG
    }

    /**
     * Returns a generator of the requested kind from whichever provider is in use.
     */
    SecureRandom getDRBGSecureRandom(SecureRandomDRBGType drbgType);
}
