/*
 * Maps fields by name without regard to case, so "firstName" and "FIRSTNAME" share one slot and a
 * later add replaces the earlier field. add returns true so it can serve as a collector
 * accumulator, and getColumns and toJSON map over the values.
 */
package com.calvodex.ads.fw.common.api.rest.resource;

import com.adventnet.ds.query.Column;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.tomcat.util.collections.CaseInsensitiveKeyMap;
import org.json.JSONArray;

public class APIResourceFields extends CaseInsensitiveKeyMap<APIResourceField> {
    public boolean add(APIResourceField value) {
        super.put(value.getName(), value);
        return true;
    }

    @Override
    public APIResourceField get(Object key) {
        return super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    /**
     * A null or empty argument is a no-op; otherwise each field is added in turn, replacing any
     * field that has the same name.
     */
    public void addAll(APIResourceFields values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        for (APIResourceField field : values.values()) {
            add(field);
        }
    }

    public List<Column> getColumns() {
        return this.values().stream().map(APIResourceField::getColumn).collect(Collectors.toList());
    }

    public JSONArray toJSON() {
        JSONArray jsonArray = new JSONArray();
        for (APIResourceField field : this.values()) {
            jsonArray.put(field.toJSON());
        }
        return jsonArray;
    }
}
