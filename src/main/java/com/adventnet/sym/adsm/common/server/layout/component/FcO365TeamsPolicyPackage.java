/*
 * Holds the selectable Teams policy packages for one layout field as a list of FcOption entries,
 * and carries the chosen one between the stored layout, JSON, CSV, bulk-management tables, rule
 * values and the attribute written out. The init variants fill fcOptionList in one of two ways:
 * from FcLayoutUtil.getTeamsPolicyPackage for the field's domain, plus the PACKAGE_NAME row of
 * layoutDatatableName; or from the JSON built by serializeToJSONObject. Stored rows and that
 * restore step match options by label, while the CSV, bulk, rule and attribute paths read or match
 * the option value. Every method works on the shared fcOptionList, so on an empty list the
 * selection-based methods find nothing and fall back to empty, null or default results.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcO365TeamsPolicyPackage extends Component { 
    
    
    /**
     * Shared state of every method below; an option counts as chosen through its selected flag,
     * and most readers take the first selected entry. setFcOptionList replaces it wholesale rather
     * than copying into it.
     */
    ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();    

    @Override
    public void init(final FcLayoutField fcLayoutField) {
        // An empty JSON object sends the call down the branch that builds options from the domain
        // and restores the saved choice from persistence.
        this.init(fcLayoutField, new JSONObject());
    }
    
    @Override
    public void init(final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) {

        super.init(fcLayoutField);
        // Only an empty JSON object triggers loading from the domain and the database; any
        // non-empty object is treated as a serialized option list.
        if ( fcComponentJsonObject.length() == 0 ) {
        try {
                final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
                // With no domain name the list stays as it was (empty for a new instance), so the
                // restore loop below finds no match.
                if ( (fcLayoutField.getDomainName() != null) && !fcLayoutField.getDomainName().equals("") ) {
                this.setFcOptionList(FcLayoutUtil.getTeamsPolicyPackage(fcLayoutField.getDomainName(),rb));
                }

                String selectedPackageName = "";
                // Fetches this field's saved row by LAYOUT_FIELD_ID; the stored PACKAGE_NAME is
                // later compared with option labels, not values.
                final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                final DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                Row r = null;
                if ( !dataObject.isEmpty() ) {
                r = dataObject.getRow(layoutDatatableName);
                selectedPackageName = (String) r.get("PACKAGE_NAME");
                    // Marks only the first option whose label equals the saved name and then
                    // returns; the other options keep whatever selected flag the loaded list gave
                    // them. If nothing matches, no option is changed.
                    for (final FcOption fcOption : fcOptionList) {
                        if ( fcOption.getLabel().equals(selectedPackageName) ) {
                            fcOption.setIsSelected(true);
                            return;
                        }
                    }
            }
        }
        catch(Exception e) {
            // Any failure in loading or lookup is only printed, leaving the component with
            // whatever options were set before the failure.
            e.printStackTrace();
        }
        } else
        {
            this.init( fcComponentJsonObject );
        }
	}

    @Override
	public void init(final DataObject dataObject, final FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

        // Without a prefetched DataObject it falls back to querying persistence through the
        // two-argument variant.
        if ( dataObject == null ) {
            this.init( fcLayoutField, fcComponentJsonObject );
            return;
        }
        super.init(fcLayoutField);

        if ( fcComponentJsonObject.length() == 0 ) {
            final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();

        if ( (fcLayoutField.getDomainName() != null) && !fcLayoutField.getDomainName().equals("") ) {
            this.setFcOptionList(FcLayoutUtil.getTeamsPolicyPackage(fcLayoutField.getDomainName(),rb));
        }

            // Same lookup as the persistence path, but run against the supplied DataObject, so no
            // database query is made here; a null row leaves every option untouched.
            final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);

            Row r = null;
	    try {
                r = dataObject.getRow(layoutDatatableName, cri);

                if ( r != null ) {
            final String selectedPackageName = (String) r.get("PACKAGE_NAME");
                    for (final FcOption fcOption : fcOptionList) {
                        if ( fcOption.getLabel().equals(selectedPackageName) ) {
                            fcOption.setIsSelected(true);
                            return;
                        }
                    }
                }
	    }
	    catch(Exception ex) {
		ex.printStackTrace();
	    }
	} 
	else 
	{
	    // Non-empty JSON rebuilds the list from serialized data and ignores the supplied
	    // DataObject.
	    this.init( fcComponentJsonObject );
	}
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {
        
        try {
                 // Reads the array shape written by serializeToJSONObject and appends entries to
                 // whatever the list already holds.
                 JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
                 for ( int i=0; i<fcOptionsJsonArr.length(); i++ ) {
                     JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject( i );
                     // A missing value, label or isSelected key throws JSONException, which ends
                     // the loop; entries read before it stay in the list.
                     FcOption fcOption = new FcOption( fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean( "isSelected" ) );
                     fcOptionList.add( fcOption );
                 }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public JSONObject serializeToJSONObject() {

        // Wraps every option, selected or not, under the FcOption key, so init(JSONObject) can
        // rebuild the same list and selection.
        final JSONObject fcCountryJsonObject = new JSONObject();
        try {
            final JSONArray fcOptionArray = new JSONArray();
            for (int i = 0; i < fcOptionList.size(); i++) {
                final FcOption fcOption = fcOptionList.get(i);
                final JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }

            fcCountryJsonObject.put("FcOption", fcOptionArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fcCountryJsonObject;
    }
    
	@Override
	public void addRow( Row fcFieldRow, final DataObject dataObj ) throws DataAccessException {

        // Writes one row per selected option, keyed by the parent field row's LAYOUT_FIELD_ID and
        // storing the label, which is what init later matches against. No selection writes no row.
        for (final FcOption fcOption : fcOptionList) {
            if ( fcOption.getIsSelected() ) {

                final Row r = new Row(layoutDatatableName);
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                r.set("PACKAGE_NAME", fcOption.getLabel());
            dataObj.addRow(r);
        }
	}
    }
    
	@Override
	public boolean updateRow( final FcLayoutField fcLayoutField, final DataObject dataObj, final Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb ) throws DataAccessException {

        // Finds this field's row in FcLayoutFields by FIELD_ID to get the LAYOUT_FIELD_ID that
        // keys this component's rows.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);

        try {
        final Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
	    if ( fieldsRow != null ) {
            Row r = null;
            final Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
                cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId, 0);
                // Deletes every existing row for the field before re-adding the selected ones, so
                // the stored selection is replaced rather than accumulated.
                final Iterator it = dataObj.getRows(layoutDatatableName, cri);
                while (it.hasNext()) {
                    r = (Row) it.next();
                    dataObj.deleteRow(r);
                }

                for (final FcOption fcOption : fcOptionList) {
                    if ( fcOption.getIsSelected() ) {

                        r = new Row(layoutDatatableName);
                        r.set("LAYOUT_FIELD_ID", fieldId);
                        r.set("PACKAGE_NAME", fcOption.getLabel());
                    dataObj.addRow(r);
                }
            }
	    }
	    else 
	    {
            // When the field row is absent, nothing is written and an error object is recorded
            // under the field id for the caller to report.
            final JSONObject json =new JSONObject();
            json.put("SEVERITY", "FIELD_UNAVAILABILITY");
            json.put("MESSAGE", "FIELD_UNAVAILABILITY");
	    errorHandler.put(fcLayoutField.getFieldId(), json);
	    }
    }
	    catch( Exception e ) 
	    {
		e.printStackTrace();
	    }

        // Returns false on every path, including success and the missing-field case.
        return false;
    }

	@Override
	public boolean isUserChangedValue(final FcLayoutField toClientField) {

        // Compares the value of the first selected option on each side. With no selection a side
        // counts as the empty string, so two unselected lists count as unchanged, while a
        // selection against none counts as a change.
        String toClientValue = "";
        String fromClientValue = "";
        for (final FcOption fcOption : fcOptionList) {
            if ( fcOption.getIsSelected() ) {
                fromClientValue = fcOption.getValue();
                break;
            }
        }

        // The other field's component is cast to this type, so it must be an
        // FcO365TeamsPolicyPackage or a ClassCastException is thrown.
        FcO365TeamsPolicyPackage toClientC = (FcO365TeamsPolicyPackage) toClientField.getIComponent();
        for (final FcOption fcOption : toClientC.getFcOptionList()) {
            if ( fcOption.getIsSelected() ) {
                toClientValue = fcOption.getValue();
                break;
            }
        }

        if ( !toClientValue.equals(fromClientValue) ) {
            return true;
        }

        return false;
	}
    @Override
        public void applyTemplate( FcLayoutField userDataField ) 
       {
            Long componentId = userDataField.getComponentId();
            // component id of the O365 Teams policy package field
            if(componentId.intValue() == 93)
            {
                // Takes the user's list by reference, so afterwards both components share one list
                // instance and later selection changes on either show in both.
                FcO365TeamsPolicyPackage userC = (FcO365TeamsPolicyPackage) userDataField.getIComponent();
                ArrayList<FcOption> userValue = userC.getFcOptionList();
                logg.log(Level.INFO, " User Value updated over the template value for o365 policy package ");
                this.setFcOptionList(userValue);
            }
        }
    @Override
     public void setAttributesToAD( FcLayoutField fcLayoutField, boolean isModification) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field carries the package.
        FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
        
        // On creation an empty choice writes null, and a field enabled for bulk modification (flag
        // 1) also gets null. Every other case writes the first selected option's value, or the
        // empty string when none is selected.
        if(!isModification && this.hasEmptyValue())
        {
            fcPackageNameAttribute.setAttributeValue( null );
        }
        else if( fcLayoutField.getIsEnabledForBulkModification() != 1 )
        {
            String selectedPackageName = "";
            for (final FcOption fcOption : fcOptionList) {
                if ( fcOption.getIsSelected() ) {
                    selectedPackageName = String.valueOf(fcOption.getValue());
                    break;
                }
            }

            if ( selectedPackageName != null ) {
                fcPackageNameAttribute.setAttributeValue(selectedPackageName);
            } else {
                fcPackageNameAttribute.setAttributeValue("");
            }
       }
       else
       {
            fcPackageNameAttribute.setAttributeValue( null );
       }
    }
     
    @Override
     public void setValueForBulkDisplay (FcLayoutField fcLayoutField,Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
        String packageCode = "";
        for (FcOption fcOption : fcOptionList) {
            if(fcOption.getIsSelected())
            {
                packageCode = String.valueOf(fcOption.getValue());
                break;
            }
        }
        // The attribute gets the first selected value unless hasEmptyValue reports no selection or
        // an empty value, in which case it is set to null.
        if( !this.hasEmptyValue() )
        {  
            fcPackageNameAttribute.setAttributeValue( packageCode );
        }
        else
        {
            fcPackageNameAttribute.setAttributeValue( null );
        }
    }
    @Override
     public boolean fillValuesFromCSV( final FcLayoutField fcLayoutField, final Vector headerVector, final Vector valueVector, final ArrayList filledheaders, final Properties prop) throws Exception {
        boolean isFilled = false;
            ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
            String packageCode = null;
            String packageName = null;
            // Header names are matched ignoring case; a missing column leaves its variable null,
            // and a null never equals an option's value or label.
            for( int i=0; i<headerVector.size(); i++ ) {
                String headerLdapName = headerVector.get( i ).toString(); 
                if( headerLdapName.equalsIgnoreCase( "policyPackageCode" ) ) {
                    packageCode = valueVector.get( i ).toString();
                } else if( headerLdapName.equalsIgnoreCase( "policyPackage" ) ) {
                    packageName = valueVector.get( i ).toString();
                } 
            }
                // Every option is re-flagged: selected if its value equals the code or its label
                // equals the name, otherwise cleared. For example, a code matching option B's
                // value and a name matching option C's label selects both, and the attribute name
                // is added to filledheaders once per match.
                for( int i=0; i<fcOptionList.size(); i++ ) {
                    FcOption option = fcOptionList.get( i );
                    if( option.getValue().equals( packageCode ) || option.getLabel().equals( packageName ) ) {
                        option.setIsSelected( true );
                        filledheaders.add( fcPackageNameAttribute.getAttribLdapName() );
                        isFilled = true;
                    }else{
                        option.setIsSelected( false );
                    }
                }
        return isFilled;
    }
    
    @Override
    public void addRowForBulkMgmt( FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId,
    final Integer objectIndexType,final Long templateCategoryId ) throws DataAccessException
    {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcPackageNameAttribute = fcAttributesList.get(0);
        // Custom fields are skipped; for the others, the first selected value (or the empty
        // string) is written into the bulk table row for this object.
        if(!fcLayoutField.getIsCustomField()) {
            String selectedPackageCode = this.getSelectedCountryCode();
            String bulkLayoutTableName = fcPackageNameAttribute.getBulkLayoutTableName();
            // Reuses the existing row for the object index id and type, or creates and adds one;
            // in both cases the package column is set and updateRow is applied.
            Row row = FcLayoutUtil.getObjectIndexRow( dataObj, bulkLayoutTableName, objectIndexId, objectIndexType );
            if ( row == null ) {
			row = new Row( bulkLayoutTableName );
                row.set( "OBJECT_INDEX_ID", objectIndexId );
                row.set( "OBJECT_INDEX_TYPE", objectIndexType );
			dataObj.addRow( row );
		}
                row.set( fcPackageNameAttribute.getAttribColumnName(), selectedPackageCode );
		dataObj.updateRow( row );
        }
    }
    
    @Override
    public boolean fillFromBulkLayoutTable( final FcLayoutField fcLayoutField, DataObject dataObj,
    final Long templateCategoryId ,Properties prop) throws DataAccessException 
    {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcO365TeamsPPAttribute = fcAttributesList.get(0);
        String bulkLayoutTableName = fcO365TeamsPPAttribute.getBulkLayoutTableName();
        // Reads only when the table name is set and the DataObject holds that table; otherwise it
        // returns false and leaves the selection unchanged.
        if ( (bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName) ) {
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if ( row != null ) {
                // Any non-null column value counts as having a value, even one that matches no
                // option; setSelectedPackage then clears every option whose value is not exactly
                // equal to it.
                if ( row.get(fcO365TeamsPPAttribute.getAttribColumnName()) != null )
                {
                    hasValue = true;
                }
                String packageName = (String) row.get(fcO365TeamsPPAttribute.getAttribColumnName());
                if ( packageName != null ) {
                    this.setSelectedPackage(packageName);
                }
            }
        }
        return hasValue;
    }
    
    @Override
    public boolean hasEmptyValue() {
        
        // The first selected option decides: an empty value means empty and anything else means
        // filled, and with no selected option it also reports empty. For example, with ("",
        // "None") and ("p1", "P1") both selected, the first gives true.
        for( int i=0; i<fcOptionList.size(); i++ ) {
            FcOption option = fcOptionList.get( i );
            if( option.getIsSelected() ) {
                String value = option.getValue();
                if( value.equals("") ) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    
     @Override
	public void fillMgmtRuleValue(JSONObject valueObj) {

        try {
            // Uses only the first entry of fieldValues and ignores multi-value inputs. Matching
            // against option values ignores case, and every non-matching option is deselected, so
            // a rule value that matches nothing leaves no selection.
            if ( valueObj.has("fieldValues") ) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
		if(!admpInput.getIsMultiple())
		{
		    String ruleValue = String.valueOf(admpInput.getValue());
                if ( fcOptionList.size() > 0 ) {
                    for (FcOption fcOption : fcOptionList) {
                            String code = String.valueOf(fcOption.getValue());
                            if(code.equalsIgnoreCase(ruleValue)){
                            fcOption.setIsSelected(true);
                        } else {
                            fcOption.setIsSelected(false);
                        }
                    }
                }
            }
        }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }
    
    @Override
	public ArrayList<AdmpInput> getAdmpInputList() {

        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

        try {
            // The loop does not stop at the first match, so with several selected options the last
            // one's value is used, and with none it is the empty string. The list holds one entry
            // unless building it throws.
            final AdmpInput admpInput = new AdmpInput();
            String selectedPackageCode = "";
            for (FcOption fcOption : fcOptionList) {
                if ( fcOption.getIsSelected() ) {
                    selectedPackageCode = fcOption.getValue();
                }
            }

            admpInput.setValue(selectedPackageCode);

            admpInputList.add(admpInput);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return admpInputList;
    }
    
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {

        boolean isConditionSatisfied = false;

        try {
            // Only the is-match criterion can return true: it succeeds when the option whose value
            // equals the first fieldValues entry, ignoring case, is currently selected. Any other
            // criterion, a multi-value input, a missing key or an error gives false.
            if ( valueObj.has("fieldValues") ) {
                final JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                final JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if(!admpInput.getIsMultiple())
                {
                    String dbValue = String.valueOf(admpInput.getValue());
                    for (FcOption fcOption : fcOptionList) {
                        String code = String.valueOf(fcOption.getValue());
                        if ( matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS ) {
                        if( code.equalsIgnoreCase(dbValue)) {
                            if ( fcOption.getIsSelected() ) {
                            return true;
                        }
                        }
                    }
                }
            }
        }
        }catch ( Exception e ) {
            e.printStackTrace();
        }

        return isConditionSatisfied;
    }
    
    @Override
    public String getRuleFieldListDisplayValue( AdventNetResourceBundle rb, boolean canAddHelpTxt ) {

        String selectedPackageName;
        
        String selectedPackageCode = "";
        selectedPackageName = "";
        
        // Takes the last selected option; if its value is empty, or nothing is selected, the
        // default text is returned instead of a label.
        for ( final FcOption fcOption : fcOptionList ) {
            if ( fcOption.getIsSelected() ) {
                selectedPackageName = fcOption.getLabel();
                selectedPackageCode = fcOption.getValue();
            }
        }

        if ( selectedPackageCode.equals("") ) {
            return getRuleFieldListDefaultDisplayValue( rb, canAddHelpTxt );
        }

        return selectedPackageName;
    }
    
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {

        // The optional help text is appended after three spaces.
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_package_selected");

        if ( canAddHelpTxt ) {
            returnValue += "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_teams");
        }

        return returnValue;
    }
    
    public void setFcOptionList(ArrayList<FcOption> userValue) {
	 // A null argument is ignored and the current list kept; otherwise the given list itself is
	 // stored, not a copy.
	 if(userValue != null)
	{
        fcOptionList = userValue;
    }
    }
    public ArrayList<FcOption> getFcOptionList() {
	return fcOptionList;
    }
    /**
     * Returns the value of the first selected option, or the empty string when none is selected.
     */
    public String getSelectedCountryCode() {

        for (int i = 0; i < fcOptionList.size(); i++) {
            FcOption fcOption = fcOptionList.get(i);
            if ( fcOption.getIsSelected() ) {
                return fcOption.getValue();
            }
        }
        return "";
    }
        
    /**
     * Selects every option whose value equals the code exactly, with case significant, and clears
     * all others; the returned empty string carries no information.
     */
    public String setSelectedPackage( String packageCode ) {
        for ( int i = 0; i < fcOptionList.size(); i++ ) {
            FcOption fcOption = fcOptionList.get( i );
            if ( fcOption.getValue().equals( packageCode ) ) {
                fcOption.setIsSelected( true );
            } else {
                fcOption.setIsSelected( false );
            }
        }
        return "";
    }
}
