/*
 * Builds a report of user objects that share a value of one chosen attribute. Both entry points
 * fill the same instance fields. start() serves interactive requests and resolves the attribute
 * from the request's "attrId" through ADSMAttributeDetails. executeTask() serves scheduled runs
 * and matches the filter's input id against a column list. Each then registers with the queue and
 * result handlers and starts a ReportThread with this listener as its callback. completedAction
 * later reads attrbName and tableName, so both must be set before the thread starts.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Same flow as the computer listener, but over user objects and with a progress task set before
 * the thread starts.
 */
public class DuplicateUsersListener extends AbstractListener {   
   
	/**
	 * Recorded by both entry points, but no method in this class reads it back.
	 */
	private String attrbId = "";
	/**
	 * Column name handed to deriveData in completedAction; a run that finds no matching attribute
	 * keeps the previous run's value.
	 */
	private String attrbName = "";
	/**
	 * Table paired with attrbName for deriveData; it is overwritten only on a match, just like
	 * attrbName.
	 */
	private String tableName = "";
	/**
	 * Assigned in start() only and never read in this class.
	 */
	private ArrayList ouList = null;
	
	/**
	 * Placeholder 0 is the attribute text: the localized display name, or in executeTask the raw
	 * input value when no column matched. Placeholder 1 is the domain list.
	 */
	public void getDescription(Object[] Paras) {
		desc = MessageFormat.format(rb.getString("admp.reports.user_reports.dupl_attribs.reportdesc_users_with_duplicate_attrib_for_the_domain"), Paras);
		
	}
	public String getCountDisplayMessage()
	{
		return noOfObjectsWithoutFilterMessage;
	}


	/**
	 * Built fresh on each call from the current fields, so generationId is whatever the latest
	 * executeTask assigned.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "no-update");
		return tableProps;
	}
	
	protected void checkAttributeList(ArrayList attributeList) {
	}
	/**
	 * Logs at INFO on every call, so a run over many containers writes two lines per container.
	 */
	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		reportLogger.log(Level.INFO, "Duplicate Users do action domainName :"+domainName);
		reportLogger.log(Level.INFO, "Duplicate Users do action attributeList :"+attributeList);
		ADHandler.getUsers(domainName, loginId, distinguishedName, attributeList, listener);
	}
	
	/**
	 * Here isCompleted becomes true only when updateDetails is set; otherwise the status
	 * controller gets the old value and executeTask keeps polling.
	 */
	public void completedAction() {
		if(updateDetails) {
			syncCompleted();
			updateQueue();
			reportLogger.log(Level.INFO, "Updating Completed Action "+reportId);
		    endQueue();
		    // Runs only after endQueue, so it groups the rows already flushed; it uses whichever
		    // attrbName and tableName the entry point left.
		    deriveData(domainName,attrbName,tableName);
		    // The result handler id is "RDH_" plus the resultRegID that the entry point got from
		    // registration.
		    ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId, "RDH_"+resultRegID);
		     isCompleted = true; 


		}
	    	if(statusController != null){
	    	 statusController.setIsCompleted(isCompleted);
	     }
	    // Counters are cleared even when updateDetails is false, before the generation is
	    // deregistered from the queue.
	    totalCount = 0;
	    updatedCount = 0;
	    queue.deRegister(generationId);
	}

	public void updateUI(Properties uiValues, String objectClass, String objectName, String itemDispValue) {
	}
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig) {
		executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
	}
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
		try {
			reportLogger.log(Level.INFO, "Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			String attrbVal = null;
			Integer attrIdFromDB = 0;
			// Only single-valued inputs are read, and the last one wins. For example, a name of
			// "12" gives attrIdFromDB 12. A non-numeric name throws and ends the task in the outer
			// catch.
			for(AdmpInput admpInput : reportFilterConfig.getInputList())
			{
				if(!admpInput.getIsMultiple())
				{
					attrIdFromDB = Integer.valueOf(admpInput.getName());
					attrbVal = admpInput.getValue();
				}
			}
			// Columns come from report id 35 with range 0 to 200, not from the filter's own report
			// id, so only attributes in that list can match.
			ArrayList columnList = ReportAttributeHandler.getInstance().getTotalColumn(Integer.valueOf(35), null, 0, 200);
			for (int i=0; i <columnList.size(); i++ ) {
			   	Properties cols = (Properties)columnList.get(i);	
				Integer attrId = (Integer)cols.get("ATTRIB_ID");
				// Integer.equals compares values, so an ATTRIB_ID of 12 matches attrIdFromDB 12
				// even when they are different boxed objects.
				if(attrId.equals(attrIdFromDB))
				 {
					attrbName =  cols.getProperty("ATTRIB_COLUMN_NAME");
					// Replaces the input value with the localized display name, so the description
					// shows the attribute name rather than the raw value.
					attrbVal = rb.getString(cols.getProperty("ATTRIB_DISP_NAME"));
					tableName = (String)cols.get("TABLE_NAME");
					attrbId = attrId.toString();
					break;
				}
			}
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap)	;//this is used to collect the domain names, from the given ou's for scheduled.													  
			getDescription(new Object[]{attrbVal,schedulerDomains});
			// generationId must be assigned before registration, because getQueueProps passes it
			// to the queue.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,reportFilterConfig.getGenerationType());
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// The last argument is null, so the hash is built only from the container list and the
			// two exclusion tables.
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
			// The attribute list for the thread comes from the scheduler sync, not from any
			// caller-supplied list as in start().
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			ReportThread action = new ReportThread(rb, loginId, containerList, attrList, this,excludeContainerHash );
			action.start();
			// Exits only when completedAction ran with updateDetails true.
			while(!isCompleted)
			{
				try {
					Thread.sleep(200);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// A second update without the "RDH_" handler id, made after completedAction has
			// already updated the record.
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
			reportLogger.log(Level.INFO, "Execute Task Completed ");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request,ReportBean bean) {
		try{
		// Reads the first stored input row for this dashboard mapping; if none exists, the
		// resulting exception is caught and the params stay unchanged.
		Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"),dashboardReportMapping,0);
    	DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals", crit);
    	// PROPERTY holds the attribute id as text; it is converted to a list and stored under
    	// "attrId", the key start() reads.
    	String attrIdStr = (String) dataObj.getFirstRow("DashboardReportInputVals").get("PROPERTY");
    	Map inputParams = (HashMap)bean.get("reportInputParams");
    	inputParams.put("attrId", ListenerUtil.getInputValueAsList(attrIdStr));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) 
	{
		try {
			HttpSession session = request.getSession();
			// The "params" request value must be JSON with an "attrId" key; otherwise the
			// exception is caught below and no thread starts.
			JSONObject params = new JSONObject(request.getParameter("params"));
			// Stored in the field here, unlike the computer listener which keeps it local;
			// completedAction reads this field.
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			String attrbDispName = "";
			// The caller must set the containerDetails attribute on the request; if it is absent,
			// the cast yields null, the next line throws, and nothing is registered.
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			attrbId = params.get("attrId").toString();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),attrbId,0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// With no matching row, attrbDispName stays empty and rb.getString("") is looked up,
			// while tableName and attrbName keep their earlier values.
			Row row = dataObject.getRow("ADSMAttributeDetails");
			if(row != null)
			{
				tableName = (String) row.get("TABLE_NAME");
				attrbName =(String)row.get("ATTRIB_COLUMN_NAME");
				attrbDispName = (String) row.get("ATTRIB_DISP_NAME");
			}
			ouList = containerList;
			// Object ids are fetched before the queue registration that needs them.
			ArrayList objectIds = getObjIdList();
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[]{rb.getString(attrbDispName),reportDomains});
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			// Dereferenced without a null check, unlike in completedAction; if it is null the
			// thread is never started.
			statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DUPLICATE_ATTRIUTE.getValue());
			ReportThread action = new ReportThread(rb, loginId, containerList, attributeList, this,excludeContainerHash);
			action.start();
			 // start() does not assign generationId, so this logs whatever value the field already
			 // holds.
			 reportLogger.log(Level.FINE, "Started report Thread for generation ID : "+generationId);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
