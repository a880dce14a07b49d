/*
 * Models an automation policy as header fields plus two lists of AdmpTaskSet: instant sets and
 * time-based sets. A policy is filled either from stored rows, through the id constructor that
 * calls init and the two task-list loaders in turn, or from JSON through init(JSONObject) or
 * updateDomainSpecific. It is written back into a DataObject by addMgmtPolicyRow and turned into
 * JSON by serializeToJsonObject, whose keys match what the JSON loaders read. Availability and
 * input-update methods fan out to each task set and combine the answers. Static helpers add,
 * change and remove sharing rows in AutomationPolicyIdVsLoginIdMapping and list the technicians
 * and groups a policy is shared with.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomationPolicy {
	/**
	 * Stays null until a constructor or init sets it; the no-arg constructor sets it to 0.
	 */
	Long  autoPolicyId  = null;
	String name			= "";
	String description	= "";
	String domainName	= null;
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Default used until init overwrites it from the stored row or from the JSON objectType key.
	 */
	Integer objectType 				= 11;
	AdventNetResourceBundle rb 				= null;

	/**
	 * Both lists start empty, so the availability checks return false and serialization gives
	 * empty arrays until task sets are loaded; the JSON loaders replace a list only when its array
	 * key is present.
	 */
	ArrayList<AdmpTaskSet> instantTaskSetList	= new ArrayList<AdmpTaskSet>();
	ArrayList<AdmpTaskSet> timeBasedTaskSetList	= new ArrayList<AdmpTaskSet>();
	
	/**
	 * Passed to each AdmpTaskSet built by init(JSONObject); it stays 0 unless setLoginId is called
	 * first.
	 */
	Long loginId						= 0L;

	/**
	 * Gives a policy with id 0 and the default resource bundle, ready to be filled by
	 * init(JSONObject) or the setters.
	 */
	public AutomationPolicy(){
		autoPolicyId = 0L;
		rb = ResourceBundleMgr.getInstance().getBundle();
	}

	/**
	 * If the lookup returns null or an empty DataObject, only rb is set and every other field
	 * keeps its default; any exception is printed and the object is still constructed.
	 */
	public AutomationPolicy(Long automationPolicyId, AdventNetResourceBundle rb){
		try{
			DataObject dataObject = AutomationUtil.getMgmtPolicyDetails(automationPolicyId); 
			this.rb = rb;
			if(dataObject != null && ! dataObject.isEmpty()) {
				init (dataObject, rb);
				// The instant list is read before initTimeBasedTaskList sorts the shared
				// DataObject, so instant sets keep their stored row order while time-based sets
				// follow PRIORITY.
				initInstantTaskList(dataObject, rb);
				initTimeBasedTaskList(dataObject, rb);
			}else{
				System.out.println(" Mgmt Polciy entry is missing ADSMMgmtPolicy table for mgmtPolciyId "+automationPolicyId + " dd"+dataObject);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	private void initTimeBasedTaskList(DataObject dataObject, AdventNetResourceBundle rb) {
		try {
			// Sorts the ADSMTaskSet rows of the shared DataObject in ascending PRIORITY order, so
			// the time-based list is built lowest priority first.
			SortColumn sortCol = new SortColumn("ADSMTaskSet", "PRIORITY", true);
			dataObject.sortRows("ADSMTaskSet", new SortColumn[]{sortCol});
			// Takes only task-set rows whose IS_TIMEBASED_TASKSET is true; the instant loader
			// takes the rows where it is false.
			Criteria crit = new Criteria(Column.getColumn("ADSMTaskSet", "IS_TIMEBASED_TASKSET"), true, 0);

			Iterator itr = dataObject.getRows("ADSMTaskSet", crit);
			while(itr.hasNext()) {
				Row r = (Row) itr.next();
				AdmpTaskSet admpTaskSet = new AdmpTaskSet();
				// The whole DataObject is passed along so the task set can read its own related
				// rows from it.
				admpTaskSet.initForTimeBased(r, dataObject, rb);
				timeBasedTaskSetList.add(admpTaskSet);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	private void initInstantTaskList(DataObject dataObject, AdventNetResourceBundle rb) {
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMTaskSet", "IS_TIMEBASED_TASKSET"), false, 0);
			Iterator itr = dataObject.getRows("ADSMTaskSet", crit);
			while(itr.hasNext()) {
				Row r = (Row) itr.next();
				AdmpTaskSet admpTaskSet = new AdmpTaskSet();
				admpTaskSet.initForInstant(r, dataObject, rb);
				instantTaskSetList.add(admpTaskSet);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the first ADSMAutomationPolicy row; if the lookup fails or finds no row, the
	 * fields keep their earlier values and a message is printed.
	 */
	public void init (DataObject dataObject, AdventNetResourceBundle rb) {
		Row r = null;
		try {
			r = dataObject.getFirstRow("ADSMAutomationPolicy");
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		if (r != null) {
			autoPolicyId = (Long)r.get("AUTO_POLICY_ID");
			name = (String) r.get("AUTO_POLICY_NAME");
			description = (String)r.get("DESCRIPTION");
			domainName = (String)r.get("DOMAIN_NAME");
			objectType = (Integer)r.get("OBJECT_TYPE");
		}
		else{
			System.out.println(" MgmtPolicy object is not initialized due to Row is NULL");
		}
	}

	/**
	 * ORs each instant task set's answer, so the loop always visits every set; time-based sets are
	 * not consulted, and an empty list gives false.
	 */
	public boolean isCreateUserTaskAvailable(){
		boolean isCreateUser = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isCreateUser |= taskSet.isCreateUserTaskAvailable();
		}
		return isCreateUser;
	}

	public boolean isModifyUserTaskAvailable(){
		boolean isModifyUser = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isModifyUser |= taskSet.isModifyUserTaskAvailable();
		}
		return isModifyUser;
	}

	public boolean isCreateComputerTaskAvailable(){
		boolean isCreateComputer = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isCreateComputer |= taskSet.isCreateComputerTaskAvailable();
		}
		return isCreateComputer;
	}
	public boolean isCreateContactTaskAvailable(){
		boolean isCreateContact = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isCreateContact |= taskSet.isCreateContactTaskAvailable();
		}
		return isCreateContact;
	}
	
	public boolean isCreateGroupTaskAvailable(){
		boolean isCreateGroup = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isCreateGroup |= taskSet.isCreateGroupTaskAvailable();
		}
		return isCreateGroup;
	}

	/**
	 * Unlike the other checks, this one looks in both lists, stopping at the first set that
	 * reports the task; time-based sets are checked only when no instant set does.
	 */
	public boolean isModifyPhotoTaskAvailable() {
		boolean isModifyPhoto = false;
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			isModifyPhoto = taskSet.isModifyPhotoTaskAvailable();
			if(isModifyPhoto) {
				break;
			}
		}
		
		if(! isModifyPhoto) {
			for(AdmpTaskSet taskSet : timeBasedTaskSetList) {
				isModifyPhoto = taskSet.isModifyPhotoTaskAvailable();
				if(isModifyPhoto) {
					break;
				}
			}
		}
		
		return isModifyPhoto;
	}
	
	/**
	 * Every task set receives the same input and DataObject, instant sets first; the first
	 * exception stops the loop and leaves the remaining sets unchanged.
	 */
	public void updateTaskInputDetails(JSONObject inputDetails,DataObject dataObject)  throws Exception{

		for(AdmpTaskSet taskSet : instantTaskSetList) {
			taskSet.updateTaskInputDetails(inputDetails,dataObject);
		}
		
		for(AdmpTaskSet taskSet : timeBasedTaskSetList) {
			taskSet.updateTaskInputDetails(inputDetails,dataObject);
		}
	}
	
	/**
	 * Merges the per-task-set answers into one object; time-based sets are merged after instant
	 * ones.
	 */
	public JSONObject isTaskAvailable(Long[] actionIds){
		JSONObject jsonObject = new JSONObject();
		
		addAvailableTask(actionIds, jsonObject, instantTaskSetList);

		addAvailableTask(actionIds, jsonObject, timeBasedTaskSetList);
		
		return jsonObject;
	}

	private void addAvailableTask(Long[] actionIds, JSONObject jsonObject,
			ArrayList<AdmpTaskSet> taskList) {
		for(AdmpTaskSet taskSet : taskList) {
			JSONObject tempObject = taskSet.isTaskAvailable(actionIds);
			Iterator<String> tempKeys = tempObject.keys();
			while(tempKeys.hasNext()){
				String tempKey = tempKeys.next();
				// JSONObject.put replaces an existing key, so when two task sets report the same
				// key, the last one processed wins.
				jsonObject.put(tempKey, tempObject.get(tempKey)); 
			}
		}
	}

	/**
	 * The five header keys are read with strict getters, so a missing key throws a JSONException
	 * that is caught here; fields set before it keep their new values and the task lists are not
	 * rebuilt. Task sets are built with the loginId and rb fields.
	 */
	public void init (JSONObject mgmtPolicyJson) {
		try {
			autoPolicyId = mgmtPolicyJson.getLong("policyId");
			name = mgmtPolicyJson.getString("name");
			objectType = mgmtPolicyJson.getInt("objectType");
			domainName = mgmtPolicyJson.getString("domainName");
			description = mgmtPolicyJson.getString("description");
			if(mgmtPolicyJson.has("instantTaskSetArray")) {
				JSONArray instantTaskSetArray = mgmtPolicyJson.getJSONArray("instantTaskSetArray");
				// The list is replaced, not appended to. A task set is kept only if its task array
				// is non-empty, and if that check throws, the set is skipped and the loop goes on.
				instantTaskSetList = new ArrayList<>();

				for(int i=0;i<instantTaskSetArray.length();i++){
					AdmpTaskSet admpTaskSet = new AdmpTaskSet(instantTaskSetArray.getJSONObject(i),loginId, rb);
					try{
						if(admpTaskSet.getAdmpTaskJSONArray().length() > 0) {
							instantTaskSetList.add(admpTaskSet);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			if(mgmtPolicyJson.has("timeBasedTaskSetArray")) {
				JSONArray timeBasedTaskSetArray = mgmtPolicyJson.getJSONArray("timeBasedTaskSetArray");
				timeBasedTaskSetList = new ArrayList<>();
				for(int i=0;i<timeBasedTaskSetArray.length();i++){
					AdmpTaskSet admpTaskSet = new AdmpTaskSet(timeBasedTaskSetArray.getJSONObject(i),loginId, rb);
					try{
						if(admpTaskSet.getAdmpTaskJSONArray().length() > 0) {
							timeBasedTaskSetList.add(admpTaskSet);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like init(JSONObject), but each task set is built with the policy's domainName and the
	 * given rb and loginId, which are not stored in fields. domainName is read before the task
	 * arrays so that those task sets receive it.
	 */
	public void updateDomainSpecific (JSONObject mgmtPolicyJson, AdventNetResourceBundle rb, Long loginId) {
		try {
			autoPolicyId = mgmtPolicyJson.getLong("policyId");
			name = mgmtPolicyJson.getString("name");
			objectType = mgmtPolicyJson.getInt("objectType");
			domainName = mgmtPolicyJson.getString("domainName");
			description = mgmtPolicyJson.getString("description");
			if(mgmtPolicyJson.has("instantTaskSetArray")) {
				JSONArray instantTaskSetArray = mgmtPolicyJson.getJSONArray("instantTaskSetArray");
				instantTaskSetList = new ArrayList<>();

				for(int i=0;i<instantTaskSetArray.length();i++){
					AdmpTaskSet admpTaskSet = new AdmpTaskSet(instantTaskSetArray.getJSONObject(i), domainName, rb, loginId);
					try{
						if(admpTaskSet.getAdmpTaskJSONArray().length() > 0) {
							instantTaskSetList.add(admpTaskSet);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}

			if(mgmtPolicyJson.has("timeBasedTaskSetArray")) {
				JSONArray timeBasedTaskSetArray = mgmtPolicyJson.getJSONArray("timeBasedTaskSetArray");
				timeBasedTaskSetList = new ArrayList<>();
				for(int i=0;i<timeBasedTaskSetArray.length();i++){
					AdmpTaskSet admpTaskSet = new AdmpTaskSet(timeBasedTaskSetArray.getJSONObject(i), domainName, rb, loginId);
					try{
						if(admpTaskSet.getAdmpTaskJSONArray().length() > 0) {
							timeBasedTaskSetList.add(admpTaskSet);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On update, the existing ADSMAutomationPolicy row in the DataObject is reused; on insert, a
	 * new row is created and stamped with CREATED_BY. The task-set rows are added after the policy
	 * row so each can be linked to it. Instant sets are added with the flag false and time-based
	 * sets with true. The DataObject passed in is returned.
	 */
	public DataObject addMgmtPolicyRow (DataObject dataObject, boolean isUpdate, Long loginId) {
		Row mgmtPolicyRow	=	null;
		try {
			if(isUpdate) {
				mgmtPolicyRow	=	dataObject.getRow("ADSMAutomationPolicy");
			} else {
				mgmtPolicyRow	=	new Row("ADSMAutomationPolicy");
				mgmtPolicyRow.set("CREATED_BY", loginId);
			}
			mgmtPolicyRow.set("DOMAIN_NAME", domainName);
			mgmtPolicyRow.set("AUTO_POLICY_NAME", name);
			mgmtPolicyRow.set("OBJECT_TYPE", objectType);
			mgmtPolicyRow.set("DESCRIPTION", description);
			// Both branches overwrite CREATION_TIME with the current time in milliseconds.
			mgmtPolicyRow.set("CREATION_TIME", System.currentTimeMillis());
			
			if(isUpdate) {
				dataObject.updateRow(mgmtPolicyRow);
			} else {
				dataObject.addRow(mgmtPolicyRow);
			}
		
			for(AdmpTaskSet admpTaskSet : instantTaskSetList) {	
				admpTaskSet.addAdmpTaskSetRow(dataObject, mgmtPolicyRow, false);
			}
			for(AdmpTaskSet admpTaskSet : timeBasedTaskSetList) {	
				admpTaskSet.addAdmpTaskSetRow(dataObject, mgmtPolicyRow, true);
			}
		}
		catch(DataAccessException e) 
		{
			e.printStackTrace();
		}

		return dataObject;
	}
	
	/**
	 * Starts from an empty Properties, which is what comes back when no row matches the id or the
	 * read fails.
	 */
	public static Properties getMgmtPolicyProp(Long autoPolicyId){
		
		Properties mgmtPolicyProp = new Properties();
		Criteria cri = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId, 0);
		
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomationPolicy", cri);
			
			if(! dataObject.isEmpty()){
				mgmtPolicyProp = CommonUtil.getProperties(dataObject, "ADSMAutomationPolicy");
			}
		}
		catch(DataAccessException e){
			e.printStackTrace();
		}
		
		
		return mgmtPolicyProp;
	}

	/**
	 * Instant sets are joined with no separator, and each time-based set is prefixed with ", ";
	 * with only time-based sets, the result therefore starts with ", ".
	 */
	public String toString(AdventNetResourceBundle rb) {
		StringBuilder sb = new StringBuilder();

		for(AdmpTaskSet admpTaskSet: instantTaskSetList){
			sb.append(admpTaskSet.toString(rb));
		}

		for(AdmpTaskSet admpTaskSet: timeBasedTaskSetList){
			sb.append(", "+admpTaskSet.toString(rb));
		}
		return sb.toString();
	}

	/**
	 * Uses the same keys that init(JSONObject) and updateDomainSpecific read, so the output can be
	 * loaded back; each task set is serialized by its own serializeToJsonObject.
	 */
	public  JSONObject serializeToJsonObject() throws Exception {
		JSONObject mgmtPolicyJSON = new JSONObject();
		mgmtPolicyJSON.put("policyId", autoPolicyId);
		mgmtPolicyJSON.put("name", name);
		mgmtPolicyJSON.put("domainName", domainName);
		mgmtPolicyJSON.put("description", description);
		mgmtPolicyJSON.put("objectType", objectType);
		mgmtPolicyJSON.put("instantTaskSetArray", getInsantTaskJSONArray());
		mgmtPolicyJSON.put("timeBasedTaskSetArray", getTimeBasedTaskJSONArray());
		

		return mgmtPolicyJSON;
	}

	public String serializeToJsonString() throws Exception {
		JSONObject mgmtPolicyJSON = serializeToJsonObject();
		return mgmtPolicyJSON.toString();
	}

	public JSONArray getInsantTaskJSONArray() throws Exception {
		JSONArray instantTaskSetArray = new JSONArray();
		for(AdmpTaskSet taskSet : instantTaskSetList) {
			instantTaskSetArray.put(taskSet.serializeToJsonObject());
		}
		return instantTaskSetArray;
	}

	public JSONArray getTimeBasedTaskJSONArray() throws Exception {
		JSONArray instantTaskSetArray = new JSONArray();
		for(AdmpTaskSet taskSet : timeBasedTaskSetList) {
			instantTaskSetArray.put(taskSet.serializeToJsonObject());
		}
		return instantTaskSetArray;
	}

	/**
	 * Adds one mapping row per user and one per group, all with the same permission and sharer,
	 * then saves them in a single update. A null list makes the for-each throw, which is caught,
	 * so nothing is saved.
	 */
	public static void shareAutomationPolicy(Long autoPolicyId, ArrayList<Long> userList, ArrayList<Long> groupList, Long sharedByloginId,String permission)
	{
		try{
			Criteria criteria =null;      
			// Retrieved with a null criteria so that the new rows can be attached to it and
			// written back by the single update below.
			DataObject dataObj = CommonUtil.getPersistence().get("AutomationPolicyIdVsLoginIdMapping", criteria);
			// TYPE_OF 1 marks a technician, 2 a group
			for( Long loginId : userList)
			{
				Row row = new Row("AutomationPolicyIdVsLoginIdMapping");
				row.set("LOGIN_ID", loginId);
				row.set("AUTO_POLICY_ID", autoPolicyId);
				row.set("SHARED_BY_LOGIN_ID", sharedByloginId);
				row.set("PERMISSION", permission);
				row.set("TYPE_OF", 1);

				dataObj.addRow(row);
			}

			for( Long loginId : groupList)
			{
				Row row = new Row("AutomationPolicyIdVsLoginIdMapping");
				row.set("LOGIN_ID", loginId);
				row.set("AUTO_POLICY_ID", autoPolicyId);
				row.set("SHARED_BY_LOGIN_ID", sharedByloginId);
				row.set("PERMISSION", permission);
				row.set("TYPE_OF", 2);

				dataObj.addRow(row);
			}

			CommonUtil.getPersistence().update(dataObj);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Selects mapping rows by technician or group id, policy id and type. The action "change"
	 * rewrites each match with the new permission and records loginId as the sharer, "remove"
	 * deletes the matches, and any other action does nothing. A null action throws, and the
	 * exception is caught and printed.
	 */
	public static void updateAutomationPolicyPermission(Long loginId, Long autoPolicyId, Long techId,  String permission, String action, Long techType )
	{
		try{
			Criteria crit = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), techId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "AUTO_POLICY_ID"), autoPolicyId, 0));
			crit = crit.and(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "TYPE_OF"), techType, 0));
			if(action.equalsIgnoreCase("change"))
			{
				DataObject dataObj = CommonUtil.getPersistence().get("AutomationPolicyIdVsLoginIdMapping", crit);
				Iterator it = dataObj.getRows("AutomationPolicyIdVsLoginIdMapping");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					row.set("LOGIN_ID", techId);
					row.set("AUTO_POLICY_ID", autoPolicyId);
					row.set("SHARED_BY_LOGIN_ID", loginId);
					row.set("PERMISSION", permission);
					row.set("TYPE_OF", techType);
					dataObj.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObj);
			}
			else if(action.equalsIgnoreCase("remove"))
			{
				// Deletes every matching mapping row straight from the criteria, without loading
				// the rows first.
				CommonUtil.getPersistence().delete(crit);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an object with shareWithAll and shareWithDetails. Users and groups are resolved
	 * through a joined query from the mapping table to AaaLogin and AaaUser, narrowed by the
	 * optional search text and filter. Rows with LOGIN_ID -1 become a single all-technicians
	 * entry, and the other ids are split by TYPE_OF into user and group lists for
	 * getSharedToHDTDetails.
	 */
	public static JSONObject getSharedAutomationPolicyTechniciansWithName(Long autoPolicyId,JSONObject searchParams){
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		JSONObject curJson = new JSONObject();
		ArrayList loginIdList = new ArrayList();
		ArrayList groupIdList = new ArrayList();
		boolean shareWithAll = false;
		try{
			jsonObj.put("shareWithAll", false);
			SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationPolicyIdVsLoginIdMapping"));
			query.addSelectColumn(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "AUTO_POLICY_ID"));
			query.addSelectColumn(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "TYPE_OF"));
			query.addSelectColumn(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "PERMISSION"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
			query.addJoin(new Join("AutomationPolicyIdVsLoginIdMapping", "AaaLogin", new String[] {
					"LOGIN_ID"
			}, new String[] {
					"LOGIN_ID"
			}, 1));
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] {
					"USER_ID"
			}, new String[] {
					"USER_ID"
			}, 1));

			Criteria criteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "AUTO_POLICY_ID"), autoPolicyId, 0);
			// A LOGIN_ID of -1 means the policy is shared with all technicians
			Criteria shareWithAllCriteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), -1, 0);
			shareWithAllCriteria = shareWithAllCriteria.and(criteria);
			Criteria searchCriteria = null;
			if(searchParams != null)
			{
				String searchText = searchParams.optString("searchText","");
				if(!searchText.equals(""))
				{
					// Wraps the text in * wildcards so it matches anywhere in the value; for
					// example, "ann" becomes "*ann*" and is tried against FULL_NAME or DOMAINNAME.
					searchText ="*" + searchText + "*";
					searchCriteria = new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), searchText, 2);
					searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), searchText, 2));
				}
				String filterBy = searchParams.optString("filterBy", "");
				if(!filterBy.isEmpty())
				{
					// filterBy is upper-cased and used as a mapping-table column name. Once it is
					// given, filterVal is required: if it is missing, the exception is caught and
					// the result keeps shareWithAll false and has no shareWithDetails.
					String filterVal = searchParams.getString("filterVal");
					Criteria filterCriteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", filterBy.toUpperCase()), filterVal, 0);
					// The filter is ANDed onto the search text, while the search text matches
					// either of its two columns.
					searchCriteria = searchCriteria == null ? filterCriteria : searchCriteria.and(filterCriteria);
				}
				if(searchCriteria != null)
				{
					criteria = criteria.and(searchCriteria);
				}
			}        
			query.setCriteria(criteria);
			DataObject dataObj =  CommonUtil.getPersistence().get("AutomationPolicyIdVsLoginIdMapping", shareWithAllCriteria);
			Iterator it = dataObj.getRows("AutomationPolicyIdVsLoginIdMapping");
			if(it.hasNext())
			{ 
				jsonObj.put("shareWithAll", true);
			}
			// The search and filter apply only to this query, not to the shareWithAll lookup
			// above, so shareWithAll still reflects the policy when a search hides the -1 row.
			dataObj = CommonUtil.getPersistence().get(query);
			it = dataObj.getRows("AutomationPolicyIdVsLoginIdMapping");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				Long loginId = (Long)row.get("LOGIN_ID");
				// TYPE_OF is read as a Long; a row counts as a user when it equals
				// DelegationUtil.TECHNICIAN_USER and as a group otherwise.
				Long techType = (Long)row.get("TYPE_OF");			
				
				if(!loginId.equals(-1L))
				{
					if(techType.equals(Long.valueOf(DelegationUtil.TECHNICIAN_USER)))
						loginIdList.add(loginId);		
					else
						groupIdList.add(loginId);
					continue;
				}
				shareWithAll = true;
				// label and fullName hold a resource key rather than resolved text, left for the
				// caller to translate.
				curJson.put("label", "admp.reports.sche_report.share_scheduler.all_technicians");
				curJson.put("value", loginId);
				curJson.put("type", "User");
				curJson.put("permission", row.get("PERMISSION").toString());
				curJson.put("fullName","admp.reports.sche_report.share_scheduler.all_technicians");
				jsonArr.put(curJson);
				jsonObj.put("shareWithAll", true);
			}
			// The joined result is passed in so that user details come from rows already fetched.
			// If the helper finds any entries, the all-technicians entry is added at the end;
			// otherwise jsonArr, which holds only that entry or nothing, is used.
			JSONArray jsonArrHDTDetails = getSharedToHDTDetails(loginIdList, groupIdList, dataObj);
			if(jsonArrHDTDetails.length() > 0)
			{     
				if(shareWithAll)
				{
					jsonArrHDTDetails.put(curJson);
				}
				jsonObj.put("shareWithDetails", jsonArrHDTDetails);

			}
			else
			{
				jsonObj.put("shareWithDetails", jsonArr);
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	/**
	 * Builds a user entry for each AaaLogin row in dataObj whose LOGIN_ID is in loginIdList,
	 * taking the permission from its mapping row and the full name from its AaaUser row. Group
	 * entries come from ADMPGroupDelegationUtil with an empty search pattern. Any exception ends
	 * the work and returns the entries built so far.
	 */
	public static JSONArray getSharedToHDTDetails(ArrayList loginIdList, ArrayList groupIdList, DataObject dataObj)
	{
		JSONArray jsonArr = new JSONArray();
		String searchPattern = "";
		try
		{
			if(! loginIdList.isEmpty())
			{
				Iterator iterator = dataObj.getRows("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIdList.toArray(), 8));        	
				while(iterator.hasNext())
				{
					JSONObject curJson = new JSONObject();
					Row row = (Row)iterator.next();
					Long loginId = (Long)row.get("LOGIN_ID");
					Long userId = (Long)row.get("USER_ID");

					Criteria loginIdMappingCrit = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
					loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "TYPE_OF"), 1, 0));
					// The mapping row is found by id and type only, without the policy id; this
					// works because the caller's query holds rows for a single policy.
					Row r2 = dataObj.getRow("AutomationPolicyIdVsLoginIdMapping", loginIdMappingCrit);
					Row r3 = dataObj.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));

					String technicianName = (String)row.get("NAME");
					String domainName = (String)row.get("DOMAINNAME");        		
					// Java's "\\" is one backslash, so domain DOM and name tech1 give the label
					// "DOM\tech1".
					curJson.put("label", domainName + "\\" + technicianName);
					curJson.put("value", loginId);
					curJson.put("type", "User");
					// If no mapping row was found, r2 is null and this throws; the exception is
					// caught and the entries built so far are returned.
					curJson.put("permission", r2.get("PERMISSION").toString());
					curJson.put("fullName",r3.get("FULL_NAME"));

					jsonArr.put(curJson);
				}
			}
			if(! groupIdList.isEmpty())
			{
				ArrayList<Properties> groupHDTDetails = ADMPGroupDelegationUtil.getDelegatedGroupDetails(groupIdList, searchPattern);
				for(int i=0;i<groupHDTDetails.size();i++)
				{
					Properties props = groupHDTDetails.get(i);
					JSONObject curJson = new JSONObject();
					
					Long groupId = (Long)props.get("GROUP_ID");

					Criteria loginIdMappingCrit = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), groupId, 0);
					loginIdMappingCrit = loginIdMappingCrit.and(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "TYPE_OF"), 2, 0));
					// Group permission comes from the mapping row with TYPE_OF 2 for this group
					// id, read from the same joined result.
					Row r2 = dataObj.getRow("AutomationPolicyIdVsLoginIdMapping", loginIdMappingCrit);

					String groupName = (String)props.get("GROUP_NAME");
					String domainName = (String)props.get("DOMAIN_NAME");        		
					curJson.put("label", domainName + "\\" + groupName);
					curJson.put("value", groupId);
					curJson.put("type", "Group");
					curJson.put("permission", r2.get("PERMISSION").toString());
					curJson.put("fullName", groupName);
					
					jsonArr.put(curJson);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArr;
	}
	
	public String getPolicyName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getObjectType() {
		return objectType;
	}
	
	public void setPolicyName(String name) {
		this.name = name;
	}
	
	public Long getAutoPolicyId() {
		return autoPolicyId;
	}
	
	public void setAutoPolicyId(Long autoPolicyId) {
		this.autoPolicyId = autoPolicyId;
	}
	
	public void setObjectType(Integer objectType) {
		this.objectType = objectType;
	}
	
	public String getMgmtPolicyDesc()
	{
		return description;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes affect this policy's checks, row
	 * writing and serialization.
	 */
	public ArrayList<AdmpTaskSet> getInstantTaskList() {
		return instantTaskSetList;
	}
	
	public ArrayList<AdmpTaskSet> getTimeBasedTaskList() {
		return timeBasedTaskSetList;
	}
	
	public String getMgmtPolicyDomainName()
	{
		return domainName;
	}
	
	/**
	 * Takes effect only for task sets built by a later init(JSONObject) call.
	 */
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}
}
