/*
 * Writes a user's logon-hours byte array to the directory and audits it. modifyUser gates the
 * change on the logon-hours action id, checking both the domain permission and that the DN lies
 * within the delegated OU scope. It then passes the raw bytes to ADHandlerForMgmt.setLogonHours. A
 * hex form of the same bytes, built by bytesToHex, goes only into the attribute list used for
 * logging and auditing.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyLogonHoursListener extends ModifyUserListener
{
	public ModifyLogonHoursListener()
	{
		this.reportId = new Integer(1033);
		this.isLayoutBulkMgmt = true;
		
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice the
	 * array length; for example {0x0F, (byte)0xA0} gives "0FA0".
	 */
	public static String bytesToHex(byte[] bytes) 
	{
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking removes sign extension, so negative bytes become 0 to 255 and both nibble
			// indexes stay within the 16-entry table.
			int v = bytes[j] & 0xFF; 
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	 /**
	  * Returns access-denied when either check fails, otherwise the success or failure text. An
	  * exception outside the inner try, such as one from the audit, is printed and the message
	  * built so far is returned.
	  */
	 public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,Properties layoutProps,String domainName, Long loginId,Hashtable audit_info,DataObject auditDataObj)
     {
		 StringBuffer message = new StringBuffer();
		 try {
		String sid = getValue(result,1144);
		String dn =	getValue(result,1004);
		String userName = getValue(result,1005);
		ArrayList setAttributeList = new ArrayList();
       	
		HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName , MgmtActionIdConstants.LOGON_HOURS_ACTIONID , authObject);
		if( ClientUtil.checkAuthorization(domainVsIds,domainName,new long[] {MgmtActionIdConstants.LOGON_HOURS_ACTIONID.longValue()}) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) )
        {
			ModifyUserListener listener = (ModifyUserListener)bean.getListener();
			try  {
				// logonHours must be a byte array in layoutProps; if it is absent, bytesToHex
				// throws NullPointerException, which the generic catch below reports as a failure.
				byte[] bytes = (byte[])layoutProps.get("logonHours");
				Properties p = new Properties();
				p.put("ATTRIB_VALUE_COUNT",new Long(1));
				p.put("ATTRIB_VALUE",bytesToHex(bytes));
				p.put("ATTRIB_LDAP_NAME","logonHours");
				setAttributeList.add(p);
				logger.log(Level.INFO,"MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList);
				ADHandlerForMgmt.setLogonHours(domainName, loginId, sid, dn,bytes,attributeList,null);
                message.append( rb.getString("groupmanagement.messages.successfully_modified"))  ;
			}
			catch( LocalizedException le) {
				le.printStackTrace();
				// The failure text is the localized prefix concatenated directly with the
				// exception message, without MessageFormat.
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+le.getMessage(rb));
			}
			catch(Exception e)	{
				e.printStackTrace();
				message = new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user")+e.getMessage());
			}
			// The audit names the user by the value at key 1005 of result and receives the
			// hex-form attribute list on both outcomes.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.common.attrib_disp_name.logon_hours"),userName,domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
	     }
	   else
	   {
	        		return rb.getString("admp.mgmt.common.statmsg.access_denied");	
	   }
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return message.toString();
    }

	
}
