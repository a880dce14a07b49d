/*
 * Serves the compliance-policy management actions: one entry point reads ACTION and REQUIRED_DATA
 * and routes to helpers that enable or disable, load the add form, create, load for editing,
 * update or delete a compliance layout. A layout is an ADSLayout row joined to a CompliancePolicy
 * row, with tab rows, container rows per report group, and saved JSON criteria per tab and per
 * report group. The load and edit paths first gather tabs into a JSON map keyed by each tab's
 * ORDER, then merge per-product report criteria into the response under their criteria names, then
 * emit the tabs as an ordered "compData" array after stripping helper flags. The save paths stage
 * all new or changed rows in one DataObject and persist them with a single update, except rule
 * parameter values, which are written on their own. Every member is static and the logger is the
 * only field, so helpers share data only through the DataObjects and JSON objects passed between
 * them.
 */
package com.calvodex.ads.fw.common.compliance.reporter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.analyzer.util.ComplianceRuleUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceManager {

    private static final Logger LOGGER = Logger.getLogger(ComplianceManager.class.getName());

    /**
     * Entry point for every compliance management action. REQUIRED_DATA is handed to the helper
     * that matches ACTION, and the outcome is written into responseBuilder as a status, plus a
     * response body for the two load actions. Failures reach the caller as status exceptions: JSON
     * parsing problems become 7427, persistence failures 7429 and anything else unexpected 65535,
     * while status exceptions raised by the helpers pass through after logging. An ACTION that
     * matches no case leaves responseBuilder untouched and raises nothing.
     */
    public static void manageCompliance(Long userId, HttpServletRequest request, JSONObject requestJSONObject, ResponseBuilder responseBuilder, Locale locale) throws BaseStatusCode {
        try {
            // Both keys must be present before anything else runs. A request that lacks either one
            // fails with 7427 and no helper is called.
            if (!requestJSONObject.has("ACTION") || !requestJSONObject.has("REQUIRED_DATA")) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            // optString gives null for a JSON null ACTION. Switching on a null string throws a
            // NullPointerException, which the generic catch below turns into 65535.
            String action = requestJSONObject.optString("ACTION", null);
            // getJSONObject throws a JSONException when REQUIRED_DATA is not an object. The first
            // catch clause maps that to 7427.
            JSONObject requiredData = requestJSONObject.getJSONObject("REQUIRED_DATA");
            JSONObject responseJSON = null;
            boolean status = false;
            switch (action) {
                case "ENABLE_OR_DISABLE":
                    Long layoutId = requiredData.getLong("LAYOUT_ID");
                    Boolean isEnabled = requiredData.getBoolean("IS_ENABLED");
                    // Disabling is refused while isLastCompliance reports at most one enabled
                    // policy. The status and custom message are set and the switch is left with
                    // break rather than a throw, so the caller gets a normal response carrying
                    // status 7426. Enabling never takes this path.
                    if(!isEnabled && isLastCompliance()) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                        responseBuilder.setCustomStatusMsg("ads.compliance.manage.cannot_disable");
                        break;
                    }
                    if (enableOrDisableCompliance(layoutId, isEnabled)) {
                        // The audit entry is written only after the change is persisted. It uses
                        // the localized layout name, and the action type follows the requested
                        // IS_ENABLED value.
                        ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(ComplianceUtils.getComplianceName(layoutId, locale))), isEnabled ? ComplianceUtils.AuditActionType.ENABLED : ComplianceUtils.AuditActionType.DISABLED, false);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                    break;
                case "LOAD_ADD_COMPLIANCE":
                    // LOAD_ADD_COMPLIANCE ignores REQUIRED_DATA apart from the presence check
                    // above. A null or empty result counts as a failure.
                    responseJSON = loadReportDataForNewCompliance(locale, request);
                    if (responseJSON != null && responseJSON.length() > 0) {
                        responseBuilder.setResponse(responseJSON);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                    break;
                case "CREATE_COMPLIANCE":
                    // The create helper returns false without writing anything when no policy rows
                    // exist yet, because it has no layout group id to copy. That false becomes
                    // 65535 here.
                    status = saveNewCompliance(userId, requiredData, locale);
                    if (status) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        // The new layout is audited under LAYOUT_NAME exactly as the client sent
                        // it, with no bundle lookup.
                        ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(requiredData.getString("LAYOUT_NAME"))), ComplianceUtils.AuditActionType.ADDED, false);
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                    break;
                case "EDIT_COMPLIANCE":
                    // Edit returns the whole form model: the tab array under "compData" plus one
                    // criteria object per criteria name. An empty object is treated as failure.
                    responseJSON = editCompliance(request, requiredData, locale);
                    if (responseJSON != null && responseJSON.length() > 0) {
                        responseBuilder.setResponse(responseJSON);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                    break;
                case "UPDATE_COMPLIANCE":
                    // updateCompliance overwrites LAYOUT_NAME in requiredData with the localized
                    // name of the stored layout. The audit line below therefore reads that
                    // rewritten value, not what the client sent.
                    status = updateCompliance(userId, requiredData, locale, request);
                    if (status) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
                        // The value already written back by updateCompliance goes through the
                        // bundle once more before it is audited.
                        ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(rb.getString(requiredData.getString("LAYOUT_NAME")))), ComplianceUtils.AuditActionType.UPDATED, false);
                    } else {
                        throw BaseStatusCode.getBaseStatusCode(65535);
                    }
                    break;
                case "DELETE_COMPLIANCE":
                    layoutId = requiredData.getLong("LAYOUT_ID");
                    // The name is resolved before deleteCompliance runs, so the audit entry can
                    // still name a layout whose row the delete removes.
                    String layoutName = ComplianceUtils.getComplianceName(layoutId, locale);
                    // Deletion is blocked whenever at most one enabled policy remains, even if the
                    // layout being deleted is itself disabled. The response carries status 7426
                    // instead of an exception.
                    if(isLastCompliance()) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                        responseBuilder.setCustomStatusMsg("ads.compliance.manage.cannot_delete");
                        break;
                    }
                    status = deleteCompliance(layoutId, userId);
                    if (status) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                        ComplianceUtils.auditComplianceChange(new ArrayList<>(Arrays.asList(layoutName)), ComplianceUtils.AuditActionType.DELETED, false);
                    } else {
                        // A false result from deleteCompliance maps to 7433. The helper returns
                        // false when the query yields no ADSLayout table, and throws on its own
                        // for bad ids or a disallowed predefined layout.
                        throw BaseStatusCode.getBaseStatusCode(7433);
                    }
                    break;
                default:
                    break;
            }

        } catch (JSONException jse) {
            LOGGER.log(Level.SEVERE, "Exception while performing action in manageCompliance : ", jse);
            throw BaseStatusCode.getBaseStatusCode(7427);
        } catch (BaseStatusCode bse) {
            LOGGER.log(Level.SEVERE, "Exception while performing action in manageCompliance : ", bse);
            throw bse;
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, "Exception while performing action in manageCompliance : ", dae);
            throw BaseStatusCode.getBaseStatusCode(7429);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while performing action in manageCompliance : ", ex);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
    }

    /**
     * Sets CompliancePolicy.IS_ENABLED for one layout and returns true. It never returns false:
     * every rejected case throws. A null or zero layoutId, or a null action, gives 7427. A layout
     * that lacks a joined policy row also gives 7427, and a layout with no tab rows gives 4006.
     */
    public static boolean enableOrDisableCompliance(Long layoutId, Boolean action) throws BaseStatusCode, DataAccessException {
        if (layoutId != null && layoutId != 0 && action != null) {
            if(action) {
                // The feature limit is checked only when enabling, so disabling a policy never
                // consults the limit.
                ComplianceHandler.validateFeatureLimit();
            }
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
            // The policy join and the tab join use different join types. Whether any tab rows came
            // back is checked separately through size below.
            selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null && dataObject.containsTable("ADSLayout") && dataObject.containsTable("CompliancePolicy")) {
                // size returns -1 when the result holds no ADSLayoutTabs rows. A layout without
                // tabs is rejected with 4006 before any row is changed.
                if (dataObject.size("ADSLayoutTabs") == -1) {
                    throw BaseStatusCode.getBaseStatusCode(4006);
                }
                Row layoutRow = dataObject.getRow("ADSLayout");
                Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
                compliancePolicyRow.set("IS_ENABLED", action);
                // Both rows are flagged for update even though only the policy row's IS_ENABLED
                // value changed. A single update call then writes them.
                dataObject.updateRow(layoutRow);
                dataObject.updateRow(compliancePolicyRow);
                CommonUtil.getPersistence().update(dataObject);
                return true;
            } else {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Builds the model for the add-compliance form. All enabled catalogue report groups are read,
     * and each report-group-to-tab row is folded into tabsJson, keyed by tab ORDER, through
     * addSingleReportGroupRow. Tabs whose report list is not shown are then pruned. For every
     * running product and each of its criteria names, the product's report criteria are fetched
     * and their elements merged into responseJSON under the criteria name. Finally the ordered tab
     * array is added as "compData". With no ComplianceReportGroup rows the result stays empty, and
     * DataAccess or JSON errors become 7429.
     */
    private static JSONObject loadReportDataForNewCompliance(Locale locale, HttpServletRequest request) throws BaseStatusCode {
        JSONObject responseJSON = new JSONObject();
        ArrayList<Long> runningProductList = ComplianceUtils.getRunningProductIdsOfAllReports();
        SelectQuery selectQuery = getComplianceReportGroupQuery();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Maps each running product id to the criteria names it provides. Its key set doubles
            // as the list of required products handed to every tab builder.
            HashMap<Long, HashSet<String>> runningProductsMapWithCriteriaName = ComplianceUtils.getRunningProductIdsWithCriteriaName();
            ArrayList<Long> requiredProducts = new ArrayList<>(runningProductsMapWithCriteriaName.keySet());
            if (dataObject != null && dataObject.containsTable("ComplianceReportGroup")) {
                Iterator<Row> reportGroupVsTabRows = dataObject.getRows("ComplianceReportGroupVsTab");
                JSONArray tabsArray = null;
                JSONObject tabsJson = new JSONObject();
                // Rows that share a tab ORDER land in the same tabsJson entry, so each row adds
                // one report group to an existing or newly created tab.
                while (reportGroupVsTabRows.hasNext()) {
                    Row reportGroupVsTabRow = reportGroupVsTabRows.next();
                    addSingleReportGroupRow(reportGroupVsTabRow, tabsJson, dataObject, runningProductList, requiredProducts, locale, request);
                }
                // The copy made through toString only supplies the keys to iterate. Entries are
                // read from and removed from the original tabsJson, which avoids changing a map
                // while walking its own key iterator.
                JSONObject tabJSONList = new JSONObject(tabsJson.toString());
                Iterator<String> tabIds = tabJSONList.keys();
                while (tabIds.hasNext()) {
                    String tabId = tabIds.next();
                    JSONObject tabDetails = (JSONObject) tabsJson.get(tabId);
                    if (!tabDetails.optBoolean("IS_ADVANCED_CONFIGURATION", false)) {
                        // remove both reads the cached flag and deletes it, so the flag never
                        // reaches the client. Tab {showReportList:false} is dropped. Tab
                        // {showReportList:false, componentNotAvailable:...} is kept so its message
                        // can be shown. Tab {showReportList:true} is kept, minus the flag.
                        if (tabDetails.has("showReportList") && !(boolean) tabDetails.remove("showReportList")) {
                            if (!tabDetails.has("componentNotAvailable")) {
                                tabsJson.remove(tabId);
                            }
                        }
                    } else {
                        // Advanced-configuration tabs are never dropped as a whole, but product
                        // entries for unsupported products are removed. The keys are collected
                        // first and removed afterwards so the keySet is not changed while it is
                        // being iterated.
                        JSONObject productList = tabDetails.getJSONObject("PRODUCT_LIST");
                        List<String> objectToRemove = new ArrayList<>();
                        for (String priorityId : productList.keySet()) {
                            Long productId = productList.getJSONObject(priorityId).getLong("PRODUCT_ID");
                            if (!ComplianceUtil.isProductSupported(productId, false)) {
                                objectToRemove.add(priorityId);
                            }
                        }
                        for (String object : objectToRemove) {
                            productList.remove(object);
                        }
                    }
                }
                // Element ids already placed in the response. The list is shared by all products
                // and criteria names, so the first product that supplies an element id owns its
                // place and later products can only refresh ADDITIONAL_CRITERIA on it.
                ArrayList availableElementIdList = new ArrayList<>();
                for (Long productId : runningProductsMapWithCriteriaName.keySet()) {
                    // When only same-product reports are allowed, criteria from every other
                    // running product are skipped entirely.
                    if (ComplianceHandler.isOnlySameProductReportsAllowed() && !CommonUtil.getProductId().equals(productId)) {
                        continue;
                    }
                    HashSet<String> criteriaNameSet = runningProductsMapWithCriteriaName.get(productId);
                    // Products with child components never merge into a criteria entry that an
                    // earlier product created. Their criteria are only used when they are the
                    // first to supply that criteria name.
                    boolean hasChildProdComps = ComplianceHandler.hasChildComponents(productId);
                    for (String criteriaName : criteriaNameSet) {
                        JSONObject criteriaRequestJSON = new JSONObject();
                        criteriaRequestJSON.put("CRITERIA_NAME", criteriaName);
                        JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, criteriaRequestJSON, true);
                        // Marks tabs for this criteria name as unavailable, or rewrites their
                        // criteria fields, based on what the product returned. The overwritten
                        // name it returns is not used on this path.
                        handleTabsJsonBasedOnReportCriteria(tabsJson, reportCriteria, criteriaName, productId, locale);
                        // The criteria is forced back to the name being iterated, so the response
                        // key always matches the name that tabs and products refer to, even if the
                        // product answered under another name.
                        if (!reportCriteria.optString("CRITERIA_NAME", "").equals(criteriaName)) {
                            reportCriteria.put("CRITERIA_NAME", criteriaName);
                        }
                        if (reportCriteria != null && reportCriteria.has("CRITERIA_NAME")) {
                            // Merge path for a criteria name that an earlier product already
                            // contributed. Only the first GROUP_DATA entry on each side is
                            // examined. Example: product A gave e1,e2, then product B gives e2
                            // carrying ADDITIONAL_CRITERIA X, plus e3. The existing e2 gets X
                            // copied onto it, matched case-insensitively, and e3 is appended,
                            // giving e1,e2,e3.
                            if (responseJSON != null && responseJSON.has(reportCriteria.optString("CRITERIA_NAME", null))) {
                                JSONObject criteriaJSON = responseJSON.getJSONObject(reportCriteria.optString("CRITERIA_NAME", null));
                                if (reportCriteria.has("GROUP_DATA")) {
                                    try {
                                        JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                                        if (groupArray.length() > 0 && !hasChildProdComps) {
                                            JSONObject groupObject = groupArray.getJSONObject(0);
                                            JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                            for (int j = 0; j < elementsArray.length(); j++) {
                                                JSONObject elementObject = elementsArray.getJSONObject(j);
                                                String elementId = elementObject.optString("ELEMENT_ID", null);
                                                if (availableElementIdList.contains(elementId)) {
                                                    if (elementObject.has("ADDITIONAL_CRITERIA")) {
                                                        JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
                                                        if (existingGroupArray.length() > 0) {
                                                            JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
                                                            JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                            for (int k = 0; k < existingElementsArray.length(); k++) {
                                                                JSONObject existingElementObject = existingElementsArray.getJSONObject(k);
                                                                String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
                                                                if (existingElementId.equalsIgnoreCase(elementId)) {
                                                                    existingElementObject.put("ADDITIONAL_CRITERIA", elementObject.get("ADDITIONAL_CRITERIA"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    JSONArray existingGroupArray = criteriaJSON.getJSONArray("GROUP_DATA");
                                                    if (existingGroupArray.length() > 0) {
                                                        JSONObject existingGroupObject = existingGroupArray.getJSONObject(0);
                                                        JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                        existingElementsArray.put(elementObject);
                                                    }
                                                    availableElementIdList.add(elementId);
                                                }
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        LOGGER.log(Level.SEVERE, "Exception in ComplianceManager : ", ex);
                                    }
                                }
                            } else if (reportCriteria.has("GROUP_DATA")) {
                                try {
                                    JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                                    for (int i = 0; i < groupArray.length(); i++) {
                                        JSONObject groupObject = groupArray.getJSONObject(i);
                                        JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                        if (elementsArray.length() > 0) {
                                            responseJSON.put(reportCriteria.optString("CRITERIA_NAME"), reportCriteria);
                                        }
                                        for (int j = 0; j < elementsArray.length(); j++) {
                                            JSONObject elementObject = elementsArray.getJSONObject(j);
                                            if (elementObject.has("ELEMENT_ID")) {
                                                String elementId = elementObject.optString("ELEMENT_ID", null);
                                                if (!availableElementIdList.contains(elementId)) {
                                                    availableElementIdList.add(elementId);
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException ex) {
                                    LOGGER.log(Level.SEVERE, "Exception while performing action in manageCompliance : ", ex);
                                }
                            } else if (reportCriteria.has("CRITERIA_NAME") && JSONObject.NULL.equals(reportCriteria.get("CRITERIA_NAME"))) {
                                responseJSON.put(reportCriteria.optString("CRITERIA_NAME"), reportCriteria);
                            }
                        }
                    }
                }

                // Turns the ORDER-keyed tab map into the array returned as "compData". The cleanup
                // loop below then works on the objects in that array.
                tabsArray = JSONUtil.getOrderedJSONArray(tabsJson);
                responseJSON.put("compData", tabsArray);
                for (int i = 0; i < tabsArray.length(); i++) {
                    JSONObject tabJson = tabsArray.getJSONObject(i);
                    boolean isAdvancedConfiguration = tabJson.optBoolean("IS_ADVANCED_CONFIGURATION");
                    if (!isAdvancedConfiguration) {
                        // For normal tabs that carry a criteria name, or whose SOURCE_SELECTION is
                        // JSON null, two cases follow. If the criteria never reached responseJSON
                        // and the tab has a source selection, the report groups are withdrawn.
                        // Otherwise a criteria name or report list means the device-not-available
                        // notice is removed.
                        if (tabJson.has("CRITERIA_NAME") || tabJson.get("SOURCE_SELECTION") == JSONObject.NULL) {
                            String criteriaName = tabJson.optString("CRITERIA_NAME", null);
                            if (!responseJSON.has(criteriaName) && tabJson.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                tabJson.remove("REPORT_GROUP_LIST");
                            } else if ((criteriaName != null) || tabJson.has("REPORT_GROUP_LIST")) {
                                tabJson.remove("deviceNotAvailable");
                            }
                        }
                    } else {
                        // Advanced tabs apply the same rule to each product entry. A product entry
                        // with no criteria name but with a source selection removes the tab-level
                        // REPORT_GROUP_LIST instead.
                        JSONObject products = tabJson.getJSONObject("PRODUCT_LIST");
                        for (String priorityId : products.keySet()) {
                            JSONObject productObject = products.getJSONObject(priorityId);
                            if (!productObject.has("CRITERIA_NAME") && productObject.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                tabJson.remove("REPORT_GROUP_LIST");
                            } else {
                                String criteriaName = productObject.optString("CRITERIA_NAME", null);
                                if(!responseJSON.has(criteriaName) && productObject.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                    productObject.remove("REPORT_GROUP_LIST");
                                } else if ((criteriaName != null) || productObject.has("REPORT_GROUP_LIST") && productObject.getJSONArray("REPORT_GROUP_LIST").length() > 0) {
                                    productObject.remove("deviceNotAvailable");
                                }
                            }
                            tabJson.remove("removeNotAvailableMessage");
                        }
                        // PRODUCT_LIST goes from an object keyed by product priority to an ordered
                        // array only after every product entry has been cleaned.
                        tabJson.put("PRODUCT_LIST", JSONUtil.getOrderedJSONArray(tabJson.getJSONObject("PRODUCT_LIST")));
                    }
                }
            }
            // An empty object is returned when the catalogue query found no report groups, and
            // manageCompliance turns that into 65535.
            return responseJSON;
        } catch (DataAccessException | JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception while performing action in LoadReportData : ", e);
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Creates a custom compliance layout from REQUIRED_DATA. Returns true after one persistence
     * update. Returns false, writing nothing, when no policy row exists to copy a layout group id
     * from. A request without COMP_DATA gives 7427, and so does any non-status exception. A
     * duplicate name gives 2000, and the feature-limit check may throw first. Each COMP_DATA entry
     * becomes a tab holding its report groups and optional tab criteria.
     */
    public static boolean saveNewCompliance(Long userId, JSONObject requestJSON, Locale locale) throws BaseStatusCode {
        boolean status = false;
        if (requestJSON != null && requestJSON.has("COMP_DATA")) {
            try {
                ComplianceHandler.validateFeatureLimit();
                JSONArray jsonArray = requestJSON.getJSONArray("COMP_DATA");
                ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
                // The highest existing PRIORITY_ID is tracked from zero. Existing priorities 3, 7
                // and 5 give 7, so the new layout gets 8.
                Long newPriorityId = 0L;
                Long layoutGroupId = null;
                String newLayoutName = requestJSON.optString("LAYOUT_NAME", null);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
                selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                DataObject policyDataObject = CommonUtil.getPersistence().get(selectQuery);
                Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
                while (policyIterator.hasNext()) {
                    Row policyRow = (Row) policyIterator.next();
                    Long layoutID = (Long) policyRow.get("LAYOUT_ID");
                    Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutID, 0));
                    String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                    boolean ispredefined = (boolean) policyRow.get("IS_PREDEFINED");
                    // A name clash is checked against the raw stored name and, for predefined
                    // policies, also against the localized text of the stored bundle key. Both
                    // comparisons ignore case. A match aborts with 2000 before anything is
                    // written.
                    if ((ispredefined && rb.getString(layoutName).equalsIgnoreCase(newLayoutName)) || layoutName.equalsIgnoreCase(newLayoutName)) {
                        throw BaseStatusCode.getBaseStatusCode(2000);
                    }
                    Long priorityId = (Long) layoutRow.get("PRIORITY_ID");
                    if (newPriorityId < priorityId) {
                        newPriorityId = priorityId;
                    }
                    // The layout group id is overwritten on each row, so the last policy row
                    // iterated decides the group of the new layout. With no policy rows it stays
                    // null and nothing is saved.
                    layoutGroupId = (Long) layoutRow.get("LAYOUT_GROUP_ID");
                }
                if (layoutGroupId != null) {
                    newPriorityId = newPriorityId + 1;
                    DataObject newDataObject = DataAccess.constructDataObject();
                    // A missing or blank DESCRIPTION is stored as "-", so the column always holds
                    // a visible value.
                    String description = requestJSON.optString("DESCRIPTION", "-");
                    if (description.trim().isEmpty()) {
                        description = "-";
                    }
                    Row newLayoutRow = new Row("ADSLayout");
                    newLayoutRow.set("LAYOUT_NAME", newLayoutName);
                    newLayoutRow.set("LAYOUT_GROUP_ID", layoutGroupId);
                    newLayoutRow.set("PRIORITY_ID", newPriorityId);
                    newLayoutRow.set("USER_ID", userId);
                    newDataObject.addRow(newLayoutRow);

                    Row compliancePolicyRow = new Row("CompliancePolicy");
                    // The layout id is read from a row that has not been persisted yet. Child rows
                    // staged in the same DataObject copy that value to stay linked to the layout,
                    // which the single update below then inserts together.
                    compliancePolicyRow.set("LAYOUT_ID", newLayoutRow.get("LAYOUT_ID"));
                    compliancePolicyRow.set("DESCRIPTION", description);
                    // New layouts are always custom and start enabled, which is why the feature
                    // limit is checked before any rows are built.
                    compliancePolicyRow.set("IS_PREDEFINED", false);
                    compliancePolicyRow.set("IS_ENABLED", true);
                    newDataObject.addRow(compliancePolicyRow);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tabJSON = jsonArray.getJSONObject(i);
                        String criteriaName = tabJSON.optString("CRITERIA_NAME", null);
                        if (criteriaName != null) {
                            // Each tab's criteria object is looked up in REQUIRED_DATA under the
                            // tab's CRITERIA_NAME. A missing key throws a JSONException, which
                            // becomes 7427 and aborts the save.
                            tabJSON.put("TAB_CRITERIA", requestJSON.getJSONObject(criteriaName));
                        }
                        // The tab's position, starting at 1, becomes its ADSLayoutLHS priority. No
                        // name list is passed because a new layout has no containers to clean up.
                        addNewTabDataToDataObject(newLayoutRow, tabJSON, newDataObject, null, i + 1);
                    }
                    CommonUtil.getPersistence().update(newDataObject);
                    status = true;
                }

                return status;

            } catch (BaseStatusCode baseStatusCode) {
                LOGGER.log(Level.SEVERE, "Exception while performing action in saveNewCompliance : ", baseStatusCode);
                throw baseStatusCode;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while performing action in saveNewCompliance : ", e);
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Applies an edited layout. Returns true after persisting, or false when the layout is not
     * visible to the user. Missing COMP_DATA gives 7427. For custom layouts it checks the name for
     * duplicates and rewrites the description. For each submitted tab it updates or creates that
     * tab's saved criteria, report group criteria and containers, and saves rule parameter values.
     * For custom layouts it then applies deletes to tabs and containers using criteria built from
     * the submitted names. After the main update it triggers percentage analysis when the policy
     * supports it, then ComplianceHandler.postManagerProcess.
     */
    private static boolean updateCompliance(Long userId, JSONObject requestJSON, Locale locale, HttpServletRequest request) throws Exception {
        boolean status = false;
        if (requestJSON != null && requestJSON.has("COMP_DATA")) {
            Long layoutId = requestJSON.getLong("LAYOUT_ID");
            String newLayoutName = requestJSON.optString("LAYOUT_NAME", null);
            boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(layoutId);
            JSONArray tabsArray = requestJSON.getJSONArray("COMP_DATA");
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);

            SelectQueryImpl policyselectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
            policyselectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            policyselectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject policyDataObject = CommonUtil.getPersistence().get(policyselectQuery);
            Iterator policyIterator = policyDataObject.getRows("CompliancePolicy");
            // Predefined layouts skip the duplicate-name check entirely. Their tabs and containers
            // are not deleted or created later either; only their criteria and rule values change.
            if (!isPredefinedCompliance) {
                while (policyIterator.hasNext()) {
                    Row policyRow = (Row) policyIterator.next();
                    Long layoutIDValue = (Long) policyRow.get("LAYOUT_ID");
                    Row layoutRow = policyDataObject.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutIDValue, 0));
                    String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                    boolean ispredefined = (boolean) policyRow.get("IS_PREDEFINED");
                    // The layout being edited is excluded by id, so saving under its current name
                    // passes. Any other layout with the same raw or localized name gives 2000.
                    if (!(layoutIDValue.equals(layoutId)) && ((ispredefined && rb.getString(layoutName).equalsIgnoreCase(newLayoutName)) || layoutName.equalsIgnoreCase(newLayoutName))) {
                        throw BaseStatusCode.getBaseStatusCode(2000);
                    }
                }
            }
            SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
            Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "LAYOUT_ID"), layoutId, 0);
            // Non-admin users only reach layouts they own. When nothing matches, the result lacks
            // ADSLayout, the method returns false and the caller answers 65535.
            if (!UserHandler.isAdmin(userId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            ArrayList<String> overallReportGroupList = new ArrayList<>();
            ArrayList<Long> componentIdList = new ArrayList<>();
            // optLong gives 0 when POLICY_ID is absent. This value, not the stored policy row, is
            // what goes to analysis and post-processing below.
            long policyId = requestJSON.optLong("POLICY_ID");
            if (dataObject != null && dataObject.containsTable("ADSLayout")) {
                Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
                Row updateLayoutRow = dataObject.getRow("ADSLayout");
                if (!isPredefinedCompliance) {
                    // The layout row is flagged for update but no column on it is changed. For
                    // custom layouts only the policy description is rewritten.
                    dataObject.updateRow(updateLayoutRow);
                    Row updateCompliancePolicyRow = dataObject.getRow("CompliancePolicy");
                    String description = requestJSON.optString("DESCRIPTION", "-");
                    if (description.trim().isEmpty()) {
                        description = "-";
                    }
                    updateCompliancePolicyRow.set("DESCRIPTION", description);
                    dataObject.updateRow(updateCompliancePolicyRow);
                }
                // LAYOUT_NAME in the request is replaced with the localized stored name.
                // manageCompliance reads that replaced value for its audit entry.
                requestJSON.put("LAYOUT_NAME", rb.getString(updateLayoutRow.get("LAYOUT_NAME").toString()));
                // Collects every submitted tab name in order. The tab delete criteria further down
                // is built from these names, so a tab missing TAB_NAME contributes a null entry.
                String[] tabNamesArray = new String[tabsArray.length()];
                for (int i = 0; i < tabsArray.length(); i++) {
                    JSONObject tabJSON = tabsArray.getJSONObject(i);
                    String criteriaName = tabJSON.optString("CRITERIA_NAME", null);
                    // optJSONObject gives null when the tab has no criteria name or the request
                    // holds no object under it, so TAB_CRITERIA may be null.
                    JSONObject tabCriteria = requestJSON.optJSONObject(criteriaName);
                    tabJSON.put("TAB_CRITERIA", tabCriteria);
                    String tabName = tabJSON.optString("TAB_NAME", null);
                    tabNamesArray[i] = tabName;
                    // Reset for each tab. The first new container in a tab looks up the highest
                    // existing container priority, and later ones count up locally. With a maximum
                    // of 4, two new groups get 5 and 6.
                    Long priorityId = 0L;
                    // Existing tabs are matched by name within the loaded layout. An unmatched
                    // name takes the new-tab branch further down.
                    Row updateTabRow = dataObject.getRow("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName, 0));
                    if (updateTabRow != null) {
                        Long tabId = (Long) updateTabRow.get("TAB_ID");
                        Row updateComplianceCategoryCriteriaRow = dataObject.getRow("ComplianceCategoryCriteria", new Criteria(Column.getColumn("ComplianceCategoryCriteria", "TAB_ID"), tabId, 0));
                        JSONArray selectedGroups = tabCriteria != null ? tabCriteria.optJSONArray("SELECTED_GROUPS") : null;
                        JSONArray selectedElements = tabCriteria != null ? tabCriteria.optJSONArray("SELECTED_ELEMENTS") : null;
                        // An existing tab criteria row is kept only while SELECTED_GROUPS or
                        // SELECTED_ELEMENTS is non-empty. Example: SELECTED_GROUPS [] with no
                        // SELECTED_ELEMENTS deletes the row.
                        if (updateComplianceCategoryCriteriaRow != null) {
                            if ((selectedGroups != null && selectedGroups.length() != 0) || (selectedElements != null && selectedElements.length() != 0)) {
                                updateComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
                                dataObject.updateRow(updateComplianceCategoryCriteriaRow);
                            } else {
                                dataObject.deleteRow(updateComplianceCategoryCriteriaRow);
                            }
                        } else {
                            // A criteria row is added only when the submitted criteria also
                            // carries GROUP_DATA. A selection without GROUP_DATA is not saved for
                            // a tab that had no criteria row.
                            if (tabCriteria != null && tabCriteria.has("GROUP_DATA") && ((selectedGroups != null && selectedGroups.length() != 0) || (selectedElements != null && selectedElements.length() != 0))) {
                                Row newComplianceCategoryCriteriaRow = new Row("ComplianceCategoryCriteria");
                                newComplianceCategoryCriteriaRow.set("TAB_ID", updateTabRow.get("TAB_ID"));
                                newComplianceCategoryCriteriaRow.set("LAYOUT_ID", updateLayoutRow.get("LAYOUT_ID"));
                                newComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
                                dataObject.addRow(newComplianceCategoryCriteriaRow);

                            }
                        }
                        // Every submitted group name is recorded in the overall list, whether or
                        // not its component exists in the loaded layout. That list drives the
                        // container delete and the component lookup after the loop.
                        if (tabJSON.has("REPORT_GROUP_LIST")) {
                            JSONArray reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
                            for (int j = 0; j < reportGroupList.length(); j++) {
                                JSONObject reportGroup = reportGroupList.getJSONObject(j);
                                String groupName = reportGroup.optString("GROUP_NAME", null);
                                overallReportGroupList.add(groupName);
                                JSONObject groupCriteria = reportGroup.optJSONObject("REPORT_CRITERIA");
                                Criteria componentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), groupName, 0);
                                Row componentRow = dataObject.getRow("ADSModuleVsComponent", componentCriteria);
                                // A group whose component is already in the layout has its saved
                                // criteria updated, inserted or removed. An unknown group becomes
                                // a new container, but only for custom layouts.
                                if (componentRow != null) {
                                    componentIdList.add((Long) componentRow.get("COMPONENT_ID"));
                                    Criteria reportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentRow.get("COMPONENT_ID"), 0);
                                    reportGroupCriteria = reportGroupCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "LAYOUT_ID"), layoutId, 0));
                                    Row updateReportGroupCriteriaRow = dataObject.getRow("ComplianceReportGroupCriteria", reportGroupCriteria);
                                    // A missing or empty REPORT_CRITERIA deletes the saved group
                                    // criteria row, if one exists, rather than storing an empty
                                    // object.
                                    if (groupCriteria != null && groupCriteria.length() != 0) {
                                        if (updateReportGroupCriteriaRow != null) {
                                            updateReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria);
                                            dataObject.updateRow(updateReportGroupCriteriaRow);
                                        } else {
                                            Row newReportGroupCriteriaRow = new Row("ComplianceReportGroupCriteria");
                                            newReportGroupCriteriaRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                                            newReportGroupCriteriaRow.set("LAYOUT_ID", layoutId);
                                            newReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria.toString());
                                            dataObject.addRow(newReportGroupCriteriaRow);
                                        }
                                    } else if (updateReportGroupCriteriaRow != null) {
                                        dataObject.deleteRow(updateReportGroupCriteriaRow);
                                    }
                                } else if (!isPredefinedCompliance) {
                                    Criteria groupPriorityCriteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
                                    if (priorityId == 0) {
                                        priorityId = DBUtilHandler.getMaximumValue("ADSTabVsContainer", "PRIORITY_ID", groupPriorityCriteria);
                                    }
                                    priorityId = priorityId + 1L;
                                    String priorityIdString = priorityId.toString();
                                    // The long priority is converted to Integer through its
                                    // decimal string, so priorities must stay within int range.
                                    addNewReportGroupToDataObject(updateLayoutRow, updateTabRow, reportGroup, dataObject, new Integer(priorityIdString));
                                }
                            }
                        }

                    } else {
                        // A tab not in the layout is created with all its groups, using its
                        // position in COMP_DATA as the ADSLayoutLHS priority. Its group names join
                        // the overall list.
                        if (!isPredefinedCompliance) {
                            addNewTabDataToDataObject(updateLayoutRow, tabJSON, dataObject, overallReportGroupList, i + 1);
                        }
                    }

                    // Rule parameter values are saved per tab. Each PARAM_DATA entry's ID selects
                    // a mapping row by MAP_ID and its VALUE replaces PARAM_VALUE. The update call
                    // follows right after, separate from the main DataObject, so these values are
                    // stored even if a later step fails.
                    if (tabJSON.has("RULE_DATA")) {
                        SelectQuery ruleParamMappingQuery = new SelectQueryImpl(Table.getTable("FwComplianceRuleParamMapping"));
                        ruleParamMappingQuery.addSelectColumn(Column.getColumn("FwComplianceRuleParamMapping", "*"));
                        ruleParamMappingQuery.setCriteria(new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "POLICY_ID"),
                                compliancePolicyRow.get("POLICY_ID"), 0));
                        DataObject ruleParamMappingObject = CommonUtil.getPersistence().get(ruleParamMappingQuery);
                        JSONArray ruleParamMapping = tabJSON.getJSONArray("RULE_DATA");
                        for (int j = 0; j < ruleParamMapping.length(); j++) {
                            JSONArray paramData = ruleParamMapping.getJSONObject(j).getJSONArray("PARAM_DATA");
                            for (int k = 0; k < paramData.length(); k++) {
                                JSONObject data = paramData.getJSONObject(k);
                                Row row = ruleParamMappingObject.getRow("FwComplianceRuleParamMapping",
                                        new Criteria(Column.getColumn("FwComplianceRuleParamMapping", "MAP_ID"), data.getLong("ID"), 0));
                                row.set("PARAM_VALUE", data.getString("VALUE"));
                                ruleParamMappingObject.updateRow(row);
                            }
                        }
                        CommonUtil.getPersistence().update(ruleParamMappingObject);
                    }
                }
                // Only custom layouts have tab and container rows removed. The deleteRows calls
                // use criteria built from the submitted tab names and the collected group names.
                if (!isPredefinedCompliance) {
                    dataObject.deleteRows("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabNamesArray, 9));
                    if (overallReportGroupList.size() > 0) {
                        dataObject.deleteRows("ADSLayoutContainers", new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), overallReportGroupList.toArray(), 9));
                    }
                }

                // Components named by any submitted group are looked up again in the database, and
                // their ids are appended. An id found earlier in the loaded layout may therefore
                // appear twice in the list.
                if (overallReportGroupList.size() > 0) {
                    DataObject groupComponentDataObject = CommonUtil.getPersistence().get("ADSModuleVsComponent",
                            new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), overallReportGroupList.toArray(), 8));
                    Iterator<Row> groupComponentRows = groupComponentDataObject.getRows("ADSModuleVsComponent");
                    while (groupComponentRows.hasNext()) {
                        componentIdList.add((Long) groupComponentRows.next().get("COMPONENT_ID"));
                    }
                }
                // The component id list drives a deleteRows on saved report group criteria. It
                // only runs after at least one id has been collected.
                if (componentIdList != null && componentIdList.size() > 0) {
                    dataObject.deleteRows("ComplianceReportGroupCriteria", new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentIdList.toArray(), 9));
                }
                // One update call persists every staged change: description, tab criteria, group
                // criteria, new tabs and containers, and the deletes.
                CommonUtil.getPersistence().update(dataObject);
                status = true;

                JSONObject params = new JSONObject();
                params.put("POLICY_ID", policyId);
                params.put("USER_ID", userId);
                params.put("LAYOUT_NAME", updateLayoutRow.get("LAYOUT_NAME"));
                Boolean isSecurityPosture = (Boolean)compliancePolicyRow.get("IS_SECURITY_POSTURE");
                // Percentage analysis runs for security-posture policies or when analysis is
                // supported for this user and request. The second argument is true for custom
                // layouts.
                if(isSecurityPosture || ComplianceUtil.isAnalysisSupported(compliancePolicyRow, null, userId, request)) {
                    ComplianceHandler.percentageAnalysis(policyId, !isPredefinedCompliance, false);
                }
                // The posture and analysis flags are added to the post-processing parameters only
                // for security-posture policies, or for analysis-supported ones when gap analysis
                // is enabled and the user may view it.
                if (isSecurityPosture || 
                    ((boolean) compliancePolicyRow.get("IS_ANALYSIS_SUPPORTED") && ComplianceHandler.isGapAnalysisFeatureEnabled() && ComplianceHandler.isOperationAuthorized(request, "VIEW_GAP_ANALYSIS", null, userId))) {
                    params.put("IS_SECURITY_POSTURE", isSecurityPosture);
                    params.put("IS_ANALYSIS_SUPPORTED", compliancePolicyRow.get("IS_ANALYSIS_SUPPORTED"));
                }
                ComplianceHandler.postManagerProcess(params);

            }
            return status;
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }
    
    /**
     * Copies a ComplianceTabs row's display fields into tabJSON. With a product mapping row it
     * also adds TAB_ID, PRODUCT_ID and PRODUCT_NAME, and returns the product's PRIORITY_ID as a
     * string; callers use it as the PRODUCT_LIST key. Without one it stores the posture and
     * analysis flags and returns "null". A null CRITERIA_NAME column leaves the key absent,
     * because putting null removes the key in org.json.
     */
    private static String updateTabDetails(JSONObject tabJSON, Row complianceTabRow, Row complianceTabVsProductRow, boolean isSecurityPosture, boolean isAnalysisSupported) {
        tabJSON.put("SELECTOR_DISPLAY_NAME", complianceTabRow.get("SELECTOR_DISPLAY_NAME"));
        // A null SOURCE_SELECTION is stored as JSON null rather than left out. Later checks call
        // get on this key, and get throws for a missing key.
        tabJSON.put("SOURCE_SELECTION", complianceTabRow.get("SOURCE_SELECTION") == null ? JSONObject.NULL : complianceTabRow.get("SOURCE_SELECTION"));
        tabJSON.put("CRITERIA_NAME", complianceTabRow.get("CRITERIA_NAME"));
        Long priorityId = null;
        if (complianceTabVsProductRow != null) {
            tabJSON.put("TAB_ID", complianceTabRow.get("TAB_ID"));
            priorityId = (Long) complianceTabVsProductRow.get("PRIORITY_ID");
            Long productId = (Long) complianceTabVsProductRow.get("PRODUCT_ID");
            tabJSON.put("PRODUCT_ID", productId);
            tabJSON.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
        } else {
            tabJSON.put("IS_SECURITY_POSTURE", isSecurityPosture);
            tabJSON.put("IS_ANALYSIS_SUPPORTED", isAnalysisSupported);
        }
        return String.valueOf(priorityId);
    }

    /**
     * Builds the edit form for one layout. It loads the layout's tabs, report groups and saved
     * criteria, plus rule data when the policy is a security posture or supports analysis. It
     * builds tab entries with availability and report groups; for custom layouts it adds
     * unselected catalogue tabs and groups. It then merges every running product's report criteria
     * under their criteria names, and marks saved elements and groups as SELECTED_ELEMENTS and
     * SELECTED_GROUPS. An empty object is returned when the layout has no tabs unless it is custom
     * and disabled. A null request JSON gives 7427.
     */
    private static JSONObject editCompliance(HttpServletRequest request, JSONObject requestJSON, Locale locale) throws Exception {
        JSONObject responseJSON = new JSONObject();
        if (requestJSON != null) {
            Long layoutId = requestJSON.getLong("LAYOUT_ID");
            boolean isPredefinedCompliance = ComplianceUtils.isPredefinedCompliance(layoutId);
            boolean selectAllElementsByDefault = false;
            SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryForEditCompliance();
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0));
            DataObject selectedDataObject = CommonUtil.getPersistence().get(selectQuery);
            DataObject reportGroupVsTabDataObject;
            // Custom layouts read the whole catalogue so unselected tabs and groups can be
            // offered. Predefined layouts read only their own rows, so the unselected-tab step
            // further down does not run for them.
            if (!isPredefinedCompliance) {
                SelectQuery reportGroupVsTabNameQuery = getComplianceReportGroupQuery();
                reportGroupVsTabDataObject = CommonUtil.getPersistence().get(reportGroupVsTabNameQuery);
            } else {
                reportGroupVsTabDataObject = selectedDataObject;
            }
            Row compliancePolicyRow = selectedDataObject.getRow("CompliancePolicy");
            boolean isSecurityPosture = (boolean) compliancePolicyRow.get("IS_SECURITY_POSTURE");
            boolean isAnalysisSupported = ComplianceUtil.isAnalysisSupported(compliancePolicyRow, null, UserHandler.getUserId(), request);
            // POLICY_ID is required here. getLong throws when it is missing, and manageCompliance
            // turns that into 7427.
            Long policyId = requestJSON.getLong("POLICY_ID");
            DataObject ruleVsTabDataObject = null;
            // Rule and criteria tables are only loaded for security-posture or analysis-supported
            // policies. Otherwise the rule object stays null and no tab receives RULE_DATA.
            if (isSecurityPosture || isAnalysisSupported) {
                List<Column> columnList = new ArrayList<>();
                columnList.add(Column.getColumn("FwComplianceRules", "*"));
                columnList.add(Column.getColumn("FwComplianceRuleParams", "*"));
                columnList.add(Column.getColumn("FwComplianceRuleParamMapping", "*"));
                columnList.add(Column.getColumn("FwCompliancePolicyVsCriteria", "*"));
                columnList.add(Column.getColumn("FwSourceCriteria", "*"));
                columnList.add(Column.getColumn("FwComplianceRulesVsPolicyCriteria", "*"));
                columnList.add(Column.getColumn("CompliancePolicy", "*"));
                columnList.add(Column.getColumn("ComplianceTabs", "*"));
                Criteria criteria = new Criteria(Column.getColumn("FwCompliancePolicyVsCriteria", "POLICY_ID"), policyId, 0);
                ruleVsTabDataObject = ComplianceDBUtil.getComplianceAnalyzerDataObject(policyId, false, columnList, criteria, true, true, false, false, false, false, false, false, true, true);
            }
            boolean isRuleListAvailable = ruleVsTabDataObject != null && ruleVsTabDataObject.containsTable("FwComplianceRules");
            // The required products come from both the catalogue rows and the rule rows. The
            // running product list is then narrowed to them.
            ArrayList<Long> requiredProducts = ComplianceUtil.getRequiredProducts(reportGroupVsTabDataObject, ruleVsTabDataObject);
            ArrayList<Long> runningProductList = ComplianceUtils.getRunningProductIdsOfAllReports(requiredProducts);
            ArrayList<String> selectedTabsList = new ArrayList<>();
            // The form is built when the layout has tab rows, or when a custom layout is disabled.
            // Otherwise the response stays empty.
            if ((selectedDataObject != null && selectedDataObject.containsTable("ADSLayoutTabs")) || (!isPredefinedCompliance && !(boolean)compliancePolicyRow.get("IS_ENABLED"))) {
                Row layoutRow = selectedDataObject.getRow("ADSLayout");
                ADSResourceBundle rb = null;
                String layoutName = (String) layoutRow.get("LAYOUT_NAME");
                try {
                    rb = I18N.getInstance().getBundle(locale);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception in getting resource bundle : ", ex);
                }
                responseJSON.put("LAYOUT_NAME", rb.getString(layoutName));
                responseJSON.put("IS_PREDEFINED", isPredefinedCompliance);
                // Predefined descriptions are stored as bundle keys and are localized. Custom
                // descriptions are returned as stored.
                responseJSON.put("DESCRIPTION", isPredefinedCompliance ? rb.getString((String) compliancePolicyRow.get("DESCRIPTION")) : compliancePolicyRow.get("DESCRIPTION"));
                JSONArray tabsArray = null;
                JSONObject tabsJson = new JSONObject();
                if (selectedDataObject != null && selectedDataObject.containsTable("ADSLayoutTabs")) {
                    Iterator<Row> tabRows = selectedDataObject.getRows("ADSLayoutTabs");
                    while (tabRows.hasNext()) {
                        JSONObject tabJSON = new JSONObject();
                        Row tabRow = tabRows.next();
                        String tabName = (String) tabRow.get("TAB_NAME");
                        Long tabId = (Long) tabRow.get("TAB_ID");
                        List<Long> complianceTabIds = new ArrayList<>();
                        tabJSON.put("TAB_NAME", tabName);
                        tabJSON.put("TAB_ID", tabId.toString());
                        Criteria tabAdvancedConfigruationRowCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_NAME"), tabName, 0);
                        // A tab counts as advanced only when the feature is supported and the
                        // catalogue maps its name to at least one product.
                        boolean isAdvancedConfiguration = ComplianceHandler.isComplianceAdvancedConfigurationSupported() && reportGroupVsTabDataObject.getRow("ComplianceTabVsProducts", tabAdvancedConfigruationRowCriteria) != null;
                        Integer order = null;
                        List<Row> complianceTabRows = new ArrayList<>();
                        if (isAdvancedConfiguration) {
                            // Each product mapping becomes one PRODUCT_LIST entry keyed by that
                            // product's priority. The ORDER of the last ComplianceTabs row seen
                            // keys the tab, and an existing entry under that ORDER is never
                            // replaced.
                            Iterator<Row> complianceTabVsProductIterator = reportGroupVsTabDataObject.getRows("ComplianceTabVsProducts", tabAdvancedConfigruationRowCriteria);
                            JSONObject productList = new JSONObject();
                            tabJSON.put("IS_SECURITY_POSTURE", isSecurityPosture);
                            tabJSON.put("IS_ANALYSIS_SUPPORTED", isAnalysisSupported);
                            tabJSON.put("IS_ADVANCED_CONFIGURATION", true);
                            while (complianceTabVsProductIterator.hasNext()) {
                                Row complianceTabVsProductRow = complianceTabVsProductIterator.next();
                                Row complianceTabRow = reportGroupVsTabDataObject.getRow("ComplianceTabs", complianceTabVsProductRow);
                                JSONObject productObject = new JSONObject();
                                complianceTabIds.add((Long) complianceTabRow.get("TAB_ID"));
                                order = (Integer) complianceTabRow.get("ORDER");
                                productList.put(updateTabDetails(productObject, complianceTabRow, complianceTabVsProductRow, isSecurityPosture, isAnalysisSupported), productObject);
                                complianceTabRows.add(complianceTabRow);
                            }
                            if (!tabsJson.has(order.toString())) {
                                tabsJson.put(order.toString(), tabJSON);
                            }
                            tabJSON.put("PRODUCT_LIST", productList);
                        } else {
                            Row complianceTabRow = null;
                            Criteria complianceTabRowCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_NAME"), tabName, 0);
                            // A normal tab whose name is also mapped to products is narrowed to
                            // the TAB_ID mapped to the current product. If several mappings match
                            // the current product, the last one wins.
                            if (reportGroupVsTabDataObject.getRow("ComplianceTabVsProducts", tabAdvancedConfigruationRowCriteria) != null) {
                                Iterator iterator = reportGroupVsTabDataObject.getRows("ComplianceTabVsProducts", tabAdvancedConfigruationRowCriteria);
                                Long tabID = null;
                                while (iterator.hasNext()) {
                                    Row complianceTabVsProductRow = (Row) iterator.next();
                                    if (complianceTabVsProductRow.get("PRODUCT_ID").equals(CommonUtil.getProductId())) {
                                        tabID = (Long) complianceTabVsProductRow.get("TAB_ID");
                                    }
                                }
                                if (tabID != null) {
                                    complianceTabRowCriteria = complianceTabRowCriteria.and(new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"), tabID, 0));
                                }
                            }
                            // The rule data object is preferred as the source of the
                            // ComplianceTabs row. The catalogue is the fallback when it holds no
                            // match.
                            if (isSecurityPosture || isAnalysisSupported) {
                                complianceTabRow = ruleVsTabDataObject.getRow("ComplianceTabs", complianceTabRowCriteria);
                            }
                            if(complianceTabRow == null) {
                                complianceTabRow = reportGroupVsTabDataObject.getRow("ComplianceTabs", complianceTabRowCriteria);
                            }
                            if (complianceTabRow != null) {
                                order = (Integer) complianceTabRow.get("ORDER");
                                updateTabDetails(tabJSON, complianceTabRow, null, isSecurityPosture, isAnalysisSupported);
                                complianceTabIds.add((Long) complianceTabRow.get("TAB_ID"));
                                if (!tabsJson.has(order.toString())) {
                                    tabsJson.put(order.toString(), tabJSON);
                                }
                            }
                            complianceTabRows.add(complianceTabRow);
                        }
                        selectedTabsList.add(tabName);
                        Criteria adsLayoutTabCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
                        // Predefined layouts find their containers by this layout's tab id. Custom
                        // layouts match on tab name instead.
                        Criteria tabVsContainerCriteria = isPredefinedCompliance ? new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0) : new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName, 0);
                        boolean showReportGroupList = false;
                        // Fills in missing criteria names. Advanced product entries get theirs
                        // from the first report group linked to their own ComplianceTabs id.
                        // Normal tabs without one get it from the first report group linked to any
                        // of the collected compliance tab ids.
                        if (isAdvancedConfiguration || tabJSON.has("CRITERIA_NAME")) {
                            if (isAdvancedConfiguration) {
                                JSONObject productList = tabJSON.getJSONObject("PRODUCT_LIST");
                                for (String priorityId : productList.keySet()) {
                                    JSONObject productObject = productList.getJSONObject(priorityId);
                                    if (!productObject.has("CRITERIA_NAME") && !complianceTabRows.isEmpty()) {
                                        Long tabID = productObject.getLong("TAB_ID");
                                        for (Row complianceTabrow : complianceTabRows) {
                                            if (complianceTabrow.get("TAB_ID").equals(tabID)) {
                                                updateCriteriaName(new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"), complianceTabrow.get("TAB_ID"), 0), reportGroupVsTabDataObject, productObject);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!complianceTabRows.isEmpty()) {
                                updateCriteriaName(new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"), complianceTabIds.toArray(), 8), reportGroupVsTabDataObject, tabJSON);
                            }
                        }
                        // With exactly one required product and one running product, and that
                        // product being this one, the list is shown directly and the
                        // device-not-available message is set on the tab.
                        if (requiredProducts.size() == 1 && runningProductList.size() == 1 && CommonUtil.isSameProduct(runningProductList.get(0))) {
                            showReportGroupList = true;
                            ComplianceUtils.setDeviceNotAvailableMessage(tabJSON);
                        } else if (!isAdvancedConfiguration) {
                            HashMap<String, HashSet<Long>> productIdsInTab = ComplianceUtils.getProductIdsInTab(isPredefinedCompliance ? adsLayoutTabCriteria : tabVsContainerCriteria, 
                                    responseJSON.optBoolean("IS_SECURITY_POSTURE") || ComplianceUtil.isAnalysisSupported(null, responseJSON, UserHandler.getUserId(), request));
                            // Under the same-product restriction, a tab without the current
                            // product among its report or analysis products is dropped and the
                            // rest of its processing skipped. Otherwise only the current product
                            // is kept for reports.
                            if (ComplianceHandler.isOnlySameProductReportsAllowed()) {
                                HashSet<Long> productIdsForReport = productIdsInTab.get("productIdsForReport");
                                HashSet<Long> productIdsForAnalysis = productIdsInTab.get("productIdsForAnalysis");
                                HashSet<Long> productIds = new HashSet<>(productIdsForReport);
                                productIds.addAll(productIdsForAnalysis);
                                if (!productIds.contains(CommonUtil.getProductId())) {
                                    tabsJson.remove(order.toString());
                                    continue;
                                }
                                productIdsForReport.removeIf(productId -> !productId.equals(CommonUtil.getProductId()));
                            }
                            showReportGroupList = ComplianceHandler.getComponentAvailability(productIdsInTab, runningProductList, tabJSON, locale);
                        } else {
                            // Each advanced product entry gets its own availability check with an
                            // empty analysis set. The report list is shown if any product is
                            // available, and unsupported products are removed afterwards.
                            JSONObject productList = tabJSON.getJSONObject("PRODUCT_LIST");
                            List<String> objectToRemove = new ArrayList<>();
                            for (String priorityId : productList.keySet()) {
                                HashMap<String, HashSet<Long>> productIdsMap = new HashMap<>();
                                JSONObject productObject = productList.getJSONObject(priorityId);
                                Long productId = productObject.getLong("PRODUCT_ID");
                                HashSet<Long> productIdsForReport = new HashSet<>();
                                productIdsForReport.add(productId);
                                productIdsMap.put("productIdsForReport", productIdsForReport);
                                productIdsMap.put("productIdsForAnalysis", new HashSet<>());
                                if (ComplianceHandler.getComponentAvailability(productIdsMap, runningProductList, productObject, locale)) {
                                    showReportGroupList = true;
                                }
                                if (!ComplianceUtil.isProductSupported(productId, false)) {
                                    objectToRemove.add(priorityId);
                                }
                            }
                            for (String object : objectToRemove) {
                                productList.remove(object);
                            }
                        }
                        // The posture flag was only needed for the availability checks above and
                        // is not sent with the tab. IS_ANALYSIS_SUPPORTED stays.
                        if(tabJSON.has("IS_SECURITY_POSTURE")) {
                            tabJSON.remove("IS_SECURITY_POSTURE");
                        }
                        Iterator<Row> tabVsContainerRows = selectedDataObject.getRows("ADSTabVsContainer", tabVsContainerCriteria);
                        JSONArray reportGroupList = new JSONArray();
                        ArrayList<Long> selectedComponentIdList = new ArrayList<>();
                        // Passing a non-null id list makes addReportGroupsData treat these groups
                        // as selected and collect their component ids for the unselected-group
                        // step that follows.
                        if (showReportGroupList) {
                            addReportGroupsData(tabVsContainerRows, selectedDataObject, selectedComponentIdList, tabJSON, reportGroupList, isPredefinedCompliance, rb);
                        }
                        JSONObject reportGroupVsProduct = new JSONObject();
                        // An advanced tab with no groups is dropped. Otherwise the first element
                        // of the list is the product-keyed map built by addReportGroupsData, and
                        // the unselected groups below are added into that same object.
                        if (isAdvancedConfiguration) {
                            if (reportGroupList.length() == 0) {
                                tabsJson.remove(order.toString());
                                continue;
                            } else {
                                reportGroupVsProduct = reportGroupList.getJSONObject(0);
                            }
                        }
                        // The unselected catalogue groups for this tab are added with IS_SELECTED
                        // false. The while condition stops at once for predefined layouts, so only
                        // custom layouts get them.
                        if (selectedComponentIdList.size() > 0 && showReportGroupList) {
                            Criteria predefinedTabRowCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "COMPONENT_ID"), selectedComponentIdList.toArray(), 9);
                            predefinedTabRowCriteria = predefinedTabRowCriteria.and(new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"), complianceTabIds.toArray(), 8));
                            Iterator<Row> complianceReportGroupVsTabRows = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsTab", predefinedTabRowCriteria);
                            while (complianceReportGroupVsTabRows != null && complianceReportGroupVsTabRows.hasNext() && !isPredefinedCompliance) {
                                Row complianceReportGroupVsTabRow = complianceReportGroupVsTabRows.next();
                                Long componentId = (Long) complianceReportGroupVsTabRow.get("COMPONENT_ID");
                                Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0);
                                Row moduleComponentRow = reportGroupVsTabDataObject.getRow("ADSModuleVsComponent", moduleComponentCriteria);
                                Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
                                Row reportGroupRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
                                if (reportGroupRow != null && moduleComponentRow != null) {
                                    JSONObject reportGroupJSON = new JSONObject();
                                    Long groupId = (Long) reportGroupRow.get("COMPONENT_ID");
                                    String subHeadName = (String) reportGroupRow.get("SUB_HEAD_NAME");
                                    String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");
                                    JSONArray additionalCriteriaArray = new JSONArray();
                                    Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId, 0);
                                    Iterator<Row> reportGroupToAdditionalCriteriaIterator = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
                                    while (reportGroupToAdditionalCriteriaIterator.hasNext()) {
                                        JSONObject additionalCriteriaObject = new JSONObject();
                                        Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
                                        Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
                                        String multiGroupName = (String) reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
                                        String parentCompName = (String) reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
                                        if (parentCompName != null) {
                                            reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
                                        }
                                        if (multiGroupName != null) {
                                            additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
                                        }
                                        if (criteriaComponentId != null) {
                                            additionalCriteriaObject.put("CRITERIA_COMPONENT_ID", criteriaComponentId.toString());
                                            Row criteriaComponentRow = reportGroupVsTabDataObject.getRow("ComplianceAdditionalCriteriaComponent", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                                            if (criteriaComponentRow != null) {
                                                String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
                                                String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
                                                String componentName = (String) criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
                                                additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
                                                additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
                                                additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
                                                if (componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
                                                    JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                                                    for (int i = 0; i < criteriaFields.length(); i++) {
                                                        JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
                                                        if (criteriaFieldRow.has("CRITERIA_COMPONENT_ID")) {
                                                            criteriaFieldRow.put("CRITERIA_COMPONENT_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_COMPONENT_ID")));
                                                        }
                                                        if (criteriaFieldRow.has("CRITERIA_FIELD_ID")) {
                                                            criteriaFieldRow.put("CRITERIA_FIELD_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_FIELD_ID")));
                                                        }
                                                        if (criteriaFieldRow.has("DISPLAY_NAME")) {
                                                            String displayName = criteriaFieldRow.optString("DISPLAY_NAME", null);
                                                            if (displayName != null && !displayName.trim().isEmpty()) {
                                                                criteriaFieldRow.put("DISPLAY_NAME", rb.getString(displayName));
                                                            }
                                                        }
                                                    }
                                                    additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
                                                }
                                            }
                                        }
                                        additionalCriteriaArray.put(additionalCriteriaObject);
                                    }
                                    reportGroupJSON.put("ADDITIONAL_CRITERIA", additionalCriteriaArray);

                                    // The first non-empty sub-heading found sets the tab's
                                    // subHead, and later groups never replace it.
                                    if (!tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
                                        tabJSON.put("subHead", subHeadName);
                                    }
                                    reportGroupJSON.put("GROUP_NAME", groupName);
                                    reportGroupJSON.put("GROUP_ID", groupId.toString());
                                    reportGroupJSON.put("IS_SELECTED", false);
                                    // Advanced tabs collect groups per product id inside the map
                                    // taken from the report list, so the change is visible through
                                    // that list as well.
                                    if (isAdvancedConfiguration) {
                                        Row complianceReportGroupRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0));
                                        JSONObject productReportDetails = new JSONObject();
                                        Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
                                        if (!reportGroupVsProduct.has(productId.toString())) {
                                            productReportDetails.put("subHead", complianceReportGroupRow.get("SUB_HEAD_NAME"));
                                            productReportDetails.put("REPORT_GROUP_LIST", new JSONArray().put(reportGroupJSON));
                                            reportGroupVsProduct.put(productId.toString(), productReportDetails);
                                        } else {
                                            reportGroupVsProduct.getJSONObject(productId.toString()).getJSONArray("REPORT_GROUP_LIST").put(reportGroupJSON);
                                        }
                                    } else {
                                        reportGroupList.put(reportGroupJSON);
                                    }
                                }
                            }
                        }
                        // Rule data is attached when rules were loaded and the tab resolved a
                        // ComplianceTabs row. Its criteria name and rules are taken from the first
                        // such row.
                        if (isRuleListAvailable && !complianceTabRows.isEmpty()) {
                            Row complianceTabRow = complianceTabRows.get(0);
                            String criteriaName = complianceTabRow.get("CRITERIA_NAME").toString();
                            Row complianceRuleRow = ruleVsTabDataObject.getRow("FwComplianceRules");
                            if (complianceRuleRow != null) {
                                tabJSON.put("CRITERIA_NAME", complianceTabRow.get("CRITERIA_NAME"));
                                tabJSON.put("RULE_DATA", ComplianceRuleUtil.getRuleData(criteriaName, ruleVsTabDataObject));

                            }
                        }
                        if (showReportGroupList) {
                            if (reportGroupList.length() != 0) {
                                // Each advanced product entry is merged with the group details for
                                // its own product id. Normal tabs simply carry the list. The
                                // removeNotAvailableMessage marker lets the final cleanup drop the
                                // device notice.
                                if (isAdvancedConfiguration) {
                                    JSONObject productList = tabJSON.getJSONObject("PRODUCT_LIST");
                                    for (String priorityId : productList.keySet()) {
                                        JSONObject productObject = productList.getJSONObject(priorityId);
                                        JSONUtil.mergeJSON(reportGroupVsProduct.optJSONObject(String.valueOf(productObject.getLong("PRODUCT_ID"))), productObject, false);
                                    }
                                } else {
                                    tabJSON.put("REPORT_GROUP_LIST", reportGroupList);
                                }
                            }
                            tabJSON.put("removeNotAvailableMessage", true);
                        }

                    }
                }
                // Custom layouts also offer catalogue tabs that the layout does not use yet. They
                // are selected by a criteria built from the names of the tabs already added, and
                // their groups are added through addSingleReportGroupRow.
                if (!isPredefinedCompliance) {
                    Criteria nonSelectedTabsCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_NAME"), selectedTabsList.toArray(), 9);
                    Iterator<Row> nonSelectedComplianceTabRows = reportGroupVsTabDataObject.getRows("ComplianceTabs", nonSelectedTabsCriteria);
                    ArrayList<Long> nonSelectedTabIdsList = new ArrayList<>();
                    while (nonSelectedComplianceTabRows.hasNext()) {
                        Row nonSelectedTabRow = nonSelectedComplianceTabRows.next();
                        Long tabId = (Long) nonSelectedTabRow.get("TAB_ID");
                        nonSelectedTabIdsList.add(tabId);
                    }
                    if (nonSelectedTabIdsList.size() > 0) {
                        Criteria nonSelectedReportGroupsCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsTab", "TAB_ID"), nonSelectedTabIdsList.toArray(), 8);
                        Iterator<Row> nonSelectedReportGroupRows = reportGroupVsTabDataObject.getRows("ComplianceReportGroupVsTab", nonSelectedReportGroupsCriteria);
                        while (nonSelectedReportGroupRows.hasNext()) {
                            Row reportGroupRow = nonSelectedReportGroupRows.next();
                            addSingleReportGroupRow(reportGroupRow, tabsJson, reportGroupVsTabDataObject, runningProductList, requiredProducts, locale, request);
                        }
                        Iterator<String> tabIds = tabsJson.keys();
                        while (tabIds.hasNext()) {
                            String tabId = tabIds.next();
                            JSONObject tabDetails = (JSONObject) tabsJson.get(tabId);
                            // The cached showReportList flag is removed from every tab here, so
                            // the pruning pass that follows keeps all of them.
                            tabDetails.remove("showReportList");
                        }
                    }
                }
                // Same pruning as the add form, iterating over a copy. One difference: a normal
                // tab whose list is hidden is dropped even when it carries a componentNotAvailable
                // message. Advanced tabs keep only products that pass isProductSupported with
                // true.
                JSONObject tabJSONList = new JSONObject(tabsJson.toString());
                Iterator<String> tabIds = tabJSONList.keys();
                while (tabIds.hasNext()) {
                    String tabId = tabIds.next();
                    JSONObject tabDetails = (JSONObject) tabsJson.get(tabId);
                    if (!tabDetails.optBoolean("IS_ADVANCED_CONFIGURATION", false)) {
                        if (tabDetails.has("showReportList") && !(boolean) tabDetails.remove("showReportList")) {
                            tabsJson.remove(tabId);
                        }
                    } else {
                        JSONObject productList = tabDetails.getJSONObject("PRODUCT_LIST");
                        List<String> objectToRemove = new ArrayList<>();
                        for (String priorityId : productList.keySet()) {
                            Long productId = productList.getJSONObject(priorityId).getLong("PRODUCT_ID");
                            if (!ComplianceUtil.isProductSupported(productId, true)) {
                                objectToRemove.add(priorityId);
                            }
                        }
                        for (String object : objectToRemove) {
                            productList.remove(object);
                        }
                    }
                }
                tabsArray = JSONUtil.getOrderedJSONArray(tabsJson);
                responseJSON.put("compData", tabsArray);
                // Saved selections parsed from the layout's criteria rows. The element map goes
                // from criteria name to element id to the saved element JSON, and the group map
                // from criteria name to saved group ids. productConfiguredTabs maps a tab id to
                // the product stored in its criteria.
                HashMap<String, HashMap<String, JSONObject>> criteriaNameVsSelElementsMap = new HashMap<>();
                HashMap<String, HashSet<String>> criteriaNameVsSelGroupsMap = new HashMap<>();
                Iterator<Row> categoryCriteriaIterator = selectedDataObject.getRows("ComplianceCategoryCriteria");
                JSONObject productConfiguredTabs = new JSONObject();
                while (categoryCriteriaIterator.hasNext()) {
                    Row categoryCriteriaRow = categoryCriteriaIterator.next();
                    String categoryCriteriaString = (String) categoryCriteriaRow.get("REPORT_CRITERIA");
                    try {
                        // A criteria row whose JSON fails to parse is logged and skipped, so its
                        // selections simply do not appear.
                        JSONObject tabCriteriaFromDB = new JSONObject(categoryCriteriaString);
                        if (tabCriteriaFromDB.has("PRODUCT_ID")) {
                            productConfiguredTabs.put(((Long) categoryCriteriaRow.get("TAB_ID")).toString(), tabCriteriaFromDB.get("PRODUCT_ID"));
                        }
                        JSONArray selectedGroupsFromDB = tabCriteriaFromDB.optJSONArray("SELECTED_GROUPS");
                        if (tabCriteriaFromDB.has("CRITERIA_NAME")) {
                            String criteriaName = tabCriteriaFromDB.optString("CRITERIA_NAME", null);
                            HashMap<String, JSONObject> elementIdVsElementMap = null;
                            if (criteriaNameVsSelElementsMap.containsKey(criteriaName)) {
                                elementIdVsElementMap = criteriaNameVsSelElementsMap.get(criteriaName);
                            } else {
                                elementIdVsElementMap = new HashMap<>();
                                criteriaNameVsSelElementsMap.put(criteriaName, elementIdVsElementMap);
                            }
                            JSONArray groupArrayFromTable = tabCriteriaFromDB.optJSONArray("GROUP_DATA");
                            JSONArray selectedElementsArray = new JSONArray();
                            if (groupArrayFromTable != null && groupArrayFromTable.length() > 0) {
                                for (int i = 0; i < groupArrayFromTable.length(); i++) {
                                    JSONObject elementJSON = groupArrayFromTable.getJSONObject(i);
                                    if (elementJSON.has("ELEMENTS")) {
                                        JSONArray elementsArray = elementJSON.getJSONArray("ELEMENTS");
                                        for (int k = 0; k < elementsArray.length(); k++) {
                                            JSONObject elementJSONObject = elementsArray.getJSONObject(k);
                                            // Element ids are turned into strings so numeric and
                                            // string ids compare equal against the ids read from
                                            // products.
                                            String elementId = String.valueOf(elementJSONObject.get("ELEMENT_ID"));
                                            selectedElementsArray.put(elementId);
                                            elementIdVsElementMap.put(elementId, elementJSONObject);
                                        }
                                    }
                                }
                            }
                            if (selectedGroupsFromDB != null) {
                                for (Object groupId : selectedGroupsFromDB) {
                                    if (criteriaNameVsSelGroupsMap.containsKey(criteriaName)) {
                                        criteriaNameVsSelGroupsMap.get(criteriaName).add(groupId.toString());
                                    } else {
                                        HashSet<String> groupIdSet = new HashSet<>();
                                        groupIdSet.add(groupId.toString());
                                        criteriaNameVsSelGroupsMap.put(criteriaName, groupIdSet);
                                    }
                                }
                            }
                        }
                    } catch (JSONException jse) {
                        LOGGER.log(Level.SEVERE, "Exception while performing action in edit Compliance : ", jse);
                    }
                }

                for (int i = 0; i < tabsArray.length(); i++) {
                    JSONObject tabJSON = tabsArray.getJSONObject(i);
                    if (tabJSON.optBoolean("IS_ADVANCED_CONFIGURATION", false)) {
                        JSONObject productList = tabJSON.getJSONObject("PRODUCT_LIST");
                        if (!productConfiguredTabs.isEmpty()) {
                            for (String tabId : productConfiguredTabs.keySet()) {
                                // getLong parses the string TAB_ID set earlier. A tab whose saved
                                // criteria names a product has that product moved to priority 1.
                                if (tabJSON.getLong("TAB_ID") == Long.parseLong(tabId)) {
                                    updatePriorityId(productList, productConfiguredTabs.getLong(tabId));
                                }
                            }
                        }
                        for (String key : productList.keySet()) {
                            productList.getJSONObject(key).put("TAB_ID", tabJSON.getLong("TAB_ID"));
                        }
                        // Every advanced product entry gets the tab's id, and then PRODUCT_LIST
                        // becomes an ordered array.
                        tabJSON.put("PRODUCT_LIST", JSONUtil.getOrderedJSONArray(productList));
                    }
                }

                ArrayList availableElementIdList = new ArrayList<>();
                HashMap<Long, HashSet<String>> runningProductsMapWithCriteriaName = ComplianceUtil.getRunningProductIdsWithCriteriaName(reportGroupVsTabDataObject, ruleVsTabDataObject);
                HashMap<String, HashSet<String>> criteriaNameVsAvailableElementsMap = new HashMap<>();
                HashMap<String, HashSet<String>> criteriaNameVsAvailableGroupsMap = new HashMap<>();
                for (Long productId : runningProductsMapWithCriteriaName.keySet()) {
                    if (ComplianceHandler.isOnlySameProductReportsAllowed() && !CommonUtil.getProductId().equals(productId)) {
                        continue;
                    }
                    HashSet<String> criteriaNamesSet = runningProductsMapWithCriteriaName.get(productId);
                    for (String criteriaName : criteriaNamesSet) {
                        JSONObject criteriaRequestJSON = new JSONObject();
                        criteriaRequestJSON.put("CRITERIA_NAME", criteriaName);
                        criteriaRequestJSON.put("IS_ANALYSIS_SUPPORTED", isAnalysisSupported);
                        JSONObject reportCriteriaFromProduct = ComplianceUtils.getReportCriteria(productId, criteriaRequestJSON, true);
                        // Here the returned name does replace the loop variable. When a product
                        // overwrites its criteria, the maps and the response key below use the new
                        // name.
                        criteriaName = handleTabsJsonBasedOnReportCriteria(tabsJson, reportCriteriaFromProduct, criteriaName, productId, locale);
                        if (!reportCriteriaFromProduct.optString("CRITERIA_NAME", "").equals(criteriaName)) {
                            reportCriteriaFromProduct.put("CRITERIA_NAME", criteriaName);
                        }
                        HashSet<String> overallAvailableElementSet = null;
                        if (criteriaNameVsAvailableElementsMap.containsKey(criteriaName)) {
                            overallAvailableElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);
                        } else {
                            // The set of available elements is created per criteria name only when
                            // the product does not report IS_PRODUCT_RUNNING as false. Every
                            // product with that criteria name shares the same set.
                            if (reportCriteriaFromProduct.optBoolean("IS_PRODUCT_RUNNING", true)) {
                                overallAvailableElementSet = new HashSet<>();
                                criteriaNameVsAvailableElementsMap.put(criteriaName, overallAvailableElementSet);
                            }
                        }
                        if (reportCriteriaFromProduct.has("CRITERIA_NAME")) {
                            // Merge path for a criteria name already present in the response.
                            // Saved group ids offered by this product are recorded as still
                            // available. Each element is then either inserted into the matching
                            // existing group or used to refresh an element already placed.
                            if (responseJSON.has(reportCriteriaFromProduct.optString("CRITERIA_NAME", null))) {
                                JSONObject reportCriteriaFromTable = responseJSON.getJSONObject(reportCriteriaFromProduct.optString("CRITERIA_NAME", null));
                                JSONArray groupArray = reportCriteriaFromProduct.optJSONArray("GROUP_DATA");
                                if (groupArray != null && groupArray.length() > 0) {
                                    for (int i = 0; i < groupArray.length(); i++) {
                                        JSONObject elementJSON = groupArray.getJSONObject(i);
                                        String groupId = elementJSON.optString("GROUP_ID", "");
                                        if ((criteriaNameVsSelGroupsMap.containsKey(criteriaName) && criteriaNameVsSelGroupsMap.get(criteriaName).contains(groupId))) {
                                            if (criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)) {
                                                criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
                                            } else {
                                                HashSet<String> selectedGroupSet = new HashSet<>();
                                                selectedGroupSet.add(groupId);
                                                criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
                                            }
                                        }
                                        JSONArray elementsArray = new JSONArray();
                                        if (elementJSON.has("ELEMENTS")) {
                                            elementsArray = elementJSON.getJSONArray("ELEMENTS");
                                        }
                                        for (int k = 0; k < elementsArray.length(); k++) {
                                            JSONObject elementJSONObject = elementsArray.getJSONObject(k);
                                            if (elementJSONObject.has("ELEMENT_ID")) {
                                                String elementId = elementJSONObject.optString("ELEMENT_ID", null);
                                                overallAvailableElementSet.add(elementId);
                                                if (!availableElementIdList.contains(elementId)) {
                                                    JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
                                                    boolean elementInserted = false;
                                                    for (int j = 0; j < existingGroupArray.length(); j++) {
                                                        JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
                                                        String existingGroupObjectId = existingGroupObject.optString("GROUP_ID", "");
                                                        // An existing group is skipped only when this group
                                                        // id is non-empty and differs from it. A blank group
                                                        // id takes the first existing group. Example: with
                                                        // group id "g2" and existing groups g1 and g2, g1 is
                                                        // skipped and the element goes into g2 unless g2
                                                        // already lists it.
                                                        if ((groupId == null || !groupId.equalsIgnoreCase(existingGroupObjectId)) && (groupId != null && !"".equals(groupId))) {
                                                            continue;
                                                        } else {
                                                            boolean elementExist = false;
                                                            JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                            for (int l = 0; l < existingElementsArray.length(); l++) {
                                                                JSONObject existingElementObject = existingElementsArray.getJSONObject(l);
                                                                String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
                                                                if (existingElementId.equalsIgnoreCase(elementId)) {
                                                                    elementExist = true;
                                                                }
                                                            }
                                                            if (!elementExist) {
                                                                existingElementsArray.put(elementJSONObject);
                                                            }
                                                            elementInserted = true;
                                                            break;
                                                        }
                                                    }
                                                    // If no existing group matched, a new group is
                                                    // appended holding this element, with GROUP_ID and
                                                    // GROUP_NAME copied when the product supplied them.
                                                    if (elementInserted == false) {
                                                        JSONObject newGroupJSON = new JSONObject();
                                                        if (elementJSON.has("GROUP_ID")) {
                                                            newGroupJSON.put("GROUP_ID", groupId);
                                                        }
                                                        if (elementJSON.has("GROUP_NAME")) {
                                                            newGroupJSON.put("GROUP_NAME", elementJSON.optString("GROUP_NAME", null));
                                                        }
                                                        JSONArray newElementsJsonArray = new JSONArray();
                                                        newElementsJsonArray.put(elementJSONObject);
                                                        newGroupJSON.put("ELEMENTS", newElementsJsonArray);
                                                        existingGroupArray.put(newGroupJSON);
                                                    }
                                                    availableElementIdList.add(elementId);
                                                } else {
                                                    // An element already placed only changes when the
                                                    // product supplies ADDITIONAL_CRITERIA. Saved
                                                    // element keys are copied in where missing, without
                                                    // replacing existing ones, and for non-posture
                                                    // policies ADDITIONAL_CRITERIA is overwritten with
                                                    // the product's value.
                                                    if (elementJSONObject.has("ADDITIONAL_CRITERIA")) {
                                                        JSONArray existingGroupArray = reportCriteriaFromTable.getJSONArray("GROUP_DATA");
                                                        for (int j = 0; j < existingGroupArray.length(); j++) {
                                                            JSONObject existingGroupObject = existingGroupArray.getJSONObject(j);
                                                            String existingGroupObjectId = existingGroupObject.optString("GROUP_ID", "");
                                                            if ((groupId != null && groupId.equalsIgnoreCase(existingGroupObjectId)) || groupId == null || "".equals(groupId)) {
                                                                JSONArray existingElementsArray = existingGroupObject.getJSONArray("ELEMENTS");
                                                                for (int l = 0; l < existingElementsArray.length(); l++) {
                                                                    JSONObject existingElementObject = existingElementsArray.getJSONObject(l);
                                                                    String existingElementId = existingElementObject.optString("ELEMENT_ID", null);
                                                                    if (existingElementId.equalsIgnoreCase(elementId)) {
                                                                        if (criteriaNameVsSelElementsMap.containsKey(criteriaName)) {
                                                                            HashMap<String, JSONObject> elementIdVsElementMap = criteriaNameVsSelElementsMap.get(criteriaName);
                                                                            if (elementIdVsElementMap.containsKey(elementId)) {
                                                                                JSONObject elementDetails = elementIdVsElementMap.get(elementId);
                                                                                Iterator<String> iterator = elementDetails.keys();
                                                                                while (iterator.hasNext()) {
                                                                                    String key = iterator.next();
                                                                                    if (!existingElementObject.has(key)) {
                                                                                        existingElementObject.put(key, elementDetails.get(key));
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        if(!ComplianceUtil.isSecurityPosture(policyId)) {
                                                                            existingElementObject.put("ADDITIONAL_CRITERIA", elementJSONObject.get("ADDITIONAL_CRITERIA"));
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (reportCriteriaFromProduct.has("GROUP_DATA")) {
                                try {
                                    JSONArray groupArray = reportCriteriaFromProduct.getJSONArray("GROUP_DATA");
                                    for (int i = 0; i < groupArray.length(); i++) {
                                        JSONObject groupObject = groupArray.getJSONObject(i);
                                        String groupId = groupObject.optString("GROUP_ID");
                                        if (criteriaNameVsSelGroupsMap.containsKey(criteriaName) && criteriaNameVsSelGroupsMap.get(criteriaName).contains(groupId)) {
                                            if (criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)) {
                                                criteriaNameVsAvailableGroupsMap.get(criteriaName).add(groupId);
                                            } else {
                                                HashSet<String> selectedGroupSet = new HashSet<>();
                                                selectedGroupSet.add(groupId);
                                                criteriaNameVsAvailableGroupsMap.put(criteriaName, selectedGroupSet);
                                            }
                                        }
                                        if (groupObject.has("ELEMENTS")) {
                                            JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                            for (int j = 0; j < elementsArray.length(); j++) {
                                                JSONObject elementObject = elementsArray.getJSONObject(j);
                                                if (elementObject.has("ELEMENT_ID")) {
                                                    String elementId = String.valueOf(elementObject.get("ELEMENT_ID"));
                                                    if (criteriaNameVsSelElementsMap.containsKey(criteriaName)) {
                                                        HashMap<String, JSONObject> elementIdVsElementMap = criteriaNameVsSelElementsMap.get(criteriaName);
                                                        if (elementIdVsElementMap.containsKey(elementId)) {
                                                            JSONObject elementObjectFromDB = elementIdVsElementMap.get(elementId);
                                                            if (elementObjectFromDB.has("ADDITIONAL_CRITERIA")) {
                                                                elementObject = elementObjectFromDB;
                                                            }
                                                            elementsArray.put(j, elementObject);
                                                        }
                                                    }
                                                    overallAvailableElementSet.add(elementId);
                                                    if (!availableElementIdList.contains(elementId)) {
                                                        availableElementIdList.add(elementId);
                                                    }
                                                }
                                            }
                                            if (elementsArray.length() > 0) {
                                                responseJSON.put(reportCriteriaFromProduct.optString("CRITERIA_NAME"), reportCriteriaFromProduct);
                                            }
                                        }
                                    }
                                } catch (JSONException ex) {
                                    LOGGER.log(Level.SEVERE, "Exception while performing action in edit compliance : ", ex);
                                }
                            } else if (reportCriteriaFromProduct.has("CRITERIA_NAME") && null == reportCriteriaFromProduct.get("CRITERIA_NAME")) {
                                responseJSON.put(reportCriteriaFromProduct.optString("CRITERIA_NAME"), reportCriteriaFromProduct);
                            }
                        }
                    }
                }
                

                // Final pass for each criteria name. Only elements still offered by a running
                // product stay in each group, and TOTAL_COUNT is recomputed. A criteria name whose
                // available set is empty is removed from the response.
                Iterator<Map.Entry<String, HashSet<String>>> iterator = criteriaNameVsAvailableElementsMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, HashSet<String>> entry = iterator.next();
                    String criteriaName = entry.getKey();
                    if (criteriaNameVsAvailableElementsMap.containsKey(criteriaName) && responseJSON.has(criteriaName)) {
                        HashSet<String> overallElementSet = criteriaNameVsAvailableElementsMap.get(criteriaName);
                        if (overallElementSet != null && !overallElementSet.isEmpty()) {
                            JSONObject reportCriteria = responseJSON.getJSONObject(criteriaName);
                            JSONArray groupArray = reportCriteria.getJSONArray("GROUP_DATA");
                            HashMap<String, JSONObject> selectedElementData = criteriaNameVsSelElementsMap.get(criteriaName);
                            HashSet<String> selectedGroupData = criteriaNameVsSelGroupsMap.get(criteriaName);
                            Set<String> selectedElementSet = selectedElementData != null ? selectedElementData.keySet() : null;
                            JSONArray finalSelectedElements = new JSONArray();
                            for (int i = 0; i < groupArray.length(); i++) {
                                JSONObject groupObject = groupArray.getJSONObject(i);
                                JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                JSONArray finalElementsArray = new JSONArray();
                                for (int j = 0; j < elementsArray.length(); j++) {
                                    if (elementsArray.getJSONObject(j) != null) {
                                        JSONObject elementObject = elementsArray.getJSONObject(j);
                                        String elementId = String.valueOf(elementObject.get("ELEMENT_ID"));
                                        if (overallElementSet.contains(elementId)) {
                                            finalElementsArray.put(elementObject);
                                            // An element is preselected when it was saved and its
                                            // group was not saved as a whole group, or when
                                            // selectAllElementsByDefault is true. Example: saved
                                            // elements e1,e3 and saved group g1, with e1 in g1 and
                                            // e3 in g2: only e3 becomes a selected element.
                                            if ((selectedElementSet != null && selectedElementSet.contains(elementId)) && (selectedGroupData == null || !selectedGroupData.contains(groupObject.get("GROUP_ID").toString()))
                                                    || selectAllElementsByDefault) {
                                                finalSelectedElements.put(elementObject.get("ELEMENT_ID"));
                                            }
                                        }
                                    }
                                }
                                groupObject.put("ELEMENTS", finalElementsArray);
                                groupObject.put("TOTAL_COUNT", finalElementsArray.length());
                            }
                            if (criteriaNameVsAvailableGroupsMap.containsKey(criteriaName)) {
                                HashSet<String> groupIdsSet = criteriaNameVsAvailableGroupsMap.get(criteriaName);
                                if (groupIdsSet.size() > 0) {
                                    JSONArray selectedGroupsArray = new JSONArray();
                                    for (String groupId : groupIdsSet) {
                                        selectedGroupsArray.put(groupId);
                                    }
                                    // Only saved groups that some product still offers are
                                    // reported back as selected groups.
                                    reportCriteria.put("SELECTED_GROUPS", selectedGroupsArray);
                                }
                            }
                            reportCriteria.put("SELECTED_ELEMENTS", finalSelectedElements);
                        } else {
                            responseJSON.remove(criteriaName);
                        }
                    }
                }
                for (int i = 0; i < tabsArray.length(); i++) {
                    JSONObject tabJson = tabsArray.getJSONObject(i);
                    boolean isAdvancedConfiguration = tabJson.optBoolean("IS_ADVANCED_CONFIGURATION");
                    if (!isAdvancedConfiguration) {
                        // Same criteria-based cleanup as the add form. RULE_DATA is also removed
                        // when the criteria name never reached the response, and the
                        // removeNotAvailableMessage marker also counts as a reason to drop the
                        // device notice.
                        if (!tabJson.has("CRITERIA_NAME") && tabJson.get("SOURCE_SELECTION") != JSONObject.NULL) {
                            tabJson.remove("REPORT_GROUP_LIST");
                        } else {
                            String criteriaName = tabJson.optString("CRITERIA_NAME", null);
                            if (!responseJSON.has(criteriaName) && tabJson.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                tabJson.remove("REPORT_GROUP_LIST");
                                tabJson.remove("RULE_DATA");
                            } else if ((criteriaName != null) || (tabJson.has("REPORT_GROUP_LIST") && tabJson.getJSONArray("REPORT_GROUP_LIST").length() > 0) || tabJson.optBoolean("removeNotAvailableMessage")) {
                                tabJson.remove("deviceNotAvailable");
                            }
                        }
                        tabJson.remove("removeNotAvailableMessage");
                        if(isTabEmpty(tabJson)) {
                            // Removing index i shifts the next tab into position i. Decrementing
                            // first makes the loop's increment land on that same index again, so
                            // no tab is skipped.
                            tabsArray.remove(i--);
                        }
                    } else {
                        // PRODUCT_LIST is already an array by now, having been converted in the
                        // product-ordering loop above.
                        JSONArray products = tabJson.getJSONArray("PRODUCT_LIST");
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject productObject = products.getJSONObject(j);
                            if (!productObject.has("CRITERIA_NAME") && productObject.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                tabJson.remove("REPORT_GROUP_LIST");
                            } else {
                                String    criteriaName = productObject.optString("CRITERIA_NAME", null);
                                if(!responseJSON.has(criteriaName) && productObject.get("SOURCE_SELECTION") != JSONObject.NULL) {
                                    productObject.remove("REPORT_GROUP_LIST");
                                } else if ((criteriaName != null) || (productObject.has("REPORT_GROUP_LIST") && productObject.getJSONArray("REPORT_GROUP_LIST").length() > 0)) {
                                    productObject.remove("deviceNotAvailable");
                                }
                            }
                            tabJson.remove("removeNotAvailableMessage");
                        }
                    }
                }
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return responseJSON;
    }

    // Moves the product with the given id to priority 1, shifting the products ahead of it down by one.
    private static void updatePriorityId(JSONObject productList, long productId) {
        // Scans every entry. If the product id appears more than once, the last match in key order
        // is moved.
        JSONObject targetObject = null;
        long oldPriorityId = -1;
        for (String priorityId : productList.keySet()) {
            JSONObject productObject = productList.getJSONObject(priorityId);
            if (productObject.getLong("PRODUCT_ID") == productId) {
                targetObject = productObject;
                oldPriorityId = Long.parseLong(priorityId);
            }
        }
        if (targetObject == null) {
            return;
        }
        // Each existing lower priority moves up into the slot last vacated. Keys 1:A, 2:B, 3:C
        // with C chosen give 1:C, 2:A, 3:B. With gaps, keys 1,3,5 and the product at 5 give
        // 1:product, 3:old 1, 5:old 3.
        long i = oldPriorityId;
        for (long sourceId = oldPriorityId - 1; sourceId >= 1; sourceId--) {
            String targetId = String.valueOf(i);
            if (productList.has(String.valueOf(sourceId))) {
                productList.put(targetId, productList.getJSONObject(String.valueOf(sourceId)));
                i = sourceId;
            }
        }
        productList.put(String.valueOf(1), targetObject);
    }

    /**
     * Copies the criteria name of the first matching report group into tabJSON. When the group's
     * CRITERIA_NAME is null, the put removes the key instead of storing a value.
     */
    private static void updateCriteriaName(Criteria complianceReportGroupVsTabCriteria, DataObject reportGroupVsTabDataObject, JSONObject tabJSON) throws DataAccessException {
        Row complianceReportGroupVsTabRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroupVsTab", complianceReportGroupVsTabCriteria);
        if (complianceReportGroupVsTabRow != null) {
            Long componentId = (Long) complianceReportGroupVsTabRow.get("COMPONENT_ID");
            Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
            Row reportGroupRow = reportGroupVsTabDataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
            tabJSON.put("CRITERIA_NAME", reportGroupRow.get("CRITERIA_NAME"));
        }
    }

    /**
     * Deletes one layout's ADSLayout row and its policy's schedules. Returns true when a layout
     * row was deleted. A null or zero layout or user id gives 7427, and a layout this user may not
     * delete gives 7426. Non-admins only match their own layouts. With the EXTENSION feature off,
     * predefined policies are excluded by the query. With it on, a predefined policy qualifies
     * only when it has an installed-extension row.
     */
    private static boolean deleteCompliance(Long layoutId, Long userId) throws Exception {
        boolean status = false;
        Long policyID = 0L;
        boolean isExtensionFeatureEnabled = ObjectFactory.getInstance().getFeatureAdapter().isEnabled("EXTENSION");
        
        if (layoutId != null && layoutId != 0 && userId != null && userId != 0) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
            if(isExtensionFeatureEnabled) {
                selectQuery.addJoin(new Join("CompliancePolicy", "FwComplianceVsInstalledExtension", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, 1));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), false, 0));
            }
            if (!UserHandler.isAdmin(userId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
            }
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Proceeds when the policy is custom, or the extension feature is off (the query
            // already excluded predefined rows), or the extension join returned rows. Anything
            // else gives 7426.
            if (dataObject != null && (!(boolean) dataObject.getFirstValue("CompliancePolicy", "IS_PREDEFINED") || !isExtensionFeatureEnabled ||  dataObject.containsTable("FwComplianceVsInstalledExtension"))) {
                if (dataObject.containsTable("CompliancePolicy")) {
                    Row compliancePolicyRow = dataObject.getRow("CompliancePolicy");
                    if (compliancePolicyRow != null) {
                        // The policy id stays 0 when no policy row is present, and that 0 is what
                        // goes to the schedule cleanup.
                        policyID = (Long) compliancePolicyRow.get("POLICY_ID");
                    }
                }
                if (dataObject.containsTable("ADSLayout")) {
                    Row adsLayoutRow = dataObject.getRow("ADSLayout");
                    if (adsLayoutRow != null) {
                        CommonUtil.getPersistence().delete(adsLayoutRow);
                        status = true;
                        ComplianceHandler.deleteScheduleOnComplianceDelete(policyID);
                    }
                }
                return status;
            } else {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
        } else {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Turns a tab's container rows into report group JSON. A group is kept only when its
     * component, module component and report group rows all exist in the data object and its
     * product is supported. Normal groups are appended directly. Advanced groups are collected per
     * product id and added as one map at the end. A non-null selectedComponentIdList marks the
     * groups as selected, attaches saved REPORT_CRITERIA and collects their component ids;
     * predefined layouts also get IS_DISABLED.
     */
    private static void addReportGroupsData(Iterator<Row> tabVsContainerRows, DataObject dataObject, ArrayList<Long> selectedComponentIdList, JSONObject tabJSON, JSONArray reportGroupList, boolean isPredefinedCompliance, ADSResourceBundle adsResourceBundle) throws DataAccessException, JSONException, BaseStatusCode {
        boolean isAdvancedConfiguration = ComplianceHandler.isComplianceAdvancedConfigurationSupported() && tabJSON.optBoolean("IS_ADVANCED_CONFIGURATION", false);
        JSONObject reportGroupVsProductList = new JSONObject();
        while (tabVsContainerRows.hasNext()) {
            JSONObject reportGroupJSON = null;
            Row tabVsContainerRow = tabVsContainerRows.next();
            Long containerId = (Long) tabVsContainerRow.get("CONTAINER_ID");
            Criteria containerVsComponentCriteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, 0);
            Row containerVsComponentRow = dataObject.getRow("ADSContainerVsComponent", containerVsComponentCriteria);
            Long componentId = null;
            if (containerVsComponentRow != null) {
                componentId = (Long) containerVsComponentRow.get("COMPONENT_ID");
                if (selectedComponentIdList != null) {
                    selectedComponentIdList.add(componentId);
                }
                Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0);
                Row moduleComponentRow = dataObject.getRow("ADSModuleVsComponent", moduleComponentCriteria);
                Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
                Row reportGroupRow = dataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
                if (reportGroupRow != null && moduleComponentRow != null) {
                    // Advanced tabs take groups for any product. Otherwise a group is taken when
                    // it has no ComplianceTabVsProducts rows, or when its product is the current
                    // one.
                    if (isAdvancedConfiguration || !dataObject.getDataObject(dataObject.getTableNames(), reportGroupRow).containsTable("ComplianceTabVsProducts") || reportGroupRow.get("PRODUCT_ID").equals(CommonUtil.getProductId())) {
                        if (ComplianceUtil.isProductSupported((Long) reportGroupRow.get("PRODUCT_ID"), true)) {
                            reportGroupJSON = new JSONObject();
                            String subHeadName = (String) reportGroupRow.get("SUB_HEAD_NAME");
                            String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");
                            JSONArray additionalCriteriaArray = new JSONArray();
                            Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId, 0);
                            Iterator<Row> reportGroupToAdditionalCriteriaIterator = dataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
                            while (reportGroupToAdditionalCriteriaIterator.hasNext()) {
                                JSONObject additionalCriteriaObject = new JSONObject();
                                Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
                                Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
                                String multiGroupName = (String) reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
                                String parentCompName = (String) reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
                                // When several additional-criteria rows carry a parent component
                                // name, the last one read sets ADDITIONAL_CRITERIA_COMPONENT_NAME.
                                if (parentCompName != null) {
                                    reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
                                }
                                if (multiGroupName != null) {
                                    additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
                                }
                                if (criteriaComponentId != null) {
                                    additionalCriteriaObject.put("CRITERIA_COMPONENT_ID", criteriaComponentId.toString());
                                    Row criteriaComponentRow = dataObject.getRow("ComplianceAdditionalCriteriaComponent", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                                    if (criteriaComponentRow != null) {
                                        String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
                                        String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
                                        String componentName = (String) criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
                                        additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
                                        additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
                                        additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
                                        // Only the DATABASE data source, matched ignoring case,
                                        // loads field rows. Field ids become strings, and
                                        // non-blank display names are localized through the
                                        // bundle.
                                        if (componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
                                            JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                                            for (int i = 0; i < criteriaFields.length(); i++) {
                                                JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
                                                if (criteriaFieldRow.has("CRITERIA_COMPONENT_ID")) {
                                                    criteriaFieldRow.put("CRITERIA_COMPONENT_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_COMPONENT_ID")));
                                                }
                                                if (criteriaFieldRow.has("CRITERIA_FIELD_ID")) {
                                                    criteriaFieldRow.put("CRITERIA_FIELD_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_FIELD_ID")));
                                                }
                                                if (criteriaFieldRow.has("DISPLAY_NAME")) {
                                                    String displayName = criteriaFieldRow.optString("DISPLAY_NAME", null);
                                                    if (displayName != null && !displayName.trim().isEmpty()) {
                                                        criteriaFieldRow.put("DISPLAY_NAME", adsResourceBundle.getString(displayName));
                                                    }
                                                }
                                            }
                                            additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
                                        }
                                    }
                                }
                                additionalCriteriaArray.put(additionalCriteriaObject);
                            }
                            reportGroupJSON.put("ADDITIONAL_CRITERIA", additionalCriteriaArray);

                            if (!isAdvancedConfiguration && !tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
                                tabJSON.put("subHead", subHeadName);
                            }
                            reportGroupJSON.put("GROUP_NAME", groupName);
                            reportGroupJSON.put("GROUP_ID", componentId.toString());
                            if (selectedComponentIdList != null) {
                                // The saved group criteria are found by component id alone.
                                // IS_SELECTED is true whether or not a saved criteria row exists.
                                Criteria reportGroupCriteriaObject = new Criteria(Column.getColumn("ComplianceReportGroupCriteria", "COMPONENT_ID"), componentId, 0);
                                Row reportGroupCriteriaRow = dataObject.getRow("ComplianceReportGroupCriteria", reportGroupCriteriaObject);
                                if (reportGroupCriteriaRow != null) {
                                    JSONObject reportGroupCriteria = new JSONObject((String) reportGroupCriteriaRow.get("REPORT_CRITERIA"));
                                    reportGroupJSON.put("REPORT_CRITERIA", reportGroupCriteria);
                                }
                                reportGroupJSON.put("IS_SELECTED", true);
                                if (isPredefinedCompliance) {
                                    reportGroupJSON.put("IS_DISABLED", true);
                                }
                            } else {
                                reportGroupJSON.put("IS_SELECTED", false);
                            }
                        }
                    }
                }
            }
            if (reportGroupJSON != null && reportGroupJSON.length() != 0) {
                if (isAdvancedConfiguration) {
                    Row complianceReportGroupRow = dataObject.getRow("ComplianceReportGroup", new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0));
                    JSONObject productReportDetails = new JSONObject();
                    Long productId = (Long) complianceReportGroupRow.get("PRODUCT_ID");
                    if (!reportGroupVsProductList.has(productId.toString())) {
                        productReportDetails.put("subHead", complianceReportGroupRow.get("SUB_HEAD_NAME"));
                        productReportDetails.put("REPORT_GROUP_LIST", new JSONArray().put(reportGroupJSON));
                        reportGroupVsProductList.put(productId.toString(), productReportDetails);
                    } else {
                        reportGroupVsProductList.getJSONObject(productId.toString()).getJSONArray("REPORT_GROUP_LIST").put(reportGroupJSON);
                    }
                } else {
                    reportGroupList.put(reportGroupJSON);
                }
            }
        }
        // The product map is added only when no plain groups were appended, and callers read it at
        // index 0. Example: groups for products 101 and 102 give one element, {"101":{subHead,
        // REPORT_GROUP_LIST:[...]}, "102":{...}}.
        if (reportGroupList.isEmpty() && !reportGroupVsProductList.isEmpty()) {
            reportGroupList.put(reportGroupVsProductList);
        }
    }

    /**
     * Adds one catalogue report-group-to-tab row to tabsJson under the tab's ORDER. The tab entry
     * is created on first sight; for advanced tabs the whole product list is created and the group
     * goes into the entry for this row's product. Normal tabs mapped to another product are
     * skipped. showReportList is computed once per target and cached in it. Each group is added
     * unselected, and REPORT_GROUP_LIST is attached only while the list is shown.
     */
    private static void addSingleReportGroupRow(Row reportGroupVsTabRow, JSONObject tabsJson, DataObject dataObject, ArrayList<Long> runningProductList, ArrayList<Long> requiredProducts, Locale locale, HttpServletRequest request) throws JSONException, DataAccessException {
        JSONObject tabJSON = null;
        Long tabId = (Long) reportGroupVsTabRow.get("TAB_ID");
        Row complianceTabRow = dataObject.getRow("ComplianceTabs", new Criteria(Column.getColumn("ComplianceTabs", "TAB_ID"), tabId, 0));
        Row tabVsProductRow = dataObject.getRow("ComplianceTabVsProducts", complianceTabRow);
        boolean isAdvancedConfiguration = ComplianceHandler.isComplianceAdvancedConfigurationSupported() && tabVsProductRow != null;
        if (!isAdvancedConfiguration && (tabVsProductRow != null && !tabVsProductRow.get("PRODUCT_ID").equals(CommonUtil.getProductId()))) {
            return;
        }
        String tabName = (String) complianceTabRow.get("TAB_NAME");
        Integer order = (Integer) complianceTabRow.get("ORDER");
        JSONArray reportGroupList = null;
        boolean showReportList = false;
        JSONObject reportGroupJSON = new JSONObject();
        Long componentId = (Long) reportGroupVsTabRow.get("COMPONENT_ID");
        Criteria moduleComponentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, 0);
        Row moduleComponentRow = dataObject.getRow("ADSModuleVsComponent", moduleComponentCriteria);
        Criteria componentToReportGroupCriteria = new Criteria(Column.getColumn("ComplianceReportGroup", "COMPONENT_ID"), componentId, 0);
        Row reportGroupRow = dataObject.getRow("ComplianceReportGroup", componentToReportGroupCriteria);
        // When product promotion is supported, groups of unsupported products are still added, so
        // they can appear on the form.
        if (ComplianceHandler.isProductPromotionSupported() || ComplianceUtil.isProductSupported((Long) reportGroupRow.get("PRODUCT_ID"), true)) {
            if (tabsJson.has(order.toString())) {
                tabJSON = tabsJson.getJSONObject(order.toString());
                // For an advanced tab seen before, the target switches to the product entry whose
                // PRODUCT_ID equals this row's product. If none matches, the tab object itself
                // stays the target.
                if (isAdvancedConfiguration) {
                    JSONObject productList = tabJSON.getJSONObject("PRODUCT_LIST");
                    for (String priorityId : productList.keySet()) {
                        if (tabVsProductRow.get("PRODUCT_ID").equals(productList.getJSONObject(priorityId).optLong("PRODUCT_ID"))) {
                            tabJSON = productList.getJSONObject(priorityId);
                            break;
                        }
                    }
                }
                if (tabJSON.has("REPORT_GROUP_LIST")) {
                    reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
                } else {
                    reportGroupList = new JSONArray();
                }
            } else {
                tabJSON = new JSONObject();
                reportGroupList = new JSONArray();
                tabJSON.put("ORDER", order);
                JSONObject currentTabObject = new JSONObject();
                if (isAdvancedConfiguration) {
                    Criteria tabAdvancedConfigruationRowCriteria = new Criteria(Column.getColumn("ComplianceTabs", "TAB_NAME"), tabName, 0);
                    Iterator<Row> complianceTabVsProductIterator = dataObject.getRows("ComplianceTabVsProducts", tabAdvancedConfigruationRowCriteria);
                    JSONObject productList = new JSONObject();
                    tabJSON.put("IS_ADVANCED_CONFIGURATION", true);
                    tabJSON.put("TAB_NAME", tabName);
                    // TAB_ID here carries the ORDER value, not the ComplianceTabs id. Product
                    // entries copy it through getLong, which parses the string.
                    tabJSON.put("TAB_ID", order.toString());
                    while (complianceTabVsProductIterator.hasNext()) {
                        Row complianceTabVsProductRow = complianceTabVsProductIterator.next();
                        Row tabRow = dataObject.getRow("ComplianceTabs", complianceTabVsProductRow);
                        JSONObject productObject = new JSONObject();
                        String priorityId = updateTabDetails(productObject, tabRow, complianceTabVsProductRow, false, false);
                        productObject.put("TAB_ID", tabJSON.getLong("TAB_ID"));
                        // The entry for this row's own product is remembered, so it becomes the
                        // target once the tab is registered.
                        if (tabVsProductRow.get("PRODUCT_ID").equals(productObject.optLong("PRODUCT_ID"))) {
                            currentTabObject = productObject;
                        }
                        productList.put(priorityId, productObject);

                    }
                    tabJSON.put("PRODUCT_LIST", productList);
                } else {
                    tabJSON.put("TAB_NAME", tabName);
                    tabJSON.put("TAB_ID", order.toString());
                    tabJSON.put("SELECTOR_DISPLAY_NAME", (String) complianceTabRow.get("SELECTOR_DISPLAY_NAME"));
                    tabJSON.put("SOURCE_SELECTION", (String) complianceTabRow.get("SOURCE_SELECTION") == null ? JSONObject.NULL : (String) complianceTabRow.get("SOURCE_SELECTION"));
                }
                tabsJson.put(order.toString(), tabJSON);
                if (!currentTabObject.isEmpty()) {
                    tabJSON = currentTabObject;
                }
            }
            if (reportGroupRow != null && moduleComponentRow != null) {
                // Set once per target. A null column becomes JSON null so that has() still reports
                // the key and later rows do not overwrite it.
                if (!tabJSON.has("CRITERIA_NAME")) {
                    tabJSON.put("CRITERIA_NAME", reportGroupRow.get("CRITERIA_NAME") != null ? reportGroupRow.get("CRITERIA_NAME") : JSONObject.NULL);
                }
                String subHeadName = (String) reportGroupRow.get("SUB_HEAD_NAME");
                String groupName = (String) moduleComponentRow.get("COMPONENT_NAME");
                Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), tabName, 0);
                // The first group seen for a target decides showReportList. Later groups reuse the
                // cached value, which the pruning passes read and then remove.
                if (!tabJSON.has("showReportList")) {
                    if (requiredProducts.size() == 1 && runningProductList.size() == 1 && CommonUtil.isSameProduct(runningProductList.get(0))) {
                        showReportList = true;
                        ComplianceUtils.setDeviceNotAvailableMessage(tabJSON);
                    } else if (isAdvancedConfiguration) {
                        HashMap<String, HashSet<Long>> productIdsMap = new HashMap<>();
                        Long productId = tabJSON.getLong("PRODUCT_ID");
                        HashSet<Long> productIdsForReport = new HashSet<>();
                        productIdsForReport.add(productId);
                        productIdsMap.put("productIdsForReport", productIdsForReport);
                        productIdsMap.put("productIdsForAnalysis", new HashSet<>());
                        showReportList = ComplianceHandler.getComponentAvailability(productIdsMap, runningProductList, tabJSON, locale);
                    } else {
                        HashMap<String, HashSet<Long>> productIdsInTab = ComplianceUtils.getProductIdsInTab(criteria, 
                                tabJSON.optBoolean("IS_SECURITY_POSTURE") || ComplianceUtil.isAnalysisSupported(null, tabJSON, UserHandler.getUserId(), request));
                        if(ComplianceHandler.isOnlySameProductReportsAllowed()) {
                            HashSet<Long> productIdsForReport = productIdsInTab.get("productIdsForReport");
                            // Under the same-product restriction, only the current product is
                            // counted among the report products before availability is checked.
                            productIdsForReport.removeIf(productId -> !productId.equals(CommonUtil.getProductId()));
                        }
                        showReportList = ComplianceHandler.getComponentAvailability(productIdsInTab, runningProductList, tabJSON, locale);
                    }
                    tabJSON.put("showReportList", showReportList);
                } else {
                    showReportList = (boolean) tabJSON.get("showReportList");
                }
                JSONArray additionalCriteriaArray = new JSONArray();
                Criteria reportGroupToAdditionalCriteria = new Criteria(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "COMPONENT_ID"), componentId, 0);
                Iterator<Row> reportGroupToAdditionalCriteriaIterator = dataObject.getRows("ComplianceReportGroupVsCriteriaComponent", reportGroupToAdditionalCriteria);
                while (reportGroupToAdditionalCriteriaIterator.hasNext()) {
                    JSONObject additionalCriteriaObject = new JSONObject();
                    Row reportGroupToAdditionalCriteriaRow = reportGroupToAdditionalCriteriaIterator.next();
                    Long criteriaComponentId = (Long) reportGroupToAdditionalCriteriaRow.get("CRITERIA_COMPONENT_ID");
                    String multiGroupName = (String) reportGroupToAdditionalCriteriaRow.get("CRITERIA_MULTI_GROUP_NAME");
                    String parentCompName = (String) reportGroupToAdditionalCriteriaRow.get("PARENT_COMPONENT_NAME");
                    if (parentCompName != null) {
                        reportGroupJSON.put("ADDITIONAL_CRITERIA_COMPONENT_NAME", parentCompName);
                    }
                    if (multiGroupName != null) {
                        additionalCriteriaObject.put("CRITERIA_MULTI_GROUP_NAME", multiGroupName);
                    }
                    if (criteriaComponentId != null) {
                        // CRITERIA_COMPONENT_ID is stored here as a number, while the edit path
                        // stores it as a string.
                        additionalCriteriaObject.put("CRITERIA_COMPONENT_ID", criteriaComponentId);
                        Row criteriaComponentRow = dataObject.getRow("ComplianceAdditionalCriteriaComponent", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaComponent", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                        if (criteriaComponentRow != null) {
                            String componentType = (String) criteriaComponentRow.get("CRITERIA_UI_COMPONENT_TYPE");
                            String componentDataSource = (String) criteriaComponentRow.get("CRITERIA_DATA_SOURCE");
                            String componentName = (String) criteriaComponentRow.get("CRITERIA_COMPONENT_NAME");
                            additionalCriteriaObject.put("CRITERIA_UI_COMPONENT_TYPE", componentType);
                            additionalCriteriaObject.put("CRITERIA_COMPONENT_NAME", componentName);
                            additionalCriteriaObject.put("CRITERIA_DATA_SOURCE", componentDataSource);
                            if (componentDataSource != null && componentDataSource.equalsIgnoreCase("DATABASE")) {
                                JSONArray criteriaFields = JSONUtil.getTableDataAsJSON("ComplianceAdditionalCriteriaFields", new Criteria(Column.getColumn("ComplianceAdditionalCriteriaFields", "CRITERIA_COMPONENT_ID"), criteriaComponentId, 0));
                                for (int i = 0; i < criteriaFields.length(); i++) {
                                    JSONObject criteriaFieldRow = criteriaFields.getJSONObject(i);
                                    if (criteriaFieldRow.has("CRITERIA_COMPONENT_ID")) {
                                        criteriaFieldRow.put("CRITERIA_COMPONENT_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_COMPONENT_ID")));
                                    }
                                    if (criteriaFieldRow.has("CRITERIA_FIELD_ID")) {
                                        criteriaFieldRow.put("CRITERIA_FIELD_ID", String.valueOf(criteriaFieldRow.get("CRITERIA_FIELD_ID")));
                                    }
                                    if (criteriaFieldRow.has("DISPLAY_NAME")) {
                                        String displayName = criteriaFieldRow.optString("DISPLAY_NAME", null);
                                        if (displayName != null && !displayName.trim().isEmpty()) {
                                            criteriaFieldRow.put("DISPLAY_NAME", ComplianceUtils.getMessage(locale, displayName));
                                        }
                                    }
                                }
                                additionalCriteriaObject.put("CRITERIA_FIELDS", criteriaFields);
                            }
                        }
                    }
                    additionalCriteriaArray.put(additionalCriteriaObject);
                }
                reportGroupJSON.put("ADDITIONAL_CRITERIA", additionalCriteriaArray);
                if (!tabJSON.has("subHead") && subHeadName != null && !subHeadName.isEmpty()) {
                    tabJSON.put("subHead", subHeadName);
                }
                reportGroupJSON.put("GROUP_NAME", groupName);
                reportGroupJSON.put("GROUP_ID", componentId.toString());
                reportGroupJSON.put("IS_SELECTED", false);
            }
            // When the tab already had a REPORT_GROUP_LIST, the group is appended to that same
            // array. A new array is attached only when showReportList is true.
            reportGroupList.put(reportGroupJSON);
            if (showReportList) {
                tabJSON.put("REPORT_GROUP_LIST", reportGroupList);
            }
        }
    }

    /**
     * Stages a new tab for a layout: the ADSLayoutTabs row, an ADSLayoutLHS row at the given
     * priority, an endpoint mapping when an endpoint implementation exists, a criteria row when
     * TAB_CRITERIA has non-empty GROUP_DATA, and one container per entry of REPORT_GROUP_LIST. A
     * missing REPORT_GROUP_LIST throws a JSONException. Nothing is persisted here; the caller's
     * update writes it all.
     */
    private static void addNewTabDataToDataObject(Row layoutRow, JSONObject tabJSON, DataObject newDataObject, ArrayList<String> overallReportGroupList, int priorityId) throws Exception {
        JSONObject tabCriteria = tabJSON.optJSONObject("TAB_CRITERIA");
        String tabName = tabJSON.optString("TAB_NAME", null);
        Row newTabRow = new Row("ADSLayoutTabs");
        newTabRow.set("TAB_NAME", tabName);
        newTabRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
        newDataObject.addRow(newTabRow);
        // The generated tab id is only a placeholder value before persistence. The LHS, endpoint
        // and criteria rows reference it so they stay linked once inserted.
        UniqueValueHolder tabId = (UniqueValueHolder) newTabRow.get("TAB_ID");
        Row newLayoutLhsRow = new Row("ADSLayoutLHS");
        newLayoutLhsRow.set("TAB_ID", tabId);
        newLayoutLhsRow.set("PRIORITY_ID", priorityId);
        newLayoutLhsRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
        newDataObject.addRow(newLayoutLhsRow);
        EndpointInterface endPoint = ObjectFactory.getEndpoint();
        if (endPoint != null) {
            endPoint.addFwLayoutTabsVsEndpoints(tabId, newDataObject);
        }
        if (tabCriteria != null && tabCriteria.has("GROUP_DATA") && tabCriteria.getJSONArray("GROUP_DATA").length() > 0) {
            Row newComplianceCategoryCriteriaRow = new Row("ComplianceCategoryCriteria");
            newComplianceCategoryCriteriaRow.set("TAB_ID", newTabRow.get("TAB_ID"));
            newComplianceCategoryCriteriaRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
            newComplianceCategoryCriteriaRow.set("REPORT_CRITERIA", tabCriteria);
            newDataObject.addRow(newComplianceCategoryCriteriaRow);
        }
        JSONArray reportGroupList = tabJSON.getJSONArray("REPORT_GROUP_LIST");
        for (int j = 0; j < reportGroupList.length(); j++) {
            JSONObject reportGroup = reportGroupList.getJSONObject(j);            
            // Group names are recorded only when the update path passes a list, which it later
            // uses for its container and criteria cleanup.
            if (overallReportGroupList != null) {
                overallReportGroupList.add(reportGroup.optString("GROUP_NAME", null));
            }
            addNewReportGroupToDataObject(layoutRow, newTabRow, reportGroup, newDataObject, j + 1);
        }
    }

    /**
     * Stages a container and its tab link for one report group at the given priority, then looks
     * the component up in the database by name, and by GROUP_ID as well when one is given. If the
     * component is found, it adds the container-to-component row and, for non-empty
     * REPORT_CRITERIA, a saved criteria row stored as a string. If not, the container is staged
     * with no component link.
     */
    private static void addNewReportGroupToDataObject(Row layoutRow, Row newTabRow, JSONObject reportGroup, DataObject newDataObject, int priorityId) throws JSONException, DataAccessException {
        String groupName = reportGroup.optString("GROUP_NAME", null);
        JSONObject groupCriteria = reportGroup.optJSONObject("REPORT_CRITERIA");
        Row newContainerRow = new Row("ADSLayoutContainers");
        newContainerRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
        newContainerRow.set("CONTAINER_NAME", groupName);
        newDataObject.addRow(newContainerRow);
        Row newTabVsContainerRow = new Row("ADSTabVsContainer");
        newTabVsContainerRow.set("TAB_ID", newTabRow.get("TAB_ID"));
        newTabVsContainerRow.set("CONTAINER_ID", newContainerRow.get("CONTAINER_ID"));
        newTabVsContainerRow.set("PRIORITY_ID", priorityId);
        newDataObject.addRow(newTabVsContainerRow);
        Criteria componentCriteria = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"), groupName, 0);
        if (reportGroup.has("GROUP_ID")) {
            componentCriteria = componentCriteria.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), reportGroup.get("GROUP_ID"), 0));
        }       
        
        // The component lookup is a fresh database read, not a search of the staged DataObject.
        DataObject dataObject = CommonUtil.getPersistence().get("ADSModuleVsComponent", componentCriteria);
        if (dataObject != null && dataObject.containsTable("ADSModuleVsComponent")) {
            Row componentRow = dataObject.getRow("ADSModuleVsComponent");
            Row newContainerVsComponentRow = new Row("ADSContainerVsComponent");
            newContainerVsComponentRow.set("CONTAINER_ID", newContainerRow.get("CONTAINER_ID"));
            newContainerVsComponentRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
            newContainerVsComponentRow.set("MODULE_ID", componentRow.get("MODULE_ID"));
            newDataObject.addRow(newContainerVsComponentRow);
            if (groupCriteria != null && groupCriteria.length() != 0) {
                Row newReportGroupCriteriaRow = new Row("ComplianceReportGroupCriteria");
                newReportGroupCriteriaRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                newReportGroupCriteriaRow.set("LAYOUT_ID", layoutRow.get("LAYOUT_ID"));
                newReportGroupCriteriaRow.set("REPORT_CRITERIA", groupCriteria.toString());
                newDataObject.addRow(newReportGroupCriteriaRow);
            }
        }
    }

    /**
     * Loads the predefined layout with its criteria tables. If no predefined layout id is found,
     * the lookup returns 0 and the query runs with no criteria.
     */
    private static DataObject getPredefinedComplianceDataObject() throws DataAccessException {
        SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
        Long predefinedLayoutId = getPredefinedComplianceLayoutId();
        Criteria criteria = null;
        if (predefinedLayoutId != null && predefinedLayoutId != 0) {
            criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), predefinedLayoutId, 0);
        }
        selectQuery.setCriteria(criteria);
        return CommonUtil.getPersistence().get(selectQuery);
    }

    /**
     * Returns the LAYOUT_ID of the first ADSLayout row among predefined policies, or 0 when there
     * is none.
     */
    private static Long getPredefinedComplianceLayoutId() throws DataAccessException {
        Long layoutId = 0L;
        SelectQueryImpl selectQuery = ComplianceUtils.getSelectQueryWithComplianceCriteriaTables(true);
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"), true, 0);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        if (dataObject != null && dataObject.containsTable("ADSLayout")) {
            Row layoutRow = dataObject.getRow("ADSLayout");
            layoutId = (Long) layoutRow.get("LAYOUT_ID");
        }
        return layoutId;
    }

    /**
     * Looks up the product ids of a tab and asks ComplianceHandler whether its components are
     * available. Any exception is logged and treated as not available.
     */
    private static boolean getComponentAvailability(Criteria criteria, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale, HttpServletRequest request) throws JSONException {
        try {
            HashMap<String, HashSet<Long>> productIdsInTab = ComplianceUtils.getProductIdsInTab(criteria, 
                    responseJSON.optBoolean("IS_SECURITY_POSTURE") || ComplianceUtil.isAnalysisSupported(null, responseJSON, UserHandler.getUserId(), request));
            return ComplianceHandler.getComponentAvailability(productIdsInTab, runningProductList, responseJSON, locale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting componentAvailability : ", e);
        }
        return false;
    }

    /**
     * Builds the catalogue query for enabled report groups, starting from ComplianceReportDetails
     * and joining the groups, additional criteria components and fields, module components and
     * tabs. Rows are sorted by criteria component order, then field order, then tab order. The
     * product mapping table is joined only when ComplianceHandler includes advanced configuration
     * tables.
     */
    private static SelectQuery getComplianceReportGroupQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComplianceReportDetails"));
        String[] componentArray = {"COMPONENT_ID"};
        String[] tabArray = {"TAB_ID"};
        String[] criteriaComponentArray = {"CRITERIA_COMPONENT_ID"};
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ComplianceReportDetails", "ComplianceReportGroup", componentArray, componentArray, 1));
        selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsCriteriaComponent", componentArray, componentArray, 1));
        selectQuery.addJoin(new Join("ComplianceReportGroupVsCriteriaComponent", "ComplianceAdditionalCriteriaComponent", criteriaComponentArray, criteriaComponentArray, 1));
        selectQuery.addJoin(new Join("ComplianceAdditionalCriteriaComponent", "ComplianceAdditionalCriteriaFields", criteriaComponentArray, criteriaComponentArray, 1));
        selectQuery.addJoin(new Join("ComplianceReportGroup", "ADSModuleVsComponent", componentArray, componentArray, 1));
        selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", componentArray, componentArray, 1));
        selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", tabArray, tabArray, 1));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceReportGroupVsCriteriaComponent", "ORDER"),true));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceAdditionalCriteriaFields", "ORDER"),true));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ComplianceTabs", "ORDER"),true));
        if (ComplianceHandler.includeAdvancedConfigurationTables()) {
            selectQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, 1));
        }
        Criteria criteria = new Criteria(Column.getColumn("ComplianceReportGroup", "IS_ENABLED"), true, 0);
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
    
    /**
     * True when at most one enabled policy is counted: 1 enabled gives true, 2 give false. When
     * restricted security-posture layout names are configured, the layout join is added and a
     * LAYOUT_NAME criteria over those names is applied to the count.
     */
    private static boolean isLastCompliance() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CompliancePolicy"));
        Criteria criteria = new Criteria(Column.getColumn("CompliancePolicy", "IS_ENABLED"), Boolean.TRUE, 0);
        List<String> layoutNames = ComplianceHandler.getRestrictedSecurityPosturePolicies();
        if (!layoutNames.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutNames.toArray(), 9));
            selectQuery.addJoin(new Join("CompliancePolicy", "ADSLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        }
        selectQuery.addSelectColumn(new Column("CompliancePolicy", "*"));
        selectQuery.setCriteria(criteria);

        long count = DBUtilHandler.getTotalCount(selectQuery);
        return count <= 1;
    }

    /**
     * For every tab whose CRITERIA_NAME matches the given name, ignoring case, one of three things
     * happens. A product CUSTOM_MESSAGE on a tab with rules becomes an unavailable notice.
     * OVERWRITE_CRITERIA true copies the product's criteria fields into the tab. A product
     * criteria name that differs from the tab's produces the unsupported-version notice. Returns
     * the overwriting criteria name, or the input name.
     */
    private static String handleTabsJsonBasedOnReportCriteria(JSONObject tabsJson, JSONObject reportCriteriaFromProduct, String criteriaName, Long productId, Locale locale) {
        String overwriteCriteria = criteriaName;
        Iterator it = tabsJson.keys();
        while (it.hasNext()) {
            String order = String.valueOf(it.next());
            JSONObject tabJson = tabsJson.getJSONObject(order);
            String criteriaNameFromTab = tabJson.optString("CRITERIA_NAME");
            // optString gives an empty string for a tab without CRITERIA_NAME, so such tabs only
            // match an empty criteria name.
            if (!criteriaNameFromTab.equalsIgnoreCase(criteriaName)) {
                continue;
            }
            if (reportCriteriaFromProduct.has("CUSTOM_MESSAGE") && tabJson.has("RULE_DATA")) {
                JSONObject deviceNotAvailable = new JSONObject();
                deviceNotAvailable.put("availability", false);
                deviceNotAvailable.put("displayText", reportCriteriaFromProduct.getString("CUSTOM_MESSAGE"));
                tabJson.put("deviceNotAvailable", deviceNotAvailable);

            } else if (reportCriteriaFromProduct.has("OVERWRITE_CRITERIA") && reportCriteriaFromProduct.optBoolean("OVERWRITE_CRITERIA", false)) {
                tabJson.put("CRITERIA_NAME", reportCriteriaFromProduct.get("CRITERIA_NAME"));
                tabJson.put("SELECTOR_DISPLAY_NAME", reportCriteriaFromProduct.get("SELECTOR_DISPLAY_NAME"));
                tabJson.put("SOURCE_SELECTION", (String) reportCriteriaFromProduct.get("SOURCE_SELECTION") == null ? JSONObject.NULL : reportCriteriaFromProduct.get("SOURCE_SELECTION"));
                // The name is taken from the product's criteria, so callers that use the return
                // value re-key their maps under it.
                overwriteCriteria = reportCriteriaFromProduct.optString("CRITERIA_NAME");
            } else if (reportCriteriaFromProduct.has("CRITERIA_NAME") && !(reportCriteriaFromProduct.getString("CRITERIA_NAME").equals(criteriaNameFromTab)) ) {
                JSONObject deviceNotAvailable = new JSONObject();
                deviceNotAvailable.put("availability", false);
                deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, "ads.compliance.product_version_unsupported", CommonUtil.getProductDisplayName(productId)));
                tabJson.put("deviceNotAvailable", deviceNotAvailable);
            }
        }
        return overwriteCriteria;
    }
    
    /**
     * A tab counts as empty when it has no rules, no non-empty group list and neither unavailable
     * message. It also counts as empty when its SOURCE_SELECTION is missing or not JSON null while
     * CRITERIA_NAME is missing. Example: {SOURCE_SELECTION:"x"} with no criteria name is empty;
     * {SOURCE_SELECTION:null, REPORT_GROUP_LIST:[g]} is not.
     */
    private static boolean isTabEmpty(JSONObject tabJson) {
        return ((!tabJson.has("RULE_DATA") && (!tabJson.has("REPORT_GROUP_LIST") || tabJson.getJSONArray("REPORT_GROUP_LIST").length() == 0) && !tabJson.has("deviceNotAvailable") && !tabJson.has("componentNotAvailable"))
                || ((!tabJson.has("SOURCE_SELECTION") || !tabJson.get("SOURCE_SELECTION").equals(JSONObject.NULL)) && (!tabJson.has("CRITERIA_NAME") || tabJson.get("CRITERIA_NAME") == null)));
    }
}
