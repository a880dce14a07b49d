/*
 * Default RoleListener: all four pre hooks return true and all four post hooks have empty bodies.
 * None of them reads details, so using it adds no checks or side effects around any role
 * operation.
 */
package com.calvodex.ads.fw.common.delegation.role;

import org.json.JSONObject;

public class RoleListenerImpl implements RoleListener {
    @Override
    public boolean preInvokeForCreate(JSONObject details) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForCreate(JSONObject details) {

    }

    @Override
    public boolean preInvokeForModify(JSONObject details) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForModify(JSONObject details) {

    }

    @Override
    public boolean preInvokeForDelete(JSONObject details) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForDelete(JSONObject details) {

    }

    /**
     * The copy hooks follow the same pattern as create, modify and delete: this one returns true
     * unconditionally, and its post counterpart does nothing.
     */
    @Override
    public boolean preInvokeForCopy(JSONObject details) throws Exception {
        return true;
    }

    @Override
    public void postInvokeForCopy(JSONObject details) {

    }
}
