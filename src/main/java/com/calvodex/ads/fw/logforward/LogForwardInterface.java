/*
 * Contract for forwarders loaded by class name; the worker calls sendMessage once per profile.
 */
package com.calvodex.ads.fw.logforward;

import org.json.JSONObject;

public interface LogForwardInterface {

    boolean sendMessage (JSONObject msg, JSONObject profile );
    String formatMessage(JSONObject msg, JSONObject profile);
}
