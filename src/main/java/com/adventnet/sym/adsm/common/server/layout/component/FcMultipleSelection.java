/*
 * Keeps a list of options for a layout field and fills it from one of two sources: a JSON object
 * holding an "FcOption" array, or the rows of layoutDatatableName whose LAYOUT_FIELD_ID matches
 * the field. Row values and labels are looked up as keys in the field's resource bundle. The same
 * list is written back out in three ways: as JSON by serializeToJSONObject, as new rows by addRow,
 * and as a list of values for the field's first attribute by setAttributesToAD. isUserChangedValue
 * compares this list with another field's list by value, ignoring case and order, after options
 * labelled "appendValue" are removed from both lists. getSelectedFcOptionList calls super.init
 * itself when layoutDatatableName is still empty, because its row query depends on that name.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMultipleSelection extends Component {
	/**
	 * The init methods append to this list and never clear it, so running init twice on one
	 * instance adds every option again. setFcOptionList(ArrayList) swaps in the caller's list
	 * object.
	 */
	ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
	boolean appendValue = false;
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		init(fcLayoutField, new JSONObject());
	}
	
	@Override
	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
		// Runs before the row query below, which builds its criteria from layoutDatatableName.
		super.init(fcLayoutField);
		
		// A non-empty JSON object takes precedence over the data object; an empty one falls
		// through to reading rows.
		if (fcComponentJsonObject.length()>0) {
			init(fcComponentJsonObject);
		}
		else if(dataObject != null){
			
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				
				Iterator it = dataObject.getRows(layoutDatatableName, cri);
				
				while (it.hasNext()) {
					Row r = (Row) it.next();
					// A null VALUE or LABEL becomes ""; otherwise the stored string is used as a
					// resource bundle key, so the option holds the looked-up text rather than the
					// stored key.
					String value = (String) ((String) r.get("VALUE")!=null?fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")):"");
					String label = (String) ((String) r.get("LABEL")!=null?fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")):"");
					// A row is dropped only when both strings are empty; an option with just a
					// label or just a value is kept.
					if(!( (value.equals("")) && (label.equals("")) ))
					{
					boolean isSelected = (Boolean)r.get("IS_SELECTED");
					// Only the label is HTML-decoded; the value is kept as looked up.
					FcOption optionObject = new FcOption(value,ADMPEncoder.decodeHTML(label), isSelected);
					fcOptionList.add(optionObject);
					}
				}
	    	} catch (Exception e) {
	    		// The catch sits outside the loop, so a failing row ends the reading; options
	    		// added before it stay in the list.
	    		e.printStackTrace();
	    	}
		}
		else { // no data object available: log the call stack
			try {
				// Prints the current stack trace to standard error and leaves the option list
				// empty.
				Thread.dumpStack();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}	
		}
	}
	
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			// A missing "FcOption" key, or a missing "value", "label" or "isSelected" key in an
			// entry, throws JSONException. That ends the loop, and options added so far stay in
			// the list.
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i=0;i<fcOptionsJsonArr.length();i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),ADMPEncoder.decodeHTML(fcOptionJsonObj.getString("label")),fcOptionJsonObj.getBoolean("isSelected"));
				/**
				 *  skip options whose value and label are both empty
				 */
				if(!( (fcOption.getValue().equals("")) && (fcOption.getLabel().equals("")) ))
					fcOptionList.add(fcOption);
			}	
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject serializeToJSONObject() {
		JSONObject fcMultipleSelectionJsonObject = new JSONObject();
		try {
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i<fcOptionList.size();i++) {
				FcOption fcOption = fcOptionList.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			// Uses the same "FcOption" key that init(JSONObject) reads.
			fcMultipleSelectionJsonObject.put("FcOption",fcOptionArray);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return fcMultipleSelectionJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		// Adds one row per option, each tied to the parent field's LAYOUT_FIELD_ID; an empty list
		// adds no rows.
		for (int i=0;i<fcOptionList.size();i++) {
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcOption option = fcOptionList.get(i);
			r.set("VALUE", option.getValue());
			r.set("LABEL", option.getLabel());
			r.set("IS_SELECTED", option.getIsSelected());
			dataObj.addRow(r);
		}
	}
	@Override
	
	public boolean isUserChangedValue(FcLayoutField toClientField )
	{
		boolean returnValue = false;
		
		// Expects the other field's component to be an FcMultipleSelection; any other type fails
		// the cast.
		FcMultipleSelection toClientC = (FcMultipleSelection)toClientField.getIComponent();
		ArrayList<FcOption> toClientValue = toClientC.getFcOptionList();
		ArrayList<FcOption> fromClientValue = this.getFcOptionList();
		
		// This component's list is passed first, so isEquals looks up each of its values in the
		// other field's list.
		if(!isEquals(fromClientValue,toClientValue))
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	
	public boolean isEquals(ArrayList<FcOption>ar1,ArrayList<FcOption>ar2)
	{
		// ar11 is only another name for the same list, so the removals below change the callers'
		// lists, here the fcOptionList of both components.
		ArrayList<FcOption>ar11 = ar1;
		for(int i=0;i<ar11.size();i++)
		{
			FcOption dbValueObj = ar11.get(i);
			if(dbValueObj.getLabel().equalsIgnoreCase("appendValue"))
			{
				ar1.remove(dbValueObj);
			}
		}
		ar11 = ar2;
		for(int i=0;i<ar11.size();i++)
		{
			FcOption dbValueObj = ar11.get(i);
			if(dbValueObj.getLabel().equalsIgnoreCase("appendValue"))
			{
				ar2.remove(dbValueObj);
			}
		}
		
		// Sizes are compared only after the "appendValue" options are gone from both lists.
		if(ar1.size()!=ar2.size())
		{
			return false;
		}
		
		// Each value in ar1 must appear in ar2, compared ignoring case. Duplicates are not
		// counted, so with equal sizes [a, a] against [a, b] returns true.
		for(int i=0;i<ar1.size();i++) //ar1 is db value
		{
			boolean isAvailable = false;
			FcOption dbValueObj = ar1.get(i);
			String dbValue = dbValueObj.getValue();
			for(int j=0;j<ar2.size();j++)
			{
				FcOption option = ar2.get(j);
				if(option.getValue().equalsIgnoreCase(dbValue))
				{
					isAvailable = true;
					break;
				}
				
			}
			if(!isAvailable) //this value is missing from the user object
			{
				return false;
			}
		}
		
		return true; //all values are available
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
			Long componentId = userDataField.getComponentId();
			// Only a user field whose component id is 10 replaces the template options; any other
			// id leaves them unchanged.
			if (componentId.intValue() == 10) {
				FcMultipleSelection userC = (FcMultipleSelection) userDataField.getIComponent();
				ArrayList<FcOption> userValue = userC.getFcOptionList();
				logg.log(Level.INFO," User Value updated over the template value for Multiple Selection ");
				// Adopts the user component's list object itself, so both components then share
				// one list.
				setFcOptionList(userValue);
			}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		// Expects at least one attribute; only the first one is set.
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// When creating, an empty list writes null. When modifying, it writes an empty list, so
		// existing values can be cleared.
		if(!(isModification) && hasEmptyValue()) {
			fcAttribute.setAttributeValue(null);
		}
		else {
			ArrayList<String> tempList = new ArrayList<String>();
			for(int i=0;i<fcOptionList.size();i++) {
				FcOption option = fcOptionList.get(i);
				// Every option's value is written, whether or not it is selected.
				tempList.add(option.getValue());
			}
			fcAttribute.setAttributeValue(tempList);
		}
	}
	
	@Override
	public boolean hasEmptyValue() {
		if(fcOptionList.size()==0) {
			return true;
		}
		return false;
	}
	
	@Override
	public void setValuesFromAD( FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue){
	}
	public void setFcOptionList(ArrayList<FcOption> userValue) {
		// A null argument is ignored and the current list is kept.
		if (userValue != null)
			fcOptionList = userValue;
	}
	public ArrayList<FcOption> getFcOptionList() {
		return fcOptionList;

	}
	
	protected ArrayList getSelectedFcOptionList(DataObject dataObject, FcLayoutField fcLayoutField){
		
		ArrayList selectedOptionsList = new ArrayList();
		
		if(dataObject != null){
			
			if(layoutDatatableName.equals("")){
				super.init(fcLayoutField);
			}
			
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			try {
				
				Iterator it = dataObject.getRows(layoutDatatableName, cri);
				
				while (it.hasNext()) {
					Row r = (Row) it.next();
					// Only selected rows are returned, and each one is rebuilt with isSelected set
					// to true.
					boolean isSelected = (Boolean)r.get("IS_SELECTED");
					if(isSelected){
						String value = (String) ((String) r.get("VALUE")!=null?fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("VALUE")):"");
						String label = (String) ((String) r.get("LABEL")!=null?fcLayoutField.getAdventNetResourceBundle().getString((String) r.get("LABEL")):"");
						// Unlike init, the label here is not HTML-decoded.
						FcOption optionObject = new FcOption(value, label, true);
						selectedOptionsList.add(optionObject);
					}
				}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
		}
		return selectedOptionsList;
	}
	
	protected void setFcOptionList(String selectedDN, ArrayList valueList, ArrayList labelList){
		
		if (valueList != null) {
			// A null valueList leaves the current options untouched; otherwise they are all
			// replaced.
			fcOptionList.clear();
			for (int j = 0; j < valueList.size(); j++) {
				FcOption fcOption = null;
				// labelList is indexed in step with valueList, so it needs at least as many
				// entries. Pairs where both strings are empty are skipped.
				if(!((String)valueList.get(j)).equals("") || !((String)labelList.get(j)).equals(""))
				{
					// Selection is an exact, case-sensitive match of selectedDN with the value;
					// every equal value gets selected.
					if (selectedDN.equals((String)valueList.get(j))) {
						fcOption = new FcOption((String)valueList.get(j),(String)labelList.get(j), true);
					} else {
						fcOption = new FcOption((String)valueList.get(j),(String)labelList.get(j), false);
					}
					fcOptionList.add(fcOption);
				}
			}
		}
	}
	
	/**
	 * Returns true when some option in ar1 has the same value as option, ignoring case.
	 */
	public boolean contains(ArrayList<FcOption>ar1,FcOption option)
	{
		boolean isAvailable = false;
		for(int i=0;i<ar1.size();i++) //ar1 is db value
		{
			FcOption dbValueObj = ar1.get(i);
			String dbValue = dbValueObj.getValue();
			if(option.getValue().equalsIgnoreCase(dbValue))
			{
				isAvailable = true;
				break;
			}
		}
		return isAvailable;
	}
	public void setAppendValue(boolean appendValue) {
		this.appendValue = appendValue;
	}
	
	public boolean getAppendValue()
	{
		return appendValue;
	}
	/**
	 * Returns the index of the first option in ar1 whose value matches option's value ignoring
	 * case, or -1 when none does.
	 */
	public int containsAndGetIndex(ArrayList<FcOption>ar1,FcOption option)
	{
		boolean isAvailable = false;
		for(int i=0;i<ar1.size();i++) //ar1 is db value
		{
			FcOption dbValueObj = ar1.get(i);
			String dbValue = dbValueObj.getValue();
			if(option.getValue().equalsIgnoreCase(dbValue))
			{
				return i;
			}
			
		}
		return -1;
	}
}
