package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the objects of the domains from Active Directory: the OUs and containers to choose for
 * backup (RMPDomainOUs: DOMAIN_ID, OU_DN, IS_SELECTED) and the number of objects of each type
 * (RMPADObjectsInfo).
 */
public class ADObjectsUtil {

	private static final String OU_TABLE = "RMPDomainOUs";

	private static final String OBJECTS_INFO_TABLE = "RMPADObjectsInfo";

	/**
	 * builtinDomain objects are listed along with OUs and containers.
	 */
	private static final String OU_FILTER = "(|(objectClass=organizationalUnit)(objectClass=container)(objectClass=builtinDomain))";

	/**
	 * LDAP filters of the object types of RMPADObjectsInfo.OBJECT_TYPE, by its number: 1 users, 2
	 * computers, 3 contacts, 4 groups, 5 OUs, 6 DNS nodes, 7 DNS zones, 8 group policies.
	 */
	private static final String[] TYPE_FILTERS = { null, "(&(objectCategory=person)(objectClass=user))", "(objectCategory=computer)", "(&(objectCategory=person)(objectClass=contact))", "(objectCategory=group)", "(objectCategory=organizationalUnit)", "(objectClass=dnsNode)", "(objectClass=dnsZone)", "(objectClass=groupPolicyContainer)" };

	/**
	 * These two numbers must stay equal to the positions of the dnsNode and dnsZone filters in
	 * TYPE_FILTERS.
	 */
	private static final int DNS_NODE_TYPE = 6;

	private static final int DNS_ZONE_TYPE = 7;

	/**
	 * Adds the OUs and containers under baseDN not yet listed for the domain to RMPDomainOUs, as
	 * selected for backup. A null or empty baseDN (e.g. a partition the domain lacks) lists none.
	 */
	public static void getOUList(Properties domainDetails, String baseDN, Long domainId) throws Exception {
		if (baseDN == null || baseDN.isEmpty()) {
			return;
		}
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add("distinguishedName");
		ArrayList<Properties> ous = ADSNativeHandler.getObjectsWithOutListener(domainDetails, baseDN, attributes, OU_FILTER);
		// Read once before the loop, so the check below sees only rows already stored, not rows
		// added in this pass.
		DataObject listed = CommonUtil.getPersistence().get(OU_TABLE, new Criteria(Column.getColumn(OU_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		DataObject newOUs = CommonUtil.getPersistence().constructDataObject();
		for (Properties ou : ous) {
			String dn = GeneralUtil.getADProperty(ou, "distinguishedName");
			// Empty DNs and DNs already listed are skipped, so the IS_SELECTED choice of a known
			// OU is kept as it is.
			if (dn.isEmpty() || listed.getRow(OU_TABLE, new Criteria(Column.getColumn(OU_TABLE, "OU_DN"), dn, QueryConstants.EQUAL, false)) != null) {
				continue;
			}
			Row row = new Row(OU_TABLE);
			row.set("DOMAIN_ID", domainId);
			row.set("OU_DN", dn);
			row.set("IS_SELECTED", true);
			newOUs.addRow(row);
		}
		// All new rows go in one add; nothing is written when every OU is already listed.
		if (!newOUs.isEmpty()) {
			CommonUtil.getPersistence().add(newOUs);
		}
	}

	/** Sets SELECTED_OU_COUNT of the domain's backup settings to the number of its selected OUs. */
	public static void updateSelectedOUCount(Long domainId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(OU_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(OU_TABLE, "IS_SELECTED"), true, QueryConstants.EQUAL));
		// Zero when the domain has no selected OU.
		int count = CommonUtil.getPersistence().get(OU_TABLE, criteria).size(OU_TABLE);
		UpdateQuery query = new UpdateQueryImpl("RMPBackupSettings");
		query.setCriteria(new Criteria(Column.getColumn("RMPBackupSettings", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		// Only an existing RMPBackupSettings row of the domain changes; none is created.
		query.setUpdateColumn("SELECTED_OU_COUNT", count);
		CommonUtil.getPersistence().update(query);
	}

	/**
	 * Counts the objects of each type in the domain (DNS nodes and zones in its DNS partitions)
	 * and stores them as COUNT_INITIAL of RMPADObjectsInfo. A type that cannot be read is logged
	 * and left as it was.
	 */
	public static void setObjectsCount(Properties domainDetails, Properties dnsDetails, Long domainId) {
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add("objectGUID");
		// The loop starts at 1 because index 0 has no filter. Each type has its own try, so one
		// failing type does not stop the others.
		for (int objectType = 1; objectType < TYPE_FILTERS.length; objectType++) {
			try {
				List<String> baseDNs = new ArrayList<String>();
				// DNS objects are searched in the DNS partitions, not the domain naming context.
				// With no dnsDetails or no partition DN, baseDNs is empty and 0 is saved.
				if (objectType == DNS_NODE_TYPE || objectType == DNS_ZONE_TYPE) {
					for (String partition : new String[] { "DOMAIN_DNS_ZONES", "FOREST_DNS_ZONES" }) {
						String dn = dnsDetails == null ? null : dnsDetails.getProperty(partition);
						if (dn != null && !dn.isEmpty()) {
							baseDNs.add(dn);
						}
					}
				} else {
					baseDNs.add((String) domainDetails.get("DEFAULT_NAMING_CONTEXT"));
				}
				long count = 0;
				for (String baseDN : baseDNs) {
					// Counts are summed across the base DNs, e.g. 40 nodes in the domain partition
					// and 5 in the forest partition save 45.
					count += ADSNativeHandler.getObjectsWithOutListener(domainDetails, baseDN, attributes, TYPE_FILTERS[objectType]).size();
				}
				saveInitialCount(domainId, objectType, count);
			} catch (Exception e) {
				LogWriter.dashboard.severe("ADObjectsUtil.setObjectsCount : type " + objectType + " of domain " + domainId + " : " + LogWriter.getStackTrace(e));
			}
		}
	}

	/** Has a DC of the domain replicate with its partners (in the background of a restore). */
	public static boolean forceReplicate(Properties domainDetails) {
		List<?> dcList = (List<?>) domainDetails.get("DOMAIN_CONTROLLER_LIST");
		// Only the first DC of the list is used; with no list or an empty one the name passed is
		// null.
		String dcName = dcList == null || dcList.isEmpty() ? null : String.valueOf(dcList.get(0));
		return ADSNativeHandler.forceReplicate(domainDetails, (String) domainDetails.get("DOMAIN_NAME"), dcName);
	}

	private static void saveInitialCount(Long domainId, int objectType, long count) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(OBJECTS_INFO_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(OBJECTS_INFO_TABLE, "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(OBJECTS_INFO_TABLE, criteria);
		// A new row starts its tracked, disabled and deleted counts at 0. An existing row only
		// gets COUNT_INITIAL replaced and keeps its other counts.
		if (dataObject.isEmpty()) {
			Row row = new Row(OBJECTS_INFO_TABLE);
			row.set("DOMAIN_ID", domainId);
			row.set("OBJECT_TYPE", objectType);
			row.set("COUNT_INITIAL", count);
			row.set("COUNT_TRACKED", 0L);
			row.set("COUNT_DISABLED", 0L);
			row.set("COUNT_DELETED", 0L);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} else {
			Row row = dataObject.getFirstRow(OBJECTS_INFO_TABLE);
			row.set("COUNT_INITIAL", count);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}
}
