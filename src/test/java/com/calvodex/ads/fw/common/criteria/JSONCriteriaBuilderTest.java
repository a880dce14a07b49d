package com.calvodex.ads.fw.common.criteria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONCriteriaBuilderTest {

    private static JSONObject leaf(String key, String value) {
        // Logic 111 and condi 1 are fixed for every leaf; only the key and value vary.
        return new JSONObject().put("isArr", false).put("logic", 111).put("key", key).put("value", value).put("condi", 1);
    }

    @Test
    void emptyNestedGroupAfterFirstChildIsSkipped() throws Exception {
        // The empty nested group sits second, between the name leaf and the department leaf.
        JSONObject criteria = new JSONObject().put("isArr", true).put("crit", new JSONArray()
                .put(leaf("ADUser.ADUser.ADUser.name", "Ann"))
                .put(new JSONObject().put("isArr", true).put("logic", 111).put("crit", new JSONArray()))
                .put(leaf("ADUser.ADUser.ADUser.department", "Sales")));

        JSONCriteriaBuilder builder = JSONCriteriaBuilder.fetchCriteriaBuilder(criteria);

        // The first child becomes the builder's own condition and the rest go to its list, so
        // department is list entry 0 only if the empty group added nothing.
        assertEquals("ADUser.ADUser.ADUser.name", builder.getCriteriaParamObj().getCriteriaParamFieldName());
        assertEquals(1, builder.getList().size());
        assertEquals("ADUser.ADUser.ADUser.department", builder.getList().get(0).getCriteriaParamObj().getCriteriaParamFieldName());
    }
}
