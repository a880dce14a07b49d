/*
 * Callable task that posts one Firebase Cloud Messaging HTTP v1 send request per device token and
 * returns the collected outcomes. A range task reads tokens at inclusive indexes start..end of a
 * shared array; a single task holds one token. Both kinds end in notifying, which fetches one
 * OAuth access token from the service account JSON and then sends each token's request in turn.
 * The returned object carries a results array with one entry per token, in token order, holding
 * message_id or error. It also carries eSTATUS and targets when a connection-level or server-side
 * failure occurs.
 */
package com.calvodex.ads.fw.mobile.mpns;

import com.google.auth.oauth2.GoogleCredentials;
import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

class NotifyThread implements Callable<JSONObject>, PNConstants {

    JSONArray deviceToken;
    String title, notificationAction, providerKey, projectID;
    JSONObject message;
    static int ThreadCount;
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Tokens this task sends to. The single-token constructor fills it directly; sendNotification
     * fills it from the range.
     */
    private List<String> androidTargets = new ArrayList<String>();
    /**
     * Inclusive indexes into deviceToken, used only in range mode.
     */
    int start, end;
    /**
     * Selects the mode in call(): true sends to the one stored token, false reads the range first.
     */
    Boolean singleCall;

    public NotifyThread(JSONArray deviceToken, JSONObject message, int start, int end, String providerKey, String projectID) {
        super();
        this.deviceToken = deviceToken;
        this.projectID = projectID;
        this.message = message;
        this.singleCall = false;
        this.start = start;
        this.end = end;
        ThreadCount += 1;
        this.providerKey = providerKey;
    }

    public NotifyThread(String deviceToken, JSONObject message, String providerKey, String projectID) {
        super();
        this.androidTargets.add(deviceToken);
        this.projectID = projectID;
        this.message = message;
        this.singleCall = true;
        this.providerKey = providerKey;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject result = null;
        if (!singleCall) {
            result = sendNotification();
        } else {
            result = notifying(this.androidTargets);
        }
        ThreadCount -= 1;
        return result;
    }

    public JSONObject sendNotification() throws Exception {
        JSONObject res = new JSONObject();
        int index = 0;
        // end is inclusive, so start 900 and end 949 add 50 tokens.
        for (int i = this.start; i <= this.end; i++) {
            androidTargets.add(deviceToken.get(i).toString());
            logger.log(Level.FINEST,"i="+index+"androidTargets.length="+androidTargets.size()+" token="+androidTargets.get(index));
        }
        res = notifying(this.androidTargets);
        return res;
    }

    public JSONObject notifying(List<String> androidTargets) throws Exception {
        JSONObject response = new JSONObject();
        DataOutputStream wData = null;
        String resultString = "";
        JSONObject priority = new JSONObject();
        JSONArray results = new JSONArray();
        JSONObject resultObject;

            // Fetched once per task and reused for each token. If the credentials fail to load
            // this is an empty string, and the requests are still sent with it.
            String accessToken = getServiceAccountAccessToken();

            for(String token : androidTargets) {
                // each token gets its own result entry and response text
                resultObject = new JSONObject();
                resultString = "";
                int status = 0;
                try {
                    JSONObject requestBody = new JSONObject();
                    JSONObject messageObj = new JSONObject();
                    messageObj.put("token", token);
                    priority.put("priority", "high");
                    // The whole message is sent as one string under data.MESSAGE, since FCM data
                    // values are strings.
                    messageObj.put("data", new JSONObject().put("MESSAGE", this.message.toString()));
                    messageObj.put("android", priority);
                    requestBody.put("message", messageObj);

                    HttpsURLConnection urlconnect = (HttpsURLConnection) ADSURLConnection.openADSURLConnection("https://fcm.googleapis.com/v1/projects/" + this.projectID + "/messages:send");
                    urlconnect.setRequestProperty("Content-Type", "application/json; UTF-8");
                    urlconnect.setRequestProperty("Authorization", "Bearer " + accessToken);
                    wData = new DataOutputStream(urlconnect.getOutputStream());
                    wData.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
                    wData.flush();
                    // The status is read before the body so the catch below can inspect it.
                    // getInputStream throws an IOException for error statuses such as 404 or 503.
                    status = urlconnect.getResponseCode();

                    BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlconnect.getInputStream()));
                    String line;
                    while ((line = responseReader.readLine()) != null) {
                        resultString += line;
                    }
                    responseReader.close();
                    JSONObject jsonObject = new JSONObject(resultString);
                    // The response name is a slash-separated resource path whose last segment is
                    // taken as the message id.
                    String name = jsonObject.getString("name");
                    String[] parts =  name.split("/");
                    String messageId = parts[parts.length-1];

                    resultObject.put("message_id", messageId);
                } catch (SSLHandshakeException ssle) {
                    // Connection-level failures mark the whole task with eSTATUS and attach the
                    // full target list.
                    response.put("eSTATUS", "eSTATUS:"+ssle.getMessage());
                    response.putOpt("targets", androidTargets);
                } catch (SocketTimeoutException ste) {
                    response.put("eSTATUS", "eSTATUS:"+ste.getMessage());
                    response.putOpt("targets", androidTargets);
                } catch(ConnectException ce) {
                    response.put("eSTATUS", "eSTATUS:"+ce.getMessage());
                    response.putOpt("targets", androidTargets);
                } catch (Exception e) {
                    // An auth, quota or server error status marks the whole task with eSTATUS.
                    // Any other failure is reported as InvalidRegistration for this token.
                    if (status == HttpsURLConnection.HTTP_UNAUTHORIZED || status == HttpsURLConnection.HTTP_FORBIDDEN
                            || status == 429 || status >= HttpsURLConnection.HTTP_INTERNAL_ERROR) {
                        response.put("eSTATUS", "eSTATUS:HTTP " + status);
                        response.putOpt("targets", androidTargets);
                        // An entry without "error" counts as a success, so the status is recorded.
                        resultObject.put("error", "eSTATUS:HTTP " + status);
                    } else {
                        resultObject.put("error", "InvalidRegistration");
                    }
                    e.printStackTrace();
                } finally {
                    // Closes the request stream after each token, whether or not the send
                    // succeeded.
                    if (wData != null) {
                        wData.close();
                    }
                }
                // Re-putting the same array each time keeps one reference. Each token's entry,
                // success or error, is appended in order, which gives one entry per token. With no
                // tokens the loop never runs and the response has no results key.
                response.put("results", results);
                results.put(resultObject);
            }
        return response;
    }

    /**
     * Builds credentials from the service account JSON in providerKey, scoped to Firebase Cloud
     * Messaging, and refreshes them to get an access token. On IOException the error is logged and
     * an empty string is returned instead of throwing.
     */
    private String getServiceAccountAccessToken() {
        InputStream is;
        try {
            // providerKey holds the service account JSON
            is = new ByteArrayInputStream(providerKey.getBytes());
            GoogleCredentials googleCredentials = GoogleCredentials.fromStream(is).createScoped(Arrays.asList("https://www.googleapis.com/auth/firebase.messaging"));
            googleCredentials.refresh();
            return googleCredentials.getAccessToken().getTokenValue();
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return "";
    }
}
