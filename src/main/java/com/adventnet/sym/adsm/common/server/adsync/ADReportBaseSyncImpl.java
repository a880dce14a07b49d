/*
 * Runs one directory sync pass that fills report tables. It maps a report object type to a base
 * table and object class, builds a table-to-columns map from report attributes, registers those
 * object ids and columns with the queue handler, and hands row work to a SyncImplInterface taken
 * from a factory. The domain-level initialize must run first, because it sets the domain, SID
 * table, temp file and queue registration and starts the SidQueue. The type-level initialize
 * follows and creates adsync, then rows arrive through addRow. waitForCompletion(type) and then
 * waitForCompletion() finish the pass. baseTableName, objType, attributeProps and the static temp
 * counter are shared state across these steps.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.adsync.ADSyncListener;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses of the impl class have to override the methods they use.
 *
 */

public class ADReportBaseSyncImpl implements ADSyncInterface,NativeListener{

    protected static Logger logger = Logger.getLogger("ADSyncLogger");

    public AdventNetResourceBundle rb = null;

    /**
     * Set by getTableName and used to pick table columns and the object class; objectType below is
     * the type used to choose and configure adsync.
     */
    protected String objType = null;
    protected String domainName = null;
    protected String baseTableName = null;
    protected String objectType = null;


    /**
     * Returned by registerForUpdate in the domain-level initialize; stays null when no object ids
     * were collected, and is still passed to queue and adsync calls.
     */
    protected Long queueRegID = null;
    protected boolean isFullSync = false;

    protected boolean updateBaseTable = false;

    //Stores the table vs its attribute properties.
    protected Hashtable attributeProps = null;

    /**
     * Must be set through setAttributeList before the domain-level initialize; getTableColumns
     * adds "objectGUID" to this very list on each call, so repeated calls add it again.
     */
    protected ArrayList adAttributeList = null;

    //To get the ObjectID,Queue properties
    protected ObjectClass objClass = null;

    /**
     * One instance is reused: sync type, domain, full-sync flag and later the "usn" method are
     * written into it and re-posted to the base queue.
     */
    protected QueueProperties queueProp = null;
    protected Hashtable listenerHash;

    //To check for the main table has multi values in the table.
    ArrayList multiValueTables = null;

    /**
     * Becomes TRUE when any fetched attribute has LDAP name isDeleted and is never reset; it gates
     * deleted-object handling in full sync.
     */
    protected Boolean hasIsDeleted = Boolean.FALSE;

    //DS Worker
    protected boolean isCompleted = false;

    /**
     * Null until the type-level initialize or updateSecurityPrincipals runs; addRow,
     * getTableName() and isSyncSuccess dereference it.
     */
    protected SyncImplInterface adsync = null;

    /**
     * Shared by all instances and guarded by obj, so each temp file gets a distinct suffix: the
     * first call seeds it with the current millis, and later calls increment it.
     */
    public static Long temp = null;
    private static Object obj = new Object();

    /**
     * Must be non-null before the type-level initialize, which puts "syncType" and
     * "objectAttributes" into it.
     */
    protected Hashtable otherPropertiesHash = null;

    protected SidQueue queue = null;

    protected String sidTableName = null;

    protected String tempTableName = null;

    /**
     * After initializeTempFilesForValsTable this holds the canonical path of the temp file itself,
     * not a directory, and that path is what gets loaded and deleted.
     */
    protected String dirName = null;
    protected PrintWriter writer = null;

    /**
     * Shared with adsync to collect manager data, which updateManager consumes at the end of the
     * pass.
     */
    protected Hashtable managerHash = null;
    public ADSyncListener adSyncListener = null; 

    /**
     * sidTableName is still null here; it is set by the domain-level initialize before the queue
     * is configured.
     */
    public ADReportBaseSyncImpl(){
        queue = new SidQueue();
        queueProp = new QueueProperties();
        rb = ResourceBundleMgr.getInstance().getBundle();
        attributeProps = new Hashtable();
        listenerHash = new Hashtable();
        managerHash = new Hashtable();
    }


    public void setOtherProperties(Hashtable otherPropertiesHash){
        this.otherPropertiesHash = otherPropertiesHash;
    }

    /**
     * Requires the type-level initialize to have created adsync.
     */
    public void addRow(Properties prop) {
        adsync.addRow(prop);
    }


    //DeRegister Listener
    public void deRegister(){
        // A new empty table is handed to adsync rather than clearing the old one, so any reference
        // to the old table elsewhere is left unchanged.
        listenerHash = new Hashtable();
        if(adsync != null){
            adsync.setListener(listenerHash);
        }
    }

    public String getTableName(){
        return adsync.getTableName();
    }

    public boolean isCompleted(){
        return isCompleted;
    }


    //The ADSync batch handle error is overriden.
    public boolean handleError(Properties properties) {
        // Returns true for every error.
        return true;
    }

    public boolean isExcludeChildOU() {
        return false;
    }

    public boolean isReturnData() {
        return false;
    }
    public boolean isDuplicateResultRow(Properties prop){
            return false;
    }

    protected ArrayList getObjIdList(String tableName){
        return getObjIdList(tableName,this.objType);
    }
    protected ArrayList getObjIdList(String tableName,String objectType){
        // Also overwrites the objClass field, which initialize and handleDeletedObjects read
        // later; the result always holds exactly one id.
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(tableName, objectType);
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());

        return objectIds;
    }

    protected Hashtable getTableColumns(String tableName) {

         // The ranged-attribute mapping table takes its columns from RangedAttributeSyncUtil, so
         // this path neither fills attributeProps nor touches adAttributeList.
         if(tableName.equals("ADSMADUVHVsGuidMapping") && objType.equals("rangedAttr")){
            return RangedAttributeSyncUtil.getRangedAttributeTableColumns();
        }else{
            return getTableColumns(tableName,this.objType);
        }
    }


   //get the table columns
    protected Hashtable getTableColumns(String tableName,String objTyp){

        Hashtable hash = new Hashtable();
        //Including the new attribtes.
        adAttributeList.add("objectGUID");
        //Get attributes appropriate to the base table and the required attrib list.
        ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, objTyp, adAttributeList,null);
        // Ids of attributes counted in total reports; an attribute outside this map reaches a
        // table only through the schema-table or exception-list cases below.
        HashMap totalAttrHash = ReportAttributeHandler.getInstance().getTotalAttributesIds();
        ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);

        for(int i=0;i< tableNames.size();i++){
            String table = (String)tableNames.get(i);

            ArrayList attributes = new ArrayList();
            ArrayList columns =  new ArrayList();

            for(int j=0;j<attributeList.size();j++){
                Properties p = (Properties)attributeList.get(j);

                // Unboxed in the condition below, so every attribute property set must carry
                // SYNC_IN_MULTI_DC.
                Boolean isMultiSyncAttr= (Boolean)p.get("SYNC_IN_MULTI_DC");

                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                Integer attrId = (Integer)p.get("ATTRIB_ID");
                String ldapName =(String)p.get("ATTRIB_LDAP_NAME");

                // An attribute joins this table when its TABLE_NAME matches and either it is not a
                // multi-DC attribute or it is OBJECT_GUID, and its id is a total-report id or the
                // table is ADSMAttributeSchemaDetails; COMPUTER_UNIQUE_ID is admitted for its own
                // table regardless.
                if((((!isMultiSyncAttr || columnName.equals("OBJECT_GUID")) && table.equalsIgnoreCase(p.getProperty("TABLE_NAME")) && (totalAttrHash.containsKey(attrId) || table.equalsIgnoreCase("ADSMAttributeSchemaDetails") ) )) || ((columnName.equalsIgnoreCase("COMPUTER_UNIQUE_ID") && table.equalsIgnoreCase(p.getProperty("TABLE_NAME")) ))){
                    columns.add(columnName);
                    attributes.add(p);
                }else if(Arrays.asList(ADSyncConstants.ATTRIBS_NOT_IN_TOTAL_REPORTS).contains(attrId) && table.equalsIgnoreCase(p.getProperty("TABLE_NAME"))){
                    //Be careful of duplicate attrs .
                    columns.add(columnName);
                    attributes.add(p);

                }
                // Checked for every attribute, whichever table it belongs to.
                if(ldapName.equals("isDeleted")){
                    this.hasIsDeleted = Boolean.TRUE;
                }
            }

            if(columns.contains("UNIQUE_ID")){
                columns.remove("UNIQUE_ID");
            }

             // Removing and then inserting at index 0 puts UNIQUE_ID first exactly once, e.g.
             // [OBJECT_GUID, UNIQUE_ID, NAME] becomes [UNIQUE_ID, OBJECT_GUID, NAME].
             columns.add(0,"UNIQUE_ID");

            //UNIQUE_ID is not a column for msFVE objects.
            if(objTyp !=null && objTyp.equalsIgnoreCase("msFVE-RecoveryInformation")){
                columns.remove("UNIQUE_ID");
            }

            //Table vs Columns.
            hash.put(table,columns);

            //Table vs Attribute Properties.
            if(attributes != null && !attributes.isEmpty()){
                // attributeProps lives on the instance, so a later call for the same table
                // replaces its entry while other tables' entries stay.
                attributeProps.put(table, attributes);
            }

        }

        return hash;


    }


    public void setSyncType(String syncType){
        // Must be called before the type-level initialize, which copies the value into
        // otherPropertiesHash.
        this.currSyncType = syncType;
    }

    private String currSyncType = null;

    //Creates the temp file used to load the updated DN objects for each sync request.
    public void initializeTempFilesForValsTable(){
        
        try{
        synchronized(obj){
            if(ADReportBaseSyncImpl.temp == null){
                // Example: a first call at millis 1000 gives ADSMUpdatedDNObjectDetails_1000, and
                // the next instance gets _1001.
                ADReportBaseSyncImpl.temp = System.currentTimeMillis();
            }
            else{
                ADReportBaseSyncImpl.temp++;
            }
            this.tempTableName = "ADSMUpdatedDNObjectDetails" + "_" + ADReportBaseSyncImpl.temp.toString();
        }

        this.dirName = System.getProperty("server.home")+File.separator+"temp"+File.separator;
        // If anything here throws, the exception is printed and writer keeps its earlier value,
        // null on a fresh instance, in which case postNativeUpdation skips the load.
        this.writer = new PrintWriter(this.dirName+""+this.tempTableName+".txt", QueueUtil.getFileEncoding());

        File tempFile = new File(this.dirName+""+this.tempTableName+".txt");
        // The canonical path with forward slashes is what PostADSyncHandler loads and FileManager
        // deletes.
        this.dirName = tempFile.getCanonicalPath();
        this.dirName = this.dirName.replace('\\', '/');
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns searchString unchanged; the sync impl is chosen and configured here.
     */
    public String initialize(String type, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN) {
        this.objectType = type;
        this.isFullSync = isFullSync;

        // Uses the sidTableName set by the domain-level initialize.
        queue.setProperties(this.sidTableName,isFullSync);
        if (this.baseTableName != null) {
            // Registers this pass's sync type, domain and full-sync flag with the base object's
            // queue under queueRegID.
            objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());

            queueProp.setSyncType(type);
            queueProp.setDomainName(this.domainName);
            queueProp.setFullSync(isFullSync);

            baseQueue.setQueueObject(queueRegID, queueProp);

            this.multiValueTables = this.objClass.getMultiValueTables();
        }

        otherPropertiesHash.put("syncType", this.currSyncType);
        otherPropertiesHash.put("objectAttributes",objectAttrib);

        // The factory gets the type as passed in, before getTableName rewrites objectType, e.g.
        // "user_report_x" picks the impl by that name while setProperties then receives "user".
        this.adsync = SyncImplFactory.getInstance().getSyncImpl(this.objectType);
        getTableName(this.objectType);

        // Only securityACES types also receive the listener; getTableName matches none of them, so
        // baseTableName keeps whatever value it already held.
        if(this.objectType.startsWith("securityACES")){ 
            this.adsync.setProperties(this.domainName, baseTableName, this.objectType, queueRegID, this.isFullSync ,queue,multiValueTables,attributeProps,this.writer,this.tempTableName,managerHash,otherPropertiesHash,this.adSyncListener);
        }
        else{
            this.adsync.setProperties(this.domainName, baseTableName, this.objectType, queueRegID, this.isFullSync ,queue,multiValueTables,attributeProps,this.writer,this.tempTableName,managerHash,otherPropertiesHash);
        }

        return searchString;
    }

    /*
     * method is used add object classes to the queue initialization
     *
     */
    public void initialize(String domainName, ArrayList objectList,boolean updateBaseTable) {

        this.domainName = domainName;
        this.updateBaseTable = updateBaseTable;
        this.sidTableName = CommonUtil.getSIDTableName(domainName);
        Hashtable columns = new Hashtable();
        ArrayList objectIds = new ArrayList();

        //initialize the files used to insert data to ADSMUpdatedDNObjectDetails table.
        this.initializeTempFilesForValsTable();
        for (int i = 0; i < objectList.size(); i++) {
            // securityACES types add no object ids or columns.
            if(!objectList.get(i).toString().startsWith("securityACES")){
                // Each pass overwrites baseTableName and objType, so after the loop they reflect
                // the last matched type.
                getTableName((String)objectList.get(i));
                objectIds.addAll(getObjIdList(baseTableName));
                columns.putAll(getTableColumns(baseTableName));
            }
        }

        // Registration only happens when an object id was found; otherwise queueRegID stays null.
        if (!objectIds.isEmpty()) {
            this.queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, columns);
        }
        //Start querying for the new objects from database.
        queue.start();

     }

    /**
     * Order of checks matters: the rangedAttr/managerAttr suffix is tested first, so
     * "group_report_member_rangedAttr" maps to the mapping table, and the exact bitlocker name
     * precedes the computer_report prefix. Unmatched types and the ranged branch leave objectType
     * as it was.
     */
    private void getTableName(String objectTyp){

        if(objectTyp.endsWith("rangedAttr") || objectTyp.endsWith("managerAttr")) {
             baseTableName = "ADSMADUVHVsGuidMapping";
             objType = "rangedAttr";
        }
        else if(objectTyp.startsWith("user_report")){
            baseTableName = "ADSMUserGeneralDetails";
            objType = "user";
            objectType = "user";
        }
        else if(objectTyp.equalsIgnoreCase("computer_report_bitlockerkeys")){
            baseTableName = "ADSMBitlockerGeneralDetails";
            objType = "msFVE-RecoveryInformation";
            objectType = objType;
        }
        else if(objectTyp.startsWith("computer_report")){
            baseTableName = "ADSMComputerGeneralDetails";
            objType = "computer";
            objectType = "computer";
        }
        else if(objectTyp.startsWith("contact_report")){
            baseTableName = "ADSMContactGeneralDetails";
            objType = "contact";
            objectType = "contact";
        }
        else if(objectTyp.startsWith("group_report")){
            baseTableName = "ADSMGroupGeneralDetails";
            objType = "group";
            objectType = "group";
        }
        else if(objectTyp.startsWith("organizationalUnit")){
            baseTableName = "ADSMOUDetails";
            objType = "organizationalUnit";
            objectType = "organizationalUnit";
        }
        else if(objectTyp.startsWith("attributeSchema")){
            baseTableName = "ADSMAttributeSchemaDetails";
            objType = "attributeSchema";
            objectType = "attributeSchema";
        }

    }

    /*
     * method is invoked once all the records are read from DB by PostNative
     *
     */
    public boolean waitForCompletion(String type) {
        // Pushes queued data for the registration, drains the SID queue, and then always finalizes
        // adsync, even when there is no base table.
        if (this.baseTableName != null) {

            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName, this.objType);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());

            //To insert into the queue table.
            baseQueue.updateData(queueRegID);

            if(queue != null){
                queue.waitForCompletion();
            }
        }

        adsync.finalizeSync();        
        return true;
     }

    /*
     * Actually sync is completed here
     *
     */
    public void waitForCompletion() {

        //First need to updation, then post updation
        if (this.baseTableName != null) {
            // Native data is posted before the registration is removed, then the UVH cache is
            // written for the domain.
            QueueHandler.getInstance().postNativeData(queueRegID);
            QueueHandler.getInstance().deRegister(queueRegID);
            ObjectUVHCache.getInstance().updateDB(this.domainName);
        }

        deRegister();

        if(queue != null){
            // The queue is drained again before shutDown so no pending SID work is lost.
            queue.waitForCompletion();
            queue.shutDown();
        }

        // Update Manager
        WFAssigneeMacroHandler.updateManager(managerHash);

        // Read through isCompleted() to tell that the whole pass has ended.
        isCompleted = true;
    }

    public void setAttributeList(ArrayList list){
        this.adAttributeList = list;
    }



    //In AD class it is udpated here.
    public void postNativeUpdation(Hashtable updateDetails) {


          //updation has to done
        if ( this.isFullSync && (this.objType != null) && this.objType.equalsIgnoreCase("group")) {
            FcLayoutUtil.updateTemplateTables();
        }

        if(this.writer !=null){
            // Closing first flushes the temp file before it is loaded into the DN objects table
            // and then deleted.
            this.writer.close();
            PostADSyncHandler.updateDNObjectsTable(this.dirName);
            //delete the temp file under server home dir/temp
            FileManager.deleteFile(this.dirName);
        }

    }



    //In AD class it is udpated here.
    public void updateOtherObjects(Properties prop) throws Exception{
    }


    /**
     *
     * @param stage - from where it is called.
     * 1) Entry point
     * 	a) Before Full sync and Cookie sync
     * 	b) Full sync :
     * 		Before full sync - stage:initial
     *
     * 2)Exit point
     *  a)  waitforcompletion
     * 		 - after full sync - stage:done
     *
     * 3) Error handling of snippets
     * 		 If a snippet gets failed - means during the NMS operation server is stopped.
     */
    public void handleDeletedObjects(String stage) throws Exception {

        if (this.baseTableName != null) {
            if (stage.equalsIgnoreCase("initial")) {
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
                Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());

                // At the initial stage the queue method switches to "usn" and the properties are
                // re-posted.
                this.queueProp.setMethod("usn");
                baseQueue.setQueueObject(queueRegID, queueProp);
            }
        }


        //the table on which the isDeleted is not present.[Partition uvh]
        if(this.isFullSync && (this.baseTableName != null) 
                && !objectType.equalsIgnoreCase("rangedAttr")
                && this.hasIsDeleted){
        logger.log(Level.FINE,"Handling the deleted objects " + " of stage " + stage );

        DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(this.baseTableName);
         // The queue comes from the objClass field set by earlier lookups.
         Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());

        // Stage picks the argument pair: "initial" gives 1,2, "error" gives 2,1, and any other
        // stage such as "done" gives 2,0.
        if(stage.equalsIgnoreCase("initial")){
            baseQueue.updateDeletedObjects(this.domainName,this.baseTableName,1,2);

        }else if(stage.equalsIgnoreCase("error")){

                baseQueue.updateDeletedObjects(this.domainName,this.baseTableName,2,1);

        }else{
             baseQueue.updateDeletedObjects(this.domainName,this.baseTableName,2,0);
        }
        }
    }
 

    public void setMultiDCTableName(String tableName){
    }

    public boolean isFullSync(){
        // Returns false whatever the isFullSync field holds.
        return Boolean.FALSE;
    }

    public boolean isFullSync(int n){
        return Boolean.FALSE;
    }



    public String createMultiDCTable(String dcName) {
        return null;
    }

     public void setTableName(String tableName){

    }

    public void setIsExcludeChildOU(Boolean isExcludeChildOU){
    }

    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {

    }

    public void setDomainName(String domainName){
        this.domainName = domainName;
    }

/**
 * Runs a whole non-full cookie pass for cross-domain group members: the ranged type sends
 * getTableColumns down the ranged path, and a fresh otherPropertiesHash carries an empty
 * DC_STATUS_OBJECT table.
 */
public void updateCrossDomainMemberDetails(String domainName){

        try{
            this.objectType = "group_report_member_rangedAttr";
            ArrayList objectList = new ArrayList();
            objectList.add(this.objectType);
            otherPropertiesHash = new Hashtable();

            Hashtable updationDetails = new Hashtable();
            //maintaining straight forward mapping
            otherPropertiesHash.put("DC_STATUS_OBJECT",updationDetails);

            this.initialize(domainName,objectList, false);
            this.setSyncType("COOKIE");
            initialize(this.objectType,false,"",new ArrayList(),"");

            this.adsync.updateCrossDomainMemberDetails();
            waitForCompletion(this.objectType);
            waitForCompletion();
        }
        catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Runs a full sync through the SID queue alone, with no queue registration; baseTableName and
     * queueRegID are passed as they stand. This instance is the listener for a
     * foreignSecurityPrincipal search under the configuration naming context.
     */
    public void updateSecurityPrincipals(String domainName,Long loginId){
         try{
            this.domainName = domainName;
            this.sidTableName = CommonUtil.getSIDTableName(domainName);
            this.objectType = "foreignSecurityPrincipal";
            //FullSync =  TRUE .
            this.isFullSync = true;
            queue.setProperties(this.sidTableName, isFullSync);
            queue.start();
            this.adsync = SyncImplFactory.getInstance().getSyncImpl(this.objectType);

            adsync.setProperties(this.domainName, baseTableName, this.objectType, queueRegID, this.isFullSync ,queue);

            Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);

            ADHandler.searchSIDs(domainName, loginId, "CN=WellKnown Security Principals,"+domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), "(objectClass=foreignSecurityPrincipal)", this);

            queue.waitForCompletion();
            queue.shutDown();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isSyncSuccess(){
        // Requires adsync to exist.
        return adsync.isSyncSuccess();
    }

    public void setADSyncListener(ADSyncListener adSyncListener) {
        this.adSyncListener = adSyncListener;
    }
}
