/*
 * Holds one field's policy selection: a policy type, a policy name and a list of selectable
 * options. It moves that selection between the layout table, JSON, templates, bulk tables, CSV
 * input and directory values. Values enter through init, either from the database row for the
 * layout field or from a JSON object, and serializeToJSONObject writes the same keys that
 * init(JSONObject) reads. policyName is the state most methods read or write. In modification
 * context "-" marks no value, and "" marks empty unless defaultValueUserInput is true.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLyncPolicySelection extends Component{
 private String policyType = "";
 private String policyName = "";
 /**
  * Options offered for the policy type; setFcOptionList ignores null, so this list is never
  * replaced by null there.
  */
 private ArrayList<FcOption> fcOptionList= new ArrayList<FcOption>();
 /**
  * When true, hasEmptyValue(false) treats an empty policy name as a real value; set from JSON or
  * by isUserChangedValue.
  */
 private boolean defaultValueUserInput = false;
 

    @Override
    public void init(FcLayoutField fcLayoutField) {
            // An empty JSON object always sends the two-argument init down its database path.
            init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) 
    {
        super.init(fcLayoutField);            
        if(fcComponentJsonObject.length() == 0){
        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID") , fcLayoutField.getLayoutFieldId() , 0);
        try {
            // The whole table is read with a null criteria, and the row for this field is then
            // picked in memory with cri.
            DataObject dataObject  = CommonUtil.getPersistence().get(layoutDatatableName,(Criteria)null);
            if(!dataObject.isEmpty()) {
                Row r = dataObject.getRow(layoutDatatableName, cri);
                if(r != null){
                    // With no matching row, policyType and policyName keep their "" defaults, and
                    // the option lookup below then runs with an empty type.
                    policyType = (String) r.get("POLICY_TYPE");
                    policyName = (String) r.get("POLICY_NAME");
                }
            }
            // Load the available policies of this type for the domain
            if(fcLayoutField.getDomainName() != null && !fcLayoutField.getDomainName().equals("")){
                // Options are loaded only when the field carries a non-empty domain name;
                // otherwise the list stays as it was.
                this.setFcOptionList(FcLayoutUtil.getLyncPolicyByType(policyType,fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle()));
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so any fields set before the failure keep their
            // new values.
            e.printStackTrace();        
        }
        }else{
        init(fcComponentJsonObject);
        }


    }

    @Override
    public void init(JSONObject fcComponentJsonObject) 
    {
       try 
       {			
                // getString throws if a key is missing; the catch below then leaves later fields,
                // including the option list, unchanged.
                this.policyType= fcComponentJsonObject.getString("policyType");
                this.policyName = fcComponentJsonObject.getString("policyName");
                JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
                // A fresh list is built so options from an earlier init do not accumulate.
                fcOptionList= new ArrayList<FcOption>();
                for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),fcOptionJsonObj.getString("label"),fcOptionJsonObj.getBoolean("isSelected"));
                fcOptionList.add(fcOption);

                }
               // Optional key; when absent the flag keeps its current value, false for a new
               // instance.
               if( fcComponentJsonObject.has("defaultValueUserInput")){
                    defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                 }
        }catch(JSONException e) {
                e.printStackTrace();
            }
    }

    @Override
    public JSONObject serializeToJSONObject()
    {
        JSONObject fcComponentJsonObject = new JSONObject();
        try 
        {
            // Keys match those read by init(JSONObject), so the output can be fed back to rebuild
            // an equal component.
            fcComponentJsonObject.put("policyType", policyType);
            fcComponentJsonObject.put("policyName", policyName);
            JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption fcOption = fcOptionList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
            fcComponentJsonObject.put("FcOption", fcOptionArray);
            fcComponentJsonObject.put("defaultValueUserInput", defaultValueUserInput);
        } catch (JSONException e) {
                e.printStackTrace();
            }
        return fcComponentJsonObject;
    }

    @Override
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException {
        // New row in the component's table, keyed by the LAYOUT_FIELD_ID taken from the field row
        // being added.
        Row r  = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("POLICY_TYPE", policyType);
        r.set("POLICY_NAME", policyName);
        dataObj.addRow(r);
    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
        // Two lookups are needed: FIELD_ID finds the field row, whose LAYOUT_FIELD_ID then finds
        // this component's row.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(), 0);
        try 
        {
            Row fieldsRow = dataObj.getRow("FcLayoutFields",cri);
            if(fieldsRow == null){
                JSONObject json = new JSONObject();
                // The error is recorded under the field id so the caller can report which field
                // was missing.
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");			
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(),json);
                return false;
            }
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID") ,(Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName,cri);
            // A missing component row returns false without adding an error entry.
            if(r == null)
                return false;

            r.set("POLICY_TYPE", policyType);
            r.set("POLICY_NAME", policyName);
            dataObj.updateRow(r);
            return true;
        }catch (Exception e) {
            // Any failure, including a JSON error while building the error entry, ends in a false
            // return.
            e.printStackTrace();        
        }
        return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) 
    {
            boolean returnValue = false;
            // The other field must hold this same component type, or the cast throws.
            FcLyncPolicySelection toClientC = (FcLyncPolicySelection) toClientField.getIComponent();
            String toClientValue = toClientC.getPolicyName();
            String fromClientValue = getPolicyName();
            // Case-insensitive, so "Tag:A" and "tag:a" count as unchanged.
            if(!fromClientValue.equalsIgnoreCase(toClientValue)){
                returnValue = true;
            }
           // Side effect: if the outgoing value was set and the incoming one is empty, the flag
           // marks the empty name as deliberate. Example: outgoing "Tag:A", incoming "" returns
           // true and sets the flag, so a later hasEmptyValue(false) returns false.
           if(!toClientValue.equalsIgnoreCase("") && fromClientValue.equalsIgnoreCase("")){ 
              defaultValueUserInput = true;
            }
            return returnValue;
    }

    // Template related functions

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
         Long componentId = userDataField.getComponentId();
         // Only a user field whose component id is 56 overrides the template's type and name.
         if(componentId.intValue() == 56){
            FcLyncPolicySelection userC = (FcLyncPolicySelection) userDataField.getIComponent();
                setPolicyType(userC.getPolicyType());
                setPolicyName(userC.getPolicyName());
                logg.log(Level.INFO, " Apply Template User field update over the template value "+ policyType);
            }
         }

    // BULK MODIFY RELATED FUNCTIONS

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) 
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used.
        FcAttributes fcAttribute = fcAttributesList.get(0);

        // An empty value, or a field enabled for bulk modification (flag 1), clears the attribute;
        // otherwise type and name go in trimmed as one Properties value.
        if(hasEmptyValue(isModification))
        {
                fcAttribute.setAttributeValue(null);
        }
        else if(fcLayoutField.getIsEnabledForBulkModification() == 1)
        {
                fcAttribute.setAttributeValue(null);
        }
        else
        {
                Properties policyProp = new Properties();
				policyProp.put("policyType", policyType.trim());
				policyProp.put("policyName", policyName.trim());
				fcAttribute.setAttributeValue(policyProp);
        }

    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        boolean isModification = false;
        // The mode comes from prop and defaults to creation (false) when the key is absent.
        if(prop.get("isModification") != null){
                isModification = (Boolean) prop.get("isModification");
        }
        if(hasEmptyValue(isModification)){
                fcAttribute.setAttributeValue(null);
        }
        else{
                // Only the policy name is shown; the type is not part of the display value.
                fcAttribute.setAttributeValue(policyName);
        }

    }


    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector,Vector valueVector,ArrayList filledheaders, Properties prop)throws Exception
    {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();

        for(int i=0; i< headerVector.size();i++){
            String headerLdapName = headerVector.get(i).toString();
            // Headers match case-insensitively; if the attribute's header appears twice, the last
            // value wins and the header is added twice.
            if(ldapName.equalsIgnoreCase(headerLdapName)){
            // The CSV value is stored only after FcLayoutUtil adds its prefix to it.
            policyName = FcLayoutUtil.appendPrefixForLyncPolicy(valueVector.get(i).toString());
            filledheaders.add(headerLdapName);
            isFilled = true;
            }

        }

        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttr = fcAttributesList.get(0);
            // Custom fields are skipped entirely.
            if(!fcLayoutField.getIsCustomField())	{
            // Modification mode is chosen by comparing the template category with the
            // user-modification category id.
            boolean isModification = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
            if(policyName != null && !hasEmptyValue(isModification))
            {
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if( bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                // The existing row for this object index is reused, or one is created and added,
                // so each object gets at most one row from this path.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj ,bulkLayoutTableName , objectIndexId,objectIndexType);
                if (row == null) {
                                row = new Row(bulkLayoutTableName);
                                row.set("OBJECT_INDEX_ID", objectIndexId);
                                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                                dataObj.addRow(row);
                        }
                // The policy name goes into the attribute's own column of that shared row.
                row.set(fcAttr.getAttribColumnName(), policyName);
                dataObj.updateRow(row);
                }
            }
            }
    }

    @Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField,DataObject dataObj,Long templateCategoryId, Properties prop) throws DataAccessException{
            boolean hasValue = false;

            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcAttr = fcAttributesList.get(0);
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();

            // containsTable guards getFirstRow against a table the data object does not hold.
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
            {
                Row row = dataObj.getFirstRow(bulkLayoutTableName);
                if(row != null)
                {
                    // hasValue reflects the stored column before the empty default below is
                    // applied.
                    if(row.get(fcAttr.getAttribColumnName()) != null){
                        hasValue = true;
                    }
                    // A null column becomes "-" for modification and "" otherwise, the same
                    // markers hasEmptyValue checks.
                    String emptyValue = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 ? "-" : "";
                    policyName= row.get(fcAttr.getAttribColumnName()) == null ? emptyValue : (String)row.get(fcAttr.getAttribColumnName());
                }

            }

            return hasValue;
	}


    // Other Funtionalities
	 @Override
	 public boolean hasEmptyValue() {
            // The no-argument form uses creation rules.
            return hasEmptyValue(false);
         }

	 @Override
	 public boolean hasEmptyValue(boolean isModification) {

            // Examples: modification with "-" or "  " gives true; creation with "" and the flag
            // false gives true; creation with "-" gives false, since "-" is only empty in
            // modification.
            if(isModification && (policyName.trim().equalsIgnoreCase("-") || policyName.trim().equalsIgnoreCase(""))) return true;
            else if( !isModification && policyName.trim().equalsIgnoreCase("") && !defaultValueUserInput) return true;
            return false;
	 }

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList,Properties prop,boolean showADValue)
	{

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_policyLdapName = fcAttributesList.get(0);

		String ldapName = fcAttr_policyLdapName.getAttribLdapName();
		// valuesList maps each LDAP name to a list of values; only the first element is read.
		ArrayList valueList = (ArrayList) valuesList.get(ldapName);

		if(valueList != null)
		{
			// Set in adDataContainer
			String adValue = (String) valueList.get(0);
                        // A non-empty value gets the "Tag:" prefix, so "X" becomes "Tag:X"; an
                        // empty value stays "".
                        if(!adValue.equals("")){
                            adValue = "Tag:"+adValue;
                        }
			// The directory value is set on the clone's component, and that clone is stored in
			// adDataContainer under its field id.
			FcLayoutField adField = fcLayoutField.clone();

			((FcLyncPolicySelection)adField.getIComponent()).setPolicyName(adValue);
			adDataContainer.put(adField.getFieldId(), adField);
                        // This field's own name is replaced only when showADValue is set and its
                        // current name is "-".
                        if(showADValue && (policyName != null && policyName.equals("-"))){
                              setPolicyName(adValue);
                        }
                         

		}
	}
/**
 * Rule matching and rule values are not supported here: the fill does nothing and the condition
 * check always returns false.
 */
@Override
	public void fillMgmtRuleValue(JSONObject valueObj){}
@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){return false;}

	@Override
	public String  getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		// This no-value text stays the result when the name is "-".
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
                
                String policyValue = getPolicyName();
                // "" shows the automatic-policy text; any other value except "-" is shown with a
                // leading "tag:" removed in any case, so "Tag:Sales" shows "Sales". The result is
                // HTML-escaped in every case.
                if(policyValue.equals("")){
                returnValue = rb.getString("admp.mgmt.user_mgmt.cre_template.value_automatic_policy");
      
                }else if(!policyValue.equals("-")){
                if(policyValue.toLowerCase().startsWith("tag:"))
                policyValue = policyValue.substring(4);
                returnValue = policyValue;
                }
		return EscapeUtil.escSplCharsAsHTML(returnValue);
	}
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		// Returns the raw name, without stripping the prefix and without escaping.
		return getPolicyName();
	}

   
    public void setPolicyType(String userValue) {
        this.policyType = userValue;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyName(String userValue) {
        this.policyName = userValue;
    }

    public String getPolicyName() {
        return policyName;
    }

    public ArrayList<FcOption> getFcOptionList() {
        return fcOptionList;
    }

    public void setFcOptionList(ArrayList<FcOption> userValue) {
        // A null argument is ignored and the current list is kept.
        if(userValue != null){
            this.fcOptionList = userValue;
            }
    }

}
