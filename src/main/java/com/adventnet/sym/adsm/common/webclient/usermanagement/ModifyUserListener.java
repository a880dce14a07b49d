/*
 * Bulk-modifies directory objects chosen from a report result, by default users and their naming
 * attributes, and fills that result table by searching the directory. Each request method (search,
 * modifyUser, modifyCSVUser) returns at once unless isCompleted is set. Otherwise it clears the
 * flag and starts one worker thread: Action, ModifyAction or ModifyCSVAction. The worker handles
 * objects one at a time, stores a message per object, streams progress scripts to out and collects
 * audit rows. It then persists the audit, marks completion and starts orchestration, notification
 * and custom-action triggers for objects whose message reads as a success.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserBean;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcADBulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request methods and the inner worker threads share most state through instance fields: the run
 * flags, the authorization maps and the delayed-task DataObject. A listener instance can therefore
 * drive only one run at a time, which the isCompleted check in each request method enforces.
 */
public class ModifyUserListener extends AbstractListener implements DynamicController {

    protected static Logger logger = Logger.getLogger("ADMangLogger");
    public static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
     /**
      * Maps each of the four naming attributes to the action id that must be delegated before that
      * attribute may change. The main modifyUser overload walks these keys to decide which form
      * values to apply. The constructor fills it, so subclasses see the same four keys unless they
      * replace the table.
      */
     protected java.util.Hashtable ldapNameVsActionIds = null;
    /**
     * Names of form checkboxes that checkBoxes defaults to "false". It stays null in this class,
     * and checkBoxes and getCheckBoxNames both accept that.
     */
    protected String[] cks = null; 
    /**
     * Per-domain delegated action ids, handed to ClientUtil.checkAuthorization. modifyUser and
     * modifyCSVUser replace it from the session's auth object before a worker starts, so the
     * worker always checks against the caller's own rights.
     */
    public Hashtable domainVsIds = new Hashtable();
    /**
     * Domain name to the list of delegated OU DNs. checkAuthorization, getAttributeValues and
     * getAttributeValuesList read it with get(domainName) and call size() on the result. It must
     * therefore hold a list for the domain being processed, which modifyUser and modifyCSVUser set
     * from the session.
     */
    public Hashtable authorizedDomainOUHash = null;
    public ArrayList groupIncludeList = null;
    public ArrayList groupExcludeList = null;
    /**
     * Computed once when the listener is built. When true, ModifyAction reports the license error
     * for every object without calling modifyUser, and ModifyCSVAction reports the
     * license-exceeded message for every row.
     */
    protected boolean isLicenseExceeded = false;
    /**
     * actionIds, actionNames and actions are parallel arrays: entry i of actions is looked up by
     * getId and getActionName(String), which return entry i of the other two. All three stay null
     * here, so those lookups return -1 and "".
     */
    protected long[] actionIds = null;
    protected String[] actionNames = null;
    protected String[] actions = null;
    /**
     * Compared in ModifyAction.run against the modify-computer, modify-OU and modify-group result
     * table names to pick the not-authorised message for an object that fails checkAuthorization.
     */
    protected String tableName = null;
    /**
     * Attribute ids that addDNProps writes when it adds the distinguishedName and sAMAccountName
     * column descriptions. 1004 is also the first key ModifyAction.run reads for an object's DN.
     */
    protected int dnAttribId = 1004 ;
    protected int samAttribId = 1006;
    protected String dcFqdn = null; 
    /**
     * Cache from OU name to the valid DC returned for it, filled by getOUBasedDcFqdn. Worker
     * threads create it fresh with initdcFqdnHash at the start of a batch and empty it with
     * cleardcFqdnHash at the end.
     */
    protected Hashtable dcFqdnHash = null;
    /**
     * Directory attributes each search term is matched against in getSearchString. When null, the
     * OR group in the query stays empty.
     */
    protected ArrayList searchAttributes = null;
    /**
     * Selects the form-driven flow. modifyUser and modifyCSVUser take the FcExecuteFormBean from
     * the session only when it is set, and ModifyAction picks the layoutProps overload of
     * modifyUser on the same condition.
     */
    protected boolean isLayoutBulkMgmt = false;
    /**
     * GUIDs passed to UserHandler.updateIsDeletedFlag once per ModifyAction batch. This class
     * never adds to the list; it is filled by other code that runs during the batch.
     */
    protected List<String> modifiedGuidList = new ArrayList<>();
    protected Properties notifExchProps = null;
    /**
     * Delegated OU DN to its exclude-child-OU flag, loaded when OU-based delegation is on. When
     * non-null, its key set replaces the per-domain OU list in checkAuthorization and the
     * attribute lookups.
     */
    protected HashMap ouAndExcludeMap = null;
    protected ADMPAuthObject authObject = null;
    /**
     * Lets ModifyAction skip the post-modification initiateSync call. It is true unless changed
     * elsewhere.
     */
    protected boolean isPostMgmtActionSyncNeeded = true;
    /**
     * Background-task rows built by processDelayedTasks and handed to the task queue by
     * addDelayedTask. ModifyAction.run skips orchestration when it holds rows after the batch.
     */
    protected DataObject delayedTaskDO;
    /**
     * Action ids passed to orchestration and notification. When non-empty, both workers call the
     * triggerNotification overload that takes them; otherwise they call the overload without
     * action ids.
     */
    protected List actionIdList;
    
    /**
     * Binds the listener to report 1001 and the ADSMModifyUserResult table, and loads the
     * naming-attribute action ids, the user license limit and the license-exceeded flag. It also
     * loads the search attributes, so getSearchQuery works before init runs.
     */
    public ModifyUserListener(){
        super();
        // init replaces this from the REPORT_ID column only when it equals 0, so the 1001 set here
        // survives init unless a subclass resets it first.
        super.reportId = new Integer(1001);
        tableName = "ADSMModifyUserResult";
        dnAttribId = 1004;
        ldapNameVsActionIds = new Hashtable();
        ldapNameVsActionIds.put("displayName", 1204L);
        ldapNameVsActionIds.put("name", 1205L);
        ldapNameVsActionIds.put("userPrincipalName", 1206L);
        ldapNameVsActionIds.put("sAMAccountName", 1207L);

        // The raw license value for users. ModifyCSVAction parses it as an integer unless it is
        // "unlimited", in either letter case.
        super.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
        super.updateList = new ArrayList();
        isLicenseExceeded = CommonUtil.isLicenseExceeded("userMgmt");
        super.isBulkModification = Boolean.TRUE;
        searchAttributes = SearchProfileHandler.getSearchAttributes(3, 1);
        actionIdList = new ArrayList();
    }

    /**
     * Called with the report's configuration row. It sets the base and result table names that
     * every query in this class uses, and sets the resource bundle before any message lookup.
     */
    public void init(HttpServletRequest request, Row r) {
        System.out.println("modify user listener: init");
        logger.log(Level.INFO, "MODIFY QUEUE INITIALIZATION... ");
        baseTableName = (String) r.get("BASE_TABLE_NAME");
        resultTableName = (String) r.get("RESULT_TABLE_NAME");
        setRb(ResourceBundleMgr.getInstance().getBundle());
        if(reportId.equals(0)){
            reportId = (Integer) r.get("REPORT_ID");
        }
        // With the constructor's 1001 left in place this makes isLayoutBulkMgmt true, so
        // form-based modification is the default for this listener.
        if(reportId.intValue() == 1001){
            isLayoutBulkMgmt = true;
        }
    }

    /**
     * Prepares a background run that has no HTTP request. It reloads the configuration row, finds
     * the last generation of this report for the login, and registers for queue and result updates
     * the same way registerQueue does. It returns the object class and attribute list the caller
     * needs to search the directory.
     */
    public HashMap initForBGTask(Row r, String domainName, Long loginId, AdventNetResourceBundle rb){
        HashMap initProps = new HashMap();
        init(r);
        generationId = ReportHandler.getRecentlyGeneratedReports(reportId, loginId);
        // rb is assigned through the class name, so it is a static field. Setting it here, or in
        // setRb, changes the bundle for every listener instance, including workers that are still
        // running.
        ModifyUserListener.rb = rb;
        this.domainName = domainName;
        ArrayList objectIds = getObjIdList();
        queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
        resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
        initProps.put("objectClass", objClass.getObjectClass());
        initProps.put("attrList", getAttributeList());
        return initProps;
    }

    public void setRb(AdventNetResourceBundle rb){
        ModifyUserListener.rb = rb;
    }


    public void setAuthorizedDomainOUHash(Hashtable authorizedDomainOUHash) {
        this.authorizedDomainOUHash = authorizedDomainOUHash;
    }

    /**
     * @param domainVsIds The domainVsIds table to set.
     */

    public void setDomainVsIds(Hashtable domainVsIds) {
        this.domainVsIds = domainVsIds;
    }

    public void setAuthObject(ADMPAuthObject authObject){
        this.authObject = authObject;
    }

    public String[] getCheckBoxNames(){
        return cks;
    }

    /**
     * Reorders action categories for display. All items of sub-categories 1002, 1005, 1006 and
     * 1080 are merged into one localized general-attributes category placed first. The other
     * categories follow in input order. For example, [A(1002), B(2000), C(1005)] gives
     * [General{A's items then C's}, B]. Categories whose ACTION_ITEMS is null are dropped, and
     * every entry must carry a Long SUB_CATEGORY_ID.
     */
    public ArrayList getMgmtActions(ArrayList actions){
        ArrayList resultMgmtActions= new ArrayList();
        Hashtable mgmtActionItems = new Hashtable();
        ArrayList l1 = new ArrayList();
        Hashtable hash = null, hash1 = null;
        ArrayList actionItems;
        for(int i=0;i<actions.size();i++){
            hash = (Hashtable)actions.get(i);
            actionItems = (ArrayList)(hash.get("ACTION_ITEMS"));
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            if((subCategoryId.longValue() == 1002L 
                    || subCategoryId.longValue() == 1005L
                    || subCategoryId.longValue() == 1006L
                    || subCategoryId.longValue() == 1080L)
                    && actionItems != null){
                for(int k=0;k<actionItems.size();k++){
                    hash1 = (Hashtable) actionItems.get(k);
                    l1.add(hash1);
                }
            }

        }
        // The merged category is added only when at least one merged sub-category had items, so an
        // input without them gets no empty general group.
        if(!l1.isEmpty()){
            mgmtActionItems.put("CATEGORY_NAME", rb.getString("admp.reports.reports_to_mgmt.text.general_attribs"));
            mgmtActionItems.put("ACTION_ITEMS", l1);
            resultMgmtActions.add(mgmtActionItems);
        }
        for(int i=0;i<actions.size();i++){
            l1 = new ArrayList();
                hash = (Hashtable)actions.get(i);
                ArrayList actionItems2 = (ArrayList)(hash.get("ACTION_ITEMS"));
                String categoryName = (String)(hash.get("CATEGORY_NAME"));
                Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
                if(actionItems2 != null && 
                        subCategoryId.longValue() != 1002L
                        && subCategoryId.longValue() != 1005L
                        && subCategoryId.longValue() != 1006L
                        && subCategoryId.longValue() != 1080L){
                    mgmtActionItems = new Hashtable();
                    mgmtActionItems.put("CATEGORY_NAME", categoryName);
                    mgmtActionItems.put("ACTION_ITEMS", actionItems2);
                    resultMgmtActions.add(mgmtActionItems);
                }
            }
        
        return resultMgmtActions;
    }

    /**
     * A browser does not submit an unchecked checkbox. Each listed name whose props(name)
     * parameter is absent from the request is therefore stored as "false" in the bean's props map,
     * overriding any earlier true value.
     */
    public void checkBoxes(HttpServletRequest request, ReportBean bean){
        HashMap props = (HashMap)bean.get("props");
        for(int i=0;cks != null && i<cks.length;i++){
            if(request.getParameter("props("+cks[i]+")")==null){
                props.put(cks[i],"false");
            }
        }
    }

    protected void checkAttributeList(ArrayList attributeList){

    }

    public void  doAction(String domainName,Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception{

    }


    public void search(javax.servlet.http.HttpServletRequest request, ReportBean bean){
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try{
            // A run already in progress makes the request return immediately. The flag is cleared
            // before the search thread starts.
            if(isCompleted == false){
                return;
            }
            // The flags are set before any lookup so that a second request sent while this one is
            // starting is turned away. The catch block at the end sets isCompleted back so a
            // failed start does not block later runs.
            isCompleted = false;
            continueAction = true;
            licenseExceed = false;
            // Creates a new generation record for this report and login. The Action thread tags
            // the result rows it collects with this id.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId);
            logger.log(Level.INFO, "Generation ID : "+generationId);
            ArrayList containerList = null;
            ArrayList viewAttributeList = super.getViewAttributeList(reportId, loginId);
            String searchString = request.getParameter("searchString");
            String domainNameDN = request.getParameter("domains");
            domainName = DomainUtil.getDomainName(domainNameDN);
            String domains[] = (String [])bean.get("domains");
            Long actionId = ClientUtil.getActionId((Integer)bean.get("reportId"));
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            Hashtable domainVsExcludeChildOU = (Hashtable)bean.get("domainVsExcludeChildOU");
            Hashtable excludedOUList = (Hashtable)bean.get("excludedOUList");
            // Replaces the domain taken from the domains parameter with the domain of the first
            // selected naming context. Only that one domain goes into domainList and is searched.
            domainName = DomainUtil.getDomainNamefromDN(domains[0]); 
            ArrayList domainList = new ArrayList();
            domainList.add(domainName);
            Hashtable domainOUList = (Hashtable)bean.get("domainOUList");

            // Expands the selected domain and OUs, minus the excluded ones, into the DNs the
            // Action thread searches one after another.
            containerList = ListenerUtil.getContainerList(request, domainList, domainOUList, domainVsExcludeChildOU, excludedOUList, ouSelectedDomains);
            logger.log(Level.INFO, "The container list is : "+containerList);
            if(isOUBasedDelegation){
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            }

            // Built from the chosen containers, the exclude settings and the delegated OUs.
            // Action.run later looks up each container DN in it to decide whether that search
            // excludes child OUs.
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, 
                    excludedOUList, ouAndExcludeMap);
            useTempTable = ReportHandler.useTableName(resultTableName);
            isBulkModification = Boolean.TRUE;
            // Syncs the domain first. The attribute list it returns, not the earlier view list, is
            // what the search requests from the directory.
            viewAttributeList = initiateSync(domainList, null, viewAttributeList, Boolean.FALSE);
            logger.log(Level.INFO, "Form to Action : ");
            // The search itself runs on a separate thread with this listener as the
            // NativeListener, so the request returns while results stream in.
            Action action = new Action(loginId, containerList, viewAttributeList, getSearchQuery(searchString, bean), this, excludeContainerHash, "BUMOrBCMSearchActionThread");
            action.start();
        }catch(Exception e){
            e.printStackTrace();
            isCompleted = true;
        }
    }



    /**
     * Removes, in place, every container that does not end with one of the authorised OU DNs, and
     * returns the same list it was given. For example, with authorised "OU=Sales,DC=x,DC=com",
     * "OU=East,OU=Sales,DC=x,DC=com" stays and "OU=HR,DC=x,DC=com" is removed. An empty authorised
     * list removes every container.
     */
    public static ArrayList removeUnauthorizedOUs(ArrayList containerList, ArrayList authorizedOUList){
        ArrayList containerListClone = (ArrayList) containerList.clone();
        for(int i=0;i<containerListClone.size();i++){
            String ou = (String)containerListClone.get(i);
            boolean isAuthorized = false;
            for(int j=0;j<authorizedOUList.size();j++){
                String authorizedOU = (String)authorizedOUList.get(j);
                // An OU is kept when it ends with any authorised OU, so child OUs count as
                // authorised. The clone is iterated so removal does not disturb the loop.
                if(ou.endsWith(authorizedOU)){ 
                    isAuthorized = true;
                    break;
                }
            }
            if(isAuthorized == false){
                containerList.remove(ou);
            }
        }
        return containerList;
    }

    /**
     * Builds the filter that finds one object by its CSV key. Only the value is escaped. For
     * example, ("sAMAccountName", "jdoe") gives
     * "(&(objectClass=user)(objectCategory=user)(sAMAccountName=jdoe))". A null value is
     * concatenated as the text "null".
     */
    public String getCSVQuery(String keyLdapName,String keyLdapValue){
        String escapedValue = keyLdapValue == null ? null : CommonUtil.escapeSpecialCharacters(keyLdapValue);
        return "(&(objectClass=user)(objectCategory=user)("+keyLdapName+"="+escapedValue+"))";
    }
    
    /**
     * Wraps the base person/user filter around an optional OR group of search terms. With search
     * string "ann,bob" and search attributes [cn, mail], the result ends in
     * "(|(cn=*ann*)(mail=*ann*)(cn=*bob*)(mail=*bob*)))". An empty or null string leaves only the
     * base filter.
     */
    public String getSearchQuery(String searchString,ReportBean bean){
        StringBuffer query = new StringBuffer();
        // Excludes sAMAccountType 805306370 while matching person and user objects.
        query.append("(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))");
        if (searchString != null && !searchString.equals("")) {
            getSearchString(searchString,query);
        }
        query.append(")");
        return query.toString();
    }

    public void getSearchString(String searchString,StringBuffer query){
        // StringTokenizer skips empty tokens and does not trim, so "a,,b" yields two terms and "
        // b" keeps its leading space inside the substring match.
        StringTokenizer token = new StringTokenizer(searchString, ",");
        query.append("(|");
        while (token.hasMoreTokens()) {
            String s = (String) token.nextElement();
            s = CommonUtil.escapeSpecialCharacters(s);
            if (searchAttributes != null) {
                for (int i = 0; i < searchAttributes.size(); i++) {
                    // Each comma-separated term is escaped and matched as a substring against
                    // every search attribute, and all of these are OR-ed together.
                    query.append("(" + searchAttributes.get(i) + "=*" + s + "*)");
                }
            }
        }
        query.append(")");
    }

    /**
     * Called at the start of each worker batch so DC lookups from an earlier run are not reused.
     */
    public void initdcFqdnHash(){
        dcFqdnHash = new Hashtable();
    }

    public void cleardcFqdnHash(){
        if(dcFqdnHash != null){
            dcFqdnHash.clear();
        }
    }

    public void setValidDC(String domainName, Long loginId){

    }

    public String getDcFqdn(){
        return dcFqdn;
    }

    /**
     * Returns a DC for the OU, using the per-batch cache. The cache is created here if a worker
     * has not created it yet, so the method also works outside a batch.
     */
    public String getOUBasedDcFqdn(String ouName, Long loginId, String domainName){
        String ouBasedDcFqdn = null;
        if(dcFqdnHash == null){
            dcFqdnHash = new Hashtable();
        }
        // Valid DC lookups are cached per OU for the lifetime of dcFqdnHash.
        if(dcFqdnHash.get(ouName) != null){
            ouBasedDcFqdn = (String)dcFqdnHash.get(ouName);
        }else{
            ouBasedDcFqdn = DomainUtil.getValidDC(domainName, loginId, ouName);
            dcFqdnHash.put(ouName, ouBasedDcFqdn);
        }
        return ouBasedDcFqdn;
    }

    /**
     * Builds the result-table criteria for the selected objects from the bean. The two-argument
     * form restricts it to the SIDs given, as modifyUser does with the SIDs from the request.
     */
    public static Criteria getSIDCriteria(ReportBean bean){
        return ReportResultUtil.getSIDCriteria(bean);
    }

    public static Criteria getSIDCriteria(ReportBean bean, String[] selectedSidArray){
        return ReportResultUtil.getSIDCriteria(bean, selectedSidArray);
    }

    /**
     * Describes one single-valued attribute change for ADHandlerForMgmt.modifyUser. The main
     * modifyUser overload creates one of these for each naming attribute it applies.
     */
    protected Properties getAttributeProps(String selectedAttribute, String value){
        Properties p = new Properties();
        p.put("DATA_HANDLER_TYPE", new Long(3L));
        p.put("ATTRIB_VALUE", value);
        p.put("ATTRIB_VALUE_COUNT", new Long(1L));
        p.put("ATTRIB_LDAP_NAME", selectedAttribute);
        return p;
    }

    /**
     * Column description for attribute 1144 (SID_STRING) in the base table. modifyUser adds it so
     * each fetched row carries the SID that the main modifyUser overload reads back with
     * getValue(result, 1144).
     */
    public Properties getSIDProps(){
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(1144));
        sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
        sidProps.put("TABLE_NAME", baseTableName);
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }

    /**
     * Column description for attribute 1251 (MANAGER_DN). ModifyAction.run reads 1251 as the
     * manager fallback for object type 1.
     */
    public Properties getManagerDnProps(){
        Properties managerDnProps = new Properties();
        managerDnProps.put("ATTRIB_ID", new Integer(1251));
        managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGER_DN");
        managerDnProps.put("TABLE_NAME", baseTableName);
        managerDnProps.put("RELATIONAL_TYPE", new Integer(0));
        return managerDnProps;
    }

    /**
     * Adds distinguishedName and sAMAccountName column descriptions when no entry already names
     * those columns. Every entry must carry ATTRIB_COLUMN_NAME. The list is changed in place, and
     * callers pass a non-null list because the additions need one.
     */
    public void addDNProps(ArrayList attribList){
        boolean dnExists = false;
        boolean samExists = false;
        if(attribList != null){
            for(int i=0;i<attribList.size();i++){
                Properties attributeProperties = (Properties)attribList.get(i);
                if(attributeProperties.getProperty("ATTRIB_COLUMN_NAME").equals("DISTINGUISHED_NAME")){
                    dnExists = true;
                }
                if(attributeProperties.getProperty("ATTRIB_COLUMN_NAME").equals("SAM_ACCOUNT_NAME")){
                    samExists = true;
                }
            }
        }
        if(!dnExists){
            Properties dnProps = new Properties();
            dnProps.put("ATTRIB_ID", dnAttribId);
            dnProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
            dnProps.put("ATTRIB_LDAP_NAME", "distinguishedName");
            dnProps.put("TABLE_NAME", baseTableName);
            dnProps.put("RELATIONAL_TYPE", 0);
            attribList.add(dnProps);
        }
        // The deleted-contacts report does not get a sAMAccountName column.
        if(!samExists && !reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
            Properties samProps = new Properties();
            samProps.put("ATTRIB_ID", samAttribId);
            samProps.put("ATTRIB_COLUMN_NAME", "SAM_ACCOUNT_NAME");
            samProps.put("ATTRIB_LDAP_NAME", "sAMAccountName");
            samProps.put("TABLE_NAME", baseTableName);
            samProps.put("RELATIONAL_TYPE", 0);
            attribList.add(samProps);
        }
    }

    /**
     * Returns the report's modified-view columns from ReportAttributeHandler. The request
     * parameter of the two-argument form is not used. Callers such as modifyUser add the SID,
     * manager and DN columns to the returned list.
     */
    public ArrayList getModifiedViewColumns(Integer reportId){
        return getModifiedViewColumns(reportId, null);
    }

    public ArrayList getModifiedViewColumns(Integer reportId, HttpServletRequest request){
        return ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
    }

    /**
     * Starts a ModifyAction over the objects the user selected. The rows are read from the result
     * table with their SID, manager and DN columns, and the first rows and column list are placed
     * in the request for the page.
     */
    public void modifyUser(HttpServletRequest request,ReportBean bean){
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String hostId = request.getRemoteHost();
        Object object = null;
        if(isLayoutBulkMgmt)
            object = session.getAttribute("FcExecuteFormBean");
        // These session values are copied into listener fields before the busy check, so even a
        // call that returns early replaces them. The worker reads them later when authorising each
        // object.
        authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        domainVsIds = authObject.getDomainActionMap();
        authorizedDomainOUHash = authObject.getDomainOUsMap();
        try{
            if(isCompleted == false){
                return;
            }
            isCompleted = false;
            continueAction = true;
            ArrayList list = null;
            // The selectedSid parameter is a JSON object whose "selectedSid" array holds the
            // chosen SIDs as strings. A missing parameter or malformed JSON throws, and the catch
            // block resets isCompleted.
            JSONObject jsonObject = new JSONObject(request.getParameter("selectedSid").toString().trim());
            JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");
            String[] sidArray = new String[selectedSidArray.length()];
            for(int j = 0; j < selectedSidArray.length(); j++){
                sidArray[j] = selectedSidArray.getString(j);
            }
            Criteria resultTableCriteria = getSIDCriteria(bean, sidArray);
            Criteria columnSearchCriteria = null;
            Properties p = new Properties();
            p.put("TABLE_NAME", resultTableName);
            p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
            ArrayList attributeList = getModifiedViewColumns(reportId);
            // Restore-deleted contact and group reports do not get the SID column.
            if(!reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS) && !reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
                attributeList.add(getSIDProps());
            }
            attributeList.add(getManagerDnProps());
            addDNProps(attributeList);
            Hashtable multipleValuesSids = new Hashtable();
            // Loads the selected rows from the result table using the built column list.
            // multipleValuesSids is filled during the read and later exposed to the page.
            list = getRows(attributeList, p, true, -1, -1, multipleValuesSids, resultTableCriteria, columnSearchCriteria, new ArrayList());
            // The record count comes from a separate count query with the same criteria, so the
            // 25-row display cap is decided on it rather than on the size of the fetched list.
            Integer count = ReportHandler.getSIDReportCount(getGenerationId(), resultTableName, resultTableCriteria);
            request.setAttribute("recordsCount", count);
            request.setAttribute("multipleValuesSids", multipleValuesSids);
            // Only the first 25 rows are placed in the request for display, while the action
            // thread processes the full list.
            if(count.intValue() > 25){
                List sublist = list.subList(0, 25);
                ArrayList uiSublist = new ArrayList();
                uiSublist.addAll(sublist);
                request.setAttribute("result", uiSublist);
            }else{
                request.setAttribute("result", list);
            }
            // Object type 2 is passed for result tables whose name contains "Group", for example
            // ADSMModifyGroupResult, and 1 otherwise. run may still override it for contact and OU
            // reports.
            ModifyAction action = new ModifyAction(loginId, hostId, bean, object, isLayoutBulkMgmt, list, getReportAttributeList(),
                    Integer.valueOf(resultTableName.contains("Group") ? 2 : 1), "modifyUserFromModifyUserListener");
            action.start();
            request.setAttribute("ColumnList", attributeList);
        }catch(Exception e){
            e.printStackTrace();
            isCompleted = true;
        }
    }

    /**
     * Worker thread that applies the modification to each fetched row, writes progress to the page
     * and result table, and fills one audit DataObject that it persists after the batch. It runs
     * in the listener's context, so it reads and changes the listener's fields directly.
     */
    protected class ModifyAction extends java.lang.Thread{
        private ArrayList list = null;
        ReportBean bean = null;
        FcExecuteFormBean executeFormBeanObject = null;
        boolean isLayoutBulkMgmtAction = false;
        private ArrayList attributeList = null;
        private ArrayList messageList = null;
        private int modifyCount = 0;
        private Long loginId = null;
        private String hostId = "";
        /**
         * Directory object type code. run uses it to choose which attribute holds the manager DN
         * and passes it to the orchestration, notification and custom-action triggers.
         */
        private Integer objectId = 0;
        private ModifyUserListener listener;
        private String[] domains;
        private Integer reportIdd;
        private String moduleName = null;
        private String authToken = null;

        /**
         * Constructor used by the request flow. The listener, domains and report id are left null,
         * so run takes them from the bean.
         */
        public ModifyAction(Long loginId, String hostId, ReportBean b,Object object,boolean isLayoutBulkMgmtAction,ArrayList list,ArrayList attrib,Integer objectId,String threadName){
            super();
            bean = b;
            executeFormBeanObject = (FcExecuteFormBean)object;
            this.isLayoutBulkMgmtAction = isLayoutBulkMgmtAction;
            this.list = list;
            messageList = new ArrayList();
            attributeList = attrib;
            modifyCount = 0;
            this.loginId = loginId;
            this.hostId = hostId;
            this.objectId = objectId;
            super.setName(threadName);
        }

        /**
         * Constructor for callers that have no bean. The listener, domains and report id are
         * passed directly, and run uses them when bean is null. The auth token and module name are
         * used only in this form, for token auditing.
         */
        public ModifyAction(ModifyUserListener listener, String[] domains, Integer reportId, Long loginId, String hostId, FcExecuteFormBean object, boolean isLayoutBulkMgmtAction, ArrayList list, ArrayList attrib, Integer objectId, ReportBean bean, String moduleName, String authTokenUsed, String threadName){
            super();
            this.listener = listener;
            this.domains = domains;
            reportIdd = reportId;
            executeFormBeanObject = object;
            this.isLayoutBulkMgmtAction = isLayoutBulkMgmtAction;
            this.list = list;
            messageList = new ArrayList();
            attributeList = attrib;
            modifyCount = 0;
            this.loginId = loginId;
            this.hostId = hostId;
            this.objectId = objectId;
            this.bean = bean;
            this.moduleName = moduleName;
            authToken = authTokenUsed;
            super.setName(threadName);
        }
        
        /**
         * Writes out, in order, the script snippets buffered while out was null, then empties the
         * buffer. updateMessage calls it before writing anything new, so the page receives
         * messages in processing order.
         */
        private void updatePreviousList(){
            if(messageList.size() > 0){
                for(int i=0;i<messageList.size();i++){
                    out.write((String)messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }

        /**
         * Reports one finished object. While out is null, both the message snippet and the count
         * snippet are queued in messageList, and they are sent on the first later call made while
         * out is set. For example, the 30th object sends only updateCount('30').
         */
        private void updateMessage(String guid,String message){
            String temp=message;
            // A purely numeric message is shown as "-" in the page, but the original text is
            // restored before it is saved to the result table.
            if(NumberUtils.isNumber(message))
                message="-";
            modifyCount++;
            String s1 = "<script>if(this.load) updateCount('" + modifyCount+ "')</script>";
            if(out != null){
                updatePreviousList();
                // Only the first 25 per-object messages are pushed to the page. The running count
                // is sent for every object, and the full message is still stored by
                // updateSIDMessage.
                if(modifyCount < 26){
                    String s = "<script>if(this.load) updateMessage('"+guid+"','" + ADMPEncoder.encodeForJavaScript(message)+ "')</script>";
                    out.write(s);
                    out.flush();
                }
                out.write(s1);
                out.flush();
            }else{
                if(modifyCount < 26){
                    String s = "<script>if(this.load) updateMessage('"+guid+"','" + ADMPEncoder.encodeForJavaScript(message)+ "')</script>";
                    messageList.add(s);
                }
                messageList.add(s1);
            }
            message=temp;
            // The result table stores the message text the caller passed, keyed by GUID and this
            // generation. Only the page copy is capped at 25 messages or shows numeric messages as
            // "-".
            ReportHandler.updateSIDMessage(resultTableName, generationId, guid, message);
        }

        /**
         * Runs one modification batch. It resolves the domain from the first selected DN, sets the
         * locale and delegation for this thread, builds the form values, handles every row in
         * list, and then persists the audit and starts the follow-up triggers.
         */
        @Override
        public void run(){
            // With a bean the listener registered on the bean is used; otherwise the one passed to
            // the second constructor. The report-specific action name is read from this listener.
            ModifyUserListener listener = bean != null ? (ModifyUserListener)bean.getListener() : this.listener;
            Integer[] contactReportIds = {3003,3004,3005,3006,3013,3014,3015};
            List<Integer> contactReportIdsList = Arrays.asList(contactReportIds);
            Integer[] ouReportIds = {9006,9007};
            List<Integer> ouReportIdsList = Arrays.asList(ouReportIds);
            // Contact reports map to object type 4 and OU reports map to 5. Other reports keep the
            // objectId given by the caller, which is 2 for group result tables and 1 otherwise.
            if(contactReportIdsList.contains(reportId)){
                objectId = 4;
            }else if(ouReportIdsList.contains(reportId)){
                objectId = 5;
            }
            // Only the first domain DN is used, so the whole batch is treated as belonging to that
            // domain. The array must contain at least one entry.
            String[] domains = bean != null ? (String []) bean.get("domains") : this.domains;
            String domain = domains[0];
            domainName = DomainUtil.getDomainNamefromDN(domain);
            // These three hooks are empty in this class. They run before the loop so that a
            // listener that overrides them can prepare its DC and group filters.
            setValidDC(domainName, loginId);
            initdcFqdnHash();
            populateIncludedAndExcludedGroup(domainName, loginId);
            setTaskCommonValues(bean);
            Locale locale = I18NUtil.getUserLocale(loginId);
            // Binds the login's locale to this worker thread so that locale-dependent code running
            // on it formats text for that user.
            LocaleThreadLocal.set(locale);
            // The domain name is resolved again through the default naming context when the first
            // DN does not yield one directly.
            if(domainName == null){
                domain = DomainUtil.getDefaultNamingContext(domain);
                domainName = DomainUtil.getDomainNamefromDN(domain);
            }
            // Recomputes the delegated OU map for this report's action on the worker thread, so
            // checkAuthorization and getAttributeValues see the current delegation.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                Integer i = bean != null ? (Integer) bean.get("reportId") : reportIdd;
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId(i), authObject);
            }
            ArrayList domainList = new ArrayList();
            HashMap inputParams = new HashMap();
            domainList.add(domainName);
            inputParams.put("domain", domainName);
            if(bean != null){
                bean.set("inputParams", inputParams);
            }
            // Table properties and queue registration are set up before any row is processed, so
            // rows updated during the loop reach the registered queue.
            setTableProps(domainName);
            registerQueue();
            try{
                Properties layoutProps = null;
                // When a form bean is present, its field values are turned into layoutProps:
                // attribute names to values or format ids. layoutProps stays null without a form.
                if(executeFormBeanObject != null){
                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                    fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
                    iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                    iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                    FcADBulkMgmtListener mgmtListener = ((FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener());
                    mgmtListener.setRb(rb);
                    layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
                }
                // Creates the audit header inside auditDataObj and returns its id. Every
                // per-object audit row in this batch hangs off that id, and nothing is persisted
                // until the update after the loop.
                Long audit_id = -1L;
                String actionName = null;
                if(listener.reportId.equals(ReportsUtil.ENABLE_DISABLE_COMPUTER_MGMT_REPORT_ID)){
                    actionName = "admp.reports.report_actions.create_request.options.enable_computers";
                    // layoutProps is non-null only when a form bean was supplied, so this report
                    // requires the layout flow.
                    if(((String)layoutProps.get("accountEnableDisable")).equals("2")){
                        actionName = "admp.reports.report_actions.create_request.options.disable_computers";
                    }
                }else if(listener.reportId.equals(ReportsUtil.PROFILE_USER_MGMT_REPORT_ID)){
                    actionName = "admp.reports.report_actions.create_request.options.delete_home_folder";
                    BeanMap beanProps = (BeanMap)bean.get("props");
                    if(((String)beanProps.get("homeFolderAction")).equalsIgnoreCase("move")){
                        actionName = "admp.reports.report_actions.create_request.options.move_home_folder";
                    }
                }
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                String authTokenUsed = null;
                // The mask keeps characters 0 to 3 and 31 to 35, so the token must be at least 36
                // characters long.
                if(authToken != null){
                    // masked form of the token for the audit trail
                    authTokenUsed = authToken.substring(0, 4) + "******************" + authToken.substring(31, 36);
                }
                audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, authTokenUsed, reportId, auditDataObj, null, rb, moduleName, Long.valueOf(0L), actionName, null);
                // One batch name, built from the current time, is shared by every object handled
                // in this run. It is put into each result row before modifyUser is called.
                String batchName = "ADMP_Export_" + System.currentTimeMillis();
                // updateResult stays false while objects are processed and is set true only after
                // the batch has finished.
                updateResult = false;
                Hashtable resultList = new Hashtable();
                // These collections gather, across the loop, what the triggers need: audit ids and
                // GUID-to-OU pairs of successful objects, every object's OU, audit id to OU, and
                // every GUID reached.
                ArrayList<Long> auditObjectIdList = new ArrayList<>();
                ArrayList<String> objectOUList = new ArrayList<>();
                HashMap<Long, String> objectIdWithOU = new HashMap<>();
                LinkedHashMap<String,String> guidOUNameMap = new LinkedHashMap<>();
                ArrayList<String> modifiedUserGuids = new ArrayList<>();
                // Stops early once continueAction is cleared. Objects not yet reached get no audit
                // entry or message.
                for(int i=0; i<this.list.size() && continueAction; i++){
                    Hashtable result = (Hashtable)this.list.get(i);
                    String objName = getObjectName(result);
                    objName = objName.trim();
                    String dnValue = "";
                    String guid = (String)result.get("OBJECT_GUID");
                    // Every GUID reached is recorded before any check, so the password clean-up
                    // after the loop also covers objects that failed or were refused.
                    modifiedUserGuids.add(guid);
                    // Removes attribute 1047, which is added as the password column elsewhere in
                    // this class, so it is not logged or passed on.
                    result.remove(Integer.valueOf(1047));
                    logger.log(Level.INFO, "The result Values is : "+ result);
                    dnValue = (String)result.get(1004);
                    // The DN is taken from the first present attribute in this fallback chain. An
                    // empty string means none of them were present.
                    if(dnValue == null){
                        dnValue = (String)result.get(3020);
                    }
                    if(dnValue == null){
                        dnValue = (String)result.get(2003);
                    }
                    if(dnValue == null){
                        dnValue = (String)result.get(10004);
                    }
                    if(dnValue == null){
                        dnValue = (String)result.get(8003);
                    }
                    if(dnValue == null){
                        dnValue = "";
                    }
                    String ouName = "";
                    // A literal "\0A" in the DN is treated as the marker for a deleted object. Its
                    // parent DN attribute is used instead, and if the parent also carries the
                    // marker, a default container in this domain is used: Computers for report
                    // 2007, Users otherwise.
                    int index = dnValue.indexOf("\\0A");
                    if(index != -1){
                        String parentDN = (String)result.get(1149);
                        if(parentDN == null){
                            parentDN = (String)result.get(3024);
                        }
                        if(parentDN == null){
                            parentDN = (String)result.get(2050);
                        }
                        if(parentDN == null){
                            parentDN = (String)result.get(10051);
                        }
                        if(parentDN == null){
                            parentDN = "";
                        }
                        int ind = parentDN.indexOf("\\0A");
                        if(ind != -1){
                            if(reportId.equals(2007)){
                                parentDN = "CN=Computers," + domain;
                            }else{
                                parentDN = "CN=Users," + domain;
                            }
                        }
                        ouName = parentDN;
                    }
                    // The reference comparison works because ouName is still the literal "" unless
                    // a parent DN was assigned above.
                    if(ouName == ""){
                        ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    }
                    // Collects each distinct source OU once. Notifications receive this list
                    // unless the action is a move to a container.
                    if(!objectOUList.contains(ouName)){
                        objectOUList.add(ouName);
                    }
                    String resultDomainName = domainName;
                    // The listener's domain is set per object before the audit row is written, so
                    // code that reads it during modifyUser uses this object's domain.
                    listener.setDomainName(resultDomainName);
                    // Adds this object's audit row under the batch's audit header. Its id is
                    // passed to modifyUser inside audit_info and is added to the trigger list when
                    // the object succeeds.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, guid, resultDomainName, auditDataObj, objClass.getObjectClass());
                    Hashtable audit_info = new Hashtable();
                    audit_info.put("object_id", object_id);
                    objectIdWithOU.put(object_id, ouName);
                    String message = "";
                    if(isLicenseExceeded){
                        message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");
                        updateMessage(guid, message);
                    }else{
                        result.put("batchName", batchName);
                        // The object is looked up by GUID and checked against the delegated OUs.
                        // When that fails, no change is attempted and a not-authorised message is
                        // chosen by table or report below.
                        if(checkAuthorization(resultDomainName, loginId, guid)){
                            if(isLayoutBulkMgmtAction){
                                message = ModifyUserListener.this.modifyUser(result, attributeList, bean, layoutProps, resultDomainName, loginId, audit_info, auditDataObj);
                            }else{
                                message = ModifyUserListener.this.modifyUser(result, attributeList, bean, resultDomainName, loginId, audit_info, auditDataObj);
                            }
                            Hashtable<String, String> notifyObjProps = new Hashtable<>();
                            notifyObjProps.put("object_guid", guid);
                            String managerVal = "";
                            if(result.get("manager") != null){
                                managerVal = (String)result.get("manager");
                            }
                            // The manager falls back to the per-object-type attribute and is then
                            // overridden by the form's manager or managedBy value. managedBy wins
                            // when both are set.
                            if(managerVal == null || managerVal.isEmpty()){
                                if(objectId.equals(1)){
                                    managerVal = (String)result.get(1251);
                                }else if(objectId.equals(2)){
                                    managerVal = (String)result.get(2065);
                                }else if(objectId.equals(3)){
                                    managerVal = (String)result.get(3040);
                                }else if(objectId.equals(4)){
                                    managerVal = (String)result.get(10071);
                                }else if(objectId.equals(5)){
                                    managerVal = (String)result.get(8004);
                                }
                            }
                            if(layoutProps != null && layoutProps.get("manager") != null){
                                managerVal = (String)layoutProps.get("manager");
                            }
                            if(layoutProps != null && layoutProps.get("managedBy") != null){
                                managerVal = (String)layoutProps.get("managedBy");
                            }
                            if(managerVal != null && !managerVal.equals("")){
                                notifyObjProps.put("manager", managerVal);
                            }
                            // The password is included only when modifyUser left a non-empty one
                            // in audit_info, so that notifications can report it.
                            if(audit_info.get("password") != null && !audit_info.get("password").equals("")){
                                notifyObjProps.put("password", (String) audit_info.get("password"));
                            }
                            // Keyed by object name, so a later object with the same name replaces
                            // the earlier entry in the data sent to the triggers.
                            resultList.put(objName, notifyObjProps);
                        }else if(tableName.equalsIgnoreCase("ADSMModifyComputerResult")){
                            message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_computer");
                        }else if(tableName.equalsIgnoreCase("ADSMModifyOUResult")){
                            message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_ou");
                        }else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
                            message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_contact");
                        }else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
                            message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_group");
                        }else if(tableName.equalsIgnoreCase("ADSMModifyGroupResult")){
                            message = rb.getString("admp.mgmt.grp_mgmt.naming_attribs.statmsg.not_authorised_user");
                        }else{
                            message = rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_user");
                        }
                        // Extra audit text left in audit_info, by modifyUser or the audit step, is
                        // appended to the object's message before it is shown and stored.
                        if(audit_info.get("auditMessage") != null){
                            message = message + audit_info.get("auditMessage");
                        }
                        // Messages are capped at 1000 characters plus "..." before storage and
                        // display.
                        if(message.length() > 1000){
                            message = message.substring(0, 1000) + "...";
                        }
                        updateMessage(guid, message);
                        // Only objects whose message contains one of these localised success
                        // phrases are passed on to orchestration and notifications, so changing
                        // those resource strings changes which objects trigger follow-up actions.
                        if(message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase())
                                || message.toLowerCase().contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified").toLowerCase())
                                || message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successful").toLowerCase())
                                || message.toLowerCase().contains(rb.getString("admp.mgmt.delayed_task.audit_msg").toLowerCase())){
                            auditObjectIdList.add(object_id);
                            guidOUNameMap.put(guid, ouName);
                        }
                    }
                    // The final message also becomes the object's audit status text, so the page,
                    // the result table and the audit trail all show the same wording.
                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    // Token-based runs also log each object against the token. Only the
                    // move-groups and delete-groups actions get a scope label; other actions log a
                    // null scope.
                    if(authToken != null){
                        String actionPerformed = null;
                        DataObject reportObj = CategoryHandler.getReportDetails(reportId);
                        Long reportActId = (Long)reportObj.getFirstRow("ADSMReports").get("ACTION_ID");
                        String action = (String)HDTAuditUtil.getActionDetails(reportActId).get("ACTION_NAME");
                        if(action.equals("admp.deleg.hdt_deleg.cre_role.action_name.move_groups")){
                            actionPerformed = rb.getString("admp.auth_token.text.scope_modify_group");
                        }else if(action.equals("admp.deleg.hdt_deleg.cre_role.action_name.del_groups")){
                            actionPerformed = rb.getString("admp.auth_token.text.scope_delete_group");
                        }
                        AuthTokenUtil.fillAuthtokenAuditDetails(authToken, actionPerformed, moduleName, message, hostId, domainName);
                    }
                }
                // modifiedGuidList is a listener field filled outside this loop. This step runs
                // once after the whole batch.
                UserHandler.updateIsDeletedFlag(modifiedGuidList);
                // The DC cache, the post-action sync and completedAction run once after the whole
                // loop, including when it stopped early because continueAction was cleared.
                cleardcFqdnHash();
                if(isPostMgmtActionSyncNeeded){
                    initiateSync(domainList, attributeList, getModifiedReportAttributeList(), Boolean.TRUE);
                }
                completedAction();
                updateResult = true;
                totalCount = 0;
                messageList.clear();
                // Stored passwords are cleared for every GUID in the batch, including failed ones,
                // unless saving passwords is enabled.
                if(!PasswordUtil.getSavePasswordValue()){
                    AddUserHandler.getInstance();
                    AddUserHandler.clearPwdFormDB(modifiedUserGuids);
                }
                // The audit rows collected during the loop are persisted in a single update. It
                // runs before the notification triggers, which receive the same DataObject.
                CommonUtil.getPersistence().update(auditDataObj);
                // Follow-up work starts only when at least one object succeeded. Otherwise nothing
                // is triggered, although the audit was already saved.
                if(auditObjectIdList.size()>0){
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    Long[] moveToContainerActionIds = {1020L, 1037L, 1078L, 1054L, 51028L};
                    List<Long> moveToContainerActionList = Arrays.asList(moveToContainerActionIds);
                    if(contactReportIdsList.contains(reportId)){
                        objectId = 4;
                    }else if(ouReportIdsList.contains(reportId)){
                        objectId = 5;
                    }
                    // Orchestration is skipped when a delayed membership task was queued during
                    // this run.
                    if(delayedTaskDO == null || delayedTaskDO.isEmpty()){
                        sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId +" :: 1022");
                        OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUNameMap,objectId,resultList,loginId,reportId,actionIdList,domainName,rb);
                        orchestrationTrigger.start();
                    }
                    // The report's action id decides whether notifications use the target OU from
                    // the form or the source OUs collected during the loop.
                    Long actionId = MgmtNotificationListener.getActionIdFromReportId(reportId);
                    if(moveToContainerActionList.contains(actionId)){
                        objectOUList = new ArrayList<>();
                        // For move-to-container actions the notification OU becomes the target OU
                        // from the form, replacing the OUs of the source objects. This relies on
                        // layoutProps being set.
                        String moveToContainer = (String)layoutProps.get("OUName");
                        objectOUList.add(moveToContainer);
                    }
                    // A non-empty actionIdList selects the notification overload that receives it.
                    // The other overload is given the audit id to OU map instead.
                    if(!actionIdList.isEmpty()){
                        notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportId,actionIdList,domainName,rb,null,null,objectOUList,notifExchProps);
                    }else{
                        notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportId,domainName,rb,null,objectOUList,objectIdWithOU,null,notifExchProps);
                    }
                    CustomActionTrigger customTrigger = new CustomActionTrigger(auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, objectOUList);
                    customTrigger.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On an unexpected failure the run is marked complete only if completedAction has
                // not already done it, so the listener is not left busy.
                if(!isCompleted){
                    completedAction();
                }
            }
        }
    }

    /**
     * Worker for CSV-driven modification. Each CSV row is located in the directory by its key
     * attribute, modified through modifyCSVUser, and its status is written to the CSV user table
     * instead of the report result table.
     */
    protected class ModifyCSVAction extends java.lang.Thread{
        private ArrayList list = null;
        ReportBean bean = null;
        FcExecuteFormBean executeFormBeanObject = null;
        private ArrayList messageList = null;
        private int modifyCount = 0;
        private Long loginId = null;
        private String hostId = "";
        private Integer objectId = 0;


        public ModifyCSVAction(Long loginId, String hostId, ReportBean b,Object object,ArrayList list,Integer objectId){
            super();
            bean = b;
            executeFormBeanObject = (FcExecuteFormBean)object;
            this.list = list;
            messageList = new ArrayList();
            modifyCount = 0;
            this.loginId = loginId;
            this.hostId = hostId;
            this.objectId = objectId;
            super.setName("ModifyUserCSVActionThread");
        }

        private void updatePreviousList(){
            if(messageList.size() > 0){
                for(int i=0;i<messageList.size();i++){
                    out.write((String)messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }

        /**
         * Reports one CSV row by USER_INDEX. Unlike ModifyAction, every message is streamed or
         * buffered, with no 25-message cap.
         */
        private void updateMessage(Long userIndex,String message){
            String temp=message;
            if(NumberUtils.isNumber(message))
                message="-";
            modifyCount++;
            String s = "<script>if(this.load) updateMessage('"+userIndex.toString()+"','" + ADMPEncoder.encodeForJavaScript(message)+ "')</script>";
            String s1 = "<script>if(this.load) updateCount('" + modifyCount+ "')</script>";
            if(out != null){
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(s1);
                out.flush();
            }else{
                messageList.add(s);
                messageList.add(s1);
            }
            message=temp;
            Properties prop=new Properties();
            prop.setProperty("CREATION_STATUS", "WARNING");
            prop.setProperty("CREATION_MESSAGE", message);
            prop.put("USER_INDEX",userIndex);
            // Each row's stored status is WARNING with the message text, keyed by USER_INDEX,
            // whatever the outcome.
            AddUserHandler.getInstance().updateCreationStatus(rb, prop);
        }

        /**
         * Runs the CSV batch: domain and delegation set-up, license counters, the form values, a
         * sync of the key attributes, then one directory lookup and modification per row, then
         * password handling, queue completion, the audit update and the triggers.
         */
        @Override
        public void run(){
        	String[] domains = (String []) bean.get("domains");
            String defaultNamingContext = domains[0];
            domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId((Integer) bean.get("reportId")), authObject);
            }

            setValidDC(domainName, loginId);
            initdcFqdnHash();
            populateIncludedAndExcludedGroup(domainName, loginId);
            setTaskCommonValues(bean);
            Integer updatedObjects = 0, noOfObjects1 = 0;
            Hashtable<String, Hashtable> resultList = new Hashtable<>();
            ArrayList<String> objectOUList = new ArrayList<>();
            ArrayList<Long> auditObjectIdList = new ArrayList<>();
            LinkedHashMap<String,String> guidOUNameMap=new LinkedHashMap<>();
            // With an "unlimited" license both counters stay 0, so only isLicenseExceeded can
            // block rows. Any other value must parse as an integer.
            if (!noOfObjects.equalsIgnoreCase("unlimited")) {
                noOfObjects1 = Integer.parseInt(noOfObjects);
                updatedObjects = CommonUtil.getCSVImportObjectCount(rb);
            }
            HashMap inputParams = new HashMap();
            inputParams.put("domain", domainName);
            bean.set("inputParams", inputParams);
            // Table properties here use generation id -1 rather than the listener's generation.
            setTableProps(domainName, new Long(-1L));
            registerQueue();
            updateResult=false;
            // The key attribute chosen by initAttributeLists. Rows are matched on this attribute,
            // and the same value keys resultList for the triggers.
            String keyLdapName = (String)bean.get("keyLdapName");
            try{
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, ModifyUserListener.this.reportId, auditDataObj, rb);
                BeanMap pwdProps = (BeanMap)bean.get("props");
                // When this option is "true" and passwords are not saved, the rows are copied to a
                // temp table after the loop, before the stored passwords are cleared.
                String resetPwdOption = pwdProps.getProperty("resetPasswordOption");
                ArrayList<Long> userIndexIds =  new ArrayList<>();
                Properties layoutProps = null;
                if(executeFormBeanObject != null){
                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                    fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
                    iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                    iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                    FcADBulkMgmtListener mgmtListener = ((FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener());
                    mgmtListener.setRb(rb);
                    layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
                }
                ArrayList attib = getReportAttributeList();
                // Ensures the CSV key attribute is fetched along with the report attributes.
                if(!attib.contains((String)bean.get("keyLdapName"))){
                    attib.add((String)bean.get("keyLdapName"));
                }
                useTempTable = ReportHandler.useTableName(resultTableName);
                ArrayList domainList = new ArrayList();
                domainList.add(domainName);
                isBulkModification = Boolean.TRUE;
                // Syncs the domain for the report and key attributes. The returned list is what
                // modifyCSVUser asks the directory for when locating each row.
                ArrayList attributeList = initiateSync(domainList, attib, Boolean.FALSE);
                syncCompleted();
                for(int i=0;continueAction && i< list.size(); i++) {
                    Hashtable hashtable = (Hashtable)list.get(i);
                    Long userIndex = (Long)hashtable.get("USER_INDEX");
                    userIndexIds.add(userIndex);
                    String keyLdapValue = null;
                    String message = "";
                    Hashtable audit_info = new Hashtable();
                    ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
                    Properties properties = new Properties();
                    // Only the key attribute's value is used to locate the object. A row without
                    // the key is reported as not found and skipped.
                    for (Hashtable hashtable1 : valuesList) {
                        String ldapName = (String)hashtable1.get("ATTRIB_LDAP_NAME");
                        if (ldapName.equals(keyLdapName)) {
                            keyLdapValue = hashtable1.get("ATTRIB_VALUE").toString();
                            properties.put(keyLdapName, keyLdapValue);
                            break;
                        }
                    }
                    if(keyLdapValue == null){
                        updateMessage(userIndex, rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present"));
                        continue;
                    }
                    String objectGUID=null;
                    // Only contact, user and organizationalUnit classes resolve a GUID here. For
                    // any other class the audit row is written with a null GUID.
                    if(objClass.getObjectClass().equalsIgnoreCase("contact")){
                        objectGUID=ContactUserHandler.getContactGUID(properties, domainName, true);
                    }else if(objClass.getObjectClass().equalsIgnoreCase("user")){
                        objectGUID=UserHandler.getUserGUID(properties, domainName);
                    }
                    else if(objClass.getObjectClass().equalsIgnoreCase("organizationalUnit")){
                        objectGUID = OUHandler.getOUGUID(properties, domainName, true);
                    }
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, keyLdapValue,  objectGUID, domainName, auditDataObj, objClass.getObjectClass());
                    audit_info.put("object_id", object_id);

                    // The object-count check applies only when the license limit parses to 100 and
                    // the CSV import count is above it. Any other limit relies on
                    // isLicenseExceeded alone.
                    if((noOfObjects1.intValue() == 100 && updatedObjects.intValue() > noOfObjects1.intValue())||(isLicenseExceeded)) {
                        message = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.license_exceeded_message"), 
                                LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers"));
                    }else{
                        String searchString = getCSVQuery(keyLdapName, keyLdapValue);
                        // Locates the object and applies the change. Lookup failures come back as
                        // message text rather than exceptions, so the loop continues with the next
                        // row.
                        message = modifyCSVUser(searchString, bean, layoutProps, defaultNamingContext, loginId, audit_info, auditDataObj,attributeList);
                        if (message.length()>1000) {
                            message=message.substring(0, 1000)+"...";
                        }
                    }

                    updateMessage(userIndex,message);
                    // The manager comes from the CSV row, then from the form's manager, then from
                    // managedBy, with each later source overriding the earlier one. Unlike
                    // ModifyAction, no per-object-type attribute is used.
                    String managerVal = "";
                    Hashtable<String, String> managerAndPwd = new Hashtable<>();
                    if(hashtable.get("manager") != null){
                        managerVal = (String)hashtable.get("manager");
                    }
                    if(layoutProps != null && layoutProps.get("manager") != null){
                        managerVal = (String)layoutProps.get("manager");
                    }
                    if(layoutProps != null && layoutProps.get("managedBy") != null){
                        managerVal = (String)layoutProps.get("managedBy");
                    }
                    if(managerVal != null && !managerVal.equals("")){
                        managerAndPwd.put("manager", managerVal);
                    }
                    if(audit_info.get("password") != null && !audit_info.get("password").equals("")){
                        managerAndPwd.put("password", (String) audit_info.get("password"));
                    }
                    resultList.put(keyLdapValue,managerAndPwd);
                    // modifyCSVUser stores the object's DN in audit_info only when it found the
                    // object in the base table. This step derives the OU from that DN.
                    String dnValue = (String) audit_info.get("distinguishedName");
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    // Unlike ModifyAction, the delayed-task audit phrase does not count as success
                    // here. Only the three update phrases add the row to the trigger lists.
                    if(message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successfully_updated").toLowerCase()) 
                            || message.toLowerCase().contains(rb.getString("admp.mgmt.common.statmsg.successfully_modified").toLowerCase())
                            ||message.toLowerCase().contains(rb.getString("admp.admin.notification_profile.audit_obj_check.successful").toLowerCase())){
                        auditObjectIdList.add((Long)audit_info.get("object_id"));
                        guidOUNameMap.put(objectGUID,ouName);
                    }
                    if(!objectOUList.contains(ouName)){
                        objectOUList.add(ouName);
                    }
                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb); 

                }
                // The creation id for the password clean-up is the listener's current generation
                // id, the CSV list that the rows were read from.
                Long creationId =getGenerationId();
                boolean savePassword = PasswordUtil.getSavePasswordValue();
                // When passwords are not saved and a reset was requested, the rows are copied to a
                // temp table before the stored passwords are cleared.
                if(!savePassword){
                    if(resetPwdOption!=null && resetPwdOption.equals("true")){
                    	AddUserHandler.getInstance();
                        String tempTableName = AddUserHandler.createBulkUserLayoutTempTable(creationId); 
                        AddUserHandler.getInstance();
                        AddUserHandler.copyIntoBulkUserLayoutTempTable(creationId,userIndexIds,tempTableName);
                    }
                    AddUserHandler.getInstance(); 
                    AddUserHandler.clearPwdForBUM(creationId);
                }


                // The CSV worker completes the queue itself and sets isCompleted directly instead
                // of calling completedAction.
                cleardcFqdnHash();
                updateQueue();
                isCompleted = true;
                totalCount = 0;
                endQueue();
                updateResult = true;
                messageList.clear();
                CommonUtil.getPersistence().update(auditDataObj);
                // Orchestration starts whenever an object succeeded. Unlike ModifyAction, it does
                // not check for queued delayed tasks.
                if(auditObjectIdList.size()>0){
                	MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                	Integer[] contactReportIds = {3003,3004,3005,3006,3013,3014,3015};
                	List<Integer> contactReportIdsList = Arrays.asList(contactReportIds);
                	Integer[] ouReportIds = {9006,9007};
                	List<Integer> ouReportIdsList = Arrays.asList(ouReportIds);
                    if(contactReportIdsList.contains(reportId)){
                    	objectId = 4;
                	}else if(ouReportIdsList.contains(reportId)){
                		objectId = 5;
                	}
                    sIMFLogger.log(Level.INFO, "Orchestration check starts for report Id :: "+reportId +" :: 1021");
                    OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditDataObj,auditObjectIdList,guidOUNameMap,objectId,resultList,loginId,reportId,actionIdList,domainName,rb);
                    orchestrationTrigger.start();
                	if(!actionIdList.isEmpty()){
                		notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportId,actionIdList,domainName,rb,null,null,objectOUList,notifExchProps);
                	}else{
                		notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList,loginId,reportId,domainName,rb,null,null,objectOUList,notifExchProps);
                	}
                	CustomActionTrigger customTrigger = new CustomActionTrigger(auditObjectIdList, objectId, resultList, loginId, reportId, domainName, rb, objectOUList);
                	customTrigger.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // On failure the run is closed the same way as after a normal batch, unless it was
                // already marked complete, so the listener is not left busy.
                if(!isCompleted){
                    isCompleted = true;
                    totalCount = 0;
                    endQueue();
                }
            }
        }
    }

    /**
     * Boxes the attribute id and reads the value with the same normalisation, so a missing value,
     * "null" or "-" become "".
     */
    public String getValue(Hashtable h,int i){
        return getValue(h,new Integer(i));
    }

    /**
     * Object name for audits and results: attribute 1006 (sAMAccountName), else 1010.
     * Restore-deleted reports then override it with their own name attribute. For contacts, "Ann
     * LeeDEL:x" becomes "Ann Lee".
     */
    public String getObjectName(Hashtable h){
        String objName = getValue(h, new Integer(1006));
        // The reference comparison relies on getValue returning the literal "" for missing, "null"
        // or "-" values.
        if (objName == "") {
            objName = getValue(h, new Integer(1010));
        }
        if (reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)) {
            String contactObjName = getValue(h, 10008);
            if (contactObjName != "") {
                // Text from the first "DEL" onward is dropped from the contact name.
                String[] objNameStr = contactObjName.split("DEL");
                objName = objNameStr[0];
            }
        }else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)) {
            objName = getValue(h, new Integer(2043));
        }else if(reportId.equals(1001)) {
            String objName2 = getValue(h, 2001);
            if(!objName2.isEmpty())
                objName = objName2;
        }
        return objName;
    }

    /**
     * Writes only into the first Properties of the list. A String is set as the single value, and
     * an ArrayList is set with value count 2 whatever its size. For any other value type only the
     * attribute name is set. An empty or null list is left untouched.
     */
    public void fillAttribs(ArrayList list,String attribName,Object attribValue){
        if(list!=null && list.size()>0){
            Properties prop=(Properties)list.get(0);
            prop.put("ATTRIB_LDAP_NAME", attribName);
            if(attribValue instanceof String){
                prop.put("ATTRIB_VALUE", attribValue.toString());
            }else if(attribValue instanceof ArrayList){
                prop.put("ATTRIB_LDAP_NAME", attribName);
                prop.put("ATTRIB_VALUE_COUNT", 2L);
                prop.put("ATTRIB_VALUE", attribValue);
            }
        }

    }
    public String getValue(Hashtable h,Integer i) {
        String s = (String) h.get(i);
        // Missing values, the text "null" and the "-" placeholder all become "".
        if(s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-")){
            s = "";
        }
        return s;
    }
    protected void updateOutList() {
        if(updateList.size() > 0){
            logger.log(Level.INFO, "COUNTS : "+ updateList.size());
            // At most the first 24 buffered lines are written, and the rest are discarded by
            // clear().
            for(int i=0;i<updateList.size() && i<24;i++){
                out.write((String)updateList.get(i));
                out.flush();
            }
            updateList.clear();
        }
    }

    public void updateUI(Properties uiValues,String objectClass,String guid){

    }
    /**
     * Counts every result row. While out is available, the first 25 rows are drawn and the count
     * is refreshed for each row. While out is null only the row snippet is buffered, and
     * updateOutList later writes at most 24 of those buffered snippets.
     */
    public void updateUI(String uiArgs) {
        updatedCount++;
        if (out != null) {
            updateOutList();
            if(updatedCount <= 25)
                out.write("<script>if(this.load) updateUI(" + uiArgs + ")</script>");
            out.write("<script>if(this.load) updateCount(" + updatedCount + ")</script>");
            out.flush();
        } else {
            updateList.add("<script>if(this.load) updateUI(" + uiArgs + ")</script>");
        }
    }

    /**
     * Keeps the older signature and passes nulls for the audit arguments to the seven-argument
     * overload.
     */
    public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,String domainName,Long loginId){
        return modifyUser(result, attributeList, bean, domainName, loginId, null, null);
    }

    public String modifyUser(Hashtable result,ArrayList attributeList,AdmpInput admpInput,NativeListener listener, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj){   
        String s = "";

        return s;
    }

    /**
     * Passes null layoutProps, so the main overload answers with the access-denied text and
     * changes nothing.
     */
    public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean, String domainName,Long loginId, Hashtable audit_info, DataObject auditDataObj){
            return modifyUser(result, attributeList, bean, null, domainName, loginId, audit_info, auditDataObj);
    }
    
    /**
     * Applies the form's naming-attribute choices to one object. Each chosen attribute needs its
     * own right; its value comes from a format id. The full name is renamed separately, and the
     * remaining values are written in one directory call. Errors, partial success and unauthorised
     * attributes are joined into one message, which is audited and returned. For example,
     * layoutProps {displayName:"5", name:"0"} changes only displayName.
     */
    public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,Properties layoutProps, String domainName,Long loginId, Hashtable audit_info, DataObject auditDataObj){
        String s = "";

        // Action 1013 is required for the domain, and a form is required. Without either, nothing
        // is modified.
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1013L}) || layoutProps == null) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        } else {

            StringBuffer errorMessage = new StringBuffer();
            StringBuffer authErrorMsg = new StringBuffer();
            
            // Both SID and DN come from the fetched row. An absent or "-" value becomes "", which
            // is what the directory call then receives.
            String sid = getValue(result, 1144);//1144 for user
            String dn = getValue(result, 1004);//1004 for user
            ArrayList fullnameAttribute = new ArrayList();
            ArrayList setAttributeList = new ArrayList();
            boolean fullNameSuccess = false;

            // Resource keys used only to name the attributes refused for lack of rights in the
            // not-authorised message.
            Hashtable actionNames = new Hashtable();
            actionNames.put("displayName", "admp.deleg.hdt_deleg.cre_role.action_name.disp_name");
            actionNames.put("name", "admp.deleg.hdt_deleg.cre_role.action_name.full_name");
            actionNames.put("userPrincipalName", "admp.deleg.hdt_deleg.cre_role.action_name.logon_name");
            actionNames.put("sAMAccountName", "admp.deleg.hdt_deleg.cre_role.action_name.logon_name_pre_win_2000");

            // Hashtable enumerates keys in no defined order, so the order in which attributes are
            // applied, and in which their names appear in the messages, is not fixed.
            Enumeration e = ldapNameVsActionIds.keys();
            while(e.hasMoreElements()){
                String key = (String)e.nextElement();
                Long actionId = (Long)ldapNameVsActionIds.get(key);
                if(layoutProps.get(key)!=null){
                    String value = (String)layoutProps.get(key);
                    // A value of "0" means the attribute was not chosen. Any other value is a
                    // format id passed to getFormatValue.
                    if(!value.equalsIgnoreCase("0")){
                        // Delegation is looked up per attribute, because each naming attribute has
                        // its own action id and therefore its own delegated OUs.
                        HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                        // Each naming attribute needs both its own action right and an authorised
                        // DN. Unauthorised ones are listed in the message and skipped while the
                        // others continue.
                        if(!(ClientUtil.checkAuthorization(domainVsIds, domainName, actionId.longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))){
                            if(!authErrorMsg.toString().isEmpty()){
                                authErrorMsg.append(", ");
                            }
                            authErrorMsg.append(rb.getString((String)actionNames.get(key)));
                            continue;
                        }
                        // The form value is a format id, which is resolved against this object's
                        // row. A non-numeric form value makes new Long throw
                        // NumberFormatException, which this method does not catch.
                        value = FormatClientUtil.getFormatValue(new Long(value), result, domainName, "");
                        // Empty, "." and ".." results are rejected as names.
                        if (value != null && !value.equalsIgnoreCase("") && !value.equals(".") && !value.equals("..")) {
                            if(key.equals("name")){
                                try{
                                    fullNameSuccess = true;
                                    logger.log(Level.INFO, "MODIFY Full Name :  "+ dn +" value : "+ value +" ATTRIBUTELIST : "+ attributeList);
                                    Properties p = new Properties();
                                    p.put("ATTRIB_VALUE", value);
                                    p.put("ATTRIB_LDAP_NAME", "fullName");
                                    fullnameAttribute.add(p);
                                    // The full name is changed separately and immediately. A later
                                    // failure of the other attributes does not roll it back.
                                    ADHandlerForMgmt.modifyUserFullName(domainName, loginId, dn, value, attributeList);
                                }catch(LocalizedException le){
                                    if(errorMessage.length() > 0)
                                        errorMessage.append(", ");
                                    errorMessage.append(le.getMessage(rb));
                                }catch(Exception ex){
                                    if(errorMessage.length() > 0)
                                        errorMessage.append(", ");
                                    errorMessage.append(ex.getMessage());
                                }
                            }else if(key.equals("userPrincipalName")){
                                try{
                                    String domainDNSName = (String)layoutProps.get("mailDomain");
                                    setAttributeList.add(getAttributeProps(key, value+"@"+domainDNSName));
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }else if(key.equals("sAMAccountName")){
                                // The reference comparison with "" is true only when the validator
                                // returns the literal empty string; any other return is treated as
                                // error text.
                                String validationErrorMsg = FcValidation.doSamAccountNameValidation("sAMAccountName", value, rb);
                                if(validationErrorMsg == ""){
                                    // The pre-Windows-2000 logon name is cut to 20 characters. A
                                    // 25-character value keeps its first 20.
                                    if(value.length() >= 20){
                                       value = value.substring(0,20);
                                    }
                                    setAttributeList.add(getAttributeProps(key, value));
                                }else{
                                    if(errorMessage.length() > 0)
                                        errorMessage.append(", ");
                                    errorMessage.append(validationErrorMsg);
                                }
                            }else{
                                // displayName, the remaining key, is set with the formatted value
                                // as it is.
                                setAttributeList.add(getAttributeProps(key, value));
                            }
                        }else {
                            if(errorMessage.length() > 0)
                                errorMessage.append(", ");
                            String emptyMessage = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.empty_string"),key);
                            errorMessage.append(emptyMessage);
                        }
                    }
                }
            }
            logger.log(Level.INFO, " dnDomainNameMap and the LIST : "+ domainName);
            logger.log(Level.INFO, "MODIFY USER, DOMAIN :  "+ domainName+" SID : "+ sid + " ATTRIBUTELIST : "+ setAttributeList);
            // With nothing to set and no full-name change, the generic failure text is placed
            // before any collected errors.
            if(setAttributeList.size() == 0){
                if(!fullNameSuccess){
                    errorMessage.insert(0, rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured"));
                }
            }else{
                try{
                    // All collected attributes are written in one call keyed by SID and DN. If it
                    // succeeds while some attributes had errors, the partial-success prefix is put
                    // before those errors.
                    ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
                    if(errorMessage.length() > 0)
                        errorMessage.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+" : ");
                }catch(LocalizedException le){
                    // A failed write puts the failure text first, followed by any per-attribute
                    // errors. The full name may already have changed.
                    errorMessage.insert(0,MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
                }
                catch(Exception e1){
                    errorMessage.insert(0,MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e1.getMessage()));
                }
            }
            
            if(!authErrorMsg.toString().isEmpty()){
                errorMessage.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }
            // The technical audit records the attributes attempted, including the full name, and
            // the final error text. audit_info must supply object_id.
            TechAuditAPI.getInstance().auditUserModification(loginId,
                    rb.getString("admp.mgmt.user_mgmt.naming_attribs.mgmtname.naming_attribs"), getValue(result,1010),
                    domainName, setAttributeList, fullnameAttribute, new ArrayList(), errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj, rb);
            // An empty error buffer is the only success signal. Any unauthorised attribute makes
            // the whole result read as an error.
            if(errorMessage.length() == 0){
                s = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
            }else{
                s = errorMessage.toString();
            }
        }

        return s;
    }

    /**
     * Prepares the CSV result columns: picks the key attribute, keeps up to four key-type columns
     * from the uploaded attributes, adds a password column for report 1019 when the form resets
     * passwords, and always appends the status and message columns.
     */
    public void initAttributeLists(ReportBean bean,HttpServletRequest request){
        ArrayList<Hashtable> attributeList = (ArrayList)(bean.get("attributeList"));
        String keyLdapName = null;
        // The first name in KEY_LDAP_NAMES order that appears in the attribute list becomes the
        // CSV key. It stays null if none appears.
        for (String ldapName : CommonUtil.KEY_LDAP_NAMES) {
            for (Hashtable hash : attributeList){
                String str = (String)hash.get("ATTRIB_LDAP_NAME");
                if (str.equalsIgnoreCase(ldapName)){
                    keyLdapName = str;
                    break;
                }
            }
            if (null != keyLdapName)
                break;
        }
        bean.set("keyLdapName",keyLdapName);
        ArrayList resultAttributeList=new ArrayList();
        ArrayList resultLdapNameList=new ArrayList();
        // For each uploaded attribute the key names are compared in turn, and a match is added to
        // the result columns. The size check runs after every comparison, so the fourth match ends
        // both loops.
        outer:for(Hashtable hash:attributeList){
            String attribLdapName = (String) hash.get("ATTRIB_LDAP_NAME");
            for (String ldapName : CommonUtil.KEY_LDAP_NAMES){
                if (attribLdapName.equalsIgnoreCase(ldapName)){
                    resultAttributeList.add(hash);
                    resultLdapNameList.add(attribLdapName);
                }
                // At most four key attributes are kept in the result column list.
                if (resultAttributeList.size() == 4)
                    break outer;
            }
        }
        Integer reportId=(Integer)bean.get("reportId");
        // Only report 1019 looks at the form. Without a form bean in the session no password
        // column is added.
        if(reportId.intValue()==1019){
            HttpSession session=request.getSession();
            FcExecuteFormBean executeFormBeanObject = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
            if(executeFormBeanObject != null){
                FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
                iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                FcADBulkMgmtListener mgmtListener = ((FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener());
                mgmtListener.setRb(rb);
                Properties layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
                if(layoutProps.get("resetPasswordProps")!=null){
                    Hashtable hash3 = new Hashtable();
                    hash3.put("RELATIONAL_TYPE", new Integer(0));
                    hash3.put("ATTRIB_COLUMN_NAME","PASSWORD");
                    hash3.put("ATTRIB_LDAP_NAME","password");
                    hash3.put("ATTRIB_DISP_NAME","Password");
                    hash3.put("ATTRIB_ID",new Integer(1047));
                    resultAttributeList.add(hash3);
                }
            }
        }

        // CREATION_STATUS and CREATION_MESSAGE are appended after the key columns, so the status
        // columns are always last.
        Hashtable<String, Object> hash1 = new Hashtable<>();
        hash1.put("RELATIONAL_TYPE", 0);
        hash1.put("ATTRIB_COLUMN_NAME", "CREATION_STATUS");
        hash1.put("ATTRIB_LDAP_NAME", "Creation Status");
        resultAttributeList.add(hash1);

        Hashtable<String, Object> hash2 = new Hashtable<>();
        hash2.put("RELATIONAL_TYPE", 0);
        hash2.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
        hash2.put("ATTRIB_LDAP_NAME", "Status");
        hash2.put("ATTRIB_DISP_NAME", "admp.mgmt.common.text.status");
        resultAttributeList.add(hash2);

        bean.set("resultAttributeList",resultAttributeList);
    }

    /**
     * Fills one sorted page of CSV rows from request properties. FROM_INDEX, the bean's RANGE and
     * "ascending" must all be present. The sort column defaults to CREATION_MESSAGE.
     */
    public void setCSVRowsForModifiedList(HttpServletRequest request,ReportBean bean,String operation,Hashtable requestProperties){
        ArrayList<Hashtable> attributeList = new ArrayList();
        Integer range = ((Integer)bean.get("RANGE"));
        Long startIndex = (Long)requestProperties.get("FROM_INDEX");
        Criteria crit = null;
        SortColumn sortColumn = null;
        crit = getSelectedCriteria(bean);
        attributeList=((ArrayList)bean.get("resultAttributeList"));
        String modifyResultColumn = (String)requestProperties.get("modifyResultColumn");
        String ascending = (String)requestProperties.get("ascending");
        if(modifyResultColumn==null || modifyResultColumn.equals(""))
            modifyResultColumn="CREATION_MESSAGE";
        // The ascending text is parsed with Boolean's rules, so anything but "true" (ignoring
        // case) sorts descending. The icon check just below compares with "true" exactly.
        sortColumn = new SortColumn(new Column(CSVUserBean.USER_ATTRIBUTE_TABLE, modifyResultColumn), new Boolean(ascending).booleanValue());
        if(ascending.equals("true"))
            request.setAttribute("sortImage", "images/sortdown.gif");
        else
            request.setAttribute("sortImage", "images/sortup.gif");

        // The count and the page use the same selection criteria, so recordsCount matches the rows
        // available for paging.
        Integer count = AddUserHandler.getInstance().getCount(generationId, crit);
        request.setAttribute("recordsCount", count);

        ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(generationId, attributeList, startIndex.intValue(), range.intValue(), sortColumn,crit, reportId);
        request.setAttribute("result", userDetailsList);
        request.setAttribute("modifyResultColumn", modifyResultColumn);
    }

    /**
     * For "showList" it reads every row but only the key attribute column, with no paging or
     * count. For any other operation it reads a sorted page of the result columns and sets the
     * count.
     */
    public void setCSVRows(HttpServletRequest request,ReportBean bean,String operation){
        ArrayList<Hashtable> attributeList = new ArrayList();
        int startIndex=-1;
        int range=0;
        Criteria crit = null;
        SortColumn sortColumn = null;
        if(operation.equalsIgnoreCase("showList")){
            if(bean.get("keyLdapName")!=null){
                Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", bean.get("keyLdapName"));
                attributeList.add(attributesdetails);
            }
        }else{
            crit = getSelectedCriteria(bean);
            attributeList=((ArrayList)bean.get("resultAttributeList"));
            range = ((Integer)bean.get("RANGE"));
            startIndex = ((Long)bean.get("FROM_INDEX")).intValue();
            String modifyResultColumn = (String)bean.get("modifyResultColumn");
            if(modifyResultColumn==null || modifyResultColumn.equals(""))
                modifyResultColumn="CREATION_MESSAGE";
            bean.set("modifyResultColumn", modifyResultColumn);
            String ascending = (String)bean.get("ascending");
            sortColumn = new SortColumn(new Column(CSVUserBean.USER_ATTRIBUTE_TABLE, modifyResultColumn), (new Boolean(ascending)).booleanValue());
            if(ascending.equals("true"))
                request.setAttribute("sortImage", "images/sortdown.gif");
            else
                request.setAttribute("sortImage", "images/sortup.gif");

            Integer count = AddUserHandler.getInstance().getCount(generationId, crit);
            request.setAttribute("recordsCount", count);
        }
        if(attributeList!=null && !attributeList.isEmpty()){
            // A single empty attribute description, as when the key attribute's details were not
            // found, yields an empty result instead of a query.
            if(attributeList.size() == 1 && attributeList.get(0).size()==0){
                request.setAttribute("result", new ArrayList<Hashtable>());
            }else{
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(generationId, attributeList, startIndex, range, sortColumn,crit, reportId);
                request.setAttribute("result", userDetailsList);
            }
        }else{
            request.setAttribute("result",new ArrayList<Hashtable>());
        }
    }

    /**
     * CSV counterpart of modifyUser. The selectedSid array here holds USER_INDEX values. The
     * matching uploaded rows are read and a ModifyCSVAction is started with object type 1.
     */
    public void modifyCSVUser(HttpServletRequest request,ReportBean bean){
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String hostId = request.getRemoteHost();
        Object object = null;
        if(isLayoutBulkMgmt)
            object = session.getAttribute("FcExecuteFormBean");
        authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        domainVsIds = authObject.getDomainActionMap();
        authorizedDomainOUHash = authObject.getDomainOUsMap();
        try{
            if(isCompleted == false){
                return;
            }
            isCompleted = false;
            continueAction = true;
            ArrayList list = null;
            JSONObject jsonObject = new JSONObject(request.getParameter("selectedSid").toString().trim());
            JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");
            String[] sidArray = new String[selectedSidArray.length()];
            for(int j = 0; j < selectedSidArray.length(); j++){
            	sidArray[j] = selectedSidArray.getString(j);
            }
            Criteria crit = getSelectedUserIndexCriteria(sidArray);
            ArrayList<Hashtable> attributeList=((ArrayList)bean.get("attributeList"));
            // Reads all selected rows with the uploaded attribute columns: start index -1 and
            // range 0, with no sorting.
            list = AddUserHandler.getInstance().getUserDetailsList(generationId, attributeList, -1, 0, null, crit, reportId);
            ModifyCSVAction action = new ModifyCSVAction(loginId,hostId,bean,object,list,1);
            action.start();
        }catch(Exception e){
            e.printStackTrace();
            isCompleted = true;
        }
    }

    /**
     * Returns the last value of a multi-valued attribute from the first Properties in the list.
     * For example, mail = ["a", "b"] gives "b". A null key, absent attribute or empty list gives
     * "". The list must contain at least one element.
     */
    protected String getValue(ArrayList values,String key){
        Properties p = (Properties)values.get(0);
        String str="";
        if(key==null || p==null)
            return str;
        if(p.get(key)==null)
            return str;
        ArrayList l = (ArrayList)p.get(key);
        if(l==null || l.size()==0)
            return str;
        str = (String)l.get(l.size()-1);
        return str;
    }

    /**
     * Finds one CSV row's object in the directory, takes its GUID, reloads its row from the base
     * table, saves its DN in audit_info, and then calls modifyUser with or without the form. Any
     * exception, including none or several directory matches, is audited as a failure and its
     * message returned.
     */
    public String modifyCSVUser(String searchString,ReportBean bean,Properties layoutProps,String defaultNamingContext,Long loginId, Hashtable audit_info, DataObject auditDataObj,ArrayList attriibuteList){
        String str = null;
        try{
            String message = "";
            // This report attribute list, plus the key attribute, is passed to modifyUser. The
            // directory search uses the list the caller passed instead.
            ArrayList attib = getReportAttributeList();
            if(!attib.contains((String)bean.get("keyLdapName"))){
                attib.add((String)bean.get("keyLdapName"));
            }
            Properties prop = getAttributeValues(domainName,defaultNamingContext, loginId, attriibuteList, searchString);
            logger.log(Level.INFO," User Properties for Modify CSV User with the attributes, "+attib+" is : "+ prop);
            // A result without a GUID is reported as no object present and gets no audit failure
            // entry.
            String guid = getGuid(prop);
            if(guid == null){
                reportLogger.log(Level.INFO,"SID is NULL for the Properties : "+ prop);
                return rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
            }else{
                ArrayList attributeList =  getModifiedViewColumns(reportId);
                if(!reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
                    attributeList.add(getSIDProps());
                }
                addDNProps(attributeList);
                // Criteria on the base table's key column with the object's GUID. The columns read
                // are the modified view columns plus SID and DN, as in modifyUser.
                Criteria crit = new Criteria(new Column(baseTableName, tableKey), guid, 0);
                ArrayList list = DBObjectUtil.getObjects(baseTableName,"UNIQUE_ID", attributeList, crit);
                // An object found in the directory but missing from the base table also asks the
                // user to regenerate the report.
                if(list.size() == 0){
                    return rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present")+rb.getString("admp.reports.reports_to_mgmt.text.regenerate_for_updated_results");
                }else{
                    Hashtable result = (Hashtable)list.get(0);
                    audit_info.put("distinguishedName", getValue(result, 1004));
                    // A null layout means no form, so the overload without layoutProps is used.
                    // With the main overload that produces the access-denied message.
                    if(layoutProps == null){
                        message = modifyUser(result,attib,bean,domainName, loginId, audit_info, auditDataObj);
                    }else{
                        message = modifyUser(result,attib,bean,layoutProps,domainName, loginId, audit_info, auditDataObj);
                    }
                    str = message;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            String errMsg = e.getMessage();
            auditFailure(audit_info, auditDataObj, errMsg);
            str = errMsg;
        }
        return str;
    }
    
    /**
     * Records a failed modification in the technical audit using the action name from the batch's
     * audit header and the object's name and domain from its audit row. The audit call is chosen
     * by report type: contact, OU, or user for all others. Any failure here is only printed.
     */
    public void auditFailure(Hashtable audit_info, DataObject auditDataObj, String errMsg){
        try{
    	 Integer[] contactReportIds = {3003,3004,3005,3006,3013,3014,3015};
  	      List<Integer> contactReportIdsList = Arrays.asList(contactReportIds);
  	      Integer[] ouReportIds = {9006,9007};
  	      List<Integer> ouReportIdsList = Arrays.asList(ouReportIds);
        Long obj_id = (Long) audit_info.get("object_id");
        Row auditRow = auditDataObj.getRow("ADSMAuditDetails");
        Row objRow = auditDataObj.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), obj_id, 0));
          if(contactReportIdsList.contains(reportId)){
        TechAuditAPI.getInstance().auditContactModification(loginId,
        		(String) auditRow.get("ACTION_NAME"), (String) objRow.get("OBJECT_NAME"),
        		(String)objRow.get("OBJECT_DOMAIN"), new ArrayList(), new ArrayList(), new ArrayList(), errMsg,obj_id,auditDataObj, rb);
        }else if(ouReportIdsList.contains(reportId)){
            TechAuditAPI.getInstance().auditOUModification(loginId,
            		(String) auditRow.get("ACTION_NAME"), (String) objRow.get("OBJECT_NAME"),
            		(String)objRow.get("OBJECT_DOMAIN"), new ArrayList(), new ArrayList(), new ArrayList(), errMsg,obj_id,auditDataObj, rb);	
        }else{
    	    TechAuditAPI.getInstance().auditUserModification(loginId,
          		 (String) auditRow.get("ACTION_NAME"), (String) objRow.get("OBJECT_NAME"),
          		 (String)objRow.get("OBJECT_DOMAIN"), new ArrayList(), new ArrayList(), new ArrayList(), errMsg,obj_id,auditDataObj, rb);
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable uiValues){
        addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues, null, null);
    }
    /**
     * Builds rows for every table of the report from one object's directory properties. A null
     * reportId falls back to the listener's. The five-argument form passes a null tableKey, which
     * always takes the second branch.
     */
    public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Hashtable uiValues,Integer reportId,String tableKey){
        try{
            reportId = (reportId == null ? this.reportId : reportId);
            // An OBJECT_ID key selects the "O365User" table set and passes tableKey as the temp
            // key as well, so the rows are keyed by object id instead of the default temp key.
            if(tableKey!=null && tableKey.equalsIgnoreCase("OBJECT_ID")) {
                ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, "O365User");
                ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
                for(int i=0; i<tableNames.size(); i++){
                    String tableName = (String)tableNames.get(i);
                    ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
                    if(writerTableList == null || !writerTableList.contains(tableName)){
                        createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, tableKey, guid, tableKey);
                    }
                }
            } else {
                ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
                int baseTableIndex = tableNames.indexOf(baseTableName);
                // The base table is moved to the front so its row is created before the dependent
                // tables.
                if(baseTableIndex > 0){
                    tableNames.remove(baseTableIndex);
                    tableNames.add(0, baseTableName);
                }
                ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
                for(int i=0; i<tableNames.size(); i++){
                    String tableName = (String)tableNames.get(i);
                    ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
                    // Writer tables are excluded, so no rows are built for them here.
                    if(writerTableList == null || !writerTableList.contains(tableName)){
                        createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, tableKey, guid);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap,Hashtable relationalTableRowMap, Properties prop,  String tableKey, String guid) throws Exception {
        createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, tableKey, guid, null);
    }    
    /**
     * Turns one object's properties into rows for one table. Non-relational attributes fill a
     * single row, using "-" or null when empty. Relational attributes produce one row per value
     * index. The finished rows go to tableRowMap or relationalTableRowMap, keyed by table name,
     * with guid written in the temp key column.
     */
    public void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap,Hashtable relationalTableRowMap, Properties prop,  String tableKey, String guid, String tempKey) throws Exception{
        ArrayList rowList = new ArrayList();
        ArrayList values = null;
        ArrayList multipleTableRowList = new ArrayList();
        Integer relationalType = null;
        Row r = null;
        // Without an explicit temp key, the listener's tempTableKey column holds the object's
        // GUID.
        tempKey = (tempKey == null ? tempTableKey : tempKey);
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        for(int j=0; j<attributeList.size(); j++) {
            Properties p = (Properties)attributeList.get(j);
            String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
            Integer attributeId = (Integer)p.get("ATTRIB_ID");
            relationalType = (Integer)p.get("RELATIONAL_TYPE");
            // The SERVICES column of the license mapping table is skipped because those rows are
            // filled from attribute 17018 below.
            if((tableName.equalsIgnoreCase("O365UserLicenseServiceMapping") && columnName.equalsIgnoreCase("SERVICES"))){
                continue;
            }else{
                // When toBeExecutedAttributeList is set, as Action.run does, only attributes in it
                // are written. When it is null, every attribute of the table is written.
                if(toBeExecutedAttributeList != null && !toBeExecutedAttributeList.contains(ldapName)){
                    continue;
                }
            }
            values = (ArrayList)prop.get(ldapName);
            values = getDBCustomizedValues(columnName, ldapName, prop);
            // Custom-detail tables convert raw values according to each column's definition before
            // they are stored.
            if(tableName.endsWith("CustomDetails")) {
                ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
                values = getCustomFieldValues(values, colDef, rb);
            }
            if(relationalType.equals(new Integer(1))) {
                if(values != null && !values.isEmpty()) {
                    // For example, relational columns A = [x, y] and B = [p, q] give two rows,
                    // (A=x, B=p) and (A=y, B=q), each carrying the GUID.
                    for(int k=0; k<values.size(); k++) {
                        
                        // Attribute 17018 holds Properties keyed by one license, each mapped to a
                        // list of service plans. One row is written per plan.
                        if(attributeId.equals(17018)){
                            Properties licenseDetails = (Properties)values.get(k);
                            Enumeration e = licenseDetails.propertyNames();
                            String licensevalue = (String) e.nextElement();
                            ArrayList servicePlans = (ArrayList) licenseDetails.get(licensevalue);
                            for(int i = 0; i< servicePlans.size(); i++){
                            Row r1 = new Row(tableName);
                            String servicePlan = (String) servicePlans.get(i);
                            r1.set(columnName, licensevalue);
                            r1.set("SERVICES", servicePlan);
                            r1.set(tempKey, guid);
                            multipleTableRowList.add(r1);
                            }
                        }else{
                        String value = (String)values.get(k);
                        Row r1 = null;
                        // Relational values at the same index share one row across columns, so
                        // each index becomes one multi-column row.
                        if(multipleTableRowList.size()>k) {
                            r1 = (Row) multipleTableRowList.get(k);
                        } else {
                            r1 = new Row(tableName);
                            multipleTableRowList.add(k,r1);
                        }
                        r1.set(columnName,value);
                        r1.set(tempKey,guid);
                    }
                }
                }else if(attributeId.equals(17019)){
                    continue;
                }else {
                    // A relational attribute with no values puts "-" on the single row. For 17018
                    // that row is dropped, and the table is registered with this method's rowList,
                    // the same list that is filled at the end.
                    if(r == null) {
                        r= new Row(tableName);
                    }
                    r.set(columnName,"-");
                    if(attributeId.equals(17018)){
                        r = null;
                       relationalTableRowMap.put(tableName, rowList);
                    }
                }


            }else{
                // A single-valued column stores only the first value, even when more are present.
                if(values != null && !values.isEmpty()) {
                    if(r == null) {
                        r= new Row(tableName);
                    }
                    r.set(columnName,values.get(0));
                }else {
                    if(r == null) {
                        r= new Row(tableName);
                    }
                    // Attributes 17080 and 17342 store null when empty. Other empty attributes
                    // store "-".
                    if(attributeId.equals(17080) || attributeId.equals(17342)){
                        r.set(columnName, null);
                    }else{
                    r.set(columnName,"-");
                }
            }
        }
    }
        if(r != null) {
            r.set(tempKey,guid);
            rowList.add(r);
        }
        // The single row is listed before the per-index relational rows.
        if(multipleTableRowList.size()>0) {
            rowList.addAll(multipleTableRowList);
        }
        // The table type is taken from the last attribute processed. A NullPointerException occurs
        // if attributeList is empty.
        if(relationalType.equals(new Integer(0))) {
            tableRowMap.put(tableName,rowList);
        }else {
            if(rowList.size() > 0){
                relationalTableRowMap.put(tableName,rowList);
            }
        }



    }

    
    protected Properties getAttributeValues(String domainName,String defaultNamingContext, Long loginId, ArrayList attributeList, String searchString) throws Exception{
        return getAttributeValues(domainName, defaultNamingContext, loginId, attributeList, searchString, new Hashtable());
    }
    
    /**
     * Finds exactly one object for the search string from the naming context, and then applies
     * delegation. With no delegated OUs every match qualifies. Otherwise the object's OU must
     * equal or lie under a delegated OU, or the OU-delegation rules apply. It returns that
     * object's properties or throws.
     */
    protected Properties getAttributeValues(String domainName,String defaultNamingContext, Long loginId, ArrayList attributeList, String searchString, Hashtable errorInfo) throws Exception{
        ArrayList values = null;
        ArrayList ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
        if(ouAndExcludeMap != null){
            // setReturnData(true) is paired with setReturnData(false) after the search. An
            // exception thrown in between skips the reset.
            this.setReturnData(true);
            ouList = new ArrayList(ouAndExcludeMap.keySet());
        }
        // distinguishedName is added to the caller's list so the delegation check below can read
        // the object's DN.
        if(!attributeList.contains("distinguishedName")){
            attributeList.add("distinguishedName");
        }
        Long startTime = System.currentTimeMillis();
        values = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,loginId), defaultNamingContext, attributeList, searchString);
        logger.log(Level.INFO, "Time taken to fetch object details ::: "+ (System.currentTimeMillis() - startTime.longValue()));
        // Only the first match is checked against the delegated OUs. A search returning several
        // objects still ends in the duplicate error below when that first one is delegated.
        if(ouList.size() > 0){
            logger.log(Level.FINE," Object Values : "+ values + " for the search : "+ searchString +", with the DN :  "+ defaultNamingContext);
            if(values.size() > 0){
                Properties props = (Properties)values.get(0);
                String objectOUDN = "";
                ArrayList objectDN = (ArrayList)props.get("distinguishedName");
                if(objectDN != null){
                    objectOUDN = DirectoryObjectUtil.getOUNameFromDN((String)objectDN.get(0));
                }
                boolean isDelegated = false;
                for(Object o : ouList){
                    String ouDN = (String)o;
                    if(ouAndExcludeMap != null){
                        // With OU-based delegation an exact OU match always qualifies, while a
                        // parent OU qualifies only when its map value is false, which means child
                        // OUs are not excluded. The flag taken is the one stored for the object's
                        // own OU, which can be null when only a parent matched.
                        if(ouDN.equals(objectOUDN) || (!(Boolean)ouAndExcludeMap.get(ouDN) && objectOUDN.endsWith(ouDN))){
                            setIsExcludeChildOU((Boolean)ouAndExcludeMap.get(objectOUDN));
                            isDelegated = true;
                        }
                    }else if(ouDN.equals(objectOUDN) || objectOUDN.endsWith(ouDN)){
                        isDelegated = true;
                    }
                }
                if(isDelegated == false){
                    // An object found outside every delegated OU is treated as not found, so the
                    // caller gets the same "does not exist or access denied" message.
                    values = null;
                }

            }
        }
        setReturnData(false);
        logger.log(Level.FINE," Object Values : "+ values + " for the search : "+ searchString +", with the OUs :  "+ ouList);
        // Exactly one match is required. Zero matches throws; more than one sets hasDuplicates in
        // errorInfo, when given, before throwing.
        if(values == null || values.size()==0){
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied"));
        } else if(values.size() > 1){
            if (null != errorInfo)
                errorInfo.put("hasDuplicates", true);
            throw new Exception(rb.getString("admp.mgmt.common.statmsg.search_returns_more_than_one_value"));    
        }

        return (Properties)values.get(0);
    }

    /**
     * Search variant for many CSV rows at once. It searches each delegated OU separately, or the
     * naming context when none are delegated. When real-time attributes are present, it then keeps
     * only the objects whose key value matches exactly one fetched object.
     */
    protected ArrayList getAttributeValuesList(String domainName,String defaultNamingContext, Long loginId, ArrayList attributeList, String searchString, ArrayList<HashMap> chunkArray, boolean isRealTimeAttrPresent, Hashtable errorInfo) throws Exception{
        ArrayList objectList = new ArrayList();
        ArrayList uniqueObjectsList = new ArrayList();
        ArrayList ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
        if(ouAndExcludeMap != null){
            this.setReturnData(true);
            ouList = new ArrayList(ouAndExcludeMap.keySet());
        }
        
        // With no delegated OUs the search runs once from the naming context. Otherwise it runs
        // once per OU, and results from overlapping OUs are concatenated without removing
        // duplicates.
        if(ouList.size() == 0){
            objectList = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,loginId), defaultNamingContext, attributeList, searchString);
        }else{
            for(int i=0;i<ouList.size();i++){
                ArrayList objList = null;
                String distinguishedName  = (String)ouList.get(i);
                // With OU delegation each OU is searched through this listener with that OU's
                // exclude flag set, so its excluded child OUs are skipped during the search.
                if(ouAndExcludeMap != null){
                    this.setIsExcludeChildOU((Boolean)ouAndExcludeMap.get(distinguishedName));
                    objList = ADHandler.GetObjectsWithListener(HDTDomainHandler.getConfiguredValues(domainName,loginId), distinguishedName, attributeList, searchString, this);
                }else{
                    objList = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,loginId), distinguishedName, attributeList, searchString);
                }
                logger.log(Level.FINE," Object Values : "+ objList + " for the search : "+ searchString +", with the DN :  "+ distinguishedName);
                objectList.addAll(objList);
            }
        }
        setReturnData(false);
        logger.log(Level.FINE," Object Values : "+ objectList + " for the search : "+ searchString +", with the OUs :  "+ ouList);
        if(objectList == null || objectList.size()==0){
             throw new Exception(rb.getString("admp.mgmt.common.statmsg.cannot_retrieve_object_does_not_exist_or_access_denied"));
        }
        // Without real-time attributes, the raw search results are returned unfiltered and
        // chunkArray is ignored.
        if(!isRealTimeAttrPresent){
            return objectList;
        }
        // Each CSV key value must match exactly one fetched object (case-insensitive). A value
        // with two or more matches sets hasDuplicates and is dropped, and a value with no match is
        // dropped silently, so the returned list can be shorter than chunkArray.
        for(HashMap ldapVsValueMap : chunkArray) {
            String keyLdapName = (String) ldapVsValueMap.get("keyLdapName");
            String keyLdapValue = (String) ldapVsValueMap.get("keyLdapValue");
            Long uniqueId = (Long) ldapVsValueMap.get("UNIQUE_ID");
            Integer uniqueCounter = 0;
            Properties objectProp = null;
            for (int objectIndex = 0; objectIndex < objectList.size(); objectIndex++){
                Properties iterProp = (Properties)objectList.get(objectIndex);
                String value = StrUtil.getString(iterProp,keyLdapName);
                if (keyLdapValue.equalsIgnoreCase(value)){
                    objectProp = iterProp;
                    if (null != uniqueId)
                        objectProp.put("UNIQUE_ID", uniqueId);
                    if (++uniqueCounter > 1){
                        errorInfo.put("hasDuplicates", true);
                        sIMFLogger.log(Level.INFO, "Duplicate values found for keyLdapName - " + keyLdapName + " and value is - " + keyLdapValue);
                        break;
                    }
                }
            }
            if (uniqueCounter == 1)
                uniqueObjectsList.add(objectProp);
        }
        return uniqueObjectsList;
    }

    /**
     * Criteria on the CSV user table's USER_INDEX column with the given index strings, used to
     * read the selected CSV rows.
     */
    public Criteria getSelectedUserIndexCriteria(String[] selectedUserIndex){
        Column col = Column.getColumn(CSVUserBean.USER_ATTRIBUTE_TABLE,"USER_INDEX");
        Criteria criteria = new Criteria(col,selectedUserIndex, 8);
        return criteria;

    }

    public Criteria getSelectedCriteria(ReportBean bean){
        Criteria crit=null;
        String selectAllUsers = (String)bean.get("selectAllUsers");
        ArrayList deSelectedSIDs = (ArrayList)bean.get("deSelectedSIDs");
        reportLogger.log(Level.INFO,"SELECT ALL USERS : "+ selectAllUsers);
        // When select-all is off, the criteria include the chosen indexes. When it is on, they
        // exclude the deselected ones, or are null to mean all rows.
        if(selectAllUsers.equals("false")){
            // Selected and deselected values are parsed as longs, so a non-numeric entry throws
            // NumberFormatException. selectAllUsers must be present.
            ArrayList objectIdList = (ArrayList)bean.get("selectedSIDs");
            Long[] objectIds = new Long[objectIdList.size()];
            for(int i=0;i<objectIdList.size();i++){
                objectIds[i] = new Long(Long.parseLong((String)(objectIdList.get(i))));
            }
            Column col = new Column(CSVUserBean.USER_ATTRIBUTE_TABLE, "USER_INDEX");
            crit = new Criteria(col, objectIds, 8);
        }else{
            if(deSelectedSIDs.size()>0){
                Long[] objectIds = new Long[deSelectedSIDs.size()];
                for(int i=0;i<deSelectedSIDs.size();i++){
                    objectIds[i] = new Long(Long.parseLong((String)(deSelectedSIDs.get(i))));
                }

                Column col = new Column(CSVUserBean.USER_ATTRIBUTE_TABLE, "USER_INDEX");
                crit = new Criteria(col, objectIds, 9);
            }
        }
        reportLogger.log(Level.FINE,"CRIT for SELECT ALL USERS : "+ crit);
        return crit;
    }

    /**
     * Without a generation id, the most recent generation of report 1019 for login 1 is used
     * before the table properties are built.
     */
    protected void setTableProps(String domainName){
        if (null == generationId){
            generationId = ReportHandler.getRecentlyGeneratedReports(1019, 1L);
        }
        setTableProps(domainName,generationId);
    }

    protected void setTableProps(String domainName, Long genId){
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", baseTableName);
        tableProps.put("generationId", genId);
        tableProps.put("domainName", domainName);
        tableProps.put("resultTableName", resultTableName);
        tableProps.put("resultHandling", "addOrUpdate");
    }

    /**
     * Registers this listener's object ids for queue updates and its result table for result
     * updates, keeping the ids in queueRegID and resultRegID. The workers call it before handling
     * any object.
     */
    protected void registerQueue(){
        ArrayList objectIds = getObjIdList();
        queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
        resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
    }

    /**
     * Allows an object when the caller has no delegated OUs for the domain. Otherwise the object's
     * DN is read by GUID and must lie under a delegated OU of this domain. For example, OU
     * "OU=Sales,DC=corp,DC=com" in domain "DC=corp,DC=com" allows
     * "CN=Ann,OU=Sales,DC=corp,DC=com". Any failure during the lookup returns false.
     */
    public boolean checkAuthorization(String domainName, Long loginId, String guid){
        boolean ret = false;
        ArrayList ouList = (ArrayList) authorizedDomainOUHash.get(domainName);
        // When OU-based delegation is active, its delegated OUs replace the per-domain OU list
        // entirely.
        if(ouAndExcludeMap != null){
            ouList = new ArrayList(ouAndExcludeMap.keySet());
        }
        try{
            // An empty OU list means the caller has no OU-level delegation for this domain, so
            // every object is allowed without a directory lookup.
            if(ouList.size() == 0){
                //Not delegated case
                ret = true;
            }else{
                ArrayList attribList = new ArrayList();
                attribList.add("distinguishedName");
                // Strips the surrounding braces from a braced GUID: "{ab-cd}" becomes "ab-cd". A
                // GUID without braces yields indexOf -1 + 1 = 0, so the start is kept, but
                // lastIndexOf("}") of -1 makes substring throw; the catch below then returns
                // false.
                guid = guid.substring(guid.indexOf("{") + 1, guid.lastIndexOf("}"));
                Properties prop = ADHandler.getObjectFromGUID(domainName, loginId, guid, attribList);
                // The first distinguishedName value is taken. A null result from the lookup
                // throws, and the catch below turns that into false.
                String dn = (String)((ArrayList)prop.get("distinguishedName")).get(0);
                for(int i=0;i<ouList.size();i++){
                    String distinguishedName  = (String)ouList.get(i);
                    String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                    // An OU is considered only when it lies in this object's domain, so a
                    // delegated OU from another domain cannot authorise an object here. Matching
                    // is a case-insensitive suffix test on the DN.
                    if(distinguishedName.toLowerCase().endsWith(domainDN.toLowerCase())){
                        if(dn.toLowerCase().endsWith(distinguishedName.toLowerCase())){
                            ret = true;
                            break;
                        }
                    }
                }
            }
            
        }catch(Exception e){
        	 e.printStackTrace();
        }
        return ret;
    }

    /**
     * Search worker started by search. It searches each container in turn with this listener
     * receiving the results, and updates the queue after each container.
     */
    protected class Action extends java.lang.Thread{
        private ArrayList containerList = null;
        private NativeListener listener = null;
        private String searchString = null;
        private Hashtable excludeChildOUHash = null;
        private ArrayList attributeList = null;
        private Long loginId = null;

        public Action(Long loginId,ArrayList list,ArrayList attrib,String s,NativeListener li,Hashtable exculdeChildOUHash, String threadName){
            super();
            this.loginId = loginId;
            containerList = list;
            listener = li;
            searchString = s;
            excludeChildOUHash = exculdeChildOUHash;
            attributeList = attrib;
            super.setName(threadName);
        }

        @Override
        public void run(){
            // The error text and collected GUIDs are reset at the start, so only errors from this
            // run are reported.
            errorMessage = null;
            guidList = new ArrayList();
            registerQueue();
            try{
            	// A multi-DC sync is run and waited for first when the report view shows a
            	// multi-DC attribute. A failure there is printed and the search still goes ahead.
            	ArrayList reportViewAttribList = getViewAttributeList(reportId, loginId);
            	if(MultiDCUtil.hasMultiDCAttribute(reportViewAttribList)) {
            	    logger.log(Level.INFO, "Report ID : "+reportId+" has MultiDC Attribute in View Column. Going to trigger MultiDC Sync");
            	    ArrayList<String> reportDomains = new ArrayList<>();
            	    reportDomains.add(domainName);
            	    ADSyncUtil.runMultiDCSyncAndWaitForCompletion(reportDomains, baseTableName, loginId, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
                    logger.log(Level.INFO, "MultiDC Sync was finished.");
                }
            }catch(Exception ex){
            	ex.printStackTrace();
            }
            // Each container is searched on its own. An error is recorded and the loop goes on, so
            // errorMessage keeps only the last failure.
            for(int i=0;i<containerList.size();i++){
                try{
                    String dn = (String)containerList.get(i);
                    // The listener's domainName is replaced per container, so other code reading
                    // it during the search sees the current container's domain.
                    domainName = DomainUtil.getDomainNamefromDN(dn);
                    setTableProps(domainName);
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)){
                        isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                    }
                    // Password is never requested from the directory during the search.
                    if(attributeList.contains("password")){
                        attributeList.remove("password");
                    }
                    // The same list limits which attributes createRows writes, so the result table
                    // gets only the searched attributes.
                    toBeExecutedAttributeList = attributeList;
                    listener.setIsExcludeChildOU(isExcludeChildOU);
                    QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    // Each result row's MESSAGE column starts as the database null value, before
                    // any modification writes a status.
                    addlResultIps.put("MESSAGE", queryGen.getDBNullValue());
                    logger.log(Level.INFO, "Searching the SIDs for the String "+ searchString +" from the domain "+ dn);
                    ADHandler.getObjects(domainName, loginId, dn, attributeList, searchString, listener);
                    updateQueue();
                }catch(LocalizedException e){
                    errorMessage = e.getMessage(rb);
                    e.printStackTrace();
                }catch(Exception e){
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }
            // Counters are reset and completion is signalled only after every container has been
            // searched.
            updatedCount = 0;
            totalCount = 0;
            completedAction();
            addlResultIps.clear();
        }
    }

    /**
     * Adds the GUIDs gathered since the last call to this generation's result table and starts a
     * new list, so each GUID is submitted once.
     */
    public void updateResult(){
        ReportHandler.checkAndAddSIDReportResult(generationId, resultTableName, guidList);
        guidList = new ArrayList();
    }

    /**
     * Exports the current result in the requested format. Report name, sort order, result columns,
     * selected SIDs and the current time are passed to the export data source. When the factory
     * returns no exporter, nothing is written and no error is reported.
     */
    public void exportReport(String reportType, ArrayList attributelist,Map inputParams, HttpServletRequest request, HttpServletResponse response, ReportBean bean, String inputSource){

        try{
            String reportName = (String)ReportHandler.getReportDetailsRow(reportId).get("REPORT_NAME");
            inputParams.put("reportName",reportName);
            inputParams.put("reportList", "mgmt");
            inputParams.put("inputSource", inputSource);
            inputParams.put("ascending",(String)bean.get("ascending"));
            inputParams.put("reportId", (Integer) bean.get("reportId"));
            inputParams.put("attributeId", inputSource);
            inputParams.put("resultAttributeList",(ArrayList)bean.get("resultAttributeList"));
            inputParams.put("selectedSIDs", (ArrayList)bean.get("selectedSIDs"));
            String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis()));
            inputParams.put("date", genTime);
            AbstractListener listener = bean.getListener();
            ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist,listener,null);
            exportDS.handleRequestAndResponseParameters(request, response, reportType);
            ADMPExportFactory aef = new ADMPExportFactory();
            ADMPExport exportObj = aef.createExportInstance(reportType);
            if(exportObj!=null) {
                exportObj.startExport(exportDS);

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a new CSV user list for a follow-up action in the CN=Users container of the first
     * selected domain, and copies the filtered rows from the old creation id into it. On failure
     * generationId is cleared and a localized IllegalArgumentException is thrown.
     */
    public void nextMgmtActionByCsv(HttpServletRequest request,ReportBean bean,Long oldUserCreationId){
        try{
        	String domains[] = (String [])bean.get("domains");
            String defaultNamingContext = domains[0];
            String domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            String sessionID = request.getSession().getId();
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            String containerName = "CN=Users,"+defaultNamingContext;
            generationId= AddUserHandler.getInstance().addNewUserList(sessionID, domainName, containerName, null, loginId);
            logger.log(Level.INFO, "New UserCreationId for nextMgmt action is : "+generationId);
            ArrayList attributelist=(ArrayList)bean.get("attributeList");
            Criteria filterCriteria = BulkModificationAPI.getFilterCriterForCsv(request);
            ReportClientUtil.copyUserCreationId(oldUserCreationId, generationId, filterCriteria,attributelist);
            return;
        }catch(Exception e){
            e.printStackTrace();
            System.out.println("Exception occurs so setting genid to null");
            generationId=null;
            throw(new IllegalArgumentException(rb.getString("admp.mgmt.common.statmsg.no_data_for_domain")));
        }
    }

    /**
     * Copies the filtered rows of an earlier result into this report's result table and makes the
     * new generation current. Failure clears generationId and throws the no-data message.
     */
    public void nextMgmtAction(ReportBean bean,String oldResultTableName,Long oldGenerationId,Criteria filterCriteria) throws Exception{
        try{
            generationId = ReportClientUtil.copyUserResult(bean, reportId, filterCriteria, oldResultTableName, oldGenerationId, resultTableName, loginId);
            logger.log(Level.INFO, "New generation id "+generationId);
            return;
        }catch(Exception e){
        	e.printStackTrace();
            generationId=null;
            throw(new IllegalArgumentException(rb.getString("admp.mgmt.common.statmsg.no_data_for_domain")));
        }
    }

    /**
     * Copies the SIDs selected on the earlier report, read from either the home tab or the report
     * page, into a new generation of this report's result table.
     */
    public void reportAction(HttpServletRequest request,String oldResultTableName,Long oldGenerationId,String description, boolean isRequestFromHomeTab) throws Exception{
        ArrayList selectedSidList = new ArrayList();
        try{
            HttpSession session = request.getSession();
            ReportBean reportBean = (ReportBean)session.getAttribute("ReportBean");
            if(isRequestFromHomeTab){
                selectedSidList=ReportResultInputUtil.getSelectedSidsFromHomeTabRequest(request,reportBean);
            }
            else{
                selectedSidList=ReportResultInputUtil.getSelectedSids(request,reportBean);
            }
            generationId = ReportClientUtil.copyUserResult(selectedSidList, reportId, resultTableName, loginId,description);
            System.out.println("Moreaction copyuserresult new generationid "+generationId);
            return;
        }catch(Exception e){
            e.printStackTrace();
            generationId=null;
            throw(new IllegalArgumentException(rb.getString("admp.mgmt.common.statmsg.no_data_for_domain")));
        }
    }



    public void reportAction(HttpServletRequest request,String oldResultTableName,Long oldGenerationId,Integer oldReportId,String description, boolean isRequestFromHomeTab) throws Exception{
        reportAction(request, oldResultTableName, oldGenerationId, oldReportId, description, false, null);
    }
    /**
     * Builds the selection inputs for the earlier report: its listener, report id, object type and
     * base table. It then reads the selected SIDs and copies them into a new generation here. For
     * home-tab requests no SIDs are read, so an empty selection is copied.
     */
    public void reportAction(HttpServletRequest request,String oldResultTableName,Long oldGenerationId,Integer oldReportId,String description, boolean isRequestFromHomeTab, Integer objectId) throws Exception{
        ArrayList selectedSidList = new ArrayList();
        try{
        	Hashtable params = new Hashtable();
            if(!CustomReportUtil.isCustomReport(oldReportId) && !CustomReportUtil.isADSearch(oldReportId)){
                AbstractListener listener = ReportClientUtil.getReportListener(oldReportId, request);
                params.put("listener", listener);
            }
            params.put("oldReportId", oldReportId);    
            params.put("objectId", (objectId != null ? objectId.intValue() : 0));
            String baseTableName = "";
            // The base table comes from the earlier report's definition. For custom reports and AD
            // searches it comes from the object class of objectId, and with neither it stays "".
            if((oldReportId != null && !CustomReportUtil.isCustomReport(oldReportId)) && !CustomReportUtil.isADSearch(oldReportId)){
                DataObject obj = ReportHandler.getReportDetails(oldReportId);
                Row r = obj.getFirstRow("ADSMReports");
                baseTableName = (String)r.get("BASE_TABLE_NAME");
            } else if(objectId != null) {
                baseTableName =DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
            }
            params.put("baseTableName", baseTableName);    
            // For custom reports and AD searches with a reportId parameter, that management
            // report's listener is used instead, with the base table found above.
            if(!isRequestFromHomeTab){
                if(request.getParameter("reportId")!=null && (CustomReportUtil.isCustomReport(oldReportId) || CustomReportUtil.isADSearch(oldReportId))){
                    Integer mgmtReportId=Integer.parseInt(request.getParameter("reportId"));
                    AbstractListener listener = ReportClientUtil.getReportListener(mgmtReportId, request);
                    listener.setBaseTableName(baseTableName);
                    params.put("listener", listener);
                }
                selectedSidList=ReportResultInputUtil.getSelectedSids(request,params);
            }
            generationId = ReportClientUtil.copyUserResult(selectedSidList, reportId, resultTableName, loginId,description);
            return;
        }catch(Exception e){
            e.printStackTrace();
            generationId=null;
            throw(new IllegalArgumentException(rb.getString("admp.mgmt.common.statmsg.no_data_for_domain")));
        }
    }
    /**
     * Returns the action id stored at the same index as the matching action name, or -1 when none
     * matches or the arrays are unset.
     */
    protected long getId(String action){
        if(actions == null || actionIds == null){
            return -1;
        }
        for(int i=0;i<actions.length;i++){
            if(actions[i].equals(action)){
                return actionIds[i];
            }
        }
        return -1;
    }


    protected String getActionName(String attributeName){
        if(actions == null || actionNames == null){
            return "";
        }
        for(int i=0;i<actions.length;i++){
            if(actions[i].equals(attributeName)){
                return actionNames[i];
            }
        }
        return "";
    }
    public void createRequest(HttpServletRequest request, ReportBean bean){
    	
    }
    
    public Long createRequest(ReportBean bean, ArrayList selectedSIDsList, Long loginId,String subject, String desc){
    	return null;
    }

    /**
     * A null request id is reported as "Failure"; any id as "Success". The id itself is stored
     * either way.
     */
    public void setCreateReqResultMsg(HttpServletRequest request,Long requestId){
        if(requestId !=null ){
            System.out.println("Request Creation Success : RequestId: "+ requestId);
            request.setAttribute("message", "Success");
        }else{
            System.out.println("Failure : RequestId:");
            request.setAttribute("message", "Failure");
        }
        request.setAttribute("requestId", requestId);
    }
    
    public void populateIncludedAndExcludedGroup(String domainName,Long loginId){
    	
    }
    
    public void setTaskCommonValues(ReportBean bean){
    	
    }

    public void setCreateReqResultMsg(ReportBean bean,Long requestId){
        if(requestId !=null ){
            System.out.println("Request Creation Success : RequestId: "+ requestId);
            bean.set("message","Success");
        }else{
            System.out.println("Failure : RequestId:");
            bean.set("message","Failure");
        }
        bean.set("requestId", requestId);
    }
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean){

    }

    /**
     * When authOrig or unauthOrig are requested, their companion permission attributes are
     * requested too. For example, [authOrig] becomes [authOrig, dLMemSubmitPerms]. An attribute
     * already present is not added again.
     */
    @Override
    public ArrayList getReportAttributeList() {        
        ArrayList attributeList = super.getReportAttributeList();
        if(attributeList.contains("authOrig") && !attributeList.contains("dLMemSubmitPerms")){
            attributeList.add("dLMemSubmitPerms");
        }
        if(attributeList.contains("unauthOrig") && !attributeList.contains("dLMemRejectPerms")){
            attributeList.add("dLMemRejectPerms");
        }
        return attributeList;
    }
    
    @Override
    public ArrayList getModifiedReportAttributeList() {        
        ArrayList attributeList = super.getModifiedReportAttributeList();
        if(attributeList.contains("authOrig") && !attributeList.contains("dLMemSubmitPerms")){
            attributeList.add("dLMemSubmitPerms");
        }
        if(attributeList.contains("unauthOrig") && !attributeList.contains("dLMemRejectPerms")){
            attributeList.add("dLMemRejectPerms");
        }
        return attributeList;
    }
    
    /**
     * Builds a confirmation listing the form fields that are enabled for bulk modification, have
     * an empty value, and are not of component type 4, 24, 9 or 25. The text is placed in the
     * request only when such fields exist. A missing form bean ends in the catch and sets nothing.
     */
    public void setEmptyFieldsMessage(HttpServletRequest request){
        try{
            String emptyFields = "";
            HttpSession session = request.getSession();
            FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(fcExecuteFormBean.getExecuteFormLayout());
            java.util.Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while(e.hasMoreElements()){
                FcLayoutField fcLayoutField = e.nextElement();
                if((fcLayoutField.getComponentId().intValue()!=4) && (fcLayoutField.getComponentId().intValue()!=24) && (fcLayoutField.getComponentId().intValue()!= 9) && (fcLayoutField.getComponentId().intValue()!= 25) && (fcLayoutField.getIsEnabledForBulkModification()==2) && fcLayoutField.getIComponent().hasEmptyValue()){
                    if(emptyFields.length()==0){
                        emptyFields = rb.getString(fcLayoutField.getAttribDisplayText());
                    }else{
                        emptyFields = emptyFields + "," + rb.getString(fcLayoutField.getAttribDisplayText());
                    }
                }
            }
            if(emptyFields.length()!=0){
                emptyFields = MessageFormat.format(rb.getString("admp.mgmt.common.confirm.blank_values_cleared_in_ad_want_to_continue"),emptyFields);
                request.setAttribute("emptyFields", emptyFields);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }   
    
    /**
     * Queues membership changes that are too large or cross-domain as background tasks in a new
     * delayedTaskDO. Task 1 holds more than 10000 same-domain adds or removes. Task 2 holds
     * other-domain adds, cross-domain removes or remove-all. It returns true only when task 1 was
     * built. groupList, otherDomainGroups and toBeRemovedGroups must be non-null.
     */
    protected boolean processDelayedTasks(ArrayList<String> groupList, ArrayList<String> removeList, Hashtable<String, ArrayList<Properties>> otherDomainGroups,
            Hashtable<String, ArrayList<String>> toBeRemovedGroups, String objectDN, String objectSid, Long loginID){
        boolean hasDelayedTask = false;
        boolean isRemoveAll = false;
        try{
            // Each call starts a new DataObject and replaces any rows built by an earlier call
            // that addDelayedTask has not consumed.
            delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            String actionName = getActionName();
            String sourceAction = "admp.mgmt.delayed_task.mgmt_task";
            //Queue members enumeration
            if (groupList.size() > 10000 ||
                    (removeList != null && removeList.size() > 10000)){
                // Above 10000 groups to add or remove, the membership change is queued as
                // background task 1 instead of being done inline.
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginID);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", Integer.valueOf(1));
                delayedTaskDO.addRow(r);
                // Generated values are filled at once so the queue row's TASK_QUEUE_ID can key the
                // input rows that follow.
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                fillDelayedTaskInputDetails(delayedTaskId, objectDN, objectSid);
                if (!groupList.isEmpty()){             
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    r.set("VALUE", "");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    // A copy is iterated so that each group gets its own multi-value row under the
                    // ADD_GROUPS input.
                    ArrayList tempList = (ArrayList)groupList.clone();
                    for (Object obj : tempList){
                        String dn = (String)obj;
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        delayedTaskDO.addRow(r);
                    }
                }
                if (removeList != null && !removeList.isEmpty()){            
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    ArrayList tempList = (ArrayList)removeList.clone();
                    for (Object obj : tempList){
                        String dn = (String)obj;
                        String groupDomain = DomainUtil.getDomainNamefromDN(dn);
                        // Only groups in this listener's domain go into task 1's removal list.
                        // Groups in other domains are skipped here.
                        if(groupDomain.equalsIgnoreCase(this.domainName)){
                            // A DN equal to "true" in the remove list means remove all
                            // memberships. It stops the loop and marks the cross-domain task for
                            // removal.
                            if(dn.equalsIgnoreCase("true")){
                            	isRemoveAll = true;
                                break;
                            }
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", dn);
                            delayedTaskDO.addRow(r);
                        }
                    }

                }
                hasDelayedTask = true;
            }
            // Groups in other domains, or a remove-all, go to background task 2. This task does
            // not set hasDelayedTask.
            if(!otherDomainGroups.isEmpty() || !toBeRemovedGroups.isEmpty() || isRemoveAll){
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID", loginID);
                r.set("SOURCE_ACTION", sourceAction);
                r.set("ACTION_NAME", actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID", Integer.valueOf(2));
                delayedTaskDO.addRow(r);
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                fillDelayedTaskInputDetails(delayedTaskId, objectDN, objectSid);
                if(!otherDomainGroups.isEmpty()){
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_GROUPS");
                    r.set("VALUE", "");
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);

                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    // Each other-domain group is written as a multi-value row. The distinct domain
                    // names are collected for the ADD_DOMAINS input.
                    ArrayList<String> addDomains = new ArrayList<>();
                    Enumeration<String> k = otherDomainGroups.keys();
                    while(k.hasMoreElements()){
                        String domName = k.nextElement();
                        if(!addDomains.contains(domName)){
                            addDomains.add(domName);
                        }
                        ArrayList<Properties> propList = otherDomainGroups.get(domName);
                        for(Properties prop : propList){
                            String dn = prop.getProperty("DISTINGUISHED_NAME");
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", dn);
                            delayedTaskDO.addRow(r);
                        }
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "ADD_DOMAINS");
                    String domainStr = addDomains.toString();
                    // The list is stored comma-separated without brackets: [a.com, b.com] becomes
                    // "a.com, b.com".
                    r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                }
                if(!toBeRemovedGroups.isEmpty() || isRemoveAll){
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_GROUPS");
                    // VALUE holds the number of domains with groups to remove, not the number of
                    // groups.
                    r.set("VALUE", Integer.valueOf(toBeRemovedGroups.size()));
                    r.set("IS_MULTIPLE_VALUE", Boolean.TRUE);
                    delayedTaskDO.addRow(r);

                    DataAccess.fillGeneratedValues(delayedTaskDO);
                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");

                    ArrayList<String> removeDomains = new ArrayList<>();
                    if(isRemoveAll){
                    	r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME", "isRemoveAll");
                        r.set("VALUE", "true");
                        delayedTaskDO.addRow(r);
                        // For remove-all, the trusted domains of this domain are listed under
                        // REMOVE_DOMAINS instead of specific groups.
                        ArrayList<Properties> trustedDomainList = DomainUtil.getTrustedDomainList(this.domainName, loginId, 2);
                        for(Properties domainProp : trustedDomainList){
                        	String trustedDomain = domainProp.getProperty("DOMAIN_NAME");
                        	removeDomains.add(trustedDomain);
                        }
                    }else{
                        Enumeration<String> k = toBeRemovedGroups.keys();
                        while(k.hasMoreElements()){
                            String domName = k.nextElement();
                            if(!removeDomains.contains(domName)){
                                removeDomains.add(domName);
                            }
                            ArrayList<String> tempList = toBeRemovedGroups.get(domName);
                            for(String grpDN : tempList){
                                r = new Row("BackgroundTaskMultiInputDetails");
                                r.set("TASK_INPUT_ID", taskInputId);
                                r.set("VALUE", grpDN);
                                // Groups queued here are taken out of the caller's removeList so
                                // they are not removed twice.
                                removeList.remove(grpDN);
                                delayedTaskDO.addRow(r);
                            }
                        }
                    }
                    
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME", "REMOVE_DOMAINS");
                    String domainStr = removeDomains.toString();
                    r.set("VALUE", domainStr.substring(1, domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                }
            }
        }catch(Exception e){
            // A failure part-way leaves the rows built so far in delayedTaskDO and returns the
            // current flag.
            e.printStackTrace();
        }
        return hasDelayedTask;
    }

    /**
     * Adds the object's identity inputs to a queued task: objectSID and distinguishedName when
     * present, and OBJECT_NAME in every case. The name is resolved from the SID first, then from
     * the DN, and is "" when neither is given.
     */
    private void fillDelayedTaskInputDetails(Long delayedTaskId, String objectDN, String objectSid) throws Exception{
        String objectName = "";
        Row r = new Row("BackgroundTaskInputDetails");
        if (objectSid != null && !objectSid.isEmpty()){
            objectName = CommonUtil.getNameFromID(objectSid, domainName, true);
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "objectSID");
            r.set("VALUE", objectSid);
            delayedTaskDO.addRow(r);
        }
        if (objectDN != null && !objectDN.isEmpty()){
            if (objectName.isEmpty())
                objectName = StrUtil.getNameFromDN(objectDN);
            r = new Row("BackgroundTaskInputDetails");
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME", "distinguishedName");
            r.set("VALUE", objectDN);
            delayedTaskDO.addRow(r);
        }
        r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", delayedTaskId);
        r.set("ATTRIB_NAME", "OBJECT_NAME");
        r.set("VALUE", objectName);
        delayedTaskDO.addRow(r);
    }

    /**
     * Does nothing when processDelayedTasks queued no rows.
     */
    protected void addDelayedTask(Long object_id){
        try{
            // Every queued task row is stamped with the audit object and the queue time before the
            // whole DataObject is handed over as one task.
            if (delayedTaskDO != null && !delayedTaskDO.isEmpty()){
                Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
                while(itr.hasNext()){
                    Row r = (Row)itr.next();
                    r.set("OBJECT_ID", object_id);
                    r.set("QUEUED_TIME", Long.valueOf(System.currentTimeMillis()));
                }
                // All queued rows, task 1 and task 2 alike, go to the background queue as one
                // membership task.
                DelayedTask task = new MemberOfTask(delayedTaskDO);
                BGTaskUtil.addToQueue(task);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks the delegation action name for queued tasks by report id: contact, computer, group or
     * file-server permission reports have their own, and every other report uses bulk user modify.
     */
    protected String getActionName(){
        String actionName = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
        if(reportId.equals(3014)){
            actionName = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_contact_modify";
        }else if(reportId.equals(2001)){
            actionName = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_modify";
        }else if(reportId.equals(4004)){
            actionName = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_group_modify";
        }else if(reportId.equals(8010)){
        	actionName = "admp.mgmt.fileserver.mgmtname.modify_permission";
        }
        return actionName;
    }
    
    /**
     * Sends one management result as a JSON message to log forwarding. Keys are localized, and the
     * troubleshoot link text is removed from the status. The technician's full name is added, or
     * "" when unknown. Failures are only printed.
     */
    public static void sendSyslog(Long loginId,String heading,String task,String objName,String domainName,String status,AdventNetResourceBundle rb){
        try{
            JSONObject syslogMessage = new JSONObject();
            syslogMessage.put("ACTION",rb.getString(heading));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.task"),rb.getString(task));
            syslogMessage.put(rb.getString("admp.mgmt.common.text.object_name"),objName);
            syslogMessage.put(rb.getString("admp.mgmt.common.text.domain_name"),domainName);
            if(status.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
                status = status.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),"");
            }
            syslogMessage.put(rb.getString("admp.common.text.status"),status);
            Properties hdtProp = HelpdeskUtil.getHDTProp(loginId,rb);
            String hdtName=hdtProp.getProperty("FULL_NAME");
            if(hdtName!=null)
                syslogMessage.put("TechnicianName",hdtName);
            else
                syslogMessage.put("TechnicianName","");
            LogForwarderAPI.getInstance().sendMessage(syslogMessage);
         }catch(Exception e){
             e.printStackTrace();
         }
    }
}
