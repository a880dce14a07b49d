/*
 * Holds one layout field's "allow reconnection from any client" choice as a boolean that defaults
 * to true, and moves it between persistence, JSON, CSV, bulk tables and attribute values. The init
 * overloads fill the flag from a stored row when the component JSON is empty and from the JSON
 * otherwise; addRow and updateRow write it back to layoutDatatableName under the field's
 * LAYOUT_FIELD_ID. A second flag, defaultValueUserInput, records whether a true value was
 * explicitly supplied, and hasEmptyValue uses it to treat an unchosen default as empty. Several
 * methods use that emptiness to skip or null out writes, so whatever sets the second flag changes
 * what gets written later.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcAllowReconnection extends Component 
{
        /**
         * Starts true, so a field with no stored row or JSON value allows reconnection from any
         * client.
         */
        private boolean fromAnyClient = true;
        /**
         * Set only when a true value comes from CSV or from a comparison in isUserChangedValue;
         * without it, true counts as an unset default.
         */
        private boolean defaultValueUserInput = false;

        @Override
        public void init(FcLayoutField fcLayoutField)
        {
                init(fcLayoutField, new JSONObject());
        }

        @Override
        public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
        {
                super.init(fcLayoutField);
                if(fcComponentJsonObject.length() == 0) {	// -- Template Card Info
                        // Selects this component's row by the LAYOUT_FIELD_ID of the field just
                        // initialised by super.init.
                        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
                        try
                        {
                        DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                        if(!dataObject.isEmpty())
                                {
                                Row r = dataObject.getFirstRow(layoutDatatableName);
                                // A null column casts to a null Boolean and fails on unboxing; the
                                // catch below then leaves fromAnyClient at its current value.
                                fromAnyClient = (Boolean)r.get("IS_FROM_ANY_CLIENT");
                                }						
                        }
                        catch(Exception e)
                        {
                                e.printStackTrace();
                        }
                }
                else												// -- Template layout Field
                {
                        try {
                                // getBoolean throws when the key is absent, which skips the
                                // defaultValueUserInput read and leaves both flags unchanged.
                                fromAnyClient = fcComponentJsonObject.getBoolean("fromAnyClient");
                                // The key is optional, so JSON written without it keeps
                                // defaultValueUserInput at its current value.
                                if(fcComponentJsonObject.has("defaultValueUserInput")){
                                defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                                }
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
        }

        @Override
        public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
        {
                // With no preloaded DataObject this falls back to the overload that queries
                // persistence itself.
                if(dataObject == null)
                {
                init(fcLayoutField, fcComponentJsonObject);
                }
                else
                {
                super.init(fcLayoutField);
                if(fcComponentJsonObject.length() == 0)			// -- Template Card Info
                {
                        Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
                        try
                        {
                        // Looks up the row in the caller's DataObject instead of issuing a new
                        // query, so that object must already hold layoutDatatableName rows.
                        Row r = dataObject.getRow(layoutDatatableName, cri);
                        if(r != null)
                                {
                                fromAnyClient = (Boolean)r.get("IS_FROM_ANY_CLIENT");
                                }						
                        }
                        catch(Exception ex)
                        {
                                ex.printStackTrace();
                        }
                }
                else					// -- Template layout Field
                {
                        try {
                                // This path reads only fromAnyClient; defaultValueUserInput keeps
                                // its current value here.
                                fromAnyClient = fcComponentJsonObject.getBoolean("fromAnyClient");
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
                }
        }

        @Override
        public JSONObject serializeToJSONObject()
        {
                // Writes both flags under the same keys the two-argument init reads back.
                JSONObject fcBrokenSessionJsonObject = new JSONObject();
                try
                {
                        fcBrokenSessionJsonObject.put("fromAnyClient", fromAnyClient);
                        fcBrokenSessionJsonObject.put("defaultValueUserInput", defaultValueUserInput);
                }
                catch (JSONException e) 
                {
                        e.printStackTrace();
                }
                return fcBrokenSessionJsonObject;
        }	

        @Override
        public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException{
                // Only IS_FROM_ANY_CLIENT is stored; defaultValueUserInput has no column and is
                // not persisted.
                Row r = new Row(layoutDatatableName);
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("IS_FROM_ANY_CLIENT", fromAnyClient);
                dataObj.addRow(r);
        }

        @Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb)
	throws DataAccessException{
                Row fieldsRow=null;
                Criteria cri=null;
                Long fieldId = fcLayoutField.getFieldId();
                // The component row is keyed by LAYOUT_FIELD_ID, so the FcLayoutFields row is
                // found first by FIELD_ID to translate one id into the other.
                cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
                try{
                        fieldsRow = dataObj.getRow("FcLayoutFields", cri);
                        // A missing field row is the only failure that records an error entry,
                        // keyed by field id, for the caller to report.
                        if(fieldsRow==null)
                        {
                                JSONObject json = new JSONObject();
                                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                                errorHandler.put(fcLayoutField.getFieldId(), json);
                                return false;
                        }
                        Long layotFieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");
                        cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),layotFieldId, QueryConstants.EQUAL);
                        Row r = dataObj.getRow(layoutDatatableName, cri);
                        // A missing component row returns false with no error entry, as does any
                        // exception below.
                        if(r != null) {
                                r.set("IS_FROM_ANY_CLIENT", fromAnyClient);
                                dataObj.updateRow(r);
                                return true;
                        }
                }catch(Exception e){
                        e.printStackTrace();
                        return false;
                }
                return false;
	}


        @Override
        public boolean isUserChangedValue(FcLayoutField toClientField) {
                boolean returnValue = false;
                // Throws ClassCastException if the other field's component is not of this type.
                FcAllowReconnection toClientC = (FcAllowReconnection)toClientField.getIComponent();
                boolean toClientValue = toClientC.getFromAnyClient();
                boolean fromClientValue = getFromAnyClient();
                if(fromClientValue!=toClientValue){
                        returnValue = true;
                }
                // Example: stored value false, this value true, so the method returns true and
                // marks true as chosen, making hasEmptyValue false so the true is not dropped as a
                // default.
                if(!toClientValue && fromClientValue){
                        defaultValueUserInput = true;
                }
                return returnValue;
        }

        @Override
        public void applyTemplate(FcLayoutField userDataField) {
                Long componentId = userDataField.getComponentId();
                // Copies the user's value over the template value only for component id 38; any
                // other id leaves this component unchanged.
                if(componentId.intValue() == 38){
                        FcAllowReconnection userC = (FcAllowReconnection)userDataField.getIComponent();
                        boolean fromAnyClient = userC.getFromAnyClient();
                        setFromAnyClient(fromAnyClient);
                logg.log(Level.INFO," Apply Template User field update over the template value "+fromAnyClient );
        }
        }

        @Override
        public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {    
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                // Only the first attribute in the list is used; an empty list throws.
                FcAttributes fcAttribute = fcAttributesList.get(0);
                // A new object with the unchosen default gets a null value, so nothing is written
                // for it.
                if (!isModification && hasEmptyValue()) {
                        fcAttribute.setAttributeValue(null);
                }
                else if ((fcLayoutField.getIsEnabledForBulkModification()==1))
                {
                        fcAttribute.setAttributeValue(null);
                }
                else{
                        // The encoding is inverted: true becomes "0" and false becomes "1",
                        // matching setValuesFromAD, which reads "1" as false.
                        fcAttribute.setAttributeValue(getFromAnyClient()?"0":"1");
                }
        }

        @Override
        public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                FcAttributes fcAttribute = fcAttributesList.get(0);
                // Writes "1" for any chosen value, true or false, so this shows only that a value
                // is set, not which one.
                if (!hasEmptyValue()) {
                        fcAttribute.setAttributeValue("1");
                } else {
                        fcAttribute.setAttributeValue(null);
                }
        }

        @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,FcLayoutField userLayoutField ,Properties prop){

        // With a user field present the actual value is encoded as in setAttributesToAD; otherwise
        // the two-argument overload only marks presence.
        if(userLayoutField != null){
                        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                        FcAttributes fcAttribute = fcAttributesList.get(0);
                        if (getFromAnyClient()) {
                                fcAttribute.setAttributeValue("0");
                        } else {
                                fcAttribute.setAttributeValue("1");
                        }
        }else{
                        setValueForBulkDisplay(fcLayoutField, prop);
                }
    }

        @Override
        public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector,ArrayList filledheaders, Properties prop) throws Exception {

                String ldapName = null;
                String headerLdapName = null;
                String val = null;
                boolean isFilled=false;
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                FcAttributes fcAttribute = fcAttributesList.get(0);
                ldapName = fcAttribute.getAttribLdapName();
                for(int i=0 ; i< headerVector.size() ; i++){
                        headerLdapName = headerVector.get(i).toString();
                        // Headers are matched case-insensitively against the first attribute's
                        // name; every matching column is processed, so the last match wins.
                        if(ldapName.equalsIgnoreCase(headerLdapName)){
                                val = valueVector.get(i).toString();
                                // Example: "TRUE" or "0" gives true and marks it as chosen;
                                // "false", "1" or an empty cell all give false.
                                if(val.equalsIgnoreCase("true") || val.equals("0")){
                                        fromAnyClient = true;
                                        defaultValueUserInput = true;
                                }
                                else{
                                        fromAnyClient = false;
                                }
                                filledheaders.add(headerLdapName);
                                isFilled=true;
                        }
                }
                return isFilled;
        }

	@Override
        public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType,Long templateCategoryId) throws DataAccessException {
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Custom fields and unchosen defaults are skipped, so the bulk table holds only explicit
		// values for built-in fields.
		if(!fcLayoutField.getIsCustomField() && !hasEmptyValue())
                {
        		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        		if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("")){
        			Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
        			// Creates the object-index row on first use; the later updateRow then applies
        			// to either a new or an existing row.
        			if(row==null)
        			{
        				row = new Row(bulkLayoutTableName);
        				row.set("OBJECT_INDEX_ID", objectIndexId);
        				row.set("OBJECT_INDEX_TYPE", objectIndexType);
        				dataObj.addRow(row);
        			}
                    // Stored as the string "true" or "false", which fillFromBulkLayoutTable parses
                    // back with Boolean.valueOf.
                    row.set(fcAttr.getAttribColumnName(),Boolean.valueOf(fromAnyClient).toString());
        		dataObj.updateRow(row);
        	}
	}
        }

	@Override
        public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
                boolean hasValue = false;
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        	FcAttributes fcAttr = fcAttributesList.get(0);
        	String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        	// Requires a named bulk table that is present in a non-empty DataObject; otherwise the
        	// flag is untouched and false is returned.
        	if(bulkLayoutTableName!=null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
        	{
        		Row row = dataObj.getFirstRow(bulkLayoutTableName);
        		if(row!=null)
        		{
        			if(row.get(fcAttr.getAttribColumnName())!=null)
        			{
        				hasValue = true;
        			}
                    // A null column restores the default true; any string other than a
                    // case-insensitive "true" reads as false. defaultValueUserInput is not set
                    // here, so a stored true still counts as empty.
                    fromAnyClient = (row.get(fcAttr.getAttribColumnName())==null)?true:Boolean.valueOf((String)row.get(fcAttr.getAttribColumnName()));
        		}
        	}
        	return hasValue;
    }

     @Override
     public boolean hasEmptyValue(){
         // Empty means the default true with no explicit choice; false is never empty.
         if(fromAnyClient && !defaultValueUserInput){
             return true;
         }
         else{
             return false;
         }
     }

	@Override
        public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer,Properties valuesList, Properties prop, boolean showADValue) {
                ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
                FcAttributes fcAttribute = fcAttributesList.get(0);
                // Captured before any change so the override below depends on the template's
                // original value.
                boolean templateValue = fromAnyClient;
                String ldapName = fcAttribute.getAttribLdapName();
                String valueString = (String)valuesList.get(ldapName);
                // An absent value leaves both the container and this component unchanged.
                if(valueString!=null)
                {
                  boolean fromAdVal = true;
                  // "1" means originating client only; any other non-null string, including "0",
                  // means any client.
                  if(valueString.equals("1")){
                   fromAdVal = false;
                  }
                  // The clone carries the directory value into the container under the field id,
                  // kept apart from the template's own field.
                  FcLayoutField adField = fcLayoutField.clone();
                  ((FcAllowReconnection)adField.getIComponent()).setFromAnyClient(fromAdVal);
                  adDataContainer.put(adField.getFieldId(), adField);
                  // Only a template still on true takes the directory value; a template set to
                  // originating-client-only keeps its value.
                  if(showADValue && templateValue)
                  {
                          setFromAnyClient(fromAdVal);
                  }
                }
        }
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj) {
	}
	@Override
	public ArrayList<AdmpInput> getAdmpInputList() {
		// Contributes no inputs, so callers get an empty list rather than null.
		return new ArrayList<AdmpInput>();
	}

	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) {
		// Always false, so no match criterion is ever met by this component.
		return false;
	}

	@Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
        // True shows the same text as the default display; false shows the originating-client-only
        // text.
        if (fromAnyClient)
        {
                return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }
        else
        {
                return rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_frm_originating_client_only");
        }
	}

	@Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
        // canAddHelpTxt is ignored; the text always comes from the same resource key.
        String returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_frm_any_client");
        return returnValue;
	}

        public void setFromAnyClient(boolean userValue)
        {
                fromAnyClient = userValue;
        }

        public boolean getFromAnyClient()
        {
                return fromAnyClient;
        }
}
