/*
 * Adjusts the column definitions produced by the parent handler so the MODULE_DISPLAY_NAME
 * column's search drop-down offers only the "-1" option plus modules returned by
 * NotificationTemplateHandler.getSupportedModules. The column's CUSTOMEXPRESSION is a JSON string,
 * so it is parsed, its SEARCH.SELECT_OPTIONS array is filtered, and it is written back. Other
 * columns pass through unchanged.
 */
package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateTableStructureHandler extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateTableStructureHandler{
    @Override
    protected JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws JSONException, DataAccessException, BaseStatusCode {
        JSONArray columnDefinitions = super.getColumnDefinition(tableIdentifier, dobj);
        for (int i =0 ; i< columnDefinitions.length(); i++){
            JSONObject columnDefinition = columnDefinitions.getJSONObject(i);
            if(columnDefinition.getString("COLUMNNAME").equals("MODULE_DISPLAY_NAME")) {
                JSONObject customExpression = new JSONObject(columnDefinition.getString("CUSTOMEXPRESSION"));
                JSONArray searchOptions = customExpression.getJSONObject("SEARCH").getJSONArray("SELECT_OPTIONS");
                List<String> supportedModules = NotificationTemplateHandler.getSupportedModules();
                for (Iterator<Object> iterator = searchOptions.iterator(); iterator.hasNext();) {
                    JSONObject selectValues = (JSONObject) iterator.next();
                    String serverValue = selectValues.getString("SERVER_VALUE");
                    // "-1" is kept because the data model's search treats it as the no-filter
                    // choice. Example: with only module A supported, options -1, A and B are
                    // reduced to -1 and A.
                    if(!(serverValue.equals("-1") || supportedModules.contains(serverValue))){
                        // Removing through the iterator deletes from the array while it is being
                        // walked.
                        iterator.remove();
                    }
                }
                // customExpression is a separate object parsed from the string, so without writing
                // it back the trimmed options would be lost.
                columnDefinition.put("CUSTOMEXPRESSION", customExpression.toString());
            }
        }
        return columnDefinitions;
    }
    
}
