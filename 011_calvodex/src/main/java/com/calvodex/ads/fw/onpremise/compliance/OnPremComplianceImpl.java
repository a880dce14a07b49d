/*
 * Implements the on-premises compliance adapter for the compliance screens. It checks whether a
 * user may run compliance and schedule actions, and sorts the products behind a tab or report into
 * not integrated, not running, unauthorized, unsupported or usable. From those groups it writes
 * deviceNotAvailable and componentNotAvailable messages into the response JSON. It also tracks
 * exports: trackExportStatus polls each product until it completes, fails or times out, then
 * zipExportResult builds the final archive, and postExportProcess and saveHistoryAndSendMail
 * finish the job. The static productVsSupportedAPIS map is shared by every instance; it records
 * API probe successes and updateIntegratedProductCache clears it for one product.
 */
package com.calvodex.ads.fw.onpremise.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalyzerHandler;
import com.calvodex.ads.fw.common.compliance.analyzer.data.ComplianceData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.common.ComplianceDataFetcher;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.compliance.reporter.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.metrack.METrackerAdapter;
import com.calvodex.ads.fw.common.metrack.METrackerUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.ComplianceAnalyzerUtil;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.ruleAnalyzer.DocumentBasedRuleAnalyzer;
import com.calvodex.ads.fw.onpremise.compliance.schedule.ComplianceAnalyzerScheduleTask;
import com.calvodex.ads.fw.onpremise.compliance.schedule.ComplianceScheduleHandler;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.zoho.security.api.wrapper.ZipFileWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:OnPremises implementation of Compliance Adapter. Provides implementation for classes in OnPremises.
 */
public class OnPremComplianceImpl implements ComplianceAdapter {

    /**
     * Cache of API names per product id that isFeatureSupportedByProduct has found to answer.
     * Entries are added only after a successful probe, and updateIntegratedProductCache removes a
     * product's entry. A product whose probes failed therefore has no entry and is probed again on
     * its next check. Because the map is static, one instance's findings serve every other
     * instance too.
     */
    private static HashMap<Long, List<String>> productVsSupportedAPIS = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(OnPremComplianceImpl.class.getName());


    /**
     * Upper bound for tracking one export, read from the service property export.wait_interval
     * with a default of 3,600,000 ms (one hour). trackExportStatus uses half of it (30 minutes by
     * default) while nothing has completed or the export is same-product, and the full value once
     * progress stalls. A non-numeric property makes Long.parseLong throw while the instance is
     * constructed.
     */
    private final long waitInterval = Long.parseLong(ObjectFactory.getServiceProperty("export.wait_interval", String.valueOf(1 * 60 * 60 * 1000)));
    /**
     * Pause between polling rounds in trackExportStatus, read from export.sleep_interval with a
     * default of 5000 ms. With the defaults, a stalled export is polled roughly 720 times before
     * the full wait interval runs out.
     */
    private final long sleepInterval = Long.parseLong(ObjectFactory.getServiceProperty("export.sleep_interval", String.valueOf(5 * 1000)));
    private final int connectionReadTimeout = 50000;

    /**
     * Checks whether the given product is activated
     *
     * @return true if the product is activated
     */
    @Override
    public boolean isProductActivated(Long productId) {
        // Delegates to JumpToHandler. getComponentAvailability and getCategoryCriteria call the
        // activation checks directly, both through ComplianceHandler and through JumpToHandler.
        return JumpToHandler.isProductActivated(productId);
    }

    /**
     * Decides from the action name whether userId may perform it, and returns false for any action
     * not listed. Four actions are open to everyone. Compliance edit actions need an admin or the
     * owner of the ADSLayout row named in REQUIRED_DATA.LAYOUT_ID. Schedule edits need an admin or
     * the owner of the EXPORT_ID. Bulk schedule toggles and deletes defer to ExportScheduleUtil.
     * Any exception is logged and leaves the answer false, including a wrong object type or a
     * missing JSON key.
     */
    @Override
    public boolean isOperationAuthorized(Object object, String action, ResponseBuilder responseBuilder, long userId) {
        // Starts at false, so unknown actions, and any branch that throws before assigning, deny
        // access.
        boolean isAuthorized = false;
        switch (action) {
            case "LOAD_ADD_COMPLIANCE":
            case "CREATE_COMPLIANCE":
            case "saveViewFields":
            case "getExportReportList":
                isAuthorized = true;
                break;
            case "ENABLE_OR_DISABLE":
            case "EDIT_COMPLIANCE":
            case "UPDATE_COMPLIANCE":
            case "DELETE_COMPLIANCE":
                try {
                    if (UserHandler.isAdmin(userId)) {
                        isAuthorized = true;
                    } else {
                        JSONObject json = (JSONObject) object;
                        // A missing REQUIRED_DATA object or LAYOUT_ID throws a JSONException,
                        // which the generic catch below logs; the result then stays false.
                        Long layout_id = json.getJSONObject("REQUIRED_DATA").getLong("LAYOUT_ID");
                        // The two criteria are joined with and, so a row matches only when this
                        // layout id belongs to this user. A non-empty result at the next steps is
                        // taken as proof of ownership.
                        Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layout_id, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
                        DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
                        isAuthorized = !dataObject.isEmpty();
                    }
                } catch (DataAccessException dae) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", dae);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            case "addUpdateSchedule":
            case "editSchedule":
                try {
                    if (UserHandler.isAdmin(userId)) {
                        isAuthorized = true;
                    } else {
                        JSONObject json = (JSONObject) object;
                        // An EXPORT_ID marks an edit of an existing export schedule, which is
                        // checked for ownership against ExportScheduleConfigurations. Without it
                        // the request creates a new schedule, and any user is allowed to do that.
                        boolean isExportIDPresent = json.getJSONObject("SCHEDULE_REQUEST_PARAMS").has("EXPORT_ID");
                        if (isExportIDPresent) {
                            long Export_id = json.getJSONObject("SCHEDULE_REQUEST_PARAMS").getLong("EXPORT_ID");
                            Criteria criteria = new Criteria(new Column("ExportScheduleConfigurations","EXPORT_ID"), Export_id, 0)
                                    .and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, 0));
                            DataObject dataObject = CommonUtil.getPersistence().get("ExportScheduleConfigurations", criteria);
                            isAuthorized = !dataObject.isEmpty();
                        } else {
                            // No EXPORT_ID means a new schedule, so there is no existing owner to
                            // compare against.
                            isAuthorized = true;
                        }
                    }
                } catch (DataAccessException dae) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", dae);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            case "enableOrDisableSchedule":
            case "deleteSchedule":
                try {
                    JSONObject json = (JSONObject) object;
                    // The whole EXPORT_IDS array goes to one ownership check, so one id the user
                    // may not touch can decide the result for the entire batch.
                    isAuthorized = ExportScheduleUtil.isActionAllowed(json.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS"), userId);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            case "VIEW_RISK_POSTURE":
                try {
                    // Only admins may view the risk posture. For non-admins nothing is assigned,
                    // so the result stays false.
                    if (UserHandler.isAdmin(userId)) {
                        isAuthorized = true;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            default:
                break;
        }
        return isAuthorized;
    }

    @Override
    public void addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Passes straight through to ComplianceScheduleHandler. Ownership for addUpdateSchedule
        // and editSchedule is checked earlier in isOperationAuthorized, not here.
        ComplianceScheduleHandler.addOrUpdateSchedule(userId, reqJSONObject, locale,  responseBuilder);
    }

    @Override
    public void deleteSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Passes straight through. Callers reach this after isOperationAuthorized has validated
        // the EXPORT_IDS for deleteSchedule.
        ComplianceScheduleHandler.deleteSchedule(userId, reqJSONObject, responseBuilder);
    }

    @Override
    public void deleteScheduleOnComplianceDelete(Long policyID) {
        // Removes the schedules tied to a compliance policy when that policy is deleted, keyed
        // only by the policy id, with no user check.
        ComplianceScheduleHandler.deleteScheduleOnComplianceDelete(policyID);
    }

    /**
     * To retrieve the schedule information
     *
     * @param reqJSONObject - request json
     * @throws BaseStatusCode
     */

    @Override
    public void getScheduleInfo(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Passes straight through to ComplianceScheduleHandler, which fills responseBuilder with
        // the schedule data.
        ComplianceScheduleHandler.getScheduleInfo(userId, reqJSONObject, responseBuilder);
    }

    /**
     * To enable or disable the schedule
     *
     * @param reqJSONObject - request json
     * @throws BaseStatusCode,JSONException
     */
    @Override
    public void enableDisableSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        // Verifies that the user may act on every id in SCHEDULE_REQUEST_PARAMS.EXPORT_IDS before
        // the state of any schedule changes. If the check fails, the base status code 7426 is
        // thrown and no schedule is touched.
        boolean isActionAllowed = ExportScheduleUtil.isActionAllowed(reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS"), userId);
        if (isActionAllowed) {
            ComplianceScheduleHandler.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
            LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Mail Send Completed");
        } else {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    /**
     * Checks the availability of the products present in the tab and fills the response with the related messages.
     *
     * @param productIdsInTabMap
     * @return whether the report group list is to be shown
     * @throws JSONException
     */
    @Override
    public boolean getComponentAvailability(HashMap<String, HashSet<Long>> productIdsInTabMap, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale) throws JSONException {
        // Both map keys, productIdsForReport and productIdsForAnalysis, must be present: new
        // HashSet<>(null) throws a NullPointerException. The method merges both sets, sorts each
        // product into at most one failure group, writes deviceNotAvailable and
        // componentNotAvailable into responseJSON, and returns whether the report group list
        // should be shown.
        HashSet<Long> productIdsForReport = (HashSet<Long>) productIdsInTabMap.get("productIdsForReport");
        HashSet<Long> productIdsForAnalysis = (HashSet<Long>) productIdsInTabMap.get("productIdsForAnalysis");
        // The union drops duplicates. A product that appears in both the report and the analysis
        // set is therefore evaluated once, but it is still counted in both tallies by
        // getTotalInvalidProductsCount.
        HashSet<Long> productIdsInTab = new HashSet<>(productIdsForReport);
        productIdsInTab.addAll(productIdsForAnalysis);

        /*
         * Only the same product is present in the tab
         */
        if (productIdsInTab.size() == 1 && CommonUtil.isSameProduct(productIdsInTab.iterator().next())) {
            // A tab that holds only the same product skips every per-product check. It gets the
            // plain not-available message and the list stays visible.
            ComplianceUtils.setDeviceNotAvailableMessage(responseJSON);
            return true;
        }

        /*
         * Evaluate device availability and total invalid products count of all products present in tab
         */
        boolean showReportGroupList = true;
        HashSet<Long> notIntegratedProductsInTab = new HashSet<>();
        HashSet<Long> notRunningProductsInTab = new HashSet<>();
        HashSet<Long> unSupportedVersionProductsInTab = new HashSet<>();
        HashSet<Long> inValidComponentsInTab = new HashSet<>();
        HashSet<Long> unAuthorizedProductsInTab = new HashSet<>();
        JSONObject deviceNotAvailable = new JSONObject();
        // Each product is placed in at most one failure set, either by the continue on the
        // integration check or by the else-if chain below. The later totals rely on that to count
        // distinct products.
        for (Long productId : productIdsInTab) {

            try {
                // The same product is never treated as not integrated. Any other product that is
                // not integrated, or is integrated but not activated, is recorded and skips the
                // remaining checks.
                if (!CommonUtil.isSameProduct(productId) && (!ComplianceUtils.isProductIntegrated(productId) || !ComplianceHandler.isProductActivated(productId))) {
                    notIntegratedProductsInTab.add(productId);
                    continue;
                }

                // A product with child components may override the criteria name used in the
                // message key through OVERWRITE_CRITERIA. If the lookup fails, the error is logged
                // and the default criteria name from responseJSON is used.
                String overwriteCriteria = null;
                try {
                    if (hasChildComponents(productId)) {
                        JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, new JSONObject().put("GET_CRITERIA", true), true);
                        if (reportCriteria.has("OVERWRITE_CRITERIA")) {
                            overwriteCriteria = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception getting overwrite criteria from product. " + "Exception : ", ex);
                }
                // The product is checked in base-compliance mode, and in security-posture mode
                // when the response JSON already carries IS_SECURITY_POSTURE.
                boolean isSupportedVersion = isFeatureSupportedByProduct(productId, true, responseJSON.optBoolean("IS_SECURITY_POSTURE", false));
                boolean isValidComponent = ProductComponentUtil.isValidProduct(productId);
                // One deviceNotAvailable object is shared by every iteration and put into
                // responseJSON each time. A later product overwrites url and displayText, while
                // keys that a later product does not write keep the values an earlier product set.
                deviceNotAvailable.put("availability", false);
                // The first failing condition classifies the product, checked in this order:
                // running, user known to the product, valid component, supported version. For
                // example, a product that is stopped and also on an old version lands only in
                // notRunningProductsInTab.
                if (!runningProductList.contains(productId)) {
                    notRunningProductsInTab.add(productId);
                } else if (!ComplianceUtils.isUserAvailableInProduct(productId)) {
                    unAuthorizedProductsInTab.add(productId);
                } else if (!isValidComponent) {
                    inValidComponentsInTab.add(productId);
                } else if (!isSupportedVersion) {
                    unSupportedVersionProductsInTab.add(productId);
                } else if (!CommonUtil.isSameProduct(productId)) {
                    // Only a fully usable product reaches the last two branches. Its message key
                    // is the fixed prefix plus a criteria name: for example, the overwrite name
                    // CRIT gives ads.compliance.source_not_available.CRIT.
                    deviceNotAvailable.put("url", CommonUtil.getProductURL(productId));
                    deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + (overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON) : overwriteCriteria));
                } else {
                    //Same product cases
                    deviceNotAvailable.put("url", ComplianceHandler.getProductURL(productId));
                    String criteriaName = overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON) : overwriteCriteria;
                    deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
                }

                // This runs even for products that failed a check, so the response always holds
                // the latest state of the shared object, with availability false.
                responseJSON.put("deviceNotAvailable", deviceNotAvailable);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in getComponentAvailability", e);
            }
        }
        //Promotion details for the products which are not integrated
        if (!notIntegratedProductsInTab.isEmpty()) {
            Long primaryProduct = ComplianceUtil.getPrimaryProduct();
            if (ComplianceHandler.isProductPromotionSupported() || notIntegratedProductsInTab.contains(primaryProduct)) {
                JSONObject multipleComponentJSON = new JSONObject();
                JSONArray productsArray = new JSONArray();
                for (Long productId : notIntegratedProductsInTab) {
                    // This filter matters only when promotion is unsupported. In that mode every
                    // product except the primary one is skipped.
                    if (!ComplianceHandler.isProductPromotionSupported() && !productId.equals(primaryProduct)) {
                        continue;
                    }
                    JSONObject productJSON = new JSONObject();
                    String tagName = CommonUtil.getProductTagName(productId);
                    String displayName = CommonUtil.getProductDisplayName(productId);
                    productJSON.put("TAG_NAME", tagName);
                    productJSON.put("DISPLAY_NAME", displayName);
                    productJSON.put("IS_INTEGRATED", false);
                    productJSON.put("ICON_STYLE", CommonUtil.getProductIconStyle(productId));
                    try {
                        // An activated but unintegrated product gets a download link, taken from
                        // the bundle entry named by its tag. A product that is not activated gets
                        // a try-now link instead, and IS_ACTIVATED tells the client which kind it
                        // received.
                        if (JumpToHandler.isProductActivated(productId)) {
                            try {
                                ADSResourceBundle rb = I18N.getInstance().getBundle();
                                productJSON.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(tagName)));
                                productJSON.put("IS_ACTIVATED", true);
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception in getComponentAvailability", e);
                            }
                        } else {
                            String productName = CommonUtil.getProductName(productId.toString());
                            String activationUrl = CommonUtil.getProductParamValue("ACTIVATION_PROMOTION_URL");
                            // The configured activation URL is used as a prefix with the product
                            // name appended. Without it, the code falls back to the local
                            // Promotion.do page with the display name as pName.
                            if (activationUrl != null) {
                                activationUrl += productName;
                            } else {
                                activationUrl = "/Promotion.do?mTCall=unspecified&pName=" + displayName;
                            }
                            productJSON.put("TRY_NOW_URL", activationUrl);
                            productJSON.put("IS_ACTIVATED", false);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception in getComponentAvailability", e);
                    }
                    productsArray.put(productJSON);
                }
                multipleComponentJSON.put("products", productsArray);
                responseJSON.put("componentNotAvailable", multipleComponentJSON);
            }
        }
        /*
         * Validate if a tab is having all invalid products, then do not show tab options
         */
        int totalInvalidProductsCount = notIntegratedProductsInTab.size() + notRunningProductsInTab.size() + unAuthorizedProductsInTab.size() + unSupportedVersionProductsInTab.size() + inValidComponentsInTab.size();
        // Index 0 counts invalid products that belong to the report set and index 1 those in the
        // analysis set. A product in both sets adds one to each index.
        int[] invalidProductsCount = getTotalInvalidProductsCount(notIntegratedProductsInTab, notRunningProductsInTab, unAuthorizedProductsInTab,
                unSupportedVersionProductsInTab, inValidComponentsInTab, productIdsForReport, productIdsForAnalysis);

        // If every report product is not integrated, the list is hidden. No error text is built
        // here because the promotion cards above already explain the state. For example, report
        // {A, B} with both not integrated returns false.
        if (!productIdsForReport.isEmpty() && productIdsForReport.size() == notIntegratedProductsInTab.size()) // Products are in report tab and all are not integrated
        {
            showReportGroupList = false;
        } else if (totalInvalidProductsCount != 0 && (!(showReportGroupList = productIdsForReport.size() != invalidProductsCount[0])
                || productIdsForAnalysis.size() == invalidProductsCount[1])) {// Do not show ReportGroupList, all products are invalid in either Report or Analysis. So, show single error message
            // The condition above assigns showReportGroupList as a side effect: it stays true
            // while some report product is valid. The branch runs when all report products or all
            // analysis products are invalid. For example, report {A}, analysis {B, C} and invalid
            // {B, C} give counts [0, 2]; the flag stays true and the branch runs because 2 == 2.
            StringBuilder productNames = new StringBuilder();
            StringBuilder errorMessage = new StringBuilder();

            //Not running products
            if (!notRunningProductsInTab.isEmpty()) {
                for (Long productId : notRunningProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.manage.product_should_be_running"));
                // Clears the name buffer so the next group starts with an empty list instead of
                // continuing this one's names.
                productNames.setLength(0);
            }
            //Unauthorized products
            if (!unAuthorizedProductsInTab.isEmpty()) {
                for (Long productId : unAuthorizedProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productNames.toString()));
                productNames.setLength(0);
            }
            //Non integrated components
            if (!inValidComponentsInTab.isEmpty()) {
                for (Long productId : inValidComponentsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.admin.integration_settings.message.invalid_product_details", productNames.toString()));
                productNames.setLength(0);
            }
            //Discontinued versions
            if (!unSupportedVersionProductsInTab.isEmpty()) {
                for (Long productId : unSupportedVersionProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.compliance.product_version_unsupported", productNames.toString()));
                productNames.setLength(0);
            }
            // The shared deviceNotAvailable is replaced only when some group produced text. If
            // every invalid product was merely not integrated, the per-product message written in
            // the loop stays in place.
            if (!errorMessage.toString().isEmpty()) {
                deviceNotAvailable.put("displayText", errorMessage);
                responseJSON.put("deviceNotAvailable", deviceNotAvailable);
            }
        }
        // Also true when the report set is empty and no product was not integrated, because then
        // both sizes are 0.
        if (notIntegratedProductsInTab.size() == productIdsForReport.size()) {
            responseJSON.put("removeNotAvailableMessage", true);
        }
        // False only when every report product is not integrated, or when the else-if assignment
        // above found every report product invalid.
        return showReportGroupList;
    }

    /**
     * This method returns the invalid report and analysis products count
     *
     * @param notIntegratedProductsInTab
     * @param notRunningProductsInTab
     * @param unAuthorizedProductsInTab
     * @param unSupportedVersionProductsInTab
     * @param invalidComponentsInTab
     * @param productIdsForReport
     * @param productIdsForAnalysis
     * @return invalidProductsCountArray
     */
    private int[] getTotalInvalidProductsCount(HashSet<Long> notIntegratedProductsInTab, HashSet<Long> notRunningProductsInTab, HashSet<Long> unAuthorizedProductsInTab, HashSet<Long> unSupportedVersionProductsInTab, HashSet<Long> invalidComponentsInTab, HashSet<Long> productIdsForReport, HashSet<Long> productIdsForAnalysis) {
        // Merges all five failure sets and counts how many of those products are in the report set
        // and how many are in the analysis set. For example, invalid {A, B} with report {A} and
        // analysis {A, B} returns [1, 2].
        HashSet<Long> totalInvalidProducts = new HashSet<Long>(notIntegratedProductsInTab);
        totalInvalidProducts.addAll(notRunningProductsInTab);
        totalInvalidProducts.addAll(unAuthorizedProductsInTab);
        totalInvalidProducts.addAll(unSupportedVersionProductsInTab);
        totalInvalidProducts.addAll(invalidComponentsInTab);
        int invalidProducts[] = new int[2];
        for (Long productId : totalInvalidProducts) {
            invalidProducts[0] += productIdsForReport.contains(productId) ? 1 : 0;
            invalidProducts[1] += productIdsForAnalysis.contains(productId) ? 1 : 0;
        }
        return invalidProducts;
    }

    /**
     * Returns at once and does the work on a new thread. That thread sets the analyzer
     * credentials, starts the analysis schedules unless a run-now request has already started
     * them, waits for the analysis to finish, and then computes the percentages. Failures are only
     * logged on that thread, so the caller gets no error signal.
     */
    @Override
    public void percentageAnalysis(final long complianceId, final boolean isCustomCompliance, final boolean isRunNowTriggered) {
        final Thread percentageAnalysisThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ComplianceAnalyzerUtil.setUserCredentials();
                    if (!isRunNowTriggered) {
                        ComplianceSchedulerUtil.initiateAnalysisSchedules(complianceId, isCustomCompliance, null);
                    }
                    ComplianceSchedulerUtil.waitTillAnalysisCompletes(complianceId, isCustomCompliance);
                    analyzerPercentageCalculation(complianceId, isCustomCompliance);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception at calculating Analysis Percentage", e);
                }

            }
        });
        percentageAnalysisThread.start();
    }

    /**
     * Builds the analyzer results for the policy with source filtering off and stores the
     * compliance percentage. The result is inverted: true means an exception occurred and false
     * means success.
     */
    @Override
    public boolean analyzerPercentageCalculation(long complianceId, boolean isCustomCompliance) {
        boolean isExceptionThrown = false;
        try {
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            ComplianceData complianceData = new ComplianceData(complianceId, isCustomCompliance);
            complianceData.setSourceFilterAvailable(false);
            JSONArray actResults = ComplianceAnalyzerHandler.getComplianceAnalyzerActResults(complianceData, responseBuilder, resourceBundle, true, !complianceData.isSecurityPosturePolicy(), false);
            // A security posture policy computes its percentage against the SELECTED_ELEMENTS of
            // the first selected-elements entry. Missing entries fall back to empty JSON values
            // instead of throwing.
            if (!complianceData.isSecurityPosturePolicy()) {
                ComplianceAnalyzerHandler.calculatePercentage(actResults, complianceId);
            } else {
                ComplianceAnalyzerHandler.calculatePercentage(actResults, complianceId, complianceData.getSelectedElements().optJSONObject(0, new JSONObject()).optJSONArray("SELECTED_ELEMENTS", new JSONArray()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at calculating Analysis Percentage", e);
            isExceptionThrown = true;
        }
        return isExceptionThrown;
    }

    @Override
    public boolean isProductRunning(Long productId) {
        // Delegates to JumpToHandler. getCategoryCriteria instead uses
        // ComplianceUtils.isProductRunning for the same kind of check.
        return JumpToHandler.isProductRunning(productId);
    }

    /**
     * Has two modes. With a PRODUCT_ID, only that product's integration is checked before its
     * criteria are fetched. Otherwise every product of the tab or report is classified, and the
     * criteria of supported products are merged into one JSON. A deviceNotAvailable entry is then
     * chosen by priority, the result is also stored in reqJSON as REPORT_CRITERIA, and it is
     * returned.
     */
    @Override
    public JSONObject getCategoryCriteria(Long userId, JSONObject reqJSON, Locale locale) throws Exception {
        JSONObject criteriaJSON = null;
        boolean isAnalysisSupported = reqJSON.optBoolean("IS_ANALYSIS_SUPPORTED");
        boolean isSecurityPosture = reqJSON.optBoolean("IS_SECURITY_POSTURE");
        boolean isExportRequest = reqJSON.optBoolean("IS_EXPORT_REQUEST", false);
        // 0, the optLong default, means no single product was requested. The product list then
        // comes from the tab or report.
        Long productID = reqJSON.optLong("PRODUCT_ID", 0L);
        ArrayList<Long> integratedProductList = new ArrayList<>();
        ArrayList<Long> notIntegratedProductList = new ArrayList<>();
        ArrayList<Long> notRunningProductList = new ArrayList<>();
        ArrayList<Long> unSupportedProductList = new ArrayList<>();
        ArrayList<Long> notRunningChildProductComponentList = new ArrayList<>();
        ArrayList<Long> productIdList = null;
        ArrayList<Long> unAuthorizedProductList = new ArrayList<>();
        boolean isComponentNotAvailable = true;
        if (productID == 0)// Tabs
        {
            Criteria criteria = null;
            // TAB_ID wins over REPORT_ID. If neither key is present, criteria stays null and
            // getProductIdsInTab receives null.
            if (reqJSON.has("TAB_ID")) {
                Long tabId = reqJSON.optLong("TAB_ID", 0L);
                criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
            } else if (reqJSON.has("REPORT_ID")) {
                Long reportId = reqJSON.optLong("REPORT_ID", 0L);
                if (reqJSON.has("LAYOUT_ID")) {
                    // For a report, the report id criterion is always applied and a LAYOUT_ID
                    // narrows it further. DBUtil.andCriteria combines the two, and its first
                    // argument may still be null here.
                    criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), reqJSON.get("LAYOUT_ID"), 0);
                }
                criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, 0));
            }

            HashMap<String, HashSet<Long>> productIdsInTabMap = ComplianceUtils.getProductIdsInTab(criteria, isAnalysisSupported);
            // Only one of the two sets is used, the analysis set when IS_ANALYSIS_SUPPORTED is
            // true and the report set otherwise.
            productIdList = new ArrayList<>(productIdsInTabMap.get(isAnalysisSupported ? "productIdsForAnalysis" : "productIdsForReport"));
            // Holds the ELEMENT_IDs already present in the merged criteria. It lets a second
            // product add only new elements or update existing ones, instead of duplicating them.
            ArrayList availableElementIdList = new ArrayList();

            for (Long productId : productIdList) {
                // productID is reassigned before the zero check. After the loop it holds the last
                // id in the list, which may be 0. The not-available block below uses that last id
                // for hasChildComponents, the tag name and PRODUCT_ID.
                productID = productId;
                if (productId == 0)
                    continue;
                // && binds tighter than ||, so this reads: same product, or both integrated and
                // activated.
                boolean isProductIntegrated = CommonUtil.isSameProduct(productID) || ComplianceUtils.isProductIntegrated(productId) && ComplianceHandler.isProductActivated(productId);
                boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                boolean hasChildProdComp = ProductComponentUtil.getChildProductsCount(productId) > 0;
                boolean isChildProdCompRunning = false;
                // The child-component check runs only for a running product that has child
                // components. It passes SELECTED_COMPONENT, defaulting to -1 when absent.
                if (hasChildProdComp && isProductRunning) {
                    isChildProdCompRunning = isChildProdCompRunning(productId, reqJSON, reqJSON.optLong("SELECTED_COMPONENT", -1L));
                }
                // Every integrated product is recorded here even if it fails a later check. That
                // makes this list the denominator for the "all products are X" messages below.
                if (isProductIntegrated) {
                    integratedProductList.add(productId);
                }
                // The first failing check classifies the product, in this order: integrated,
                // running, child component running, user known, feature supported. A product that
                // passes all of them contributes criteria.
                if (!isProductIntegrated) {
                    notIntegratedProductList.add(productId);
                } else if (!isProductRunning) {
                    notRunningProductList.add(productId);
                } else if (hasChildProdComp && !isChildProdCompRunning) {
                    notRunningChildProductComponentList.add(productId);
                } else if (!ComplianceUtils.isUserAvailableInProduct(productId)) {
                    unAuthorizedProductList.add(productId);
                } else if (isFeatureSupportedByProduct(productId, !isAnalysisSupported, isSecurityPosture)){
                    // A single supported product is enough to clear the componentNotAvailable flag
                    // that the promotion block reports later.
                    isComponentNotAvailable = false;
                    JSONObject criteriaJSONForEachProduct = ComplianceUtils.getCategoryCriteriaForOverviewPage(productId, reqJSON);
                    // The first non-empty per-product criteria becomes the base object, set in the
                    // else-if below. Each later product is merged into the ELEMENTS of that base's
                    // first group; any other group is ignored.
                    if (criteriaJSON != null && criteriaJSON.length() > 0) {
                        if(criteriaJSONForEachProduct.has("GROUP_DATA")) {
                            try {
                                JSONArray groupArray = criteriaJSONForEachProduct.getJSONArray("GROUP_DATA");
                                if (groupArray.length() > 0) {
                                    JSONObject groupObject = groupArray.getJSONObject(0);
                                    JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                    for (int j = 0; j < elementsArray.length(); j++) {
                                        JSONObject elementObject = elementsArray.getJSONObject(j);
                                        String elementId = elementObject.optString("ELEMENT_ID", null);

                                        // For an element id already seen, only ADDITIONAL_CRITERIA
                                        // is copied onto the existing element, matched by
                                        // case-insensitive id, so the last product processed wins.
                                        // An unseen element is appended whole and its id recorded.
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
                                                            break; // Break the inner loop once the element is found and updated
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
                                LOGGER.log(Level.SEVERE, "JSON Exception occurred in OnPremComplianceImpl.getCategoryCriteria method ", ex);
                            }
                        }
                    } else if (criteriaJSONForEachProduct!= null && criteriaJSONForEachProduct.length() > 0) {
                        // The first product's JSON object itself becomes the result, so later
                        // merges change it in place.
                        criteriaJSON=criteriaJSONForEachProduct;
                        try {
                            JSONArray groupArray = criteriaJSON.optJSONArray("GROUP_DATA");
                            if (groupArray != null && groupArray.length() > 0) {
                                JSONObject groupObject = groupArray.getJSONObject(0);
                                JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                for (int j = 0; j < elementsArray.length(); j++) {
                                    JSONObject elementObject = elementsArray.getJSONObject(j);
                                    String elementId = elementObject.optString("ELEMENT_ID", null);
                                    // Records the base's element ids so later products can detect
                                    // duplicates. Only the first group is read, matching what the
                                    // merge branch updates.
                                    if (!availableElementIdList.contains(elementId)) {
                                        availableElementIdList.add(elementId);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            LOGGER.log(Level.SEVERE, "JSON Exception occurred in OnPremComplianceImpl.getCategoryCriteria method ", ex);
                        }

                    }
                } else {
                    // Failing the feature check puts the product in the unsupported list. It is
                    // not in notIntegratedProductList, so it gets no promotion card.
                    unSupportedProductList.add(productId);
                }

            }

        } else {
            // Single-product mode checks only integration, with no running, user or version
            // checks. A product that is not integrated leaves criteriaJSON null until the empty
            // object is made below.
            boolean isProductIntegrated = ComplianceUtils.isProductIntegrated(productID);
            if (!isProductIntegrated)
                notIntegratedProductList.add(productID);
            else {
                criteriaJSON = ComplianceUtils.getCategoryCriteriaForOverviewPage(productID, reqJSON);
            }
        }

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            JSONObject componentNotAvailableJSON = new JSONObject();
            // Guarantees an object to attach the status entries to, even when no product supplied
            // criteria.
            if (criteriaJSON == null) {
                criteriaJSON = new JSONObject();
            }
            // A stopped child component takes precedence over every other message. Only the first
            // affected product supplies the URL and, for exports, PRODUCT_ID.
            if (!notRunningChildProductComponentList.isEmpty()) {
                JSONObject deviceNotAvailable = new JSONObject();
                deviceNotAvailable.put("availability", false);
                if (isExportRequest) {
                    deviceNotAvailable.put("PRODUCT_ID", notRunningChildProductComponentList.get(0));
                }
                deviceNotAvailable.put("customUrl", getProductURL(notRunningChildProductComponentList.get(0)));
                deviceNotAvailable.put("customAnchor", "ads.compliance.managed_server_settings");
                deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_down");
                criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
            } else if (!unSupportedProductList.isEmpty() && (unSupportedProductList.size() == integratedProductList.size())) {
                JSONObject deviceNotAvailable = new JSONObject();
                StringBuffer productDisplayNames = new StringBuffer();
                JSONObject productVsStatusObject = new JSONObject();
                for (int i = 0; i < unSupportedProductList.size(); i++) {
                    Long productId = unSupportedProductList.get(i);
                    String productDisplayName = CommonUtil.getProductDisplayName(productId);
                    productDisplayNames.append(productDisplayName);
                    // The per-product status map is built for every request but attached only for
                    // exports. Each entry repeats the message for that single product's name.
                    productVsStatusObject.put(productId.toString(), ComplianceUtils.getMessage(locale, ProductComponentUtil.isValidProduct(unSupportedProductList.get(0)) ? "ads.compliance.product_version_unsupported" : "ads.admin.integration_settings.message.invalid_product_details", productDisplayName));
                    // Separators produce "A , B & C" for three names. At i = 0, i + 2 = 2 is not
                    // 3, so " , " is added; at i = 1, i + 2 = 3, so " & " is added; the last index
                    // adds nothing.
                    if (unSupportedProductList.size() != 0 && (i + 1) != unSupportedProductList.size()) {
                        if ((i + 2) == unSupportedProductList.size()) {
                            productDisplayNames.append(" & ");
                        } else {
                            productDisplayNames.append(" , ");
                        }
                    }
                }
                if (isExportRequest)
                    deviceNotAvailable.put("PRODUCTS", productVsStatusObject);
                deviceNotAvailable.put("availability", false);
                deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, ProductComponentUtil.isValidProduct(unSupportedProductList.get(0)) ? "ads.compliance.product_version_unsupported" : "ads.admin.integration_settings.message.invalid_product_details", productDisplayNames.toString()));
                criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
            } else {
                // The promotion cards follow the same filter as in getComponentAvailability.
                // componentNotAvailable is true unless some product reached the feature-supported
                // branch.
                if (!notIntegratedProductList.isEmpty()) {
                    Long primaryProduct = ComplianceUtil.getPrimaryProduct();
                    if (ComplianceHandler.isProductPromotionSupported() || notIntegratedProductList.contains(primaryProduct)) {
                        componentNotAvailableJSON.put("componentNotAvailable", isComponentNotAvailable);
                        componentNotAvailableJSON.put("multipleComponent", true);
                        JSONObject multipleComponentJSON = new JSONObject();
                        JSONArray productsArray = new JSONArray();
                        for (Long productId : notIntegratedProductList) {
                            if (!ComplianceHandler.isProductPromotionSupported() && !productId.equals(primaryProduct)) {
                                continue;
                            }
                            JSONObject productJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId);
                            String displayName = CommonUtil.getProductDisplayName(productId);
                            productJSON.put("TAG_NAME", tagName);
                            productJSON.put("DISPLAY_NAME", displayName);
                            productJSON.put("IS_INTEGRATED", false);
                            productJSON.put("ICON_STYLE",CommonUtil.getProductIconStyle(productId));
                            try {
                                if (JumpToHandler.isProductActivated(productId)) {
                                    try {
                                        productJSON.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(tagName)));
                                        productJSON.put("IS_ACTIVATED", true);
                                    } catch (Exception e) {
                                        LOGGER.log(Level.SEVERE, "Exception in getCategoryCriteria", e);
                                    }
                                } else {
                                    String productName = CommonUtil.getProductName(productId.toString());
                                    String activationUrl = CommonUtil.getProductParamValue("ACTIVATION_PROMOTION_URL");
                                    if (activationUrl != null) {
                                        activationUrl += productName;
                                    } else {
                                        activationUrl = "/Promotion.do?mTCall=unspecified&pName=" + displayName;
                                    }
                                    productJSON.put("TRY_NOW_URL", activationUrl);
                                    productJSON.put("IS_ACTIVATED", false);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "Exception in getCategoryCriteria", e);
                            }
                            productsArray.put(productJSON);
                        }
                        multipleComponentJSON.put("products", productsArray);
                        componentNotAvailableJSON.put("multiple", multipleComponentJSON);

                    }
                }
                // productIdList is null when a PRODUCT_ID was given, so that single product is
                // counted as the only product in the request.
                if (notIntegratedProductList.size() < (productIdList == null ? 1 : productIdList.size())) {
                    // The availability decision starts from the merged group data; a missing or
                    // empty GROUP_DATA means no criteria were returned.
                    JSONArray groupArrayFromDB = criteriaJSON.optJSONArray("GROUP_DATA");
                    ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
                    JSONObject reportCriteriaFromDB = criteriaHandler.getReportCriteria(reqJSON);
                    // In org.json a stored JSONObject.NULL equals null, so this is true only when
                    // CRITERIA_NAME is present and holds JSON null.
                    boolean isReportCriteriaNull = reportCriteriaFromDB.has("CRITERIA_NAME") && reportCriteriaFromDB.get("CRITERIA_NAME").equals(null);
                    boolean hasChildNode = false;
                    try {
                        hasChildNode = hasChildComponents(productID);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception while checking product is distributed or not ", e);
                    }
                    // No group data, together with a criteria name that is not null, means the
                    // source is unavailable. A criteria name that is null skips this message and
                    // falls through to the checks below.
                    if (!(isReportCriteriaNull) && ((groupArrayFromDB != null && groupArrayFromDB.length() == 0) || groupArrayFromDB == null)) {
                        String tagName = CommonUtil.getProductTagName(productID);
                        JSONObject deviceNotAvailable = new JSONObject();
                        if (isExportRequest) {
                            deviceNotAvailable.put("PRODUCT_ID", productID);
                        }
                        String criteriaName = ComplianceUtils.getCriteriaName(reqJSON);
                        JSONObject reportCriteria = new JSONObject();
                        // For products with child components, the product's own report criteria
                        // can replace the criteria name with OVERWRITE_CRITERIA or supply a
                        // CUSTOM_MESSAGE. The analysis flag is passed on when set.
                        if (hasChildNode) {
                            JSONObject requestJSON = new JSONObject();
                            requestJSON.put("GET_CRITERIA", true);
                            if (isAnalysisSupported) {
                                requestJSON.put("IS_ANALYSIS_SUPPORTED", true);
                            }
                            reportCriteria = ComplianceUtils.getReportCriteria(productID, requestJSON, true);
                            if (reportCriteria.has("OVERWRITE_CRITERIA")) {
                                criteriaName = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
                            }
                        }
                        deviceNotAvailable.put("availability", false);
                        // The display text is chosen in this order: the product's CUSTOM_MESSAGE,
                        // then the prefix plus the criteria name, then the prefix plus the product
                        // tag name.
                        if (reportCriteria.has("CUSTOM_MESSAGE")) {
                            deviceNotAvailable.put("displayText", reportCriteria.get("CUSTOM_MESSAGE"));
                        } else if (criteriaName != null) {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
                        } else {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + tagName);
                        }
                        // The url flag is set only when a LAYOUT_ID is present, the user may
                        // access that layout, and no custom message replaced the text.
                        if (reqJSON.has("LAYOUT_ID") && ComplianceUtils.isUserAccessAllowed(userId, Long.parseLong(reqJSON.get("LAYOUT_ID").toString())) && !reportCriteria.has("CUSTOM_MESSAGE")) {
                            deviceNotAvailable.put("url", "true");
                        }
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if(hasChildNode && reportCriteriaFromDB.has("SELECTED_ELEMENTS") && !reportCriteriaFromDB.getJSONArray("SELECTED_ELEMENTS").toString().contains(reqJSON.get("SELECTED_COMPONENT").toString())){
                        JSONObject deviceNotAvailable = new JSONObject();
                        deviceNotAvailable.put("availability", false);
                        deviceNotAvailable.put("url", "true");
                        deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_not_available");
                        if (isExportRequest) {
                            deviceNotAvailable.put("PRODUCT_ID", productID);
                        }
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else {
                        // Criteria exist and the selected component is covered, so the source is
                        // reported as available.
                        JSONObject deviceNotAvailable = new JSONObject();
                        deviceNotAvailable.put("availability", true);
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                        if (isExportRequest) {
                            deviceNotAvailable.put("PRODUCT_ID", productID);
                        }
                    }
                    // These checks run after the branch above and replace its entry. They apply
                    // when every integrated product is not running, when every one is
                    // unauthorized, or when the two groups together cover all of them.
                    if (!notRunningProductList.isEmpty() && (notRunningProductList.size() == integratedProductList.size())) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        JSONObject productVsStatusObject = new JSONObject();
                        for (Long productId : notRunningProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            String productDisplayName = CommonUtil.getProductDisplayName(productId);
                            productNames.append(productDisplayName);
                            productVsStatusObject.put(productId.toString(), productDisplayName + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running"));
                        }
                        if (isExportRequest)
                            deviceNotAvailable.put("PRODUCTS", productVsStatusObject);
                        deviceNotAvailable.put("displayText", productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running"));
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if (!unAuthorizedProductList.isEmpty() && (unAuthorizedProductList.size() == integratedProductList.size())) { //Products does not belong to current user
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        deviceNotAvailable.put("availability", false);
                        deviceNotAvailable.put("permissionNotAvailable", true);
                        JSONObject productVsStatusObject = new JSONObject();
                        for (Long productId : unAuthorizedProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            String productDisplayName = CommonUtil.getProductDisplayName(productId);
                            productNames.append(productDisplayName);
                            productVsStatusObject.put(productId.toString(), ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productDisplayName));
                        }
                        if (isExportRequest)
                            deviceNotAvailable.put("PRODUCTS", productVsStatusObject);
                        deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productNames.toString()));
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if (!notRunningProductList.isEmpty() && !unAuthorizedProductList.isEmpty() && (unAuthorizedProductList.size() + notRunningProductList.size() == integratedProductList.size())) { //Not Running and unauthorized combination
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        StringBuilder errorMessage = new StringBuilder();
                        //Not running products
                        for (Long productId : notRunningProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        errorMessage.append(productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running") + "<br><br>");
                        productNames.setLength(0);
                        //Unauthorized products
                        for (Long productId : unAuthorizedProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        errorMessage.append(ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productNames.toString()));
                        deviceNotAvailable.put("displayText", errorMessage);
                        deviceNotAvailable.put("availability", false);
                        deviceNotAvailable.put("permissionNotAvailable", true);
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    }


                }
            }
            // Always set. It is an empty object when no promotion cards were built.
            criteriaJSON.put("componentNotAvailable", componentNotAvailableJSON);

            // The criteria are also written back into the request so later steps on the same
            // reqJSON can read them.
            reqJSON.put("REPORT_CRITERIA", criteriaJSON);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JSON Exception occurred in OnPremComplianceImpl.trackExportStatus method ", e);
        }
        return criteriaJSON;
    }


    /**
     * The same product is always supported. Security posture accepts either of two APIs, and base
     * compliance needs GET_COMPLIANCE_DATA. With neither flag the list stays empty and the answer
     * is false. A cached API answers at once; otherwise each API is probed over REST and successes
     * are appended to the cache.
     */
    @Override
    public boolean isFeatureSupportedByProduct(Long productId, boolean isBaseCompliance, boolean isSecurityPosture) {

        List<String> apisToCheck = new ArrayList<String>();
        List<String> supportedAPIs = new ArrayList<String>();
        boolean isSupported = false;

        if (CommonUtil.isSameProduct(productId)) {
            return true;
        }

        if (isSecurityPosture) {
            apisToCheck.add("UPDATE_COMPLIANCE_SCHEDULE_HISTORY");
            apisToCheck.add("GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS");
        } else if (isBaseCompliance) {
            apisToCheck.add("GET_COMPLIANCE_DATA");
        }

        // Security posture also needs a minimum build, checked before the cache or any network
        // call. BUILD_NUMBER must be a String, and a build below the product's SECURITY_POSTURE
        // threshold returns false.
        if (isSecurityPosture && Long.valueOf((String) VersionManager.getCachedProductVersion(productId).get("BUILD_NUMBER")) < CommonUtil.getSupportedVersion(productId, "SECURITY_POSTURE")) {
            return false;
        }

        // On a cache hit, supportedAPIs refers to the cached list itself, so later adds in this
        // call go straight into the cached entry.
        if (productVsSupportedAPIS.containsKey(productId)) {
            supportedAPIs = productVsSupportedAPIS.get(productId);
            for (String apiToCheck : apisToCheck) {
                if (supportedAPIs.contains(apiToCheck)) {
                    return true;
                }
            }
        }

        try {
            for (String apiToCheck : apisToCheck) {
                try {
                    RestAPI restAPI = new RestAPI();
                    restAPI.execute(productId, apiToCheck, new Properties());
                    String responseText = restAPI.getResponseText();
                    // A null response or one containing the text 00000006 counts as not supported
                    // and moves on to the next API. Any JSON response marks the API as supported
                    // and ends the probing.
                    if (responseText == null || responseText.contains("00000006")) {
                        continue;
                    }
                    JSONObject responseJSON = restAPI.getResponseJSON();
                    if (responseJSON != null) {
                        supportedAPIs.add(apiToCheck);
                        isSupported = true;
                        break;
                    }
                } catch (Exception e) {
                    // An exception whose message contains 00000006 moves on to the next API. Any
                    // other exception is treated as proof that the API exists and counts as
                    // supported.
                    if (e.getMessage().contains("00000006")) {
                        continue;
                    } else {
                        supportedAPIs.add(apiToCheck);
                        isSupported = true;
                        break;
                    }
                }
            }
            // The map is written only after a success, so failed probes leave no entry and are
            // retried next time.
            if (isSupported) {
                List<String> supportedAPIList = new ArrayList<String>();
                if (productVsSupportedAPIS.containsKey(productId)) {
                    supportedAPIList = productVsSupportedAPIS.get(productId);
                }
                supportedAPIList.addAll(supportedAPIs);
                productVsSupportedAPIS.put(productId, supportedAPIList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at isFeatureSupportedByProduct", e);
        }
        return isSupported;
    }

    /**
     * Polls every product key of the export data with GET_STATUS until each one completes or
     * fails. A remote product returns zip bytes, which are saved and extracted or kept whole. The
     * same product streams its data and returns once complete. Rounds sleep sleepInterval apart
     * and end on timeout. The final archive is built only when the completed count reaches total
     * entries minus one.
     */
    @Override
    public void trackExportStatus(ComplianceExportData complianceExportData, ExportAdapter exportAdapter) throws Exception {
        long exportID = complianceExportData.getExportId();
        // The base path is the user folder plus the export folder plus a separator. Remote results
        // go into a sub-folder named after the export file.
        String exportBaseLocation = complianceExportData.getUserExportFolder() + complianceExportData.getExportFolder() + File.separator;
        if (!complianceExportData.isSameProduct()) {
            ZipOutputStream zos = (ZipOutputStream) complianceExportData.getOutputStream();
            complianceExportData.setOutputStream(zos);
        }
        ArrayList<File> filesToBeZipped = new ArrayList<File>();
        JSONObject exportData = complianceExportData.getExportData();
        // The product ids are the keys of the export data. Keys that are null or "0" are skipped
        // but never removed from the list.
        Iterator<String> productIdsIterator = exportData.keys();
        List<String> productIdsList = new ArrayList<String>();
        int exportedEntriesCount = 0;
        int currentExportedEntriesCount = 0;
        while (productIdsIterator.hasNext()) {
            productIdsList.add(productIdsIterator.next());
        }
        // Snapshot of the completed count, used to tell a stalled export from one that is still
        // progressing.
        long completedCount = exportAdapter.getCompletedCount(exportID);
        long startTime = complianceExportData.getStartedTime();
        while (productIdsList.size() > 0) {
            int i = 0;
            // A manual index is used because completed and failed products are removed in place.
            // Removal leaves the next product at the same index, which is why those branches
            // continue without incrementing.
            while (i < productIdsList.size()) {
                String productIdString = productIdsList.get(i);

                if(productIdString == null || "0".equals(productIdString)) {
                    i++;
                    continue;
                }

                JSONObject requestJSON = new JSONObject();
                Long productId = Long.parseLong(productIdString);
                Properties params = new Properties();
                // Stays "failure" when the call throws, which sends the product to the catch
                // block.
                String status = "failure";
                byte[] returnresponse = null;
                try {
                    requestJSON.put("EXPORT_OPERATION", "GET_STATUS");
                    requestJSON.put("EXPORT_ID", exportID);
                    requestJSON.put("IS_SCHEDULED" ,complianceExportData.isScheduled());
                    if(exportData.getJSONObject(productIdString).has("SELECTED_COMPONENT"))
                    {
                        requestJSON.put("SELECTED_COMPONENT",exportData.getJSONObject(productIdString).getLong("SELECTED_COMPONENT"));
                    }
                    // The status request is URL-encoded into the request parameter. Response
                    // headers are requested because remote products report export_status in the
                    // header.
                    params.put("request", URLEncoder.encode(requestJSON.toString()));
                    params.put("includeHeaders", "true");
                    LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Waiting for Report to Complete Export :: Going to Track Report Status ");
                    // A same-product export outside modes 4 and 5 wraps the output stream in a new
                    // zip stream on every poll. Other exports pass the existing stream unchanged.
                    JSONObject repsonseData = ComplianceHandler.getComplianceData(productId, "COMPLIANCE_EXPORT", requestJSON, params, (complianceExportData.isSameProduct()) && complianceExportData.getExportMode() != 4 && complianceExportData.getExportMode() != 5 ? new ZipOutputStream(new BufferedOutputStream(complianceExportData.getOutputStream())) : complianceExportData.getOutputStream());
                    LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Waiting for Report to Complete Export :: Report Export Status - {0} :: Old Exported Entries - {1} :: New Exported Entries - {2} :: Waiting Time :: {3} Seconds", new Object[]{repsonseData.optString("EXPORT_STATUS".toLowerCase()), exportedEntriesCount, repsonseData.optInt("EXPORTED_COUNT"), (System.currentTimeMillis() - complianceExportData.getStartedTime()) / 1000l});
                    // The same product reports its status in the body, defaulting to "FAILED".
                    // Only growth in EXPORTED_COUNT is credited: for example, a previous 10 and a
                    // new 25 add 15 exported entries.
                    if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
                        status = repsonseData.optString("EXPORT_STATUS".toLowerCase(), "FAILED");
                        currentExportedEntriesCount = repsonseData.optInt("EXPORTED_COUNT", currentExportedEntriesCount);
                        if (currentExportedEntriesCount > exportedEntriesCount) {
                            if (complianceExportData.isSameProduct())
                                complianceExportData.updateExportedEntries(currentExportedEntriesCount - exportedEntriesCount);
                            exportedEntriesCount = currentExportedEntriesCount;
                        }
                        LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Waiting for Report to Complete Export :: Updated Count :: Same Product");
                    } else {
                        // A remote product needs the sub-folder to exist before its zip is
                        // written. The bytes come from "response" and the status from the header's
                        // export_status, defaulting to "failed".
                        File file = new File(exportBaseLocation + complianceExportData.getExportFileName());
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        returnresponse = (byte[]) repsonseData.get("response");
                        JSONObject returnJSON = repsonseData.getJSONObject("header");
                        status = returnJSON != null ? returnJSON.optString("EXPORT_STATUS".toLowerCase(), "failed") : "failed";
                    }
                    if (status.equalsIgnoreCase("completed")) {
                        if (!com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
                            productIdsList.remove(productIdString);
                            String filePath = complianceExportData.getExportFileName();
                            // The zip is saved in the sub-folder as
                            // <exportFile>_<productName>.zip. With CREATE alone, the write starts
                            // at the beginning of any file already at that path.
                            Path path = SecurityFileUtil.getPath(exportBaseLocation + filePath + File.separator + complianceExportData.getExportFileName() + "_" + CommonUtil.getProductName(productId) + ".zip");
                            Files.write(path, returnresponse, StandardOpenOption.CREATE);
                            File file = path.toFile();
                            ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
                            // A valid unencrypted zip is extracted entry by entry, and a valid
                            // encrypted one is kept whole for the final archive. An invalid file
                            // is dropped. Each of the three cases counts as one exported entry.
                            if (file.exists() && zipFileEncryption.isValidZipFile() && !(zipFileEncryption.isEncrypted())) {
                                ZipFileWrapper zipFile = new ZipFileWrapper(file);
                                try {
                                    Path extractFolder = Paths.get(exportBaseLocation + filePath);
                                    Enumeration<? extends ZSecZipEntry> entries = zipFile.entries();
                                    while (entries.hasMoreElements()) {
                                        ZSecZipEntry entry =  entries.nextElement();
                                        String fileName = entry.getName();
                                        String exractedfile = exportBaseLocation + filePath + File.separator + fileName;
                                        // The product zip is opened as a zip file system for each
                                        // entry. The entry is then copied out by name.
                                        try (FileSystem zipfs = FileSystems.newFileSystem(path, null)) {
                                            Path externalFile = Paths.get(exractedfile);
                                            int count = 0;
                                            String  actualName = null;
                                            String  extension = null ;
                                            // Name clashes are resolved with a counter. If
                                            // summary.csv exists, the entry becomes
                                            // summary(0).csv, then summary(1).csv, and so on until
                                            // a free name is found.
                                            while (externalFile.toFile().exists()) {
                                                if(actualName == null && extension == null) {
                                                    actualName = FilenameUtils.getBaseName(fileName);
                                                    extension = FilenameUtils.getExtension(fileName);
                                                }
                                                exractedfile = exportBaseLocation + filePath + File.separator + actualName + "(" + count + ")." + extension;
                                                externalFile = Paths.get(exractedfile);
                                                count++;
                                            }
                                            // Entries whose final path falls outside the extract
                                            // folder, such as ../x.csv, are logged and skipped
                                            // instead of copied.
                                            if (!isInsideFolder(extractFolder, externalFile)) {
                                                LOGGER.log(Level.WARNING, "Skipping zip entry outside the export folder : {0}", fileName);
                                                continue;
                                            }
                                            Path pathInZipfile = zipfs.getPath(fileName);
                                            Files.copy(pathInZipfile, externalFile, StandardCopyOption.REPLACE_EXISTING);
                                            filesToBeZipped.add(new File( exractedfile));
                                        }
                                    }
                                } catch (java.lang.Error ex) {
                                    LOGGER.log(Level.SEVERE, "Zip Exception occurred in OnPremComplianceImpl.getScheduleInfo method ", ex);
                                } catch (ZipException ex) {
                                    LOGGER.log(Level.SEVERE, "Zip Exception occurred in OnPremComplianceImpl.getScheduleInfo method ", ex);
                                } finally {
                                    // The wrapper is closed whether extraction finished, hit a
                                    // ZipException or raised an Error.
                                    zipFile.close();
                                }
                                complianceExportData.updateExportedEntries(1);
                            } else if (zipFileEncryption.isValidZipFile() && zipFileEncryption.isEncrypted()) {
                                filesToBeZipped.add(file);
                                complianceExportData.updateExportedEntries(1);
                            } else if (!zipFileEncryption.isValidZipFile()) {
                                complianceExportData.updateExportedEntries(1);
                            }
                            // Entry removed from the list, so the next one is now at index i
                            continue;
                        } else {
                            // On completion, the same product hands back its zip stream as
                            // ZIP_OUTPUT_STREAM. That stream replaces the export's output stream,
                            // and a same-product export ends tracking here.
                            complianceExportData.setOutputStream(null);
                            complianceExportData.setOutputStream((OutputStream) repsonseData.get("ZIP_OUTPUT_STREAM"));
                            LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Report Export Completed :: Same Product");
                            if (complianceExportData.isSameProduct()) {
                                return;
                            }
                        }
                    } else if (status.equalsIgnoreCase("failed")) {
                        // A failed product is removed and counted as done so the rest can
                        // continue. For a same-product export the failure is thrown, and the catch
                        // below marks the export FAILED.
                        LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Report Export returned failed");
                        productIdsList.remove(productIdString);
                        complianceExportData.updateExportedEntries(1);
                        if (complianceExportData.isSameProduct()) {
                            throw new Exception("FAILED");
                        }
                        // Entry removed from the list, so the next one is now at index i
                        continue;
                    }
                } catch (Exception e) {
                    // Any error removes the product and counts it as one entry. A same-product
                    // export is marked FAILED and a generic exception is thrown to the caller.
                    LOGGER.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.trackExportStatus method ", e);
                    productIdsList.remove(productIdString);
                    complianceExportData.updateExportedEntries(1);
                    if (complianceExportData.isSameProduct()) {
                        exportAdapter.updateExportStatus(exportID, "FAILED");
                        throw new Exception("FAILED");
                    }
                }
                // Reached only by products still pending, and by a completed same-product entry in
                // an export that is not marked same-product.
                i++;
            }

            // While the export is same-product or nothing has completed, tracking stops after half
            // the wait interval (30 minutes by default). Otherwise, when the count has not moved
            // since the last round, it stops after the full interval measured from the last
            // progress.
            if (complianceExportData.isSameProduct() || exportAdapter.getCompletedCount(exportID) == 0) {
                if (startTime + waitInterval / 2 < System.currentTimeMillis()) {
                    exportAdapter.updateExportStatus(exportID, "STOPPED");
                    return;
                }
            } else {
                if (completedCount == exportAdapter.getCompletedCount(exportID)) {
                    if (startTime + waitInterval < System.currentTimeMillis()) {
                        LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Time Exceeds Wait Interval Marking Export as Stopped");
                        exportAdapter.updateExportStatus(exportID, "STOPPED");
                        return;
                    }
                } else {
                    // The check uses the old snapshot before it is refreshed. For example, with 5
                    // entries and a snapshot of 4 (total minus one), any further progress breaks
                    // out. With a snapshot of 3, the snapshot and the timer are reset instead.
                    if (completedCount == (exportAdapter.getTotalEntries(exportID) - 1)) {
                        break;
                    }
                    completedCount = exportAdapter.getCompletedCount(exportID);
                    startTime = System.currentTimeMillis();
                }
            }
            try {
                // An interrupt is only logged and polling continues with the next round.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.getComplianceData method ", e);
            }
        }


        // The archive is built only when the last snapshot equals total minus one. Same-product
        // exports never reach zipping because their data was streamed directly.
        if (completedCount == (exportAdapter.getTotalEntries(exportID) - 1)) {
            if (!complianceExportData.isSameProduct()) {
                zipExportResult(complianceExportData, filesToBeZipped, exportAdapter);
            }
        }
    }

    @Override
    public void postExportProcess(ComplianceExportData complianceExportData) {
        // If the export zip exists and the output file is not already a zip, the output file is
        // copied into the zip's root and deleted from the user folder. The output name then points
        // at the zip. Errors are logged at FINE.
        try {
            String userExportFolder = complianceExportData.getUserExportFolder();
            String exportBaseLocation = userExportFolder + complianceExportData.getExportFolder();
            Path path = Paths.get(exportBaseLocation + complianceExportData.getExportFileName() + ".zip");
            if (Files.exists(path) && !(complianceExportData.getOutFileName().endsWith("zip"))) {
                // The existing zip is opened as a file system, so Files.copy adds the file as a
                // root entry under its own name.
                FileSystem zipfs = FileSystems.newFileSystem(path, null);
                File overviewFile = SecurityFileUtil.getFile(userExportFolder + File.separator + complianceExportData.getOutFileName(), userExportFolder);
                Path externalFile = Paths.get(overviewFile.getAbsolutePath());
                Path pathInZipfile = zipfs.getPath(overviewFile.getName());
                Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
                zipfs.close();
                externalFile.getParent();
                complianceExportData.setOutFileName(complianceExportData.getExportFolder() + complianceExportData.getExportFileName() + ".zip");
                Files.deleteIfExists(externalFile);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occured while completing module Export", e);
        }
        LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Mail Send Completed");
    }

    @Override
    public boolean isPrimaryProductPromotionSupported() {
        // Fixed to false for the on-premises adapter.
        return false;
    }

    @Override
    public boolean isOnlySameProductReportsAllowed() {
        // Fixed to false: reports from products other than the same product are allowed.
        return false;
    }

    /**
     * Remote products are called over REST with the request URL-encoded. COMPLIANCE_EXPORT returns
     * raw connection bytes under "response" and headers under "header", which trackExportStatus
     * reads. Other APIs return the parsed JSON. The same product is served locally by the
     * registered data handler, or by ComplianceDataFetcher when none is registered. Any error
     * returns null.
     */
    @Override
    public JSONObject getComplianceData(Long productId, String apiName, JSONObject requestJSON, Properties params, OutputStream outputStream) {
        if (!CommonUtil.isSameProduct(productId)) {
            RestAPI restAPI = new RestAPI();
            params.put("request", URLEncoder.encode(requestJSON.toString()));
            try {
                if (!apiName.equals("COMPLIANCE_EXPORT")) {
                    restAPI.execute(productId, apiName, params);
                    return restAPI.getResponseJSON();
                } else {
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("response", restAPI.getConnectionData(productId, apiName, params));
                    responseJson.put("header", restAPI.getResponseHeaders());
                    return responseJson;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while getting compliance data : ", e);
            }
            return null;
        } else {
            ComplianceDataHandler complianceDatahandler = null;
            try {
                // The handler is looked up by key on each call. Export, analyzer-results and
                // run-analysis requests go to their own handler methods, and everything else falls
                // back to getComplianceData.
                complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
                if (complianceDatahandler != null) {
                    if (apiName.equals("COMPLIANCE_EXPORT")) {
                        return complianceDatahandler.getExportData(requestJSON, outputStream);
                    }
                    if (apiName.equals("GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS")) {
                        return complianceDatahandler.getRuleAnalyzerData(requestJSON);
                    }
                    if (apiName.equals("RUN_COMPLIANCE_ANALYSIS")) {
                        return complianceDatahandler.runAnalysis(requestJSON);
                    }
                    // The current user is added only when the request does not already name one,
                    // so a caller-supplied USER_ID is kept.
                    if (!requestJSON.has("USER_ID")) {
                        requestJSON.put("USER_ID", UserHandler.getUserId());
                    }
                    return complianceDatahandler.getComplianceData(requestJSON);
                } else {
                    return new ComplianceDataFetcher().getComplianceData(requestJSON);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.trackExportStatus method ", e);
            }
            return null;
        }
    }


    @Override
    public void postManagerProcess(JSONObject params) {
        // Only security posture or analysis-supported policies get an analysis schedule. A missing
        // flag reads as false.
        boolean isSecurityPosture = params.optBoolean("IS_SECURITY_POSTURE");
        boolean isAnalysisSupported = params.optBoolean("IS_ANALYSIS_SUPPORTED");
        if (isSecurityPosture || isAnalysisSupported) {
            createAnalysisSchedule(params);
        }
    }

    /**
     * Needs POLICY_ID and LAYOUT_NAME. Does nothing if the policy already has an analysis
     * schedule. Otherwise it builds a daily schedule at time 0 with its calendar in seconds, a
     * task bound to ComplianceAnalyzerScheduleTask, and a config row linking schedule and policy.
     * All rows are persisted with one add call, and any failure is rethrown as a RuntimeException.
     */
    @Override
    public void createAnalysisSchedule(JSONObject scheduleParams) {
        try {
            Long policyId = scheduleParams.getLong("POLICY_ID");
            
            /* 
             * Create analysis schedule if it does not exists 
             */ 
            if (DBUtil.getFirstRow("FWComplianceAnalysisScheduleConfiguration", new Criteria(Column.getColumn("FWComplianceAnalysisScheduleConfiguration", "COMPLIANCE_POLICY_ID"), policyId, 0)) == null) {
                String layoutName = scheduleParams.getString("LAYOUT_NAME");
                // Keeps only the part after the last dot: "a.b.PCI" becomes "PCI". A name without
                // a dot is kept whole because lastIndexOf returns -1 and the substring starts at
                // 0.
                layoutName = layoutName.substring(layoutName.lastIndexOf(".") + 1);

                /* 
                 * Populate common schedule tables
                 */
                JSONObject scheduleProps = new JSONObject();
                scheduleProps.put("SCHEDULE_NAME", "ComplianceAnalysisSchedule_" + layoutName);
                scheduleProps.put("DESCRIPTION", "");
                scheduleProps.put("SCHEDULE_FREQUENCY", "Daily");
                scheduleProps.put("TIME_OF_DAY", 0L);
                scheduleProps.put("MIN_OF_HOUR", 0L);
                DataObject scheduleDataObject = new WritableDataObject();
                SchedulerUtil.populateScheduleTables(scheduleProps, scheduleDataObject);

                /* 
                 * Set unit of time as seconds
                 */
                Row calendarRow = scheduleDataObject.getFirstRow("Calendar");
                calendarRow.set("UNIT_OF_TIME", "Seconds");
                scheduleDataObject.updateRow(calendarRow);

                Row scheduleRow = scheduleDataObject.getRow("Schedule");

                /*
                 * Populate task engine tables
                 */
                Row taskEngineTaskRow = new Row("TaskEngine_Task");
                taskEngineTaskRow.set("CLASS_NAME", ComplianceAnalyzerScheduleTask.class.getName());
                taskEngineTaskRow.set("TASK_NAME", "ComplianceAnalyzer_RunAnalysis_" + layoutName);
                scheduleDataObject.addRow(taskEngineTaskRow);

                Row taskInputRow = scheduleDataObject.getFirstRow("Task_Input");
                // Task_Input and Scheduled_Task are pointed at the new task row's TASK_ID inside
                // the same data object, so all rows are added together and stay linked.
                taskInputRow.set("TASK_ID", taskEngineTaskRow.get("TASK_ID"));

                /*
                 * Gap analysis add on not enabled for an analysis policy: set the admin status of the task input
                 */
                if (!ComplianceHandler.isGapAnalysisAddOnEnabled() && scheduleParams.optBoolean("IS_ANALYSIS_SUPPORTED")) {
                    taskInputRow.set("ADMIN_STATUS", 4);
                }
                scheduleDataObject.updateRow(taskInputRow);

                Row scheduleTaskRow = scheduleDataObject.getFirstRow("Scheduled_Task");
                scheduleTaskRow.set("TASK_ID", taskEngineTaskRow.get("TASK_ID"));
                scheduleDataObject.updateRow(scheduleTaskRow);

                /*
                 * Populate compliance analysis tables
                 */
                Row analysisScheduleRow = new Row("FWComplianceAnalysisScheduleConfiguration");
                // The config row takes the SCHEDULE_ID of the generated Schedule row.
                // getAnalyzerScheduleDetails later joins on that value to find the schedule by
                // policy.
                analysisScheduleRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                analysisScheduleRow.set("COMPLIANCE_POLICY_ID", policyId);
                scheduleDataObject.addRow(analysisScheduleRow);

                CommonUtil.getPersistence().add(scheduleDataObject);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean includeAdvancedConfigurationTables() {
        // Fixed to true: the advanced configuration tables are included even though advanced
        // configuration itself is reported unsupported below.
        return true;
    }

    @Override
    public boolean isComplianceAdvancedConfigurationSupported() {
        return false;
    }

    @Override
    public boolean isProductPromotionSupported() {
        // Fixed to true. With promotion supported, the availability methods list every
        // non-integrated product as a card, not only the primary one.
        return true;
    }

    @Override
    public boolean isIntegratedReportsSupportedOnly() {
        return false;
    }

    @Override
    public List<String> getRestrictedSecurityPosturePolicies() {
        // A new empty list on each call, so no security posture policy is restricted.
        return new ArrayList<>();
    }

    public void updateIntegratedProductCache(Long productId) {
        // Drops the cached API list so the next isFeatureSupportedByProduct call for this product
        // probes it again over REST.
        productVsSupportedAPIS.remove(productId);
    }

    /**
     * Always returns null. If IS_SAME_PRODUCT_STORAGE is true or absent, the local handler records
     * the history first. For the same product, the call is then forwarded to every other product
     * registered for apiName in ADSProductAPIs; otherwise only to the given product. Products that
     * are not integrated are skipped, and errors are logged.
     */
    public JSONObject updateComplianceScheduleHistory(Long productId, String apiName, JSONObject requestJSON, Properties params) {
        ComplianceDataHandler complianceDatahandler = null;
        try {
            List<Long> productIdList = new ArrayList<Long>();
            boolean isSameProductStorage = requestJSON.optBoolean("IS_SAME_PRODUCT_STORAGE", true);
            complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
            if (complianceDatahandler != null && isSameProductStorage) {
                complianceDatahandler.updateComplianceScheduleHistory(requestJSON);
            }
            if (CommonUtil.isSameProduct(productId)) {
                Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
                Iterator iterator = dataObject.getRows("ADSProductAPIs");
                while (iterator.hasNext()) {
                    Long productIdFromDB = (Long) ((Row) iterator.next()).get("PRODUCT_ID");
                    if (!CommonUtil.isSameProduct(productIdFromDB)) {
                        productIdList.add(productIdFromDB);
                    }
                }
            } else {
                productIdList.add(productId);
            }
            // One RestAPI instance and one URL-encoded request serve every target product. The
            // responses are read but discarded.
            RestAPI restAPI = new RestAPI();
            params.put("request", URLEncoder.encode(requestJSON.toString()));
            for (Long productID : productIdList) {
                if(CommonUtil.isProductIntegrated(productID)) {
                    restAPI.execute(productID, apiName, params);
                    restAPI.getResponseJSON();
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.updateComplianceScheduleHistory method ", e);
        }
        return null;
    }
    @Override
    public String getProductURL(Long productId) {
        // Delegates to CommonUtil. getCategoryCriteria uses it for the managed-server settings
        // link.
        return CommonUtil.getProductURL(productId);
    }

    @Override
    public boolean isProductIntegrated(Long productID) {
        return CommonUtil.isProductIntegrated(productID);
    }

    @Override
    public boolean isChildProdCompRunning(Long productId, JSONObject requestJson, long selectedComponent) {
        // Delegates to ProductComponentUtil. selectedComponent is -1 when the request named no
        // component.
        return ProductComponentUtil.isChildProdCompRunning(productId, requestJson, selectedComponent);
    }

    @Override
    public boolean hasChildComponents(Long productId) {
        return ProductComponentUtil.hasChildComponents(productId);
    }

    /**
     * Sets the output name to the export folder plus the file name plus .zip, and adds any
     * documents gathered by addDocumentToExport. A single encrypted zip is renamed to become the
     * archive as-is. Otherwise every file is written as an entry into the export output stream,
     * and each source file and then its folder are deleted. An IOException marks the export FAILED
     * and returns false.
     */
    private boolean zipExportResult(ComplianceExportData complianceExportData, ArrayList<File> filesToBeZipped, ExportAdapter exportAdapter) throws Exception {
        String exportBaseLocation = complianceExportData.getUserExportFolder() + complianceExportData.getExportFolder();
        String fileName = exportBaseLocation + complianceExportData.getExportFileName() + ".zip";
        complianceExportData.setOutFileName(complianceExportData.getExportFolder() + complianceExportData.getExportFileName() + ".zip");
        Path destinationPath = SecurityFileUtil.getPath(fileName, exportBaseLocation);
        File destinationFile = destinationPath.toFile();
        if (filesToBeZipped != null) {
            // documentsToBeZipped holds the decrypted documents copied in by addDocumentToExport.
            // They join the product files in one archive.
            filesToBeZipped.addAll(complianceExportData.documentsToBeZipped);
        } else {
            filesToBeZipped = complianceExportData.documentsToBeZipped;
        }
        if(!destinationFile.exists()) {
            // The rename shortcut applies only when the destination does not exist yet and exactly
            // one file is pending, and that file is an encrypted zip.
            if (filesToBeZipped != null && filesToBeZipped.size() == 1) {
                File file = filesToBeZipped.get(0);
                try {
                    if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(file.getAbsolutePath()))) {
                        ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
                        if (zipFileEncryption.isEncrypted()) {
                            file.renameTo(destinationFile);
                            return true;
                        }
                    }
                } catch (net.lingala.zip4j.exception.ZipException e) {
                    exportAdapter.updateExportStatus(complianceExportData.getExportId(), "FAILED");
                    LOGGER.log(Level.SEVERE, "Zip Exception occurred in OnPremComplianceImpl.zipExportResult method ", e);
                    return false;
                }
            }
        }
        if (filesToBeZipped != null) {
            try {
                ZipOutputStream zos = (ZipOutputStream) complianceExportData.getOutputStream();
                byte[] buffer = new byte[8192];
                String parentDirectory = null;
                for (int i = 0; i < filesToBeZipped.size(); i++) {
                    File fileToZipped = filesToBeZipped.get(i);
                    if (parentDirectory == null) {
                        // The folder to clean up is taken from the first file only. Files from
                        // other folders are deleted one by one but their folders are left in
                        // place.
                        parentDirectory = fileToZipped.getParent();
                    }
                    FileInputStream fis = new FileInputStream(fileToZipped);
                    // Entry parameters are built from the file's name and the export password, so
                    // every entry is named after its source file.
                    zos.putNextEntry(ExportManager.getZipParams(fileToZipped.getName(), complianceExportData.getPassword()));
                    try {
                        int length;
                        // The copy runs in 8 KB chunks until read returns 0 or -1 at end of file.
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Exception in zipping exported entries", e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                                // The source is deleted only after its stream is closed. A failure
                                // here is logged and the remaining files are still processed.
                                Files.delete(fileToZipped.toPath());
                            } catch (IOException e) {
                                LOGGER.log(Level.INFO, "Exception in closing stream", e);
                            }
                        }
                        // Closed in finally, so every started entry is closed even if copying it
                        // failed.
                        zos.closeEntry();
                    }
                }
                if (parentDirectory != null) {
                    File parentFile = new File(parentDirectory);
                    if (parentFile.isDirectory()) {
                        // Deletes the files left in the folder without recursing into sub-folders,
                        // then removes the folder itself.
                        File[] reportFiles = parentFile.listFiles();
                        for (File slcFile : reportFiles)
                            slcFile.delete();
                    } else {
                        SecurityFileUtil.deleteFile(parentFile);
                    }
                    SecurityFileUtil.deleteIfExists(parentDirectory);
                }
            } catch (IOException e) {
                exportAdapter.updateExportStatus(complianceExportData.getExportId(), "FAILED");
                LOGGER.log(Level.SEVERE, "Exception occurred in OnPremComplianceImpl.zipExportResult method ", e);
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTimeZone(String timeZone, Long userId, Locale locale) {
        // Returns the given time zone unchanged. The user and locale play no part on-premises.
        return timeZone;
    }

    @Override
    public void addAdditionalFieldDetails(long productId, JSONObject obj) { }

    /**
     * Looks up the analysis schedule of a policy by joining Schedule with Calendar,
     * Scheduled_Task, Task_Input and the analysis config. It returns SCHEDULE_ID, FREQUENCY as a
     * SchedulerUtil.Frequency ordinal, the time and day fields, and, when present, the end time
     * and next run. An empty object means no schedule; any failure is rethrown as a
     * RuntimeException.
     */
    @Override
    public JSONObject getAnalyzerScheduleDetails(long policyID) {
        JSONObject scheduleDetails = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] {
                    "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Scheduled_Task"), new String[] {
                    "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Scheduled_Task"), Table.getTable("Task_Input"), new String[] {
                    "TASK_ID" }, new String[] { "TASK_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("FWComplianceAnalysisScheduleConfiguration"), new String[] {
                    "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("FWComplianceAnalysisScheduleConfiguration", "COMPLIANCE_POLICY_ID"), policyID, 0));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Calendar");
                scheduleDetails.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
                // Daily, weekly and monthly map to their Frequency ordinals. Any other
                // REPEAT_FREQUENCY leaves the value at 0.
                int frequency = 0;
                String frequencyFromDb = (String) row.get("REPEAT_FREQUENCY");
                if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.DAILY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.DAILY.ordinal();
                } else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.WEEKLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.WEEKLY.ordinal();
                } else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.MONTHLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.MONTHLY.ordinal();
                }
                scheduleDetails.put("FREQUENCY", frequency);
                scheduleDetails.put("SECONDS", row.get("TIME_OF_DAY"));
                scheduleDetails.put("DATE_OF_MONTH", row.get("DATE_OF_MONTH"));
                scheduleDetails.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));

                // Task fields are added only when Task_Input rows came back. NEXT_SCHEDULE_TIME is
                // parsed from its text form with the yyyy-MM-dd HH:mm:ss.SSS pattern.
                if (dataObject.containsTable("Task_Input")) {
                    row = dataObject.getFirstRow("Task_Input");
                    scheduleDetails.put("END_TIME", row.get("EXECUTION_FINISH_TIME"));
                    scheduleDetails.put("NEXT_SCHEDULE_TIME", TimeUtil.convertDateAsMillisec(row.get("SCHEDULE_TIME").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
                }
            }
            return scheduleDetails;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Always adds an ExportScheduleHistory row with the download path and the start and end times.
     * It then emails the output to EMAIL_ADDRESS if one is set. A mail failure is logged and the
     * history row stays, and other failures are logged at FINE. Any unzip folder is deleted in
     * finally.
     */
    @Override
    public void saveHistoryAndSendMail(ComplianceExportData complianceExportData) {
        LOGGER.log(Level.FINE, "OnPremComplianceImpl :: Going to send Mail");
        JSONObject scheduleExportData = complianceExportData.getScheduleExportData();
        // Both flags are product parameters parsed with Boolean.parseBoolean, so a missing or
        // unrecognised value reads as false.
        boolean isSingleFileExport = Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_SINGLE_FILE_EXPORT"));
        boolean isMailZipNeeded = Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_MAIL_ZIP_ATTACHMENT"));
        File zipFolder = null;
        File targetZipFile = null;
        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(complianceExportData.getLocale());
            DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
            Row historyTableRow = new Row("ExportScheduleHistory");
            historyTableRow.set("DOWNLOAD_PATH", complianceExportData.getOutFileName());
            historyTableRow.set("EXPORT_ID", scheduleExportData.get("EXPORT_ID"));
            historyTableRow.set("EXPORT_START_TIME", complianceExportData.getStartedTime());
            historyTableRow.set("EXPORT_END_TIME", System.currentTimeMillis());
            dataObject.addRow(historyTableRow);
            CommonUtil.getPersistence().add(dataObject);
            String outputFileName = complianceExportData.getOutFileName();
            File outputFile = new File(OnPremFileImpl.buildFilePath(complianceExportData.getUserId(), outputFileName));
            String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS");
            if (toEmailAddress != null && toEmailAddress.length() > 0) {
                // The subject and message fall back to localized defaults from the export's locale
                // when the schedule data does not set them.
                String emailSubject = scheduleExportData.optString("EMAIL_SUBJECT", resourceBundle.getString("ads.compliance.export.default_subject"));
                String emailMessage = scheduleExportData.optString("EMAIL_MESSAGE", resourceBundle.getString("ads.compliance.export.default_message"));
                JSONObject mailProperties = new JSONObject();
                mailProperties.put("TO_ADDRESSES", toEmailAddress);
                mailProperties.put("SUBJECT", emailSubject);
                mailProperties.put("MESSAGE", emailMessage);
                JSONArray fileArray = new JSONArray();
                // A zip output is unpacked and its files attached one by one only when single-file
                // export is on, the zip itself is not wanted as an attachment, and no password is
                // set. Otherwise the output file is attached as it is.
                if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(outputFile.getName())) && isSingleFileExport && !isMailZipNeeded && complianceExportData.getPassword() == null) {
                    zipFolder = new File(OnPremFileImpl.buildFilePath(complianceExportData.getUserId(), FilenameUtils.removeExtension(outputFileName)));
                    zipFolder.mkdirs();
                    FileUtil.unZip(outputFile.getCanonicalPath(), zipFolder.getCanonicalPath());
                    File[] files = zipFolder.listFiles();
                    for (File file : files) {
                        fileArray.put(getAttachmentProperties(file, true));
                    }
                } else {
                    fileArray.put(getAttachmentProperties(outputFile, false));
                }
                mailProperties.put("FILE_NAME", fileArray);
                try {
                    MailAction.sendMail(mailProperties, MailHandler.getMailSettings(), resourceBundle, true);
                } catch (Exception mailException) {
                    LOGGER.log(Level.SEVERE, "Exception occured, While Sending Compliance Export completion Mail ", mailException);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception Occurred during compliance Post Export Action ", ex);
        } finally {
            if(zipFolder != null) {
                FileUtil.deleteDir(zipFolder);
            } else if (targetZipFile != null) {
                FileUtil.deleteFile(targetZipFile);
            }

        }
    }

    @Override
    public void addDocumentToExport(Long fileId, ComplianceExportData complianceExportData, String fileName) {
        try {
            // The target folder is the same sub-folder that trackExportStatus extracts into. The
            // copy is registered for zipping only if the file actually appeared there.
            File targetFolder = new File(OnPremFileImpl.buildFilePath(complianceExportData.getUserId(), complianceExportData.getExportFolder() + complianceExportData.getExportFileName()));
            if (!targetFolder.exists()) {
                targetFolder.mkdirs();
            }
            DocumentBasedRuleAnalyzer.getInstance().copyDecryptedDocumentToFolder(fileId, fileName, targetFolder.getCanonicalPath());
            File targetFile = new File(targetFolder.getCanonicalPath() + File.separator +  fileName);
            if(targetFile.exists()) {
                complianceExportData.documentsToBeZipped.add(targetFile);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception Occured while adding file to export");
        }
    }

    @Override
    public void setExportLoadingMessage(Long exportId, String loadingMessage){
        // Updates the loading message on the status updater registered in ExportHistory for this
        // export id.
        ExportStatusUpdater statusUpdater = ExportHistory.getInstance().get(exportId);
        statusUpdater.setLoadingMessage(loadingMessage);
    }

    /**
     * Both paths are made absolute and normalized before comparing. The result is true only for
     * paths strictly inside the folder: /exp/r/a.csv passes, /exp/r/../x.csv becomes /exp/x.csv
     * and fails, and /exp/r itself fails.
     */
    private static boolean isInsideFolder(Path folder, Path file) {
        Path normalizedFolder = folder.toAbsolutePath().normalize();
        Path normalizedFile = file.toAbsolutePath().normalize();
        return normalizedFile.startsWith(normalizedFolder) && !normalizedFile.equals(normalizedFolder);
    }

    /**
     * Builds one mail attachment entry. The file is served from its canonical parent folder under
     * the same name on the server and client side.
     */
    private JSONObject getAttachmentProperties(File file, boolean removeTimeStamp) throws Exception {
        JSONObject fileProperties = new JSONObject();
        String fileName = file.getName();
        fileProperties.put("ATTACHMENT_TYPE", "FILE");
        fileProperties.put("DIRECTORY_PATH", file.getParentFile().getCanonicalPath());
        fileProperties.put("SERVER_FILE_NAME", fileName);
        fileProperties.put("CLIENT_FILE_NAME", fileName);
        return fileProperties;
    }

    @Override
    public boolean isSecurityPostureRestricted(JSONObject requestData) {
        // Fixed to false: no security posture request is restricted on-premises.
        return false;
    }

    @Override
    public void trackModuleUsage(ClientRequestHandler requestHandler) {
        // The mTCall value decides where the policy id comes from. complianceOverviewLeftPane
        // reads SELECTED_POLICY from the params JSON; any other call parses the POLICY_ID request
        // parameter as a long. The id and the call name go to the usage tracker.
        String mtCall = requestHandler.getRequestParameter("mTCall");
        JSONObject details = new JSONObject();
        Long complianceId = null;
        if(mtCall.equalsIgnoreCase("complianceOverviewLeftPane")) {
            String params = requestHandler.getRequestParameter("params");
            JSONObject paramData = new JSONObject(params);
            complianceId = paramData.getLong("SELECTED_POLICY");
            details.put("SELECTED_POLICY", complianceId);
        } else {
            String policyId = requestHandler.getRequestParameter("POLICY_ID");
            complianceId = Long.parseLong(policyId);
            details.put("POLICY_ID", complianceId);
        }

        details.put("mTCall", mtCall);
        METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.COMPLIANCE, details);
    }

    @Override
    public JSONObject getPolicyCreatedByData(Object object, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
        // IS_PREDEFINED is unboxed, so the row must hold a non-null value for it.
        Long userID = (Long) row.get(Column.getColumn("ADSLayout", "USER_ID"));
        boolean isPredefinedCompliance = (Boolean) row.get(Column.getColumn("CompliancePolicy", "IS_PREDEFINED"));

        String createdBy;
        String iconClassName;

        // A user-created policy shows the user's display name with a user icon. A predefined
        // policy, or one with no user, shows the product name with an icon class built from the
        // lowercase product tag.
        if(userID != null && !isPredefinedCompliance) {
            createdBy = UserHandler.getUserDisplayName(userID);
            iconClassName = "fw-s2-inline-icon fw-s2-icn-instance-user";
        } else {
            createdBy = CommonUtil.getProductDisplayName();
            iconClassName = "fw-s2-inline-icon fw-s2-icn-" + CommonUtil.getProductTagName().toLowerCase();
        }

        JSONObject createdByJson = new JSONObject();
        createdByJson.put("CLASS", iconClassName);
        createdByJson.put("TEXT", createdBy);

        // Returned as a span component description: the class and text go under json and the
        // element name under tagName.
        JSONObject createdByComponentData = new JSONObject();
        createdByComponentData.put("json", createdByJson);
        createdByComponentData.put("tagName", "span");
        return createdByComponentData;
    }

    @Override
    public String getCompliancePolicyExtensionIcon(String extensionID, String fileName) {
        // Always null: no extension icon is provided on-premises.
        return null;
    }
}
