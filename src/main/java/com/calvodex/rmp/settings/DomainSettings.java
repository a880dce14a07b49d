package com.calvodex.rmp.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Domain settings of the backup product: which domains are added (RMPDomainConfiguration), whether
 * each is enabled (ADMIN_STATUS of ADSDomainConfiguration; 0 means disabled, a domain added while
 * integrated is disabled until it is enabled there) and whether a domain's credentials still bind.
 */
public class DomainSettings
{
	public static final int DOMAIN_DISABLED = 0;
	public static final int DOMAIN_ENABLED = 1;

	public static final String SUCCESS = "success";
	public static final String INVALID_CREDENTIALS = "rmp.domain.invalid_credentials";
	public static final String SERVER_NOT_OPERATIONAL = "rmp.domain.server_not_operational";
	public static final String DOMAIN_NOT_FOUND = "rmp.domain.domain_not_found";

	/**
	 * Returns 0 when the domain is unknown or disabled, 1 when it is enabled. A domain whose
	 * ADMIN_STATUS was never written counts as enabled.
	 */
	public static int getDomainStatus(Long domainId)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", criteria);
			// A domain with no ADSDomainConfiguration row counts as disabled.
			if (dobj.isEmpty()) {
				return DOMAIN_DISABLED;
			}
			return statusOf(dobj.getFirstRow("ADSDomainConfiguration"));
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to read the status of domain " + domainId, e);
			return DOMAIN_DISABLED;
		}
	}

	private static int statusOf(Row domainRow)
	{
		Object status = domainRow.get("ADMIN_STATUS");
		if (status == null) {
			return DOMAIN_ENABLED;
		}
		// Any value other than 0 counts as enabled, for example 2 gives 1.
		return ((Number) status).intValue() == DOMAIN_DISABLED ? DOMAIN_DISABLED : DOMAIN_ENABLED;
	}

	/**
	 * Counts the domains added to the backup product that are enabled.
	 */
	public static int getEnabledDomainsCount()
	{
		int count = 0;
		try {
			DataObject rmpDomains = CommonUtil.getPersistence().get("RMPDomainConfiguration", (Criteria) null);
			Iterator<?> rows = rmpDomains.getRows("RMPDomainConfiguration");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// One status read per added domain. A domain missing from ADSDomainConfiguration
				// is not counted.
				if (getDomainStatus((Long) row.get("DOMAIN_ID")) != DOMAIN_DISABLED) {
					count++;
				}
			}
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to count the enabled domains", e);
		}
		return count;
	}

	/**
	 * True once at least one domain has been added to the backup product.
	 */
	public static boolean isDomainDiscovered()
	{
		try {
			return !CommonUtil.getPersistence().get("RMPDomainConfiguration", (Criteria) null).isEmpty();
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to read the added domains", e);
			return false;
		}
	}

	/**
	 * The domain as the client sync store keeps it: DOMAIN_ID (numeric, the sync key) at index 0,
	 * then the name, whether backup is configured, the time zone offset and the status.
	 */
	public static JSONArray getDomainDetailsFromProperties(Properties domainDetails)
	{
		JSONArray data = new JSONArray();
		// DOMAIN_ID is required. A missing or non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		Long domainId = Long.valueOf(domainDetails.getProperty("DOMAIN_ID"));
		data.put(domainId);
		data.put(domainDetails.getProperty("DOMAIN_NAME", ""));
		// Only "true", in any case, gives true. A missing or other value gives false.
		data.put(Boolean.parseBoolean(domainDetails.getProperty("IS_BACKUP_CONFIGURED", "false")));
		data.put(domainDetails.getProperty("TIME_ZONE_OFFSET", ""));
		data.put(getDomainStatus(domainId));
		return data;
	}

	/**
	 * All domains added to the backup product, one array each as built by
	 * getDomainDetailsFromProperties.
	 */
	public static JSONArray get(HttpServletRequest request) throws Exception
	{
		JSONArray domains = new JSONArray();
		DataObject rmpDomains = CommonUtil.getPersistence().get("RMPDomainConfiguration", (Criteria) null);
		Iterator<?> rows = rmpDomains.getRows("RMPDomainConfiguration");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Properties domainDetails = RMPDomainHandler.getDomainDetailsById((Long) row.get("DOMAIN_ID"));
			// Domains without stored details are skipped, so the array can be shorter than the
			// table.
			if (domainDetails != null) {
				domains.put(getDomainDetailsFromProperties(domainDetails));
			}
		}
		return domains;
	}

	/**
	 * Removes the domain from the backup product's domain table. Names are stored lowercased.
	 */
	public static void deleteDomain(String domainName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName.toLowerCase(), 0);
		// Every row whose name matches is deleted.
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Checks the credentials typed in by the user: obj holds domainId, admin and password. Returns
	 * "success" or the key of the error.
	 */
	public static String checkForCredentialError(JSONObject obj)
	{
		try {
			long domainId = obj.getLong("domainId");
			String domainName = ADSDomainHandler.getDomainName(domainId);
			return bind(domainId, domainName, obj.getString("admin"), obj.getString("password"), false, true);
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to check the given credentials", e);
			// Any failure, a missing key included, is reported as DOMAIN_NOT_FOUND, not as invalid
			// credentials.
			return DOMAIN_NOT_FOUND;
		}
	}

	/**
	 * Checks the credentials stored for the domain. useSSL binds over LDAPS; tryAllDCs goes on to
	 * the next domain controller while one cannot be reached.
	 */
	public static String checkForCredentialError(long domainId, boolean useSSL, boolean tryAllDCs)
	{
		try {
			Map<String, String> credentials = ADSDomainHandler.getDomainCredential(domainId);
			String domainName = ADSDomainHandler.getDomainName(domainId);
			return bind(domainId, domainName, credentials.get("USERNAME"), credentials.get("PASSWORD"), useSSL, tryAllDCs);
		}
		catch (Exception e) {
			LogWriter.general.log(Level.WARNING, "Unable to check the stored credentials of domain " + domainId, e);
			return DOMAIN_NOT_FOUND;
		}
	}

	private static String bind(long domainId, String domainName, String user, String password, boolean useSSL, boolean tryAllDCs)
	{
		if (domainName == null) {
			return DOMAIN_NOT_FOUND;
		}
		List<String> dcList = ADSDomainHandler.getDomainConfigurationList(domainId);
		if (dcList == null || dcList.isEmpty()) {
			return SERVER_NOT_OPERATIONAL;
		}
		// An account name with an empty password would bind unauthenticated and succeed. Stored
		// credentials of a domain that needs no authentication have neither, and bind anonymously.
		if ((password == null || password.isEmpty()) && user != null && !user.isEmpty()) {
			return INVALID_CREDENTIALS;
		}
		String principal = (user != null && !user.contains("@") && !user.contains("\\") && !user.contains("=")) ? user + "@" + domainName : user;
		String result = SERVER_NOT_OPERATIONAL;
		for (String dc : dcList) {
			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			// LDAPS uses port 636 and plain LDAP uses port 389.
			env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + dc + (useSSL ? ":636" : ":389"));
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			// Null user or password becomes an empty string, because Hashtable rejects null
			// values.
			env.put(Context.SECURITY_PRINCIPAL, principal == null ? "" : principal);
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
			// The connect timeout is 10 s per controller, so n unreachable controllers can take up
			// to n × 10 s.
			env.put("com.sun.jndi.ldap.connect.timeout", "10000");
			try {
				// The context is opened only to test the bind and is closed at once.
				new InitialDirContext(env).close();
				return SUCCESS;
			}
			catch (AuthenticationException e) {
				// An authentication failure ends the loop immediately. Only connection failures
				// move on to the next controller.
				return INVALID_CREDENTIALS;
			}
			catch (NamingException e) {
				LogWriter.general.log(Level.INFO, "Domain controller " + dc + " of " + domainName + " not reachable: " + e.getMessage());
				result = SERVER_NOT_OPERATIONAL;
				// With tryAllDCs false, only the first controller is tried.
				if (!tryAllDCs) {
					break;
				}
			}
		}
		// Reached only when no controller could be reached.
		return result;
	}
}
