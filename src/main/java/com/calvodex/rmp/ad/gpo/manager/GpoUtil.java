package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

/**
 * Group Policy objects in the directory: a GPO's container is CN={GUID},CN=Policies,CN=System under
 * the domain.
 */
public class GpoUtil {

	/** The GUID (without braces) of the GPO whose container DN is given, e.g. CN={31B2F340-...},CN=Policies,CN=System,DC=x. */
	public static String getGpoId(String distinguishedName) {
		// The GUID is taken between the first '{' and the next '}'. A DN without a '}' after the
		// '{' makes substring throw.
		int start = distinguishedName.indexOf('{');
		int end = distinguishedName.indexOf('}', start + 1);
		return distinguishedName.substring(start + 1, end);
	}

	/** DN of the container of the GPO with the GUID (with or without braces) in the DNS domain. */
	public static String getGpoDn(String gpoGuid, String domainName) {
		// Braces are optional and the GUID is upper-cased. For example "{ab-1}" in "x.y" gives
		// CN={AB-1},CN=Policies,CN=System,DC=x,DC=y.
		String guid = gpoGuid.replace("{", "").replace("}", "").toUpperCase();
		StringBuilder dn = new StringBuilder("CN={").append(guid).append("},CN=Policies,CN=System");
		for (String label : domainName.split("\\.")) {
			dn.append(",DC=").append(label);
		}
		return dn.toString();
	}

	/**
	 * Whether the attribute id of an object of the type (ObjectType id) is a group policy setting: the
	 * settings of group policies have the ids 200 to 5500 and those above 8000.
	 */
	public static boolean isGPOSetting(int objectTypeId, int attributeId) {
		// Both 200 and 5500 count as settings; 8000 itself does not.
		return objectTypeId == ObjectType.GroupPolicy.id && ((attributeId >= 200 && attributeId <= 5500) || attributeId > 8000);
	}

	/** The backed-up name (display name) of the GPO with the GUID in the domain's current object info; null when it is not backed up. */
	public static String getGpoName(Long domainId, String gpoGuid) {
		String table = "RMPObjCurrentInfo_" + domainId;
		try {
			// The table is per domain. A lookup error, such as a missing table, is logged and
			// answers null.
			DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "OBJECT_GUID"), gpoGuid, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Object name = dataObject.getFirstRow(table).get("OBJECT_NAME");
				return name == null ? null : name.toString();
			}
		} catch (Exception e) {
			LogWriter.recovery.severe("GpoUtil.getGpoName " + gpoGuid + " " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
