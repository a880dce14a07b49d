/*
 * Finds the saved criteria in chosen profiles that use fields from one application. The profiles
 * are chosen by id or name. Both public methods run the same join query: one marks every matched
 * criterion invalid and persists it, and the other reports whether none match. The query walks
 * from profiles through criteria, criteria rows, fields and attribute mappings to the attribute's
 * application, then filters on the profiles and the app id.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;

public class APFCriteriaUtil {

	public static void updateValidStatusForApp(Long appId, List<Long> profileIds, List<String> profileNames) throws Exception {
		DataObject dataObject = getDataObjectForUsedApplications(appId, profileIds, profileNames);
		
		Iterator<Row> criteriaRows = dataObject.getRows("ADSCriteria");
		while(criteriaRows.hasNext()) {
			Row criteriaRow = criteriaRows.next();
			// Each matched criterion is marked invalid in memory. The single persistence update
			// after the loop writes them all.
			criteriaRow.set("IS_VALID", false);
			dataObject.updateRow(criteriaRow);
		}
		
		CommonUtil.getPersistence().update(dataObject);
	}

	public static boolean isSafeToRemoveApp(Long appId, List<Long> profileIds, List<String> profileNames) throws Exception {
		DataObject dataObject = getDataObjectForUsedApplications(appId, profileIds, profileNames);
		
		// This returns true only when no criterion in the chosen profiles uses a field of this
		// application.
		return !dataObject.getRows("ADSCriteria").hasNext();
	}
	
	private static DataObject getDataObjectForUsedApplications(Long appId, List<Long> profileIds, List<String> profileNames) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSCriteriaProfiles"));
		Join join = new Join("ADSCriteriaProfiles", "ADSCriteria", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 2);
		query.addJoin(join);
		query.addJoin(new Join("ADSCriteria", "ADSCriteriaRows", new String[] { "CRITERIA_ID" }, new String[] { "CRITERIA_ID" }, 2));
		query.addJoin(new Join("ADSCriteriaRows", "ADSCriteriaFields", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		// Only ADSCriteria columns are selected, so the callers read just ADSCriteria rows.
		query.addSelectColumn(new Column("ADSCriteria", "*"));
		query.addJoin(new Join("ADSCriteriaFields", "APFCriteriaFieldVsAttributes", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 2));
		query.addJoin(new Join("APFCriteriaFieldVsAttributes", "APFAttributes", new String[] { "ATTRIBUTE_ID" }, new String[] { "ATTRIBUTE_ID" }, 2));
		query.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[] { "APP_ENTITY_ID" }, new String[] { "APP_ENTITY_ID" }, 2));
		query.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
		
		Criteria criteria = getProfileCriteria(profileIds, profileNames);
		// This fails instead of querying every profile when both lists are null or empty.
		if(criteria == null) {
			throw new Exception("All profileIds and profileNames are empty " + profileIds + profileNames);
		}
		// The profile condition is ANDed with the app id, so a criterion must be in a chosen
		// profile and also reference the app.
		criteria = criteria.and(new Criteria(new Column("APFApplications", "APP_ID"), appId, 0));
		
		query.setCriteria(criteria);
		return CommonUtil.getPersistence().get(query);
	}

	private static Criteria getProfileCriteria(List<Long> profileIds, List<String> profileNames) {
		// The result stays null when both lists are null or empty.
		Criteria criteria = null;
		if(profileIds != null && !profileIds.isEmpty()) {
			criteria = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_ID"), profileIds.toArray(), 8);
		}
		
		if(profileNames != null && !profileNames.isEmpty()) {
			Criteria crit = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_NAME"), profileNames.toArray(), 8);
			if(criteria == null) {
				criteria = crit;
			}
			else {
				// The id and name conditions are ORed, so ids [3] with names ["p"] match profile 3
				// or any profile named "p".
				criteria = criteria.or(crit);
			}
		}
		return criteria;
	}
	
}
