/*
 * Builds query templates and SQL strings for the result-view tables. Each builder fills a HashMap
 * of template keys (columns, tables or join lists, criteria, ORDER_BY, RANGE, result table and
 * generation id), which SelectQueryStringUtil.replaceAllTemplatesForKey renders into SQL.
 * Multi-object reports render one inner query per object id and join them with "union all", or
 * intersect one inner query per output filter. The O365 builders render up to two passes that
 * differ in how the base table joins the AD side, and combine them by union or by adding their
 * counts. The two static license-filter fields are shared state:
 * getO365LicenseFilterJoinAndCriteria overwrites them, and the O365 builders read them right after
 * calling it.
 */
package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableViewQueryHandler
{
	/**
	 * Log records from this class go under the TechnicianHandler class name; the only records
	 * written here are FINEST traces of the built query strings.
	 */
	private static Logger logger = Logger.getLogger(TechnicianHandler.class.getName());
	/**
	 * Criterion on O365Users.IS_LICENSED for the "any" and "none" license filter types.
	 * getO365LicenseFilterJoinAndCriteria resets and sets it on every call, and the O365 builders
	 * read it immediately afterwards, so its value only holds for the request of the latest call.
	 */
	private static Criteria o365LicenseFilterCriteria = null;
/**
 * Join from O365Users to a derived table of matching OBJECT_IDs for the "custom" and "advanced"
 * license filters; like the criterion above, it is cleared and rebuilt on every call of
 * getO365LicenseFilterJoinAndCriteria.
 */
private static Join o365LicenseFilterJoin =null;	
	/**
	 * Builds the count template for a multi-object union. It counts distinct tableJoinKey values
	 * of the result table, joins the result table to every table the per-object search criteria
	 * touched, and ORs those per-object criteria, so a row counts if it matches the search of any
	 * object type. Example: object ids [6, 7] with criteria C6 and C7 and an output filter F give
	 * AND_CRITERIA (C6 or C7) and F. On an exception the partly filled map is returned.
	 */
	public static HashMap getUnionCountQuery (String resultTableName, String tableJoinKey, RVReqParams reqParams, ArrayList objectIdList, ArrayList distinctColumnAliasList, Hashtable objectIdVsColumnListMap)
	{
		HashMap countQueryTemplate = null;
		ArrayList<String> tableNamesList = null;
		ArrayList<Join> joinsList =null;
		try 
		{
			countQueryTemplate = new HashMap();

			// distinct() before count() counts each join key once, so a result row that joins
			// several sub-table rows is not counted several times.
			Column countColumn = Column.getColumn(resultTableName, tableJoinKey).distinct();
			countQueryTemplate.put( "COLUMNS", countColumn.count());
			countQueryTemplate.put("RESULT_TABLE", resultTableName);
			countQueryTemplate.put("generation_id", reqParams.getGenerationId());
			
			Criteria crit = null;
			// One list is shared across all object ids, so it gathers the tables of every object's
			// attributes; the criteria builder checks contains() before adding, so each table is
			// joined only once below.
			tableNamesList = new ArrayList<>();
			for(int index = 0; index < objectIdList.size(); index++) {

				Integer objectId = (Integer)objectIdList.get(index);
	
				// An object whose search yields no criterion (null) is left out of the OR, so only
				// objects with search text restrict the count.
				Criteria  andCriteria = getCriteriForUnionQuery(distinctColumnAliasList, objectId, objectIdVsColumnListMap, reqParams,tableNamesList,resultTableName); 
				if (andCriteria!=null){
					if (crit==null)
						crit = andCriteria;
					else
						crit = crit.or(andCriteria);
				}
			}
				joinsList = new ArrayList<Join>();
				for(int tableNameIndex =0; tableNameIndex < tableNamesList.size(); tableNameIndex++) { 
					String tableName = tableNamesList.get(tableNameIndex);
					// Every join goes from the result table to the sub-table on the same
					// tableJoinKey column on both sides, with join type 1.
					joinsList.add( new Join(resultTableName, tableName, new String[]{tableJoinKey},new String[]{tableJoinKey},1));
				}	
				countQueryTemplate.put("TABLES", joinsList);
				
				// Output filters are ANDed on top of the OR of search criteria, so they restrict
				// the rows of every object alike.
				Criteria resultTableCriteria = getOutputFilterCriteria(resultTableName,reqParams);
				if(resultTableCriteria !=null)
				{
					if (crit==null)                                                 // output filter
						crit = resultTableCriteria;	
					else
						crit = crit.and(resultTableCriteria);
					
				}
				// AND_CRITERIA is absent from the map when there is neither search text nor an
				// output filter.
				if(crit!=null)
				{
					countQueryTemplate.put( "AND_CRITERIA", crit);
				}
				logger.log(Level.FINEST, "UnionCounttQuery :: countQueryTemplate"+ countQueryTemplate);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return countQueryTemplate;
	}
		
	/**
	 * Builds the paged list query for a multi-object report. For each object id it renders an
	 * inner query (template RVCConstants.UNION_INNER_QUERY_KEY) with that object's columns, joins
	 * and search criterion. It joins these with union all in objectIdList order and wraps them
	 * with the distinct column aliases, ORDER_BY and, unless exporting, RANGE. The rendered outer
	 * string is only logged; the caller receives the outer template map.
	 */
	public static HashMap getUnionQuery(ArrayList distinctColumnAliasList, RVReqParams reqParams, String queryKey, String resultTableName, String tableJoinKey, ArrayList objectIdList, Hashtable objectIdVsColumnListMap, boolean isForExport) 
	{
		HashMap templatesQueryMap = null;
		ArrayList<String> tableNamesList = null;
		HashMap objectIdVsQueryMap = new HashMap();
		String unionSelectQuery = "";
		Integer sortAttributeId = reqParams.getSortAttribId();
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// The sort attribute is resolved to its column name; if that name is not among the
			// union's aliases, the first alias is used, so ORDER_BY always names a column that
			// every union branch provides.
			String sortColumnName = getSortColumnName(sortAttributeId);
			String orderByString = "";

			if(!distinctColumnAliasList.contains(sortColumnName))
				sortColumnName = (String) distinctColumnAliasList.get(0);
			orderByString = relationalAPI.getOrderBySQLString(new String[] {sortColumnName}, new boolean[] {reqParams.isSortOrder()});
			String joinKey =  tableJoinKey;
			// Reports 40 and 54 join their sub-tables on UNIQUE_ID instead of the result-table
			// key; TABLE_KEY below still carries tableJoinKey.
			if(reqParams.getReportId() == 40 || reqParams.getReportId() == 54) {
				joinKey = "UNIQUE_ID";
			}
			for(int index = 0; index < objectIdList.size(); index++) {
				Integer objectId = (Integer)objectIdList.get(index);
	
				// The table list and template map are fresh for each object id, so each inner
				// query joins only the tables its own attributes use.
				tableNamesList = new ArrayList<>();
				templatesQueryMap = new HashMap();
	
				// The criteria are built before the column list. Both calls append to
				// tableNamesList, and only the criteria call adds ADSMCountriesList for a
				// USAGE_LOCATION alias.
				Criteria  andCriteria = getCriteriForUnionQuery(distinctColumnAliasList, objectId, objectIdVsColumnListMap, reqParams,tableNamesList,resultTableName); 
	
				templatesQueryMap.put("columns", getColumnObjectForUnionQuery(distinctColumnAliasList, objectId, tableNamesList, objectIdVsColumnListMap,reqParams.getRb()));
				
				ArrayList<Join> joinsList = new ArrayList<Join>();
				// The object class's base table is moved to the front if any attribute uses it;
				// otherwise the first collected table becomes the base.
				String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
				if(tableNamesList.contains(baseTableName))
				{
					tableNamesList.remove(baseTableName);
					tableNamesList.add(0, baseTableName);
				}else{
					baseTableName = tableNamesList.get(0);
				}
				// Every other table joins the base table on joinKey with join type 1, so each
				// inner query is a star around its base table.
				for(int tableNameIndex =1; tableNameIndex < tableNamesList.size(); tableNameIndex++) { 
					String tableName = tableNamesList.get(tableNameIndex);
					joinsList.add( new Join(baseTableName, tableName, new String[]{joinKey},new String[]{joinKey},1));
				}			
				// With a single table, the "tables" key holds the plain table name instead of a
				// join list.
				if(joinsList.isEmpty())
					templatesQueryMap.put("tables", baseTableName);
				else
					templatesQueryMap.put("tables", joinsList);
				
				// The same output-filter criterion goes into every inner query as
				// AND_CRITERIA_INNER.
				Criteria resultTableInnerQueryCriteria = getOutputFilterCriteria(resultTableName,reqParams);
				templatesQueryMap.put("BASE_TABLE", baseTableName);
				templatesQueryMap.put("TABLE_KEY", tableJoinKey);
				templatesQueryMap.put("RESULT_TABLE", resultTableName);
				templatesQueryMap.put("generation_id", reqParams.getGenerationId());
				if(resultTableInnerQueryCriteria !=null)
				{
					templatesQueryMap.put("AND_CRITERIA_INNER",resultTableInnerQueryCriteria);
				}
	
				if(andCriteria!=null){
					templatesQueryMap.put("AND_CRITERIA",andCriteria);
				}
				// Each inner query is rendered to SQL now and stored by object id, so
				// constructUnionQuery can concatenate them later in objectIdList order.
				String unionQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(RVCConstants.UNION_INNER_QUERY_KEY,templatesQueryMap);
	
				objectIdVsQueryMap.put(objectId, unionQuery);
			}
			templatesQueryMap = new HashMap();

			// The outer select lists the bare aliases. This works because
			// getColumnObjectForUnionQuery gives every branch the same aliases in the same order.
			templatesQueryMap.put("columns", StrUtil.getString(distinctColumnAliasList));
			templatesQueryMap.put("union_query", constructUnionQuery(objectIdVsQueryMap,objectIdList));
			templatesQueryMap.put("ORDER_BY", orderByString);
			// Export requests leave out RANGE so that all rows are fetched; otherwise the paging
			// window comes from getFromIndex and getRange.
			if(!isForExport) {
				templatesQueryMap.put("RANGE", new Range(reqParams.getFromIndex(), reqParams.getRange()));
			}
			unionSelectQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, templatesQueryMap);
			logger.log(Level.FINEST, "Finaly union select query "+unionSelectQuery);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return templatesQueryMap;
	}
	
	/**
	 * Returns the union all of the per-object intersect queries built by getUnionIntersectMap.
	 * columnsList is passed in the select-list position and distinctColumnAliasList in the
	 * criteria position, so the branches select columnsList and search over
	 * distinctColumnAliasList. Returns an empty string if an exception escapes.
	 */
	public static String getUnionIntersectCountQuery(ArrayList distinctColumnAliasList, ArrayList columnsList,
			RVReqParams reqParams, String resultTableName, String tableJoinKey, ArrayList objectIdList, Hashtable objectIdVsColumnListMap){
		String unionQuery  = "";
		HashMap objectIdVsQueryMap = new HashMap(); 
		try{
			objectIdVsQueryMap = getUnionIntersectMap(columnsList, distinctColumnAliasList, reqParams, resultTableName, tableJoinKey, objectIdList, objectIdVsColumnListMap);
			unionQuery = constructUnionQuery(objectIdVsQueryMap,objectIdList);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return unionQuery;  
		
	}
	
	/**
	 * Works like getUnionQuery, but each per-object branch comes from getUnionIntersectMap. There
	 * the output filters are applied as an intersect of one inner query per filter instead of a
	 * single INPUT_ID criterion.
	 */
	public static HashMap getUnionIntersectQuery(ArrayList distinctColumnAliasList, RVReqParams reqParams, String queryKey, String resultTableName, String tableJoinKey, ArrayList objectIdList, Hashtable objectIdVsColumnListMap, boolean isForExport, boolean sortByObjClass) 
	{
		HashMap templatesQueryMap = null;
		HashMap objectIdVsQueryMap = new HashMap();
		String unionSelectQuery = "";
		Integer sortAttributeId = reqParams.getSortAttribId();
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			String sortColumnName = getSortColumnName(sortAttributeId);
			String orderByString = "";
			
			if(!distinctColumnAliasList.contains(sortColumnName))
				sortColumnName = (String) distinctColumnAliasList.get(0);
			// With sortByObjClass, OBJECT_CLASS becomes a second ORDER BY key in the same
			// direction, so rows with equal sort values are grouped by object class.
			if(sortByObjClass)
				orderByString = relationalAPI.getOrderBySQLString(new String[] {sortColumnName,"OBJECT_CLASS"}, new boolean[] {reqParams.isSortOrder(),reqParams.isSortOrder()});
			else
				orderByString = relationalAPI.getOrderBySQLString(new String[] {sortColumnName}, new boolean[] {reqParams.isSortOrder()});	
			// Passing null as the criteria list makes the criteria come from the same aliases that
			// are selected.
			objectIdVsQueryMap = getUnionIntersectMap(distinctColumnAliasList, null, reqParams, resultTableName, tableJoinKey, objectIdList, objectIdVsColumnListMap);
			
			templatesQueryMap = new HashMap();
			templatesQueryMap.put("columns", StrUtil.getString(distinctColumnAliasList));
			templatesQueryMap.put("union_query", constructUnionQuery(objectIdVsQueryMap,objectIdList));
			templatesQueryMap.put("ORDER_BY", orderByString);
			if(!isForExport) {
				templatesQueryMap.put("RANGE", new Range(reqParams.getFromIndex(), reqParams.getRange()));
			}
			unionSelectQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, templatesQueryMap);
			logger.log(Level.FINEST, "Finaly union select query "+unionSelectQuery);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return templatesQueryMap;
	}
	
	/**
	 * Renders one "Tab_Intersect_Query" per object id and returns them keyed by object id. Each
	 * template gets that object's columns, a star join around its first collected table, and an
	 * INTERSECT_QUERY built by alterIntersectQueryTemplate. The search criterion comes from
	 * columnList when it is given, else from distinctColumnAliasList. Unlike getUnionQuery, the
	 * base table is simply the first table the two builders recorded.
	 */
	public static HashMap getUnionIntersectMap(ArrayList distinctColumnAliasList,ArrayList columnList, RVReqParams reqParams, String resultTableName, String tableJoinKey,
			ArrayList objectIdList, Hashtable objectIdVsColumnListMap){
		HashMap templatesQueryMap = null;
		HashMap objectIdVsQueryMap = new HashMap();
		ArrayList<String> tableNamesList = null;
		try
		{
			for(int index = 0; index < objectIdList.size(); index++) {
				Integer objectId = (Integer)objectIdList.get(index);
	
				tableNamesList = new ArrayList<>();
				templatesQueryMap = new HashMap();
	
				Criteria  andCriteria = null;
				if(columnList!=null)
					andCriteria = getCriteriForUnionQuery(columnList, objectId, objectIdVsColumnListMap, reqParams,tableNamesList,resultTableName);
				else
					andCriteria = getCriteriForUnionQuery(distinctColumnAliasList, objectId, objectIdVsColumnListMap, reqParams,tableNamesList,resultTableName);
	
				templatesQueryMap.put("COLUMNS", getColumnObjectForUnionQuery(distinctColumnAliasList, objectId, tableNamesList, objectIdVsColumnListMap,reqParams.getRb()));
				
				ArrayList<Join> joinsList = new ArrayList<Join>();
				String baseTableName = tableNamesList.get(0);
				for(int tableNameIndex =1; tableNameIndex < tableNamesList.size(); tableNameIndex++) { 
					String tableName = tableNamesList.get(tableNameIndex);
					joinsList.add( new Join(baseTableName, tableName, new String[]{tableJoinKey},new String[]{tableJoinKey},1));
				}			
				if(joinsList.isEmpty())
					templatesQueryMap.put("TABLES", baseTableName);
				else
					templatesQueryMap.put("TABLES", joinsList);
				
				templatesQueryMap.put("BASE_TABLE", baseTableName);
				templatesQueryMap.put("TABLE_KEY", tableJoinKey);
				templatesQueryMap.put("RESULT_TABLE", resultTableName);
				templatesQueryMap.put("generation_id", reqParams.getGenerationId());
				// alterIntersectQueryTemplate renders the inner intersect queries from this same
				// map, so the keys above are put first. It also leaves the last output-filter
				// criterion under AND_CRITERIA_INNER.
				templatesQueryMap = alterIntersectQueryTemplate(templatesQueryMap,reqParams,resultTableName);
				// AND_CRITERIA is set after the intersect part is rendered, so it is absent when
				// the inner intersect queries are rendered and appears only in the outer
				// Tab_Intersect_Query.
				if(andCriteria!=null){
					templatesQueryMap.put("AND_CRITERIA",andCriteria);
				}
				
				String unionQuery = SelectQueryStringUtil.replaceAllTemplatesForKey("Tab_Intersect_Query",templatesQueryMap);
	
				objectIdVsQueryMap.put(objectId, unionQuery);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return objectIdVsQueryMap;
	}

	/**
	 * Looks up ATTRIB_COLUMN_NAME for an attribute id in ADSMAttributeDetails through the cached
	 * persistence. Returns an empty string when there is no row or the lookup fails; callers treat
	 * that as "not among the aliases" and fall back to the first alias.
	 */
	private static String getSortColumnName(Integer attributeId)
	{
		String sortColumnName = "";
		try
		{
			// Only the first ADSMAttributeDetails row of the result is read.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attributeId,0));
			if(dataObject != null && dataObject.isEmpty() == false)
			{
				Row row = dataObject.getRow("ADSMAttributeDetails");
				sortColumnName  = (String)row.get("ATTRIB_COLUMN_NAME");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return sortColumnName;
	}
	
	/**
	 * Concatenates the rendered branch queries in objectIdList order, each wrapped in parentheses
	 * and joined by " union all ". Example: ids [6, 7] give "(Q6) union all (Q7)"; an empty id
	 * list gives an empty string.
	 */
	private static String constructUnionQuery(HashMap objectIdVsQueryMap,ArrayList objectIdList)
	{
		StringBuilder unionQueryBuilder = null;
		try
		{
			 unionQueryBuilder = new StringBuilder();
			 for(int index =0; index < objectIdList.size(); index++) { 
				 if(index == 0) {
					 unionQueryBuilder.append("("+objectIdVsQueryMap.get(objectIdList.get(index))+")");
				 }
				 else {
					 unionQueryBuilder.append(" union all ("+objectIdVsQueryMap.get(objectIdList.get(index))+")");
				 }
			 }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		logger.log(Level.FINEST,"constructUnionQuery string : "+unionQueryBuilder);
		return unionQueryBuilder.toString();
	}
	
	/**
	 * Builds the select list of one union branch. For each alias in order, the last attribute of
	 * this object whose COLUMN_ALIAS_NAME matches becomes table.column under that alias. An alias
	 * this object lacks becomes the localized not-applicable text as a string literal under that
	 * alias. This keeps the column count and order identical across branches, which union all
	 * needs. Every attribute's table is also added to tableNamesList.
	 */
	private static String getColumnObjectForUnionQuery(ArrayList distinctColumnAliasList, Integer objectId,ArrayList tableNamesList, Hashtable objectIdVsColumnListMap, AdventNetResourceBundle rb)
	{
		StringBuilder columnObjectBuilder = null;
		try
		{
			columnObjectBuilder = new StringBuilder();
			
			for(int index =0; index < distinctColumnAliasList.size(); index++)
			{
				String columnAlias = (String) distinctColumnAliasList.get(index);
				ArrayList objectIdAttributeList = (ArrayList) objectIdVsColumnListMap.get(objectId);
				Column column = null;
				for (int innerIndex = 0; innerIndex < objectIdAttributeList.size(); innerIndex++)
				{
					HashMap map = (HashMap) objectIdAttributeList.get(innerIndex);
					String columnName = (String) map.get("ATTRIB_COLUMN_NAME");
					String columnAliasName = (String) map.get("COLUMN_ALIAS_NAME");
					String tableName = (String) map.get("TABLE_NAME");
					// An attribute without COLUMN_ALIAS_NAME is matched by its column name.
					if (columnAliasName==null){
						columnAliasName = columnName;
					}
					if(!tableNamesList.contains(tableName)){
						tableNamesList.add(tableName);
					}

					if (columnAlias.equals(columnAliasName))
					{
						column = Column.getColumn(tableName, columnName, columnAlias);
					}
				}
				
				// The separator goes before every entry except the first, giving "a , b , c".
				if (columnObjectBuilder.length() > 0) {
					columnObjectBuilder.append(" , ");
				}
				if (column!=null){
					columnObjectBuilder.append(column.toString());
				}
				else{
					// Example: an alias this object does not have renders as 'text' as alias,
					// where text is the resource string, so the branch still yields that column.
					columnObjectBuilder.append("'"+rb.getString("admp.reports.common.result_view.text.not_applicable")+"'"+" as "+columnAlias);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		logger.log(Level.FINEST,"getColumnObjectForUnionQuery columnobject builder "+columnObjectBuilder.toString());
		return columnObjectBuilder.toString();
	}
	
	/**
	 * Collects one INPUT_ID per output filter into a Long array and builds a single criterion on
	 * the result table's INPUT_ID with comparator 8 over that array. Each filter is a JSON object
	 * whose key is the input id as a string. Example: filters [{"12":…},{"15":…}] give the array
	 * [12, 15]. Returns null when there are no output filters or when a non-numeric key makes
	 * Long.valueOf throw.
	 */
	public static Criteria getOutputFilterCriteria(String resultTableName,RVReqParams rvReqParams)
	{
		Criteria andCriteria = null;
		try
		{
			if(!rvReqParams.getOutputFilters().isEmpty())
			{
				// There is one array slot per filter object; when an object has several keys, the
				// last one iterated fills the slot, and an object with no key leaves its slot
				// null.
				Long inputGroupIds[] = new Long [rvReqParams.getOutputFilters().size()];
				for(int index= 0; index<rvReqParams.getOutputFilters().size(); index++)
				{
					JSONObject json = (JSONObject)rvReqParams.getOutputFilters().get(index);
					for(Iterator iter = json.keys(); iter.hasNext();) 
					{
						inputGroupIds[index] = Long.valueOf((String) iter.next());
					}
				}
				andCriteria = new Criteria (Column.getColumn(resultTableName,"INPUT_ID"),inputGroupIds,8);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return andCriteria;
	}
	/**
	 * Builds one criterion with comparator 0 per output-filter key instead of one combined
	 * criterion. alterIntersectQueryTemplate then renders one inner query per filter and
	 * intersects them, so a row must appear in the inner query of every filter. On a bad key, the
	 * criteria built so far are returned.
	 */
	public static ArrayList<Criteria> getOutputFilterCriteriaList(String resultTableName,RVReqParams rvReqParams)
	{
		ArrayList<Criteria> andCriteria = new ArrayList<>();
		try
		{
			if(!rvReqParams.getOutputFilters().isEmpty())
			{
				for(int index= 0; index<rvReqParams.getOutputFilters().size(); index++)
				{
					JSONObject json = (JSONObject)rvReqParams.getOutputFilters().get(index);
					for(Iterator iter = json.keys(); iter.hasNext();) 
					{
						andCriteria.add(new Criteria (Column.getColumn(resultTableName,"INPUT_ID"),Long.valueOf((String) iter.next()),0));
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return andCriteria;
	}
	
/**
 * Same as the RVReqParams overload, but reads the filters from the "outputFilter" array of a JSON
 * request. A missing key makes get throw, and an empty list is returned.
 */
public static ArrayList<Criteria> getOutputFilterCriteriaList(String  resultTableName,JSONObject rvReqParams)
	{
		ArrayList<Criteria> andCriteria = new ArrayList<>();
		try
		{
					JSONArray json = (JSONArray)rvReqParams.get("outputFilter");
					for(int index= 0; index<json.length(); index++)
					{
						JSONObject obj = (JSONObject)json.get(index);
						for(Iterator iter = obj.keys(); iter.hasNext();) 
						{
							andCriteria.add(new Criteria (Column.getColumn(resultTableName,"INPUT_ID"),Long.valueOf((String) iter.next()),0));
						}
					}
				

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return andCriteria;
	}
	/**
	 * Builds the search criterion for one object id over the given aliases, and records in
	 * tableNamesList every table that the object's attributes use. For each alias it scans the
	 * object's attribute maps and resolves the matching column. It reads the search text and
	 * comparator code by column name first, then by alias, adds wildcards, and combines the
	 * criteria with AND or OR as getMatchCriteria says.
	 */
	private static Criteria getCriteriForUnionQuery(ArrayList totalColumnList, Integer objectId, Hashtable objectIdVsColumnListMap, RVReqParams rvReqParams,ArrayList tableNamesList, String resultTableName)
	{
		Criteria andCriteria = null;
		try {
			JSONObject searchTextJson = rvReqParams.getSearchStringJson();
			JSONObject searchCriteriaType = rvReqParams.getSearchCriteriaTypeJson();
			// For report 40 with tab parameters, the search text and comparator codes are read per
			// object id from that tab's entry, where both are stored as JSON strings.
			if (rvReqParams.getReportId() == 40 && rvReqParams.getTabParams() != null) {
				JSONObject tabParam = rvReqParams.getTabParams().getJSONObject(String.valueOf(objectId));
				searchTextJson = new JSONObject(tabParam.getString("searchText"));
				searchCriteriaType = new JSONObject(tabParam.getString("searchCriteriaType"));
			}
			String matchingCriteria = rvReqParams.getMatchCriteria();

			for (int index = 0; index < totalColumnList.size(); index++) {
				String columnAlias = (String) totalColumnList.get(index);
				// Each entry of the object's attribute list is a map holding ATTRIB_COLUMN_NAME,
				// COLUMN_ALIAS_NAME and TABLE_NAME.
				ArrayList objectIdAttributeList = (ArrayList) objectIdVsColumnListMap.get(objectId);
				Column column = null;
				String attribColumnName = "";
				for (int innerIndex = 0; innerIndex < objectIdAttributeList.size(); innerIndex++) {
					HashMap map = (HashMap) objectIdAttributeList.get(innerIndex);
					String columnName = (String) map.get("ATTRIB_COLUMN_NAME");
					String columnAliasName = (String) map.get("COLUMN_ALIAS_NAME");
					if (columnAliasName == null) {
						columnAliasName = columnName;
					}
					String tableName = (String) map.get("TABLE_NAME");
					// A USAGE_LOCATION alias is redirected to column co of ADSMCountriesList for
					// every entry. This also puts ADSMCountriesList into tableNamesList, so the
					// country table is joined.
					if (columnAlias.equals("USAGE_LOCATION")) {
						tableName = "ADSMCountriesList";
						columnAliasName = "co";
						columnName = "co";
						column = Column.getColumn(tableName, columnName, columnAliasName);
					}

					// Tables are added whether or not the entry matches the alias, so the list
					// ends up holding all tables of the object's attributes.
					if (!tableNamesList.contains(tableName)) {
						tableNamesList.add(tableName);
					}

					if (columnAlias.equals(columnAliasName)) {
						column = Column.getColumn(tableName, columnName, columnAlias);
						attribColumnName = columnName;
					}
					try {
						// getString and getInt throw JSONException when a key is absent, and the
						// empty catch below turns that into "no criterion for this column", so
						// columns without search text are skipped.
						if (column != null && searchTextJson!=null) {
							String searchText = "";
							Integer criteriaFlag = 0;

							if(searchTextJson.has(attribColumnName) && searchCriteriaType.has(attribColumnName)) {
								searchText = searchTextJson.getString(attribColumnName);
								criteriaFlag = searchCriteriaType.getInt(attribColumnName);
							}else {
								searchText = searchTextJson.getString(columnAlias);
								criteriaFlag = searchCriteriaType.getInt(columnAlias);
							}
							// Wildcards are always added: "abc" becomes "*abc*", "abc*" becomes
							// "abc**", "*abc" becomes "**abc" and "*abc*" becomes "**abc**".
							if (searchText != null && !searchText.equalsIgnoreCase("")) {
								int len = searchText.length();
								if(searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
									searchText = "*" + searchText + "*";
								}else if(searchText.charAt(len - 1) == '*') {
									searchText = searchText + "*";
								}else if(searchText.charAt(0) == '*') {
									searchText = "*" + searchText;
								}else {
									searchText = "*" + searchText + "*";
								}
								Criteria crit = new Criteria(column, searchText, criteriaFlag.intValue());
								// The criterion's own table is passed alone to
								// QueryUtil.setTypeForCriteria.
								Table table = Table.getTable(column.getTableAlias());
								ArrayList tableList = new ArrayList();
								tableList.add(table);
								QueryUtil.setTypeForCriteria(crit, tableList);

								// With match mode "AND" every searched column must match, and with
								// "OR" any one must match. Any other mode string adds nothing, so
								// the result stays null.
								if (matchingCriteria.equalsIgnoreCase("AND")) {
									if (andCriteria == null)
										andCriteria = crit;
									else
										andCriteria = andCriteria.and(crit);
								} else if (matchingCriteria.equalsIgnoreCase("OR")) {
									if (andCriteria == null)
										andCriteria = crit;
									else
										andCriteria = andCriteria.or(crit);
								}
							}
						}
					} catch (JSONException e) {

					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return andCriteria;
	}
	
	/**
	 * Returns, for one table, the ADSMAttributeDetails entries whose ATTRIB_COLUMN_NAME is a real
	 * column of that table, each as Properties holding ATTRIB_ID and COLUMN_NAME. On an error, the
	 * entries collected so far are returned.
	 */
	public static ArrayList getTableAttributes(ArrayList attributeList, String tableName){
		ArrayList tableValues = new ArrayList();
		try{
			String baseTable = "ADSMAttributeDetails";
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0));
			// Column names from the table's metadata definition are used to drop attribute rows
			// that name no real column.
			ArrayList columnsList = (ArrayList) MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames();
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(!obj.isEmpty()){
				Iterator it = obj.getRows(baseTable);
				while(it.hasNext()){
					Row r = (Row)it.next();
					if(columnsList.contains(r.get("ATTRIB_COLUMN_NAME"))){
						Properties p = new Properties();
						p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
						p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
						tableValues.add(p);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tableValues;	}

	/**
	 * Overload with no special-case joins and no forced base table.
	 */
	public static HashMap getQueryTemplateHashMap(ArrayList totalColumnList, RVReqParams reqParams, String resultTableName, String tableJoinKey,boolean isForExprt) {
		return getQueryTemplateHashMap(totalColumnList, reqParams, resultTableName, tableJoinKey, new Properties(), null,isForExprt);
	}
	
	/**
	 * Builds the template map for a single-object report. It selects every non-relational
	 * attribute column plus the object's mandatory attributes, joins their tables to a base table
	 * and picks the sort column. It sets AND_CRITERIA from search text and delegated O365 domains,
	 * AND_CRITERIA_INNER from output filters, and RANGE unless exporting. splCaseJoinDetails maps
	 * a table name to Properties with baseTableJoinKey, childTableJoinKey and an Integer joinType
	 * that replace the default join. On an exception the partly filled map is returned.
	 */
	public static HashMap getQueryTemplateHashMap(ArrayList totalColumnList, RVReqParams reqParams, String resultTableName, String tableJoinKey, Properties splCaseJoinDetails, String baseTable,boolean isForExprt) {
		HashMap templatesMap = new HashMap();
		try
		{
			ArrayList<Column> columnsList = new ArrayList<>();
			ArrayList joinTablesList = new ArrayList();
			ArrayList<String> tableNames = new ArrayList<>();

			
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			
			Integer sortAttributeId = reqParams.getSortAttribId();
			// checkList holds the attribute ids already seen, so a mandatory attribute that the
			// report already shows is not selected twice.
			ArrayList checkList = new ArrayList();
			String sortColumnName = "";
			ArrayList delegatedO365Domains = reqParams.getDelegatedO365Domains();
			Boolean isLockoutStatusPresent = false;
			for(int i=0; i< totalColumnList.size(); i++) {
				HashMap attributeProperties = (HashMap) totalColumnList.get(i);
				String table = (String) attributeProperties.get("TABLE_NAME");
				Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
				Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
				if(checkList.contains(attributeId) == false){
					checkList.add(attributeId);
				}
				// Attributes with RELATIONAL_TYPE 1 stay out of the column and table lists, and
				// the sort column is taken only from the others.
				if(!relationalType.equals(1)) {
					if(attributeId.equals(sortAttributeId)) {
						sortColumnName = (String)(attributeProperties.get("ATTRIB_COLUMN_NAME"));
					}
					Integer attribId = (Integer)attributeProperties.get("ATTRIB_ID");
					// lockout status is filled from its dependent columns
					if(attribId.intValue() == 1255){
						isLockoutStatusPresent = true;
					}
					else{
						// Tables are kept in first-seen order, and the first one becomes the base
						// unless baseTable is given.
						columnsList.add(Column.getColumn(table, (String)(attributeProperties.get("ATTRIB_COLUMN_NAME"))));
						if (!tableNames.contains(table)) {
							tableNames.add(table);
						}
					}
				}
			}
			// Runs once after the loop, so the lockout dependent columns are added once even if
			// attribute 1255 appeared in several entries.
			if(isLockoutStatusPresent){
				UserHandler.fillLockoutStatusDependentColumns(columnsList, tableNames, baseTable);
			}
			// When the sort attribute is not among the selected columns, the first attribute with
			// RELATIONAL_TYPE 0 is used. If none has type 0, index ends at the list size, get
			// throws, and the catch returns the map without TABLES or COLUMNS.
			if(sortColumnName.equals("")) {
				int index;
				
				for(index=0; index< totalColumnList.size(); index++) {
					HashMap attributeProperties = (HashMap) totalColumnList.get(index);
					Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
					if(relationalType.equals(0)) {
						break;
					}
				}
				HashMap attributeProperties = (HashMap) totalColumnList.get(index);
				sortColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
			}
			
			// Mandatory attributes come from the first object id in the request. They are added
			// after the sort column is chosen, so they never become the sort column.
			ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(reqParams.getObjectIdList().getInt(0));
			for(int i=0; i< queryMandatoryAttribList.size(); i++){
				HashMap attributeProperties = (HashMap) queryMandatoryAttribList.get(i);
				String table = (String) attributeProperties.get("TABLE_NAME");
				Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
				Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
				if(checkList.contains(attributeId) == false){
					checkList.add(attributeId);
					if(!relationalType.equals(1)) {
						columnsList.add(Column.getColumn(table, (String)(attributeProperties.get("ATTRIB_COLUMN_NAME"))));
						if (!tableNames.contains(table)) {
							tableNames.add(table);
						}
					}
				}
			}
			
	
			// A given baseTable is moved to the front, and is added even if no column uses it;
			// otherwise the first table seen is the base.
			if(baseTable != null) {
				tableNames.remove(baseTable);
				tableNames.add(0, baseTable);
			}
			String baseTableName = tableNames.get(0);
			String joinKey = tableJoinKey;
			if(reqParams.getReportId() == 40 || reqParams.getReportId() == 54) {   // sub table join key is different from result table join key 
				joinKey = "UNIQUE_ID";
			}
			for(int index =1; index < tableNames.size(); index++) {
				String table = tableNames.get(index);
				// A table without a special-case entry joins the base table on joinKey with join
				// type 2. A special-case entry supplies its own base-side and child-side keys and
				// its own join type.
				if(splCaseJoinDetails.get(table) == null){
					joinTablesList.add( new Join(baseTableName, table, new String[]{joinKey},new String[]{joinKey},2));
				}else{
					Properties details = (Properties) splCaseJoinDetails.get(table);
					joinTablesList.add( new Join(baseTableName, table, new String[]{details.getProperty("baseTableJoinKey")},new String[]{details.getProperty("childTableJoinKey")},((Integer)details.get("joinType")).intValue()));
				}
			}	
	
			if(joinTablesList.isEmpty()) {
				templatesMap.put("TABLES", baseTableName);
			}
			else {
				templatesMap.put("TABLES", joinTablesList);
			}
			Range range = new Range(reqParams.getFromIndex(), reqParams.getRange());
			
			// ORDER_BY uses the bare column name of the sort attribute with the requested
			// direction.
			String orderByString = relationalAPI.getOrderBySQLString(new String[] {sortColumnName}, new boolean[] {reqParams.isSortOrder()});

			Criteria andCriteria = getCriteria(totalColumnList,reqParams,resultTableName);
			
			Criteria resultTableInnerQueryCriteria = getOutputFilterCriteria(resultTableName,reqParams);
			
			if(!isForExprt) {
				templatesMap.put("RANGE", range);
			}
			templatesMap.put("COLUMNS", columnsList);
			templatesMap.put("BASE_TABLE", baseTableName);
			templatesMap.put("TABLE_KEY", tableJoinKey);
			if(reqParams.getFilterFlagId() != 0)
			{
				 // for filter based column addition
				templatesMap.put("FILTER_CRITERIA_VALUE", reqParams.getFilterFlagId());
			}
			
			templatesMap.put("RESULT_TABLE", resultTableName);
			templatesMap.put("generation_id", reqParams.getGenerationId());
			if(resultTableInnerQueryCriteria !=null)
			{
				templatesMap.put("AND_CRITERIA_INNER",resultTableInnerQueryCriteria);
			}
			// For delegated O365 domains and object ids above 5, rows are limited by
			// USER_PRINCIPAL_NAME (EMAIL_ADDRESS on GAppsUserGeneralDetails) against "@domain"
			// with comparator 11. These are ORed over the domains and ANDed with the search
			// criterion. Example: domains [a.com, b.com] give UPN vs "@a.com" or UPN vs "@b.com".
			if(delegatedO365Domains!=null && delegatedO365Domains.size()>0 && reqParams.getObjectIdList().getInt(0) > 5){
				Criteria domainCrit = null;
				String domainCritColumn = "USER_PRINCIPAL_NAME";
				if(baseTableName.equalsIgnoreCase("GAppsUserGeneralDetails")){
					domainCritColumn = "EMAIL_ADDRESS";
				}
				for (String iamAppDomain : (ArrayList<String>)delegatedO365Domains) {
					Criteria crit = new Criteria(Column.getColumn(baseTableName, domainCritColumn), "@"+iamAppDomain, 11);
					if(domainCrit == null){
						domainCrit = crit;
					}else{
						domainCrit = domainCrit.or(crit);
					}
				}
				if(domainCrit != null){
					if(andCriteria == null){
						andCriteria = domainCrit;
					}else{
						andCriteria = andCriteria.and(domainCrit);
					}
				}
			}
			if (andCriteria!=null) {
				templatesMap.put("AND_CRITERIA", andCriteria);
			}
			templatesMap.put("ORDER_BY", orderByString);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return templatesMap;

	}
	
	/**
	 * Adds INTERSECT_QUERY to a template map by rendering one inner query per output filter. The
	 * template is "Summary_Intersect_Inner_Query" when the map already has FILTER_CRITERIA_VALUE,
	 * and "Intersect_Inner_Query" otherwise. The same map is changed in place and returned.
	 */
	public static HashMap alterIntersectQueryTemplate(HashMap templatesMap, RVReqParams rvReqParams,String resultTableName)
	 {
		 try
		 {
			 String queryKey = "Intersect_Inner_Query";
			 ArrayList<Criteria> criterias = getOutputFilterCriteriaList(resultTableName, rvReqParams);
			 if(templatesMap.get("FILTER_CRITERIA_VALUE") != null)
			 {
				 queryKey = "Summary_Intersect_Inner_Query";
			 }
			 
			 constructIntersectQuery(templatesMap,criterias,queryKey);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return templatesMap;
	 }
	
	/**
	 * JSON-request variant of the method above; it takes the filters from the request's
	 * "outputFilter" array.
	 */
	public static HashMap alterIntersectQueryTemplate(HashMap templatesMap, JSONObject rvReqParams,String resultTableName)
	 {
		 try
		 {
			 String queryKey = "Intersect_Inner_Query";
			 ArrayList<Criteria> criterias = getOutputFilterCriteriaList(resultTableName, rvReqParams);
			 if(templatesMap.get("FILTER_CRITERIA_VALUE") != null)
			 {
				 queryKey = "Summary_Intersect_Inner_Query";
			 }
			 
			 constructIntersectQuery(templatesMap,criterias,queryKey);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return templatesMap;
	 }
	/**
	 * Renders queryKey once per criterion, each time with that criterion as AND_CRITERIA_INNER,
	 * and joins the results with " intersect ". Example: criteria for inputs 12 and 15 give "Q12
	 * intersect Q15"; an empty list stores an empty string. The map is changed in place:
	 * INTERSECT_QUERY holds the joined string, and AND_CRITERIA_INNER is left at the last
	 * criterion.
	 */
	public static String constructIntersectQuery(HashMap templatesMap,ArrayList<Criteria> criterias,String queryKey)
	 {
		 String intersectQuery = "";
		 try{
			 Iterator itr = criterias.iterator();
			 while(itr.hasNext()){
				 Criteria criteria = (Criteria)itr.next();
				 templatesMap.put("AND_CRITERIA_INNER",criteria);
				 intersectQuery = intersectQuery+ SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey,
	        			 templatesMap);
				 if(itr.hasNext()){
					 intersectQuery = intersectQuery+" intersect ";
				 }
			 }
			 templatesMap.put("INTERSECT_QUERY",intersectQuery);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return intersectQuery;
	 }	
	
	/**
	 * Builds the search criterion for a single-object report from the totalColumnList attribute
	 * maps. For every non-relational attribute with search text, it adds wildcards, builds a
	 * criterion with the requested comparator code and combines it by the AND/OR match mode.
	 * Returns null when there is no search JSON or no column has search text. Search keys are
	 * looked up only by ATTRIB_COLUMN_NAME.
	 */
	public static Criteria getCriteria(ArrayList totalColumnList, RVReqParams rvReqParams, String resultTableName) {
			Criteria andCriteria = null;
			JSONObject searchTextJson = rvReqParams.getSearchStringJson();
			JSONObject searchCriteriaType = rvReqParams.getSearchCriteriaTypeJson();
			// For report 40, the search JSON comes from the tab named by getCriteriaTabId. This
			// step is outside the try, so a missing tab entry throws to the caller.
			if(rvReqParams.getReportId() == 40 && rvReqParams.getTabParams() != null) {
				JSONObject tabParam = rvReqParams.getTabParams().getJSONObject(rvReqParams.getCriteriaTabId());
				searchTextJson = new JSONObject(tabParam.getString("searchText"));
				searchCriteriaType = new JSONObject(tabParam.getString("searchCriteriaType"));
			}
			String matchingCriteria = rvReqParams.getMatchCriteria();
                	if (searchTextJson != null) {
				try {
					for (int i = 0; i < totalColumnList.size(); i++) {
						HashMap attributeProperties = (HashMap) totalColumnList.get(i);
						String table = (String) attributeProperties.get("TABLE_NAME");
						Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
						String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
						if (!relationalType.equals(1)) {
							try {
								// An absent key throws JSONException, which is caught below, so
								// columns without search text are skipped.
								String searchText = searchTextJson.getString(attribColumnName);
								Integer criteriaFlag = searchCriteriaType.getInt(attribColumnName);

								if (searchText != null && !searchText.equalsIgnoreCase("")) {
									int len = searchText.length();
									if(searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
										searchText = "*" + searchText + "*";
									}else if(searchText.charAt(len - 1) == '*') {
										searchText = searchText + "*";
									}else if(searchText.charAt(0) == '*') {
										searchText = "*" + searchText;
									}else {
										searchText = "*" + searchText + "*";
									}
									// A USAGE_LOCATION search is redirected to column co of
									// ADSMCountriesList after the wildcards are added, so the
									// query needs that table joined.
									if (attribColumnName.equalsIgnoreCase("USAGE_LOCATION")){
										table = "ADSMCountriesList";
										attribColumnName = "co";
									}
									Criteria crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, criteriaFlag.intValue());
									Table tableName = Table.getTable(table);
									ArrayList tableList = new ArrayList();
									tableList.add(tableName);
									QueryUtil.setTypeForCriteria(crit, tableList);

									// The criteria are combined by the match mode exactly as in
									// getCriteriForUnionQuery; an unknown mode adds nothing.
									if (matchingCriteria.equalsIgnoreCase("AND")) {
										if (andCriteria == null)
											andCriteria = crit;
										else
											andCriteria = andCriteria.and(crit);
									} else if (matchingCriteria.equalsIgnoreCase("OR")) {
										if (andCriteria == null)
											andCriteria = crit;
										else
											andCriteria = andCriteria.or(crit);
									}
								}
							} catch (JSONException e) {

							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		return andCriteria;
	}

	/**
	 * Delegates with setRange true, so the returned map always carries RANGE, even for exports.
	 */
	public static HashMap getO365UnionQueryTemplate(ArrayList allColumnList, ArrayList distinctColumnAliasList, RVReqParams reqParams, String queryKey, String resultTableName, String tableJoinKey, Properties splCaseJoinDetails, String baseTableName, boolean isForExport, ArrayList<String> adTableNames, String splCaseJoinTableName, ArrayList<String> delegatedLinkedDomainNames)
	{
		return getO365UnionQueryTemplate(allColumnList, distinctColumnAliasList, reqParams, queryKey, resultTableName, tableJoinKey, splCaseJoinDetails, baseTableName, isForExport, adTableNames, splCaseJoinTableName, delegatedLinkedDomainNames, true);
	}
	/**
	 * Builds the list query for O365 reports that link cloud objects to AD objects, rendering up
	 * to two inner AUTOMATION_PREVIEW_QUERY passes. In pass 0 the base table joins the
	 * special-case table under domain, OU and not-deleted conditions. Pass 1 uses a join criterion
	 * that also tests the base join key for null and carries no domain condition. Both passes get
	 * the same search, report-filter, license, OU, domain, account and report criteria. They are
	 * combined with union all under ORDER_BY and RANGE.
	 */
	public static HashMap getO365UnionQueryTemplate(ArrayList allColumnList, ArrayList distinctColumnAliasList, RVReqParams reqParams, String queryKey, String resultTableName, String tableJoinKey, Properties splCaseJoinDetails, String baseTableName, boolean isForExport, ArrayList<String> adTableNames, String splCaseJoinTableName, ArrayList<String> delegatedLinkedDomainNames, boolean setRange)
	{
		HashMap templatesQueryMap =null;
		ArrayList<String> tableNamesList = null;
		Integer sortAttributeId = reqParams.getSortAttribId();
		ArrayList queryList = new ArrayList();
		String usageLocTable = "ADSMCountriesList";
		// OU names have their single quotes doubled before any OU criterion is built, and the
		// request object itself is updated with the escaped list.
		ArrayList escapedOUList = escapeSingleQuotes(reqParams.getAuthOUList());
		if (escapedOUList != null) {
			reqParams.setAuthOUList(escapedOUList);
		}
		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();

			String sortColumnName = getSortColumnName(sortAttributeId);
			String orderByString = "";
							
			// The sort fallback works as in getUnionQuery: an unknown sort column becomes the
			// first alias.
			if(!distinctColumnAliasList.contains(sortColumnName))
				sortColumnName =  (String)distinctColumnAliasList.get(0);
			orderByString = relationalAPI.getOrderBySQLString(new String[] {sortColumnName}, new boolean[] {reqParams.isSortOrder()});
			
			Integer objectId = reqParams.getObjectIdList().getInt(0);
			boolean applyOURestriction = reqParams.getApplyOURestriction();
			ArrayList delegatedO365Domains = reqParams.getDelegatedO365Domains();
			ADMPAuthObject authObject = reqParams.getAdmpAuthObject();

			String adTableName = "";
			String baseTableJoinColumn = null;
			boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			Join splJoin = null;
			Join extraJoin = null;

			// Object id 6 links to ADSMUserGeneralDetails and every other id to
			// ADSMGroupGeneralDetails; the chosen table is also added to the caller's adTableNames
			// list.
			if (objectId == 6) {
				adTableName = "ADSMUserGeneralDetails";
			}else{
				adTableName = "ADSMGroupGeneralDetails";
			}
			if (!adTableNames.contains(adTableName)) {
				adTableNames.add(adTableName);
			}

			// baseTableJoinColumn is the base-side key of the special-case join; when set, it
			// drives the null tests added to CRITERIA in each pass.
			Properties joinDetails = (Properties) splCaseJoinDetails.get(splCaseJoinTableName);
			if (joinDetails != null) {
				baseTableJoinColumn = (String) joinDetails.get("baseTableJoinKey");
			}

			// When the special-case table is not the AD table itself, an extra join from it to the
			// AD table on OBJECT_GUID is needed, and the domain conditions move onto that extra
			// join.
			if (splCaseJoinTableName != null && !splCaseJoinTableName.equalsIgnoreCase(adTableName)) {
				isExtraJoinNeeded = true;
			}

			// The criteria and column builders look attributes up by object id, so the single
			// object's columns are wrapped in a one-entry map.
			Hashtable objectIdVsColumnListMap = new Hashtable();
			objectIdVsColumnListMap.put(objectId, allColumnList);

			Criteria isDeletedCrit = new Criteria(Column.getColumn(adTableName, "IS_DELETED"), Integer.valueOf(1), 0);
			Criteria splJoinCrit = null;
			String adDomain = null;
			boolean excludeChildOU = false;
			JSONArray selectedOUsJsonArray = null;
			JSONArray unSelectedOUsJsonArray = null;
			boolean useOUFilter = false;
			// customParams is a JSON string. When adDomain is set, it also carries excludeChildOU
			// and selectedOUs, and unSelectedOUs unless child OUs are excluded.
			if(reqParams.getCustomParams() != null && !reqParams.getCustomParams().equals(""))
			{
				JSONObject domainOUdetJson = new JSONObject(reqParams.getCustomParams());
				if(domainOUdetJson.has("adDomain"))
				{
					adDomain = domainOUdetJson.getString("adDomain");
					excludeChildOU = Boolean.parseBoolean(domainOUdetJson.get("excludeChildOU").toString());
					selectedOUsJsonArray = domainOUdetJson.getJSONArray("selectedOUs");
					if(!excludeChildOU && domainOUdetJson.has("unSelectedOUs")){ //Exclude Entire Branch support
						unSelectedOUsJsonArray = domainOUdetJson.getJSONArray("unSelectedOUs");
					}
					// The OU filter is used only when OU restriction applies and either child OUs
					// are excluded or at least one OU is selected. With it on, joinType stays 2
					// instead of the configured join type.
					if(!excludeChildOU && (selectedOUsJsonArray == null || (selectedOUsJsonArray != null && selectedOUsJsonArray.length() == 0))){
						// do nothing
					}else if(applyOURestriction) {
						useOUFilter = true;
					}
				}
			}
			 
			// With an AD domain, AD rows are limited to that domain plus the authenticated OU
			// criterion. The OU_BASED_DELEGATION parameter chooses between the OU-map form and the
			// OU-list form.
			if (adDomain != null) {
				splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), adDomain, 0);
				Criteria ouCrit = null;
				if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
					ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray, reqParams.getAuthOUMap(), adTableName,excludeChildOU);
				}else{
					ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray, reqParams.getAuthOUList(), excludeChildOU);
				}
				if (ouCrit != null) {
					splJoinCrit = splJoinCrit.and(ouCrit);
				}
			}else{
				// Without an AD domain, AD rows are limited to any of the delegated linked
				// domains, ORed together.
				for(String delegatedLinkedDomainName : delegatedLinkedDomainNames)
				{
					if(splJoinCrit == null) {
						splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), delegatedLinkedDomainName, 0);
					}
					else{
						splJoinCrit = splJoinCrit.or(new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), delegatedLinkedDomainName, 0));
					}
				}
			}
			
			// With no domain condition at all, splJoinCrit is given a DOMAIN_NAME criterion built
			// from an empty string so later and() calls have an operand. startIndex 1 then skips
			// pass 0.
			int startIndex = 0;
			if(splJoinCrit == null) {
				splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), "", 0);
				startIndex = 1;
			}
			boolean isADJoinRequired = false;  
			 // The report filter's single-valued excludeADUser input decides whether the AD table
			 // is always brought in; if several inputs match, the last one wins.
			 ReportFilterConfig rfConfig = reqParams.getRFConfig();
			 if(rfConfig != null)
			 {
				 for (AdmpInput admpInput : rfConfig.getInputList()) 
					{
						if ((!admpInput.getIsMultiple() && admpInput.getName().equalsIgnoreCase("excludeADUser")))
						{
							isADJoinRequired =  Boolean.valueOf(admpInput.getValue());
						}
					}
			 }
			
			// Passes run from startIndex to 1, and each gets a fresh table list, template map and
			// report-filter criterion.
			for (int i = startIndex; i < 2; i++) {
				tableNamesList = new ArrayList<>();
				
				Criteria rfCriteria = null;
				templatesQueryMap = new HashMap();

				// The search criterion is built first, then the columns; both fill tableNamesList
				// for this pass.
				Criteria andCriteria = getCriteriForUnionQuery(distinctColumnAliasList, objectId, objectIdVsColumnListMap, reqParams,tableNamesList,resultTableName);

				templatesQueryMap.put("columns", getColumnObjectForUnionQuery(distinctColumnAliasList, objectId, tableNamesList, objectIdVsColumnListMap,reqParams.getRb()));
				
				// Preview requests also apply the report filter's column criteria, and the tables
				// those criteria need are added to the join list.
				if(reqParams.getIsPreview())
				 {
					 ReportFilterConfig reportFilterConfig = reqParams.getRFConfig();
						 if(reportFilterConfig != null) {
								DataObject obj = ReportHandler.getReportDetails(reqParams.getReportId());
								Row r = obj.getFirstRow("ADSMReports");
								ArrayList reportFilterTableNames = new ArrayList();
								rfCriteria = reportFilterConfig.getColumnFilterCriteria(reportFilterTableNames, adDomain, reqParams.getLoginId(), Integer.valueOf(reqParams.getReportId()), r, Long.valueOf(reqParams.getGenerationId()), reqParams.getRb());
								
								if(!tableNamesList.containsAll(reportFilterTableNames)) {
									tableNamesList.addAll(reportFilterTableNames);
								}
							}
				 }
				ArrayList<Join> joinsList = new ArrayList<Join>();

				// details is read unchecked; a missing entry makes the getters below throw, and
				// the catch returns the map as it stands at that point.
				Properties details = (Properties) splCaseJoinDetails.get(splCaseJoinTableName);
				Integer joinType = 2;
				if(!useOUFilter){
					joinType = (Integer) details.get("joinType");
				}
				// Pass 0 matches the base key to the child key. Without an extra join, the
				// not-deleted and domain conditions are part of this join.
				if(i==0){
					Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")),Column.getColumn(splCaseJoinTableName, details.getProperty("childTableJoinKey")), 0);
					if (isExtraJoinNeeded) {
						 splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit,((Integer) details.get("joinType")).intValue());
					}else{
						 splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit.and(isDeletedCrit).and(splJoinCrit),joinType.intValue());
					}
				}else{
					// Pass 1 starts the join criterion with a null test on the base key, ANDs the
					// key equality to it, and carries no domain condition.
					Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")), null, 0);
					joinCrit = joinCrit.and(new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")),Column.getColumn(splCaseJoinTableName, details.getProperty("childTableJoinKey")), 0));
					if (isExtraJoinNeeded) {
						splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit, ((Integer) details.get("joinType")).intValue());
					}else{
						splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit, joinType.intValue());
					}
				}

				// The extra join links the special-case table to the AD table on OBJECT_GUID and
				// carries the not-deleted and domain conditions.
				if (isExtraJoinNeeded){
					Criteria joinCrit = new Criteria(Column.getColumn(splCaseJoinTableName, "OBJECT_GUID"), Column.getColumn(adTableName, "OBJECT_GUID"),0);
					extraJoin = new Join(splCaseJoinTableName, adTableName, joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType.intValue());
				}

				// The base table is forced to index 0, so the join loop below starts at index 1
				// and never joins the base table to itself.
				tableNamesList.remove(baseTableName);
				tableNamesList.add(0, baseTableName);
				ArrayList<Join> adTableJoins = new ArrayList<Join>();
				int reportId = reqParams.getReportId();
				  
				// In the loop below, the added AD table only sets isSplJoinNeeded. That pulls in
				// the special-case join (and the extra join), which carry the domain conditions.
				if(isADJoinRequired){
			         if(!tableNamesList.contains(adTableName))
					  {
					   tableNamesList.add(adTableName);
					  }
				  }
				for (int tableNameIndex = 1; tableNameIndex < tableNamesList.size(); tableNameIndex++) {
					String table = tableNamesList.get(tableNameIndex);
					
					// The country table joins on the base table's USAGE_LOCATION against its
					// column C, with join type 1.
					if (usageLocTable.equalsIgnoreCase(table)) {
						Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, "USAGE_LOCATION"),Column.getColumn(table, "C"), 0);
						joinsList.add( new Join(baseTableName, table, joinCrit,1));
					}else{
						if (!adTableNames.contains(table)) {
							 // The AD table, the special-case table and the base table are handled
							 // by other joins, so they are skipped here.
							 if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splCaseJoinTableName) || table.equalsIgnoreCase(baseTableName)){
								 continue;
							 }
							 else {
									
									// For report 53, O365MailboxSize joins from O365Mailboxes, and
									// every other table is inserted at the front, joined on
									// EXT_OBJECT_ID. This places the O365Mailboxes join ahead of
									// the O365MailboxSize join that refers to it.
									if(reportId == 53) {
										if(table.equals("O365MailboxSize")) {
											Criteria joinCrit = new Criteria(Column.getColumn("O365Mailboxes", tableJoinKey),Column.getColumn(table, tableJoinKey), 0);
											joinsList.add( new Join("O365Mailboxes", table, joinCrit,2));

										}else {
											Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey),Column.getColumn(table, "EXT_OBJECT_ID"), 0);
											joinsList.add(0, new Join(baseTableName, table, joinCrit,2));
										}
									}
									else {
										// Other reports join O365Mailboxes by its EXT_OBJECT_ID
										// and the remaining tables by tableJoinKey, all with join
										// type 2.
										if(table.equalsIgnoreCase("O365Mailboxes")) { 
											Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey),Column.getColumn(table, "EXT_OBJECT_ID"), 0);
											joinsList.add( new Join(baseTableName, table, joinCrit,2));

										}else {

											Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey),Column.getColumn(table, tableJoinKey), 0);
											joinsList.add( new Join(baseTableName, table, joinCrit,2));
										}
									}
							 }
						}else{
							// Any AD-side table means the special-case join is needed. AD tables
							// other than the AD table and the special-case table join the AD table
							// on UNIQUE_ID with the not-deleted and domain conditions, using join
							// type 1.
							isSplJoinNeeded = true;
							if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splCaseJoinTableName)){
								 continue;
							 }
							Criteria joinCrit = new Criteria(Column.getColumn(adTableName, "UNIQUE_ID"),Column.getColumn(table, "UNIQUE_ID"), 0);
							joinCrit = joinCrit.and(isDeletedCrit).and(splJoinCrit);
							adTableJoins.add( new Join(adTableName, table, joinCrit ,1));
						}
					}
				}
				// This must run before the two static license fields are read below, because it
				// resets and refills them from this request.
				getO365LicenseFilterJoinAndCriteria(reqParams);
				if(o365LicenseFilterJoin!=null)
					joinsList.add(o365LicenseFilterJoin);

				// Join order is: the other tables, the license join, then the AD tables. The
				// special-case join and the extra join are then put at positions 0 and 1, so the
				// AD table enters the query before the AD joins that reference it.
				joinsList.addAll(adTableJoins);
				if(isSplJoinNeeded || useOUFilter){  // to ignore unnecessary join
					joinsList.add(0, splJoin);
					if(isExtraJoinNeeded){
						joinsList.add(1, extraJoin);
					}
				}
					
				if(joinsList.isEmpty()) {
					templatesQueryMap.put("tables", baseTableName);
				}
				else {
					templatesQueryMap.put("tables", joinsList);
				}
				
				// Output filters go in as AND_CRITERIA_INNER, as one combined INPUT_ID criterion.
				Criteria resultTableInnerQueryCriteria = getOutputFilterCriteria(resultTableName,reqParams);
				templatesQueryMap.put("BASE_TABLE", baseTableName);
				templatesQueryMap.put("TABLE_KEY", tableJoinKey);
				if(resultTableInnerQueryCriteria !=null)
				{
					templatesQueryMap.put("AND_CRITERIA_INNER",resultTableInnerQueryCriteria);
				}
				// With a special-case key, pass 0 starts CRITERIA with comparator 1 against null
				// on the base join column. Pass 1 uses comparator 0 against null, but only when
				// pass 0 also ran.
				Criteria cr = null;
				if(baseTableJoinColumn != null){
					  if(i == 0){
						  cr = new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn), null, 1);
					  }else if(startIndex == 0){
						  cr = new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn), null, 0);
					  }
				}
				// Search, report-filter and license criteria are ANDed in that order, each only
				// when present.
				if(andCriteria != null){
					cr = cr != null ? cr.and(andCriteria) : andCriteria;
				}
				if(rfCriteria != null) {
					cr = cr != null ? cr.and(rfCriteria) : rfCriteria;
				}
				if(o365LicenseFilterCriteria!=null) {
					if(cr==null) {
						cr = o365LicenseFilterCriteria;
					}
					else {
						cr = cr.and(o365LicenseFilterCriteria);
					}
				}
				// OU based search restriction on Office 365 reports
				if(applyOURestriction)
				{
					// The OU restriction is ANDed on the AD table, taken from the OU map or the OU
					// list as OU_BASED_DELEGATION says.
					Criteria ouCrit = null;
					if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, reqParams.getAuthOUMap(), adTableName);
					}else{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, reqParams.getAuthOUList(), false, adTableName); 
					}
					if(ouCrit != null){
						cr = cr != null ? cr.and(ouCrit) : ouCrit;
					}
				}
				Criteria o365DomainCrit = null;
				String o365DomainCritColumn = "USER_PRINCIPAL_NAME";
				// Delegated O365 domains restrict USER_PRINCIPAL_NAME by "@domain" on every base
				// table except O365Groups, which gets its own domain criterion further down.
				if(!baseTableName.equalsIgnoreCase("O365Groups") && delegatedO365Domains!=null && delegatedO365Domains.size()>0){
					for (String waadDomain : (ArrayList<String>)delegatedO365Domains) {
					Criteria crit = new Criteria(Column.getColumn(baseTableName, o365DomainCritColumn), "@"+waadDomain, 11);
					if(o365DomainCrit == null){
						o365DomainCrit = crit;
					}else{
						o365DomainCrit = o365DomainCrit.or(crit);
					}
					}
					if(o365DomainCrit != null){
						cr = cr != null ? cr.and(o365DomainCrit) : o365DomainCrit;
					}
				}
				// O365Users rows are limited to the O365 account of adDomain. When the report has
				// a linked O365 report, they are also limited by that report's generation
				// criterion.
				if(baseTableName.equals("O365Users")){
			 		Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(adDomain);
			 		Long o365AccountId = (Long) o365AccProps.get("O365_ACCOUNT_ID");
			  		cr = cr.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), o365AccountId, 0));
			 		String reportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
			 		if(reportName != null){
			 			Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(reportName);
			 			Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, ompReportId);
			 			if(reportGenIdCriteria != null){
			 				cr = cr.and(reportGenIdCriteria);
			 			}
			 		}
			 	}
			 	else if(baseTableName.equals("O365Groups")){
			 		Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(adDomain);
			 		Long o365AccountId = (Long) o365AccProps.get("O365_ACCOUNT_ID");
			 		Long waadDomainId = (Long) o365AccProps.get("WAAD_DOMAIN_ID");
			 		if(delegatedO365Domains == null || delegatedO365Domains.isEmpty()){
			 			delegatedO365Domains = authObject.getDelegatedIamAppDomains((String)o365AccProps.get("O365_TENANT"),new int[]{3});
			 		}
			 		cr = cr.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), o365AccountId, 0));
			 		Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId,"group","O365Groups");
		 			if(authO365DomainCrit != null){
			 			cr = cr.and(authO365DomainCrit);
		 			}
			 	}
				// Every pass excludes base rows through IS_DELETED, using comparator 1 with true.
				cr = cr.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), true, 1));
				// Report 44 and report 45 differ only in the IS_LICENSED value, which is (reportId
				// == 44): true for 44 and false for 45.
				if ((reportId == 44) || (reportId == 45)){
					cr = cr.and(new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"), (reportId == 44), 0));
				}
				else if (reportId == 53)
				{
					// Reports 53 and 78 add the inactivity criterion built from the report filter
					// inputs; null adds nothing.
					Criteria inactiveUserCriteria = waadInactiveUserReportCriteria(reqParams, Long.valueOf(reportId));
					if(inactiveUserCriteria != null)
					{
						cr = cr.and(inactiveUserCriteria);
					}
				}
				else if(reportId == 78){
					Criteria inactiveUserCriteria = waadInactiveUserReportCriteria(reqParams, Long.valueOf(reportId));
					if(inactiveUserCriteria != null)
					{
						cr = cr.and(inactiveUserCriteria);
					}
				}
				
				templatesQueryMap.put("CRITERIA", cr);			
				// Each pass is rendered to SQL right away and kept in queryList.
				String unionQuery = SelectQueryStringUtil.replaceAllTemplatesForKey("AUTOMATION_PREVIEW_QUERY",templatesQueryMap);
				 // Reports 49 and 50 filter group_type by appending SQL text to the rendered query
				 // rather than through cr.
				 if(reportId == 49) {
				 	unionQuery += "AND  O365Groups.group_type = 'Security'";
				 } else if(reportId == 50) {
				 	unionQuery += "AND  O365Groups.group_type = 'DistributionList'";
				 }
				queryList.add(unionQuery);
			}

			templatesQueryMap = new HashMap();

			templatesQueryMap.put("columns", StrUtil.getString(distinctColumnAliasList));

			// The passes are joined as "(P0) union all (P1)", or as just "(P1)" when only pass 1
			// ran.
			StringBuilder unionQueryBuilder = new StringBuilder();
			for(int index =0; index < queryList.size(); index++)
			{
				 if(index == 0)
				 {
					 unionQueryBuilder.append("("+queryList.get(index)+")");
				 }
				 else
				 {
					 unionQueryBuilder.append(" union all ("+queryList.get(index)+")");
				 }
			}
			templatesQueryMap.put("union_query",unionQueryBuilder.toString());

			templatesQueryMap.put("ORDER_BY", orderByString);
			
			// RANGE is set unless this is an export call that passes setRange false.
			if (!isForExport || setRange)
			{	
				templatesQueryMap.put("RANGE", new Range(reqParams.getFromIndex(), reqParams.getRange()));
			}

			// The rendered outer string is not kept; the caller gets the template map with
			// columns, union_query, ORDER_BY and RANGE.
			SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, templatesQueryMap);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return templatesQueryMap;
	}
	
	/**
	 * Builds an AD-side inactivity criterion for report 53 from the stored report data. It returns
	 * null unless the report is 53, not a preview, the include checkbox is selected and at least
	 * one linked domain is chosen. The criterion compares LAST_LOGON_TIME and LAST_LOGON_TIMESTAMP
	 * each against 0, null or the cutoff (comparator 7) within the selected domains. It then ORs
	 * in rows whose DOMAIN_NAME is null or matches comparator 9 against those domains.
	 */
	public static Criteria getWaadInactiveUsersReportCrit(RVReqParams reqParams) 
	{
		Criteria criteria = null;
		try
		{
			int reportId = reqParams.getReportId();
			if(reportId != 53) {
				return null;
			}
			else if(reqParams.getIsPreview()) {
				return null;
			}
			ArrayList components = new ArrayList();
			components.add("FOLDER_LEVEL_COMPONENT");
			components.add("CHECK_BOX_COMPONENT");
			components.add("O365_DELEGATED_LINKED_DOMAINS");
			DataObject dataObj = CVCDataUtil.getCVCDataDO(Long.valueOf(reqParams.getCvcDataId()), components);
			Row r = dataObj.getRow("CVCCheckBoxData");
			// The checkbox row must exist, and its IS_SELECTED value is unboxed directly.
			boolean isIncludeADIAUsers = (Boolean)r.get("IS_SELECTED");
			Iterator it = dataObj.getRows("CVCFolderLevelData");
			JSONArray selectedDomains = CVCDataUtil.getO365DelegatedLinkedDomainsData(dataObj);
			if(!isIncludeADIAUsers || selectedDomains.length() == 0) {
				return null;
			}
			// The first folder-level row carries the day count in FOLDER_LEVEL.
			Row r1 = (Row)it.next();
			long inactiveDays = (Long) r1.get("FOLDER_LEVEL");
			
			// The cutoff is the day count times 86,400,000 ms, in long arithmetic; 30 days give
			// 2,592,000,000 ms. This is subtracted from now and converted by
			// DateTimeUtil.getFileTime to the form of the AD logon columns.
			long l = (inactiveDays * 24 * 60 *60* 1000);
			long startDate = DateTimeUtil.getFileTime(System.currentTimeMillis()- l);
			criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"), 0, 0);
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"), null, 0));
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"), startDate, 7));
			
			Criteria criteria1 = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIMESTAMP"), 0, 0);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIMESTAMP"), null, 0));
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIMESTAMP"), startDate, 7));
			criteria = criteria.and(criteria1);
			
			// The logon tests apply only together with the selected-domain condition.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), StrUtil.getStringArray(selectedDomains), 8));
			
			Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), null, 0);
			crit = crit.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), StrUtil.getStringArray(selectedDomains), 9));
			
			criteria = criteria.or(crit);
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Count counterpart of getO365UnionQueryTemplate. It builds the same two passes, but each
	 * renders "All_Union_Count_Query" with a count of distinct base join keys, and the pass counts
	 * are added with " + " rather than united. Search and output-filter criteria are combined once
	 * for both passes. Reports 49 and 50 filter GROUP_TYPE through criteria. The result map holds
	 * only count_union_query, or is null after an exception.
	 */
	public static HashMap getO365UnionCountQuery (ArrayList totalColumnList, String resultTableName, String baseTableName,String tableJoinKey , RVReqParams reqParams, ArrayList distinctColumnAliasList, Properties splCaseJoinDetails, ArrayList<String> adTableNames,ArrayList<String> delegatedLinkedDomainNames)
	{
		HashMap finalCountQueryTemplate =null;
		HashMap countQueryTemplate= null;
		ArrayList<Join> joinTableList = null;
		ArrayList<String> queryList= new ArrayList<>();
		String usageLocTable = "ADSMCountriesList";
		ArrayList escapedOUList = escapeSingleQuotes(reqParams.getAuthOUList());
		ADMPAuthObject authObject = reqParams.getAdmpAuthObject();
		if (escapedOUList != null) {
			reqParams.setAuthOUList(escapedOUList);
		}
		try 
		{
			// Tables come from the non-relational columns; a USAGE_LOCATION column also brings in
			// ADSMCountriesList, and the base table is always present. Unlike the list query, this
			// one list is shared by both passes.
			ArrayList<String> tableNamesList = new ArrayList<>();
			for (int index = 0; index < totalColumnList.size(); index++)
			{
				HashMap columnMap = (HashMap) totalColumnList.get(index);
				
				Integer relationalType = (Integer)columnMap.get("RELATIONAL_TYPE");
				if ((!relationalType.equals(1))){
					String tableName=(String) columnMap.get("TABLE_NAME");
					if(!tableNamesList.contains(tableName))
					{    
                         tableNamesList.add(tableName);
					}
					String columnName= ((String) columnMap.get("ATTRIB_COLUMN_NAME"));
                    if(columnName.equalsIgnoreCase("USAGE_LOCATION") && !tableNamesList.contains(usageLocTable))
        		    {
          		         tableNamesList.add(usageLocTable);
        		    }  
				}
			}
		 if(!tableNamesList.contains(baseTableName))
			{    
	              tableNamesList.add(baseTableName);
			} 
		 
		 Criteria rfCriteria = null;
		 if(reqParams.getIsPreview())
		 {
			 ReportFilterConfig reportFilterConfig = reqParams.getRFConfig();
			 if(reportFilterConfig != null) {
					DataObject obj = ReportHandler.getReportDetails(reqParams.getReportId());
					Row r = obj.getFirstRow("ADSMReports");
					ArrayList reportFilterTableNames = new ArrayList();
					// Preview requests use an empty domain for the report-filter criteria here.
					rfCriteria = reportFilterConfig.getColumnFilterCriteria(reportFilterTableNames, "", reqParams.getLoginId(), Integer.valueOf(reqParams.getReportId()), r, Long.valueOf(reqParams.getGenerationId()), reqParams.getRb());
					
					if(!tableNamesList.containsAll(reportFilterTableNames)) {
						tableNamesList.addAll(reportFilterTableNames);
					}
			}
		}
                        boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			Join splJoin = null;
			Join extraJoin = null;
			Integer objectId = reqParams.getObjectIdList().getInt(0);
			boolean applyOURestriction = reqParams.getApplyOURestriction();
			String baseTableJoinColumn = null;
			ArrayList delegatedO365Domains = reqParams.getDelegatedO365Domains(); 
			
			String adTableName = "";
			 	if (objectId == 6) {
					adTableName = "ADSMUserGeneralDetails";
				}else{
					adTableName = "ADSMGroupGeneralDetails";
				}
				    if (!adTableNames.contains(adTableName)) {
					adTableNames.add(adTableName);
				   }
			
			   // The special-case table is the first key enumerated from splCaseJoinDetails; with
			   // no entries, nextElement throws and the method returns null.
			   Enumeration k = splCaseJoinDetails.keys();
			   String splCaseJoinTableName = (String)k.nextElement();
			   Properties joinDetails = (Properties) splCaseJoinDetails.get(splCaseJoinTableName);
			   
			   if(joinDetails != null){
					baseTableJoinColumn = (String) joinDetails.get("baseTableJoinKey");
				}
				
				if(splCaseJoinTableName != null && !splCaseJoinTableName.equalsIgnoreCase(adTableName)){
					isExtraJoinNeeded = true;
				}
				
				Criteria isDeletedCrit = new Criteria(Column.getColumn(adTableName, "IS_DELETED"), Integer.valueOf(1), 0);
				Criteria splJoinCrit = null;
				String adDomain = null;
				boolean excludeChildOU = false;
				JSONArray selectedOUsJsonArray = null;
				JSONArray unSelectedOUsJsonArray = null;
				Hashtable objectIdVsColumnListMap = new Hashtable();
				boolean useOUFilter = false;
				if(reqParams.getCustomParams() != null && !reqParams.getCustomParams().equals("")) {
					JSONObject domainOUdetJson = new JSONObject(reqParams.getCustomParams());
					if(domainOUdetJson.has("adDomain"))	{
						adDomain = domainOUdetJson.getString("adDomain") ;
						excludeChildOU = Boolean.parseBoolean(domainOUdetJson.get("excludeChildOU").toString());
						selectedOUsJsonArray = domainOUdetJson.getJSONArray("selectedOUs");
						if(!excludeChildOU && domainOUdetJson.has("unSelectedOUs")){ //Exclude Entire Branch support
							unSelectedOUsJsonArray = domainOUdetJson.getJSONArray("unSelectedOUs");
						}
						if(!excludeChildOU && (selectedOUsJsonArray == null || (selectedOUsJsonArray != null && selectedOUsJsonArray.length() == 0))){
						}else if(applyOURestriction) {
							useOUFilter = true;
						}
					}
				}
				 if(adDomain != null) {
					splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), adDomain, 0);
					ArrayList authOUList = reqParams.getAuthOUList();
					Criteria ouCrit = null;
					if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray,reqParams.getAuthOUMap(), adTableName, excludeChildOU);
					}else{
						ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray, unSelectedOUsJsonArray, authOUList,excludeChildOU);
					}
					if (ouCrit != null) {
						splJoinCrit = splJoinCrit.and(ouCrit);
					}
				}else{
					for(String delegatedLinkedDomainName : delegatedLinkedDomainNames)
					{
						if(splJoinCrit == null) {
							splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), delegatedLinkedDomainName, 0);
						}
						else{
							splJoinCrit = splJoinCrit.or(new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), delegatedLinkedDomainName, 0));
						}
					}
				  
				}
	 				int startIndex = 0;
	 				if(splJoinCrit == null) {
	 					splJoinCrit = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), "", 0);
	 					startIndex = 1;
	 				}

				// Search text and output filters are folded into one criterion that both passes
				// use.
				Criteria crit = getCriteria(totalColumnList,reqParams,resultTableName);
				
				Criteria resultTableCriteria = getOutputFilterCriteria(resultTableName,reqParams);
				if(resultTableCriteria !=null)
				{
					if (crit==null)                                                 
						crit = resultTableCriteria;	
					else
						crit = crit.and(resultTableCriteria);
					
				}
				boolean isADJoinRequired = false;  
				ReportFilterConfig rfConfig = reqParams.getRFConfig();
				 if(rfConfig != null)
				 {
					 for (AdmpInput admpInput : rfConfig.getInputList()) 
						{
							if ((!admpInput.getIsMultiple() && admpInput.getName().equalsIgnoreCase("excludeADUser")))
							{
								isADJoinRequired =  Boolean.valueOf(admpInput.getValue());
							}
						}
				 }
				 
				// excludeADUser adds the AD table, which in the loop only sets isSplJoinNeeded and
				// so brings in the special-case join.
				if(isADJoinRequired && !tableNamesList.contains(adTableName))
				{    
		              tableNamesList.add(adTableName);
				} 
				// Same two-pass scheme as the list query: pass 0 runs only when a domain condition
				// exists.
				for (int i = startIndex; i < 2; i++) 
				{
					countQueryTemplate = new HashMap();
					joinTableList = new ArrayList<Join>();
					// The count is over distinct base tableJoinKey values, rendered to a string
					// for the columns key.
					Column countColumn = Column.getColumn(baseTableName, tableJoinKey);
					countQueryTemplate.put("columns", countColumn.distinct().count().toString());
					Properties details = (Properties) splCaseJoinDetails.get(splCaseJoinTableName);
					Integer joinType = 2;
					if(!useOUFilter){
						joinType = (Integer) details.get("joinType");
					}
					if(i==0){
						Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")),Column.getColumn(splCaseJoinTableName, details.getProperty("childTableJoinKey")), 0);
						if (isExtraJoinNeeded) {
							 splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit,((Integer) details.get("joinType")).intValue());
						}else{
							 splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit.and(isDeletedCrit).and(splJoinCrit),joinType.intValue());
						}
					}else{
						Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")), null, 0);
						joinCrit = joinCrit.and(new Criteria(Column.getColumn(baseTableName, details.getProperty("baseTableJoinKey")),Column.getColumn(splCaseJoinTableName, details.getProperty("childTableJoinKey")), 0));
						if (isExtraJoinNeeded) {
							splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit, ((Integer) details.get("joinType")).intValue());
						}else{
							splJoin = new Join(baseTableName, splCaseJoinTableName, joinCrit, joinType.intValue());
						}
					}

					if (isExtraJoinNeeded){
						Criteria joinCrit = new Criteria(Column.getColumn(splCaseJoinTableName, "OBJECT_GUID"), Column.getColumn(adTableName, "OBJECT_GUID"),0);
						extraJoin = new Join(baseTableName, adTableName, joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType.intValue());
					}
					
					ArrayList<Join> adTableJoins = new ArrayList<Join>();
					int reportId = reqParams.getReportId();
					
					for(int j = 0; j < tableNamesList.size(); j++)
				    {
					  String tableName = tableNamesList.get(j);
					  // The base table is skipped rather than moved to the front. The country
					  // table joins on USAGE_LOCATION and c with join type 1.
					  if(!tableName.equals(baseTableName))
					  {
						   if(tableName.equalsIgnoreCase(usageLocTable))
				    	   {
						    Join join = new Join(Table.getTable(baseTableName), Table.getTable(tableName),new String[] {"USAGE_LOCATION"}, new String[]{"c"},1);
					        joinTableList.add(join);
				    	 }	else
				  	 	{
				    		if (!adTableNames.contains(tableName)) {
						    	 if(tableName.equalsIgnoreCase(adTableName) || tableName.equalsIgnoreCase(splCaseJoinTableName)){
				 	         	   		continue;
						    	 } else {
									
										// For report 53, only O365MailboxSize (from O365Mailboxes)
										// and O365Mailboxes (inserted at the front, on
										// EXT_OBJECT_ID) are joined; other non-AD tables get no
										// join in this count query.
										if(reportId == 53) {
											if(tableName.equals("O365MailboxSize")) {
												Criteria joinCrit = new Criteria(Column.getColumn("O365Mailboxes", tableJoinKey),Column.getColumn(tableName, tableJoinKey), 0);
												joinTableList.add(new Join("O365Mailboxes", tableName, joinCrit,2));

											}else if(tableName.equals("O365Mailboxes")) {
												Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey),Column.getColumn(tableName, "EXT_OBJECT_ID"), 0);
												joinTableList.add(0, new Join(baseTableName, tableName, joinCrit,2));
											}
										}
										else {
											if(tableName.equalsIgnoreCase("O365Mailboxes")) { 
												Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey),Column.getColumn(tableName, "EXT_OBJECT_ID"), 0);
												joinTableList.add(new Join(baseTableName, tableName, joinCrit,2));

											}else {
							    		Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, tableJoinKey), Column.getColumn(tableName, tableJoinKey), 0);
											joinTableList.add(new Join(baseTableName, tableName, joinCrit, 2));
										}
									}
								}	    	
						    	}
				    	 else{
							  isSplJoinNeeded = true;
					    	  if(tableName.equalsIgnoreCase(adTableName) || tableName.equalsIgnoreCase(splCaseJoinTableName)){
					        	  continue;
				              }
							  Criteria joinCrit = new Criteria(Column.getColumn(adTableName, "UNIQUE_ID"),Column.getColumn(tableName, "UNIQUE_ID"), 0);
							  joinCrit = joinCrit.and(isDeletedCrit).and(splJoinCrit);
					          adTableJoins.add( new Join(adTableName, tableName, joinCrit ,1)); 
					    	 }
				  	 }
					} 
				    } 
					// Here the special-case and extra joins are appended after the other joins,
					// followed by the license join and then the AD-table joins.
					if (isSplJoinNeeded || useOUFilter){
						joinTableList.add(splJoin);
						if(isExtraJoinNeeded){
							joinTableList.add(extraJoin);
						}
					}
					// This must run before the static license fields are read, as in the list
					// query.
					getO365LicenseFilterJoinAndCriteria(reqParams);					
					if(o365LicenseFilterJoin!=null) {
						joinTableList.add(o365LicenseFilterJoin);
					}
					
					joinTableList.addAll(adTableJoins);	
			    	 if(joinTableList.isEmpty())
			    	 {
					     countQueryTemplate.put("tables", baseTableName);
			    	 }
			    	 else
			    	 {
					     countQueryTemplate.put("tables", joinTableList);
			    	 }
			    	 if(reqParams.getFilterFlagId() != 0)
					 {
						 countQueryTemplate.put("FILTER_CRITERIA_VALUE", reqParams.getFilterFlagId());
					 }
			    	// CRITERIA is assembled in the same order as in the list query: the null test
			    	// on the special-case key, then search and filters, report filter, license,
			    	// OU, domains, account and report criteria.
			    	Criteria cr = null;
					if(baseTableJoinColumn != null){
						  if(i == 0){
							  cr = new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn), null, 1);
						  }else if(startIndex == 0){
							  cr = new Criteria(Column.getColumn(baseTableName, baseTableJoinColumn), null, 0);
						  }
					}
					if(crit != null){
						cr = cr != null ? cr.and(crit) : crit;
					}
					if(rfCriteria != null) {
						cr = cr != null ? cr.and(rfCriteria) : rfCriteria;
					}
					if(o365LicenseFilterCriteria!=null) {
						if(cr != null) {
						cr = cr.and(o365LicenseFilterCriteria);
						}else {
							cr = o365LicenseFilterCriteria;
						}
					}
					// OU based search restriction on Office 365 reports
					if(applyOURestriction)
					{
						Criteria ouCrit = null;
						if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
							ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, reqParams.getAuthOUMap(), adTableName);
						}else{
							ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, reqParams.getAuthOUList(), false, adTableName); 
						}
						if(ouCrit != null){
							cr = cr != null ? cr.and(ouCrit) : ouCrit;
						}
					}
					Criteria o365DomainCrit = null;
					String o365DomainCritColumn = "USER_PRINCIPAL_NAME";
					if(!baseTableName.equalsIgnoreCase("O365Groups") && delegatedO365Domains!=null && delegatedO365Domains.size()>0){
						for (String waadDomain : (ArrayList<String>)delegatedO365Domains) {
						Criteria cri = new Criteria(Column.getColumn(baseTableName, o365DomainCritColumn), "@"+waadDomain, 11);
						if(o365DomainCrit == null){
							o365DomainCrit = cri;
						}else{
							o365DomainCrit = o365DomainCrit.or(cri);
						}
						}
						if(o365DomainCrit != null){
							cr = cr != null ? cr.and(o365DomainCrit) : o365DomainCrit;
						}
					}
					if(baseTableName.equals("O365Users")){
				 		Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(adDomain);
				 		Long o365AccountId = (Long) o365AccProps.get("O365_ACCOUNT_ID");
				  		cr = cr.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), o365AccountId, 0));
				 		String reportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
				 		if(reportName != null){
				 			Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(reportName);
				 			Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, ompReportId);
				 			if(reportGenIdCriteria != null){
				 				cr = cr.and(reportGenIdCriteria);
				 			}
				 		}
				 	}
				 	else if(baseTableName.equals("O365Groups")){
				 		Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(adDomain);
				 		Long o365AccountId = (Long) o365AccProps.get("O365_ACCOUNT_ID");
				 		Long waadDomainId = (Long) o365AccProps.get("WAAD_DOMAIN_ID");
				 		if(delegatedO365Domains == null || delegatedO365Domains.isEmpty()){
				 			delegatedO365Domains = authObject.getDelegatedIamAppDomains((String)o365AccProps.get("O365_TENANT"),new int[]{3});
				 		}
				 		cr = cr.and(new Criteria(Column.getColumn(baseTableName, "O365_ACCOUNT_ID"), o365AccountId, 0));
				 		Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId,"group","O365Groups");
			 			if(authO365DomainCrit != null){
				 			cr = cr.and(authO365DomainCrit);
			 			}
				 	}
					cr = cr.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), true, 1));
					if ((reportId == 44) || (reportId == 45)){
						cr = cr.and(new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"), (reportId == 44), 0));
					}
					else if(reportId == 53)
					{
						Criteria inactiveUserCriteria = waadInactiveUserReportCriteria(reqParams, Long.valueOf(reportId));
						if(inactiveUserCriteria != null)
						{
							cr = cr.and(inactiveUserCriteria);
						}
					}
					else if(reportId == 78){
						Criteria inactiveUserCriteria = waadInactiveUserReportCriteria(reqParams, Long.valueOf(reportId));
						if(inactiveUserCriteria != null)
						{
							cr = cr.and(inactiveUserCriteria);
						}
					}  
					else if(reportId == 50) {
						cr = cr.and(new Criteria(Column.getColumn(baseTableName, "GROUP_TYPE"), "DistributionList", 0));
					}
					else if(reportId == 49) {
					    cr = cr.and(new Criteria(Column.getColumn(baseTableName, "GROUP_TYPE"), "Security", 0));
					}
					
					countQueryTemplate.put("CRITERIA", cr);
					queryList.add(SelectQueryStringUtil.replaceAllTemplatesForKey("All_Union_Count_Query",
							countQueryTemplate));	
				}
				finalCountQueryTemplate = new HashMap();
				StringBuilder unionQueryBuilder = new StringBuilder();
				// One pass renders as "(C1)" and two render as "(C0) + (C1)", so the totals are
				// summed. Example: pass counts 120 and 30 give 150.
				if(queryList.size() == 1)
				{
					unionQueryBuilder.append("("+queryList.get(0)+")");
				}
				else
				{
					unionQueryBuilder.append("("+queryList.get(0)+")"+" + "+"("+queryList.get(1)+")");
				}
				finalCountQueryTemplate.put("count_union_query", unionQueryBuilder.toString());
			 }
		 
		    
		   
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return finalCountQueryTemplate;		
	}

	/**
	 * Builds the inactivity criterion for reports 53 and 78 from the report filter inputs.
	 * Single-valued inputs set excludeADUser and excludeNonInteractiveLogon, and multiple-valued
	 * inputs give the day count. Returns null when there is no report filter or no day count was
	 * found, because inactiveDays stays -1.
	 */
	public static Criteria waadInactiveUserReportCriteria(RVReqParams reqParams, Long reportId)
	{
		Criteria criteria = null;
		try
		{
			long inactiveDays = -1;
			Boolean isExcludeAD = false;
			Boolean excludeNonInteractiveLogon = false;
			ReportFilterConfig rfConfig = reqParams.getRFConfig();
			if(rfConfig != null) {
				for (AdmpInput admpInput : rfConfig.getInputList()) 
				{
					// Single-valued inputs carry the two exclude flags; every other input is read
					// as an INPUT_PROPERTIES label with an INPUT_VALUE.
					if (!admpInput.getIsMultiple())
					{
						if (admpInput.getName().equalsIgnoreCase("excludeADUser")) {
							isExcludeAD = Boolean.valueOf(admpInput.getValue());
						}
						else if (admpInput.getName().equalsIgnoreCase("excludeNonInteractiveLogon")){
							excludeNonInteractiveLogon = Boolean.valueOf(admpInput.getValue());
						}
					}
					else {
						String label = null;
						String value = null;
						for (FcOption fcOption : admpInput.getMultipleInput()) 
						{
							if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
							{
								label = fcOption.getValue();
							}
							else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
							{
								value = fcOption.getValue();
							}
						}
						// Preset date options map to 7, 30, 60, 90 or 0 days. An ndaysval input is
						// used only if no preset has set the count yet.
						if(label.equalsIgnoreCase("dateLable")){
							if(value.equalsIgnoreCase("admp.common.matching_criteria.last_7_days")){
								inactiveDays = 7;
							} else if(value.equalsIgnoreCase("admp.common.matching_criteria.last_30_days")){
								inactiveDays = 30;
							} else if(value.equalsIgnoreCase("admp.reports.reportinput.last_sixty_days")) {
								inactiveDays = 60;
							}else if(value.equalsIgnoreCase("admp.reports.reportinput.last_ninety_days")) {
								inactiveDays = 90;
							} else if(value.equalsIgnoreCase("admp.common.matching_criteria.today")) {
								inactiveDays = 0;
							}
						}
						if (inactiveDays == -1  && label.equalsIgnoreCase("ndaysval")) {
							if(value!=null && !value.isEmpty())
								inactiveDays = Integer.valueOf(value);
						}
					} 
				}
				// A day count of 0 (today) is valid; only -1 means no count was set.
				if(inactiveDays >= 0)
				{
					// The sign-in cutoff in ms is computed in long arithmetic; 7 days give
					// 604,800,000 ms before now. It is used only for the AD criterion.
					long signInTimeInMillis = (System.currentTimeMillis()-(inactiveDays*24*60*60*1000));
					// Report 78 tests both logon-day columns on O365Users. Each column is either
					// null or compared with the day count by comparator 4, which gives four ORed
					// combinations. With non-interactive logons excluded, only the interactive
					// column is tested.
					if(reportId.longValue() == 78L){
						String tableName = "O365Users";
						if(!excludeNonInteractiveLogon){
							Criteria c1 = new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"), null, 0);
							c1 = c1.and(new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_NON_INTERACTIVE_LOGON"), null, 0));
							Criteria c2 = new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"),inactiveDays, 4);
							c2 = c2.and(new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_NON_INTERACTIVE_LOGON"), null, 0));
							Criteria c3 = new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"), null, 0);
							c3 = c3.and(new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_NON_INTERACTIVE_LOGON"),inactiveDays, 4));
							Criteria c4 = new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"),inactiveDays, 4);
							c4 = c4.and(new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_NON_INTERACTIVE_LOGON"),inactiveDays, 4));
							criteria = c1;
							criteria = criteria.or(c2);
							criteria = criteria.or(c3);
							criteria = criteria.or(c4);
						}else{
							criteria = new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"),inactiveDays, 4);
							criteria = criteria.or(new Criteria(Column.getColumn(tableName, "DAYS_SINCE_LAST_INTERACTIVE_LOGON"),null, 0));
						}	
					}
					else{
						// Other reports test DAYS_SINCE_LAST_LOGON of O365MailboxSize the same
						// way: null, or comparator 4 against the day count.
						criteria = new Criteria(Column.getColumn("O365MailboxSize", "DAYS_SINCE_LAST_LOGON"),inactiveDays, 4);
						criteria = criteria.or(Column.getColumn("O365MailboxSize", "DAYS_SINCE_LAST_LOGON"), null, 0);
					}
					// excludeADUser also requires the AD LAST_LOGON_TIME to be null or compared
					// with the cutoff file time by comparator 6.
					if(isExcludeAD)
					{
						Criteria adCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"),
								DateTimeUtil.getFileTime(Long.valueOf(signInTimeInMillis)), 6);
						adCriteria = adCriteria.or(Column.getColumn("ADSMUserGeneralDetails", "LAST_LOGON_TIME"), null, 0);
						criteria = criteria.and(adCriteria);
					}
				}	
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
		}
		return criteria;
	}
	/**
	 * Reads o365LicenseFilterType from the request's customParams and sets the two static license
	 * fields. "any" and "none" give an IS_LICENSED criterion with "True" or "False". "custom" and
	 * "advanced" give a join, with join type 2 on OBJECT_ID, from O365Users to a derived table
	 * "o365User" of matching OBJECT_IDs. Both fields are cleared first and again on any exception,
	 * so a request without a filter leaves both null.
	 */
	private static void getO365LicenseFilterJoinAndCriteria(RVReqParams reqParams) {
		try {
			o365LicenseFilterJoin =null;
			o365LicenseFilterCriteria = null;
			
			String baseTableName = "O365Users";
			if (reqParams.getCustomParams()!=null && !reqParams.getCustomParams().isEmpty()) {
				String customParamsString = reqParams.getCustomParams();
				String o365UserLicenseServiceMappingTableName = "O365UserLicenseServiceMapping";
				JSONObject customParams = new JSONObject(customParamsString);

				if (customParams.has("o365LicenseFilterType")) {
					// Filter type values are compared case-sensitively, and an unknown type leaves
					// both fields null.
					if (customParams.getString("o365LicenseFilterType").equals("any")) {
						o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"),"True", 0);
					}else if(customParams.getString("o365LicenseFilterType").equals("none")) {
						o365LicenseFilterCriteria = new Criteria(Column.getColumn(baseTableName, "IS_LICENSED"),"False", 0);
					}else if(customParams.getString("o365LicenseFilterType").equals("custom")) {
						// For "all" licenses, a distinct OBJECT_ID/LICENSES subquery is filtered
						// to the selected licenses, grouped by OBJECT_ID, and kept by a HAVING
						// count compared by comparator 4 with the number of selected licenses.
						// Example: licenses ["A","B"] compare each user's row count with 2.
						Boolean isAllLicenses = customParams.get("customFilterType").equals("all");
						if (isAllLicenses) {
							String o365UserTableName = "o365User";
							String o365UserLicenseMappingTableName = "o365UserLicenseMapping";

							SelectQueryImpl o365UserLMQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
							o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
							o365UserLMQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));
							o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
							o365UserLMQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"));

							// The outer query reads the grouped pairs as derived table
							// o365UserLicenseMapping and returns user OBJECT_IDs.
							SelectQueryImpl o365UserQuery = new SelectQueryImpl(new DerivedTable(o365UserLicenseMappingTableName,o365UserLMQuery));
							o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseMappingTableName, "OBJECT_ID"));
							Criteria cri = null;
							JSONArray selectedLicenses = customParams.getJSONArray("licenses");
							for (int l=0;l<selectedLicenses.length();l++) {
								if(cri==null) {
								cri = new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(l), 0);
								}else {
									cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseMappingTableName, "LICENSES"), selectedLicenses.getString(l), 0));
								}
							}
							o365UserQuery.setCriteria(cri);

							// count(*) with no table is the operand of the HAVING criterion.
							Column col=Column.getColumn(null,"*").count();
							GroupByColumn gc1=new GroupByColumn(Column.getColumn(o365UserLicenseMappingTableName, "OBJECT_ID"), true);
							List <GroupByColumn> gcl=new ArrayList<>();
							gcl.add(gc1);
							GroupByClause gbc=new GroupByClause(gcl,new Criteria(col,Integer.valueOf(selectedLicenses.length()),4));
							o365UserQuery.setGroupByClause(gbc);

							o365LicenseFilterJoin = new Join(Table.getTable(baseTableName), new DerivedTable(o365UserTableName, 
									o365UserQuery), new String[] { "OBJECT_ID" }, 
									new String[] { "OBJECT_ID" }, 2);
						}else {
							// For any other customFilterType, user OBJECT_IDs are taken by
							// grouping the mapping table by OBJECT_ID under an OR of the selected
							// license criteria, with no count condition.
							String o365UserTableName = "o365User";
							String o365UserLicenseMappingTableName = "o365UserLicenseMapping";

							SelectQueryImpl o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
							o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
							o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
							Criteria cri = null;
							JSONArray selectedLicenses = customParams.getJSONArray("licenses");
							for (int l=0;l<selectedLicenses.length();l++) {
								if (cri==null) {
								cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(l), 0);
								}else {
									cri = cri.or(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), selectedLicenses.getString(l), 0));
								}
							}

							o365UserQuery.setCriteria(cri);

							o365LicenseFilterJoin = new Join(Table.getTable(baseTableName), new DerivedTable(o365UserTableName, 
									o365UserQuery), new String[] { "OBJECT_ID" }, 
									new String[] { "OBJECT_ID" }, 2);
						}
					}else if(customParams.getString("o365LicenseFilterType").equals("advanced")) {
						// Advanced filters match license/service pairs: each pair requires
						// LICENSES and SERVICES together, and the pairs are ORed. "any" groups by
						// OBJECT_ID, and "all" adds a HAVING count compared with the number of
						// pairs by comparator 4.
						JSONArray o365alfSelected = customParams.getJSONArray("o365alfSelected");
						SelectQueryImpl o365UserQuery = null;
						String o365UserTableName = "o365User";
						// Only "any" and "all" build the subquery.
						if(customParams.getString("advancedFilterType").equals("any")) {
							o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
							o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));
							o365UserQuery.addGroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));

							Criteria cr = null;
							for (int l=0;l<o365alfSelected.length();l++) {
								String lic = o365alfSelected.getJSONObject(l).get("license_id").toString();
								String ser = o365alfSelected.getJSONObject(l).get("service_id").toString();
								Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
								cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser, 0));
								if (cr == null) {
									cr=cri;
								}else {
									cr = cr.or(cri);
								}
							}
							if(cr!=null) {
								o365UserQuery.setCriteria(cr);
							}
						}
						if (customParams.getString("advancedFilterType").equals("all")) {
							o365UserQuery = new SelectQueryImpl(Table.getTable(o365UserLicenseServiceMappingTableName, o365UserLicenseServiceMappingTableName));
							o365UserQuery.addSelectColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"));

							Criteria cr = null;
							for (int l=0;l<o365alfSelected.length();l++) {
								String lic = o365alfSelected.getJSONObject(l).get("license_id").toString();
								String ser = o365alfSelected.getJSONObject(l).get("service_id").toString();
								Criteria cri = new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "LICENSES"), lic, 0);
								cri = cri.and(new Criteria(Column.getColumn(o365UserLicenseServiceMappingTableName, "SERVICES"), ser, 0));
								if (cr == null) {
									cr=cri;
								}else {
									cr = cr.or(cri);
								}
							}
							if(cr!=null) {
								o365UserQuery.setCriteria(cr);
							}
							Column col=Column.getColumn(null,"*").count();
							GroupByColumn gc1=new GroupByColumn(Column.getColumn(o365UserLicenseServiceMappingTableName, "OBJECT_ID"), true);
							List <GroupByColumn> gcl=new ArrayList<>();
							gcl.add(gc1);
							GroupByClause gbc=new GroupByClause(gcl,new Criteria(col,Integer.valueOf(o365alfSelected.length()),4));
							o365UserQuery.setGroupByClause(gbc);
						}
						o365LicenseFilterJoin = new Join(Table.getTable(baseTableName), new DerivedTable(o365UserTableName, 
								o365UserQuery), new String[] { "OBJECT_ID" }, 
								new String[] { "OBJECT_ID" }, 2);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			o365LicenseFilterJoin = null;
			o365LicenseFilterCriteria = null;
		}
	}
	
	/**
	 * Returns a new list with every single quote doubled, so OU names can sit inside quoted SQL
	 * literals; for example "Sales'East" becomes "Sales''East". A null or empty input returns
	 * null, and callers then keep the original list.
	 */
	public static ArrayList escapeSingleQuotes(ArrayList ouList) {
		ArrayList newOUList = null;
		if (ouList != null && ouList.size() > 0) {
			newOUList = new ArrayList();
			for (String ou : (ArrayList<String>) ouList) {
				newOUList.add(ou.replaceAll("'", "''"));
			}
		}
		return newOUList;
	}
}
