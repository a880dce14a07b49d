package com.calvodex.rmp.oumanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * OUs and containers of a domain as the backup knows them (RMPObjCurrentInfo_domainId), used to scope
 * searches to the objects below given OUs.
 */
public class OUManager {

	/**
	 * Only these object types are followed below an OU when cascading.
	 */
	private static final Long[] CONTAINER_TYPES = {ObjectType.OrganizationalUnit.maskValue, ObjectType.Container.maskValue};

	/** The DNs of the objects with the given GUIDs. */
	public ArrayList<String> getDNsFromGuids(long domainId, String[] guids) {
		return getColumnValues(domainId, new Criteria(Column.getColumn(getTable(domainId), "OBJECT_GUID"), guids, QueryConstants.IN), "OBJECT_DN");
	}

	/** The GUIDs of the objects with the given DNs (case ignored). */
	public ArrayList<String> getGuidsFromDNs(long domainId, String[] dns) {
		// The trailing false makes the DN match ignore case.
		return getColumnValues(domainId, new Criteria(Column.getColumn(getTable(domainId), "OBJECT_DN"), dns, QueryConstants.IN, false), "OBJECT_GUID");
	}

	/**
	 * The GUIDs of the OUs with the given DNs and, with cascade, of every OU and container below them:
	 * the parents whose children lie in those OUs (directly, or at any depth with cascade).
	 */
	public ArrayList<String> getChildrenFromParent(long domainId, ArrayList<String> ouDNs, boolean cascade) {
		ArrayList<String> guids = new ArrayList<String>();
		if (ouDNs == null || ouDNs.isEmpty()) {
			return guids;
		}
		String table = getTable(domainId);
		Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_DN"), ouDNs.toArray(new String[ouDNs.size()]), QueryConstants.IN, false);
		if (cascade) {
			Criteria below = null;
			for (String dn : ouDNs) {
				// The leading comma matches only whole DN components below the OU: for
				// OU=Sales,DC=x it matches OU=A,OU=Sales,DC=x but not OU=PreSales,DC=x, and not
				// the OU itself.
				Criteria under = new Criteria(Column.getColumn(table, "OBJECT_DN"), "," + dn, QueryConstants.ENDS_WITH, false);
				below = below == null ? under : below.or(under);
			}
			// below is never null here because ouDNs is not empty. Objects other than OUs and
			// containers below the OUs are left out.
			criteria = criteria.or(below.and(new Criteria(Column.getColumn(table, "OBJECT_TYPE"), CONTAINER_TYPES, QueryConstants.IN)));
		}
		guids.addAll(getColumnValues(domainId, criteria, "OBJECT_GUID"));
		return guids;
	}

	/**
	 * As getChildrenFromParent for delegated OUs: each key is an OU DN and its value tells whether its
	 * child OUs are excluded (true) or included (false).
	 */
	public ArrayList<String> getChildrenFromParent(long domainId, Map<?, ?> ouAndExcludeMap) {
		ArrayList<String> guids = new ArrayList<String>();
		// GUIDs found under several entries are added once per entry.
		for (Map.Entry<?, ?> entry : ouAndExcludeMap.entrySet()) {
			ArrayList<String> dn = new ArrayList<String>();
			dn.add(entry.getKey().toString());
			// Only a value of Boolean.TRUE turns cascade off; any other value, null included,
			// cascades.
			guids.addAll(getChildrenFromParent(domainId, dn, !Boolean.TRUE.equals(entry.getValue())));
		}
		return guids;
	}

	/** The GUIDs of the given OUs (by GUID) together with those of every OU and container below them. */
	public ArrayList<String> getParentGuidFromChild(long domainId, ArrayList<String> ouGuids) {
		// The given GUIDs come first and in their order, even ones the table does not know. Only
		// the GUIDs found below them are checked for duplicates.
		ArrayList<String> guids = new ArrayList<String>(ouGuids);
		ArrayList<String> dns = getDNsFromGuids(domainId, ouGuids.toArray(new String[ouGuids.size()]));
		for (String guid : getChildrenFromParent(domainId, dns, true)) {
			if (!guids.contains(guid)) {
				guids.add(guid);
			}
		}
		return guids;
	}

	private static String getTable(long domainId) {
		return "RMPObjCurrentInfo_" + domainId;
	}

	private static ArrayList<String> getColumnValues(long domainId, Criteria criteria, String column) {
		ArrayList<String> values = new ArrayList<String>();
		String table = getTable(domainId);
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
			for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
				Object value = ((Row) rows.next()).get(column);
				// Null values are skipped and repeats are kept once.
				if (value != null && !values.contains(value.toString())) {
					values.add(value.toString());
				}
			}
		} catch (Exception e) {
			// On failure the values read so far are returned, an empty list when the query itself
			// failed.
			LogWriter.recovery.severe(String.format("OUManager.getColumnValues domainId: %s exception: %s", domainId, e));
		}
		return values;
	}
}
