/*
 * Disables an Active Directory user account as an orchestration step by changing
 * userAccountControl through ADHandlerForMgmt.modifyUser. execute sets reportID, runs init,
 * rejects objectType 2, builds one attribute change holding a value and an AND mask, and on
 * success adds a disabled status to the audit list. windUp runs on every path.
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

public class IMDisableADUserHandler extends ADMPIMBlockAction
{
    @Override
    public void execute(HashMap testdata, Properties props)
    {
        reportID = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
        int andUserControlPropertyValue = 268435455;
        // 2 is the ACCOUNTDISABLE bit of the Active Directory userAccountControl attribute. It is
        // sent together with the mask above as ATTRIB_AND_VALUE, and modifyUser decides how the
        // two are applied.
        int userAccountControlPropertyValue = 2;
        try {
            init(testdata, props, this.getClass().getName());
            blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);

            // contacts cannot be disabled
            if (objectType == 2) {
                throw new LocalizedException(rb.getString("ads.login.session_attrib_differs_exception"));
            }

            Integer reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID.intValue();
            // The attributes to read back are looked up by the same report ID that reportID holds.
            final ArrayList attributeList = OrchestrationUtil.getAttributeList(reportId);
            ArrayList modifyAttributeList = new ArrayList();
            Properties prop = new Properties();
            prop.put("DATA_HANDLER_TYPE", Long.valueOf("7"));
            prop.put("ATTRIB_VALUE_COUNT", Long.valueOf("1"));
            prop.put("ATTRIB_LDAP_NAME", "userAccountControl");
            prop.put("ATTRIB_VALUE", String.valueOf(userAccountControlPropertyValue));
            prop.put("ATTRIB_AND_VALUE", String.valueOf(andUserControlPropertyValue));
            modifyAttributeList.add(prop);
            // Here the change list is the sixth argument and the fifth is empty, the reverse of
            // the profilePath update in IMDeleteUserProfileHandler.
            ADHandlerForMgmt.modifyUser(domainName, executedBy, sid, dn, new ArrayList(), modifyAttributeList, attributeList, null);
            executionStatus = 2;
            executionStatusMsg = rb.getString("admp.admin.custom_settgs.common.statmsg.success_disabled");
            Properties auditProp = new Properties();
            auditProp.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
            auditProp.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
            auditAttributesList.add(auditProp);
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // LocalizedException text, including the contact rejection above, is resolved through
            // rb and wrapped in the unable-to-modify message.
            executionStatusMsg = MessageFormat.format(rb.getString("admp.auto.orches.unable_to_modify_user_error"), ex.getMessage(rb));
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            // Any other exception stores the resource key itself, not text resolved from rb.
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        windUp(props);
    }
}
