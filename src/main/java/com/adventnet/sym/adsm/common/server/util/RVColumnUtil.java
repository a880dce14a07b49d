/*
 * Reads and writes the attribute (column) lists that report result views use, working from
 * persistence tables keyed by report, login, filter or CVC data id. Most readers join
 * ADSMAttributeDetails to a per-report table, select the fields named in
 * RVCConstants.rvTableModelColumnList, and turn each row into a HashMap through
 * getViewColumnList(DataObject, String[], String) or CommonUtil.getListOfHash. When a login has no
 * saved rows, several readers run the same query again for CommonUtil.ADMIN_LOGIN_ID. The CVC
 * readers stop at RVCConstants.RVC_COLUMN_LIMIT_SIZE entries. The writers rebuild ADSMTotalReports
 * for one object and then make the view list agree with it. Most methods catch exceptions and
 * return what they had built so far, which is null or a partial list.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Only static methods and no fields, so calls share no state apart from the persistence layer and
 * caches reached through CommonUtil.
 */
public class RVColumnUtil
{
	
	/** Method introduced to get the iam-app-id of a report */
	public static Integer getIamAppIdForReportId(Integer reportId)
	{
		// Stays 0 when the lookup throws, so callers get 0 rather than an exception for a report
		// with no ADMPReportsCVC row.
		Integer iamAppId = 0;
		
		try
		{
			// Loads the whole ADMPReportsCVC table from the cached persistence with no criteria,
			// then picks the report's row in memory on the next lines.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPReportsCVC", (Criteria) null); 
			Criteria criteria = new Criteria(Column.getColumn("ADMPReportsCVC", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			Row row = dataObject.getRow("ADMPReportsCVC", criteria);
			iamAppId = (Integer)row.get("IAM_APP_ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return iamAppId;
	}

	/**
	 * Collects ATTRIB_ID from every CVCColumnCustomData row in the given data object whose
	 * OBJECT_ID matches, in the object's row order. It returns an empty list when nothing matches,
	 * and null if reading the rows throws before the list is created.
	 */
	public static ArrayList getAttributeList(DataObject cvcDataObject, Integer objectId)
	{
		ArrayList<Integer> objectIdList = null;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("CVCColumnCustomData","OBJECT_ID"), objectId, QueryConstants.EQUAL);
			Iterator it = cvcDataObject.getRows("CVCColumnCustomData", criteria);
			objectIdList = new ArrayList<Integer>();
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				objectIdList.add((Integer)row.get("ATTRIB_ID"));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return objectIdList;
	}
	
	/**Method to get the column list from CVConfigurationData*/
	public static ArrayList<Integer> getAttributeListFromCVC(DataObject cvcDataObject, ArrayList objectIdList, Boolean isUnion, Integer reportId, Long loginId, Boolean advancedScheduler, Boolean isRestApi)
	{
		ArrayList<Integer> attribIdList = null;
		try {
			attribIdList = new ArrayList<Integer>();
			// The data object must hold a CVConfigurationData row, because its CVC_DATA_ID drives
			// both the report lookup below and the union query.
			Row cvcDataRow = cvcDataObject.getFirstRow("CVConfigurationData");
			Long cvcDataId = (Long)cvcDataRow.get("CVC_DATA_ID");
			ArrayList reportColumnList = new ArrayList();
			// Non-union order: the saved report columns come first. Next come the UI-mandatory
			// attributes, added only for REST calls that have no saved columns. Any other custom
			// columns then fill the slots left, with index counting every id added.
			if(!isUnion)
			{
				int index =0;
				// Outside the advanced scheduler, the reportId and loginId passed in are replaced
				// by the ADMPReportsCVCData row for this CVC data id. Only the first object id is
				// used to read the saved columns.
				if(!advancedScheduler)
				{
					Criteria crit = new Criteria(Column.getColumn("ADMPReportsCVCData","CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL);
					DataObject dataObject = CommonUtil.getPersistence().get("ADMPReportsCVCData", crit);
					Row cvcDatarow = dataObject.getFirstRow("ADMPReportsCVCData");
					reportId = (Integer)cvcDatarow.get("REPORT_ID");
					loginId = (Long) cvcDatarow.get("LOGIN_ID");
					reportColumnList = ColumnCustomizationHandler.getReportColumnList(reportId, (Integer)objectIdList.get(0), loginId);
				}else
				{
					reportColumnList = ColumnCustomizationHandler.getReportColumnList(reportId, (Integer)objectIdList.get(0), loginId);
				}
				
				// These ids keep the row order of cvcDataObject, not the order of
				// reportColumnList, and they are not checked against the limit. index still counts
				// them, so the fill loop below gets fewer slots. For example, with a limit of 10
				// and 4 saved columns matched, at most 6 more are added.
				if(!reportColumnList.isEmpty()){
					Criteria criteria = new Criteria(Column.getColumn("CVCColumnCustomData","OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("CVCColumnCustomData","ATTRIB_ID"), reportColumnList.toArray(), QueryConstants.IN));
					Iterator it = cvcDataObject.getRows("CVCColumnCustomData", criteria);
					while(it.hasNext())
					{
						Row row = (Row)it.next();
						Integer cvcAttribId = (Integer)row.get("ATTRIB_ID");
						attribIdList.add(cvcAttribId);
						index ++;
					}
				}
				else if(isRestApi){
					// Used only when the report has no saved columns and the call comes from REST.
					// The loop condition stops at the column limit.
					ArrayList uiMandatoryAttribList = ReportAttributesUtil.getUIMandatoryAttribs(reportId, objectIdList);
					for(int counter=0; counter < uiMandatoryAttribList.size() && index < RVCConstants.RVC_COLUMN_LIMIT_SIZE; counter++, index++){
						attribIdList.add((Integer)uiMandatoryAttribList.get(counter));
					}
				}

				// NOT_IN keeps any id chosen above from being added twice. The loop stops once
				// index reaches the limit.
				Criteria criteria = new Criteria(Column.getColumn("CVCColumnCustomData","OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("CVCColumnCustomData","ATTRIB_ID"), attribIdList.toArray(), QueryConstants.NOT_IN));
				Iterator it = cvcDataObject.getRows("CVCColumnCustomData", criteria);
				while(it.hasNext() && index < RVCConstants.RVC_COLUMN_LIMIT_SIZE )
				{
					Row row = (Row)it.next();
					Integer cvcAttribId = (Integer)row.get("ATTRIB_ID");
					attribIdList.add(cvcAttribId);
					index ++;
				}

			}
			else
			{				
				// Union views are resolved with a database query rather than from the data object
				// passed in.
				attribIdList = getAttributeListForUnionTypeView(objectIdList, cvcDataId);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attribIdList;
	}
	
	/**
	 * The left join starts from ADSMSubTabAttributeMapping, but the criteria test
	 * CVCColumnCustomData columns, so only mapping rows with a matching custom-data row for these
	 * objects and this CVC data id come back. The result is their distinct UNIQUE_ATTRIB_ID values
	 * in result order, capped at the column limit.
	 */
	private static ArrayList<Integer> getAttributeListForUnionTypeView(ArrayList objectIdList, Long cvcDataId){
		ArrayList<Integer> attribIdList = null;
		DataSet dataSet = null;
		Connection connection = null;
		
		try
		{
			attribIdList = new ArrayList<Integer>();
			SelectQuery sq =  new SelectQueryImpl(Table.getTable("ADSMSubTabAttributeMapping"));
			Join join = new Join("ADSMSubTabAttributeMapping", "CVCColumnCustomData", new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"}, Join.LEFT_JOIN);
			sq.addSelectColumn(Column.getColumn("ADSMSubTabAttributeMapping","UNIQUE_ATTRIB_ID"));			
			Criteria baseCriteria = new Criteria(Column.getColumn("CVCColumnCustomData","OBJECT_ID"), objectIdList.toArray(), QueryConstants.IN);
			baseCriteria  = baseCriteria .and(new Criteria(Column.getColumn("CVCColumnCustomData","CVC_DATA_ID"), cvcDataId, QueryConstants.EQUAL));
			sq.setCriteria(baseCriteria);
			sq.addJoin(join);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection  = relationalAPI.getConnection();
			dataSet  = relationalAPI.executeQuery(sq,connection);
			int index = 0;
			// Nulls are skipped and duplicates are not counted, so index counts distinct ids only.
			// For example, rows 7, null, 7, 9 give [7, 9] with index 2.
			while(dataSet.next() && index < RVCConstants.RVC_COLUMN_LIMIT_SIZE)
			{
				if((dataSet.getValue("UNIQUE_ATTRIB_ID")) == null ){
					continue;
				}
				Integer attribid = (Integer)dataSet.getValue("UNIQUE_ATTRIB_ID");
				if(!attribIdList.contains(attribid)){
					attribIdList.add(attribid);
					index++;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, so the connection taken above is released even
			// when the query throws.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return attribIdList;
	}
	
	
	/**
	 * Reads the columns saved for a login and filter in ADSMRVToViewColumns, sorted by PRIORITY
	 * ascending, as maps that can carry SEARCH_VALUES. It returns null, not an empty list, when
	 * nothing is saved or the query throws.
	 */
	public static ArrayList getColumnList(Long loginId, int filterId){
		ArrayList attributeList = null;
		try
		{
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMRVToViewColumns");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ADSMRVToViewColumns","LOGIN_ID"),loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRVToViewColumns","FILTER_ID"), filterId, QueryConstants.EQUAL));
			for(int i=0;i<RVCConstants.rvTableModelColumnList.length;i++)
			{
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",RVCConstants.rvTableModelColumnList[i]));
			}
			selectQuery.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRVToViewColumns", "PRIORITY"), true);
			selectQuery.addSortColumn(sortcolumn);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				attributeList = getViewColumnList(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;
	}
	/**Returns only the columns that are not in the view list*/
	public static ArrayList getEditColumn(Long loginId, int reportId, int filterID, ArrayList viewList){
		// Maps are compared with HashMap equality, so a total entry stays hidden only if viewList
		// holds a map with the same keys and values. viewList therefore has to be built the same
		// way as the total list, through getViewColumnList(DataObject, ...).
		ArrayList totalList = getTotalColumnList(loginId, reportId, filterID);
		ArrayList nonVisibleList = new ArrayList();
	
		for(int i = 0; i < totalList.size(); i++){
			
			HashMap prop = (HashMap)totalList.get(i);
			if(!viewList.contains(prop)){
				nonVisibleList.add(prop);
			}

		}
		return nonVisibleList;
	}

	/**
	 * For each object of the filter, loads every attribute whose ATTRIB_ID lies in that object
	 * class's inclusive start-to-end range, and appends them in object order. Maps built by
	 * getListOfHash get no SEARCH_VALUES entry. If one object throws, the objects handled before
	 * it are kept.
	 */
	public static ArrayList getAllAttributesForFilter(Integer filterID){
		ArrayList attributeList = new ArrayList();
		try
		{
			String tableName= "ADSMAttributeDetails";
			ArrayList objectsList = RVUtil.getObjectIdsList(filterID);
			for(int i = 0; i < objectsList.size(); i++ ){
				Integer objectID = (Integer)objectsList.get(i);
				Criteria objcrit = new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getStartRange(), QueryConstants.GREATER_EQUAL);
				objcrit =objcrit.and(new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getEndRange(), QueryConstants.LESS_EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, objcrit);
				if(!dataObject.isEmpty()){
					attributeList.addAll(CommonUtil.getListOfHash(dataObject, RVCConstants.rvTableModelColumnList, tableName));
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;	
	}

	/**Gets the view columns of a report for the login, falling back to the admin's columns*/
	public static ArrayList getViewColumnList(Long loginId, int reportId){
		// Stays null only if building or running the query throws.
		ArrayList attributeList = null;
		try
		{
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMViewReports");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ADSMViewReports","REPORT_ID"),reportId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMViewReports","LOGIN_ID"), loginId, QueryConstants.EQUAL));
			for(int i=0;i<RVCConstants.rvTableModelColumnList.length;i++)
			{
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",RVCConstants.rvTableModelColumnList[i]));
			}
			selectQuery.setCriteria(criteria);
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports","PRIORITY_ID"), true);
			selectQuery.addSortColumn(sortcolumn);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			// The admin fallback reuses selectQuery and swaps only the criteria, so the join, the
			// selected columns and the PRIORITY_ID sort stay the same.
			if(!dataObject.isEmpty()){
				attributeList = CommonUtil.getListOfHash(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails");
			}
			else
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMViewReports","REPORT_ID"),reportId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ADSMViewReports","LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, QueryConstants.EQUAL));
				selectQuery.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				attributeList = CommonUtil.getListOfHash(dataObj, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Per-login view columns for each object of the filter, ordered by PRIORITY_ID, with the admin
	 * fallback applied to each object separately.
	 */
	public static ArrayList getViewColumnList(Long loginId, int reportId,  int filterID){
		ArrayList objectsList = RVUtil.getObjectIdsList(filterID);
		return getViewColumnList("ADSMViewReports", loginId, reportId, objectsList, "PRIORITY_ID");

	}
	/**
	 * The table name makes the shared reader add IS_VIEWABLE = true. No sort column is passed, so
	 * the database decides the order.
	 */
	public static ArrayList getTotalColumnList(Long loginId, int reportId,  int filterID){
		ArrayList objectsList = RVUtil.getObjectIdsList(filterID);
		return getViewColumnList("ADSMTotalReports", loginId, reportId, objectsList, null);

	}

	/**
	 * Lists every ADSMModifiedColumns attribute of the report for all logins, unsorted, as
	 * getListOfHash maps. It returns an empty list when there are none or on error.
	 */
	public static ArrayList getMgmtViewColumnList(int reportId)
	{
		ArrayList attributeList = new ArrayList();
		try
		{
			
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable("ADSMModifiedColumns");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("ADSMModifiedColumns","REPORT_ID"),reportId, QueryConstants.EQUAL);
			for(int j=0;j<RVCConstants.rvTableModelColumnList.length;j++)
			{
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",RVCConstants.rvTableModelColumnList[j]));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				
				attributeList.addAll(CommonUtil.getListOfHash(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails"));
			}
			
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;
	}
	
	/**
	 * Runs one query per object id and joins the results in object order. When a login has no rows
	 * for an object, only that object falls back to the admin rows. With a null loginId neither
	 * query filters by login, so the fallback repeats the first query.
	 */
	public static ArrayList getViewColumnList(String tableName, Long loginId, Integer reportId, ArrayList objectsList, String sortCol)
	{
		ArrayList attributeList = new ArrayList();
		try
		{
			for(int i = 0; i < objectsList.size(); i++ ){
			Integer objectID = (Integer)objectsList.get(i);
			// Restricts ATTRIB_ID to the object class's inclusive range, so rows that belong to
			// other objects of the same report are left out.
			Criteria objcrit = new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getStartRange(), QueryConstants.GREATER_EQUAL);
			objcrit =objcrit.and(new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getEndRange(), QueryConstants.LESS_EQUAL));
			
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable(tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin(new Join(baseTable, joinTable, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(tableName,"REPORT_ID"),reportId, QueryConstants.EQUAL);
			// Only the total table has IS_VIEWABLE, and the same test is repeated in the fallback
			// so both queries filter alike.
			if(tableName.equalsIgnoreCase("ADSMTotalReports"))
			{
			 criteria = criteria.and(new Criteria(Column.getColumn(tableName,"IS_VIEWABLE"), true, QueryConstants.EQUAL));
			}
			if(loginId != null){
				criteria = criteria.and(new Criteria(Column.getColumn(tableName,"LOGIN_ID"), loginId, QueryConstants.EQUAL));
			}
			criteria = criteria.and(objcrit);
			for(int j=0;j<RVCConstants.rvTableModelColumnList.length;j++)
			{
				selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails",RVCConstants.rvTableModelColumnList[j]));
			}
			selectQuery.setCriteria(criteria);
			
			if(sortCol != null){
			SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName,sortCol), true);
			selectQuery.addSortColumn(sortcolumn);
			}
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				attributeList.addAll(getViewColumnList(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails"));
			}
			else
			{
				// Builds the criteria again rather than changing the first one, with the admin
				// login in place of loginId and the range criteria kept.
				Criteria crit = new Criteria(Column.getColumn(tableName,"REPORT_ID"),reportId, QueryConstants.EQUAL);
				if(tableName.equalsIgnoreCase("ADSMTotalReports"))
				{
					crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_VIEWABLE"), true, QueryConstants.EQUAL));
				}
				if(loginId != null){
					crit = crit.and(new Criteria(Column.getColumn(tableName,"LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, QueryConstants.EQUAL));
				}
				crit = crit.and(objcrit);
				selectQuery.setCriteria(crit);
				DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
				attributeList.addAll(getViewColumnList(dataObj, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails"));
			}
		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;
	}


	/**
	 * Turns each row into a map holding only the non-null fields named in propArray, in row order.
	 * Every row needs a non-null ATTRIB_ID, because it is read and compared without a null check.
	 * Exceptions go to the caller.
	 */
	public static ArrayList getViewColumnList(DataObject dataObj, String[] propArray, String tableName) throws Exception {
		
		Iterator it = null;
		ArrayList list = new ArrayList();
		HashMap p = null;
		it = dataObj.getRows(tableName);
		while(it.hasNext()){
			Row r = (Row)it.next();
			p = new HashMap();
			for(int i = 0;i < propArray.length;i++){
				String s = propArray[i];
				if(r.get(s)!=null) {
					p.put(s , r.get(s));
				}
			}
			//Attributes 1034 and 3021 get Enabled/Disabled search values
			Integer attribId = (Integer)r.get("ATTRIB_ID");
			// The same key string is both label and value for each option. The first option has an
			// empty value, so picking the select prompt gives an empty search value.
			if(attribId.equals(1034) || attribId.equals(3021))
			{
				ArrayList searchValues = new ArrayList();
				//PLEASE SELECT
				HashMap opt = new HashMap();
				opt.put("label","admp.common.text.select_option");
				opt.put("value","");
				searchValues.add(opt);

				HashMap opt1 = new HashMap();
				opt1.put("label", "admp.reports.user.customized_column_values.Enabled");
				opt1.put("value", "admp.reports.user.customized_column_values.Enabled");
				searchValues.add(opt1);


				HashMap opt2 = new HashMap();
				opt2.put("label", "admp.reports.user.customized_column_values.Disabled");
				opt2.put("value", "admp.reports.user.customized_column_values.Disabled");
				searchValues.add(opt2);
				p.put("SEARCH_VALUES",searchValues);
			}

			// A new map is made for every row, so no two entries share one map.
			list.add(p);
		}
		return list;
	}
	
	/**
	 * Scheduler requests that are not all-view exports get the CVC-selected columns of the first
	 * object id. The persistence get adds no sort, so their order is not set. Other requests get
	 * the login and filter view columns. Both paths return null when nothing is found.
	 */
	public static ArrayList getColumnList(RVReqParams reqParams,boolean isForScheduler){
		ArrayList attributeList = null;
		try
		{
			if(isForScheduler && !reqParams.isAllViewExport()){
				Long cvcDataModelId = reqParams.getCvcDataId();
				Integer objectId = (Integer)reqParams.getObjectIdList().get(0);
				ArrayList<Integer> cvcSelectedColumnList = CVCDataUtil.getAttributeList(cvcDataModelId,objectId);
				Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),cvcSelectedColumnList.toArray(),QueryConstants.IN);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails",criteria);
				if(!dataObject.isEmpty()){
					attributeList = getViewColumnList(dataObject, RVCConstants.rvTableModelColumnList, "ADSMAttributeDetails");
				}
			}
			else{
				attributeList = getColumnList(reqParams.getLoginId(),reqParams.getFilterId());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return attributeList;
	}

	/**
	 * Runs the join query on the attribute ids selected for the CVC data id and object, with one
	 * map of five fields per row, COLUMN_ALIAS_NAME coming from the subtab mapping. The object's
	 * mandatory attributes are then added after them.
	 */
	public static ArrayList getObjectIdAttributeList(Long cvcDataId, Integer objectId,ArrayList<String> distinctColumnAliasList)
	{
		ArrayList attributeList = null;
		DataSet dataSet  = null;
		Connection connection = null;
		try
		{
		attributeList = new ArrayList();
		
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection  = relationalAPI.getConnection();
		
		Table baseTable = Table.getTable("ADSMAttributeDetails");
		Table joinTable1 = Table.getTable("ADSMSubTabAttributeMapping");
		SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
		selectQuery.addJoin(new Join(baseTable, joinTable1, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),CVCDataUtil.getAttributeList(cvcDataId,objectId).toArray(), QueryConstants.IN);
			
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMSubTabAttributeMapping","COLUMN_ALIAS_NAME"));
			
			String[] columnList = new String[]{"ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","ATTRIB_ID","TABLE_NAME","COLUMN_ALIAS_NAME"};
			selectQuery.setCriteria(criteria);
			dataSet  = relationalAPI.executeQuery(selectQuery,connection);
		HashMap rowData = null;
			// Holds the ids returned by the query, so a mandatory attribute that was already
			// selected is not added again.
			ArrayList checkList = new ArrayList();
			while(dataSet.next())
			{
				rowData = new HashMap<>();
				for(String column : columnList){					
					rowData.put(column, dataSet.getValue(column));
				}
				checkList.add(dataSet.getValue("ATTRIB_ID"));
				attributeList.add(rowData);
			}
			
			// If this step throws, the list keeps the query rows already added, and the finally
			// block still closes the connection.
			ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(objectId);
			for(int i=0;i<queryMandatoryAttribList.size();i++)
			{
				HashMap attributeProperties = (HashMap)queryMandatoryAttribList.get(i);
				Integer attribId = (Integer)attributeProperties.get("ATTRIB_ID");
				//Mandatory attributes not already selected are appended
				if(!checkList.contains(attribId)) {
					attributeList.add(attributeProperties);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return attributeList;

	}
	

	/** Returns the all-view attributes of the given object,
	 * followed by the mandatory attributes that are not already present.
	 */
	public static ArrayList getObjectIdAllViewAttributeList(Integer objectId)
	{
		ArrayList attributeList = null;
		DataSet dataSet  = null;
		Connection connection = null;
		try
		{
			attributeList = new ArrayList();
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection  = relationalAPI.getConnection();
			
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable1 = Table.getTable("ADSMSubTabAttributeMapping");
			SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
			selectQuery.addJoin(new Join(baseTable, joinTable1, new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
			// The ids come from a fixed table keyed by object id. Any object id other than 1 to 4
			// gives an empty array.
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),getAllViewAttribIdArray(objectId), QueryConstants.IN);

			
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMSubTabAttributeMapping","COLUMN_ALIAS_NAME"));
			
			String[] columnList = new String[]{"ATTRIB_DISP_NAME","ATTRIB_COLUMN_NAME","ATTRIB_ID","TABLE_NAME","COLUMN_ALIAS_NAME"};
			selectQuery.setCriteria(criteria);
			dataSet  = relationalAPI.executeQuery(selectQuery,connection);

			ArrayList checkList = new ArrayList();
			while(dataSet.next())
			{
				HashMap rowData = new HashMap();
				for(String column : columnList){					
					rowData.put(column, dataSet.getValue(column));
				}
				checkList.add(dataSet.getValue("ATTRIB_ID"));
				attributeList.add(rowData);
			}
			
			ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(objectId);
			for(int i=0;i<queryMandatoryAttribList.size();i++)
			{
				HashMap attributeProperties = (HashMap)queryMandatoryAttribList.get(i);
				Integer attribId = (Integer)attributeProperties.get("ATTRIB_ID");
				//Mandatory attributes not already selected are appended
				if(!checkList.contains(attribId)) {
					attributeList.add(attributeProperties);
				}
			}
			

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return attributeList;

	}		
	
	/**
	 * Returns fixed id arrays for object ids 1 to 4 and an empty array for any other id.
	 */
	private static Integer[] getAllViewAttribIdArray(Integer objectId)
	{
		if(objectId.intValue() == 1)
		{
			return new Integer[]{1067, 1006, 1008, 1009, 1142, 1143};
		}
		else if(objectId.intValue() == 2)
		{
			return new Integer[]{2021, 2043, 2010, 2020, 2047, 2047, 2001};
		}
		else if(objectId.intValue() == 3)
		{
			return new Integer[]{3016, 3015, 3032, 3013, 3001, 3001};
		}
		else if(objectId.intValue() == 4)
		{
			return new Integer[]{10006, 10007, 10006, 10047, 10048, 10032};
		}
		return new Integer[]{};
	}
	
	/**
	 * Pulls ATTRIB_ID out of each map, keeping list order. A map without that key adds a null.
	 */
	public static ArrayList getAttributeIds(ArrayList attribDetailsList)
	{
		ArrayList attribIds = new ArrayList(); 
		for(int i=0; i<attribDetailsList.size(); i++)
		{
			HashMap hash = (HashMap)attribDetailsList.get(i);
			attribIds.add(hash.get("ATTRIB_ID"));
		}
		return attribIds;
	}
	
	/**Method for saving List of columns*/
	public static void saveTotalColumns(Long loginId, Integer reportID, Integer objectID, ArrayList attribList,boolean deleteAndAdd)
	{
		try
		{
			// Rebuilds one object's total columns: it deletes this login's rows for the report
			// inside the object's attribute range, then inserts one row per id in attribList.
			// Totals of other objects in the same report are not touched.
			String tableName = "ADSMTotalReports";
			Criteria crit = new Criteria(Column.getColumn(tableName,"LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"REPORT_ID"), reportID, QueryConstants.EQUAL));
			Criteria objcrit = new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getStartRange(), QueryConstants.GREATER_EQUAL);
			objcrit =objcrit.and(new Criteria(Column.getColumn(tableName,"ATTRIB_ID"), DirectoryObjectAPI.getInstance().getObjectClass(objectID).getEndRange(), QueryConstants.LESS_EQUAL));
			crit = crit.and(objcrit);
			// Deleting by range first means that attributes missing from attribList are removed,
			// not left next to the new rows.
			CommonUtil.getPersistence().delete(crit);
			DataObject attributeDO = CommonUtil.getPersistence().constructDataObject();

			for(int i=0;i<attribList.size();i++){
				Row row = new Row(tableName);
				row.set("LOGIN_ID", loginId);
				row.set("REPORT_ID",reportID);
				row.set("ATTRIB_ID",attribList.get(i));
				attributeDO.addRow(row);
			}
			// Writes all new rows in one update call. An empty attribList leaves the object with
			// no total rows for this login.
			CommonUtil.getPersistence().update(attributeDO);
			// Runs only after the delete and the update succeed, because an exception earlier
			// jumps straight to the catch.
			ReportAttributesUtil.resetAttributeList(reportID, loginId, objectID);
			 
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void checkViewColumns(Long loginId, Integer reportId, Integer objectID, ArrayList<Integer> newAttribs,Boolean isNewAttribs)
	{
		try
		{
			// Get Total List and List of Selected columns 
			ArrayList objectsList  = new ArrayList(); 
			objectsList.add(objectID);
			// Both lists go through the shared reader, so either one may be the admin's list when
			// the login has none. The view list keeps its PRIORITY_ID order.
			ArrayList totalList = getAttributeIds(getViewColumnList("ADSMTotalReports", loginId,  reportId, objectsList, null));
			ArrayList viewList = getAttributeIds(getViewColumnList("ADSMViewReports", loginId, reportId, objectsList, "PRIORITY_ID"));
			
			// remove(i) removes by position, and i-- rechecks the element that moves into that
			// slot. For example, view [5, 8, 9] with total [5, 9] removes 8 at i = 1, then looks
			// at 9 at the same position.
			for(int i=0;i<viewList.size() ; i++){
				
				if(!totalList.contains(viewList.get(i))){
					viewList.remove(i);
					i--;
				}
				
			}
			// New ids are added at the end, after the kept columns, and ids already in the list
			// are skipped, so the existing priority order stays the same.
			if(isNewAttribs){
				for(int i=0;i<newAttribs.size() ; i++){
					
					if(!viewList.contains(newAttribs.get(i))){
						viewList.add(newAttribs.get(i));
					}
					
				}
			}
				// The array order is the final column order handed to ColumnCustomizationHandler
				// for this report, login and object.
				Integer[] viewColumn = new Integer[viewList.size()];
				viewList.toArray(viewColumn);
				ColumnCustomizationHandler.updateReportsColumnList(viewColumn,reportId,loginId,objectID);
			 
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	

}
