/*
 * JSONObject that holds one threat record under short keys: "r" for the integer reputation and "c"
 * for the category array. The getters throw JSONException when a key is missing, for example on an
 * object built with the empty constructor before its setters have run.
 */
package com.calvodex.ads.fw.common.threat.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatSourceData extends JSONObject
{
    public int getReputation() throws JSONException
    {
        return this.getInt("r");
    }
    
    public void setReputation(final int reputation) throws JSONException
    {
        this.put("r", reputation);
    }
    
    public JSONArray getCategories() throws JSONException
    {
        return this.getJSONArray("c");
    }
    
    public void setCategories(final JSONArray categories) throws JSONException
    {
        this.put("c", categories);
    }
    
    public ThreatSourceData(final int rep, final JSONArray categories) throws JSONException
    {
        this.put("r", rep);
        this.put("c", categories);
    }
    
    public ThreatSourceData()
    {
    }
    
    /**
     * Parses JSON object text; the "r" and "c" keys are not checked here.
     */
    public ThreatSourceData(final String text) throws JSONException
    {
        super(text);
    }
}
