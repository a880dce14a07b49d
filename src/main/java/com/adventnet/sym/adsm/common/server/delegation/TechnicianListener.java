/*
 * Handles helpdesk technician delegation requests on the server side. It creates technicians for
 * selected directory users, creates group-based delegations for selected groups, copies one
 * technician's or group's setup onto other objects, deletes technicians or groups, and changes
 * account or group status. Each entry point reads the caller's session (the ADMP_AUTH_OBJECT scope
 * or the ADMP_SESSION_LOGIN_ID), gets localized text from a resource bundle chosen by the request
 * locale, hands storage work to the handler classes, and writes an admin-audit entry. The bulk
 * methods return one Properties per target with Name, isSuccess, statusMessage and
 * UIStatusMessage, so one failing target does not stop the others; the status methods return a
 * single Properties. The class keeps no shared state apart from its static logger.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Every working method is static, so callers need no instance and no call order between methods.
 */
public class TechnicianListener {

	private static Logger logger = Logger.getLogger(TechnicianListener.class.getName());

	public void init(JSONObject params) {
	}

	/**
	 * Creates technicians for the selected users of each domain and returns a status entry per user.
	 */
	public static ArrayList<Properties> addNewObject(HttpServletRequest request, JSONObject json, Hashtable domainVsRoleList, Hashtable domainVsSelectedGuidList, Hashtable adminCredentials, boolean isParentProductReq) {
		// The request locale picks the bundle used for every status text, and the session auth
		// object holds the caller's delegated domains and OUs, which are checked before each
		// technician is created.
		Locale locale = request.getLocale ();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle (locale);
		HttpSession session = request.getSession();
		ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
		// Holds one entry per selected user in iteration order. An exception outside the per-user
		// try, such as a missing selectedOUDetails key or a non-numeric role id, ends processing
		// and returns only the entries collected so far.
		ArrayList<Properties> statusMsgList = new ArrayList();
		try {
			JSONObject ouListJson = (JSONObject) json.get("selectedOUDetails");
			String roleIds = (String)json.get("roleIds");
			String[] roleIdsArray = null; 
			// A blank roleIds leaves roleIdsArray null, so roleIdsList stays empty. For example,
			// "3,7" splits into two strings and gives the list [3, 7].
			if(roleIds != null && !roleIds.isEmpty()) {
				roleIdsArray = roleIds.split(",");
			}
			// The outer loop runs once per domain key. Each value is a JSONObject that maps a user
			// DN to the display name reported back in the status entry.
			Iterator domainItr = domainVsSelectedGuidList.keySet().iterator();
			String description = json.optString("description",null);
			while(domainItr.hasNext()){
				String domainName = (String) domainItr.next();
				Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
				// The domain root DN is filtered out of the OU list below, with a case-insensitive
				// comparison. For keys {"DC=a,DC=b", "OU=S,DC=a,DC=b"} and root "dc=a,dc=b",
				// ouList becomes ["OU=S,DC=a,DC=b"].
				String defaultNamingContext = domainproperties.getProperty("DEFAULT_NAMING_CONTEXT");
				JSONObject selectedGuidList = (JSONObject)domainVsSelectedGuidList.get(domainName);
			
				ArrayList<String> ouList = new ArrayList();
				// These two flags, together with isParentProductReq, decide which addTechnician
				// overload runs and which audit method records the creation.
				boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");
				// The same selectedOUDetails object is applied to every domain; only the current
				// domain's own root is removed from it.
				Iterator itr = ouListJson.keys();
				while (itr.hasNext()) {
					String ouDN = (String)itr.next();
					if(!defaultNamingContext.equalsIgnoreCase(ouDN)) {
						ouList.add(ouDN);
					} 
				}
				
				// This list is rebuilt for each domain and is used only in the audit calls;
				// addTechnician itself receives domainVsRoleList.
				ArrayList<Long> roleIdsList = new ArrayList();
				if(roleIdsArray != null) {
					for(int j=0; roleIdsArray!=null && j<roleIdsArray.length; j++) {
						roleIdsList.add(Long.parseLong(roleIdsArray[j]));
					}
				}
				logger.log(Level.INFO, "Create the new technician with username : "+selectedGuidList.toString() + " domainVsRoleList" + domainVsRoleList +" ouList :: "+ouList);
			
				Iterator itr1 = selectedGuidList.keys();
				while(itr1.hasNext()){
					String techDNName = (String) itr1.next();
					String userName = selectedGuidList.getString(techDNName);
					// When no OUs were selected, each user gets a new empty list. Otherwise every
					// user of the domain shares the one ouList built above.
					if (ouListJson.isEmpty()) {
						ouList = new ArrayList();
					}
					try {
						Long loginId = null;
						// This map holds DOMAIN_NAME mapped to the request's adminCredential flag
						// and goes only to the audit entry; addTechnician receives the
						// adminCredentials parameter instead. A missing key throws, and the
						// per-user catch reports it.
						Boolean credential = (Boolean)json.get("adminCredential");
						Hashtable adminCredential = new Hashtable();
						adminCredential.put((String)domainproperties.get("DOMAIN_NAME"), credential);
						Boolean checkAuthorization=false;
						// In OU-based mode the target DN must fall inside the caller's delegated
						// OU and exclude map for the technician action. Otherwise the admin login
						// id always passes, and any other login needs an authorized OU list for
						// this domain that covers the DN.
						if(isOUBasedDelegation) {
							HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.TECHNICIAN_ACTION_ID, authObject);
							checkAuthorization = HelpdeskUtil.isAuthorizedObject(techDNName, ouAndExcludeMap);
						} else {
							Hashtable authorizedDomainOUHash = authObject.getDomainOUsMap();
							ArrayList authOUList = (ArrayList)authorizedDomainOUHash.get(domainName);							
							checkAuthorization = authObject.getLoginId().equals(DelegationUtil.ADMIN_LOGIN_ID) || (authOUList != null && HelpdeskUtil.isAuthorizedOU(authOUList, techDNName));
							
						}
						// For an unauthorized target, creation is refused outright without the
						// limited license; with that license only the admin login id may continue.
						// The exception text is a resource key that the generic catch turns into
						// localized text.
						if (!checkAuthorization) {
							if(!CommonUtil.isLog360LimitedLicense()) {
								throw new Exception ("admp.mgmt.common.statmsg.access_denied");
							}
							if(CommonUtil.isLog360LimitedLicense()) {
								if(!authObject.getLoginId().equals(DelegationUtil.ADMIN_LOGIN_ID)){
									throw new Exception ("admp.mgmt.common.statmsg.access_denied");
								}
							}
						}
						
						// The plain overload is used for parent-product requests, when OU-based
						// delegation is off, or when the AddOus module is unlicensed, and it is
						// the only one given the description. The other overload also gets the
						// excluded OUs and the child-OU flag.
						if(isParentProductReq|| !isOUBasedDelegation||!addOUsLicensed){
							loginId = TechnicianHandler.addTechnician(techDNName, "", domainVsRoleList, adminCredentials, domainproperties, ouList, true, rb, Boolean.TRUE, Boolean.FALSE, description, isParentProductReq);
						} else {
							ArrayList<String> excludeOUList = new ArrayList();
							if (json.has("excludedOUDetails")) {
								JSONObject excludedOUListJson = (JSONObject) json.get("excludedOUDetails");
								Iterator it = excludedOUListJson.keys();
								while (it.hasNext()) {
									String ouDN = (String)it.next();
									if(!defaultNamingContext.equalsIgnoreCase(ouDN)) {
										excludeOUList.add(ouDN);
									} 
								}
							}
							// excludeChildOU defaults to false when the key is absent.
							boolean isExcludeChildOU = (json.has("excludeChildOU"))? (Boolean)json.get("excludeChildOU") : false;
							loginId = TechnicianHandler.addTechnician(techDNName, "", domainVsRoleList, adminCredentials, domainproperties, ouList, excludeOUList, isExcludeChildOU, true, rb, Boolean.TRUE,Boolean.FALSE,isParentProductReq);
						}
						// Account roles are set up only after creation has returned a login id.
						TechnicianHandler.manageAccountRole(loginId);
					
						Properties prop = new Properties();
						prop.setProperty("Name",userName);
						prop.setProperty("domainName", domainproperties.getProperty("DOMAIN_NAME"));
						prop.setProperty("statusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
						prop.setProperty("UIStatusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
						// isSuccess reflects whether the returned login id is non-zero, while the
						// status text is the added message in either case.
						prop.put("isSuccess", (loginId.longValue() != 0));
						statusMsgList.add(prop);
						if(ouList ==null){
							ouList = new ArrayList();
						}
						Hashtable domainVsOUs = new Hashtable();
						domainVsOUs.put(domainName,ouList);
						// For parent-product requests the audit lists every domain in
						// domainVsRoleList, each with an empty OU list, and passes the role map.
						// Otherwise the audit covers only this domain with roleIdsList and ouList,
						// and the OU-based variant adds the exclude-child flag.
						if(isParentProductReq){
							ArrayList<String> domainsList = new ArrayList();
							Hashtable domainVsouList = new Hashtable();
							Iterator domainNameItr = domainVsRoleList.keySet().iterator();
							while(domainNameItr.hasNext()){
								String domName = (String) domainNameItr.next();
								domainVsouList.put(domName, new ArrayList());
								domainsList.add(domName);
							}
							DelegationAdminAuditHandler.fillHDTAuditDetails((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), loginId, AdminAuditConstants.ACTION_CREATED, rb, domainVsRoleList, domainVsouList, domainsList.toArray(new String[domainsList.size()]), null,adminCredential, "User");
						}
						else{
							if(isOUBasedDelegation && addOUsLicensed) {
								boolean isExcludeChildOU = json.has("excludeChildOU") && (Boolean) json.get("excludeChildOU");
								DelegationAdminAuditHandler.fillOUBasedHDTAuditDetails((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), loginId, AdminAuditConstants.ACTION_CREATED, rb, roleIdsList, ouList, new String[] {domainName}, null, adminCredential,isExcludeChildOU, "User");
							} else {
								DelegationAdminAuditHandler.fillHDTAuditDetails((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), loginId, AdminAuditConstants.ACTION_CREATED, rb, roleIdsList, ouList, new String[] {domainName}, null,adminCredential,"User");
							}
						}
					
					}  catch(LocalizedException le) {
						// LocalizedException localizes its own message through rb, with the
						// generic add-error text as fallback. This entry carries no Type property,
						// unlike the generic catch below.
						le.printStackTrace();
						Properties prop = new Properties();
						prop.setProperty("Name",userName);
						prop.setProperty("domainName", domainproperties.getProperty("DOMAIN_NAME"));
						prop.put("isSuccess", false);
						String message = le.getMessage(rb);
						if(message == null) {
							message = rb.getString ("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
						}
						prop.setProperty("statusMessage", message);
						prop.setProperty("UIStatusMessage", message);
						statusMsgList.add(prop);
					} catch (Exception e) {
						// The exception message is treated as a resource key. For example, the
						// access_denied key thrown above is shown as its localized text.
						e.printStackTrace();
						Properties prop = new Properties();
						prop.setProperty("Name",userName);
						prop.setProperty("domainName", domainproperties.getProperty("DOMAIN_NAME"));
						prop.put("isSuccess", false);
						String message = e.getMessage();
						if(message == null) {
							message = rb.getString ("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
						}
						prop.setProperty("statusMessage", rb.getString(message));
						prop.setProperty("UIStatusMessage", rb.getString(message));
						prop.setProperty("Type", "User");
						statusMsgList.add(prop);
					}
				}
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		return statusMsgList;
	}

	/**
	 * Creates a group-based delegation for each group in selectedGuidList, which maps a group DN
	 * to its display name, all within one domain. It returns one status entry per group.
	 */
	public static ArrayList<Properties> addBulkGroupBasedDelegation(HttpServletRequest request, JSONObject json, JSONObject selectedGuidList) {
	Locale locale = request.getLocale ();
	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle (locale);
	HttpSession session = request.getSession();
	ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	ArrayList<Properties> statusMsgList = new ArrayList(); 
		try{
			// The "domainName" field is read as the domain's default naming context; domain
			// details are then looked up by DEFAULT_NAMING_CONTEXT to get the flat and DNS names.
			String defaultNamingContext = (String) json.get("domainName");
			String roleIds = (String)json.get("roleIds");
			JSONObject ouListJson = (JSONObject) json.get("selectedOUDetails");
			// roleIds is split without a blank check here, so a missing roleIds ends the whole
			// call in the outer catch with an empty list.
			String[] roleIdsArray  = roleIds.split(",");
			Properties domainproperties = DomainUtil.getDomainDetails(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");
			String domainFlatName = domainproperties.getProperty ("DOMAIN_FLAT_NAME");
			String domainName = domainproperties.getProperty("DOMAIN_NAME");
			// Built once and shared by all groups; the root DN is left out, as in addNewObject.
			ArrayList<String> ouList = new ArrayList();
			Iterator itr = ouListJson.keys();
			while (itr.hasNext()) {
				String ouDN = (String)itr.next();
				if(!defaultNamingContext.equalsIgnoreCase(ouDN)) {
					ouList.add(ouDN);
				}
			}

			ArrayList<Long> roleIdsList = new ArrayList();
			if(roleIdsArray != null) {
				for(int j=0; roleIdsArray!=null && j<roleIdsArray.length; j++) {
					roleIdsList.add(Long.parseLong(roleIdsArray[j]));
				}
			}
			logger.log(Level.INFO, "Creating new Group based delegation: "+selectedGuidList.toString() + " rolesList" + roleIdsList + " ouList : " + ouList);
			Iterator itr1 = selectedGuidList.keys();
			while(itr1.hasNext()){

				String objectDNName = (String) itr1.next();
				String groupName = selectedGuidList.getString(objectDNName);
				String objectClass = "Group";
				// This lookup sits outside the per-group try, so an exception here ends the loop
				// and returns the entries collected so far.
				Properties groupProp = GroupHandler.getGroupPropFromDN(domainName, 1L, objectDNName);
				String objectGuid = groupProp.getProperty("OBJECT_GUID");
				try {
					Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
					// A group passes only if both the caller's included and excluded group-OU map
					// and the delegated OU map for the technician action allow its DN, checked
					// against the session login id.
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction (domainName, DelegationUtil.TECHNICIAN_ACTION_ID, authObject);
					Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap (loginId, domainName, DelegationUtil.TECHNICIAN_ACTION_ID, true, authObject);
					boolean isAuthorized = HelpdeskUtil.isAuthorizedGroup ((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"),ouAndExcludeMapForAction, loginId, objectDNName);
					if (!isAuthorized) {
						throw new Exception ("admp.mgmt.common.statmsg.access_denied");
					}
					// A group that already has a delegation for this flat name and GUID is not
					// created again; it gets an already-exists entry with isSuccess false.
					boolean isTechnicianGroupAvailable = TechnicianGroupHandler.isGroupBasedDelegationAvailable(domainFlatName, objectGuid);
					if(!isTechnicianGroupAvailable) {
						boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
						boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");
						Long groupID;
						Boolean credential = (Boolean)json.get("adminCredential");
						Hashtable adminCredential = new Hashtable();
						adminCredential.put((String)domainproperties.get("DOMAIN_NAME"), credential);
						// In OU-based mode, excludedOUDetails and excludeChildOU must both be
						// present; json.get throws on a missing key, and the per-group catch
						// reports it.
						if(isOUBasedDelegation && addOUsLicensed) {
							JSONObject excludedOUListJson = (JSONObject) json.get("excludedOUDetails");
							boolean isExcludeChildOU = (boolean) json.get("excludeChildOU");
							ArrayList<String> excludeOUList = new ArrayList();
							Iterator it = excludedOUListJson.keys();
							while (it.hasNext()) {
								String ouDN = (String)it.next();
								if(!defaultNamingContext.equalsIgnoreCase(ouDN)) {
									excludeOUList.add(ouDN);
								}
							}
							groupID = TechnicianGroupHandler.addGroupBasedDelegation(objectGuid, objectClass, domainName, domainFlatName, roleIdsList, adminCredential, ouList, excludeOUList, isExcludeChildOU, rb, Boolean.FALSE);
						} else {
							groupID = TechnicianGroupHandler.addGroupBasedDelegation(objectGuid, objectClass, domainName, domainFlatName, roleIdsList, adminCredential, ouList,rb);
						}
						// If a workflow policy exists for the same GUID and flat name (a non-zero
						// id), it is pointed at the new delegation group id.
						Long wfPolicyId = WorkflowGroupHandler.getWFPolicyID(objectGuid, domainFlatName);
						if(!wfPolicyId.equals(0L)){
							WorkflowGroupHandler.updateHDTGroupIdForWFGroup(wfPolicyId,groupID);
						}
						Properties prop = new Properties();
						prop.setProperty("Name",groupName);
						prop.setProperty("statusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
						prop.setProperty("UIStatusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
						prop.put("isSuccess", true);
						prop.setProperty("Type", objectClass);
						statusMsgList.add(prop);
						// The audit variant matches the creation variant chosen above, with the
						// object type "Group".
						if(isOUBasedDelegation && addOUsLicensed) {
							boolean isExcludeChildOU = (boolean) json.get("excludeChildOU");
							DelegationAdminAuditHandler.fillOUBasedHDTAuditDetails((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"),groupID,AdminAuditConstants.ACTION_CREATED,rb,roleIdsList,ouList, new String[] {domainName},null,adminCredential,isExcludeChildOU, "Group");

						} else {
							DelegationAdminAuditHandler.fillHDTAuditDetails((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"),groupID,AdminAuditConstants.ACTION_CREATED,rb,roleIdsList,ouList, new String[] {domainName},null,adminCredential,"Group");
						}
						// ouList is shared across iterations, so removing this key here keeps it
						// out of the list passed for the next group.
						ouList.remove("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
					} else {
						Properties prop = new Properties();
						prop.setProperty("Name",groupName);
						prop.put("isSuccess", false);
						String message = rb.getString("admp.deleg.hdt_deleg.cre_hdt.statmsg.acc_already_exist");
						prop.setProperty("statusMessage",message);
						prop.setProperty("UIStatusMessage", message);
						prop.setProperty("Type",objectClass);
						statusMsgList.add(prop);
					}
				} catch(Exception e) {
					e.printStackTrace();
					Properties prop = new Properties();
					prop.setProperty("Name",groupName);
					prop.put("isSuccess", false);
					String message = e.getMessage();
					if(message == null) {
						message = rb.getString ("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
					}
					prop.setProperty("statusMessage", rb.getString(message));
					prop.setProperty("UIStatusMessage", rb.getString(message));
					prop.setProperty("Type", objectClass);
					statusMsgList.add(prop);
				}
			}
		}  
		catch(Exception e) {
			e.printStackTrace();
		}
		return statusMsgList;
	}

	/**
	 *  Deletes the specified technician.
	 *
	 *  @param loginId loginId of the technician to delete
	 *  @param sessionLoginId loginId of the session user, used for the audit entry
	 *  @return true if the technician account was deleted
	 */
	public static Boolean delete (Long loginId, Long sessionLoginId, String isWFDeleted, String isChangeScheduleOwner, AdventNetResourceBundle rb) {
		 	// Same as the full overload with no domain name, so the audited name has no domain
		 	// suffix, and with isParentProductReq false.
		 	return delete(loginId, sessionLoginId, isWFDeleted, isChangeScheduleOwner, rb, false);
 	}

	/**
	 *  Deletes the specified technician.
	 *
	 *  @param loginId loginId of the technician to delete
	 *  @param sessionLoginId loginId of the session user, used for the audit entry
	 *  @return true if the technician account was deleted
	 */
	public static Boolean delete (Long loginId, Long sessionLoginId, String isWFDeleted, String isChangeScheduleOwner,AdventNetResourceBundle rb, boolean isParentProductReq) {
		// A null domainName leaves the audited technician name without a domain suffix.
		return delete(loginId, null, sessionLoginId, isWFDeleted, isChangeScheduleOwner, rb, isParentProductReq);
	}

	/**
	 *  Deletes the specified technician.
	 *  1. Deletes the automations, schedulers and campaigns unless the schedule owner is to be changed
	 *  2. Deletes the report counts, audit schedulers and view settings
	 *  3. Assigns the layout and orchestration templates to the admin
	 *  4. Removes the technician from workflow, or replaces it with the super admin in rules and SLAs
	 *  5. Deletes the user account and its group mappings
	 *  6. Records an audit entry
	 *
	 *  @param loginId loginId of the technician to delete
	 *  @param sessionLoginId loginId of the session user, used for the audit entry
	 *  @return true if the technician account was deleted
	 */
	public static Boolean delete (Long loginId, String domainName, Long sessionLoginId, String isWFDeleted, String isChangeScheduleOwner,AdventNetResourceBundle rb, boolean isParentProductReq) {
		try {
			Boolean isSuccess =Boolean.FALSE;
			// The bulk helpers below take arrays of login-id strings, so the single id is wrapped
			// once and reused by each of them.
			String[] authorizedArray = new String[]{loginId.toString()};
			// The audit name gains a domain suffix when a domain is given. For example, flat name
			// "corp" gives "Name (CORP)"; with a blank flat name the upper-cased domainName is
			// used instead.
			String technicianName = rb.getString(WorkFlowUtil.getFullName(loginId));
			if(domainName != null) {
				Properties domainDetails = DomainUtil.getDomainDetails(domainName);
				String domainFlatName = domainDetails.getProperty("DOMAIN_FLAT_NAME");
				if(domainFlatName != null && !domainFlatName.isEmpty()) {
					technicianName = technicianName + " ("+(domainFlatName.toUpperCase())+")";
				} else {
					technicianName = technicianName + " ("+(domainName.toUpperCase())+")";
				}
			}
			logger.log(Level.INFO, "Going to delete "+authorizedArray.length+" technician(s)");
			//Automation Started
			if(isChangeScheduleOwner.equalsIgnoreCase("false")){
				AutomationUtil.deleteAutomationAndRequestDetails(authorizedArray,false);
				SchedulerHandler.deleteSchedulerForLoginId(authorizedArray,"ADSMScheduler");
				SchedulerHandler.deleteSchedulerForLoginId(authorizedArray,"ADSMAdvancedScheduler");
				ACCUtil.deleteCampaignForLoginIds(authorizedArray);
			}
			// Report counts, audit schedulers, view settings and templates are handled whatever
			// the workflow option is, before the account itself is touched.
			ReportHandler.deleteReportCounts(authorizedArray);
			SchedulerHandler.deleteSchedulerForLoginId(authorizedArray,"ADSMAuditScheduler");
			//Automation Ended
			ColumnConfiguration.deleteViewId(authorizedArray);
			FcLayoutViewHandler.assignTemplatesToAdmin(loginId);
			OrchestrationUtil.assignOrchestrationTemplatesToAdmin (loginId);
			TechnicianHandler.deleteOrchestrationTemplateSelection(loginId);
			// Delete the user in WorkFlow
			if(isWFDeleted != null && isWFDeleted.equalsIgnoreCase("false")){
				boolean isWft =  WorkFlowUserHandler.isWft(loginId);
				if(isWft){
					List<Long> boardIdList = WorkFlowUserHandler.getBoardsForUser(loginId);
					HelpdeskUtil.deleteTechConfiguration(authorizedArray);
					if(WorkFlowUserHandler.getLicensedBoard().containsAll(boardIdList)){
						WorkflowGroupHandler.removeLoginVsPolicyMapping(loginId);
						WorkFlowUserHandler.forceOutWfTechnician(loginId);
					}
				}
				else{
					HelpdeskUtil.deleteUserAccount(authorizedArray,null,rb,isParentProductReq);
				}
					isSuccess = true;
			}
			//select Replace with technician
			else if( isWFDeleted != null && isWFDeleted.equalsIgnoreCase("true")){
				//Replace
				WFRuleHandler.changeAssignedTechToSuperAdmin(new Long[]{loginId});
				WFSlaHandler.changeAssignedTechToSuperAdmin(new Long[]{loginId},Boolean.FALSE);
				//Deleting the User
				HelpdeskUtil.deleteUserAccount(authorizedArray,null,rb,isParentProductReq);
				isSuccess = true;
			}
			// Group mappings, object-history entries and assignee macros are cleaned up only when
			// one of the branches above set isSuccess.
			if(isSuccess){
				HelpdeskUtil.deleteUserVsADMPGroupMapping(authorizedArray);
				boolean isUpdated = HelpdeskUtil.removeTechRequestObjectModifiedHistory(loginId);
				WFAssigneeMacroHandler.removeTechnician(loginId);
				logger.log(Level.SEVERE, "Is Object History row updated : "+isUpdated);
			}
			// The audit entry is written whenever a session login id is given, including when
			// isSuccess is false.
			if(sessionLoginId != null) {
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID,technicianName,AdminAuditConstants.ACTION_DELETED,sessionLoginId,loginId,null);
			}
			return isSuccess;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * This method is used to delete a ADMPGroup
	 *
	 *
	 * @param groupID
	 *
	 */
	public static Boolean deleteADMPGroup(Long groupID, Long sessionLoginId,boolean isWFTDeleted,AdventNetResourceBundle rb ) {
		// The audit entry is saved before the group is deleted, so it remains even when
		// TechnicianGroupHandler.deleteADMPGroup throws and false is returned. The audited name
		// has the form "LOGIN_NAME (LOGIN_DOMAIN_NAME)".
		try {
			String groupIdStr = Long.toString(groupID);
			String[] authorizedArray = new String[]{groupIdStr};
			Properties prop= ADMPGroupDelegationUtil.getADMPGroupDetails(groupID);
			String objectName = prop.getProperty("LOGIN_NAME");
			objectName = objectName+" ("+prop.getProperty("LOGIN_DOMAIN_NAME")+")";
			AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID,objectName,AdminAuditConstants.ACTION_DELETED,sessionLoginId,groupID,null);

			logger.log(Level.INFO, "Going to delete "+groupID+" group(s)");
			TechnicianGroupHandler.deleteADMPGroup(groupID, isWFTDeleted, rb);
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Changes the technician's account status: an active, new or expired account is disabled,
	 * a deactivated account is enabled and a locked account is unlocked.
	 *
	 * @param loginIdstr
	 * @param accountStatus ACTIVE|NEW|EXPIRED|DEACTIVATED|LOCKED
	 * @param request
	 * @throws Exception
	 */
	public static Properties updateAccountStatus(String loginIdstr, String accountStatus, HttpServletRequest request, AdventNetResourceBundle rb, String isWFDisabled, boolean isParentProductReq) throws Exception {
		// No domain suffix and no data objects are passed. In the LOCKED branch this leaves the
		// login name and domain empty before the blocked-user check.
		return updateAccountStatus(loginIdstr, null, accountStatus, request, rb, isWFDisabled, isParentProductReq, null, null);
	}

	/**
	 * Changes the technician's account status: an active, new or expired account is disabled,
	 * a deactivated account is enabled and a locked account is unlocked.
	 *
	 * @param loginIdstr
	 * @param domainName
	 * @param accountStatus ACTIVE|NEW|EXPIRED|DEACTIVATED|LOCKED
	 * @param request
	 * @throws Exception
	 */
	public static Properties updateAccountStatus(String loginIdstr, String domainName, String accountStatus, HttpServletRequest request, AdventNetResourceBundle rb, String isWFDisabled, boolean isParentProductReq, DataObject actionDataObject, DataObject accountDataObject) throws Exception {
		String statusMessage = null;
		// The returned Properties always gets statusMessage; each branch also sets
		// UIStatusMessage, and ErrorMessage is set only when an exception is caught.
		Properties prop = new Properties();
		HttpSession session = request.getSession();
		Long sessionLoginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String[] loginIdArray = new String[] {loginIdstr};
		// The same two board ids are passed to every workflow status update in this method.
		ArrayList<Long> workflowBoardIds = new ArrayList();
		workflowBoardIds.add(3L);
		workflowBoardIds.add(4L);
		try {
			String objectName = rb.getString(WorkFlowUtil.getFullName(Long.parseLong(loginIdstr)));
			if(domainName != null) {
				Properties domainDetails = DomainUtil.getDomainDetails(domainName);
				String domainFlatName = domainDetails.getProperty("DOMAIN_FLAT_NAME");
				if(domainFlatName != null && !domainFlatName.isEmpty()) {
					objectName = objectName + " ("+(domainFlatName.toUpperCase())+")";
				} else {
					objectName = objectName + " ("+(domainName.toUpperCase())+")";
				}
			}
			// ACTIVE, NEW and EXPIRED all lead to disabling. disableHDT reports whether the linked
			// requester account was changed too, and that picks the combined success message.
			if("ACTIVE".equalsIgnoreCase(accountStatus) || "NEW".equalsIgnoreCase(accountStatus) || "EXPIRED".equalsIgnoreCase(accountStatus)) {
				//For Deactivating the technician.
				Integer action=AdminAuditConstants.ACTION_DISABLED;
					logger.log(Level.INFO, "Going to deactivate" +accountStatus+" for "+loginIdstr+" technicians");
					boolean isRequesterAccStatusOptionSuccess = HelpdeskUtil.disableHDT(loginIdArray,isWFDisabled,isParentProductReq);
					statusMessage = rb.getString("admp.admin.custom_settgs.common.statmsg.success_disabled");
					if(isRequesterAccStatusOptionSuccess) {
						statusMessage = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.success_disabled_helpdesk_technician_and_requester");
					}
					prop.put("UIStatusMessage", statusMessage);
					AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID,objectName,action,sessionLoginId,Long.parseLong(loginIdstr),null);
					// disabling workflow board when account disabled
					WorkFlowUserHandler.updateStatus(Long.parseLong(loginIdstr),"ACTIVE",workflowBoardIds);
					// After disabling, every current session of this login id is looked up and
					// signed out.
					ArrayList<Long> sessionKeys = HelpdeskUtil.getCurrentActiveSessions(new ArrayList(Collections.singletonList(Long.valueOf(loginIdstr))));

					HelpdeskUtil.signOutTechnicians( request, sessionKeys.toArray(new Long[0]), false, false);
			}
			else if("DEACTIVATED".equalsIgnoreCase(accountStatus)) {
				Integer action=AdminAuditConstants.ACTION_ENABLED;
				// The helper returns true when a disabled record exists for the login, so enabling
				// runs only for a disabled account.
				boolean isEnabledHDT = HelpdeskUtil.isDisabledHDTAvailable(loginIdArray);
				if(isEnabledHDT) {
					logger.log(Level.INFO, "Going to activate " +accountStatus+" for "+loginIdstr+" technicians");
					// License checks run when the workflow requester module is licensed or the
					// login is not an enabled requester. The inner condition groups as (has role
					// ids and not limited license) or limit exceeded: either case calls
					// checkLicenseRestriction, otherwise checkSDPLicenseRestriction. A thrown
					// restriction reaches the catch and its message is returned.
					if(LicenseMgr.getInstance().isWorkflowRequesterModuleLicensed() || !RequesterHandler.isEnabledRequester(Long.parseLong(loginIdstr))) {
						if(TechnicianHandler.hasTechRoleIds(loginIdArray) && !CommonUtil.isLog360LimitedLicense() || CommonUtil.isLog360LimitedLicenseLimitExceeded()){
							TechnicianHandler.checkLicenseRestriction(rb);
						}
						else{
							TechnicianHandler.checkSDPLicenseRestriction(rb);
						}
					}
					HelpdeskUtil.enableHDT(loginIdArray,isParentProductReq);
					if(WorkFlowUserHandler.isWftActive(Long.parseLong(loginIdstr))){
						WorkFlowUserHandler.updateStatus(Long.parseLong(loginIdstr),"DEACTIVATED",workflowBoardIds);
					}
					// Once enabled, the forced-out state is rechecked for each login id.
					for(String loginIdString : loginIdArray)
						TechnicianDataHandler.checkAndUpdateForcedOut(Long.valueOf(Long.parseLong(loginIdString)));
				}
				else {
					logger.log(Level.INFO, "Account already in enabled status for "+loginIdstr+" technicians");
				}
				// The success message and the audit entry are written even when the account was
				// already enabled.
				statusMessage = rb.getString("admp.admin.custom_settgs.common.statmsg.success_enabled");
				prop.put("UIStatusMessage", statusMessage);
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID,objectName,action,sessionLoginId,Long.parseLong(loginIdstr),null);
			}
			else if("LOCKED".equalsIgnoreCase(accountStatus)) {
				String message = ""; 
				Integer action = AdminAuditConstants.ACTION_UNLOCKED;
				// A disabled account is not unlocked. The result carries EnableToUnlock true and a
				// message asking to enable it first, and no audit entry is written.
				boolean isDisabledHDT = HelpdeskUtil.isDisabledHDTAvailable (loginIdArray);
				if (isDisabledHDT) {
					prop.put("EnableToUnlock", true);
					message = rb.getString ("admp.login.statmsg_user_disabled_in_admp_enable_it");
				} else {
				
					String loginName = "";
					domainName = "";
					Criteria crit = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), loginIdstr, 0);
				// Login name and domain come from the AaaLogin row whose LOGIN_ID matches. With a
				// null or empty data object both stay empty strings.
				if(accountDataObject != null && !accountDataObject.isEmpty()){
						Row row = accountDataObject.getRow("AaaLogin", crit);
						loginName	=(String)row.get("NAME");
						domainName = (String) row.get("DOMAINNAME");
					}
				// Any domain other than the one literal name tested here is treated as a flat name
				// and mapped to the full domain name through DomainInfoCache.
				if(!domainName.equalsIgnoreCase("ADManager Plus Authentication")){
					domainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName);
				}
				
					// The unlock and the forced-out recheck happen only for a blocked user. The
					// audit entry below is written in both cases.
					if(ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
						logger.log(Level.INFO, "Going to unlock " +accountStatus+" for "+loginIdstr+" technicians");
						HelpdeskUtil.unlockHDT(isParentProductReq,actionDataObject,loginName,domainName);
						for(String loginIdString : loginIdArray)
							TechnicianDataHandler.checkAndUpdateForcedOut(Long.valueOf(Long.parseLong(loginIdString)));
					} else {			
						logger.log(Level.INFO, "Account already unlocked for "+loginName+" technician");
					}
					AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_CATEGORY_ID,objectName,action,sessionLoginId,Long.parseLong(loginIdstr),null);
				}
				// An empty message means the enabled-account path ran, so the generic unlocked
				// text is used.
				if (message.equalsIgnoreCase("")) {
					statusMessage = rb.getString ("client.admin.CustomTitles.successfully_unlocked");
				} else {
					statusMessage = message;
				}
				prop.put("UIStatusMessage", statusMessage);
			}
			else{
				// An unrecognized status changes nothing and only reports that no action was
				// specified.
				statusMessage = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.no_action_specified");
				prop.put("UIStatusMessage", statusMessage);
			}
		}catch(Exception exception){
			exception.printStackTrace();
			// The raw exception message becomes the status text, for example the text carried by a
			// license-restriction exception.
			statusMessage = exception.getMessage();
			prop.put("ErrorMessage", statusMessage);
			prop.put("UIStatusMessage", statusMessage);
		}
		prop.put("statusMessage", statusMessage);
		return prop;
	}

	/**
	 * Enables or disables the ADMP group delegation along with its workflow policy
	 *
	 *
	 * @param request
	 *
	 */
	public static Properties updateADMPGroupStatus(Long groupID, String changeStatusTo, HttpServletRequest request, AdventNetResourceBundle rb) throws Exception {

		String statusMessage = null;
		Properties prop = new Properties();
		HttpSession session = request.getSession();
		Long sessionLoginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// The workflow policy is looked up by this group's id before the try, so a failure here,
		// or a missing isWFDisabled parameter format, propagates to the caller. isWFDisabled
		// defaults to false when the parameter is absent.
		Long policyId = WorkflowGroupHandler.isWFPolicy("HDT_GROUP_ID",groupID.toString());
		boolean isWFDisabled = Boolean.FALSE;
		ArrayList<Long> boardIds = new ArrayList();
		boardIds.add(3L);
		boardIds.add(4L);
		if(request.getParameter("isWFDisabled")!= null){
			isWFDisabled =  Boolean.parseBoolean(request.getParameter("isWFDisabled").toString());
		}
		try {

			Properties groupProp = ADMPGroupDelegationUtil.getADMPGroupDetails(groupID);
			String objectName = groupProp.getProperty("LOGIN_NAME");
			objectName = objectName+" ("+groupProp.getProperty("LOGIN_DOMAIN_NAME")+")";
			if(changeStatusTo.equalsIgnoreCase("DEACTIVATED")) {
				logger.log(Level.INFO, "Going to DeActivate accountStatus for "+groupID+" ADMPGroup");
				//To set the Disabled in WF side
				if(!isWFDisabled){
					WorkflowGroupHandler.changeBoardStatus(policyId,changeStatusTo,boardIds);
				}
				else{
					WorkflowGroupHandler.disableWFPolicy(policyId);
				}
				TechnicianGroupHandler.updateADMPGroupStatus(groupID, changeStatusTo,rb);
				statusMessage = rb.getString("admp.admin.custom_settgs.common.statmsg.success_disabled");
				prop.put("UIStatusMessage", statusMessage);	
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID,objectName,AdminAuditConstants.ACTION_DISABLED,sessionLoginId,groupID,null);
			} else if(changeStatusTo.equalsIgnoreCase("ACTIVE")) {
				logger.log(Level.INFO, "Going to activate accountStatus for "+groupID+" ADMPGroup");
				//To enable the group delegation
				TechnicianGroupHandler.updateADMPGroupStatus(groupID, changeStatusTo,rb);
				statusMessage = rb.getString("admp.admin.custom_settgs.common.statmsg.success_enabled");
				prop.put("UIStatusMessage", statusMessage);
				//To set the enabled in WF side
				WorkflowGroupHandler.changeBoardStatus(policyId,changeStatusTo,boardIds);
				AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(sessionLoginId),AdminAuditConstants.HELP_DESK_TECHNICIAN_GROUP_CATEGORY_ID,objectName,AdminAuditConstants.ACTION_ENABLED,sessionLoginId,groupID,null);

			} else {
				statusMessage = rb.getString("admp.deleg.hdt_deleg.mod_hdt.statmsg.no_action_specified");
				prop.put("UIStatusMessage", statusMessage);
			}
			
			// Policy-based technicians are refreshed for this policy on every path, including when
			// no action was specified.
			WorkflowGroupHandler.getHandler().updatePolicyBasedTechnicians(new ArrayList(Arrays.asList(policyId)),rb);
		}catch(Exception exception){
			exception.printStackTrace();
			statusMessage = exception.getMessage();
			prop.put("ErrorMessage", statusMessage);
			prop.put("UIStatusMessage", statusMessage);
		}
		prop.put("statusMessage", statusMessage);
		return prop;
	}

	/**
	 * Copy existing technician
	 *
	 *
	 * @param request
	 *
	 */
	public static ArrayList<Properties> copyNewObject(HttpServletRequest request) {
		Locale locale = request.getLocale ();
		HttpSession session = request.getSession();
		Long sessionLoginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle (locale);
		ArrayList<Properties> statusMsgList = new ArrayList();
		String loginName = "";
		try{
			// The "params" JSON supplies domainName, the source technicianId as a JSON integer,
			// the source objectClass, technicianList mapping target GUID to name, and
			// technicianTypeList mapping target GUID to User or Group.
			String params = request.getParameter("params");
			JSONObject json = new JSONObject(params);
			String domainName = (String)json.get("domainName");
			Properties domainproperties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
			Integer techId = (Integer) json.get("technicianId");
			String objectClass = (String) json.get("objectClass");
			Hashtable hash = new Hashtable();
			boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");
			// The source's settings are loaded according to the delegation mode and the source
			// class. Group sources are marked EXCLUDE_FROM_ADMP_GROUP. If the class is neither
			// User nor Group, hash stays empty.
			if(isOUBasedDelegation && addOUsLicensed) {
				if (objectClass.equalsIgnoreCase("User")) {
					boolean isDirectUser = TechnicianDataHandler.isDirectUser(techId.longValue());
					hash = ADMPUserHandler.getOUBasedUser(techId.longValue(), rb, isDirectUser);
				}
				else if(objectClass.equalsIgnoreCase("Group")) {
					hash = TechnicianGroupHandler.getADMPOUBasedGroupDetails(techId.longValue(), rb);
					hash.put("EXCLUDE_FROM_ADMP_GROUP", "true");
				}
			} else {
						if(objectClass.equalsIgnoreCase("User")) {
							boolean isDirectUser = TechnicianDataHandler.isDirectUser(techId.longValue());
							hash = ADMPUserHandler.getUser(Long.valueOf(techId.longValue()), rb, isDirectUser);
						}
						else if(objectClass.equalsIgnoreCase("Group")) {
							hash= TechnicianGroupHandler.getADMPGroupDetails(techId.longValue(),objectClass,"ADSMGroupGeneralDetails",rb);
							hash.put("EXCLUDE_FROM_ADMP_GROUP", "true");
						}
					}	
			// Properties rejects null values, so a source without ADMIN_CREDENTIAL or
			// APPEND_GROUPS throws here, and the method returns an empty list.
			Properties hdtConfigProps = new Properties();
			hdtConfigProps.put("CREDENTIALS", (Hashtable)hash.get("ADMIN_CREDENTIAL"));
			hdtConfigProps.put("APPEND_GROUPS", (String)hash.get("APPEND_GROUPS"));
			JSONObject selectedGuidList = (JSONObject) json.get("technicianList");
			JSONObject selectedGuidTypeList = (JSONObject) json.get("technicianTypeList");
			
			logger.log(Level.INFO, "Copy and Create the new technician : "+selectedGuidList.toString() + " techId :: " + techId);
			Iterator itr1 = selectedGuidList.keys();
			while(itr1.hasNext()){
				try
				{
					String objectGuid = (String) itr1.next();
					// loginName lives outside the loop, so a failure entry carries the current
					// target's name once this line has run.
					loginName = selectedGuidList.getString(objectGuid);
					Properties prop = new Properties();
					prop.setProperty("Name",loginName);
					// A user target's DN is resolved from its GUID and the copied settings are
					// applied through the mode-specific handler; isSuccess means a non-zero login
					// id came back.
					if(selectedGuidTypeList.getString(objectGuid).equalsIgnoreCase("User")){
						String techDNName = RequesterHandler.getUserDNFromGUID(objectGuid, domainName);
						Long loginId=0L;
						if (isOUBasedDelegation && addOUsLicensed) {
							loginId = TechnicianHandler.addAndUpdateOUBasedTechnician(hash, domainproperties, techDNName, hdtConfigProps, sessionLoginId);
						}
						else {
							loginId = TechnicianHandler.addAndUpdateTechnician(hash, domainproperties, techDNName, hdtConfigProps, sessionLoginId);
						}
						prop.put("isSuccess", (loginId.longValue() != 0));
					}
					else if(selectedGuidTypeList.getString(objectGuid).equalsIgnoreCase("Group")){
						Long groupID = 0L;
						if (isOUBasedDelegation && addOUsLicensed) {
							groupID = TechnicianGroupHandler.addAndUpdateGroupOUBasedDelegation(hash, domainproperties, objectGuid, hdtConfigProps, sessionLoginId);
						}
						else {
							groupID = TechnicianGroupHandler.addAndUpdateGroupBasedDelegation(hash,domainproperties,objectGuid,hdtConfigProps,sessionLoginId);
						}
						Long wfPolicyId = WorkflowGroupHandler.getWFPolicyID(objectGuid, (domainproperties.getProperty("DOMAIN_FLAT_NAME")));
						if(!wfPolicyId.equals(0L)){
							WorkflowGroupHandler.updateHDTGroupIdForWFGroup(wfPolicyId,groupID);
						}
						prop.put("isSuccess", (groupID.longValue() != 0));
					}
					// The success entry is typed "User" for both users and groups. A target whose
					// type is neither User nor Group still gets this entry, but without isSuccess.
					prop.setProperty("statusMessage", rb.getString("client.admin.CustomAction.successfully_added"));
					prop.setProperty("Type","User");
					statusMsgList.add(prop);
				}  catch(LocalizedException le) {
					le.printStackTrace();
					Properties prop = new Properties();
					prop.setProperty("Name",loginName);
					prop.put("isSuccess", false);
					String message = le.getMessage(rb);
					if(message == null) {
							message = rb.getString ("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
					}
					prop.setProperty("statusMessage", message);
					prop.setProperty("UIStatusMessage", message);
					statusMsgList.add(prop);
				}
				catch(Exception e) {
					e.printStackTrace();
					Properties prop = new Properties();
					prop.setProperty("Name",loginName);
					prop.put("isSuccess", false);
					// The exception message is resolved as a resource key, with the generic
					// add-error key when it is null.
					String message = e.getMessage();
					if(message == null) {
						message = rb.getString ("admp.deleg.hdt_deleg.cre_hdt.statmsg_error_in_adding_user");
					}
					prop.setProperty("statusMessage", rb.getString(message));
					prop.setProperty("UIStatusMessage", rb.getString(message));
					prop.setProperty("Type", "User");
					statusMsgList.add(prop);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return statusMsgList;
	}

}
