/*
 * Carries what identifies a table request: table name, unique id, transformer key, the request,
 * its locale and metadata attached later. With a CUSTOM_STRUCTURE object, the unique id comes from
 * its UNIQUE_ID, and the transformer key comes from TRANSFORMER_KEY or else equals the unique id.
 * Without one, both equal TABLE_NAME; for example, {"TABLE_NAME":"T"} gives uniqueId "T" and
 * transformerKey "T".
 */
package com.calvodex.ads.fw.common.table;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TableUniqueIdentifier{

  private static final Logger LOGGER = Logger.getLogger(TableUniqueIdentifier.class.getName());

  protected String tableName = null;
  protected String uniqueId = null;
  protected JSONObject customStructureRequest = null;
  protected Locale locale = null;
  protected JSONObject request = null;
  private String transformerKey = null;
  protected JSONObject tableMetaObj = null;

    public TableUniqueIdentifier(JSONObject request, Locale loc){
      try
      {
        tableName = request.optString("TABLE_NAME", null);
        if(request.has("CUSTOM_STRUCTURE"))
        {
          // get throws JSONException when UNIQUE_ID is absent. The catch below then skips setting
          // locale and request, which are assigned last.
          uniqueId = request.getJSONObject("CUSTOM_STRUCTURE").get("UNIQUE_ID").toString();
          if(request.getJSONObject("CUSTOM_STRUCTURE").has("REQUEST_PARAMS"))
          {
            customStructureRequest = request.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
          }
          if(request.getJSONObject("CUSTOM_STRUCTURE").has("TRANSFORMER_KEY"))
          {
            transformerKey = request.getJSONObject("CUSTOM_STRUCTURE").get("TRANSFORMER_KEY").toString();
          }
          else
          {
            transformerKey = uniqueId;
          }
        }
        else if(tableName != null)
        {
          uniqueId = tableName.toString();
          transformerKey = uniqueId;
        }
        locale = loc;
        this.request = request;
      }
      catch(JSONException exp)
      {
        LOGGER.log(Level.SEVERE,"Exception while initializing TableUniqueIdentifier constructor",exp);
      }
    }

    /**
     * Leaves locale, request and custom request params null.
     */
    public TableUniqueIdentifier(String tableName){
        this.tableName = tableName;
        uniqueId = tableName;
        transformerKey = uniqueId;
    }

    public String getTableName()
    {
      return tableName;
    }

    public String getUniqueId()
    {
      return uniqueId;
    }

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
