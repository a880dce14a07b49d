/*
 * Declares what a pluggable component must do to store and read each user's field choices, keyed
 * by user id, and to resolve a log type from a JSON definition.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface FieldAdapter {

	public void writeDataObject(DataObject logTypeVsFieldVsUserDO, long userId, HashMap logDefiner) throws Exception;

	public HashMap<String, ArrayList<String>> getUserCurrentFields(long userId) throws Exception;
	
	public String getLogType(JSONObject logDefineObject) throws Exception;
	
	public void Repopulate(long userID) throws Exception;
}
