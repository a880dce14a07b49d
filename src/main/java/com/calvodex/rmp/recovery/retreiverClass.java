package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the current values of a backed-up object from AD, found by its GUID. */
public class retreiverClass {

	private final String objectGuid;
	private final JSONArray attlist;
	private final ObjectType objectType;
	private final Properties domainDetails;

	public retreiverClass(String objectGuid, JSONArray attlist, ObjectType objectType, Properties domainDetails) {
		this.objectGuid = objectGuid;
		this.attlist = attlist;
		this.objectType = objectType;
		this.domainDetails = domainDetails;
	}

	/** The LDAP names of the attributes to recover, the keys of the backup data to recover. */
	public static JSONArray getAttlist(JSONObject backupToRecoverList) {
		// The key order follows the JSONObject's iteration, not the order of the backup.
		JSONArray attlist = new JSONArray();
		Iterator<String> keys = backupToRecoverList.keys();
		while (keys.hasNext()) {
			attlist.put(keys.next());
		}
		return attlist;
	}

	/**
	 * The object's values in AD (each a list of values), always with distinguishedName; throws
	 * the "no such object" error (80072030) when no object has the GUID.
	 */
	public Properties getAdAttributeValues() throws ADSADException {
		String dn = LdapUtil.getDistinguishedNameFromAD(domainDetails, objectGuid, objectType);
		if (dn == null) {
			throw new ADSADException("severe", "80072030", "There is no such object on the server.", objectGuid);
		}
		ArrayList<String> attributes = new ArrayList<String>();
		// distinguishedName is always requested first. Names in attlist that repeat it or each
		// other are requested once.
		attributes.add("distinguishedName");
		for (int i = 0; i < attlist.length(); i++) {
			if (!attributes.contains(attlist.getString(i))) {
				attributes.add(attlist.getString(i));
			}
		}
		Properties values = new Properties();
		try {
			// The backslash is escaped first, so the escapes added for "(", ")" and "*" are not
			// escaped again. For example CN=a(b) gives (distinguishedName=CN=a\28b\29).
			String filter = "(distinguishedName=" + dn.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("*", "\\2a") + ")";
			// The search starts at the root of the domain taken from the DN.
			ArrayList result = ADSNativeHandler.executeADQuery(domainDetails, attributes.toArray(new String[0]), filter, LdapUtil.getDomainDN(dn));
			// Only the first result is used. An empty or unexpected result leaves the values
			// empty.
			if (result != null && !result.isEmpty() && result.get(0) instanceof Properties) {
				Properties found = (Properties) result.get(0);
				for (Object key : found.keySet()) {
					Object value = found.get(key);
					// Single values are wrapped in a one-value list, so callers always get lists.
					if (value instanceof List) {
						values.put(key, value);
					} else {
						ArrayList<Object> list = new ArrayList<Object>();
						list.add(value);
						values.put(key, list);
					}
				}
			}
		} catch (Exception e) {
			LogWriter.recovery.severe("retreiverClass.getAdAttributeValues " + objectGuid + " " + LogWriter.getStackTrace(e));
		}
		// The DN from the GUID lookup fills in when the query did not return it.
		if (!values.containsKey("distinguishedName")) {
			ArrayList<Object> list = new ArrayList<Object>();
			list.add(dn);
			values.put("distinguishedName", list);
		}
		return values;
	}

	/** Stores the object's DN after it was restored to another place in the domain's current object info. */
	public static void updateDNafterRecovery(Long domainId, String objectGuid, String distinguishedName) {
		try {
			// There is one current info table per domain, e.g. RMPObjCurrentInfo_3 for domain id
			// 3. A failure is only logged.
			String table = "RMPObjCurrentInfo_" + domainId;
			UpdateQuery query = new UpdateQueryImpl(table);
			query.setCriteria(new Criteria(Column.getColumn(table, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL));
			query.setUpdateColumn("OBJECT_DN", distinguishedName);
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			LogWriter.recovery.severe("retreiverClass.updateDNafterRecovery " + objectGuid + " " + LogWriter.getStackTrace(e));
		}
	}
}
