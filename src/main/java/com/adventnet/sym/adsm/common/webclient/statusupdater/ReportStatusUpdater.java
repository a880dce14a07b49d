/*
 * Collects the progress of a report run and turns it into JSON status for the web client.
 * Producers feed it rows and GUIDs through updateStatus, errors through updateErrorStatus, the
 * current step through setProgressTask and setTaskObject, and per-domain domain controller state
 * through init(Hashtable) and updateStatus(JSONArray, String). Readers call getJSONObject. It
 * builds a common block of count, errors, status message and, once completed, generated time, then
 * adds preview rows or domain controller details depending on the requested view type. All of this
 * state lives in instance fields shared by both sides, with no synchronization.
 */
package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportDomain;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportStatusUpdater extends AbstractStatusUpdater implements StatusUpdater {

    /**
     * Gates the "data" and "generatedTime" entries: they are emitted only after this is set true.
     */
    private boolean isCompleted;
    /**
     * Used as a set of seen GUIDs, so every value is null. Its size is the fallback count and
     * picks the plural progress message once it is above one.
     */
    private HashMap guidHash = null;
    /**
     * Created on the first row and capped at 100 entries, so it holds a preview, not the whole
     * result.
     */
    ArrayList rowList = null;
    /**
     * When nonzero, this replaces the GUID set size as the reported count.
     */
    private int reportCount = 0;
    private int currentTaskCode;
    private String currentObjectName = null;
    /**
     * Maps a domain name to a JSONObject of DC name to properties after init, or to a JSONArray
     * after updateStatus(JSONArray, String).
     */
    private JSONObject multiDCDetails = null;
    private Long loginId = null;
    private ArrayList<Hashtable> errorList = null;
    /**
     * Starts as an empty object, so a completed report with no setData call still returns "data"
     * as {}.
     */
    private JSONObject dataJson = new JSONObject();
    private ADSyncStatusObject syncStatusObject;
    public Boolean isWaitingForSyncToComplete = Boolean.FALSE;

    public ReportStatusUpdater() {
        multiDCDetails = new JSONObject();
        loginId = 1L;
        guidHash = new HashMap();
        errorList = new ArrayList<Hashtable>();
    }

    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
    }

    @Override
    public void init(Hashtable reportDomains) {
        JSONObject domainNameVsDCProps = null;
        for (Enumeration e = reportDomains.keys(); e.hasMoreElements(); ) {
            // The try sits inside the loop, so a domain whose entry fails to cast or parse is
            // skipped and the remaining domains are still loaded.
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
    public void updateStatus(Properties prop, String objClass, String guid) {
        if (rowList == null) {
            rowList = new ArrayList();
        }
        // Rows beyond the first 100 are dropped, but their GUIDs are still recorded below.
        // Example: 150 distinct GUIDs keep 100 rows and report count 150, while a repeated GUID
        // adds a row but no count.
        if (rowList.size() < 100) {
            rowList.add(prop);
        }
        guidHash.put(guid, null);
    }

    @Override
    public void updateStatus(Properties prop, String objClass, String guid, int updatedCount) {
        // Only the count is kept; prop and guid are ignored by this overload.
        reportCount = updatedCount;
    }

    public void updateStatus(JSONArray jsonArray, String domainName) {
        try {
            // An existing domain entry is replaced by the given array. A domain not set up by init
            // gets an empty array instead of jsonArray.
            if (multiDCDetails.has(domainName)) {
                multiDCDetails.put(domainName, jsonArray);
            } else {
                multiDCDetails.put(domainName, new JSONArray());
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void updateErrorStatus(Hashtable errors) {
        errorList.add(errors);
    }

    @Override
    public void setIsCompleted(boolean flag) {
        this.isCompleted = flag;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    public void setData(JSONObject dataJson) {
        this.dataJson = dataJson;
    }

    @Override
    public JSONObject getJSONObject(AdventNetResourceBundle rb) {
        JSONObject statusJson = getCommonJSONObject(rb);
        try {
            // Completed status carries whatever setData supplied under "data"; in-progress polls
            // omit it.
            if (isCompleted) {
                statusJson.put("data", dataJson);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statusJson;
    }

    @Override
    public JSONObject getJSONObject(JSONObject reqJsonObject, AdventNetResourceBundle rb) {
        JSONObject statusJson = getCommonJSONObject(rb);
        try {
            // getInt throws when viewType is missing or not numeric. The catch then returns only
            // the common block.
            Integer viewType = reqJsonObject.getInt("viewType");
            if (viewType == 1) {
                if (reqJsonObject.has("attributeList")) {
                    JSONArray attributeList = (JSONArray) reqJsonObject.get("attributeList");
                    // The isEmber path returns at most range rows, 25 by default. rowsFilled
                    // compares the total count, not the rows returned. Example: range 25 and count
                    // 30 set it true even though only 25 rows are sent.
                    if (reqJsonObject.optBoolean("isEmber", false)) {
                        statusJson.put("rowData", this.getRowDetailsWithAttribId(attributeList, rb, reqJsonObject.optInt("range", 25)));
                        int count = statusJson.optInt("count", 0);
                        if (count >= reqJsonObject.optInt("range", 25)) {
                            statusJson.put("rowsFilled", true);
                        }
                    } else {
                        statusJson.put("rowData", this.getRowDetails(attributeList, rb));
                    }
                }
            } else if (viewType == 2) {
                // Any viewType other than 1 or 2 gets only the common fields.
                statusJson.put("dcDetails", multiDCDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statusJson;
    }

    public ArrayList getCriterias(){
        return null;
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.report.adv_grp_members.stat_msg.selected_groups_empty");
    }

    public int getCurrentTaskCode() {
        return currentTaskCode;
    }

    @Override
    public void setProgressTask(int taskCode) {
        currentTaskCode = taskCode;
    }

    @Override
    public ArrayList<Hashtable> getErrorList() {
        return errorList;
    }

    public void setErrorList(ArrayList<Hashtable> errorList) {
        this.errorList = errorList;
    }

    @Override
    public void setTaskObject(Object obj) {
        // Any non-String task object fails the cast with ClassCastException.
        currentObjectName = (String) obj;
    }

    public void setMultiDCDetails(JSONObject multiDCDetails) {
        this.multiDCDetails = multiDCDetails;
    }

    /**
     * Each failing put is caught and the partly filled object is returned.
     */
    private JSONObject getCommonJSONObject(AdventNetResourceBundle rb) {
        JSONObject jsonObject = new JSONObject();
        Long date = new Long(System.currentTimeMillis());
        Long loginId = 1L;
        try {
            jsonObject.put("errorCount", errorList.size());
            jsonObject.put("isCompleted", isCompleted);
            // Example: reportCount 0 with three distinct GUIDs gives count 3, while reportCount
            // 500 gives 500 whatever the GUID set holds.
            if (reportCount != 0) {
                jsonObject.put("count", reportCount);
            } else {
                jsonObject.put("count", guidHash.size());
            }
            jsonObject.put("isErrorOccurred", !(errorList.isEmpty()));
            jsonObject.put("errors", FcJSONUtility.listToJSONArray(errorList));
            jsonObject.put("statusMessage", getCurrentStatusMessage(rb));
            if (isCompleted) {
                // The time stamped is when this poll runs, not when the report finished. It is
                // formatted with the date format for login id 1.
                String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(date.longValue()));
                jsonObject.put("generatedTime", genTime);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Starts from the singular generating message and switches to the plural one when more than
     * one GUID has been seen. A recognized task code then overrides it. Codes that take an object
     * name format it into their own key and fall back to the generic key when no name is set.
     * Unrecognized codes keep the default.
     */
    private String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        String message = rb.getString("reports.final_report_page.generating_reports");
        String commonMessage = "reports.final_report_page.generating_reports";

        if(guidHash.size() > 1) {
            message = rb.getString("admp.reports.common.text.generating_reports");
        }
        if(currentTaskCode == TASKCODE.FETCHING_GROUP_MEMBERS.getValue()) {
            if(currentObjectName != null) {
                message = MessageFormat.format(rb.getString("admp.reports.adv_group_members.status.fetching_members_of"), currentObjectName);
            } else {
                message = rb.getString("admp.reports.adv_group_members.status.fetching_members");
            }
        } else if(currentTaskCode == TASKCODE.FETCHING_DETAILS_FROM_DCS.getValue()) {
            message = rb.getString("reports.final_report_page.generating_reports");
        } else if(currentTaskCode == TASKCODE.FETCHING_USERS_MEMBEROF.getValue()) {
            // The key is held in message first, then resolved and formatted with the object name
            // as argument {0}.
            message = "admp.reports.status.text.fetching_memberof_users";
            if(currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }
        } else if(currentTaskCode == TASKCODE.FETCHING_OS_DETAILS.getValue()) {
            message = "admp.reports.status.text.fetching_osdetails";
            if(currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }
        } else if(currentTaskCode == TASKCODE.FETCTING_MANAGER_USERS.getValue()) {
            message = "admp.reports.status.text.fetching_user_details_from_manager";
            if(currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }
        } else if(currentTaskCode == TASKCODE.FETCHING_OBJECTS_AND_PERMISSION_FOR_USERS.getValue()) {
            message = "admp.reports.status.text.fetching_object_and_permissions_for_user";
            if(currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }
        } else if (currentTaskCode == TASKCODE.GETTING_SETTING_DETAILS_OF_GPO.getValue()) {
            message = "admp.reports.gpo_reports.getting_settings";
            if (currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }

        } else if (currentTaskCode == TASKCODE.CHECKING_GPO.getValue()) {
            message = "admp.reports.gpo_reports.checking_gpo";
            if (currentObjectName != null) {
                message = MessageFormat.format(rb.getString(message), currentObjectName);
            } else {
                message = rb.getString(commonMessage);
            }
        } else if(currentTaskCode == TASKCODE.GETTING_DISABLED_GPOS.getValue()) {
            message = rb.getString("admp.reports.gpo_reports.getting_disabled_gpos");
        } else if(currentTaskCode == TASKCODE.GETTING_GPO_DETAILS.getValue()) {
            message = rb.getString("admp.reports.gpo_getting_details");
        } else if(currentTaskCode == TASKCODE.PARSING_GPO_DETAILS.getValue()) {
            message = rb.getString("admp.reports.gpo_parsing_details");
        } else if(currentTaskCode == TASKCODE.GETTING_RSOP_GPO_DETAILS.getValue()) {
            message = rb.getString("admp.reports.rsop_gpo_getting_details");
        } else if(currentTaskCode == TASKCODE.PARSING_RSOP_GPO_DETAILS.getValue()) {
            message = rb.getString("admp.reports.rsop_gpo_parsing_details");
        } else if(currentTaskCode == TASKCODE.PROCESS_INTERRUPTED.getValue()) {
            message=rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data");
        }
        return message;
    }

    /**
     * Builds one array per stored row, with values in attributeList order. A non-blank value is
     * mapped through ListenerUtil, used as a resource bundle key, and HTML escaped. Blank or
     * missing values become "-". Any exception stops the loop and returns the rows built so far.
     */
    private JSONArray getRowDetails(JSONArray filterIdAttributeList, AdventNetResourceBundle rb) {
        JSONArray rowDetails = new JSONArray();
        Properties prop = null;
        JSONArray row = null;
        String attribValue;
        Integer attribId;
        try {
            for(int index =0; rowList != null && index < rowList.size(); index++) {
                row = new JSONArray();
                prop = (Properties)rowList.get(index);
                for(int innerIndex = 0; innerIndex < filterIdAttributeList.length(); innerIndex++) {
                    // Properties are keyed by Integer attribute ids, so the list entries must be
                    // Integers for the lookup to match.
                    attribId = (Integer)filterIdAttributeList.get(innerIndex);
                    // A stored value that is not a String fails this cast and ends the whole row
                    // build through the catch below.
                    attribValue = (String)prop.get(attribId);
                    if(attribValue != null && !attribValue.trim().equalsIgnoreCase("")) {
                        attribValue = ListenerUtil.getDynamicUpdateValues(attribId, attribValue);
                        row.put(ClientUtil.htmlEscape(rb.getString(attribValue)));
                    } else {
                        row.put("-");
                    }
                }
                rowDetails.put(row);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    /**
     * Same lookup as getRowDetails but limited to range rows. Each row is an object with fixed
     * display fields and a COLUMNS array of per-attribute objects. Values here are not HTML
     * escaped.
     */
    private JSONArray getRowDetailsWithAttribId(JSONArray filterIdAttributeList, AdventNetResourceBundle rb, int range) {
        JSONArray rowDetails = new JSONArray();
        Properties prop = null;
        JSONObject row = null;
        JSONArray resultColumns = null;
        String attribValue;
        Integer attribId;
        try {
            for(int index =0; rowList != null && index < rowList.size() && index < range; index++) {
                // Every row gets the same empty display fields and the openProperties action; only
                // COLUMNS varies per row.
                row = new JSONObject().put("VALUE", "").put("CLASS", "").put("TITLE", "").put("ACTION", "openProperties").put("ONCLICK_PARAMS","");
                resultColumns = new JSONArray();
                prop = (Properties)rowList.get(index);
                for(int innerIndex = 0; innerIndex < filterIdAttributeList.length(); innerIndex++) {
                    attribId = (Integer)filterIdAttributeList.get(innerIndex);
                    attribValue = (String)prop.get(attribId);
                    JSONObject resultColumn = new JSONObject();
                    resultColumn.put("ATTRIB_ID", attribId);
                    // The LAPS password attribute is flagged with HAS_PASSWORD and every other
                    // attribute with IS_DEFAULT, never both.
                    if(attribId.equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID))
                    {
                        resultColumn.put("HAS_PASSWORD", true);
                    }
                    else
                    {
                        resultColumn.put("IS_DEFAULT", true);
                    }
                    if(attribValue != null && !attribValue.trim().equalsIgnoreCase("")) {
                        attribValue = ListenerUtil.getDynamicUpdateValues(attribId, attribValue);
                        resultColumn.put("VALUE", rb.getString(attribValue));
                    } else {
                        resultColumn.put("VALUE", "-");
                    }
                    resultColumns.put(resultColumn);
                }
                row.put("COLUMNS", resultColumns);
                rowDetails.put(row);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return rowDetails;
    }

    @Override
    public JSONObject getMultiDCDetails() {
        return multiDCDetails;
    }


    @Override
    public Hashtable getTaskErrors(AdventNetResourceBundle rb) {
        // Always null; callers must handle a missing table.
        return null;
    }

    @Override
    public void setTaskError(Object message) {
    }

    @Override
    public void init(DataObject rvcDataObject) {}

    @Override
    public void setSyncStatusObject(ADSyncStatusObject syncStatusObject) 
    {
        this.syncStatusObject = syncStatusObject;
    }

    @Override
    public ADSyncStatusObject getSyncStatusObject() 
    {
        return syncStatusObject;
    }

    @Override
    public void setWaitingForSync() 
    {
        // Nothing in this class sets it back to false.
        isWaitingForSyncToComplete = true;
    }
    
    @Override
    public Boolean getWaitingForSync()
    {
        return isWaitingForSyncToComplete;
    }
}
