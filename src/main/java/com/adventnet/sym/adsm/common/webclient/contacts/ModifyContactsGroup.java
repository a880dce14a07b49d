/*
 * Applies group-membership changes to one Active Directory contact, splitting each requested group
 * into same-domain and cross-domain work and reporting the outcome for auditing.
 * setTaskCommonValues runs first: it resolves the requested add and remove SIDs into the field
 * collections that modifyUser later reads. modifyUser then checks each action's delegation,
 * removes memberships (optionally every current one), adds memberships, and counts operations and
 * failures. Those counts choose the status message, which is truncated, audited and returned.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class ModifyContactsGroup extends ModifyContactListener  {

	/**
	 * Count of cross-domain add targets that were not skipped for group type; added to groupList's
	 * size as the total in the add status message.
	 */
	private int  crossDomainSize = 0;
	/**
	 * DNs of groups in the contact's own domain that the contact should be added to.
	 */
	private ArrayList<String>  groupList;
	/**
	 * DNs of same-domain groups to remove the contact from; rebuilt from memberOf when remove-all
	 * is on.
	 */
	private ArrayList<String>  remGroupList;
	/**
	 * Display names for the add targets; cross-domain names are taken out, so it ends up naming
	 * same-domain groups only.
	 */
	private ArrayList<String> addToGroupNameList;
	/**
	 * Display names for the remove targets, kept in step with remGroupList the same way.
	 */
	private ArrayList<String> removeFromGroupNameList;
	/**
	 * Group domain name mapped to the DNs of that domain's groups to leave.
	 */
	private Hashtable<String, ArrayList<String>>  removeOtherDomainGroups;
	/**
	 * Group domain name mapped to the property sets of that domain's groups to join.
	 */
	private Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups;

	public ModifyContactsGroup(){
		// Only key in the inherited checkbox-name array used by this listener.
		cks = new String[]{"isRemoveFromAllGroup"};
		reportId = 3014;
	}

	/**
	 * Resets every per-task collection and the cross-domain counter so nothing carries over from
	 * an earlier task run on the same instance.
	 */
	private void init(){
		crossDomainSize = 0;
		groupList = new ArrayList<String>();
		remGroupList = new ArrayList<String>();
		addToGroupNameList = new ArrayList<String>();
		removeFromGroupNameList = new ArrayList<String>();
		removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
		addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
	}

	/**
	 * Resolves the SID-to-name maps from the bean's props into same-domain DN lists and per-domain
	 * cross-domain tables. It must run before modifyUser, because init here is what creates the
	 * collections modifyUser reads. domainName in this method is the inherited field, since no
	 * parameter of that name exists here.
	 */
	@Override
	public void setTaskCommonValues(ReportBean bean){
		init();

		ArrayList<String> addToGroupSidList = new ArrayList<String>();
		ArrayList<String> removeFromGroupSidList = new ArrayList<String>();
		BeanMap props = (BeanMap) bean.get("props");
		Hashtable addToGroupSidVsNameMap = (Hashtable)props.get("addToGroupSidVsNameMap");
		Hashtable removeFromGroupSidVsNameMap = (Hashtable)props.get("removeFromGroupSidVsNameMap");
		String isRemoveFromAllGroup = (String)props.get("isRemoveAllGroup");


		// Each key is a group SID and each value its display name; SIDs and names are collected in
		// the same order.
		if (addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {

			Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
			String groupSid = null;
			while (groupMapKeys.hasMoreElements()) {
				groupSid = (String) groupMapKeys.nextElement();
				addToGroupSidList.add(groupSid);
				this.addToGroupNameList.add((String) addToGroupSidVsNameMap.get(groupSid));
			}
		}
		if (removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {

			Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
			String groupSid = null;
			while (groupMapKeys.hasMoreElements()) {
				groupSid = (String) groupMapKeys.nextElement();
				removeFromGroupSidList.add(groupSid);
				this.removeFromGroupNameList.add((String) removeFromGroupSidVsNameMap.get(groupSid));
			}
		}
		// With remove-all on, the explicit remove selection is dropped; modifyUser rebuilds the
		// remove lists from the contact's memberOf.
		if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")){
			this.removeFromGroupNameList = new ArrayList<String>();
			this.removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
		}else if(!removeFromGroupSidList.isEmpty()){
			Hashtable<String, Properties> removeFromGroupProps =  GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
			if(!removeFromGroupProps.isEmpty()){
				for(String key : removeFromGroupProps.keySet()){
					Properties grpProps = removeFromGroupProps.get(key);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					String groupName = grpProps.getProperty("GROUP_NAME");
					String groupDN = grpProps.getProperty("DISTINGUISHED_NAME");
					// A missing or non-numeric GROUPTYPE makes parseInt throw, which ends this
					// method.
					int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
					if (!groupDomain.equalsIgnoreCase(domainName)) {
						// domain local groups of other domains are skipped
						if((groupType & 1) != 1){
							ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
							if (tempList == null) {
								tempList = new ArrayList<String>();
								removeOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(groupDN);
						}
						// The name is removed whether or not the group was queued, so only
						// same-domain names stay; remove drops just the first equal name.
						removeFromGroupNameList.remove(groupName);
						continue;
					}
					this.remGroupList.add(groupDN);
				}
			}
		}
		// Mirrors the remove branch, but also counts each queued cross-domain group. For example,
		// two same-domain and three queued cross-domain groups give a total of 5 for the add
		// status message.
		if (!addToGroupSidList.isEmpty()) {
			Hashtable<String, Properties> addToGroupProps =  GroupHandler.getGroupPropsFromSid(addToGroupSidList);
			if(!addToGroupProps.isEmpty()){
				for(String groupDN : addToGroupProps.keySet()){
					Properties grpProps = addToGroupProps.get(groupDN);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					String groupName = grpProps.getProperty("GROUP_NAME");
					int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
					if (!groupDomain.equalsIgnoreCase(domainName)) {
						if((groupType & 1) != 1){
							this.crossDomainSize++;
							ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
							if (tempList == null) {
								tempList = new ArrayList<Properties>();
								addToOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(grpProps);
						}
						addToGroupNameList.remove(groupName);
						continue;
					}
					this.groupList.add(groupDN);
				}
			}
		}
	}

	/**
	 * Runs the remove and add steps for the contact and builds a status text. noOfOperation counts
	 * attempted steps and noOfFailure counts steps that had at least one failure, so several
	 * failing groups within one step still add only one failure.
	 */
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

		// Without the general contact-group permission for this domain nothing is attempted and
		// only the access-denied text is returned.
		if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{MgmtActionIdConstants.MODIFY_CONTACT_GROUP_ATTRIBUTES})){
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}

		StringBuilder message = new StringBuilder();
		StringBuffer authErrorMsg = new StringBuffer();
		int noOfFailure = 0;
		int noOfOperation = 0;
		boolean isRemoveAllAuthorized = false;
		ArrayList modifyMembersList = new ArrayList();
		try{
			// The value read under this key is used as the contact's distinguished name in the
			// LDAP filters and authorization checks below.
			String dn = getValue(result, 10004);
			BeanMap props = (BeanMap) bean.get("props");
			String isRemoveFromAllGroup = (String)props.get("isRemoveAllGroup");
			ArrayList modifiedMemberOfValues = new ArrayList();
			String defNC = DomainUtil.getDefaultNamingContext(domainName);
			ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
			if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")){
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID, authObject);
				// Remove-all needs both the action permission and the contact's DN lying inside
				// the OUs delegated for that action.
				if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID.longValue()) &&
						HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					isRemoveAllAuthorized = true;
					noOfOperation++;
					ArrayList<Properties> domainList =  DomainUtil.getTrustedDomainList(domainName,loginId,1);
					// The remove collections are rebuilt here from the contact's current memberOf
					// instead of from the user's selection.
					remGroupList = new ArrayList<String>();
					removeFromGroupNameList = new ArrayList<String>();
					removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
					ArrayList ldapNamesArray = new ArrayList();
					ldapNamesArray.add("memberOf");
					Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, dn, ldapNamesArray, true,domainList);
					if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
						ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");
						if (groupDNList != null) {
							// Only groups returned by this lookup are removed. Their DNs are taken
							// out of groupDNList, so whatever stays in that list was not returned.
							Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName,loginId,groupDNList, MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID, authObject,"forest");
							if (!groupProps.isEmpty()) {
								Iterator itr = groupProps.keySet().iterator();
								while (itr.hasNext()) {
									String key = (String) itr.next();
									Properties prop = (Properties) groupProps.get(key);
									String groupDN = (String) prop.get("DISTINGUISHED_NAME");
									String groupDomainName = (String)prop.get("DOMAIN_NAME");
									// A returned DN that was not among the memberOf values is only
									// logged.
									if(!groupDNList.remove(groupDN)) {
										logger.log(Level.INFO, "Not Authorized Group- " + groupDN);
									}
									if(!groupDomainName.equalsIgnoreCase(domainName)){
										ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
										if (tempList == null) {
											tempList = new ArrayList<String>();
											removeOtherDomainGroups.put(groupDomainName, tempList);
										}
										tempList.add(groupDN);
										continue;
									}
									String groupName = (String)prop.get("GROUP_NAME");
									this.removeFromGroupNameList.add(groupName);
									this.remGroupList.add(groupDN);
								}
							}
						}
						// Nothing is left to remove; a not-authorized notice is added only when
						// some memberOf groups were left out, and the step counts as failed either
						// way.
						if(removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()){
							if (message.length()!=0)
							{
								message.append(". ");
							}
							if(!groupDNList.isEmpty()){
								message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
							}
							noOfFailure++;
						}
					}else {
						message.append(rb.getString("admp.workflow.view_request.stat_msg.contact_not_part_of_any_group"));
						noOfFailure++;
					}
				}
				else{
					// Denied actions are gathered into a comma-separated list that is appended
					// after the status text; they add no operation.
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
				}
			}

			// Called after the remove-all rebuild, so it receives the rebuilt remove collections
			// together with the add collections.
			processDelayedTasks(groupList, remGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, null, loginId);
			if(!remGroupList.isEmpty() || !removeOtherDomainGroups.isEmpty())
			{
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMGROUP_ACTIONID, authObject);

				// Removal is allowed with either remove permission; the OU check is skipped when
				// remove-all already passed it for this contact.
				if ( (ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMGROUP_ACTIONID.longValue()) ||
						ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID.longValue()))
						&& (isRemoveAllAuthorized || HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) ) //authorized
				{

					StringBuilder removeGroupStr = new StringBuilder();
					int removeFailCount = 0;

					if(!remGroupList.isEmpty()){

						noOfOperation++;
						handleErrorList  = new ArrayList<Hashtable>();
						ArrayList list = new ArrayList();
						// Entry describing the member change for the audit trail; its
						// DW_CONTROL_CODE differs from the add step's entry, which uses 3.
						Properties p = new Properties();
						p.put("ATTRIB_VALUE",dn );
						p.put("ATTRIB_VALUE_COUNT",Long.valueOf(1));
						p.put("DATA_HANDLER_TYPE",Long.valueOf(3));
						p.put("ATTRIB_LDAP_NAME","member" );
						p.put("DW_CONTROL_CODE",Long.valueOf(4));
						list.add(p);
						boolean flag = false;


						logger.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName + ", DNList : " + remGroupList +", list : "+ list);
						try{
							// The filter matches only the contact with this exact, escaped DN; the
							// trailing true selects removal, while the add call passes false.
							NativeError errHdlr = ADHandler.searchAndModifyContact(domainName, loginId, defNC,
									"(&(objectClass=contact)(objectCategory=contact)(distinguishedName="+CommonUtil.escapeSpecialCharacters(dn)+"))",
									StrUtil.getContainerDNFromDN(dn),
									new ArrayList(), this.remGroupList,true);

							// Each group DN with WARNING severity counts as one failed group, and
							// its error details are kept for the status message.
							for (int index = 0; index < remGroupList.size(); index++) {
								String errorSeverity = errHdlr.getSeverityLevel(this.remGroupList.get(index));
								if (errorSeverity != null && errorSeverity.equals("WARNING")) {
									Hashtable errorDetails = errHdlr.getErrorDetails(this.remGroupList.get(index));
									if (errorDetails != null){
										handleErrorList.add(errorDetails);
									}
									flag=Boolean.TRUE;
									removeFailCount++;
								}
							}
						}
						catch(LocalizedException le){

							addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
							flag=true;
							removeFailCount++;
						}
						catch(Exception ex){
							message.append(ex.getMessage());
							flag=true;
							removeFailCount++;
						}
						if(flag){
							noOfFailure++;
						}

						fillAttribs(list, "memberOf", removeFromGroupNameList);

						// The audit string lists OU paths only while same-domain names remain; "-"
						// is written when nothing was removed here and no cross-domain removal
						// follows.
						if (removeFromGroupNameList != null && !removeFromGroupNameList.isEmpty()) {
							for (String removedGroup : remGroupList) {
								if (removeGroupStr.length() > 0) {
									removeGroupStr.append(", ");
								}
								String ouPath = OUUtil.getOULocationProp(domainName, removedGroup, defNC).getProperty("OU_PATH");

								removeGroupStr.append(ouPath);
							}
						} else  if (removeOtherDomainGroups.isEmpty()) {
							removeGroupStr.append("-");
						}
					}
					boolean isRemCrossDomainError = false;
					int remCrossDomainSize = 0;
					if(removeOtherDomainGroups.size() > 0){
						noOfOperation++;
						// The contact's SID and forest are looked up once and reused for every
						// cross-domain group.
						String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn);
						Long forestId = ForestHandler.getForestId(domainName);

						for (Enumeration e = removeOtherDomainGroups.keys(); e.hasMoreElements();) {
							String groupDomain = (String)e.nextElement();
							ArrayList<String> crossDomainList =  removeOtherDomainGroups.get(groupDomain);
							ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
							Long tempForestId = ForestHandler.getForestId(groupDomain);
							// Membership in a domain of another forest is treated as cross-forest;
							// the forest IDs decide it.
							boolean isCrossForest = true;
							if(forestId.equals(tempForestId)){
								isCrossForest = false;
							}
							// Each DN counts as one attempt; only a successful removal adds its OU
							// path to the audit string.
							for(String groupDN : crossDomainList ){
								remCrossDomainSize++;
								try {
									FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN, dn,isCrossForest);
									String ouPath = OUUtil.getOULocationProp(groupDomain,groupDN, defNC).getProperty("OU_PATH");
									if(removeGroupStr.length()>0) {
										removeGroupStr.append(", ");
									}
									removeGroupStr.append(ouPath);
								}catch(LocalizedException le){
									addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
									isRemCrossDomainError = true;
									removeFailCount++;
								}catch(Exception ex){
									message.append(ex.getMessage());
									isRemCrossDomainError = true;
									removeFailCount++;
								}
							}
						}
					}
					if(isRemCrossDomainError){
						noOfFailure++;
					}
					// A status message is built only when some removal was recorded; the total is
					// same-domain DNs plus cross-domain attempts.
					if (removeGroupStr.length() > 0) {
						String groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, remGroupList.size()+remCrossDomainSize, rb, removeFromGroupNameList, null, "remove", removeFailCount);
						message.append(groupModifyStatusMessage);
						logger.log(Level.INFO, "Contact Mgmt - Remove from Group Message " + groupModifyStatusMessage);
						modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.removed") + "</B> : <br/>" + removeGroupStr);
					}
				}
				else{
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rem_frm_grp"));
				}
			}
			else
			{
				// Remove-all was authorized but found nothing to remove, so the audit still
				// records a "-" removal line.
				if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on") && 
						remGroupList.isEmpty() && removeOtherDomainGroups.isEmpty()
						&& ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.CONTACT_REMOVEFROMALLGROUP_ACTIONID.longValue()))
				{
					modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.removed") + "</B> : - <br/>");
				}	
			}

			if(!this.groupList.isEmpty() || !this.addToOtherDomainGroups.isEmpty())
			{
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.CONTACT_ADDTOGROUP_ACTIONID, authObject);

				// Adding needs both the add permission and the contact's DN inside the OUs
				// delegated for adding.
				if ( ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.CONTACT_ADDTOGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction) )
				{

					StringBuilder addedGroupsStr =new StringBuilder();
					int addFailCount = 0;
					// Same flow as the same-domain removal, with the add control code and the
					// false flag.
					if(this.groupList.size()>0){
						ArrayList list = new ArrayList();
						handleErrorList  = new ArrayList<Hashtable>();
						noOfOperation++;
						Properties p = new Properties();
						p.put("ATTRIB_VALUE",dn );

						p.put("ATTRIB_VALUE_COUNT",Long.valueOf(1));
						p.put("DATA_HANDLER_TYPE",Long.valueOf(3));
						p.put("ATTRIB_LDAP_NAME","member" );
						p.put("DW_CONTROL_CODE",Long.valueOf(3));
						list.add(p);
						boolean flag = false;


						logger.log(Level.INFO, "Modifying Group :addToGroup,  Domain Name : " + domainName + ", DNList : " + this.groupList +", list : "+ list);
						try{
							NativeError errHdlr = ADHandler.searchAndModifyContact(domainName, loginId, defNC,
									"(&(objectClass=contact)(objectCategory=contact)(distinguishedName="+CommonUtil.escapeSpecialCharacters(dn)+"))",
									StrUtil.getContainerDNFromDN(dn),
									new ArrayList(), this.groupList,false);

							for (int index = 0; index < this.groupList.size(); index++) {
								String errorSeverity = errHdlr.getSeverityLevel(this.groupList.get(index));
								if (errorSeverity != null && errorSeverity.equals("WARNING")) {
									Hashtable errorDetails = errHdlr.getErrorDetails(this.groupList.get(index));
									if (errorDetails != null){
										handleErrorList.add(errorDetails);
									}
									flag=Boolean.TRUE;
									addFailCount++;
								}

							}


						}
						catch(LocalizedException le){
							addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
							flag=true;
							addFailCount++;
						}
						catch(Exception ex){
							message.append(ex.getMessage());
							flag=true;
							addFailCount++;
						}
						if(flag){
							noOfFailure++;
						}
						fillAttribs(list, "memberOf", this.addToGroupNameList);

						if (addToGroupNameList != null && !addToGroupNameList.isEmpty()) {
							for (String addedGroup : this.groupList) {
								if (addedGroupsStr.length() > 0) {
									addedGroupsStr.append(", ");
								}
								String ouPath = OUUtil.getOULocationProp(domainName, addedGroup, defNC).getProperty("OU_PATH");

								addedGroupsStr.append(ouPath);
							}
						}else if (addToOtherDomainGroups.isEmpty()) {
							addedGroupsStr.append("-");
						}
					}
					// The cross-domain add appends its own OU paths to addedGroupsStr. Each group
					// DN returned with a non-empty error table counts as one failure.
					if(this.addToOtherDomainGroups.size() > 0 ){
						// The cross-domain add appends its own OU paths to addedGroupsStr. Each
						// group DN returned with a non-empty error table counts as one failure.
						// This branch counts as one operation.
						noOfOperation++;
						int addFailCountBefore = addFailCount;
						Hashtable<String, Hashtable>  errList = FcExecuteFormFlow.addToCrossDomainGroups(this.addToOtherDomainGroups, domainName, loginId, dn, addedGroupsStr, rb);
						for (Enumeration<String> enumeration = errList.keys(); enumeration.hasMoreElements();) {
							String grpDN =  enumeration.nextElement();
							Hashtable errMsg = errList.get(grpDN);
							if(errMsg!=null && !errMsg.isEmpty()){
								addFailCount++;
								handleErrorList.add(errMsg);
							}
						}
						// The step fails once if any group failed; e.g. two failed groups raise
						// addFailCount by 2 but noOfFailure by 1.
						if(addFailCount > addFailCountBefore){
							noOfFailure++;
						}
					}
					// Unlike the remove step, this audit line is always added, even when no OU
					// paths were written.
					modifiedMemberOfValues.add("<B>" + rb.getString("admp.audit.display_text.added") + "</B> : <br/>" + addedGroupsStr);
					String groupModifyStatusMessage =GroupErrorHandler.handleModifyGroupError(handleErrorList, this.groupList.size()+this.crossDomainSize, rb, removeFromGroupNameList, null, "add", addFailCount);
					message.append(groupModifyStatusMessage);
				}
				else{
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
				}
			}
			// Summary entry for the audit; its count is the number of audit strings, e.g. one
			// removed and one added line give 2.
			Properties p = new Properties();
			p.put("ATTRIB_VALUE",modifiedMemberOfValues );
			p.put("ATTRIB_VALUE_COUNT",Long.valueOf(modifiedMemberOfValues.size()));

			p.put("DATA_HANDLER_TYPE",Long.valueOf(3));
			p.put("ATTRIB_LDAP_NAME","member" );
			p.put("DW_CONTROL_CODE",Long.valueOf(4));
			modifyMembersList.add(p);
			fillAttribs(modifyMembersList, "memberOf", modifiedMemberOfValues);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception Message " +e.getMessage());
			e.printStackTrace();
		}

		// Status prefix chosen from the counts: e.g. three steps with one failure get "partially
		// modified", all three failing get the "unable to modify" text, and no failures replace
		// the whole message with the success text.
		if(noOfFailure == noOfOperation){
			message.insert(0,rb.getString("client.contacts.ContactAttributeListener.unable_to_modify_the_contact_error"));
		}else if(noOfFailure == 0){
			message = new StringBuilder(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		}else if(noOfFailure < noOfOperation){
			// partially modified
			message.insert(0, rb.getString("admp.mgmt.common.statmsg.partially_modified")+". ");
		}
		logger.log(Level.INFO, "Contacts Mgmt - Modify Group Attributes Message message "+message.toString());

		if(!authErrorMsg.toString().isEmpty()) {
			// The denied actions are inserted into the localized pattern as one comma-joined
			// string.
			message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
		}
		// A text of e.g. 1200 characters keeps its first 995 plus " ..." (999 in all); the
		// delayed-task notice is appended afterwards, so it is never cut off.
		if(message.length()>1000){
			message = new StringBuilder(message.subSequence(0,995)+" ...");

		}
		if(delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
			message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
		}

		try{

			// Audit failures are printed and swallowed, so the status message is still returned.
			TechAuditAPI.getInstance().auditContactModification(loginId, rb.getString("admp.mgmt.user_mgmt.mgmtname.group_attribs"), getValue(result, 10008), domainName, modifyMembersList, new ArrayList(),new ArrayList(), message.toString(), (Long) audit_info.get("object_id"), auditDataObj, rb );

		} catch(Exception e) {
			e.printStackTrace();
		}
		// Delayed work is registered against the audited object's ID after the audit entry is
		// written.
		addDelayedTask((Long) audit_info.get("object_id"));

		return message.toString();

	}

	/**
	 * Copies each entry of the native error list, cast to Hashtable, into the handler list; a null
	 * or empty list adds nothing.
	 */
	private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList){

		if(nativeErrorMsgList!=null && !nativeErrorMsgList.isEmpty()){

			for(int count=0;count<nativeErrorMsgList.size();count++){
				handlerErrorMsgList.add((Hashtable) nativeErrorMsgList.get(count));
			}

		}

	}

	/**
	 * Loads the group OUs included and excluded from delegation for this login and domain into the
	 * inherited include and exclude lists.
	 */
	@Override
	public void populateIncludedAndExcludedGroup(String domainName,Long loginId) {
		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName);
		groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}

}
