/*
 * Adds criteria-builder fields that are backed by an application attribute. It wraps another
 * CriteriaFieldService and calls it in both methods. addFieldEntriesQuery widens the wrapped
 * service's query with the attribute and application tables. setFieldValues then reads those
 * joined rows back out of the resulting DataObject to fill the field's JSON, so the two methods
 * must be used on the same query result.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.service.fieldService.decorators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;

import org.json.JSONObject;

public class APFCriteriaAttributeField extends APFCriteriaFieldDecorator {

	/**
	 * Type id for attribute-backed fields; the wrapped service still handles every type id,
	 * including this one.
	 */
	private static final int ATTRIBUTE_FIELD_TYPE_ID = 2;

	public APFCriteriaAttributeField(CriteriaFieldService criteriaFieldService) {
		super(criteriaFieldService);
	}

	@Override
	public SelectQuery addFieldEntriesQuery(SelectQuery query) {
		// The wrapped service's query comes first, so the joins below can start from its
		// ADSCriteriaFields table.
		query = criteriaFieldService.addFieldEntriesQuery(query);
		
		query.addJoin(new Join("ADSCriteriaFields", "APFCriteriaFieldVsAttributes", new String[] { "FIELD_ID" }, new String[] { "FIELD_ID" }, 1));
		query.addJoin(new Join("APFCriteriaFieldVsAttributes", "APFAttributes", new String[] { "ATTRIBUTE_ID" }, new String[] { "ATTRIBUTE_ID" }, 1));
		query.addJoin(new Join("APFAttributes", "APFAppVsEntity", new String[] { "APP_ENTITY_ID" }, new String[] { "APP_ENTITY_ID" }, 1));
		query.addSelectColumn(new Column("APFCriteriaFieldVsAttributes", "*"));
		query.addSelectColumn(new Column("APFAttributes", "DISPLAY_NAME"));
		query.addSelectColumn(new Column("APFAttributes", "ATTRIBUTE_ID"));
		query.addSelectColumn(new Column("APFAttributes", "ATTRIBUTE_NAME"));
		query.addSelectColumn(new Column("APFAttributes", "ATTRIBUTE_TABLE_NAME"));
		query.addSelectColumn(new Column("APFAttributes", "ATTRIBUTE_COLUMN_NAME"));
		query.addSelectColumn(new Column("APFAttributes", "APP_ENTITY_ID"));
		//Add entityVsApp datas
		addEntityVsAppQuery(query);
		
		return query;
	}
	
	@Override
	public void setFieldValues(DataObject dataObject, Row fieldRow, JSONObject fieldObj, Integer fieldTypeId, boolean shouldRetrieveApplyValues) throws Exception {
		// A null fieldTypeId throws NullPointerException here, because the switch unboxes it.
		switch (fieldTypeId) {
			case ATTRIBUTE_FIELD_TYPE_ID -> {
				Row mappingRow = dataObject.getRow("APFCriteriaFieldVsAttributes", fieldRow);
				// A field with no attribute mapping gets no attribute keys, but it still reaches
				// the wrapped service below.
				if (mappingRow != null) {
					Row attributeRow = dataObject.getRow("APFAttributes", mappingRow);
					fieldObj.put("title", attributeRow.get("DISPLAY_NAME").toString());
					String prefix = getPrefixForFieldName(dataObject, attributeRow);
					// The application name is the prefix, so app "hr" with attribute "dept" gives
					// "hr_dept".
					fieldObj.put("fieldName", prefix + attributeRow.get("ATTRIBUTE_NAME"));
					
					if(shouldRetrieveApplyValues) {
						fieldObj.put("tableName", attributeRow.get("ATTRIBUTE_TABLE_NAME"));
						fieldObj.put("columnName", attributeRow.get("ATTRIBUTE_COLUMN_NAME"));
					}
					
					//APP details required for UI
					setAppDetailsForUI(dataObject, attributeRow, fieldObj);
				}
			}
			default -> {
			}
		}
		// This runs for every type id, after any attribute keys have been set.
		criteriaFieldService.setFieldValues(dataObject, fieldRow, fieldObj, fieldTypeId, shouldRetrieveApplyValues);
	}

}
