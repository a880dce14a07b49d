package com.calvodex.rmp.domaincontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Properties;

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
		ArrayList<Properties> dcs = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributes, DC_FILTER);
		DataObject dataObject = CommonUtil.getPersistence().get(DC_TABLE, new Criteria(Column.getColumn(DC_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		DataObject newDCs = CommonUtil.getPersistence().constructDataObject();
		for (Properties dc : dcs) {
			String dcName = GeneralUtil.getADProperty(dc, "dNSHostName");
			if (dcName.isEmpty()) {
				dcName = GeneralUtil.getADProperty(dc, "name");
			}
			if (dcName.isEmpty() || dataObject.getRow(DC_TABLE, new Criteria(Column.getColumn(DC_TABLE, "DC_NAME"), dcName, QueryConstants.EQUAL, false)) != null) {
				continue;
			}
			Row row = new Row(DC_TABLE);
			row.set("DOMAIN_ID", domainId);
			row.set("DC_NAME", dcName);
			row.set("BACKUP_CONFIGURATION_STATUS", -1);
			newDCs.addRow(row);
		}
		if (!newDCs.isEmpty()) {
			CommonUtil.getPersistence().add(newDCs);
		}
		LogWriter.general.info("DCUtil.syncAndUpdateDomainControllers : " + dcs.size() + " DCs in domain " + domainId);
	}
}
