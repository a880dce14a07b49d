package com.calvodex.wsmfw.apf.module.oauth.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.iamapps.server.APFAppResponseAttribute;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFSSOModuleUtil;
import com.calvodex.wsmfw.apf.module.oauth.APFOAuthConstants;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OAuth / OpenID Connect single sign-on of app configurations: whether it is configured (the
 * OAUTH_SSO module of the configuration), its client settings (APFOAuthConfigProps, one row per
 * configuration: OAUTH_CONFIG_IDENTIFIER, CLIENT_ID, CLIENT_SECRET, ALGORITHM, redirect URIs, token
 * settings), the app's defaults (APFOAuthProps), the claims it sends
 * (APFOAuthClaimAttributeMapping), its signing keys (APFOAuthKeys), the authorize requests waiting
 * for the user's login (APFOAuthAuthorizationReqBuffer) and their audit (APFOAuthAuthorizationAudit).
 */
public class APFOAuthHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFOAuthHandler.class.getName());

	public static final String MODULE_NAME = "OAUTH_SSO";
	private static final String CLAIM_ATTRIBUTE_TABLE = "APFOAuthClaimAttributeMapping";
	private static final String CONFIG_TABLE = "APFOAuthConfigProps";
	private static final String BUFFER_TABLE = "APFOAuthAuthorizationReqBuffer";
	private static final String AUDIT_TABLE = "APFOAuthAuthorizationAudit";
	private static final String KEYS_TABLE = "APFOAuthKeys";

	/** How long an authorize request waits for the user's login. */
	private static final long AUTHORIZATION_REQUEST_VALIDITY_IN_MILLIS = 10 * 60 * 1000L;

	/** The claims each OpenID Connect scope asks for. */
	private static final JSONObject SCOPE_CLAIMS = new JSONObject()
			.put("openid", new JSONArray().put("sub"))
			.put("profile", new JSONArray(Arrays.asList("name", "family_name", "given_name", "middle_name", "nickname", "preferred_username", "profile", "picture", "website", "gender", "birthdate", "zoneinfo", "locale", "updated_at")))
			.put("email", new JSONArray(Arrays.asList("email", "email_verified")))
			.put("address", new JSONArray().put("address"))
			.put("phone", new JSONArray(Arrays.asList("phone_number", "phone_number_verified")));

	/** Claims an app sends when neither its configuration nor the app defines any: the user's e-mail address. */
	private static final String DEFAULT_OAUTH_MAPPING_ATTRIBUTE = "{\"1\":{\"email\":\"PRIMARY_EMAIL\"}}";

	/** Whether OAuth SSO is set up for the configuration; with checkEnabled, also that the module is enabled for it. */
	public static boolean isOAuthSSOConfiguredForApp(Long appConfigId, boolean checkEnabled)
	{
		return APFSSOModuleUtil.isModuleConfigured(appConfigId, MODULE_NAME, checkEnabled);
	}

	/** The claims mapped for the configuration (one object per APFOAuthClaimAttributeMapping row). */
	public static JSONArray getOAuthClaimAttributes(Long appConfigId)
	{
		return APFSSOModuleUtil.getMappedAttributes(CLAIM_ATTRIBUTE_TABLE, appConfigId);
	}

	public static void flushMappedClaimAttribDetails(Long appConfigId) throws Exception
	{
		APFSSOModuleUtil.deleteMappedAttributes(CLAIM_ATTRIBUTE_TABLE, appConfigId);
	}

	public static void setOAuthClaimAttribute(Long appConfigId, JSONArray claimAttributes) throws Exception
	{
		APFSSOModuleUtil.addMappedAttributes(CLAIM_ATTRIBUTE_TABLE, appConfigId, claimAttributes);
	}

	/** The plain values of the attributes (a JSON array for multi-valued ones) by attribute name. */
	public static JSONObject convertValueForAttributes(JSONObject attributes)
	{
		JSONObject values = new JSONObject();
		for (String name : attributes.keySet())
		{
			Object attribute = attributes.get(name);
			if (attribute instanceof APFAppResponseAttribute)
			{
				APFAppResponseAttribute<?> responseAttribute = (APFAppResponseAttribute<?>) attribute;
				Object value = responseAttribute.getAttribValue();
				values.put(name, responseAttribute.isMultiValued() && !(value instanceof JSONArray) ? new JSONArray().put(value) : value);
			}
			else
			{
				values.put(name, attribute);
			}
		}
		return values;
	}

	// ------------------------------------------------------------ client settings

	/** The settings of the OAuth configuration whose column has the value; empty when there is none. */
	public static JSONObject getOauthConfigProps(String columnName, Object value)
	{
		Row row = DBUtil.getFirstRow(CONFIG_TABLE, new Criteria(Column.getColumn(CONFIG_TABLE, columnName), value, QueryConstants.EQUAL));
		return row == null ? new JSONObject() : DBUtil.getRowAsJSON(row);
	}

	public static JSONObject getOauthConfigProps(String clientId)
	{
		return getOauthConfigProps("CLIENT_ID", clientId);
	}

	public static JSONObject getOauthConfigProps(Long appConfigId)
	{
		return getOauthConfigProps("APP_CONFIG_ID", appConfigId);
	}

	/** The app's OAuth defaults (APFOAuthProps: DEFAULT_APP_ATTRIB_MAPPING), or null. */
	public static JSONObject getOAuthProps(Long appId)
	{
		Row row = DBUtil.getFirstRow("APFOAuthProps", new Criteria(Column.getColumn("APFOAuthProps", "APP_ID"), appId, QueryConstants.EQUAL));
		return row == null ? null : DBUtil.getRowAsJSON(row);
	}

	/** The client's own public key (CLIENT_PUBLIC_KEY, Base64 X.509) used to check its private_key_jwt assertions, as PUBLIC_KEY. */
	public static JSONObject getOauthJWKSProps(String clientId) throws Exception
	{
		JSONObject configProps = getOauthConfigProps(clientId);
		if (!configProps.has("CLIENT_PUBLIC_KEY"))
		{
			throw new Exception("No public key is registered for the client " + clientId);
		}
		return new JSONObject().put("PUBLIC_KEY", configProps.getString("CLIENT_PUBLIC_KEY"));
	}

	public static boolean isValidTokenRequest(String oauthConfigIdentifier, String clientId)
	{
		return clientId != null && clientId.equals(getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier).optString("CLIENT_ID", null));
	}

	public static boolean isValidTokenRequest(String oauthConfigIdentifier, Long appConfigId)
	{
		JSONObject configProps = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
		return appConfigId != null && configProps.has("APP_CONFIG_ID") && appConfigId.equals(configProps.getLong("APP_CONFIG_ID"));
	}

	public static boolean isValidClientId(String clientId, Long appConfigId)
	{
		return clientId != null && clientId.equals(getOauthConfigProps(appConfigId).optString("CLIENT_ID", null));
	}

	/** Whether the configuration is enabled and its OAuth SSO module too. */
	public static boolean isOauthAppEnabled(Long appConfigId)
	{
		Row appConfigRow = DBUtil.getFirstRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return appConfigRow != null && Boolean.TRUE.equals(appConfigRow.get("IS_ENABLED")) && isOAuthSSOConfiguredForApp(appConfigId, true);
	}

	/** Whether the configuration identifier names an OAuth configuration that may log users in now. */
	public static boolean isValidToOAuthLogin(String oauthConfigIdentifier)
	{
		JSONObject configProps = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", oauthConfigIdentifier);
		return configProps.has("APP_CONFIG_ID") && isOauthAppEnabled(configProps.getLong("APP_CONFIG_ID"));
	}

	/** Whether the URI is one of the configuration's URIs in the column (a JSON array, or a comma / line separated list). */
	public static boolean isValidCallbackURI(Long appConfigId, String columnName, String uri)
	{
		Object configured = getOauthConfigProps(appConfigId).opt(columnName);
		if (configured == null || uri == null)
		{
			return false;
		}
		String uris = configured.toString().trim();
		List<String> uriList = new ArrayList<>();
		if (uris.startsWith("["))
		{
			for (Object value : new JSONArray(uris))
			{
				uriList.add(value.toString().trim());
			}
		}
		else
		{
			for (String value : uris.split("[,\\r\\n]+"))
			{
				uriList.add(value.trim());
			}
		}
		return uriList.contains(uri);
	}

	// ------------------------------------------------------------ signing keys

	/** The key the configuration signs with now (KID, ALGORITHM, PUBLIC_KEY, PRIVATE_KEY); one is made when it has none. */
	public static JSONObject getCurrentKeyInfo(Long appConfigId) throws Exception
	{
		Row keyRow = DBUtil.getFirstRow(KEYS_TABLE, new Criteria(Column.getColumn(KEYS_TABLE, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(KEYS_TABLE, "IS_CURRENT"), Boolean.TRUE, QueryConstants.EQUAL)));
		if (keyRow != null)
		{
			return DBUtil.getRowAsJSON(keyRow);
		}
		String algorithm = getOauthConfigProps(appConfigId).optString("ALGORITHM", "RS256");
		return addKey(appConfigId, algorithm.startsWith("RS") ? algorithm : "RS256");
	}

	/** The configuration's key with the key id (and algorithm) given; the current key when no key id is given. */
	public static JSONObject getKeyInfo(Long appConfigId, String kid, String algorithm) throws Exception
	{
		if (kid == null)
		{
			return getCurrentKeyInfo(appConfigId);
		}
		Criteria criteria = new Criteria(Column.getColumn(KEYS_TABLE, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(KEYS_TABLE, "KID"), kid, QueryConstants.EQUAL));
		if (algorithm != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(KEYS_TABLE, "ALGORITHM"), algorithm, QueryConstants.EQUAL));
		}
		Row keyRow = DBUtil.getFirstRow(KEYS_TABLE, criteria);
		return keyRow == null ? new JSONObject() : DBUtil.getRowAsJSON(keyRow);
	}

	private static JSONObject addKey(Long appConfigId, String algorithm) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		JSONObject key = new JSONObject();
		key.put("APP_CONFIG_ID", appConfigId);
		key.put("KID", UUID.randomUUID().toString());
		key.put("ALGORITHM", algorithm);
		key.put("PUBLIC_KEY", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
		key.put("PRIVATE_KEY", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
		key.put("IS_CURRENT", Boolean.TRUE);
		key.put("CREATED_TIME", System.currentTimeMillis());
		if (!DBUtil.addRow(KEYS_TABLE, key))
		{
			throw new Exception("Could not store the signing key of the configuration " + appConfigId);
		}
		return key;
	}

	// ------------------------------------------------------------ authorize requests

	/** Keeps the authorize request (its OAuth parameters) until the user has logged in; returns its request id. */
	public static String addAuthorizationReqBuffer(HttpServletRequest request, Long auditId) throws Exception
	{
		String configIdentifier = APFOAuthRequestHandler.getURLPaths(request.getRequestURI()).getString("CONFIG_IDENTIFIER");
		JSONObject configProps = getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier);
		JSONObject requestParams = new JSONObject();
		for (String paramName : APFOAuthConstants.AUTHORIZED_REQUEST_PARAMS)
		{
			if (request.getParameter(paramName) != null)
			{
				requestParams.put(paramName, request.getParameter(paramName));
			}
		}
		String oauthRequestId = UUID.randomUUID().toString();
		Row bufferRow = new Row(BUFFER_TABLE);
		bufferRow.set("OAUTH_REQUEST_ID", oauthRequestId);
		bufferRow.set("APP_CONFIG_ID", configProps.getLong("APP_CONFIG_ID"));
		bufferRow.set("REQUEST_PARAMS", requestParams.toString());
		bufferRow.set("AUDIT_ID", auditId);
		bufferRow.set("CREATED_TIME", System.currentTimeMillis());
		DataObject bufferDO = new WritableDataObject();
		bufferDO.addRow(bufferRow);
		CommonUtil.getPersistence().add(bufferDO);
		return oauthRequestId;
	}

	/** A new authorization for a refresh token grant, carrying over the user, authentication and request of the token's authorization. */
	public static Long addAuthorizationReqBuffer(JSONObject refreshTokenDetails) throws Exception
	{
		Row bufferRow = new Row(BUFFER_TABLE);
		bufferRow.set("OAUTH_REQUEST_ID", UUID.randomUUID().toString());
		for (String column : new String[]{"APP_CONFIG_ID", "USER_ID", "ENTITY_ID", "AUTHENTICATED_TIME", "AUTHENTICATED_TYPE", "REQUEST_PARAMS"})
		{
			bufferRow.set(column, refreshTokenDetails.opt(column));
		}
		bufferRow.set("CREATED_TIME", System.currentTimeMillis());
		DataObject bufferDO = new WritableDataObject();
		bufferDO.addRow(bufferRow);
		bufferDO = CommonUtil.getPersistence().add(bufferDO);
		return (Long) bufferDO.getFirstRow(BUFFER_TABLE).get("AUTHORIZATION_ID");
	}

	/** The authorization with SCOPE, RESPONSE_TYPE, REDIRECT_URI and nonce taken from its request; empty when there is none. */
	public static JSONObject getOauthRequestDetails(Long authorizationId)
	{
		Row bufferRow = DBUtil.getFirstRow(BUFFER_TABLE, new Criteria(Column.getColumn(BUFFER_TABLE, "AUTHORIZATION_ID"), authorizationId, QueryConstants.EQUAL));
		if (bufferRow == null)
		{
			return new JSONObject();
		}
		JSONObject details = DBUtil.getRowAsJSON(bufferRow);
		JSONObject requestParams = new JSONObject(details.optString("REQUEST_PARAMS", "{}"));
		details.putOpt("SCOPE", requestParams.optString("scope", null));
		details.putOpt("RESPONSE_TYPE", requestParams.optString("response_type", null));
		details.putOpt("REDIRECT_URI", requestParams.optString("redirect_uri", null));
		details.putOpt("nonce", requestParams.optString("nonce", null));
		return details;
	}

	/** The kept request's OAuth parameters with AUTHORIZATION_ID, APP_CONFIG_ID, AUDIT_ID and the user's authentication. */
	public static JSONObject getOAuthRequestParams(String oauthRequestId) throws Exception
	{
		Row bufferRow = getBufferRow(oauthRequestId);
		if (bufferRow == null)
		{
			throw new Exception("Unknown OAuth request " + oauthRequestId);
		}
		JSONObject params = new JSONObject(bufferRow.get("REQUEST_PARAMS").toString());
		for (String column : new String[]{"AUTHORIZATION_ID", "APP_CONFIG_ID", "AUDIT_ID", "USER_ID", "ENTITY_ID", "AUTHENTICATED_TYPE", "AUTHENTICATED_TIME"})
		{
			params.putOpt(column, bufferRow.get(column));
		}
		return params;
	}

	/** Whether the request is kept, not yet used by a login and not older than its validity. */
	public static boolean validateOAuthRequest(String oauthRequestId)
	{
		Row bufferRow = getBufferRow(oauthRequestId);
		return bufferRow != null && bufferRow.get("USER_ID") == null
				&& System.currentTimeMillis() - (Long) bufferRow.get("CREATED_TIME") <= AUTHORIZATION_REQUEST_VALIDITY_IN_MILLIS;
	}

	/** Records the logged-in user on the kept request (login id, entity, password authentication, time). */
	public static void updateAuthorizationReqBuffer(HttpServletRequest request, String oauthRequestId) throws Exception
	{
		Row bufferRow = getBufferRow(oauthRequestId);
		JSONObject userDetails = getApplicationsImpl().getUserLoginDetails((Long) bufferRow.get("APP_CONFIG_ID"), request);
		JSONObject update = new JSONObject();
		update.put("USER_ID", userDetails.optLong("LOGIN_ID"));
		update.put("ENTITY_ID", userDetails.optLong("ENTITY_ID"));
		update.put("AUTHENTICATED_TYPE", "pwd");
		update.put("AUTHENTICATED_TIME", System.currentTimeMillis());
		DBUtil.updateRow(BUFFER_TABLE, new Criteria(Column.getColumn(BUFFER_TABLE, "OAUTH_REQUEST_ID"), oauthRequestId, QueryConstants.EQUAL), update);
	}

	private static Row getBufferRow(String oauthRequestId)
	{
		return DBUtil.getFirstRow(BUFFER_TABLE, new Criteria(Column.getColumn(BUFFER_TABLE, "OAUTH_REQUEST_ID"), oauthRequestId, QueryConstants.EQUAL));
	}

	// ------------------------------------------------------------ audit

	/** Audits an authorize request (configuration, client, address, time); returns the audit id. */
	public static Long auditOAuthAuthorizationRequest(HttpServletRequest request) throws Exception
	{
		String configIdentifier = APFOAuthRequestHandler.getURLPaths(request.getRequestURI()).getString("CONFIG_IDENTIFIER");
		Row auditRow = new Row(AUDIT_TABLE);
		auditRow.set("APP_CONFIG_ID", getOauthConfigProps("OAUTH_CONFIG_IDENTIFIER", configIdentifier).optLong("APP_CONFIG_ID"));
		auditRow.set("CLIENT_ID", request.getParameter("client_id"));
		auditRow.set("REMOTE_ADDRESS", request.getRemoteAddr());
		auditRow.set("REQUEST_TIME", System.currentTimeMillis());
		DataObject auditDO = new WritableDataObject();
		auditDO.addRow(auditRow);
		auditDO = CommonUtil.getPersistence().add(auditDO);
		return (Long) auditDO.getFirstRow(AUDIT_TABLE).get("AUDIT_ID");
	}

	/** Records the outcome of the audited request: the user, success, and the error message of a failure. */
	public static void updateOAuthAuthorizationAudit(boolean isSuccess, Long userId, String errorMessage, Long auditId)
	{
		JSONObject update = new JSONObject();
		update.put("IS_SUCCESS", isSuccess);
		update.putOpt("USER_ID", userId);
		update.putOpt("ERROR_MESSAGE", errorMessage);
		DBUtil.updateRow(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL), update);
	}

	/** Adds the audited request to the product's application access audit. */
	public static void addAppAccessAudit(HttpServletRequest request, Long auditId) throws Exception
	{
		Row auditRow = DBUtil.getFirstRow(AUDIT_TABLE, new Criteria(Column.getColumn(AUDIT_TABLE, "AUDIT_ID"), auditId, QueryConstants.EQUAL));
		if (auditRow == null)
		{
			LOGGER.log(Level.INFO, "No OAuth authorization audit {0}", auditId);
			return;
		}
		JSONObject userDetails = DBUtil.getRowAsJSON(auditRow);
		userDetails.put("SSO_TYPE", "OAUTH");
		getApplicationsImpl().auditApplicationAccess(request, userDetails);
	}

	// ------------------------------------------------------------ claims

	/**
	 * The attributes the configuration sends, by type (ApplicationConstants.APFAppResponseAttributeType):
	 * {"1": {claim: directory attribute}, "2": {claim: naming format id}}; the app's default mapping
	 * when the configuration maps none.
	 */
	public static JSONObject getOAuthAppAttributeList(Long appConfigId)
	{
		JSONObject attributeList = new JSONObject();
		JSONArray mapped = getOAuthClaimAttributes(appConfigId);
		if (mapped.length() == 0)
		{
			JSONObject oauthProps = getOAuthProps(APFAppHandler.getAppIdFromAppConfigId(appConfigId));
			return new JSONObject(oauthProps != null && oauthProps.has("DEFAULT_APP_ATTRIB_MAPPING") ? oauthProps.getString("DEFAULT_APP_ATTRIB_MAPPING") : getDefaultOAuthMappingAttribute());
		}
		for (int index = 0; index < mapped.length(); index++)
		{
			JSONObject attribute = mapped.getJSONObject(index);
			String type = String.valueOf(attribute.get("ATTRIBUTE_TYPE"));
			if (!attributeList.has(type))
			{
				attributeList.put(type, new JSONObject());
			}
			attributeList.getJSONObject(type).put(attribute.getString("ATTRIBUTE_NAME"), attribute.get("ATTRIBUTE_ID"));
		}
		return attributeList;
	}

	public static String getDefaultOAuthMappingAttribute()
	{
		return DEFAULT_OAUTH_MAPPING_ATTRIBUTE;
	}

	/** The claims the scopes ask for, each as claim name: true. */
	public static JSONObject getScopeClaims(Long appConfigId, Long directoryTypeId, String[] scopes)
	{
		JSONObject claims = new JSONObject();
		for (String scope : scopes)
		{
			JSONArray scopeClaims = SCOPE_CLAIMS.optJSONArray(scope);
			if (scopeClaims != null)
			{
				for (Object claim : scopeClaims)
				{
					claims.put(claim.toString(), true);
				}
			}
		}
		return claims;
	}

	/**
	 * The user's claims: "sub" (the user id) and each mapped claim with the value of its directory
	 * attribute; with requestedClaims, only the claims asked for.
	 */
	public static JSONObject getUserClaims(Long userId, Long appConfigId, JSONObject requestedClaims, JSONObject appAttributes) throws Exception
	{
		JSONObject claims = new JSONObject();
		claims.put("sub", String.valueOf(userId));
		JSONObject directoryAttributes = appAttributes.optJSONObject(String.valueOf(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType()));
		if (directoryAttributes == null || directoryAttributes.length() == 0)
		{
			return claims;
		}
		List<String> claimNames = new ArrayList<>();
		List<Object> attributeNames = new ArrayList<>();
		Iterator<String> keys = directoryAttributes.keys();
		while (keys.hasNext())
		{
			String claimName = keys.next();
			if (requestedClaims == null || requestedClaims.has(claimName))
			{
				claimNames.add(claimName);
				attributeNames.add(directoryAttributes.get(claimName));
			}
		}
		JSONObject values = getApplicationsImpl().getUserAttributeValues(userId, attributeNames.toArray(), null);
		for (int index = 0; index < claimNames.size(); index++)
		{
			Object value = values == null ? null : values.opt(attributeNames.get(index).toString());
			if (value instanceof APFAppResponseAttribute)
			{
				value = ((APFAppResponseAttribute<?>) value).getAttribValue();
			}
			claims.putOpt(claimNames.get(index), value);
		}
		return claims;
	}

	private static APFIntegrationInterface getApplicationsImpl() throws Exception
	{
		return (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	}
}
