/*
 * Helpers that translate between AD object GUIDs and Google Workspace user object IDs, using the
 * IAMObjectIds mapping table and GAppsUserGeneralDetails. getObjectId looks up a mapped Google ID
 * by GUID, and getGappsDomainId finds the domain of a Google user. updateObjectId writes new
 * mappings for AD users chosen by sAMAccountName, and adds a minimal Google user row when none
 * exists. Each method prints and swallows exceptions, returning null or skipping its write.
 */
package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class GAppsUtil {
	/**
	 * GUIDs are matched in braced form, so an input like abc becomes {abc} before the lookup. A
	 * null guid throws before the try block and reaches the caller. Only the first matching row is
	 * used.
	 */
	public static String getObjectId(String guid) {
		String objectId = null;
		if (!guid.startsWith("{")) {
			guid = "{" + guid + "}";
		}
		try {
			Criteria cri = new Criteria(Column.getColumn("IAMObjectIds", "AD_OBJECT_GUID"), guid, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IAMObjectIds", cri);
			if (!dataObj.isEmpty()) {
				objectId = dataObj.getFirstRow("IAMObjectIds").get("GAPPS_OBJECT_ID").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectId;
	}

	/**
	 * Returns WAAD_DOMAIN_ID from the first user row with this object ID, or null if no row
	 * matches or the query fails.
	 */
	public static Long getGappsDomainId(String objectId) {
		Long gappDomainId = null;
		try {
			String tableName = "GAppsUserGeneralDetails";
			SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
			selQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
			selQuery.addSelectColumn(Column.getColumn(tableName, "WAAD_DOMAIN_ID"));
			selQuery.setCriteria(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get(selQuery);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("GAppsUserGeneralDetails");
				gappDomainId = (Long) row.get("WAAD_DOMAIN_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gappDomainId;
	}

	/**
	 * Keys are sAMAccountNames. Each value is a Properties holding gAppsUserObjectId,
	 * gAppsDomainId (a Long) and gAppsUserEmailId. Only AD users in domainName with IS_DELETED 1
	 * are mapped, and map keys with no such user are ignored.
	 */
	public static void updateObjectId(HashMap sAMAccVsGAppsId, String domainName) {

		try {
			Set<String> sAMAccNames = sAMAccVsGAppsId.keySet();
			String[] sAMAccArray = sAMAccNames.toArray(new String[sAMAccNames.size()]);
			String baseTableName = "ADSMUserGeneralDetails";
			String searchColName = "SAM_ACCOUNT_NAME";
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(baseTableName, searchColName));
			Criteria cri = new Criteria(Column.getColumn(baseTableName, searchColName), sAMAccArray, QueryConstants.IN);
			cri = cri.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), 1, QueryConstants.EQUAL));
			query.setCriteria(cri);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			DataObject dataObjW = new WritableDataObject();
			Iterator it = dataObj.getRows(baseTableName);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				// A null Properties value for a matched name throws here. The catch then skips the
				// final add, so this call stores nothing.
				Properties gAppsUserProps = (Properties) sAMAccVsGAppsId.get(r.get(searchColName));
				String gAppsUserObjectId = (String) gAppsUserProps.get("gAppsUserObjectId");
				Row ri = new Row("IAMObjectIds");
				ri.set("GAPPS_OBJECT_ID", gAppsUserObjectId);
				ri.set("AD_OBJECT_GUID", r.get("OBJECT_GUID"));
				dataObjW.addRow(ri);
				String gAppsUsersTable = "GAppsUserGeneralDetails";
				Criteria criteria = new Criteria(Column.getColumn(gAppsUsersTable, "OBJECT_ID"), gAppsUserObjectId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(gAppsUsersTable, criteria);
				// A Google user row is added only when none exists for this object ID, so an
				// existing row keeps its email and domain.
				if (dataObject.isEmpty()) {
					Long gAppsDomainId = (Long) gAppsUserProps.get("gAppsDomainId");
					String gAppsUserEmail = (String) gAppsUserProps.get("gAppsUserEmailId");
					Row gAppsUserTableRow = new Row(gAppsUsersTable);
					gAppsUserTableRow.set("OBJECT_ID", gAppsUserObjectId);
					gAppsUserTableRow.set("EMAIL_ADDRESS", gAppsUserEmail);
					gAppsUserTableRow.set("WAAD_DOMAIN_ID", gAppsDomainId);
					dataObjW.addRow(gAppsUserTableRow);
				}
			}
			// Mapping rows and new user rows for every matched user go to the database in one add
			// call.
			CommonUtil.getPersistence().add(dataObjW);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
