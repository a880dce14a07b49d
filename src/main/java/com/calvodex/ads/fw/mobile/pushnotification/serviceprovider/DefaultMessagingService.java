/*
 * Sends push notifications per platform. For each platform key in the input object, the code loads
 * that platform's configuration through PNHandler, creates the provider class named there and
 * hands it that platform's device tokens. Both entry methods run the same loop. Each platform is
 * tried on its own, so a failure on one is caught, logged and recorded as an error code, and the
 * loop goes on to the others. The returned JSON string holds each successful platform's provider
 * response under its key, plus a STATUS_BLOCK with a per-platform outcome and an overall STATUS.
 */
package com.calvodex.ads.fw.mobile.pushnotification.serviceprovider;

import com.google.android.gcm.server.InvalidRequestException;
import com.calvodex.ads.fw.mobile.mpns.ApnsClientProvider;
import com.calvodex.ads.fw.mobile.mpns.PNHandler;
import com.calvodex.ads.fw.mobile.mpns.PNInterface;
import com.calvodex.ads.fw.mobile.pushnotification.PNServiceProviderInterface;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultMessagingService implements PNServiceProviderInterface, PushNotificationConstants {
    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public String sendSingleMsgNotification(JSONObject platformBasedDataObject, JSONObject messageBody, int deviceCount, String machineDomainNames) throws Exception {
        // notificationStatus collects the per-platform outcome codes, while responseBody collects
        // the provider results that come back.
        JSONObject notificationStatus = new JSONObject();
        JSONObject responseBody = new JSONObject();
        String platformkey = "";
        Iterator notificationObjIterator = platformBasedDataObject.keys();
        // STATUS starts as the generic error code and is switched to SUCCESS by the first platform
        // that succeeds. It is never set back, so with keys p1 and p2, where p1 succeeds and p2
        // has no configuration, the result is STATUS SUCCESS, p1 SUCCESS and p2 ERROR_CODE:70050A.
        notificationStatus.put("STATUS", "ERROR_CODE:70050A");
        JSONArray deviceToken = null;
        while (notificationObjIterator.hasNext()) {
            try {
                // The key is assigned inside the try, so every catch below records its error code
                // under the platform that was being processed.
                platformkey = (String) notificationObjIterator.next();
                JSONObject configData = PNHandler.fetchKeys(platformkey);
                // A null configuration leaves the platform marked with the generic error code, and
                // none of its tokens are sent.
                if (configData != null) {
                    String providerClass = (String) configData.get("MPNS_IMPL_CLASS");
                    // The value under each platform key must be a JSONArray of tokens; anything
                    // else throws a ClassCastException, which the final catch turns into the
                    // generic code.
                    deviceToken = (JSONArray) platformBasedDataObject.get(platformkey);
                    PNHandler.getThreadLimit(configData);
                    PNInterface pnInterface = PNHandler.getPushNotificationInstance(providerClass);
                    JSONObject DevicePNstatus = pnInterface.sendNotification(deviceToken, messageBody, configData);
                    // throws when the provider response has no failure block
                    DevicePNstatus.getJSONObject("FAILURE_DEVICES");
                    // This line is reached only after the FAILURE_DEVICES check passes, so a
                    // provider response is stored only for a platform that is also marked SUCCESS.
                    responseBody.put(platformkey, DevicePNstatus);
                    notificationStatus.put(platformkey, "SUCCESS");
                    notificationStatus.put("STATUS", "SUCCESS");
                } else {
                    notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                }
            } catch (ApnsClientProvider.KeystoreException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050CF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (ApnsClientProvider.CommunicationException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (InvalidRequestException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (ExecutionException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (IOException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (Exception e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                logger.log(java.util.logging.Level.INFO, " ", e);
            }
        }
        // If the input object has no keys, the result holds only STATUS_BLOCK, with STATUS still
        // set to the generic error code.
        responseBody.put("STATUS_BLOCK", notificationStatus);
        return responseBody.toString();
    }


    @Override
    public String sendPerDeviceMsgNotification(JSONObject platformBasedDataObject, int deviceCount, String machineDomainNames) throws Exception {
        JSONObject notificationStatus = new JSONObject();
        JSONObject responseBody = new JSONObject();
        String platformkey = "";
        Iterator notificationObjIterator = platformBasedDataObject.keys();
        notificationStatus.put("STATUS", "ERROR_CODE:70050A");
        JSONArray deviceToken = null;
        // The per-device path gives the provider this empty object as the message body.
        JSONObject messageBody = new JSONObject();
        while (notificationObjIterator.hasNext()) {
            try {
                platformkey = (String) notificationObjIterator.next();
                JSONObject configData = PNHandler.fetchKeys(platformkey);
                if (configData != null) {
                    // Concatenating with an empty string turns whatever value is stored into text,
                    // instead of casting as the single-message path does.
                    String providerClass = configData.get("MPNS_IMPL_CLASS") + "";
                    deviceToken = (JSONArray) platformBasedDataObject.get(platformkey);
                    PNHandler.getThreadLimit(configData);
                    // The pool size is read after getThreadLimit has run and is then doubled, so 5
                    // becomes 10. A missing or non-numeric value makes getInt throw, which ends in
                    // the generic error code.
                    configData.put("THREAD_POOL_SIZE", (configData.getInt("THREAD_POOL_SIZE")) * 2);
                    // The per-device limit is stored as the string "1", not as a number.
                    configData.put("DEVICE_TOKEN_LIMIT", "1");
                    PNInterface pnInterface = PNHandler.getPushNotificationInstance(providerClass);
                    JSONObject DevicePNstatus = pnInterface.sendNotification(deviceToken, messageBody, configData);
                    // throws when the provider response has no failure block
                    DevicePNstatus.getJSONObject("FAILURE_DEVICES");
                    responseBody.put(platformkey, DevicePNstatus);
                    notificationStatus.put(platformkey, "SUCCESS");
                    notificationStatus.put("STATUS", "SUCCESS");
                } else {
                    notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                }
            } catch (ApnsClientProvider.KeystoreException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050CF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (ApnsClientProvider.CommunicationException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (InvalidRequestException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (ExecutionException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (IOException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(java.util.logging.Level.INFO, " ", e);
            } catch (Exception e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                logger.log(java.util.logging.Level.INFO, " ", e);
            }
        }
        responseBody.put("STATUS_BLOCK", notificationStatus);
        return responseBody.toString();
    }

}
