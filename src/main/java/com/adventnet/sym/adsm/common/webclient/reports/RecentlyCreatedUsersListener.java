/*
 * Builds a report of user accounts created within a chosen date window. A date criterion from a
 * web request, saved schedule inputs or dashboard inputs is turned into an LDAP filter on
 * whenCreated and a localized description. An Action thread then runs that filter against each
 * selected container DN. In the scheduled path, executeTask starts the thread and polls
 * isCompleted every 200 ms before recording the finished generation; the web path in start returns
 * as soon as the thread is started. The fields excludeRange and ouContainerList are instance state
 * shared by filter building, description text and the OU check in isOUAuthorised.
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
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecentlyCreatedUsersListener extends AbstractListener {
    
	/**
	 * Assigned only in start, from the request's excludeRange parameter, and executeTask does not
	 * assign it. When true together with the custom range label, both getFilterString and
	 * setDescription switch to the outside-the-range form.
	 */
	boolean excludeRange = false;
	
	/**
	 * Holds the containers of the current run; isOUAuthorised treats it as the allowed parent DNs
	 * and falls back to the helpdesk OU list when it is null or empty.
	 */
	protected ArrayList ouContainerList = new ArrayList();

    /**
     * Expects args[0] and args[1] as dd-MMM-yyyy strings. Appends a day count as a fifth argument:
     * a number for the two N-days labels and an empty string for any other label. It then rewrites
     * both dates as MM/dd/yyyy and passes the result to setDescription.
     */
    public void getDescription(Object[] args, String dataLableText) {
        ArrayList<Object> objectList = new ArrayList<Object>(Arrays.asList(args));

        String daysInterval = "";

        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String startVal = (String) objectList.get(0);
            String endVal = (String) objectList.get(1);

            // For before_N_days the count runs from the start date to the current time; for
            // last_N_days it runs from the start date to the end date.
            if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
                daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), Calendar.getInstance().getTime()).intValue());
            }
            else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
                daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), formatter1.parse(endVal)).intValue());
            }

            // Added for every label, so the day count always sits at index 4, after the domains
            // text that callers pass as the fourth argument.
            objectList.add(daysInterval);

            Date date = formatter1.parse(startVal);
            Date date1 = formatter1.parse(endVal);

            objectList.set(0, formatter2.format(date));
            objectList.set(1, formatter2.format(date1));

            args = objectList.toArray();

            setDescription(args, dataLableText);
        }
        catch (Exception e) {
            // A parse failure lands here before setDescription is reached, so desc keeps its
            // previous value.
            e.printStackTrace();
        }
    }

    /**
     * Chooses a localized message pattern by matching the label case-insensitively and fills it
     * with args into desc. The not-between pattern needs both the custom range label and
     * excludeRange. Any label not matched, including a custom range without exclusion, falls
     * through to the between-dates pattern.
     */
    public void setDescription(Object[] args, String dataLableText) {

        if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_before_N_days"), args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_last_N_days"), args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_before_date"), args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_after_date"), args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range") && excludeRange) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_not_between_dates"), args);
        }
        else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
        	desc = MessageFormat.format(rb.getString("admp.reports.user_reports_rec_created_users.reportdesc_today_yesterday_tomorrow_text"), args);
        }
        else {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_created_users.reportdesc_between_dates"), args);
        }
    }

    /**
     * Makes sure userAccountControl is requested, adding it at most once; the caller's list is
     * modified in place.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        if (!attributeList.contains("userAccountControl"))
        {
            attributeList.add("userAccountControl");
        }
    }

    /**
     * This five-argument form does nothing; the Action thread calls the six-argument form that
     * carries the filter.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener)
    throws Exception
    {
    }

    /**
     * Runs the directory search for one container DN, with matching entries delivered to listener.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, String filterString) throws Exception
    {
        ADHandler.getRecentlyCreatedUsers(domainName, loginId, distinguishedName, attributeList, listener, filterString);
    }

    /**
     * Turns the date criterion into an LDAP filter on whenCreated. Every branch restricts the
     * search to person/user objects and excludes one sAMAccountType value. Before labels use
     * startDate only, as an upper bound. after_a_date uses endDate only, as a lower bound. An
     * excluded custom range ORs two negated bounds, and every other label gets an inclusive
     * between filter.
     */
    public String getFilterString(String startDateVal, String endDateVal, String dataLableText) {
    
    	String filterString = "";
    
		Map datesValueMap = DateTimeUtil.getDateInterval(startDateVal, endDateVal, dataLableText);    	
		    	
    	String startDate = (String)datesValueMap.get("startDate");
    	String endDate = (String)datesValueMap.get("endDate");
    	
    	if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_a_date") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.before_N_days")) {
    		filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenCreated<="+startDate+"))";
    	} 
    	else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
    		filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenCreated>="+endDate+"))";
    	} 
    	else if(dataLableText.equalsIgnoreCase("admp.date_picker.matching_criteria.custom_range") && excludeRange) {
    		// The negated >= and <= conditions joined by OR match entries created before startDate
    		// or after endDate.
    		filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!(whenCreated>="+startDate+"))(!(whenCreated<="+endDate+"))))";
    	} 
    	else {
    		filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(whenCreated>="+startDate+")(whenCreated<="+endDate+"))";
    	}
    	
    	return filterString;
    }

    /**
     * Scheduler entry point without OU exclusions; both exclusion tables are passed as null.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        
    	executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
    
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList,
    		Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try {
            // Reset before the thread starts so the wait loop below cannot end on a flag left true
            // by an earlier run of this instance.
            loginId = reportFilterConfig.getLoginId();
            this.isCompleted = false;
            // 30 days in milliseconds
            long defaultValue = 2592000000L;

            String startDateVal = null;
            String endDateVal = null;
            String dateLableText = null;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;
            
            // Each multi-valued input names itself under INPUT_PROPERTIES and carries its value
            // under INPUT_VALUE; inputs that are not multiple are skipped.
            Iterator<AdmpInput> itr = reportFilterConfig.getInputList().iterator();
    		
    		while(itr.hasNext())
    		{
    			AdmpInput admpInput = itr.next();
    			if(admpInput.getIsMultiple())
    			{
    				String label = null;
    				String value = null;    				
    				Iterator<FcOption> itr2 = admpInput.getMultipleInput().iterator();
    				while(itr2.hasNext())
    				{
    					FcOption fcOption = itr2.next();
    					
    					if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES"))
    					{
    						label = fcOption.getValue();
    					}
    					else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE"))
    					{
    						value = fcOption.getValue();
    					}
    				}
    				
					// If two inputs share a label, the later one overwrites the earlier value.
					if(label.equalsIgnoreCase("startDate")) {
						startDateVal = value;
					}
					
					if(label.equalsIgnoreCase("endDate")) {
						endDateVal = value;
					}
					
					if(label.equalsIgnoreCase("dateLable")) {
						dateLableText = value;
					}
					
					// An empty or missing ndaysval leaves nDaysVal at 0.
					if(label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty()) {
						nDaysVal = Integer.valueOf(value);
					} 
										
					if(label.equalsIgnoreCase("dateCriteriaId")) {
						dateCriteriaId = Integer.valueOf(value);
					}			
    			}    			    		
    		}
    		
    		// With no saved inputs at all, the window defaults to last_N_days, ending now and
    		// starting defaultValue milliseconds earlier.
    		if(reportFilterConfig.getInputList().isEmpty()) {
            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Date days = new Date((System.currentTimeMillis()-defaultValue));
            startDateVal =  formatter1.format(days) ;
            days = new Date(System.currentTimeMillis());
            endDateVal =  formatter1.format(days) ; 
            dateLableText = "admp.common.matching_criteria.last_N_days";
    		}
    		else {
    			// Otherwise the picker resolves the saved criterion id, label and day count into
    			// concrete start and end date strings.
    			String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
    			
    			startDateVal = dates[0];
    			endDateVal = dates[1];            				
    		}				
	            
			String filterString = getFilterString(startDateVal, endDateVal, dateLableText);                    
	           		
			String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
			
			// The fourth argument is the scheduled domains text; getDescription appends the day
			// count after it.
			getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dateLableText), schedulerDomains },dateLableText);

			setSyncEnabled();
			
			ArrayList scheduledDomains = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());

            // Stored so that isOUAuthorised checks entries against the scheduled containers.
            ouContainerList = containerList;
			
			HashMap delegatedOUMap = null;
			
			// Merges the per-domain delegated OU maps into one map. It stays null when
			// delegatedDomainOUMap is null or has no keys.
			if(delegatedDomainOUMap != null) {
				Set<String> keySet = delegatedDomainOUMap.keySet();
				
				for(String domain : keySet)
				{
					if(delegatedOUMap == null)
					{
						delegatedOUMap = new HashMap();
					}
					
					if(delegatedDomainOUMap.get(domain) != null)
					{
						delegatedOUMap.putAll((HashMap)delegatedDomainOUMap.get(domain));
					}
				}
			}
	            	
        	// Created after desc is built, so the record carries the description. The Action
        	// thread reads generationId when it registers the queue for each container.
        	generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			
			// The exclusion table combines explicit child-OU exclusions, excluded OUs and the
			// delegated OU map; the thread looks each container DN up in it.
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, delegatedOUMap);	
			ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
						
            // This instance is passed as the listener, so results and the shared fields such as
            // domainName flow back through it.
            RecentlyCreatedUsersListener.Action action = new RecentlyCreatedUsersListener.Action(loginId, scheduledDomains, containerList, attrList,
                    filterString, this, dnDomainNameMap, excludeContainerHash, isSyncEnabled());
            action.start();
            
            // Blocks the calling thread, waking every 200 ms, until isCompleted is true; an
            // interrupt is only printed and the loop continues.
            while(!this.isCompleted) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
            
            // Written with status 1 only after the wait; an exception anywhere earlier skips this
            // update.
            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Applies only to the four listed report ids; every other report passes. An entry passes when
     * its first lastKnownParent value contains one of the authorised DNs as a substring. For
     * example, a parent of OU=A,OU=B,DC=x contains OU=B,DC=x. If neither ouContainerList nor the
     * helpdesk OU list has entries, every entry passes. When isExcludeChildOU is set, the matched
     * DN must equal the parent exactly, so an entry in a child OU is rejected.
     */
    @Override
    protected boolean isOUAuthorised(Properties prop, Integer reportId) {
    
    	if((reportId.intValue() == 212) || (reportId.intValue() == 21)|| (reportId.intValue() == 112) || (reportId.intValue() == 903)) {
			ArrayList parentDNList = (ArrayList)prop.get("lastKnownParent");
			
			String parentDN = (String)parentDNList.get(0);
			
			ArrayList authOUList = ouContainerList;
			
			boolean isOUAuth = false;
			
			if(authOUList == null || authOUList.isEmpty()) {
				// The fallback list is looked up with the domainName and loginId fields that the
				// Action thread sets.
				authOUList = HelpdeskUtil.getOUList(domainName, loginId);
				
				if(authOUList == null || authOUList.isEmpty()) {
					return true;
				}
			}
			
			for(int i = 0; i < authOUList.size(); i++) {
				if(!isOUAuth) {
					String dn = (String)authOUList.get(i);
					
					if(parentDN.contains(dn)) {
						isOUAuth = true;
						
						if(isExcludeChildOU && !parentDN.equals(dn)) {
							isOUAuth = false;							
						}
						
						break;
					}
				}
			}
			
			return isOUAuth; 
		}
    	
    	return true;
    }
    
    /*
     * ActionThread.
     */
    private class Action extends Thread {

        /**
         * These fields hold the constructor arguments so that run can use them on the worker
         * thread.
         */
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private String filterString = null;
        private Hashtable dnDomainNameMap = null;
        private Long loginId = null;
        private Hashtable excludeChildOUHash = null;
        private ArrayList domainList = null;
        private boolean isSyncEnabled = false;

        /**
         * The list parameter becomes containerList, and li becomes the listener that receives
         * results; both callers pass the outer listener itself.
         */
        public Action(Long loginId, ArrayList domainList, ArrayList list, ArrayList attributeList, String filterString,
                NativeListener li, Hashtable map, Hashtable excludeChildOUHash, boolean isSyncEnabled) {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.excludeChildOUHash = excludeChildOUHash;
            this.listener = li;
            this.filterString = filterString;
            this.dnDomainNameMap = map;
            this.domainList = domainList;
            this.isSyncEnabled = isSyncEnabled;
            super.setName("RecentlyCreatedUsersListenerActionThread");
        }

        /**
         * Registers for queue and result-data updates once, then searches each container in list
         * order. A failure in one container is recorded in errorMessage and the loop moves on, so
         * errorMessage ends up holding the last failure. Counters are reset and completedAction
         * runs after every container has been tried.
         */
        public void run() {
            Hashtable tableProps = getQueueProps();
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);

            for (int i = 0; i < containerList.size(); i++) {
                try {                	
                    String dn = (String) containerList.get(i);
                    // Assigns the outer listener's domainName field, so it changes for each
                    // container. isOUAuthorised also reads this field for its fallback lookup.
                    domainName = (String) dnDomainNameMap.get(dn);
                    
                    // A container DN with no domain mapping is logged and skipped.
                    if(domainName == null) {
                    	System.out.println("Error - Selected OU has been moved in Ad manually" + dn );
                    	continue;
                    }
                    
                    // Containers missing from the exclusion table default to false, meaning child
                    // OUs are included.
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn))
                    {
                    	isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                    }
                    listener.setIsExcludeChildOU(isExcludeChildOU);
                    listener.setDomainName(domainName);

                    
                    // Registered before each search with the current generationId and the table
                    // properties read when the thread started.
                    queue.registerForUpdation(baseTableName, generationId, tableProps);
                    System.out.println("Getting Recently Modified/Created Item for the Report " + reportId + ", with the time filter : "
                            + filterString + ", DN :" + dn + ", Domain : " + domainName);
                    doAction(domainName, loginId, dn,  this.attributeList, listener, filterString);
                    // Called after each container's search, so queue updates are made container by
                    // container rather than once at the end.
                    updateQueue();
                } 
                catch(LocalizedException e) {
                	e.printStackTrace();
                	errorMessage = e.getMessage(rb);
                	System.out.println("LocalizedException: - " + errorMessage);
                }
                catch (Exception e) {
                	e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            updatedCount = 0;
            totalCount = 0;
            completedAction();
        }
    }
    
    /**
     * Delegates to ListenerUtil with a fixed mode argument of 1.
     */
    public void setDashboardInputParams(Long dashboardReportMapping, javax.servlet.http.HttpServletRequest request, com.adventnet.sym.adsm.common.webclient.reports.ReportBean bean)
    {
    	com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean, 1);
    }

    /**
     * Web entry point. The login id comes from the session. The date criterion and excludeRange
     * come from the JSON params request parameter, and the containers come from the
     * containerDetails request attribute. It builds the filter and description, starts the Action
     * thread and returns without waiting.
     */
    public void start(ArrayList attributeList, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
    {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        try
        {
            // Modifies the caller's attribute list before it is handed to the thread.
            checkAttributeList(attributeList);
            setSyncEnabled();
            HashMap parentDetails = new HashMap();

            JSONObject params = new JSONObject(request.getParameter("params"));

            String startDateVal = params.get("startDate").toString();
            String endDateVal = params.get("endDate").toString();
            String dataLableText = params.get("dateLable").toString();
            // Must be set before getFilterString and getDescription, because both read it.
            excludeRange = params.optBoolean("excludeRange", false);

        	String filterString = getFilterString(startDateVal, endDateVal, dataLableText);                    

            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");

            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");

    		String reportDomains = getReportDomains(domains);    	

            getDescription(new Object[] { startDateVal, endDateVal, rb.getString(dataLableText), reportDomains },dataLableText);
            
            // Stored before the thread starts, so isOUAuthorised checks entries against these
            // containers.
            ouContainerList = containerList;
            
            RecentlyCreatedUsersListener.Action action = new RecentlyCreatedUsersListener.Action(loginId, domains, containerList, attributeList, filterString,
                    this, dnDomainNameMap, excludeContainerHash, isSyncEnabled());            
            action.start();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Reads serverValue/clientValue pairs from the VALUE list and resolves them through the date
     * range picker, as executeTask does. It then writes the criterion id, the label and the
     * resolved start and end dates into selectedInputs as single-value lists.
     */
    public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
		String startDateVal = null;
		String endDateVal = null;
		String dateLableText = null;
		Integer nDaysVal = 0;
		Integer dateCriteriaId = 0;
		
	    ArrayList valueList = (ArrayList)inputVals.get("VALUE");
	   
	    for(int i = 0; i < valueList.size(); i++) {
	    	HashMap curr = (HashMap)valueList.get(i);
	    	String label = curr.get("serverValue").toString();
	    	String value = curr.get("clientValue").toString();
	    	
			if(label.equalsIgnoreCase("startDate")) {
				startDateVal = value;
			}
			
			if(label.equalsIgnoreCase("endDate")) {
				endDateVal = value;
			}
			
			if(label.equalsIgnoreCase("dateLable")) {
				dateLableText = value;
			}
			
			if(label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty()) {
				// An empty ndaysval leaves the day count at 0.
				nDaysVal = Integer.valueOf(value);
			} 
			
			if(label.equalsIgnoreCase("dateCriteriaId")) {
				dateCriteriaId = Integer.valueOf(value);
			}	    	
	    }

		String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
		
		startDateVal = dates[0];
		endDateVal = dates[1];

		selectedInputs.put("dateCriteriaId", com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil.getInputValueAsList(dateCriteriaId));
	    selectedInputs.put("dateLable", com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil.getInputValueAsList(dateLableText));
	    selectedInputs.put("startDate", com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil.getInputValueAsList(startDateVal));
	    selectedInputs.put("endDate", com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil.getInputValueAsList(endDateVal));
	}

}
