/*
 * Backs one organization-attribute layout field: a list of selectable FcOption entries plus a
 * single userTypedValue that holds the chosen or free-typed text. The component is built either
 * from a JSON snapshot or from layout-table rows in a DataObject. If those rows give no options,
 * it falls back to the localized ADSMOrgAttributes list or to cached Office 365 domains. The same
 * userTypedValue then flows outward: into layout rows via addRow/updateRow, into AD attributes and
 * bulk tables, and into rule criteria and LDAP filters. It flows inward from CSV files, bulk
 * tables, AD reads and management-rule values, which also keep the isSelected flags on
 * fcOptionList in step.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcOrgAttribute extends Component
{
	/**
	 * Options shown for the field, kept sorted by label (case-insensitive) after init; replaced
	 * wholesale by setFcOptionList or the DB fallback in init.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	/**
	 * Current value of the field, whether picked from fcOptionList or typed; never set to null by
	 * setUserTypedValue, and most comparisons in this class treat "" as the empty value.
	 */
	String userTypedValue = "";
	/**
	 * Org attribute column this field maps to; it picks the fallback option source in init and the
	 * combo flag key in setIsOnlyCombo, and "UPN_SUFFIX" switches row labels to the domain name.
	 */
	String columnName = "";
	/**
	 * Persisted as IS_EDITED on every row; in DataObject init only rows with this flag set
	 * contribute options.
	 */
	boolean isEdited = false;
	/**
	 * When true, rule display text asks only to select rather than select-or-specify; derived from
	 * a reference value in setIsOnlyCombo or read from JSON.
	 */
	boolean isOnlyCombo = false;
	/**
	 * Selection flag of the last layout row read in init, written back on the extra user-typed row
	 * in addRow/updateRow.
	 */
	boolean isSelected = false;
	/**
	 * Marks an empty userTypedValue as a deliberate choice, so hasEmptyValue returns false and the
	 * empty value is still applied; set by isUserChangedValue, fillValuesFromCSV or JSON.
	 */
	private boolean defaultValueUserInput = false;
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#init(com.adventnet.sym.adsm.common.server.layout.FcLayoutField)
	 */
	public void init(FcLayoutField fcLayoutField) {
		this.init(fcLayoutField, new JSONObject());
	}
	
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject)
	{
		try {
			Thread.dumpStack();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#init(com.adventnet.persistence.DataObject, com.adventnet.sym.adsm.common.server.layout.FcLayoutField, org.json.JSONObject)
	 */
	public void init(DataObject dataObject,FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){
		// Falls back to this component's own layout table and no domain filter.
		this.init(dataObject, fcLayoutField, fcComponentJsonObject, this.layoutDatatableName, null);
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#init(com.adventnet.persistence.DataObject, com.adventnet.sym.adsm.common.server.layout.FcLayoutField, org.json.JSONObject, java.lang.String, java.lang.String)
	 */
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject,String layoutDatatableName, String domainName)
	{
		// Base initialisation runs first, whichever source (JSON or rows) fills the component
		// afterwards.
		super.init(fcLayoutField);
		// A null or empty table name means the component's default layout table is read.
		if (layoutDatatableName == null || layoutDatatableName.equals("")) {
			layoutDatatableName = this.layoutDatatableName;
		}
		// A non-empty JSON snapshot takes priority, and the DataObject is then ignored.
		if(fcComponentJsonObject.length() > 0){
			this.init(fcComponentJsonObject);
		}
		else if(dataObject != null){
			
			 FcOption selectedOption = null; 
			 // Rows are matched on this field's LAYOUT_FIELD_ID, and also on DOMAIN_NAME when a
			 // domain is given, so each domain keeps its own option set.
			 Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			 
			 // For UPN domain Suffix of O365
			 if(domainName != null){
				 cri = cri.and(new Criteria(Column.getColumn(layoutDatatableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));				 
			 }
			
			try {
				
				 boolean isUserTypedValue = false;
				 // columnName, isSelected and isEdited are overwritten for every row, so the last
				 // row read decides them. Any row with IS_USER_TYPED_VALUE set overwrites
				 // userTypedValue.
				 Iterator it = dataObject.getRows(layoutDatatableName,cri);
				 while (it.hasNext())
				 {
					Row r = (Row) it.next();

					// Null VALUE and LABEL columns become "" so later trim and compare calls have
					// a string to work on.
					String value = ((String)r.get("VALUE")!=null)?(String)r.get("VALUE"):"";
					String label = ((String)r.get("LABEL")!=null)?(String)r.get("LABEL"):"";
					this.columnName = ((String)r.get("COL_NAME")!= null)?(String)r.get("COL_NAME"):"";

					this.isSelected = (Boolean) r.get("IS_SELECTED");
					isUserTypedValue = (Boolean) r.get("IS_USER_TYPED_VALUE");
					this.isEdited = (Boolean) r.get("IS_EDITED");

					if(isUserTypedValue)
					{
						this.userTypedValue = value;
					}
					// Only edited rows count as stored options; unedited rows can still supply
					// userTypedValue and the selected option.
					if(isEdited)
					{
						FcOption optionObject = new FcOption(value, label, isSelected);
						fcOptionList.add(optionObject);
					}
					// The row that is both user-typed and selected is kept apart, so it can be
					// added after any fallback list without duplicating an entry.
					if (isUserTypedValue && isSelected)
					{ 
						selectedOption = new FcOption(value, label, isSelected);
					}
				 }
				 // When an user template is created out of UI (otg.), 
				 // the orgAttribList might be empty, so fetching it from DB 
				 // This call will avoid NPE, thereby can use fcOptionList directly
				if(fcOptionList.size() == 0)
				{
					Long fieldId = fcLayoutField.getFieldId();
					// Every field id except 22034 loads the org attribute list for columnName.
					// That id instead lists the domains O365InfoCache returns for domainName, and
					// it adds nothing when domainName is null or empty.
					if(!fieldId.equals(22034L))
					{
						this.fcOptionList = this.getOrgAttributes(this.columnName, fcLayoutField.getAdventNetResourceBundle(),domainName);
					}
					// replaces the org attributes with Office 365 domain names
					else
					{
						if(domainName != null && domainName.length() > 0)
						{
							// Each cached domain becomes an unselected option whose value and
							// label are both the domain string.
							ArrayList o365Domains = O365InfoCache.getInstance().getO365Domains(domainName);
							if(o365Domains != null)
							{
								for(int ind = 0; ind < o365Domains.size(); ind++)
								{
									String o365Domain = (String) o365Domains.get(ind);
									FcOption optionObject = new FcOption(o365Domain, o365Domain, false);
									fcOptionList.add(optionObject);
								}
							}
						}
					}
				}
  
				int len = this.fcOptionList.size();
				boolean duplicateCheck = false;
  
				// The user-typed selected option is appended only if no option has the same value
				// ignoring case. For example, stored "sales" is not added again when the list
				// already holds "Sales".
				if(selectedOption != null)
				{
					for(int i=0;i<len;i++) 
					{
						FcOption fcOption = this.fcOptionList.get(i);
						if(fcOption.getValue().equalsIgnoreCase(selectedOption.getValue())) 
						{
							duplicateCheck = true;
						}
					}
					   
					if(!duplicateCheck)
					{
						this.fcOptionList.add(selectedOption);
					}
				}
				else {
					// Marks the user typed value, or else the domain's DNS name, as selected,
					// adding it to the fcOptionList if it is not there yet.
					if(fcLayoutField.getComponentId().longValue() == 24L && fcOptionList != null && !fcOptionList.isEmpty()) {
						// selectedValue stays "" when there is no typed value and no domain. In
						// that case an option with an empty value is marked, or one is added.
						String selectedValue = "";
						if(isUserTypedValue) {
							selectedValue = userTypedValue;
						}
						else if(domainName != null) {
							selectedValue = FcLayoutUtil.getDomainDNSName(domainName);
						}
						boolean exists = false;
						for(int i=0; i< fcOptionList.size(); i++) {
							FcOption fcOption = fcOptionList.get(i);
							if(fcOption.getValue().equalsIgnoreCase(selectedValue)) {
								exists = true;
								fcOption.setIsSelected(true);
							}
						}
						// The added option is labelled with the domain name, or "" without one,
						// and userTypedValue then follows the chosen value.
						if(!exists) {
							FcOption fcOpt = new FcOption(selectedValue, domainName == null ? "" : domainName, true);
							fcOptionList.add(fcOpt);
						}
						userTypedValue  = selectedValue;
					}
				}
				// Sorting happens last, so options added by the fallback or the selected-value
				// logic are ordered too.
				this.fcOptionList = sortByDisplayName(this.fcOptionList);
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Runs even when row reading failed, using whatever columnName was set by then ("" if
			// no row was read).
			this.setIsOnlyCombo(columnName);
		}
		else{

			try {
				Thread.dumpStack();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds unselected options from the ADSMOrgAttributes rows for columnName. Each name is
	 * localized through rb, and value and label are the same unless a domain is given. An
	 * exception prints its trace and returns the options built so far.
	 */
	public ArrayList<FcOption> getOrgAttributes(String columnName, AdventNetResourceBundle rb, String domainName)
	{
		ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
		try {
			DataObject dataObj = FcLayoutUtil.comboAttribs(columnName);

			if(dataObj != null && !dataObj.isEmpty())
			{
				Iterator it = null;
				if(domainName != null){
					// With a domain, only that domain's attribute rows are used; without one,
					// every row of the table is used.
					it = dataObj.getRows("ADSMOrgAttributes",new Criteria(Column.getColumn("ADSMOrgAttributes","DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
				}
				else{
					it = dataObj.getRows("ADSMOrgAttributes");
				}

				while (it.hasNext())
				{
					Row r = (Row) it.next();
					String displayName = (String) r.get("ORG_ATTRIB_NAME");
					displayName = rb.getString(displayName);

					FcOption optionObject = null;
					// With a domain, the label is the domain name instead of the localized text,
					// which groups the options by domain.
					if(domainName == null) {
						optionObject = new FcOption(displayName, displayName, false);
					}
					else {
						optionObject = new FcOption(displayName, domainName, false);						
					}
					fcOptionList.add(optionObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fcOptionList;
	}

	/**
	 * Restores the state written by serializeToJSONObject. userTypedValue, columnName, FcOption,
	 * isEdited and isOnlyCombo must be present. If a key is missing, the error is printed and the
	 * fields read up to that point stay set.
	 */
	public void init(JSONObject fcComponentJsonObject)
	{
		try {
			this.userTypedValue = fcComponentJsonObject.getString("userTypedValue");
			this.columnName = fcComponentJsonObject.getString("columnName");
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for (int i = 0; i < fcOptionsJsonArr.length(); i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
				this.fcOptionList.add(fcOption);
			}
			// Collections.sort orders the list in place, so the returned reference need not be
			// stored.
			this.sortByDisplayName(this.fcOptionList);
			this.isEdited = fcComponentJsonObject.getBoolean("isEdited");
			this.isOnlyCombo = fcComponentJsonObject.getBoolean("isOnlyCombo");
			// defaultValueUserInput is optional here, and a snapshot without it keeps the current
			// flag.
			if(fcComponentJsonObject.has("defaultValueUserInput")){
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes every option plus the scalar flags under the keys that init(JSONObject) reads back.
	 * isSelected is not included.
	 */
	public JSONObject serializeToJSONObject()
	{
		JSONObject fcOrgAttributeJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < fcOptionList.size(); i++)
			{
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}

			fcOrgAttributeJsonObject.put("FcOption", fcOptionArray);
			fcOrgAttributeJsonObject.put("userTypedValue", userTypedValue);
			fcOrgAttributeJsonObject.put("columnName",columnName);
			fcOrgAttributeJsonObject.put("isEdited",isEdited);
			fcOrgAttributeJsonObject.put("isOnlyCombo",isOnlyCombo);
			fcOrgAttributeJsonObject.put("defaultValueUserInput", defaultValueUserInput);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcOrgAttributeJsonObject;
	}

	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#addRow(com.adventnet.persistence.Row, com.adventnet.persistence.DataObject)
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException
	{
		// Uses the component's default table and no domain, so DOMAIN_NAME is stored as null.
		addRow(fcFieldRow, dataObj, layoutDatatableName, null);
	}
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#addRow(com.adventnet.persistence.Row, com.adventnet.persistence.DataObject, java.lang.String, java.lang.String)
	 */
	public void addRow(Row fcFieldRow, DataObject dataObj, String layoutDatatableName,String domainName) throws DataAccessException {

		// Writes one layout row per option, then possibly one extra row for a typed value. The
		// caller's DataObject receives the rows, and the caller persists them.
		boolean isUserTypedValue = false;
		for(int i=0; i<this.fcOptionList.size(); i++) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = this.fcOptionList.get(i);
			r.set("VALUE", option.getValue().trim());
			// For UPN_SUFFIX with a domain, every row is labelled with the domain name, matching
			// the labels built in getOrgAttributes for that domain.
			if(domainName == null || !columnName.equals("UPN_SUFFIX") ){
				r.set("LABEL", option.getLabel().trim());
			}
			else
			{
				r.set("LABEL", domainName);
			}
			// The match is exact and untrimmed, so an option is flagged selected and user-typed
			// only when its value equals userTypedValue exactly. "Sales" does not match "sales".
			if(this.userTypedValue.equals(option.getValue())) {
				r.set("IS_SELECTED", true);
				r.set("IS_USER_TYPED_VALUE", true);
				isUserTypedValue = true;
			}
			else {
				r.set("IS_SELECTED", false);
				r.set("IS_USER_TYPED_VALUE", false);
			}
			r.set("IS_EDITED", this.isEdited);
			r.set("COL_NAME", this.columnName);
			r.set("DOMAIN_NAME", domainName);
			dataObj.addRow(r);
		}

		// An extra user-typed row is written when no option matched and either a value was typed
		// or there are no options. For example, options A and B with typed "C" give three rows. An
		// empty list with "" gives one row with an empty value, so the field still has a stored
		// row.
		if( !isUserTypedValue && (!this.userTypedValue.equals("") || this.fcOptionList.size() == 0)) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("VALUE", this.userTypedValue.trim());
			if(domainName == null ||  !columnName.equals("UPN_SUFFIX")){				
				r.set("LABEL", this.userTypedValue.trim());
			}
			else
			{
				r.set("LABEL", domainName);
			}
			
			// Unlike option rows, the extra row takes its selection flag from the component state
			// rather than forcing true.
			r.set("IS_SELECTED", this.isSelected);
			r.set("IS_USER_TYPED_VALUE", true);
			r.set("IS_EDITED", this.isEdited);
			r.set("COL_NAME", this.columnName);
			r.set("DOMAIN_NAME", domainName);

			dataObj.addRow(r);
		}
	}
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#updateRow(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, com.adventnet.persistence.DataObject, java.util.Hashtable, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle)
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException
	{
		return (updateRow(fcLayoutField, dataObj, errorHandler, rb,this.layoutDatatableName, null));
	}
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#updateRow(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, com.adventnet.persistence.DataObject, java.util.Hashtable, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle, java.lang.String, java.lang.String)
	 */
	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long,JSONObject> errorHandler, AdventNetResourceBundle rb, String layoutDatatableName, String domainName) throws DataAccessException
	{
		// Replaces all stored rows of the field with rows rebuilt from the current options. It
		// returns true only when the field exists in FcLayoutFields and no exception occurs.
		boolean isUpdated = false;
		// The layout field id is not known here, so it is read from the FcLayoutFields row that
		// matches the field id.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);

			if(fieldsRow != null)
			{
				Long fieldId = (Long)fieldsRow.get("LAYOUT_FIELD_ID");

				cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),fieldId,QueryConstants.EQUAL);
				if(domainName != null){
					cri = cri.and(new Criteria(Column.getColumn(layoutDatatableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				}
				// All existing rows for the field, limited to the domain when one is given, are
				// deleted first. Without this, the rows added below would sit next to stale ones.
				Iterator it = dataObj.getRows(layoutDatatableName, cri);

				while (it.hasNext())
				{
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}

				// Row building follows the same rules as addRow: an exact value match marks an
				// option selected and user-typed.
				boolean isUserTypedValue = false;
				for (int i = 0; i < this.fcOptionList.size(); i++) {
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID",fieldId);
					FcOption option = this.fcOptionList.get(i);
					r.set("VALUE", option.getValue().trim());

					if(domainName == null || !columnName.equals("UPN_SUFFIX")){
						r.set("LABEL", option.getLabel().trim());
					}
					else
					{
						r.set("LABEL", domainName);
					}
					if (this.userTypedValue.equals(option.getValue())) {
						r.set("IS_SELECTED", true);
						r.set("IS_USER_TYPED_VALUE", true);
						isUserTypedValue = true;
					} else {
						r.set("IS_SELECTED", false);
						r.set("IS_USER_TYPED_VALUE", false);
					}
					r.set("IS_EDITED", this.isEdited);
					r.set("COL_NAME", this.columnName);
					r.set("DOMAIN_NAME", domainName);

					dataObj.addRow(r);
				}

				// The typed-value row uses the typed text as its label here, even for UPN_SUFFIX
				// with a domain.
				if(!isUserTypedValue && (!this.userTypedValue.equals("") || this.fcOptionList.size() == 0)) {
					Row r = new Row(layoutDatatableName);
					r.set("LAYOUT_FIELD_ID", fieldId);
					r.set("VALUE", this.userTypedValue.trim());
					r.set("LABEL", this.userTypedValue.trim());
					r.set("IS_SELECTED", this.isSelected);
					r.set("IS_USER_TYPED_VALUE", true);
					r.set("IS_EDITED", this.isEdited);
					r.set("COL_NAME", this.columnName);
					r.set("DOMAIN_NAME", domainName);

					dataObj.addRow(r);
				}
				isUpdated = true;
			}
			else {
				// A missing field is reported through errorHandler, keyed by field id, rather than
				// thrown.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				isUpdated = false;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isUpdated;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#isUserChangedValue(com.adventnet.sym.adsm.common.server.layout.FcLayoutField)
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		// Compares the value sent to the client with this (returned) value to tell whether the
		// user changed it. The comparison ignores case unless the organization is case-sensitive;
		// for example, "Sales" against "sales" is a change only in the case-sensitive setting.
		boolean returnValue = false;
		FcOrgAttribute toClientC  = (FcOrgAttribute) toClientField.getIComponent();
		String toClientUserTypedVal = toClientC.getUserTypedValue();
		String fromClientUserTypedVal = this.getUserTypedValue();
		boolean isOrgCaseSensitive = false;
		// The case-sensitivity setting is looked up only when the values already match ignoring
		// case, the one case where it matters.
		if(toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal)){
			isOrgCaseSensitive = CommonUtil.isOrgCaseSensitiveorNot();
			}

		if(!toClientUserTypedVal.equalsIgnoreCase(fromClientUserTypedVal) || (isOrgCaseSensitive && !(toClientUserTypedVal.equals(fromClientUserTypedVal))))
		{
			returnValue = true;
		}
		// A client value that was non-empty and came back empty counts as a deliberate clear. The
		// flag keeps hasEmptyValue false, so the empty value is still applied.
		if(!toClientUserTypedVal.equalsIgnoreCase("") && fromClientUserTypedVal.equalsIgnoreCase("")){
			defaultValueUserInput=true;
		}
		return returnValue;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#applyTemplate(com.adventnet.sym.adsm.common.server.layout.FcLayoutField)
	 */
	public void applyTemplate(FcLayoutField userDataField)
	{
		// Only a source field with component id 61 supplies its typed value; other component types
		// leave this component unchanged.
		Long componentId = userDataField.getComponentId();
		if(componentId.intValue() == 61)
		{
			FcOrgAttribute userC = (FcOrgAttribute) userDataField.getIComponent();
			userC.getFcOptionList();

			String userTypedValue = userC.getUserTypedValue();
			this.setUserTypedValue(userTypedValue);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#setAttributesToAD(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, boolean)
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#setAttributesToAD(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, boolean, java.util.Properties)
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField,
			boolean isModification, Properties configProps) {
	
		// Only the first attribute of the field is set.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		// On creation an empty value is sent as null, and so is any field enabled for bulk
		// modification. Otherwise the trimmed typed value is sent, which can be "" on
		// modification.
		if (!isModification && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		} else if (fcLayoutField.getIsEnabledForBulkModification() == 1) {
			fcAttribute.setAttributeValue(null);
		} else {
			fcAttribute.setAttributeValue(this.getUserTypedValue().trim());
		}

		// Skip updating the attribute in AD if it is in the csv but not selected,
		// or if its value is empty and it should not be cleared when empty
		if (configProps != null) {
			// configProps must hold csvLdapNames, selectedLdapNames and overrideTemplateConfig,
			// plus clearIfEmpty when the override is true. These apply only to attributes listed
			// in the CSV.
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
			if (csvLdapNames.contains(ldapName)) {
				if (!selectedLdapNames.contains(ldapName)) {
					dontUpdateAttributeInAD(fcAttribute);
				} else {
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					// The override replaces the field's own clear-if-empty setting with the one
					// passed in configProps.
					boolean overrideTemplateConfig = (Boolean) configProps.get("overrideTemplateConfig");
					
					if (overrideTemplateConfig) {
						clearIfEmpty = (Boolean) configProps.get("clearIfEmpty");
					}
					
					if (userTypedValue.equals("") && !clearIfEmpty) {
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#setValueForBulkDisplay(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, java.util.Properties)
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		
		// Sets the first attribute's value for bulk display: null when the value is empty and the
		// field is not visible for this CSV, else the raw typed value.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// needed to identify if the field is available in UI or not
		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null) {
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			// A field is treated as shown in the UI only when its LDAP name is a CSV column and
			// the field is neither hidden nor read-only.
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()) && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()) {
				   showInUI = true;
			}
		}
		
		if(hasEmptyValue() && !showInUI)
		{
			fcAttribute.setAttributeValue(null);
		}
		else{
			fcAttribute.setAttributeValue(this.userTypedValue);
		} 
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#fillValuesFromCSV(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, java.util.Vector, java.util.Vector, java.util.ArrayList, java.util.Properties)
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) {

		// Copies the CSV value for this field's LDAP name, matched case-insensitively on the
		// header. It returns true if any header matched and records each matched header in
		// filledheaders.
		boolean isFilled = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		
		for(int i=0; i<headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName)) {
				userTypedValue = valueVector.get(i).toString();
				for(FcOption fcOption : fcOptionList){
					// Exactly the options equal to the value, after trimming and ignoring case,
					// end up selected; every other option is cleared.
					if(fcOption.getValue().trim().equalsIgnoreCase(userTypedValue.trim())){
						fcOption.setIsSelected(true);
					}
					else{
						fcOption.setIsSelected(false);
					}
				}
				// An empty CSV cell is taken as an intentional clear, so hasEmptyValue will not
				// report it as empty.
				if(userTypedValue.equalsIgnoreCase("")){
					defaultValueUserInput= true;
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#addRowForBulkMgmt(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, com.adventnet.persistence.DataObject, java.lang.Long, java.lang.Integer, java.lang.Long)
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField,
			DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

		// Stores the trimmed typed value in the field's bulk layout table row for the given object
		// index. Custom fields and fields without a bulk table are skipped.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		// check if userTypedValue is empty or not
		// if empty then skip adding it in db
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		if(!fcLayoutField.getIsCustomField()){
			
			// On modification only a null value is skipped, so "" is stored and can clear the
			// attribute. On creation hasEmptyValue decides.
			boolean hasEmptyValue = isModification ?  (this.userTypedValue == null) : hasEmptyValue();
			if(!hasEmptyValue){
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
					// The object's existing row is reused if there is one. Otherwise a new row
					// keyed by index id and type is added before the column is set.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					
					if(row == null) {
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE",  objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), userTypedValue.trim());
					dataObj.updateRow(row);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#fillFromBulkLayoutTable(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, com.adventnet.persistence.DataObject, java.lang.Long, java.util.Properties)
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
		
		// Loads the value from the first row of the bulk layout table. It returns whether that row
		// has a value or the attribute appears in the CSV.
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		
		if(bulkLayoutTableName != null && bulkLayoutTableName.equals("") == false && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null) {
				// A null column still counts as having a value when the attribute is a CSV column,
				// since the CSV may set it empty.
				if(row.get(fcAttr.getAttribColumnName()) != null){
					hasValue = true;
				}
				// fields present in the csv are considered as having a value
				else if(prop.get("csvLdapNames") != null){
					ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
					if(csvLdapNames.contains(fcAttr.getAttribLdapName())){
						hasValue = true;
					}
				}
				// A null column becomes "", so userTypedValue is cleared rather than left
				// unchanged.
				String value = row.get(fcAttr.getAttribColumnName()) == null ? "" : (String)row.get(fcAttr.getAttribColumnName());
				boolean isValueAvailable = false;
				// The matching option is selected and all others are cleared; userTypedValue takes
				// the stored value whether or not an option matches.
				for(FcOption fcOption:fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(value.trim())){
						isValueAvailable = true;
						userTypedValue = value;
						fcOption.setIsSelected(true);
					}
					else{
						fcOption.setIsSelected(false);
					}
				}
				if(!isValueAvailable){
					userTypedValue = value;
				}
			}
		}
		return hasValue;
	}
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#hasEmptyValue()
	 */
	public boolean hasEmptyValue() {
		// Empty means "" without the deliberate-clear flag; a null value is not treated as empty
		// here.
		if(this.userTypedValue != null && this.userTypedValue.equals("") && !defaultValueUserInput){
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#setValuesFromAD(com.adventnet.sym.adsm.common.server.layout.FcLayoutField, com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer, java.util.Properties, java.util.Properties, boolean)
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField,
			FcFormDataContainer adDataContainer, Properties valuesList,
			Properties prop, boolean showADValue) {
		
		// Records what AD currently holds for this attribute as a cloned field in adDataContainer,
		// keyed by field id. Only the first AD value is used.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		String templateValue = getUserTypedValue();

		ArrayList valueList = (ArrayList) valuesList.get(ldapName);
		if (valueList != null) {
			String adValue = (String) valueList.get(0);
			// The clone carries the AD value, so this template component keeps its own
			// userTypedValue.
			FcLayoutField adField = fcLayoutField.clone();
			((FcOrgAttribute) adField.getIComponent()).setUserTypedValue(adValue);
			adDataContainer.put(adField.getFieldId(), adField);

			// The AD value replaces the template value only when showADValue is set and the
			// template gave nothing.
			if (showADValue && (templateValue == null || templateValue.equals(""))) {
				boolean isValueAvailable = false;
				// Matching options are selected but others are not cleared, unlike
				// fillFromBulkLayoutTable.
				for(FcOption fcOption:fcOptionList){
					if(fcOption.getValue().trim().equalsIgnoreCase(adValue.trim())){
						isValueAvailable = true;
						userTypedValue = adValue;
						fcOption.setIsSelected(true);
					}
				}
				if(!isValueAvailable){
					userTypedValue = adValue;
				}
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#fillMgmtRuleValue(org.json.JSONObject)
	 */
	public void fillMgmtRuleValue(JSONObject valueObj) {
		// Applies a management-rule value to the field. Only the first entry of fieldValues is
		// read, and multi-valued inputs are ignored.
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(!admpInput.getIsMultiple()){
					String ruleValue =admpInput.getValue(); 
					boolean isValueAvailable = false;
					for(FcOption fcOption:fcOptionList){
						if(fcOption.getValue().trim().equalsIgnoreCase(ruleValue.trim())){
							isValueAvailable = true;
							userTypedValue = ruleValue;
							fcOption.setIsSelected(true);
						}
					}
					if(!isValueAvailable){
						userTypedValue = ruleValue;
					}
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#getAdmpInputList()
	 */
	public  ArrayList<AdmpInput> getAdmpInputList(){
		// The field always yields one AdmpInput carrying the typed value, even when that value is
		// "".
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try{
			AdmpInput admpInput = new AdmpInput();
			admpInput.setValue(userTypedValue);
			admpInputList.add(admpInput);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return admpInputList;
	}
	

	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#isConditionSatisfied(org.json.JSONObject, int)
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId){
		// Tests the typed value against the first rule value. Ids 2 and 8 mean contains, 3 means
		// non-empty and not equal, 4 means empty, 5 means non-empty, 6 means starts with, 7 means
		// ends with and 9 means non-empty and not containing. Every text comparison ignores case,
		// and any other id returns false.
		try{
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
			// Multi-valued rule inputs never satisfy this single-valued field.
			if(admpInput.getIsMultiple()){
				return false;
			}
			String dbValue = admpInput.getValue();
			if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {
				if (userTypedValue.equalsIgnoreCase(dbValue)) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 2) {
				if (!userTypedValue.trim().isEmpty()
						&& userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 3) {
				if (!userTypedValue.trim().isEmpty()
						&& !userTypedValue.equalsIgnoreCase(dbValue)) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 4) {
				if (userTypedValue.trim().isEmpty()) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 5) {
				if (!userTypedValue.trim().isEmpty()) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 6) {
				// Starts-with does not require a non-empty value: an empty typed value matches an
				// empty rule value, since "".startsWith("") is true.
				if (userTypedValue.toLowerCase().startsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 7) {
				if (userTypedValue.toLowerCase().endsWith(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 8) {
				if (!userTypedValue.trim().isEmpty() && userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			} else if (matchCriteriaId == 9) {
				if (!userTypedValue.trim().isEmpty() && !userTypedValue.toLowerCase().contains(dbValue.toLowerCase())) {
					return true;
				}
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	

	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#getRuleFieldListDisplayValue(com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle, boolean)
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		// An empty value shows the localized "no value" text instead; a real value is HTML-escaped
		// for display.
		if(this.userTypedValue.equals("")){
			return  getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		return EscapeUtil.escSplCharsAsHTML(this.userTypedValue);
	}
		
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#getRuleFieldListDefaultDisplayValue(com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle, boolean)
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
			
		// With help text the message also tells the user the AD attribute will be emptied, after
		// three spaces.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
	    if(canAddHelpTxt){
		    	returnValue += "   "+rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
	    }
	    
		return returnValue;
	}
	

	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#getCriteria(com.adventnet.ds.query.Column, int, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle)
	 */
	public Criteria getCriteria(Column column, int matchCriteriaId,AdventNetResourceBundle rb){
		// Builds a query Criteria on column using the comparator that ColumnFilterHandler maps to
		// matchCriteriaId.
		Criteria criteria =null;
		// Id 4 compares the column with both "-" and null, joined by OR; id 5 joins the same two
		// tests with AND. The typed value is not used for either id.
		if (matchCriteriaId == 4)
		{
			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.or(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
		}
		else if(matchCriteriaId == 5)
		{
			criteria = new Criteria(column, "-", ColumnFilterHandler.getComparator(matchCriteriaId));
			criteria = criteria.and(new Criteria(column, null, ColumnFilterHandler.getComparator(matchCriteriaId)));
		}else{
			criteria = new Criteria(column, this.userTypedValue, ColumnFilterHandler.getComparator(matchCriteriaId));
			// Ids 46 and 47 reuse the comparator's match on the typed value and then negate it.
			if(matchCriteriaId == 46 || matchCriteriaId == 47 ){
				criteria = criteria.negate();
			}
		}
		return criteria;
	}	
	
	/* (non-Javadoc)
	 * @see com.adventnet.sym.adsm.common.server.layout.component.Component#getLdapQuery(com.adventnet.persistence.Row, int, java.util.ArrayList, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle)
	 */
	public String getLdapQuery(Row attribRow,int matchCriteriaId, ArrayList domainList, AdventNetResourceBundle rb){
		
		// Returns an LDAP filter for the attribute's LDAP name, or "" for an unlisted id.
		// columnName here is a local read from the row and does not touch the field of the same
		// name.
		String columnName =(String) attribRow.get("ATTRIB_COLUMN_NAME");
		String ldapName = (String)attribRow.get("ATTRIB_LDAP_NAME");
		
		String ldapQuery = "";
		// The value is escaped before being placed between filter parentheses and wildcards.
		String ldapValue = StrUtil.ldapEscape(this.userTypedValue);
		
		switch(matchCriteriaId){
			
		// For an escaped value v on attribute a: id 1 gives (a=v), 2 and 8 give (a=*v*), 3 gives
		// (!(a=v)), 4 gives (!(a=*)), 5 gives (a=*), 6 gives (a=v*), 7 gives (a=*v) and 9 gives
		// (!(a=*v*)).
		case 1:
			ldapQuery = "(" + ldapName +"=" + ldapValue + ")";
			break;
			
		case 2:
			ldapQuery =  "(" +ldapName + "=*"+ldapValue+"*)" ;
			break;
			
		case 3:
			 ldapQuery = "(!("+ldapName+"="+ldapValue+"))";
			break;
			
		case 4:
			 ldapQuery = "(!("+ ldapName +"=*))";
			break;
			
		case 5:
			 ldapQuery = "("+ ldapName +"=*)";
			break;
			
		case 6:
			 ldapQuery = "("+ ldapName +"="+ldapValue+"*)";
			break;
		
		case 7:
			 ldapQuery = "("+ ldapName +"=*"+ldapValue+")";
			 break;
			 
		case 8:
			 ldapQuery = "(" + ldapName +"=*" + ldapValue + "*)";
			 break;
		case 9:
			ldapQuery = "(!("+ ldapName +"=*"+ldapValue+"*))";
			break;
			
		// Ids 46 and 47 are the negated prefix and suffix forms, (!(a=v*)) and (!(a=*v)).
		case 46:
			 ldapQuery = "(!("+ ldapName +"="+ldapValue+"*))";
			break;
		case 47:
			 ldapQuery = "(!("+ ldapName +"=*"+ldapValue+"))";
			break;
		default:
			break;
		}
		return ldapQuery;
	}
	
	/**
	 * @param userValue the fcOptionList to set
	 */
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		// A null list is ignored, so fcOptionList is never set to null through this setter.
		if(userValue != null)
		{
			this.fcOptionList = userValue;
		}
	}
	
	/**
	 * @param userValue the userTypedValue to set
	 */
	public void setUserTypedValue(String userValue) {
		// A null value is ignored, so the current value stays.
		if(userValue != null)
		{
			this.userTypedValue = userValue;
		}
	}
	/**
	 * @return the fcOptionList
	 */
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;
	}
	
	/**
	 * @return the userTypedValue
	 */
	public String getUserTypedValue() {
		return userTypedValue;
	}

	/**
	 * Rule display shows the typed value if there is one; otherwise it shows the localized
	 * "select" prompt for combo-only fields or "select or specify" for the rest.
	 */
	public String getSelectedValueForRuleDisplay(AdventNetResourceBundle rb){
		String text ="";
		if(this.userTypedValue != null && this.userTypedValue.length() > 0){
			text += this.userTypedValue;
		}
		else if(isOnlyCombo){
			text += rb.getString("admp.mgmt.cont_mgmt.common.input_text.select");// No I18N
		}
		else{
			text += rb.getString("admp.mgmt.fc_layout_common.text_select_or_specify");// No I18N
		}
		return text;
	}
	
	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @param columnName the columnName to set
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * @return the isEdited
	 */
	public boolean isEdited() {
		return isEdited;
	}

	/**
	 * @return the isOnlyCombo
	 */
	public boolean isOnlyCombo() {
		return isOnlyCombo;
	}
	
	/**
	 * @return the isOnlyCombo
	 */
	public boolean getIsOnlyCombo() {
		return isOnlyCombo;
	}

	public boolean getIsSelected() {
		return isSelected;
	}
	
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * @param columnName the column name, checked for OFFICE
	 */
	public void setIsOnlyCombo(String columnName) {
		// The parameter only chooses the branch, while the reference key is built from the
		// columnName field. For example, "OFFICE" gives the key "OFFICES_COMBO" and "DEPARTMENT"
		// gives "DEPARTMENT_COMBO".
		if(columnName.equalsIgnoreCase("OFFICE")){
			this.isOnlyCombo = InputsUtil.getRefValue(this.columnName+"S_COMBO");
		}
		else{
			this.isOnlyCombo = InputsUtil.getRefValue(this.columnName+"_COMBO");
		}
	}
	
	
	 /**
	  * Sorts the given list in place by label and returns the same list, or null for null input. A
	  * sort failure is printed and the list is returned as it stands.
	  */
	 public  static ArrayList<FcOption> sortByDisplayName(ArrayList<FcOption> orgOptionList) throws Exception{

	    	try {
	    		if(orgOptionList == null){
	    			return null;
	    		}
	    		Collections.sort(orgOptionList, new OrgAttributeComparator());

	    	}catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	return orgOptionList;
	    }

	    public static class OrgAttributeComparator implements Comparator<FcOption>{
	    	
	    	/**
	    	 * Compares labels ignoring case, so "beta" and "Alpha" sort as Alpha, beta; a null
	    	 * label makes the sort fail.
	    	 */
	    	public int compare(FcOption option1, FcOption option2){
	    		String s1 = option1.getLabel();
	    		String s2 = option2.getLabel();
	    		return s1.compareToIgnoreCase(s2);
	    	}  
	    }

	/**
	 * Returns one page of localized org attribute names for attribType under "attributeList", plus
	 * the total row count under "count". An empty JSONObject is returned if the lookup yields no
	 * DataObject or throws.
	 */
	public static JSONObject getOrgAttributes(String attribType,AdventNetResourceBundle rb,int range,int startIndex)
	{
		ArrayList attributeList = new ArrayList();
		JSONObject arrtibuteLists = new JSONObject();
		try {
			// range and startIndex limit the fetched rows, while comboAttribsCount returns the
			// full count, so the client can page through the list.
			DataObject dataObj = FcLayoutUtil.comboAttribs(attribType,range,startIndex);
			int count = FcLayoutUtil.comboAttribsCount(attribType);
			if(dataObj != null)
			{
				if(!dataObj.isEmpty())
				{
					Iterator it = null;
					it = dataObj.getRows("ADSMOrgAttributes");

					while (it.hasNext())
					{
						Row r = (Row) it.next();
						String displayName = (String) r.get("ORG_ATTRIB_NAME");
						displayName = rb.getString(displayName);
						attributeList.add(displayName);
					}
				}
				arrtibuteLists.put("attributeList",attributeList);
				arrtibuteLists.put("count",count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return arrtibuteLists;
	}

	/**
	 * Validation checks the typed value as is, untrimmed.
	 */
	@Override
	public String getValueForValidation() {
		return userTypedValue;
	}
}
