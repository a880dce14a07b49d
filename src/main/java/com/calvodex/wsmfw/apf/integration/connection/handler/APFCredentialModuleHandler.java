package com.calvodex.wsmfw.apf.integration.connection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.processor.APFBaseCredentialProcessor;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connections (credentials) of APF applications: the credential types an application supports
 * (APFAppVsAuthCredentialType), the connections made for it (APFAppVsConnections), the endpoint
 * and properties of each connection (APFAuthCredentialsExtn), and the mapping of a connection to
 * an app configuration (APFAppConfigVsAuthCredentials). Credentials themselves are kept by
 * {@link CredentialHandler} under the consumer "APPLICATION".
 */
public class APFCredentialModuleHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFCredentialModuleHandler.class.getName());

	public static final String CONSUMER_NAME = "APPLICATION";
	public static final String CONNECTION_MAPPING_TABLE = "APFAppVsConnections";
	public static final String CONNECTION_EXTN_TABLE = "APFAuthCredentialsExtn";

	/**
	 * Used as the error detail and as the message of thrown exceptions whenever a credential is
	 * not accepted.
	 */
	private static final String VALIDATION_ERROR = "appfw.applications.connection.status.invalid_connection_config";

	/** The credential types the application supports, each with its type name and the OAuth callback URI: {"data": [...]}. */
	public static JSONObject getSupportedConnectionTypes(Long appId, HttpServletRequest request) throws Exception
	{
		JSONArray types = new JSONArray();
		// Read once per call, so every type in the answer carries the same callback URI.
		String redirectUri = getApplicationsImpl().getCredentialOauthCallbackURI(request);
		Iterator<Row> typeRows = DBUtil.getRows("APFAppVsAuthCredentialType", new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL));
		while (typeRows.hasNext())
		{
			Row typeRow = typeRows.next();
			JSONObject attributes = DBUtil.getRowAsJSON(typeRow);
			attributes.put("TYPE", getCredentialTypeName(typeRow));
			attributes.put("REDIRECT_URI", redirectUri);
			// The resource id is the type row's id in string form.
			types.put(new JSONObject().put("id", String.valueOf(typeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID")))
					.put("type", APFResources.ResourceType.APF_APP_CONNECTION_TYPES.getResType()).put("attributes", attributes));
		}
		return new JSONObject().put("data", types);
	}

	/** The visible connections of the application (APP_ID), one page of them: {"data": [...], "meta": {"TOTAL_COUNT": n}}. */
	public static JSONObject getConfiguredConnections(JSONObject attributes) throws Exception
	{
		// Pages count from 1. With the defaults of 25 and 1, page 2 holds the visible connections
		// 25 to 49, counted from 0. A page size or page number of 0 or less gives an empty page.
		int pageSize = attributes.optInt("PAGE_SIZE", 25);
		int pageNumber = attributes.optInt("PAGE_NUMBER", 1);
		JSONArray connections = new JSONArray();
		int total = 0;
		// Paging is done in memory: every mapped connection is loaded, even one outside the page.
		Iterator<Row> mappingRows = DBUtil.getRows(CONNECTION_MAPPING_TABLE, new Criteria(Column.getColumn(CONNECTION_MAPPING_TABLE, "APP_ID"), attributes.getLong("APP_ID"), QueryConstants.EQUAL));
		while (mappingRows.hasNext())
		{
			JSONObject connection = getConnectionData((Long) mappingRows.next().get("AUTH_CREDENTIAL_ID")).getJSONObject("data");
			// A connection without IS_VISIBLE counts as visible. Hidden ones count neither on the
			// page nor in TOTAL_COUNT.
			if (!connection.getJSONObject("attributes").optBoolean("IS_VISIBLE", true))
			{
				continue;
			}
			if (total >= (pageNumber - 1) * pageSize && total < pageNumber * pageSize)
			{
				connections.put(connection);
			}
			// Counts every visible connection, so TOTAL_COUNT is the whole total, not the page
			// size.
			total++;
		}
		JSONObject meta = new JSONObject().put("TOTAL_COUNT", total).put("PAGE_SIZE", pageSize).put("PAGE_NUMBER", pageNumber);
		return new JSONObject().put("data", connections).put("meta", meta);
	}

	/** The connection named by the request's data.id. */
	public static JSONObject getConnectionData(JSONObject request) throws Exception
	{
		// The id may be sent as a number or a string. Text that is not a number throws
		// NumberFormatException.
		return getConnectionData(Long.valueOf(request.getJSONObject("data").get("id").toString()));
	}

	/** The connection as a resource: its credential fields without secrets, name, status, type and extended properties. */
	public static JSONObject getConnectionData(Long authCredentialId) throws Exception
	{
		BaseCredential credential = CredentialHandler.getCredential(authCredentialId);
		JSONObject attributes = credential.getMinimalCredentialObject();
		attributes.put("AUTH_CREDENTIAL_ID", authCredentialId);
		attributes.put("AUTH_CREDENTIAL_STATUS", credential.getCredentialStatus());
		attributes.put("TYPE", credential.getCredentialType() != null ? credential.getCredentialType().getType() : null);
		attributes.put("SUBTYPE", credential.getSubType());
		Row credentialRow = DBUtil.getFirstRow("ADSAuthCredentials", new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
		if (credentialRow != null)
		{
			// A null IS_VISIBLE column counts as visible.
			attributes.put("IS_VISIBLE", credentialRow.get("IS_VISIBLE") == null || (Boolean) credentialRow.get("IS_VISIBLE"));
		}
		Row extnRow = APFCredentialUtil.getExtendedCredentialRow(authCredentialId);
		if (extnRow != null)
		{
			attributes.put("APP_AUTH_CREDENTIAL_TYPE_ID", extnRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));
			attributes.put("API_ENDPOINT_ID", extnRow.get("API_ENDPOINT_ID"));
			attributes.put("ENVIRONMENT_ID", extnRow.get("ENVIRONMENT_ID"));
		}
		Row mappingRow = APFCredentialUtil.getAppVsConnectionMappingRow(authCredentialId);
		if (mappingRow != null)
		{
			attributes.put("APP_ID", mappingRow.get("APP_ID"));
		}
		Row appConfigMappingRow = APFCredentialUtil.getAppConfigVsAuthCredentialMappingRow(authCredentialId);
		if (appConfigMappingRow != null)
		{
			attributes.put("APP_CONFIG_ID", appConfigMappingRow.get("APP_CONFIG_ID"));
		}
		JSONObject data = new JSONObject().put("id", String.valueOf(authCredentialId)).put("type", APFResources.ResourceType.APF_CONNECTIONS.getResType()).put("attributes", attributes);
		return new JSONObject().put("data", data);
	}

	/**
	 * Creates the connection from the request attributes (APP_ID, APP_AUTH_CREDENTIAL_TYPE_ID,
	 * AUTH_CREDENTIAL_NAME and the credential fields): the credential is validated against the
	 * application unless IS_VALIDATE is false. Returns the connection, or {"errors": [...]}.
	 */
	public static JSONObject createNewCredentialEntry(JSONObject attributes, HttpServletRequest request) throws Exception
	{
		try
		{
			Long appId = attributes.getLong("APP_ID");
			// When the request gives no type id, it is taken from the application.
			Long appAuthCredentialTypeId = attributes.has("APP_AUTH_CREDENTIAL_TYPE_ID") ? attributes.getLong("APP_AUTH_CREDENTIAL_TYPE_ID") : APFCredentialUtil.getAppAuthCredentialId(appId);
			// Only an exception from this check stops the creation. A returned value is not used.
			CredentialHandler.isCredentialNameExist(attributes);
			Long authCredentialId = createConnection(appId, appAuthCredentialTypeId, null, attributes);
			// A null id means the credential was not accepted, and no mapping rows were written.
			if (authCredentialId == null)
			{
				return getErrors(VALIDATION_ERROR);
			}
			return getConnectionData(authCredentialId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while creating the connection :: " + e.getMessage(), e);
			// Every failure becomes an "errors" answer, so callers never see the exception. A null
			// message falls back to VALIDATION_ERROR.
			return getErrors(e.getMessage());
		}
	}

	/**
	 * Creates one credential per endpoint (named AUTH_CREDENTIAL_NAME, the later ones with the
	 * endpoint name appended), maps each to the app configuration and keeps its endpoint of the
	 * environment.
	 */
	public static void createCredentialEntryAndMapCredential(Long appId, Long appAuthCredentialTypeId, Long appConfigId, Long environmentId, List<String> endpoints, JSONObject credentialDetails) throws Exception
	{
		String credentialName = credentialDetails.optString("AUTH_CREDENTIAL_NAME", null);
		for (int index = 0; index < endpoints.size(); index++)
		{
			// Each endpoint gets its own copy, because createConnection writes into the details.
			// Names set for one endpoint must not leak into the next endpoint or into the caller's
			// object.
			JSONObject details = new JSONObject(credentialDetails.toString());
			if (index > 0 && credentialName != null)
			{
				// For example, with endpoints ["us", "eu"] and name "Conn", the credentials are
				// named "Conn" and "Conn_eu".
				details.put("AUTH_CREDENTIAL_NAME", credentialName + "_" + endpoints.get(index));
			}
			details.put("ENVIRONMENT_ID", environmentId);
			// An endpoint unknown in the environment gives null, and org.json put drops the key,
			// so no endpoint id is stored.
			details.put("API_ENDPOINT_ID", getEndpointIdForEnvironment(environmentId, endpoints.get(index)));
			details.put("ENDPOINT", endpoints.get(index));
			Long authCredentialId = createConnection(appId, appAuthCredentialTypeId, appConfigId, details);
			if (authCredentialId == null)
			{
				// Connections already created for earlier endpoints are kept when a later one
				// fails.
				throw new Exception(VALIDATION_ERROR);
			}
		}
	}

	/** Updates the connection named by data.id with the request attributes. Returns the connection, or {"errors": [...]}. */
	public static JSONObject modifyCredentialEntry(JSONObject request, HttpServletRequest httpRequest) throws Exception
	{
		try
		{
			JSONObject data = request.getJSONObject("data");
			Long authCredentialId = Long.valueOf(data.get("id").toString());
			JSONObject attributes = data.getJSONObject("attributes");
			updateConnection(authCredentialId, attributes);
			return getConnectionData(authCredentialId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while modifying the connection :: " + e.getMessage(), e);
			return getErrors(e.getMessage());
		}
	}

	/** Updates, for each endpoint of the environment, the connection of the app configuration (APP_CONFIG_ID) on it. */
	public static void modifyCredentialEntry(List<String> endpoints, Long environmentId, JSONObject credentialDetails) throws Exception
	{
		// APP_CONFIG_ID is required, and getLong throws without it.
		Long appConfigId = credentialDetails.getLong("APP_CONFIG_ID");
		for (String endpoint : endpoints)
		{
			// An endpoint not found in the environment yields null and updates nothing.
			Long endpointId = getEndpointIdForEnvironment(environmentId, endpoint);
			// The mapping rows are read again for each endpoint.
			Iterator<Row> mappingRows = DBUtil.getRows("APFAppConfigVsAuthCredentials", new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			while (mappingRows.hasNext())
			{
				Long authCredentialId = (Long) mappingRows.next().get("AUTH_CREDENTIAL_ID");
				Row extnRow = APFCredentialUtil.getExtendedCredentialRow(authCredentialId);
				// Only connections whose stored endpoint is this endpoint are updated. Each of
				// them gets the same details.
				if (extnRow != null && endpointId != null && endpointId.equals(extnRow.get("API_ENDPOINT_ID")))
				{
					updateConnection(authCredentialId, credentialDetails);
				}
			}
		}
	}

	/**
	 * Second step of a two-factor connection: checks the code (TFA_TYPE_ID, TFA_BUFFER_ID, OTP) and
	 * on success creates the connection (or updates AUTH_CREDENTIAL_ID) from the verified properties.
	 */
	public static JSONObject validateTFAResponse(JSONObject request) throws Exception
	{
		try
		{
			// The presence of AUTH_CREDENTIAL_ID alone decides between creating and updating.
			boolean isCreate = !request.has("AUTH_CREDENTIAL_ID");
			JSONObject tfaObject = CredentialHandler.validateTFAResponse(request, request.getLong("TFA_TYPE_ID"), request.getLong("TFA_BUFFER_ID"), request.optString("TYPE", null),
					request.optString("CLIENT_IDENTIFIER_EXPRESSION", null), CONSUMER_NAME, isCreate);
			if (tfaObject == null || !tfaObject.optBoolean("IS_SUCCESS"))
			{
				return getErrors(VALIDATION_ERROR);
			}
			// IS_SUCCESS is a result flag, not a credential field, so it is removed before the
			// properties are stored.
			tfaObject.remove("IS_SUCCESS");
			// The code has just been verified, so the credential is not validated a second time.
			tfaObject.put("IS_VALIDATE", false);
			if (isCreate)
			{
				// The verified properties must carry APP_ID. Without it, the creation answers
				// "errors".
				return createNewCredentialEntry(tfaObject, null);
			}
			Long authCredentialId = request.getLong("AUTH_CREDENTIAL_ID");
			updateConnection(authCredentialId, tfaObject);
			return getConnectionData(authCredentialId);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while validating the TFA response :: " + e.getMessage(), e);
			return getErrors(e.getMessage());
		}
	}

	/**
	 * Runs ACTION (VALIDATE, RENEW or REVOKE) on the connection AUTH_CREDENTIAL_ID and puts the
	 * outcome (IS_SUCCESS, AUTH_CREDENTIAL_STATUS) or "errors" into the response.
	 */
	public static void credentialAction(JSONObject attributes, JSONObject response) throws Exception
	{
		try
		{
			Long authCredentialId = attributes.getLong("AUTH_CREDENTIAL_ID");
			// ACTION defaults to VALIDATE and is matched case-sensitively. Any other value ends in
			// "errors".
			String action = attributes.optString("ACTION", "VALIDATE");
			BaseCredential credential = CredentialHandler.getCredential(authCredentialId);
			// Built before the action. The given attributes are merged over the stored connection
			// values.
			JSONObject moduleProps = getModuleProps(authCredentialId, attributes);
			boolean isSuccess;
			switch (action)
			{
				case "RENEW":
					isSuccess = CredentialHandler.renewCredential(credential, CONSUMER_NAME, moduleProps);
					break;
				case "REVOKE":
					isSuccess = CredentialHandler.revoke(authCredentialId, CONSUMER_NAME, moduleProps);
					break;
				case "VALIDATE":
					isSuccess = CredentialHandler.validate(credential, moduleProps, CONSUMER_NAME);
					break;
				default:
					throw new Exception("Unknown connection action " + action);
			}
			response.put("IS_SUCCESS", isSuccess);
			// Read after the action, so the answer shows the status the action left.
			response.put("AUTH_CREDENTIAL_STATUS", CredentialHandler.getCredentialStatus(authCredentialId).getStatusType());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while running the connection action :: " + e.getMessage(), e);
			// A failure after IS_SUCCESS was set leaves both IS_SUCCESS and "errors" in the
			// response.
			response.put("errors", getErrors(e.getMessage()).getJSONArray("errors"));
		}
	}

	/** Deletes the connection named by data.id (revoking it first when it expires). Returns {"IS_DELETED": ...} or {"errors": [...]}. */
	public static JSONObject destroyCredential(JSONObject request) throws Exception
	{
		try
		{
			Long authCredentialId = Long.valueOf(request.getJSONObject("data").get("id").toString());
			return new JSONObject().put("IS_DELETED", destroyConnection(authCredentialId));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while deleting the connection :: " + e.getMessage(), e);
			return getErrors(e.getMessage());
		}
	}

	/** Deletes every connection mapped to the app configuration. */
	public static void destroyCredential(Long appConfigId) throws Exception
	{
		Iterator<Row> mappingRows = DBUtil.getRows("APFAppConfigVsAuthCredentials", new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		while (mappingRows.hasNext())
		{
			// The first failure stops the loop and propagates, so later connections stay.
			// dropAppCredentials, by contrast, logs and goes on.
			destroyConnection((Long) mappingRows.next().get("AUTH_CREDENTIAL_ID"));
		}
	}

	/** Deletes every connection of the application (when the application itself is deleted). */
	public static void dropAppCredentials(Long appId) throws Exception
	{
		Iterator<Row> mappingRows = DBUtil.getRows(CONNECTION_MAPPING_TABLE, new Criteria(Column.getColumn(CONNECTION_MAPPING_TABLE, "APP_ID"), appId, QueryConstants.EQUAL));
		while (mappingRows.hasNext())
		{
			Long authCredentialId = (Long) mappingRows.next().get("AUTH_CREDENTIAL_ID");
			try
			{
				// One failed deletion is logged, and the remaining connections are still deleted.
				destroyConnection(authCredentialId);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while deleting the connection " + authCredentialId + " :: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The Authorization header(s) of a request: the token the processor gives for the credential,
	 * put into the URL's auth-header parameter when it has one, else the processor's own header.
	 */
	public static HashMap<Object, Object> getAuthorizationHeaderMap(BaseCredential credential, APFBaseCredentialProcessor credentialProcessor, JSONObject urlKeys, APFAPIBean apiBuilder, APFAPIURLBean urlBuilder) throws Exception
	{
		// Without a given processor, the base processor with no type row is used.
		APFBaseCredentialProcessor processor = credentialProcessor != null ? credentialProcessor : new APFBaseCredentialProcessor(null);
		HashMap<Object, Object> headers = new HashMap<>();
		Row authHeaderRow = null;
		if (urlBuilder != null && urlBuilder.getParamsDO() != null)
		{
			authHeaderRow = urlBuilder.getParamsDO().getRow("APFAPIURLParams", new Criteria(Column.getColumn("APFAPIURLParams", "PARAM_TYPE"), APFAMCommonUtil.AUTH_HEADERS, QueryConstants.EQUAL));
		}
		// A URL with an auth-header parameter takes only the token route. The processor's own
		// header is then never asked for.
		if (authHeaderRow != null)
		{
			String token = processor.getAuthorizationToken(credential, urlKeys, apiBuilder, urlBuilder);
			// A null token answers an empty map.
			if (token != null)
			{
				headers.putAll(APFAPIBean.getAuthHeaderMap(authHeaderRow, token, urlKeys != null ? APFCommonUtil.convertJSONToHashMap(urlKeys) : null));
			}
			return headers;
		}
		Object header = processor.getAuthorizationHeader(credential, urlKeys);
		// A header that is not a JSONObject is ignored, and the map stays empty.
		if (header instanceof JSONObject)
		{
			headers.putAll(APFCommonUtil.convertJSONToHashMap((JSONObject) header));
		}
		return headers;
	}

	/** As above for the credential of an action input (its own credential, else the stored one). */
	public static HashMap<Object, Object> getAuthorizationHeaderMap(APFActionInput actionInput, Long authCredentialId, APFBaseCredentialProcessor credentialProcessor, JSONObject urlKeys, APFAPIBean apiBuilder, APFAPIURLBean urlBuilder) throws Exception
	{
		// The credential carried by the action input wins over the one stored under the id.
		BaseCredential credential = actionInput.getBaseCredential() != null ? actionInput.getBaseCredential() : CredentialHandler.getCredential(authCredentialId, CONSUMER_NAME);
		APFBaseCredentialProcessor processor = credentialProcessor;
		// Processor order: the argument first, then the CREDENTIAL_PROCESSOR that getActionInput
		// put into the URL values, then the credential type's processor.
		if (processor == null && actionInput.getURLValues() != null)
		{
			// That value must be an APFBaseCredentialProcessor, or this cast throws.
			processor = (APFBaseCredentialProcessor) actionInput.getURLValues().get("CREDENTIAL_PROCESSOR");
		}
		if (processor == null)
		{
			processor = getCredentialProcessor(authCredentialId);
		}
		return getAuthorizationHeaderMap(credential, processor, urlKeys, apiBuilder, urlBuilder);
	}

	/**
	 * The input of a connection action: the execution named actionName (APFActionExecutions) run on
	 * the URL urlName of the application (APP_ID in authProps) with authProps as its values.
	 */
	public static APFActionInput getActionInput(String actionName, String urlName, BaseCredential credential, JSONObject authProps, Boolean ignoreAuthHeader, Boolean ignoreBodyContent) throws Exception
	{
		APFActionInput actionInput = new APFActionInput();
		if (authProps.has("APP_ID"))
		{
			actionInput.setAppId(authProps.getLong("APP_ID"));
		}
		if (authProps.has("ENVIRONMENT_ID"))
		{
			actionInput.setEnvironmentId(authProps.getLong("ENVIRONMENT_ID"));
		}
		actionInput.setActionName(actionName);
		actionInput.setBaseCredential(credential);
		if (credential != null)
		{
			actionInput.setCredentialId(credential.getAuthCredentialId());
		}
		Row executionRow = DBUtil.getFirstRow("APFActionExecutions", new Criteria(Column.getColumn("APFActionExecutions", "ACTION_EXECUTION_NAME"), actionName, QueryConstants.EQUAL));
		if (executionRow == null)
		{
			// Every action name must have a row in APFActionExecutions.
			throw new Exception("No action execution named " + actionName);
		}
		actionInput.setBuilderParserExecutorId((Long) executionRow.get("ACTION_EXECUTION_ID"));
		HashMap<Object, Object> urlValues = new HashMap<>();
		urlValues.put("URL_NAME", urlName);
		urlValues.put("AUTH_PROPS", authProps);
		// The processor is chosen here and carried in the URL values, where
		// getAuthorizationHeaderMap picks it up.
		urlValues.put("CREDENTIAL_PROCESSOR", credential != null && credential.getAuthCredentialId() != null ? getCredentialProcessor(credential.getAuthCredentialId()) : new APFBaseCredentialProcessor(null));
		// The flags are added only for TRUE. Null or false leaves the key absent.
		if (Boolean.TRUE.equals(ignoreAuthHeader))
		{
			urlValues.put("IGNORE_AUTH_HEADER", Boolean.TRUE);
		}
		if (Boolean.TRUE.equals(ignoreBodyContent))
		{
			urlValues.put("IGNORE_BODY_CONTENT", Boolean.TRUE);
		}
		actionInput.setURLValues(urlValues);
		actionInput.setHeaderValues(new HashMap<>());
		return actionInput;
	}

	/** The URI the OAuth provider returns connection consents to. */
	public static String getRedirectUri() throws Exception
	{
		return getApplicationsImpl().getCredentialOauthCallbackURI(null);
	}

	/** The id of the endpoint with this name (APFAPIEndpoints.API_ENDPOINT_NAME) in the environment, or null. */
	public static Long getEndpointIdForEnvironment(Long environmentId, String endpointName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("APFAPIEndpoints", "API_ENDPOINT_NAME"), endpointName, QueryConstants.EQUAL);
		// Without an environment, any endpoint of that name can match, and the first row found is
		// used.
		if (environmentId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("APFAPIEndpoints", "ENVIRONMENT_ID"), environmentId, QueryConstants.EQUAL));
		}
		Row endpointRow = DBUtil.getFirstRow("APFAPIEndpoints", criteria);
		return endpointRow == null ? null : (Long) endpointRow.get("API_ENDPOINT_ID");
	}

	/**
	 * The consent URL of an OAuth connection: the application's AUTHORIZATION_URL (of the
	 * environment) with the client (OAUTH_CREDENTIAL_CLIENT_ID, or CLIENT_KEY with the scopes of the
	 * credential type), REDIRECT_URI and state. Returns {"AUTHORIZATION_URL", "STATE_ID"}.
	 */
	public static JSONObject getOauthAuthorizationURL(JSONObject authDetails) throws Exception
	{
		Long appId = authDetails.getLong("APP_ID");
		Long environmentId = authDetails.has("ENVIRONMENT_ID") ? authDetails.getLong("ENVIRONMENT_ID") : null;
		APFAPIURLBean urlBuilder = new APFAPIURLBean(appId, "AUTHORIZATION_URL", null, environmentId).build();
		urlBuilder.processBaseURL(authDetails);
		// Works on a copy so the caller's details stay unchanged.
		JSONObject details = new JSONObject(authDetails.toString());
		details.put("AUTHORIZATION_URL", urlBuilder.getAbsoluteURL());
		if (!details.has("REDIRECT_URI"))
		{
			details.put("REDIRECT_URI", getRedirectUri());
		}
		// A snapshot taken after AUTHORIZATION_URL and REDIRECT_URI are set, so both reach the
		// handler as additional parameters.
		JSONObject additionalParams = new JSONObject(details.toString());
		Oath2CredentialHandler oauthHandler = (Oath2CredentialHandler) CredentialHandler.getInstanceFromType("OAUTH2");
		// OAUTH_CREDENTIAL_CLIENT_ID takes precedence over CLIENT_KEY, and on that route no scopes
		// are read.
		if (details.has("OAUTH_CREDENTIAL_CLIENT_ID"))
		{
			return oauthHandler.getAuthorizationInfo(details, null, CONSUMER_NAME, additionalParams);
		}
		if (!details.has("CLIENT_KEY"))
		{
			throw new Exception("No OAuth client is given for the connection");
		}
		JSONArray scopes = new JSONArray();
		if (details.has("APP_AUTH_CREDENTIAL_TYPE_ID"))
		{
			Row oauthFlowRow = DBUtil.getFirstRow("APFOAuthAppCredentialVsOAuthType", new Criteria(Column.getColumn("APFOAuthAppCredentialVsOAuthType", "APP_AUTH_CREDENTIAL_TYPE_ID"), details.getLong("APP_AUTH_CREDENTIAL_TYPE_ID"), QueryConstants.EQUAL));
			if (oauthFlowRow != null && oauthFlowRow.get("SCOPES") != null)
			{
				// SCOPES is stored as JSON array text, and other text throws here. Without a type
				// id or stored scopes, the scope list stays empty.
				scopes = new JSONArray(oauthFlowRow.get("SCOPES").toString());
			}
		}
		return oauthHandler.getAuthorizationInfo(details, null, CONSUMER_NAME, scopes, additionalParams);
	}

	/** The processor of the connection's credential type (its CREDENTIAL_PROCESSOR_IMPL), else the base processor. */
	public static APFBaseCredentialProcessor getCredentialProcessor(Long authCredentialId) throws Exception
	{
		Row extnRow = authCredentialId == null ? null : APFCredentialUtil.getExtendedCredentialRow(authCredentialId);
		// When any link is missing, the base processor is built with whatever type row was found,
		// possibly null.
		Row typeRow = extnRow == null || extnRow.get("APP_AUTH_CREDENTIAL_TYPE_ID") == null ? null : APFCredentialUtil.getAppAuthCredentialsRow((Long) extnRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));
		Object processorImpl = typeRow == null ? null : typeRow.get("CREDENTIAL_PROCESSOR_IMPL");
		if (processorImpl == null)
		{
			return new APFBaseCredentialProcessor(typeRow);
		}
		// The named class must extend APFBaseCredentialProcessor and have a public constructor
		// taking a Row. Reflection failures propagate.
		return (APFBaseCredentialProcessor) Class.forName(processorImpl.toString()).getConstructor(Row.class).newInstance(typeRow);
	}

	private static Long createConnection(Long appId, Long appAuthCredentialTypeId, Long appConfigId, JSONObject details) throws Exception
	{
		Row typeRow = appAuthCredentialTypeId == null ? null : APFCredentialUtil.getAppAuthCredentialsRow(appAuthCredentialTypeId);
		// A TYPE given in the details wins over the type of the credential type row.
		String credentialType = details.has("TYPE") ? details.getString("TYPE") : getCredentialTypeName(typeRow);
		// These puts change the caller's object. A null value removes the key, as org.json put
		// does.
		details.put("TYPE", credentialType);
		details.put("APP_ID", appId);
		details.put("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialTypeId);
		// Runs before creation so the application can adjust the details the credential is made
		// from.
		getApplicationsImpl().preProcessConnectionProps(details, credentialType);
		// Validation is on unless IS_VALIDATE is false.
		Long authCredentialId = CredentialHandler.createNewCredentialEntry(credentialType, details, null, CONSUMER_NAME, details.optBoolean("IS_VALIDATE", true));
		if (authCredentialId == null)
		{
			return null;
		}
		// Rows are written only once the credential has an id: first the app mapping, then the
		// extension, then the config mapping.
		JSONObject mapping = new JSONObject().put("APP_ID", appId).put("AUTH_CREDENTIAL_ID", authCredentialId);
		DBUtil.addRow(CONNECTION_MAPPING_TABLE, mapping);
		JSONObject extn = new JSONObject().put("AUTH_CREDENTIAL_ID", authCredentialId);
		extn.putOpt("APP_AUTH_CREDENTIAL_TYPE_ID", appAuthCredentialTypeId);
		extn.putOpt("API_ENDPOINT_ID", details.has("API_ENDPOINT_ID") ? details.get("API_ENDPOINT_ID") : null);
		extn.putOpt("ENVIRONMENT_ID", details.has("ENVIRONMENT_ID") ? details.get("ENVIRONMENT_ID") : null);
		// Stored as JSON text, with "{}" when CONNECTION_PROPS is absent or not an object.
		extn.put("CONNECTION_PROPS", details.optJSONObject("CONNECTION_PROPS") != null ? details.getJSONObject("CONNECTION_PROPS").toString() : new JSONObject().toString());
		DBUtil.addRow(CONNECTION_EXTN_TABLE, extn);
		if (appConfigId != null)
		{
			DBUtil.addRow("APFAppConfigVsAuthCredentials", new JSONObject().put("APP_CONFIG_ID", appConfigId).put("AUTH_CREDENTIAL_ID", authCredentialId));
		}
		return authCredentialId;
	}

	private static void updateConnection(Long authCredentialId, JSONObject details) throws Exception
	{
		BaseCredential credential = CredentialHandler.getCredential(authCredentialId);
		JSONObject credentialObject = JSONUtil.mergeJSON(details, credential.getMinimalCredentialObject(), Boolean.FALSE);
		// The stored status is kept unless the details give one, and a non-numeric value throws.
		credentialObject.put("AUTH_CREDENTIAL_STATUS", details.has("AUTH_CREDENTIAL_STATUS") ? details.getLong("AUTH_CREDENTIAL_STATUS") : credential.getCredentialStatus());
		String currentType = credential.getCredentialType().getType();
		String newType = details.optString("TYPE", currentType);
		// A TYPE different from the stored one is passed on as a type change. A refused update
		// throws VALIDATION_ERROR, and the extension row is not touched.
		if (!CredentialHandler.updateCredentialEntry(credential, credentialObject, !newType.equals(currentType), CONSUMER_NAME, newType, details.optBoolean("IS_VALIDATE", true)))
		{
			throw new Exception(VALIDATION_ERROR);
		}
		if (details.has("CONNECTION_PROPS"))
		{
			// Stored as the value's string form, whatever its JSON type.
			DBUtil.updateColumn(CONNECTION_EXTN_TABLE, new Criteria(Column.getColumn(CONNECTION_EXTN_TABLE, "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL), "CONNECTION_PROPS", (Object) details.get("CONNECTION_PROPS").toString());
		}
	}

	private static boolean destroyConnection(Long authCredentialId) throws Exception
	{
		// Module props come from the mapping and extension rows, so they must be read before those
		// rows are deleted below.
		boolean isDeleted = CredentialHandler.destroyCredential(authCredentialId, CONSUMER_NAME, getModuleProps(authCredentialId, new JSONObject()));
		for (String table : new String[]{CONNECTION_MAPPING_TABLE, CONNECTION_EXTN_TABLE, "APFAppConfigVsAuthCredentials"})
		{
			// These rows are deleted whatever the credential deletion answered.
			DBUtil.deleteRows(table, new Criteria(Column.getColumn(table, "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
		}
		return isDeleted;
	}

	/** The values a connection's requests are built from: its stored properties, app and endpoint, and the given ones over them. */
	private static JSONObject getModuleProps(Long authCredentialId, JSONObject given) throws Exception
	{
		JSONObject moduleProps = APFCredentialUtil.getConnectionProps(authCredentialId);
		Row mappingRow = APFCredentialUtil.getAppVsConnectionMappingRow(authCredentialId);
		if (mappingRow != null)
		{
			moduleProps.put("APP_ID", mappingRow.get("APP_ID"));
		}
		Row extnRow = APFCredentialUtil.getExtendedCredentialRow(authCredentialId);
		if (extnRow != null)
		{
			// putOpt skips nulls, so stored values are not overwritten with null.
			moduleProps.putOpt("ENVIRONMENT_ID", extnRow.get("ENVIRONMENT_ID"));
			moduleProps.putOpt("APP_AUTH_CREDENTIAL_TYPE_ID", extnRow.get("APP_AUTH_CREDENTIAL_TYPE_ID"));
		}
		return JSONUtil.mergeJSON(given, moduleProps, Boolean.FALSE);
	}

	private static String getCredentialTypeName(Row appAuthCredentialTypeRow)
	{
		if (appAuthCredentialTypeRow == null)
		{
			return null;
		}
		return (String) DBUtil.getColumnValue("ADSAuthCredentialTypes", "AUTH_TYPE_NAME", new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"), appAuthCredentialTypeRow.get("AUTH_TYPE_ID"), QueryConstants.EQUAL));
	}

	private static JSONObject getErrors(String message)
	{
		// A null message falls back to VALIDATION_ERROR. The answer always holds exactly one
		// error.
		JSONObject error = new JSONObject().put("detail", message != null ? message : VALIDATION_ERROR);
		return new JSONObject().put("errors", new JSONArray().put(error));
	}

	private static APFIntegrationInterface getApplicationsImpl() throws Exception
	{
		// Looked up on every call, not cached.
		return (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	}
}
