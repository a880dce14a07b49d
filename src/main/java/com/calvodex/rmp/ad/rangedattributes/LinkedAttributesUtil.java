package com.calvodex.rmp.ad.rangedattributes;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.ad.backup.BackupImpl;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Lookups between the objects that linked attributes point to.
 */
public class LinkedAttributesUtil {

	/**
	 * GUID of the object with the DN (case ignored): from the objects of the running backup when
	 * given, else from the domain's current object info (RMPObjCurrentInfo_domainId); null when
	 * the DN is known to neither.
	 */
	public static UUID getGuidForDN(String dn, Long domainId, BackupImpl backupImpl) throws Exception {
		if (dn == null) {
			return null;
		}
		if (backupImpl != null) {
			// This is a linear scan and the first DN match wins. Keys must be GUID strings, or
			// UUID.fromString throws.
			for (Map.Entry<String, JSONObject> object : backupImpl.backedupObjectsData.entrySet()) {
				if (dn.equalsIgnoreCase(object.getValue().optString("OBJECT_DN", null))) {
					return UUID.fromString(object.getKey());
				}
			}
		}
		String currentInfoTable = "RMPObjCurrentInfo_" + domainId;
		// A domain without the table, such as one never backed up, answers null instead of failing
		// the query.
		if (!DBUtil.isTableExists(currentInfoTable)) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn(currentInfoTable, "OBJECT_DN"), dn, QueryConstants.EQUAL, false);
		DataObject dataObject = CommonUtil.getPersistence().get(currentInfoTable, criteria);
		if (dataObject.isEmpty()) {
			LogWriter.backup.fine("LinkedAttributesUtil.getGuidForDN : no object for " + dn);
			return null;
		}
		Object guid = dataObject.getFirstRow(currentInfoTable).get("OBJECT_GUID");
		// The column may come back as a UUID or as its string form.
		return guid instanceof UUID ? (UUID) guid : UUID.fromString(guid.toString());
	}

	/** GUIDs of the objects with the DNs in the domain's current object info; DNs it does not know are left out. */
	public static ArrayList<String> getGuidsForDNs(String[] dns, Long domainId) throws Exception {
		ArrayList<String> guids = new ArrayList<String>();
		for (String dn : dns) {
			// Without a backup only the current object info is searched. A null DN in the array is
			// skipped.
			UUID guid = getGuidForDN(dn, domainId, null);
			if (guid != null) {
				guids.add(guid.toString());
			}
		}
		return guids;
	}
}
