/*
 * Commits an approved workflow request to move a group into another container, after checking that
 * the technician may act on that group. The destination comes from the "Container" input of the
 * request. Authorization depends on whether automation execution is enabled for the inherited
 * requestId and on the inherited OU-delegation settings. Only an authorized request reaches
 * ADHandlerForMgmt.moveObject. Every path then records the status through updateResult and the
 * group-move audit, and returns the message.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

public class CommitMoveGroups extends WorkFlowCommitListener {

  public CommitMoveGroups() {
    this.reportId = ReportsUtil.MOVE_GROUP_MGMT_REPORT_ID.intValue();
  }

  @Override
  protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,
      AdventNetResourceBundle rb, Hashtable audit_info, DataObject auditDataObj) {
    StringBuffer message = new StringBuffer();
    Boolean errorOccured = true;
    String guid = "";
    String dn = (String) result.get(2003);
    this.domainName = (String) result.get(2021);
    String destinationDN = "";
    try {
      String sid = (String) result.get(2023);
      guid = (String) result.get(2022);
      ArrayList<AdmpInput> inputsDetails = (ArrayList<AdmpInput>) requestActionDetails
          .get("MultipleInputs");
      // A null input list throws here and ends in the generic catch, giving the "unable to modify"
      // message.
      if (!inputsDetails.isEmpty()) {
        // The last matching input wins: multi-valued inputs match the "Container" label ignoring
        // case, and single inputs match the name exactly. With no match the move targets an empty
        // DN.
        for (AdmpInput admpInput : inputsDetails) {
          if (admpInput.getIsMultiple()) {
            ArrayList<FcOption> inputValue = admpInput.getMultipleInput();
            for (FcOption fcOption : inputValue) {
              if (fcOption.getLabel().equalsIgnoreCase("Container")) {
                destinationDN = fcOption.getValue();
              }
            }
          } else {
            if (admpInput.getName().equals("Container")) {
              destinationDN = admpInput.getValue();
            }
          }
        }
        boolean isAuthorized = false;
        // When automation execution is not enabled for this request, no group check is made and
        // the move is allowed.
        if (!AutomationUtil.isAutomationExecutionEnabled(this.requestId)) {
          isAuthorized = true;
        } else {
          // The helpdesk include/exclude lists and OU map are used only under OU-based delegation
          // when the module is the localized automation heading. MODULE_NAME is read only when
          // isOUBasedDelegation is true, because && short-circuits. Every other case falls back to
          // isAuthorizedGroup on the DN and domain.
          if (isOUBasedDelegation && ((String) requestActionDetails.get("MODULE_NAME"))
              .equalsIgnoreCase(rb.getString("admp.auto.automation.heading.automation"))) {
            isAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList,
                ouAndExcludeMap, loginId, dn);
          } else {
            isAuthorized = isAuthorizedGroup(dn, this.domainName);
          }
        }
        // An unauthorized group is not moved and errorOccured stays true, so updateResult records
        // this as a failure.
        if (!isAuthorized) {
          out.log(Level.INFO, "HDT is not authorized to modify this group--" + dn);
          message.append(rb.getString("groupmanagement.messages.not_authorized_group"));
        } else {
          ADHandlerForMgmt.moveObject(this.domainName, loginId, dn, destinationDN);
          if (message.length() == 0) {
            message.append(rb.getString("admp.workflow.commitrequest.statmsg.success_modified"));
          } else {
            message
                .insert(0, rb.getString("admp.workflow.commitrequest.statmsg.modified_but_error"));
          }
          errorOccured = false;
          out.log(Level.INFO, "Commit move groups dn " + dn + " destination dn " + destinationDN);
        }
      } else {
        message = new StringBuffer(rb.getString("admp.workflow.commitrequest.alert.No_inputs_mentioned"));
      }
    } catch (LocalizedException le) {
      le.printStackTrace();
      message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify")
          + le.getMessage(rb));
    } catch (Exception e) {
      // Both exception paths replace any earlier message rather than appending to it.
      message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify")
          + e.getMessage());
    }
    updateResult(guid, message.toString(), errorOccured);
    // The source container is derived from the group's own DN, for the audit entry only.
    String sourceDN = StrUtil.getContainerDNFromDN(dn);
    // The object name for the audit is read from key 2003, the same key that supplied dn.
    TechAuditAPI
        .getInstance()
        .auditMoveGroup(
            loginId,
            rb
                .getString("admp.deleg.hdt_deleg.cre_role.action_name.move_groups"),
                getValue(result, Integer.valueOf(2003)), this.domainName, sourceDN, destinationDN,
            message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);

    return message.toString();

  }
}
