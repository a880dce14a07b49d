/*
 * Hooks around creating, modifying, deleting and copying a role, the same four operations that
 * RolesAPI.userRoleActions dispatches. Each operation has one pre hook, which returns a boolean
 * and may throw, and one post hook, which returns nothing; every hook takes the details as a
 * JSONObject.
 */
package com.calvodex.ads.fw.common.delegation.role;

import org.json.JSONObject;

public interface RoleListener {
    public boolean preInvokeForCreate(JSONObject details) throws  Exception;

    public void postInvokeForCreate(JSONObject details);

    public boolean preInvokeForModify(JSONObject details) throws Exception;

    public void postInvokeForModify(JSONObject details);

    public boolean preInvokeForDelete(JSONObject details) throws Exception;

    public void postInvokeForDelete(JSONObject details);

    public boolean preInvokeForCopy(JSONObject details) throws Exception;

    public void postInvokeForCopy(JSONObject details);
}
