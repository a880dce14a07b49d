/*
 * Runs one management action chosen from a report against one report row, on users, computers,
 * groups, contacts, OUs, GPOs, GPO links or GPO permissions, and returns a localized status
 * message. mgmtAction checks that the login holds the menu's action in the domain and, for most
 * menus, that the row's DN lies in delegated OUs, then dispatches to one worker per menu id.
 * Workers read row cells through getValue and the mgmtIds column map, call the directory layer,
 * turn exceptions into the returned message and write an audit record. Group membership workers
 * divert large or cross-domain batches into background task rows built by processDelayedTasks and
 * queued by addDelayedTask.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.components.MemberOfTask;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Every member is static and the class holds no per-instance state; the only mutable shared value
 * is the post-sync flag below.
 */
public class ReportMgmtHandler {
    
    /**
     * Menu ids compared with the menuId passed to mgmtAction; each matches a case of the switch
     * there, for example 12 here and case 12 both lead to restoreDeletedUsers.
     */
    public static Long RESTORE_USER_MENU_ID = 12L;
    public static Long RESTORE_COMP_MENU_ID = 13L;
    public static Long DELETE_GPO_MENU_ID = 23L;
    public static Long ENABLE_GPO_MENU_ID =24L;
    public static Long DISABLE_GPO_MENU_ID =25L;
    public static Long ENABLE_USER_GPO_SETTINGS_MENU_ID = 26L;
    public static Long ENABLE_COMP_GPO_SETTINGS_MENU_ID = 27L;
    public static Long DISBLE_GPO_LINK_MENU_ID =32L;
    public static Long DELETE_GPO_LINK_MENU_ID =31L;
    public static Long REMOVE_ACE_MENU_ID =33L;
    /**
     * Menu ids after which no post-action sync is wanted: the delete cases for users (1),
     * computers (8), groups (14) and OUs (22), plus every GPO, GPO link and ACE menu defined
     * above.
     */
    public static Long [] SKIP_POST_SYNC_ACTIONS = {1L,8L,14L,22L,ReportMgmtHandler.DELETE_GPO_MENU_ID,ReportMgmtHandler.ENABLE_GPO_MENU_ID,ReportMgmtHandler.DISABLE_GPO_MENU_ID,ReportMgmtHandler.ENABLE_USER_GPO_SETTINGS_MENU_ID,ReportMgmtHandler.ENABLE_COMP_GPO_SETTINGS_MENU_ID,ReportMgmtHandler.DISBLE_GPO_LINK_MENU_ID,ReportMgmtHandler.DELETE_GPO_LINK_MENU_ID,ReportMgmtHandler.REMOVE_ACE_MENU_ID};
    /**
     * List view of the array so mgmtAction can test membership with contains; Arrays.asList is
     * backed by the array, so a change to an array slot shows in the list too.
     */
    public static List<Long> SKIP_POST_SYNC_ACTIONS_LIST = Arrays.asList(ReportMgmtHandler.SKIP_POST_SYNC_ACTIONS);
    /**
     * Single static flag recomputed by every mgmtAction call that gets past the authorization
     * checks: true unless the menu id is in SKIP_POST_SYNC_ACTIONS_LIST. Being static, it holds
     * only the value of the most recent such call across all threads.
     */
    public static boolean IS_POST_MGMT_ACTION_SYNC_NEEDED = true;
    /**
     * Together with the two member menus below, these form the group menus for which mgmtAction
     * also checks group-level delegation when OU based delegation is on.
     */
    public static Long DELETE_GROUP_MENU_ID = 14L;
    public static Long MOVE_GROUP_MENU_ID = 15L;
    public static Long ADD_MEMBERS_MENU_ID=34L;
    public static Long REMOVE_MEMEBERS_MENU_ID=35L;

    /**
     * Shorthand overload that passes a null AdmpInput, an empty policy status map and null
     * customData. Workers for menus that read form options call methods on admpInput, so those
     * menus need the full overload below.
     */
    public static String mgmtAction(Long menuId, ADMPAuthObject authObject, Hashtable result, ArrayList attributeList, String domainName, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb) {
    	return mgmtAction(menuId, authObject, result, attributeList, domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb, null, new HashMap(), null);
    }
    /**
     * Returns a localized message in every outcome; the success text is the starting value and is
     * replaced by access-denied text, a worker's own message or an exception message. Checks run
     * in order: action granted in the domain, then OU scope of the row's DN (skipped for GPO-based
     * menus), then group scope for group menus; only after all of them is the post-sync flag set
     * and the worker run.
     */
    public static String mgmtAction(Long menuId, ADMPAuthObject authObject, Hashtable result, ArrayList attributeList, String domainName, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb, AdmpInput admpInput, HashMap guidVsPolicyStatusMap, Properties customData) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        
        // Menu properties give the delegation action id checked below and the report id, which
        // goes into audit_info before any check, so it is present even on an access-denied return.
        Hashtable menuProps = CategoryHandler.getMenuProps(menuId);
        Long actionId = ((Long)menuProps.get("ACTION_ID"));
        Integer reportId= (Integer)menuProps.get("REPORT_ID"); // for notification
        audit_info.put("reportIdForNotification", reportId);
        
        // First gate: the action id must be among the actions granted to this login in this
        // domain; otherwise nothing else runs.
        HashSet<Long> actionIds = authObject.getActionList(domainName);
        if(!actionIds.contains(actionId)) {
            errorMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
            return errorMessage;
        }

        // The DN comes from the column whose id is mgmtIds[0]; the two restore menus read it from
        // columns 1149 or 3024 instead, so the OU check below runs against that value.
        String dn = getValue(result, mgmtIds[0]);
        
	if (menuId == RESTORE_USER_MENU_ID) {
            dn = getValue(result,1149);
	} else if (menuId == RESTORE_COMP_MENU_ID) {
            dn = getValue(result,3024);
	}
	
	// Starts true for the four group menus so the group check runs; under OU based delegation it
	// is then replaced by the real group authorization result, while on the plain OU list path it
	// stays true and the group denial below cannot fire.
	boolean isGroupAuthorized = false;
	// if the selected object is group perform fine-grained authorization based on group too
	Long[] groupBasedMenuIds = {DELETE_GROUP_MENU_ID,MOVE_GROUP_MENU_ID, ADD_MEMBERS_MENU_ID, REMOVE_MEMEBERS_MENU_ID};
	if(Arrays.asList(groupBasedMenuIds).contains(menuId)){
		isGroupAuthorized = true;
	}
        
	// Per-domain OU list from the auth object; used by the plain authorization path and passed on
	// to the move and group workers, which check destinations against it.
	Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
	ArrayList ouList = (ArrayList)authorizedDomainOUHash.get(domainName);
	// For GPO, GPO link and ACE menus the OU scope check is turned off; deleteGPO and
	// enableDisableGPO check GPO delegation through isGPODelegated instead.
	boolean checkAuthorization = true;
        Long[] menuIdsNotBasedOnOus = { DELETE_GPO_MENU_ID, ENABLE_GPO_MENU_ID,ENABLE_COMP_GPO_SETTINGS_MENU_ID,ENABLE_USER_GPO_SETTINGS_MENU_ID,DISABLE_GPO_MENU_ID,DISBLE_GPO_LINK_MENU_ID,DELETE_GPO_LINK_MENU_ID,REMOVE_ACE_MENU_ID };	
	if(Arrays.asList(menuIdsNotBasedOnOus).contains(menuId)){
		checkAuthorization = false;
        }        
        
        // Stays empty unless OU based delegation runs; only removeGroupMembers receives it, to
        // filter members during a remove-all.
        HashMap ouAndExcludeMap = new HashMap();
        if(checkAuthorization) {
        	
            // The OU_BASED_DELEGATION system parameter selects between scope resolved per action
            // id through HelpdeskUtil and the plain per-domain OU list.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            	// For menus 19 and 21 the scope lookup uses a different action id when the form
            	// sets isRemoveAllGroup to true: 19 switches to CLEAR_ALL_GROUP_MEMBERSHIP and 21
            	// to 1707. The first matching option ends the scan.
            	if(menuId == 19 || menuId == 21) {
            		ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
            		for (FcOption fcOption : fcOptionList) {
                        if (fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup") && fcOption.getValue().equalsIgnoreCase("true")) {
                            if(menuId == 19) {
                            	actionId = DelegationUtil.CLEAR_ALL_GROUP_MEMBERSHIP;
                            }
                            else if(menuId == 21) {
                            	actionId = 1707L;
                            }
                            break;
                        }		
            		}
            	}
                // Builds the included and excluded OUs delegated for the resolved action and tests
                // the DN against them; the two restore menus pass true as the third argument,
                // every other menu false.
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
            	checkAuthorization = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap, (menuId == RESTORE_USER_MENU_ID || menuId == RESTORE_COMP_MENU_ID) ? true : false);
            	// For group menus the group itself must also fall within the group OUs included,
            	// and not excluded, for this login and action.
            	if(isGroupAuthorized) {
            		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId, true, authObject);
            		ArrayList groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
            		ArrayList groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            		isGroupAuthorized = HelpdeskUtil.isAuthorizedGroup(groupIncludeList, groupExcludeList, ouAndExcludeMap, loginId, dn);
            	}
            }
            else {
                checkAuthorization = ClientAuthorizationUtil.isAuthorizedObject(dn, ouList);
            }
        	// Order of denials: an OU scope failure gives the generic access-denied text; only
        	// when OU scope passes can a group menu fail with the group-specific message.
        	if(!checkAuthorization) {
                errorMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
                return errorMessage;
            }else{
                if(Arrays.asList(groupBasedMenuIds).contains(menuId) && !isGroupAuthorized){
                    errorMessage = rb.getString("groupmanagement.messages.not_authorized_group");
                    return errorMessage;
                }
            }
        }
        
        try {
        	//initialize the value
			IS_POST_MGMT_ACTION_SYNC_NEEDED =! SKIP_POST_SYNC_ACTIONS_LIST.contains(menuId);
			// Action ids reported with the result; cases that fill it store it in audit_info under
			// actionIdList.
			List<String> actionIdList = new ArrayList<String>();
			// menuId is narrowed to int for the switch; ids with no case, such as 11, 28 or 30,
			// fall to default and return the unchanged success text without doing anything.
			switch((int)menuId.longValue()) {
				
				// Each case runs its worker and then tags audit_info with objectIdForNotification,
				// for example 1 after user cases such as delete or enable users, 3 after computer
				// cases, 2 after group cases and 4 after the contact case; GPO cases set none. The
				// tag is written after the worker returns, so a worker that throws leaves it
				// unset.
				case 1 :    
						errorMessage = deleteUsers(result,attributeList,domainName,loginId,mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 2 :    
						// The heading and task strings passed here label the audit record; menu 9
						// reaches the same method through enableComputers with computer-management
						// strings.
						errorMessage = enableUsers(result,attributeList,domainName,dn, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.enable_users"));
						actionIdList.add("1014");
						actionIdList.add("Enable_1208");
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 3 :
						// true marks a user object, which makes disableUsers run the disable
						// policy tasks and fill guidVsPolicyStatusMap; disableComputers passes
						// false.
						errorMessage = disableUsers(result,attributeList,domainName,dn, loginId, listener, mgmtIds,audit_info, auditDataObj, rb,true, guidVsPolicyStatusMap, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.disable_users"));
						actionIdList.add("1014");
						actionIdList.add("Disable_1208");
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 4 :    
						errorMessage = unLockUsers(result,attributeList,domainName,dn,loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 5 :    
						errorMessage = changePwdNeverExpires(result,attributeList,domainName,dn,loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						actionIdList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());
						actionIdList.add("1012");
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 6 :    
						errorMessage = changePwdNextLogon(result,attributeList,domainName,dn,loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						actionIdList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
						actionIdList.add("1012");
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 7 :    
						errorMessage = changeACNeverExpires(result,attributeList,domainName,dn,loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						actionIdList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
						actionIdList.add("1014");
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
					   
				case 8 :    
						errorMessage = deleteComputers(result,attributeList,domainName,loginId,mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
								
				case 9 :    
						errorMessage = enableComputers(result,attributeList,domainName,dn, loginId, listener, mgmtIds, audit_info, auditDataObj, rb); 
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;				   
				case 10 :    
						errorMessage = disableComputers(result,attributeList,domainName,dn, loginId, listener, mgmtIds, audit_info, auditDataObj, rb); 
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
											
				// Restores read the deleted object's DN and its last parent from the row;
				// restoreDeletedUsers shows how the target DN is built.
				case 12 :   
						errorMessage = restoreDeletedUsers(result,attributeList,domainName,dn, loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;  
				case 13 :    
						errorMessage = restoreDeletedComputers(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
					  
				case 14 :   
						errorMessage = deleteGroups(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 2);
						return errorMessage;
				// Menus 15, 16 and 17 share moveUserToOU and differ only in the audit heading and
				// task text passed in.
				case 15:
						errorMessage = moveUserToOU(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb, admpInput, ouList,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.bulk_group_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.move_groups"));
						audit_info.put("objectIdForNotification", 2);
						return errorMessage;  
				case 16 :    
						errorMessage =  moveUserToOU(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.move_users"));
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;    
				case 17 :    
						errorMessage =  moveUserToOU(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.move_computers"));
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
					   
				// The last argument selects the audit flavour in addToGroup: 1 writes a user audit
				// record, 3 a computer one.
				case 18 :    
						errorMessage =  addToGroup(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList,1);
						actionIdList.add(DelegationUtil.ADD_TO_GROUP.toString());
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
				case 19 :    
						errorMessage =  removeFromGroup(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList);
						// Both removal action ids are reported whether or not remove-all was
						// chosen.
						actionIdList.add(DelegationUtil.CLEAR_ALL_GROUP_MEMBERSHIP.toString());
						actionIdList.add(DelegationUtil.REMOVE_FROM_GROUP.toString());
						audit_info.put("actionIdList", actionIdList);
						audit_info.put("objectIdForNotification", 1);
						return errorMessage;
				case 20 :    
						errorMessage =  addToGroup(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList,3);
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;  
				case 21 :    
						errorMessage =  removeFromGroup(result,attributeList,domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList);
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
				case 22 :    
						errorMessage =  deleteOU(result,attributeList,domainName, loginId, mgmtIds, audit_info, auditDataObj, rb);
						audit_info.put("objectIdForNotification", 3);
						return errorMessage;
				// customData carries the delegated GPO list per domain and the accumulators that
				// rows processed with the same customData share.
				case 23 : 
					errorMessage = deleteGPO(result, attributeList, domainName, loginId, mgmtIds,audit_info, auditDataObj, rb,customData);
					return errorMessage;
					
				// Action codes passed to enableDisableGPO: 0 for menu 24, 3 for 25, 2 for 26 and 1
				// for 27; the bits are read in that method.
				case 24 : 
					errorMessage = enableDisableGPO(result, domainName, loginId, mgmtIds, audit_info, auditDataObj, 0,rb,customData);
					return errorMessage;
				case 25 : 
					errorMessage = enableDisableGPO(result, domainName, loginId, mgmtIds, audit_info, auditDataObj, 3,rb,customData);
					return errorMessage;
				case 26 : 
					errorMessage = enableDisableGPO(result, domainName, loginId, mgmtIds, audit_info, auditDataObj, 2,rb,customData);
					return errorMessage;	
				case 27 : 
					errorMessage = enableDisableGPO(result, domainName, loginId, mgmtIds, audit_info, auditDataObj, 1,rb,customData);
					return errorMessage;
				// actionIds is passed so resetUserPassword can check whether a blank password is
				// allowed for this login.
				case 29 : 
					errorMessage =  resetUserPassword(result, attributeList, domainName, dn, loginId, mgmtIds, audit_info, auditDataObj, rb,admpInput, actionIds);
					audit_info.put("objectIdForNotification", 1);
                    return errorMessage;
				// Menus 31 and 32 share manageLink and differ only by the operation name handed to
				// GPOMgmtHandler.
				case 31 : 
					errorMessage = manageLink("bulkRemoveLink", result, domainName, loginId, audit_info, auditDataObj, rb,customData);
					return errorMessage;  
				case 33 : 
					errorMessage =  modifyACE(result, attributeList, domainName, listener, loginId, audit_info, auditDataObj,rb,customData);
					return errorMessage;  
					   
				case 32 : 
					errorMessage = manageLink("bulkDisableLink", result, domainName, loginId, audit_info, auditDataObj, rb,customData);
					return errorMessage;
                    
				case 34 : 
					errorMessage =  addGroupMembers(result, attributeList, domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList);
					audit_info.put("objectIdForNotification", 2);
					return errorMessage;
				case 35 : 
					// Only this case receives ouAndExcludeMap, which limits which members a
					// remove-all may touch.
					errorMessage =  removeGroupMembers(result, attributeList, domainName, loginId, listener, mgmtIds, audit_info, auditDataObj, rb,admpInput,ouList, ouAndExcludeMap);
					audit_info.put("objectIdForNotification", 2);
					return errorMessage;
				   
				case 36:
				        errorMessage =  deleteContact(result,attributeList,domainName, loginId, mgmtIds, audit_info, auditDataObj, rb);
				        audit_info.put("objectIdForNotification", 4);
				        return errorMessage;
							
				
				 default :
				        return errorMessage;			
			}
		} catch (Exception e) {
			// Any exception that escapes a worker, including ones from methods declared to throw,
			// ends here: its message is returned, or the generic error text when the message is
			// null.
			e.printStackTrace();
			errorMessage = (e.getMessage() != null) ? e.getMessage() : rb.getString("admp.mgmt.common.text.error");
		}
        
        return errorMessage;
    }

    /**
     * Deletes one user. The GUID column (mgmtIds[5]) arrives wrapped in braces, e.g. "{1a2b}", and
     * the text between them, "1a2b", is handed to deleteUser. The audit call follows the try
     * block, so it is written for failures too; deleteUser catches its own errors, so auditDetails
     * stays empty only when reading or trimming the GUID throws.
     */
    public static String deleteUsers(Hashtable result,ArrayList attributeList,String domainName,Long loginId,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj,AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.user_mgmt.del_users.statmsg.successfully_deleted_user");
            	JSONObject auditDetails = new JSONObject();
        try {
            String dn = getValue(result, mgmtIds[0]);
            System.out.println("Delete User : "+domainName+" : DN : "+dn);
            String guid=getValue(result,mgmtIds[5]);
            guid=guid.substring(guid.indexOf("{")+1,guid.indexOf("}"));
            errorMessage = deleteUser(domainName,loginId, guid, dn, result, rb,(Long) audit_info.get("object_id"));
            auditDetails.putOpt("auditInfo", audit_info);
            auditDetails.put("objectDN", dn);
            auditDetails.put("auditDataObject", auditDataObj);
        } catch(Exception e) {
            errorMessage=e.getMessage();
            e.printStackTrace();
        }
         TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString("admp.mgmt.user_mgmt.del_users.mgmtname.del_users"),getValue(result,mgmtIds[0]),domainName,errorMessage.toString(),rb, auditDetails);
        return errorMessage;
    }
    
  /**
   * Removes one permission entry from a GPO's security descriptor, with every input read from the
   * row: GPO DN (6052), GPO name (6051), trustee, access mask (6059) and allow or deny. The
   * starting message is the failure text, so it becomes success only when SetSDDLPermissions
   * returns true and leaves no error key in aceProp.
   */
  public static String modifyACE(Hashtable result, ArrayList<Properties> attributeList, String domainName, NativeListener listener, Long loginId,
	Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb, Properties customData) throws Exception {

	String errorMessage = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed");
	ArrayList modifyAttributeList = new ArrayList();
	try {
		// Columns 6055 and 6048 are compared with these resource key strings, not with translated
		// text; a row matching the well-known-principal key takes its trustee from column 6054,
		// any other row from 6046.
		String wellKnown = "admp.reports.gpo_delegation_report.well_known_Principal";
        String allowMsg = "admp.native.reports.ntfs_reports.permissions.accesstype_allow";
	String gpoDN = getValue(result, 6052);
	String gpoName = getValue(result,6051);
	Boolean isWellKnownSid = getValue(result, 6055).equalsIgnoreCase(wellKnown);
	Boolean isAllow = getValue(result, 6048).equalsIgnoreCase(allowMsg);
	int trusteeAttr = isWellKnownSid ? 6054 : 6046;
	String trustee = getValue(result, trusteeAttr);
	String accessMask = getValue(result,6059);
        Properties aceProp = new Properties();
        aceProp.put("gpoDN", gpoDN);
        aceProp.put("gpoName", gpoName);
        aceProp.put("trustee", trustee);
        aceProp.put("accessMask", accessMask);
        aceProp.put("isAllow", isAllow);
        aceProp.put("isWellKnownSid", isWellKnownSid);
	// Builds the audit attribute list from the report's attribute definitions, keeping only ids
	// 6054, 6047, 6051, 6055 and 6048; each kept entry uses the display name as its attribute name
	// and the row's current value as its value.
	attributeList.forEach(p -> {
		if (Arrays.asList(6054,6047,6051,6055,6048).contains(p.get("ATTRIB_ID"))) {
			Properties prop = new Properties();
			prop.put("ATTRIB_LDAP_NAME",p.get("ATTRIB_DISP_NAME"));
			prop.put("ATTRIB_VALUE",getValue(result,(int) p.get("ATTRIB_ID")));
			modifyAttributeList.add(prop);
		}
	});
	// A row flagged dontModify in the result table gets its own message and no change is
	// attempted.
	if((Boolean) result.getOrDefault("dontModify", false)) {
		errorMessage = rb.getString("admp.mgmt.gpo_mgmt.dont_modify_gpo_permission");
	} else if(ADHandlerGPO.SetSDDLPermissions(aceProp, listener, domainName, loginId)) {
            String error = (String) aceProp.getOrDefault("error", "");
            if(StringUtils.isEmpty(error)) {
                errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
                ArrayList aceList = (ArrayList) customData.computeIfAbsent("removeList", k -> new ArrayList());
                aceList.add(result.get("ACLS_ID"));
            } else {
                errorMessage = errorMessage + " " + rb.getString(error);
            }
            
        }
	} catch (LocalizedException e) {
              e.printStackTrace();
              errorMessage = e.getMessage(rb);
	}catch (Exception e) {
              errorMessage = e.getMessage();
              e.printStackTrace();
	}
	
	    // Audited in every outcome, naming the GPO by column 6051 and listing the attributes
	    // gathered above.
	    TechAuditAPI.getInstance().auditGPOModification(loginId, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.remove_permission"),
	        getValue(result, 6051), domainName,
	        modifyAttributeList,
	        new ArrayList<>(),
	        new ArrayList<>(),
	        errorMessage,
	        (Long) audit_info.get("object_id"), auditDataObj,rb);
	        
	return errorMessage;
  }

  /**
   * Disables or removes one GPO link, the operation being the name handed to
   * GPOMgmtHandler.manageLink. The location is identified by the GUID in column 7501 together with
   * COMBINED_GUID, and its DN, CN, canonical form and name come from getLinkedObjProps. The
   * returned string is whatever audit_info holds under error_msg after the handler runs, or null
   * if nothing was stored there.
   */
  public static String manageLink (String operation, Hashtable result, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj,
          AdventNetResourceBundle rb, Properties customData) {
      Hashtable gpoDetails = new Hashtable();
      String curLocGuid = (String)result.get(7501);
      String combinedGuid = (String)result.get("COMBINED_GUID");
      Properties locProps = GPOMgmtHandler.getLinkedObjProps(curLocGuid, combinedGuid);
      // Strips the braces from the location GUID, e.g. "{ab12}" becomes "ab12"; the braced form is
      // passed too, as locGuid.
      String curLocNativeGuid = curLocGuid.substring(curLocGuid.indexOf("{")+1, curLocGuid.indexOf("}"));
      gpoDetails.put("curLocNativeGuid", curLocNativeGuid );
      gpoDetails.put("locGuid", curLocGuid);
      gpoDetails.put("gpoDn", locProps.get("gpoDn") );
      gpoDetails.put("objectCN", locProps.getProperty("objectCN") );
      gpoDetails.put("canonicalForm", StrUtil.getCanonicalFormDN(locProps.getProperty("objectDN")) );
      String locName = locProps.getProperty("objectName");
      gpoDetails.put("objectName", locName);
      JSONObject returnMsg = new JSONObject();
      // Seeds the reply object for the operation; it is handed to the handler and not returned
      // from here.
      GPOMgmtHandler.fillReturnMsgObj (returnMsg, operation, 0, rb);
      // customData keeps one list per location GUID, created on first use, so rows sharing a link
      // location also share the list handed to the handler.
      ArrayList<String> locGuids = (ArrayList<String>) customData.computeIfAbsent(curLocGuid, k -> new ArrayList());
      
      GPOMgmtHandler.manageLink(operation, gpoDetails, returnMsg, domainName, loginId, audit_info, auditDataObj, locGuids, rb);
      return (String)audit_info.get("error_msg");
  }
  
  
  /**
   * Turns DeleteUtil's StringBuffer result, or any exception, into a plain string, using the
   * bundle-localized text for a LocalizedException.
   */
  public static String deleteUser(String domainName,Long loginId,String guid,String dn,Hashtable result,AdventNetResourceBundle rb, Long object_id) {
	  StringBuffer errorMessage = new StringBuffer();
	  try {
		  errorMessage = DeleteUtil.deleteUser(domainName,loginId,dn,guid,result, rb, object_id);
	  } catch (LocalizedException e) {
		  e.printStackTrace();
		  errorMessage=new StringBuffer(e.getMessage(rb));
		  System.out.println("LocalizedException: - " + errorMessage);
	  } catch(Exception e) {
		  errorMessage=new StringBuffer(e.getMessage());
		  e.printStackTrace();
	  }
	  return errorMessage.toString();
  }
    
    /**
     * Restores a user from the deleted-objects container. A deleted DN keeps the original RDN
     * before an escaped line feed (\0A in DN text), so the target is that RDN joined to the last
     * known parent; e.g. "CN=Ann\0ADEL:x,CN=Deleted Objects,DC=corp" with parent
     * "OU=Sales,DC=corp" gives "CN=Ann,OU=Sales,DC=corp".
     */
    public static String restoreDeletedUsers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, 
            DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_user");
        try {
            Boolean OUDeleted = false;
            String deletedDN = getValue(result, mgmtIds[0]);
            String parentDN = getValue(result, mgmtIds[6]);
            String samAccount = getValue(result, mgmtIds[1]);
            
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            // A parent DN that itself holds the escape is a deleted parent; the object then goes
            // to CN=Users under the domain's default naming context and the success text says so.
            int ind = parentDN.indexOf("\\0A");
            if(ind != -1){ //if parent is the OU then restore in users container
            	OUDeleted = true;
                parentDN = "CN=Users,"+defaultNamingContext;
            }
            
            // Without the escape the DN is refused with the invalid-DN message before any
            // directory call.
            int index = deletedDN.indexOf("\\0A");
            if(index == -1) {
                throw new Exception(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.invalid_dn"));
            }
            String restoreDN = deletedDN.substring(0,index)+","+parentDN;
            System.out.println("Restoring the user,deletedDN: "+deletedDN+" to the destination: "+parentDN);
            ADHandlerForMgmt.restoreDeletedObject(domainName, loginId, deletedDN,restoreDN, parentDN);
            if(OUDeleted) {
            	errorMessage = rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_in_users_container");
            }
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);           
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // Audited through the delete-user audit entry with the restore heading, for success and
        // failure alike.
        TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString("admp.mgmt.user_mgmt.restore_users.mgmtname.restore_reclycle_bin"),getValue(result,mgmtIds[0]),domainName,errorMessage.toString(),rb);
        return errorMessage;
    }
    
    /**
     * Same restore steps as restoreDeletedUsers, but the parent column is mgmtIds[5], the fallback
     * container is CN=Computers, and after a successful restore the domain's Computer data is
     * refreshed through DomainHandler.updateDomainDatas. The audit names the object by mgmtIds[3].
     */
    public static String restoreDeletedComputers(Hashtable result,ArrayList attributeList,String domainName, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info,DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.successfully_restored");
        try {
            Boolean OUDeleted = false;
            String deletedDN = getValue(result, mgmtIds[0]);
            String parentDN = getValue(result, mgmtIds[5]);
            String samAccount = getValue(result, mgmtIds[1]);
            
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            int ind = parentDN.indexOf("\\0A");
            if(ind != -1){ //if parent is the OU then restore in computers container
            	OUDeleted = true;
                parentDN = "CN=Computers,"+defaultNamingContext;
            }
            
            int index = deletedDN.indexOf("\\0A");
            if(index == -1) {
                throw new Exception(rb.getString("admp.mgmt.comp_mgmt.restore_comp.statmsg.invalid_dn"));
            }
            String restoreDN = deletedDN.substring(0,index)+","+parentDN;
            System.out.println("Restoring the user,deletedDN: "+deletedDN+" to the destination: "+parentDN);
            ADHandlerForMgmt.restoreDeletedObject(domainName, loginId, deletedDN,restoreDN, parentDN);
            DomainHandler.updateDomainDatas(domainName,loginId, new String[]{"Computer"}, false); 
            if(OUDeleted) {
            	errorMessage = rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_in_computers_container");
            }
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditDeleteComputer(loginId,rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.restore_deleted_computers"),getValue(result,mgmtIds[3]),domainName,errorMessage.toString(),rb);
        return errorMessage;
    }

    /**
     * Deletes a computer through the user deletion calls: the directory delete gets the escaped
     * DN, while UserHandler.deleteUser gets the unescaped one. auditDetails is filled only if both
     * calls succeed.
     */
    public static String deleteComputers(Hashtable result,ArrayList attributeList,String domainName,Long loginId,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj,AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_deleted");
    	JSONObject auditDetails = new JSONObject();
    	try {
           String dn = getValue(result, mgmtIds[0]);
           System.out.println("Delete computer : "+domainName+" : DN : "+dn);
               
           ADHandlerForMgmt.deleteUser(domainName,loginId,CommonUtil.escapeDN(dn));
           
           UserHandler.deleteUser(domainName,loginId,dn);
           auditDetails.putOpt("auditInfo", audit_info);
           auditDetails.put("objectDN", dn);
           auditDetails.put("auditDataObject", auditDataObj);
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
    	TechAuditAPI.getInstance().auditDeleteUser(loginId, rb.getString("admp.mgmt.comp_mgmt.del_comps.mgmtname.del_comps"), getValue(result, mgmtIds[0]), domainName, errorMessage, rb, auditDetails);
        return errorMessage;
    }
    
    /**
     * Deletes a contact from the directory and then from UserHandler's store; failures prefix the
     * unable-to-delete text to the cause. auditDetails is filled only after both deletions
     * succeed.
     */
    public static String deleteContact(Hashtable result,ArrayList attributeList,String domainName,Long loginId,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj,AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("contacts.message.successfully_deleted_contact");
        JSONObject auditDetails = new JSONObject();
        try {
           String dn = getValue(result, mgmtIds[0]);           
           ADHandler.deleteContact(domainName,loginId,dn);
           UserHandler.deleteContact(dn);
           auditDetails.put("auditDataObject", auditDataObj);
           auditDetails.put("objectDN", dn);
           auditDetails.putOpt("auditInfo", audit_info);
        } catch(LocalizedException le) {
	        le.printStackTrace();
	        errorMessage=rb.getString("contacts.message.unable_deleted_contact")+le.getMessage(rb);
        }catch(Exception e){
            e.printStackTrace();
	    errorMessage=rb.getString("contacts.message.unable_deleted_contact")+e.getMessage();
        } 
    	TechAuditAPI.getInstance().auditDeleteContact(loginId, rb.getString("admp.management.contact_management.delete_contacts"), getValue(result, mgmtIds[0]), domainName, errorMessage.toString(), rb, auditDetails);
	return errorMessage;
    }
    
    /**
     * Deletes an OU: the directory removal uses the same ADHandler.deleteContact call as contacts,
     * then UserHandler.deleteOU drops it from the local store. The audit passes null details.
     */
    public static String deleteOU(Hashtable result,ArrayList attributeList,String domainName,Long loginId,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj,AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_deleted");
        try {
           String dn = getValue(result, mgmtIds[0]);
           System.out.println("Delete OU : "+domainName+" : DN : "+dn);
           
           ADHandler.deleteContact(domainName,loginId,dn);
           UserHandler.deleteOU(dn);
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditDeleteObject(loginId,rb.getString("admp.mgmt.category.ou_management"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_ou"), getValue(result,mgmtIds[0]),domainName,errorMessage.toString(),rb, null);
        return errorMessage;
    }
    
    /**
     * Sets the account-disable bit of userAccountControl and, for user objects, runs the
     * configured disable-policy tasks. The modify entry carries an OR value of 2 and an AND mask
     * of 268435455 (0x0FFFFFFF), which keeps every low bit; applied as (uac & mask) | value, an
     * enabled normal account of 512 becomes 514.
     */
    public static String disableUsers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb,boolean isUserObject, HashMap guidVsPolicyStatusMap, String heading, String task) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_disabled");
        ArrayList modifyAttributeList = new ArrayList();
        String disablePolicyMsg="";
        DataObject delayedTaskDO = null;

        try {
            final int disabledFlag = 2;
            int userAccountControl = 0;
            int andUserAccountControl = 268435455;
            userAccountControl |= disabledFlag;
            Properties p = new Properties();
            p.put("DATA_HANDLER_TYPE", new Long(7L));
            p.put("ATTRIB_VALUE_COUNT", new Long(1L));
            p.put("ATTRIB_LDAP_NAME", "userAccountControl");
            p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
            p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
            modifyAttributeList.add(p);
            // The SID comes from mgmtIds[1] and the object GUID from OBJECT_GUID; the policy tasks
            // get it without braces, while the braced form keys guidVsPolicyStatusMap.
            String sid = getValue(result, mgmtIds[1]);
            String objGuid=(String)result.get("OBJECT_GUID");
            String guid=objGuid.substring(objGuid.indexOf("{")+1,objGuid.indexOf("}"));
            System.out.println("Disable Obj attr list : "+attributeList+" : Modify List : "+modifyAttributeList+" : SID :"+sid+" : Domain Name : "+domainName);
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null, new ArrayList(), modifyAttributeList, new ArrayList(),attributeList,null);            
            HashMap policyStatusMap = new HashMap();
            // DelayedTaskDO is taken out of the policy map before its size is checked, so it
            // neither counts as a policy result nor reaches the audit attributes. Remaining
            // results are added to the audit list and stored under the braced GUID, with the
            // policy message under auditMessage.
            if(isUserObject){
            	disablePolicyMsg=DeleteUtil.executeDisablePolicyTasks(domainName, loginId,guid,getValue(result,mgmtIds[0]),sid,result, rb,policyStatusMap, (Long) audit_info.get("object_id"), audit_info);
            	if(policyStatusMap.containsKey("DelayedTaskDO")) {
            		delayedTaskDO = (DataObject)policyStatusMap.remove("DelayedTaskDO");
            	}
            	if(policyStatusMap.size() > 0) {
                	CommonUtil.getAttributeModified(policyStatusMap, modifyAttributeList, rb);
                	guidVsPolicyStatusMap.put(objGuid, policyStatusMap);
                	guidVsPolicyStatusMap.put("auditMessage", disablePolicyMsg);
            	}
            }
            // When no policy produced a result, any entry under the unbraced GUID is removed from
            // the caller's map.
            if(policyStatusMap.isEmpty()) {
            	guidVsPolicyStatusMap.remove(guid);
            }
        }catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        }catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        
        // After the directory call, the first modify entry is reused for the audit and rewritten
        // from the raw userAccountControl pair to a readable UserAccountStatus of disabled.
        Properties p2 = (Properties)modifyAttributeList.get(0);
        p2.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
        p2.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
        String auditMsg = errorMessage.toString();
        if(delayedTaskDO != null && delayedTaskDO.isEmpty()) {
        	auditMsg += rb.getString("admp.mgmt.delayed_task.audit_msg");
        }
        TechAuditAPI.getInstance().auditObjectModification(loginId, heading, task, getValue(result,mgmtIds[0]),domainName,modifyAttributeList,new ArrayList(),new ArrayList(),null, null,auditMsg,(Long) audit_info.get("object_id"), auditDataObj,rb);
        // Queued only after the audit record is written; addDelayedTask skips a null or empty task
        // object.
        addDelayedTask((Long)audit_info.get("object_id"), delayedTaskDO);
        return errorMessage;
    }
    
    /**
     * Stamps each ADSMBackgroundTaskQueue row with the disable-users action name, the
     * report-management source, the object id and the current time, then wraps the rows in one
     * MemberOfTask and queues it. Errors are printed and swallowed, so queueing never changes the
     * returned message. The DataObject-first overload further down does the same without
     * overwriting action name and source.
     */
    private static void addDelayedTask(Long object_id, DataObject delayedTaskDO) {
    	//add to delayed task queue only if a delayedTask is present
        try {
        	if((delayedTaskDO != null) && !delayedTaskDO.isEmpty()) {
        		Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
        		while(itr.hasNext()) {
        			Row r = (Row) itr.next();
        			r.set("ACTION_NAME", "admp.reports.report_actions.create_request.options.disable_users");
                    r.set("SOURCE_ACTION", "admp.mgmt.delayed_task.report_mgmt_task");
                    r.set("OBJECT_ID", object_id);
                    r.set("QUEUED_TIME",System.currentTimeMillis());
                }
        		DelayedTask task = new MemberOfTask(delayedTaskDO);
        		BGTaskUtil.addToQueue(task);
        	}
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the disable bit: 268435455 & 0xFFFFFFD is 0x0FFFFFFD, and the OR value is 0.
     * Applied as (uac & mask) | value, a disabled account of 514 becomes 512. Menu 9 reaches here
     * through enableComputers with its own audit strings.
     */
    public static String enableUsers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb,String heading,String task) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_enabled");
        ArrayList modifyAttributeList = new ArrayList();
        try {
            int userAccountControl = 0;
            int andUserAccountControl = 268435455;
            andUserAccountControl &= 0xffffffd;
            Properties p = new Properties();
            p.put("DATA_HANDLER_TYPE", new Long(7L));
            p.put("ATTRIB_VALUE_COUNT", new Long(1L));
            p.put("ATTRIB_LDAP_NAME", "userAccountControl");
            p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
            p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
            modifyAttributeList.add(p);
            String sid = getValue(result, mgmtIds[1]);
            System.out.println("Enable Obj attr list : "+attributeList+" : Modify List : "+modifyAttributeList+" : SID :"+sid+" : Domain Name : "+domainName);
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null, new ArrayList(), modifyAttributeList, new ArrayList(),attributeList,null);
        }catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        }catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        // The audit shows UserAccountStatus enabled in place of the raw mask pair, rewritten after
        // the directory call.
        Properties p2 = (Properties)modifyAttributeList.get(0);
        p2.put("ATTRIB_LDAP_NAME", "UserAccountStatus");
        p2.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
        TechAuditAPI.getInstance().auditObjectModification(loginId, heading, task, getValue(result,mgmtIds[0]),domainName,modifyAttributeList,new ArrayList(),new ArrayList(),null, null,errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }
    
    /**
     * Unlocks by writing 0 to lockoutTime as a set operation; in Active Directory a zero
     * lockoutTime clears the lockout.
     */
    public static String unLockUsers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        ArrayList setAttributeList = new ArrayList();
        try {
            int userAccountControl = 0;
            int andUserAccountControl = 268435455;
            andUserAccountControl &= 0xfffffef;
            Properties p1 = new Properties();
            p1.put("DATA_HANDLER_TYPE", new Long(10L));
            p1.put("ATTRIB_VALUE_COUNT", new Long(1L));
            p1.put("ATTRIB_LDAP_NAME", "lockoutTime");            
            p1.put("ATTRIB_VALUE", new Long(0L));            
            setAttributeList.add(p1);
            String sid = getValue(result, mgmtIds[1]);
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null, setAttributeList, new ArrayList(), new ArrayList(),attributeList,null);

        }catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        }catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_user"),getValue(result,mgmtIds[0]),domainName,setAttributeList,new ArrayList(),new ArrayList(),errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }
    
    /**
     * Sets the password-never-expires bit (0x10000, an OR value of 65536 with the 0x0FFFFFFF mask)
     * unless the user is already marked must-change-at-next-logon or already has never-expires;
     * either existing flag returns its own message with no change, and the audit still runs with
     * an empty attribute list. ATTRIB_UAC_VALUE holds a localized description of the flag for the
     * audit.
     */
    public static String changePwdNeverExpires(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, 
            DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        ArrayList modifyAttributeList = new ArrayList();
        try {
            String sid = getValue(result, mgmtIds[1]);
            if(ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn)) {
                errorMessage = rb.getString("client.reports.ReportMgmtHandler.user_must_change_password_at_next_logon_is_already_set_to_this_user");
            } else if(ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, dn)) {
                errorMessage = rb.getString("client.reports.ReportMgmtHandler.password_never_expires_is_already_set_to_this_user");
            } else {
                int userAccountControl = 0;
                int andUserAccountControl = 268435455;
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE", new Long(7L));
                p.put("ATTRIB_VALUE_COUNT", new Long(1L));
                p.put("ATTRIB_LDAP_NAME", "userAccountControl");
                userAccountControl |= 0x10000;            
                p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
                p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
                p.put("ATTRIB_UAC_VALUE", java.text.MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                modifyAttributeList.add(p);
                ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null,new ArrayList(), modifyAttributeList, new ArrayList(),attributeList,null);
            }
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.chg_pwd_never_exp.mgmtname.chg_pwd_never_exp"),getValue(result,mgmtIds[0]),domainName,modifyAttributeList,new ArrayList(),new ArrayList(),errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }
    
    /**
     * Forces a password change at next logon by setting pwdLastSet to 0, refused with a message
     * when the user cannot change the password or the password never expires. The cannot-change
     * check uses the sAMAccountName from mgmtIds[4], the never-expires check the SID.
     */
    public static String changePwdNextLogon(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, 
            DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        ArrayList setAttributeList = new ArrayList();
        try {
            String sid = getValue(result, mgmtIds[1]);
            String samAccountName = getValue(result, mgmtIds[4]);
            if(ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, samAccountName, dn)) {
                errorMessage = rb.getString("client.reports.ReportMgmtHandler.user_cannot_change_password_is_already_set_to_this_user");
            } else if(ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, dn)) {
                errorMessage = rb.getString("client.reports.ReportMgmtHandler.password_never_expires_is_already_set_to_this_user");
            } else {
                Properties p = new Properties();
                p.put("DATA_HANDLER_TYPE", new Long(10L));
                p.put("ATTRIB_VALUE_COUNT", new Long(1L));
                p.put("ATTRIB_LDAP_NAME", "pwdLastSet");
                p.put("ATTRIB_VALUE", new Long(0L));
                setAttributeList.add(p);
                ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null,setAttributeList, new ArrayList(), new ArrayList(),attributeList,null);
            }
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.chg_pwd_next_log.mgmtname.chg_pwd_next_log"),getValue(result,mgmtIds[0]),domainName,setAttributeList,new ArrayList(),new ArrayList(),errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }
    
    /**
     * Makes the account never expire by writing 0 to accountExpires, which Active Directory reads
     * as no expiry; no prior-state check is made.
     */
    public static String changeACNeverExpires(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, 
            DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
        ArrayList list = new ArrayList();
        try {
            Properties p = new Properties();
            p.put("DATA_HANDLER_TYPE", new Long(10L));
            p.put("ATTRIB_VALUE_COUNT", new Long(1L));
            p.put("ATTRIB_LDAP_NAME", "accountExpires");
            Long expireTime = new Long(0L);
            p.put("ATTRIB_VALUE", expireTime);
            list.add(p);
            String sid = getValue(result, mgmtIds[1]);
            ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null,list, new ArrayList(),new ArrayList(),attributeList,null);
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.chg_acct_never_exp.mgmtname.chg_acct_never_exp"),getValue(result,mgmtIds[0]),domainName,list,new ArrayList(),new ArrayList(),errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }
    
    /**
     * Delegates to enableUsers with computer-management audit strings; the userAccountControl
     * change is the same.
     */
    public static String enableComputers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb) {
    	return enableUsers( result, attributeList, domainName, dn,  loginId,  listener,  mgmtIds,  audit_info,  auditDataObj,  rb,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.enable_computers"));
    }
    /**
     * Delegates to disableUsers with isUserObject false, so no disable policies run, and with a
     * throwaway policy map.
     */
    public static String disableComputers(Hashtable result,ArrayList attributeList,String domainName,String dn, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb) {
    	return disableUsers( result, attributeList, domainName, dn,  loginId,  listener,  mgmtIds,  audit_info,  auditDataObj,  rb, false, new HashMap(), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_mgmt"),rb.getString("admp.reports.report_actions.create_request.options.disable_computers"));
    }
    
    /**
     * Deletes a group by its escaped DN from the directory and then from GroupHandler's store.
     * When the native error list holds 80071392, the message is replaced by the unable-to-delete
     * text plus the primary-group-for-users text.
     */
    public static String deleteGroups(Hashtable result,ArrayList attributeList,String domainName, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info,DataObject auditDataObj, AdventNetResourceBundle rb) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_deleted");
        JSONObject auditDetails = new JSONObject();
        try {
           String dn = getValue(result, mgmtIds[0]);
           dn = CommonUtil.escapeDN(dn);
           // auditDetails is filled with the escaped DN before the delete, so it is complete even
           // when the delete fails.
           auditDetails.put("auditDataObject", auditDataObj);
           auditDetails.put("objectDN", dn);
           auditDetails.putOpt("auditInfo", audit_info);
           ADHandler.deleteGroup(domainName,loginId,dn);
           GroupHandler.deleteGroup(domainName, loginId,dn);
        } catch(LocalizedException e) {
            e.printStackTrace(); 
            errorMessage =  e.getMessage(rb);            
            if(e.getErrorMsgList().contains("80071392")){
                errorMessage = rb.getString("client.groups.DeleteGroupListener.unable_to_delete_the_group") +" "+ rb.getString("client.groups.DeleteGroupListener.primary_group_for_users");
            }        
           System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage(); 
            e.printStackTrace();
         }
         TechAuditAPI.getInstance().auditDeleteGroup(loginId, rb.getString("admp.mgmt.grp_mgmt.del_grps.mgmtname.del_grps"), getValue(result, mgmtIds[0]), domainName, errorMessage.toString(), rb, auditDetails);
        return errorMessage;
    }

    /**
     * Moves the row's object to the container given by the form option labelled Container, the
     * last such option winning. The destination must pass the OU list check before anything else.
     * The audit records the source OU derived from the DN and the destination, for success and
     * failure.
     */
    public static String moveUserToOU(Hashtable result,ArrayList attributeList,String domainName,Long loginId,NativeListener listener,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb, AdmpInput admpInput, ArrayList ouList, String heading, String task) {
            StringBuffer message= new StringBuffer();
            String dn = getValue(result,mgmtIds[0]);
            String samAccountName = getValue(result,mgmtIds[1]);
            String sourceOU = DirectoryObjectUtil.getOUNameFromDN(dn);
            String destinationOU = "";
            if(admpInput.getIsMultiple()){
                ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
                for (FcOption fcOption : fcOptionList) {
                    if (fcOption.getLabel().equalsIgnoreCase("Container")) {
                        destinationOU = fcOption.getValue();
                    }
                }
            }
            // Checked against the per-domain OU list even when OU based delegation is on; a denied
            // destination returns without an audit record. An empty destination reaches this check
            // before the empty test below.
            if (!ClientAuthorizationUtil.isAuthorizedObject(destinationOU, ouList)) {
                    return rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");

            }
            try{
                if (destinationOU.equals("")) {
                    System.out.println("Move to container action.. Error occurred while parsing input.. This case wont be occurred.. FIXME "+admpInput.serializeToJsonObject());
                    throw new Exception(rb.getString("admp.mgmt.common.text.error"));
                }
                ADHandlerForMgmt.moveObject(domainName,loginId,dn,destinationOU);
                // message is always empty at this point, so a successful move yields the plain
                // success text.
                if(message.length()==0){
                    message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                }
                else{
                    message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
                }
            }
            catch(LocalizedException le){
                le.printStackTrace();
                // Failures are wrapped in the unable-to-modify template, {0} being the localized
                // cause, or the exception's toString when it has no message.
                message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[]{new String(le.getMessage(rb))}));

            }
            catch(Exception e){
                message=new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[]{e.getMessage() != null ? e.getMessage() : e.toString()}));

                e.printStackTrace();
            }
                TechAuditAPI.getInstance().auditMoveObject(loginId, heading,task, getValue(result,mgmtIds[0]),domainName,sourceOU,destinationOU, message.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
            return message.toString();
    }
    
     /**
      * Adds one user or computer (the row's DN and SID) to the groups picked in the form, each
      * option giving a group SID as value and its name as label. Same-domain groups are joined at
      * once in one modifyGroup call; other-domain groups and batches over 10,000 go to a
      * background task built by processDelayedTasks and queued at the end. The delayed-task note
      * is appended when a task was built.
      */
     public static String addToGroup(Hashtable result,ArrayList attributeList,String domainName,Long loginId,NativeListener listener,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb,AdmpInput admpInput, ArrayList ouList,int objectType) throws Exception {
            String dn = getValue(result,mgmtIds[0]);
            String sid=getValue(result,mgmtIds[1]);
            DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
            StringBuffer message= new StringBuffer();
            String status = "";
            ArrayList addToGroupNameList = new ArrayList();
            ArrayList addToGroupSidList = new ArrayList();
            
            if(admpInput.getIsMultiple()){
                ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
                for(FcOption fcOption : fcOptionList){
                    addToGroupSidList.add(fcOption.getValue());
                    addToGroupNameList.add(fcOption.getLabel());
                }
            }
            ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
            ArrayList groupList = new ArrayList();
            Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();

            // if domainname is not matching.. only cross-forest group can be added
            String groupModifyStatusMessage = "";
            // Pre process the other domain members
            if(addToGroupSidList != null && addToGroupSidList.size() > 0) {
                // Sorts the selected groups by domain. Same-domain DNs go to groupList. A group in
                // another domain with bit 1 of its groupType clear goes to that domain's list for
                // the background task and its name leaves the audit name list; one with bit 1 set
                // is placed in neither list.
                Hashtable groupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
                if(!groupProps.isEmpty()) {
                    Iterator itr = groupProps.keySet().iterator();
                    while(itr.hasNext()) {
                        String groupDN = (String) itr.next();
                        Properties grpProps = (Properties) groupProps.get(groupDN);
                        String groupDomain = grpProps.getProperty("DOMAIN_NAME");
                        int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
                        if(!groupDomain.equalsIgnoreCase(domainName)) {
                            if((groupType & 1) != 1) {
                                String groupName = grpProps.getProperty("GROUP_NAME");
                                // need to add into other domain user
                                ArrayList tempList = addToOtherDomainGroups.get(groupDomain);
                                if(tempList == null) {
                                    tempList = new ArrayList();
                                    addToOtherDomainGroups.put(groupDomain, tempList);
                                }
                                tempList.add(grpProps);
                                addToGroupNameList.remove(groupName);
                            }
                        } else {
                            groupList.add(groupDN);
                        }
                    }
                }
            }
            // Afterwards groupList is empty if it held more than 10,000 DNs, since they moved into
            // task rows, and addToOtherDomainGroups is emptied once written to a task; e.g. 12,000
            // same-domain groups leave groupList empty, skip the direct modify and end with the
            // delayed-task message.
            processDelayedTasks(delayedTaskDO, loginId, domainName, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group", groupList, new ArrayList<String>(), addToOtherDomainGroups, new Hashtable<String, ArrayList<String>>(), dn, sid);
            
            // One history entry whose value is the group list; after the modify, fillAttribs
            // rewrites it into a memberOf entry holding the group names for the audit.
            ArrayList list = new ArrayList();
            Properties p = new Properties();
            p.put("ATTRIB_VALUE",groupList);
            p.put("ATTRIB_VALUE_COUNT",new Long(groupList.size()));
            p.put("DATA_HANDLER_TYPE",new Long(1));
            p.put("ATTRIB_LDAP_NAME","member");
            p.put("DW_CONTROL_CODE",new Long(3));
            list.add(p);  // For history data
            if(groupList.size() > 0) {
                int errorFlag = 0;
                try {
                    // It will appear as if the groups list of one user contains all the groups
                    // which he is going to join. Hence the List two contains only its own dn.
                    NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, dn, new ArrayList(), groupList,true);
                    for(int index=0;index<groupList.size();index++){
                        String errorSeverity = errHdlr.getSeverityLevel(groupList.get(index));
                        if(errorSeverity!=null && errorSeverity.equals("WARNING")){
                            Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(index));
                            if(errorDetails!=null){
                                handleErrorList.add(errorDetails);
                            }
                            errorFlag++;
                        }
                    }
                } catch(LocalizedException le) {
                    // A LocalizedException adds all its native errors to the same list, so
                    // handleModifyGroupError sees directory failures and warnings together.
                    addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                    status = le.getMsgFromDetails(rb);
                } catch(Exception ex) {
                    message.append(ex.getMessage());
                    if(ex.getMessage() != null) {
                        status = ex.getMessage();
                    }
                    ex.printStackTrace();
                }
                // Builds the summary from the collected errors, the number of groups attempted and
                // the warning count.
                groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList,groupList.size(), rb,new ArrayList(),"","add",errorFlag);
                message.append(groupModifyStatusMessage);
                fillAttribs(list, "memberOf", addToGroupNameList);
                System.out.println("AddToGroup Final status message "+message + " for the DN " + dn);
            } else if(delayedTaskDO.isEmpty()){
                status = rb.getString("admp.reports.common.text.grps_not_found");
                message.append(rb.getString("admp.reports.common.text.grps_not_found"));
                fillAttribs(list, "memberOf", addToGroupNameList);
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, 1010), domainName, list, new ArrayList(), new ArrayList(),status, (Long) audit_info.get("object_id"), auditDataObj,rb);
            }

            // When a task was built, success text is used if no message has been produced yet, and
            // the delayed-task note is appended to both status and message.
            if(!delayedTaskDO.isEmpty()){
                if(message.length() == 0){
                    status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
                }
                status += rb.getString("admp.mgmt.delayed_task.audit_msg");
                message.append(status);
            }
            
            // objectType 1 audits as a user named by column 1010, any other value as a computer
            // named by column 3001.
            if(objectType == 1)  {
                TechAuditAPI.getInstance().auditUserModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, 1010), domainName, list, new ArrayList(), new ArrayList(),status, (Long) audit_info.get("object_id"), auditDataObj,rb);
            }
            else {
              TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, 3001), domainName, list, new ArrayList<String>(), new ArrayList<String>(),status, (Long) audit_info.get("object_id"), auditDataObj,rb);
            }
            addDelayedTask(delayedTaskDO, (Long)audit_info.get("object_id"));
            return message.toString();
    }
     
     /**
      * Removes a user or computer from the groups chosen in the form, or from all of its groups
      * when the isRemoveAllGroup option is true. Same-domain groups are removed one by one through
      * modifyGroup; other-domain groups and large remove-all batches go to a background task. The
      * primary group from mgmtIds[3] is passed to the summary builder.
      */
     public static String removeFromGroup(Hashtable result,ArrayList attributeList,String domainName,Long loginId,NativeListener listener,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb, AdmpInput admpInput, ArrayList ouList) throws Exception {
    	String dn = getValue(result,mgmtIds[0]);
        String sid=getValue(result,mgmtIds[1]);
        String primaryGrp=getValue(result,mgmtIds[3]);
    	StringBuffer message= new StringBuffer();
    	String status = ""; 
    	ArrayList removeFromGroupSidList = new ArrayList();
        ArrayList removeFromGroupNameList = new ArrayList();
        DataObject delayedTaskDO = CommonUtil.getPersistence().constructDataObject();
        Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
        ArrayList<String> remGroupList = new ArrayList<String>();
        Hashtable sidVsDnMap = new Hashtable();
        HashMap sidVsGroupDnMap = new HashMap();
        Boolean isRemoveFromAllGroup = false;
        System.out.println("RemoveFromGroup admpInput "+admpInput.serializeToJsonObject());
        // The isRemoveAllGroup option is read and skipped; every other option value is a group
        // SID, whose DN from GroupHandler.getDN goes to the name list used in the summary and
        // audit.
        if(admpInput.getIsMultiple()){
            ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
            for(FcOption fcOption : fcOptionList){
            	if(fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
            		isRemoveFromAllGroup = Boolean.parseBoolean(fcOption.getValue());
            		continue;
            	}
            	removeFromGroupSidList.add(fcOption.getValue());
                String groupDn = GroupHandler.getDN(fcOption.getValue(),domainName);
                removeFromGroupNameList.add(groupDn);
            }
        }
        // Remove-all discards the form's groups and reads the object's memberOf across the trusted
        // domains. Groups in other domains go to removeOtherDomainGroups per domain; same-domain
        // groups go to remGroupList, the SID list and sidVsDnMap, so the SID list can later be
        // pruned against remGroupList.
        if(isRemoveFromAllGroup){
        	System.out.println("Going to Remove From all group from the user : "+dn);
            ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
            removeFromGroupSidList = new ArrayList();
            removeFromGroupNameList = new ArrayList();
            ArrayList ldapNamesArray = new ArrayList();
            ldapNamesArray.add("memberOf");
            Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, ldapNamesArray,true,domainList);
            if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
                ArrayList groupDNList = (ArrayList)valuesProp.get("memberOf");
                if(groupDNList != null) {
                Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList,"cross-forest");
                if(!groupProps.isEmpty()) {
                    Iterator itr = groupProps.keySet().iterator();
                    while(itr.hasNext()) {
                        String key = (String) itr.next();
                        Properties prop = (Properties) groupProps.get(key);
                        String groupDN = (String) prop.get("DISTINGUISHED_NAME");
                        String groupDomainName = (String)prop.get("DOMAIN_NAME");
                        if(!groupDomainName.equalsIgnoreCase(domainName)) {
                            ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
                            if(tempList == null) {
                                tempList = new ArrayList<String>();
                                removeOtherDomainGroups.put(groupDomainName, tempList);
                            }
                            tempList.add(groupDN);
                        } else {
                            remGroupList.add(groupDN);
                            String groupSID = (String) prop.get("SID_STRING");
                            String groupName = (String)prop.get("GROUP_NAME");  
                            sidVsDnMap.put(groupSID, groupDN);
                            removeFromGroupSidList.add(groupSID);
                            String groupDn = GroupHandler.getDN(groupSID,domainName);
                            removeFromGroupNameList.add(groupDn);
                        }
                    }
                } 
                }
                // If memberOf listed groups but none were collected for either list, the
                // not-authorized text is added. When memberOf is missing altogether the object is
                // reported as belonging to no group but the primary one, which memberOf does not
                // list.
                if(removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
                   if(message.length() != 0){
                      message.append(". ");
                   }
                   if(!groupDNList.isEmpty()){
                      message.append(new StringBuilder(rb.getString("groupmanagement.messages.not_authorized_remove_group")));
                   }
                }
            } 
            else {
                message.append(new StringBuilder(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary")));
            }
        } else if(!removeFromGroupSidList.isEmpty()) {
            Hashtable groupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
            if(!groupProps.isEmpty()) {
                Iterator itr = groupProps.keySet().iterator();
                while(itr.hasNext()) {
                    String groupDN = (String) itr.next();
                    Properties grpProps = (Properties) groupProps.get(groupDN);
                    String groupDomain = grpProps.getProperty("DOMAIN_NAME");
                    String groupSid = grpProps.getProperty("SID_STRING");
                    int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
                    sidVsGroupDnMap.put(groupSid, groupDN);
                    if(!groupDomain.equalsIgnoreCase(domainName)) {
                        if((groupType & 1) != 1) {
                            String groupName = grpProps.getProperty("GROUP_NAME");
                            ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
                            if(tempList == null) {
                                tempList = new ArrayList<String>();
                                removeOtherDomainGroups.put(groupDomain, tempList);
                            }
                            tempList.add(groupDN);
                            removeFromGroupNameList.remove(groupName);
                            removeFromGroupSidList.remove(groupSid);
                        }
                    }
                }
            }
        }
        // remGroupList is filled only by remove-all; if it holds more than 10,000 same-domain DNs
        // they are moved into task rows and taken off it, and removeOtherDomainGroups is written
        // to a second task and cleared.
        processDelayedTasks(delayedTaskDO, loginId, domainName, "admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group", new ArrayList<String>(), remGroupList , new Hashtable<String, ArrayList<Properties>>(), removeOtherDomainGroups, dn, sid);
        // Drops from the SID list each remove-all group whose DN processDelayedTasks took off
        // remGroupList, so a group handed to the background task is not also removed directly.
        Enumeration e = sidVsDnMap.keys();
        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)sidVsDnMap.get(key);
            if(!remGroupList.contains(value)) {
                removeFromGroupSidList.remove(key);
            }
        }
        System.out.println("removeFromGroupNameList "+removeFromGroupNameList + " removeFromGroupSidList "+removeFromGroupSidList);
        
        ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
        ArrayList nestedGrpList = new ArrayList();
        String groupModifyStatusMessage = "";
        
        // A single history entry whose value is the object's DN as a member, passed to each
        // modifyGroup call; fillAttribs later turns it into a memberOf entry listing the group DNs
        // for the audit.
        ArrayList list = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_VALUE",dn);
        p.put("ATTRIB_VALUE_COUNT",new Long(1));
        p.put("DATA_HANDLER_TYPE",new Long(3));
        p.put("ATTRIB_LDAP_NAME","member");
        p.put("DW_CONTROL_CODE",new Long(4));
        list.add(p);
        
        // For history data
        if(removeFromGroupSidList != null && !removeFromGroupSidList.isEmpty()) {
            handleErrorList = new ArrayList<Hashtable>();
            boolean flag = false;
            int removeFailCount = 0;
            HashSet<String> userMemberOfDNList = null;
            // For a chosen-groups removal with a known GUID, the object's current memberOf DNs are
            // loaded from the linked-attribute cache with the admin login, so groups the object is
            // not in are caught without a directory call.
            if (result.containsKey("OBJECT_GUID") && !isRemoveFromAllGroup) {
                Long uniqueId = ObjectUVHCache.getInstance().getUniqueId((String)result.get("OBJECT_GUID"));
                Long[] uniqueIds = new Long[] { uniqueId };
                String[] column = {"MEMBEROF_DN"};
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIds, CommonUtil.ADMIN_LOGIN_ID, domainName, column, LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE,Boolean.TRUE,"default");
                
                userMemberOfDNList = new HashSet<String>();
                ArrayList<Properties> props = linkedAttrProp.get(uniqueId);
                for (int i = 0; i < props.size(); i++) {
                    Properties prop = props.get(i);
                    String memberDN = (String) prop.get("MEMBEROF_DN");
                    userMemberOfDNList.add(memberDN);
                }
            }
            
            // Each group is removed in its own call, so one failure does not stop the rest;
            // removeFailCount and the error list feed the summary. A group absent from the cached
            // memberOf set raises a LocalizedException with code 80072035 and text "Already a
            // member", taking the same path as a directory failure.
            for(int index = 0; index < removeFromGroupSidList.size(); index++) {
                try{
                    if (userMemberOfDNList != null) {
                        String groupDN = (String) sidVsGroupDnMap.get(removeFromGroupSidList.get(index));
                        if (!userMemberOfDNList.contains(groupDN)) {
                            ArrayList error = new ArrayList();
                            Hashtable hashtable = new Hashtable();
                            hashtable.put("NATIVE_ERROR_MESSAGE", "Already a member");
                            hashtable.put("ERROR_CODE", "80072035");
                            error.add(hashtable);
                            throw new LocalizedException(error);
                        }
                    }
                    
                    ADHandlerForMgmt.modifyGroup(domainName,loginId,(String)removeFromGroupSidList.get(index),dn,list,null,true);
                }catch(LocalizedException le){
                    addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                    status = le.getMsgFromDetails(rb);
                    flag = true;
                    removeFailCount++;
                }catch(Exception ex)      {
                    message.append(ex.getMessage());
                    status = ex.getMessage();
                    removeFailCount++;
                    flag = true;
                }
            }
            // The summary gets the attempted count, the group DN list, the primary group and the
            // failure count.
            groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList,removeFromGroupSidList.size(), rb,removeFromGroupNameList,primaryGrp,"remove",removeFailCount);
            message.append(groupModifyStatusMessage);
            fillAttribs(list, "memberOf", removeFromGroupNameList);
        }

        if(!delayedTaskDO.isEmpty()){
            if(message.length() == 0){
                status = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
            }
            status += rb.getString("admp.mgmt.delayed_task.audit_msg");
            message.append(status);
        }
       
       // The listener is cast to CustomReportListener; when its first object id is 3 the audit is
       // for a computer named by column 3001, otherwise for a user named by column 1010.
       if(((CustomReportListener)listener).getObjectIds().get(0).equals(3)) {
    	    TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, 3001), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
    	} else {
    	    TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"),getValue(result,1010),domainName,list, new ArrayList(),new ArrayList(),  message.toString(), (Long) audit_info.get("object_id"), auditDataObj,rb); 
    	}
       addDelayedTask(delayedTaskDO,  (Long)audit_info.get("object_id"));
       return message.toString();
    }
     
     /**
      * Returns true when customData is null or its domainVsDelegatedGPOs map has no entry for the
      * domain, so without that data every GPO counts as delegated; otherwise the braced GUID
      * string must be in the domain's list.
      */
     static boolean isGPODelegated(Properties customData, String domainName, String gpcGuidStr) throws Exception {
    	boolean isDelegated = true;
    	if(customData != null && ((Properties)customData.get("domainVsDelegatedGPOs")).get(domainName) != null ) {
    		ArrayList delegatedGPOs = (ArrayList) ((Properties)customData.get("domainVsDelegatedGPOs")).get(domainName);
    		return delegatedGPOs.contains(gpcGuidStr);
    	}
    	else {
    		return isDelegated;
    	}
     }

    /**
     * Enables or disables a GPO's user and computer settings through ADHandlerGPO.gpoEnableDisable
     * after the delegation check. action is a bit set: bit 2 disables computer settings, bit 1
     * user settings. Menu 25 passes 3 (both off), 26 passes 2 (computer off, user on), 27 passes 1
     * (user off, computer on) and 24 passes 0 (both on).
     */
    public static String enableDisableGPO(Hashtable result,String domainName, Long loginId, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, Integer action, AdventNetResourceBundle rb,Properties customData) {
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
	ArrayList modifyAttributeList = new ArrayList();
    	String curGpcGuid=(String)result.get("OBJECT_GUID");
    	String gpcGuidStr = curGpcGuid;
    	// The native call gets the GUID without braces, while delegation is checked on the braced
    	// form kept in gpcGuidStr.
    	curGpcGuid=curGpcGuid.replaceAll("[{}]","");
    	ArrayList<String> gpcguid = new ArrayList<>();
    	gpcguid.add(curGpcGuid);
        try{
        	if(!isGPODelegated(customData,domainName,gpcGuidStr)) {
        		throw new Exception(rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
        	}
        	ArrayList<Properties> results=ADHandlerGPO.gpoEnableDisable(domainName,loginId,action,gpcguid);
        	
            String userconfig = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
            String computerconfig = "admp.ad_explorer.view_props.user.common.statmsg.enabled";
            
            if ((action.intValue() & 2) == 2)  {
                computerconfig="admp.ad_explorer.view_props.user.common.statmsg.disabled";
            }
            if ((action.intValue() & 1) == 1) {
                userconfig="admp.ad_explorer.view_props.user.common.statmsg.disabled";
            }
            // Each result with msgtype success adds two audit entries, for computer and user
            // settings, and collects its braced gpoid for the local status update; any other
            // result replaces the message with its msg key resolved through the bundle, so the
            // last failure wins.
            if (results!=null && results.size()>0) {
            	int resSize=results.size();
            	ArrayList<String> updateGpcGuids = new ArrayList<String>();
            	for(int i=0;i<resSize;i++) {
            		String msgtype=results.get(i).getProperty("msgtype");
            		String msg=results.get(i).getProperty("msg");
            		if(msgtype!=null && msgtype.equalsIgnoreCase("success")) {
            			updateGpcGuids.add("{"+results.get(i).getProperty("gpoid") + "}");
                        Properties p = new Properties();
                        p.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.comp_conf_settings"));
                        if (computerconfig.equals("admp.ad_explorer.view_props.user.common.statmsg.disabled")) {
                            p.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
                        } else {
                            p.put("ATTRIB_VALUE",rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
                        }
                        modifyAttributeList.add(p);
                        p = new Properties();
                        p.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.user_conf_settings"));
                        if (userconfig.equals("admp.ad_explorer.view_props.user.common.statmsg.disabled")) {
                            p.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled"));
                        } else {
                            p.put("ATTRIB_VALUE", rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled"));
                        }
                        modifyAttributeList.add(p);
            		}
            		else{
            			errorMessage = rb.getString(msg);
            		}
            	}
            	// The local GPO status is refreshed only for GPOs the handler reported as changed,
            	// with the action code passed as text.
            	if(updateGpcGuids.size() > 0){
            		GPOMgmtHandler.updateGpoStatus(updateGpcGuids, userconfig, computerconfig, ""+action, domainName);
            	}
            }
        } catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        } catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditGPOModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.enable_disable_gpos"),getValue(result,6022),domainName,modifyAttributeList,new ArrayList(),new ArrayList(),errorMessage.toString(),(Long) audit_info.get("object_id"), auditDataObj,rb);
        return errorMessage;
    }

    /**
     * Deletes a GPO by the DN in column mgmtIds[0], after a delegation check on its OBJECT_GUID.
     * The audit names it by the display name in column 6022, or by the DN when that cell is
     * absent, and carries no attribute changes.
     */
    public static String deleteGPO(Hashtable result,ArrayList attributeList,String domainName,Long loginId,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj,AdventNetResourceBundle rb, Properties customData) {
        String errorMessage = rb.getString("admp.mgmt.common.text.successfully_deleted");
        ArrayList modifyAttributeList=new ArrayList();
        String gpDn = (String)result.get(mgmtIds[0]);
        String displayName = null;
        if (result.get(6022)!=null) {
        	displayName=(String) result.get(6022);
        }else{
        	displayName=gpDn;
        }
        try{
        	if(!isGPODelegated(customData,domainName,(String)result.get("OBJECT_GUID"))) {
        		throw new Exception(rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
        	}
        	ADHandlerGPO.deleteGPO(domainName,loginId,gpDn);

        }
        catch(LocalizedException e) {
            e.printStackTrace();
            errorMessage = e.getMessage(rb);
            System.out.println("LocalizedException: - " + errorMessage);
        }
        catch(Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        TechAuditAPI.getInstance().auditObjectModification(loginId,rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos"),rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.delete_gpo"),displayName,domainName,modifyAttributeList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),errorMessage,(Long) audit_info.get("object_id"), auditDataObj,rb);

        return errorMessage;
    }

    /**
     * Resets one user's password from form options, then sets pwdLastSet for must-change or not,
     * and audits with the password masked. errorMessage stays null while every step succeeds; the
     * first failure is kept and later steps check for null before acting, so after a failed reset
     * no pwdLastSet change is sent. A null message becomes the success text at the end.
     */
    public static String resetUserPassword(Hashtable result,ArrayList attributeList,String domainName, String dn, Long loginId, int[] mgmtIds, Hashtable audit_info,
            DataObject auditDataObj,AdventNetResourceBundle rb, AdmpInput admpInput, HashSet<Long> action_ids) {
        String errorMessage = null;
        String password="";
        boolean isGeneratePwd = false;
        String changePasswordAtNextLogin="false";
        String samAccountName = getValue(result,mgmtIds[4]);
    	ArrayList logAttributeList = new ArrayList();
    	ArrayList setAttributeList = new ArrayList();
    	List<String> actionIdList = new ArrayList<>();
        try {
            String sid = getValue(result, mgmtIds[1]);
            // The resetPassword option carries both choices: its selected flag asks for a
            // generated password and its value holds a typed one. mustChangePassword is kept as
            // text and compared with "true" later.
            if(admpInput.getIsMultiple()){
                ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
                for(FcOption fcOption : fcOptionList){
                	if (fcOption.getLabel().equalsIgnoreCase("resetPassword")) {
                    	isGeneratePwd = fcOption.getIsSelected();
                    	password = fcOption.getValue();
                    } 
                    
                    if (fcOption.getLabel().equalsIgnoreCase("mustChangePassword")){
                        changePasswordAtNextLogin=fcOption.getValue();
                    }
                }
            }       
            
            // A generated password follows the policy loaded by setPolicyDetails. A blank typed
            // password is allowed only when the login holds BLANK_PWD_ACTIONID; otherwise access
            // is denied and no password is set.
            if (isGeneratePwd) {
                PasswordPolicy pwdPolicy = new PasswordPolicy();
                pwdPolicy.setPolicyDetails();
                password = PasswordGenerator.generatePassword( pwdPolicy , rb);
            } else if(password.isEmpty() && !action_ids.contains(MgmtActionIdConstants.BLANK_PWD_ACTIONID)) { // leaving the password blank.Checking authorization for adding this feature via action_id.
            	errorMessage = rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied");
            }
 
            if(errorMessage == null){
            try{
                // The password is set in the directory and then passed to
                // UserHandler.updatePassword; only when both succeed is the reset action id
                // reported.
                ADHandlerForMgmt.setPassword(domainName,loginId, sid, dn, password);
                UserHandler.updatePassword(domainName,sid,password);
                actionIdList.add(DelegationUtil.RESET_PASSWORD_ACTIONID.toString());
            }
            catch(LocalizedException le) {
                le.printStackTrace();
               errorMessage =  rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + le.getMessage(rb);
            }
	catch(Exception ex) {
                errorMessage =  rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage();
                ex.printStackTrace();
            }
           Properties logProp = new Properties();
           logProp.put("ATTRIB_LDAP_NAME", "password");
           // the audit trail records that a password was set, never the password itself
           logProp.put("ATTRIB_VALUE", "********");
           logAttributeList.add(logProp);
          }
          // pwdLastSet 0 asks for a change at next logon, and -1, which Active Directory replaces
          // with the current time, clears that requirement. Must-change is refused with a message
          // when the user cannot change the password or it never expires; those checks run only if
          // no error occurred yet.
          Properties logProp = new Properties();
          logProp.put("ATTRIB_LDAP_NAME", "pwdLastSet");
          Properties p = new Properties();
          p.put("DATA_HANDLER_TYPE",new Long(10));
          p.put("ATTRIB_VALUE_COUNT",new Long(1));
          p.put("ATTRIB_LDAP_NAME","pwdLastSet");
          
          
          if(changePasswordAtNextLogin.equalsIgnoreCase("true")) {
               logProp.put("ATTRIB_VALUE", new Long(0));		
               if(errorMessage == null && ADHandlerForMgmt.checkCantChangePassword(domainName,loginId,samAccountName,dn)){
                    errorMessage = rb.getString("client.reports.ReportMgmtHandler.user_cannot_change_password_is_already_set_to_this_user");
               } else if(errorMessage == null && ADHandlerForMgmt.checkPasswordNeverExpires(domainName,loginId,sid, dn)){
                    errorMessage = rb.getString("client.reports.ReportMgmtHandler.password_never_expires_is_already_set_to_this_user");
               } else {
                    p.put("ATTRIB_VALUE",new Long(0));	
                    setAttributeList.add(p);
               }
          } else {
               p.put("ATTRIB_VALUE",new Long(-1));
               setAttributeList.add(p);
               logProp.put("ATTRIB_VALUE", new Long(-1));
          }
	  logAttributeList.add(logProp);
          logProp = new Properties();
          // The audit notes whether the password was generated or typed, using localized labels.
          logProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.common.attrib_disp_name.pwd_type"));
          if(isGeneratePwd){
        	  logProp.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
          }
          else{
        	  logProp.put("ATTRIB_VALUE",rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
          }
          logAttributeList.add(logProp);
          // The pwdLastSet change is sent only if every earlier step succeeded; on success action
          // id 1012 is reported with it.
          if (errorMessage == null) {
	            try {
	                ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, null,setAttributeList, new ArrayList(), new ArrayList(),attributeList,null);
                            actionIdList.add("1012");
	            } catch(LocalizedException le) {
	                le.printStackTrace();
	                errorMessage = le.getMessage(rb);
	            } catch(Exception ex) {
	                ex.printStackTrace();
	                errorMessage = ex.getMessage();
	            }
           }	               
      } catch(Exception ex) {
          // Anything thrown outside the inner handlers, such as by the pwdLastSet checks, is
          // reported with the reset-error prefix.
          errorMessage = rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd") + ex.getMessage();
          ex.printStackTrace();
      }	               
      
          audit_info.put("actionIdList", actionIdList);
          audit_info.put("password", password);
          errorMessage = (errorMessage == null) ? rb.getString("admp.mgmt.common.statmsg.successfully_modified") : errorMessage;
          TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password"),samAccountName, domainName, logAttributeList, null , null, errorMessage.toString(), (Long) audit_info.get("object_id") , auditDataObj,rb);

          return errorMessage;
    }
    
    /**
     * Adds members to the group named by the row's DN, whose SID comes from the SID table; member
     * DNs come from the form. Members in the same domain or the same forest are added in one
     * modifyGroupsWithUserDNList call; members whose domain lies in another forest are added by
     * SID through addCrossForestMembers, which needs a trust type of at least 2.
     */
    public static String addGroupMembers(Hashtable result,ArrayList attributeList,String domainName,Long loginId,NativeListener listener,int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb,AdmpInput admpInput, ArrayList ouList) throws Exception {
        String dn = getValue(result,mgmtIds[0]);
       StringBuffer message= new StringBuffer();
       List<String> actionIdList = new ArrayList<>();
       actionIdList.add("1097");
        String sid = SidTableUtil.getSIDFromDN(dn,domainName);// dn is group dn
        ArrayList groupSidList = new ArrayList();
        groupSidList.add(sid);
        ArrayList memberDNList = new ArrayList();
        
        if(admpInput.getIsMultiple()){
            ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
            for(FcOption fcOption : fcOptionList){
            	memberDNList.add(fcOption.getValue());
            }
        }
        
        ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
        ArrayList memberList = new ArrayList();
        ArrayList otherDomainMemberSidList = new ArrayList();
        String otherDomainName= "";

        // if domainname is not matching.. only cross-forest group can be added
        String groupModifyStatusMessage = "";
        // Pre process the other domain members
        if(memberDNList != null && memberDNList.size() > 0) {
            // A member goes to the cross-forest list only when its domain differs from the group's
            // and lies in another forest; same-forest members from other domains, and members
            // whose domain cannot be derived, are added like local ones. otherDomainName keeps the
            // domain of the last cross-forest member, used for the forest and trust lookup below.
            for(int member = 0; member < memberDNList.size(); member++) {
                String memberDN = (String)memberDNList.get(member);
                String memberDomainName = DomainUtil.getDomainNamefromDN(memberDN);
                if(memberDomainName != null && !memberDomainName.equalsIgnoreCase(domainName) && !ForestHandler.getForestId(domainName).equals(ForestHandler.getForestId(memberDomainName))) {
                        String memberSid = SidTableUtil.getSIDFromDN( memberDN , memberDomainName );
                            otherDomainName = memberDomainName;
                            otherDomainMemberSidList.add( memberSid );
                } else {
                    memberList.add(memberDNList.get(member));
                }
            }
        }
        
        // start add to group
        ArrayList list = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_VALUE",memberList);
        p.put("ATTRIB_VALUE_COUNT",new Long(memberList.size()));
        p.put("DATA_HANDLER_TYPE",new Long(1));
        p.put("ATTRIB_LDAP_NAME","member");
        p.put("DW_CONTROL_CODE",new Long(3));
        list.add(p);  // For history data
        
        // errorFlag counts WARNING results across both the local and the cross-forest add; the
        // summary uses it with the local member count.
        int errorFlag = 0;
        if(memberList.size() > 0) {
            try {
                // The last argument is false here, where removeGroupMembers passes true to the
                // same method.
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(domainName, loginId, groupSidList, dn, memberList,false);
                for(int index=0;index < memberList.size();index++){
                    String errorSeverity = errHdlr.getSeverityLevel(memberList.get(index));
                    if(errorSeverity!=null && errorSeverity.equals("WARNING")){
                        Hashtable errorDetails = errHdlr.getErrorDetails(memberList.get(index));
                        if(errorDetails!=null){
                            handleErrorList.add(errorDetails);
                        }
                        errorFlag++;                        
                    }                    
                }
            } catch(LocalizedException le) {
                addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
            } catch(Exception ex) {
                message.append(ex.getMessage());
                if(ex.getMessage() != null) {
                    ex.printStackTrace();
                }
            }
        }
        
        
        // The forest id and trust type of otherDomainName are looked up and held in forestCache
        // for the rest of this call.
        if(!otherDomainMemberSidList.isEmpty()){
            boolean isCrossForest = false;
            Hashtable<String, Hashtable> forestCache = new Hashtable<String, Hashtable> ();
            String defNC = DomainUtil.getDefaultNamingContext( otherDomainName );
            Long forestId = ForestHandler.getForestId(domainName);
            Long tempForestId = 0L;
            int trustType = 0;

            Hashtable cachedDetails = forestCache.get(defNC);
            if(cachedDetails == null) {
                cachedDetails = new Hashtable();
                forestCache.put(defNC, cachedDetails);
                tempForestId = ForestHandler.getForestId(otherDomainName);
                trustType = DomainUtil.getTrustType(otherDomainName, domainName);
                cachedDetails.put("forestId", tempForestId);
                cachedDetails.put("trustType", trustType);
            }
            tempForestId = (Long) cachedDetails.get("forestId");
            trustType = (Integer) cachedDetails.get("trustType");

            if(!forestId.equals(tempForestId)) {
                isCrossForest = true;
            }

            if(isCrossForest) { 
                try {
                    ArrayList tempList = new ArrayList();
                    tempList.add(dn);
                    
                    // The trust type must be 2 or more for the cross-forest add; a lower value
                    // raises the trust-type error text, which lands in the message.
                    if(trustType >= 2 ) {
                        NativeError errHdlr = ADHandler.addCrossForestMembers(domainName, loginId, dn, otherDomainMemberSidList,false);
                        // Warnings from the cross-forest add are looked up by the group DN, the
                        // only entry in tempList.
                        for(int index=0;index < tempList.size();index++) {
                            String errorSeverity = errHdlr.getSeverityLevel(tempList.get(index));
                            if(errorSeverity!=null && errorSeverity.equals("WARNING")){
                                Hashtable errorDetails = errHdlr.getErrorDetails(tempList.get(index));
                                if(errorDetails!=null){
                                    handleErrorList.add(errorDetails);
                                }
                                errorFlag++;                        
                            }
                        }
                    } else {
                        throw new Exception(rb.getString("admp.mgmt.delayed_task.member_of.on_way_trust_type_error_msg"));
                    }
                } catch(LocalizedException le) {
                    addErrorMsgDetails(handleErrorList,le.getErrorMsgList());
                } catch(Exception ex) {
                    message.append(ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // The summary from handleModifyGroupError is used only when no exception text was already
        // added to message, so a raised error replaces the summary rather than joining it.
        groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList,memberList.size(), rb, new ArrayList(),"","add",errorFlag);
        if(message == null || message.length() == 0) {
        	message.append(groupModifyStatusMessage);
        }
        audit_info.put("actionIdList", actionIdList);
        System.out.println("addGroupMembers Final status message " + message + " for the DN " + dn);
        TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"), getValue(result, 2001), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj,rb);
        return message.toString();  
              
    }
    
    /**
     * Removes members from the group named by the row's DN, whose SID comes from the SID table.
     * Member DNs come from the form, or with isRemoveAllGroup also from the group's member
     * attribute, keeping only members that pass the delegated OU and exclude map. Same-domain
     * members are removed in one call; members from other domains are removed by their foreign
     * security principal DN in the group's domain.
     */
    public static String removeGroupMembers(Hashtable result, ArrayList attributeList,
            String domainName, Long loginId, NativeListener listener, int[] mgmtIds, Hashtable audit_info, DataObject auditDataObj, AdventNetResourceBundle rb, AdmpInput admpInput, ArrayList ouList, HashMap ouAndExcludeMap) throws Exception {
       String dn = getValue(result, mgmtIds[0]);
       StringBuffer message= new StringBuffer();
       List<String> actionIdList = new ArrayList<>();
       actionIdList.add("1099");
        String sid = SidTableUtil.getSIDFromDN(dn, domainName);// dn is group dn
        Boolean isRemoveFromAllGroup = false;
        ArrayList groupSidList = new ArrayList();
        groupSidList.add(sid);
        ArrayList memberDNList = new ArrayList();
        if (admpInput.getIsMultiple()) {
            ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
            for (FcOption fcOption : fcOptionList) {
                if (fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
                    isRemoveFromAllGroup = Boolean.parseBoolean(fcOption.getValue());
                    continue;
                }
                memberDNList.add(fcOption.getValue());
            }
        }
        // Remove-all keeps any DNs already chosen in the form and appends the authorized current
        // members; it also reports action id 1101.
        if(isRemoveFromAllGroup) {
            actionIdList.add("1101");
            ArrayList<String> attrList = new ArrayList<String>();
            attrList.add("member");
	    	Properties prop = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, attrList, true, null);
	    	ArrayList membersDNList = (ArrayList) prop.get("member");
	    	for (int i = 0; i < membersDNList.size(); i++) {
	    		String memberDN = (String) membersDNList.get(i);
	    		//Put the condition to check authorization of member object by verifying its OU.
	    		if(HelpdeskUtil.isAuthorizedObject(memberDN, ouAndExcludeMap)) {
	    			memberDNList.add(memberDN);
	    		}
	    	}
	    	if(memberDNList == null) {
	    		message.append(rb.getString("admp.mgmt.grp_mgmt.single_grp_mod.alert_no_members_for_selected_group"));
	    		return message.toString();
	    	}
        }
        ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
        ArrayList memberList = new ArrayList();
        Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
        // Members whose domain differs from the group's are stored in removeOtherDomainGroups with
        // the member DN as key; the loop further down reads each key back as a member DN.
        // Same-domain members, and members whose domain cannot be derived, go to memberList.
        if (memberDNList != null && memberDNList.size() > 0) {
            for (int member = 0; member < memberDNList.size(); member++) {
                String memberDN = (String) memberDNList.get(member);
                String memberDomainName = DomainUtil.getDomainNamefromDN(memberDN);
                if (memberDomainName != null && !memberDomainName.equalsIgnoreCase(domainName)) {
                    ArrayList tempList = removeOtherDomainGroups.get(memberDomainName);
                    if (tempList == null) {
                        tempList = new ArrayList();
                        removeOtherDomainGroups.put((String) memberDNList.get(member), tempList);
                    }
                    tempList.add(memberDN);
                } else {
                    memberList.add(memberDNList.get(member));
                }
            }
        }
        String groupModifyStatusMessage = "";
        // start remove from group
        ArrayList list = new ArrayList();
        Properties p = new Properties();
        p.put("ATTRIB_VALUE", memberList);
        p.put("ATTRIB_VALUE_COUNT", new Long(memberList.size()));
        p.put("DATA_HANDLER_TYPE", new Long(1));
        p.put("ATTRIB_LDAP_NAME", "member");
        p.put("DW_CONTROL_CODE", new Long(3));
        list.add(p);  // For history data
        int errorFlag = 0;
        if (memberList.size() > 0) {
            try {
                NativeError errHdlr = ADHandlerForMgmt.modifyGroupsWithUserDNList(domainName, loginId, groupSidList, dn, memberList, true);
                for (int index = 0; index < memberList.size(); index++) {
                    String errorSeverity = errHdlr.getSeverityLevel(memberList.get(index));
                    if (errorSeverity != null && errorSeverity.equals("WARNING")) {
                        Hashtable errorDetails = errHdlr.getErrorDetails(memberList.get(index));
                        if (errorDetails != null) {
                            handleErrorList.add(errorDetails);
                        }
                        errorFlag++;
                    }
                }
            } catch (LocalizedException le) {
                addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
            } catch (Exception ex) {
                message.append(ex.getMessage());
                ex.printStackTrace();
            }
        }
        // For each foreign member a value CN=<member SID>,CN=ForeignSecurityPrincipals,<group
        // domain naming context> is built, the form Active Directory uses for a principal from
        // another domain inside a group's domain. All are sent in one modifyGroup call on the
        // group's domain, made only when the last SID and the group's domain are non-empty.
        if (!removeOtherDomainGroups.isEmpty()) {
            String groupDomain = "";
            String memberSid = "";
            Enumeration e = removeOtherDomainGroups.keys();
            ArrayList otherDomainList = new ArrayList();
            while (e.hasMoreElements()) {
                String memberDN = (String) e.nextElement();
                groupDomain = DomainUtil.getDomainNamefromDN(dn);
                memberSid = SidTableUtil.getSIDFromDN(memberDN, DomainUtil.getDomainNamefromDN(memberDN));
                String fspDN = "CN=" + memberSid + ",CN=ForeignSecurityPrincipals," + DomainUtil.getDefaultNamingContext(groupDomain);
                p = new Properties();
                p.put("ATTRIB_VALUE", fspDN);
                p.put("ATTRIB_VALUE_COUNT", new Long(1));
                p.put("DATA_HANDLER_TYPE", new Long(3));
                p.put("ATTRIB_LDAP_NAME", "member");
                p.put("DW_CONTROL_CODE", new Long(4));
                otherDomainList.add(p);
            }
            if (!memberSid.equalsIgnoreCase("") && !groupDomain.equalsIgnoreCase("")) {
                try {
                    ADHandlerForMgmt.modifyGroup(groupDomain, loginId, sid, dn, otherDomainList, null, false);
                } catch (LocalizedException le) {
                    addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
                } catch (Exception ex) {
                    message.append(ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // Summarized with the same-domain member count; as in addGroupMembers, exception text
        // already in message takes precedence over the summary.
        groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, memberList.size(), rb, new ArrayList(), "", "remove", errorFlag);
        if (message == null || message.length() == 0) {
            message.append(groupModifyStatusMessage);
        }
        audit_info.put("actionIdList", actionIdList);
        System.out.println("removeGroupMembers Final status message " + message + " for the DN " + dn);
        TechAuditAPI.getInstance().auditGroupModification(loginId, rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"), getValue(result, 2001), domainName, list, new ArrayList(), new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb);
        return message.toString();
    }
    
    /**
     * Reads a row cell by column id; an absent cell or the text "null" or "-" in any case becomes
     * an empty string, so callers never get null. The cast means a cell holding a non-String value
     * throws ClassCastException.
     */
    public static String getValue(Hashtable h, int i) {
        return getValue(h, new Integer(i));
    }
    public static String getValue(Hashtable h, Integer i) {
        String s = (String) h.get(i);
        if (s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("-") ) {
            s = "";
        }
        return s;
    }
    
    /**
     * Rewrites the first history entry in place for the audit: the attribute name is set to
     * attribName; a String value replaces ATTRIB_VALUE, an ArrayList replaces it too and sets
     * ATTRIB_VALUE_COUNT to 2, and any other value leaves the old value in place. A null or empty
     * list is left untouched.
     */
    public static void fillAttribs(ArrayList list,String attribName,Object attribValue){
        if(list != null && list.size() > 0){
            Properties prop = (Properties)list.get(0);
            prop.put("ATTRIB_LDAP_NAME",attribName);
            if(attribValue instanceof String){
                prop.put( "ATTRIB_VALUE",attribValue.toString());
            }
            else if(attribValue instanceof ArrayList){
                prop.put("ATTRIB_LDAP_NAME",attribName);
                prop.put("ATTRIB_VALUE_COUNT",2L);
                prop.put("ATTRIB_VALUE",attribValue);
            }
        }
    }
    
    /**
     * Appends each native error entry to the handler's list; null or empty input adds nothing.
     */
    private static void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList,ArrayList nativeErrorMsgList){
        if(nativeErrorMsgList!=null && !nativeErrorMsgList.isEmpty()){
           for(int count=0;count<nativeErrorMsgList.size();count++){
            handlerErrorMsgList.add((Hashtable)nativeErrorMsgList.get(count));
           }
        }
    }
    
    /**
     * Fills delayedTaskDO with background task rows for group changes not made directly. Task 1 is
     * built when groupList or removeList holds more than 10,000 DNs; task 2 when other-domain adds
     * or removals exist or a remove-all was seen. Each DN written to a task is taken off the
     * caller's list, and both Hashtables are cleared once written, so afterwards the caller's
     * collections hold only what remains for direct processing. Exceptions are printed and
     * swallowed, keeping whatever rows were added.
     */
    private static boolean processDelayedTasks(DataObject delayedTaskDO, Long loginId, String domainName, String actionName, ArrayList<String> groupList, ArrayList<String> removeList , Hashtable<String, ArrayList<Properties>> otherDomainGroups, Hashtable<String, ArrayList<String>> toBeRemovedGroups, String objectDN, String objectSid) {
        boolean hasDelayedTask = Boolean.FALSE; // by default assuming that no delayed task present
        boolean isRemoveAll = Boolean.FALSE;
        try {
            String sourceAction = "admp.mgmt.delayed_task.report_mgmt_task";
            // E.g. 10,001 DNs in groupList start a task while exactly 10,000 do not; removeList
            // may be null.
            if(groupList.size() > 10000 || (removeList != null && removeList.size() > 10000)) {
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID",loginId);
                r.set("SOURCE_ACTION",sourceAction);
                r.set("ACTION_NAME",actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID",Integer.valueOf(1));
                delayedTaskDO.addRow(r);
                // fillGeneratedValues assigns the generated keys, so TASK_QUEUE_ID can be read
                // back and used by the input rows that follow; it is called again after each
                // input-detail row whose TASK_INPUT_ID is needed.
                DataAccess.fillGeneratedValues(delayedTaskDO);
                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                
                fillDelayedTaskInputDetails(delayedTaskDO,domainName, delayedTaskId,objectDN,objectSid); 
                //add to Domain
                if(!groupList.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","ADD_GROUPS");
                    r.set("VALUE","");
                    r.set("IS_MULTIPLE_VALUE",Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);

                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    // Iterates a clone because each DN is removed from groupList as its row is
                    // written; every DN moves into the task under the one ADD_GROUPS input.
                    ArrayList tempList = (ArrayList) groupList.clone();
                    for(Object obj : tempList) {
                        String dn = (String) obj;
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        groupList.remove(dn);
                        delayedTaskDO.addRow(r);
                        }
                    }
                //remove from the domain .. check if all domain or current domain

                if(removeList != null && !removeList.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","REMOVE_GROUPS");
                    r.set("IS_MULTIPLE_VALUE",Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);

                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    // Only same-domain DNs move to the task and leave removeList; other-domain DNs
                    // stay. A value of "true" sets the remove-all flag and stops the loop, which
                    // leads to the cross-domain task below.
                    ArrayList tempList = (ArrayList) removeList.clone();
                    for(Object obj : tempList) {
                        String dn = (String) obj;
                        String groupDomain = DomainUtil.getDomainNamefromDN(dn);
                        if(!groupDomain.equalsIgnoreCase(domainName)) {
                            continue;
                        } 
                        if(dn.equalsIgnoreCase("true")) {
                            isRemoveAll = Boolean.TRUE;
                            break;
                    }
                        r = new Row("BackgroundTaskMultiInputDetails");
                        r.set("TASK_INPUT_ID", taskInputId);
                        r.set("VALUE", dn);
                        removeList.remove(dn);
                        delayedTaskDO.addRow(r);
                    }
                }
            }
            
//check if any group is present in different domain
            if(!otherDomainGroups.isEmpty() || !toBeRemovedGroups.isEmpty() || isRemoveAll) {
                // Task 2 covers cross-domain adds and removals. ADD_DOMAINS stores the domain list
                // as text without brackets, e.g. [a.corp, b.corp] becomes "a.corp, b.corp".
                Row r = new Row("ADSMBackgroundTaskQueue");
                r.set("LOGIN_ID",loginId);
                r.set("SOURCE_ACTION",sourceAction);
                r.set("ACTION_NAME",actionName);
                r.set("DOMAIN_NAME", domainName);
                r.set("TASK_ID",Integer.valueOf(2));
                delayedTaskDO.addRow(r);
                DataAccess.fillGeneratedValues(delayedTaskDO);

                Long delayedTaskId = (Long) r.get("TASK_QUEUE_ID");
                fillDelayedTaskInputDetails(delayedTaskDO,domainName, delayedTaskId,objectDN,objectSid);
                //add to Domain
                if(!otherDomainGroups.isEmpty()) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","ADD_GROUPS");
                    r.set("VALUE","");
                    r.set("IS_MULTIPLE_VALUE",Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);

                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    ArrayList<String> addDomains = new ArrayList<String>();
                    Enumeration<String> k = otherDomainGroups.keys();
                    while(k.hasMoreElements()) {
                        String domName = k.nextElement();
                        if(!addDomains.contains(domName)) {
                            addDomains.add(domName);
                        }
                        ArrayList<Properties> propList = otherDomainGroups.get(domName);
                        Iterator<Properties> itr = propList.iterator();
                        while(itr.hasNext()) {
                            Properties prop = itr.next();
                            String dn = prop.getProperty("DISTINGUISHED_NAME");
                            r = new Row("BackgroundTaskMultiInputDetails");
                            r.set("TASK_INPUT_ID", taskInputId);
                            r.set("VALUE", dn);
                            delayedTaskDO.addRow(r);
                        }
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","ADD_DOMAINS");
                    String domainStr = addDomains.toString();
                    r.set("VALUE",domainStr.substring(1,domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE",Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                    otherDomainGroups.clear();
                }
                //remove from domain
                if(!toBeRemovedGroups.isEmpty() || isRemoveAll) {
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","REMOVE_GROUPS");
                    // REMOVE_GROUPS stores the number of domains in toBeRemovedGroups as its
                    // value. For remove-all an isRemoveAll row is added and the domain list is
                    // every trusted domain from getTrustedDomainList; otherwise it is the domains
                    // keyed in toBeRemovedGroups, each group DN becoming a multi-value row and
                    // leaving removeList.
                    r.set("VALUE",toBeRemovedGroups.size());
                    r.set("IS_MULTIPLE_VALUE",Boolean.TRUE);
                    delayedTaskDO.addRow(r);
                    DataAccess.fillGeneratedValues(delayedTaskDO);

                    Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                    ArrayList<String> removeDomains =  new ArrayList<String>();
                    if(isRemoveAll) {
                        r = new Row("BackgroundTaskInputDetails");
                        r.set("TASK_QUEUE_ID", delayedTaskId);
                        r.set("ATTRIB_NAME","isRemoveAll");
                        r.set("VALUE","true");
                        delayedTaskDO.addRow(r);
                        ArrayList<Properties> trustedDomainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
                        for(Properties domainProp : trustedDomainList) {
                         String trustedDomain = domainProp.getProperty("DOMAIN_NAME");
                            removeDomains.add(trustedDomain);
                        }
                    } else {
                        Enumeration<String> k = toBeRemovedGroups.keys();
                        while(k.hasMoreElements()) {
                            String domName = k.nextElement();
                            if(!removeDomains.contains(domName)) {
                                removeDomains.add(domName);
                            }
                            ArrayList<String> tempList = toBeRemovedGroups.get(domName);
                            Iterator<String> itr = tempList.iterator();
                            while(itr.hasNext()) {
                                String grpDN = itr.next();
                                r = new Row("BackgroundTaskMultiInputDetails");
                                r.set("TASK_INPUT_ID", taskInputId);
                                r.set("VALUE", grpDN);
                                removeList.remove(grpDN);
                                delayedTaskDO.addRow(r);
                            }
                        }
                    }
                    r = new Row("BackgroundTaskInputDetails");
                    r.set("TASK_QUEUE_ID", delayedTaskId);
                    r.set("ATTRIB_NAME","REMOVE_DOMAINS");
                    String domainStr = removeDomains.toString();
                    r.set("VALUE",domainStr.substring(1,domainStr.length()-1));
                    r.set("IS_MULTIPLE_VALUE",Boolean.FALSE);
                    delayedTaskDO.addRow(r);
                    toBeRemovedGroups.clear();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    return hasDelayedTask;
    }
    
    /**
     * Writes identifying rows for a task: objectSID when a SID is given, distinguishedName when a
     * DN is given, and always OBJECT_NAME, resolved from the SID first, then from the DN, and
     * empty when neither is given.
     */
    private static void fillDelayedTaskInputDetails(DataObject delayedTaskDO, String domainName, Long delayedTaskId, String objectDN, String objectSid) throws Exception {
        String objectName = "";
        Row r = new Row("BackgroundTaskInputDetails");
        if(objectSid != null && !objectSid.isEmpty()) {
            objectName = CommonUtil.getNameFromID(objectSid, domainName, true);
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME","objectSID");
            r.set("VALUE",objectSid);
            delayedTaskDO.addRow(r);

        }
        if(objectDN != null && !objectDN.isEmpty()) {
            if(objectName.isEmpty()) {
                objectName = StrUtil.getNameFromDN(objectDN);
            }
            r = new Row("BackgroundTaskInputDetails");
            r.set("TASK_QUEUE_ID", delayedTaskId);
            r.set("ATTRIB_NAME","distinguishedName");
            r.set("VALUE",objectDN);
            delayedTaskDO.addRow(r);
        }
        r = new Row("BackgroundTaskInputDetails");
        r.set("TASK_QUEUE_ID", delayedTaskId);
        r.set("ATTRIB_NAME","OBJECT_NAME");
        r.set("VALUE",objectName);
        delayedTaskDO.addRow(r);    }
    
    /**
     * Stamps each queue row with the object id and queue time, then queues the rows as one
     * MemberOfTask; action name and source keep what processDelayedTasks set. Null or empty task
     * objects are skipped, and errors are printed without reaching the caller.
     */
    private static void addDelayedTask(DataObject delayedTaskDO, Long object_id) {
        try {
        	if((delayedTaskDO != null) && !delayedTaskDO.isEmpty()) {
        		Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
        		while(itr.hasNext()) {
        			Row r = (Row) itr.next();
                    r.set("OBJECT_ID", object_id);
                    r.set("QUEUED_TIME",System.currentTimeMillis());
                }
        		DelayedTask task = new MemberOfTask(delayedTaskDO);
        		BGTaskUtil.addToQueue(task);
        	}
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
