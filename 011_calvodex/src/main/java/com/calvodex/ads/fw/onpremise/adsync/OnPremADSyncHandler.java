/*
 * Runs directory sync for one domain on premise by delegating the native LDAP change queries to
 * ADSyncNativeHandler and handing parsed results to an ADSyncInterface callback.
 * processSyncSettings has to run first, because it resolves the callback and creates the listener
 * that every later query uses. startADSync then walks objectList and calls fetchData for each
 * object type. fetchData tries cookie-based retrieval, USN-based retrieval or both, retrying as a
 * full sync when needed. Each native call replaces the shared resultProp, whose ERR_MSG,
 * IS_SYNC_SUCCESS, IS_FULL_SYNC and METHOD entries drive startADSync, startADSyncOtherObjects and
 * postADSyncProcessor.
 */
package com.calvodex.ads.fw.onpremise.adsync;

import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.common.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.adsync.ADSyncListener;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.ldap.ad.ADSADException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *<p>
 * OnPremADSyncHandler calls ADSyncNativeHandler for retrieving the modified objects from LDAP.
 * It will call the specific adsync of onpremise product ,which will be parsing the result
 * and update the specified db(based on product).
 *</p>
 */
public class OnPremADSyncHandler extends ADSyncHandler
{

    private static Logger logger = Logger.getLogger(OnPremADSyncHandler.class.getName());
    /**
     * Starts as null unless passed to the constructor; processSyncSettings fills it by reflection.
     */
    public ADSyncInterface adSyncCallback = null;
    /**
     * Starts true and is set false by the first object whose sync fails and whose error the
     * callback does not recover; after that, later objects are skipped and the results are not
     * stored.
     */
    public Boolean isSuccessful = true;
    /**
     * Holds the result of the most recent native query or error path, and every step below reads
     * and overwrites it, so its contents always describe the last call only.
     */
    public Properties resultProp = null;


    /**
     * <p>
     * Calls ADSyncHandler internally
     *</p>
     *
     * @param prop
     * @param objectClass
     * @param isForcefully
     * @param isFullSync
     * @param areObjectsDomainSpecific
     * @param dataSyncId
     * @param objectTypesDomainDetail
     */
    public OnPremADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync,
                               boolean areObjectsDomainSpecific, int dataSyncId,HashMap<String, Properties> objectTypesDomainDetail)
    {
        // Passes a null callback, so processSyncSettings will create one from the configured class
        // name.
        this(prop, objectClass, isForcefully, isFullSync, areObjectsDomainSpecific, null, dataSyncId,objectTypesDomainDetail);


    }

    /**
     * <p>
     * Constructor
     *</p>
     *
     * @param prop
     * @param objectClass
     * @param isForcefully
     * @param isFullSync
     * @param areObjectsDomainSpecific
     * @param adsync
     * @param dataSyncId
     * @param objectTypesDomainDetail
     */
    public OnPremADSyncHandler(Properties prop, String[] objectClass, boolean isForcefully, boolean isFullSync,
                               boolean areObjectsDomainSpecific, ADSyncInterface adsync, int dataSyncId,HashMap<String, Properties> objectTypesDomainDetail) {
        super(prop, objectClass, isForcefully, isFullSync, areObjectsDomainSpecific, dataSyncId,objectTypesDomainDetail);
        this.adSyncCallback = adsync;


    }

    /**
     * <pre>
     *  Process the basic configuration for the sync.
     * </pre>
     */

    public void processSyncSettings()    {
        try
        {
            // Runs first, because the reflective lookup below reads the inherited
            // listenerImplClass.
            super.processSyncSettings();

            if(adSyncCallback == null)
            {
                // The class name is trimmed before loading, and the class needs a public
                // no-argument constructor because newInstance is used. Any failure here is only
                // printed, which leaves adSyncCallback null.
                Class classToInvoke = Class.forName(listenerImplClass.trim());
                adSyncCallback = (ADSyncInterface)classToInvoke.newInstance();
            }
            // A new listener is made on each call, and updateObjects later attaches the callback
            // to it before each query.
            listener = new ADSyncListener();


        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }


    public void domainLevelInitialize()
    {
        adSyncCallback.initialize(domainName, objectList, isNewlyAddedDomain);
    }

    public String objectLevelInitialize(int index,Boolean isFullSync)
    {

        // The same index selects matching entries from objectList, searchStrings, attributeList
        // and baseDNList, so these lists must stay parallel. The callback's return value is used
        // as the LDAP search string.
        return  adSyncCallback.initialize((String)objectList.get(index), isFullSync , (String)searchStrings.get(index),
                (ArrayList)attributeList.get(index), (String)baseDNList.get(index)) ;
    }
    public void startADSync() throws Exception
    {
        // The loop always runs to the end of objectList, but once isSuccessful is false the body
        // is skipped for the remaining objects.
        for(int eachObjectIndex = 0;eachObjectIndex<objectList.size();eachObjectIndex++) {
            if (isSuccessful) {
                fetchData(eachObjectIndex);
                String isValid = (String) resultProp.get("ERR_MSG");
                // ERR_MSG holds "true", "false" or "dcChanges", and only "true" counts as success.
                // If ERR_MSG is missing, this line throws a NullPointerException.
                isSuccessful = isValid.equalsIgnoreCase("true");
                if (!isSuccessful) {
                    // The callback inspects resultProp and can return true to let the remaining
                    // objects continue despite the error.
                    isSuccessful = adSyncCallback.handleError(resultProp);
                }
                method = (String) resultProp.get("METHOD");
                logger.log(Level.INFO," Sync for object " + objectList.get(eachObjectIndex) + " of domain " + domainName + " is successful(t or f) : " + isValid);
            }
        }

    }

    /**
     * <pre>
     *  Retrieves all the information from the LDAP server
     * </pre>
     */
    public void fetchData(int objectIndex,String syncRetrievalMethod,Boolean isLocalFullSync,int[] cookie,String dcNameCookie,String invocationId,String method, Long highestUSN, String dcNAmeUSN) throws Exception {


        try {
            // Starts as "false" so that in pure USN mode, where the cookie block is skipped, the
            // USN block below still runs.
            String isValid = "false";

            if(!syncRetrievalMethod.equalsIgnoreCase("USN")) {
                // If the snapshot is incorrect or not available
                if (syncRetrievalMethod.equalsIgnoreCase("COOKIE") && cookie == null) {
                    // COOKIE mode with no saved cookie has nothing to resume from, so the whole
                    // object is fetched again.
                    isLocalFullSync = Boolean.TRUE;
                }

                updateObjects(objectIndex,cookie,null,dcNameCookie,invocationId,isLocalFullSync);

                isValid = (String) resultProp.get("ERR_MSG");
                // If DC has changed for the domain, sync has to be retried with full sync
                if (!isLocalFullSync && isValid.equalsIgnoreCase("dcChanges")) {
                    logger.log(Level.INFO, "The last cookie sync DC is not available");
                    isLocalFullSync = Boolean.TRUE;
                    updateObjects(objectIndex, null,null,null,null,isLocalFullSync);
                    isValid = (String) resultProp.get("ERR_MSG");
                    if (isValid.equalsIgnoreCase("false")) {
                        isLocalFullSync = Boolean.FALSE;
                    }
                }
                if (resultProp.containsKey("ERROR_MESSAGE")) {
                    // Tags error results with the object type so later error handling can tell
                    // which object failed.
                    resultProp.put("OBJECT_TYPE", (String) objectList.get(objectIndex));
                }
            }
            // The USN path runs for USN mode and as the fallback for BOTH mode when the cookie
            // attempt returned "false". For example, with BOTH, a cookie failure leads to a USN
            // sync from highestUSN. In COOKIE mode it never runs.
            if((isValid.equalsIgnoreCase("false") && !syncRetrievalMethod.equalsIgnoreCase("COOKIE"))){

                if(method.equalsIgnoreCase("cookie")&& ! isLocalFullSync && syncRetrievalMethod.equalsIgnoreCase("BOTH")){
                    logger.log(Level.INFO," Changing the method from cookie to usn");

                }
                // A stored USN of 0 means there is no earlier point to resume from, so everything
                // is fetched. A null highestUSN throws here when unboxed and ends in the generic
                // catch below.
                if(highestUSN == 0) {
                    isLocalFullSync = true;
                }

                updateObjects(objectIndex,null,highestUSN,dcNAmeUSN,invocationId,isLocalFullSync);

                isValid = (String) resultProp.get("ERR_MSG");

                // If the last USN sync DC is not available, sync is retried from USN 0
                if(isValid.equalsIgnoreCase("false")) {
                    logger.log(Level.INFO,"The last usn sync DC is not available");
                    listener.setLastRefreshTime(lastRefreshTime);
                    isLocalFullSync = Boolean.TRUE;
                    // Retries from USN 0 as a full sync, after restoring the listener's last
                    // refresh time to the value held by this handler.
                    updateObjects(objectIndex, null,0L,null,null,isLocalFullSync);

                    isValid = (String) resultProp.get("ERR_MSG");
                }
            }

            // Unboxed directly, so both query helpers must have set this key before this point,
            // which they do on their success and failure branches alike.
            boolean isSyncSuccess = (Boolean) resultProp.get("IS_SYNC_SUCCESS");
            if (isValid.equalsIgnoreCase("true") && isSyncSuccess) {
                // Results are stored only when the query succeeded and the callback's wait also
                // reported success.
                updateADSyncResults(domainName, (String)objectList.get(objectIndex), (String)baseDNList.get(objectIndex), resultProp, isLocalFullSync, dataSyncId);
            }
            // isLocalFullSync is a parameter, so changes to it stay local; this entry is how the
            // final full-sync decision reaches postADSyncProcessor.
            resultProp.put("IS_FULL_SYNC", (isLocalFullSync ? "true" : "false"));
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
        } catch (ADSADException e) {
            // A fresh Properties replaces the result, so METHOD is always absent and the passed
            // method is always recorded. IS_SYNC_SUCCESS is not set on this path.
            resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            resultProp.put("IS_FULL_SYNC", (isLocalFullSync ? "true" : "false"));
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
            resultProp.put("ERROR_SEVERITY", e.getExceptionSeverity());
            resultProp.put("ERROR_CODE", e.getExceptionCode());
            resultProp.put("ERROR_MESSAGE", e.getExceptionMsg());
            resultProp.put("ERROR_KEY", e.getExceptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Same reset as above but without error details, so postADSyncProcessor sees no
            // ERROR_MESSAGE for these failures.
            resultProp = new Properties();
            resultProp.put("ERR_MSG", "false");
            resultProp.put("IS_FULL_SYNC", (isLocalFullSync ? "true" : "false"));
            if (resultProp.get("METHOD") == null) {
                resultProp.put("METHOD", method);
            }
        }


    }
    private void updateObjects(int objectIndex,int cookie[],Long prevHighestUSN,String dcName,String invocationId,boolean isLocalFullSync) throws Exception
    {
        // A non-null USN, including 0L, selects USN mode, and null selects cookie mode; the query
        // below uses the same test so the callback type matches.
        if(prevHighestUSN!=null){
            adSyncCallback.setSyncType("usn");
        }
        else{
            adSyncCallback.setSyncType("cookie"); //default is cookie
        }
        listener.setAdSync(adSyncCallback);
        String objectTypeClass = (String)objectList.get(objectIndex);
        String searchString = objectLevelInitialize(objectIndex,isLocalFullSync);


        if(prevHighestUSN == null) {
            // Cookie queries use per-object-type domain details when objectVsDomainDetails is set,
            // while USN queries below always use domainDetails.
            getModifiedObjectsByCookie(objectIndex,objectVsDomainDetails!=null?objectVsDomainDetails.get(objectTypeClass):domainDetails,searchString,cookie,dcName);

        } else {
            getModifiedOjectsByUSN(objectIndex,domainDetails,searchString,Long.toString(prevHighestUSN),dcName,invocationId);
        }
    }
    private void getModifiedObjectsByCookie(int objectIndex,Properties domainDetails,String searchString,int[] cookie,String dcName) throws Exception
    {

        resultProp = ADSyncNativeHandler.getModifiedObjects(domainDetails,searchString,(ArrayList) attributeList.get(objectIndex),cookie,dcName,(String)baseDNList.get(objectIndex),(Long)searchPref.get(objectIndex),listener,(boolean)excludeSubTreeSearch.get(objectIndex));
        String result = (String) resultProp.get("ERR_MSG");
        // On failure or a DC change the callback is not waited on, and METHOD is left for
        // fetchData to fill in.
        if(result.equalsIgnoreCase("false")||result.equalsIgnoreCase("dcChanges")) {
            resultProp.put("IS_SYNC_SUCCESS", false);
        }
        else {
            boolean isSyncSuccess = adSyncCallback.waitForCompletion((String)objectList.get(objectIndex));
            resultProp.put("METHOD", "cookie");
            resultProp.put("IS_SYNC_SUCCESS", isSyncSuccess);
        }
    }

    private void getModifiedOjectsByUSN(int index,Properties domainDetails,String searchString,String prevHighestUsn,String dcName,String invocationId) throws Exception
    {

                // Deleted objects are handled in stages: initial, then error or completed
                adSyncCallback.handleDeletedObjects("initial");
                resultProp = ADSyncNativeHandler.getModifiedObjects(domainDetails,searchString,(ArrayList) attributeList.get(index),prevHighestUsn,dcName,invocationId,(String)baseDNList.get(index),listener,(boolean)excludeSubTreeSearch.get(index));
                String result = (String) resultProp.get("ERR_MSG");
                if(result.equalsIgnoreCase("false")) {
                    resultProp.put("IS_SYNC_SUCCESS", false);
                    adSyncCallback.handleDeletedObjects("error");
                }
                else {
                    adSyncCallback.handleDeletedObjects("completed");
                    boolean isSyncSuccess = adSyncCallback.waitForCompletion((String)objectList.get(index));
                    resultProp.put("METHOD", "usn");
                    resultProp.put("IS_SYNC_SUCCESS", isSyncSuccess);
                }

    }


    /**
     * <pre>
     *  Synchronize other objects such as organizational units,
     * </pre>
     */
    public void startADSyncOtherObjects() throws Exception {
        // A missing PERFORM_FULL_SYNC entry counts as false.
        boolean performFullSync = "true".equalsIgnoreCase((String)domainDetails.get("PERFORM_FULL_SYNC"));
        // Other objects are handled only for a run not limited to specific object classes, and
        // only when no domain id is set or a full sync is requested.
        if(objectClass == null && (domainId == null || performFullSync)) {
            if(isOthersSync) {
                logger.log(Level.INFO," Sync for others object of domain " + " DomainName = " +StringUtil.maskExceptFirstAndLast(domainName) + " is started");
                adSyncCallback.updateOtherObjects(domainDetails);
                logger.log(Level.INFO," Sync for others object of domain " + " DomainName = " +StringUtil.maskExceptFirstAndLast(domainName) + " is finished");
            }
            if(isSuccessful) {
                // Sync details are recorded only when every object sync, or the callback's error
                // handling, ended in success.
                updateADSyncDetails(domainName, isFullSync, isOthersSync, dataSyncId);
            }
        }

    }

    /**
     * <pre>
     *  Post processing of the result
     * </pre>
     */
    public void postADSyncProcessor() throws Exception {
        // Blocks until the callback's outstanding work for all objects ends, before the summary is
        // built.
        adSyncCallback.waitForCompletion();
        Hashtable updateDetails = new Hashtable();
        updateDetails.put("OBJECTS",objectList);
        updateDetails.put("IS_OTHERS_SYNC", isOthersSync);
        updateDetails.put("IS_FULL_SYNC_ATTEMPT", isFullSync);
        String errorMessage = (String)resultProp.get("ERROR_MESSAGE");
        // Added only when present, since Hashtable rejects null values.
        if(errorMessage != null) {
            updateDetails.put("ERROR_MESSAGE", errorMessage);
        }
        adSyncCallback.postNativeUpdation(updateDetails);
        String fullSync  = (String)resultProp.get("IS_FULL_SYNC");
        // Overwrites the field with the last object's result, so this must follow at least one
        // fetchData call; otherwise resultProp or its IS_FULL_SYNC entry is missing and this line
        // throws.
        isFullSync  = fullSync.equalsIgnoreCase("true");
        if(isAuditEnabled) {
            updateAuditDetails(domainName, syncStartTime, isFullSync, isOthersSync, method, isSuccessful, errorMessage);
        }

    }

}
