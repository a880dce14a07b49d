// Stand-in for the Duo web SDK. signRequest does the SDK's real work: it checks the keys and the
// user name (answering the SDK's "ERR|..." strings) and signs the request for the Duo frame with
// HMAC-SHA1, a "TX|" value under the Duo secret key and an "APP|" value under the application key.
// This build reaches no Duo service, so verifyResponse never accepts a response: it always throws.
package com.duosecurity.duoweb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DuoWeb {

    private static final int IKEY_LEN = 20;
    private static final int SKEY_LEN = 40;
    private static final int AKEY_LEN = 40;
    private static final int DUO_EXPIRE = 300;
    private static final int APP_EXPIRE = 3600;

    private DuoWeb() {
    }

    public static String signRequest(String ikey, String skey, String akey, String username) {
        if (username == null || username.isEmpty() || username.contains("|")) {
            return "ERR|The username passed to sign_request() is invalid.";
        }
        if (ikey == null || ikey.length() != IKEY_LEN) {
            return "ERR|The Duo integration key passed to sign_request() is invalid.";
        }
        if (skey == null || skey.length() != SKEY_LEN) {
            return "ERR|The Duo secret key passed to sign_request() is invalid.";
        }
        if (akey == null || akey.length() < AKEY_LEN) {
            return "ERR|The application secret key passed to sign_request() must be at least 40 characters.";
        }
        try {
            long now = System.currentTimeMillis() / 1000;
            String duoSig = signVals(skey, username, ikey, "TX", now + DUO_EXPIRE);
            String appSig = signVals(akey, username, ikey, "APP", now + APP_EXPIRE);
            return duoSig + ":" + appSig;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "ERR|An unknown error has occurred.";
        }
    }

    /** Needs Duo's own signature on the response, which only a reachable Duo service gives. */
    public static String verifyResponse(String ikey, String skey, String akey, String sigResponse)
            throws DuoWebException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        // Always throws here, even for a correctly signed response, unlike the Duo SDK, which
        // checks the response's signatures with the given keys and returns the user name.
        throw new DuoWebException("Duo two-factor authentication is not available in this build: the Duo response cannot be verified");
    }

    private static String signVals(String key, String username, String ikey, String prefix, long expire)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String vals = username + "|" + ikey + "|" + expire;
        String cookie = prefix + "|" + java.util.Base64.getEncoder().encodeToString(vals.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal(cookie.getBytes(StandardCharsets.UTF_8))) {
            sig.append(String.format("%02x", b & 0xff));
        }
        return cookie + "|" + sig;
    }
}
