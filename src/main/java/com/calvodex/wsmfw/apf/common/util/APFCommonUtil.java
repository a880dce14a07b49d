/*
 * Static helpers for the application framework. They check JSON:API error arrays for a root-level
 * error and build a paged, sorted JSON:API listing of non-deleted users with their primary
 * application configuration. They also convert org.json trees into plain maps and lists, read
 * servlet requests into JSON, and fill localized messages. Others round-trip serializable objects
 * through Base64, look up values in DataObjects, and restrict queries on APFApplications to the
 * current service endpoint. No mutable state is shared beyond the logger and a name set filled
 * once at class load. Many methods log failures and return null, empty or default values rather
 * than throwing.
 */
package com.calvodex.wsmfw.apf.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIConstants;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class contains the common utilities.
 */

public class APFCommonUtil {
	private static final Logger LOGGER = Logger.getLogger(APFCommonUtil.class.getName());

	/**
	 * Filled once by the static block below; the shown code adds only APFApplications.
	 */
	private static final Set<String> TABLE_LIST = new HashSet<String>();

	static {
		TABLE_LIST.add("APFApplications");
	}

	/**
	 * This method returns true if the error object contains base error info. False
	 * otherwise.
	 * 
	 * @param errArr
	 * @return true if base error exists.
	 */
	public static boolean isBaseErrorObjectSet(JSONArray errArr) {
		// Returns true at the first element whose source pointer equals the data path, ignoring
		// case. An element without source or pointer throws, which is caught, so the scan stops
		// there and returns false even if a later element would match; a null array also ends in
		// false.
		try {
			for (int i = 0; i < errArr.length(); i++) {
				JSONObject errObj = errArr.getJSONObject(i);
				String path = errObj.getJSONObject("source").getString("pointer");
				if (path.equalsIgnoreCase(JSONAPIConstants.DATA_PATH)) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking for base error object", e);
		}
		return false;
	}

	/*
	 * This method returns assigned and unassigned user details
	 * 
	 * @param requestData
	 * 
	 * @param defaultCriteria
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getAssignedUnassignedEntityDetails(JSONObject requestData, Criteria defaultCriteria) {
		JSONArray events = new JSONArray();
		JSONObject resp = new JSONObject();
		try {
			// Paging defaults to page 1 with 25 rows. SEARCH_CRITERIA arrives as the text of a
			// JSON array whose entries each need SEARCH_VALUE and COLUMN_NAME.
			int page_number = requestData.optInt("PAGE_NUMBER", 1);
			int page_size = requestData.optInt("PAGE_SIZE", 25);
			JSONArray searchCritArray = new JSONArray(requestData.optString("SEARCH_CRITERIA", "[]"));
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			query.addJoin(
					new Join("AaaUser", "APFAppConfig", new String[] { "PRIMARY_APP_CONFIG_ID" }, new String[] { "APP_CONFIG_ID" }, 1));
			// The implementation registered as APF_APPLICATIONS gets the query with
			// AaaUser.USER_ID as the key column for user assignment. The APFApplications join is
			// added after it and hangs off APFAppConfig, which the first join already brought in.
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance()
					.getImpl("APF_APPLICATIONS");
			integrationImpl.getAppUserAssignmentQuery(query, "AaaUser", "USER_ID");
			query.addJoin(new Join("APFAppConfig", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, 1));

			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "DISPLAY_NAME"));
			// The third argument names the result key, so EMAIL comes back as LOGIN_NAME, and
			// APP_CONFIG_NAME as PRIMARY_SOURCE below.
			query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL", "LOGIN_NAME"));
			query.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			query.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME", "PRIMARY_SOURCE"));

			Criteria deletedCriteria = new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), false, 0);
			// Deleted users are always excluded; a caller's defaultCriteria, when given, is ANDed
			// with that filter.
			Criteria assignCriteria = defaultCriteria == null ? deletedCriteria : defaultCriteria.and(deletedCriteria);

			for (int i = 0; i < searchCritArray.length(); i++) {
				JSONObject searchObject = searchCritArray.getJSONObject(i);
				// Each entry narrows the result further with AND, so with two entries a user must
				// match both; the column is whatever the entry's COLUMN_NAME holds.
				String searchValue = StringUtil.formatCriteriaValue(searchObject.getString("SEARCH_VALUE"), 12);
				Criteria searchCrit = new Criteria(Column.getColumn("AaaUser", searchObject.getString("COLUMN_NAME")), searchValue,
						12, false);
				assignCriteria = assignCriteria == null ? searchCrit : assignCriteria.and(searchCrit);
			}
			query.setCriteria(assignCriteria);
			query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "DISPLAY_NAME"), true));
			Range range = DBUtil.constructRange(page_number, page_size);
			// The count is taken before setRange, so it covers every matching row. The meta then
			// reports the full total, while data holds at most one page, e.g. 60 matches with page
			// size 25 give a total of 60 but at most 25 resources per call.
			Integer totalCount = (int) DBUtilHandler.getTotalCount(query);
			JSONObject meta = new JSONObject();
			JSONAPIUtil.getPaginationMeta(meta, page_number, page_size, totalCount);
			query.setRange(range);

			Connection connection = null;
			DataSet dataSet = null;
			try {
				RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					// Each row becomes a JSON:API resource: id from USER_ID, a fixed APF_APP_USERS
					// type, and all selected columns as attributes.
					JSONObject eventAttrs = JSONUtil.datasetToJson(dataSet);
					JSONObject event = new JSONObject();
					event.put("id", eventAttrs.get("USER_ID"));
					event.put("type", APFResources.ResourceType.APF_APP_USERS.getResType());
					event.put("attributes", eventAttrs);
					events.put(event);
				}
			} catch (Exception e) {
				// A query failure is only logged, so the response still carries data (possibly
				// partial or empty) and meta.
				LOGGER.log(Level.SEVERE, "Error while generating individual assigned user data", e);
			} finally {
				// Releases the data set and connection on every path, including when the query
				// throws.
				DBUtil.safeClose(null, dataSet, null, null, connection);
			}
			resp.put("data", events);
			resp.put("meta", meta);
		} catch (Exception e) {
			// A failure while building the query leaves resp as an empty object with neither data
			// nor meta.
			LOGGER.log(Level.SEVERE, "Error while generating assigned user data", e);
		}
		return resp;
	}
	
	/**
	 * Recursive: nested objects become HashMaps and arrays become ArrayLists via the sibling
	 * method; other values, including JSONObject.NULL, are stored as they are. A null input
	 * returns null. Example: {"a":{"b":[1,{"c":2}]}} becomes {a={b=[1,{c=2}]}}.
	 */
	public static HashMap<Object, Object> convertJSONToHashMap(JSONObject data) {
		HashMap<Object, Object> resultData = null;
		if (data != null) {
			resultData = new HashMap<>();
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = data.get(key);
				if (value instanceof JSONObject) {
					resultData.put(key, convertJSONToHashMap((JSONObject) value));
				} else if (value instanceof JSONArray) {
					resultData.put(key, convertJSONArrayToArrayList((JSONArray) value));
				} else {
					resultData.put(key, value);
				}
			}
		}
		return resultData;
	}
	
	public static ArrayList<Object> convertJSONArrayToArrayList(JSONArray dataArray) {
		// Unlike the map conversion, dataArray must not be null; element order is kept.
		ArrayList<Object> resultDataArray = new ArrayList<>();
		for (int i = 0; i < dataArray.length(); i++) {
			Object value = dataArray.get(i);
			if (value instanceof JSONObject) {
				resultDataArray.add(convertJSONToHashMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				resultDataArray.add(convertJSONArrayToArrayList((JSONArray) value));
			} else {
				resultDataArray.add(value);
			}
		}
		return resultDataArray;
	}

	public static JSONObject getAaaUserDetailsFromZUID(Long zuid) {
		try {
			// Looks the user up by ZUID; null is returned both when no row matches and when the
			// lookup throws.
			Row userRow = (Row) DBUtil.getRowFromTable("AaaUser", "ZUID", zuid);
			return userRow != null ? JSONUtil.rowToJSON(userRow) : null; 
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getAaaUserIdFromZUID method", e);
		}
		return null;
	}
	
	public static String getConstructedExceptionMessage(String rbKey, String[] valueArrays) {
		String constructedMessage = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// Each value in valueArrays is itself a resource key, and placeholder {i} is replaced
			// by that key's localized text. For example, a message "Cannot delete {0}" with one
			// key gives the message with that key's text in place of {0}. If a lookup fails
			// midway, the message returned keeps the replacements made so far; a failure on rbKey
			// returns null.
			constructedMessage = rb.getString(rbKey);
			if (valueArrays != null) {
				for (int i = 0; i < valueArrays.length; i++) {
					constructedMessage = constructedMessage.replace("{" + i + "}", rb.getString(valueArrays[i]));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting exception message", e);
		}
		return constructedMessage;
	}
	/**
	 * This method returns the appID of the configuration
	 * @param appConfigID
	 * @return APP_ID Value
	 */
	public static Long getAppID(Long appConfigID) {
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, 0);
		Long appTypeID = (Long) DBUtil.getColumnValue("APFAppConfig", "APP_ID", criteria);
		return appTypeID;
	}
	/**
	 * This method returns the number of remaining elements of an iterator,
	 * consuming it
	 * @param itr
	 * @return element count
	 */
	public static int getSize(Iterator<?> itr) {
	    int size = 0;
	    while(itr.hasNext()){
	    	itr.next();
	    	size++;
	    }
	    return size;
	}

	public static Row getRowFromDO(DataObject dataObject,String table) throws Exception {
		// Returns null when the DataObject holds no rows for the table, instead of asking it for a
		// row.
		return dataObject.containsTable(table) ? dataObject.getRow(table) : null;
	}
	public static JSONObject processRequest(HttpServletRequest request) {
		String headerValue = request.getHeader("X-HTTP-Method-Override");
		// Only a plain GET without an override header is read from query parameters; POST, PUT, or
		// a GET carrying X-HTTP-Method-Override is parsed from the body.
		if (request.getMethod().toUpperCase().equals("GET") && headerValue == null) {
			JSONObject req = new JSONObject(); 
			try {
				Enumeration<String> parameterNames = request.getParameterNames();
				while (parameterNames.hasMoreElements()) {
					String parameterName = parameterNames.nextElement();
					// getParameter yields only the first value of a repeated parameter, and every
					// value is stored as a string.
					req.put(parameterName, request.getParameter(parameterName));
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while processing request ", e);
			}
			return req;
		}
		StringBuffer jb = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = request.getReader();
			// Lines are joined without separators, which is harmless for JSON.
			while ((line = reader.readLine()) != null)
				jb.append(line);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Received exception", e);
		}
		if (jb.length() > 0) {
			// An empty body yields an empty object; a body that is not a JSON object makes the
			// constructor throw, and that exception is not caught here.
			return new JSONObject(jb.toString());
		}
		return new JSONObject();
	}
	
	/**
	 * Get the value of the column from the DataObject
	 * and return it.
	 * @param dataObj
	 * @param tableName
	 * @param critCol
	 * @param fetchCol
	 * @param critVal
	 * @return value of fetchCol in the matching row
	 */
	public static Object getColumnValue(DataObject dataObj,String tableName, String critCol, String fetchCol, Object critVal) {
		Object colValue = null;
		try {
			// The match is searched in the in-memory DataObject, not the database, and a matching
			// row must exist before its fetchCol value can be read.
			Criteria criteria = new Criteria(Column.getColumn(tableName, critCol), critVal, 0);
			Row row = dataObj.getRow(tableName, criteria);
			colValue = row.get(fetchCol);
		} catch (DataAccessException e) {
			// DataAccessException is rethrown unchecked, so callers need not declare it.
			throw new RuntimeException("Exception occured while fetching column value from the DataObject",e);
		}
		return colValue;
	}
	
	/**
	 * This method takes an instance of class as input
	 * and return an encoded base64 String
	 * @param object
	 * @return Base64String
	 */
	public static String encodeObjectToBase64String(Object object) {
		// Null maps to null. The object must be Serializable; otherwise writeObject fails, the
		// error is logged, and null is returned.
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(object);
			// Closing before toByteArray flushes the object stream's buffered bytes, so the
			// encoded data is complete; the second close in finally has no further effect.
			objectOutputStream.close();
			return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while encoding to Base64 string", e);
			return null;
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "IOException while closing streams", ex);
			}
		}
         
	}
	/**
	 * This method takes an encode base64 String as input
	 * and return an object
	 * @param base64String
	 * @return Object
	 */
	public static Object decodeObjectFromBase64String(String base64String) {
		if (base64String == null) {
			return null;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objInputStream = null;
		try {
			// Input that is not valid Base64, or bytes naming a class that cannot be loaded, end
			// in a logged error and a null result.
			byte[] decodedData = Base64.getDecoder().decode(base64String);
			byteArrayInputStream = new ByteArrayInputStream(decodedData);
			objInputStream = new ObjectInputStream(byteArrayInputStream);
			// The result is untyped; callers cast it to the class that was encoded.
			return objInputStream.readObject();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while decoding Base64 string ", e);
			return null;
		} finally {
			try {
				if (objInputStream != null) {
					objInputStream.close();
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "IOException while closing streams ", e);
			}
		}
	}

	public static Long getServiceEndpointId() {
		// Stays -1 when the lookup throws, including when no endpoint object is available; the log
		// entry omits the exception.
		Long endpointId = -1L;
		try {
			EndpointInterface endpoint = ObjectFactory.getEndpoint();
			endpointId = endpoint.getEndpointId();
		}catch(Exception e) {
			LOGGER.log(Level.INFO,"Exception while getting endpointId");
		}
		return endpointId;
	}

	public static void appendServiceEndpoint(SelectQuery selectQuery) {
		try	{
			List<Table> tableList = selectQuery.getTableList();
			for(Table table : tableList) {
				// Acts only when the query includes APFApplications; otherwise the query is left
				// unchanged.
				if(table.getTableName().equals("APFApplications")) {
					EndpointInterface endpoint = ObjectFactory.getEndpoint();
					Join mappingTablejoin = new Join("APFApplications", "APFApplicationsVsEndpoints", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1);
					Join endpointJoin = new Join("APFApplicationsVsEndpoints", "ADSEndpoints", new String[]{"ENDPOINT_ID"}, new String[]{"ENDPOINT_ID"}, 1);
					selectQuery.addJoin(mappingTablejoin);
					// These joins are added whenever APFApplications is present, even if no
					// endpoint filter follows.
					selectQuery.addJoin(endpointJoin);
					SelectQuery countQuery = new SelectQueryImpl(Table.getTable("APFApplicationsVsEndpoints"));
					countQuery.addSelectColumn(Column.getColumn("APFApplicationsVsEndpoints", "APF_APPLICATION_VS_ENDPOINT_ID"));
					if(endpoint != null) {
						countQuery.setCriteria(new Criteria(Column.getColumn("APFApplicationsVsEndpoints", "ENDPOINT_ID"), endpoint.getEndpointId(), 0));
					}
					// Counts mapping rows for the current endpoint, or all mapping rows when there
					// is no endpoint.
					long count = DBUtilHandler.getTotalCount(countQuery, "APFApplicationsVsEndpoints", "APF_APPLICATION_VS_ENDPOINT_ID", true);
					// The endpoint filter is ANDed into the query's criteria only when an endpoint
					// exists and has at least one mapped application, e.g. a count of 0 leaves
					// applications unfiltered.
					if(endpoint != null && count >= 1) {
						Criteria joinCriteria = endpoint.getEndpointNameCriteria();
						if(selectQuery.getCriteria() != null) {
							selectQuery.setCriteria(selectQuery.getCriteria().and(joinCriteria));
						} else {
							selectQuery.setCriteria(joinCriteria);
						}
					}
					// Stops after the first match so the joins are added once.
					break;
				}
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while appending service endpoint to select query", e);
		}
	}

	public static JSONObject getBaseTableNames(Long appConfigId,List<String> entityNames) {
		JSONObject baseTableNames=new JSONObject();
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("APFAppConfig"));
		// Joins from the configuration through its application to each entity and that entity's
		// sync properties, which hold the base table name.
		sq.addJoin(new Join("APFAppConfig","APFAppVsEntity",new String[]{"APP_ID"},new String[]{"APP_ID"},2));		
		sq.addJoin(new Join("APFAppVsEntity","APFEntity",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},2));		
		sq.addJoin(new Join("APFAppVsEntity","APFAppEntitySyncProps",new String[]{"APP_ENTITY_ID"},new String[]{"APP_ENTITY_ID"},2));		
		
		Criteria criteria=new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"), appConfigId, 0);		
		// entityNames must not be null; its contents become the value list compared against
		// ENTITY_NAME.
		Criteria entityCriteria = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"),entityNames.toArray(),8);
		
		criteria=criteria.and(entityCriteria);
		
		sq.addSelectColumn(new Column("APFAppConfig","APP_CONFIG_ID"));
		sq.addSelectColumn(new Column("APFEntity","ENTITY_ID"));
		sq.addSelectColumn(new Column("APFEntity","ENTITY_NAME"));	
		sq.addSelectColumn(new Column("APFAppVsEntity","APP_ENTITY_ID"));
		sq.addSelectColumn(new Column("APFAppVsEntity","APP_ID"));		
		sq.addSelectColumn(new Column("APFAppEntitySyncProps","APP_ENTITY_ID"));
		sq.addSelectColumn(new Column("APFAppEntitySyncProps","BASE_TABLE_NAME"));		
		
		sq.setCriteria(criteria);

		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(sq, connection);
			while (dataSet.next()) {
				String entityName =  (String)dataSet.getValue("ENTITY_NAME");
				String baseTableName =   (String)dataSet.getValue("BASE_TABLE_NAME");
				// Maps entity name to base table name; a repeated entity name keeps the last row's
				// value, and a null table name leaves the key absent, since org.json drops a key
				// put with null.
				baseTableNames.put(entityName, baseTableName);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting base table names", e);
			// On error, the names gathered before the failure are returned; finally still closes
			// the data set and connection.
			return baseTableNames;
		} finally {
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return baseTableNames; 
	}
}
