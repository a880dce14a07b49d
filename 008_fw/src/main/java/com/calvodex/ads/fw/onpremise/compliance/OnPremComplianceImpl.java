/*
 * Implements the on-premise compliance adapter: it authorizes compliance and schedule actions per
 * user, decides which integrated products can supply compliance data for a tab or report, fetches
 * that data locally or over REST, and drives multi-product exports from status polling through
 * extraction, zipping and mailing. A static per-product cache of probed API names spares
 * isFeatureSupportedByProduct repeated REST probes until updateIntegratedProductCache drops an
 * entry. trackExportStatus stores the export folder paths in instance fields that zipExportResult
 * and postExportProcess then reuse, so those must run on the same instance after it. Schedule work
 * is handed straight to the schedule handler and utilities.
 */
package com.calvodex.ads.fw.onpremise.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.compliance.common.ComplianceDataFetcher;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceExportData;
import com.calvodex.ads.fw.common.compliance.export.handler.ComplianceReporterExportData;
import com.calvodex.ads.fw.common.compliance.reporter.adapter.ComplianceAdapter;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceCriteriaHandler;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.compliance.reporter.util.ComplianceUtils;
import com.calvodex.ads.fw.common.db.DBUtil;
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
import com.calvodex.ads.fw.onpremise.compliance.analyzer.ComplianceAnalyzerUtil;
import com.calvodex.ads.fw.onpremise.compliance.analyzer.handler.ComplianceDataHandler;
import com.calvodex.ads.fw.onpremise.compliance.schedule.ComplianceScheduleHandler;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.security.api.wrapper.ZipFileWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data paths branch on CommonUtil.isSameProduct: this product is served through in-process
 * handlers, other products through RestAPI calls.
 */
public class OnPremComplianceImpl implements ComplianceAdapter {

    /**
     * Maps a product ID to the API names that product has answered. isFeatureSupportedByProduct
     * fills it and updateIntegratedProductCache removes one entry; being static, it is shared by
     * all instances.
     */
    private static HashMap<Long, List<String>> productVsSupportedAPIS = new HashMap<Long, List<String>>();

    private static Logger logger = Logger.getLogger(OnPremComplianceImpl.class.getName());

    /**
     * Per-user base folder built from server.home, ads.files.path and the user ID, ending in a
     * separator. trackExportStatus sets it and postExportProcess reads it, so it is null on an
     * instance where no track has run.
     */
    private String relativeExportPath;

    /**
     * relativeExportPath plus the export.output_dir service property; the per-export subfolders
     * and the final zips are created here.
     */
    private String exportBaseLocation;

    /**
     * Longest idle time in milliseconds before trackExportStatus marks an export STOPPED; the
     * default is 60*60*1000 = 3,600,000 (one hour). A property that does not parse as a long makes
     * construction throw NumberFormatException.
     */
    private long waitInterval = Long.parseLong(ObjectFactory.getServiceProperty("export.wait_interval", String.valueOf(1 * 60 * 60 * 1000)));

    /**
     * Pause between polling passes in trackExportStatus; the default is 5*1000 = 5,000 ms.
     */
    private long sleepInterval = Long.parseLong(ObjectFactory.getServiceProperty("export.sleep_interval", String.valueOf(5 * 1000)));

    /**
     * Read timeout of 50*1000 = 50,000 ms, passed to the RestAPI constructor in trackExportStatus.
     */
    private int connectionReadTimeout = 50 * 1000;
    
    @Override
    public boolean isProductActivated(final Long productId) {
        // Activation is answered by JumpToHandler, separately from the integration check in
        // isProductIntegrated; getComponentAvailability needs both to call a product usable.
        return JumpToHandler.isProductActivated(productId);
    }

    @Override
    public boolean isOperationAuthorized(Object object, String action, ResponseBuilder responseBuilder, long userId) {
        // Starts false, so an unknown action (the default branch) or an exception inside a branch
        // leaves the request refused and gets the status set at the end.
        boolean isAuthorized = false;
        switch (action) {
            // Loading the add page, creating a compliance, saving view fields and listing exports
            // are allowed for any user.
            case "LOAD_ADD_COMPLIANCE":
            case "CREATE_COMPLIANCE":
            case "saveViewFields":
            case "getExportReportList":
                isAuthorized = true;
                break;
            // Changes to an existing compliance layout: admins pass, and other users pass only if
            // an ADSLayout row matches both the LAYOUT_ID in REQUIRED_DATA and their own user ID.
            case "ENABLE_OR_DISABLE":
            case "EDIT_COMPLIANCE":
            case "UPDATE_COMPLIANCE":
            case "DELETE_COMPLIANCE":
                try {
                    if (!UserHandler.isAdmin(userId)) {
                        Criteria criteria;
                        JSONObject json = (JSONObject) object;
                        // Throws JSONException when REQUIRED_DATA or LAYOUT_ID is missing; the
                        // catch below then leaves the action refused.
                        Long layout_id = json.getJSONObject("REQUIRED_DATA").getLong("LAYOUT_ID");
                        criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layout_id, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));

                        DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
                        if (!dataObject.isEmpty()) {
                            isAuthorized = true;
                        }
                    } else {
                        isAuthorized = true;
                    }
                } catch (DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", dae);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            // Schedule add or edit: a request without EXPORT_ID is a new schedule and is allowed
            // for anyone, while with EXPORT_ID a non-admin must own the matching
            // ExportScheduleConfigurations row.
            case "addUpdateSchedule":
            case "editSchedule":
                try {
                    if (!UserHandler.isAdmin(userId)) {
                        Criteria criteria;
                        JSONObject json = (JSONObject) object;
                        if (json.getJSONObject("SCHEDULE_REQUEST_PARAMS").has("EXPORT_ID")) {
                            long Export_id = json.getJSONObject("SCHEDULE_REQUEST_PARAMS").getLong("EXPORT_ID");
                            criteria = new Criteria(new Column("ExportScheduleConfigurations", "EXPORT_ID"), Export_id, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, QueryConstants.EQUAL));

                            DataObject dataObject = CommonUtil.getPersistence().get("ExportScheduleConfigurations", criteria);
                            if (!dataObject.isEmpty()) {
                                isAuthorized = true;
                            }
                        } else {
                            isAuthorized = true;
                        }
                    } else {
                        isAuthorized = true;
                    }
                } catch (DataAccessException dae) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", dae);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                break;
            // Bulk schedule actions: ExportScheduleUtil.isActionAllowed decides for the whole
            // EXPORT_IDS array and this user; an exception leaves the action refused.
            case "enableOrDisableSchedule":
            case "deleteSchedule":
                try {
                    JSONObject json = (JSONObject) object;
                    isAuthorized = ExportScheduleUtil.isActionAllowed(json.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS"), userId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", e);
                    break;
                }
                break;
            // Security posture is admin-only and returns directly, so a refusal here is neither
            // logged nor given the 7426 status that the shared path below sets.
            case "viewSecurityPosture":
                try {
                    if (UserHandler.isAdmin(userId)) {
                        isAuthorized = true;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in compliance Servlet", e);
                }
                return isAuthorized;
            default:
                break;

        }
        // Shared refusal path: logs the user and action and sets base status 7426 on the response
        // builder.
        if (!isAuthorized) {
            logger.log(Level.SEVERE, "Unauthorized User | USER ID:" + userId + " | Action:" + action);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }
        return isAuthorized;
    }

    @Override
    public void addOrUpdateSchedule(Long userId, JSONObject reqJSONObject, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        // Delegates without an ownership check of its own; isOperationAuthorized handles
        // addUpdateSchedule and editSchedule separately.
        ComplianceScheduleHandler.addOrUpdateSchedule(userId, reqJSONObject, locale, responseBuilder);
    }

    @Override
    public void deleteSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ComplianceScheduleHandler.deleteSchedule(userId, reqJSONObject, responseBuilder);
    }

    @Override
    public void deleteScheduleOnComplianceDelete(Long policyID) {
        ComplianceScheduleHandler.deleteScheduleOnComplianceDelete(policyID);
    }

    @Override
    public void getScheduleInfo(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode {
        ComplianceScheduleHandler.getScheduleInfo(userId, reqJSONObject, responseBuilder);
    }

    @Override
    public void enableDisableSchedule(Long userId, JSONObject reqJSONObject, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
        // Unlike the other schedule delegates, this one checks the EXPORT_IDS array against the
        // user itself and throws base status 7426 instead of setting it on the response builder.
        if (ExportScheduleUtil.isActionAllowed(reqJSONObject.getJSONObject("SCHEDULE_REQUEST_PARAMS").getJSONArray("EXPORT_IDS"), userId)) {
            ComplianceScheduleHandler.enableDisableSchedule(userId, reqJSONObject, responseBuilder);
            logger.log(Level.FINE, "OnPremComplianceImpl :: Mail Send Completed");
        } else {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
    }

    @Override
    public boolean getComponentAvailability(HashSet<Long> productIdsInTab, ArrayList<Long> runningProductList, JSONObject responseJSON, Locale locale) throws JSONException {

        //Only this product is in the tab, so no integration checks are needed
        if (productIdsInTab.size() == 1 && com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productIdsInTab.iterator().next())) {

            // A tab holding only this product needs no integration or running checks: the
            // not-available message is set and the report group list is shown.
            ComplianceUtils.setDeviceNotAvailableMessage(responseJSON);
            return true;
        }

        // The loop below puts a failing product into exactly one bucket; a product that passes
        // every check lands in none, and that alone keeps showReportGroupList true at the end.
        boolean showReportGroupList = true;
        ArrayList<Long> notIntegratedProductsInTab = new ArrayList<Long>();
        ArrayList<Long> notRunningProductsInTab = new ArrayList<Long>();
        ArrayList<Long> unSupportedVersionProductsInTab = new ArrayList<Long>();
        ArrayList<Long> inValidComponentsIntab = new ArrayList<Long>();
        ArrayList<Long> unAuthorizedProductsInTab = new ArrayList<Long>();
        // One object shared by all loop iterations: a later product overwrites the url and
        // displayText written for an earlier one, and the object is put into responseJSON again
        // each time.
        JSONObject deviceNotAvailable = new JSONObject();

        for (Long productId : productIdsInTab) {
            try {
                //This product itself has no integration, so only the other products are checked for it
                if (!CommonUtil.isSameProduct(productId) && (!ComplianceUtils.isProductIntegrated(productId) || !ComplianceHandler.isProductActivated(productId))) {
                    notIntegratedProductsInTab.add(productId);
                } else {
                    String overwriteCriteria = null;
                    try {
                        // For products with child components, the product's own criteria may carry
                        // OVERWRITE_CRITERIA, whose CRITERIA_NAME then replaces the request's
                        // criteria name in the message key; a failure here only logs a warning.
                        if (hasChildComponents(productId)) {
                            JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productId, new JSONObject().put("GET_CRITERIA", true), true);
                            if (reportCriteria.has("OVERWRITE_CRITERIA")) {
                                overwriteCriteria = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
                            }
                        }
                    } catch (Exception ex) {
                        logger.warning("Exception getting overwrite criteria from product. Exception : " + ex.getMessage());
                    }
                    // Version support is probed for the posture APIs when IS_SECURITY_POSTURE is
                    // set, otherwise for the base data API, and successful results are cached per
                    // product.
                    boolean isSupportedVersion = isFeatureSupportedByProduct(productId, true, responseJSON.optBoolean("IS_SECURITY_POSTURE", false));
                    boolean isValidComponent = ProductComponentUtil.isValidProduct(productId);
                    deviceNotAvailable.put("availability", false);

                    // Checks run in this order and the first failure decides the bucket, so a
                    // stopped product that also lacks a user is reported only as not running.
                    if (!runningProductList.contains(productId)) {
                        notRunningProductsInTab.add(productId);
                    } else if (!ComplianceUtils.isUserAvailableInProduct(productId)) {
                        unAuthorizedProductsInTab.add(productId);
                    } else if (!isValidComponent) {
                        inValidComponentsIntab.add(productId);
                    } else if (!isSupportedVersion) {
                        unSupportedVersionProductsInTab.add(productId);
                    } else if (!CommonUtil.isSameProduct(productId)) {
                        deviceNotAvailable.put("url", CommonUtil.getProductURL(productId));
                        deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + (overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON) : overwriteCriteria));
                    } else {
                        deviceNotAvailable.put("url", ComplianceHandler.getProductURL(productId));
                        String criteriaName = (overwriteCriteria == null ? ComplianceUtils.getCriteriaName(responseJSON) : overwriteCriteria);
                        deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
                    }
                    responseJSON.put("deviceNotAvailable", deviceNotAvailable);
                }
            } catch (Exception e) {
                // An exception for one product leaves it out of every bucket, so the counts below
                // treat it like a passing product.
                e.printStackTrace();
            }
        }

        // Each not-integrated product gets a card with tag, display name and icon: activated ones
        // a localized DOWNLOAD_URL, the rest a TRY_NOW_URL.
        if (!notIntegratedProductsInTab.isEmpty()) {
            JSONObject multipleComponentJSON = new JSONObject();
            JSONArray productsArray = new JSONArray();

            for (int i = 0; i < notIntegratedProductsInTab.size(); i++) {

                Long productId = notIntegratedProductsInTab.get(i);
                JSONObject productJSON = new JSONObject();
                String tagName = CommonUtil.getProductTagName(productId);
                String displayName = CommonUtil.getProductDisplayName(productId);
                productJSON.put("TAG_NAME", tagName);
                productJSON.put("DISPLAY_NAME", displayName);
                productJSON.put("IS_INTEGRATED", false);
                productJSON.put("ICON_STYLE", CommonUtil.getProductIconStyle(productId));

                try {

                    // Activated but not integrated: the download URL is the bundle text stored
                    // under the tag's download key.
                    if (JumpToHandler.isProductActivated(productId)) {
                        try {
                            ADSResourceBundle rb = I18N.getInstance().getBundle();
                            productJSON.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(tagName)));
                            productJSON.put("IS_ACTIVATED", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String productName = CommonUtil.getProductName(productId.toString());
                        String activationUrl = CommonUtil.getProductParamValue("ACTIVATION_PROMOTION_URL");

                        // ACTIVATION_PROMOTION_URL, when configured, is used as a prefix for the
                        // internal product name; otherwise a local promotion page is addressed by
                        // display name.
                        if (activationUrl != null) {
                            activationUrl = activationUrl + productName;
                        } else {
                            activationUrl = "/Promotion.do?mTCall=unspecified&pName=" + displayName;
                        }
                        productJSON.put("TRY_NOW_URL", activationUrl);
                        productJSON.put("IS_ACTIVATED", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                productsArray.put(productJSON);
            }
            multipleComponentJSON.put("products", productsArray);
            responseJSON.put("componentNotAvailable", multipleComponentJSON);
        }

        // When no product is integrated, the list is hidden and only componentNotAvailable
        // explains why.
        if (productIdsInTab.size() == notIntegratedProductsInTab.size()) {
            showReportGroupList = false;
        } else if (productIdsInTab.size() == (notIntegratedProductsInTab.size() + notRunningProductsInTab.size() + unAuthorizedProductsInTab.size() + unSupportedVersionProductsInTab.size() + inValidComponentsIntab.size())) {
            showReportGroupList = false;

            StringBuilder productNames = new StringBuilder();
            StringBuilder errorMessage = new StringBuilder();

            if (!notRunningProductsInTab.isEmpty()) {
                for (Long productId : notRunningProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.manage.product_should_be_running") + "<br><br>");
                // Cleared so the next bucket starts its own name list.
                productNames.setLength(0);
            }

            if (!unAuthorizedProductsInTab.isEmpty()) {
                for (Long productId : unAuthorizedProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productNames.toString()) + "<br><br>");
                productNames.setLength(0);
            }

            if (!inValidComponentsIntab.isEmpty()) {
                for (Long productId : inValidComponentsIntab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.admin.integration_settings.message.invalid_product_details", productNames.toString()) + "<br><br>");
                productNames.setLength(0);
            }

            if (!unSupportedVersionProductsInTab.isEmpty()) {
                for (Long productId : unSupportedVersionProductsInTab) {
                    if (productNames.length() != 0) {
                        productNames.append(" & ");
                    }
                    productNames.append(CommonUtil.getProductDisplayName(productId));
                }
                errorMessage.append(ComplianceUtils.getMessage(locale, "ads.compliance.product_version_unsupported", productNames.toString()) + "<br><br>");
                productNames.setLength(0);
            }
            deviceNotAvailable.put("displayText", errorMessage);
            responseJSON.put("deviceNotAvailable", deviceNotAvailable);
        }
        return showReportGroupList;
    }

    @Override
    public boolean isProductRunning(Long productId) {
        try {
            JSONObject responseJSONObject = (JSONObject) JumpToHandler.getProductStatus(CommonUtil.getProductName(productId.toString()));
            // Reports running only when the status JSON carries an ERROR_CODE equal to the fixed
            // code compared here; a null response, a missing key, any other code or an exception
            // gives false.
            if (responseJSONObject != null && responseJSONObject.has("ERROR_CODE")) {
                String errorCode = responseJSONObject.optString("ERROR_CODE", null);
                if ("00000000".equals(errorCode)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception je) {
            je.printStackTrace();
            return false;
        }

    }

    @Override
    public JSONObject getCategoryCriteria(Long userId, JSONObject reqJSON, Locale locale) throws Exception {
        JSONObject criteriaJSON = null;
        // A PRODUCT_ID of 0 or none means the products come from the tab or report; any other
        // value checks just that product.
        Long productID = reqJSON.optLong("PRODUCT_ID", 0);
        ArrayList<Long> integratedProductList = new ArrayList<>();
        ArrayList<Long> notIntegratedProductList = new ArrayList<>();
        ArrayList<Long> notRunningProductList = new ArrayList<>();
        ArrayList<Long> unSupportedProductList = new ArrayList<>();
        ArrayList<Long> notRunningChildProductComponentList = new ArrayList<>();
        ArrayList<Long> productIdList = new ArrayList<>();
        ArrayList<Long> unAuthorizedProductList = new ArrayList<>();
        boolean isComponentNotAvailable = true;
        if (productID == 0L) {
            Criteria criteria = null;
            // TAB_ID takes precedence over REPORT_ID; with neither, a null criteria is handed to
            // ComplianceUtils.getProductId.
            if (reqJSON.has("TAB_ID")) {
                Long tabId = reqJSON.optLong("TAB_ID", 0);
                criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
            } else if (reqJSON.has("REPORT_ID")) {
                Long reportId = reqJSON.optLong("REPORT_ID", 0);
                criteria = new Criteria(Column.getColumn("ComplianceReportDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }
            productIdList = ComplianceUtils.getProductId(criteria, true);
            // Element IDs already merged into criteriaJSON, used to skip duplicates sent by later
            // products.
            ArrayList<String> availableElementIdList = new ArrayList<>();
            for (Long productId : productIdList) {
                // productID is overwritten on each pass, so after the loop it holds the last
                // listed product; the availability block below uses it for the tag name and the
                // child-component checks.
                productID = productId;
                if (productId != 0) {
                    boolean isProductIntegrated = CommonUtil.isSameProduct(productID) || (ComplianceUtils.isProductIntegrated(productId) && ComplianceHandler.isProductActivated(productId));
                    boolean isProductRunning = ComplianceUtils.isProductRunning(productId);
                    // Child component state is probed only for running products that have
                    // children, so a stopped product is reported as not running first.
                    boolean hasChildProdComp = ProductComponentUtil.getChildProductsCount(productId) > 0;
                    boolean isChildProdCompRunning = false;
                    if (hasChildProdComp && isProductRunning) {
                        isChildProdCompRunning = isChildProdCompRunning(productId, reqJSON, reqJSON.optLong("SELECTED_COMPONENT", -1));
                    }
                    // integratedProductList keeps every integrated product whatever its later
                    // state; the all-failed messages below compare bucket sizes against it.
                    if (isProductIntegrated) {
                        integratedProductList.add(productId);
                    }
                    // The first failing check wins, as in getComponentAvailability, but here
                    // child-component state is checked before the user and version checks.
                    if (!isProductIntegrated) {
                        notIntegratedProductList.add(productId);
                    } else if (!isProductRunning) {
                        notRunningProductList.add(productId);
                    } else if (hasChildProdComp && !isChildProdCompRunning) {
                        notRunningChildProductComponentList.add(productId);
                    } else if (!ComplianceUtils.isUserAvailableInProduct(productId)) {
                        unAuthorizedProductList.add(productId);
                    } else if (!isFeatureSupportedByProduct(productId, true, false)) {
                        unSupportedProductList.add(productId);
                    } else {
                        // A usable product clears isComponentNotAvailable and has its criteria
                        // merged into the result.
                        isComponentNotAvailable = false;
                        JSONObject criteriaJSONForEachProduct = ComplianceUtils.getCategoryCriteriaForOverviewPage(productId, reqJSON);

                        // Later products merge into the first non-empty criteria, group 0 only. A
                        // seen element ID copies its ADDITIONAL_CRITERIA onto the existing
                        // element; a new ID is appended. Example: base holds e1, e2; the next
                        // product sends e2 with ADDITIONAL_CRITERIA and e3, giving e1, e2 with the
                        // new ADDITIONAL_CRITERIA, and e3.
                        if ((criteriaJSON != null && criteriaJSON.length() > 0)) {
                            if (criteriaJSONForEachProduct.has("GROUP_DATA")) {
                                try {
                                    JSONArray groupArray = criteriaJSONForEachProduct.getJSONArray("GROUP_DATA");
                                    if (groupArray.length() > 0) {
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
                                                            // Matched ignoring case; the first match receives
                                                            // the new ADDITIONAL_CRITERIA and the scan stops.
                                                            if (existingElementId.equalsIgnoreCase(elementId)) {
                                                                existingElementObject.put("ADDITIONAL_CRITERIA", elementObject.get("ADDITIONAL_CRITERIA"));
                                                                break;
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
                                    ex.printStackTrace();
                                }
                            }
                        } else if (criteriaJSONForEachProduct != null && criteriaJSONForEachProduct.length() > 0) {
                            // The first product with non-empty criteria becomes the base object
                            // itself, and its group-0 element IDs seed the seen list.
                            criteriaJSON = criteriaJSONForEachProduct;
                            try {
                                JSONArray groupArray = criteriaJSON.getJSONArray("GROUP_DATA");

                                if (groupArray.length() > 0) {
                                    JSONObject groupObject = groupArray.getJSONObject(0);
                                    JSONArray elementsArray = groupObject.getJSONArray("ELEMENTS");
                                    for (int j = 0; j < elementsArray.length(); j++) {
                                        JSONObject elementObject = elementsArray.getJSONObject(j);
                                        String elementId = elementObject.optString("ELEMENT_ID", null);
                                        if (!availableElementIdList.contains(elementId)) {
                                            availableElementIdList.add(elementId);
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            // With an explicit PRODUCT_ID only integration is checked, with no running, user or
            // version check, and productIdList stays empty, so the size-guarded availability block
            // below is skipped.
            boolean isProductIntegrated = ComplianceUtils.isProductIntegrated(productID);
            if (!isProductIntegrated) {
                notIntegratedProductList.add(productID);
            } else {
                criteriaJSON = ComplianceUtils.getCategoryCriteriaForOverviewPage(productID, reqJSON);
            }
        }
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject componentNotAvailableJSON = new JSONObject();
            // An empty object replaces null so the status keys can still be attached and returned.
            if (criteriaJSON == null) {
                criteriaJSON = new JSONObject();
            }
            // Message precedence: a stopped child component wins, then all integrated products
            // unsupported, then the not-integrated and availability messages; only the first
            // child-down product's URL is used.
            if (!notRunningChildProductComponentList.isEmpty()) {
                JSONObject deviceNotAvailable = new JSONObject();
                deviceNotAvailable.put("availability", false);
                deviceNotAvailable.put("customUrl", getProductURL(notRunningChildProductComponentList.get(0)));
                deviceNotAvailable.put("customAnchor", "ads.compliance.managed_server_settings");
                deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_down");
                criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
            } else if (!unSupportedProductList.isEmpty() && unSupportedProductList.size() == integratedProductList.size()) {
                JSONObject deviceNotAvailable = new JSONObject();
                StringBuffer productDisplayNames = new StringBuffer();
                for (int i = 0; i < unSupportedProductList.size(); i++) {
                    Long productId = unSupportedProductList.get(i);
                    productDisplayNames.append(CommonUtil.getProductDisplayName(productId));
                    if (unSupportedProductList.size() != 0) {
                        if (((i + 1) != unSupportedProductList.size())) {
                            if ((i + 2) == unSupportedProductList.size()) {
                                productDisplayNames.append(" & ");
                            } else {
                                productDisplayNames.append(" , ");
                            }
                        }
                    }
                }
                deviceNotAvailable.put("availability", false);
                // The message key depends on the first unsupported product alone: the version
                // message if it is a valid component, the invalid-details message otherwise.
                deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, ProductComponentUtil.isValidProduct(unSupportedProductList.get(0)) ? "ads.compliance.product_version_unsupported" : "ads.admin.integration_settings.message.invalid_product_details", productDisplayNames.toString()));
                criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
            } else {
                if (!notIntegratedProductList.isEmpty()) {
                    // componentNotAvailable stays true unless some product passed every check in
                    // the loop.
                    componentNotAvailableJSON.put("componentNotAvailable", isComponentNotAvailable);
                    // A single missing product is shown as an activation card when it is not
                    // activated, otherwise as a single card with download and integration-settings
                    // links.
                    if (notIntegratedProductList.size() == 1) {
                        Long productId1 = notIntegratedProductList.get(0);
                        //A product that is not activated gets an activation link instead of integration details
                        if (!CommonUtil.isSameProduct(productID) && !ComplianceHandler.isProductActivated(productId1)) {
                            componentNotAvailableJSON.put("multipleComponent", true);
                            JSONObject multipleComponentJSON = new JSONObject();
                            JSONArray productsArray = new JSONArray();
                            JSONObject productJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId1);
                            String displayName = CommonUtil.getProductDisplayName(productId1);
                            String productName = CommonUtil.getProductName(productId1.toString());
                            String activationUrl = CommonUtil.getProductParamValue("ACTIVATION_PROMOTION_URL");
                            if (activationUrl != null) {
                                activationUrl = activationUrl + productName;
                            } else {
                                activationUrl = "/Promotion.do?mTCall=unspecified&pName=" + displayName;
                            }
                            productJSON.put("IS_ACTIVATED", false);
                            productJSON.put("TAG_NAME", tagName);
                            productJSON.put("DISPLAY_NAME", displayName);
                            productJSON.put("IS_INTEGRATED", false);
                            productJSON.put("TRY_NOW_URL", activationUrl);
                            productJSON.put("ICON_STYLE", CommonUtil.getProductIconStyle(productId1));
                            productsArray.put(productJSON);
                            multipleComponentJSON.put("products", productsArray);
                            componentNotAvailableJSON.put("multiple", multipleComponentJSON);
                        } else {
                            componentNotAvailableJSON.put("singleComponent", true);
                            JSONObject singleComponentJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId1);
                            String productName = CommonUtil.getProductName(productId1.toString());
                            String productDisplayName = CommonUtil.getProductDisplayName(productId1);
                            singleComponentJSON.put("componentName", productDisplayName);
                            singleComponentJSON.put("neededText", "");
                            singleComponentJSON.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(tagName)));
                            JSONObject integrationSettingsObject = CommonUtil.getADSProductDetails("PRODUCT_NAME", productName);
                            // optString yields null when DISPLAY_NAME is absent, and the
                            // concatenation then writes null into the link.
                            singleComponentJSON.put("INTEGRATE_URL", "#/admin?productName=" + integrationSettingsObject.optString("DISPLAY_NAME", null));
                            componentNotAvailableJSON.put("single", singleComponentJSON);
                        }
                    } else {
                        // Several missing products each get a card in the same shape as above,
                        // with either an activation link or a download link.
                        componentNotAvailableJSON.put("multipleComponent", true);
                        JSONObject multipleComponentJSON = new JSONObject();
                        JSONArray productsArray = new JSONArray();
                        for (int i = 0; i < notIntegratedProductList.size(); i++) {
                            Long productId = notIntegratedProductList.get(i);
                            JSONObject productJSON = new JSONObject();
                            String tagName = CommonUtil.getProductTagName(productId);
                            String displayName = CommonUtil.getProductDisplayName(productId);
                            productJSON.put("TAG_NAME", tagName);
                            productJSON.put("DISPLAY_NAME", displayName);
                            productJSON.put("IS_INTEGRATED", false);
                            productJSON.put("ICON_STYLE", CommonUtil.getProductIconStyle(productId));
                            
                            if (!CommonUtil.isSameProduct(productID) && !ComplianceHandler.isProductActivated(productId)) {
                                String productName = CommonUtil.getProductName(productId.toString());
                                String activationUrl = CommonUtil.getProductParamValue("ACTIVATION_PROMOTION_URL");
                                if (activationUrl != null) {
                                    activationUrl = activationUrl + productName;
                                } else {
                                    activationUrl = "/Promotion.do?mTCall=unspecified&pName=" + displayName;
                                }
                                productJSON.put("TRY_NOW_URL", activationUrl);
                                productJSON.put("IS_ACTIVATED", false);
                            } else {
                                productJSON.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(CommonUtil.getProductTagName(productId))));
                                productJSON.put("IS_ACTIVATED", true);
                            }
                            productsArray.put(productJSON);
                        }
                        multipleComponentJSON.put("products", productsArray);
                        componentNotAvailableJSON.put("multiple", multipleComponentJSON);
                    }
                }
                // Runs only when some listed product is integrated: deviceNotAvailable is first
                // set from the criteria that came back, then may be replaced by the running and
                // permission messages below.
                if (notIntegratedProductList.size() < productIdList.size()) {
                    JSONArray groupArrayFromDB = criteriaJSON.optJSONArray("GROUP_DATA");
                    ComplianceCriteriaHandler criteriaHandler = ComplianceCriteriaHandler.getInstance();
                    JSONObject reportCriteriaFromDB = criteriaHandler.getReportCriteria(reqJSON);
                    boolean hasChildNode = false;
                    try {
                        hasChildNode = hasChildComponents(productID);
                    } catch (Exception e) {
                        logger.warning("Exception while checking product is distributed or not " + e.getMessage());
                    }
                    // No groups means no source data, so the key
                    // ads.compliance.source_not_available.<name> is used, with an
                    // OVERWRITE_CRITERIA name for products with children, or the tag name when no
                    // criteria name is found.
                    if (groupArrayFromDB != null && groupArrayFromDB.length() == 0 || groupArrayFromDB == null) {
                        String tagName = CommonUtil.getProductTagName(productID);
                        JSONObject deviceNotAvailable = new JSONObject();
                        String criteriaName = ComplianceUtils.getCriteriaName(reqJSON);
                        if (hasChildNode) {
                            JSONObject reportCriteria = ComplianceUtils.getReportCriteria(productID, new JSONObject().put("GET_CRITERIA", true), true);
                            if (reportCriteria.has("OVERWRITE_CRITERIA")) {
                                criteriaName = String.valueOf(reportCriteria.get("CRITERIA_NAME"));
                            }
                        }
                        deviceNotAvailable.put("availability", false);
                        if (criteriaName != null) {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + criteriaName);
                        } else {
                            deviceNotAvailable.put("displayText", "ads.compliance.source_not_available." + tagName);
                        }
                        // url is set to the string true only when the request names a layout the
                        // user may access; LAYOUT_ID must parse as a long.
                        if (reqJSON.has("LAYOUT_ID") && ComplianceUtils.isUserAccessAllowed(userId, Long.parseLong(reqJSON.get("LAYOUT_ID").toString()))) {
                            deviceNotAvailable.put("url", "true");
                        }
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if (hasChildNode && reportCriteriaFromDB.has("SELECTED_ELEMENTS") && !reportCriteriaFromDB.getJSONArray("SELECTED_ELEMENTS").toString().contains(reqJSON.get("SELECTED_COMPONENT").toString())) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        deviceNotAvailable.put("availability", false);
                        deviceNotAvailable.put("url", "true");
                        deviceNotAvailable.put("displayText", "ads.compliance.source_not_available.ms_not_available");
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else {
                        JSONObject deviceNotAvailable = new JSONObject();
                        deviceNotAvailable.put("availability", true);
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    }

                    // These replace the object set above when all integrated products are stopped,
                    // all are unauthorized, or they split exactly into those two. Example: 3
                    // integrated, 1 stopped and 2 unauthorized give the combined two-part message.
                    if (!notRunningProductList.isEmpty() && notRunningProductList.size() == integratedProductList.size()) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        for (Long productId : notRunningProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        deviceNotAvailable.put("displayText", productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running"));
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if (!unAuthorizedProductList.isEmpty() && unAuthorizedProductList.size() == integratedProductList.size()) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        deviceNotAvailable.put("availability", false);
                        deviceNotAvailable.put("permissionNotAvailable", true);
                        for (Long productId : unAuthorizedProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        deviceNotAvailable.put("displayText", ComplianceUtils.getMessage(locale, "ads.common.error.user_not_found_for_products", productNames.toString()));
                        criteriaJSON.put("deviceNotAvailable", deviceNotAvailable);
                    } else if (!notRunningProductList.isEmpty() && !unAuthorizedProductList.isEmpty() && (unAuthorizedProductList.size() + notRunningProductList.size()) == integratedProductList.size()) {
                        JSONObject deviceNotAvailable = new JSONObject();
                        StringBuilder productNames = new StringBuilder();
                        StringBuilder errorMessage = new StringBuilder();
                        for (Long productId : notRunningProductList) {
                            if (productNames.length() != 0) {
                                productNames.append(" & ");
                            }
                            productNames.append(CommonUtil.getProductDisplayName(productId));
                        }
                        errorMessage.append(productNames + " " + ComplianceUtils.getMessage(locale, "ads.compliance.report.product_should_be_running") + "<br><br>");
                        productNames.setLength(0);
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
            criteriaJSON.put("componentNotAvailable", componentNotAvailableJSON);
            // The result is also written back into the request as REPORT_CRITERIA.
            reqJSON.put("REPORT_CRITERIA", criteriaJSON);
        } catch (JSONException e) {
            // Exceptions are printed and whatever criteriaJSON holds is returned, possibly without
            // all status keys.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return criteriaJSON;
    }

    @Override
    public boolean isFeatureSupportedByProduct(final Long productId, boolean isBaseCompliance, boolean isSecurityPosture) {
        List<String> apisToCheck = new ArrayList<>();
        List<String> supportedAPIs = new ArrayList<>();
        boolean isSupported = false;
        // This product always supports its own features, with no probe.
        if (CommonUtil.isSameProduct(productId)) {
            return true;
        }
        // Posture needs either of two APIs, base compliance needs GET_COMPLIANCE_DATA; with both
        // flags false the list is empty and other products get false.
        if (isSecurityPosture) {
            apisToCheck.add("UPDATE_COMPLIANCE_SCHEDULE_HISTORY");
            apisToCheck.add("GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS");
        } else if (isBaseCompliance) {
            apisToCheck.add("GET_COMPLIANCE_DATA");
        }

        // Cache hit: any one required API already recorded is enough; a cached product lacking
        // them is probed again below.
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
                    // An API counts as supported when the probe returns text without the error
                    // code checked here and a JSON body; an exception counts too unless its
                    // message holds that code. The first supported API stops the loop.
                    if (responseText != null && !responseText.contains("00000006") && restAPI.getResponseJSON() != null) {

                        supportedAPIs.add(apiToCheck);
                        isSupported = true;
                        break;
                    }
                } catch (Exception e) {
                    if (!e.getMessage().contains("00000006")) {
                        supportedAPIs.add(apiToCheck);
                        isSupported = true;
                        break;
                    }
                }
            }
            // Only successes are cached, so a failed probe is repeated on the next call.
            if (isSupported) {
                List<String> supportedAPIList = new ArrayList<>();
                if (productVsSupportedAPIS.containsKey(productId)) {
                    supportedAPIList = productVsSupportedAPIS.get(productId);
                }
                supportedAPIList.addAll(supportedAPIs);
                productVsSupportedAPIS.put(productId, supportedAPIList);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception at isFeatureSupportedByProduct", e);
        }
        return isSupported;
    }

    @Override
    public void trackExportStatus(ComplianceReporterExportData complianceReporterExportData, ExportAdapter exportAdapter) throws Exception {
        long exportID = complianceReporterExportData.getExportId();
        // Sets the shared path fields for this export's user; postExportProcess and
        // zipExportResult read them afterwards, so they belong to the export tracked last on this
        // instance.
        relativeExportPath = System.getProperty("server.home") + File.separator + ObjectFactory.getServiceProperty("ads.files.path", null) + File.separator + complianceReporterExportData.getUserId() + File.separator;
        exportBaseLocation = relativeExportPath + ObjectFactory.getServiceProperty("export.output_dir", "") + File.separator;
        ArrayList<File> filesToBeZipped = new ArrayList<>();
        JSONObject exportData = complianceReporterExportData.getExportData();
        String exportedReportspath = null;
        // Keys of exportData are product IDs as strings; each stays in productIdsList until it
        // completes or fails.
        Iterator<String> productIdsIterator = exportData.keys();
        List<String> productIdsList = new ArrayList<>();
        // Holds the last EXPORTED_COUNT reported by this product, so only the increase is added to
        // progress.
        int exportedEntriesCount = 0;
        int currentExportedEntriesCount = 0;
        while (productIdsIterator.hasNext()) {

            productIdsList.add(productIdsIterator.next());
        }
        // Baseline of finished entries; a change resets the idle timer at the end of each pass.
        long completedCount = exportAdapter.getCompletedCount(exportID);
        long startTime = System.currentTimeMillis();
        // Each pass asks each pending product for its status, then checks overall progress and
        // sleeps.
        while (productIdsList.size() > 0) {
            for (int i = 0; i < productIdsList.size(); i++) {
                String productIdString = productIdsList.get(i);
                // Null or 0 entries are skipped.
                if (productIdString != null && !"0".equals(productIdString)) {
                    JSONObject requestJSON = new JSONObject();
                    Long productId = Long.parseLong(productIdString);
                    new RestAPI(connectionReadTimeout);
                    Properties params = new Properties();
                    String status = "failure";
                    byte[] returnresponse = null;
                    try {
                        // GET_STATUS request with the export ID, the scheduled flag and, when
                        // exportData has one for that product, its SELECTED_COMPONENT.
                        requestJSON.put("EXPORT_OPERATION", "GET_STATUS");
                        requestJSON.put("EXPORT_ID", exportID);
                        requestJSON.put("IS_SCHEDULED", complianceReporterExportData.isScheduled());
                        if (exportData.getJSONObject(productIdString).has("SELECTED_COMPONENT")) {
                            requestJSON.put("SELECTED_COMPONENT", exportData.getJSONObject(productIdString).getLong("SELECTED_COMPONENT"));
                        }
                        params.put("request", URLEncoder.encode(requestJSON.toString()));
                        params.put("includeHeaders", "true");
                        logger.log(Level.FINE,"OnPremComplianceImpl :: Waiting for Report to Complete Export :: Going to Track Report Status ");
                        // For other products the reply holds raw bytes under response and headers
                        // under header, as getComplianceData builds it; for this product it is the
                        // local export JSON.
                        JSONObject repsonseData = ComplianceHandler.getComplianceData(productId, "COMPLIANCE_EXPORT", requestJSON, params, complianceReporterExportData.getOutputStream());
                        logger.log(Level.FINE,"OnPremComplianceImpl :: Waiting for Report to Complete Export :: Report Export Status - {0} :: Old Exported Entries - {1} :: New Exported Entries - {2} :: Waiting Time :: {3} Seconds"
                                , new Object[]{repsonseData.optString("EXPORT_STATUS".toLowerCase()), exportedEntriesCount, repsonseData.optInt("EXPORTED_COUNT"),(System.currentTimeMillis() - complianceReporterExportData.getStartedTime()) / 1000});
                        if (com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {

                            // For this product progress is the delta of EXPORTED_COUNT: previous
                            // 40 and reply 55 give updateExportedEntries(15) and 55 is stored; a
                            // smaller or missing count adds nothing.
                            status = repsonseData.optString("EXPORT_STATUS".toLowerCase(), "FAILED");

                            currentExportedEntriesCount = repsonseData.optInt("EXPORTED_COUNT", currentExportedEntriesCount);
                            if (currentExportedEntriesCount > exportedEntriesCount) {
                                complianceReporterExportData.updateExportedEntries(currentExportedEntriesCount - exportedEntriesCount);
                                exportedEntriesCount = currentExportedEntriesCount;
                            }
                            logger.log(Level.FINE,"OnPremComplianceImpl :: Waiting for Report to Complete Export :: Updated Count :: Same Product");
                        } else {
                            // Creates the per-export folder <exportBaseLocation><exportFileName>
                            // that received zips are written and extracted into.
                            File file = new File(exportBaseLocation + complianceReporterExportData.getExportFileName());
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            returnresponse = (byte[]) repsonseData.get("response");
                            JSONObject returnJSON = repsonseData.getJSONObject("header");
                            // Status is read from the response headers; missing headers count as
                            // failed.
                            status = returnJSON != null ? returnJSON.optString("EXPORT_STATUS".toLowerCase(), "failed") : "failed";
                        }

                        if (status.equalsIgnoreCase("completed")) {
                            if (!com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(productId)) {
                                // A completed product's zip is saved as
                                // <exportFileName>_<productName>.zip in the per-export folder and
                                // handled by kind: a plain zip is extracted, an encrypted one kept
                                // whole, an invalid one marks the export FAILED. Each case counts
                                // one finished entry.
                                productIdsList.remove(productIdString);
                                String filePath = complianceReporterExportData.getExportFileName();
                                Path path = SecurityFileUtil.getPath(exportBaseLocation + filePath + File.separator + complianceReporterExportData.getExportFileName() + "_" + CommonUtil.getProductName(productId) + ".zip");
                                Files.write(path, returnresponse, StandardOpenOption.CREATE);
                                File file = path.toFile();
                                ZipFile zipFileEncryption = new ZipFile(file.getAbsolutePath());
                                if (file.exists() && zipFileEncryption.isValidZipFile() && !zipFileEncryption.isEncrypted()) {

                                    ZipFileWrapper zipFile = new ZipFileWrapper(file);
                                    try {
                                        //create an enumeration of the entries in the zip file
                                        Enumeration<? extends ZSecZipEntry> entries = zipFile.entries();

                                        //iterate through the entries
                                        while (entries.hasMoreElements()) {

                                            //get the next entry
                                            ZSecZipEntry entry = entries.nextElement();
                                            String fileName = entry.getName();
                                            String exractedfile = exportBaseLocation + filePath + File.separator + fileName;
                                            Path extractDir = Paths.get(exportBaseLocation + filePath).toAbsolutePath().normalize();
                                            // Entries whose normalized target lies outside the
                                            // per-export folder are skipped, so names with ..
                                            // segments cannot write beyond it.
                                            if (!Paths.get(exractedfile).toAbsolutePath().normalize().startsWith(extractDir)) {
                                                logger.log(Level.WARNING, "Skipping zip entry outside the extraction folder : " + fileName);
                                                continue;
                                            }

                                            // The saved zip is opened as a zip file system for
                                            // each entry so that entry can be copied out.
                                            try (FileSystem zipfs = FileSystems.newFileSystem(path, null)) {

                                                Path externalFile = Paths.get(exractedfile);
                                                int count = 0;
                                                String actualName = null;
                                                String extension = null;
                                                // Name clashes get a counter: if report.csv exists
                                                // the entry becomes report(0).csv, then
                                                // report(1).csv, and so on.
                                                while (externalFile.toFile().exists()) {
                                                    if (actualName == null && extension == null) {
                                                        actualName = FilenameUtils.getBaseName(fileName);
                                                        extension = FilenameUtils.getExtension(fileName);
                                                    }
                                                    exractedfile = exportBaseLocation + filePath + File.separator + actualName + "(" + count + ")." + extension;
                                                    externalFile = Paths.get(exractedfile);
                                                    count++;
                                                }
                                                Path pathInZipfile = zipfs.getPath(fileName);
                                                Files.copy(pathInZipfile, externalFile, StandardCopyOption.REPLACE_EXISTING);
                                                // Extracted files are queued for the final archive
                                                // built by zipExportResult.
                                                filesToBeZipped.add(new File(exractedfile));
                                            }
                                        }
                                    } catch (ZipException ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        zipFile.close();
                                    }
                                    complianceReporterExportData.updateExportedEntries(1);
                                } else if (zipFileEncryption.isValidZipFile() && zipFileEncryption.isEncrypted()) {
                                    // An encrypted archive cannot be extracted, so the zip itself
                                    // is queued.
                                    filesToBeZipped.add(file);
                                    complianceReporterExportData.updateExportedEntries(1);
                                } else if (!zipFileEncryption.isValidZipFile()) {
                                    complianceReporterExportData.updateExportedEntries(1);
                                    exportAdapter.updateExportStatus(exportID, "FAILED");
                                }

                            } else {
                                // This product finishes by switching the export's output stream to
                                // the ZIP_OUTPUT_STREAM from the reply and returning at once,
                                // skipping the final zipping.
                                complianceReporterExportData.setOutputStream(null);
                                complianceReporterExportData.setOutputStream((OutputStream) repsonseData.get("ZIP_OUTPUT_STREAM"));
                                logger.log(Level.FINE,"OnPremComplianceImpl :: Report Export Completed :: Same Product");
                                return;
                            }
                        } else if (status.equalsIgnoreCase("failed")) {

                            logger.log(Level.FINE,"OnPremComplianceImpl :: Report Export returned failed");
                            // A failed product is dropped and counted so the totals still advance;
                            // for a same-product export the failure is rethrown to the caller.
                            productIdsList.remove(productIdString);
                            complianceReporterExportData.updateExportedEntries(1);
                            exportAdapter.updateExportStatus(exportID, "FAILED");
                            if (complianceReporterExportData.isSameproduct()) {
                                throw new Exception("FAILED");
                            }
                        }

                    } catch (Exception e) {
                        // Any error while tracking one product is handled like a failed status.
                        e.printStackTrace();
                        productIdsList.remove(productIdString);
                        complianceReporterExportData.updateExportedEntries(1);
                        exportAdapter.updateExportStatus(exportID, "FAILED");
                        if (complianceReporterExportData.isSameproduct()) {
                            throw new Exception("FAILED");
                        }
                    }
                }
            }
            // For multi-product exports once something has completed: a changed completed count
            // resets the idle timer, and polling ends if the previous count was total-1 (e.g.
            // total 4, previous 3); no change for waitInterval marks the export STOPPED.
            if (!complianceReporterExportData.isSameproduct() && (exportAdapter.getCompletedCount(exportID) != 0)) {
                if (completedCount != exportAdapter.getCompletedCount(exportID)) {
                    if (completedCount == exportAdapter.getTotalEntries(exportID) - 1) {
                        break;
                    }
                    completedCount = exportAdapter.getCompletedCount(exportID);
                    startTime = System.currentTimeMillis();
                } else if ((startTime + waitInterval) < System.currentTimeMillis()) {
                    logger.log(Level.FINE,"OnPremComplianceImpl :: Time Exceeds Wait Interval Marking Export as Stopped");
                    exportAdapter.updateExportStatus(exportID, "STOPPED");
                    return;
                }
            } else if ((startTime + (waitInterval / 2)) < System.currentTimeMillis()) {
                exportAdapter.updateExportStatus(exportID, "STOPPED");
                return;
            }
            try {
                // An interrupt is printed and polling goes on.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The combined zip is built only when the completion condition matched, and only for
        // multi-product exports.
        if (completedCount == exportAdapter.getTotalEntries(exportID) - 1) {
            if (!complianceReporterExportData.isSameproduct()) {
                zipExportResult(complianceReporterExportData, filesToBeZipped, exportAdapter);
            }
        }
        return;
    }

    @Override
    public void postExportProcess(ComplianceReporterExportData complianceReporterExportData) {
        try {
            // Relies on exportBaseLocation and relativeExportPath set by trackExportStatus; the
            // export zip <exportBaseLocation><exportFileName>.zip must already exist.
            Path path = Paths.get(exportBaseLocation + complianceReporterExportData.getExportFileName() + ".zip");

            FileSystem zipfs = FileSystems.newFileSystem(path, null);
            // The overview file named by getOutFileName is resolved under relativeExportPath
            // through SecurityFileUtil and copied into the zip root under its own name.
            File overviewFile = SecurityFileUtil.getFile(relativeExportPath + File.separator + complianceReporterExportData.getOutFileName(), relativeExportPath);
            Path externalFile = Paths.get(overviewFile.getAbsolutePath());
            Path pathInZipfile = zipfs.getPath(overviewFile.getName());
            Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
            zipfs.close();
            Path parentPath = externalFile.getParent();
            // After the copy, outFileName points at the zip relative to the user folder and the
            // loose overview file is deleted.
            complianceReporterExportData.setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "") + File.separator + complianceReporterExportData.getExportFileName() + ".zip");
            Files.deleteIfExists(externalFile);
        } catch (Exception e) {
            // Failures are logged at FINE only; if one occurs before the update above, outFileName
            // keeps its earlier value.
            logger.log(Level.FINE,"Exception occured while completing module Export" ,e);
        }
        logger.log(Level.FINE,"OnPremComplianceImpl :: Mail Send Completed");
    }

    @Override
    public JSONObject getComplianceData(Long productId, String apiName, JSONObject requestJSON, Properties params, OutputStream outputStream) {
        // Other products are called over REST with the request JSON URL-encoded into the request
        // parameter; this product is served by the configured local handler.
        if(!CommonUtil.isSameProduct(productId)) {
            RestAPI restAPI = new RestAPI();
            params.put("request", URLEncoder.encode(requestJSON.toString()));
            try {
                // COMPLIANCE_EXPORT returns raw connection bytes and headers wrapped as response
                // and header, the shape trackExportStatus reads; other APIs return the parsed
                // response JSON.
                if(!apiName.equals("COMPLIANCE_EXPORT")) { 
                    restAPI.execute(productId, apiName, params);
                    return restAPI.getResponseJSON();
                } else {
                	JSONObject responseJson = new JSONObject();
                	responseJson.put("response", restAPI.getConnectionData(productId, apiName, params));
                	responseJson.put("header", restAPI.getResponseHeaders());
                	return responseJson;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occured while getting compliance data : ", e);
                // Errors are logged and give null.
                return null;
            }
        } else {
            ComplianceDataHandler complianceDatahandler = null;
            try {
                // The handler comes from the COMPLIANCE_DATA_HANDLER_IMPL registration; without
                // one, ComplianceDataFetcher answers whatever the API name.
                complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
                if(complianceDatahandler != null) {
                    if(apiName.equals("COMPLIANCE_EXPORT")) {
                        return complianceDatahandler.getExportData(requestJSON, outputStream);
                    } else if (apiName.equals("GET_COMPONENT_COMPLIANCE_ANALYZER_RESULTS")) {
                        return complianceDatahandler.getRuleAnalyzerData(requestJSON);
                    } else if (apiName.equals("RUN_COMPLIANCE_ANALYSIS")) {
                        return complianceDatahandler.runAnalysis(requestJSON);
                    } else {
                    	// Plain data requests get the current user as USER_ID when the request
                    	// lacks one.
                    	if(!requestJSON.has("USER_ID")) {
                    		requestJSON.put("USER_ID", UserHandler.getUserId());
                    	}
                        return complianceDatahandler.getComplianceData(requestJSON);
                    }
                } else {
                    return new ComplianceDataFetcher().getComplianceData(requestJSON);
                }
            } catch (Exception e) {
                // Local errors are printed and fall through to the null return.
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject updateComplianceScheduleHistory(Long productId, String apiName, JSONObject requestJSON, Properties params) {
        ComplianceDataHandler complianceDatahandler = null;
        // Records history locally first, then forwards the same request: from this product to
        // every other product registered for apiName in ADSProductAPIs, from another product to
        // that product only. Only integrated targets are called, and null is returned in all
        // paths.
        try {

            List<Long> productIdList = new ArrayList<Long>();
            complianceDatahandler = (ComplianceDataHandler) ObjectFactory.getInstance().getImpl("COMPLIANCE_DATA_HANDLER_IMPL");
            if ((complianceDatahandler != null)) {
                complianceDatahandler.updateComplianceScheduleHistory(requestJSON);
            }
            if (CommonUtil.isSameProduct(productId)) {
                Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
                Iterator iterator = dataObject.getRows("ADSProductAPIs");
                while (iterator.hasNext()) {
                    Long productIdFromDB = ((Long) ((Row) iterator.next()).get("PRODUCT_ID"));
                    if (!CommonUtil.isSameProduct(productIdFromDB)) {
                        productIdList.add(productIdFromDB);
                    }
                }
            } else {
                productIdList.add(productId);
            }
            // One RestAPI and one params set serve all targets; each response is read but not
            // kept.
            RestAPI restAPI = new RestAPI();
            params.put("request", URLEncoder.encode(requestJSON.toString()));
            for (Long productID : productIdList) {
                if (CommonUtil.isProductIntegrated(productID)) {
                    restAPI.execute(productID, apiName, params);
                    restAPI.getResponseJSON();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateIntegratedProductCache(Long productId) {
        // Clears the probed-API cache for one product so the next isFeatureSupportedByProduct call
        // probes it again.
        productVsSupportedAPIS.remove(productId);
    }

    @Override
    public String getProductURL(Long productId) {
        return CommonUtil.getProductURL(productId);
    }

    @Override
    public boolean isProductIntegrated(Long productID) {
        return CommonUtil.isProductIntegrated(productID);
    }

    @Override
    public boolean isChildProdCompRunning(Long productId, JSONObject requestJson, long selectedComponent) {
        return ProductComponentUtil.isChildProdCompRunning(productId, requestJson, selectedComponent);
    }

    @Override
    public boolean hasChildComponents(Long productId) {
        return ProductComponentUtil.hasChildComponents(productId);
    }

    private boolean zipExportResult(ComplianceReporterExportData complianceReporterExportData, ArrayList<File> filesToBeZipped, ExportAdapter exportAdapter) throws Exception {

        // Targets <exportBaseLocation><exportFileName>.zip and records it in outFileName, relative
        // to the user folder, before anything is written.
        String fileName = exportBaseLocation + complianceReporterExportData.getExportFileName() + ".zip";
        complianceReporterExportData.setOutFileName(ObjectFactory.getServiceProperty("export.output_dir", "") + File.separator + complianceReporterExportData.getExportFileName() + ".zip");
        Path destinationPath = SecurityFileUtil.getPath(fileName, exportBaseLocation);
        File destinationFile = destinationPath.toFile();
        if (!destinationFile.exists()) {
            // A lone encrypted zip is moved into place unchanged because it cannot be repacked; a
            // zip4j error here marks the export FAILED and returns false.
            if ((filesToBeZipped != null && filesToBeZipped.size() == 1)) {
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
                    exportAdapter.updateExportStatus(complianceReporterExportData.getExportId(), "FAILED");
                    e.printStackTrace();
                    return false;
                }
            }
            try {
                // Otherwise a new archive is written holding one empty-named entry, giving a valid
                // zip that the zip file system below can open.
                Files.createFile(destinationPath);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(destinationFile));
                out.putNextEntry(new ZipEntry(""));
                out.closeEntry();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        if (filesToBeZipped != null) {
            // Each queued file is copied into the archive root under its own name, replacing an
            // entry with that name, and then deleted.
            try (FileSystem zipfs = FileSystems.newFileSystem(destinationPath, null)) {
                String parentDirectory = null;
                for (File file : filesToBeZipped) {
                    if (parentDirectory == null) {
                        parentDirectory = file.getParent();
                    }
                    Path externalFile = Paths.get(file.getAbsolutePath());
                    Path pathInZipfile = zipfs.getPath(file.getName());
                    Files.copy(externalFile, pathInZipfile, StandardCopyOption.REPLACE_EXISTING);
                    SecurityFileUtil.deleteIfExists(file.getAbsolutePath());
                }
                // The folder of the first queued file, the per-export folder, is then emptied and
                // removed.
                if (parentDirectory != null) {
                    File parentFile = new File(parentDirectory);
                    if (parentFile.isDirectory()) {
                        File[] reportFiles = parentFile.listFiles();
                        for (File slcFile : reportFiles) {
                            slcFile.delete();
                        }
                    } else {
                        SecurityFileUtil.deleteFile(parentFile);
                    }
                    SecurityFileUtil.deleteIfExists(parentDirectory);
                }

            } catch (IOException e) {
                // Copy errors mark the export FAILED and return false.
                exportAdapter.updateExportStatus(complianceReporterExportData.getExportId(), "FAILED");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTimeZone(String timeZone, Long userId, Locale locale) {
        // The time zone is passed through unchanged; user and locale are not consulted.
        return timeZone;
    }

    @Override
    public void addAdditionalFieldDetails(long productId, JSONObject obj) {};

	@Override
	public JSONObject getAnalyzerScheduleDetails() {
        JSONObject scheduleDetails = new JSONObject();
        try {
            // Reads the ComplianceAnalysisSchedule row together with its Calendar, Scheduled_Task
            // and Task_Input rows in one joined query.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Scheduled_Task"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
            selectQuery.addJoin(new Join(Table.getTable("Scheduled_Task"), Table.getTable("Task_Input"), new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 1));
            selectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), (Object)"ComplianceAnalysisSchedule", 0));
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Calendar");
                scheduleDetails.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
                // The repeat frequency text maps to a SchedulerUtil.Frequency ordinal; a text
                // matching none of the three keeps 0.
                int frequency = 0;
                final String frequencyFromDb = (String)row.get("REPEAT_FREQUENCY");
                if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.DAILY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.DAILY.ordinal();
                }
                else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.WEEKLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.WEEKLY.ordinal();
                }
                else if (frequencyFromDb.equalsIgnoreCase(CalendarScheduleImpl.RepeatFrequency.MONTHLY.getFrequency())) {
                    frequency = SchedulerUtil.Frequency.MONTHLY.ordinal();
                }
                scheduleDetails.put("FREQUENCY", frequency);
                // TIME_OF_DAY is returned under the SECONDS key.
                scheduleDetails.put("SECONDS", row.get("TIME_OF_DAY"));
                scheduleDetails.put("DATE_OF_MONTH", row.get("DATE_OF_MONTH"));
                scheduleDetails.put("DAY_OF_WEEK", row.get("DAY_OF_WEEK"));
                // Task input supplies the last finish time and the next run, the latter parsed
                // from yyyy-MM-dd HH:mm:ss.SSS text into milliseconds.
                if (dataObject.containsTable("Task_Input")) {
                    row = dataObject.getFirstRow("Task_Input");
                    scheduleDetails.put("END_TIME", row.get("EXECUTION_FINISH_TIME"));
                    scheduleDetails.put("NEXT_SCHEDULE_TIME", TimeUtil.convertDateAsMillisec(row.get("SCHEDULE_TIME").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a null REPEAT_FREQUENCY, is rethrown unchecked.
            throw new RuntimeException(e);
        }
        // SCHEDULE_ID is looked up again by schedule name and written last, so the key comes from
        // this lookup even when the joined query found no rows.
        scheduleDetails.put("SCHEDULE_ID", DBUtil.getColumnValue("Schedule", "SCHEDULE_ID", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), (Object)"ComplianceAnalysisSchedule", 0)));
        return scheduleDetails;
	}

    @Override
    public void saveHistoryAndSendMail(ComplianceExportData complianceExportData) {
        logger.log(Level.FINE, "OnPremComplianceImpl :: Going to send Mail");

        JSONObject scheduleExportData = complianceExportData.getScheduleExportData();
        // COMPLIANCE_SINGLE_FILE_EXPORT and COMPLIANCE_MAIL_ZIP_ATTACHMENT decide whether a zip
        // output is mailed as its contents or as the zip itself.
        boolean isSingleFileExport = Boolean
                .parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_SINGLE_FILE_EXPORT"));
        boolean isMailZipNeeded = Boolean
                .parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_MAIL_ZIP_ATTACHMENT"));
        File zipFolder = null;
        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(complianceExportData.getLocale());
            DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().constructDataObject();
            // The history row is stored before mailing, so a mail failure still leaves the export
            // recorded with its path and times.
            Row historyTableRow = new Row("ExportScheduleHistory");
            historyTableRow.set("DOWNLOAD_PATH", complianceExportData.getOutFileName());
            historyTableRow.set("EXPORT_ID", scheduleExportData.get("EXPORT_ID"));
            historyTableRow.set("EXPORT_START_TIME", complianceExportData.getStartedTime());
            historyTableRow.set("EXPORT_END_TIME", System.currentTimeMillis());
            dataObject.addRow(historyTableRow);
            com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().add(dataObject);
            String toEmailAddress = scheduleExportData.optString("EMAIL_ADDRESS");
            // Mail goes out only when EMAIL_ADDRESS is non-empty; subject and message fall back to
            // bundle defaults in the export's locale.
            if (toEmailAddress != null && toEmailAddress.length() > 0) {
                String emailSubject = scheduleExportData.optString("EMAIL_SUBJECT",
                        resourceBundle.getString("ads.compliance.export.default_subject"));
                String emailMessage = scheduleExportData.optString("EMAIL_MESSAGE",
                        resourceBundle.getString("ads.compliance.export.default_message"));

                JSONObject mailProperties = new JSONObject();
                mailProperties.put("TO_ADDRESSES", toEmailAddress);
                mailProperties.put("SUBJECT", emailSubject);
                mailProperties.put("MESSAGE", emailMessage);

                JSONArray fileArray = new JSONArray();
                String outputFileName = complianceExportData.getOutFileName();
                File outputFile = new File(
                        OnPremFileImpl.buildFilePath(complianceExportData.getUserId(), outputFileName));
                // Single-file mode with a zip output and no zip attachment wanted: the zip is
                // unpacked into a folder named after its base name and each file is attached.
                if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(outputFile.getName())) && isSingleFileExport
                        && !isMailZipNeeded) {
                    zipFolder = new File(
                            OnPremFileImpl.buildFilePath(complianceExportData.getUserId(), FilenameUtils.removeExtension(outputFileName)));
                    zipFolder.mkdirs();
                    FileUtil.unZip(outputFile.getCanonicalPath(), zipFolder.getCanonicalPath());
                    File[] files = zipFolder.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String name) {
                            // When COMPLIANCE_EXCLUDE_OVERVIEW_EXPORT is true, files whose names
                            // start with the localized overview label are left out; otherwise all
                            // files are kept.
                            return !Boolean.parseBoolean(CommonUtil.getProductParamValue("COMPLIANCE_EXCLUDE_OVERVIEW_EXPORT")) || !name.startsWith(resourceBundle.getString("ads.complance.overview"));
                        }
                    });
                    for (File file : files) {
                        fileArray.put(getAttachmentProperties(file, true));
                    }
                } else {
                    // Otherwise the output file is attached as it is.
                    fileArray.put(getAttachmentProperties(outputFile, false));
                }
                mailProperties.put("FILE_NAME", fileArray);
                MailAction.sendMail(mailProperties);
            }
        } catch (Exception ex) {
            // Errors are logged at FINE and not rethrown.
            logger.log(Level.FINE, "Exception occured during compliance Export send mail action ", ex);
        } finally{
        		// The temporary unpack folder is removed in single-file mode whether or not the
        		// mail succeeded.
        		if(isSingleFileExport && zipFolder!=null) {
        			FileUtil.deleteDir(zipFolder);
        		}
        }
    }

    private JSONObject getAttachmentProperties(File file, boolean removeTimeStamp) throws Exception {
        // Server and client names are both the file's own name; the directory is its canonical
        // parent path.
        JSONObject fileProperties = new JSONObject();
        String fileName = file.getName();
        fileProperties.put("ATTACHMENT_TYPE", "FILE");
        fileProperties.put("DIRECTORY_PATH", file.getParentFile().getCanonicalPath());
        fileProperties.put("SERVER_FILE_NAME", fileName);
        fileProperties.put("CLIENT_FILE_NAME", fileName);
        return fileProperties;
    }

    @Override
    public boolean isSecurityPostureRestricted() {
        // Restricted whenever risk posture redirection parameters exist.
        return ComplianceAnalyzerUtil.getRiskPostureRedirectionParams() != null;
    }

    @Override
    public void trackModuleUsage(ClientRequestHandler requestHandler) {
        // A null mTCall throws NullPointerException at the comparison below.
        String mtCall = requestHandler.getRequestParameter("mTCall");
        JSONObject details = new JSONObject();
        Long complianceId = null;
        // The overview left pane sends the policy inside the params JSON as SELECTED_POLICY; other
        // calls send POLICY_ID, which Long.parseLong rejects with NumberFormatException when
        // missing.
        if (mtCall.equalsIgnoreCase("complianceOverviewLeftPane")) {
            String params = requestHandler.getRequestParameter("params");
            complianceId = new JSONObject(params).getLong("SELECTED_POLICY");
            details.put("SELECTED_POLICY", complianceId);
        } else {
            complianceId = Long.parseLong(requestHandler.getRequestParameter("POLICY_ID"));
            details.put("POLICY_ID", complianceId);
        }
        details.put("mTCall", mtCall);
        // The policy ID and mTCall are reported to the tracker under the COMPLIANCE module.
        METrackerUtil.updateDetailsInMETracker(METrackerAdapter.Modules.COMPLIANCE, details);
    }
}
