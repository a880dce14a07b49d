/*
 * Scheduled task for the standalone product that moves a non-Enterprise installation back to a
 * reduced license once the license has run out. When the days to expiry are zero or less and the
 * type code is not F, it applies a license through Wield, then manages technicians and all users
 * through ManageLicenseHandler. Failure in user management is logged separately so that the task
 * still logs its end; any other error is logged as severe.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManageLicenseOnExpiryTask implements Task {

    private static Logger logger = Logger.getLogger("O365Logger");

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "Manage License On Expiry Task - Starting.....");
            if (!ProductHandler.isIntegratedProduct) {
                // The returned instance is not used; the call comes before the static licenseType
                // field is read.
                LicenseManager.getInstance();
                String licenseType = LicenseManager.licenseType;
                if (!"Enterprise".equals(licenseType)) {
                    JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
                    // A missing DAYS_TO_EXPIRE key defaults to 0, so such a license is treated as
                    // expired.
                    long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0;
                    String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
                    if (daysToExpire <= 0 && !licenseCode.equalsIgnoreCase("F")) {
                        Wield wield = Wield.getInstance();
                        wield.applyLicense("false", null, null);
                        JSONObject params = new JSONObject();
                        // INCLUDE_CRITERIA is set to false in the parameters passed to
                        // manageAllUsers, which is called with null as its first argument.
                        params.put("INCLUDE_CRITERIA", false);
                        ManageLicenseHandler.manageTechnicians();
                        try {
                            ManageLicenseHandler.manageAllUsers(null, params);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception in managing users to free edition", e);
                        }
                    }
                }
            }
            logger.log(Level.INFO, "Manage License On Expiry Task - Ending.....");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured in Manage License On Expiry Task ", e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

}
