/*
 * Implements TechnicianListener with no behaviour. Every pre hook returns true without reading
 * details, and every post hook has an empty body, so plugging it in adds no checks or side
 * effects.
 */
package com.calvodex.ads.fw.common.delegation;

import org.json.JSONObject;

public class TechnicianListenerImpl implements TechnicianListener {
    public boolean  preInvokeForAdd(JSONObject details) throws Exception {
        return true;
    }
    public boolean  preInvokeForModify(JSONObject details) throws Exception {
        return true;
    }
    public boolean  preInvokeForDelete(JSONObject details) throws Exception {
        return true;
    }
    public void postInvokeForAdd(JSONObject details) {

    }
    public void postInvokeForModify(JSONObject details) {

    }
    public void postInvokeForDelete(JSONObject details) {

    }
}
