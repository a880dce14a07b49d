/*
 * Builds one page of run history for scheduled reports, limited to the schedulers that
 * SchedulerInputsUtil returns for the logged-in user. initDataSource must be called first. It
 * reads the view's columns, collects the visible scheduler IDs, and runs a paged query on
 * Schedule_Audit, newest run first. Each result row becomes a map of display values keyed by
 * column ID, and a second query counts every matching run. The getters then hand the stored rows,
 * columns, count, view flags and unique id to the result-view caller, and a second call to
 * initDataSource appends more rows to tableData.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

public class ScheduledReportHistory implements DataSource,TableDataSource{
	
	/**
	 * Each element is a HashMap for one audit row, keyed by the Integer COLUMN_ID of a header
	 * column.
	 */
	private List tableData = new ArrayList();
	private ArrayList totalColumnList = new ArrayList();
	/**
	 * Holds the number of audit rows that match the scheduler filter, not the page size, and stays
	 * 0 if initDataSource fails before the count query.
	 */
	private Long totalResultCount = 0L;
	private HashMap uniqueColumnIdentityMap;
    private int uniqueId;
    /**
     * Holds the view flags that setDetails fills from the menu tables.
     */
    private Hashtable details = new Hashtable(); 

    public ScheduledReportHistory(){
    	uniqueColumnIdentityMap = new HashMap();
    }
	
	/**
	 * Any exception is caught and printed, so a failed call leaves whatever rows and settings were
	 * stored before the failure, and the connection is still closed.
	 */
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler){
		RelationalAPI relAPI = null;
		DataSet dataSet = null;
		Connection conn= null;
		try{
			  relAPI = RelationalAPI.getInstance();
			  conn = relAPI.getConnection();
			  Long loginId = reqParams.getLoginId();
			  ArrayList headerColumnList = new ArrayList();
			  Column valuesColumn = new Column("Schedule_Audit","SCHEDULE_ID");
			  Long cvID = RVUtil.getCustomViewId(reqParams.getRvId());
			  logger.log(Level.FINE,"CV ID for the rvid schedulerList"+reqParams.getRvId()+" is "+cvID);
			  headerColumnList = ColumnConfiguration.getHeaderColumnList(cvID);
			  
			  String cvBaseTableName = "ADSMScheduler";
			  // The advanced schedule history view reads its scheduler list from
			  // ADSMAdvancedScheduler, and every other view reads from ADSMScheduler.
			  if(cvID == RVCConstants.RVC_VIEW_ADV_SCHEDULE_HISTORY_CV_ID){
				  cvBaseTableName = "ADSMAdvancedScheduler";
			  }
			  
			  ArrayList schedulerList = SchedulerInputsUtil.getSchedulers(loginId, cvBaseTableName);
			  // The array keeps the same order as schedulerList, so three visible schedulers give
			  // a three-element IN list for the criteria below.
			  Long  schedulerIDs[] = new Long[schedulerList.size()];
			  for(int x=0;x < schedulerList.size();x++){
				  Hashtable SchedulerDetails = (Hashtable)schedulerList.get(x);
				  schedulerIDs[x] = (Long)SchedulerDetails.get("SCHEDULE_ID");
			  }
			  // If setDetails throws, the catch block is reached before the query runs, so no rows
			  // are loaded.
			  this.setDetails(dataObject,reqParams);
			  this.setTotalColumnList(headerColumnList);
			  this.setUniqueId(reqParams.getFilterId());
			  // The select columns come from the view's full column list, while the row maps below
			  // are built only from the header columns.
			  ArrayList columnsList = ColumnConfiguration.getTotalColumnList(cvID);
			  String baseTable = "Schedule_Audit";
			  SelectQuery sQuery = new SelectQueryImpl(Table.getTable(baseTable));
			  for(int k=0;k<columnsList.size();k++)
			  {
				  HashMap columnDet = (HashMap)columnsList.get(k);
				  String name = (String)columnDet.get("COLUMN_NAME");
				  String tName = (String)columnDet.get("TABLE_NAME");
				  sQuery.addSelectColumn(Column.getColumn(tName,name));
			  }
			  // This criteria object is also used by the count query, so both queries cover the
			  // same set of schedulers.
			  Criteria criteria = new Criteria(valuesColumn,schedulerIDs,8);//8 for List 
			  sQuery.setCriteria(criteria);
			  // The false flag sorts in descending order, so the latest start time comes first.
			  sQuery.addSortColumn(new SortColumn("Schedule_Audit", "SCHEDULE_START_TIME", false));
			  // Only the requested page is fetched: it starts at the request's fromIndex and holds
			  // at most getRange() rows.
			  Range range = new Range(reqParams.getFromIndex(),reqParams.getRange());
			  sQuery.setRange(range);
			  dataSet = relAPI.executeQuery(sQuery,conn);
			  HashMap rowMap = null;
			  ArrayList domainNames = new ArrayList();
			  String desc="";
			  while(dataSet.next()){
				  	rowMap = new HashMap();
				  	HashMap valueMap = null; 
					for(int j=0;j < headerColumnList.size();j++){						
						valueMap = new HashMap();
						HashMap columnMap = (HashMap)headerColumnList.get(j);
						Integer columnID = (Integer)columnMap.get("COLUMN_ID");
						String columnName = (String)columnMap.get("COLUMN_NAME");
						// The generated-report details are looked up by AUDIT_ID once for each
						// header column of each row, and an empty table means no report folder is
						// recorded.
						Hashtable folderDetails = SchedulerUtil.getGeneratedReportDetailsFolder((Long)dataSet.getValue("AUDIT_ID"));
						// The row's SCHEDULE_ID picks the matching scheduler's domain list, and an
						// empty list gets one localized "all domains" entry.
						if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
							for(int x=0;x < schedulerList.size();x++){
								Hashtable SchedulerDetails = (Hashtable)schedulerList.get(x);
								if(SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))){
									domainNames = (ArrayList)SchedulerDetails.get("DOMAIN_NAME");
								}
							}
							if(domainNames.size() == 0){
								domainNames.add(rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
							}
							rowMap.put(columnID,domainNames);
						}
						else if(columnName.equalsIgnoreCase("DESCRIPTION")){
							for(int x=0;x < schedulerList.size();x++){
								Hashtable SchedulerDetails = (Hashtable)schedulerList.get(x);
								if(SchedulerDetails.get("SCHEDULE_ID").equals(dataSet.getValue("SCHEDULE_ID"))){
									desc = rb.getString((String)SchedulerDetails.get("DESCRIPTION"));
								}
							}
							rowMap.put(columnID,desc);
						}
						else if(columnName.equalsIgnoreCase("REPORT_DETAILS")){
							if(!folderDetails.isEmpty()){
								rowMap.put(columnID, folderDetails.get("folderPath"));
							}
							else{
								rowMap.put(columnID,"");	
							}
						}
						else if(columnName.equalsIgnoreCase("MESSAGES")){
							if(!folderDetails.isEmpty()){
								rowMap.put(columnID, rb.getString((String)folderDetails.get("message")));
							}
							else{
								String schName = (String)dataSet.getValue("SCHEDULE_NAME");
								if(schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports") || schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler") ||  schName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")){
									rowMap.put(columnID,rb.getString("admp.reports.schedule_reports.schedule_history.info.default_scheduler_wont_mailed"));
								}
								else{
									rowMap.put(columnID,"");
								}
							}
						}
						else if(columnName.equalsIgnoreCase("TASK_EXECUTION_STATUS")){
							String status = rb.getString("admp.reports.sche_reports.common.text.failure");
							if(((String)dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")){
								status = rb.getString("admp.reports.sche_reports.common.text.success");
							}
							else if(((String)dataSet.getValue("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")){
								status = rb.getString("admp.reports.sche_reports.common.text.processing");
							}
							rowMap.put(columnID,status);
						}
						else if(columnName.equalsIgnoreCase("SCHEDULE_NAME")){
							rowMap.put(columnID,rb.getString((String)dataSet.getValue(columnName)));
						}
						else{
							rowMap.put(columnID,dataSet.getValue(columnName));
						}
					}
					this.tableData.add(rowMap);
				}
			  
			  	// The count query has no range, so it counts every matching audit row across all
			  	// pages.
			  	sQuery = new SelectQueryImpl(Table.getTable(baseTable));
				sQuery.addSelectColumn(Column.getColumn(baseTable,"SCHEDULE_ID").count());
				sQuery.setCriteria(criteria);
				// The count goes through intValue before it is widened to long.
				this.setTotalResultCount(((long)DBUtil.getCount(sQuery).intValue()));
			  }
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Closing happens in finally, so it runs on both success and failure.
			DBUtil.closeDataSetAndConnection(dataSet, conn);
		}
	}
	
	public void setTotalResultCount(Long totalResultCount){
    	this.totalResultCount = totalResultCount;
    }
	
	public void setTotalColumnList(ArrayList totalColumnList){
		this.totalColumnList = totalColumnList;
	}

	
	public void setUniqueId(int uniqueId){
    	this.uniqueId = uniqueId;
   	}

	public List getTableData() {
		return this.tableData;
	}

	public Long getTotalResultCount() {
		return this.totalResultCount;
	}

	public ArrayList getColumnList() {
		return this.totalColumnList;
	}

	/**
	 * This view has no multi-valued columns, so a new empty table is returned on each call.
	 */
	public Hashtable getMulitpleValuesSids(){
		return new Hashtable();
	}
	
	/**
	 * Finds the RVTOMENUMAPPING row for the request's filter ID in the given DataObject, then
	 * loads that menu's RVMENUDETAILS row from persistence and copies its display flags into
	 * details.
	 */
	private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception{
        Row viewToMenuRow = 
        dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, 
        		new Criteria(
                                                                                                            Column.getColumn(
                                                                                                                             RVCConstants.RVTOMENUMAPPING_TABLE, 
                                                                                                                             RVCConstants.FILTER_ID), 
                                                                                                            reqParams.getFilterId(), 
                                                                                                            0));
        DataObject dataObj =
        CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, 
                                                                                             new Criteria(
                                                                                                          Column.getColumn(
                                                                                                                           RVCConstants.RVMENUDETAILS_TABLE, 
                                                                                                                           RVCConstants.RV_MENU_ID), 
                                                                                                          (Integer)viewToMenuRow.get(RVCConstants.RV_MENU_ID), 
                                                                                                          0));
        // The menu flags and IS_ACTION_COLUMN are stored only when menu details were found, but
        // RELATIONALTYPE is always set to false.
        if (dataObj != null) {
            Row viewToObjectTypeMapping = 
            dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE",(Boolean)
            viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH", (Boolean)
            viewToObjectTypeMapping.get("SHOW_SEARCH"));
            details.put("SELECTABLE", ((Integer)
                                                              viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
            details.put("IS_ACTION_COLUMN", true);
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
        }

        details.put("RELATIONALTYPE",false);
    }
	public  Hashtable getDetails(){
		return this.details;
	}
	
	/**
	 * Each call puts the same two identity entries again, so repeated calls overwrite them and do
	 * not add more.
	 */
	public HashMap getUniqueColIdentityMap(){
		this.uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
		this.uniqueColumnIdentityMap.put("COLUMN_NAME", "COLUMN_NAME");
		return(this.uniqueColumnIdentityMap);
	}

	/**
	 * Returns the request's filter ID as stored by initDataSource, or 0 before that call.
	 */
	public int getUniqueId(){
		return(this.uniqueId);
	}
	
}
