/*
 * A select component whose options are SERVER_VALUE/CLIENT_VALUE pairs built from
 * ADSTemplateCompDefaultValues rows, with client labels translated through a resource bundle.
 * Initialising from a DataObject always builds the options. Initialising from layout JSON either
 * reuses its SELECT_FIELDS or, when the provider asks for dynamic data, rebuilds them from the
 * provider's UI component table. Building the options also forces this.value onto an existing
 * option.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponent extends TemplateUIComponent {

	  public JSONArray selectFields;

	 
	  @Override
	  public void init(JSONObject layoutDetailObj) throws Exception{
	    super.init(layoutDetailObj);
		// When the provider asks for dynamic data, the options are rebuilt from current table data
		// instead of the stored layout JSON.
		if (layoutDataProvider.isUpdateDynamicData()) {
			DataObject uicompTableDo=layoutDataProvider.getUIComponentTableDo();
			setSelectFields(uicompTableDo);
		}else {
			selectFields = layoutDetailObj.optJSONArray("SELECT_FIELDS");
		}
	  }

	  @Override
	  public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
	    super.init(dataObject, fieldGroupId);
	    setSelectFields(dataObject);
	  }

	  private void setSelectFields() {
	    setSelectFields();
	  }
	  
	  private void setSelectFields(DataObject selectValuesDO) {
	    try {
	    	// Only the SELECT_FIELDS array is kept from the wrapper object. A failure is logged
	    	// and leaves the previous options in place.
	    	selectFields = getSelectFields(dataType,selectValuesDO).optJSONArray("SELECT_FIELDS");
	    } catch (Exception e) {
	      LOGGER.log(Level.INFO, "setSelectFields()", e);
	    }

	  }

	  @Override
	  public JSONObject toJSON() {
	    JSONObject result = super.toJSON();
	    try {
	      result.put("IS_COMPONENT", true);
	      result.put("SELECT_FIELDS", selectFields);
	    } catch (JSONException e) {
	      LOGGER.log(Level.INFO, e.getMessage(), e);
	    }
	    return result;
	  }

	  private JSONObject getSelectFields(Long dataType) throws Exception {
			// Loads candidate rows by paramName through lite persistence, then filters them by
			// component id in the overload below.
			Criteria criteria= new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","PARAM_NAME"), this.paramName, 0);
			DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues",criteria);
			return getSelectFields(dataType,selectValuesDO);
	  }
 
	  private JSONObject getSelectFields(Long dataType,DataObject selectValuesDO) throws Exception {
			 JSONObject selectCompData = new JSONObject();
			 JSONArray selectFields = new JSONArray();
			 final String SERVER_VALUE = "SERVER_VALUE";
			 final String CLIENT_VALUE = "CLIENT_VALUE";
			 
			 // Falls back to the global bundle when this component has no bundle of its own.
			 ResourceBundle rb = (this.rb != null) ? this.rb : I18N.getInstance().getBundle();
			 boolean isSelectedValuesAvailable = false;
			 Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"), this.uiComponentDefinitionId ,0);
		     Iterator<Row> rows =  selectValuesDO.getRows("ADSTemplateCompDefaultValues",criteria);
		     
		     // If no rows belong to this component, rows with a null component id act as shared
		     // defaults.
		     if(!rows.hasNext()){
				criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"), null ,0);
		        rows =  selectValuesDO.getRows("ADSTemplateCompDefaultValues",criteria);
		     }
		     
		     while(rows.hasNext()){
		    	 Row row = rows.next();
		    	 selectFields.put( new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String)row.get(CLIENT_VALUE))));
		    	 // Matching uses equals on the raw column object, so it holds only when the types
		    	 // agree. With options "A" and "B" and a value of "C", nothing matches, so the
		    	 // value becomes "A".
		    	 if(!isSelectedValuesAvailable && value != null && value.equals(row.get(SERVER_VALUE))){
		    		 isSelectedValuesAvailable = true;
		    	 }
		     }
			 
		     // fall back to the first option when the current value is not among them
		     if ((value == null || !isSelectedValuesAvailable) && selectFields.length() > 0){
		     	this.value = selectFields.getJSONObject(0).getString(SERVER_VALUE);
			 }
		     
		     // Wrapped in an object under SELECT_FIELDS, which setSelectFields unwraps.
		     selectCompData.put("SELECT_FIELDS", selectFields);
			 return selectCompData;
	  }
}
