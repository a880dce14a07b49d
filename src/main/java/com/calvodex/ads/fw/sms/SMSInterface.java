package com.calvodex.ads.fw.sms;

import org.json.JSONObject;

/**
 * Keeps the SMS gateway settings (SMS_HANDLER_IMPL implementation): the configured providers
 * (PROVIDERS) and the one in use (SELECTED_PROVIDER).
 */
public interface SMSInterface {

    JSONObject getSMSServerSettings();

    /**
     * Declared to throw, so callers must expect the settings not to be stored.
     */
    void setSMSServerSettings(JSONObject smsSettings) throws Exception;
}
