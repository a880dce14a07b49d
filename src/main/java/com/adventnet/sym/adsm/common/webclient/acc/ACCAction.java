/*
 * Serves the web requests for access certification campaigns: listing them, loading form data for
 * creating or editing one, saving, enabling, disabling or deleting campaigns, starting a run and
 * polling its status, and reading or exporting a run's history. Each handler reads the login id
 * from the session and checks authorization against ACCConstants.ACC_ACTION_ID. Most handlers
 * build one JSONObject and write it with ClientUtil.writeJSONResponse after their try block, so a
 * caught exception still sends whatever fields were filled before the failure. A campaign is tied
 * to a scheduler id. saveACC creates or updates that scheduler together with the campaign, and the
 * run-now, editability and status handlers look the campaign up through that id.
 */
package com.adventnet.sym.adsm.common.webclient.acc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaToRule;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerOperationHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class keeps no fields besides the shared instance. Every handler takes its inputs from the
 * request and the session, so calls on the one instance share no data through this class.
 */
public class ACCAction {

    /**
     * Marked volatile so that a thread reading instance outside the lock sees a fully built object
     * once another thread has stored it.
     */
    private static volatile ACCAction instance = null;

    /**
     * Uses double-checked creation. The unlocked null test avoids taking the lock after the first
     * call. The second test inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ACCAction getInstance() {
        if (instance == null) {
            synchronized (ACCAction.class) {
                if (instance == null) {
                    instance = new ACCAction();
                }
            }
        }
        return instance;
    }

    // getting details for creating campaign
    public void createACC(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The response object is created before the try so the catch still falls through to
        // writing it. On a denied request the client receives only isAuthorized false, because the
        // thrown message is printed and never copied into the response.
        JSONObject responseObj = new JSONObject();

        try {
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            // This handler writes the flag under the key spelled isAuthorized. Throwing here skips
            // every lookup below.
            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            JSONArray domainArray = authObject.getDomainListJSON();
            JSONArray delegatedDomainArray = new JSONArray();

            // Keeps only the session's domain entries whose DOMAIN_NAME appears in the list
            // delegated to this login for the campaign action. For example, session domains A, B
            // and C with delegation [B] give [B]. Entries keep the session list's order.
            ArrayList domainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, ACCConstants.ACC_ACTION_ID);
            for(int i=0; i<domainArray.length(); i++) {
              JSONObject domainObj = (JSONObject)domainArray.get(i);
              if(domainList.contains(domainObj.get("DOMAIN_NAME")))
                delegatedDomainArray.put(domainObj);
            }
            // Starts true and is cleared when the custom report management action is not
            // authorized. The value is passed into each CategoryHandler.getCategoriesJSON call
            // below.
            Boolean isCustomReportAuthorized = true;
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
                isCustomReportAuthorized = false;
            }
            // Scheduler duration, Scheduler Task Name
            JSONObject retJson = SchedulerUtil.getNewACCScheduledReportDetails(rb, loginId, authObject);
            ArrayList priorityList = WorkflowConfigDataCacheUtil.getRequestPriorityList();
            JSONObject reportJson = new JSONObject();
            // reportJson is keyed by the sub-category id as text, so sub-category 5 becomes key
            // "5", with CategoryHandler's category JSON as the value. An empty sub-category list
            // leaves reportsJSON as an empty object.
            ArrayList<HashMap> subCategoryDetails = ACCClientUtil.getACCSubCategoryDetails();
            for (HashMap data : subCategoryDetails) {
                JSONObject subCategorydata = new JSONObject(data);
                Integer subCategoryID = (Integer) data.get("SUB_CATEGORY");
                reportJson.put(String.valueOf(subCategoryID), CategoryHandler.getCategoriesJSON(subCategoryID, rb, Boolean.valueOf(false), isCustomReportAuthorized, loginId));
            }
            JSONArray entitlementLists = ACCClientUtil.getEntitlementDetails();

            responseObj.put("domains", delegatedDomainArray);
            responseObj.put("priorityList", FcJSONUtility.listToJSONArray(priorityList));
            // Only the scheduleDuration part of the scheduler details is sent. If that key is
            // missing, getJSONObject throws here, so the fields put after this line are not sent,
            // while domains and priorityList already are.
            responseObj.put("scheduleDuration", retJson.getJSONObject("scheduleDuration"));
            responseObj.put("reportsJSON", reportJson);
            responseObj.put("entitlementLists", entitlementLists);
            responseObj.put("isAuthorized", true);
            // Tells the form whether the certification rule action is also authorized for this
            // request. It is a separate check from the campaign action checked at the top.
            responseObj.put("showCertRuleLink", ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_RULE_ACTION_ID));
            responseObj.put("expirationList", ACCClientUtil.getExpirationFilterDetails(rb));
            responseObj.put("defaultNotifyFreq", WFSlaHandler.getNotificationTime(null, 1));
            Long notifyTemplateId = NotificationTemplateHandler.getTemplateId("admp.auto.acc_request_reminder_notification_template_name");
            responseObj.put("notifyTemplateId", notifyTemplateId);
            JSONObject domainVsO365AccountId=new JSONObject();
            // Maps each delegated domain name to the WAAD_DOMAIN_ID held in DomainInfoCache's
            // account properties for that domain. org.json drops a key put with a null value, so a
            // domain without that id does not appear in the map.
            for (int i = 0; i < delegatedDomainArray.length(); i++) {
                JSONObject delegatedDomainObj=delegatedDomainArray.getJSONObject(i);
                Long o365AccountId = (Long)DomainInfoCache.getInstance().getO356AccountProperties((String)delegatedDomainObj.get("DOMAIN_NAME")).get("WAAD_DOMAIN_ID");
                domainVsO365AccountId.put((String)delegatedDomainObj.get("DOMAIN_NAME"),o365AccountId);
            }
            responseObj.put("domainVsO365AccountId",domainVsO365AccountId);
            responseObj.put("domainVsCloudAppsDetails", ACCClientUtil.getDomainVsCloudAppsDetails(loginId));
            responseObj.put("m365GroupFilterValues",ACCClientUtil.getM365GroupFilterValues());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    // save details got from create-> save campaign in db
    public void saveACC(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // rb is read before the try and the catch below copies the exception text into
        // statusMessage. Unlike the read handlers, the access-denied and licence messages thrown
        // here therefore reach the client, together with isSuccess false.
        JSONObject responseObj = new JSONObject();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                // This handler writes the flag under the key spelled isAuthorised.
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            // Unlicensed saves fill statusMessage and isSuccess here, then throw. The catch then
            // rewrites statusMessage with the same text.
            if (!ACCUtil.isACCLicensed()) {
                responseObj.put("statusMessage", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                responseObj.put("isSuccess", false);
                throw new Exception(rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
            }
            // The params JSON must carry campaignName and operationType. getString throws on a
            // missing key, which ends in the catch with isSuccess false.
            JSONObject campaignDetails = new JSONObject(request.getParameter("params"));
            String campaignName = campaignDetails.getString("campaignName");
            Long schedulerId = 0l;
            Long campaignId = 0l;
            String message = "";
            String operationType = campaignDetails.getString("operationType");
            // Any operationType other than "create", including a missing match in case, is handled
            // as an update of an existing campaign.
            boolean isCreation = "create".equals(operationType);
            // The duplicate-name check applies only to creation. On a duplicate, the response gets
            // only the name-exists message and isSuccess false, and isAuthorised is not written.
            if(isCreation && SchedulerUtil.checkForDuplicateScheduleName(campaignName)){      //Checking for duplicate if it is a creation flow
                responseObj.put("statusMessage", rb.getString("admp.auto.acc.campaign_name_already_exist"));
                responseObj.put("isSuccess", false);
            } else {
                JSONObject durationJSON = campaignDetails.getJSONObject("schedulerSelection").getJSONObject("durationJson");
                String scheduleType = durationJSON.getString("repSchedule");
                Hashtable customSchedule = new Hashtable();
                // Derives the scheduler's day and date from the schedule type. "weekly" with
                // weeklysel1 "3" gives day 3 and date 0. "monthly", "quarterly", "semi-annually"
                // or "annually" with monthsel1 "15" gives date 15 and day 0. Any other type leaves
                // both at 0.
                int day = scheduleType.equalsIgnoreCase("weekly") ? Integer.parseInt(durationJSON.get("weeklysel1").toString()) : 0;
                boolean isDate = scheduleType.equalsIgnoreCase("monthly") || scheduleType.equalsIgnoreCase("quarterly") || scheduleType.equalsIgnoreCase("semi-annually") || scheduleType.equalsIgnoreCase("annually");
                int date = isDate ? Integer.parseInt(durationJSON.get("monthsel1").toString()) : 0;
                // Hours and minutes are parsed for every schedule type, so durationJson must
                // always carry dailysel1 and dailysel2. For example, "9" and "30" give 9:30. A
                // missing or non-numeric value throws and is reported through the catch.
                int hours = Integer.parseInt(durationJSON.get("dailysel1").toString());
                int minutes = Integer.parseInt(durationJSON.get("dailysel2").toString());
                // customSchedule is filled in place and later handed to the scheduler calls. The
                // returned time summary is stored in campaignDetails before the ACCObject is built
                // from it, so the campaign receives it.
                JSONObject time = ACCClientUtil.fillScheduleDuration(customSchedule, durationJSON, rb);
                campaignDetails.put("timeSummary", time);
                String rfConfig = request.getParameter("rfConfig");
                ACCObject accObject;
                if (isCreation) {
                    // creating the scheduler and the campaign
                    schedulerId = SchedulerHandler.createScheduler(campaignName, scheduleType, hours, minutes, day, date, ACCConstants.ACC_TASK_NAME, customSchedule);
                    accObject = new ACCObject(schedulerId, loginId, campaignDetails, rfConfig);
                    accObject.createCampaign();
                    message = rb.getString("admp.auto.acc.successfully_campaign_created");
                    responseObj.put("isSuccess", true);
                } else {
                    // On update, campaignId is required in params. The campaign's scheduler id and
                    // its current DataObject are both read before the scheduler is changed.
                    campaignId = campaignDetails.getLong("campaignId");
                    schedulerId = ACCUtil.getScheduleIdForCampaign(campaignId);
                    accObject = new ACCObject(schedulerId, loginId, campaignDetails, rfConfig);
                    DataObject dataObject = ACCUtil.getACCampaignDO(campaignId);
                    // The campaign rows are updated only when the scheduler update reports
                    // success, so a failed scheduler update leaves the stored campaign as it was.
                    boolean Status = SchedulerHandler.updateScheduler(schedulerId, campaignName, scheduleType, hours, minutes, day, date, customSchedule);
                    if (Status) {
                        accObject.updateCampaign(dataObject);
                        message = rb.getString("admp.auto.acc.successfully_campaign_updated");
                        responseObj.put("isSuccess", true);
                    }
                    else{
                        // When the scheduler update fails, the message is chosen as follows. If
                        // the submitted name differs, ignoring case, from the name the ACCObject
                        // reports, and another schedule already uses it, the client gets the
                        // name-exists message. Otherwise it gets the internal-error text. Renaming
                        // "Q1" to "q1" never reaches the duplicate check.
                        if(!campaignName.equalsIgnoreCase(accObject.getCampaignName()) && SchedulerUtil.checkForDuplicateScheduleName(campaignName)){
                            message = rb.getString("admp.auto.acc.campaign_name_already_exist");
                            responseObj.put("isSuccess", false);
                        } else {
                            message = rb.getString("admp.admin.db_integration.internal_error");
                            responseObj.put("isSuccess", false);
                        }
                    }
                }

                // handle the report filters
                if (responseObj.optBoolean("isSuccess") && accObject.getObjectSelectionType().equals(ACCConstants.REPORT_SELECTION)) {
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    SchedulerInputsUtil.addReportFilterDetails(accObject.getReportFilterConfig(), schedulerId, dataObject, !isCreation);
                    CommonUtil.getPersistence().add(dataObject);
                }

                // Reached on both the create and update paths. The update-failure branch has
                // already set isSuccess false and its own message.
                responseObj.put("isAuthorised", true);
                responseObj.put("statusMessage", message);
            }

        } catch (Exception e) {
            responseObj.put("isSuccess", false);
            responseObj.put("statusMessage", e.getMessage());
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    // campaign details for the edit flow
    public void getACCDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loads an existing campaign for the edit form. The campaign's own serialized fields form
        // the base of the response, and the same form data createACC sends is added on top.
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            // A missing or non-numeric campaignId throws here. The client then receives an empty
            // object, since nothing has been put yet.
            Long campaignId = Long.parseLong(request.getParameter("campaignId"));
            DataObject accDataObject = ACCUtil.getACCampaignDO(campaignId);
            ACCObject accObject = new ACCObject(accDataObject,rb);

            Boolean isCustomReportAuthorized = true;
            if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
                isCustomReportAuthorized = false;
            }

            JSONObject slaDetails = null;
            // An SLA id of 0 means no reminder is configured. In that case isSendReminder is the
            // string "false", while a configured SLA gets the boolean true next to its rule JSON.
            // The client sees different value types in the two cases.
            if (accObject.getSlaId() != 0) {
                slaDetails = new WFSlaToRule(accObject.getSlaId(), rb).toJSONObject();
                slaDetails.put("isSendReminder", true);
            } else {
                slaDetails = new JSONObject("{\"isSendReminder\":\"false\"}");
            }

            // Builds the same sub-category keyed report categories as createACC, for example
            // sub-category 5 under key "5".
            JSONObject reportJson = new JSONObject();
            ArrayList<HashMap> subCategoryDetails = ACCClientUtil.getACCSubCategoryDetails();
            for (HashMap data : subCategoryDetails) {
                Integer subCategoryID = (Integer) data.get("SUB_CATEGORY");
                reportJson.put(String.valueOf(subCategoryID), CategoryHandler.getCategoriesJSON(subCategoryID, rb, Boolean.valueOf(false), isCustomReportAuthorized, loginId));
            }

            // domains delegated to the user for this action
            JSONArray domainArray = authObject.getDomainListJSON();
            JSONArray delegatedDomainArray = new JSONArray();
            ArrayList domainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, ACCConstants.ACC_ACTION_ID);
            for(int i=0; i<domainArray.length(); i++) {
              JSONObject domainObj = (JSONObject)domainArray.get(i);
              if(domainList.contains(domainObj.get("DOMAIN_NAME")))
                delegatedDomainArray.put(domainObj);
            }
            ArrayList priorityList = WorkflowConfigDataCacheUtil.getRequestPriorityList();

            // Replaces the response object with the campaign's serialized fields. Every key put
            // below is added to that object, so a serialized key with the same name is
            // overwritten.
            responseObj = accObject.serializeToJSONObject();

            // Report inputs are looked up only for report-based object selection. Other selection
            // types carry no reportInputs key.
            if (accObject.getObjectSelectionType().equals(ACCConstants.REPORT_SELECTION)) {
                // get the details of selected report in selected domain and schedule_report_table, and process the list of conditions
                responseObj.put("reportInputs",ACCUtil.getReportInputDetails(accObject, loginId, rb));
            }

            responseObj.put("durationJSON", ACCClientUtil.getScheduleDuration(accObject, loginId,rb));
            responseObj.put("certifierSelectedDetails", ACCUtil.getCertifierSelectionDetails(accObject));
            responseObj.put("domains",delegatedDomainArray);
            responseObj.put("priorityList", FcJSONUtility.listToJSONArray(priorityList));
            responseObj.put("reportsJSON", reportJson);
            responseObj.put("expirationList", ACCClientUtil.getExpirationFilterDetails(rb));
            responseObj.put("slaDetails", slaDetails);
            responseObj.put("defaultNotifyFreq", WFSlaHandler.getNotificationTime(null, 1));
            responseObj.put("showCertRuleLink", ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_RULE_ACTION_ID));
            Long notifyTemplateId = NotificationTemplateHandler.getTemplateId("admp.auto.acc_request_reminder_notification_template_name");
            responseObj.put("notifyTemplateId", notifyTemplateId);
            JSONObject domainVsO365AccountId=new JSONObject();
            // Builds the same domain name to WAAD_DOMAIN_ID map as createACC, for the domains
            // delegated to this login.
            for (int i = 0; i < delegatedDomainArray.length(); i++) {
                JSONObject delegatedDomainObj=delegatedDomainArray.getJSONObject(i);
                Long o365AccountId = (Long)DomainInfoCache.getInstance().getO356AccountProperties((String)delegatedDomainObj.get("DOMAIN_NAME")).get("WAAD_DOMAIN_ID");
                domainVsO365AccountId.put((String)delegatedDomainObj.get("DOMAIN_NAME"),o365AccountId);
            }
            responseObj.put("domainVsO365AccountId",domainVsO365AccountId);
            responseObj.put("domainVsCloudAppsDetails", ACCClientUtil.getDomainVsCloudAppsDetails(loginId));
            responseObj.put("m365GroupFilterValues",ACCClientUtil.getM365GroupFilterValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
     * Returns the column layout and paging data for the campaign list. On denial it writes only
     * isAuthorised false and does not throw. isLicensed is sent alongside, and the layout is
     * returned even when the add-on is unlicensed.
     */
    public void getACCTableLayout(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
            } else {
                responseObj.put("cols", ACCClientUtil.getACCampaignColumns(rb, loginId));
                responseObj.put("pageNavigateData", ACCClientUtil.getPageNavigationData(ACCConstants.MODULE_NAME, loginId));
                responseObj.put("isAuthorised", true);
                responseObj.put("isLicensed", ACCUtil.isACCLicensed());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getACCList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
            } else {
                // startIndex and range are required and throw if missing. The remaining list
                // options fall back to defaults: MODIFIED_TIME sorting, sortingOrder false, and
                // empty search and filter values.
                JSONObject params = new JSONObject(request.getParameter("params"));
                Integer startIndex = params.getInt("startIndex");
                Integer range = params.getInt("range");
                // Stores the requested page size as this login's default range for the module
                // before the list is queried. For example, a range of 25 becomes that login's
                // default.
                NavigateRangeUtil.setDefaultRange(ACCConstants.MODULE_NAME, range, loginId);
                String searchTxt = params.optString("searchText");
                String sortCol = params.optString("sortCol", "MODIFIED_TIME");
                boolean sortOrder = params.optBoolean("sortingOrder", false);
                String filterCategory = params.optString("filterCategory", "");
                String filterValue = params.optString("filterValue", "");
                // The count uses the same search text and filter as the page query, so the total
                // matches the rows the list can page through.
                Integer count = ACCHandler.getACCCount(searchTxt, loginId, filterCategory, filterValue);
                JSONArray cols = ACCClientUtil.getACCampaignColumns(rb, loginId);
                JSONArray resultList = new JSONArray();
                // When the count is 0 the page query is skipped and resultList stays an empty
                // array. cols, count and filterList are still sent.
                if (count != 0) {
                    resultList = ACCHandler.getACCResultList(cols, loginId, startIndex, range, searchTxt, sortOrder, sortCol, filterCategory, filterValue, rb);
                }
                responseObj.put("cols", cols);
                responseObj.put("resultList", resultList);
                responseObj.put("count", count);
                responseObj.put("filterList", ACCHandler.getACCFilterList(loginId, rb));
                responseObj.put("isAuthorised", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
     * Applies a delete, enable or disable action to the selected campaigns. Denial and missing
     * licence put their flags or messages and then throw. The catch only prints, so the client
     * receives those fields without isAuthorised true.
     */
    public void updateACCStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            // This licence test goes through LicenseMgr's module check for
            // ACCConstants.MODULE_NAME. saveACC and runNowCampaign use ACCUtil.isACCLicensed
            // instead.
            if (!LicenseMgr.getInstance().isModuleLicensed(ACCConstants.MODULE_NAME)) {
                responseObj.put("message", rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
                responseObj.put("status", "error");
                throw new Exception(rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction"));
            }

            JSONObject params = new JSONObject(request.getParameter("params"));
            // Turns the selected campaign ids into a list and loads one Properties entry of
            // details per campaign. The task id of the "AccessCertification" task is looked up for
            // the enable and disable path.
            ArrayList selectedCampaignIds = FcJSONUtility.getJsonArrayAsList(params.getJSONArray("selectedCampaignIds"));
            ArrayList<Properties> campaignDetails = ACCClientUtil.getCampaignDetails(selectedCampaignIds);
            Long taskId = SchedulerUtil.getTaskID("AccessCertification");
            String action = params.getString("action");
            
            // "Delete" is matched ignoring case. Any other action text is passed unchanged to
            // enableDisableACC. Both handler calls write their per-campaign results into
            // responseObj.
            if ("Delete".equalsIgnoreCase(action)) {
                ACCHandler.deleteCampaignScheduler(campaignDetails, responseObj, true, loginId, rb);
            } else {
                ACCHandler.enableDisableACC(campaignDetails,action,taskId,responseObj,loginId,rb);
            }
            responseObj.put("linkHeader", rb.getString("admp.auto.acc.status_msg.linkHeader"));
            responseObj.put("isMoreLink", rb.getString("admp.auto.automation.status_msg.isMoreLink"));
            // Describes the two result columns, campaignName at 35% width and statusMessage at
            // 65%, that accompany the per-campaign status messages.
            responseObj.put("linkCols", new JSONArray("[{'COL_NAME':'campaignName','COL_WIDTH':'35%'},{'COL_NAME':'statusMessage','COL_WIDTH':'65%'}]"));
            responseObj.put("isAuthorised", true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
     * The session, login id and bundle are read before the try, so a failure there propagates to
     * the caller instead of producing a JSON response.
     */
    public void isEditableACC(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        
        try {
            boolean isEdit = true;
            boolean isAuthorized = true;
            Long requestId = 0l;
            
            // The campaign id is parsed and its scheduler id looked up before the authorization
            // check. A bad campaignId therefore ends in the catch with an empty response, whatever
            // the caller's rights.
            Long campaignId = new Long(request.getParameter("campaignId"));
            Long scheduleId = ACCUtil.getScheduleIdForCampaign(campaignId);
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();

            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            // A campaign whose scheduler is being processed for this login is reported with
            // isCurrentlyRunning true. The thrown message is only printed.
            if (runNowObj.isSameSchedulerProcessing(loginId, scheduleId)) {
                responseObj.put("isCurrentlyRunning", true);
                throw new Exception(rb.getString("admp.reports.schedule_reports.scheduler_list.scheduler_already_in_progress"));
            }

            // The three result keys are written only when the scheduler allows actions for this
            // login. Otherwise the client receives an empty object.
            if (SchedulerUtil.isActionsAllowedForScheduler(scheduleId, loginId)) {
                // A value of -1 means the campaign has no open request. An open request, for
                // example id 1042, makes isEditable false and returns 1042 as requestId. The
                // domain check is then skipped, so isAuthorized stays true.
                requestId = ACCUtil.getCurrentACCOpenRequest(campaignId);
                if (!(requestId.equals(-1l))) {
                    isEdit = false;
                } else if (!(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))) { // non-admin users must be authorized for the campaign's domain
                    isAuthorized = ACCClientUtil.isACCDomainAuthorized(campaignId,loginId);
                }
                responseObj.put("isAuthorized", isAuthorized);
                responseObj.put("isEditable", isEdit);
                responseObj.put("requestId",requestId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
     * Any exception, including the access-denied throw, sets status "error" and replaces the
     * message with the generic configuration error text. On denial, isAuthorised false stays in
     * the response but the denial text is not sent.
     */
    public void runNowCampaignStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String campaignStatus = "";
        String status = "success";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();
        
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                jsonObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }

            Long schedulerId = Long.parseLong(request.getParameter("schedulerId"));
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Returns the run-now object's status text for this login and scheduler as the
            // message, with status "success".
            campaignStatus = runNowObj.getSchedulerStatus(loginId, schedulerId);
        } catch (Exception e) {
            status = "error";
            campaignStatus = rb.getString("admp.workflow.requestor.configurations_error_occurred");
            e.printStackTrace();
        }
        jsonObj.put("message", campaignStatus);
        jsonObj.put("status", status);
        ClientUtil.writeJSONResponse(response, jsonObj);
    }

    public void runNowCampaign(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObj = new JSONObject();
        String messageType = "success";
        String statusMessage = "";
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            if (ACCUtil.isACCLicensed()) {
                Long schedulerId = Long.parseLong(request.getParameter("schedulerId"));
                SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
                HttpSession session = request.getSession();
                SchedulerUtil.setSessionId(session.getId());
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                // Schedules shared with this login let a user who is not an owner start them. The
                // list is read before the checks below.
                ArrayList<Long> scheduleIdList = SchedulerUtil.getSharedScheduleList(loginId);

                Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schedulerId);
                // The checks run in order and the first failure chooses the message. For example,
                // when this scheduler is also disabled but another scheduler is already processing
                // for the login, the client gets the more-than-one-scheduler message, because that
                // check comes first.
                if (!SchedulerUtil.isSchedulerAvailableAsOwner(loginId) && !scheduleIdList.contains(schedulerId)) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.automation.run_now.error.campaign_unauthorized");
                } else if (!runNowObj.isSchedulerSaved(loginId, schedulerId)) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.campaign_not_saved");
                } else if (runNowObj.isSameSchedulerProcessing(loginId, schedulerId)) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.scheduler_already_in_progress");
                } else if (runNowObj.isSchedulerProcessing(loginId)) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.more_than_one_scheduler");
                } else if (!SchedulerHandler.isSchedulerEnabled(schedulerId)) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.auto.acc.run_now.error.campaign_disabled");
                } else if (taskInstanceId == null) {
                    messageType = "error";
                    statusMessage = rb.getString("admp.automation.run_now.error");
                } else {
                    // The scheduler is marked PROCESSING and flagged as a manual run on the
                    // run-now object before the task instance is handed to execute.
                    runNowObj.updateScheduleStatus(loginId, schedulerId, "PROCESSING", "", "");
                    runNowObj.setIsManualRun(schedulerId, true);
                    Long taskId = SchedulerUtil.getTaskID("AccessCertification");
                    SchedulerOperationHandler sh = SchedulerOperationHandler.getInstanceForACC();
                    String stat  = sh.execute(taskInstanceId, taskId, loginId, request.getLocale(), "ACCThread");
                    // Only the result "LIMIT_REACHED" is treated as a failure. Any other result
                    // counts as a successful start.
                    if (stat.equals("LIMIT_REACHED")) {
                        messageType = "error";
                        statusMessage = rb.getString("admp.reports.schedule_reports.scheduler_list.run_now_option_limit_reached");
                    }
                    else {
                        messageType = "success";
                        statusMessage = rb.getString("admp.auto.acc.run_now.status.successfully_started");
                    }
                }
            } else {
                messageType = "error";
                statusMessage = rb.getString("admp.mgmt.fc_layout_title.text_add_on_license_restriction");
            }
        } catch (Exception e) {
            // Every thrown case, including access denied, reaches the client as status "error"
            // with the exception text as the message.
            messageType = "error";
            statusMessage = e.getMessage();
            System.out.println("Exception occured before executing the schedule. Error message: " + statusMessage);
            e.printStackTrace();
        }

        responseObj.put("status", messageType);
        responseObj.put("message", statusMessage);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    public void getACCHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            // The session id is given to SchedulerUtil before the authorization check, so it is
            // stored even for denied requests.
            SchedulerUtil.setSessionId(session.getId());
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (!ClientAuthorizationUtil.isAuthorized(request, ACCConstants.ACC_ACTION_ID)) {
                responseObj.put("isAuthorised", false);
                throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
            }
            // A missing or non-numeric campaignId throws. The client then receives an empty object
            // without a history key.
            long campaignId = Long.parseLong(request.getParameter("campaignId"));
            ArrayList data = ACCUtil.getAccHistoryDetails(campaignId, loginId, rb);
            responseObj.put("history", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }

/**
 * Builds the data for one run's history report and passes it to ACCHandler.exportReport, which
 * writes the export to the response. A denied request gets a JSON object with isAuthorized false
 * and returns before any database work.
 */
public void exportCampaignHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
		if (!ClientAuthorizationUtil.isAuthorized(request,ACCConstants.ACC_ACTION_ID)){
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized",false));
			return;
		}

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		// The connection is opened before the try and released in the finally block, whatever
		// happens while the data is gathered.
		Connection connection = relationalAPI.getConnection();
		HashMap finalData = new HashMap();
        // requestid must be present and numeric. Long.valueOf throws here, before the try, so a
        // bad value propagates to the caller.
        Long requestid = Long.valueOf(request.getParameter("requestid"));
		DataSet dataSet = null;
		SelectQuery query = null;
		Properties dataSetOutput = new Properties();

		// The export file password for this login travels to exportReport inside finalData.
		String password = PasswordUtil.getExportFilePassword((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
        finalData.put("password", password);
		Integer objectSelectionType = 0;
        Integer objectType = 0;
        LinkedTreeMap reportInput = new LinkedTreeMap();
        Integer count = 0;
		try {
			// Reads CAMPAIGN_DETAILS, ACC_RAISED_ID and STATUS_MESSAGE from the request history
			// table, with a criteria on REQUEST_ID against requestid.
			query = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUESTS_HISTORY));
			ArrayList<String> headerSectionArrayList = new ArrayList<>(Arrays.asList("CAMPAIGN_DETAILS","ACC_RAISED_ID", "STATUS_MESSAGE"));
			for (String headerSection : headerSectionArrayList) {
				query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, headerSection));
			}
			query.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"), requestid, 0));
			dataSet = relationalAPI.executeQuery(query, connection);
			// Each row's stored campaign JSON is merged into dataSetOutput together with its two
			// columns. If several rows match, later rows overwrite earlier keys. Gson maps numbers
			// to Double and nested objects to LinkedTreeMap, which is why reportInput is cast to
			// that type further down.
			while(dataSet.next()) {
				dataSetOutput.putAll((Map) new Gson().fromJson(dataSet.getAsString("CAMPAIGN_DETAILS"), HashMap.class));
				dataSetOutput.put("ACC_RAISED_ID", dataSet.getAsLong("ACC_RAISED_ID"));
				dataSetOutput.put("STATUS_MESSAGE", dataSet.getAsString("STATUS_MESSAGE"));
			}
			// String.valueOf turns a missing campaign name into the text "null" rather than
			// failing.
			finalData.put("CampaignName",String.valueOf(dataSetOutput.get("CampaignName")));
			Long date = new Long(System.currentTimeMillis());
			String genTime = DateTimeUtil.getDateFormat(1L).format(new Date(date));
			// The summary is kept in left-hand and right-hand LinkedHashMaps, so the report shows
			// the entries in insertion order. The labels are translated through the bundle.
			LinkedHashMap<String, Object> summaryData = new LinkedHashMap<>();
			LinkedHashMap<String, String> summaryDataLhs = new LinkedHashMap<>();
			LinkedHashMap<String, String> summaryDataRhs = new LinkedHashMap<>();
			
			// The stored STATUS_MESSAGE is used as a resource bundle key and is translated here
			// rather than shown as stored.
			summaryDataLhs.put(rb.getString("admp.workflow.attrib_disp_name.request_status"), rb.getString(String.valueOf(dataSetOutput.get("STATUS_MESSAGE"))));
			summaryDataLhs.put(rb.getString("admp.workflow.attrib_disp_name.requestid"), String.valueOf(requestid));
			summaryDataLhs.put(rb.getString("admp.reports.common.reportresult.generated_date_time"), genTime);

			summaryDataRhs.put(rb.getString("admp.common.attrib_disp_name.dn_domain_name"), String.valueOf(dataSetOutput.get("Domain")));
			summaryDataRhs.put(rb.getString("admp.common.attrib_disp_name.desc"), String.valueOf(dataSetOutput.get("CampaignDesc")));

			summaryData.put("lhs", summaryDataLhs);
			summaryData.put("rhs", summaryDataRhs);
			finalData.put("summaryData", summaryData);
            // Gson reads stored numbers as Double, so the text is, for example, "2.0".
            // Float.valueOf("2.0").intValue() then gives 2. A missing key throws and skips the
            // rest of the try.
            objectSelectionType = Float.valueOf(dataSetOutput.get("ObjectSelectionType").toString()).intValue();
            objectType = Float.valueOf(dataSetOutput.get("ObjectType").toString()).intValue();
            reportInput = (LinkedTreeMap) dataSetOutput.get("reportInput");
            finalData.put("ACC_RAISED_ID", dataSetOutput.get("ACC_RAISED_ID"));
            finalData.put("selectedObjects", ACCHandler.getObjectSelectionDetails(objectSelectionType, objectType, reportInput, dataSetOutput, rb));
			ArrayList<LinkedHashMap<String, Object>> selectedEntitlement = new ArrayList<>();
			ArrayList<LinkedHashMap<String, Object>> AllEntitlements = new ArrayList<>();
			WFViewRequest wfViewRequest = new WFViewRequest(requestid, rb);
            ArrayList<HashMap> objectGUIDVsFullNames = new ArrayList<>();
            ArrayList<String> taskList = new ArrayList<>();
            Integer maxColumnWidth = 0;
            ArrayList<HashMap<String,ArrayList<LinkedHashMap<String, Object>>>> auditDetailObjs = new  ArrayList<HashMap<String,ArrayList<LinkedHashMap<String, Object>>>>();
			// Visits every task of every instant task set of the request. Each task adds one
			// entitlement entry, one result table, one audit entry and one task name.
			for(WFTaskSet wfTaskSet : wfViewRequest.getInstantTaskSetList()){
				for(WFTask wfTask : wfTaskSet.getAdmpTaskList()){
                    ArrayList<ArrayList<LinkedHashMap<String, Object>>> listToTableMappings = new ArrayList<>();
					HashMap inputdetail = new HashMap();
					// The task input has two shapes. If its first element is an object, the labels
					// of its multipleInput entries are joined, so "Sales" and "HR" become "Sales,
					// HR", under the object's label. An empty label falls back to the translated
					// groups text.
					JSONObject admpInput = wfTask.getAdmpInputJSONArray().optJSONObject(0);
						if (admpInput!=null) {
							JSONArray multiInput = admpInput.getJSONArray("multipleInput");
							StringBuffer val = new StringBuffer();
							for (int index=0;index< multiInput.length();index++) {
							    JSONObject inputObj = multiInput.getJSONObject(index);
                                if(index!=0){
                                val.append(", ");               
                                }
								val.append(inputObj.getString("label"));
							}
							String label=admpInput.optString("label");
							if (label==null || label.equalsIgnoreCase("")) {
								label = rb.getString("admp.common.text.groups");
							}
							inputdetail.put(label, val.toString());
						} else {
							// Otherwise the first element is an array of label and value entries.
							// Each value is joined with ", " under its own label.
							JSONArray admpInputList = wfTask.getAdmpInputJSONArray().optJSONArray(0);
							for (int i = 0; i < admpInputList.length(); i++) {
							    JSONObject input = admpInputList.getJSONObject(i);
							    JSONArray multiInput=input.optJSONArray("value");
							    if(multiInput==null) {
							    	// A value that is not already a JSON array is passed to the
							    	// JSONArray constructor before being joined.
							    	multiInput= new JSONArray(input.get("value"));
							    }
								StringBuffer val = new StringBuffer();
								for (int index=0;index< multiInput.length();index++) {
								    if(index!=0){
                                    val.append(", ");               
                                    }
									val.append(multiInput.getString(index));
								}
								inputdetail.put(input.get("label"), val.toString());
							}
						}
					// The keys here are resource bundle keys, not translated text. Only the task's
					// action name is translated as the value.
					LinkedHashMap<String,Object> entitlementVsInputDetail = new LinkedHashMap<>();
					entitlementVsInputDetail.put("admp.auto.acc.entitlements", rb.getString(wfTask.getReqActionName()));
					entitlementVsInputDetail.put("admp.reports.common.text.input_details", inputdetail);
                    LinkedHashMap entitlements = new LinkedHashMap();
                    // Sums the per-object-type certification counts into a total. For example,
                    // {User: 4, Group: 2} gives a total of 6.
                    HashMap<String,Integer> objectTypesCount = WFRequestUtil.getCertificationDetailsCount(loginId, false, "",wfTask);
                    Integer total = 0;	
                    for (Map.Entry<String, Integer> entry : objectTypesCount.entrySet()) {
                                total += entry.getValue();
                        }
                    entitlements.put("inputdetails", inputdetail);
                    entitlements.put("objectcounts", new LinkedHashMap<String, Integer>(objectTypesCount));
                    entitlements.put("total", total);
                    entitlements.put("inputdetailsHeading", rb.getString("admp.reports.common.text.input_details"));
                    entitlements.put("totalobjectsheading", rb.getString("admp.workflow.viewrequest.total_objects"));
                    LinkedHashMap<String,Object> entitlementVsValue = new LinkedHashMap<>();
                    entitlementVsValue.put(wfTask.getReqActionName(), entitlements);
					selectedEntitlement.add(entitlementVsInputDetail);
                    AllEntitlements.add(entitlementVsValue);
					// The same list object is stored again on each pass, so the entry always holds
					// every task seen so far.
					finalData.put("selectedEntitlement", selectedEntitlement);
                    Hashtable requestProperties = new Hashtable();
                    requestProperties.put("RANGE", 0);
                    requestProperties.put("FROM_INDEX", -1L);
                    requestProperties.put("ascending", "true");
                    requestProperties.put("preventSelfCertification", false);
                    requestProperties.put("attributeId", 1010);
                    requestProperties.put("statusFilter", "-1");
                    // The request's task details are refreshed, and this task gets its report id
                    // and the access-certification request mode, before its columns and result
                    // rows are read below.
                    wfViewRequest.updateWFTaskDetails();
                    Long reqActionId = wfTask.getRequestActionId();
                    wfTask.setReportId();
                    wfTask.setRequestMode(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
                    ArrayList<HashMap> columnList = wfTask.getColumnList();
                    Hashtable multipleValuesSids = new Hashtable();
                    // Reads the task's result rows for the export attributes. The call also fills
                    // multipleValuesSids with the multi-valued attribute data that the calls below
                    // expand.
                    ArrayList resultList = wfTask.getRequestResult(wfTask.getAttributeListForExport(), multipleValuesSids, wfTask.getSortColumnId(), "true", loginId, "", -1);
                    String tableKey = ReportsUtil.TABLE_KEY;
                    // Chooses the key used to collect multi-valued attributes. It is GROUP_ID for
                    // the group revoke actions, OBJECT_ID for the other O365 revoke actions, and
                    // ReportsUtil.TABLE_KEY for all remaining actions.
                    if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
                        if (ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
                            tableKey = "GROUP_ID";

                        } else {
                            tableKey = "OBJECT_ID";
                        }
                    }
                    WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                    // Linked attribute values for O365 revoke actions come from the access
                    // certification handler's M365 lookup. Other actions use the generic attribute
                    // handler.
                    if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
                        WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                    } else {
                        WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                    }
                    ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);
                    ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                    // Maps each column's attribute id to its report header. The
                    // CERTIFICATION_STATUS column gets the translated status label instead of its
                    // own display name.
                    HashMap coloumnIdVsColoumnName = new HashMap();
                    for(HashMap colomn : columnList){
                        if("CERTIFICATION_STATUS".equalsIgnoreCase((String)colomn.get("ATTRIB_COLUMN_NAME"))){
                            coloumnIdVsColoumnName.put(colomn.get("ATTRIB_ID"),rb.getString("admp.mgmt.fileserver.perm_mgmt.status"));
                        }
                        else{
                            coloumnIdVsColoumnName.put(colomn.get("ATTRIB_ID"),colomn.get("ATTRIB_DISP_NAME"));
                        }
                    }
                    ArrayList<LinkedHashMap<String, Object>> listToTableMapping = ACCHandler.getExportTableResult(objectType, reqActionId, resultList, multipleValuesSids, coloumnIdVsColoumnName, rb);
                    listToTableMappings.add(listToTableMapping);
                    HashMap resultData = new HashMap();
                    // groupUsersLists maps each action name to the list holding that task's table.
                    // A later task with the same action name replaces the earlier entry.
                    if(finalData.containsKey("groupUsersLists")){
                        resultData = (HashMap) finalData.get("groupUsersLists");
                    }
                    resultData.put(wfTask.getReqActionName(),listToTableMappings);
					finalData.put("groupUsersLists",resultData);
                    // Adds this task's table rows to the total used for the audit record. For
                    // example, tables of 3 and 5 rows give 8.
                    count += listToTableMapping.size();
                    HashMap objectIDVsFullName = new HashMap();
                    // The audit details and the object id to full name map filled by this call are
                    // appended at the same position as the task name in taskList, so the three
                    // lists line up by index.
                    auditDetailObjs.add(ACCHandler.getIndividualMemberAuditDetails(wfTask,objectIDVsFullName,rb));
                    objectGUIDVsFullNames.add(objectIDVsFullName);
                    taskList.add(wfTask.getReqActionName());
                    // Column widths are computed for pdf with the width argument 535. Only the
                    // largest maxColumnWidth across all tasks is kept for the report.
                    Hashtable columnWidths1 = JRDesignUtil.calculateWidth(wfTask.getAttributeListForExport(),resultList,multipleValuesSids,"pdf",535,true,rb);
                    maxColumnWidth = Math.max((Integer)columnWidths1.get("maxColumnWidth"), maxColumnWidth);
				}
			}
            finalData.put("maxColumnWidth", maxColumnWidth);
            finalData.put("taskList",taskList);
            finalData.put("objectGUIDVsFullNames",objectGUIDVsFullNames);
            finalData.put("individualMemberAudits",auditDetailObjs);
            finalData.put("AllEntitlements",AllEntitlements);
			finalData.put("loginId",loginId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, so the connection and data set are released before
			// the report is written.
			connection.close();
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Runs even after a caught exception, so the export is produced from whatever finalData
		// holds at that point, which always includes the password.
		ACCHandler.exportReport(response, finalData,rb ,loginId);
        // When export auditing is enabled, the export is recorded for this login and remote
        // address. The record uses the file name ADMPReport.pdf and the accumulated row count.
        if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.auto.acc.heading", "admp.auto.acc.acc.access_certification_campaign_history.heading", ACCConstants.ACC_ACTION_ID.intValue(), "-",  Boolean.FALSE, "ADMPReport.pdf", "pdf", "-", count);
                  }
	}

}
