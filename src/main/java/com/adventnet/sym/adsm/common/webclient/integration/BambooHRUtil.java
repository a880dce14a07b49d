/*
 * Connects to the BambooHR custom-report API. It keeps one account (company subdomain and API key)
 * in a persistence table, builds the report endpoint with the key embedded as URL user info, and
 * posts the configured field list to fetch employee data. Column metadata is read from the custom
 * column details table, keyed by display format. Per-configuration attribute mappings are read
 * from the mapping table and joined to that metadata on the display format. The static
 * connectionURL_endPoint caches the endpoint: testConnection sets it on HTTP 200 and clears it on
 * other codes, and getFetchEmployeesEndPoint rebuilds the URL from the stored account when the
 * cache is unset.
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
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class BambooHRUtil {
	/**
	 * Every static method in the class logs through this shared logger.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	public static final String BAMBOOHR_ACCOUNT_DETAILS = "BambooHRAccountDetails";
	public static final String BAMBOOHR_COLUMN_DETAILS = "BambooHRCustomColumnDetails";
	public static final String CONFIG_ID = "CONFIG_ID";
	/**
	 * The first %s is the user-info part, which callers fill with the API key plus ":x". The
	 * second %s is the company subdomain.
	 */
	public static String BAMBOOHR_FETCH_EMPLOYEES_API = "https://%s@api.bamboohr.com/api/gateway.php/%s/v1/reports/custom";
	/**
	 * When this is null or empty, getFetchEmployeesEndPoint builds the URL from the database on
	 * every call, because it never stores the URL it builds here.
	 */
	public static String connectionURL_endPoint = null;
	Logger logger = Logger.getLogger(BambooHRUtil.class.getName());
	static String lineSeparator;

	static {
		// getResponse appends this separator after each line it reads from the response body.
		lineSeparator = System.getProperty("line.separator");
                if (lineSeparator == null) {
                        lineSeparator = "\r012";
                    }
	}
	/**
	 * Returns the cached endpoint if present. Otherwise it formats one from the first account row.
	 * It returns null when the table is empty or the read throws.
	 */
	public static String getFetchEmployeesEndPoint() {
		if(connectionURL_endPoint != null && !connectionURL_endPoint.isEmpty()) {
			return connectionURL_endPoint;
		} else {
			String connectionURL = null;
			String tableName = BAMBOOHR_ACCOUNT_DETAILS;
			Table table = Table.getTable(tableName);
	        SelectQuery query = new SelectQueryImpl(table);
	        query.addSelectColumn(new Column(null, "*"));
	        DataObject dataObject;
			try {
				dataObject = CommonUtil.getPersistence().get(query);
				
				if(!dataObject.isEmpty())
				{
					Row firstRow = dataObject.getFirstRow(tableName);
					String apiKey = (String)firstRow.get("API_KEY")+":x";
					String companySubdomain = (String) firstRow.get("COMPANY_SUBDOMAIN");
					connectionURL=String.format(BAMBOOHR_FETCH_EMPLOYEES_API, apiKey, companySubdomain);
				}
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE,"Exception occured while getting fetch employees endpoint. Error message: "+e.getMessage());
				e.printStackTrace();
			}
			
			return connectionURL;
		}
	}
	
	/**
	 * Builds one JSON entry per mapping row for configId, carrying the BambooHR column, the
	 * generic column, the primary flag and a data type. Any exception stops the loop, and the
	 * entries added so far are returned.
	 */
	public static JSONArray getDBAttrMapping(int configId) {
		JSONArray mappingData = new JSONArray();
		try {
			JSONObject columnProps = getColumnsPropertiesList();
			String tableName = "BambooHRIntegAttrMapping";
	        Table table = Table.getTable(tableName);
	        SelectQuery query = new SelectQueryImpl(table);
	        Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, 0);
	        query.setCriteria(criteria);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
	        Iterator it=dataObject.getRows(tableName, (Criteria)null);
	        while(it.hasNext()){
        		Row r =(Row)it.next();
        		
        		JSONObject jsonObj = new JSONObject();
        		jsonObj.put("dbColumnName", r.get("BAMBOOHR_COLUMN"));
        		jsonObj.put("ldapName", r.get("GENERIC_COLUMN"));
        		jsonObj.put("isPrimary", r.get("IS_PRIMARY"));
        		// The data type comes from getColumnsPropertiesList, which is keyed by
        		// DISPLAY_FORMAT, so each BAMBOOHR_COLUMN value must match a display format. If
        		// one does not match, getJSONObject throws and the outer catch ends the loop.
        		jsonObj.put("dataType", columnProps.getJSONObject((String)r.get("BAMBOOHR_COLUMN")).get("DATA_TYPE"));
        		mappingData.put(jsonObj);
        	}
			
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting DB Attribute mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return mappingData;
	}
	
	/**
	 * Maps each DISPLAY_FORMAT to an object holding DB_COLUMN, DATA_TYPE, LENGTH and ISNULLABLE.
	 * If two rows share a display format, the later row replaces the earlier one.
	 */
	public static JSONObject getColumnsPropertiesList() {
		JSONObject upColumns = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(BAMBOOHR_COLUMN_DETAILS, (Criteria)null);
			Iterator it=dataObject.getRows(BAMBOOHR_COLUMN_DETAILS);
			while(it.hasNext()){
	    		Row r =(Row)it.next();
	    		JSONObject props = new JSONObject();
	    		// The inner catch keeps a JSON failure on one row from dropping the rows that
	    		// follow it.
	    		try {
	    			props.put("DB_COLUMN", (String) r.get("DB_COLUMN"));
	    			props.put("DATA_TYPE", ((Integer) r.get("DATA_TYPE")).intValue());
	    			props.put("LENGTH", (Integer) r.get("LENGTH"));
	    			props.put("ISNULLABLE", ((Boolean) r.get("ISNULLABLE")).booleanValue());
	    			
	    			upColumns.put((String) r.get("DISPLAY_FORMAT"), props);
				} catch (JSONException e) {
					sIMFLogger.log(Level.SEVERE,"Exception! JSONException. Error message: "+e.getMessage());
					e.printStackTrace();
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting columns properties list. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return upColumns;
	}
	
	/**
	 * Maps each display format to a type name for its DATA_TYPE code.
	 */
	public static JSONObject getColumnNameVsTypeMapping() {
		JSONObject upColumnsMap = new JSONObject();
		
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(BAMBOOHR_COLUMN_DETAILS, (Criteria)null);
			Iterator it=dataObject.getRows(BAMBOOHR_COLUMN_DETAILS);
			while(it.hasNext()){
	    		Row r =(Row)it.next();
	    		try {
	    			String dataType = Integer.toString((Integer)r.get("DATA_TYPE"));
	    			// The code is switched on as a string. For example, DATA_TYPE 2 becomes "2"
	    			// and then "integer", 3 becomes "date", and any other code becomes "char".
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
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return upColumnsMap;
	}
	
	/**
	 * Maps display format to DB_COLUMN. getResponse sends the values of this map as the requested
	 * report fields, and getAdvncConfigColumns translates mapping rows through it. It returns an
	 * empty map when the read fails.
	 */
	public static HashMap getDisplayVsTableColumnsMapping() {
		HashMap upColumnsMap = new HashMap();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(BAMBOOHR_COLUMN_DETAILS, (Criteria)null);
			Iterator it=dataObject.getRows(BAMBOOHR_COLUMN_DETAILS);
			while(it.hasNext()){
	    		Row r =(Row)it.next();
	    		upColumnsMap.put((String) r.get("DISPLAY_FORMAT"), (String) r.get("DB_COLUMN"));
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting display vs table columns mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return upColumnsMap;
	}
	
	/**
	 * Returns every display format name. The list is empty when the read fails.
	 */
	public static ArrayList getDisplayColumns() {
		ArrayList colList = new ArrayList();
		try {
	        String tableName = "BambooHRCustomColumnDetails";
	        SelectQuery query = new SelectQueryImpl(new Table(tableName));
	        query.setCriteria(null);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        SortColumn sortColumn= new SortColumn(Column.getColumn(tableName, "DISPLAY_FORMAT"), true);
	        query.addSortColumn(sortColumn);
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(BAMBOOHR_COLUMN_DETAILS);
			while (it.hasNext()) {
				Row r = (Row) it.next();
				colList.add((String) r.get("DISPLAY_FORMAT"));
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting display columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		// This sorts again in String natural order, which is case-sensitive, so the final order
		// does not depend on the database's sort order for DISPLAY_FORMAT.
		Collections.sort(colList);
		return colList;
	}
	
	/**
	 * Returns column details for the columns mapped under configId. The join matches
	 * DISPLAY_FORMAT in the details table to BAMBOOHR_COLUMN in the mapping table, but only
	 * details-table columns are selected. Errors are printed and yield the entries gathered so
	 * far.
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId)
	  {
	    JSONArray columnArray = new JSONArray();
	    try
	    {
	      SelectQuery query = new SelectQueryImpl(Table.getTable(BAMBOOHR_COLUMN_DETAILS));
	      query.addJoin(new Join(BAMBOOHR_COLUMN_DETAILS, "BambooHRIntegAttrMapping", new String[] { "DISPLAY_FORMAT" }, new String[] { "BAMBOOHR_COLUMN" }, 1));
	      query.setCriteria(new Criteria(Column.getColumn("BambooHRIntegAttrMapping", CONFIG_ID), Integer.valueOf(configId), 0));
	      query.addSelectColumn(Column.getColumn(BAMBOOHR_COLUMN_DETAILS, "*"));
	      DataObject dataObject = CommonUtil.getPersistence().get(query);
	      Iterator it=dataObject.getRows("BambooHRCustomColumnDetails");
	      while(it.hasNext()){
            Row r =(Row)it.next();
            
            JSONObject columnDetails = new JSONObject();
            columnDetails.put("DB_COLUMN", r.get("DB_COLUMN"));
	        columnDetails.put("DISPLAY_FORMAT", r.get("DISPLAY_FORMAT"));
	        columnDetails.put("IS_PRIMARY", r.get("ISPRIMARY"));
	        columnDetails.put("LENGTH", r.get("LENGTH"));
	        columnArray.put(columnDetails);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return columnArray;
	  }

	/**
	 * Returns a resource-bundle key, not display text. addCredentials checks for the success key
	 * and then resolves the key through the bundle.
	 */
	public static String saveBambooHRAccount(JSONObject authJSON) {
		String message = "admp.admin.integrations.bambooHR.account_unsuccessful";
		try {
			String companySubdomain = authJSON.getString("COMPANY_SUBDOMAIN");
			String apiKey = authJSON.getString("API_KEY");
			// Existing account rows are removed before the insert, so the table is meant to hold a
			// single account.
			deleteOldBambooHRDetails();
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Row newRow = new Row(BAMBOOHR_ACCOUNT_DETAILS);
			
			newRow.set("COMPANY_SUBDOMAIN", companySubdomain);
			newRow.set("API_KEY", apiKey);
			
			dataObject.addRow(newRow);
			
			CommonUtil.getPersistence().add(dataObject);
			
			message = "admp.admin.integrations.bambooHR.account_successful";
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving the BambooHR Account details. Error message: "+e.getMessage());
			message = "admp.admin.integrations.bambooHR.account_unsuccessful";
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * A null criteria deletes every row in the account table. Errors are logged and swallowed, so
	 * callers continue either way.
	 */
	public static void deleteOldBambooHRDetails() {
		try {
			DataAccess.delete(BAMBOOHR_ACCOUNT_DETAILS, (Criteria)null);
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while deleting old BambooHR account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts the configured field list to url and returns the response body. It returns "failed"
	 * when no attempt succeeds.
	 */
	public static String getResponse(String url) {
		String message = "failed";
		String apiKey = "";
		HttpURLConnection connection = null;

		Pattern pattern = Pattern.compile("https://(.*?)@");
		Matcher match = pattern.matcher(url);

		int retryCounter = 0;
		boolean processCompleted = false;

		while (match.find()) {
			apiKey = match.group(1);
		}

		Base64.Encoder encoder = Base64.getEncoder();
		// Builds an HTTP Basic header from the captured user info. getBytes uses the platform
		// default charset.
		apiKey = "Basic " + new String(encoder.encodeToString(apiKey.getBytes()));

		// Makes at most three attempts. Each exception increments retryCounter, and a completed
		// read ends the loop early.
		while (!processCompleted && retryCounter < 3) {
			try {
				URI uri = new URI(url);
				connection = ADSURLConnection.openADSURLGetConnection(uri.toURL());
				connection.setRequestProperty("Authorization", apiKey);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.addRequestProperty("Content-Type", "application/json");
				connection.setRequestProperty("Accept", "application/json");

				JSONObject jsonObject = new JSONObject();
				JSONArray dbValues = new JSONArray();
				// The body is {"fields": [...DB column names...]}. It is rebuilt on each attempt,
				// so every retry reads the column table again.
				for (String value : (Iterable<String>) getDisplayVsTableColumnsMapping().values())
					dbValues.put(value);
				jsonObject.put("fields", dbValues);

				// Send the POST data

				OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
				wr.write(jsonObject.toString());
				wr.close();

				StringBuilder response = new StringBuilder();

				String line = "";
				// Each line read is followed by lineSeparator, so a non-empty body always ends
				// with a separator.
				BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append(lineSeparator);
				}

				message = response.toString();
				processCompleted = true;
			} catch (Exception e) {
				if (retryCounter < 3) {
					retryCounter++;
				} else {
					sIMFLogger.log(Level.SEVERE,"Exception occured while getting response from BambooHR. Error message: "+e.getMessage());
					e.printStackTrace();
					message = "failed";
				}
			}
			finally
			{
			  // The connection is released after every attempt, whether it succeeded or failed.
			  if (connection != null) {
			    connection.disconnect();
			  }
			}
		}

		return message;
	}

	/**
	 * Checks the credentials in authJSON by posting a report request for only the "id" field. On
	 * success it caches the endpoint for getFetchEmployeesEndPoint.
	 */
	public static boolean testConnection(JSONObject authJSON) {
		boolean connectionEstablished = false;
		JSONObject jsonResponse = new JSONObject();
		HttpURLConnection connection = null;
		
		try {
			String json = "{\"fields\" : [\"id\"]}";
			String companySubdomain = authJSON.getString("COMPANY_SUBDOMAIN");
			String apiKey = authJSON.getString("API_KEY")+":x";
			String endPoint = String.format(BAMBOOHR_FETCH_EMPLOYEES_API, apiKey, companySubdomain);
			
			Base64.Encoder encoder = Base64.getEncoder();
			apiKey = "Basic " + new String(encoder.encodeToString(apiKey.getBytes()));
			
			URI uri = new URI(endPoint);
			connection = ADSURLConnection.openADSURLGetConnection(uri.toURL());
			connection.setRequestProperty("Authorization", apiKey);
			connection.setRequestProperty("Accept", "application/json");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(json);
			wr.close();
			
			int responseCode = connection.getResponseCode();
			
			// Only an exact 200 counts as success. Any other status, including other 2xx codes,
			// clears the cached endpoint.
			if(responseCode == 200) {
				connectionEstablished = true;
				connectionURL_endPoint = endPoint;
			} else {
				// The endpoint carries the API key, so it is masked before logging
				sIMFLogger.log(Level.SEVERE,"Testing connection for the given url: "+String.format(BAMBOOHR_FETCH_EMPLOYEES_API, "****", companySubdomain)+" was unsuccessful. responseCode received: "+responseCode);
				connectionURL_endPoint = null;
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while testing connection for the given credentials. Error message: "+e.getMessage());
			e.printStackTrace();
			// An exception returns false without touching connectionURL_endPoint, so a previously
			// cached endpoint remains. The finally block still disconnects.
			return false;
		}
		finally
		{
		  if (connection != null) {
		    connection.disconnect();
		  }
		}
		return connectionEstablished;
	}
	
	/**
	 * Tests the credentials and saves them only if the test passes. The result holds a status and
	 * a localized message. The status is "success" only when both steps succeed, "error" when the
	 * test fails, and "" when the test passes but the save fails.
	 */
	public static JSONObject addCredentials(JSONObject authJSON, AdventNetResourceBundle rb) throws Exception{
	    JSONObject obj = new JSONObject();
	    try
	    {
	      String status = "";
	      String message = "admp.admin.integrations.bambooHR.test_connection_unsuccessful";
	      boolean connectionStatus = testConnection(authJSON);
	      if (connectionStatus) {
	        message = saveBambooHRAccount(authJSON);
	        if (message.contains("admp.admin.integrations.bambooHR.account_successful")) {
	        	status = "success";
	        }
	      }
	      else
	      {
	        status = "error";
	      }
	      obj.put("status", status);
	      // If the bundle lookup throws, the catch below logs the error and the returned object
	      // may hold only the status.
	      obj.put("message", rb.getString(message));
	    }
	    catch (Exception ex) {
	    	sIMFLogger.log(Level.SEVERE,"Exception occured while adding credentials. Error message: "+ex.getMessage());
			ex.printStackTrace();
	    }
		return obj;
	}
	
	/**
	 * Returns the first account row's subdomain and API key, or an empty table when no row exists
	 * or the read fails.
	 */
	public static Hashtable getBambooHRAccountDetails() {
		Hashtable values = new Hashtable();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(BAMBOOHR_ACCOUNT_DETAILS, (Criteria)null);
			
			if(dataObject.isEmpty())
			{
				sIMFLogger.log(Level.INFO,"DataObject is Empty. No Entries present in the table for BambooHR account details.");
				System.out.println("DataObject is Empty. No Entries present in the table.");
			}
			else
			{
				Row r = dataObject.getFirstRow(BAMBOOHR_ACCOUNT_DETAILS);
				// Null column values are replaced with "" because Hashtable does not accept null
				// values.
				values.put("COMPANY_SUBDOMAIN", (r.get("COMPANY_SUBDOMAIN") == null ? "" : r.get("COMPANY_SUBDOMAIN")));
				values.put("API_KEY", (r.get("API_KEY") == null ? "" : r.get("API_KEY")));
	    	}
		}
		catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting BambooHR account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Unlike getBambooHRAccountDetails, this throws when no account is stored. Null column values
	 * pass through as-is, since HashMap allows them.
	 */
	public static HashMap getAuthDetails() throws Exception{
		HashMap authDetails = new HashMap();
		DataObject dataObject = CommonUtil.getPersistence().get(BAMBOOHR_ACCOUNT_DETAILS, (Criteria)null);
		if(!dataObject.isEmpty())
		{
			Row r = dataObject.getFirstRow(BAMBOOHR_ACCOUNT_DETAILS);
			authDetails.put("API_KEY", r.get("API_KEY"));
			authDetails.put("COMPANY_SUBDOMAIN", r.get("COMPANY_SUBDOMAIN"));
		}
		else
		{
			sIMFLogger.log(Level.INFO,"No BambooHR account configured.");
			throw new Exception("No BambooHR Account Configured");
		}
		return authDetails;
	}
	
	/**
	 * Sets LAST_SYNCED_TIME on the first row for scheduleId. Nothing is written when no row
	 * matches, and errors are only logged.
	 */
	public static void updateLastSyncTime(Long scheduleId, Long lastSyncTime) {
		try {
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
	        SelectQuery query = new SelectQueryImpl(table);
	        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
	        query.setCriteria(criteria);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
	        if(!dataObject.isEmpty()) {
	        	Row r =dataObject.getFirstRow(tableName);
	        	r.set("LAST_SYNCED_TIME", lastSyncTime);
	        	dataObject.updateRow(r);
	        	CommonUtil.getPersistence().update(dataObject);
	        }
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while updating last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no row matches, when the column is null, or when the query fails, so
	 * callers cannot tell these cases apart.
	 */
	public static Long getLastSyncTime(Long scheduleId) {
		try {
			String tableName = "TPIntegrationScheduleMapping";
			Table table = Table.getTable(tableName);
	        SelectQuery query = new SelectQueryImpl(table);
	        Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, 0);
	        query.setCriteria(criteria);
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        DataObject dataObject = CommonUtil.getPersistence().get(query);
	        if(dataObject.isEmpty()) {
	        	return null;
	        } else {
	        	Row r =dataObject.getFirstRow(tableName);
	        	return (Long)r.get("LAST_SYNCED_TIME");
	        }
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting last sync time. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects the DB column names for the columns mapped under configId, translating each
	 * BAMBOOHR_COLUMN through the display-to-DB map. A name missing from that map adds a null
	 * element, and the set collapses duplicates.
	 */
	public static HashSet<String> getAdvncConfigColumns(int configId){
		HashSet colList = new HashSet();
		HashMap localColumnMapping = getDisplayVsTableColumnsMapping();
		try {
			Criteria criteria = new Criteria(Column.getColumn("BambooHRIntegAttrMapping", CONFIG_ID),Integer.valueOf(configId), 0);
			DataObject dataObject = CommonUtil.getPersistence().get("BambooHRIntegAttrMapping", criteria);
			if (dataObject != null) {
				Iterator it = dataObject.getRows("BambooHRIntegAttrMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					colList.add(localColumnMapping.get((String) row.get("BAMBOOHR_COLUMN")));
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting advanced config columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return colList;
	}
}
