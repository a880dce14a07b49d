/*
 * Runs one directory sync session for a domain and writes the results through the shared queue
 * handler. The domain-level initialize must come first: it registers the object classes and report
 * columns for update, opens a temp table and a text file for group values, and starts the SID
 * queue. Each per-type initialize then picks a base table, attaches queue properties to the
 * registration and builds a per-type sync implementation; addRow forwards every row to that
 * implementation. waitForCompletion(type) flushes each type, and waitForCompletion() drains,
 * deregisters and stops the queue. postNativeUpdation then runs the post-sync layout and SID fixes
 * and removes the temp file. updateOtherObjects separately refreshes forest, Exchange, policy and
 * helpdesk data for a domain.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.OSUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.adsync.ADSyncListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds state for a single session. domainName, queueRegID, writer, tempTableName and
 * baseTableName are set by the initialize calls and read by every later call, so one instance
 * serves one domain sync at a time.
 */
public class ADSyncImpl implements ADSyncInterface, NativeListener {
    private static Logger logger = Logger.getLogger("ADSyncLogger");

    /**
     * Bundle from the default locale, passed to the workflow-group technician updates in
     * syncGroupOUBasedWFTechnicians.
     */
    public AdventNetResourceBundle rb = null;
    private String domainName = null;
    protected String sidTableName = null;
    private String baseTableName = null;
    private String objectType = null;
    /**
     * Stays null until registerForUpdate runs with at least one object class id;
     * waitForCompletion() then skips posting and deregistering.
     */
    private Long queueRegID = null;
    private boolean isFullSync = false;
    /**
     * When true, getBaseTableName and the domain initialize skip the user, group and computer
     * mappings.
     */
    private boolean updateBaseTable = false;
    /**
     * Maps a table name to the attribute Properties list read for it in getTableColumns; it is
     * handed to each sync implementation.
     */
    private Hashtable attributeProps = null;
    protected ObjectClass objClass = null;
    protected QueueProperties queueProp = null;
    /**
     * Taken from the object class of the last per-type initialize that found a base table; a type
     * with no base table keeps the earlier value.
     */
    ArrayList multiValueTables = null;
    protected SidQueue queue = null;
    protected boolean isCompleted = false;
    protected SyncImplInterface adsync = null;
    protected String tempTableName = null;
    protected String dirName = null;
    protected PrintWriter writer = null;
    /**
     * Counter shared by every instance and guarded by obj, so concurrent sessions get distinct
     * temp table suffixes.
     */
    public static Long temp = null;
    /**
     * Starts as the construction time and is replaced by the shared counter value in
     * initializeTempFilesForValsTable.
     */
    protected Long time = System.currentTimeMillis();
    private static Object obj = new Object();
    /**
     * Passed to every sync implementation through setProperties and handed to
     * WFAssigneeMacroHandler.updateManager once the session finishes.
     */
    protected Hashtable managerHash = null;
    /**
     * Summed across every waitForCompletion(type) call and logged once, only when above zero, at
     * the end of the session.
     */
    private long deletedMemberCount = 0;

    /**
     * The SID queue is created here but is not started until an initialize or
     * updateSecurityPrincipals call.
     */
    public ADSyncImpl() {
        queue = new SidQueue();
        managerHash = new Hashtable();
        queueProp = new QueueProperties();
        rb = ResourceBundleMgr.getInstance().getBundle();
        attributeProps = new Hashtable();
    }

    /**
     * adsync is assigned only by initialize or updateSecurityPrincipals, so rows can arrive only
     * after one of them has run.
     */
    public void addRow(Properties prop) {

        adsync.addRow(prop);

    }

    /**
     * Creates a temp table modelled on the group base table with three columns and opens a
     * buffered text file of the same name under server.home/temp. Any exception is printed and
     * swallowed, so writer and dirName can stay null or hold a directory path.
     */
    public void initializeTempFilesForValsTable(){
        try{QueryGeneratorFactory.getInstance().getQueryGenerator();
        String tableName = "ADSMGroupGeneralDetails";
        String [] columns = {"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME"};
        ArrayList<String> columnsList = new ArrayList(Arrays.asList(columns));
        // shared counter keeps temp table names unique across instances
        synchronized(obj){
        // The first call seeds the counter from the clock and each later call adds one. For
        // example, a seed of T gives T, then T+1, even when both calls fall in the same
        // millisecond.
        if(temp == null){
            temp = System.currentTimeMillis();
        }else{
            temp = temp +1;
        }
        // time is copied out inside the lock so later changes to the shared temp do not
        // alter this session's table name.
        time = temp;
        }
        tempTableName = QueueUtil.createTempTableWithUVHID(tableName,time,columnsList);
        // dirName first holds the temp directory and is reassigned below to the full file path.
        dirName = System.getProperty("server.home") + File.separator + "temp" + File.separator;
        // false truncates any existing file with the same name.
        FileOutputStream fStream=new FileOutputStream(dirName+""+tempTableName+".txt",false);
        OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
        // Auto-flush is off, so the written text stays buffered until writer.close() in
        // postNativeUpdation.
        writer = new PrintWriter(oStreamWriter,false); 
        File tempFile = new File(dirName+""+tempTableName+".txt");
        // dirName ends as the canonical file path with forward slashes; postNativeUpdation deletes
        // that path.
        dirName=tempFile.getCanonicalPath();
        dirName =  dirName.replace('\\', '/');}
        catch(Exception e){
            e.printStackTrace();
        }


}

    public boolean isCompleted() {

        return false;

    }

    public boolean handleError(Properties properties) {
        return true;

    }

    /**
     * setIsExcludeChildOU, both setNativeError overloads, isExcludeChildOU, isReturnData and
     * isDuplicateResultRow are fixed answers or no-ops. The caller sees no child-OU exclusion, no
     * returned data and no duplicate rows.
     */
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {}

    public void setNativeError(String domainName, Hashtable errorHash) {

    }

    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {

    }

    public boolean isExcludeChildOU() {
        return false;
    }

    public boolean isReturnData() {

        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) {

        return false;

    }

    /**
     * Also sets the objClass field as a side effect, and returns a one-element list holding that
     * class's id.
     */
    protected ArrayList getObjIdList(String tableName){
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(tableName);
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        return objectIds;
    }


    protected Hashtable getTableColumns(String tableName){
        return getTableColumns(tableName,null);
    }

    /**
     * Returns a hashtable with one entry, table name to column names, and records the raw
     * attribute list in attributeProps under the same key. objType is passed to
     * ReportAttributeHandler to select a variant attribute set.
     */
    protected Hashtable getTableColumns(String tableName, String objType) {

        Hashtable hash = new Hashtable();
        ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName,objType);
        attributeProps.put(tableName,attributeList);
        ArrayList columns = new ArrayList();
        for(int i=0;i<attributeList.size();i++){
            Properties p = (Properties)attributeList.get(i);
            String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
            columns.add(columnName);
        }
        // OBJECT_GUID is moved to the front even if the attribute list lacks it. For example,
        // [NAME, OBJECT_GUID, MAIL] becomes [OBJECT_GUID, NAME, MAIL], and [NAME] becomes
        // [OBJECT_GUID, NAME].
        columns.remove("OBJECT_GUID");
        columns.add(0,"OBJECT_GUID");

        hash.put(tableName,columns);
        return hash;
    }

    /**
     * Maps a sync type to its base table, matching case-insensitively, and returns null for
     * unknown types. With updateBaseTable true, user, group and computer also return null, while
     * groupMember and the report types still map. For example, "Group" gives
     * ADSMGroupGeneralDetails only when the flag is false.
     */
    private String getBaseTableName(String type) {
		String baseTableName = null;
        if(!updateBaseTable){
            if(type.equalsIgnoreCase("user")){
                baseTableName ="ADSMUserGeneralDetails";
            }else if(type.equalsIgnoreCase("group")){
                baseTableName ="ADSMGroupGeneralDetails";
            }else if(type.equalsIgnoreCase("computer")){
                baseTableName ="ADSMComputerGeneralDetails";
            }
        }
        // This chain runs whatever the flag, so its types always resolve.
        if(type.equalsIgnoreCase("organizationalUnit")){
            baseTableName = "ADSMOUDetails";
        }else if(type.equalsIgnoreCase("groupPolicyContainer")){
            baseTableName = "ADSMGPODetails";
        }else if(type.equalsIgnoreCase("contact")){
        	baseTableName = "ADSMContactGeneralDetails";
        }else if(type.equalsIgnoreCase("groupMember") || type.equalsIgnoreCase("primaryGroup")){
            baseTableName ="ADSMGroupGeneralDetails";
        }else if(type.equalsIgnoreCase("userReport")){
            baseTableName ="ADSMUserGeneralDetails";
        }else if(type.equalsIgnoreCase("groupReport")){
            baseTableName ="ADSMGroupGeneralDetails";
        }
		return baseTableName;
	}

    /**
     * Needs the domain-level initialize first, because sidTableName, queueRegID, writer and
     * tempTableName come from it. When the type has no base table, queue object setup is skipped
     * and the implementation gets a null table name. searchString is returned unchanged.
     */
    public String initialize(String type, boolean isFullSync, String searchString) {

        this.objectType = type;
        this.isFullSync = isFullSync;
        queue.setProperties(sidTableName,isFullSync);

        baseTableName = getBaseTableName(type);
        
        logger.log(Level.INFO, "IS full sync for object " + type + " of domain " + domainName + " : " + isFullSync + " baseTableName : " + baseTableName);

        if (baseTableName != null) {
            objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
            // The queue is looked up by the id of the base table's object class; the same
            // queueProp object is refilled on every call before it is attached to this session's
            // registration.
            Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());
            queueProp.setSyncType(type);
            queueProp.setDomainName(domainName);
            queueProp.setFullSync(isFullSync);
            baseQueue.setQueueObject(queueRegID, queueProp);
			multiValueTables = objClass.getMultiValueTables();
        }

        // A new implementation is chosen by object type on every call and replaces the previous
        // one, so addRow and waitForCompletion(type) act on the type initialized last.
        adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
        adsync.setProperties(domainName, baseTableName,objectType, queueRegID, isFullSync, queue,multiValueTables,attributeProps,writer,tempTableName,managerHash);
        return searchString;
    }

    public void setSyncType(String syncType){
        
    }

    /**
     * The attribute list and base DN are ignored; only the three-argument initialize runs.
     */
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        initialize(objectType, isFullSync, searchString);
        return searchString;
    }

    /**
     * The attribute list is ignored; the call delegates like the overload above.
     */
    public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib) {
        initialize(objectType, isFullSync, searchString);
        return searchString;
    }

    /**
     * Builds the class ids and the table-to-columns map for every requested type, registers them
     * once with QueueHandler and starts the SID queue. Example with ["user","userReport"] and
     * updateBaseTable false: "user" adds the user class id and its columns. "userReport" adds no
     * second id, but its putAll replaces the user table's column list with the userReport variant.
     * It also adds the account-details columns.
     */
    public void initialize(String domainName, ArrayList objectList, boolean updateBaseTable) {
        this.domainName = domainName;
        this.updateBaseTable = updateBaseTable;
        sidTableName = CommonUtil.getSIDTableName(domainName);
        Hashtable columns = new Hashtable();
        ArrayList objectIds = new ArrayList();
        // Runs before the loop so the writer and temp table name exist before any per-type
        // initialize passes them on.
        initializeTempFilesForValsTable();
        for(int i=0;i<objectList.size();i++){
            String type = (String)objectList.get(i);
            if(!updateBaseTable){
                if(type.equalsIgnoreCase("user")){
                    objectIds.addAll(getObjIdList("ADSMUserGeneralDetails"));
                    // Columns are keyed by table name, so a later putAll for the same table
                    // overwrites the earlier list rather than merging.
                    columns.putAll(getTableColumns("ADSMUserGeneralDetails"));
                }else if(type.equalsIgnoreCase("group")){
                    objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
                    columns.putAll(getTableColumns("ADSMGroupGeneralDetails"));
                }else if(type.equalsIgnoreCase("computer")){
                    objectIds.addAll(getObjIdList("ADSMComputerGeneralDetails"));
                    columns.putAll(getTableColumns("ADSMComputerGeneralDetails"));
                }
            }
            if(type.equalsIgnoreCase("organizationalUnit")){
                objectIds.addAll(getObjIdList("ADSMOUDetails"));
                columns.putAll(getTableColumns("ADSMOUDetails"));
            }else if(type.equalsIgnoreCase("GroupPolicyContainer")){
                objectIds.addAll(getObjIdList("ADSMGPODetails"));
                columns.putAll(getTableColumns("ADSMGPODetails"));
            }else if(type.equalsIgnoreCase("contact")){
                objectIds.addAll(getObjIdList("ADSMContactGeneralDetails"));
                columns.putAll(getTableColumns("ADSMContactGeneralDetails"));
            }else if(type.equalsIgnoreCase("userReport")){ 
                // contains is an exact, case-sensitive match, unlike the equalsIgnoreCase checks;
                // "User" in the list would still add the user class id here.
                if(updateBaseTable || !objectList.contains("user")){
                    objectIds.addAll(getObjIdList("ADSMUserGeneralDetails"));
                }
                columns.putAll(getTableColumns("ADSMUserGeneralDetails","userReport"));
                columns.putAll(getTableColumns("ADSMUserAccountDetails"));
                // The WAAD domain id is read from the O365 domain details; custom-attribute
                // columns are registered only when the source anchor is a custom attribute for
                // users.
                Properties o365DomainProp = O365MgmtHandlerUtil.getWAADDomainDetails(domainName);
                Long waadDomainId = (Long) o365DomainProp.get("waadDomainId");
                if(O365MgmtHandlerUtil.isSourceAnchorCustomAttribute(waadDomainId, "user")) {
                    columns.putAll(getTableColumns("ADSMUserCustomDetails"));
                }
            }else if(type.equalsIgnoreCase("groupReport")){
                if(updateBaseTable || !objectList.contains("group")){
                    objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
                }
                columns.putAll(getTableColumns("ADSMGroupGeneralDetails","groupReport"));
                // Same source-anchor check as the user report, this time for groups and the group
                // custom-details table.
                Properties o365DomainProp = O365MgmtHandlerUtil.getWAADDomainDetails(domainName);
                Long waadDomainId = (Long) o365DomainProp.get("waadDomainId");
                if(O365MgmtHandlerUtil.isSourceAnchorCustomAttribute(waadDomainId, "group"))
                {
                	columns.putAll(getTableColumns("ADSMGroupCustomDetails"));
                }
            }
        }
        // These types add the group class id only when updateBaseTable is true; otherwise the
        // group id comes from a "group" entry, if any.
        if(objectList.contains("groupMember") || objectList.contains("primaryGroup") ){
            if(updateBaseTable){
                objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
            }
        }

        // Member columns are skipped only when organizationalUnit is the sole entry. For example,
        // [organizationalUnit] skips them, [organizationalUnit, contact] adds them, and an empty
        // list also adds them.
        if(!objectList.contains("organizationalUnit") || objectList.size()>1){
            columns.putAll(getTableColumns("ADSMGroupMembers"));
        }
        // With no class ids, for example updateBaseTable true and only "user", nothing is
        // registered and queueRegID stays null.
        if(!objectIds.isEmpty()){
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, columns);
        }
        logger.log(Level.INFO, "Queue registration was completed for the domain " + domainName + " and reqisterationId is --> " + queueRegID+ " -- updateBaseTable --> "+updateBaseTable);
        queue.start();
    }

    private void updateGroupMembers() {
    }

    /**
     * Ends one type's pass. It pushes the registration's data on the type's base queue and waits
     * on the SID queue only for user, group or computer. For groupMember it fills empty-value
     * GUIDs and member details through the current implementation. It always returns true.
     */
    public boolean waitForCompletion(String type) {
        String baseTable = getBaseTableName(type);
        if (baseTable != null) {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTable);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            baseQueue.updateData(queueRegID);
        }

        if (type.equalsIgnoreCase("user") || type.equalsIgnoreCase("group") || type.equalsIgnoreCase("computer")) {
            queue.waitForCompletion();
        }
        if (type.equalsIgnoreCase("groupMember") && isFullSync) {
            updateGroupMembers();
        }
        if (type.equalsIgnoreCase("groupMember")) {
            adsync.updateEmptyValuesGuidProp();
            adsync.updateMemberDetails();
        }
        // Adds the current implementation's count on every call, including types that delete no
        // members.
        deletedMemberCount = deletedMemberCount + adsync.getDeletedMemberCount();
        
        return true;
    }

    /**
     * Ends the session in order: drain the SID queue, post and deregister the registration if one
     * exists, shut the queue down, then apply the collected manager data.
     */
    public void waitForCompletion() {        
        logger.log(Level.FINE, "Waiting for completion "+queueRegID);
        queue.waitForCompletion();
        if (queueRegID != null) {
            QueueHandler.getInstance().postNativeData(queueRegID);
            QueueHandler.getInstance().deRegister(queueRegID);
        }
        queue.shutDown();
        WFAssigneeMacroHandler.updateManager(managerHash);
        if(deletedMemberCount > 0){
            logger.log(Level.INFO, "No of deleted group members in this sync : " + deletedMemberCount);
        }
        return;
    }

    /**
     * Needs a per-type initialize first for baseTableName and objectType. The "initial" stage
     * switches the queue properties to the usn method. Deleted-object handling runs only for full
     * syncs of types other than groupMember and primaryGroup.
     */
    public void handleDeletedObjects(String stage) throws Exception {
        if (baseTableName != null && stage.equalsIgnoreCase("initial")) {
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            queueProp.setMethod("usn");
            baseQueue.setQueueObject(queueRegID, queueProp);
        }
        
        if (isFullSync && baseTableName != null && !objectType.equalsIgnoreCase("groupMember") && !objectType.equalsIgnoreCase("primaryGroup")) {
            logger.log(Level.FINE, "Handling the deleted objects  of stage " + stage);
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            // Stage selects the integer pair passed on: "initial" gives 1,2, "error" gives 2,1,
            // and any other stage gives 2,0.
            if (stage.equalsIgnoreCase("initial")) {
                baseQueue.updateDeletedObjects(domainName, baseTableName, 1, 2);
            } else if (stage.equalsIgnoreCase("error")) {
                baseQueue.updateDeletedObjects(domainName, baseTableName, 2, 1);
            } else {
                baseQueue.updateDeletedObjects(domainName, baseTableName, 2, 0);
            }
        }
    }

    /**
     * IS_OTHERS_SYNC is unboxed, so the map must hold it as a Boolean. Auth, layout-vals and OU
     * class steps need only that flag; the SID and layout repairs also need a full sync. The temp
     * file is closed and deleted whenever a writer exists.
     */
    public void postNativeUpdation(Hashtable updateDetails) {
        logger.log(Level.FINE, "postNativeUpdation of domain " + domainName);
        ArrayList objectList = (ArrayList) updateDetails.get("OBJECTS");
        boolean isOthersSync = (Boolean) updateDetails.get("IS_OTHERS_SYNC");
        
        if(isOthersSync){
            logger.log(Level.FINE,"Updating auth object");
            HDTApi.getInstance().updateAuthObject();
            String valTables[] = { "FcMemberOfVals", "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals" };
            PostADSyncHandler.deleteFromLayoutValsTables(valTables, "ADSMGroupGeneralDetails", domainName);
        }
        if(isOthersSync){
            ADSyncUtil.updateOUObjectClass();
        }
        if (isOthersSync && isFullSync) {
            // The SID table is modified only when it is not yet marked updated for id -1; this
            // domain's object-count rows for report -1 are then removed.
            boolean isSIDUpdated = SidTableUtil.isSidTableUpdated(domainName, -1);
            if (!isSIDUpdated) {
                SidTableUtil.modifySIDTable(domainName);
                try {
                    Criteria c = new Criteria(Column.getColumn("ADSMADObjectsCount", "DOMAIN_NAME"), domainName,
                            0);
                    c = c.and(new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), -1, 0));
                    CommonUtil.getPersistence().delete(c);
                } catch (Exception e) {
                    // A failed delete is only printed, and the template tables are still updated.
                    e.printStackTrace();
                }
            }
            FcLayoutUtil.updateTemplateTables();
        }
        if (isOthersSync && isFullSync) {
            // When the GUID and DN layout update reports false, the three layout-vals repairs run
            // and the report 6001 count rows are removed. That criteria has no domain filter, so
            // rows for every domain go.
            boolean isLayoutValsUpdated = ADSyncUtil.updateGUIDandDNForLayout();
            if(!isLayoutValsUpdated){           
                PostADSyncHandler.updateLayoutvalsTable();
                PostADSyncHandler.updateDNForMemberOfVals();
                PostADSyncHandler.updateObjectGUIDForManagerandContainerBulkVals();
         
                try {
                    Criteria criteria = new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), 6001, 0);
                    DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", criteria);
                    if (!dataObject.isEmpty()) {
                        CommonUtil.getPersistence().delete(criteria);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every full others sync, whatever the layout result.
            PostADSyncHandler.updateDNForDelegatedOUs();
        }
     // If temp setup failed before the writer was made, the file is neither closed nor deleted.
     if(writer != null){
         writer.close();
         FileManager.deleteFile(dirName);
     }
    }

   

    /**
     * Runs a standalone session: it sets the domain and SID table, starts the queue and searches
     * the WellKnown Security Principals container under the configuration naming context, passing
     * this instance to ADHandler.searchSIDs. It then waits and shuts the queue down itself. Any
     * exception is printed and swallowed.
     */
    public void updateSecurityPrincipals(String domainName, Long loginId) {
        try {
            this.domainName = domainName;
            sidTableName = CommonUtil.getSIDTableName(domainName);
            objectType = "foreignSecurityPrincipal";
            isFullSync = true;
            queue.setProperties(sidTableName,true);
            queue.start();
            adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
            adsync.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue);
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
            ADHandler.searchSIDs(domainName, loginId, "CN=WellKnown Security Principals," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"),
                    "(objectClass=foreignSecurityPrincipal)", this);
            queue.waitForCompletion();
            queue.shutDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses login id 1 and the fields already set for this session, passes a null base table, and
     * neither starts, waits on nor shuts down the queue.
     */
    private void updateSecurityPrincipals() {
        try {
            objectType = "foreignSecurityPrincipal";
            isFullSync = true;
            queue.setProperties(sidTableName,true);
            adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
            adsync.setProperties(domainName, null, objectType, queueRegID, isFullSync, queue);
            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, 1L);
            ADHandler.searchSIDs(domainName, 1L, "CN=WellKnown Security Principals," + domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"),
                    "(objectClass=foreignSecurityPrincipal)", this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCrossDomainGroupMembers(String domainName) {
    }

    private void updateForeignSecurityPrincipals(String domainName) {
    }

    /**
     * Updates every enabled workflow technician except the admin login; the returned list still
     * includes the admin id.
     */
    public ArrayList<Long> syncGroupOUBasedWFTechnicians(){
     ArrayList<Long> wfTechIdList = RequesterHandler.getEnabledWftLoginIds();
    for (Long loginId : wfTechIdList) {
     if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
    	 WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginId,rb); 	
     }
    }
   return wfTechIdList;
    }
    
    /**
     * Refreshes a domain's supporting data as login 1, quitting early when the directory server
     * check fails. The domain cache is cleared first so later steps rebuild it. After the forest,
     * Exchange, policy, OS, UPN and WMI steps come the organisation attributes, cloud domain data
     * and helpdesk data. Deleted or disabled accounts are forced out last.
     */
    public void updateOtherObjects(Properties prop) throws Exception {
        Long loginId = 1L;
        String domainName = (String) prop.get("DOMAIN_NAME");
        
        boolean isServerRunning = ADHandler.checkServerStatus(domainName,loginId);
        if(!isServerRunning){
            logger.log(Level.INFO,"Status update of scheduleUpdate : ADServer Not Running. Updates quits");
            return;
        }
        DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
        ForestHandler.updateForestDetails(domainName);
        DomainUtil.addLocalRootDomainNamingContext();
        ForestHandler.addGCs(domainName, true);
        ForestHandler.filltrustDetails(domainName);
        ForestHandler.updateTrustedDomainName(domainName);
        ExchangeHandler.addExchangeServers(domainName, loginId, true);
        LCSServerHandler.addLCSServers(domainName, loginId, true);
        LyncServerHandler.updateServerDetails(domainName, loginId);
        ExchangeHandler.addExchangeOfflineAddressList(domainName, loginId, true);
        updateSecurityPrincipals();
        ExchangeHandler.addMailBoxObjects(domainName, loginId, true);
        PolicyHandler.addPolicies(domainName, loginId);
        OSUtil.updateOSTable(domainName);
        DomainUtil.updateUpnSuffixes(domainName, loginId);
        GPOMgmtHandler.updateWMIFilters(domainName, loginId);
        // The replication thread is started and not joined, so it runs alongside the remaining
        // steps.
        ReplicationUtil.ReplSyncThread rsT = new ReplicationUtil.ReplSyncThread(domainName,Boolean.TRUE);
        rsT.start();
        // Each flag is unboxed in the checks below, so getRefValue must return a non-null Boolean.
        Boolean titleIsSyncWithAD = InputsUtil.getRefValue("TITLE_IS_SYNC_WITH_AD");
        Boolean deptIsSyncWithAD = InputsUtil.getRefValue("DEPT_IS_SYNC_WITH_AD");
        Boolean officeIsSyncWithAD = InputsUtil.getRefValue("OFFICE_IS_SYNC_WITH_AD");
        Boolean compIsSyncWithAD = InputsUtil.getRefValue("COMP_IS_SYNC_WITH_AD");
        // The base tables are refreshed once if any flag is set. For example, only the department
        // flag true gives one refresh and then just the two DEPARTMENT updates.
        if (titleIsSyncWithAD || deptIsSyncWithAD || officeIsSyncWithAD || compIsSyncWithAD) {
            DomainHandler.checkForBaseTableRefresh(domainName, loginId, new String[] {"User", "CONTACT"}, true);
        }
        if (titleIsSyncWithAD) {
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "TITLE", "TITLE");
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "TITLE", "TITLE");
        }
        if (deptIsSyncWithAD) {
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "DEPARTMENT", "DEPT");
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "DEPARTMENT", "DEPT");
        }
        if (officeIsSyncWithAD) {
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "OFFICE", "OFFICE");
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "OFFICE", "OFFICE");
        }
        if (compIsSyncWithAD) {
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMUserGeneralDetails", "COMPANY", "COMPANY");
            InputsUtil.updateOrgAttribValuesFromAD(domainName, "ADSMContactGeneralDetails", "COMPANY", "COMPANY");
        }
        O365MgmtHandler.updateDomainData(domainName);
        GoogleAppMgmtHandler.updateDomainData(domainName);
        HelpdeskUtil.updateAAAUserConfigurations(domainName);
        ADMPGroupDelegationUtil.updateADMPGroupConfigurations(domainName);
        updateCrossDomainGroupMembers(domainName);
        updateForeignSecurityPrincipals(domainName);
        ArrayList<Long> updatedLoginIdList = syncGroupOUBasedWFTechnicians();
        ArrayList<Long> loginIds = HelpdeskUtil.getAllHDTs(domainName);
        logger.log(Level.INFO,"Group data update started for loginIds:" + loginIds);
        // This local bundle shadows the rb field and is fetched for login 1.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        for (Long id : loginIds) {
            TechnicianDataHandler.getDataHandler().updateTechnicianData(id,rb);
        }
        logger.log(Level.INFO,"Group data update completed for wfTechLoginIds :" + updatedLoginIdList);
        logger.log(Level.INFO,"Group data update completed for loginIds:" + loginIds);
        HelpdeskUtil.forceOutDeletedorDisabledAcc(domainName);
    }

    /**
     * Base table of the last per-type initialize; null when that type has no mapping.
     */
    public String getTableName() {
        return this.baseTableName;
    }

    public String createMultiDCTable(String dcName) {
        return null;
    }

    /**
     * Also overwritten by the domain-level initialize and by the public updateSecurityPrincipals.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    /**
     * The attribute list, multi-DC table name, other properties and sync listener passed to these
     * setters are ignored, and createMultiDCTable and isSyncSuccess return fixed values.
     */
    public void setAttributeList(ArrayList arg0) {
    }

    public void setMultiDCTableName(String tableName) {
    }

    public void setOtherProperties(Hashtable otherPropertiesHash){
        
    }

    public boolean isSyncSuccess() {
        return false;
    }

    public void setADSyncListener(ADSyncListener adSyncListener) {
    }
}
