/*
 * Pre-processing hook that turns an input JSON object, together with the saved criteria, into a
 * new JSON object.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.pre;

import org.json.JSONObject;

public interface PreProcessHook {
    JSONObject process(JSONObject obj, JSONObject savedCriteria) throws Exception;
}
