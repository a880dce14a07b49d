package com.calvodex.rmp.domaincontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The domain controllers of the domains (RMPDomainControllers: DC_ID, DOMAIN_ID, DC_NAME,
 * BACKUP_CONFIGURATION_STATUS, -1 while no backup is configured for the DC).
 */
public class DCUtil {

	private static final String DC_TABLE = "RMPDomainControllers";

	/** LDAP filter of the domain controllers: computers with SERVER_TRUST_ACCOUNT (8192). */
	private static final String DC_FILTER = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";

	/**
	 * Reads the DCs of the domain from Active Directory and adds those not yet known (by DNS host
	 * name, case ignored) to RMPDomainControllers.
	 */
	public static void syncAndUpdateDomainControllers(Properties domainDetails) throws Exception {
		Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
		ArrayList<String> attributes = new ArrayList<String>();
		attributes.add("dNSHostName");
		attributes.add("name");
		// Only the two name attributes are read, searched from the domain's
		// DEFAULT_NAMING_CONTEXT.
		ArrayList<Properties> dcs = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributes, DC_FILTER);
		// The domain's stored DCs are read once and matched in memory, not queried once per DC.
		DataObject dataObject = CommonUtil.getPersistence().get(DC_TABLE, new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		DataObject newDCs = CommonUtil.getPersistence().constructDataObject();
		for (Properties dc : dcs) {
			String dcName = GeneralUtil.getADProperty(dc, "dNSHostName");
			// Falls back to the name attribute when a DC has no DNS host name; a DC with neither
			// is skipped.
			if (dcName.isEmpty()) {
				dcName = GeneralUtil.getADProperty(dc, "name");
			}
			// The final false makes the DC_NAME match ignore case. Names are checked only against
			// rows stored before this call, not against the rows added in it.
			if (dcName.isEmpty() || dataObject.getRow(DC_TABLE, new Criteria(Column.getColumn(DC_TABLE, "DC_NAME"), dcName, QueryConstants.EQUAL, false)) != null) {
				continue;
			}
			Row row = new Row(DC_TABLE);
			row.set("DOMAIN_ID", domainId);
			row.set("DC_NAME", dcName);
			// -1 marks the DC as having no backup configured, which is how getDCsList filters it.
			row.set("BACKUP_CONFIGURATION_STATUS", -1);
			newDCs.addRow(row);
		}
		if (!newDCs.isEmpty()) {
			// All new DCs are written in one add; nothing is written when none are new.
			CommonUtil.getPersistence().add(newDCs);
		}
		// Logs the number of DCs found in the directory, not the number added.
		LogWriter.general.info("DCUtil.syncAndUpdateDomainControllers : " + dcs.size() + " DCs in domain " + domainId);
	}

	/**
	 * The DCs of the domain, by DC_ID, each as dcId, dcName, domainId and backupConfigurationStatus.
	 * backupConfigured keeps only DCs with a backup configured (BACKUP_CONFIGURATION_STATUS not -1);
	 * backupEnabled keeps only those whose backup is on (BACKUP_CONFIGURATION_STATUS 1). Page pageNo
	 * of pageSize entries; a pageSize of -1 gives all of them.
	 */
	public static JSONArray getDCsList(long domainId, boolean backupConfigured, boolean backupEnabled, int pageNo, int pageSize) {
		JSONArray dcList = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(DC_TABLE));
			query.addSelectColumn(Column.getColumn(DC_TABLE, "*"));
			Criteria criteria = new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			if (backupConfigured) {
				criteria = criteria.and(new Criteria(Column.getColumn(DC_TABLE, "BACKUP_CONFIGURATION_STATUS"), -1, QueryConstants.NOT_EQUAL));
			}
			if (backupEnabled) {
				// With both flags set, only status 1 remains, since 1 already passes the -1 check.
				criteria = criteria.and(new Criteria(Column.getColumn(DC_TABLE, "BACKUP_CONFIGURATION_STATUS"), 1, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			// Sorting by DC_ID keeps the page boundaries the same between calls.
			query.addSortColumn(new SortColumn(Column.getColumn(DC_TABLE, "DC_ID"), true));
			if (pageSize > 0) {
				// The range start is 1-based: page 3 of 20 starts at row 41. Any pageSize of 0 or
				// less returns all rows, not only -1.
				query.setRange(new Range((pageNo - 1) * pageSize + 1, pageSize));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = dataObject.getRows(DC_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				JSONObject dc = new JSONObject();
				dc.put("dcId", row.get("DC_ID"));
				dc.put("dcName", row.get("DC_NAME"));
				dc.put("domainId", row.get("DOMAIN_ID"));
				dc.put("backupConfigurationStatus", row.get("BACKUP_CONFIGURATION_STATUS"));
				dcList.put(dc);
			}
		} catch (Exception e) {
			// A failure returns the DCs gathered so far, often none.
			LogWriter.bmr.severe("Exception at DCUtil.getDCsList: " + e.getMessage());
		}
		return dcList;
	}
}
