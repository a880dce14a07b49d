/*
 * Contract for an RSA SecurID login, one step at a time. The passcode, next-tokencode and PIN
 * calls each return an RSAAuthnStatus that tells the login flow what to ask for next, alongside a
 * settings test and a session reset.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public interface RSAConnector {

    enum RSAAuthnStatus {
        ACCESS_OK,
        ACCESS_DENIED,
        NEXT_CODE_REQUIRED,
        NEXT_CODE_BAD,
        NEW_PIN_REQUIRED,
        PIN_ACCEPTED,
        PIN_REJECTED,
    }

    RSAAuthnStatus verifyPasscode(String passcode) throws Exception;
    
    RSAAuthnStatus verifyNextPasscode(String nextToken) throws Exception;

    RSAAuthnStatus setPin(String newPin) throws Exception;
    
	void test(JSONObject testApiParams) throws Exception;
	
	void clearAuthnSession() throws Exception;
	
	void handlePinChange(HttpSession session,JSONObject rsaStatus) throws Exception;
}
