/*
 * Reads and rewrites the column layout of the notification templates table, which is stored as
 * rows of ADSUIColumnConfigurations. getAllColumns turns each customizable configuration row into
 * a column descriptor for the client. addRemoveColumnsRequest takes the client's hidden and
 * visible column lists and stores each column's new index and display type. It then drops the
 * cached table structure for that table.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateTableStructureHandler extends ClientTableStructureProviderImpl
{
    private static final Logger LOGGER = Logger.getLogger(NotificationTemplateTableStructureHandler.class.getName());
    
    @Override	
    protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException
    {
        Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations");
        JSONArray customizableColumns = new JSONArray();
        while(rowIterator.hasNext()) 
        {
            Row row = (Row) rowIterator.next();
            String customExp = (String) row.get("CUSTOMEXPRESSION");
            JSONObject customObj = null;
            try
            {
                if(customExp != null)
                {
                    customObj = new JSONObject(customExp);
                }
            }
            catch (JSONException ex)
            {
                LOGGER.log(Level.SEVERE, "Exception While parsing customExpression", ex);
            }

            // A row becomes a column only if CUSTOMEXPRESSION parses as a JSON object without a
            // true NOT_CUSTOMIZABLE flag; a null or malformed expression leaves customObj null and
            // drops the row.
            if(customObj != null && !customObj.optBoolean("NOT_CUSTOMIZABLE"))
            {
                Long columnId = (Long) row.get("CONFIG_ID");
                String columnDisplayName = (String) row.get("DISPLAY_KEY");
                String columnName = (String) row.get("COLUMNNAME");
                String columnDisplayType = (String) row.get("COLUMN_DISPLAY_TYPE");
               	String columnTableName = (String )row.get("COLUMN_TABLENAME");
                Float columnIndex = (Float) row.get("INDEX");
                Integer isSortable = (Integer) row.get("ISSORTABLE");

                JSONObject colOBj = new JSONObject();
                colOBj.put("COLUMN_DISPLAY_NAME", columnDisplayName);
                colOBj.put("FIELD_ID", columnId);
                colOBj.put("FIELD_NAME", columnName);
                colOBj.put("TABLE_NAME", columnTableName);
                // Table and column are joined by an underscore, the form that the data model's
                // search splits again at the first underscore.
                colOBj.put("COLUMN_ID", columnTableName + "_" + columnName);
                colOBj.put("IS_SORTABLE", isSortable);
                colOBj.put("FIELD_INDEX", columnIndex);
                colOBj.put("COLUMN_DISPLAY_TYPE", columnDisplayType);
                // Only FIXED columns are marked mandatory, and addRemoveColumnsRequest leaves
                // their display type as it is.
                colOBj.put("IS_MANDATORY", "FIXED".equals(columnDisplayType));
                customizableColumns.put(colOBj);
            }
        }
        return customizableColumns;
    }
    
    public static JSONObject addRemoveColumnsRequest(JSONObject request)
    {
        try
        {
            TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(request, null);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
            query.addSelectColumn(Column.getColumn("ADSUITableDetails","TABLEID")); 
            query.addSelectColumn(Column.getColumn("ADSUITableDetails","NAME"));
            query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations","*"));
            // Loads every configuration row of the table named in the request into one DataObject,
            // so each FIELD_ID below is looked up in memory and all edits are written together.
            query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));
            Criteria c= new Criteria(Column.getColumn("ADSUITableDetails","NAME"), tableUniqueIdentifier.getTableName(), 0);
            
            query.setCriteria(c);
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(query);

            JSONArray hidden = request.getJSONArray("HIDDEN_COLUMNS");
            JSONArray visible = request.getJSONArray("VISIBLE_COLUMNS");
            
            for (int i=0 ; i< hidden.length(); i++)
            {
                JSONObject object = hidden.getJSONObject(i);
                Long columnId = object.getLong("FIELD_ID");
                
                // The request's FIELD_INDEX is stored even for FIXED columns; for those, only the
                // display type is kept.
                Row row = dataObject.getRow("ADSUIColumnConfigurations", new Criteria(Column.getColumn("ADSUIColumnConfigurations","CONFIG_ID"), columnId, 0));
                row.set("INDEX", object.get("FIELD_INDEX"));
                if(!row.get("COLUMN_DISPLAY_TYPE").equals("FIXED"))
                {
                    row.set("COLUMN_DISPLAY_TYPE","HIDDEN");
                }
                dataObject.updateRow(row);
            }
            
            // Visible entries are applied after hidden ones, so a FIELD_ID listed in both ends up
            // VISIBLE with the visible entry's index.
            for (int i = 0; i< visible.length(); i++)
            {
                JSONObject object = visible.getJSONObject(i);
                Long columnId = object.getLong("FIELD_ID");
                
                Row row = dataObject.getRow("ADSUIColumnConfigurations", new Criteria(Column.getColumn("ADSUIColumnConfigurations","CONFIG_ID"), columnId, 0));
                row.set("INDEX", object.get("FIELD_INDEX"));
                if(!row.get("COLUMN_DISPLAY_TYPE").equals("FIXED"))
                {
                    row.set("COLUMN_DISPLAY_TYPE","VISIBLE");
                }
                dataObject.updateRow(row);
            }
            // The single update runs after both loops, so an exception in either loop saves
            // nothing.
            DBHandler.getPersistenceLiteObject().update(dataObject);
            
            // The cached structure is removed only after the update succeeds, so a failed save
            // leaves the cache as it was.
            ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueIdentifier);
        }
        
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while updating addremove columns in notification templates table:: ", ex);
        }
        // The request comes back unchanged whether or not the save worked; failures show only in
        // the log.
        return request;
    }   

}
