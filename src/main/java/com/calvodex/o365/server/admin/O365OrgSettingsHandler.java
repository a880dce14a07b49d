/*
 * Keeps a per-account true/false flag for whether concealed display names are turned on, both in
 * the O365OrganizationSettings table and in two in-memory maps. updatePrivacySettings first asks a
 * REST endpoint for displayConcealedNames and, if that call returns an error body, asks the admin
 * portal instead. It then stores the value as the PRIVACY_SETTINGS_ENABLED row for the account and
 * records it with a timestamp. getPrivacyStatus serves the cached value, or reads that row when
 * nothing is cached. Both maps are only changed under the class lock, which getPrivacyStatus also
 * holds.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.restapi.RestAPIRequest;
import com.calvodex.o365.server.restapi.RestAPIService;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class O365OrgSettingsHandler {
	/**
	 * Last stored status per account; filled only after a successful table write, so
	 * getPrivacyStatus falls back to the table until then.
	 */
	private static ConcurrentHashMap<Long, Boolean> accountVsPrivacyStatus = new ConcurrentHashMap();

	/**
	 * Time in milliseconds of each account's last successful write, used to throttle refreshes.
	 */
	private static ConcurrentHashMap<Long, Long> accountVsLastModifiedTime = new ConcurrentHashMap();
	

	/**
	 * Two minutes: a write at t=0 makes a call at t=90000 return early, while a call at t=130000
	 * fetches again.
	 */
	private static final Long THRESHOLD_TIME = 120000L;
	public static final String O365_ORG_SETTINGS = "O365OrganizationSettings";

	private static Logger logger = Logger.getLogger("O365Logger");

	public static void updatePrivacySettings(Long accId){
		try {
			// skip the refresh if this account was updated within the threshold
			synchronized(O365OrgSettingsHandler.class){
				if(accountVsLastModifiedTime.containsKey(accId)) {
					Long currTime = System.currentTimeMillis();
					Long lastModTime = accountVsLastModifiedTime.get(accId);
					// Failed attempts never record a time, so a retry after a failure is not
					// throttled.
					if((currTime - lastModTime) < THRESHOLD_TIME) {
						return;
					}
				}
			}
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest("BETA_PRIVACY_SETTINGS", accId);
			RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);
			request.setRestApiService(restApiService);
			request.callRequest();
			// The bearer token is fetched for the request's endpoint and set after callRequest, so
			// it is in the headers map that getRawjson sends.
			request.setHeader("BEARER_TOKEN", request.getTokenClass().getNewToken(request.getEndpoint()));
			Call<ResponseBody> call1 = restApiService.getRawjson(request.getUrl(), request.getQueryMap(), request.getHeadersMap());
			Response<ResponseBody> execute = call1.execute();
			// Retrofit fills errorBody only for an unsuccessful response, which switches to the
			// portal fallback below.
			ResponseBody errBody = execute.errorBody();
			// Stays false until a value is read; a fallback status other than 200 returns without
			// writing the table or cache below.
			Boolean privacyStatus = false;
			if(errBody == null) {
				JSONObject jobj = new JSONObject(execute.body().string());
				// getBoolean throws when the key is missing, which lands in the catch below with
				// nothing stored.
				privacyStatus = jobj.getBoolean("displayConcealedNames");
			}
			else {
				JSONObject accountDetails = MSRestAPIHandler.getRestApiCache(accId);
				// The environment comes from the cached account details, defaulting to AzureCloud;
				// the China cloud gets a fixed portal host instead of the environment's portal
				// endpoint.
				String environment = accountDetails.optString("AZURE_ENVIRONMENT", "AzureCloud");
                String resourceUrl = Environment.getEnvironmentName(environment).portalEndpoint();
                if(environment.equalsIgnoreCase("AzureChinaCloud")) {
                	resourceUrl = "https://portal.partner.microsoftonline.cn";
                }
	            String resourceEndpoint = "/admin/api/reports/config/GetPrivacyEnabled";
                UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accId), "<AZURE_CLIENT_ID>"); // useraccount
                String token = userCredential.getToken(resourceUrl);
                HttpResponse response = RequestHandler.makeRequest(resourceUrl+resourceEndpoint, token, "GET");
	            String result = EntityUtils.toString(response.getEntity());
	            int statusCode = response.getStatusLine().getStatusCode();
	            logger.log( Level.FINE,"GetTenantConfiguration response: "+statusCode+" "+response.getStatusLine().getReasonPhrase()+" - "+result);
	            if(statusCode==200) {
					// Boolean.parseBoolean gives true only for the text "true" in any case; any
					// other body counts as false.
					privacyStatus = Boolean.parseBoolean(result);
	            }
	            else {
					logger.info("Unable to update privacy settings.");
					return;
	            }
			}
			// Looks up the account's row by account id and parameter name; it is updated if found
			// and inserted otherwise, so each account keeps one such row.
			Criteria c = new Criteria(Column.getColumn(O365_ORG_SETTINGS, "O365_ACCOUNT_ID"), accId, 0);
			c = c.and(Column.getColumn(O365_ORG_SETTINGS, "PARAM_NAME"), "PRIVACY_SETTINGS_ENABLED", 0);
			DataObject dobj = CommonUtil.getPersistenceLite().get(O365_ORG_SETTINGS, c);
			Row row = dobj.getRow(O365_ORG_SETTINGS);
			if(row==null) {
				row = new Row(O365_ORG_SETTINGS);
				row.set("O365_ACCOUNT_ID",accId);
				row.set("PARAM_NAME", "PRIVACY_SETTINGS_ENABLED");
				row.set("PARAM_VALUE", privacyStatus);
				dobj.addRow(row);
			}
			else{
				row.set("PARAM_VALUE", privacyStatus);
				dobj.updateRow(row);
			}
			// The table is written before the maps, so a failed write leaves the cache and
			// timestamp as they were.
			CommonUtil.getPersistenceLite().update(dobj);
			synchronized(O365OrgSettingsHandler.class){
				accountVsPrivacyStatus.put(accId, privacyStatus);
				accountVsLastModifiedTime.put(accId, System.currentTimeMillis());
			}
		}
		catch (Exception ex) {
			logger.info("Unable to update privacy status");
		}
	}
	/**
	 * Static synchronized locks the same class monitor as the cache updates above. A value read
	 * from the table is returned but not cached; with no row the answer is false.
	 */
	public static synchronized Boolean getPrivacyStatus(Long accId) throws DataAccessException {
		if(!accountVsPrivacyStatus.containsKey(accId)) {
			Criteria c = new Criteria(Column.getColumn(O365_ORG_SETTINGS, "O365_ACCOUNT_ID"), accId, 0);
			c = c.and(Column.getColumn(O365_ORG_SETTINGS, "PARAM_NAME"), "PRIVACY_SETTINGS_ENABLED", 0);
			DataObject dobj = CommonUtil.getPersistenceLite().get(O365_ORG_SETTINGS, c);
			Row row = dobj.getRow(O365_ORG_SETTINGS);
			if(row!=null) {
				Boolean privacyStatus = Boolean.valueOf(((String)row.get("PARAM_VALUE")));
				return privacyStatus;
			}
			else{
				return false;
			}
		}
		else {
			return accountVsPrivacyStatus.get(accId);
		}
	}
	
}
