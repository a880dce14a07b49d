/*
 * Deletes the user's O365 account through DeleteUtil as a workflow action, using initialize from
 * IMM365BlockAction rather than init. It then audits the name and object id and reports through
 * windUp, which runs after both success and caught failures.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

/**
 * This handler handles the process of deleting the 365 User account.
 * 
*/
public class IMDeleteM365AccountHandler extends IMM365BlockAction {
  @Override
  public void execute(HashMap params,Properties status){
      try {
          // Set before initialize so the report id holds even when initialize throws.
          this.reportID = ReportsUtil.M365_DELETE_ACCOUNT;
          initialize(params, status);
          
          executionStatusMsg = DeleteUtil.deleteO365UserAccount(domainName, executedBy, objectGUID, rb);
          blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", sAMAccountName);
          blockAuditProps.put("admp.reports.o365.object_id", o365UserObjectId);

          // Success is a substring test, so a returned message that merely contains the success
          // text, for instance with extra detail appended, still sets status 2.
          if( executionStatusMsg.contains(rb.getString("admp.admin.custom_settgs.del_policy.delete_o365_account_success"))) {
              executionStatus = 2;
          }
          sIMFLogger.log(Level.INFO, "Delete Microsoft 365 Account - Status Message: {0}", executionStatusMsg);
      }
      catch(LocalizedException ex) {
          ex.printStackTrace();
          sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
          executionStatusMsg = ex.getMessage();
      }
      catch(Exception ex) {
          ex.printStackTrace();
          sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
          executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
      }
      windUp(status);
  }
}
