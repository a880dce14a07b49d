/*
 * Deletes one computer account for a management report. Both public modifyUser overloads drop
 * their report-specific arguments and call a private modifyUser. That method checks the domain
 * permission, reads the computer's DN from the result row, removes it through ADHandlerForMgmt and
 * then UserHandler, and audits the outcome. The returned string is a localized status message for
 * that computer, and failures are turned into message text instead of being thrown.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class DeleteComputers extends ModifyComputerListener {

    public DeleteComputers(){
       reportId = new Integer(2005);
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, AdmpInput admpInput, NativeListener listener, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        return modifyUser(result, attributeList, domainName, loginId, audit_info, auditDataObj);
    }

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        return modifyUser(result, attributeList, domainName, loginId, audit_info, auditDataObj);
    }

    private String modifyUser(Hashtable result, ArrayList attributeList, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        JSONObject auditDetails = new JSONObject();
        // Permission 1200 must be granted for this domain in domainVsIds; otherwise nothing is
        // deleted or audited and only the access-denied text is returned.
        if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1200L})){
            return rb.getString("client.computermanagement.DeleteComputers.access_is_denied");
        }
        StringBuffer message = new StringBuffer();
///////////////////// delete the computer.. /////////////////////
        try{
            try{
                String dn = getValue(result, 3020);

                System.out.println("Delete computer listener: " + domainName + " : DN : " + dn);
                // The DN is escaped for the directory call but passed unescaped to UserHandler; if
                // the first call throws, the second never runs.
                ADHandlerForMgmt.deleteUser(domainName,loginId,CommonUtil.escapeDN(dn));
                UserHandler.deleteUser(domainName,loginId,dn);
                message.append(rb.getString("client.computermanagement.DeleteComputers.successfully_deleted_the_computer"));
                // auditDetails is filled only after both deletions return normally, so a failed
                // delete is audited with an empty JSON object.
                auditDetails.putOpt("auditInfo", audit_info);
                auditDetails.put("objectDN", dn);
                auditDetails.put("auditDataObject", auditDataObj);
            }catch(LocalizedException le){
                // On failure the message is replaced, not appended, so the caller sees only the
                // failure text followed by the exception's message, which is localized through rb
                // for a LocalizedException.
                message = new StringBuffer(rb.getString("client.computermanagement.DeleteComputers.unable_to_delete_the_computer")+" "+le.getMessage(rb));
            }catch(Exception e){
                message = new StringBuffer(rb.getString("client.computermanagement.DeleteComputers.unable_to_delete_the_computer")+" "+e.getMessage());
            }
            // The audit runs for success and failure alike and records the final message and the
            // computer name from attribute 3001. An exception here is only printed, and the
            // message is still returned.
            TechAuditAPI.getInstance().auditDeleteComputer(loginId,rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.delete_computers"),getValue(result, 3001),domainName,message.toString(),rb,auditDetails);
        }catch(Exception e){
            e.printStackTrace();
        }
        return message.toString();
    }
}
