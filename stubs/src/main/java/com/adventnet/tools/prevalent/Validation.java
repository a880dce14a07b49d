// Stand-in for the host framework's licence library: checks a new licence file before it replaces
// the installed one. It verifies none (see Wield), so it refuses every file and copies none.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Validation {

    private static Validation instance;

    public static synchronized Validation getInstance() {
        if (instance == null) {
            instance = new Validation();
        }
        return instance;
    }

    /** Always false: no licence file is verified. */
    public boolean doValidation(String existingLicenseDir, String user, String newLicenseFile, boolean gui) {
        return Wield.getInstance().doValidation(existingLicenseDir, user, newLicenseFile, gui, false);
    }

    /** Refused: an unverified licence file is not installed. */
    public void copyLicenseFile(String existingLicenseDir, String newLicenseFile) {
        throw new IllegalStateException("Licence file " + newLicenseFile + " not installed: it is not verified");
    }

    public String getProductName() {
        return Wield.getInstance().getProductName();
    }

    public String getUserType() {
        return Wield.getInstance().getUserType();
    }

    public String getCompanyName() {
        return Wield.getInstance().getCompanyName();
    }

    public Long getEvaluationDays() {
        return Wield.getInstance().getEvaluationDays();
    }

    public String getEvaluationExpiryDate() {
        return Wield.getInstance().getEvaluationExpiryDate();
    }

    public Properties getModuleProperties(String module) {
        return Wield.getInstance().getModuleProperties(module);
    }
}
