package com.calvodex.wsmfw.apf.integration.impl;

import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No-op base for entity assignment handlers; subclasses override only the operations their entity
 * type supports.
 */
public class APFBaseEntityAssignmentImpl implements APFEntityAssignmentInterface {

	@Override
	public JSONObject getAssignedEntityDetails(Long configId, JSONObject requestData) {
		// Assigned details default to an empty object while unassigned and all-entity details
		// default to null, so callers must null-check those.
		return new JSONObject();
	}
	
	@Override
	public int getAssignedEntityCount(Long configId){
		return 0;
	}
	
	@Override
	public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestData) {
		return null;
	}
	
	@Override
	public JSONObject getAllEntityDetails(JSONObject requestData) {
		return null;
	}
	
	@Override
	public boolean assignEntityDetails(Long configId, JSONArray selPolicies) {
		 // False signals that nothing was assigned, unassigned or deleted in this base
		 // implementation.
		 return false;
	}

	@Override
	public boolean unassignEntityDetails(Long configId, JSONArray selPolicies) {
		return false;
	}

	@Override
	public boolean deleteEntityDetail(Long configId) {
		return false;
	}
	
	@Override
	public ArrayList getEntityMappedAppConfigIds(Long entityID,ArrayList appConfigIds){
		// This Method has implementation in Individual classes
		return new ArrayList();
	}
	
	/**
	 * This method will be used to get Mapped app config ids of the entity
	 * @param Long entityID
	 * @return ArrayList appConfigIds
	 * */
	@Override
	public ArrayList getMappedAppConfigIds(Long entityID){
		return new ArrayList();
	}

	@Override
	public void handleUserProvisioning(Long configID,JSONArray selEntities,Long scimOperation,JSONArray errorsArray){
		//This method will be used to handle User Provisioning
	}
	
	@Override
	public Boolean isAppAssignedForEntity(Long entityId,Long appConfigId){
		// this method will be used to check if the app with the mentioned config ID is assigned for the entity or not
		return  true;
	}
	
	@Override
	public JSONObject initiateAccessMgmtTaskFromCSV(Long configID, Long templateId, String entitySelected,String managementId,JSONArray templateData,JSONArray searchUsers,JSONArray errorArray) throws Exception {
		 return  null;
	}

	/**
	 * This method will be used to initialize the Task Manager for Access Provisioning
	 * */
	@Override
	public JSONObject initiateAccessMgmtTask(Long appConfigId, Long templateId, JSONArray templateData,JSONObject selEntities,String managementId ) {

		//This method will be used to send request for Bulk Assignment
		return null;
	}
	
	@Override
	public void getAllSelectedEntities(Long configID,JSONObject selEntities,JSONArray selectedEntities,JSONArray deSelectedEntities,JSONArray search,JSONArray initialSearch){
		// this method wil handle the selected entities based on the check box operation and return the ids only for the BULK Task Manager creation
	}
	
	/**
	 * This method will be used to get entityResponse in Success, Failure and PROCESSING State
	 * */ 
	@Override
	public JSONObject getEntityResponseStats(Long taskId,Long actionExecId) throws Exception{
		return null;
	}

	@Override
	public JSONObject createEntities(JSONObject request){
		// This method will be used to create the Entities in the product
		return null;
	}

	@Override
	public Long getUserEntityId(Long userId,Long appConfigId) {
		// This method is used to get Integs entity ID
		return null;
	}

}
