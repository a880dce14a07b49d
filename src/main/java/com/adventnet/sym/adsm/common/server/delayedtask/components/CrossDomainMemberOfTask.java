/*
 * Applies pending group-membership additions and removals for one directory object whose target
 * groups may sit in other domains or other forests, as a delayed task. fillInputDetails reads
 * comma-separated ADD_DOMAINS and REMOVE_DOMAINS values from the task input and stores the forest
 * of the object's own domain. isConditionSatisfied then holds the task until the object has
 * replicated to the global catalogs of each listed same-forest domain, and it also sets the
 * intra/inter-forest flags. addToGroups and removeFromGroups walk the group DNs and edit the
 * group's member attribute directly for same-forest groups, or go through foreign security
 * principals for cross-forest ones. They report progress every 100 groups and stop when
 * updateProcess reports a pause; postRunAction afterwards bumps usage counters chosen from those
 * flags and the action name.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Extends MemberOfTask with domain and forest awareness, and reuses its inputs, counters and
 * result map.
 */
public class CrossDomainMemberOfTask extends MemberOfTask{
	
	/**
	 * Domain names split from ADD_DOMAINS and kept untrimmed, so readers trim each entry before
	 * use.
	 */
	private ArrayList<String> addDomainList;
	private ArrayList<String> removeDomainList;
	/**
	 * Set by isConditionSatisfied when a listed domain lies in another forest, and read later by
	 * postRunAction to choose the interforest counter.
	 */
	private boolean isInterForest = Boolean.FALSE;
	private boolean isIntraForest = Boolean.FALSE;
	/**
	 * Forest of the object's own domain, filled by fillDomainList; addToGroups and
	 * removeFromGroups compare each group's forest against it.
	 */
	Long forestId = 0L;
	
	public CrossDomainMemberOfTask(DataObject dObj)throws Exception{
		super(dObj);
		dataLevel = 2;
	}

	@Override
	public boolean isConditionSatisfied()
	{
		boolean isReplicatedToAllDomains = Boolean.FALSE;
		// Base-class conditions are checked first, and a null objectDN stops the task from
		// proceeding because there is nothing whose replication could be checked.
		if(!super.isConditionSatisfied()){
			return false;
		}
		
		if(objectDN == null){
			return false;
		}
		
		// Additions and removals both need the object visible in the target domain, so the two
		// lists are checked together; fillDomainList must have created them before this runs,
		// since clone is called on addDomainList.
		ArrayList<String> domainList = (ArrayList<String>) addDomainList.clone();
		domainList.addAll(removeDomainList);
		// The forest is looked up again here rather than read from the field, and it is compared
		// against each trimmed domain's forest.
		Long forestId = ForestHandler.getForestId(domainName);
		ArrayList<String> crossDomainList = new ArrayList<String>();
		try{
			boolean isReplicated = Boolean.TRUE;
			for(String crossDomain : domainList)
			{
				Long crossForestId = ForestHandler.getForestId(crossDomain.trim());
				boolean isSameForest = Boolean.FALSE;
				// A domain in another forest only marks the task as inter-forest and is left out
				// of the replication check.
				if(!forestId.equals(crossForestId)){
					isInterForest = Boolean.TRUE;
					continue;
				}
				isIntraForest = isSameForest = Boolean.TRUE;
				// The crossDomainList membership test checks each trimmed domain name only once,
				// even if it appears in both lists or is repeated.
				if(!crossDomainList.contains(crossDomain.trim())){
					Properties domainProps = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(crossDomain.trim());
					if(domainProps != null && isSameForest)
					{
						// The domain cache's global catalog list is copied into a String list,
						// which is what the replication check takes.
						ArrayList gcList = (ArrayList)domainProps.get("GC_LIST");
						ArrayList dcListOfGroupPresentDomain =(ArrayList)domainProps.get("DOMAIN_CONTROLLER_LIST");
						ArrayList<String> gcListOfGroupPresentDomain = new ArrayList<String>();
						for(int i=0; i<gcList.size(); i++)
						{
							gcListOfGroupPresentDomain.add((String)gcList.get(i));
						}
						// Because && short-circuits, once one domain reports no replication the
						// later domains are not queried at all, and the result stays false.
						isReplicated = isReplicated && ADHandler.isObjectReplicated(crossDomain.trim(), CommonUtil.ADMIN_LOGIN_ID, objectDN, gcListOfGroupPresentDomain);
						logg.log(Level.INFO, "Is objects are replicated across GCs for cross domain group management (Cross Domain MemberOf Task) :: "+isReplicated+" , GC List :: "+gcListOfGroupPresentDomain);
						crossDomainList.add(crossDomain.trim());
					}
				}
			}
			// The task is treated as replicated when no same-forest domain was checked. For
			// example, if every listed domain is in another forest, crossDomainList stays empty
			// and the condition passes.
			if(crossDomainList.isEmpty() || isReplicated){
				isReplicatedToAllDomains = Boolean.TRUE;
			}
			
			// Check whether the replication happened to all domains or not
			if(!isReplicatedToAllDomains)
			{
				// Replication not completed successfully. So the total object count will be the failed object count.
				failedObjects = totalObjects;
				// perform post run action with failed as total count
				postRunAction();
			}
		}catch(Exception e){
			// Any exception leaves isReplicatedToAllDomains false and skips the failure
			// bookkeeping, so the method just returns false.
			e.printStackTrace();
		}
		
		return isReplicatedToAllDomains;
	}
	
	@Override
	protected void fillInputDetails()
	{
		// The base input is read only once, guarded by isInputFilled, but the domain lists are
		// read on every call.
		if(!isInputFilled){		
			super.fillInputDetails();
		}
		fillDomainList();
	}
	
	private void fillDomainList()
	{
		try{
			if(addDomainList == null){
				addDomainList = new ArrayList<String>();
			}
			if(removeDomainList == null){
				removeDomainList = new ArrayList<String>();
			}
			// Only rows of BackgroundTaskInputDetails whose ATTRIB_NAME matches ADD_DOMAINS or
			// REMOVE_DOMAINS, ignoring case, are used; other rows are skipped.
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			if( inputDO != null && !inputDO.isEmpty() ){
				Iterator inputItr = inputDO.getRows( "BackgroundTaskInputDetails" );
				while( inputItr.hasNext() ){
					Row inputRow = (Row)inputItr.next();
					String name = (String)inputRow.get( "ATTRIB_NAME" );
					String value = (String)inputRow.get( "VALUE" );
					boolean isMultiple = (Boolean)inputRow.get( "IS_MULTIPLE_VALUE" );
					
					if(name.equalsIgnoreCase("ADD_DOMAINS")){
						// The split keeps surrounding spaces. For example, "a.com, b.com" yields
						// "a.com" and " b.com", and isConditionSatisfied trims them later.
						String domains[] = value.split(",");
						for(String dName : domains){
							addDomainList.add(dName);
						}
					}
					if(name.equalsIgnoreCase("REMOVE_DOMAINS")){
						String domains[] = value.split(",");
						for(String dName : domains){
							removeDomainList.add(dName);
						}
					}
				}
			}
			// The field forestId is set after the lists are read, and it is what the add and
			// remove loops compare group forests against.
			forestId = ForestHandler.getForestId(domainName);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void removeFromGroups()
	{
		try{
			Properties errorDetails = new Properties();
			String groupManageFlag = "cross-forest";
			// The returned table is looked up by the lower-cased group DN, which supplies each
			// group's SID_STRING.
			Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, removeGroups, groupManageFlag);
			// The removed-group list lives in resultDetails and is reused if present, so a resumed
			// run appends to what earlier runs recorded.
			ArrayList<String> removedGroups = (ArrayList<String>)resultDetails.get("REMOVED_GROUPS");
			boolean  isPaused= Boolean.FALSE;
			boolean isCrossForest;
			if(removedGroups == null){
				removedGroups = new ArrayList<String>();
				resultDetails.put("REMOVED_GROUPS", removedGroups);
			}
			// count holds the number of groups handled since the last progress flush, not a
			// running total.
			int count = 0;
			for(String groupDN : removeGroups)
			{
				String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
				String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
				Long tempForestId = ForestHandler.getForestId(groupDomain);
				isCrossForest = true;
				if(forestId.equals(tempForestId)){
					isCrossForest = false;
				}
				ArrayList list = new ArrayList();
				Properties p = new Properties();
				count++;
				if(isCrossForest)
				{	
					// A cross-forest group is skipped when the object has no SID. It counts toward
					// the batch size but is neither updated nor failed.
					if(objectSID == null || objectSID.isEmpty()){
						continue;
					}
					// The member value is the foreign security principal entry in the group's
					// domain. For example, a group in b.com gives
					// "CN=<objectSID>,CN=ForeignSecurityPrincipals," followed by b.com's default
					// naming context.
					String fspDN = "CN="+objectSID+",CN=ForeignSecurityPrincipals,"+DomainUtil.getDefaultNamingContext(groupDomain);
					p.put( "ATTRIB_VALUE" , fspDN );
				}else{
					p.put( "ATTRIB_VALUE" , objectDN );
				}
				p.put("ATTRIB_VALUE_COUNT" ,new Long(1L));
				p.put( "DATA_HANDLER_TYPE" , new Long( 3L ) );
				p.put("ATTRIB_LDAP_NAME" ,"member");
				// Removal passes control code 4, where addToGroups passes 3 for the same member
				// attribute.
				p.put("DW_CONTROL_CODE" , new Long( 4L ) );
				list.add(p);
				String container = DomainUtil.getDefaultNamingContext(domainName);
				String groupSid = null;
				Properties prop = (Properties) groupProps.get(groupDN.toLowerCase()); 
				if(prop != null){
					groupSid = prop.getProperty("SID_STRING");	
				}
				// Without a SID for the group, from the lookup above, the group is recorded with
				// the not-authorized message key and counted as failed.
				if(groupSid != null && !groupSid.isEmpty())
				{
					try{
						ADHandlerForMgmt.modifyGroup(groupDomain, loginId , groupSid, groupDN, list,null);
						updatedObjects++;
						removedGroups.add(groupDN);
					}catch(LocalizedException le){
						failedObjects++;
						errorDetails.put(groupDN,le.getMessage(rb));
					}catch(Exception e){
						e.printStackTrace();
						failedObjects++;
						errorDetails.put(groupDN,e.getMessage());
					}
				}else{
					errorDetails.put( groupDN , "groupmanagement.messages.not_authorized_group" );
					failedObjects++;
				}
				// Progress is flushed every 100 groups. For example, 250 groups flush at 100 and
				// 200, and the last 50 are flushed after the loop; errorDetails restarts empty
				// after each flush.
				if(count >= 100)
				{
					isPaused = updateProcess(errorDetails,removedGroups,removeInputId);
					count = 0;
					errorDetails = new Properties();
				}
	               // When updateProcess reports a pause, the loop stops, and any groups counted
	               // since the last flush are still flushed below.
	               if(isPaused){
	            	   break;
	               }
			}
			if(count > 0)
			{
				isPaused = updateProcess(errorDetails,removedGroups,removeInputId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void addToGroups()
	{
		try{
			// Added groups are kept in resultDetails under ADDED_GROUPS and reused across runs, in
			// the same way as removals.
			ArrayList<String> addedGroups = (ArrayList<String>)resultDetails.get("ADDED_GROUPS");
			boolean isPaused = Boolean.FALSE;
			if(addedGroups == null){
				addedGroups = new ArrayList<String>();
				resultDetails.put("ADDED_GROUPS", addedGroups);
			}
			String errorSeverity = null;
			// Failed groups are collected separately and appended to addedGroups only after the
			// final flush, so the updateProcess calls receive successes only.
			ArrayList<String> errorGroups = new ArrayList<String>();
			String errMsg = null;
			int count = 0;
			Properties errorDetails = new Properties();
			String groupManageFlag = "cross-forest";
			Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, addGroups, groupManageFlag);
			// Forest id and trust type are cached per default naming context, so each group domain
			// is resolved once however many of its groups appear.
			Hashtable<String,Hashtable> forestCache = new Hashtable<String, Hashtable>();
			for(String groupDN : addGroups)
			{
				boolean isCrossForest = false;
				String groupDomain = DomainUtil.getDomainNamefromDN(groupDN);
				String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
				Long tempForestId = 0L;
				int trustType = 0;
				Hashtable cachedDetails = forestCache.get(defNC);
				if(cachedDetails == null){
					cachedDetails = new Hashtable();
					forestCache.put(defNC, cachedDetails);
					tempForestId = ForestHandler.getForestId(groupDomain);
					trustType = DomainUtil.getTrustType(groupDomain, domainName);
					cachedDetails.put("forestId",tempForestId);
					cachedDetails.put("trustType",trustType);
				}
				tempForestId = (Long)cachedDetails.get("forestId");
				trustType = (Integer)cachedDetails.get("trustType");
				if(!forestId.equals(tempForestId)){
					isCrossForest = true;
				}
				count++;
				if(isCrossForest)
				{
					try{
						ArrayList tempList = new ArrayList();
						tempList.add(groupDN);
						
						// A nonzero groupType with the 4 bit set is rejected for cross-forest
						// groups by throwing the message key, which the catch below records as the
						// error text.
						if(groupType != 0 && (groupType & 4) == 4){
							throw new Exception("admp.mgmt.delayed_task.member_of.dom_loc_error_msg");
						}
						// 0: no trust, 1: one-way trust; two-way trust is needed
						if(trustType < 2){
							if(trustType == 0){
								throw new Exception("admp.mgmt.delayed_task.member_of.notrust_loc_error_msg");
							}else{
								throw new Exception("admp.mgmt.delayed_task.member_of.on_way_trust_type_error_msg");
							}
						}
						// A cross-forest add needs the object's SID; without it the group fails
						// with this key.
						if(objectSID == null || objectSID.isEmpty()){
							throw new Exception("admp.mgmt.delayed_task.member_of.object_sid_null_or_empty");
						}
						NativeError errHdlr = ADHandler.addToCrossForestGroups(groupDomain, loginId, objectSID, tempList);
						Hashtable errors = errHdlr.getErrors();
						// No errors means success. With errors, only a WARNING severity that has a
						// non-empty message counts as failed; any other severity leaves the group
						// neither updated nor failed.
						if (errors == null || errors.isEmpty()){
							updatedObjects++;
							addedGroups.add(groupDN);
						}else{
							errorSeverity = errHdlr.getSeverityLevel(groupDN);
							if(errorSeverity != null && errorSeverity.equals("WARNING") )
							{
								errMsg = errHdlr.getErrorMessage(groupDN, rb);
								if(errMsg != null && !errMsg.isEmpty()){
									failedObjects++;
									errorDetails.put(groupDN,errMsg);
									errorGroups.add(groupDN);
								}
							}
						}
					}catch(Exception  excp){
						errorGroups.add(groupDN);
						logg.log(Level.WARNING,"Error occured : "+excp.getMessage());
						failedObjects++;
						errorDetails.put(groupDN, excp.getMessage());
					}
				}else{
					String groupSID = null;
					Properties props = (Properties)groupProps.get(groupDN.toLowerCase()); 
					if(props != null){
						groupSID =  props.getProperty("SID_STRING");
					}
					ArrayList list = new ArrayList();
					Properties p = new Properties();
					// A same-forest group takes the object's DN as a direct member value, using
					// control code 3.
					p.put( "ATTRIB_VALUE" , objectDN );
					p.put("ATTRIB_VALUE_COUNT" ,new Long(1L));
					p.put( "DATA_HANDLER_TYPE", new Long( 3L ) );
					p.put("ATTRIB_LDAP_NAME" ,"member");
					p.put("DW_CONTROL_CODE" , new Long( 3L ) );
					list.add(p);
					if(groupSID != null && !groupSID.isEmpty()){
					try{
						// The same groupType bit check is applied to same-forest groups, before
						// the group is modified.
						if(groupType != 0 && (groupType & 4) == 4){
							throw new Exception("admp.mgmt.delayed_task.member_of.dom_loc_error_msg");
						}
						ADHandlerForMgmt.modifyGroup(groupDomain,loginId,groupSID,groupDN,list,null);
						//success
						updatedObjects++;
						addedGroups.add(groupDN);
					}catch(LocalizedException exp){
						errorGroups.add(groupDN);
						failedObjects++;
						errorDetails.put(groupDN, exp.getMessage(rb));
					}catch(Exception e){
						errorGroups.add(groupDN);
						e.printStackTrace();
						failedObjects++;
						errorDetails.put(groupDN, e.getMessage());
					}
				}else{
					errorGroups.add(groupDN);
					errorDetails.put( groupDN , "groupmanagement.messages.not_authorized_group" );
					failedObjects++;
				}
				}
				if(count >= 100)
				{
					isPaused = updateProcess(errorDetails,addedGroups,addInputId);
					count = 0;
					errorDetails = new Properties();
				}
	               if(isPaused){
	            	   break;
	               }
			}
			if(count > 0)
			{
				isPaused = updateProcess(errorDetails,addedGroups,addInputId);
			}
			// Failed groups join ADDED_GROUPS only after all flushes, so the final result map
			// lists both successes and failures under that key.
			addedGroups.addAll(errorGroups);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean postRunAction() {
		// The base post-run work happens first, and then one usage counter is updated per forest
		// flag set by isConditionSatisfied.
		super.postRunAction();
		int objId = getModuleFeatureId();
		
		// For feature ids 1 to 6 both an intraforest and an interforest counter can be bumped in
		// one run. For ids 7 and 8 only isIntraForest is tested, and id 0 updates nothing.
		if (objId == 1) {
			if (isIntraForest)

				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_user_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_user_with_cross_domain_groups_interforest", 
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
		} else if (objId == 2) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_user_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_user_with_cross_domain_groups_interforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false,false);
		}else if (objId == 3) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_group_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_group_with_cross_domain_groups_interforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false,false);
		} else if (objId == 4) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_group_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_group_with_cross_domain_groups_interforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false,false);
		}
		else if (objId == 5) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_computer_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_computer_with_cross_domain_groups_interforest", 
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
		} else if (objId == 6) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_computer_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
			if(isInterForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_computer_with_cross_domain_groups_interforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false,false);
		}
		else if (objId == 7) {
			if (isIntraForest)

				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("create_contact_with_cross_domain_groups_interforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
		} else if (objId == 8) {
			if (isIntraForest)
				ModuleFeatureCountsHandler.getInstance().updateFeatureCount("modify_contact_with_cross_domain_groups_intraforest",
						METrackerConstantsUtil.OBJECTS_COUNT, (long) 1, loginId, false, false);
		}
		
		return true;
	}
	
	/**
	 * Returns the feature id for the task's action name, or 0 if none matches.
	 */
	private int getModuleFeatureId() {
		// 0 is returned when the action name is empty or matches none of the listed keys;
		// postRunAction then updates no counter.
		int objectId = 0;
		if (actionName != null && !(actionName.isEmpty())) {
			// Matching ignores case. Create actions map to 1 for users, 5 for computers, 7 for
			// contacts and 3 for groups; modify actions map to 2, 6, 8 and 4 in the same object
			// order.
			if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_user")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_user")) {
				objectId = 1;

			} else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_comp")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_comp")) {
				objectId = 5;

			} else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_contacts")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_contacts")) {
				objectId = 7;

			} else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_bulk_groups")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_single_group")) {
				objectId = 3;

			} else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_bulk_users")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_users")) {
				objectId = 2;
			}
			// Computer modify actions
			else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_modify")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.bulk_comp_modify")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_comp")) {
				objectId = 6;
			}
			// contact modify actions
			else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.bulk_contact_modify")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_bulk_contacts")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_contacts")) {
				objectId = 8;
			}

			// group modify actions
			else if (actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.bulk_group_modify")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_grp_using_csv")
					|| actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.mod_single_group")) {
				objectId = 4;
			}
		} else {
			// Only logged; the method still returns 0 in this case.
			logg.log(Level.INFO, "Action Name is null or empty for background task id: " + delayedTaskId);
		}
		return objectId;
	}
	
	
}
