package com.calvodex.rmp.util;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ObjectType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Distinguished names of directory objects and the lookups of objects in Active Directory.
 */
public class LdapUtil {

	/** Marker the directory puts in the RDN of a deleted object, followed by the object's GUID. */
	private static final String DELETED_MARKER = "\\0ADEL:";

	/** Index of the first comma of the DN that is not escaped; -1 when there is none. */
	private static int firstSeparator(String dn) {
		for (int i = 0; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == ',') {
				return i;
			}
		}
		return -1;
	}

	/** The RDNs of the DN, first the object's own. */
	private static List<String> getRdns(String dn) {
		List<String> rdns = new ArrayList<>();
		String rest = dn;
		int separator;
		while ((separator = firstSeparator(rest)) > -1) {
			rdns.add(rest.substring(0, separator).trim());
			rest = rest.substring(separator + 1);
		}
		if (!rest.trim().isEmpty()) {
			rdns.add(rest.trim());
		}
		return rdns;
	}

	/** DN of the container of the object. */
	public static String getParentDNFromDN(String dn) {
		int separator = firstSeparator(dn);
		return separator > -1 ? dn.substring(separator + 1).trim() : "";
	}

	/** The object's own RDN, e.g. CN=Bob. */
	public static String getCommonName(String dn) {
		int separator = firstSeparator(dn);
		return (separator > -1 ? dn.substring(0, separator) : dn).trim();
	}

	/** The domain part of the DN (its DC= components). */
	public static String getDomainDN(String dn) {
		StringBuilder domainDN = new StringBuilder();
		for (String rdn : getRdns(dn)) {
			if (rdn.regionMatches(true, 0, "DC=", 0, 3)) {
				domainDN.append(domainDN.length() > 0 ? "," : "").append(rdn);
			}
		}
		return domainDN.toString();
	}

	/**
	 * Canonical name of the object, e.g. example.com/Sales/Bob; with locationOnly that of its container
	 * (example.com/Sales).
	 */
	public static String getCanonicalName(String dn, boolean locationOnly) {
		List<String> rdns = getRdns(dn);
		StringBuilder domain = new StringBuilder();
		List<String> path = new ArrayList<>();
		for (String rdn : rdns) {
			int equals = rdn.indexOf('=');
			String value = equals > -1 ? rdn.substring(equals + 1) : rdn;
			if (rdn.regionMatches(true, 0, "DC=", 0, 3)) {
				domain.append(domain.length() > 0 ? "." : "").append(value);
			} else {
				path.add(0, value.replace("\\,", ","));
			}
		}
		if (locationOnly && !path.isEmpty()) {
			path.remove(path.size() - 1);
		}
		StringBuilder canonicalName = new StringBuilder(domain);
		for (String name : path) {
			canonicalName.append('/').append(name);
		}
		return canonicalName.toString();
	}

	/** Whether the DN is that of a deleted object (in Deleted Objects, with the deletion marker). */
	public static boolean isObjectDeleted(String dn) {
		return dn != null && (dn.contains(DELETED_MARKER) || dn.toUpperCase().contains("CN=DELETED OBJECTS,"));
	}

	/** The GUID of the deleted object from the deletion marker of its DN; null when the DN has none. */
	public static String getGuidFromDeletedObjectDN(String dn) {
		int index = dn.indexOf(DELETED_MARKER);
		if (index < 0) {
			return null;
		}
		String rest = dn.substring(index + DELETED_MARKER.length());
		return rest.length() >= 36 ? rest.substring(0, 36) : null;
	}

	/** The domain's DN, from its DNS name (DOMAIN_NAME of the details). */
	private static String getDomainDNFromName(String domainName) {
		StringBuilder dn = new StringBuilder();
		for (String label : domainName.split("\\.")) {
			dn.append(dn.length() > 0 ? "," : "").append("DC=").append(label);
		}
		return dn.toString();
	}

	/** The GUID as an LDAP filter value of objectGUID (its bytes, escaped, in the directory's order). */
	private static String toGuidFilterValue(String guid) {
		UUID uuid = UUID.fromString(guid.replace("{", "").replace("}", ""));
		byte[] bytes = new byte[16];
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (msb >>> (8 * (7 - i)));
			bytes[8 + i] = (byte) (lsb >>> (8 * (7 - i)));
		}
		int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
		StringBuilder value = new StringBuilder();
		for (int index : order) {
			value.append(String.format("\\%02x", bytes[index] & 0xff));
		}
		return value.toString();
	}

	private static String getFirstValue(ArrayList<?> result, String attribute) {
		if (result == null || result.isEmpty() || !(result.get(0) instanceof Properties)) {
			return null;
		}
		Object values = ((Properties) result.get(0)).get(attribute);
		if (values instanceof List) {
			List<?> list = (List<?>) values;
			return list.isEmpty() || list.get(0) == null ? null : list.get(0).toString();
		}
		return values == null ? null : values.toString();
	}

	/** Current DN in the directory of the object with the GUID (of the given type); null when it is not found. */
	public static String getDistinguishedNameFromAD(Properties domainDetails, String objectGuid, ObjectType objectType) {
		try {
			String filter = "(objectGUID=" + toGuidFilterValue(objectGuid) + ")";
			if (objectType != null && objectType.objectClass != null) {
				filter = "(&(objectClass=" + objectType.objectClass + ")" + filter + ")";
			}
			ArrayList<?> result = ADSNativeHandler.executeADQuery(domainDetails, new String[] { "distinguishedName" }, filter, getDomainDNFromName(domainDetails.getProperty("DOMAIN_NAME")));
			return getFirstValue(result, "distinguishedName");
		} catch (Exception e) {
			LogWriter.recovery.severe("Exception in LdapUtil.getDistinguishedNameFromAD : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** An attribute of the object with the DN; null when the object or the value is not found. */
	public static String getADPropFromDn(String dn, Properties domainDetails, String attribute) {
		try {
			String filter = "(distinguishedName=" + dn.replace("\\", "\\5c").replace("(", "\\28").replace(")", "\\29").replace("*", "\\2a") + ")";
			ArrayList<?> result = ADSNativeHandler.executeADQuery(domainDetails, new String[] { attribute }, filter, getDomainDN(dn));
			return getFirstValue(result, attribute);
		} catch (Exception e) {
			LogWriter.recovery.severe("Exception in LdapUtil.getADPropFromDn : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** Whether the Recycle Bin optional feature of the domain's forest is enabled. */
	public static boolean isRecycleBinEnabled(String domainName) {
		try {
			String configurationDN = "CN=Optional Features,CN=Directory Service,CN=Windows NT,CN=Services,CN=Configuration," + getDomainDNFromName(domainName);
			ArrayList<?> result = ADSNativeHandler.executeADQuery(domainName, new String[] { "msDS-EnabledFeatureBL" }, "(&(objectClass=msDS-OptionalFeature)(cn=Recycle Bin Feature))", configurationDN);
			return getFirstValue(result, "msDS-EnabledFeatureBL") != null;
		} catch (Exception e) {
			LogWriter.general.severe("Exception in LdapUtil.isRecycleBinEnabled : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/** Versions (serialNumber) of the Exchange servers of the domain's organization, comma separated; null when there is none. */
	public static String GetExchangeServerVersions(String domainName) {
		try {
			ArrayList<?> result = ADSNativeHandler.executeADQuery(domainName, new String[] { "serialNumber" }, "(objectClass=msExchExchangeServer)", "CN=Configuration," + getDomainDNFromName(domainName));
			List<String> versions = new ArrayList<>();
			for (Object server : result == null ? new ArrayList<>() : result) {
				String version = getFirstValue(new ArrayList<>(java.util.Collections.singletonList(server)), "serialNumber");
				if (version != null && !versions.contains(version)) {
					versions.add(version);
				}
			}
			return versions.isEmpty() ? null : String.join(",", versions);
		} catch (Exception e) {
			LogWriter.general.severe("Exception in LdapUtil.GetExchangeServerVersions : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** Number of mailbox-enabled users of the domain. */
	public static int GetMailboxCount(String domainName) {
		return countObjects(domainName, "(&(objectCategory=person)(objectClass=user)(msExchMailboxGuid=*))", getDomainDNFromName(domainName));
	}

	/** Number of users of the domain that have an archive mailbox. */
	public static int GetArchivedMailboxCount(String domainName) {
		return countObjects(domainName, "(&(objectCategory=person)(objectClass=user)(msExchArchiveGUID=*))", getDomainDNFromName(domainName));
	}

	/** Number of Exchange mailbox databases of the domain's organization. */
	public static int GetExchangeDBCount(String domainName) {
		return countObjects(domainName, "(objectClass=msExchMDB)", "CN=Configuration," + getDomainDNFromName(domainName));
	}

	private static int countObjects(String domainName, String filter, String baseDN) {
		try {
			ArrayList<?> result = ADSNativeHandler.executeADQuery(domainName, new String[] { "distinguishedName" }, filter, baseDN);
			return result == null ? 0 : result.size();
		} catch (Exception e) {
			LogWriter.general.severe("Exception in LdapUtil.countObjects : " + LogWriter.getStackTrace(e));
		}
		return 0;
	}
}
