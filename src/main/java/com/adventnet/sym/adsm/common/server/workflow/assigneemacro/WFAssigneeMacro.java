package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Contract for an assignee macro: resolves which technicians must validate a workflow request's
 * objects and tracks their approve or reject results.
 */
public interface WFAssigneeMacro
{
   
    public String getMacro();//Returns the macro value configured for the Input "Assign to macro" or "Initial Assignee macro" in WF Inputs tab

    public String getTableName();//Returns the table name from which the values for the objects are available for the macro

    public String getParentTableName();//For filtering based on Configuration but the object will have the values by joining with Parent Table
    
    public Long getRequestId();//Returns the Request Id corresponding to the current macro value

    public Long getReqMonitorTaskId();//Returns the Req Monitor TaskId corresponding to the current macro value

    public ArrayList getValidatedTechncians();//Returns the Technician Ids of the approved Technician in the order of priority
    
    public Boolean isDataPopulated();//To check if we need to populate the data, check the processed list
    
    public ArrayList populate();//Populates data to be used for assigning technicians
    
    public Hashtable<String, ArrayList<String>> getManagerVsGuid();//For WFAssigneeMacro based on Server Values, return the Manager Vs GUID's where the roles are not assigned
    
    public void init();//For initial Macros (like WFAssigneeMacroCurrentLogin) to initialize and populate with assignee details
    
    public Integer getMacroValidatedCount();//Returns the number of values for initial Macros
    
    public Integer getValidatedCount();//Returns the number of Nodes where initial Assignee Macro Validated
    
    public ArrayList getYetToValidateTechnicians();//List of technician whose assigned objects has to be certified
    
    public ArrayList getYetToValidateObjects();//List of Objects which has to be certified by any one
    
    public Criteria getCriteriaForTechnician(Long technicianId);//Criteria based on which the Objects has to be filtered for getting objects for technician validation

    public Hashtable getObjectsForTechnician(Long technicianId);//Returns the objects to be certifed for corresponding technician
    
    public boolean getIsTaskBasedMgmt();//Returns false if this is used to certify based on Technician Value
    
    public Integer approve(Long technicianId);//Method called when the technician approves all the value of the object
    
    public Integer reject(Long technicianId);//Method called when the technician rejects all the value of the object 
    
    public Boolean clearStatusColumn();//Clears the Status column after the corresponding request completion state.
    
    public Boolean clearTask();//Clears the list while completing all the nodes for one user status
    
    public Boolean removeRejectedObjects();//Removes the List data which has rejected objects
    
    public Hashtable<Long,ArrayList> getRejectedObjects();//All the objects which are not approved

    public Boolean isObjectStatusAvailable();//Checks if the data available for Assigned By Macro contains the ObjectResult details or not
    
    public Boolean isInputStatusAvailable();//Checks if the data available for Assigned By Macro contains the InputResult details or not
    
    public Boolean isObjectHistoryAvailable();//Returns true if the Input was previously used / assigned by Macro
    
    public void updateValue(Object value);//Updates the value to DB
    
    public void setMacro(String macro);//Setting Macro value, mainly used for reassign user task when macro value alone changes
    
    public Criteria getRevokeObjCriteria(Long technicianId);//Returns Revoke Criteria for objects which has finished with success or fail, summing up is done according to this criteria
    
    public Hashtable<String,Integer> getInduvidualACCStatus(Long technicianId);//Returns the Technician Induvidual Validation details ( Status, Status-Desc ) to be updated
    
    /**
     * Records the given status for the listed object GUIDs under this technician.
     */
    public void updateCertificationStatus(Long technicianId,Integer status,ArrayList<String> guidList);
    
    /**
     * Counts of certification results for the technician, keyed by status name.
     */
    public HashMap<String, Integer> getCertificationDetailsCount(Long technicianId, boolean isRequestBasedCertification);
    
    /**
     * True when the given request has a task whose assignee came from this macro.
     */
    public boolean hasTaskAssignedByMacro(Long requestid);
    
    /**
     * Pairs with getIsTaskBasedMgmt; false means certification is driven by technician value.
     */
    public void setIsTaskBasedMgmt(boolean status);
    
}
