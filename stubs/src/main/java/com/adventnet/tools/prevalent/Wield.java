// Stand-in for the host framework's licence library: the licence state of the installation. No
// licence key exists for this build and none is made, so this stand-in refuses every licence: it
// verifies no licence file, grants no evaluation time and names no licensed module. The state it
// reports is the product's unlicensed one, the free edition (user type "F"), with no evaluation
// days, and evaluation and maintenance both ended today.
package com.adventnet.tools.prevalent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

public class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
    private static Wield instance;

    public static synchronized Wield getInstance() {
        if (instance == null) {
            instance = new Wield();
        }
        return instance;
    }

    /** Always false: the stand-in verifies no licence file. */
    public boolean doValidation(String existingLicenseDir, String user, String newLicenseFile, boolean gui,
            boolean checkVersion) {
        LOGGER.warning("Licence file " + newLicenseFile + " refused: this build verifies no licence");
        return false;
    }

    /** Re-reads the licence of a product or module; it stays refused. */
    public void validateInvoke(String productOrModule) {
        LOGGER.fine("Licence of " + productOrModule + " checked: none valid");
    }

    public void reloadXmlFile() {
    }

    /** Applying a licence is refused; the state stays the free edition. */
    public void applyLicense(String flag, String licenseFile, String user) {
        LOGGER.warning("Licence not applied: this build verifies no licence");
    }

    /** "F": free edition, as neither a registered licence nor an evaluation is granted. */
    public String getUserType() {
        return "F";
    }

    public String getLicenseTypeString() {
        return "Free";
    }

    public String getProductCategoryString() {
        return "";
    }

    public String getProductName() {
        return System.getProperty("product.name", "");
    }

    public String getProductVersion() {
        return System.getProperty("product.version", "");
    }

    /** Licensed to nobody. */
    public String getCompanyName() {
        return "";
    }

    /** Days of evaluation left: none. */
    public Long getEvaluationDays() {
        return 0L;
    }

    /** End of the evaluation ("yyyy MM dd"): today, as no time is left. */
    public String getEvaluationExpiryDate() {
        return new SimpleDateFormat("yyyy MM dd").format(new Date());
    }

    /** End of maintenance ("yyyy-MM-dd"): today, as none was bought. */
    public String getAMSExpiry() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** No module is licensed. */
    public boolean isModulePresent(String module) {
        return false;
    }

    /** Licensed modules: none. */
    public ArrayList getAllModules() {
        return new ArrayList();
    }

    /** Licence details of a module: none, as no module is licensed. */
    public Properties getModuleProperties(String module) {
        return new Properties();
    }
}
