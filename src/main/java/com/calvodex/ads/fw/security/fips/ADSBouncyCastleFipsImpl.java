/*
 * Builds a FIPS-approved deterministic random bit generator from the BouncyCastle FIPS library,
 * seeded by a default SecureRandom that serves as its entropy source, with the DRBG kind picked by
 * the requested type.
 */
package com.calvodex.ads.fw.security.fips;

import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;

import java.security.SecureRandom;

import org.bouncycastle.crypto.fips.FipsDRBG;

/**
 *  This class used to getting secure random with BouncyCastle FIPS jars
 **/
public class ADSBouncyCastleFipsImpl implements BouncyCastleAdapter {

    @Override
    public SecureRandom getDRBGSecureRandom(SecureRandomDRBGType secureRandomDRBGType) {
        SecureRandom defaultRandom = new SecureRandom();
        // Any type other than the hash or HMAC kinds falls through to the AES-256 counter-mode
        // generator, and a null type throws NullPointerException at this switch.
        switch (secureRandomDRBGType) {
            case HASH_DRBG:
                return FipsDRBG.SHA256.fromEntropySource(defaultRandom, true).build(null, true, null);
            case HMAC_DRBG:
                return FipsDRBG.SHA256_HMAC.fromEntropySource(defaultRandom, true).build(null, true, null);
            default:
                return FipsDRBG.CTR_AES_256.fromEntropySource(defaultRandom, true).build(null, true, null);
        }
    }
}
