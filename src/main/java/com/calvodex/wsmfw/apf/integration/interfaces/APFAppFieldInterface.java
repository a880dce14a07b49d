/*
 * Declares two lookups that each return a JSONArray: one takes login, integration and user ids,
 * integration details, an entity type and column names; the other takes login and integration ids,
 * column names and imports.
 */
package com.calvodex.wsmfw.apf.integration.interfaces;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFAppFieldInterface {
    //Fields
    JSONArray getValues(Long loginID, Long integId, Long userId, JSONObject integrationDetails, ApplicationConstants.APFEntityType entityType, JSONArray columnNames);
    JSONArray getNextPageDetails(Long loginID, Long integId, JSONArray columnNames, JSONArray imports);
}
