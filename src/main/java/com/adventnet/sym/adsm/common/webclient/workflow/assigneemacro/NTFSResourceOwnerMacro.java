/*
 * Builds and keeps the assignee mapping for a request monitor task whose objects are NTFS folders.
 * Each folder row of the parent result table is mapped to the login and GUID of its NTFS owner,
 * read from that row's entitlement JSON. populate writes this mapping once into the inherited
 * macroConfDataObj and returns the technicians still to validate. Later per-technician calls read
 * the mapping by LOGIN_ID, from persistence or from macroConfDataObj, to build folder criteria and
 * per-folder counts. Rejected folders, grouped by owner, are deleted from the parent and
 * multi-input tables, and each owner's removal is written to the audit.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NTFSResourceOwnerMacro extends WFAbstractMacro
{
	/**
	 * Set in the constructor to the shared "WFLogger" logger; every failure in this class is
	 * logged here or printed, never rethrown.
	 */
	private Logger logger;
	public NTFSResourceOwnerMacro(Long requestId, Long reqMonitorTaskId)
	{
		super(requestId,reqMonitorTaskId,WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO,ACCConstants.REQ_MONITOR_ACC_MACRO_MAPPING,ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
		logger = Logger.getLogger("WFLogger");
	}
	/**
	 * Always a new empty table, so this macro reports no manager-to-GUID pairs.
	 */
	public Hashtable<String, ArrayList<String>> getManagerVsGuid() {
		return new Hashtable<String, ArrayList<String>>();
	}
	/**
	 * Always null, so this macro gives no revoke criteria for any manager.
	 */
	public Criteria getRevokeObjCriteria(Long managerLoginId) {
		return null;
	}
	/**
	 * Always null; no per-manager status table is built here.
	 */
	public Hashtable<String, Integer> getInduvidualACCStatus(Long managerLoginId) {
		return null;
	}
	/**
	 * Empty body, so certification status updates passed to this macro have no effect.
	 */
	public void updateCertificationStatus(Long loginId, Integer status, ArrayList<String> guidList) {
	}


	public ArrayList populate()
	{
		// The first call fills the mapping rows and sets the populated flag; later calls only
		// clear the status column, so a saved mapping is not rebuilt for the same instance.
		if(isDataPopulated())
		{
			this.clearStatusColumn();
		}
		else
		{
			this.setIsDataPopulated(true);
			this.fillNTFSOwnerDetails();
		}
		
		ArrayList yetToValidateTechnicians = this.getYetToValidateTechnicians();
		 
		// If nobody is left to validate, the admin login is returned so callers never get an empty
		// list, e.g. an empty result becomes [ADMIN_LOGIN_ID].
		if(yetToValidateTechnicians.size() == 0)
		{
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}

	public String getObjectColumn()
	{
		return "OBJECT_GUID";
	}

	/**
	 * Reads the mapping from persistence rather than from macroConfDataObj, and only this task's
	 * rows for the given technician.
	 */
	public Criteria getCriteriaForTechnician(Long technicianLoginID)
	{
		Criteria macroCrit = null;
		
		try {
			ArrayList<String> resourceIds = new ArrayList<String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.getTableName()));
	        Criteria criteria = new Criteria(Column.getColumn(this.getTableName(), "REQ_MONITOR_TASK_ID"),this.getReqMonitorTaskId(), 0);
	        criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), technicianLoginID, 0));
	        
			selectQuery.setCriteria(criteria);
			// UNIQUE_ID is selected but only OBJECT_GUID is read from each row.
			selectQuery.addSelectColumn(Column.getColumn(this.getTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(this.getTableName(), "OBJECT_GUID"));
	        
	        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(this.getTableName());
			
			while (iterator.hasNext()) {
				Row row = iterator.next();
				resourceIds.add((String)row.get("OBJECT_GUID"));
	        }
			
			// OBJECT_GUID holds the folder path copied from RESOURCE_ID when the mapping was
			// filled, so these values match RESOURCE_ID in the parent table. If no rows are found,
			// the criteria still gets an empty array; if anything throws, null is returned.
			macroCrit = new Criteria(Column.getColumn(this.getParentTableName(), ACCConstants.RESOURCE_ID),resourceIds.toArray(), 8);
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occur while getCriteriaForTechnician in NTFSResourceOwner : "+e.getMessage());
		}
        return macroCrit;
	}

	public Hashtable getObjectsForTechnician(Long loginId)
	{
		Hashtable validatedCountHash = this.getValidatedCountHash();
		// The admin login gets the counts for every object rather than a per-login subset.
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			return validatedCountHash;
		}
		else
		{
			Hashtable guidVsCount = new Hashtable();
			try {
				//get what are all those objects assigned  to the manager
				Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "LOGIN_ID"), loginId,0);
				// The two passes differ only in how VALIDATION_STATUS is compared with null; the
				// second pass runs only when the first found nothing.
				crit = crit.and(new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"), null,1));
				Iterator it = this.macroConfDataObj.getRows(this.getTableName(),crit);      
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					String objectGuid = (String)row.get("OBJECT_GUID");
					//get the object count by checking with the objects validated,
					//in result table
					guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
				}
				
				//if size of the guidVsCount is zero then, pick the manager's yetToBeValidated objects 
				if(guidVsCount.size() == 0)
				{
					ArrayList<Object> guidList = this.getYetToValidateObjects();
					crit = new Criteria(Column.getColumn(this.getTableName(),"LOGIN_ID"),loginId,0);
					crit = crit.and(new Criteria(Column.getColumn(this.getTableName(),"VALIDATION_STATUS"),null,0));
					it = this.macroConfDataObj.getRows(this.getTableName(),crit);
					while(it.hasNext())
					{
						Row row = (Row)it.next();
						String objectGuid = (String)row.get("OBJECT_GUID");
						// The second pass also keeps only GUIDs that getYetToValidateObjects still
						// lists.
						if(guidList.contains(objectGuid))
						{
							guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
						}
					}
				}				
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception occur while getObjectsForTechnician in NTFSResourceOwner : "+e.getMessage());
			}
			return guidVsCount;
		}
	}
	/**
	 * Returns true when nothing is rejected. Any exception stops the loop and returns false, so
	 * deletions already done for earlier owners stay in place.
	 */
	public Boolean removeRejectedObjects()
	{
		boolean isSuccess = true; 
		try
		{
			Hashtable<Long,ArrayList> rejectedHash = this.getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			ArrayList allUniqIds = new ArrayList();
			for(Long key: keys)
			{
				allUniqIds.addAll(rejectedHash.get(key));
			}
			
			//Delete from Folder Table and Other Parent Table based on login_id
			Iterator<Long> itr = keys.iterator(); 
			String comments = "admp.workflow.assignee_macro.reject_comment";
			BusinessWorkflowRule businessWorkflowRule = this.getBusinessWorkflowRule();
			// Worked out once, before the loop, so every owner's audit entry records the same
			// previous workflow element.
			Integer wfStatus = businessWorkflowRule.getPrevWFElementId(this.getWfStatus());
			while(itr.hasNext())
			{
				Long loginId = itr.next();
				// Loaded per login so the reject comment is written in that owner's language.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList uniqueIdList = rejectedHash.get(loginId);
				// Deletes only this task's parent rows whose RESOURCE_ID is among the rejected
				// folder paths of this owner.
				Criteria criteria = new Criteria(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID),uniqueIdList.toArray(),8);
				criteria = criteria.and(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
				CommonUtil.getPersistence().delete(criteria);
				
				//Delete from ReqMonitorTaskMultiInput Table
				DeleteQuery deleteQuery = new DeleteQueryImpl("ReqMonitorTaskMultiInput");
				// The join restricts the delete to multi-input values of this task, matched by
				// SERVER_VALUE against the same folder paths.
				deleteQuery.addJoin(new Join("ReqMonitorTaskMultiInput", "ReqMonitorTaskInputDetails", new String[] {"TASK_SINGLE_INPUT_ID"}, new String[] {"TASK_SINGLE_INPUT_ID"}, 2));
				criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "SERVER_VALUE"), uniqueIdList.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
				deleteQuery.setCriteria(criteria);
				CommonUtil.getPersistence().delete(deleteQuery);
				
				WFTaskAuditActivities.updateManagerAuditActivities(loginId,this.getReqMonitorTaskId(),wfStatus,uniqueIdList,rb.getString(comments),Boolean.TRUE);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occur while removeRejectedObjects in NTFSResourceOwner : "+e.getMessage());
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	/**
	 * Groups the OBJECT_GUID values of rows whose VALIDATION_STATUS is false by their LOGIN_ID.
	 * For example, rows (A, 1), (B, 1) and (C, 2) give {1: [A, B], 2: [C]}. On an exception, the
	 * groups gathered so far are returned.
	 */
	public Hashtable<Long,ArrayList> getRejectedObjects()
	{
		Hashtable<Long,ArrayList> rejectedHash = new Hashtable<Long,ArrayList>();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(this.getTableName(), "VALIDATION_STATUS"),false,0);
			Iterator it = this.macroConfDataObj.getRows(this.getTableName(),crit);
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				String guid = (String)row.get("OBJECT_GUID");
				Long loginId = (Long)row.get("LOGIN_ID");
				ArrayList guidList = rejectedHash.get(loginId);
				if(guidList == null)
				{
					guidList = new ArrayList();
					rejectedHash.put(loginId,guidList);
				}
				guidList.add(guid);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occur while getRejectedObjects in NTFSResourceOwner : "+e.getMessage());
		}
		return rejectedHash;
	}
	
	
	/**
	 * Constant true for this macro.
	 */
	public Boolean isObjectStatusAvailable()
	{
		return true;
	}
	
	/**
	 * Constant false for this macro.
	 */
	public Boolean isInputStatusAvailable()
	{
		return false;
	}
	
	/**
	 * Reads every parent row of this task and adds one mapping row per distinct folder path to
	 * macroConfDataObj.
	 */
	private void fillNTFSOwnerDetails(){
		
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.RESOURCE_ID));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), ACCConstants.ENTITLEMENT_DETAILS));
			selectQuery.setCriteria(new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), this.getReqMonitorTaskId(), 0));
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(getParentTableName());
			ArrayList<String> resources = new ArrayList<String>();
			
			while(iterator.hasNext()){
				Row row = iterator.next();
				// ENTITLEMENT_DETAILS must parse as JSON text; a row that fails to parse ends the
				// whole fill through the catch block.
				JSONObject entitlementDetails = new JSONObject(row.get(ACCConstants.ENTITLEMENT_DETAILS).toString());
				String folderPath = (String)row.get(ACCConstants.RESOURCE_ID);
				String guid = null;
				Long resOwnerLoginId = null;
				// Only the first row seen for a folder path is mapped, so its UNIQUE_ID becomes
				// REQ_MONITOR_TASK_RESULT_ID. For example, rows U1 and U2 with the same path give
				// one mapping with U1, depending on the order rows are returned.
				if(resources.contains(folderPath)){
					continue;
				}
				// A missing or JSON-null NTFSOwner is only logged; the folder is still mapped,
				// with null MANAGER_GUID and LOGIN_ID.
				if(entitlementDetails.isNull("NTFSOwner")){
					logger.log(Level.INFO, "No Owner available for the following NTFS Folder : "+folderPath);
				}
				else{
					resOwnerLoginId = entitlementDetails.getLong("NTFSOwner");
					guid = HelpdeskUtil.getGuidForTechnician(resOwnerLoginId);
				}
				// Recorded only after the owner checks, so the folder's first row decides its
				// mapping.
				resources.add(folderPath);
				Row ownerMappingTable = new Row(getTableName());
				ownerMappingTable.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				ownerMappingTable.set("REQ_MONITOR_TASK_RESULT_ID", row.get("UNIQUE_ID"));
				ownerMappingTable.set("OBJECT_GUID", folderPath);
				ownerMappingTable.set("MANAGER_GUID",guid);
				ownerMappingTable.set("LOGIN_ID",resOwnerLoginId);
				macroConfDataObj.addRow(ownerMappingTable);
			}
			// Runs once, after the loop, so the rows are saved together; an exception part way
			// through is only printed, no mapping rows are saved and the populated flag is cleared.
			CommonUtil.getPersistence().add(macroConfDataObj);
		} catch (Exception e) {
			e.printStackTrace();
			this.setIsDataPopulated(false);
		}
	}

}
