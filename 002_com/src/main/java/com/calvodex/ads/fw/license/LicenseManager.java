/*
 * Handles product licensing in two ways. An instance saves uploaded license text under
 * user.dir/license, checks it with the Validation singleton and then copies it into place.
 * applyLicense relies on the validator, wield and existingLicenseFile fields that only
 * isValidateLicense sets, so the two must be called in that order on the same instance. Static
 * methods read the current license from the Wield singleton and from persistence tables into JSON,
 * and manage a parent-app license file under server.home/conf whose per-product sections are
 * pushed to each product through a RestAPI UPGRADE_LICENSE call.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.me.tools.zcutil.ZCUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Instance state lasts only across construction, isValidateLicense and applyLicense; the static
 * helpers share nothing with it except the library singletons.
 */
public class LicenseManager {

    /**
     * Filled by isValidateLicense and reused by applyLicense, which fails if validation never ran
     * on this instance.
     */
    private Validation validator = null;
    private Wield wield = null;
    /**
     * Parent directory of user.dir with a trailing separator, set by isValidateLicense and passed
     * as the first argument to both doValidation and copyLicenseFile.
     */
    private String existingLicenseFile = null;
    /**
     * Absolute path written by the two-argument constructor; stays null after the no-argument one.
     */
    private String newLicenseFile = null;
    private String componentName = null;

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Leaves every field null, so only getLicenseFileLocation, which then returns null, and the
     * static methods are usable on such an instance.
     */
    public LicenseManager() throws Exception {

    }

    /**
     * Writes fileContent to user.dir/license/CalvoDexLicense.xml, replacing any earlier
     * upload, and keeps componentName for validation. On failure only the message is kept in the
     * rethrown Exception.
     */
    public LicenseManager(String componentName, String fileContent) throws Exception {
        try {
            // Save the provided file to a constant location
            String serverHome = System.getProperty("user.dir");
            // Because user.dir is the JVM working directory, the save location depends on where
            // the server process was started.
            String directory = new String(serverHome + File.separator + "license");
            String fileName = "CalvoDexLicense.xml";
            this.newLicenseFile = storeToFile(directory, fileName, fileContent);
            this.componentName = componentName;

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Creates the directory chain when missing, then writes the content with FileWriter, which
     * truncates any existing file and uses the platform default charset; returns the file's
     * absolute path.
     */
    private String storeToFile(String directory, String fileName, String fileContent) throws Exception {
        BufferedWriter out = null;
        try {
            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                // The mkdirs result is not checked; if the directory still cannot be made, the
                // FileWriter below throws and the error surfaces as a message-only Exception.
                saveDir.mkdirs();
            }
            File saveFile = new File(directory + File.separator + fileName);
            FileWriter fstream = new FileWriter(saveFile);
            out = new BufferedWriter(fstream);
            out.write(fileContent);
            // Closing here flushes the buffer before the path is returned; the second close in
            // finally is then harmless because BufferedWriter ignores repeated close calls.
            out.close();
            return saveFile.getAbsolutePath();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO," ",e);
            }
        }
    }

    /**
     * Never returns false: a rejected file throws an Exception whose message is a resource key,
     * and any other error, such as an empty user list, is rethrown with its message only.
     */
    public boolean isValidateLicense() throws Exception {
        try {
            String serverHome = System.getProperty("user.dir");
            this.existingLicenseFile = serverHome + File.separator + ".." + File.separator;

            CMDClass cmd = new CMDClass();
            this.wield = Wield.getInstance();
            this.validator = Validation.getInstance();

            // The first user listed in the uploaded file is taken as the licensee; elementAt(0)
            // throws when that list is empty.
            String user = (String) (cmd.getUserList(newLicenseFile)).elementAt(0);
            if (!validator.doValidation(existingLicenseFile, user, newLicenseFile, false)) {
                // validateInvoke runs on the failure path as well, before the exception is thrown.
                wield.validateInvoke(this.componentName);
                logger.log(Level.SEVERE, "Invalid License File! Component Name : " + this.componentName);
                // The message is a UI resource key rather than display text; the catch below
                // rewraps it unchanged, so callers receive the key through getMessage.
                throw new Exception("ads.header.tab_component.license.invalid_license");
            }
            return true;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Valid only after isValidateLicense returned true on this instance, since the validator,
     * wield and target path come from that call; otherwise the resulting NullPointerException
     * surfaces as a rewrapped Exception.
     */
    public void applyLicense() throws Exception {
        try {
            this.validator.copyLicenseFile(this.existingLicenseFile, newLicenseFile);
            wield.validateInvoke(this.componentName);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public String getLicenseFileLocation() {
        return newLicenseFile;
    }

    /**
     * Collects the license state into one JSON object for display. Errors are logged and whatever
     * was already put is returned, so callers must tolerate missing keys.
     */
    public static JSONObject getLicenseDetails() {

        JSONObject licenseDetails = new JSONObject();

        try {
            Wield licenseObj = Wield.getInstance();
            String licenseType = licenseObj.getLicenseTypeString();
            String licenseCode = getLicenseCode();
            String licenseTo = licenseObj.getCompanyName();
            licenseObj.getUserType();
            String productName = licenseObj.getProductName();

            String expiryDate = licenseObj.getEvaluationExpiryDate();
            String licenseMailID = null;
            licenseObj.getEvaluationDays();
            try {
                // Turns a space-separated year, month, day string into abbreviated month, day,
                // comma and year. If parsing fails the raw string is kept, which is how a value
                // such as never reaches the checks below.
                Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
                expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
            } catch (Exception ex) {
                logger.log(Level.INFO,"In getLicenseDetails() method. Error occurred while parsing expiryDate: " + expiryDate);
            }
            // licenseCode is always F, T or R because getLicenseCode maps every other value to F.
            // Free licenses get DAYS_TO_EXPIRE of -1 and no expiry date; evaluation and registered
            // ones get the formatted date and, unless it is never, the day count.
            if (licenseCode.equals("F")) {
                licenseDetails.put("DAYS_TO_EXPIRE", -1L);
                licenseType = "ads.header.tab_component.license.free_edition";
            } else if (licenseCode.equals("T")) {
                licenseDetails.put("EXPIRY_DATE", expiryDate);
                if (!"never".equalsIgnoreCase(expiryDate)) {
                    licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
                }
                licenseType = "ads.header.tab_component.license.eval_edition";
            } else if (licenseCode.equals("R")) {
                // Only registered licenses carry LICENSE_TO and the primary contact address.
                licenseDetails.put("LICENSE_TO", licenseTo);
                if (!"never".equalsIgnoreCase(expiryDate)) {
                    licenseDetails.put("DAYS_TO_EXPIRE", getDaysToExpire(licenseObj));
                }
                licenseDetails.put("EXPIRY_DATE", expiryDate);

                try {
                    licenseMailID = licenseObj.getModuleProperties("LicenseDetails").getProperty("PrimaryContact");
                } catch (Exception ex) {
                    logger.log(Level.INFO," ",ex);
                }
            }

            licenseDetails.put("VERSION", CommonUtil.getProductVerion());
            licenseDetails.put("BUILD_NO", CommonUtil.getBuildNumber());
            licenseDetails.put("PRODUCT_NAME", productName);
            licenseDetails.put("LICENSE_TYPE", licenseType);
            licenseDetails.put("LICENSE_TYPE_CODE", licenseCode);
            // org.json removes a key when it is put with null, so LICENSE_MAIL_ID is absent unless
            // a registered license supplied a PrimaryContact.
            licenseDetails.put("LICENSE_MAIL_ID", licenseMailID);
            licenseDetails.put("PRODUCT_CID", new ZCUtil().getCreatorId());
            JSONObject componentDetails = new JSONObject();
            // Each licensed module maps to its properties serialized by CommonUtil.getJSONString,
            // the same shape getComponentDetails returns.
            ArrayList props = licenseObj.getAllModules();
            Iterator it = props.iterator();
            String moduleName;
            while (it.hasNext()) {
                moduleName = (String) it.next();
                componentDetails.put(moduleName, CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
            }
            licenseDetails.put("COMPONENT_DETAILS", componentDetails);

        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return licenseDetails;
    }

    /**
     * Normalizes the Wield user type to one of three codes: R and T pass through, while null or
     * any other value, such as X, becomes F.
     */
    public static String getLicenseCode() {
        Wield wield = Wield.getInstance();
        String licenseTypeCode = wield.getUserType();
        if (licenseTypeCode == null) {
            licenseTypeCode = "F";
        } else if (!licenseTypeCode.equals("R") && !licenseTypeCode.equals("T")) {
            licenseTypeCode = "F";
        }
        return licenseTypeCode;
    }

    /**
     * Returns the first ADSLicenseExpirySettings row linked to the named product as a
     * column-to-value map, or null when no such row exists or the query fails.
     */
    public static JSONObject getLicenseExpirySettings(final String productName) {
        JSONObject licenseExpirySettings = null;

        try {

            Persistence per = CommonUtil.getPersistence();

            DataObject obj = per.get(Arrays.asList(new String[]{"ADSLicenseExpirySettings", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));

            if (obj.containsTable("ADSLicenseExpirySettings")){
                licenseExpirySettings = new JSONObject();

                // Only the first row is read; any further matching rows are ignored.
                Row row = obj.getFirstRow("ADSLicenseExpirySettings");

                List<String> columns = row.getColumns();

                for (final String col : columns) {
                    // Null columns are left out, so a missing key means the stored value was null.
                    if (row.get(col) != null) {
                        licenseExpirySettings.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return licenseExpirySettings;
    }

    /**
     * Returns every licensed module with its serialized properties; on error the modules read so
     * far are returned.
     */
    public static JSONObject getComponentDetails() {
        JSONObject licObj = new JSONObject();
        try {
            Wield licenseObj = Wield.getInstance();
            ArrayList props = licenseObj.getAllModules();
            Iterator it = props.iterator();
            String moduleName;
            while (it.hasNext()) {
                moduleName = (String) it.next();
                licObj.put(moduleName, CommonUtil.getJSONString(licenseObj.getModuleProperties(moduleName)));
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return licObj;
    }

    /**
     * Reads every ADSLicenseExpiration row into a map keyed by the row's DAYS value as text.
     * Returns null for an empty table or a failed read.
     */
    public static JSONObject getNotificationInterval() {
        JSONObject notificationInterval = null;

        try {
            final DataObject obj = CommonUtil.getPersistence().get("ADSLicenseExpiration", (Criteria) null);

            if (!obj.isEmpty()) {

                notificationInterval = new JSONObject();

                final Iterator iterator = obj.getRows("ADSLicenseExpiration");
                Row row;

                while (iterator.hasNext()) {
                    row = (Row) iterator.next();

                    final JSONObject interval = new JSONObject();

                    final List<String> columns = row.getColumns();

                    for (final String col : columns) {
                        if (row.get(col) != null) {
                            interval.put(col, row.get(col));
                        }
                    }

                    // Rows sharing a DAYS value overwrite each other, so only the last one read is
                    // kept; a null DAYS gives the text key null.
                    notificationInterval.put(String.valueOf(row.get("DAYS")), interval);
                }
            }
        } catch (final Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return notificationInterval;
    }

    /**
     * Starts from the library's remaining evaluation days and forces -1 when the expiry date,
     * formatted the same way as today, equals today's date, or when the count is already negative.
     * For example, 5 remaining days with a later expiry stays 5, while 0 days expiring today
     * becomes -1.
     */
    private static long getDaysToExpire(Wield licenseObj) throws Exception {

        Long daysToExpire = licenseObj.getEvaluationDays();
        String expiryDate = licenseObj.getEvaluationExpiryDate();
        String todaysDate = null;

        try {
            Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
            expiryDate = new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
            // todaysDate is set only when parsing succeeds; otherwise it stays null and the
            // same-day test cannot match.
            todaysDate = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        } catch (Exception ex) {
            logger.log(Level.INFO,"In getDaysToExpire() method. Error occurred while parsing expiryDate: " + expiryDate);
        }

        // For license added on same day and already expired license
        if (expiryDate.equals(todaysDate) || daysToExpire < 0) {
            daysToExpire = -1L;
        }

        return daysToExpire;
    }

    /*
    * Parent App
    * */

    public static String storeParentAppLicense(String parentLicense) throws Exception {

        // Overwrites the parent-app license file with the given text as UTF-8; commons-io creates
        // missing parent directories. Returns the canonical path.
        File licenseFile = new File(getParentAppLicenseFile());
        FileUtils.writeStringToFile(licenseFile, parentLicense, "UTF-8");
        return licenseFile.getCanonicalPath();
    }

    /**
     * Same target as the text overload, but copies an existing file, replacing whatever was there.
     */
    public static String storeParentAppLicense(File parentLicenseFile) throws Exception {

        File licenseFile = new File(getParentAppLicenseFile());
        FileUtils.copyFile(parentLicenseFile, licenseFile);
        return licenseFile.getCanonicalPath();
    }

    /**
     * Returns null, after printing the stack trace, when the product is unknown or its details
     * lack COMPONENT_NAME.
     */
    public static String getProductComponentName(String productName) {
        try {
            JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
            String componentName = productDetails.getString("COMPONENT_NAME");
            return componentName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getParentAppComponentName() {
        return getProductComponentName(CommonUtil.getParentAppName());
    }

    /**
     * Builds server.home/conf/<parent app name>_License.xml, trimming the name so stray spaces do
     * not reach the file name, and returns the canonical form.
     */
    public static String getParentAppLicenseFile() throws Exception {

        final String serverHome = System.getProperty("server.home");
        final String licenseFileName = serverHome + File.separator + "conf" + File.separator + CommonUtil.getParentAppName().trim() + "_License.xml";
        File licenseFile = new File(licenseFileName);
        return licenseFile.getCanonicalPath();
    }

    /**
     * Returns null when the parent license file does not exist; otherwise an object mapping each
     * ADSProducts PRODUCT_NAME whose component appears in the file to that component's license
     * text. Errors are printed and the partly built object is returned.
     */
    public static JSONObject getParentAppLicense() throws Exception {

        JSONObject license = null;

        try {
            String licenseFileName = getParentAppLicenseFile();
            File licenseFile = new File(licenseFileName);

            if (licenseFile.exists()) {

                license = new JSONObject();

                LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileName);

                DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);

                if (!dataObject.isEmpty()) {

                    Iterator<Row> it = dataObject.getRows("ADSProducts", (Criteria) null);

                    while (it.hasNext()) {
                        Row row = it.next();

                        String productName = (String) row.get("PRODUCT_NAME");
                        String componentName = (String) row.get("COMPONENT_NAME");

                        // Products whose component is not in the file are skipped, so the result
                        // may hold fewer entries than the table.
                        if (xmlParser.isComponentPresent(componentName)) {
                            license.put(productName, xmlParser.getComponentLicense(componentName));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return license;
    }

    /**
     * Applies the parent license to each product it covers and records, per product, either the
     * response text or a resource key for failure. Without a parent license file, keys() on the
     * null result throws, the error is printed, and an empty status object is returned.
     */
    public static JSONObject applyParentAppLicense() {

        JSONObject status = new JSONObject();

        try {

            JSONObject parentAppLicense = getParentAppLicense();

            Iterator<String> it = parentAppLicense.keys();

            while (it.hasNext()) {

                String productName = it.next();
                String license = parentAppLicense.getString(productName);

                try {
                    status.put(productName, applyProductLicense(productName, license));
                } catch (Exception e) {
                    // One product's failure does not stop the loop over the rest.
                    status.put(productName, "ads.header.tab_component.license.component_unable_to_upgrade");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns null when no entry matches, when there is no parent license file, or on any error,
     * each error being printed.
     */
    public static String getProductLicense(String productName) {

        try {
            JSONObject parentAppLicense = getParentAppLicense();

            String componentName = getProductComponentName(productName);

            if (!parentAppLicense.has(componentName)) {
                return null;
            }

            return parentAppLicense.getString(componentName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false both when the entry is absent and on any error, including a missing parent
     * license file.
     */
    public static boolean isProductLicensePresent(String productName) {

        try {

            JSONObject parentAppLicense = getParentAppLicense();

            String componentName = getProductComponentName(productName);

            return parentAppLicense.has(componentName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the license text, plus the whole parent license JSON when that file exists, to the
     * product's UPGRADE_LICENSE REST action and returns the response text. Errors are not caught
     * here, which lets applyParentAppLicense mark that product as failed.
     */
    public static String applyProductLicense(String productName, String license) throws Exception {

        String responseResult = "";

        Long productId = CommonUtil.getProductId(productName);
        Properties params = new Properties();
        params.put("license", license);

        // The parent license file is read and parsed again on every call, so applyParentAppLicense
        // parses it once more for each product.
        JSONObject parentAppLicense = LicenseManager.getParentAppLicense();
        if(parentAppLicense!=null){
            params.put("parentAppLicense", parentAppLicense.toString());
        }

        RestAPI api = new RestAPI();
        api.execute(productId, "UPGRADE_LICENSE", params);

        responseResult = api.getResponseText();

        logger.log(Level.INFO, "applyProductLicense(" + productName + ") : responseResult : " + responseResult);

        return responseResult;
    }
}
