/*
 * Table model for export schedule history that limits the rows to one export when the request
 * names it and orders them by end time.
 */
package com.calvodex.ads.fw.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.table.request.handler.ADSUITableRequestHandler;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

public class ScheduleHistoryModel extends BaseClientDBTableModel {
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler) {
        Criteria criteria = null;
        // Without EXPORT_ID no default criteria is returned, so history for all exports is listed.
        if (tableRequestHandler.containsParameter("EXPORT_ID")) {
            // comparator 0: equals
            criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"), tableRequestHandler.getOptLong("EXPORT_ID", null), 0);
        }
        return criteria;
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler) {
        // The base class adds this after any sort columns from the request, passing false as the
        // order flag.
        return new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_END_TIME"), false);
    }
}
