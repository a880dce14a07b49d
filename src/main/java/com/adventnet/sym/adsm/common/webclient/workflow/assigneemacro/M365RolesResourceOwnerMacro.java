/*
 * Resource-owner macro for Microsoft 365 roles that collects no owner data: every populate call
 * returns only the admin login, so the whole review goes to the admin. removeRejectedObjects
 * removes nothing and always reports success, and the per-technician lookups return null or an
 * empty table.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class M365RolesResourceOwnerMacro extends WFAbstractMacro {
	
	public M365RolesResourceOwnerMacro(Long requestId, Long reqMonitorTaskId) {
		super(requestId, reqMonitorTaskId,WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO,ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING,
				ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
		
	}

	public Hashtable<String,ArrayList<String>> getManagerVsGuid() {
		return new Hashtable<String,ArrayList<String>>();
	}

	public Criteria getRevokeObjCriteria(Long loginId) {
		return null;
	}

	public Hashtable<String, Integer> getInduvidualACCStatus(Long loginId) {
		return null;
	}

	public void updateCertificationStatus(Long loginId, Integer certificationStatus, ArrayList<String> resourceList) {
	}


	@Override
	public ArrayList populate() {
		// Repeat calls only clear the status column; the first call just sets the flag, since
		// there are no owner rows to build.
		if(isDataPopulated()){
			clearStatusColumn();
		} 
		else{
			setIsDataPopulated(true);
		}
		ArrayList yetToValidateTechnicians = new ArrayList();
		yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		return yetToValidateTechnicians;	}

	@Override
	public String getObjectColumn() {
		return "OBJECT_GUID";
	}

	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		return null;
	}

	@Override
	public Hashtable getObjectsForTechnician(Long loginId) {
		return null;
	}

	@Override
	public Boolean removeRejectedObjects() {
		return Boolean.TRUE;
	}

	@Override
	public Hashtable<Long, ArrayList> getRejectedObjects() {
		return null;
	}

	@Override
	public Boolean isObjectStatusAvailable() {
		return null;
	}

	@Override
	public Boolean isInputStatusAvailable() {
		return null;
	}

}
