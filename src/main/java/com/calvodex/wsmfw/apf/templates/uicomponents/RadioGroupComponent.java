/*
 * A radio group component whose options are a JSON array of SERVER_VALUE/CLIENT_VALUE pairs. The
 * options come either from the layout JSON or from ADSTemplateCompDefaultValues rows in the given
 * DataObject, and toJSON sends them under RADIO_FIELDS.
 */
package com.calvodex.wsmfw.apf.templates.uicomponents;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.TemplateUIComponent;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends TemplateUIComponent {

    public JSONArray radioFields;

    @Override
    public void init(DataObject dataObject, Long fieldGroupId) throws Exception {
        super.init(dataObject, fieldGroupId);
        setRadioFields(dataObject);
    }

    @Override
    public void init(JSONObject layoutDetailObj) throws Exception {
        super.init(layoutDetailObj);
        // optJSONArray yields null when RADIO_FIELDS is absent or is not an array.
        radioFields = layoutDetailObj.optJSONArray("RADIO_FIELDS");
    }

    private void setRadioFields(DataObject dataObject) {
    	
    	final String SERVER_VALUE = "SERVER_VALUE";
    	final String CLIENT_VALUE = "CLIENT_VALUE";
    	
    	try{
    	this.radioFields = new JSONArray();
    	// Rows for this component are used first; if there are none, rows with a null component id
    	// serve as shared defaults.
    	Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"), this.uiComponentDefinitionId ,0);
        Iterator<Row> rows = dataObject.getRows("ADSTemplateCompDefaultValues",criteria);
        
        if(!rows.hasNext()){
		criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues","TEMPLATE_COMP_UNIQUE_ID"), null ,0);
        rows = dataObject.getRows("ADSTemplateCompDefaultValues",criteria);
        }
        
        while(rows.hasNext()){
            Row row = rows.next();
            // CLIENT_VALUE is a resource key translated through rb. If a lookup fails, the catch
            // keeps only the options added before it.
            this.radioFields.put( new JSONObject().put(SERVER_VALUE, row.get(SERVER_VALUE)).put(CLIENT_VALUE, rb.getString((String)row.get(CLIENT_VALUE))));
        }
        
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        try {
            // With org.json, putting a null radioFields removes the key rather than storing null.
            result.put("RADIO_FIELDS", radioFields);
            result.put("IS_COMPONENT", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
