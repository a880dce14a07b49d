/*
 * Contract for looking up, as a JSONArray, the roles delegated to a user id.
 */
package com.calvodex.ads.fw.common.delegation;

import org.json.JSONArray;

public interface TechnicianInterface {
    public JSONArray getDelegatedRoles(Long userId);
}
