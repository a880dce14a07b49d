/*
 * Stores one Zoho People OAuth account in the ZohoAccountDetails table, keeps its access token
 * fresh and uses it to page employee records from the Zoho People REST API over HTTP. Other static
 * helpers read the column catalogue (ZohoCustomColumnDetails), the per-config attribute mapping
 * (ZohoIntegAttrMapping) and the per-schedule sync time (TPIntegrationScheduleMapping) through the
 * shared persistence layer. The account methods share one rule: saveZohoAccount deletes every
 * other row, so getAuthDetails, updateAccessTokenDetails and getZohoAccountDetails can each read
 * the first row. getEmployeeRecords reads the stored token, refreshes it through
 * refreshAccessToken when its lifetime has passed, and then calls getResponse, which turns every
 * failure into a string rather than an exception.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.oauth2.OAuthCodeHandler;
import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPeopleUtil {

	/**
	 * Shared by every method here for failure and info logging; most methods log the message and
	 * print the stack trace, then return an empty or null result instead of rethrowing.
	 */
	private static Logger sIMFLogger 	= Logger.getLogger("SIMFLogger");
	public static final String ZOHO_ACCOUNT_DETAILS = "ZohoAccountDetails";
	public static final String ZOHO_COLUMN_DETAILS = "ZohoCustomColumnDetails";
	public static final String CONFIG_ID = "CONFIG_ID";
	/**
	 * Relative path that getEmployeeRecords appends after the regional People host, followed by
	 * the sIndex and limit query parameters.
	 */
	public static final String ZOHO_FETCH_EMPLOYEES_API = "/people/api/forms/employee/getRecords";
	public static final String ZOHOPEPLE_UI = "#/automation/hrms/zpeople";
	Logger logger = Logger.getLogger(ZPeopleUtil.class.getName());
	/**
	 * Appended after every line that getResponse reads, so a multi-line response body keeps its
	 * line breaks.
	 */
	static String lineSeparator = System.getProperty("line.separator");
	static {
		// The fallback applies only when the system property is absent; otherwise the platform
		// separator is used as is.
		if(lineSeparator==null){
			lineSeparator="\r012";
		}
	}
	
	
	
	/**
	 * Method to save zoho account details.
	 * 
	 * @param accountURL	- Zoho account URL
	 * @param clientId		- Client ID
	 * @param clientSecret	- Client secret
	 * @param refreshToken	- Refresh token
	 * @param accessToken	- Access token
	 * @param accessTokenExpiresIn	- Access token's expiry period
	 * @return	- Unique ID of the rec
	 * @throws Exception
	 */
	public static Long saveZohoAccount(String accountURL, String clientId, String clientSecret,
			String refreshToken, String accessToken, Integer accessTokenExpiresIn) throws Exception{
		// The row is built in a fresh DataObject so that its generated key can be read before
		// anything is written.
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		
		// Both token generation times get this same timestamp, so the new refresh token and access
		// token start their lifetimes together.
		Long time = System.currentTimeMillis();
		Row row = new Row(ZOHO_ACCOUNT_DETAILS);
		row.set("ZOHO_ACCOUNT_URL", accountURL);
		row.set("CLIENT_ID", clientId);
		row.set("CLIENT_SECRET", clientSecret);
		row.set("REFRESH_TOKEN", refreshToken);
		row.set("REFRESH_TOKEN_GEN_TIME", time);
		row.set("ACCESS_TOKEN", accessToken);
		row.set("ACCESS_TOKEN_GEN_TIME", time);
		row.set("ACCESS_TOKEN_EXPIRES_IN", accessTokenExpiresIn);
		dataObject.addRow(row);
		// Filling generated values before the add makes UNIQUE_ID available both as the return
		// value and as the key that the following delete keeps.
		DataAccess.fillGeneratedValues(dataObject);
		Long uniqueID = (Long) row.get("UNIQUE_ID");
		
		// The insert must come before the delete; deleting first and then failing on the add would
		// leave the table with no account at all.
		CommonUtil.getPersistence().add(dataObject);
		
		// Only the newly saved account is kept
		DataAccess.delete(ZOHO_ACCOUNT_DETAILS, new Criteria(Column.getColumn(ZOHO_ACCOUNT_DETAILS, "UNIQUE_ID"), uniqueID, QueryConstants.NOT_EQUAL));
		
		return uniqueID;
	}
	
	
	/**
	 * Method to update details about the Access Token.
	 * 
	 * @param accessToken
	 * @param accessTokenExpiresIn
	 * @param accessTokenGenTime
	 * @throws Exception
	 */
	public static void updateAccessTokenDetails(String accessToken, Integer accessTokenExpiresIn , Long accessTokenGenTime) throws Exception {
		// Only the first row is changed, which relies on saveZohoAccount keeping a single account;
		// if the table is empty the method quietly does nothing.
		DataObject dob = CommonUtil.getPersistence().get(ZOHO_ACCOUNT_DETAILS, (Criteria) null);
		if(dob != null && !dob.isEmpty()){
			Row row = dob.getFirstRow(ZOHO_ACCOUNT_DETAILS);
			row.set("ACCESS_TOKEN", accessToken);
			row.set("ACCESS_TOKEN_GEN_TIME", accessTokenGenTime);
			row.set("ACCESS_TOKEN_EXPIRES_IN", accessTokenExpiresIn);
			dob.updateRow(row);
			CommonUtil.getPersistence().update(dob);
		}
	}
	
	/**
	 * Method to refresh the access token
	 * 
	 * @return String
	 */
	public static String refreshAccessToken() {
		try {  
			// getAuthDetails throws when no account is stored, and that exception is caught below,
			// so the method returns null instead.
			HashMap accountDetails = getAuthDetails();
			String accountURL = (String) accountDetails.get("ZOHO_ACCOUNT_URL");
			String refreshToken = (String) accountDetails.get("REFRESH_TOKEN");
			String clientId = (String) accountDetails.get("CLIENT_ID");
			String clientSecret = (String) accountDetails.get("CLIENT_SECRET");

			JSONObject accessTokenDetails = OAuthCodeHandler.refreshAccessToken("ZPeople", accountURL, refreshToken, clientId, clientSecret);
			// The handler's wrapper JSON must carry MESSAGE equal to SUCCESS; any other value
			// returns null without touching the stored token.
			if(!accessTokenDetails.getString("MESSAGE").equals("SUCCESS")){
				return null;
			}
			// RESPONSE_MSG holds the token endpoint's JSON body as a string, so it is parsed again
			// to reach access_token and expires_in.
			accessTokenDetails = new JSONObject(accessTokenDetails.getString("RESPONSE_MSG"));
			String accessToken = (String) accessTokenDetails.get("access_token");
			// The cast requires expires_in to be parsed as an Integer; any other numeric type
			// throws ClassCastException, which the catch turns into a null return.
			Integer accessTokenExpiresIn = (Integer) accessTokenDetails.get("expires_in");
			Long time = System.currentTimeMillis();
			// The new token is persisted before it is returned, so the next getEmployeeRecords
			// call sees a fresh generation time and does not refresh again.
			updateAccessTokenDetails(accessToken, accessTokenExpiresIn, time);
			return accessToken;
		} catch (Exception ex) {
			// Every failure, whether parsing, persistence or the OAuth call, comes out as null,
			// and callers such as getEmployeeRecords treat null as a refresh failure.
			sIMFLogger.log(Level.SEVERE, "Exception occured while refreshing access token. Error message: "+ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Method to get Zoho Account Details from the database
	 * @return
	 * @throws Exception
	 */
	public static HashMap getAuthDetails() throws Exception {
		HashMap authDetails = new HashMap();
		Criteria crit = null;
		// Reads the whole table with no criteria and takes the first row; the result holds every
		// stored column, client secret and tokens included.
		DataObject dataObject = CommonUtil.getPersistence().get(ZOHO_ACCOUNT_DETAILS, (Criteria) null);
		// An empty table throws instead of returning an empty map, so callers need no null checks
		// but must handle the exception.
		if (!dataObject.isEmpty()) {
			Row r = dataObject.getFirstRow(ZOHO_ACCOUNT_DETAILS);
			authDetails.put("UNIQUE_ID", r.get("UNIQUE_ID"));
			authDetails.put("CLIENT_ID", r.get("CLIENT_ID"));
			authDetails.put("CLIENT_SECRET", r.get("CLIENT_SECRET"));
			authDetails.put("ZOHO_ACCOUNT_URL", r.get("ZOHO_ACCOUNT_URL"));
			authDetails.put("REFRESH_TOKEN", r.get("REFRESH_TOKEN"));
			authDetails.put("ACCESS_TOKEN", r.get("ACCESS_TOKEN"));
			authDetails.put("ACCESS_TOKEN_GEN_TIME", r.get("ACCESS_TOKEN_GEN_TIME"));
			authDetails.put("ACCESS_TOKEN_EXPIRES_IN", r.get("ACCESS_TOKEN_EXPIRES_IN"));
			return authDetails;
		} else {
			sIMFLogger.log(Level.SEVERE, "No Zoho Account Configured");
			throw new Exception("No Zoho Account Configured");
		}
	}

	/**
	 * Method to check if the OAuth credentials match any details in the DB
	 */
	public static boolean isAccountConfigured(String clientId, String clientSecret, String accountURL) throws Exception
	{
		DataObject dob = null;
		try
		{
			// All three values must match the same row exactly; a row matching only the client ID
			// and URL counts as not configured.
			Criteria crit = new Criteria(Column.getColumn(ZOHO_ACCOUNT_DETAILS, "CLIENT_ID"), clientId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(ZOHO_ACCOUNT_DETAILS, "CLIENT_SECRET"), clientSecret, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn(ZOHO_ACCOUNT_DETAILS, "ZOHO_ACCOUNT_URL"), accountURL, QueryConstants.EQUAL));

			dob = CommonUtil.getPersistence().get(ZOHO_ACCOUNT_DETAILS, crit);
			if(!dob.isEmpty())
				return true;
			else return false;
		}
		catch(Exception e)
		{
			// A query failure is reported as false, so callers cannot tell "not configured" apart
			// from "could not check".
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking is account configured. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method to fetch employee records from Zoho
	 */
	public static String getEmployeeRecords(Long sIndex) throws Exception {
		HashMap authDetails = getAuthDetails();
		String accessToken = (String) authDetails.get("ACCESS_TOKEN");
		String zohoAccountUrl = (String) authDetails.get("ZOHO_ACCOUNT_URL");
		Long accessTokenGenTime = (Long) authDetails.get("ACCESS_TOKEN_GEN_TIME");
		// ACCESS_TOKEN_EXPIRES_IN is stored in seconds as an Integer and widened here so the
		// millisecond arithmetic below is done in long.
		Long accessTokenExpiresIn = ((Integer)authDetails.get("ACCESS_TOKEN_EXPIRES_IN")).longValue();
		Long currentTime = System.currentTimeMillis();
		// Example: generated at 1,000,000 ms with 3600 s lifetime expires at 1,000,000 + 3,600,000
		// = 4,600,000 ms; any current time above that triggers a refresh first.
		if(currentTime > accessTokenGenTime + (accessTokenExpiresIn * 1000)){
			accessToken = ZPeopleUtil.refreshAccessToken();
			if(accessToken == null){
				sIMFLogger.log(Level.SEVERE,"Error Occured while refreshing access token");
				throw new Exception("Error Occrred while refreshing access token");
			}
		}

		// Headers go to getResponse as a JSON array of key/value objects, which it applies one by
		// one as request properties.
		JSONArray headers = new JSONArray();
		JSONObject header = new JSONObject();
		header.put("key","Authorization");
		header.put("value", "Zoho-oauthtoken "+accessToken);
		headers.put(header);

		StringBuilder url = new StringBuilder();
		// Whatever follows the accounts host prefix in the stored account URL, such as a regional
		// domain suffix, is carried over to the People host, so data is fetched from the same
		// region as the account.
		String zohoTLD = zohoAccountUrl.replaceFirst("https://accounts.zoho", "");
		url.append("https://people.zoho");
		url.append(zohoTLD);
		url.append(ZOHO_FETCH_EMPLOYEES_API);
		// Each call returns one page of at most 200 records starting at sIndex; the caller
		// advances sIndex to page through all employees.
		url.append("?sIndex="+sIndex+"&limit=200");
		return getResponse(url.toString(), headers);
	}

	
	/**
	 * Same request without extra headers; the null is checked in the two-argument overload.
	 */
	public static String getResponse(String url) {
		return getResponse(url, null);
	}
	/**
	 * Method to get the response
	 * @param url - URL
	 * @return String response
	 */
	public static String getResponse(String url, JSONArray headers) {
		// Returns the response body for status 200, the error body or status message for other
		// codes, and the literal "failed" on any exception, so callers must inspect the text to
		// tell success from failure.
		HttpURLConnection connection = null;
		InputStream is = null;
		String message = "failed";
		try {
			// 180000 is passed through to the ADS connection helper; headers must be set on the
			// connection before connect, which is why they come first.
			connection = ADSURLConnection.openADSURLConnection(url,180000);
			if(headers != null){
				for(int i=0; i<headers.length();i++){
					JSONObject header = headers.getJSONObject(i);
					connection.setRequestProperty(header.getString("key"), header.getString("value"));
				}
			}
			connection.connect();
			int responseCode = connection.getResponseCode();
			String line;
			StringBuilder response = new StringBuilder();
			// Only status 200 reads the input stream; any other code, including other 2xx codes,
			// takes the error branch.
			if (responseCode == 200) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = rd.readLine()) != null) {
					response.append(line).append(lineSeparator);
				}
			}else {
				is = connection.getErrorStream();
				// getErrorStream can return null when the server sent no error body; the status
				// message, or "failed" when that is null too, stands in for the body.
				if (is != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					while ((line=rd.readLine()) != null) {
						response.append(line).append(lineSeparator);
					}
				} else {
					response.append(connection.getResponseMessage()!=null?connection.getResponseMessage():message);
				}
			}
			// The message is assigned only after a full read, so a read that throws partway leaves
			// "failed" rather than a partial body.
			message = response.toString();
		} catch (SSLHandshakeException e) {
			sIMFLogger.log(Level.SEVERE, "SSLHandshakeException. Error message: "+e.getMessage());
			// Handshake failures are logged without a stack trace and yield the same "failed"
			// string as every other error.
			message = "failed";
		} catch(Exception e){
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting response from Zoho People. Error message: "+e.getMessage());
			e.printStackTrace();
			message = "failed";
		}
		
		return message;
	}

	/**
	 * Method to get Zoho Account details from DB
	 */
	public static Hashtable getZohoAccountDetails() {
		DataObject dataObject = null;
        // Exposes only the client ID and account URL, never the secret or tokens; an empty table
        // or any exception gives an empty Hashtable.
        Hashtable values = new Hashtable();
        try
        {
        	dataObject = CommonUtil.getPersistence().get(ZOHO_ACCOUNT_DETAILS, (Criteria) null);
            if (dataObject.isEmpty())
            {
            	sIMFLogger.log(Level.INFO, "DataObject is Empty. No Entries present in the table for Zoho people account details.");	
                return values;
            }
            Row r = dataObject.getFirstRow(ZOHO_ACCOUNT_DETAILS);
            
            // Hashtable rejects null values, so a null column is stored as an empty string instead
            // of throwing NullPointerException.
            values.put("CLIENT_ID", r.get("CLIENT_ID") != null ? r.get("CLIENT_ID") : "");
            values.put("ZOHO_ACCOUNT_URL", r.get("ZOHO_ACCOUNT_URL") != null ? r.get("ZOHO_ACCOUNT_URL") : "");
        } catch (Exception e) {
        	sIMFLogger.log(Level.SEVERE, "Exception occured while getting Zoho account details. Error message: "+e.getMessage());
        	e.printStackTrace();
        }
        return values;
	}




	public static JSONArray getDBAttrMapping(int configId) {
		JSONArray mappingData = new JSONArray();
		
		try {
			// The column catalogue is keyed by DISPLAY_FORMAT, and each mapping row's ZP_COLUMN is
			// looked up in it to attach the data type.
			JSONObject columnProps = getColumnsPropertiesList();
			String tableName = "ZohoIntegAttrMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, CONFIG_ID), configId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			// Selects every column of the mapping table for rows with the given config ID; an
			// empty result simply gives an empty array.
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(dataObject.isEmpty()){
				
			}
			Iterator it = dataObject.getRows(tableName, (Criteria) null);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
	            JSONObject jsonObj = new JSONObject();
	            jsonObj.put("dbColumnName", r.get("ZP_COLUMN"));
	            jsonObj.put("ldapName", r.get("GENERIC_COLUMN"));
	            jsonObj.put("isPrimary", r.get("IS_PRIMARY"));
	            // If a ZP_COLUMN has no catalogue entry, getJSONObject throws JSONException and
	            // the loop stops; the entries already added are still returned.
	            jsonObj.put("dataType", columnProps.getJSONObject((String) r.get("ZP_COLUMN")).get("DATA_TYPE"));
	            mappingData.put(jsonObj);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Attribute mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return mappingData;
	}

	public static JSONObject getColumnsPropertiesList() {
		
		JSONObject zpColumns = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ZOHO_COLUMN_DETAILS, (Criteria) null);
			// Builds one JSON object per catalogue row, keyed by DISPLAY_FORMAT; a later row with
			// the same display name replaces the earlier one.
			Iterator it = dataObject.getRows(ZOHO_COLUMN_DETAILS);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
	            JSONObject props = new JSONObject();
	            try {
					props.put("DB_COLUMN", (String) r.get("DB_COLUMN"));
					// The int and boolean casts unbox the values, so a null DATA_TYPE or
					// ISNULLABLE throws NullPointerException, which neither catch block here
					// handles.
					props.put("DATA_TYPE", (int) r.get("DATA_TYPE"));
					props.put("LENGTH", (Integer) r.get("LENGTH"));
					props.put("ISNULLABLE", (boolean) r.get("ISNULLABLE"));
					// A JSONException affects only the current row; that row is skipped and the
					// remaining rows are still read.
					zpColumns.put((String) r.get("DISPLAY_FORMAT"), props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting columns properties list. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return zpColumns;
	}
	
	
	/**
	 * Method to get Display Name vs DB Table columns mapping
	 * @return HashMap	- ZP Column name vs Table Column
	 */
	public static HashMap getDisplayVsTableColumnsMapping() {

		HashMap zpColumnsMap = new HashMap();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ZOHO_COLUMN_DETAILS, (Criteria) null);
			Iterator it = dataObject.getRows(ZOHO_COLUMN_DETAILS);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
				// Maps each display name to its table column; getAdvncConfigColumns uses this to
				// turn mapped ZP columns into table column names.
				zpColumnsMap.put((String) r.get("DISPLAY_FORMAT"), (String) r.get("DB_COLUMN"));
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting display vs table columns mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}

		return zpColumnsMap;
	}

	/**
	 * Method to get Column name vs data type mapping
	 */
	public static JSONObject getColumnNameVsTypeMapping() {
		
		JSONObject zpColumnsMap = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ZOHO_COLUMN_DETAILS, (Criteria) null);
			Iterator it = dataObject.getRows(ZOHO_COLUMN_DETAILS);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
				try {
					// The numeric type code is turned into a string and then into a label:
					// DATA_TYPE 3 gives "date", 2 gives "integer", and any other code, such as 7,
					// gives "char".
					String dataType = Integer.toString((int) r.get("DATA_TYPE"));
					switch(dataType){
						case "3" :{
							dataType = "date";
							break;
						}
						case "2" : {
							dataType = "integer";
							break;
						}
						// The default is the last case, so it needs no break; every type code
						// other than 2 and 3 ends up as "char".
						default : {
							dataType = "char";
						}
					}
					zpColumnsMap.put((String) r.get("DISPLAY_FORMAT"), dataType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return zpColumnsMap;
	}
	
	public static ArrayList getDisplayColumns() {
		
		ArrayList colList = new ArrayList();
		try {
			String tableName = "ZohoCustomColumnDetails";
			Table table = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.setCriteria((Criteria) null);
			query.addSelectColumn(Column.getColumn(null, "*"));
			// The query sorts by DISPLAY_FORMAT ascending, and the list is sorted again in Java
			// below, which orders it by natural string order whatever the database collation.
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DISPLAY_FORMAT"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(ZOHO_COLUMN_DETAILS);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
	            colList.add((String) r.get("DISPLAY_FORMAT"));
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting display columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		// The sort also runs after a DataAccessException, so the caller gets a sorted, possibly
		// empty, list in every case.
		Collections.sort(colList);
		return colList;
	}
	
	/**
	 * Method to update last sync time
	 * @param scheduleId
	 * @param lastSyncTime
	 */
	public static void updateLastSyncTime(Long scheduleId, Long lastSyncTime) {
		
		try {
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			// Only the first row for the schedule ID is updated; if no row exists, nothing is
			// inserted and the call does nothing.
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Row r = dataObject.getFirstRow(tableName);
				r.set("LAST_SYNCED_TIME", lastSyncTime);
				dataObject.updateRow(r);
	            CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Method to get the last sync time
	 * @param scheduleId
	 * @return
	 */
	public static Long getLastSyncTime(Long scheduleId) {
		
		try {
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Returns null both when the schedule has no mapping row and when the query fails, so
			// null means "no known last sync time".
			if(dataObject.isEmpty()){
				return null;
			}
			Row r = dataObject.getFirstRow(tableName);
			return (Long) r.get("LAST_SYNCED_TIME");
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Method to get the used column in particular config
	 * 
	 * @param configId
	 * @return HashSet of Columns
	 */
	public static HashSet<String> getAdvncConfigColumns(int configId) {
		HashSet colList = new HashSet();
		// The display-to-column map is loaded before the query; it is empty if that load failed,
		// and then every lookup below adds null to the set.
		HashMap localColumnMapping = getDisplayVsTableColumnsMapping();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ZohoIntegAttrMapping", "CONFIG_ID"), configId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ZohoIntegAttrMapping", criteria);
			if(dataObject != null){
				Iterator it = dataObject.getRows("ZohoIntegAttrMapping");
				while (it.hasNext()) {
		            Row row = (Row) it.next();
		            // The set removes duplicates, so several attributes mapped to one column give
		            // one entry; a ZP_COLUMN missing from the catalogue adds null.
		            colList.add(localColumnMapping.get((String) row.get("ZP_COLUMN")));
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting advanced config columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}

		return colList;
	}

	/**
	 * Method to get the Attribute and corresponding DB Column name
	 * @param configId
	 * @return Array of JSONObjects consisting the data
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId) {
	
		JSONArray columnArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ZohoCustomColumnDetails"));
			// Joins catalogue rows to mapping rows where DISPLAY_FORMAT equals ZP_COLUMN, and the
			// criterion limits the result to columns used by this config.
			query.addJoin(new Join("ZohoCustomColumnDetails", "ZohoIntegAttrMapping", new String[] { "DISPLAY_FORMAT" }, new String[] { "ZP_COLUMN" }, 1));
			query.setCriteria(new Criteria(Column.getColumn("ZohoIntegAttrMapping", CONFIG_ID), configId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("ZohoCustomColumnDetails", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(ZOHO_COLUMN_DETAILS);
			while (it.hasNext()) {
	            Row r = (Row) it.next();
	            JSONObject columnDetails = new JSONObject();
	            columnDetails.put("DB_COLUMN",r.get("DB_COLUMN"));
	            columnDetails.put("DISPLAY_FORMAT",r.get("DISPLAY_FORMAT"));
	            // The catalogue's ISPRIMARY column is returned under the key IS_PRIMARY; a missing
	            // value leaves that key out, because JSONObject.put removes a key when given null.
	            columnDetails.put("IS_PRIMARY", r.get("ISPRIMARY"));
	            columnDetails.put("LENGTH", r.get("LENGTH"));
	            columnArray.put(columnDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return columnArray;
	}

	
	/**
	 * Method to get the corresponding error message
	 * @param error
	 * @return
	 */
	public static String getErrorMessage(String error){
		// Maps an OAuth error code to a resource key, and any unknown code falls back to the
		// generic OAuth error key; a null error throws NullPointerException, as switching on a
		// null String does.
		switch(error){
			case "invalid_client": {
				return "admp.admin.integrations.zpeople.err_invalid_client";
			}

			case "invalid_client_secret": {
				return "admp.admin.integrations.zpeople.err_invalid_client_secret";
			}

			case "invalid_code": {
				return "admp.admin.integrations.zpeople.err_invalid_code";
			}

			case "invalid_redirect_uri": {
				return "admp.admin.integrations.zpeople.err_invalid_redirect_uri";
			}

			case "could_not_check_user_role" : {
				return "admp.integ.zpeople.oauth_redirect.could_not_check_user_role";
			}

			case "not_enough_permission" : {
				return "admp.integ.zpeople.oauth_redirect.not_enough_permission";
			}

			default: {
				return "admp.admin.integrations.oauth.error_occurred";
			}
		}
	}
}
