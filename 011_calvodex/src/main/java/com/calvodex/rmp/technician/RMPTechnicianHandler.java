package com.calvodex.rmp.technician;

import com.calvodex.ads.fw.adsync.ADSyncUtil;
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
}
