/*
 * Carries the identity of one table request: its table name, the unique id used to tell it apart,
 * the key used to fetch its data transformer, optional custom request parameters, and the locale
 * and raw request it came from. The JSON constructor gives a CUSTOM_STRUCTURE block priority over
 * TABLE_NAME for the unique id, while the name-only constructor makes all three identifiers equal.
 * The table meta object is not set by either constructor and is attached afterwards through its
 * setter.
 */
package com.calvodex.ads.fw.common.table;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TableUniqueIdentifier
{
    protected String tableName = null;
    protected String uniqueId = null;
    protected JSONObject customStructureRequest = null;
    protected Locale locale = null;
    protected JSONObject request = null;
    private String transformerKey = null;
    protected JSONObject tableMetaObj = null;

    public TableUniqueIdentifier(JSONObject request, Locale loc)
    {
        try
        {
            // The null default leaves tableName null when TABLE_NAME is absent, which the else-if
            // branch below relies on.
            this.tableName = request.optString("TABLE_NAME", null);
            if (request.has("CUSTOM_STRUCTURE"))
            {
                // get throws JSONException when UNIQUE_ID is missing, and toString accepts a
                // number as well as a string.
                this.uniqueId = request.getJSONObject("CUSTOM_STRUCTURE").get("UNIQUE_ID").toString();
                if (request.getJSONObject("CUSTOM_STRUCTURE").has("REQUEST_PARAMS"))
                {
                    this.customStructureRequest = request.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
                }
                if (request.getJSONObject("CUSTOM_STRUCTURE").has("TRANSFORMER_KEY"))
                {
                    this.transformerKey = request.getJSONObject("CUSTOM_STRUCTURE").get("TRANSFORMER_KEY").toString();
                }
                else
                {
                    // With no TRANSFORMER_KEY the table uses its own unique id, so a transformer
                    // is only shared when the request names one explicitly.
                    this.transformerKey = this.uniqueId;
                }
            }
            else if (this.tableName != null)
            {
                // Without CUSTOM_STRUCTURE, transformerKey is not assigned on this path and stays
                // null.
                this.uniqueId = this.tableName.toString();
            }
            // These two are assigned after the parsing, so a JSONException thrown above leaves
            // locale and request null.
            this.locale = loc;
            this.request = request;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Locale, request and custom parameters stay null on this path; only the three identifiers are
     * set, all to the given name.
     */
    public TableUniqueIdentifier(String tableName)
    {
        this.tableName = tableName;
        this.uniqueId = tableName;
        this.transformerKey = this.uniqueId;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    /**
     * If the data is the same for different tables, the transformer can be reused for them by using this.
     * @return the transformer key to be used for fetching the transformer.
     */
    public String getTransformerKey()
    {
        return transformerKey;
    }

    public JSONObject getCustomStructureRequest()
    {
        return customStructureRequest;
    }

    public Locale getLocale()
    {
        return locale;
    }

    public JSONObject getRequest()
    {
        return request;
    }

    public void setTableMetaObj(JSONObject tableMetaObj)
    {
        this.tableMetaObj = tableMetaObj;
    }

    public JSONObject getTableMetaObj()
    {
        return tableMetaObj;
    }
}
