/*
 * Declares callbacks for initialization, before adding and after adding a directory.
 */
package com.calvodex.wsmfw.apf.directory.server;

import org.json.JSONObject;

public interface APFDirectoryBridge {
    void onInit(JSONObject data);
    void onPreAdd(JSONObject data) throws Exception;
    void onPostAdd(JSONObject data);

}
