/*
 * Holds one user's attribute data objects keyed by attribute id. It exposes them as JSON of
 * display values keyed by the id as a string, or as a fresh map of raw values keyed by id.
 */
package com.calvodex.wsmfw.apf.applications.entity.user;

import com.calvodex.wsmfw.apf.applications.attributes.dataTypes.APFAttributeDataObject;
import com.calvodex.wsmfw.apf.applications.entity.APFEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class APFUser extends APFEntity {
    private HashMap<Long, APFAttributeDataObject> values = new HashMap<>();
    private Long userId;

    public APFUser(Long userId) {
        this.userId = userId;
    }

    public void putValue(Long attributeId, APFAttributeDataObject data) {
        values.put(attributeId, data);
    }

    public APFAttributeDataObject getValue(Long attributeId) { return this.values.get(attributeId); }

    /**
     * Expects the id to be present. Otherwise getValue returns null and this call throws
     * NullPointerException.
     */
    public String getDisplayValue(Long attributeId) { return getValue(attributeId).getDisplayValue(); }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for(Map.Entry<Long, APFAttributeDataObject> entry : values.entrySet()) {
            Object displayValue = entry.getValue().getDisplayValue();
            // A null display value is stored as JSONObject.NULL so the key still appears in the
            // output. Putting plain null into an org.json object would drop the key instead.
            json.put(entry.getKey().toString(), (displayValue == null) ? JSONObject.NULL : displayValue);
        }
        return json;
    }

    public Long getUserID() { return userId; }

    /**
     * Returns the map's live key set, not a copy, so removing an id through it also removes that
     * value.
     */
    public Set<Long> getAttributeIds() { return values.keySet(); }

    public HashMap<Long, Object> getAttributeIDVsValueMap() {
        HashMap<Long, Object> hashMap = new HashMap<Long, Object>();
        for(Map.Entry<Long, APFAttributeDataObject> entry : values.entrySet()) {
            Object value = entry.getValue().getValue();
            hashMap.put(entry.getKey(), value);
        }
        return hashMap;
    }
}
