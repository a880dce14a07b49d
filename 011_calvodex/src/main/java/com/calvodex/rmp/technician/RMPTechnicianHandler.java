package com.calvodex.rmp.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Properties;

/**
 * Technicians of the product: the domain users and groups they are chosen from are kept in the
 * directory sync.
 */
public class RMPTechnicianHandler {

	private static final String[] TECHNICIAN_OBJECT_TYPES = { "user", "group" };

	/** Turns on the sync of the domain's users and groups over the whole domain (its naming context). */
	public static void addTechnicianSyncObjects(Long domainId) {
		String namingContext = (String) RMPDomainHandler.getDomainDetailsById(domainId).get("DEFAULT_NAMING_CONTEXT");
		for (String objectType : TECHNICIAN_OBJECT_TYPES) {
			ADSyncUtil.enableSync(domainId, objectType, namingContext);
		}
	}

	/** Synchronizes the domain's users and groups, so the technicians' details are current. */
	public static void refreshTechnicians(Properties domainDetails) {
		ADSyncUtil.synchronizeDomain((String) domainDetails.get("DOMAIN_NAME"), Boolean.TRUE, TECHNICIAN_OBJECT_TYPES);
	}

	/**
	 * Domain of the technician's login (AaaLogin.DOMAINNAME): the login with the id, or, when loginId
	 * is 0, the login with the name; null when there is none.
	 */
	public static String getTechnicianDomainName(long loginId, String loginName) {
		try {
			Criteria criteria = loginId != 0 ? new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
					: new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			if (!dataObject.isEmpty()) {
				return (String) dataObject.getFirstRow("AaaLogin").get("DOMAINNAME");
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in RMPTechnicianHandler.getTechnicianDomainName : " + LogWriter.getStackTrace(e));
		}
		return null;
	}
}
