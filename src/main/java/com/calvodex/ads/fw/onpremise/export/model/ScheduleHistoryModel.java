/*
 * Supplies the database-backed client table that lists export schedule history.
 * selectColumnsForTable seeds the adapter with a query over the history table before the base
 * model continues. getDefaultCriteria narrows rows to one export when the request names an
 * EXPORT_ID. getDefaultSortColumn orders rows by EXPORT_END_TIME, and loadAdapter builds the
 * adapter in the request's time zone. The cast in selectColumnsForTable depends on loadAdapter
 * returning a ClientTableDBDataAdapter.
 */
package com.calvodex.ads.fw.onpremise.export.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.ads.fw.onpremise.export.constants.ExportConstants;

import java.util.TimeZone;

import org.json.JSONException;

/**
 * Model class for schedule history
 *
 * @see ClientTableDBModel
 *
 */
public class ScheduleHistoryModel extends ClientTableDBModel
{
    @Override
    public void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler clientTableRequestHandler,
            ClientTableDataAdapter clientTableDataAdapter) throws BaseStatusCode, JSONException
    {
        // Only EXPORT_ID and HISTORY_ID are selected explicitly. The query is set on the adapter
        // before the super call, which receives that same adapter.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ExportConstants.ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY));
        selectQuery.addSelectColumn(Column.getColumn(ExportConstants.ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY, ExportConstants.ExportColumnNameConstants.EXPORT_ID));
	selectQuery.addSelectColumn(Column.getColumn(ExportConstants.ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY, ExportConstants.ExportColumnNameConstants.HISTORY_ID));
        ((ClientTableDBDataAdapter) clientTableDataAdapter).setSelectQuery(selectQuery);
        super.selectColumnsForTable(clientRequestHandler, clientTableRequestHandler,
            clientTableDataAdapter);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) {
        // Stays null when the request has no EXPORT_ID parameter; a request with EXPORT_ID 42
        // yields the criterion EXPORT_ID = 42.
        Criteria exportIDCriteria = null;
        if (clientTableRequestHandler.containsParameter(ExportConstants.ExportColumnNameConstants.EXPORT_ID))
        {
            // 0 is the equality comparator
            exportIDCriteria = new Criteria(Column.getColumn(ExportConstants.ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY, ExportConstants.ExportColumnNameConstants.EXPORT_ID), clientTableRequestHandler.getOptLong(ExportConstants.ExportColumnNameConstants.EXPORT_ID, null),
                    0);
        }
        return exportIDCriteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler clientTableRequestHandler) {
        // false is passed as the ascending flag, so the latest end times come first.
        return new SortColumn(Column.getColumn(ExportConstants.ExportTableNameConstants.EXPORT_SCHEDULE_HISTORY, "EXPORT_END_TIME"), false);
    }

    @Override
    public ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler clientTableRequestHandler)
        throws BaseStatusCode {
    	// TIME_ZONE_STRING is read with getString. TimeZone.getTimeZone returns GMT for an id it
    	// does not recognise, so dates then render in GMT.
    	return new ClientTableDBDataAdapter(clientTableRequestHandler.getTableIdentifier(), clientRequestHandler.getLocale(), TimeZone.getTimeZone(clientTableRequestHandler.getString("TIME_ZONE_STRING")), clientRequestHandler.getDateFormat());
    }

}
