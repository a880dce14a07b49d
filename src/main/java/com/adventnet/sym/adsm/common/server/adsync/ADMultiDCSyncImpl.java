/*
 * Serves as the sync interface entry for a multi-domain-controller sync that stages count
 * attributes into a temporary table. A caller first sets the domain and object kind with the
 * three-argument initialize, creates the MULTI_DC_ table, and supplies the other properties. It
 * then calls the five-argument initialize, which registers a queue against the temp table and
 * builds the MultiDCSyncImpl that addRow and isSyncSuccess delegate to. waitForCompletion flushes
 * and deregisters the queue, updates the object cache for the domain and marks the sync complete.
 * Most other interface methods are empty or return fixed values.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.adsync.ADSyncListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

public class ADMultiDCSyncImpl implements ADSyncInterface, NativeListener {

    public AdventNetResourceBundle rb = null;
    protected String domainName = null;
    protected String baseTableName = null;
    /**
     * Set only for user reports; it gates creating the temp table, registering the queue and
     * flushing it at completion, all of which computer reports skip.
     */
    protected Boolean needTempTableUpdate = Boolean.FALSE; 
    Integer reportId = null;
    protected String objectType = null;
    protected Long queueRegID = null;
    protected Long resultRegID = null;
    /**
     * Maps a table name to the attribute Properties selected for it; filled by the column builders
     * and handed to the delegate.
     */
    protected Hashtable attributeProps = null;
    protected Hashtable otherPropertiesHash = null;
    
    protected ArrayList adAttributeList = null;
    
    protected boolean isFullSync = false;
    protected boolean isCompleted=false;
    
    /**
     * Created only in the five-argument initialize; addRow and isSyncSuccess depend on it having
     * been built.
     */
    protected SyncImplInterface adsync = null;
    
    /**
     * Name of the temp table; once set, createMultiDCTable returns it without creating another
     * table.
     */
    private String tableName = null;
    
    public ADMultiDCSyncImpl() {

        rb = ResourceBundleMgr.getInstance().getBundle();
        attributeProps = new Hashtable ();

    }

    /**
     * Rows are passed on to the multi DC sync implementation.
     */
    public void addRow(Properties prop) {
        adsync.addRow( prop );
    }
    
    public String getTableName()
    {
        return tableName;
    }
    
    protected ArrayList getObjIdList (String tableName ){
        ArrayList objectIds = new ArrayList ();
        // Ignores tableName and returns a single id, the object id of the queue named
        // MultiDCQueue.
        objectIds.add (Integer.valueOf(QueueHandler.getInstance().getObjectIdFromQueueName ("MultiDCQueue").intValue()));
        return objectIds;
    }
    public void setOtherProperties(Hashtable otherPropertiesHash){
        this.otherPropertiesHash = otherPropertiesHash;
    }
    
    /**
     * dcName is unused. The name is MULTI_DC_ followed by the absolute value of a random long, and
     * the table is created at most once per instance.
     */
    public String createMultiDCTable(String dcName) {
        try{
            if(tableName == null)
            {
                Random randomno = new Random();
                Long registrationID = Math.abs(randomno.nextLong());
                tableName = "MULTI_DC_"+registrationID;
                Hashtable hash = getCreateTableColumns(baseTableName,objectType);
                QueueUtil.createMDCTempTable(tableName, hash);
            }
        }catch(Exception e){
               e.printStackTrace();
        }
        return tableName;
    }

    public String createMultiDCTable(String dcName,ArrayList objectList) {
        try{
        
            if(tableName == null)
            {
                
                // Later entries overwrite earlier ones, so when the list has both a user and a
                // computer entry, the last one decides the base table. needTempTableUpdate stays
                // true once any user entry sets it.
                for(int i=0; i < objectList.size();i++)
                {
                    String type= (String)objectList.get(i);
                    if(type.startsWith( "user_report" )){
                        baseTableName = "ADSMUserGeneralDetails";
                        objectType = "user";
                        needTempTableUpdate = Boolean.TRUE;
                    }
                    else if(type.startsWith( "computer_report" )){
                        baseTableName = "ADSMComputerGeneralDetails";
                        objectType =  "computer";
                    }
                    
                }
                
                Random randomno = new Random();
                Long registrationID = Math.abs(randomno.nextLong());
                tableName = "MULTI_DC_"+registrationID;
                // Only user reports get a physical table; for computer reports the name is still
                // generated and returned, but no table is created.
                if(needTempTableUpdate) {
                Hashtable hash = getCreateTableColumns(baseTableName,"user");
                QueueUtil.createMDCTempTable(tableName, hash);
                }
            }
        }catch(Exception e){
               e.printStackTrace();
        }
        return tableName;
    }

    protected Hashtable getTableColumns (String tableName ){
        return getTableColumns( tableName, this.objectType );
    }
    
    /**
     * Collects, across all source tables, the columns of attributes whose TABLE_NAME matches,
     * whose SYNC_IN_MULTI_DC flag is true and whose LDAP name is in the MULTIDC_COUNT_ATTR list.
     * The lists are shared across the outer loop and stored under the temp table name, so the
     * result has a single key.
     */
    protected Hashtable getTableColumns (String tableName, String objType ){
        Hashtable hash=new Hashtable();
        initReportId( objType );
        
        ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes (tableName, objType, adAttributeList, reportId);
        ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);
        ArrayList columns = new ArrayList ();
        ArrayList attributes = new ArrayList ();
        
        ArrayList multiDCAttributes  = StrUtil.getList( ADSyncConstants.MULTIDC_COUNT_ATTR );
        
        for( int i=0;i<tableNames.size();i++ ){
            String table = (String)tableNames.get( i );
            for( int j=0; j < attributeList.size(); j++ ){
                Properties p = (Properties)attributeList.get( j );
                if( table.equalsIgnoreCase( p.getProperty("TABLE_NAME") ) ){
                	String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                	Boolean isMultiSyncAttr = (Boolean)p.get("SYNC_IN_MULTI_DC");
                        String ldapName = p.getProperty ("ATTRIB_LDAP_NAME");
                	if(isMultiSyncAttr && multiDCAttributes.contains( ldapName ) ) {
                		columns.add(columnName);
                		attributes.add(p);
                	}
                	
                }
             }
        
            // Moves UNIQUE_ID to the front: [A, UNIQUE_ID, B] becomes [UNIQUE_ID, A, B], and a
            // list without it gets it prepended.
            if(columns.contains("UNIQUE_ID")){
            	columns.remove("UNIQUE_ID");	
            }
            columns.add(0,"UNIQUE_ID");
            attributeProps.put (this.tableName, attributes);
        }
        hash.put(this.tableName,columns);    
        return hash;
    }
    /**
     * Builds a fresh column list for each source table, keyed by that table's name, for creating
     * the temp table. Unlike getTableColumns, it does not compare TABLE_NAME, so every table key
     * receives the same filtered columns.
     */
    protected Hashtable getCreateTableColumns (String tableName, String objType){
        Hashtable hash=new Hashtable();
        initReportId( objType );
        
        ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes (tableName, objType, adAttributeList, reportId);
        ArrayList tableNames = ADSyncUtil.getTableNames(attributeList);
        ArrayList columns ;
        ArrayList attributes;
        ArrayList multiDCAttributes  = StrUtil.getList( ADSyncConstants.MULTIDC_COUNT_ATTR );
        for( int i=0;i<tableNames.size();i++ ){
            String table = (String)tableNames.get( i );
            columns = new ArrayList ();
            attributes = new ArrayList ();
            for( int j=0; j < attributeList.size(); j++ ){
                Properties p = (Properties)attributeList.get( j );
                Boolean isMultiSyncAttr = (Boolean)p.get("SYNC_IN_MULTI_DC");
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                String ldapName = p.getProperty ("ATTRIB_LDAP_NAME");
                if(isMultiSyncAttr && multiDCAttributes.contains( ldapName ) ) {
                		columns.add(columnName);
                		attributes.add(p);
                }
             }
            if(columns.contains("UNIQUE_ID")){
            	columns.remove("UNIQUE_ID");	
            }
            columns.add(0,"UNIQUE_ID");
        hash.put( table, columns );
        attributeProps.put (table, attributes);}    
        return hash;
    }    
    public void setSyncType( String syncType ){
    }
    
    public String initialize(String type,boolean isFullSync, String searchString) throws Exception{
        return searchString;
    }
    
    /**
     * Of the arguments, only isFullSync and searchString are used; the base table, object type and
     * temp table come from fields set earlier. otherPropertiesHash must already be set, because
     * the needTempTableUpdate flag is put into it. An exception before the delegate is built is
     * printed and leaves adsync null, and searchString is still returned.
     */
    public String initialize(String objectType, boolean isFullSync, String searchString,ArrayList objectAttrib,String baseDN) {
       
        try{
            ArrayList objectIds = new ArrayList ();
            objectIds.addAll(getObjIdList(this.baseTableName));
            Hashtable columns = new Hashtable();
            columns.putAll( getTableColumns (this.baseTableName) );
            
            if(!objectIds.isEmpty() && needTempTableUpdate)
            {
                // Registers the MultiDCQueue object id for updates into the temp table, using the
                // columns keyed under the temp table name. waitForCompletion later flushes and
                // deregisters the returned id.
                queueRegID = QueueHandler.getInstance().registerForUpdateWithTempTable( objectIds,getTableColumns (this.baseTableName),tableName);
            }
            otherPropertiesHash.put("needTempTableUpdate",needTempTableUpdate);
            this.adsync = new MultiDCSyncImpl(tableName);
            adsync.setProperties(domainName, baseTableName, this.objectType,queueRegID,isFullSync, (SidQueue) null, null,attributeProps, null,null,null,otherPropertiesHash);
        
        }catch(Exception e){
            e.printStackTrace();
        }
        return searchString;
    
    }

    /**
     * updateBaseTable is not used. The last matching report type sets the base table, the object
     * type and the report id (-15 for user, -201 for computer).
     */
    public void initialize(String domainName, ArrayList objectList,boolean updateBaseTable){
        
        this.domainName = domainName;
        for(int i=0; i < objectList.size();i++)
        {
            String type= (String)objectList.get(i);
            if(type.startsWith( "user_report" )){
                needTempTableUpdate = Boolean.TRUE;
                baseTableName = "ADSMUserGeneralDetails";
                objectType = "user";
                reportId = -15;
            }
            else if(type.startsWith( "computer_report" )){
                baseTableName = "ADSMComputerGeneralDetails";
                objectType =  "computer";
                reportId = -201;
            }
        }
    
    }

    public boolean waitForCompletion(String type){
        waitForCompletion ();
        return true;
    }

        /**
         * Leaves the queue and cache untouched when no base table was chosen, but marks the sync
         * complete in every case.
         */
        public void waitForCompletion (){
            if(baseTableName  != null)
            { 
                if(needTempTableUpdate)
                {
                    // Pushes the data queued under queueRegID before deRegister drops that
                    // registration.
                    QueueHandler.getInstance().postNativeData(queueRegID);
                    QueueHandler.getInstance().deRegister(queueRegID);
                }
              ObjectUVHCache.getInstance().updateDB( domainName );
        
            }
            isCompleted=true;
    }   
    /**
     * Only types beginning with user_report or computer_report change reportId. The column
     * builders pass "user" or "computer", which match neither, so reportId keeps the value set by
     * the three-argument initialize.
     */
    public void initReportId(String type){
        if(type.startsWith( "user_report" )){
            reportId = -15;
        }
        else if(type.startsWith( "computer_report" )){
            reportId = -201;    
        }
    }
    public void setAttributeList(ArrayList list){
        adAttributeList = list ;
    }
    public void setMultiDCTableName(String tableName){
        this.tableName = tableName;
    }
    /**
     * @return true if the sync is completed
     */
    public boolean isCompleted () {
        return isCompleted;
    }

    /**
     * Reports false whatever the isFullSync field holds.
     */
    public boolean isFullSync() {
        return false;
    }

    /**
     * Treats every error as handled and does nothing with it.
     */
    public boolean handleError( Properties properties ) {
        return true;
    }

    private void updateGroupMembers(){
    
    }

    public boolean isExcludeChildOU() {
        return false;
    }

    public boolean isReturnData() {
        return false;
    }

    public boolean isDuplicateResultRow( Properties props ) {
        return false;
    }

    public void setADSyncListener( ADSyncListener adSyncListener ) {
        
    }

    public void deRegister() {
        
    }

    public void setIsExcludeChildOU( Boolean isExcludeChildOU ) {
        
    }

    public void setNativeError( String operation, Hashtable errorHshtbl ) {
        
    }

    public void setNativeError( String operation, String valueName, Hashtable errorHshtbl ) {
        
    }

    public void postNativeUpdation(Hashtable updateDetailsHshtble){
    
    }
   
    public void updateSecurityPrincipals(String domainName, Long taskRegId){
    
    }
    protected void updateSecurityPrincipals(){
    
    }
    protected void updateCrossDomainGroupMembers(String domainName){
    
    }
    protected void updateForeignSecurityPrincipals(String domainName){
    
    }
    public void updateOtherObjects(Properties prop) throws Exception{
    
    }
    public void handleDeletedObjects(String objectName) throws Exception
    {         
     
    }
    /**
     * Delegates to the object built in the five-argument initialize.
     */
    public boolean isSyncSuccess() {
        return adsync.isSyncSuccess();
    }

    public void setDomainName( String domainName ) {
        
    }

}
