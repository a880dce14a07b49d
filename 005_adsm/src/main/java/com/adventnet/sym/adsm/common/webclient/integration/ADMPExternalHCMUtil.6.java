package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPExternalHCMUtil {
	
	private static Logger sIMFLogger=Logger.getLogger("SIMFLogger");
	
	/**
	 * Builds one entry per matching-attribute row of the configuration. Returns an empty array if
	 * there are no rows or the query fails.
	 */
	@SuppressWarnings("deprecation")
	public static JSONArray getPrimaryAttribDetails(int configId) {
		JSONArray primaryAttribArr = new JSONArray();
		// The int is widened to Long so the criteria compares against the Long CONFIG_ID column
		// type.
		Long configid = (long)configId;
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Iterator itt = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
				while(itt.hasNext())
				{
					Row row = (Row)itt.next();
					JSONObject obj = new JSONObject();
					obj.put("webhookId",(Long)row.get("WEBHOOK_ID"));
					obj.put("paramId",(Long)row.get("PRIMARY_ATTR_ID"));
					obj.put("primaryAttrName",(String)row.get("PRIMARY_ATTR_NAME"));
					primaryAttribArr.put(obj);
				}
			}
		}catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting primary attribute details array for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return primaryAttribArr;
	}

	/**
	 * Returns "" when no row matches or the query fails, so callers cannot tell a missing param
	 * from an empty stored path.
	 */
	public static String getParamPath(Long paramId) {
		String path = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting param path for the paramId: " + paramId
					+ ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Reads the path from the response params when isCustom is false, and the naming-format column
	 * value when isCustom is true. Returns "" if the lookup fails.
	 */
	public static String getParamPathForMapping(Long paramId,boolean isCustom) {
		String path = "";
		try {
			if(!isCustom)
			{
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			// This branch checks only for null and not for emptiness. When no row matches,
			// getFirstRow is expected to throw, the catch swallows it, and "" is returned without
			// a log entry.
			if (dataObject != null) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}}else
			{
				Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "NAMING_FORMAT_ID"),paramId,QueryConstants.EQUAL);
				@SuppressWarnings("deprecation")
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppNamingFormat", cri);
				if (dataObject != null) {
					Row row = dataObject.getFirstRow("ADSMExternalAppNamingFormat");
					path =  (String)row.get("FORMAT_COLUMN_VALUE");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Uses the first row when several params share the same path.
	 */
	public static String getDBNameForPath(String path) {
		String name = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_PATH"),path,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				name = (String) row.get("PARAM_DB_COLUMN_NAME");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting db name for the path: " + path + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Uses the first row when several params share the same database column name.
	 */
	public static String getPathForDBName(String dbColumn) {
		String path = "";
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_DB_COLUMN_NAME"),dbColumn,QueryConstants.EQUAL);
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMExternalAppResponseParams");
				path = (String) row.get("PARAM_PATH");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting path for db column: " + dbColumn + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}

	public static String getPathForMsgBodyParam(String paramName, Long webhookId) {
		String path = "";
		// Only names with the "MBP__" prefix are looked up. Any other name returns "" without
		// querying, and a null paramName throws before the try block.
		if (!paramName.startsWith("MBP__")) {
			return path;
		}
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMWebhookParamDetails", "PARAM_NAME"),paramName,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"),webhookId,QueryConstants.EQUAL));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWebhookParamDetails", cri);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSMWebhookParamDetails");
				path = (String) row.get("PARAM_VALUE");
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting path for messsage body param: " + paramName + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return path;
	}
	
	public static Hashtable getParamIdvsPath(int config) {
		@SuppressWarnings("rawtypes")
		Hashtable paramIdvsPath = new Hashtable();
		try {
			@SuppressWarnings("deprecation")
			SelectQuery sq = (SelectQuery)(new SelectQueryImpl(new Table("ADSMExternalAppResponseParams")));
			// Each row from the join contributes one param id. The mapping table is used only to
			// filter by configuration.
			Join join =
	                new Join(new Table("ADSMExternalAppResponseParams"), new Table("ADSMExternalAppConfigAttrMapping"), new String[] {"PARAM_ID"}, new String[] {"PARAM_ID"}, 1);
	        Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "CONFIG_ID"), config,QueryConstants.EQUAL);
	        // Naming-format mappings are excluded here so that only response-param paths end up in
	        // the table. The table is keyed by PARAM_ID, so a repeated id keeps the last path
	        // read.
	        crit = crit.and(new Criteria(Column.getColumn("ADSMExternalAppConfigAttrMapping", "IS_MATCHING_ATTRIB"), "NamingFormat",QueryConstants.NOT_EQUAL));
	        sq.addSelectColumn(new Column(null, "*"));
	        sq.addJoin(join);
	        sq.setCriteria(crit);
	        @SuppressWarnings("deprecation")
	        DataObject dataObject = CommonUtil.getPersistence().get(sq);
	        
	        if(dataObject!=null && !dataObject.isEmpty())
	        {
	        	Iterator itt = dataObject.getRows("ADSMExternalAppResponseParams");
	        	while(itt.hasNext())
	        	{
	        		Row row = (Row)itt.next();
	        		Long paramId = (Long)row.get("PARAM_ID");
	        		String path = (String)row.get("PARAM_PATH");
	        		paramIdvsPath.put(paramId,path);
	        	}
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return paramIdvsPath;
	}
	
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static JSONObject getFieldElements(Long webhookId, JSONObject obj) {
		
		try {
			Criteria cri1 = new Criteria(Column.getColumn("ADSMExternalAppResponseParams","WEBHOOK_ID"),webhookId,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppResponseParams", cri1);
			if (dataObject != null && !dataObject.isEmpty()) 
			{
				Iterator<?> it = dataObject.getRows("ADSMExternalAppResponseParams"); 
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					String path = (String)row.get("PARAM_PATH");
					// The key scan is a linear search over obj for each row. An existing key for
					// the same path is never overwritten, so the first webhook to supply a path
					// wins when this is called once per webhook.
					Iterator<?> keys =  obj.keys();
					boolean f=false;
					while(keys.hasNext())
					{
						String key = (String)keys.next();
						if(key.equals(path))
						{
							f=true;
							
							break;
						}
					}
					if(!f)
					{
						obj.put((String)row.get("PARAM_PATH"), getFieldElementDetails((String)row.get("PARAM_DB_COLUMN_NAME")));
					}
				}
				
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting field elements for the webhookId: " + webhookId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return obj;
	}
	
	@SuppressWarnings("deprecation")
	public static JSONObject getFieldElementDetails(String paramName) {
	JSONObject obj = new JSONObject();
	try
	{
		Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppColumnDetails","APP_FIELD_NAME"),paramName,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppColumnDetails", cri);
		if(dataObject!= null && !dataObject.isEmpty()) {
			Row row  = dataObject.getFirstRow("ADSMExternalAppColumnDetails");
			obj.put("DB_COLUMN",(String)row.get("DISPLAY_FORMAT"));
			obj.put("DATA_TYPE",(String)row.get("DATA_TYPE"));
			obj.put("LENGTH",(Integer)row.get("LENGTH"));
			// The ISNULLABLE value is unboxed to a primitive boolean, so a null column value
			// throws. The catch then returns obj with only the keys put before it.
			obj.put("ISNULLABLE",(boolean)row.get("ISNULLABLE"));
			obj.put("CUSTOM_DETAILS",(String)row.get("CUSTOM_DETAILS"));
		}
		
	}catch(Exception e)
	{
		sIMFLogger.log(Level.SEVERE, "Exception occured while getting field element details for the paramName: " + paramName + ". Error message: " + e.getMessage());
		e.printStackTrace();
	}
	return obj;
}
	
	@SuppressWarnings("deprecation")
	public static JSONObject getAllFieldElements(int ConfigId) {
		Long configid = (long)ConfigId;
		JSONObject obj = new JSONObject();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalAppConfMatchingAttrDetails","CONFIG_ID"),configid,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfMatchingAttrDetails", cri);
			if(dataObject!=null && !dataObject.isEmpty()) {
				Iterator itt = dataObject.getRows("ADSMExternalAppConfMatchingAttrDetails");
				while(itt.hasNext()) 
				{
					Row row = (Row)itt.next();
					Long webhookId = (Long)row.get("WEBHOOK_ID");
					// The same obj is passed along and returned for each webhook, so field
					// elements accumulate across all matching rows of the configuration.
					obj = getFieldElements(webhookId,obj);
				}
			}
		}catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting all field elements for the configId: " + ConfigId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return obj;
	}
	
	
	
	/**
	 * Returns a raw HashSet cast to HashSet<String>, and any exception leaves the partly filled
	 * set as the result. A null mapping value reaching the macro branch throws and stops the loop
	 * early.
	 */
	public static HashSet<String> getAdvncConfigColumns(Hashtable<String,String> mappingLdapVsDBPath, Hashtable inputRecords)
	{
		HashSet colList = new HashSet();
		
		try
		{
			Set<String> mappingKeys = mappingLdapVsDBPath.keySet();
			
			for(String key : mappingKeys)
			{
				// A mapped value that is itself a key of inputRecords counts as a plain column.
				// Anything else is treated as a macro, and only the names between its '%' pairs
				// are added.
				if(inputRecords.containsKey(mappingLdapVsDBPath.get(key)))
				{
					colList.add(mappingLdapVsDBPath.get(key));
				}
				else
				{
					colList.addAll(getColumnNamesFromMacro(mappingLdapVsDBPath.get(key)));
				}
			}
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting advanced config columns. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return colList;
	}
	
	
	// Collects the non-empty names enclosed in '%' pairs, e.g. "%A%-%B%" gives [A, B]
	@SuppressWarnings("unchecked")
	private static ArrayList<String> getColumnNamesFromMacro(String macro)
	{
		ArrayList arr = new ArrayList();
		int startIndex=0;
		int endIndex=0;
		// Each pass cuts the string just past the closing '%', so the next search starts fresh. A
		// lone unmatched '%' ends the loop, and empty pairs such as "%%" are skipped. For example,
		// "%A%%%B" gives [A], because "B" has no closing '%'.
		while(macro.indexOf('%')!=-1)
		{
			startIndex = macro.indexOf('%');
			if(macro.indexOf('%', startIndex+1)==-1)
			{
				break;
			}
			else
			{
				endIndex =  macro.indexOf('%', startIndex+1);
				if (!(macro.substring(startIndex+1, endIndex).equals("")))
				{
					arr.add(macro.substring(startIndex+1, endIndex));
				}
				startIndex=endIndex+1;
				macro = macro.substring(startIndex, macro.length());
			}
		}
		
		
		return arr;
		
	}
	
	
	
	
	public static Long getAppInstanceId(Long configId) {
		
		// -1 is the result whenever the lookup fails or no row exists.
		Long appInstanceId =-1L;
		try 
		{
			String tableName = "ADSMExternalAppConfigurations";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// No emptiness check is made here. A missing configuration makes getFirstRow throw
			// inside the try, so the method returns -1.
			Row firstRow = dataObject.getFirstRow(tableName);
			appInstanceId = (Long) firstRow.get("APP_INSTANCE_ID");
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting app instance id for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return appInstanceId;
	}
		
	
	/**
	 * Lists mapped attributes with their data type. Naming formats and response params are
	 * de-duplicated separately. A query failure returns whatever was collected before it.
	 */
	public static JSONArray getDBAttrMapping(int configId)
	{
		JSONArray mappingData = new JSONArray();
		
		try
		{
			ArrayList<Long> paramIds = new ArrayList<>();
			String tableName = "ADSMExternalAppConfigAttrMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			ArrayList mappedColums = new ArrayList();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			@SuppressWarnings("deprecation")
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// No null or empty check is made on dataObject. If the query returns null, the
			// exception is caught and the array comes back empty.
			Iterator it = dataObject.getRows(tableName, (Criteria)null);
			while(it.hasNext())
			{
				Row r = (Row)it.next(); 
				JSONObject jsonObj  = new JSONObject();
				Long paramId = (Long)r.get("PARAM_ID");
				jsonObj.put("dbColumnName",r.get("PARAM_DB_COLUMN_NAME"));
				jsonObj.put("ldapName",r.get("LDAP_NAME"));
				jsonObj.put("isPrimary",false);
				jsonObj.put("paramId",paramId);
				// Naming-format rows are emitted here and always skip the response-param path
				// below. Their paramId is shifted by 999 only when a response-param row with the
				// same id came earlier in the result, so the outcome depends on row order. For
				// example, id 12 seen first as a response param makes a later naming-format id 12
				// appear as 1011.
				if(((String)r.get("IS_MATCHING_ATTRIB")).equalsIgnoreCase("NamingFormat"))
				{
					//If the param id is already used by a response param, offset it with 999
					jsonObj.put("paramId",paramIds.contains(paramId)?paramId+999L:paramId);
					jsonObj.put("isNamingFormat",true);
					String formatValue = getParamPathForMapping((Long)r.get("PARAM_ID"),true);
					// Only the first naming-format row per database column is kept. This check
					// runs after the format lookup, so a duplicate still costs one query.
					if(mappedColums.contains(r.get("PARAM_DB_COLUMN_NAME")))
					{
						continue;
					}
					
					mappedColums.add(r.get("PARAM_DB_COLUMN_NAME"));
					// A format value starting with "convert" is reported as dataType 151, the same
					// code used for time-formatted response params. Every other naming format is
					// reported as 1.
					if(formatValue.startsWith("convert"))
					{
						jsonObj.put("dataType",151);
						mappingData.put(jsonObj);
						continue;
					}
					else
					{
						jsonObj.put("dataType",1);
						mappingData.put(jsonObj);
						continue;
					}
				}
			String paramPath = getParamPathForMapping(paramId, false);
		    jsonObj.put("paramPath",paramPath);
		    jsonObj.put("paramId",r.get("PARAM_ID"));	
		    // The custom details are lowercased before the "_timeformat" check, so the match
		    // ignores case in the stored value.
		    String customDetails = getCustomDetails(paramId).toString().toLowerCase();
		    if(customDetails.contains("_timeformat"))
		    {
		    	jsonObj.put("dataType",151);
		    }
		    else
		    {
		    	jsonObj.put("dataType",1);
		    }
			// Response params are de-duplicated by paramId, so when several mapping rows share a
			// param id only the first one is emitted.
			if(!paramIds.contains(paramId))
			{
		    	if(paramIds.add(paramId))
		    	{
		    		mappingData.put(jsonObj);
		    	}
			}
	
			}
			
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting configuration attribute mapping for the configId: " + configId + ". Error message: " + e.getMessage());
			e.printStackTrace();
		}
		
		return mappingData;
	}
	
	
	/**
	 * Joins the column-path, configuration, response-param and mapping tables so each mapping row
	 * can be resolved to its stored column name in memory.
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId)
	{
		JSONArray columnArray = new JSONArray();
		try
		{
			Criteria criteria;
			ArrayList uniqueColumnPath = new ArrayList<>();
			@SuppressWarnings("deprecation")
			SelectQuery query = (SelectQuery) new SelectQueryImpl(new Table("ADSMExternalAppColumnNameVsPath"));
			query.addSelectColumn(new Column(null, "*"));
			query.addJoin(new Join(new Table("ADSMExternalAppColumnNameVsPath"), new Table("ADSMExternalAppConfigurations"), new String[] { "APP_INSTANCE_ID" },	new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppColumnNameVsPath"), new Table("ADSMExternalAppResponseParams"), new String[] { "APP_INSTANCE_ID" },	new String[] { "APP_INSTANCE_ID" }, 1));
			query.addJoin(new Join(new Table("ADSMExternalAppConfigurations"), new Table("ADSMExternalAppConfigAttrMapping"), new String[] { "CONFIG_ID" },	new String[] { "CONFIG_ID" }, 1));
			criteria = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"),configId,QueryConstants.EQUAL);
			query.setCriteria(criteria);
			@SuppressWarnings("deprecation")
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(dataObj != null && !dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMExternalAppConfigAttrMapping");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					Long paramId = (Long)row.get("PARAM_ID");
					String sourceColumnName = (String)row.get("PARAM_DB_COLUMN_NAME");
					String namingFormat = (String)row.get("IS_MATCHING_ATTRIB");
					// Naming-format mappings have no response-param row, so they are skipped
					// before the lookups below, which assume that row exists.
					if((namingFormat!=null) && (namingFormat.equals("NamingFormat")))
					{
						continue;
					}					
					else
					{
						criteria = new Criteria(Column.getColumn("ADSMExternalAppResponseParams", "PARAM_ID"),paramId,QueryConstants.EQUAL);
						Row responseParamRow = dataObj.getRow("ADSMExternalAppResponseParams", criteria);
						String paramPath = (String)responseParamRow.get("PARAM_PATH");
						criteria = new Criteria(Column.getColumn("ADSMExternalAppColumnNameVsPath", "PATH"),paramPath,QueryConstants.EQUAL);
						// The column name is looked up by path among the joined rows. If no row
						// matches, the dereference throws and the whole method returns only the
						// columns collected so far.
						Row columnNameVsPathRow = dataObj.getRow("ADSMExternalAppColumnNameVsPath", criteria);
						String dbColumnName = (String)columnNameVsPathRow.get("COLUMN_NAME");
						// Each path is reported once, even when several mapped params resolve to
						// it.
						if(uniqueColumnPath.contains(paramPath))
						{
							continue;
						}
						else
						{
							uniqueColumnPath.add(paramPath);
						}
						JSONObject columnDetails = new JSONObject();
						
						
						columnDetails.put("PARAM_ID",paramId);
						columnDetails.put("DB_COLUMN",dbColumnName);
						columnDetails.put("DISPLAY_FORMAT",sourceColumnName);
						columnDetails.put("IS_PRIMARY", false);
						// Every column is reported with a fixed length of 250, whatever the source
						// column's own length.
						columnDetails.put("LENGTH", 250);
						columnArray.put(columnDetails);
							
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnArray;
	}
	
	
}
