package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {
	
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * Returns the new Authorization header (key, value, field) when an OAuth token was refreshed.
	 * Returns an empty object when the instance is not OAuth, no auth row exists, the stored token
	 * is still valid, or any step fails.
	 */
	public static JSONObject checkAndUpdateAccessTokn(Long appid, Long appInstanceId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row firstRow = dataObject.getFirstRow("ADSMExternalAppAuthDetails");
				String authType = (String)firstRow.get("AUTH_TYPE");
				// AUTH_TYPE is read without a null check, so a row without it throws and is caught
				// below, giving the empty result.
				if (authType.equalsIgnoreCase("oauth")) {
					// The generation time is in epoch milliseconds and the timeout is in seconds,
					// so the timeout is multiplied by 1000 below. For example, a generation time
					// of 1,000,000 ms with a timeout of 3600 s stays valid until 4,600,000 ms.
					Long accessTokenGenTime = (Long)firstRow.get("ACCESS_TOKEN_GEN_TIME");
					Long accessTokenExpiresIn = (Long)firstRow.get("ACCESS_TOKEN_TIME_OUT");
					String headerPrefix = (String)firstRow.get("HEADER_PREFIX");
					String addTo = (String)firstRow.get("ADD_AUTH_TO");
					String grantType = (String)firstRow.get("GRANT_TYPE");
					String scope = (String)firstRow.get("SCOPE");
					// 0 sends the client id and secret in the form body, and 1 sends them as a
					// Basic Authorization header. Any other value sends them nowhere. A null value
					// fails on unboxing and ends in the catch.
					Long ClientAuthentication = (Long)firstRow.get("CLIENT_AUTHENTICATION_COLUMN");
					Long currentTime = System.currentTimeMillis();
					// Request a new token when no timeout is stored or the stored token has expired
					if (accessTokenExpiresIn == null || currentTime > accessTokenGenTime + accessTokenExpiresIn * 1000L) {
						String accessTokenURL = (String)firstRow.get("ACCESS_TOKEN_URL");
						String refreshToken = (String)firstRow.get("REFRESH_TOKEN");
						String clientId = (String)firstRow.get("CLIENT_ID");
						String clientSecret = (String)firstRow.get("CLIENT_SECRET");
						JSONObject headers = new JSONObject();
						JSONObject certDetailsObj = ADMPExternalHCMUtil.getCertDetails(appid);
						headers.put("content-type", "application/x-www-form-urlencoded");
						String messageBody = "";
						// Any grant type other than "clientCredentials" is treated as a
						// refresh-token request.
						if (grantType.equals("clientCredentials")) {
							messageBody = "grant_type=client_credentials";
						} else {
							messageBody = "refresh_token=" + refreshToken + "&grant_type=refresh_token";
						}
						if (ClientAuthentication == 0L) {
							// Credentials are form-encoded because the body is sent as
							// application/x-www-form-urlencoded.
							messageBody += "&client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");
						} else if (ClientAuthentication == 1L) {
							String basicAuthKey = clientId + ":" + clientSecret;
							String encodedString = "Basic " + Base64.getEncoder().encodeToString(basicAuthKey.getBytes());
							headers.put("Authorization", encodedString);
						}
						// SCOPE must be non-null here. An empty scope omits the parameter
						// entirely.
						if (!scope.isEmpty()) {
							messageBody += "&scope=" + URLEncoder.encode(scope, "UTF-8");
						}
						JSONObject accessTokenDetails = HTTPUtil.makeRequest(HTTPUtil.POST, accessTokenURL, headers, new JSONObject(), "", messageBody, certDetailsObj);
						JSONObject obj = new JSONObject();
						JSONObject credObj = new JSONObject();
						credObj.put("headerPrefix", headerPrefix);
						credObj.put("addTo", addTo);
						Long time = System.currentTimeMillis();
						// The token endpoint's body arrives as a string under RESPONSE_MSG and is
						// parsed as JSON. A missing access_token throws, and the stored token is
						// left untouched.
						accessTokenDetails = new JSONObject(accessTokenDetails.getString("RESPONSE_MSG"));
						obj.put("accessToken", (String)accessTokenDetails.get("access_token"));
						// expires_in is optional. When it is absent, the update keeps whatever
						// timeout is already stored. If none is stored, the check above requests a
						// new token on every call.
						if (accessTokenDetails.has("expires_in")) {
							obj.put("accessTokenExpiresIn", (Object)accessTokenDetails.get("expires_in"));
						}
						obj.put("time", time);
						// authConfs holds only headerPrefix and addTo, with no clientId.
						// updateOAuthAuthDetails therefore rewrites just the token fields and
						// keeps the stored client configuration.
						obj.put("authConfs", credObj);
						return updateOAuthAuthDetails(obj, appInstanceId);
					}
				}
			}
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while checking and updating access token for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return new JSONObject();
	}
	
	/**
	 * Inserts a noAuth row for the instance. The response starts as success and is overwritten
	 * only if the insert or header save throws. No existing row is removed first.
	 */
	public static JSONObject saveNoAuthDetails(Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "noAuth");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// This is the only save path that passes true as the last flag, and it passes empty
			// key, value and destination.
			saveAuthHeaderDetails("", "", "", appInstanceId, true);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving NoAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * authObj must contain string values for key, value and addTo. A missing key throws and yields
	 * the error response.
	 */
	public static JSONObject saveApiKeyAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "apiKey");
			row.set("AUTH_KEY", (String)authObj.get("key"));
			row.set("AUTH_VALUE", (String)authObj.get("value"));
			row.set("ADD_AUTH_TO", (String)authObj.get("addTo"));
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			saveAuthHeaderDetails((String)authObj.get("key"), (String)authObj.get("value"), (String)authObj.get("addTo"), appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving api key auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * The token is stored raw. The saved header value adds the "Bearer " prefix and is always sent
	 * in the header.
	 */
	public static JSONObject saveBearerAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "bearer");
			row.set("AUTH_TOKEN", (String)authObj.get("token"));
			row.set("ADD_AUTH_TO", "header");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			String bearerToken = "Bearer " + (String)authObj.get("token");
			saveAuthHeaderDetails("Authorization", bearerToken, "header", appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving bearer auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * The header value is "Basic " followed by the Base64 of "uname:pwd". For example, "a:b"
	 * becomes "Basic YTpi".
	 */
	public static JSONObject saveBasicAuthDetails(JSONObject authObj, Long appInstanceId, AdventNetResourceBundle rb) {
		JSONObject response = new JSONObject();
		response.put("status", "success");
		response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_successful"));
		try {
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "basicAuth");
			row.set("USERNAME", (String)authObj.get("uname"));
			row.set("PASSWORD", (String)authObj.get("pwd"));
			row.set("ADD_AUTH_TO", "header");
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			String basicAuthKey = (String)authObj.get("uname") + ":" + (String)authObj.get("pwd");
			String encodedString = "Basic " + Base64.getEncoder().encodeToString(basicAuthKey.getBytes());
			saveAuthHeaderDetails("Authorization", encodedString, "header", appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving basic auth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			response.put("status", "error");
			response.put("statusMessage", rb.getString("admp.admin.integrations.customHR.account_unsucessful"));
			e.printStackTrace();
		}
		return response;
	}

	
	/**
	 * Replaces any existing auth row for the instance with a fresh OAuth row, then saves the
	 * Authorization header. It always returns an empty object, even on failure.
	 */
	public static JSONObject saveOAuthAuthDetails(JSONObject authObj, Long appInstanceId) {
		try {
			JSONObject credsJSON = (JSONObject)authObj.get("authConfs");
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
			CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthHeaderDetail", cri2);
			// Deleting before inserting keeps a single auth row per instance. Later reads use only
			// the first row.
			if (!dObj1.isEmpty()) {
				dObj1.deleteRows("ADSMExternalAppAuthDetails", cri1);
				CommonUtil.getPersistence(new boolean[0]).update(dObj1);
			}
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			Row row = new Row("ADSMExternalAppAuthDetails");
			row.set("APP_INSTANCE_ID", appInstanceId);
			row.set("AUTH_TYPE", "oauth");
			row.set("AUTH_URL", credsJSON.get("authURL"));
			row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
			row.set("CLIENT_ID", credsJSON.get("clientId"));
			row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
			row.set("GRANT_TYPE", credsJSON.get("grantType"));
			row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
			row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
			row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
			row.set("SCOPE", credsJSON.get("scope"));
			row.set("REFRESH_TOKEN", authObj.get("refreshToken"));
			// The same timestamp marks both the refresh token and the access token as generated
			// now.
			row.set("REFRESH_TOKEN_GEN_TIME", authObj.get("time"));
			row.set("AUTH_TOKEN", authObj.get("accessToken"));
			row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
			// getInt throws if clientAuthentication is missing or not numeric. In that case
			// nothing is inserted, but the old row has already been deleted.
			row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
			if (authObj.has("accessTokenExpiresIn")) {
				row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
			}
			dataObject.addRow(row);
			CommonUtil.getPersistence(new boolean[0]).add(dataObject);
			// An empty prefix yields "Bearer <token>". Otherwise the configured prefix replaces
			// "Bearer". headerPrefix must not be null.
			String headerPrefix = (String)credsJSON.get("headerPrefix");
			String bearerToken = "Bearer " + (String)authObj.get("accessToken");
			if (!headerPrefix.isEmpty()) {
				bearerToken = headerPrefix + " " + (String)authObj.get("accessToken");
			}
			saveAuthHeaderDetails("Authorization", bearerToken, (String)credsJSON.get("addTo"), appInstanceId, false);
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while saving OAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * Inserts a new OAuth row and header when none exists for the instance. Otherwise it updates
	 * the token fields of the first row and saves the header. Only the update path fills the
	 * returned key, value and field. The insert path returns an empty object.
	 */
	public static JSONObject updateOAuthAuthDetails(JSONObject authObj, Long appInstanceId) {
		JSONObject resultantObj = new JSONObject();
		try {
			JSONObject credsJSON = (JSONObject)authObj.get("authConfs");
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			Criteria cri2 = new Criteria(Column.getColumn("ADSMExternalAppAuthHeaderDetail", "APP_INSTANCE_ID"), appInstanceId, 0);
			CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthHeaderDetail", cri2);
			// The insert path writes the header row directly instead of calling
			// saveAuthHeaderDetails.
			if (dObj1 == null || dObj1.isEmpty()) {
				DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row = new Row("ADSMExternalAppAuthDetails");
				row.set("APP_INSTANCE_ID", appInstanceId);
				row.set("AUTH_TYPE", "oauth");
				row.set("AUTH_URL", credsJSON.get("authURL"));
				row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
				row.set("CLIENT_ID", credsJSON.get("clientId"));
				row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
				row.set("GRANT_TYPE", credsJSON.get("grantType"));
				row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
				row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
				row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
				row.set("SCOPE", credsJSON.get("scope"));
				row.set("AUTH_TOKEN", authObj.get("accessToken"));
				row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
				row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
				if (authObj.has("accessTokenExpiresIn")) {
					row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
				}
				dataObject.addRow(row);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject);
				DataObject dataObject1 = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Row row1 = new Row("ADSMExternalAppAuthHeaderDetail");
				row1.set("APP_INSTANCE_ID", appInstanceId);
				String headerPrefix = (String)credsJSON.get("headerPrefix");
				String bearerToken = "Bearer " + (String)authObj.get("accessToken");
				if (!headerPrefix.isEmpty()) {
					bearerToken = headerPrefix + " " + (String)authObj.get("accessToken");
				}
				row1.set("HEADER_NAME", "Authorization");
				row1.set("HEADER_VALUE", bearerToken);
				dataObject1.addRow(row1);
				CommonUtil.getPersistence(new boolean[0]).add(dataObject1);
			}
			else {
				Row row = dObj1.getFirstRow("ADSMExternalAppAuthDetails");
				row.set("AUTH_TOKEN", authObj.get("accessToken"));
				row.set("ACCESS_TOKEN_GEN_TIME", authObj.get("time"));
				if (authObj.has("accessTokenExpiresIn")) {
					row.set("ACCESS_TOKEN_TIME_OUT", authObj.get("accessTokenExpiresIn"));
				}
				// Full configuration is rewritten only when clientId is present. This lets token
				// refreshes, which send only headerPrefix and addTo, update the token without
				// clearing the stored settings.
				if (credsJSON.has("clientId")) {
					row.set("AUTH_URL", credsJSON.get("authURL"));
					row.set("ACCESS_TOKEN_URL", credsJSON.get("accessTokenURL"));
					row.set("CLIENT_ID", credsJSON.get("clientId"));
					row.set("CLIENT_SECRET", credsJSON.get("clientSecret"));
					row.set("GRANT_TYPE", credsJSON.get("grantType"));
					row.set("ADD_AUTH_TO", credsJSON.get("addTo"));
					row.set("HEADER_PREFIX", credsJSON.get("headerPrefix"));
					row.set("CALLBACK_URL", credsJSON.get("callBackURL"));
					row.set("SCOPE", credsJSON.get("scope"));
					row.set("CLIENT_AUTHENTICATION_COLUMN", credsJSON.getInt("clientAuthentication"));
				}
				dObj1.updateRow(row);
				CommonUtil.getPersistence(new boolean[0]).update(dObj1);
				// getString requires headerPrefix to be a string, so a refresh without it throws
				// after the row update has already been persisted.
				String headerPrefix2 = credsJSON.getString("headerPrefix");
				String bearerToken2 = "Bearer " + authObj.get("accessToken");
				if (!headerPrefix2.isEmpty()) {
					bearerToken2 = headerPrefix2 + " " + authObj.get("accessToken");
				}
				resultantObj.put("key", "Authorization");
				resultantObj.put("value", bearerToken2);
				resultantObj.put("field", (String)credsJSON.get("addTo"));
				saveAuthHeaderDetails("Authorization", bearerToken2, (String)credsJSON.get("addTo"), appInstanceId, false);
			}
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while updating OAuth details for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return resultantObj;
	}

	
	/**
	 * All failures are caught and reported as false, so callers never see the declared exception.
	 * Returning false therefore covers both "not configured" and "lookup failed".
	 */
	public static boolean isAuthConfigured(Long appInstanceId) throws Exception {
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppAuthDetails", "APP_INSTANCE_ID"), appInstanceId, 0);
			DataObject dObj1 = CommonUtil.getPersistence(new boolean[0]).get("ADSMExternalAppAuthDetails", cri1);
			if (!dObj1.isEmpty()) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while checking is auth configured for the app instance id: " + appInstanceId + ". Error message: " + e.getMessage());
			e.printStackTrace();

			return false;
		}
	}
	
	/**
	 * Only the first mapping row for the schedule is updated. If no row matches, nothing is
	 * written. Errors are logged and not rethrown.
	 */
	public static void updateLastSyncTime(Long scheduleId, Long lastSyncTime) {
		try {
			String tableName = "TPIntegrationScheduleMapping";
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
            query.setCriteria(criteria);
            // Selecting all columns loads the full row, so the update writes the complete row
            // back.
            query.addSelectColumn(Column.getColumn(null, "*"));
            
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            
            if (!dataObject.isEmpty()) {
                 Row r = dataObject.getFirstRow(tableName);
                 r.set("LAST_SYNCED_TIME", lastSyncTime);
                 dataObject.updateRow(r);
                 CommonUtil.getPersistence(new boolean[0]).update(dataObject);
            }
		}
		catch (Exception e) {
			ADMPExternalHCMUtil.sIMFLogger.log(Level.SEVERE, "Exception occured while updating last sync time for the scheduleId: " + scheduleId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
