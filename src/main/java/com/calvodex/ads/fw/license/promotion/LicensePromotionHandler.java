/*
 * Keeps per-product complementary-license promotion state in the ADSLicPromotionSettings table and
 * a single reminder row in ADSLicPromotionParams, both driven by the parent application's license.
 * updatePromotionComponents reads the parent license XML, marks each product's row as promoted or
 * not, then arms the reminder row and may mail the license admin. The read-side methods
 * (isPromotionEnabled, getRhsPromotionDetails, getComplementaryComponents) also write back: they
 * disable expired rows, flip reminder flags, or stamp and reset the dashboard display date. The
 * apply methods push the parent license into integrated products and record the outcome in
 * IS_LICENSE_APPLIED. Dates are "yyyy-MM-dd" strings compared in whole days by compareDate, where
 * "never" counts as in the future. Public methods catch their exceptions, log them at INFO and
 * return an empty or default value.
 */
package com.calvodex.ads.fw.license.promotion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper: every member is static, so the only shared state is the logger and the two
 * promotion tables in the database.
 */
public class LicensePromotionHandler {
    /**
     * Failures anywhere in this class are logged here at INFO and swallowed, so callers see
     * default values rather than exceptions.
     */
    static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Re-derives every promotion row from the parent license file, then arms or disarms the
     * reminder row. A product counts as promoted only if its license details carry licenseusertype
     * "complement" (case ignored). isAppliedLocally is unboxed only when a promotion product is
     * found, so a null there throws and ends in the catch block. existingLicenseDetails is used
     * only to pick the renewal mail template.
     */
    public static void updatePromotionComponents(Boolean isAppliedLocally, JSONObject existingLicenseDetails) {
        try {
            String parentLicenseName = LicenseManager.getParentAppLicenseFile();
            File parentLicense = new File(parentLicenseName);
            if (parentLicense.exists()) {
                LicenseXMLParser xmlParser = new LicenseXMLParser(parentLicenseName);
                // String form of the parser's product-name collection; formatPromotionProducts
                // only does substring checks against it, so a name contained inside another name
                // also matches.
                String licenseProducts = xmlParser.getAllProductNames().toString();
                String tableName = "ADSLicPromotionSettings";
                // A null criteria loads every settings row, so products whose promotion was off
                // earlier are re-evaluated too.
                DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                for (Iterator<Row> dObjIterator = (Iterator<Row>) dObj.getRows(tableName); dObjIterator.hasNext(); ) {
                    Row promotionRow = dObjIterator.next();
                    String productName = CommonUtil.getProductName(promotionRow.get("PRODUCT_ID").toString());
                    CommonUtil.getProductDisplayName((Long) promotionRow.get("PRODUCT_ID"));
                    String componentName = LicenseManager.getProductComponentName(productName);
                    String expiryDate = null;
                    String componentLicense = null;
                    // Two lookups run in turn. When the component-name lookup returns, its value
                    // replaces the product-name result; when it throws, the product-name result is
                    // kept.
                    try {
                        componentLicense = xmlParser.getComponentLicense(productName);
                    } catch (Exception e) {
                        out.log(Level.INFO, "Going to check with componentName");
                    }
                    try {
                        componentLicense = xmlParser.getComponentLicense(componentName);
                    } catch (Exception e) {
                        out.log(Level.INFO, "License not available");
                    }
                    if (componentLicense != null) {
                        JSONObject licenseDetails = new JSONObject();
                        // Details are read under the product name first and the component name
                        // second. If neither is present, licenseDetails stays empty and the row is
                        // disabled by the branch below.
                        if (xmlParser.isComponentPresent(productName)) {
                            licenseDetails = xmlParser.getLicenseDetails(productName);
                            expiryDate = xmlParser.getLicenseExpiryDate(productName);
                        } else if (xmlParser.isComponentPresent(componentName)) {
                            licenseDetails = xmlParser.getLicenseDetails(componentName);
                            expiryDate = xmlParser.getLicenseExpiryDate(componentName);
                        }
                        // The enable path leaves IS_LICENSE_APPLIED untouched, so a complementary
                        // license already pushed to the product stays recorded; only the disable
                        // paths clear it.
                        if (licenseDetails.has("licenseusertype") && licenseDetails.optString("licenseusertype").equalsIgnoreCase("complement")) {
                            promotionRow.set("IS_PROMOTION_ENABLED", true);
                            promotionRow.set("EXPIRY_DATE", expiryDate);
                        } else {
                            promotionRow.set("IS_PROMOTION_ENABLED", false);
                            promotionRow.set("EXPIRY_DATE", null);
                            promotionRow.set("IS_LICENSE_APPLIED", false);
                        }
                    } else {
                        promotionRow.set("IS_PROMOTION_ENABLED", false);
                        promotionRow.set("EXPIRY_DATE", null);
                        promotionRow.set("IS_LICENSE_APPLIED", false);
                    }
                    // Rows are collected in dObj and saved by the single update after the loop.
                    dObj.updateRow(promotionRow);
                }
                // This save must happen before getPromotionProduct, which re-reads
                // IS_PROMOTION_ENABLED from the database and would otherwise see the old flags.
                CommonUtil.getPersistence().update(dObj);
                tableName = "ADSLicPromotionParams";
                JSONObject promotionProduct = getPromotionProduct();
                if (promotionProduct.has("PRODUCT_NAME")) {
                    // The no-argument expiry read on the next line follows this call on the same
                    // parser, so the two must stay in this order.
                    LicenseManager.getComponentLicense(xmlParser, promotionProduct.optString("PRODUCT_NAME", null));
                    String expiryDate = xmlParser.getLicenseExpiryDate();
                    DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
                    // ADSLicPromotionParams is handled as a one-row table; only the row getRow
                    // returns is changed.
                    Row r = dO.getRow(tableName);
                    r.set("EXPIRY_DATE", expiryDate);
                    r.set("IS_ENABLED", true);
                    // Setting REMINDER_STATUS true here makes isPromotionEnabled report true
                    // through its third branch until EXPIRY_DATE is reached.
                    r.set("REMINDER_STATUS", true);
                    dO.updateRow(r);
                    CommonUtil.getPersistence().update(dO);
                    // The promotion mail goes out only when the license was applied on this
                    // server; the settings and params updates above happen either way.
                    if (isAppliedLocally) sendPromotionMail(licenseProducts, existingLicenseDetails);
                }
            } else {
                // With no parent license file, only the reminder row is disarmed; the per-product
                // settings rows keep their previous values.
                DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionParams", (Criteria) null);
                Row r = dO.getRow("ADSLicPromotionParams");
                r.set("IS_ENABLED", false);
                r.set("REMINDER_STATUS", false);
                dO.updateRow(r);
                CommonUtil.getPersistence().update(dO);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error occured in updatePromotionComponents", e);
        }
    }

    /**
     * Convenience overload that passes no earlier license details, so any mail uses the default
     * template rather than the renewal one.
     */
    public static void updatePromotionComponents(Boolean isAppliedLocally) {
        try {
            updatePromotionComponents(isAppliedLocally, null);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while calling updatePromotionCoponents", e);
        }
    }

    /**
     * Returns the PRODUCT_NAME and COMPONENT_NAME of the first enabled, non-integrated product in
     * ascending PRIORITY order. The result is empty when nothing qualifies or the query fails,
     * which is why callers test has("PRODUCT_NAME").
     */
    public static JSONObject getPromotionProduct() {
        JSONObject promotionDetails = new JSONObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSLicPromotionSettings"));
            Column promotionCols = Column.getColumn("ADSLicPromotionSettings", "*");
            Column productCols = Column.getColumn("ADSProducts", "*");
            ArrayList colList = new ArrayList();
            colList.add(promotionCols);
            colList.add(productCols);
            sq.addSelectColumns(colList);
            sq.addJoin(new Join("ADSLicPromotionSettings", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 1));
            // Only settings rows with IS_PROMOTION_ENABLED set to true are joined in.
            Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0);
            sq.setCriteria(cri);
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSLicPromotionSettings", "PRIORITY"), true);
            sq.addSortColumn(sortCol);
            DataObject dO = CommonUtil.getPersistence().get(sq);
            Iterator iterator;
            Row row;
            // The loop relies on the ADSProducts rows coming back in the PRIORITY order requested
            // above, so the first non-integrated match is the top-priority one.
            for (iterator = dO.getRows("ADSProducts"); iterator.hasNext(); ) {
                row = (Row) iterator.next();
                if (!CommonUtil.isProductIntegrated((String) row.get("PRODUCT_NAME"))) {
                    promotionDetails.put("PRODUCT_NAME", (String) row.get("PRODUCT_NAME"));
                    promotionDetails.put("COMPONENT_NAME", (String) row.get("COMPONENT_NAME"));
                    break;
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error while getting promotion product", e);
        }
        return promotionDetails;
    }

    /**
     * Builds and sends the promotion HTML mail. The template is "Promotion_Mailer_Renewal" only
     * when the earlier license had LICENSE_TYPE_CODE "R", and "Promotion_Mailer" otherwise. The
     * greeting name is the LICENSE_MAIL_ID text before '@'. A mail id with no '@' (substring with
     * -1) or a null id throws, so no mail is sent.
     */
    public static void sendPromotionMail(String licensedProducts, JSONObject oldLicenseDetails) {
        try {
            JSONObject params = new JSONObject();
            String templateName = "Promotion_Mailer";
            if(oldLicenseDetails != null && oldLicenseDetails.optString("LICENSE_TYPE_CODE").equals("R")) {
                templateName = "Promotion_Mailer_Renewal";
            }
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String adminName = licenseDetails.optString("LICENSE_MAIL_ID", null);
            adminName = adminName.substring(0, adminName.indexOf('@'));
            String productName = CommonUtil.getProductName();
            JSONObject promotionProducts = formatPromotionProducts(licensedProducts);
            Long templateId = HtmlUtil.getTemplateId(templateName);
            // Returns without mailing when either key is missing. A null result from
            // formatPromotionProducts, meaning no product matched, fails on has() and also ends in
            // the catch block without a mail.
            if (!promotionProducts.has("PROMOTION_LIST") || !promotionProducts.has("PRODUCTS")) return;
            String promotionList = promotionProducts.optString("PROMOTION_LIST", null);
            String products = promotionProducts.optString("PRODUCTS", null);
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            params.put("PRODUCT", productName);
            params.put("PRODUCT_LIST", promotionList);
            params.put("LICENSE_TO", adminName);
            // The "not integrated" detail text is used only when product id 1 is not integrated
            // and the running product's id is not 1; every other case gets the integrated text.
            if (!CommonUtil.isProductIntegrated(Long.valueOf(1L)) && CommonUtil.getProductId() != 1) {
                params.put("PARENT_DETAIL", rb.getString("ads.mail.license_promotion.ad360_not_integrated_detail"));
            } else {
                params.put("PARENT_DETAIL", rb.getString("ads.mail.license_promotion.ad360_integrated_detail"));
            }
            String template = HtmlUtil.constructTemplate(params, templateId);
            String toAddress = null;
            JSONObject settings = new JSONObject();
            JSONObject mailSettings = MailHandler.getMailSettings();
            // Recipient rule: a LICENSE_ADMIN_MAIL product param is used alone. Otherwise the
            // license mail id is used, with ADMIN_MAIL_ID appended after a comma when it differs.
            // For example "a@x" and "b@x" give "a@x,b@x", and a null license id gives just "b@x".
            String licenseAdmin = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
            if (licenseAdmin != null) {
                toAddress = licenseAdmin;
            } else {
                toAddress = LicenseManager.getLicenseDetails().optString("LICENSE_MAIL_ID", null);
                if (mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.optString("ADMIN_MAIL_ID").equals(toAddress)) {
                    toAddress = toAddress == null ? mailSettings.optString("ADMIN_MAIL_ID", null) : toAddress + "," + mailSettings.optString("ADMIN_MAIL_ID", null);
                }
            }
            // products is the comma-separated display-name list, for example "A, B", placed into
            // the localized subject pattern.
            String subject = MessageFormat.format(rb.getString("ads.mail.license_promotion.subject"), products);
            settings.put("MESSAGE", template);
            settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
            settings.put("TO_ADDRESSES", toAddress);
            settings.put("SUBJECT", subject);
            settings.put("ENABLE_HTML_FORMAT", true);
            MailAction.sendMail(settings);
        } catch (Exception e) {
            out.log(Level.INFO, "Error Occurred while triggering Promotion mail", e);
        }
    }

    /**
     * Builds the mail body list and the display-name list for enabled promotions. A product is
     * included only when its row has MAILER_CONTENT, it is not integrated, and its component,
     * product or display name occurs as a substring of licensedProducts. Returns null when nothing
     * matched and an empty object when an exception is thrown, so callers must handle both.
     */
    public static JSONObject formatPromotionProducts(String licensedProducts) {
        JSONObject promotionProducts = new JSONObject();
        try {
            String modTemplate = "{0}";
            Table baseTable = new Table("ADSProducts");
            Table srcTable = new Table("ADSLicPromotionSettings");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Column promotionCols = Column.getColumn("ADSLicPromotionSettings", "*");
            Column productCols = Column.getColumn("ADSProducts", "*");
            ArrayList colList = new ArrayList();
            colList.add(promotionCols);
            colList.add(productCols);
            query.addSelectColumns(colList);
            query.setCriteria(new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0));
            // The query is based on ADSProducts and joined to the settings rows on PRODUCT_ID, so
            // each product row can be matched with its promotion settings.
            query.addJoin(new Join(baseTable, srcTable, new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSLicPromotionSettings", "PRIORITY"), true));
            DataObject dO = CommonUtil.getPersistence().get(query);
            JSONObject paramJSON = new JSONObject();
            JSONObject templateJson = new JSONObject();
            JSONArray templateArray = new JSONArray();
            // Settings keyed by the PRODUCT_ID string, so each ADSProducts row below can look up
            // its own MAILER_CONTENT.
            JSONObject promotionSettings = JSONUtil.getTableDataAsJSON(dO, "ADSLicPromotionSettings", "PRODUCT_ID");
            String products = null;
            int index = 0;
            for (Iterator<Row> dOIterator = dO.getRows("ADSProducts"); dOIterator.hasNext(); ) {
                Row r = dOIterator.next();
                // org.json get() throws when MAILER_CONTENT is absent, and contains() throws on a
                // null name; either aborts the whole method through the catch, returning an empty
                // object.
                if (promotionSettings.getJSONObject(String.valueOf(r.get("PRODUCT_ID"))).get("MAILER_CONTENT") != null && (licensedProducts.contains((String) r.get("COMPONENT_NAME")) || licensedProducts.contains((String) r.get("PRODUCT_NAME")) || licensedProducts.contains((String) r.get("DISPLAY_NAME"))) && (!CommonUtil.isProductIntegrated((String) r.get("PRODUCT_NAME")))) {
                    // Each match becomes a one-element array stored under its running index. Two
                    // matches give {"0":[{"{0}":c1}],"1":[{"{0}":c2}]} and products "A, B".
                    paramJSON.put("{0}", promotionSettings.getJSONObject(String.valueOf((Long) r.get("PRODUCT_ID"))).optString("MAILER_CONTENT", null));
                    templateArray.put(paramJSON);
                    paramJSON = new JSONObject();
                    products = products != null ? products + ", " + (String) r.get("DISPLAY_NAME") : (String) r.get("DISPLAY_NAME");
                    templateJson.put(Integer.toString(index), templateArray);
                    index++;
                }
                // Both holders are reset after every row, matched or not, so no entry carries over
                // into the next product.
                templateArray = new JSONArray();
                paramJSON = new JSONObject();
            }
            // The collected entries sit under key "0" and are rendered with the single-placeholder
            // template "{0}".
            paramJSON.put("0", templateJson);
            // A null return, rather than an empty object, marks "no matching product" for
            // sendPromotionMail.
            if (products == null) return null;
            String promotionList = HtmlUtil.constructDynamicTemplate(paramJSON, null, null, modTemplate);
            promotionProducts.put("PROMOTION_LIST", promotionList);
            promotionProducts.put("PRODUCTS", products);
        } catch (Exception e) {
            out.log(Level.INFO, "Error while constructing promotion products ", e);
        }
        return promotionProducts;
    }

    /**
     * Returns the enabled settings rows as a JSON array, built from a PRIORITY-keyed object and
     * passed through sortJSONArray. It is empty when no row is enabled or the read fails.
     */
    public static JSONArray getLoginPromotionProducts() {
        JSONArray promotionArray = new JSONArray();
        try {
            String promotionTableName = "ADSLicPromotionSettings";
            Criteria cri = new Criteria(Column.getColumn(promotionTableName, "IS_PROMOTION_ENABLED"), true, 0);
            DataObject promotionObj = CommonUtil.getPersistence().get(promotionTableName, cri);
            if (!promotionObj.isEmpty()) {
                JSONObject promotionJSON = JSONUtil.getTableDataAsJSON(promotionObj, "ADSLicPromotionSettings", "PRIORITY");
                promotionArray = JSONUtil.sortJSONArray(promotionJSON);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error occured in getPromotionalProducts", e);
        }
        return promotionArray;
    }

    /**
     * Decides whether the promotion reminder should show, advancing the single params row as it
     * goes. It is false when the table is empty, IS_ENABLED is false, or isPromotionAvailable
     * finds no non-integrated enabled product (which may itself disarm the row).
     */
    public static boolean isPromotionEnabled() {
        boolean status = false;
        try {
            String tableName = "ADSLicPromotionParams";
            DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (dObj.isEmpty()) return false;
            JSONObject paramJSON = JSONUtil.getTableFirstRowAsJSON(dObj, tableName);
            Row r = dObj.getRow("ADSLicPromotionParams");
            boolean promotionStatus = isPromotionAvailable();
            if (paramJSON != null && paramJSON.getBoolean("IS_ENABLED") && promotionStatus) {
                // First branch, the reminder is due: the reminder is off, expiry is at least one
                // whole day ahead, and the reminder date is today or past. For example, expiry 10
                // days ahead and reminder 2 days ago give 10 > 0 and -2 <= 0, so the reminder
                // switches on and true is returned. A missing REMINDER_DATE compares as 0 and so
                // also qualifies.
                if (!paramJSON.getBoolean("REMINDER_STATUS") && (compareDate(null, paramJSON.optString("EXPIRY_DATE", null)) > 0L) && (compareDate(null, paramJSON.optString("REMINDER_DATE", null)) <= 0L)) {
                    r.set("REMINDER_STATUS", true);
                    dObj.updateRow(r);
                    status = true;
                } else if (paramJSON.getBoolean("REMINDER_STATUS") && (compareDate(null, paramJSON.optString("EXPIRY_DATE", null)) <= 0L)) {
                    r.set("IS_ENABLED", false);
                    r.set("REMINDER_STATUS", false);
                    dObj.updateRow(r);
                } else if (paramJSON.getBoolean("IS_ENABLED") && paramJSON.getBoolean("REMINDER_STATUS")) {
                    status = true;
                }
                // The save runs on every path inside the block, including the ones where no row
                // field changed.
                CommonUtil.getPersistence().update(dObj);
            }

        } catch (Exception e) {
            out.log(Level.INFO, "Error in getting Promotion Status", e);
        }
        return status;
    }

    /**
     * Returns the whole days from firstDate to secondDate (second minus first); null means the
     * current moment and "never" on either side returns 1. Because now carries a time of day and
     * the division truncates toward zero, at noon today's date gives 0, tomorrow gives 0 (12h),
     * the day after gives 1 (36h) and yesterday gives -1. A parse failure returns 0.
     */
    public static Long compareDate(String firstDate, String secondDate) {
        Long difference = 0l;
        try {
            if (firstDate != null && firstDate.equals("never") || secondDate != null && secondDate.equals("never")) {
                return 1L;
            }
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe, between concurrent callers.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date currentDate = (firstDate != null) ? dateFormat.parse(firstDate) : new Date();
            Date scheduleDate = (secondDate != null) ? dateFormat.parse(secondDate) : new Date();
            difference = scheduleDate.getTime() - currentDate.getTime();
            return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return difference;
    }

    /**
     * Picks one promotion for the dashboard side panel, rotating through products once per day.
     * The first enabled, non-integrated product in PRIORITY order whose RHS_DISPLAY_DATE is blank
     * or compares as 0 days is stamped with today's date and returned. Stamped products stay
     * eligible for the rest of the day and are skipped after that. When none qualifies, every date
     * is cleared and selection runs again.
     */
    public static JSONObject getRhsPromotionDetails(Long contId) {
        JSONObject promotionDetails = new JSONObject();
        try {
            if (isPromotionEnabled()) {
                Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0);
                SelectQuery productQuery = new SelectQueryImpl(Table.getTable("ADSProducts"));
                productQuery.addSelectColumn(Column.getColumn(null, "*"));
                if (contId != null) {
                    // A container id limits the choice to products linked to that layout container
                    // through ADSLayoutRHSPromotion.
                    cri = cri.and(new Criteria(Column.getColumn("ADSLayoutRHSPromotion", "CONTAINER_ID"), contId, 0));
                    productQuery.addJoin(new Join(Table.getTable("ADSProducts"), Table.getTable("ADSLayoutRHSPromotion"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                }
                productQuery.addJoin(new Join(Table.getTable("ADSProducts"), Table.getTable("ADSLicPromotionSettings"), new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, 2));
                productQuery.addSortColumn(new SortColumn(Column.getColumn("ADSLicPromotionSettings", "PRIORITY"), true));
                productQuery.setCriteria(cri);
                DataObject dO = CommonUtil.getPersistence().get(productQuery);
                JSONUtil.getTableDataAsJSON(dO, "ADSLicPromotionSettings", "PRODUCT_ID");
                if (!dO.isEmpty()) {
                    for (Iterator iterator = dO.getRows("ADSLicPromotionSettings"); iterator.hasNext(); ) {
                        Row r = (Row) iterator.next();
                        // Integration here means a row exists in ADSProductDetails for the
                        // product, a different test from CommonUtil.isProductIntegrated used
                        // elsewhere in this class.
                        JSONObject productDetails = CommonUtil.getADSProductDetails("PRODUCT_ID", String.valueOf((Long) r.get("PRODUCT_ID")));
                        Criteria cr = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), (Long) r.get("PRODUCT_ID"), 0);
                        DataObject dObj = CommonUtil.getPersistence().get("ADSProductDetails", cr);
                        Boolean isIntegrated = !dObj.isEmpty();
                        // Eligible when the display date is null, empty, or 0 days from now; the
                        // stamp written below makes today's product pass this test again for the
                        // rest of the day.
                        if ((((String) r.get("RHS_DISPLAY_DATE") == null) || ((String) r.get("RHS_DISPLAY_DATE") == "") || (((String) r.get("RHS_DISPLAY_DATE") != null) && (compareDate(null, (String) r.get("RHS_DISPLAY_DATE"))) == 0)) && !isIntegrated) {
                            Long productId = (Long) r.get("PRODUCT_ID");
                            promotionDetails.put("PRODUCT_ID", productId);
                            promotionDetails.put("DASHBOARD_CONTENT", (String) r.get("DASHBOARD_CONTENT"));
                            promotionDetails.put("PROMOTION", true);
                            promotionDetails.put("TAG_NAME", productDetails.optString("TAG_NAME").toLowerCase());
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            r.set("RHS_DISPLAY_DATE", dateFormat.format(new Date()));
                            dO.updateRow(r);
                            // The stamp is saved at once and the loop stops, so each call returns
                            // at most one product.
                            CommonUtil.getPersistence().update(dO);
                            break;
                        }
                    }
                    // Nothing eligible means every product has already had its day, so the dates
                    // are reset and the rotation starts over from the highest priority.
                    if (promotionDetails.length() == 0) promotionDetails = resetDate(contId);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in getPromotionDetails", e);
        }
        return promotionDetails;
    }
    /**
     * Clears RHS_DISPLAY_DATE across the settings table so every product becomes eligible again,
     * then reruns getRhsPromotionDetails; a failed reset is only logged before the rerun.
     */
    private static JSONObject resetDate(Long contId) {
        try {
            UpdateQuery s = new UpdateQueryImpl("ADSLicPromotionSettings");
            Criteria cri = new Criteria(new Column("ADSLicPromotionSettings", "RHS_DISPLAY_DATE"), null, 1);
            s.setCriteria(cri);
            s.setUpdateColumn("RHS_DISPLAY_DATE", null);
            CommonUtil.getPersistence().update(s);
        } catch (Exception e) {
            out.log(Level.INFO, "Error during date reset ", e);
        }
        return getRhsPromotionDetails(contId);
    }
    /**
     * True as soon as one enabled promotion row belongs to a product that is not integrated. If
     * enabled rows exist but all are integrated, the reminder row is disarmed and false is
     * returned; with no enabled rows it returns false without touching the reminder row.
     */
    private static boolean isPromotionAvailable() {
        boolean status = false;
        try {
            String tableName = "ADSLicPromotionSettings";
            Criteria cri = new Criteria(Column.getColumn(tableName, "IS_PROMOTION_ENABLED"), true, 0);
            DataObject dO = CommonUtil.getPersistence().get(tableName, cri);
            if (dO.isEmpty()) return status;
            for (Iterator<Row> dObjIterator = (Iterator<Row>) dO.getRows(tableName); dObjIterator.hasNext(); ) {
                Row r = dObjIterator.next();
                if (CommonUtil.isProductIntegrated((Long) r.get("PRODUCT_ID"))) continue;
                return true;
            }
            tableName = "ADSLicPromotionParams";
            DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            JSONUtil.getTableFirstRowAsJSON(dObj, tableName);
            Row r = dObj.getRow("ADSLicPromotionParams");
            r.set("IS_ENABLED", false);
            r.set("REMINDER_STATUS", false);
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Applies a map of product name to boolean onto IS_PROMOTION_ENABLED. Turning a promotion off
     * also clears EXPIRY_DATE and IS_LICENSE_APPLIED, while turning it on leaves them as they
     * were. Each product is saved on its own, so a non-boolean value that throws part way leaves
     * earlier products already changed. Names with no settings row are skipped.
     */
    public static void updatePromotionStatus(JSONObject promotionDetails) {
        try {
            for (Iterator<?> keys = promotionDetails.keys(); keys.hasNext(); ) {
                String productName = (String) keys.next();
                Long productID = CommonUtil.getProductId(productName);
                Criteria cr = new Criteria(Column.getColumn("ADSLicPromotionSettings", "PRODUCT_ID"), productID, 0);
                DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cr);
                if (!dO.isEmpty()) {
                    Row r = dO.getRow("ADSLicPromotionSettings");
                    r.set("IS_PROMOTION_ENABLED", promotionDetails.getBoolean(productName));
                    if (!promotionDetails.getBoolean(productName)) {
                        r.set("EXPIRY_DATE", null);
                        r.set("IS_LICENSE_APPLIED", false);
                    }
                    dO.updateRow(r);
                    CommonUtil.getPersistence().update(dO);
                    out.log(Level.INFO, "Promotion status of " + productName + " changed to:" + promotionDetails.getBoolean(productName));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while updating promotion status", e);
        }
    }
    /**
     * Returns true when any enabled row's expiry is at least one whole day ahead or is "never"
     * (case ignored). Every other enabled row, including one with a null expiry or one expiring
     * tomorrow (0 days at noon), is switched off with its expiry and applied flag cleared.
     */
    private static boolean isComplementaryComponentAvailable() {
        boolean isComplementaryAvailable = false;
        try {
            Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cri);
            if (!dObj.isEmpty()) {
                for (Iterator it = dObj.getRows("ADSLicPromotionSettings"); it.hasNext(); ) {
                    Row promotionRow = (Row) it.next();

                    String expiryDate = (String) promotionRow.get("EXPIRY_DATE");
                    if (expiryDate != null && (compareDate(null, expiryDate) > 0 || expiryDate.equalsIgnoreCase("never"))) {
                        isComplementaryAvailable = true;
                        continue;
                    }

                    promotionRow.set("IS_PROMOTION_ENABLED", false);
                    promotionRow.set("EXPIRY_DATE", null);
                    promotionRow.set("IS_LICENSE_APPLIED", false);
                    dObj.updateRow(promotionRow);
                    // The save runs inside the loop, so each disabled row is written as soon as it
                    // is found rather than once at the end.
                    CommonUtil.getPersistence().update(dObj);
                    out.log(Level.INFO, "Complementary promotion has been disabled (expired) for the component :" + CommonUtil.getProductName((Long) promotionRow.get("PRODUCT_ID")));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return isComplementaryAvailable;
    }
    /**
     * Running the expiry check first disables lapsed rows before getLoginPromotionProducts reads
     * the enabled set, so only live promotions are formatted, in PRIORITY order.
     */
    public static JSONArray getComplementaryComponents(boolean isParentApp) {
        JSONArray promotionComponentsDetails = new JSONArray();
        try {
            if (isComplementaryComponentAvailable()) {
                JSONArray promotionSettings = getLoginPromotionProducts();
                for (int i = 0; i < promotionSettings.length(); i++) {
                    JSONObject promotionSetting = promotionSettings.getJSONObject(i);
                    promotionComponentsDetails.put(i,formatComplementaryComponents(promotionSetting,isParentApp));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return promotionComponentsDetails;
    }
    /**
     * Like the overload above, but keeps only products whose name occurs, case ignored, in the
     * array's string form. Because put(i, ...) writes at the loop index, org.json pads skipped
     * positions with null; skipping i=0 and matching i=1 gives [null, {...}].
     */
    public static JSONArray getComplementaryComponents(JSONArray licensedProducts, boolean isParentApp) {
        JSONArray promotionComponentsDetails = new JSONArray();
        try {
            if (isComplementaryComponentAvailable() && licensedProducts != null) {
                JSONArray promotionSettings = getLoginPromotionProducts();
                for (int i = 0; i < promotionSettings.length(); i++) {
                    JSONObject promotionSetting = promotionSettings.getJSONObject(i);
                    Long productID = promotionSetting.getLong("PRODUCT_ID");
                    String productName = CommonUtil.getProductName(productID);
                    String licensedProductNames = licensedProducts.toString().toLowerCase();
                    if (productName != null && licensedProductNames.contains(productName.toLowerCase())) {
                        promotionComponentsDetails.put(i,formatComplementaryComponents(promotionSetting,isParentApp));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return promotionComponentsDetails;
    }
    /**
     * Merges each promotion with the caller's existing license details, keyed by component name. A
     * product with existing details gets its RUNNING_STATUS copied and is dropped when
     * validateExistingLicenseDetails turns the promotion off; otherwise that method's expiry and
     * applied values replace the stored ones. Results are appended, so no null gaps appear, and
     * are always formatted as the parent app.
     */
    public static JSONArray getComplementaryComponents(JSONObject existingLicenseComponentDetails) {
        JSONArray promotionComponentsDetails = new JSONArray();
        try {
            if (isComplementaryComponentAvailable()) {
                JSONArray promotionSettings = getLoginPromotionProducts();
                for (int i = 0; i < promotionSettings.length(); i++) {
                    JSONObject promotionSetting = promotionSettings.getJSONObject(i);
                    Long productID = promotionSetting.getLong("PRODUCT_ID");
                    String complementaryDate = promotionSetting.optString("EXPIRY_DATE", null);
                    String componentName = CommonUtil.getADSProductDetails(CommonUtil.getProductName(productID)).optString("COMPONENT_NAME", null);
                    JSONObject existingLicenseDetails = existingLicenseComponentDetails.has(componentName) ? existingLicenseComponentDetails.getJSONObject(componentName) : null;
                    if (existingLicenseDetails != null) {
                        promotionSetting.put("RUNNING_STATUS", existingLicenseDetails.getBoolean("RUNNING_STATUS"));
                        JSONObject promotionDisplayData = validateExistingLicenseDetails(productID, complementaryDate, existingLicenseDetails);
                        if(promotionDisplayData.length() > 0){
                            if(!promotionDisplayData.getBoolean("IS_PROMOTION_ENABLED"))continue;
                            promotionSetting.put("IS_PROMOTION_ENABLED",promotionDisplayData.getBoolean("IS_PROMOTION_ENABLED"));
                            promotionSetting.put("EXPIRY_DATE",promotionDisplayData.optString("EXPIRY_DATE", null));
                            promotionSetting.put("IS_LICENSE_APPLIED",promotionDisplayData.getBoolean("IS_LICENSE_APPLIED"));
                        }
                    }
                    promotionComponentsDetails.put(formatComplementaryComponents(promotionSetting,true));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return promotionComponentsDetails;
    }
    /**
     * Produces the display object for one promotion. The expiry is reformatted from "yyyy-MM-dd"
     * to "dd, MMM yyyy", and the current date is used when it is missing; a value such as "never"
     * fails to parse and throws to the caller, whose catch ends that caller's loop.
     */
    private static JSONObject formatComplementaryComponents(JSONObject promotionSetting, boolean isParentApp) throws Exception {
        JSONObject productDetails = new JSONObject();
        Long productID = promotionSetting.getLong("PRODUCT_ID");
        productDetails.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(productID));
        productDetails.put("TAG_NAME", CommonUtil.getProductTagName(productID));
        productDetails.put("ICON_STYLE", CommonUtil.getProductIconStyle(productID));
        SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
        Date expiryDate = promotionSetting.optString("EXPIRY_DATE", null) != null ? new SimpleDateFormat("yyyy-MM-dd").parse(promotionSetting.optString("EXPIRY_DATE", null)) : new Date();
        productDetails.put("EXPIRY_DATE", sdf.format(expiryDate));
        productDetails.put("DOWNLOAD_LINK", promotionSetting.optString("DOWNLOAD_LINK", null));
        if(isParentApp) {
            if (CommonUtil.isProductIntegrated(productID)) {
                productDetails.put("IS_INTEGRATED", true);
                // A RUNNING_STATUS supplied by the caller is preferred; only without it is the
                // product's URL tested live.
                boolean isServerRunning = promotionSetting.has("RUNNING_STATUS") ? promotionSetting.getBoolean("RUNNING_STATUS") : JumpToHandler.testConnection(CommonUtil.getProductURL(Long.valueOf(promotionSetting.getLong("PRODUCT_ID"))));
                productDetails.put("SERVER_STATUS", isServerRunning ? "up" : "down");
                // getBoolean throws when IS_LICENSE_APPLIED is absent from the setting, so an
                // integrated product needs that field.
                productDetails.put("IS_LICENSE_APPLIED", promotionSetting.getBoolean("IS_LICENSE_APPLIED"));
            } else {
                productDetails.put("IS_INTEGRATED", false);
            }
        }
        return productDetails;
    }
    /**
     * Sets IS_LICENSE_APPLIED for each product id in the array, saving each row on its own. Ids
     * without a settings row are skipped, and a non-numeric entry throws and stops the remaining
     * ones.
     */
    public static void updateLicenseAppliedStatus(JSONArray licensedProducts,boolean isLicenseApplied) {
        try{
            for (int i = 0; i < licensedProducts.length(); i++) {
                Criteria cr = new Criteria(Column.getColumn("ADSLicPromotionSettings", "PRODUCT_ID"), Long.valueOf(licensedProducts.getLong(i)), 0);
                DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cr);
                if (!dO.isEmpty()) {
                    Row r = dO.getRow("ADSLicPromotionSettings");
                    r.set("IS_LICENSE_APPLIED", isLicenseApplied);
                    dO.updateRow(r);
                    CommonUtil.getPersistence().update(dO);
                    out.log(Level.INFO, "License Applied status of " + CommonUtil.getProductName(Long.valueOf(licensedProducts.getLong(i))) + " , to:" + isLicenseApplied);
                }
            }
        }catch(Exception e){
            out.log(Level.INFO, " ", e);
        }
    }
    /**
     * Turns a product-name-to-result map into display lists: "Success" (case ignored) adds the
     * display name to SUCCESS_COMPONENTS, and any other value is treated as a resource key and
     * localized under FAILED_COMPONENTS. The result values match what applyComplementaryLicense
     * returns, and each list key is present only when non-empty.
     */
    public static JSONObject formatComplementaryLicStatus(JSONObject responseText, ADSResourceBundle rb){
        JSONObject licenseStatus = new JSONObject();
        try{
            JSONArray successComponents = new JSONArray();
            JSONArray failureComponents = new JSONArray();
            DataObject dObj = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
            // Rows are sorted by PRIORITY_ID first so both output lists follow product priority
            // rather than table order; product names not in ADSProducts are ignored.
            dObj.sortRows("ADSProducts", new SortColumn[]{new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true)});
            if (dObj.containsTable("ADSProducts")) {
                for (Iterator iter = dObj.getRows("ADSProducts"); iter.hasNext(); ) {
                    Row row = (Row) iter.next();
                    String productName = (String) row.get("PRODUCT_NAME");
                    if(responseText.has(productName)){
                        String displayName = (String)row.get("DISPLAY_NAME");
                        if(responseText.optString(productName).equalsIgnoreCase("Success")){
                            successComponents.put(displayName);
                        } else {
                            failureComponents.put(new JSONObject().put(displayName, rb.getString(responseText.optString(productName, null))));
                        }
                    }
                }
            }
            if(successComponents.length() > 0) licenseStatus.put("SUCCESS_COMPONENTS",successComponents);
            if(failureComponents.length() > 0) licenseStatus.put("FAILED_COMPONENTS",failureComponents);
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return licenseStatus;
    }

    /**
     * Pushes the complementary license into every integrated product whose enabled promotion has
     * not yet been applied and whose name appears in the parent license. It returns product name
     * mapped to the result string or error key, which formatComplementaryLicStatus can render.
     */
    public static JSONObject applyComplementaryLicForUnAppliedComponents() {
        JSONObject status = new JSONObject();
        try {
            Criteria cr = new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_LICENSE_APPLIED"), false, 0);
            cr = cr.and(new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cr);
            if (!dO.isEmpty()) {
                Iterator it = dO.getRows("ADSLicPromotionSettings");
                JSONObject parentAppLicense = LicenseManager.getParentAppLicense();
                while (it.hasNext()) {
                    Row promotionRow = (Row) it.next();
                    Long productID = (Long) promotionRow.get("PRODUCT_ID");
                    String productName = CommonUtil.getProductName(productID);
                    if(productName != null && CommonUtil.isProductIntegrated(productName) && parentAppLicense.has(productName)){
                        JSONObject existingLicenseDetails = LicenseHandler.getComponentDetails(null, productID);
                        JSONObject promotionDisplayData = validateExistingLicenseDetails(productID, (String)promotionRow.get("EXPIRY_DATE"), existingLicenseDetails);
                        // An empty validation result (no complementary date, no PRODUCT_CID, or no
                        // settings row) does not block the apply; only an explicit
                        // IS_PROMOTION_ENABLED false does.
                        if(promotionDisplayData.length()!= 0 && !promotionDisplayData.getBoolean("IS_PROMOTION_ENABLED"))continue;
                        status.put(productName, applyComplementaryLicense(productID,productName,parentAppLicense));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return status;
    }
    /**
     * Applies the complementary license to one product, but only while some promotion is still
     * live, the product's promotion is enabled, it is integrated and present in the parent
     * license, and its current license type code is "F" or "T" (case ignored). Any other license
     * type is left alone.
     */
    public static void applyComplementaryLicense(Long productID) {
        try {
            if (isComplementaryComponentAvailable()) {
                Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "PRODUCT_ID"), productID, 0);
                cri = cri.and(new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0));
                DataObject dObj = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cri);
                if (!dObj.isEmpty()) {
                    String productName = CommonUtil.getProductName(productID);
                    JSONObject parentAppLicense = LicenseManager.getParentAppLicense();
                    if (CommonUtil.isProductIntegrated(productName) && parentAppLicense.has(productName)) {
                        JSONObject existingLicenseDetails = LicenseHandler.getComponentDetails(null, productID);
                        if((existingLicenseDetails.has("LICENSE_TYPE_CODE") && existingLicenseDetails.optString("LICENSE_TYPE_CODE").equalsIgnoreCase("F")) || existingLicenseDetails.optString("LICENSE_TYPE_CODE").equalsIgnoreCase("T")){
                            out.log(Level.INFO, "Complementary License Available, Applying to component : "+productName);
                            applyComplementaryLicense(productID,productName,parentAppLicense);
                        }
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
    }

    /**
     * Uses the bundled parent license when the product exposes the UPGRADE_BUNDLED_LICENSE API,
     * and otherwise the product-specific license from the parent license JSON. Returns the raw
     * result on success, or a resource key for an invalid license, an authorization failure or any
     * other failure. A null result fails on equalsIgnoreCase and yields the unable-to-upgrade key.
     */
    private static String applyComplementaryLicense(Long productID, String productName,JSONObject parentAppLicense) throws Exception {
        String responseResult;
        try{
            boolean isAPIPresent = RestAPIUtil.checkApiExists(CommonUtil.getProductId(productName), "UPGRADE_BUNDLED_LICENSE");
            if (isAPIPresent) {
                responseResult = LicenseManager.applyBundledParentLicense(productName, parentAppLicense.optString("PARENT_LICENSE", null));
            } else {
                responseResult = LicenseManager.applyProductLicense(productName, parentAppLicense.optString(productName, null));
            }
            // Only a "Success" result records IS_LICENSE_APPLIED as true; every other result
            // leaves the flag as it was.
            if (responseResult.equalsIgnoreCase("Success")) {
                updateLicenseAppliedStatus(new JSONArray().put(productID),true);
                out.log(Level.INFO, "Complementary license applied successfully, for component :" + productName);
            } else {
                responseResult="ads.header.tab_component.license.invalid_component_license";
                out.log(Level.INFO, "Invalid License! unable to apply complementary in component :" + productName);
            }
        } catch(Exception e){
            if(RestAPIUtil.isAuthorizationFailed(e.getMessage())){
                responseResult="ads.restapi.error.user_not_authorized";
            } else {
                responseResult="ads.header.tab_component.license.component_unable_to_upgrade";
            }
            out.log(Level.INFO, "Unable to apply complementary license in component :" + productName, e);
        }
        return responseResult;
    }


    /**
     * Weighs the product's existing license against the complementary expiry. It runs only with a
     * complementary date, existing details carrying PRODUCT_CID, and a settings row; otherwise it
     * returns empty. For example, a paid license with 100 days left against 30 complementary days
     * gives enabled false and applied true. With 30 against 30 both are true, while 10 against 30,
     * or type "F"/"T", gives applied false.
     */
    private static JSONObject validateExistingLicenseDetails(Long productID, String complementaryDate, JSONObject existingLicenseDetails){
        JSONObject promotionDisplayData = new JSONObject();
        try{
            if(complementaryDate != null && existingLicenseDetails != null && existingLicenseDetails.has("PRODUCT_CID")){
                boolean isPromotionEnabled = true;
                boolean isLicenseApplied = true;
                Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "PRODUCT_ID"), productID, 0);
                DataObject dObj = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cri);
                if(!dObj.isEmpty()){
                    Row promotionRow = dObj.getFirstRow("ADSLicPromotionSettings");
                    Long existingExpiryDays = existingLicenseDetails.has("DAYS_TO_EXPIRE")  ? existingLicenseDetails.getLong("DAYS_TO_EXPIRE") : 0L;
                    Long complementaryExpiryDays = compareDate(null, complementaryDate);
                    // With 0 or fewer complementary days left nothing is saved, and both flags are
                    // returned as true.
                    if(complementaryExpiryDays > 0) {
                        String licenseTypeCode = existingLicenseDetails.optString("LICENSE_TYPE_CODE", null);
                        if (licenseTypeCode != null && (!licenseTypeCode.equalsIgnoreCase("F") && !licenseTypeCode.equalsIgnoreCase("T")) && (existingExpiryDays >= complementaryExpiryDays)) {
                            if(existingExpiryDays > complementaryExpiryDays) isPromotionEnabled = false;
                        } else {
                            isLicenseApplied = false;
                        }
                        // Only IS_LICENSE_APPLIED is written back; the computed
                        // IS_PROMOTION_ENABLED goes only to the returned object, and callers act
                        // on it.
                        promotionRow.set("IS_LICENSE_APPLIED",isLicenseApplied);
                        dObj.updateRow(promotionRow);
                        CommonUtil.getPersistence().update(dObj);
                    }
                    promotionDisplayData.put("IS_PROMOTION_ENABLED",isPromotionEnabled);
                    promotionDisplayData.put("EXPIRY_DATE",complementaryDate);
                    promotionDisplayData.put("IS_LICENSE_APPLIED",isLicenseApplied);
                }
            }
        }catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return promotionDisplayData;
    }

    /**
     * Filters the given product IDs down to those without an enabled promotion in ADSLicPromotionSettings.
     * @return Registered Product IDs
     */
    public static List getPurchasedProductIDs(List<Long> productIDs){
        List<Long> registeredPIDs = new ArrayList<Long>();
        try{
            // One query runs per id. A null list or a failing query ends in the catch, returning
            // only the ids collected so far.
            for(Long productID : productIDs){
                Criteria cri = new Criteria(Column.getColumn("ADSLicPromotionSettings", "PRODUCT_ID"), productID, 0);
                cri = cri.and(new Criteria(Column.getColumn("ADSLicPromotionSettings", "IS_PROMOTION_ENABLED"), true, 0));
                DataObject dObj = CommonUtil.getPersistence().get("ADSLicPromotionSettings", cri);
                // No enabled promotion row for this id, including no row at all, counts the
                // product as purchased.
                if(dObj.isEmpty()){
                    registeredPIDs.add(productID);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return registeredPIDs;
    }
}
