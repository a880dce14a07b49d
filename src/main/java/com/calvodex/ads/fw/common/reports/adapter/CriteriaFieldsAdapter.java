/*
 * Lists the fields of a report that can be used in filter criteria. Each field must be clickable
 * and filterable and must not be hidden. For each such field it adds the field key, localized
 * title, client type IDs and value options to AVAILABLE_FIELDS in the given response, which it
 * then returns.
 */
package com.calvodex.ads.fw.common.reports.adapter;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.reports.util.FieldsUtil;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaFieldsAdapter implements ReportsResponseAdapter {

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, JSONObject resJSON) throws Exception {
		ADSResourceBundle i18n=I18N.getInstance().getBundle();
		
		Long reportId = reqJSON.getLong("REPORT_ID");

		JSONArray availableFields = new JSONArray();	
        JSONObject field;
		List<? extends ReportsFieldInfo> allFields = FieldsUtil.getTableFields(reportId);
		// The value-options DataObject is loaded once and then reused for each field's lookup in
		// the loop.
		DataObject adsFieldValueOptionsDO = LogtypeFieldUtil.getFieldTypeDataobject();

        for (ReportsFieldInfo fieldValue : allFields) {
		 	ReportsFieldInfo fieldInfo = fieldValue;			
			// A field is skipped if any one of these three checks fails.
			if (!fieldInfo.isClickable() || !fieldInfo.isFilterable() || fieldInfo.isHidden()) {
				continue;
			}
			field = new JSONObject();
			// Both id and value are the field key; the numeric field id is not sent to the client.
			field.put("id", fieldInfo.getFieldKey());
			field.put("value", fieldInfo.getFieldKey());
			field.put("title", i18n.getString(fieldInfo.getDisplayName()));
            field.put("type", fieldInfo.getFieldTypeClientID());
			field.put("runTimeType", fieldInfo.getRunTimeTypeClientID());
			field.put("valueOptions", ReportsUtil.getFieldValue(fieldInfo.getFieldKey(),adsFieldValueOptionsDO));
			availableFields.put(field);
		}
		resJSON.put("AVAILABLE_FIELDS", availableFields);
	    return resJSON;
    }

	@Override
	public JSONObject getModifiedResponse(JSONObject reqJSON, DataObject dataObject, JSONObject resJSON) throws Exception {
		return null;
	}
}
