/*
 * Suspends a user's Google Workspace account as an orchestration step. After init, a GSuite_ERR
 * entry in actionProps aborts the step with that resource text; otherwise googleObjectID is mapped
 * to a domain ID by GAppsUtil and GappsMgmtUtil.suspendUser is called. A successful suspend sets
 * executionStatus to 2 and audits success, a missing domain ID audits failure, and windUp runs on
 * every path.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMDisableGsuiteUserHandler extends ADMPIMBlockAction {
 @Override
    public void execute(HashMap testdata, Properties props) {
        try {
			reportID = ReportsUtil.GSUITE_DISABLE_ACCOUNT;
            init(testdata, props, this.getClass().getName());
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            // GSuite_ERR holds a resource key, which is resolved through rb before the exception
            // is thrown.
            if (actionProps.get("GSuite_ERR") != null) {
                throw new LocalizedException(rb.getString((String) actionProps.get("GSuite_ERR")));
            }
            String googleObjectID = (String) actionProps.get("googleObjectID");
            // The object ID is added to the block audit before it is checked, so failed runs still
            // carry it.
            blockAuditProps.put("admp.reports.o365.object_id", googleObjectID);
            // A null ID skips the suspend and the audit entry and leaves the status fields as they
            // were.
            if (googleObjectID != null && googleObjectID != "") {
                Long gappDomainId = GAppsUtil.getGappsDomainId(googleObjectID);
                if(gappDomainId != null) {
                    sIMFLogger.log(Level.INFO, "Start: Suspend(Disable) the user in Google Apps");
                    boolean suspendSuccess = GappsMgmtUtil.suspendUser(gappDomainId, executedBy, googleObjectID);
                    // A false result leaves executionStatus and executionStatusMsg unchanged and
                    // adds no audit entry.
                    if (suspendSuccess) {
                        executionStatus = 2;
                        executionStatusMsg = "admp.mgmt.user_mgmt.disable_google_apps.statmsg_disabled_user";
                        Properties auditProp = new Properties();
                        auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.admin.custom_settgs.del_policy.disable_google_apps"));
                        auditProp.put("ATTRIB_VALUE", rb.getString("admp.common.text.success"));
                        auditAttributesList.add(auditProp);
                    }
                }
                else {
                    // A null domain ID counts as failure: the message key is stored unresolved,
                    // and a failed entry is audited under the same label as success.
                    executionStatusMsg = "admp.mgmt.user_mgmt.disable_google_apps.statmsg_unable_to_disable_user";
                    logger.log(Level.INFO, "gappDomainId: NULL value returned for the selected Google Workspace user, Please refresh the google workspace users report.");
                    Properties auditProp = new Properties();
                    auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.admin.custom_settgs.del_policy.disable_google_apps"));
                    auditProp.put("ATTRIB_VALUE", rb.getString("admp.common.attrib_disp_name.failed"));
                    auditAttributesList.add(auditProp);
                }
            }
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // The message here is text already resolved from rb, such as the GSuite_ERR text
            // thrown above.
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(props);
    }
}
