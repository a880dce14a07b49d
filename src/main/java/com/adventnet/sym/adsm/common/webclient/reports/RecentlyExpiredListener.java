/*
 * Builds and runs a report of user accounts whose accountExpires value falls in a chosen date
 * range. It can be started by a scheduled task through executeTask or by a web request through
 * start. Both paths turn a start date, an end date and a date-label key into an LDAP filter with
 * getFilterString, which uses getDateInterval to convert the dates into timestamps clamped at
 * yesterday. They also build a localized description through getDescription and setDescription. An
 * inner Action thread then calls doAction for each container DN, and the scheduled path waits for
 * it by polling the shared isCompleted flag.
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
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecentlyExpiredListener extends AbstractListener{

	 public Long getCategoryId()
    {
        return categoryId;
    }
   
    /**
     * Expects args as start date, end date, label text and domain string, with both dates in
     * dd-MMM-yyyy form. It appends a day count as a fifth argument, rewrites the two dates as
     * MM/dd/yyyy and passes the result to setDescription. For any label other than the three
     * N-days ones, the count is an empty string.
     */
    public void getDescription(Object[] args,String dataLableText) {
       ArrayList<Object> objectList = new ArrayList<Object>(Arrays.asList(args));
       String daysInterval = "";
	   try{
	       SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
           SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy",Locale.US);
           String startVal = (String)objectList.get(0);
           String endVal = (String)objectList.get(1);
           // For before_N_days the count is the number of whole days from the start date until
           // now, as returned by DateTimeUtil.daysBetween.
           if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){ 
           		daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),(Calendar.getInstance()).getTime()).intValue());
           }
		   // For last or next N days the count is the gap between the start and end dates.
		   if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days") || 
		   	   dataLableText.equalsIgnoreCase("admp.common.matching_criteria.next_N_days")){ 
           		daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),formatter1.parse(endVal)).intValue());
		   }
		   // Appended last, so it fills placeholder {4} in the message patterns.
		   objectList.add(daysInterval);
           Date date = formatter1.parse(startVal);
           Date date1 = formatter1.parse(endVal);    
	       objectList.set(0, formatter2.format(date));   
           objectList.set(1, formatter2.format(date1));
           args = objectList.toArray(); 
		   setDescription(args,dataLableText);
       }catch(Exception e){
       		e.printStackTrace();
       }		  
    }
   
   /**
    * Chooses the message pattern by date label and fills it with args. Today and yesterday share
    * one pattern, and any label not matched here, such as next_N_days, falls back to the
    * between-dates pattern.
    */
   public void setDescription(Object[] args,String dataLableText) {
	   if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
        desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_before_N_days"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
	    desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_last_N_days"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.before_a_date")){
       desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_before_date"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
	    desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_after_date"), args);
	   }else if((dataLableText).equalsIgnoreCase("admp.common.matching_criteria.today") || (dataLableText).equalsIgnoreCase("admp.common.matching_criteria.yesterday")){
	    desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_today_yesterday_tomorrow_text"), args);
	   }else { 
	    desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_expired_users.reportdesc_between_dates"), args); 
	   }
   }
   /**
    * Makes sure userAccountControl is fetched with the other attributes, adding it only when
    * absent so repeated calls do not duplicate it.
    */
   protected void checkAttributeList(ArrayList attributeList){
        if(!attributeList.contains("userAccountControl")){
            attributeList.add("userAccountControl");
        }
    }
    /**
     * This overload performs no search; only the overload that takes a filter string queries the
     * directory.
     */
    public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception{
    }
    /**
     * Searches one container with the LDAP filter built by getFilterString and sends the results
     * to listener.
     */
    public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener,String filterString) throws Exception{
		ADHandler.getRecentlyExpiredUsers(domainName,loginId,distinguishedName,attributeList,listener,filterString);
    }
    /**
     * Builds the LDAP filter for person/user objects, excluding accountExpires values 0 and
     * Long.MAX_VALUE and one sAMAccountType value. Before-style labels also exclude -1 and match
     * expiries at or below startDate, while every other label matches from startDate to endDate.
     * If getDateInterval failed and returned an empty map, the unboxing below throws
     * NullPointerException.
     */
    public String getFilterString(String startDateVal,String endDateVal,String dataLableText){
		String filterString = "";
		Map datesValueMap = getDateInterval(startDateVal,endDateVal,dataLableText);
		long startDate = (Long)datesValueMap.get("startDate");
		long endDate = (Long)datesValueMap.get("endDate");
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")|| dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			filterString="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(!(accountExpires=-1))((accountExpires<="+startDate+")))"; 
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){ 
			filterString="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires>="+startDate+")(accountExpires<="+endDate+"))"; 
		}else{
			filterString="(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires>="+startDate+")(accountExpires<="+endDate+"))";
		}		
		return filterString;
	}
	 /**
	  * Parses the dd-MMM-yyyy strings in the local time zone. It returns startDate and endDate as
	  * longs produced by DateTimeUtil.getFileTimeFromSystemTime.
	  */
	 public HashMap getDateInterval(String startDateVal,String endDateVal,String dataLableText){
	 	HashMap datesValueMap = new HashMap();
		long startDate= 0l,endDate=0l;
		try{
		SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
		Date days = formatter1.parse(startDateVal);
		// For after_a_date the range starts at midnight of the given day.
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
		startDate = DateTimeUtil.getFileTimeFromSystemTime(days.getTime());
		}else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")|| dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
		// Before-style labels move to 23:59:59 of the previous day and then subtract another 24
		// hours, so a start of day D gives an upper bound of day D-2 at 23:59:59.
		Calendar beforeStartdate = Calendar.getInstance();
		beforeStartdate.setTime(days);
		beforeStartdate.set(beforeStartdate.get(Calendar.YEAR),beforeStartdate.get(Calendar.MONTH),beforeStartdate.get(Calendar.DAY_OF_MONTH)-1, 23, 59, 59);
		beforeStartdate.set(Calendar.MILLISECOND,0);
		days= new Date(beforeStartdate.getTimeInMillis());
		startDate = DateTimeUtil.getFileTimeFromSystemTime((days.getTime())-24*60*60*1000l);
		}else{
		// Every other label starts at midnight of the day before the start date.
		startDate = DateTimeUtil.getFileTimeFromSystemTime((days.getTime())-24*60*60*1000l);
		}				
		days = formatter1.parse(endDateVal);			   	   
		// The end becomes 23:59:59 of the end date minus 24 hours, that is, 23:59:59 of the day
		// before the end date.
		Calendar endDateCal = Calendar.getInstance();
		endDateCal.setTime(days);
		endDateCal.set(endDateCal.get(Calendar.YEAR),endDateCal.get(Calendar.MONTH),endDateCal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		endDateCal.set(Calendar.MILLISECOND,0);
		days= new Date(endDateCal.getTimeInMillis());
		endDate = DateTimeUtil.getFileTimeFromSystemTime((days.getTime())-24*60*60*1000l);

		Date currentDate = (Calendar.getInstance()).getTime();
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(currentDate);
		// Only the date fields are set, so the current time of day is kept. As a result,
		// yesterdayDate is now minus one calendar day, with milliseconds cleared.
		yesterday.set(yesterday.get(Calendar.YEAR),yesterday.get(Calendar.MONTH),yesterday.get(Calendar.DAY_OF_MONTH)-1);
		yesterday.set(Calendar.MILLISECOND,0);
		days= new Date(yesterday.getTimeInMillis());
		long yesterdayDate = DateTimeUtil.getFileTimeFromSystemTime(days.getTime());

		// Expired accounts can only lie in the past, so clamp the range at yesterday
		if(startDate>yesterdayDate && endDate>yesterdayDate){
		// A range lying wholly after yesterday collapses to 0 for both bounds.
		startDate=0;
		endDate=0;
		}else if(endDate>yesterdayDate || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
		endDate=yesterdayDate;
		}

		datesValueMap.put("startDate",startDate);
		datesValueMap.put("endDate",endDate);
	 	}catch(Exception e){
	 		e.printStackTrace();
	 	}
	 	return datesValueMap;
    }

	/**
	 * Worker thread that searches every selected container in turn and updates the progress fields
	 * it shares with the enclosing listener.
	 */
	private class Action extends Thread{
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null; 
		private String filterString = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
        private Hashtable excludeChildOUHash = null; 
		public Action(Long loginId,ArrayList list,ArrayList attributeList,String filterString, NativeListener li,Hashtable map, Hashtable excludeChildOUHash){
		     super();
		this.loginId = loginId;
		     this.containerList = list;
             this.excludeChildOUHash = excludeChildOUHash;
		     this.attributeList = attributeList;
		     this.listener = li;
		     this.filterString = filterString;
		     this.dnDomainNameMap = map;
		}
		public void run(){
			String dn = null;
			// Resets the GUID list and registers for queue and result-table updates before any
			// search, using the enclosing listener's state.
			guidList = new ArrayList();
			getQueueProps();
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			
			for(int i=0;i<containerList.size();i++){
				try{
					dn = (String)containerList.get(i);
					// The domain comes from dnDomainNameMap, and the child-OU exclusion flag is
					// false when the DN is absent. Both are set on the listener before each search
					// because one listener serves every container.
					domainName = (String)dnDomainNameMap.get(dn);
                    Boolean isExcludeChildOU = Boolean.FALSE;
            	     if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)) {
                         isExcludeChildOU = (Boolean) excludeChildOUHash.get(dn);
            	     }
                    listener.setIsExcludeChildOU(isExcludeChildOU);
                    listener.setDomainName(domainName);
    				System.out.println("Getting the Locked Out User Reports for the domain "+domainName);
					doAction(domainName,loginId,dn,attributeList,listener,filterString);
					// Progress is pushed to the queue after each container's search.
					updateQueue();
				}
				catch(LocalizedException e){
					e.printStackTrace();
					errorMessage = e.getMessage(rb);
					System.out.println("LocalizedException: - "+errorMessage);
				}catch(Exception e){ 
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			// Counters are reset and completedAction is called once the loop ends, whether or not
			// any container failed.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}
	/**
	 * Scheduled entry point with no OU exclusions and no per-domain child-OU settings.
	 */
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
    {
       executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
    }
    /**
     * Resolves the date inputs, builds the filter and description, records a report generation and
     * runs the Action thread. It then blocks until isCompleted is true before marking the
     * generation with status 1. Any exception is printed and the method returns normally.
     */
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
    	try{
        reportLogger.log(Level.INFO, "Execute Task Started ");    
        this.loginId = reportFilterConfig.getLoginId();
        this.isCompleted = false;
		// 72 hours in milliseconds, used only as the default range when the schedule has no
		// inputs.
		long time = 72*60*60*1000l;
		boolean isSoonToExpireReport = false;
		if(this.reportId.equals(7)){
			isSoonToExpireReport = true;
		}
		String filterString = "";
		String schedulerDomains = "";
		String startDateVal = null,endDateVal = null,dateLableText = null;
		Integer nDaysVal = 0,dateCriteriaId=0;
		for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
			String value = null,label = null;
			// Each multi-valued input holds an INPUT_PROPERTIES option naming the field and an
			// INPUT_VALUE option holding its value; single inputs are ignored. If a multi-valued
			// input lacks INPUT_PROPERTIES, label stays null and the comparisons below throw
			// NullPointerException.
			if (admpInput.getIsMultiple()) {
				for (FcOption fcOption : admpInput.getMultipleInput()) {
					if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
						label = fcOption.getValue();
					} else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
						value = fcOption.getValue();
					}
				}
				if(label.equalsIgnoreCase("startDate")){
					startDateVal = value;
				}
				if(label.equalsIgnoreCase("endDate")){
					endDateVal = value;
				}
				if(label.equalsIgnoreCase("dateLable")){
					dateLableText = value;
				}
				if(label.equalsIgnoreCase("ndaysval")){
					// An empty N-days value leaves nDaysVal at 0.
					if(value!=null && !value.isEmpty()){
						nDaysVal = Integer.valueOf(value);
					}
				}
				if(label.equalsIgnoreCase("dateCriteriaId")){
					dateCriteriaId =  Integer.valueOf(value);
				}				
			}
		}
		// With no inputs at all, the report covers the last 72 hours as a last_N_days range.
		if(reportFilterConfig.getInputList().isEmpty()){
		HashMap dateValues = getScheduleDates(time);
		startDateVal = (String)dateValues.get("startDate");
		endDateVal = (String)dateValues.get("endDate");
		dateLableText = "admp.common.matching_criteria.last_N_days";
		}else{
		// Otherwise DateRangePickerHandler turns the label, criteria id and N-days value into
		// concrete start and end date strings.
		String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];
		}
		filterString = getFilterString(startDateVal,endDateVal,dateLableText);
		schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
		getDescription(new Object[]{startDateVal,endDateVal,(rb.getString(dateLableText)),schedulerDomains},dateLableText);
		// desc has been set by getDescription just above and is stored with the generation record.
		generationId = ReportHandler.addReportGenerationDetails(reportId,  desc, loginId, reportFilterConfig.getGenerationType());
		ArrayList attrList=null;
        Hashtable excludeContainerHash=constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList,null);
		attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
            
		// Action receives this listener, so results and progress land in this object's fields.
		Action action = new Action(loginId,containerList,attrList,filterString,this,dnDomainNameMap,excludeContainerHash);
		action.start();
		// Wait for the worker thread to signal completion
		while(!isCompleted){
                try{
                    Thread.sleep(200);
                }catch(Exception e){
					e.printStackTrace();
                }
        }
		ReportHandler.updateReportGenerationDetails(generationId, 1,  desc, loginId);
		
        reportLogger.log(Level.INFO, "Execute Task Completed ");
    	}catch(Exception e){
    	e.printStackTrace();	
    	}
    }
	/**
	 * Returns the start as now minus time and the end as now, both in dd-MMM-yyyy form. With 72
	 * hours, the start is the date three days before today.
	 */
	public HashMap getScheduleDates(long time){
		HashMap datesMap = new HashMap();
		 SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
         Date days = new Date(System.currentTimeMillis() - time);
         String startDateVal = formatter1.format(days);
         days = new Date(System.currentTimeMillis());
         String endDateVal = formatter1.format(days);
         datesMap.put("startDate",startDateVal);
         datesMap.put("endDate",endDateVal);
		 return datesMap;
	} 
	 public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request,ReportBean bean){
        ListenerUtil.setDashboardInputParams(dashboardReportMapping, request,bean,1);
    } 
	/**
	 * Web entry point that reads the login id from the session, the containers from the
	 * containerDetails request attribute and the dates from the JSON params parameter. It starts
	 * Action and returns without waiting or recording a generation. The JSON dates are used as
	 * given, with no DateRangePickerHandler step.
	 */
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response)
	{
		try{
				HttpSession session = request.getSession();
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// Adds userAccountControl to the caller's own attribute list.
				checkAttributeList(attributeList);
				HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
				Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
				Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
				ArrayList containerList = (ArrayList)containerDetails.get("containerList");
				ArrayList domains = (ArrayList)containerDetails.get("domains");
				JSONObject params = new JSONObject(request.getParameter("params"));
                String startDateVal = params.get("startDate").toString();
                String endDateVal = params.get("endDate").toString();
                String dataLableText = params.get("dateLable").toString();
                String filterString = getFilterString(startDateVal,endDateVal,dataLableText);
                String reportDomains = getReportDomains(domains);
                getDescription(new Object[]{startDateVal,endDateVal,(rb.getString(dataLableText)),reportDomains},dataLableText);
                Action action = new Action(loginId,containerList,attributeList,filterString,this,dnDomainNameMap,excludeContainerHash);
                action.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads the saved dashboard inputs as serverValue/clientValue pairs under VALUE and resolves
	 * them into concrete dates. It then stores each of the four fields in selectedInputs, wrapped
	 * as a list.
	 */
	public void fillSelectedInputsForDashboard(HashMap  selectedInputs,HashMap  inputVals)
    {
		String startDateVal = null,endDateVal = null,dateLableText = null;
		Integer nDaysVal = 0,dateCriteriaId=0;
		ArrayList valueList = (ArrayList)inputVals.get("VALUE");
		for(int i=0;i<valueList.size();i++)
        {
			HashMap curr = (HashMap)valueList.get(i);
			String label = curr.get("serverValue").toString();
			String value = curr.get("clientValue").toString();
			if(label.equalsIgnoreCase("startDate")){
				startDateVal = value;
			}
			if(label.equalsIgnoreCase("endDate")){
				endDateVal = value;
			}
			if(label.equalsIgnoreCase("dateLable")){
				dateLableText = value;
			}
			if(label.equalsIgnoreCase("ndaysval")){
				if(value!=null && !value.isEmpty()){
					nDaysVal = Integer.valueOf(value);
				}
			}
			if(label.equalsIgnoreCase("dateCriteriaId")){
				dateCriteriaId =  Integer.valueOf(value);
			}
        }
        String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];

        selectedInputs.put("dateCriteriaId",ListenerUtil.getInputValueAsList(dateCriteriaId));
        selectedInputs.put("dateLable",ListenerUtil.getInputValueAsList(dateLableText));
        selectedInputs.put("startDate",ListenerUtil.getInputValueAsList(startDateVal));
        selectedInputs.put("endDate",ListenerUtil.getInputValueAsList(endDateVal));
        
    }
}
