/*
 * Moves one contact into the organizational unit named by the layout's "OUName" entry, then writes
 * its attribute list, and returns a localized status message for that object. modifyUser checks
 * domain rights for action 1078, then checks that the contact and the target OU both lie inside
 * the delegated scope, moves the object, and updates its attributes. It audits the move with the
 * original container as the source. Settings such as the table name, the license flag and the
 * search attributes come from the ModifyContactListener constructor, which runs implicitly before
 * this one.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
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

public class MoveContactsListener extends ModifyContactListener{
    /**
     * Report id 3013 ties this listener to its report. The bulk-layout flag marks it as driven by
     * layout properties rather than per-object input.
     */
    public MoveContactsListener(){
        this.reportId = new Integer(3013);
        isLayoutBulkMgmt = true;
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj){
        // Without domain rights for action 1078, the access-denied text is returned before
        // anything is read or audited.
        if(!(ClientUtil.checkAuthorization(this.domainVsIds, domainName, new long[]{1078L}))) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        StringBuffer message = new StringBuffer();
        String dn = getValue(result, 10004);
        String guid = getValue(result, 10050);
        // The GUID value is cut to the text between the first '{' and the first '}'; for example
        // "{ab12-cd34}" becomes "ab12-cd34".
        guid = guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
        String moveOU = "";
        if(ClientUtil.checkAuthorization(domainVsIds,domainName,1078L)){
            // With no "OUName" in the layout, nothing is moved or audited, and the empty message
            // is returned.
            if(layoutProps.get("OUName") != null){
                try{
                    HashMap ouAndExcludeMapForAction= HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1078L,authObject);
				    // A contact outside the delegated OUs for action 1078 ends the call here,
				    // before the audit step runs.
				    if(!(HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))){
					    message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_objects"));
					    return message.toString();
				    }
                    moveOU = (String)(String)layoutProps.get("OUName");
                    // The destination OU must also be delegated to this login for action 1078.
                    // Otherwise only the unauthorized-OU text is kept, and that text is still
                    // audited below.
                    if(!HelpdeskUtil.isAuthorizedOU(domainName,loginId,moveOU,Long.valueOf(1078L),authObject)){
                        message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
                    }
				    else{                             
                        // The object is moved first, then the attribute list is written through
                        // ADHandler.updateContact, which is given this listener.
                        ADHandlerForMgmt.moveObject(domainName, loginId, dn, moveOU);
                        ADHandler.updateContact(domainName,loginId,guid,dn,attributeList,this);
                        message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));                    
                    }
                }
                catch(LocalizedException le){
                    le.printStackTrace();
                    // A failure replaces any text built so far with one formatted error that
                    // carries the exception's localized message.
                    message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.contact_mgmt.common.statmsg.unable_to_modify_contact_error"), new Object[] {new String(le.getMessage(rb))}));//No I18N                    
                }
                catch(Exception e){
                    message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.contact_mgmt.common.statmsg.unable_to_modify_contact_error"), new Object[] {new String(e.getMessage() )}));//No I18N                    
                }      
                // The source container comes from the DN read before the move, so the audit
                // records where the contact came from.
                String sourceDN=StrUtil.getContainerDNFromDN(dn);
                TechAuditAPI.getInstance().auditMoveContact(  loginId, rb.getString("admp.mgmt.common.mgmtname.move_contact"), getValue(result,10008), domainName,  sourceDN,  moveOU,  message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb );
            }
        }
        return message.toString();
	}    
}
