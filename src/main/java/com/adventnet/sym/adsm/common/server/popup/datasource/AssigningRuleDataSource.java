/*
 * Lists enabled assigning rules of the ACC_RULE type in a table popup, optionally narrowed by a
 * name search, one page at a time. fillTableDataModel resolves the popup's data model through
 * init, loads the column layout, marks the unique value and display columns and sets the
 * empty-data text. It then asks getAssigningRulesCount for the total and getAssigningRules for the
 * page. Both queries join ADSMWorkflowRule to ADSMBusinessWorkflowRule through
 * WfAssigningRuleToBusinessRuleMapping and apply the same criteria. Rows are maps from column name
 * to string value. The tree, add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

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
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class AssigningRuleDataSource implements FillDataModel{
	
	private Long pdmId=1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/**
	 * Stores the request and fetches the PopupDataModel for its PDM id from the singleton's
	 * selection for this popup and login. The fill method reads the module name and selection mode
	 * from pdmObject, so init runs first there.
	 */
	public void init(PopupReqParams popReq){
		popupReqParams = popReq;
		this.pdmId=popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection( popupReqParams.getPopupId(), popupReqParams.getLoginId() ).getPDM(pdmId);
	}
	
	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		try{
			init(popupreqparams);
			PopupTableDataModel popupTableDataModel = (PopupTableDataModel) idataModel;
			String searchTxt = "";
			// A missing search text becomes empty, which later skips the RULE_NAME criterion
			// altogether.
			if(popupReqParams.getSearchTxt() != null){
				searchTxt = popupReqParams.getSearchTxt();
			}
			// Doubles every backslash before the text goes into the RULE_NAME pattern; for example
			// the text a\b becomes a\\b.
			searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
			// After init, popupReqParams is the same object as popupreqparams, so start and range
			// come from one request.
			Integer startIndex = popupReqParams.getStartingIndex();
			Integer range = popupreqparams.getRange();
			Long cvId=0L;
			// The column view is looked up under the admin login id, so the layout does not depend
			// on the caller.
			cvId=ColumnConfiguration.getCVId(this.pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			popupTableDataModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			// The total column list drives both the select columns and the row maps in
			// getAssigningRules, not just the visible view columns.
			ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId);
			// Records which column maps are flagged as the unique value column and the unique
			// display column for the table model.
			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map=(HashMap)totalColumn.get(k);
				Boolean isUniqueValuecolumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueValuecolumn)
				{
					popupTableDataModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplaycolumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplaycolumn)
				{
					popupTableDataModel.setUniqueDisplayColumnMap(map);
				}
			}	
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// This is the text the table shows when the page comes back empty.
			popupTableDataModel.setEmptyDataText(rb.getString("ads.common.text.no_data_found"));
			// The count query uses the same RULE_STATUS filter and joins as getAssigningRules, so the
			// total matches the rows that getAssigningRules returns.
			popupTableDataModel.setTotalResultCount(this.getAssigningRulesCount(WFRuleConstants.ACC_RULE, searchTxt));
			// Passes the whole column list, so every configured column, visible or not, is
			// selected and copied into each row map.
			popupTableDataModel.setTableData(this.getAssigningRules(WFRuleConstants.ACC_RULE, searchTxt, startIndex, range,totalColumn));
			popupTableDataModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}
	
	/**
	 * This method is used to get the Assigning Rules
	 * @param ruleTypeId - <code>Integer</code> Rule Type Id
	 * @param searchTxt  - <code>String</code> Search Text
	 * @param startIndex - <code>Integer</code> Starting Index
	 * @param range      - <code>Integer</code> Range
	 * @return ArrayList - <code>ArrayList</code> Table data
	 */
	private ArrayList<HashMap<String, String>> getAssigningRules(Integer ruleTypeId, String searchTxt, int startIndex, int range,ArrayList totalColumns) {
		
		// Each configured column map must carry COLUMN_NAME and TABLE_NAME. TABLE_NAME names the
		// table each column is selected from, so it should be one of the three joined tables.
		ArrayList<HashMap<String, String>> tableData = new ArrayList<HashMap<String,String>>();
		
		DataSet dataSet = null;
		Connection connection = null;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			
			// Both joins use type 2: rule to mapping on RULE_ID, then mapping to business rule on
			// BUSINESS_RULE_ID. getAssigningRulesCount repeats them so the count covers the same
			// rows.
			Join workFlowRuleToBusinessMapping = new Join("ADSMWorkflowRule","WfAssigningRuleToBusinessRuleMapping",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2);
			
			selectQuery.addJoin(workFlowRuleToBusinessMapping);
			
			Join asmntRuleToBusinessRuleJoin = new Join("WfAssigningRuleToBusinessRuleMapping","ADSMBusinessWorkflowRule",new String[] { "BUSINESS_RULE_ID" }, new String[] { "BUSINESS_RULE_ID" }, 2);
			
			selectQuery.addJoin(asmntRuleToBusinessRuleJoin);

			for (int index=0;index<totalColumns.size();index++) {
				HashMap column=(HashMap)totalColumns.get(index);
				String columnName =(String) column.get("COLUMN_NAME");
				String tableName=(String) column.get("TABLE_NAME");
				Column col=Column.getColumn(tableName,columnName);
				selectQuery.addSelectColumn(col);
			}
			// Adds the RULE_TYPE_ID condition for the requested type and the RULE_STATUS ENABLED
			// condition.
			Criteria selectCriteria = new Criteria(Column.getColumn("ADSMWorkflowRule",
                    "RULE_TYPE_ID"), ruleTypeId, 0);
            selectCriteria =selectCriteria.and( 
                            new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_STATUS"),
                                                            "ENABLED", 0));
            // With search text abc the pattern becomes *abc* and is ANDed onto the filter; empty
            // text adds nothing.
            if ( !"".equalsIgnoreCase(searchTxt) ) {
                String textToSearch = "*" + searchTxt + "*";
                selectCriteria =selectCriteria.and( 
                        new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"),
                                                        textToSearch, 2 ));
            }
            if(selectCriteria != null) {
                selectQuery.setCriteria(selectCriteria);
            }
            // Only the page starting at startIndex with range rows is fetched, ordered on
            // RULE_NAME whatever sort the request carries.
            selectQuery.setRange(new Range(startIndex, range));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(
                                                "ADSMWorkflowRule", "RULE_NAME"), true));
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            			
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
            	HashMap<String,String> rowData = new HashMap<String, String>();
            	// Values are keyed by COLUMN_NAME alone and read as strings through getAsString;
            	// the table name is not part of the key.
            	for(int index=0;index<totalColumns.size();index++)
            	{
            		HashMap column=(HashMap)totalColumns.get(index);
    				String columnName=(String)column.get("COLUMN_NAME");
    				rowData.put(columnName, dataSet.getAsString(columnName));
            	}
            	
            	tableData.add(rowData);
			}

		} catch (Exception e) {
			// On failure the rows read so far are still returned, or an empty list if the query
			// itself failed.
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tableData;
	}
	
	/**
	 * This method is used to return the count of Assigning Rules
	 * @param ruleTypeId - <code>Integer</code> Rule Type Id
	 * @param searchTxt  - <code>String</code> Search Text
     * @return assignmentCount - <code>Integer</code> - Assignment Count.
	 */
	private Integer getAssigningRulesCount(Integer ruleTypeId, String searchTxt) {
		
		// Stays 0 if building or running the count fails, because the exception is only printed.
		Integer count = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			selectQuery.addJoin(new Join("ADSMWorkflowRule","WfAssigningRuleToBusinessRuleMapping",new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, 2));
			selectQuery.addJoin(new Join("WfAssigningRuleToBusinessRuleMapping","ADSMBusinessWorkflowRule",new String[] { "BUSINESS_RULE_ID" }, new String[] { "BUSINESS_RULE_ID" }, 2));
			// Selects a count of RULE_ID with no range or sort, under the same joins and criteria
			// as getAssigningRules.
			selectQuery.addSelectColumn(Column.getColumn("ADSMWorkflowRule", "RULE_ID").count());
			Criteria selectCriteria = new Criteria(Column.getColumn("ADSMWorkflowRule",
                    "RULE_TYPE_ID"), ruleTypeId, 0);
			selectCriteria = selectCriteria.and(
                            new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_STATUS"),
                                                            "ENABLED", 0));
			if ( !"".equalsIgnoreCase(searchTxt) ) {
                String textToSearch = "*" + searchTxt + "*";
                selectCriteria =selectCriteria.and( 
                        new Criteria(Column.getColumn("ADSMWorkflowRule", "RULE_NAME"),
                                                        textToSearch, 2 ));
            }
            if(selectCriteria != null) {
                selectQuery.setCriteria(selectCriteria);
            }
            // DBUtil.getCount runs the query and yields the total used for paging.
            count = DBUtil.getCount(selectQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

}
