/*
 * Adds or removes one access control entry on the object's DN as an orchestration block. The entry
 * carries the "Delete,Delete Subtree" permission string for the single trustee "S-1-1-0". If input
 * "deletion" equals "DISABLE", the entry is removed; any other value, or a missing key, adds it.
 * The same check later decides whether the audit shows prevention as disabled or enabled. Before
 * windUp, the delegation audit props are copied from the block audit props.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class IMOverrideAccidentalDeletionHandler extends ADMPIMBlockAction {
	
	public void execute(HashMap input,Properties status) {
		try{
		init(input,status,getClass().getName());
			if (objectType == 2) {
				reportID=ReportsUtil.PREVENT_OBJECT_FROM_ACCIDENTAL_DELETION_GROUP;
			} else {
				reportID=ReportsUtil.PREVENT_OBJECT_FROM_ACCIDENTAL_DELETION;
			}
			blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad",sAMAccountName);
                        ArrayList everyOneTrusteeList = new ArrayList();
			everyOneTrusteeList.add("S-1-1-0");
		        ArrayList aceList = new ArrayList();
			Hashtable aceHash = new Hashtable();
			aceHash.put("ACCESS_MASK", 65600L);
			aceHash.put("PERMISSION_STRING", "Delete,Delete Subtree");
			aceHash.put("INHERIT_TYPE_FLAG", new Long(0L));
			// equals is called on the stored value, so a "deletion" key mapped to null throws and
			// ends in the generic exception branch.
			if(input.containsKey("deletion") && input.get("deletion").equals("DISABLE")){
				aceHash.put("operation", "delete");
			}else {
				aceHash.put("operation", "add");
			}
			aceHash.put("ACE_TYPE", 1L);
			aceHash.put("ACE_ID", new Long(1L));
			aceList.add(aceHash);
			try {
				ADHandler.delegateTemplate(domainName, executedBy, aceList, everyOneTrusteeList, dn);
				executionStatus = 2;
				executionStatusMsg = "admp.mgmt.common.text.successfully_modified";
				if(input.containsKey("deletion") && input.get("deletion").equals("DISABLE")){
					blockAuditProps.put("admp.common.attrib_disp_name.prevent_deletion", rb.getString("admp.mgmt.common.text.disabled"));
				}else {
					blockAuditProps.put("admp.common.attrib_disp_name.prevent_deletion", rb.getString("admp.mgmt.common.text.enabled"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				executionStatusMsg = ex.getMessage();
			}
			} catch (final LocalizedException ex) {
						   ex.printStackTrace();
						   sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
						   executionStatusMsg = ex.getMessage();
				   } catch (final Exception ex) {
						   ex.printStackTrace();
						   sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
						   executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
			}
			 // Runs on every path, so the delegation audit mirrors whatever block audit props were
			 // set before any failure.
			 setDelegationAuditPropsFromBlockAuditProps();
			this.windUp(status);
			}
}
