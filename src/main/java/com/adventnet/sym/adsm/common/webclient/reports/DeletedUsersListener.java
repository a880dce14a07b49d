/*
 * Produces a report of users deleted within a chosen date window. The date choice becomes an LDAP
 * filter on isDeleted and whenChanged, and the matching resource-bundle template becomes the
 * description. A worker thread then walks the selected containers, fetching deleted users once per
 * distinct domain through ADHandler and updating the queue after each. start serves a web request
 * and returns as soon as the thread starts. executeTask serves a scheduled run and blocks until
 * isCompleted turns true. excludeRange is read by both getFilterString and setDescription, so it
 * has to be set before either runs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class DeletedUsersListener extends RecentlyCreatedUsersListener 
{
	@Override
	protected void checkAttributeList(ArrayList attributeList){
		// Adds the three attributes needed for deleted objects only when lastKnownParent is
		// absent, so the call in start and the second call in doAction add them once. All three
		// adds sit inside the if, despite the indentation.
		if( !attributeList.contains("lastKnownParent"))
		{
			attributeList.add("lastKnownParent");//No I18N
		attributeList.add("isDeleted");//No I18N
		attributeList.add("objectClass");//No I18N
	}
	}
	
	/**
	 * Picks the description template from the date label. A custom range uses the not-between
	 * template only when excludeRange is true and otherwise falls through to the between-dates
	 * template, as does any label not matched here. The args array fills the placeholders in
	 * order: start date, end date, localized label, domains.
	 */
	@Override
	public void setDescription(Object[] args,String dataLableText) 
	{	
		
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_before_N_days"), args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_last_N_days"), args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_before_date"), args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_after_date"), args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range") && excludeRange)
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_not_between_dates"), args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today")||dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports_rec_deleted_users.reportdesc_today_yesterday_tomorrow_text"), args);
		}
		else
		{
			desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_deleted_users.reportdesc_between_dates"), args);
		}
		
	}
	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception{
		checkAttributeList(attributeList);
		ADHandler.getRecentlyDeletedUsers(domainName, loginId, attributeList, listener, filterString);
	}

	/**
	 * Builds the filter from the start and end dates that DateTimeUtil returns for the label.
	 * Before-a-date and before-N-days compare only against the start date, and after-a-date only
	 * against the end date. An excluded custom range matches entries outside either bound. Any
	 * other label, such as last_N_days, becomes a between filter; with start S and end E that is
	 * (&(isDeleted=TRUE)(whenChanged>=S)(whenChanged<=E)).
	 */
	@Override
	public String getFilterString(String startDateVal, String endDateVal,String dataLableText){
		
		String filterString = "";
		
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal,endDateVal,dataLableText);
		String startDate = (String)datesValueMap.get("startDate");//No I18N
		String endDate = (String)datesValueMap.get("endDate");//No I18N 
		
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			filterString = "(&(isDeleted=TRUE)(whenChanged<="+startDate+"))";//No I18N
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			filterString = "(&(isDeleted=TRUE)(whenChanged>="+endDate+"))";//No I18N
		}else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range") && excludeRange){
			filterString = "(&(isDeleted=TRUE)(|(!(whenChanged>="+startDate+"))(!(whenChanged<="+endDate+"))))";//No I18N
		}else{
			filterString = "(&(isDeleted=TRUE)(whenChanged>="+startDate+")(whenChanged<="+endDate+"))";//No I18N
		}
		
		return filterString;
	}
	
	/**
	 * Reports that this report does not support sync; the Boolean is unboxed to false.
	 */
	@Override
	protected boolean isSyncSupportedReport() {
		return Boolean.FALSE;
	}
	
	/**
	 * Worker thread holding everything a single run needs, so the caller can return or poll while
	 * the directory is queried. It writes its results into the enclosing listener's shared fields.
	 */
	private class Action extends Thread
	{
		private ArrayList attributeList=null,domainList=null,containerList = null;
		private NativeListener listener=null;
		private String filterString = null;
		private Long loginId = null;
		private Hashtable excludeChildOUHash=null;
		private Hashtable dnDomainNameMap = null;
		public Action(Long loginId,ArrayList domainList,ArrayList ouList,ArrayList attrList,String filterString,Hashtable dnDomainNameMap,Hashtable excludeChildOUHash,NativeListener li)
		{
			this.loginId = loginId;
			this.attributeList=attrList;
			listener=li;
			this.filterString = filterString;
			this.domainList = domainList;
			this.containerList = ouList;
			this.excludeChildOUHash = excludeChildOUHash;
			this.dnDomainNameMap=dnDomainNameMap;
			super.setName("DeletedUsersActionThread");
		}
		@Override
		public void run()
		{
			Hashtable tableProps = getQueueProps();
			
			ArrayList objectIds = getObjIdList();
			// obj ids for which listener is interested to be notified if there has been an update in them
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
			// Registers for result-data updates on the listener's result table before any rows are
			// fetched.
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);			
			ArrayList domains = new ArrayList();
			// Each container is handled in its own try, so an exception on one DN is recorded in
			// errorMessage and the loop goes on. errorMessage keeps only the last failure.
			for(int i=0;i<containerList.size();i++){
			try{
			String dn = (String)containerList.get(i);				
			domainName = (String)dnDomainNameMap.get(dn);				
			Boolean isExcludeChildOU=Boolean.FALSE;
			if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)){
				isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
			}	
			// A domain is queried only the first time one of its containers is seen, because
			// doAction fetches domain-wide. The else branch runs both when the DN has no mapped
			// domain and when its domain was already handled.
			if(domainName!=null && !domains.contains(domainName))
			{
				domains.add(domainName);
				listener.setIsExcludeChildOU(isExcludeChildOU);
				listener.setDomainName(domainName);
				// The queue must be registered with the current generationId before doAction, and
				// updateQueue follows each domain's fetch.
				queue.registerForUpdation(baseTableName,generationId,tableProps);
				System.out.println("Getting Recently Deleted Item for the Report "+reportId+", with the time filter : "+filterString+", DN :"+dn+", Domain : "+domainName);
				doAction(domainName,loginId,dn,attributeList,listener,filterString);
				updateQueue();
			}
			else{
				reportLogger.info("Error - Selected OU has been moved in Ad manually"+dn);
			}
			}
			
			catch (LocalizedException e) {
					// Checked before the general Exception handler, so a localized message from
					// the resource bundle is kept when available.
					e.printStackTrace();
					errorMessage = e.getMessage(rb);
					System.out.println("LocalizedException: - "+errorMessage);
				} 	
			catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				} 
			}	
			// Counters are cleared after every container has been processed, even when some
			// failed, and only then is completion signalled to the enclosing listener.
			updatedCount=0;
			totalCount=0;
			DeletedUsersListener.this.completedAction();
		}
	}
	
	/**
	 * Web entry point. It needs ADMP_SESSION_LOGIN_ID in the session, a params JSON request
	 * parameter with startDate, endDate and dateLable, and a containerDetails request attribute.
	 * Any exception is printed and the worker thread is not started.
	 */
	@Override
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//No I18N
		try {
			checkAttributeList(attributeList);
			setSyncEnabled();
			String filterString;
			String startDateVal,endDateVal,dataLableText;
			HashMap multiMap = new HashMap();
			JSONObject params=new JSONObject(request.getParameter("params"));
			startDateVal=params.get("startDate").toString();
			endDateVal=params.get("endDate").toString();
			dataLableText=params.get("dateLable").toString();
			// Read before getFilterString and getDescription, both of which depend on it; it
			// defaults to false when absent.
			excludeRange = params.optBoolean("excludeRange",false);
			filterString = getFilterString(startDateVal,endDateVal,dataLableText);
			String reportDomains ="";
			HashMap containerDetails=(HashMap)request.getAttribute("containerDetails"); 																																																						 
			Hashtable excludeContainerHash=(Hashtable)containerDetails.get("excludeContainerHash");//No I18N 
			Hashtable dnDomainNameMap=(Hashtable)containerDetails.get("dnDomainNameMap");//No I18N 
			ArrayList containerList=(ArrayList)containerDetails.get("containerList");//No I18N 
			ArrayList domains=(ArrayList)containerDetails.get("domains");//No I18N 	
			reportDomains=getReportDomains(domains);	
			// The array order matches setDescription's placeholders: start date, end date,
			// localized label, then the domain list text.
			getDescription(new Object[]{startDateVal,endDateVal,rb.getString(dataLableText),reportDomains},dataLableText);
			ouContainerList = containerList;		
			Action action = new Action(loginId,domains,containerList,attributeList,filterString,dnDomainNameMap,excludeContainerHash,DeletedUsersListener.this);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap , ReportFilterConfig reportFilterConfig){
		// Scheduled run without OU exclusions; it passes null for both exclusion tables.
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}

	@Override
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU , ReportFilterConfig reportFilterConfig){
		try {
			this.loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
		    // Thirty days in milliseconds, 2,592,000,000. This is computed in long arithmetic
		    // because the product overflows an int, whose limit is about 2,147,000,000.
		    final long defaultValue = 1000L * 60L * 60L * 24L * 30L; //Default will be 30 days
			String startDateVal = null,endDateVal  = null,dateLableText = null;
			Integer nDaysVal = 0, dateCriteriaId = 0;
			
			for(AdmpInput admpInput : reportFilterConfig.getInputList()) {	
				if(admpInput.getIsMultiple()==true){
					String inputLable = null;
					String inputValue = null;
					for(FcOption fcOption : admpInput.getMultipleInput())
					{
						if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
						{
							inputLable = fcOption.getValue();
						}
						else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
						{
							inputValue = fcOption.getValue();
						}
					}
					// Each multiple-valued input carries one label/value pair, taken from the
					// INPUT_PROPERTIES and INPUT_VALUE options; inputLable must be present or the
					// comparison throws. An empty ndaysval leaves nDaysVal at 0.
					if(inputLable.equalsIgnoreCase("startDate"))
					{
						startDateVal = inputValue;
					}
					 if(inputLable.equalsIgnoreCase("endDate"))
					{
						endDateVal = inputValue;
					}		
					if(inputLable.equalsIgnoreCase("dateLable"))
					{
						dateLableText = inputValue;
					}	
					if(inputLable.equalsIgnoreCase("ndaysval"))
					{
						if(inputValue != null && !inputValue.isEmpty())
							nDaysVal = Integer.valueOf(inputValue);
					}		
					if(inputLable.equalsIgnoreCase("dateCriteriaId"))
					{
						dateCriteriaId = Integer.valueOf(inputValue);
					}		
				}
			}
							
			// With no inputs at all, the window defaults to the last 30 days, formatted as
			// dd-MMM-yyyy in US locale and labelled last_N_days. Otherwise DateRangePickerHandler
			// turns the saved criteria into concrete start and end dates.
			if(reportFilterConfig.getInputList().isEmpty()){
				SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
				Date days = new Date(System.currentTimeMillis()- defaultValue);
				startDateVal = formatter1.format(days);
				days = new Date(System.currentTimeMillis());
				endDateVal = formatter1.format(days);
				dateLableText = "admp.common.matching_criteria.last_N_days";
			}else{
				String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
				startDateVal = dates[0];
				endDateVal = dates[1];	
			}
			String filterString = getFilterString(startDateVal,endDateVal,dateLableText);
			String schedulerDomains="";
			schedulerDomains=getSchedulerDomains(containerList, dnDomainNameMap);				
			getDescription(new Object[]{startDateVal,endDateVal,rb.getString(dateLableText),schedulerDomains},dateLableText);
			setSyncEnabled();			
			ArrayList scheduledDomains=SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
			ouContainerList = containerList;
			// The generation record is created before the worker starts because run registers the
			// queue with this generationId.
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());
			Hashtable excludeContainerHash=constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);			
			ArrayList attrList=runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
			Action action = new Action(loginId,scheduledDomains,containerList,attrList,filterString,dnDomainNameMap,excludeContainerHash,this);
			action.start();
			// Blocks the scheduler thread, polling every 200 ms, until isCompleted becomes true.
			// Nothing in this method sets it, so the wait depends on the worker's completion call.
			while(!isCompleted){
				try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			// Records the generation as finished, with status 1 and the final description.
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}	
			
}
