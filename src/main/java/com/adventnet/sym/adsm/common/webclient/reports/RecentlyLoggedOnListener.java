/*
 * Builds a report of users who logged on within a chosen date window, across the domain
 * controllers of each selected domain. The window comes from request parameters, a scheduler
 * filter config or stored inputs, and is turned into an LDAP filter on lastLogon. When the
 * LLTS_BASED_MULTIDC_REPORTS parameter is "true", lastlogontimestamp is ORed into that filter. A
 * background Action thread runs the query per container and per DC, while getDescription and
 * setDescription fill the localized report description. The same window also becomes persistence
 * Criteria for multi-DC and scheduled views. Inherited fields such as domainName, dcName, desc, rb
 * and generationId are shared by the caller and the Action thread, so init and the description
 * step must run before the thread starts.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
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
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecentlyLoggedOnListener extends MultiDCListener
{
    protected  String lastLogonTableName = null;
    private Hashtable notToBeUpdatedList = null;

    /**
     * Sets multiDC to true so that Action.run takes the doAction path for each reachable DC
     * instead of only setting updateResult.
     */
    public RecentlyLoggedOnListener()
    {
        this.lastLogonTableName  = "ADSMUserGeneralDetails";
        this.notToBeUpdatedList = new Hashtable();
        notToBeUpdatedList.put("DOMAIN_CONTROLLER_NAME","");
        multiDC = true;
    }

    /**
     * Queries users under distinguishedName through ADHandler, reading the inherited domainName
     * and loginId fields rather than domainDetails, dcName or filterString. Action.run therefore
     * assigns domainName before each call.
     */
    public void doAction(Properties domainDetails,String distinguishedName,String dcName,ArrayList attributeList,NativeListener listener,String filterString) throws Exception
    {
        ADHandler.getUsers(domainName,loginId,distinguishedName,attributeList,listener);
    }

    /**
     * Expects args as {start, end, localized label, domains}, which is how both callers build it.
     * It adds a day or hour count at index 4 and normalizes the dates before setDescription fills
     * the message placeholders.
     */
    public void getDescription(Object[] args,String dataLableText)
    {
        // The list copy lets the method append an element and replace the two date slots without
        // changing the caller's array.
        ArrayList<Object> objectList = new ArrayList<Object>(Arrays.asList(args));
        String startVal = (String)objectList.get(0);
        String endVal = (String)objectList.get(1);
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // For labels other than last N days or hours this stays empty but is still appended, so
        // the placeholder count does not depend on the label.
        String daysHoursInterval = "";

        try
        {
            // For last N days, both values arrive as dd-MMM-yyyy strings, and the interval is
            // whatever DateTimeUtil.daysBetween returns for the two parsed dates.
            if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
            {
                daysHoursInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal), formatter1.parse(endVal)).intValue());
            }
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours"))
            {
                // For last N hours, start and end are epoch-millisecond strings rather than
                // formatted dates, so they are parsed as longs.
                daysHoursInterval = Integer.toString(DateTimeUtil.hoursBetween(new Date(Long.parseLong(startVal)),new Date(Long.parseLong(endVal))).intValue());
            }
            else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_1_hour") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_two_hour"))
            {
                // The one- and two-hour labels also carry milliseconds. Converting them to
                // dd-MMM-yyyy here lets the shared parse step below handle them like every other
                // non-hour label.
                Long startValmillis = Long.parseLong(startVal);
                startVal = formatter1.format(new Date(startValmillis));
                Long endValmillis = Long.parseLong(endVal);
                endVal = formatter1.format(new Date(endValmillis));
            }
            objectList.add(daysHoursInterval);
            // Every label except last N hours has its dates rewritten from dd-MMM-yyyy to
            // MM/dd/yyyy in slots 0 and 1. The hour label keeps its raw millisecond strings.
            if( ! dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours"))
            {
                Date date = formatter1.parse(startVal);
                Date date1 = formatter1.parse(endVal);
                objectList.set(0,formatter2.format(date));
                objectList.set(1,formatter2.format(date1));
            }
            args = objectList.toArray();
            setDescription( args,dataLableText);
        }
        catch (Exception e)
        {
            // A parse failure, such as millisecond text under a day-based label, skips
            // setDescription, so desc keeps whatever value it held before.
            e.printStackTrace();
        }
    }

    /**
     * Picks the bundle pattern by label and fills it with MessageFormat. The last else covers
     * every other label, including the one- and two-hour ranges and custom date ranges.
     */
    public void setDescription(Object[] args,String dataLableText)
    {
        if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours"))
        {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logged_on_users.reportdesc_last_N_hours"),args); 
        }
        else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days"))
        {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logged_on_users.reportdesc_last_N_days"),args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
        {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logged_on_users.reportdesc_after_date"),args);
        }
        else if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday"))
        {
            // Today and yesterday share one pattern, which is given the same argument array as the
            // other labels.
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logged_on_users.reportdesc_today_yesterday_tomorrow_text"),args);
        }
        else
        {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.rec_logged_on_users.reportdesc_between_dates"),args);
        }
    }

    /**
     * Copies report metadata from the row. The default bundle is loaded only when rb is still
     * null, so a locale bundle set earlier is kept.
     */
    public void init(Row r)
    {
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        if ( rb == null )
        {
            rb = ResourceBundleMgr.getInstance().getBundle();
        }
        title = (String)r.get("REPORT_NAME");
    }
    /**
     * Unlike init(Row), this always replaces rb with the bundle for the request's locale and then
     * sets the generation id from the request. The servlet getSession() call creates a session if
     * none exists yet.
     */
    public void init(HttpServletRequest request, Row r)
    {
        request.getSession();
        Locale locale = request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        baseTableName = (String)r.get("BASE_TABLE_NAME");
        resultTableName = (String)r.get("RESULT_TABLE_NAME");
        reportId = (Integer)r.get("REPORT_ID");
        onClickText = (String)r.get("ONCLICK_TEXT");
        title = (String)r.get("REPORT_NAME");
        setGenerationId(request);
    }
    /**
     * Action.run calls this first, so generationId must already be assigned when the thread
     * starts. "addOrUpdate" tells the queue to merge rows rather than only insert them.
     */
    public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName",this.baseTableName);
        tableProps.put("resultTableName",this.resultTableName);
        tableProps.put("generationId",this.generationId);
        tableProps.put("resultHandling","addOrUpdate");
        return tableProps;
    }

    /**
     * Hook called by start before any processing; here it accepts the list unchanged.
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
    }

    /**
     * Left empty; the Action thread calls the six-argument overload instead.
     */
    public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception
    {
    }

    /**
     * Converts the date strings to numeric bounds with getDateInterval, then builds an LDAP filter
     * for person/user objects. The value of LLTS_BASED_MULTIDC_REPORTS decides whether
     * lastlogontimestamp is ORed in.
     */
    public String getFilterString(String startDateVal,String endDateVal,String dataLableText)
    {
        String filterString = "";
        Map datesValueMap = this.getDateInterval(startDateVal, endDateVal, dataLableText);
        String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
        long startDate = (long)datesValueMap.get("startDate");
        long endDate = (long)datesValueMap.get("endDate");
        // For "after a date" the endDate value serves as the lower bound, for example lastLogon>=E
        // where E is endDate, and there is no upper bound.
        if (dataLableText.equalsIgnoreCase("admp.common.matching_criteria.after_a_date"))
        {
            // Any parameter value other than "true", compared case-insensitively, selects the
            // filter with lastLogon only.
            if(isLLTSBasedReports.equalsIgnoreCase("true"))
            {
                // The lastlogontimestamp branch also requires the attribute to be present (=*)
                // before comparing it.
                filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(lastLogon>="+ endDate+")(&(lastlogontimestamp=*)(lastlogontimestamp>="+ endDate+"))))";
            }
            else
            {
                filterString= "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(lastLogon>="+ endDate+"))";
            }
        }
        else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days") || dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_hours"))
        { 
            if(isLLTSBasedReports.equalsIgnoreCase("true"))
            {
                filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(lastLogon>="+ startDate+")(&(lastlogontimestamp=*)(lastlogontimestamp>="+ startDate+"))))";
            }
            else
            {
                filterString= "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(lastLogon>="+ startDate+"))";
            }
        }
        else
        {
            if(isLLTSBasedReports.equalsIgnoreCase("true"))
            {
                filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))" + "(|(&(lastLogon>="+startDate+")(lastLogon<="+endDate+"))"+ "(&(lastlogontimestamp=*)(&(lastlogontimestamp>="+startDate+")(lastlogontimestamp<="+endDate+")))))";
            }
            else
            {
                filterString = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))" + "(&(lastLogon>="+startDate+")(lastLogon<="+endDate+")))";
            }
        }

        return filterString;
    }

    /**
     * Resolves a date window and returns crit narrowed to users whose LAST_LOGON_TIME, or
     * LAST_LOGON_TIMESTAMP when the flag is "true", meets the start bound. Inputs stored for
     * generationId take priority, then the filter config, then a 30-day window ending today.
     */
    @Override
    public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId,ReportFilterConfig reportFilterConfig) {
        try {
            Hashtable hash = ListenerUtil.getOtherInputDetails(generationId);
            String startDateVal = "";
            String endDateVal = "";
            // 2592000000 ms is 30 × 86,400,000 ms, which is 30 days. getScheduleDates subtracts it
            // from the current time when the config has no inputs.
            long defaultValue = 2592000000L;
            // Defaults to last N days, which is kept unless the stored inputs or the config supply
            // a dateLable.
            String dateLableText= "admp.common.matching_criteria.last_N_days";
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;

            // Stored inputs replace all three values at once. If the hash lacks a key, the
            // matching variable becomes null.
            if(!hash.isEmpty()){
                startDateVal =(String)hash.get("startDate");
                endDateVal = (String)hash.get("endDate");
                dateLableText = (String)hash.get("dateLable");
            }
            else if(reportFilterConfig != null) {
                // Each multiple input holds an INPUT_PROPERTIES option that names the field and an
                // INPUT_VALUE option that carries its value. Non-multiple inputs are skipped.
                for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                    if (admpInput.getIsMultiple()) {
                        String label = null;
                        String value = null;
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                                label = fcOption.getValue();
                                continue;
                            }
                            if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                                value = fcOption.getValue();
                            }
                        }
                        // If an input has no INPUT_PROPERTIES option, label stays null and this
                        // call throws. The catch below then returns crit unchanged.
                        if(label.equalsIgnoreCase("startDate")){
                            startDateVal= value;
                        }
                        if(label.equalsIgnoreCase("endDate")){
                            endDateVal = value;
                        }
                        if(label.equalsIgnoreCase("dateLable")){
                            dateLableText = value;
                        }
                        // ndaysval is parsed only when it is non-empty. dateCriteriaId is parsed
                        // unconditionally, so a non-numeric value throws here.
                        if(label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty()){
                            nDaysVal = Integer.valueOf(value);
                        }
                        if(label.equalsIgnoreCase("dateCriteriaId")){
                            dateCriteriaId = Integer.valueOf(value);
                        }
                    }
                }
                // An empty input list falls back to the 30-day window from getScheduleDates.
                // Otherwise DateRangePickerHandler resolves the final start and end from the
                // label, criteria id and day count.
                if(reportFilterConfig.getInputList().isEmpty()){
                    HashMap dateValues = getScheduleDates(defaultValue);
                    startDateVal = (String)dateValues.get("startDate");
                    endDateVal=(String)dateValues.get("endDate");
                }else{
                    String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
                    startDateVal=dates[0];
                    endDateVal = dates[1];
                }
            }else{
                // With no stored inputs and no config, the window is today minus 30 days through
                // today, formatted with the same dd-MMM-yyyy US pattern used elsewhere.
                LocalDate myDateObj = LocalDate.now();
                DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
                endDateVal = myDateObj.format(myFormatObj);
                LocalDate date2 = myDateObj.minusDays(30);
                startDateVal = date2.format(myFormatObj);
            }
            // getDateInterval turns the resolved strings into numeric bounds. Only startDate feeds
            // the criteria below.
            Map datesValueMap = this.getDateInterval(startDateVal, endDateVal, dateLableText);
            long startDate = (long)datesValueMap.get("startDate");
            long endDate = (long)datesValueMap.get("endDate");
            String tableName = "ADSMUserGeneralDetails";
            String columnName = "LAST_LOGON_TIME";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            // The date bound is ANDed onto any incoming criteria. A null crit starts a
            // new one.
            Criteria dateCrit = new Criteria(Column.getColumn(tableName, columnName), startDate, 4);

            // This is combined with or() over the LAST_LOGON_TIME bound only, not over any
            // conditions passed in.
            if (isLLTSBasedReports.equalsIgnoreCase("true")) {
                dateCrit = dateCrit.or(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), startDate, 4));
            }
            if (crit == null) {
                crit = dateCrit;
            } else {
                crit = crit.and(dateCrit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Worker thread that runs the report. It writes the enclosing listener's shared fields
     * (domainName, dcName, dcIndex, errorMessage, updateResult) while it executes.
     */
    private class Action extends Thread
    {
        private Hashtable reportDomains = null;
        private ArrayList attributeList = null;
        private String filterString = "";
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap=null;
        private Long loginId = null;
        private Boolean excludeChildOU = null;
        private Hashtable domainVsExcludeChildOU=null;
        private Hashtable excludedOUList=null;
        private Hashtable excludeContainerHash=null;

        /**
         * Stores the inputs for run(). The listener passed in is the enclosing report itself,
         * which receives the ADHandler results.
         */
        public Action(Long loginId, Hashtable hash,ArrayList attributeList,String filterString,NativeListener li,Hashtable map,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,Hashtable excludeContainerHash)
        {
            this.loginId = loginId;
            this.reportDomains = hash;
            this.attributeList = attributeList;
            this.filterString = filterString;
            this.listener = li;
            this.dnDomainNameMap=map;
            this.excludedOUList=excludedOUList;
            this.domainVsExcludeChildOU=domainVsExcludeChildOU;
            this.excludeContainerHash=excludeContainerHash;
            super.setName("RecentlyLoggedOnListenerActionThread");
        }

         /**
          * Resets per-run state and registers for queue and result updates before any query runs.
          * It then syncs attributes across all containers and processes each domain's containers
          * DC by DC. Finally it waits for queued results and signals completion.
          */
         public void run()
         {
            // These shared fields are cleared so that errors or flags from an earlier run do not
            // carry over.
            errorMessage = null;
            updateResult = false;
            guidList = new ArrayList();
            Hashtable tableProps = getQueueProps();		
            ArrayList multiDCAttributes = getMultiDCAttributes();
            ArrayList objectIds = getObjIdList();
	    // Both registrations come before any doAction call, so rows produced by the queries have a
	    // registered consumer.
	    queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            ArrayList list = new ArrayList();
            Hashtable domainVsContainerMap = new Hashtable();
            Hashtable domainprops = new Hashtable();
            // With no domains both loops do nothing, and the thread goes straight to waiting and
            // completion.
            if(reportDomains.isEmpty()){
            	domainName = null;
            }
            // The first pass gathers containers from every domain into one list. runMultiDCSync
            // and the exclude map need the full set before any per-domain query.
            Enumeration e = reportDomains.keys();
	    	while (e.hasMoreElements())
            {
            	domainName = (String) e.nextElement();
            	ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
            	ArrayList containerList = reportDomain.getContainerList();
            	list.addAll(containerList);
            	ArrayList dclist = reportDomain.getDCList();
            	domainprops.put(domainName, dclist);
            }
            runMultiDCSync(multiDCAttributes,list,dnDomainNameMap,objectIds,reportDomains);
            useTempTable = ReportHandler.useTableName(resultTableName);
            // Built once from all containers. The per-domain rebuild below runs only if this
            // returns null.
            Hashtable excludeContainerHash = constructExcludeContainerHash(list,domainVsExcludeChildOU,excludedOUList,null);
            Enumeration e1 = reportDomains.keys();
            while (e1.hasMoreElements())
            {
                // The try wraps the whole domain, so an exception outside the DC loop skips the
                // rest of that domain's containers, and the next domain still runs.
                try
                {
                    domainName = (String) e1.nextElement();
                    Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
                    ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
                    ArrayList containerList = reportDomain.getContainerList();
                    getDomainContainers(containerList,dnDomainNameMap);
                    if(excludeContainerHash == null){
                        excludeContainerHash =constructExcludeContainerHash(containerList,domainVsExcludeChildOU,excludedOUList, null);
                    }
                    for (int i = 0; i < containerList.size(); i++)
                    {
                        String dn = (String) containerList.get(i);
                        // The error flag starts true and is cleared only after the doAction path
                        // finishes without an exception. If no DC in the list has status 0, it
                        // stays true and the default errStr is reported.
                        boolean error =  true;
                        ArrayList dcList = reportDomain.getDCList();
                        Hashtable domainProps = new Hashtable();
                        domainProps.put(domainName, dcList);
                        String errStr = MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_computers.errstr"),domainName);
                        boolean addAllViewAttributes = true;
                        // multiDC is set to true by the constructor and by executeTask, so on
                        // those paths this branch does not run.
                        if( ! multiDC )
                        {
                            updateResult = true;
                        }
                        for (int j1 = 0; j1 < dcList.size();j1++)
                        {
                            Hashtable hash = (Hashtable) dcList.get(j1);
                            Integer status = (Integer) hash.get("status");
                            // dcName and dcIndex are inherited fields, overwritten for each DC
                            // attempt.
                            dcName = (String) hash.get("dcName");
                            dcIndex = j1;
                            // Status 0 marks a DC as usable. Others are logged, and the loop
                            // moves on to the next DC.
                            if (status.intValue() == 0 )
                            {
                                try
                                {
                                    updateStatus(dcName);
                                    listener.setDomainName(domainName);
                                    Boolean isExcludeChildOU = Boolean.FALSE;
                                    // Containers missing from the exclude map default to FALSE, so
                                    // their child OUs are included.
                                    if (excludeContainerHash != null && excludeContainerHash.containsKey(dn)) {
                                        isExcludeChildOU = (Boolean) excludeContainerHash.get(dn);
                                    }
                                    listener.setIsExcludeChildOU(isExcludeChildOU);
                                    toBeExecutedAttributeList = attributeList;
                                    if(multiDC)
                                    {
                                        doAction(domainDetails, dn, dcName, toBeExecutedAttributeList, listener, filterString);//getUsers
                                    }
                                    updateCompletionStatus();
                                    error = false;
                                }
                                catch (LocalizedException exc)
                                {
                                    exc.printStackTrace();
                                    errStr = AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" "+ domainName +". "+exc.getMessage(AbstractListener.rb);
                                    Hashtable errors = new Hashtable();
                                    errors.put("INPUT_NAME",dcName);
                                    errors.put("ERROR_MESSAGE",errStr);
                                    errorList.put(dcName, errors);
                                    updateErrorStatus(errors);
                    		    updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    errStr = AbstractListener.rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" "+ domainName +". "+ex.getMessage();
                                    Hashtable errors = new Hashtable();
                                    errors.put("INPUT_NAME",dcName);
                                    errors.put("ERROR_MESSAGE",errStr);
                                    errorList.put(dcName, errors);
                                    updateErrorStatus(errors);
                                    updateMultiDCStatus(domainName, dcName, "icn-dc-error", null);
                                }
                                status = Integer.getInteger("1");
                                // updatedCount is reset after every attempt on a reachable DC,
                                // whether it succeeded or failed.
                                updatedCount =0;
                            }
                            else
                            {
                                // Unreachable DCs are only logged and leave the error flag
                                // unchanged.
                                AbstractListener.reportLogger.log(Level.INFO,"DC  "+dcName+" is not reachable ");
                                continue;
                            }
                            if (error)
                            {
                                // For a reachable DC, only an error whose text contains this code moves
                                // on to the next DC in the list. Any other outcome ends the DC loop.
                                if (errStr.contains("8007203a"))
                                {
                                    continue;
                                }
                            }
                            break;
                        }
                        // If no DC succeeded for this container, its error text becomes
                        // errorMessage and break stops the remaining containers of this domain. A
                        // success queues the container's results through updateQueue.
                        if (error)
                        {				
                            errorMessage = errStr;
                            break;
                        }
                        else
                        {
                            updateQueue();
                        }
                    }
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
            }
            // Runs after every domain has been processed, including domains that ended early with
            // an error.
            waitForCompletionAndProcessMultiDCSync();
            completedAction();
        }
    }
    /**
     * Scheduled entry point with no OU exclusions; it passes null for both exclusion maps.
     */
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
    {
    	executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
    }

    /**
     * Runs a scheduled report synchronously. It resolves the date window, builds the filter and
     * description, and records a generation entry. It then starts an Action thread and blocks
     * until isCompleted becomes true before marking the generation finished.
     */
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
        try {
            System.out.println("Execute Task Started ");
            this.isCompleted = false;
            multiDC = true;
            // 604800000 ms is 7 × 86,400,000 ms, so a config without inputs reports the last 7
            // days.
            long defaultValue = 604800000L;
            String startDateVal = null;
            String endDateVal = null;
            String dateLableText = null;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;
            String domains =null;

            // Unlike getMultiDCReportFilterCriteria, this requires a non-null reportFilterConfig.
            // The same null-label rule applies, but here a throw aborts the whole task.
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if (admpInput.getIsMultiple()) {
                    String label = null;
                    String value = null;
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            label = fcOption.getValue();
                            continue;
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                            value = fcOption.getValue();
                        }
                    }
                    if(label.equalsIgnoreCase("startDate")){
                        startDateVal= value;
                    }
                    if(label.equalsIgnoreCase("endDate")){
                        endDateVal = value;
                    }
                    if(label.equalsIgnoreCase("dateLable")){
                        dateLableText = value;
                    }
                    if(label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty()){
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")){
                        dateCriteriaId = Integer.valueOf(value);
                    }
                }
            }
            if(reportFilterConfig.getInputList().isEmpty()){
                HashMap dateValues = getScheduleDates(defaultValue);
                startDateVal = (String)dateValues.get("startDate");
                endDateVal=(String)dateValues.get("endDate");
                // The label is set to match the 7-day default, because getFilterString and
                // getDescription both branch on it.
                dateLableText="admp.common.matching_criteria.last_N_days";
            }else{
                String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
                startDateVal=dates[0];
                endDateVal = dates[1];
            }
            // The filter and description are computed first, so addReportGenerationDetails stores
            // the final desc, and generationId is set before the thread reads it in getQueueProps.
            String filterString = getFilterString(startDateVal,endDateVal,dateLableText);
            domains = getSchedulerDomains(containerList,dnDomainNameMap);
            this.getDescription(new Object[] {startDateVal,endDateVal, rb.getString(dateLableText), domains}, dateLableText);
            this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
            Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
            ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);			
            // The Action is given loginId 1L and a null exclude map, so run() derives exclusions
            // from the containers itself.
            Action action = new Action(1L, reportDomains,attrList,filterString,this,dnDomainNameMap,excludedOUList,domainVsExcludeChildOU,null);
            action.start();
            // Polls every 200 ms. An interrupted sleep is printed and the loop continues, so only
            // isCompleted ends the wait.
            while (!this.isCompleted) 
            {
                try 
                {
                    Thread.sleep(200L);
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
            // Status 1 updates the generation record with the final description once the thread
            // has finished.
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
            System.out.println("Execute Task Completed");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a window from now minus time milliseconds to now, both formatted as dd-MMM-yyyy US,
     * so the time of day is dropped. For example, a time of 604800000 gives a start date seven
     * days back.
     */
    public HashMap getScheduleDates(long time){
        HashMap datesMap = new HashMap();
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        Date days = new Date(System.currentTimeMillis() - time);
        String startDateVal= formatter1.format(days);
        days = new Date(System.currentTimeMillis());
        String endDateVal = formatter1.format(days);
        datesMap.put("startDate",startDateVal);
        datesMap.put("endDate",endDateVal);
        return datesMap;
    }

    /**
     * Delegates dashboard input setup to ListenerUtil with the constant 1.
     */
    public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request,ReportBean bean){
        ListenerUtil.setDashboardInputParams(dashboardReportMapping,request,bean,1);
    }
    /**
     * Interactive entry point. Container details come from the request attribute
     * "containerDetails", and the dates from the JSON "params" parameter (startDate, endDate,
     * dateLable). Unlike executeTask, it returns right after starting the thread, and any
     * exception is printed with no thread started.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            this.checkAttributeList(attributeList);
            String filterString = "";
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable domainVsExcludeChildOU = (Hashtable) containerDetails.get("domainVsExcludeChildOU");
            Hashtable excludeContainerHash= (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            Hashtable excludedOUList = (Hashtable) containerDetails.get("excludedOUList");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            Hashtable reportDomains = getReportDomains(loginId,containerList,dnDomainNameMap);
            // This overload turns the domain list into the text used as the description's domain
            // argument.
            String reportDomain=getReportDomains(domains);
            JSONObject params = new JSONObject(request.getParameter("params"));
            String startDateVal=params.get("startDate").toString();
            String endDateVal = params.get("endDate").toString();
            String dataLableText = params.get("dateLable").toString();
            filterString = getFilterString(startDateVal,endDateVal,dataLableText);
            // The localized label goes into slot 2 of the description arguments, while
            // dataLableText itself still selects the branches.
            this.getDescription(new Object[] {startDateVal, endDateVal, rb.getString(dataLableText),reportDomain},dataLableText);
            // The status controller is initialized with the domains and set to the fetching stage
            // before the thread starts, so progress covers every DC the thread will visit.
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            request.setAttribute("multiDC", true);
            Action action = new Action(loginId,reportDomains,attributeList,filterString,this,dnDomainNameMap,excludedOUList,domainVsExcludeChildOU,excludeContainerHash);
            action.start();		
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads serverValue/clientValue pairs, resolves the final dates through
     * DateRangePickerHandler, and stores each value as a single-item list under its key. When a
     * key repeats, the last entry wins.
     */
    public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals){
        String startDateVal = null;
        String endDateVal = null;
        String dateLableText = null;
        Integer nDaysVal =0;
        Integer dateCriteriaId=0;
        String curr,clientValue;
        ArrayList valueList=(ArrayList)inputVals.get("VALUE");
        for(int i=0;i<valueList.size();i++){
            HashMap temp = (HashMap)valueList.get(i);
            curr=temp.get("serverValue").toString();
            clientValue = temp.get("clientValue").toString();
            if(curr.equalsIgnoreCase("startDate")){
                startDateVal= clientValue;
            }
            if(curr.equalsIgnoreCase("endDate")){
                endDateVal = clientValue;
            }
            if(curr.equalsIgnoreCase("dateLable")){
                dateLableText = clientValue;
            }
            // As in the filter-config loops, ndaysval is skipped when empty, while dateCriteriaId
            // is always parsed.
            if(curr.equalsIgnoreCase("ndaysval") && clientValue != null  && !clientValue.isEmpty()){
                nDaysVal = Integer.valueOf(clientValue);
            }
            if(curr.equalsIgnoreCase("dateCriteriaId")){
                dateCriteriaId = Integer.valueOf(clientValue);
            }
        }
        String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
        startDateVal=dates[0];
        endDateVal = dates[1];
        selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));
        selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));
        selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
        selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
    }

    /**
     * Resolves the window from the config and ANDs a LAST_LOGON_TIME start bound and end bound
     * onto crit. When the flag is "true", LAST_LOGON_TIMESTAMP start bounds are ANDed as well, so
     * a row must satisfy both columns, unlike the or() in getMultiDCReportFilterCriteria.
     */
    @Override
    public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
        try {
            String startDateVal = null;
            String endDateVal =null;
            String dateLableText =null;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if (admpInput.getIsMultiple()) {
                    String label = null;
                    String value = null;
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            label = fcOption.getValue();
                            continue;
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
                            value = fcOption.getValue();
                        }
                    }
                    if(label.equalsIgnoreCase("startDate")){
                        startDateVal= value;
                    }
                    if(label.equalsIgnoreCase("endDate")){
                        endDateVal = value;
                    }
                    if(label.equalsIgnoreCase("dateLable")){
                        dateLableText = value;
                    }
                    if(label.equalsIgnoreCase("ndaysval") && value != null  && !value.isEmpty()){
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")){
                        dateCriteriaId = Integer.valueOf(value);
                    }
                }
            }
            String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal,endDateVal,dateLableText,dateCriteriaId,nDaysVal);
            startDateVal=dates[0];
            endDateVal = dates[1];
            getFilterString(startDateVal,endDateVal,dateLableText);
            Map datesValueMap = this.getDateInterval(startDateVal, endDateVal, dateLableText);
            long startDate = (long)datesValueMap.get("startDate");
            long endDate = (long)datesValueMap.get("endDate");
            String tableName = "ADSMUserGeneralDetails";
            String columnName = "LAST_LOGON_TIME";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            // A null crit starts a new criteria; otherwise the bound is ANDed onto the conditions
            // passed in.
            if (crit == null) {
                crit = new Criteria(Column.getColumn(tableName, columnName), startDate, 4);
            } else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), startDate, 4));
            }
            if (isLLTSBasedReports.equalsIgnoreCase("true")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), startDate, 4));
            }
            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), endDate, 6));
            if (isLLTSBasedReports.equalsIgnoreCase("true")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"), startDate, 4));
            }
            // The table name is added only if absent, so repeated calls do not duplicate it.
            if (!tableNames.contains(tableName)) {
                tableNames.add(tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

}
