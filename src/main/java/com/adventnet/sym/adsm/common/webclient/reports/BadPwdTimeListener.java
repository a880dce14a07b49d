/*
 * Runs a multi-DC user report that fetches users from each reported domain's containers, and
 * narrows stored results to a date range on the BAD_PASSWORD_TIME column of
 * ADSMUserAccountDetails. Web requests enter through start, and scheduled runs through
 * executeTask. Both resolve a start and end date, build the description text with getDescription,
 * and hand the domains to the inner Action thread. That thread walks every container through the
 * first usable domain controller and calls doAction for each. The two filter-criteria methods turn
 * the same date inputs into a range criterion that is ANDed onto any criteria passed in.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Relies on state inherited from MultiDCListener: desc, generationId, domainName, dcName,
 * errorList and isCompleted. The Action thread and the task methods read and write these fields
 * without locking.
 */
public class BadPwdTimeListener extends MultiDCListener {

    private Hashtable dcVsGuidList 										= null;
    private Hashtable dcVsGuidAndBadPwdCount 							= null;
    public Hashtable dcVsGuidAndLogonCount 								= null;
    private Hashtable guidVsBadPwdCount 								= null;
    public Hashtable guidVsLogonCount 									= null;

    /**
     * Marks the listener as multi-DC from construction, so any Action built from it runs the
     * per-DC path below.
     */
    public BadPwdTimeListener() 
    {
        this.dcVsGuidAndBadPwdCount 									= new Hashtable();
        this.dcVsGuidAndLogonCount 										= new Hashtable();
        this.guidVsBadPwdCount 											= new Hashtable();
        this.guidVsLogonCount 											= new Hashtable();
        this.multiDC 													= true;
    }

    /**
     * Expects args as start date, end date, label text and domain text, with both dates in
     * dd-MMM-yyyy. It appends a fifth element: the day count for the last-N-days label, or an
     * empty string for any other label. It then rewrites the first two elements as MM/dd/yyyy
     * before formatting. A date that fails to parse is caught and printed, so desc keeps whatever
     * value it had before.
     */
    public void getDescription(Object[] args, String dataLableText) {
        ArrayList<Object> objectList 									= new ArrayList<Object>(Arrays.asList(args));
        String daysInterval 											= "";
        try {
            SimpleDateFormat formatter1 								= new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            SimpleDateFormat formatter2 								= new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String startVal 											= (String)objectList.get(0);
            String endVal 												= (String)objectList.get(1);
            // The day count comes from DateTimeUtil.daysBetween on the two parsed dates. No other
            // label computes a count.
            if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
                daysInterval 											= Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), formatter1.parse(endVal)).intValue());
            }
            // The element is appended even when empty, so every message pattern receives the same
            // five arguments.
            objectList.add(daysInterval);
            Date date 													= formatter1.parse(startVal);
            Date date1 													= formatter1.parse(endVal);
            // The dates are parsed in the input format and printed in the display format, which is
            // done only after daysBetween has used the original strings.
            objectList.set(0, formatter2.format(date));
            objectList.set(1, formatter2.format(date1));
            args 														= objectList.toArray();
            setDescription(args, dataLableText);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of four message patterns by the label key. Last N days, after a date, and today or
     * yesterday each have their own pattern. Any other label, including an unknown one, gets the
     * between-dates pattern. The args array is formatted into desc.
     */
    public void setDescription(Object[] args, String dataLableText) {
        if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logon_failures_users.reportdesc_last_N_days"), args); // No I18N
        } else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logon_failures_users.reportdesc_after_date"), args); // No I18N
        } else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logon_failures_users.reportdesc_for_date"), args); // No I18N
        } else {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logon_failures_users.reportdesc_between_dates"), args); // No I18N
        }
    }

    /**
     * Builds a fresh table on each call. Hashtable rejects null values, so a null baseTableName,
     * resultTableName or generationId throws NullPointerException here.
     */
    public Hashtable getQueueProps() {

        Hashtable tableProps 											= new Hashtable();

        tableProps.put("baseTableName", baseTableName);     //No I18N
        tableProps.put("resultTableName", resultTableName); //No I18N
        tableProps.put("generationId", generationId); //No I18N
        tableProps.put("resultHandling", "no-update"); //No I18N

        return tableProps;
    }

    /**
     * Adds userAccountControl to the requested attributes at most once. A list that already holds
     * it is left unchanged.
     */
    protected void checkAttributeList(ArrayList attributeList) {
        if(!attributeList.contains("userAccountControl")){
            attributeList.add("userAccountControl");
        }
    }

    /**
     * Delegates the user search for one container DN to ADHandler. The NativeListener passed in
     * receives the results, so this method returns nothing itself.
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
        // get users
        ADHandler.getUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }

    /**
     * Background worker that runs one report generation over all the given domains. Its
     * constructor accepts a filter string and a multiDC flag but stores neither.
     */
    protected class Action extends Thread{

        private Hashtable reportDomains 						= null;
        private ArrayList attributeList 						= null;
        private NativeListener listener 						= null;
        private Hashtable dnDomainNameMap 						= null;
        private Long loginId 									= null;
        private Hashtable domainVsExcludeChildOU 				= null;
        private Hashtable excludedOUList 						= null;

        public Action(Long loginId, Hashtable hash, ArrayList attributeList, String filterString, NativeListener li, Hashtable map,boolean multiDC, Hashtable excludedOUList,Hashtable domainVsExcludeChildOU){
            this.loginId 										= loginId;
            this.reportDomains 									= hash;
            this.attributeList 									= attributeList;
            this.listener 										= li;
            this.dnDomainNameMap 								= map;
            this.excludedOUList 								= excludedOUList;
            this.domainVsExcludeChildOU 						= domainVsExcludeChildOU;
            super.setName("BadPwdTimeActionThread");
        }

        /**
         * Runs in two passes over reportDomains. The first gathers every domain's containers for
         * the multi-DC sync. The second queries each container through that domain's controllers.
         * It ends by waiting for the sync and calling completedAction.
         */
        public void run(){

            errorMessage = null;
            updateResult = false;

            guidList = new ArrayList();

            getQueueProps();

            ArrayList multiDCAttributes 							= BadPwdTimeListener.this.getMultiDCAttributes();
            ArrayList objectIds 									= BadPwdTimeListener.this.getObjIdList();

            // Both registrations happen before any query, so updates produced by doAction reach
            // the queue and the result table.
            queueRegID 												= QueueHandler.getInstance().registerForUpdate(objectIds, BadPwdTimeListener.this.getTableColumns());
            resultRegID 											= ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);

            ArrayList list 											= new ArrayList();
            ArrayList dclist 										= null;
            Hashtable domainprops 									= new Hashtable();

            // With no domains, domainName is cleared. Otherwise it ends the first loop holding the
            // last key enumerated, and the second loop overwrites it again per domain.
            if(reportDomains.isEmpty()) {
                domainName 											= null;
            }
            // First pass: the combined container list from all domains feeds runMultiDCSync and
            // constructExcludeContainerHash. The containers of every domain are therefore known
            // before any single domain is queried.
            Enumeration e 											= reportDomains.keys();
            while(e.hasMoreElements()){
                BadPwdTimeListener.this.domainName 					= (String) e.nextElement();
                ReportDomain reportDomain 							= (ReportDomain)reportDomains.get(BadPwdTimeListener.this.domainName);
                ArrayList containerList 							= reportDomain.getContainerList();
                list.addAll(containerList);
                dclist 												= reportDomain.getDCList();
                domainprops.put(BadPwdTimeListener.this.domainName,dclist);
            }
            BadPwdTimeListener.this.useTempTable 					= ReportHandler.useTableName(BadPwdTimeListener.this.resultTableName);
            BadPwdTimeListener.this.runMultiDCSync(multiDCAttributes, list, dnDomainNameMap,objectIds,reportDomains);
            // Maps a container DN to a Boolean flag for excluding child OUs. A DN missing from the
            // map, or a null map, is later treated as FALSE.
            Hashtable excludeContainerHash							= constructExcludeContainerHash(list, domainVsExcludeChildOU, excludedOUList, null);
            e 														= this.reportDomains.keys();
            while(e.hasMoreElements()){
                try{
                    BadPwdTimeListener.this.domainName 				= (String) e.nextElement();

                    // Second pass. A failure anywhere in one domain is caught at the end of this
                    // try, and the loop moves on to the next domain.
                    HDTDomainHandler.getConfiguredValues(domainName, loginId);

                    ReportDomain reportDomain 						= (ReportDomain) this.reportDomains.get(BadPwdTimeListener.this.domainName);
                    ArrayList containerList 						= reportDomain.getContainerList();
                    getDomainContainers(containerList, dnDomainNameMap);

                    // Each container is tried against the domain's controllers in list order.
                    // Processing stops at the first controller that answers, or at the first
                    // failure other than the one error code that lets the next controller be
                    // tried.
                    for (int i = 0; i < containerList.size(); i++) {
                        String dn 									= (String)containerList.get(i);
                        dclist 										= reportDomain.getDCList();
                        boolean error 								= true;
                        domainprops.put(BadPwdTimeListener.this.domainName,dclist);
                        String errStr 								= MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_computers.errstr"), BadPwdTimeListener.this.domainName); //No I18N
                        // A DC list that is empty, or has no entry with status 0, leaves error
                        // true and errStr at its default text. That fails the container.
                        for (int j = 0; j < dclist.size(); j++) {
                            Hashtable hash 							= (Hashtable)dclist.get(j);
                            Integer status 							= (Integer)hash.get("status");
                            BadPwdTimeListener.this.dcName 			= (String)hash.get("dcName");
                            BadPwdTimeListener.this.dcIndex 		= j;
                            // Only DCs whose status is 0 are queried. For any other status the DC
                            // is logged and the next DC is tried.
                            if(status.intValue() == 0) {
                                try {
                                    updateStatus(BadPwdTimeListener.this.dcName);
                                    Boolean isExcludeChildOU 		= Boolean.FALSE;
                                    // The flag is looked up per container DN and set on the shared
                                    // listener before the query. The listener then reads it while
                                    // handling this container's results.
                                    if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
                                        isExcludeChildOU 			= (Boolean) excludeContainerHash.get(dn);
                                    }
                                    listener.setDomainName(domainName);
                                    listener.setIsExcludeChildOU(isExcludeChildOU);
                                    toBeExecutedAttributeList 		= attributeList;
                                    doAction(domainName, loginId, dn, toBeExecutedAttributeList, listener);
                                    updateCompletionStatus();
                                    error 							= false;
                                } catch (LocalizedException exc) {
                                    exc.printStackTrace();	
                                    errStr 							= AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + exc.getMessage(AbstractListener.rb); //No I18N
                                    Hashtable errors 				= new Hashtable();
                                    errors.put("INPUT_NAME",dcName); //No I18N
                                    errors.put("ERROR_MESSAGE",errStr); //No I18N
                                    // errorList is keyed by DC name, so a later failure on the
                                    // same DC for another container replaces the earlier entry.
                                    errorList.put(dcName, errors);
                                    updateErrorStatus(errors);
                                    updateMultiDCStatus(domainName, dcName, "icn-dc-error", null); //No I18N
                                } catch (Exception ex) {
                                    ex.printStackTrace();	
                                    errStr 							= AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + ex.getMessage(); //No I18N
                                    Hashtable errors 				= new Hashtable();
                                    errors.put("INPUT_NAME",dcName); //No I18N
                                    errors.put("ERROR_MESSAGE",errStr); //No I18N
                                    errorList.put(dcName, errors);
                                    updateErrorStatus(errors);
                                    updateMultiDCStatus(domainName, dcName, "icn-dc-error", null); //No I18N
                                }
                                status 								= Integer.getInteger("1");
                                updatedCount 						= 0;
                            }
                            else {
                                reportLogger.log(Level.INFO, "DC  " + BadPwdTimeListener.this.dcName + " is not reachable "); //No I18N
                                continue;
                            }
                            // Example: three DCs with status 0, where the first fails with text
                            // containing 8007203a and the second succeeds. The loop moves to the
                            // second DC, succeeds there and breaks, so the third is never queried.
                            if(!error){
                                break;
                            }
                            else {
                                if(error && errStr.contains("8007203a")){
                                    continue;
                                }
                                else{
                                    break;
                                }
                            }
                        }
                        // A failed container sets the report error message and stops this domain's
                        // remaining containers. Later domains are still processed.
                        if(error){
                            BadPwdTimeListener.this.errorMessage 	= errStr;
                            break;
                        }
                        // Reached only after a container succeeded, so queue updates are pushed
                        // once per successful container.
                        updateQueue();
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            // Blocks until the multi-DC sync work has finished, then signals completion of the
            // whole action.
            BadPwdTimeListener.this.waitForCompletionAndProcessMultiDCSync();
            completedAction();
        }
    }

    /**
     * Scheduled entry point with no OU exclusions. It passes null for both exclusion tables.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig){
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Scheduled report run. It resolves the date range from the filter inputs, records a
     * generation entry, starts the Action thread and blocks until it completes. The generation is
     * then updated with status 1.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig){
        try {
            reportLogger.log(Level.INFO, "Execute Task Started "); //No I18N

            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;
            multiDC = true;

            // 30 days × 86,400,000 ms per day = 2,592,000,000 ms, used when no date inputs apply.
            long defaultValue 										= 2592000000L;//by default 30days
            String startDateVal 									= null;
            String endDateVal 										= null;
            String dateLableText 									= null;
            Integer nDaysVal 										= 0;
            Integer dateCriteriaId 									= 0;
            Boolean isMultiple 										= true;

            // Each multiple input carries options. The INPUT_PROPERTIES option names the field,
            // and the INPUT_VALUE option holds its value. A multiple input without
            // INPUT_PROPERTIES leaves label null, and the resulting exception ends the whole task
            // in the outer catch.
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if(admpInput.getIsMultiple()) {
                    String label 									= null;
                    String value 									= null;
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            label 									= fcOption.getValue();
                        } else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                            value 									= fcOption.getValue();
                        }
                    }
                    if(label.equalsIgnoreCase("startDate")) {
                        startDateVal = value;
                    }
                    if(label.equalsIgnoreCase("endDate")) {
                        endDateVal = value;
                    }
                    if(label.equalsIgnoreCase("dateLable")) {
                        dateLableText = value;
                    }
                    if(label.equalsIgnoreCase("ndaysval") && ((value != null) && (!value.isEmpty()))) {
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")) {
                        dateCriteriaId = Integer.valueOf(value);
                    }
                } else {
                    // A single non-multiple input among the inputs switches the whole run to the
                    // 30-day default below.
                    isMultiple = false;
                }
            }
            // Explicit range: DateRangePickerHandler turns the raw values, label, criteria id and
            // day count into concrete start and end strings.
            if((!reportFilterConfig.getInputList().isEmpty()) && isMultiple) {
                String[] dates 										= DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                startDateVal 										= dates[0];
                endDateVal 											= dates[1];
            } else {
                // Default range: from 30 days before now to now, described with the last-N-days
                // label.
                HashMap dateValues 									= getScheduleDates(defaultValue);
                startDateVal 										= (String)dateValues.get("startDate");
                endDateVal 											= (String)dateValues.get("endDate");
                dateLableText 										= "admp.common.matching_criteria.last_N_days";
            }
            String schedulerDomains 								= getSchedulerDomains(containerList, dnDomainNameMap);
            // The label key is passed both localized, as a message argument, and raw, to choose
            // the description pattern.
            getDescription(new Object[] {startDateVal, endDateVal, rb.getString(dateLableText), schedulerDomains}, dateLableText);

            // desc must already be built here, because it is stored with the new generation entry.
            generationId 											= ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
            Hashtable reportDomains 								= getReportDomains(loginId, containerList, dnDomainNameMap);
            ArrayList attrList 										= this.runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
            // The listener itself is passed as the NativeListener, so the user results from
            // doAction come back to this object.
            Action action 											= new Action(loginId, reportDomains, attrList, null, this, dnDomainNameMap, multiDC, excludedOUList, domainVsExcludeChildOU);
            action.start();

            // Polls every 200 ms with no timeout. If isCompleted never becomes true, this method
            // never returns.
            while(!isCompleted) {
                try {
                    Thread.sleep(200);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
            reportLogger.log(Level.INFO, "Execute Task Completed"); //No I18N
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns start and end strings in dd-MMM-yyyy. The start is now minus time, and the end is
     * now. With 2,592,000,000 the start falls 30 days before the end.
     */
    public HashMap getScheduleDates(long time) {
        HashMap datesMap 												= new HashMap();
        SimpleDateFormat formatter1 									= new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        Date days 														= new Date(System.currentTimeMillis() -time);
        String startDateVal 											= formatter1.format(days);
        days 															= new Date(System.currentTimeMillis());
        String endDateVal 												= formatter1.format(days);
        datesMap.put("startDate", startDateVal);
        datesMap.put("endDate", endDateVal);
        return datesMap;
    }

    /**
     * The constant 1 is passed through unchanged to ListenerUtil.
     */
    @Override
    public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
        ListenerUtil.setDashboardInputParams(dashboardReportMapping, request, bean, 1);
    }

    /**
     * Interactive entry point. It reads the container details prepared on the request and the date
     * parameters, builds the description, initialises progress tracking and starts the Action
     * thread. It returns without waiting for the thread.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response){

        HttpSession session 												= request.getSession();
        // The login id comes from the HTTP session, not the request.
        Long loginId 														= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"); //No I18N

        try{
            checkAttributeList(attributeList);
            // A missing containerDetails attribute throws here. The exception is caught below, so
            // no action thread is started.
            HashMap containerDetails 										= (HashMap) request.getAttribute("containerDetails"); //No I18N
            Hashtable domainVsExcludeChildOU 								= (Hashtable) containerDetails.get("domainVsExcludeChildOU"); //No I18N
            Hashtable excludeContainerHash 									= (Hashtable) containerDetails.get("excludeContainerHash"); //No I18N
            Hashtable dnDomainNameMap 										= (Hashtable) containerDetails.get("dnDomainNameMap"); //No I18N
            Hashtable excludedOUList 										= (Hashtable) containerDetails.get("excludedOUList"); //No I18N
            ArrayList containerList 										= (ArrayList) containerDetails.get("containerList"); //No I18N
            ArrayList domains 												= (ArrayList) containerDetails.get("domains"); //No I18N

            request.setAttribute("multiDC", true); //No I18N
            Hashtable reportDomains 										= getReportDomains(loginId, containerList, dnDomainNameMap);
            String reportDomain 											= getReportDomains(domains);
            // The params JSON must hold startDate, endDate and dateLable. getDescription parses
            // both dates as dd-MMM-yyyy.
            JSONObject params 												= new JSONObject(request.getParameter("params")); //No I18N
            String startDateVal 											= params.get("startDate").toString(); //No I18N
            String endDateVal 												= params.get("endDate").toString(); //No I18N
            String dataLableText 											= params.get("dateLable").toString(); //No I18N
            getDescription(new Object[] {startDateVal, endDateVal, rb.getString(dataLableText), reportDomain}, dataLableText);

            // Progress tracking is initialised with the same domain table the action will walk,
            // before the thread starts.
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            Action action 													= new Action(loginId, reportDomains, attributeList, null, this, dnDomainNameMap, multiDC,excludedOUList,domainVsExcludeChildOU);

            action.start();

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the dashboard's saved values, each a map of serverValue name to clientValue. It
     * resolves them to concrete dates and stores each of the four resulting inputs as a
     * single-value list.
     */
    @Override
    public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {

        String startDateVal 							= null;
        String endDateVal 								= null;
        String dateLableText 							= null;
        Integer nDaysVal 								= 0;
        Integer dateCriteriaId 							= 0;
        // Every entry must have both serverValue and clientValue. A missing one makes toString
        // throw.
        ArrayList valueList 							= (ArrayList)inputVals.get("VALUE");
        HashMap curr 									= null;
        String label 									= null;
        String value 									= null;

        for(int i=0; i<valueList.size(); i++) {
            curr 										= (HashMap)valueList.get(i);
            label 										= curr.get("serverValue").toString();
            value 										= curr.get("clientValue").toString();

            if(label.equalsIgnoreCase("startDate")) {
                startDateVal 							= value;
            }
            if(label.equalsIgnoreCase("endDate")) {
                endDateVal 								= value;
            }
            if(label.equalsIgnoreCase("dateLable")) {
                dateLableText 							= value;
            }
            if(label.equalsIgnoreCase("ndaysval") && ((value != null) && (!value.isEmpty()))) {
                nDaysVal 								= Integer.valueOf(value);
            }
            if(label.equalsIgnoreCase("dateCriteriaId")) {
                dateCriteriaId 							= Integer.valueOf(value);
            }
        }

        // A relative choice such as last N days is resolved to concrete start and end strings at
        // this point.
        String[] dates 									= DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
        startDateVal 									= dates[0];
        endDateVal 										= dates[1];

        selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));
        selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));
        selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
        selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
    }

    /**
     * Adds a BAD_PASSWORD_TIME range to the criteria for a generation. The dates come from the
     * stored inputs of that generation if any exist. Otherwise they come from the filter config
     * inputs, and with no config they default to the last 30 days.
     */
    @Override
    public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, ReportFilterConfig reportFilterConfig){
        try {
            String startDateVal 								= "";
            String endDateVal 									= "";
            String dateLableText 								= "admp.common.matching_criteria.last_N_days";

            // Inputs stored for this generation take priority, and their dates are used as stored,
            // without DateRangePickerHandler.
            Hashtable hash 										= ListenerUtil.getOtherInputDetails(generationId);
            if(!hash.isEmpty()) {
                startDateVal 									= (String)hash.get("startDate");
                endDateVal 										= (String)hash.get("endDate");
                dateLableText 									= (String)hash.get("dateLable");
            } else {
                // Unlike executeTask, non-multiple inputs are skipped here rather than forcing the
                // 30-day default.
                if(reportFilterConfig != null) {
                    Integer nDaysVal 							= 0;
                    Integer dateCriteriaId 						= 0;
                    for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                        if(admpInput.getIsMultiple()) {
                            String label 						= null;
                            String value 						= null;
                            for (FcOption fcOption : admpInput.getMultipleInput()) {
                                if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                                    label = fcOption.getValue();
                                } else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                                    value = fcOption.getValue();
                                }
                            }
                            if(label.equalsIgnoreCase("startDate")) {
                                startDateVal = value;
                            }
                            if(label.equalsIgnoreCase("endDate")) {
                                endDateVal = value;
                            }
                            if(label.equalsIgnoreCase("dateLable")) {
                                dateLableText = value;
                            }
                            if(label.equalsIgnoreCase("ndaysval") && ((value != null) && (!value.isEmpty()))) {
                                nDaysVal = Integer.valueOf(value);
                            }
                            if(label.equalsIgnoreCase("dateCriteriaId")) {
                                dateCriteriaId = Integer.valueOf(value);
                            }
                        }
                    }
                    String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                    startDateVal 								= dates[0];
                    endDateVal 									= dates[1];
                } else {
                    // Fallback without config: today and 30 calendar days back, in the same
                    // dd-MMM-yyyy form the other branches produce. The label stays last_N_days.
                    LocalDate myDateObj 						= LocalDate.now();
                    DateTimeFormatter myFormatObj 				= DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US); //No I18N
                    endDateVal 									= myDateObj.format(myFormatObj);
                    LocalDate date2 							= myDateObj.minusDays(30);
                    startDateVal 								= date2.format(myFormatObj);
                }
            }

            // getDateInterval converts the date strings and label into the two long bounds used in
            // the criterion.
            Map datesValueMap 									= getDateInterval(startDateVal, endDateVal, dateLableText);
            long startDate 										= (long) datesValueMap.get("startDate");
            long endDate 										= (long) datesValueMap.get("endDate");

            String tableName 									= "ADSMUserAccountDetails"; //No I18N
            String columnName 									= "BAD_PASSWORD_TIME"; //No I18N

            // A null incoming criteria is replaced outright, and an existing one is ANDed with the
            // range. The comparator 14 is used as given.
            if(crit == null) {
                crit 											= new Criteria(Column.getColumn(tableName, columnName), new Long[]{startDate, endDate}, 14);
            } else {
                crit 											= crit.and(new Criteria(Column.getColumn(tableName, columnName), new Long[]{startDate, endDate}, 14));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any exception the criteria passed in is returned unchanged.
        return crit;
    }

    /**
     * Same range criterion for scheduled reports. It falls back to the last 30 days only when the
     * input list is empty, and it adds the table name to tableNames when absent.
     */
    @Override
    public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
        try {

            long defaultValue 									= 2592000000L;//by default 30days
            String startDateVal 								= null;
            String endDateVal 									= null;
            String dateLableText 								= null;
            Integer nDaysVal 									= 0;
            Integer dateCriteriaId 								= 0;

            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if(admpInput.getIsMultiple()) {
                    String label 								= null;
                    String value 								= null;
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            label = fcOption.getValue();
                        } else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                            value = fcOption.getValue();
                        }
                    }
                    if(label.equalsIgnoreCase("startDate")) {
                        startDateVal = value;
                    }
                    if(label.equalsIgnoreCase("endDate")) {
                        endDateVal = value;
                    }
                    if(label.equalsIgnoreCase("dateLable")) {
                        dateLableText = value;
                    }
                    if(label.equalsIgnoreCase("ndaysval") && ((value != null) && (!value.isEmpty()))) {
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")) {
                        dateCriteriaId = Integer.valueOf(value);
                    }
                }
            }
            // An empty input list uses the 2,592,000,000 ms default. Any other list, even one with
            // no multiple inputs, goes to DateRangePickerHandler with whatever values were found,
            // possibly nulls.
            if(reportFilterConfig.getInputList().isEmpty()) {
                HashMap dateValues 								= getScheduleDates(defaultValue);
                startDateVal 									= (String)dateValues.get("startDate");
                endDateVal 										= (String)dateValues.get("endDate");
                dateLableText 									= "admp.common.matching_criteria.last_N_days";
            } else {
                String[] dates 									= DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                startDateVal 									= dates[0];
                endDateVal 										= dates[1];
            }

            Map datesValueMap 									= getDateInterval(startDateVal, endDateVal, dateLableText);
            long startDate 										= (long) datesValueMap.get("startDate");
            long endDate 										= (long) datesValueMap.get("endDate");

            String tableName 									= "ADSMUserAccountDetails"; //No I18N
            String columnName 									= "BAD_PASSWORD_TIME"; //No I18N

            if(crit == null) {
                crit 											= new Criteria(Column.getColumn(tableName, columnName), new Long[]{startDate, endDate}, 14);
            } else {
                crit 											= crit.and(new Criteria(Column.getColumn(tableName, columnName), new Long[]{startDate, endDate}, 14));
            }
            // The table is recorded at most once in tableNames, so repeated calls add no
            // duplicates.
            if(!tableNames.contains(tableName)) {
                tableNames.add(tableName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception occurs before the reassignment, the incoming criteria is returned
        // unchanged and tableNames is not extended.
        return crit;
    }
}
