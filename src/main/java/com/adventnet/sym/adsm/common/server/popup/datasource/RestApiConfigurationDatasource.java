/*
 * Builds the REST API configuration popup's lists of searchable and displayable attributes for one
 * object type, and marks each entry with whether it is already selected. fillTableDataModel first
 * reads the attribute ids already chosen in the REST API search profile. It then calls
 * getAllAttributes for LDAP-mapped attributes and, for object ids 1 and 5 only,
 * addCustomAttributes for custom fields. Both helpers append to the same caller-owned JSONArrays,
 * so the call order matters: the id lists filled by the first pass are what the second pass checks
 * to skip duplicates. Every method prints and swallows exceptions, so a failure leaves partial or
 * empty lists instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.RestApiConfigurationDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestApiConfigurationDatasource implements FillDataModel {

    protected PopupReqParams popupReqParams;

    /**
     * Returns the ATTRIB_ID values of rows in tableName that belong to the REST API search profile
     * and the given objectId. Ids are converted to strings so they match the String.valueOf ids
     * built in the other methods. If the query fails, the set is returned with whatever was added
     * before the exception, usually nothing.
     */
    public HashSet getData(String tableName, int objectId) {
        HashSet data = new HashSet();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "SEARCH_PROFILE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "ATTRIB_DISP_NAME"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SEARCH_PROFILE_ID"),SearchProfileConstants.REST_API_SEARCH_PROFILE_ID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"),objectId, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows(tableName);
            if (!dataObject.isEmpty()) {
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    // A String is stored rather than the raw column value, because a numeric id
                    // would never equal the string ids used for contains checks elsewhere.
                    String attribId = String.valueOf(row.get("ATTRIB_ID"));
                    data.add(attribId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Joins LDAP attribute mappings to their details for objectId and appends one entry per row to
     * the given arrays. TYPE 2 rows go only to the display list, TYPE 3 rows go to both display
     * and search lists, and rows of any other type are skipped. The id lists record what was added
     * so addCustomAttributes can avoid duplicates.
     */
    public void getAllAttributes(HashSet selectedSearchColumns, HashSet selectedDisplayColumns, int objectId, JSONArray allSearchAttributes, JSONArray allDisplayAttributes, ArrayList allSearchAttributeIds, ArrayList allDisplayAttributeIds) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMIntegrationLDAPAttribs"));
            query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "TYPE"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
            query.addJoin(new Join(Table.getTable("ADSMIntegrationLDAPAttribs"), Table.getTable("ADSMAttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, Join.INNER_JOIN));
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // The connection stays open while the DataSet is read and is released only in the
            // finally block.
            connection = relationalAPI.getConnection();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                boolean isChecked = false;
                JSONObject value = new JSONObject();
                String attribId = String.valueOf(dataSet.getValue("ATTRIB_ID"));
                // The stored display name is used as a resource bundle key, so the lists carry
                // localized text.
                String attribDisplayName = rb.getString((String) dataSet.getValue("ATTRIB_DISP_NAME"));
                // Unboxing cast: a null TYPE throws, which ends the loop and keeps only the rows
                // added so far.
                int type = (Integer) dataSet.getValue("TYPE");
                if (type == 2) {
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    if (selectedDisplayColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allDisplayAttributes.put(value);
                    allDisplayAttributeIds.add(attribId);
                } else if (type == 3) {
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    if (selectedDisplayColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allDisplayAttributes.put(value);
                    allDisplayAttributeIds.add(attribId);
                    // A fresh object is needed because the display entry is already held by
                    // allDisplayAttributes; reusing it would overwrite that entry's isChecked with
                    // the search selection.
                    value = new JSONObject();
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    isChecked = false;
                    if (selectedSearchColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allSearchAttributes.put(value);
                    allSearchAttributeIds.add(attribId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Appends custom fields for user objects (objectId 1) or OU objects (objectId 5) that the LDAP
     * pass did not already list. For any other objectId the filters stay as an empty report name,
     * category 0 and an empty table name.
     */
    public void addCustomAttributes(HashSet selectedSearchColumns, HashSet selectedDisplayColumns, int objectId, JSONArray allSearchAttributes, JSONArray allDisplayAttributes, ArrayList allSearchAttributeIds, ArrayList allDisplayAttributeIds) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCustomIds"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            String reportName = "";
            int reportObjectId = 0;
            String critTableName = "";
            // For example, objectId 5 maps to report name "OU Reports", CATEGORY_ID 8 and table
            // ADSMOUCustomDetails.
            if (objectId == 1) {
                reportName = "User Reports";
                reportObjectId = 1;
                critTableName = "ADSMUserCustomDetails";
            } else if (objectId == 5) {
                reportName = "OU Reports";
                reportObjectId = 8;
                critTableName = "ADSMOUCustomDetails";
            }
            // The join chain links custom ids to custom fields by FIELD_ID, then custom fields to
            // attribute details by LDAP name.
            query.addJoin(new Join("ADSMCustomIds", "ADSMCustomFields", new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMCustomFields", "ADSMAttributeDetails", new String[]{"LDAP_NAME"}, new String[]{"ATTRIB_LDAP_NAME"}, Join.INNER_JOIN));
            // CONTAINS lets a field whose FOR_REPORTS value lists several report names match if it
            // includes this one.
            Criteria criteria = new Criteria(Column.getColumn("ADSMCustomFields", "FOR_REPORTS"), reportName, QueryConstants.CONTAINS);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMCustomIds", "CATEGORY_ID"), reportObjectId, QueryConstants.EQUAL));
            Criteria c1 = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), critTableName, QueryConstants.EQUAL);
            criteria = criteria.and(c1);
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMAttributeDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                boolean isChecked = false;
                JSONObject value = new JSONObject();
                String attribId = String.valueOf(row.get("ATTRIB_ID"));
                // Unlike getAllAttributes, this display name is used as stored and is not looked
                // up in the resource bundle.
                String attribDisplayName = (String) row.get("ATTRIB_DISP_NAME");
                int relationalType = (Integer) row.get("RELATIONAL_TYPE");
                // RELATIONAL_TYPE 1 attributes are display-only; continue skips the search list
                // for them. Only the LDAP-pass ids are checked, so duplicates among custom rows
                // themselves are not filtered.
                if (relationalType == 1 && !allDisplayAttributeIds.contains(attribId)) {
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    if (selectedDisplayColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allDisplayAttributes.put(value);
                    continue;
                } else if (!allDisplayAttributeIds.contains(attribId)) {
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    if (selectedDisplayColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allDisplayAttributes.put(value);
                }
                // Other relational types reach this check even when already in the display list.
                // For example, id "42" of type 2 that the LDAP pass listed only for display is
                // skipped for display but added here for search.
                if (!allSearchAttributeIds.contains(attribId)) {
                    value = new JSONObject();
                    value.put("attribId", attribId);
                    value.put("attribDispcolumn", attribDisplayName);
                    isChecked = false;
                    if (selectedSearchColumns.contains(attribId)) {
                        isChecked = true;
                    }
                    value.put("isChecked", isChecked);
                    allSearchAttributes.put(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads both selections first, because both helpers need them to set isChecked. It then builds
     * the lists and stores the lists and the raw selected id sets on the model.
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
        RestApiConfigurationDataModel restApiConfigurationDataModel = (RestApiConfigurationDataModel) idataModel;
        try {
            int objectId = popupReqParams.getObjectId();
            HashSet selectedSearchColumns = this.getData("ADSMSPSearchColumns", objectId);
            HashSet selectedDisplayColumns = this.getData("ADSMSPDisplayColumns", objectId);
            JSONArray allDisplayAttributes = new JSONArray();
            JSONArray allSearchAttributes = new JSONArray();
            ArrayList allSearchAttributeIds = new ArrayList();
            ArrayList alldisplayAttributeIds = new ArrayList();
            this.getAllAttributes(selectedSearchColumns, selectedDisplayColumns, objectId, allSearchAttributes, allDisplayAttributes, allSearchAttributeIds, alldisplayAttributeIds);
            // These are the only two object ids that addCustomAttributes maps to a custom details
            // table.
            if (objectId == 1 || objectId == 5) {
                this.addCustomAttributes(selectedSearchColumns, selectedDisplayColumns, objectId, allSearchAttributes, allDisplayAttributes, allSearchAttributeIds, alldisplayAttributeIds);
            }
            restApiConfigurationDataModel.setSearchColumns(allSearchAttributes);
            restApiConfigurationDataModel.setDisplayColumns(allDisplayAttributes);
            restApiConfigurationDataModel.setSelectedSearchColumns(selectedSearchColumns);
            restApiConfigurationDataModel.setSelectedDisplayColumns(selectedDisplayColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This source fills only the table model; the tree, add-remove and search fills are no-ops.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

}
