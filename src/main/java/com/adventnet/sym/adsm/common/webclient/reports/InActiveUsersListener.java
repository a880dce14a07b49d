/*
 * Builds the inactive-users report. It turns a date range and two optional exclusions (users who
 * never logged on, and disabled accounts) into an LDAP filter for fetching users, and into query
 * Criteria over ADSMUserGeneralDetails. Interactive runs enter through start and API runs through
 * generateReportForAPI; both resolve report domains, build the filter with getFilterString,
 * initialise statusController and start an Action that is given this listener. Every date window
 * passes through getDateInterval, which re-anchors the relative labels at the current instant, so
 * the same label gives a moving window. The CVC, scheduled and JSON result-filter paths all end in
 * getCriteria, which also adds the table to the caller's table list.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works on state inherited from InActiveListener: desc, rb, out, statusController, generationId,
 * domainName, loginId, noOfDays and the settings assigned in the constructor.
 */
public class InActiveUsersListener extends InActiveListener {

    /**
     * Creates a fresh Long holding 1003 on each call, so two results are equal by equals but not
     * by identity.
     */
    @Override
    public Long getCategoryId() {
        Long categoryId = new Long(1003);

        return categoryId;
    }

    /**
     * Points the inherited last-logon lookup at ADSMUserGeneralDetails and sets mgmtIds and cks as
     * given. It switches multiDC on, and that flag is passed to every Action this class starts.
     */
    public InActiveUsersListener() {
        this.lastLogonTableName = "ADSMUserGeneralDetails";
        this.mgmtIds = new int[] {1004,1144,1143,1023,1006,1145};
        this.cks = new String[] {"nevLogon", "disUsers"};
        this.multiDC = true;
    }
    /**
     * Passes the filter through unchanged; this report derives no extra search text.
     */
    @Override
    public String getSearchString(String filterString) {
        return filterString;
    }

    /**
     * Expects args to start with the start and end dates as dd-MMM-yyyy strings. It appends a day
     * count, rewrites both dates for display and hands the result to setDescription.
     */
    @Override
    public void getDescription(Object[] args, String dataLableText) {
        // Copies into an ArrayList because Arrays.asList is fixed-size, and a value is appended
        // below.
        ArrayList<Object> objectList = new ArrayList<>(Arrays.asList(args));
        String daysInterval = "";
        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String startVal = (String)objectList.get(0);
            String endVal = (String)objectList.get(1);
            // Only the last-N-days label gets a computed count; any other label appends an empty
            // string, so the extra template argument always exists. With the four arguments that
            // start passes, the count lands at index 4.
            if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
                daysInterval = Integer.toString(DateTimeUtil.daysBetween(formatter1.parse(startVal),formatter1.parse(endVal)));
            }
            objectList.add(daysInterval);
            // Parses again to reformat both dates from dd-MMM-yyyy to MM/dd/yyyy in the US locale,
            // replacing positions 0 and 1 in place.
            Date date = formatter1.parse(startVal);
            Date date1 = formatter1.parse(endVal);
            objectList.set(0,formatter2.format(date));
            objectList.set(1, formatter2.format(date1));
            args = objectList.toArray();
            setDescription(args,dataLableText);
        }
        catch(Exception e) {
            // A parse failure, or a first or second element that is not a String, leaves desc as
            // it was; nothing is rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Picks the resource template by label: last-N-days has its own, today and yesterday share
     * one, and every other label falls back to the since-days template. MessageFormat fills {0},
     * {1} and so on from args in order; a null label throws here.
     */
    public void setDescription(Object[] args, String dataLableText) {
        if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.inactive_users.reportdesc_last_N_days"), args);
        }
        else if(dataLableText.equalsIgnoreCase("admp.common.matching_criteria.today") || 
        dataLableText.equalsIgnoreCase("admp.common.matching_criteria.yesterday")) {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.inactive_users.reportdesc_today_yesterday_tomorrow_text"), args);
        }
        else {
            desc = MessageFormat.format(rb.getString("admp.reports.user_reports.inactive_users.reportdesc_since_days"), args);
        }
    }

    /**
     * Reads the exclusion checkboxes from the CVC filter input, whose option labels match the IDs
     * given by outputCheckboxFiltersList, then delegates to getCriteria. Options are read only
     * when the input is marked multiple; otherwise both flags stay false, and getCriteria still
     * registers the table.
     */
    @Override
    public Criteria getReportFilterCriteria(Criteria crit, ReportReqParams reqParams, ArrayList tableNames) {
        boolean excludeNevLog = false;
        boolean excludeDisabled = false;
        try {
            AdmpInput admpInput = reqParams.getCvcFilters();
            if(admpInput != null && admpInput.getIsMultiple()){
                for(FcOption fcOption : admpInput.getMultipleInput()){
                    if(fcOption.getLabel().equalsIgnoreCase("excludedisabled")) {
                        // Boolean.valueOf gives true only for the text true in any case; any other
                        // value, including null, gives false.
                        excludeDisabled = Boolean.valueOf(fcOption.getValue());
                    }
                    else if(fcOption.getLabel().equalsIgnoreCase("excludeneverlogon")) {
                        excludeNevLog = Boolean.valueOf(fcOption.getValue());
                    }
                }
            }
            crit = getCriteria(excludeNevLog, excludeDisabled, crit, tableNames);
        }
        catch(Exception e) {
            // On any exception the incoming crit is returned unchanged, since it is reassigned
            // only on success.
            e.printStackTrace();
        }

        return crit;
    }

    /**
     * Builds criteria for a scheduled run. It collects the date inputs and exclusion flags from
     * the saved configuration and resolves a concrete range. It adds the exclusions, then a
     * condition comparing LAST_LOGON_TIME with the window start.
     */
    @Override
    public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
        boolean excludeNevLog = false;
        boolean excludeDisabled = false;
        try {
            // 2592000000 ms is 30 × 24 × 60 × 60 × 1000, i.e. 30 days; it is used only when the
            // configuration has no inputs at all.
            long defaultValue = Long.valueOf(2592000000L);
            String startDateVal = null;
            String endDateVal = null;
            String dateLableText = null;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;
            // A multiple input encodes one property as a pair of options: INPUT_PROPERTIES names
            // the property and INPUT_VALUE holds its value. Single inputs carry the exclusion
            // flags directly by name.
            for(AdmpInput admpInput : reportFilterConfig.getInputList()){
                if(admpInput.getIsMultiple()) {
                    String label = null;
                    String value = null;
                    for(FcOption fcOption : admpInput.getMultipleInput()){
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            label = fcOption.getValue();
                        } else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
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
                    // ndaysval is parsed only when present and non-empty, so a blank value keeps
                    // 0; dateCriteriaId is parsed whenever its label appears.
                    if(label.equalsIgnoreCase("ndaysval") && (value != null && !value.isEmpty())) {
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")) {
                        dateCriteriaId = Integer.valueOf(value);
                    }
                }
                else {
                    if(admpInput.getName().equalsIgnoreCase("excludedisabled")) {
                        excludeDisabled = Boolean.valueOf(admpInput.getValue());
                    }
                    else if(admpInput.getName().equalsIgnoreCase("excludeneverlogon")) {
                        excludeNevLog = Boolean.valueOf(admpInput.getValue());
                    }
                }
            }
            // With no saved inputs, the range comes from getScheduleDates with the 30-day default.
            // The label is forced to last-N-days so that getDateInterval anchors the window at the
            // current time.
            if(reportFilterConfig.getInputList().isEmpty()) {
                HashMap dateValues = getScheduleDates(defaultValue);
                startDateVal = (String) dateValues.get("startDate");
                endDateVal = (String) dateValues.get("endDate");
                dateLableText = "admp.common.matching_criteria.last_N_days";
            }
            else {
                // DateRangePickerHandler turns the saved label, criteria id and day count into
                // concrete dates: index 0 is the start and index 1 the end.
                String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                startDateVal = dates[0];
                endDateVal = dates[1];
            }
            // Exclusions are added before the date condition; every part is joined with and, so
            // the order does not change which rows match.
            crit = getCriteria(excludeNevLog, excludeDisabled, crit, tableNames);
            Map datesValueMap = getDateInterval(startDateVal, endDateVal, dateLableText);
            // Only the window start is used. If parsing failed the map is empty, and this unboxing
            // throws; the catch then returns crit with the exclusions already added.
            long startDate = (long)datesValueMap.get("startDate");
            String tableName = "ADSMUserGeneralDetails";
            String columnName = "LAST_LOGON_TIME";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            if( crit == null) {
                crit = new Criteria(Column.getColumn(tableName, columnName),Long.valueOf(startDate),6);
            }
            else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnName),Long.valueOf(startDate),6));
            }
            // When the LLTS_BASED_MULTIDC_REPORTS parameter is true, LAST_LOGON_TIMESTAMP must
            // meet the same bound as LAST_LOGON_TIME, and the two are joined with and.
            if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"),Long.valueOf(startDate),6));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Joins the never-logged-on and disabled exclusions onto crit with and, starting a new
     * Criteria when crit is null. It also ensures ADSMUserGeneralDetails is in tableNames so the
     * caller's query includes it. With both flags false, crit comes back as given.
     */
    public static Criteria getCriteria(boolean excludeNevLog, boolean excludeDisabled, Criteria crit, ArrayList tableNames) {
        try{
            String tableName = "ADSMUserGeneralDetails";
            String columnName = "LAST_LOGON_TIME";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            if(excludeNevLog) {
                // Compares LAST_LOGON_TIME with the string "0" using comparison code 1. With LLTS
                // enabled, the same test on LAST_LOGON_TIMESTAMP is joined with or, so either
                // column passing is enough.
                Criteria crit1 = new Criteria(Column.getColumn(tableName, columnName),"0", 1);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    crit1 = crit1.or(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"),"0", 1));
                }
                if(crit != null) {
                    crit = crit.and(crit1);
                }
                else{
                    crit = crit1;
                }
            }
            if(excludeDisabled) {
                columnName = "ACCOUNT_STATUS";
                if(crit == null) {
                    // ACCOUNT_STATUS is compared with the resource key string for disabled
                    // accounts, using comparison code 1 as above.
                    crit = new Criteria(new Column(tableName, columnName),"admp.reports.user.customized_column_values.Disabled",1);
                }
                else {
                    crit = crit.and(new Criteria(new Column(tableName, columnName),"admp.reports.user.customized_column_values.Disabled",1));
                }
            }
            // tableNames is the caller's list and is changed in place; the contains check keeps
            // repeated calls from adding the table twice. Because this step runs last, an
            // exception earlier in the method leaves the table unadded.
            if(!tableNames.contains(tableName)){
                tableNames.add(tableName);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Adds only the date-window condition for a multi-DC result; exclusions are not applied here.
     * The range comes from the first source that yields one: stored input details for
     * generationId, then for the inherited generationId, then reportFilterConfig, and finally
     * today minus noOfDays.
     */
    @Override
    public Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, ReportFilterConfig reportFilterConfig ){
        try{
            String startDateVal = "";
            String endDateVal = "";
            // The label defaults to last-N-days, so a source that supplies no label makes
            // getDateInterval re-anchor the window at now.
            String dateLableText = "admp.common.matching_criteria.last_N_days";
            long defaultValue = 2592000000L;
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;

            Hashtable hash = ListenerUtil.getOtherInputDetails(generationId);
            // An empty lookup for the passed id retries with this listener's own generationId
            // field.
            if(hash.isEmpty()) {
               hash = ListenerUtil.getOtherInputDetails(this.generationId);
            }
            if(!hash.isEmpty()) {
                startDateVal = (String) hash.get("startDate");
                endDateVal = (String) hash.get("endDate");
                dateLableText = (String) hash.get("dateLable");
            }
            else if(reportFilterConfig != null){
                // Decodes INPUT_PROPERTIES / INPUT_VALUE pairs as the scheduled path does;
                // single-valued inputs are skipped because exclusions are not handled here.
                for(AdmpInput admpInput : reportFilterConfig.getInputList()){
                    if(admpInput.getIsMultiple()) {
                        String label = null;
                        String value = null;
                        for(FcOption fcOption : admpInput.getMultipleInput()){
                            if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                                label = fcOption.getValue();
                            } else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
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
                        if(label.equalsIgnoreCase("ndaysval") && (value != null && !value.isEmpty())) {
                            nDaysVal = Integer.valueOf(value);
                        }
                        if(label.equalsIgnoreCase("dateCriteriaId")) {
                            dateCriteriaId = Integer.valueOf(value);
                        }
                    }
                }
                if(reportFilterConfig.getInputList().isEmpty()) {
                    HashMap dateValues = getScheduleDates(defaultValue);
                    startDateVal = (String) dateValues.get("startDate");
                    endDateVal = (String) dateValues.get("endDate");
                }
                else {
                    String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                    startDateVal = dates[0];
                    endDateVal = dates[1];
                }
            }
            else {
                // Fallback when there are no stored details and no configuration: the end is today
                // and the start is noOfDays earlier, or 30 days earlier when noOfDays is null.
                // Both use the dd-MMM-yyyy US form so getDateInterval can parse them; with
                // noOfDays 45 the start is 45 calendar days back.
                LocalDate myDateObj = LocalDate.now();
                DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-MMM-yyyy",Locale.US);
                endDateVal = myDateObj.format(myFormatObj);
                LocalDate date2 = myDateObj.minusDays(noOfDays != null ? noOfDays.intValue() : 30);

                startDateVal = date2.format(myFormatObj);
            }
            Map datesValueMap = getDateInterval(startDateVal, endDateVal, dateLableText);
            long startDate = (long)datesValueMap.get("startDate");
            String tableName = "ADSMUserGeneralDetails";
            String columnName = "LAST_LOGON_TIME";
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            if(crit == null) {
                crit = new Criteria(Column.getColumn(tableName, columnName),Long.valueOf(startDate),6);
            }
            else {
                crit = crit.and(new Criteria(Column.getColumn(tableName, columnName),Long.valueOf(startDate),6));
            }
            if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "LAST_LOGON_TIMESTAMP"),Long.valueOf(startDate),6));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }
    /**
     * Writes two inline script calls into the response stream, one to the parent window's
     * disableFilters and one to setClientButtons, each passing flag. The flush sends them at once
     * instead of when the response completes; nothing is written when out is null.
     */
    @Override
    protected void setClientButtons(boolean flag) {
        if (out != null) {
            out.write("<script> window.parent.disableFilters("+flag+") </script>");
            out.write("<script> setClientButtons("+flag+") </script>");
            out.flush();
        }
    }

    /**
     * API entry point. It scopes the run to the caller's authorised OUs in the resolved domain, or
     * to the whole domain when there are none. It takes the dates and label from START_DATE,
     * END_DATE and DATA_LABEL_TEXT, and starts an Action. Unlike start, it sets no description and
     * passes no excluded-OU tables; it returns the inherited generationId, even after an
     * exception.
     */
    @Override
    public Long generateReportForAPI(Long loginId,ADMPAuthObject authObject,Integer reportId, String domain, Hashtable<String,String> requestParams){
        try {
            String domainName = DomainUtil.getDomainName(domain);
            Hashtable domains = authObject.getDomainAndOUs();
            Hashtable dnDomainNameMap = (Hashtable) domains.get("dnDomainNameMap");
            ArrayList attributeList = getAttributeList();
            ArrayList containerList = new ArrayList();
            ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
            if(ous !=null && ous.size()>0){ containerList.addAll(ous);}
            else{ containerList.add(domain);}
            Hashtable reportDomains = getReportDomains(loginId, containerList,dnDomainNameMap);
            String startDateVal= requestParams.get("START_DATE");
            String endDateVal= requestParams.get("END_DATE");
            String dataLableText= requestParams.get("DATA_LABEL_TEXT");
            String filterString = getFilterString(startDateVal,endDateVal,dataLableText);
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            // useTempTable is set from resultTableName before the Action starts, and the list
            // returned by initiateSync replaces attributeList before checkAttributeList checks it.
            useTempTable = ReportHandler.useTableName(resultTableName);
            ArrayList domainList = new ArrayList<String>(reportDomains.keySet());
            attributeList = initiateSync(domainList,attributeList,false);
            checkAttributeList(attributeList);
            Action action = new Action(loginId, reportDomains, attributeList,filterString,this,dnDomainNameMap,multiDC,null,null);
            action.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return generationId;
    }

    /**
     * LDAP filter for person user objects, leaving out sAMAccountType 805306370, that either have
     * no lastlogon or have lastlogon at or below the window start. Only the start is used. This
     * method has no catch, so a start missing after a parse failure makes the unboxing throw to
     * the caller.
     */
    @Override
    public String getFilterString(String startDateVal,String endDateVal,String dataLableText) {
        String filterString = "";
        Map datesValueMap = getDateInterval(startDateVal, endDateVal, dataLableText);
        long startDate = (long)datesValueMap.get("startDate");
        long endDate = (long)datesValueMap.get("endDate");
        filterString = "(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))(|(!lastlogon=*)(lastlogon<="+startDate+")))";
        return filterString;
    }

    /**
     * Returns startDate and endDate converted by DateTimeUtil.getFileTime. By default the start is
     * midnight of the start day and the end is 23:59:59.000 of the end day, in the JVM's default
     * time zone. The relative labels replace both with a window that ends at the current instant.
     * On any failure, including a null label reaching the switch, the map comes back empty.
     */
    public static HashMap getDateInterval(String startDateVal,String endDateVal,String dataLableText) {
        HashMap datesValueMap = new HashMap();
        long startDate = 0;
        long endDate = 0;
        try {
            SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Date days = formatter1.parse(startDateVal);
            startDate = DateTimeUtil.getFileTime(days.getTime());
            days = formatter1.parse(endDateVal);
            endDate = DateTimeUtil.getFileTime(days.getTime());
            long l;
            Date date = formatter1.parse(endDateVal);
            Calendar endoftheDay=Calendar.getInstance();
            endoftheDay.setTime(date);
            // Moving the end to 23:59:59 with zero milliseconds makes the end day count in full,
            // up to its last whole second.
            endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
            endoftheDay.set(Calendar.MILLISECOND, 0);
            endDate = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
            switch(dataLableText)
            {
                // For these labels only the day count between the two dates matters: the window
                // becomes now minus that many days, up to now. If daysBetween gives 7, l is 7 ×
                // 86,400,000 = 604,800,000 ms. Other labels such as today keep the calendar bounds
                // computed above.
                case "admp.common.matching_criteria.last_N_days":
                case "admp.common.matching_criteria.last_7_days":
                case "admp.common.matching_criteria.last_30_days":
                case "admp.reports.reportinput.last_sixty_days":
                case "admp.reports.reportinput.last_ninety_days":
                {
                    int lastNDays = DateTimeUtil.daysBetween(formatter1.parse(startDateVal), formatter1.parse(endDateVal));
                    // The trailing 1000L makes the last multiplication long; the earlier factors
                    // multiply as int.
                    l = lastNDays * 24 * 60 * 60 * 1000L ;
                    startDate = DateTimeUtil.getFileTime((System.currentTimeMillis() - l));
                    endDate = DateTimeUtil.getFileTime(System.currentTimeMillis());
                    break;
                }
            }
            datesValueMap.put("startDate", startDate);
            datesValueMap.put("endDate", endDate);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return datesValueMap;
    }

    /**
     * Fetches users under distinguishedName through ADHandler.getUsers with the given listener.
     * The domain and login come from the inherited domainName and loginId fields.
     */
    @Override
    public void doAction(Properties domainDetails, String distinguishedName, String dcName, ArrayList attributeList,
            NativeListener listener, String filterString) throws Exception {
        ADHandler.getUsers(domainName, loginId, distinguishedName, attributeList, listener);
    }

    /**
     * Turns the stored dashboard inputs for one mapping into report parameters inside bean's
     * reportInputParams map, changing it in place. The row whose PROPERTY is VALUE holds a day
     * count that becomes a last-N-days range ending today. Every other row whose VALUE is true
     * adds its lowercased property name to resultFilterCheck.
     */
    @Override
    public void setDashboardInputParams(Long dashboardReportMapping, HttpServletRequest request, ReportBean bean) {
        try {
            ArrayList<String> resultFilterCheck = new ArrayList<String>();
            Map<String, Object> inputParams = (HashMap<String, Object>) bean.get("reportInputParams");
            Criteria crit = new Criteria(new Column("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, 0);
            DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputVals", crit);
            Iterator itr = dataObj.getRows("DashboardReportInputVals");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String prop = (String) row.get("PROPERTY");
                if (prop.equals("VALUE")) {
                    Long reportDays = Long.parseLong((String) row.get("VALUE"));
                    // Converts days to milliseconds: 30 gives 30 × 86,400,000 = 2,592,000,000. The
                    // arithmetic is long because reportDays is a Long.
                    Long value = reportDays * 24 * 60 * 60 * 1000;
                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                    Date days = new Date(System.currentTimeMillis() - value);
                    String startDateVal = formatter1.format(days);
                    days = new Date(System.currentTimeMillis());
                    String endDateVal = formatter1.format(days);
                    inputParams.put("dateLable", ListenerUtil.getInputValueAsList("admp.common.matching_criteria.last_N_days"));
                    inputParams.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
                    inputParams.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
                }
                else if("true".equals((String) row.get("VALUE"))) {
                    resultFilterCheck.add(prop.toLowerCase());
                }
            }
            // resultFilterCheck is stored only when at least one flag is set, so an absent key
            // means no flags.
            if(resultFilterCheck.size() > 0) {
                inputParams.put("resultFilterCheck", resultFilterCheck);
            }
        }
        catch(Exception e) {
            // An exception partway through, e.g. a non-numeric day count or a missing
            // reportInputParams, leaves inputParams as filled so far.
            e.printStackTrace();
        }
    }

    /**
     * Declares the two result-filter checkboxes. Their IDs are the keys the filter methods read,
     * and the labels are resource keys for display.
     */
    @Override
    public JSONArray outputCheckboxFiltersList(){
        JSONArray list = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("ID","excludeneverlogon");
            data.put("LABEL", "admp.reports.reportfilter.exclude_nevlogged_users");
            list.put(data);
            data = new JSONObject();
            data.put("ID","excludedisabled");
            data.put("LABEL","admp.reports.reportfilter.exclude_disabled_users");
            list.put(data);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Interactive entry point. It reads the container scope prepared in the containerDetails
     * request attribute, and the dates from params. params is taken from the request attribute
     * when present; otherwise the params request parameter is parsed as JSON. It then resolves
     * domains, builds the LDAP filter, sets desc, initialises progress tracking and starts an
     * Action with the excluded-OU tables.
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response){
        HttpSession session = request.getSession();
        // The login id comes from the session attribute ADMP_SESSION_LOGIN_ID and is passed to
        // domain resolution and the Action.
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {
            checkAttributeList(attributeList);
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable domainVsExcludeChildOU = (Hashtable) containerDetails.get("domainVsExcludeChildOU");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap = (Hashtable) containerDetails.get("dnDomainNameMap");
            Hashtable excludedOUList = (Hashtable) containerDetails.get("excludedOUList");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            JSONObject params = null;
            if(request.getAttribute("params") != null) {
                params = (JSONObject) request.getAttribute("params");
            }
            else {
                params = new JSONObject(request.getParameter("params"));
            }
            String startDateVal = params.get("startDate").toString();
            String endDateVal = params.get("endDate").toString();
            String dataLableText = params.get("dateLable").toString();
            Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
            String filterString = getFilterString(startDateVal, endDateVal, dataLableText);
            String reportDomain = getReportDomains(domains);
            // The description arguments are the start, the end, the localized label text and the
            // joined domain text; getDescription appends the day count after them.
            getDescription(new Object[] {startDateVal, endDateVal, rb.getString(dataLableText),reportDomain},dataLableText);
            // statusController is initialised with the report domains and switched to the
            // fetching-from-DCs task before the Action is started.
            statusController.init(reportDomains);
            statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            Action action = new Action(loginId, reportDomains, attributeList,filterString,this,dnDomainNameMap,multiDC,excludedOUList,domainVsExcludeChildOU);
            action.start();
            // Set only after the Action has been started; an exception in any earlier step skips
            // it.
            request.setAttribute("multiDC",true);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static variant for JSON request parameters: reads the flags from the nested
     * reportResultFilter object, each false when absent. A missing reportResultFilter makes
     * getJSONObject throw, and crit is then returned unchanged.
     */
    public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
        boolean excludeNevLog = false;
        boolean excludeDisabled = false;
        try {
            JSONObject reportResultFilter = reqParams.getJSONObject("reportResultFilter");
            excludeNevLog = reportResultFilter.optBoolean("excludeneverlogon",false);
            excludeDisabled = reportResultFilter.optBoolean("excludedisabled",false);
            crit = getCriteria(excludeNevLog, excludeDisabled, crit, tableNames);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Works like the static JSON variant but takes the result filter from ReportReqParams. If that
     * object is null the call ends in the catch, with crit unchanged.
     */
    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit, ReportReqParams reqParams, ArrayList tableNames) {
        boolean excludeNevLog = false;
        boolean excludeDisabled = false;
        try {
            JSONObject reportResultFilter = reqParams.getReportResultFilter();
            excludeNevLog = reportResultFilter.optBoolean("excludeneverlogon",false);
            excludeDisabled = reportResultFilter.optBoolean("excludedisabled",false);
            crit = getCriteria(excludeNevLog, excludeDisabled, crit, tableNames);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Converts dashboard input values into the selected-input map. Each VALUE entry pairs a
     * serverValue name with a clientValue. The date fields are resolved to concrete dates, and
     * each result is stored as a single-value list. Exceptions are not caught here and go to the
     * caller.
     */
    @Override
    public void fillSelectedInputsForDashboard(HashMap selectedInputs, HashMap inputVals) {
        String startDateVal = null;
        String endDateVal = null;
        String dateLableText = null;
        Integer nDaysVal = 0;
        Integer dateCriteriaId = 0;
        ArrayList valueList = (ArrayList) inputVals.get("VALUE");
        for(int i = 0; i < valueList.size(); i++){
            HashMap curr = (HashMap) valueList.get(i);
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
            // A blank ndaysval leaves the count at 0, as in the scheduled path.
            if(label.equalsIgnoreCase("ndaysval") && (value != null && !value.isEmpty())) {
                nDaysVal = Integer.valueOf(value);
            }
            if(label.equalsIgnoreCase("dateCriteriaId")) {
                dateCriteriaId = Integer.valueOf(value);
            }
        }
        String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
        startDateVal = dates[0];
        endDateVal = dates[1];
        selectedInputs.put("dateCriteriaId", ListenerUtil.getInputValueAsList(dateCriteriaId));
        selectedInputs.put("dateLable", ListenerUtil.getInputValueAsList(dateLableText));
        selectedInputs.put("startDate", ListenerUtil.getInputValueAsList(startDateVal));
        selectedInputs.put("endDate", ListenerUtil.getInputValueAsList(endDateVal));
        Hashtable reportResultFilters = new Hashtable();
        // The input keys are camel case, but they are stored under the lowercase IDs the filter
        // methods read. Only the first list element is used, and only the text true in any case
        // gives true.
        if(inputVals.containsKey("excludeNeverLogon")) {
            ArrayList resultFilterList = (ArrayList) inputVals.get("excludeNeverLogon");
            Boolean excludeNeverLogon = Boolean.valueOf((String) resultFilterList.get(0));
            reportResultFilters.put("excludeneverlogon",excludeNeverLogon);
        }
        if(inputVals.containsKey("excludeDisabled")) {
            ArrayList resultFilterList = (ArrayList) inputVals.get("excludeDisabled");
            Boolean excludeDisabled = Boolean.valueOf((String) resultFilterList.get(0));
            reportResultFilters.put("excludedisabled",excludeDisabled);
        }
        // dashBoardReportResultFilters is added only when at least one of the two flag keys was
        // present.
        if(!reportResultFilters.isEmpty()){
            selectedInputs.put("dashBoardReportResultFilters",reportResultFilters);
        }
    }

}
