/*
 * Declares per-user field handling. It writes a DataObject for a user from a raw display-name map
 * and a set of hidden field names, and reads back that user's current fields as string lists keyed
 * by string. It also derives a log type from a JSON object of fields, repopulates or clears
 * per-user state, and exposes field units nested under two levels of ordered string keys.
 */
package com.calvodex.ads.fw.common.search.adapters;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.logtypefields.FieldUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public interface FieldAdapter {
    void writeDataObject(DataObject dataObject, long userId, HashMap fieldNameVsDisplayName, Set<String> hiddenFields) throws Exception;
    HashMap<String, ArrayList<String>> getUserCurrentFields(long userId) throws Exception;
    String getLogType(JSONObject fields) throws Exception;
    void Repopulate(long userId) throws Exception;
    void clearCache() throws Exception;
    LinkedHashMap<String, LinkedHashMap<String, FieldUnit>> getFieldTypeVsFieldUnits();
}
