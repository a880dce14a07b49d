package com.calvodex.wsmfw.apf.integration.connection.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Look-ups of the credentials (connections) of APF applications: the credential of an app
 * configuration (APFAppConfigVsAuthCredentials), the credential types an application supports
 * (APFAppVsAuthCredentialType with its processor, APFCredentialProcessors) and credentials by name
 * (ADSAuthCredentials).
 */
public class APFCredentialUtil {

	public static BaseCredential getAuthCredential(Long authCredentialId) throws Exception {
		// A null id answers null without calling CredentialHandler.
		return authCredentialId == null ? null : CredentialHandler.getCredential(authCredentialId);
	}

	/** The credential mapped to the app configuration, or null when it has none. */
	public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId) throws Exception {
		return getAuthCredentialForAppConfig(appConfigId, null, false);
	}

	/**
	 * The credential mapped to the app configuration. The endpoint id is not used to choose among
	 * several mappings: the configuration's first mapping is its default credential.
	 */
	public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId, Long endPointId) throws Exception {
		return getAuthCredentialForAppConfig(appConfigId, endPointId, false);
	}

	/** As above; when isMandatory, a configuration without credential is an error instead of null. */
	public static BaseCredential getAuthCredentialForAppConfig(Long appConfigId, Long endPointId, boolean isMandatory) throws Exception {
		// Only the first mapping row is read, so a configuration with several mappings always
		// resolves to the same one.
		Row mapping = DBUtil.getFirstRow("APFAppConfigVsAuthCredentials",
				new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		if (mapping == null) {
			if (isMandatory) {
				throw new Exception("No credential is configured for the app configuration " + appConfigId);
			}
			return null;
		}
		// AUTH_CREDENTIAL_ID is read as a Long; its value goes through getAuthCredential, so a
		// null column gives a null credential.
		return getAuthCredential((Long) mapping.get("AUTH_CREDENTIAL_ID"));
	}

	/** The APFAppConfigVsAuthCredentials row of the app configuration as JSON (empty when none). */
	public static JSONObject getAuthCredentialVsAppConfigMappingRow(Long appConfigId) throws Exception {
		// Same look-up as getAuthCredentialForAppConfig, but answers the mapping row itself rather
		// than the credential.
		Row mapping = DBUtil.getFirstRow("APFAppConfigVsAuthCredentials",
				new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return mapping == null ? new JSONObject() : DBUtil.getRowAsJSON(mapping);
	}

	/** The APFAppConfigVsAuthCredentials row of the credential, or null. */
	public static Row getAppConfigVsAuthCredentialMappingRow(Long authCredentialId) {
		return DBUtil.getFirstRow("APFAppConfigVsAuthCredentials",
				new Criteria(Column.getColumn("APFAppConfigVsAuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
	}

	/** The APFAppVsAuthCredentialType row of the application's credential type, or null. */
	public static Row getAppAuthCredentialsRow(Long appAuthCredentialTypeId) {
		return DBUtil.getFirstRow("APFAppVsAuthCredentialType",
				new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), appAuthCredentialTypeId, QueryConstants.EQUAL));
	}

	/** The first credential type (APP_AUTH_CREDENTIAL_TYPE_ID) the application supports, or null. */
	public static Long getAppAuthCredentialId(Long appId) {
		Row type = DBUtil.getFirstRow("APFAppVsAuthCredentialType",
				new Criteria(Column.getColumn("APFAppVsAuthCredentialType", "APP_ID"), appId, QueryConstants.EQUAL));
		return type == null ? null : (Long) type.get("APP_AUTH_CREDENTIAL_TYPE_ID");
	}

	/** The id of the credential with this name (ADSAuthCredentials.AUTH_CREDENTIAL_NAME), or null. */
	public static Long getAuthCredentialId(String authCredentialName) {
		// A null name answers null before any query is run.
		if (authCredentialName == null) {
			return null;
		}
		Row credential = DBUtil.getFirstRow("ADSAuthCredentials",
				new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_NAME"), authCredentialName, QueryConstants.EQUAL));
		return credential == null ? null : (Long) credential.get("AUTH_CREDENTIAL_ID");
	}

	/**
	 * Same result as getAuthCredentialId.
	 */
	public static Long getCredentialIdUsingName(String authCredentialName) {
		return getAuthCredentialId(authCredentialName);
	}

	/** The extended row of the connection (APFAuthCredentialsExtn: its credential type, endpoint, environment and properties), or null. */
	public static Row getExtendedCredentialRow(Long authCredentialId) {
		return DBUtil.getFirstRow("APFAuthCredentialsExtn",
				new Criteria(Column.getColumn("APFAuthCredentialsExtn", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
	}

	/** The APFAppVsConnections row (APP_ID) of the connection, or null. */
	public static Row getAppVsConnectionMappingRow(Long authCredentialId) {
		return DBUtil.getFirstRow("APFAppVsConnections",
				new Criteria(Column.getColumn("APFAppVsConnections", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.EQUAL));
	}

	/** The stored properties of the connection (CONNECTION_PROPS of its extended row); empty when none. */
	public static JSONObject getConnectionProps(Long authCredentialId) {
		Row extnRow = getExtendedCredentialRow(authCredentialId);
		Object props = extnRow == null ? null : extnRow.get("CONNECTION_PROPS");
		// CONNECTION_PROPS holds JSON text and is parsed on every call. Text that is not a JSON
		// object makes the constructor throw JSONException.
		return props == null ? new JSONObject() : new JSONObject(props.toString());
	}

	/** The values put into the URLs of the configuration's requests (its URL_KEYS); empty when none. */
	public static JSONObject getURLKeys(Long authCredentialId, Long appConfigId) throws Exception {
		// Only appConfigId selects the row; authCredentialId does not narrow it. A null
		// appConfigId answers an empty object without a query.
		Row configPropsRow = appConfigId == null ? null : (Row) DBUtil.getRowFromTable("APFAMConfigProps", "APP_CONFIG_ID", appConfigId);
		Object urlKeys = configPropsRow == null ? null : configPropsRow.get("URL_KEYS");
		return urlKeys == null ? new JSONObject() : new JSONObject(urlKeys.toString());
	}

	public static String getProductAccessUrl() throws Exception {
		// The implementation is looked up under the "APF_APPLICATIONS" key, the same key
		// APFAppHandler uses.
		APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
		return integrationImpl.getProductAccessURL();
	}

	/**
	 * The header and payload of a JWT as {"header": {...}, "payload": {...}}. The signature is not
	 * checked: the token was just received from its issuer over the connection.
	 */
	public static JSONObject parseJWTToken(String token) {
		// "h.p.s" splits into three parts and only the first two are decoded; "h.p" is accepted as
		// well. A null token throws NullPointerException.
		String[] parts = token.split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("Not a JWT");
		}
		// JWT parts are unpadded Base64URL, which the URL decoder reads; characters outside that
		// alphabet throw IllegalArgumentException.
		Base64.Decoder decoder = Base64.getUrlDecoder();
		JSONObject parsed = new JSONObject();
		parsed.put("header", new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8)));
		// A payload that is not a JSON object makes the JSONObject constructor throw
		// JSONException.
		parsed.put("payload", new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8)));
		return parsed;
	}
}
