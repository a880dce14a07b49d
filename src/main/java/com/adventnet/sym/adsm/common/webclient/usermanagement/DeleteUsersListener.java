/*
 * Deletes a directory user for the delete-users action. Both public modifyUser overloads ignore
 * their listener, input or bean argument and call one private routine. That routine checks
 * delegation for the delete-user action in the domain, gathers the DN, GUID and container from the
 * result table, and calls DeleteUtil.deleteUser. It then records the GUID and any policy status
 * and writes a technical audit entry, returning the deletion message, or an access-denied or
 * failure message.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Deletes users
 */
public class DeleteUsersListener extends ModifyUserListener {

    public DeleteUsersListener() {
        reportId=new Integer(1026);
    }

    public String modifyUser(Hashtable result, ArrayList attributeList,
      AdmpInput admpInput,
      NativeListener listener, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
        return modifyUser(result, attributeList, domainName, loginId, audit_info, auditDataObj);
    }

    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, 
			String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

        return modifyUser(result, attributeList, domainName, loginId, audit_info, auditDataObj);
    }

    private String modifyUser(Hashtable result, ArrayList attributeList, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
       
       // Authorization is checked before anything is read, so a denied request writes no audit
       // entry and returns only the access-denied text.
       if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{DelegationUtil.DELETE_USER_ACTION_ID.longValue()}))
       {
          return rb.getString("admp.mgmt.common.statmsg.access_denied");
       }

       StringBuffer message = new StringBuffer();
       StringBuffer policyMsg = new StringBuffer();
       JSONObject auditDetails = new JSONObject();
       try {
           logger.log(Level.INFO, "Calling Modify User in the DeleteUsersListener");
           try {
               getValue(result, 1144);
               String dn = getValue(result, 1004);
	       String objGuid = getValue(result, 1145);
		// The GUID is the text between the first { and the first }, e.g. "{ab-12}" gives "ab-12".
		// A value without braces makes substring throw, which lands in the generic catch below.
		String guid = objGuid.substring(objGuid.indexOf("{")+1,objGuid.indexOf("}"));
               String ou = getValue(result, 1012);
               // A missing container is derived from the DN and written back into result, so later
               // users of the table see it.
               if(ou==null || ou.equals("")){
                    ou = StrUtil.getContainerDNFromDN(dn);
                    result.put(1012, ou);	
               }
               // The DN is also stored under the id mapped to distinguishedName, when such a
               // mapping exists.
               Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
               if(dnId !=null)
                  result.put(dnId,dn);
		HashMap policyStatusMap = new HashMap();
               message = DeleteUtil.deleteUser(domainName, loginId, dn,  guid,result, rb, policyStatusMap, policyMsg, (Long) audit_info.get("object_id"));
                auditDetails.put("auditDataObject", auditDataObj);
                auditDetails.put("objectDN", dn);
                auditDetails.putOpt("auditInfo", audit_info);
               // The GUID is recorded with its braces, and only when deleteUser returned without
               // throwing.
               modifiedGuidList.add(objGuid);
		// Policy statuses are kept per GUID only when deleteUser filled the map, and policyMsg
		// then also becomes the audit message.
		if(policyStatusMap.size() >0){
			guidVsPolicyStatusMap.put(objGuid, policyStatusMap);
                        audit_info.put("auditMessage", policyMsg);
		}
           } catch (LocalizedException le) {
               le.printStackTrace();
               message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.unable_delete_user")+le.getMessage(rb));
           } catch (Exception e) {
               // The exception message is looked up as a resource key, so the text shown depends
               // on it naming a bundle entry.
               message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.unable_delete_user")+rb.getString(e.getMessage()));
           }
           
           // Runs after success and after both failure paths; the audit text is the deletion
           // message followed by any policy message.
           TechAuditAPI.getInstance().auditDeleteUser(loginId, rb.getString("admp.mgmt.user_mgmt.del_users.mgmtname.delete_users"), getValue(result, 1010), domainName, message.toString() + policyMsg, rb, auditDetails);
       } catch (Exception e) {
           e.printStackTrace();
       }
       logger.log(Level.INFO, "Returned Message is "+message.toString());
       return message.toString();
   }

}
