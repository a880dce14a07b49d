/*
 * Defines the contract for one group's lifecycle: create it from JSON data, delete it, and return
 * its basic or extended details as JSON.
 */
package com.calvodex.wsmfw.apf.groups.server;

import org.json.JSONObject;

public interface APFGroupInterface
{
    public void createGroup(JSONObject data) throws Exception;

    public void deleteGroup() throws Exception;

    public JSONObject fetchGroupDetail() throws Exception;
    
    public JSONObject fetchExtendedGroupDetail() throws Exception;
}
