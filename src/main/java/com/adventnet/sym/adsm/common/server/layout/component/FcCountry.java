/*
 * Backs a country drop-down form field with a list of FcOption entries, one per row of the
 * ADSMCountriesList table. The option whose isSelected flag is set is the chosen country, and the
 * value "-1" marks the empty choice. One of the init overloads fills fcOptionList first, either
 * from the country table plus a stored selection or from a JSON snapshot that
 * serializeToJSONObject produces. Every later method scans that list: to persist the choice, to
 * write the name, abbreviation and code attributes (in that order in the field's attribute list),
 * to fill the list from CSV, bulk or AD values, and to build rule checks, criteria and LDAP
 * filters. A static map from ALPHA_3 to country code is built lazily and shared by all instances.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcCountry extends Component {

	/**
	 * The component's state: one entry per country, with selection kept as a flag on each entry
	 * rather than in a separate field. Most readers take the first selected entry, while
	 * getAdmpInputList, getRuleFieldListDisplayValue, getCriteria and getLdapQuery take the last
	 * one.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	
	/**
	 * Lazily built cache from ALPHA_3 column values to country codes as strings, shared across
	 * instances and filled only by getCountryCodeFromAlpha3.
	 */
	private static Hashtable<String, String> alpha3VsCountryCode;

	
	public void init(FcLayoutField fcLayoutField)
	{
		// An empty JSON object sends the two-argument overload down its database path.
		init(fcLayoutField,new JSONObject());
	}
	
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject )
	{
		super.init(fcLayoutField);
		// A non-empty JSON object means a serialized component is being restored, so the country
		// table is not queried. An empty one means the option list must be built from scratch.
		if (fcComponentJsonObject.length() == 0) {
			// Initialize the contents of a new FcCountry object
			try {
				AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
				// Builds the full option list with nothing selected before the stored selection is
				// applied to it.
				initializeCountryList(rb, fcLayoutField);
				String selectedCountryName = "";
				// The stored choice lives in the inherited layoutDatatableName table, keyed by
				// this field's layout field id.
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
						fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getRow(layoutDatatableName);
					selectedCountryName = (String) r.get("COUNTRY_NAME");
					// Matching is on the label text, so the stored COUNTRY_NAME must equal the
					// label that the current resource bundle produces for that country. If nothing
					// matches, the list stays with no selection.
					for (FcOption  fcOption: fcOptionList) {
						if (fcOption.getLabel().equals(selectedCountryName)) {
							fcOption.setIsSelected(true);
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any failure is only printed, which leaves whatever options were already
				// appended.
				e.printStackTrace();
			}
		} else {
			// Initialize using provided JSONObject
			init(fcComponentJsonObject);
		}
	}
	
	// Initializes the component from the given database object instead of json
  public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject )
	{
		if (dataObject == null) {
			// Use json once again if database object is null
			init(fcLayoutField, fcComponentJsonObject);
			return;
		}
			super.init(fcLayoutField);
			if(fcComponentJsonObject.length()==0)
			{
				AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
				initializeCountryList(rb,fcLayoutField);
			
					// get the selected country name from db and update the selected field to true 
				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
						fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
				try {
					// getRow with a criteria yields null when the supplied DataObject has no row
					// for this field, and in that case no option is selected.
					Row r = dataObject.getRow(layoutDatatableName, cri);
					if(r !=null)
					{
						String selectedCountryName = (String) r.get("COUNTRY_NAME");
						for (FcOption  fcOption: fcOptionList) {			
							if (fcOption.getLabel().equals(selectedCountryName)) {
								fcOption.setIsSelected(true);
								break;
							}
						}
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}

			}else{
				init(fcComponentJsonObject );
		}

	}
	
	/**
	 * Expects {"FcOption":[{"value":..,"label":..,"isSelected":..},..]}, the shape
	 * serializeToJSONObject writes. Options are appended to the existing list.
	 */
	public void init(JSONObject fcComponentJsonObject )
	{
		try {
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"),
						fcOptionJsonObj.getBoolean("isSelected"));
				fcOptionList.add(fcOption);
			}
		} catch(JSONException e) {
			// A missing key in any entry throws and stops the loop, keeping only the entries
			// parsed before it.
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one option per country row, with the countryCode as the value and the
	 * resource-bundle text for the row's co column as the label. Because it appends, it relies on
	 * the list starting empty, and a second call would duplicate every country.
	 */
	public void initializeCountryList(AdventNetResourceBundle rb,FcLayoutField fcLayoutField) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
			query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
			// Rows are ordered by the raw co column value, not by the translated label, so the
			// displayed order follows the stored values.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));
			
			// For office 365, list only usage location countries plus the empty option
			Integer iamAppId = fcLayoutField.getIamAppId();
			Long parentFieldId = fcLayoutField.getParentFieldId();
			// Only a top-level Office 365 field (no parent field) is restricted. The OR with
			// countryCode -1 keeps the empty option in the list.
			if (iamAppId.equals(FcLayoutConstants.OFFICE_365_APPID) && parentFieldId == null) {
				Criteria crit = new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true, QueryConstants.EQUAL);
				Criteria cri2  = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), -1, QueryConstants.EQUAL);
				crit = crit.or(cri2);
				query.setCriteria(crit);
			}
			// Read through the cached persistence layer, so repeated form loads reuse the same
			// country rows.
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMCountriesList");
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					String countryName = rb.getString((String) r.get("co"));
					// The numeric code becomes the option value as a string, for example 42
					// becomes "42", which is the form every value comparison in this class uses.
					Integer CountryValue = (Integer) r.get("countryCode");
					FcOption optionObject = new FcOption(CountryValue.toString(),countryName,false);
					fcOptionList.add(optionObject);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcCountryJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i<fcOptionList.size();i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			fcCountryJsonObject.put("FcOption", fcOptionArray);
		} catch(JSONException e) {
			e.printStackTrace();
		} 
		return fcCountryJsonObject;
	}
	
	/**
	 * Inserts one layout row per selected option for a newly created field, linked through the
	 * field row's LAYOUT_FIELD_ID.
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		for(FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected()) {
				Row r = new Row(layoutDatatableName);
				r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
				// The empty option is stored as a fixed resource key instead of its label.
				if(fcOption.getValue().equals("-1")) {
					r.set("COUNTRY_NAME", "admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry");
				} else {
				r.set("COUNTRY_NAME", fcOption.getLabel());
				}
				dataObj.addRow(r);
			}	
		}
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
		
		// The field row is looked up by FIELD_ID inside the caller's DataObject, not in the
		// database.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),	fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow != null)
			{
				Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fieldId,QueryConstants.EQUAL);
				// Old rows are removed first so that the rows added below become the only stored
				// selection.
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
				
				for(FcOption fcOption : fcOptionList) {
					if(fcOption.getIsSelected()) {
						Row r = new Row(layoutDatatableName);
						r.set("LAYOUT_FIELD_ID", fieldId);
						if(fcOption.getValue().equals("-1")) {
							r.set("COUNTRY_NAME", "admp.mgmt.user_mgmt.cre_single_user.text.sel_cntry");
						} else {
						r.set("COUNTRY_NAME", fcOption.getLabel());
						}
						dataObj.addRow(r);
					}	
				}
			}
			else
			{
				// If the field is missing from the DataObject, nothing is changed, and an error
				// entry is recorded under the field id for the caller to report.
				JSONObject json = new JSONObject();
				json.put("SEVERITY","FIELD_UNAVAILABILITY");
				json.put("MESSAGE","FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(),json);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reports whether the first selected value here differs from the first selected value in the
	 * other field's component. A field with no selection counts as "-1", so "-1" on one side and
	 * no selection on the other is not a change.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		String toClientValue = "-1";
		String fromClientValue = "-1";
		for(FcOption  fcOption: fcOptionList)
		{	
			if(fcOption.getIsSelected())
			{
				fromClientValue = fcOption.getValue();
				break;
			}
		}
		
		// The other field's component must be an FcCountry, otherwise this cast throws
		// ClassCastException.
		FcCountry toClientC = (FcCountry)toClientField.getIComponent();
		
		for(FcOption  fcOption: toClientC.getFcOptionList())
		{	
			if(fcOption.getIsSelected())
			{
				toClientValue = fcOption.getValue();
				break;
			}
		}

		if(!toClientValue.equals(fromClientValue))
		{
			return true;
		}	
		return false;
	}
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId = userDataField.getComponentId();
		// Only a user field whose component id is 15 replaces the template's options with the
		// user's.
		if(componentId.intValue() == 15)
		{
			FcCountry userC = (FcCountry)userDataField.getIComponent();
			ArrayList<FcOption> userValue = userC.getFcOptionList();
			logg.log(Level.INFO," User Value updated over the template value for Country ");
			// The user's list object itself becomes this component's list, so the two components
			// now share the same entries.
			this.setFcOptionList(userValue);
		}
	}
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
		setAttributesToAD(fcLayoutField,isModification,null);
	}
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification,Properties configProps) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);		
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);			
		
		// On creation, an empty selection leaves all three attributes null instead of writing
		// empty values.
		if(!isModification && this.hasEmptyValue())
		{
			fcCountryNameAttribute.setAttributeValue(null);
			fcCountryAbbreviationAttribute.setAttributeValue(null);
			fcCountryCodeAttribute.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() != 1)
		{			
			String selectedCountryName = "";
			Integer countryCode = -1;
			String countryAbbreviation = "";
			for(FcOption fcOption : fcOptionList) {
				if(fcOption.getIsSelected()) {
					// The first selected option decides; for example a value of "42" gives 42, and
					// an empty option keeps -1.
					countryCode = Integer.valueOf(fcOption.getValue());
					break;
                  }
				}
			try {
			if(countryCode!=-1)
			{
				// Resolves the name, abbreviation and canonical code from the country table. If no
				// row matches, the code stays as parsed, and name and abbreviation stay "".
				Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode,QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMCountriesList", cri);
				if(!dataObject.isEmpty())
				{
					Row r = dataObject.getRow("ADSMCountriesList");
					selectedCountryName = (String)r.get("co");
					countryCode = (Integer)r.get("countryCode");
					countryAbbreviation = (String)r.get("c");
				}
			}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if (countryCode != -1) {
				fcCountryNameAttribute.setAttributeValue(selectedCountryName);
				fcCountryAbbreviationAttribute.setAttributeValue(countryAbbreviation);
				fcCountryCodeAttribute.setAttributeValue(countryCode);
			}
			else
			{
				fcCountryNameAttribute.setAttributeValue("");
				fcCountryAbbreviationAttribute.setAttributeValue("");
				// When no country is selected, empty strings and a code of 0 are written.
				fcCountryCodeAttribute.setAttributeValue(0);
			}
		}
		else
		{
			fcCountryNameAttribute.setAttributeValue(null);
			fcCountryAbbreviationAttribute.setAttributeValue(null);
			fcCountryCodeAttribute.setAttributeValue(null);
		}
		
		// configProps is present only on the CSV-driven path, where it decides whether these
		// attributes are sent to AD at all.
		if(configProps != null){
			//Check whether this attribute has to be updated in AD
			String countryName = fcCountryNameAttribute.getAttribLdapName();
			String countryAbbreviation = fcCountryAbbreviationAttribute.getAttribLdapName();
			String countryCode = fcCountryCodeAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			// All three attributes are treated as one unit: any one of their LDAP names in the CSV
			// headers brings all three under this check.
			if(csvLdapNames.contains(countryName) || csvLdapNames.contains(countryAbbreviation) || csvLdapNames.contains(countryCode))
			{
				//This attribute is not in the list of selected attributes
				if(!(selectedLdapNames.contains(countryName) || selectedLdapNames.contains(countryAbbreviation) || selectedLdapNames.contains(countryCode)))
				{
					dontUpdateAttributeInAD(fcCountryNameAttribute);
					dontUpdateAttributeInAD(fcCountryAbbreviationAttribute);
					dontUpdateAttributeInAD(fcCountryCodeAttribute);
				}
				else
				{
				//This attribute is selected. Check whether empty values have to be update in AD.
				boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
				// The per-field clear-if-empty setting applies unless the caller's override flag
				// is set, in which case the caller's clearIfEmpty wins. Both entries must be
				// present, since the cast unboxes them.
				boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
				if (overrideTemplateConfig)
				{
					clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
				} 
				// An empty selection is written to AD only when clearing is allowed; otherwise the
				// existing AD values are kept.
				if(this.hasEmptyValue() && !clearIfEmpty)
				{
					dontUpdateAttributeInAD(fcCountryNameAttribute);
					dontUpdateAttributeInAD(fcCountryAbbreviationAttribute);
					dontUpdateAttributeInAD(fcCountryCodeAttribute);
				}
				}
			}
		}
	}
	
	/**
	 * Fills the three attributes for bulk-view display, using a preloaded country DataObject from
	 * prop.dpValues.countries instead of a fresh query. Unlike setAttributesToAD, the code is set
	 * as a string.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop)
	{	
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();	
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);		
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);			
			
		Integer countryCode = -1;
		for(FcOption fcOption : fcOptionList) {
			if(fcOption.getIsSelected()) {
				countryCode = Integer.valueOf(fcOption.getValue());
				break;
            }
		}
		
		boolean showInUI = false;
		// showInUI is true only when the CSV names one of the three attributes and the field is
		// neither hidden nor read-only.
		if(prop.get("csvLdapNames") != null){
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			if((csvLdapNames.contains(fcCountryNameAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryAbbreviationAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryCodeAttribute.getAttribLdapName()))
					&& !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
				showInUI=true;
			}
		}
		if(!this.hasEmptyValue())
		{
			String selectedCountryName = "";
			String countryAbbreviation = "";
			try {
				Hashtable dpValues = (Hashtable) prop.get("dpValues");
				DataObject dataObject = (DataObject)dpValues.get("countries");
				Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"),
						countryCode, QueryConstants.EQUAL);
				// If the preloaded data has no row for the code, name and abbreviation stay ""
				// while the code is still shown.
				if (!dataObject.isEmpty()) {
					Row r = dataObject.getRow("ADSMCountriesList", cri);
					if (r != null) {
						selectedCountryName = (String) r.get("co");
						countryAbbreviation = (String) r.get("c");
					}
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			fcCountryNameAttribute.setAttributeValue(selectedCountryName);
			fcCountryAbbreviationAttribute.setAttributeValue(countryAbbreviation);
			fcCountryCodeAttribute.setAttributeValue(countryCode.toString());
		}
		else if(this.hasEmptyValue() && showInUI)
		{
			fcCountryNameAttribute.setAttributeValue("");
			fcCountryAbbreviationAttribute.setAttributeValue("");
			fcCountryCodeAttribute.setAttributeValue("");
		}
		else
		{
			 fcCountryNameAttribute.setAttributeValue(null);
			 fcCountryAbbreviationAttribute.setAttributeValue(null);
			 fcCountryCodeAttribute.setAttributeValue(null);
		}
	}
	
	/**
	 * Maps a three-letter ALPHA_3 value to its country code string. "XXX" always maps to "", and
	 * an unknown value gives null.
	 */
	public static String getCountryCodeFromAlpha3(String countryCode) {
		// The map is loaded once. Because it is assigned before the query runs, a failed load
		// leaves it empty or partial, and later calls do not reload it.
		if(alpha3VsCountryCode == null) {
			try {
				alpha3VsCountryCode = new Hashtable<String, String>();
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
				query.addSelectColumn(Column.getColumn("ADSMCountriesList", "*"));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMCountriesList", "co"), true));
				
				DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
				if(!dataObject.isEmpty()) {
					Iterator itr = dataObject.getRows("ADSMCountriesList");
					while (itr.hasNext()) {
						Row r = (Row) itr.next();
						String countryValue = ((Integer) r.get("countryCode")).toString();
						String alpha_3 = (String) r.get("ALPHA_3");
						// Rows with no ALPHA_3 value or with "XXX" are left out of the map.
						if(alpha_3 != null && !alpha_3.equals("XXX")) {
							alpha3VsCountryCode.put(alpha_3, countryValue);
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return "XXX".equals(countryCode)?"":alpha3VsCountryCode.get(countryCode);
	}
	
	/**
	 * Selects the option described by a CSV line's countryCode, co or c columns and records the
	 * three LDAP names in filledheaders when something was selected. Returns whether any option
	 * was selected.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField,Vector headerVector,Vector valueVector,ArrayList filledheaders,Properties prop)throws Exception
	{
		boolean isFilled = false;  
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);					//co
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);			//c
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);					//countryCode
		
		String countryCode = null;
		String co = null;
		String c = null;
		boolean isModification = (prop.get("isModification") != null)?((Boolean)prop.get("isModification")).booleanValue():false;
		for(int i = 0 ; i < headerVector.size() ; i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(headerLdapName.equalsIgnoreCase("countryCode"))
			{
				countryCode = valueVector.get(i).toString();
				// A three-letter alphabetic code is taken as ALPHA_3 and converted. If it is not
				// in the table the result is null, so only co can still select an option.
				if (Pattern.matches("[a-zA-Z]{3}", countryCode))
				{
					countryCode = getCountryCodeFromAlpha3(countryCode);
				}
			}
			else if(headerLdapName.equalsIgnoreCase("co"))
			{
				co = valueVector.get(i).toString();
			}
			else if(headerLdapName.equalsIgnoreCase("c"))
			{
				c = valueVector.get(i).toString();
				// The c value is resolved from the table only if neither countryCode nor co was
				// seen earlier on the line, so this depends on column order: with c first, both
				// are filled from the first matching row.
				if(countryCode == null && co == null)
				{
					//Try to get the country code from DB
					DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList",new Criteria(Column.getColumn("ADSMCountriesList", "c"),c, QueryConstants.EQUAL));
					if(!dataObject.isEmpty()) 
					{
						Row row = dataObject.getFirstRow("ADSMCountriesList");
						countryCode = row.get("countryCode").toString();
						co = (String) row.get("co");
					}
				}
			}
		}	
		// During modification, a blank countryCode or co forces "-1" so the empty option gets
		// selected. On creation, blanks select nothing.
		if(isModification && (((countryCode != null) && countryCode.trim().isEmpty()) || ((co != null) && co.trim().isEmpty())))
		{
			//An empty country value in modification selects the empty option
			countryCode = "-1";
		}
		
		for(int i = 0 ; i < fcOptionList.size() ; i++)
		{
			FcOption option = fcOptionList.get(i);
			
			// Each option is re-evaluated. One matches if its value equals the code or its label
			// equals co, so a code and a name that point to different countries select both
			// options.
			if(option.getValue().equals(countryCode) || option.getLabel().equals(co))
			{
				option.setIsSelected(true);
				filledheaders.add(fcCountryNameAttribute.getAttribLdapName());
				filledheaders.add(fcCountryAbbreviationAttribute.getAttribLdapName());
				filledheaders.add(fcCountryCodeAttribute.getAttribLdapName());
				isFilled = true;
			}
			else
			{
				option.setIsSelected(false);
			}	
		}		
		return isFilled;
	}
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,DataObject dataObj,Long objectIndexId,Integer objectIndexType,Long templateCategoryId) throws DataAccessException
	{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);			
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);			
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);			
		
		if (!fcLayoutField.getIsCustomField()) {

			String selectedCountryCode = getSelectedCountryCode();
			Integer countryCode=-1;
			String selectedCountryName="";
			String countryAbbreviation="";
			
			String bulkLayoutTableName = fcCountryNameAttribute.getBulkLayoutTableName();
		
			// An empty selection queries code "-1". If no row is found, the row gets name "",
			// abbreviation "" and code "-1".
			Criteria cri = new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), selectedCountryCode, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", cri);
			if(!dataObject.isEmpty())
			{
				Row r = dataObject.getRow("ADSMCountriesList");
				selectedCountryName = (String)r.get("co");
				countryCode = (Integer)r.get("countryCode");
				countryAbbreviation = (String)r.get("c");
			}
			// One bulk row per object index id and type holds all fields, so an existing row is
			// updated instead of a second one being added.
			Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
			if(row ==null)
			{
				row = new Row(bulkLayoutTableName);
				row.set("OBJECT_INDEX_ID", objectIndexId);
				row.set("OBJECT_INDEX_TYPE", objectIndexType);
				dataObj.addRow(row);
			}
			row.set(fcCountryNameAttribute.getAttribColumnName(), selectedCountryName);
			row.set(fcCountryAbbreviationAttribute.getAttribColumnName(), countryAbbreviation);
			row.set(fcCountryCodeAttribute.getAttribColumnName(), countryCode.toString());
			dataObj.updateRow(row);

		}
	}
	
	/**
	 * Restores the selection from the bulk layout table's first row and reports whether the field
	 * carries a value, either stored in the table or supplied by CSV.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId,Properties prop) throws DataAccessException{		
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcCountryNameAttribute = fcAttributesList.get(0);			
		FcAttributes fcCountryAbbreviationAttribute = fcAttributesList.get(1);			
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);			
		String bulkLayoutTableName = fcCountryNameAttribute.getBulkLayoutTableName();
		// Without a bulk table name, or with no such table in the DataObject, the selection is
		// left as it is and false is returned.
		if((bulkLayoutTableName != null) && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null)
			{
				if(row.get(fcCountryCodeAttribute.getAttribColumnName()) != null)
				{
					hasValue = true;
				}
				//Case : Users updated value in AD only
				else if(prop.get("csvLdapNames") != null)
				{	
					ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
					if((csvLdapNames.contains(fcCountryNameAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryAbbreviationAttribute.getAttribLdapName()) || csvLdapNames.contains(fcCountryCodeAttribute.getAttribLdapName())))
					{
						hasValue = true;
					}
				}
				// A null code becomes "-1", which selects only the empty option and clears every
				// other option.
				String countryCode =(row.get(fcCountryCodeAttribute.getAttribColumnName()) == null) ? "-1" :(String)row.get(fcCountryCodeAttribute.getAttribColumnName());
				this.setSelectedCountry(countryCode);	
			}
		}
		return hasValue;
	}	
	
	/**
	 * Only the first selected option is checked: "-1" or no selection at all means empty, and any
	 * other value means not empty.
	 */
	public boolean hasEmptyValue()
	{
		for(int i = 0 ; i < fcOptionList.size() ; i++)
		{
			FcOption option = fcOptionList.get(i);
			if(option.getIsSelected())
			{
				String value = option.getValue();
				if(value.equals("-1"))
				{
					return true;
				}	
				else
				{
					return false;
				}
			}	
		}
		//In case no value is set for this field it means, we have to make the value as empty
		return true;
	}
	
	/**
	 * Applies an AD value for the country code. A cloned field with the AD value selected is
	 * stored in adDataContainer, and when asked, the value is also copied into this field so it
	 * shows in the UI.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField,FcFormDataContainer adDataContainer,Properties valuesList,Properties prop,boolean showADValue)
	{	
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();			
		FcAttributes fcCountryCodeAttribute = fcAttributesList.get(2);		
		String countryCodeLdapName = fcCountryCodeAttribute.getAttribLdapName();
		
		// Read before any change, so the template's own choice decides whether the AD value may
		// replace it below.
		String templateValue = this.getSelectedCountryCode();		
		ArrayList valueList = (ArrayList)valuesList.get(countryCodeLdapName);		
		
		if(valueList != null)
		{
			boolean isADValueAvailable = false;
			// Only the first AD value is used.
			String adValue = (String)valueList.get(0);
			// Working on a clone keeps this field's selection intact while the AD copy is
			// prepared.
			FcLayoutField adField =  fcLayoutField.clone();
			FcCountry fcCountry = (FcCountry) adField.getIComponent();
	 		for(int i = 0 ; i < fcCountry.getFcOptionList().size(); i++)
	 		{
	 			FcOption fcOption = fcCountry.getFcOptionList().get(i);
	 			if(fcOption.getValue().equals(adValue))
	 			{
	 				fcOption.setIsSelected(true);
	 				isADValueAvailable = true;
	 			}
	 			else
	 			{
	 				fcOption.setIsSelected(false);
	 			}
	 		}
	 		// The AD copy is stored only when its value matches a known option, so codes missing
	 		// from the list are dropped.
	 		if(isADValueAvailable)
	 		{
	 			adDataContainer.put(adField.getFieldId(), adField);
	 		}
			
	 		//As value from AD has to shown in UI.
	 		//We are changing the value in this layoutField also.
	 		if(showADValue && (templateValue == null || templateValue.equals("-1")))
	 		{	
	 			//For UI display
	 			for(int i=0;i<fcOptionList.size();i++)
				{
					FcOption fcOption = fcOptionList.get(i);
					if(fcOption.getValue().equals(adValue))
					{
						fcOption.setIsSelected(true);
					}
					else
					{
						fcOption.setIsSelected(false);
					}
				}
	 		}			
		}
	}
	
	/**
	 * Selects the option whose numeric code equals the single rule value in fieldValues[0] and
	 * clears all others. A value marked as multiple is ignored.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if (!admpInput.getIsMultiple()) {
					Integer ruleValue = Integer.valueOf(admpInput.getValue());
					if (fcOptionList.size() > 0) {
						for (FcOption fcOption : fcOptionList) {
							// Values are compared as integers, so "042" and "42" match.
							Integer code = Integer.valueOf(fcOption.getValue());
							if (code.compareTo(ruleValue) == 0) {
								fcOption.setIsSelected(true);
							} else {
								fcOption.setIsSelected(false);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the selected code in one AdmpInput, with "-1" when nothing is selected. If several
	 * options are selected, the last one wins.
	 */
	public ArrayList<AdmpInput> getAdmpInputList() {
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

		try {
			AdmpInput admpInput = new AdmpInput();
			String selectedCountryCode = "-1";//default value
			for (FcOption fcOption : fcOptionList) {
				if (fcOption.getIsSelected()) {
					selectedCountryCode = fcOption.getValue();
				}
			}
			admpInput.setValue(selectedCountryCode);
			admpInputList.add(admpInput);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admpInputList;
	}
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId) {
		try {
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");

				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if (!admpInput.getIsMultiple()) {
					// Parsed before the criterion is examined, so a non-numeric value throws even
					// for criteria 4 and 5, and the catch returns false.
					Integer dbValue = Integer.valueOf(admpInput.getValue());
					if (matchCriteriaId == 4) {
						if (hasEmptyValue()) {
							return true;
						} else {
							return false;
						}
					} else if (matchCriteriaId == 5) {
						if (!hasEmptyValue()) {
							return true;
						} else {
							return false;
						}
					}

					for (int i = 0; i < fcOptionList.size(); i++) {
						FcOption fcOption = fcOptionList.get(i);
						Integer code = Integer.valueOf(fcOption.getValue());

						if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
							if ((code.compareTo(dbValue) == 0) && fcOption.getIsSelected()) {
								return true;
							}
						} else if (matchCriteriaId == 3) {
							// Only selected options are checked, so with nothing selected
							// criterion 3 is false, not true.
							if ((code.compareTo(dbValue) != 0) && fcOption.getIsSelected()) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
		String selectedCountryName = "";
		String selectedCountryCode = "-1";
		for (FcOption  fcOption: fcOptionList)
		{
			if(fcOption.getIsSelected())			
			{
				selectedCountryName = EscapeUtil.escSplCharsAsHTML(fcOption.getLabel());
				selectedCountryCode = fcOption.getValue();
			}
		}
		if(selectedCountryCode.equals("-1"))
		{
			return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
		}
		return selectedCountryName;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_country_selected");
		if(canAddHelpTxt)
		{
			// The help text is appended after three spaces when the caller asks for it.
			returnValue = returnValue+"   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
 		}		
		return returnValue;
	}	

	/**
	 * A null list is ignored, so the current options are kept.
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		if(userValue != null)
		{
			fcOptionList = userValue;
		}
	}
	
	
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}
	
	/**
	 * Returns the first selected value, or "-1" when no option is selected.
	 */
	public String getSelectedCountryCode() {
		for(int i = 0 ; i < fcOptionList.size() ; i++)
		{
			FcOption fcOption = fcOptionList.get(i);
			if(fcOption.getIsSelected())
			{
				return fcOption.getValue();
			}
		}
		return "-1";	
	}
	
	/**
	 * Selects every option whose value equals the code and clears the rest. A code not in the list
	 * leaves nothing selected. The return value is "-1" every time.
	 */
	public String setSelectedCountry(String countryCode) {
		for(int i = 0 ; i < fcOptionList.size() ; i++)
		{
			FcOption fcOption = fcOptionList.get(i);
			if(fcOption.getValue().equals(countryCode))
			{
				fcOption.setIsSelected(true);
			}
			else
			{
				fcOption.setIsSelected(false);
			}
		}
		return "-1";	
	}
  /**
	 * Method to get the criteria of the field value
	 * @param column - DB column name
	 * @param matchCriteriaId - Match criteria value passed from the client
	 * @param rb
	 * @return The Criteria for this field
	 */
	@Override
	public Criteria getCriteria(Column column, int matchCriteriaId,AdventNetResourceBundle rb) {
		Criteria criteria = null;
		Integer selectedCountryCode =-1;
		try {
			// The last selected option sets the code; -1 stays if none is selected.
			if (fcOptionList.size() > 0) {
				for (FcOption fcOption : fcOptionList) {
					if (fcOption.getIsSelected()) {
						selectedCountryCode = Integer.parseInt(fcOption.getValue());
					}
				}
			}
			String inputValue = "";
			// A USAGE_LOCATION column is compared against the country's c value. Every other
			// column gets the value from ReportAttributesUtil for the numeric code.
			if (column.getColumnName().equalsIgnoreCase("USAGE_LOCATION")) {
				// In case of usage location in office365, country code value will be stored in DB
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList",
						new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), selectedCountryCode, QueryConstants.EQUAL));
				if (!dataObject.isEmpty()) {
					Row row = dataObject.getFirstRow("ADSMCountriesList");
					inputValue = (String) row.get("c");
				}
			} else {
				inputValue = ReportAttributesUtil.getCountryValue(selectedCountryCode);
			}
			// If an exception is thrown before this point, null is returned.
			criteria = new Criteria(column, inputValue, ColumnFilterHandler.getComparator(matchCriteriaId));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return criteria;
	}
	/**
	 * Method to get the LDAP query
	 * @param attribRow - Row of the Attribute
	 * @param matchCriteriaId - Match criteria value passed from the client
	 * @param domainList
	 * @param rb
	 * @return The LDAP filter for this field
	 */
	@Override
	public String getLdapQuery(Row attribRow, int matchCriteriaId,ArrayList domainList,AdventNetResourceBundle rb) {
		String ldapName = "countryCode";
		String ldapQuery = "";
		Integer selectedCountryCode=-1;
		try {
			if(fcOptionList.size() > 0)
			{
				for(FcOption  fcOption: fcOptionList)
				{
					if(fcOption.getIsSelected())
					{
						selectedCountryCode = Integer.parseInt(fcOption.getValue());
					}
				}
			}
			
			String inputValue = selectedCountryCode.toString();
			// For example, code 42 gives "(countryCode=42)" for criterion 1 and
			// "(!(countryCode=42))" for criterion 3. Every other criterion yields "".
			switch (matchCriteriaId) {
			case 1:
				ldapQuery = "(" + ldapName + "=" + inputValue + ")";
				break;
			case 3:
				ldapQuery = "(!(" + ldapName + "=" + inputValue + "))";
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ldapQuery;
	}
	
	/**
	 * Turns one CSV cell into a rule field value: a co or c value is resolved to its country code
	 * through the preloaded country DataObject. An unknown country raises an exception whose
	 * localized message carries the CSV line number.
	 */
	public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj,String inputValue,Properties supportedProps) throws Exception
	{
		JSONObject fieldValuesObj = new JSONObject();
		String ldapName = (String) supportedProps.get("ldapName");
		int lineNo = (Integer)supportedProps.get("lineNo");
		DataObject dataObjectForCountryCode = (DataObject)supportedProps.get("dataObjectForCountryCode");
		AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
		
		
		if (ldapName.equalsIgnoreCase("co")) {
			String countryName = inputValue;
			// A blank co cell becomes the empty value -1. A blank c cell gets no such case and is
			// looked up like any other value.
			if(countryName.trim().equalsIgnoreCase("")) {
				//Handles the scenario where value is empty in CSV file. 
				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", -1);
				fieldValuesObj.put("multipleInput", new JSONArray());
				
			} else {
				// With an empty preloaded DataObject, no lookup is done and the result holds only
				// "name".
				if(!dataObjectForCountryCode.isEmpty())
				{
					Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList",
									"co"), countryName, QueryConstants.EQUAL));
					if (row == null) {
						throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_country"), lineNo));
					}
					Integer countryValue = (Integer) row.get("countryCode");
					fieldValuesObj.put("isMultiple", "false");
					fieldValuesObj.put("value", countryValue);
					fieldValuesObj.put("multipleInput", new JSONArray());
				}
			}
		} else if (ldapName.equalsIgnoreCase("c")) {
			String countryName = inputValue;
			if(!dataObjectForCountryCode.isEmpty())
			{
				Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList","c"), countryName, QueryConstants.EQUAL));
				if (row == null) {
					throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.incorrect_country"), lineNo));
				}
				Integer countryValue = (Integer) row.get("countryCode");
				fieldValuesObj.put("isMultiple", "false");
				fieldValuesObj.put("value", countryValue);
				fieldValuesObj.put("multipleInput", new JSONArray());
			}
		}
		
		// Every result gets an empty "name", including one for an LDAP name other than co or c.
		fieldValuesObj.put("name", "");
		return fieldValuesObj;
	}
	
	/**
	 * Converts a stored rule value back to a CSV cell under the co column: -1 becomes "", and any
	 * other code becomes that row's co value.
	 */
	public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps)
	{	
		Properties fieldProp = new Properties();
		
		DataObject dataObjectForCountryCode = (DataObject)supportedProps.get("dataObjectForCountryCode");				
		JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
		// The value must be a numeric string; a number or non-numeric text throws here, before the
		// try block.
		Integer countryCode = Integer.parseInt((String)fieldValueJson.get("value"));
		if(countryCode == -1)
		{
			fieldProp.put("ldapName", "co");
			fieldProp.put("value", "");
		}
		else
		{
			try
			{
				if(!dataObjectForCountryCode.isEmpty())
				{
					Row row = dataObjectForCountryCode.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList","countryCode"), countryCode, QueryConstants.EQUAL));
					// An unknown code leaves fieldProp empty, with neither ldapName nor value set.
					if (row != null) 
					{
						String countryName = (String) row.get("co");
						fieldProp.put("ldapName", "co");
						fieldProp.put("value", countryName);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}		
		return fieldProp;
	}
}
