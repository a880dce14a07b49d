/*
 * Defines what a directory type provides: icon names, initial configuration values, add, post-add
 * and delete steps, extra display attributes, a permission check and entity filtering.
 */
package com.calvodex.wsmfw.apf.directory.server;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;

import org.json.JSONObject;

public interface APFDirectory {
    String getSmallIcon();
    String getBigIcon();
    JSONObject getInitialAppConfigParams();
    void postAdd(JSONObject data);
    JSONObject addDirectory(JSONObject data);
    void getAdditionalAttributes(Long appConfigId, JSONObject attributes);
    JSONObject deleteDirectory(JSONObject data);
    boolean hasPermissions(Long appId, Long credentialId);
    List<Long> getValidEntities(Long appConfigId, List<Long> appEntities) throws APFException;
}
