/*
 * Models one field group of a layout: a list of fields plus the group's id, parent sub-tab id,
 * name, description, sequence, and hidden and single-column flags. A group is built either from
 * persistence data, with its fields loaded by FcLayoutViewHandler, or empty and then filled by
 * init from JSON. serializeToJsonObject writes exactly the keys that init reads. addRow turns the
 * group into a row for the FcLayoutFieldGroups table. FcLayoutCommonUtil reads the hidden flag and
 * the field list to judge whether a layout is customized.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLayoutFieldGroup implements FcLayoutPart , FcLayoutRhsConstants,FcLayoutConstants{

	/**
	 * Both ids default to 1 until a constructor, init or a setter assigns them.
	 */
	private Long fieldGroupId = 1L;
	private Long subTabId = 1L;
	/**
	 * Resource bundle for localized text. The no-arg constructor uses it to give a new group a
	 * localized placeholder name.
	 */
	AdventNetResourceBundle rb = null;
	private String fieldGroupName = "";
	private String description = "";
	private Integer fieldGroupSeq = 1;
	private Boolean isHidden = false;
	private Boolean isSingleColumn = false;
	/**
	 * Null after the no-arg constructor until init runs. serializeToJsonObject and
	 * getOrderedFcLayoutFieldsList call size() on it, so they need init or the full constructor to
	 * run first.
	 */
	private ArrayList<FcLayoutField> fcLayoutFieldsList;

	public FcLayoutFieldGroup() { 
		rb = ResourceBundleMgr.getInstance().getBundle();  
		fieldGroupName = rb.getString("admp.common.input_text.untitledd");
	}

	public FcLayoutFieldGroup(DataObject dataObj, Long fieldGroupId, Long subTabId, String fieldGroupName, String description, 
			Integer fieldGroupSeq, Boolean isHidden, Boolean isSingleColumn, AdventNetResourceBundle rb, String domainName) { 
		this.rb = rb;
		this.fieldGroupId = fieldGroupId;
		this.subTabId = subTabId;
		this.fieldGroupName = fieldGroupName;
		this.description = description;
		this.fieldGroupSeq = fieldGroupSeq;
		this.isHidden = isHidden;
		this.isSingleColumn = isSingleColumn;
		// Fields are loaded by this group's id, so the id must be assigned before this call.
		fcLayoutFieldsList = FcLayoutViewHandler.getFcRhsFieldsList(dataObj, this.fieldGroupId, rb, domainName);
	}
	
	/**
	 * A missing or wrongly typed key throws JSONException, which is only printed. Values read
	 * before the failing key stay set, and later members keep their previous values.
	 */
	public void init(JSONObject fcLayoutFieldGroupJsonObj) {
		try {
			this.fieldGroupId = fcLayoutFieldGroupJsonObj.getLong("fieldGroupId");
			this.subTabId = fcLayoutFieldGroupJsonObj.getLong("subTabId");
			this.fieldGroupName = fcLayoutFieldGroupJsonObj.getString("fieldGroupName");
			this.description = fcLayoutFieldGroupJsonObj.getString("description");
			this.fieldGroupSeq = fcLayoutFieldGroupJsonObj.getInt("fieldGroupSeq");
			this.isHidden = fcLayoutFieldGroupJsonObj.getBoolean("isHidden");
			this.isSingleColumn = fcLayoutFieldGroupJsonObj.getBoolean("isSingleColumn");
			
			// A fresh list replaces any earlier one, so calling init again does not append to old
			// fields.
			this.fcLayoutFieldsList = new ArrayList<FcLayoutField>();
			// Each element is parsed into a new FcLayoutField in array order, so the list keeps
			// the JSON order rather than attribute-sequence order.
			JSONArray fcLayoutFieldArr = fcLayoutFieldGroupJsonObj.getJSONArray("FcRhsLayoutField");
			for(int i=0;i<fcLayoutFieldArr.length();i++){
				JSONObject fcLayoutFieldObj = fcLayoutFieldArr.getJSONObject(i);
				FcLayoutField fcLayoutField = new FcLayoutField();
				fcLayoutField.init(fcLayoutFieldObj);
				fcLayoutFieldsList.add(fcLayoutField);
			}
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	public JSONObject serializeToJsonObject() {
		JSONObject fcLayoutFieldGroup = new JSONObject();
		try{
			fcLayoutFieldGroup.put("fieldGroupId",fieldGroupId);
			fcLayoutFieldGroup.put("subTabId",subTabId);
			fcLayoutFieldGroup.put("fieldGroupName",fieldGroupName);
			fcLayoutFieldGroup.put("description",description);
			fcLayoutFieldGroup.put("fieldGroupSeq",fieldGroupSeq);
			fcLayoutFieldGroup.put("isHidden",isHidden);
			fcLayoutFieldGroup.put("isSingleColumn",isSingleColumn);
			
			JSONArray fcRhsLayoutFieldArray = new JSONArray();
			for(int i=0; i<this.fcLayoutFieldsList.size(); i++){
				FcLayoutField fcLayoutField = this.fcLayoutFieldsList.get(i);
				JSONObject fcLayoutFieldGroupJsonObject = fcLayoutField.serializeToJsonObject();
				fcRhsLayoutFieldArray.put(fcLayoutFieldGroupJsonObject);
			}

			// Stored under the same key that init reads back.
			fcLayoutFieldGroup.put("FcRhsLayoutField",fcRhsLayoutFieldArray);

		}catch(JSONException e){
			e.printStackTrace();
		}
		return fcLayoutFieldGroup;

	}

	/**
	 * The sub-tab id is copied from the given parent row, not from this.subTabId. Neither the
	 * group id nor the group's fields are written here.
	 */
	public Row addRow(Row fcSubTabRow){
		Row r = new Row("FcLayoutFieldGroups");
		r.set(SUB_TAB_ID,fcSubTabRow.get(SUB_TAB_ID));
		r.set(FIELD_GROUP_NAME,this.fieldGroupName);
		r.set(DESCRIPTION,this.description);
		r.set("FIELD_GROUP_SEQ",this.fieldGroupSeq);
		r.set("IS_HIDDEN",this.isHidden);
		r.set("IS_SINGLE_COLUMN",this.isSingleColumn);
		return r;
	}

	public Long getFieldGroupId() {
		return fieldGroupId;
	}

	public Long getSubTabId() {
		return subTabId;
	}

	public String getFieldGroupName() {
		return fieldGroupName;
	}

	public Boolean getIsHidden() {
		return isHidden;
	}

	public Boolean getIsSingleColumn() {
		return isSingleColumn;
	}

	public ArrayList<FcLayoutField> getFcLayoutFieldsList() {
		return fcLayoutFieldsList;
	}
	/**
	 * Sorts the field list in place by increasing attribute sequence and returns it.
	 */
	public ArrayList<FcLayoutField> getOrderedFcLayoutFieldsList(){
		ArrayList<FcLayoutField> fcLayoutFieldList = this.fcLayoutFieldsList;
		// This is an exchange sort. For each position i, every later element with a smaller
		// sequence is swapped in, so the minimum of the rest ends up at i. For example, sequences
		// [3,1,2] become [1,3,2] after i=0 and [1,2,3] after i=1. The sort is not stable:
		// [2a,2b,1] becomes [1,2b,2a].
		for(int i=0;i<fcLayoutFieldList.size()-1;i++){
			for(int j=i+1; j< fcLayoutFieldList.size();j++){
				FcLayoutField field1 = fcLayoutFieldList.get(i);
				FcLayoutField field2 = fcLayoutFieldList.get(j);
				if(field1.getAttribSeq()>field2.getAttribSeq()){
					fcLayoutFieldList.set(i, field2);
					fcLayoutFieldList.set(j, field1);
				}
			}
		}
		return fcLayoutFieldList;
	}

	public void setFieldGroupId(Long fieldGroupId) {
		this.fieldGroupId = fieldGroupId;
	}

	public void setSubTabId(Long subTabId) {
		this.subTabId = subTabId;
	}

}
