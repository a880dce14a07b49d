package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.replication.ReplicationConstants;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class is used to handle report result
 *
 */
public class ReportResultUtil {

    /**
     * This method is used to get Group report result rows
     * @param generationId
     * @param baseTableName
     * @param resultTableName
     * @param tableNames
     * @param columnList
     * @param attributeList
     * @param crit
     * @param sortAttributeProp
     * @param ascending
     * @param startIndex
     * @param numOfObjects
     * @param multipleValuesSids
     * @param isRelationTypeExists
     * @param tableKey
     * @param reportId
     * @param loginId
     * @param primaryColumn
     * @param primaryColumnSortOrder
     * @param uniqueIdList
     * @return
     * @throws JSONException
     */
    public static JSONObject getGroupResultRows(Long generationId,
            String baseTableName, String resultTableName, ArrayList tableNames,
            ArrayList columnList, JSONArray attributeList,
            Criteria crit, JSONObject sortAttributeProp, boolean ascending,
            int startIndex, int numOfObjects,
            JSONObject multipleValuesSids,
            boolean isRelationTypeExists, String tableKey,
            Integer reportId, Long loginId, JSONObject primaryColumn, Boolean primaryColumnSortOrder,ArrayList<Long> uniqueIdList)
            throws JSONException {
        Connection connection = null;
        DataSet dataSet = null;
        DataSet primColDataSet = null;

        JSONObject resultJSON = new JSONObject();
        JSONObject resultRowMap = new JSONObject();
        JSONArray primColList = new JSONArray();
        JSONObject primColIdVsValue = new JSONObject();
        Hashtable guidVsTableKey = new Hashtable();
        Integer count = 0;
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
            JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
            
            String primUniqueColName = primUniqueCol.getString("ATTRIB_COLUMN_NAME");
            String primUniqueColTable = primUniqueCol.getString("TABLE_NAME");

            String primValueColName = primValueCol.getString("ATTRIB_COLUMN_NAME");
            String primValueColTable = primValueCol.getString("TABLE_NAME");

            //The primary columns by which the result rows are grouped
            Column primCol = Column.getColumn(primUniqueColTable, primUniqueColName);
            Column primValCol = Column.getColumn(primValueColTable, primValueColName);

            Criteria genCri = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            Criteria crit1 = (crit != null) ? crit.and(genCri) : genCri;
            SortColumn primSortcolumn = new SortColumn(primValCol, primaryColumnSortOrder);

            Table baseTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            //Remove the ADSMReplErrorDetails table from the table name list for replication reports
            if(ReplicationUtil.isReplicationReport(reportId) && tableNames.contains("ADSMReplErrorDetails")){
            	tableNames.remove("ADSMReplErrorDetails");
            }
            
            //Add all the tables involved in the report
            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, 2);
                query.addJoin(join);
            }

            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            //Page specific on-click configuration of the report
            String onClickText = (String) reportRow.get("ONCLICK_TEXT");
            
            //Base on the onclick text the attributes should be added
            JSONObject onClickTextJSON = getOnClickTextAttribsJSON(onClickText); 
            JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
            if(onClickTextAttribJSON != null){
            	// Tables found here are added to tableNames only after the joins above have been
            	// built from that list, so this changes the caller's list and not the joins of
            	// this query.
            	for(int i=0; i<onClickTextAttribJSON.length() - 1; i++){ //Minus one since onClickText will be last always and it value should not be fetched from the JSON              	
            		JSONObject j = (JSONObject) onClickTextAttribJSON.get(i);
            		String table = j.getString("TABLE_NAME");
                    // Attributes configured on ADSMFolderDetails are read from the base table
                    // instead, so no extra table is named for them.
                    if(table.equalsIgnoreCase("ADSMFolderDetails")){
                        table = baseTableName;
                    }
                    String columnName = j.getString("ATTRIB_COLUMN_NAME");
                    Column column = Column.getColumn(table, columnName);
                    if(!columnList.contains(column))
                    	columnList.add(column);
                    if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) //Add the table to the table selected if it is not base table
                    	tableNames.add(table);
            		
            	}
            }

            JSONArray errorLegendAttributeList = new JSONArray(); //Replication report specific attribute list
            JSONObject errorLegendJSON = new JSONObject();
            if(ReplicationUtil.isReplicationReport(reportId)){ //Error legend column comes from ADSMReplNCResultRows Table
                Column column = Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND");
                if(!columnList.contains(column)){
                	columnList.add(column);
                }
                
                errorLegendJSON.put("ATTRIB_ID",ReplicationConstants.ERROR_LEGEND_ATTRIB_ID);
                errorLegendJSON.put("TABLE_NAME","ADSMReplNCResultRows");
                errorLegendJSON.put("ATTRIB_COLUMN_NAME","ERROR_LEGEND");
                errorLegendJSON.put("RELATIONAL_TYPE", new Integer(0));

                errorLegendAttributeList.put(errorLegendJSON); //Now the list contains one column
                
				for(String columnName:ReplicationConstants.NC_REPL_DETAILS_COLUMNS){
					Column detailCol = Column.getColumn("ADSMReplNCResultRows", columnName);
					if(!columnList.contains(detailCol)){
						columnList.add(detailCol);
					}
				}
            }

            // The key column is always selected because every result row is stamped with it and it
            // is used as the multi-value map key.
            Column keyColumn = Column.getColumn(baseTableName, tableKey);
            if(!columnList.contains(keyColumn))
                columnList.add(keyColumn);
            
			/* 
			 * OBJECT_GUID is always selected from the base table, except for replication reports.
			 */
			Column objGuidCol = Column.getColumn(baseTableName,"OBJECT_GUID");
			Column sidCol = Column.getColumn(baseTableName,"TRUSTEE");

			// Replication reports skip OBJECT_GUID, which matches the later loop where only
			// non-replication reports read it.
			if((!columnList.contains(objGuidCol)) && !ReplicationUtil.isReplicationReport(reportId)) {
			    columnList.add(objGuidCol);
			}
            if(!columnList.contains(primCol))
                columnList.add(primCol);
            if(!columnList.contains(primValCol))
                columnList.add(primValCol);
            
            // This report also needs the trustee SID and the trustee's GUID. The GUID comes
            // through the extra join and is aliased TRUSTEE_GUID so it does not clash with the
            // base OBJECT_GUID.
            if(reportId.intValue() == 528){ //Trustee GUID is read from ADSMGroupGeneralDetails
                Join join = new Join(baseTableName, "ADSMGroupGeneralDetails", new String[]{"TRUSTEE"}, new String[]{"SID_STRING"}, 1);
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID", "TRUSTEE_GUID"));
                query.addJoin(join);
                if(!columnList.contains(sidCol))
                    columnList.add(sidCol);
            }
            
            if(baseTableName.equalsIgnoreCase("ADSMReplNCResultRows")) {//Last Sync Result of NC replication report
				Column lastSyncCol = Column.getColumn(baseTableName, "LAST_SYNC_RESULT");
				if (!columnList.contains(lastSyncCol)) {
					columnList.add(lastSyncCol);
                }
            }
            
            // Every column added above must be in columnList before this point, because the list
            // is handed to the query here. The caller's list is left with the added columns.
            query.addSelectColumns(columnList);
            if (crit != null) {
                query.setCriteria(crit);
            }
            
            SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
            subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
            Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            subInnerQuery.setCriteria(resultTableCriteria);
            
            // A start index of -1 means no paging, so every matching row is returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            
            // The primary value column is sorted first, so rows of one group arrive together and
            // primColList keeps the order of that sort. The optional attribute sort only orders
            // rows within a group.
            query.addSortColumn(primSortcolumn);
            if (sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null) {
                SortColumn sortcolumn = new SortColumn(Column.getColumn(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
                query.addSortColumn(sortcolumn);
            }
            
            // Joining on the derived table keeps only base rows whose key appears in the result
            // table for this generation id. Distinct then drops duplicates that the other joins
            // could produce.
            DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
            Join derivedTableJoin = new Join(Table.getTable(baseTableName), derivedTable, new String[]{tableKey}, new String[]{tableKey}, 2);
            query.addJoin(derivedTableJoin);
            query.setDistinct(true);
            
            dataSet = relationalAPI.executeQuery(query, connection);
            
            ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
            ArrayList<Integer> onClickUIValueCases = new ArrayList<Integer>();
			ArrayList<Integer> errorLegendUIValueCases = new ArrayList<Integer>();

            ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
            if(onClickTextAttribJSON != null){
            	ListenerUtil.fillUIValueCases(onClickTextAttribJSON,reportId,onClickUIValueCases);
            }
            
            //Domain list for report 957
            ArrayList selectedDomainName = null;
            if(reportId.intValue() == 957){
                selectedDomainName = ListenerUtil.getDomainList(generationId);
            }           
            
            while (dataSet.next()) {
                count++;
                JSONObject result = new JSONObject();
                String primaryColId = (String)dataSet.getValue(primUniqueColName);
                String primaryColValue = (String) dataSet.getValue(primValueColName);
                
                // The three attribute lists fill the same result object, so a column present in
                // more than one list keeps the value written last.
                fillResult(dataSet,result,attributeList,rb,loginId,uIValueCases,"default");
                fillResult(dataSet,result,onClickTextAttribJSON,rb,loginId,onClickUIValueCases,"default");
				fillResult(dataSet, result, errorLegendAttributeList, rb, loginId, errorLegendUIValueCases, "default");

                if(ReplicationUtil.isReplicationReport(reportId)){
                    fillReplicationErrorDetails(dataSet, result, rb);
                }
				if (reportId.intValue() == 951) {
					//Special case for report 951
					fillOnClickText(onClickText, result, generationId);
				} else {
					fillOnClickProp(onClickTextAttribJSON, result, selectedDomainName);
				}
				
				Object keyVal = dataSet.getValue(keyColumn.getColumnName());
                if (keyVal != null) {
                    result.put(tableKey, keyVal);
                }

                if(reportId.intValue() == 528){
                    keyVal = dataSet.getValue(sidCol.getColumnName());
                    if (keyVal != null) {
                        result.put("TRUSTEE", keyVal);
                    }
                }

				if (isRelationTypeExists) {
					multipleValuesSids.put(keyVal.toString(), new JSONObject());
				}

                //The list of attributes + keys will be in each list. But, with different primary unique column values.
                JSONArray resultRows = null;
                // When the unique column is empty, the display value becomes the grouping key, so
                // rows with the same empty id but different values fall into separate groups.
                if(primaryColId.equals("")){
                    primaryColId = primaryColValue;
                }
                
                // The first row seen for a key creates its list and records the key's order and
                // display value. Later rows with the same key are only appended.
                if(resultRowMap.has(primaryColId)){
                    resultRows = resultRowMap.getJSONArray(primaryColId);
                }
                else{
                    resultRows = new JSONArray();
                    resultRowMap.put(primaryColId, resultRows);
                    primColList.put(primaryColId);
                    primColIdVsValue.put(primaryColId, primaryColValue);
                }
                resultRows.put(result);

                if(!ReplicationUtil.isReplicationReport(reportId)) {
					String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
					// For this report the trustee GUID from the extra join replaces the object
					// GUID when it is present. The UVH lookup then uses the trustee.
					if (reportId.intValue() == 528) {
						Object trustee_guid = dataSet.getValue("TRUSTEE_GUID");
						if (trustee_guid != null) {
							objectGuid = trustee_guid.toString();
						}
					}
					// Each GUID maps to a one-element list with its own key. A GUID seen again
					// replaces the earlier entry instead of extending it.
					ArrayList arr = new ArrayList();
					arr.add(keyVal.toString());
					guidVsTableKey.put(objectGuid, arr);
					Long uvhId = ObjectUVHCache.getInstance().getGroupUVH(objectGuid);
					// The contains check keeps uniqueIdList free of duplicates across rows, and
					// also against ids the caller put in the list beforehand.
					if(uvhId != null && !uniqueIdList.contains(uvhId)){
                        uniqueIdList.add(uvhId);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(primColDataSet, null);
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // These keys are always present, even when the query failed or returned no rows. Count
        // equals the number of rows read, not the number of groups.
        resultJSON.put("resultRowMap",resultRowMap);            
        resultJSON.put("primaryColumnList",primColList);   
        resultJSON.put("primaryColumnValues",primColIdVsValue);            
        resultJSON.put("count",count);  
        resultJSON.putOpt("guidVsTableKey",guidVsTableKey);
        
        if(ReplicationUtil.isReplicationReport(reportId)){
            resultJSON.put("replErrSummary",ReplicationUtil.getReplicationSummary(reportId,generationId,rb));
		}
        return resultJSON;
    }

    /**
	 * Used to add detailed information of errors and causes, resolutions for Repl errors
	 * 
	 * @param dataSet
	 * @param result
	 * @param rb
	 */
	private static void fillReplicationErrorDetails(DataSet dataSet,JSONObject result,AdventNetResourceBundle rb){
        // The whole ADSMReplErrorDetails table is fetched on every call, which means once per
        // result row. If anything fails, REPL_ERR_DETAILS is left out for that row because it is
        // only put at the end.
        try{
        	DataObject dObj = CommonUtil.getCachedPersistence().get("ADSMReplErrorDetails", (Criteria) null);
        	JSONObject detailsJSON = new JSONObject();
            for(String detailsCol:ReplicationConstants.NC_REPL_DETAILS_COLUMNS){
            	String colValue = String.valueOf(dataSet.getValue(detailsCol));

            	// Missing values are shown as "-". That dash is also the code looked up in
            	// ADSMReplErrorDetails and used in the message texts.
            	if(colValue == null || colValue.isEmpty()){
            		colValue = "-";
            	}
            	
                detailsJSON.put(detailsCol, colValue);

                // Only the last sync result drives the error message, cause, resolution and link.
                // The other detail columns are copied as they are.
                if(detailsCol.equals("LAST_SYNC_RESULT")){
                	Criteria crit = new Criteria(Column.getColumn("ADSMReplErrorDetails", "LAST_SYNC_RESULT"), colValue, 0);
                	Row r = dObj.getRow("ADSMReplErrorDetails", crit);
                	
                	if(r != null){	//Have only few error codes in DB
                		String errorCodeMsg = (String) r.get("LAST_SYNC_MESSAGE");
    					String errorCause = (String) r.get("CAUSE");
    					String errorResolution = (String) r.get("RESOLUTION");
    					Object kbId = r.get("KNOWLEDGEBASE_ID");
						String msdnKBLink = "";
    					// Without a knowledge base id, the link key is built from the error code,
    					// for example "admp.reports.replication.msdn_repl_err_custom_link.8614".
    					// With an id, the id fills the generic link pattern.
    					if(kbId == null){
    						msdnKBLink = rb.getString("admp.reports.replication.msdn_repl_err_custom_link."+colValue);
    					}else{
    						msdnKBLink = MessageFormat.format(rb.getString("admp.reports.replication.msdn_repl_err_link"), kbId);
    					}
                		
                		detailsJSON.put("LAST_SYNC_MSG", rb.getString(errorCodeMsg));
    					detailsJSON.put("ERR_CAUSE", rb.getString(errorCause));
    					detailsJSON.put("ERR_RESOLUTION", rb.getString(errorResolution));
						detailsJSON.put("ERR_LINK",MessageFormat.format(rb.getString("admp.reports.replication.err_link"),msdnKBLink));
						detailsJSON.put("IS_DEFAULT_MSG", Boolean.FALSE);
						// In this pattern the link fills the first placeholder and the error code
						// fills the second.
						detailsJSON.put("REF_TEXT",MessageFormat.format(rb.getString("admp.reports.replication.msdn_ref_link"),msdnKBLink,colValue));
                	}else{ // Replication error is not defined in DB, adding default info
                		// Codes with no row in the table get the generic texts, and IS_DEFAULT_MSG
                		// is true for them.
                		String lastSyncMsg = MessageFormat.format(rb.getString("admp.reports.replication.error_code"),colValue);
    					String resolutionText = MessageFormat.format(rb.getString("admp.reports.replication.resolution"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors");
    					String errLink = MessageFormat.format(rb.getString("admp.reports.replication.err_link"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors");

                		detailsJSON.put("LAST_SYNC_MSG", lastSyncMsg);
    					detailsJSON.put("ERR_CAUSE", rb.getString("admp.reports.replication.cause"));
						detailsJSON.put("ERR_RESOLUTION",resolutionText);
						detailsJSON.put("ERR_LINK",errLink);
						detailsJSON.put("IS_DEFAULT_MSG", Boolean.TRUE);
						detailsJSON.put("REF_TEXT",MessageFormat.format(rb.getString("admp.reports.replication.msdn_ref_link"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors",colValue));
                	}
                	
                	JSONArray replActionsArr = new JSONArray();
                	// Only this error code gets the sync action. Every other code gets an empty
                	// action array.
                	if(colValue.equals("8614")){//Eligible for Sync action
                		replActionsArr.put(ReplicationConstants.SYNC_TIME);
                	}
					detailsJSON.put("REPL_ACTIONS",replActionsArr);
                }
            }
            result.put("REPL_ERR_DETAILS",detailsJSON);
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	/**
	 * This method is used to get the Report Primary Column View
	 * @param reportId
	 * @param viewId
	 * @param objectId
	 * @return
	 */
	public static JSONObject getPrimaryViewColumn(Integer reportId,Long viewId,Integer objectId){

		JSONObject primColJSON = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));
			Join join = new Join(Table.getTable("ADSMReprtRsltViewTypes"),Table.getTable("ADSMReportGroupViewConfig"),new String[]{"REPORT_VIEW_ID"},new String[]{"REPORT_VIEW_ID"},2);
			Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_VIEW_ID"),viewId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_ID"),reportId,0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig","OBJECT_ID"),objectId,0));
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);

			// If no row matches the view, report and object, an empty object is returned.
			// getGroupResultRows then fails when it reads primaryUniqueColumn and returns an empty
			// result.
			if(!dataObj.isEmpty()){
				// Only the first matching config row is used.
				Row row = dataObj.getFirstRow("ADSMReportGroupViewConfig");
				String attribId = (String)row.get("PRIMARY_COLUMN");
				JSONObject primUniqueColJSON = ReportAttributeHandler.getAttributePropsJSON(attribId);

				attribId = (String)row.get("PRIM_VALUE_COLUMN");
				JSONObject primValColJSON = ReportAttributeHandler.getAttributePropsJSON(attribId);
				primColJSON.put("primaryUniqueColumn",primUniqueColJSON);
				primColJSON.put("primaryValueColumn",primValColJSON);
			}
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return primColJSON;
	}

	/**
	 * This method is used to get filter related information for report
	 * @param reportId
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportFilters(Integer reportId, AdventNetResourceBundle rb){
		Criteria c = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "VIEW_TYPE"), "filter", 0);
		return getReportViewTypes(reportId, c, rb);
	}

	/**
	 * This method is used to get View types related information for report
	 * @param reportId
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportViewTypes(Integer reportId, AdventNetResourceBundle rb){
		// This overload and getReportFilters differ only in the comparator used against the
		// "filter" view type, so together they split one report's views into two sets.
		Criteria c = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "VIEW_TYPE"), "filter", 1);
		return getReportViewTypes(reportId, c, rb);
	}

	/**
	 * This method is used to get Report view types based on given criteria
	 * @param reportId
	 * @param c
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportViewTypes(Integer reportId, Criteria c, AdventNetResourceBundle rb){
		JSONArray viewTypes = new JSONArray();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_ID"),reportId,0);
			crit = crit.and(c);
			// Views are returned in ascending PRIORITY order.
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMReprtRsltViewTypes", "PRIORITY"),true);

			sq.addSelectColumn(Column.getColumn("ADSMReprtRsltViewTypes", "*"));
			sq.addSortColumn(sortColumn);
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			
			Iterator it = dataObj.getRows("ADSMReprtRsltViewTypes");

			while(it.hasNext())
			{
				Row row = (Row)it.next();
				Long viewId = (Long)row.get("REPORT_VIEW_ID");
				// VIEW_NAME and VIEW_TYPE are stored as resource keys and are translated here. A
				// null navigation text becomes an empty string instead of being looked up.
				String viewName = rb.getString((String)row.get("VIEW_NAME"));
				String viewTypeStr = rb.getString((String)row.get("VIEW_TYPE"));
				String navigationTxt = (String)row.get("NAVIGATION_TEXT");
				navigationTxt = navigationTxt != null ? rb.getString(navigationTxt) : "";
				JSONObject viewType = new JSONObject();
				viewType.put("VIEW_ID",viewId);
				viewType.put("VIEW_NAME",viewName);					
				viewType.put("VIEW_TYPE",viewTypeStr);					
				viewType.put("NAVIGATION_TEXT",navigationTxt);					
				viewTypes.put(viewType);
			}							
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return viewTypes;
	}

	/**
	 * This method is used to get ReportGroupViewConfig Information from the table
	 * @param tabId
	 * @param viewId
	 * @param rb
	 * @return
	 */
	public static JSONObject getReportGroupViewConfig(Integer tabId, Long viewId, AdventNetResourceBundle rb){
		JSONObject viewType = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReportGroupViewConfig"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReportGroupViewConfig","REPORT_VIEW_ID"),viewId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig","OBJECT_ID"),tabId,0));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			// The PRIMARY_COLUMN and PRIM_VALUE_COLUMN values are returned as stored, not resolved
			// to attribute properties. When no row matches, the object comes back empty without
			// VIEW_ID.
			Row row = dataObj.getRow("ADSMReportGroupViewConfig");
			if(row != null){
				String primaryUniqueColumn = (String)row.get("PRIMARY_COLUMN");
				String primaryValueColumn = (String)row.get("PRIM_VALUE_COLUMN");					
											
				viewType.put("VIEW_ID",viewId);
				viewType.put("PRIMARY_COLUMN",primaryUniqueColumn);					
				viewType.put("PRIMARY_VALUE_COLUMN",primaryValueColumn);					
			}							
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return viewType;
	}
}
