/*
 * Produces a report of organizational units created within a chosen date range. getDateInterval
 * turns dd-MMM-yyyy inputs into GMT generalized-time bounds, and getFilterString wraps them in an
 * LDAP whenCreated filter. The two description methods add a day count and build the localized
 * text in desc. The web entry point start launches an Action thread and returns at once, while the
 * scheduler's executeTask first records generation details and then waits on isCompleted until the
 * thread ends. Both paths share inherited fields such as desc, generationId, domainName and
 * errorMessage with the thread.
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
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Report listener whose AbstractListener base supplies the shared queue, resource bundle and
 * result state that these methods fill in and read.
 */
public class RecentlyCreatedOUsListener extends AbstractListener {
  

	public RecentlyCreatedOUsListener(){
		super();
	}
	
	public Long getCategoryId(){
		Long categoryId = new Long(1068);
		return categoryId;
	}
	
	/**
	 * Formats the generic recently-created description, passing args to MessageFormat unchanged.
	 */
	public void getDescription(Object[] args ){
		desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created.reportdesc_ous_created_in_recent_days_of_the_domains"),args);
	}
 
	/**
	 * Rewrites the first two arguments from dd-MMM-yyyy to MM/dd/yyyy and appends a day count as
	 * one extra argument, then lets setDescription pick the message. Both callers pass four
	 * arguments, so the count lands at index 4. If either date fails to parse, the exception is
	 * only printed and desc keeps its previous value.
	 */
	public void getDescription(Object[] args , String dataLableText) {
		ArrayList<Object> objectList = new ArrayList<>(Arrays.asList(args));
		String daysInterval="";
		try{
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
			SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy",Locale.US);
			
			String startVal= (String)objectList.get(0);
			String endVal=(String)objectList.get(1);
			
			// For before_N_days the count runs from the start date to now, so a start ten days
			// back yields "10".
			if( dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days") ){
				 daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),Calendar.getInstance().getTime()));
			}
			else if( dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days") ){
				daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),formatter1.parse(endVal)));
			}
			objectList.add(daysInterval);
			Date date = formatter1.parse(startVal);
			Date date1 = formatter1.parse(endVal);
			objectList.set(0, formatter2.format(date));
			objectList.set(1, formatter2.format(date1));
			args = objectList.toArray();
			setDescription(args,dataLableText);
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Chooses the message template by label, ignoring case; today and yesterday share one
	 * template, and every label not matched, between-dates included, falls through to the
	 * between_dates template.
	 */
	public void setDescription(Object[] args ,String dataLableText){		
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days") ){
		desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_before_N_days"),args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
			desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_last_N_days"),args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")){
			desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_before_date"),args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_after_date"),args);
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday") ){
			desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_today_yesterday_tomorrow_text"),args);
		}
		else{
			desc = MessageFormat.format(rb.getString("admp.reports.ou_reports.rec_created_ou.reportdesc_between_dates"),args);
		}
	}
	
	/**
	 * Left empty; Action calls the overload below, which also takes the filter string.
	 */
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
	}

	protected void checkAttributeList(ArrayList attributeList) {
    //nothing to check here
	}
  
  /**
   * Hands the search for one container DN to ADHandler, which reports results through the given
   * listener.
   */
  public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception{
    ADHandler.getRecentlyCreatedOUs(domainName, loginId, distinguishedName, attributeList, listener, filterString);
  }
  
  
	/**
	 * Builds an LDAP filter that matches OU objects by whenCreated, using the bounds from
	 * getDateInterval. The two "before" labels use only an upper bound, taken from the start
	 * value. after_a_date uses only a lower bound, taken from the end value. All other labels use
	 * both bounds.
	 */
	public String getFilterString(String startDateVal,String endDateVal,String dataLableText){
		String filterString = "";
		Map datesValueMap = getDateInterval(startDateVal,endDateVal,dataLableText);
		String startDate = (String) datesValueMap.get("startDate");
		String endDate = (String) datesValueMap.get("endDate");
		if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")){
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenCreated<="+startDate+"))";	
		}
		else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")){
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenCreated>="+endDate+"))";
		}
		else {
			filterString = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)(whenCreated>="+startDate+")(whenCreated<="+endDate+"))";
		}
		return filterString;
	}
	
	/**
	 * Returns "startDate" and "endDate" as GMT yyyyMMddHHmmss strings with ".0Z" appended. The
	 * start date is taken at midnight GMT and the end date at 23:59:59 GMT. If parsing fails, the
	 * exception is printed and the map is returned empty, because the puts come last.
	 */
	public HashMap getDateInterval(String startDateVal,String endDateVal,String dataLableText){
		Calendar calendar = Calendar.getInstance(); 
		HashMap datesValueMap = new HashMap();
		String startDate="0",endDate="0";
		try{
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
			// Both formatters use GMT, so a date parsed as midnight prints as 000000 and carries
			// no local offset.
			formatter1.setTimeZone(TimeZone.getTimeZone("GMT"));
			formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			Date days = formatter1.parse(startDateVal);
			long milliseconds = days.getTime();
			Date d = new Date(milliseconds);
			startDate = formatter2.format(d)+".0Z";
			
			days = formatter1.parse(endDateVal); 
			Calendar endoftheDay = (Calendar) calendar.clone();
			endoftheDay.setTimeZone(TimeZone.getTimeZone("GMT"));
			endoftheDay.setTime(days);
			// Clamps the end bound to 23:59:59 of the end date so that OUs created anywhere within
			// that day still match whenCreated<=endDate. The calendar uses GMT like formatter2, so
			// the printed end of day matches the parsed end date.
			endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE),23,59,59);
			endoftheDay.set(Calendar.MILLISECOND,0);
			d= new Date(endoftheDay.getTimeInMillis());
			endDate = formatter2.format(d)+".0Z";
			
			// For last_N_days the lower bound becomes the current time minus N whole days instead
			// of a midnight, so the window slides with the clock.
			if( dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")){
				int lastNDays =  DateTimeUtil.daysBetween(formatter1.parse(startDateVal),formatter1.parse(endDateVal));
				// With N = 30, 30*24*60*60 = 2,592,000 stays an int, and the final 1000L makes the
				// product a long: 2,592,000,000 ms. The int part would only overflow for N above
				// about 24,855 days.
				long l = lastNDays * 24 * 60 * 60 * 1000L;
				d = new Date(System.currentTimeMillis()-l);
				startDate = formatter2.format(d)+".0Z";
			}
			
			datesValueMap.put("startDate", startDate);
			datesValueMap.put("endDate", endDate);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return datesValueMap;	
	}


  
   /**
    * Scheduler overload that passes no excluded OUs or child-OU exclusions.
    */
   public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap ,ReportFilterConfig reportFilterConfig) { 
	   executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
   }	  
	
	// Scheduler Execution
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU ,ReportFilterConfig reportFilterConfig){
		// Scheduler path, which runs synchronously. It resolves the date inputs, builds the filter
		// and description, and registers the run. It then starts an Action thread and blocks until
		// isCompleted turns true before marking the generation finished. Any exception stops the
		// run early and is only printed.
		try{
			loginId = reportFilterConfig.getLoginId();
			this.isCompleted = false;
			// 2,592,000,000 ms is 30 days (30*24*3600*1000), the default window used when the task
			// has no inputs.
			long  defaultValue = 2592000000l ;
			//getting filter String
			String startDateVal=null,endDateVal=null,dateLableText=null;
			Integer nDaysVal=0,dateCriteriaId=0;
			// Only multiple-value inputs are read. Each one holds its name in the INPUT_PROPERTIES
			// option and its value in the INPUT_VALUE option. An input without INPUT_PROPERTIES
			// leaves label null and throws, ending the whole task in the outer catch.
			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
				if(admpInput.getIsMultiple()){
					String label=null,value=null;
					 for(FcOption fcOption : admpInput.getMultipleInput()){
						  if( fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")){
							  label = fcOption.getValue();
						  }
						  else if( fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")){
							  value = fcOption.getValue();
						  }
					 }
					if(label.equalsIgnoreCase("startDate")){
						startDateVal = value;
					}
					if(label.equalsIgnoreCase("endDate")){
						endDateVal =  value;
					}
					if(label.equalsIgnoreCase("dateLable")){
						dateLableText = value;
					}
					// ndaysval is parsed only when non-empty, whereas dateCriteriaId is parsed
					// unconditionally, so a missing or non-numeric dateCriteriaId value throws.
					if(label.equalsIgnoreCase("ndaysval") && value!=null && !value.isEmpty()){
					   nDaysVal = Integer.valueOf(value);
					}
	  				if(label.equalsIgnoreCase("dateCriteriaId")){
	  					dateCriteriaId = Integer.valueOf(value);
	  				}
				}
			}
			
			//Startdate - Enddate From Current Date to N days Back
			if(reportFilterConfig.getInputList().isEmpty()){
				// With no inputs at all, the range runs from 30 days ago to today and is treated
				// as last_N_days.
				SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
				Date days = new Date(System.currentTimeMillis()-defaultValue);
				startDateVal = formatter1.format(days);
				days = new Date(System.currentTimeMillis());
				endDateVal = formatter1.format(days);
				dateLableText = "admp.common.matching_criteria.last_N_days";
			}else{
				// Otherwise DateRangePickerHandler resolves the label, criterion id and N into
				// concrete start and end strings at indexes 0 and 1.
				String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
				startDateVal = dates[0];
				endDateVal = dates[1];
			}
			
			String filterString = getFilterString(startDateVal,endDateVal,dateLableText);
			//compose description and register for queue
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
			getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dateLableText),schedulerDomains},dateLableText);

			ArrayList objIds = getObjIdList();
			// The queue and result registrations and generationId must exist before the Action
			// thread starts, because run registers queue updates under generationId.
			queueRegID = QueueHandler.getInstance().registerForUpdate(objIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			generationId = ReportHandler.addReportGenerationDetails(this.reportId,desc,loginId,reportFilterConfig.getGenerationType());
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			Action action = new Action(loginId, containerList, attrList, filterString, this,dnDomainNameMap);
			action.start();
			
			// Polls every 200 ms. It exits only when isCompleted becomes true, and the last step
			// of Action.run is completedAction, so a thread that never reaches it would keep this
			// loop running.
			while(!this.isCompleted) {
			  try { 
			    Thread.sleep(200);
			  } catch (Exception ex) {
			    ex.printStackTrace();
			  }
			}
			// Records the finished generation with status 1 and the final description.
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);      
		}catch(Exception e){e.printStackTrace();}
	}
  
  /**
   * Worker thread that runs the search for each container DN in order. Arguments come in through
   * the constructor, and it writes to the enclosing listener's fields.
   */
  private class Action extends Thread{
    private ArrayList containerList = null;
    private ArrayList attributeList = null;
    private NativeListener listener = null;
    private String filterString = "";
    private Hashtable dnDomainNameMap = null;
    private Long loginId = null;
    
    public Action(Long loginId,ArrayList list, ArrayList attributeList, String filterString, NativeListener li,Hashtable map){
    	this.loginId = loginId;
      this.containerList = list;
      this.attributeList = attributeList;
      this.listener = li;
      this.filterString = filterString;
      this.dnDomainNameMap = map;
      super.setName("RecentlyCreatedOUsActionThread");
    }
    
    public void run(){
      // Resets the enclosing guidList at the start of each run.
      guidList = new ArrayList();
      Hashtable tableProps = getQueueProps();      
      for(int i=0; i< containerList.size(); i++){
        try{
          String dn = (String)containerList.get(i);
          // domainName is the enclosing field, set per container. A DN missing from the map gives
          // null, so that container is logged and skipped.
          domainName = (String)this.dnDomainNameMap.get(dn);
          listener.setDomainName(domainName);
          if(domainName != null){
            // Each container gets its own queue registration before the search and an updateQueue
            // call after it.
            queue.registerForUpdation(baseTableName, generationId, tableProps);
            System.out.println("Getting Recently Modified/Created Item for the Report "+reportId+", with the filterString : "+filterString+", DN :"+dn+", Domain : "+domainName);
            doAction(domainName, loginId, dn, attributeList, listener, filterString);
            updateQueue();            
          }else{            
            System.out.println("Error - Selected OU has been moved in Ad manually"+dn);
          }
        }catch(LocalizedException le){
          le.printStackTrace();
          errorMessage=le.getMessage(rb);
          System.out.println("LocalizedException: - "+errorMessage);
        }catch(Exception e){
          e.printStackTrace();
          errorMessage=e.getMessage();  
        }
      }
      // Counters are reset and completedAction is called once, after every container has been
      // tried, whether it succeeded or failed.
      updatedCount = 0;
      totalCount = 0;
      completedAction();
    }
  }
	
	public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
		// Delegates to ListenerUtil with a fixed argument of 1.
		ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean, 1);
	}
	
	
	/**
	 * Runs the report for a web request
	 */
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response){
		// Web path. It reads startDate, endDate and dateLable from the JSON "params" request
		// parameter and uses them as given, without DateRangePickerHandler. It starts the Action
		// thread and returns without waiting and without recording generation details.
		try{
			checkAttributeList(attributeList);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// A missing "params" parameter or key makes the JSON calls throw. The catch then
			// prints the error, and no thread is started.
			JSONObject params = new JSONObject(request.getParameter("params"));
			String startDateVal = params.get("startDate").toString();
			String endDateVal = params.get("endDate").toString();
			String dataLableText = params.get("dateLable").toString();
			String filterString = getFilterString(startDateVal,endDateVal,dataLableText);
			//get container & domains
			HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList)containerDetails.get("containerList");
			ArrayList domains = (ArrayList)containerDetails.get("domains");
			//compose description and register for queue
			String reportDomains = getReportDomains(domains);
			getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dataLableText), reportDomains},dataLableText);

			ArrayList objIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			Action action =	new Action(loginId, containerList, attributeList, filterString, this, dnDomainNameMap);
			action.start();
			 
		}catch(Exception e){e.printStackTrace();}
	}
	
	
	
	/**
	 * Fills the selected date inputs of a dashboard report
	 */
	public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals) {
		// Reads serverValue/clientValue pairs from the "VALUE" list and resolves them to concrete
		// dates with DateRangePickerHandler. It then stores dateCriteriaId, dateLable, startDate
		// and endDate in selectedInputs, each wrapped by ListenerUtil.getInputValueAsList.
		String startDateVal=null,endDateVal=null,dateLableText=null;
		Integer nDaysVal=0,dateCriteriaId=0;
		ArrayList valueList = (ArrayList)inputVals.get("VALUE");
		for (int i = 0; i < valueList.size(); i++) {
			HashMap curr = (HashMap)valueList.get(i);
			String label = curr.get("serverValue").toString();
			String value = curr.get("clientValue").toString();
			if(label.equalsIgnoreCase("startDate")){
				startDateVal = value;
			}
			if(label.equalsIgnoreCase("endDate")){
				endDateVal =  value;
			}
			if(label.equalsIgnoreCase("dateLable")){
				dateLableText = value;
			}
			if(label.equalsIgnoreCase("ndaysval") && value!=null && !value.isEmpty()){
			    nDaysVal = Integer.valueOf(value);
			}
  			if(label.equalsIgnoreCase("dateCriteriaId")){
  				dateCriteriaId = Integer.valueOf(value);
  			}
		}
		// The resolved dates replace any raw startDate and endDate values, so dashboards always
		// receive concrete dates for relative criteria.
		String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
		startDateVal = dates[0];
		endDateVal = dates[1];
		selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));
		selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));
		selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
		selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
	}

  
  
}
