/*
 * Clears the manager link from the object's direct reports and writes one audit attribute per
 * affected user. DeleteUtil.removeDirectReports returns a message and, under
 * "manager_removed_from", a JSON object as text. Each key of that object becomes an audit
 * attribute name, with its value as text. Any message other than the localized "unable to modify"
 * text counts as success. A last attribute records success or failure from executionStatus, and
 * windUp runs at the end.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class IMRemoveDirectReportsHandler extends ADMPIMBlockAction {	

   public void execute(HashMap input,Properties status) {
	   String usersList="-";
	   JSONObject usersListObject=new JSONObject();
            try{
                // Unlike the sibling handlers, reportID is set here before init.
                reportID=ReportsUtil.REMOVE_DIRECT_REPORTS;
		init(input, status, getClass().getName());  
		blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
                Properties errorMessages=DeleteUtil.removeDirectReports(dn,domainName,executedBy,rb);
				executionStatusMsg=errorMessages.getProperty("message");
                usersList=errorMessages.getProperty("manager_removed_from");
                // If this parse throws, usersListObject keeps the empty object created at the
                // start, so the audit falls back to the "-" entry.
                usersListObject = new JSONObject(usersList);
				if(!executionStatusMsg.equalsIgnoreCase(rb.getString("client.usermanagement.ModifyOrganizationAttributeListener.unable_to_modify_the_user"))){
					executionStatus = 2;
					executionStatusMsg = rb.getString("admp.admin.custom_settgs.del_policy.remove_direct_reports_success");
				}
            }catch(LocalizedException ex)
			{
				ex.printStackTrace();
					sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
					executionStatusMsg = ex.getMessage();
			}catch(Exception ex){
					ex.printStackTrace();
					sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
					executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
			}
			Properties auditProp = null;
                        Iterator<String> it=usersListObject.keys();
                        int i=0;
                        // For example, {"user1":"a","user2":"b"} adds two attributes and leaves i
                        // at 2, so the placeholder below is skipped.
                        while(it.hasNext()){
                            i++;
                             auditProp = new Properties();
                            String key=it.next();
                            auditProp.put("ATTRIB_LDAP_NAME", key);
                            auditProp.put("ATTRIB_VALUE", usersListObject.get(key).toString());
                            auditAttributesList.add(auditProp);
                        }
                        // When no users were affected, a single Users attribute with the value "-"
                        // is added so the audit still shows the field.
                        if(i==0){
                             auditProp = new Properties();
                            auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.users"));
                            auditProp.put("ATTRIB_VALUE", "-");
                            auditAttributesList.add(auditProp);
                        }
				auditProp = new Properties();
				auditProp.put("ATTRIB_LDAP_NAME",rb.getString("admp.admin.custom_settgs.del_policy.remove_direct_reports"));
				// Only executionStatus 2 is reported as success, and every other value is reported
				// as failed.
				auditProp.put("ATTRIB_VALUE", rb.getString(executionStatus == 2?"admp.common.text.success":"admp.common.attrib_disp_name.failed"));
				auditAttributesList.add(auditProp);
			this.windUp(status);
	}
}
