/*
 * Commits a workflow request that changes a user's account state: enable, disable, unlock, or
 * account expiry. From the request's action id, commit builds attribute change lists that either
 * mask and set bits in userAccountControl or write lockoutTime or accountExpires. It then applies
 * them through ADHandlerForMgmt.modifyUser. After a successful disable, it also runs the
 * disable-policy tasks and relabels any delayed background task rows they return. Finally, the
 * outcome goes to updateResult and the technician audit, and a delayed task is added for the audit
 * object.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

public class CommitSecurityAttributes extends WorkFlowCommitListener{
	public CommitSecurityAttributes(){
		// Ties commits from this listener to the enable/disable user-management report.
		reportId = ReportsUtil.ENABLE_DISABLE_USER_MGMT_REPORT_ID;
	}
	protected String commit(HashMap result, HashMap requestActionDetails, Long loginId,AdventNetResourceBundle rb,Hashtable audit_info,DataObject auditDataObj)
        {	
		// Collects the success text and any disable-policy output. It is returned even when the
		// outer catch swallows an error.
		StringBuffer message = new StringBuffer();
		String guid="";
		Boolean errorOccured = true;
		// This default audit action name is kept for any action id other than 1, 2 or 5.
		String actionName = "admp.deleg.hdt_deleg.cre_role.action_name.account_attrib";
		try{
		String sid = (String)result.get(1144);
		String name = (String)result.get(1005);
		domainName = (String)result.get(1143);
		String dn = getValue(result, new Integer(1004));
		guid = (String)result.get(1145);
		// Strips the braces, so "{abc}" becomes "abc". A GUID without braces, or a null one,
		// throws here. The outer catch then skips updateResult and the audit, and the method
		// returns an empty message.
		guid=guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
		
		String accountStatus = "";
		Hashtable resultHash = new Hashtable();
		// Works on a copy so the disable tasks can be given extra keys, such as the OU and DN,
		// without touching result.
		resultHash.putAll(result);
		
		ArrayList setAttributeList = new ArrayList();
                ArrayList modifyAttributeList = new ArrayList();
                ArrayList winNTProviderList = new ArrayList();
		HashMap policyStatusMap  = new HashMap();

                int userAccountControl = 0;
		// 268435455 is 0x0FFFFFFF. Used as the AND mask, it keeps the low 28 bits unchanged.
		int andUserAccountControl = 268435455;
		boolean disableUserTask = false;

                Long actionToPerform = (Long)requestActionDetails.get("REQUEST_ACTION");
                // 2 = enable, 1 = disable, 5 = unlock
                if(actionToPerform.equals(2L)){
			// Combined with 0x0FFFFFFF, the mask gives 0x0FFFFFFD, which clears bit 2
			// (disabled) so the account is enabled.
			andUserAccountControl = andUserAccountControl & 0xffffffd;
			accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
			actionName = "admp.reports.report_actions.create_request.options.enable_users";
                }else if(actionToPerform.equals(1L)){
			userAccountControl = userAccountControl | 2; // account disabled
			accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
			disableUserTask = true;
                        actionName = "admp.reports.report_actions.create_request.options.disable_users";
                }else if(actionToPerform.equals(5L)){
			andUserAccountControl = andUserAccountControl & 0xffffffef; // account unlocked
                        actionName = "admp.reports.report_actions.create_request.options.unlock_users";
                }
		// unlock clears lockoutTime, enable or disable changes userAccountControl
		if((userAccountControl==0 && andUserAccountControl == 268435455) || andUserAccountControl==268435439 ){
				Properties p1 = new Properties();
                        	p1.put("DATA_HANDLER_TYPE", new Long(10));
                                p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                                p1.put("ATTRIB_LDAP_NAME", "lockoutTime");
                                p1.put("ATTRIB_VALUE",new Long(0));
                                setAttributeList.add(p1);
		}else{
               			 Properties p1 = new Properties();
                        	 // The OR value and the AND mask are sent as decimal strings. Disable
                        	 // sends "2" with "268435455", and enable sends "0" with "268435453".
                        	 p1.put("DATA_HANDLER_TYPE", new Long(7));
                        	 p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                        	 p1.put("ATTRIB_LDAP_NAME", "userAccountControl");
				 p1.put("ATTRIB_VALUE",String.valueOf(userAccountControl)); 
                                 p1.put("ATTRIB_AND_VALUE",String.valueOf(andUserAccountControl));
				 modifyAttributeList.add(p1);
		}
		// Account expiry
                if(actionToPerform.equals(25L)){
			// A null MultipleInputs entry throws here, and the outer catch handles it.
			ArrayList<AdmpInput> inputsDetails = (ArrayList)requestActionDetails.get("MultipleInputs");
			if(!inputsDetails.isEmpty()){
        		for (AdmpInput admpInput : inputsDetails) {
                	if (admpInput.getIsMultiple()) {
                                ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
                                String type ="";
                                String valueStr = "";
                                // If an option label appears more than once, the later value
                                // overwrites the earlier one.
                                for (FcOption fcOption : inputsList) {
                                        if (fcOption.getLabel().equalsIgnoreCase("type")) {
                                                type = fcOption.getValue();
                                        }
                                        if (fcOption.getLabel().equalsIgnoreCase("value")) {
                                                valueStr = fcOption.getValue();
                                        }
                                }
				if(valueStr!=null && !valueStr.isEmpty()){
				// Replaces the list that held the lockoutTime entry, so an expiry request writes
				// only accountExpires. When several inputs carry a value, the last one decides the
				// list.
				setAttributeList = new ArrayList();
				Long dateValue = new Long(0);
				if(type.equalsIgnoreCase("NDays")){
                                	if(!valueStr.equalsIgnoreCase("-1")){
                                		Calendar cal = Calendar.getInstance();
						// Hour 24 on a lenient Calendar rolls over to midnight at the start of the
						// next day. Adding N days on top of that means N=3 gives midnight at the
						// start of the fourth day after today. A value of "-1" leaves dateValue at
						// 0.
						cal.set(Calendar.HOUR_OF_DAY, 24);
			    			cal.set(Calendar.MINUTE, 0);
                                        	cal.set(Calendar.SECOND, 0);
                                        	cal.set(Calendar.MILLISECOND, 0);
                                        	cal.add(Calendar.DAY_OF_MONTH, Integer.valueOf(valueStr));
                                        	dateValue = DateTimeUtil.getFileTime(cal.getTimeInMillis());
                                	}
                        	}else if(type.equalsIgnoreCase("custom")){
                                	// The pattern uses a 12-hour clock with an AM/PM marker. Text
                                	// that fails to parse leaves date null, so dateValue stays 0.
                                	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.US);
                                	Date date = null;
                                	try {
                                        	date = sdf.parse(valueStr);
                                		} catch (Exception e) {
                                      		 e.printStackTrace();
                                    		}
                                	if (date != null) {
                                        	Calendar calendar = Calendar.getInstance();
                                        	calendar.setTime(date);
                                        	dateValue = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
                                	}
                        	}
				Properties p1 = new Properties();
                                p1.put("DATA_HANDLER_TYPE", new Long(10));
                                p1.put("ATTRIB_VALUE_COUNT", new Long(1));
                                p1.put("ATTRIB_LDAP_NAME", "accountExpires");
                                p1.put("ATTRIB_VALUE", dateValue);
                                setAttributeList.add(p1);
				}
			}
			}
			}
                }

		try {  
			 // The attributeList field is passed along with the three local lists. If the call
			 // throws, execution skips the rest of this try, and errorOccured stays true.
			 ADHandlerForMgmt.modifyUser(domainName, loginId, sid, guid, dn, name, setAttributeList, modifyAttributeList, winNTProviderList, this.attributeList, null);
                    	message.append(rb.getString("groupmanagement.messages.successfully_modified"));
			errorOccured = false;
			 if(disableUserTask) {
                                String ou = (String)resultHash.get(1012);
                                // An OU that is null, "null", "-" or empty is replaced with the
                                // container DN taken from dn, and stored under key 1012 for the
                                // policy tasks.
                                if((ou==null)||ou.equalsIgnoreCase("null")||ou.equalsIgnoreCase("-")||ou.equals("")){
                                        ou = StrUtil.getContainerDNFromDN(dn);
                                        resultHash.put(1012,ou);
                                }
                                Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
                                if(dnId!=null){
                                        resultHash.put(dnId, dn);
                                }
                                // The policy tasks record their state in policyStatusMap, and
                                // their returned text is appended after the success message.
                                message = message.append(DeleteUtil.executeDisablePolicyTasks(domainName, loginId, guid, dn, sid, resultHash, rb,policyStatusMap, (Long)audit_info.get("object_id"),audit_info));
				if(policyStatusMap.containsKey("DelayedTaskDO")){
                        	// Taken out of the map before it is passed on below. Each
                        	// ADSMBackgroundTaskQueue row is relabelled with the disable action
                        	// and with this listener's source action.
                        	delayedTaskDO = (DataObject)policyStatusMap.remove("DelayedTaskDO");
                        	if(delayedTaskDO!=null && !delayedTaskDO.isEmpty()){
                               		 Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
                                	while(itr.hasNext()){
                                       		 Row r = (Row)itr.next();
                                       		 r.set("ACTION_NAME", "admp.reports.report_actions.create_request.options.disable_users");
                                       		 r.set("SOURCE_ACTION", getSourceAction());
                                	}
                        	}
				}
                                if(policyStatusMap.size()>0){
                                        CommonUtil.getAttributeModified(policyStatusMap, modifyAttributeList, rb);
                                }
                        }
			out.log(Level.INFO, "Commit Security attributres name"+name);
                }catch(LocalizedException le){
                        // Both catches replace the message built so far instead of appending to
                        // it.
                        message=new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + le.getMessage(rb));
		}catch(Exception e){
                        message=new StringBuffer(rb.getString("usermanagement.messages.unable_modify_user") + e.getMessage());
		}
		// Puts back the braces removed earlier, so updateResult gets the GUID in the same form it
		// was read.
		guid="{"+guid+"}";
		updateResult(guid,message.toString(),errorOccured);
		if(!accountStatus.equals("")){
                              // The change has already been applied, so the entry read here at
                              // index 0 can be relabelled for the audit. The audit then shows the
                              // localised account status instead of the raw mask.
                              Properties p2 = (Properties)modifyAttributeList.get(0);
                              p2.put("ATTRIB_LDAP_NAME","UserAccountStatus");
                              p2.put("ATTRIB_VALUE",accountStatus);
                }
		String auditMsg = message.toString();
		if(delayedTaskDO != null && delayedTaskDO.isEmpty()){
               		 auditMsg = auditMsg+rb.getString("admp.mgmt.delayed_task.audit_msg");
        	}
		TechAuditAPI.getInstance().
                                auditUserModification(loginId, 
                                                     rb.getString(actionName),
                                                     getValue(result,new Integer(1010)),
                                                     domainName,
                                                     setAttributeList,
                                                     modifyAttributeList,
                                                     new ArrayList(),
                                                     message.toString(),
                                                     (Long)audit_info.get("object_id"), 
                                                     auditDataObj,
                                                     rb);
		// Runs after the audit, keyed by the same audit object id.
		addDelayedTask((Long)audit_info.get("object_id"));
		}catch(Exception e){
			// Failures before the audit, such as a bad GUID or missing inputs, are only printed.
			// The caller still gets whatever text message holds.
			e.printStackTrace();
		}		
		return (message.toString());
        }
}
