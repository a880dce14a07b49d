/*
 * Collects results as a custom report runs and turns them into JSON for a client that polls for
 * progress. init(Hashtable) seeds per-domain domain controller entries. Each updateStatus call
 * counts a GUID under its object class id and keeps up to 100 GUIDs per class. getJSONObject
 * combines the shared counters, the error list and the domain controller details. For a tab view
 * it also fetches and caches up to the first batch of result rows through updateRowDetails and
 * getRowDetails. The hashtables are keyed by object class id and shared by all of these methods,
 * so init(Hashtable) should run before polling for dcDetails to hold any domains.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportDomain;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportStatusUpdater extends AbstractStatusUpdater implements StatusUpdater {

    /**
     * Object class id to a Long count of every GUID reported for that class, duplicates included.
     */
    private Hashtable objectIdVsCount;
    /**
     * Object class id to the cached list of row Properties; updateRowDetails refreshes it.
     */
    private Hashtable objectIdVsRowDetails;
    /**
     * Object class id to the reported GUIDs in arrival order, capped at 100 per class by
     * updateStatus.
     */
    private Hashtable objectIdVsUVHIdList;
    /**
     * Starts true in the constructor, so a fresh updater reports no running report until
     * setIsCompleted(false) is called.
     */
    private boolean isCompleted;
    /**
     * When nonzero, this replaces the distinct GUID count as the "count" sent to the client.
     */
    private int reportCount = 0;
    /**
     * Used as a set of distinct GUIDs; the values are always null, and only size() is read.
     */
    private HashMap guidMap = null;
    /**
     * Domain name to a JSONObject that maps each domain controller name to its count, status and
     * image.
     */
    private JSONObject multiDCDetails = null;
    private ArrayList<Hashtable> errorList = null;
    private String currentObjectName = null;
    private int currentTaskCode;

    public CustomReportStatusUpdater() {
        objectIdVsCount = new Hashtable();
        objectIdVsRowDetails = new Hashtable();
        objectIdVsUVHIdList = new Hashtable();
        guidMap = new HashMap();
        multiDCDetails = new JSONObject();
        errorList = new ArrayList<Hashtable>();
        isCompleted = true;
    }

    public ArrayList getCriterias() {
        return null;
    }

    @Override
    public void init(Hashtable reportDomains) {
        JSONObject domainNameVsDCProps = null;
        Enumeration e = reportDomains.keys();
        while (e.hasMoreElements()) {
            try {
                domainNameVsDCProps = new JSONObject();
                String domainName = (String) e.nextElement();
                ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
                ArrayList dcList = reportDomain.getDCList();
                JSONObject dcProperies = null;
                for (int j = 0; j < dcList.size(); j++) {
                    dcProperies = new JSONObject();
                    Hashtable hash = (Hashtable) dcList.get(j);
                    Integer status = (Integer) hash.get("status");
                    String dcName = (String) hash.get("dcName");
                    dcProperies.put("count", 0);
                    dcProperies.put("status", status);
                    dcProperies.put("image", "icn-dc-normal");
                    domainNameVsDCProps.put(dcName, dcProperies);
                }
                multiDCDetails.put(domainName, domainNameVsDCProps);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public Hashtable getTaskErrors(AdventNetResourceBundle rb) {
        return null;
    }

    @Override
    public void updateStatus(Properties prop, String objClass, String guid) {
        ObjectClass objDetails = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
        Integer objectId = objDetails.getId();
        Long objCount = (Long) objectIdVsCount.get(objectId);
        if (objCount == null) {
            objCount = 0L;
        }
        objectIdVsCount.put(objectId, objCount += 1L);
        ArrayList uvhIdList = (ArrayList) objectIdVsUVHIdList.get(objectId);
        if (uvhIdList == null) {
            uvhIdList = new ArrayList();
        }
        if (uvhIdList.size() < 100) {
            uvhIdList.add(guid);
        }
        objectIdVsUVHIdList.put(objectId, uvhIdList);
        guidMap.put(guid, null);
    }

    @Override
    public void updateStatus(Properties prop, String objClass, String guid, int updatedCount) {
        reportCount = updatedCount;
    }

    @Override
    public void setIsCompleted(boolean flag) {
        this.isCompleted = flag;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    public void updateStatus(JSONArray jsonArray, String domainName) {

    }

    @Override
    public JSONObject getJSONObject(JSONObject reqJsonObject, AdventNetResourceBundle rb) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = getCommonJSONObject(rb);
            Integer viewType = reqJsonObject.getInt("viewType");
            if (viewType != null && viewType == 2) {
                jsonObject.put("dcDetails", multiDCDetails);
            } else {
                Integer objectId = reqJsonObject.getInt("tabId");
                int count = 0;
                if (objectIdVsCount.get(objectId) != null) {
                    jsonObject.put("tabCount", objectIdVsCount.get(objectId));
                }
                jsonObject.put("rowData", getRowDetails(reqJsonObject.getJSONArray("columns"), objectId.intValue(), rb));
                jsonObject.put("dcDetails", multiDCDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void updateErrorStatus(Hashtable errors) {
        errorList.add(errors);
    }

    /**
     * Fetches rows only while fewer than 25 rows are cached and more GUIDs are stored than rows
     * cached. For example, 30 GUIDs with 10 cached rows triggers a fetch. Once 25 rows are cached,
     * no later poll fetches again, even with 100 GUIDs. A fetch replaces the whole cached list and
     * uses every stored GUID for the class.
     */
    private void updateRowDetails(JSONArray tabIdAttributeList, int objectId) {
        ArrayList uvhIdList = (ArrayList) objectIdVsUVHIdList.get(objectId);
        ArrayList rowDataList = (ArrayList) objectIdVsRowDetails.get(objectId);
        if (rowDataList == null) {
            rowDataList = new ArrayList();
        }
        if (uvhIdList == null) {
            uvhIdList = new ArrayList();
        }
        int updatedCount = uvhIdList.size();
        int uiUpdateCount = rowDataList.size();
        if (uiUpdateCount < 25 && updatedCount > uiUpdateCount) {
            String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(objectId)).getBaseTable();
            rowDataList = CustomReportResultUtil.getUIReportResultRows(baseTableName, tabIdAttributeList, uvhIdList);
        }
        objectIdVsRowDetails.put(objectId, rowDataList);
    }

    /**
     * Each cached row becomes one row object with a fixed openProperties action and one column per
     * requested attribute, in request order. An exception stops the loop, but the rows already
     * built are still returned.
     */
    private JSONArray getRowDetails(JSONArray tabIdAttributeList, int objectId, AdventNetResourceBundle rb) {
        JSONArray rowDetails = new JSONArray();
        JSONObject row = null;
        JSONArray resultColumns = null;
        try {
            updateRowDetails(tabIdAttributeList, objectId);
            ArrayList rowDataList = (ArrayList) objectIdVsRowDetails.get(objectId);
            // each entry of tabIdAttributeList carries an ATTRIB_ID
            for (int index = 0; (rowDataList != null && index < rowDataList.size()); index++) {
                row = new JSONObject().put("VALUE", "").put("CLASS", "").put("TITLE", "").put("ACTION", "openProperties").put("ONCLICK_PARAMS", "");
                resultColumns = new JSONArray();
                Properties prop = (Properties) rowDataList.get(index);
                for (int innerIndex = 0; innerIndex < tabIdAttributeList.length(); innerIndex++) {
                    JSONObject attribProp = (JSONObject) tabIdAttributeList.get(innerIndex);
                    Integer attribId = attribProp.getInt("ATTRIB_ID");
                    JSONObject resultColumn = new JSONObject();
                    // Row Properties are looked up by the Integer attribute id, so values stored
                    // under a String key would show as "-".
                    if (prop.containsKey(attribId)) {
                        String value = (String) prop.get(attribId);
                        // A blank value becomes "-" and still goes through the resource bundle. A
                        // non-blank value is first transformed by ListenerUtil for that attribute.
                        // Both are then script-escaped and HTML-escaped.
                        if (value != null && !value.trim().equalsIgnoreCase("")) {
                            value = ListenerUtil.getDynamicUpdateValues(attribId, value);
                        } else {
                            value = "-";
                        }
                        resultColumn.put("VALUE", ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString(value))));
                    } else {
                        // An attribute absent from the row skips the bundle lookup and the
                        // escaping.
                        resultColumn.put("VALUE", "-");
                    }
                    resultColumn.put("IS_DEFAULT", true);
                    resultColumns.put(resultColumn);
                }
                row.put("COLUMNS", resultColumns);
                rowDetails.put(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * isReportRunning is the inverse of isCompleted, and statusMessage is added only while the
     * report is still running.
     */
    private JSONObject getCommonJSONObject(AdventNetResourceBundle rb) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isReportRunning", !isCompleted);
            if (reportCount != 0) {
                jsonObject.put("count", reportCount);
            } else {
                jsonObject.put("count", guidMap.size());
            }
            jsonObject.put("errors", FcJSONUtility.listToJSONArray(errorList));
            jsonObject.put("isErrorOccurred", !errorList.isEmpty());
            if (!isCompleted) {
                jsonObject.put("statusMessage", getCurrentStatusMessage(rb));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;

    }

    @Override
    public void init(DataObject rvcDataObject) {
    }

    /**
     * Falls back to the generating-reports text for any task code other than PROCESS_INTERRUPTED,
     * so FETCHING_DETAILS_FROM_DCS ends up with the same text as the default.
     */
    protected String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        String message = rb.getString("reports.final_report_page.generating_reports");
        if (this.currentTaskCode == TASKCODE.PROCESS_INTERRUPTED.getValue()) {
            message = (rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data"));
        } else if (this.currentTaskCode == TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue()) {
            message = (rb.getString("reports.final_report_page.generating_reports"));
        }
        return message;
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return null;
    }

    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
    }

    @Override
    public void setProgressTask(int taskCode) {
        // Read by getCurrentStatusMessage the next time a status is built.
        this.currentTaskCode = taskCode;
    }

    @Override
    public void setTaskObject(Object obj) {
        currentObjectName = (String) obj;
    }

    @Override
    public void setTaskError(Object message) {
    }

    public int getCurrentTaskCode() {
        return 0;
    }

    @Override
    public JSONObject getMultiDCDetails() {
        return multiDCDetails;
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
    public Boolean getWaitingForSync() {
        return null;
    }

    public void setProperties(String baseTableName, boolean isSyncEnabled, boolean isRowsUpdatedBySync) {
    }

    @Override
    public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) {
    }

    @Override
    public void setWaitingForSync() {
    }
}
