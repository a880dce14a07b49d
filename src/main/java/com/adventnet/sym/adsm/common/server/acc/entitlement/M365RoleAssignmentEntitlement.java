/*
 * Supplies Microsoft 365 directory role assignments as an ACC entitlement.
 * addEntitlementInputsDetails stores the chosen roles and the assignment-type choice as
 * entitlement input rows, and getEntitlementInputDetails reads those rows back into the JSON the
 * form shows, with the option list from fillAdditionalEntitlementInput.
 * getACCRequestEntitlementApplicants turns the same inputs, received as form options, into one
 * applicant entry per matching role assignment fetched through O365MgmtHandler. Workflow action
 * ids are chosen per object type from a two-entry table.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class M365RoleAssignmentEntitlement extends ACCEntitlement
{
	// indexed by object type (1-based)
	static Long[] WF_ACTION_IDS={5037L,5038L};

	@Override
	public void addEntitlementInputsDetails(DataObject dataObject,Row accToEntitlementRow,JSONObject entitlementDetails)
	{
	    try
	    {
	    	// selectedEntitlements maps each role id to its display name; each pair becomes a row
	    	// with NAME as the label and VALUE as the id.
	    	JSONObject selectedObjs = entitlementDetails.getJSONObject("selectedEntitlements");
	    	Iterator<String> roleIds = selectedObjs.keys();
	    	while (roleIds.hasNext()) 
	    	{
	    		String roleId=roleIds.next();
	    		Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
	            row.set("ENTITLEMENT_MAPPING_ID",accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
	            row.set("NAME", selectedObjs.getString(roleId));
	            row.set("VALUE",roleId);
	            dataObject.addRow(row);
			}
	    	// One extra row, named roleAssignmentTypeObj, stores the additionalInput object so the
	    	// assignment-type choice can be read back with the roles.
	    	Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
            row.set("ENTITLEMENT_MAPPING_ID",accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
            row.set("NAME", "roleAssignmentTypeObj");
            row.set("VALUE",entitlementDetails.getJSONObject("additionalInput"));
            dataObject.addRow(row);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	@Override
	public JSONObject getEntitlementInputDetails(DataObject dataObject,Long entitlementMappingid) 
	{
	    JSONObject entitlementDetails=new JSONObject();
	    try
		{
		    JSONObject entitlementInput=new JSONObject();
		    // Only rows of the given mapping id are read, reversing what
		    // addEntitlementInputsDetails wrote.
		    Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE,new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE,"ENTITLEMENT_MAPPING_ID"),entitlementMappingid,0));
		    String selectedObjTxt="";
		    int count=0;
		    boolean showmore=false;
		    JSONObject roleAssignmentType =new JSONObject();
		    while(iterator.hasNext())
		    {
		    	Row accEntitlementInputRow=iterator.next();
		    	String name=(String)accEntitlementInputRow.get("NAME");
		    	String value=(String)accEntitlementInputRow.get("VALUE");
		    	// The assignment-type row is taken out only when its value parses as a JSON
		    	// object; otherwise it falls through and is listed like a selected role.
		    	if(name.equalsIgnoreCase("roleAssignmentTypeObj"))
		    	{
		    		Object obj = new JSONTokener(value).nextValue();
		      	  if (obj instanceof JSONObject)
		      	  {
		      		  roleAssignmentType= new JSONObject(value);
		      		 continue;
		      	  }
		    	}
		    	entitlementInput.put(value, name);
		    	// Example: names A, B gives "A,B" with showmore false; with six names the first
		    	// five are joined and the sixth sets showmore.
		    	if(count==0)
		    	{
		    		selectedObjTxt=name;
		    	}
		    	else if(count<5)
		    	{
		    		selectedObjTxt=selectedObjTxt+","+name;
		    	}
		    	else
		    	{
		    		showmore=true;
		    	}
		    	count++;
		    	
		    }
		    // Text over 45 characters is cut to its first 42 plus "...", giving 45, and showmore
		    // is set.
		    if(selectedObjTxt.length()>45)
		    {
		    	selectedObjTxt=selectedObjTxt.substring(0, 42).concat("...");
		    	showmore=true;
		    }
		    entitlementDetails.put("isSelected",!entitlementInput.isEmpty());
		    entitlementDetails.put("selectedObjList",entitlementInput);
		    entitlementDetails.put("selectedObjTxt", selectedObjTxt);
		    // The stored assignment type goes next to the option list, so the form can preselect
		    // it.
		    JSONObject additionalInput = fillAdditionalEntitlementInput();
		    additionalInput.put("roleAssignmentTypeObj", roleAssignmentType);
		    entitlementDetails.put("additionalInput",additionalInput);
			entitlementDetails.put("showmore",showmore);
		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
		return entitlementDetails;
	}
	
	@Override
	public JSONObject fillAdditionalEntitlementInput()
	{
		// The options are listed in the order all, eligible and active, each a value with a
		// localized label.
		List<Map<String,String>> roleAssignmentTypesList= new ArrayList<>();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
		JSONObject additionalInput=new JSONObject();
		Map<String,String> allAssignmentType=new HashMap<>();
		allAssignmentType.put("value", "all");
		allAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
		roleAssignmentTypesList.add(allAssignmentType);
		Map<String,String> eligibleAssignmentType=new HashMap<>();
		eligibleAssignmentType.put("value", "eligible");
		eligibleAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.eligible_only"));
		roleAssignmentTypesList.add(eligibleAssignmentType);
		Map<String,String> activeAssignmentType=new HashMap<>();
		activeAssignmentType.put("value", "active");
		activeAssignmentType.put("label", rb.getString("admp.auto.acc.m365_role.active_only"));
		roleAssignmentTypesList.add(activeAssignmentType);
		additionalInput=new JSONObject();
		additionalInput.put("roleAssignmentTypesList",FcJSONUtility.listToJSONArray(roleAssignmentTypesList));
		return additionalInput;
	}
	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject,AdmpInput admpInput) 
	{
		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList();
		try
		{
			ArrayList roleTemplateIds = new ArrayList();
			JSONObject roleAssignmentTypeObj=new JSONObject();
			for(FcOption fcOption: admpInput.getMultipleInput()) 
			{
				// The option labeled roleAssignmentTypeObj carries the assignment-type JSON; every
				// other option value is treated as a role template id.
				if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj"))
				{
					roleAssignmentTypeObj=new JSONObject(fcOption.getValue());
					continue;
				}
				roleTemplateIds.add(fcOption.getValue());
			}
			HashMap inputDetails=new HashMap();
			inputDetails.put("roleTemplateIds",roleTemplateIds);
			inputDetails.put("roleAssignmentTypeObj", roleAssignmentTypeObj);
			// An empty selection keeps every returned assignment; otherwise only assignments whose
			// OBJECT_GUID was selected are kept.
			Set<String> uniqIdList = new HashSet(accObject.getSelectedObjectIdList());
			ArrayList<Map<String,String>> accO365RoleAssignments = O365MgmtHandler.getACCO365RoleAssignments(accObject.getCreatedBy(), accObject.getDomainName(),inputDetails,accObject);
			for(Map<String,String> accO365RoleAssignment:accO365RoleAssignments)
			{
				String principalId=accO365RoleAssignment.get("OBJECT_GUID");
				// Each matching assignment gives its own entry, so an object with several matching
				// assignments appears several times.
				if(uniqIdList.isEmpty() || uniqIdList.contains(principalId))
				{
					HashMap<String,String> enitlementAndObjDetails= new HashMap();
					JSONObject entitlementDetails = new JSONObject();
					entitlementDetails.put("ASSIGNMENT_ID", accO365RoleAssignment.get("ASSIGNMENT_ID"));
					entitlementDetails.put("IS_PRIVILEGED" , accO365RoleAssignment.get("IS_PRIVILEGED"));
					entitlementDetails.put("ROLE_NAME" , accO365RoleAssignment.get("ROLE_NAME"));
					entitlementDetails.put("ASSIGNMENT_TYPE" , accO365RoleAssignment.get("ASSIGNMENT_TYPE"));
					entitlementDetails.put("DOMAIN_NAME" , accObject.getDomainName());
					entitlementDetails.put("DIRECTORY_SCOPE_ID" , accO365RoleAssignment.get("DIRECTORY_SCOPE_ID"));
					entitlementDetails.put("OBJECT_NAME", accO365RoleAssignment.get("OBJECT_NAME"));
					// RESOURCE_ID is the role template id and OBJECT_ID the principal; the
					// remaining assignment fields and the domain are packed as a JSON string in
					// ENTITLEMENT_DETAILS.
					enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, accO365RoleAssignment.get("ROLE_TEMPLATE_ID"));
					enitlementAndObjDetails.put(ACCConstants.OBJECT_ID,accO365RoleAssignment.get("OBJECT_GUID"));
					enitlementAndObjDetails.put("ENTITLEMENT_DETAILS",entitlementDetails.toString());
					applicantDetails.add(enitlementAndObjDetails);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return applicantDetails;
	}
	
	@Override
	public Long getWFActionIdForEntitlement(Integer objectType) 
	{
		// objectType 1 gives 5037 and 2 gives 5038; other values throw
		// ArrayIndexOutOfBoundsException.
		return WF_ACTION_IDS[objectType-1];
	}
	
	@Override
	public JSONObject getApplicableEntitlement(String detailsTable,ArrayList<String> uniqIds,Long reqMonitorTaskId,ArrayList<String> selectedEntitlementsOnly)
	{
		return null;
	}
	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt,boolean bulkRevoke, Long loginId) 
	{
		return null ; 
	}
}
