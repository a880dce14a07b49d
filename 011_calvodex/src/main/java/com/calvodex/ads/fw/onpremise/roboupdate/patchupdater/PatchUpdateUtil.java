/*
 * Helper routines for the patch update flow: building the remote query, picking the newest
 * applicable patch, quota bookkeeping and local persistence. getPUMParam builds the report URL
 * plus a criteria filter from product, build, the locally stored patch number, email, customer id,
 * country and locale. PatchUpdateTask fetches that URL and hands the response to
 * parsePUMCreatorList. After a successful download, updateDownloadedPatchCount,
 * addPatchDetailsToDB and updatePatchAudit write to the remote report, the ADSPUMPatchDetails
 * table and the ADSPUMAudit table. getPatchNumber reads the stored patch number back, so a
 * recorded patch raises the threshold for the next query. Most methods log and swallow errors and
 * return a default.
 */
package com.calvodex.ads.fw.onpremise.roboupdate.patchupdater;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.onpremise.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.onpremise.wrapper.WrapperHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchUpdateUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Product parameter name; when its value parses as true, fixes wait for the next startup
     * instead of forcing an immediate restart.
     */
    public static final String APPLY_PATCH_ON_NEXT_STARTUP = "APPLY_PATCH_ON_NEXT_STARTUP";

    /**
     * Returns the report URL with an added criteria parameter. If building the criteria fails, the
     * URL comes back without it, or as null if the base URL itself failed.
     */
    public static String getPUMParam() {
        String url = null;
        try {
            url = getPatchUpdateCreatorURL();

            Properties productDetails = CommonUtil.getProductDetails();
            String existingProductName = (String) productDetails.get("product.name");
            String existingBuildNumber = (String) productDetails.get("product.build_number");
            String[] emailId = CreatorCriteriaUtil.getEmail(false);
            JSONObject locationDetails = CountryUtil.getLocationDetails();
            // country stays null when the location details have no countryName.
            String country = locationDetails.has("countryName") ? locationDetails.optString("countryName").toUpperCase() : null;
            String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();

            // Falls back to "unknown" both when the lookup throws and when it returns null, so the
            // criteria always carry a customer id.
            String customerId = "unknown";
            // Zero when no patch is stored for this build, so any published patch for it counts as
            // higher.
            Long patchNo = getPatchNumber();

            try {
                customerId = CommonUtil.getCustomerId();
            } catch (Exception e) {
                logger.log(Level.INFO, "PatchUpdateUtil.parseCreatorList:Exception in getting CustomerId ", e.getMessage());
            }

            if (customerId == null) {
                customerId = "unknown";
            }

            JSONObject criteriaObject = RoboUpdateUtil.constructCriteria(existingProductName, existingBuildNumber, patchNo, emailId, customerId, country, productLocale);

            String productCriteria = criteriaObject.optString("productCriteria", null);
            String buildNumberCriteria = criteriaObject.optString("sameBuildNumberCriteria", null);
            String higherPatchNumberCriteria = criteriaObject.optString("higherPatchNumberCriteria", null);
            String subscriberCriteria = criteriaObject.optString("subscriberCriteria", null);
            String excludedEmailCriteria = criteriaObject.optString("excludedEmailCriteria", null);
            String excludedCustomerIdCriteria = criteriaObject.optString("excludedCustomerIdCriteria", null);
            String downloadCountCriteria = criteriaObject.optString("downloadCountCriteria", null);
            String localeIncludedCriteria = criteriaObject.optString("localeIncludedCriteria", null);
            String localeExcludedCriteria = criteriaObject.optString("localeExcludedCriteria", null);

            String localeCriteria = localeIncludedCriteria + " && " + localeExcludedCriteria;

            // All parts are joined with && inside one pair of parentheses, e.g. (P && H && B &&
            // ... && Li && Le), and then URL-encoded as UTF-8.
            String criteria = "(" + productCriteria + " && " + higherPatchNumberCriteria + " && " + buildNumberCriteria + " && " + subscriberCriteria + " && " + excludedEmailCriteria + " && " + excludedCustomerIdCriteria
                + " && " + downloadCountCriteria + " && " + localeCriteria + ")";

            url = url + "&criteria=" + URLEncoder.encode(criteria, "UTF-8");

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error in building creator URL ");
        }
        return url;
    }

    /**
     * Fills {0}, {1} and {2} with the owner name, the app link name and the fixed report name, and
     * appends the private link from the stored PATCH_UPDATE_MANAGER details.
     */
    public static String getPatchUpdateCreatorURL() {
        JSONObject creatorDetails = CreatorV2API.getCreatorDetails("PATCH_UPDATE_MANAGER");
        String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink=" + creatorDetails.optString("REPORT_PRIVATE_LINK", null);
        String apiURL = MessageFormat.format(creatorAPIURL, creatorDetails.optString("OWNER_NAME"), creatorDetails.optString("APP_LINK_NAME"), "Patch_Update_Manager_Report");
        return apiURL;
    }

    /**
     * Reads PATCH_NO from the ADSPUMPatchDetails row for the current build. Returns 0 when no row
     * exists or when any step fails, e.g. an unparsable build number.
     */
    public static Long getPatchNumber() {
        Long patchNo = 0L;
        try {
            Long existingBuildNumber = Long.parseLong(CommonUtil.getBuildNumber());
            Persistence per = DBHandler.getPersistenceObject();
            Criteria criteria = new Criteria(Column.getColumn("ADSPUMPatchDetails", "BUILD_NO"), existingBuildNumber, 0);
            DataObject dataObject = per.get("ADSPUMPatchDetails", criteria);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getRow("ADSPUMPatchDetails");
                patchNo = (Long) r.get("PATCH_NO");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchNo;
    }

    /**
     * Keeps only entries whose PRODUCT_NAME and BUILD_NO match the running product and build.
     * Returns a list holding just the entry with the highest PATCH_NO; the list is empty when
     * nothing matches, data is missing or any step throws.
     */
    public static List<Properties> parsePUMCreatorList(String creatorURL, String patchString) {
        List<Properties> creatorPropList = new ArrayList<Properties>();
        try {
            Hashtable<String, Properties> hash = new Hashtable<String, Properties>();
            ArrayList list = new ArrayList();
            patchString = StrUtil.decodeURIComponent(patchString);
            JSONObject ppmObject = new JSONObject(patchString);
            JSONArray ppmArray = ppmObject.optJSONArray("data");
            JSONObject valObj = null;

            String existingBuildNumber = CommonUtil.getBuildNumber();
            String productName = CommonUtil.getProductName();
            String productVersion = CommonUtil.getProductVerion();
            Long buildNo = Long.parseLong(existingBuildNumber);

            if (ppmArray != null && ppmArray.length() != 0) {
                for (int i = 0; i < ppmArray.length(); i++) {
                    valObj = new JSONObject(ppmArray.optString(i, new JSONObject().toString()));
                    String patchURL = valObj.optString("PATCH_URL", null);
                    // getLong throws when BUILD_NO or PATCH_NO is absent, which ends parsing and
                    // yields an empty list even if earlier entries matched.
                    Long patchBuildNumber = valObj.getLong("BUILD_NO");
                    Long patchNo = valObj.getLong("PATCH_NO");
                    String patchProductName = valObj.optString("PRODUCT_NAME", null);

                    if (patchProductName.equals(productName) && patchBuildNumber.equals(buildNo)) {

                        // The local ADSProducts row, looked up by product name, supplies the
                        // PRODUCT_ID that keys the local patch and audit tables.
                        DataObject dob = DBHandler.getPersistenceObject().get(Arrays.asList("ADSPUMServerDetails", "ADSProducts"), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), valObj.optString("PRODUCT_NAME", null), 0));
                        Row r = dob.getFirstRow("ADSProducts");
                        Properties creatorProp = new Properties();
                        creatorProp.put("CREATOR_URL", creatorURL);
                        creatorProp.put("PATCH_URL", patchURL);
                        creatorProp.put("EXISTING_BUILD_NO", existingBuildNumber);
                        creatorProp.put("EXISTING_VERSION", productVersion);
                        creatorProp.put("BUILD_NO", patchBuildNumber.toString());
                        creatorProp.put("PATCH_NO", patchNo.toString());
                        creatorProp.put("PRODUCT_ID", r.get("PRODUCT_ID"));
                        creatorProp.put("PRODUCT_NAME", valObj.optString("PRODUCT_NAME", null));
                        creatorProp.put("DOWNLOAD_LIMIT", valObj.optString("DOWNLOAD_LIMIT", null));
                        creatorProp.put("DOWNLOADED_COUNT", valObj.optString("DOWNLOADED_COUNT", null));
                        creatorProp.put("FIXES", valObj.optString("FIXES", null));
                        creatorProp.put("CX_DOWNLOAD_LIMIT", valObj.optString("CX_DOWNLOAD_LIMIT", null));
                        creatorProp.put("CX_DOWNLOADED_COUNT", valObj.optString("CX_DOWNLOADED_COUNT", null));
                        // Keyed by the patch number string, so a duplicate patch number keeps the
                        // later entry.
                        hash.put(patchNo.toString(), creatorProp);
                        list.add(patchNo);
                    }
                }
                // Sorting the Long patch numbers ascending puts the newest last; e.g. matches 3,
                // 7, 5 sort to [3, 5, 7], and the properties of patch 7 are returned.
                Collections.sort(list);
                if (list.size() > 0) {
                    String patchNo = list.get(list.size() - 1).toString();
                    creatorPropList.add(hash.get(patchNo));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error in parsing creator URL ");
        }
        return creatorPropList;
    }

    /**
     * Re-checks the same download quota as PatchUpdateTask, then inserts or updates the
     * ADSPUMPatchDetails row for this PRODUCT_ID and BUILD_NO. Returns true when a row was saved
     * and false when the quota is reached or an error occurs.
     */
    public static boolean addPatchDetailsToDB(Properties patchDetails) {
        boolean isAdded = false;
        try {
            long maxCount = Long.parseLong(patchDetails.getProperty("DOWNLOAD_LIMIT"));
            long downloadedCount = Long.parseLong(patchDetails.getProperty("DOWNLOADED_COUNT"));
            if (CreatorCriteriaUtil.isLicensedUser()) {
                maxCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOAD_LIMIT"));
                downloadedCount = Long.parseLong(patchDetails.getProperty("CX_DOWNLOADED_COUNT"));
                patchDetails.setProperty("IS_LICENSED_USER", "true");
            }
            if (maxCount == 0L || downloadedCount < maxCount) {

                Persistence per = DBHandler.getPersistenceObject();
                Criteria criteria = new Criteria(new Column("ADSPUMPatchDetails", "PRODUCT_ID"), patchDetails.get("PRODUCT_ID"), 0);
                criteria = criteria.and(new Column("ADSPUMPatchDetails", "BUILD_NO"), patchDetails.getProperty("BUILD_NO"), 0);

                DataObject obj = per.get("ADSPUMPatchDetails", criteria);
                // There is one row per product and build: a new row when none exists, otherwise
                // the stored row is edited in place.
                Row r = obj.isEmpty() ? new Row("ADSPUMPatchDetails") : obj.getRow("ADSPUMPatchDetails");
                Long patchNo = Long.parseLong((String) patchDetails.get("PATCH_NO"));

                if (obj.isEmpty()) {
                    r.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), r.getColumnType("PRODUCT_ID")));
                    r.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), r.getColumnType("BUILD_NO")));
                    r.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), r.getColumnType("PATCH_NO")));
                    r.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), r.getColumnType("FIXES")));
                    r.set("PATCH_FILE", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_URL")), r.getColumnType("PATCH_FILE")));
                    // STATUS_FLAG starts at 0 for each newly recorded patch.
                    r.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf("0"), r.getColumnType("STATUS_FLAG")));
                    obj.addRow(r);
                    isAdded = true;
                } else {
                    Long buildPatchNo = (Long) r.get("PATCH_NO");
                    // Only a higher patch number replaces the stored values. E.g. stored 4 with
                    // incoming 6 updates PATCH_NO, FIXES and PATCH_FILE and resets STATUS_FLAG;
                    // incoming 3 leaves the values as they are, though the row is still passed to
                    // updateRow and saved.
                    if (patchNo > buildPatchNo) {
                        r.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), r.getColumnType("PATCH_NO")));
                        r.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), r.getColumnType("FIXES")));
                        r.set("PATCH_FILE", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_URL")), r.getColumnType("PATCH_FILE")));
                        r.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf("0"), r.getColumnType("STATUS_FLAG")));
                    }
                    obj.updateRow(r);
                    isAdded = true;
                }
                if (isAdded) {
                    per.update(obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isAdded;
    }

    /**
     * Adds one ADSPUMAudit row per call, recording the patch, its fixes, the IS_APPLIED value as
     * STATUS and the current time in epoch milliseconds. Returns false if any step throws.
     */
    public static boolean updatePatchAudit(Properties patchDetails) {
        try {
            Persistence per = DBHandler.getPersistenceObject();
            DataObject dataObject = per.constructDataObject();
            Row row = new Row("ADSPUMAudit");
            row.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), row.getColumnType("PRODUCT_ID")));
            row.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), row.getColumnType("BUILD_NO")));
            row.set("PATCH_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("PATCH_NO")), row.getColumnType("PATCH_NO")));
            row.set("FIXES", MetaDataUtil.convert(String.valueOf(patchDetails.get("FIXES")), row.getColumnType("FIXES")));
            row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.get("IS_APPLIED")), row.getColumnType("STATUS")));
            row.set("UPDATED_TIME", MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
            dataObject.addRow(row);
            per.add(dataObject);

            ClusterAdapter clusterAdapter = ObjectFactory.getClusterAdapter();
            if (clusterAdapter != null && clusterAdapter.isClusteringEnabled()) {
                // AUDIT_ID is read from the row after it has been added, then handed to the
                // cluster adapter when clustering is on.
                clusterAdapter.updatePatchAuditRecord((Long) row.get("AUDIT_ID"));
            }
            return true;
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            return false;
        }
    }

    /**
     * Updates the remote report record that matches this product, build and patch, sending "-1"
     * for CX_DOWNLOADED_COUNT when IS_LICENSED_USER is "true" and for DOWNLOADED_COUNT otherwise.
     * Errors are logged and not rethrown, despite the throws clause.
     */
    public static void updateDownloadedPatchCount(Properties patchDetails) throws Exception {
        try {
            logger.log(Level.INFO, "Updating downloadcount");
            String productName = CommonUtil.getProductName();
            String buildNumber = (String) patchDetails.get("BUILD_NO");
            String patchNo = (String) patchDetails.get("PATCH_NO");
            // E.g. build 6100, patch 7 gives: BUILD_NO == 6100 && PRODUCT_NAME=="name" &&
            // PATCH_NO==7.
            String criteria = "BUILD_NO == " + buildNumber + " && PRODUCT_NAME==\"" + productName + "\" && PATCH_NO==" + patchNo;
            boolean isLicensedUser = Boolean.parseBoolean((String) patchDetails.get("IS_LICENSED_USER"));
            JSONObject parameters = new JSONObject();
            if (isLicensedUser) {
                parameters.put("CX_DOWNLOADED_COUNT", "-1");
            } else {
                parameters.put("DOWNLOADED_COUNT", "-1");
            }
            CreatorAPIHandler.updateData("PATCH_UPDATE_MANAGER", "Patch_Update_Manager_Report", parameters, criteria);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error in updateDownloadedPatchCount");
        }
    }

    /**
     * Returns true only when the parameter value parses as true. A missing value or a lookup error
     * gives false, so an immediate restart is the default.
     */
    public static Boolean isInstantPatchingDisabled() {
        try {
            String autoRestartValue = CommonUtil.getProductParamValue(APPLY_PATCH_ON_NEXT_STARTUP);
            if (autoRestartValue != null) {
                return Boolean.valueOf(autoRestartValue);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return Boolean.FALSE;
    }

    /**
     * Node update the audit record and apply the patch once the sync from primary
     * node is completed.
     */
    public static void updateNodeAuditAndApplyPatch() {
        try {
            ClusterAdapter clusterAdapter = ObjectFactory.getClusterAdapter();
            if (clusterAdapter != null && clusterAdapter.isClusteringEnabled()) {
                // Finds the audit row by the patch number stored for this build via
                // getPatchNumber, reading through the cached persistence rather than DBHandler.
                DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSPUMAudit", new Criteria(Column.getColumn("ADSPUMAudit", "PATCH_NO"), getPatchNumber(), 0));
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("ADSPUMAudit");
                    Long auditId = (Long) row.get("AUDIT_ID");
                    if (auditId != null) {
                        clusterAdapter.updatePatchAuditRecord(auditId);
                        // The restart follows the same setting that PatchUpdateTask checks; it is
                        // skipped when APPLY_PATCH_ON_NEXT_STARTUP is true.
                        if (!isInstantPatchingDisabled()) {
                            logger.log(Level.INFO, "Patch Update downloaded from primary node, Restarting product to apply the fixes");
                            WrapperHandler.skipNotificationAndRestart();
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }
}
