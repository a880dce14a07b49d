package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Manager macro for folders with no mapping tables; most hooks are no-ops returning null, true,
 * zero or empty lists.
 */
public class FolderManagerMacro extends WFAbstractMacro {
	
	public FolderManagerMacro(Long requestId, Long reqMonitorTaskId) {
		// Both table names are null, so table-based lookups of the base class have nothing to work
		// on here.
		super(requestId, reqMonitorTaskId, "%manager%", null, null);
	}

	@Override
	public ArrayList populate() {
		ArrayList yetToValidateTechnicians = new ArrayList();
		// The only technician reported is the admin login.
		yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		return yetToValidateTechnicians;
	}

	/**
	 * Used to get the Parent column name of the object
	 * @return
	 */
	@Override
	public String getObjectColumn() {
		return null;
	}

	/**
	 * Used to get the rejected objects
	 */
	@Override
	public Hashtable<Long, ArrayList> getRejectedObjects() {
		return null;
	}
	

	@Override
	public Boolean removeRejectedObjects() {
		return true;
	}

	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		// Null means no per-technician filter is applied.
		return null;
	}

	@Override
	public Hashtable getObjectsForTechnician(Long loginId) {
		return null;
	}

	/**
	 * Return true if the macro Table has Object_status column
	 * @return
	 */
	@Override
	public Boolean isObjectStatusAvailable() {
		return false;
	}

	/**
	 * Return true if the parent table has input status column
	 * @return
	 */
	@Override
	public Boolean isInputStatusAvailable() {
		return false;
	}

	/**
	 * Get the criteria for Revoked Objects
	 * @param loginId
	 * @return
	 */
	public Criteria getRevokeObjCriteria(Long loginId) {
		return null;
	}

	/**
	 * Get the individual ACC status of the technician's objects
	 * @param loginId
	 * @return
	 */
	public Hashtable<String, Integer> getInduvidualACCStatus(Long loginId) {
		return null;
	}
	
	/**
	 * Update the certification status of the objects
	 * @param loginId
	 * @param certificationStatus
	 * @param guids
	 */
	public void updateCertificationStatus(Long loginId, Integer certificationStatus, ArrayList<String> guids) {
		//NA for FolderManagerMacro
	}
	@Override
	public Integer getValidatedCount() {
		// Counts come only from direct validation, since there are no macro groups.
		return this.getDirectValidationCount();
	}
	
	/**
	 * Used to get the details of the Workflow to perform validation
	 */
	@Override
	public void init() {
		// Only request details are loaded; no macro configuration exists to read.
		initRequestDetails();
	}
	

	/**
	 * Clear the nodes under the status column, which is removed
	 */
	@Override
	public Boolean clearStatusColumn() {
		return true;
	}

	/**
	 * Initialize the total counters
	 */
	@Override
	public Boolean clearTask() {
		return true;
	}
	
	/**
	 * Used to get the Macro group validated count of nodes.
	 * @return
	 */
	@Override
	public Hashtable<Object, Integer> getMacroValidatedCountHash() {
		return null;
	}
	
	/**
	 * Used to get the validated count of technician
	 * @return
	 */
	@Override
	public Hashtable<Object, Integer> getValidatedCountHash() {
		return null;
	}
	
	/**
	 * Used to get the validated count of technician
	 * @return
	 */
	@Override
	public Hashtable<Object, Integer> getValidatedCountHash(Boolean isMacro) {
		return null;
	}
	
	/**
	 * Used to get the Macro group validated count of nodes.
	 * @return
	 */
	@Override
	public Integer getMacroValidatedCount() {
		// Always zero; folders have no macro group validation.
		return 0;
	}
	
	/**
	 * Used to get the technician YetToValidate
	 * @return
	 */
	@Override
	public ArrayList<Long> getYetToValidateTechnicians(){
		return new ArrayList<Long>();
	}
	
	/**
	 * Used to get the validated technicians
	 * @return
	 */
	@Override
	public ArrayList<Long> getValidatedTechncians(){
		return new ArrayList<Long>();
	}
	
	/**
	 * Used to get the object YetToValidate
	 * @return
	 */
	@Override
	public ArrayList<Object> getYetToValidateObjects(){
		return new ArrayList<Object>();
	}
	
	@Override
	public Integer approve(Long loginId){
		// Approve changes nothing here and just reports the direct validated count.
		return this.getValidatedCount();
	}
	
	@Override
	public Integer reject(Long loginId){
		// Reject behaves like approve, returning the current count without changes.
		return this.getValidatedCount();
	}
	
	/*
	 * Return hashtable of Object guid with respect to the ManagerId the object mapped to
	 * 
	 *       ==>   (objectManagerId,      [List of ObjectGuids])  
	 * 
	 */
	public Hashtable<String,ArrayList<String>> getManagerVsGuid(){
		// Always empty; no manager-to-guid mapping is kept for folders.
		Hashtable<String,ArrayList<String>> managerVsGuids = new Hashtable<String,ArrayList<String>>();
		return managerVsGuids;
	}
}
