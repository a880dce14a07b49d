/*
 * Holds the live progress of one bulk management run for clients that poll it. Producers push each
 * processed object through updateStatus, as a Properties row keyed by attribute id, or through
 * updateCsvStatus, as a JSONObject of CSV cell values plus the message. Both put the newest row
 * first, keep at most dynamicSize rows and count every update. getJSONObject then reports
 * completion, the total count and, for each requested filter, the kept rows rendered for the
 * chosen mode. Most other interface methods are empty or return defaults.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.statusupdater.AbstractStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAADBulkMgmtStatusUpdator extends AbstractStatusUpdater implements StatusUpdater {

    /**
     * Counts every row ever added, so it keeps growing after old rows are trimmed from
     * currentResultRows.
     */
    private Long totalCount = 0L;
    private Integer dynamicSize = 25;
    private Boolean isCompleted = false;
    private boolean isStopped = false;
    /**
     * Newest row first. It holds Properties in normal mode and JSONObjects in CSV mode; the mode
     * set by setCsvMgmt must match the rows added, or getRowDetails fails on its cast.
     */
    private ArrayList currentResultRows;
    private boolean isAllObjectsSucceeded = true;
    private String helpLink = "";
    private String commonErrorMessage = "";
    private boolean isCsvMgmt = false;

    public WAADBulkMgmtStatusUpdator() {
        this.currentResultRows = new ArrayList();
    }

    public void init(DataObject rvcDataObject, Long cvcDataId) {
    }

    public void setCsvMgmt(boolean val) {
        this.isCsvMgmt = val;
    }

    /**
     * Each Hashtable's ATTRIB_VALUE becomes a cell under its position, missing or empty values
     * become "-", and the message takes the next cell. For example, values "alpha" and "" with
     * message "Done" give {"0":"alpha","1":"-","2":"Done"}. A non-String value fails the cast, and
     * the catch drops the row uncounted.
     */
    public void updateCsvStatus(ArrayList<Hashtable> valuesList, String message) {
        try {
            int i = 0;
            JSONObject rowObj = new JSONObject();
            for (Hashtable attribs : valuesList) {
                String ldapVal = "-";
                if ((attribs.get("ATTRIB_VALUE") != null) && (attribs.get("ATTRIB_VALUE").toString().length() > 0)) {
                    ldapVal = (String) attribs.get("ATTRIB_VALUE");
                }
                rowObj.put("" + i, ldapVal);
                i++;
            }
            rowObj.put("" + i, message);
            this.currentResultRows.add(0, rowObj);

            // With 25 rows kept, adding a 26th removes the oldest from the end, so the list stays
            // at 25.
            while (this.currentResultRows.size() > this.dynamicSize) {
                this.currentResultRows.remove(this.currentResultRows.size() - 1);
            }
            this.totalCount += 1L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null prop is ignored and not counted.
     */
    public void updateStatus(Properties prop, String objClass, String guid) {
        if (prop != null) {
            this.currentResultRows.add(0, prop);
            while (this.currentResultRows.size() > this.dynamicSize) {
                this.currentResultRows.remove(this.currentResultRows.size() - 1);
            }
            this.totalCount += 1L;
        }
    }

    public void setIsCompleted(boolean flag) {
        this.isCompleted = flag;
    }

    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    public int getCurrentTaskCode() {
        return 0;
    }

    public void setProgressTask(int taskCode) {
    }

    public void setTaskObject(Object obj) {
    }

    public void setTaskError(Object error) {
    }

    public Hashtable getTaskErrors(AdventNetResourceBundle rb) {
        return new Hashtable();
    }

    /**
     * Unless isEmber is true, the request must carry rvFilterIdList and filterIdAttributeList as
     * parallel arrays. If either is missing, the outer catch returns the status without
     * filterDetails. Each filter id gets the total count and the kept rows, rendered through the
     * attribute list at the same index in normal mode, or as raw CSV objects in CSV mode.
     */
    public JSONObject getJSONObject(JSONObject jsonObject, AdventNetResourceBundle rb) {
        JSONObject statusJson = new JSONObject();
        JSONArray filterDetails = new JSONArray();
        try {
            statusJson.put("isCompleted", this.isCompleted);
            statusJson.put("count", this.totalCount);

            boolean isEmber = false;
            if (jsonObject.has("isEmber")) {
                isEmber = (Boolean) jsonObject.get("isEmber");
            }

            if (!isEmber) {
                JSONObject json = null;
                JSONArray rvFilterIdArray = (JSONArray) jsonObject.get("rvFilterIdList");
                JSONArray filterIdAttributeList = (JSONArray) jsonObject.get("filterIdAttributeList");
                try {
                    for (int index = 0; index < rvFilterIdArray.length(); index++) {
                        json = new JSONObject();
                        // Filter ids must be Integer instances; a failed cast ends the loop, and
                        // the filters already added are kept.
                        int filterId = ((Integer) rvFilterIdArray.get(index)).intValue();
                        json.put("filterId", filterId);
                        json.put("count", this.totalCount);
                        if (!this.isCsvMgmt) {
                            JSONArray attributeList = (JSONArray) filterIdAttributeList.get(index);
                            json.put("rowData", getRowDetails(attributeList, rb));
                        } else {
                            json.put("rowData", getCsvRowDetails(rb));
                        }
                        filterDetails.put(json);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            statusJson.put("filterDetails", filterDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusJson;
    }

    private JSONArray getCsvRowDetails(AdventNetResourceBundle rb) {
        JSONArray rowDetails = new JSONArray();
        try {
            for (int index = 0; (this.currentResultRows != null) && (index < this.currentResultRows.size()); index++) {
                rowDetails.put(this.currentResultRows.get(index));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * Builds one array per kept row, with one cell per attribute id in the given order. Ids
     * missing from the row show "-", other values are looked up as bundle keys and HTML-escaped,
     * and id 709 is always shown as asterisks.
     */
    private JSONArray getRowDetails(JSONArray attribList, AdventNetResourceBundle rb) {
        JSONArray rowDetails = new JSONArray();
        try {
            for (int index = 0; (this.currentResultRows != null) && (index < this.currentResultRows.size()); index++) {
                JSONArray rowJsonObj = new JSONArray();
                Properties prop = (Properties) this.currentResultRows.get(index);
                for (int innerIndex = 0; innerIndex < attribList.length(); innerIndex++) {
                    String val = "-";
                    Integer attribId = (Integer) attribList.get(innerIndex);
                    if (prop.containsKey(attribId)) {
                        String value = (String) prop.get(attribId);
                        if (attribId == 709) {
                            val = "********";
                        } else {
                            val = ClientUtil.htmlEscape(rb.getString(value));
                        }
                    }
                    rowJsonObj.put(val);
                }
                rowDetails.put(rowJsonObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    public void setIsAllObjectsSucceeded(boolean isSucceeded) {
        this.isAllObjectsSucceeded = isSucceeded;
    }

    public boolean getIsAllObjectsSucceeded() {
        return this.isAllObjectsSucceeded;
    }

    public void setHelpLink(String helpLink) {
        this.helpLink = helpLink;
    }

    public String getHelpLink() {
        return this.helpLink;
    }

    public void setCommonErrorMessage(String commonErrorMessage) {
        this.commonErrorMessage = commonErrorMessage;
    }

    public String getCommonErrorMessage() {
        return this.commonErrorMessage;
    }

    public ArrayList getCriterias() {
        return new ArrayList();
    }

    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.mgmt.fileserver.perm_mgmt.stat_msg.empty_result");
    }

    public void init(DataObject rvcDataObject) {
    }

    public void updateStatus(JSONArray jsonArray, String domainName) {
    }

    public void updateErrorStatus(Hashtable errors) {
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    public ArrayList<Hashtable> getErrorList() {
        return null;
    }

    public JSONObject getMultiDCDetails() {
        return null;
    }

    public void init(Hashtable reportDomains) {
    }

    public void setProperties(String baseTableName, boolean isSyncEnabled, boolean isRowsUpdatedBySync) {
    }

    public void setIsRowUpdatedBySync(boolean isRowsUpdatedBySync) {
    }

    public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) {
    }

    public Boolean getWaitingForSync() {
        return null;
    }

    public void setWaitingForSync() {
    }

    public ADSyncStatusObject getSyncStatusObject() {
        return null;
    }
}
