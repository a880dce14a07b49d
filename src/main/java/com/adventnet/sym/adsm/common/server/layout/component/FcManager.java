/*
 * Holds the manager value of a layout field as a DN, a display name and an object GUID, plus a
 * flag that marks an empty value as a deliberate clear. The values are loaded from one of several
 * sources: this component's layout table row or a JSON object, a CSV row, a bulk layout table row,
 * AD values, or a rule's fieldValues entry. They are written back out as layout rows, bulk rows,
 * AD attribute values, LDAP filters and query criteria. Most methods read or overwrite the shared
 * dn, userName and guidObj, and hasEmptyValue decides from dn and defaultValueUserInput whether an
 * empty manager is skipped or sent on. setAuthorizationDetails may blank all three values when the
 * login may not use the manager. Static helpers convert rule values between CSV or export text and
 * fieldValues JSON.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component object for the Manager field, with static helpers for rule import and export.
 *
 */

public class FcManager extends Component {

	/**
	 * DN of the selected manager; the empty string, not null, stands for no manager, and most
	 * methods call dn.equals without a null check, which is why setDn ignores null.
	 */
	private String dn = "";
	private String userName = "";
	/**
	 * When true, an empty dn counts as a chosen value (hasEmptyValue returns false), so "" is
	 * passed on to AD and bulk rows instead of the attribute being left out.
	 */
	private boolean defaultValueUserInput = false;
	private String guidObj = "";
	/**
	 * actionId and scriptConfigId are only carried through JSON by init and serializeToJSONObject;
	 * scriptConfigId is also set by updateScriptConfig.
	 */
	private Long actionId;
	private Long scriptConfigId;

	/**
	 * Passing an empty JSON object makes the two-argument init load the values from the layout
	 * table.
	 */
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}

	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		// An empty JSON object means no client state was given, so the first layout row with this
		// field's LAYOUT_FIELD_ID is read and null columns become "" to keep the empty-string
		// rule; a failed read is printed and the fields keep their defaults.
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					this.dn = (String) r.get("DISTINGUISHED_NAME") != null ? (String) r.get("DISTINGUISHED_NAME") : "";
					this.userName = (String) r.get("USER_NAME") != null ? (String) r.get("USER_NAME") : "";
					this.guidObj = (String) r.get("OBJECT_GUID") != null ? (String) r.get("OBJECT_GUID") : "";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			init(fcComponentJsonObject);
		}
	}

	/**
	 * dn and userName are required keys: a missing one makes getString throw, the exception is
	 * printed and the keys after it are not read. The other keys are optional and leave the
	 * current value in place when absent.
	 */
	public void init(JSONObject fcComponentJsonObject) {
		try {
			this.dn = fcComponentJsonObject.getString("dn");
			this.userName = fcComponentJsonObject.getString("userName");
			if (fcComponentJsonObject.has("defaultValueUserInput")) {
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}

			if (fcComponentJsonObject.has("guidObj")) {
				this.guidObj = fcComponentJsonObject.getString("guidObj");
			}

			if (fcComponentJsonObject.has("actionId")) {// No I18N
				this.actionId = fcComponentJsonObject.getLong("actionId");// No I18N

			}

			if (fcComponentJsonObject.has("scriptConfigId")) {// No I18N
				this.scriptConfigId = fcComponentJsonObject.getLong("scriptConfigId");// No I18N

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With org.json, putting a null actionId or scriptConfigId leaves that key out, which
	 * init(JSONObject) tolerates because it reads those keys only when present.
	 */
	public JSONObject serializeToJSONObject() {
		JSONObject fcManagerJsonObject = new JSONObject();
		try {
			fcManagerJsonObject.put("dn", this.dn);
			fcManagerJsonObject.put("userName", this.userName);
			fcManagerJsonObject.put("defaultValueUserInput", this.defaultValueUserInput);
			fcManagerJsonObject.put("guidObj", this.guidObj);
			fcManagerJsonObject.put("actionId", this.actionId);// No I18N
			fcManagerJsonObject.put("scriptConfigId", this.scriptConfigId);// No I18N
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fcManagerJsonObject;
	}

	/**
	 * A row is added only for a non-empty dn, so a field without a manager has no layout row and
	 * init later falls back to empty values.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		if (!dn.equalsIgnoreCase("") && dn != null) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("DISTINGUISHED_NAME", this.dn);
			r.set("USER_NAME", this.userName);
			r.set("OBJECT_GUID", this.guidObj);
			dataObj.addRow(r);
		}
	}

	/**
	 * Finds the field row in FcLayoutFields by FIELD_ID, then updates the matching layout row or
	 * calls addRow when there is none; both paths return true, even when addRow writes nothing for
	 * an empty dn. A missing field row records a FIELD_UNAVAILABILITY entry under the field id and
	 * returns false, and any exception also gives false.
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {

		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow != null) {
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
				Row r = dataObj.getRow(layoutDatatableName, cri);
				if (r != null) {
					r.set("DISTINGUISHED_NAME", this.dn);
					r.set("USER_NAME", this.userName);
					r.set("OBJECT_GUID", this.guidObj);
					dataObj.updateRow(r);
					return true;
				} else {
					addRow(fieldsRow, dataObj);
					return true;
				}
			} else {
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The client-returned dn is compared with the dn sent to the client, case-sensitively, so a
	 * change of letter case alone counts as a user change; the sent field's component must be an
	 * FcManager or the cast fails.
	 */
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		FcManager toClientC = (FcManager) toClientField.getIComponent();
		String toClientValue = toClientC.getDn();
		String fromClientValue = this.getDn();
		if (!fromClientValue.equals(toClientValue)) {
			returnValue = true;
		}
		/*
		 * If a user cleared a Manager field(or no manager selected) in UI with custom layout , to avoid updating the field in AD , using this flag.
		 */
		if (!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")) {
			this.defaultValueUserInput = true;
		}
		return returnValue;
	}

	/**
	 * Exact, case-sensitive match on the module name; any other name leaves scriptConfigId as it
	 * was.
	 */
	public void updateScriptConfig(String moduleName) {
		if (moduleName.equals("Automation")) {
			this.scriptConfigId = 11L;
		} else if (moduleName.equals("AutomationPolicy")) {
			this.scriptConfigId = 12L;
		} else if (moduleName.equals("Workflow")) {
			this.scriptConfigId = 13L;
		} else if (moduleName.equals("WorkflowFromReports")) {
			this.scriptConfigId = 14L;
		} else if (moduleName.equals("ReportsToDirectManagement")) {
			this.scriptConfigId = 15L;
		} else if (moduleName.equals("WorkflowFromReportsRV")) {
			this.scriptConfigId = 16L;
		}
	}

	/**
	 * Decides whether the login in authorizationDetails may use the current manager DN and, if
	 * not, blanks dn, userName and guidObj unless the field holds template data. The domain comes
	 * from the DN when there is one, otherwise from the details; an empty domain returns with
	 * nothing changed. An empty dn counts as unauthorized, which only re-blanks already empty
	 * values.
	 */
	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
		try {

			ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
			Long loginId = authObject.getLoginId();
			String domainName = (String) authorizationDetails.get("domainName");
			boolean isDNEmpty = (this.dn == null || this.dn.isEmpty());
			if (!isDNEmpty) {
				domainName = DomainUtil.getDomainNamefromDN(this.dn);
			}
			if (domainName.isEmpty()) {
				return;
			}
			boolean isAuthorized = true;
			if (!isDNEmpty) {
				Integer sidIdentifier = null;
				Long templateCategoryID = (Long) authorizationDetails.get("templateCategoryId");
				// For template categories 5 and 6 the SID lookup is skipped, so sidIdentifier
				// stays null and the OU-based branch below is taken.
				if (!templateCategoryID.equals(5L) && !templateCategoryID.equals(6L)) {
					sidIdentifier = UserMgmtUtil.getSIDIdentifierFromDN(domainName, this.dn);
				}
				boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
				Long roleActionId = fcLayoutField.getActionId();
				// For SID identifier 2, include and exclude group-OU lists decide: a DN in an
				// excluded entry is always refused. With OU delegation and a non-zero action id
				// the lists and the delegated OU map are scoped to that action, and either an
				// authorized object or an included group-OU passes; otherwise the login-wide
				// included list alone decides.
				if (sidIdentifier != null && sidIdentifier.intValue() == 2) {
					if (isOuBasedDelegation && roleActionId != null && roleActionId.longValue() != 0) {
						Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, roleActionId, isOuBasedDelegation, authObject);
						HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
						if (!HelpdeskUtil.isExcludedGroup(this.dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
							ArrayList includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
							if (HelpdeskUtil.isAuthorizedObject(this.dn, ouAndExcludeMap) || (!includeGroupOUList.isEmpty() && HelpdeskUtil.isAuthorizedGroup(this.dn, includeGroupOUList))) {
								isAuthorized = true;
							} else {
								isAuthorized = false;
							}
						} else {
							isAuthorized = false;
						}
					} else {
						Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
						if (HelpdeskUtil.isExcludedGroup(this.dn, (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"))) {
							isAuthorized = false;
						} else {
							isAuthorized = HelpdeskUtil.isAuthorizedGroup(this.dn, (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"));
						}
					}
				} else {
					// Other identifiers are checked against OUs. With OU delegation the action's
					// delegated OU map decides. Otherwise an empty OU list refuses a non-admin
					// login only when the domain is not in its domain list, a non-empty list is
					// checked by isHDTAuthorized, and a null list or an admin with an empty list
					// keeps the default true.
					if (isOuBasedDelegation) {
						HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
						isAuthorized = HelpdeskUtil.isAuthorizedObject(this.dn, ouAndExcludeMap);
					} else {
						Hashtable domainOUList = new Hashtable();
						ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
						domainOUList.put(domainName, ouList);
						if (ouList != null && ouList.size() == 0 && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
							if (!authObject.getDomainNameList().contains(domainName)) {
								isAuthorized = false;
							}
						} else if (ouList != null && ouList.size() != 0) {
							isAuthorized = FcLayoutAuth.isHDTAuthorized(this.dn, domainOUList, domainName, false);
						}
					}
				}
			} else {
				isAuthorized = false;
			}
			// Template data keeps its manager even when the login is not authorized for it.
			if (!isAuthorized && !fcLayoutField.getIsTemplateData()) {
				this.dn = "";
				this.userName = "";
				this.guidObj = "";
			}
		} catch (Exception e) {
			// Any exception, such as a missing key or a failed cast in authorizationDetails, is
			// printed and leaves the values unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Only a user field with component id 6 is copied over the template; its component is then
	 * cast to FcManager. setDn and setUserName skip nulls, but guidObj is copied as it is.
	 */
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		if (componentId.intValue() == 6) {
			this.getDn();
			FcManager userC = (FcManager) userDataField.getIComponent();
			String userValue = userC.getDn();
			logg.log(Level.INFO, " User Value updated over the template value for manager name" + userValue);
			this.setDn(userValue);
			userValue = userC.getUserName();
			this.setUserName(userValue);
			this.guidObj = userC.getGuidObj();

		}
	}

	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		setAttributesToAD(fcLayoutField, isModification, null);
	}

	/**
	 * The first attribute gets null when creating with an empty value that is not a deliberate
	 * clear, or when the field is enabled for bulk modification; otherwise it gets dn, which is ""
	 * for a deliberate clear.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		} else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(this.getDn()); // No attribute value
															// for selected
															// users means
															// reset attribute
															// value in ADS
		}

		// configProps must then hold the csvLdapNames and selectedLdapNames lists and an
		// overrideTemplateConfig Boolean, plus clearIfEmpty when overriding. For example, with
		// csvLdapNames [a, b], selectedLdapNames [a], attribute a, empty dn and clearIfEmpty
		// false, the attribute is excluded from the AD update; attribute b would be excluded
		// because it is not selected, and an attribute in neither list keeps the value set above.
		if (configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

			if (csvLdapNames.contains(ldapName)) {
				if (!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
					if (overrideTemplateConfig) {
						clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
					}
					if (this.dn.equals("") && !clearIfEmpty) {
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}

	}

	/**
	 * Example: an empty dn without a deliberate clear gives null unless the attribute is a CSV
	 * column that is visible and editable, in which case "" is shown so the empty CSV value is
	 * displayed.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		boolean showInUI = false;
		if (prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
			if (csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				showInUI = true;
			}
		}

		if (this.hasEmptyValue() && !showInUI) {
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(this.getDn());
		}
	}

	/**
	 * Matches headers to the attribute's LDAP name case-insensitively; a matching cell becomes
	 * both dn and userName, since only the DN is known here, an empty cell marks a deliberate
	 * clear, and the GUID is then looked up. guidObj is reset first so a row without this column
	 * does not keep the previous row's GUID; if the header repeats, the last column wins and both
	 * are recorded in filledheaders.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {

		boolean isFilled = false;

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		guidObj = "";

		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();

			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				this.dn = valueVector.get(i).toString();
				this.userName = valueVector.get(i).toString();
				if (dn.equalsIgnoreCase("")) {
					this.defaultValueUserInput = true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
				updateObjectGUID(dn, prop);
			}

		}
		return isFilled;
	}

	/**
	 * Works only in workflow mode, and prop must hold the isWorkFlowMode Boolean. prop also serves
	 * as a cache keyed by the DN: a cached GUID is reused, otherwise the SID table is queried with
	 * prop's domainName and a non-null result is stored for later rows. Lookups use this.dn, which
	 * fillValuesFromCSV passes in as distinguishedName.
	 */
	public void updateObjectGUID(String distinguishedName, Properties prop) {
		if ((Boolean) prop.get("isWorkFlowMode")) {
			if ((String) prop.get(this.dn) != null) {
				this.guidObj = (String) prop.get(this.dn);
			} else if (distinguishedName != null) {
				logg.log(Level.INFO, " DB Call is going for manager for the dn : " + distinguishedName);
				String domainName = (String) prop.get("domainName");
				this.guidObj = SidTableUtil.getGUIDFromDNBySIDTable(this.dn, domainName);
				if (guidObj != null) {
					prop.put(this.dn, guidObj);
				}
			}
		}
	}

	/**
	 * Writes the manager of one object into its bulk layout table, only for non-custom fields
	 * whose attribute names such a table.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)
			throws DataAccessException {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);

		if (!fcLayoutField.getIsCustomField() && dn != null) {

			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
				/**
				 * for user and AD data, the previous record of this objectIndexId
				 * is deleted before the Manager field is added again
				 */
				if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
					Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
					cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
					dataObj.deleteRows(bulkLayoutTableName, cri);
				}

				// dn was already required to be non-null above, so a row is written whenever the
				// table name is set, including for an empty dn.
				if ((this.dn != null || this.defaultValueUserInput == true) && bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					Row row = new Row(bulkLayoutTableName);

					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					row.set(fcAttr.getAttribColumnName(), this.dn);
					try {
						if (guidObj != null || this.guidObj.length() != 0) {
							row.set("OBJECT_GUID", this.guidObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					dataObj.addRow(row);

				}
			}
		}
	}

	/**
	 * Loads dn and GUID from the first row of the bulk table, with null columns read as "".
	 * hasValue is true when the column has a value, or when it is empty but the attribute is a CSV
	 * column. For a non-empty dn, userName is the SID-table display name, falling back to the DN;
	 * for an empty dn, userName is left as it was. A missing or empty table returns false and
	 * changes nothing.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {

		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
			if ((!dataObj.isEmpty()) && dataObj.containsTable(bulkLayoutTableName)) {

				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if (row != null) {
					if (row.get(fcAttr.getAttribColumnName()) != null) {
						hasValue = true;

					} else if (prop.get("csvLdapNames") != null) {
						ArrayList csvLdapNames = (ArrayList) prop.get("csvLdapNames");
						if (csvLdapNames.contains(fcAttr.getAttribLdapName())) {
							hasValue = true;// No attribute value for selected
											// users means reset attribute value
											// in ADS
						}
					}
					this.dn = (row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName()));
					guidObj = (row.get("OBJECT_GUID") == null ? "" : (String) row.get("OBJECT_GUID"));
					if (!this.dn.equals("")) {
						String managerText = SidTableUtil.getDisplayNameFromDN((String) prop.get("domainName"), this.dn, 1);
						if (managerText != null) {
							this.userName = managerText;
						} else {
							System.out.println("Single Object Modification - Manager User is not available in SID table");
							this.userName = this.dn;
						}
					}

				}
			}
		}

		return hasValue;
	}

	/**
	 * Example: dn "" with defaultValueUserInput true returns false, so callers send "" and clear
	 * the attribute instead of skipping it.
	 */
	public boolean hasEmptyValue() {
		if (dn.equals("") && !defaultValueUserInput) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the first AD value for the attribute, checks whether the login may use that manager,
	 * and if so stores a cloned field carrying the AD DN and display name in adDataContainer.
	 * Unauthorized managers are not added, except that a DN whose domain cannot be derived is
	 * always accepted.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();

		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		String templateValue = this.getDn();

		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		if (valueList != null) {
			String adValue = (String) valueList.get(0);

			String domainName = DomainUtil.getDomainNamefromDN(adValue);

			boolean isAuthorizedManager = false;

			// Without a loginId in prop, or without a domain, no check runs and
			// isAuthorizedManager stays false.
			if (prop.get("loginId") != null && !domainName.isEmpty()) {
				Long loginId = (Long) prop.get("loginId");
				boolean isWorkflowMode = prop.get("isWorkflowMode") != null ? (Boolean) prop.get("isWorkflowMode") : false;
				ArrayList<String> ouDNList = null;
				boolean isExcludeChildOU = false;
				// In workflow mode an empty or null OU list allows any manager; otherwise the
				// manager's container DN must equal an OU when child OUs are excluded, or end with
				// it when they are not. Example: container "OU=B,OU=A,DC=x" and OU "OU=A,DC=x"
				// match by suffix but not by equality.
				if (isWorkflowMode) {
					isExcludeChildOU = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
					ouDNList = WFRequesterUtil.getOUListDN(domainName, loginId);
					if (ouDNList == null || ouDNList.isEmpty()) {
						isAuthorizedManager = true;
					} else {
						String ouName = StrUtil.getContainerDNFromDN(adValue);
						for (String ou : ouDNList) {
							if ((isExcludeChildOU && ouName.equals(ou)) || (!isExcludeChildOU && ouName.endsWith(ou))) {
								isAuthorizedManager = true;
								break;
							}
						}
					}
				} else if (isOUDelegation && prop.get("authObj") != null) {
					HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, fcLayoutField.getActionId(), (ADMPAuthObject) prop.get("authObj"));
					isAuthorizedManager = HelpdeskUtil.isAuthorizedObject(adValue, ouAndExcludeMap);
				} else {
					ouDNList = HelpdeskUtil.getOUList(domainName, loginId);
				}
				// Without OU delegation the OU-list check runs after either branch, repeating the
				// workflow result or applying the login's helpdesk OU list. With OU delegation
				// only the branch result counts, so a missing authObj outside workflow mode leaves
				// the manager unauthorized.
				if (!isOUDelegation) {
					if (ouDNList == null || ouDNList.isEmpty()) {
						isAuthorizedManager = true;
					} else {
						String ouName = StrUtil.getContainerDNFromDN(adValue);
						for (String ou : ouDNList) {
							if ((isExcludeChildOU && ouName.equals(ou)) || (!isExcludeChildOU && ouName.endsWith(ou))) {
								isAuthorizedManager = true;
								break;
							}
						}
					}
				}
			}

			if (isAuthorizedManager || domainName.isEmpty()) {
				// Fall back to the AD value for display when the user is not
				// in the SID table
				String managerText = null;
				if (!domainName.isEmpty()) {
					// For an empty domain no lookup is made and the raw DN becomes the display
					// text.
					managerText = SidTableUtil.getDisplayNameFromDN(domainName, adValue, new int[] { 1, 2 });
				}
				if (managerText == null) {
					System.out.println("Single Object Modification - Manager User is not available in SID table");
					managerText = adValue;
				}

				FcLayoutField adField = fcLayoutField.clone();
				((FcManager) adField.getIComponent()).setDn(adValue);
				((FcManager) adField.getIComponent()).setUserName(managerText);

				adDataContainer.put(adField.getFieldId(), adField);
				// The template value wins: the AD value is adopted only when showADValue is set
				// and the template dn is empty.
				if (showADValue && (templateValue == null || templateValue.equals(""))) {
					this.dn = adValue;
					this.userName = managerText;
				}
			}

		}
	}

	/**
	 * Uses only the first fieldValues entry: a multiple input gives the first option's value and
	 * label, otherwise both are cleared; a missing fieldValues key leaves the values unchanged.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if (admpInput.getIsMultiple()) {
					FcOption fcOption = admpInput.getMultipleInput().get(0);
					this.dn = fcOption.getValue();
					this.userName = fcOption.getLabel();
				} else {
					this.dn = "";
					this.userName = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the form fillMgmtRuleValue reads: one selected option from dn and userName, marked
	 * multiple even when both are empty.
	 */
	public ArrayList<AdmpInput> getAdmpInputList() {

		ArrayList<AdmpInput> admpInputList = new ArrayList<>();
		try {
			AdmpInput admpInput = new AdmpInput();
			ArrayList<FcOption> multipleInputList = new ArrayList<>();
			admpInput.setIsMultiple(true);
			FcOption option = new FcOption(this.dn, this.userName, true);
			multipleInputList.add(option);
			admpInput.setMultipleInput(multipleInputList);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}

	/**
	 * Only MATCH_CRITERIA_IS can match. A non-empty dn matches when the rule's first option value
	 * is equal, case-sensitively; an empty dn matches a rule without multiple input; any other
	 * combination, a missing fieldValues key or an exception gives false.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

		try {
			if (!valueObj.has("fieldValues")) {
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			if (matchCriteriaId != FcExecuteActionConstants.MATCH_CRITERIA_IS) {
				return false;
			} else {
				if (!this.dn.equals("") && admpInput.getIsMultiple()) {
					FcOption fcOption = admpInput.getMultipleInput().get(0);
					String dbValue = fcOption.getValue();
					if (dbValue.equals(this.dn)) {
						return true;
					} else {
						return false;
					}
				} else if (this.dn.equals("") && !admpInput.getIsMultiple()) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * An empty userName shows the default text; otherwise the name is HTML-escaped for display.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		if (this.userName.equals("")) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		return EscapeUtil.escSplCharsAsHTML(userName);

	}

	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_manager_selected");
		if (canAddHelpTxt) {
			// The help text is appended after three spaces when canAddHelpTxt is set.
			returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}

	public Criteria getCriteria(Column column, int matchCriteriaId, AdventNetResourceBundle rb) {

		Criteria criteria = null;

		// For 4 the column is compared with the literal "-" OR with null, and for 5 with "-" AND
		// with null, each using the comparator ColumnFilterHandler gives for that id; any other id
		// compares the column with userName, not dn.
		if (matchCriteriaId == 4) {

			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));

		} else if (matchCriteriaId == 5) {

			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
		} else {
			criteria = new Criteria(column, this.userName, ColumnFilterHandler.getComparator(matchCriteriaId));

		}

		return criteria;
	}

	/**
	 * Builds an LDAP filter from the escaped dn: 1 gives "(name=value)", 3 its negation, 4
	 * "(!(name=*))", 5 "(name=*)", and any other id the empty string.
	 */
	public String getLdapQuery(Row attribRow, int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb) {
		String columnName = (String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String) attribRow.get("ATTRIB_LDAP_NAME");
		String ldapQuery = "";

		String ldapValue = com.calvodex.ads.fw.util.StrUtil.ldapEscape(this.dn);

		switch (matchCriteriaId) {
		case 1:
			ldapQuery = "(" + ldapName + "=" + ldapValue + ")";
			break;
		case 3:
			ldapQuery = "(!(" + ldapName + "=" + ldapValue + "))";
			break;
		case 4:
			ldapQuery = "(!(" + ldapName + "=*))";
			break;
		case 5:
			ldapQuery = "(" + ldapName + "=*)";
			break;
		}

		return ldapQuery;
	}

	/**
	 * Null is ignored so dn never becomes null.
	 */
	public void setDn(String userValue) {
		if (userValue != null) {
			this.dn = userValue;

		}

	}
	public String getGuidObj() {
		return guidObj;
	}
	public void setUserName(String userValue) {
		if (userValue != null) {
			this.userName = userValue;
		}
	}

	public String getDn() {
		return dn;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * A blank cell, after trimming, gives isMultiple "false" with an empty multipleInput.
	 * Otherwise one selected option is built whose value is the untrimmed cell and whose label
	 * StrUtil.getNameFromDN derives from it. Flags are stored as strings.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
		JSONObject fieldValuesObj = new JSONObject();
		String value = inputValue;
		JSONArray multipleInput = new JSONArray();
		JSONObject multipleInputobj = new JSONObject();

		fieldValuesObj.put("isMultiple", "false");
		if (!value.trim().equalsIgnoreCase("")) {
			multipleInputobj.put("value", value);
			String label = StrUtil.getNameFromDN(value);
			multipleInputobj.put("label", label);
			multipleInputobj.put("isSelected", "true");

			multipleInput.put(multipleInputobj);
			fieldValuesObj.put("isMultiple", "true");
		}
		fieldValuesObj.put("value", "");
		fieldValuesObj.put("name", "");
		fieldValuesObj.put("multipleInput", multipleInput);

		return fieldValuesObj;
	}

	/**
	 * Reads the first fieldValues entry, taking the first option's value or "" when there are no
	 * options. The value is then URL-decoded, so "CN=A+B" becomes "CN=A B", and each doubled
	 * backslash is reduced to one.
	 */
	public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
		Properties fieldProp = new Properties();
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		if (((JSONArray) fieldValueJson.get("multipleInput")).length() == 0) {
			fieldProp.put("value", "");
		} else {
			JSONObject multipleInput = (JSONObject) ((JSONArray) fieldValueJson.get("multipleInput")).get(0);
			fieldProp.put("value", (String) multipleInput.get("value"));
		}
		fieldProp.put("value", URLDecoder.decode((String) fieldProp.get("value")).replaceAll("\\\\\\\\", "\\\\"));
		return fieldProp;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;

	}
}
