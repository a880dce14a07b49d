/*
 * Keeps one stored account record for a remote personnel API, builds request URLs from it, and
 * reads column metadata and attribute mappings that tell callers which columns are visible, their
 * types and their display-to-database names. addCredentials first calls testConnection with the
 * submitted JSON, and only on success calls saveUltiproAccount, which deletes the stored record
 * before adding the new one. The endpoint builders and getResponse read that stored record, so
 * they need a prior successful save to produce anything useful. Most methods log and swallow
 * exceptions, returning empty collections, null or a default string. getAuthDetails is the
 * exception: it throws when no account is stored.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UltiproUtil {
	
	/**
	 * Shared by every method here for both INFO and SEVERE messages.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static final String ULTIPRO_ACCOUNT_DETAILS = "UltiproAccountDetails";
	public static final String ULTIPRO_COLUMN_DETAILS = "UltiproCustomColumnDetails";
	public static final String CONFIG_ID = "CONFIG_ID";
	public static String ULTIPRO_DEFAULT_PARAMS = "personnel/v1/";
	/**
	 * Appended after every line read in getResponse, so the returned body ends with a separator
	 * even when the server sent none.
	 */
	static String lineSeparator = System.getProperty("line.separator");
	
	/**
	 * Returns the Final Endpoint - Ultipro Base URL + endpoint
	 * 
	 * @return string
	 */
	public static String getFetchEmployeesEndPoint(){
		StringBuilder endPoint = new StringBuilder();
		Hashtable accountDetails = getUltiproAccountDetails();
		// When no record is stored, getUltiproAccountDetails returns an empty table, this get
		// yields null, and the method returns an empty string.
		String edPoint = (String)accountDetails.get("ENDPOINT");
		if(edPoint != null && !edPoint.isEmpty()){
			endPoint.append(edPoint);
			if(accountDetails != null){
				String companyID = (String)accountDetails.get("COMPANYID");
				// COMPANYID is "" rather than null for a stored row, because
				// getUltiproAccountDetails replaces null columns with "", so isEmpty is enough to
				// skip the company segment.
				if(!companyID.isEmpty()){
					endPoint.append("companies/");
					endPoint.append(companyID+"/"); //No I18N
				}
			}
			endPoint.append("person-details"); //No I18N
		}
		return endPoint.toString();
	}
	
	/**
	 * Returns employee endpoint details
	 * 
	 * @return string
	 */
	public static String getEmploymentInformationEndPoint(){
		StringBuilder endPoint = new StringBuilder();
		Hashtable accountDetails = getUltiproAccountDetails();
		String edPoint = (String)accountDetails.get("ENDPOINT");
		if(edPoint != null && !edPoint.isEmpty()){
			endPoint.append(edPoint);
			
			endPoint.append("employment-details");
			
			if(accountDetails != null){
				String companyID = (String)accountDetails.get("COMPANYID");
				if(!companyID.isEmpty()){
					endPoint.append("?companyId=");
					endPoint.append(companyID);
				}
			}
			
		} 
		return endPoint.toString();
	}
	
	/**
	 * get Account Details of Ultipro
	 * 
	 * @return hash table
	 */
	public static Hashtable getUltiproAccountDetails() {
		// Only the first row of the account table is read. Each null column becomes "", so callers
		// can call isEmpty on any value. An empty table or a persistence error gives an empty
		// Hashtable, and get on it returns null.
		Hashtable values = new Hashtable();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ULTIPRO_ACCOUNT_DETAILS, (Criteria) null);
			Row r;
			if (dataObject.isEmpty()) {
				sIMFLogger.log(Level.INFO, "DataObject is Empty. No Entries present in the table for Ultipro account details.");
				System.out.println("DataObject is Empty. No Entries present in the table.");
			} else {
				r = dataObject.getFirstRow(ULTIPRO_ACCOUNT_DETAILS);
				values.put("USERNAME", r.get("USERNAME") == null ? "" : r.get("USERNAME"));
				values.put("PASSWORD", r.get("PASSWORD") == null ? "" : r.get("PASSWORD"));
				values.put("APIKEY", r.get("APIKEY") == null ? "" : r.get("APIKEY"));
				values.put("COMPANYID", r.get("COMPANYID") == null ? "" : r.get("COMPANYID"));
				values.put("ENDPOINT", r.get("ENDPOINT") == null ? "" : r.get("ENDPOINT"));
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting Ultipro account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return values;
	}
	
	/**
	 * delete old saved Ultipro account details
	 */
	public static void deleteOldUltiproDetails(){
		try {
			// A null criteria deletes every row in the account table, not just one record.
			DataAccess.delete(ULTIPRO_ACCOUNT_DETAILS, (Criteria) null);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while deleting old ultipro account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Saving the new account details for Ultipro
	 * 
	 * @param authJSON
	 * @return string
	 */
	public static String saveUltiproAccount(JSONObject authJSON) {
		// Returns a resource-bundle key, not display text; addCredentials translates it with the
		// bundle.
		String message = "admp.admin.integrations.ultipro.account_unsuccessful"; //No I18N
		try {
			String username = authJSON.getString("USERNAME"); //No I18N
			String password = authJSON.getString("PASSWORD"); //No I18N
			String apiKey = authJSON.getString("APIKEY"); //No I18N
			// COMPANYID and ENDPOINT are optional and default to "", but USERNAME, PASSWORD and
			// APIKEY must be present or getString throws and the unsuccessful key is returned.
			String companyID = (authJSON.has("COMPANYID"))?authJSON.get("COMPANYID").toString():""; //No I18N
			String endPoint = (authJSON.has("ENDPOINT"))?authJSON.get("ENDPOINT").toString():""; //No I18N
			// Forces a trailing slash so the appended paths join cleanly. An empty ENDPOINT makes
			// charAt(-1) throw, which is caught and ends in the unsuccessful key before anything
			// is deleted.
			if(endPoint.charAt(endPoint.length() - 1) != '/') {
				endPoint += '/';
			}
			endPoint += (!endPoint.contains(ULTIPRO_DEFAULT_PARAMS))?ULTIPRO_DEFAULT_PARAMS:"";
			
			//Deleting the older record before inserting new one
			deleteOldUltiproDetails();
			
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row newRow = new Row(ULTIPRO_ACCOUNT_DETAILS);
			newRow.set("USERNAME", username);
			newRow.set("PASSWORD", password);
			newRow.set("APIKEY", apiKey);
			newRow.set("COMPANYID", companyID);
			newRow.set("ENDPOINT", endPoint);
			
			dataObject.addRow(newRow);
			CommonUtil.getPersistence().add(dataObject);
			
			message = "admp.admin.integrations.ultipro.account_successful"; //No I18N

		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while saving the Ultipro Account details. Error message: "+e.getMessage());
			message = "admp.admin.integrations.ultipro.account_unsuccessful"; //No I18N
			e.printStackTrace();
		}
		return message;
	}

	/*
	 * check is valid URL given
	 * 
	 * @param urlStr
	 * @return boolean
	 */
	private static boolean isValidURL(String urlStr) {
		// Only checks that java.net.URL can parse the string with a known protocol. Reachability
		// and path are not checked here.
		try {
			new URL(urlStr);
			return true;
		} catch (MalformedURLException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while checking is valid URL given. Error message: "+e.getMessage());
			return false;
		}
	}
	
	/**
	 * Test the account credentials for Ultipro
	 * 
	 * @param authJSON
	 * @param rb
	 * @return boolean
	 */
	public static boolean testConnection(JSONObject authJSON, AdventNetResourceBundle rb) {
		//Returns false if the request fails or does not answer with JSON
		boolean connectionEstablished = false;
		// Builds the same person-details URL as getFetchEmployeesEndPoint, plus a trailing slash,
		// from the submitted JSON rather than the stored record, so credentials can be checked
		// before anything is saved.
		HttpURLConnection connection = null;
		try {		
			String username = authJSON.getString("USERNAME"); //No I18N
			String password = authJSON.getString("PASSWORD"); //No I18N
			String apiKey = authJSON.getString("APIKEY"); //No I18N
			String companyID = (authJSON.has("COMPANYID"))?authJSON.get("COMPANYID").toString():""; //No I18N
			String endPointInput = (authJSON.has("ENDPOINT"))?authJSON.get("ENDPOINT").toString():""; //No I18N
			// An empty or missing ENDPOINT makes charAt(-1) throw, and the catch below turns that
			// into false.
			if(endPointInput.charAt(endPointInput.length() - 1) != '/') {
				endPointInput += '/';
			}
			String ultiproBaseAPIUrl = "";
			// Validation runs on the raw input before the default path is appended.
			if(!isValidURL(endPointInput)) {
				return false;
			}
			ultiproBaseAPIUrl = endPointInput;
			ultiproBaseAPIUrl += (!endPointInput.contains(ULTIPRO_DEFAULT_PARAMS))?ULTIPRO_DEFAULT_PARAMS:"";
			StringBuilder endPoint = new StringBuilder();
			endPoint.append(ultiproBaseAPIUrl);
			
			if(!companyID.isEmpty()){
				endPoint.append("companies/"); //No I18N
				endPoint.append(companyID+"/"); //No I18N
			}
			
			endPoint.append("person-details/"); //No I18N
			
			//Convert 'UserName:Password' into a Base64 encoded String.
			String encodedHeader = new String(Base64.encodeBase64((username + ":" + password).getBytes()), "UTF-8"); //No I18N
			//Authorization in the format 'Basic EncodedString(UserName:Password)'
			String authHeader = "Basic " + encodedHeader;	//No I18N		
			URI uri = new URI(endPoint.toString());
			connection = ADSURLConnection.openADSURLGetConnection(uri.toURL());
			connection.setRequestProperty("US-Customer-Api-Key", apiKey); //No I18N
			connection.setRequestProperty("Authorization", authHeader); //No I18N
			connection.setRequestProperty("Accept", "application/json"); //No I18N ------> setting expected response type to JSON
			// getResponseCode sends the request. Network failures throw here and become false
			// through the catch.
			int responseCode = connection.getResponseCode();
			String responseType = connection.getContentType();
			sIMFLogger.log(Level.INFO, "ContentType received while configuring Ultipro: " + responseType);
			// Success needs both status 200 and a JSON content type. A 200 with any other content
			// type falls into the error branch, and a null content type throws and also yields
			// false.
			if(responseCode == 200 && responseType.contains("application/json")) {//No I18N
				// Endpoint and other credentials are correct. Can proceed with authentication success
				connectionEstablished = true;
			} else {
				// Builds text such as "401: \t" followed by the translated 401 message. It is only
				// logged, and the thrown exception routes control to the common catch that returns
				// false.
				StringBuffer errorMessage = new StringBuffer(); //No I18N. Except error translations.
				errorMessage.append(responseCode+": \t");
				
				switch (responseCode) {

				case 400:
					errorMessage.append(rb.getString("admp.admin.ultipro.error.responseCode_400"));
					break;
				case 401:
					errorMessage.append(rb.getString("admp.admin.ultipro.error.responseCode_401"));
					break;
					
				case 403:
					errorMessage.append(rb.getString("admp.admin.ultipro.error.responseCode_403"));
					break;
				
				default:
					errorMessage.append(rb.getString("admp.admin.ultipro.error.defaultError"));
					break;
				}
				sIMFLogger.log(Level.SEVERE,"Testing connection for the given url: "+endPoint.toString()+" was unsuccessful. errorMessage: "+errorMessage.toString());
				throw new Exception(errorMessage.toString());
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while testing connection for the given credentials. Error message: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
		finally {
				// Also runs on the early return after a failed URL check, when connection is still
				// null, hence the null test.
				if(connection != null) {
					connection.disconnect();
				}
		}
		return connectionEstablished;
	}

	/**
	 * Adding credentials for ultipro from UI
	 * 
	 * @param authJSON
	 * @param rb
	 * @return JSONObject
	 * @throws Exception
	 */
	public static JSONObject addCredentials(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception{
		// Status is "error" when the test fails, "success" when the test and the save both
		// succeed, and "" when the test passes but the save fails. Message is always the
		// translated key.
		JSONObject obj = new JSONObject();

		try {
			String status = ""; //No I18N
			String message = "admp.admin.integrations.ultipro.test_connection_unsuccessful";//No I18N
			boolean connectionStatus = testConnection(authJSON, rb);
			if(connectionStatus) {
				message = saveUltiproAccount(authJSON);
				
				// saveUltiproAccount returns only one of two keys, so this match distinguishes a
				// stored record from a failed save.
				if(message.contains("admp.admin.integrations.ultipro.account_successful")) {
					status = "success"; //No I18N
				}
			}
			else {
				status = "error"; //No I18N
			}
			obj.put("status", status); //No I18N
			obj.put("message", rb.getString(message));
		}
		catch (Exception ex) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while adding credentials. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		
		return obj;
	}
	
	/**
	 * get database attribute mapping
	 * 
	 * @param configId
	 * @return mapping data
	 */
	public static JSONArray getDBAttrMapping(int configId) {
		// Emits one object per mapping row of configId. The data type comes from
		// getColumnsPropertiesList keyed by UP_COLUMN, so it is looked up by display format.
		JSONArray mappingData = new JSONArray();
		try {
			JSONObject columnProps = getColumnsPropertiesList();
			String tableName = "UltiproIntegAttrMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, CONFIG_ID), Integer.valueOf(configId), 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row r;
			Iterator it = dataObject.getRows(tableName, (Criteria) null);
			while (it.hasNext()) {
				r = (Row) it.next();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("dbColumnName", r.get("UP_COLUMN"));
				jsonObj.put("ldapName", r.get("GENERIC_COLUMN"));
				jsonObj.put("isPrimary", r.get("IS_PRIMARY"));
				// If UP_COLUMN is not a visible column, getJSONObject throws. The outer catch then
				// stops the loop, and the rows collected so far are returned.
				jsonObj.put("dataType", columnProps.getJSONObject((String) r.get("UP_COLUMN")).get("DATA_TYPE"));
				mappingData.put(jsonObj);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting DB Attribute mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return mappingData;
	}
	
	/**
	 * Retrieve columns from database
	 * 
	 * @return JSON Object 
	 */
	public static JSONObject getColumnsPropertiesList() {
		// Result is keyed by DISPLAY_FORMAT and includes only rows whose VISIBLE equals 1. A later
		// row with the same display format overwrites an earlier one.
		Row r;
		JSONObject upColumns = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ULTIPRO_COLUMN_DETAILS, (Criteria) null);
			Iterator it = dataObject.getRows(ULTIPRO_COLUMN_DETAILS);
			while (it.hasNext()) {
				r = (Row) it.next();
				Integer isVisible = (Integer) r.get("VISIBLE");
				// Unboxing compares the value, not the reference. A null VISIBLE throws
				// NullPointerException, which is not a DataAccessException and so leaves this
				// method.
				if (isVisible == 1) {
					JSONObject props = new JSONObject();
					// A JSONException skips only the current row, and the loop continues with the
					// rest.
					try {
						props.put("DB_COLUMN", (String) r.get("DB_COLUMN"));
						props.put("DATA_TYPE", ((Integer) r.get("DATA_TYPE")).intValue());
						props.put("LENGTH", (Integer) r.get("LENGTH"));
						props.put("ISNULLABLE", ((Boolean) r.get("ISNULLABLE")).booleanValue());
						upColumns.put((String) r.get("DISPLAY_FORMAT"), props);
					} catch (JSONException e) {
						sIMFLogger.log(Level.SEVERE, "Exception! JSONException. "+ "Error message: "+e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting columns properties list. Error message: "+e.getMessage());
			e.printStackTrace();
		}

		return upColumns;
	}
	
	/**
	 * get Column Name Vs Type Mapping
	 * 
	 * @return upColumnsMap
	 */
	public static JSONObject getColumnNameVsTypeMapping() {
		// Maps each visible display format to a type name: DATA_TYPE 3 gives "date", 2 gives
		// "integer", and every other code gives "char".
		Row r;
		JSONObject upColumnsMap = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ULTIPRO_COLUMN_DETAILS, (Criteria) null);
			Iterator it = dataObject.getRows(ULTIPRO_COLUMN_DETAILS);
			while (it.hasNext()) {
				r = (Row) it.next();
				Integer isVisible = (Integer) r.get("VISIBLE");
				if (isVisible == 1) {
					// The integer is turned into a string so the switch can match on "3" and "2".
					// For example, a DATA_TYPE of 5 reaches the default and becomes "char".
					String dataType = Integer.toString(((Integer) r.get("DATA_TYPE")).intValue());
					switch (dataType) {
					case "3":
						dataType = "date";
						break;
					case "2":
						dataType = "integer";
						break;
					default:
						dataType = "char";
						break;
					}
					upColumnsMap.put((String) r.get("DISPLAY_FORMAT"), dataType);
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return upColumnsMap;
	}
	
	/**
	 * get Display Vs Table columns Mapping
	 * 
	 * @return upColumnsMap
	 */
	public static HashMap getDisplayVsTableColumnsMapping() {
		// Display format to database column name, for visible rows only. Any exception yields
		// whatever entries were added before it.
		Row r;
		HashMap upColumnsMap = new HashMap();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ULTIPRO_COLUMN_DETAILS, (Criteria) null);
			Iterator it = dataObject.getRows(ULTIPRO_COLUMN_DETAILS);
			while (it.hasNext()) {
				r = (Row) it.next();
				Integer isVisible = (Integer) r.get("VISIBLE");
				if (isVisible == 1) {
					upColumnsMap.put((String) r.get("DISPLAY_FORMAT"),(String) r.get("DB_COLUMN"));
				}
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting display vs table columns mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return upColumnsMap;
	}
	
	/**
	 * get display columns
	 * 
	 * @return colList
	 */
	public static ArrayList getDisplayColumns(){
		
		// Although the query already sorts by DISPLAY_FORMAT ascending, Collections.sort re-sorts
		// by String natural order. The final order therefore does not depend on database
		// collation, and hidden columns are dropped.
		Row r;
		ArrayList colList = new ArrayList();
		try {
			
			String tableName = "UltiproCustomColumnDetails";
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.setCriteria((Criteria) null);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DISPLAY_FORMAT"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(ULTIPRO_COLUMN_DETAILS);
			
			while (it.hasNext()) {
				r = (Row) it.next();
				Integer isVisible = (Integer) r.get("VISIBLE");
				if (isVisible == 1) {
					colList.add((String) r.get("DISPLAY_FORMAT"));
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting display columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		Collections.sort(colList);
		return colList;
	}
	
	/**
	 * extra columns displayed in the list view
	 * 
	 * @param configId
	 * @return column details
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId) {
		
		// Joins column details to mapping rows where DISPLAY_FORMAT equals UP_COLUMN, filtered on
		// the mapping's CONFIG_ID. Only the column-detail table's columns are selected and
		// returned, and no VISIBLE filter is applied.
		JSONArray columnArray = new JSONArray();
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UltiproCustomColumnDetails"));
			
			query.addJoin(new Join("UltiproCustomColumnDetails", "UltiproIntegAttrMapping", new String[] { "DISPLAY_FORMAT" }, new String[] { "UP_COLUMN" }, 1));
			
			query.setCriteria(new Criteria(Column.getColumn("UltiproIntegAttrMapping", CONFIG_ID), Integer.valueOf(configId), 0));
			
			query.addSelectColumn(Column.getColumn("UltiproCustomColumnDetails", "*"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			Iterator it = dataObject.getRows("UltiproCustomColumnDetails");
			Row r;
			while (it.hasNext()) {
				r = (Row) it.next();
				JSONObject columnDetails = new JSONObject();
				
				columnDetails.put("DB_COLUMN", r.get("DB_COLUMN"));
				columnDetails.put("DISPLAY_FORMAT", r.get("DISPLAY_FORMAT"));
				// The output key IS_PRIMARY is read from the ISPRIMARY column of the column-detail
				// table, not from the mapping's IS_PRIMARY.
				columnDetails.put("IS_PRIMARY", r.get("ISPRIMARY"));
				columnDetails.put("LENGTH", r.get("LENGTH"));
				
				columnArray.put(columnDetails);
			}
		} catch (Exception e) {
			// Failures here are printed but not logged, and they yield whatever rows were added so
			// far.
			e.printStackTrace();
		}
		
		return columnArray;
	}
	
	/**
	 * get response from Ultipro
	 * 
	 * @param url
	 * @return response body, or "failed"
	 */
	public static String getResponse(String url) {
		
		// Callers receive either the whole body, with a separator after each line, or the literal
		// "failed".
		String message = "failed"; //No I18N
		HttpURLConnection  connection = null;
		
		try {
			// Credentials come from the stored record, so this needs a prior successful
			// saveUltiproAccount.
			Hashtable accountDetails = getUltiproAccountDetails();

			if (accountDetails != null) {
				String username = (String) accountDetails.get("USERNAME");
				String password = (String) accountDetails.get("PASSWORD");
				String apiKey = (String) accountDetails.get("APIKEY");

				// Convert 'UserName:Password' into a Base64 encoded String.
				String encodedHeader = new String(Base64.encodeBase64((username + ":" + password).getBytes()), "UTF-8"); //No I18N
				String authHeader = "Basic " + encodedHeader;
				connection = ADSURLConnection.openADSURLConnection(url, 60*3*1000);
				URI uri = new URI(url);
				connection = ADSURLConnection.openADSURLGetConnection(uri.toURL());
				connection.setRequestProperty("US-Customer-Api-Key", apiKey); //No I18N
				connection.setRequestProperty("Authorization", authHeader); //No I18N
				StringBuilder response = new StringBuilder();
				String line = "";	//No I18N
				// HttpURLConnection.getInputStream throws for error statuses such as 401, which
				// the catch turns into "failed". The reader decodes with the platform default
				// charset.
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append(lineSeparator);
				}
				message = response.toString();
			}
		} catch (SSLHandshakeException e) {
			sIMFLogger.log(Level.SEVERE, "SSLHandshakeException. Error message: "+e.getMessage());
			message = "failed"; //No I18N
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting response from Ultipro. Error message: "+e.getMessage());
			e.printStackTrace();
			message = "failed"; //No I18N
		}
		
		return message;
	}
	
	/**
	 * Getting the authentication details
	 * 
	 * @return authDetails
	 * @throws Exception
	 */
	public static HashMap getAuthDetails() throws Exception{
		  // Reads AUTHTOKEN and ULTIPRO_MAIL_ID from the first account row. Values may be null,
		  // since HashMap accepts them and no "" substitution is done. Unlike
		  // getUltiproAccountDetails, an empty table throws instead of returning an empty result.
		  HashMap authDetails = new HashMap();
		  DataObject dataObject = CommonUtil.getPersistence().get(ULTIPRO_ACCOUNT_DETAILS, (Criteria) null);
		  Row r;
		  if (!dataObject.isEmpty()) {
			  r = dataObject.getFirstRow(ULTIPRO_ACCOUNT_DETAILS);
			  authDetails.put("AUTHTOKEN", r.get("AUTHTOKEN")); //No I18N
			  authDetails.put("ULTIPRO_MAIL_ID", r.get("ULTIPRO_MAIL_ID")); //No I18N
			  return authDetails;
		  } 
		  else {
			  sIMFLogger.log(Level.SEVERE, "No Ultipro Account Configured.");
			  throw new Exception("No Ultipro Account Configured");
		  }
	}
	
	/**
	 * update last sync time
	 * 
	 * @param scheduleId
	 * @param lastSyncTime
	 */
	public static void updateLastSyncTime(Long scheduleId,Long lastSyncTime) {
		
		// Changes only the first schedule-mapping row whose SCHEDULE_ID matches. When none
		// matches, nothing is written; errors are logged and swallowed.
		try {
			
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row r;
			if (!dataObject.isEmpty()){
				r = dataObject.getFirstRow(tableName);
				r.set("LAST_SYNCED_TIME", lastSyncTime);//No I18N
				dataObject.updateRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while updating last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * get last sync time
	 * 
	 * @param scheduleId
	 * @return lastSyncTime
	 */
	public static Long getLastSyncTime(Long scheduleId) {
		// Null means no matching schedule row, a null LAST_SYNCED_TIME, or a failed lookup, and
		// callers cannot tell these apart.
		try {
			
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row r;
			if (dataObject.isEmpty()) {
				return null;
			} else {
				r = dataObject.getFirstRow(tableName);
				return (Long) r.get("LAST_SYNCED_TIME");
			}
		}
		catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * get Advanced Configuration Columns
	 * 
	 * @param configId
	 * @return colList
	 */
	public static HashSet<String> getAdvncConfigColumns(int configId){
		// Turns each mapped UP_COLUMN, which is a display format, into its database column through
		// getDisplayVsTableColumnsMapping. The HashSet drops duplicates.
		Column configIdcolumn;
		
		Row row;
		
		HashSet colList = new HashSet();
		
		// Built before the try, so its own failures are handled inside that method and simply
		// leave the map partial or empty.
		HashMap localColumnMapping = getDisplayVsTableColumnsMapping();
		
		try {
			
			configIdcolumn = Column.getColumn("UltiproIntegAttrMapping", CONFIG_ID);
			
			Criteria criteria = new Criteria(configIdcolumn, Integer.valueOf(configId), 0);
			
			DataObject dataObject = CommonUtil.getPersistence().get("UltiproIntegAttrMapping", criteria);
			if (dataObject != null) {
				for (Iterator it = dataObject.getRows("UltiproIntegAttrMapping"); it.hasNext();) {
					
					row = (Row) it.next();
					
					// A mapped column that is hidden or unknown has no entry, so null is added to
					// the set.
					colList.add(localColumnMapping.get((String) row.get("UP_COLUMN")));
				}
				
			}
			
		} catch (DataAccessException e) {

			sIMFLogger.log(Level.SEVERE, "Exception occured while getting advanced config columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
		return colList;
	}
}
