/*
 * Helpers that turn persistence rows and directory values into display forms. getList flattens
 * DataObject rows into lists of Properties, and the flag helpers each test one bit of an integer.
 * The DN helpers parse with LdapName, whose getRdns lists parts from the rightmost (e.g. dc=com)
 * to the leftmost, the object's own name. getNoOfDays converts a file time through TimeUtil and
 * counts whole local calendar days up to today. Container paths are resolved to DNS names through
 * the DomainCache maps.
 */
package com.calvodex.ads.fw.common.adsync.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Attribute Changes Util
 * 
 */
public class AttributeChangesUtil {
	private static final Logger LOGGER = Logger.getLogger(AttributeChangesUtil.class.getName());

	/**
	 * create arraylist of colummlist using dataobject
	 */
	public static ArrayList getList(final DataObject dataObject, final String[] columnList, final String tableName)
			throws Exception {
		if ((dataObject == null) || (columnList == null) || (tableName == null)) {
			throw new Exception("data object , colum list , tablename cannot be null");
		}
		if (columnList.length == 0) {
			LOGGER.log(Level.INFO, "object is empty so only empty array will be returned");
			return new ArrayList();
		}
		ArrayList list = new ArrayList();
		Iterator it;
		try {
			it = dataObject.getRows(tableName);

			// A null iterator means the table is not in the DataObject; an empty list is returned
			// instead of failing.
			if (it == null) {
				LOGGER.log(Level.INFO, "table was not found at dataobject");
				return new ArrayList();
			}

			while (it.hasNext()) {
				Row row = (Row) it.next();
				// One Properties per row; a column whose value is null is left out, because
				// Properties rejects null values, so callers must read a missing key as null. E.g.
				// columnList [A, B] with a row A=x, B=null gives {A=x}.
				Properties properties = new Properties();
				for (String s : columnList) {
					if (row.get(s) != null) {
						properties.put(s, row.get(s));
					}
				}
				list.add(properties);
			}
		} catch (Exception e) {
			// An exception while reading rows is only logged, and the rows gathered so far are
			// returned, so a failure can look like a short result.
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}

		return list;
	}

	/**
	 * account status from the userAccountControl flags
	 */
	public static String getAccountStatus(final int val) {
		StringBuilder str = new StringBuilder();
		// Only bit 0x2 is tested: 514 (0x202) gives Disabled, and 512 gives Enabled.
		if ((val & 0x2) == 2) {
			str.append("Disabled");
		} else {
			str.append("Enabled");
		}
		return str.toString();
	}

	/**
	 * returns whether the delegation trust flag is set
	 */

	public static String delegationTrust(final int val) {

		StringBuilder str = new StringBuilder();
		// 524288 is bit 0x80000; e.g. 0x80200 gives Yes and 0x200 gives No.
		if ((val & 524288) == 524288) {
			str.append("Yes");
		} else {
			str.append("No");
		}

		return str.toString();

	}

	/**
	 * get container dn from dn like dn= cn=user1,ou=test,ou=test1,dc=example,dc=com
	 * container = ou=test,ou=test1,dc=example,dc=com
	 */
	public static String getContainerDNFromDN(String distinguishedName) {
		StringBuilder containerDN = new StringBuilder();
		try {
			if (distinguishedName != null) {
				javax.naming.ldap.LdapName name = new javax.naming.ldap.LdapName(distinguishedName);
				List rdns = name.getRdns();
				// getRdns runs right to left, so the loop skips the last index, the object's own
				// RDN, and puts each later RDN in front to rebuild left-to-right order. For
				// cn=user1,ou=test,dc=example,dc=com this yields dc=com, then dc=example,dc=com,
				// then ou=test,dc=example,dc=com. A null, single-RDN or unparsable DN gives an
				// empty string, and the parse error is only logged.
				for (int index = 0; index < rdns.size() - 1; index++) {
					javax.naming.ldap.Rdn rdn = (javax.naming.ldap.Rdn) rdns.get(index);
					if (index == 0) {
						containerDN = new StringBuilder(rdn.toString());
					} else {
						containerDN.insert(0, rdn.toString() + ",");
					}
				}

			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}

		return containerDN.toString();
	}

	/**
	 * gets name from dn like dn= cn=user1,ou=test,ou=test1,dc=example,dc=com name =
	 * user1
	 */
	public static String getNameFromDN(String distinguishedName) {
		if (distinguishedName == null) {
			LOGGER.log(Level.SEVERE, "given dn is null");
			throw new NullPointerException();
		}
		String returnValue = "";
		try {
			LdapName dn = new LdapName(distinguishedName);
			List rdns = dn.getRdns();
			// The last entry of getRdns is the leftmost RDN, so its value is the object's own
			// name. An unparsable or empty DN fails inside the try, is logged, and yields an empty
			// string.
			returnValue = (String) ((Rdn) rdns.get(rdns.size() - 1)).getValue();
		} catch (Exception ie) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", ie);
		}
		return returnValue;
	}

	/**
	 * gets the no of days from givne filetime
	 */
	public static long getNoOfDays(Long longObj) {
		if (longObj == null) {
			LOGGER.log(Level.SEVERE, "given time is null");
			throw new NullPointerException();
		}
		// After conversion the value is read as epoch milliseconds; both dates are then cut to
		// local midnight with the Calendar fields 1, 2 and 5 (year, month and day of month).
		longObj = getSystemTimeFromFileTimeForPwdLastSet(longObj);
		Calendar currDate = Calendar.getInstance();
		currDate.setTimeInMillis(System.currentTimeMillis());
		Calendar laterDate = new GregorianCalendar();
		laterDate.set(currDate.get(1), currDate.get(2), currDate.get(5), 0, 0, 0);

		Calendar setDate = Calendar.getInstance();
		setDate.setTimeInMillis(longObj.longValue());
		Calendar earlierDate = new GregorianCalendar();
		earlierDate.set(setDate.get(1), setDate.get(2), setDate.get(5), 0, 0, 0);
		long duration = laterDate.getTimeInMillis() - earlierDate.getTimeInMillis();
		// set does not clear milliseconds, and two midnights may be 23 or 25 hours apart across a
		// daylight-saving change, so one hour is added before the integer division. E.g. a 23-hour
		// span gives (82800000 + 3600000) / 86400000 = 1 day, and a 25-hour span also gives 1.
		long nDays = (duration + 3600000L) / 86400000L;
		return nDays;
	}

	/**
	 * INFO : Get System time from given fileTime for passwordLastSet Attribute
	 * 
	 * @return systemTime
	 * 
	 */
	public static Long getSystemTimeFromFileTimeForPwdLastSet(Long fileTime) {
		// getNoOfDays treats this result as epoch milliseconds.
		return TimeUtil.getSystemTime(fileTime);
	}

	/**
	 * INFO : get container flow from given distinguished name
	 */
	public static String getContainerFlowFromDN(String distinguishedName) throws Exception {
		StringBuilder container = new StringBuilder();
		String containerDN = "";
		Hashtable<String, String> defaultNamingContextVsDomainName = DomainCache.getDefaultNamingContextVsDomainName();
		boolean isConfiguredDomain = false;
		try {
			javax.naming.ldap.LdapName name = new javax.naming.ldap.LdapName(distinguishedName);
			List rdns = name.getRdns();
			// Builds a slash path of RDN values from the right, skipping the object's own RDN,
			// while containerDN grows into the matching suffix DN. Whenever that suffix is a key
			// of the naming-context map, the path restarts from the domain's DNS name. For
			// cn=u,ou=Sales,dc=example,dc=com, with dc=example,dc=com mapped to a domain whose DNS
			// name is example.com, the path goes com, com/example, example.com, then
			// example.com/Sales. The rightmost RDN alone is never looked up.
			for (int index = 0; index < rdns.size() - 1; index++) {
				javax.naming.ldap.Rdn rdn = (javax.naming.ldap.Rdn) rdns.get(index);
				if (index == 0) {
					container = new StringBuilder((String) rdn.getValue());
					containerDN = rdn.toString();
				} else {
					container.append("/").append((String) rdn.getValue());
					containerDN = rdn + "," + containerDN;
					if (defaultNamingContextVsDomainName.get(containerDN) != null) {
						isConfiguredDomain = true;
						container = new StringBuilder(
								getDomainDNSName(defaultNamingContextVsDomainName.get(containerDN)));
					}
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		// Unless some suffix matched the map, which also covers a null or unparsable DN, the
		// result is an empty string.
		if (!isConfiguredDomain) {
			return "";
		}
		return container.toString();
	}

	/**
	 * returns the domain name as dnsname with domain name is given
	 */

	public static String getDomainDNSName(final String domainName) {
		if (domainName == null) {
			throw new NullPointerException("domain anem is null");
		}
		String domainDNSName = null;
		try {
			// A failure while reading the cache is logged and gives null.
			domainDNSName = DomainCache.getDomainNameVsDomainDNSName().get(domainName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured with e : ", e);
		}
		return domainDNSName;
	}
}
