package com.calvodex.rmp.ad.gpo.manager;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ModificationResult;

import java.util.ArrayList;
import java.util.Properties;

/** Restores group policy objects of a domain. */
public class GpoRestore {

	/** The domain the group policies belong to. */
	public static class GpoProperties {
		/**
		 * DNS name of the domain (DOMAIN_NAME), from which the target DN of a restored GPO is
		 * built.
		 */
		public final String domainName;
		public final Properties domainDetails;

		public GpoProperties(Properties domainDetails) {
			this.domainDetails = domainDetails;
			this.domainName = domainDetails.getProperty("DOMAIN_NAME");
		}
	}

	public final GpoProperties gpoProp;

	public GpoRestore(Properties domainDetails) {
		this.gpoProp = new GpoProperties(domainDetails);
	}

	/**
	 * Reanimates the deleted group policy container with the GUID from the deleted objects back to
	 * its place in the domain's policies container; Modified when the directory restored it.
	 */
	public ModificationResult restoreDeletedGpo(String gpoGuid, String distinguishedName) {
		try {
			ArrayList<String> attributeList = new ArrayList<String>();
			attributeList.add("distinguishedName");
			// Braces are stripped and the GUID is wrapped in wildcards so the name still matches
			// after the directory has changed it on deletion.
			ArrayList details = ADSNativeHandler.GetDeletedObjectsWithOutListener(gpoProp.domainDetails, attributeList, "(name=*" + gpoGuid.replace("{", "").replace("}", "") + "*)");
			if (details == null || details.isEmpty()) {
				LogWriter.recovery.warning("GpoRestore.restoreDeletedGpo " + gpoGuid + " not in the deleted objects");
				return ModificationResult.NotModified;
			}
			// Only the first match is restored. A missing distinguishedName throws here and ends
			// as NotModified.
			String deletedDN = ((Properties) details.get(0)).get("distinguishedName").toString();
			// The native search gives each value as a list; its brackets are trimmed.
			if (deletedDN.startsWith("[") && deletedDN.endsWith("]")) {
				deletedDN = deletedDN.substring(1, deletedDN.length() - 1);
			}
			// The target is rebuilt from the GUID, so the GPO always returns under
			// CN=Policies,CN=System of this domain. An error code of 0 means restored.
			long errorCode = ADSNativeHandler.restoreDeletedObject(gpoProp.domainDetails, deletedDN, GpoUtil.getGpoDn(gpoGuid, gpoProp.domainName));
			return errorCode == 0L ? ModificationResult.Modified : ModificationResult.NotModified;
		} catch (Exception e) {
			LogWriter.recovery.severe("GpoRestore.restoreDeletedGpo " + gpoGuid + " " + LogWriter.getStackTrace(e));
		}
		return ModificationResult.NotModified;
	}
}
