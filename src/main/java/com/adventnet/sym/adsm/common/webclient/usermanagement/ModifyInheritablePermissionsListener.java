/*
 * Sets or clears a user's inheritable-permissions flag from a bulk layout form and audits the
 * change. modifyUser checks the domain-level permission and maps the allowInheritable layout value
 * to an integer flag. It then hands the user's SID, DN and escaped DN to
 * ADHandlerForMgmt.modifyInheritanceFlag. The status message, success or formatted failure, is
 * passed to the audit call and also returned.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyInheritablePermissionsListener extends ModifyUserListener{
public ModifyInheritablePermissionsListener(){
		// cks holds allowInheritable, the same layout key modifyUser reads from layoutProps.
		cks = new String[]{"allowInheritable"};
		 reportId = new Integer(1023);
		 isLayoutBulkMgmt = true;
		 
		 
}
	
    public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,Properties layoutProps,String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj){
		if((!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[] {1042L}))){
	    	return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
			StringBuffer message = new StringBuffer();
			try {
				if(ClientUtil.checkAuthorization(domainVsIds,domainName,new long[] {1042L})){   
	               	int inheritFlag = 0;
			    	String sid = getValue(result,1144);
					String dn =   getValue(result,1004);
					// The inherited isPostMgmtActionSyncNeeded field is cleared on every call that
					// passes the permission check.
					isPostMgmtActionSyncNeeded =false;
					ModifyUserListener listener = (ModifyUserListener)bean.getListener();
					// A missing allowInheritable value defaults to "true". "true" in any case
					// gives flag 0 and any other string gives 0x1000, so "false" and "no" both
					// yield 0x1000.
					String allowInheritance  = (layoutProps.get("allowInheritable")!=null)?(String) layoutProps.get("allowInheritable") :"true";
						if(allowInheritance.equalsIgnoreCase("true")){
		                    inheritFlag = 0;
						}else{
		                        
		                    inheritFlag = 0x1000;
						}
						logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" DNAME : "+dn+" Flag : "+inheritFlag);
						try{
			                      // The DN is passed both raw and through CommonUtil.escapeDN.
			                      ADHandlerForMgmt.modifyInheritanceFlag(domainName, loginId, sid, dn,CommonUtil.escapeDN(dn),inheritFlag);
			                      if(message.length() == 0) {
			                          message.append( rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
			                      }
			                      else
			                      {
			                          message.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error") +" : ");
			                      }
					     }
						catch( LocalizedException le )	{
	                        	// LocalizedException text is localized through rb; other
	                        	// exceptions supply their raw message.
	                        	message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
	                           }
				       catch(Exception e){
	                          message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),e.getMessage()));				
				       }
					   // Audits the attribute under the name inheritFlag with the allowInheritance
					   // string, not the numeric flag, plus the status text, whether the call
					   // succeeded or failed.
					   TechAuditAPI.getInstance().auditSingleAttributeModification(loginId,rb.getString("admp.mgmt.user_mgmt.inherit_perms.mgmtname.inherit_perms"),getValue(result,1010),domainName,"inheritFlag",allowInheritance,message.toString(),rb.getString("admp.mgmt.user_mgmt.mgmtcategory.user_modification"),(Long)audit_info.get("object_id"),auditDataObj,rb);
				    
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return message.toString();
	}
	 
	 
}
