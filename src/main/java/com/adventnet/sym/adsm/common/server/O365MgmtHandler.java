package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 (Azure AD) accounts configured in the product: the account rows
 * (ADSMWAADDomainConfiguration, one per tenant and app) and their cloud domains, licenses and
 * linked AD domains; look-ups between the tenant, its account id and the id of the M365
 * module; OU restrictions for the reports on the synced objects; display names of licenses,
 * service plans and cloud objects.
 */
public class O365MgmtHandler implements FcLayoutConstants {

	/**
	 * Shares the product-wide logger name.
	 */
	private static final Logger LOGGER = Logger.getLogger("ADMangLogger");

	/** Column of the AD group table that holds the source anchor of a synced group. */
	public static final String GROUP_SOURCE_ANCHOR_AD_JOIN_COLUMN = "OBJECT_GUID";

	private static final String CONFIG_TABLE = "ADSMWAADDomainConfiguration";
	private static final String LINK_TABLE = "ADSMWAADADDomainLinkDetails";
	private static final String DOMAIN_TABLE = "ADSMWAADDomainDetails";
	private static final String SKU_TABLE = "ADSMWAADAccountSKUDetails";
	private static final String SERVICE_PLAN_TABLE = "ADSMWAADServicePlanDetails";
	/**
	 * A delegation row with this value instead of a tenant grants the technician every M365
	 * account.
	 */
	private static final String ALL_ACCOUNTS = "All Accounts";
	/**
	 * Returned for every report id.
	 */
	private static final String HELP_LINK = "/help/misc/troubleshooting_tips.html#Office_365_Management";

	/** Product names of the common license SKUs; any other SKU is shown by its part number. */
	private static final Map<String, String> SKU_DISPLAY_NAMES = new HashMap<String, String>();
	/** Names of the common service plans; any other plan is shown by its own name. */
	private static final Map<String, String> SERVICE_PLAN_DISPLAY_NAMES = new HashMap<String, String>();

	static {
		// Keys must stay upper case, because lookups upper-case the part number.
		SKU_DISPLAY_NAMES.put("ENTERPRISEPACK", "Office 365 E3");
		SKU_DISPLAY_NAMES.put("ENTERPRISEPREMIUM", "Office 365 E5");
		SKU_DISPLAY_NAMES.put("STANDARDPACK", "Office 365 E1");
		SKU_DISPLAY_NAMES.put("DESKLESSPACK", "Office 365 F3");
		SKU_DISPLAY_NAMES.put("SPE_E3", "Microsoft 365 E3");
		SKU_DISPLAY_NAMES.put("SPE_E5", "Microsoft 365 E5");
		SKU_DISPLAY_NAMES.put("SPE_F1", "Microsoft 365 F3");
		SKU_DISPLAY_NAMES.put("O365_BUSINESS_ESSENTIALS", "Microsoft 365 Business Basic");
		SKU_DISPLAY_NAMES.put("O365_BUSINESS_PREMIUM", "Microsoft 365 Business Standard");
		SKU_DISPLAY_NAMES.put("SPB", "Microsoft 365 Business Premium");
		SKU_DISPLAY_NAMES.put("EXCHANGESTANDARD", "Exchange Online (Plan 1)");
		SKU_DISPLAY_NAMES.put("EXCHANGEENTERPRISE", "Exchange Online (Plan 2)");
		SKU_DISPLAY_NAMES.put("POWER_BI_STANDARD", "Power BI (free)");
		SKU_DISPLAY_NAMES.put("POWER_BI_PRO", "Power BI Pro");
		SKU_DISPLAY_NAMES.put("FLOW_FREE", "Power Automate Free");
		SKU_DISPLAY_NAMES.put("EMS", "Enterprise Mobility + Security E3");
		SKU_DISPLAY_NAMES.put("EMSPREMIUM", "Enterprise Mobility + Security E5");
		SKU_DISPLAY_NAMES.put("AAD_PREMIUM", "Microsoft Entra ID P1");
		SKU_DISPLAY_NAMES.put("AAD_PREMIUM_P2", "Microsoft Entra ID P2");
		SKU_DISPLAY_NAMES.put("TEAMS_EXPLORATORY", "Microsoft Teams Exploratory");

		// Keys must stay upper case; lookups trim and upper-case the plan name.
		SERVICE_PLAN_DISPLAY_NAMES.put("EXCHANGE_S_STANDARD", "Exchange Online (Plan 1)");
		SERVICE_PLAN_DISPLAY_NAMES.put("EXCHANGE_S_ENTERPRISE", "Exchange Online (Plan 2)");
		SERVICE_PLAN_DISPLAY_NAMES.put("SHAREPOINTSTANDARD", "SharePoint (Plan 1)");
		SERVICE_PLAN_DISPLAY_NAMES.put("SHAREPOINTENTERPRISE", "SharePoint (Plan 2)");
		SERVICE_PLAN_DISPLAY_NAMES.put("SHAREPOINTWAC", "Office for the Web");
		SERVICE_PLAN_DISPLAY_NAMES.put("OFFICESUBSCRIPTION", "Microsoft 365 Apps for enterprise");
		SERVICE_PLAN_DISPLAY_NAMES.put("MCOSTANDARD", "Skype for Business Online (Plan 2)");
		SERVICE_PLAN_DISPLAY_NAMES.put("TEAMS1", "Microsoft Teams");
		SERVICE_PLAN_DISPLAY_NAMES.put("YAMMER_ENTERPRISE", "Yammer Enterprise");
		SERVICE_PLAN_DISPLAY_NAMES.put("RMS_S_ENTERPRISE", "Azure Rights Management");
		SERVICE_PLAN_DISPLAY_NAMES.put("FLOW_O365_P2", "Power Automate for Office 365");
		SERVICE_PLAN_DISPLAY_NAMES.put("POWERAPPS_O365_P2", "Power Apps for Office 365");
		SERVICE_PLAN_DISPLAY_NAMES.put("FORMS_PLAN_E3", "Microsoft Forms (Plan E3)");
		SERVICE_PLAN_DISPLAY_NAMES.put("SWAY", "Sway");
		SERVICE_PLAN_DISPLAY_NAMES.put("PROJECTWORKMANAGEMENT", "Microsoft Planner");
		SERVICE_PLAN_DISPLAY_NAMES.put("INTUNE_A", "Microsoft Intune");
		SERVICE_PLAN_DISPLAY_NAMES.put("AAD_PREMIUM", "Microsoft Entra ID P1");
		SERVICE_PLAN_DISPLAY_NAMES.put("BI_AZURE_P2", "Power BI Pro");
	}

	// ------------------------------------------------------------------ account look-ups

	private static DataObject getConfigurations(Criteria criteria) throws Exception {
		// Sorted ascending by WAAD_DOMAIN_ID, so when several accounts match, the "first" is the
		// lowest id.
		SelectQuery query = new SelectQueryImpl(Table.getTable(CONFIG_TABLE));
		query.addSelectColumn(Column.getColumn(CONFIG_TABLE, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), true));
		return CommonUtil.getPersistence().get(query);
	}

	private static Row getConfiguration(Criteria criteria) {
		try {
			DataObject dataObj = getConfigurations(criteria);
			// Null both when no row matches and when the read fails (logged), and callers cannot
			// tell the two apart.
			if (!dataObj.isEmpty()) {
				return dataObj.getFirstRow(CONFIG_TABLE);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the M365 account configuration", e);
		}
		return null;
	}

	/**
	 * Id of the account of a tenant: its Microsoft 365 tenant name, or the account name of an
	 * account of another app (Google). -1 when no account has that name.
	 */
	public static Long getWaadDomainId(String tenant) {
		// O365_TENANT is matched first, then WAAD_TENANT_ID; the lowest account id wins among
		// several matches.
		if (tenant == null) {
			return -1L;
		}
		Criteria criteria = new Criteria(Column.getColumn(CONFIG_TABLE, "O365_TENANT"), tenant, QueryConstants.EQUAL, false);
		Row row = getConfiguration(criteria);
		if (row == null) {
			row = getConfiguration(new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_TENANT_ID"), tenant, QueryConstants.EQUAL, false));
		}
		// -1 rather than null; callers compare with -1.
		return row == null ? -1L : (Long) row.get("WAAD_DOMAIN_ID");
	}

	/** Tenant name of an M365 account; "" when there is no such account. */
	public static String getWaadTenantId(Long waadDomainId) {
		return getWaadTenantId(waadDomainId, OFFICE_365_APPID);
	}

	/** Account name of an account of the given app: the tenant for M365, the account name stored for the others. */
	public static String getWaadTenantId(Long waadDomainId, int iamAppId) {
		if (waadDomainId == null) {
			return "";
		}
		Row row = getConfiguration(new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
		if (row == null) {
			return "";
		}
		// M365 prefers O365_TENANT and falls back to WAAD_TENANT_ID; other apps do the reverse.
		Object tenant = iamAppId == OFFICE_365_APPID.intValue() ? row.get("O365_TENANT") : row.get("WAAD_TENANT_ID");
		if (tenant == null) {
			tenant = iamAppId == OFFICE_365_APPID.intValue() ? row.get("WAAD_TENANT_ID") : row.get("O365_TENANT");
		}
		return tenant == null ? "" : tenant.toString();
	}

	/** Id of the account in the M365 module for an account; -1 when it has none. */
	public static Long getOMPAccountIDFromWaadValue(Long waadDomainId) {
		// Accepts -1 as well, so the result of getWaadDomainId can be passed straight in.
		if (waadDomainId == null || waadDomainId.longValue() == -1L) {
			return -1L;
		}
		Row row = getConfiguration(new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
		if (row == null || row.get("O365_ACCOUNT_ID") == null) {
			return -1L;
		}
		// Read as Number, so any stored numeric type works.
		return ((Number) row.get("O365_ACCOUNT_ID")).longValue();
	}

	/** Account of an id of the M365 module; null when no account has it. */
	public static Long getWaadAccountIDFromOMPValue(Long o365AccountId) {
		if (o365AccountId == null) {
			return null;
		}
		Row row = getConfiguration(new Criteria(Column.getColumn(CONFIG_TABLE, "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
		return row == null ? null : (Long) row.get("WAAD_DOMAIN_ID");
	}

	/**
	 * The accounts that match the criteria (on the configuration or the link table), each with
	 * WAAD_DOMAIN_ID, O365_TENANT, WAAD_TENANT_ID, WAAD_TENANT_PASSWD, IAMAPP_ID,
	 * O365_ACCOUNT_ID and LINKED_DOMAINS (the names of the linked AD domains).
	 */
	public static ArrayList<Properties> getO365Credentials(Criteria criteria) {
		ArrayList<Properties> credentials = new ArrayList<Properties>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(CONFIG_TABLE));
			query.addJoin(new Join(CONFIG_TABLE, LINK_TABLE, new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 1));
			query.addSelectColumn(Column.getColumn(CONFIG_TABLE, "*"));
			query.addSelectColumn(Column.getColumn(LINK_TABLE, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), true));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// One Properties per account row. Its link rows are picked from the same result by
			// WAAD_DOMAIN_ID.
			Iterator it = dataObj.getRows(CONFIG_TABLE);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Properties credential = new Properties();
				// Null columns are left out, because Properties, a Hashtable, rejects null values.
				for (String column : new String[] {"WAAD_DOMAIN_ID", "O365_TENANT", "WAAD_TENANT_ID", "WAAD_TENANT_PASSWD", "IAMAPP_ID", "O365_ACCOUNT_ID", "IS_DIR_SYNC_ENABLED"}) {
					Object value = row.get(column);
					if (value != null) {
						credential.put(column, value);
					}
				}
				ArrayList<String> linkedDomains = new ArrayList<String>();
				if (dataObj.containsTable(LINK_TABLE)) {
					Iterator links = dataObj.getRows(LINK_TABLE, new Criteria(Column.getColumn(LINK_TABLE, "WAAD_DOMAIN_ID"), row.get("WAAD_DOMAIN_ID"), QueryConstants.EQUAL));
					while (links.hasNext()) {
						linkedDomains.add((String) ((Row) links.next()).get("AD_DOMAIN_NAME"));
					}
				}
				// Always present, and an empty list when the account has no linked AD domain.
				credential.put("LINKED_DOMAINS", linkedDomains);
				credentials.add(credential);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the M365 accounts", e);
		}
		return credentials;
	}

	/** Every configured M365 account. */
	public static ArrayList<Properties> getAllCredentials() {
		// The IAMAPP_ID filter leaves out accounts of other apps.
		return getO365Credentials(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), OFFICE_365_APPID, QueryConstants.EQUAL));
	}

	/** Tenant names of the configured M365 accounts. */
	public static ArrayList getConfiguredWaadAccounts() {
		ArrayList tenants = new ArrayList();
		for (Properties credential : getAllCredentials()) {
			if (credential.get("O365_TENANT") != null) {
				tenants.add(credential.get("O365_TENANT"));
			}
		}
		return tenants;
	}

	private static Properties toConfigData(Properties credential) {
		Properties configData = new Properties();
		configData.putAll(credential);
		// All credential columns are copied too. "username" falls back to WAAD_TENANT_ID, and
		// "password" is set only when one is stored.
		String tenant = (String) (credential.get("O365_TENANT") != null ? credential.get("O365_TENANT") : credential.get("WAAD_TENANT_ID"));
		if (tenant != null) {
			configData.put("username", tenant);
		}
		if (credential.get("WAAD_TENANT_PASSWD") != null) {
			configData.put("password", credential.get("WAAD_TENANT_PASSWD"));
		}
		return configData;
	}

	/**
	 * The M365 account linked to an AD domain, with "username" (the tenant) and "password" for
	 * the connection; null when none is linked or the login may not use it.
	 */
	public static Properties getO365ConfigData(String domainName, Long loginId) {
		Criteria criteria = new Criteria(Column.getColumn(LINK_TABLE, "AD_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), OFFICE_365_APPID, QueryConstants.EQUAL));
		ArrayList<Properties> credentials = getO365Credentials(criteria);
		// The first account in WAAD_DOMAIN_ID order that the login may use; accounts it may not
		// use are skipped, not reported.
		for (Properties credential : credentials) {
			if (checkM365TenantAuthorized((String) credential.get("O365_TENANT"), loginId)) {
				return toConfigData(credential);
			}
		}
		return null;
	}

	/** As getO365ConfigData, for the M365 account of a tenant name. */
	public static Properties getO365ConfigDataWithTenantId(String tenant, Long loginId) {
		Criteria criteria = new Criteria(Column.getColumn(CONFIG_TABLE, "O365_TENANT"), tenant, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), OFFICE_365_APPID, QueryConstants.EQUAL));
		ArrayList<Properties> credentials = getO365Credentials(criteria);
		// Authorization is checked on the tenant as passed in, not on the stored spelling.
		if (credentials.isEmpty() || !checkM365TenantAuthorized(tenant, loginId)) {
			return null;
		}
		return toConfigData(credentials.get(0));
	}

	/**
	 * An account of the given app with "configuredDomains" (its cloud domains) and
	 * "authorizedDomains" (those the login may manage: all of them, or the ones delegated to it).
	 */
	public static Properties getO365ConfigDataWithWaadDomainId(Long waadDomainId, Long loginId, Integer iamAppId) {
		Criteria criteria = new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), iamAppId, QueryConstants.EQUAL));
		ArrayList<Properties> credentials = getO365Credentials(criteria);
		if (credentials.isEmpty()) {
			return null;
		}
		Properties configData = toConfigData(credentials.get(0));
		ArrayList<String> configuredDomains = getCloudDomains(waadDomainId);
		configData.put("configuredDomains", configuredDomains);
		String tenant = getWaadTenantId(waadDomainId, iamAppId);
		// All or nothing: a login allowed on the tenant gets a copy of every cloud domain, any
		// other login an empty list. Separate lists, so changing one leaves the other.
		configData.put("authorizedDomains", isAllAccountsOrTenantDelegated(tenant, loginId) ? new ArrayList<String>(configuredDomains) : new ArrayList<String>());
		return configData;
	}

	private static ArrayList<String> getCloudDomains(Long waadDomainId) {
		ArrayList<String> domains = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn(DOMAIN_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL);
			// Empty when the read fails; the failure is only logged.
			DataObject dataObj = CommonUtil.getPersistence().get(DOMAIN_TABLE, criteria);
			Iterator it = dataObj.getRows(DOMAIN_TABLE);
			while (it.hasNext()) {
				domains.add((String) ((Row) it.next()).get("WAAD_DOMAIN_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the cloud domains of account " + waadDomainId, e);
		}
		return domains;
	}

	/** The cache entry of an account: O365_TENANT, WAAD_DOMAIN_ID, O365_ACCOUNT_ID, IS_DIR_SYNC_ENABLED, LINKED_AD_DOMAINS, WAAD_DOMAINS. */
	private static Properties getDetailsForCache(Criteria criteria, int iamAppId) {
		Properties details = new Properties();
		// The criteria may name LINK_TABLE columns, since getO365Credentials joins that table.
		criteria = criteria.and(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), iamAppId, QueryConstants.EQUAL));
		ArrayList<Properties> credentials = getO365Credentials(criteria);
		if (!credentials.isEmpty()) {
			Properties credential = credentials.get(0);
			// Only the first matching account. Empty Properties when none matches; callers test
			// for keys, not null.
			details.putAll(credential);
			details.put("LINKED_AD_DOMAINS", credential.get("LINKED_DOMAINS"));
			details.put("WAAD_DOMAINS", getCloudDomains((Long) credential.get("WAAD_DOMAIN_ID")));
		}
		return details;
	}

	public static Properties getO365DetailsforCacheUsingWaadTenantId(String tenant, int iamAppId) {
		// The name is matched in the column that holds it for that app, as getWaadTenantId reads
		// it.
		String column = iamAppId == OFFICE_365_APPID.intValue() ? "O365_TENANT" : "WAAD_TENANT_ID";
		return getDetailsForCache(new Criteria(Column.getColumn(CONFIG_TABLE, column), tenant, QueryConstants.EQUAL, false), iamAppId);
	}

	public static Properties getO365DetailsforCacheUsingWaadDomainId(Long waadDomainId, int iamAppId) {
		return getDetailsForCache(new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL), iamAppId);
	}

	public static Properties getO365DetailsforCacheUsingADDomainName(String adDomainName, int iamAppId) {
		return getDetailsForCache(new Criteria(Column.getColumn(LINK_TABLE, "AD_DOMAIN_NAME"), adDomainName, QueryConstants.EQUAL, false), iamAppId);
	}

	/** True when an M365 account has a service account stored for the AD domain (or tenant). */
	public static boolean checkO365ServiceAccountConfigured(String domainName) {
		// The name is tried as an AD domain, then as a tenant. The admin login is used so that
		// delegation does not hide the account.
		Properties configData = getO365ConfigData(domainName, CommonUtil.ADMIN_LOGIN_ID);
		if (configData == null) {
			configData = getO365ConfigDataWithTenantId(domainName, CommonUtil.ADMIN_LOGIN_ID);
		}
		if (configData == null) {
			return false;
		}
		String password = configData.getProperty("password");
		// "dummy" is what addTenantDetailsInDB stores for accounts taken over from the M365
		// module, so those count as having no service account, as do blank passwords.
		return password != null && password.trim().length() > 0 && !"dummy".equals(password);
	}

	// ------------------------------------------------------------------ delegation

	private static boolean isAllAccountsOrTenantDelegated(String tenant, Long loginId) {
		// A null login is treated like the admin and may manage every tenant.
		if (loginId == null || CommonUtil.ADMIN_LOGIN_ID.equals(loginId)) {
			return true;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			// A row for this tenant or the "All Accounts" row is enough. A read failure denies.
			criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping", "WAAD_TENANT_ID"), new String[] {tenant, ALL_ACCOUNTS}, QueryConstants.IN, false));
			return !CommonUtil.getPersistence().get("ADMPUsersWAADAccountMapping", criteria).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the M365 accounts delegated to login " + loginId, e);
			return false;
		}
	}

	/** True when the login may manage the tenant: the admin always, a technician when it is delegated to him. */
	public static boolean checkM365TenantAuthorized(String tenant, Long loginId) {
		// A null tenant is denied even for the admin.
		if (tenant == null) {
			return false;
		}
		return isAllAccountsOrTenantDelegated(tenant, loginId);
	}

	/** Tenants of the M365 accounts that the login may manage. */
	public static ArrayList<String> getO365WaadTenantIdList(ADMPAuthObject authObject) {
		ArrayList<String> tenants = new ArrayList<String>();
		// Keyed by account name. A null map gives an empty list.
		Hashtable accounts = authObject.getAuthorizedIamAppAccountDetails();
		if (accounts == null) {
			return tenants;
		}
		Enumeration keys = accounts.keys();
		while (keys.hasMoreElements()) {
			String account = (String) keys.nextElement();
			Hashtable details = (Hashtable) accounts.get(account);
			Object iamAppId = details == null ? null : details.get("iamAppId");
			// iamAppId values must be Integer; another type fails the cast.
			if (iamAppId != null && ((Integer) iamAppId).intValue() == OFFICE_365_APPID.intValue()) {
				tenants.add(account);
			}
		}
		return tenants;
	}

	/** Cloud domains of the M365 accounts that the login may manage. */
	public static ArrayList<String> getO365TenantList(ADMPAuthObject authObject) {
		ArrayList<String> domains = new ArrayList<String>();
		for (String tenant : getO365WaadTenantIdList(authObject)) {
			// An unknown tenant maps to -1 and contributes no domains. Domains shared between
			// tenants appear once, in the order first seen.
			for (String domain : getCloudDomains(getWaadDomainId(tenant))) {
				if (!domains.contains(domain)) {
					domains.add(domain);
				}
			}
		}
		return domains;
	}

	// ------------------------------------------------------------------ OU restrictions

	private static ArrayList<String> toList(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		// Accepts DN strings or OU objects with DISTINGUISHED_NAME or "dn"; null and JSON null
		// entries are skipped.
		for (int index = 0; array != null && index < array.length(); index++) {
			Object value = array.get(index);
			if (value instanceof JSONObject) {
				JSONObject ou = (JSONObject) value;
				value = ou.has("DISTINGUISHED_NAME") ? ou.get("DISTINGUISHED_NAME") : ou.opt("dn");
			}
			if (value != null && value != JSONObject.NULL) {
				list.add(value.toString());
			}
		}
		return list;
	}

	/**
	 * Restriction of the objects of an AD table to OUs: the selected OUs (with or without their
	 * children), less the unselected ones (a JSON array of OU DNs), or and-ed with a criteria
	 * given in that place, within the OUs the login may manage.
	 */
	private static Criteria getOUCriteria(JSONArray selectedOUs, Object unSelectedOUs, Criteria authCriteria, boolean excludeChildOU, String adTableName) {
		Criteria criteria = null;
		ArrayList<String> selected = toList(selectedOUs);
		// Without selected OUs, the selection adds no restriction.
		if (!selected.isEmpty()) {
			criteria = OUUtil.getOUCriteria(adTableName, selected, excludeChildOU);
		}
		if (unSelectedOUs instanceof JSONArray) {
			for (String ouDN : toList((JSONArray) unSelectedOUs)) {
				// Drops every object whose DN ends with the OU's DN, so the OU and all below it:
				// excluding "OU=Temp,DC=corp,DC=local" drops "CN=a,OU=Temp,DC=corp,DC=local".
				Criteria exclude = new Criteria(Column.getColumn(adTableName, "DISTINGUISHED_NAME"), ouDN, QueryConstants.ENDS_WITH).negate();
				criteria = criteria == null ? exclude : criteria.and(exclude);
			}
		} else if (unSelectedOUs instanceof Criteria) {
			// A Criteria given in place of the OU array is and-ed as it is.
			criteria = criteria == null ? (Criteria) unSelectedOUs : criteria.and((Criteria) unSelectedOUs);
		}
		if (authCriteria != null) {
			criteria = criteria == null ? authCriteria : criteria.and(authCriteria);
		}
		// Null when nothing restricts, which callers must take as every object.
		return criteria;
	}

	public static Criteria getAuthentictedOUCriteria(JSONArray selectedOUs, Object unSelectedOUs, ArrayList authOUList, boolean excludeChildOU) {
		return getAuthentictedOUCriteria(selectedOUs, unSelectedOUs, authOUList, excludeChildOU, "ADSMUserGeneralDetails");
	}

	public static Criteria getAuthentictedOUCriteria(JSONArray selectedOUs, Object unSelectedOUs, ArrayList authOUList, boolean excludeChildOU, String adTableName) {
		// Delegated OUs include their children. A null or empty list adds no delegation
		// restriction.
		Criteria authCriteria = authOUList != null && !authOUList.isEmpty() ? OUUtil.getOUCriteria(adTableName, authOUList, false) : null;
		return getOUCriteria(selectedOUs, unSelectedOUs, authCriteria, excludeChildOU, adTableName);
	}

	public static Criteria getAuthentictedOUCriteria(JSONArray selectedOUs, Object unSelectedOUs, Map authOUMap, String adTableName) {
		return getAuthentictedOUCriteria(selectedOUs, unSelectedOUs, authOUMap, adTableName, false);
	}

	public static Criteria getAuthentictedOUCriteria(JSONArray selectedOUs, Object unSelectedOUs, Map authOUMap, String adTableName, boolean excludeChildOU) {
		// The map is copied before it is handed on.
		Criteria authCriteria = authOUMap != null && !authOUMap.isEmpty() ? OUUtil.getOUCriteriaForExludedOus(adTableName, new HashMap(authOUMap)) : null;
		return getOUCriteria(selectedOUs, unSelectedOUs, authCriteria, excludeChildOU, adTableName);
	}

	/** As getAuthentictedOUCriteria, for the mail enabled objects. */
	public static Criteria getAuthentictedOUCriteriaMailObject(JSONArray selectedOUs, Object unSelectedOUs, ArrayList authOUList, boolean excludeChildOU) {
		return getAuthentictedOUCriteria(selectedOUs, unSelectedOUs, authOUList, excludeChildOU, "ADSMMailBoxObjects");
	}

	/** The users within the given OUs and their children. */
	public static Criteria getAllOUSelectedCriteria(ArrayList authOUList) {
		return OUUtil.getOUCriteria("ADSMUserGeneralDetails", authOUList, false);
	}

	/** Join of the users to their Exchange Online mailboxes of the given recipient types. */
	public static Criteria getExchOnlineJoinCrit(String[] recipientTypeDetails, Criteria criteria) {
		Criteria joinCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365MailBoxes", "OBJECT_ID"), QueryConstants.EQUAL);
		// With no types given, every mailbox type joins.
		if (recipientTypeDetails != null && recipientTypeDetails.length > 0) {
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), recipientTypeDetails, QueryConstants.IN, false));
		}
		// The caller's criteria, if any, is and-ed onto the join.
		return criteria == null ? joinCriteria : joinCriteria.and(criteria);
	}

	// ------------------------------------------------------------------ display values

	/** Display name of a license SKU part number (as the account lists it, without the tenant prefix). */
	public static String getDispNameForWAADAccountSKU(String accountSkuId) {
		if (accountSkuId == null) {
			return "";
		}
		// Drops everything up to the first colon: "tenant:ENTERPRISEPACK" becomes "ENTERPRISEPACK"
		// and then "Office 365 E3". An unknown SKU keeps its original case.
		String sku = accountSkuId.contains(":") ? accountSkuId.substring(accountSkuId.indexOf(':') + 1) : accountSkuId;
		String displayName = SKU_DISPLAY_NAMES.get(sku.toUpperCase());
		return displayName == null ? sku : displayName;
	}

	/** Display name of a service plan. */
	public static String getDisplayNameForWAADServicePlan(String servicePlan) {
		if (servicePlan == null) {
			return "";
		}
		// An unknown plan is returned trimmed but in its original case.
		String displayName = SERVICE_PLAN_DISPLAY_NAMES.get(servicePlan.trim().toUpperCase());
		return displayName == null ? servicePlan.trim() : displayName;
	}

	/** Replaces the license ("LICENSES") or service plan ("SERVICES") names of the list by their localized display names. */
	public static void getUserFriendlyValues(List values, String columnName, ResourceBundle rb) {
		if (values == null || columnName == null) {
			return;
		}
		for (int index = 0; index < values.size(); index++) {
			Object value = values.get(index);
			if (value == null) {
				continue;
			}
			String displayName;
			// LICENSE is tested first, so a column name holding both LICENSE and SERVICE is
			// treated as a license. Any other column leaves the list untouched.
			if (columnName.toUpperCase().contains("LICENSE") || columnName.equalsIgnoreCase("ACCOUNT_SKU_ID")) {
				displayName = getDispNameForWAADAccountSKU(value.toString());
			} else if (columnName.toUpperCase().contains("SERVICE")) {
				displayName = getDisplayNameForWAADServicePlan(value.toString());
			} else {
				continue;
			}
			// Changes the list in place, so it must support set.
			values.set(index, localize(rb, displayName));
		}
	}

	private static String localize(ResourceBundle rb, String key) {
		try {
			// The display name serves as the bundle key; a missing key or a null bundle returns it
			// unchanged.
			return rb == null ? key : rb.getString(key);
		} catch (Exception e) {
			return key;
		}
	}

	/** "n of m available" for a license of a tenant, from the stored license counts. */
	public static String getLicenseAvailabilityText(String accountSkuId, ResourceBundle rb, String tenant) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(SKU_TABLE));
			query.addJoin(new Join(SKU_TABLE, CONFIG_TABLE, new String[] {"WAAD_DOMAIN_ID"}, new String[] {"WAAD_DOMAIN_ID"}, 2));
			query.addSelectColumn(Column.getColumn(SKU_TABLE, "*"));
			Criteria criteria = new Criteria(Column.getColumn(CONFIG_TABLE, "O365_TENANT"), tenant, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn(SKU_TABLE, "ACCOUNT_SKU_ID"), accountSkuId, QueryConstants.EQUAL, false));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow(SKU_TABLE);
				// Missing counts read as 0. Free units never go below 0: 25 active and 27 consumed
				// give "0 of 25 available". "-" when there is no row or the read fails.
				long active = row.get("ACTIVE_UNITS") == null ? 0L : ((Number) row.get("ACTIVE_UNITS")).longValue();
				long consumed = row.get("CONSUMED_UNITS") == null ? 0L : ((Number) row.get("CONSUMED_UNITS")).longValue();
				return Math.max(active - consumed, 0L) + " of " + active + " available";
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the license counts of " + accountSkuId, e);
		}
		return "-";
	}

	/**
	 * Tables are tried in order and the first non-null value wins. A read failure is logged at
	 * FINE and the next table is tried.
	 */
	private static Object getO365ObjectValue(String objectId, String column, String... tables) {
		for (String table : tables) {
			try {
				Criteria criteria = new Criteria(Column.getColumn(table, "OBJECT_ID"), objectId, QueryConstants.EQUAL, false);
				DataObject dataObj = CommonUtil.getPersistence().get(table, criteria);
				if (!dataObj.isEmpty() && dataObj.getFirstRow(table).get(column) != null) {
					return dataObj.getFirstRow(table).get(column);
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Cannot read " + column + " of " + objectId + " from " + table, e);
			}
		}
		return null;
	}

	/** Display name of a cloud user, group or contact for the audit reports; the id itself when it is not known. */
	public static String getDisplayNameForAudit(String objectId) {
		if (objectId == null) {
			return "";
		}
		// The lookup uses the trimmed id, but an unknown id is returned untrimmed.
		Object displayName = getO365ObjectValue(objectId.trim(), "DISPLAY_NAME", "O365Users", "O365Groups", "O365Contacts");
		return displayName == null ? objectId : displayName.toString();
	}

	public static ArrayList getDisplayNameForAudit(ArrayList objectIds) {
		ArrayList displayNames = new ArrayList();
		if (objectIds != null) {
			for (Object objectId : objectIds) {
				// One name per id, in the same order; a null id gives "".
				displayNames.add(getDisplayNameForAudit(objectId == null ? null : objectId.toString()));
			}
		}
		return displayNames;
	}

	/** Identity of the mailbox of a cloud object, as Exchange Online cmdlets take it; the id itself when none is stored. */
	public static String getExchangeIdentityForObjectId(String objectId) {
		if (objectId == null) {
			return null;
		}
		Object identity = getO365ObjectValue(objectId, "IDENTITY", "O365Users", "O365Contacts");
		return identity == null ? objectId : identity.toString();
	}

	/** True when the cloud user has a mailbox. */
	public static boolean isMailEnabledUser(String objectId) {
		// Any row in O365MailBoxes for the id counts as a mailbox.
		return objectId != null && getO365ObjectValue(objectId, "OBJECT_ID", "O365MailBoxes") != null;
	}

	/** USER_PRINCIPAL_NAME of the row of the table whose column has the value; the value itself when none does. */
	public static String getUserPrincipalName(String tableName, String columnName, String value) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, false);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
			if (!dataObj.isEmpty() && dataObj.getFirstRow(tableName).get("USER_PRINCIPAL_NAME") != null) {
				return dataObj.getFirstRow(tableName).get("USER_PRINCIPAL_NAME").toString();
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the UPN of " + value, e);
		}
		return value;
	}

	/** Immutable ids (source anchors) of cloud users, in the order of the ids; those not known are left out. */
	public static String[] getImmutableIdsForObjectIds(Collection<String> objectIds) {
		ArrayList<String> immutableIds = new ArrayList<String>();
		if (objectIds != null) {
			for (String objectId : objectIds) {
				// Unknown ids are dropped, so positions in the result need not match positions in
				// the input.
				Object immutableId = getO365ObjectValue(objectId, "IMMUTABLE_ID", "O365Users");
				if (immutableId != null) {
					immutableIds.add(immutableId.toString());
				}
			}
		}
		return immutableIds.toArray(new String[0]);
	}

	/** Cloud object id of an AD object of a domain, found through its source anchor. */
	public static String getO365IdFromObjectGuid(String domainName, String objectGuid) {
		// Looked up as the admin, regardless of who asks.
		return O365CommandExecutor.getObjectId(domainName, objectGuid, CommonUtil.ADMIN_LOGIN_ID);
	}

	public static String getHelpLink(Object reportId) {
		return HELP_LINK;
	}

	// ------------------------------------------------------------------ changes

	/**
	 * Adds the account of a tenant that the M365 module holds: its configuration row, its cloud
	 * domains and licenses. Returns "" on success, else a bundle key.
	 */
	public static String addTenantDetailsInDB(JSONObject credDetails) {
		try {
			JSONObject tenantInfo = credDetails.getJSONObject("TENANT_INFO");
			String tenant = tenantInfo.getString("TENANT").trim();
			Long o365AccountId = credDetails.getLong("O365_ACCOUNT_ID");
			// An existing account with this tenant returns "" like a success and changes nothing.
			if (getWaadDomainId(tenant).longValue() != -1L) {
				return "";
			}
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(CONFIG_TABLE);
			row.set("O365_TENANT", tenant);
			row.set("WAAD_TENANT_ID", tenant);
			// Placeholder that checkO365ServiceAccountConfigured treats as having no service
			// account.
			row.set("WAAD_TENANT_PASSWD", "dummy");
			row.set("IAMAPP_ID", OFFICE_365_APPID);
			row.set("O365_ACCOUNT_ID", o365AccountId);
			row.set("IS_DIR_SYNC_ENABLED", Boolean.FALSE);
			dataObj.addRow(row);
			// Generates WAAD_DOMAIN_ID before the add, so it can be read from the row afterwards.
			DataAccess.fillGeneratedValues(dataObj);
			CommonUtil.getPersistence().add(dataObj);
			Long waadDomainId = (Long) row.get("WAAD_DOMAIN_ID");
			LOGGER.log(Level.INFO, "Added M365 account " + tenant + " (" + waadDomainId + ") by login " + credDetails.opt("LOGIN_ID"));
			// Domains and licenses load after the row is stored. An exception here returns the
			// error key with the account row already kept.
			updateCloudDomains(waadDomainId, o365AccountId);
			updateAccountSKUDetails(waadDomainId);
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
			return "";
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot add the M365 account " + credDetails, e);
			return "admp.mgmt.waad.csharp.some_internal_error_try_again_contact_support";
		}
	}

	private static void updateCloudDomains(Long waadDomainId, Long o365AccountId) throws Exception {
		JSONArray domains = O365RestAPIExecutor.getDomainDetails(o365AccountId);
		// A null or empty answer keeps the stored domains as they are.
		if (domains == null || domains.isEmpty()) {
			return;
		}
		DataObject dataObj = CommonUtil.getPersistence().get(DOMAIN_TABLE, new Criteria(Column.getColumn(DOMAIN_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
		// All stored domains of the account are removed and the new ones added in the same update.
		dataObj.deleteRows(DOMAIN_TABLE, (Criteria) null);
		for (int index = 0; index < domains.length(); index++) {
			JSONObject domain = domains.getJSONObject(index);
			Row row = new Row(DOMAIN_TABLE);
			row.set("WAAD_DOMAIN_ID", waadDomainId);
			// Accepts two field shapes: "id", "isDefault" and so on, or "Name", "IsDefault" and a
			// "Status" of "Verified".
			row.set("WAAD_DOMAIN_NAME", domain.optString("id", domain.optString("Name")));
			row.set("IS_DEFAULT", domain.optBoolean("isDefault", domain.optBoolean("IsDefault")));
			row.set("IS_INITIAL", domain.optBoolean("isInitial", domain.optBoolean("IsInitial")));
			row.set("IS_VERIFIED", domain.optBoolean("isVerified", "Verified".equalsIgnoreCase(domain.optString("Status"))));
			dataObj.addRow(row);
		}
		CommonUtil.getPersistence().update(dataObj);
	}

	/**
	 * Reloads the cloud domains of the M365 accounts linked to an AD domain after its
	 * configuration changed.
	 */
	public static synchronized void updateDomainData(String adDomainName) {
		Criteria criteria = new Criteria(Column.getColumn(LINK_TABLE, "AD_DOMAIN_NAME"), adDomainName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn(CONFIG_TABLE, "IAMAPP_ID"), OFFICE_365_APPID, QueryConstants.EQUAL));
		for (Properties credential : getO365Credentials(criteria)) {
			try {
				Long waadDomainId = (Long) credential.get("WAAD_DOMAIN_ID");
				Object o365AccountId = credential.get("O365_ACCOUNT_ID");
				// Accounts with no M365 module id are skipped. A failing account is logged and the
				// others still refresh.
				if (o365AccountId != null) {
					updateCloudDomains(waadDomainId, ((Number) o365AccountId).longValue());
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cannot update the M365 domains linked to " + adDomainName, e);
			}
		}
	}

	/** Reloads the cloud domains and licenses of an account; "" on success, else a bundle key. */
	public static String updateDomainData(Long waadDomainId) {
		return updateDomainData(waadDomainId, CommonUtil.ADMIN_LOGIN_ID);
	}

	public static String updateDomainData(Long waadDomainId, Long loginId) {
		try {
			// Unknown and unauthorized accounts give the same key.
			if (waadDomainId == null || !checkM365TenantAuthorized(getWaadTenantId(waadDomainId), loginId)) {
				return "admp.mgmt.waad.refresh_error_occurred";
			}
			Long o365AccountId = getOMPAccountIDFromWaadValue(waadDomainId);
			if (o365AccountId.longValue() == -1L) {
				return "admp.mgmt.waad.refresh_error_occurred";
			}
			updateCloudDomains(waadDomainId, o365AccountId);
			// Domains are replaced before licenses are read, so this key can come back with the
			// domains already refreshed.
			if (!updateAccountSKUDetails(waadDomainId)) {
				return "admp.reports.o365.unable_to_get_lic_det_conn_might_lost";
			}
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
			return "";
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot refresh the M365 account " + waadDomainId, e);
			return "admp.mgmt.waad.refresh_error_occurred";
		}
	}

	/** Replaces the stored licenses and service plans of an account with those the tenant has now; false when they cannot be read. */
	public static boolean updateAccountSKUDetails(Long waadDomainId) {
		try {
			Long o365AccountId = getOMPAccountIDFromWaadValue(waadDomainId);
			if (o365AccountId.longValue() == -1L) {
				return false;
			}
			JSONArray skuList = O365RestAPIExecutor.getAccountSKUList(o365AccountId);
			// When the tenant returns no licenses, the stored ones are kept and the result is
			// false.
			if (skuList == null || skuList.isEmpty()) {
				return false;
			}
			Criteria accountCriteria = new Criteria(Column.getColumn(SKU_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable(SKU_TABLE));
			query.addJoin(new Join(SKU_TABLE, SERVICE_PLAN_TABLE, new String[] {"UNIQUE_ID"}, new String[] {"ACCOUNT_SKU_UNIQUE_ID"}, 1));
			query.addSelectColumn(Column.getColumn(SKU_TABLE, "*"));
			query.addSelectColumn(Column.getColumn(SERVICE_PLAN_TABLE, "*"));
			query.setCriteria(accountCriteria);
			DataObject stored = CommonUtil.getPersistence().get(query);
			if (!stored.isEmpty()) {
				// Service plans reference SKUs through ACCOUNT_SKU_UNIQUE_ID, so they are deleted
				// first.
				stored.deleteRows(SERVICE_PLAN_TABLE, (Criteria) null);
				stored.deleteRows(SKU_TABLE, (Criteria) null);
				CommonUtil.getPersistence().update(stored);
			}
			for (int index = 0; index < skuList.length(); index++) {
				JSONObject sku = skuList.getJSONObject(index);
				JSONObject units = sku.optJSONObject("prepaidUnits");
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				Row skuRow = new Row(SKU_TABLE);
				skuRow.set("WAAD_DOMAIN_ID", waadDomainId);
				skuRow.set("ACCOUNT_SKU_ID", sku.optString("skuPartNumber"));
				// Units come from "prepaidUnits" when present, else from the SKU itself; missing
				// values are stored as 0.
				skuRow.set("ACTIVE_UNITS", units == null ? sku.optLong("enabled") : units.optLong("enabled"));
				skuRow.set("WARNING_UNITS", units == null ? sku.optLong("warning") : units.optLong("warning"));
				skuRow.set("CONSUMED_UNITS", sku.optLong("consumedUnits"));
				dataObj.addRow(skuRow);
				// Generates the SKU's UNIQUE_ID before the plan rows read it.
				DataAccess.fillGeneratedValues(dataObj);
				JSONArray servicePlans = sku.optJSONArray("servicePlans");
				for (int plan = 0; servicePlans != null && plan < servicePlans.length(); plan++) {
					JSONObject servicePlan = servicePlans.getJSONObject(plan);
					Row planRow = new Row(SERVICE_PLAN_TABLE);
					planRow.set("ACCOUNT_SKU_UNIQUE_ID", skuRow.get("UNIQUE_ID"));
					planRow.set("SERVICE_NAME", servicePlan.optString("servicePlanName"));
					planRow.set("SERVICE_PLAN_ID", servicePlan.optString("servicePlanId"));
					planRow.set("TARGET_CLASS", servicePlan.optString("appliesTo"));
					dataObj.addRow(planRow);
				}
				// Each SKU is added with its plans on its own. A failure partway leaves the old
				// licenses deleted and only the earlier SKUs stored.
				CommonUtil.getPersistence().add(dataObj);
			}
			O365InfoCache.getInstance().reInitializeLicenseDataCache();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot update the licenses of account " + waadDomainId, e);
			return false;
		}
	}

	/**
	 * Removes an M365 account: its configuration, linked AD domains, cloud domains and licenses.
	 * linkedDomains (the linked AD domains, comma separated) is only logged.
	 */
	public static boolean removeCredentialsFromDB(Long waadDomainId, String linkedDomains) {
		try {
			// Tables that reference the account are cleared before the configuration row.
			for (String table : new String[] {LINK_TABLE, DOMAIN_TABLE, SKU_TABLE}) {
				DataAccess.delete(new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
			}
			DataAccess.delete(new Criteria(Column.getColumn(CONFIG_TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
			LOGGER.log(Level.INFO, "Removed the M365 account " + waadDomainId + " linked to " + linkedDomains);
			O365InfoCache.getInstance().reInitializeConfiguredWaadAccounts();
			O365InfoCache.getInstance().reInitializeLicenseDataCache();
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot remove the M365 account " + waadDomainId, e);
			return false;
		}
	}

	public static boolean removeCredentialsFromDB(String waadDomainId, String linkedDomains) {
		// Trimmed first. A non-numeric id throws outside the try, instead of returning false.
		return removeCredentialsFromDB(Long.valueOf(waadDomainId.trim()), linkedDomains);
	}

	/** Gives the technician's delegated M365 accounts to the M365 module too. */
	public static void updateOMPHDT(Long loginId) {
		try {
			Hashtable waadAccountsVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
			// A null account map is sent as an empty one.
			OMPIntegrationHandler.updateOMPHelpDeskTechnician(loginId, null, waadAccountsVsDetails == null ? new Hashtable() : waadAccountsVsDetails);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot update the M365 technician " + loginId, e);
		}
	}

	/** Installs the MSOnline PowerShell module; "status" tells whether it is there now, "message" what the install said. */
	public static JSONObject installMSOnlineModule(ResourceBundle rb) {
		JSONObject result = new JSONObject();
		String message = ADHandler.installMSOnlineModule();
		// Whether the module is present is checked afterwards, whatever the install said. The
		// cache is updated only when it is.
		boolean installed = Boolean.TRUE.equals(O365CommandExecutor.isModuleAvailable("MSOnline"));
		if (installed) {
			O365InfoCache.updateCacheData("MSOnline", true);
		}
		result.put("status", installed);
		// The install message is looked up as a key and falls back to its own text.
		result.put("message", message == null || message.isEmpty() ? "" : localize(rb, message));
		return result;
	}

	/** The dial plans of the tenant's Exchange Online as a JSON array text of {Name, PhoneContext}. */
	public static String getUMDialPlanListAsJsonString(String tenant, String tenantPass, String installedModule) {
		return ADHandler.getUMDialPlanDetails(tenant, tenantPass, installedModule);
	}

	/** Replaces the stored dial plans of the account of the data object with the given ones. */
	public static void addUMDialPlanInDO(DataObject dataObj, JSONArray dialPlans) throws Exception {
		Row account = dataObj.getFirstRow(CONFIG_TABLE);
		Long waadDomainId = (Long) account.get("WAAD_DOMAIN_ID");
		// The stored dial plans are deleted at once; the new rows are only added to the data
		// object, and the caller persists them.
		DataAccess.delete(new Criteria(Column.getColumn("O365ExchUMDialPlan", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
		for (int index = 0; dialPlans != null && index < dialPlans.length(); index++) {
			JSONObject dialPlan = dialPlans.getJSONObject(index);
			Row row = new Row("O365ExchUMDialPlan");
			row.set("WAAD_DOMAIN_ID", waadDomainId);
			row.set("NAME", dialPlan.optString("Name"));
			row.set("PHONE_CONTEXT", dialPlan.optString("PhoneContext"));
			dataObj.addRow(row);
		}
	}

	// ------------------------------------------------------------------ access certification

	/** The members of the cloud applications ("applicationIds") chosen for a certification campaign. */
	public static ArrayList<Map<String, String>> getACCO365ApplicationAssignments(Long loginId, String tenant, Map inputDetails, Object campaign) {
		ArrayList<Map<String, String>> assignments = new ArrayList<Map<String, String>>();
		// applicationIds must be a Collection; each id is passed on as its String.valueOf text.
		Collection applicationIds = (Collection) inputDetails.get("applicationIds");
		if (applicationIds != null) {
			for (Object applicationId : applicationIds) {
				assignments.addAll(O365RestAPIExecutor.getO365ApplicationAssignment(tenant, String.valueOf(applicationId), Boolean.TRUE));
			}
		}
		return assignments;
	}

	/**
	 * The holders of the directory roles ("roleTemplateIds") chosen for a certification campaign,
	 * with the kind of assignment ("roleAssignmentTypeObj": value all, eligible or active).
	 */
	public static ArrayList<Map<String, String>> getACCO365RoleAssignments(Long loginId, String tenant, Map inputDetails, Object campaign) {
		ArrayList<Map<String, String>> assignments = new ArrayList<Map<String, String>>();
		Collection roleTemplateIds = (Collection) inputDetails.get("roleTemplateIds");
		JSONObject assignmentType = (JSONObject) inputDetails.get("roleAssignmentTypeObj");
		// Falls back to "all" when the object or its "value" is missing.
		String type = assignmentType == null ? "all" : assignmentType.optString("value", "all");
		if (roleTemplateIds != null) {
			for (Object roleTemplateId : roleTemplateIds) {
				assignments.addAll(O365RestAPIExecutor.getO365PrivilegedRoleAssignment(tenant, String.valueOf(roleTemplateId), type, Boolean.TRUE));
			}
		}
		return assignments;
	}
}
