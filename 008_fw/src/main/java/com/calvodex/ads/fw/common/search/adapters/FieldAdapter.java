/*
 * Declares per-user search field operations: filling a DataObject with a user's field data,
 * listing the user's current fields by key, deriving a log type from request JSON, and
 * repopulating a user's fields.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public interface FieldAdapter {

	public void writeDataObject(DataObject dataObj,long userId,HashMap parsedLogType,Set<String> requiredData) throws Exception;
	public HashMap<String,ArrayList<String>> getUserCurrentFields(long userId) throws Exception;
	public String getLogType(JSONObject request)throws Exception;
	public void  Repopulate(long userId)throws Exception;

}
