/*
 * Contract for a push provider with two send methods, each taking an app config, an int device
 * type and a message body and returning a String.
 */
package com.calvodex.ads.fw.mobile.pushnotification;

import org.json.JSONObject;

public interface PNServiceProviderInterface {

    public String sendPerDeviceMsgNotification(JSONObject appConfig, int deviceType, String messageBody)throws Exception;
    public String sendSingleMsgNotification(JSONObject appConfig, JSONObject serviceConstants, int deviceType, String messageBody)throws Exception;

}
