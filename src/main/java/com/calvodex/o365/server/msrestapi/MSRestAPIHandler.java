package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Azure AD application each tenant account uses for Microsoft Graph (table
 * O365RestAPIDetails: APPLICATION_ID, APPLICATION_SECRET, APPLICATION_CERTIFICATE, ...) and the
 * plain REST call the collectors and actions make with its tokens.
 */
public class MSRestAPIHandler {

	private static final String REST_API_DETAILS = "O365RestAPIDetails";

	private static final ConcurrentHashMap<Long, JSONObject> accountVsRestAPIDetails = new ConcurrentHashMap<>();

	/**
	 * The account's application row as JSON; with the account's details (O365_ACCOUNT,
	 * AZURE_ENVIRONMENT) added when withAccountDetails, as the token credentials need them. Empty
	 * when no application is configured.
	 */
	public static JSONObject getRestAPIDetailsByAccoundId(Long accountId, boolean withAccountDetails) throws Exception {
		JSONObject details = new JSONObject();
		DataObject dataObject = DataAccess.get(REST_API_DETAILS, new Criteria(Column.getColumn(REST_API_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow(REST_API_DETAILS);
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					details.put(column, row.get(column));
				}
			}
		}
		if (withAccountDetails) {
			JSONObject account = Office365Handler.getAccountsCache(accountId);
			for (String key : new String[]{"O365_ACCOUNT", "AZURE_ENVIRONMENT", "AZURE_AD_APP_STATUS"}) {
				// Values from the application row win over the account's.
				if (account.has(key) && !details.has(key)) {
					details.put(key, account.get(key));
				}
			}
		}
		return details;
	}

	/**
	 * The application details (with the account's) of the tenant a user belongs to: the account
	 * whose tenant, or one of whose domains (O365Domains), is the domain of the user principal
	 * name. Empty when no configured tenant has that domain.
	 */
	public static JSONObject getRestApiDetailsByUser(String userName) throws Exception {
		// Without an '@' the index is -1, so the whole user name is taken as the domain.
		String domainName = userName == null ? null : userName.substring(userName.indexOf('@') + 1);
		Long accountId = Office365Handler.getAccountId(domainName);
		if (accountId == null && domainName != null) {
			DataObject domains = DataAccess.get("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			if (!domains.isEmpty()) {
				accountId = (Long) domains.getFirstRow("O365Domains").get("O365_ACCOUNT_ID");
			}
		}
		return accountId == null ? new JSONObject() : getRestAPIDetailsByAccoundId(accountId, true);
	}

	/** Forgets the kept application details of the account, so the next read takes the stored ones. */
	public static void resetRestApiCache(Long accountId) {
		accountVsRestAPIDetails.remove(accountId);
	}

	/** The account's application details (with account details), read once and kept. */
	public static JSONObject getRestApiCache(Long accountId) {
		// Two threads may both read the row on a miss; the later put wins and both results are the
		// same.
		JSONObject details = accountVsRestAPIDetails.get(accountId);
		if (details == null) {
			try {
				details = getRestAPIDetailsByAccoundId(accountId, true);
				// An empty result (no application yet) is kept too, until resetRestApiCache; a
				// failed read is not kept, so the next call tries again.
				accountVsRestAPIDetails.put(accountId, details);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "MSRestAPIHandler - unable to read the application of account " + accountId, e);
				details = new JSONObject();
			}
		}
		return details;
	}

	/**
	 * The SharePoint root URL of the account's tenant in its Azure cloud, e.g.
	 * https://contoso.sharepoint.com/ for the tenant contoso.onmicrosoft.com; ends with a slash.
	 */
	public static String getSharePointEndPoint(Long accountId) {
		JSONObject account = Office365Handler.getAccountsCache(accountId);
		String tenant = account.getString("O365_ACCOUNT");
		// E.g. contoso.onmicrosoft.com gives contoso; a name without a dot is used whole.
		String tenantName = tenant.contains(".") ? tenant.substring(0, tenant.indexOf('.')) : tenant;
		return MessageFormat.format(Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(account)).sharePoint(), tenantName);
	}

	/**
	 * Whether the application (its stored APPLICATION_PROPERTIES JSON) holds one of the roles: a
	 * directory role by display name (directoryRoles) or an application role by id, found anywhere
	 * in the properties. False when there are no properties or they are not JSON.
	 */
	public static boolean checkAppAccountPermissions(String applicationProperties, String[] roleNames, String[] roleIds) {
		if (applicationProperties == null || applicationProperties.isEmpty() || "null".equals(applicationProperties)) {
			return false;
		}
		Object properties;
		try {
			properties = applicationProperties.trim().startsWith("[") ? new JSONArray(applicationProperties) : new JSONObject(applicationProperties);
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "MSRestAPIHandler - application properties are not JSON", e);
			return false;
		}
		Set<String> wanted = new HashSet<>();
		// Names and ids go into one set, so either kind matches any string value anywhere in the
		// properties, not only under directoryRoles. Elements must not be null.
		for (String[] values : new String[][]{roleNames, roleIds}) {
			for (int i = 0; values != null && i < values.length; i++) {
				wanted.add(values[i].toLowerCase());
			}
		}
		return containsValue(properties, wanted);
	}

	private static boolean containsValue(Object value, Set<String> wanted) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			for (String key : object.keySet()) {
				if (containsValue(object.get(key), wanted)) {
					return true;
				}
			}
			return false;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				if (containsValue(array.get(i), wanted)) {
					return true;
				}
			}
			return false;
		}
		// Only string values are compared, ignoring case; keys, numbers and booleans never match.
		return value instanceof String && wanted.contains(((String) value).toLowerCase());
	}

	/** Whether the account's application is set up for REST collection (status SUCCESS). */
	public static boolean restAPIEnabled(String azureADAppStatus) {
		// Null gives false.
		return "SUCCESS".equalsIgnoreCase(azureADAppStatus == null ? null : azureADAppStatus.trim());
	}

	/**
	 * The current value of one property of the user (id or user principal name) as Graph returns
	 * it, read with the account's application token from the given Graph endpoint; null when the
	 * user has no such property.
	 */
	public static com.google.gson.JsonElement getExistingDataForUser(String identity, Long accountId, String endPoint, String propertyName) throws Exception {
		com.calvodex.o365.server.msrestapi.token.AppCredential appCredential = com.calvodex.o365.server.msrestapi.token.CredentialManager.getAppCredentialFor(getRestApiCache(accountId));
		String token = appCredential.getToken(endPoint);
		String url = endPoint + "v1.0/users/" + com.calvodex.o365.server.restapi.RestAPIUtil.encodeURL(identity) + "?$select=" + propertyName;
		String response = makeRestCall(url, token, "GET", "");
		com.google.gson.JsonObject user = new com.google.gson.JsonParser().parse(response).getAsJsonObject();
		// Null when the property is missing from the reply; a property Graph sends as null comes
		// back as JSON null.
		return user.get(propertyName);
	}

	/**
	 * Sets the reply URLs of each account's Azure AD application (APPLICATION_OBJECT_ID of the
	 * account's REST API details) to the URLs the server is now reached on, with the application's
	 * own token; accounts whose application is not ready are skipped and a failing account is logged.
	 */
	public static void updateReplyURLS() {
		for (Long accountId : Office365Handler.getAccountsCache().keySet()) {
			try {
				JSONObject restApiDetails = getRestApiCache(accountId);
				// Accounts whose application status is not SUCCESS, or which have no application
				// object id, are skipped.
				if (restApiDetails == null || !restAPIEnabled(restApiDetails.optString("AZURE_AD_APP_STATUS", null)) || restApiDetails.optString("APPLICATION_OBJECT_ID", null) == null) {
					continue;
				}
				String environment = Office365Handler.getOptAzureEnvironment(Office365Handler.getAccountsCache(accountId));
				Environment endPoint = Environment.getEnvironmentName(environment);
				String token = com.calvodex.o365.server.msrestapi.token.CredentialManager.getAppCredentialFor(restApiDetails).getToken(endPoint.msGraph());
				com.calvodex.o365.server.configuration.AzureADTenantConfiguration.patchReplyURLS(endPoint, token, restApiDetails.getString("APPLICATION_OBJECT_ID"),
						com.calvodex.o365.server.configuration.AzureADTenantConfiguration.getReplyURLs(environment));
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "MSRestAPIHandler - unable to update the reply URLs of account " + accountId, e);
			}
		}
	}

	/**
	 * The objects of one relationship of the user (id or user principal name), such as memberOf or
	 * joinedTeams, as Graph lists them (all pages), read with the account's application token from
	 * the given Graph endpoint. Failures of the calls come as MSRestAPIException.
	 */
	public static com.google.gson.JsonElement getExistingRelationShip(String identity, Long accountId, String endPoint, String relationShip) throws MSRestAPIException {
		try {
			com.calvodex.o365.server.msrestapi.token.AppCredential appCredential = com.calvodex.o365.server.msrestapi.token.CredentialManager.getAppCredentialFor(getRestApiCache(accountId));
			String token = appCredential.getToken(endPoint);
			String url = endPoint + "v1.0/users/" + com.calvodex.o365.server.restapi.RestAPIUtil.encodeURL(identity) + "/" + relationShip;
			com.google.gson.JsonArray objects = new com.google.gson.JsonArray();
			while (url != null) {
				com.google.gson.JsonObject page = new com.google.gson.JsonParser().parse(makeRestCall(url, token, "GET", null)).getAsJsonObject();
				if (page.has("value")) {
					objects.addAll(page.getAsJsonArray("value"));
				}
				// Graph's nextLink is a full URL, so it replaces the URL for the next page; the
				// loop ends on the page without one.
				url = page.has("@odata.nextLink") ? page.get("@odata.nextLink").getAsString() : null;
			}
			return objects;
		} catch (MSRestAPIException e) {
			// Rethrown as is so it is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			// A RestAPIException from makeRestCall keeps its status code through statusOf.
			throw new MSRestAPIException(e);
		}
	}

	/**
	 * Reads the tenant's users (OBJECT_CLASS User) or groups (Group) from the Graph delta listing
	 * with the given attributes, read with the account's application token, and hands each object to
	 * the listener (updateData), page by page. The delta link is not kept, so each run reads the
	 * full listing.
	 */
	public static void refreshImmutableIds(JSONObject accountDetails, java.util.ArrayList<String> attributeNames, com.calvodex.o365.server.reports.listener.AbstractListener listener) throws Exception {
		Long accountId = accountDetails.getLong("O365_ACCOUNT_ID");
		String endPoint = Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(Office365Handler.getAccountsCache(accountId))).msGraph();
		String token = com.calvodex.o365.server.msrestapi.token.CredentialManager.getAppCredentialFor(getRestApiCache(accountId)).getToken(endPoint);
		String objectClass = accountDetails.optString("OBJECT_CLASS", "");
		String collection = objectClass.equalsIgnoreCase("User") ? "users" : objectClass.equalsIgnoreCase("Group") ? "groups" : null;
		if (collection == null) {
			throw new IllegalArgumentException("No Graph listing for object class " + objectClass);
		}
		// The loop follows nextLink only; the last page carries the delta link instead, which ends
		// the loop.
		String url = endPoint + "v1.0/" + collection + "/delta?$select=" + String.join(",", attributeNames);
		while (url != null) {
			JSONObject page = new JSONObject(makeRestCall(url, token, "GET", null));
			JSONArray values = page.optJSONArray("value");
			for (int i = 0; values != null && i < values.length(); i++) {
				// The cast picks the updateData overload that takes an Object; an exception from
				// the listener stops the whole run.
				listener.updateData((Object) values.getJSONObject(i));
			}
			url = page.optString("@odata.nextLink", null);
		}
	}

	/**
	 * Calls the URL with the bearer token and returns the response body. A body is sent (as JSON)
	 * with POST, PATCH and PUT when given. A status of 400 or above, or no response, fails with the
	 * status (-1 when none) and the body.
	 */
	public static String makeRestCall(String url, String token, String method, String body) throws RestAPIException {
		try {
			HttpClient.Builder clientBuilder = HttpClient.newBuilder()
					.connectTimeout(Duration.ofSeconds(ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10L)));
			if (ProductHandler.isProxyConfigured()) {
				JSONObject proxy = ProductHandler.getProxySettingsCache();
				clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getString("SERVER_NAME"), proxy.getInt("PORT"))));
			}
			String requestMethod = method == null ? "GET" : method.toUpperCase();
			// A body given with GET or DELETE is dropped; Content-Type is JSON on every request.
			boolean hasBody = body != null && !body.isEmpty() && !"GET".equals(requestMethod) && !"DELETE".equals(requestMethod);
			// The read timeout defaults to 600 seconds and the connect timeout above to 10, unless
			// the execution policy sets them.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(ProductHandler.getExecutionPolicy().optLong("REST_API_READ_TIMEOUT", 600L)))
					.header("Authorization", "Bearer " + token)
					.header("Content-Type", "application/json")
					.method(requestMethod, hasBody ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
					.build();
			// Redirects are not followed (the HttpClient default), so a 3xx response is returned
			// as the body.
			HttpResponse<String> response = clientBuilder.build().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 400) {
				throw new RestAPIException(response.statusCode(), response.body(), new Exception(response.body()), url);
			}
			return response.body();
		} catch (RestAPIException e) {
			throw e;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller's thread still sees the interruption.
			Thread.currentThread().interrupt();
			throw new RestAPIException(-1, e.getMessage(), e, url);
		} catch (Exception e) {
			throw new RestAPIException(-1, e.getMessage(), e, url);
		}
	}

	private static final ConcurrentHashMap<Long, ConcurrentHashMap<String, String>> sensitivityLabels = new ConcurrentHashMap<>();

	/**
	 * The directory (GUID) of the tenant, read from the tenant's OpenID configuration at the
	 * environment's login endpoint (its token endpoint names the directory).
	 */
	public static String getTenantId(Environment env, String tenantName, Long accountId) throws Exception {
		String loginUrl = env.loginUrl();
		// E.g. tenant contoso.onmicrosoft.com gives <login
		// URL>/contoso.onmicrosoft.com/.well-known/openid-configuration.
		String url = (loginUrl.endsWith("/") ? loginUrl : loginUrl + "/") + tenantName + "/.well-known/openid-configuration";
		JSONObject configuration = new JSONObject(makeRestCall(url, null, "GET", null));
		String tokenEndpoint = configuration.getString("token_endpoint");
		String path = URI.create(tokenEndpoint).getPath();
		String tenantId = path.startsWith("/") ? path.substring(1) : path;
		tenantId = tenantId.contains("/") ? tenantId.substring(0, tenantId.indexOf('/')) : tenantId;
		CommonConstants.logger.log(Level.FINE, "MSRestAPIHandler - tenant of account " + accountId + " is " + tenantId);
		return tenantId;
	}

	/**
	 * The name of the account's sensitivity label with the given id; the labels are read once per
	 * account (GET_SENSITIVE_LABEL) and read again when an unknown id comes. The id itself when no
	 * label has it.
	 */
	public static String getSensitivityLabels(Long accountId, String labelId) {
		ConcurrentHashMap<String, String> labels = sensitivityLabels.get(accountId);
		// An id not in the kept map triggers a fresh read, so every lookup of an unknown id costs
		// a call.
		if (labels == null || !labels.containsKey(labelId)) {
			labels = new ConcurrentHashMap<>();
			try {
				com.calvodex.o365.server.restapi.RestAPIRequest request = com.calvodex.o365.server.restapi.RestAPIUtil.getRestAPIRequest("GET_SENSITIVE_LABEL", accountId);
				JSONObject result = new JSONObject();
				com.calvodex.o365.server.restapi.RestAPIUtil.makeRestCall(request.getToken(), result, request, accountId);
				// An error reply stores an empty map, so later lookups read again.
				if (!result.optBoolean("IS_ERROR", false)) {
					JSONArray values = result.optJSONArray("value");
					for (int i = 0; values != null && i < values.length(); i++) {
						JSONObject label = values.getJSONObject(i);
						// A label without a name is named by its id.
						labels.put(label.optString("id", ""), label.optString("name", label.optString("id", "")));
					}
				}
				// The fresh map replaces the old one; on an exception nothing is stored and the id
				// itself is returned.
				sensitivityLabels.put(accountId, labels);
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "MSRestAPIHandler - unable to read the sensitivity labels of account " + accountId, e);
			}
		}
		String name = labels.get(labelId);
		return name == null ? labelId : name;
	}
}
