/*
 * Stores, reads back and expands NTFS folder-permission entitlements for access requests.
 * addEntitlementInputsDetails saves one input row per selected folder plus one permissionDetails
 * row holding JSON, after updatePermissionString adds a readable permissionString to that JSON.
 * getEntitlementInputDetails reads those rows back into a display summary and merges the stored
 * permissions into the form data from fillAdditionalEntitlementInput.
 * getACCRequestEntitlementApplicants splits the request inputs the same way, into folder paths and
 * the permissionDetails value, runs a report on them and turns each result row into an applicant
 * entry. getAppliesToVsInheritFlag supplies the inherit flag added to each of those entries.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FolderManagement;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTFSPermissionEntitlement extends ACCEntitlement {

	/**
	 * Indexed by object type minus one in getWFActionIdForEntitlement, so it needs one entry for
	 * each object type in use.
	 */
	public final static Long WF_ACTIONS[] = {5017L,5018L} ;


	@Override
	public void addEntitlementInputsDetails(DataObject dataObject,Row accToEntitlementRow, JSONObject entitlementDetails) {

		try {
			JSONObject folderJSon = entitlementDetails.getJSONObject("selectedEntitlements");
			JSONObject permissionDetails =  entitlementDetails.getJSONObject("additionalInput");

			// Runs before any row is added and changes permissionDetails in place, so the stored
			// JSON already holds permissionString; if parsing fails here, the catch below is
			// reached with no rows added.
			this.updatePermissionString(permissionDetails);
			Iterator<String> iterator = folderJSon.keys();
			
			while (iterator.hasNext()) {
				String folderName = iterator.next();
				Row  row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
				// NAME holds the folder's display label and VALUE its key;
				// getEntitlementInputDetails swaps them back when rebuilding selectedObjList.
				row.set("NAME", folderJSon.getString(folderName));
				row.set("VALUE", folderName);
				dataObject.addRow(row);
			}

			//Adding permission as additionalInput
			Row  row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
			row.set("NAME", "permissionDetails");
			row.set("VALUE", permissionDetails.toString());
			dataObject.addRow(row);

		} catch (Exception e) {
			// Any rows already added to dataObject before the failure stay there.
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getEntitlementInputDetails(DataObject dataObject,Long entitlementMappingId) {

		JSONObject entitlementDetails = new JSONObject();
		int count = 0;
		boolean showmore = false;
		
		try {

			JSONObject entitlementInput = new JSONObject();

			// Filters the input rows to those of this entitlement mapping.
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, 0);

			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, criteria);

			String selectedObjTxt = "";
			JSONObject permissionDetails = new JSONObject();
			
			while (iterator.hasNext()) {
				Row accEntitlementInputRow = iterator.next();
				String name = (String) accEntitlementInputRow.get("NAME");
				String value =(String) accEntitlementInputRow.get("VALUE");

				// The reserved row is parsed back into JSON; every other row is a folder, keyed by
				// its VALUE with the label as value.
				if(name.equalsIgnoreCase("permissionDetails")) {
					permissionDetails = new JSONObject(value);
				}else{
					entitlementInput.put(value, name);
					// At most five labels are joined into the summary; a sixth or later label only
					// sets showmore. With seven folders, the text lists the first five and
					// showmore is true.
					if(count==0) {
						selectedObjTxt = name;
					}else if(count<5){
						selectedObjTxt += ","+name;
					}else{
						showmore = true;
					}
					count++;
				}
			}

			// Caps the summary at 45 characters: a 50-character text keeps its first 42 characters
			// plus "..." and also sets showmore.
			if(selectedObjTxt.length() > 45) {
				selectedObjTxt = selectedObjTxt.substring(0,42).concat("...");
				showmore = true;
			}
			entitlementDetails.put("isSelected", !entitlementInput.isEmpty());
			entitlementDetails.put("selectedObjList", entitlementInput);
			entitlementDetails.put("selectedObjTxt", selectedObjTxt);
			JSONObject additionalInput = fillAdditionalEntitlementInput();
			additionalInput.put("permissionDetails", permissionDetails);
			entitlementDetails.put("additionalInput", additionalInput);
			entitlementDetails.put("showmore", showmore);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return entitlementDetails;
	}

	@Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput) {

		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<>();

		try {
			//preparing config for Report Handler
			StringBuffer paths = new StringBuffer();
			String permissionDetails = "";
			
			// Options labelled permissionDetails carry the permission JSON; every other option
			// value is a folder path, joined with commas, so values A and B become "A,B".
			for (FcOption fcOption : admpInput.getMultipleInput()) {
				if(fcOption.getLabel().equalsIgnoreCase("permissionDetails")) {
					permissionDetails = fcOption.getValue();
				}else {
					if(paths.length() != 0) {
						paths.append(",");
					}
					paths.append(fcOption.getValue());					
				}
			}

			// The bundle of the request's creator localizes the APPLIES_TO text of each result
			// row.
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accObject.getCreatedBy());
			ArrayList<AdmpInput> inputDetails = new ArrayList<>();
			inputDetails.add(new AdmpInput("path", paths.toString(), false));
			inputDetails.add(new AdmpInput("Level", "0", false));
			inputDetails.add(new AdmpInput("accEntitlementPermissionDetails", permissionDetails, false));

			//calling report handler
			ArrayList<Map<String, Object>> resultData = ReportHandler.runACCReports(accObject.getCreatedBy(), 957, accObject.getScheduleId(), accObject.getDomainName(), inputDetails, accObject);
			HashMap<String, Long> ownerSidVsLoginId = new HashMap<>();

			//Fetching applies to and its flag
			HashMap<String, Long> appliesToVsInheritFlagId = getAppliesToVsInheritFlag();

			// Each report row becomes one applicant entry keyed by the row's PATH and OBJECT_GUID.
			for (Map<String, Object> map : resultData) { // each row of result

				HashMap<String, String> enitlementAndObjDetails = new HashMap<>();
				String ownerSid = (String) map.get("OWNER_NAME");

				// Caches the login lookup for each owner SID; a result of 0 is stored as null so
				// that owners with no account are not looked up again.
				if(!ownerSidVsLoginId.containsKey(ownerSid)) {
					Long loginId = TechnicianHandler.getAvailableAccountLoginId(ownerSid, (String)DomainUtil.getDomainCacheMgr().getDomainData(accObject.getDomainName()).get("DOMAIN_FLAT_NAME"));
					if(!loginId.equals(0L)) {
						ownerSidVsLoginId.put(ownerSid,loginId);//Owner SID vs Login Id
					}else {
						ownerSidVsLoginId.put(ownerSid,null);//Owner SID vs Login Id
					}
				}

				JSONObject entitlementDetails = new JSONObject();
				entitlementDetails.put("APPLIES_TO", rb.getString((String)map.get("APPLIES_TO")));
				entitlementDetails.put("PERMISSION", map.get("PERMISSION"));
				entitlementDetails.put("ACE_TYPE", map.get("ACE_TYPE"));
				entitlementDetails.put("INHERITED_ACE", map.get("INHERITED_ACE"));
				entitlementDetails.put("NTFSOwner", ownerSidVsLoginId.get(ownerSid));
				// Looks up the inherit flag with the raw APPLIES_TO value, not the localized text
				// used on the line above; values missing from the map give null.
				entitlementDetails.put("INHERIT_TYPE_FLAG", appliesToVsInheritFlagId.get(map.get("APPLIES_TO")));

				enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, (String)map.get("PATH"));
				enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, (String)map.get("OBJECT_GUID"));
				enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
				applicantDetails.add(enitlementAndObjDetails);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return applicantDetails;
	}

	@Override
	public Long getWFActionIdForEntitlement(Integer objectType) { 
		// Type 1 maps to the first entry and 2 to the second; other values throw
		// ArrayIndexOutOfBoundsException, and a null type fails on unboxing.
		return WF_ACTIONS[objectType-1]; // objectType is 1-based
	}

	@Override
	public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly) {
		return null;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) {
		return null;
	}


	@Override
	public JSONObject fillAdditionalEntitlementInput() {
		// getEntitlementInputDetails adds the stored permissionDetails to the object returned
		// here.
		return new FolderManagement().getPermissionData();
	}

	private void updatePermissionString(JSONObject permissionDetails) {

		ArrayList<Long> accessMaskVals = new ArrayList<Long>();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		// Both arrays must be present and hold numeric IDs; a missing key or a non-numeric ID
		// throws to the caller.
		ArrayList<String> basicPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("basicPermissionId").toString()));
		ArrayList<String> advancedPermissionStrId = FcJSONUtility.getJsonArrayAsList(new JSONArray(permissionDetails.get("advancedPermissionId").toString()));
		accessMaskVals = new ArrayList<Long>();
		for(String id : basicPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}

		for(String id : advancedPermissionStrId) {
			accessMaskVals.add(Long.parseLong(id));
		}

		// If any ID is -1, permissionString is not added and the JSON is stored without it.
		if(accessMaskVals.contains(-1L)){// special case
			return;
		}

		ArrayList resultantMasks = FileServerMgmtUtil.updatePermissionVals(accessMaskVals, 0L, "Folder");
		ArrayList<Properties> permProps = FileServerMgmtUtil.getPropListFromPermVals(resultantMasks, "Folder", rb);

		String permission = "";
		// Joins the mask labels with ", ", so labels A and B give "A, B".
		for(Properties permProp : permProps) {
			if(permission.equals("")) {
				permission+=(String)permProp.get("ACCESS_MASK_STRING");
			}else{
				permission+=", "+(String)permProp.get("ACCESS_MASK_STRING");
			}
		}

		//update the stringed text
		permissionDetails.put("permissionString", permission);
	}
	
	/**
	 * Applies to vs inherit type flag
	 * mapping for folders
	 */
	private HashMap<String, Long> getAppliesToVsInheritFlag() {
		// Maps each folder APPLIES_TO string to its inherit flag; a failed query yields an empty
		// or partly filled map, which leaves those flags null in the applicant entries.
		HashMap<String, Long> inheritFlagMap = new HashMap<>();
		try {
			Criteria criteria = new Criteria(Column.getColumn(UserPermissionsUtil.INHERIT_FLAG_TABLE,UserPermissionsUtil.OBJECT_TYPE),"folder", 0);
			DataObject dataObject = CommonUtil.getPersistence().get(UserPermissionsUtil.INHERIT_FLAG_TABLE, criteria);
			Iterator iterator = dataObject.getRows(UserPermissionsUtil.INHERIT_FLAG_TABLE);
			
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				inheritFlagMap.put((String)row.get(UserPermissionsUtil.APPLIES_TO_STRING), (Long)row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inheritFlagMap;
	}
}
