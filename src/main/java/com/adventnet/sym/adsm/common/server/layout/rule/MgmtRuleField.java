/*
 * Models one field condition inside a management rule: the field it tests, its match criteria,
 * whether it is the ruling field, its processing order and level, its combining mode, a default
 * component id and a list of AdmpInput values. init and serializeToJsonObject read and write the
 * same JSON keys, so a field can round-trip through JSON. addRow stores the field in a caller's
 * DataObject as one FcFieldsInRuleDetails row, then one input row per AdmpInput that points back
 * at it. When cross-copy properties are given, addRow first remaps the field id to the target
 * template, or drops the field when it is denied or has no counterpart.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtRuleField implements MgmtRuleConstants
{
	/**
	 * These defaults stay in place when the no-arg constructor is used and init is never called.
	 */
	private Long fieldId = 1L;
	private Long ruleFieldId = 1L;
	private int matchCriteriaId = -1;
	private int processingOrder = 1;
	private int processingLevel = 1;
	private String processMatchCriteria = "or";
	/**
	 * Read by init and written by serializeToJsonObject, but addRow never stores it in a row.
	 */
	private Long defaultComponentId = 1L; 

	public void setDefaultComponentId(Long defaultComponentId) {
		this.defaultComponentId = defaultComponentId;
	}

	private Boolean isRulingField = false;
	ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
	
	/**
	 * processingLevel keeps its default of 1 here, and the given input list is kept by reference
	 * rather than copied.
	 */
	public MgmtRuleField(Long fieldId, Long ruleFieldId, int matchCriteriaId, Boolean isRulingField, int processingOrder, String processMachCriteria, ArrayList<AdmpInput> admpInputList)
	{
		this.fieldId = fieldId;
		this.ruleFieldId = ruleFieldId;
		this.matchCriteriaId = matchCriteriaId;
		this.isRulingField = isRulingField;
		this.processingOrder = processingOrder;
		this.processMatchCriteria = processMachCriteria;
		this.admpInputList = admpInputList;
	}
	public MgmtRuleField(Long fieldId, Long ruleFieldId, int matchCriteriaId, Boolean isRulingField, int processingOrder, int processingLevel, String processMatchCriteria, ArrayList<AdmpInput> admpInputList)
	{
	    // Delegates first, so that only processingLevel differs from the seven-argument form.
	    this(fieldId,ruleFieldId,matchCriteriaId,isRulingField,processingOrder,processMatchCriteria,admpInputList );
		this.processingLevel = processingLevel;
	}
	
	public MgmtRuleField()
	{
	}
	
		
	/**
	 * Reads keys in a fixed order, and the first missing or mistyped key throws into the catch.
	 * Fields read before that key keep their new values and later ones keep their old values. For
	 * example, a missing "processingLevel" leaves processMatchCriteria and the input list
	 * unchanged.
	 */
	public void init(JSONObject mgmtRuleFieldObj)
	{	
		try
		{
			this.fieldId = mgmtRuleFieldObj.getLong("fieldId");
		    this.ruleFieldId = mgmtRuleFieldObj.getLong("ruleFieldId");
		    this.matchCriteriaId =  mgmtRuleFieldObj.getInt("matchCriteriaId"); 
		    this.isRulingField = mgmtRuleFieldObj.getBoolean("isRulingField"); 
		    this.processingOrder =  mgmtRuleFieldObj.getInt("processingOrder"); 
			this.processingLevel =  mgmtRuleFieldObj.getInt("processingLevel"); 
		    this.processMatchCriteria =  mgmtRuleFieldObj.getString("processMatchCriteria"); 
            // Optional key; when it is absent, the current value (1 by default) is kept.
            if(mgmtRuleFieldObj.has("defaultComponentId")) {
				this.defaultComponentId =  mgmtRuleFieldObj.getLong("defaultComponentId");
            }
		    
		    // Without "fieldValues" the existing list survives; when the key is present, the list
		    // is replaced rather than appended to.
		    if(mgmtRuleFieldObj.has("fieldValues"))
		    {
			    this.admpInputList = new ArrayList<AdmpInput>();
			    JSONArray admpInputsArray = mgmtRuleFieldObj.getJSONArray("fieldValues");
			    for(int i=0; i<admpInputsArray.length(); i++)
			    {     
			    	AdmpInput admpInput = new AdmpInput(admpInputsArray.getJSONObject(i));
			    	this.admpInputList.add(admpInput);
			    }
		    }
		}
		catch(Exception je)
		{
			je.printStackTrace();
		}
		
	}
	
	/**
	 * Always writes "fieldValues", as an empty array when there are no inputs. An exception stops
	 * filling the object, and what was built so far is still returned.
	 */
	public JSONObject serializeToJsonObject()
	{
		JSONObject mgmtRuleField = new JSONObject();		
		try
	    {		
			mgmtRuleField.put("fieldId", this.fieldId);		    
			mgmtRuleField.put("ruleFieldId", this.ruleFieldId);
			mgmtRuleField.put("matchCriteriaId", this.matchCriteriaId);
			mgmtRuleField.put("isRulingField", this.isRulingField);
			mgmtRuleField.put("processingOrder", this.processingOrder);
			mgmtRuleField.put("processingLevel", this.processingLevel);
			mgmtRuleField.put("processMatchCriteria", this.processMatchCriteria);
			mgmtRuleField.put("defaultComponentId", this.defaultComponentId);

			JSONArray admpInputArray = new JSONArray();
			for(int i=0; i < this.admpInputList.size(); i++)
			{
				AdmpInput admpInput = admpInputList.get(i);
				JSONObject admpInputJsonObject = admpInput.serializeToJsonObject();
				admpInputArray.put(admpInputJsonObject);
			}
			
			mgmtRuleField.put("fieldValues", admpInputArray);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return mgmtRuleField;
	}


		/**
		 * With null crossCopyTemplateProps the field is written under its own id. Otherwise it is
		 * written under the target template's id, or silently skipped. The rule-field row is added
		 * and given its generated id before any input rows, because each input row needs that id.
		 */
		public void addRow(DataObject dataObj, Long ruleId, Hashtable crossCopyTemplateProps) throws Exception
	{
		// Placeholder only; on every path that reaches the row, the cross-copy branch replaces it.
		Long newFieldId=(long)0;
		if(crossCopyTemplateProps != null)
		{							
			// A field listed in CROSS_COPY_DENIED_RULE_FIELDS is not copied at all.
			boolean isCrossCopyDeniedField = Arrays.stream(CROSS_COPY_DENIED_RULE_FIELDS)
				.anyMatch(fieldId::equals);
			if(isCrossCopyDeniedField)
			{
				return;
			}

			// Map the field to its counterpart in the target template; skip it if none exists
			Hashtable fieldDetailsForCrossCopy = (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
			Hashtable crossTemplateCategoryCustomFieldsHash = (Hashtable) crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
			boolean fieldCompatible = false;
			// A direct mapping keyed by the old field id wins. Otherwise the field's custom id is
			// looked up in the target category's custom-field table.
			if(fieldDetailsForCrossCopy.get(this.fieldId) == null)
			{                                            
				Long customId = FcLayoutViewHandler.getCustomIdForFieldId(this.fieldId);
				// A custom id of 0 counts as no custom field, so such a field without a direct
				// mapping is skipped.
				if ( customId!=0 && crossTemplateCategoryCustomFieldsHash.get(customId) != null) {
					fieldCompatible = true;
					newFieldId = (Long) crossTemplateCategoryCustomFieldsHash.get(customId);
				}
			}
			else
			{
				fieldCompatible = true;
				Properties newFieldProps = (Properties) fieldDetailsForCrossCopy.get(this.fieldId);
				newFieldId = (Long) newFieldProps.get("NEW_FIELD_ID");
			}
			if (!fieldCompatible) {
				return;
			}
		}
		Row ruleFieldRow = new Row("FcFieldsInRuleDetails");	    
		ruleFieldRow.set("RULE_ID", ruleId);

		if(crossCopyTemplateProps==null)
		{	
			ruleFieldRow.set("FIELD_ID", this.fieldId);
		}
		else
		{				
			ruleFieldRow.set("FIELD_ID", newFieldId);
		}
		ruleFieldRow.set("MATCH_CRITERIA_ID", this.matchCriteriaId);
		ruleFieldRow.set("IS_RULING_FIELD", this.isRulingField);
		ruleFieldRow.set("PROCESSING_ORDER", this.processingOrder);
		ruleFieldRow.set("PROCESSING_LEVEL", this.processingLevel );
		ruleFieldRow.set("PROCESS_MATCH_CRITERIA", this.processMatchCriteria);		
		dataObj.addRow(ruleFieldRow);
		// Fills generated columns on the row, which makes RULE_FIELD_ID readable on the next line.
		DataAccess.generateValues(ruleFieldRow);
		Long ruleFieldId = (Long)ruleFieldRow.get("RULE_FIELD_ID");
		
		// Each input gets a fresh row already linked to the new RULE_FIELD_ID. AdmpInput receives
		// the name of the multiple-inputs table and its id column.
		for(int i=0; i < this.admpInputList.size(); i++)
		{
			AdmpInput admpInput = this.admpInputList.get(i);
			Row admpInputRow = new Row("FcFieldsInRuleInputDetails");
			admpInputRow.set("RULE_FIELD_ID", ruleFieldId);
			admpInput.addRow(admpInputRow, dataObj, "FcFieldsInRuleMultipleInputs", "RULE_FIELD_SINGLE_INPUT_ID");
		}
	}
	
	public Long getFieldId()
	{
		return this.fieldId;
	}

	/**
	 * Returns the value it was given, not the previous one.
	 */
	public Long setFieldId(Long newFieldId)
	{
		this.fieldId = newFieldId;
		return newFieldId;
	}

	public Long getRuleFieldId()
	{
		return this.ruleFieldId;
	}

	public int getMatchCriteriaId()
	{
		return this.matchCriteriaId;
	}

	public Boolean getIsRulingField()
	{
		return this.isRulingField;
	}
	
	public int getProcessingOrder()
	{
		return this.processingOrder;
	}
	
	public int getProcessingLevel()
	{
		return this.processingLevel;
	}
	
	public String getProcessMatchCriteria()
	{
		return this.processMatchCriteria;
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this field and later calls to
	 * addRow and serialize.
	 */
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		return this.admpInputList;
	}
	
	public void setAdmpInputList(ArrayList<AdmpInput> admpInputList)
	{
		this.admpInputList = admpInputList;
	}	
}
