package com.calvodex.wsmfw.apf.module.saml.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFSSOModuleUtil;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAML single sign-on of app configurations: whether it is configured (the SAML_SSO module of the
 * configuration), its response attributes (APFSAMLResponseAttributeMapping) and its signing
 * certificate (APFSamlConfigProps.CERTIFICATE / PRIVATE_KEY).
 */
public class APFSAMLHandler
{
	private static final Logger LOGGER = Logger.getLogger(APFSAMLHandler.class.getName());

	public static final String MODULE_NAME = "SAML_SSO";
	private static final String RESPONSE_ATTRIBUTE_TABLE = "APFSAMLResponseAttributeMapping";
	private static final String REQUEST_DATA_PREFIX = "APF_SAML_REQ_";

	/** How long a SAML request waits for the user's login, in seconds. */
	private static final Long REQUEST_DATA_TIMEOUT = 10 * 60L;

	/** Whether SAML SSO is set up for the configuration; with checkEnabled, also that the module is enabled for it. */
	public static boolean isSSOConfiguredForApp(Long appConfigId, boolean checkEnabled)
	{
		return APFSSOModuleUtil.isModuleConfigured(appConfigId, MODULE_NAME, checkEnabled);
	}

	/** The response attributes mapped for the configuration (one object per APFSAMLResponseAttributeMapping row). */
	public static JSONArray getSAMLResponseAttributes(Long appConfigId, Long appId)
	{
		return APFSSOModuleUtil.getMappedAttributes(RESPONSE_ATTRIBUTE_TABLE, appConfigId);
	}

	public static void flushMappedSamlResponseAttribDetails(Long appConfigId) throws Exception
	{
		APFSSOModuleUtil.deleteMappedAttributes(RESPONSE_ATTRIBUTE_TABLE, appConfigId);
	}

	public static void setSAMLResponseAttribute(Long appConfigId, JSONArray attributes) throws Exception
	{
		APFSSOModuleUtil.addMappedAttributes(RESPONSE_ATTRIBUTE_TABLE, appConfigId, attributes);
	}

	/**
	 * Replaces the signing certificate of the configuration with a new self-signed one (RSA 2048,
	 * signed with the app's SHA_METHOD). Returns the new CERTIFICATE and CERTIFICATE_FINGERPRINT.
	 */
	public static JSONObject renewCertificate(String appName, String appConfigId) throws Exception
	{
		// A non-numeric id throws NumberFormatException.
		Long configId = Long.valueOf(appConfigId);
		Row propsRow = DBUtil.getFirstRow("APFSamlConfigProps", new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
		// A configuration without an APFSamlConfigProps row gets no certificate, because this
		// check runs before a key pair is made.
		if (propsRow == null)
		{
			throw new Exception("SAML is not configured for the configuration " + appConfigId);
		}
		// SHA1 stays when the configuration row or the app's SHA_METHOD is missing. Only the exact
		// value "SHA256" selects SHA-256; any other value gives SHA-1.
		String shaMethod = "SHA1";
		Row appConfigRow = DBUtil.getFirstRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL));
		if (appConfigRow != null)
		{
			Row samlPropsRow = DBUtil.getFirstRow("APFSamlProps", new Criteria(Column.getColumn("APFSamlProps", "APP_ID"), appConfigRow.get("APP_ID"), QueryConstants.EQUAL));
			if (samlPropsRow != null && samlPropsRow.get("SHA_METHOD") != null)
			{
				shaMethod = samlPropsRow.get("SHA_METHOD").toString();
			}
		}
		JSONObject props = new JSONObject();
		X509Certificate certificate = addNewCertificate(props, shaMethod);
		String pem = props.getString("CERTIFICATE");
		props.remove("CERTIFICATE_FINGERPRINT");
		// Only CERTIFICATE and PRIVATE_KEY are written to the row. The fingerprint is removed
		// first and returned to the caller instead, computed with the same digest that signed the
		// certificate.
		DBUtil.updateRow("APFSamlConfigProps", new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL), props);

		JSONObject response = new JSONObject();
		response.put("APP_NAME", appName);
		response.put("CERTIFICATE", pem);
		response.put("CERTIFICATE_FINGERPRINT", APFSSOSAMLUtil.getSAMLFingerPrint(certificate, "SHA256".equals(shaMethod) ? "SHA-256" : "SHA-1"));
		LOGGER.log(Level.INFO, "SAML certificate renewed for the configuration {0}", appConfigId);
		return response;
	}

	// ------------------------------------------------------------ configuration

	/** The APFSamlConfigProps row of the configuration as JSON, or null. */
	public static JSONObject getSamlConfigProps(Long appConfigId)
	{
		Row row = DBUtil.getFirstRow("APFSamlConfigProps", new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return row == null ? null : DBUtil.getRowAsJSON(row);
	}

	/** The app's SAML properties (APFSamlProps: SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW, ...); empty when none. */
	public static JSONObject getSamlProps(Long appId)
	{
		Row row = DBUtil.getFirstRow("APFSamlProps", new Criteria(Column.getColumn("APFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL));
		return row == null ? new JSONObject() : DBUtil.getRowAsJSON(row);
	}

	/** The id of the configuration with this SAML configuration identifier, or null. */
	public static String getAppConfigIdForSSOApp(String configIdentifier)
	{
		Object appConfigId = DBUtil.getColumnValue("APFSamlConfigProps", "APP_CONFIG_ID", new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
		return appConfigId == null ? null : appConfigId.toString();
	}

	/** Whether the configuration of the identifier is enabled and has SAML SSO enabled. */
	public static boolean isSSOModuleEnabledForSamlApp(String configIdentifier)
	{
		String appConfigId = getAppConfigIdForSSOApp(configIdentifier);
		if (appConfigId == null)
		{
			return false;
		}
		Row appConfigRow = DBUtil.getFirstRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Long.valueOf(appConfigId), QueryConstants.EQUAL));
		// IS_ENABLED must be Boolean.TRUE; null or any other value counts as disabled.
		return appConfigRow != null && Boolean.TRUE.equals(appConfigRow.get("IS_ENABLED")) && isSSOConfiguredForApp(Long.valueOf(appConfigId), true);
	}

	/** Whether the configuration starts SSO at the identity provider (its IS_IDP_INITIATED_FLOW, else the app's). */
	public static boolean isIDPInitiateSSO(Long appConfigId)
	{
		Object configured = APFAppConfigurationHandler.getAppConfigParam(appConfigId, "IS_IDP_INITIATED_FLOW");
		if (configured != null)
		{
			// A configured value overrides the app's. Any text other than "true"
			// (case-insensitive) means false.
			return Boolean.parseBoolean(configured.toString());
		}
		return getSamlProps(APFAppHandler.getAppIdFromAppConfigId(appConfigId)).optBoolean("IS_IDP_INITIATED_FLOW", false);
	}

	// ------------------------------------------------------------ requests waiting for login

	/** Keeps the SAML request's data until the user has logged in; returns its id. */
	public static String storeRequestData(JSONObject samlSSOAttribs)
	{
		String samlReqId = UUID.randomUUID().toString();
		// The prefix keeps these entries apart from other cache keys. The entry expires after
		// REQUEST_DATA_TIMEOUT, which is 600 seconds.
		CacheHandler.put(REQUEST_DATA_PREFIX + samlReqId, samlSSOAttribs.toString(), REQUEST_DATA_TIMEOUT);
		return samlReqId;
	}

	/** The kept data of the SAML request; empty when it is unknown or expired. */
	public static JSONObject getSAMLReqData(String samlReqId)
	{
		Object data = samlReqId == null ? null : CacheHandler.get(REQUEST_DATA_PREFIX + samlReqId);
		// Returns a fresh object parsed from the cached text, so changing it does not change the
		// cache.
		return data == null ? new JSONObject() : new JSONObject(data.toString());
	}

	public static void deleteRequestData(String samlReqId)
	{
		if (samlReqId != null)
		{
			CacheHandler.removeCache(REQUEST_DATA_PREFIX + samlReqId);
		}
	}

	// ------------------------------------------------------------ response

	/**
	 * The service provider of an IdP-initiated login: its ACS URL (the app's DEFAULT_ACS_URL, else
	 * the configuration's ACS_URL) and audience (the configuration's ENTITY_ID, else the ACS URL).
	 */
	public static JSONObject getSAMLIssuerProps(HttpServletRequest request, Long appConfigId)
	{
		JSONObject issuerProps = new JSONObject();
		JSONObject samlProps = getSamlProps(APFAppHandler.getAppIdFromAppConfigId(appConfigId));
		// The app's DEFAULT_ACS_URL, when present, takes precedence over the configuration's
		// ACS_URL.
		Object acsUrl = samlProps.has("DEFAULT_ACS_URL") ? samlProps.get("DEFAULT_ACS_URL") : APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ACS_URL");
		if (acsUrl != null)
		{
			issuerProps.put("AssertionConsumerServiceURL", acsUrl.toString());
		}
		Object audience = APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ENTITY_ID");
		// Without an ENTITY_ID the audience is the ACS URL.
		audience = audience != null ? audience : acsUrl;
		if (audience != null)
		{
			issuerProps.put("Audience", audience.toString());
		}
		return issuerProps;
	}

	/**
	 * Builds the signed SAML response for the logged-in user (NameID: the user's EMAIL_ID, the
	 * configuration's response attributes) and puts it, with the ACS URL and relay state, into the
	 * request attributes SAML_RESPONSE, ACS_URL and RELAY_STATE for the response form.
	 */
	public static void setSAMLResponse(HttpServletRequest request, HttpServletResponse response, JSONObject samlProps, String appName, Long appConfigId, String relayState, JSONObject userLoginDetails, String configIdentifier) throws Exception
	{
		Long appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
		// The copy is made through its text, so the caller's samlProps object is not changed.
		JSONObject props = new JSONObject(samlProps.toString());
		JSONUtil.mergeJSON(getSamlProps(appId), props, false);
		JSONObject configProps = getSamlConfigProps(appConfigId);
		if (configProps != null)
		{
			JSONUtil.mergeJSON(configProps, props, false);
		}
		// Configuration params override whatever the merges above produced for these three
		// properties.
		for (String propName : com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS)
		{
			Object configured = APFAppConfigurationHandler.getAppConfigParam(appConfigId, propName);
			if (configured != null)
			{
				props.put(propName, configured);
			}
		}
		String nameId = userLoginDetails.optString("EMAIL_ID", null);
		props.put("EMAIL_ID", nameId);
		// This is the same URL as IDP_ISSUER from getIDPDetailsURL. Change the two together, or
		// the issuer in the response will differ from the one the service provider was given.
		props.put("SAML_RESPONSE_ISSUER", getApplicationsImpl().getProductAccessURL() + "/iamapps/ssologin/" + appName + "/" + configIdentifier);
		// SIGNED_SAML_RESPONSE defaults to true when absent.
		props.put("SIGNED_SAML_RESPONSE", props.optBoolean("SIGNED_SAML_RESPONSE", true));

		JSONObject attributeList = new JSONObject();
		JSONArray mapped = getSAMLResponseAttributes(appConfigId, appId);
		// Groups the mapped attributes by type as {type: {ATTRIBUTE_NAME: ATTRIBUTE_ID}}. Rows (1,
		// "mail", 7) and (1, "dept", 9) give {"1": {"mail": 7, "dept": 9}}. A later row with the
		// same type and name replaces the earlier one.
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
		JSONObject directoryAttributes = attributeList.optJSONObject(String.valueOf(ApplicationConstants.APFAppResponseAttributeType.UD_ATTRIBUTE.getAppAttributeType()));
		// Directory attributes are looked up only when the user has an EMAIL_ID. Attributes
		// without a value are left out of the response.
		if (directoryAttributes != null && nameId != null)
		{
			JSONObject values = getApplicationsImpl().getMappedUserAttrDetails(nameId, attributeList);
			JSONArray userAttributes = new JSONArray();
			for (String responseName : directoryAttributes.keySet())
			{
				Object value = values.opt(directoryAttributes.get(responseName).toString());
				if (value != null)
				{
					userAttributes.put(new JSONObject().put("ATTRIB_NAME", responseName).put("ATTRIB_VALUE", value));
				}
			}
			props.put("USER_ATTRIB_DETAILS", userAttributes);
		}
		String samlResponse = APFSAMLResponseBuilder.getSAMLResponse(props);
		if (samlResponse == null)
		{
			throw new Exception("appfw.iamapps.sso.saml.error.unable_to_process_sso_req");
		}
		request.setAttribute("SAML_RESPONSE", samlResponse);
		request.setAttribute("ACS_URL", props.optString("AssertionConsumerServiceURL", null));
		request.setAttribute("RELAY_STATE", relayState);
	}

	// ------------------------------------------------------------ certificates and IdP details

	/** Puts a new self-signed signing certificate (CERTIFICATE, PRIVATE_KEY, CERTIFICATE_FINGERPRINT) into the props. */
	private static X509Certificate addNewCertificate(JSONObject props, String shaMethod) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		boolean isSHA256 = "SHA256".equals(shaMethod);
		// The certificate is signed with the digest named by shaMethod, and the fingerprint below
		// uses the same digest.
		X509Certificate certificate = APFSSOSAMLUtil.getX509Cert((RSAPublicKey) keyPair.getPublic(), isSHA256 ? "SHA256withRSA" : "SHA1withRSA").generate(keyPair.getPrivate());
		// The PEM body is split into 64-character lines separated by "\n".
		props.put("CERTIFICATE", "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----");
		// PRIVATE_KEY holds the key's standard encoding (PKCS#8 for RSA) in Base64, without PEM
		// headers.
		props.put("PRIVATE_KEY", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
		props.put("CERTIFICATE_FINGERPRINT", APFSSOSAMLUtil.getSAMLFingerPrint(certificate, isSHA256 ? "SHA-256" : "SHA-1"));
		return certificate;
	}

	/** A new configuration identifier (when none is given) and a new signing certificate, into the config params. */
	public static void fillSAMLCertificateProps(JSONObject configParams) throws Exception
	{
		if (!configParams.has("CONFIG_IDENTIFIER"))
		{
			// A new identifier is 32 hex characters (a UUID without dashes). An existing one is
			// kept.
			configParams.put("CONFIG_IDENTIFIER", UUID.randomUUID().toString().replace("-", ""));
		}
		// Only a SHA_METHOD already in configParams counts, otherwise SHA1. App defaults have to
		// be filled in before this call to affect the certificate.
		addNewCertificate(configParams, configParams.optString("SHA_METHOD", "SHA1"));
	}

	/** The certificate of the configuration with the identifier, into the config params; a new one when there is no such configuration. */
	public static void getSAMLCertProps(String configIdentifier, JSONObject configParams) throws Exception
	{
		Row row = configIdentifier == null ? null : DBUtil.getFirstRow("APFSamlConfigProps", new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
		// With no identifier, or a row without CERTIFICATE, a new certificate is made. The given
		// identifier is then not copied into configParams.
		if (row == null || row.get("CERTIFICATE") == null)
		{
			fillSAMLCertificateProps(configParams);
			return;
		}
		// A reused certificate comes without a CERTIFICATE_FINGERPRINT.
		configParams.put("CONFIG_IDENTIFIER", configIdentifier);
		configParams.put("CERTIFICATE", row.get("CERTIFICATE"));
		configParams.put("PRIVATE_KEY", row.get("PRIVATE_KEY"));
	}

	/** The app's SAML defaults (SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW) for those the config params do not give. */
	public static void fillSAMLDefaultProps(Long appId, JSONObject configParams)
	{
		JSONObject samlProps = getSamlProps(appId);
		for (String propName : com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS)
		{
			// Values already in configParams win over the app's defaults.
			if (!configParams.has(propName) && samlProps.has(propName))
			{
				configParams.put(propName, samlProps.get(propName));
			}
		}
	}

	/** The response attributes a new configuration of the app starts with (APFSamlProps.DEFAULT_RESPONSE_ATTRIBUTES); empty when none. */
	public static JSONArray getDefaultSAMLResponseAttributeArray(Long appId)
	{
		String defaults = getSamlProps(appId).optString("DEFAULT_RESPONSE_ATTRIBUTES", null);
		// The stored value is JSON array text; text that is not an array throws JSONException.
		return defaults == null || defaults.isEmpty() ? new JSONArray() : new JSONArray(defaults);
	}

	/** The identity provider URLs of a configuration: login, logout and issuer (access URL + /iamapps/ssologin|ssologout/app/identifier). */
	public static JSONObject getIDPDetailsURL(String appName, String configIdentifier) throws Exception
	{
		String accessUrl = getApplicationsImpl().getProductAccessURL();
		// Without an identifier the URLs end at the app name.
		String suffix = "/" + appName + (configIdentifier != null ? "/" + configIdentifier : "");
		JSONObject urls = new JSONObject();
		urls.put("IDP_LOGIN_URL", accessUrl + "/iamapps/ssologin" + suffix);
		urls.put("IDP_LOGOUT_URL", accessUrl + "/iamapps/ssologout" + suffix);
		urls.put("IDP_ISSUER", accessUrl + "/iamapps/ssologin" + suffix);
		return urls;
	}

	/** The identity provider details of the configuration with the identifier: URLs, CERTIFICATE and its fingerprint by shaMethod. */
	public static JSONObject getIDPConfigDetails(String appName, String shaMethod, Boolean isFingerPrintFormatted, String configIdentifier) throws Exception
	{
		JSONObject details = getIDPDetailsURL(appName, configIdentifier);
		Row row = configIdentifier == null ? null : DBUtil.getFirstRow("APFSamlConfigProps", new Criteria(Column.getColumn("APFSamlConfigProps", "CONFIG_IDENTIFIER"), configIdentifier, QueryConstants.EQUAL));
		// Without a stored certificate the details hold only the URLs.
		if (row != null && row.get("CERTIFICATE") != null)
		{
			String certificate = row.get("CERTIFICATE").toString();
			details.put("CERTIFICATE", certificate);
			String fingerPrint = APFSSOSAMLUtil.getSAMLFingerPrint(APFSSOSAMLUtil.get509Cert(certificate), "SHA256".equals(shaMethod) ? "SHA-256" : "SHA-1");
			// Only an explicit FALSE strips the colons; null keeps them.
			if (fingerPrint != null && Boolean.FALSE.equals(isFingerPrintFormatted))
			{
				fingerPrint = fingerPrint.replace(":", "");
			}
			details.put("CERTIFICATE_FINGERPRINT", fingerPrint);
		}
		return details;
	}

	/** The identity provider details of the configuration (by its identifier and the app's SHA_METHOD). */
	public static JSONObject getSAMLConfigDetails(Long appConfigId, String appName) throws Exception
	{
		JSONObject configProps = getSamlConfigProps(appConfigId);
		JSONObject samlProps = getSamlProps(APFAppHandler.getAppIdFromAppConfigId(appConfigId));
		// The fingerprint keeps its colons unless the app sets IS_FORMATTED_FINGERPRINT to false.
		return getIDPConfigDetails(appName, samlProps.optString("SHA_METHOD", "SHA1"), samlProps.optBoolean("IS_FORMATTED_FINGERPRINT", true),
				configProps != null ? configProps.optString("CONFIG_IDENTIFIER", null) : null);
	}

	private static APFIntegrationInterface getApplicationsImpl() throws Exception
	{
		return (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	}
}
