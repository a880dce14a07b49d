/*
 * Walks a JSON criteria tree recursively and adds the key of every leaf condition to the caller's
 * collection, descending through the crit array of each node whose isArr flag is true; objects
 * lacking isArr add nothing.
 */
package com.calvodex.ads.fw.common.criteria;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.common.criteria.JSONCriteriaBuilder.JSONCriteriaConstants;

public class CriteriaUtil {

	public static void extractFieldsFromCriteria(Collection<String> fields, JSONObject criteria) {
		if(criteria.has(JSONCriteriaConstants.IS_ARRAY)) {
			if(criteria.getBoolean(JSONCriteriaConstants.IS_ARRAY)) {
				JSONArray jsonArray = criteria.getJSONArray(JSONCriteriaConstants.CRITERIA);
				for(int i=0;i<jsonArray.length();i++) {
					extractFieldsFromCriteria(fields, jsonArray.getJSONObject(i));
				}
			} else {
				fields.add((String) criteria.get(JSONCriteriaConstants.KEY));
			}
		}
	}


}
