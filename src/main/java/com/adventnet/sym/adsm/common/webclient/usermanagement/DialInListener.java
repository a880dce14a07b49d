/*
 * Sets one user's dial-in remote access permission from the msNPAllowDialin layout value by
 * calling ADHandler.setDialInProps with the raw value, then audits the change. The Properties
 * entry built here holds a localized display value; it only decides whether the call runs and goes
 * into the audit record.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class DialInListener extends ModifyUserListener {

    public DialInListener()
    {
        reportId = new Integer(1028);
        isLayoutBulkMgmt=true;
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		
		// Permission 1050 in the domain, for the user's delegated OUs, gates the whole operation.
		if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] { 1050 }) || !HelpdeskUtil.isAuthorizedObject(getValue(result,1004), HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1050L, authObject))) {
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}

		StringBuffer message = new StringBuffer();

		try {
			String guid = (String)result.get("OBJECT_GUID");
			String sid =  getValue(result,1144);
			String dn = getValue(result,1004);
			String userName = getValue(result,1006);
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();

			ArrayList setAttributeList= new ArrayList();
			// This stays "" when the field was not submitted, and in that case the list stays
			// empty and setDialInProps is not called.
			String remoteAccessPermission = "";
			if (layoutProps.get("msNPAllowDialin") != null) {
			    Properties p = new Properties();
			    p.put("ATTRIB_LDAP_NAME", "msNPAllowDialin");
			    remoteAccessPermission = (String)layoutProps.get("msNPAllowDialin");
			    String remoteAccessPermissionAudit="";
			    // "TRUE" and "FALSE", in any case, map to localized true and false. Any other
			    // value, such as "" or a policy option, is shown as the apply-remote-policy text
			    // and also gets control code 1.
			    if(remoteAccessPermission.equalsIgnoreCase("TRUE")){
				remoteAccessPermissionAudit = rb.getString("admp.common.attribvalue.true");
			    }else if(remoteAccessPermission.equalsIgnoreCase("FALSE")){
				 remoteAccessPermissionAudit = rb.getString("admp.common.attribvalue.false");
			    }else{
				remoteAccessPermissionAudit = rb.getString("admp.auditing.uac_apply_remote_policy");
				p.put("DW_CONTROL_CODE", new Long(1));
			    }
			    // The entry holds the display text, while setDialInProps receives
			    // remoteAccessPermission unchanged.
			    p.put("ATTRIB_VALUE",  remoteAccessPermissionAudit);
		   	    p.put("ATTRIB_VALUE_COUNT", new Long(1));
			    p.put("DATA_HANDLER_TYPE", new Long(3));
			    setAttributeList.add(p);
			}	


			logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+userName+
                    " ATTRIBUTELIST : "+setAttributeList);
			try {
				if (setAttributeList.size() != 0) {
					// The user name read with key 1006, not the SID, identifies the user to
					// setDialInProps, and it is also what the log line prints after "SID".
					ADHandler.setDialInProps(domainName, loginId, userName, remoteAccessPermission,dn);
					if (message.length() == 0) {
						message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
					} else {
					    message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
                    }
                }else{
				    // With nothing to change, the template is filled with an empty argument, so
				    // the unable-to-modify text carries no detail.
				    message.insert(0, MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new String("")) );
                }
            } catch (LocalizedException le) {
                    // Any failure in setDialInProps replaces the message with the template filled
                    // with the exception's text, localized for a LocalizedException.
                    message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
			}catch(Exception e) {
				    message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));
			}

			// The audit records the entry list and the final message even when nothing was
			// changed; an exception anywhere in the body is printed, and the message built so far
			// is returned.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.dial-in_props.mgmtname.dial-in_attributes"),
							getValue(result,1010),
							domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);

		} catch(Exception ex) {
			    ex.printStackTrace();
		}
    	    	return message.toString();
    }
}
