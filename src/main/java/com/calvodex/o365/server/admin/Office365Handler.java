package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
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

	/**
	 * Null until first read. This class never changes the map in place; updateAccountsCache
	 * replaces it whole.
	 */
	private static volatile ConcurrentHashMap<Long, JSONObject> accountsCache = null;
	/**
	 * Null means not read yet; resetRestApiEnabledStatus sets it back so the next call reads the
	 * parameter again.
	 */
	private static volatile Boolean restAPIAuthEnabled = null;

	/** Account id to the account's columns, plus SERVER_VALUE (id) and CLIENT_VALUE (tenant) for pick lists. */
	public static ConcurrentHashMap<Long, JSONObject> getAccountsCache() {
		// The field is read once so the check and the return use the same map, even if a reload
		// replaces it in between.
		ConcurrentHashMap<Long, JSONObject> cache = accountsCache;
		if (cache == null) {
			cache = updateAccountsCache();
		}
		return cache;
	}

	/** The cached account; an empty object when no such account is configured. */
	public static JSONObject getAccountsCache(Long accountId) {
		// A null or unknown id gives an empty object, so callers can use opt lookups without a
		// null check.
		JSONObject account = accountId == null ? null : getAccountsCache().get(accountId);
		return account == null ? new JSONObject() : account;
	}

	/** Reads all accounts again into the cache. */
	public static synchronized ConcurrentHashMap<Long, JSONObject> updateAccountsCache() {
		// The new map is filled aside and published only at the end, so readers never see a
		// half-filled cache.
		ConcurrentHashMap<Long, JSONObject> cache = new ConcurrentHashMap<>();
		try {
			DataObject dataObject = DataAccess.get(ACCOUNTS, (Criteria) null);
			Iterator<?> rows = dataObject.getRows(ACCOUNTS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject account = new JSONObject();
				for (String column : row.getColumns()) {
					// Null columns are left out, so opt lookups on the cached account fall back to
					// their defaults.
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
		// After a read failure the cache is still replaced, holding only the rows read before it,
		// possibly none.
		accountsCache = cache;
		return cache;
	}

	/** All configured accounts, by ascending id. */
	public static JSONArray getAccountDetails() {
		JSONArray accounts = new JSONArray();
		// TreeMap orders by id, which the concurrent map does not; each account is copied through
		// its text, so callers may change the result without touching the cache.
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
			// Only the ids come from the table; the details come from the cache, so an account not
			// yet cached comes out as an empty object.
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
				// Accounts without O365_ACCOUNT never match, since equalsIgnoreCase is false for
				// null.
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
		// An empty AZURE_ENVIRONMENT counts as none, so both fall back to the worldwide cloud.
		return (environment == null || environment.isEmpty()) ? DEFAULT_AZURE_ENVIRONMENT : environment;
	}

	/** The Azure cloud of the account whose tenant, or one of whose domains, is this domain. */
	public static String getAzureEnvironment(String domainName) {
		// The name is tried as a tenant first, then as a domain in O365Domains.
		Long accountId = getAccountId(domainName);
		if (accountId == null && domainName != null) {
			try {
				DataObject domains = DataAccess.get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				if (!domains.isEmpty()) {
					// If several accounts list the domain, the first row returned decides.
					accountId = (Long) domains.getFirstRow(DOMAINS).get("O365_ACCOUNT_ID");
				}
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read domain " + domainName, e);
			}
		}
		// On a read failure, or for an unknown domain, the worldwide cloud is returned.
		return getOptAzureEnvironment(accountId == null ? null : getAccountsCache(accountId));
	}

	/** True when a domain of the account signs in with cloud (managed) authentication, not federation. */
	public static boolean isManagedTenant(Long accountId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(DOMAINS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(DOMAINS, "AUTHENTICATION"), "Managed", QueryConstants.EQUAL, false));
			// One managed domain is enough; a read failure counts as not managed.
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
			// Split on the platform's path separator; blank entries are skipped.
			for (String folder : psModulePath.split(File.pathSeparator)) {
				if (!folder.trim().isEmpty()) {
					moduleFolders.add(new File(folder.trim()));
				}
			}
		}
		// A 32-bit process sees ProgramFiles as the x86 folder, so ProgramW6432 adds the 64-bit
		// one; when both name the same folder it is just checked twice.
		for (String programFiles : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramW6432")}) {
			if (programFiles != null) {
				moduleFolders.add(new File(programFiles, "WindowsPowerShell" + File.separator + "Modules"));
			}
		}
		JSONObject details = new JSONObject();
		details.put("HAS_MSOL_MODULE", hasModule(moduleFolders, "MSOnline"));
		// Either AzureAD or AzureADPreview counts as the Azure AD module.
		details.put("HAS_AZUREAD_MODULE", hasModule(moduleFolders, "AzureAD", "AzureADPreview"));
		details.put("HAS_SKYPE_MODULE", hasModule(moduleFolders, "SkypeOnlineConnector"));
		details.put("HAS_TEAMS_MODULE", hasModule(moduleFolders, "MicrosoftTeams"));
		return details;
	}

	private static boolean hasModule(List<File> moduleFolders, String... moduleNames) {
		for (File folder : moduleFolders) {
			for (String moduleName : moduleNames) {
				// Only a folder of that name is looked for; its contents and version are not
				// checked.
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
			// A missing parameter reads as false. Two threads may both read it at first; each just
			// stores what it read.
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
		// A missing user name or password is passed on as null.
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
					// Lower-cased so callers can compare names without regard to case; rows
					// without a name are skipped.
					domainNames.put(domainName.toString().toLowerCase());
				}
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler:: unable to read the domains of account " + accountId, e);
		}
		return domainNames;
	}

	/** Refreshes the domains (O365Domains) of every configured account, as updateDomains(accountId) does. */
	public static void updateDomains() {
		// Only accounts in the cache are refreshed.
		for (Long accountId : getAccountsCache().keySet()) {
			updateDomains(accountId);
		}
	}

	/** Refreshes the domains of the account the details name (O365_ACCOUNT_ID). */
	public static void updateDomains(JSONObject accountDetails) {
		// getLong throws when O365_ACCOUNT_ID is missing or not a number.
		updateDomains(accountDetails.getLong("O365_ACCOUNT_ID"));
	}

	/**
	 * Refreshes the account's domains (O365Domains) from Microsoft Graph, read with the account's
	 * application token: DOMAIN_NAME, AUTHENTICATION (Managed, Federated) and STATUS (Verified,
	 * Unverified) of each domain; rows of domains the tenant no longer has are removed. Failures are
	 * logged and leave the stored domains as they were.
	 */
	public static void updateDomains(long accountId) {
		try {
			String environment = getOptAzureEnvironment(getAccountsCache(accountId));
			String endPoint = com.calvodex.o365.server.msrestapi.Environment.getEnvironmentName(environment).msGraph();
			String token = com.calvodex.o365.server.msrestapi.token.CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId)).getToken(endPoint);
			JSONArray domains = com.calvodex.o365.server.configuration.AzureADTenantConfiguration.getDomains(token, environment);
			// Null means nothing was read, and the stored domains are kept. An empty array is
			// different: it removes every stored domain of the account below.
			if (domains == null) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - no domains read for account " + accountId);
				return;
			}
			DataObject dataObject = DataAccess.get(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			List<String> domainNames = new ArrayList<>();
			for (int i = 0; i < domains.length(); i++) {
				JSONObject domain = domains.getJSONObject(i);
				// In Graph the id of a domain is its name; entries without one are skipped.
				String domainName = domain.optString("id", null);
				if (domainName == null) {
					continue;
				}
				// Names are kept in lower case for the removal pass, which compares ignoring case.
				domainNames.add(domainName.toLowerCase());
				Row row = dataObject.getRow(DOMAINS, new Criteria(Column.getColumn(DOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				boolean isNew = row == null;
				if (isNew) {
					row = new Row(DOMAINS);
					row.set("O365_ACCOUNT_ID", accountId);
				}
				// An existing row takes Graph's spelling of the name.
				row.set("DOMAIN_NAME", domainName);
				row.set("AUTHENTICATION", domain.optString("authenticationType", null));
				// A missing isVerified reads as false and is stored as Unverified.
				row.set("STATUS", domain.optBoolean("isVerified") ? "Verified" : "Unverified");
				if (isNew) {
					dataObject.addRow(row);
				} else {
					dataObject.updateRow(row);
				}
			}
			// Rows are gathered first and deleted after, so the DataObject is not changed while
			// its rows are iterated.
			List<Row> removed = new ArrayList<>();
			for (Iterator<Row> rows = dataObject.getRows(DOMAINS); rows.hasNext();) {
				Row row = rows.next();
				Object domainName = row.get("DOMAIN_NAME");
				// Rows with no name are removed as well.
				if (domainName == null || !domainNames.contains(domainName.toString().toLowerCase())) {
					removed.add(row);
				}
			}
			for (Row row : removed) {
				dataObject.deleteRow(row);
			}
			// One update writes the added, changed and removed rows together.
			DataAccess.update(dataObject);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to update the domains of account " + accountId, e);
		}
	}

	/**
	 * The account's licenses (O365ServiceLicenseDetails: OBJECT_ID) with the names of their service
	 * plans (the values of its SERVICES map, plan id to plan name), upper-cased; only the named
	 * licenses when names are given. A license without SERVICES maps to an empty set.
	 */
	public static java.util.HashMap<String, java.util.Set<String>> getLicenseVsServices(Long accountId, java.util.Collection<String> licenseNames) {
		java.util.HashMap<String, java.util.Set<String>> licenseVsServices = new java.util.HashMap<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (licenseNames != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365ServiceLicenseDetails", "OBJECT_ID"), licenseNames.toArray(), QueryConstants.IN));
			}
			DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails", criteria);
			for (Iterator<Row> rows = dataObject.getRows("O365ServiceLicenseDetails"); rows.hasNext();) {
				Row row = rows.next();
				java.util.Set<String> services = new java.util.HashSet<>();
				Object servicesValue = row.get("SERVICES");
				if (servicesValue != null) {
					// SERVICES holds JSON text; a value that does not parse ends the loop, and the
					// licenses read before it are still returned.
					JSONObject serviceDetails = new JSONObject(servicesValue.toString());
					for (String planId : serviceDetails.keySet()) {
						services.add(serviceDetails.getString(planId).toUpperCase());
					}
				}
				licenseVsServices.put(String.valueOf(row.get("OBJECT_ID")), services);
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to read the licenses of account " + accountId, e);
		}
		return licenseVsServices;
	}

	/**
	 * Signs the Microsoft 365 user in (USER_NAME, PASSWORD, AZURE_ENVIRONMENT, HOST_NAME the tenant)
	 * with the password grant; true when a token is issued. A refused sign-in fails with an
	 * MSRestAPIException whose message is Azure AD's error description in lower case (AADSTS code
	 * included).
	 */
	public static boolean authenticate(JSONObject userDetails) throws MSRestAPIException, com.calvodex.o365.server.powershell.NativeException {
		JSONObject authInfo;
		try {
			authInfo = com.calvodex.o365.server.configuration.AzureADTenantConfiguration.authenticateUser(userDetails.optString("USER_NAME", null), userDetails.optString("PASSWORD", null),
					userDetails.optString("AZURE_ENVIRONMENT", null), userDetails.optString("HOST_NAME", null));
		} catch (Exception e) {
			throw new MSRestAPIException(e);
		}
		if (authInfo.has("access_token")) {
			return true;
		}
		// The message falls back from error_description to ERROR_MSG, then to error, then to an
		// empty string.
		String description = authInfo.optString("error_description", authInfo.optString("ERROR_MSG", authInfo.optString("error", "")));
		// ERROR_CODE is -1 when absent; callers matching the message must use lower case.
		throw new MSRestAPIException(authInfo.optInt("ERROR_CODE", -1), authInfo.optString("error", null), description.toLowerCase(), null);
	}

	/** Checks every configured account again and stores its status, as refreshAndUpdateTenantStatus does. */
	public static void validateTenants() {
		// The reloads inside replace the field, not this map, so the loop still visits every
		// account cached when it began.
		for (Long accountId : getAccountsCache().keySet()) {
			refreshAndUpdateTenantStatus(accountId);
		}
	}

	/** A credential of the account's service account outside the pool, with sessions of its own. */
	public static O365CredentialProvider.O365Credential getTempCredential(Long accountId) {
		JSONObject serviceAccount = getServiceAccount(accountId);
		return O365CredentialProvider.getO365TempCredential(serviceAccount.optString("USER_NAME", null), serviceAccount.optString("PASSWORD", null),
				getOptAzureEnvironment(getAccountsCache(accountId)), accountId);
	}

	/**
	 * Adds the tenant the configuration signed in to (TENANT_INFO: TENANT; ENVIRONMENT) as an
	 * account with the Azure AD application registered for it (APP_DETAILS: appId, id,
	 * APPLICATION_SECRET) and, when one was made, its service account (SERVICE_ACCOUNT:
	 * userPrincipalName, PASSWORD). The new account's id is put in the details as O365_ACCOUNT_ID
	 * and the tenants are fitted to the tenant license again. SUCCESS, or the message key of the
	 * failure.
	 */
	public static String addTenantAndApp(JSONObject processDetails) {
		JSONObject tenantInfo = processDetails.optJSONObject("TENANT_INFO");
		String tenant = tenantInfo == null ? null : tenantInfo.optString("TENANT", null);
		JSONObject app = processDetails.optJSONObject("APP_DETAILS");
		// Without a tenant or an appId nothing is written.
		if (tenant == null || app == null || !app.has("appId")) {
			return "aad.tenant.config.status.failed";
		}
		if (getAccountId(tenant) != null) {
			return "aad.tenant.config.status.tenant_exists";
		}
		try {
			// Read only to find out whether this is the first account, which becomes the default.
			DataObject accounts = DataAccess.get(ACCOUNTS, (Criteria) null);
			Row account = new Row(ACCOUNTS);
			account.set("O365_ACCOUNT", tenant.trim());
			// putOpt skips a null ENVIRONMENT, so a missing one gives the worldwide cloud.
			account.set("AZURE_ENVIRONMENT", getOptAzureEnvironment(new JSONObject().putOpt("AZURE_ENVIRONMENT", processDetails.optString("ENVIRONMENT", null))));
			account.set("IS_DEFAULT_ACCOUNT", accounts.isEmpty());
			// Licensed to start with; manageTenants below may turn this off when the tenant count
			// is used up.
			account.set("LICENSE_STATUS", true);
			DataObject accountDO = new com.adventnet.persistence.WritableDataObject();
			accountDO.addRow(account);
			DataAccess.add(accountDO);
			Long accountId = (Long) account.get("O365_ACCOUNT_ID");

			Row restDetails = new Row("O365RestAPIDetails");
			restDetails.set("O365_ACCOUNT_ID", accountId);
			restDetails.set("APPLICATION_ID", app.getString("appId"));
			restDetails.set("APPLICATION_OBJECT_ID", app.optString("id", null));
			restDetails.set("APPLICATION_SECRET", app.optString("APPLICATION_SECRET", null));
			DataObject restDO = new com.adventnet.persistence.WritableDataObject();
			restDO.addRow(restDetails);
			DataAccess.add(restDO);
			processDetails.put("O365_ACCOUNT_ID", accountId);

			// Reloaded here because updateServiceAccount finds the tenant through the cache, and
			// again after manageTenants so the cached LICENSE_STATUS is current.
			updateAccountsCache();
			ManageLicenseHandler.manageTenants(null);
			updateAccountsCache();
			JSONObject serviceAccount = processDetails.optJSONObject("SERVICE_ACCOUNT");
			if (serviceAccount != null && serviceAccount.has("userPrincipalName")) {
				updateServiceAccount(tenant, serviceAccount.getString("userPrincipalName"), serviceAccount.optString("PASSWORD", null), false);
			}
			MSRestAPIHandler.resetRestApiCache(accountId);
			// Failures while reading domains are only logged, so the result is still SUCCESS.
			updateDomains(accountId);
			CommonConstants.logger.log(Level.INFO, "Office365Handler - tenant " + tenant + " added as account " + accountId);
			return "SUCCESS";
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to add tenant " + tenant, e);
			return "aad.tenant.config.status.failed";
		}
	}

	/**
	 * Stores the service account (USER_NAME, PASSWORD) of the tenant in its application details
	 * (O365RestAPIDetails), with IS_BASIC_AUTH_ACCOUNT in its EXTENDED_PROPERTIES; the tenant's
	 * cached credential is dropped. ADDED or UPDATED, or the message key of the failure.
	 */
	public static String updateServiceAccount(String tenant, String serviceAccount, String password, boolean isBasicAuthAccount) {
		Long accountId = getAccountId(tenant);
		if (accountId == null) {
			return "aad.config.service_account.error";
		}
		try {
			DataObject dataObject = DataAccess.get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			// With no row yet a new one is added; otherwise the first row is updated.
			boolean isNew = dataObject.isEmpty();
			Row row = isNew ? new Row("O365RestAPIDetails") : dataObject.getFirstRow("O365RestAPIDetails");
			row.set("O365_ACCOUNT_ID", accountId);
			row.set("USER_NAME", serviceAccount);
			row.set("PASSWORD", password);
			Object extendedProperties = row.get("EXTENDED_PROPERTIES");
			// Other keys of EXTENDED_PROPERTIES are kept; only IS_BASIC_AUTH_ACCOUNT is replaced.
			JSONObject extProps = extendedProperties != null ? new JSONObject(extendedProperties.toString()) : new JSONObject();
			extProps.put("IS_BASIC_AUTH_ACCOUNT", isBasicAuthAccount);
			row.set("EXTENDED_PROPERTIES", extProps.toString());
			if (isNew) {
				dataObject.addRow(row);
				DataAccess.add(dataObject);
			} else {
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
			// Cached details and the credential are dropped so the next session uses the new
			// service account.
			MSRestAPIHandler.resetRestApiCache(accountId);
			O365CredentialProvider.clearCredentialForAccountID(accountId);
			return isNew ? "ADDED" : "UPDATED";
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to update the service account of " + tenant, e);
			return "aad.config.service_account.error";
		}
	}

	/**
	 * Removes the service account (USER_NAME, PASSWORD) of the tenant from its application
	 * details; the tenant's cached credential is dropped. SUCCESS, or the message key of the failure.
	 */
	public static String deleteServiceAccount(String tenant) {
		Long accountId = getAccountId(tenant);
		if (accountId == null) {
			return "aad.config.service_account.deletion_error";
		}
		try {
			com.adventnet.ds.query.UpdateQuery updateQuery = new com.adventnet.ds.query.UpdateQueryImpl("O365RestAPIDetails");
			updateQuery.setCriteria(new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("USER_NAME", null);
			updateQuery.setUpdateColumn("PASSWORD", null);
			// With no application details row nothing changes, and SUCCESS is still returned.
			DataAccess.update(updateQuery);
			MSRestAPIHandler.resetRestApiCache(accountId);
			O365CredentialProvider.clearCredentialForAccountID(accountId);
			return "SUCCESS";
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to delete the service account of " + tenant, e);
			return "aad.config.service_account.deletion_error";
		}
	}

	/** USER_NAME and PASSWORD of the account's service account; empty (logged) when they cannot be read. */
	private static JSONObject getServiceAccount(Long accountId) {
		try {
			JSONObject details = MSRestAPIHandler.getRestAPIDetailsByAccoundId(accountId, true);
			// A null result becomes empty, so callers' opt lookups give a null user name and
			// password.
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
			// A result without HAS_ERRORS counts as failed.
			JSONObject accountStatus = new JSONObject().put("SUCCESS", !result.optBoolean("HAS_ERRORS", true));
			if (result.optBoolean("HAS_ERRORS", true)) {
				accountStatus.put("ERRORS", new JSONObject().put("ACCOUNT_ERRORS", result.optJSONArray("ERRORS") == null ? new JSONArray() : result.getJSONArray("ERRORS")));
			}
			DataObject dataObject = DataAccess.get(ACCOUNTS, new Criteria(Column.getColumn(ACCOUNTS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Row row = dataObject.getRow(ACCOUNTS);
			// If the account was removed meanwhile nothing is stored, but the cache is still
			// reloaded.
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
		// Declared outside the try so the finally block can release it.
		com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo sessionInfo = null;
		try {
			sessionInfo = com.calvodex.o365.server.powershell.PSNativeHandler.acquireSessions(getCredential(accountId),
					new com.calvodex.o365.server.powershell.O365SessionHandler.SessionType[]{com.calvodex.o365.server.powershell.O365SessionHandler.SessionType.EXCHANGE});
			if (sessionInfo == null) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - no Exchange session to enable the unified audit log of account " + accountId);
				return;
			}
			com.calvodex.o365.server.powershell.NativeException ne = new com.calvodex.o365.server.powershell.NativeException();
			// Command errors are gathered in ne rather than thrown, so they are checked after the
			// call.
			com.calvodex.o365.server.powershell.PSNativeHandler.execExchangeCommandSyncList("Set-AdminAuditLogConfig -UnifiedAuditLogIngestionEnabled $true", new String[0], sessionInfo, ne);
			if (ne.getErrors() != null && !ne.getErrors().isEmpty()) {
				CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to enable the unified audit log of account " + accountId + ": " + ne.getMessage());
			}
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "Office365Handler - unable to enable the unified audit log of account " + accountId, e);
		} finally {
			// Released on every path once acquired, failures included.
			if (sessionInfo != null) {
				sessionInfo.releaseSession();
			}
		}
	}
}
