/*
 * Holds an ordered list of FcRecipientFilterField conditions for a layout field and turns them
 * into directory attribute values and a readable criteria pattern. One of three init paths fills
 * the list: rows of layoutDatatableName already present in a given DataObject, a database query
 * sorted on PROCESSING_ORDER, or the "filterFieldVals" array of a JSON object.
 * serializeToJSONObject writes the list back in that same JSON shape. getFilterQuery threads one
 * Hashtable through every condition in list order, and setAttributesToAD copies its two entries
 * onto the field's attributes. Exceptions while loading or saving are printed and otherwise
 * swallowed, leaving whatever was loaded so far.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcRecipientFilter extends Component {

	/**
	 * Localized bundle fetched in the constructor; this class uses it only for the and/or words in
	 * getCriteriaPatternValue.
	 */
	public AdventNetResourceBundle rb = null;
	/**
	 * Conditions in list order. The init paths append to this list and never clear it, so running
	 * init twice duplicates the entries.
	 */
	private ArrayList<FcRecipientFilterField> filterFieldList = new ArrayList<FcRecipientFilterField>();

	public FcRecipientFilter(){

		rb = ResourceBundleMgr.getInstance().getBundle();
	}

	public void init(FcLayoutField fcLayoutField){

		init(fcLayoutField, new JSONObject());
	}

	public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){

		try{

			// A supplied DataObject is filtered in memory by LAYOUT_FIELD_ID without re-sorting,
			// so its row order is kept. Without a DataObject, loading falls back to the JSON or
			// database path.
			if(dataObject != null){

				super.init(fcLayoutField);

				Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);

				Iterator it = dataObject.getRows(layoutDatatableName, cri);

				if(it != null){

					init(it, fcLayoutField);
				}



			}else{
				init(fcLayoutField, fcComponentJsonObject);

			}
		}catch(Exception e){
			e.printStackTrace();

		}
	}

	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject){

		super.init(fcLayoutField);

		// An empty JSON object means there is no client data, so the conditions are read from the
		// database instead.
		if(fcComponentJsonObject.length() == 0){

			SelectQuery query = new SelectQueryImpl(Table.getTable(layoutDatatableName));
			query.addSelectColumn(Column.getColumn(layoutDatatableName, "*"));
			// Sorting here puts filterFieldList in processing order, and getCriteriaPatternValue
			// numbers the conditions by their position in that list.
			query.addSortColumn(new SortColumn(layoutDatatableName, "PROCESSING_ORDER", true));
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
			query.setCriteria(cri);

			try {

				DataObject dataObject = CommonUtil.getPersistence().get(query);
				if(!dataObject.isEmpty()){
					Iterator it = dataObject.getRows(layoutDatatableName);
					init(it, fcLayoutField);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}	

		}else{

			init(fcComponentJsonObject);

		}

	}

	private void init(Iterator it, FcLayoutField fcLayoutField){

		while(it.hasNext()){
			Row r = (Row)it.next();
			FcRecipientFilterField filterField = new FcRecipientFilterField();
			filterField.init(r, fcLayoutField);
			filterFieldList.add(filterField);
		}
	}

	/**
	 * Reads each entry of "filterFieldVals" into a new condition and appends them in array order.
	 * A missing key throws, is only printed, and leaves the list as it was. Unlike the other
	 * public init paths, this one does not call super.init.
	 */
	public void init(JSONObject fcComponentJsonObject){

		try{

			JSONArray fcFilterFieldArray = fcComponentJsonObject.getJSONArray("filterFieldVals");
			for(int i=0; i<fcFilterFieldArray.length(); i++){
				JSONObject fcFilterFieldJsonObj = fcFilterFieldArray.getJSONObject(i);
				FcRecipientFilterField filterField = new FcRecipientFilterField();
				filterField.init(fcFilterFieldJsonObj);
				filterFieldList.add(filterField);

			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Emits {"filterFieldVals": [...]} in list order, which is the shape init(JSONObject) reads
	 * back.
	 */
	public JSONObject serializeToJSONObject(){


		JSONObject fcRecipientFilterJsonObject = new JSONObject();

		try{

			JSONArray fcFilterFieldArray = new JSONArray();

			for(int i=0; i<filterFieldList.size(); i++){
				FcRecipientFilterField filterField = filterFieldList.get(i);
				JSONObject fcFilterFieldJsonObj = filterField.serializeToJsonObject();
				fcFilterFieldArray.put(fcFilterFieldJsonObj);
			}

			fcRecipientFilterJsonObject.put("filterFieldVals", fcFilterFieldArray);

		}catch(JSONException e){
			e.printStackTrace();
		}

		return fcRecipientFilterJsonObject;

	}

	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		for(int i=0; i<filterFieldList.size(); i++){

			// Each condition gets its own row tied to the field's LAYOUT_FIELD_ID, and the
			// condition fills in the rest through its own addRow.
			Row r = new Row(layoutDatatableName);
			r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
			FcRecipientFilterField filterField = filterFieldList.get(i);
			try {
				filterField.addRow(r, dataObj);

			} catch (Exception e) {
				// A failing condition is printed and skipped, so the remaining conditions are
				// still passed on.
				e.printStackTrace();
			}
		}


	}

	public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {


		// Returns true without touching dataObj or errorHandler.
		return true;
	}

	public void applyTemplate(FcLayoutField userDataField) 
	{
		Long componentId = userDataField.getComponentId();
		// Only a user field with component id 78 is treated as a recipient filter. Other ids keep
		// the template's conditions and never reach the cast.
		if( componentId.intValue() == 78)
		{
			FcRecipientFilter userC = (FcRecipientFilter) userDataField.getIComponent();
			this.setFilterFieldList(userC.getFilterFieldList());
			logg.log(Level.INFO, " User Value updated over the template value for Reject Messages  ");
		}
	}
	
	public boolean isUserChangedValue(FcLayoutField toClientField){

		boolean returnValue = false;

		FcRecipientFilter toClientC = (FcRecipientFilter)toClientField.getIComponent();
		ArrayList<FcRecipientFilterField> clientFilterFieldList = toClientC.getFilterFieldList();


		// Different counts mean a change. With equal counts, conditions are compared pairwise by
		// position, and the first changed one ends the loop. Two empty lists count as unchanged.
		if(clientFilterFieldList.size() != filterFieldList.size()){

			returnValue = true;

		}else if(filterFieldList.size()>0){

			for(int i=0; i<filterFieldList.size(); i++){

				FcRecipientFilterField filterField = filterFieldList.get(i);
				returnValue = filterField.isUserChangedValue(clientFilterFieldList.get(i));
				if(returnValue == true){
					break;
				}

			}
		}

		return returnValue;
	}

	public boolean hasEmptyValue(){

		if(filterFieldList.size() == 0){    
			return true;
		}
		return false;

	}

	public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails){

		try{
			// A missing or non-boolean RECIPIENT_FILTER key throws, is printed, and leaves the
			// authorization flag as it was.
			fcLayoutField.setIsAuthorized(authorizationDetails.getBoolean("RECIPIENT_FILTER"));	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification){

		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute;


		Hashtable hash = getFilterQuery();

		for(int i=0; i<fcAttributesList.size(); i++){

			fcAttribute = fcAttributesList.get(i);
			String ldapName = fcAttribute.getAttribLdapName();

			// The msExchQueryFilter attribute (matched ignoring case) takes the ATTRIB_VALUE
			// entry, and every other attribute takes LDAP_ATTRIB_VALUE. An empty entry becomes
			// null, so an empty condition list clears every attribute.
			if(ldapName.equalsIgnoreCase("msExchQueryFilter")){
				String attribVal = (String)hash.get("ATTRIB_VALUE");
				if(!attribVal.equalsIgnoreCase("")){
					fcAttribute.setAttributeValue(attribVal);	
				}else{
					fcAttribute.setAttributeValue(null);
				}
			}else{

				String ldapAttribVal = (String)hash.get("LDAP_ATTRIB_VALUE");

				if(!ldapAttribVal.equalsIgnoreCase("")){
					fcAttribute.setAttributeValue(ldapAttribVal);	
				}else{
					fcAttribute.setAttributeValue(null);
				}

			}

		}
	}


	/**
	 * Both keys start as empty strings. Each condition receives the hash returned by the one
	 * before it and returns the hash passed on, so the result depends on list order. With no
	 * conditions, both entries stay empty.
	 */
	public Hashtable getFilterQuery(){

		String attribVal = "", ldapAttribVal = "";
		Hashtable attribValueHash = new Hashtable();
		attribValueHash.put("ATTRIB_VALUE", attribVal);
		attribValueHash.put("LDAP_ATTRIB_VALUE", ldapAttribVal);

		if(filterFieldList.size()>0){

			for(int i=0; i<filterFieldList.size(); i++){

				FcRecipientFilterField filterField = filterFieldList.get(i);
				attribValueHash = filterField.getAttribValue(attribValueHash);

			}

		}

		return attribValueHash;
	}

	public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop){

	}

	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue){

	}

	public String getCriteriaPatternValue(){

		// Builds a nested pattern numbered by list position, using the localized words. With three
		// conditions whose second operator is and and third is or, the pattern is "(1 and 2)"
		// after i=1 and "((1 and 2) or 3)" after i=2. The first condition's operator is never
		// read, and any operator other than and counts as or.
		String criteriaPatternValue = "1";
		for(int i=1; i<filterFieldList.size(); i++){

			FcRecipientFilterField filterField = filterFieldList.get(i);
			String conditionOperator = filterField.getConditionOperator();
			if(conditionOperator.equalsIgnoreCase("and")){
				criteriaPatternValue = criteriaPatternValue + " " + rb.getString("admp.mgmt.fc_layout.component_text.and");
			}else{
				criteriaPatternValue = criteriaPatternValue + " " + rb.getString("admp.mgmt.fc_layout.component_text.or");
			}

			criteriaPatternValue = criteriaPatternValue + " " + (i+1);
			criteriaPatternValue = "(" + criteriaPatternValue + ")";

		}

		// With zero or one condition the loop never runs, so the result is "(1)" in both cases.
		if(criteriaPatternValue.equalsIgnoreCase("1")){
			criteriaPatternValue = "(1)";
		}

		return criteriaPatternValue;
	}

	/**
	 * Returns the live list, not a copy, and applyTemplate and isUserChangedValue work on it
	 * directly.
	 */
	public ArrayList<FcRecipientFilterField> getFilterFieldList(){
		return filterFieldList;
	}

	/**
	 * Stores the given list itself, so after applyTemplate the template and user components hold
	 * the same list.
	 */
	public void setFilterFieldList(ArrayList<FcRecipientFilterField> filterFieldList){
		this.filterFieldList=filterFieldList;
	}

}
