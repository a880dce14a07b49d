/*
 * Holds one field's reference to a directory object: its distinguished name, display name, GUID
 * and object type id. Values come in from a layout data table row or a JSON object (init), a CSV
 * row (fillValuesFromCSV, which resolves the GUID through updateObjectGUID), a bulk layout table
 * (fillFromBulkLayoutTable) or another field (applyTemplate). Values go out through addRow,
 * serializeToJSONObject, setAttributesToAD, addRowForBulkMgmt and setValueForBulkDisplay. All
 * these methods share the four fields below, and an empty string marks a missing value.
 * setAuthorizationDetails blanks the fields when the login may not act on the object, so it only
 * affects writes made after it.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class FcJoinToDomain extends Component {
	/**
	 * An empty string means no object is selected; addRow and hasEmptyValue both test for it.
	 */
	private String dn = "";
	private String userName = "";
	/**
	 * The type id defaults to 10, and a stored row with no type also falls back to 10;
	 * updateObjectGUID sets 10 for DNs found in the user map and 3 for DNs found in the group map.
	 */
	private Long objectTypeId = 10L;
	private String guid = "";

	public void init(FcLayoutField fcLayoutField) {
		// Passing an empty JSON object makes the two-argument init load the value from the layout
		// data table.
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);

		// An empty JSON object selects the persistence path; any non-empty object is parsed by
		// init(JSONObject) instead.
		if (fcComponentJsonObject.length() == 0) {
			// Selects the stored rows of the layout data table by this field's LAYOUT_FIELD_ID.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
					fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					// Only the first matching row is read, and each null column falls back to an
					// empty string or type 10, so this path never leaves a field null.
					Row r = dataObject.getFirstRow(layoutDatatableName);
					dn = (String) r.get("DISTINGUISHED_NAME") != null ? (String) r.get("DISTINGUISHED_NAME") : "";
					userName = (String) r.get("USER_NAME") != null ? (String) r.get("USER_NAME") : "";
					guid = (String) r.get("OBJECT_GUID") != null ? (String) r.get("OBJECT_GUID") : "";
					objectTypeId = (Long) r.get("OBJECT_TYPE_ID") != null ? (Long) r.get("OBJECT_TYPE_ID") : 10L;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.init(fcComponentJsonObject);
		}
	}

	// **************************************************
	// Component specific Code
	// **************************************************
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// getString and getLong throw when a key is missing, so assignment stops at the first
			// absent key: fields before it take the new values and fields after it keep their old
			// ones.
			dn = fcComponentJsonObject.getString("dn");
			userName = fcComponentJsonObject.getString("userName");
			objectTypeId = fcComponentJsonObject.getLong("objectTypeId");
			guid = fcComponentJsonObject.getString("guid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDn() {
		return this.dn;
	}

	public String getUserName() {
		return userName;
	}

	public String getGuid() {
		return this.guid;
	}

	/**
	 * These setters ignore null, so a field keeps its previous value rather than becoming null.
	 */
	public void setDn(String userValue) {
		if (userValue != null) {
			this.dn = userValue;
		}
	}

	public void setUserName(String userValue) {
		if (userValue != null) {
			this.userName = userValue;
		}
	}

	public void setGuid(String guid) {
		if (guid != null)
			this.guid = guid;
	}

	public Long getObjectTypeId() {
		return objectTypeId;
	}

	public void setObjectTypeId(Long userValue) {
		if (userValue != null) {
			this.objectTypeId = userValue;
		}
	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// With no dn, no row is added, so an empty selection stores nothing for this field.
		if (dn.equalsIgnoreCase("") || dn == null) {
			return;
		} else {
			Row r = new Row(layoutDatatableName);
			// The caller's field row supplies the LAYOUT_FIELD_ID, which links the stored value to
			// its layout field.
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("DISTINGUISHED_NAME", dn);
			r.set("USER_NAME", userName);
			r.set("OBJECT_GUID", guid);
			r.set("OBJECT_TYPE_ID", objectTypeId);
			dataObj.addRow(r);
		}
	}

	public JSONObject serializeToJSONObject() {
		JSONObject fcJoinToDomainJsonObject = new JSONObject();
		try {
			fcJoinToDomainJsonObject.put("dn", dn);
			fcJoinToDomainJsonObject.put("userName", userName);
			fcJoinToDomainJsonObject.put("objectTypeId", objectTypeId);
			fcJoinToDomainJsonObject.put("guid", guid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcJoinToDomainJsonObject;
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// Only creation fills the attribute; on modification it is left unchanged. A GUID wins
		// over the DN, and null is written when both are empty. For example, guid "" and dn
		// "CN=A,DC=x" writes the DN.
		if (!isModification) {
			if (this.guid == null || this.guid.equals("")) {
				if (dn.equals("")) {
					fcAttribute.setAttributeValue(null);
				} else {
					fcAttribute.setAttributeValue(this.getDn());
				}
			} else {
				fcAttribute.setAttributeValue(this.getGuid());
			}

		}

	}

	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,
			ArrayList filledheaders, Properties prop) throws Exception {
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		// A header matches the attribute's LDAP name ignoring case. The matching cell becomes both
		// dn and userName, and the header is recorded in filledheaders. If several headers match,
		// the last one wins and each match adds a filledheaders entry.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				this.dn = valueVector.get(i).toString();
				this.userName = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;

				updateObjectGUID(dn, prop);
			}
		}
		return isFilled;

	}

	public void updateObjectGUID(String dn, Properties prop) {
		// The cast unboxes the value, so prop must hold isWorkFlowMode or this throws a
		// NullPointerException. In workflow mode prop doubles as a DN-to-GUID cache keyed by the
		// DN; a miss asks the SID table for the domain and caches any non-null result.
		if ((boolean) prop.get("isWorkFlowMode")) {
			if ((String) prop.get(this.dn) != null) {
				this.guid = (String) prop.get(this.dn);
			} else if (dn != null) {
				String domainName = (String) prop.get("domainName");
				guid = SidTableUtil.getGUIDFromDNBySIDTable(this.dn, domainName);
				if (guid != null)
					prop.put(this.dn, guid);
			}
		} else {
			// Outside workflow mode the DN is looked up in the user map first and then the group
			// map. If neither map holds it, guid and objectTypeId stay unchanged.
			JSONObject userDnToGuid = (JSONObject) prop.get("userDetails");
			JSONObject groupDnToGuid = (JSONObject) prop.get("groupDetails");

			if (userDnToGuid.has(dn)) {
				this.guid = (String) userDnToGuid.get(dn);
				this.setObjectTypeId(10L);
			} else if (groupDnToGuid.has(dn)) {
				this.guid = (String) groupDnToGuid.get(dn);
				this.setObjectTypeId(3L);
			}

		}
	}

	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Copies only when the source field's component id is 167, and then casts its component to
		// this class. dn and userName pass through the null-ignoring setters, while guid and
		// objectTypeId are copied directly, nulls included.
		if (componentId.intValue() == 167) {
			getDn();
			FcJoinToDomain userC = (FcJoinToDomain) userDataField.getIComponent();
			String userValue = userC.getDn();
			this.setDn(userValue);

			userValue = userC.getUserName();
			this.setUserName(userValue);

			this.guid = userC.getGuid();
			this.objectTypeId = userC.getObjectTypeId();
		}
	}

	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId,
			Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields never write to the bulk table.
		if (!fcLayoutField.getIsCustomField() && dn != null) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				// For user and AD data index types, rows already stored for this object index id
				// and type are deleted first, so the table ends up with a single current value.
				if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId
						|| objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
					Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId,
							0);
					cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"),
							objectIndexType, 0));
					// Drop rows stored earlier for this object before adding the current value
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}
			}

			if (dn != null && bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				Row row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				row.set("OBJECT_TYPE_ID", this.objectTypeId);
				// The DN goes into the column named by the attribute definition, not a fixed
				// column.
				row.set(fcAttr.getAttribColumnName(), dn);
				try {
					if (guid != null || guid.length() != 0) {
						row.set("OBJECT_GUID", guid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dataObj.addRow(row);
			}
		}
	}

	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,
			Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		// Reads only the first bulk row. hasValue is true when the attribute column is non-null,
		// or when the attribute's LDAP name is listed in csvLdapNames. The fields are loaded from
		// the row either way.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty()
				&& dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if (row != null) {
				if (row.get(fcAttr.getAttribColumnName()) != null) {
					hasValue = true;
				} else if (prop.get("csvLdapNames") != null) {
					ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
					if (csvLdapNames.contains(fcAttr.getAttribLdapName())) {
						hasValue = true;
					}
				}

				this.dn = row.get(fcAttr.getAttribColumnName()) == null
						? ""
						: (String) row.get(fcAttr.getAttribColumnName());
				this.guid = row.get("OBJECT_GUID") == null ? "" : (String) row.get("OBJECT_GUID");
				this.objectTypeId = row.get("OBJECT_TYPE_ID") == null ? 10L
						: (Long) row.get("OBJECT_TYPE_ID");
				// The display name comes from the SID table, and the DN itself is used when the
				// lookup returns nothing. With an empty dn, userName is left as it was.
				if (!this.dn.equals("")) {
					String joinerText = SidTableUtil.getDisplayNameFromDN((String) prop.get("domainName"), this.dn,
							1);
					if (joinerText == null) {
						System.out.println(
								"Single Object Modification - join to domain value is not available in SID table");
						userName = this.dn;
					} else {
						userName = joinerText;
					}
				}
			}
		}
		return hasValue;
	}

	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcJoinToDomain toClientC = (FcJoinToDomain) toClientField.getIComponent();
		String toClientValue = toClientC.getDn();
		String fromClientValue = this.getDn();
		// Compares only the DNs, case-sensitively; changes to userName or guid alone do not count
		// as a user change.
		if (!fromClientValue.equals(toClientValue)) {
			returnValue = true;
		}

		return returnValue;

	}

	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try
		{
			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			Long loginId = authObject.getLoginId();
			String domainName = (String) authorizationDetails.get("domainName");
			
			// A domain derived from the dn overrides the domain passed in authorizationDetails.
			if(dn!=null && !dn.isEmpty())
			{
				domainName = DomainUtil.getDomainNamefromDN(dn);
			}
			
			// Without a domain, no check is made and the current value is kept.
			if(domainName.isEmpty()){
				return;
			}
			boolean isAuthorized = true;

			Integer sidIdentifier = UserMgmtUtil.getSIDIdentifierFromDN(domainName, dn);
			boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			Long roleActionId = fcLayoutField.getActionId();
			// identifier 2 marks a group object
			if (sidIdentifier != null && sidIdentifier == 2) {
				// Under OU-based delegation with a non-zero action, an excluded group is denied.
				// Otherwise the group passes if it lies in a delegated OU, or if it is in a
				// non-empty included group list.
				if (isOuBasedDelegation && roleActionId != null && roleActionId != 0L) {
					Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName,
							roleActionId, isOuBasedDelegation, authObject);
					HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId,
							authObject);
					
					if (HelpdeskUtil.isExcludedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
						isAuthorized = false;
					} else {
						ArrayList includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
						if (HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap)
								|| (!includeGroupOUList.isEmpty() && HelpdeskUtil.isAuthorizedGroup(dn, includeGroupOUList))) {
							isAuthorized = true;
						} else {
							isAuthorized = false;
						}

					}
				} else {
					Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);

					if (HelpdeskUtil.isExcludedGroup(dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
						isAuthorized = false;
					} else {
						isAuthorized = HelpdeskUtil.isAuthorizedGroup(dn,
								(ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
					}
				}
			} else {
				// Objects that are not groups are checked against delegated OUs, or against the
				// login's OU list when OU-based delegation is off.
				if (isOuBasedDelegation) {
					HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId,
							authObject);
					isAuthorized = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMap);
				} else {
					Hashtable domainOUList = new Hashtable<>();
					ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
					domainOUList.put(domainName, ouList);
					// A non-admin login with an empty OU list is authorized only for domains in
					// its domain list. A null OU list leaves isAuthorized true, and a non-empty
					// list is checked by isHDTAuthorized.
					if (ouList != null && ouList.size() == 0 && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
						if (!authObject.getDomainNameList().contains(domainName)) {
							isAuthorized = false;
						}
					} else if (ouList != null && ouList.size() != 0) {
						isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, false);
					}
				}

			}
			if (!isAuthorized) {
				this.dn = "";
				this.userName = "";
				this.guid = "";
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing authObject or domainName key, blanks the value so it
			// cannot pass unchecked.
			e.printStackTrace();
			this.dn = "";
			this.userName = "";
			this.guid = "";
		}

	}

	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// The field counts as shown when its LDAP name appears in csvLdapNames and the field is
		// neither hidden nor read-only.
		boolean showInUI = false;
		if (prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden()
					&& !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}

		// An empty value that is not shown becomes null. A shown empty value writes dn as "",
		// which lets a CSV column clear the attribute.
		if (this.hasEmptyValue() && !showInUI) {
			fcAttribute.setAttributeValue(null);
		}

		else {
			fcAttribute.setAttributeValue(this.getDn());
		}

	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		// Shows the HTML-escaped display name, or the rule list's default text when no name is
		// set.
		if (this.userName.equals("")) {
			return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		} else {
			return EscapeUtil.escSplCharsAsHTML(userName);
		}
	}
	/**
	 * True when no DN is held; callers use this to decide whether the field has any value to
	 * write.
	 */
	public boolean hasEmptyValue(){
		if (dn.equals("") || dn == null) 
			return true;
		return false;
	}

}
