/*
 * Sends iOS push notifications through javapns, using a certificate directory and password taken
 * from the config, and sorts the outcome into successful, failed and expired devices. When
 * DEVICE_TOKEN_LIMIT is not 1, one payload built from the message goes to a plain array of token
 * strings. When it is 1, each array entry is an object carrying its own MAPP_TOKEN and
 * MESSAGE_BODY, and each gets its own payload. Every payload passes through constructJSONPayload
 * and then truncatePayload. After sending, the feedback service is queried and the inactive tokens
 * it reports are added to the failures.
 */
package com.calvodex.ads.fw.mobile.mpns;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javapns.Push;
import javapns.devices.Device;
import javapns.notification.PayloadPerDevice;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.ResponsePacket;
import javapns.notification.exceptions.PayloadMaxSizeExceededException;
import javapns.notification.exceptions.PayloadMaxSizeProbablyExceededException;

import org.json.JSONArray;
import org.json.JSONObject;

public class IOSPushNotification implements PNInterface,PNConstants{
    
   
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    public JSONObject sendNotification(JSONArray deviceTokenArray, JSONObject message,JSONObject configData) throws Exception {
        
        JSONObject notificationResponse = new JSONObject();
        JSONArray successfulDevices = new JSONArray();
        JSONObject failureDevices = new JSONObject();
        JSONObject expiredDevices = new JSONObject();
        
        
        String dir="";
        String security_key="";
        
        dir = configData.getString("MAPP_CERTIFICATE_DIR");
        
        // The configured directory is resolved under the server.home system property.
        dir = System.getProperty("server.home")+File.separator+dir;
        
        security_key = configData.getString("MAPP_SECURITY_KEY");
        int maxThreadCount=configData.getInt("THREAD_POOL_SIZE");
        int deviceTokensLimit=configData.getInt("DEVICE_TOKEN_LIMIT");
        
        List<PushedNotification> notifications=null;        
        // The token-limit value picks the input shape. A value other than 1 means bare token
        // strings sharing one message; 1 means per-device objects.
        if(deviceTokensLimit!=1){
            PushNotificationPayload payload =this.constructJSONPayload(message);
            // maxThreadCount is passed on as the library's thread count. The shared payload is
            // built once for all tokens.
            notifications = Push.payload(payload, dir, security_key, true, maxThreadCount,PNHandler.convertJSONArray2List(deviceTokenArray));
        }else{
            // Per-device mode sends a separate payload for every entry.
            notifications = Push.payloads(dir, security_key, true, buildPayloadPerDevice(deviceTokenArray));
        }
        // Deal with the results
        for (PushedNotification notification : notifications) {
            if (notification.isSuccessful()) {
                /* Apple accepted the notification and should deliver it */
                successfulDevices.put(notification.getDevice().getToken());
            } else {
                /* Still need to query the Feedback Service regularly */
                String invalidToken = notification.getDevice().getToken();
                Exception theProblem = notification.getException();
                theProblem.printStackTrace();
                // Payload-size exceptions are reported as MessageSizeExceeded; every other failure
                // is reported as InvalidRegistration.
                if(theProblem instanceof PayloadMaxSizeExceededException || theProblem instanceof PayloadMaxSizeProbablyExceededException){
                    failureDevices.put(notification.getDevice().getToken(), "MessageSizeExceeded");
                }else {
                    failureDevices.put(notification.getDevice().getToken(), "InvalidRegistration");
                }

                /* If the problem was an error-response packet returned by Apple, get it */
                ResponsePacket theErrorResponse = notification.getResponse();
                // An error-response packet from Apple overwrites the status set just above,
                // including MessageSizeExceeded, with InvalidRegistration.
                if (theErrorResponse != null) {
                    failureDevices.put(notification.getDevice().getToken(), "InvalidRegistration");
                }
            }
        }
        //to get uninstalled devices
        this.getUninstalledDevices(failureDevices, dir, security_key);
        notificationResponse.put("EXPIRED_DEVICES", expiredDevices);
        notificationResponse.put("SUCCESSFUL_DEVICES", successfulDevices);
        notificationResponse.put("FAILURE_DEVICES", failureDevices);
        return notificationResponse;
    }

    /**
    * To construct payload from the notification
    * @param message the notification containing message and title
    * @return PushNotificationPayload the payload instance
    */
    private PushNotificationPayload constructJSONPayload(JSONObject message) throws Exception {
        
        JSONObject alert = new JSONObject();
        // Each key under NOTIFICATION_DEFINED_KEYS is copied into the aps object beside alert. The
        // block is then removed from the caller's message object, so later reads of that same
        // object no longer see it.
        if(message.has("NOTIFICATION_DEFINED_KEYS")){
                JSONObject notificationDefined = message.getJSONObject("NOTIFICATION_DEFINED_KEYS");
                Iterator notifDefKeys = notificationDefined.keys();
                while (notifDefKeys.hasNext()){
                    String key = (String) notifDefKeys.next();
                    alert.put(key, notificationDefined.get(key));
                }
                message.remove("NOTIFICATION_DEFINED_KEYS");
        }
        JSONObject customAttrib = message.getJSONObject("CUSTOM_ATTRIBUTES");
        // getString throws if TITLE, MESSAGE or CUSTOM_ATTRIBUTES.NA is missing. That aborts the
        // shared send, and in per-device mode it ends payload building.
        alert.put("alert", new JSONObject().put("title", message.getString("TITLE").trim())
                    .put("body", message.getString("MESSAGE").trim())
                    .put("NA", customAttrib.getString("NA").trim())           
                    .put("CUSTOM_ATTRIBUTES", customAttrib));
        JSONObject payload = new JSONObject();
        payload.put("aps", alert);
        payload = truncatePayload(payload);
        return PushNotificationPayload.fromJSON(payload.toString());
    }
    
    public static JSONObject truncatePayload(JSONObject payload) throws Exception {
        JSONObject aps = payload.getJSONObject("aps");

        // The size is measured with the full body in place, using the platform default charset.
        int occupiedLen = payload.toString().getBytes().length;

        JSONObject alert = aps.getJSONObject("alert");
        String message = alert.getString("body");
        alert.remove("body");
        alert.put("body", "");
        aps.put("alert", alert);
        payload.put("aps", aps);

        byte[] originalMsgArr = message.getBytes();
        int len = originalMsgArr.length;

        String truncatedMsg = "";

        // payload size limit of 256 bytes
        int trimLen = occupiedLen - 256;
        // Example: a payload of 300 bytes gives trimLen 44, so a 100-byte body is cut to 56 bytes.
        // A body shorter than the excess becomes empty.
        if (trimLen > 0) {
            len = Math.max(0, len - trimLen);
            // originalMsgArr[len] is the first byte dropped. While it is a UTF-8 continuation byte
            // (10xxxxxx), the cut moves back so that no multi-byte character is split.
            while (len > 0 && (originalMsgArr[len] & 0xC0) == 0x80) {
                len--;
            }
            byte[] truncatedMsgArr = new byte[len];
            System.arraycopy(originalMsgArr, 0, truncatedMsgArr, 0, len);
            truncatedMsg = new String(truncatedMsgArr);
        } else {
            truncatedMsg = message;
        }

        alert.put("body", truncatedMsg);
        aps.put("alert", alert);
        payload.put("aps", aps);

        return payload;
    }
    
    /**
     * To get the unistalled devices from the feedback service
     * @param failureDevices - collects the uninstalled device tokens as failures
     * @param dir - location of certificate
     * @param security_key - Password used for decrypt the certificate
     */
    private void getUninstalledDevices(JSONObject failureDevices, String dir, String security_key) throws Exception {
        
        // The returned devices are those the feedback service lists as inactive for this
        // certificate.
        List<Device> inactiveDevices = Push.feedback(dir, security_key, true);
        int devicePos;
        int sizeOfUninstalledDevices = inactiveDevices.size();
        for (devicePos = 0; devicePos < inactiveDevices.size(); devicePos++) {
            // put overwrites any status already stored for the same token, so a feedback device
            // always ends up as NotRegistered.
            failureDevices.put(inactiveDevices.get(devicePos).getToken(), "NotRegistered");
        }
    }
    
    private List<PayloadPerDevice> buildPayloadPerDevice(JSONArray deviceToken){
        
        List<PayloadPerDevice> payloadDevicePairs = new Vector<PayloadPerDevice>();
        JSONObject payload=null;
        
        // Any exception stops the loop. The pairs built so far are still returned, and the
        // remaining entries are only logged.
        try{
            int len = deviceToken.length();
            payload=null;
            for(int i=0; i<deviceToken.length();i++){
               payload=deviceToken.getJSONObject(i);
               // Each entry must hold MESSAGE_BODY and MAPP_TOKEN. Each body goes through the same
               // payload construction and truncation as shared mode.
               payloadDevicePairs.add(new PayloadPerDevice(constructJSONPayload(payload.getJSONObject("MESSAGE_BODY")), payload.getString("MAPP_TOKEN")));
            }
        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
            
        }
        return payloadDevicePairs;
    }
    
}
