/*
 * Runs an inactive-object report over one or more domains, trying each domain's controllers in
 * turn. The init methods copy report metadata from a Row, and executeTask turns the filter inputs
 * into a date range and filter string, records a generation entry, then starts an Action thread
 * and polls isCompleted every 200 ms. Action registers with the queue and result handlers, merges
 * delegated OUs, builds the exclude-container table and runs the multi-DC sync. For each container
 * it calls doAction on the first controller that works. The query hooks here (doAction,
 * getFilterString, getDescription) are no-ops that return empty values.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * The Action thread reads and writes many inherited fields (domainName, dcName, dcIndex,
 * errorMessage, errorList, queueRegID), so one instance serves one report run at a time.
 */
public class InActiveListener extends MultiDCListener{
    protected String lastLogonTableName = null;
    protected Hashtable dcVsGuidList = null;
    protected Hashtable notToBeUpdatedList = null;
    /**
     * GUID-to-last-logon table, filled by getGuidVsLLVals only when an Action runs with its own
     * multiDC flag false.
     */
    protected Hashtable dbLLVals = null;
    protected Hashtable O365DomainDetails = null;
    /**
     * Stays null when the request has no noOfDays parameter.
     */
    protected Integer noOfDays = null;

    public void setNoOfDays(Integer noOfDays) {
        this.noOfDays = noOfDays;
    }

    public InActiveListener() {
        // The multiDC field starts true, so getGuidVsLLVals skips its query unless the flag is
        // cleared later.
        super.multiDC = true;

    }

    /**
     * The stored REPORT_NAME is used as a bundle key and replaced by its localized text. The
     * default bundle is loaded only when none is set yet, so an earlier locale-specific bundle is
     * kept.
     */
    public void init(Row r){
        this.baseTableName = (String)r.get("BASE_TABLE_NAME");
        this.resultTableName = (String)r.get("RESULT_TABLE_NAME");
        this.reportId = (Integer)r.get("REPORT_ID");
        this.onClickText = (String)r.get("ONCLICK_TEXT");
        this.title = (String)r.get("REPORT_NAME");
        if(rb == null){
            rb = ResourceBundleMgr.getInstance().getBundle();
        }
        this.title  =  rb.getString(this.title);
    }
    /**
     * Unlike init(Row), this leaves title as the raw bundle key and always replaces rb with the
     * browser-locale bundle. A non-numeric noOfDays makes Integer.parseInt throw
     * NumberFormatException before any field is set.
     */
    public void init(HttpServletRequest request , Row r) {
        // Creates the session if the request has none, as the servlet API specifies.
        request.getSession();
        setNoOfDays(request.getParameter("noOfDays") != null ?  Integer.parseInt(request.getParameter("noOfDays")) : null);
        Locale locale = request.getLocale();//passed locale object will get the locale based on the user browser setting
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        this.baseTableName = (String)r.get("BASE_TABLE_NAME");
        this.resultTableName = (String)r.get("RESULT_TABLE_NAME");
        this.reportId = (Integer)r.get("REPORT_ID");
        this.onClickText = (String)r.get("ONCLICK_TEXT");
        this.title = (String)r.get("REPORT_NAME");
        super.setGenerationId(request);
    }

    public Hashtable getQueueProps(){
        // Hashtable rejects null values, so baseTableName, resultTableName and generationId must
        // all be set before this is called, or put throws NullPointerException.
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", this.baseTableName);
        tableProps.put("resultTableName", this.resultTableName);
        tableProps.put("generationId", this.generationId);
        // Marks the queue entry so results are not updated in place.
        tableProps.put("resultHandling","no-update");
        return tableProps;
    }

    protected void checkAttributeList(ArrayList attributeList){


    }

    public void doAction(String domainName, Long loginId,
                         String distinguishedName, ArrayList attributeList,
                         NativeListener listener) throws Exception
    {

    }

    public void doAction(Properties domainDetails, String distinguishedName,String dcName, ArrayList attributeList, NativeListener listener,String filterString)throws Exception{

    }

    public void doAction(String domainName, Long loginId,
                         String distinguishedName, ArrayList attributeList,
                         NativeListener listener,String filterString) throws Exception
    {

    }

    /**
     * An empty search and filter string means executeTask passes "" to Action unless these hooks
     * are overridden.
     */
    public String getSearchString(String filterString){
        return "";
    }
    public String getFilterString(String startDateVal, String endDateVal,String dataLableText){
        return "";
    }

    public String getFilterStringForPwdSet(String startDateVal, String endDateVal,String dataLableText){return "";}

    public void getDescription(Object []inputs,String dataLableText){
        // With an empty desc, executeTask records the generation entry with an empty description.
        this.desc = "" ;
    }


    /** gets the LastLogonTime values from DB
     */
    private Hashtable getGuidVsLLVals(String containerName) {
        // Maps each computer's OBJECT_GUID to a table of its last logon time and domain controller
        // name.
        Hashtable ret = new Hashtable();
        try {
            // Queries only when the outer multiDC flag is false; the constructor and executeTask
            // both set it true, and then an empty table is returned.
            if(!this.multiDC) {
                Criteria crit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DISTINGUISHED_NAME"),containerName,11);
                SelectQuery sq = new SelectQueryImpl(new Table("ADSMComputerGeneralDetails"));
                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","OBJECT_GUID"));
                sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","LAST_LOGON_TIME"));
                sq.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","DOMAIN_CONTROLLER_NAME"));
                DataObject dataObj = CommonUtil.getPersistence().get(sq);
                for(Iterator it = dataObj.getRows("ADSMComputerGeneralDetails"); it.hasNext(); ) {
                    Row r = (Row) it.next();
                    Hashtable h = new Hashtable();
                    String dc = (String)r.get("DOMAIN_CONTROLLER_NAME");
                    // Rows with a null or empty controller name are left out of the result.
                    if(dc != null && !dc.isEmpty()){
                        h.put("LAST_LOGON_TIME",r.get("LAST_LOGON_TIME"));
                        h.put("DOMAIN_CONTROLLER_NAME",dc);
                        ret.put(r.get("OBJECT_GUID"),h);
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public void stop(HttpServletRequest request){
        // continueAction makes stop idempotent, so a second call does nothing and super.stop runs
        // at most once per run.
        if (!continueAction){
            System.out.println("Already stop initialized. Second stop call");
            return ;
        }
        continueAction=false;

        // The multi-DC queue registration is stopped first, so no further DC updates arrive while
        // the base stop runs.
        if(this.multiDC)
            MultiDCHandler.getInstance().stop(this.queueRegID);

        super.stop(request);
    }

    /**
     * Worker thread for one report run. Its own multiDC field shadows the outer one, so the
     * !multiDC check in run reads the value passed to the constructor.
     */
    protected class Action extends Thread {
        private Hashtable reportDomains     = null;
        private ArrayList attributeList     = null;
        private String filterString         = "";
        private NativeListener listener     = null;
        private Hashtable dnDomainNameMap   = null;
        private Long loginId                = null;
        private boolean multiDC             = true;

        private Hashtable domainVsExcludeChildOU = null;

        private Hashtable excludedOUList    = null;
        private ArrayList O365Domains       = null;

        /**
         * Constructor for the Action member class
         */
        public Action(Long loginId,Hashtable hash,ArrayList attributeList,
                      String filterString,NativeListener li, Hashtable map, boolean multiDC, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU) {
            this.loginId        = loginId;
            this.reportDomains  = hash;
            this.attributeList  = attributeList;
            this.filterString   = filterString;
            this.listener       = li;
            this.dnDomainNameMap =  map;
            // O365Domains starts empty and is not filled anywhere in this class.
            this.O365Domains = new ArrayList();

            this.excludedOUList = excludedOUList;

            this.domainVsExcludeChildOU = domainVsExcludeChildOU;

            this.multiDC        = multiDC;
            this.setName("InActiveActionThread");
        }

        /**
         * run function of the Action member class
         */

        public void run() {
            // Resets the shared outer state left by any earlier run before new results are
            // gathered.
            errorMessage = null;
            updateResult = false;
            guidList = new ArrayList();
            getQueueProps();

            ArrayList multiDCAttributes         = null;
            ArrayList containerList             = null;

            multiDCAttributes = getMultiDCAttributes();

            ArrayList objectIds = getObjIdList();
            // queueRegID is what stop uses to halt the multi-DC queue. resultRegID later becomes
            // the "RDH_" reference saved by executeTask.
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,InActiveListener.this.getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);

            ArrayList list                     = new ArrayList();
            Hashtable dcList                   = new Hashtable();
            Hashtable domainprops              = new Hashtable();

            // With no domains, domainName is nulled. Otherwise the loop below leaves it holding
            // the last key enumerated.
            if(this.reportDomains.isEmpty()){
                domainName=null;
            }

            // Collects every domain's containers into one list for the exclude-container table and
            // the multi-DC sync.
            for(Enumeration e = this.reportDomains.keys();e.hasMoreElements();){
                domainName = (String) e.nextElement();
                ReportDomain reportDomain = (ReportDomain)this.reportDomains.get(domainName);
                containerList = reportDomain.getContainerList();
                list.addAll(containerList);
                ArrayList dclist = reportDomain.getDCList();
                domainprops.put(domainName,dclist);
            }

            // Flattens the per-domain delegated OU maps into one map. It stays null if the outer
            // map is null, domains with a null map are skipped, and an OU key seen twice keeps the
            // later domain's value.
            HashMap delegatedOUMap = null;
            if(InActiveListener.this.delegatedDomainOUMap != null){
                Set<String>  keySet = InActiveListener.this.delegatedDomainOUMap.keySet();
                for(String domain:keySet){
                    if(delegatedOUMap == null){
                        delegatedOUMap = new HashMap();
                    }
                    if(InActiveListener.this.delegatedDomainOUMap.get(domain) != null){
                        delegatedOUMap.putAll((HashMap) InActiveListener.this.delegatedDomainOUMap.get(domain));
                    }
                }
            }

            // Yields a container-DN-to-Boolean table that tells the listener whether child OUs are
            // excluded for that container.
            Hashtable excludeContainerHash = InActiveListener.this.constructExcludeContainerHash(list, this.domainVsExcludeChildOU, this.excludedOUList, delegatedOUMap);


            InActiveListener.this.useTempTable = ReportHandler.useTableName(resultTableName);

            // The multi-DC sync is started before the per-domain loop and awaited at the end by
            // waitForCompletionAndProcessMultiDCSync.
            runMultiDCSync(multiDCAttributes,list, this.dnDomainNameMap,objectIds,this.reportDomains);

            for(Enumeration e = this.reportDomains.keys();e.hasMoreElements();){

                // Failures are caught per domain, so one bad domain does not stop the rest.
                try{
                    domainName = (String) e.nextElement();
                    Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,this.loginId);

                    ReportDomain reportDomain = (ReportDomain)this.reportDomains.get(domainName);

                    containerList = reportDomain.getContainerList();
                    getDomainContainers(containerList, this.dnDomainNameMap);
                    for (int i = 0; i < containerList.size(); i++) {
                        String dn = (String)containerList.get(i);
                        ArrayList dcList1 = reportDomain.getDCList();
                        Hashtable domainProps = new Hashtable();
                        domainProps.put(domainName,dcList1);
                        // error stays true until some DC succeeds. errStr keeps the generic
                        // connectivity message if no DC has status 0.
                        boolean error = true;
                        String errStr   = MessageFormat.format(rb.getString("admp.reports.comp_reports.inactive_computers.errstr"), domainName);        //Unhandled error_Domain connectivity error message
                        boolean addAllViewAttributes = true;
                        if(!multiDC) {
                            dbLLVals = getGuidVsLLVals(dn);     //query to fetch last logon time of the computer object from DB
                            updateResult = true;
                        }

                        // Tries the domain's DCs in list order. dcName and dcIndex are outer
                        // fields that show which DC is being processed.
                        for(int j=0;j<dcList1.size();j++){
                            Hashtable hash=(Hashtable)dcList1.get(j);
                            Integer status=(Integer)hash.get("status");
                            dcName=(String)hash.get("dcName");
                            dcIndex = j;
                            // Status 0 marks a DC as usable; other statuses are logged and the
                            // loop moves on to the next DC.
                            if(status.intValue() == 0){
                                try{
                                    updateStatus(dcName);

                                    // Containers missing from the exclude table default to
                                    // including child OUs.
                                    Boolean isExcludeChildOU = Boolean.FALSE;
                                    if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)){
                                        isExcludeChildOU = (Boolean)excludeContainerHash.get(dn);
                                    }
                                    listener.setIsExcludeChildOU(isExcludeChildOU);
                                    listener.setDomainName(domainName);
                                    toBeExecutedAttributeList = attributeList;
                                    doAction(domainDetails,dn,dcName,toBeExecutedAttributeList,listener,filterString);
                                    updateCompletionStatus();
                                    error = false;
                                }catch(LocalizedException exc){
                                    exc.printStackTrace();
                                    errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + exc.getMessage(rb);
                                    Hashtable errors = new Hashtable();
                                    errors.put("INPUT_NAME",dcName);
                                    errors.put("ERROR_MESSAGE",errStr);
                                    errorList.put(dcName,errors);
                                    updateErrorStatus(errors);
                                    updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                    errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain") + " " + domainName + ". " + ex.getMessage();
                                    Hashtable errors = new Hashtable();
                                    errors.put("INPUT_NAME",dcName);
                                    errors.put("ERROR_MESSAGE",errStr);
                                    errorList.put(dcName,errors);
                                    updateErrorStatus(errors);
                                    updateMultiDCStatus(domainName,dcName,"icn-dc-error",null);
                                }
                                // Only the local status copy changes here; updatedCount is reset
                                // so the next DC starts counting from zero.
                                status=new Integer(1);
                                updatedCount = 0 ;
                            }
                            else{
                                //a status other than 0 indicates that the connection to the DC is down, so it is not reachable
                                reportLogger.log(Level.INFO,"DC  "+dcName+" is not reachable ");
                                continue;
                            }
                            // The first success ends the DC loop. After a failure, the next DC is
                            // tried only when the message contains the "8007203a" code; any other
                            // error stops the loop. For example, with DCs A and B both status 0,
                            // if A fails with that code then B runs and, if it succeeds, error
                            // becomes false.
                            if(!error){
                                break;
                            }
                            else{
                                if(!errStr.contains("8007203a")){     //if error contains 8007203a then try with another dc.otherwise break
                                    break ;
                                }
                            }
                        }
                        // When every DC failed or none was reachable, the error becomes the run's
                        // errorMessage and the domain's remaining containers are skipped.
                        if(error){
                            errorMessage = errStr ;
                            break;
                        }

                    }


                }
                catch(Exception exp){
                    exp.printStackTrace();

                }
            }// end of outer for loop
            // executeTask's polling loop ends only once isCompleted turns true, so every run path
            // must reach this point.
            waitForCompletionAndProcessMultiDCSync();
            completedAction();

        }

    }

    @Override
    public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig){
        // Delegates with no excluded OUs and no child-OU exclusion table.
        this.executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig){
        try{
            reportLogger.log(Level.INFO,"Execute Task Started ");
            loginId=reportFilterConfig.getLoginId();
            isCompleted = false;
            multiDC = true;
            String startDateVal =null,endDateVal = null,dateLableText = null,filterString = "";
            Integer nDaysVal = 0;
            Integer dateCriteriaId = 0;
            String ldapcriteria = "lastlogontime";

            // Default window of 30 days in milliseconds: 30 × 24 × 60 × 60000 = 2,592,000,000. The
            // long literals are needed because this exceeds Integer.MAX_VALUE (2,147,483,647) and
            // int arithmetic would overflow.
            long defaultValue = 30L * 24L * 60L * 60000L;

            // A multiple input carries its name under the INPUT_PROPERTIES option and its value
            // under INPUT_VALUE. If the name is missing, label stays null and equalsIgnoreCase
            // throws, which the outer catch turns into an aborted task.
            for(AdmpInput admpInput : reportFilterConfig.getInputList()){
                if(admpInput.getIsMultiple()){
                    String label = null,value = null;
                    for(FcOption fcOption : admpInput.getMultipleInput()){
                        if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")){
                            label = fcOption.getValue();
                        }
                        else if(fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")){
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
                    // An empty ndaysval leaves nDaysVal at 0, while a null dateCriteriaId value
                    // makes Integer.valueOf throw NumberFormatException.
                    if(label.equalsIgnoreCase("ndaysval") && value != null && !value.isEmpty()){
                        nDaysVal = Integer.valueOf(value);
                    }
                    if(label.equalsIgnoreCase("dateCriteriaId")){
                        dateCriteriaId  =  Integer.valueOf(value);
                    }
                }else{
                    if(admpInput.getName().equalsIgnoreCase("ldapcriteria")){
                        ldapcriteria = admpInput.getValue();
                    }
                }
            }
            // Inputs present: the date range comes from DateRangePickerHandler. No inputs: the
            // range defaults to the last 30 days, ending now, with the matching "last N days"
            // label key.
            if(!reportFilterConfig.getInputList().isEmpty()){
                String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                startDateVal = dates[0];
                endDateVal = dates[1];
            }
            else{
                HashMap dateValues = getScheduleDates(defaultValue);
                startDateVal = (String)dateValues.get("startDate");
                endDateVal = (String)dateValues.get("endDate");
                dateLableText = "admp.common.matching_criteria.last_N_days";
            }


            // An ldapcriteria other than these two values leaves filterString as "".
            if(ldapcriteria.equalsIgnoreCase("lastlogontime")){
                filterString = getFilterString(startDateVal, endDateVal, dateLableText);
            }
            else if(ldapcriteria.equalsIgnoreCase("pwdlastset")){
                filterString = getFilterStringForPwdSet(startDateVal, endDateVal, dateLableText);
            }

            String schedulerDomains = this.getSchedulerDomains(containerList, dnDomainNameMap);
            getDescription(new Object[]{startDateVal, endDateVal, rb.getString(dateLableText),schedulerDomains}, dateLableText);
            // The generation id must exist before Action starts, because run calls getQueueProps,
            // which reads it.
            generationId=ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
            Hashtable reportDomains=getReportDomains(loginId, containerList, dnDomainNameMap);
            ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);

            // This listener is passed as the NativeListener, and multiDC is fixed at true, so the
            // per-container database last-logon lookup is skipped.
            Action action=new Action(loginId,reportDomains,attrList,filterString,this,dnDomainNameMap,true, excludedOUList, domainVsExcludeChildOU);
            action.start();
            // Blocks the caller, checking every 200 ms. An interrupted sleep is printed and the
            // wait goes on.
            while(!isCompleted)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Status 1 and the "RDH_" plus resultRegID reference are saved only after the thread
            // has finished.
            ReportHandler.updateReportGenerationDetails(generationId,1,desc, loginId, "RDH_"+resultRegID);
            reportLogger.log(Level.INFO,"Execute Task Completed");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns startDate as now minus time and endDate as now, both formatted dd-MMM-yyyy with US
     * month abbreviations. They come from two separate currentTimeMillis calls.
     */
    public HashMap getScheduleDates(long time){

        HashMap datesMap = new HashMap();
        String startDateVal = null;
        String endDateVal = null;
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        Date days = new Date(System.currentTimeMillis()-time);
        startDateVal=formatter1.format(days);
        days=new Date(System.currentTimeMillis());
        endDateVal=formatter1.format(days);

        datesMap.put("startDate",startDateVal);
        datesMap.put("endDate", endDateVal);

        return datesMap;
    }

    /**
     * Result updates are a no-op for this report, matching the "no-update" result handling set in
     * getQueueProps.
     */
    protected void updateResult(){}
}
