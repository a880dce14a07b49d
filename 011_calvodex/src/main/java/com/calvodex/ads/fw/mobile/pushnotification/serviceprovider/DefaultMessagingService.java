/*
 * For each platform key in the input object, looks up that platform's configuration through
 * PNHandler, instantiates the implementation class the configuration names, and hands it the
 * platform's device tokens to send. Each platform's response is stored under its own key, and a
 * shared STATUS_BLOCK records a per-platform outcome code plus an overall STATUS. The two entry
 * points differ only in what they send: the per-device path passes an empty message body and
 * rewrites the configuration to send one token per request with a doubled thread pool. Exceptions
 * are caught per platform, so a failure on one platform still lets the remaining platforms be
 * processed.
 */
package com.calvodex.ads.fw.mobile.pushnotification.serviceprovider;

import com.calvodex.ads.fw.mobile.mpns.ApnsClientProvider;
import com.calvodex.ads.fw.mobile.mpns.PNHandler;
import com.calvodex.ads.fw.mobile.mpns.PNInterface;
import com.calvodex.ads.fw.mobile.pushnotification.PNServiceProviderInterface;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the configuration of each platform through PNHandler and
 * calls the configured impl class to send the push notification.
 *
 **/

public class DefaultMessagingService implements PNServiceProviderInterface, PushNotificationConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /*
     * platformBasedDataObject structure:
     *      {
     *          "PLATFORM1":[DEVICE TOKENS],  
     *          "PLATFORM2":[DEVICE TOKENS],  
     *      }
     */

    @Override
    public String sendSingleMsgNotification(JSONObject platformBasedDataObject, JSONObject messageBody,int deviceCount,String machineDomainNames) throws Exception {
        // notificationStatus becomes the STATUS_BLOCK, while responseBody collects each platform's
        // provider response.
        JSONObject notificationStatus = new JSONObject();
        JSONObject responseBody = new JSONObject();
        String platformkey = "";
        Iterator notificationObjIterator = platformBasedDataObject.keys();
        // The overall status starts as the generic error code, so an empty input object, or one
        // where every platform fails, returns this code. One success overwrites it, and a later
        // failure never resets it.
        notificationStatus.put("STATUS", "ERROR_CODE:70050A");
        JSONArray deviceToken = null;
        while (notificationObjIterator.hasNext()) {
            try {
                // The key is read inside the try so that every catch below can tag the platform
                // that failed.
                platformkey = (String) notificationObjIterator.next();
                JSONObject configData = PNHandler.fetchKeys(platformkey);
                // A null configuration means nothing is sent for this platform, and it is marked
                // with the generic error code.
                if(configData!=null){
                    // A non-String MPNS_IMPL_CLASS makes this cast throw, and the generic catch
                    // reports it as 70050A.
                    String providerClass = (String) configData.get("MPNS_IMPL_CLASS");
                    deviceToken = (JSONArray) platformBasedDataObject.get(platformkey);
                    PNHandler.getThreadLimit(configData);
                    PNInterface pushNotificationInterface = PNHandler.getPushNotificationInstance(providerClass);
                    // The provider receives the platform's token array, the caller's message body
                    // and the fetched configuration.
                    JSONObject DevicePNstatus = pushNotificationInterface.sendNotification(deviceToken, messageBody, configData);
                    // Throws when the response carries no failure block
                    DevicePNstatus.getJSONObject("FAILURE_DEVICES");
                    // This line is reached only if the response contained FAILURE_DEVICES. A
                    // response without that block goes to the generic catch, and the platform is
                    // reported as 70050A even though sending was attempted.
                    responseBody.put(platformkey, DevicePNstatus);
                    notificationStatus.put(platformkey, "SUCCESS");
                    notificationStatus.put("STATUS", "SUCCESS");
                }
                else{
                    notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                }
            }
            catch(ApnsClientProvider.KeystoreException e){
                // Keystore problems get the distinct CF code. Communication, execution and I/O
                // failures below share the PF code.
                notificationStatus.put(platformkey, "ERROR_CODE:70050CF");
                logger.log(Level.INFO, " ", e);
            }
            catch(ApnsClientProvider.CommunicationException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }
            catch (ExecutionException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }catch (IOException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }
            catch (Exception e) {
                // Any other failure, including a missing key or a bad cast, falls back to the
                // generic error code.
                notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                logger.log(Level.INFO, " ", e);
            }
        }
        // The status block is added last, so it overwrites any platform key spelled STATUS_BLOCK.
        // Example: if ios succeeds and android has no configuration, the result is
        // {"ios":{...},"STATUS_BLOCK":{"STATUS":"SUCCESS","ios":"SUCCESS","android":"ERROR_CODE:70050A"}}.
        responseBody.put("STATUS_BLOCK", notificationStatus);
        return responseBody.toString();
    }

    @Override
    public String sendPerDeviceMsgNotification(JSONObject platformBasedDataObject,int deviceCount,String machineDomainNames) throws Exception {
        JSONObject notificationStatus = new JSONObject();
        JSONObject responseBody = new JSONObject();
        String platformkey = "";
        Iterator notificationObjIterator = platformBasedDataObject.keys();
        notificationStatus.put("STATUS", "ERROR_CODE:70050A");
        JSONArray deviceToken = null;
        // The same empty body goes to every platform in this path.
        JSONObject messageBody = new JSONObject();

        while (notificationObjIterator.hasNext()) {
            try {

                platformkey = (String) notificationObjIterator.next();
                JSONObject configData = PNHandler.fetchKeys(platformkey);
                if(configData!=null){
                    // Concatenating with "" turns a non-String class value into text instead of
                    // throwing as the cast in the single-message path does.
                    String providerClass = configData.get("MPNS_IMPL_CLASS")+"";
                    deviceToken = (JSONArray) platformBasedDataObject.get(platformkey);
                    PNHandler.getThreadLimit(configData);
                        //Doubling the thread pool and sending one device token per request
                        configData.put("THREAD_POOL_SIZE",configData.getInt("THREAD_POOL_SIZE")*2);
                        // The limit is stored as the string "1", not as a number.
                        configData.put("DEVICE_TOKEN_LIMIT","1");

                    PNInterface pushNotificationInterface = PNHandler.getPushNotificationInstance(providerClass);
                    JSONObject DevicePNstatus = pushNotificationInterface.sendNotification(deviceToken, messageBody, configData);
                    // Throws when the response carries no failure block
                    DevicePNstatus.getJSONObject("FAILURE_DEVICES");
                    responseBody.put(platformkey, DevicePNstatus);
                    notificationStatus.put(platformkey, "SUCCESS");
                    notificationStatus.put("STATUS", "SUCCESS");
                }
                else{
                    notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                }
            }
            catch(ApnsClientProvider.KeystoreException e){
                notificationStatus.put(platformkey, "ERROR_CODE:70050CF");
                logger.log(Level.INFO, " ", e);
            }
            catch(ApnsClientProvider.CommunicationException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }
            catch (ExecutionException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }catch (IOException e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050PF");
                logger.log(Level.INFO, " ", e);
            }
            catch (Exception e) {
                notificationStatus.put(platformkey, "ERROR_CODE:70050A");
                logger.log(Level.INFO, " ", e);
            }
        }
        responseBody.put("STATUS_BLOCK", notificationStatus);
        return responseBody.toString();
    }
}
