/*
 * Applies a technician's edits to a user's contact attributes and returns a localized status
 * message. modifyUser first requires action 1018 in the domain. It then walks every submitted
 * layout key, turning each key the technician may change on this user into an attribute descriptor
 * and collecting the display names of the rest. All descriptors go to ADHandlerForMgmt.modifyUser
 * in one call. The outcome, any e-mail warning and the refused actions are merged into one
 * message, which is also written to the technician audit.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class ContactsListener extends ModifyUserListener {

    /**
     * actions, actionIds and actionNames each hold 11 entries in the same order, so adding or
     * removing an attribute means changing all three at the same position.
     */
    public ContactsListener(){
        reportId   = new Integer(1020);

        actions  = new String[]{
                "telephoneNumber",
                "mail",
                "wWWHomePage",
                "description",
                "physicalDeliveryOfficeName",
                "homePhone",
                "pager",
                "mobile",
                "facsimileTelephoneNumber",
                "ipPhone",
                "info"
        };

        actionIds   = new long[]{
                1223L,
                1224L,
                1225L,
                1226L,
                1227L,
                1228L,
                1229L,
                1230L,
                1231L,
                1232L,
                1307L
        };

        actionNames   = new String[]{
                "admp.deleg.hdt_deleg.cre_role.action_name.telephone_num",
                "admp.deleg.hdt_deleg.cre_role.action_name.e_mail",
                "admp.deleg.hdt_deleg.cre_role.action_name.web_page",
                "admp.deleg.hdt_deleg.cre_role.action_name.description",
                "admp.deleg.hdt_deleg.cre_role.action_name.office",
                "admp.deleg.hdt_deleg.cre_role.action_name.home_phone",
                "admp.deleg.hdt_deleg.cre_role.action_name.pager",
                "admp.deleg.hdt_deleg.cre_role.action_name.mobile",
                "admp.deleg.hdt_deleg.cre_role.action_name.fax",
                "admp.deleg.hdt_deleg.cre_role.action_name.ip_phone",
                "admp.deleg.hdt_deleg.cre_role.action_name.notes"
        };

        isLayoutBulkMgmt = true;
    }

    public String modifyUser(Hashtable result,ArrayList attributeList, ReportBean bean, Properties layoutProps,String domainName,Long loginId, Hashtable audit_info, DataObject auditDataObj){
        if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] { 1018L })) {
            return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg= new StringBuffer();
        try {
            ModifyUserListener  listener = (ModifyUserListener) bean.getListener();
            String sid              = getValue(result,1144);
            String dn               = getValue(result,1004);
            ArrayList setAttributeList       = new ArrayList();
            Properties p;
            // A key is accepted only when the technician holds the action id that getId gives for
            // it and the user's DN lies inside the OUs delegated for that action; otherwise its
            // display name goes to the refused list.
            for (Enumeration e = layoutProps.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getId(key),authObject);
                if(ClientUtil.checkAuthorization(domainVsIds, domainName, getId(key)) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
                  // mailDomain is not written by itself; it only supplies the part after "@" when
                  // the mail key is built below.
                  if(key.equals("mailDomain")){
				  continue;
			   }
                    p=new Properties();
                  p.put("ATTRIB_VALUE_COUNT",new Long(1));
                  p.put("ATTRIB_LDAP_NAME",key);
                  String attribValue =(String)layoutProps.get(key);
                  // An empty value still produces a descriptor, marked with DW_CONTROL_CODE 1, so
                  // a cleared field is still part of the update.
                  if(attribValue.equals("")){
                    p.put("DW_CONTROL_CODE",new Long(1));
                  }
	                p.put("ATTRIB_VALUE",attribValue);
                  p.put("DATA_HANDLER_TYPE",new Long(3));
                  if(key.equals("mail")){
                      String val = FormatClientUtil.getFormatValue(new Long(attribValue),result,domainName,"");
                      val +="@"+FormatClientUtil.getFormatValue((String)layoutProps.get("mailDomain"),result,domainName,"");
                      String errorMsg = FcValidation.doEmailIdValidation(rb.getString("admp.common.attrib_disp_name.e_mail"),val,rb);
                      // A failed validation only adds a warning; the address is still written.
                      if(!errorMsg.equalsIgnoreCase("")){
                        message.append(rb.getString("admp.management.usermanagement.please_provide_a_valid_email_address"));
                      }
                        p.put("ATTRIB_LDAP_NAME","mail");
                        p.put("ATTRIB_VALUE",val);
                  }
                    setAttributeList.add(p);
                  continue;
                }
            // collect the names of the actions the technician is not authorized for
            if(!authErrorMsg.toString().isEmpty() && !rb.getString(getActionName(key)).equals("")){
                    authErrorMsg.append(", ");
            }
            authErrorMsg.append(rb.getString(getActionName(key)));
            }
            logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList);
            try {
                // When nothing was accepted, the directory is not called and the message is the
                // unable-to-modify text with an empty reason.
                if(setAttributeList.size() !=0){
                    ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),attributeList,null);
                    if(message.length()==0){
                        message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                    }
                    else{
                        message.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+" : ");
                    }
                }
                else{
                    message.insert(0,MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new String("")));
                }
            }
            catch(LocalizedException le){
                message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
            }
            catch (Exception e){
              message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));
            }
            if(!authErrorMsg.toString().isEmpty()){
                message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
            }
            // The audit gets the descriptors that were built even if the update failed; the
            // object_id entry of audit_info is cast to Long.
            TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.contact_attribs.mgmtname.contact_attribs"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
        }
        catch (Exception e) {
            e.printStackTrace();
            message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));
        }
        return message.toString();
    }
    /**
     * The bean is ignored; the call goes to the one-argument overload.
     */
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
        setEmptyFieldsMessage(request);
    }
}
