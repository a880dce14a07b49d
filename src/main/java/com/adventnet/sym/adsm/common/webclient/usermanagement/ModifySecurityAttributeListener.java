/*
 * Applies account-expiry and enable/disable changes to one directory user during bulk or
 * report-driven management. Both public entry points reduce their input to layout Properties and
 * pass them to the private modifyUser. That method checks delegation for each requested action and
 * builds a set-attribute list for accountExpires and an OR/AND mask entry for userAccountControl.
 * It then sends them through ADHandlerForMgmt.modifyUser, runs disable-policy tasks when a disable
 * was applied, and audits the outcome. Per-call state lives in instance fields (isDisableAction,
 * actionIdList, delayedTaskDO, guidVsPolicyStatusMap and rb), so calls on one instance must not
 * overlap.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Modifies the security attributes of a user
 * (account expiry, account enable/disable).
 */
public class ModifySecurityAttributeListener extends ModifyUserListener {
	
	/**
	 * Reset at the start of every private modifyUser call and set true only when an authorized
	 * disable is queued; it decides whether disable-policy tasks run after the directory update.
	 */
	private boolean isDisableAction = false;
    /**
     * Sets the inherited report id and marks this listener as bulk layout management.
     */
    public ModifySecurityAttributeListener() {
		reportId = new Integer(1002);
		isLayoutBulkMgmt = true;
	}
	

    /**
     * Enables or disables a user depending on the management id in the input.
     * @param result
     * @param attributeList
     * @param admpInput
     * @param listener
     * @param domainName
     * @param loginID
     * @param audit_info
     * @param auditDataObj
     * @return
     */
    @Override
    public String modifyUser(Hashtable result,ArrayList attributeList,AdmpInput admpInput,NativeListener listener,
			String domainName,Long loginID,Hashtable audit_info,DataObject auditDataObj) {
		Properties props = new Properties();
		// A non-numeric value makes parseLong throw out of this method. Any id other than the two
		// checked leaves props empty, so the private method finds no change and returns the
		// unable-to-modify message.
		Long mgmtID = Long.parseLong(admpInput.getValue());
		if(mgmtID.equals(RVCConstants.RV_MGMT_DISABLEUSER_ID)) {
			// The private method reads "2" as disable and "1" as enable; "0" or absent means no
			// change.
			props.put("accountEnableDisable", "2");
		} else if(mgmtID.equals(RVCConstants.RV_MGMT_ENABLEUSER_ID)) {
			props.put("accountEnableDisable", "1");
		}
		return modifyUser(result,attributeList,props,listener,domainName,loginID,audit_info,auditDataObj);
	}
	
	
	/**
	 * Modifies the user with the given layout properties.
	 * @param result
	 * @param attributeList
	 * @param bean
	 * @param layoutProps
	 * @param domainName
	 * @param loginID
	 * @param audit_info
	 * @param auditDataObj
	 * @return
	 */
	@Override
	public String modifyUser(Hashtable result,ArrayList attributeList,ReportBean bean,Properties layoutProps,
			String domainName,Long loginID,Hashtable audit_info,DataObject auditDataObj) {
		// Only the bean's listener is used, cast to ModifyUserListener, so a listener of another
		// type raises ClassCastException here.
		ModifyUserListener listener = (ModifyUserListener) bean.getListener();
		return modifyUser(result,attributeList,layoutProps,listener,domainName,loginID,audit_info,auditDataObj);
	}
	
	
	private String modifyUser(Hashtable result,ArrayList attributeList,Properties layoutProps,NativeListener listener,
			String domainName,Long loginID,Hashtable audit_info,DataObject auditDataObj) {
		
		// Switches the shared bundle rb to the login's default locale when a bundle exists for it;
		// otherwise the previous rb stays in use.
		if(loginID != null){
			Locale locale = I18NUtil.getDefaultLocale(loginID);
			AdventNetResourceBundle nrb = ResourceBundleMgr.getInstance().getBundle(locale);
			if(nrb != null){
				rb = nrb;
			}
		}
		// Without the overall 1014 permission the call returns before any change, policy task or
		// audit.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1014L})) {
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		String auditMsg = "";
		try {
			String accountStatus = "";
			String sid = getValue(result,1144);
			String dn = getValue(result,1004);
			String name = getValue(result,1005);
			String objGuid = (String) result.get("OBJECT_GUID");
			// Takes the text between the braces of OBJECT_GUID; a missing key or missing braces
			// throws, the outer catch absorbs it, and an empty string is returned.
			String guid = objGuid.substring(objGuid.indexOf("{")+1, objGuid.indexOf("}"));
			
			ArrayList setAttributeList = new ArrayList();
			ArrayList modifyAttributeList = new ArrayList();
			ArrayList winNTProviderList = new ArrayList();
			int userAccountControl = 0;
			// Both masks start at values that mean no change, and the check before building the
			// userAccountControl entry compares against exactly these.
			int andUserAccountControl = 0x0fffffff;
			isDisableAction = false;

			// Rebuilt on every call; each requested action adds "1014" plus its own id whether or
			// not it was authorized.
			actionIdList = new ArrayList<String>();
	
			if(layoutProps.get("accountExpires")!=null) {
				// The read-only flag must accompany accountExpires; if it is absent, unboxing null
				// throws and the outer catch ends the call.
				boolean isReadOnly = (Boolean) layoutProps.get("accountExpiresReadOnly");
				// The read-only flag stands in for the role permission, but the DN must still fall
				// within the delegated OUs.
				boolean isAuthorized = (ClientUtil.checkAuthorization(domainVsIds, domainName, 1209L) || isReadOnly);
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1209L,authObject);
				if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
					Properties p = new Properties();
					p.put("DATA_HANDLER_TYPE", new Long(10L));
					p.put("ATTRIB_VALUE_COUNT", new Long(1));
					p.put("ATTRIB_LDAP_NAME", "accountExpires");
					p.put("ATTRIB_VALUE", (Long) layoutProps.get("accountExpires"));
					setAttributeList.add(p);
				} else {
					// Unauthorized action names are joined with ", " and appended to the final
					// message.
					if (!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.accnt_expires"));
				}
				actionIdList.add("1014");
				actionIdList.add(DelegationUtil.ACCOUNT_EXPIRES_USER_ACTION_ID.toString());
			}
	
			String accountEnableDisable = "0";
			if(layoutProps.get("accountEnableDisable") != null) {
				accountEnableDisable = (String) layoutProps.get("accountEnableDisable");
				
			}
			// Anything other than "1" is treated as disable, so an unexpected value such as "3"
			// sets the disable bit.
			if(!accountEnableDisable.equals("0")) {
				boolean isReadOnly = false;
				if (layoutProps.get("accountEnableDisableReadOnly") != null) {
					isReadOnly = (Boolean) layoutProps.get("accountEnableDisableReadOnly");
				}
				boolean isAuthorized = (ClientUtil.checkAuthorization(domainVsIds, domainName, 1208L) || isReadOnly);
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1208L,authObject);
				if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
					if(accountEnableDisable.equals("1")) {
						// Clearing bit 0x2 re-enables the account. The AND mask starts at
						// 0x0fffffff, and 0x0fffffff & 0xffffffd gives 0x0ffffffd.
						andUserAccountControl = andUserAccountControl & 0xffffffd;
						accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
					} else {
						// Sets bit 2 in the OR mask, which the directory handler applies to
						// userAccountControl.
						userAccountControl |= 2;
						accountStatus = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
						isDisableAction = true;
					}
				} else {
					if (!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.enable_disable"));
				}
				actionIdList.add("1014");
				if(accountEnableDisable.equals("1")) {
					actionIdList.add("Enable_"+DelegationUtil.ACCOUNT_ENABLE_DISABLE_ACTION_ID);
				} else {
					actionIdList.add("Disable_"+DelegationUtil.ACCOUNT_ENABLE_DISABLE_ACTION_ID);
				}
			}
			logger.log(Level.INFO,"userAccountControl : "+userAccountControl+" andUserAccountControl : "+andUserAccountControl);
			// The entry is added only when a mask changed; enabling gives AND 0x0ffffffd and OR
			// "0", while disabling gives OR "2" and AND 0x0fffffff.
			if(userAccountControl!=0 || andUserAccountControl!=0x0fffffff) {
				Properties p = new Properties();
				p.put("DATA_HANDLER_TYPE",new Long(7L));
				p.put("ATTRIB_VALUE_COUNT",new Long(1));
				p.put("ATTRIB_LDAP_NAME","userAccountControl");
				p.put("ATTRIB_VALUE", String.valueOf(userAccountControl));
				p.put("ATTRIB_AND_VALUE", String.valueOf(andUserAccountControl));
				modifyAttributeList.add(p);
			}	
			logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+
			" SID : "+sid+
			" ATTRIBUTELIST : "+setAttributeList+
			" MODIFY ATTRIBUTELIST : "+modifyAttributeList+
			" WIN NT LIST : "+winNTProviderList);
			String disablePolicyMsg = "";
			try {
				// With nothing to write, no directory call is made and the result is an error
				// message.
				if(setAttributeList.size() == 0 && modifyAttributeList.size() == 0 && winNTProviderList.size() == 0) {
					message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured"));
				} else {
					ADHandlerForMgmt.modifyUser(domainName,loginID,sid,dn,name,setAttributeList,modifyAttributeList,winNTProviderList, attributeList, null);
					if(message.length()==0) {
						message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
					} else {
						message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error_occured"));
					}
					HashMap policyStatusMap = new HashMap();
					// disabled user then call disable policy executor
					if(isDisableAction) {
						// The policy tasks need the container under key 1012 and the DN in result;
						// the container is derived from the DN when it is missing.
						String ou = getValue(result, 1012);
						if(ou==null || ou.equals("")) {
							ou = StrUtil.getContainerDNFromDN(dn);
							result.put(1012 , ou);
						}
						Integer dnId = UserMgmtUtil.getAttributeId("distinguishedName");
						if(dnId!=null) {
							result.put(dnId, dn);
						}
						disablePolicyMsg = DeleteUtil.executeDisablePolicyTasks(domainName, loginID, guid, dn, sid, result, rb, policyStatusMap,(Long) audit_info.get("object_id"),audit_info);
						// Relabels queued background-task rows so they show as a management
						// disable-users task.
						if(policyStatusMap.containsKey("DelayedTaskDO")) {
							delayedTaskDO = (DataObject) policyStatusMap.remove("DelayedTaskDO");
							if(delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
								Iterator itr = delayedTaskDO.getRows("ADSMBackgroundTaskQueue");
								while(itr.hasNext()) {
									Row r = (Row) itr.next();
									r.set("ACTION_NAME","admp.reports.report_actions.create_request.options.disable_users");
									r.set("SOURCE_ACTION","admp.mgmt.delayed_task.mgmt_task");
								}
							}
						}
						// Policy results are merged into modifyAttributeList for the audit, kept
						// per GUID, and replace the audit message.
						if(policyStatusMap.size() > 0) {
							CommonUtil.getAttributeModified(policyStatusMap,modifyAttributeList,rb);
							guidVsPolicyStatusMap.put(objGuid, policyStatusMap);
							audit_info.put("auditMessage", disablePolicyMsg);
						}
					}
					// Drops any earlier policy status for this GUID when this call produced none.
					if(policyStatusMap.isEmpty()) {
						guidVsPolicyStatusMap.remove(objGuid);
					}
				}
			} catch(LocalizedException le) {
				// An error here replaces any success text; the authorization note is still
				// appended below.
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new Object[]{
						le.getMessage(rb)}));
			} catch(Exception e) {
				message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),new Object[]{e.getMessage()}));
			}
			// not authorized
			if (!authErrorMsg.toString().isEmpty()) {
				message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),new Object[]{authErrorMsg.toString()}));
			}
			// accountStatus is set only when an enable or disable was authorized, which also
			// created the userAccountControl entry at index 0. That entry is relabelled so the
			// audit shows a readable status rather than the masks.
			if(!accountStatus.equals("")) {
				Properties p = (Properties) modifyAttributeList.get(0);
				p.put("ATTRIB_LDAP_NAME","UserAccountStatus");
				p.put("ATTRIB_VALUE", accountStatus);
			}
			auditMsg = message.toString();
			// The delayed-task note is appended only when a DataObject is present but holds no
			// rows.
			if(delayedTaskDO != null && delayedTaskDO.isEmpty()) {
				auditMsg += rb.getString("admp.mgmt.delayed_task.audit_msg");
			}
			// Audits the outcome, success or failure, once processing gets this far.
			TechAuditAPI.getInstance().auditUserModification(loginID, rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.account_attrib"), getValue(result, 1010),domainName,setAttributeList,modifyAttributeList,new ArrayList(),auditMsg,(Long) audit_info.get("object_id"),auditDataObj,rb);
			addDelayedTask((Long) audit_info.get("object_id"));
		} catch(Exception e) {
			// Any failure before auditMsg is assigned makes the method return an empty string.
			e.printStackTrace();
		}
		return auditMsg;
	}
	
}
