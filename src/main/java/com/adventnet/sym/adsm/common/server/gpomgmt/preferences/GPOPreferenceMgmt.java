/*
 * Declares four operations that take JSON input: an initializer, a table-view builder, and update
 * and delete/reorder/enable-disable operations that also take an XML file name.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.preferences;

import org.json.JSONObject;

public interface GPOPreferenceMgmt {

    public void init(JSONObject config) throws Exception;

    public JSONObject getRHSForPreferences(JSONObject config) throws Exception;

    public JSONObject updatePreference(JSONObject config, String xmlFileName);

    public JSONObject deleteReorderAndEnableDisablePreference(JSONObject jsonObject, String xmlFileName, String operation);
}
