/*
 * Provides the column list for the notification templates table and saves a user's
 * add/remove-columns choice. getAllColumns turns the column configuration rows it is given into
 * descriptors, keeping only rows whose CUSTOMEXPRESSION parses as JSON and does not set
 * NOT_CUSTOMIZABLE. addRemoveColumnsRequest loads every column configuration for the named table
 * and applies the hidden list, then the visible list. It writes all rows back in one update and
 * then removes the table's cached structure.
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

public class NotificationTemplateTableStructureHandler extends ClientTableStructureProviderImpl {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    protected JSONArray getAllColumns(TableUniqueIdentifier tableUniqueIdentifier, DataObject dataObject) throws DataAccessException, BaseStatusCode, JSONException {

        // The rows come from the DataObject the superclass passes in.
        Iterator rowIterator = dataObject.getRows("ADSUIColumnConfigurations");

        JSONArray customizableColumns = new JSONArray();

        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            // A null or unparsable expression leaves customObj null, so the row is skipped. Parse
            // failures are logged only at FINE.
            String customExp =(String) row.get("CUSTOMEXPRESSION");
            JSONObject customObj = null;
            try {
                if(customExp != null){
                        customObj = new JSONObject(customExp);
                }
             
            }catch (JSONException e) {
            	logger.log(Level.FINE, "Exception While parsing customExpression", e);
         }     
		// optBoolean yields false when the flag is absent, so a row is kept unless
		// NOT_CUSTOMIZABLE is explicitly true.
		if (customObj != null && !customObj.optBoolean("NOT_CUSTOMIZABLE")) {
		    Long columnId = (Long) row.get("CONFIG_ID");
		    String displayName = (String) row.get("DISPLAY_KEY");
		    String columnName = (String) row.get("COLUMNNAME");
		    String columnDisplayType = (String) row.get("COLUMN_DISPLAY_TYPE");
		    String columnTableName = (String) row.get("COLUMN_TABLENAME");
		    Float columnIndex = (Float) row.get("INDEX");
		    Integer isSortable = (Integer) row.get("ISSORTABLE");
		    
		    JSONObject colOBj = new JSONObject();
		    colOBj.put("COLUMN_DISPLAY_NAME", displayName);
		    colOBj.put("FIELD_ID", columnId);
		    colOBj.put("FIELD_NAME", columnName);
		    colOBj.put("TABLE_NAME", columnTableName);
		    // Uses the table_column form that NotificationTemplateDataModel.addSearchCrietraia
		    // splits at the first underscore.
		    colOBj.put("COLUMN_ID", columnTableName + "_" + columnName);
		    colOBj.put("IS_SORTABLE", isSortable);
		    colOBj.put("FIELD_INDEX", columnIndex);
		    colOBj.put("COLUMN_DISPLAY_TYPE", columnDisplayType);
		    // Mandatory only when the display type is exactly "FIXED"; a null type gives false.
		    colOBj.put("IS_MANDATORY", "FIXED".equals(columnDisplayType));
		    
		    customizableColumns.put(colOBj);
		}
        }
        return customizableColumns;
    }

    public static JSONObject addRemoveColumnsRequest(JSONObject request) {

        try {
            TableUniqueIdentifier tableUniqueIdentifier = new TableUniqueIdentifier(request, null);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSUIColumnConfigurations"));
            query.addSelectColumn(Column.getColumn("ADSUITableDetails", "TABLEID"));
            query.addSelectColumn(Column.getColumn("ADSUITableDetails", "NAME"));
            query.addSelectColumn(Column.getColumn("ADSUIColumnConfigurations", "*"));
            query.addJoin(new Join("ADSUIColumnConfigurations", "ADSUITableDetails", new String[] { "TABLEID" }, new String[] { "TABLEID" }, 2));

            // Only configuration rows whose table NAME equals the request's table name are loaded.
            Criteria c = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableUniqueIdentifier.getTableName(), 0);

            query.setCriteria(c);

            DataObject dataObject = DBHandler.getPersistenceLiteObject().get(query);

            JSONArray hidden = request.getJSONArray("HIDDEN_COLUMNS");
            JSONArray visible = request.getJSONArray("VISIBLE_COLUMNS");

            for (int i = 0; i < hidden.length(); i++) {
                JSONObject object = hidden.getJSONObject(i);
                Long columnId = object.getLong("FIELD_ID");
                // The row is looked up by CONFIG_ID among the rows loaded above. FIELD_INDEX is
                // copied as given.
                Row row = dataObject.getRow("ADSUIColumnConfigurations", new Criteria(Column.getColumn("ADSUIColumnConfigurations", "CONFIG_ID"), columnId, 0));

                row.set("INDEX", object.get("FIELD_INDEX"));
                row.set("COLUMN_DISPLAY_TYPE", "HIDDEN");
                dataObject.updateRow(row);
            }

            for (int i = 0; i < visible.length(); i++) {
                JSONObject object = visible.getJSONObject(i);
                Long columnId = object.getLong("FIELD_ID");
                Row row = dataObject.getRow("ADSUIColumnConfigurations", new Criteria(Column.getColumn("ADSUIColumnConfigurations", "CONFIG_ID"), columnId, 0));
                row.set("INDEX", object.get("FIELD_INDEX"));
                // Visible columns flagged IS_MANDATORY keep their current display type and only
                // get a new index; all others become VISIBLE.
                if (!object.optBoolean("IS_MANDATORY")) {
                    row.set("COLUMN_DISPLAY_TYPE", "VISIBLE");
                }
                dataObject.updateRow(row);
            }

            // Both loops only edit the loaded rows. An exception before this call means nothing is
            // written.
            DBHandler.getPersistenceLiteObject().update(dataObject);

            // The cache is cleared after the update, so the next structure read is rebuilt rather
            // than served stale.
            ClientTableStructureHandler.removeTableStructureFromCache(tableUniqueIdentifier);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating addremove columns in notification templates table:: ", e);
        }

        // The request is returned unchanged whether or not the update succeeded, so the caller
        // cannot tell a failure from success.
        return request;

    }
}
