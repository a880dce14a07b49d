/*
 * Builds a report of computers whose chosen attribute value is repeated within a domain. It can be
 * started from a web request (start) or from a scheduled filter configuration (executeTask). Both
 * paths look up the attribute's table and column names and format the report description. They
 * then register for queue and result-data updates and start a ReportThread with this object.
 * doAction sends each search to ADHandler with a NativeListener. When completedAction runs, it
 * ends the queue, derives the result from the stored table and column, and raises isCompleted. The
 * scheduled path blocks polling that flag, while the web path returns as soon as the thread
 * starts.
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

public class DuplicateComputersListener extends AbstractListener {   
   
	/**
	 * Set by start or executeTask; completedAction passes attrbName and tableName to deriveData,
	 * so they must be filled before the thread finishes.
	 */
	private String attrbId = "";
	private String attrbName = "";
	private String tableName = "";

	/**
	 * Holds the request's container list, assigned in start.
	 */
	private ArrayList ouList = null;
	public Long getCategoryId() {
		Long categoryId= new Long(1040);
		return categoryId;
	}

	/**
	 * Fills the first five slots of the inherited mgmtIds array, so that array needs at least five
	 * entries or construction throws ArrayIndexOutOfBoundsException.
	 */
	public DuplicateComputersListener() {
		
		mgmtIds[0] = 3020;
		mgmtIds[1] = 3018;
		mgmtIds[2] = 3016;
		mgmtIds[3] = 3032;
		mgmtIds[4] = 3017;
		
	}
	/**
	 * This form leaves a single-space description; the real text comes from the overload below.
	 */
	public void getDescription() {
		desc = " ";
	}
	
	/**
	 * Both callers pass two placeholders: the attribute value or localised display name first,
	 * then the domain list.
	 */
	public void getDescription(Object[] Paras) {
		desc = MessageFormat.format(rb.getString("admp.reports.comp_reports.dupl_attribs.reportdesc_comp_with_duplicate_attrib_for_the_domain"), Paras);
		
	}
	public String getCountDisplayMessage()
	{
		return noOfObjectsWithoutFilterMessage;
	}


	/**
	 * generationId is read when this is called, so the table carries whatever generation is
	 * current at that moment, together with the fixed no-update result handling.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "no-update");
		return tableProps;
	}
	
	/**
	 * Hands the duplicate-attribute search for one distinguished name to ADHandler, with the given
	 * NativeListener receiving what it finds.
	 */
	protected void doAction(String domainName, Long loginId,String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		ADHandler.getComputersOfDuplicateAttributes(domainName, loginId, distinguishedName, attributeList, listener);
	}

	/**
	 * Left empty, so the requested attribute list is used unchanged.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
	}

	public void updateUI(Properties uiValues, String objectClass, String objectName, String itemDispValue) {
	}

	
	/**
	 * When updateDetails is set, sync is closed, the queue updated and ended before deriveData
	 * runs on the domain, column and table; only then is the generation record updated with the
	 * result registration id.
	 */
	public void completedAction() {
		if(updateDetails) {
			syncCompleted();
			reportLogger.log(Level.INFO, "Receiving Completed Action");
			updateQueue();
			reportLogger.log(Level.INFO, "Updating Completed Action");
		    endQueue();
		    deriveData(domainName,attrbName,tableName);
		    ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId, "RDH_"+resultRegID);
		}
		// Set whether or not updateDetails is true; this releases the polling loop in executeTask.
		// The queue registration is dropped and the counters are reset for a later run.
		isCompleted = true; 
		queue.deRegister(generationId);
		totalCount = 0;
	   updatedCount = 0;
	   	if(statusController != null){
	    	 statusController.setIsCompleted(isCompleted);
	     }
	}
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig) {
		// Scheduled run without exclusions: null is passed for both the excluded OU table and the
		// per-domain child-OU table.
		executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
	}
	
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
		try {
			reportLogger.log(Level.INFO, "Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			// Of the inputs, the last one not flagged multiple supplies the attribute id (its name
			// parsed as an integer) and its value. If none qualifies, the id stays 0 and the value
			// null; a non-numeric name throws NumberFormatException.
			String attrbVal = null;
			Integer attrIdFromDB = 0;
			for(AdmpInput admpInput : reportFilterConfig.getInputList())
			{
				if(!admpInput.getIsMultiple())
				{
					attrIdFromDB = Integer.valueOf(admpInput.getName());
					attrbVal = admpInput.getValue();
				}
			}
			// Finds the report column whose ATTRIB_ID equals the input id; Integer.equals compares
			// values, not references. With no match, the fields keep their earlier values.
			ArrayList columnList = ReportAttributeHandler.getInstance().getTotalColumn(reportFilterConfig.getReportId(), null, -1, -1);
			for (int i=0; i <columnList.size(); i++ ) {
			   	Properties cols = (Properties)columnList.get(i);	
				Integer attrId = (Integer)cols.get("ATTRIB_ID");
				if(attrId.equals(attrIdFromDB))
				 {  
					attrbName =  cols.getProperty("ATTRIB_COLUMN_NAME");
					tableName = (String)cols.get("TABLE_NAME");
					attrbId = attrId.toString();
					break;
				}
			}
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);//this is used to collect the domain names, from the given ou's for scheduled.
			getDescription(new Object[]{attrbVal,schedulerDomains});																					   
			// The new id goes into the inherited generationId that completedAction and the final
			// update below use.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			ReportThread action = new ReportThread(rb, loginId, containerList, attrList, this, excludeContainerHash);
			action.start();
			// Blocks this thread, checking every 200 ms, until completedAction sets isCompleted;
			// an interrupted sleep is printed and the wait continues.
			while(!isCompleted)
			{
				try {
					Thread.sleep(200);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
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
		Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"),dashboardReportMapping,0);
    	DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals", crit);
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
			// This local login id shadows the field and is the one handed to the thread.
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			checkAttributeList(attributeList);
			JSONObject params = new JSONObject(request.getParameter("params"));
			String attribDispName = "";
			HashMap containerDetails = new HashMap();
			// The empty map created above is replaced at once by the request attribute, which must
			// hold the container list, exclusions, domain map and domains.
			containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			// attrId from the JSON params selects one ADSMAttributeDetails row. If none matches,
			// the table and column keep their earlier values and the display name stays empty.
			attrbId = params.get("attrId").toString();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),attrbId,0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row row = dataObject.getRow("ADSMAttributeDetails");
			if(row != null)
			{
				tableName = (String) row.get("TABLE_NAME");
				attrbName =(String)row.get("ATTRIB_COLUMN_NAME");
				attribDispName = (String) row.get("ATTRIB_DISP_NAME");
			}
			ouList = containerList;
			String reportDomains = getReportDomains(domains);
			// The display name is used as a resource key, so it is localised through rb before it
			// goes into the description.
			getDescription(new Object[]{rb.getString(attribDispName),reportDomains});
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			ReportThread action = new ReportThread(rb, loginId, containerList, attributeList, this,excludeContainerHash);
			// Unlike executeTask, this returns once the thread starts, and completion is signalled
			// later through completedAction.
			action.start();
			reportLogger.log(Level.FINE, "Started report Thread for generation ID : "+generationId);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
