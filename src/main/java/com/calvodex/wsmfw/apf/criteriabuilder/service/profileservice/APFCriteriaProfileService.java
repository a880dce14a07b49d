/*
 * Reshapes the criteria profile's field list so that fields are grouped by application first and
 * by category second. The superclass builds one list of categories, and each category holds its
 * fields as options. This override splits each category per application, using each field's
 * iconId. It then attaches the pieces to per-application objects built from the APFApplications
 * rows of the same DataObject.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.service.profileservice;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileServiceImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFCriteriaProfileService extends CriteriaProfileServiceImpl {

	public APFCriteriaProfileService(CriteriaFieldService criteriaFieldService, CriteriaComponentService criteriaComponentService) {
		super(criteriaFieldService, criteriaComponentService);
	}

	@Override
	protected JSONObject getFieldList(DataObject dataObject, boolean shouldRetrieveApplyValues) throws Exception {
		JSONObject result = super.getFieldList(dataObject, shouldRetrieveApplyValues);
		
		// Only the first fieldList entry is read, and its groups are taken as the categories.
		JSONArray categoryArray = result.getJSONArray("fieldList").getJSONObject(0).getJSONArray("groups");
		
		//Application vs category vs field[][]
		Map<Long, JSONObject> applicationMap = getApplicationMap(dataObject);
		
		for(int categoryItr = 0; categoryItr < categoryArray.length(); categoryItr++) {
			JSONObject categoryObj = categoryArray.getJSONObject(categoryItr);
			JSONArray fieldArray = categoryObj.getJSONArray("options");
			
			Map<Long, JSONArray> groupedMap = new HashMap<>();
			for(int fieldItr = 0; fieldItr < fieldArray.length(); fieldItr++) {
				JSONObject fieldObj = fieldArray.getJSONObject(fieldItr);
				// getLong throws if a field has no iconId, for example one not filled by
				// setAppDetailsForUI.
				Long appId = fieldObj.getLong("iconId");
				
				// This groups the fields by application. A category with fields from apps 5, 5 and
				// 7 gives two lists, one holding two fields and one holding one.
				groupedMap.computeIfAbsent(appId, k -> new JSONArray()).put(fieldObj);
			}
			
			for(Entry<Long, JSONArray> entry : groupedMap.entrySet()) {
				Long appId = entry.getKey();
				// Each piece keeps the category's value and id. opt returns null when there is no
				// id, so the piece then has no id instead of failing.
				JSONObject currCategoryObj = new JSONObject()
						.put("options", entry.getValue())
						.put("value", categoryObj.get("value"))
						.put("id", categoryObj.opt("id"));
				if(applicationMap.containsKey(appId)) {
					applicationMap.get(appId).getJSONArray("groups").put(currCategoryObj);
				}
				else {
					// Any field whose application is missing from the fetched APFApplications rows
					// fails the whole list.
					throw new Exception("appId not found in applicationMap");
				}
			}
		}
		
		// The application order here follows HashMap iteration. Applications with no fields stay
		// in the list with empty groups.
		result.put("fieldList", new JSONArray(applicationMap.values()));
		
		return result;
	}

	private Map<Long, JSONObject> getApplicationMap(DataObject dataObject) throws Exception {
		Map<Long, JSONObject> appMap = new HashMap<>();
		// Each application row makes one entry keyed by APP_ID. A repeated APP_ID replaces the
		// earlier entry but still advances count.
		Iterator<Row> appItr = dataObject.getRows("APFApplications");
		int count = 0;
		while(appItr.hasNext()) {
			Row appRow = appItr.next();
			appMap.put((Long) appRow.get("APP_ID"), new JSONObject()
					.put("iconId", appRow.get("APP_ID"))
					.put("logoPath", appRow.get("LOGO_PATH"))
					.put("iconDisplayName", appRow.get("DISPLAY_NAME"))
					.put("app_name", appRow.get("APP_NAME"))
					.put("iconIndex", count++)
					.put("groups", new JSONArray()));
		}
		return appMap;
	}

	private String modifyLogoClass(String logoClass) {
		// This builds a CSS class string, so "y" gives "idmp-inline-icon apf-app-y-icon18".
		logoClass = "idmp-inline-icon apf-app-" + logoClass + "-icon18";
		return logoClass;
	}

}
