/*
 * Contract for components that update and delete a portal user's requester values and return a
 * requester's details as a map of named values.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Map;

import org.json.JSONObject;

public interface RequesterListener {

        public Boolean updateRequesterValues( Long portalUserId, JSONObject reqests, String[] objectclasses);

        public Boolean delete(Long portalUserId) ;

        public Map<String, Object> getRequesterDetails(Long genericObjId, String objectClass, String moduleName, AdventNetResourceBundle resourceBundle);

}
