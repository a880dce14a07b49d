/*
 * Runs a directory sync as one schedule step. execute reads the enabled object types from
 * ADSADSyncObjects and splits them into single-DC and multi-DC groups, then syncs every group for
 * each domain id in SOURCE_LIST. Both handlers are resolved once, when the class loads, and are
 * shared by all instances. Failures are logged, and the returned ERROR flag makes init throw.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSyncScheduler extends ComplianceScheduleExecutor {
    /**
     * Resolved in the static block and stays null if that block fails. Each later synchronizeData
     * call then fails inside its own try and is only logged.
     */
    private static Constructor constructor = null;
    private static MultiDCSyncInterface multiDCHandler = null;

    static {
        try {
            Class adSyncCls = Class.forName(ObjectFactory.getADSyncHandler());
            // The handler class must expose a public constructor with exactly this seven-parameter
            // signature, or getConstructor throws NoSuchMethodException.
            constructor = adSyncCls.getConstructor(Properties.class, String[].class, boolean.class, boolean.class, boolean.class, int.class, HashMap.class);
            Class multiDCSyncCls = ObjectFactory.getClassImpl("MULTIDC_HANDLER");
            // Class.newInstance needs an accessible no-argument constructor, and the class must
            // implement MultiDCSyncInterface or the cast throws ClassCastException.
            multiDCHandler = (MultiDCSyncInterface) multiDCSyncCls.newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing ADSyncHandler| Trace : {0}", new Object[]{e});
        }
    }

    public ADSyncScheduler(Long scheduleId) {
        super(scheduleId);
    }

    @Override
    public JSONObject execute(JSONObject data) {
       // Set when the setup or any single domain fails; the other domains still run, and the
       // flag is returned as ERROR.
       boolean throwException = false;
        try {
            List<String> objectList = new ArrayList<>();
            Map<String, String>multiDCList = new HashMap<>();
            JSONArray list = data.getJSONArray("SOURCE_LIST");
            LOGGER.log(Level.INFO,"ADSync Started .....");
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query1.addSelectColumn(Column.getColumn(null, "*")) ;
            // Only enabled rows are read. An empty result leaves both groups empty, so each
            // domain's details are still fetched but nothing is synced.
            query1.setCriteria(new Criteria(Column.getColumn("ADSADSyncObjects", "IS_ENABLED"), 1, 0));
            DataObject dobj1 = CommonUtil.getPersistence().get(query1);

            Iterator iterator = dobj1.getRows("ADSADSyncObjects");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                String objectType = (String)row.get("OBJECT_TYPE");
                // The cast unboxes the column, so a null IS_MULTI_DC_SYNC throws
                // NullPointerException and the outer catch ends the whole run.
                if((Boolean) row.get("IS_MULTI_DC_SYNC")){
                    // Keyed by object type, so a duplicate type keeps only its last OBJECT_CLASS.
                    multiDCList.put(objectType,(String) row.get("OBJECT_CLASS"));
                } else {
                    objectList.add(objectType);
                }
            }
            for (int i = 0; i < list.length(); i++) {
                try {
                    Properties credentialDetails, domainDetails;
                    credentialDetails = ADSDomainHandler.getDomainCredentialValues(list.getString(i));
                    domainDetails = new ADSDomainHandler().getDetails(list.getString(i));
                    // Credential values are added last, so they win over domain details that have
                    // the same key.
                    domainDetails.putAll(credentialDetails);
                    // Properties.getProperty returns null for non-String values, so the id is
                    // rewritten as a String. A missing DOMAIN_ID throws NullPointerException here,
                    // which is caught below.
                    domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
                    for (String object : objectList) {
                        // synchronizeData catches its own exceptions, so a failed object type is
                        // logged but neither stops the others nor sets the ERROR flag.
                        synchronizeData(domainDetails, object);
                    }
                    for(String objectType : multiDCList.keySet()) {
                        synchronizeMultiDCData(domainDetails.getProperty("DOMAIN_NAME"),multiDCList.get(objectType),objectType);
                    }
                }
                catch (NullPointerException ne){
                    LOGGER.log(Level.SEVERE, "Exception in Credential Sync in AD Sync| {0}", ne);
                    throwException=true;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync | {0}", e);
                    throwException=true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing AD Sync | {0}", e);
            throwException = true;
        }
        // Runs even when errors occurred. With ERROR true, init then throws and the thread
        // overwrites this status with FAILED.
        setComplete("COMPLETED");
        LOGGER.log(Level.INFO, "ADSync Completed");
        JSONObject responseErrorCode = new JSONObject();
        responseErrorCode.put("ERROR", throwException);
        return responseErrorCode;
    }

    public static void synchronizeData(Properties domainDetails, String object) {
        ADSyncHandler adSyncHandler ;

        try {
            // A fresh handler is built for each domain and object type, with only this one type in
            // its array.
            adSyncHandler = (ADSyncHandler) constructor.newInstance(domainDetails, new String[]{object}, false, true, false, 0, null);
            adSyncHandler.synchronizeData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in sync initialization for objectClass: {0} | {1}", new Object[]{object, e});
        }
    }

    public static void synchronizeMultiDCData(String domainName, String objectClass,String objectType) {

        try {
            multiDCHandler.runMultiDCSync(domainName,objectClass,null,1L,1,objectType);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in multi DC sync initialization for objectClass: {0} | {1}", new Object[]{objectType, e});
        }
    }

        @Override
    public boolean setResults(JSONObject results) {
        return  true;
    }
}
