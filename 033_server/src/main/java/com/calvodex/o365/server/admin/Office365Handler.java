package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured Microsoft 365 tenants (table O365AccountConfiguration, one row per tenant
 * account: O365_ACCOUNT_ID, O365_ACCOUNT, AZURE_ENVIRONMENT, ...), kept in a cache, and the
 * credentials used to reach them.
 */
public class Office365Handler {

	private static final String ACCOUNTS = "O365AccountConfiguration";
	private static final String DOMAINS = "O365Domains";
	private static final String DEFAULT_AZURE_ENVIRONMENT = "AzureCloud";

	private static volatile ConcurrentHashMap<Long, JSONObject> accountsCache = null;
	private static volatile Boolean restAPIAuthEnabled = null;

	/** Account id to the account's columns, plus SERVER_VALUE (id) and CLIENT_VALUE (tenant) for pick lists. */
	public static ConcurrentHashMap<Long, JSONObject> getAccountsCache() {
		ConcurrentHashMap<Long, JSONObject> cache = accountsCache;
		if (cache == null) {
			cache = updateAccountsCache();
		}
		return cache;
	}

	/** The cached account; an empty object when no such account is configured. */
	public static JSONObject getAccountsCache(Long accountId) {
		JSONObject account = accountId == null ? null : getAccountsCache().get(accountId);
		return account == null ? new JSONObject() : account;
	}

	/** Reads all accounts again into the cache. */
	public static synchronized ConcurrentHashMap<Long, JSONObject> updateAccountsCache() {
		ConcurrentHashMap<Long, JSONObject> cache = new ConcurrentHashMap<>();
		try {
			DataObject dataObject = DataAccess.get(ACCOUNTS, (Criteria) null);
			Iterator<?> rows = dataObject.getRows(ACCOUNTS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject account = new JSONObject();
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						account.put(column, row.get(column));
					}
				}
				account.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
				account.put("CLIENT_VALUE", account.optString("O365_ACCOUNT", ""));
				cache.put((Long) row.get("O365_ACCOUNT_ID"), account);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Office365Handler - unable to read the configured accounts", e);
		}
		accountsCache = cache;
		return cache;
	}

	/** All configured accounts, by ascending id. */
	public static JSONArray getAccountDetails() {
		JSONArray accounts = new JSONArray();
		for (JSONObject account : new TreeMap<>(getAccountsCache()).values()) {
			accounts.put(new JSONObject(account.toString()));
		}
		return accounts;
	}

	public static JSONObject getAccountDetails(Long accountId) {
		return new JSONObject(getAccountsCache(accountId).toString());
	}

	public static JSONArray getAccounts() {
		return getAccountDetails();
	}

	/** The accounts matching the criteria on O365AccountConfiguration (all of them when it is null). */
	public static JSONArray getAccounts(Criteria criteria) {
		if (criteria == null) {
			return getAccountDetails();
		}
		JSONArray accounts = new JSONArray();
		try {
			Iterator<?> rows = DataAccess.get(ACCOUNTS, criteria).getRows(ACCOUNTS);
			while (rows.hasNext()) {
				accounts.put(getAccountDetails((Long) ((Row) rows.next()).get("O365_ACCOUNT_ID")));
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read the accounts", e);
		}
		return accounts;
	}

	/** The first configured account (lowest id); null when none is configured. */
	public static Long getDefaultAccountId() {
		Map<Long, JSONObject> sorted = new TreeMap<>(getAccountsCache());
		return sorted.isEmpty() ? null : sorted.keySet().iterator().next();
	}

	/** The id of the account of this tenant (O365_ACCOUNT, any case); null when not configured. */
	public static Long getAccountId(String o365Account) {
		if (o365Account != null) {
			for (Map.Entry<Long, JSONObject> account : getAccountsCache().entrySet()) {
				if (o365Account.equalsIgnoreCase(account.getValue().optString("O365_ACCOUNT", null))) {
					return account.getKey();
				}
			}
		}
		return null;
	}

	/** The tenant's directory (GUID), stored as the account's TENANT_ID parameter. */
	public static String getTenantGuid(Long accountId) {
		return ProductHandler.getParam("TENANT_ID", accountId, null);
	}

	/** The Azure cloud the details name (AZURE_ENVIRONMENT), the worldwide cloud when none. */
	public static String getOptAzureEnvironment(JSONObject details) {
		String environment = details == null ? null : details.optString("AZURE_ENVIRONMENT", null);
		return (environment == null || environment.isEmpty()) ? DEFAULT_AZURE_ENVIRONMENT : environment;
	}

	/** The Azure cloud of the account whose tenant, or one of whose domains, is this domain. */
	public static String getAzureEnvironment(String domainName) {
		Long accountId = getAccountId(domainName);
		if (accountId == null && domainName != null) {
			try {
				DataObject domains = DataAccess.get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				if (!domains.isEmpty()) {
					accountId = (Long) domains.getFirstRow(DOMAINS).get("O365_ACCOUNT_ID");
				}
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read domain " + domainName, e);
			}
		}
		return getOptAzureEnvironment(accountId == null ? null : getAccountsCache(accountId));
	}

	/** True when a domain of the account signs in with cloud (managed) authentication, not federation. */
	public static boolean isManagedTenant(Long accountId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(DOMAINS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(DOMAINS, "AUTHENTICATION"), "Managed", QueryConstants.EQUAL, false));
			return !DataAccess.get(DOMAINS, criteria).isEmpty();
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read the domains of account " + accountId, e);
			return false;
		}
	}

	/**
	 * Which Microsoft 365 PowerShell modules this machine has (HAS_MSOL_MODULE, HAS_AZUREAD_MODULE,
	 * HAS_SKYPE_MODULE, HAS_TEAMS_MODULE): a module is there when a folder of its name lies in a
	 * folder of the PowerShell module path (PSModulePath, plus the machine-wide module folders).
	 */
	public static JSONObject getEnvironmentDetails() {
		List<File> moduleFolders = new ArrayList<>();
		String psModulePath = System.getenv("PSModulePath");
		if (psModulePath != null) {
			for (String folder : psModulePath.split(File.pathSeparator)) {
				if (!folder.trim().isEmpty()) {
					moduleFolders.add(new File(folder.trim()));
				}
			}
		}
		for (String programFiles : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramW6432")}) {
			if (programFiles != null) {
				moduleFolders.add(new File(programFiles, "WindowsPowerShell" + File.separator + "Modules"));
			}
		}
		JSONObject details = new JSONObject();
		details.put("HAS_MSOL_MODULE", hasModule(moduleFolders, "MSOnline"));
		details.put("HAS_AZUREAD_MODULE", hasModule(moduleFolders, "AzureAD", "AzureADPreview"));
		details.put("HAS_SKYPE_MODULE", hasModule(moduleFolders, "SkypeOnlineConnector"));
		details.put("HAS_TEAMS_MODULE", hasModule(moduleFolders, "MicrosoftTeams"));
		return details;
	}

	private static boolean hasModule(List<File> moduleFolders, String... moduleNames) {
		for (File folder : moduleFolders) {
			for (String moduleName : moduleNames) {
				if (new File(folder, moduleName).isDirectory()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether users may sign in to the product with their Microsoft 365 account (REST_API_AUTH_ENABLED). */
	public static boolean isRestAPIAuthEnabled() {
		Boolean enabled = restAPIAuthEnabled;
		if (enabled == null) {
			enabled = Boolean.parseBoolean(ProductHandler.getParam("REST_API_AUTH_ENABLED", null, null, "false"));
			restAPIAuthEnabled = enabled;
		}
		return enabled;
	}

	public static void resetRestApiEnabledStatus() {
		restAPIAuthEnabled = null;
	}

	/** The pooled PowerShell credential of the account's service account. */
	public static O365CredentialProvider.O365Credential getCredential(Long accountId) {
		JSONObject serviceAccount = getServiceAccount(accountId);
		return O365CredentialProvider.getO365CredentialOrCreate(serviceAccount.optString("USER_NAME", null), serviceAccount.optString("PASSWORD", null),
				getOptAzureEnvironment(getAccountsCache(accountId)), accountId);
	}

	/** HAS_INTERNET_CONNECTION: whether this server reaches the internet. */
	public static JSONObject getInternetStatus() {
		return new JSONObject().put("HAS_INTERNET_CONNECTION", com.calvodex.o365.server.util.CommonUtil.hasInternetConnection());
	}

	/**
	 * Names (lower case) of the account's domains (O365Domains), only those of the given
	 * AUTHENTICATION (Managed, Federated) when one is given, and only verified ones when
	 * onlyVerified is set.
	 */
	public static JSONArray getAccountDomainNames(Long accountId, String authentication, boolean onlyVerified) {
		JSONArray domainNames = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365Domains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (authentication != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "AUTHENTICATION"), authentication, QueryConstants.EQUAL, false));
			}
			if (onlyVerified) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365Domains", "STATUS"), "Verified", QueryConstants.EQUAL));
			}
			DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365Domains", criteria);
			Iterator<Row> rows = dataObject.getRows("O365Domains");
			while (rows.hasNext()) {
				Object domainName = rows.next().get("DOMAIN_NAME");
				if (domainName != null) {
					domainNames.put(domainName.toString().toLowerCase());
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler:: unable to read the domains of account " + accountId, e);
		}
		return domainNames;
	}

	/** A credential of the account's service account outside the pool, with sessions of its own. */
	public static O365CredentialProvider.O365Credential getTempCredential(Long accountId) {
		JSONObject serviceAccount = getServiceAccount(accountId);
		return O365CredentialProvider.getO365TempCredential(serviceAccount.optString("USER_NAME", null), serviceAccount.optString("PASSWORD", null),
				getOptAzureEnvironment(getAccountsCache(accountId)), accountId);
	}

	/** USER_NAME and PASSWORD of the account's service account; empty (logged) when they cannot be read. */
	private static JSONObject getServiceAccount(Long accountId) {
		try {
			JSONObject details = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
			return details == null ? new JSONObject() : details;
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read the service account of account " + accountId, e);
			return new JSONObject();
		}
	}

	/**
	 * Checks the account's app and service account again, stores the outcome as the account's
	 * ACCOUNT_STATUS ({SUCCESS, ERRORS: {ACCOUNT_ERRORS}}) and reloads the accounts cache.
	 */
	public static void refreshAndUpdateTenantStatus(Long accountId) {
		try {
			JSONObject result = com.calvodex.o365.server.troubleShooting.TroubleShootingHandler.checkAppAccountPermissions(accountId, new JSONArray(), null);
			JSONObject accountStatus = new JSONObject().put("SUCCESS", !result.optBoolean("HAS_ERRORS", true));
			if (result.optBoolean("HAS_ERRORS", true)) {
				accountStatus.put("ERRORS", new JSONObject().put("ACCOUNT_ERRORS", result.optJSONArray("ERRORS") == null ? new JSONArray() : result.getJSONArray("ERRORS")));
			}
			DataObject dataObject = DataAccess.get(ACCOUNTS, new Criteria(Column.getColumn(ACCOUNTS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Row row = dataObject.getRow(ACCOUNTS);
			if (row != null) {
				row.set("ACCOUNT_STATUS", accountStatus.toString());
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
			updateAccountsCache();
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "Office365Handler - unable to refresh the status of account " + accountId, e);
		}
	}

	/**
	 * Turns on the tenant's unified audit log (Set-AdminAuditLogConfig
	 * -UnifiedAuditLogIngestionEnabled) in an Exchange session of the account's service account;
	 * failures are logged.
	 */
	public static void enableUnifiedAuditLog(Long accountId) {
		com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo sessionInfo = null;
		try {
			sessionInfo = com.calvodex.o365.server.powershell.PSNativeHandler.acquireSessions(getCredential(accountId),
					new com.calvodex.o365.server.powershell.O365SessionHandler.SessionType[]{com.calvodex.o365.server.powershell.O365SessionHandler.SessionType.EXCHANGE});
			if (sessionInfo == null) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - no Exchange session to enable the unified audit log of account " + accountId);
				return;
			}
			com.calvodex.o365.server.powershell.NativeException ne = new com.calvodex.o365.server.powershell.NativeException();
			com.calvodex.o365.server.powershell.PSNativeHandler.execExchangeCommandSyncList("Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled $true", new String[0], sessionInfo, ne);
			if (!ne.getErrors().isEmpty()) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to enable the unified audit log of account " + accountId + ": " + ne.getMessage());
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to enable the unified audit log of account " + accountId, e);
		} finally {
			if (sessionInfo != null) {
				sessionInfo.releaseSession();
			}
		}
	}
}
