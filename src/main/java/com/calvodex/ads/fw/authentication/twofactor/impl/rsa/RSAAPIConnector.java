/*
 * Runs an RSA SecurID login over the REST MFA API. Each user step (passcode, next tokencode, new
 * PIN or system-generated PIN) becomes a JSON POST, and the reply is mapped to an RSAAuthnStatus.
 * Conversation state lives in the caller's rsaAuthStatus object. A CHALLENGE reply stores the
 * attempt id and the server's message id there, which sends later calls to the verify endpoint
 * instead of initialize and links each one to the last reply. PIN policy taken from a challenge is
 * kept in rsaPinData so that handlePinChange can report it or submit the generated PIN. Every
 * reply must echo the request's fresh message id, or the call fails.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl.rsa;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use the two-argument constructor. The no-argument one leaves rsaConfigData and rsaAuthStatus
 * null, and every request method dereferences them.
 */
public class RSAAPIConnector implements RSAConnector {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static final int NEW_PIN_REQUIRED = 5;
    private static final String API_INITIALIZE_ENDPOINT = "/mfa/v1_1/authn/initialize";
    private static final String API_VERIFY_ENDPOINT = "/mfa/v1_1/authn/verify";

    HttpSession session;
    String rsaUserName;
    /**
     * The caller's own object, not a copy. handleRequest writes RSA_AUTH_SESSION_OBJECTS into it
     * and clearAuthnSession removes keys from it, so the caller sees both changes.
     */
    JSONObject rsaAuthStatus;
    /**
     * Set only by verifyPasscode, when a reply carried PIN data. While it is null, handlePinChange
     * does nothing.
     */
    JSONObject rsaPinData;
    /**
     * Stored settings whose API_ACCESS_KEY and API_ACCESS_ID are encrypted. handleRequest decrypts
     * them into a copy before each call.
     */
    JSONObject rsaConfigData;

    public RSAAPIConnector() {
    }

    public RSAAPIConnector(JSONObject rsaStatus, String rsaUserName) {

        rsaConfigData = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_RSA_AUTHENTICATOR");
        rsaAuthStatus = rsaStatus;
        this.rsaUserName = rsaUserName;
    }


    /**
     * Checks settings before they are used, in three stages: required fields, a TCP connect to
     * host and port, then a real initialize call whose reply must echo the generated message id.
     * Each failure is rethrown with a localization key as its message. The key and id are sent as
     * given, with no decryption.
     */
    @Override
    public void test(JSONObject testApiParams) throws Exception {

        // Test whether host name and port number are valid
        String host = testApiParams.optString("AUTH_MANAGER_HOST_NAME");
        String port = testApiParams.optString("API_PORT_NO");
        String clientId = testApiParams.optString("CLIENT_ID");
        Boolean isHmacEnabled = testApiParams.optBoolean("IS_API_HMAC_ENABLED");
        String accessKey = testApiParams.optString("API_ACCESS_KEY");
        String accessId = testApiParams.optString("API_ACCESS_ID");

        // The access id is required only with HMAC on, because plain mode sends the access key
        // alone as client-key.
        if (host.equals("") || port.equals("") || clientId.equals("") || accessKey.equals("") || (isHmacEnabled && accessId.equals(""))) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.invalid_input");
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            // A bare open and close proves that the port accepts TCP. A non-numeric port throws
            // NumberFormatException here and is reported as the same mismatch.
            Socket socket = new Socket(address, Integer.parseInt(port));
            socket.close();
        } catch (Exception e) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_host_or_port_mismatch");
        }
        // The server must return this id as inResponseTo, or the test fails.
        String messageId = UUID.randomUUID().toString();
        JSONObject apiRequest = new JSONObject();
        apiRequest.put("subjectName", "test_rsa_securid_api");
        JSONObject context = new JSONObject();
        context.put("authnAttemptId", "");
        context.put("messageId", messageId);
        context.put("inResponseTo", "");
        apiRequest.put("context", context);

        try {
            JSONObject responseForRequest = sendAPIRequest(API_INITIALIZE_ENDPOINT, apiRequest, testApiParams);
            JSONObject contextFromResponse = responseForRequest.getJSONObject("context");
            String inResponseTo = contextFromResponse.getString("inResponseTo");
            if (!messageId.equals(inResponseTo)) {
                throw new Exception("Possibility of Replay Attack has been detected!");
            }
        } catch (UnknownHostException e) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_unknownhost");
        } catch (MalformedURLException e) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_invalid_host_or_port");
        } catch (ConnectException e) {
            throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_host_or_port_mismatch");
        } catch (Exception e) {
            // sendAPIRequest reports HTTP 401 as an Exception whose message is exactly "401". The
            // echo check failure also lands in this catch and becomes the unexpected-failure key.
            if ("401".equals(e.getMessage())) {
                throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_unauthorized");
            } else {
                logger.log(Level.SEVERE, "RSAAPIConnector :: test :: Exception", e);
                throw new Exception("ads.admin.logon_settings.tfa_settings.rsa_authenticator.api.alert_test_failed_unexpected");
            }
        }
    }

    /**
     * Builds the signed client-key. The method hashes the JSON body with SHA-512, then takes an
     * HMAC-SHA256, keyed with the access key, over five newline-joined fields: POST, the body
     * hash, the endpoint path only (e.g. /mfa/v1_1/authn/verify), an RFC 2822 date and the access
     * id.
     */
    private String getAPIClientKey(String requestURI, JSONObject requestJSONPayload, String accessId, String accessKey) throws Exception {
        String clientKeyHmac = "";
            /*
            Create SHA-512 hash using string payload body
             */
        String requestBodyHash = CipherUtil.getSHA512Hash(String.valueOf(requestJSONPayload));
        String dateString = TimeUtil.getRFC2822FormattedDateTimeString();
        /*
        Create string to be HMAC signed
         */
        String msgToHmac = "POST" +
                "\n" +
                requestBodyHash +
                "\n" +
                requestURI +
                "\n" +
                dateString +
                "\n" +
                accessId;
        try {
            clientKeyHmac = CipherUtil.getHmacSHA256Hash(msgToHmac, accessKey);
        } catch (Exception e) {
            // Any HMAC failure is replaced by a generic internal-error key, and the cause is not
            // kept.
            throw new Exception("ads.common.error.internal_error");
        }

        return clientKeyHmac;
    }

    private JSONObject sendAPIRequest(String apiEndPoint, JSONObject requestJSONPayload, JSONObject rsaConfigData)
            throws Exception {
        String host = rsaConfigData.optString("AUTH_MANAGER_HOST_NAME");
        String port = rsaConfigData.optString("API_PORT_NO");
        Boolean isHmacEnabled = rsaConfigData.optBoolean("IS_API_HMAC_ENABLED");
        String accessKey = rsaConfigData.optString("API_ACCESS_KEY");
        String accessId = rsaConfigData.optString("API_ACCESS_ID");
        String uri = "https://" + host + ":" + port;
        String url = uri + apiEndPoint;
        HttpURLConnection connection = null;
        OutputStreamWriter oSW = null;

        String clientKey;
        String dateString = TimeUtil.getRFC2822FormattedDateTimeString();
        String payload = requestJSONPayload.toString();
        try {
            if (isHmacEnabled) {
                clientKey = getAPIClientKey(apiEndPoint, requestJSONPayload, accessId, accessKey);
            } else {
                clientKey = accessKey;
            }
            connection = ADSURLConnection.openADSURLConnection(url);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("client-key", clientKey);
            connection.setRequestProperty("Date", dateString);
            oSW = new OutputStreamWriter(connection.getOutputStream());
            oSW.write(payload);
            oSW.flush();
            int responseCode = connection.getResponseCode();
            if (responseCode == 401) {
                throw new Exception("401");
            }
            String responseString = RestAPIUtil.getString(connection.getInputStream());
            JSONObject jsonObject = new JSONObject(responseString);
            return jsonObject;
        } catch (Exception e) {
            throw e;
        } finally {
            // Only the writer is closed here, after success and failure alike.
            try {
                if (oSW != null) {
                    oSW.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Builds a body with one credential, where methodId is both the method and the collected
     * input's name and code is its value. After a CHALLENGE, the stored authnAttemptId is reused
     * and the stored server messageId becomes inResponseTo. Otherwise both are empty, as on a
     * first call.
     */
    private JSONObject getRequestPayload(String methodId, String clientId, String messageId, String code) {
        /*
        sample challenge object is present below
            {
              "object": "JSONObject",
              "authnAttemptId": "2c388123-6932-4c06-83b5-8efbc00dcf53adminis",
              "messageId": "9b5c8b0c-f6dd-4c08-9e5f-432220269c62",
              "inResponseTo": "d228a333-bf22-4b65-85ed-2e010af9fbf9admin"
            }
         */

        JSONObject tfaProviderProps = new JSONObject(rsaAuthStatus.toString());
        String authnAttemptId = "";
        String inResponseTo = "";
        if (tfaProviderProps.has("RSA_AUTH_SESSION_OBJECTS")) {
            authnAttemptId = tfaProviderProps.getJSONObject("RSA_AUTH_SESSION_OBJECTS").getString("authnAttemptId");
            inResponseTo = tfaProviderProps.getJSONObject("RSA_AUTH_SESSION_OBJECTS").getString("messageId");
        }

        JSONObject apiRequest = new JSONObject();
        apiRequest.put("clientId", clientId);
        apiRequest.put("subjectName", rsaUserName);
        JSONArray subjectCredentials = new JSONArray();
        JSONObject subjectCredential = new JSONObject();
        subjectCredential.put("methodId", methodId);
        JSONArray collectedInputs = new JSONArray();
        JSONObject collectedInput = new JSONObject();
        collectedInput.put("name", methodId);
        collectedInput.put("value", code);
        collectedInputs.put(collectedInput);
        subjectCredential.put("collectedInputs", collectedInputs);
        subjectCredentials.put(subjectCredential);
        apiRequest.put("subjectCredentials", subjectCredentials);
        JSONObject context = new JSONObject();
        context.put("authnAttemptId", authnAttemptId);
        context.put("messageId", messageId);
        context.put("inResponseTo", inResponseTo);
        apiRequest.put("context", context);

        return apiRequest;
    }

    /**
     * Runs one step and returns status, session and, when present, rsaPinData. The status starts
     * as ACCESS_DENIED. For PIN methods, the first credential result sets PIN_ACCEPTED or
     * PIN_REJECTED. Then an attempt code of SUCCESS overrides this with ACCESS_OK, and CHALLENGE
     * maps the first required method to a follow-up status.
     */
    private JSONObject handleRequest(String method, String code) throws Exception {
        String clientId = rsaConfigData.optString("CLIENT_ID");
        // Plaintext values go only into the rsaConfiguration copy, so rsaConfigData stays
        // encrypted.
        String accessKey = CipherUtil.decrypt(rsaConfigData.optString("API_ACCESS_KEY"));
        String accessId = CipherUtil.decrypt(rsaConfigData.optString("API_ACCESS_ID"));
        JSONObject rsaConfiguration = new JSONObject(rsaConfigData.toString());
        rsaConfiguration.put("API_ACCESS_KEY", accessKey);
        rsaConfiguration.put("API_ACCESS_ID", accessId);
        // A local variable, separate from the field of the same name. It reaches callers only
        // through the returned JSON.
        JSONObject rsaPinData = new JSONObject();
        JSONObject tfaProviderProps = new JSONObject(rsaAuthStatus.toString());
        JSONObject context = null;
        JSONObject requestJSONPayload;
        String apiEndPoint = tfaProviderProps.has("RSA_AUTH_SESSION_OBJECTS") ? API_VERIFY_ENDPOINT : API_INITIALIZE_ENDPOINT;

        // A fresh id for each call. The reply must echo it in context.inResponseTo, or the method
        // throws.
        String messageIdForRequest = UUID.randomUUID().toString();
        requestJSONPayload = getRequestPayload(method, clientId, messageIdForRequest, code);
        JSONObject responseForRequest;
        String status;
        String finalStatus = "ACCESS_DENIED";
        responseForRequest = sendAPIRequest(apiEndPoint, requestJSONPayload, rsaConfiguration);
        context = responseForRequest.getJSONObject("context");
        String inResponseTo = context.getString("inResponseTo");
        if (messageIdForRequest.equals(inResponseTo)) {
            status = (String) responseForRequest.get("attemptResponseCode");
            boolean isPinMethod = ("SECURID_NEWPIN".equals(method) || "SECURID_SYSTEM_GENERATED_PIN"
                    .equals(
                            method));
            if (isPinMethod) {
                JSONArray credentialValidationResults = responseForRequest.getJSONArray("credentialValidationResults");
                JSONObject credentialValidationResult = (JSONObject) credentialValidationResults.get(0);
                String methodResponseCode = credentialValidationResult.getString("methodResponseCode");
                // Example: for setPin, a failed credential with attempt code neither SUCCESS nor
                // CHALLENGE returns PIN_REJECTED, while a SUCCESS attempt code still yields
                // ACCESS_OK.
                finalStatus = (methodResponseCode.equals("SUCCESS") ? "PIN_ACCEPTED" : "PIN_REJECTED");
            }
            if ("SUCCESS".equals(status)) {
                finalStatus = "ACCESS_OK";
            } else if ("CHALLENGE".equals(status)) {
                // Only the first challenge and its first required method are read; optional
                // methods are ignored.
                JSONArray requiredMethods = ((JSONObject) responseForRequest.getJSONObject("challengeMethods")
                        .getJSONArray(
                                "challenges").get(0)).getJSONArray("requiredMethods");
                JSONObject requiredMethod = (JSONObject) requiredMethods.get(0);
                String methodId = requiredMethod.getString("methodId");
/*
                    sample response JSON
                    {
                           "attemptResponseCode": "CHALLENGE",
                           "challengeMethods": {
                                     "challenges": [{
                                            "requiredMethods": [{
                                                   "methodId": string,
                                                   "prompt": string
                                              }],
                                             "optionalMethods": [{
                                                   "methodId": string,
                                                   "prompt": string
                                              }]
                                     }]
                              },
                            "context": {
                                "authnAttemptId": string,
                                "messageId": uuid,
                                "inResponseTo": uuid
                               }
                     }
                 */
                JSONObject contextFromResponse = responseForRequest.getJSONObject("context");
                String authnAttemptId = contextFromResponse.getString("authnAttemptId");
                String messageIdFromResponse = contextFromResponse.getString("messageId");
                JSONObject rsaAuthSessionObjs = new JSONObject();
                rsaAuthSessionObjs.put("authnAttemptId", authnAttemptId);
                rsaAuthSessionObjs.put("messageId", messageIdFromResponse);
                // Saved in the shared status so that the next call goes to verify, with this
                // attempt id, answering this message id.
                rsaAuthStatus.put("RSA_AUTH_SESSION_OBJECTS", rsaAuthSessionObjs);
                if ("SECURID_NEWPIN".equals(methodId)) {
                    JSONObject version = (JSONObject) requiredMethod.getJSONArray("versions").get(0);
                    JSONArray methodAttributes = version.getJSONArray("methodAttributes");
                    // Attributes are read by position. Index 0 says whether the PIN is
                    // system-generated. For a user-chosen PIN, 1 is the alphanumeric rule, 2 the
                    // alphabetic count and 3 the numeric count; the lengths come from the prompt.
                    boolean isSystemGeneratedPin = methodAttributes.getJSONObject(0).getString("value").equals("true");
                    if (isSystemGeneratedPin) {
                        rsaPinData.put("isSystemGeneratedPin", isSystemGeneratedPin);
                    } else {
                        JSONObject prompt = version.getJSONObject("prompt");
                        rsaPinData.put("MIN_LEN", prompt.getInt("minLength"));
                        rsaPinData.put("MAX_LEN", prompt.getInt("maxLength"));
                        rsaPinData.put("IS_ALPHA_NUMERIC", methodAttributes.getJSONObject(1).getString("value").equals(
                                "REQUIRE_ALPHANUM"));
                        rsaPinData.put("PIN_ALPHABETIC_CHAR_COUNT", methodAttributes.getJSONObject(2).getString("value"));
                        rsaPinData.put("PIN_NUMERIC_CHAR_COUNT", methodAttributes.getJSONObject(3).getString("value"));
                    }

                    finalStatus = "NEW_PIN_REQUIRED";
                } else if ("SECURID_NEXT_TOKENCODE".equals(methodId)) {
                    finalStatus = "NEXT_CODE_REQUIRED";
                } else if ("SECURID_SYSTEM_GENERATED_PIN".equals(methodId)) {
                    JSONArray methodAttributes = ((JSONObject) requiredMethod.getJSONArray("versions")
                            .get(0))
                            .getJSONArray("methodAttributes");
                    // Index 1 holds the generated PIN itself, kept so that handlePinChange can
                    // submit it back.
                    String systemGeneratedPin = methodAttributes.getJSONObject(1).getString("value");
                    rsaPinData.put("systemGeneratedPin", systemGeneratedPin);
                    finalStatus = "NEW_PIN_REQUIRED";
                }
            }
            JSONObject responseJson = new JSONObject();
            responseJson.put("status", finalStatus);
            responseJson.put("session", session);
            if (!rsaPinData.keySet().isEmpty()) {
                responseJson.put("rsaPinData", rsaPinData);
            }
            return responseJson;
        } else {
            logger.log(Level.SEVERE, "RSAAPIConnector :: handleChange :: Exception",
                       "Possibility of Replay Attack has been detected!");
            throw new Exception();
        }
    }

    /**
     * Submits a user-chosen PIN as SECURID_NEWPIN. valueOf succeeds because every status string
     * handleRequest can return names an RSAAuthnStatus constant.
     */
    @Override
    public RSAAuthnStatus setPin(String pin) throws Exception {
        JSONObject statusJSON = handleRequest("SECURID_NEWPIN", pin);
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
        return status;
    }

    /**
     * The first login step, sending the passcode as SECURID. Only this method copies returned PIN
     * data into the field, and that is what later makes handlePinChange act.
     */
    @Override
    public RSAAuthnStatus verifyPasscode(String passCode) throws Exception {
        JSONObject statusJSON = handleRequest("SECURID", passCode);
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
        if (statusJSON.has("rsaPinData")) {
            JSONObject rsaPinData = statusJSON.getJSONObject("rsaPinData");
            this.rsaPinData = rsaPinData;
        }
        return status;
    }


    /**
     * Answers a NEXT_CODE_REQUIRED challenge. The stored session objects route it to the verify
     * endpoint.
     */
    @Override
    public RSAAuthnStatus verifyNextPasscode(String nextCode) throws Exception {
        JSONObject statusJSON = handleRequest("SECURID_NEXT_TOKENCODE", nextCode);
        RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
        return status;
    }


    /**
     * Dropping the stored challenge makes the next handleRequest start again at initialize.
     */
    @Override
    public void clearAuthnSession() {
        rsaAuthStatus.remove("RSA_AUTH_SESSION_OBJECTS");
        rsaAuthStatus.remove("INTEG_TYPE");

    }

    /**
     * Returns normally only when rsaPinData is null; otherwise it always throws a LoginException,
     * with the outcome placed in rsaStatus. A pending system-generated PIN is submitted at once
     * without user input. Otherwise the PIN policy is published as PASS_CODE_POLICY with STATUS
     * NEW_PIN_REQUIRED.
     */
    @Override
    public void handlePinChange(HttpSession session, JSONObject rsaStatus) throws Exception {

        if (rsaPinData != null && rsaPinData.has("systemGeneratedPin")) {
            String pinGenerated = rsaPinData.getString("systemGeneratedPin");
            JSONObject statusJSON = handleRequest("SECURID_SYSTEM_GENERATED_PIN", pinGenerated);
            RSAAuthnStatus status = RSAAuthnStatus.valueOf(statusJSON.getString("status"));
            // Cleared before reporting, so any later step begins a new conversation at initialize.
            clearAuthnSession();
            rsaStatus.put("STATUS", status);
            if (status.equals(RSAAuthnStatus.PIN_ACCEPTED) || status.equals(RSAAuthnStatus.ACCESS_OK)) {
                // The field is replaced by a map holding only SYSTEM_PIN, which becomes the
                // PASS_CODE_POLICY.
                rsaPinData = new JSONObject();
                rsaPinData.put("SYSTEM_PIN", pinGenerated);
                rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
                rsaStatus.put("ERROR_STATUS", true);
                throw new LoginException("ads.login.twofactor.rsa_system_pin_accepted");
            } else {
                rsaStatus.put("ERROR_STATUS", false);
                throw new LoginException("ads.login.twofactor.rsa_system_pin_not_accepted");
            }
        }
        if (rsaPinData != null) {
            rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
            rsaStatus.put("STATUS", RSAAuthnStatus.NEW_PIN_REQUIRED);
            rsaStatus.put("ERROR_STATUS", true);
            // Only this branch stores rsaStatus in the session; the system-PIN branch updates
            // rsaStatus alone.
            session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
            throw new LoginException("ads_login_twofactor_rsa_new_pin_required");
        }
    }
}
