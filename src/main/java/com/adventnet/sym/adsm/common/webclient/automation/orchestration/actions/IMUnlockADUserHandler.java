/*
 * Unlocks the directory user handled by an orchestration block. After init loads the block context
 * from input, it builds one single-valued lockoutTime change. The change is applied through
 * ADHandlerForMgmt.modifyUser, with the attribute list of the unlock-user report. The change is
 * then copied into auditAttributesList. windUp(status) runs after success and after either caught
 * exception.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

public class IMUnlockADUserHandler extends ADMPIMBlockAction {

    public void execute(HashMap input, Properties status) {
        try {
            init(input, status, this.getClass().getName());
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
            // The unlock-user report id selects the attribute list passed to modifyUser as its
            // seventh argument.
            Integer reportId = ReportsUtil.UNLOCK_USER_USER_MGMT_REPORT_ID.intValue();
            ArrayList attributeList = OrchestrationUtil.getAttributeList(reportId);
            ArrayList setAttributeList = new ArrayList();
            // Resetting lockoutTime to 0 unlocks the account
            Properties lockoutAttribute = new Properties();
            lockoutAttribute.put("DATA_HANDLER_TYPE", Long.valueOf("10"));
            // The attribute carries exactly one value.
            lockoutAttribute.put("ATTRIB_VALUE_COUNT", Long.valueOf("1"));
            lockoutAttribute.put("ATTRIB_LDAP_NAME", "lockoutTime");
            lockoutAttribute.put("ATTRIB_VALUE", Long.valueOf("0"));
            setAttributeList.add(lockoutAttribute);
            ADHandlerForMgmt.modifyUser(domainName,executedBy, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
            // The audit copy holds the value as the String "0", while the modify request uses a
            // Long.
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", "lockoutTime");
            auditProp.put("ATTRIB_VALUE", "0");
            auditAttributesList.add(auditProp);
            executionStatus = 2;
            executionStatusMsg = "admp.mgmt.common.text.successfully_modified";
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // This path builds finished text from the localized exception message, and
            // executionStatus keeps whatever value it had before the failure.
            executionStatusMsg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), ex.getMessage(rb));
        } catch (Exception ex) {
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // Unlike the LocalizedException path, this one stores a message key, not formatted
            // text.
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(status);
    }
}
