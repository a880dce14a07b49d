/*
 * Shapes the column structure of the manage-technician table. getAllColumns builds the selectable
 * column list from ADSUIColumnConfigurations rows already held in the given DataObject, and
 * handleStructureModifications strips one of the two role-component columns from the column
 * definitions. Which role column survives depends on whether child products are integrated, and
 * handleStructureModifications also requires ADSComponentRoles to hold rows before it keeps the
 * plain ROLES_COMPONENT_NAME column.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageTechnicianCustomStructureHandler extends ClientTableStructureProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(ManageTechnicianCustomStructureHandler.class.getName());

    /**
     * No column definition customization is done; returns null.
     *
     * @param tableIdentifier
     * @param dataObject
     * @return null
     * @throws BaseStatusCode
     */
    @Override
    protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode {
        return null;
    }

    @Override
    public JSONObject handleStructureModifications(TableUniqueIdentifier identifier, JSONObject structure) throws BaseStatusCode, DataAccessException {
        JSONArray columnDefs = structure.getJSONArray("COLUMNDEFINITION");
        // Walks backwards so removing an entry does not shift entries not yet visited; with five
        // definitions, removing index 3 leaves 0 to 2 where they were.
        for (int i = columnDefs.length() - 1; i >= 0; i--) {
            String columnName = columnDefs.getJSONObject(i).getString("COLUMNNAME");
            // Checked again for every column, so each pass reads ADSComponentRoles; when
            // integrated with component roles present, the CHILD column is dropped, and otherwise
            // the plain ROLES_COMPONENT_NAME column is dropped.
            if (CommonUtil.isAnyChildProductsIntegrated() && !CommonUtil.getPersistence().get("ADSComponentRoles", (Criteria) null).isEmpty()) {
                if (columnName.equals("ROLES_COMPONENT_NAME_CHILD")) {
                    columnDefs.remove(i);
                }
            } else {
                if (columnName.equals("ROLES_COMPONENT_NAME")) {
                    columnDefs.remove(i);
                }
            }
        }
        return structure;
    }

    @Override
    protected JSONArray getAllColumns(TableUniqueIdentifier tableIdentifier, DataObject dobj) throws DataAccessException, BaseStatusCode, JSONException {
        // Only rows whose display type is VISIBLE or HIDDEN and whose ISINDICATOR is 0 are
        // considered.
        Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMN_DISPLAY_TYPE"), new String[]{"VISIBLE", "HIDDEN"}, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "ISINDICATOR"), 0, 0));
        // Which role column the COLUMNNAME condition names follows the integration flag alone,
        // unlike handleStructureModifications, which also checks ADSComponentRoles.
        if (CommonUtil.isAnyChildProductsIntegrated()) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), "ROLES_COMPONENT_NAME_CHILD", 1));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), "ROLES_COMPONENT_NAME", 1));
        }
        // The PERMISSION_INHERITANCE condition is added only when the host is not Windows.
        if (!CommonUtil.isWindows()) {
           criteria = criteria.and(new Criteria(Column.getColumn("ADSUIColumnConfigurations", "COLUMNNAME"), "PERMISSION_INHERITANCE", 1));
        }
        // Rows are filtered from dobj itself; no new database query is made.
        Iterator rowIterator = dobj.getRows("ADSUIColumnConfigurations", criteria);
        JSONArray columnDisplayName = new JSONArray();
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            String colName = (String) row.get("DISPLAY_KEY");
            Long colId = (Long) row.get("CONFIG_ID");
            JSONObject colOBj = new JSONObject();
            try {
                // If the resource key cannot be resolved, the error is logged and the entry is
                // still added with FIELD_ID but without DISPLAY_NAME.
                colOBj.put("DISPLAY_NAME", I18N.getInstance().getBundle(tableIdentifier.getLocale()).getString(colName));
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception while getting I18n value for display name: ", exp);
            }
            colOBj.put("FIELD_ID", colId);
            columnDisplayName.put(colOBj);
        }
        // Entries follow the iterator's row order, each holding the localized display name and the
        // configuration ID.
        return columnDisplayName;
    }
}
