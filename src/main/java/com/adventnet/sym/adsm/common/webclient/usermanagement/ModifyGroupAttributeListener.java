/*
 * Changes a user's group memberships: it sets the primary group, removes the user from chosen
 * groups or from every group, and adds the user to groups, in the user's own domain and in other
 * domains. setTaskCommonValues must run first, because it calls init and splits the requested
 * groups into same-domain DN lists and per-domain maps that modifyUser later reads from the
 * instance fields. modifyUser checks delegation for each step and calls the directory handlers. It
 * counts operations and failures, builds one status message, audits the change and records any
 * delayed task. The constructor only fixes the inherited cks keys and reportId.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Modify Group Attribute Action for User.
 *
 */
public class ModifyGroupAttributeListener extends ModifyUserListener
{
    /**
     * DN of the requested primary group, set only when that group is also in the same-domain add
     * list; the add step excludes it from its own call.
     */
    private String pgGrpDN = "";
    /**
     * Number of groups in other domains queued for adding; it is added to groupList.size() to give
     * the total in the add status message.
     */
    private int addCrossDomainSize = 0;
    /**
     * DNs of same-domain groups the user is to be added to.
     */
    private ArrayList<String> groupList;
    /**
     * DNs of same-domain groups the user is to be removed from; remove-all in modifyUser rebuilds
     * it from the user's memberOf.
     */
    private ArrayList<String> remGroupList;
    /**
     * Display names of groups to add; entries for groups in other domains are taken out again, so
     * it ends up naming same-domain groups.
     */
    private ArrayList<String> addToGroupNameList;
    private ArrayList<String> removeFromGroupNameList;
    /**
     * Other-domain group DNs to remove, keyed by the group's domain name.
     */
    private Hashtable<String, ArrayList<String>> removeOtherDomainGroups;
    /**
     * Full group property sets to add, keyed by the group's domain name, so the cross-domain add
     * call has domain and SID data for each group.
     */
    private Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups;
    
    public ModifyGroupAttributeListener()
    {
        // The only key in the inherited cks array is the remove-all checkbox.
        cks = new String[]{"isRemoveFromAllGroup"};
        reportId = 1006;
    }

    /**
     * Resets every per-run field, because one listener instance keeps its lists between tasks and
     * stale DNs would otherwise be applied to the next user.
     */
    private void init()
    {
        pgGrpDN = "";
        addCrossDomainSize = 0;
        groupList = new ArrayList<String>();
        remGroupList = new ArrayList<String>();
        addToGroupNameList = new ArrayList<String>();
        removeFromGroupNameList = new ArrayList<String>();
        removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
        addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
    }
    
    @Override
    public void setTaskCommonValues(ReportBean bean) {
        // init must come first so the lists below start empty for this task.
        init();
		ArrayList<String> addToGroupSidList = new ArrayList<String>();
	    ArrayList<String> removeFromGroupSidList = new ArrayList<String>();
	    BeanMap props = (BeanMap) bean.get("props");
	    // Both maps go from group SID to group name; a missing or empty map leaves the matching
	    // list empty.
	    Hashtable addToGroupSidVsNameMap = (Hashtable)props.get("addToGroupSidVsNameMap");
	    Hashtable removeFromGroupSidVsNameMap = (Hashtable)props.get("removeFromGroupSidVsNameMap");
	    String pgGrpSID = props.getProperty("primaryGroupSID");
	    String isRemoveFromAllGroup = (String)props.get("isRemoveAllGroup");

	    String groupSid = null;
	    
	    // Keys and values are copied in the same pass, so the SID list and name list hold the same
	    // groups, in Hashtable enumeration order.
	    if(addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0)
	    {
	        Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
	        while(groupMapKeys.hasMoreElements())
	        {
	            groupSid = (String)groupMapKeys.nextElement();
	            addToGroupSidList.add(groupSid);
	            addToGroupNameList.add((String)addToGroupSidVsNameMap.get(groupSid));
	        }
	    }
	    
	    if(removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0)
	    {
	        Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
	        while(groupMapKeys.hasMoreElements())
	        {
	            groupSid = (String)groupMapKeys.nextElement();
	            removeFromGroupSidList.add(groupSid);
	            removeFromGroupNameList.add((String)removeFromGroupSidVsNameMap.get(groupSid));
	        }
	    }
	    
	    // With remove-all set to "on", the chosen remove groups are dropped; modifyUser later
	    // rebuilds the remove lists from the user's actual memberships.
	    if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on"))
	    {
	    	removeFromGroupNameList = new ArrayList<String>();
	    	removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
	    }
	    else if(!removeFromGroupSidList.isEmpty())
	    {
	        // Looks up DN, domain, name and type for each SID; an empty result leaves every remove
	        // list empty.
	        Hashtable<String, Properties> removeFromGroupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
	        if(!removeFromGroupProps.isEmpty())
	        {
	        	for (String key : removeFromGroupProps.keySet())
	        	{
	        		Properties grpProps = removeFromGroupProps.get(key);
	            	String groupDomain = grpProps.getProperty("DOMAIN_NAME");
	            	String groupName = grpProps.getProperty("GROUP_NAME");
	            	String groupDN = grpProps.getProperty("DISTINGUISHED_NAME");
	            	int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
	            	
	            	// The domain check ignores case, so "Corp.Example" and "corp.example" count as
	            	// the same domain.
	            	if (!groupDomain.equalsIgnoreCase(domainName)) 
	            	{
	            		// Groups whose GROUPTYPE has the lowest bit set are never queued for
	            		// cross-domain removal, yet they are still dropped from the name list
	            		// below.
	            		if ((groupType & 1) != 1) 
	            		{
	            			ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
	        				if (tempList == null) {
	        					tempList = new ArrayList<String>();
	        					removeOtherDomainGroups.put(groupDomain, tempList);
	        				}
	        				tempList.add(groupDN);
	        			}
	            		// Every other-domain group leaves the same-domain name list, so that list
	            		// only names groups in remGroupList.
	            		removeFromGroupNameList.remove(groupName);
	            	} 
	            	else 
	            		remGroupList.add(groupDN);
	        	}
	        }
	    }
	    
	    if(!addToGroupSidList.isEmpty())
	    {
	        Hashtable<String, Properties> addToGroupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
	        if(!addToGroupProps.isEmpty())
	        {
	        	// The keys of this map are used directly as group DNs.
	        	for (String groupDN : addToGroupProps.keySet())
	        	{
	        		Properties grpProps = addToGroupProps.get(groupDN);
	            	String groupDomain = grpProps.getProperty("DOMAIN_NAME");
	            	String groupName = grpProps.getProperty("GROUP_NAME");
	            	int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
	            	
	            	if (!groupDomain.equalsIgnoreCase(domainName)) 
	            	{
	            		if ((groupType & 1) != 1){
	            			// Counted only for groups that are actually queued, so skipped low-bit
	            			// groups do not raise the add total.
	            			addCrossDomainSize++;
	            			ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
		    				if (tempList == null) {
		    					tempList = new ArrayList<Properties>();
		    					addToOtherDomainGroups.put(groupDomain, tempList);
		    				}
		    				tempList.add(grpProps);
            			}
	            		addToGroupNameList.remove(groupName);
            		} 
	            	else
            		{
	            		groupList.add(groupDN);
	            		String sidString = grpProps.getProperty("SID_STRING");
	            		// If the primary group is also picked for adding, its DN is kept so the
	            		// add step can leave it out of its own call.
	            		if(sidString.equalsIgnoreCase(pgGrpSID))
	            		{
	            			pgGrpDN = groupDN;
	            		}
            		}
	        	}	            
	        }
	    }
	}

    /**
     * Method to modify user membership.
     * @return String
     */
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {

		// Whole action is refused when the caller lacks the modify-group-attributes permission for
		// this domain; nothing is audited then.
		if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES})){
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}

		StringBuilder message = new StringBuilder();
		StringBuffer authErrorMsg = new StringBuffer();
		// Collects the action ids of the steps that actually run, one per step.
		actionIdList = new ArrayList<String>();
		int noOfFailure =0;
		int noOfOperation=0;
		boolean isRemoveAllAuthorized=false;
		
		ArrayList modifyMembersList = new ArrayList();
		try {    
			BeanMap props = (BeanMap)bean.get("props");
			// The user's SID, DN and current primary group come from the result row by numeric
			// column ids.
			String sid = getValue(result,1144);
			String dn = getValue(result,1004);
			String primaryGrp = getValue(result,1023);
			String isRemoveFromAllGroup = (String)props.get("isRemoveAllGroup");

			/*
			 * Change user primary group.
			 */
			ArrayList modifiedMemberOfValues = new ArrayList();
			/*
			 * Changing primary group
			 */
			String primaryGroup = props.getProperty("primaryGroup");
			String pgGrpSID = props.getProperty("primaryGroupSID");
			ArrayList<Hashtable> handleErrorList = new ArrayList<Hashtable>();
			
			// The primary group step runs only when a primary group was chosen; it needs both the
			// action permission and the user's DN to fall inside the delegated OUs.
			if(!primaryGroup.equals("")){
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID, authObject);
				if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					noOfOperation++;
					handleErrorList = new ArrayList<Hashtable>();
					ArrayList list = new ArrayList();
					
					/*
					 * Add Py group to member attribute
					 */
					Properties p1 = new Properties();
					// Property bag that adds the user DN to the member attribute of the new
					// primary group.
					p1.put("ATTRIB_VALUE",dn);
					p1.put("ATTRIB_VALUE_COUNT",1L);
					p1.put("DATA_HANDLER_TYPE",1L);
					p1.put("ATTRIB_LDAP_NAME","member");
					p1.put("DW_CONTROL_CODE",3L);
					list.add(p1);

					// modifying group

					logger.log(Level.INFO, "Modifying Group : Domain Name : "+domainName + ", SID : "+props.getProperty("primaryGroupSID")+", list : "+list);

					try {
						// The user is first made a member of the new primary group, because the
						// primaryGroupID change below needs that membership; a failure here is
						// only recorded and the ID change is still tried.
						ADHandlerForMgmt.modifyGroup(domainName, loginId, pgGrpSID, dn, list,null,true);
					} 
					catch(LocalizedException le )
					{
						addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
					}
					catch (Exception e) {
						logger.log(Level.INFO, "Exception while Setting Py Group."+e.getMessage());
						message.append(e.getMessage());
					}
					fillAttribs(list,"memberOf",primaryGroup);
					String groupSID = props.getProperty("primaryGroupSID");
					logger.log(Level.INFO, "Setting Primary Group : "+groupSID);
					// The group id is the last part of the SID after the final dash, e.g.
					// "S-1-5-21-1-2-3-1105" gives "1105".
					String groupId = groupSID.substring(groupSID.lastIndexOf("-")+1);

					// Setting attribute list to Primary Group
					ArrayList    setAttributeList = new ArrayList();
					Properties p = new Properties();
					p.put("ATTRIB_LDAP_NAME","primaryGroupID");
					p.put("ATTRIB_VALUE",groupId);
					p.put("ATTRIB_VALUE_COUNT",1L);
					p.put("DATA_HANDLER_TYPE",3L);
					setAttributeList.add(p);
					actionIdList.add(MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID.toString());
					logger.log(Level.INFO, "Setting Primary Group  : "+groupId+" :List : "+setAttributeList);
					String successMsg = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_success");	 	
					try {
						ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,setAttributeList,new ArrayList(),null,null);
						// primaryGrp changes only on success, so the later remove and add messages
						// report the primary group the user really has.
						primaryGrp = primaryGroup;
					}
					catch (LocalizedException le) {
						Hashtable primaryGroupErrorDetails = new Hashtable();
						primaryGroupErrorDetails.put("ERROR_MESSAGE",le.getMessage(rb));
						primaryGroupErrorDetails.put("NATIVE_ERROR_MESSAGE",le.getMessage(rb));
						handleErrorList.add(primaryGroupErrorDetails);
						// On failure the success text is cleared, so setPrimaryGroupStatusMessage
						// builds the message from handleErrorList alone.
						successMsg = "";
						noOfFailure++;
					}
					catch (Exception e) {
						message.append(e.getMessage());
						successMsg = "";
						noOfFailure++;
					}			
					String groupModifyStatusMessage = GroupErrorHandler.setPrimaryGroupStatusMessage(handleErrorList, successMsg, rb);
					message.append(groupModifyStatusMessage);
					logger.log(Level.INFO, "User Mgmt - Primary Group Message "+groupModifyStatusMessage);
					if(primaryGroup != null)
						modifiedMemberOfValues.add("<B>"+rb.getString("admp.common.attrib_disp_name.primary_group")+"</B> : <br/>"+primaryGroup);
				}
				else{
					// Names of refused steps are joined with ", " and appended to the final
					// message as one not-authorized notice.
					if(!authErrorMsg.toString().isEmpty()){
							authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.set_as_primary_grp"));
				}
			}	
			// Remove all Groups
			if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on"))
			{
				// Remove-all has its own permission and delegation check; passing it also lets the
				// remove step skip its own OU check.
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID, authObject);
				if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					isRemoveAllAuthorized = true;
					noOfOperation++;
					ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
					// Lists from setTaskCommonValues are replaced by the user's real memberships
					// found below.
					remGroupList = new ArrayList<String>();
					removeFromGroupNameList = new ArrayList<String>();
					removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
					ArrayList ldapNamesArray = new ArrayList();
					ldapNamesArray.add("memberOf");
					String objGuid = (String)result.get("OBJECT_GUID");
					// The GUID is taken from between the braces, e.g. "{ab-12}" gives "ab-12", and
					// the object is bound as "<GUID=ab-12>".
					String guid = objGuid.substring(objGuid.indexOf("{")+1,objGuid.indexOf("}"));
					String bindString = "<GUID="+guid+">";
					Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true, domainList);
					actionIdList.add(MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID.toString());
					if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")){
						ArrayList groupDNList = (ArrayList)(valuesProp.get("memberOf"));
						if(groupDNList != null){
							// Only groups the caller may change come back; each returned DN is
							// removed from groupDNList, so what is left is the unauthorized DNs.
							Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList,MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID, authObject, "cross-forest");
							if(!groupProps.isEmpty()){
								Iterator itr = groupProps.keySet().iterator();
								while(itr.hasNext()){
									String key = (String)itr.next();
									Properties prop = (Properties)groupProps.get(key);
									String groupDN = (String)prop.get("DISTINGUISHED_NAME");
									String groupDomainName = (String)prop.get("DOMAIN_NAME");
									if(!groupDNList.remove(groupDN)){
										logger.log(Level.INFO, "Not Authorized Group- "+groupDN);
									}
									// Each returned group goes to the per-domain map when it is in
									// another domain, and to the same-domain DN and name lists
									// otherwise.
									if (!groupDomainName.equalsIgnoreCase(domainName)) {
					        			ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
					        			if (tempList == null) {
					        				tempList = new ArrayList<String>();
					        				removeOtherDomainGroups.put(groupDomainName, tempList);
					        			}
					        			tempList.add(groupDN);
					        		}
					        		else{
					        			String groupName = (String)prop.get("GROUP_NAME");
										remGroupList.add(groupDN);
										removeFromGroupNameList.add(groupName);
					        		}
								}								
							}
						}
						// When no group is left to remove, the step counts as failed; the
						// not-authorized text is added only when some memberships were filtered
						// out.
						if(removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()){
							if(message.length()!=0){
								message.append(". ");
							}
							if(!groupDNList.isEmpty()){
								message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
							}							
							noOfFailure++;
						}
					}
					else{
						// An empty memberOf result also counts as a failure.
						message.append(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary"));
						noOfFailure++;
					}
				}
				else{
					if(!authErrorMsg.toString().isEmpty()){
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
				}
			}

			// When this returns true the remove and add steps below are skipped for this run.
			boolean isDelayedTask = processDelayedTasks(groupList, remGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, sid, loginId);
			// Remove From Group
			if((!remGroupList.isEmpty() || !removeOtherDomainGroups.isEmpty()) && !isDelayedTask)
			{
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID, authObject);
				// Either the remove-from-group or the remove-all permission is enough, and
				// remove-all's earlier OU check stands in for the delegation check here.
				if((ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID) || ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID)) && (isRemoveAllAuthorized || HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))){
					noOfOperation++;
					handleErrorList = new ArrayList<Hashtable>();
					ArrayList list = new ArrayList();
					
					// Property bag that removes the user DN from the member attribute; it is used
					// for the audit record, while the directory call takes remAddGrps.
					Properties p = new Properties();
					p.put("ATTRIB_VALUE",dn);
					p.put("ATTRIB_VALUE_COUNT",1L);
					p.put("DATA_HANDLER_TYPE",3L);
					p.put("ATTRIB_LDAP_NAME","member");
					p.put("DW_CONTROL_CODE",4L);
					list.add(p);
					StringBuilder removeGroupStr = new StringBuilder();
					int removeFailCount = 0;
					boolean flag= false;
					// The remove-from-group id is recorded only when remove-all is absent or
					// "off", since remove-all already added its own id.
					if(isRemoveFromAllGroup == null || (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("off"))){
						actionIdList.add(MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID.toString());
					}
					Properties remAddGrps = new Properties();
					remAddGrps.put("removeFromGroup",remGroupList);
					logger.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : "+domainName +", DNList : "+ remGroupList + ", list : "+list);
					try {
						// The returned NativeError is checked per group DN; each WARNING adds that
						// group's details and counts one failed removal.
						NativeError errHdlr = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, new ArrayList(), null, remAddGrps, true);
						for(int index=0; index<remGroupList.size(); index++){
							String errorSeverity = errHdlr.getSeverityLevel(remGroupList.get(index));
							if(errorSeverity!=null && errorSeverity.equals("WARNING")){
								Hashtable errorDetails = errHdlr.getErrorDetails(remGroupList.get(index));
								if(errorDetails != null){
									handleErrorList.add(errorDetails);
								}
								flag = Boolean.TRUE;
								removeFailCount++;
							}
						}
					}
					catch(LocalizedException le )
					{
						addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
						flag = true;
						removeFailCount++;
					}
					catch (Exception ex) {
						message.append(ex.getMessage());
						flag = true;
						removeFailCount++;
					}
					// However many groups failed, the same-domain removal adds at most one to
					// noOfFailure.
					if(flag){
						noOfFailure++;
					}
					fillAttribs(list,"memberOf",removeFromGroupNameList);

					String defNC = "";
					// The audit text lists the OU path of each same-domain removed group, e.g.
					// "OU=A, OU=B"; "-" is used only when neither same-domain names nor
					// other-domain groups exist.
					if(removeFromGroupNameList!=null && !removeFromGroupNameList.isEmpty()){	
						defNC = DomainUtil.getDefaultNamingContext(domainName);
						for (String removedGroup : remGroupList) {
							if(removeGroupStr.length()>0)
								removeGroupStr.append(", ");
							String ouPath = OUUtil.getOULocationProp(domainName, removedGroup, defNC).getProperty("OU_PATH");
							removeGroupStr.append(ouPath);
						}	            
					}
					else if(removeOtherDomainGroups.isEmpty()){
						removeGroupStr.append("-");
					}
					boolean isRemCrossDomainError = false;
					int crossDomainSize = 0;
					// Cross-domain removal runs only when no delayed task is held, and it counts
					// as an extra operation.
					if(!removeOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()){
						noOfOperation++;
						String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn);
						Long forestId = ForestHandler.getForestId(domainName);
						Enumeration e = removeOtherDomainGroups.keys();
						while(e.hasMoreElements()) {
							String groupDomain = (String)e.nextElement();
							ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
							defNC = DomainUtil.getDefaultNamingContext(groupDomain);
							ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
							Long tempForestId = ForestHandler.getForestId(groupDomain);
							boolean isCrossForest = true;
							// The membership counts as cross-forest only when the user's domain
							// and the group's domain have different forest ids.
							if(forestId.equals(tempForestId)){
								isCrossForest = false;
							}
							for (String groupDN : crossDomainList) {
								crossDomainSize++;
								try {
									// Each other-domain group is handled on its own, so one
									// failure does not stop the rest; only successful ones add
									// their OU path to the audit text.
									FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
									String ouPath = OUUtil.getOULocationProp(groupDomain, groupDN, defNC).getProperty("OU_PATH");
									if(removeGroupStr.length() > 0){
										removeGroupStr.append(", ");
									}
									removeGroupStr.append(ouPath);
								} catch(LocalizedException le ) {
									isRemCrossDomainError = true;
									addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
									removeFailCount++;
								} catch(Exception ex) {
									isRemCrossDomainError = true;
									message.append(ex.getMessage());
									removeFailCount++;
				        		}
							}
						}
					}
					if(isRemCrossDomainError){
						noOfFailure++;
					}
					if((ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID) || ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID)) && removeGroupStr.length()>0){
						// The total passed is same-domain plus other-domain groups, e.g. 2 + 3
						// gives 5, next to removeFailCount failures.
						String groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError(handleErrorList, remGroupList.size() + crossDomainSize , rb, removeFromGroupNameList, primaryGrp,"remove", removeFailCount);
						message.append(groupModifyStatusMessage);
						logger.log(Level.INFO, "User Mgmt - Remove from Group Message "+groupModifyStatusMessage);
						modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.removed")+"</B> : <br/>"+removeGroupStr);
					}
				}
				else{
					if(!authErrorMsg.toString().isEmpty()){
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
				}
			}
			// ADD To Group

			if((!groupList.isEmpty() || !addToOtherDomainGroups.isEmpty()) && !isDelayedTask)
			{
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, authObject);
				// Add step needs the add-to-group permission and the user's DN inside the
				// delegated OUs.
				if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
					StringBuilder addedGroupsStr = new StringBuilder();
					int errorFlag = 0;
					// A copy without the primary group DN decides whether the bulk call is needed;
					// the primary group was already joined in the first step.
					ArrayList<String> tempGrpList = (ArrayList)groupList.clone();
					if(groupList.size() > 0){
						tempGrpList.remove(pgGrpDN);
						noOfOperation++;

						ArrayList    list = new ArrayList();
						handleErrorList     = new ArrayList<Hashtable>();
						actionIdList.add(MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID.toString());
						Properties p = new Properties();
						p.put("ATTRIB_VALUE",groupList);
						p.put("ATTRIB_VALUE_COUNT",(long)groupList.size());
						p.put("DATA_HANDLER_TYPE",1L);
						p.put("ATTRIB_LDAP_NAME","member");
						p.put("DW_CONTROL_CODE",3L);
						list.add(p);

						// When the primary group is the only same-domain group, no directory call
						// is made and errorFlag stays 0.
						if(tempGrpList.size()>0){
							logger.log(Level.INFO, "Modifying Group :AddToGroup,  Domain Name : "+domainName +", DNList : "+ groupList + ", list: "+groupList);
							try {
								// The full groupList, primary group included, is sent; each
								// WARNING in the result adds its details and raises errorFlag.
								NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, dn, new ArrayList(), groupList, true);
								for(int index=0; index<groupList.size(); index++){
									String errorSeverity = errHdlr.getSeverityLevel(groupList.get(index));
									if(errorSeverity!=null && errorSeverity.equals("WARNING")){
										Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(index));
										if(errorDetails != null){
											handleErrorList.add(errorDetails);
										}
										errorFlag++;
									}
								}
							}
							catch(LocalizedException le )
							{
								addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
								noOfFailure++;
								errorFlag++;
							}
							catch (Exception ex) {
								message.append(ex.getMessage());
								noOfFailure++;
								ex.printStackTrace();
								errorFlag++;
							}
						}
						// When every same-domain group failed, e.g. 3 warnings for 3 groups, one
						// more failure is counted.
						if(groupList.size() == errorFlag){
							noOfFailure++;
						}
						fillAttribs(list,"memberOf",addToGroupNameList);
						
						String defNC = "";
												
						// The audit text holds the OU path of each same-domain group, or "-" when
						// neither same-domain names nor other-domain groups exist.
						if(addToGroupNameList!=null && !addToGroupNameList.isEmpty()){
							defNC = DomainUtil.getDefaultNamingContext(domainName);
							for (String addedGroup : groupList) {
								if(addedGroupsStr.length()>0)
									addedGroupsStr.append(", ");
								String ouPath = OUUtil.getOULocationProp(domainName, addedGroup, defNC).getProperty("OU_PATH");
								addedGroupsStr.append(ouPath);
							}	            
						}
						else if(addToOtherDomainGroups.isEmpty()){
							addedGroupsStr.append("-");
						}
					}
					// Cross-domain adds run only when no delayed task is held; each group DN with
					// a non-empty error map raises errorFlag and adds that map to the error list.
					if(!addToOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty())
					{
						Hashtable<String, Hashtable> errList = FcExecuteFormFlow.addToCrossDomainGroups(addToOtherDomainGroups, domainName, loginId, dn, addedGroupsStr, rb);
						Enumeration<String> enumeration = errList.keys();
						while(enumeration.hasMoreElements())
						{
							String grpDN = enumeration.nextElement();
							Hashtable errMsg = errList.get(grpDN);
							if(errMsg != null && !errMsg.isEmpty())
							{
								errorFlag++;
								handleErrorList.add(errMsg);
							}
						}
					}

					modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added")+"</B> : <br/>"+addedGroupsStr);
					// The total is same-domain plus queued other-domain groups, which matches
					// errorFlag's range.
					String groupModifyStatusMessage = GroupErrorHandler.handleModifyGroupError( handleErrorList , groupList.size() + addCrossDomainSize, rb, removeFromGroupNameList, primaryGrp, "add", errorFlag);
					message.append(groupModifyStatusMessage);
					logger.log(Level.INFO, "User Mgmt - Add To Group Message "+groupModifyStatusMessage);
				}
				else
				{
					if(!authErrorMsg.toString().isEmpty()){
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
				}
			}
			// An audit entry listing the primary, removed and added texts is built only when a
			// same-domain list or a primary group was requested.
			if(!groupList.isEmpty() || !remGroupList.isEmpty() || !primaryGroup.equals(""))
			{    
				Properties p = new Properties();
				p.put("ATTRIB_VALUE",modifiedMemberOfValues);
				p.put("ATTRIB_VALUE_COUNT",(long)modifiedMemberOfValues.size());
				p.put("DATA_HANDLER_TYPE",3L);
				p.put("ATTRIB_LDAP_NAME","member");
				p.put("DW_CONTROL_CODE",4L);
				modifyMembersList.add(p);
				fillAttribs(modifyMembersList,"memberOf",modifiedMemberOfValues);
			}
		}
		catch (Exception e) {
			// Any uncaught error counts as one more operation and one more failure, so the message
			// still gets a failure or partial prefix.
			logger.log(Level.INFO, "Exception Message " + e.getMessage());
			noOfOperation++;
			noOfFailure++;
			e.printStackTrace();
		}

		// When no step ran, both counts are zero and this branch wins, so the unable-to-modify
		// text is used.
		if(noOfFailure == noOfOperation){
			message.insert(0, rb.getString("admp.mgmt.user_mgmt.grp_attribs.statmsg.Unable_to_modify_user_error"));
		}
		else if(noOfFailure == 0){
			// A full success replaces any collected per-step text with the plain success message.
			message = new StringBuilder(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		}
		else if(noOfFailure < noOfOperation){
			message.insert(0, rb.getString("admp.mgmt.common.statmsg.partially_modified") + ". ");
		}
		logger.log(Level.INFO, "User Mgmt - Modify Group Attributes Message final message "+message.toString());
		if(!authErrorMsg.toString().isEmpty()){
			message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
		}
		// Long messages are cut to 995 characters plus " ...", giving 999 in all.
		if(message.length()>1000){
			message = new StringBuilder(message.subSequence(0, 995)+" ...");
		}
		// When a delayed task exists, the whole message is replaced by the delayed-task notice,
		// which also goes to the audit.
		if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
			message = new StringBuilder();
			message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
		}
		try {
			// An audit failure is only printed; the status message is still returned.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.group_attribs"),getValue(result,1010),domainName,modifyMembersList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the audit so the delayed task is linked to the audited object id.
		addDelayedTask((Long)audit_info.get("object_id"));
		return message.toString(); 
	}

	/**
	 * Copies each entry of the native error list into the handler list in order; a null or empty
	 * list adds nothing.
	 */
	private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList, ArrayList nativeErrorMsgList)
	{
		if(nativeErrorMsgList == null || nativeErrorMsgList.isEmpty())
		{
			return;
		}
		for(int count =0;count<nativeErrorMsgList.size();count++)
		{
			handlerErrorMsgList.add((Hashtable)nativeErrorMsgList.get(count));
		}
	}
	
	/**
	 * Populates the included and excluded group OU lists for the domain.
	 * @param domainName
	 * @param loginId
	 */
	@Override
	public void populateIncludedAndExcludedGroup(String domainName, Long loginId)
	{
		// Fills the inherited include and exclude group-OU lists from one map; missing keys leave
		// the matching list null.
		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
		groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}
}
