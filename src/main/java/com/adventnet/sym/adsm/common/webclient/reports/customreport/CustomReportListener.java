/*
 * Runs a saved or search-bar directory report and, separately, applies a management action to the
 * rows of a generated report. Each start or executeTask entry point fills the listener's shared
 * fields (login, report details, domains, containers, attribute details, multi-DC flag) and then
 * launches an Action thread. That thread starts per-class syncs and searches every container with
 * this listener as callback, so each object arrives in addRow. completedAction flushes the
 * registrations, waits for the syncs, records the generation and sets isCompleted, which
 * stopReport and the synchronous entry points poll. mgmtAction hands management rows to a
 * NewModifyAction thread.
 */
package com.adventnet.sym.adsm.common.webclient.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DBQueue;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportListener;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReport;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInputUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportDomain;
import com.adventnet.sym.adsm.common.webclient.reports.ReportMgmtHandler;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one run. Its fields are read and written without
 * synchronisation, both by the thread that calls an entry point and by the Action or
 * NewModifyAction thread it starts, so they describe only the latest run started on the instance.
 */
public class CustomReportListener implements ReportListener
{
    /**
     * ReportLogger carries run progress and licence messages, ADSyncLogger the sync registrations
     * made in initiateSync, and SIMFLogger the orchestration check after a management action.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    private static Logger adSyncLogger = Logger.getLogger("ADSyncLogger");
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /**
     * Resource bundle for user-facing messages. Every entry point sets it, from the request, the
     * locale or the login, before any error text is built, and Action.run uses it for its error
     * strings.
     */
    public AdventNetResourceBundle rb = null;
    protected Long loginId = null;
    public Integer reportId = null;
    protected boolean updateResult = true;
    /**
     * Generation record the run writes to. setGenerationId takes it from the request or the latest
     * generation, and the executeTask overloads create a fresh one. completedAction updates
     * whichever record this holds when the run ends.
     */
    protected Long generationId = null;
    /**
     * True when no run is in progress. Entry points set it false, completedAction and the failure
     * path of Action.run set it true, and stopReport plus the synchronous entry points poll it.
     * The isCompleted() method does not read this field.
     */
    protected boolean isCompleted = true;
    /**
     * Cleared when addRow hits the licence limit and by stopReport. isCompleted() reports its
     * negation, and the row loops in NewModifyAction stop once it is false.
     */
    protected boolean continueAction = true;
    protected ArrayList<AdmpInput> admpInput = null;
    /**
     * Cleared only by stopReport; it lets waitForSyncCompletion give up on a sync that has not
     * finished.
     */
    protected boolean continueSyncAction = true;
    /**
     * Set by getTableColumns from the result table name. When true, column lists lead with
     * UNIQUE_ID, and completedAction records no base table for a bulk modification.
     */
    protected boolean useTempTable = Boolean.FALSE;
    protected PrintWriter out = null;
    /**
     * Key column placed first in each column list and used as the row key in mgmtAction.
     * initiateSync replaces OBJECT_GUID with UNIQUE_ID, so the value depends on whether a sync has
     * already run on this instance.
     */
    protected String tableKey = "OBJECT_GUID";
    public String onClickText = null;
    /**
     * Progress sink for the run. Most callbacks check it for null, but the start overloads that
     * take a StatusUpdater, searchADObjects, mgmtAction and NewModifyAction.updateMessage call it
     * directly.
     */
    protected StatusUpdater statusController = null;
    protected DBQueue queue = null;
    /**
     * Registration ids with QueueHandler and the ResultDataHandler processor. Action.run or
     * mgmtAction creates them, and waitForCompletion posts and then deregisters them; resultRegID
     * also names the result table that completedAction records as RDH_ plus the id.
     */
    protected Long queueRegID = null;
    protected Long resultRegID = null;
    /**
     * Object class ids of the report, copied from reportDetails when Action.run starts. mgmtAction
     * reads its first entry, so a generation run must have set it on this instance first.
     */
    protected ArrayList objectIds = null;
    private boolean isMultidc = false;
    private boolean isMultiDCAttribExists = false;
    /**
     * Licence value read once in the constructor: either the text unlimited or a decimal count. A
     * null value makes addRow stop the run at the first object.
     */
    protected String noOfObjects = null;
    /**
     * totalCount counts every object addRow lets past the licence check, including ones later
     * dropped for an unknown class or a missing GUID. updateCount counts only objects that reached
     * the unique id step, and updateCompletionStatus shows it as the DC count.
     */
    protected int totalCount = 0;
    protected int updateCount = 0;
    /**
     * Becomes true when loadAttributeDetails meets an attribute whose LDAP name is member, and
     * nothing here resets it. Once true, getTableColumns drops sync tables, and the flag is handed
     * to each Action.
     */
    protected boolean isSyncEnabled = false;
    /**
     * Report configuration, loaded from CustomReportUtil or built by updateADSearchInputs. Keys
     * read here include objectIds, objVsAttribIds, attributeIds, filterDetails,
     * reportFilterDetails, ldapQueries and adSearchString.
     */
    protected Hashtable reportDetails = null;
    protected Hashtable resultData = null;
    /**
     * Maps each object class id to the Properties of its selected attributes, sorted by attribute
     * id. loadAttributeDetails rebuilds it and getTotalAttrList reads it.
     */
    protected Hashtable attributeProps = null;
    /**
     * Maps each object class id to every attribute id used in its filters.
     * multiDCAttribExistsInFilters fills it and getMultiDCAttributeProps passes it on; entries are
     * overwritten per object id, never cleared between runs.
     */
    protected Hashtable multiDCAttribsInFilters = null;
    /**
     * Domain names chosen for the run. Every loadDomains variant starts it anew, and
     * NewModifyAction replaces it with the domains its rows belonged to.
     */
    protected ArrayList domains = null;
    protected Hashtable ouSelectedDomains = null;
    /**
     * Container DNs to search; Action.run issues one directory query per entry. ListenerUtil
     * builds it from the selected and delegated OUs, and an empty list produces the not-delegated
     * error message.
     */
    protected ArrayList containerList = null;
    /**
     * Maps a container DN to a Boolean telling whether child OUs are left out of that container's
     * search. A DN without an entry is searched with its child OUs.
     */
    protected Hashtable excludeContainerHash = null;
    /**
     * Maps a container DN to its domain name. Action.run skips a container missing here, logging
     * it as moved, while getReportDomains derives the missing name from the DN and stores it.
     */
    protected Hashtable dnDomainNameMap = null;
    protected boolean isExcludeChildOU = false;
    /**
     * Domain currently being processed. The container loop, runMultiDCSync and each
     * NewModifyAction row overwrite it. addRow uses it to resolve unique ids, and syncCompleted
     * flushes the cache for whichever domain it last held.
     */
    protected String domainName = null;
    protected String dcName = null;
    /**
     * Holds the maxPwdAge of the current domain; loadDomainProps rebuilds it for every container.
     */
    private Hashtable dbProps = null;
    private Hashtable addlResultIps = null;
    /**
     * Last error text set for the caller. Each setErrorMessage call replaces the previous text
     * rather than appending to it.
     */
    public  String errorMessage = "";
    public String errorMessageKeys = "";    
    /**
     * Unique ids already reported by addRow, so that each object reaches the status updater only
     * once. NewModifyAction appends the OBJECT_GUID of every row before looking up managers.
     */
    public ArrayList guidList = null;
    protected Hashtable errorList = null; // Holds the list of error messages for each domain while fetching the data from AD
    /**
     * Set through setAuthObject. loadDomains(request) reads this field, not the session copy that
     * searchADObjects and start hold in local variables, so with OU-based delegation it has to be
     * set before those calls.
     */
    protected ADMPAuthObject authObject;
    /**
     * One sync status per object class. initiateSync fills a slot when that class is in the
     * report, and syncCompleted awaits the slots in turn; a slot still null is not waited on.
     */
    protected ADSyncStatusObject userSyncStatusObject = null;
    protected ADSyncStatusObject computerSyncStatusObject = null;
    protected ADSyncStatusObject groupSyncStatusObject = null;
    protected ADSyncStatusObject contactSyncStatusObject = null;
    /**
     * Status of the last multi-DC sync started by runMultiDCSync, exposed through
     * getMultiSyncObject.
     */
    public  ADSyncStatusObject multiSyncObject = null;
    
    /**
     * Source of the random registration id given to each per-class sync in initiateSync.
     */
    SecureRandom rdmNumberGnr = null;
    ObjectClass object = null;
    /**
     * Whether the report shows multi-DC view or total columns for users and computers. Action.run
     * sets these flags to decide which multi-DC syncs run before completion and which run after
     * it.
     */
    Boolean hasUserMultiDCViewColumn = Boolean.FALSE;
    Boolean hasComputerMultiDCViewColumn = Boolean.FALSE;
    Boolean hasUserMultiDCTotalColumn = Boolean.FALSE;
    Boolean hasComputerMultiDCTotalColumn = Boolean.FALSE;
    /**
     * Domains whose containers Action.run actually searched, without duplicates; runMultiDCSync
     * syncs only these.
     */
    ArrayList selecteddomain = new ArrayList();

    /**
     * Property key under which directory results carry the GUID values; getGuid(Properties) reads
     * it.
     */
    protected String attrKey = "objectGUID";
    private boolean updateResultAtEnd = false;
    /**
     * Generation of the management report's result table. mgmtAction reads rows under it, and
     * updateMessage writes status messages under it.
     */
    protected Long mgmtGenerationId = null;
    public String mgmtResultTableName = null;
    /**
     * When useTempTable is also set, makes completedAction record no base table name.
     */
    protected Boolean isBulkModification = Boolean.FALSE;
    /**
     * Result and base table names of the report, which init(request, row) takes from the
     * ADSMReports row. getTableColumns moves baseTableName to the front of the table order, and
     * management actions use it for the SID column and queue registration.
     */
    protected String resultTableName = null;
    public String baseTableName = null;  
    /**
     * When true, getTableColumns keeps only the attributes that are not multi-DC for every table,
     * instead of applying the sync and scheduler filtering.
     */
    protected boolean multiDC = false;
    /**
     * Names of the tables that produced columns in the last getTableColumns call; mgmtAction uses
     * them to build database filter criteria.
     */
    protected ArrayList tableNames;
    /**
     * With a reportFilterConfig present, getTableColumns takes schedule attributes in multi-DC
     * mode and otherwise keeps only the ADSMGPODetails table.
     */
    protected Boolean isScheduler = false;
    /**
     * When true, initiateSync adds the caller's attribute list to the user and computer view
     * columns it syncs.
     */
    protected Boolean isCustomReportMgmtAction = false;
    protected ReportFilterConfig reportFilterConfig;
    
    /**
     * Attribute ids loaded by getMgmtAttributeList, and their positions matter. Index 0 keys a
     * row's DN value, index 1 becomes the ATTRIB_ID of the added SID column, and index 2 keys the
     * row's domain name.
     */
    protected int[] mgmtIds = {1004, 1144, 1143, 1023, 1006, 1145, 1149};
    
    /**
     * ReportMgmtHandler.mgmtAction fills this per GUID, and NewModifyAction appends its
     * auditMessage entry to that object's audit text.
     */
    protected HashMap<String, HashMap> guidVsPolicyStatusMap = new HashMap<String, HashMap>();
    /**
     * Random id drawn once per run and shared by every multi-DC sync started in that run.
     */
    protected Long multiSyncRegId = null;
    /**
     * Maps a domain to its delegated OUs. loadDomains(String, Boolean) rebuilds it. loadDomains
     * with explicit lists only reads it and copies it into a HashMap, so that path needs it set
     * through setDelegatedDomainOUMap first.
     */
    protected Hashtable delegatedDomainOUMap = null;
    /**
     * Per-domain native error data, collected only while a dashboard refresh is on.
     */
    protected boolean isDashboardRefresh = false;
    protected HashMap<String, HashMap<String, String>> domainVsErrorData = null;

    /**
     * Reads the licensed object count once, so a later licence change applies only to new
     * listeners. It also creates the collections the run appends to.
     */
    public CustomReportListener() 
    {
        noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");//No I18N
        resultData = new Hashtable();
        addlResultIps = new Hashtable();
        ouSelectedDomains = new Hashtable();
        containerList = new ArrayList();
        excludeContainerHash = new Hashtable();
        dnDomainNameMap = new Hashtable();
        multiDCAttribsInFilters = new Hashtable();
        guidList = new ArrayList();
        errorList = new Hashtable();
        rdmNumberGnr =  new SecureRandom(); 
        queue = DBQueue.getInstance();
    }

    /**
     * Returns multi sync status object
     */
    @Override
    public ADSyncStatusObject getMultiSyncObject(){
        return multiSyncObject;
    }

    /**
     * Returns the last value of the multivalued objectClass; for example, [top, person,
     * organizationalPerson, user] gives user. A missing or empty value list throws.
     */
    public String getObjClass(Properties prop) 
    {
        ArrayList values = (ArrayList) prop.get("objectClass");//No I18N
        return (String) values.get(values.size() - 1);
    }

    /**
     * Builds a map from table name to ordered column list for queue registration. The base table
     * is moved to the front of the table order, so [A, Base, C] becomes [Base, A, C]; index 0
     * needs no move and -1 means the base table is absent. Tables that end up with no columns are
     * left out of the result.
     */
    protected Hashtable getTableColumns() 
    {
        Hashtable hash = new Hashtable();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        useTempTable = ReportHandler.useTableName(resultTableName);
        int baseTableIndex = tableNames.indexOf(baseTableName);
        if(baseTableIndex > 0)
        {
            tableNames.remove(baseTableIndex);
            tableNames.add(0,baseTableName);
        }
        for (int i = 0; i < tableNames.size(); i++) 
        {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = new ArrayList();
            // Multi-DC mode keeps every table but drops its multi-DC attributes; scheduled runs
            // that have a filter config use the schedule attribute set.
            if(multiDC)
            {
                 if(isScheduler && reportFilterConfig!=null)
                 {
                     attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getScheduleAttributes(tableName,reportId,reportFilterConfig));
                 }
                 else
                 {
                     attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName,reportId));
                 }
            }
            else
            {
                 // Outside multi-DC mode, tables fed by the directory sync are skipped once the
                 // report includes member. Scheduled runs that have a filter config keep only the
                 // GPO details table.
                 if(isSyncEnabled && ADSyncUtil.isSyncTable(tableName))
                     continue;
                
                if(isScheduler && reportFilterConfig!=null && !tableName.equalsIgnoreCase("ADSMGPODetails"))
                {
                        continue;                   
                }
                attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName,reportId);
            }
            ArrayList columns = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) 
            {
                Properties p = (Properties) attributeList.get(j);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");//No i18N
                // The password column never goes into a column list.
                if(!columnName.equalsIgnoreCase("password")){
                columns.add(columnName);
            }
            }
           // The key column goes first. Removing it and then inserting it at 0 avoids listing it
           // twice, and it is added even when the table had no such attribute; for example, [NAME,
           // OBJECT_GUID, MAIL] becomes [OBJECT_GUID, NAME, MAIL].
           if (useTempTable && !columns.isEmpty()) 
           {
                columns.remove("UNIQUE_ID");//NO I18N
                columns.add(0, "UNIQUE_ID");    //No I18N
                hash.put(tableName, columns);    
           }
           else if(!columns.isEmpty())
           {
                columns.remove(tableKey);
                columns.add(0, tableKey);
                hash.put(tableName, columns);
           }
        }
        // Hashtable key order is not insertion order, so tableNames does not keep the
        // base-table-first order built by the loop.
        this.tableNames = new ArrayList(hash.keySet());
        return hash;
    }

    /**
     * Looks up GUID values under a numeric key, returning null when they are absent and the first
     * value otherwise. An empty list throws here, whereas getGuid(Properties) returns null for it.
     */
    public String getGuid(Properties prop, Integer nativeKey){
        ArrayList guids = (ArrayList)prop.get(nativeKey);
        if (guids == null){
            return null;
        }
        String guid = (String) guids.get(0);
        return guid;
    }
    
    /**
     * Callback for each directory object found by a container search. It enforces the licence
     * limit, maps the object's class and GUID to a unique id, sends that id to the result
     * processor and reports first sightings to the status updater. Every exception is printed and
     * swallowed, so one bad object does not end the search.
     */
    @Override
    public void addRow(Properties prop) 
    {
        reportLogger.log(Level.FINE,"RESULT FROM NATIVE : "+prop);//No I18N
        try 
        {
            String objectClass = getObjClass(prop);
            // inetOrgPerson objects are handled, and counted against the licence, as users.
            if(objectClass.equals("inetOrgPerson")) { //No I18N
              objectClass = "user"; //No i18N
            }
            // A null licence value, or a report id not yet set, stops the run at once; the value
            // unlimited skips the count.
            if (noOfObjects != null && reportId != null) 
            {
                if (!noOfObjects.equalsIgnoreCase("unlimited")) 
                {
                    try 
                    {
                        int licensedCount = Integer.parseInt(noOfObjects);
                        // Stops when the count reaches the licensed number in three cases: a
                        // report id below 100, a licence of exactly 100, or a user object. For
                        // example, with a licence of 50 and report id 150, the 51st object stops
                        // the run if it is a user, but a group passes.
                        if ((reportId.intValue() < 100 && totalCount >= licensedCount)|| (totalCount >= licensedCount && licensedCount == 100)|| (objectClass != null && objectClass.equals("user") && totalCount >= licensedCount)) //No I18N
                        {
                            continueAction = false;
                            reportLogger.log(Level.INFO,"Number Of Objects exceeded beyond the License Limit");
                            return;
                        }
                    }
                    catch (Exception e) 
                    {
                        // A licence value that is not a number is printed and ignored, and the
                        // object is then processed as if the licence were unlimited.
                        e.printStackTrace();
                    }
                }

            } 
            else 
            {
                continueAction = false;
                reportLogger.log(Level.INFO,"Number Of Objects exceeded beyond the License Limit");
                return;
            }
            // Counted before the class and GUID checks, so skipped objects still use up licence
            // quota.
            totalCount++;
            
            // Classes without a model are logged and dropped.
            object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
            if (object == null) {
                reportLogger.log(Level.SEVERE, "Unsupported Object details : " + prop); //No I18N
                return;
            }
            Integer objId = object.getId();
                       
            Properties dbProp = new Properties();
            
            String guid = getGuid(prop);
            if (guid == null){
                // Objects without a GUID are skipped
                return;
            }
           
            // The GUID becomes a per-class, per-domain unique id, which is why domainName must
            // hold the domain of the container being searched.
            String uniqueId = ObjectUVHCache.getUniqueIdForGuid(guid, objId, domainName);
            // Sent on every sighting; only the status update below is limited to the first
            // sighting.
            ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, uniqueId.toString());
            if(!guidList.contains(uniqueId)){
            guidList.add(uniqueId);
            if (statusController != null) 
            {
                // The status updater receives an empty Properties; only the class and the unique
                // id carry data.
                statusController.updateStatus(dbProp, objectClass, uniqueId);
            }
            }

            updateCount++;
           
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the multi-DC handler and both loops to stop, then blocks in 100 ms steps until
     * isCompleted turns true. With no run in progress the field is already true and the call
     * returns at once. Otherwise it returns only after the Action thread reaches completedAction
     * or its failure path.
     */
    public void stopReport() 
    {
        MultiDCHandler.getInstance().stop(queueRegID);
        continueAction = false;
        continueSyncAction = false;
        while(!isCompleted)
        {
            try
            {
                Thread.sleep(100);
            }
            catch(Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the negation of continueAction. That is true after a licence stop or stopReport even
     * while the Action thread is still finishing; the isCompleted field tracks the actual end of
     * the run.
     */
    @Override
    public boolean isCompleted() 
    {
        return !continueAction;
    }

    public boolean isExcludeChildOU() 
    {
        return isExcludeChildOU;
    }

    /**
     * Always false, as is isDuplicateResultRow; addRow does its own deduplication through
     * guidList.
     */
    public boolean isReturnData() 
    {
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) 
    {
        return false;
    }
    
    /**
     * Sets whether child OUs are excluded.
     */
    @Override
    public void  setIsExcludeChildOU(Boolean isExcludeChildOU)
    {
        // Action.run calls this before each container search, with the value from
        // excludeContainerHash.
        this.isExcludeChildOU = isExcludeChildOU;
    }
    
    /**
     * Turning refresh on creates a fresh error map, discarding the errors of an earlier refresh.
     * Turning it off keeps the old map but stops both setNativeError overloads from writing to it.
     */
    public void setIsDashboardRefresh(Boolean isDashboardRefresh){
        this.isDashboardRefresh = isDashboardRefresh;
        if(isDashboardRefresh){
            domainVsErrorData = new HashMap<String, HashMap<String, String>>();
        }
    }
    
    public HashMap<String, HashMap<String, String>> getDashboardErrors()
    {
        return domainVsErrorData;
    }
    
    /**
     * Stores one code and one message per domain, and a later error for the same domain replaces
     * the earlier one. Nothing is stored when no refresh is on or when the hash is null.
     */
    public void setNativeError(String domainName, Hashtable errorHash)
    {
        if(isDashboardRefresh && (errorHash != null)){
            HashMap<String, String> errorData = new HashMap();
            errorData.put("ERROR_CODE", (String)errorHash.get("ERROR_CODE"));
            errorData.put("ERROR_MESSAGE", (String)errorHash.get("ERROR_MESSAGE"));
            domainVsErrorData.put(domainName, errorData);
        }
    }
    
    /**
     * Appends this DC's error to a JSON array kept as text under MULTI_DC_ERROR_JSON_ARRAY: the
     * stored text is parsed, the new object added and the whole array written back, so two failing
     * DCs leave an array of two objects. The domain's entry is replaced by a map holding only that
     * key, which drops any code and message stored by the two-argument overload.
     */
    public void setNativeError(String domainName, String dCName, Hashtable errorHash)
    {
        try {
            if(isDashboardRefresh && (errorHash != null)) {
                JSONObject dCError = new JSONObject();
                dCError.put("DC_NAME", dCName);
                dCError.put("DOMAIN_NAME", domainName);

                dCError.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                dCError.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
                JSONArray dCErrorArray = null;
                if(domainVsErrorData.get(domainName) != null) {
                    HashMap<String, String> errorData = domainVsErrorData.get(domainName);
                    if(errorData.get("MULTI_DC_ERROR_JSON_ARRAY") != null) {
                        dCErrorArray = new JSONArray(errorData.get("MULTI_DC_ERROR_JSON_ARRAY"));
                    }
                }

                if(dCErrorArray == null) {
                    dCErrorArray = new JSONArray();
                }

                dCErrorArray.put(dCError);
                HashMap<String, String> multiDCError = new HashMap<String, String>();
                multiDCError.put("MULTI_DC_ERROR_JSON_ARRAY", dCErrorArray.toString());
                domainVsErrorData.put(domainName, multiDCError);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages through the stored results of this listener's generation, adding its login, report and
     * generation ids to the caller's arguments.
     */
    public ArrayList getRows(Integer objectId, ArrayList attributeList, Properties attributeProp, boolean ascending,int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
    {
        return CustomReportResultUtil.getRows(loginId, reportId, generationId, objectId, attributeList, attributeProp,ascending, startIndex, numOfObjects, multipleValuesSids,reportFilterCriteria,columnSearchCriteria,reportFilterTableNames, isMemberOfOrMembers, memberBasedCriteriaMap);
    }

    /**
     * Counts the rows of this generation keyed on OBJECT_GUID, whatever tableKey currently holds.
     */
    public SelectQuery getCountSQ(Criteria crit, String resultTableName, String baseTableName, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
    {
        return ReportResultUtil.getCountSQ(crit, generationId, resultTableName, baseTableName, reportFilterTableNames,"OBJECT_GUID",null,Boolean.FALSE, isMemberOfOrMembers, memberBasedCriteriaMap, "default");
    }

    public void getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb)
    {
        ListenerUtil.getCustomizedSingleValues(attributeList, resultList, loginId, rb);
    }
    
    /**
     * This data holds the delegated OUs for each domain
     */
    public void setDelegatedDomainOUMap(Hashtable delegatedDomainOUMap){
        this.delegatedDomainOUMap = delegatedDomainOUMap;
    }

    /**
     * Rebuilds dbProps with the maxPwdAge policy of the domain held in domainName. Failures are
     * printed and leave dbProps empty.
     */
    private void loadDomainProps()
    {
        try
        {
            dbProps = new Hashtable();
            Properties props = PolicyHandler.getPolicies(domainName, 1l);
            String maxPwdAge = props.getProperty("maxPwdAge");//No I18N
            dbProps.put("maxPwdAge",maxPwdAge);//No I18N
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds attributeProps with one database query per object class, selecting the attribute
     * rows that match the class's ids, sorted by ATTRIB_ID. An exception stops the loop and leaves
     * the remaining classes out of the map.
     */
    protected void loadAttributeDetails()
    {
        try
        {
            attributeProps = new Hashtable();
            Hashtable objVsAttribIds = (Hashtable)reportDetails.get("objVsAttribIds");
            Enumeration e = objVsAttribIds.keys();
            while(e.hasMoreElements())
            {
                Integer objectId = (Integer)e.nextElement();
                ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(reportDetails,objectId);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));//No I18N
                sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));//NO I18N
                sq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attributeIds.toArray(),8));//No I18N
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),true);//No I18N
                sq.addSortColumn(sortcolumn);
                DataObject attributeDO = CommonUtil.getPersistence().get(sq);
                Iterator it = attributeDO.getRows("ADSMAttributeDetails");//No I18N
                ArrayList list = new ArrayList();
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    String ldapName =(String) r.get("ATTRIB_LDAP_NAME");
                    // member is never listed as a column; its presence switches the run to sync
                    // mode through isSyncEnabled.
                    if(ldapName.equalsIgnoreCase("member")){
                    isSyncEnabled = true;
                    continue;
                    }
                    list.add(MultiDCUtil.getProps(r));                    
                }
                attributeProps.put(objectId,list);
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
    }
    
    /**
     * Reads the domain selection from the request's domains JSON. selectedDomains lists the names,
     * while domainVsExcludeChildOU, domainVsOUList and domainVsExcludeOUList are keyed by each
     * domain's default naming context DN, their arrays holding objects with an ouDN. A parse
     * failure is printed, leaves domains with the names read so far, and keeps containerList's
     * earlier value.
     */
    private void loadDomains(HttpServletRequest request)
    {
        domains = new ArrayList();
        try
        {
            Hashtable domainOUList = new Hashtable();
            Hashtable excludeChildOUHash = new Hashtable();
            Hashtable excludedOUHash = new Hashtable();

            JSONObject domainData = new JSONObject(request.getParameter("domains"));//No I18N
            JSONArray selectedDomains = domainData.getJSONArray("selectedDomains");//No I18N
            JSONObject domainVsExcludeChildOU = domainData.getJSONObject("domainVsExcludeChildOU");//No I18N
            JSONObject domainVsOUList = domainData.getJSONObject("domainVsOUList");//No I18N
            JSONObject domainVsExcludeOUList = domainData.getJSONObject("domainVsExcludeOUList");//No I18N
            HashMap domainVsOuAndExcludeMap = new HashMap();

            for(int i=0; (selectedDomains!=null && i<selectedDomains.length());i++)
            {
                String domainName = (String)selectedDomains.get(i);
                String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                domains.add(domainName);
                // Lookups go by naming context DN, not by domain name, and a domain missing from
                // any of the maps throws, which ends the loop.
                excludeChildOUHash.put(domainName, (Boolean)domainVsExcludeChildOU.get(domainDN));

                ArrayList ouList = new ArrayList();
                JSONArray ous = domainVsOUList.getJSONArray(domainDN);
                for(int j=0;j<ous.length();j++)
                {
                    JSONObject ouProp = (JSONObject)ous.get(j);
                    ouList.add((String) ouProp.get("ouDN")); //NO I18N
                }
                domainOUList.put(domainName, ouList);

                ArrayList excludeOuList = new ArrayList();
                ous = domainVsExcludeOUList.getJSONArray(domainDN);
                for(int j=0; j<ous.length(); j++)
                {
                    JSONObject ouProp = (JSONObject)ous.get(j);
                    excludeOuList.add((String) ouProp.get("ouDN")); //NO I18N
                }
                excludedOUHash.put(domainName, excludeOuList);

                HashMap ouAndExcludeMap = null;
                // With OU-based delegation, the delegated OUs are read for the custom report
                // management action when the user holds it, and for action id 1801 otherwise; they
                // later limit the exclude hash.
                if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){//NO I18N
                    Long actionId = authObject.getActionList().contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)?
                            DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID:1801L;

                    ouAndExcludeMap  = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
                    domainVsOuAndExcludeMap.put(domainName,ouAndExcludeMap);
                }
            }

            // Containers come from the request and the per-domain lists; fillDomainDetails stores
            // the selection under the current generationId.
            containerList = ListenerUtil.getContainerList(request, domains, domainOUList, excludeChildOUHash, excludedOUHash,ouSelectedDomains, true);
            excludeContainerHash = ListenerUtil.constructExcludeContainerHash(containerList, excludeChildOUHash, excludedOUHash,domainVsOuAndExcludeMap);
            ListenerUtil.fillDomainDetails(generationId, domains, domainOUList, excludeChildOUHash, excludedOUHash); 
            if (containerList.isEmpty())
            {
                setErrorMessage(rb.getString("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated"));
        }
       }
       catch(Exception e)
       {
            e.printStackTrace();
       }
    }

    private void loadDomains(String selDomain)
    {
        loadDomains(selDomain, Boolean.FALSE);
    }

    /**
     * Derives domains and OUs from the report's saved domain settings, limited to what the login
     * is delegated. A configured ALL DOMAINS entry expands to every delegated domain, or to every
     * configured domain when delegation itself is All Domains; any other configured domain is kept
     * only if delegated. A non-null selDomain keeps only the domain matching it
     * case-insensitively.
     */
    private void loadDomains(String selDomain, Boolean isRisk)
    {
        domains = new ArrayList();
        try
        {
            Hashtable domainOUList = new Hashtable();
            Hashtable excludeChildOUHash = new Hashtable();
            Hashtable excludedOUHash = new Hashtable();
            Hashtable domainVsOUList = new Hashtable();
            Hashtable configuredDomains = CustomReportUtil.getDomainDetails(reportId);
            boolean ouBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));//NO I18N
            delegatedDomainOUMap = new Hashtable();

            if(ouBasedDelegation)
            {
                if(isRisk)
                {
                    delegatedDomainOUMap  = HelpdeskUtil.getDelegatedOUMap(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
                }
                else
                {
                    delegatedDomainOUMap  = HelpdeskUtil.getDelegatedOUMap(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);
                }
            }
            // Risk reports check delegation against the risk assessment action, replacing the
            // custom report management lookup.
            ArrayList delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);
            if(isRisk)
            {
                delegatedDomainList  = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
            }
            Enumeration e =  configuredDomains.keys();
            while(e.hasMoreElements())
            {
                String configuredDomain = (String) e.nextElement();
                Hashtable domainHash = (Hashtable)configuredDomains.get(configuredDomain);
                // Saved settings match ALL DOMAINS in any case, whereas the delegated list must
                // hold exactly All Domains.
                if(configuredDomain.equalsIgnoreCase("ALL DOMAINS"))//No i18N
                {
                    if(delegatedDomainList.contains("All Domains"))//No i18N
                    {
                        delegatedDomainList = DomainUtil.getConfiguredDomainNamesList();
                    }
                    for(int i=0; i < delegatedDomainList.size(); i++)
                    {
                        String domain = (String)delegatedDomainList.get(i);
                        if((selDomain == null) || ((selDomain != null) && selDomain.equalsIgnoreCase(domain))){
                            domains.add(domain);
                            excludeChildOUHash.put(domain, (Boolean)domainHash.get("excludeChildOU"));//No i18N
                            domainOUList.put(domain, (ArrayList)domainHash.get("ouList"));//No i18N
                            excludedOUHash.put(domain, (ArrayList)domainHash.get("excludeOuList"));//No i18N

                            // With OU-based delegation, only delegated OUs are searchable, and a
                            // domain without an entry in the delegated map gets no OU list.
                            // Without it, the login's own OU list for the domain is used.
                            if(ouBasedDelegation){
                                HashMap domainOUMap = (HashMap)delegatedDomainOUMap.get(domain);
                                if(domainOUMap != null){
                                    domainVsOUList.put(domain, new ArrayList(domainOUMap.keySet()));//NO I18N
                                }
                            }else{
                                domainVsOUList.put(domain, HelpdeskUtil.getOUList(domain,loginId));//NO I18N
                            }
                        }
                    }
                }
                else if(((delegatedDomainList.contains(configuredDomain) || delegatedDomainList.contains("All Domains"))))//No i18N
                {
                    // Skips the domain only when a selection exists and names a different domain.
                    if((selDomain != null) && (selDomain == null || !selDomain.equalsIgnoreCase(configuredDomain))){
                        continue;
                    }
                    domains.add(configuredDomain);
                    excludeChildOUHash.put(configuredDomain, (Boolean)domainHash.get("excludeChildOU"));//No i18N
                    domainOUList.put(configuredDomain, (ArrayList)domainHash.get("ouList"));//No i18N
                    excludedOUHash.put(configuredDomain, (ArrayList)domainHash.get("excludeOuList"));//No i18N
                     if(ouBasedDelegation){
                        HashMap domainOUMap = (HashMap)delegatedDomainOUMap.get(configuredDomain);
                        if(domainOUMap != null){
                            domainVsOUList.put(configuredDomain, new ArrayList(domainOUMap.keySet()));//NO I18N
                        }
                    }else{
                        domainVsOUList.put(configuredDomain, HelpdeskUtil.getOUList(configuredDomain,loginId));//NO I18N
                    }
                }
            }
            containerList = ListenerUtil.getContainerList(domainVsOUList, domains, domainOUList, excludeChildOUHash, excludedOUHash, ouSelectedDomains);
            excludeContainerHash = ListenerUtil.constructExcludeContainerHash(containerList, excludeChildOUHash, excludedOUHash, new HashMap(delegatedDomainOUMap));
            ListenerUtil.fillDomainDetails(generationId, domains,domainOUList, excludeChildOUHash, excludedOUHash);
            // An empty container list always sets the not-delegated message. With a selected
            // domain, a domain that made it into domains keeps that message and also sets its key;
            // one that did not gets the not-configured message and key, for example when the
            // selected domain is absent from the saved settings.
            if(containerList.isEmpty())
            {
                setErrorMessage(rb.getString("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated"));
                if(selDomain != null){
                    if(domains.contains(selDomain)){
                        setErrorMessage(rb.getString("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated"));
                        setErrorMessageKeys("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated");
                    }
                    else{
                        setErrorMessage(rb.getString("admp.reports.custom_reports.custom_report.given_domain_not_configured"));
                        setErrorMessageKeys("admp.reports.custom_reports.custom_report.given_domain_not_configured");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Variant for scheduled runs in which the caller supplies the domain, OU, exclude-child and
     * excluded-OU choices. Saved settings and delegation decide which entries of domainList may
     * run, but the OU values come from the caller's tables. It reads delegatedDomainOUMap as
     * already set, and fillDomainDetails receives only the domain names.
     */
    private void loadDomains(ArrayList domainList, Hashtable selOUList,Hashtable selExcludeChildOUHash, Hashtable selExcludedOUHash, Hashtable dnDomainNameMap) 
    {
      domains = new ArrayList();
        try 
        { 
            Hashtable domainOUList = new Hashtable();
            Hashtable excludeChildOUHash = new Hashtable();
            Hashtable excludedOUHash = new Hashtable();
            Hashtable domainVsOUList = new Hashtable();
            ArrayList configuredDomains = CustomReportUtil.getDomainList(reportId);
            boolean ouBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));//NO I18N
            ArrayList delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);            
             for(int ind=0; ind < configuredDomains.size(); ind++)
             {
                 String configuredDomain = (String)configuredDomains.get(ind);
                 if(configuredDomain.equalsIgnoreCase("ALL DOMAINS"))//No i18N
                    {
                        if(delegatedDomainList.contains("All Domains"))//No i18N
                        {
                            delegatedDomainList = DomainUtil.getConfiguredDomainNamesList();
                        }
                        for(int i=0; i < delegatedDomainList.size(); i++)
                        {
                            String domain = (String)delegatedDomainList.get(i);
                            // ALL DOMAINS keeps each delegated domain that the caller also listed.
                            if(domainList.contains(domain))
                            {
                                domains.add(domain);
                                excludeChildOUHash.put(domain, (Boolean)selExcludeChildOUHash.get(domain));//No i18N
                                domainOUList.put(domain, (ArrayList)selOUList.get(domain));//No i18N
                                excludedOUHash.put(domain, (ArrayList)selExcludedOUHash.get(domain));//No i18N
                                if(ouBasedDelegation){
                                    HashMap domainOUMap = (HashMap)delegatedDomainOUMap.get(domain);
                                    if(domainOUMap != null){
                                        domainVsOUList.put(domain, new ArrayList(domainOUMap.keySet()));//NO I18N
                                    }
                                }else{
                                    domainVsOUList.put(domain, HelpdeskUtil.getOUList(domain,loginId));//NO I18N
                                }
                            }
                        }
                    }
                    else if(((delegatedDomainList.contains(configuredDomain) || delegatedDomainList.contains("All Domains")))) //No i18N
                    {
                        if(!domainList.contains(configuredDomain))
                        {
                            continue;
                        }
                        domains.add(configuredDomain);
                        excludeChildOUHash.put(configuredDomain, (Boolean)selExcludeChildOUHash.get(configuredDomain));//No i18N
                        domainOUList.put(configuredDomain, (ArrayList)selOUList.get(configuredDomain));//No i18N
                        excludedOUHash.put(configuredDomain, (ArrayList)selExcludedOUHash.get(configuredDomain));//No i18N
                         if(ouBasedDelegation){
                            HashMap domainOUMap = (HashMap)delegatedDomainOUMap.get(configuredDomain);
                            if(domainOUMap != null){
                                domainVsOUList.put(configuredDomain, new ArrayList(domainOUMap.keySet()));//NO I18N
                            }
                        }else{
                            domainVsOUList.put(configuredDomain, HelpdeskUtil.getOUList(configuredDomain,loginId));//NO I18N
                        }
                    }
             }
                    containerList = ListenerUtil.getContainerList(domainVsOUList, domains, domainOUList, excludeChildOUHash, excludedOUHash, ouSelectedDomains);
                    excludeContainerHash = ListenerUtil.constructExcludeContainerHash(containerList, excludeChildOUHash, excludedOUHash, new HashMap(delegatedDomainOUMap));
                    ListenerUtil.fillDomainDetails(generationId, domains);
                    if(containerList.isEmpty())
                    {
                      setErrorMessage(rb.getString("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated"));
                    }
        }
        catch (Exception e) 
        {
                e.printStackTrace();
        }

    }
    
/*
 * Get the domains which are selected in the Report Generation Process.
 */
    public Hashtable getReportDomains(Long loginId, ArrayList containerList, Hashtable dnDomainNameMap) 
    {
        // Groups the containers by domain into one ReportDomain per domain, each listing its
        // containers in order; for example, OU=A and OU=B in one domain yield a single entry with
        // two containers. A container missing from dnDomainNameMap is resolved from its DN, logged
        // as possibly moved, and written back into the caller's map.
        Hashtable reportDomain = new Hashtable();
        
                for(int i=0;i< containerList.size();i++){
                    String container=(String)containerList.get(i);
                    String domName= (String)dnDomainNameMap.get(container); 
                    
                    if(domName==null){
                        domName= DomainUtil.getDomainNamefromDN(container);
                        dnDomainNameMap.put(container, domName);
                        reportLogger.log(Level.INFO, " The - "+container+" - might have been deleted or moved manually");//No I18N
                    }
                    if(reportDomain.get(domName)== null){
                         ReportDomain domain= new ReportDomain();
                         domain.setDomainDetails(domName,loginId,1);
                         domain.addContainer(container);
                         reportDomain.put(domName,domain);
                    }
                    else{
                        ReportDomain domain = (ReportDomain)reportDomain.get(domName);
                        domain.addContainer(container);
                    }
                    
                 }      
       return reportDomain;
    }
    
    /**
     * Returns the multi-DC attributes of the report and records whether any exist.
     * @param reportDetails
     * @return 
     */
    private ArrayList getMultiDCAttributeProps(Hashtable reportDetails){
        
        // Reset first so the flag reflects only this report. The lookup relies on
        // multiDCAttribsInFilters, which multiDCAttribExistsInFilters fills during the start
        // paths.
        isMultidc = false;
        ArrayList multiDCAttributes = MultiDCUtil.getMultiDCAttributeProps(reportDetails,multiDCAttribsInFilters);
        if(multiDCAttributes.size() > 0){
            isMultidc = true;
        }
        return multiDCAttributes;
    }
    /**
     * returns boolean value to check whether multiDC attribute available in report filters.
     * @return
     */
    public boolean multiDCAttribExistsInFilters(Hashtable reportDetails){
       // Walks filterDetails, which maps an object id to a list of filter tables whose columnId
       // may be a number or text. It records every filter column of each object, multi-DC or not,
       // in multiDCAttribsInFilters, and returns true when any column id is in
       // CustomReportUtil.multiDCAttribIds. reportDetails must contain filterDetails.
       boolean isMultiDCAttribExists = false;
       Hashtable filterDetails = (Hashtable)reportDetails.get("filterDetails");
       Enumeration e = filterDetails.keys();
       while(e.hasMoreElements()){
           Integer objectId = (Integer) e.nextElement();
           ArrayList filters = (ArrayList) filterDetails.get(objectId);
           ArrayList multiDCAttribs = new ArrayList();
           for(int i=0;i<filters.size();i++){
               Hashtable filter = (Hashtable)filters.get(i);
               Integer columnId = Integer.valueOf(filter.get("columnId").toString());
               if(CustomReportUtil.multiDCAttribIds.contains(columnId)){
                  isMultiDCAttribExists = true;
               }
                multiDCAttribs.add(columnId);
           }
            multiDCAttribsInFilters.put(objectId,multiDCAttribs);
       }
       return isMultiDCAttribExists;
    }
    /**
     * returns boolean value to check whether multiDC attribute available in report filters.
     * @return
     */
    public boolean multiDCAttribExistsInFilters(JSONArray filterDetails){
       // Same check for the search-bar filter format: an array of objects, each with an Integer
       // objectId and a filters array whose entries give attribId. This local shadows the field of
       // the same name; the caller stores the result.
       boolean isMultiDCAttribExists = false;
       int size = filterDetails.length();
       for(int index = 0;index<size; index++)
       {
           JSONObject filterObj = filterDetails.getJSONObject(index);
            Integer objectId = (Integer) filterObj.get("objectId");//NO I18N
           JSONArray filters = (JSONArray)filterObj.get("filters");//NO I18N
           ArrayList multiDCAttribs = new ArrayList();
           for(int i=0;i<filters.length();i++){
               JSONObject filter = (JSONObject)filters.get(i);
               Integer columnId = Integer.valueOf(filter.get("attribId").toString());//No I18N
               if(CustomReportUtil.multiDCAttribIds.contains(columnId)){
                  isMultiDCAttribExists = true;
               }
                multiDCAttribs.add(columnId);
           }
            multiDCAttribsInFilters.put(objectId,multiDCAttribs);
       }
       return isMultiDCAttribExists;
    }

    private boolean isMultiDCAttribAvailable(){
        boolean MDCAttrAvailable =  false;
        // Filters are checked first, which also fills multiDCAttribsInFilters; only then are the
        // user class's multi-DC view and total columns checked. Computer columns are not
        // considered here.
        MDCAttrAvailable =  multiDCAttribExistsInFilters(reportDetails);
        if(!MDCAttrAvailable){
          MDCAttrAvailable =  CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.USER_CLASS_ID,loginId,reportId,(ArrayList)reportDetails.get("objectIds")) || containMultiDCTotalColumn(ADSyncConstants.USER_CLASS_ID);
        }
    return MDCAttrAvailable;
    }

    private boolean isMultiDCAttribAvailable(JSONArray filterDetails){
        boolean MDCAttrAvailable =  false;
        // Same order as above, but the filters come from the search bar's JSON.
        MDCAttrAvailable =  multiDCAttribExistsInFilters(filterDetails);
        if(!MDCAttrAvailable){
          MDCAttrAvailable =  CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.USER_CLASS_ID,loginId,reportId,(ArrayList)reportDetails.get("objectIds")) || containMultiDCTotalColumn(ADSyncConstants.USER_CLASS_ID);
        }
    return MDCAttrAvailable;
    }
    /**
     * Replaces the report's object and column selection with the search bar's: objects lists class
     * ids, and selectedCols maps each id, as text, to attribute ids. For example, objects [1] with
     * selectedCols {1: [101, 102]} gives objVsAttribIds {1: [101, 102]} and attributeIds [101,
     * 102]. The search string is built from the saved LDAP queries, the column filters and
     * domains, so loadDomains must run first.
     */
    private void updateADSearchInputs(JSONObject searchData) throws Exception
    {
        JSONArray objects = searchData.getJSONArray("objects");//No I18N
        JSONObject selectedCols = searchData.getJSONObject("selectedCols");//No I18N
        ArrayList objectList = new ArrayList();
        Hashtable objVsAttribIds = new Hashtable();
        ArrayList attributeIds= new ArrayList();
        for(int i=0;i<objects.length();i++)
        {
            Integer objectId = (Integer) objects.get(i);
            objectList.add(objectId);
            ArrayList attribIds = new ArrayList();
            JSONArray cols = selectedCols.getJSONArray(Integer.toString(objectId));
            for(int j=0;j<cols.length();j++)
            {
               attribIds.add((Integer)cols.get(j));
            }
            objVsAttribIds.put(objectId,attribIds);
            attributeIds.addAll(attribIds);
        }
        CustomReportResultUtil.updateADSerchColumns(reportId, loginId, objectList, objVsAttribIds, attributeIds);
        reportDetails.put("objectIds",objectList);
        reportDetails.put("objVsAttribIds",objVsAttribIds);
        reportDetails.put("attributeIds", attributeIds);
        
        JSONArray filterDetails = searchData.getJSONArray("selectedColFilters");//No I18N
        Hashtable ldapqueries = CustomReportUtil.getLdapQueries(reportId);
        reportDetails .put("ldapQueries", ldapqueries);
        String searchString = CustomReportUtil.getSearchString(FcJSONUtility.mapToJSONObject(ldapqueries), filterDetails, null, domains,loginId,rb);
        reportDetails.put("adSearchString", searchString);//No I18N
        isMultiDCAttribExists = isMultiDCAttribAvailable(filterDetails);
    }
    /**
     * To be used for searching query generation in searchBar 
     */
    public void searchADObjects(Integer reportId, StatusUpdater statusUpdater, HttpServletRequest request, JSONObject searchData)
    {
        try
        {
            // Order matters. Domains are loaded before reportDetails is replaced, because
            // updateADSearchInputs needs domains to build the search string, and
            // loadAttributeDetails needs the objVsAttribIds that it writes. The call returns as
            // soon as the Action thread starts.
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");//No I18N
            dnDomainNameMap = (Hashtable)authObject.getDomainAndOUs().get("dnDomainNameMap");
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//NO I18N
            this.reportId = reportId;
            statusController = statusUpdater;
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            continueAction = true;
            isCompleted = false;
            loadDomains(request);
            reportDetails = new Hashtable();
            updateADSearchInputs(searchData);
            // The chosen object classes are kept in the session under adSearchObjSel.
            session.setAttribute("adSearchObjSel", reportDetails.get("objectIds"));
            loadAttributeDetails();
            statusController.setIsCompleted(false);
            Hashtable reportDomains = new Hashtable();
            // Only multi-DC reports prime the status updater with per-domain details and the
            // fetching-from-DCs task.
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
                statusController.init(reportDomains);
                statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
        }
            Random random= new Random();
            // A new id per run ties together the multi-DC syncs of that run.
            multiSyncRegId = random.nextLong();
            Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.FALSE);
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Starts an interactive run from a web request: session login and DN map, saved report
     * details, the request's domain selection, attribute details and the multi-DC check, then the
     * Action thread. It returns at once. generationId is not assigned here, so completedAction
     * writes to whatever generation setGenerationId or init left.
     */
    public void start(Integer reportId, StatusUpdater statusUpdater, HttpServletRequest request) 
    {
         try
         {
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");//No I18N
            dnDomainNameMap = (Hashtable)authObject.getDomainAndOUs().get("dnDomainNameMap");
            loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//NO I18N
            this.reportId = reportId;
            statusController = statusUpdater;
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            continueAction = true;
            isCompleted = false;
            reportDetails = CustomReportUtil.getReportDetails(this.reportId);
            loadDomains(request); 
            loadAttributeDetails();
            statusController.setIsCompleted(false);
            isMultiDCAttribExists = isMultiDCAttribAvailable();
            Hashtable reportDomains = new Hashtable();
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
                statusController.init(reportDomains);
                statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            }
            Random random= new Random();
            multiSyncRegId = random.nextLong();
            Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.FALSE);
            action.start();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
    }
    
    /**
     * Starts a run for a login without a request. Domains come from the saved settings through
     * loadDomains(domainName); on a new listener domainName is null, which keeps every delegated
     * configured domain. Returns once the Action thread starts.
     */
    public void start(Integer reportId, StatusUpdater statusUpdater,Long loginId) 
    {
        try {
                Hashtable domainsAndOUs=HDTDomainHandler.getDomainsAndOUs(loginId);
                dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

                this.loginId = loginId;
                this.reportId = reportId;
                statusController = statusUpdater;
                rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                continueAction = true;
                isCompleted = false;
                reportDetails = CustomReportUtil.getReportDetails(this.reportId);
                loadDomains(domainName);                
                loadAttributeDetails();
                statusController.setIsCompleted(false);

                isMultiDCAttribExists = isMultiDCAttribAvailable();
                Hashtable reportDomains = new Hashtable();
                if(isMultiDCAttribExists){
                    reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
                    statusController.init(reportDomains);
                    statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
                }
                Random random= new Random();
                multiSyncRegId = random.nextLong();
                Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.FALSE);
                action.start();
        }
       catch(Exception e)
       {
            e.printStackTrace();
       }
    }
    
    /**
     * Sets identity, bundle and flags for a run without loading anything or starting a thread.
     */
    @Override
    public void init(Integer reportId, Long loginId)
    {
        this.loginId = loginId;
        this.reportId = reportId;
        rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        continueAction = true;
        isCompleted = false;
    }
    
    /**
     * Reads the report's table names and onclick text from its ADSMReports row, with messages in
     * the request's locale. reportId is assigned before setGenerationId runs, because that method
     * needs it when the request has no generationId.
     */
    public void init(HttpServletRequest request, Row r)
    {
        reportLogger.log(Level.INFO,"REPORT QUEUE INITIALIZATION... ");//No I18N
        
    // Called for its effect of creating the session when there is none; the returned session is
    // not used.
    request.getSession();
        Locale locale = request.getLocale();
    rb = ResourceBundleMgr.getInstance().getBundle(locale);
        baseTableName = (String)r.get("BASE_TABLE_NAME");//No I18N
        resultTableName = (String)r.get("RESULT_TABLE_NAME");//No I18N
    reportId = (Integer)r.get("REPORT_ID");//No I18N
    onClickText = (String)r.get("ONCLICK_TEXT");//No I18N
        setGenerationId(request);
    }
    
    /**
     * Parses the generationId parameter, treating the text null as absent. For example, 12345
     * gives 12345, abc gives null after a logged failure, and an absent value takes the login's
     * latest generation of reportId.
     */
    public void setGenerationId(HttpServletRequest request) 
    {
    HttpSession session = request.getSession();
    loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//NO I18N
        String generationIdStr = request.getParameter("generationId");//NO I18N
        reportLogger.log(Level.INFO,"Generation Id Str : "+generationIdStr);//NO I18N
        if(generationIdStr != null && !"null".equalsIgnoreCase(generationIdStr))
        {
            try 
            {
                generationId = Long.parseLong(generationIdStr);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                generationId = null;
                reportLogger.log(Level.INFO,"Generation Id set to null : "+generationIdStr);//NO I18N
            }
        }
        else 
        {
            generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
            reportLogger.log(Level.INFO,"Recently Generated Id : "+generationId);//NO I18N
        }
    }
    
    /**
     * Scheduled run for one domain, or for all domains when domain is null. It creates a new
     * automation generation record, loads the selection and runs the Action thread, then blocks in
     * 200 ms steps until isCompleted is true.
     */
    @Override
    public void executeTask( String domain, Hashtable dnDomainNameMap)
    {
        try 
        {
            reportDetails = CustomReportUtil.getReportDetails(reportId);
            this.dnDomainNameMap = dnDomainNameMap;
            generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId, ReportHandler.AUOMATION_REPORT_GENERATION);
            loadDomains(domain);
            loadAttributeDetails();
            isMultiDCAttribExists = isMultiDCAttribAvailable();
            Hashtable reportDomains = new Hashtable();
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
            }
            Random random= new Random();
            multiSyncRegId = random.nextLong();
            Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.TRUE);
            action.start();
            while(!isCompleted) 
            {
                try 
                {
                    Thread.sleep(200);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Scheduled run like the one above, except that the caller gives the domain list and the
     * per-domain OU, exclude-child and excluded-OU choices.
     */
    public void executeTask(ArrayList domainList, Hashtable domainOUList,Hashtable domainVsExcludeChildOU,Hashtable excludedOUList,Hashtable dnDomainNameMap) 
    {
         try 
         {
            reportDetails = CustomReportUtil.getReportDetails(reportId);
            this.dnDomainNameMap = dnDomainNameMap;
            generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId, ReportHandler.AUOMATION_REPORT_GENERATION);
            loadDomains(domainList, domainOUList, domainVsExcludeChildOU,excludedOUList, dnDomainNameMap);
            loadAttributeDetails();
            isMultiDCAttribExists = isMultiDCAttribAvailable();
            Hashtable reportDomains = new Hashtable();
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
            }
            Random random= new Random();
            multiSyncRegId = random.nextLong();
            Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.TRUE);
            action.start();
            while(!isCompleted) 
            {
                try 
                {
                    Thread.sleep(200);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
         } 
         catch (Exception e) 
         {
            e.printStackTrace();
         }
    }

    /**
     * Worker thread of a generation run. As an inner class it reads and writes the listener's
     * fields directly, such as objectIds, queueRegID, domainName and errorList. Its own fields
     * shadow the listener's fields of the same names, holding the values captured when it was
     * built.
     */
    public class Action extends Thread 
    {
        private Long loginId = null;
        private ArrayList domains = null;
        private Hashtable reportDetails = null;
        protected CustomReportListener listener = null;
        private boolean isSyncEnabled = false;
        private Boolean isScheduleReport = Boolean.FALSE;
        private Hashtable dnDomainNameMap = null;
        private Hashtable excludeContainerHash = null;
        private ArrayList containerList = null;
        private Hashtable reportDomains = null;
        private boolean isMultiDCAttribExists = false;
                
        /**
         * Keeps references to the caller's collections rather than copies, so later changes the
         * listener makes to them are visible to the thread.
         */
        public Action(Long loginId, ArrayList domains, Hashtable reportDomains, ArrayList containerList, Hashtable reportDetails, CustomReportListener listener, Hashtable dnDomainNameMap, Hashtable excludeContainerHash, boolean isSyncEnabled, boolean isMultiDCAttribExists, Boolean isScheduleReport) 
        {
            this.loginId = loginId;
            this.domains = domains;
            this.reportDetails = reportDetails;
            this.listener = listener;
            this.isSyncEnabled = isSyncEnabled;
            this.dnDomainNameMap =dnDomainNameMap;
            this.excludeContainerHash = excludeContainerHash;
            this.containerList = containerList;
            this.reportDomains = reportDomains;
            this.isMultiDCAttribExists = isMultiDCAttribExists;
            this.isScheduleReport = isScheduleReport;
            super.setName("CRGenerationThread");
        }
        /**
         * Registers the queue and the result processor, starts the per-class syncs, searches each
         * container with this listener as callback, runs the multi-DC syncs, and finishes through
         * completedAction.
         */
        @Override
        public void run() 
        {
            try 
            {
                objectIds = (ArrayList)reportDetails.get("objectIds");
                // Attributes that need no per-DC values; initiateSync later swaps them for the
                // GUID list.
                ArrayList attributeList = MultiDCUtil.getNonMultiDCAttributes(null, reportDetails);
                // Registering before the early exit means completedAction has ids to post and
                // deregister on every path.
                queueRegID =  QueueHandler.getInstance().registerForUpdate((ArrayList)reportDetails.get("objectIds"),MultiDCUtil.getNonMultiDCTableColumns(reportDetails));//No I18N
                resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("ADSMCustomReportResult");//NO I18N
                String errStr =null;

                // With no domains, or when a report that is neither a search nor a risk report
                // lacks read permission for the login, the run ends without searching. It still
                // ends through completedAction, which records the generation and releases waiting
                // callers.
                if(domains.size() == 0 || 
                    ((!CustomReportUtil.isADSearch(reportId))&&
                    ListenerUtil.isNotRiskReport(listener.reportId) && !CustomReportUtil.hasReadPermission(listener.reportId,loginId))){
                    completedAction();
                    return;
                }
                // Starts the directory syncs and gets back only objectGUID and objectClass, so
                // each container search fetches just identity; the other values come from the
                // syncs that syncCompleted waits for.
                attributeList = initiateSync(domains, attributeList, isScheduleReport);
                reportLogger.log(Level.INFO, "Report generation started for the report Id : "+listener.reportId);
                reportLogger.log(Level.INFO,"Generation Id : "+listener.generationId);

                // A search-bar run carries a prebuilt search string; a saved report builds one
                // from its details, domains and login.
                String searchString = "";//No I18N
                if(reportDetails.get("adSearchString") != null){//No I18N
                    searchString = (String)reportDetails.get("adSearchString");//No i18N
                }else{
                    searchString = CustomReportUtil.getSearchString(reportDetails, domains, loginId, rb);
                }
                reportLogger.log(Level.INFO, "Search string :: " + searchString);
                // Computed once for the run, but runMultiDCSync replaces it with a fixed attribute
                // set per class.
                ArrayList multiDCAttributes = getMultiDCAttributeProps(reportDetails);
              
                for(int i=0;i< containerList.size();i++)
                {   
                    String dn = null;
                    try
                    {
                        dn = (String)containerList.get(i);
                        // Sets the shared domainName that addRow uses to resolve unique ids.
                        domainName = (String)dnDomainNameMap.get(dn);
                        if(domainName != null)
                        {
                            if(!selecteddomain.contains(domainName)){
                            selecteddomain.add(domainName);                            
                          }
                        
                            // Policy values are reloaded for every container, even when the domain
                            // repeats.
                            loadDomainProps();
                            Boolean isExcludeChildOU = Boolean.FALSE;
                            // A DN without an entry is searched including its child OUs.
                            if(excludeContainerHash != null && excludeContainerHash.containsKey(dn)){
                                isExcludeChildOU = (Boolean)excludeContainerHash.get(dn);
                            }
                            listener.setIsExcludeChildOU(isExcludeChildOU);
                            Hashtable reportFilterDetails = (Hashtable)reportDetails.get("reportFilterDetails");
                                if(reportFilterDetails != null)
                            {
                                // Filter details under key 1 with reportId 5 trigger a rewrite of
                                // the search string from the domain's password policy. Without a
                                // policy, an error is recorded and the container skipped;
                                // otherwise the rewritten string replaces searchString for every
                                // later container as well.
                                Hashtable repDetails = (Hashtable) reportFilterDetails.get(1);
                                if(repDetails != null && !repDetails.isEmpty() && (((Integer) repDetails.get("reportId")).intValue() == 5)){
                                    HashMap updatedDetailsMap = CustomReportUtil.getUpdatedQueryBasedOnPasswordPolicy(searchString, domainName);
                                    if(!((Boolean)updatedDetailsMap.get("isPolicyAvailable"))){
                                        errStr=rb.getString("client.reports.PwdExpiredUsersListener.since_the_domain_password_age_is_not_defined_there_were_no_password_expired_users");//NO I18N
                                        Hashtable errors = new Hashtable();
                                        String tempdn= DomainUtil.getDefaultNamingContext(domainName);
                                        // The error names the domain when the container is the
                                        // domain root (its naming context) and names the container
                                        // DN otherwise.
                                        if(tempdn.equals(dn))
                                        {
                                            errors.put("INPUT_NAME", domainName);//No I18N
                                        }
                                        else{
                                            errors.put("INPUT_NAME", dn);//No I18N
                        }
                                        errors.put("ERROR_MESSAGE", errStr);//No I18N
                                        // errorList keeps one error per domain, so a later
                                        // container of the same domain overwrites it.
                                        errorList.put(domainName,errors);
                                        updateErrorStatus(errors);
                                        continue;
                                    }
                                searchString = (String)updatedDetailsMap.get("searchString");
                            }
                        }

                            // Searches the container; matches come back through addRow, with this
                            // listener as the callback.
                            ADHandler.getObjects(domainName, loginId, dn, attributeList, searchString, listener);//NO I18N
                        }
                        else{
                            reportLogger.log(Level.INFO, "Error - Selected OU has been moved in Ad : "+dn);//No I18N
                        }
                    }
                    catch(LocalizedException exc)
                    {
                            // A localized failure sets both the listener's message and its key to
                            // the localized text, and records a per-domain error as in the policy
                            // case. The loop then continues with the next container.
                            exc.printStackTrace();
                            listener.setErrorMessage(exc.getMessage(rb));
                            listener.setErrorMessageKeys(exc.getMessage(rb));
                            errStr=rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain")+" "+domainName+". "+exc.getMessage(rb);//NO I18N
                            Hashtable errors = new Hashtable();
                            String tempdn= DomainUtil.getDefaultNamingContext(domainName);
                            if(tempdn.equals(dn))
                        {
                                errors.put("INPUT_NAME", domainName);//No I18N
                        }
                        else
                        {
                                errors.put("INPUT_NAME", dn);//No I18N                            
                        }
                            errors.put("ERROR_MESSAGE", errStr);
                            errorList.put(domainName,errors);
                            updateErrorStatus(errors);

                    }
                    catch(Exception ex)
                    {
                        // Any other failure is recorded under the domain name rather than the DN,
                        // and the loop continues.
                        ex.printStackTrace();
                            errStr=rb.getString("client.reports.RealLastLogonListener.error_while_getting_the_reports_from_the_domain")+" "+domainName+". "+ex.getMessage();//No I18N
                            Hashtable errors = new Hashtable();
                            errors.put("INPUT_NAME", domainName);//No I18N
                            errors.put("ERROR_MESSAGE", errStr);//No I18N
                            errorList.put(domainName,errors);
                            updateErrorStatus(errors);
                    }
                }
                /* Running the multi-DC sync for the multi-DC view columns */
               hasUserMultiDCViewColumn =  CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.USER_CLASS_ID,loginId,reportId,objectIds);
               hasComputerMultiDCViewColumn = CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.COMPUTER_CLASS_ID,loginId,reportId,objectIds);
                // Classes with multi-DC view columns are synced before completedAction, so their
                // values are in place when the run is marked complete.
                if(hasUserMultiDCViewColumn){
                    runMultiDCSync(multiDCAttributes,containerList,dnDomainNameMap,ADSyncConstants.USER_CLASS_ID, reportDomains);
            }
                if(hasComputerMultiDCViewColumn){
                    runMultiDCSync(multiDCAttributes,containerList,dnDomainNameMap,ADSyncConstants.COMPUTER_CLASS_ID, reportDomains);
                }

                reportLogger.log(Level.INFO, "Completed the Reports Count without without applying filter criteria: " + listener.totalCount);
                completedAction();

               // Classes with only multi-DC total columns are synced after completedAction.
               // isCompleted is therefore already true, and waiting callers may resume while these
               // syncs run.
               hasUserMultiDCTotalColumn = containMultiDCTotalColumn(ADSyncConstants.USER_CLASS_ID);
               hasComputerMultiDCTotalColumn = containMultiDCTotalColumn(ADSyncConstants.COMPUTER_CLASS_ID);
                if(!hasUserMultiDCViewColumn && hasUserMultiDCTotalColumn){
                    runMultiDCSync(multiDCAttributes,containerList,dnDomainNameMap,ADSyncConstants.USER_CLASS_ID, reportDomains);
               }
                 if(!hasComputerMultiDCViewColumn && hasComputerMultiDCTotalColumn){
                    runMultiDCSync(multiDCAttributes,containerList,dnDomainNameMap,ADSyncConstants.COMPUTER_CLASS_ID, reportDomains);
                }
             }
            catch (Exception e) 
            {
                // Setting the flag here lets stopReport and the synchronous entry points stop
                // waiting even though completedAction was not reached.
                e.printStackTrace();
                isCompleted = true;
            }
         }
    }
    
    /**
     * Shows dcName as the current task object and marks that DC as loading under the current
     * domain.
     */
    public void updateStatus(String dcName) {
       if(statusController != null){
           statusController.setTaskObject(dcName);
        }
        updateMultiDCStatus(domainName,dcName,"dc-loading.gif",null);
        
    }
    
    /**
     * Marks the DC held in the dcName field as a success, with updateCount as its object count.
     */
    public void updateCompletionStatus(){ 
        updateMultiDCStatus(domainName,dcName,"icn-dc-success",updateCount);
    }
    
    public void updateErrorStatus(Hashtable errors){ 
        if(statusController != null){
            statusController.updateErrorStatus(errors);
        }
    }
    
    
    /**
     * Edits the status updater's multiDCDetails JSON in place, shaped domain to DC to properties;
     * a null image or count leaves that property unchanged. A domain or DC missing from the JSON
     * raises JSONException, which is printed to standard output and otherwise ignored.
     */
    public void updateMultiDCStatus(String domainName,String dcName,String imageName,Integer count){
        if(statusController != null){      
             JSONObject multiDCDetails = statusController.getMultiDCDetails();
             try
             {            
                JSONObject domainNameVsDCProps = multiDCDetails.getJSONObject(domainName);
                JSONObject dcProperies = domainNameVsDCProps.getJSONObject(dcName);
                if(imageName !=null){
                dcProperies.put("image",imageName);
                }
                if(count != null){
                dcProperies.put("count",count);
          }
             }
             catch(JSONException jsonEx)
             {
                 System.out.println("JSONException multiDCDetails "+multiDCDetails+ " dcName " + dcName + " domainName :: " +domainName);
                 jsonEx.printStackTrace();
            }
             catch(Exception ex)
             {
                 ex.printStackTrace();
            }
         }
    }
    
    
    /**
     * Flushes both registrations and then deregisters them. Posting comes first so that data still
     * buffered under the ids is handed on before the ids are dropped.
     */
    protected void waitForCompletion() 
    {

        QueueHandler.getInstance().postNativeData(queueRegID);
        ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,true);
        QueueHandler.getInstance().deRegister(queueRegID);
        ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
    }
    
    /**
     * Waits in 30 ms steps for the multi-DC handler to finish this queue registration. It then
     * posts a result row for the generation for every GUID whose DC count is 0; for example,
     * {x.local: {g1: 2, g2: 0}} posts only g2.
     */
    private void updateResult()
    {
        boolean result = MultiDCHandler.getInstance().isCompleted(queueRegID);
        try
        {
            while(!result)
            {
                Thread.sleep(30);
                result = MultiDCHandler.getInstance().isCompleted(queueRegID);
            }
            Hashtable mdcResultTable = MultiDCHandler.getInstance().getDCVsGuids(queueRegID);
            Enumeration e = mdcResultTable.keys();
            while(e.hasMoreElements())
            {
                String domain = (String)e.nextElement();
                Hashtable guidVsDCCount = (Hashtable)mdcResultTable.get(domain);
                Enumeration e1 = guidVsDCCount.keys();
                while(e1.hasMoreElements())
                {
                    String guid = (String)e1.nextElement();
                    Integer guidDCCount = (Integer)guidVsDCCount.get(guid);
                    if(guidDCCount.intValue() == 0)
                    {
                         ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString("ADSMCustomReportResult",generationId,guid,addlResultIps));//No I18N
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the description stored with the generation, joining the domains with commas, so
     * [a.local, b.local] gives a.local, b.local. Risk reports use their settings text when it is
     * not blank. Other reports use the localized DESCRIPTION of their ADSMReports row, falling
     * back to the report-generated-for-domains message with the joined names.
     */
    private String getDescription() 
    {
        String desc = "";
        String domainStr="";

        for (int i = 0; i < domains.size(); i++) 
        {
            if (i == 0) 
            {
                domainStr = (String) domains.get(i);
            } 
            else 
            {
                domainStr = domainStr + ", " + (String) domains.get(i);
            }
        }
        if (RiskReportUtil.isRiskReport(reportId)) 
        {
            Long riskId = RiskReportUtil.REPORT_ID_VS_RISK_ID.get(reportId);
            String settingsInputText = RiskReportUtil.getRiskReportSettingsInputTextForExport(riskId, loginId, domainStr, reportId, rb);
            if (!settingsInputText.isEmpty() && !settingsInputText.trim().equalsIgnoreCase("")) 
            {
                 desc = settingsInputText;
            }
        } 
        else 
        {
            try 
            {
                DataObject reportDO  = ReportHandler.getReportDetails(reportId);
                Row row = reportDO.getFirstRow("ADSMReports");    //NO I18N
                if(row.get("DESCRIPTION") != null)
                {
                    desc = rb.getString((String)row.get("DESCRIPTION"));
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            if(desc.equalsIgnoreCase("")){
              desc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"), domainStr);//No I18N
         }
        }
        return desc;
    }

    public void setErrorMessage(String error)
    {
       errorMessage = error;
        
    }
    /**
     * Empty hook in this listener.
     */
    protected void processMultiDCActions()
    {
        
    }
    
    /**
     * Ends a run in a fixed order. It flushes and deregisters the queue and result registrations,
     * waits for the per-class syncs, records status 1 with the description and result table, and
     * stores the domain names as a JSON array such as ["a.local","b.local"]. Only then does it set
     * isCompleted, so waiting callers see a finished record.
     */
    protected void completedAction() 
    {
        waitForCompletion();
        syncCompleted();
        reportLogger.log(Level.INFO, "Updating Completed Action " + reportId);
        if(useTempTable)
        {
            // Only a bulk modification on a temp-table report records no table. Every other case
            // records RDH_ plus resultRegID, for example RDH_42 for id 42.
            if(isBulkModification)
            {
                ReportHandler.updateReportGenerationDetails(generationId,1,getDescription(),loginId,null);
            }   
            else
            {
                String baseTableName = "RDH_"+resultRegID;
                ReportHandler.updateReportGenerationDetails(generationId,1,getDescription(),loginId,baseTableName);
            }
        }   
        else
        {
            ReportHandler.updateReportGenerationDetails(generationId,1,getDescription(),loginId,"RDH_"+resultRegID);
        }
        if(domains != null){
            JSONArray domainNamesArray = new JSONArray();
            for(int i=0; i<domains.size(); i++){
                domainNamesArray.put(domains.get(i));
            }
            ReportHandler.updateReportGenerationDetailsWithDomainNames(generationId, domainNamesArray.toString());
        }
        isCompleted = true;

                if(statusController != null)
                {
                statusController.setIsCompleted(isCompleted);    
                }        
	}
    /**
     * Waits for the user, computer, group and contact syncs in that order, then writes the unique
     * id cache for the domain last held in domainName.
     */
    public void syncCompleted()
    { 
        waitForSyncCompletion(userSyncStatusObject);
        waitForSyncCompletion(computerSyncStatusObject);
        waitForSyncCompletion(groupSyncStatusObject);
        waitForSyncCompletion(contactSyncStatusObject);
        ObjectUVHCache.getInstance().updateDB(domainName);
    }
    /**
     * The risk report start passes this input to the risk search query.
     */
    public void setAdmpInput(ArrayList<AdmpInput> admpInput) 
    {
        this.admpInput = admpInput;
    }
    public String getResultTableName()
    {
       return null;
    }
    /**
     * Polls in 100 ms steps while a sync's view part is unfinished, re-sending that sync as
     * waiting status each time. A null object returns at once, and stopReport ends the wait
     * through continueSyncAction.
     */
    public void waitForSyncCompletion(ADSyncStatusObject syncStatusObject)
    {
        while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted && continueSyncAction) 
        {
            if (statusController != null) 
            {
                statusController.setSyncStatusObject(syncStatusObject);
            }
            if (statusController != null) 
            {
                statusController.setWaitingForSync();
            }
            try 
            {
                Thread.sleep(100);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }
 
    public void setGenerationId(Long genId) 
    {
        this.generationId = genId;
    }
    
    public String getErrorMessage()
    {
       return errorMessage;
    }
    
    /**
     * Synchronous run of a risk report for one domain. The risk search query is applied to the
     * loaded details using admpInput, so setAdmpInput must come first, and delegation is checked
     * against the risk assessment action. It blocks until isCompleted is true and, unlike the
     * other entry points, rethrows failures after printing them.
     */
    public void start(Integer reportId, Long loginId, String selectedDomain, RiskReport riskReport) throws Exception
    {
        try
        {
            Hashtable domainsAndOUs=HDTDomainHandler.getDomainsAndOUs(loginId);
            dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

            this.loginId = loginId;
            rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            isCompleted = false;
            continueAction = true;
            this.reportId = reportId;
            reportDetails = CustomReportUtil.getReportDetails(this.reportId);
            RiskReportInputUtil.getSearchQuery(reportId, reportDetails, admpInput, selectedDomain, loginId);
            loadDomains(selectedDomain, Boolean.TRUE);
            loadAttributeDetails();
            isMultiDCAttribExists = isMultiDCAttribAvailable();
            Hashtable reportDomains = new Hashtable();
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
            }
            Random random= new Random();
            multiSyncRegId = random.nextLong();
            Action action = new Action(loginId, domains, reportDomains, containerList, reportDetails, this, dnDomainNameMap,excludeContainerHash, isSyncEnabled, isMultiDCAttribExists, Boolean.TRUE);
            action.start();
            while(!isCompleted) 
            {
                try 
                {
                   Thread.sleep(200);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Does nothing in this listener, like the other empty start, startNative, modifyAction and
     * executeTask overloads below.
     */
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig rfConfig) {
    }
    

    @Override
    public  Long getGenerationId()
    {
        return generationId;
    }
    public StatusUpdater getStatusController()
    {
        return statusController;
    }    
    public String getErrorMessageKeys()
    {
       return errorMessageKeys;
    }
    public void setAuthObject(ADMPAuthObject authObject)
    {
        this.authObject = authObject;
    }
    public void setErrorMessageKeys(String error)
    {
        errorMessageKeys = error;
    }
    public ArrayList getObjectIds()
    {
        return objectIds;
    }
    public void start(ReportFilterConfig reportFilterConfig, String domainName,String distinguishedName,StatusUpdater statusController) {
    }

    public void start(DataObject cvcDO,StatusUpdater status) {

    }
        
    public void startNative(String dcName, NativeListener listener,boolean isFirstDC)
    {
    }

    public void modifyAction(Long mgmtReportId, Long reportId, Long generationId, AdmpInput admpInput){

    }
      
    public void setStatusController(StatusUpdater statusController)
    {
        this.statusController=statusController;
    }

    public void modifyAction(Integer mgmtReportId, Integer reportId, Long generationId, AdmpInput admpInput, String domainName, Long loginID, String hostId, AdventNetResourceBundle rb)
    {
    }

    /**
     * Ignores the value, so domainName changes only inside the run threads.
     */
    @Override
    public void setDomainName(String domainName)
    {
        
    }
        
    /**
     * Starts one directory sync for each object class in the report, each with a fresh random
     * registration id, the class's view columns, its total attribute list and the domain details
     * of every given domain. It keeps each status for syncCompleted, switches tableKey to
     * UNIQUE_ID, and returns the GUID attribute list that replaces the caller's attributes.
     */
    private ArrayList initiateSync(ArrayList domains, ArrayList attributeList,Boolean isSchedulerSync) throws Exception{
        tableKey = "UNIQUE_ID";//NO I18N
        ArrayList domainListProp =  new ArrayList();
        for(int index=0;index<domains.size();index++){
           String domainName = (String)domains.get(index);
           Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
           domainListProp.add(domainProp);
        }
        ArrayList objectIds = (ArrayList) reportDetails.get("objectIds"); //No I18N
        Long regId = 0l;
        ArrayList viewColumnAttributeList = null ;
                if(objectIds.contains(ADSyncConstants.USER_CLASS_ID)){
                   regId = rdmNumberGnr.nextLong();
                   adSyncLogger.info("InitiateSync for objectType "+ADSyncConstants.USER_CLASS_ID +" reportId "+reportId+ " with regId ::: "+regId);
                   viewColumnAttributeList = getViewColumnAttributeList(ADSyncConstants.USER_CLASS_ID);//NO I18N
                   // For a management action, the action's attributes are added to the user view
                   // columns so that they are synced too.
                   if(isCustomReportMgmtAction) {
                       for(Object attriButeName:attributeList) {
                           if(!viewColumnAttributeList.contains(attriButeName.toString())) {
                             viewColumnAttributeList.add(attriButeName.toString());   
                           }
                       }
                   }
                   // lockoutStatus needs lockoutTime and msDS-ResultantPSO synced as well, so
                   // [displayName, lockoutStatus] becomes [displayName, lockoutStatus,
                   // lockoutTime, msDS-ResultantPSO].
                   if(viewColumnAttributeList.contains("lockoutStatus") && !viewColumnAttributeList.contains("lockoutTime")){//NO I18N
                    viewColumnAttributeList.add("lockoutTime");//NO I18N
                   }
                   if(viewColumnAttributeList.contains("lockoutStatus") && !viewColumnAttributeList.contains("msDS-ResultantPSO")){//NO I18N
                    viewColumnAttributeList.add("msDS-ResultantPSO");//NO I18N
                   }
                   userSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewColumnAttributeList,getTotalAttrList(ADSyncConstants.USER_CLASS_ID,isSchedulerSync),domainListProp,ReportsUtil.getReportTypes("ADSMUserGeneralDetails"),loginId,Boolean.FALSE,new Hashtable(),2,regId);//NO I18N
                  
                }
                if(objectIds.contains(ADSyncConstants.GROUP_CLASS_ID)){
                   regId = rdmNumberGnr.nextLong();
                   adSyncLogger.info("InitiateSync for objectType "+ADSyncConstants.GROUP_CLASS_ID +" reportId "+reportId+ " with regId ::: "+regId);
                   viewColumnAttributeList =  getViewColumnAttributeList(ADSyncConstants.GROUP_CLASS_ID);//NO I18N
                   groupSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewColumnAttributeList,getTotalAttrList(ADSyncConstants.GROUP_CLASS_ID,isSchedulerSync),domainListProp,ReportsUtil.getReportTypes("ADSMGroupGeneralDetails"),loginId,Boolean.FALSE,new Hashtable(),2, regId);//NO I18N
                   
                }
                if(objectIds.contains(ADSyncConstants.COMPUTER_CLASS_ID)){
                   regId = rdmNumberGnr.nextLong();
                   adSyncLogger.info("InitiateSync for objectType "+ADSyncConstants.COMPUTER_CLASS_ID +" reportId "+reportId+ " with regId ::: "+regId);
                   viewColumnAttributeList = getViewColumnAttributeList(ADSyncConstants.COMPUTER_CLASS_ID);//NO I18N
                   if(isCustomReportMgmtAction) {
                       for(Object attriButeName:attributeList) {
                           if(!viewColumnAttributeList.contains(attriButeName.toString())) {
                             viewColumnAttributeList.add(attriButeName.toString());   
                           }
                       }
                   }
                   computerSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewColumnAttributeList,getTotalAttrList(ADSyncConstants.COMPUTER_CLASS_ID,isSchedulerSync),domainListProp,ReportsUtil.getReportTypes("ADSMComputerGeneralDetails"),loginId,Boolean.FALSE,new Hashtable(),2,regId);//NO I18N
                   
                }
                if(objectIds.contains(ADSyncConstants.CONTACT_CLASS_ID)){
                   regId = rdmNumberGnr.nextLong();
                   adSyncLogger.info("InitiateSync for objectType "+ADSyncConstants.CONTACT_CLASS_ID +" reportId "+reportId+ " with regId ::: "+regId);
                   viewColumnAttributeList =  getViewColumnAttributeList(ADSyncConstants.CONTACT_CLASS_ID);//NO I18N
                   contactSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(viewColumnAttributeList,getTotalAttrList(ADSyncConstants.CONTACT_CLASS_ID,isSchedulerSync),domainListProp,ReportsUtil.getReportTypes("ADSMContactGeneralDetails"),loginId,Boolean.FALSE,new Hashtable(),2,regId);//NO I18N
                  
                }
         attributeList = getGuidAttributeList();
        return attributeList;
    }
    
    /**
     * Attribute names the sync should fetch for the class. A scheduler sync starts from an empty
     * list, which stays empty after the ranged additions. Otherwise the list holds the LDAP names
     * in attributeProps, which must contain the class.
     */
    private ArrayList getTotalAttrList(Integer classId,Boolean isSchedulerSync){
        ArrayList<String> totalList = new ArrayList<String>();
        if(!isSchedulerSync) {
          ArrayList<Properties> list = (ArrayList)attributeProps.get(classId);
          for(int i=0;i<list.size();i++){
              Properties prop=list.get(i);
              totalList.add(prop.getProperty("ATTRIB_LDAP_NAME"));//No I18N
          }
        }   
       addRangedAttributes(totalList);
       return totalList; 
    }
    
    /**
     * LDAP names of the columns the login shows for this report and class, with the ranged
     * additions applied.
     */
    private ArrayList<String> getViewColumnAttributeList(Integer classId){
        JSONArray columns = CustomReportResultUtil.getViewColumns(CustomReportUtil.getViewColumnIds(loginId,reportId,classId),rb);
        ArrayList<String> list = new ArrayList<String>();
        for(int i=0; i<columns.length(); i++){
            JSONObject jsonObject = (JSONObject)columns.get(i);
            String ldapName = (String)jsonObject.get("ATTRIB_LDAP_NAME");//No I18N
            list.add(ldapName);
        }
        addRangedAttributes(list);
        return list;
    }
    
    /**
     * Adds the attributes that membership and manager values depend on. member and primaryGroupID
     * always travel together, memberOf is replaced by both, and directReports, manager_dn or
     * manager_email bring in manager. For example, [cn, memberOf] becomes [cn, primaryGroupID,
     * member].
     */
    private void addRangedAttributes(ArrayList<String> attributesList) {
        if(attributesList != null){
          if(attributesList.contains("member") && !attributesList.contains("primaryGroupID")){//NO I18N
                        attributesList.add("primaryGroupID");//NO I18N
            }
          if(attributesList.contains("primaryGroupID") && !attributesList.contains("member")){//NO I18N
            attributesList.add("member");//NO I18N
        }
          if(attributesList.contains("memberOf")){//NO I18N
            if(!attributesList.contains("primaryGroupID")){//NO I18N
                        attributesList.add("primaryGroupID");                   //NO I18N
            }
            if(!attributesList.contains("member")){//No I18N
                 attributesList.add("member");                    //NO I18N
            }
            attributesList.remove("memberOf");//NO I18N
        }
          if((attributesList.contains("directReports") || attributesList.contains("manager_dn") || attributesList.contains("manager_email") ) && !attributesList.contains("manager")){//NO I18N
            attributesList.add("manager");//NO I18N
        }
        }
    }
    
    /**
     * Minimal attribute set for container searches when the syncs supply the rest: the GUID, used
     * for unique ids, and objectClass, used by getObjClass.
     */
    public ArrayList getGuidAttributeList() {
        ArrayList attributeList = new ArrayList();
                attributeList.add("objectGUID");//NO I18N
                attributeList.add("objectClass");//NO I18N
        return attributeList;
     }
    
    /**
     * Reads the GUID values under attrKey. It returns null when there are none or the list is
     * empty, and addRow skips such an object.
     */
    protected String getGuid(Properties prop){
        ArrayList guids = (ArrayList)prop.get(attrKey);
        if (guids == null || guids.isEmpty()){
            return null;
        }
        String guid = (String)guids.get(0);
        return guid;
    }
    
    /**
     * Collects per-DC values for one class. The attributes passed in are replaced by a fixed set;
     * computers take pwdLastSet instead of the bad-password and logon-count values, and any other
     * class id is treated as users. A result processor is built for the domains of reportDomains,
     * and the sync runs on the domains actually searched. When the sync finishes, the processor is
     * flushed, deregistered and handed the DC data.
     */
    protected void runMultiDCSync(ArrayList multiDCAttributes,ArrayList containerList,Hashtable dnDomainNameMap,Integer objId, Hashtable reportDomains){
        
        String baseTableName = "ADSMUserGeneralDetails";//No I18N
        if(objId.equals(ADSyncConstants.COMPUTER_CLASS_ID))
        {
            baseTableName = "ADSMComputerGeneralDetails";//No I18N
        }
        // The multi-DC attributes fetched depend on the object type
        if(baseTableName.equals("ADSMUserGeneralDetails")) {
            multiDCAttributes = new ArrayList();
            multiDCAttributes.add("unique_id");//NO I18N
            multiDCAttributes.add("lastLogon");//NO I18N
            multiDCAttributes.add("lastLogonTimestamp");//NO I18N
            multiDCAttributes.add("badPasswordTime");//NO I18N
            multiDCAttributes.add("logonCount");//NO I18N
            multiDCAttributes.add("badPwdCount");//NO I18N
          }else{
            multiDCAttributes = new ArrayList();
            multiDCAttributes.add("unique_id");//NO I18N
            multiDCAttributes.add("lastLogon");//NO I18N
            multiDCAttributes.add("lastLogonTimestamp");//NO I18N
            multiDCAttributes.add("pwdLastSet");//NO I18N
        }

        ADSyncMultiDCResultProcessor resultObject = null;
        ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);//NO I18N
        // Registered before the sync starts, so that the sync can post to it under
        // RESULT_REGISTER_ID.
        Long multiDCResultId =   ResultDataHandler.getInstance().getMultiDCSyncProcessor().registerForUpdate("");
        ArrayList domainListProp1 = new ArrayList();
        try{
           Enumeration e = reportDomains.keys();
           while(e.hasMoreElements()){
                // Both loops here overwrite the shared domainName, leaving the last domain in it
                // for later readers such as syncCompleted.
                domainName =  (String) e.nextElement();
                Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
                domainListProp1.add(domainProp);
                }
           ArrayList objIds = new ArrayList();
           objIds.add(objId);
           resultObject = new ADSyncMultiDCResultProcessor(domainListProp1, multiDCAttributes, objIds, multiDCResultId, reportTypes, baseTableName);
           ResultDataHandler.getInstance().getMultiDCSyncProcessor().addResultProcessor(multiDCResultId, resultObject);
        }catch(Exception e){
            e.printStackTrace();
        }
        Hashtable otherPropertiesHash = new Hashtable();
        otherPropertiesHash.put("RESULT_REGISTER_ID",multiDCResultId);
        ArrayList domainListProp = new ArrayList();
        try{
            for(int i=0;i<selecteddomain.size();i++){
            domainName =(String) selecteddomain.get(i);
            Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
            domainListProp.add(domainProp);
        }
         // No sync starts when no domain was searched; multiSyncObject then keeps its previous
         // value, which the steps below use.
         if(domainListProp != null && !domainListProp.isEmpty()){
            multiSyncObject = ADSyncLoadBalancer.getInstance().synchronizeData(multiDCAttributes,null,domainListProp,reportTypes,loginId,Boolean.TRUE,otherPropertiesHash,3,multiSyncRegId);//NO I18N
         }
        }catch(Exception e){
            e.printStackTrace();
        }
          // Blocks until the view part finishes; stopReport does not end this wait.
          isMultiDCSyncCompleted(multiSyncObject);
          ResultDataHandler.getInstance().getMultiDCSyncProcessor().postNativeData(multiDCResultId);
          ResultDataHandler.getInstance().getMultiDCSyncProcessor().deRegister(multiDCResultId);
          try{
              if(multiSyncObject != null){
            resultObject.processDCData(multiSyncObject,multiSyncRegId);
            ADSyncLoadBalancer.getInstance().updateMultiDCStatus(multiSyncObject);
        }
          }catch(Exception e){
              e.printStackTrace();
          }
    }
    
    /**
     * Polls every 100 ms until the sync's view part is done; a null object returns at once.
     */
    public  void isMultiDCSyncCompleted(ADSyncStatusObject multiSyncObject){
        while(multiSyncObject !=null && !multiSyncObject.isViewSyncCompleted) {
            try
            {
                Thread.sleep(100);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the class is in the report and any of its selected attribute ids is a multi-DC
     * attribute. When the class is present, it must have an objVsAttribIds entry.
     */
    private Boolean containMultiDCTotalColumn(Integer classId) {
        Boolean containsDCColumn  = Boolean.FALSE;
        if(((ArrayList)reportDetails.get("objectIds")).contains(classId)){
            Hashtable objVsAttribIds = (Hashtable)reportDetails.get("objVsAttribIds");//No I18N
            ArrayList columnIds = (ArrayList)objVsAttribIds.get(classId);//No I18N
            for(int i=0; i<columnIds.size();i++){
                if(CustomReportUtil.multiDCAttribIds.contains(columnIds.get(i))){//NO I18N
                     containsDCColumn = Boolean.TRUE;
                }
            }
        }
        return containsDCColumn;
    }

    @Override
    public Long getMultiSyncRegID()
    {
        return multiSyncRegId;
    }
    
    /**
     * Applies a management report's action to the rows of a generated result. It reloads the
     * report details of reportId, which must already be set, reads the management report's result
     * table, and gathers rows with its modified columns plus the mgmtIds attributes. After
     * registering queue and result ids, it hands the rows to a NewModifyAction thread. objectIds
     * must be set by an earlier generation run, and params must carry menuId as a Long.
     */
    public void mgmtAction (HttpServletRequest request,Hashtable params)
    {
        HttpSession session = request.getSession();
        loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//NO I18N
        String hostId = request.getRemoteHost();
        try
        {
            Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
            dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
            rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            continueAction = true;
            isCompleted = false;
            reportDetails = CustomReportUtil.getReportDetails(reportId);
            loadAttributeDetails();
            statusController.setIsCompleted(false);
            
            // Same filter-then-user-column check as isMultiDCAttribAvailable. containerList is
            // whatever the last loadDomains left, since domains are not reloaded here.
            isMultiDCAttribExists = multiDCAttribExistsInFilters(reportDetails);
            if(!isMultiDCAttribExists){
                isMultiDCAttribExists = CustomReportUtil.containMultiDCViewColumn(ADSyncConstants.USER_CLASS_ID,loginId,reportId,(ArrayList)reportDetails.get("objectIds")) || containMultiDCTotalColumn(ADSyncConstants.USER_CLASS_ID);
            }
            Hashtable reportDomains = new Hashtable();
            if(isMultiDCAttribExists){
                reportDomains = getReportDomains(loginId, containerList, this.dnDomainNameMap);
                statusController.init(reportDomains);
                statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue());
            }
            
            // The thread reads the DN map from params, not from the field.
            Hashtable dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
            params.put("dnDomainNameMap", dnDomainNameMap);
            Integer mgmtReportId = (Integer)(Integer)params.get("mgmtReportId");
            DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
            Row r = obj.getFirstRow("ADSMReports");
            mgmtResultTableName = (String)r.get("RESULT_TABLE_NAME");//No I18N

            ArrayList list = null;

            Properties p = new Properties();
            p.put("TABLE_NAME", mgmtResultTableName);
            p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");

            ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId);
            getMgmtAttributeList(attributeList);                      

            // menuId comes from the request here, while NewModifyAction reads its own copy from
            // params.
            Long menuId = Long.parseLong(request.getParameter("menuId"));//NO I18N
            Integer objectId = Integer.parseInt(objectIds.get(0).toString());

            // getTableColumns also refreshes tableNames and useTempTable, which the filter and
            // completion steps rely on.
            queueRegID =  QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(mgmtResultTableName);
        
            // Menus below 22 also read the SID column of the base table, under attribute id
            // mgmtIds[1].
            if(menuId < 22){
                Properties sidProps = new Properties();
                sidProps.put("ATTRIB_ID",mgmtIds[1]);
                sidProps.put("ATTRIB_COLUMN_NAME","SID_STRING");//NO I18N
                sidProps.put("TABLE_NAME", baseTableName);
                sidProps.put("RELATIONAL_TYPE", new Integer(0));
                attributeList.add(sidProps);
        }
            Criteria crit = null;
            Criteria resultTableCriteria = null;
            Criteria columnSearchCriteria = null;
            String isMemberOfOrMembers = "";
            JSONObject dbFilterDetails = null;
            if(params.get("dbFilterDetails") != null)
            {
                dbFilterDetails = (JSONObject)params.get("dbFilterDetails");
            }
            JSONArray dbFilters = ( dbFilterDetails == null ) ? null : dbFilterDetails.getJSONArray("filters");
            Criteria dbFilterCriteria = null;
            HashMap memberBasedCriteriaMap = new HashMap();
            // Database filters from the request narrow the rows. crit is still null at this point,
            // so it becomes the filter criteria, and the member-based parts are collected in
            // memberBasedCriteriaMap.
            if (dbFilters != null && !dbFilters.isEmpty())
            {
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames,rb);
                dbFilterCriteria = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                if(crit!=null)
                {
                    if(dbFilterCriteria!=null)
                        crit = crit.and(dbFilterCriteria);
                }
                else
                    crit = dbFilterCriteria;
                memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
                memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
            }
            Hashtable multipleValuesSids = new Hashtable();
        
            // Reads the management result rows of mgmtGenerationId, keyed on tableKey and filtered
            // by dbFilterCriteria.
            list = ReportResultUtil.getRows(this, mgmtGenerationId, mgmtResultTableName, attributeList, p, true,-1,-1,multipleValuesSids,resultTableCriteria,columnSearchCriteria,dbFilterCriteria,tableKey,new ArrayList(),null,null,false,false, null);        
            ArrayList tableNames = new ArrayList();
            // The local tableNames list, not the field, is passed to the SID count.
            ReportHandler.getSIDReportCount(mgmtGenerationId, tableNames,crit,mgmtResultTableName);
            
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");//No I18N
            // The thread receives the distinct LDAP names from the attribute list rather than the
            // Properties themselves.
            NewModifyAction action = new NewModifyAction(hostId,authObject,params,list,getReportAttributeList(attributeList), mgmtIds,mgmtReportId,objectId);
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the filter criteria to be applied on the custom report.
     * @param crit
     * @param generationId
     * @return 
     */
    public Criteria getMultiDCReportFilterCriteria(Criteria crit,Long generationId,ReportFilterConfig reportFilterConfig) {
        // Returns crit unchanged; generationId and reportFilterConfig are not used here.
        return crit;
    }

    /**
     * Appends a Properties object, copying six columns, for each attribute row whose id is in
     * mgmtIds. Nothing is added when no row matches, and failures are printed.
     */
    public void getMgmtAttributeList(ArrayList attributeList)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),mgmtIds,8);//No I18N
            DataObject attribDO = CommonUtil.getPersistence().get("ADSMAttributeDetails",criteria);//No I18N
            if(!attribDO.isEmpty())
            {
                Iterator it = attribDO.getRows("ADSMAttributeDetails");//No I18N
                while(it.hasNext())
                {
                    Row r = (Row)it.next();
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", r.get("ATTRIB_ID"));//No I18N
                    prop.put("ATTRIB_DISP_NAME", r.get("ATTRIB_DISP_NAME"));//No I18N
                    prop.put("ATTRIB_LDAP_NAME", r.get("ATTRIB_LDAP_NAME"));//No I18N
                    prop.put("RELATIONAL_TYPE", r.get("RELATIONAL_TYPE"));//No I18N
                    prop.put("TABLE_NAME", r.get("TABLE_NAME"));//No I18N
                    prop.put("ATTRIB_COLUMN_NAME", r.get("ATTRIB_COLUMN_NAME"));//No I18N
                    attributeList.add(prop);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Thread that applies a management action to each result row in order. It audits every object,
     * records a status message per GUID and collects the successes, then flushes through
     * completedAction, saves the audit, and triggers orchestration and notifications for the
     * successes.
     */
    protected class NewModifyAction extends Thread
    {
        private ArrayList list = null;
        Hashtable params = null;
        private ArrayList attributeList = null;
        private ArrayList messageList = null;
        private int modifyCount = 0;
        private ADMPAuthObject authObject = null;
        private String hostId = "";
        private int[] mgmtIds = null;
        private Integer objectId = null;
        private Integer reportIdForNotification = null;
        private Integer mgmtReportId = null;
        private List<String> actionList = new ArrayList<String>();
        public NewModifyAction(String hostId,ADMPAuthObject authObject, Hashtable params,ArrayList list, ArrayList attrib ,int[] mgmtIds, Integer mgmtReportId, Integer objectId)
        {
            this.params = params;
            this.list = list;
            this.messageList =  new ArrayList();
            this.attributeList = attrib;
            this.modifyCount = 0;
            this.hostId = hostId;
            this.authObject = authObject;
            this.mgmtIds = mgmtIds;
            this.objectId = objectId;
            this.mgmtReportId =  mgmtReportId;
            super.setName("CRMgmtActionThread");
        }
        
        /**
         * Shows the message against the GUID in the status updater and stores it in the management
         * result table under mgmtGenerationId.
         */
        private void updateMessage(String guid,String message) {
        Properties mgmtStatus = new Properties();
        mgmtStatus.put("message",message);
        statusController.updateStatus(mgmtStatus, "", guid);
             ReportHandler.updateSIDMessage(mgmtResultTableName,mgmtGenerationId,guid,message);
        }

        public void updateCompletionInStatusUpdator() {
        }
        /**
         * One audit record covers the whole action. The report names the listener class, GPO menus
         * add delegation data, and one action runs per row while continueAction holds; completion,
         * the audit save and the triggers follow. Any exception ends the thread after printing, so
         * completedAction is reached only when every earlier step succeeds.
         */
        @Override
        public void run()
        {

            Hashtable dnDomainNameMap = (Hashtable)params.get("dnDomainNameMap");
            Long menuId = (Long)params.get("menuId");
            AdmpInput admpInput = (AdmpInput)params.get("mgmtActionInput");
            Hashtable tableProps = new Hashtable();
            tableProps.put("baseTableName", baseTableName);
            tableProps.put("resultTableName", mgmtResultTableName);
            tableProps.put("generationId", mgmtGenerationId);
            tableProps.put("resultHandling","addOrUpdate");
            ArrayList<String> objectOUList = new ArrayList<String>();
                List<String> actionIdList = null;
                try
                {
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // One audit id covers the whole action; each row adds an audit object under it.
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, (Integer)params.get("mgmtReportId"), auditDataObj, rb);//No I18N
                DataObject obj = ReportHandler.getReportDetails((Integer)params.get("mgmtReportId"));
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String)r.get("CLASS_NAME");//No I18N
                // The report's CLASS_NAME column names the listener class, which is created
                // through its no-argument constructor. It must be a ModifyUserListener, and here
                // it is used only to name objects.
                Class classToInvoke = Class.forName(className.trim());
                ModifyUserListener listener = (ModifyUserListener)classToInvoke.newInstance();

                // Cleared while rows are processed and set again after completion.
                updateResult = false;
                Hashtable resultList = new Hashtable();
                ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                Properties customData=null;
                HashSet uniqueDomains = new HashSet();
                // Menus 23 to 27 work on GPOs. Row GUIDs are grouped by domain, and for each
                // domain where the login has OUs, the GUIDs delegated to the login are looked up
                // and passed to the action as customData.
                if((int)menuId.longValue() >= 23 && (int)menuId.longValue() <= 27)
                { 
                    Properties domainVsDelegatedGPOs = new Properties();
                    Properties domainVsGPOs = new Properties();
                    for(int i=0; i<list.size() && continueAction;i++)
                    {
                        Hashtable result = (Hashtable)list.get(i);
                        String curDomainName  = (String)result.get(mgmtIds[2]);
                        uniqueDomains.add(curDomainName);
                        ArrayList<String> gpoList = (ArrayList) domainVsGPOs.get(curDomainName);
                        if (gpoList==null){
                            gpoList = new ArrayList<String>();
                            domainVsGPOs.put(curDomainName,gpoList);
                        }
                        gpoList.add((String)result.get("OBJECT_GUID"));
                    }
                    
                    Iterator iter = uniqueDomains.iterator();
                    while (iter.hasNext())
                    {
                        String curDomainName = (String)iter.next();
                        ArrayList<String> ouList = HelpdeskUtil.getOUList(curDomainName,loginId);
                        if (ouList!=null && ouList.size()>0){
                            ArrayList<Properties> delegatedGPOs=(ArrayList<Properties>)GPOMgmtHandler.getDelegatedGPOs(curDomainName, loginId, 32001L, new ArrayList(), true,(ArrayList)domainVsGPOs.get(curDomainName),false,authObject,null );
                            ArrayList delegatedGPOsList = new ArrayList();
                            for (Properties p:delegatedGPOs){
                                delegatedGPOsList.add(p.get("OBJECT_GUID"));
                            }
                            domainVsDelegatedGPOs.put(curDomainName, delegatedGPOsList);
                        }
                    }
                    customData=new Properties();
                    customData.put("domainVsDelegatedGPOs",domainVsDelegatedGPOs);
                }
                ArrayList domainList = new ArrayList();
                LinkedHashMap<String,String> guidOUName = new LinkedHashMap<String, String>();
                for(int i=0 ; i<list.size(); i++)
                {
                    Hashtable result = (Hashtable)list.get(i);
                    String guid = (String)result.get("OBJECT_GUID");
                    // Every row's GUID goes into the shared guidList, after any unique ids left
                    // there by a generation run, before managers are looked up for those entries.
                    guidList.add(guid);
                }
                Hashtable managerHash = WFAssigneeMacroUtil.getGuidVsManagerDN(guidList,baseTableName);//NO I18N
                for(int i=0; i<list.size() && continueAction;i++)
                {                    
                    Hashtable result = (Hashtable)list.get(i);
                    reportLogger.log(Level.INFO,"domain id : "+mgmtIds[2]+" : domain name : "+result.get(mgmtIds[2]));//No I18N
                    // For each row, the shared domainName and the queue registration properties
                    // follow that row's domain.
                    domainName = (String)result.get(mgmtIds[2]);
                    tableProps.put("domainName", domainName);//No i18N
                    if (!domainList.contains(domainName))
                        domainList.add(domainName);

                    Hashtable audit_info = new Hashtable();
                    String objectName = listener.getObjectName(result);
                    String objClass = null;
                    // Object ids 1 to 4 give the audit the classes user, group, computer and
                    // contact; any other id leaves the class null.
                    if(objectId.equals(1))//NO I18N
                        objClass = "user";
                    else if(objectId.equals(2))//NO I18N
                        objClass = "group";
                    else if(objectId.equals(3))//NO I18N
                        objClass = "computer";
                    else if(objectId.equals(4))//NO I18N
                        objClass = "contact";
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objectName, (String)result.get("OBJECT_GUID"), domainName, auditDataObj,objClass);
                    audit_info.put("object_id", object_id);//NO I18N

                    queue.registerForUpdation(baseTableName, generationId, tableProps);
                    reportLogger.log(Level.INFO,"The result Values is : " +result);//No I18N

                    String guid = (String)result.get("OBJECT_GUID");
                    String dnValue = (String)result.get(mgmtIds[0]);
                    // The OU of each processed object is collected once, for the notification.
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    if(!objectOUList.contains(ouName)){
                        objectOUList.add(ouName);
                    }
                    // Runs the action for this row. The returned message serves as both status and
                    // audit text, and guidVsPolicyStatusMap may gain policy details for the GUID.
                    String message = ReportMgmtHandler.mgmtAction(menuId, authObject, result, attributeList, domainName, loginId, (NativeListener)params.get("listener"), mgmtIds, audit_info,auditDataObj,rb,admpInput, guidVsPolicyStatusMap,customData);
                    // Called once per row, so actionList holds the menu's action ids once for each
                    // processed row.
                    addActionsList(menuId);
                    StringBuilder auditMessage = new StringBuilder();
                    auditMessage.append(message);
                    Map<String, String> policyStatusMap = guidVsPolicyStatusMap.get(guid);
                    if (policyStatusMap != null) {
                        auditMessage.append( policyStatusMap.get("auditMessage"));
                    }
                    updateMessage(guid,message);
                    Hashtable<String,String> dataHash = new Hashtable<String,String>();
                    // Only a generated password and the manager DN are passed on to orchestration
                    // and notifications, keyed by object name.
                    if(audit_info.get("password")!=null && !audit_info.get("password").equals("")) {
                        dataHash.put("password", (String) audit_info.get("password"));//NO I18N
                    }
                    String manager=(String)managerHash.get(guid);
                    if(manager!=null){
                        dataHash.put("manager",manager);
                    }
                    if(!dataHash.isEmpty()) {
                        resultList.put(objectName, dataHash);
                    }
                    // A row counts as a success when its message contains the localized updated
                    // text in any case, or contains the add-to-group or remove-from-group text
                    // exactly. Only successes reach orchestration and notifications.
                    if(message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()) || message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success")) || message.contains(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"))) {
                        auditObjectIdList.add(object_id);
                        guidOUName.put(guid, ouName);
                    }
                    audit_info.put("error_msg", auditMessage.toString());
                    // objectId and reportIdForNotification take the first value offered,
                    // defaulting to 1, while actionIdList ends up holding the last row's value.
                    if(objectId == null){
                        objectId = audit_info.get("objectIdForNotification") != null ? (Integer)audit_info.get("objectIdForNotification") : 1;
                    }
                    if(reportIdForNotification == null) {
                        reportIdForNotification = audit_info.get("reportIdForNotification") != null ? (Integer)audit_info.get("reportIdForNotification") : 1;
                    }
                    if(audit_info.containsKey("actionIdList")){//NO I18N
                         actionIdList = (List<String>)audit_info.get("actionIdList");//NO I18N
                   }
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
                }
                // domains now lists the domains the rows came from, so completedAction records
                // those and the optional sync covers them.
                domains = domainList;
                if(ReportMgmtHandler.IS_POST_MGMT_ACTION_SYNC_NEEDED){
                 // As a scheduler sync its total attribute lists are empty; the call also switches
                 // tableKey to UNIQUE_ID.
                 initiateSync(domainList, attributeList,Boolean.TRUE);
                }
                // Records completion on generationId, the listener's generation, not on
                // mgmtGenerationId.
                completedAction();
                updateResult = true;
                messageList.clear();
                // The audit is saved after completion, and the triggers follow only if some row
                // succeeded.
                CommonUtil.getPersistence().update(auditDataObj);
                if(auditObjectIdList.size()>0)
                {
                    sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId+" :: 1025 ::"+reportId);
                    OrchestrationTrigger orchestrationTrigger = null;
                    // With no action ids collected, the trigger is built without them; likewise,
                    // the notification uses actionIdList only when a row supplied one. Both use
                    // the last row's domain.
                    if(actionList.isEmpty())
                    {
                        orchestrationTrigger = new OrchestrationTrigger( auditDataObj, auditObjectIdList, guidOUName, objectId, resultList,loginId, (Integer)params.get("mgmtReportId"),domainName,rb);
                    }
                    else
                    {
                        orchestrationTrigger = new OrchestrationTrigger( auditDataObj, auditObjectIdList, guidOUName, objectId, resultList,loginId, (Integer)params.get("mgmtReportId"),actionList,domainName,rb);
                    }
                    orchestrationTrigger.start();
                MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    if(actionIdList != null){
                        notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId, resultList,loginId,reportIdForNotification,actionIdList, domainName,rb,null, null, objectOUList,null); 
                    }else{
                        notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId, resultList,loginId,reportIdForNotification,domainName,rb,null, objectOUList); //NO I18N
                }
        }
                }
                catch(Exception ex)
        {
            ex.printStackTrace();
        }
            
        }
        
        /**
        * Records the delegation action ids for the given management menu.
        * @param menuId
        */
        public void addActionsList(Long menuId) {
           // Maps the menu id to the delegation action ids recorded for orchestration; menus not
           // listed add nothing.
           switch((int)menuId.longValue()){
            case 2 :
                actionList.add("Enable_1208");
                break;
            case 3 :
                actionList.add("Disable_1208");
                break;
            case 29 :
                actionList.add(DelegationUtil.RESET_PASSWORD_ACTIONID.toString());
                actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                break;
            case 5 :
                actionList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());
                break;
            case 6 :
                actionList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                break;
            case 7 :
                actionList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
                break;
            case 18 :
                actionList.add(DelegationUtil.ADD_TO_GROUP.toString());
                break;
            case 19 :
                // Only the first option of the multiple input is examined, since the loop breaks
                // after one pass. When its label is isRemoveAllGroup, its value chooses between
                // clearing all memberships and removing the object from the chosen groups.
                AdmpInput admpInput = (AdmpInput) params.get("mgmtActionInput");
                    Boolean isRemoveFromAllGroup = false;
                ArrayList<FcOption> multiInputDetailsList = admpInput.getMultipleInput();
                for (FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                        isRemoveFromAllGroup = Boolean.parseBoolean(value);
                    }
                    break;
                }
                if(isRemoveFromAllGroup){
                    actionList.add(DelegationUtil.CLEAR_ALL_GROUP_MEMBERSHIP.toString());
                }else{
                    actionList.add(DelegationUtil.REMOVE_FROM_GROUP.toString());
            }
                break;
            case 34 :
                actionList.add("1097");
                break;
            case 35 :
                // Same first-option check as menu 19, choosing between two fixed action ids.
                admpInput = (AdmpInput) params.get("mgmtActionInput");
                isRemoveFromAllGroup = false;
                multiInputDetailsList = admpInput.getMultipleInput();
                for (FcOption fcoption : multiInputDetailsList) {
                    String value = fcoption.getValue();
                    if (fcoption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                                isRemoveFromAllGroup = Boolean.parseBoolean(value);
                            }
                    break;
                }
                if (isRemoveFromAllGroup) {
                            actionList.add("1101");
                        } else {
                            actionList.add("1099");
                        }
                break;
            default :
                break;
        }
        }
    }
    
    /**
     * Returns attribute list 
     */
    public ArrayList getReportAttributeList(ArrayList attributeList){
        // Collects distinct LDAP names in first-seen order, skipping entries without one; for
        // example, names [cn, mail, cn] give [cn, mail].
        ArrayList ldapAttributeList=new ArrayList();
        for(int j = 0; j < attributeList.size(); j++) 
        {
            Properties p = (Properties) attributeList.get(j);
            String ldap = (String) p.get("ATTRIB_LDAP_NAME");//No i18N
            if (ldap != null && !ldapAttributeList.contains(ldap)) 
            {
                ldapAttributeList.add(ldap);
            }
        }
        return ldapAttributeList;
    }
    
    public void executeTask(String domainName,Long loginId)
    {
    }
    
}
