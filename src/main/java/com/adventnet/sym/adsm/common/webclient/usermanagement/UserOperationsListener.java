/*
 * Moves one user, whose DN is taken from basic field 1004, into the OU named by the layout's
 * "OUName" property as a bulk-management step, and returns a localized status string for that row.
 * modifyUser first checks the caller's domain right for action 1020 and whether the user falls
 * inside the caller's delegated scope. It then checks the target OU, performs the move and finally
 * audits the move with the old container, the target OU and the final status. It relies on
 * inherited state: domainVsIds, authObject and the resource bundle rb.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class UserOperationsListener extends ModifyUserListener {
    /**
     * Fixes the inherited report id at 1007 and marks this listener as a bulk-layout one.
     */
    public UserOperationsListener() {
        this.reportId = new Integer(1007);
        this.isLayoutBulkMgmt = true;
    }

    @Override
    public String modifyUser(final Hashtable basicHash, final ArrayList extFields, final ReportBean reportBean, final Properties layoutProps, final String domainName, final Long authenticatedUserID, final Hashtable auditInfoMap, final DataObject auditObject) {

        String userName = getValue(basicHash, 1004);

        HashMap deligateMap = null;
        // Delegated-scope data for action 1020 in this domain, used in the next check to decide
        // whether this user is within the caller's reach.
        deligateMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1020L, this.authObject);

        // Both the domain-level right and the per-object scope must pass; otherwise the row gets
        // the access-denied text, and nothing is moved or audited.
        if (!(ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[] { 1020L })) || !(HelpdeskUtil.isAuthorizedObject(userName, deligateMap))) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }

        StringBuffer status = new StringBuffer();

        getValue(basicHash, 1144);

        ModifyUserListener muListener = (ModifyUserListener) reportBean.getListener();
        final String moveUsersDN = (String) layoutProps.get("OUName");

        // With no target OU there is nothing to move, so an empty status is returned and no audit
        // entry is written.
        if (!(ClientUtil.checkAuthorization(this.domainVsIds, domainName, 1020L)) || moveUsersDN.isEmpty()) {
            return status.toString();
        }

        try {
            // The target OU must also be inside the caller's scope; if it is not, the
            // unauthorized-OU text becomes the status and the move is skipped, although the
            // attempt is still audited below.
            if (!HelpdeskUtil.isAuthorizedOU(domainName, authenticatedUserID, moveUsersDN, Long.valueOf(1020L), authObject)) {
                status.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
            } else {
                ADHandlerForMgmt.moveObject(domainName, authenticatedUserID, userName, moveUsersDN);
                /*---------------------------------------------------
								Exception if any will come to the catch block.
								If there are no exceptions it is reached here, 
								and we put a Success message
								----------------------------------------------------*/
                if (status.length() == 0) {
                    // Reached only when moveObject returned normally, so the success text is used.
                    status.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                } else {
                    status.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
                }
            }
        } catch (LocalizedException le) {
            le.printStackTrace();
            // Any failure discards earlier status text and reports only the error, formatted into
            // the unable-to-modify template.
            status = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new String(le.getMessage(rb))));
        } catch (Exception e) {
            // Falls back to toString() when the exception carries no message, so the template
            // never receives null.
            status = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage() != null ? e.getMessage() : e.toString()));
        }

        /*---------------------------------------------------
		Auditing the Objects been Moved.
		 ----------------------------------------------------*/

        String oldOUName = StrUtil.getContainerDNFromDN(userName);
        //audit every user.
        TechAuditAPI.getInstance().auditMoveUser(authenticatedUserID, rb.getString("admp.mgmt.common.mgmtname.move_user"), getValue(basicHash, 1010), domainName, oldOUName, moveUsersDN, status.toString(), (Long) auditInfoMap.get("object_id"), auditObject, rb);
        // The returned text is the same string recorded in the audit entry, so the caller and the
        // audit log show one outcome.
        return status.toString();
    }

}
