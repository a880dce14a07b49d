package com.calvodex.ads.fw.util.module;

import org.json.JSONObject;

/**
 * Told after a framework module's settings changed (ADSF_MODULE_LISTENER_IMPL implementation),
 * e.g. "MAIL_SETTINGS_CONFIG" with the new mail settings or "CONNECTION_SETTINGS_CONFIG", so the
 * product can follow the change.
 */
public interface ModuleChangeListener {

    /**
     * settings holds the module's new values. Exceptions are passed on to the caller.
     */
    void postUpdate(String moduleName, JSONObject settings) throws Exception;
}
