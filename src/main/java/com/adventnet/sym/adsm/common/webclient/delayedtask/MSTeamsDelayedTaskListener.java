/*
 * Runs a scheduled Microsoft Teams task for one user through a single PowerShell command: it
 * either adds the user to teams and channels or grants a Teams policy package. execute builds the
 * script from the stored inputs, runs it only when the tenant has a stored password, and judges
 * success from the command's output. When both teams and a package were requested, only the teams
 * step runs now and the package is scheduled as a new delayed task. The outcome sets the base
 * class status, and the inputs are audited through TechAuditAPI.
 */
package com.adventnet.sym.adsm.common.webclient.delayedtask;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class MSTeamsDelayedTaskListener extends ScheduleDelayedTaskListener{

	@Override
	protected void execute(Properties taskProp, HashMap taskDetails,
			Long loginId, AdventNetResourceBundle rb, Hashtable audit_info,
			DataObject auditDataObj) {
		String message = "";
		boolean isSuccess = false;
		ArrayList nativeCommandList = new ArrayList();
		Properties commandProps = null ;
		String waadTenantId = (String) taskProp.get("DOMAIN_NAME");
		String objectName = (String)taskProp.get("OBJECT_NAME");
		logger.log(Level.FINE, "Executing delayed task for tenant: " + waadTenantId + " Object modified: " + objectName);
		String objectId = (String) taskProp.get("OBJECT_ID");
		String sourceAction = (String) taskProp.get("SOURCE_ACTION");
		String cmdScript = getTeamsPolicyPackageScript(taskDetails,objectName);
		String policyPackage = getPolicyPackage(taskDetails);
		Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(waadTenantId);
		String tenantPass = (String) o365Props.get("WAAD_TENANT_PASSWD");
		O365InfoCache.getInstance();
		String moduleName = O365InfoCache.getInstalledModule();
		// Without a stored tenant password no command is run, and a generic error key becomes the
		// status message.
		if(tenantPass!=null){
			commandProps = new Properties();
			// The result is later looked up under TEAMS, the same name used here.
			commandProps.put("COMMANDNAME", "TEAMS");
			commandProps.put("TASK", "TEAMS");
			commandProps.put("CMDLET",cmdScript);
			nativeCommandList.add(commandProps);
			Properties commandsResult = ADHandler.executeO365PSCMD(waadTenantId,tenantPass,nativeCommandList,moduleName);
			// Success needs a non-empty result with no ERROR entry and an empty TEAMS output; any
			// text in TEAMS is treated as failure.
			if(!commandsResult.isEmpty() && !commandsResult.containsKey("ERROR") && ((String)commandsResult.get("TEAMS")).equalsIgnoreCase("")){
				// Only the policy-package script contains this cmdlet, so its presence picks the
				// success message.
				if(cmdScript.contains("Grant-CsUserPolicyPackage")){
					message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_applied_policy_package");
				}else{
					message = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.successfully_added_to_teams");
				}

				isSuccess = true;			
				// This is non-null only when teams were also requested. The package grant is then
				// deferred to a new delayed task holding a single policyPackage parameter, and a
				// scheduling note is appended to the message.
				if(policyPackage!=null){
					Properties attribProp = new Properties();
					attribProp.put("PARAMETER", "policyPackage");
					attribProp.put("VALUE", policyPackage);
					ArrayList msTeamsPolicyPackage = new ArrayList();
					msTeamsPolicyPackage.add(attribProp);
					DelayedSchedulerUtil.createNewDelayedTaskSchedule(waadTenantId, objectId, objectName, msTeamsPolicyPackage, new ArrayList(), rb, loginId, sourceAction, 3L);
					message = message  + rb.getString("admp.mgmt.user_mgmt.cre_single_user.task.scheduled_policy_package");
				}
			}
			else if (!commandsResult.isEmpty()){
				// On failure the TEAMS output is preferred, else the ERROR text. An empty result
				// leaves the message empty.
				message = (String) ((commandsResult.get("TEAMS")!= null) ? commandsResult.get("TEAMS") : commandsResult.get("ERROR"));
			}
		}else{
			message = "admp.mgmt.gpo_mgmt_some_err_occ";
		}
		setExecutionStatus(isSuccess);
		setStatusMessage(message);
		logger.log(Level.FINE, "Completed execution of Teams Policy Package task. isSuccess: " + isSuccess);
		setAuditPropList(taskDetails, rb);
		TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString("admp.delayedtask.category.ms_teams_mgmt"), objectName,waadTenantId, auditPropList, new ArrayList(), new ArrayList(), rb.getString(message), (Long)audit_info.get("object_id"), auditDataObj, rb);
	}

	/**
	 * teamsAndChannel takes priority: when present, the script only adds the user to those teams,
	 * and any package is left to getPolicyPackage. Otherwise one Grant-CsUserPolicyPackage line is
	 * built, with the user name and package name escaped for PowerShell and quoted. An empty map,
	 * or one with neither key, yields an empty script.
	 */
	private String getTeamsPolicyPackageScript(HashMap inputMap,String userPrincipalName){
		String script = "";
		if(inputMap.size() > 0){
			if(inputMap.get("teamsAndChannel")!=null){
				ArrayList teamsAndChannel = (ArrayList)inputMap.get("teamsAndChannel");
				script  = script + O365TeamsMgmtUtil.getAddTeamScript(teamsAndChannel,userPrincipalName);
			}else if (inputMap.get("policyPackage")!=null) {
				script  = script + "Grant-CsUserPolicyPackage -Identity \""+CommonUtil.getPowerShellEscapedValue(userPrincipalName)+"\" -PackageName \""+CommonUtil.getPowerShellEscapedValue(String.valueOf(inputMap.get("policyPackage")))+"\";";
			}
		}
		return script;
	}

	/**
	 * Returns the package only when both keys are present, which is exactly the case where the
	 * script above leaves it out.
	 */
	private String getPolicyPackage(HashMap inputMap){
		String policyPackage = null;
		if(inputMap.size() > 0 && inputMap.get("teamsAndChannel") != null &&
				inputMap.get("policyPackage")!=null){
			policyPackage = (String) inputMap.get("policyPackage");
		}
		return policyPackage;
	}

	/**
	 * One audit row per input key, labelled with its resource text. Teams are mapped to display
	 * names and the package name is kept as is; any other key gets a row with only the label.
	 */
	private void setAuditPropList(HashMap inputMap,AdventNetResourceBundle rb){
		for (Object key : inputMap.keySet()) {
			String keyStr = key.toString();
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(keyStr));
			if(keyStr.equalsIgnoreCase("policyPackage")){
				auditProp.put("ATTRIB_VALUE", (String)inputMap.get(keyStr));
			}else if (keyStr.equalsIgnoreCase("teamsAndChannel")) {
				ArrayList listForAudit =O365TeamsMgmtUtil.getDisplayNameForAudit((ArrayList)inputMap.get(keyStr));
				auditProp.put("ATTRIB_VALUE", listForAudit);
			}
			
			auditPropList.add(auditProp);
		}
	}


}
