/*
 * Disables or removes remote mailboxes in bulk, for users picked in the view or taken from an
 * imported CSV. performMgmtAction reads the options from the request and records the audit
 * attributes. It then registers a status updater under a new generation id, starts a RemoteAction
 * or RemoteCSVAction, and returns the result-view configuration the page polls. modifyUser handles
 * one user: it builds a Disable-Remotemailbox or Remove-RemoteMailbox PowerShell command, runs it
 * with the Exchange server details it is given, then audits and notifies. modifyUser reads the
 * options and authorization result that performMgmtAction stores in instance fields; before that
 * call isAuthorised is false, so every user is denied.
 */
package com.adventnet.sym.adsm.common.webclient.waad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.waad.IWAADBulkMgmtListener;
import com.adventnet.sym.adsm.common.server.waad.WAADBulkMgmtController;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteMailboxDisableMgmtListener extends O365AbstractListener implements IWAADBulkMgmtListener {

    /**
     * Set by each performMgmtAction from the report authorization check; while it is false,
     * modifyUser runs no command.
     */
    boolean isAuthorised = false;
    /**
     * Audit attribute Properties passed with every modification audit. Each performMgmtAction call
     * appends two entries: one for the disable or archive option, and one for remove.
     */
    ArrayList auditPropList = new ArrayList();
    String adDomain = "";
    /**
     * Options read from the request JSON. remove selects Remove-RemoteMailbox; otherwise
     * disableArchive adds the Archive switch to the disable command.
     */
    Boolean disable = false;
    Boolean disableArchive = false;
    Boolean remove = false;
    /**
     * Report id used both for the authorization check and for the notification trigger.
     */
    public static final Integer O365_REMOTE_REPORT_ID = 8056;

    /**
     * Returns the result-view configuration with isReportRunning, generationId and customParams
     * added. Any exception is printed and whatever was built so far is returned, which is an empty
     * object when the failure comes before the configuration lookup.
     */
    @Override
    public JSONObject performMgmtAction(String tenantId, Integer reportId, Object selectedUsers, Object inputJsonObject, HttpServletRequest request, Long loginId, AdventNetResourceBundle rb) {
        JSONObject rvcJsonObject = new JSONObject();
        try
        {
            ADMPAuthObject authObj = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
            this.authObject = authObj;
            JSONArray selectedUsersList = (JSONArray) selectedUsers;
            JSONObject inputJsonObj = (JSONObject) inputJsonObject;

            // The status updater class name is read from the result-view configuration row and
            // instantiated by reflection. It is registered under the new generation id so the page
            // can poll progress for this run.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), RVCConstants.O365_REMOTE_USER_RESULT_RVC_ID, 0);

            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            long generationId = WAADBulkMgmtUtil.getNewGenerationId(reportId, loginId);
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            WAADBulkMgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
            // adDomain must be set before isAuthorized, which checks access against this domain.
            adDomain = inputJsonObj.getString("adDomain");
            isAuthorised = isAuthorized(request);
            JSONArray authOUList = new JSONArray();
            if (inputJsonObj.has("authOUList")) {
                authOUList = (JSONArray) inputJsonObj.get("authOUList");
            }
            // getBoolean throws when any of the three flags is missing, which aborts the whole
            // action through the outer catch.
            disable = inputJsonObj.getBoolean("disable");
            disableArchive = inputJsonObj.getBoolean("disableArchive");
            remove = inputJsonObj.getBoolean("remove");
            Properties auditProp = new Properties();
            // The first audit entry records archive disabling only when remove is off. Otherwise
            // it records the disable flag, including the case where remove and disableArchive are
            // both true.
            if (disableArchive && !remove) {
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable"));
                auditProp.put("ATTRIB_VALUE", disableArchive);
                auditPropList.add(auditProp);
            } else {

                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common"));
                auditProp.put("ATTRIB_VALUE", disable);
                auditPropList.add(auditProp);
            }

            // View values below 2 act on the selected users directly. Values of 2 and above treat
            // the selection as CSV user indexes, so userCreationID and headerJsonArray must then
            // be valid request parameters or parsing throws.
            Integer selectedObjectsView = Integer.parseInt(request.getParameter("selectedObjectsView"));
            // Stored on inherited fields that modifyUser later reads for the command, the audit
            // and the message lookups.
            this.loginId = loginId;
            this.tenantId = tenantId;
            this.rb = rb;

            objectClass = "user";
            baseTableName = "ADSMUserGeneralDetails";
            tableKey = "OBJECT_GUID";

            initAttributeList(reportId);

            auditProp = new Properties();

            auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_remove"));
            auditProp.put("ATTRIB_VALUE", remove);
            auditPropList.add(auditProp);

            Long userCreationID = null;
            JSONArray headerJsonArray = null;
            if (selectedObjectsView < 2) {
                // The last argument is (disable && !disableArchive) || remove. For example,
                // disable=true, disableArchive=true, remove=false gives false; any request with
                // remove=true gives true.
                RemoteAction action = new RemoteAction(generationId, selectedUsersList, request.getRemoteHost(), "", adDomain, (disable && !disableArchive) || remove);
                action.start();
            } else {
                userCreationID = Long.parseLong(request.getParameter("userCreationID"));
                headerJsonArray = new JSONArray(request.getParameter("headerJsonArray"));
                RemoteCSVAction action = new RemoteCSVAction(generationId, selectedUsersList, headerJsonArray, userCreationID, request.getRemoteHost(), "", adDomain, authOUList, (disable && !disableArchive) || remove);
                action.start();
            }
            rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0, RVCConstants.O365_REMOTE_USER_RESULT_RVC_ID, null, rvcDataObject, rb, 1L);
            rvcJsonObject.put("isReportRunning", true);
            rvcJsonObject.put("generationId", generationId);
            JSONObject json = new JSONObject();
            if (selectedObjectsView < 2) {
                json.put("isCsvMgmt", false);
            } else {
                json.put("isCsvMgmt", true);
                json.put("userCreationID", userCreationID);
                json.put("headerJsonArray", headerJsonArray);
                json.put("userIndexes", selectedUsersList);
            }
            json.put("adDomain", adDomain);

            // customParams is stored as a JSON string, not as a nested object.
            rvcJsonObject.put("customParams", json.toString());

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rvcJsonObject;
    }

    /**
     * Returns a message: the default error key when execution fails or no server details are
     * given, the access-denied key when unauthorized, or the bundle text for the key that the
     * PowerShell run returns.
     */
    @Override
    public String modifyUser(String uniqueValue, String uniqueValueNativeParamName, Hashtable audit_info, DataObject auditDataObj, Object exchangeServerDetails) {
        String result = "admp.mgmt.gpo_mgmt_some_err_occ";
        try {
            String objName = CommonUtil.objNameFromDataObj(auditDataObj);
            // Falls back to the unique value when the audit object yields no name.
            objName = objName.equals("") ? uniqueValue : objName;
            try {
                if (isAuthorised) {
                    String command = "Disable-Remotemailbox";
                    if (remove) {
                        command = "Remove-RemoteMailbox";
                    }
                    PowerShellCommand powerShellCommand = new PowerShellCommand(command);

                    powerShellCommand.setIdentity(uniqueValue);

                    // Archive is added only to the disable command; a removal ignores
                    // disableArchive.
                    if (!remove && disableArchive) {
                        powerShellCommand.addParameter("Archive");
                    }

                    powerShellCommand.addParameter("Confirm:$False");

                    Properties p = (Properties) exchangeServerDetails;
                    // Without server details the command never runs and the default error key is
                    // kept, but the audit below still happens.
                    if (p != null) {
                        String distinguishedName = "";
                        if (audit_info.get("DISTINGUISHED_NAME") != null) {
                            // The distinguished name is removed from audit_info, so it is gone
                            // from the table after this call.
                            distinguishedName = (String) audit_info.remove("DISTINGUISHED_NAME");
                        }
                        String res = ADHandler.executePowershellCMD(adDomain, loginId, distinguishedName, powerShellCommand, p);
                        result = rb.getString(res);
                    }

                    try {
                        // When this audit and the notification both succeed, the method returns
                        // here and skips the audit below. If either throws, control falls through
                        // and the same audit is written again.
                        TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable"), objName, adDomain, auditPropList, new ArrayList(), new ArrayList(), result, (Long) audit_info.get("object_id"), auditDataObj, rb);

                        // The notification always uses object id 1, not the audited object's id.
                        Long object_id = 1L;
                        ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
                        auditObjectIdList.add(object_id);
                        com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener notifyListener = new com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener();
                        notifyListener.triggerNotification(auditDataObj, auditObjectIdList, Integer.valueOf(object_id.intValue()), new Hashtable(), loginId, O365_REMOTE_REPORT_ID, adDomain, rb, null);
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Denied users are still audited by the call below, with this key as the
                    // result.
                    result = "client.reports.ReportMgmtHandler.access_denied";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable"), objName, adDomain, auditPropList, new ArrayList(), new ArrayList(), result, (Long) audit_info.get("object_id"), auditDataObj, rb);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps logon name, SAM account name, folder and the status message to the numeric attribute
     * ids that status rows are keyed by; both branches build the same properties. STATUS must be
     * present, or getProperty returns null and equalsIgnoreCase throws.
     */
    @Override
    public Properties updateStatus(Properties userProp, String statusMessage) {
        Properties resProp = new Properties();
        if (userProp.getProperty("STATUS").equalsIgnoreCase("SUCCESS")) {
            resProp.put(Integer.valueOf(84), userProp.getProperty("LOGON_NAME"));
            resProp.put(Integer.valueOf(85), userProp.getProperty("SAM_ACCOUNT_NAME"));
            resProp.put(Integer.valueOf(87), userProp.getProperty("FOLDER"));
            resProp.put(Integer.valueOf(708), statusMessage);
        } else {
            resProp.put(Integer.valueOf(84), userProp.getProperty("LOGON_NAME"));
            resProp.put(Integer.valueOf(85), userProp.getProperty("SAM_ACCOUNT_NAME"));
            resProp.put(Integer.valueOf(87), userProp.getProperty("FOLDER"));
            resProp.put(Integer.valueOf(708), statusMessage);
        }
        return resProp;
    }

    /**
     * Any exception during the check counts as not authorized.
     */
    private boolean isAuthorized(HttpServletRequest request) {
        try {
            Integer reportId = O365_REMOTE_REPORT_ID;
            return ClientAuthorizationUtil.isAuthorized(request, adDomain, reportId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean isReturnData() {
        return false;
    }

    public void setDomainName(String domainName) {
    }
}
