/*
 * Lists compliance schedules from ExportScheduleConfigurations. Rows are limited to TABLE_NAME
 * "COMPLIANCE_SCHEDULE" and narrowed to the caller's own USER_ID unless the caller is the default
 * admin. The list is sorted and searched on SCHEDULE_DISPLAY_NAME, and search results pass through
 * unchanged.
 */
package com.calvodex.ads.fw.compliance.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.model.BaseClientDBTableModel;
import com.calvodex.ads.fw.table.request.handler.ADSUITableRequestHandler;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;

import org.json.JSONArray;

public class ComplianceScheduleDataHandler extends BaseClientDBTableModel {

	protected Criteria getDefaultCriteria(final ClientRequestHandler clientRequestHandler,
			final ADSUITableRequestHandler tableRequestHandler) {

		final Long userId = clientRequestHandler.getUserID();
		// The table-name filter is always applied, so export schedules of other kinds never appear
		// in this list.
		Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations","TABLE_NAME"), "COMPLIANCE_SCHEDULE", 0);
		// The default admin is not filtered by user: compliance schedules of every user are
		// listed.
		if (!(PersonalizeHandler.isDefaultAdmin(userId))) {
			// The user filter sits inside this branch, so it is applied to non-admins only.
			criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations","USER_ID"), userId, 0));
		}
		return criteria;
	}

	protected JSONArray customizeSearchResults(final ClientRequestHandler clientRequestHandler,
			final ADSUITableRequestHandler requestHandler, final JSONArray resultJsonArray) throws BaseStatusCode {

		// No post-processing is done: the rows found by the base model are returned as they are.
		return resultJsonArray;
	}

	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler,
			ADSUITableRequestHandler requestHandler) {
		// Sorting defaults to the schedule's display name, the same column that plain search uses
		// below.
		return new SortColumn(Column.getColumn("ExportScheduleConfigurations","SCHEDULE_DISPLAY_NAME"),true);
	}

	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler,
			ADSUITableRequestHandler requestHandler) {
		return Column.getColumn("ExportScheduleConfigurations","SCHEDULE_DISPLAY_NAME");
	}
}
