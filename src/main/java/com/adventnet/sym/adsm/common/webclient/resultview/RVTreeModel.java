/*
 * Builds the data behind a group-membership result view in three shapes: a paged table of groups
 * with member counts, a paged table of the members of one group with their hierarchy paths, or the
 * children of one clicked node in a tree. initDataSource picks one of the two table shapes from
 * the summary filter row, and initTreeDataSource builds the tree. Both methods store the request,
 * bundle and data object in fields before any helper runs, because the helpers read those fields
 * rather than taking them as arguments. When the query mapping row marks the report as an
 * intersection, setCommonObjectIds first collects the matching object ids. Each helper is then
 * called once per slice of at most CHUNK_SIZE ids, placed in chunkedCommonObjIds, and results are
 * appended or summed across slices. totalColumns must be loaded by setColumnList before any
 * row-building helper runs, since every select list and output row is derived from it.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.resultview.TreeDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries per-request state: the init methods fill the fields that the getters below
 * return, and only the fields an init method reassigns are reset between calls.
 */
public class RVTreeModel implements DataSource,TableDataSource,TreeDataSource{
	/**
	 * Holds JSONObject rows. Group-count rows carry attribute ids plus ONCLICK_PARAMS and
	 * UNIQUE_ID, and hierarchy rows carry attribute ids plus OBJECT_CLASS.
	 */
	private List tableData;
	/**
	 * Root node returned by getRootNode; its "children" array is filled by setTreeView.
	 */
	private JSONObject treeData;
	/**
	 * Written once by setTotalCount, or summed across chunks by setTotalCountForHeirarchical,
	 * which is why initDataSource zeroes it first.
	 */
	private Long totalResultCount;
	/**
	 * Each entry is a HashMap read through the keys TABLE_NAME, ATTRIB_COLUMN_NAME and ATTRIB_ID;
	 * it is replaced wholesale by setColumnList.
	 */
	private ArrayList totalColumns;
	private String NESTED_TABLE = "ADSMNestedMembersMapping";
	/**
	 * Parallel to objectNames: a type id n maps to objectNames[n - 1], so type 3 gives "Computer".
	 * This array is also the default type filter when the request lists no types.
	 */
	public static Long[] objectTypes = new Long[] { 1L, 2L, 3L, 4L };
	public static String[] objectNames = new String[] { "User", "Group", "Computer", "Contact" };
	private RVReqParams reqParams;
	/**
	 * Unique ids returned by the union or intersect query; filled only when isIntersect is true.
	 */
	private ArrayList commonObjIds;
	/**
	 * A subList view of commonObjIds holding at most CHUNK_SIZE ids. Helpers read it in intersect
	 * mode, so it must be set before each helper call.
	 */
	private List chunkedCommonObjIds;
	private AdventNetResourceBundle rb;
	private boolean isIntersect = false;
	private DataObject dataObject;
	/**
	 * With 1200 common ids the loops use the slices [0,500), [500,1000) and [1000,1200).
	 */
	private int CHUNK_SIZE=500;
	Logger logger = Logger.getLogger("ReportLogger");
	
	public RVTreeModel()
	{
		// Empty lists from the start let getTableData and getColumnList return a list even if an
		// init step fails.
		this.tableData = new ArrayList();
		this.totalColumns = new ArrayList();
	}
	
	@Override
	public void initDataSource(AdventNetResourceBundle rb ,RVReqParams reqParams, DataObject dataObject, boolean isForExport,boolean isForScheduler)
	{
		this.rb = rb;
		this.reqParams = reqParams;
		this.dataObject = dataObject;
		// The hierarchy path adds one count per chunk, so the total has to start from zero.
		totalResultCount = new Long(0L);
		try
		{
			// Recreated on each init so ids from an earlier call do not carry over.
			commonObjIds=new ArrayList();
			
			Row queryRow=dataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);  
			// Without a mapping row, isIntersect keeps its current value, which is false on a new
			// instance.
			if(queryRow!=null)
			{
				this.isIntersect = Boolean.parseBoolean(queryRow.get("IS_INTERSECT").toString());
			}
			if(isIntersect)
			{
				// Must run after dataObject is assigned, because setCommonObjectIds reads the
				// mapping and query-key rows from it.
				setCommonObjectIds();
			}
			Row row = dataObject.getRow(RVCConstants.RVSUMMARYFILTER_TABLE);
			// If the summary filter row is missing, the resulting exception is caught below and
			// the table stays empty.
			Integer filterId = Integer.parseInt((row.get("FILTER_ID")).toString());
			// These two filter ids select the group-count table; any other id selects the member
			// hierarchy table.
			if(filterId.equals(11) || filterId.equals(256))
			{
				// The columns must be loaded first, because setObjectCountRows builds both its
				// query and its output from totalColumns.
				setColumnList(false);
				// Group rows are appended first and mailbox rows after them. Each query applies
				// the same request range, so each can add up to a full page.
				setObjectCountRows("ADSMGroupGeneralDetails");
				setObjectCountRows("ADSMMailboxObjects");
				// The count covers only groups joined from the selection data, not mailbox
				// objects.
				setTotalCount();
			}
			else
			{
				setColumnList(true);
				if(isIntersect){
					// the common object ids are queried in chunks, the requested page is cut out afterwards
					for (int index = 0;index<commonObjIds.size();index=index+CHUNK_SIZE){
						chunkedCommonObjIds=commonObjIds.subList(index,Math.min(commonObjIds.size(), index+CHUNK_SIZE));
						setHeirarchyRows();
						setTotalCountForHeirarchical();
					}
					// The rows are ordered only within each chunk, so the combined list is sorted
					// again by object type and then by the sort attribute.
					sortCombinedRows();
					// fromIndex is one-based. With fromIndex 26, a range of 25 and 60 combined
					// rows, the slice is 25 to 49; Math.min clips the end to the list size, and
					// the copy detaches the page from the full list.
					tableData =new ArrayList(tableData.subList(reqParams.getFromIndex()-1,Math.min(((reqParams.getFromIndex()-1)+reqParams.getRange()), tableData.size())));
				}
				else
				{
					// Without intersection, paging happens inside the query in getRangedObjectIds.
					setHeirarchyRows();
					setTotalCountForHeirarchical();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	@Override
	public void initTreeDataSource(RVReqParams reqParams, DataObject dataObject,AdventNetResourceBundle rb ) {
		// A fresh root on each call, so children from an earlier call are not kept.
		treeData = new JSONObject();
		this.rb = rb;
		this.reqParams = reqParams;
		this.dataObject = dataObject;
		try
		{
			commonObjIds=new ArrayList();
			
			Row queryRow=dataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);  
			if(queryRow!=null)
			{
				this.isIntersect = Boolean.parseBoolean(queryRow.get("IS_INTERSECT").toString());
			}
			if(isIntersect)
			{
				setCommonObjectIds();
			}
			ArrayList objectIds = FcJSONUtility.getJsonArrayAsList(reqParams.getObjectIdList()); 
			// Here the custom params are parsed as JSON. The table path instead compares the same
			// string directly with GROUP_ID.
			JSONObject paramsObj = new JSONObject(reqParams.getCustomParams());
			JSONArray rootIds = paramsObj.getJSONArray("rootIds");
			// getBoolean and getString throw when the key is absent; the catch below then leaves
			// the root with only an empty children array.
			boolean hideDuplicate = paramsObj.getBoolean("hideDuplicate");
			String nodeClicked = paramsObj.getString("nodeClicked");
			int fromIndex = paramsObj.optInt("fromIndex",0);
			Hashtable props = new Hashtable();
			// A clicked id that starts with "{" is looked up by OBJECT_GUID in the mailbox table;
			// any other id is looked up by UNIQUE_ID in the group table.
			if(nodeClicked.startsWith("{"))
			{
				 props = getObjectProps("ADSMMailboxObjects", "OBJECT_GUID", nodeClicked);
			}
			else
			{
				props = getObjectProps("ADSMGroupGeneralDetails", "UNIQUE_ID", nodeClicked);
			}
			// Must exist before setTreeView runs, since setTreeView fetches this array with
			// getJSONArray and appends to it.
			treeData.put("children", new JSONArray());
			if(isIntersect){
				// Every chunk appends its children to the same array.
				for (int index = 0;index<commonObjIds.size();index=index+CHUNK_SIZE){
					chunkedCommonObjIds=commonObjIds.subList(index,Math.min(commonObjIds.size(), index+CHUNK_SIZE));
					setTreeView(nodeClicked,FcJSONUtility.getJsonArrayAsList(rootIds),objectIds,hideDuplicate,fromIndex,rb);
				}
			}
			else
			{
				setTreeView(nodeClicked,FcJSONUtility.getJsonArrayAsList(rootIds),objectIds,hideDuplicate,fromIndex,rb);
			}
			// When the lookup found nothing, props.get returns null, and org.json's put with a
			// null value removes the key, so id, metadata and text are then absent.
			treeData.put("id",props.get("OBJECT_GUID"));
			treeData.put("metadata",props.get("OBJECT_GUID"));
			treeData.put("text",props.get("DISTINGUISHED_NAME"));
			JSONObject state = new JSONObject();
			state.put("checked", false);
			state.put("opened", true);
			treeData.put("state",state);
			treeData.put("type","Group");
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public JSONObject getRootNode() {
		// Null until initTreeDataSource has run.
		return treeData;
	}

	@Override
	public List getTableData()
	{
		return tableData;
	}
	
	@Override
	public Long getTotalResultCount()
	{
		return totalResultCount;
	}
		
	@Override
	public ArrayList getColumnList()
	{
		return totalColumns;
	}
	
	@Override
	public Hashtable getMulitpleValuesSids()
	{
		return new Hashtable();
	}
	
	public Hashtable getDetails()
	{
		return new Hashtable();
	}
	public HashMap getUniqueColIdentityMap()
	{
		// Callers receive null, not an empty map.
		return null;
	}
	public int getUniqueId()
	{
		return 0;
	}
	/**
	 * Appends one output row per group or mailbox object selected for the report, each with its
	 * direct, total and nested member counts.
	 */
	private void setObjectCountRows(String tableName)
	{
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CVCInputSelectionData"));
			// Groups join on OBJECT_GUID to OBJECT_GUID; mailbox objects join the selection's
			// OBJECT_GUID to their DISTINGUISHED_NAME.
			if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
				selectQuery.addJoin(new Join(Table.getTable("CVCInputSelectionData"),
						Table.getTable(tableName), new String[] { "OBJECT_GUID"},
						new String[] { "OBJECT_GUID"},2));
				}else{
				selectQuery.addJoin(new Join(Table.getTable("CVCInputSelectionData"),
						Table.getTable(tableName), new String[] { "OBJECT_GUID"},
						new String[] { "DISTINGUISHED_NAME"},2));
				}
			
			// Finds the column entry whose attribute id matches the requested sort attribute.
			JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(reqParams.getSortAttribId(),
					FcJSONUtility.listToJSONArray(totalColumns));
			
			for(int index =0;index<totalColumns.size();index++)
			{
				HashMap attibObj = (HashMap) totalColumns.get(index);
				// Columns with an empty table name are not selected here; their values come from
				// the count queries.
				if(!attibObj.get("TABLE_NAME").equals(""))
				{
					// A column that belongs to the other table is replaced by this table's NAME,
					// so one column list serves both tables.
					if(!tableName.equalsIgnoreCase(attibObj.get("TABLE_NAME").toString()))
					{
						selectQuery.addSelectColumn(Column.getColumn(tableName, "NAME"));
					}
					else
					{
						selectQuery.addSelectColumn(Column.getColumn(attibObj.get("TABLE_NAME").toString(), attibObj.get("ATTRIB_COLUMN_NAME").toString()));
					}
				}
			}
			if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
			selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			}else{
			selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID","UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
		}
		
			// The request range applies to each table separately.
			selectQuery.setRange(new Range(reqParams.getFromIndex(), reqParams.getRange()));

			// Sorts by the requested attribute only when it belongs to this table; otherwise it
			// sorts by NAME.
			if(tableName.equalsIgnoreCase(sortAttributeProp.get("TABLE_NAME").toString()))
			{
				selectQuery.addSortColumn(new SortColumn(
					Column.getColumn(sortAttributeProp.getString("TABLE_NAME"),
							sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), reqParams.isSortOrder()));
			}
			else
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName,"NAME"),reqParams.isSortOrder()));
			}
			Criteria criteria = TableViewQueryHandler.getOutputFilterCriteria("CVCInputSelectionData",reqParams);
			JSONObject searchJson = reqParams.getSearchStringJson();
			Iterator itr = searchJson.keys();
			while(itr.hasNext())
			{
				String searchCol = itr.next().toString();
				String searchText = searchJson.getString(searchCol);
				// The search text is wrapped in asterisks before the criteria is built.
				searchText ="*"+searchText+"*";
				// For the mailbox table every search key is applied to NAME, whatever column it
				// names.
				if(!tableName.equalsIgnoreCase("ADSMGroupGeneralDetails"))
				searchCol = "NAME";
				
				if(criteria!=null)
				{
					criteria = criteria.and(new Criteria(Column.getColumn(tableName, searchCol),searchText,2));
				}
				else
				{
					criteria = new Criteria(Column.getColumn(tableName, searchCol),searchText,2);
				}
			}
			// The CVC data id is always added, so the criteria is never null when it is set on the
			// query.
			if(criteria != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("CVCInputSelectionData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),0));
			}
			else
			{
				criteria = new Criteria(Column.getColumn("CVCInputSelectionData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),0);
			}
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(selectQuery);
			JSONObject resultObj = new JSONObject();
			ArrayList<String>uniqIds = new ArrayList<String>();
			
			itr = dataObject.getRows(tableName);
			
			while (itr.hasNext())
			{
				Row generalDetailsRow = (Row) itr.next();
				JSONObject jsonObject = new JSONObject();
				// The same NAME substitution as in the select list, stored under the attribute's
				// own column name.
				for(int index =0;index<totalColumns.size();index++)
				{
					HashMap attibObj = (HashMap) totalColumns.get(index);
					String columnName = attibObj.get("ATTRIB_COLUMN_NAME").toString();
					if(!attibObj.get("TABLE_NAME").equals(""))
					{
						if(!tableName.equalsIgnoreCase(attibObj.get("TABLE_NAME").toString()))
						{
							columnName = "NAME";
						}
						jsonObject.put(attibObj.get("ATTRIB_COLUMN_NAME").toString(), generalDetailsRow.get(columnName));
					}
				}
				jsonObject.put("DISTINGUISHED_NAME", generalDetailsRow.get("DISTINGUISHED_NAME"));
				// Groups are keyed by UNIQUE_ID and mailbox objects by OBJECT_GUID. uniqIds keeps
				// query order, which becomes the output order and the GROUP_ID filter of the count
				// queries.
				if(tableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
					resultObj.put(generalDetailsRow.get("UNIQUE_ID").toString(), jsonObject);
					uniqIds.add(generalDetailsRow.get("UNIQUE_ID").toString());
			}else{
				resultObj.put(generalDetailsRow.get("OBJECT_GUID").toString(), jsonObject);
				uniqIds.add(generalDetailsRow.get("OBJECT_GUID").toString());
			}
			}
			
			// The counts are merged into the resultObj entries keyed by group id. DIRECT_COUNT
			// runs before TOTAL_COUNT, so the nested count can be derived in the second pass.
			if(!isIntersect)
			{
				getInduvidualObjectCountDetails(true,resultObj, "DIRECT_COUNT", uniqIds);
				getInduvidualObjectCountDetails(false,resultObj, "TOTAL_COUNT", uniqIds);
			}else{
				// Each chunk adds its counts onto the earlier ones, because the count method sums
				// into an existing key.
				for (int index = 0;index<commonObjIds.size();index=index+CHUNK_SIZE){
					chunkedCommonObjIds=commonObjIds.subList(index,Math.min(commonObjIds.size(), index+CHUNK_SIZE));
					getInduvidualObjectCountDetails(true,resultObj, "DIRECT_COUNT", uniqIds);
					getInduvidualObjectCountDetails(false,resultObj, "TOTAL_COUNT", uniqIds);
				}
			}
			
			
			// Builds one output row per id, mapping attribute id to value. A missing value becomes
			// "0", so a group with no nested members shows 0.
			for(String uniqId : uniqIds)
			{
				JSONObject groupObjectCountDetails = resultObj.getJSONObject(uniqId);
				JSONObject result = new JSONObject();
				
				for(int index =0;index<totalColumns.size();index++)
				{
					HashMap attibObj = (HashMap) totalColumns.get(index);
					String columnName = attibObj.get("ATTRIB_COLUMN_NAME").toString();
					result.put(attibObj.get("ATTRIB_ID").toString(), groupObjectCountDetails.optString(columnName,"0"));
				}
				// The click action carries the id, the group name and the DN, in that order.
				JSONObject onclicParams = new JSONObject();
				onclicParams.put("ACTION", "getHeirarchy");
				JSONArray params = new JSONArray();
				params.put(uniqId);
				params.put(groupObjectCountDetails.get("GROUP_NAME"));
				params.put(groupObjectCountDetails.get("DISTINGUISHED_NAME"));
				
				onclicParams.put("ONCLICK_PARAMS", params);
				result.put("ONCLICK_PARAMS", onclicParams);
				result.put("UNIQUE_ID", uniqId);
				
				tableData.add(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Counts distinct OBJECT_ID per GROUP_ID for the current report generation and writes the
	 * result under columnName into the matching entry of countDetails.
	 */
	private void getInduvidualObjectCountDetails(boolean isDirectCount, JSONObject countDetails,String columnName, ArrayList uniqIds)
	{
		
		DataSet dataSet = null;
		Connection connection = null;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			// The count is the first select column and is read back by index 1 below, so it must
			// stay first.
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE,"OBJECT_ID", columnName).distinct().count());
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE,"GROUP_ID"));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),Long.valueOf(reqParams.getGenerationId()),0);
			
			if(isDirectCount)
			{
				// A direct count keeps only rows where the member is reached through the group
				// itself.
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"), Column.getColumn(NESTED_TABLE,"MEMBER_VIA_GROUP_ID"),0));
			}
			if(isIntersect){
				// An empty chunk adds no object filter.
				if(chunkedCommonObjIds.size()!=0){ 
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),chunkedCommonObjIds.toArray(),8));
				}
			}
			// Limits the count to the groups on the current page.
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"), uniqIds.toArray(),8));
			List<Column> groupBy = new ArrayList<Column>();
			groupBy.add(new Column(NESTED_TABLE,"GROUP_ID"));
			selectQuery.setCriteria(criteria);
			selectQuery.setGroupByClause(new GroupByClause(groupBy));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while(dataSet.next())
			{
				String groupId = dataSet.getAsString("GROUP_ID");
				JSONObject groupCountDetails = countDetails.optJSONObject(groupId);
				if(groupCountDetails ==null)
				{
					groupCountDetails = new JSONObject();
				}
				// Sums across chunks: 3 in the first chunk and 4 in the second give 7.
				if(groupCountDetails.has(columnName)){

					Long lastCountVal = groupCountDetails.getLong(columnName);

					groupCountDetails.put(columnName, lastCountVal + dataSet.getAsLong(1));
				}else{	
				groupCountDetails.put(columnName, dataSet.getAsLong(1));
				}
				// Recomputed whenever a total is present: a total of 10 and a direct count of 4
				// give a NESTED_COUNT of 6.
				if(groupCountDetails.has("TOTAL_COUNT"))
				{
					groupCountDetails.put("NESTED_COUNT", (groupCountDetails.getLong("TOTAL_COUNT")- groupCountDetails.optLong("DIRECT_COUNT",0L)));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the query fails, so the connection is returned in every case.
			DBUtil.closeDataSetAndConnection(dataSet, connection);

		}
		
	}
	
	/**
	 * Loads the attribute definitions for one of two fixed attribute id sets, chosen by the view
	 * type, and replaces totalColumns with them.
	 */
	private void setColumnList(boolean heirarchyView) 
	{
		try 
		{
		Criteria criteria = null;
		if(!heirarchyView){
		criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),new Integer[]{2001,2072,2073,2074},8);
		}else{
		criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),new Integer[]{2075,2076,2077},8);
		}
		DataObject dataObject = (DataObject) CommonUtil.getPersistence().get("ADSMAttributeDetails",criteria);
		this.totalColumns = RVColumnUtil.getViewColumnList(dataObject,RVCConstants.rvTableModelColumnList,"ADSMAttributeDetails");
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns OBJECT_GUID and DISTINGUISHED_NAME from the first row matching uniqId, or an empty
	 * Hashtable when nothing matches or the lookup fails.
	 */
	private Hashtable getObjectProps(String tabelName,String columnName, String uniqId)
	{
		Hashtable props = new Hashtable();
		try
		{
			Criteria crit =  new Criteria(Column.getColumn(tabelName,columnName),uniqId,0);
			DataObject dataObj = CommonUtil.getPersistence().get(tabelName,crit);
			ArrayList inputsList = CommonUtil.getList(dataObj, new String[]{"OBJECT_GUID","DISTINGUISHED_NAME"}, tabelName);
			if(inputsList != null && inputsList.size() != 0)
			{
				props = (Hashtable) inputsList.get(0);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Appends to the root's children every object that reaches the group rootIds[0] through the
	 * clicked group uniqId.
	 */
	private void setTreeView(String uniqId,ArrayList<String> rootIds,ArrayList objectTypeIds,boolean hideDuplicate,int fromIndex,AdventNetResourceBundle rb)
	{
		try
		{
			Criteria hideDuplicateCriteriaForCount = null;
			if(hideDuplicate)
			{
				// For the counts, duplicates are judged against the whole root path.
				hideDuplicateCriteriaForCount = getDuplicateCriteria(rootIds);
			}
			// Maps each subgroup id to its distinct member count. A child group is expandable only
			// when it has a nonzero entry here.
			HashMap<String, Long> subGroupIdVsTotalCount =  getSubGroupObjectCountForTreeView(reqParams.getGenerationId(),rootIds.get(0).toString(),objectTypeIds,hideDuplicateCriteriaForCount);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE, "OBJECT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE, "OBJECT_TYPE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE, "OBJECT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE, "OBJECT_DN"));
			
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"MEMBER_VIA_GROUP_ID"),uniqId,0);
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"), rootIds.get(0),0));
			criteria =criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),Long.valueOf(reqParams.getGenerationId()),0));
			// With no requested types, all four type ids are used.
			if(objectTypeIds.size() != 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"), objectTypeIds.toArray(),8));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"), objectTypes,8));
			}
			if(isIntersect){
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),chunkedCommonObjIds.toArray(),8));
			}
			Criteria hideDuplicateCriteria = null;
			// With rootIds [A, B, C], this excludes objects of A that are already reached via A or
			// B, so a member shown higher in the path is not shown again.
			if(hideDuplicate &&rootIds.size()>1)
			{
				hideDuplicateCriteria =  getDuplicateCriteria(rootIds.subList(0, rootIds.size()-1)) ;
				criteria = criteria.and(hideDuplicateCriteria);
			}
			selectQuery.setCriteria(criteria);
			// Ascending type id puts users first, then groups, computers and contacts.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(NESTED_TABLE, "OBJECT_TYPE_ID"),true));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator itr = dataObject.getRows(NESTED_TABLE);
			JSONArray childrens =  treeData.getJSONArray("children");
			while(itr.hasNext())
			{
				JSONObject jsonObject = new JSONObject();
				boolean isCircularGrp = false;
				Row row = (Row) itr.next();
				Long objectId = (Long) row.get("OBJECT_ID");
				Long objectType = Long.parseLong(row.get("OBJECT_TYPE_ID").toString());
				// a group that is already one of the root path nodes is a circular membership
				if(objectType.equals(LinkedAttributesUtil.GROUP_TYPE_ID.longValue()) && rootIds.contains(objectId.toString()))
				{
					isCircularGrp = true;
				}
				String name = row.get("OBJECT_NAME").toString();
				String dn = row.get("OBJECT_DN").toString();
				Long objectCount = 0L;
				// Only groups get a member count; other types keep 0.
				if(objectNames[objectType.intValue()-1].equalsIgnoreCase("Group")){
					if(subGroupIdVsTotalCount.containsKey(objectId.toString()))
					 objectCount = subGroupIdVsTotalCount.get(objectId.toString());
				}
				String text = getUIDesignedText(name, dn,objectCount,isCircularGrp,rb);
				String roots = "";
				// The node id is the root path joined with "_" and followed by the object id:
				// roots [10, 20] and object 30 give "10_20_30". This keeps ids distinct when one
				// object appears under several paths.
				for(String rootId : rootIds)
				{
					roots = roots+rootId+"_";
				}
				jsonObject.put("id",roots+objectId.toString());
				jsonObject.put("metadata",dn);
				JSONObject state = new JSONObject();
				
				// Only a group that is not circular and has a nonzero count is marked as having
				// children.
				if(objectNames[objectType.intValue()-1].equalsIgnoreCase("Group") && !isCircularGrp && !objectCount.equals(0L))
				{
					jsonObject.put("children",true);
				}
				else
				{
					jsonObject.put("children", false);
				}
				
				state.put("checked",false);
				state.put("opened",false);
				jsonObject.put("state",state);
				jsonObject.put("text",text);
				
				jsonObject.put("type",objectNames[objectType.intValue()-1]);
				childrens.put(jsonObject);
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one row per member object of the group named in the custom params, joining multiple
	 * hierarchy paths of one object into a single cell.
	 */
	private void setHeirarchyRows()
	{
		try
		{
			ArrayList objectTypeIds = FcJSONUtility.getJsonArrayAsList(reqParams.getObjectIdList()); 
			JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(reqParams.getSortAttribId(),
					FcJSONUtility.listToJSONArray(totalColumns));
			String sortColumn = sortAttributeProp.getString("ATTRIB_COLUMN_NAME");
			List<SortColumn> sortColumns = new ArrayList<SortColumn>();
			sortColumns.add(new SortColumn(Column.getColumn(NESTED_TABLE, "OBJECT_TYPE_ID"),true));
			sortColumns.add(new SortColumn(Column.getColumn(NESTED_TABLE,sortColumn),reqParams.isSortOrder()));
			// A page of object ids is fetched first and their full rows afterwards, so paging
			// counts objects rather than hierarchy rows.
			ArrayList<Long> rangedObjectIds = getRangedObjectIds(objectTypeIds,sortColumn);
			SelectQuery query = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"),reqParams.getCustomParams(),0);
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),rangedObjectIds.toArray(),8));
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),Long.valueOf(reqParams.getGenerationId()),0));
			query.setCriteria(criteria);
			HashMap hashMap= null;
			for(int index =0;index<totalColumns.size();index++)
			{
				hashMap = (HashMap) totalColumns.get(index);
				query.addSelectColumn(Column.getColumn(hashMap.get("TABLE_NAME").toString(),hashMap.get("ATTRIB_COLUMN_NAME").toString()));
				
			}
			query.addSelectColumn(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"));
			query.addSelectColumn(Column.getColumn(NESTED_TABLE,"UNIQUE_ID"));
			// Uses the same ordering as getRangedObjectIds. The merge below depends on the rows of
			// one object arriving one after another.
			query.addSortColumns(sortColumns);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator itr = dataObject.getRows(NESTED_TABLE);
			JSONObject json = null;
			String dn = "";
			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				JSONObject jsonObject = new JSONObject();
				String objectDN=row.get("OBJECT_DN").toString();
				// further rows of the same object only add their hierarchy path to the previous row
				if(dn.equalsIgnoreCase(objectDN)){
					json = (JSONObject) tableData.get(tableData.size()-1);
					// Each path is escaped before it is joined, so only the separator stays as
					// markup.
					String heirarchy = EscapeUtil.htmlEscape(row.get("HEIRARCHY").toString());
					heirarchy=heirarchy+",</br>"+json.getString("2077");
					json.put("2077",heirarchy);
					continue;
				}
				for(int index =0;index<totalColumns.size();index++)
				{
					 hashMap = (HashMap) totalColumns.get(index);
					 if(hashMap.get("ATTRIB_ID").toString().equals("2077")){
						 jsonObject.put(hashMap.get("ATTRIB_ID").toString(), 
						EscapeUtil.htmlEscape(row.get(hashMap.get("ATTRIB_COLUMN_NAME").toString()).toString()));
					 } else {
					 jsonObject.put(hashMap.get("ATTRIB_ID").toString(), 
							 row.get(hashMap.get("ATTRIB_COLUMN_NAME").toString()));
					 }
				}
					 // The previous DN changes only when a new object row is created.
					 dn=objectDN;
				
				Long objectTypeId  = Long.parseLong(row.get("OBJECT_TYPE_ID").toString());
				// sortCombinedRows uses this class name to order by object type.
				jsonObject.put("OBJECT_CLASS", objectNames[objectTypeId.intValue()-1]);
				tableData.add(jsonObject);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Orders by the object class's position in objectNames, always ascending, and then by a
	 * case-insensitive comparison of the sort attribute's value, reversed for descending order.
	 * Collections.sort is stable, so equal rows keep their chunk order.
	 */
	private void sortCombinedRows()
	{
		final String sortKey = String.valueOf(reqParams.getSortAttribId());
		final boolean ascending = reqParams.isSortOrder();
		final List names = Arrays.asList(objectNames);
		Collections.sort(tableData, new Comparator() {
			public int compare(Object first, Object second) {
				JSONObject a = (JSONObject) first;
				JSONObject b = (JSONObject) second;
				int result = names.indexOf(a.optString("OBJECT_CLASS")) - names.indexOf(b.optString("OBJECT_CLASS"));
				if (result != 0) {
					return result;
				}
				result = a.optString(sortKey, "").compareToIgnoreCase(b.optString(sortKey, ""));
				return ascending ? result : -result;
			}
		});
	}
	
	/**
	 * Counts the group rows joined from the selection data, applying the output filter and each
	 * search term to group columns.
	 */
	private void setTotalCount()
	{
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CVCInputSelectionData"));
			selectQuery.addJoin(new Join("CVCInputSelectionData","ADSMGroupGeneralDetails",new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
			selectQuery.addSelectColumn(new Column("ADSMGroupGeneralDetails","UNIQUE_ID").count());
			Criteria criteria = new Criteria(Column.getColumn("CVCInputSelectionData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),0);
			Criteria filterCriteria = TableViewQueryHandler.getOutputFilterCriteria("CVCInputSelectionData",reqParams);
			if(filterCriteria != null)
			{
				criteria = criteria.and(filterCriteria);
			}
			JSONObject searchJson = reqParams.getSearchStringJson();
			Iterator itr = searchJson.keys();
			while(itr.hasNext())
			{
				String searchCol = itr.next().toString();
				String searchText = searchJson.getString(searchCol);
				searchText ="*"+searchText+"*";
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails",searchCol),searchText,2));
			}
			selectQuery.setCriteria(criteria);
			totalResultCount = new Long(DBUtil.getCount(selectQuery).intValue());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds this chunk's count of distinct member objects to the running total.
	 */
	private void setTotalCountForHeirarchical()
	{
		try
		{
			ArrayList objectIds = FcJSONUtility.getJsonArrayAsList(reqParams.getObjectIdList());
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"),reqParams.getCustomParams(),0);
			// Unlike the tree view, no type criteria is added when no types are requested.
			if(objectIds.size() != 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"),objectIds.toArray(),8));
			}
			if(isIntersect){
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),chunkedCommonObjIds.toArray(),8));
			}
			JSONObject searchJson = reqParams.getSearchStringJson();
			String searchTxt = "";
			Iterator keySet = searchJson.keys();
			while(keySet.hasNext()){
				String columnName = keySet.next().toString();
				searchTxt = "*"+searchJson.getString(columnName)+"*";
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,columnName),searchTxt,2));
			}
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),Long.valueOf(reqParams.getGenerationId()),0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(new Column(NESTED_TABLE,"OBJECT_ID").distinct().count());
			// Three chunks with 120, 80 and 5 objects give a total of 205.
			totalResultCount = totalResultCount + new Long(DBUtil.getCount(selectQuery).intValue());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one page of member object ids in display order, with one result per distinct
	 * OBJECT_ID, type and sort value because of the grouping below.
	 */
	private ArrayList<Long> getRangedObjectIds(ArrayList objectTypeIds,String sortColumn)
	{
		ArrayList<Long> objectIds = new ArrayList<Long>();
		
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			List<SortColumn> sortColumns = new ArrayList<SortColumn>();
			sortColumns.add(new SortColumn(Column.getColumn(NESTED_TABLE, "OBJECT_TYPE_ID"),true));
			sortColumns.add(new SortColumn(Column.getColumn(NESTED_TABLE,sortColumn),reqParams.isSortOrder()));
			List<GroupByColumn>  groupByColumns = new ArrayList<GroupByColumn>();
			// The sort column is grouped as well so that it can be used in the ORDER BY.
			String[] columns = new String[]{"OBJECT_ID","OBJECT_TYPE_ID",sortColumn};
			for(int index =0;index<columns.length;index++)
			{
				groupByColumns.add(new GroupByColumn(Column.getColumn(NESTED_TABLE,columns[index]),true));
			}
			GroupByClause groupByClause = new GroupByClause(groupByColumns);
			SelectQuery query = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"),reqParams.getCustomParams(),0);
			criteria =criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),Long.valueOf(reqParams.getGenerationId()),0));
			if(objectTypeIds.size() != 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"),objectTypeIds.toArray(),8));
			}
			// In intersect mode the whole chunk is returned and initDataSource cuts the page
			// afterwards; otherwise the query itself applies the range.
			if(isIntersect){
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),chunkedCommonObjIds.toArray(),8));
			}else{
				query.setRange(new Range(reqParams.getFromIndex(),reqParams.getRange()));
			}
			JSONObject searchJson = reqParams.getSearchStringJson();
			String searchTxt = "";
			Iterator keySet = searchJson.keys();
			while(keySet.hasNext()){
				String columnName = keySet.next().toString();
				searchTxt = "*"+searchJson.getString(columnName)+"*";
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,columnName),searchTxt,2));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(NESTED_TABLE,"OBJECT_ID"));
			query.addSortColumns(sortColumns);
			query.setGroupByClause(groupByClause);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet=relationalAPI.executeQuery(query, connection);
			while(dataSet.next())
			{
				objectIds.add(dataSet.getAsLong("OBJECT_ID"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return objectIds;
	}
	
	/**
	 * Builds a subquery of objects in group parentIds[0] that are reached via any of parentIds,
	 * and returns a criteria comparing OBJECT_ID with that subquery; it returns null if building
	 * fails.
	 */
	private Criteria getDuplicateCriteria(List<String> parentIds)
	{
		boolean isDuplicate = false;
		
		Criteria duplicateCriteria = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"),parentIds.get(0),0);
			criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"MEMBER_VIA_GROUP_ID"),parentIds.toArray(),8));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE,"OBJECT_ID").distinct());
			duplicateCriteria = new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_ID"),new DerivedColumn("OBJECT_ID", selectQuery),9);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duplicateCriteria;
	}
	
	/**
	 * Counts distinct member objects per MEMBER_VIA_GROUP_ID under the root group, honouring the
	 * type filter and, when given, the duplicate criteria.
	 */
	private HashMap<String,Long> getSubGroupObjectCountForTreeView(Long generationId,String rootId,ArrayList objectTypeIds,Criteria hideDuplicateCriteria)
	{
		Integer objectCount = 0;
		HashMap<String,Long> subGroupIdVsTotalCount = new HashMap<String,Long>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NESTED_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(NESTED_TABLE,"GROUP_ID"),rootId,0);
			criteria =criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"REPORT_GENERATION_ID"),generationId,0));
			if(hideDuplicateCriteria!= null)
			{
				criteria = criteria.and(hideDuplicateCriteria);
			}
			if(objectTypeIds.size() != 0)
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"),objectTypeIds.toArray(),8));
			}
			else
			{
				criteria = criteria.and(new Criteria(Column.getColumn(NESTED_TABLE,"OBJECT_TYPE_ID"),objectTypes,8));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE,"OBJECT_ID","COUNT").distinct().count());
			selectQuery.addSelectColumn(Column.getColumn(NESTED_TABLE,"MEMBER_VIA_GROUP_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			List<Column> groupByList = new ArrayList<Column>();
			groupByList.add(Column.getColumn(NESTED_TABLE,"MEMBER_VIA_GROUP_ID"));
			selectQuery.setGroupByClause(new GroupByClause(groupByList));
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			
			while(dataSet.next())
			{
				// Keys are stored as strings to match objectId.toString() in setTreeView.
				subGroupIdVsTotalCount.put(dataSet.getAsString("MEMBER_VIA_GROUP_ID"),dataSet.getAsLong(1));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return subGroupIdVsTotalCount;
	}
	
	/**
	 * Builds the node label from the escaped name and the escaped bracketed DN. A circular group
	 * gets a marker, and any other node with a nonzero count gets a span such as "12 objects".
	 */
	private String getUIDesignedText(String name,String dn,Long objectCount,boolean isCircular,AdventNetResourceBundle rb)
	{
		String text = "";
		text = EscapeUtil.htmlEscape(name) + "<span class= \"grey-txt-drk admp-fs-10 admp-ml-7\"" +">"+" [" + EscapeUtil.htmlEscape(dn)+ "]" + "</span>";
		if(isCircular){
		text = text + "<span class= \"admp-fs-10 admp-fc-ad\">"+rb.getString("admp.reports.common.result_view.text_tree_view.circular_grp") + "</span>";
		}
		if(!isCircular && !objectCount.equals(0L))
		{
			text = text +"<span class=\"obj-count\">"+objectCount.toString()+" "+ rb.getString("admp.reports.common.result_view_text_tree_view.objects")+ "</span>";
		}
		return text;
	}
	
	/**
	 * Runs the union or intersect query for the CVC data and records the unique id of every
	 * returned row in commonObjIds, in query order and without removing duplicates.
	 */
	private void setCommonObjectIds(){
		
		DataSet dataSet = null;
		Connection connection = null;
		
		try {
			HashMap queryTemplate = null;
			Hashtable objectIdVsColumnListMap = new Hashtable();
			// Requests the SAM_ACCOUNT_NAME and OBJECT_CLASS attribute list for each object id of
			// the CVC data.
			ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());
			ArrayList<String> selectColumns = new ArrayList<String>();
			selectColumns.add("SAM_ACCOUNT_NAME");
			selectColumns.add("OBJECT_CLASS");
			for (int index = 0; index < objectIdList.size(); index++) {
				Integer objectId = (Integer) objectIdList.get(index);
				objectIdVsColumnListMap.put(objectId,RVColumnUtil.getObjectIdAttributeList(reqParams.getCvcDataId(), objectId, selectColumns));
			}
			Row queryIdRow = dataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);
			String tableKey = queryIdRow.get("TABLE_KEY").toString();
			// The table key column is added only after the per-object attribute lists have been
			// requested.
			selectColumns.add(tableKey);
			queryIdRow = dataObject.getRow(RVCConstants.SELECTSQLSTRING_TABLE);
			String selectQueryKey = (String) queryIdRow.get(RVCConstants.QUERY_KEY);
			String resultTableName = "ADSMMembersReportResult";
			boolean sortByObjectclass = true;
			queryTemplate = TableViewQueryHandler.getUnionIntersectQuery(selectColumns, reqParams,selectQueryKey, resultTableName,tableKey, objectIdList, objectIdVsColumnListMap, true,sortByObjectclass);
			logger.log(Level.FINE, "Final Union Select Query"+ SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey, queryTemplate));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			
			dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, queryTemplate, connection);
			while(dataSet.next()){
				String guid = (dataSet.getValue(tableKey)).toString();
				// Each table key value is converted through ObjectUVHCache into the unique id used
				// by the nested-members queries.
				commonObjIds.add(ObjectUVHCache.getInstance().getUniqueId(guid));
			}
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the query fails, so the connection is returned in every case.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	
}
