/*
 * Gathers Microsoft 365 application assignments as access-certification applicants, filtered to
 * the campaign's selected objects, and maps object types to fixed workflow action ids.
 * getApplicableEntitlement and getRevokeListAvailableForUniqId return null rather than an empty
 * value, so callers must handle null.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class M365ApplicationEntitlement extends ACCEntitlement {

	/**
	 * Indexed by objectType - 1, so type 1 picks the first id and type 2 the second; any other
	 * type throws ArrayIndexOutOfBoundsException.
	 */
	static Long[] WF_ACTION_IDS = {5039L,
								   5040L};

	@Override
	public JSONObject getApplicableEntitlement(String resourceTable, ArrayList<String> resourceList, Long requestId, ArrayList<String> selectedResources) {
		return null;
	}

	@Override public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput) {
		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<>();
		try {
			ArrayList  applicationIds = new ArrayList();
			for (FcOption fcOption : admpInput.getMultipleInput()) {
				applicationIds.add(fcOption.getValue());
			}
			// The chosen application ids reach the assignment lookup under the key applicationIds.
			HashMap inputDetails = new HashMap();
			inputDetails.put("applicationIds",applicationIds);

			Set<String> uniqIdList = new HashSet<>(accObject.getSelectedObjectIdList());

			ArrayList<Map<String, String>> accO365ApplicationAssignments = O365MgmtHandler.getACCO365ApplicationAssignments(accObject.getCreatedBy(),accObject.getDomainName(),inputDetails,accObject);

			for (Map<String, String> accO365ApplicationAssignment : accO365ApplicationAssignments) {

				String principalId =  accO365ApplicationAssignment.get("OBJECT_GUID");
				// An empty selection keeps every assignment; otherwise only principals in the
				// selection are kept. Example: a selection of {U1} with assignments for U1 and U2
				// keeps only U1's.
				if(!uniqIdList.isEmpty() && !uniqIdList.contains(principalId)){
					continue;
				}

				String ownerGuids = accO365ApplicationAssignment.get("OWNER_GUIDS");

				// The owner GUIDs are copied as the string the lookup returned, next to the
				// assignment, application and object names and the campaign's domain.
				JSONObject entitlementDetails = new JSONObject();
				entitlementDetails.put("ASSIGNMENT_ID",accO365ApplicationAssignment.get("ASSIGNMENT_ID"));
				entitlementDetails.put("APPLICATION_NAME",accO365ApplicationAssignment.get("APPLICATION_NAME"));
				entitlementDetails.put("OBJECT_NAME",accO365ApplicationAssignment.get("OBJECT_NAME"));
				entitlementDetails.put("DOMAIN_NAME",accObject.getDomainName());
				entitlementDetails.put("M365AppOwners",ownerGuids);

				// RESOURCE_ID holds the application id and OBJECT_ID the principal GUID, while the
				// details above travel as a JSON string.
				HashMap<String,String> enitlementAndObjDetails = new HashMap<>();
				enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID,accO365ApplicationAssignment.get("APPLICATION_ID"));
				enitlementAndObjDetails.put(ACCConstants.OBJECT_ID,accO365ApplicationAssignment.get("OBJECT_GUID"));
				enitlementAndObjDetails.put("ENTITLEMENT_DETAILS",entitlementDetails.toString());
				applicantDetails.add(enitlementAndObjDetails);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return applicantDetails;
	}

	@Override public Long getWFActionIdForEntitlement(Integer objectType) {
		return WF_ACTION_IDS[objectType-1];
	}

	@Override public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String reqUniqId, Long reqMonitorTaskId, Integer requestOperation, String searchTxt, boolean overrideAccessCheck, Long loginId) {
		return null;
	}
}
