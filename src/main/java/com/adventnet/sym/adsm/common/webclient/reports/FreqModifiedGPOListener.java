/*
 * Builds the frequently modified GPOs report. executeTask or start records a description and
 * launches a SingleContainerListener.Action over the containers, with this object as its listener.
 * When completedAction runs, it updates the queue and calls deriveData, which ranks the domain's
 * GPO GUIDs by combined computer and user version and stores the top rows as the report result.
 * executeTask blocks by polling isCompleted, which completedAction sets, so the ranking happens
 * after the container scan. The GPO count in noOfGPOs comes from a scheduler input or from the
 * request's "day" parameter.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class FreqModifiedGPOListener extends GPOListener{
	
	/**
	 * Number of top GPOs kept in the result. It is 30 unless an input overrides it, and it keeps
	 * its last assigned value on this instance between runs.
	 */
	protected int noOfGPOs = 30;
	
	/**
	 * Describes the result to the queue with the base and result table names and the current
	 * generationId. resultHandling is fixed to "no-update".
	 */
	public Hashtable getQueueProps(){
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "no-update");
		
		return tableProps;
	}
	
	/**
	 * Scheduler-side setup that copies report metadata from the row. It loads the default bundle
	 * only when no bundle is loaded yet, so an existing locale-specific bundle is kept.
	 */
	public void init(Row r){
		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName = (String)r.get("RESULT_TABLE_NAME");
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");
		if (rb == null)
		{
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String) r.get("REPORT_NAME");
	}
	
	/**
	 * Web-request setup. Unlike init(Row), it always replaces the bundle with one for the request
	 * locale and also takes the generation id from the request.
	 */
	public void init(HttpServletRequest request, Row r)
	{
		HttpSession session = request.getSession();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);

		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName =  (String)r.get("RESULT_TABLE_NAME");
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");
		title = (String) r.get("REPORT_NAME");
		setGenerationId(request);
	}
	
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,  ReportFilterConfig reportFilterConfig){
		executeTask( containerList,  dnDomainNameMap, null, null, reportFilterConfig);
	}
	
	
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig){
		try
		{
			reportLogger.log(Level.INFO, "FreqModifiedGPOListener Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			// Reset before the action starts so the wait loop below blocks until completedAction
			// runs for this run.
			isCompleted = false;
			
			String domains = getSchedulerDomains(containerList, dnDomainNameMap);
			Object domainName[] = new Object[]{domains};
			
			// desc must be filled first because addReportGenerationDetails below records it with
			// the new generation.
			getDescription(domainName);
			
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			
			// Each single-valued input is parsed as the GPO count, so the last one wins; for
			// example, value "50" gives noOfGPOs 50. A non-numeric value throws to the outer catch
			// before any scan starts.
			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
				if (!admpInput.getIsMultiple())	{
					noOfGPOs = Integer.parseInt(admpInput.getValue());
				}
			}
			
			reportLogger.log(Level.INFO, "Going to execute the for the reportId "+reportId + "No of GPO's "+noOfGPOs);
			
			SingleContainerListener.Action action = new SingleContainerListener.Action(loginId, containerList, getAttributeList(reportFilterConfig), this, dnDomainNameMap, null);
			action.start();
			
			// Polls every 200 ms until completedAction sets isCompleted. An interrupted sleep is
			// only printed and polling continues.
			while(!isCompleted){
				try{
					Thread.sleep(200);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			reportLogger.log(Level.INFO, "FreqModifiedGPOListener Execute Task Completed ");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Scan-end callback. Only when updateDetails is set does it update the queue, rank and store
	 * the GPOs, and mark the generation with status 1. In every case it flags completion,
	 * deregisters the generation and notifies any statusController.
	 */
	public void completedAction()
	{	
		if(updateDetails){
			reportLogger.log(Level.INFO, "GPO LIstener Receiving Completed Action");
			updateQueue();
			reportLogger.log(Level.INFO, "GPO LIstener pdating Completed Action");
			deriveData(noOfGPOs, domainName);
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
		}
		// Set even when updateDetails is false so executeTask's wait loop ends.
		isCompleted = true;
		queue.deRegister(generationId);
		if(statusController!=null){
			statusController.setIsCompleted(isCompleted);
		}
	}
	
	public void updateUI(Properties uiValues, String objectClass, String guid, String value){
	}
	
	
	/**
	 * Keeps rows whose DOMAIN_NAME equals domainName, whose IS_DELETED is 1 and that have at least
	 * one nonzero version. It orders them by COMPUTER_VERSION + USER_VERSION descending, so 3 + 5
	 * = 8 sorts before 2 + 4 = 6 and 0 + 0 is dropped. The select query carries a range built from
	 * 0 and noOfGPOs. The GUIDs read are stored under generationId even if the query fails, in
	 * which case the list is empty or partial.
	 */
	public void deriveData(int noOfGPOs, String domainName) {

		ArrayList list = new ArrayList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;

		try {

			connection = relationalAPI.getConnection();
			SelectQuery sq = new SelectQueryImpl(new Table(baseTableName));
			sq.addSelectColumn(new Column("ADSMGPODetails", "OBJECT_GUID"));
			sq.setRange(new Range(0, noOfGPOs));
			Criteria cr = new Criteria(new Column("ADSMGPODetails",
					"DOMAIN_NAME"), domainName, 0);
			sq.setCriteria(cr);

			// Quotes are doubled so the domain name stays inside the SQL string literal
			String safeDomainName = String.valueOf(domainName).replace("'", "''");
			String query = "select  OBJECT_GUID, (COMPUTER_VERSION + USER_VERSION) as VERSION from ADSMGPODetails where DOMAIN_NAME='"
					+ safeDomainName
					+ "' and IS_DELETED =1"
					+ " and (COMPUTER_VERSION!=0 or USER_VERSION!=0) order by VERSION desc";
			dataSet = relationalAPI.executeQuery(sq, connection, query);
			while (dataSet.next()) {
				list.add(dataSet.getValue("OBJECT_GUID"));
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		ReportHandler.addSIDReportResult(generationId, resultTableName, list);
	}
	
	/**
	 * Copies the scheduler inputs into the bean's reportInputParams map under "day". The bean must
	 * already hold a HashMap there, or the cast or the put fails.
	 */
	@Override
	public void setDashboardInputParams(Long schedulerValueMapping, HttpServletRequest request, ReportBean bean){
		Map inputParams =  (HashMap) bean.get("reportInputParams");
		ArrayList inputValue = ListenerUtil.getInputValues(schedulerValueMapping, request, bean);
		inputParams.put("day", inputValue);
	}
	
	/**
	 * Web entry point. Unlike executeTask, it returns right after starting the action without
	 * waiting or adding a generation record, and it takes the login id from the session.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

			checkAttributeList(attributeList);

			JSONObject params = new JSONObject(request.getParameter("params"));
			// The "day" parameter carries the GPO count here, defaulting to "30". A non-numeric
			// value throws, so the action is never started.
			String value = params.optString("day", "30");
			noOfGPOs = Integer.parseInt(value);
			
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");

			ArrayList containerList = (ArrayList) containerDetails.get("containerList");
			ArrayList domains = (ArrayList) containerDetails.get("domains");

			String domainName = getReportDomains(domains);
			Object domainArgs[] = new Object[] { domainName };

			getDescription(domainArgs);

			SingleContainerListener.Action action = new SingleContainerListener.Action(loginId, containerList, attributeList, this, dnDomainNameMap, null);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
