/*
 * Runs one incremental Active Directory sync pass for a single object group against one named
 * domain controller, and records per-DC progress for later passes. synchronizeData reads the sync
 * settings and object rows, builds parallel per-object lists, and loads the listener
 * implementation by reflection. It then calls fetchData for each object type. fetchData restores
 * the previous cookie, USN, sync time and table name through getADSyncResults, runs the listener
 * search, and stores the new state through updateADSyncResults. USN, invocation id and sync time
 * reach the results rows later, through updateFinalUSNValue. Writes to the results table hold the
 * ADSyncHandler.obj lock, and each run adds an audit row per DC that is kept for 30 days.
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMultiDCSyncHandler 
{
      /**
       * General logger; synchronizeData uses it for the per-run timing lines and fetchData for the
       * search string and attribute list.
       */
      private static Logger logger = Logger.getLogger(ADMultiDCSyncHandler.class.getName());
     
      /**
       * Looked up by the fixed name "DebugLogger", so any other class asking for that name gets
       * the same logger; it records the start and end of each fetchData call per regID, object and
       * DC.
       */
      protected  static Logger debugLogger = Logger.getLogger("DebugLogger");
      static{
          try{
             // Runs once when the class is loaded; an exception is only printed, so the class
             // still loads and sync calls proceed.
             ADSyncHandler.checkCookieSupportable();
          }catch(Exception e){e.printStackTrace();}
      }

     /**
     * Start the synchronization iteration for the given object on the given domain controller.
     * <br>
     * For each configured sync object the search string, attributes and base DN are collected and the modified
     * objects are fetched using the cookie/USN retrieval method. The fetched objects are passed to the configured
     * listener implementation for updation. Sync status and audit details are updated at the end.
     *
     * @param prop                       properties containing detailed attributes of Forest/DC/GC/LDAP settings.
     * @param dataSyncId                 Unique synchronization id.
     * @param otherPropertiesHash        Hashtable of other necessary properties.
     */
     public static void synchronizeData(Properties prop,Long objectID,Integer dataSyncId, Long regID, String dcName, Hashtable otherPropertiesHash)
    {
        // Boxed start time, used only by the timing log after the try block; the early return for
        // an empty object list skips that log.
        Long startTime = System.currentTimeMillis();
         
        try
        {
            // Status 1 is set before any database work; each later exit sets 2 or 3, including the
            // catch at the end.
            ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, dcName, 1);
            
            String domainName = (String)prop.get("DOMAIN_NAME");
            Hashtable hash = new Hashtable();
            Boolean isNewlyAddedDomain = false;
            Boolean isSuccessful = true;
            String className = null;
            String syncRetrievalMethod = null;
            String method = "cookie";
            
            
            DataObject obj = null;
            DataObject dataObj = null;
            Long adSyncId = 0L;
            Boolean isFullSync = false;
            Properties resultprop = null;

            Criteria dataSyncIdCriteria = new Criteria(Column.getColumn("ADSADSyncSettings", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL);
            obj = CommonUtil.getPersistence().get("ADSADSyncSettings", dataSyncIdCriteria);
            // Settings row for this dataSyncId; its SYNC_RETRIEVAL_METHOD is the default that a
            // non-null per-object value overrides below.
            Row row = obj.getFirstRow("ADSADSyncSettings");
            syncRetrievalMethod = (String) row.get("SYNC_RETRIEVAL_METHOD");
            
            className = (String) row.get("LISTENER_IMPL_CLASS_NAME");
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectID, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), dataSyncId, QueryConstants.EQUAL));
            dataObj = CommonUtil.getPersistence().get("ADSADSynchronization", c);
            // An existing ADSADSynchronization row for this domain, object and dataSyncId means an
            // earlier pass ran; its AD_SYNC_ID keys the per-DC results that fetchData reads. With
            // no row, the pass is a full sync for a newly added domain.
            if (!dataObj.isEmpty()){
                Row r = dataObj.getFirstRow("ADSADSynchronization");
                adSyncId = (Long) r.get("AD_SYNC_ID");
                Long lastRefreshTime = (Long) r.get("DEFAULT_OBJS_REFRESHED_TIME");
                hash.put("AD_SYNC_ID", adSyncId);
                hash.put("LAST_REFRESH_TIME", lastRefreshTime);
            } else {
                isFullSync = true;
                isNewlyAddedDomain = true;
            }
            // hash is the shared sync-details table fetchData reads for every object type in this
            // run: AD_SYNC_ID, LAST_REFRESH_TIME and IS_FULL_SYNC.
            hash.put("IS_FULL_SYNC", isFullSync);
            hash.put("CLASS_NAME", className);
            // The class name is trimmed before loading. newInstance needs an accessible
            // no-argument constructor, and the cast below needs the class to implement
            // ADSyncInterface; either failure reaches the outer catch and sets status 2.
            Class classToInvoke = Class.forName(className.trim());
            ADSyncListener listener = new ADSyncListener();
            ADSyncInterface adsync = (ADSyncInterface) classToInvoke.newInstance();
            
            className = (String) row.get("LISTENER_IMPL_CLASS_NAME");
            ArrayList objectList = new ArrayList();
            ArrayList searchStrings = new ArrayList();
            ArrayList attributeList = new ArrayList();
            ArrayList baseDNList = new ArrayList();
            ArrayList searchPref = new ArrayList();
            ArrayList isFunctionalLevelBasedList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "*"));
            // Ascending PRIORITY_ID fixes the order in which object types are fetched, and so
            // which one is first in attributeList.
            SortColumn sortColumn = new SortColumn("ADSADSyncObjects", "PRIORITY_ID", true);
            query.addSortColumn(sortColumn);
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"), objectID, QueryConstants.EQUAL);
            query.setCriteria(crit);
            obj = CommonUtil.getCachedPersistence().get(query);
            // With no sync objects configured, status 2 is set and the method returns without
            // calling the listener.
            if (obj.isEmpty()) 
            {
                ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, dcName, 2);
                return;
            }

            Iterator it = obj.getRows("ADSADSyncObjects");
            while (it.hasNext()) 
            {
                Row r = (Row) it.next();
                Long objectId = (Long) r.get("OBJECT_ID");
                String syncObjectRetrievalMethod = (String) r.get("SYNC_RETRIEVAL_METHOD");
                // One variable serves every row, so the last row with a non-null method decides
                // the method used for all object types in the loop below.
                if(syncObjectRetrievalMethod!=null)
                  syncRetrievalMethod = syncObjectRetrievalMethod;
                Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
                // Reassigning obj does not disturb the loop, because iterator it was taken from
                // the earlier DataObject.
                obj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
                ArrayList objectAttrib = new ArrayList();
                if (!obj.isEmpty()) {
                    Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
                    while (it1.hasNext()) {
                        Row r1 = (Row) it1.next();
                        objectAttrib.add((String) r1.get("ATTRIB_LDAP_NAME"));
                    }
                }
                // These lists are kept in step: index i in each one describes the i-th object row
                // in priority order.
                objectList.add((String) r.get("OBJECT_TYPE"));
                searchStrings.add((String) r.get("SEARCH_STRING"));
                String baseDN = (String) r.get("BASE_DN");
                    baseDNList.add((String) prop.get("DEFAULT_NAMING_CONTEXT"));
                searchPref.add((Long) r.get("SEARCH_PREFERENCE"));
                isFunctionalLevelBasedList.add((Boolean) r.get("IS_FUNCTIONAL_LEVEL_BASED"));
                attributeList.add(objectAttrib);
            }
            // The caller's table is cloned (shallow), so the DC-specific entries added next stay
            // out of the shared properties.
            Hashtable otherPropertiesHashClone = (Hashtable)otherPropertiesHash.clone();
            otherPropertiesHashClone.put("DC_STATUS_OBJECT", ADSyncStatusUpdater.getInstance().getDCStatusHash(regID, objectID, dcName));
            otherPropertiesHashClone.put("DC_NAME", dcName);
            // Only the first object's attribute list is set on the implementation; each fetchData
            // call still receives its own list.
            adsync.setAttributeList((ArrayList)attributeList.get(0));
            adsync.setOtherProperties(otherPropertiesHashClone);
            adsync.initialize(domainName, objectList, isNewlyAddedDomain);

            for (int i = 0; i < objectList.size(); i++) 
            {
                // After a failure that handleError does not absorb, the remaining object types are
                // skipped.
                if(isSuccessful){
                  // With retrieval method BOTH, an object flagged as functional-level based in a
                  // forest at the 2000 functional level is forced to USN retrieval; every other
                  // case passes the configured method through.
                  if (syncRetrievalMethod.equalsIgnoreCase("BOTH") && (Boolean)isFunctionalLevelBasedList.get(i) && ((ADSyncHandler.isForestFuntionLevel2000(prop)))) {
                        resultprop = fetchData(prop, hash, (String) objectList.get(i), (HashMap<String, Properties>) null, (String) searchStrings.get(i), (ArrayList) attributeList.get(i), "USN", listener, adsync, (String) baseDNList.get(i), (Long) searchPref.get(i), dataSyncId,objectID,dcName,regID);
                  }else{
                        resultprop = fetchData(prop, hash, (String) objectList.get(i),(HashMap<String, Properties>) null, (String) searchStrings.get(i), (ArrayList) attributeList.get(i), syncRetrievalMethod, listener, adsync, (String) baseDNList.get(i), (Long) searchPref.get(i), dataSyncId,objectID,dcName,regID);
                  }
                  String isValid = (String) resultprop.get("ERR_MSG");
                  // ERR_MSG "true" marks a good result. For example, a result holding "false"
                  // sends the properties to handleError, whose boolean return decides whether the
                  // next object type runs.
                  isSuccessful = (isValid.equalsIgnoreCase("true"))?true:false;
                  if (!isSuccessful) 
                  {
                     isSuccessful = adsync.handleError(resultprop);
                  }
                  method = (String) resultprop.get("METHOD");
                }
            }
            if (isSuccessful) 
            {
              // Sync details for the domain are updated only when the loop ended successfully.
              ADReportSyncHandler.updateADSyncDetails(domainName, isFullSync, false, dataSyncId,objectID);
            }

            Hashtable updateDetails = new Hashtable();
            updateDetails.put("OBJECTS", objectList);
            adsync.postNativeUpdation(updateDetails);
            
            // Audit and final status use resultprop from the last object type that ran. It is
            // non-null here because the object list had at least one entry.
            updateAuditDetails(dcName,isSuccessful,resultprop,regID);
             
            String fullSync = (String) resultprop.get("IS_FULL_SYNC");
            isFullSync = (fullSync.equalsIgnoreCase("true")) ? true : false;
            String isValid = (String) resultprop.get("ERR_MSG");
            // Success is read again from the last result's ERR_MSG, so a failure that handleError
            // let pass still ends with status 2 when it was the last result.
            isSuccessful = (isValid.equalsIgnoreCase("true")) ? true : false;
            if(isSuccessful)
               ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, dcName, 3);
            else
               ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, dcName, 2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ADSyncStatusUpdater.getInstance().updateStatus(regID, objectID, dcName, 2);
        }
        logger.log(Level.INFO, "Time Taken : "+(System.currentTimeMillis() - startTime)+"for regID - "+regID+" objectId - "+objectID);
        logger.log(Level.INFO,"\n");
    }

     /**
     * Fetch the modified objects using LDAP search, pass them to the listener and update the generated results into database.
     *
     * @param prop                       properties containing detailed attributes of Forest/DC/GC/LDAP settings.
     * @param syncDetails                Hashtable of all the synchronization properties.
     * @param objectClass                object type that have to be synchronized.
     * @param objectTypesDomainDetail    map containing details of user, computer and contact.
     * @param searchString               LDAP query to be used in the search.
     * @param objectAttrib               arraylist of user configured attributes.
     * @param syncRetrievalMethod        method of synchronization defined in adsyncsettings.
     * @param listener                   listener object of type <code>ADSyncListener</code>.
     */
    private static Properties fetchData(Properties prop, Hashtable syncDetails, String objectClass,HashMap<String,Properties> objectTypesDomainDetail, String searchString, ArrayList objectAttrib, String syncRetrievalMethod, ADSyncListener listener, ADSyncInterface adsync,String baseDn,long searchPref,int dataSyncId,Long objectID, String dcName, Long regID) {
        // Declared outside the try so that both catch blocks can report the full-sync flag and
        // method in their results.
        boolean isFullSync = false;
        String method = "cookie";
        
        String tableName = null;
        // Tracks table ownership: only a table created by this call is dropped when the sync
        // fails.
        boolean isNewTableCreated = false;
        
        try {
            Properties resultProp = null;
            String domainName = (String)prop.get("DOMAIN_NAME");
            Long adSyncId = 0l;
            Long highestUSN = 0l;
            Long lastRefreshTime = 0l;
            int[] cookie = null;
            String dcNameCookie = null;
            String invocationId = null;
            String isValid = "false";
            Long syncTime = 0L;
            if (syncDetails.get("AD_SYNC_ID") != null) {
                adSyncId = (Long) syncDetails.get("AD_SYNC_ID");
            }
            if (syncDetails.get("LAST_REFRESH_TIME") != null) {
                lastRefreshTime = (Long) syncDetails.get("LAST_REFRESH_TIME");
            }
            isFullSync = (Boolean) syncDetails.get("IS_FULL_SYNC");
            
            // Partial sync resumes from the stored per-DC state. getADSyncResults can still report
            // IS_FULL_SYNC true when no results row exists for this type, base DN and DC.
            if (!isFullSync) {
                Hashtable dirSyncDetails = getADSyncResults(adSyncId, objectClass,baseDn,dcName);

                if (dirSyncDetails.get("COOKIE") != null) {
                    cookie = (int[]) dirSyncDetails.get("COOKIE");
                }
                if (dirSyncDetails.get("INVOCATION_ID") != null) {
                    invocationId = (String) dirSyncDetails.get("INVOCATION_ID");
                }
                if (dirSyncDetails.get("USN_VALUE") != null) {
                    highestUSN = (Long) dirSyncDetails.get("USN_VALUE");
                }
                if (dirSyncDetails.get("LAST_METHOD_USED") != null) {
                    method = (String) dirSyncDetails.get("LAST_METHOD_USED");
                }
                if (dirSyncDetails.get("COOKIE_DC_NAME") != null) {
                    dcNameCookie = (String) dirSyncDetails.get("COOKIE_DC_NAME");
                }
                if (dirSyncDetails.get("TABLE_NAME") != null) {
                    tableName = (String) dirSyncDetails.get("TABLE_NAME");
                }
                if (dirSyncDetails.get("SYNC_TIME") != null) {
                    syncTime = (Long) dirSyncDetails.get("SYNC_TIME");
                }
                isFullSync = (Boolean) dirSyncDetails.get("IS_FULL_SYNC");
            }
            else
            {
               // On full sync the previous per-DC table is dropped, and a failed drop is only
               // printed. tableName stays null, so a fresh table is created below.
               Hashtable dirSyncDetails = getADSyncResults(adSyncId, objectClass,baseDn,dcName);     
                if (dirSyncDetails.get("TABLE_NAME") != null) 
                {
                    String prevtableName = (String) dirSyncDetails.get("TABLE_NAME");
                    try{
                       CommonUtil.getPersistence().dropTable(prevtableName);
                    }catch(Exception e){e.printStackTrace();}
                }
            }
            
            // A stored table name is reused; otherwise the implementation creates one for this DC
            // and the call takes ownership of it.
            if (tableName == null) {
                tableName = adsync.createMultiDCTable(dcName);
                isNewTableCreated = true;
            } 
            adsync.setMultiDCTableName(tableName);
            Long startsTime = System.currentTimeMillis();
            logger.log(Level.INFO,"objectIDMDC  : "+objectID+"  dcName : "+dcName);
            logger.log(Level.INFO,"objectAttrib : "+objectAttrib);
            debugLogger.info("regId: "+regID +" - fetchData of objectId "+objectID+" for dcName "+ dcName + " starts as fullSync ::"+isFullSync);
            // isValid still holds "false" here, so the branch depends only on the method: any
            // value other than COOKIE (case-insensitive), such as USN or BOTH, runs the search.
            if ((isValid.equalsIgnoreCase("false")) && !(syncRetrievalMethod.equalsIgnoreCase("COOKIE"))) 
            {
                Long syncFileTime = getFileTime(syncTime);
                // No stored USN forces a full sync with file time 0. getFileTime(0) would give a
                // large positive value, which the override replaces.
                if (highestUSN == 0) 
                {
                    isFullSync = true;
                    syncTime = 0l;
                    syncFileTime = 0L;
                }
                // Fills the placeholders in the configured LDAP filter; for example,
                // "(uSNChanged>=%highestUSN%)" with USN 5000 becomes "(uSNChanged>=5000)".
                searchString = searchString.replaceAll("%syncTime%", syncFileTime.toString());
                searchString = searchString.replaceAll("%highestUSN%", highestUSN.toString());
                logger.log(Level.INFO,"searchString : "+searchString);
                
                //For specified dc
                resultProp = listener.updateObjects(prop, objectClass,objectTypesDomainDetail, null, searchString, objectAttrib, highestUSN, dcName, invocationId, isFullSync, adsync,baseDn,searchPref,false,true);
                isValid = (String) resultProp.get("ERR_MSG");
                // The second search runs only when the first returned ERR_MSG "false". The last
                // refresh time is set on the listener first, and the call passes USN 0, a null DC
                // argument, and dcName in the slot the first call used for the invocation id.
                if (isValid.equalsIgnoreCase("false")) 
                {
                    listener.setLastRefreshTime(lastRefreshTime);
                    
                    //For all dc
                    resultProp = listener.updateObjects(prop, objectClass, objectTypesDomainDetail, null, searchString, objectAttrib, 0l, null, dcName, isFullSync, adsync,baseDn,searchPref,false,true);
                    isValid = (String) resultProp.get("ERR_MSG");
                }
            }
            
            // Unboxed directly, so the listener result must carry IS_SYNC_SUCCESS.
            boolean isSyncSuccess = (Boolean)resultProp.get("IS_SYNC_SUCCESS");
         
            // State is saved only when both flags agree, using the table name reported by the
            // implementation. Otherwise a table created in this call is dropped, so a failed first
            // sync leaves no stray table.
            if( isValid.equalsIgnoreCase("true") && isSyncSuccess )
              updateADSyncResults(domainName, objectClass,baseDn, resultProp, isFullSync, dataSyncId,objectID,dcName,adsync.getTableName(),regID,startsTime);
            else{
              if(isNewTableCreated){
                  
                 CommonUtil.getPersistence().dropTable(tableName);
              }
            }
            // IS_FULL_SYNC is returned as the string "true" or "false", the form synchronizeData
            // compares case-insensitively.
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            // METHOD falls back to the stored LAST_METHOD_USED or to "cookie", so the caller
            // always has a method value.
            if(resultProp.get("METHOD") == null)
            {
              resultProp.put("METHOD", method);
            }
            debugLogger.info("regId: "+regID +" - fetchData of objectId "+objectID+" for dcName "+ dcName + " completes ::"+isSyncSuccess);
            return resultProp;
        } catch (ADSADException e) {
            e.printStackTrace();
            debugLogger.info("regId: "+regID +" - fetchData of objectId "+objectID+" for dcName "+ dcName + " completes ::false");
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            if(resultProp.get("METHOD") == null)
            {
              resultProp.put("METHOD", method);
            }
            // Severity, code, message and key from the directory exception are copied so that
            // handleError and the audit row can report them.
            resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());
            resultProp.put("ERROR_CODE", e.getExceptionCode());
            resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());
            resultProp.put("ERROR_KEY", e.getExceptionKey());
             
            try 
            {
                // Dropping the table on this path is wrapped separately, so a drop failure cannot
                // replace the error result being returned.
                if(isNewTableCreated){
                    CommonUtil.getPersistence().dropTable(tableName);
                }  
            }catch(Exception ex){ex.printStackTrace();}
            
            return resultProp;
        } catch (Exception e) {
            e.printStackTrace();
            Properties resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            // Any other failure is reported under a fixed message key, which updateAuditDetails
            // stores as the status message.
            resultProp.put("ERROR_MESSAGE", "ads.admin.autobackup.error.connectionfailed");
            resultProp.put("IS_FULL_SYNC", isFullSync ? "true" : "false");
            if(resultProp.get("METHOD") == null)
            {
              resultProp.put("METHOD", method);
            }
            return resultProp;
        }
    }

    /**
     * Fetch the previous sync results like cookie, invocation Id, USN value that were stored during the last synchronization.
     *
     * @param adSyncId                   unique Id generated while performing synchronization.
     * @param type                       object type that have to be synchronized.
     * @return Hashtable                 hashtable containing the previous sync results.
     */
    private static Hashtable getADSyncResults(Long adSyncId, String type,String baseDn, String dcName) throws DataAccessException {
        Hashtable hash = new Hashtable();
        boolean isFullSync = false;
        Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "AD_SYNC_ID"), adSyncId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "OBJECT_TYPE"), type, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "BASE_DN"), baseDn, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "DC_NAME"), dcName, QueryConstants.EQUAL));
        // The stored state is keyed by AD_SYNC_ID, object type, base DN and DC name together, so
        // each DC keeps its own cookie, USN and table.
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResults", crit);
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("ADSADSyncMultiDCResults");
            if (row.get("COOKIE_VALUE") != null) {
                String cookieStr = (String) row.get("COOKIE_VALUE");
                // Reverses the Arrays.toString form written by updateADSyncResults: "[3, 0, 7]"
                // loses its brackets and spaces and splits into {3, 0, 7}. An empty stored array
                // "[]" leaves one empty item, and parseInt throws on it.
                String[] cookieItems = cookieStr.replaceAll("\\[", "").replaceAll("\\ ", "").replaceAll("\\]", "").split(",");
                int[] tempCookie = new int[cookieItems.length];
                for (int i = 0; i < cookieItems.length; i++) {
                    tempCookie[i] = Integer.parseInt(cookieItems[i]);
                }
                hash.put("COOKIE", tempCookie);
            }
            if (row.get("COOKIE_DC_NAME") != null) {
                hash.put("COOKIE_DC_NAME", row.get("COOKIE_DC_NAME"));
            }
            if (row.get("USN_DC_NAME") != null) {
                hash.put("USN_DC_NAME", row.get("USN_DC_NAME"));
            }
            // A null USN_VALUE is left out. LAST_METHOD_USED is put without a null check;
            // Hashtable rejects null values, so a row holding null there throws here.
            if (row.get("USN_VALUE") != null) {
                hash.put("USN_VALUE", row.get("USN_VALUE"));
            }
            hash.put("LAST_METHOD_USED", row.get("LAST_METHOD_USED"));
            if (row.get("INVOCATION_ID") != null) {
                hash.put("INVOCATION_ID", row.get("INVOCATION_ID"));
            }
            if (row.get("TABLE_NAME") != null) {
                hash.put("TABLE_NAME", row.get("TABLE_NAME"));
            }
            if (row.get("SYNC_TIME") != null) {
                hash.put("SYNC_TIME", row.get("SYNC_TIME"));
            }
        } else {
            // No matching row means this DC has no stored state, so the caller must run a full
            // sync.
            isFullSync = true;
        }
        hash.put("IS_FULL_SYNC", isFullSync);
        return hash;
    }

     /**
     * Update the results that are generated after performing full/partial synchronization in database.
     * The returned cookie, method and table name are stored for the next synchronization.
     *
     * @param domainName         domain name of forest tree.
     * @param type               object type that have to be synchronized.
     * @param prop               properties containing generated results.
     * @param isFullSync         boolean value indicating whether full/partial synchronization.
     * @param dataSyncId         unique synchronization id.
     */
     public static void updateADSyncResults(String domainName, String type, String baseDn,Properties prop, boolean isFullSync, int dataSyncId,Long objectId, String dcName, String tableName, Long regID, Long startsTime) throws Exception 
     {
         // Holds the ADSyncHandler.obj lock, which updateFinalUSNValue and
         // deleteMultiDCSyncDetails also hold, so concurrent per-DC threads do not interleave
         // their read-modify-write of the results rows.
         synchronized(ADSyncHandler.obj){
            Long currentTime = System.currentTimeMillis();
            String method = (String) prop.get("METHOD");
            Long usnValue = 0L;
            Long adSyncId = 0L;
            String invocationId = null;
            boolean isUpdate = true;
            // The key is read with this exact spelling, and its value must be a numeric string;
            // otherwise parseLong throws to the caller.
            if (prop.get("HIGHTEST_USN") != null) 
            {
                String usn = (String) prop.get("HIGHTEST_USN");
                usnValue = Long.parseLong(usn);
            }
            
            Criteria c = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "OBJECT_ID"), objectId, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("ADSADSynchronization", "DATA_SYNC_ID"), Integer.valueOf(dataSyncId), QueryConstants.EQUAL));

            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSADSynchronization");
            tableList.add("ADSADSyncMultiDCResults");
            // Left joins keep the ADSADSynchronization row in the result even when it has no
            // per-DC results rows yet.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dataObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            Row row = null;
            if (dataObj.isEmpty()) 
            {
                // First successful sync for this domain and object: a parent row is created with
                // all refresh times set to now.
                row = new Row("ADSADSynchronization");
                row.set("DOMAIN_NAME", domainName);
                row.set("OBJECT_ID", objectId);
                row.set("DEFAULT_OBJS_REFRESHED_TIME", currentTime);
                row.set("FULL_REFRESHED_TIME", currentTime);
                row.set("DATA_SYNC_ID", dataSyncId);
                row.set("OTHER_OBJS_REFRESHED_TIME", currentTime);
                dataObj.addRow(row);
            } 
            else 
            {
                row = dataObj.getFirstRow("ADSADSynchronization");
                adSyncId = (Long) row.get("AD_SYNC_ID");
            }
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "OBJECT_TYPE"), type, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "DC_NAME"), dcName, QueryConstants.EQUAL));
            if(baseDn != null)
                crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "BASE_DN"), baseDn, QueryConstants.EQUAL));
            // Picks the existing results row for this type and DC, and for this base DN when one
            // is given, from the rows loaded with the parent.
            Iterator it = dataObj.getRows("ADSADSyncMultiDCResults", crit);
            Row r = null;
            if (!it.hasNext()) 
            {
                r = new Row("ADSADSyncMultiDCResults");
                isUpdate = false;
            } else {
                r = (Row) it.next();
            }
            // A new parent row gives adSyncId 0, so the child takes the parent row's own
            // AD_SYNC_ID value to link the two rows in the same DataObject.
            if (adSyncId == 0) {
                r.set("AD_SYNC_ID", row.get("AD_SYNC_ID"));
            } else {
                r.set("AD_SYNC_ID", adSyncId);
            }
            r.set("OBJECT_ID", objectId);
            r.set("OBJECT_TYPE", type);
            r.set("LAST_METHOD_USED", method);
            r.set("DC_NAME", dcName);
            r.set("TABLE_NAME", tableName);
            // The DC that produced the state is recorded in the cookie column or the USN column,
            // depending on the method used.
            if (method.equalsIgnoreCase("cookie")) 
            {
                r.set("COOKIE_DC_NAME", prop.get("DC_NAME"));
            } 
            else 
            {
                r.set("USN_DC_NAME", prop.get("DC_NAME"));
            }
            if(baseDn != null)
                r.set("BASE_DN", baseDn);

            if (prop.get("COOKIE") != null) 
            {
                // Stored as Arrays.toString text, for example {3, 0, 7} becomes "[3, 0, 7]", the
                // form getADSyncResults parses back.
                int[] temp = (int[]) prop.get("COOKIE");
                String resultCookie = Arrays.toString(temp);
                r.set("COOKIE_VALUE", resultCookie);
            }
            // The invocation id and USN are not written to the row here; they go to addDCStatus,
            // and updateFinalUSNValue writes them later.
            if (prop.get("INVOCATION_ID") != null) 
            {
                invocationId = (String) prop.get("INVOCATION_ID");
            }
            
            if (isFullSync) {
                r.set("FULL_REFRESHED_TIME", currentTime);
            }
            if (isUpdate) {
                dataObj.updateRow(r);
            } else {
                dataObj.addRow(r);
            }
            // The DC status is recorded before the database update, both inside the lock.
            ADSyncStatusUpdater.getInstance().addDCStatus(regID, type, dcName, usnValue, invocationId, startsTime);
            CommonUtil.getPersistence().update(dataObj);
         }
     }
     
     public static void updateFinalUSNValue(ADSyncStatusObject syncObj) throws DataAccessException
     {
          synchronized(ADSyncHandler.obj){
             // Loads every results row, then matches each status entry in memory on OBJECT_TYPE
             // and DC_NAME only; getRow takes the first match.
             DataObject obj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResults", (Criteria) null);
             ArrayList list = syncObj.dcDBStatusList;
             // A null status list changes nothing and skips the database update.
             if(list != null)
             {
             for(int i=0;i<list.size();i++)
             {
                 Properties prop = (Properties) list.get(i);
                 Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "OBJECT_TYPE"), prop.get("OBJECT_TYPE"), QueryConstants.EQUAL);
                 crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "DC_NAME"),prop.get("DC_NAME"), QueryConstants.EQUAL));
                 Row row = obj.getRow("ADSADSyncMultiDCResults", crit);
                 row.set("USN_VALUE", prop.get("USN_VALUE"));
                 row.set("INVOCATION_ID", prop.get("INVOCATION_ID"));
                 // SYNC_TIME holds the start time, which getADSyncResults reads back and fetchData
                 // turns into the file time for %syncTime%.
                 row.set("SYNC_TIME", prop.get("START_TIME"));
                 obj.updateRow(row);
             }
             CommonUtil.getPersistence().update(obj);
             }
          }
     }

    /**
     * Removes the per-DC sync results of the given base DN kept for domain controllers that are no
     * longer in dcList, so that those DCs start with a full sync when configured again.
     */
    public static void deleteMultiDCSyncDetails(String baseDN, ArrayList dcList) throws DataAccessException
    {
        synchronized(ADSyncHandler.obj){
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "BASE_DN"), baseDN, QueryConstants.EQUAL, false);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "DC_NAME"), dcList.toArray(), QueryConstants.NOT_IN, false));
            CommonUtil.getPersistence().delete(crit);
        }
    }

    /**
     * Returns TABLE_NAME from the first results row matching the DC and object type, or null when
     * there is no row or the column is empty.
     */
    public static String getDCTableName(String dcName, String objType) throws DataAccessException 
    {
        
        String tableName = null;
        Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "DC_NAME"), dcName, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResults", "OBJECT_TYPE"), objType, 10));
        
        DataObject obj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResults",crit);
        if (!obj.isEmpty()){
          Row row = obj.getFirstRow("ADSADSyncMultiDCResults");
          if(row.get("TABLE_NAME")!= null){
              tableName = (String)row.get("TABLE_NAME");
          }  
         }
        return tableName;
    }
    
    /**
     * Adds one audit row for this DC and registration, and prunes old audit rows in the same
     * update.
     */
    private static void updateAuditDetails(String dcName, Boolean isSuccessful, Properties resultprop, Long regID) throws DataAccessException {
       
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        Row r = new Row("ADSADSyncMultiDCResultsAudit");
        r.set("DC_NAME", dcName);
        r.set("REG_ID", regID);
        r.set("SYNC_END_TIME", new Timestamp(System.currentTimeMillis()));

        String errMsg = (String) resultprop.get("ERR_MSG");
        // ERR_MSG "true" is stored as success; any other value stores false with ERROR_MESSAGE,
        // which is the fixed key on connection failures.
        if (errMsg.equals("true")) {
            r.set("IS_SUCCESS", true);
            r.set("STATUS_MESSAGE", "SUCCESS");
        } else {
            r.set("IS_SUCCESS", false);
            r.set("STATUS_MESSAGE", (String) resultprop.get("ERROR_MESSAGE"));
        }

        dataObj.addRow(r);

        // Remove audit entries older than 30 days
        Timestamp limit = new Timestamp(System.currentTimeMillis() - (1000l * 60 * 60 * 24 * 30));
        Criteria c = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "SYNC_END_TIME"), limit, 6);
        dataObj.deleteRows("ADSADSyncMultiDCResultsAudit", c);
        CommonUtil.getPersistence().update(dataObj);

    }
    
  /**
   * Returns audit rows for the registration keyed by DC name, so with several rows for one DC the
   * one iterated last wins. A null column value makes Properties.put throw.
   */
  public static Hashtable getAuditDetails(Long regID) throws DataAccessException 
  {
        Hashtable hash = new Hashtable();
        Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "REG_ID"), regID, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResultsAudit", crit);
        Iterator it = dataObj.getRows("ADSADSyncMultiDCResultsAudit");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            Properties prop = new Properties();
            prop.put("REG_ID",(Long)row.get("REG_ID"));
            prop.put("DC_NAME",(String)row.get("DC_NAME"));
            prop.put("IS_SUCCESS",(Boolean)row.get("IS_SUCCESS")); 
            prop.put("STATUS_MESSAGE",(String)row.get("STATUS_MESSAGE"));
            hash.put((String)row.get("DC_NAME"),prop);
        }
        return hash;
    }
 
  // Converts milliseconds since 1970 to a Windows file time (100ns intervals since 1601-01-01 GMT)
  public static Long getFileTime(Long systemTime) 
  {
        Calendar calendar = Calendar.getInstance();
        // The fields are set before the zone changes to GMT. The time is computed at
        // getTimeInMillis, giving the 1601-01-01 midnight epoch as milliseconds relative to 1970,
        // a negative value.
        calendar.set(1601, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Long millis = calendar.getTimeInMillis();
        // Milliseconds past the 1601 epoch times 10000 give 100-nanosecond units; for example, one
        // second after that epoch yields 1000 * 10000 = 10,000,000.
        Long fileTime = (systemTime - millis) * 10000L;

        return fileTime;

    }
}
