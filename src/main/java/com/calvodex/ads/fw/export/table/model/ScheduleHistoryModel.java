/*
 * Supplies the database query behind a table of export schedule history rows. It selects EXPORT_ID
 * and HISTORY_ID from ExportScheduleHistory, narrows to one export when the request names an
 * EXPORT_ID, and orders rows by EXPORT_END_TIME.
 */
package com.calvodex.ads.fw.export.table.model;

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

import org.json.JSONException;

public class ScheduleHistoryModel extends ClientTableDBModel {

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		SelectQuery selectQuery;
		selectQuery = selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleHistory"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
		((ClientTableDBDataAdapter)tableDataAdapter).setSelectQuery(selectQuery);
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}
	
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) {
		// Stays null when the request has no EXPORT_ID parameter, so this method supplies no
		// criteria in that case.
		Criteria criteria = null;
		if(tableRequestHandler.containsParameter("EXPORT_ID")){
			// comparator 0: equality match on EXPORT_ID
			criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"), tableRequestHandler.getOptLong("EXPORT_ID", null), 0);
		}
		return criteria;
	}
	
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler) {
		// The false flag turns ascending order off, so the latest end times come first.
		return new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_END_TIME"), false);
	}

}
