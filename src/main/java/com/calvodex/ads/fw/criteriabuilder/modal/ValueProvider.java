/*
 * Declares what a field's value handler supplies: field metadata, validation of a value into a
 * ResultModel, and saving to and reading back from a persistence DataObject.
 */
package com.calvodex.ads.fw.criteriabuilder.modal;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public interface ValueProvider {
    Object getFieldMeta(JSONObject custom) throws Exception;
    ResultModel validateValue(Object value, JSONObject fieldInfo) throws Exception;
    void save(DataObject DO, Object value, Long criteriaGroupId);
    Object getSaved(DataObject filterDo, Row filterRow);
}
