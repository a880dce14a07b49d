/*
 * Keeps one layout form field's chosen directory container as a distinguished name, a display name
 * and an object GUID, plus an AdmpInput that carries rule-condition values. Values are loaded from
 * the field's layout data row or from client JSON, written back with addRow or updateRow, copied
 * between template and user fields, and sent out as directory attribute values. They can also be
 * filled from CSV columns, bulk layout tables, directory reads or copied objects. An empty dn
 * means no container is chosen: hasEmptyValue, addRow and addRowForBulkMgmt all test for it. Rule
 * matching reads a multiple-input list in which options labelled "container" (or unlabelled) hold
 * the DN and "excludeChildOU" decides whether sub-containers match.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component subclass whose string fields start as "" so equals calls on them need no null check;
 * setDn and setOuName ignore null to keep that true.
 */
public class FcSelectContainer extends Component {

    private String dn = "";
    private String ouName = "";
    /**
     * Rule-condition input; it is replaced only when the JSON has a "value" key or setAdmpInput
     * gets a non-null argument.
     */
    private AdmpInput admpInput = new AdmpInput();
    /**
     * Default inherited constant, replaced only when init JSON carries a "scriptConfigId" key.
     */
    private Long scriptConfigId = SELECT_CONTAINER;
    private String guidObj = "";

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // Passing an empty JSON object sends the two-argument init down its database-loading
        // branch.
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // An empty JSON object means read the persisted row for this layout field; any other
        // object means take the values the client sent.
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                // With no row the fields keep their "" defaults, and only the first row is read;
                // null columns become "" so later string comparisons cannot fail on null.
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    this.dn = (String) r.get("DISTINGUISHED_NAME") != null ? (String) r.get("DISTINGUISHED_NAME") : "";
                    this.ouName = (String) r.get("OU_NAME") != null ? (String) r.get("OU_NAME") : "";
                    this.guidObj = (String) r.get("OBJECT_GUID") != null ? (String) r.get("OBJECT_GUID") : "";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                // "dn" and "ouName" are required: getString throws when a key is missing, and the
                // catch below swallows the error, so guidObj, value and scriptConfigId are then
                // never read.
                this.dn = fcComponentJsonObject.getString("dn");
                this.ouName = fcComponentJsonObject.getString("ouName");
                if (fcComponentJsonObject.has("guidObj")) {
                    this.guidObj = fcComponentJsonObject.getString("guidObj");
                }
                if (fcComponentJsonObject.has("value")) {
                    // The AdmpInput arrives as a JSON string inside the JSON object, the form
                    // serializeToJSONObject writes, so it is parsed a second time here.
                    String admpInputStr = fcComponentJsonObject.getString("value");
                    JSONObject admpInputJSON = new JSONObject(admpInputStr);
                    this.admpInput = new AdmpInput(admpInputJSON);
                }
                if (fcComponentJsonObject.has("scriptConfigId")) {
                    this.scriptConfigId = fcComponentJsonObject.getLong("scriptConfigId");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        try {
            this.dn = fcComponentJsonObject.getString("dn");
            this.ouName = fcComponentJsonObject.getString("ouName");
            // Unlike the two-argument init, guidObj is required here; if it is missing, the value
            // and scriptConfigId keys are skipped.
            this.guidObj = fcComponentJsonObject.getString("guidObj");
            if (fcComponentJsonObject.has("value")) {
                String admpInputStr = fcComponentJsonObject.getString("value");
                JSONObject admpInputJSON = new JSONObject(admpInputStr);
                this.admpInput = new AdmpInput(admpInputJSON);
            }
            if (fcComponentJsonObject.has("scriptConfigId")) {
                this.scriptConfigId = fcComponentJsonObject.getLong("scriptConfigId");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Builds a new one-entry list whose value is the current dn, not the stored admpInput.
        AdmpInput admpInput = new AdmpInput();
        admpInput.setValue(dn);
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        admpInputList.add(admpInput);
        return admpInputList;
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // The keys match what init reads back; scriptConfigId is not written, so an instance
        // rebuilt from this JSON keeps its default.
        JSONObject fcSelectContainerJsonObject = new JSONObject();
        try {
            fcSelectContainerJsonObject.put("dn", this.dn);
            fcSelectContainerJsonObject.put("ouName", this.ouName);
            fcSelectContainerJsonObject.put("value", this.admpInput.serializeToJsonObject().toString());
            fcSelectContainerJsonObject.put("guidObj", this.guidObj);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return fcSelectContainerJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // No data row is added when no container is chosen.
        if (this.dn == null || this.dn.equalsIgnoreCase("")) {
            return;
        }
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("DISTINGUISHED_NAME", this.dn);
        // OU_NAME is derived from dn through StrUtil, while updateRow writes the ouName field
        // instead.
        r.set("OU_NAME", StrUtil.getOUNameFromDN(dn));
        r.set("OBJECT_GUID", guidObj);
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        // Two lookups: the FcLayoutFields row by field id, then the layout data row by that row's
        // LAYOUT_FIELD_ID.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing field row is recorded in errorHandler under the field id, with
            // "FIELD_UNAVAILABILITY" as both severity and message.
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);
            // A missing data row returns false without adding an error entry.
            if (r == null) {
                return false;
            }
            r.set("DISTINGUISHED_NAME", this.dn);
            r.set("OU_NAME", this.ouName);
            r.set("OBJECT_GUID", this.guidObj);
            dataObj.updateRow(r);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // The cast assumes the sent field holds an FcSelectContainer; the DNs are compared
        // exactly, so a difference only in letter case still counts as a user change.
        FcSelectContainer toClientC = (FcSelectContainer) toClientField.getIComponent();
        String toClientValue = toClientC.getDn();
        String fromClientValue = this.getDn();
        if (!fromClientValue.equals(toClientValue)) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
        try {
            // authorizationDetails must hold an ADMPAuthObject under "authObject" and a String
            // under "domainName"; any exception is printed and dn stays unchanged.
            ADMPAuthObject authObject = (ADMPAuthObject) authorizationDetails.get("authObject");
            Long loginId = authObject.getLoginId();
            String domainName = (String) authorizationDetails.get("domainName");
            String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList ouList = new ArrayList();
            boolean isAuthorized = false;
            // If the OU_BASED_DELEGATION parameter parses as true and the field has an action id,
            // the permitted OUs are those delegated for that action; otherwise they are the OUs
            // listed for the login.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && fcLayoutField.getActionId() != null) {
                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, fcLayoutField.getActionId(), authObject);
                if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                    ouList = new ArrayList(ouAndExcludeMap.keySet());
                    isAuthorized = HelpdeskUtil.isAuthorizedObject(this.dn, ouAndExcludeMap, true);
                }
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
                if (ouList != null && ouList.size() != 0) {
                    isAuthorized = FcLayoutAuth.isAuthorizedOU(this.dn, ouList, defaultDomainNamingContext);
                }
            }
            // An unauthorized dn is replaced by the first permitted OU, while ouName and guidObj
            // stay as they were. For example, with permitted [OU=A, OU=B] and dn OU=C, dn becomes
            // OU=A. An empty list leaves dn as it is.
            if (!isAuthorized && !ouList.isEmpty()) {
                this.dn = ouList.get(0).toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only when the user field's component id is 7 do its dn, ouName and guidObj replace the
        // template's values; nulls are ignored for dn and ouName but not for guidObj.
        if (componentId.intValue() == 7) {
            this.getDn();
            FcSelectContainer userC = (FcSelectContainer) userDataField.getIComponent();
            String userValue = userC.getDn();
            logg.log(Level.INFO, " User Value updated over the template value fo rou name" + userValue);
            this.setDn(userValue);
            userValue = userC.getOuName();
            this.setOuName(userValue);
            userValue = userC.getGuidObj();
            this.setGuidObj(userValue);
        }
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {
            // Only the first entry of fieldValues is read; without that key nothing changes.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // A single input puts its value into both dn and ouName.
                if (!admpInput.getIsMultiple()) {
                    this.dn = admpInput.getValue();
                    this.ouName = admpInput.getValue();
                } else {
                    this.setAdmpInput(admpInput);
                    // Options labelled "container" (any case) or left unlabelled set dn from their
                    // value and ouName from their label, and a later match overwrites an earlier
                    // one. All other options are skipped by the continue.
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (!fcOption.getLabel().equalsIgnoreCase("container") && !fcOption.getLabel().isEmpty()) {
                            continue;
                        }
                        this.setDn(fcOption.getValue());
                        this.setOuName(fcOption.getLabel());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
    	// A null configProps skips the CSV column filter in the overload.
    	setAttributesToAD(fcLayoutField, isModification, null);
    }
    
    @Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        // Only the first attribute is used, so the list must not be empty.
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // When creating, an empty dn is sent as null; when modifying, the empty string is passed
        // through unchanged.
        if (!isModification && this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            fcAttribute.setAttributeValue(this.getDn());
        }
		if (configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");

			// An attribute that is a CSV column but was not selected is marked not to be updated;
			// configProps must then hold both lists, or the contains calls fail.
			if (csvLdapNames.contains(ldapName) && (!selectedLdapNames.contains(ldapName))) {
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // An empty dn is shown as null in bulk display.
        if (!this.hasEmptyValue()) {
            fcAttribute.setAttributeValue(this.getDn());
        }
        else {
            fcAttribute.setAttributeValue(null);
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        // guidObj is cleared first, so if no matching non-blank column exists it ends up empty
        // while dn and ouName keep their earlier values.
        this.guidObj = "";
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // The header and value vectors are read in parallel by index; headers match the
        // attribute's LDAP name ignoring case, and if the column repeats, the last non-blank value
        // wins.
        for (int i = 0; i < headerVector.size(); ++i) {
            String headerLdapName = headerVector.get(i).toString();
            String value = valueVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                if (value != null && !value.trim().equals("")) {
                    this.dn = value;
                    this.ouName = value;
                    filledheaders.add(headerLdapName);
                    isFilled = true;
                    // The CSV value becomes both dn and ouName before its GUID is looked up.
                    this.updateObjectGUID(value, prop);
                }
            }
        }
        return isFilled;
    }
    
    /**
     * prop doubles as a cache from DN to GUID and must hold a Boolean "isWorkFlowMode". Outside
     * workflow mode guidObj is not touched, so after a CSV fill it stays "".
     */
    public void updateObjectGUID(String distinguishedName, Properties prop){
         if(((Boolean)prop.get("isWorkFlowMode")).booleanValue()){
             if((String)prop.get(distinguishedName) != null){
                 this.guidObj = (String)prop.get(distinguishedName);
             }else if(distinguishedName != null){
                 logg.log(Level.INFO, " DB Call is going for selectcontainer for the dn : "+distinguishedName );
                 // guidObj takes the lookup result even when it is null, and only non-null results
                 // are cached, so a DN that was not found is looked up again on the next call.
                 guidObj = OUUtil.getOUGUIDFromDN(distinguishedName, (String)prop.get("domainName"));
                 if(guidObj != null){
                    prop.put(distinguishedName, guidObj);
                }
             }
         } 
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields, an empty dn and a missing bulk table name each end the call without
        // adding a row.
        if (fcLayoutField.getIsCustomField() || this.dn == null || this.dn.equals("")) {
            return;
        }
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
            return;
        }
        // For user-data and AD-data index types, existing rows with the same index id and type are
        // deleted first, leaving one row per object; other types just append.
        if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId || (objectIndexType.intValue() == FcExecuteActionConstants.adDataId)) {
            Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
            cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
            dataObj.deleteRows(bulkLayoutTableName, cri);
        }
        Row row = new Row(bulkLayoutTableName);
        row.set("OBJECT_INDEX_ID", objectIndexId);
        row.set("OBJECT_INDEX_TYPE", objectIndexType);
        row.set(fcAttr.getAttribColumnName(), this.dn);
        try {
            // OBJECT_GUID is set only when non-empty; an error while setting it is printed and the
            // row is still added.
            if (this.guidObj != null && this.guidObj.length() != 0) {
                row.set("OBJECT_GUID", guidObj);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        dataObj.addRow(row);
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // The result is true only when the attribute column is non-null, yet dn and guidObj are
        // overwritten from the first row either way (null becomes ""); ouName is not touched.
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if (row != null) {
                if (row.get(fcAttr.getAttribColumnName()) != null) {
                    hasValue = true;
                }
                this.dn = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String) row.get(fcAttr.getAttribColumnName());
                this.guidObj = row.get("OBJECT_GUID") == null ? "" : (String) row.get("OBJECT_GUID");
            }
        }
        return hasValue;
    }

    @Override
    public boolean hasEmptyValue() {
        // Only the exact empty string counts as empty, so a dn of spaces does not.
        if (this.dn.equals("")) {
            return true;
        }
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // The "distinguishedName" entry is the object's own DN; the container is its parent DN as
        // worked out by StrUtil, and the display name is taken from that parent.
        ArrayList valueList = (ArrayList) valuesList.get("distinguishedName");
        String templateValue = this.getDn();
        if (valueList != null) {
            String distinguishedName = (String) valueList.get(0);
            String containerDN = StrUtil.getContainerDNFromDN(distinguishedName);
            String ouName = StrUtil.getNameFromDN(containerDN);
            // The AD values go into a clone stored in adDataContainer, so this field's template
            // values stay separate from them.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcSelectContainer) adField.getIComponent()).setDn(containerDN);
            ((FcSelectContainer) adField.getIComponent()).setOuName(ouName);
            adDataContainer.put(adField.getFieldId(), adField);
            // The template value is replaced by the AD container only when showADValue is set and
            // no template DN exists.
            if (showADValue && (templateValue == null || templateValue.equals(""))) {
                this.setDn(containerDN);
                this.setOuName(ouName);
            }
        }
    }

    @Override
    public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer copyDataContainer, Properties valuesList, Properties prop) {
        // Works on the copied field held in the container, not on this one; the GUID is read with
        // the admin login id, and a failed lookup is logged and stored as "".
        FcLayoutField layoutField = copyDataContainer.get(fcLayoutField.getFieldId());
        if (layoutField != null) {
            String containerDN = ((FcSelectContainer) layoutField.getIComponent()).getDn();
            String domainName = DomainUtil.getDomainNamefromDN(containerDN);
            String objectGuid = OUUtil.getOUProp("DISTINGUISHED_NAME", containerDN, "OBJECT_GUID", domainName, CommonUtil.ADMIN_LOGIN_ID);
            if (objectGuid == null) {
                logg.log(Level.INFO, "Failed to find Object Guid for DN :: " + containerDN);
                objectGuid = "";
            }
            ((FcSelectContainer) layoutField.getIComponent()).setGuidObj(objectGuid);
        }
    }
    
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
	// For multiple input, the first option labelled "container" or unlabelled decides the text: an
	// empty value gives the default text, otherwise it is HTML-escaped. If no such option exists,
	// the escaped dn is shown.
	if (this.getAdmpInput().getIsMultiple()) {
	    for (FcOption fcOption : admpInput.getMultipleInput()) {
		if (fcOption.getLabel().equalsIgnoreCase("container") || fcOption.getLabel().isEmpty()) {
		    if ("".equals(fcOption.getValue())) {
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		    }
		    return EscapeUtil.escSplCharsAsHTML(fcOption.getValue());
		}
	    }
	} else if (this.getDn().equals("")) {
	    return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}
	return EscapeUtil.escSplCharsAsHTML(this.getDn());
    }
    
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
	// With canAddHelpTxt the second message is appended after three spaces.
	String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_container_selected");
	if (canAddHelpTxt) {
	    returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.user_will_not_be_moved");
	}
	return returnValue;
    }

    /**
     * A null argument is ignored, so dn cannot become null through this setter.
     */
    public void setDn(String userValue) {
        if (userValue != null) {
            this.dn = userValue;
        }
    }

    public void setOuName(String userValue) {
        if (userValue != null) {
            this.ouName = userValue;
        }
    }

    public String getGuidObj() {
        return this.guidObj;
    }

    /**
     * Unlike setDn, this setter stores null too.
     */
    public void setGuidObj(String value) {
        this.guidObj = value;
    }

    public String getDn() {
        return this.dn;
    }

    public String getOuName() {
        return this.ouName;
    }

    /**
     * A null argument is ignored, leaving the current input in place.
     */
    public void setAdmpInput(AdmpInput multipleInput) {
        if (multipleInput != null) {
            this.admpInput = multipleInput;
        }
    }

    public AdmpInput getAdmpInput() {
        return this.admpInput;
    }

    public Long getScriptConfigId() {
        return this.scriptConfigId;
    }
    
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
	try {
	    // Without fieldValues no condition matches; only the first entry is read.
	    if (!valueObj.has("fieldValues")) {
		return false;
	    }
	    JSONArray valueArray = valueObj.getJSONArray("fieldValues");
	    JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
	    AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
	    
	    if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
		// An empty dn satisfies neither IS nor IS NOT.
		if (this.getDn().equals("")) { //No I18N
		    return false;
		}
		// A single input matches only when it equals dn exactly, with case counted.
		if (!admpInput.getIsMultiple()) {
		    String dbValue = admpInput.getValue();
		    if (dbValue.equals(this.getDn())) {
			return true;
		    }
		    else {
			return false;
		    }
		}
		String dbValue = "";
		// Child OUs are excluded unless an "excludeChildOU" option has a value other than "true";
		// a later such option overrides an earlier one.
		boolean excludeChildOU = true;
		for (FcOption fcOption : admpInput.getMultipleInput()) {
		    if (fcOption.getLabel().equalsIgnoreCase("container") || fcOption.getLabel().isEmpty()) {
			dbValue = fcOption.getValue();
			if (dbValue.equals(this.getDn())) {
			    return true;
			}
		    }
		    if (fcOption.getLabel().equalsIgnoreCase("excludeChildOU")) {
			excludeChildOU = fcOption.getValue().equalsIgnoreCase("true");
		    }
		}
		// After the loop dbValue holds the last container value. With child OUs included, a dn
		// ending in it matches: rule OU=Sales,DC=x and dn OU=East,OU=Sales,DC=x gives true.
		if (excludeChildOU || !this.getDn().endsWith(dbValue)) {
		    return false;
		}
		return true;
	    }
	    else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
		// isCriteriaMatched ends up reflecting only the last container option compared with dn.
		boolean isCriteriaMatched = false;
		if (this.getDn().equals("")) { //No I18N
		    return false;
		}
		if (!admpInput.getIsMultiple()) {
		    String dbValue = admpInput.getValue();
		    if (!dbValue.equals(this.getDn())) {
			return true;
		    }
		    else {
			return false;
		    }
		}
		String dbValue = "";
		boolean excludeChildOU = true;
		for (FcOption fcOption : admpInput.getMultipleInput()) {
		    if (fcOption.getLabel().equalsIgnoreCase("container") || fcOption.getLabel().isEmpty()) {
			dbValue = fcOption.getValue();
			isCriteriaMatched = !dbValue.equals(this.getDn());
		    }
		    if (fcOption.getLabel().equalsIgnoreCase("excludeChildOU")) {
			excludeChildOU = fcOption.getValue().equalsIgnoreCase("true");
		    }
		}
		// With child OUs included, a dn inside the rule container fails IS NOT even when it
		// differs: dn OU=East,OU=Sales,DC=x against OU=Sales,DC=x gives false.
		if (!excludeChildOU && this.getDn().endsWith(dbValue)) {
		    return false;
		}
		if (!isCriteriaMatched) {
		    return false;
		}
		else {
		    return true;
		}
	    }
	    // Any other criteria id, or any exception, gives false.
	    return false;
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }
    
    /**
     * Builds a fixed three-option rule input: an empty objectGUID, the CSV value as Container, and
     * excludeChildOU set to "true" and selected; the flags are stored as strings.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
	JSONObject fieldValuesObj = new JSONObject();
	String value = inputValue;
	JSONArray multipleInput = new JSONArray();
	JSONObject multipleInputobj = new JSONObject();
	multipleInputobj.put("value", "");
	multipleInputobj.put("label", "objectGUID"); //No I18N
	multipleInputobj.put("isSelected", "false");
	multipleInput.put(multipleInputobj);
	multipleInputobj = new JSONObject();
	multipleInputobj.put("value", value);
	multipleInputobj.put("label", "Container"); //No I18N
	multipleInputobj.put("isSelected", "false");
	multipleInput.put(multipleInputobj);
	multipleInputobj = new JSONObject();
	multipleInputobj.put("value", "true");
	multipleInputobj.put("label", "excludeChildOU"); //No I18N
	multipleInputobj.put("isSelected", "true");
	multipleInput.put(multipleInputobj);
	fieldValuesObj.put("isMultiple", "true"); //No I18N
	fieldValuesObj.put("value", "");
	fieldValuesObj.put("multipleInput", multipleInput);
	fieldValuesObj.put("name", "Container");
	return fieldValuesObj;
    }
    
    /**
     * Reads the first fieldValues entry and takes the first option labelled exactly "Container"
     * (case counted); with none found, "" is exported. Errors are not caught and go to the caller.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
	Properties fieldProp = new Properties();
	JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
	JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
	String val = "";
	for (Object multiInp : multipleInput) {
	    JSONObject multipleInputJson = (JSONObject) multiInp;
	    if (((String) multipleInputJson.get("label")).equals("Container")) {
		val = (String) multipleInputJson.get("value");
		break;
	    }
	}
	// After URL-decoding, each pair of backslashes is reduced to one, so a\\b becomes a\b.
	fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\")); //No I18N
	return fieldProp;
    }
    
}
