/*
 * Gathers per-object result statuses as a management action runs and hands them to a polling
 * client in batches. updateStatus adds each status that has a message to a list guarded by a lock
 * object. Each getJSONObject call swaps that list out for an empty one, so a status is returned in
 * only one response, while count keeps the running total. guidStatus is null until one of the init
 * overloads runs, so init must come before the first updateStatus.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class RVMgmtResultStatusUpdater extends AbstractStatusUpdater implements StatusUpdater {

    /**
     * Running total of accepted statuses; getJSONObject reports it but never resets it.
     */
    private Integer count = 0;
    /**
     * Statuses waiting for the next poll; replaced with a new empty list on every getJSONObject
     * call.
     */
    private ArrayList<Hashtable> guidStatus = null;
    private boolean isCompleted = false;
    private boolean continueAction = true;
    private Integer currentTaskCode = 0;
    /**
     * Lock shared by updateStatus and getJSONObject so no status is added to a list while it is
     * being swapped out.
     */
    private Object obj = new Object();

    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
        // Both public init overloads end in the private init, which only creates the empty status
        // list.
        init(rvcDataObject);
    }

    @Override
    public void init(DataObject rvcDataObject) {
        init();
    }

    private void init() {
        guidStatus = new ArrayList<>();
    }

    @Override
    public void updateStatus(Properties prop, String objClass, String guid) {
        // Properties without a "message" key are dropped and not counted. Accepted ones are
        // modified in place to carry the GUID under OBJECT_GUID. Because Properties is a
        // Hashtable, a null guid throws a NullPointerException here.
        if (prop.containsKey("message")) {
            prop.put("OBJECT_GUID", guid);
            synchronized (obj) {
                guidStatus.add(prop);
            }
            count++;
        }
    }

    @Override
    public void setIsCompleted(boolean flag) {
        this.isCompleted = flag;
    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    @Override
    public JSONObject getJSONObject(JSONObject reqJsonObject, AdventNetResourceBundle rb) {
        JSONObject statusJSON = new JSONObject();
        try {
            statusJSON.put("isCompleted", this.isCompleted);
            statusJSON.put("count", this.count);
            statusJSON.put("statusMessage", getCurrentStatusMessage(rb));

            JSONArray objectStatus = new JSONArray();
            ArrayList<Hashtable> toUpdateList = null;
            // hand over the collected statuses and start a fresh list
            synchronized (obj) {
                toUpdateList = guidStatus;
                guidStatus = new ArrayList<Hashtable>();
            }

            // Each drained Hashtable becomes its own JSONObject, in the order the statuses
            // arrived.
            for (int i = 0; i < toUpdateList.size(); i++) {
                JSONObject objJSON = new JSONObject(toUpdateList.get(i));

                objectStatus.put(objJSON);
            }
            statusJSON.put("objStatus", objectStatus);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusJSON;
    }

    @Override
    public Hashtable getTaskErrors(AdventNetResourceBundle rb) {
        return null;
    }

    @Override
    public void setTaskError(Object message) {
    }

    /**
     * Task code 7 switches to the apply-in-progress text; every other code, including the initial
     * 0, gives the processing text.
     */
    private String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        String message = rb.getString("admp.reports.sche_reports.common.text.processing");
        if (this.currentTaskCode == 7) {
            message = (rb.getString("admp.mgmt.common.text.apply_in_progress"));
        }
        return message;
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return null;
    }

    public int getCurrentTaskCode() {
        return this.currentTaskCode;
    }

    @Override
    public void setProgressTask(int taskCode) {
        currentTaskCode = taskCode;
    }

    public ArrayList getCriterias() {
        return null;
    }

    @Override
    public void setTaskObject(Object obj) {
    }

    public void setProperties(String baseTableName, boolean isSyncEnabled, boolean isRowsUpdatedBySync) {
    }

    public void updateStatus(JSONArray jsonArray, String domainName) {
    }

    @Override
    public void updateErrorStatus(Hashtable errors) {
    }

    @Override
    public void init(Hashtable reportDomains) {
    }

    @Override
    public JSONObject getMultiDCDetails() {
        return null;
    }

    @Override
    public ArrayList<Hashtable> getErrorList() {
        return null;
    }

    @Override
    public ADSyncStatusObject getSyncStatusObject() {
        return null;
    }

    @Override
    public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) {
    }

    public void setIsRowUpdatedBySync(boolean isRowsUpdatedBySync) {
    }

    @Override
    public void setWaitingForSync() {
    }

    @Override
    public Boolean getWaitingForSync() {
        return null;
    }
}
