/*
 * Hooks around adding, modifying and deleting a technician. Each pre hook returns a boolean and
 * may throw, each post hook returns nothing, and every hook receives the details as a JSONObject.
 */
package com.calvodex.ads.fw.common.delegation;

import org.json.JSONObject;

public interface TechnicianListener {
    public boolean  preInvokeForAdd(JSONObject details) throws Exception;
    public boolean  preInvokeForModify(JSONObject details) throws Exception;
    public boolean  preInvokeForDelete(JSONObject details) throws Exception;
    public void postInvokeForAdd(JSONObject details);
    public void postInvokeForModify(JSONObject details);
    public void postInvokeForDelete(JSONObject details);
}
