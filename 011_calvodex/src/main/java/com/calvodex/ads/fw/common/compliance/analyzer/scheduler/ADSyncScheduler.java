/*
 * Runs a scheduled Active Directory data sync for every domain in the schedule's SOURCE_LIST, one
 * enabled sync object type at a time. The static initializer resolves a reflective constructor for
 * the configured sync handler and creates one shared multi-DC handler. execute reads the enabled
 * object types from the database, splits them into plain and multi-DC types, and runs the matching
 * sync path for each domain. Failures for a single object are only logged, while a failure for a
 * whole domain or for the setup marks the run FAILED through setComplete. The returned JSON
 * carries that outcome under ERROR for ComplianceScheduleExecutor.init.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.adsync.ADSyncHandler;
import com.calvodex.ads.fw.common.adsync.dbhandler.MultiDCSyncInterface;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSyncScheduler extends ComplianceScheduleExecutor {

    /**
     * Shared by all instances and stays null if the static initializer fails; each synchronizeData
     * call then throws inside its own try and is only logged.
     */
    private static Constructor constructor = null;
    private static MultiDCSyncInterface multiDCHandler = null;
    private static final Logger LOGGER = Logger.getLogger(ADSyncScheduler.class.getName());


    static {
        try {
            Class adSyncAdapter = Class.forName(ObjectFactory.getADSyncHandler());
            // These parameter types must match the handler's constructor exactly, and
            // synchronizeData passes its arguments in this same order.
            constructor = adSyncAdapter.getConstructor(new Class[]{Properties.class, String[].class,
                    Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.TYPE, HashMap.class});
            Class multiDC = ObjectFactory.getClassImpl("MULTIDC_HANDLER");
            multiDCHandler = (MultiDCSyncInterface)multiDC.newInstance();

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSyncHandler", e);
        }
    }

    public ADSyncScheduler(Long scheduleId) {
        super(scheduleId);
    }

    @Override
    public JSONObject execute(JSONObject scheduleData) {
        // Set by any domain-level or setup failure; it drives both the stored schedule status and
        // the ERROR flag returned to init.
        boolean throwException = false;
        try {
            List<String> objectList = new ArrayList<>();
            Map<String, String> multiDCList = new HashMap<>();
            JSONArray domainList = scheduleData.optJSONArray("SOURCE_LIST");
            LOGGER.log(Level.INFO, "ADSync Started");
            SelectQuery syncObjectsQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            syncObjectsQuery.addJoin(new Join("ADSADSyncObjects", "ADSADSyncObjVsReportTypes",
                    new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, 2));
            syncObjectsQuery.addSelectColumn(Column.getColumn(null, "*"));
            syncObjectsQuery.setCriteria(new Criteria(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), Integer.valueOf(1), 0));
            DataObject syncDataObject = CommonUtil.getPersistence().get(syncObjectsQuery);
            Iterator syncObjects = syncDataObject.getRows("ADSADSyncObjects");
            while (syncObjects.hasNext()) {
                Row syncObjectRow = (Row)syncObjects.next();
                String objectType = (String) syncObjectRow.get("OBJECT_TYPE");
                // Each enabled row goes to exactly one bucket; multi-DC types keep their
                // OBJECT_CLASS keyed by type, so a repeated type keeps the last class read.
                if((Boolean)syncObjectRow.get("IS_MULTI_DC_SYNC")){
                    multiDCList.put(objectType, (String) syncObjectRow.get("OBJECT_CLASS"));
                }else{
                    objectList.add(objectType);
                }
            }
            // A missing SOURCE_LIST gives a null array here, which the outer catch turns into a
            // FAILED run.
            for (int i = 0; i < domainList.length(); i++) {
                try {
                    Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainList.getString(i));
                    Properties domainDetails = new ADSDomainHandler().getDetails(domainList.getString(i));
                    // Credential values override same-named domain details because they are put
                    // last.
                    domainDetails.putAll(domainProperties);
                    // DOMAIN_ID is stored as a String; a domain without one throws
                    // NullPointerException here, which fails only that domain while the loop goes
                    // on to the next.
                    domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
                    for (String object : objectList) {
                        synchronizeData(domainDetails, object);
                    }
                    // Multi-DC sync gets only the domain name and the stored object class, not the
                    // merged details.
                    for(String objectType: multiDCList.keySet()){
                        synchronizeMultiDCData(domainDetails.getProperty("DOMAIN_NAME"), multiDCList.get(objectType),objectType);
                    }
                } catch (NullPointerException e) {
                    LOGGER.log(Level.SEVERE, "Exception in Credential Sync in AD Sync", e);
                    throwException = true;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync", e);
                    throwException = true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync" , e);
            throwException = true;
        }
        // Reached once every domain has been tried or setup has failed; besides storing the
        // status, it flags the executor complete.
        setComplete(throwException ? "FAILED" : "COMPLETED");
        LOGGER.log(Level.INFO, "ADSync Completed");
        JSONObject responseErrorCode = new JSONObject();
        responseErrorCode.put("ERROR", throwException);
        return responseErrorCode;
    }

    /**
     * Builds a fresh handler for one object type in one domain; any exception, including one
     * caused by a failed reflective lookup, is logged and swallowed, so it never marks the run
     * failed.
     */
    public static void synchronizeData(Properties domainDetails, String object) {
        try {
            ADSyncHandler adSyncHandler = (ADSyncHandler)constructor.newInstance(new Object[]{domainDetails, new String[]{object}, false, true, false, 0, null});
            adSyncHandler.synchronizeData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Exception in sync initialization for objectClass: %s", object),e);
        }
    }

    public static void synchronizeMultiDCData(String domainName, String objectClass, String objectType){
        try {
            // Always passes a null third argument and the fixed values 1L and 1; exceptions are
            // logged and swallowed, as in synchronizeData.
            multiDCHandler.runMultiDCSync(domainName,objectClass,null,1L,1,objectType);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Exception in multi DC sync initialization for objectClass: %s", objectType), e);
        }
    }



    /**
     * Nothing from results is stored, and the method always reports success.
     */
    @Override
    public boolean setResults(JSONObject results) {
        return true;
    }
}
