/*
 * Contract for popup data models: a JSON form, and a second JSON form that takes a showAllObjects
 * flag.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import org.json.JSONObject;

public interface DataModel {

public JSONObject toJSONObject();
public JSONObject convertToJSONObject(Boolean showAllObjects);
}
