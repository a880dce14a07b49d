package com.calvodex.ads.fw.common.logtypefields;

import org.json.JSONObject;

/**
 * Gives the values a search field can take (the VALUE_PROVIDER_CLASS of the field), keyed by the
 * name of the option list.
 */
public interface FieldValueProvider {

    JSONObject getValueList(Long fieldId) throws Exception;
}
