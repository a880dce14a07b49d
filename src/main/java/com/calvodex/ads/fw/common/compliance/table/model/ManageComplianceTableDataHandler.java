/*
 * Supplies the database query behind the compliance management table. It selects layout and
 * compliance policy columns joined on LAYOUT_ID, and limits rows to the caller's own layouts
 * unless the caller is an admin or has no user ID. Rows are ordered by PRIORITY_ID, and
 * IS_PREDEFINED is used as the key-based search column. These overrides are hooks of
 * ClientTableDBModel, and selectColumnsForTable places its query on the adapter before calling the
 * superclass.
 */
package com.calvodex.ads.fw.common.compliance.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class ManageComplianceTableDataHandler extends ClientTableDBModel {

    private static Logger logger = Logger.getLogger(ManageComplianceTableDataHandler.class.getName());

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {

        // The adapter is cast to ClientTableDBDataAdapter, so any other adapter type would throw
        // ClassCastException.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
        selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_ENABLED"));
        ((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);

        // The superclass runs after setSelectQuery, so it works on the query built here.
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        Criteria criteria;

        // If the admin lookup fails, isAdmin stays false and the caller is limited to their own
        // rows.
        boolean isAdmin = false;
        try {
            isAdmin = UserHandler.isAdmin(requestHandler.getUserID());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in checking getting admin", e);
        }
        // A non-admin with user ID 5 sees only layouts whose ADSLayout.USER_ID is 5. A null or
        // zero ID falls back to the superclass criteria.
        if (requestHandler.getUserID() != null && requestHandler.getUserID() != 0 && !isAdmin) {
            criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), requestHandler.getUserID(), 0);
            return criteria;
        }

        return super.getDefaultCriteria(requestHandler, tableRequestHandler);

    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // The sort is fixed to the layout's PRIORITY_ID with the flag set to true, whatever the
        // request asks for.
        return new SortColumn(Column.getColumn("ADSLayout", "PRIORITY_ID"), true);
    }

    @Override
    protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) {
        // Key-based searches filter on the policy's IS_PREDEFINED column.
        return Column.getColumn("CompliancePolicy", "IS_PREDEFINED");
    }

}
